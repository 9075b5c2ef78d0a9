package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.value.ErrorInfo;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.TimeInfo;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a map or image service info.
 * 
 */
public class MapServiceInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Fields are filled only by fromJson. A property absent from the JSON keeps its Java default or
   * the initializer given here.
   */
  String serviceDescription;
  String mapName;
  String description;
  String copyrightText;

  List<LayerServiceInfo> layerInfos;
  List<Table> tables;
  SpatialReference spatialReference;
  boolean singleFusedMapCache;
  TileInfo tileInfo;
  Envelope initialExtent;
  /**
   * Kept apart from initialExtent so getInitialExtent can project the envelope on demand. It is
   * null when the JSON extent carried no spatial reference.
   */
  SpatialReference initialExtentSpatialReference;
  MapGeometry fullExtent;
  String units;
  String supportedImageFormatTypes;
  MapServiceCapabilities capabilities;

  int maxRecordCount;
  boolean dynamicLayersSupported;
  TimeInfo timeInfo;

  double minScale = Double.NaN; // min allowable scale, NaN if not given
  double maxScale = Double.NaN; // max allowable scale, NaN if not given
  boolean hasVersionedDataFlag = false; // true if data is versioned
  String url;
  boolean exportTilesAllowed = false;
  int maxExportTilesCount = 0;

  /**
   * The URL also decides the image service fallback in getSpatialReference, and it takes part in
   * equals and hashCode.
   */
  MapServiceInfo(String url) {
    this.url = url;
  }

  /**
   * Gets a description of the service.
   * 
   * @return A description of the service.
   */
  public String getServiceDescription() {
    return serviceDescription;
  }

  /**
   * Gets the name of the map.
   * 
   * @return The name of the map.
   */
  public String getMapName() {
    return mapName;
  }

  /**
   * Gets an optional description String.
   * 
   * @return Possible null.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Gets an optional copyright text String.
   * 
   * @return Possible null.
   */
  public String getCopyrightText() {
    return copyrightText;
  }

  /**
   * Gets layer information. Layers of the service. Is null for a service
   * without layers.
   * 
   * @return Possible null.
   */
  public LayerServiceInfo[] getMapServiceLayerInfos() {
    // A new array is built on each call, so changes to it never reach the stored list. An empty
    // JSON array yields an empty array, while a missing or non-array value yields null.
    return layerInfos == null ? null : layerInfos.toArray(new LayerServiceInfo[0]);
  }

  /**
   * Gets table information. Only exists with services that have tables.
   * 
   * @return Possible null.
   */
  public Table[] getTables() {
    return tables == null ? null : tables.toArray(new Table[0]);
  }

  /**
   * Gets the default spatial reference of the service. If an image service has
   * no spatial reference it will return the spatial reference of the tile info.
   * 
   * @return The spatial reference object.
   */
  public SpatialReference getSpatialReference() {
    // The tile info fallback applies only when the URL ends with imageserver, ignoring case. For
    // any other service a missing spatial reference stays null. The URL is read only in this case,
    // so it must be non-null whenever spatialReference is null and tileInfo is set.
    return ((spatialReference == null) && (tileInfo != null) && (url.toLowerCase().endsWith("imageserver"))) ? tileInfo
        .getSpatialReference() : spatialReference;
  }

  /**
   * If this layer has a cache associated with it.
   * 
   * @return boolean
   */
  public boolean isSingleFusedMapCache() {
    return singleFusedMapCache;
  }

  /**
   * Gets the tiling scheme information of the service.
   * 
   * @return tileInfo, possibly null.
   */
  public TileInfo getTileInfo() {
    return tileInfo;
  }

  /**
   * Returns the initial map extent for this map service, projected to the
   * service's spatial reference (or to that of the full extent if the service
   * has none) when its own spatial reference differs.
   * 
   * @return Possible null.
   */
  public Envelope getInitialExtent() {
    // An absent or empty extent is returned untouched. An extent with no recorded spatial
    // reference of its own is also returned as stored, since there is nothing to project from.
    Envelope ext = initialExtent;
    if (ext != null && !ext.isEmpty()) {
      // The service spatial reference is the target. The full extent's spatial reference is used
      // only when the service has none.
      if (spatialReference != null) {
        if (initialExtentSpatialReference != null
            && !JsonGeneratorUtil.isSameSpatialReference(spatialReference, initialExtentSpatialReference)) {
          // When no projection happens, the stored envelope instance itself is returned, not a
          // copy.
          ext = (Envelope) GeometryEngine.project(initialExtent, initialExtentSpatialReference, spatialReference);
        }
      } else {
        if (fullExtent != null && fullExtent.getSpatialReference() != null && initialExtentSpatialReference != null
            && !JsonGeneratorUtil.isSameSpatialReference(fullExtent.getSpatialReference(), initialExtentSpatialReference)) {
          ext = (Envelope) GeometryEngine.project(initialExtent, initialExtentSpatialReference,
              fullExtent.getSpatialReference());
        }
      }
    }
    return ext;
  }

  /**
   * Returns the full extent for this map service.
   * 
   * @return Possible null.
   */
  public Envelope getFullExtent() {
    // The stored geometry is cast to Envelope, so the full extent must have been read as an
    // envelope.
    return fullExtent == null ? null : (Envelope) fullExtent.getGeometry();
  }

  /**
   * Gets the default spatial reference of the initial extent.
   * 
   * @return The spatial reference object.
   */
  public SpatialReference getInitialExtentSpatialReference() {
    // Falls back to the service spatial reference, which is also the target getInitialExtent
    // projects into.
    return initialExtentSpatialReference == null ? spatialReference : initialExtentSpatialReference;
  }

  /**
   * Sets the spatial reference of the initial extent.
   * 
   * @param spatialReference
   *          The spatial reference.
   */
  public void setInitialExtentSpatialReference(SpatialReference spatialReference) {
    this.initialExtentSpatialReference = spatialReference;
  }

  /**
   * Returns the units used for all measurements in this map service.
   * 
   * @return The units.
   */
  public String getUnits() {
    return units;
  }

  /**
   * Gets the URL of the ArcGIS Server Map Service.
   * 
   * @return URL of the ArcGIS Server Map Service.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Changing the URL also changes equals, hashCode and the image service check in
   * getSpatialReference.
   */
  void setUrl(String url) {
    this.url = url;
  }

  /**
   * A comma separated list of the image formats supported by this service.
   * 
   * @return The supported image format types. Null if not available.
   */
  public String getSupportedImageFormatTypes() {
    return supportedImageFormatTypes;
  }

  /**
   * Gets maximum number of records returned in a feature query operation.
   * 
   * @return the maximumRecordCount.
   */
  public int getMaximumRecordCount() {
    return maxRecordCount;
  }

  /**
   * A Boolean indicating whether or not a map service supports dynamic layers.
   * 
   * @return true if dynamic layers are supported.
   */
  public boolean isDynamicLayersSupported() {
    return dynamicLayersSupported;
  }

  /**
   * A Boolean indicating if the map service is allowed to export tiles.
   * 
   * @return true if exporting tiles is allowed.
   */
  public boolean isExportTilesAllowed() {
    return exportTilesAllowed;
  }

  /**
   * The max number of tiles can be exported by map service.
   * 
   * @return the maximum export tiles count.
   */
  public int getMaxExportTilesCount() {
    return maxExportTilesCount;
  }

  /**
   * Returns time information for the map service. Only exists if the time
   * properties have values, otherwise returns null.
   * 
   * @return Time information for the layer.
   */
  public TimeInfo getTimeInfo() {
    return timeInfo;
  }

  /**
   * Returns the minimum scale for this service. See
   * {@link #getMaxScale getMaxScale} for more information.
   * 
   * @return min scale; NaN if not available.
   */
  public double getMinScale() {
    return minScale;
  }

  /**
   * Returns the maximum scale for this service.
   * 
   * @return max scale; NaN if not available.
   */
  public double getMaxScale() {
    return maxScale;
  }

  /**
   * Returns whether or not the service is based on versioned data source.
   * 
   * @return true if the service has versioned data.
   */
  public boolean hasVersionedData() {
    return hasVersionedDataFlag;
  }

  public void setHasVersionedData(boolean ifHasVersionedData) {
    this.hasVersionedDataFlag = ifHasVersionedData;
  }

  /**
   * Parses a map service info from JSON.
   * 
   * @param parser
   * @param url
   * @return MapServiceInfo, or null if the parser is not at an object start.
   * @throws IOException
   * @throws ClassNotFoundException
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   */
  public static MapServiceInfo fromJson(JsonParser parser, String url) throws IOException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    // Returns null, not an empty info, when the parser is not at an object start.
    MapServiceInfo info = null;
    if (JsonGeneratorUtil.isObjectStart(parser)) {
      info = new MapServiceInfo(url);
      // Each pass reads a field name and then moves to its value, so every branch below sees the
      // value token. The loop stops on this object's END_OBJECT, which is the current token when
      // the method returns.
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String property = parser.getCurrentName();
        parser.nextToken();

        // A property that appears more than once keeps its last value.
        if ("serviceDescription".equals(property)) {
          info.serviceDescription = parser.getText();
        } else if ("mapName".equals(property)) {
          info.mapName = parser.getText();
        } else if ("description".equals(property)) {
          info.description = parser.getText();
        } else if ("copyrightText".equals(property)) {
          info.copyrightText = parser.getText();
        } else if ("spatialReference".equals(property)) {
          info.spatialReference = SpatialReference.fromJson(parser);
        } else if ("singleFusedMapCache".equals(property)) {
          info.singleFusedMapCache = parser.getBooleanValue();
        } else if ("units".equals(property)) {
          info.units = parser.getText();
        } else if ("exportTilesAllowed".equals(property)) {
          info.exportTilesAllowed = parser.getBooleanValue();
        } else if ("supportedImageFormatTypes".equals(property)) {
          info.supportedImageFormatTypes = parser.getText();
        } else if ("fullExtent".equals(property)) {
          info.fullExtent = JsonGeneratorUtil.readMapGeometry(parser);
        } else if ("initialExtent".equals(property)) {
          // A null geometry leaves both initial extent fields unset. The spatial reference is
          // stored apart from the envelope so getInitialExtent can project later.
          MapGeometry ext = JsonGeneratorUtil.readMapGeometry(parser);
          if (ext != null) {
            // The cast assumes the initial extent is always an envelope.
            info.initialExtent = (Envelope) ext.getGeometry();
            info.initialExtentSpatialReference = ext.getSpatialReference();
          }
        } else if ("layers".equals(property)) {
          // A null or other non-array value leaves the list null, and an empty array gives an
          // empty list. A repeated layers key replaces the earlier list.
          if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            info.layerInfos = new ArrayList<LayerServiceInfo>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
              LayerServiceInfo layerInfo = LayerServiceInfo.fromJson(parser);
              info.layerInfos.add(layerInfo);
            }
          }
        } else if ("tables".equals(property)) {
          if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            info.tables = new ArrayList<Table>();
            // Each element is handed to Table.fromJson on its start token. An element that is not
            // an object is added as null.
            while (parser.nextToken() != JsonToken.END_ARRAY) {
              Table tableInfo = Table.fromJson(parser);
              info.tables.add(tableInfo);
            }
          }
        } else if ("tileInfo".equals(property)) {
          info.tileInfo = TileInfo.fromJson(parser);
        } else if ("capabilities".equals(property)) {
          // The whole capabilities value is passed to MapServiceCapabilities as a single string.
          info.capabilities = new MapServiceCapabilities(parser.getText());
        } else if ("maxRecordCount".equals(property)) {
          info.maxRecordCount = parser.getIntValue();
        } else if ("maxExportTilesCount".equals(property)) {
          info.maxExportTilesCount = parser.getIntValue();
        } else if ("supportsDynamicLayers".equals(property)) {
          info.dynamicLayersSupported = parser.getBooleanValue();
        } else if ("timeInfo".equals(property)) {
          info.timeInfo = TimeInfo.fromJson(parser);
        } else if ("minScale".equals(property)) {
          // A JSON null keeps the NaN default, which getMinScale reports as not available.
          if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            info.minScale = parser.getDoubleValue();
          }
        } else if ("maxScale".equals(property)) {
          if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
            info.maxScale = parser.getDoubleValue();
          }
        } else if ("hasVersionedData".equals(property)) {
          info.hasVersionedDataFlag = parser.getBooleanValue();
        } else if ("error".equals(property)) {
          // A service error ends parsing with an exception, and the partly filled info is
          // discarded.
          ErrorInfo errorInfo = ErrorInfo.fromJson(parser);
          throw new EsriServiceException(errorInfo.getCode(), errorInfo.getDetailsText());
        } else {
          // Skipping the whole value of an unknown property, nested objects and arrays included,
          // keeps the loop aligned on the next field name.
          parser.skipChildren();
        }
      }
    }
    return info;
  }

  @Override
  public String toString() {
    return "MapServer [serviceDescription=" + serviceDescription + ", mapName=" + mapName + ", description="
        + description + ", copyrightText=" + copyrightText + ", layers=" + Arrays.toString(getMapServiceLayerInfos())
        + ", tables=" + Arrays.toString(getTables()) + ", spatialReference=" + spatialReference
        + ", singleFusedMapCache=" + singleFusedMapCache + ", tileInfo=" + tileInfo + ", initialExtent="
        + initialExtent + ", fullExtent=" + fullExtent + ", units=" + units + ", supportedImageFormatTypes="
        + supportedImageFormatTypes + ", timeInfo=" + timeInfo + ",exportTilesAllowed=" + exportTilesAllowed
        + ",maxExportTilesCount=" + maxExportTilesCount + "]";
  }

  @Override
  public int hashCode() {
    // Uses the fields of equals except the two export tile fields, so equal objects still hash
    // alike. Capabilities, the scale limits, maxRecordCount, dynamic layer support, the versioned
    // data flag and initialExtentSpatialReference take part in neither.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((copyrightText == null) ? 0 : copyrightText.hashCode());
    result = prime * result + ((description == null) ? 0 : description.hashCode());
    result = prime * result + ((fullExtent == null) ? 0 : fullExtent.hashCode());
    result = prime * result + ((initialExtent == null) ? 0 : initialExtent.hashCode());
    result = prime * result + ((layerInfos == null) ? 0 : layerInfos.hashCode());
    result = prime * result + ((mapName == null) ? 0 : mapName.hashCode());
    result = prime * result + ((serviceDescription == null) ? 0 : serviceDescription.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (singleFusedMapCache ? 1231 : 1237);
    result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
    result = prime * result + ((supportedImageFormatTypes == null) ? 0 : supportedImageFormatTypes.hashCode());
    result = prime * result + ((tables == null) ? 0 : tables.hashCode());
    result = prime * result + ((tileInfo == null) ? 0 : tileInfo.hashCode());
    result = prime * result + ((units == null) ? 0 : units.hashCode());
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    result = prime * result + ((timeInfo != null) ? timeInfo.hashCode() : 0);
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
    // Compares the raw fields, so a spatial reference that getSpatialReference would take from the
    // tile info does not make two infos equal.
    MapServiceInfo other = (MapServiceInfo) obj;
    if (copyrightText == null) {
      if (other.copyrightText != null)
        return false;
    } else if (!copyrightText.equals(other.copyrightText))
      return false;
    if (description == null) {
      if (other.description != null)
        return false;
    } else if (!description.equals(other.description))
      return false;
    if (fullExtent == null) {
      if (other.fullExtent != null)
        return false;
    } else if (!fullExtent.equals(other.fullExtent))
      return false;
    if (initialExtent == null) {
      if (other.initialExtent != null)
        return false;
    } else if (!initialExtent.equals(other.initialExtent))
      return false;
    if (layerInfos == null) {
      if (other.layerInfos != null)
        return false;
    } else if (!layerInfos.equals(other.layerInfos))
      return false;
    if (mapName == null) {
      if (other.mapName != null)
        return false;
    } else if (!mapName.equals(other.mapName))
      return false;
    if (serviceDescription == null) {
      if (other.serviceDescription != null)
        return false;
    } else if (!serviceDescription.equals(other.serviceDescription))
      return false;
    if (singleFusedMapCache != other.singleFusedMapCache)
      return false;
    if (spatialReference == null) {
      if (other.spatialReference != null)
        return false;
    } else if (!spatialReference.equals(other.spatialReference))
      return false;
    if (supportedImageFormatTypes == null) {
      if (other.supportedImageFormatTypes != null)
        return false;
    } else if (!supportedImageFormatTypes.equals(other.supportedImageFormatTypes))
      return false;
    if (tables == null) {
      if (other.tables != null)
        return false;
    } else if (!tables.equals(other.tables))
      return false;
    if (tileInfo == null) {
      if (other.tileInfo != null)
        return false;
    } else if (!tileInfo.equals(other.tileInfo))
      return false;
    if (units == null) {
      if (other.units != null)
        return false;
    } else if (!units.equals(other.units))
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    if (timeInfo == null) {
      if (other.timeInfo != null)
        return false;
    } else if (!timeInfo.equals(other.timeInfo))
      return false;
    if (exportTilesAllowed != other.exportTilesAllowed)
      return false;
    if (maxExportTilesCount != other.maxExportTilesCount)
      return false;

    return true;
  }

  /**
   * Gets the capabilities of the map service.
   * 
   * @return Possible null.
   */
  public MapServiceCapabilities getCapabilities() {
    return capabilities;
  }
}
