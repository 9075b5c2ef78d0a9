package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Long Numeric Geoprocessing Parameter holds a java long type. 
 */
public class GPLong extends GPParameter {
  private static final long serialVersionUID = 1L;

  private long value;

  public GPLong(String name) {
    setParamName(name);
    dataType = "GPLong";
  }

  public GPLong() {
    this("");
  }

  /**
   * Retrieves the long value of the parameter
   * @return the long value of the parameter
   */
  public long getValue() {
    return value;
  }

  /** 
   * Sets the long value.
   * @param value the long value to set
   */
  public void setValue(long value) {
    this.value = value;
  }

  @Override
  public String generateValueParams() {
    // This gives a plain decimal string, e.g. 42 gives "42" and -5 gives "-5".
    return String.valueOf(value);
  }

  @Override
  public void fromJson(JsonParser jp) throws JsonParseException {
    // Only an integer token is read, and the parser is not advanced. Any other token leaves value
    // unchanged without an error.
    if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
      this.value = jp.getLongValue();
    }
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // This folds the high 32 bits into the low 32 bits. For value 4294967296 (1L << 32), the fold
    // gives 1, so the result is 31 + 1 = 32.
    result = prime * result + (int) (value ^ (value >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    GPLong other = (GPLong) obj;
    if (value != other.value)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "GPLong [value=" + value + "]";
  }
}
