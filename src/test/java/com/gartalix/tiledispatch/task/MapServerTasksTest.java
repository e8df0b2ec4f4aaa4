/*
 * Checks the map-server tasks that act on a vector service after its tiles are cut: UTFGrid
 * cutting, UTFGrid update in a region with its rollback, and image preheating. Each test builds a
 * service over a rectangle table with service and fills its tiles through cut. It then runs the
 * task and compares decoded Mongo documents with expectations computed from the rectangles.
 * expectedGrids samples the rectangles cell by cell in the way the merge should, storedGrids
 * decodes the stored UTFGrid JSON into the same shape, and imageIds lists the image documents a
 * preheat should leave. Validation failures are checked through a hand-built group whose log is
 * searched for the expected message.
 */
package com.gartalix.tiledispatch.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gartalix.commons.conf.GlobalTileSettings;
import com.gartalix.service.config.data_service.DataService;
import com.gartalix.service.config.vector_service.VectorService;
import com.gartalix.service.config.vector_service.VectorServiceBean;
import com.gartalix.service.config.vector_service.dataset.DataSet;
import com.gartalix.service.config.vector_service.layer.Layer;
import com.gartalix.service.config.vector_service.layer.LayerLevel;
import com.gartalix.service.config.vector_service.utfgrid.UtfgridInfo;
import com.gartalix.service.manager.task.ITileDispatchTask;
import com.gartalix.service.mapserver.MapServerAccess;
import com.gartalix.spatial.Constants.GEO_TYPE;
import com.gartalix.tiledispatch.TestHost;
import com.gartalix.tiledispatch.task.group.TileDispatchTaskGroup;
import com.gartalix.tiledispatch.task.task.ImagePreheatTask;
import com.gartalix.tiledispatch.task.task.TileServerCutTask;
import com.gartalix.tiledispatch.task.task.UpdateRollbackTask;
import com.gartalix.tiledispatch.task.task.UtfgridTileCutTask;
import com.gartalix.tiledispatch.task.task.update.UtfgridTileUpdateTask;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** UTFGrid cut, UTFGrid update and rollback, image preheat: each after a tile cut of its service. */
class MapServerTasksTest {
    // {minX, minY, maxX, maxY, kind}: kind is the merge field
    static final double[] PARK = {100, 100, 300, 250, 1}, LAKE = {600, 700, 900, 950, 2},
            NEW_PARK = {120, 110, 280, 240, 3}, NEW_LAKE = {610, 710, 890, 940, 4}, POND = {400, 400, 450, 470, 5};
    /**
     * Region covering PARK and NEW_PARK, x 50 to 350 by y 50 to 300, but neither lake.
     */
    static final String PARK_REGION = "POLYGON((50 50, 350 50, 350 300, 50 300, 50 50))";

    final TestHost host = new TestHost();

    @BeforeAll
    static void shortSyncWait() {
        // The field is static, so this short wait stays in force for the rest of the JVM, not just
        // for this class.
        GlobalTileSettings.UTFGRID_SYNC_TIMEOUT_MILLIS = 5;
    }

    @Test
    void utfgridCutStoresTheBottomLevelAndMergesEachLevelAbove() throws Exception {
        // the picked layer begins at level 2; the other data service's layer is left out of the grids
        VectorService service = service("i8_utf", 2, PARK, LAKE);
        // A second table whose layer joins the same service; its pond must not appear in any grid.
        TestHost.createTable("i8_utf_other", POND);
        service.addLayer(TestHost.layer(host.dataService("i8_utf_other"), 0, 5, null));
        // Tiles cut from level 0 up to level 3.
        cut(service, 3);
        // Asked for levels 1 to 2, the task stores grids for levels 1 to 3, sampled at level 3 and
        // merged upward, as the assertion below expects.
        UtfgridTileCutTask task = new UtfgridTileCutTask("i8_utf", service, host.mongo, 1, 2);
        // Only features of the i8_utf data service enter the grids.
        task.setPickDataServiceId("i8_utf");
        Set<Thread> before = poolThreads();

        TestHost.run("i8_utf", task);

        assertTrue(task.isSuccess());
        assertTrue(service.getUtfgridInfo().getStorageInfo().isCompleted());
        assertEquals(expectedGrids(1, 3, 3, PARK, LAKE), storedGrids("i8_utf_svc_utfgrid", 1, 3));
        // the task's own cut pool ends with the task
        Set<Thread> started = poolThreads();
        started.removeAll(before);
        // Polls for up to ten seconds, dropping threads as they die, since the pool may briefly
        // outlive the task's success.
        for (long deadline = System.currentTimeMillis() + 10_000; !started.isEmpty() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
            started.removeIf(thread -> !thread.isAlive());
        }
        assertEquals(Set.of(), started);
    }

    @Test
    void utfgridCutFailsAtInitOnABadService() throws Exception {
        VectorService service = service("i8_utf_bad", 0, PARK);
        // Each call sets new merge fields and expects its own init message: a merge field height
        // absent from the table, then merge fields that include the primary key id, then no cut
        // tiles yet.
        assertUtfgridFails(service, 3, "不包含融合字段height", "kind,height");
        assertUtfgridFails(service, 3, "融合字段不能包括主键字段", "id,kind");
        assertUtfgridFails(service, 3, "没有预热瓦片，无法提取", "kind");
        // After cutting to level 2, an end of 2 fails because the level after the end, 3, holds no
        // tiles.
        cut(service, 2);
        assertUtfgridFails(service, 2, "提取终止级别的下一级", "kind");
        // With the info cleared and a null merge-field argument, the service has no UTFGrid info.
        service.setUtfgridInfo(null);
        assertUtfgridFails(service, 2, "不包含utfgrid信息", null);

        DataService dataService = host.dataService("i8_utf_bad");
        // A service whose single level uses a point data set; it is refused as not being a polygon
        // layer.
        VectorService points = new VectorService(host.client, new VectorServiceBean("i8_utf_points", null), TestHost.GRID);
        points.addLayer(new Layer("i8_utf_points", "points").addLevel(new LayerLevel(0,
                new DataSet(dataService, new String[]{"id", "kind", "wkt"}, GEO_TYPE.POINT), null)));
        assertUtfgridFails(points, 2, "不是面状图层", "kind");
    }

    @Test
    void utfgridUpdateRebuildsTheRegionAndRollbackRestoresIt() throws Exception {
        VectorService service = service("i8_utfup", 0, PARK, LAKE);
        cut(service, 3);
        UtfgridTileCutTask cut = new UtfgridTileCutTask("i8_utfup", service, host.mongo, 1, 2);
        cut.setPickDataServiceId("i8_utfup");
        TestHost.run("i8_utfup", cut);
        // The table now holds NEW_PARK and NEW_LAKE, and the timestamp taken next marks the
        // update.
        TestHost.createTable("i8_utfup", NEW_PARK, NEW_LAKE);
        long timestamp = System.currentTimeMillis();

        // Rebuilds the grids inside PARK_REGION only.
        UtfgridTileUpdateTask update = new UtfgridTileUpdateTask("i8_utfup_update", service, List.of(PARK_REGION), timestamp);
        TestHost.run("i8_utfup_update", update);

        // the lake lies outside the region: its grids keep the old lake
        assertTrue(update.isSuccess());
        assertEquals(expectedGrids(1, 3, 3, NEW_PARK, LAKE), storedGrids("i8_utfup_svc_utfgrid", 1, 3));

        // Rolls back the changes under the key utflayer for the same region and timestamp.
        UpdateRollbackTask rollback = new UpdateRollbackTask("i8_utfup_rollback", service, true, TestHost.GRID,
                Map.of("utflayer", List.of(PARK_REGION)), timestamp, null);
        TestHost.run("i8_utfup_rollback", rollback);

        assertTrue(rollback.isSuccess());
        // After rollback, the grids of levels 1 and 2 match the original PARK and LAKE again.
        assertEquals(expectedGrids(1, 2, 3, PARK, LAKE), storedGrids("i8_utfup_svc_utfgrid", 1, 2));
    }

    @Test
    void imagePreheatStoresAnImagePerStyleSizeAndRatioForTheStoredTiles() throws Exception {
        VectorService service = service("i8_img", 0, PARK, LAKE);
        cut(service, 3);
        // Two styles, sizes 128 and 256, ratios 1 and 2, levels 2 to 3, cache type 0, and no
        // cover.
        ImagePreheatTask task = new ImagePreheatTask("i8_img", host.mongo, service, List.of("day", "night"),
                List.of(128, 256), List.of(1, 2), 2, 3, 0, false);

        TestHost.run("i8_img", task);

        assertTrue(task.isSuccess());
        for (String style : List.of("day", "night")) {
            Set<String> ids = new HashSet<>();
            // Ids read x_y_level_size_ratio_type, so parts 3 and 4 are size and ratio, and the
            // decoded width must be their product, for example 256 * 2 = 512.
            for (Document doc : TestHost.collection("i8_img_svc_" + style + "_img_cache").find()) {
                String[] id = doc.getString("_id").split("_");
                int width = ImageIO.read(new ByteArrayInputStream(doc.get("image", Binary.class).getData())).getWidth();
                assertEquals(Integer.parseInt(id[3]) * Integer.parseInt(id[4]), width);
                ids.add(doc.getString("_id"));
            }
            // Cache type 0 gives the type suffix all.
            assertEquals(imageIds(2, 3, List.of(128, 256), List.of(1, 2), List.of("all"), PARK, LAKE), ids);
        }
    }

    @Test
    void imagePreheatSkipsExistingImagesUnlessCovering() throws Exception {
        VectorService service = service("i8_imgcover", 0, PARK);
        cut(service, 2);
        TestHost.run("i8_imgcover", preheat(service, 0, false));
        var images = TestHost.collection("i8_imgcover_svc_s_img_cache");
        Set<String> ids = imageIds(2, 2, List.of(256), List.of(1), List.of("all"), PARK);
        // marked and removed are two different ids from the set.
        String marked = ids.iterator().next(), removed = ids.stream().filter(id -> !id.equals(marked)).findFirst().get();
        // A one-byte placeholder shows whether a later run overwrites this image.
        images.updateOne(Filters.eq("_id", marked), Updates.set("image", new byte[]{7}));
        images.deleteOne(Filters.eq("_id", removed));

        // Without cover, the marked image keeps its byte and the deleted image is recreated, which
        // restores the count.
        TestHost.run("i8_imgcover_keep", preheat(service, 0, false));

        assertArrayEquals(new byte[]{7}, images.find(Filters.eq("_id", marked)).first().get("image", Binary.class).getData());
        assertEquals(ids.size(), images.countDocuments());

        // With cover, the marked image is rendered again at its 256 width.
        TestHost.run("i8_imgcover_cover", preheat(service, 0, true));

        assertEquals(256, ImageIO.read(new ByteArrayInputStream(
                images.find(Filters.eq("_id", marked)).first().get("image", Binary.class).getData())).getWidth());
    }

    @Test
    void imagePreheatHandsLayerAndLabelTypesToTheMapServer() throws Exception {
        VectorService service = service("i8_imgtype", 0, PARK);
        cut(service, 2);

        // Cache types 1 and 2 together store ids ending in layer and label.
        TestHost.run("i8_imgtype", preheat(service, 1, false), preheat(service, 2, false));

        Set<String> ids = new HashSet<>();
        TestHost.collection("i8_imgtype_svc_s_img_cache").find().forEach(doc -> ids.add(doc.getString("_id")));
        assertEquals(imageIds(2, 2, List.of(256), List.of(1), List.of("layer", "label"), PARK), ids);
    }

    /** A service over table {@code name} (one layer from level begin to 5) with UTFGrid info merging "kind". */
    private VectorService service(String name, int begin, double[]... rectangles) throws Exception {
        TestHost.createTable(name, rectangles);
        // The service id is the table name plus _svc, which prefixes the collection names the
        // tests read.
        VectorService service = new VectorService(host.client, new VectorServiceBean(name + "_svc", null), TestHost.GRID);
        service.addLayer(TestHost.layer(host.dataService(name), begin, 5, null));
        service.setUtfgridInfo(new UtfgridInfo("kind"));
        // Stores the service in the client's manager, then gives the client a MapServerAccess
        // built on the test Mongo.
        host.client.getVectorServiceManager().update(service);
        host.client.setMapServerAccess(new MapServerAccess(host.client, host.mongo));
        return service;
    }

    private void cut(VectorService service, int end) throws InterruptedException {
        // Cuts levels 0 to end and asserts success, so later tasks find stored tiles.
        TileServerCutTask task = new TileServerCutTask(service.getId() + "_cut", service, TestHost.GRID, host.mongo, 0, end);
        TestHost.run(service.getId() + "_cut", task);
        assertTrue(task.isSuccess());
    }

    private ImagePreheatTask preheat(VectorService service, int cacheType, boolean cover) {
        // One style s, size 256, ratio 1, and level 2 only.
        return new ImagePreheatTask(service.getId() + "_img", host.mongo, service, List.of("s"), List.of(256), List.of(1),
                2, 2, cacheType, cover);
    }

    private void assertUtfgridFails(VectorService service, int end, String message, String mergeFields) throws Exception {
        // A null mergeFields keeps whatever UTFGrid info the service has, including none.
        if (mergeFields != null) {
            service.setUtfgridInfo(new UtfgridInfo(mergeFields));
        }
        // The message's hash makes each failing run's group id distinct.
        String id = service.getId() + "_" + message.hashCode();
        UtfgridTileCutTask task = new UtfgridTileCutTask(id, service, host.mongo, 0, end);
        // Picks the data service of the bad-service table.
        task.setPickDataServiceId("i8_utf_bad");
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        TileDispatchTaskGroup group = new TileDispatchTaskGroup(id, new ArrayList<>(List.<ITileDispatchTask>of(task)));
        group.setLogger(log::add);
        group.init();
        TileDispatchTaskManager.getInstance().addTask(id, group);
        TestHost.await(group);
        assertFalse(task.isSuccess());
        assertTrue(String.join("\n", log).contains(message), message + " not in " + log);
    }

    /** The live threads of the pools the tasks build themselves. */
    private static Set<Thread> poolThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads named with the tile-dispatch- prefix.
        threads.removeIf(thread -> !thread.getName().startsWith("tile-dispatch-"));
        return threads;
    }

    /** Image ids x_y_level_size_ratio_type for the tiles of the levels under the rectangles. */
    private static Set<String> imageIds(int begin, int end, List<Integer> sizes, List<Integer> ratios, List<String> types,
                                        double[]... rectangles) {
        Set<String> ids = new HashSet<>();
        // tilesUnder yields level_x_y keys; each becomes x_y_level with size, ratio and type
        // appended, one id per combination.
        for (String key : TestHost.tilesUnder(begin, end, rectangles)) {
            String[] k = key.split("_");
            for (int size : sizes) {
                for (int ratio : ratios) {
                    types.forEach(type -> ids.add(k[1] + "_" + k[2] + "_" + k[0] + "_" + size + "_" + ratio + "_" + type));
                }
            }
        }
        return ids;
    }

    /**
     * Per tile "level_x_y" of levels begin to end, the kind under each of the 64 x 64 cells ("" for none), for the
     * grids that hold any. The bottom level samples each cell's centre; a level above samples the upper left cell
     * of each 2 x 2 block below it, so its sample lies at half the offset of the level below.
     */
    private static Map<String, List<String>> expectedGrids(int begin, int end, int bottom, double[]... rectangles) {
        Map<String, List<String>> grids = new HashMap<>();
        for (String key : TestHost.tilesUnder(begin, end, rectangles)) {
            String[] k = key.split("_");
            int level = Integer.parseInt(k[0]);
            // offset places the sample inside a cell: 0.5 (the centre) at the bottom level, 0.25
            // one level up and 0.125 two up. A level-2 cell c covers level-3 cells 2c and 2c + 1,
            // and the centre of 2c sits at (c + 0.25) * w.
            double size = 1024.0 / (1 << level), w = size / 64, offset = 0.5 / (1 << (bottom - level));
            List<String> cells = new ArrayList<>();
            for (int r = 0; r < 64; r++) {
                for (int c = 0; c < 64; c++) {
                    // y counts down from the top edge at 1024, as tile rows do.
                    double x = Integer.parseInt(k[1]) * size + (c + offset) * w, y = 1024 - Integer.parseInt(k[2]) * size - (r + offset) * w;
                    String kind = "";
                    for (double[] f : rectangles) {
                        // Strict comparisons leave points on a rectangle's border empty, and where
                        // rectangles overlap, the later one wins.
                        kind = f[0] < x && x < f[2] && f[1] < y && y < f[3] ? String.valueOf((int) f[4]) : kind;
                    }
                    cells.add(kind);
                }
            }
            // Grids with no kind in any cell are left out, as storedGrids is expected to find none
            // for them.
            if (cells.stream().anyMatch(kind -> !kind.isEmpty())) {
                grids.put(key, cells);
            }
        }
        return grids;
    }

    /** The current UTFGrids of levels begin to end, decoded as {@link #expectedGrids}. */
    private static Map<String, List<String>> storedGrids(String collection, int begin, int end) {
        Map<String, List<String>> grids = new HashMap<>();
        // Current documents only: those with fvector and no fendTime, within the level range.
        for (Document doc : TestHost.collection(collection).find(Filters.and(Filters.exists("fvector"),
                Filters.exists("fendTime", false), Filters.gte("flevel", begin), Filters.lte("flevel", end)))) {
            JSONObject json = JSON.parseObject(new String(doc.get("fvector", Binary.class).getData(), StandardCharsets.UTF_8));
            List<String> keys = json.getJSONArray("keys").toJavaList(String.class), cells = new ArrayList<>();
            for (Object row : json.getJSONArray("grid")) {
                // key index i is the character 32 + i, skipping '"' (34) and '\' (92)
                ((String) row).chars().forEach(ch -> cells.add(keys.get(ch - 32 - (ch > 34 ? 1 : 0) - (ch > 92 ? 1 : 0))));
            }
            grids.put(doc.get("flevel") + "_" + doc.get("fx") + "_" + doc.get("fy"), cells);
        }
        return grids;
    }
}
