/*
 * Builds the vector tile frame level by level, cutting each grid through a layout cell and saving
 * results through a MongoTileSaver. produce() picks the levels: the requested range for utfgrid
 * output, otherwise the grid system's levels before beginLevel. _produce() runs them one after
 * another. filterAndSaveGrids() submits each grid as a CompletableFuture on the executor and joins
 * them all before judging the level. Workers, the progress reporter and cancel() share the
 * inherited error, cancel and e fields.
 */
package com.gartalix.tiledispatch.producer;

import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.tiledispatch.producer.cell.ITileLayoutCell;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileRangeScroll;
import com.gartalix.tiledispatch.exception.ProduceException;
import com.gartalix.tiledispatch.exception.TileCutProduceException;
import com.gartalix.tiledispatch.producer.abstractclass.AbstractTileProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 矢量一站纵切生产数据入库
 */
public class TileLayoutProducer extends AbstractTileProducer {
	private MongoTileSaver tileSaver;
	private ITileLayoutCell<GridExtent, List> layoutCell;
	protected IDocumentEncoder encoder;
	/**
	 * Set through setUtfgrid; in produce() it chooses which levels are built and whether the cell
	 * gets a filter level.
	 */
	private boolean isUtfgrid = false;
	private static Logger logger = LoggerFactory.getLogger(TileLayoutProducer.class);

	public TileLayoutProducer(ITileLayoutCell tileLayoutCell, MongoTileSaver tileSaver,
			ExecutorService executor, int beginLevel, int endLevel, IGridSystem grid, String bbox, String name,
			IDocumentEncoder encoder) {
		this.tileSaver = tileSaver;
		this.layoutCell = tileLayoutCell;
		this.executor = executor;
		this.grid = grid;
		this.name = name;
		this.beginLevel = beginLevel;
		this.endLevel = endLevel;
		this.bbox = StringUtils.isNotEmpty(bbox) ? bbox : grid.getBBox();
		this.encoder = encoder;
	}

	@Override
	public void init() {
		if (init) {
			return;
		}
		this.tileSaver.init();
		this.layoutCell.init();
		init = true;
	}

	@Override
	public void produce() throws ProduceException, TaskCancelException {
		try {
            Integer from;
            Integer to;
		    // Example: utfgrid with levels 3 to 6 builds 3 from the bbox, then 4 to 6; otherwise,
		    // with grid levels starting at 0 and beginLevel 6, it builds 0 from the bbox, then 1
		    // to 5.
		    if (isUtfgrid) {
		        from = beginLevel;
		        to = endLevel;
            } else {
                // Only this path sets the cell's filter level.
                layoutCell.setFilterLevel(beginLevel);
                from = grid.getBeginLevel();
                to = beginLevel - 1;
            }
            this._produce(bbox, from, to, true);
		} catch (TileCutProduceException | TaskCancelException e) {
			e.printStackTrace();
			this.e = e;
			this.error = true;
			throw e;
		}
	}

	public void _produce(String bbox, int beginLevel, int endLevel, boolean isnew)
			throws TileCutProduceException, TaskCancelException {
		if (isnew) {
			TileRangeScroll tileRangeScroll = new TileRangeScroll(beginLevel, bbox, grid);
			tileRangeScroll.init();
			this.filterAndSaveGrids(tileRangeScroll);
		}
		// Each call returns only after all of its level's grids finish, so levels never overlap;
		// an exception stops the remaining levels.
		for (int i = beginLevel + 1; i <= endLevel; i++) {
			logger.info("produce level --" + i + " grids...");
			Integer filterLevel = null;
			// The cell's filter level reaches the scroll only when isSameFilter() is false.
			if (!this.layoutCell.isSameFilter()) {
				filterLevel = this.layoutCell.getFilterLevel();
			}
			TileLayoutScroll scroll = new TileLayoutScroll(i, grid, this.tileSaver, filterLevel, true);
			scroll.init();
			this.filterAndSaveGrids(scroll);
		}
	}

	/**
	 * 切割网格，过滤无数据网格、已处理过的网格，最后将网格入库
	 *
	 * @param scroll
	 * @throws TileCutProduceException
	 * @throws TaskCancelException
	 */
	private void filterAndSaveGrids(ITileScroll scroll) throws TileCutProduceException, TaskCancelException {
		long startMillis = System.currentTimeMillis();
		int nTotal = scroll.getCount().intValue(); // 这里返回的是网格数，未经过过滤无数据的网格
		String msg = " L-" + scroll.getLevel() + " 网格数大约 : " + nTotal;
		log(msg);

		// Example: 1000 grids give a step of 100; up to 19 grids give 1, which turns off progress
		// output in both the reporter and the workers.
		final int nPercent10 = nTotal > 10 ? (nTotal / 10) : 1;
		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info(Log4jUtil.MARKER_DIAG, "{} 级预计有 {} 个瓦片", scroll.getLevel(), nTotal);
		}

		final AtomicLong nFinished = new AtomicLong(0); // 已经完成切割的瓦片数（如果有过滤条件，是经过过滤的）
		final AtomicLong nRealTileCount = new AtomicLong(0); // 实际切碎的瓦片数
		// Last tenth reported by the scheduled task, so it logs only when progress crosses into a
		// new tenth.
		final AtomicLong lastPct = new AtomicLong( 0);

		ScheduledFuture future = this.logPool.scheduleWithFixedDelay(() -> {
			if (error || cancel) {
				return;
			}
			if (nPercent10 > 1) {
				// Example: with step 100 and 350 finished, 350/100 = 3 exceeds lastPct 0, so 3 is
				// stored and a line is logged; a later run at 380 stays quiet.
				if ((nFinished.get() / nPercent10) > lastPct.get()) {
					lastPct.updateAndGet(oldVal -> (nFinished.get() / nPercent10));

	                String logMsg = this.name + " ||创建框架:" + nFinished.get() + "/" + nTotal;
	                this.log(logMsg);
				}
			}
		}, 2, 60, TimeUnit.SECONDS);

		List<CompletableFuture<Void>> futures = new ArrayList<>();
		while (scroll.hasNext()) {
			final TileLayout layout = scroll.next();
			final GridExtent extent = layout.getExtent();
			String extraFilter = layout.getExtraFilter();
			final TileCutOptions options = new TileCutOptions();
			options.setExtraSqlFilter(extraFilter);
			options.setStart(0);
			options.setLimit(1);

			// After an error or cancel, the remaining grids are drained from the scroll without
			// being submitted.
			if (error || cancel) {
				continue;
			} else {
				// Exceptions are caught inside the task, so every future completes normally and
				// the join below does not throw for a failed grid.
				CompletableFuture<Void> cutFuture = CompletableFuture.runAsync(() -> {
					try {
						List<TileLayout> layouts;
						boolean isSameFilter = layoutCell.isSameFilter();
						boolean bNeedCut;
						if (isSameFilter) {
							// 已处理过的瓦片不再切碎
							bNeedCut = !tileSaver.hasRecord(extent, null, false); // 查询时，不需要带过滤条件
						} else {
							bNeedCut = !tileSaver.hasRecord(extent, layoutCell.getFilterLevel(), true); // 查询时，需要带过滤条件
						}

						if (bNeedCut) {
							layouts = layoutCell.cut(extent, options);

							send(layouts);
							// Any non-null list counts as a real grid, even an empty one, which
							// send() then skips.
							final boolean isGridHasData = null != layouts;
							if (isGridHasData) {
								nRealTileCount.incrementAndGet();
							}
						}

						nFinished.incrementAndGet(); // 完成数目增1
						if (nPercent10 > 1 && 0 == (nFinished.get() % nPercent10)) {
							logger.info(Log4jUtil.MARKER_DIAG, "==>第{}级预制框架大约进度：{}%", extent.getLevel(), nFinished.get() * 100 / nTotal);
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error(e.getMessage(), e);
						error = true;
						this.e = e;
					}
				}, this.executor);
				futures.add(cutFuture);
			}
		}
		// Waits for every submitted grid; with none submitted, allOf completes at once.
		CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
		future.cancel(true);

		// 统计实际网格数
		long nRealCount = nRealTileCount.get();
		if (Log4jUtil.isDiagnoseEnable()) {
			logger.info(Log4jUtil.MARKER_DIAG, "{} 级实际有 {} 个瓦片待处理", scroll.getLevel(), nRealCount);
		}

		if ((!error) && (!cancel)) {
			// A level with no real grids completes without a log line.
			if (nRealCount > 0) {
				long endMillis = System.currentTimeMillis();
				msg = " 完成第" + scroll.getLevel() + "层网格框架构建，实际网格数：" + nRealCount + "，耗时: " + (endMillis - startMillis) + "ms";
				log(msg);
			}
		} else {
			// Cancel takes precedence over a recorded error. cancel() creates e again, since a grid
			// that failed after the cancel may have replaced the exception it stored.
			if (cancel) {
				cancel();
				throw (TaskCancelException) this.e;
			}
			logger.error(this.e.getMessage(), this.e);
			// Only the stored exception's message goes into the new exception; its stack is logged
			// just before.
			throw new TileCutProduceException(e.getMessage());
		}
	}

	@Override
	public void cancel() {
		this.cancel = true;
		String msg = "任务在瓦片框架构建阶段被取消";
		String log = this.name + msg;
		this.e = new TaskCancelException(log);
	}

	@Override
	public <T> void send(List<T> data) {
		// Null or empty cut results write nothing; otherwise the whole list is stored in one call
		// with the encoder.
		if (data == null || data.isEmpty()) {
			return;
		}
		this.tileSaver.save(data, this.encoder);
	}

	@Override
	public void setLogger(ITaskLogger cutLogger) {
		this.cutLogger = cutLogger;
	}

	public void setGrid(IGridSystem grid) {
		this.grid = grid;
	}

	public boolean isUtfgrid() {
		return isUtfgrid;
	}

	/**
	 * 是否为utfgrid生产
	 * @param utfgrid
	 */
	public void setUtfgrid(boolean utfgrid) {
		isUtfgrid = utfgrid;
	}
}
