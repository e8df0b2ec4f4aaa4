// Stand-in for the host platform (com.gartalix.service): a data service, one feature table published for tiling.
package com.gartalix.service.config.data_service;

import com.gartalix.resources.datatable.ITable;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.tileInfo.IAreaTileInfo;
import com.gartalix.service.config.data_service.tileInfo.IFeatureTileInfo;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;

public interface IDataService {
    String getId();

    String getName();

    DataServiceBean getBean();

    Client getClient();

    ITable getTable();

    /** Collection of the service's vector tiles. */
    String getStorageName();

    String getLabelStorageName();

    String getFeatureStorageName();

    String getAreaStorageName();

    IStorageInfo getStorageInfo();

    void addStorageInfo(IStorageInfo storageInfo);

    IFeatureTileInfo getFeatureTileInfo();

    void addFeatureTileInfo(IFeatureTileInfo featureTileInfo);

    IAreaTileInfo getAreaTileInfo();

    void addAreaTileInfo(IAreaTileInfo areaTileInfo);
}
