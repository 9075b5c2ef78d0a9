/*
 * Describes a portal's self-description as parsed from JSON: sharing settings, default basemap and
 * extent, featured-group search queries, helper service URLs and license information. fromJson is
 * the only code that fills the fields. It also pushes the allSSL flag into the portal's
 * credentials and falls back to PUBLIC access. The nested GeocodeServiceInfo and HelperServices
 * types parse the "helperServices" subobject. Both thumbnail fetches build their URLs from the
 * portal's sharing URL and a parsed file name, then download with the portal's credentials.
 */
package com.esri.core.portal;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalInfo {

  boolean allSSL;
  String basemapGalleryGroupQuery;
  /**
   * Read from the "homePageFeaturedContent" key.
   */
  String homepageFeaturedContentGroupQuery;
  BaseMap defaultBaseMap;
  MapGeometry defaultExtent;
  String organizationDescription;
  /**
   * Not raw JSON text: fromJson builds one search query string per entry in "featuredGroups".
   */
  List<String> featuredGroupsQueries;
  String featuredItemsGroupQuery;
  String organizationId;
  String organizationName;
  String portalName;
  String portalThumbnailFileName;
  boolean showHomePageDescription;
  /**
   * Read from the "thumbnail" key; portalThumbnailFileName comes from "portalThumbnail" instead.
   */
  String organizationThumbnailFileName;
  PortalAccess access;
  PortalMode portalMode;
  String urlKey;
  String customBaseUrl;
  /**
   * The two public flags default to true and keep that value when the JSON omits them.
   */
  boolean canSearchPublic = true;
  boolean canSharePublic = true;
  /**
   * Read from the "ipCntryCode" key.
   */
  String ipCountryCode;
  HelperServices helperServices;
  private String bingKey;
  /**
   * These three defaults (false, false, true) likewise survive when their keys are missing.
   */
  private boolean canShareBingPublic = false;
  private boolean supportsOAuth = false;
  private boolean commentsEnabled = true;
  private boolean isPortal;
  /**
   * Stays null unless fromJson meets "subscriptionInfo" or an "isPortal" value of true.
   */
  private LicenseInfo licenseInfo;



  /**
   * One entry of the helperServices "geocode" array; every field, including the four bounds, is
   * kept as the raw JSON text rather than parsed as a number.
   */
  public static class GeocodeServiceInfo {

    String url;
    String singleLineFieldName;
    String northLat;
    String southLat;
    String eastLon;
    String westLon;

    public String getUrl() {
      return url;
    }

    public String getSingleLineFieldName() {
      return singleLineFieldName;
    }

    public String getNorthLat() {
      return northLat;
    }

    public String getSouthLat() {
      return southLat;
    }

    public String getEastLon() {
      return eastLon;
    }

    public String getWestLon() {
      return westLon;
    }

    /**
     * Matches keys case-insensitively and steps to each value before branching; returns null
     * unless the parser is on a START_OBJECT token, and skips the subtree of any unknown key.
     */
    public static GeocodeServiceInfo fromJson(final JsonParser jsonParser) {
      if (!JsonGeneratorUtil.isObjectStart(jsonParser))
        return null;

      final GeocodeServiceInfo result = new GeocodeServiceInfo();
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String currentName = jsonParser.getCurrentName();
        jsonParser.nextToken(); // get value

        if (currentName.equalsIgnoreCase("url")) {
          result.url = jsonParser.getText();
        } else if (currentName.equalsIgnoreCase("singleLineFieldName")) {
          result.singleLineFieldName = jsonParser.getText();
        } else if (currentName.equalsIgnoreCase("northLat")) {
          result.northLat = jsonParser.getText();
        } else if (currentName.equalsIgnoreCase("southLat")) {
          result.southLat = jsonParser.getText();
        } else if (currentName.equalsIgnoreCase("eastLon")) {
          result.eastLon = jsonParser.getText();
        } else if (currentName.equalsIgnoreCase("westLon")) {
          result.westLon = jsonParser.getText();
        } else {
          jsonParser.skipChildren();
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return "GeocodeServiceInfo [url=" + url + ", northLat=" + northLat + ", southLat=" + southLat + ", eastLon="
          + eastLon + ", westLon=" + westLon + "]";
    }

  }

  /**
   * Only the url of the route, geometry and printTask entries is kept, along with every geocode
   * entry.
   */
  public static class HelperServices {

    String printService;
    String routeService;
    String geometryService;
    /**
     * Starts as an empty list, so getGeocodeServices returns an empty list, not null, when no
     * "geocode" key is present.
     */
    ArrayList<GeocodeServiceInfo> geocodeServices = new ArrayList<GeocodeServiceInfo>();

    public String getPrintService() {
      return printService;
    }

    public String getRouteService() {
      return routeService;
    }

    public String getGeometryService() {
      return geometryService;
    }

    public List<GeocodeServiceInfo> getGeocodeServices() {
      return geocodeServices;
    }

    /**
     * Unlike the other parsers here, this loop does not step to the value before branching. Each
     * key is therefore seen twice: once on its FIELD_NAME token, where the START_ARRAY and
     * START_OBJECT checks fail and skipChildren has nothing to skip, and once on the value token.
     * For that value token, getCurrentName still returns the field name, so the matching branch
     * handles the value on the second pass.
     */
    public static HelperServices fromJson(final JsonParser jsonParser) {
      if (!JsonGeneratorUtil.isObjectStart(jsonParser))
        return null;

      final HelperServices result = new HelperServices();
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String currentName = jsonParser.getCurrentName();
        if (currentName.equalsIgnoreCase("geocode")) {
          if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              final GeocodeServiceInfo geocodeServiceInfo = GeocodeServiceInfo.fromJson(jsonParser);
              // Each element is parsed in turn, so one GeocodeServiceInfo is added per array
              // element, in array order.
              result.geocodeServices.add(geocodeServiceInfo);
            }
          }
        } else if (currentName.equalsIgnoreCase("route")) {
          // Within the route object, only the member whose name is "url" sets routeService.
          if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
              currentName = jsonParser.getCurrentName();
              jsonParser.nextToken(); // get value
              if (jsonParser.getCurrentName().equalsIgnoreCase("url")) {
                result.routeService = jsonParser.getText();
              }
            }
          }
        } else if (currentName.equalsIgnoreCase("geometry")) {
          if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
              currentName = jsonParser.getCurrentName();
              jsonParser.nextToken(); // get value
              if (jsonParser.getCurrentName().equalsIgnoreCase("url")) {
                result.geometryService = jsonParser.getText();
              }
            }
          }
        } else if (currentName.equalsIgnoreCase("printTask")) {
          // Unlike route and geometry, printTask skips the subtree of every member other than url.
          if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
              currentName = jsonParser.getCurrentName();
              jsonParser.nextToken(); // get value
              if (currentName.equalsIgnoreCase("url")) {
                result.printService = jsonParser.getText();
              } else {
                jsonParser.skipChildren();
              }
            }
          }

        } else {
          jsonParser.skipChildren();
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return "HelperServices [print=" + printService + ", route=" + routeService + ", geometry=" + geometryService
          + ", geocodeServiceInfos=" + geocodeServices + "]";
    }
  }

  /**
   * Supplies the sharing URL, version flag and credentials used by fromJson and the thumbnail
   * fetches.
   */
  final Portal portal;

  PortalInfo(final Portal portal) {
    this.portal = portal;
  }

  /**
   * With fetchOrgUrl true, builds sharing URL + "/accounts" (pre-1.6.2 portals) or "/portals",
   * then "/self/resources/" + organization thumbnail. Sharing URL S and logo.png on a newer portal
   * give S/portals/self/resources/logo.png. With false, builds S + "/info/" + portal thumbnail.
   * Returns null for a null, blank or any-case "null" name, or on any exception.
   */
  private final String buildUrl(final boolean fetchOrgUrl) {
    try {
      final StringBuilder url = new StringBuilder().append(portal.findSharingUrl());
      if (fetchOrgUrl) {
        if ((organizationThumbnailFileName == null) || (organizationThumbnailFileName.trim().length() == 0)
            || organizationThumbnailFileName.equalsIgnoreCase("null")) {
          return null;
        }
        if(portal.isPreVersion162()){
          url.append("/accounts");
        }else{
          url.append("/portals");  
        }
        
        url.append("/self/resources/").append(organizationThumbnailFileName);
      } else {
        if ((portalThumbnailFileName == null) || (portalThumbnailFileName.trim().length() == 0)
            || portalThumbnailFileName.equalsIgnoreCase("null")) {
          return null;
        }
        url.append("/info/").append(portalThumbnailFileName);
      }
      return url.toString();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * This check is narrower than buildUrl's: a blank name or "NULL" in another case passes here,
   * and buildUrl then returns null as the URL.
   */
  public byte[] fetchOrganizationThumbnail() {
    if ((organizationThumbnailFileName == null) || "null".equals(organizationThumbnailFileName)) {
      return null;
    }
    return new PortalFetchThumbnail(buildUrl(true), portal.credentials).execute();
  }

  /**
   * Same pattern as the organization thumbnail, using the portal thumbnail name and the "/info/"
   * URL form.
   */
  public byte[] fetchPortalThumbnail() {
    if ((portalThumbnailFileName == null) || "null".equals(portalThumbnailFileName)) {
      return null;
    }

    return new PortalFetchThumbnail(buildUrl(false), portal.credentials).execute();
  }

  /**
   * Returns null unless the parser is on a START_OBJECT token. It enables two lenient features on
   * the caller's parser, reads each name/value pair until the closing END_OBJECT and skips unknown
   * subtrees. After the loop it applies the access default. Key matching is case-sensitive for the
   * earlier keys and case-insensitive from customBaseUrl onward.
   */
  public static PortalInfo fromJson(final JsonParser jsonParser, final Portal portal) throws PortalException,
      JsonParseException {

    if (!JsonGeneratorUtil.isObjectStart(jsonParser))
      return null;
    final PortalInfo result = new PortalInfo(portal);
    String currentName;
    jsonParser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
    jsonParser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      currentName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      if (currentName.equals("allSSL")) {
        result.allSSL = jsonParser.getBooleanValue();
        // Applies the parsed flag to the shared credentials object, so later requests made through
        // this portal's credentials see it too.
        if (portal != null && portal.credentials != null) {
          portal.credentials.setSSLRequired(result.allSSL);
        }
      } else if (currentName.equals("basemapGalleryGroupQuery")) {
        result.basemapGalleryGroupQuery = jsonParser.getText();
      } else if (currentName.equals("homePageFeaturedContent")) {
        result.homepageFeaturedContentGroupQuery = jsonParser.getText();
      } else if (currentName.equals("access")) {
        result.access = PortalAccess.parseAccess(jsonParser.getText(), portal.isPreVersion162());
      } else if (currentName.equals("defaultBasemap")) {
        // BaseMap and GeometryEngine read their values directly from the parser at its current
        // value token.
        result.defaultBaseMap = BaseMap.fromJson(jsonParser);
      } else if (currentName.equals("defaultExtent")) {
        result.defaultExtent = GeometryEngine.jsonToGeometry(jsonParser);
      } else if (currentName.equals("description")) {
        result.organizationDescription = jsonParser.getText();
      } else if (currentName.equals("featuredGroups")) {
        // The list is created before the type check, so a "featuredGroups" value that is not an
        // array leaves an empty list rather than null.
        result.featuredGroupsQueries = new ArrayList<String>();
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            // Each element is parsed as a PortalGroup only to take its title and owner. Title Maps
            // and owner admin give title:"Maps" AND owner:"admin"; with only one of them set, the
            // query holds just that part. With neither set, an empty string is still added.
            final PortalGroup pgroup = PortalGroup.fromJson(jsonParser, portal);
            final StringBuilder query = new StringBuilder(32);
            if (pgroup.title != null)
              query.append("title:\"").append(pgroup.title).append("\"");
            if (pgroup.owner != null) {
              if (query.length() > 0) {
                query.append(" AND ");
              }
              query.append("owner:\"").append(pgroup.owner).append("\"");
            }
            result.featuredGroupsQueries.add(query.toString());
          }
        } 
      } else if (currentName.equals("featuredItemsGroupQuery")) {
        result.featuredItemsGroupQuery = jsonParser.getText();
      } else if (currentName.equals("id")) {
        result.organizationId = jsonParser.getText();
      } else if (currentName.equals("name")) {
        result.organizationName = jsonParser.getText();
      } else if (currentName.equals("portalName")) {
        result.portalName = jsonParser.getText();
      } else if (currentName.equals("portalThumbnail")) {
        result.portalThumbnailFileName = jsonParser.getText();
      } else if (currentName.equals("showHomePageDescription")) {
        result.showHomePageDescription = jsonParser.getBooleanValue();
      } else if (currentName.equals("thumbnail")) {
        result.organizationThumbnailFileName = jsonParser.getText();
      } else if (currentName.equals("canSharePublic")) {
        result.canSharePublic = jsonParser.getBooleanValue();
      } else if (currentName.equals("canSearchPublic")) {
        result.canSearchPublic = jsonParser.getBooleanValue();
      } else if (currentName.equals("portalMode")) {
        result.portalMode = PortalMode.fromString(jsonParser.getText());
      } else if (currentName.equals("urlKey")) {
        result.urlKey = jsonParser.getText();
      } else if (currentName.equalsIgnoreCase("customBaseUrl")) {
        result.customBaseUrl = jsonParser.getText();
      } else if (currentName.equalsIgnoreCase("helperServices")) {
        result.helperServices = HelperServices.fromJson(jsonParser);
      } else if (currentName.equalsIgnoreCase("ipCntryCode")) {
        result.ipCountryCode = jsonParser.getText();
      } else if (currentName.equalsIgnoreCase("bingKey")) {
        result.bingKey = jsonParser.getText();
      } else if (currentName.equalsIgnoreCase("canShareBingPublic")) {
        result.canShareBingPublic = jsonParser.getBooleanValue();
      } else if (currentName.equalsIgnoreCase("supportsOAuth")) {
        result.supportsOAuth = jsonParser.getBooleanValue();
      } else if (currentName.equalsIgnoreCase("commentsEnabled")) {
        result.commentsEnabled = jsonParser.getBooleanValue();
      } else if (currentName.equalsIgnoreCase("subscriptionInfo")) {
	        // Created lazily so that "subscriptionInfo" and "isPortal" can arrive in either order
	        // and share one LicenseInfo.
	        if(result.licenseInfo == null) result.licenseInfo = new LicenseInfo(result);
      	result.licenseInfo.readFromJson(jsonParser);
      } else if (currentName.equalsIgnoreCase("isPortal")) {
        result.isPortal = jsonParser.getBooleanValue();
        // An isPortal value of true creates an empty LicenseInfo even without "subscriptionInfo";
        // false leaves it null unless subscriptionInfo already created one.
        if(result.licenseInfo == null && result.isPortal){
        	result.licenseInfo = new LicenseInfo(result);
        }
      } else {
        jsonParser.skipChildren();
      }
    }
    // Applied after the loop, so access is never null on a returned PortalInfo.
    if (result.access == null) {
      result.access = PortalAccess.PUBLIC; // default to public when no access is given
    }
    return result;
  }

  public Portal getPortal() {
    return portal;
  }

  public boolean isAllSSL() {
    return allSSL;
  }

  public String getBasemapGalleryGroupQuery() {
    return basemapGalleryGroupQuery;
  }

  public String getHomepageFeaturedContentGroupQuery() {
    return homepageFeaturedContentGroupQuery;
  }

  public BaseMap getDefaultBaseMap() {
    return defaultBaseMap;
  }

  public MapGeometry getDefaultExtent() {
    return defaultExtent;
  }

  public String getOrganizationDescription() {
    return organizationDescription;
  }

  public List<String> getFeaturedGroupsQueries() {
    return featuredGroupsQueries;
  }

  public String getFeaturedItemsGroupQuery() {
    return featuredItemsGroupQuery;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getOrganizationName() {
    return organizationName;
  }

  public String getPortalName() {
    return portalName;
  }

  public HelperServices getHelperServices() {
    return helperServices;
  }

  public String getPortalThumbnailFileName() {
    return portalThumbnailFileName;
  }

  public boolean isShowHomePageDescription() {
    return showHomePageDescription;
  }

  public String getOrganizationThumbnailFileName() {
    return organizationThumbnailFileName;
  }

  public PortalAccess getAccess() {
    return access;
  }

  public PortalMode getPortalMode() {
    return portalMode;
  }

  public String getUrlKey() {
    return urlKey;
  }

  public String getCustomBaseURL() {
    return customBaseUrl;
  }

  /**
   * True unless the JSON explicitly sets "canSearchPublic" to false.
   */
  public boolean isCanSearchPublic() {
    return canSearchPublic;
  }

  public boolean isCanSharePublic() {
    return canSharePublic;
  }

  public String getIpCountryCode() {
    return ipCountryCode;
  }

  public String getBingKey() {
    return bingKey;
  }

  public boolean isCanShareBingPublic() {
    return canShareBingPublic;
  }

  public boolean isSupportsOAuth() {
    return supportsOAuth;
  }

  public boolean isCommentsEnabled() {
    return commentsEnabled;
  }

  /**
   * Includes the portal but leaves out allSSL, isPortal and licenseInfo.
   */
  @Override
  public String toString() {
    return "PortalInfo [portal=" + portal + ", basemapGalleryGroupQuery=" + basemapGalleryGroupQuery
        + ", homepageFeaturedContentGroupQuery=" + homepageFeaturedContentGroupQuery + ", defaultBaseMap="
        + defaultBaseMap + ", defaultExtent=" + defaultExtent + ", organizationDescription=" + organizationDescription
        + ", featuredGroupsQueries=" + featuredGroupsQueries + ", featuredItemsGroupQuery=" + featuredItemsGroupQuery
        + ", organizationId=" + organizationId + ", organizationName=" + organizationName
        + ", portalThumbnailFileName=" + portalThumbnailFileName + ", portalName=" + portalName
        + ", showHomePageDescription=" + showHomePageDescription + ", organizationThumbnailFileName="
        + organizationThumbnailFileName + ", access=" + access + ", portalMode=" + portalMode + ", urlKey=" + urlKey
        + ", customBaseURL=" + customBaseUrl + ", canSearchPublic=" + canSearchPublic + ", canSharePublic="
        + canSharePublic + ", ipCountryCode=" + ipCountryCode + ", helperServices=" + helperServices
        + ", bingKey= " + bingKey + ", canShareBingPublic= " + canShareBingPublic   
        + ", supportsOAuth= " + supportsOAuth + ", commentsEnabled= " + commentsEnabled + "]";
  }

  /**
   * Null unless fromJson saw "subscriptionInfo" or an "isPortal" value of true.
   */
  public LicenseInfo getLicenseInfo() {
	return licenseInfo;
  }
	
  /**
   * Package-private; false when the JSON has no "isPortal" key.
   */
  boolean isPortal() {
	return isPortal;
  }
  
}
