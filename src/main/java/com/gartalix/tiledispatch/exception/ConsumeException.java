/*
 * Checked exception for consumer-side failures, built from a message, a cause, or both.
 */
package com.gartalix.tiledispatch.exception;

public class ConsumeException extends Exception {
  public ConsumeException(String message) {
    super(message);
  }

  public ConsumeException(Exception cause) {
    super(cause);
  }

  public ConsumeException(String message, Throwable cause) {
    super(message, cause);
  }
}
