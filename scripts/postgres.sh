#!/usr/bin/env bash
# Installs PostgreSQL where it is missing, starts the cluster on 127.0.0.1:5432 and creates the role and
# database that the tests and the example use. Safe to run again.
set -euo pipefail
DB_USER=${TILEDISPATCH_DB_USER:-tiledispatch}
DB_PASSWORD=${TILEDISPATCH_DB_PASSWORD:-tiledispatch}
DB_NAME=${TILEDISPATCH_DB_NAME:-tiledispatch}

if ! command -v pg_lsclusters >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
ver=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
[[ "$(pg_lsclusters -h)" == *"$ver main"* ]] || pg_createcluster "$ver" main
[[ "$(pg_lsclusters -h)" == *"$ver main"*online* ]] || pg_ctlcluster "$ver" main start
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done

as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ "$(as_postgres -c "select 1 from pg_roles where rolname = '$DB_USER'")" != 1 ]; then
  as_postgres -c "create role \"$DB_USER\" login password '$DB_PASSWORD'"
fi
if [ "$(as_postgres -c "select 1 from pg_database where datname = '$DB_NAME'")" != 1 ]; then
  as_postgres -c "create database \"$DB_NAME\" owner \"$DB_USER\""
fi
# The layout cells turn sequential scans off, which pushes tiny queries past the JIT cost threshold (~0.4 s each).
as_postgres -c "alter database \"$DB_NAME\" set jit = off"
echo "PostgreSQL $ver ready: jdbc:postgresql://127.0.0.1:5432/$DB_NAME as $DB_USER"
