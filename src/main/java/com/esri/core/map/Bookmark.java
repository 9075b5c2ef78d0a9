/*
 * Builds a read-only Bookmark (name, extent and that extent's spatial reference) from a JSON
 * object read token by token with Jackson. The getters only return what fromJson stored, and any
 * field absent from the input stays null.
 */
package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Bookmark {
  SpatialReference spatialReference;
  Envelope extent;
  String name;

  /**
   * Gets the spatial reference for this Bookmark.
   * 
   * @return the spatial reference
   */
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /**
   * Gets the bounding extent of this Bookmark.
   * 
   * @return the extent
   */
  public Envelope getExtent() {
    return extent;
  }

  /**
   * Gets the name of this Bookmark. Essentially, a description.
   * 
   * @return the name of the Bookmark
   */
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Bookmark [spatialReference=" + spatialReference + ", extent="
        + extent + ", name=" + name + "]";
  }

  /**
   * Walks the fields of the current object: for each one it reads the key, steps to the value and
   * dispatches on the key. Returns null when the parser is not at an object start.
   */
  public static Bookmark fromJson(JsonParser parser) throws JsonParseException {

    Bookmark bookmark = null;
    if (JsonGeneratorUtil.isObjectStart(parser)) {
      bookmark = new Bookmark();

      for (JsonToken t; (t = parser.nextToken()) != JsonToken.END_OBJECT;) {
        String name = parser.getCurrentName();
        t = parser.nextToken();

        // The spatial reference is read from inside the extent object, not from the bookmark's top
        // level; e.g. {"extent":{"xmin":1,"ymin":2,"xmax":3,"ymax":4,"spatialReference":{...}}}
        // fills the envelope's four bounds and the bookmark's spatialReference.
        if (name.equals("extent")) {
          bookmark.extent = new Envelope();
          // This inner loop consumes tokens up to the extent's own END_OBJECT, so the outer loop
          // resumes at the next top-level key.
          for (; (t = parser.nextToken()) != JsonToken.END_OBJECT;) {
            String name2 = parser.getCurrentName();
            t = parser.nextToken();
            if (name2.equals("spatialReference")) {
              bookmark.spatialReference = SpatialReference
                  .fromJson(parser);
              continue;
            }

            if (name2.equals("xmax")) {
              bookmark.extent.setXMax(parser.getDoubleValue());
              continue;
            }

            if (name2.equals("xmin")) {
              bookmark.extent.setXMin(parser.getDoubleValue());
              continue;
            }

            if (name2.equals("ymax")) {
              bookmark.extent.setYMax(parser.getDoubleValue());
              continue;
            }

            if (name2.equals("ymin")) {
              bookmark.extent.setYMin(parser.getDoubleValue());
              continue;
            }

            // For unknown extent keys, skipChildren steps over a nested object or array value and
            // leaves a scalar as it is, which keeps the loop landing on key tokens.
            parser.skipChildren();
          }

          continue;
        }

        if (name.equals("name")) {
          bookmark.name = parser.getText();
          continue;
        }

        // Unknown top-level keys are skipped the same way.
        parser.skipChildren();
      }
    }
    return bookmark;
  }
}
