/*
 * Checks for one layer whether a tile grid cell holds any features, by querying the dataset of the
 * matching layer level inside the buffered grid extent. It returns a one-element list with that
 * extent when rows come back, and null otherwise. init runs once and records whether every level's
 * dataset has the same filter. When a grid's level has no level definition and lies below the
 * layer's begin level, the cut falls back to the filter level and then to the begin level. For
 * PostgreSQL and Kingbase sources the query runs on a thread-bound connection with sequential
 * scans turned off, and the finally block restores them.
 */
package com.gartalix.tiledispatch.producer.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.abstractclass.AbstractLayerTileCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.resources.Constants;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.ITable;
import com.gartalix.resources.datatable.dao.IMapDAO;
import com.gartalix.resources.sql.jdbc.Transactions;
import com.gartalix.service.config.data_service.DataServiceBean;
import com.gartalix.service.config.vector_service.dataset.IDataSet;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileLayoutCell extends AbstractLayerTileCell implements ITileLayoutCell<GridExtent, List<GridExtent>>{
    Logger logger = LoggerFactory.getLogger(TileLayoutCell.class);
    public TileLayoutCell(ILayer layer){
        this.layer=layer;
    }
    @Override
    public void setDown(int down) {
        this.down = down;
    }

    @Override
    public Integer getDown() {
        return this.down;
    }
    @Override
    public void init(){
        // Guarded by isInit, so repeated calls leave isSameFilter as first computed.
        if(isInit)
            return ;

        isInit = true;
        // 判断各层级数据集的过滤条件是否一致
        Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();
        // The first level's dataset filter is the reference value; an empty level map makes next()
        // throw NoSuchElementException.
        ILayerLevel level = levelMap.values().iterator().next();
        IDataSet dataSet = level.getDataSet();
        String filter = dataSet.getFilter();
        // True only when no level's filter differs from the reference, compared null-safely;
        // filters "a", "a", null give false, while all null give true.
        isSameFilter = !levelMap.values().stream().filter(l -> !ObjectUtils.equals(l.getDataSet().getFilter(), filter))
                .findFirst().isPresent();
    }

    @Override
    public List<GridExtent> cut(GridExtent extent, TileCutOptions options) throws Exception{
        return this.cut(extent,options.getExtraSqlFilter(),options.getStart(),options.getLimit(),options.getLimitMark());
    }

    /**
     * 计算瓦片格网内是否包含元素，返回包含格网extent,否则返回null
     *
     * @param extent 瓦片格网
     */
    public List<GridExtent> cut(GridExtent extent, String extraSqlFilter, int start, int limit, Boolean limitMark) throws Exception {
        Integer extentLevel = extent.getLevel();

        // 所需计算层级不在制图范围内
        ILayerLevel layerLevel = layer.getLevelMap().get(extentLevel);
        // Example: levels 5..10 with begin level 5; grid level 12 is above the range and returns
        // null, while grid level 3 uses the filter level's definition if present, otherwise level
        // 5.
        if (layerLevel == null) {
            if (extentLevel >= layer.getBeginLevel()) {
                return null;
            }
            layerLevel = layer.getLevelMap().get(this.filterLevel);
            if (layerLevel == null) {
                layerLevel = layer.getLevelMap().get(layer.getBeginLevel());
            }
        }


        // mainLevel and down are inherited; the cut is skipped when no level in
        // mainLevel..mainLevel+down would be cut.
        if(isAllLevelNotCut()){
            return null;
        }

        //获取缓冲区大小
        int bufferSize = ((DataServiceBean)layerLevel.getDataSet().getDataService().getBean()).getAdvancedOptions().getBufferSize();
        //设置格网缓冲区
        extent.setBufferSize(bufferSize);
        // The query geometry is the grid grown by the data service's buffer size, so features just
        // outside the grid still count as present.
        String wkt = extent.getExtentByBuffer(bufferSize).getWkt();
        IDataSet dbDataSet = layerLevel.getDataSet();
        ITable table = dbDataSet.getDataService().getTable();
        QueryFilter filter = buildFilter(dbDataSet, table, wkt, extent,extraSqlFilter,start, limit);


        IMapDAO persistEntityDao = table.mapDao();
        List<?> rows = null;
        // enable_seqscan is a session setting in PostgreSQL, so the connection is bound to the
        // thread first and the SET and the query below run on it.
        if(dbDataSet.getDataSource().getDataSourceType()== Constants.DATA_SOURCE_TYPE.postgreSQL ||
                dbDataSet.getDataSource().getDataSourceType()== Constants.DATA_SOURCE_TYPE.kingbase){
            DbDataSource dataSource = (DbDataSource)table.getDataSource();
            Transactions.useSingleConnectionInThread(dataSource);
            dataSource.genericDao().doExecuteSql("set enable_seqscan = false", null,null);
        }
        try{
            //仅用于判断是否有数据
            rows = persistEntityDao.queryArray(filter, 1000);
        }catch (Exception e){
            logger.error("\u74e6\u7247\u683c\u7f51\u67e5\u8be2\u5f02\u5e38",e);
            // Rethrown after logging, so the caller sees the failure rather than a null that means
            // "no data".
            throw e;
        } finally {
            if(dbDataSet.getDataSource().getDataSourceType()== Constants.DATA_SOURCE_TYPE.postgreSQL ||
                    dbDataSet.getDataSource().getDataSourceType()== Constants.DATA_SOURCE_TYPE.kingbase){
                DbDataSource dataSource = (DbDataSource)table.getDataSource();
                // Resets the setting before releasing the bound connection, so later users of it
                // get sequential scans back.
                dataSource.genericDao().doExecuteSql("set enable_seqscan = true", null,null);
                Transactions.connectionInThreadRelease(dataSource);
            }
        }

        if (rows == null || rows.isEmpty()) {
            return null;
        }

        // The list holds the caller's own extent object, now carrying the buffer size set above.
        List<GridExtent> list = new ArrayList<GridExtent>(1);
        list.add(extent);
        return list;
    }


    /**
     * Returns false at the first level in mainLevel..mainLevel+down whose filter expression is not
     * exactly "1 = 2"; with mainLevel 8 and down 2, levels 8 and 9 set to "1 = 2" and level 10 set
     * to "1=2" give false, because the comparison is exact text.
     */
    private boolean isAllLevelNotCut(){
        Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();
        Iterator<ILayerLevel> levelIterator = levelMap.values().iterator();
        while (levelIterator.hasNext()) {
            ILayerLevel layerLevel = levelIterator.next();
            if (layerLevel.getLevel() >= mainLevel &&
                    layerLevel.getLevel() <= mainLevel+down) {
                //允许额外的固定条件 进行判断 如果过滤条件为1=2 则表示此层级不进行切图,跳过此层级
                if("1 = 2".equals(layerLevel.getFilterExpression())){
                    continue;
                }
                return false;
            }
        }
        return true;

    }

    @Override
    public void setFilterLevel(Integer filterLevel) {
        this.filterLevel = filterLevel;
    }

    @Override
    public Integer getFilterLevel() {
        return filterLevel;
    }

    @Override
    public boolean isSameFilter() {
        return this.isSameFilter;
    }

    /**
     * 筛选推荐层级
     */
    protected Integer filterLevel;

    /**
     * Stays true until init finds a level whose dataset filter differs.
     */
    private boolean isSameFilter = true;
}
