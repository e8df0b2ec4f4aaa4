// Stand-in for the host platform (com.gartalix.service): metadata of a data service's area statistics tiles.
package com.gartalix.service.config.data_service.tileInfo;

import com.gartalix.service.config.vector_service.storage.IStorageInfo;

public interface IAreaTileInfo {
    IStorageInfo getStorageInfo();

    /** Drops the stored area tiles. */
    void drop();
}
