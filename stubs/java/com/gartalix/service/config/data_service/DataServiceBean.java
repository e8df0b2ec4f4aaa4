// Stand-in for the host platform (com.gartalix.service): a data service's configuration.
package com.gartalix.service.config.data_service;

import com.gartalix.spatial.grid.Constants;

public class DataServiceBean {
    private final String id;
    private final String name;
    private final Constants.GRID_UNIT gridUnit;
    private final String bbox;
    private final AdvancedOptions advancedOptions = new AdvancedOptions();

    /** bbox is "left,bottom,right,top", or null for the whole grid. */
    public DataServiceBean(String id, String name, Constants.GRID_UNIT gridUnit, String bbox) {
        this.id = id;
        this.name = name;
        this.gridUnit = gridUnit;
        this.bbox = bbox;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Constants.GRID_UNIT getGridUnit() {
        return gridUnit;
    }

    public String getBbox() {
        return bbox;
    }

    public AdvancedOptions getAdvancedOptions() {
        return advancedOptions;
    }

    public static class AdvancedOptions {
        /** Pixels (of 256) a tile is grown by when testing it for features. */
        private int bufferSize = 0;

        public int getBufferSize() {
            return bufferSize;
        }
    }
}
