/*
 * Builds the tile framework level by level and saves it through MongoTileSaver. produce() first
 * walks a starting level by extent (ExtentScroll), then builds each following level up to
 * beginLevel - 1 from the parent records already saved (TileSaverScroll). For each cell the
 * private produce(scroll) submits an executor task that checks hasRecord and, if no record exists,
 * cuts the cell with layoutCell and saves the result through send. A semaphore makes each level
 * wait for all its tasks, because the next level's scroll reads what this level saved. The error,
 * cancel and e fields are shared with the tasks; they stop further submissions and are rethrown
 * once the level is done.
 */
package com.gartalix.tiledispatch.producer;

import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.spatial.grid.Grid;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ExtentScroll;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileSaverScroll;
import com.gartalix.tiledispatch.exception.ProduceException;
import com.gartalix.tiledispatch.exception.TileCutProduceException;
import com.gartalix.tiledispatch.producer.abstractclass.AbstractTileProducer;
import com.gartalix.tiledispatch.producer.cell.ITileLayoutCell;
import com.gartalix.tiledispatch.producer.cell.TileLayout;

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
 * 瓦片框架生产者：逐级构建网格框架并保存到 mongodb。
 *
 */
public class TileMongoProducer extends AbstractTileProducer {


  private MongoTileSaver tileSaver;
  private ITileLayoutCell<GridExtent, List> layoutCell;


  protected IDocumentEncoder encoder;

  private static Logger logger = LoggerFactory.getLogger(TileMongoProducer.class);


  public TileMongoProducer(ITileLayoutCell tileLayoutCell,
                           MongoTileSaver tileSaver, ExecutorService executor, int beginLevel,
                           int endLevel, Grid grid, String bbox, String name,
                           IDocumentEncoder encoder) {
    this.tileSaver = tileSaver;
    this.layoutCell = tileLayoutCell;
    this.executor = executor;
    this.grid = grid;
    this.name = name;
    this.beginLevel = beginLevel;
    this.endLevel = endLevel;
    // An empty or null bbox falls back to the grid's own box, which produce() compares against.
    this.bbox = StringUtils.isNotEmpty(bbox) ? bbox : grid.getBBox();
    this.encoder = encoder;
  }


  @Override
  public void init() {
    if (this.init) {
      return;
    }
    this.tileSaver.init();
    this.layoutCell.init();
    this.init = true;
  }

  @Override
  public void produce() throws ProduceException, TaskCancelException {
    try {
      this.layoutCell.setFilterLevel(this.beginLevel);
      // A full-grid box starts at the grid's begin level; otherwise only level beginLevel - 1 is
      // walked, by extent. Example: beginLevel 8 with grid begin level 0 walks level 0 by extent,
      // then levels 1 to 7 by scroll; a smaller box walks only level 7, and the loop in _produce
      // does not run.
      Integer startLevel = this.beginLevel - 1;
      if (this.grid.getBBox().equalsIgnoreCase(this.bbox)) {
        startLevel = this.grid.getBeginLevel();
      }
      this._produce(this.bbox, startLevel, this.beginLevel - 1,true);
    } catch (TileCutProduceException | TaskCancelException e) {
      e.printStackTrace();
      this.e = e;
      this.error = true;
      throw e;
    }
  }

  public void _produce(String bbox, int beginLevel, int endLevel,boolean isnew)
      throws TileCutProduceException, TaskCancelException {

    // With isnew false, no extent walk runs, so the scroll levels rely on records already saved.
    if (isnew) {
      ExtentScroll extentScroll = new ExtentScroll(beginLevel, bbox, (Grid) this.grid);
      extentScroll.init();
      this.produce(extentScroll);
    }


    for (int i = beginLevel + 1; i <= endLevel; i++) {
      logger.info("produce next level grids...");
      Integer filterLevel = null;
      // The scroll gets a filter level only when the layout cell reports a different filter.
      if (!this.layoutCell.isSameFilter()) {
        filterLevel = this.layoutCell.getFilterLevel();
      }
      TileSaverScroll scroll = new TileSaverScroll(i, (Grid) this.grid, this.tileSaver, filterLevel,
          true);
      scroll.init();
      this.produce(scroll);
    }
  }

  private void produce(ITileScroll scroll) throws TileCutProduceException, TaskCancelException {
    long startMillis = System.currentTimeMillis();
    // The estimate drives the progress figures and the number of permits the wait takes.
    int nTotal = scroll.getCount().intValue();
    String msg = " 构建第" + scroll.getLevel() + "层网格,  大约个数 : " + nTotal;
    String log = this.name + msg;
    this.log(log);

    // Progress step of a tenth of the estimate: 1000 gives 100. Estimates of 10 or less give 1,
    // and the check in the task then suppresses percentage logs.
    int nPercent10 = nTotal > 10 ? nTotal / 10 : 1;

    if (Log4jUtil.isDiagnoseEnable()) {
      logger.info(Log4jUtil.MARKER_DIAG,"{} 级预计有 {} 个瓦片", scroll.getLevel(), nTotal);
    }

    // Released exactly once per cell the scroll yields, whether the cell was run, skipped or
    // failed. The padding after the loop covers cells the estimate expected but the scroll never
    // yielded, and the wait takes a permit for every yielded or padded cell, so cells past the
    // estimate are waited for too.
    Semaphore count = new Semaphore(0);

    AtomicLong nFinished = new AtomicLong(0);
    AtomicLong nRealTileCount = new AtomicLong(0);

    // Progress is logged every 5 s, after a 2 s delay, until the future is cancelled after the
    // wait.
    ScheduledFuture future = this.logPool.scheduleWithFixedDelay(() -> {
      if (this.error || this.cancel) {
        return;
      }
      String logMsg = this.name + " ||创建框架:" + nFinished.get() + "/" + nTotal;

      this.log(logMsg);

    }, 2, 5, TimeUnit.SECONDS);
    int index = 0;

    while (scroll.hasNext()) {
      TileLayout layout = scroll.next();

      GridExtent extent = layout.getExtent();
      String extraFilter = layout.getExtraFilter();
      TileCutOptions options = new TileCutOptions();
      options.setExtraSqlFilter(extraFilter);
      options.setStart(0);
      options.setLimit(1);
      if (extent.getLevel() < 4) {
        extent.getWkt();
      } else {
        extent.getExtentByBuffer(5).getWkt();
      }

      // After an error or cancel, no new tasks are submitted, but a permit is still released so
      // the wait can return.
      if (!this.error && !this.cancel) {
        executor.execute(() -> {

          // Checked again because another task may have failed, or cancel() may have run, after
          // this one was submitted.
          if (this.error || this.cancel) {
            count.release();
            return;
          }

          try {
            boolean isSameFilter = this.layoutCell.isSameFilter();
            boolean bNeedCut = false;
            if (isSameFilter) {
              // When the filters differ, the record check uses the cell's filter level.
              bNeedCut = !this.tileSaver.hasRecord(extent, null, false);
            } else {
              bNeedCut = !this.tileSaver
                  .hasRecord(extent, this.layoutCell.getFilterLevel(), true);
            }
            if (bNeedCut) {
              List<TileLayout> layouts = layoutCell.cut(extent, options);
              send(layouts);

              // Counts every cell whose cut returned a list, even an empty one; send skips null
              // and empty lists.
              boolean isGridHasData = null != layouts;
              if (isGridHasData) {
                nRealTileCount.incrementAndGet();
              }
            }
            nFinished.incrementAndGet();

            if (nPercent10 > 1 && 0 == (nFinished.get() % nPercent10)) {
              // With an estimate of 1000, this logs at 100, 200 and so on finished cells, as 10%,
              // 20% and so on.
              logger.info(Log4jUtil.MARKER_DIAG,"==>第{}级预制瓦片大约进度：{}%",extent.getLevel(),nFinished.get()*100L/nTotal);
            }

          } catch (Exception e) {
            e.printStackTrace();
            this.error = true;
            this.e = e;
          }
          // Also reached after a failure, so the wait cannot hang on a failed task.
          count.release();
        });
      } else {
        count.release();
      }
      index++;
    }
    // 实际网格数少于预计个数时，补齐计数
    int deviation = nTotal - index;
    // A negative deviation, meaning more cells than estimated, releases nothing here.
    for (int i = 0; i < deviation; i++) {
      count.release();
    }
    try {
      // Example: an estimate of 1000 and 960 yielded cells gives 960 task releases plus 40 padding
      // releases, and 1000 permits are taken; 1040 yielded cells give 1040 releases and 1040
      // permits taken.
      count.acquire(Math.max(nTotal, index));
    } catch (InterruptedException e) {
      e.printStackTrace();
      future.cancel(true);
      throw new TileCutProduceException(e);
    }
    if (future != null) {
      future.cancel(true);
    }
    long nRealCount = nRealTileCount.get();

    if (Log4jUtil.isDiagnoseEnable()) {
      logger.info(Log4jUtil.MARKER_DIAG,"{} 级实际有 {} 个瓦片待处理", scroll.getLevel(), nRealCount);
    }

    // The summary is logged only when the level finished without error or cancel.
    if (!this.error && !this.cancel) {
      long endMillis = System.currentTimeMillis();
      msg = " 完成第" + scroll.getLevel() + "层网格框架构建，待切网格个数：" + nRealCount + "，耗时: " + (endMillis - startMillis) + "ms";
      log = this.name + msg;
      this.log(log);
    } else {
      if (this.cancel) {
        // On cancel, this rethrows the exception set in cancel(), set again here since a cell that
        // failed after the cancel may have replaced it. Other errors are rethrown with only their
        // message.
        cancel();
        throw (TaskCancelException) this.e;
      } else {
        throw new TileCutProduceException(this.e.getMessage());
      }
    }
  }

  @Override
  public void cancel() {
    this.cancel = true;
    String msg = "任务在瓦片框架构建阶段被取消";
    String log = this.name + msg;
    // The exception is stored in e so that produce(scroll) can throw it at the end of the level.
    this.e = new TaskCancelException(log);
  }

  @Override
  public <T> void send(List<T> data) {
    // Null or empty cut results are not passed to the saver.
    if (data == null || data.isEmpty()) {
      return;
    }

    this.tileSaver.save(data, this.encoder);

  }

  @Override
  public void setLogger(ITaskLogger cutLogger) {
    this.cutLogger = cutLogger;
  }

  public void setGrid(Grid grid) {
    this.grid = grid;
  }
}
