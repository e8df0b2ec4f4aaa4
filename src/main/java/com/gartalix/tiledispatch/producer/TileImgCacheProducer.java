/*
 * Builds the tile frame for a raster image cache level by level and saves each cut grid through a
 * MongoTileSaver. produce() derives a level range from the configured levels. _produce() scrolls
 * the first level from the bounding box and each later level through a scroll that is given the
 * saver. The private produce(ITileScroll) hands each grid to the executor, skipping grids the
 * saver already records. Workers, the progress reporter and cancel() share the inherited error,
 * cancel and e fields, and each level waits on a semaphore for all its grids before the next
 * begins.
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

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 栅格一站纵切结果入库
 */
public class TileImgCacheProducer extends AbstractTileProducer {
    /**
     * Used to check whether a grid already has a record and to store cut results; it is also
     * handed to every TileLayoutScroll.
     */
    private MongoTileSaver tileSaver;
    /**
     * Assigned from the constructor's raw parameter; cut(extent, options) yields the layouts saved
     * for a grid, and its filter settings decide how existing records are looked up.
     */
    private ITileLayoutCell<GridExtent, List> layoutCell;
    protected IDocumentEncoder encoder;
    private static Logger logger = LoggerFactory.getLogger(TileImgCacheProducer.class);

    public TileImgCacheProducer(ITileLayoutCell tileLayoutCell, MongoTileSaver tileSaver,
                                ExecutorService executor, int beginLevel, int endLevel,
                                IGridSystem grid, String bbox, String name, IDocumentEncoder encoder) {
        this.tileSaver = tileSaver;
        this.layoutCell = tileLayoutCell;
        this.executor = executor;
        this.grid = grid;
        this.name = name;
        this.beginLevel = beginLevel;
        this.endLevel = endLevel;
        // grid.getBBox() is called only when bbox is null or empty, so a given bbox takes
        // precedence.
        this.bbox = StringUtils.isNotEmpty(bbox) ? bbox : grid.getBBox();
        this.encoder = encoder;
    }

    @Override
    public void init() {
        // The flag is set only after both init calls return, so repeat calls skip the work and a
        // failing init leaves the flag false.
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
            layoutCell.setFilterLevel(beginLevel);
            // Example: levels 5 to 8 give from 4 and to 7, so level 4 is scrolled from the bbox
            // and levels 5, 6 and 7 through layout scrolls; levels 5 and 5 give from 4 and to 5.
            int from = beginLevel - 1;
            int to = beginLevel == endLevel ? endLevel : endLevel - 1;
            this._produce(bbox, from, to, true);

        } catch (TileCutProduceException | TaskCancelException e) {
            e.printStackTrace();
            this.e = e;
            this.error = true;
            throw e;
        }
    }

    /**
     * With isnew the first level is scrolled over the bbox, then levels beginLevel+1 to endLevel
     * inclusive use a TileLayoutScroll; the loop does nothing when endLevel is not above
     * beginLevel, and an exception stops all later levels.
     */
    public void _produce(String bbox, int beginLevel, int endLevel, boolean isnew)
            throws TileCutProduceException, TaskCancelException {
        if (isnew) {
            TileRangeScroll tileRangeScroll = new TileRangeScroll(beginLevel, bbox, grid);
            tileRangeScroll.init();
            this.produce(tileRangeScroll);
        }
        for (int i = beginLevel + 1; i <= endLevel; i++) {
            logger.info("produce next level grids...");
            Integer filterLevel = null;
            // The cell's filter level reaches the scroll only when isSameFilter() is false;
            // otherwise the scroll gets null.
            if (!this.layoutCell.isSameFilter()) {
                filterLevel = this.layoutCell.getFilterLevel();
            }
            TileLayoutScroll scroll = new TileLayoutScroll(i, grid, this.tileSaver, filterLevel, true);
            scroll.init();
            this.produce(scroll);
        }
    }

    private void produce(ITileScroll scroll) throws TileCutProduceException, TaskCancelException {
        long startMillis = System.currentTimeMillis();
        // The count is narrowed to int and serves as the expected grid count for progress output
        // and the semaphore wait.
        int nTotal = scroll.getCount().intValue();
        String msg = " 构建第" + scroll.getLevel() + "层网格,  大约个数 : " + nTotal;
        String log = this.name + msg;
        log(log);

        // Example: 250 grids give a step of 25, logging 10% at 25 finished and 20% at 50; 15 grids
        // give a step of 1, which turns these progress logs off.
        final int nPercent10 = nTotal > 10 ? (nTotal / 10) : 1;
        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info(Log4jUtil.MARKER_DIAG, "{} 级预计有 {} 个瓦片", scroll.getLevel(), nTotal);
        }

        // A permit is released exactly once per grid the scroll yields, whether the grid is
        // skipped, cut or fails, and the wait takes one for every yielded or padded grid.
        final Semaphore count = new Semaphore(0); // 倒计时器
        final AtomicLong nFinished = new AtomicLong(0);      // 已经完成切割的瓦片数（如果有过滤条件，是经过过滤的）
        final AtomicLong nRealTileCount = new AtomicLong(0); // 实际切碎的瓦片数

        // Reports progress every 60 seconds after a 2 second delay. It stays quiet after an error
        // or cancel and is cancelled once the level completes or its wait is interrupted.
        ScheduledFuture future = logPool.scheduleWithFixedDelay(() -> {
            if (error || cancel) {
                return;
            }
            String logMsg = this.name + " ||创建图片缓存:" + nFinished.get() + "/" + nTotal;
            this.log(logMsg);
        }, 2, 60, TimeUnit.SECONDS);

        int index = 0;
        while (scroll.hasNext()) {
            final TileLayout layout = scroll.next();
            final GridExtent extent = layout.getExtent();
            String extraFilter = layout.getExtraFilter();
            // Each grid gets its own options: the layout's extra SQL filter with start 0 and limit
            // 1.
            final TileCutOptions options = new TileCutOptions();
            options.setExtraSqlFilter(extraFilter);
            options.setStart(0);
            options.setLimit(1);
            // After an error or cancel, remaining grids are not submitted but still release a
            // permit, so the wait below can finish.
            if (error || cancel) {
                count.release();
            }
            else {
                executor.execute(() -> {
                    // Checked again when the task runs, because error or cancel may have been set
                    // while it waited in the executor queue.
                    if ((!error) && (!cancel)) {
                        try {
                            List<TileLayout> layouts;
                            boolean isSameFilter = layoutCell.isSameFilter();
                            boolean bNeedCut = false;
                            // With the same filter the lookup ignores filter levels; otherwise it
                            // applies the cell's filter level. A grid already recorded is counted
                            // as finished without cutting.
                            if (isSameFilter) {
                                bNeedCut = !tileSaver.hasRecord(extent, null, false);
                            } else {
                                bNeedCut = !tileSaver.hasRecord(extent, layoutCell.getFilterLevel(), true);
                            }
                            if (bNeedCut) {
                                layouts = layoutCell.cut(extent, options);
                                send(layouts);
                                // Any non-null list counts as a real grid, even an empty one,
                                // which send() then skips.
                                final boolean isGridHasData = null != layouts;
                                if (isGridHasData) {
                                    nRealTileCount.incrementAndGet();
                                }
                            }

                            nFinished.incrementAndGet();  // 完成数目增1
                            if (nPercent10 > 1 && 0 == (nFinished.get() % nPercent10)) {
                            	logger.info(Log4jUtil.MARKER_DIAG, "==>第{}级图片缓存瓦片大约进度：{}%", extent.getLevel(), nFinished.get() * 100 / nTotal);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error(e.getMessage(), e);
                            error = true;
                            this.e = e;
                        }
                    }
                    count.release();
                });
            }
            index++;
        }
        // The scroll count is an estimate. If the scroll yields fewer grids, the missing
        // permits are released here so the wait does not block forever; if it yields more, the
        // wait takes a permit for each of them.
        int deviation = nTotal - index;
        for (int i = 0; i < deviation; i++) { // 补齐countDown
            count.release();
        }
        try {
            // Example: nTotal 100 with 90 yielded adds 10 releases and acquires 100; 110 yielded
            // adds none and acquires 110.
            count.acquire(Math.max(nTotal, index));
        } catch (InterruptedException e) {
            e.printStackTrace();
            future.cancel(true);
            throw new TileCutProduceException(e);
        }
        if (future != null) {
            future.cancel(true);
        }

        // 统计实际网格数
        long nRealCount = nRealTileCount.get();
        if (Log4jUtil.isDiagnoseEnable()) {
            logger.info(Log4jUtil.MARKER_DIAG, "{} 级实际有 {} 个瓦片待处理", scroll.getLevel(), nRealCount);
        }

        // The success log appears only when neither flag is set; otherwise the level ends by
        // throwing.
        if ((!error) && (!cancel)) {
            long endMillis = System.currentTimeMillis();
            msg = " 完成第" + scroll.getLevel() + "层网格框架构建，待切网格个数："+ nRealCount + "，耗时: " + (endMillis - startMillis) + "ms";
            log = name + msg;
            log(log);
        } else {
            // Cancel is checked before error. cancel() creates e again, since a grid that failed
            // after the cancel may have replaced the exception it stored.
            if (cancel) {
                cancel();
                throw (TaskCancelException) e;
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
        if (data == null || data.isEmpty()) {
            return;
        }
        // The diagnostic line names only the first element's grid key, chosen by its type.
        if (Log4jUtil.isDiagnoseEnable()) {
            if (data.get(0) instanceof GridExtent) {
                logger.info(Log4jUtil.MARKER_DIAG, "生产瓦片框架: " + ((GridExtent) data.get(0)).getKey());
            } else if (data.get(0) instanceof TileLayout) {
                logger.info(Log4jUtil.MARKER_DIAG, "生产瓦片框架: " + ((TileLayout) data.get(0)).getExtent().getKey());
            }
        }
        // The whole list is stored in one call with this producer's encoder.
        this.tileSaver.save(data, this.encoder);
    }

    @Override
    public void setLogger(ITaskLogger cutLogger) {
        this.cutLogger = cutLogger;
    }

    public void setGrid(IGridSystem grid) {
        this.grid = grid;
    }

}
