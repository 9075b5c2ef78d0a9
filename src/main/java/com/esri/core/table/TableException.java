package com.esri.core.table;

/**
 * Operations on {@link FeatureTable}s can throw this exception.
 */
@SuppressWarnings("serial")
public class TableException extends Exception {
  /**
   * Constructor.
   */
  public TableException() {
  }

  /**
   * Constructor.
   * 
   * @param message is the message to be used for exception.
   */
  public TableException(String message) {
    // The message is held by Exception. The no-argument constructor leaves it null.
    super(message);
  }
}
