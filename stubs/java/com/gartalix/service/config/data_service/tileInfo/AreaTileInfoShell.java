// Stand-in for the host platform (com.gartalix.service): area tile metadata bound to the client that resolves its store.
package com.gartalix.service.config.data_service.tileInfo;

import com.gartalix.service.client.Client;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoShell;

public class AreaTileInfoShell implements IAreaTileInfo {
    private final IStorageInfo storageInfo;

    public AreaTileInfoShell(Client client, AreaTileInfoBean bean) {
        this.storageInfo = new StorageInfoShell(client, bean.getStorageInfo());
    }

    @Override
    public IStorageInfo getStorageInfo() {
        return storageInfo;
    }

    @Override
    public void drop() {
        storageInfo.drop();
    }
}
