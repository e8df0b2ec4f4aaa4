package com.gartalix.tiledispatch.exception;

/**
 * Tile-cutting consume failure; a catch of ConsumeException also catches it.
 */
public class TileCutConsumeException extends ConsumeException {
  public TileCutConsumeException(String s) {
    super(s);
  }

  public TileCutConsumeException(Exception s) {
    super(s);
  }

  public TileCutConsumeException(String message, Throwable cause) {
    super(message, cause);
  }
}
