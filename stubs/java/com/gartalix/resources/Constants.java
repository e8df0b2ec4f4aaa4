// Stand-in for the maker's data-access module (com.gartalix.resources): data-access constants.
package com.gartalix.resources;

public class Constants {
    public enum DATA_SOURCE_TYPE { postgreSQL, kingbase, oracle }
}
