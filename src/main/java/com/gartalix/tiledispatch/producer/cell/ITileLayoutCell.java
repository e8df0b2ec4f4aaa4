package com.gartalix.tiledispatch.producer.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.TileCutterCell;

/**
 * Tile cutter cell that also carries a recommended filter level and reports whether every level
 * shares one filter.
 */
public interface ITileLayoutCell<T, R> extends TileCutterCell<T, R> {
    /**
     * 设置筛选推荐层级
     *
     * @param filterLevel 层级
     */
    void setFilterLevel(Integer filterLevel);

    /**
     * 获取筛选推荐层级
     *
     * @return 层级
     */
    Integer getFilterLevel();

    /**
     * 筛选条件是否相同
     *
     * @return 是否相同
     */
    boolean isSameFilter();

}
