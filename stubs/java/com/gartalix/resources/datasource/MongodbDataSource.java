// Stand-in for the maker's data-access module (com.gartalix.resources): a MongoDB data source named by its URI.
package com.gartalix.resources.datasource;

import com.gartalix.resources.MongodbFactory;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongodbDataSource {
    /** One client per URI, shared by every data source of that URI. */
    private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

    private final String uri;

    public MongodbDataSource(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /** The URI identifies the data source. */
    public String getId() {
        return uri;
    }

    /** The storage info's data source shell resolves to the data source itself. */
    public MongodbDataSource getBean() {
        return this;
    }

    public MongodbFactory factory() {
        String db = new ConnectionString(uri).getDatabase();
        MongoClient client = CLIENTS.computeIfAbsent(uri, MongoClients::create);
        return new MongodbFactory(client, db == null || db.isEmpty() ? "tiles" : db);
    }
}
