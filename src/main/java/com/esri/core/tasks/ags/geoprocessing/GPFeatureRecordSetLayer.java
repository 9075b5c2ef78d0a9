package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A recordset parameter of features.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GPFeatureRecordSetLayer extends GPParameter {
  private static final long serialVersionUID = 1L;
  private GPMapImage mapImage;
  private Geometry.Type geometryType;
  private SpatialReference spatialReference;
  private ArrayList<Graphic> graphics;
  private boolean exceededTransferLimit;
  private static final String EXCEEDED_TRANSFER_LIMIT = "exceededTransferLimit";

  /**
   * Creative GPFeatureRecordSetLayer with a specified name
   * @param name the name of the recordset
   */
  public GPFeatureRecordSetLayer(String name) {
    this.graphics = null;
    this.mapImage = null;
    setParamName(name);
    dataType = "GPFeatureRecordSetLayer";
  }

  public GPFeatureRecordSetLayer() {
    this("");
  }

  @Override
  public Map<String, String> generateRequestParams() {
    // This cast relies on the superclass returning a HashMap. Any other Map type would make it
    // throw ClassCastException.
    HashMap<String, String> requestMap = (HashMap<String, String>) super.generateRequestParams();
    // The flag is sent as the string "true" or "false", next to whatever the superclass put in the
    // map.
    requestMap.put(EXCEEDED_TRANSFER_LIMIT, String.valueOf(exceededTransferLimit));
    return requestMap;
  }

  /** 
   * Trivially generates a ArcGIS server Geoprocessing Service Task REST
   * request parameters ina  Json format given this FeatureRecordSet
   * "value" parameter.
   */
  @Override
  public String generateValueParams() throws IOException {
    StringWriter stringWriter = new StringWriter();
    MappingJsonFactory jsonFac = new MappingJsonFactory();
    JsonGenerator jsonGen;

    jsonGen = jsonFac.createJsonGenerator(stringWriter);

    jsonGen.writeStartObject();

    jsonGen.writeFieldName("geometryType");
    // The geometryType field is written even when geometryType is null, so the key is always
    // present in the output.
    jsonGen.writeObject(JsonGeneratorUtil.geometryTypeName(this.geometryType));

    // A positive wkid is written; otherwise the well-known text. With no spatial reference, the
    // whole "spatialReference" key is omitted.
    if (spatialReference != null) {

      jsonGen.writeFieldName("spatialReference");
      jsonGen.writeStartObject();
      if (spatialReference.getID() > 0) {
        jsonGen.writeFieldName("wkid");
        jsonGen.writeNumber(spatialReference.getID());
      } else {
        jsonGen.writeStringField("wkt", spatialReference.getText());
      }
      jsonGen.writeEndObject();
    }

    // A null list omits "features" entirely. An empty list writes "features": [].
    if (this.graphics != null) {
      jsonGen.writeFieldName("features");
      jsonGen.writeStartArray();

      for (Graphic g : graphics) {
        // Each graphic's JSON text is inserted raw, so graphicToJson must return one complete,
        // well-formed JSON value.
        jsonGen.writeRawValue(JsonGeneratorUtil.graphicToJson(g, spatialReference));
      }
      jsonGen.writeEndArray();
    }
    jsonGen.writeEndObject();
    // Closing flushes the generator's buffered output into the StringWriter, which must happen
    // before the buffer is read.
    jsonGen.close();
    return stringWriter.getBuffer().toString();
  }

  /** 
   * Trivially generates a GPFeatureRecordSetLayer using any Json format
   * Parameter or  Response of an ArcGIS server Geoprocessing Task
   */
  @Override
  public void fromJson(JsonParser jp) throws JsonParseException, MalformedURLException {
    // The parser must be positioned at the start of an object. Otherwise an EsriServiceException
    // is thrown.
    if (!JsonGeneratorUtil.isObjectStart(jp)) {
      throw new EsriServiceException("Unable to parse the Response for this GPRecordSet.");
    }
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String token = jp.getCurrentName();

      // This steps from the field name to its value, so every branch below starts on the value
      // token.
      jp.nextToken();
      if ("features".equals(token)) {
        // A "features" field replaces any earlier list rather than appending to it.
        this.graphics = new ArrayList<Graphic>();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          this.graphics.add(JsonGeneratorUtil.readGraphic(jp));
        }
      } else if ("spatialReference".equals(token)) {
        this.spatialReference = SpatialReference.fromJson(jp);
      } else if ("geometryType".equals(token)) {
        this.geometryType = JsonGeneratorUtil.geometryTypeFromName(jp.getText());
      } else if ("mapImage".equals(token)) {
        this.mapImage = new GPMapImage();
        this.mapImage.fromJson(jp);
      } else if (EXCEEDED_TRANSFER_LIMIT.equals(token)) {
        // Accepts a JSON boolean or a string. Boolean.parseBoolean gives true only for "true" in
        // any case, so any other text becomes false.
        if (jp.getCurrentToken() == JsonToken.VALUE_TRUE || jp.getCurrentToken() == JsonToken.VALUE_FALSE) {
          this.exceededTransferLimit = jp.getBooleanValue();
        } else {
          this.exceededTransferLimit = Boolean.parseBoolean(jp.getText());
        }
      } else {
        // Unknown fields are skipped along with any nested content, which keeps the loop at the
        // field level.
        jp.skipChildren();
      }
    }
  }
  
  /**
   * Retrieves the map image from the recordset.
   * @return the map image.
   */
  public GPMapImage getMapImage() {
    return mapImage;
  }

  /**
   * Sets the map image for the recordset.
   * @param mapImage the map image to set
   */
  public void setMapImage(GPMapImage mapImage) {
    this.mapImage = mapImage;
  }

  /**
   * Retrieves the list of graphics from the recordset.
   * @return the list of graphics
   */
  public ArrayList<Graphic> getGraphics() {
    return graphics;
  }

  /**
   * Sets a list of graphics.
   * @param graphics the list of graphics to set
   */
  public void setGraphics(ArrayList<Graphic> graphics) {
    this.graphics = graphics;
  }

  /**
   * Retrieves the type of geometry from the recordset.
   * @return the geometryType
   */
  public Geometry.Type getGeometryType() {
    return geometryType;
  }

  /**
   * Retrieves the spatial reference of the features in the recordset.
   * @return the spatialReference
   */
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /**
   * Sets the type of geometry in the recordset.
   * @param geometryType the geometryType to set
   */
  public void setGeometryType(Geometry.Type geometryType) {
    this.geometryType = geometryType;
  }

  /**
   * Sets the spatial reference of the features in the recordset.
   * @param spatialReference the spatialReference to set
   */
  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  /**
   * Adds a feature to the recordset.
   * @param graphic the graphic to add.
   *
   */
  public void addGraphic(Graphic graphic) {
    // The list is created only on first add, so a layer that never gets a graphic serializes
    // without "features".
    if (this.graphics == null) {
      this.graphics = new ArrayList<Graphic>();
    }
    this.graphics.add(graphic);
  }

  /**
   * hashCode and equals use only these five fields. The parameter name and dataType are not
   * compared.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (exceededTransferLimit ? 1231 : 1237);
    result = prime * result + ((graphics == null) ? 0 : graphics.hashCode());
    result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
    result = prime * result + ((mapImage == null) ? 0 : mapImage.hashCode());
    result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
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
    GPFeatureRecordSetLayer other = (GPFeatureRecordSetLayer) obj;
    if (exceededTransferLimit != other.exceededTransferLimit)
      return false;
    if (graphics == null) {
      if (other.graphics != null)
        return false;
    } else if (!graphics.equals(other.graphics))
      return false;
    if (geometryType == null) {
      if (other.geometryType != null)
        return false;
    } else if (!geometryType.equals(other.geometryType))
      return false;
    if (mapImage == null) {
      if (other.mapImage != null)
        return false;
    } else if (!mapImage.equals(other.mapImage))
      return false;
    if (spatialReference == null) {
      if (other.spatialReference != null)
        return false;
    } else if (!spatialReference.equals(other.spatialReference))
      return false;
    return true;
  }
}
