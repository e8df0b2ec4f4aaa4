// Stand-in for the host platform (com.gartalix.service): one drawn level of a layer.
package com.gartalix.service.config.vector_service.layer;

import com.gartalix.service.config.vector_service.dataset.IDataSet;

public interface ILayerLevel {
    int getLevel();

    IDataSet getDataSet();

    /** SQL condition selecting the features drawn at this level, or null for all. */
    String getFilterExpression();

    /** True when the level's data set is derived, so its filter is not applied. */
    boolean isVirtual();
}
