package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contains {@link UserCredentials} for a given service URL.
 */
public class ServiceCredentials {

  /**
   * Suffixes checked in this order; the first one found in the URL decides whether the path is
   * cut.
   */
  private static final String[] SERVER_SUFFIXES = new String[] { "/MapServer", "/FeatureServer", "/ImageServer" };

  static class LruMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    /**
     * Once an eleventh entry is added, the least recently inserted entry is evicted.
     */
    private static final int MAX_ENTRIES = 10;

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      return size() > MAX_ENTRIES;
    }
    
  }

  /**
   * Synchronized, unlike credentialsByUrl, which callers must guard themselves.
   */
  private final static Map<String, String> tokenServiceUrls = Collections.synchronizedMap(
      new LruMap<String, String>());

  public final static Map<String, UserCredentials> credentialsByUrl =
      new LruMap<String, UserCredentials>(); 
  public final UserCredentials credentials;
  public String url;

  private ServiceCredentials(String url, UserCredentials credentials) {
    this.credentials = credentials;
    StringBuilder stringBuilder = new StringBuilder(url);
    // The URL is normalised before resolveAuthenticationType, which may detect the auth type and
    // request a token against it.
    normalizeBuilder(stringBuilder, this.credentials);
    this.url = stringBuilder.toString();
    resolveAuthenticationType(this);
  }

  /**
   * Creates an instance of {@link ServiceCredentials} for the given URL.
   *
   * @param url A map service or feature service URL.
   * @param credentials
   *          The {@link UserCredentials} for the given URL.
   * @return An instance of {@link ServiceCredentials} for the given URL, or null
   *         if the URL is blank or the credentials are null or empty.
   */
  public static ServiceCredentials create(final String url,
      final UserCredentials credentials) {
    if (url == null || url.trim().length() <= 0 || credentials == null
        || credentials.isEmpty())
      return null;
    return new ServiceCredentials(url, credentials);
  }

  public static void removeCredentials(final String url) throws EsriSecurityException {
    HttpClientSettings.setCredentials2(url, null);
  }

  /**
   * Cuts a layer URL such as ".../MapServer/0" back to the service URL.
   */
  private final static void stripServicePath(StringBuilder urlBuilder) {
    String originalUrl = urlBuilder.toString();
    for (String serverSuffix : SERVER_SUFFIXES) {
      if (urlBuilder.indexOf(serverSuffix) != -1) {
        // A suffix without a following numeric layer id leaves the URL unchanged; for example,
        // ".../MapServer/3/query" becomes ".../MapServer", but ".../MapServer/export" is kept as
        // is.
        if (!originalUrl.matches(".+" + serverSuffix + "/\\d+.*"))
          break;
        // lastIndexOf is used so that only the trailing layer path is cut when the suffix appears
        // more than once.
        final int suffixBegin = urlBuilder.lastIndexOf(serverSuffix);
        if (suffixBegin >= 0) {
          final int suffixEnd = suffixBegin + serverSuffix.length();
          urlBuilder.delete(suffixEnd, urlBuilder.length());
        }
        break;
      }
    }
  }

  /**
   * Changes "http:" to "https:" if SSL is required, and marks the credentials
   * as SSL required if the URL uses https.
   */
  private final static void applySslPolicy(StringBuilder urlBuilder, UserCredentials creds) {
    if (creds.isSSLRequired()) {
      // The indexOf check is case-sensitive, so "HTTP:" is not upgraded.
      if (urlBuilder.indexOf("http:") == 0)
        urlBuilder.replace(0, 5, "https:");
    }
    
    // sync credentials with the URL
    if (urlBuilder.indexOf("https:") == 0) {
      creds.setSSLRequired(true);
    }
  }

  /**
   * Applies the SSL policy of these credentials to the given URL.
   * 
   */
  public final String normalizeUrl(final String urlString) {
    if (urlString == null)
      return null;
    StringBuilder stringBuilder = new StringBuilder(urlString);
    applySslPolicy(stringBuilder, this.credentials);
    return stringBuilder.toString();
  }
  
  final void setSslRequired(boolean required) {
    credentials.setSSLRequired(required);
    // sync the URL
    StringBuilder stringBuilder = new StringBuilder(this.url);
    // Turning the flag off does not downgrade an https URL; applySslPolicy sets the flag back to
    // true for it.
    applySslPolicy(stringBuilder, credentials);
    this.url = stringBuilder.toString();
  }
  
  private final static void normalizeBuilder(StringBuilder stringBuilder, UserCredentials creds) {
    stripServicePath(stringBuilder);
    applySslPolicy(stringBuilder, creds);
  }

  private static AuthenticationType resolveAuthenticationType(
      ServiceCredentials serviceCredentials) {
    try {
      UserCredentials creds = serviceCredentials.credentials;
      String url = serviceCredentials.url;
      final AuthenticationType at = creds.getAuthenticationType();
      // An explicitly set type wins, and no detection or token request happens then.
      if (at != null)
        return at;
      AuthenticationType resolvedAt = HttpClientSettings.detectAuthenticationType(url);
      if (resolvedAt == AuthenticationType.CERTIFICATE)
        throw new EsriSecurityException(EsriSecurityException.MISSING_CLIENT_CERTIFICATE);
      creds.setAuthenticationType(resolvedAt);
      if (resolvedAt == AuthenticationType.TOKEN)
        HttpClientSettings.requestToken(serviceCredentials, 1);
      return resolvedAt;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Sets the token service URL.
   */
  void setTokenServiceUrl(final String url) {
    if (url != null) {
      credentials.setTokenServiceUrl(url);
      // Cached by normalised service URL so that later instances for the same service can recover
      // it in getTokenServiceUrl.
      tokenServiceUrls.put(this.url, url);
    }
  }
  
  final String getTokenServiceUrl() {
    String url = credentials.getTokenServiceUrl();
    String urlCached = tokenServiceUrls.get(this.url);
    // The cached value only fills a missing URL and never overrides one already set.
    if (urlCached != null && url == null) {
      credentials.setTokenServiceUrl(urlCached);  
    }
    return credentials.getTokenServiceUrl();
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
  
}
