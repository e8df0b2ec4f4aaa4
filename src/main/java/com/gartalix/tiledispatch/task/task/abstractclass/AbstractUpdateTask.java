/*
 * Adds a removeOldTile flag, false unless set, that the update tasks hand to their tile handlers
 * while building stages in init.
 */
package com.gartalix.tiledispatch.task.task.abstractclass;

public abstract class AbstractUpdateTask extends AbstractTileDispatchTask{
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
