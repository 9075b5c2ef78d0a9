/*
 * Parses a TileMatrixSetLink element: TileMatrixSet text gives the linked set's identifier, and
 * each TileMatrixLimits block collects a tile matrix identifier and min/max row and column values.
 * When the block closes, these are stored by that identifier. Values only take effect inside an
 * open TileMatrixLimits block.
 */
package com.esri.core.ogc.wmts;

import com.esri.core.ogc.OwsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class WMTSTileMatrixSetLink extends OwsItem {
  private String tileMatrixSetId;
  /**
   * Keyed by tile matrix identifier; a repeated identifier replaces the earlier limits.
   */
  private Map<String, WMTSTileMatrixLimits> limitsById = new HashMap<String, WMTSTileMatrixLimits>();
  private WMTSTileMatrixLimits currentLimits;

  public String getTileMatrixSetIdentifier() {
    return tileMatrixSetId;
  }

  void setTileMatrixSetIdentifier(String tileMatrixSetIdentifier) {
    this.tileMatrixSetId = tileMatrixSetIdentifier;
  }

  /**
   * Tile matrix identifiers.
   * 
   * 
   * @return Identifiers of available tile matrices.
   */
  public List<String> getTileMatrixIds() {
    // Key order follows the HashMap and is not sorted.
    return new ArrayList<String>(limitsById.keySet());
  }

  /**
   * Limits for the specified tile matrix.
   * 
   * @param id
   *          Identifier of the tile matrix.
   * @return Valid range of tile row/column indices at the specified level.
   */
  public WMTSTileMatrixLimits getTileMatrixLimitsById(String id) {
    return limitsById.get(id);
  }

  @Override
  public void startElement(String name, Attributes attributes) {
    super.startElement(name, attributes);
    if ("TileMatrixLimits".equals(name)) {
      currentLimits = new WMTSTileMatrixLimits();
    }
  }

  @Override
  public void endElement(String qName) {
    String working = getCurrentTagName();
    if ("TileMatrixSet".equals(working)) {
      setTileMatrixSetIdentifier(mData.toString());
    } else if ("TileMatrixLimits".equals(qName)) {
      if (currentLimits != null) {
        limitsById.put(currentLimits.getTileMatrixIdentifier(), currentLimits);
      }
      currentLimits = null;
    } else if ("TileMatrix".equals(working)) {
      if (currentLimits != null) {
        // Outside a TileMatrixLimits block, currentLimits is null and TileMatrix text is ignored.
        currentLimits.setTileMatrixIdentifier(mData.toString());
      }
    } else if ("MinTileRow".equals(working)) {
      if (currentLimits != null) {
        // Integer.parseInt throws NumberFormatException on non-integer text, including text with
        // surrounding whitespace.
        currentLimits.setMinTileRow(Integer.parseInt(mData.toString()));
      }
    } else if ("MaxTileRow".equals(working)) {
      if (currentLimits != null) {
        currentLimits.setMaxTileRow(Integer.parseInt(mData.toString()));
      }
    } else if ("MinTileCol".equals(working)) {
      if (currentLimits != null) {
        currentLimits.setMinTileCol(Integer.parseInt(mData.toString()));
      }
    } else if ("MaxTileCol".equals(working)) {
      if (currentLimits != null) {
        currentLimits.setMaxTileCol(Integer.parseInt(mData.toString()));
      }
    }
    super.endElement(qName);
  }

}
