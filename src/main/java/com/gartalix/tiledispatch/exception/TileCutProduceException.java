/*
 * Tile-cutting producer failure, caught wherever a ProduceException is caught.
 */
package com.gartalix.tiledispatch.exception;

public class TileCutProduceException extends ProduceException {
  public TileCutProduceException(String message) {
    super(message);
  }

  public TileCutProduceException(Exception cause) {
    super(cause);
  }
}
