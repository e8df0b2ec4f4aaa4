// Stand-in for the host platform (com.gartalix.service): an in-memory map layer.
package com.gartalix.service.config.vector_service.layer;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class Layer implements ILayer {
    private final String id;
    private final String name;
    /** Ordered by level; a lookup of a null level finds nothing, as in a hash map. */
    private final TreeMap<Integer, ILayerLevel> levelMap = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
    private Label label;

    public Layer(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Layer addLevel(ILayerLevel level) {
        levelMap.put(level.getLevel(), level);
        return this;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<Integer, ILayerLevel> getLevelMap() {
        return levelMap;
    }

    @Override
    public int getBeginLevel() {
        return levelMap.firstKey();
    }

    @Override
    public String getDataServiceId() {
        return levelMap.firstEntry().getValue().getDataSet().getDataService().getId();
    }

    @Override
    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    @Override
    public boolean isHaveLabel() {
        return label != null;
    }
}
