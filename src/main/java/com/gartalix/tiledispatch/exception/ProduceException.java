/*
 * Checked exception for producer-side failures, built from a message or a cause.
 */
package com.gartalix.tiledispatch.exception;

public class ProduceException extends Exception {
  public ProduceException(String message) {
    super(message);
  }

  public ProduceException(Exception cause) {
    super(cause);
  }
}
