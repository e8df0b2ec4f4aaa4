/*
 * Builds one frame document from a TileLayout: the extent's x, y and level under rName, cName and
 * lName, isLayout set to 1, the layout's extraFilter under flayers, and ffilterLevel when the
 * layout has a filter level.
 */
package com.gartalix.tiledispatch.consumer.saver.endocer;

import com.gartalix.exception.NotSupport;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class TileLayoutDocumentEncoder implements IDocumentEncoder<TileLayout>{


    @Override public List<Document> encode(TileLayout layout) {
        Document doc = new Document();
        GridExtent extent = layout.getExtent();
        // TileLayoutScroll.getKey reads flayers back and appends it after "@" to the tile key, so
        // child tiles inherit this filter.
        doc.put("flayers", layout.getExtraFilter());//注意，此处写入的是 extraFilter
        if(layout.getFilterLevel() != null){//当前框架过滤级别
            doc.put("ffilterLevel",layout.getFilterLevel());
        }


        doc.put(MongoTileSaver.rName, extent.getX());
        doc.put(MongoTileSaver.cName, extent.getY());
        doc.put(MongoTileSaver.lName, extent.getLevel());
        doc.put(MongoTileSaver.isLayout, 1);
        List<Document> documents = new ArrayList<>(1);
        documents.add(doc);
        return documents;
    }

    @Override
    public List<Document> encode(TileLayout data, Long beginTime) {
        throw new NotSupport();
    }
}
