/*
 * Runs a tile dispatch job as an ordered list of stages that subclasses build during init, calling
 * each stage's init and execute in turn and recording progress in nextIndex so that a later run
 * can skip finished stages. Another thread can call cancel or pause, which set the volatile flags
 * and cancel the stage at nextIndex; the loop in start then stops before the next stage. Any
 * failure goes through error to the pause, cancel or error callback and is rethrown as
 * TaskInterruptException, while a clean run ends in success.
 */
package com.gartalix.tiledispatch.task.task.abstractclass;

import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.service.manager.task.ITaskCallback;
import com.gartalix.service.manager.task.ITileDispatchTask;
import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.service.manager.task.exception.TaskInterruptException;
import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.producer.ITileProducer;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.v4.MapCutTaskV4;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTileDispatchTask extends AbstractBaseComponent implements ITileDispatchTask {
    private static Logger logger = LoggerFactory.getLogger(AbstractTileDispatchTask.class);
    protected ITileProducer tileProducer;
    protected ITileConsumer tileConsumer;
    protected boolean isInit = false;
    /**
     * Volatile so that a write from cancel or pause on another thread is seen by the loop in
     * start, which reads cancel before each stage.
     */
    protected volatile boolean cancel = false;
    protected volatile boolean pause = false;
    protected boolean error = false;
    protected boolean success = false;
    protected boolean isReleased = false;
    protected ITaskCallback onSuccess;
    protected ITaskCallback onError;
    protected ITaskCallback onStart;
    protected ITaskCallback onCancel;
    protected ITaskCallback onPause;
    /**
     * Index of the first stage not yet completed. It rises by one after each stage's execute
     * returns, so stages below it are skipped when start runs again, and cancel and pause use it
     * to find the running stage.
     */
    protected int nextIndex = 0;
    protected List<ITaskStage> stages = new ArrayList<>();
    protected boolean resume = false;
    protected IGridSystem grid;
    protected Integer beginLevel;
    protected Integer endLevel;
    protected String bbox;
    protected ExecutorService executor;
    protected ScheduledExecutorService logPool;
    private Boolean isChild = false;
    /**
     * Seconds to sleep before each stage after the first, and before the first as well when the
     * task is a child; null turns the wait off. The field is static, so one value applies to every
     * task.
     */
    public static Integer dataPlateWaitingTime = null;

    public AbstractTileDispatchTask(String name) {
        super(name);
    }

    /**
     * 供外部传入线程池的入口
     */
    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Example with three stages and nextIndex already 1: stage 0 is skipped, stages 1 and 2 run,
     * and nextIndex ends at 3. The cancel check comes before the skip test, so a cancelled task
     * throws at the first stage boundary it reaches, even a skipped one.
     */
    @Override
    public void start() throws Exception {
        int subtasksNum = this.stages.size();
        // 记录任务启动日志
        boolean isV4Task = this instanceof MapCutTaskV4;
        logger.info(Log4jUtil.MARKER_DIAG, "==>启动矢量瓦片预热任务：{}, 分段子任务个数：{}", name, subtasksNum);
        if (this.onStart != null) this.onStart.callback();
        try {
            long timeStart = 0;
            this.log(name + " 开始");
            for (int i = 0; i < this.stages.size(); i++) {
                logger.info(Log4jUtil.MARKER_DIAG, "==>任务【{}】Stage-{} 启动, {}", this.getName(), i + 1, stages.get(i).getName());
                timeStart = System.currentTimeMillis();
                if (this.cancel) throw new TaskCancelException("任务在 " + stages.get(i).getName() + " 开始前被取消");
                if (this.nextIndex <= i) {
                    // 如果是V4任务则跳过等待
                    if (dataPlateWaitingTime != null && (i > 0 || isChild) && !isV4Task) {
                        this.log("等待数据落盘: " + dataPlateWaitingTime + "秒");
                        // The value is in seconds, so dataPlateWaitingTime 5 gives
                        // Thread.sleep(5000).
                        Thread.sleep(dataPlateWaitingTime * 1000);
                    }
                    ITaskStage stage = this.stages.get(i);
                    stage.init();
                    stage.execute();
                    // Incremented only after execute returns, so a stage that throws keeps its
                    // index and runs again on the next start.
                    this.nextIndex++;
                    // 输出stage执行日志
                    double taskSeconds = 1.0 * (System.currentTimeMillis() - timeStart) / 1000;
                    logger.info(Log4jUtil.MARKER_DIAG, "==>任务【{}】Stage-{} 结束, '{}' 耗时: {} s, 总进度: {} / {}\n\n", this.getName(), i + 1, stage.getName(), String.format("%.3f", taskSeconds), i + 1, subtasksNum);
                    this.log(String.format("==>任务【%s】Stage-%d 结束, '%s' 耗时: %s s, 总进度: %d / %d", this.getName(), i + 1, stage.getName(), String.format("%.3f", taskSeconds), i + 1, subtasksNum));
                }
            }
        }
        //出现IO异常等问题需要从错误中中断运行和执行一些回调函数
        catch (Exception e) {
            // nextIndex has not moved past the failing stage, so nextIndex + 1 is that stage's
            // one-based number.
            logger.error(Log4jUtil.MARKER_DIAG, "==>任务【{}】Stage-{} 异常结束! 总进度: {} / {}\n", this.getName(), this.nextIndex + 1, this.nextIndex + 1, subtasksNum);
            logger.error("==>瓦片预热任务 " + this.getName() + " 异常结束！错误信息：" + e.getMessage(), e);
            this.log(name + " 异常结束");
            this.log(e.getMessage());
            // error chooses the callback from the pause and cancel flags, so a TaskCancelException
            // caused by cancel or pause does not set the error flag.
            this.error();
            throw new TaskInterruptException(e);
        }
        // 记录任务结束日志
        logger.info("==>任务结束：" + this.getName());
        // If the success callback throws, the task is marked errored but start still returns
        // normally; success stays false because that flag is set only after the callback.
        try {
            this.success();
        } catch (Exception exception) {
            logger.error("瓦片预热成功回调事件响应失败", exception);
            cutLogger.log("瓦片预热成功回调事件响应失败");
            this.error = true;
        }
        this.log(name + " 结束");
    }

    public void success() throws Exception {
        if (this.onSuccess != null) {
            this.onSuccess.callback();
        }
        this.success = true;
    }

    /**
     * pause is tested first because pause() also sets cancel. Only the last branch sets the error
     * flag.
     */
    public void error() {
        //暂停事件
        if (pause) {
            if (this.onPause != null) this.onPause.callback();
        }
        //取消事件
        else if (cancel) {
            if (this.onCancel != null) this.onCancel.callback();
        }
        //报错事件
        else {
            this.error = true;
            if (this.onError != null) this.onError.callback();
        }
    }

    @Override
    public void cancel() {
        // Before init the stages are not built, so the call does nothing and the cancel flag stays
        // false.
        if (!this.isInit) return;
        this.cancel = true;
        // nextIndex points at the stage that is running or about to run, or past the last one once
        // all have run.
        if (this.nextIndex < this.stages.size()) this.stages.get(this.nextIndex).cancel();
    }

    @Override
    public void pause() {
        if (!this.isInit) return;
        // Setting cancel as well makes start stop at the next stage boundary just as a cancel
        // does; the pause flag only changes which callback error fires.
        this.cancel = true;
        this.pause = true;

        if (this.nextIndex < this.stages.size()) this.stages.get(this.nextIndex).cancel();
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

    @Override
    public boolean isError() {
        return this.error;
    }

    public boolean isSuccess() {
        return this.success;
    }

    /**
     * Sets the inherited cutLogger. Subclasses hand it to their stages and consumers while
     * building them, so it must be set before init.
     */
    @Override
    public void setLogger(ITaskLogger cutLogger) {
        this.cutLogger = cutLogger;
    }

    @Override
    public void setLogPool(ScheduledExecutorService logPool) {
        this.logPool = logPool;
    }

    public boolean isResume() {
        return resume;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public void setIsChild(Boolean isChild) {
        this.isChild = isChild;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * A paused task also counts as finished, because pause sets cancel.
     */
    @Override
    public boolean isFinished() {
        return success || cancel || error;
    }

    /**
     * Only sets the flag here; TileServerUpdateTask does its own cleanup before calling this.
     */
    @Override
    public void release() {
        isReleased = true;
    }
}
