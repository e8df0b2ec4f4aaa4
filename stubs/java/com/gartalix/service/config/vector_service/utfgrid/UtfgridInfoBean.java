// Stand-in for the host platform (com.gartalix.service): the stored form of a UTFGrid setting.
package com.gartalix.service.config.vector_service.utfgrid;

public class UtfgridInfoBean {
    private final String mergeFields;
    private String ignoreLayer;

    public UtfgridInfoBean(String mergeFields) {
        this.mergeFields = mergeFields;
    }

    public String getMergeFields() {
        return mergeFields;
    }

    /** Comma-separated ids of the layers left out of the grid. */
    public String getIgnoreLayer() {
        return ignoreLayer;
    }

    public void setIgnoreLayer(String ignoreLayer) {
        this.ignoreLayer = ignoreLayer;
    }
}
