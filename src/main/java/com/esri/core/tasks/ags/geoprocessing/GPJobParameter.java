package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Geoprocessing Parameter holds the name, as well as, the link to the parameter value.
 */
public class GPJobParameter {
  private String paramName;
  private String paramURL;

  public void setParamName(String paramName) {
    this.paramName = paramName;
  }

  public void setParamURL(String paramURL) {
    this.paramURL = paramURL;
  }

  /**
   * Retrieves the name of the Geoprocessing Parameter
   * @return name of the Geoprocessing Parameter
   */
  public String getParamName() {
    return paramName;
  }

  /**
   * Retrieves the URL to the value.
   * @return the URL to the value.
   */
  public String getParamURL() {
    return paramURL;
  }

  /**
   * Reads an object whose field names are parameter names. Each value is either a plain string or
   * an object holding "paramUrl". The parser must start on an object, and an empty object gives an
   * empty array, not null.
   */
  public static GPJobParameter[] fromJson(JsonParser jp) {
    if (!JsonGeneratorUtil.isObjectStart(jp)) {
      throw new EsriServiceException("Unable to parse the Response for this GPJobParameter.");
    }

    ArrayList<GPJobParameter> array = new ArrayList<GPJobParameter>();
    GPJobParameter p;
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      p = new GPJobParameter();
      p.paramName = jp.getCurrentName();
      jp.nextToken();

      // The value may be nested in an object holding the URL
      if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
        jp.nextToken(); // Begin object
        // "paramUrl" must be the only field. A second field would leave the parser off the
        // END_OBJECT when the next token is read.
        if ("paramUrl".equals(jp.getCurrentName())) {
          jp.nextToken();
          p.paramURL = jp.getText();

          array.add(p);

          jp.nextToken(); // End object
        } else {
          // Unknown, skip
          jp.skipChildren();
        }
      } else {
        // A plain value's text is used directly as the URL.
        p.paramURL = jp.getText();

        array.add(p);
      }

    }

    return array.toArray(new GPJobParameter[0]);
  }
}
