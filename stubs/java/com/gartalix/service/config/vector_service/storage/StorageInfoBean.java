// Stand-in for the host platform (com.gartalix.service): the stored form of tile store metadata.
package com.gartalix.service.config.vector_service.storage;

public class StorageInfoBean {
    private String dataSourceId;
    private Integer startLevel;
    private Integer endLevel;
    private String storageName;
    private String labelStorageName;
    private volatile boolean completed;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Integer getStartLevel() {
        return startLevel;
    }

    public void setStartLevel(Integer startLevel) {
        this.startLevel = startLevel;
    }

    public Integer getEndLevel() {
        return endLevel;
    }

    public void setEndLevel(Integer endLevel) {
        this.endLevel = endLevel;
    }

    public String getStorageName() {
        return storageName;
    }

    public void setStorageName(String storageName) {
        this.storageName = storageName;
    }

    public String getLabelStorageName() {
        return labelStorageName;
    }

    public void setLabelStorageName(String labelStorageName) {
        this.labelStorageName = labelStorageName;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
