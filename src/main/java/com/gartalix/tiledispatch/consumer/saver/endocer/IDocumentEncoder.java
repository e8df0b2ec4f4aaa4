/*
 * Contract for turning one input into the MongoDB documents to store, optionally stamped with a
 * begin time.
 */
package com.gartalix.tiledispatch.consumer.saver.endocer;

import java.util.List;

import org.bson.Document;

public interface IDocumentEncoder<T>{
    public List<Document> encode(T data);
    public List<Document> encode(T data, Long beginTime);
}
