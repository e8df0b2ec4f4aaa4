/*
 * Runs a list of child tasks one after another on the calling thread, passing each the group's cut
 * logger, log pool and tile executor, then firing optional callbacks for start, success, error,
 * cancel and pause. init must come before start: it creates the log pool that children share and
 * start shuts down, and cancel and pause do nothing until it has run. An executor must also be
 * set, since every child step checks it. nextIndex follows the running child so cancel and pause
 * reach it, and isFinished lets the manager release the group.
 */
package com.gartalix.tiledispatch.task.group;

import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.service.manager.task.ITaskCallback;
import com.gartalix.service.manager.task.ITileDispatchTask;
import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.enums.TASKGROUP_ERROR_POLICY;
import com.gartalix.tiledispatch.task.TileDispatchTaskManager;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileDispatchTaskGroup extends AbstractBaseComponent implements ITileDispatchTask {
    private static Logger logger = LoggerFactory.getLogger(TileDispatchTaskGroup.class);

    protected ScheduledExecutorService logPool;


    protected boolean success = false;
    /**
     * When true, start runs just the child at nextIndex, which setNextIndex can choose, instead of
     * the whole list.
     */
    protected boolean onlyOne = false;

    private boolean released = false;


    /**
     * 批量任务运行时错误的处理策略，默认shutdown
     */
    protected TASKGROUP_ERROR_POLICY errorPolicy = TASKGROUP_ERROR_POLICY.shutdown;

    protected ITaskCallback onSuccess, onError, onStart, onCancel, onPause;

    protected ExecutorService executor;

    List<ITileDispatchTask> tasks;
    /**
     * Index of the child now running; the loop advances it after each child ends.
     */
    int nextIndex = 0;

    public TileDispatchTaskGroup(String name, List<ITileDispatchTask> tasks) {
        super(name);
        this.tasks = tasks;
        if(Log4jUtil.isDiagnoseEnable()) {
            logger.info("初始化任务组：{}, 子任务个数：{}", name, tasks.size());
        }
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        init = true;
        logPool = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void start() throws Exception {
        // Called before the try block, so an exception here leaves start without the finally
        // callbacks or the log pool shutdown.
        if (onStart != null) onStart.callback();
        String timeCost = "";
        long timeStart = System.currentTimeMillis();
        try {
            if(Log4jUtil.isDiagnoseEnable()) {
                logger.info("开始执行任务组：{}", name);
            }
            log(name + " 开始");
            if (!this.onlyOne) {
                for (int i = 0; i < tasks.size(); i++) {
                    if (error || cancel) {
                        // Returning inside try still runs the finally block but skips the final
                        // log and release below; the group can be released later, e.g. by the
                        // manager's trashbin, since isFinished is then true.
                        return;
                    }
                    ITileDispatchTask task = tasks.get(i);
                    if(Log4jUtil.isDiagnoseEnable()) {
                        logger.info("开始执行子任务{} {}", i, task.getClass().getName());
                    }
                    // Only the first child gets false: three children get false, true, true.
                    execute(task, i > 0);
                    this.nextIndex++;
                }
            } else {
                ITileDispatchTask task = tasks.get(nextIndex);
                execute(task, false);
            }
            long timeEnd = System.currentTimeMillis();
            // Elapsed seconds with three decimals, e.g. 1234 ms gives 1.234.
            timeCost = String.format("%.3f", (timeEnd - timeStart) * 1.0 / 1000);
            // A cancel or pause that came while the last child ran ends the group as the loop does.
            if (cancel) {
                return;
            }
            success();
            ProcessList.clearCache();
            log(name + " 结束, 总耗时（秒）：" + timeCost);
        } catch (Exception e) {
            log(name + " 异常结束");
            log(e.getMessage());
            error();
            e.printStackTrace();
            if(Log4jUtil.isDiagnoseEnable()) {
                long timeEnd = System.currentTimeMillis();
                timeCost = String.format("%.3f", (timeEnd - timeStart) * 1.0 / 1000);
                logger.error("任务组 {} 异常结束！已耗时: {} s, 错误：{}", name, timeCost, e.getMessage());
            }
            // Both policies stop the group at the failing child; shutdown returns before the final
            // log and release, while ignore falls through to them.
            if (this.errorPolicy == TASKGROUP_ERROR_POLICY.shutdown) {
                return;
            } else if (this.errorPolicy == TASKGROUP_ERROR_POLICY.ignore) {//忽略
            }
        } finally {
            // pause is tested first because pause also sets cancel, so a paused group fires only
            // onPause.
            if (this.pause) {
                if (onPause != null) onPause.callback();
            } else if (cancel) {
                if (onCancel != null) onCancel.callback();
            } else if (error) {
                if (onError != null) onError.callback();
            }
            logPool.shutdown();
        }
        if(Log4jUtil.isDiagnoseEnable()) {
            logger.info("任务组 {} 已结束, 总耗时: {} s", name, timeCost);
        }
        // A paused group is not released here, and release also returns early while pause is set,
        // so its children stay intact.
        if(!this.pause) {
            this.release();
        }
    }

    private void execute(ITileDispatchTask task, Boolean isChild) throws Exception {
        try {
            // Replaces an executor that was shut down, e.g. by resetTaskThreadPool, with a new one
            // from the manager; only this group keeps the new one.
            if (executor.isShutdown()) {
                executor = TileDispatchTaskManager.getInstance().getNewExecutor();
            }
            task.setLogger(cutLogger);
            task.setLogPool(logPool);
            task.setExecutor(executor);
            if (task instanceof AbstractTileDispatchTask) {
                ((AbstractTileDispatchTask) task).setIsChild(isChild);
            }

            task.init();
            task.start();
        } catch (Exception ex) {
            logger.error("任务异常:" + ex.getMessage(), ex);
            // Logs with stack trace and marks the group failed before start's catch handles the
            // rethrown exception.
            error = true;
            throw ex;
        }
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }


    @Override
    public void setLogPool(ScheduledExecutorService logPool) {
        this.logPool = logPool;
    }


    public void success() {
        if (onSuccess != null) onSuccess.callback();
        success = true;
    }

    public void error() {
        error = true;
    }


    @Override
    public void cancel() {
        // Before init, this does nothing. Otherwise the cancel is forwarded to the child that is
        // currently running, if any is left.
        if (!init) {
            return;
        }
        cancel = true;
        if (nextIndex < tasks.size()) tasks.get(nextIndex).cancel();
    }


    @Override
    public void pause() {
        if (!init) {
            return;
        }
        // pause raises cancel too, so start's loop stops, and forwards a plain cancel, not a
        // pause, to the running child.
        cancel = true;
        pause = true;
        if (nextIndex < tasks.size()) tasks.get(nextIndex).cancel();
    }

    public void onSuccess(ITaskCallback onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void onError(ITaskCallback onError) {
        this.onError = onError;
    }

    public void onStart(ITaskCallback onStart) {
        this.onStart = onStart;
    }

    public void onCancel(ITaskCallback onCancel) {
        this.onCancel = onCancel;
    }

    public void onPause(ITaskCallback onPause) {
        this.onPause = onPause;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setNextIndex(int nextIndex) {
        this.nextIndex = nextIndex;
    }

    /**
     * 设置批量任务运行时错误的处理策略
     */
    public void setErrorPolicy(TASKGROUP_ERROR_POLICY errorPolicy) {
        this.errorPolicy = errorPolicy;
    }


    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean isFinished() {
        // A paused group also counts as finished because pause sets cancel.
        return this.error || this.cancel || this.success;
    }

    @Override
    public void release() {
        // Children are released once, then the list is cleared and set to null.
        if (this.released) {
            return;
        }
        if(this.pause){
            return;
        }
        this.released = true;
        if(null != tasks){
            for(ITileDispatchTask task:tasks){
                task.release();
            }
            tasks.clear();
            tasks = null;
        }
    }
}
