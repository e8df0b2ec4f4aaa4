// Stand-in for the maker's data-access module (com.gartalix.resources): collections of one MongoDB database.
package com.gartalix.resources;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;

import org.bson.Document;

public class MongodbFactory {
    private final MongoClient client;
    private final String dbName;
    private final MongoDatabase db;

    public MongodbFactory(MongoClient client, String dbName) {
        this.client = client;
        this.dbName = dbName;
        this.db = client.getDatabase(dbName);
    }

    public boolean collectionExist(String name) {
        for (String n : db.listCollectionNames()) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void createCollection(String name, CreateCollectionOptions options) {
        db.createCollection(name, options);
    }

    public MongodbDao getDao(String name) {
        return new MongodbDao(db.getCollection(name));
    }

    public void dropCollection(String name) {
        db.getCollection(name).drop();
    }

    /** Enables sharding of this database; fails on a server without sharding. */
    public void setDBSharding() {
        client.getDatabase("admin").runCommand(new Document("enableSharding", dbName));
    }

    /** Shards a collection on a hashed key; fails on a server without sharding. */
    public void shardCollectionHashed(String collection, String field) {
        client.getDatabase("admin").runCommand(new Document("shardCollection", dbName + "." + collection)
                .append("key", new Document(field, "hashed")));
    }
}
