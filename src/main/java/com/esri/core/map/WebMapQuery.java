/*
 * Holds a query definition parsed from a web map JSON object: display field, name, service URL,
 * where clause, visible field names and a list of parameter maps. fromJson fills the
 * package-visible fields from a streaming parser and delegates each parameter object to
 * JsonGeneratorUtil.readMapFields. The PARAM_ constants expose key names for callers. toString
 * keeps output short by showing at most ten entries of each list.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the web map query information.
 * 
 */
public class WebMapQuery {
    public static final String PARAM_DEFAULTVALUE = "defaultValue";

    public static final String PARAM_FIELD = "field";

    public static final String PARAM_HELPTIP = "helpTip";

    public static final String PARAM_OPERATOR = "operator";

    public static final String PARAM_PROMPT = "prompt";

    /**
     * Written directly by fromJson; each stays null when its key is absent.
     */
    String displayField;
    String name;
    List<Hashtable<String, Object>> parameters;
    String url;
    List<String> visibleFields;
    String whereClause;

    @Override
    public String toString() {
        // With 25 parameters only the first 10 print; subList gives a view, not a copy.
        return "WebMapQuery [displayField=" + displayField + ", name=" + name + ", parameters="
                + (parameters != null ? parameters.subList(0, Math.min(parameters.size(), 10)) : null)
                + ", url=" + url + ", visibleFields="
                + (visibleFields != null ? visibleFields.subList(0, Math.min(visibleFields.size(), 10)) : null)
                + ", whereClause=" + whereClause + "]";
    }

    public String getDisplayField() {
        return displayField;
    }

    public String getName() {
        return name;
    }

    public List<Hashtable<String, Object>> getParameters() {
        return parameters;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getVisibleFields() {
        return visibleFields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public static WebMapQuery fromJson(JsonParser parser) throws JsonParseException {
        JsonToken curToken = parser.getCurrentToken();
        // The parser must already be on the opening brace; otherwise null is returned and nothing
        // is consumed.
        if (curToken != JsonToken.START_OBJECT)
            return null;

        WebMapQuery tmpWebMapQuery = new WebMapQuery();

        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String name = parser.getCurrentName();
            parser.nextToken();

            if ("displayField".equals(name))
                tmpWebMapQuery.displayField = parser.getText();
            else if ("name".equals(name))
                tmpWebMapQuery.name = parser.getText();
            else if ("parameters".equals(name)) {
                // A fresh list is built, and each element up to the closing bracket is read into
                // its own Hashtable, one map per array entry.
                tmpWebMapQuery.parameters = new ArrayList<Hashtable<String, Object>>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    Hashtable<String, Object> map = new Hashtable<String, Object>();
                    JsonGeneratorUtil.readMapFields(parser, map);
                    tmpWebMapQuery.parameters.add(map);
                }
            } else if ("url".equals(name))
                tmpWebMapQuery.url = parser.getText();
            else if ("visibleFields".equals(name)) {
                // Every token until the closing bracket is taken as text, so ["a","b"] gives [a,
                // b].
                tmpWebMapQuery.visibleFields = new ArrayList<String>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    tmpWebMapQuery.visibleFields.add(parser.getText());
                }
            } else if ("whereClause".equals(name))
                tmpWebMapQuery.whereClause = parser.getText();
            else
                parser.skipChildren();
        }

        // The parser is left on this object's closing brace for the caller.
        return tmpWebMapQuery;
    }
}
