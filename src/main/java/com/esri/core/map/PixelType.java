/*
 * Lists pixel formats, each with a display name and an integer code; fromValue and fromString find
 * a type by scanning every constant and return null when none matches.
 */
package com.esri.core.map;

public enum PixelType
{
	C128( "C128", -3), 
	C64(  "C64", -2), 
	F32(  "F32", 9), 
	F64(  "F64", 10), 
	S16(  "S16", 6), 
	S32(  "S32", 8), 
	S8( 	"S8", 4), 
	U1( 	"U1", 0), 
	U16(  "U16", 5), 
	U2( 	"U2", 1), 
	U32(  "U32", 7), 
	U4( 	"U4", 2), 
	U8( 	"U8", 3), 
	/**
	 * UNKNOWN has code -1 and name "Unknown", so fromValue(-1) and fromString("Unknown") return
	 * UNKNOWN rather than null; the name match is case-sensitive.
	 */
	UNKNOWN( "Unknown", -1);

	
  private final String name;
  private final int value;

  private PixelType(String name, int value)
  {
    this.name = name;
    this.value = value;
  }

  @Override
	public final String toString()
	{
		return name;
	}
  
  public final int toInt()
  {
    return value;
  }
  
  public static PixelType fromValue(int value)
  {
    for(PixelType pt:PixelType.values())
    {
      if(value==pt.value)
        return pt;
    }
    
    return null;
  }
  
  public static PixelType fromString(String str)
  {
    if(str==null)
      return null;
    
    for(PixelType pt:PixelType.values())
    {
      if(str.equals(pt.name))
        return pt;
    }
    
    return null;
  }

	

}
