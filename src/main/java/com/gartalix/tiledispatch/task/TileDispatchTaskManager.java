/*
 * Singleton that queues tile dispatch tasks on a dispatch pool sized by MAX_PROCESS_NUM (one
 * thread as declared), while each task does its tile work on a shared tile executor handed to it
 * before it starts. Tasks are tracked by id in futuresMap and tasksMap from addTask until their
 * run ends or they are cancelled or paused. remove then drops them and parks any unfinished task
 * in a trashbin, which trimTrashbin clears of finished tasks, releasing each, on every add,
 * cancel, pause and reset.
 */
package com.gartalix.tiledispatch.task;

import com.gartalix.commons.concurrent.BlockThreadPool;
import com.gartalix.diagnose.GlobalMetrics;
import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.service.client.Client;
import com.gartalix.service.manager.task.ITaskManager;
import com.gartalix.service.manager.task.ITileDispatchTask;
import com.gartalix.service.manager.task.exception.TaskIsRunningException;
import com.gartalix.service.manager.task.exception.TaskNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDispatchTaskManager implements ITaskManager {
    /**
     * Read only when a dispatch pool is built; with 1, queued tasks start strictly one after
     * another in queue order.
     */
    public static int MAX_PROCESS_NUM = 1;
    /**
     * A value above 0 replaces TASK_EXCECUTOR_NUM as the tile executor thread count; it is read
     * each time an executor is built, so a change only affects executors built later.
     */
    public static Integer CUSTOM_THREAD_COUNT = 0;
    public final static Integer TASK_EXCECUTOR_NUM = Runtime.getRuntime().availableProcessors() * 2;
    /**
     * Bound for the dispatch queue and for each tile executor; e.g. 8 processors give 16 executor
     * threads and 160 slots.
     */
    public final static int MAX_QUEUE_SIZE = TASK_EXCECUTOR_NUM * 10;

    private static Logger logger = LoggerFactory.getLogger(TileDispatchTaskManager.class);

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built manager.
     */
    private static volatile TileDispatchTaskManager manager;
    private Client client;
    private Map<String, Future> futuresMap = new ConcurrentHashMap<>();//futures
    private Map<String, ITileDispatchTask> tasksMap = new ConcurrentHashMap<>();
    private Map<String, ITileDispatchTask> taskTrashbin = new ConcurrentHashMap<>();
    /**
     * A full queue makes submit throw this straight out of addTask, before the task is recorded in
     * the maps.
     */
    private ThreadPoolExecutor pool = new ThreadPoolExecutor(TileDispatchTaskManager.MAX_PROCESS_NUM, TileDispatchTaskManager.MAX_PROCESS_NUM, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(TileDispatchTaskManager.MAX_QUEUE_SIZE), new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            throw new RuntimeException("队列已满");
        }
    });
    /**
     * Built during construction, so CUSTOM_THREAD_COUNT must be set before the first getInstance
     * call to size this executor.
     */
    private ExecutorService executor = getNewExecutor();

    private TileDispatchTaskManager() {

    }

    public static TileDispatchTaskManager getInstance() {
        if (manager == null) {
            synchronized (TileDispatchTaskManager.class) {
                if (manager == null) {
                    manager = new TileDispatchTaskManager();
                }
            }
        }
        return manager;
    }

    public void init() {

    }


    public ExecutorService getNewExecutor() {
        int nThreads = getPoolThreadCount();
        return new BlockThreadPool(nThreads, MAX_QUEUE_SIZE);
    }

    public static int getPoolThreadCount() {
        return CUSTOM_THREAD_COUNT > 0 ? CUSTOM_THREAD_COUNT : TASK_EXCECUTOR_NUM;
    }

    public void addTask(String taskId, ITileDispatchTask task) {
        addTask(taskId, task, getPoolThreadCount());
    }

    /**
     * taskExcecutorNum matters only when the tile executor was shut down, e.g. by
     * resetTaskThreadPool, and must be rebuilt. This method and remove lock the same monitor, so
     * the remove in the finally block of a task that ends at once waits until both maps are filled
     * here and the entries are not left behind.
     */
    public synchronized void addTask(String taskId, ITileDispatchTask task, Integer taskExcecutorNum) {
        if (executor.isShutdown()) {
            executor = new BlockThreadPool(taskExcecutorNum, MAX_QUEUE_SIZE);
        }
        task.setExecutor(executor);
        Future future = pool.submit(() -> {
            try {
                logger.info("已提交任务到调度队列。 {} {} ", task.toString(), taskId);
                task.start();
            } catch (Exception e) {
                logger.error("提交任务到调度队列失败！ {} {} ", task.toString(), taskId);
                logger.error(e.getMessage(), e);
            } finally {
                remove(taskId);
            }
        });
        futuresMap.put(taskId, future);
        tasksMap.put(taskId, task);
        trimTrashbin();
        if(Log4jUtil.isDiagnoseEnable()){
            GlobalMetrics.Current.getnTaskStartCalled().incrementAndGet();
        }
    }


    /**
     * A task still waiting in the dispatch queue is cancelled and dropped from the queue without
     * starting; once a worker has taken it, it is no longer queued, so the request goes to the
     * task itself. The cast holds because submit queues the FutureTask it returns.
     */
    public void cancel(String taskId) throws TaskNotFoundException {
        Future future = futuresMap.get(taskId);
        ITileDispatchTask task = tasksMap.get(taskId);
        if (future == null || task == null) {
            throw new TaskNotFoundException("找不到任务" + taskId);
        }
        if (pool.getQueue().contains(future)) {
            future.cancel(true);
            pool.remove((FutureTask) future);
        } else {
            task.cancel();
        }
        remove(taskId);
        trimTrashbin();
        if(Log4jUtil.isDiagnoseEnable()){
            GlobalMetrics.Current.getnTaskCancelCalled().incrementAndGet();
        }
    }


    /**
     * Same path as cancel, except a running task is asked to pause; the call is counted in the
     * cancel metric.
     */
    public void pause(String taskId) throws TaskNotFoundException {
        Future future = futuresMap.get(taskId);
        ITileDispatchTask task = tasksMap.get(taskId);
        if (future == null || task == null) {
            throw new TaskNotFoundException("找不到任务" + taskId);
        }
        if (pool.getQueue().contains(future)) {
            future.cancel(true);
            pool.remove((FutureTask) future);
        } else {
            task.pause();
        }
        remove(taskId);
        trimTrashbin();
        if(Log4jUtil.isDiagnoseEnable()){
            GlobalMetrics.Current.getnTaskCancelCalled().incrementAndGet();
        }
    }


    public synchronized void remove(String taskId) {
        futuresMap.remove(taskId);
        ITileDispatchTask task = tasksMap.remove(taskId);
        if(null != task) {
            moveToTrashbin(taskId, task);
        }
    }

    /**
     * A finished task is released at once; any other waits in the trashbin until a later
     * trimTrashbin sees it finished.
     */
    private void moveToTrashbin(String taskId, ITileDispatchTask task) {
        if(null == task){
            return;
        }
        if (task.isFinished()) {
            task.release();
        }else{
            taskTrashbin.put(taskId, task);
        }
    }

    /**
     * Each finished task is released and then dropped from the trashbin, so later scans do not
     * release it again.
     */
    private void trimTrashbin() {
        if(null == taskTrashbin || 0 == taskTrashbin.size()){
            return;
        }
        List<String> finishedList = new ArrayList<>();
        for(String taskId: taskTrashbin.keySet()){
            ITileDispatchTask task = taskTrashbin.get(taskId);
            if(task.isFinished()){
                finishedList.add(taskId);
                task.release();
            }
        }
        finishedList.forEach(id->{
            taskTrashbin.remove(id);
        });
    }


    /**
     * Example: with queue [A, B, C], moving C to 0 yields [C, A, B]; valid targets run from 0 to
     * queue length minus one, because the task is removed before it is inserted.
     */
    public void setOrder(String taskId, int targetIndex)
            throws TaskIsRunningException, TaskNotFoundException {

        Future future = futuresMap.get(taskId);
        if (future == null) {
            throw new TaskNotFoundException("找不到任务" + taskId);
        }
        List<Runnable> list = new LinkedList<>();
        synchronized (pool.getQueue()) {
            if (!pool.getQueue().contains(future)) {
                throw new TaskIsRunningException("任务" + taskId + "正在运行,不能调整顺序");
            }
            // The whole queue is drained and refilled in the new order. This is the only way to
            // reorder an ArrayBlockingQueue. If the task was taken meanwhile or targetIndex is out
            // of range, the exception comes after the drained tasks are put back as they were.
            pool.getQueue().drainTo(list);
            List<Runnable> drained = new ArrayList<>(list);
            try {
                int originIndex = list.indexOf(future);
                Runnable task = list.get(originIndex);
                list.remove(originIndex);
                list.add(targetIndex, task);
                drained = list;
            } finally {
                pool.getQueue().addAll(drained);
            }
        }
        list.clear();
    }


    public boolean isBusy() {
        return !isEnough(1);
    }


    /**
     * Free slots are capacity minus waiting entries: with 160 slots and 158 waiting, isEnough(2)
     * is true and isEnough(3) false; isBusy means no slot is free.
     */
    public boolean isEnough(int size) {
        return MAX_QUEUE_SIZE - pool.getQueue().size() >= size;
    }


    public void setClient(Client client) {
        this.client = client;
    }


    /**
     * The running-task map and the trashbin are returned as the live maps, so the result changes
     * as tasks come and go; flags become 1 or 0 and the completed count is narrowed to int.
     */
    public Map<String, Object> getQueueStatus() {
        ThreadPoolExecutor tpool = pool;
        Map<String, Integer> poolStat = new HashMap<>();
        poolStat.put("poolSize", tpool.getCorePoolSize());
        poolStat.put("runingCount", tpool.getActiveCount());
        poolStat.put("waitingCount", tpool.getQueue().size());
        poolStat.put("finishedCount", (int) tpool.getCompletedTaskCount());
        poolStat.put("isShutdown", tpool.isShutdown() ? 1 : 0);

        BlockThreadPool tilepool = (BlockThreadPool)executor;
        Map<String, Integer> tilepoolStat = new HashMap<>();
        tilepoolStat.put("poolSize",  tilepool.getCorePoolSize());
        tilepoolStat.put("runingCount", tilepool.getActiveCount());
        tilepoolStat.put("waitingCount", tilepool.getQueue().size());
        tilepoolStat.put("finishedCount", (int) tilepool.getCompletedTaskCount());
        tilepoolStat.put("isShutdown", tilepool.isShutdown() ? 1 : 0);

        Map<String, Object> queStat = new LinkedHashMap<>();
        queStat.put("运行中的的任务列表", this.tasksMap);
        queStat.put("调度线程池状态", poolStat);
        queStat.put("切片线程池状态", tilepoolStat);
        queStat.put("任务回收站", this.taskTrashbin);
        return queStat;
    }


    /**
     * The tile executor is shut down, and the next addTask builds a new one. The dispatch pool is
     * replaced only if it was still running, and then every task still waiting in its queue is
     * submitted again; a running task is interrupted, not started a second time.
     */
    public void resetTaskThreadPool() {
        BlockThreadPool tilepool = (BlockThreadPool)executor;
        if(!tilepool.isShutdown()){
            tilepool.shutdownNow();
        }

        if(!pool.isShutdown()){
            // shutdownNow interrupts the running task and returns the FutureTasks that never
            // started, which are matched against futuresMap below.
            List<Runnable> waiting = pool.shutdownNow();
           pool = new ThreadPoolExecutor(TileDispatchTaskManager.MAX_PROCESS_NUM, TileDispatchTaskManager.MAX_PROCESS_NUM, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(TileDispatchTaskManager.MAX_QUEUE_SIZE), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    throw new RuntimeException("队列已满");
                }
            });
            if(tasksMap.size() > 0){
                tasksMap.keySet().forEach(tid -> {
                    ITileDispatchTask t = tasksMap.get(tid);
                    // The old future is read before addTask overwrites the entry; since the tile
                    // executor was shut down above, the first re-added task makes addTask build a
                    // new one.
                    if(waiting.contains(futuresMap.get(tid))) {
                        addTask(tid, t);
                    }
                });
            }
            if(Log4jUtil.isDiagnoseEnable()){
                GlobalMetrics.Current.getnTaskPoolRebuilt().incrementAndGet();
            }
        }
        trimTrashbin();
    }

}
