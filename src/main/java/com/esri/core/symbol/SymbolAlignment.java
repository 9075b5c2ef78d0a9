/*
 * Maps two alignment constants to and from their string values; fromString scans values() and
 * returns null for null, empty or unmatched input.
 */
package com.esri.core.symbol;

public enum SymbolAlignment {
  MAP("map"), SCREEN("screen");

  private String value;

  SymbolAlignment(String value) {
    this.value = value;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Enum#toString()
   */
  @Override
  final public String toString() {
    return value;
  }

  public static SymbolAlignment fromString(String strValue) {
    SymbolAlignment ret = null;
    if (strValue == null || strValue.isEmpty()) {
      return null;
    }
    SymbolAlignment[] alignments = SymbolAlignment.values();
    for (SymbolAlignment align : alignments) {
      // Matching is exact and case-sensitive, so "Map" or " map" falls through to null.
      if (align.value.equals(strValue)) {
        return align;
      }
    }
    return ret;
  }
}
