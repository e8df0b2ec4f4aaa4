/*
 * Exercises the singleton TileDispatchTaskManager with TileDispatchTaskGroups of
 * TileLayerCutTasks, each cutting one PARK rectangle from its own table. The manager, RELEASED and
 * the two thread pools are shared by all tests, so every test uses its own ids. Pool counters are
 * read only after waiting for both pools to go idle. Group callbacks append "id:event" to events
 * from the manager's threads. CountDownLatch holds keep a group parked in a callback while the
 * test queues, cancels, pauses or reorders others. A PostgreSQL table lock, taken when a 0–5 cut
 * logs the start of its levels 3–5 stage, stalls that cut at its first level-3 tile.
 * getQueueStatus reports the dispatch pool, the cutting pool and the running-task list under
 * Chinese keys.
 */
package com.gartalix.tiledispatch.task;

import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.service.config.data_service.DataService;
import com.gartalix.service.manager.task.ITaskCallback;
import com.gartalix.service.manager.task.exception.TaskIsRunningException;
import com.gartalix.service.manager.task.exception.TaskNotFoundException;
import com.gartalix.tiledispatch.TestHost;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.enums.TASKGROUP_ERROR_POLICY;
import com.gartalix.tiledispatch.task.group.TileDispatchTaskGroup;
import com.gartalix.tiledispatch.task.task.TileLayerCutTask;
import com.mongodb.client.model.Filters;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TileDispatchTaskManagerTest {
    /**
     * The single feature of every table: {minX, minY, maxX, maxY}.
     */
    static final double[] PARK = {100, 100, 300, 250};
    static final TileDispatchTaskManager MANAGER = TileDispatchTaskManager.getInstance();
    /**
     * A concurrent set, because tasks release on manager threads while the test polls it with
     * until().
     */
    static final Set<String> RELEASED = ConcurrentHashMap.newKeySet();
    final TestHost host = new TestHost();
    /**
     * Synchronized, because callbacks append from manager threads while the test thread reads.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** A cut of PARK from level 0 to end over table {@code name}; its release is recorded in RELEASED by task name. */
    TileLayerCutTask layerCut(String name, int end) throws Exception {
        TestHost.createTable(name, PARK);
        DataService dataService = host.dataService(name);
        return new TileLayerCutTask(name, TestHost.layer(dataService, 0, end, null), TestHost.GRID, host.mongo, 0, end,
                LAYER_TYPE.layer) {
            @Override
            public void release() {
                RELEASED.add(getName());
                super.release();
            }
        };
    }

    /** A group of one layer cut as the host builds it, its callbacks recorded in events as "id:event". */
    TileDispatchTaskGroup group(String id, int end) throws Exception {
        return group(id, layerCut(id, end));
    }

    TileDispatchTaskGroup group(String id, TileLayerCutTask... tasks) {
        // Wraps the children in a mutable ArrayList before the group takes them.
        return track(new TileDispatchTaskGroup(id, new ArrayList<>(List.of(tasks))));
    }

    TileDispatchTaskGroup track(TileDispatchTaskGroup group) {
        String id = group.getName();
        group.onStart(() -> events.add(id + ":start"));
        group.onSuccess(() -> events.add(id + ":success"));
        group.onError(() -> events.add(id + ":error"));
        group.onCancel(() -> events.add(id + ":cancel"));
        group.onPause(() -> events.add(id + ":pause"));
        // init() runs last, after every callback is registered.
        group.init();
        return group;
    }

    /** A layer cut as a group's child, its start recorded in events as "name:child". */
    TileLayerCutTask child(String name) throws Exception {
        TileLayerCutTask task = layerCut(name, 1);
        task.onStart(() -> events.add(name + ":child"));
        return task;
    }

    /** Holds the group in its onStart until release counts down; started counts down when it gets there. */
    void block(TileDispatchTaskGroup group, CountDownLatch started, CountDownLatch release) {
        ITaskCallback hold = hold(started, release);
        // Replaces the start callback that track() set, so it records the start itself; the queue
        // test expects a single start for the held group.
        group.onStart(() -> {
            events.add(group.getName() + ":start");
            hold.callback();
        });
    }

    static ITaskCallback hold(CountDownLatch reached, CountDownLatch release) {
        return () -> {
            // Signals first and then blocks, so the test knows the callback is reached before it
            // acts.
            reached.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the callback returns, so a holder interrupted
                // by a pool reset lets its task go on.
                Thread.currentThread().interrupt();
            }
        };
    }

    /** When the group's 0-5 cut begins its stage of levels 3 to 5, lock holds its table so the first tile cut waits. */
    void lockAtLevel3(TileDispatchTaskGroup group, Connection lock) throws SQLException {
        // Without auto-commit the lock lasts until the test commits.
        lock.setAutoCommit(false);
        group.setLogger(message -> {
            // Matches the log line for the start of the levels 3–5 stage ("生产3至5" … "开始"). The
            // lock is taken on the logging thread before that stage reads the table, so the cut
            // blocks until commit.
            if (message.contains("生产3至5") && message.endsWith("开始")) {
                try {
                    lock.createStatement().execute("lock table " + group.getName() + " in access exclusive mode");
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static void awaitWaitingQuery(String table) throws Exception {
        try (Connection connection = TestHost.DB.getConnection(); PreparedStatement query = connection.prepareStatement(
                "select count(*) from pg_locks where relation = ?::regclass and not granted")) {
            query.setString(1, table);
            until(() -> {
                try (ResultSet rs = query.executeQuery()) {
                    return rs.next() && rs.getInt(1) > 0;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails the test after 20 seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Integer> pool(String name) {
        // Maps a counter name (runingCount, waitingCount, finishedCount, isShutdown) to its value
        // for the named pool.
        return (Map<String, Integer>) MANAGER.getQueueStatus().get(name);
    }

    static Map<?, ?> tasks() {
        return (Map<?, ?>) MANAGER.getQueueStatus().get("运行中的的任务列表");
    }

    /** Until neither pool runs or holds anything. */
    static void awaitIdle() throws InterruptedException {
        // Counts running plus waiting work in both the dispatch pool and the cutting pool.
        until(() -> pool("调度线程池状态").get("runingCount") + pool("调度线程池状态").get("waitingCount")
                + pool("切片线程池状态").get("runingCount") + pool("切片线程池状态").get("waitingCount") == 0);
    }

    static void withOneTileThread(ThrowingRunnable body) throws Exception {
        // With one cutting thread only one tile is in flight when the lock bites, so at most one
        // level-3 tile can be stored. The pool is rebuilt to apply the count, and rebuilt again in
        // finally with 0.
        TileDispatchTaskManager.CUSTOM_THREAD_COUNT = 1;
        MANAGER.resetTaskThreadPool();
        try {
            body.run();
        } finally {
            TileDispatchTaskManager.CUSTOM_THREAD_COUNT = 0;
            MANAGER.resetTaskThreadPool();
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    static long documents(String collection) {
        // Only vector-data documents count, so a tile stored twice would show here.
        return TestHost.collection(collection).countDocuments(Filters.exists(MongoTileSaver.fvectorName));
    }

    @Test
    void queuesTasksBeyondTheRunningOneAndReportsThem() throws Exception {
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        TileDispatchTaskGroup a = group("i3_queue_a", 2), b = group("i3_queue_b", 2), c = group("i3_queue_c", 2);
        block(a, started, release);
        // Counters are cumulative across tests, so the baseline is taken only after earlier work
        // drains.
        awaitIdle();
        int finished = pool("调度线程池状态").get("finishedCount"), tilesFinished = pool("切片线程池状态").get("finishedCount");
        MANAGER.addTask("i3_queue_a", a);
        // From here a sits in its start callback, so it counts as running and b and c as waiting.
        started.await();
        MANAGER.addTask("i3_queue_b", b);
        MANAGER.addTask("i3_queue_c", c);

        assertEquals(1, pool("调度线程池状态").get("runingCount"));
        assertEquals(2, pool("调度线程池状态").get("waitingCount"));
        assertTrue(tasks().keySet().containsAll(List.of("i3_queue_a", "i3_queue_b", "i3_queue_c")));
        // With one running and two waiting, the isEnough boundary lies between MAX_QUEUE_SIZE - 2
        // (true) and MAX_QUEUE_SIZE - 1 (false).
        assertTrue(MANAGER.isEnough(TileDispatchTaskManager.MAX_QUEUE_SIZE - 2));
        assertFalse(MANAGER.isEnough(TileDispatchTaskManager.MAX_QUEUE_SIZE - 1));
        assertFalse(MANAGER.isBusy());

        release.countDown();
        awaitIdle();
        // Groups run in the order added, each finishing before the next starts.
        assertEquals(List.of("i3_queue_a:start", "i3_queue_a:success", "i3_queue_b:start", "i3_queue_b:success",
                "i3_queue_c:start", "i3_queue_c:success"), events);
        assertEquals(finished + 3, pool("调度线程池状态").get("finishedCount"));
        assertTrue(pool("切片线程池状态").get("finishedCount") > tilesFinished);
        for (String id : List.of("i3_queue_a", "i3_queue_b", "i3_queue_c")) {
            assertEquals(TestHost.tilesUnder(0, 2, PARK), TestHost.storedTiles(id));
            // Removal from the running list and release come after success, so both are polled.
            until(() -> !tasks().containsKey(id) && RELEASED.contains(id + " - layer"));
        }
    }

    @Test
    void cancelStopsARunningTaskMidStageAndAWaitingOneBeforeItStarts() throws Exception {
        withOneTileThread(() -> {
            try (Connection lock = TestHost.DB.getConnection()) {
                TileDispatchTaskGroup a = group("i3_cancel_a", 5), b = group("i3_cancel_b", 2);
                lockAtLevel3(a, lock);
                MANAGER.addTask("i3_cancel_a", a);
                MANAGER.addTask("i3_cancel_b", b);
                // a is now stalled on its first level-3 tile, and b has not started.
                awaitWaitingQuery("i3_cancel_a");
                // b is cancelled while still waiting, then a mid-stage; cancelling an unknown id
                // throws TaskNotFoundException.
                MANAGER.cancel("i3_cancel_b");
                MANAGER.cancel("i3_cancel_a");
                assertThrows(TaskNotFoundException.class, () -> MANAGER.cancel("i3_cancel_none"));
                // Committing frees the table, so a's blocked cut returns and a can end cancelled.
                lock.commit();
                TestHost.await(a);
                awaitIdle();
            }
        });
        // b, cancelled before it started, fires no callback at all.
        assertEquals(List.of("i3_cancel_a:start", "i3_cancel_a:cancel"), events);
        Set<String> stored = TestHost.storedTiles("i3_cancel_a");
        // levels 0-2 were cut before the cancel; of the level-3 tiles only the one being cut then may be stored
        assertTrue(stored.containsAll(TestHost.tilesUnder(0, 2, PARK)) && TestHost.tilesUnder(0, 5, PARK).containsAll(stored));
        // One cutting thread and the lock leave at most the blocked level-3 tile stored.
        assertTrue(stored.stream().filter(k -> k.startsWith("3_")).count() <= 1, stored.toString());
        assertTrue(TestHost.storedTiles("i3_cancel_b").isEmpty());
        assertFalse(tasks().containsKey("i3_cancel_a") || tasks().containsKey("i3_cancel_b"));
    }

    @Test
    void pausedTaskResumesWithTheTilesItLeft() throws Exception {
        // Kept outside the body so the test can check later that the paused task was not released.
        TileLayerCutTask first = layerCut("i3_pause", 5);
        withOneTileThread(() -> {
            try (Connection lock = TestHost.DB.getConnection()) {
                TileDispatchTaskGroup paused = group("i3_pause", first);
                lockAtLevel3(paused, lock);
                MANAGER.addTask("i3_pause", paused);
                awaitWaitingQuery("i3_pause");
                MANAGER.pause("i3_pause");
                lock.commit();
                TestHost.await(paused);
                awaitIdle();
            }
        });
        assertEquals(List.of("i3_pause:start", "i3_pause:pause"), events);
        assertFalse(RELEASED.contains(first.getName()));
        Set<String> expected = TestHost.tilesUnder(0, 5, PARK), before = TestHost.storedTiles("i3_pause");
        // Levels 0–2 are complete, but the pause came before all of levels 0–5 were stored.
        assertTrue(before.containsAll(TestHost.tilesUnder(0, 2, PARK)) && before.size() < expected.size());

        TileLayerCutTask again = layerCut("i3_pause", 5);
        // A new task over the same table and collection, resuming from the tiles the paused run
        // left.
        again.setResume(true);
        TileDispatchTaskGroup resumed = group("i3_pause", again);
        MANAGER.addTask("i3_pause", resumed);
        TestHost.await(resumed);
        assertTrue(resumed.isSuccess());
        assertEquals(expected, TestHost.storedTiles("i3_pause"));
        // every tile stored once: the tiles kept from the paused run were not cut again
        assertEquals(expected.size(), documents("i3_pause"));
    }

    @Test
    void cancelOrPauseAfterTheLastStageOrChildDoesNotThrow() throws Exception {
        for (String when : List.of("child cancel", "child pause", "group cancel", "group pause")) {
            String id = "i3_late_" + when.replace(' ', '_');
            events.clear();
            CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
            // End level 0 means a single stage, so the held success callback comes after the last
            // stage.
            TileLayerCutTask task = layerCut(id, 0);
            TileDispatchTaskGroup group = group(id, task);
            // held in the success callback: every stage of the child, or every child of the group, has run
            if (when.startsWith("child")) task.onSuccess(hold(reached, release));
            else group.onSuccess(hold(reached, release));
            MANAGER.addTask(id, group);
            reached.await();
            if (when.endsWith("cancel")) MANAGER.cancel(id);
            else MANAGER.pause(id);
            release.countDown();
            awaitIdle();
            // Level 0 is stored in every case, since the cancel or pause arrives after the cutting
            // is done.
            assertEquals(TestHost.tilesUnder(0, 0, PARK), TestHost.storedTiles(id));
            assertFalse(tasks().containsKey(id));
            // while the group's last child ran: the group ends with that callback alone, not onSuccess too
            if (when.startsWith("child")) assertEquals(List.of(id + ":start", id + ":" + when.split(" ")[1]), events);
        }
    }

    @Test
    void setOrderMovesAWaitingTaskAndRefusesARunningOne() throws Exception {
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        TileDispatchTaskGroup a = group("i3_order_a", 1), b = group("i3_order_b", 1), c = group("i3_order_c", 1);
        block(a, started, release);
        MANAGER.addTask("i3_order_a", a);
        started.await();
        MANAGER.addTask("i3_order_b", b);
        MANAGER.addTask("i3_order_c", c);

        // c moves to the front of the waiting queue, ahead of b.
        MANAGER.setOrder("i3_order_c", 0);
        assertThrows(TaskIsRunningException.class, () -> MANAGER.setOrder("i3_order_a", 0));
        // past the end of the queue: refused, and the waiting tasks stay queued in their order
        assertThrows(IndexOutOfBoundsException.class, () -> MANAGER.setOrder("i3_order_b", 2));
        release.countDown();
        awaitIdle();
        assertEquals(List.of("i3_order_a:start", "i3_order_a:success", "i3_order_c:start", "i3_order_c:success",
                "i3_order_b:start", "i3_order_b:success"), events);
        assertEquals(TestHost.tilesUnder(0, 1, PARK), TestHost.storedTiles("i3_order_b"));
    }

    @Test
    void resetTaskThreadPoolSubmitsTheWaitingTasksAgain() throws Exception {
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        TileDispatchTaskGroup a = group("i3_reset_a", 1), b = group("i3_reset_b", 1);
        block(a, started, release);
        MANAGER.addTask("i3_reset_a", a);
        started.await();
        MANAGER.addTask("i3_reset_b", b);

        // Reset while a is held in its start callback and b waits.
        MANAGER.resetTaskThreadPool();
        // The cutting pool reports isShutdown 0 after the reset, so b can still cut tiles.
        assertEquals(0, pool("切片线程池状态").get("isShutdown"));
        release.countDown();
        TestHost.await(b);
        awaitIdle();
        assertTrue(b.isSuccess());
        assertEquals(TestHost.tilesUnder(0, 1, PARK), TestHost.storedTiles("i3_reset_b"));
        // the new dispatch pool ran b only: a, running at the reset, was interrupted and not started again
        assertEquals(1, pool("调度线程池状态").get("finishedCount"));
        assertEquals(1, Collections.frequency(events, "i3_reset_a:start"));
    }

    @Test
    void groupRunsItsChildrenInOrderAndSucceedsOnceAfterTheLast() throws Exception {
        TileDispatchTaskGroup group = group("i3_group", child("i3_group_1"), child("i3_group_2"));
        MANAGER.addTask("i3_group", group);
        TestHost.await(group);
        // Children start in list order, between the group's start and its single success.
        assertEquals(List.of("i3_group:start", "i3_group_1:child", "i3_group_2:child", "i3_group:success"), events);
        assertTrue(group.isSuccess());
        assertEquals(TestHost.tilesUnder(0, 1, PARK), TestHost.storedTiles("i3_group_1"));
        assertEquals(TestHost.tilesUnder(0, 1, PARK), TestHost.storedTiles("i3_group_2"));
    }

    @Test
    void shutdownPolicyStopsTheChildrenAfterAFailingOne() throws Exception {
        // a layer without levels: its init fails
        TileLayerCutTask noLevels = new TileLayerCutTask("i3_policy_2", TestHost.layer(host.dataService("i3_policy_2"), 1, 0,
                null), TestHost.GRID, host.mongo, 0, 1, LAYER_TYPE.layer);
        TileDispatchTaskGroup group = group("i3_policy", child("i3_policy_1"), noLevels, child("i3_policy_3"));
        group.setErrorPolicy(TASKGROUP_ERROR_POLICY.shutdown);
        MANAGER.addTask("i3_policy", group);
        TestHost.await(group);
        // Under the shutdown policy the failure ends the group with error, and the third child
        // never starts.
        assertEquals(List.of("i3_policy:start", "i3_policy_1:child", "i3_policy:error"), events);
        assertFalse(group.isSuccess());
        assertEquals(TestHost.tilesUnder(0, 1, PARK), TestHost.storedTiles("i3_policy_1"));
        assertTrue(TestHost.storedTiles("i3_policy_3").isEmpty());
    }

    @Test
    void onlyOneRunsJustTheChildAtNextIndex() throws Exception {
        TileDispatchTaskGroup group = track(new TileDispatchTaskGroup("i3_only",
                new ArrayList<>(List.of(child("i3_only_0"), child("i3_only_1"), child("i3_only_2")))) {{
            // Instance initializer setting the group's own onlyOne field before track() runs
            // init().
            onlyOne = true;
        }});
        // With onlyOne set, the group runs only the child at this index: here i3_only_1.
        group.setNextIndex(1);
        MANAGER.addTask("i3_only", group);
        TestHost.await(group);
        assertEquals(List.of("i3_only:start", "i3_only_1:child", "i3_only:success"), events);
        assertEquals(TestHost.tilesUnder(0, 1, PARK), TestHost.storedTiles("i3_only_1"));
        assertTrue(TestHost.storedTiles("i3_only_0").isEmpty() && TestHost.storedTiles("i3_only_2").isEmpty());
    }
}
