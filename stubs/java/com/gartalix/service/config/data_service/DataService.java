// Stand-in for the host platform (com.gartalix.service): an in-memory data service over one table.
package com.gartalix.service.config.data_service;

import com.gartalix.resources.datatable.ITable;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.tileInfo.IAreaTileInfo;
import com.gartalix.service.config.data_service.tileInfo.IFeatureTileInfo;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;

public class DataService implements IDataService {
    private final Client client;
    private final DataServiceBean bean;
    private final ITable table;
    private volatile IStorageInfo storageInfo;
    private volatile IFeatureTileInfo featureTileInfo;
    private volatile IAreaTileInfo areaTileInfo;

    public DataService(Client client, DataServiceBean bean, ITable table) {
        this.client = client;
        this.bean = bean;
        this.table = table;
    }

    @Override
    public String getId() {
        return bean.getId();
    }

    @Override
    public String getName() {
        return bean.getName();
    }

    @Override
    public DataServiceBean getBean() {
        return bean;
    }

    @Override
    public Client getClient() {
        return client;
    }

    @Override
    public ITable getTable() {
        return table;
    }

    @Override
    public String getStorageName() {
        return getId();
    }

    @Override
    public String getLabelStorageName() {
        return getId() + "_label";
    }

    @Override
    public String getFeatureStorageName() {
        return getId() + "_feature";
    }

    @Override
    public String getAreaStorageName() {
        return getId() + "_area";
    }

    @Override
    public IStorageInfo getStorageInfo() {
        return storageInfo;
    }

    @Override
    public void addStorageInfo(IStorageInfo storageInfo) {
        this.storageInfo = storageInfo;
    }

    @Override
    public IFeatureTileInfo getFeatureTileInfo() {
        return featureTileInfo;
    }

    @Override
    public void addFeatureTileInfo(IFeatureTileInfo featureTileInfo) {
        this.featureTileInfo = featureTileInfo;
    }

    @Override
    public IAreaTileInfo getAreaTileInfo() {
        return areaTileInfo;
    }

    @Override
    public void addAreaTileInfo(IAreaTileInfo areaTileInfo) {
        this.areaTileInfo = areaTileInfo;
    }
}
