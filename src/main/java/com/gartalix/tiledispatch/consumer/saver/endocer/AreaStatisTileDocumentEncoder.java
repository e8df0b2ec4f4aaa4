/*
 * Turns a [key, BucketHolder] pair into one MongoDB document. The first, second and third
 * "_"-separated numbers of the key go under MongoTileSaver.lName, rName and cName, and the whole
 * key goes under fkey. The holder is serialized with protostuff and stored under fstatis.
 * getSchema and getBuffer cache the schema and a linked buffer per thread, so each thread reuses
 * one buffer, which encode clears after each successful serialization. The begin-time variant is
 * not supported.
 */
package com.gartalix.tiledispatch.consumer.saver.endocer;

import com.gartalix.exception.NotSupport;
import com.gartalix.gis.vector_cut.screenloction.dataholder.bucket.BucketHolder;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class AreaStatisTileDocumentEncoder implements IDocumentEncoder<Object[]>{

    public static final ThreadLocal<Schema<BucketHolder>> schemaThreadLocal = new ThreadLocal<>();
    /**
     * One buffer per thread, so concurrent encode calls never write into the same protostuff
     * buffer.
     */
    public static final ThreadLocal<LinkedBuffer> linkedBufferLocal = new ThreadLocal<>();

    /**
     *
     * @param datas [Key,Data]
     *                Key 字符串，以 "_" 分隔的三段数字
     *                Data 数据
     */
    @Override
    public List<Document> encode(Object[] datas) {
        String extentKey = (String) datas[0];
        // Example: "12_3405_1678" yields 12, 3405 and 1678. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] splits = extentKey.split("_");
        BucketHolder bucketHolder = (BucketHolder) datas[1];
        Document doc = new Document();
        doc.put(MongoTileSaver.lName, Integer.valueOf(splits[0]));
        doc.put(MongoTileSaver.rName, Integer.valueOf(splits[1]));
        doc.put(MongoTileSaver.cName, Integer.valueOf(splits[2]));
        doc.put(MongoTileSaver.fkey, extentKey);
        LinkedBuffer linkedBuffer = getBuffer();
        Schema<BucketHolder> schema = getSchema();
        doc.put(MongoTileSaver.fstatis, ProtostuffIOUtil.toByteArray(bucketHolder, schema, linkedBuffer));
        // Resets this thread's buffer so the next serialization on the same thread starts from an
        // empty buffer.
        linkedBuffer.clear();
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override
    public List<Document> encode(Object[] datas, Long beginTime) {
        throw new NotSupport();
    }


    /**
     * Allocates 512 bytes on a thread's first call; longer outputs make protostuff chain further
     * segments onto it.
     */
    public static LinkedBuffer getBuffer() {
        LinkedBuffer buffer = linkedBufferLocal.get();
        if(buffer == null) {
            buffer = LinkedBuffer.allocate(512);
            linkedBufferLocal.set(buffer);
        }
        return buffer;
    }

    public static Schema<BucketHolder> getSchema(){
        Schema<BucketHolder> schema = schemaThreadLocal.get();
        if(schema == null) {
            schema = RuntimeSchema.getSchema(BucketHolder.class);
            schemaThreadLocal.set(schema);
        }
        return schema;
    }
}
