package com.gartalix.tiledispatch.consumer.saver.endocer;

import com.gartalix.exception.NotSupport;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * x goes to rName and y to cName.
 */
public class GridExtentDocumentEncoder implements IDocumentEncoder<GridExtent> {

    @Override
    public List<Document> encode(GridExtent extent) {
        Document doc = new Document();
        doc.put(MongoTileSaver.rName, extent.getX());
        doc.put(MongoTileSaver.cName, extent.getY());
        doc.put(MongoTileSaver.lName, extent.getLevel());
        // isLayout 1 marks a layout entry; the layout scrolls select documents on this flag.
        doc.put(MongoTileSaver.isLayout, 1);
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override
    public List<Document> encode(GridExtent extent, Long beginTime) {
        throw new NotSupport();
    }
}
