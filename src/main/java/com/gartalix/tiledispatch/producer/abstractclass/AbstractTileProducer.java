/*
 * Base class for tile producers that holds the grid, level range, bbox string and executors used
 * by subclasses. It turns cancel into a raised cancel flag plus a stored exception, both inherited
 * fields.
 */
package com.gartalix.tiledispatch.producer.abstractclass;

import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.exception.TileCutProduceException;
import com.gartalix.tiledispatch.producer.ITileProducer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public abstract class AbstractTileProducer extends AbstractBaseComponent implements ITileProducer {
    protected IGridSystem grid;
    protected ScheduledExecutorService logPool;
    protected ExecutorService executor;
    protected int beginLevel;
    protected int endLevel;
    protected String bbox;

    /**
     * Nothing is interrupted here; the call only records the cancel in the inherited flag and
     * exception field.
     */
    @Override
    public void cancel() {
        cancel = true;
        e = new TileCutProduceException("生产被取消");
    }

    @Override
    public void setLogPool(ScheduledExecutorService logPool) {
        this.logPool = logPool;
    }
}
