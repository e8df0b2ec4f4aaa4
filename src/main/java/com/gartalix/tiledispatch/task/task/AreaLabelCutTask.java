/*
 * Builds label tiles for a layer in chunks of levels, and runs each chunk as its own consume
 * stage. For each chunk, createConsumer reads the min and max id of the start level's table and
 * splits that id range into five slices. Each slice gets a sub-consumer with its own cut handler
 * and a query built by buildFilter. All five sub-consumers share one cut cell and one varint
 * buffer that writes through the task's saver, and they are combined into one consumer.
 * buildFilter stacks the dataset, id slice, label and per-level filters onto the query.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.exception.Message;
import com.gartalix.gis.vector_cut.screenloction.cell.AreaLabelCutCell;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.IField;
import com.gartalix.resources.datatable.ITable;
import com.gartalix.resources.sql.jdbc.IJDBCGenericDao;
import com.gartalix.service.config.vector_service.dataset.IDataSet;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.service.config.vector_service.layer.Label;
import com.gartalix.spatial.Constants;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.abstractclass.AbstractDataConsumer;
import com.gartalix.tiledispatch.consumer.abstractclass.SubDataConsumer;
import com.gartalix.tiledispatch.consumer.buffer.IDataBuffer;
import com.gartalix.tiledispatch.consumer.buffer.VarintWriterBuffer;
import com.gartalix.tiledispatch.consumer.handler.FeatureTileCutHandler;
import com.gartalix.tiledispatch.consumer.saver.endocer.FeatureTileDocumentEncoder;
import com.gartalix.tiledispatch.task.TileDispatchTaskManager;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class AreaLabelCutTask extends TileLayerCutTask {
    /**
     * Number of levels added to a chunk's start level, so a chunk covers up to five levels, e.g. 0
     * to 4.
     */
    public static final int CUT_INTERVAL = 4;
    /**
     * Set from the dataset of the chunk being built, so it holds the source of the last chunk
     * created.
     */
    DbDataSource dbDataSource;

    public AreaLabelCutTask(String name, ILayer layer, IGridSystem grid,
                            MongodbDataSource dataSource, Integer beginLevel, Integer endLevel) {
        super(name, layer, grid, dataSource, beginLevel, endLevel, LAYER_TYPE.label);
    }

    @Override
    protected void buildStages() {
        int interval = CUT_INTERVAL;//4
        int start, end;
        end = this.beginLevel;
        ITileConsumer tileConsumer;
        ITaskStage stage = null;
        // Example with begin 0 and end 10: start 0 gives end 4, and 10 - 4 = 6 keeps it, so the
        // chunk is 0 to 4; start 5 gives end 9, and 10 - 9 = 1 widens it to 10, so the chunk is 5
        // to 10; start 11 ends the loop.
        for (start = this.beginLevel; start <= this.endLevel; start = end + 1) {
            end = start + interval < this.endLevel ? start + interval : this.endLevel;
            if (this.endLevel - end <= 2)//如果根据间隔计算出的end级别小于endLevel2级以内的话 直接将end级别改为endLevel
                end = this.endLevel;
            // Each consumer is created and initialized here, while the stages are built, not when
            // the stage runs.
            tileConsumer = createConsumer(start, end);
            String consumeStageName = "生产" + start + "至" + end + "级别面注记瓦片";
            stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(this.cutLogger);
            this.stages.add(stage);
        }
    }

    private ITileConsumer createConsumer(int startLevel, int endLevel) {

        // One cell, starting at the chunk's start level and given the span end - start, is shared
        // by all five handlers below.
        AreaLabelCutCell cutterCell = new AreaLabelCutCell(this.layer, this.grid, startLevel);
        cutterCell.setDown(endLevel - startLevel);
        // Only the start level's dataset supplies the table and source, so every level in a chunk
        // reads that one table; a start level missing from the map causes a NullPointerException.
        ILayerLevel layerLevel = this.layer.getLevelMap().get(startLevel);
        IDataSet dbDataSet = layerLevel.getDataSet();
        this.dbDataSource = (DbDataSource) dbDataSet.getDataSource().getBean();
        ITable table = null;
        try {
            table = dbDataSet.getDataService().getTable();
        } catch (Exception exception) {
            throw new Message(exception.getMessage());
        }
        IJDBCGenericDao ijdbcGenericDao = this.dbDataSource.genericDao();
        String tablename = table.getTablename();
        String idField = table.getOriginIdField();
        String sql = "select min(" + idField + ") as minid, max(" + idField + ") as maxid from " + tablename;
        // An aggregate min/max query returns one row, so get(0) is that row.
        List<Map<String, Object>> maps = ijdbcGenericDao.queryBySql(sql, null);
        Map<String, Object> minmaxMap = maps.get(0);
        // Column labels may come back in lower or upper case, so both keys are tried. On an empty
        // table the value is null and 0 is taken, so the ranges below read no row.
        String minIdText = minmaxMap.containsKey("minid") ? Objects.toString(minmaxMap.get("minid"), "0") : Objects.toString(minmaxMap.get("MINID"), "0");
        String maxIdText = minmaxMap.containsKey("maxid") ? Objects.toString(minmaxMap.get("maxid"), "0") : Objects.toString(minmaxMap.get("MAXID"), "0");
        // Ids that do not parse as a long make Long.valueOf throw NumberFormatException.
        Long minId = Long.valueOf(minIdText);
        Long maxId = Long.valueOf(maxIdText);
        /**
         * 单个table使用多个数据消费者 视作一个数据消费者
         */
        int split = 5;//数据消费者个数
        // Example: min 100 and max 1099 give interval 199 and the slices [100,299), [299,498),
        // [498,697), [697,896) and [896,1100); the last slice ends at max + 1 so the max id is
        // read. When max - min is under 5, interval is 0 and the first four slices are empty.
        long interval = (maxId - minId) / split;
        // This one buffer is shared by every slice's handler and is also handed to the combined
        // consumer.
        IDataBuffer<Object[]> dataBuffer = new VarintWriterBuffer(this.saver, new FeatureTileDocumentEncoder(),
                this.grid, table, LAYER_TYPE.label, Constants.GEO_TYPE.POINT);
        List<SubDataConsumer> subDataConsumers = new ArrayList<>(split);
        long endId;
        long current = minId;
        for (int i = 0; i < split; i++) {
            endId = (i == split - 1 ? maxId + 1 : current + interval);
            String extraFilter = idField + " >= " + current + " and " + idField + " < " + endId;
            QueryFilter filter = buildFilter(dbDataSet, startLevel, endLevel, extraFilter);
            // Each slice gets its own handler, with a fresh executor from the task manager and the
            // value 1, and takes the task's resume flag.
            FeatureTileCutHandler handlerStream =
                    new FeatureTileCutHandler(TileDispatchTaskManager.getInstance().getNewExecutor(),
                            1, this.grid, cutterCell, this.saver, dataBuffer);
            handlerStream.setResume(this.resume);
            SubDataConsumer subDataConsumer =
                    new SubDataConsumer(table, handlerStream, filter, null);
            subDataConsumer.init();
            subDataConsumers.add(subDataConsumer);
            // The next slice starts where this one ended, so slices meet with no gap or overlap.
            current = endId;
        }
        ITileConsumer tileConsumer = new AbstractDataConsumer(subDataConsumers, dataBuffer);
        tileConsumer.setLogPool(this.logPool);
        tileConsumer.setLogger(this.cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }

    @Override
    public void success() throws Exception {
        super.success();
    }

    @Override
    public void error() {
        super.error();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * 增加数据集原始过滤表达式(小层级下同)、仅显示和图层过滤表达式
     */
    public QueryFilter buildFilter(IDataSet dataSet, int beginLevel, int endLevel, String extraFilter) {
        QueryFilter filter = new QueryFilter();
        List<String> nameList = new ArrayList<String>();
        for (String fieldName : dataSet.getFieldsArr()) {
            IField field = dataSet.getFieldsMap().get(fieldName);
            nameList.add(field.getOriginFieldName());
        }
        filter.setOutputFieldNames(nameList.toArray(new String[nameList.size()]));

        String filterStr = dataSet.getFilter();
        if (StringUtils.isNotEmpty(filterStr)) {
            filterStr = filterStr.replace("\"", "'");
        }
        if (filterStr != null && !"".equalsIgnoreCase(filterStr)) {
            // Filter text starting with Q goes to addQueryFilterStr, and any other text is added
            // as SQL. The dataset filter is added with no relation, while the id slice and label
            // filters below are added with AND.
            if (filterStr.startsWith("Q")) {
                filter.addQueryFilterStr(filterStr, 1);
            } else {
                filter.addSQL(filterStr);
            }
        }

        if (extraFilter != null && !"".equalsIgnoreCase(extraFilter)) {
            if (extraFilter.startsWith("Q")) {
                filter.addQueryFilterStr(extraFilter, 1);
            } else {
                filter.addSQL(extraFilter, com.gartalix.resources.command.Constants.RELATION.AND);
            }
        }

        Label label = this.layer.getLabel();
        if (label != null && label.getFilter() != null && !"".equalsIgnoreCase(label.getFilter())) {
            if (label.getFilter().startsWith("Q")) {
                filter.addQueryFilterStr(label.getFilter(), 1);
            } else {
                filter.addSQL(label.getFilter(), com.gartalix.resources.command.Constants.RELATION.AND);
            }
        }
        addExtraLevelFilter(filter, beginLevel, endLevel);

        String sortStr = dataSet.getSortFiled();
        if (sortStr != null && !"".equalsIgnoreCase(sortStr)) {
            // getSort must name a QueryFilter.SORT constant, or valueOf throws
            // IllegalArgumentException; sorting is added only when a sort field is set.
            filter.addSorted(sortStr, QueryFilter.SORT.valueOf(dataSet.getSort()));
        }
        return filter;
    }

    /**
     * Adds one or-joined SQL condition built from the chunk's level filters, or adds nothing when
     * any non-virtual level has no filter.
     */
    protected void addExtraLevelFilter(QueryFilter filter, int beginLevel, int endLevel) {
        Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();
        for (int i = beginLevel; i <= endLevel; i++) {
            ILayerLevel layerLevel = levelMap.get(i);
            // Levels missing from the map or marked virtual are skipped in both loops. A
            // non-virtual level with an empty expression keeps every row, so an or over the chunk
            // would match all rows, and no level filter is added.
            if (levelMap.get(i) != null && !layerLevel.isVirtual()) {
                //虚拟数据集部分不加过滤
                String filterStr = layerLevel.getFilterExpression();
                if (StringUtils.isEmpty(filterStr)) {
                    //部分级别没filter 就无需追加过滤条件
                    return;
                }
            }
        }
        List<String> filters = new ArrayList<String>();
        // The non-virtual levels' expressions are joined with or, so a row passes when any level in
        // the chunk keeps it. For example, "a=1" and "b=2" give "a=1 or b=2".
        for (int i = beginLevel; i <= endLevel; i++) {
            if (levelMap.get(i) != null && !levelMap.get(i).isVirtual()) {
                String filterStr = levelMap.get(i).getFilterExpression();
                // "1 = 2" matches no row, so it changes the or only when it stands alone. It is added
                // only while the list is empty, so a chunk whose levels all have it reads no row.
                if (!"1 = 2".equals(filterStr) || filters.isEmpty()) {
                    filters.add(filterStr);
                }
            }
        }
        // If every level in the range is missing or virtual, the list stays empty and no condition
        // is added.
        if (!filters.isEmpty()) {
            String filterStr = StringUtils.join(filters, " or ");
            filterStr = filterStr.replace("\"", "'");
            filter.addSQL(filterStr);
        }
    }
}
