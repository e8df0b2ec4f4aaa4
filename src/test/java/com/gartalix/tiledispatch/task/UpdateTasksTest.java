/*
 * Checks that update tasks recut the tiles of a changed region and that rollback tasks restore the
 * versions that were replaced. Each test cuts a table or service, edits rows by SQL inside a
 * region, runs a TileLayerUpdateTask or TileServerUpdateTask at time T, and then runs
 * UpdateRollbackTask. current reads the tile versions that have no fendTime into "section=ids"
 * strings, and expected builds the same strings from rectangles through TestHost.tilesUnder, so
 * the two maps compare directly. touched finds tiles with a version beginning or ending at T,
 * which shows which tiles an update reached. The last test shows that building any of these tasks
 * for something never cut throws at once.
 */
package com.gartalix.tiledispatch.task;

import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.gis.vector_cut.screenloction.tools.varint.VarintReader;
import com.gartalix.service.config.Constants.LABEL_TYPE;
import com.gartalix.service.config.data_service.DataService;
import com.gartalix.service.config.vector_service.VectorService;
import com.gartalix.service.config.vector_service.VectorServiceBean;
import com.gartalix.service.config.vector_service.layer.Label;
import com.gartalix.service.config.vector_service.layer.Layer;
import com.gartalix.tiledispatch.TestHost;
import com.gartalix.tiledispatch.task.task.TileLayerCutTask;
import com.gartalix.tiledispatch.task.task.TileServerCutTask;
import com.gartalix.tiledispatch.task.task.UpdateRollbackTask;
import com.gartalix.tiledispatch.task.task.update.TileLayerUpdateTask;
import com.gartalix.tiledispatch.task.task.update.TileServerUpdateTask;
import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cut, change the features inside a region, update, roll back; tiles are compared with what the features imply. */
class UpdateTasksTest {
    /**
     * The update time passed to every task; versions an update writes begin at T and those it
     * replaces end at T.
     */
    static final long T = 1_700_000_000_000L;
    /**
     * REGION spans 590 to 970 on both axes, covering LAKE, ISLE, LAKE2 and NEW but not PARK.
     */
    static final double[] PARK = {100, 100, 300, 250}, LAKE = {600, 700, 900, 950}, ISLE = {880, 610, 940, 650},
            LAKE2 = {620, 720, 700, 790}, NEW = {820, 880, 860, 930}, REGION = {590, 590, 970, 970};
    /**
     * A field, so each test method gets its own host.
     */
    final TestHost host = new TestHost();

    /** A feature: its tile section, id and rectangle; a label section holds the rectangle's centre. */
    record F(String section, int id, double[] r, boolean label) {
    }

    /** The features of a layer table (ids 1 PARK, 2 LAKE, 3 ISLE) before and after changeFeatures. */
    static F[] before(boolean label) {
        return new F[]{new F("", 1, PARK, label), new F("", 2, LAKE, label), new F("", 3, ISLE, label)};
    }

    static F[] after(boolean label) {
        // ISLE (3) is gone, LAKE (2) has LAKE2's rectangle, and NEW appears as id 4.
        return new F[]{new F("", 1, PARK, label), new F("", 2, LAKE2, label), new F("", 4, NEW, label)};
    }

    /** Inside REGION: LAKE shrinks to LAKE2, ISLE is deleted, NEW is inserted as id 4. */
    static void changeFeatures(String table) throws Exception {
        // All three statements run on one connection; the insert also fills name and kind like the
        // other rows.
        sql("update " + table + " set wkt = '" + wkt(LAKE2) + "' where id = 2", "delete from " + table + " where id = 3",
                "insert into " + table + " (id, wkt, name, kind) values (4, '" + wkt(NEW) + "', 'f4', 0)");
    }

    static void sql(String... statements) throws Exception {
        try (Connection connection = TestHost.DB.getConnection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    static String wkt(double[] r) {
        // A closed ring of five points repeating the first; PARK gives POLYGON((100.0 100.0, 300.0
        // 100.0, 300.0 250.0, 100.0 250.0, 100.0 100.0)).
        return String.format("POLYGON((%s %s, %s %s, %s %s, %s %s, %s %s))",
                r[0], r[1], r[2], r[1], r[2], r[3], r[0], r[3], r[0], r[1]);
    }

    /** Tile key -> "section=ids;..." worked out from the rectangles (labels: the tile holding the centre). */
    static Map<String, String> expected(int begin, int end, F... features) {
        Map<String, Map<String, Set<Integer>>> tiles = new TreeMap<>();
        for (F f : features) {
            // A label feature shrinks to its centre as a zero-size rectangle, for example LAKE to
            // 750,825,750,825.
            double[] r = f.label ? new double[]{(f.r[0] + f.r[2]) / 2, (f.r[1] + f.r[3]) / 2, (f.r[0] + f.r[2]) / 2,
                    (f.r[1] + f.r[3]) / 2} : f.r;
            for (String key : TestHost.tilesUnder(begin, end, r)) {
                // Sorted maps and sets make toString match what current writes, for example "{=[1,
                // 2]}" for a plain tile holding features 1 and 2.
                tiles.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(f.section, k -> new TreeSet<>()).add(f.id);
            }
        }
        Map<String, String> out = new TreeMap<>();
        tiles.forEach((key, sections) -> out.put(key, sections.toString()));
        return out;
    }

    /** The same form read from the current versions (no end time) in the collection; sections null: a plain layer tile. */
    static Map<String, String> current(String collection, String... sections) {
        Map<String, String> out = new TreeMap<>();
        // Skips frames and versions that already ended, leaving one current document per tile.
        for (Document doc : TestHost.collection(collection).find(new Document("isLayout", new Document("$exists", false))
                .append("fendTime", new Document("$exists", false)))) {
            byte[] bytes = doc.get("fvector", Binary.class).getData();
            Map<String, Set<Integer>> found = new TreeMap<>();
            // Without sections the whole payload is plain text lines, filed under the empty
            // section.
            if (sections.length == 0) {
                found.put("", ids(bytes));
            }
            // With sections the payload is split by VarintReader, and a section a tile lacks is
            // left out instead of stored as empty.
            VarintReader reader = sections.length == 0 ? null : new VarintReader(ByteBuffer.wrap(bytes), 4, null);
            for (String section : sections) {
                ByteBuffer buffer = reader.getLayerBuffer(section);
                if (buffer != null) {
                    found.put(section, ids(buffer.array()));
                }
            }
            String key = doc.get("flevel") + "_" + doc.get("fx") + "_" + doc.get("fy");
            // A tile key seen twice among current documents is replaced by "stored twice" so the
            // comparison fails; a tile with none of the sections is not listed at all.
            if (!found.isEmpty() && out.put(key, found.toString()) != null) {
                out.put(key, "stored twice");
            }
        }
        return out;
    }

    static Set<Integer> ids(byte[] bytes) {
        Set<Integer> ids = new TreeSet<>();
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            // The id is the first tab-separated field of each line.
            ids.add(Integer.valueOf(line.split("\t")[0]));
        }
        return ids;
    }

    /** Keys of the tiles with a document (not a frame) matching the filter. */
    static Set<String> keys(String collection, Document filter) {
        Set<String> keys = new TreeSet<>();
        // Appends the frame exclusion to the caller's filter document itself.
        for (Document doc : TestHost.collection(collection).find(filter.append("isLayout", new Document("$exists", false)))) {
            keys.add(doc.get("flevel") + "_" + doc.get("fx") + "_" + doc.get("fy"));
        }
        return keys;
    }

    /** Those of the tiles given that have a version beginning or ending at T. */
    static Set<String> touched(String collection, Set<String> tiles) {
        Set<String> keys = keys(collection, new Document("$or", List.of(new Document("fbeginTime", T), new Document("fendTime", T))));
        // Keeps only the keys also in tiles, so a test can check one area at a time.
        keys.retainAll(tiles);
        return keys;
    }

    /** A table with PARK, LAKE and ISLE cut as a layer, levels 0 to 5; the features are then changed. */
    Layer cutAndChange(String table, boolean withLabel) throws Exception {
        // Ids follow the order: 1 PARK, 2 LAKE, 3 ISLE.
        TestHost.createTable(table, PARK, LAKE, ISLE);
        DataService dataService = host.dataService(table);
        Layer layer = TestHost.layer(dataService, 0, 5, null);
        if (withLabel) {
            // With a label the label cut runs first, into the table name plus "_label".
            layer.setLabel(new Label(LABEL_TYPE.polygon, null));
            TestHost.run(table + "_label", new TileLayerCutTask(table, layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.label));
        }
        TestHost.run(table + "_cut", new TileLayerCutTask(table, layer, TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer));
        // Confirms the cut matches the unchanged features before the SQL edits.
        assertEquals(expected(0, 5, before(false)), current(table));
        changeFeatures(table);
        return layer;
    }

    @Test
    void layerUpdateRecutsTheRegionEndsOldVersionsAndRollbackRestoresThem() throws Exception {
        Layer layer = cutAndChange("i7_lu", false);
        // The region arrives as a list of WKT polygons together with the update time T.
        TileLayerUpdateTask update = new TileLayerUpdateTask("i7_lu_up", layer, TestHost.GRID, LAYER_TYPE.layer,
                List.of(wkt(REGION)), T);
        TestHost.run("i7_lu_up", update);

        assertTrue(update.isSuccess());
        assertEquals(expected(0, 5, after(false)), current("i7_lu"));
        // Stages 0-2 and 3-5 recut the region's tiles of levels 0 and 3 with their descendants: the old
        // versions there end at T; PARK's tiles of levels 3 to 5 lie outside and keep their only version.
        Set<String> ended = TestHost.tilesUnder(0, 2, PARK, LAKE, ISLE);
        ended.addAll(TestHost.tilesUnder(3, 5, LAKE, ISLE));
        assertEquals(ended, keys("i7_lu", new Document("fendTime", T)));
        // PARK's tiles at levels 3 to 5 have no version beginning or ending at T.
        assertEquals(Set.of(), touched("i7_lu", TestHost.tilesUnder(3, 5, PARK)));

        // The rollback takes the data service from level 0's DataSet and the regions keyed by
        // layer id, with the same T.
        UpdateRollbackTask rollback = new UpdateRollbackTask("i7_lu_rb", layer.getLevelMap().get(0).getDataSet()
                .getDataService(), LAYER_TYPE.layer, TestHost.GRID, Map.of(layer.getId(), List.of(wkt(REGION))), T, null);
        TestHost.run("i7_lu_rb", rollback);

        assertTrue(rollback.isSuccess());
        assertEquals(expected(0, 5, before(false)), current("i7_lu"));
        // After rollback no tile in the region keeps a version beginning or ending at T.
        assertEquals(Set.of(), touched("i7_lu", TestHost.tilesUnder(0, 5, REGION)));
    }

    @Test
    void layerUpdateRemovesOldVersionsWhenAsked() throws Exception {
        Layer layer = cutAndChange("i7_lr", false);
        TileLayerUpdateTask update = new TileLayerUpdateTask("i7_lr_up", layer, TestHost.GRID, LAYER_TYPE.layer,
                List.of(wkt(REGION)), T);
        // With removeOldTile the replaced versions are deleted instead of kept with an end time.
        update.setRemoveOldTile(true);
        TestHost.run("i7_lr_up", update);

        assertTrue(update.isSuccess());
        assertEquals(expected(0, 5, after(false)), current("i7_lr"));
        // No document with fendTime is left anywhere in the collection.
        assertEquals(0, TestHost.collection("i7_lr").countDocuments(new Document("fendTime", new Document("$exists", true))));
    }

    @Test
    void labelUpdateAndRollbackOfADataService() throws Exception {
        Layer layer = cutAndChange("i7_ll", true);
        // The label collection matches the centres of the original features before the update.
        assertEquals(expected(0, 5, before(true)), current("i7_ll_label"));
        TileLayerUpdateTask update = new TileLayerUpdateTask("i7_ll_up", layer, TestHost.GRID, LAYER_TYPE.label,
                List.of(wkt(REGION)), T);
        TestHost.run("i7_ll_up", update);

        assertTrue(update.isSuccess());
        assertEquals(expected(0, 5, after(true)), current("i7_ll_label"));
        // A label update leaves the plain layer tiles as first cut, even though the table has
        // changed.
        assertEquals(expected(0, 5, before(false)), current("i7_ll"));

        UpdateRollbackTask rollback = new UpdateRollbackTask("i7_ll_rb", layer.getLevelMap().get(0).getDataSet()
                .getDataService(), LAYER_TYPE.label, TestHost.GRID, Map.of(layer.getId(), List.of(wkt(REGION))), T, null);
        TestHost.run("i7_ll_rb", rollback);

        assertTrue(rollback.isSuccess());
        assertEquals(expected(0, 5, before(true)), current("i7_ll_label"));
    }

    @Test
    void serviceUpdateRecutsEachLayerInItsRegionKeepsTheOtherAndRollsBack() throws Exception {
        // Layer a (PARK, LAKE) changes inside REGION; layer b keeps B1 there and loses B2 inside B_REGION,
        // which overlaps REGION on two level-3 tiles. Both layers carry polygon labels.
        double[] b1 = {650, 750, 850, 900}, b2 = {600, 300, 680, 400}, bRegion = {580, 280, 700, 620};
        TestHost.createTable("i7_sa", PARK, LAKE);
        TestHost.createTable("i7_sb", b1, b2);
        Layer a = TestHost.layer(host.dataService("i7_sa"), 0, 5, null), b = TestHost.layer(host.dataService("i7_sb"), 0, 5, null);
        a.setLabel(new Label(LABEL_TYPE.polygon, null));
        b.setLabel(new Label(LABEL_TYPE.polygon, null));
        VectorService service = new VectorService(host.client, new VectorServiceBean("i7_vs", null), TestHost.GRID);
        service.addLayer(a);
        service.addLayer(b);
        // A service tile holds one section per layer and one per layer's labels, named by layer id
        // with a "_label" suffix.
        String[] sections = {a.getId(), a.getId() + "_label", b.getId(), b.getId() + "_label"};
        F[] bBefore = {new F(sections[2], 1, b1, false), new F(sections[3], 1, b1, true), new F(sections[2], 2, b2, false),
                new F(sections[3], 2, b2, true)};
        F[] before = {new F(sections[0], 1, PARK, false), new F(sections[1], 1, PARK, true), new F(sections[0], 2, LAKE, false),
                new F(sections[1], 2, LAKE, true), bBefore[0], bBefore[1], bBefore[2], bBefore[3]};
        // The service keeps PARK, gets LAKE2 in place of LAKE, and loses b2 in both its sections.
        F[] after = {before[0], before[1], new F(sections[0], 2, LAKE2, false), new F(sections[1], 2, LAKE2, true),
                bBefore[0], bBefore[1]};
        // The service cut covers only levels 3 to 5, so expected uses the same range.
        TestHost.run("i7_vs_cut", new TileServerCutTask("i7_vs", service, TestHost.GRID, host.mongo, 3, 5));
        assertEquals(expected(3, 5, before), current("i7_vs", sections));
        sql("update i7_sa set wkt = '" + wkt(LAKE2) + "' where id = 2", "delete from i7_sb where id = 2");
        Map<String, List<String>> regions = Map.of(a.getId(), List.of(wkt(REGION)), b.getId(), List.of(wkt(bRegion)));

        // Each layer is recut only inside its own regions, all at time T.
        TileServerUpdateTask update = new TileServerUpdateTask("i7_vs_up", service, TestHost.GRID, regions, T);
        TestHost.run("i7_vs_up", update);

        assertTrue(update.isSuccess());
        assertEquals(expected(3, 5, after), current("i7_vs", sections));
        assertEquals(Set.of(), touched("i7_vs", TestHost.tilesUnder(3, 5, PARK)));

        // Rollback built from the whole service, with the same regions and T.
        UpdateRollbackTask rollback = new UpdateRollbackTask("i7_vs_rb", service, false, TestHost.GRID, regions, T, null);
        TestHost.run("i7_vs_rb", rollback);

        assertTrue(rollback.isSuccess());
        assertEquals(expected(3, 5, before), current("i7_vs", sections));
        // After rollback no tile under either region keeps a version beginning or ending at T.
        assertEquals(Set.of(), touched("i7_vs", TestHost.tilesUnder(3, 5, REGION, bRegion)));
    }

    @Test
    void tasksForWhatWasNeverCutFailAtOnce() throws Exception {
        TestHost.createTable("i7_nc", PARK);
        DataService dataService = host.dataService("i7_nc");
        Layer layer = TestHost.layer(dataService, 0, 5, null);
        VectorService service = new VectorService(host.client, new VectorServiceBean("i7_nc_vs", null), TestHost.GRID);
        service.addLayer(layer);
        Map<String, List<String>> regions = Map.of(layer.getId(), List.of(wkt(REGION)));

        // Each constructor throws before anything runs, and the exact message is compared; the
        // update tasks pass null for the time.
        assertEquals("未预热瓦片的服务无法更新", assertThrows(RuntimeException.class, () -> new TileLayerUpdateTask("i7_nc",
                layer, TestHost.GRID, LAYER_TYPE.layer, List.of(wkt(REGION)), null)).getMessage());
        assertEquals("未预热瓦片的服务无法更新", assertThrows(RuntimeException.class, () -> new TileServerUpdateTask("i7_nc",
                service, TestHost.GRID, regions, null)).getMessage());
        // The rollback constructors fail with their own message, whether given the data service or
        // the service.
        assertEquals("缺少瓦片库信息，无法回滚", assertThrows(RuntimeException.class, () -> new UpdateRollbackTask("i7_nc",
                dataService, LAYER_TYPE.layer, TestHost.GRID, regions, T, null)).getMessage());
        assertEquals("缺少瓦片库信息，无法回滚", assertThrows(RuntimeException.class, () -> new UpdateRollbackTask("i7_nc",
                service, false, TestHost.GRID, regions, T, null)).getMessage());
    }
}
