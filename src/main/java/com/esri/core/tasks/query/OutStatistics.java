package com.esri.core.tasks.query;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

/**
 * An existing field or an expression defined using a standard SQL expression
 */
public class OutStatistics {

  /**
   * Aggregated functions 
   */
  public static enum Type {

    /**
     * Counts total amount of items included in the resulting recordset
     */
    COUNT,

    /**
     * Calculates the sum of all values in the field in the resulting recordset
     */
    SUM,

    /**
     * Determines the minimum value of the field in the resulting recordset
     */
    MIN,

    /**
     * Determines the maximum value of the field in the resulting recordset
     */
    MAX,

    /**
     * Calculates the average value of the field in the resulting recordset
     */
    AVG,

    /**
     * Calculates the discrete standard deviation of the field in the resulting recordset
     */
    STDDEV,

    /**
     * Calculates the variance of the field in the resulting recordset
     */
    VAR;
   }
  
  Type type;

  String onStatisticField;

  String outStatisticFieldName;

  /**
  * Constructor
  * @param type The statistics function type
  * @param onStatisticField The field or expression to evaluate the statistics on.
  * @param outStatisticFieldName The name of the field to hold the output statistics
  */
  public OutStatistics(Type type, String onStatisticField, String outStatisticFieldName)
  {
	  this.type=type;
	  this.onStatisticField=onStatisticField;
	  this.outStatisticFieldName=outStatisticFieldName;
  }
  
  /**
   * @return The statistics function type 
   */
  public Type getType() {
	  return type;
  }

  /**
   * Sets the statistics function type
   * @param type The statistics function type
   */
  public void setType(Type type) {
	  this.type=type;
  }

  /**
   * Return the field or expression to evaluate the statistics on
   * @return The field or expression to evaluate the statistics on
   */
  public String getOnStatisticField() {
	  return onStatisticField;
  }

  /**
   * Sets the field or expression to evaluate the statistics on
   * @param onStatisticField The field or expression to evaluate the statistics on
   */
  public void setOnStatisticField(String onStatisticField) {
	  this.onStatisticField=onStatisticField;
  }

  /**
   * Returns the name of the field to hold the output statistics
   * @return The name of the field to hold the output statistics
   */
  public String getOutStatisticFieldName() {
	  return outStatisticFieldName;
  }

  /**
   * Set the name of the field to hold the output statistics
   * @param outStatisticFieldName The name of the field to hold the output statistics
   */
  public void setOutStatisticFieldName(String outStatisticFieldName) {
	  this.outStatisticFieldName=outStatisticFieldName;
  }

  /**
   * An instance is empty only when the type is null and both field strings are null or empty; any
   * one set value makes it non-empty.
   */
  public boolean isEmpty()
  {
	  return type==null && StringUtil.isEmpty(onStatisticField) && StringUtil.isEmpty(outStatisticFieldName);
  }
  
  /**
   * Returns null for an empty instance, otherwise a JSON object holding only the members that are
   * set, e.g. SUM on "POP" into "TOTAL" gives
   * {"statisticType":"sum","onStatisticField":"POP","outStatisticFieldName":"TOTAL"}.
   */
  public String toJson()
  {
	  if (isEmpty())
		  return null;

    StringWriter writer = new StringWriter();
    try {
      JsonGenerator jsonWriter = JsonGeneratorUtil.createGenerator(writer);
      jsonWriter.writeStartObject();
      // The type name is lower-cased, so MIN is written as "min"; a null type leaves the member
      // out.
      if (type != null)
        jsonWriter.writeStringField("statisticType", type.toString().toLowerCase(Locale.ENGLISH));
      if (!StringUtil.isEmpty(onStatisticField))
        jsonWriter.writeStringField("onStatisticField", onStatisticField);
      if (!StringUtil.isEmpty(outStatisticFieldName))
        jsonWriter.writeStringField("outStatisticFieldName", outStatisticFieldName);
      jsonWriter.writeEndObject();
        // Closing the generator flushes the buffered output into the writer; without it the string
        // can come back short.
        jsonWriter.close();
    }
    catch (JsonGenerationException e) {
        e.printStackTrace();
    }
    catch (IOException e) {
        e.printStackTrace();
    }

    // whatever was written so far is returned, also after an error
    return writer.toString();
  }
  
  /**
   * Hashes the same three fields that equals compares, so equal instances give equal hash codes.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((onStatisticField == null) ? 0 : onStatisticField.hashCode());
    result = prime * result + ((outStatisticFieldName == null) ? 0 : outStatisticFieldName.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Only the exact same class counts as equal, not a subclass.
    if (getClass() != obj.getClass())
      return false;
    OutStatistics other = (OutStatistics) obj;
    if (onStatisticField == null) {
      if (other.onStatisticField != null)
        return false;
    } else if (!onStatisticField.equals(other.onStatisticField))
      return false;
    if (outStatisticFieldName == null) {
      if (other.outStatisticFieldName != null)
        return false;
    } else if (!outStatisticFieldName.equals(other.outStatisticFieldName))
      return false;
    // Enum constants are singletons, so comparing by reference is enough, and two null types count
    // as equal.
    if (type != other.type)
      return false;
    return true;
  }

}
