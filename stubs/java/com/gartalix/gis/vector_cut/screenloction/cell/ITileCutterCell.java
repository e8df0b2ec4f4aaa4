// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): the cutter cell contract.
package com.gartalix.gis.vector_cut.screenloction.cell;

public interface ITileCutterCell<T, R> extends TileCutterCell<T, R> {
}
