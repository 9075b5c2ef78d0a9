/*
 * Reads a feature collection JSON object into a showLegend flag and a list of sub-layers. Each
 * sub-layer that did not set its own showLegend inherits the collection's value once the whole
 * object has been read.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureCollection {

  private boolean showLegend = false;
  /**
   * Stays null when no layers array is present; an empty array gives an empty list.
   */
  private ArrayList<WebMapSubLayer> layers = null;

  private FeatureCollection() {

  }

  public boolean isShowLegend() {
    return showLegend;
  }

  public List<WebMapSubLayer> getLayers() {
    return layers;
  }

  /**
   * Returns null when the parser is not at an object start, for example on a JSON null.
   */
  public static FeatureCollection fromJson(JsonParser jp) throws PortalException, IOException {
    // Feature collection may contain VALUE_NULL
    boolean hasObject = JsonGeneratorUtil.isObjectStart(jp);

    if (!hasObject)
      return null;
    // Definition is always expected to be an object
    FeatureCollection featCol = new FeatureCollection();

    // parse object
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();

      jp.nextToken();

      if ("showLegend".equals(key)) {
        featCol.showLegend = jp.getBooleanValue();
      } else if ("layers".equals(key)) {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
          jp.skipChildren();
          continue;
        }

        featCol.layers = new ArrayList<WebMapSubLayer>();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          // Keys other than showLegend and layers are skipped, not read.
          featCol.layers.add(WebMapSubLayer.fromJson(jp));
        }
      } else {
        jp.skipChildren();
      }
    }

    // Because inheritance runs after the loop, it works whether showLegend comes before or after
    // layers in the JSON.
    if (featCol.layers != null) {
      for (WebMapSubLayer l : featCol.layers) {
        if (l.isShowLegendSet() == false) {
          l.showLegend = featCol.showLegend;
        }
      }
    }
    return featCol;
  }

}
