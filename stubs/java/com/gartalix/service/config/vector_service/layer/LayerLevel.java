// Stand-in for the host platform (com.gartalix.service): an in-memory layer level.
package com.gartalix.service.config.vector_service.layer;

import com.gartalix.service.config.vector_service.dataset.IDataSet;

public class LayerLevel implements ILayerLevel {
    private final int level;
    private final IDataSet dataSet;
    private final String filterExpression;

    public LayerLevel(int level, IDataSet dataSet, String filterExpression) {
        this.level = level;
        this.dataSet = dataSet;
        this.filterExpression = filterExpression;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public IDataSet getDataSet() {
        return dataSet;
    }

    @Override
    public String getFilterExpression() {
        return filterExpression;
    }

    /** No level here is virtual. */
    @Override
    public boolean isVirtual() {
        return false;
    }
}
