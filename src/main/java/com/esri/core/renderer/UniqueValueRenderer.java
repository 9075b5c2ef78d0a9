/*
 * Picks a symbol for each feature by comparing up to three of its attribute values with a list of
 * unique-value entries. It falls back to a default symbol when no entry matches or a needed
 * attribute is missing. A JSON node fills the field names, delimiter, default symbol, label and
 * entries, and each entry's joined value string is split per field; toJson reverses this, joining
 * each entry's values with the same delimiter. toTypes turns the same entries into feature types
 * with one template each, converting value strings to numbers where a matching field definition
 * says so. getSymbol and toTypes share one field-count rule: field3 counts only when field2 is
 * set.
 */
package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class UniqueValueRenderer extends BaseRenderer {

  private static final long serialVersionUID = 1L;

  private static final String DEFAULT_DELIMITER = ",";

  /**
   * Each name is null when absent or blank; field3 is only used when field2 is also set.
   */
  String field1 = null;
  String field2 = null;
  String field3 = null;
  /**
   * Null means not set; when more than one field is in use, reading and writing fall back to
   * DEFAULT_DELIMITER.
   */
  String fieldDelimiter = null;

  /**
   * getSymbol tries entries in list order, so when two entries share values the first one wins.
   */
  List<UniqueValue> uniqueValueInfos = new ArrayList<UniqueValue>();
  Symbol defaultSymbol;
  String defaultLabel;

  public static final String TYPE = "uniqueValue";

  @Override
  protected String getType() {
    return TYPE;
  }

  /**
   * Constructs and initializes unique value renderer
   */
  public UniqueValueRenderer() {
  }

  public UniqueValueRenderer(JsonNode node) throws IOException {
    super(node);
    if (node == null)
      return;

    JsonNode oField1 = node.get("field1");
    if (oField1 != null && !oField1.isNull()) {
      field1 = oField1.getTextValue();
      // A blank or whitespace-only name is stored as null, so it counts as no field.
      field1 = (field1 == null || (field1.trim().length() == 0) ? null : field1);
    }

    JsonNode oField2 = node.get("field2");
    if (oField2 != null && !oField2.isNull()) {
      field2 = oField2.getTextValue();
      field2 = (field2 == null || (field2.trim().length() == 0) ? null : field2);
    }

    JsonNode oField3 = node.get("field3");
    if (oField3 != null && !oField3.isNull()) {
      field3 = oField3.getTextValue();
      field3 = (field3 == null || (field3.trim().length() == 0) ? null : field3);
    }

    JsonNode oFieldDelimiter = node.get("fieldDelimiter");
    if (oFieldDelimiter != null && !oFieldDelimiter.isNull()) {
      fieldDelimiter = oFieldDelimiter.getTextValue();
      // An empty delimiter becomes null; unlike the field names it is not trimmed, so a single
      // space stays a usable delimiter.
      fieldDelimiter = (fieldDelimiter == null || (fieldDelimiter.length() == 0) ? null : fieldDelimiter);
    }

    JsonNode oSymbol = node.get("defaultSymbol");
    if (oSymbol != null && !oSymbol.isNull()) {
      defaultSymbol = SymbolHelper.parseSymbol(oSymbol);
    }

    JsonNode oLabel = node.get("defaultLabel");
    if (oLabel != null && !oLabel.isNull()) {
      defaultLabel = oLabel.getTextValue();
    }

    // The split below needs a delimiter even when the JSON gave none.
    String tempDel = fieldDelimiter;
    if (tempDel == null || tempDel.equals(""))
      tempDel = DEFAULT_DELIMITER;

    JsonNode oInfos = node.get("uniqueValueInfos");
    if (oInfos != null && (!oInfos.isNull()) && oInfos.isArray()) {
      for (JsonNode info : oInfos) {

        UniqueValue v = new UniqueValue(info);
        // Entries with a missing or empty value are dropped, so an entry holding only a symbol
        // never reaches the list.
        if (v.value != null && (v.value.length > 0)) {
          // Only multi-field renderers split, so a single-field value that contains the delimiter
          // is kept whole; String.split reads the delimiter as a regular expression.
          if (field2 != null || field3 != null) {
            /*
             * With multiple fields the value is a delimited string
             * ("value":"500,501"); the delimiter above splits it into an
             * array of values
             */
            v.setValue(v.value[0].toString().split(tempDel));
          }
          uniqueValueInfos.add(v);
        }
      }
    }

  }

  public String getField1() {
    return field1;
  }

  public void setField1(String field1) {
    this.field1 = field1;
  }

  public String getField2() {
    return field2;
  }

  public void setField2(String field2) {
    this.field2 = field2;
  }

  public String getField3() {
    return field3;
  }

  public void setField3(String field3) {
    this.field3 = field3;
  }

  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  public void setFieldDelimiter(String fieldDelimiter) {
    this.fieldDelimiter = fieldDelimiter;
  }

  public Symbol getDefaultSymbol() {
    return defaultSymbol;
  }

  public void setDefaultSymbol(Symbol defaultSymbol) {
    this.defaultSymbol = defaultSymbol;
  }

  public String getDefaultLabel() {
    return defaultLabel;
  }

  public void setDefaultLabel(String defaultLabel) {
    this.defaultLabel = defaultLabel;
  }

  /**
   * Returns the live list, so a caller's changes directly affect matching and serialization.
   */
  public List<UniqueValue> getUniqueValueInfos() {
    return uniqueValueInfos;
  }

  /**
   * The list is stored as given, not copied; getSymbol and toJson iterate it without a null check,
   * so it must not be null.
   */
  public void setUniqueValueInfos(List<UniqueValue> uniqueValueInfo) {
    this.uniqueValueInfos = uniqueValueInfo;
  }

  /**
   * Add an UniqueValue to the UniqueValueinfos.
   * 
   * @param newUniqueValueInfo
   *          the newUniqueValueinfo to add to the uniqueValueInfos array.
   * 
   * @return true if the requested UniqueValue was added successfully.
   */
  public boolean addUniqueValue(UniqueValue newUniqueValueInfo) {
    if (newUniqueValueInfo != null) {
      // Duplicates are not checked for; the same entry can be added twice.
      return uniqueValueInfos.add(newUniqueValueInfo);
    }
   return false;
  }

  /**
   * Remove an UniqueValue to the UniqueValueinfos.
   * 
   * @param uniqueValueInfo
   *          the UniqueValueinfo to remove from the uniqueValueInfos array.
   * 
   * @return true if the requested UniqueValue was removed successfully.
   */
  public boolean removeUniqueValue(UniqueValue uniqueValueInfo) {
    if (uniqueValueInfo != null) {
      // UniqueValue does not override equals, so only the very same instance is removed, and only
      // its first occurrence.
      return uniqueValueInfos.remove(uniqueValueInfo);
    }
   return false;
  }

  @Deprecated
  public Symbol getSymbol(Graphic graphic) {
    return getSymbol((Feature)graphic);
  }

  @Override
  public Symbol getSymbol(Feature feature) {
    // Example: field1 and field3 set but field2 null gives a count of 1, so field3 is ignored.
    int fieldCount = 1;
    if (field2 != null) {
      fieldCount++;
      if (field3 != null)
        fieldCount++;
    }

    Object val1 = feature.getAttributeValue(field1);
    Object val2 = null;
    if (fieldCount > 1) {
      val2 = feature.getAttributeValue(field2);
    }
    Object val3 = null;
    if (fieldCount == 3) {
      val3 = feature.getAttributeValue(field3);
    }

    // A feature lacking any attribute in use gets the default symbol without a search of the
    // entries.
    if ((field1 != null && val1 == null) || (fieldCount > 1 && (val2 == null)) || (fieldCount == 3 && (val3 == null))) {
      return defaultSymbol;
    }

    for (UniqueValue uv : uniqueValueInfos) {
      // Entries without values are skipped rather than treated as matching.
      if (uv.value == null || uv.value.length == 0)
        continue;

      boolean matchSucceed = true;

      matchSucceed = matches(uv.value[0], val1);

      if (fieldCount > 1 && matchSucceed) {
        matchSucceed = false;
        // An entry with fewer values than fields in use cannot match; continue moves to the next
        // entry.
        if (uv.value.length < 2)
          continue;
        matchSucceed = matches(uv.value[1], val2);
        if (fieldCount == 3 && matchSucceed) {
          matchSucceed = false;
          if (uv.value.length < 3)
            continue;
          matchSucceed = matches(uv.value[2], val3);
        }
      }
      // Example: two fields, feature values Integer 500 and 501, entry values "500" and "501";
      // both parse to equal Integers, so this entry's symbol is returned.
      if (matchSucceed == true)
        return uv.symbol;
    }

    return defaultSymbol;

  }
  
  
	/**
	 * @param typeFields definition of value fields
	 * @param geometryType parent geometry type
	 * @return one feature type per unique value
	 */
	public FeatureType[] toTypes(Field[] typeFields, Geometry.Type geometryType) {
		int fieldCount = 1;
		if (field2 != null) {
			fieldCount++;
			if (field3 != null)
				fieldCount++;
		}

		// A -1 slot means no field definition matched, so the switch below leaves that value
		// unconverted.
		int[] fieldTypes = new int[] { -1, -1, -1 };

		String[] fields = new String[] { field1, field2, field3 };

		FeatureTemplate.DRAWING_TOOL tool = JsonGeneratorUtil.drawingToolForType(geometryType);

		if (typeFields != null && typeFields.length > 0) {
			int have = 0;
			for (Field type : typeFields) {
				// Names are compared ignoring case, and one definition can fill several slots when
				// field names repeat.
				if (field1 != null && type.getName().equalsIgnoreCase(field1)) {
					fieldTypes[0] = type.getFieldType();
					have++;
				}

				if (field2 != null && type.getName().equalsIgnoreCase(field2)) {
					fieldTypes[1] = type.getFieldType();
					have++;
				}

				if (field3 != null && type.getName().equalsIgnoreCase(field3)) {
					fieldTypes[2] = type.getFieldType();
					have++;
				}
				// Stops scanning once the number of hits reaches the number of fields in use.
				if (have == fieldCount)
					break;
			}
		}
		List<FeatureType> types = new ArrayList<FeatureType>();
		if (uniqueValueInfos != null) {
			int index = 0;
			for (UniqueValue uv : uniqueValueInfos) {
				if (uv == null)
					continue;
				Object[] valueArray = uv.getValue();
				// Entries whose value count differs from the field count are left out and yield no
				// feature type.
				if (valueArray == null || valueArray.length != fieldCount)
					continue;

				Map<String, Object> values = new LinkedHashMap<String, Object>(3);

				for (int i = 0; i < fieldCount; i++) {
					// A blank name, possible for field1 when set through its setter, contributes
					// no attribute.
					if (fields[i] == null || fields[i].trim().length() == 0)
						continue;
					Object v = valueArray[i];
					if (v == null)
						continue;
					// A value that fails to parse keeps its original string because
					// NumberFormatException is swallowed; for example "12a" in an integer field
					// stays "12a".
					try {
						// convert the string value according to the field type
						switch (fieldTypes[i]) {
						case Field.esriFieldTypeInteger:
						case Field.esriFieldTypeSmallInteger:
						case Field.esriFieldTypeOID:
							v = Integer.valueOf((String) v);
							break;
						case Field.esriFieldTypeDouble:
						case Field.esriFieldTypeSingle:
							v = Double.valueOf((String) v);
							break;
						case Field.esriFieldTypeDate:
							v = Long.valueOf((String) v);
							break;
						}
					} catch (NumberFormatException ne) {
					}

					values.put(fields[i], v);
				}
				String label = (uv.label == null) ? "" : uv.label;
				String desc = (uv.description == null) ? "" : uv.description;
				FeatureTemplate t = new FeatureTemplate(label, desc, values, tool);
				// The type id is a running count of entries actually turned into types, so skipped
				// entries leave no gaps: "0", "1", "2".
				types.add(new FeatureType(String.valueOf(index++), null, Arrays.asList(t)));
			}
		}
		return types.toArray(new FeatureType[0]);
	}

  /**
   * Converts the stored value to the class of the feature's value before comparing, so a stored
   * "7" equals Integer 7 and a stored "1" equals Double 1.0. Two nulls match; a single null does
   * not. When conversion throws, as with "abc" against an Integer, both sides are compared as
   * strings.
   */
  private boolean matches(Object writen, Object queried) {
    boolean matchSucceed = false;

    if (writen == null || queried == null) {
      if (writen == queried)
        return true;
      else
        return false;
    }
    try {
      if (queried instanceof Integer) {
        matchSucceed = Integer.valueOf(writen.toString()).equals(queried) == true;
      } else if (queried instanceof Float) {
        matchSucceed = Float.valueOf(writen.toString()).equals(queried) == true;
      } else if (queried instanceof Long) {
        matchSucceed = Long.valueOf(writen.toString()).equals(queried) == true;
      } else if (queried instanceof Short) {
        matchSucceed = Short.valueOf(writen.toString()).equals(queried) == true;
      } else if (queried instanceof Double) {
        matchSucceed = Double.valueOf(writen.toString()).equals(queried) == true;
      } else if (queried instanceof Boolean) {
        // Boolean.valueOf does not throw; any text other than "true", in any case, becomes false.
        matchSucceed = Boolean.valueOf(writen.toString()).equals(queried) == true;
      } else {
        // Other types, such as String, are compared with the stored object's equals.
        matchSucceed = writen.equals(queried) == true;
      }
    } catch (Exception e) {
      // ignore and just compare as strings
      matchSucceed = writen.toString().equals(queried.toString()) == true;
    }

    return matchSucceed;

  }

  @Override
  protected void toJson(JsonGenerator writer) {
    super.toJson(writer);

    if (field1 != null)
      writer.writeStringField("field1", field1);
    if (field2 != null)
      writer.writeStringField("field2", field2);
    if (field3 != null)
      writer.writeStringField("field3", field3);

    String fieldDelim = fieldDelimiter;
    // Multi-field renderers always write a delimiter, falling back to a comma; a single-field
    // renderer writes one only if it was set.
    if ((fieldDelim == null || fieldDelim.equals("")) && (field2 != null || field3 != null))
      fieldDelim = DEFAULT_DELIMITER;

    if (fieldDelim != null)
      writer.writeStringField("fieldDelimiter", fieldDelim);
    if (defaultSymbol != null){
    	writer.writeFieldName("defaultSymbol");
			  // writeRawValue lets the generator place the separator before the symbol's JSON.
			  writer.writeRawValue(defaultSymbol.toJson());
    }
    		
    if (defaultLabel != null)
      writer.writeStringField("defaultLabel", defaultLabel);

    writer.writeFieldName("uniqueValueInfos");
    writer.writeStartArray();

    // isType is true only before the first entry; after that each entry is preceded by a raw
    // comma, since raw writes bypass the generator's own separators.
    boolean isType = true;
    for (UniqueValue uv : uniqueValueInfos) {
      if (!isType)
        writer.writeRaw(",");
      else
        isType = false;

      // Each entry joins its values with the same delimiter that the JSON constructor splits on.
      writer.writeRaw(uv.toJson(fieldDelim));
    }
    writer.writeEndArray();

  }

}
