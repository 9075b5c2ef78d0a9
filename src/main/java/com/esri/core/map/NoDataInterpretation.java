/*
 * Lists the two ways of matching no-data values, each tied to the string used on the wire;
 * toString returns that string, and fromString maps it back by exact match, giving null for null
 * or unknown text.
 */
package com.esri.core.map;

public enum NoDataInterpretation
{
  NO_DATA_MATCH_ANY("esriNoDataMatchAny"),

  NO_DATA_MATCH_ALL("esriNoDataMatchAll");
  
  private final String value;
  
  private NoDataInterpretation(String value)
  {
    this.value=value;
  }
  
  public static NoDataInterpretation fromString(String value)
  {
    if(value==null)
      return null;
    
    NoDataInterpretation[] values=NoDataInterpretation.values();
    for(NoDataInterpretation io:values)
    {
      if(value.equals(io.value))
        return io;
    }
    
    return null;
  }
  
  @Override
  public final String toString()
  {
    return value;
  }
}
