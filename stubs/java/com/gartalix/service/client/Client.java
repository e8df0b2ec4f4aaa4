// Stand-in for the host platform (com.gartalix.service): the in-memory client holding the platform's managers and data sources.
package com.gartalix.service.client;

import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.manager.data_service.DataServiceManager;
import com.gartalix.service.manager.node.NodeManager;
import com.gartalix.service.manager.vector_service.IVectorServiceManager;
import com.gartalix.service.manager.vector_service.VectorServiceManager;
import com.gartalix.service.mapserver.MapServerAccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Client {
    private final DataServiceManager dataServiceManager = new DataServiceManager();
    private final IVectorServiceManager vectorServiceManager = new VectorServiceManager();
    private final NodeManager nodeManager = new NodeManager();
    private final Map<String, MongodbDataSource> dataSources = new ConcurrentHashMap<>();
    private MapServerAccess mapServerAccess;

    public DataServiceManager getDataServiceManager() {
        return dataServiceManager;
    }

    public IVectorServiceManager getVectorServiceManager() {
        return vectorServiceManager;
    }

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    /** Registers a tile store so storage infos can resolve its id. */
    public void addDataSource(MongodbDataSource dataSource) {
        dataSources.put(dataSource.getId(), dataSource);
    }

    public MongodbDataSource getDataSource(String id) {
        MongodbDataSource dataSource = dataSources.get(id);
        if (dataSource == null) {
            throw new IllegalStateException("data source not registered: " + id);
        }
        return dataSource;
    }

    public MapServerAccess getMapServerAccess() {
        return mapServerAccess;
    }

    public void setMapServerAccess(MapServerAccess mapServerAccess) {
        this.mapServerAccess = mapServerAccess;
    }
}
