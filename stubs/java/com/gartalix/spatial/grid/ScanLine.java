// Stand-in for the maker's spatial module (com.gartalix.spatial): finds the tiles a geometry covers.
package com.gartalix.spatial.grid;

import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;

/**
 * create() flattens a geometry into paths of x,y pairs: every polygon ring (closed), every line
 * and every point. calculate() rebuilds the areas from the closed paths with the even-odd rule
 * (so holes and multi-part polygons come back), keeps the open paths as lines and points, and
 * collects per level the "x_y" keys of the tiles they cover. A tile that only touches an area or
 * line on its border is not covered.
 */
public class ScanLine {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private final IGridSystem grid;
    private final Map<Integer, Set<String>> extents = new LinkedHashMap<Integer, Set<String>>();

    /**
     * @param cellSpan tiles per scan cell side; only single tiles (1) are supported
     */
    public ScanLine(int cellSpan, Integer[] levels, IGridSystem grid) {
        if (cellSpan != 1) {
            throw new IllegalArgumentException("unsupported cell span: " + cellSpan);
        }
        this.grid = grid;
        for (Integer level : levels) {
            extents.put(level, new HashSet<String>());
        }
    }

    public static double[][] create(Geometry geometry) {
        List<double[]> paths = new ArrayList<double[]>();
        addPaths(geometry, paths);
        return paths.toArray(new double[0][]);
    }

    private static void addPaths(Geometry geometry, List<double[]> paths) {
        if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            addPath(polygon.getExteriorRing(), paths);
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                addPath(polygon.getInteriorRingN(i), paths);
            }
        } else if (geometry instanceof LineString || geometry instanceof Point) {
            addPath(geometry, paths);
        } else {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                addPaths(geometry.getGeometryN(i), paths);
            }
        }
    }

    private static void addPath(Geometry geometry, List<double[]> paths) {
        Coordinate[] coords = geometry.getCoordinates();
        if (coords.length == 0) {
            return;
        }
        double[] path = new double[coords.length * 2];
        for (int i = 0; i < coords.length; i++) {
            path[2 * i] = coords[i].x;
            path[2 * i + 1] = coords[i].y;
        }
        paths.add(path);
    }

    public void calculate(double[][] points) {
        Geometry area = null;
        List<Geometry> lines = new ArrayList<Geometry>();
        List<Geometry> dots = new ArrayList<Geometry>();
        for (double[] path : points) {
            int n = path.length / 2;
            Coordinate[] coords = new Coordinate[n];
            for (int i = 0; i < n; i++) {
                coords[i] = new Coordinate(path[2 * i], path[2 * i + 1]);
            }
            if (n >= 4 && coords[0].equals2D(coords[n - 1])) {
                Polygon ring = FACTORY.createPolygon(coords);
                area = area == null ? ring : OverlayNGRobust.overlay(area, ring, OverlayNG.SYMDIFFERENCE);
            } else if (n >= 2) {
                lines.add(FACTORY.createLineString(coords));
            } else if (n == 1) {
                dots.add(FACTORY.createPoint(coords[0]));
            }
        }
        List<Geometry> parts = new ArrayList<Geometry>();
        if (area != null && !area.isEmpty()) {
            parts.add(area);
        }
        if (!lines.isEmpty()) {
            parts.add(FACTORY.buildGeometry(lines));
        }
        if (!dots.isEmpty()) {
            parts.add(FACTORY.buildGeometry(dots));
        }
        for (Geometry part : parts) {
            PreparedGeometry prepared = PreparedGeometryFactory.prepare(part);
            for (Map.Entry<Integer, Set<String>> entry : extents.entrySet()) {
                addCovered(prepared, part.getDimension() == 0, entry.getKey(), entry.getValue());
            }
        }
    }

    private void addCovered(PreparedGeometry part, boolean isPoint, int level, Set<String> keys) {
        Envelope env = part.getGeometry().getEnvelopeInternal();
        double res = grid.getResolution(level);
        int lastX = (int) Math.ceil(grid.calculateX(res, grid.getMaxX())) - 1;
        int lastY = (int) Math.ceil(grid.calculateY(res, grid.getMinY())) - 1;
        int beginX = Math.max(0, (int) Math.floor(grid.calculateX(res, env.getMinX())));
        int endX = Math.min(lastX, (int) Math.floor(grid.calculateX(res, env.getMaxX())));
        int beginY = Math.max(0, (int) Math.floor(grid.calculateY(res, env.getMaxY())));
        int endY = Math.min(lastY, (int) Math.floor(grid.calculateY(res, env.getMinY())));
        for (int y = beginY; y <= endY; y++) {
            for (int x = beginX; x <= endX; x++) {
                GridExtent tile = grid.getExtent(level, x, y);
                Geometry box = FACTORY.toGeometry(new Envelope(tile.getMinX(), tile.getMaxX(),
                    tile.getMinY(), tile.getMaxY()));
                if (part.intersects(box) && (isPoint || !part.touches(box))) {
                    keys.add(x + "_" + y);
                }
            }
        }
    }

    /** Per level, the "x_y" keys of the covered tiles. */
    public Map<Integer, Set<String>> getExtents() {
        return extents;
    }
}
