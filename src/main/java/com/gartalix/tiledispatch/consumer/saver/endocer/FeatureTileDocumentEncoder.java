/*
 * Turns a [key, byte[]] pair into one MongoDB document: the key's three "_"-separated numbers go
 * under lName, rName and cName in that order, the whole key under fkey, and the bytes unchanged
 * under fvectorName; the begin-time variant is not supported.
 */
package com.gartalix.tiledispatch.consumer.saver.endocer;

import com.gartalix.exception.NotSupport;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class FeatureTileDocumentEncoder implements IDocumentEncoder<Object[]>{

    /**
     *
     * @param datas [Key,Data]
     *                Key 字符串，以 "_" 分隔的三段数字
     *                Data 数据, byte[]
     */
    @Override public List<Document> encode(Object[] datas) {
        String extentKey = (String) datas[0];
        String[] splits = extentKey.split("_");
        // Anything other than a byte array throws ClassCastException here, while a null passes the
        // cast and is stored as a null field.
        byte[] content = (byte[]) datas[1];
        Document doc = new Document();
        doc.put(MongoTileSaver.lName, Integer.valueOf(splits[0]));
        doc.put(MongoTileSaver.rName, Integer.valueOf(splits[1]));
        doc.put(MongoTileSaver.cName, Integer.valueOf(splits[2]));
        doc.put(MongoTileSaver.fkey, extentKey);
        doc.put(MongoTileSaver.fvectorName, content);
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override public List<Document> encode(Object[] datas, Long beginTime) {
        throw new NotSupport();
    }
}
