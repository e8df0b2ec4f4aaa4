// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): which part of a layer a cut produces.
package com.gartalix.gis.vector_cut.screenloction.enums;

public enum LAYER_TYPE {
    all, layer, label
}
