/*
 * Java side of a native message processor: the constructor creates the native object and stores
 * its handle, and every later call passes that handle back. Messages cross as JSON text. Outgoing
 * properties are serialised with JsonGeneratorUtil, and incoming strings are read back into
 * property maps. In getGraphic they are read into geometry, symbol and attribute parts that are
 * assembled into a Graphic. processMessage, both createMessage methods and
 * getDefaultSpatialReference treat a handle of -1 as no native processor and return false, an
 * empty Message or null.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.advanced.Message;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;

public class MessageProcessorInternal {

  protected long handle = -1;
  String name;

  private long sourceWkid;
  private long targetWkid;

  private SpatialReference defaultSpatialReference;
  private String[] messageTypes;

  protected String config;

  private static final String WKID_SUFFIX = "_WKID";
  private static final String WKT_SUFFIX = "_WKT";
  private static final String ID_SUFFIX = "_ID";

  public MessageProcessorInternal(String name, long sourceWkid, long targetWkid, String config, double defaultZValue) {

    defaultSpatialReference = SpatialReference.create(4326);
    this.name = name;
    this.sourceWkid = sourceWkid;
    this.config = config;
    this.targetWkid = targetWkid;
    // The default Z value goes only to native creation and is not stored on the Java side.
    handle = nativeCreateMessageProcessor(this.name, this.sourceWkid, this.targetWkid, this.config, defaultZValue);

  }

  /**
   * Sends message.getID() together with the properties serialised as one JSON string.
   */
  public boolean processMessage(Message message) {
    if (handle == -1) {
      return false;
    }

    return nativeProcessMessage(handle, message.getID(), JsonGeneratorUtil.toJson(message.getProperties()));

  }

  /**
   * Always returns a Message; without a handle its properties stay as a new Message has them. The
   * parsed map is cast to HashMap, so a map of another type would throw ClassCastException here.
   */
  public Message createMessageFromGraphic(Graphic graphic) {
    Message message = new Message();
    if (handle != -1) {
      message.setProperties((HashMap<String, Object>) JsonGeneratorUtil.readTypedMapFromString(nativeCreateMessageFromGraphicID(
          handle, graphic.getUid())));
    }
    return message;
  }

  public Message createMessageFrom(String message) {
    Message msg = new Message();
    if (handle != -1) {
      msg.setProperties((HashMap<String, Object>) JsonGeneratorUtil.readTypedMapFromString(nativeCreateMessageFrom(handle, message)));
    }
    return msg;
  }

  public SpatialReference getDefaultSpatialReference() {
    SpatialReference ref = null;

    if (handle != -1) {
      // Index 0 holds a WKID as text and index 1 holds WKT text; a negative WKID selects the WKT.
      // For example, {"4326", ...} gives SpatialReference.create(4326), while {"-1", wkt} builds
      // from the WKT. A null array gives null, and a non-numeric index 0 throws
      // NumberFormatException.
      String wkInfo[] = nativeGetDefaultSpatialReference(handle);

      int wkid = (wkInfo != null) ? Integer.parseInt(wkInfo[0]) : -1;
      String wkt = (wkInfo != null) ? wkInfo[1] : null;

      ref = (wkInfo != null) ? (wkid >= 0 ? SpatialReference.create(wkid) : SpatialReference.create(wkt)) : null;
    }

    return ref;
  }

  public void setDefaultSpatialReference(SpatialReference sr) {
    // Both the WKID and the WKT text of sr are passed, leaving the choice between them to native
    // code.
    nativeSetDefaultSpatialReference(handle, sr.getID(), sr.getText());
  }

  public long getSourceWkid() {
    return sourceWkid;
  }

  /**
   * Fetched from native code on the first call and cached. A null native result is not cached, so
   * the next call asks again.
   */
  public String[] getMessageTypes() {
    if (messageTypes == null) {
      messageTypes = nativeGetMessageTypes(handle);
    }
    return messageTypes;
  }

  public Graphic getGraphic(String messageTypeID) {

    Graphic g = null;

    // A graphic ID of 0 means there is no graphic for this message type, and null is returned
    // before any graphic data is fetched.
    int uid = nativeGetGraphicID(handle,messageTypeID);
    if(uid==0){
      return g;
    }
    
    // Index 0 holds geometry JSON, index 1 symbol JSON, index 2 attribute JSON and index 4 the
    // object ID as text; an empty array yields null.
    String[] graphic = nativeGetGraphic(handle,messageTypeID);
    if(graphic.length==0){
      return g;
    }

    String geometryJson = graphic[0];
    // Only a non-empty geometry string produces a Graphic; otherwise null is returned even though
    // the ID was non-zero.
    if (geometryJson != null && geometryJson.length() != 0) {
      JsonParser jsonParser = null;
      try {
        jsonParser = JsonGeneratorUtil.createParser(geometryJson);
      } catch (IOException e) {
        e.printStackTrace();
        return g;
      }
      Geometry geo = GeometryEngine.jsonToGeometry(jsonParser).getGeometry();

      String symbolJson = graphic[1];
      if (symbolJson != null) {
        try {
          jsonParser = JsonGeneratorUtil.createParser(symbolJson);
        } catch (IOException e) {
          e.printStackTrace();
          jsonParser = null;
        } catch (Exception e) {
          e.printStackTrace();
          jsonParser = null;
        }
      } else {
        jsonParser = null;
      }
      // A symbol string that fails to parse leaves the symbol null instead of failing the whole
      // graphic.
      Symbol symbol = (jsonParser != null) ? JsonGeneratorUtil.readSymbolSafely(jsonParser) : null;

      HashMap<String, Object> attrs = null;
      String attributesJson = graphic[2];
      if (attributesJson != null) {
        try {
          jsonParser = JsonGeneratorUtil.createParser(attributesJson);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // jsonParser may still hold the symbol parser when attrs is null; then readTypedMapFromString(null) is
      // reached, so the attribute string must be present whenever a symbol is.
      attrs = (HashMap<String, Object>) ((jsonParser != null) ? JsonGeneratorUtil.readTypedMapFromString(attributesJson)
          : new HashMap<String, Object>());
      // The object ID defaults to 0. A missing or non-numeric entry at index 4 is caught and
      // printed; for example, "abc" leaves oid at 0.
      int oid = 0;
      try {
        Integer integer = Integer.parseInt(graphic[4]);
        oid = integer != null ? integer.intValue() : 0;
      } catch (Exception e) {
        e.printStackTrace();
      }

      g = FeatureUtil.newGraphic(uid, geo, symbol, attrs, oid);
    }

    return g;
  }

  // Native methods
  private static native long nativeCreateMessageProcessor(String name, long sourceWkid, long targetWkid, String config,
      double defaultZValue);

  private static native boolean nativeProcessMessage(long handle, String messageTypeID, String messagePropertiesJS);

  private static native String nativeCreateMessageFrom(long handle, String properties);

  private static native String nativeCreateMessageFromGraphicID(long handle, int graphicID);

  private static native String[] nativeGetDefaultSpatialReference(long handle);

  private static native void nativeSetDefaultSpatialReference(long handle, int wkidID, String wkt);

  private static native String[] nativeGetMessageTypes(long handle);

  private static native String[] nativeGetGraphic(long handle, String msgTypeID);
  
  private static native int nativeGetGraphicID(long handle, String msgTypeID);

}
