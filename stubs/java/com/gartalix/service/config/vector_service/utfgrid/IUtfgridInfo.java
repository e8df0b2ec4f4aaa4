// Stand-in for the host platform (com.gartalix.service): a vector service's UTFGrid setting and its store.
package com.gartalix.service.config.vector_service.utfgrid;

import com.gartalix.service.config.vector_service.storage.IStorageInfo;

public interface IUtfgridInfo {
    UtfgridInfoBean getBean();

    /** Comma-separated fields whose equal values merge into one grid feature. */
    String getMergeFields();

    IStorageInfo getStorageInfo();

    void setStorageInfo(IStorageInfo storageInfo);

    /** Drops the stored UTFGrid tiles. */
    void drop();
}
