/*
 * toString gives "asc" or "desc" instead of the constant names.
 */
package com.esri.core.internal.catalog;

public enum SortOrder{
  ASCENDING{
    @Override
    public final String toString(){
      return "asc";
    }
  },
  DESCENDING{
    @Override
    public final String toString(){
      return "desc";
    }
  };
}
