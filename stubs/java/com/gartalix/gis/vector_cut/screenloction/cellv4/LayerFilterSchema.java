// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): one layer's feature and label filters per level.
package com.gartalix.gis.vector_cut.screenloction.cellv4;

public class LayerFilterSchema {
    /** Levels 0 .. MAX_LEVEL - 1 can be described. */
    static final int MAX_LEVEL = 32;

    public String layerName;

    /** Index = level: the layer level's filter expression (null: all features, or no such level). */
    public String[] baseFilters = new String[MAX_LEVEL];

    /** Index = level: the label's filter at that level (null: all, or no label). */
    public String[] labelFilters = new String[MAX_LEVEL];
}
