/*
 * Provides license JSON in one of two ways. It either returns a string given to fromJson, or
 * builds the text once with LicenseImpl from whether the portal reports isPortal and an expiration
 * date read by readFromJson. The result is cached after the first toJson call.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.runtime.LicenseImpl;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LicenseInfo {

  private static final String EXP_DATE_KEY = "expDate";
  private LicenseImpl licenseImpl;
  private long expirationDate = 0;
  private PortalInfo portalInfo = null;
  private String cachedJson;

  LicenseInfo(PortalInfo portalInfo) {
    this.portalInfo = portalInfo;
  }

  private LicenseInfo(String json) {
    // A null or empty string is cached as "Invalid", so toJson returns that rather than generating
    // text.
    if (json == null || json.isEmpty()) {
      cachedJson = "Invalid";
      return;
    }
    this.cachedJson = json;
  }

  /**
   * Only expDate is read; other values are skipped whole, and nothing is read unless the parser is
   * at an object start.
   */
  void readFromJson(JsonParser r) throws JsonParseException {
    if (JsonGeneratorUtil.isObjectStart(r)) {
      r.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
      r.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);

      while (r.nextToken() != JsonToken.END_OBJECT) {
        String key = r.getCurrentName();
        r.nextToken();
        if (key.equals(EXP_DATE_KEY)) {
          expirationDate = r.getLongValue();
        } else {
          r.skipChildren();
        }
      }
    }
  }

  public String toJson() {
    // Generation runs only while nothing is cached, so later changes to expirationDate are not
    // reflected.
    if (cachedJson == null || cachedJson.length() == 0) {
      cachedJson = getLicenseImpl().generateLicenseInfo(isPortalInfoValid(), expirationDate);
    }
    return cachedJson;
  }

  public static LicenseInfo fromJson(String json) {
    return new LicenseInfo(json);
  }

  private boolean isPortalInfoValid(){
    // With no PortalInfo, the license is generated as not coming from a portal.
    return portalInfo == null ? false : portalInfo.isPortal();
  }

  private LicenseImpl getLicenseImpl() {
    if (licenseImpl == null)
      licenseImpl = new LicenseImpl();
    return licenseImpl;
  }

}
