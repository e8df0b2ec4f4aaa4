// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): base of the per-layer cells (query + clip + encode).
package com.gartalix.gis.vector_cut.screenloction.cell.abstractclass;

import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datatable.ITable;
import com.gartalix.resources.datatable.dao.IScroll;
import com.gartalix.service.config.vector_service.dataset.IDataSet;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.service.config.vector_service.layer.Label;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.spatial.grid.extent.impl.GridExtentImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public abstract class AbstractLayerTileCell {
    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    /** A level filter expression meaning "this level is not cut". */
    protected static final String NO_DATA = "1 = 2";

    protected ILayer layer;

    protected int down = 0;

    protected int mainLevel;

    protected boolean isInit = false;

    protected volatile boolean cancel = false;

    public void setDown(int down) {
        this.down = down;
    }

    public Integer getDown() {
        return down;
    }

    public void setMainLevel(Integer mainLevel) {
        this.mainLevel = mainLevel;
    }

    public void cancel() {
        this.cancel = true;
    }

    /**
     * Output fields are the table's id field, the data set's other fields, then the geometry field (WKT), so each
     * row reads {id, attr1, ..., wkt}. Conditions: the data set filter and extraSqlFilter ("Q..." strings go through
     * addQueryFilterStr); rows must intersect wkt. start/limit are applied when positive.
     */
    protected QueryFilter buildFilter(IDataSet dataSet, ITable table, String wkt, GridExtent extent,
                                      String extraSqlFilter, int start, int limit) {
        QueryFilter filter = new QueryFilter();
        List<String> names = new ArrayList<>();
        names.add(table.getIdField());
        if (dataSet.getFieldsArr() != null) {
            for (String field : dataSet.getFieldsArr()) {
                if (!field.equalsIgnoreCase(table.getIdField()) && !field.equalsIgnoreCase(table.getGeometryField())) {
                    names.add(field);
                }
            }
        }
        names.add(table.getGeometryField());
        filter.setOutputFieldNames(names.toArray(new String[0]));
        addCondition(filter, dataSet.getFilter());
        addCondition(filter, extraSqlFilter);
        if (start > 0) {
            filter.setStart(start);
        }
        if (limit > 0) {
            filter.setLimit(limit);
        }
        filter.setSpatialFilter(table.getGeometryField(), wkt);
        return filter;
    }

    protected static void addCondition(QueryFilter filter, String condition) {
        if (condition == null || condition.trim().isEmpty()) {
            return;
        }
        condition = condition.replace("\"", "'");
        if (condition.startsWith("Q")) {
            filter.addQueryFilterStr(condition, 1);
        } else {
            filter.addSQL(condition, com.gartalix.resources.command.Constants.RELATION.AND);
        }
    }

    /** Rows {id, attr1, ..., wkt} of the data set that intersect the extent and meet every non-empty condition. */
    protected List<Object[]> queryRows(IDataSet dataSet, GridExtent extent, String... conditions) {
        List<Object[]> rows = new ArrayList<>();
        ITable table = dataSet.getDataService().getTable();
        QueryFilter filter = buildFilter(dataSet, table, extent.getWkt(), extent, null, 0, 0);
        if (conditions != null) {
            for (String condition : conditions) {
                addCondition(filter, condition);
            }
        }
        IScroll<Object[]> scroll = table.mapDao().scrollArray(filter, 1000);
        try {
            while (!cancel && scroll.hasNext()) {
                rows.add(scroll.next());
            }
        } finally {
            scroll.close();
        }
        return rows;
    }

    /**
     * The conditions a level is cut with: its filter expression, and for labels the label's filter at that
     * level. Null when the level is not cut (missing from the level map, or a condition is "1 = 2").
     */
    protected String[] levelConditions(int level, ILayerLevel layerLevel, boolean label) {
        if (layerLevel == null) {
            return null;
        }
        Label layerLabel = layer.getLabel();
        String[] conditions = {layerLevel.getFilterExpression(),
                label && layerLabel != null ? layerLabel.getFilterAtLevel(String.valueOf(level)) : null};
        for (String condition : conditions) {
            if (NO_DATA.equals(condition)) {
                return null;
            }
        }
        return conditions;
    }

    /**
     * Cuts the extent and its descendants {@code down} levels below: for each type, rows {GridExtentImpl, byte[]}
     * of the tiles where the encoding (encodeFeatures, or encodeLabels for LAYER_TYPE.label) is not null. Each
     * level's rows are queried once over the whole extent; levels with the same data set and conditions share
     * one query.
     */
    protected Map<LAYER_TYPE, List<Object[]>> cutDown(GridExtent extent, String extraSqlFilter, LAYER_TYPE... types) {
        Map<LAYER_TYPE, List<Object[]>> result = new EnumMap<>(LAYER_TYPE.class);
        for (LAYER_TYPE type : types) {
            result.put(type, new ArrayList<>());
        }
        Map<List<Object>, List<Object[]>> queried = new HashMap<>();
        for (GridExtent tile : extent.getDown(down)) {
            if (cancel) {
                break;
            }
            ILayerLevel layerLevel = layer.getLevelMap().get(tile.getLevel());
            GridExtentImpl key = null;
            for (LAYER_TYPE type : types) {
                boolean label = type == LAYER_TYPE.label;
                String[] conditions = levelConditions(tile.getLevel(), layerLevel, label);
                if (conditions == null) {
                    continue;
                }
                List<Object> queryKey = Arrays.asList(layerLevel.getDataSet(), Arrays.asList(conditions));
                List<Object[]> rows = queried.computeIfAbsent(queryKey, k -> {
                    String[] all = Arrays.copyOf(conditions, conditions.length + 1);
                    all[conditions.length] = extraSqlFilter;
                    List<Object[]> found = queryRows(layerLevel.getDataSet(), extent, all);
                    for (Object[] row : found) {
                        row[row.length - 1] = toGeometry(row[row.length - 1]);
                    }
                    return found;
                });
                byte[] bytes = label ? encodeLabels(rows, tile) : encodeFeatures(rows, tile);
                if (bytes != null) {
                    if (key == null) {
                        key = new GridExtentImpl(tile.getGrid(), tile.getLevel(), tile.getX(), tile.getY());
                    }
                    result.get(type).add(new Object[]{key, bytes});
                }
            }
        }
        if (cancel) {
            result.values().forEach(List::clear); // a cancelled cut yields no tile rather than part of one
        }
        return result;
    }

    /** The row's last element as a geometry: a JTS Geometry is used as is, a WKT string is parsed. */
    protected static Geometry toGeometry(Object value) {
        if (value instanceof Geometry) {
            return (Geometry) value;
        }
        if (value == null) {
            return null;
        }
        try {
            return new WKTReader(GEOMETRY_FACTORY).read(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad WKT: " + value, e);
        }
    }

    protected static Geometry tilePolygon(GridExtent tile) {
        return GEOMETRY_FACTORY.toGeometry(new Envelope(tile.getMinX(), tile.getMaxX(), tile.getMinY(), tile.getMaxY()));
    }

    /**
     * UTF-8 lines "id\tattr1\t...\tclippedWKT\n", one per row {id, attr1, ..., geometry} whose geometry meets the
     * tile, clipped to the tile polygon. Null when no row falls in the tile.
     */
    protected static byte[] encodeFeatures(List<Object[]> rows, GridExtent tile) {
        Geometry box = tilePolygon(tile);
        StringBuilder sb = new StringBuilder();
        for (Object[] row : rows) {
            Geometry geometry = toGeometry(row[row.length - 1]);
            if (geometry == null || !geometry.getEnvelopeInternal().intersects(box.getEnvelopeInternal())
                    || !geometry.intersects(box)) {
                continue;
            }
            Geometry clipped = geometry.intersection(box);
            if (clipped.isEmpty()) {
                continue;
            }
            appendLine(sb, row, clipped.toText());
        }
        return sb.length() == 0 ? null : sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * UTF-8 lines "id\tattr1\t...\tPOINT (x y)\n": the label point (interior point of the whole geometry) of
     * each row whose label point lies in the tile, so each label lands in exactly one tile. Null when none.
     */
    protected static byte[] encodeLabels(List<Object[]> rows, GridExtent tile) {
        StringBuilder sb = new StringBuilder();
        for (Object[] row : rows) {
            Geometry geometry = toGeometry(row[row.length - 1]);
            if (geometry == null || geometry.isEmpty()) {
                continue;
            }
            Geometry point = geometry.getInteriorPoint();
            double x = point.getCoordinate().x;
            double y = point.getCoordinate().y;
            if (x < tile.getMinX() || x >= tile.getMaxX() || y <= tile.getMinY() || y > tile.getMaxY()) {
                continue;
            }
            appendLine(sb, row, point.toText());
        }
        return sb.length() == 0 ? null : sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendLine(StringBuilder sb, Object[] row, String wkt) {
        for (int i = 0; i < row.length - 1; i++) {
            sb.append(row[i] == null ? "" : row[i].toString().replace('\t', ' ').replace('\n', ' ')).append('\t');
        }
        sb.append(wkt).append('\n');
    }
}
