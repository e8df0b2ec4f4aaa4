// Stand-in for the host platform (com.gartalix.service): a layer's label (annotation) setting.
package com.gartalix.service.config.vector_service.layer;

import com.gartalix.service.config.Constants;

public class Label {
    private final Constants.LABEL_TYPE type;
    private final String filter;

    /** filter is an SQL condition on the labelled features, or null for all. */
    public Label(Constants.LABEL_TYPE type, String filter) {
        this.type = type;
        this.filter = filter;
    }

    public Constants.LABEL_TYPE getType() {
        return type;
    }

    public String getFilter() {
        return filter;
    }

    /** The label's filter, the same at every level. */
    public String getFilterAtLevel(String level) {
        return filter;
    }
}
