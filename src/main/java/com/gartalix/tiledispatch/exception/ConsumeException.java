package com.gartalix.tiledispatch.exception;

/**
 * Checked exception for consume failures; callers must catch or declare it.
 */
public class ConsumeException extends Exception {
  public ConsumeException(String s) {
    super(s);
  }

  public ConsumeException(Exception s) {
    super(s);
  }

  public ConsumeException(String message, Throwable cause) {
    super(message, cause);
  }
}
