/*
 * Reads a tiling scheme from a JSON object and offers it through getters: tile size in rows and
 * columns, dpi, image format, compression quality, origin point, spatial reference and a list of
 * levels of detail. fromJson fills the fields in one pass over the object's keys and ignores
 * unknown keys. MapServiceInfo calls it for its "tileInfo" key and, for an image service without
 * its own spatial reference, returns this one instead. equals and hashCode compare every parsed
 * field by value.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * TileInfo class stores the tiling system information for the MapServiceInfo.
 * 
 */
public class TileInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * the levels of detail of the tiling scheme
   */
  protected List<LOD> lods;
  /**
   * width of tiles in pixels
   */
  protected int cols;
  /**
   * height of tiles in pixels
   */
  protected int rows;

  /**
   * the origin of the tiling scheme
   */
  protected Point origin;
  /**
   * the spatial reference of the tiling scheme
   */
  protected SpatialReference spatialReference;
  /**
   * Dots per inch
   */
  protected int dpi;
  /**
   * the image format of the tiles
   */
  protected String format;
  /**
   * the compression quality of the tiles
   */
  protected double compressionQuality;

  public static long getSerialversionuid() {
    return serialVersionUID;
  }

  /**
   * @return the rows
   */
  public int getRows() {
    return rows;
  }

  /**
   * @return the cols
   */
  public int getCols() {
    return cols;
  }

  /**
   * @return the dpi
   */
  public int getDPI() {
    return dpi;
  }

  /**
   * @return the format
   */
  public String getFormat() {
    return format;
  }

  /**
   * @return the compression quality
   */
  public double getCompressionQuality() {
    return compressionQuality;
  }

  /**
   * @return the origin
   */
  public Point getOrigin() {
    return origin;
  }

  /**
   * @return the lods
   */
  public List<LOD> getLODs() {
    return lods;
  }

  /**
   * @return the spatial reference
   */
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public static TileInfo fromJson(JsonParser parser) throws JsonParseException {
    TileInfo info = null;
    // Expects the parser on the object's opening brace; otherwise nothing is read and null is
    // returned, as when the JSON value is null.
    if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
      return info;
    }
    info = new TileInfo();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String property = parser.getCurrentName();
      // Moves from the field name onto its value, so each branch below reads the value itself.
      parser.nextToken();

      if ("rows".equals(property)) {
        info.rows = parser.getIntValue();
      } else if ("cols".equals(property)) {
        info.cols = parser.getIntValue();
      } else if ("dpi".equals(property)) {
        info.dpi = parser.getIntValue();
      } else if ("format".equals(property)) {
        info.format = parser.getText();
      } else if ("compressionQuality".equals(property)) {
        info.compressionQuality = parser.getDoubleValue();
      } else if ("origin".equals(property)) {
        // The geometry read here is cast to Point, so an origin of any other geometry type ends in
        // a ClassCastException.
        info.origin = (Point) JsonGeneratorUtil.readGeometry(parser);
      } else if ("lods".equals(property)) {
        // A value that is not an array, such as null, leaves lods null rather than an empty list.
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          info.lods = new ArrayList<LOD>();
          // Each element token goes to LOD.fromJson. The loop relies on that call leaving the
          // parser on the element's last token, so that the next nextToken reaches the following
          // element or the closing bracket.
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            LOD lod = LOD.fromJson(parser);
            info.lods.add(lod);
          }
        }
      } else if ("spatialReference".equals(property)) {
        info.spatialReference = SpatialReference.fromJson(parser);
      } else {
        // Unknown keys are skipped along with any nested object or array, so the parser stays
        // aligned on the next field name.
        parser.skipChildren();
      }
    }
    return info;
  }

  @Override
  public String toString() {
    return "TileInfo [rows=" + rows + ", cols=" + cols + ", compressionQuality=" + compressionQuality + ", dpi=" + dpi
        + ", format=" + format + ", lods=" + lods + ", origin=" + origin + ", rows=" + rows + ", spatialReference="
        + spatialReference + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + cols;
    long temp;
    temp = Double.doubleToLongBits(compressionQuality);
    // Hashes a double by XOR-folding the high and low 32 bits of its bit pattern, as
    // Double.hashCode does.
    result = prime * result + (int) (temp ^ (temp >>> 32));
    // The int dpi is widened to double and folded the same way; equals compares it through the
    // same conversion, so equal objects keep equal hashes.
    temp = Double.doubleToLongBits(dpi);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((format == null) ? 0 : format.hashCode());
    result = prime * result + ((lods == null) ? 0 : lods.hashCode());
    result = prime * result + ((origin == null) ? 0 : origin.hashCode());
    result = prime * result + rows;
    result = prime * result + ((spatialReference != null) ? spatialReference.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    TileInfo other = (TileInfo) obj;
    if (cols != other.cols) {
      return false;
    }
    // Comparing bit patterns makes two NaN qualities equal and tells 0.0 apart from -0.0, unlike
    // ==.
    if (Double.doubleToLongBits(compressionQuality) != Double.doubleToLongBits(other.compressionQuality)) {
      return false;
    }
    if (Double.doubleToLongBits(dpi) != Double.doubleToLongBits(other.dpi)) {
      return false;
    }
    if (format == null) {
      if (other.format != null) {
        return false;
      }
    } else if (!format.equals(other.format)) {
      return false;
    }
    if (lods == null) {
      if (other.lods != null) {
        return false;
      }
    } else if (!lods.equals(other.lods)) {
      return false;
    }
    if (origin == null) {
      if (other.origin != null) {
        return false;
      }
    } else if (!origin.equals(other.origin)) {
      return false;
    }
    if (rows != other.rows) {
      return false;
    }
    if (spatialReference == null) {
      if (other.spatialReference != null) {
        return false;
      }
    } else if (!spatialReference.equals(other.spatialReference)) {
      return false;
    }
    return true;
  }
}
