/*
 * Models a numeric domain as a name with a minimum and a maximum, read from a JSON array of
 * numbers; equals and hashCode build on Domain's versions by adding the two bounds.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class RangeDomain extends Domain 
{
  private static final long serialVersionUID = 1L;

  private double minValue;
  private double maxValue;
  
  public RangeDomain(String domainName, double minValue, double maxValue) 
  {
    this.domainName = domainName;
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public RangeDomain()
  {
    
  }

  public double getMinValue()
  {
    return minValue;
  }

  public double getMaxValue()
  {
    return maxValue;
  }

  @Override
  public String toString()
  {
    return "RangeDomain: [ " + "domainName:" + domainName + ", minValue:" + minValue + ", maxValue:" + maxValue + " ]";
  }

  /**
   * The parser must be on START_ARRAY, or null is returned. [0, 255] gives minValue 0 and maxValue
   * 255. Numbers are read in pairs until END_ARRAY, so with four numbers the second pair wins, and
   * an empty array leaves both bounds at 0.0; domainName is not set here.
   */
  public static RangeDomain fromJson(JsonParser jsonParser) throws JsonParseException
  {
    RangeDomain ret = new RangeDomain();

    if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
    {
      return null;
    }

    while (true)
    {
      JsonToken token = jsonParser.nextToken();
      if (token == JsonToken.END_ARRAY)
      {
        break;
      }
      ret.minValue = jsonParser.getDoubleValue();
      jsonParser.nextToken();
      ret.maxValue = jsonParser.getDoubleValue();
    }

    return ret;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    long temp;
    // Each double is hashed by folding the high and low halves of its bit pattern, the same scheme
    // Double.hashCode uses.
    temp = Double.doubleToLongBits(maxValue);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(minValue);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (!super.equals(obj)) return false;
    if (getClass() != obj.getClass()) return false;
    RangeDomain other = (RangeDomain) obj;
    // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps equals in
    // line with hashCode.
    if (Double.doubleToLongBits(maxValue) != Double.doubleToLongBits(other.maxValue)) return false;
    if (Double.doubleToLongBits(minValue) != Double.doubleToLongBits(other.minValue)) return false;
    return true;
  }
  

}
