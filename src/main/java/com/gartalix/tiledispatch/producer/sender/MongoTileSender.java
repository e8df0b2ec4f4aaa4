/*
 * Batches grid extents and hands each batch to a tile saver with a document encoder. init creates
 * the buffer and initialises the saver, so push and flush both need init first.
 */
package com.gartalix.tiledispatch.producer.sender;

import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;

import java.util.ArrayList;
import java.util.List;

public class MongoTileSender extends AbstractBaseComponent implements ITileSender<GridExtent> {
    ITileSaver saver;
    List<GridExtent> buffer;
    int bufferSize;

    public MongoTileSender(ITileSaver saver, int bufferSize) {
        this.bufferSize = bufferSize;
        this.saver = saver;
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        this.buffer = new ArrayList<GridExtent>();
        saver.init();
        init = true;
    }

    @Override
    public void push(List<GridExtent> data) {
        this.buffer.addAll(data);
        // The whole buffer is flushed at once: with bufferSize 100 and 60 held, pushing 50 saves
        // 110 extents in one batch.
        if (buffer.size() >= bufferSize) {
            this.flush();
        }
    }

    @Override
    public void flush() {
        // flush with an empty buffer still calls save with an empty list.
        this.saver.save(buffer, new GridExtentDocumentEncoder());
        this.buffer.clear();
    }
}
