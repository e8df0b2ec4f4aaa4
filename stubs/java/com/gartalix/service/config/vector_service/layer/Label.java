// Stand-in for the host platform (com.gartalix.service): a layer's label (annotation) setting.
package com.gartalix.service.config.vector_service.layer;

import com.gartalix.service.config.Constants;

import java.util.HashMap;
import java.util.Map;

public class Label {
    private final Constants.LABEL_TYPE type;
    private final String filter;
    private final Map<String, String> levelFilters = new HashMap<>();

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

    public void setFilterAtLevel(String level, String filter) {
        levelFilters.put(level, filter);
    }

    /** The level's own filter if one is set, otherwise the label's filter. */
    public String getFilterAtLevel(String level) {
        return levelFilters.getOrDefault(level, filter);
    }
}
