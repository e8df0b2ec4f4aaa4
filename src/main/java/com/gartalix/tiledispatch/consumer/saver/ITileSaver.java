/*
 * Declares the persistence contract for tile records: initialisation with or without a task
 * logger, saving items through a document encoder, setting begin and end times on grid extents,
 * reading and updating tile bytes by extent or by key, and removal and existence checks.
 */
package com.gartalix.tiledispatch.consumer.saver;

import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 保存栅格切片的持久层
 *
 */
public interface ITileSaver {
  void init(ITaskLogger logger);

  void init();

  <T> void save(List<T> data, IDocumentEncoder<T> encoder);
  <T> void saveItem(T data, IDocumentEncoder<T> encoder);
  void setEndTime(List<GridExtent> extents,long endTime);

  <T> void updateEndTimeAndSave(List<T> data, long endTime, IDocumentEncoder<T> encoder);
  void setBeginTime(List<GridExtent> extents,long beginTime);
  /**
   * The result maps a key string to tile bytes, and max is passed as a nullable Long.
   */
  Map<String, byte[]> getTiles(List<GridExtent> extents,Long max);
  Map<String, byte[]> getTiles(Set<String> extentKeys, Long max);
  void updateTiles(Map<String,byte[]> tiles);
  void remove(List<GridExtent> tiles);
  boolean hasRecord(GridExtent tile);
  boolean hasRecord(GridExtent tile,Long beginTime);
  void removeAndUpdateEndTime(GridExtent extent, Long beginTime, Long endTime);
}
