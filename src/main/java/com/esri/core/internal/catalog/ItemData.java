/*
 * Implemented by content that can report the Item describing it.
 */
package com.esri.core.internal.catalog;

public interface ItemData {
  public Item getInfo();
}
