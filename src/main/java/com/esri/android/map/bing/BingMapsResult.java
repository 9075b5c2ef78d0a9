/*
 * Holds the imagery metadata for one Bing Maps result and fills itself from a JSON object stream.
 * fromJson walks the object's fields by name, stores the known ones and skips the rest.
 * BingMapsLayer takes the first parsed result, builds tile URLs from imageUrl and
 * imageUrlSubdomains, and sizes its tiles from imageWidth and imageHeight.
 */
package com.esri.android.map.bing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.bing.Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BingMapsResult implements Result, Serializable
{
  private static final long serialVersionUID = 1L;

  private String imageUrl;
  /**
   * Starts as an empty array, not null, so a response without this key yields length 0, which
   * getTile rejects before its row modulo lookup.
   */
  private String[] imageUrlSubdomains = new String[0];
  /**
   * Stays 0 unless the response carries imageWidth; BingMapsLayer passes it as the tile width.
   */
  private int imageWidth;
  private int imageHeight;
  private String vintageEnd;
  private String vintageStart;
  private int zoomMin;
  private int zoomMax;

  public String getImageUrl()
  {
    return this.imageUrl;
  }

  public String[] getImageUrlSubdomains()
  {
    return this.imageUrlSubdomains;
  }

  public int getImageWidth()
  {
    return this.imageWidth;
  }

  public int getImageHeight()
  {
    return this.imageHeight;
  }

  public String getVintageEnd()
  {
    return this.vintageEnd;
  }

  public String getVintageStart()
  {
    return this.vintageStart;
  }

  public int getZoomMin()
  {
    return this.zoomMin;
  }
  
  public int getZoomMax()
  {
    return this.zoomMax;
  }

  public void fromJson(JsonParser jsonParser, int version)
    throws JsonParseException
  {
    if (JsonGeneratorUtil.isObjectStart(jsonParser))
    {
      // Each pass starts on a field name and consumes that field's value, ending at this object's
      // closing brace.
      while (jsonParser.nextToken() != JsonToken.END_OBJECT)
      {
        String propertyName = jsonParser.getCurrentName();
        // Moves from the field name to its value token, which the branches below read.
        jsonParser.nextToken();

        if ("imageUrl".equals(propertyName))
        {
          this.imageUrl = jsonParser.getText();
        }
        else if ("imageUrlSubdomains".equals(propertyName))
        {
          ArrayList<String> list = new ArrayList<String>();
          // Reads array elements until END_ARRAY, so ["t0","t1"] gives a two-element array and []
          // gives an empty one.
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            list.add(jsonParser.getText());
          }
          this.imageUrlSubdomains = list.toArray(new String[0]);
        }
        else if ("imageWidth".equals(propertyName))
        {
          this.imageWidth = jsonParser.getIntValue();
        }
        else if ("imageHeight".equals(propertyName))
        {
          this.imageHeight = jsonParser.getIntValue();
        }
        else if ("vintageStart".equals(propertyName))
        {
          this.vintageStart = jsonParser.getText();
        }
        else if ("vintageEnd".equals(propertyName))
        {
          this.vintageEnd = jsonParser.getText();
        }
        else if ("zoomMin".equals(propertyName))
        {
          this.zoomMin = jsonParser.getIntValue();
        }
        else if ("zoomMax".equals(propertyName))
        {
          this.zoomMax = jsonParser.getIntValue();
        }
        else
        {
          // Steps over the nested object or array of an unknown key so the loop resumes at the
          // next field name.
          jsonParser.skipChildren();
        }
      }
    }
    else
      throw new EsriServiceException("This response cannot be parsed.");
  }

  public String toString()
  {
    return "BingMapsResult [imageUrl=" + this.imageUrl + ", imageUrlSubdomains=" 
    + Arrays.toString(this.imageUrlSubdomains)
      + ", imageWidth=" + this.imageWidth + ", imageHeight=" + this.imageHeight
      + ", vintageEnd=" + this.vintageEnd + ", vintageStart=" + this.vintageStart
      + ", zoomMin=" + this.zoomMin + ", zoomMax=" + this.zoomMax + "]";
  }
}
