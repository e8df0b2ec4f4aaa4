// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): a cell that cuts one input.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;

public interface TileCutterCell<T, R> {
    void init();

    R cut(T data, TileCutOptions options) throws Exception;

    void setDown(int down);

    Integer getDown();

    void setMainLevel(Integer mainLevel);

    void cancel();
}
