// Stand-in for the host platform (com.gartalix.service): metadata of a tile store (MongoDB collections and level range).
package com.gartalix.service.config.vector_service.storage;

import com.gartalix.resources.datasource.MongodbDataSource;

public interface IStorageInfo {
    MongodbDataSource getDataSource();

    String getStorageName();

    String getLabelStorageName();

    Integer getStartLevel();

    Integer getEndLevel();

    boolean isCompleted();

    void setCompleted(boolean completed);

    /** Drops the store's collections. */
    void drop();
}
