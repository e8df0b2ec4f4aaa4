/*
 * Iterates over the tile keys stored for one level in an in-memory map from level to key set,
 * turning each "x_y_level" key into a TileLayout with no layer filter through the grid system.
 * Initialization is lazy: hasNext, next and getCount call init on first use, which takes the set's
 * size and one iterator that later calls reuse. next returns null both at the end and for a key
 * that fails to parse, so callers should test hasNext rather than null.
 */
package com.gartalix.tiledispatch.consumer.scroll;

import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于内存HashMap的瓦片迭代器实现
 */
public class HashMapTileScroll implements ITileScroll {

    protected Logger logger = LoggerFactory.getLogger(HashMapTileScroll.class);

    private int level;
    private IGridSystem grid;
    private Map<Integer, Set<String>> tileKeyMap;
    private Iterator<String> iterator;
    private long count = 0;
    /**
     * Set once by init; release does not clear it, so a released scroll is never re-initialized.
     */
    private boolean init = false;

    public HashMapTileScroll(int level, IGridSystem grid, 
                             Map<Integer, Set<String>> tileKeyMap) {
        this.level = level;
        this.grid = grid;
        this.tileKeyMap = tileKeyMap;
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        
        // 获取当前级别的瓦片key集合
        Set<String> tileKeys = tileKeyMap.get(level);
        // A level absent from the map is treated as an empty set: count 0 and hasNext false.
        if (tileKeys == null) {
            tileKeys = new HashSet<>();
            logger.warn("级别 {} 在瓦片映射表中未找到数据", level);
        }
        
        count = tileKeys.size();
        iterator = tileKeys.iterator();
        init = true;
        
        logger.info("HashMapTileScroll 初始化完成 - 级别: {}, 瓦片数: {}", 
                   level, count);
    }

    @Override
    public boolean hasNext() {
        if (!init) {
            init();
        }
        // iterator is null only after release, which makes the scroll report no more tiles.
        return iterator != null && iterator.hasNext();
    }

    @Override
    public TileLayout next() {
        if (!init) {
            init();
        }
        
        if (iterator != null && iterator.hasNext()) {
            String tileKey = iterator.next();
            return getGridExtentByTileKey(tileKey);
        }
        
        return null;
    }

    @Override
    public Long getCount() {
        if (!init) {
            init();
        }
        return count;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void release() {
        // HashMap实现无需特殊释放资源
        iterator = null;
    }

    /**
     * 根据瓦片key获取GridExtent
     * @param tileKey 瓦片key，格式：x_y_level
     * @return TileLayout对象
     */
    private TileLayout getGridExtentByTileKey(String tileKey) {
        try {
            String[] parts = tileKey.split("_");
            // A key such as "3_5" is rejected here and yields null.
            if (parts.length != 3) {
                logger.error("无效的瓦片key格式: {}", tileKey);
                return null;
            }
            
            int x = Integer.parseInt(parts[0]);
            int y = Integer.parseInt(parts[1]);
            // The level comes from the key itself, not from this.level; getExtent takes level
            // first, then x and y.
            int level = Integer.parseInt(parts[2]);
            
            // 使用IGridSystem获取GridExtent
            GridExtent gridExtent = grid.getExtent(level, x, y);
            return new TileLayout(gridExtent, null);
        } catch (Exception e) {
            logger.error("解析瓦片key失败: {}, 错误: {}", tileKey, e.getMessage());
            return null;
        }
    }
}
