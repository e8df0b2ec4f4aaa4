// Stand-in for the host platform (com.gartalix.service): an in-memory UTFGrid setting.
package com.gartalix.service.config.vector_service.utfgrid;

import com.gartalix.service.config.vector_service.storage.IStorageInfo;

public class UtfgridInfo implements IUtfgridInfo {
    private final UtfgridInfoBean bean;
    private volatile IStorageInfo storageInfo;

    public UtfgridInfo(String mergeFields) {
        this.bean = new UtfgridInfoBean(mergeFields);
    }

    @Override
    public UtfgridInfoBean getBean() {
        return bean;
    }

    @Override
    public String getMergeFields() {
        return bean.getMergeFields();
    }

    @Override
    public IStorageInfo getStorageInfo() {
        return storageInfo;
    }

    @Override
    public void setStorageInfo(IStorageInfo storageInfo) {
        this.storageInfo = storageInfo;
    }

    @Override
    public void drop() {
        if (storageInfo != null) {
            storageInfo.drop();
        }
    }
}
