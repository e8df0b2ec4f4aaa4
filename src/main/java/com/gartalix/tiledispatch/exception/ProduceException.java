package com.gartalix.tiledispatch.exception;

/**
 * Checked exception for produce failures; it has no message-plus-cause constructor.
 */
public class ProduceException extends Exception {
  public ProduceException(String s) {
    super(s);
  }

  public ProduceException(Exception s) {
    super(s);
  }
}
