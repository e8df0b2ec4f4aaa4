/*
 * Tile-cutting consumer failure; being a ConsumeException, it is also caught by catch blocks for
 * that type.
 */
package com.gartalix.tiledispatch.exception;

public class TileCutConsumeException extends ConsumeException {
  public TileCutConsumeException(String message) {
    super(message);
  }

  public TileCutConsumeException(Exception cause) {
    super(cause);
  }

  public TileCutConsumeException(String message, Throwable cause) {
    super(message, cause);
  }
}
