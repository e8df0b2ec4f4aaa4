/*
 * Runs the feature-tile, area-union, area-statistics and area-label cut tasks against small tables
 * of axis-aligned rectangles, then checks what they store in Mongo against values worked out from
 * the rectangles alone. Each test builds a table and data service through dataService and starts
 * its tasks in order with TestHost.run. It then decodes the stored documents into sorted text
 * lines with storedPieces, storedStats or storedLabelIds. Those lines are compared with lines
 * computed on a 1024 by 1024 extent by expectedPieces, expectedStats and pieces. Area-union runs
 * that expect success first run a FeatureTileCutTask in the same group, because the union reads
 * the feature tiles it leaves. Numbers are compared as text rounded to three decimals.
 */
package com.gartalix.tiledispatch.task;

import com.gartalix.gis.vector_cut.screenloction.dataholder.bucket.BucketHolder;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.gis.vector_cut.screenloction.tools.varint.VarintReader;
import com.gartalix.service.config.data_service.DataService;
import com.gartalix.service.config.vector_service.dataset.DataSet;
import com.gartalix.service.config.vector_service.layer.Layer;
import com.gartalix.service.config.vector_service.layer.LayerBean;
import com.gartalix.service.config.vector_service.layer.LayerLevel;
import com.gartalix.spatial.Constants.GEO_TYPE;
import com.gartalix.spatial.grid.Constants.GRID_UNIT;
import com.gartalix.spatial.grid.Grid;
import com.gartalix.tiledispatch.TestHost;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.task.group.TileDispatchTaskGroup;
import com.gartalix.tiledispatch.task.task.AreaLabelCutTask;
import com.gartalix.tiledispatch.task.task.AreaStatisCutTask;
import com.gartalix.tiledispatch.task.task.AreaUnionCutTask;
import com.gartalix.tiledispatch.task.task.FeatureTileCutTask;
import com.gartalix.tiledispatch.task.task.TileLayerCutTask;
import com.mongodb.client.model.Filters;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;
import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rows are {minX, minY, maxX, maxY, kind, area value}; the group field is kind, the area field area. */
class FeatureAreaTasksTest {
    /**
     * PARK and POND share kind 1 and LAKE has kind 2; the sixth value is the area value, so PARK's
     * 6000 over its 200 x 150 footprint is 0.2 per square unit when split across tiles.
     */
    static final double[] PARK = {100, 100, 300, 250, 1, 6000}, LAKE = {600, 700, 900, 950, 2, 1500},
            POND = {520, 120, 560, 150, 1, 300};
    /**
     * Group field list handed to the cut tasks: only the kind column.
     */
    static final String[] KIND = {"kind"};
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host with its
     * Mongo handle and data services.
     */
    final TestHost host = new TestHost();

    @Test
    void featureTilesHoldEachRowClippedToTheTilesOfTheLevel() throws Exception {
        DataService ds = dataService("i6_feature", PARK, LAKE, POND);
        // Level 3 tiles are 128 units wide; kind is the group field and area the area field.
        FeatureTileCutTask task = new FeatureTileCutTask("i6_feature", layer(ds), TestHost.GRID, host.mongo, 3, KIND, "area");
        // Snapshot of the live threads, so threads started by the run can be told apart
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        TestHost.run("i6_feature", task);

        assertTrue(task.isSuccess());
        // Every level-3 tile under any rectangle must have a stored document; PARK alone spans
        // columns 0 to 2 and rows 6 to 7.
        assertEquals(TestHost.tilesUnder(3, 3, PARK, LAKE, POND), TestHost.storedTiles(ds.getFeatureStorageName()));
        // PARK's piece in tile 3_0_6 is 28 x 122 = 3416, and its share of the area value is 6000 *
        // 3416 / 30000 = 683.2.
        assertEquals(expectedPieces(3, true, new int[]{1, 2, 3}, PARK, LAKE, POND), storedPieces(ds, true));
        // The task records its level, its area field and its completion on the data service's
        // feature tile info.
        assertEquals(3, ds.getFeatureTileInfo().getLevel());
        assertEquals("area", ds.getFeatureTileInfo().getAreaField());
        assertTrue(ds.getFeatureTileInfo().getStorageInfo().isCompleted());
        // the sub-consumers' pool ends with its stage: no thread started by the run stays waiting for work
        long deadline = System.currentTimeMillis() + 10_000;
        // Pool shutdown can trail the task's success, so this polls for up to ten seconds before
        // the final check.
        while (!idlePoolThreadsSince(before).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(List.of(), idlePoolThreadsSince(before));
    }

    /**
     * Collects threads started after the snapshot that carry the default executor prefix pool- and
     * are parked in LinkedBlockingQueue.take, the state of a pool worker idly waiting for work;
     * threads alive before the run are ignored.
     */
    private static List<String> idlePoolThreadsSince(Set<Thread> before) {
        List<String> idle = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (!before.contains(thread) && thread.getName().startsWith("pool-") && Arrays.stream(stack).anyMatch(f ->
                    f.getClassName().equals(LinkedBlockingQueue.class.getName()) && f.getMethodName().equals("take"))) {
                idle.add(thread.getName());
            }
        });
        return idle;
    }

    @Test
    void theFiveIdRangesTogetherReadEveryRowOnce() throws Exception {
        // ids 22, 41, 60, 79, 98, 117: the ranges are [22,41) [41,60) [60,79) [79,98) [98,118), each id on a lower edge
        double[][] rows = {{10, 10, 60, 60, 1}, {300, 20, 350, 70, 2}, {600, 30, 650, 80, 1},
                {800, 300, 850, 350, 2}, {100, 600, 150, 650, 1}, {700, 900, 750, 950, 2}};
        DataService ds = dataService("i6_ranges", rows);
        // Renumbers rows 1 to 6 to 19 * i + 3, that is 22, 41, 60, 79, 98 and 117; these never
        // collide with the old ids 1 to 6, and ids keeps them in row order for expectedPieces.
        int[] ids = new int[rows.length];
        for (int i = rows.length; i >= 1; i--) {
            ids[i - 1] = 19 * i + 3;
            exec("update i6_ranges set id = ? where id = ?", ids[i - 1], i);
        }
        // Level 2 with a null area field, so the stored pieces carry no area share.
        FeatureTileCutTask task = new FeatureTileCutTask("i6_ranges", layer(ds), TestHost.GRID, host.mongo, 2, KIND, null);

        TestHost.run("i6_ranges", task);

        assertTrue(task.isSuccess());
        // Equal lines mean each row landed in its tiles exactly once: a row read by two ranges
        // would add duplicate lines, and a missed row would drop lines.
        assertEquals(expectedPieces(2, false, ids, rows), storedPieces(ds, false));
    }

    @Test
    void areaUnionCountsTheFeatureTilesOfTheFeatureLevel() throws Exception {
        DataService ds = dataService("i6_union", PARK, LAKE, POND);
        Layer layer = layer(ds);
        // Union up to level 2, the same level the feature cut below uses.
        AreaUnionCutTask task = new AreaUnionCutTask("i6_union", layer, TestHost.GRID, host.mongo, 2);

        // The feature cut goes first in the same group; the union then counts its stored pieces.
        TestHost.run("i6_union", new FeatureTileCutTask("i6_union", layer, TestHost.GRID, host.mongo, 2, KIND, "area"), task);

        assertTrue(task.isSuccess());
        // With byValue true, each tile sums the pieces' shares of the area value rather than their
        // clipped areas.
        assertEquals(expectedStats(2, 2, true, PARK, LAKE, POND), storedStats(ds, 2));
        assertTrue(ds.getAreaTileInfo().getStorageInfo().isCompleted());
    }

    @Test
    void aResumedAreaUnionCutsTheStatisticsMissingAndKeepsTheOthers() throws Exception {
        DataService ds = dataService("i15_resume", PARK, LAKE, POND);
        Layer layer = layer(ds);
        // The first group leaves a complete feature cut and union under its own id.
        TestHost.run("i15_resume_1", new FeatureTileCutTask("i15_resume", layer, TestHost.GRID, host.mongo, 2, KIND, "area"),
                new AreaUnionCutTask("i15_resume", layer, TestHost.GRID, host.mongo, 2));
        // as a run stopped halfway leaves it: the statistics of PARK's tile 2_0_3 are missing
        TestHost.collection(ds.getAreaStorageName()).deleteOne(Filters.and(Filters.eq(MongoTileSaver.lName, 2),
                Filters.eq(MongoTileSaver.rName, 0), Filters.eq(MongoTileSaver.cName, 3), Filters.exists(MongoTileSaver.fstatis)));
        // The resumed union must rebuild only the deleted 2_0_3 statistics, which is PARK's left
        // half at level 2, and keep every other tile's document, so the end state equals a full
        // run.
        AreaUnionCutTask resumed = new AreaUnionCutTask("i15_resume", layer, TestHost.GRID, host.mongo, 2);
        // Resume mode is set before the run starts.
        resumed.setResume(true);

        TestHost.run("i15_resume_2", resumed);

        assertTrue(resumed.isSuccess());
        assertEquals(expectedStats(2, 2, true, PARK, LAKE, POND), storedStats(ds, 2));
    }

    @Test
    void eachLevelUpToTheBeginLevelMergesTheFourTilesBelow() throws Exception {
        // wood has only five values, so its area column stays null.
        double[] wood = {130, 600, 620, 880, 2};
        DataService ds = dataService("i6_merge", PARK, LAKE, POND, wood);
        Layer layer = layer(ds);
        // Levels 0 and 1 read through a filter that keeps every row, so the levels' filters differ.
        DataSet everyRow = new DataSet(ds, new String[]{"id", "name", "kind", "wkt"}, GEO_TYPE.POLYGON);
        // The table ids start at 1, so id > 0 keeps every row.
        everyRow.setFilter("id > 0");
        layer.addLevel(new LayerLevel(0, everyRow, null)).addLevel(new LayerLevel(1, everyRow, null));
        // Begin level 0: the union climbs from the feature level 3 up to level 0.
        AreaUnionCutTask task = new AreaUnionCutTask("i6_merge", layer, TestHost.GRID, host.mongo, 0);

        // The feature cut is at level 3 without an area field, so clipped areas are summed.
        TestHost.run("i6_merge", new FeatureTileCutTask("i6_merge", layer, TestHost.GRID, host.mongo, 3, KIND, null), task);

        assertTrue(task.isSuccess());
        // Every level counts level-3 pieces; expectedStats shifts each piece's column and row
        // right by the level difference to find the tile that holds it.
        for (int level = 0; level <= 3; level++) {
            assertEquals(expectedStats(level, 3, false, PARK, LAKE, POND, wood), storedStats(ds, level));
        }
        // At level 0 one tile holds everything. Kind 1 is PARK's 6 pieces plus POND's 2, with area
        // 30000 + 1200. Kind 2 is LAKE's 12 plus wood's 12, with area 75000 + 137200.
        assertEquals(List.of("0_0_0 [\"1\"] 8 " + fmt(200 * 150 + 40 * 30), "0_0_0 [\"2\"] 24 " + fmt(300 * 250 + 490 * 280)),
                storedStats(ds, 0));
    }

    @Test
    void areaUnionWithoutFeatureTileInfoFailsWithItsMessage() throws Exception {
        DataService ds = dataService("i6_nofeature", PARK);
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // The group is assembled directly so that a logger can collect its messages before init.
        TileDispatchTaskGroup group = new TileDispatchTaskGroup("i6_nofeature", new ArrayList<>(List.of(
                new AreaUnionCutTask("i6_nofeature", layer(ds), TestHost.GRID, host.mongo, 0))));
        group.setLogger(log::add);
        group.init();
        TileDispatchTaskManager.getInstance().addTask("i6_nofeature", group);
        // Waits for the group started through the manager to end.
        TestHost.await(group);

        assertFalse(group.isSuccess());
        // The log must hold a message ending in the service id and a note that featureTile info is
        // missing.
        assertTrue(log.stream().anyMatch(m -> m.endsWith("i6_nofeature 数据服务缺少featureTile信息")), log::toString);
        // The failed union records no area tile info.
        assertNull(ds.getAreaTileInfo());
    }

    @Test
    void areaStatisCountsEachGroupPerTileStraightFromTheTable() throws Exception {
        DataService ds = dataService("i6_statis", PARK, LAKE, POND);
        // Reads the table directly, without any feature cut, and passes 2 for both level
        // arguments; per tile, its result must equal the count and clipped area of each kind's
        // level-2 pieces.
        AreaStatisCutTask task = new AreaStatisCutTask("i6_statis", layer(ds), TestHost.GRID, host.mongo, 2, 2, KIND);

        TestHost.run("i6_statis", task);

        assertTrue(task.isSuccess());
        assertEquals(expectedStats(2, 2, false, PARK, LAKE, POND), storedStats(ds, 2));
        assertTrue(ds.getAreaTileInfo().getStorageInfo().isCompleted());
    }

    @Test
    void areaLabelsLandInTheTileOfTheirLabelPointAtEveryLevelOfEveryChunk() throws Exception {
        // Levels 0 to 9 make two chunks, 0-4 and 5-9; the label point of a rectangle is its centre.
        Grid grid = new Grid(GRID_UNIT.meter, 0, 0, 1024, 1024, 0, 9);
        // Every centre has a .5 part, for example (201, 175.5), so no centre falls on a tile edge
        // at any level; edges are even even at level 9, where tiles are 2 wide.
        double[][] rows = {{101, 101, 301, 250, 1}, {600, 700, 903, 951, 2}, {521, 121, 560, 150, 1}};
        DataService ds = dataService("i6_label", rows);
        // The layer spans levels 0 to 9.
        Layer layer = TestHost.layer(ds, 0, 9, null);
        AreaLabelCutTask task = new AreaLabelCutTask("i6_label", layer, grid, host.mongo, 0, 9);

        // A layer tile cut at level 0 runs first in the same group, then the label cut over levels
        // 0 to 9.
        TestHost.run("i6_label", new TileLayerCutTask("i6_label", layer, grid, host.mongo, 0, 0, LAYER_TYPE.layer), task);

        assertTrue(task.isSuccess());
        List<String> expected = new ArrayList<>();
        for (int level = 0; level <= 9; level++) {
            // Tile size halves each level, from 1024 at level 0 down to 2 at level 9.
            double size = 1024.0 / (1 << level);
            for (int i = 0; i < rows.length; i++) {
                double x = (rows[i][0] + rows[i][2]) / 2, y = (rows[i][1] + rows[i][3]) / 2;
                // Rows count from the top: row 1's centre (201, 175.5) lands in tile 9_100_424 at
                // level 9. Fields are id, f plus the id, kind, then x and y.
                expected.add(level + "_" + (int) (x / size) + "_" + (int) ((1024 - y) / size) + " " + (i + 1) + " f"
                        + (i + 1) + " " + (int) rows[i][4] + " " + fmt(x) + " " + fmt(y));
            }
        }
        Collections.sort(expected);
        List<String> stored = new ArrayList<>();
        for (Document doc : TestHost.collection(ds.getLabelStorageName()).find(Filters.exists(MongoTileSaver.fvectorName))) {
            // Takes the label layer's section out of the tile's vector bytes; it holds
            // newline-separated rows of tab-separated fields, the fourth a WKT point.
            ByteBuffer section = new VarintReader(ByteBuffer.wrap(bytes(doc, MongoTileSaver.fvectorName)), 4, null)
                    .getLayerBuffer("i6_label" + LayerBean.LABEL_SUFFIX);
            for (String line : new String(section.array(), StandardCharsets.UTF_8).split("\n")) {
                String[] p = line.split("\t");
                // The point is parsed so its coordinates can be formatted like the expected ones.
                Point point = (Point) new WKTReader().read(p[3]);
                stored.add(doc.get(MongoTileSaver.fkey) + " " + p[0] + " " + p[1] + " " + p[2] + " " + fmt(point.getX())
                        + " " + fmt(point.getY()));
            }
        }
        Collections.sort(stored);
        assertEquals(expected, stored);
    }

    @Test
    void areaLabelChunksReadTheRowsTheirLevelsShow() throws Exception {
        // Chunk 0-4 shows nothing; chunk 5-9 shows kind 1, its level 7 virtual and without an expression.
        Grid grid = new Grid(GRID_UNIT.meter, 0, 0, 1024, 1024, 0, 9);
        double[][] rows = {{101, 101, 301, 250, 1}, {600, 700, 903, 951, 2}, {521, 121, 560, 150, 1}};
        DataService ds = dataService("i17b_alabel", rows);
        DataSet dataSet = new DataSet(ds, new String[]{"id", "name", "kind", "wkt"}, GEO_TYPE.POLYGON);
        Layer layer = new Layer("i17b_alabel_layer", "i17b_alabel");
        for (int level = 0; level <= 9; level++) {
            // Level 7 is an anonymous subclass that reports itself virtual and has no filter
            // expression. Levels below 5 use the always-false 1 = 2, and the other levels use kind
            // = 1.
            layer.addLevel(level == 7 ? new LayerLevel(7, dataSet, null) {
                @Override
                public boolean isVirtual() {
                    return true;
                }
            } : new LayerLevel(level, dataSet, level < 5 ? "1 = 2" : "kind = 1"));
        }
        AreaLabelCutTask task = new AreaLabelCutTask("i17b_alabel", layer, grid, host.mongo, 0, 9);

        TestHost.run("i17b_alabel", task);

        assertTrue(task.isSuccess());
        List<String> expected = new ArrayList<>();
        // Expected labels start at level 5 and include the virtual level 7; stepping i by 2 takes
        // rows 1 and 3, the two kind-1 rows.
        for (int level = 5; level <= 9; level++) {
            double size = 1024.0 / (1 << level);
            for (int i = 0; i < rows.length; i += 2) {
                expected.add(level + "_" + (int) ((rows[i][0] + rows[i][2]) / 2 / size) + "_"
                        + (int) ((1024 - (rows[i][1] + rows[i][3]) / 2) / size) + " " + (i + 1));
            }
        }
        Collections.sort(expected);
        assertEquals(expected, storedLabelIds(ds));
    }

    @Test
    void featureAndAreaLabelCutsOfAnEmptyTableStoreNothing() throws Exception {
        // No rectangles: the table exists but holds no rows.
        DataService ds = dataService("i17b_empty");
        FeatureTileCutTask feature = new FeatureTileCutTask("i17b_empty", layer(ds), TestHost.GRID, host.mongo, 2, KIND, null);
        AreaLabelCutTask label = new AreaLabelCutTask("i17b_empty", layer(ds), TestHost.GRID, host.mongo, 0, 3);

        TestHost.run("i17b_empty", feature, label);

        // Both tasks must succeed even though they read nothing.
        assertTrue(feature.isSuccess() && label.isSuccess());
        assertTrue(TestHost.storedTiles(ds.getFeatureStorageName()).isEmpty());
        assertEquals(List.of(), storedLabelIds(ds));
    }

    /**
     * Creates the rectangle table and adds a nullable area column. Each row's area is set from its
     * sixth value, or null where the row has only five. The i-th row is matched by id i + 1.
     */
    private DataService dataService(String name, double[]... rows) throws Exception {
        TestHost.createTable(name, rows);
        exec("alter table " + name + " add column area double precision");
        for (int i = 0; i < rows.length; i++) {
            exec("update " + name + " set area = ? where id = ?", rows[i].length > 5 ? rows[i][5] : null, i + 1);
        }
        return host.dataService(name);
    }

    private static Layer layer(DataService ds) {
        // Every layer from this helper spans levels 0 to 3.
        return TestHost.layer(ds, 0, 3, null);
    }

    /**
     * Opens a fresh connection for each statement and binds the parameters in order, starting at
     * index 1.
     */
    private static void exec(String sql, Object... params) throws Exception {
        try (Connection c = TestHost.DB.getConnection(); PreparedStatement statement = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    /** {x, y, area of r inside the tile} for each tile of the level that r overlaps (rows counted from the top). */
    private static List<double[]> pieces(double[] r, int level) {
        List<double[]> pieces = new ArrayList<>();
        // Tile size at the level is 1024 / 2^level, for example 128 at level 3.
        double size = 1024.0 / (1 << level);
        // Columns run from minX's tile to maxX's. Rows count down from the top, so maxY gives the
        // first row and minY the last.
        for (int x = (int) (r[0] / size); x <= (int) (r[2] / size); x++) {
            for (int y = (int) ((1024 - r[3]) / size); y <= (int) ((1024 - r[1]) / size); y++) {
                // Width and height of the rectangle clipped to the tile. An edge exactly on a tile
                // border adds a zero-area piece, for example maxX 256 at size 128 gives column 2
                // with width 0.
                double w = Math.min(r[2], (x + 1) * size) - Math.max(r[0], x * size);
                double h = Math.min(r[3], 1024 - y * size) - Math.max(r[1], 1024 - (y + 1) * size);
                pieces.add(new double[]{x, y, w * h});
            }
        }
        return pieces;
    }

    /** "tile id kind [share of the area value] clipped area", one per piece, sorted. */
    private static List<String> expectedPieces(int level, boolean withArea, int[] ids, double[]... rows) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            double[] r = rows[i];
            for (double[] p : pieces(r, level)) {
                // The share splits the area value by the piece's fraction of the whole rectangle.
                String share = withArea ? fmt(r[5] * p[2] / ((r[2] - r[0]) * (r[3] - r[1]))) + " " : "";
                // Line layout: tile key, id, kind, share when wanted, and clipped area.
                lines.add(level + "_" + (int) p[0] + "_" + (int) p[1] + " " + ids[i] + " " + (int) r[4] + " " + share + fmt(p[2]));
            }
        }
        Collections.sort(lines);
        return lines;
    }

    private static List<String> storedPieces(DataService ds, boolean withArea) throws Exception {
        List<String> lines = new ArrayList<>();
        for (Document doc : TestHost.collection(ds.getFeatureStorageName()).find()) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes(doc, MongoTileSaver.fvectorName));
            // The vector bytes are a run of pieces, each a 4-byte big-endian int length followed
            // by that many UTF-8 bytes.
            while (buffer.hasRemaining()) {
                byte[] piece = new byte[buffer.getInt()];
                buffer.get(piece);
                // Fields are tab-separated: kind first, the area share second when present, the id
                // next to last and a WKT geometry last. The geometry's area stands for the clipped
                // area.
                String[] p = new String(piece, StandardCharsets.UTF_8).trim().split("\t");
                String share = withArea ? fmt(Double.parseDouble(p[1])) + " " : "";
                lines.add(doc.get(MongoTileSaver.fkey) + " " + p[p.length - 2] + " " + p[0] + " " + share
                        + fmt(new WKTReader().read(p[p.length - 1]).getArea()));
            }
        }
        Collections.sort(lines);
        return lines;
    }

    /** "tile group pieces area" per tile of the level: the pieces cut at featureLevel inside it, with their area. */
    private static List<String> expectedStats(int level, int featureLevel, boolean byValue, double[]... rows) {
        Map<String, double[]> sums = new TreeMap<>();
        for (double[] r : rows) {
            for (double[] p : pieces(r, featureLevel)) {
                // shift is how many levels the tile lies above featureLevel; shifting right maps a
                // piece to its ancestor tile, for example level-3 column 5 to level-2 column 2.
                int shift = featureLevel - level;
                // The group is written as a JSON array holding the kind, the form the stored
                // metric keys take.
                double[] sum = sums.computeIfAbsent(level + "_" + ((int) p[0] >> shift) + "_" + ((int) p[1] >> shift)
                        + " [\"" + (int) r[4] + "\"]", k -> new double[2]);
                // sum[0] counts pieces, and sum[1] adds either the value share or the clipped
                // area.
                sum[0]++;
                sum[1] += byValue ? r[5] * p[2] / ((r[2] - r[0]) * (r[3] - r[1])) : p[2];
            }
        }
        List<String> lines = new ArrayList<>();
        // The TreeMap already orders the lines by tile and group.
        sums.forEach((key, sum) -> lines.add(key + " " + (int) sum[0] + " " + fmt(sum[1])));
        return lines;
    }

    /** The statistics stored for the level, as expectedStats words them; tiles without statistics give nothing. */
    private static List<String> storedStats(DataService ds, int level) {
        // Statistics are protostuff-encoded BucketHolder objects. Each metrics entry maps a group
        // key to an array whose first two entries are the piece count and the summed area.
        Schema<BucketHolder> schema = RuntimeSchema.getSchema(BucketHolder.class);
        List<String> lines = new ArrayList<>();
        // Only documents of the level that carry a statistics field are read.
        for (Document doc : TestHost.collection(ds.getAreaStorageName()).find(Filters.and(
                Filters.eq(MongoTileSaver.lName, level), Filters.exists(MongoTileSaver.fstatis)))) {
            BucketHolder holder = schema.newMessage();
            ProtostuffIOUtil.mergeFrom(bytes(doc, MongoTileSaver.fstatis), holder, schema);
            holder.getMetrics().forEach((group, m) ->
                    lines.add(doc.get(MongoTileSaver.fkey) + " " + group + " " + (int) m[0] + " " + fmt(m[1])));
        }
        Collections.sort(lines);
        return lines;
    }

    /** "tile id" of each label stored in the data service's label tiles, sorted. */
    private static List<String> storedLabelIds(DataService ds) {
        List<String> labels = new ArrayList<>();
        for (Document doc : TestHost.collection(ds.getLabelStorageName()).find(Filters.exists(MongoTileSaver.fvectorName))) {
            // The label layer is named by the data service id plus the label suffix; only each
            // line's first tab field, the id, is kept.
            ByteBuffer section = new VarintReader(ByteBuffer.wrap(bytes(doc, MongoTileSaver.fvectorName)), 4, null)
                    .getLayerBuffer(ds.getId() + LayerBean.LABEL_SUFFIX);
            for (String line : new String(section.array(), StandardCharsets.UTF_8).split("\n")) {
                labels.add(doc.get(MongoTileSaver.fkey) + " " + line.split("\t")[0]);
            }
        }
        Collections.sort(labels);
        return labels;
    }

    private static byte[] bytes(Document doc, String field) {
        // Raw bytes of a BSON binary field.
        return doc.get(field, Binary.class).getData();
    }

    private static String fmt(double value) {
        // Rounds to three decimals so computed and stored numbers compare as text.
        return String.format("%.3f", value);
    }
}
