/*
 * Turns a [GridExtent, byte[]] pair into tile documents, cutting byte arrays longer than
 * MAX_DATA_SIZE into consecutive chunks with one document each; every document repeats the
 * extent's x, y and level and carries beginTime when one is given.
 */
package com.gartalix.tiledispatch.consumer.saver.endocer;

import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class TileDataDocumentEncoder implements IDocumentEncoder<Object[]>{

    public static final int MAX_DATA_SIZE = 16776192;

    @Override
    public List<Document> encode(Object[] datas){
        // Passes no begin time, so the documents get no beginTime field.
        return encode(datas, null);
    }

    @Override
    public List<Document> encode(Object[] datas, Long beginTime) {
        GridExtent extent = (GridExtent) datas[0];
        if(datas[1] != null){
            byte[] bytes = (byte[])datas[1];
            List<byte[]> bytesList = new ArrayList<>();
            // Example: 40,000,000 bytes gives num 2, two chunks of 16,776,192 and a surplus of
            // 6,447,616, so three documents; exactly twice the limit gives two, and a length equal
            // to the limit is not split.
            if (bytes.length > MAX_DATA_SIZE) {
                int num = bytes.length / MAX_DATA_SIZE;
                for (int i = 0; i < num; i++) {
                    byte[] split = new byte[MAX_DATA_SIZE];
                    System.arraycopy(bytes, MAX_DATA_SIZE * i, split, 0, MAX_DATA_SIZE);
                    bytesList.add(split);
                }
                int surplus = bytes.length % MAX_DATA_SIZE;
                if(surplus != 0){
                    byte[] split = new byte[surplus];
                    System.arraycopy(bytes, MAX_DATA_SIZE * num, split, 0, surplus);
                    bytesList.add(split);
                }
            } else {
                bytesList.add(bytes);
            }
            List<Document> docs = new ArrayList<>(bytesList.size());
            bytesList.forEach(byteArr -> {
                // Chunk documents carry no index of their own; their order is only the order of
                // the returned list.
                Document doc = new Document();
                doc.put(MongoTileSaver.rName, extent.getX());
                doc.put(MongoTileSaver.cName, extent.getY());
                doc.put(MongoTileSaver.lName, extent.getLevel());
                doc.put(MongoTileSaver.fvectorName, byteArr);
                if(beginTime != null){
                    doc.put(MongoTileSaver.beginTime, beginTime);
                }
                docs.add(doc);
            });
            return docs;
        }
        // Null data returns null, not an empty list.
        return null;
    }
}
