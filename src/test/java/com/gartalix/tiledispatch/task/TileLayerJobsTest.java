/*
 * Checks that cutting a table of rectangles into tiles stores exactly the pieces the rectangles
 * imply. Each test builds a table through TestHost, runs a TileLayerCutTask or
 * TileLayerLabelCutTask, then reads the Mongo collection back. stored parses each tile's text
 * lines into "id:envelope" entries, and expected works out the same form geometrically on a
 * 1024-unit square grid whose tile size halves per level. frames lists the frame documents
 * (isLayout 1) tagged with the level their filter was set at. Each test uses its own table and
 * collection names, so runs in one host never read each other's tiles.
 */
package com.gartalix.tiledispatch.task;

import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.datatable.DbTable;
import com.gartalix.service.config.data_service.DataService;
import com.gartalix.service.config.data_service.DataServiceBean;
import com.gartalix.service.config.vector_service.MemoryTileCache;
import com.gartalix.service.config.vector_service.VectorService;
import com.gartalix.service.config.vector_service.VectorServiceBean;
import com.gartalix.service.config.vector_service.dataset.DataSet;
import com.gartalix.service.config.vector_service.layer.Layer;
import com.gartalix.service.config.vector_service.layer.LayerLevel;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.spatial.Constants.GEO_TYPE;
import com.gartalix.spatial.grid.Constants.GRID_UNIT;
import com.gartalix.spatial.grid.Grid;
import com.gartalix.tiledispatch.TestHost;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.task.task.TileLayerCutTask;
import com.gartalix.tiledispatch.task.task.TileLayerLabelCutTask;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.io.WKTReader;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The layer jobs from the host's start; rectangles {minX, minY, maxX, maxY, kind}, ids by position in the table. */
class TileLayerJobsTest {
    /**
     * The fifth entry is the kind column that filters such as "kind = 2" select on; only LAKE,
     * POND and ROAD have kind 2.
     */
    static final double[] PARK = {100, 100, 300, 250, 1}, LAKE = {600, 700, 900, 950, 2}, POND = {520, 120, 560, 150, 2},
            WOOD = {100, 600, 300, 900, 1}, ROAD = {40, 500, 990, 520, 2};
    /**
     * Columns handed to the DataSets that tests build by hand instead of through TestHost.layer.
     */
    static final String[] FIELDS = {"id", "name", "kind", "wkt"};

    @Test
    void layerCutStoresEachTilesFeaturesCompletesStorageAndDropsCaches() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i4_layer", PARK, LAKE, POND);
        DataService dataService = host.dataService("i4_layer");
        Layer layer = TestHost.layer(dataService, 0, 5, null);
        // Two vector services each get their own cache: "using" holds the layer being cut, while
        // "other" holds a layer over a different data service, so only the first should see a
        // drop.
        MemoryTileCache using = cache(host, "i4_vs_using", layer), other = cache(host, "i4_vs_other",
                TestHost.layer(host.dataService("i4_other"), 0, 5, null));
        TileLayerCutTask task = new TileLayerCutTask("i4_layer", layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer);
        // Starts true so that assertFalse below also fails if the start callback never runs.
        AtomicBoolean completedAtStart = new AtomicBoolean(true);
        // Records the storage's completed flag as the task starts, which shows the flag is cleared
        // before any tile is written.
        task.onStart(() -> completedAtStart.set(dataService.getStorageInfo().isCompleted()));

        TestHost.run("i4_layer", task);

        assertTrue(task.isSuccess());
        // Kind 0 keeps every row, so all three rectangles are expected clipped into every tile
        // they meet on levels 0 to 5.
        assertEquals(expected(0, 5, false, 0, PARK, LAKE, POND), stored("i4_layer"));
        assertFalse(completedAtStart.get());
        assertTrue(dataService.getStorageInfo().isCompleted());
        assertEquals("i4_layer", dataService.getStorageInfo().getStorageName());
        assertEquals(1, using.getDropCount("i4_vs_using"));
        assertEquals(0, other.getDropCount("i4_vs_other"));
    }

    @Test
    void labelCutOnACutDataServiceStoresEachLabelInTheTileHoldingIt() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i4_label", WOOD, LAKE, ROAD);
        DataService dataService = host.dataService("i4_label");
        Layer layer = TestHost.layer(dataService, 0, 5, null);
        TestHost.run("i4_label_layer", new TileLayerCutTask("i4_label", layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer));
        // The layer cut left the storage completed; clearing it lets the assertion below show that
        // the label run sets it again.
        dataService.getStorageInfo().setCompleted(false);
        TileLayerCutTask task = new TileLayerCutTask("i4_label", layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.label);

        TestHost.run("i4_label", task);

        assertTrue(task.isSuccess());
        // Label tiles go to the table name plus "_label", each holding only the centre point of a
        // rectangle.
        assertEquals(expected(0, 5, true, 0, WOOD, LAKE, ROAD), stored("i4_label_label"));
        assertTrue(dataService.getStorageInfo().isCompleted());
    }

    @Test
    void labelCutOnANeverCutDataServiceSucceedsAndStoresItsLabels() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i17b_label", WOOD, LAKE, ROAD);
        DataService dataService = host.dataService("i17b_label");
        // No layer cut has run on this data service, unlike the test above.
        TileLayerCutTask task = new TileLayerCutTask("i17b_label", TestHost.layer(dataService, 0, 5, null), TestHost.GRID,
                host.mongo, 0, 5, LAYER_TYPE.label);

        TestHost.run("i17b_label", task);

        assertTrue(task.isSuccess());
        assertEquals(expected(0, 5, true, 0, WOOD, LAKE, ROAD), stored("i17b_label_label"));
    }

    @Test
    void layerLabelCutStoresLayerAndLabelTilesInOneRun() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i4_both", PARK, WOOD, POND);
        DataService dataService = host.dataService("i4_both");
        TileLayerLabelCutTask task = new TileLayerLabelCutTask("i4_both", TestHost.layer(dataService, 0, 5, null),
                TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.all);

        TestHost.run("i4_both", task);

        assertTrue(task.isSuccess());
        assertEquals(expected(0, 5, false, 0, PARK, WOOD, POND), stored("i4_both"));
        assertEquals(expected(0, 5, true, 0, PARK, WOOD, POND), stored("i4_both_label"));
        IStorageInfo storageInfo = dataService.getStorageInfo();
        // Joined into one string so that a failure shows the storage name, label storage name and
        // flag together.
        assertEquals("i4_both i4_both_label true",
                storageInfo.getStorageName() + " " + storageInfo.getLabelStorageName() + " " + storageInfo.isCompleted());
    }

    @Test
    void dataSetFiltersDifferingBetweenLevelsStoreAndReadFramesByFilterLevel() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i4_filters", PARK, LAKE, POND);
        DataService dataService = host.dataService("i4_filters");
        // The same data service backs two DataSets; only water gets a filter, keeping the kind-2
        // rows LAKE and POND.
        DataSet all = new DataSet(dataService, FIELDS, GEO_TYPE.POLYGON), water = new DataSet(dataService, FIELDS, GEO_TYPE.POLYGON);
        water.setFilter("kind = 2");
        Layer layer = new Layer("i4_filters_layer", "i4_filters");
        for (int level = 0; level <= 5; level++) {
            // Levels 0 to 2 use the unfiltered set, and levels 3 to 5 use water with a level
            // filter "kind > 0" that every row passes, so PARK should vanish from level 3 on.
            layer.addLevel(new LayerLevel(level, level < 3 ? all : water, level < 3 ? null : "kind > 0"));
        }

        TestHost.run("i4_filters", new TileLayerCutTask("i4_filters", layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer));

        Map<String, Set<String>> expected = expected(0, 2, false, 0, PARK, LAKE, POND);
        // Kind 2 for levels 3 to 5 drops PARK (id 1) while LAKE and POND keep ids 2 and 3.
        expected.putAll(expected(3, 5, false, 2, PARK, LAKE, POND));
        assertEquals(expected, stored("i4_filters"));
        // Up to level 1, one frame is tagged with filter level 0, and four others, at level 0 and
        // level 1, are tagged with filter level 3, where the second filter starts.
        assertEquals(Set.of("0_0_0@0", "0_0_0@3", "1_0_1@3", "1_1_0@3", "1_1_1@3"), frames("i4_filters", 1));
    }

    @Test
    void equalFilterExpressionsOverConsecutiveRangesReuseTheFrames() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i4_reuse", PARK, LAKE, POND);
        // One filter expression on every level from 0 to 5.
        Layer layer = TestHost.layer(host.dataService("i4_reuse"), 0, 5, "kind = 2");

        TestHost.run("i4_reuse", new TileLayerCutTask("i4_reuse", layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer));

        assertEquals(expected(0, 5, false, 2, PARK, LAKE, POND), stored("i4_reuse"));
        // Across all six levels only a single frame exists, the level-0 one, so the consecutive
        // levels reuse it.
        assertEquals(Set.of("0_0_0@0"), frames("i4_reuse", 5));
    }

    @Test
    void levelsWhoseFilterIsOneEqualsTwoAreNotCut() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i4_nocut", PARK, LAKE, POND);
        DataService dataService = host.dataService("i4_nocut");
        DataSet dataSet = new DataSet(dataService, FIELDS, GEO_TYPE.POLYGON);
        Layer layer = new Layer("i4_nocut_layer", "i4_nocut");
        for (int level = 0; level <= 5; level++) {
            // "1 = 2" matches no row, so levels 1 and 3 to 5 should store nothing; levels 0 and 2
            // keep every row.
            layer.addLevel(new LayerLevel(level, dataSet, level == 1 || level >= 3 ? "1 = 2" : "kind > 0"));
        }

        TestHost.run("i4_nocut", new TileLayerCutTask("i4_nocut", layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer));

        Map<String, Set<String>> expected = expected(0, 0, false, 0, PARK, LAKE, POND);
        expected.putAll(expected(2, 2, false, 0, PARK, LAKE, POND));
        assertEquals(expected, stored("i4_nocut"));
        // Only one frame, tagged with filter level 0, appears up to level 5.
        assertEquals(Set.of("0_0_0@0"), frames("i4_nocut", 5));
    }

    @Test
    void blankBboxOnAMeterGridTakesTheDataServiceBboxAndAGivenBboxIsKept() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i4_bbox", PARK, LAKE, WOOD);
        // Meter grid with bbox "0,512,512,1024", which of the three rectangles only WOOD (100,600
        // to 300,900) lies within.
        DataService dataService = new DataService(host.client, new DataServiceBean("i4_bbox", "i4_bbox", GRID_UNIT.meter,
                "0,512,512,1024"), new DbTable(TestHost.DB, "i4_bbox", "id", "wkt"));
        host.client.getDataServiceManager().update(dataService);
        Layer layer = TestHost.layer(dataService, 2, 5, null);
        // Same 0 to 1024 extent as expected assumes, starting at level 2, so the tile size there
        // is 256.
        Grid grid = new Grid(GRID_UNIT.meter, 0, 0, 1024, 1024, 2, 5);

        // A blank bbox string falls back to the data service's bbox; PARK and LAKE are passed as
        // null to expected so WOOD keeps id 3.
        TestHost.run("i4_bbox_blank", new TileLayerCutTask("i4_bbox", layer, grid, host.mongo, 2, 5, LAYER_TYPE.layer, " "));
        assertEquals(expected(2, 5, false, 0, null, null, WOOD), stored("i4_bbox"));

        // Given bbox 0,0,512,512 holds only PARK, and the assertion also shows no WOOD tiles
        // remain from the blank-bbox run.
        TestHost.run("i4_bbox_given", new TileLayerCutTask("i4_bbox", layer, grid, host.mongo, 2, 5, LAYER_TYPE.layer, "0,0,512,512"));
        assertEquals(expected(2, 5, false, 0, PARK), stored("i4_bbox"));
    }

    @Test
    void resumeKeepsAndSkipsStoredTilesWithoutResumeTheStorageIsDroppedFirst() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("i4_resume", PARK, LAKE);
        Layer layer = TestHost.layer(host.dataService("i4_resume"), 0, 5, null);
        // The first run cuts only levels 0 to 2.
        TestHost.run("i4_resume_1", new TileLayerCutTask("i4_resume", layer, TestHost.GRID, host.mongo, 0, 2, LAYER_TYPE.layer));

        // Recreated with the order swapped, so LAKE now has id 1 and PARK id 2.
        TestHost.createTable("i4_resume", LAKE, PARK);
        TileLayerCutTask resumed = new TileLayerCutTask("i4_resume", layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer);
        // With resume, levels 0 to 2 keep the first run's tiles and ids while levels 3 to 5 are
        // cut from the new table.
        resumed.setResume(true);
        TestHost.run("i4_resume_2", resumed);
        Map<String, Set<String>> expected = expected(0, 2, false, 0, PARK, LAKE);
        // LAKE first here, so its tiles at levels 3 to 5 carry id 1.
        expected.putAll(expected(3, 5, false, 0, LAKE, PARK));
        assertEquals(expected, stored("i4_resume"));

        TestHost.createTable("i4_resume", LAKE);
        // Without resume the storage is dropped first, so every level, including 0 to 2, holds
        // only LAKE as id 1.
        TestHost.run("i4_resume_3", new TileLayerCutTask("i4_resume", layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer));
        assertEquals(expected(0, 5, false, 0, LAKE), stored("i4_resume"));
    }

    /**
     * Registers a vector service holding the layer with a fresh MemoryTileCache and returns that
     * cache, so a test can read how often the service was dropped.
     */
    private static MemoryTileCache cache(TestHost host, String id, Layer layer) {
        VectorService service = new VectorService(host.client, new VectorServiceBean(id, null), TestHost.GRID);
        service.addLayer(layer);
        MemoryTileCache cache = new MemoryTileCache();
        service.setCacheInfo(cache);
        host.client.getVectorServiceManager().update(service);
        return cache;
    }

    /** "level_x_y@ffilterLevel" of the frames up to maxLevel. */
    private static Set<String> frames(String collection, int maxLevel) {
        // A sorted set makes the comparison independent of the order Mongo returns documents.
        Set<String> keys = new TreeSet<>();
        // Only frame documents (isLayout 1) at or below maxLevel.
        for (Document doc : TestHost.collection(collection).find(Filters.and(Filters.eq(MongoTileSaver.isLayout, 1),
                Filters.lte(MongoTileSaver.lName, maxLevel)))) {
            keys.add(doc.get(MongoTileSaver.lName) + "_" + doc.get(MongoTileSaver.rName) + "_" + doc.get(MongoTileSaver.cName)
                    + "@" + doc.get("ffilterLevel"));
        }
        return keys;
    }

    /** "level_x_y" -> "id:envelope" of each line stored in the tile's documents. */
    private static Map<String, Set<String>> stored(String collection) throws Exception {
        Map<String, Set<String>> tiles = new TreeMap<>();
        // Only documents carrying the vector field, each read as UTF-8 text with one feature per
        // line.
        for (Document doc : TestHost.collection(collection).find(Filters.exists(MongoTileSaver.fvectorName))) {
            String key = doc.get(MongoTileSaver.lName) + "_" + doc.get(MongoTileSaver.rName) + "_" + doc.get(MongoTileSaver.cName);
            for (String line : new String(doc.get(MongoTileSaver.fvectorName, Binary.class).getData(), StandardCharsets.UTF_8).split("\n")) {
                // Lines are tab-separated, with the id first and the WKT geometry last.
                String[] fields = line.split("\t");
                // Only the geometry's envelope is compared, so a clipped polygon is checked by its
                // bounding box.
                Envelope e = new WKTReader().read(fields[fields.length - 1]).getEnvelopeInternal();
                add(tiles, key, fields[0], e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
            }
        }
        return tiles;
    }

    /**
     * Worked out from the table's rectangles (null for a row expected nowhere), those of the kind (0: all): each
     * tile from level begin to end whose interior a rectangle meets holds it clipped to the tile, or with labels
     * the tile holding its centre holds the centre.
     */
    private static Map<String, Set<String>> expected(int begin, int end, boolean labels, int kind, double[]... table) {
        Map<String, Set<String>> tiles = new TreeMap<>();
        for (int level = begin; level <= end; level++) {
            // The tile edge halves per level: 1024 at level 0, 256 at level 2, 32 at level 5.
            double size = 1024.0 / (1 << level);
            for (int i = 0; i < table.length; i++) {
                double[] r = table[i];
                // A null row is skipped but still takes a position, so later rows keep their ids.
                if (r == null || kind != 0 && r[4] != kind) {
                    continue;
                }
                // Ids are 1-based positions in the table.
                String id = String.valueOf(i + 1);
                double cx = (r[0] + r[2]) / 2, cy = (r[1] + r[3]) / 2;
                if (labels) {
                    // Tile rows count down from the top, so y is (1024 - cy) / size; PARK's centre
                    // (200,175) at level 2 gives x 0, y 849/256 = 3, key "2_0_3".
                    add(tiles, level + "_" + (int) (cx / size) + "_" + (int) ((1024 - cy) / size), id, cx, cy, cx, cy);
                    continue;
                }
                // Rectangle maxY gives the smallest row index; PARK at level 2 spans x 0 to 1 and
                // row 3 only.
                for (int x = (int) (r[0] / size); x <= (int) (r[2] / size); x++) {
                    for (int y = (int) ((1024 - r[3]) / size); y <= (int) ((1024 - r[1]) / size); y++) {
                        // Clips to the tile, whose y runs from 1024 - (y+1)*size to 1024 - y*size;
                        // PARK in "2_1_3" becomes 256,100,300,250.
                        add(tiles, level + "_" + x + "_" + y, id, Math.max(r[0], x * size), Math.max(r[1], 1024 - (y + 1) * size),
                                Math.min(r[2], (x + 1) * size), Math.min(r[3], 1024 - y * size));
                    }
                }
            }
        }
        return tiles;
    }

    private static void add(Map<String, Set<String>> tiles, String key, String id, double... box) {
        // Same form stored builds, for example "1:100.0,100.0,256.0,250.0", with doubles printed
        // the way Double's toString writes them.
        tiles.computeIfAbsent(key, k -> new TreeSet<>()).add(id + ":" + box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
    }
}
