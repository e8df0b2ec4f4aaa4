// Stand-in for the host platform (com.gartalix.service): tile store metadata bound to the client that resolves its data source id.
package com.gartalix.service.config.vector_service.storage;

import com.gartalix.resources.MongodbFactory;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.client.Client;

public class StorageInfoShell implements IStorageInfo {
    private final Client client;
    private final StorageInfoBean bean;

    public StorageInfoShell(Client client, StorageInfoBean bean) {
        this.client = client;
        this.bean = bean;
    }

    @Override
    public MongodbDataSource getDataSource() {
        return client.getDataSource(bean.getDataSourceId());
    }

    @Override
    public String getStorageName() {
        return bean.getStorageName();
    }

    @Override
    public String getLabelStorageName() {
        return bean.getLabelStorageName();
    }

    @Override
    public Integer getStartLevel() {
        return bean.getStartLevel();
    }

    @Override
    public Integer getEndLevel() {
        return bean.getEndLevel();
    }

    @Override
    public boolean isCompleted() {
        return bean.isCompleted();
    }

    @Override
    public void setCompleted(boolean completed) {
        bean.setCompleted(completed);
    }

    @Override
    public void drop() {
        MongodbFactory factory = getDataSource().factory();
        for (String name : new String[]{bean.getStorageName(), bean.getLabelStorageName()}) {
            if (name != null) {
                factory.dropCollection(name);
            }
        }
    }
}
