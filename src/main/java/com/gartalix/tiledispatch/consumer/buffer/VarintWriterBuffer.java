package com.gartalix.tiledispatch.consumer.buffer;

import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.gis.vector_cut.screenloction.writer.VarintWriter;
import com.gartalix.resources.datatable.ITable;
import com.gartalix.service.config.vector_service.layer.LayerBean;
import com.gartalix.spatial.Constants;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Gathers the pieces cut from many features at once, by tile key, and writes each tile once, when everything
 * has been read (flushAll): the pieces of a tile ({tileKey "level_x_y" or GridExtent, byte[] piece}) are joined
 * into one section of a VarintWriter body, named after the table (plus LayerBean.LABEL_SUFFIX for label tiles),
 * and saved through the saver as [key, byte[]]. flush() writes nothing, since more pieces of a gathered tile may
 * still come; so there is never a write in progress to await.
 */
public class VarintWriterBuffer implements IDataBuffer<Object[]> {
  private static final int SAVE_BATCH = 500;

  private final ITileSaver saver;
  private final IDocumentEncoder<Object[]> encoder;
  private final String sectionName;
  /** push holds the read lock, so several threads add at once; flushAll takes the tiles under the write lock. */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private Map<String, ByteArrayOutputStream> tiles = new ConcurrentHashMap<>();

  public VarintWriterBuffer(ITileSaver saver, IDocumentEncoder<Object[]> encoder, IGridSystem grid, ITable table,
                            LAYER_TYPE layerType, Constants.GEO_TYPE geoType) {
    this.saver = saver;
    this.encoder = encoder;
    this.sectionName = layerType == LAYER_TYPE.label ? table.getTablename() + LayerBean.LABEL_SUFFIX
        : table.getTablename();
  }

  @Override
  public void init() {
  }

  @Override
  public void push(List<Object[]> data) {
    if (data == null || data.isEmpty()) {
      return;
    }
    lock.readLock().lock();
    try {
      for (Object[] item : data) {
        if (item == null || item[1] == null) {
          continue;
        }
        String key = item[0] instanceof GridExtent ? ((GridExtent) item[0]).getKey() : item[0].toString();
        ByteArrayOutputStream out = tiles.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        synchronized (out) {
          out.writeBytes((byte[]) item[1]);
        }
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public void flushAll() {
    Map<String, ByteArrayOutputStream> taken;
    lock.writeLock().lock();
    try {
      taken = tiles;
      tiles = new ConcurrentHashMap<>();
    } finally {
      lock.writeLock().unlock();
    }
    List<Object[]> batch = new ArrayList<>(SAVE_BATCH);
    for (Map.Entry<String, ByteArrayOutputStream> tile : taken.entrySet()) {
      VarintWriter writer = new VarintWriter();
      writer.addLayer(sectionName, tile.getValue().toByteArray());
      batch.add(new Object[]{tile.getKey(), writer.getData()});
      if (batch.size() == SAVE_BATCH) {
        saver.save(batch, encoder);
        batch = new ArrayList<>(SAVE_BATCH);
      }
    }
    if (!batch.isEmpty()) {
      saver.save(batch, encoder);
    }
  }

  @Override
  public void awaitTermination(long timeout, TimeUnit unit) {
  }
}
