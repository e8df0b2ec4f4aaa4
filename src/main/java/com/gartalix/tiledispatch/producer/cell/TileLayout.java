/*
 * Holds one tile grid cell with a JSON string of layer IDs and query conditions, plus the
 * recommended filter level that the producer stamps on it; the string form is the grid's key.
 */
package com.gartalix.tiledispatch.producer.cell;

import com.gartalix.spatial.grid.extent.GridExtent;

import java.io.Serializable;

public class TileLayout implements Serializable {
    /**
     * 瓦片格网
     */
    GridExtent extent;
    /**
     * 图层和查询条件 as json
     */
    String extraFilter;

    /**
     * Not set by the constructor; TileServerLayoutCell copies its own filter level here after
     * merging layers.
     */
    Integer filterLevel;

    public TileLayout(GridExtent extent, String extraFilter) {
        this.extent = extent;
        this.extraFilter = extraFilter;
    }

    public GridExtent getExtent() {
        return extent;
    }

    public void setExtent(GridExtent extent) {
        this.extent = extent;
    }

    public String getExtraFilter() {
        return extraFilter;
    }

    public void setExtraFilter(String extraFilter) {
        this.extraFilter = extraFilter;
    }

    public Integer getFilterLevel() {
        return filterLevel;
    }

    public void setFilterLevel(Integer filterLevel) {
        this.filterLevel = filterLevel;
    }

    @Override
    public String toString() {
        // Printing a layout shows only the grid key, so log lines identify the tile rather than
        // its layers.
        return extent.getKey();
    }



}
