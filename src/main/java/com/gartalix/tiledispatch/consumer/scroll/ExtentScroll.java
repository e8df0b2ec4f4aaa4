/*
 * Walks the tile index cells of one grid level that cover a bounding box, or the grid's whole
 * extent when no box is given, and hands out each cell as a TileLayout with no layer filter.
 * init() turns the box corners into column and row ranges, and must run before hasNext, next or
 * getCount; until then every range is zero, so hasNext returns false. next() moves the cursor
 * along X and wraps to the next row through goNextRow.
 */
package com.gartalix.tiledispatch.consumer.scroll;

import com.gartalix.spatial.grid.Grid;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.producer.cell.TileLayout;

import java.util.Map;

public class ExtentScroll implements ITileScroll {

  /**
   * Guards init() so the ranges and cursor are set only once.
   */
  protected boolean init = false;

  // X 方向范围
  private int beginX;
  /**
   * End indexes are exclusive: hasNext needs the cursor below both ends.
   */
  private int endX;
  // Y 方向范围
  private int beginY;
  private int endY;

  // 网格点位信息
  private Grid grid;
  // 网格点位位移信息
  private int currentX;
  /**
   * Cursor of the next cell to hand out; X moves fastest and Y moves one step per row.
   */
  private int currentY;

  private int level;
  /**
   * Comma-separated "left,bottom,right,top", in the order init() parses it.
   */
  private String bbox;


  public ExtentScroll(int level, String bbox, Grid grid) {
    this.grid = grid;
    currentX = this.beginX;
    currentY = this.beginY;
    this.level = level;
    this.bbox = bbox;
  }

  /**
   * 各种变量初始化
   */
  public void init() {
    if (this.init) {
      return;
    }
    double beginResolution = this.grid.getResolution(level);
    if (bbox != null) {
      String[] boxs = bbox.split(",");
      double left = Double.valueOf(boxs[0]);
      double bottom = Double.valueOf(boxs[1]);
      double right = Double.valueOf(boxs[2]);
      double top = Double.valueOf(boxs[3]);

      // Begin indexes are truncated and end indexes rounded up, so a tile only partly inside the
      // box is still included. Example: calculateX gives 3.4 for left and 7.2 for right, so beginX
      // is 3 and endX is 8, covering columns 3 to 7. Top gives the first row and bottom the end
      // row.
      this.beginX = (int) this.grid.calculateX(beginResolution, left);
      this.beginY = (int) this.grid.calculateY(beginResolution, top);
      this.endX = (int) Math.ceil(this.grid.calculateX(beginResolution, right));
      this.endY = (int) Math.ceil(this.grid.calculateY(beginResolution, bottom));

      this.currentX = this.beginX;
      this.currentY = this.beginY;
    } else {
      this.beginX = (int) this.grid.calculateX(beginResolution, this.grid.getMinX());
      this.beginY = (int) this.grid.calculateY(beginResolution, this.grid.getMaxY());
      this.endX = (int) Math.ceil(this.grid.calculateX(beginResolution, this.grid.getMaxX()));
      this.endY = (int) Math.ceil(this.grid.calculateY(beginResolution, this.grid.getMinY()));
      this.currentX = this.beginX;
      this.currentY = this.beginY;
    }


    this.init = true;
  }

  /**
   * The arguments are not read; the test is the same as in hasNext().
   */
  public synchronized boolean hasNext(boolean logQueries, Map<String, Integer> batchSize) {
    if (currentX < endX && currentY < endY) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean hasNext() {
    if (currentX < endX && currentY < endY) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * 需要处理的网格信息
   *
   * @return 网格信息
   */
  public synchronized TileLayout next() {
    // The extent is taken before the cursor moves, so the first call returns (beginX, beginY).
    GridExtent gridExtent = this.grid.getExtent(level, currentX, currentY);
    currentX = currentX + 1;
    // Past the last column the cursor wraps; once currentY reaches endY, hasNext returns false.
    if (currentX >= endX) {
      this.goNextRow();
    }

    return new TileLayout(gridExtent, null);
  }

  /**
   * 转移X与Y坐标
   */
  private synchronized void goNextRow() {
    currentX = this.beginX;
    currentY = currentY + 1;
  }

  @Override
  public Long getCount() {
    // The long casts keep the product from overflowing int. Example: 200 columns by 100 rows gives
    // 20000.
    return ((long) endY - beginY) * ((long) endX - beginX);
  }

  @Override
  public int getLevel() {
    return this.level;
  }

  @Override
  public void release() {
  }

}
