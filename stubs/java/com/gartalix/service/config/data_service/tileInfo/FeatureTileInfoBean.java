// Stand-in for the host platform (com.gartalix.service): the stored form of feature tile metadata.
package com.gartalix.service.config.data_service.tileInfo;

import com.gartalix.service.config.vector_service.storage.StorageInfoBean;

public class FeatureTileInfoBean {
    private StorageInfoBean storageInfo;
    private Integer level;
    private String[] groupFields;
    private String areaField;

    public StorageInfoBean getStorageInfo() {
        return storageInfo;
    }

    public void setStorageInfo(StorageInfoBean storageInfo) {
        this.storageInfo = storageInfo;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String[] getGroupFields() {
        return groupFields;
    }

    public void setGroupFields(String[] groupFields) {
        this.groupFields = groupFields;
    }

    public String getAreaField() {
        return areaField;
    }

    public void setAreaField(String areaField) {
        this.areaField = areaField;
    }
}
