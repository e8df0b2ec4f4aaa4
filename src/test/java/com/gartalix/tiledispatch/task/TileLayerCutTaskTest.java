package com.gartalix.tiledispatch.task;

import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.service.config.data_service.DataService;
import com.gartalix.tiledispatch.TestHost;
import com.gartalix.tiledispatch.task.task.TileLayerCutTask;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TileLayerCutTaskTest {
    static final double[] PARK = {100, 100, 300, 250}, LAKE = {600, 700, 900, 950}, POND = {520, 120, 560, 150};

    @Test
    void cutsTheTilesWhereThePolygonsLie() throws Exception {
        TestHost host = new TestHost();
        TestHost.createTable("layer_cut", PARK, LAKE, POND);
        DataService dataService = host.dataService("layer_cut");
        TileLayerCutTask task = new TileLayerCutTask("layer_cut", TestHost.layer(dataService, 0, 5, null),
                TestHost.GRID, host.mongo, 0, 5, LAYER_TYPE.layer);

        TestHost.run("layer_cut", task);

        assertTrue(task.isSuccess());
        assertEquals(TestHost.tilesUnder(0, 5, PARK, LAKE, POND), TestHost.storedTiles(dataService.getStorageName()));
        assertTrue(dataService.getStorageInfo().isCompleted());
    }
}
