package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Contains a simple query that is used while synchronizing a Geodatabase.
 * 
 */
public class LayerQuery {

  private enum QueryOption {
    USE_FILTER("useFilter"), NONE("none"), ALL("all");

    private String _value;

    QueryOption(String value) {
      _value = value;
    }

    public final String getValue() {
      return _value;
    }

    @Override
    public final String toString() {
      return _value;
    }

    public static QueryOption fromString(String value) {
      QueryOption option = null;
      if (USE_FILTER.getValue().equals(value)) {
        option = USE_FILTER;
      } else if (NONE.getValue().equals(value)) {
        option = NONE;
      } else if (ALL.getValue().equals(value)) {
        option = ALL;
      }

      return option;
    }
  }

  private int _layerId;
  private boolean _useGeometry;
  private String _where = "";
  private boolean _includeRelated;
  /**
   * Null only for instances from the private single-argument constructor until fromJson sets it;
   * the factory methods always set it.
   */
  private QueryOption _queryOption;

  /**
   * Creates an empty query for the provided layer identifier.
   * 
   * @param layerId
   *          the layer identifier to query
   */
  private LayerQuery(int layerId) {
    _layerId = layerId;
  }

  /**
   * Creates a query for the provided layer identifier with the provided
   * options. This constructor is only called by the static factory methods of
   * this class: createUsingFilter, createRelatedFeatures, createReturnAll, and
   * createReturnNone
   * 
   * @param layerId
   * @param option
   * @param where
   * @param includeRelated
   * @param useGeometry
   */
  private LayerQuery(int layerId, QueryOption option, String where, boolean includeRelated, boolean useGeometry) {

    _layerId = layerId;
    _queryOption = option;
    _where = where;
    _includeRelated = includeRelated;
    _useGeometry = useGeometry;
    // Repeats the assignment made above; it has no further effect.
    _queryOption = option;
  }

  /**
   * Creates a new query using the provided where clause and whether or not
   * features within the provided filter geometry will be returned.
   * 
   * @param layerId
   *          the layer identifier to query
   * @param where
   *          the where clause
   * @param useGeometry
   *          whether features within the current filter geometry should be
   *          returned
   * 
   * @return The newly created layer query
   */
  static public LayerQuery createUsingFilter(int layerId, String where, boolean useGeometry) {
    return new LayerQuery(layerId, QueryOption.USE_FILTER, where, false, useGeometry);
  }

  /**
   * Creates a new query using the provided layer identifier that will only
   * return related features for the query.
   * 
   * @param layerId
   *          the layer identifier to return related features for
   * 
   * @return A layer query for the provided layer
   */
  static public LayerQuery createRelatedFeatures(int layerId) {
    return new LayerQuery(layerId, QueryOption.NONE, "", true, false);
  }

  /**
   * Creates a new query using the provided layer identifier that will return
   * all features in the provided layer.
   * 
   * @param layerId
   *          the layer identifier to return all features for
   * 
   * @return A new query that will return all features in the provided layer
   */
  static public LayerQuery createReturnAll(int layerId) {
    return new LayerQuery(layerId, QueryOption.ALL, "", false, false);
  }

  /**
   * Creates a new query using the provided layer identifier that will not
   * return any features, only the schema of the provided layer.
   * 
   * @param layerId
   *          the layer identifier to return only the schema for
   * 
   * @return A new query that will return only the schema of the provided layer
   */
  static public LayerQuery createReturnNone(int layerId) {
    return new LayerQuery(layerId, QueryOption.NONE, "", false, false);
  }

  /**
   * Writes this layer query as a Json object
   * 
   * @param g
   *          Json generator holding this object
   */
  void toJson(JsonGenerator g) {
  	// The layer id becomes the object key, matching how LayerQueries.fromJson reads it back with
  	// Integer.valueOf.
  	g.writeFieldName(new Integer(_layerId).toString());
  	g.writeStartObject();
	  g.writeStringField("queryOption", _queryOption.getValue());
	  // Only the fields meaningful for the option are written: ALL writes none, NONE writes
	  // includeRelated, USE_FILTER writes useGeometry and where. A null option throws
	  // NullPointerException at the getValue call above.
	  switch (_queryOption) {
	  case ALL:
    break;
	  case NONE:
	    g.writeBooleanField("includeRelated", _includeRelated);
	    break;
	  case USE_FILTER:
	    g.writeBooleanField("useGeometry", _useGeometry);
	    g.writeStringField("where", _where);
	    break;
	}
	g.writeEndObject();
	}

  public static LayerQuery fromJson(int layerId, JsonParser parser) throws JsonParseException {
    LayerQuery result = null;
    // Returns null when the parser has no content, and LayerQueries then adds that null entry to
    // its list.
    if (!JsonGeneratorUtil.isObjectStart(parser)) {
      result = null;
    } else {
      result = new LayerQuery(layerId);

      while(parser.nextToken() != JsonToken.END_OBJECT)
      {
        String fieldName = parser.getCurrentName();
        parser.nextToken();

        if (fieldName.equals("queryOption")) {
        	// An unknown option string leaves the option null, which makes a later toJson on this
        	// query throw.
        	result._queryOption = QueryOption.fromString(parser.getText());
        } else if (fieldName.equals("includeRelated")) {
        	result._includeRelated = parser.getBooleanValue();
        } else if (fieldName.equals("useGeometry")) {
          result._useGeometry = parser.getBooleanValue();
        } else if (fieldName.equals("where")) {
          // Replaces the default empty where; a JSON null token yields the text "null" rather than
          // Java null.
          result._where = parser.getText();
        } else {
          parser.skipChildren();
        }
      }
    }

    return result;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (_includeRelated ? 1231 : 1237);
    result = prime * result + _layerId;
    // Enum hashCode is identity based, so this hash is stable within one run only, which is
    // sufficient for use in hash collections.
    result = prime * result + ((_queryOption == null) ? 0 : _queryOption.hashCode());
    result = prime * result + (_useGeometry ? 1231 : 1237);
    result = prime * result + ((_where == null) ? 0 : _where.hashCode());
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
    LayerQuery other = (LayerQuery) obj;
    if (_includeRelated != other._includeRelated)
      return false;
    if (_layerId != other._layerId)
      return false;
    // Identity comparison is correct for enum constants and also treats two null options as equal.
    if (_queryOption != other._queryOption)
      return false;
    if (_useGeometry != other._useGeometry)
      return false;
    if (_where == null) {
      if (other._where != null)
        return false;
    } else if (!_where.equals(other._where))
      return false;
    return true;
  }
}
