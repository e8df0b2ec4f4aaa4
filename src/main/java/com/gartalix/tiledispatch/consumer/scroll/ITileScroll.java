package com.gartalix.tiledispatch.consumer.scroll;

import com.gartalix.gis.vector_cut.screenloction.cell.layout.TileLayout;

/**
 * Yields the tiles of one level; release frees any resources held.
 */
public interface ITileScroll {

    boolean hasNext();
    TileLayout next();
    void init();
    Long getCount();
    int getLevel();
    void release();
}
