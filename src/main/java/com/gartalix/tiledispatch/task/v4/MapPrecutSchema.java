/*
 * Plans a pre-cut by level. prepare stores the service, extent and level range, then builds one
 * initialized TileRangeScroll per level, switching to the projected grid and extent when
 * projection is enabled. getScroll hands those scrolls out by level. analyzeFilters gathers every
 * layer's base and label filters per level into LayerFilterSchema objects, passes them to a
 * TileOptimizer, and records whether all levels share the same filters. prepare must run first,
 * since both other steps read the service and levels it stores.
 */
package com.gartalix.tiledispatch.task.v4;

import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.gis.vector_cut.screenloction.cellv4.LayerFilterSchema;
import com.gartalix.gis.vector_cut.screenloction.cellv4.TileOptimizer;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.ProjConfigBean;
import com.gartalix.service.config.vector_service.ProjectedMapInfo;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.service.config.vector_service.layer.Label;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileRangeScroll;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务的切图规划
 */
public class MapPrecutSchema {

  private static Logger logger = LoggerFactory.getLogger(MapPrecutSchema.class);

  private IVectorService mapService;

  private int startLevel;

  private int endLevel;

  private String bbox;

  // 各层级的瓦片范围
  private Map<Integer, ITileScroll> levelLayouts = null;

  public MapPrecutSchema() {
  }

  /**
   * The Integer levels are unboxed, so a null level throws a NullPointerException.
   */
  public void prepare(IVectorService mapService, String bbox, Integer beginLevel, Integer endLevel) {
    this.mapService = mapService;
    this.bbox = bbox;
    this.startLevel = beginLevel;
    this.endLevel = endLevel;
    this.produceLayoutGrids();
  }

  private void produceLayoutGrids() {
    IGridSystem grid = mapService.getGridTree();
    // 切图范围，默认为配置的范围
    String mapExtent = this.bbox;
    TileRangeScroll gridsCursor = null;
    // LinkedHashMap keeps the levels in ascending insertion order, and each call replaces any
    // earlier plan.
    this.levelLayouts = new LinkedHashMap<>();
    ProjConfigBean projConf = mapService.getProjConfig();//投影配置决定切图的格网和范围
    // With projection on, both grid and extent come from the projected metadata, and the bbox
    // passed to prepare is not used.
    if (projConf != null && projConf.isProject) {//开启了投影的
      ProjectedMapInfo projectMeta = mapService.getProjectedMeta();
      grid = projectMeta.getGridTree();
      mapExtent = projectMeta.getBbox();
    }


    logger.info("build layout grids, level: {}~{}", startLevel, endLevel);

    for (int level = startLevel; level <= endLevel; level++) {
      gridsCursor = new TileRangeScroll(level, mapExtent, grid);
      // Each scroll is initialized now, so getCount is available to callers such as the stage
      // planner.
      gridsCursor.init();
      this.levelLayouts.put(level, gridsCursor);
      if (Log4jUtil.isDiagnoseEnable()) {
        logger.info("level {} grids count: {}", level, gridsCursor.getCount());
      }
    }
  }

  /**
   * 瓦片范围细化，当前不做处理
   *
   * @param optm         瓦片优化器
   * @param isResumeTask 是否为恢复的任务
   */
  public void refineGrids(TileOptimizer optm, boolean isResumeTask) {
  }

  /**
   * Returns null for a level outside startLevel..endLevel.
   */
  public ITileScroll getScroll(int level) {
    return this.levelLayouts.get(level);
  }


  @SuppressWarnings("unchecked")
  public void analyzeFilters(TileOptimizer optm) {
    Map<String, ILayer> layers = mapService.getLayerMap();
    Map<String, LayerFilterSchema> filtersMap = new HashMap<>();
    for (ILayer layer : layers.values()) {
      String layerName = layer.getId();
      Boolean hasLabel = layer.isHaveLabel();
      Label layerLabel = layer.getLabel();
      LayerFilterSchema filterSchema = new LayerFilterSchema();
      filterSchema.layerName = layerName;
      for (int i = this.startLevel; i <= this.endLevel; i++) {
        // Levels a layer does not configure leave their array entries untouched; the arrays are
        // indexed by absolute level number.
        ILayerLevel llevel = layer.getLevelMap().get(i);
        if (null != llevel) {
          String currLevelFilter = llevel.getFilterExpression();
          filterSchema.baseFilters[i] = currLevelFilter;
          // hasLabel is unboxed here, so a null from isHaveLabel throws. The label filter is
          // looked up by the level as a string, e.g. "7".
          if (hasLabel && null != layerLabel) {
            String currLevelLabelFilter = layerLabel.getFilterAtLevel(String.valueOf(i));
            filterSchema.labelFilters[i] = currLevelLabelFilter;
          }
        }
      }
      // Keyed by layer id, so a later layer with the same id replaces an earlier one.
      filtersMap.put(layerName, filterSchema);
    }
    optm.setLayerFilters(filtersMap);
    // The same-filter check runs over the whole range, and the result is stored on the optimizer.
    boolean allSame = optm.isSameFilterAtLevels(this.startLevel, this.endLevel);
    optm.setAllLayerSameFilter(allSame);
  }

  public void release() {
    // Calling release before prepare is a no-op.
    if (null == this.levelLayouts) {
      return;
    }
    this.levelLayouts.clear();
  }

}
