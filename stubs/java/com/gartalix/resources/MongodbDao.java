// Stand-in for the maker's data-access module (com.gartalix.resources): access to one MongoDB collection.
package com.gartalix.resources;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Indexes;

import org.bson.Document;

import java.util.ArrayList;
import java.util.Arrays;

public class MongodbDao {
    private final MongoCollection<Document> collection;

    public MongodbDao(MongoCollection<Document> collection) {
        this.collection = collection;
    }

    public MongoCollection<Document> getCollection() {
        return collection;
    }

    /** The first match with the given projection, or null. */
    public Document findone(Document filter, Document fields) {
        return collection.find(filter).projection(fields).first();
    }

    public FindIterable<Document> findCollection(Document filter, Document fields) {
        return collection.find(filter).projection(fields);
    }

    public long count(Document filter) {
        return collection.countDocuments(filter);
    }

    public void deleteone(Document filter) {
        collection.deleteOne(filter);
    }

    /** Ascending index over the fields, in order. */
    public void createIndex(String[] fields) {
        collection.createIndex(Indexes.ascending(fields));
    }

    /** Drops the ascending index over the fields when it exists. */
    public void dropIndex(String[] fields) {
        for (Document index : collection.listIndexes()) {
            Document key = index.get("key", Document.class);
            if (key != null && new ArrayList<>(key.keySet()).equals(Arrays.asList(fields))
                    && key.values().stream().allMatch(v -> v instanceof Number && ((Number) v).intValue() == 1)) {
                collection.dropIndex(index.getString("name"));
                return;
            }
        }
    }
}
