/*
 * Holds what a routing service reports about its network: the dataset name, cost and restriction
 * attributes, supported directions languages and styles, and default impedance, accumulate
 * attributes, directions time attribute and language. The private constructor means instances come
 * only from fromJson, which walks a Jackson token stream field by field and fills the lists and
 * defaults. Attribute parameter values are first gathered into a temporary map keyed by attribute
 * name and then parameter name, so they can be attached to attribute parameters read later in the
 * stream.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class NetworkDescription {

  private String mNetworkName;
  /**
   * Getters hand out these list objects themselves, so changes a caller makes to them show up in
   * this description.
   */
  private List<CostAttribute> mCostAttributes = new ArrayList<CostAttribute>();
  private List<RestrictionAttribute> mRestrictionAttributes = new ArrayList<RestrictionAttribute>();
  List<String> mSupportedDirectionsLanguages = new ArrayList<String>();
  List<String> mSupportedDirectionsStyles = new ArrayList<String>();
  private String mDefaultLanguage = null;
  /**
   * These package-visible defaults are read directly by OnlineRouteTask when it builds its
   * attribute helper.
   */
  String mDefaultDirectionsTimeAttribute = null;
  String mDefaultImpedance = null;
  List<String> mDefaultAccumulates = new ArrayList<String>();

  private NetworkDescription() {

  }

  public String getName() {
    return mNetworkName;
  }

  public List<CostAttribute> getCostAttributes() {
    return mCostAttributes;
  }

  public List<RestrictionAttribute> getRestrictionAttributes() {
    return mRestrictionAttributes;
  }

  /**
   * When the service listed no languages, this falls back to a one-element list holding the
   * default directions language.
   */
  public List<String> getSupportedDirectionsLanguages() {
    if(mSupportedDirectionsLanguages.isEmpty())
      return Arrays.asList(mDefaultLanguage);
    return mSupportedDirectionsLanguages;
  }

  public List<String> getSupportedDirectionsStyles() {
    return mSupportedDirectionsStyles;
  }

  /**
   * Builds a new fixed-size list on each call, so add or remove on it throws
   * UnsupportedOperationException.
   */
  public static List<String> getRestrictionUsageParameterValues() {
    List<String> restrictionUsageParameterValuesList = Arrays.asList("Prohibited",
        "Avoid_High", "Avoid_Medium", "Avoid_Low", "Prefer_Low", "Prefer_Medium", "Prefer_High");
    return restrictionUsageParameterValuesList;
  }

  /**
   * Returns null when the parser is not at an object start. Fields with unknown names, or known
   * names whose value has the wrong token type, are passed over with skipChildren.
   */
  public static NetworkDescription fromJson(JsonParser parser) {
    NetworkDescription description = null;
    if(JsonGeneratorUtil.isObjectStart(parser)) {
      // Keyed by attribute name and then parameter name; the values become the values of matching
      // attribute parameters.
      Map<String, Map<String, String>> tempParams = new HashMap<String, Map<String, String>>();
      description = new NetworkDescription();
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String field = parser.getCurrentName();
        parser.nextToken();
        if ("networkDataset".equals(field)) {
          // A networkDataset that is not an object stops the outer loop, so every field after it
          // is left unread and keeps its default.
          if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
              String datasetField = parser.getCurrentName();
              parser.nextToken();
              if ("name".equals(datasetField))
                description.mNetworkName = parser.getText();
              else if ("networkAttributes".equals(datasetField)
                  && parser.getCurrentToken() == JsonToken.START_ARRAY) {
                // Each array element is one attribute object, and its fields are gathered into
                // these locals before the attribute is built at the object's end.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                  List<AttributeParameter> attributeParameters = new ArrayList<AttributeParameter>();
                  String netAttributeUsage = null;
                  AttributeUnits units = null;
                  String restrictionUsageParameterName = null;
                  String name = null;
                  while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String attributeField = parser.getCurrentName();
                    parser.nextToken();
                    if("name".equals(attributeField))
                      name = parser.getText();
                    else if ("usageType".equals(attributeField))
                      netAttributeUsage = parser.getText();
                    else if ("units".equals(attributeField)) {
                      units = AttributeUnits.fromString(parser.getText());
                    } else if ("restrictionUsageParameterName".equals(attributeField)) {
                      restrictionUsageParameterName = parser.getText();
                    } else if ("parameterNames".equals(attributeField)
                        && parser.getCurrentToken() == JsonToken.START_ARRAY) {
                      while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String parameterName = parser.getText();
                        if (parameterName != null) {
                          // The value is looked up while parsing. It is found only if
                          // attributeParameterValues came earlier in the stream and this
                          // attribute's name field came before parameterNames; otherwise the
                          // parameter gets a null value.
                          Map<String, String> map = tempParams.get(name);
                          attributeParameters.add(new AttributeParameter(parameterName, map == null ? null : map.get(parameterName)));
                        }
                      }
                    }
                  }
                  // Only cost and restriction usage types are kept, and any other usage type drops
                  // the attribute. A cost attribute without a name aborts the whole parse with
                  // NetworkAnalystException.
                  if ("esriNAUTCost".equals(netAttributeUsage)) {
                    if (name == null || name.isEmpty())
                      throw new NetworkAnalystException("Service not supported");
                    description.mCostAttributes.add(new CostAttribute(name, units,
                        attributeParameters));
                  } else if ("esriNAUTRestriction".equals(netAttributeUsage))
                    description.mRestrictionAttributes.add(new RestrictionAttribute(name,
                        restrictionUsageParameterName, attributeParameters));
                }
              } else {
                parser.skipChildren();
              }
            }
          } else
            break;
        } else if ("attributeParameterValues".equals(field)
            && parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            // Values for the same attribute share one inner map, and a repeated attribute and
            // parameter pair keeps the last value read.
            AttributeParameterValue apv = AttributeParameterValue
                .fromJson(parser);
            if (!tempParams.containsKey(apv.getAttributeName()))
              tempParams.put(apv.getAttributeName(), new HashMap<String, String>());
            Map<String, String> map = tempParams.get(apv.getAttributeName());
            map.put(apv.getParameterName(), apv.getValue());
          }
        } else if ("directionsSupportedLanguages".equals(field)
            && parser.getCurrentToken() == JsonToken.START_ARRAY) {
          // Null texts are skipped here and in the string arrays below, so these lists hold only
          // non-null entries.
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            String lang = parser.getText();
            if (lang != null)
              description.mSupportedDirectionsLanguages.add(lang);
          }
        } else if ("directionsStyleNames".equals(field) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while(parser.nextToken() != JsonToken.END_ARRAY) {
            String style = parser.getText();
            if(style != null)
              description.mSupportedDirectionsStyles.add(style);
          }
        } else if ("accumulateAttributeNames".equals(field)
            && parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            String atr = parser.getText();
            if (atr != null)
              description.mDefaultAccumulates.add(atr);
          }
        } else if ("impedance".equals(field) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
          // A JSON null leaves the default as null; any other token is stored by its text.
          description.mDefaultImpedance = parser.getText();
        } else if ("directionsTimeAttribute".equals(field)
            && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
          description.mDefaultDirectionsTimeAttribute = parser.getText();
        } else if ("directionsLanguage".equals(field)
            && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
          description.mDefaultLanguage = parser.getText();
        } else {
          parser.skipChildren();
        }
      }
    }
    return description;
  }

}
