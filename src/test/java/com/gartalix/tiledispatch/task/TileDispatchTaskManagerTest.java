package com.gartalix.tiledispatch.task;

import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.service.config.data_service.DataService;
import com.gartalix.tiledispatch.TestHost;
import com.gartalix.tiledispatch.task.group.TileDispatchTaskGroup;
import com.gartalix.tiledispatch.task.task.TileLayerCutTask;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TileDispatchTaskManagerTest {
    final TestHost host = new TestHost();

    TileLayerCutTask layerCut(String name) throws Exception {
        TestHost.createTable(name, new double[]{100, 100, 300, 250});
        DataService dataService = host.dataService(name);
        return new TileLayerCutTask(name, TestHost.layer(dataService, 0, 3, null), TestHost.GRID, host.mongo, 0, 3,
                LAYER_TYPE.layer);
    }

    @Test
    @SuppressWarnings("unchecked")
    void queuesTasksBeyondTheRunningOneAndReportsThem() throws Exception {
        TileDispatchTaskManager manager = TileDispatchTaskManager.getInstance();
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        TileDispatchTaskGroup first = new TileDispatchTaskGroup("queue_a",
                new java.util.ArrayList<>(java.util.List.of(layerCut("queue_a"))));
        first.onStart(() -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        first.init();
        manager.addTask("queue_a", first);
        started.await();
        TileDispatchTaskGroup second = TestHost.submit("queue_b", layerCut("queue_b"));

        Map<String, Object> status = manager.getQueueStatus();
        Map<String, Integer> pool = (Map<String, Integer>) status.get("调度线程池状态");
        assertEquals(1, pool.get("runingCount"));
        assertEquals(1, pool.get("waitingCount"));
        assertTrue(((Map<String, ?>) status.get("运行中的的任务列表")).keySet().containsAll(java.util.List.of("queue_a", "queue_b")));
        assertTrue(manager.isEnough(TileDispatchTaskManager.MAX_QUEUE_SIZE - 1));
        assertFalse(manager.isEnough(TileDispatchTaskManager.MAX_QUEUE_SIZE));
        assertFalse(manager.isBusy());

        release.countDown();
        TestHost.await(first);
        TestHost.await(second);
        assertTrue(first.isSuccess() && second.isSuccess());
        Thread.sleep(200);
        assertFalse(((Map<String, ?>) manager.getQueueStatus().get("运行中的的任务列表")).containsKey("queue_b"));
    }
}
