/*
 * Holds a distance with its unit name as a geoprocessing parameter. Values are set directly or
 * read from a JSON object with "distance" and "units" keys, and are written back out through the
 * shared JSON helper. Equality and hashing cover only these two fields.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Linear Unit Report is a distance measurement and unit.
 */
public class GPLinearUnit extends GPParameter {
  private static final long serialVersionUID = 1L;

  /**
   * Until set or parsed, the distance is zero and the units are an empty string.
   */
  private double distance = 0.0;
  private String units = "";

  public GPLinearUnit(String name) {
    setParamName(name);
    dataType = "GPLinearUnit";
  }

  /**
   * The distance of the measurement in units
   * @return the distance of the measurement
   */
  public double getDistance() {
    return distance;
  }
  
  /**
   * Retrieves the units of the distance
   * @return the units of the distance
   */
  public String getUnits() {
    return units;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }
  public void setUnits(String units) {
    this.units = units;
  }

  public GPLinearUnit() {
    this("");
  }

  @Override
  public String generateValueParams() throws IOException {
    return JsonGeneratorUtil.toJsonString(this);
  }

  @Override
  public void fromJson(JsonParser jp) throws JsonParseException {
    // Parsing must start at a JSON object; otherwise an EsriServiceException is thrown before any
    // field changes.
    if (!JsonGeneratorUtil.isObjectStart(jp)) {
      throw new EsriServiceException("Unable to parse the Response for this GPLinearUnit.");
    }
    
    // Each pass reads a field name, steps to its value and then consumes it; unknown keys are
    // skipped with skipChildren so nested objects or arrays don't throw the loop out of step.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String token = jp.getCurrentName();
      jp.nextToken();
      if ("distance".equals(token)) {
        this.distance = jp.getDoubleValue();
      } else if ("units".equals(token)) {
        this.units = jp.getText();
      } else {
        jp.skipChildren();
      }
    }
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    // The distance is hashed through its bit pattern so hashCode agrees with equals, which also
    // compares bits; for example 0.0 and -0.0 count as different, while NaN equals NaN.
    temp = Double.doubleToLongBits(distance);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((units == null) ? 0 : units.hashCode());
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
    GPLinearUnit other = (GPLinearUnit) obj;
    if (Double.doubleToLongBits(distance) != Double.doubleToLongBits(other.distance))
      return false;
    if (units == null) {
      if (other.units != null)
        return false;
    } else if (!units.equals(other.units))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "GPLinearUnit [distance=" + distance + ", units=" + units + "]";
  }
}
