/*
 * Converts between JSON text, Jackson parsers and trees, and the map, geometry, spatial reference,
 * renderer, symbol and graphic types of the mapping API. It also writes attribute maps to Java
 * object streams and reads them back. The loop-based readers take a JsonParser positioned on the
 * value's opening token and stop on its closing token, so a caller looping over object fields can
 * go on with nextToken. The writers either append fields to a caller's JsonGenerator or build a
 * string through a StringWriter. One shared JsonFactory creates the parsers and most generators,
 * and one shared ObjectMapper reads trees; toTypedJson and readTypedMap form a pair that keeps
 * Java value types through a numeric code stored beside each value.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

/**
 * Holds only static helpers; the shared factory and mapper are created once in the static
 * initializer and reused by every call.
 */
public class JsonGeneratorUtil implements Serializable {
  /**
   * Shared mapper used by readTree and createRenderer to turn parser input into a JsonNode tree,
   * and handed out by getObjectMapper.
   */
  static final ObjectMapper OBJECT_MAPPER;
  /**
   * Shared factory behind createGenerator and every createParser overload, so all parsers built
   * here get the same base settings before the lenient features are enabled.
   */
  public static final JsonFactory JSON_FACTORY;
  /**
   * These five names are the JSON geometry type strings that geometryTypeFromName and
   * geometryTypeName translate to and from Geometry.Type.
   */
  private static final String GEOMETRY_POINT = "esriGeometryPoint";
  private static final String GEOMETRY_MULTIPOINT = "esriGeometryMultipoint";
  private static final String GEOMETRY_POLYLINE = "esriGeometryPolyline";
  private static final String GEOMETRY_POLYGON = "esriGeometryPolygon";
  private static final String GEOMETRY_ENVELOPE = "esriGeometryEnvelope";

  static {
    JSON_FACTORY = new JsonFactory();
    OBJECT_MAPPER = new ObjectMapper();
  }

  /**
   * Type codes stored in the "t" field of each typed-map entry; toTypedJson writes them and
   * readTypedMap switches on them, so JSON already produced depends on these exact numbers staying
   * unchanged.
   */
  private static final int TYPE_STRING = 0;
  private static final int TYPE_INTEGER = 1;
  private static final int TYPE_DOUBLE = 2;
  private static final int TYPE_LONG = 3;
  private static final int TYPE_BOOLEAN = 4;
  private static final int TYPE_FLOAT = 5;
  private static final int TYPE_DATE = 6;
  private static final int TYPE_CALENDAR = 7;
  private static final int TYPE_SHORT = 8;
    private static final int TYPE_NULL = 10;

  private static final long serialVersionUID = 1L;

  /**
   * Reads an array of {"n": key, "v": text value, "t": type code} objects into an
   * insertion-ordered map, parsing each value back into the Java type its code names; for example
   * [{"n":"a","v":"5","t":1}] gives a -> Integer 5. Returns null if the parser is not on, or
   * cannot advance to, START_ARRAY. Any exception stops reading and returns the entries read so
   * far.
   */
  public static Map<String, Object> readTypedMap(JsonParser parser) {
    Map<String, Object> rst = null;
    Map<String, Object> map = new LinkedHashMap<String, Object>();

    try {
      boolean start = false;
      // With no current token the parser has not started yet, so it is advanced once; otherwise
      // the caller must already have it on the array start.
      if (parser.getCurrentToken() == null) {
        if (parser.nextToken() == JsonToken.START_ARRAY) {
          start = true;
        }
      } else {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          start = true;
        }
      }
      if (!start) {
        return rst;
      }
      while (start) {
        // key, type and value are declared inside the outer loop, so each array element starts
        // with nothing set and cannot inherit fields from the previous element.
        boolean cont = true;
        int type = -1;
        String key = null;
        String value = null;
        // This token is either the element's START_OBJECT or the END_ARRAY that ends the whole
        // read.
        if (parser.nextToken() != JsonToken.END_ARRAY) {
          while (cont) {
            // Each inner pass advances to a field name, then to its value; END_OBJECT closes the
            // current element.
            if (parser.nextToken() == JsonToken.END_OBJECT) {
              cont = false;
              continue;
            }
            String token = parser.getCurrentName();
            JsonToken val = parser.nextToken();
            if ("n".equals(token)) {
              key = parser.getText();
            } else if ("v".equals(token)) {
              if (val == JsonToken.VALUE_NULL) {
                value = null;
              } else {
                value = parser.getText();
              }
            } else if ("t".equals(token)) {
              type = parser.getIntValue();
            } else {
              // Unknown fields are skipped together with any nested content so the next nextToken
              // lands on the following field name.
              parser.skipChildren();
            }
            // The entry is stored once key and type are both known, and stored again after every
            // later field of the same object. When "t" comes before "v", the first put holds null
            // and the later "v" overwrites it. toTypedJson writes n, v, t in that order, so a
            // single put follows the type code.
            if (key != null && type != -1) {
              if (value == null) {
                map.put(key, null);
              } else {
                // Parsing failures such as "abc" with code 1 throw NumberFormatException, which
                // the generic catch below turns into an early stop.
                switch (type) {
                case TYPE_INTEGER:
                  map.put(key, Integer.parseInt(value));
                  break;
                case TYPE_DOUBLE:
                  map.put(key, Double.parseDouble(value));
                  break;
                case TYPE_LONG:
                  map.put(key, Long.parseLong(value));
                  break;
                case TYPE_BOOLEAN:
                  map.put(key, new Boolean(value));
                  break;
                case TYPE_FLOAT:
                  map.put(key, new Float(Float.parseFloat(value)));
                  break;
                case TYPE_DATE:
                  map.put(key, new Date(Long.parseLong(value)));
                  break;
                case TYPE_CALENDAR:
                  Calendar cal = Calendar.getInstance();
                  cal.setTimeInMillis(Long.parseLong(value));
                  map.put(key, cal);
                  break;
                case TYPE_SHORT:
                  map.put(key, new Short(Short.parseShort(value)));
                  break;
                case TYPE_STRING:
                case TYPE_NULL:
                default:
                  // String, null-code and unknown codes all keep the raw text.
                  map.put(key, value);
                }
              }
            }
          }
        } else {
          start = false;
        }
      }
    } catch (JsonParseException ex) {
      ex.printStackTrace();
    } catch (JsonProcessingException ex) {
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Reached after a normal end and after a caught exception alike, so a malformed element yields
    // a map of the entries parsed before it.
    rst = map;

    return rst;
  }

  /**
   * Null input returns an empty map. A source that does not start with an array returns null,
   * because readTypedMap's null replaces the initial map.
   */
  public static Map<String, Object> readTypedMapFromString(String src) {
    Map<String, Object> rst = new LinkedHashMap<String, Object>();

    if (src != null) {
      try {
        JsonParser parser = createParser(src);
        rst = readTypedMap(parser);
      } catch (IOException ex) {
        ex.printStackTrace();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return rst;
  }

  /**
   * Writes every entry as {"n": key, "v": value as text, "t": type code}, in the map's iteration
   * order. Types not listed below fall back to String.valueOf with the string code, so they read
   * back as strings. A null value is written as JSON null with the null code. Returns null for a
   * null or empty map, or when generation throws.
   */
  public static String toTypedJson(Map<String, Object> map) {
    StringWriter writer = null;
    JsonGenerator gen = null;
    if (map != null && !map.isEmpty()) {
      writer = new StringWriter();
      try {
        gen = createGenerator(writer);
        gen.writeStartArray();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
          String key = it.next();
          gen.writeStartObject();
          Object val = map.get(key);
          gen.writeFieldName("n");
          gen.writeString(key);
          gen.writeFieldName("v");
          if (val != null) {
            if (val instanceof Double) {
              // Numbers are stored as strings so readTypedMap can parse them back at full
              // precision with the matching parse method, e.g. Long 9000000000 becomes
              // "9000000000" and type 3.
              gen.writeString(((Double) val).toString());
              gen.writeFieldName("t");
              Integer intType = TYPE_DOUBLE;
              gen.writeObject(intType);
            } else if (val instanceof Short) {
              gen.writeString(((Short) val).toString());
              gen.writeFieldName("t");
              Integer intType = TYPE_SHORT;
              gen.writeObject(intType);
            } else if (val instanceof Float) {
              gen.writeString(((Float) val).toString());
              gen.writeFieldName("t");
              Integer intType = TYPE_FLOAT;
              gen.writeObject(intType);
            } else if (val instanceof Integer) {
              gen.writeString(((Integer) val).toString());
              gen.writeFieldName("t");
              Integer intType = TYPE_INTEGER;
              gen.writeObject(intType);
            } else if (val instanceof Long) {
              gen.writeString(((Long) val).toString());
              gen.writeFieldName("t");
              Integer intType = TYPE_LONG;
              gen.writeObject(intType);
            } else if (val instanceof Boolean) {
              gen.writeString(val.equals(Boolean.TRUE) ? "true" : "false");
              gen.writeFieldName("t");
              Integer intType = TYPE_BOOLEAN;
              gen.writeObject(intType);
            } else if (val instanceof String) {
              gen.writeString(String.valueOf(val));
              gen.writeFieldName("t");
              Integer intType = TYPE_STRING;
              gen.writeObject(intType);
            } else if (val instanceof Date) {
              // Date and Calendar are reduced to epoch milliseconds; a Calendar is read back in
              // the reader's default time zone, not its original one.
              gen.writeString(String.valueOf(((Date) val).getTime()));
              gen.writeFieldName("t");
              Integer intType = TYPE_DATE;
              gen.writeObject(intType);
            } else if (val instanceof Calendar) {
              gen.writeString(String.valueOf(((Calendar) val)
                  .getTimeInMillis()));
              gen.writeFieldName("t");
              Integer intType = TYPE_CALENDAR;
              gen.writeObject(intType);
            } else {
              gen.writeString(String.valueOf(val));
              gen.writeFieldName("t");
              Integer intType = TYPE_STRING;
              gen.writeObject(intType);
            }
          } else {
              gen.writeString((String)null);
              gen.writeFieldName("t");
              Integer intType = TYPE_NULL;
              gen.writeObject(intType);
          }
          gen.writeEndObject();
        }
        gen.writeEndArray();
      } catch (JsonGenerationException ex) {
        ex.printStackTrace();
        // Dropping the writer makes the method return null instead of a partly written array.
        writer = null;
      } catch (JsonProcessingException ex) {
        ex.printStackTrace();
        writer = null;
      } catch (IOException ex) {
        ex.printStackTrace();
        writer = null;
      } finally {
        try {
          if (gen != null) {
            // Closing the generator flushes buffered output into the StringWriter; the buffer is
            // read only after this finally block runs.
            gen.close();
          }
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    return writer == null ? null : writer.getBuffer().toString();
  }

  /**
   * Returns true for the same instance, including both null, and false when exactly one is null.
   * Otherwise two positive wkids match when they are equal or both fall in the web mercator set,
   * and failing that the WKT texts must be non-null and equal. For example 3857 and 102100 match,
   * while two references with id 0 and no text do not.
   */
  public static final boolean isSameSpatialReference(SpatialReference sr1,
      SpatialReference sr2) {
    if (sr1 != sr2) {
      if (sr1 == null || sr2 == null) {
        return false;
      }
      // wkids match when equal or when both denote web mercator
      boolean sameId = sr1.getID() > 0 && sr2.getID() > 0
          && (sr1.getID() == sr2.getID()
              || isWebMercatorWkid(sr1.getID()) && isWebMercatorWkid(sr2.getID()));
      if (!sameId) {
        if (sr1.getText() == null || sr2.getText() == null
            || !sr1.getText().equals(sr2.getText())) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Compares against a fixed set of four wkids that isSameSpatialReference treats as one another.
   */
  private static final boolean isWebMercatorWkid(int wkid) {
    return wkid == 102113 || wkid == 3785 || wkid == 102100 || wkid == 3857;
  }

  /**
   * Copies the fields of a flat JSON object into the map, starting on START_OBJECT and stopping on
   * its END_OBJECT; if the parser is elsewhere nothing is read. Integers become Integer, decimals
   * Double, booleans Boolean, null stays null, and anything else is stored as its token text.
   */
  public static final void readMapFields(JsonParser jsonParser,
                                         Map<String, Object> map) throws JsonParseException {
    if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jsonParser.getCurrentName();
        jsonParser.nextToken(); // move to value
        // try to find what type variable is
        try {
          if (jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
            map.put(fieldName, jsonParser.getIntValue());
          } else if (jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
            map.put(fieldName, jsonParser.getDoubleValue());
          }  else if (jsonParser.getCurrentToken() == JsonToken.VALUE_FALSE || jsonParser.getCurrentToken() == JsonToken.VALUE_TRUE) {
            map.put(fieldName, jsonParser.getBooleanValue());
          } else if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
              map.put(fieldName, null);
          } else {
            map.put(fieldName, jsonParser.getText());
          }
        } catch (JsonParseException e) {
          if (jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
            map.put(fieldName, jsonParser.getLongValue());
          } else {
            map.put(fieldName, jsonParser.getText());
          }
        }
      }
    }
  }

  /**
   * Builds a plain JSON object from the map and returns null for a null or empty map. Null keys
   * are skipped, and keys must be Strings because of the casts. Only Integer, Float, Double and
   * Boolean are written as JSON numbers or booleans; any other value, Long included, is written as
   * its toString text, so 5L becomes "5".
   */
  public static final String toJson(Map<String, Object> map) {
    if (map != null && !map.isEmpty()) {
      StringWriter writer = new StringWriter();
      JsonGenerator generator = createGenerator(writer);
      generator.writeStartObject();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        if (entry.getKey() == null) {
          continue;
        }

        if (entry.getValue() == null) {
          generator.writeNullField((String) entry.getKey());
        } else if (entry.getValue() instanceof Integer) {
          generator.writeNumberField((String) entry.getKey(),
              ((Integer) entry.getValue()).intValue());
        } else if (entry.getValue() instanceof Float)
          generator.writeNumberField((String) entry.getKey(),
              ((Float) entry.getValue())
                  .floatValue());
        else if (entry.getValue() instanceof Double)
          generator.writeNumberField((String) entry.getKey(),
              ((Double) entry.getValue())
                  .doubleValue());
        else if (entry.getValue() instanceof Boolean)
          generator.writeBooleanField((String) entry.getKey(),
              (Boolean) entry.getValue());
        else
          generator.writeStringField((String) entry.getKey(), entry.getValue()
              .toString());
      }
      generator.writeEndObject();
      generator.close();
      return writer.toString();
    } else {
      return null;
    }
  }

  /**
   * Writes the entry count and then each key and value as serialized objects; readMap must consume
   * the same layout. A null map is written as count 0, so it reads back as an empty map rather
   * than null.
   */
  public static final void writeMap(ObjectOutputStream out,
                                    Map<String, Object> map) throws IOException {
    if (map == null) {
      out.writeInt(0);
    } else {
      out.writeInt(map.size());
      Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, Object> item = it.next();
        out.writeObject(item.getKey());
        out.writeObject(item.getValue());
      }
    }
  }

  /**
   * Reads the count written by writeMap and then that many key/value pairs. Keys must deserialize
   * as String or the cast fails, and values must be serializable classes available to the reader.
   */
  public static final Map<String, Object> readMap(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    int size = in.readInt();
    if (size > 0) {
      for (int i = 0; i < size; i++) {
        String key = (String) in.readObject();
        Object value = in.readObject();
        map.put(key, value);
      }
    }

    return map;
  }

  /**
   * Returns null for a null parser; otherwise the shared mapper consumes the parser's next value
   * as a tree.
   */
  public static final JsonNode readTree(JsonParser parser) throws IOException {
    return parser == null ? null : OBJECT_MAPPER.readTree(parser);
  }

  /**
   * When the parser has no current token it is advanced once, so a call on a fresh parser moves it
   * onto the first token as a side effect.
   */
  public static final boolean isObjectStart(JsonParser jsonParser) {
    boolean start = false;
    if (jsonParser.getCurrentToken() == null) {
      if (jsonParser.nextToken() == JsonToken.START_OBJECT) {
        start = true;
      }
    } else {
      if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
        start = true;
      }
    }

    return start;
  }

  /**
   * MappingJsonFactory gives the generator an ObjectMapper codec, which writeObject needs to
   * serialize maps, lists and beans rather than only simple values.
   */
  public static final String toJsonString(Object value) throws IOException {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = new MappingJsonFactory()
        .createJsonGenerator(writer);

    generator.writeObject(value);
    generator.close();
    writer.close();

    return writer.getBuffer().toString();
  }

  /**
   * Serializes through a new ObjectMapper. Any throwable, checked IOException included, is
   * rethrown unchanged through sneakyThrow, so callers see it without a throws clause.
   */
  public static final String toJsonWithMapper(Object value) {
    try {
      StringWriter writer = new StringWriter();
      ObjectMapper mapper = new ObjectMapper();

      JsonFactory factory = new MappingJsonFactory();
      JsonGenerator generator = factory.createJsonGenerator(writer);
      mapper.writeValue(generator, value);
      generator.close();
      writer.close();

      return writer.getBuffer().toString();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Returns null for a null array and "" for an empty one. A null separator means a single space,
   * and null elements appear as "null"; e.g. {1, 2} with "," gives "1,2".
   */
  public static final String joinObjects(Object[] objs, String separator) {
    String out = null;
    if (objs != null) {
      StringBuilder builder = new StringBuilder();
      boolean first = true;

      for (Object obj : objs) {
        if (first)
          first = false;
        else
          builder.append(separator == null ? " " : separator);
        builder.append(obj);
      }
      out = builder.toString();
    }

    return out;
  }

  /**
   * Returns null when GeometryEngine yields no MapGeometry, dropping the spatial reference that
   * readMapGeometry would keep.
   */
  public static final Geometry readGeometry(JsonParser jsonParser) {

    MapGeometry mapgeometry = GeometryEngine.jsonToGeometry(jsonParser);
    return mapgeometry == null ? null : mapgeometry.getGeometry();
  }

  public static final MapGeometry readMapGeometry(JsonParser jsonParser) {
    return GeometryEngine.jsonToGeometry(jsonParser);
  }

  /**
   * Any name other than the five known strings, including null, maps to null.
   */
  public static final Geometry.Type geometryTypeFromName(String name) {
    return GEOMETRY_POINT.equals(name) ? Geometry.Type.POINT
        : GEOMETRY_MULTIPOINT.equals(name) ? Geometry.Type.MULTIPOINT
            : GEOMETRY_POLYLINE.equals(name) ? Geometry.Type.POLYLINE
                : GEOMETRY_POLYGON.equals(name) ? Geometry.Type.POLYGON
                    : GEOMETRY_ENVELOPE.equals(name) ? Geometry.Type.ENVELOPE
                        : null;
  }

  /**
   * Inverse of geometryTypeFromName; other types, such as LINE, and null give null.
   */
  public static final String geometryTypeName(Geometry.Type type) {
    String name = null;
    if (Geometry.Type.POINT.equals(type))
      name = GEOMETRY_POINT;
    else if (Geometry.Type.MULTIPOINT.equals(type))
      name = GEOMETRY_MULTIPOINT;
    else if (Geometry.Type.POLYLINE.equals(type))
      name = GEOMETRY_POLYLINE;
    else if (Geometry.Type.POLYGON.equals(type))
      name = GEOMETRY_POLYGON;
    else if (Geometry.Type.ENVELOPE.equals(type))
      name = GEOMETRY_ENVELOPE;

    return name;
  }

  /**
   * Writes wkid and latestWkid when the id is not -1, otherwise the WKT text. With neither, it
   * closes the generator and throws. A null reference throws NullPointerException; every throwable
   * is rethrown unchecked via sneakyThrow.
   */
  public static final String spatialReferenceToJson(SpatialReference reference) {
    try {
      StringWriter writer = new StringWriter();
      JsonGenerator generator = createGenerator(writer);
      generator.writeStartObject();
      if (reference.getID() != -1) {
        generator.writeNumberField("wkid", reference.getID());
        generator.writeNumberField("latestWkid", reference.getLatestID());
      } else if (reference.getText() != null) {
        generator.writeStringField("wkt", reference.getText());
      } else {
        generator.close();
        throw new Exception("The input spatial reference is invalid");
      }
      generator.writeEndObject();
      generator.close();

      return writer.toString();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public static final Renderer readGraphicRenderer(JsonParser jsonParser)
      throws IOException, ClassNotFoundException, IllegalAccessException,
      InstantiationException, NoSuchMethodException,
      InvocationTargetException
  {
    return createRenderer(jsonParser, Graphic.class);
  }

  public static final Renderer readFeatureRenderer(JsonParser jsonParser)
      throws IOException, ClassNotFoundException, IllegalAccessException,
      InstantiationException, NoSuchMethodException,
      InvocationTargetException {

    return createRenderer(jsonParser, Feature.class);
  }

  /**
   * Reads the parser's whole value into a tree and builds the renderer named by its "type" field
   * by reflection, passing the tree to a JsonNode constructor. A missing or unrecognized type
   * returns null. Failures in class lookup or construction propagate as the declared checked
   * exceptions.
   */
  private static final <V> Renderer createRenderer(JsonParser jsonParser,
      Class<V> cls) throws IOException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException,
      InvocationTargetException {
    Renderer renderer = null;

    JsonNode tree = OBJECT_MAPPER.readTree(jsonParser);
    JsonNode typeNode = tree == null ? null : tree.get("type");
    if (typeNode != null) {

      String typeTxt = typeNode.getTextValue();
      if ("simple".equals(typeTxt)) {
        Class<?> clRenderer = Class
            .forName("com.esri.core.renderer.SimpleRenderer");
        Constructor<?> constructor = clRenderer.getConstructor(JsonNode.class);
        renderer = (Renderer) constructor.newInstance(tree);
      } else if ("uniqueValue".equals(typeTxt)) {
        Class<?> clRenderer = Class
            .forName("com.esri.core.renderer.UniqueValueRenderer");
        Constructor<?> constructor = clRenderer.getConstructor(JsonNode.class);
        renderer = (Renderer) constructor.newInstance(tree);
      } else if ("classBreaks".equals(typeTxt)) {
        Class<?> clRenderer = Class
            .forName("com.esri.core.renderer.ClassBreaksRenderer");
        Constructor<?> constructor = clRenderer.getConstructor(JsonNode.class);
        renderer = (Renderer) constructor.newInstance(tree);
      } else if ("dictionary".equals(typeTxt)) {
        Class<?> clRenderer = Class
            .forName("com.esri.core.renderer.DictionaryRenderer");
        // DictionaryRenderer is built through getDeclaredConstructor plus setAccessible, so its
        // JsonNode constructor need not be public, unlike the other three.
        Constructor<?> constructor = clRenderer
            .getDeclaredConstructor(JsonNode.class);
        constructor.setAccessible(true);
        renderer = (Renderer) constructor.newInstance(tree);
      }
    }

    return renderer;
  }

  public static final Symbol readSymbol(JsonParser jsonParser) {
    return SymbolJsonReader.read(jsonParser);
  }

  /**
   * Same as readSymbol, but any exception is printed and null returned, so a bad symbol does not
   * stop the caller's parsing.
   */
  public static Symbol readSymbolSafely(JsonParser parser) {
    Symbol symbol = null;
    try {
      symbol = SymbolJsonReader.read(parser);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return symbol;
  }

  /**
   * Graphics always include their geometry, when present.
   */
  public static String graphicToJson(Graphic graphic, SpatialReference reference) {
    return featureToJson(graphic, reference, true);
  }

  /**
   * Writes {"attributes": ..., "geometry": ...}. Attributes go through writeObject, which needs
   * the MappingJsonFactory codec to serialize the map. Geometry is included only when geom is true
   * and the feature has one, and is inserted as raw JSON produced by GeometryEngine for the given
   * spatial reference.
   */
  public static String featureToJson(Feature feature,
      SpatialReference reference, boolean geom) {
    StringWriter writer = new StringWriter();
    JsonFactory factory = new MappingJsonFactory();
    JsonGenerator jsonGenerator = factory.createJsonGenerator(writer);

    jsonGenerator.writeStartObject();
    Map<String, Object> attributes = feature.getAttributes();
    jsonGenerator.writeFieldName("attributes");
    jsonGenerator.writeObject(attributes);
    if (feature.getGeometry() != null && geom) {
      jsonGenerator.writeFieldName("geometry");
      String jsonString = GeometryEngine.geometryToJson(reference,
          feature.getGeometry());
      jsonGenerator.writeRawValue(jsonString);
    }
    jsonGenerator.writeEndObject();
    jsonGenerator.close();
    return writer.getBuffer().toString();
  }

  /**
   * Requires the parser on START_OBJECT and returns null otherwise. Reads the "geometry" and
   * "attributes" fields, skips any others with their children, and ends on END_OBJECT. The graphic
   * is built with no symbol, and geometry or attributes stay null when their field is absent.
   */
  public static Graphic readGraphic(JsonParser parser)
      throws JsonParseException {
    Graphic graphic = null;
    Geometry geometry = null;
    Map<String, Object> attributes = null;

    if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String currentName = parser.getCurrentName();
        parser.nextToken();
        if ("geometry".equals(currentName)) {
          geometry = readGeometry(parser);
        } else if ("attributes".equals(currentName)) {
          attributes = new LinkedHashMap<String, Object>();
          readMapFields(parser, attributes);
        } else
          parser.skipChildren();
      }
      graphic = new Graphic(geometry, null, attributes);
    }
    return graphic;
  }

  public static final JsonGenerator createGenerator(StringWriter writer) {
    return JSON_FACTORY.createJsonGenerator(writer);
  }

  /**
   * The three enabled features make parsing lenient: a backslash may escape any character, raw
   * control characters may appear inside strings, and NaN or Infinity are accepted as numbers.
   */
  public static final JsonParser createParser(String text) throws IOException {
      JsonParser p = JSON_FACTORY.createJsonParser(text);
      p.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
      p.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
      p.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
      return p;
  }

  public static final JsonParser createParser(InputStream value)
      throws IOException {
      JsonParser p = JSON_FACTORY.createJsonParser(value);
      p.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
      p.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
      p.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
      return p;
  }
  public static final ObjectMapper getObjectMapper() {
    return OBJECT_MAPPER;
  }

  public static final String getString(JsonNode node, String name) {
    return getString(node, name, null);
  }

  /**
   * node must not be null. A missing field gives defaultValue, but a present non-text field gives
   * getTextValue's result, which for Jackson 1 non-text nodes is null.
   */
  public static final String getString(JsonNode node, String name,
      String defaultValue) {
    String value = null;
    JsonNode tmp = node.get(name);
    value = tmp != null ? tmp.getTextValue() : defaultValue;

    return value;
  }

  /**
   * Null and "" both result in no field being written.
   */
  public static final void writeStringIfNotEmpty(JsonGenerator generator,
      String name, String value) {
    if (value != null && value.length() > 0)
      generator.writeStringField(name, value);

  }

  /**
   * Encodes the field's text with the platform default charset; a missing field or non-text value
   * gives null.
   */
  public static final byte[] getBytes(JsonNode node, String name) {
    byte[] bytes = null;
    JsonNode tmp = node.get(name);
    if (tmp != null) {
      String value = tmp.getTextValue();
      bytes = value == null ? null : value.getBytes();
    }

    return bytes;
  }

  /**
   * Jackson writes the bytes as a base64 string; a null array writes no field.
   */
  public static final void writeBinaryField(JsonGenerator generator,
      String name, byte[] value) {
    if (value != null)
      generator.writeBinaryField(name, value);
  }

  public static final int getInt(JsonNode node, String name, int defaultValue) {
    JsonNode tmp = node.get(name);
    int value = tmp != null ? tmp.getIntValue() : defaultValue;

    return value;
  }

  public static final void writeIntField(JsonGenerator generator, String name,
      int value) {
    generator.writeNumberField(name, value);
  }

  public static final void writeLongField(JsonGenerator generator, String name,
      long value) {
    generator.writeNumberField(name, value);
  }

  public static final float getFloat(JsonNode node, String name,
      float defaultValue) {
    JsonNode tmp = node.get(name);
    // The value is read as double and narrowed to float, so precision beyond float is lost.
    float value = (float) (tmp != null ? tmp.getDoubleValue() : defaultValue);
    return value;
  }

  public static final void writeFloatField(JsonGenerator generator,
      String name, float value) {
    generator.writeNumberField(name, value);
  }

  public static final void writeDoubleField(JsonGenerator generator,
      String name, double value) {
     generator.writeNumberField(name, value);
  }

  /**
   * Locale.US fixes the decimal point as '.', and turning grouping off prevents separators like
   * "1,234", either of which would make the raw value invalid JSON. At most fractionDigits
   * decimals are kept and trailing zeros dropped, e.g. 3.14159 with 2 gives 3.14 and 2.50 gives
   * 2.5. The default rounding mode is half-even, so 2.5 with 0 digits gives 2.
   */
  public static final void writeRoundedDoubleField(JsonGenerator generator,
      String name, double value, int fractionDigits) {
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
    formatter.setMaximumFractionDigits(fractionDigits);
    formatter.setGroupingUsed(false);
    generator.writeFieldName(name);
    generator.writeRawValue(formatter.format(value));
  }

  public static final void writeBooleanField(JsonGenerator generator,
      String name, boolean value) {
    generator.writeBooleanField(name, value);
  }

  public static final void writeIntArrayField(JsonGenerator generator,
      String name, int[] ints) {
    // A null array writes no field at all rather than an empty array; the same holds for the
    // double and string array writers below.
    if (ints != null) {
      generator.writeArrayFieldStart(name);
      for (int i = 0; i < ints.length; i++) {
        generator.writeNumber(ints[i]);
      }
      generator.writeEndArray();
    }
  }

  public static final void writeDoubleArrayField(JsonGenerator generator,
      String name, double[] values) {
    if (values != null) {
      generator.writeArrayFieldStart(name);
      for (int i = 0; i < values.length; i++) {
        generator.writeNumber(values[i]);
      }
      generator.writeEndArray();
    }
  }

  public static final void writeStringArrayField(JsonGenerator generator,
      String name, String[] values) {
    if (values != null) {
      generator.writeArrayFieldStart(name);
      for (int i = 0; i < values.length; i++) {
        generator.writeString(values[i]);
      }
      generator.writeEndArray();
    }
  }

  /**
   * Expects an array [r, g, b, a] of at least four entries, each 0..255, and packs it into one
   * ARGB int; e.g. [255, 0, 0, 255] gives 0xFFFF0000. A missing or non-array field returns
   * defaultValue.
   */
  public static final int getColor(JsonNode node, String name,
      int defaultValue) {
    int color = defaultValue;
    JsonNode tmp = node.get(name);

    if (tmp != null && tmp instanceof ArrayNode) {
      ArrayNode cNode = (ArrayNode) tmp;
      int r = cNode.get(0).getIntValue();
      int g = cNode.get(1).getIntValue();
      int b = cNode.get(2).getIntValue();
      int a = cNode.get(3).getIntValue();

      color = packArgb(a, r, g, b);
    }

    return color;
  }

  private static final int packArgb(int a, int r, int g, int b) {
    // Components are not masked, so a value above 255 spills into the neighbouring byte.
    return a << 24 | r << 16 | g << 8 | b;
  }

  /**
   * Inverse of getColor: emits the bytes in r, g, b, a order, e.g. 0x80FF0000 becomes [255, 0, 0,
   * 128].
   */
  public static final void writeColorField(JsonGenerator generator,
      String name, int color) {

    generator.writeArrayFieldStart(name);
    generator.writeNumber((color >> 16) & 0xFF);
    generator.writeNumber((color >> 8) & 0xFF);
    generator.writeNumber(color & 0xFF);
    generator.writeNumber((color >> 24) & 0xFF);
    generator.writeEndArray();
  }

  /**
   * Reads a nested form such as {"outline": {"size": 2}}. A missing outer field or missing "size"
   * returns defaultSize.
   */
  public static final float getSize(JsonNode node, String name,
      float defaultSize) {
    float size = defaultSize;
    JsonNode sNode = node.get(name);
    if (sNode != null) {
      JsonNode sizeNode = sNode.get("size");
      size = (float) (sizeNode != null ? sizeNode.getDoubleValue()
          : defaultSize);
    }

    return size;
  }

  public static final void writeSizeField(JsonGenerator generator,
      String name, float size) {
    // Sizes of zero or below write nothing, and the written size is truncated to int, so 2.7 is
    // stored as 2.
    if (size > 0) {
      generator.writeObjectFieldStart(name);
      generator.writeNumberField("size", (int) size);
      generator.writeEndObject();
    }
  }

  /**
   * Requires the parser on START_ARRAY and leaves it on END_ARRAY. Returns null both when not on
   * an array and when the array is empty, so callers cannot tell the two apart.
   */
  public static final double[] readDoubleArray(JsonParser parser)
      throws JsonParseException {
    double[] dArray = null;
    if (parser.getCurrentToken() == JsonToken.START_ARRAY) {

      ArrayList<Double> values = new ArrayList<Double>();
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        values.add(parser.getDoubleValue());
      }

      if (!values.isEmpty()) {
        dArray = new double[values.size()];
        int index = 0;
        Iterator<Double> it = values.iterator();
        while (it.hasNext()) {
          double value = it.next();
          dArray[index++] = value;
        }
      }
    }

    return dArray;
  }

  /**
   * Returns null instead of a parser for null input; other inputs get the same lenient features as
   * the other overloads.
   */
  public static final JsonParser createParser(byte[] bytes) throws IOException {
      JsonParser p = null;
    if (bytes != null) {
        p = JSON_FACTORY.createJsonParser(bytes);
        p.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
        p.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
        p.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
    }

    return p;
  }

  /**
   * Reads only the "timeZone" field of the current object and skips the rest. TimeZone.getTimeZone
   * returns GMT for an unknown id, and the result is null when the field is absent or the parser
   * is not on START_OBJECT.
   */
  public static TimeZone readTimeZone(JsonParser parser) {
    TimeZone timeZone = null;
    if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = parser.getCurrentName();
        parser.nextToken();

        if ("timeZone".equals(fieldName)) {
          timeZone = TimeZone.getTimeZone(parser.getText());
        } else {
          parser.skipChildren();
        }
      }
    }

    return timeZone;
  }

  /**
   * Same contract as readDoubleArray; null for a non-array position or an empty array.
   */
  public static long[] readLongArray(JsonParser parser)
      throws JsonParseException {
    long[] lArray = null;
    if (parser.getCurrentToken() == JsonToken.START_ARRAY) {

      ArrayList<Long> values = new ArrayList<Long>();
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        values.add(parser.getLongValue());
      }

      if (!values.isEmpty()) {
        lArray = new long[values.size()];
        int index = 0;
        Iterator<Long> it = values.iterator();
        while (it.hasNext()) {
          long value = it.next();
          lArray[index++] = value;
        }
      }
    }

    return lArray;
  }

  /**
   * ENVELOPE maps to the polygon tool and MULTIPOINT to the point tool; null and unlisted types
   * give NONE.
   */
  public static final FeatureTemplate.DRAWING_TOOL drawingToolForType(Geometry.Type type) {
    FeatureTemplate.DRAWING_TOOL tool = FeatureTemplate.DRAWING_TOOL.NONE;
    if (type != null) {
      switch (type) {
      case ENVELOPE:
        tool = FeatureTemplate.DRAWING_TOOL.POLYGON;
        break;
      case POINT:
        tool = FeatureTemplate.DRAWING_TOOL.POINT;
        break;
      case MULTIPOINT:
        tool = FeatureTemplate.DRAWING_TOOL.POINT;
        break;
      case LINE:
        tool = FeatureTemplate.DRAWING_TOOL.LINE;
        break;
      case POLYGON:
        tool = FeatureTemplate.DRAWING_TOOL.POLYGON;
        break;
      case POLYLINE:
        tool = FeatureTemplate.DRAWING_TOOL.LINE;
        break;
      default:
        tool = FeatureTemplate.DRAWING_TOOL.NONE;
      }
    }

    return tool;
  }

  /**
   * array must not be null. Only values at or above zero are joined with commas, so {3, -1, 5}
   * gives "3,5"; an all-negative array gives "".
   */
  public static final String joinIntArray(int[] array) {
    int val = 0;
    StringBuilder builder = new StringBuilder();
    boolean first = true;

    for (int e : array) {
      if (e >= val) {
        if (first) {
          builder.append(e);
          first = false;
        } else {
          builder.append(',').append(e);
        }
      }
    }

    return builder.toString();

  }

  /**
   * array must not be null; null entries are skipped, so {"a", null, "b"} gives "a,b".
   */
  public static final String joinStringArray(String[] array) {
    StringBuilder builder = new StringBuilder();
    boolean first = true;

    for (String e : array) {
      if (e != null) {
        if (first) {
          builder.append(e);
          first = false;
        } else {
          builder.append(',').append(e);
        }
      }
    }

    return builder.toString();

  }

  // rethrows the given throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at runtime, so it never throws ClassCastException and
    // the original throwable propagates. The RuntimeException return type lets callers write throw
    // sneakyThrow(e), which the compiler treats as ending the branch.
    throw (T) thrown;
  }
}
