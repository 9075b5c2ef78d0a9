package com.esri.core.internal.io.handler;

/**
 * URL comparisons.
 */
public final class UrlUtil {

  private UrlUtil() {
  }

  /**
   * True when both URLs name the same place: the scheme (http or https), the case of the text and
   * trailing slashes are ignored. For example "https://host.example/portal/" matches
   * "http://HOST.example/portal". False when either is null.
   */
  public static boolean matches(String url1, String url2) {
    if (url1 == null || url2 == null) {
      return false;
    }
    return strip(url1).equalsIgnoreCase(strip(url2));
  }

  private static String strip(String url) {
    String s = HttpClientSettings.normalizeUrl(url.trim());
    int scheme = s.indexOf("://");
    if (scheme >= 0) {
      // Everything up to and including :// is dropped, so http and https compare alike; text
      // without a scheme is kept whole.
      s = s.substring(scheme + 3);
    }
    // Any run of slashes is dropped: host/a// matches host/a.
    while (s.endsWith("/")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }
}
