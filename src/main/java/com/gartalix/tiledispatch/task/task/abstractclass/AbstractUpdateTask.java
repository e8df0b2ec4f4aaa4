package com.gartalix.tiledispatch.task.task.abstractclass;

import com.gartalix.tiledispatch.task.task.update.TileLayerUpdateTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for update tasks. removeOldTile must be set before init, because the consumers are built
 * there.
 */
public abstract class AbstractUpdateTask extends AbstractTileDispatchTask{
    Logger logger = LoggerFactory.getLogger(TileLayerUpdateTask.class);

    protected boolean removeOldTile = false;

    public AbstractUpdateTask(String name) {
        super(name);
    }

    public boolean isRemoveOldTile() {
        return removeOldTile;
    }

    public void setRemoveOldTile(boolean removeOldTile) {
        this.removeOldTile = removeOldTile;
    }
}
