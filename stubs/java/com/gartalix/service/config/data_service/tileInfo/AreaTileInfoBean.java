// Stand-in for the host platform (com.gartalix.service): the stored form of area tile metadata.
package com.gartalix.service.config.data_service.tileInfo;

import com.gartalix.service.config.vector_service.storage.StorageInfoBean;

public class AreaTileInfoBean {
    private StorageInfoBean storageInfo;
    private String[] groupFields;

    public StorageInfoBean getStorageInfo() {
        return storageInfo;
    }

    public void setStorageInfo(StorageInfoBean storageInfo) {
        this.storageInfo = storageInfo;
    }

    public void setGroupFields(String[] groupFields) {
        this.groupFields = groupFields;
    }
}
