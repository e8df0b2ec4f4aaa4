/*
 * Checks that TileServerCutTask and MapCutTaskV4 store the right features in each tile. service()
 * builds a two-layer vector service over test tables made from the rectangle constants, and run()
 * drives a task through TestHost, checking the storage is registered before work starts and
 * completed after. expected() derives, from the same rectangles and the grid's tile size, which
 * layer sections and feature names each tile key should hold. stored() decodes the Mongo documents
 * into the same key-to-content shape, so each test compares the two maps directly. The host and
 * the MemoryTileCache are per test instance, and the cache's drop count shows whether a run
 * cleared cached tiles.
 */
package com.gartalix.tiledispatch.task;

import com.alibaba.fastjson.JSON;
import com.gartalix.gis.vector_cut.screenloction.tools.varint.VarintReader;
import com.gartalix.service.config.Constants.LABEL_TYPE;
import com.gartalix.service.config.vector_service.MemoryTileCache;
import com.gartalix.service.config.vector_service.ProjectedMapInfo;
import com.gartalix.service.config.vector_service.VectorService;
import com.gartalix.service.config.vector_service.VectorServiceBean;
import com.gartalix.service.config.vector_service.dataset.DataSet;
import com.gartalix.service.config.vector_service.layer.Label;
import com.gartalix.service.config.vector_service.layer.Layer;
import com.gartalix.service.config.vector_service.layer.LayerLevel;
import com.gartalix.spatial.Constants.GEO_TYPE;
import com.gartalix.spatial.grid.Constants.GRID_UNIT;
import com.gartalix.spatial.grid.Grid;
import com.gartalix.tiledispatch.TestHost;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.task.task.TileServerCutTask;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;
import com.gartalix.tiledispatch.task.v4.MapCutTaskV4;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** TileServerCutTask and MapCutTaskV4 on a vector service of two layers (the second labelled as lines). */
class MapServiceCutTaskTest {
    /** Layer a: two rectangles {minX, minY, maxX, maxY, kind}; layer b: one rectangle, labelled at its centre. */
    static final double[] A1 = {101.3, 101.3, 103.7, 102.9, 1}, A2 = {104.3, 101.3, 104.7, 102.9, 2},
            B = {106.1, 105.2, 108.8, 108.7};
    /** Small rectangles for MapCutTaskV4, which walks every tile of its bbox "101,101,101.5,101.5". */
    static final double[] SA1 = {101.05, 101.05, 101.2, 101.2, 1}, SA2 = {101.3, 101.06, 101.45, 101.2, 2},
            SB = {101.2, 101.3, 101.45, 101.42};
    static final Grid GRID = new Grid(GRID_UNIT.meter, 0, 0, 1024, 1024, 7, 13);

    final TestHost host = new TestHost();
    final MemoryTileCache cache = new MemoryTileCache();

    /** Tables i5_{id}_a and i5_{id}_b; layer a takes only kind 1 from level kindFrom on. */
    VectorService service(String id, Grid grid, String bbox, int kindFrom, double[] a1, double[] a2, double[] b)
            throws Exception {
        // The bbox given to VectorServiceBean decides which area the cut walks, so the projected
        // test passes one that holds no feature.
        VectorService service = new VectorService(host.client, new VectorServiceBean(id, bbox), grid);
        // Each rectangle becomes one feature row of the table; the feature names read back later
        // are f1 and f2 for a and f1 for b.
        TestHost.createTable(id + "_a", a1, a2);
        TestHost.createTable(id + "_b", b);
        DataSet dataSet = new DataSet(host.dataService(id + "_a"), new String[]{"id", "name", "kind", "wkt"}, GEO_TYPE.POLYGON);
        Layer layer = new Layer(id + "_a_layer", id + "_a");
        // Every level of the grid gets a LayerLevel. From kindFrom on, the "kind = 1" filter drops
        // A2/SA2 (kind 2). With kindFrom 99, no level of a 7–13 grid is filtered.
        for (int level = grid.getBeginLevel(); level <= grid.getEndLevel(); level++) {
            layer.addLevel(new LayerLevel(level, dataSet, level >= kindFrom ? "kind = 1" : null));
        }
        service.addLayer(layer);
        // Layer b spans every grid level unfiltered. Its line label puts a third section,
        // "<id>_b_layer_label", into the tiles.
        layer = TestHost.layer(host.dataService(id + "_b"), grid.getBeginLevel(), grid.getEndLevel(), null);
        layer.setLabel(new Label(LABEL_TYPE.line, null));
        service.addLayer(layer);
        // Attaching the shared cache lets tests count how often each run drops it.
        service.setCacheInfo(cache);
        return service;
    }

    /** Runs the task in a group as the host does; the storage must be registered, incomplete, once the task is set up. */
    static void run(VectorService service, AbstractTileDispatchTask task) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] registered = {false};
        // Runs when the task starts, so it sees the storage as it is after setup and before any
        // tile is cut.
        task.onStart(() -> registered[0] = service.getId().equals(service.getStorageInfo().getStorageName())
                && !service.getStorageInfo().isCompleted());
        assertTrue(TestHost.run(service.getId(), task).isSuccess());
        assertTrue(registered[0]);
        assertTrue(service.getStorageInfo().isCompleted());
    }

    static double size(Grid grid, int level) {
        // Tile edge length at a level: the x extent halved level times. For an extent of 1024,
        // level 9 gives 2, level 10 gives 1 and level 13 gives 0.125.
        return (grid.getMaxX() - grid.getMinX()) / (1 << level);
    }

    static boolean meets(Grid grid, int level, int x, int y, double[] r) {
        // Columns count from x = 0 and rows count down from maxY, so row y spans maxY - (y+1)·s to
        // maxY - y·s.
        double s = size(grid, level), minX = x * s, maxY = grid.getMaxY() - y * s;
        // Strict comparisons: a rectangle that only touches a tile edge does not meet that tile.
        return r[0] < minX + s && r[2] > minX && r[1] < maxY && r[3] > maxY - s;
    }

    /** Per tile from begin to end, "section:feature name" for each feature it should carry (b's label at its centre). */
    static Map<String, Set<String>> expected(String id, Grid grid, int begin, int end, int kindFrom, double[]... r) {
        Map<String, Set<String>> tiles = new HashMap<>();
        // b's centre as a zero-size rectangle, so meets() finds the single tile holding the label
        // point. A centre lying exactly on a tile edge matches no tile.
        double[] centre = {(r[2][0] + r[2][2]) / 2, (r[2][1] + r[2][3]) / 2, (r[2][0] + r[2][2]) / 2, (r[2][1] + r[2][3]) / 2};
        for (int level = begin; level <= end; level++) {
            double s = size(grid, level);
            // Index 0 is the first a rectangle, 1 is the kind-2 a rectangle, 2 is b. Skipping
            // index 1 from kindFrom mirrors the level filter set in service().
            for (int i = 0; i < 3; i++) {
                if (i == 1 && level >= kindFrom) {
                    continue;
                }
                // Columns and rows run from the floor of each edge divided by s, both ends
                // inclusive. For A1 at level 9 (s = 2): x goes from 50 to 51, and y from
                // (1024-102.9)/2 → 460 to (1024-101.3)/2 → 461.
                for (int x = (int) (r[i][0] / s); x <= (int) (r[i][2] / s); x++) {
                    for (int y = (int) ((grid.getMaxY() - r[i][3]) / s); y <= (int) ((grid.getMaxY() - r[i][1]) / s); y++) {
                        Set<String> content = tiles.computeIfAbsent(level + "_" + x + "_" + y, k -> new TreeSet<>());
                        content.add(id + (i < 2 ? "_a_layer:f" + (i + 1) : "_b_layer:f1"));
                        // Only b's tiles can carry its label, and only the one tile that holds b's
                        // centre.
                        if (i == 2 && meets(grid, level, x, y, centre)) {
                            content.add(id + "_b_layer_label:f1");
                        }
                    }
                }
            }
        }
        return tiles;
    }

    /** Per stored tile, "section:feature name" for each line of its sections, read back with VarintReader. */
    static Map<String, Set<String>> stored(String id) {
        Map<String, Set<String>> tiles = new HashMap<>();
        // Only documents with vector data count as tiles; layout frames are checked separately by
        // the first test.
        for (Document doc : TestHost.collection(id).find(Filters.exists(MongoTileSaver.fvectorName))) {
            // Level, row and column give the same "level_x_y" key that expected() builds.
            String key = doc.get(MongoTileSaver.lName) + "_" + doc.get(MongoTileSaver.rName) + "_" + doc.get(MongoTileSaver.cName);
            VarintReader reader = new VarintReader(ByteBuffer.wrap(doc.get(MongoTileSaver.fvectorName, Binary.class).getData()), 4, null);
            Set<String> content = new TreeSet<>();
            for (String name : new String[]{id + "_a_layer", id + "_b_layer", id + "_b_layer_label"}) {
                ByteBuffer section = reader.getLayerBuffer(name);
                // Each section is UTF-8 text with one feature per line. The second tab-separated
                // field is the feature name. A missing section adds nothing.
                for (String line : section == null ? new String[0] : new String(section.array(), StandardCharsets.UTF_8).split("\n")) {
                    content.add(name + ":" + line.split("\t")[1]);
                }
            }
            // put returns the earlier value for a repeated key, so two documents for one tile fail
            // here.
            assertEquals(null, tiles.put(key, content), "stored twice: " + key);
        }
        return tiles;
    }

    @Test
    void serverCutStoresFramesNamingTheLayersAndTilesOnBothSidesOfLevel10() throws Exception {
        // kindFrom 99 keeps both a rectangles at every level.
        VectorService service = service("i5_srv", GRID, "100,100,110,110", 99, A1, A2, B);
        // levels 9 to 13: stages 9, 10 and 11~13
        run(service, new TileServerCutTask("i5_srv", service, GRID, host.mongo, 9, 13));

        assertEquals(expected("i5_srv", GRID, 9, 13, 99, A1, A2, B), stored("i5_srv"));
        Set<String> frames = new HashSet<>();
        // Each layout frame's "flayers" JSON must have one key per layer whose rectangles meet
        // that frame, with b's label key beside b's.
        for (Document doc : TestHost.collection("i5_srv").find(Filters.eq(MongoTileSaver.isLayout, 1))) {
            int level = doc.getInteger(MongoTileSaver.lName), x = doc.getInteger(MongoTileSaver.rName), y = doc.getInteger(MongoTileSaver.cName);
            Set<String> layers = new TreeSet<>();
            if (meets(GRID, level, x, y, A1) || meets(GRID, level, x, y, A2)) {
                layers.add("i5_srv_a_layer");
            }
            if (meets(GRID, level, x, y, B)) {
                layers.addAll(List.of("i5_srv_b_layer", "i5_srv_b_layer_label"));
            }
            assertEquals(layers, JSON.parseObject(doc.getString("flayers")).keySet(), level + "_" + x + "_" + y);
            frames.add(level + "_" + x + "_" + y);
        }
        // Frames cover levels 7 to 10, while vector tiles cover only 9 to 13.
        assertEquals(expected("i5_srv", GRID, 7, 10, 99, A1, A2, B).keySet(), frames);
        // A fresh run drops the service's cache exactly once.
        assertEquals(1, cache.getDropCount("i5_srv"));
    }

    @Test
    void serverCutDropsTheOldTilesAndCacheUnlessResuming() throws Exception {
        VectorService service = service("i5_srvr", GRID, "100,100,110,110", 99, A1, A2, B);
        run(service, new TileServerCutTask("i5_srvr", service, GRID, host.mongo, 9, 11));
        // The second plain run replaces the first run's tiles: stored() would fail on duplicates,
        // and the drop count rises to 2.
        run(service, new TileServerCutTask("i5_srvr", service, GRID, host.mongo, 9, 11));
        Map<String, Set<String>> expected = expected("i5_srvr", GRID, 9, 11, 99, A1, A2, B);
        assertEquals(expected, stored("i5_srvr"));
        assertEquals(2, cache.getDropCount("i5_srvr"));

        // b's tiles are lost, a tile of a is marked: the resumed run cuts b's again and keeps a's as they are
        for (Document doc : TestHost.collection("i5_srvr").find(Filters.exists(MongoTileSaver.fvectorName))) {
            if (meets(GRID, doc.getInteger(MongoTileSaver.lName), doc.getInteger(MongoTileSaver.rName), doc.getInteger(MongoTileSaver.cName), B)) {
                TestHost.collection("i5_srvr").deleteOne(Filters.eq("_id", doc.get("_id")));
            }
        }
        // updateOne marks only the first matching level-11 tile. It survives only if the resumed
        // run leaves a's tiles untouched.
        TestHost.collection("i5_srvr").updateOne(Filters.and(Filters.eq(MongoTileSaver.lName, 11), Filters.exists(MongoTileSaver.fvectorName)), new Document("$set", new Document("i5mark", 1)));
        TileServerCutTask resumed = new TileServerCutTask("i5_srvr", service, GRID, host.mongo, 9, 11);
        resumed.setResume(true);
        // Resuming neither rewrites kept tiles (one mark remains) nor drops the cache (count stays
        // 2).
        run(service, resumed);
        assertEquals(expected, stored("i5_srvr"));
        assertEquals(1, TestHost.collection("i5_srvr").countDocuments(Filters.eq("i5mark", 1)));
        assertEquals(2, cache.getDropCount("i5_srvr"));
    }

    MapCutTaskV4 v4(VectorService service, int begin, int end, boolean batch) {
        MapCutTaskV4 task = new MapCutTaskV4(service);
        // Stores tiles in the test Mongo for levels begin to end.
        task.setPrehotOptions(host.mongo, begin, end, true);
        task.setEnableBatchLevel(batch);
        return task;
    }

    @Test
    void v4CutsTheLevelsOverTheBboxOneStageALevelOrInBatches() throws Exception {
        // Each mode gets its own id, so tables, collections and cache counts stay separate.
        for (boolean batch : new boolean[]{false, true}) {
            String id = batch ? "i5_v4b" : "i5_v4";
            // layer a drops kind 2 from level 12, so batches are 10~11 and 12~13
            VectorService service = service(id, GRID, "101,101,101.5,101.5", 12, SA1, SA2, SB);
            run(service, v4(service, 10, 13, batch));
            assertEquals(expected(id, GRID, 10, 13, 12, SA1, SA2, SB), stored(id), id);
            // Batching still clears the cache once per run.
            assertEquals(1, cache.getDropCount(id));
        }
    }

    @Test
    void v4ResumedRunSkipsTheLevelsDone() throws Exception {
        VectorService service = service("i5_v4r", GRID, "101,101,101.5,101.5", 99, SA1, SA2, SB);
        run(service, v4(service, 10, 13, false));
        Map<String, Set<String>> expected = expected("i5_v4r", GRID, 10, 13, 99, SA1, SA2, SB);
        // A level is done once the next level has tiles: 10 to 12 are skipped, 13 is cut again.
        String done = "12_" + (int) (SA1[0] / size(GRID, 12)) + "_" + (int) ((1024 - SA1[3]) / size(GRID, 12));
        String cut = "13_" + (int) (SA1[0] / size(GRID, 13)) + "_" + (int) ((1024 - SA1[3]) / size(GRID, 13));
        for (String key : List.of(done, cut)) {
            String[] k = key.split("_");
            // deleteMany clears every document at that level, row and column.
            TestHost.collection("i5_v4r").deleteMany(Filters.and(Filters.eq(MongoTileSaver.lName, Integer.parseInt(k[0])),
                    Filters.eq(MongoTileSaver.rName, Integer.parseInt(k[1])), Filters.eq(MongoTileSaver.cName, Integer.parseInt(k[2]))));
        }
        MapCutTaskV4 resumed = v4(service, 10, 13, false);
        resumed.setResume(true);
        run(service, resumed);
        // Level 12 is skipped, so its deleted tile stays missing. Level 13 is cut again, so its
        // tile comes back.
        expected.remove(done);
        assertEquals(expected, stored("i5_v4r"));
        // A resumed run does not drop the cache again.
        assertEquals(1, cache.getDropCount("i5_v4r"));
    }

    @Test
    void projectedServicesCutOnTheProjectedGridAndBbox() throws Exception {
        // Twice GRID's extent, so tiles are twice as large: level 9 gives 4 instead of 2.
        Grid projected = new Grid(GRID_UNIT.meter, 0, 0, 2048, 2048, 7, 13);
        for (String id : List.of("i5_prs", "i5_prv")) {
            boolean server = id.equals("i5_prs");
            // the service's own bbox holds no feature: only the projected one does
            VectorService service = service(id, GRID, "500,500,510,510", 99, server ? A1 : SA1, server ? A2 : SA2, server ? B : SB);
            // Projection is switched on, so the cut uses the projected grid and bbox, not the
            // service's own ones.
            service.getProjConfig().isProject = true;
            service.setProjectedMeta(new ProjectedMapInfo(projected, server ? "100,100,110,110" : "101,101,101.5,101.5"));
            run(service, server ? new TileServerCutTask(id, service, GRID, host.mongo, 9, 11) : v4(service, 10, 12, false));
            // Expected tiles come from the projected grid; expected tiles computed from GRID would
            // not match.
            assertEquals(server ? expected(id, projected, 9, 11, 99, A1, A2, B) : expected(id, projected, 10, 12, 99, SA1, SA2, SB),
                    stored(id), id);
        }
    }
}
