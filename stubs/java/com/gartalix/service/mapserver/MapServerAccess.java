// Stand-in for the host platform (com.gartalix.service): access to the map server, here a plain renderer of the service's features.
package com.gartalix.service.mapserver;

import com.alibaba.fastjson.JSON;
import com.gartalix.gis.vector_cut.screenloction.cell.abstractclass.AbstractLayerTileCell;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.resources.datatable.ITable;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.dataset.IDataSet;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.service.config.vector_service.utfgrid.IUtfgridInfo;
import com.gartalix.spatial.Constants;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

/**
 * Finds the service by id in the client's vector service manager and reads each layer's features in the tile
 * (from the deepest layer level at or above the tile's level, with the data set filter and level expression).
 * Image caches are written to cacheDataSource.
 */
public class MapServerAccess {
    public enum ImgCacheType { all, layer, label }

    public static final int UTF_GRID_SIZE = 64;

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private final Client client;
    private final MongodbDataSource cacheDataSource;

    public MapServerAccess(Client client, MongodbDataSource cacheDataSource) {
        this.client = client;
        this.cacheDataSource = cacheDataSource;
    }

    /** The store of the image caches (collections "serviceId_styleId_img_cache"). */
    public MongodbDataSource getCacheDataSource() {
        return cacheDataSource;
    }

    /**
     * A PNG of tileSize * ratio pixels: the features of every layer filled (polygons, points) or stroked (lines)
     * in a colour drawn from the style and layer ids (type layer or all), and the feature ids written at their
     * interior points for layers with labels (type label or all).
     */
    public byte[] getImage(String serviceId, String styleId, GridExtent tile, int tileSize, int ratio,
                           ImgCacheType type) throws IOException {
        int size = tileSize * ratio;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(ratio));
        double sx = size / (tile.getMaxX() - tile.getMinX());
        double sy = size / (tile.getMaxY() - tile.getMinY());
        ShapeWriter writer = new ShapeWriter((src, dest) ->
            dest.setLocation((src.x - tile.getMinX()) * sx, (tile.getMaxY() - src.y) * sy));
        for (ILayer layer : getService(serviceId).getLayerMap().values()) {
            Color color = new Color(Objects.hash(styleId, layer.getId()) & 0xffffff);
            for (Object[] row : FeatureQuery.rows(layer, tile)) {
                Geometry geometry = FeatureQuery.geometry(row);
                if (geometry == null) {
                    continue;
                }
                if (type != ImgCacheType.label) {
                    Shape shape = writer.toShape(geometry);
                    g.setColor(color);
                    if (geometry.getDimension() == 1) {
                        g.draw(shape);
                    } else {
                        g.fill(shape);
                        g.setColor(color.darker());
                        g.draw(shape);
                    }
                }
                if (type != ImgCacheType.layer && layer.isHaveLabel()) {
                    Coordinate p = geometry.getInteriorPoint().getCoordinate();
                    g.setColor(Color.BLACK);
                    g.drawString(String.valueOf(row[0]), (float) ((p.x - tile.getMinX()) * sx),
                        (float) ((tile.getMaxY() - p.y) * sy));
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A UTFGrid (JSON {grid, keys, data}) of 64 x 64 cells: each cell holds the polygon feature of the service
     * under its centre (the last layer drawn wins), keyed by its merge field values joined with ","; data maps
     * each key to {mergeField: value}. Layers named in the UTFGrid setting's ignore list and non-polygon layers
     * are left out.
     */
    public String getUtfGrid(String serviceId, GridExtent tile) {
        IVectorService service = getService(serviceId);
        IUtfgridInfo info = service.getUtfgridInfo();
        String[] mergeFields = info.getMergeFields().split(",");
        String ignore = info.getBean().getIgnoreLayer();
        List<String> ignored = ignore == null ? new ArrayList<>() : Arrays.asList(ignore.split(","));
        List<String> keys = new ArrayList<>();
        keys.add("");
        Map<String, Object> data = new LinkedHashMap<>();
        int[][] cells = new int[UTF_GRID_SIZE][UTF_GRID_SIZE];
        double w = (tile.getMaxX() - tile.getMinX()) / UTF_GRID_SIZE;
        double h = (tile.getMaxY() - tile.getMinY()) / UTF_GRID_SIZE;
        for (ILayer layer : service.getLayerMap().values()) {
            ILayerLevel level = FeatureQuery.levelOf(layer, tile.getLevel());
            if (ignored.contains(layer.getId()) || level == null) {
                continue;
            }
            IDataSet dataSet = level.getDataSet();
            if (dataSet.getGeometryType() != Constants.GEO_TYPE.POLYGON
                && dataSet.getGeometryType() != Constants.GEO_TYPE.MULTIPOLYGON) {
                continue;
            }
            for (Object[] row : FeatureQuery.rows(layer, tile, mergeFields)) {
                Geometry geometry = FeatureQuery.geometry(row);
                if (geometry == null) {
                    continue;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < mergeFields.length; i++) {
                    values.put(mergeFields[i], row[1 + i]);
                }
                String key = values.values().stream().map(String::valueOf).reduce((a, b) -> a + "," + b).orElse("");
                int index = keys.indexOf(key);
                PreparedGeometry prepared = PreparedGeometryFactory.prepare(geometry);
                Envelope env = geometry.getEnvelopeInternal();
                int c0 = Math.max(0, (int) Math.floor((env.getMinX() - tile.getMinX()) / w - 0.5));
                int c1 = Math.min(UTF_GRID_SIZE - 1, (int) Math.ceil((env.getMaxX() - tile.getMinX()) / w - 0.5));
                int r0 = Math.max(0, (int) Math.floor((tile.getMaxY() - env.getMaxY()) / h - 0.5));
                int r1 = Math.min(UTF_GRID_SIZE - 1, (int) Math.ceil((tile.getMaxY() - env.getMinY()) / h - 0.5));
                for (int r = r0; r <= r1; r++) {
                    for (int c = c0; c <= c1; c++) {
                        Coordinate centre = new Coordinate(tile.getMinX() + (c + 0.5) * w, tile.getMaxY() - (r + 0.5) * h);
                        if (prepared.intersects(FACTORY.createPoint(centre))) {
                            if (index < 0) {
                                keys.add(key);
                                data.put(key, values);
                                index = keys.size() - 1;
                            }
                            cells[r][c] = index;
                        }
                    }
                }
            }
        }
        return toJson(cells, keys, data);
    }

    /** UTFGrid JSON: key index i is written as the character 32 + i, skipping '"' and '\\'. */
    public static String toJson(int[][] cells, List<String> keys, Map<String, Object> data) {
        List<String> grid = new ArrayList<>(cells.length);
        for (int[] row : cells) {
            StringBuilder sb = new StringBuilder();
            for (int index : row) {
                int code = index + 32;
                code = code >= 34 ? code + 1 : code;
                code = code >= 92 ? code + 1 : code;
                sb.appendCodePoint(code);
            }
            grid.add(sb.toString());
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("grid", grid);
        json.put("keys", keys);
        json.put("data", data);
        return JSON.toJSONString(json);
    }

    /** The key index written as a UTFGrid character. */
    public static int decodeId(int code) {
        code = code >= 93 ? code - 1 : code;
        code = code >= 35 ? code - 1 : code;
        return code - 32;
    }

    private IVectorService getService(String serviceId) {
        for (IVectorService service : client.getVectorServiceManager().list(new QueryFilter())) {
            if (service.getId().equals(serviceId)) {
                return service;
            }
        }
        throw new IllegalArgumentException("no vector service " + serviceId);
    }

    /** The layer cells' query conditions (data set filter, level expression), used outside a cell. */
    private static final class FeatureQuery extends AbstractLayerTileCell {
        private static final FeatureQuery INSTANCE = new FeatureQuery();

        /** The deepest defined level of the layer at or above the given level. */
        static ILayerLevel levelOf(ILayer layer, int level) {
            ILayerLevel found = null;
            for (Map.Entry<Integer, ILayerLevel> e : layer.getLevelMap().entrySet()) {
                if (e.getKey() <= level) {
                    found = e.getValue();
                }
            }
            return found;
        }

        /** Rows {id, fields..., WKT} of the layer's features meeting the tile; none where the layer is not drawn. */
        static List<Object[]> rows(ILayer layer, GridExtent tile, String... fields) {
            ILayerLevel level = levelOf(layer, tile.getLevel());
            if (level == null || NO_DATA.equals(level.getFilterExpression())) {
                return new ArrayList<>();
            }
            IDataSet dataSet = level.getDataSet();
            ITable table = dataSet.getDataService().getTable();
            QueryFilter filter = INSTANCE.buildFilter(dataSet, table, tile.getWkt(), tile, null, 0, 0);
            addCondition(filter, level.getFilterExpression());
            String[] names = new String[fields.length + 2];
            names[0] = table.getIdField();
            System.arraycopy(fields, 0, names, 1, fields.length);
            names[names.length - 1] = table.getGeometryField();
            filter.setOutputFieldNames(names);
            return table.mapDao().queryArray(filter, 0);
        }

        static Geometry geometry(Object[] row) {
            Geometry geometry = toGeometry(row[row.length - 1]);
            return geometry == null || geometry.isEmpty() ? null : geometry;
        }
    }
}
