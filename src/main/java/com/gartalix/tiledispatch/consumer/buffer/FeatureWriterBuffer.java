package com.gartalix.tiledispatch.consumer.buffer;

import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Gathers the feature pieces cut by several consumers at once, by tile key, and writes each
 * gathered tile through the saver as [key "level_x_y", byte[]]. A pushed item is
 * Object[]{String tileKey, byte[] piece}; the pieces of one tile are joined, each preceded by its
 * length as a 4-byte big-endian int. flush() hands what is gathered to a single writer thread;
 * a tile flushed more than once is stored as several documents whose contents join the same way.
 */
public class FeatureWriterBuffer implements IDataBuffer<Object[]> {
  private static final int SAVE_BATCH = 500;

  private final ITileSaver saver;
  private final IDocumentEncoder<Object[]> encoder;
  /** push holds the read lock, so several threads add at once; taking the tiles holds the write lock. */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private Map<String, ByteArrayOutputStream> tiles = new ConcurrentHashMap<>();
  private ThreadPoolExecutor writer;
  private volatile Throwable writeError;

  public FeatureWriterBuffer(ITileSaver saver, IDocumentEncoder<Object[]> encoder, IGridSystem grid) {
    this.saver = saver;
    this.encoder = encoder;
  }

  @Override
  public synchronized void init() {
    if (writer != null) {
      return;
    }
    writer = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    writer.allowCoreThreadTimeOut(true);
  }

  @Override
  public void push(List<Object[]> data) {
    if (data == null || data.isEmpty()) {
      return;
    }
    lock.readLock().lock();
    try {
      for (Object[] item : data) {
        byte[] piece = (byte[]) item[1];
        if (piece == null) {
          continue;
        }
        ByteArrayOutputStream out = tiles.computeIfAbsent((String) item[0], k -> new ByteArrayOutputStream());
        synchronized (out) {
          out.writeBytes(ByteBuffer.allocate(4).putInt(piece.length).array());
          out.writeBytes(piece);
        }
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  private Map<String, ByteArrayOutputStream> take() {
    lock.writeLock().lock();
    try {
      Map<String, ByteArrayOutputStream> taken = tiles;
      tiles = new ConcurrentHashMap<>();
      return taken;
    } finally {
      lock.writeLock().unlock();
    }
  }

  private void write(Map<String, ByteArrayOutputStream> taken) {
    try {
      List<Object[]> batch = new ArrayList<>(SAVE_BATCH);
      for (Map.Entry<String, ByteArrayOutputStream> e : taken.entrySet()) {
        batch.add(new Object[]{e.getKey(), e.getValue().toByteArray()});
        if (batch.size() == SAVE_BATCH) {
          saver.save(batch, encoder);
          batch.clear();
        }
      }
      saver.save(batch, encoder);
    } catch (Throwable t) {
      if (writeError == null) {
        writeError = t;
      }
    }
  }

  @Override
  public void flush() {
    init();
    Map<String, ByteArrayOutputStream> taken = take();
    if (!taken.isEmpty()) {
      writer.execute(() -> write(taken));
    }
  }

  @Override
  public void flushAll() {
    init();
    Map<String, ByteArrayOutputStream> taken = take();
    try {
      writer.submit(() -> write(taken)).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    }
    if (writeError != null) {
      throw new RuntimeException("要素瓦片写入失败", writeError);
    }
  }

  @Override
  public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    init();
    try {
      writer.submit(() -> { }).get(timeout, unit);
    } catch (ExecutionException | TimeoutException e) {
      // Nothing to report: the marker task cannot fail, and a timeout just ends the wait.
    }
  }
}
