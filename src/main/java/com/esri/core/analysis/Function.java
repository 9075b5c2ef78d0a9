package com.esri.core.analysis;

/**
 * The interface that all analysis functions implement.
 * 
 */
public interface Function {
  /**
   * Releases output and internal objects of this Function.
   */
  public void dispose();
  
  /**
   * @return the name of the Function
   */
  public String getName();

  /**
   * @return the internal id of this Function
   */
  public long getId();
}
