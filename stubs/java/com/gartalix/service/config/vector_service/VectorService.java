// Stand-in for the host platform (com.gartalix.service): an in-memory vector service.
package com.gartalix.service.config.vector_service;

import com.gartalix.service.client.Client;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.utfgrid.IUtfgridInfo;
import com.gartalix.spatial.grid.IGridSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VectorService implements IVectorService {
    private final Client client;
    private final VectorServiceBean bean;
    private final IGridSystem gridTree;
    private final Map<String, ILayer> layerMap = new LinkedHashMap<>();
    private final ProjConfigBean projConfig = new ProjConfigBean();
    private ProjectedMapInfo projectedMeta;
    private volatile IStorageInfo storageInfo;
    private IUtfgridInfo utfgridInfo;
    private ICacheable cacheInfo;

    public VectorService(Client client, VectorServiceBean bean, IGridSystem gridTree) {
        this.client = client;
        this.bean = bean;
        this.gridTree = gridTree;
    }

    public void addLayer(ILayer layer) {
        layerMap.put(layer.getId(), layer);
    }

    @Override
    public String getId() {
        return bean.getId();
    }

    @Override
    public VectorServiceBean getBean() {
        return bean;
    }

    @Override
    public String getBbox() {
        return bean.getBbox();
    }

    @Override
    public Client getClient() {
        return client;
    }

    @Override
    public IGridSystem getGridTree() {
        return gridTree;
    }

    @Override
    public Map<String, ILayer> getLayerMap() {
        return layerMap;
    }

    @Override
    public List<String> getLayerFields(ILayer layer) {
        return Arrays.asList(layer.getLevelMap().values().iterator().next().getDataSet().getFieldsArr());
    }

    @Override
    public List<String> getDataServiceIds() {
        List<String> ids = new ArrayList<>();
        for (ILayer layer : layerMap.values()) {
            if (!ids.contains(layer.getDataServiceId())) {
                ids.add(layer.getDataServiceId());
            }
        }
        return ids;
    }

    /** Set isProject on it, with setProjectedMeta, to cut on a projected grid. */
    @Override
    public ProjConfigBean getProjConfig() {
        return projConfig;
    }

    @Override
    public ProjectedMapInfo getProjectedMeta() {
        return projectedMeta;
    }

    public void setProjectedMeta(ProjectedMapInfo projectedMeta) {
        this.projectedMeta = projectedMeta;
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
    public IUtfgridInfo getUtfgridInfo() {
        return utfgridInfo;
    }

    public void setUtfgridInfo(IUtfgridInfo utfgridInfo) {
        this.utfgridInfo = utfgridInfo;
    }

    @Override
    public ICacheable getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheInfo(ICacheable cacheInfo) {
        this.cacheInfo = cacheInfo;
    }
}
