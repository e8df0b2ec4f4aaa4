// Stand-in for the host platform (com.gartalix.service): feature tile metadata bound to the client that resolves its store.
package com.gartalix.service.config.data_service.tileInfo;

import com.gartalix.service.client.Client;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoShell;

public class FeatureTileInfoShell implements IFeatureTileInfo {
    private final FeatureTileInfoBean bean;
    private final IStorageInfo storageInfo;

    public FeatureTileInfoShell(Client client, FeatureTileInfoBean bean) {
        this.bean = bean;
        this.storageInfo = new StorageInfoShell(client, bean.getStorageInfo());
    }

    @Override
    public IStorageInfo getStorageInfo() {
        return storageInfo;
    }

    @Override
    public Integer getLevel() {
        return bean.getLevel();
    }

    @Override
    public String[] getGroupFields() {
        return bean.getGroupFields();
    }

    @Override
    public String getAreaField() {
        return bean.getAreaField();
    }

    @Override
    public void drop() {
        storageInfo.drop();
    }
}
