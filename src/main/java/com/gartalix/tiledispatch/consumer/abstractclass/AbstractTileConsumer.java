/*
 * Drives one tile-production stage: the scroll yields tile layouts, which are handed one at a time
 * to the handler. A countdown latch sized to the scroll's expected count tracks completion, and
 * the handler counts it down as tiles finish. consume feeds in every layout, releases the counts
 * of tiles never delivered, then waits up to the global timeout. Progress goes to diagnostic logs
 * from the handler's per-tile callback and to task-log lines from a logPool task. A timeout, a
 * handler error or a cancel each end in an exception, and release runs on every exit.
 */
package com.gartalix.tiledispatch.consumer.abstractclass;

import com.gartalix.commons.conf.GlobalTileSettings;
import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.TileListCutHandler;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.exception.ConsumeException;
import com.gartalix.tiledispatch.exception.TileCutConsumeException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 瓦片生产处理各步骤的抽象类
 */
public abstract class AbstractTileConsumer extends AbstractBaseComponent implements ITileConsumer {
	private static Logger logger = LoggerFactory.getLogger(AbstractTileConsumer.class);

	/* 切片处理 */
	protected ITileHandlerStream handler;

	/*定期打印日志，汇报进度*/
	protected ScheduledExecutorService logPool;

	//瓦片创建器
	protected ITileScroll scroll;


	public AbstractTileConsumer(ITileScroll scroll, ITileHandlerStream handler) {
		this.handler = handler;
		this.scroll = scroll;
	}


	@Override
	public void consume() throws ConsumeException {
		scroll.init();
		final CountDownLatch count = new CountDownLatch(scroll.getCount().intValue());
		final int nTotal = scroll.getCount().intValue();
		handler.setCount(count);
		ScheduledFuture future = null;
		// This is one tenth of the total, e.g. 1000 tiles gives 100. With 19 or fewer tiles it is
		// 1, and both progress reports require a value above 1, so small stages log no
		// percentages.
		final int nPercent10 = (nTotal > 10) ? (nTotal / 10) : 1;
		final AtomicLong nFinished = new AtomicLong(0);
		final AtomicLong nRealTiles = new AtomicLong(0);
		final AtomicLong lastPct = new AtomicLong(0);
		final int currentLevel = this.scroll.getLevel();
		// The handler calls this with a per-tile value; a positive value counts as a tile that
		// held data, reported at the end as real tiles.
		this.handler.setProgressHandler((num) -> {
			long currNum = nFinished.incrementAndGet();
			if (num > 0) {
				nRealTiles.incrementAndGet();
			}
			if (nPercent10 > 1 && 0 == (currNum % nPercent10)) {
				logger.info(Log4jUtil.MARKER_DIAG,
						"==>第{}级起始的瓦片预热子任务大约进度：{}%",
						currentLevel, (100 * currNum / nTotal));
			}
		});
		try {
			future = logPool.scheduleWithFixedDelay(() -> {
				if (error || isCancel()) {
					logPool.shutdown();
					return;
				}
				// Finished tiles are read from the latch: with 1000 total and 300 still counted,
				// 700 are finished. 700/100 = 7 exceeds the last step, so 70% is logged once.
				long finishNum = nTotal - count.getCount();
				// 每完成约10%时打印一次进度
				if (nPercent10 > 1 && (finishNum / nPercent10) > lastPct.get()) {
					lastPct.updateAndGet(oldVal -> (finishNum / nPercent10));
					String logMsg = "正在生产第" + currentLevel + "级开始的一组瓦片，进度："
							+ finishNum + "/" + nTotal + " （" + finishNum * 100 / nTotal + "%）";
					log(logMsg);
				}
			}, 2, 60, TimeUnit.SECONDS);
			int index = 0;
			while (scroll.hasNext()) {
				TileLayout layout = scroll.next();
				// A null layout is skipped and not counted in index, so its count is released with
				// the tiles never yielded below.
				if (null != layout) {
					handler.handle(layout);
					++index;
				}
				// Checked after each layout, so a cancel stops the feeding at once and the latch
				// wait is skipped.
				if (isCancel()) {
					throw new TaskCancelException("任务在第 " + scroll.getLevel() + " 级瓦片生产阶段被取消");
				}
			}
			// Tiles the scroll never yielded (or yielded as null) never reach the handler, so their
			// counts are released here, e.g. 1000 expected and 990 handed over releases 10.
			int deviation = nTotal - index;
			for (int i = 0; i < deviation; i++) {
				count.countDown();
			}
			if (Log4jUtil.isDiagnoseEnable()) {
				logger.info(Log4jUtil.MARKER_DIAG, "==> @第{}级瓦片预热子任务即将结束，开始等待最后一批网格完成...", 
						currentLevel );
			}
			long t1 = System.currentTimeMillis();
			int tmoSeconds = GlobalTileSettings.TASK_AWAIT_TIMEOUT_SECONDS;
			// Whether the wait timed out is judged from the elapsed whole seconds, not from the
			// value await returns.
			count.await(tmoSeconds, TimeUnit.SECONDS);
			int waitSeconds = (int) (System.currentTimeMillis() - t1) / 1000;
			boolean isTimeout = (waitSeconds >= tmoSeconds);
			if (Log4jUtil.isDiagnoseEnable()) {
				if (!isTimeout) {
					logger.info(Log4jUtil.MARKER_DIAG, "==> @第{}级瓦片预热子任务已完成。",
							currentLevel);
				}
				else {
					logger.info(Log4jUtil.MARKER_DIAG, "==> @第{}级瓦片预热子任务已超时结束 ({} s)。",
							currentLevel, waitSeconds);
				}
			}
			if (isTimeout) {
				this.error = true;
				log("任务在第 " + scroll.getLevel() + " 级瓦片生产阶段超时结束");
				throw new TileCutConsumeException("任务在第 " + scroll.getLevel() + " 级瓦片生产阶段超时结束");
			}
			// This check comes after the wait, so an error the handler recorded while processing
			// becomes the stage's exception.
			if (handler.isError()) {
				throw new TileCutConsumeException(handler.getException().getMessage(), handler.getException());
			}
			if (this.cancel) {
				throw new TaskCancelException("任务在第 " + scroll.getLevel() + " 级瓦片生产阶段被取消");
			}
			long nRealCount = nRealTiles.get();
			if (Log4jUtil.isDiagnoseEnable()) {
				logger.info(Log4jUtil.MARKER_DIAG, "==> {} 级处理了 {} / {} 个网格",
						currentLevel, nRealCount, nTotal);
				if (handler instanceof TileListCutHandler) {
					((TileListCutHandler) handler).summarize();
				}
			}
		} catch (Exception e) {
			// Every exception raised in the try, including the timeout and cancel ones above,
			// leaves wrapped in TileCutConsumeException.
			throw new TileCutConsumeException(e);
		} finally {
			if (future != null) {
				future.cancel(true);
			}
			release();
		}
	}


	@Override
	public void cancel() {
		// Sets the flag that is read between layouts and after the wait, and tells the handler to
		// stop.
		this.cancel = true;
		this.handler.cancel();
	}


	@Override
	public void setLogger(ITaskLogger cutLogger) {
		this.cutLogger = cutLogger;
	}

	@Override
	public void setLogPool(ScheduledExecutorService logPool) {
		this.logPool = logPool;
	}
}
