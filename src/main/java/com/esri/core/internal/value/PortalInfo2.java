/*
 * Holds a portal's owning system URL, tenant, version and token settings read from its JSON,
 * together with a process-wide cache from key to instance. fromJson builds an instance and reads
 * the nested authInfo object for the token services URL and the token-based-security flag.
 * register and get store and look up instances in the shared map.
 */
package com.esri.core.internal.value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalInfo2 implements Serializable {
  private static final long serialVersionUID = 1L;

  String owningSystemUrl = null;
  String owningTenant = null;
  String currentVersion = null;
  boolean tokenBasedSecurity = false;
  String tokenServicesUrl = null;

  public String getOwningSystemUrl() {
    return owningSystemUrl;
  }

  public void setOwningSystemUrl(String owningSystemUrl) {
    this.owningSystemUrl = owningSystemUrl;
  }

  public String getTokenServicesUrl() {
    return tokenServicesUrl;
  }

  public void setTokenServicesUrl(String tokenServicesUrl) {
    this.tokenServicesUrl = tokenServicesUrl;
  }

  /**
   * The map is wrapped with synchronizedMap, so single put and get calls from several threads are
   * each atomic; nothing in this class removes entries.
   */
  private static Map<String, PortalInfo2> portalInfoCache = Collections
      .synchronizedMap(new LinkedHashMap<String, PortalInfo2>());

  public PortalInfo2() {
  }

  public static void register(String url, PortalInfo2 info) {
    // A second register with the same URL replaces the earlier entry.
    portalInfoCache.put(url, info);
  }

  public static PortalInfo2 get(String infoKey) {

    // A null key gives null before the map is consulted.
    if (infoKey == null)
      return null;

    PortalInfo2 info = portalInfoCache.get(infoKey);
    return info;
  }

  public static PortalInfo2 fromJson(JsonParser jsonParser) throws JsonParseException {

    // The parser must already sit on the opening brace; any other current token gives null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }
    PortalInfo2 info = new PortalInfo2();

    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String name = jsonParser.getCurrentName();
      jsonParser.nextToken();

      if (name.equals("owningSystemUrl")) {
        info.owningSystemUrl = jsonParser.getText();
      } else if (name.equals("owningTenant")) {
        info.owningTenant = jsonParser.getText();
      } else if (name.equals("currentVersion")) {
        // currentVersion is kept as text, so a numeric 10.1 is stored as "10.1".
        info.currentVersion = jsonParser.getText();
      } else if (name.equals("authInfo")) {
        // A non-object authInfo leaves both token settings at their defaults, null and false.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
          continue;

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          String authInfoField = jsonParser.getCurrentName();
          jsonParser.nextToken();
          if (authInfoField.equals("tokenServicesUrl")) {
            info.tokenServicesUrl = jsonParser.getText();
          } else if (authInfoField.equals("isTokenBasedSecurity")) {
            info.tokenBasedSecurity = jsonParser.getBooleanValue();
          } else {
            jsonParser.skipChildren();
          }
        }

      } else {
        jsonParser.skipChildren();
      }
    }

    return info;
  }

}
