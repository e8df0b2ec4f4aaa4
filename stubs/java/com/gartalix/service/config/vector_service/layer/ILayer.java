// Stand-in for the host platform (com.gartalix.service): a map layer, one data set per drawn level.
package com.gartalix.service.config.vector_service.layer;

import java.util.Map;

public interface ILayer {
    String getId();

    String getName();

    /** Levels sorted by level number. */
    Map<Integer, ILayerLevel> getLevelMap();

    /** Lowest level the layer is drawn at. */
    int getBeginLevel();

    /** Id of the data service behind the layer's first level. */
    String getDataServiceId();

    Label getLabel();

    boolean isHaveLabel();
}
