/*
 * Walks every tile of one level inside a bounding box, or inside the grid's whole extent when no
 * box is given. init turns the box edges into a column range and a row range using the grid's
 * resolution for that level. next then hands out tiles row by row as TileLayouts with no extra
 * filter. hasNext, next and getCount all read ranges that init sets, and a second init call does
 * nothing.
 */
package com.gartalix.tiledispatch.consumer.scroll;

import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileRangeScroll implements ITileScroll {
    private static Logger logger = LoggerFactory.getLogger(TileRangeScroll.class);

    protected boolean init = false;
    private int beginX;
    private int endX;
    private int beginY;
    private int endY;
    private IGridSystem grid;
    private int currentX;
    private int currentY;
    private int level;
    private String bbox;

    public TileRangeScroll(int level, String bbox, IGridSystem grid) {
        this.grid = grid;
        this.currentX = this.beginX;
        this.currentY = this.beginY;
        this.level = level;
        this.bbox=bbox;
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        // Begin indices are truncated and end indices rounded up, so partly covered tiles are
        // included and the end index is exclusive. For example, if left maps to 2.3 and right to
        // 5.1, then beginX is 2, endX is 6, and columns 2 to 5 are walked.
        double levelReso = this.grid.getResolution(this.level);
        if(null!=bbox){
            // 计算裁剪范围
            // bbox 格式为 minx,miny,maxx,maxy  左下右上
            String[] boxs = bbox.split(",");
            double left=Double.valueOf(boxs[0]);
            double bottom=Double.valueOf(boxs[1]);
            double right=Double.valueOf(boxs[2]);
            double top=Double.valueOf(boxs[3]);
            this.beginX = (int) this.grid.calculateX(levelReso,left);
            // Rows run from the top edge down to the bottom edge, so top gives beginY and bottom
            // gives endY.
            this.beginY = (int) this.grid.calculateY(levelReso,top);
            this.endX = (int) Math.ceil(this.grid.calculateX(levelReso,right));
            this.endY = (int) Math.ceil(this.grid.calculateY(levelReso,bottom));
            this.currentX = this.beginX;
            this.currentY = this.beginY;
        }else{
            this.beginX = (int) this.grid.calculateX(levelReso,this.grid.getMinX());
            this.beginY = (int) this.grid.calculateY(levelReso,this.grid.getMaxY());
            this.endX = (int) Math.ceil(this.grid.calculateX(levelReso, this.grid.getMaxX()));
            this.endY = (int) Math.ceil(this.grid.calculateY(levelReso, this.grid.getMinY()));
            this.currentX = this.beginX;
            this.currentY = this.beginY;
        }
        this.init = true;
        if(Log4jUtil.isDiagnoseEnable()){
            logger.info("根据数据范围：[{}]，计算得出瓦片编号范围：Z:{}, X:[{}~{}], Y:[{}~{}]",bbox,this.level,this.beginX,this.endX,this.beginY,this.endY);
        }

    }

    /**
     * Ignores both arguments and answers exactly as hasNext() does.
     */
    synchronized public boolean hasNext(boolean logQueries, Map<String, Integer>batchSize) {
        if (this.currentX < this.endX && this.currentY < this.endY) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasNext() {
        if (this.currentX < this.endX && this.currentY < this.endY) {
            return true;
        }
        return false;
    }

    @Override
    synchronized public TileLayout next() {
        GridExtent gridExtent = this.grid.getExtent(this.level,
            this.currentX, this.currentY);
        this.currentX++;
        // Reaching endX wraps to the next row; after the last row currentY equals endY, which
        // makes hasNext false.
        if (this.currentX >= this.endX) {
            this.goNextRow();
        }
        return new TileLayout(gridExtent, null);
    }

    synchronized private void goNextRow() {
        this.currentX = this.beginX;
        this.currentY++;
    }

    @Override
    public Long getCount() {
        // Columns times rows, widened to long before multiplying; X 2..5 and Y 1..3 give 4 × 3 =
        // 12.
        return ((long) this.endY - this.beginY) * ((long) this.endX - this.beginX);
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    @Override
    public void release() {
    }

}
