/*
 * Base for update handlers. removeOldTile chooses between deleting the stored tiles under an
 * extent and setting their end time. Both helpers expand the extent by cell.getDown() levels into
 * its sub-extents and pass the whole list to the saver.
 */
package com.gartalix.tiledispatch.consumer.handler.update;

import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.TileListCutHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AbstractUpdateHandler extends TileListCutHandler {

    protected boolean removeOldTile = false;

    public AbstractUpdateHandler(ExecutorService executor, int bufferSize, boolean removeOldTile) {
        super(executor, bufferSize);
        this.removeOldTile = removeOldTile;
    }

    public void updateOldTileEndTime(GridExtent extent, List<Object[]> data, Long time) {

        // cell and saver are inherited and must be set by the subclass constructor before any tile
        // is handled.
        int down = cell.getDown();
        GridExtent[] extents = extent.getDown(down);
        saver.setEndTime(Arrays.asList(extents), time);
    }

    protected void removeOldTile(GridExtent extent){
        int down = cell.getDown();
        GridExtent[] extents = extent.getDown(down);
        saver.remove(Arrays.asList(extents));
    }


}
