/*
 * Reads a basemap JSON object: the title, plus a baseMapLayers array whose entries are parsed by
 * WebMapLayer.fromJson and marked as base layers. Afterwards, layers with a blank title take the
 * basemap's title. Any failure is wrapped in a PortalException.
 */
package com.esri.core.portal;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BaseMap {

  String title;
  final ArrayList<WebMapLayer> baseMapLayers = new ArrayList<WebMapLayer>();

  protected BaseMap() {

  }

  public String getTitle() {
    return title;
  }

  /**
   * Returns the live internal list, not a copy.
   */
  public List<WebMapLayer> getBaseMapLayers() {
    return baseMapLayers;
  }

  /**
   * The parser must sit on the object's START_OBJECT; each loop pass reads a field name and then
   * advances to its value.
   */
  public static BaseMap fromJson(JsonParser jp) throws PortalException {
    try {

      BaseMap base = new BaseMap();

      // parse object
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String key = jp.getCurrentName();

        jp.nextToken();

        if ("title".equals(key)) {
          base.title = jp.getText();
        } else if ("baseMapLayers".equals(key)) {
          // A baseMapLayers value that is not an array is skipped whole.
          if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
            jp.skipChildren();
            continue;
          }
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            WebMapLayer baseLayer = WebMapLayer.fromJson(jp);
            baseLayer.mIsBaseLayer = true;
            base.baseMapLayers.add(baseLayer);
          }
        } else {
          jp.skipChildren();
          continue;
        }
      }

      if ((base.title != null) && (base.title.trim().length() != 0) && (base.baseMapLayers != null)
          && (base.baseMapLayers.size() > 0)) {
        for (WebMapLayer ml : base.baseMapLayers) {
          // Only non-null titles that are empty after trimming are replaced; null titles stay
          // null.
          if ((ml.title != null) && (ml.title.trim().length() == 0)) {
            ml.title = base.title;
          }
        }
      }

      return base;

    } catch (Exception e) {
      throw new PortalException("Unable to construct a BaseMap", e);
    }
  }
}
