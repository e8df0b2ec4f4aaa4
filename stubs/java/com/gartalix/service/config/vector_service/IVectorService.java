// Stand-in for the host platform (com.gartalix.service): a vector (map) service, an ordered set of layers over data services.
package com.gartalix.service.config.vector_service;

import com.gartalix.service.client.Client;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.utfgrid.IUtfgridInfo;
import com.gartalix.spatial.grid.IGridSystem;

import java.util.List;
import java.util.Map;

public interface IVectorService {
    String getId();

    VectorServiceBean getBean();

    String getBbox();

    Client getClient();

    IGridSystem getGridTree();

    /** Layers keyed by layer id, in drawing order. */
    Map<String, ILayer> getLayerMap();

    /** Field names the layer's tiles carry, geometry field included. */
    List<String> getLayerFields(ILayer layer);

    /** Distinct ids of the data services the layers draw from, in layer order. */
    List<String> getDataServiceIds();

    ProjConfigBean getProjConfig();

    ProjectedMapInfo getProjectedMeta();

    IStorageInfo getStorageInfo();

    void addStorageInfo(IStorageInfo storageInfo);

    IUtfgridInfo getUtfgridInfo();

    ICacheable getCacheInfo();
}
