// Stand-in for the host platform (com.gartalix.service): metadata of a data service's feature tiles.
package com.gartalix.service.config.data_service.tileInfo;

import com.gartalix.service.config.vector_service.storage.IStorageInfo;

public interface IFeatureTileInfo {
    IStorageInfo getStorageInfo();

    Integer getLevel();

    String[] getGroupFields();

    String getAreaField();

    /** Drops the stored feature tiles. */
    void drop();
}
