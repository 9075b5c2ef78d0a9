/*
 * Holds one WMTS tile matrix set, built either from a TileInfo's levels of detail or by SAX-style
 * parsing of a TileMatrixSet element. While parsing, events between a TileMatrix start and end tag
 * go to the open WMTSTileMatrix. When that TileMatrix closes, the matrix is stored both in a map
 * by identifier and in a set ordered from largest to smallest scale denominator. SupportedCRS text
 * sets crsCode and the spatial reference, which TileMatrix elements that start later use to decide
 * whether to flip axes. A BoundingBox element starts a fresh extent that LowerCorner and
 * UpperCorner text then fill.
 */
package com.esri.core.ogc.wmts;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.common.CrsEnvelope;
import com.esri.core.ogc.OwsDescription;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.xml.sax.Attributes;

public class WMTSTileMatrixSet extends OwsDescription {
  /**
   * Orders matrices by scale denominator rounded to six significant digits, negated so the largest
   * denominator comes first. Because the TreeSet treats a result of zero as a duplicate,
   * 559082264.028 and 559082264.1 both round to 5.59082E+8, and only the first of the two is kept
   * in the set.
   */
  public class TileMatrixComparator implements Comparator<WMTSTileMatrix> {
    @Override
    public int compare(WMTSTileMatrix lhs, WMTSTileMatrix rhs) {
      MathContext mc = new MathContext(6);
      BigDecimal l = new BigDecimal(lhs.getScaleDenominator(), mc);
      BigDecimal r = new BigDecimal(rhs.getScaleDenominator(), mc);
      return l.compareTo(r) * -1;
    }
  }

  /**
   * Non-null only between a TileMatrix start tag and its end tag; while set, nested parse events
   * are forwarded to it.
   */
  private WMTSTileMatrix currentTileMatrix;
  private Map<String, WMTSTileMatrix> tileMatrixMap = new HashMap<String, WMTSTileMatrix>();
  /**
   * Ordering and duplicates follow TileMatrixComparator, not identifiers, so it can hold fewer
   * entries than tileMatrixMap.
   */
  private TreeSet<WMTSTileMatrix> sortedTileMatrices = new TreeSet<WMTSTileMatrix>(new TileMatrixComparator());
  private CrsEnvelope extentHelper;
  private SpatialReference spatialReference;
  private String identifier;
  /**
   * Either "EPSG:<n>" or an empty string, as produced by normalizeCrs.
   */
  private String crsCode;

  public WMTSTileMatrixSet() {
  }

  /**
   * The extent's CRS is derived from the TileInfo's spatial reference, and one matrix is added per
   * level of detail.
   */
  public WMTSTileMatrixSet(Envelope extent, TileInfo tileInfo, String identifier) {
    this.identifier = identifier;
    this.spatialReference = tileInfo.getSpatialReference();
    this.extentHelper = new CrsEnvelope();
    extentHelper.setEnvelope(extent);
    extentHelper.setCrs(CrsEnvelope.toCrs(this.spatialReference, null));
    addTileMatrices(tileInfo);
  }

  /**
   * Identifier of the tile matrix set.
   * 
   * @return Tile matrix set identifier
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * Spatial reference of the tile matrix set.
   * 
   * @return Spatial reference
   */
  public SpatialReference getSupportedCRS() {
    return spatialReference;
  }

  /**
   * Extent of the tile set.
   * 
   * @return the bounds of the tile set
   */
  public Envelope getExtent() {
    return extentHelper != null ? extentHelper.getEnvelope() : new Envelope();
  }

  /**
   * Tile matrices ordered by scale.
   * 
   * Tile matrices ordered by scale, from the lowest resolution with largest scale denominator
   * to the highest resolution with smallest scale denominator.
   * 
   * @return Ordered tile matrices
   */
  public List<WMTSTileMatrix> getTileMatrices() {
    // Returns a new list, so changes by the caller do not reach the sorted set.
    return new ArrayList<WMTSTileMatrix>(sortedTileMatrices);
  }

  /**
   * Looks up a tile matrix using the tile matrix identifier.
   * 
   * @param id
   *          Tile matrix identifier
   * @return Tile matrix, or null if no matrix was found
   */
  public WMTSTileMatrix getTileMatrix(String id) {
    return tileMatrixMap.get(id);
  }

  @Override
  public void startElement(String name, Attributes attributes) {
    super.startElement(name, attributes);
    // Any start tag other than TileMatrix inside an open matrix belongs to that matrix.
    if (currentTileMatrix != null && !"TileMatrix".equals(name)) {
      currentTileMatrix.startElement(name, attributes);
    } else if ("TileMatrix".equals(name)) {
      currentTileMatrix = new WMTSTileMatrix();
      // Flip the axis order when the CRS calls for it.
      if (crsCode != null && CrsEnvelope.requiresAxisFlip("1.3.0", crsCode)) {
        currentTileMatrix.flipAxis();
      }
    } else if ("BoundingBox".equals(name)) {
      // A BoundingBox replaces any earlier extent with an empty envelope; the corner elements fill
      // it in later.
      extentHelper = new CrsEnvelope();
      extentHelper.setEnvelope(new Envelope());
      readBoundingBoxCrs(attributes);
    }
  }

  @Override
  public void endElement(String qName) {
    String working = getCurrentTagName();
    // While a matrix is open, its own Identifier and other closing tags go to it, so only the
    // set-level Identifier reaches setAbstractText.
    if (currentTileMatrix != null && !"TileMatrix".equals(working)) {
      currentTileMatrix.endElement(qName);
    } else if (working.equals("Identifier")) {
      // Identifier text is trimmed, and setAbstractText ignores an empty result.
      setAbstractText(mData.toString().trim());
    } else if (working.equals("LowerCorner")) {
      parseLowerCorner(mData.toString());
    } else if (working.equals("UpperCorner")) {
      parseUpperCorner(mData.toString());
    } else if ("SupportedCRS".equals(working)) {
      setTitle(mData.toString());
    } else if ("TileMatrix".equals(working) && currentTileMatrix != null) {
      // A later matrix with the same identifier replaces the earlier one in the map.
      tileMatrixMap.put(currentTileMatrix.getIdentifier(), currentTileMatrix);
      sortedTileMatrices.add(currentTileMatrix);
      currentTileMatrix = null;
    }
    // Each branch reads mData and getCurrentTagName before super.endElement runs here.
    super.endElement(qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Text goes both to the open matrix and to the superclass buffer.
    if (currentTileMatrix != null) {
      currentTileMatrix.characters(ch, start, length);
    }
    super.characters(ch, start, length);
  }

  private void setTitle(String title) {
    crsCode = normalizeCrs(title);
    spatialReference = SpatialReference.create(CrsEnvelope.toWkid(crsCode));
    if (currentTileMatrix != null && CrsEnvelope.requiresAxisFlip("1.3.0", crsCode)) {
      currentTileMatrix.flipAxis();
    }
  }

  private void setAbstractText(String title) {
    if (title != null && title.length() > 0)
      this.identifier = title;
  }

  private void readBoundingBoxCrs(Attributes attributes) {
    if (this.extentHelper != null) {
      this.extentHelper.setCrs(normalizeCrs(attributes.getValue("crs")));
    }
  }

  // Read the EPSG code from any provided crs value.
  private String normalizeCrs(String crs) {
    // Example: "urn:ogc:def:crs:EPSG::3857" splits on ":" and its last part, 3857, gives
    // "EPSG:3857". A null value, a value without "epsg" in any case, or a non-numeric tail leaves
    // epsg at 0 and returns "". The code 900913 is remapped to the Web Mercator auxiliary sphere
    // constant.
    String out = "";
    // Direct EPSG value.
    if (crs != null && crs.toLowerCase().contains("epsg")) {
      String[] crsParts = crs.split(":");
      int epsg = 0;
      try {
        epsg = Integer.parseInt(crsParts[crsParts.length - 1]);
      } catch (NumberFormatException e) {

      }
      if (epsg == 900913) {
        epsg = SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
      }
      if (epsg > 0) {
        out = "EPSG:" + epsg;
      }
    }
    return out;
  }

  private void parseUpperCorner(String textValue) {
    if (this.extentHelper != null) {
      Envelope extent = this.extentHelper.getEnvelope();
      // Exactly two single-space-separated tokens are required, for example "180 90" gives xmax
      // 180 and ymax 90; any other count is ignored.
      String[] corner = textValue.split(" ");
      if (corner.length == 2) {
        extent.setXMax(Double.parseDouble(corner[0]));
        extent.setYMax(Double.parseDouble(corner[1]));
      }
    }
  }

  private void parseLowerCorner(String textValue) {
    if (this.extentHelper != null) {
      Envelope extent = this.extentHelper.getEnvelope();
      // With "-180 -90", xmin becomes -180 and ymin becomes -90; text with extra spaces splits
      // into more than two parts and is skipped.
      String[] corner = textValue.split(" ");
      if (corner.length == 2) {
        extent.setXMin(Double.parseDouble(corner[0]));
        extent.setYMin(Double.parseDouble(corner[1]));
      }
    }
  }

  private void addTileMatrices(TileInfo tileInfo) {

    for (LOD lod : tileInfo.getLODs()) {
      WMTSTileMatrix matrix = new WMTSTileMatrix(tileInfo, lod);
      // Matrices built here are keyed by the level value of their LOD.
      tileMatrixMap.put(lod.getLevelValue(), matrix);
      sortedTileMatrices.add(matrix);
    }
  }

}
