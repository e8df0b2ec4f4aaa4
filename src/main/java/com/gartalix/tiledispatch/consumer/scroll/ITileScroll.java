/*
 * Pull-style iterator over the tile layouts of one grid level, with a size estimate and release.
 */
package com.gartalix.tiledispatch.consumer.scroll;

import com.gartalix.tiledispatch.producer.cell.TileLayout;

public interface ITileScroll {

    boolean hasNext();
    TileLayout next();
    void init();
    Long getCount();
    int getLevel();
    void release();
}
