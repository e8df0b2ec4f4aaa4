/*
 * Builds area statistics tiles for a layer's begin level and records the result as area tile info
 * on the layer's data service. init creates the Mongo saver, an executor if none was set, and one
 * consume stage. That stage's sub-consumer streams the group fields, id and geometry of the start
 * level's table into a statistics handler. init then adds storage info marked incomplete to the
 * data service and saves it, and success marks that storage completed and saves again. The data
 * service is taken from the first entry of the layer's level map.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.exception.Message;
import com.gartalix.gis.vector_cut.screenloction.cell.AreaStatisCell;
import com.gartalix.tiledispatch.producer.cell.ITileLayoutCell;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.MongodbDao;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.resources.datatable.ITable;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.DataServiceBean;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.service.config.data_service.tileInfo.AreaTileInfoBean;
import com.gartalix.service.config.data_service.tileInfo.AreaTileInfoShell;
import com.gartalix.service.config.data_service.tileInfo.IAreaTileInfo;
import com.gartalix.service.config.vector_service.dataset.IDataSet;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoBean;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.abstractclass.SubDataConsumer;
import com.gartalix.tiledispatch.consumer.handler.FeatureAreaHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.AreaStatisTileDocumentEncoder;
import com.gartalix.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.producer.ITileProducer;
import com.gartalix.tiledispatch.producer.TileLayoutProducer;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public class AreaStatisCutTask extends AbstractTileDispatchTask {
    ILayer layer;
    MongodbDataSource mongodbDataSource;

    /**
     * Created in init; the statistics handler writes its tiles through it.
     */
    MongoTileSaver saver;

    /**
     * Fields that rows are grouped by; they lead the query's output fields and are stored in the
     * area tile info. They must be non-null.
     */
    protected String[] groupFields;

    public AreaStatisCutTask(String name, ILayer layer, IGridSystem grid, MongodbDataSource dataSource,
                             Integer beginLevel, Integer endLevel, String[] groupFields) {
        super(name);
        this.layer = layer;
        this.grid = grid;
        this.beginLevel = beginLevel;
        this.endLevel = endLevel;
        this.mongodbDataSource = dataSource;
        this.groupFields = groupFields;
    }

    @Override
    public void init() {
        // The flag is set before any work, so if a later step in init fails, a second call does
        // not retry.
        if (isInit) return;
        this.isInit = true;
        this.saver = createTileSaver();
        if (executor == null) {
            // If no executor was set beforehand, a DoubleQueueExecutor sized to the available
            // processor count is created.
            int taskNum = Runtime.getRuntime().availableProcessors();
            executor = new DoubleQueueExecutor(taskNum);
        }
        ProcessList.clearCache();
        // Taking the first value of the level map throws NoSuchElementException when the map is
        // empty.
        IDataService dataService = this.layer.getLevelMap().values()
                .iterator().next().getDataSet().getDataService();

        // A blank bbox on the data service bean keeps the task's current bbox.
        this.bbox = StringUtils.isNotBlank(((DataServiceBean) dataService.getBean()).getBbox()) ?
                ((DataServiceBean) dataService.getBean()).getBbox() : this.bbox;
        // Stages are built after the saver and executor exist, because the consumer created there
        // takes both.
        buildStages(LAYER_TYPE.layer);

        //保存当前要素栅格地图至数据库
        Client client = dataService.getClient();
        //createTileSaver可能删除AreaTileInfo 所以在这里创建
        IAreaTileInfo storageInfo = createStorageInfo(dataService);
        // The new info is added with completed false and saved right away; success later sets it
        // to true.
        dataService.addAreaTileInfo(storageInfo);
        // An update failure fails init.
        try {
            client.getDataServiceManager().update(dataService);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void buildStages(LAYER_TYPE layerType) {
        // Only one stage is built, and it covers just beginLevel; endLevel is written only to the
        // storage info. The stage name therefore shows the begin level twice.
        int end = this.beginLevel;
        ITileConsumer tileConsumer;
        ITaskStage stage = null;
        Integer filterLevel = null;
        tileConsumer = createConsumer(this.beginLevel, this.beginLevel, filterLevel);
        String consumeStageName = "生产" + beginLevel + "至" + end + "级别统计瓦片";
        stage = new TileConsumeStage(consumeStageName, tileConsumer);
        stage.setLogger(this.cutLogger);
        this.stages.add(stage);
    }

    private ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
        AreaStatisCell cutterCell = new AreaStatisCell(this.layer, this.grid, this.groupFields, null, start);
        ILayerLevel layerLevel = this.layer.getLevelMap().get(start);
        IDataSet dbDataSet = layerLevel.getDataSet();
        ITable table = null;
        try {
            table = dbDataSet.getDataService().getTable();
        } catch (Exception exception) {
            throw new Message(exception.getMessage());
        }
        // Example: group fields {"a","b"} give the output fields {"a","b", id field, spatial
        // field}.
        String[] fields = new String[this.groupFields.length + 2];//分组字段之外额外添加ID字段与空间字段
        System.arraycopy(groupFields, 0, fields, 0, groupFields.length);
        fields[groupFields.length] = dbDataSet.getIdField();
        fields[groupFields.length + 1] = dbDataSet.getSpatialField();
        QueryFilter filter = new QueryFilter();
        filter.setOutputFieldNames(fields);
        table.mapDao().scrollArray(filter, 1000);
        // The handler runs on the task's shared executor, is passed the value 1, and encodes
        // statistics documents for the saver.
        FeatureAreaHandler handlerStream = new FeatureAreaHandler(this.executor, 1, cutterCell,
                this.saver, new AreaStatisTileDocumentEncoder());
        handlerStream.setResume(this.resume);
        ITileConsumer tileConsumer = new SubDataConsumer(table, handlerStream, filter, new AtomicLong());
        tileConsumer.setLogPool(this.logPool);
        tileConsumer.setLogger(this.cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }

    /**
     * 使用瓦片布局生产者生产布局
     */
    private ITileProducer createProducer(int start, int end, ITileLayoutCell cell) {
        ITileProducer tileProducer;
        tileProducer = new TileLayoutProducer(cell, this.saver, this.executor, start, end, this.grid,
                this.bbox, this.layer.getId(), new GridExtentDocumentEncoder());
        tileProducer.setLogPool(this.logPool);
        tileProducer.setLogger(this.cutLogger);

        tileProducer.init();
        return tileProducer;
    }

    /**
     * Unless resuming, drops the data service's existing area tile info before opening the area
     * storage. It then creates a Mongo saver on the source URI and indexes the fkey field.
     */
    private MongoTileSaver createTileSaver() {

        IDataService dataService = this.layer.getLevelMap().values()
                .iterator().next().getDataSet().getDataService();
        if (!this.resume) {
            IAreaTileInfo areaTileInfo = dataService.getAreaTileInfo();
            if (areaTileInfo != null) {
                areaTileInfo.drop();
            }
        }
        String storageName = dataService.getAreaStorageName();
        MongoTileSaver tileSaver = new MongoTileSaver(this.mongodbDataSource.getUri(), storageName);
        tileSaver.init();
        MongodbDao mongoDao = tileSaver.getMongoDao();
        mongoDao.createIndex(new String[]{MongoTileSaver.fkey});
        return tileSaver;
    }

    /**
     * The storage info records the Mongo source id, the begin-to-end level range and the area
     * storage name, and starts as not completed. It is wrapped, together with the group fields, in
     * a shell bound to the service's client.
     */
    private IAreaTileInfo createStorageInfo(IDataService dataService) {
        StorageInfoBean storageInfoBean = new StorageInfoBean();
        storageInfoBean.setDataSourceId(this.mongodbDataSource.getId());
        storageInfoBean.setStartLevel(this.beginLevel);
        storageInfoBean.setEndLevel(this.endLevel);
        storageInfoBean.setStorageName(dataService.getAreaStorageName());
        storageInfoBean.setCompleted(false);
        AreaTileInfoBean areaTileInfoBean = new AreaTileInfoBean();
        areaTileInfoBean.setStorageInfo(storageInfoBean);
        areaTileInfoBean.setGroupFields(this.groupFields);
        return new AreaTileInfoShell(dataService.getClient(), areaTileInfoBean);
    }


    /**
     * Marks the area tile info's storage completed and saves the service. An update failure is
     * rethrown unchecked, and super.success does not run.
     */
    @Override
    public void success() throws Exception {
        IDataService dataService = this.layer.getLevelMap().values()
                .iterator().next().getDataSet().getDataService();
        Client client = dataService.getClient();
        // If the service has no area tile info, this line throws NullPointerException.
        IStorageInfo storageInfo = dataService.getAreaTileInfo().getStorageInfo();
        storageInfo.setCompleted(true);
        try {
            client.getDataServiceManager().update(dataService);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.success();
    }

}
