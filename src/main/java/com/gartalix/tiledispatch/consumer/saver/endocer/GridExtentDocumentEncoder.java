/*
 * Builds one frame document for a grid extent: x under rName, y under cName, level under lName,
 * isLayout set to 1, and ffilterLevel when the encoder was built with a filter level.
 */
package com.gartalix.tiledispatch.consumer.saver.endocer;

import com.gartalix.exception.NotSupport;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class GridExtentDocumentEncoder implements IDocumentEncoder<GridExtent> {
    /** Written as ffilterLevel when set: the level whose filter the frames were built for. */
    private final Integer filterLevel;

    /**
     * Leaves filterLevel null, so no ffilterLevel field is written.
     */
    public GridExtentDocumentEncoder() {
        this(null);
    }

    public GridExtentDocumentEncoder(Integer filterLevel) {
        this.filterLevel = filterLevel;
    }

    @Override
    public List<Document> encode(GridExtent extent) {
        Document doc = new Document();
        doc.put(MongoTileSaver.rName, extent.getX());
        doc.put(MongoTileSaver.cName, extent.getY());
        doc.put(MongoTileSaver.lName, extent.getLevel());
        doc.put(MongoTileSaver.isLayout, 1);
        if (filterLevel != null) {
            // TileLayoutScroll matches this same field name when it filters frames, so the two
            // spellings must stay equal.
            doc.put("ffilterLevel", filterLevel);
        }
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override
    public List<Document> encode(GridExtent extent, Long beginTime) {
        throw new NotSupport();
    }
}
