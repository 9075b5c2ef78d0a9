/*
 * Builds one process-wide Apache HttpClient and offers the helpers that service requests use to
 * create GET or POST requests, check responses, fetch tokens and register credentials. The static
 * initializer sets up the client once, and the public setters then change that same shared client,
 * so every caller sees their effects. In openStream a URL is resolved, a token or HTTP credentials
 * are applied, the request goes through createRequest, and the result is checked by checkResponse.
 * Service JSON errors are handled by checkServiceError, which may call generateToken and return a
 * URL to resubmit. The static httpAuthHosts list links setCredentials2, which fills it, to
 * detectAuthenticationType, which reads it.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.ClientInfo;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.HttpRequestHandler;
import com.esri.core.io.HttpRequestListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Every member shown is static, so all callers share the client, connection pool, credentials
 * provider, SSL factories and the user agent. The class is abstract but holds no instance state.
 */
public abstract class HttpClientSettings implements Serializable {
  public static final String DEFAULT_ENCODING = "UTF-8";
  /**
   * Retry ceiling for token regeneration. getToken starts a token fetch at count 1, and
   * checkServiceError passes count + 1 while count < 3, so at most two regenerations follow the
   * first fetch.
   */
  public static final int MAX_RETRIES = 3;
  /**
   * Socket buffer size of 8 * 1024 = 8192 bytes, applied to the shared client's connections.
   */
  public static final int SOCKET_BUFFER_SIZE = 8 * 1024;

  // 20 mins
  public static final int CONNECTION_TIMEOUT_MILLIS = 1000 * 60 * 20;
  /**
   * Read timeout for the shared client's sockets, the same 1,200,000 ms; openPostConnection does
   * not set a read timeout.
   */
  public static final int SOCKET_TIMEOUT_MILLIS = 1000 * 60 * 20;

  /**
   * createRequest switches from GET to POST when the encoded GET URI is 2000 characters or longer.
   */
  private static final int MAX_GET_URL_LENGTH = 2000;

  private static final String PATH_SEPARATOR = "/";
  /**
   * getAuthScopeKey uses this and the segment constants below to decide which first path segment,
   * if any, joins the host in a credential key.
   */
  private static final String SHARING_REST_PATH = "/sharing/rest/";

  private static final String SERVICES_SEGMENT = "services";
  private static final String MOBILE_SEGMENT = "mobile";
  private static final String SHARING_SEGMENT = "sharing";
  private static final String ARCGIS_OUTPUT_SEGMENT = "arcgisoutput";

  private static final long serialVersionUID = 1L;

  // set of authenticated hosts to avoid unnecessary unauthorized
  // responses when the client already has credentials for that host.
  protected static final List<String> httpAuthHosts = new ArrayList<String>();

  /**
   * Used three ways in requestToken: sent as "ref." + clientId in the clientid field, sent as the
   * referer field for generateToken endpoints, and passed to setUserToken.
   */
  private static String clientId = "ArcGIS_AndroidSDK";

  private static String userAgentProduct = ClientInfo.USER_AGENT;

  /**
   * A null or empty prefix makes buildUserAgent return the product alone.
   */
  private static String userAgentPrefix = null;

  /**
   * Socket factory for the HttpURLConnection path in openPostConnection. It stays null if the
   * static initializer fails to create it, and configureSsl replaces it.
   */
  private static SSLSocketFactory sslSocketFactory = null;

  /**
   * Pooled manager shared by httpClient. configureSsl registers a new https scheme in its registry
   * at run time.
   */
  protected static final ClientConnectionManager connectionManager;

  protected static final DefaultHttpClient httpClient;

  static {
    // Parameters given to the connection manager and the client. They become the client's
    // defaults, which individual requests can override, as executeGet does for redirects.
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
    HttpConnectionParams.setStaleCheckingEnabled(params, true);
    HttpConnectionParams.setConnectionTimeout(params,
        CONNECTION_TIMEOUT_MILLIS);
    HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);
    HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
    // Redirects are off by default so that 301 and 302 responses reach checkResponse and
    // checkConnectionResponse, which report the target as an error message. executeGet turns
    // redirects back on for its own request.
    HttpClientParams.setRedirecting(params, false);
    HttpProtocolParams.setUserAgent(params, userAgentProduct);

    SchemeRegistry registry = new SchemeRegistry();
    // This local factory serves the shared client's https scheme. The static field of the same
    // name is set separately below for HttpURLConnection use.
    final SslLayeredSocketFactory sslSocketFactory = new SslLayeredSocketFactory();
    registry.register(new Scheme(HttpHost.DEFAULT_SCHEME_NAME, PlainSocketFactory.getSocketFactory(), 80));
    registry.register(new Scheme("https", sslSocketFactory, 443));
    // A failure here is only printed. The static sslSocketFactory then stays null, and
    // openPostConnection leaves the platform default factory in place.
    try {
      HttpClientSettings.sslSocketFactory = SslContextFactory.createSslContext().getSocketFactory();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // The thread-safe manager lets many threads use the single httpClient at once.
    connectionManager = new ThreadSafeClientConnManager(params, registry);
    httpClient = new DefaultHttpClient(connectionManager, params);

    httpClient.setHttpRequestRetryHandler(new SocketRetryHandler());
    httpClient.getAuthSchemes().register("ntlm", new NtlmSchemeFactory());

    // Proxies come from the JVM default ProxySelector until setProxy replaces this route planner.
    httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(
        httpClient.getConnectionManager().getSchemeRegistry(),
        ProxySelector.getDefault()));

    httpClient.setRedirectHandler(new DefaultRedirectHandler() {
      @Override
      public URI getLocationURI(HttpResponse response, HttpContext context)
          throws ProtocolException {
        return super.getLocationURI(response, context);
      }
    });

    // Asks for gzip only when the caller has not set Accept-Encoding itself. The response
    // interceptor below unwraps gzip bodies, so callers always read plain content.
    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
      @Override
      public void process(HttpRequest request, HttpContext context)
          throws HttpException, IOException {
        if (!request.containsHeader("Accept-Encoding")) {
          request.addHeader("Accept-Encoding", "gzip");
        }
      }
    });

    // The listener is looked up on every request, so a listener installed after class
    // initialization still sees every later request.
    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
      @Override
      public void process(HttpRequest request, HttpContext context)
          throws HttpException, IOException {
        HttpRequestListener listener = HttpRequestHandler.getInstance()
            .getHttpRequestListener();
        if (listener != null) {
          listener.onRequestInterception(request, context);
        }
      }
    });

    // Registers the lenient cookie spec and makes it the client's cookie policy, so cookies with
    // empty expires attributes are accepted.
    httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory() {
      public CookieSpec newInstance(HttpParams params) {
        return new LenientCookieSpec();
      }
    });
    HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");

    // This installs the JVM-wide java.net cookie handler, which serves HttpURLConnection requests
    // such as those from openPostConnection; the Apache client keeps its own cookie store.
    final CookieManager cm = new CookieManager();
    cm.setCookiePolicy(new CookiePolicy() {
      @Override
      public boolean shouldAccept(URI uri, HttpCookie cookie) {
        // A max age below 1 covers session cookies (-1) and cookies with age 0. Both are raised to
        // Long.MAX_VALUE, so they are accepted and kept.
        if (cookie.getMaxAge() < 1)
          cookie.setMaxAge(Long.MAX_VALUE); // we want the session cookie to
                                            // stick around
        return true;
      }
    });

    CookieHandler.setDefault(cm);

    httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
      public void process(HttpResponse response, HttpContext context)
          throws HttpException, IOException {
        if (response.getStatusLine().getStatusCode() == 302) {
          Header[] location = response.getHeaders("Location");
          if (location != null) {
            for (Header header : location) {
              // special handling for GP service differed response, the
              // redirect location is in response Location header.
              if (header.getValue().contains("GPServer")
                  && header.getValue().contains("job")) {
                HttpHost targetHost = (HttpHost) context
                    .getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                // A port of -1 means the target gave none, so no ":port" part is added.
                String port = targetHost.getPort() != -1 ? ":"
                    + targetHost.getPort() : "";
                String path = targetHost.getSchemeName() + "://"
                    + targetHost.getHostName() + port + header.getValue();
                response.setReasonPhrase(path);
              }
            }
          }
        }

        // Wraps the entity once, at the first gzip codec, and returns so it is never wrapped
        // twice. A response without an entity or Content-Encoding passes through unchanged.
        HttpEntity entity = response.getEntity();
        Header ceheader = entity == null ? null : entity.getContentEncoding();
        if (ceheader != null) {
          HeaderElement[] codecs = ceheader.getElements();
          for (int i = 0; i < codecs.length; i++) {
            if (codecs[i].getName().equalsIgnoreCase("gzip")) {
              response.setEntity(new GzipResponseEntity(response.getEntity()));
              return;
            }
          }
        }
      }
    });
  }

  /**
   * Changes only the shared client's default. openPostConnection keeps using
   * CONNECTION_TIMEOUT_MILLIS.
   */
  public static void setConnectionTimeout(int connectionTimeout) {
    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
        connectionTimeout);
  }

  /**
   * The product and the prefix are stored apart and rebuilt together, so the two setters can be
   * called in any order.
   */
  public static void setUserAgent(String userAgent) {
    userAgentProduct = userAgent;
    HttpProtocolParams.setUserAgent(httpClient.getParams(), buildUserAgent());
  }

  public static void setUserAgentPrefix(String userAgentPrefix) {
    HttpClientSettings.userAgentPrefix = userAgentPrefix;
    HttpProtocolParams.setUserAgent(httpClient.getParams(), buildUserAgent());
  }

  /**
   * Joins the prefix and the product with a slash. A prefix "viewer" and a product "sdk" give
   * "viewer/sdk"; a null or empty prefix gives "sdk".
   */
  private static String buildUserAgent() {
    if (!StringUtil.isEmpty(userAgentPrefix)) {
      return userAgentPrefix + "/" + userAgentProduct;
    }
    return userAgentProduct;
  }

  /**
   * Builds a POST on a plain HttpURLConnection instead of the shared client, for bodies the caller
   * streams itself. The caller writes the body and then reads it with checkConnectionResponse and
   * readConnectionBody. Cookies for this path come from the CookieHandler installed above.
   */
  static HttpURLConnection openPostConnection(String url, String contentType,
      String referer) throws IOException {
    HttpURLConnection conn = null;
    // opens a connection for a post request
    conn = (HttpURLConnection) (new URL(url).openConnection());
    conn.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
    // setFollowRedirects is static on HttpURLConnection, so this turns off redirects for every
    // later HttpURLConnection in the JVM, not just this one.
    HttpURLConnection.setFollowRedirects(false);
    conn.setRequestProperty("User-Agent", buildUserAgent());
    conn.setRequestMethod("POST");
    // Chunked streaming with 65536-byte chunks lets the body be sent without a known length. It
    // has to be set before the connection is used.
    conn.setChunkedStreamingMode(65536);
    conn.setRequestProperty("Accept-Encoding", "gzip");
    if (contentType != null) {
      conn.setRequestProperty("Content-Type", contentType);
    }
    if (referer != null) {
      conn.setRequestProperty("Referer", referer);
    }
    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);

    // The custom factory is applied only to https connections, and only if one was created at
    // startup or by configureSsl.
    if (conn instanceof HttpsURLConnection && sslSocketFactory != null) {
      ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
    }
    return conn;
  }

  /**
   * Reads the whole body into a String. It unwraps gzip only when Content-Encoding is exactly
   * "gzip" and always decodes as UTF-8, reading 1024 chars at a time into a buffer that starts at
   * 4096 and grows. Closing the reader also closes the underlying stream.
   */
  static String readConnectionBody(final HttpURLConnection connection)
      throws IOException {
    String responseBody = null;
    InputStream inputStream = null;
    inputStream = "gzip".equals(connection.getContentEncoding()) ? new GZIPInputStream(
        connection.getInputStream()) : connection.getInputStream();
    final CharArrayBuffer buffer = new CharArrayBuffer(4096);
    Reader reader = null;
    try {
      reader = new InputStreamReader(inputStream, HTTP.UTF_8);
      final char[] tmp = new char[1024];
      int l = -1;
      while ((l = reader.read(tmp)) != -1) {
        buffer.append(tmp, 0, l);
      }
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
    responseBody = buffer.toString();
    return responseBody;
  }

  /**
   * Returns the raw body stream of a checked, successful response. The caller owns the stream and
   * must close it so the pooled connection is released. For token authentication the token is put
   * into the caller's params map, which is changed in place; a new map is made only when params is
   * null.
   */
  public final static InputStream openStream(String url,
      Map<String, String> params, final ServiceCredentials credentials)
      throws IOException, EsriSecurityException {
    InputStream is = null;
    try {
      String resolvedUrl = resolveUrl(url, credentials);
      UserCredentials userCredentials = null;
      if (credentials != null && credentials.credentials != null) {
        userCredentials = credentials.credentials;
      }

      // With no user credentials, type is null and neither branch runs, so the request is sent
      // without authentication.
      AuthenticationType type = userCredentials == null ? null
          : userCredentials.getAuthenticationType();
      if (type == AuthenticationType.TOKEN) {
        String token = getToken(credentials);
        if (token != null) {
          Map<String, String> parameters = params;
          if (parameters == null) {
            parameters = new HashMap<String, String>();
          }
          // append token query parameter
          parameters.put("token", token);
          params = parameters;
        }
      } else if (type == AuthenticationType.HTTP) {
        // param URL is used to retrieve credential.
        setCredentials2(url, credentials.credentials);
      }

      // Passing false gives a GET unless the encoded URL reaches MAX_GET_URL_LENGTH, in which case
      // the same parameters go as a POST.
      HttpUriRequest request = createRequest(resolvedUrl, params,
          getReferer(credentials), false);
      HttpResponse response;
      response = httpClient.execute(request);
      // Throws EsriServiceException for status 400 and above, for 301 or 302, or when there is no
      // entity. The catch blocks below turn 401 or "Unauthorized" failures into security
      // exceptions.
      checkResponse(response);
      HttpEntity entity = response.getEntity();
      is = entity.getContent();
    } catch (SSLException e) {
      throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
          "Untrusted server certificate from " + url, e);
    } catch (HttpResponseException e) {
      if (e.getMessage().contains("Unauthorized")) {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
            "Invalid or missing user credentials", e);
      }
      throw e;
    } catch (EsriServiceException e) {
      // Code 401, or "Unauthorized" in the message, maps to AUTHENTICATION_FAILED. Other service
      // errors, such as 404, are rethrown as they are.
      if (e.getCode() == 401
          || e.getMessage().trim().contains("Unauthorized")) {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
            "Invalid or missing user credentials", e);
      }
      throw e;
    }
    return is;
  }

  // Cookie expiry formats: RFC 1123, RFC 1036, asctime and the Netscape cookie form.
  private static final String[] DATE_PATTERNS = { "EEE, dd MMM yyyy HH:mm:ss zzz",
      "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy", "EEE, dd-MMM-yyyy HH:mm:ss z" };

  /**
   * Browser-compatible cookie parsing, except that an empty or null expires attribute gives a
   * cookie with no expiry date instead of a parse failure. Non-empty values are parsed against
   * DATE_PATTERNS.
   */
  static final class LenientCookieSpec extends BrowserCompatSpec {
    public LenientCookieSpec() {
      registerAttribHandler(ClientCookie.EXPIRES_ATTR, new BasicExpiresHandler(
          DATE_PATTERNS) {
        @Override
        public void parse(SetCookie cookie, String value)
            throws MalformedCookieException {
          if (value == null || value.length() <= 0) {
            cookie.setExpiryDate(null);
          } else {
            super.parse(cookie, value);
          }
        }
      });
    }
  }

  /**
   * Unlike the client default, this request follows redirects. The response is returned unchecked,
   * so the caller has to read or consume its entity to free the connection.
   */
  public static HttpResponse executeGet(String url,
      List<NameValuePair> queryParameters, String referer) throws IOException {
    final HttpGet request = createGetRequest(url, queryParameters, referer);
    request.getParams().setParameter(
        ClientPNames.HANDLE_REDIRECTS, Boolean.TRUE);
    return httpClient.execute(request);
  }

  /**
   * Normalizes the URL and then appends UTF-8 form-encoded parameters with "?" or "&", depending
   * on whether the URL already has a query. For example, ".../MapServer?f=json" with token=abc
   * becomes ".../MapServer?f=json&token=abc". A null or empty list leaves the URL as it is.
   */
  public static HttpGet createGetRequest(String url,
      List<NameValuePair> queryParameters, String referer) {
    url = normalizeUrl(url);
    StringBuilder urlStr = new StringBuilder(url);
    StringBuilder queryString = new StringBuilder();
    if (queryParameters != null && !queryParameters.isEmpty()) {
      String qm = url.contains("?") ? "&" : "?";
      queryString.append(qm).append(
          URLEncodedUtils.format(queryParameters, DEFAULT_ENCODING));
    }
    urlStr.append(queryString.toString());
    HttpGet request = new HttpGet(urlStr.toString());
    if (referer != null) {
      request.addHeader("Referer", referer);
    }
    return request;
  }

  /**
   * Sends the parameters as a UTF-8 form body. With a null or empty list the POST has no entity.
   */
  public static HttpPost createPostRequest(String url,
      List<NameValuePair> postParameters, String referer)
      throws UnsupportedEncodingException {
    HttpPost request = new HttpPost(normalizeUrl(url));
    if (postParameters != null && !postParameters.isEmpty()) {
      final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
          postParameters, DEFAULT_ENCODING);
      request.setEntity(formEntity);
    }
    if (referer != null) {
      request.addHeader("Referer", referer);
    }
    return request;
  }

  /**
   * Posts the JSON text as a UTF-8 string entity. A null or empty json gives a POST with no body.
   */
  public static HttpPost createJsonPostRequest(String url, String json)
      throws UnsupportedEncodingException {
    HttpPost request = new HttpPost(normalizeUrl(url));
    if (StringUtil.isNotEmpty(json)) {
      StringEntity stringEntity = new StringEntity(json, DEFAULT_ENCODING);
      request.setEntity(stringEntity);
    }
    return request;
  }

  public static HttpUriRequest createRequest(String url,
      final Map<String, String> params, String referer, boolean post)
      throws UnsupportedEncodingException {
    HttpUriRequest request = null;

    // Entries with null or empty keys and entries with null values are dropped here before either
    // request type is built.
    final List<NameValuePair> lparams = new ArrayList<NameValuePair>();
    toNameValueList(params, lparams);

    if (!post) {
      request = createGetRequest(url, lparams, referer);
      // Measured on the fully encoded URI. For example, a URL that encodes to 2500 characters
      // falls through to the POST below, which sends the same parameters in the body.
      if (request.getURI().toASCIIString().length() < MAX_GET_URL_LENGTH) {
        return request;
      }
    }
    request = createPostRequest(url, lparams, referer);
    return request;
  }

  /**
   * Appends to nvparams without clearing it, in the map's iteration order. Empty-string values are
   * kept; empty keys and null values are skipped.
   */
  public final static void toNameValueList(final Map<String, String> params,
      List<NameValuePair> nvparams) {
    if (params != null && !params.isEmpty()) {
      for (final Map.Entry<String, String> entry : params.entrySet()) {
        final String k = entry.getKey();
        final String v = entry.getValue();
        if (!isNullOrEmpty(k) && v != null) {
          nvparams.add(new BasicNameValuePair(k, v));
        }
      }
    }
  }

  private final static boolean isNullOrEmpty(String s) {
    return s == null || s.length() <= 0;
  }

  /**
   * Sets trust material only; no client key store is used.
   */
  public static void setTrustStore(KeyStore trustStore)
      throws EsriSecurityException {
    configureSsl(null, null, trustStore);
  }

  /**
   * Replaces the https scheme in the shared registry, which affects later connections of the
   * shared client, and then rebuilds the HttpURLConnection factory. The scheme is registered
   * first, so if the second step fails the new scheme stays while sslSocketFactory keeps its old
   * value. Any failure is wrapped in EsriSecurityException.
   */
  public static void configureSsl(KeyStore keyStore,
      String keyStorePass, KeyStore trustStore) throws EsriSecurityException {
    try {
      SslLayeredSocketFactory sslFactory = new SslLayeredSocketFactory(
          keyStore, keyStorePass, trustStore);
      Scheme scheme = new Scheme("https", sslFactory, 443);
      httpClient.getConnectionManager().getSchemeRegistry()
          .register(scheme);

      sslSocketFactory = SslContextFactory.createSslContext(keyStore, keyStorePass, trustStore).getSocketFactory();
    } catch (Exception ex) {
      throw new EsriSecurityException(ex);
    }

  }

  /**
   * Checks a response body for a service error and returns the URL to resubmit, or null if nothing
   * should be resent. A security failure that is not retried goes into exception[0] instead of
   * being thrown; count is the number of attempts so far. For example, code 498 with a known token
   * service URL and count 1 regenerates the token with count 2 and returns url, while count 3 sets
   * exception[0].
   */
  final static String checkServiceError(final String str,
      final JsonParser parser, final String url,
      EsriSecurityException[] exception, int count,
      final ServiceCredentials credentials)
      throws IOException, InterruptedException, EsriSecurityException {
    try {
      String resubmitUrl = null;
      // The length check keeps substring(0, 15) in range. Only an "error" key that starts within
      // the first 15 characters counts as a service error.
      if (str.length() > 14
          && str.substring(0, 15).indexOf(
              "\"error\"") >= 0) {
        EsriServiceException ese = null;
        ese = com.esri.core.io.EsriServiceException.fromJson(parser);
        // An invalid token is retried only when a token service URL is already known
        // (getRequestUrl). The unauthorized branch below needs only the service URL.
        if (ese.getMessage().trim().contains("Invalid token")
            || ese.getCode() == 498) {
          if (getRequestUrl(credentials) != null 
              && count < MAX_RETRIES) {
            // Checked before the token request so that an interrupted thread stops instead of
            // starting another network call.
            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedException();
            }
            generateToken(credentials, count + 1);
            resubmitUrl = url;
          } else {
            exception[0] = new EsriSecurityException(EsriSecurityException.TOKEN_INVALID, "Invalid token used to access a secure service - " + url);
          }
        } else if (ese.getMessage().trim().contains("Unauthorized access")
            || ese.getCode() == 401 || ese.getCode() == 499
            || ese.getCode() == 403) {
          if (ese.getCode() == 403
              && ese.getMessage().trim().toLowerCase().contains("ssl")
              && !url.startsWith("https")) {
            resubmitUrl = url.replace("http", "https");
          } else {
            // For 499 the caller's credentials are switched to TOKEN in place, so later requests
            // with the same credentials add a token as well.
            if (ese.getCode() == 499 && credentials != null
                && credentials.credentials != null) {
              // token required, switch authentication type.
              credentials.credentials
                  .setAuthenticationType(AuthenticationType.TOKEN);
            }
            if (getServiceUrl(credentials) != null 
                && count < MAX_RETRIES) {
              if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
              }
              generateToken(credentials, count + 1);
              resubmitUrl = url;
            } else {
              exception[0] = new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Unauthorized access to a secure service - " + url);
            }
          }
        } else {
          // Any other service error, such as a 500 or 404 code, is thrown to the caller.
          throw ese;
        }
      }
      return resubmitUrl;
    } catch (EsriServiceException e) {
      throw e;
    } catch (InterruptedIOException e) {
      throw e;
    }
  }

  /**
   * A status of 400 or more, or a missing entity, throws with the status code. For 301 or 302, a
   * reason phrase containing "?" is kept as the message; otherwise the Location header is used
   * when present. Other 3xx codes pass. Before it throws, the body is consumed, so the
   * connection is released.
   */
  final static void checkResponse(final HttpResponse response) {
    StatusLine status = response.getStatusLine();
    // Consuming the entity before throwing releases the pooled connection for reuse.
    if (status.getStatusCode() >= 400 || response.getEntity() == null) {
      EntityUtils.consume(response.getEntity());
      throw new EsriServiceException(status.getStatusCode(),
          status.getReasonPhrase());
    } else if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY
        || status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
      String reasonPhrase = status.getReasonPhrase();
      String errMsg = reasonPhrase;
      if (!errMsg.contains("?")) {
        Header location = response.getFirstHeader("Location");
        if (location != null) {
          errMsg = location.getValue();
        }
      }
      EntityUtils.consume(response.getEntity());
      throw new EsriServiceException(status.getStatusCode(), errMsg);
    }
  }

  /**
   * The HttpURLConnection counterpart of checkResponse, with the same status rules. It does not
   * read or close the body, and an IOException while reading the status is rethrown unchecked.
   */
  final static void checkConnectionResponse(final HttpURLConnection connection) {
    try {
      if (connection.getResponseCode() >= 400) {
        throw new EsriServiceException(connection.getResponseCode(),
            connection.getResponseMessage());
      } else if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
          || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
        String reasonPhrase = connection.getResponseMessage();
        String errMsg = reasonPhrase;
        if (!errMsg.contains("?")) {
          String location = connection.getHeaderField("Location");
          if (location != null) {
            errMsg = location;
          }
        }
        throw new EsriServiceException(connection.getResponseCode(), errMsg);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses the plain http scheme for the proxy connection.
   */
  public static void setProxy(String host, int port) {
    setProxy(host, port, HttpHost.DEFAULT_SCHEME_NAME);
  }

  public static void setProxy(String host, int port, String scheme) {
    final HttpHost proxy = new HttpHost(host, port, scheme);
    httpClient.setRoutePlanner(new HttpRoutePlanner() {
      @Override
      public HttpRoute determineRoute(final HttpHost target,
          HttpRequest request, HttpContext context) {
        InetAddress local = ConnRouteParams.getLocalAddress(request
            .getParams());
        boolean secure = "https".equalsIgnoreCase(target.getSchemeName());
        if (!target.getHostName().equals("127.0.0.1")
            && !target.getHostName().equalsIgnoreCase("localhost")) {
          return new HttpRoute(target, local, proxy, secure);
        } else {
          return new HttpRoute(target, local, secure);
        }
      }
    });
  }

  /**
   * OAuth credentials are refreshed; all other credentials get a token from a token service
   * through requestToken.
   */
  public static String generateToken(ServiceCredentials credentials,
      int count) throws EsriSecurityException {
    if (credentials.credentials instanceof OAuthCredentials) {
      return getServerToken(credentials, count);
    }
    return requestToken(credentials, count);
  }

  /**
   * Returns the refreshed OAuth token. If refresh or getToken throws, the error is printed and ""
   * is returned, not null, so getToken's null check does not fire.
   */
  private static String getServerToken(ServiceCredentials credentials,
      int count) {
    OAuthCredentials oauthCredentials = (OAuthCredentials) credentials.credentials;
    String token = "";
    try {
      oauthCredentials.refresh();
      token = oauthCredentials.getToken();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return token;
  }

  /**
   * Finds the token endpoint, posts the credentials to it, reads the token from the reply and
   * caches it on the user credentials. The endpoint is the stored token service URL when there is
   * one; otherwise it is discovered from the server's info resource. Every failure leaves as
   * EsriSecurityException.
   */
  static String requestToken(ServiceCredentials credentials, int count)
      throws EsriSecurityException {
    URL tokenServiceUrl = null;
    UserCredentials userCredentials = credentials.credentials;
    String serviceUrl = credentials.url;
    try {
      if (credentials.getTokenServiceUrl() != null) {
        tokenServiceUrl = new URL(credentials.getTokenServiceUrl());
      }

      String portalUrl = null;
      if (tokenServiceUrl == null) {
        // try to find rest base url
        String key = serviceUrl;
        // Derives the info URL from the last "rest" segment. For example,
        // ".../arcgis/rest/services/Map" gives ".../arcgis/rest/info", and ".../arcgis/rest" gives
        // ".../arcgis/rest/info". If the URL has no "rest", it is queried as it is.
        if (serviceUrl.contains("rest/")) {
          int index = serviceUrl.lastIndexOf("rest/");
          key = serviceUrl.substring(0, index + 5) + "info";
        } else if (serviceUrl.contains("rest")) {
          int index = serviceUrl.lastIndexOf("rest");
          key = serviceUrl.substring(0, index + 4) + "/info";
        }

        List<NameValuePair> infoParams = new ArrayList<NameValuePair>();
        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "json");
        toNameValueList(params, infoParams);

        String result = null;
        // BasicResponseHandler throws for statuses of 300 and above. Such failures and connection
        // errors are only logged, which leaves result null and leads to the "/tokens" fallback
        // below.
        try {
          HttpGet get = createGetRequest(key, infoParams,
              getReferer(credentials));
          result = httpClient.execute(get, new BasicResponseHandler());
        } catch (Exception notSup) {
          // unsupported operation, continue to fall back to use
          // legacy generateToken operation.
          System.err.println("Server does not support the info operation " + key);
        }
        if (result != null && (result.length() <= 14
            || result.substring(0, 15).indexOf("\"error\"") < 0)) {
          try {
            JsonParser jp = JsonGeneratorUtil.createParser(result);
            jp.nextToken();
            String jsonKey, error = null;
            // Reads top-level fields. After each field name, nextToken moves to the value, and
            // skipChildren skips nested values of fields that are not wanted, so the loop stays at
            // the object's top level.
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
              while (jp.nextToken() != JsonToken.END_OBJECT) {
                jsonKey = jp.getCurrentName();
                jp.nextToken();
                if (jsonKey.equals("owningSystemUrl")) {
                  portalUrl = jp.getText();
                } else if (jsonKey.equals("authInfo")) {
                  if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                      jsonKey = jp.getCurrentName();
                      jp.nextToken();
                      if (jsonKey.equals("tokenServicesUrl")) {
                        // The tokenServicesUrl value from authInfo is kept in error and used only
                        // when there is no owningSystemUrl.
                        error = jp.getText();
                      } else {
                        jp.skipChildren();
                      }
                    }
                  }
                } else {
                  jp.skipChildren();
                }
              }
            }
            jp.close();
            // An owningSystemUrl takes priority: "http:" becomes "https:" and
            // "/sharing/generateToken" is appended. Without it, portalUrl is the tokenServicesUrl
            // or null. A null value later makes new URL throw, which ends as
            // AUTHENTICATION_FAILED.
            if (portalUrl != null && portalUrl.length() > 0) {
              portalUrl = portalUrl.replace("http:", "https:")
                  + "/sharing/generateToken";
            } else {
              portalUrl = error; // can be null
            }
          } catch (JsonParseException jsonEx) {
            // Falls back to the service URL cut before its last ".../rest/" segment, plus
            // "/tokens". For example, ".../arcgis/rest/services/X" becomes ".../arcgis/tokens".
            // Without a match the path is "", and the whole service URL gets "/tokens" appended.
            String path = getRestBasePath(serviceUrl);
            int end = serviceUrl.lastIndexOf(path);
            String baseUrl = serviceUrl.substring(0, end);
            portalUrl = baseUrl + "/tokens";
          }
        } else {
          String path = getRestBasePath(serviceUrl);
          int end = serviceUrl.lastIndexOf(path);
          String baseUrl = serviceUrl.substring(0, end);
          portalUrl = baseUrl + "/tokens";
        }
        tokenServiceUrl = new URL(portalUrl);
        // Storing the discovered URL lets later calls with the same credentials skip discovery.
        credentials.setTokenServiceUrl(tokenServiceUrl.toExternalForm());
      }

      String token = null;
      boolean cached = true;
      long expires = 0;
      boolean portal = userCredentials != null
          && (userCredentials instanceof PortalTokenCredentials);
      PortalTokenCredentials ptc = null;
      if (portal) {
        ptc = (PortalTokenCredentials) userCredentials;
      }
      List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
      Map<String, String> frmParams = new HashMap<String, String>();
      // The user name and password go into the form unless portal credentials are used with a
      // portal URL that fails the endsWith check. In that case the portal token sent below
      // authenticates the request.
      if (!portal
          || (portal && ptc != null && ptc.portal.getUrl().endsWith(
              "arcgis.com"))) {
        frmParams.put("username", userCredentials.getUserName());
        frmParams.put("password", userCredentials.getPassword());
      }
      // Build the params string to send for the current request
      frmParams.put("clientid", "ref." + clientId);
      frmParams.put("_servicesUrl", "1");
      frmParams.put("request", "gettoken");

      // An endpoint ending in "generateToken" gets JSON output and referer fields, plus the portal
      // token and serverUrl when portal credentials are used. A legacy endpoint such as
      // ".../tokens" returns the token as plain text.
      boolean generateToken = tokenServiceUrl.toExternalForm().endsWith(
          "generateToken");
      if (generateToken) {
        if (portal) {
          // json format
          frmParams.put("token", getCredentialToken(userCredentials));
          frmParams.put("serverUrl", ptc.getBaseUrl());
        }
        frmParams.put("referer", clientId);
        frmParams.put("f", "json");
      }
      toNameValueList(frmParams, urlParams);
      String response = null;
      // A 401 with a discovered portalUrl registers HTTP credentials for it and posts once more.
      // If portalUrl is null, a 404 or 401 becomes a security exception; any other failure leaves
      // response null and is handled by the null check below.
      try {
        HttpPost request = createPostRequest(
            tokenServiceUrl.toExternalForm(), urlParams,
            getReferer(credentials));
        response = httpClient.execute(request, new BasicResponseHandler());
      } catch (HttpResponseException e) {
        if (portalUrl != null) {
          if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            setCredentials2(portalUrl, userCredentials);
            try {
              HttpPost request = createPostRequest(portalUrl,
                  urlParams, getReferer(credentials));
              response = httpClient.execute(request,
                  new BasicResponseHandler());
            } catch (HttpResponseException e1) {
              throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                  "Error while generating a token from " + portalUrl, e1);
            }
          }
        } else if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
          // no token self-generating service.
          throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
              "Could not find a token service running on "
                  + tokenServiceUrl);
        } else if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
          // invalid credentials
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
              "Error while generating a token from " + tokenServiceUrl, e);
        }
      }

      token = response == null ? null : response.trim();

      // For generateToken endpoints the trimmed body is parsed as JSON. A body that does not start
      // an object keeps the trimmed text as the token.
      if (generateToken) {
        JsonParser jp = JsonGeneratorUtil.createParser(token);
        if (JsonGeneratorUtil.isObjectStart(jp)) {
          cached = true;
          // fallback value when the response carries no token
          String trimmedResponse = token;
          token = null;
          String jsonKey;
          while (jp.nextToken() != JsonToken.END_OBJECT) {
            jsonKey = jp.getCurrentName();
            jp.nextToken();
            if (jsonKey.equals("token")) {
              token = jp.getText();
            } else if (jsonKey.equals("ssl")) {
              credentials.setSslRequired(jp.getBooleanValue());
            } else if (jsonKey.equals("expires")) {
              expires = jp.getLongValue();
            } else if (jsonKey.equals("error")) {
              // For portal credentials below the retry ceiling, a refreshed token becomes the
              // fallback and its expiry is used. If there is no refreshed token, nothing is
              // cached. Otherwise the error's message and details are thrown.
              if (portal && count < MAX_RETRIES) {
                String token2 = ptc.refreshTokenIfExpired();
                if (token2 != null) {
                  trimmedResponse = token2;
                  // token is refreshed, update the
                  // token
                  // expiration time
                  expires = ptc.getTokenExpiry();
                } else {
                  cached = false;
                }
                jp.nextToken();
              } else {
                // The details array is joined with ", ". For example, ["a","b"] gives "a, b".
                String jsonKey2;
                String details = null, message = null;
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                  jsonKey2 = jp.getCurrentName();
                  jp.nextToken();
                  if (jsonKey2.equals("message")) {
                    message = jp.getText();
                  } else if (jsonKey2.equals("details")) {
                    details = "";
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                      details += jp.getText() + ", ";
                    }
                    if (details.endsWith(", ")) {
                      details = details.substring(0,
                          details.lastIndexOf(", "));
                    }
                  }
                }
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                    "Message: " + message + " Details: " + details);
              }
            } else {
              jp.skipChildren();
            }
          }
          if (token == null || "".equals(token)) {
            token = trimmedResponse;
          }
        }
      }
      // A null token or one with spaces is taken as an error text. Portal credentials below the
      // ceiling try a refresh; everything else throws with that text as the message.
      if (token == null || token.contains(" ")) {
        // token can't contain space, must be error message.
        if (portal && count < MAX_RETRIES) {
          String refreshed = ptc.refreshTokenIfExpired();
          if (refreshed != null) {
            token = refreshed;
            // token is refreshed, update the token expiration time
            expires = ptc.getTokenExpiry();
          } else {
            cached = false;
          }
        } else {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, token);
        }
      }
      if (cached) {
        // expires stays 0 when the reply had no expires field and no refresh supplied one.
        userCredentials.setUserToken(token, expires, clientId);
      }
      return token;
    } catch (Exception e) {
      if (e instanceof EsriSecurityException) {
        throw (EsriSecurityException) e;
      } else if (e instanceof SSLException) {
        throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
            "Untrusted server certificate from " + tokenServiceUrl, e);
      } else if (e instanceof HttpHostConnectException) {
        throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
            "Could not find a token service running on " + tokenServiceUrl);
      } else {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
            "Error while generating a token", e);
      }
    }
  }

  /**
   * Returns the last "/<name>rest/" segment, including its slashes. For example,
   * ".../arcgis/rest/services/X" gives "/rest/". Without a match it returns "", for which
   * lastIndexOf gives the full length.
   */
  private final static String getRestBasePath(final String serviceUrl) {
    String path = "";
    Pattern p = Pattern.compile(".*(/.*?rest/)");
    Matcher m = p.matcher(serviceUrl);
    while (m.find()) {// traverse to the last match
      path = m.group(1);
    }
    return path;
  }

  /**
   * The caller must pass PortalTokenCredentials. The nested portal credentials' token is
   * preferred, with the portal object's own token as the fallback.
   */
  private final static String getCredentialToken(final UserCredentials portal) {
    UserCredentials creds = ((PortalTokenCredentials) portal)
        .getPortalCredentials();
    return creds == null ? portal.getToken() : creds.getToken();
  }

  /**
   * Returns the cached token when there is one. A missing token is generated only for TOKEN
   * authentication, starting the retry count at 1. Other types with no token return null, and a
   * null generated token raises TOKEN_SERVICE_NOT_FOUND.
   */
  final static String getToken(ServiceCredentials credentials)
      throws EsriSecurityException {
    String token = null;
    if (credentials != null && credentials.credentials != null) {
      token = credentials.credentials.getToken();
      if (token == null) {
        if (credentials.credentials.getAuthenticationType() == AuthenticationType.TOKEN) {
          token = generateToken(credentials, 1);
          if (token == null) {
            throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND);
          }
        }
      }
    }
    return token;
  }

  final static String getRequestUrl(ServiceCredentials credentials) {
    String url = null;
    if (credentials != null) {
      url = credentials.getTokenServiceUrl();
    }
    return url;
  }

  final static String getReferer(ServiceCredentials credentials) {
    String referer = null;
    if (credentials != null && credentials.credentials != null) {
      referer = credentials.credentials.getReferer();
    }
    return referer;
  }

  final static String getServiceUrl(ServiceCredentials credentials) {
    String url = null;
    if (credentials != null) {
      url = credentials.url;
    }
    return url;
  }

  final static boolean usesToken(ServiceCredentials credentials) {
    AuthenticationType type = null;
    if (credentials != null && credentials.credentials != null) {
      type = credentials.credentials.getAuthenticationType();
    }
    return type == AuthenticationType.TOKEN;
  }

  /**
   * Registers the user name and password for the URL's host, and its port when the URL has one,
   * under both an any-scheme scope and an NTLM scope. It also records the host key in
   * httpAuthHosts. Null credentials clear both scopes and remove the key. A malformed URL raises
   * AUTHENTICATION_FAILED.
   */
  public static final void setCredentials2(String url,
      UserCredentials credentials) throws EsriSecurityException {
    URL connUrl = null;
    try {
      connUrl = new URL(url);
    } catch (MalformedURLException e1) {
      throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED);
    }

    String authKey = getAuthScopeKey(connUrl);
    AuthScope authscope = new AuthScope(connUrl.getHost(), connUrl.getPort() != -1 
        ? connUrl.getPort() : AuthScope.ANY_PORT,
        AuthScope.ANY_REALM,
        AuthScope.ANY_SCHEME);
    AuthScope ntAuthscope = new AuthScope(connUrl.getHost(), connUrl.getPort() != -1 
        ? connUrl.getPort() : AuthScope.ANY_PORT,
        AuthScope.ANY_REALM,
        "ntlm");

    if (credentials != null) {
      httpClient.getCredentialsProvider().setCredentials(
          authscope, 
          new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
      //set NT credential, workstation needs to be the server's hostname.
      httpClient.getCredentialsProvider().setCredentials(
          ntAuthscope, 
          new NTCredentials(credentials.getUserName(), credentials.getPassword(), 
              connUrl.getHost(), credentials.getDomain()));
      // add to authentication hosts, so if the credentials are in the
      // httpClient already it will not issue unnecessary unauthorized calls.
      if (!httpAuthHosts.contains(authKey)) {
        httpAuthHosts.add(authKey);
      }
    } else {
      // Setting null credentials removes the entry for that scope.
      if (httpClient.getCredentialsProvider().getCredentials(authscope) != null) {
        httpClient.getCredentialsProvider().setCredentials(authscope, null);
      }
      if (httpClient.getCredentialsProvider().getCredentials(ntAuthscope) != null) {
        httpClient.getCredentialsProvider().setCredentials(ntAuthscope, null);
      }
      if (httpAuthHosts.contains(authKey)) {
        httpAuthHosts.remove(authKey);
      }
    }
  }

  /**
   * Builds the credential key from the host plus, at most, the lower-cased first path segment. For
   * example, "/arcgis/rest/services/M" gives "host/arcgis" and "/portal/sharing/rest/x" gives
   * "host/portal", while "/sharing/rest/x" gives just "host". Paths with fewer than three split
   * parts, such as "/x", are appended whole, giving "host/x".
   */
  private static String getAuthScopeKey(URL url) {
    if (url == null || url.toExternalForm().length() == 0) {
      return null;
    }
    String externalPath = url.getPath();
    final String path = externalPath.toLowerCase();
    String[] paths = path.split("/");
    StringBuilder key = new StringBuilder(url.getHost());
    if (paths.length < 3) {
      if (!externalPath.startsWith("/") && !externalPath.isEmpty()) { //$NON-NLS-1$
        key.append("/"); //$NON-NLS-1$
      }
      key.append(externalPath);
    } else {
      // Service and output paths take their first segment, unless the path is a sharing REST path,
      // which the next branch handles.
      if ((externalPath.contains(SERVICES_SEGMENT) || externalPath.contains(ARCGIS_OUTPUT_SEGMENT))
          && !externalPath.contains(SHARING_REST_PATH)) {
        if (!paths[1].startsWith("/")
            && !paths[1].isEmpty()) { //$NON-NLS-1$
          key.append("/"); //$NON-NLS-1$
        }
        key.append(paths[1]);
      } else if ((!externalPath.contains(SHARING_SEGMENT) && paths[2].equals(MOBILE_SEGMENT))
          || (externalPath.contains(SHARING_REST_PATH) && !paths[1].equals(SHARING_SEGMENT))) {
        if (!paths[1].startsWith("/") && !paths[1].isEmpty()) { //$NON-NLS-1$
          key.append("/"); //$NON-NLS-1$
        }
        key.append(paths[1]);
      }
    }
    return key.toString();
  }

  final static String resolveUrl(String url, ServiceCredentials credentials) {
    String urlRet = url;
    // Without credentials the URL is returned unchanged.
    if (credentials != null) {
      urlRet = credentials.normalizeUrl(url);
    }
    return urlRet;
  }

  /**
   * URLs that already contain "%" are taken as encoded and left alone, so they are not encoded
   * twice. Otherwise the multi-argument URI constructor quotes illegal characters; for example,
   * "Map Server" in the path becomes "Map%20Server". Parse failures and null return the input
   * unchanged.
   */
  public static String normalizeUrl(String url) {
    if (url != null && !url.contains("%")) {
      try {
        URL theUrl = new URL(url);
        URI uri = new URI(theUrl.getProtocol(), theUrl.getUserInfo(), theUrl.getHost(),
            theUrl.getPort(), theUrl.getPath(), theUrl.getQuery(), theUrl.getRef());
        url = uri.toURL().toString();
      } catch (Exception e) {
        // ignore exception
      }
    }
    return url;
  }

  /**
   * Probes the service once on a separate thread and waits at most two minutes for it. The result
   * stays UNKNOWN on a timeout, an IO error or an unhandled status.
   */
  public static AuthenticationType detectAuthenticationType(final String serviceUrl) {
    if (serviceUrl == null || serviceUrl.length() == 0) {
      throw new IllegalArgumentException("Must pass in a non-null, non empty string for service URL");
    }

    final UserCredentials userCredentials = new UserCredentials();
    // default type is unknown
    userCredentials.setAuthenticationType(AuthenticationType.UNKNOWN);
    RunnableFuture<Void> future = new FutureTask<Void>(new Callable<Void>() {
      @Override
      public Void call() {
        JsonParser jp = null;
        try {
          String authKey = getAuthScopeKey(new URL(serviceUrl));
          // hosts that already have HTTP credentials are known to use
          // HTTP authentication.
          if (httpAuthHosts.contains(authKey)) {
            userCredentials.setAuthenticationType(AuthenticationType.HTTP);
            return null;
          }
          String url = serviceUrl;
          // Adds f=json with "&" or "?" so the server answers in JSON and errors can be parsed.
          if (serviceUrl.contains("?")) {
            url += "&f=json";
          } else {
            url += "?f=json";
          }
          HttpGet get = createGetRequest(url, null, null);
          HttpResponse response = httpClient.execute(get);
          final int statusCode = response.getStatusLine().getStatusCode();
          // Reading the whole body also releases the pooled connection.
          String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
          // 401 maps to HTTP and 403 to CERTIFICATE. A 200 reply with one of the listed error
          // codes maps to TOKEN, a 200 reply with another error stays UNKNOWN, and a 200 reply
          // with no error maps to NONE. Redirects and other statuses leave it UNKNOWN.
          if (statusCode == HttpStatus.SC_UNAUTHORIZED) { // Basic/Digest/NTLM/NEGOTIATE
            userCredentials.setAuthenticationType(AuthenticationType.HTTP);
          } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
            userCredentials.setAuthenticationType(AuthenticationType.CERTIFICATE);
          } else if (statusCode == HttpStatus.SC_OK) {
            if (result.length() > 14 // web authentication
                && result.substring(0, 15).indexOf("\"error\"") >= 0) {
              jp = JsonGeneratorUtil
                  .createParser(result);
              jp.nextToken();
              EsriServiceException ese = EsriServiceException.fromJson(jp);
              int errorCode = ese.getCode();
              if (ese.getMessage().trim().contains("Unauthorized access") || errorCode == 401
                  || errorCode == 499 || errorCode == 403 || errorCode == 498) {
                // a 200 response carrying an authorization error code
                // means token authentication.
                userCredentials.setAuthenticationType(AuthenticationType.TOKEN);
              }
            } else {
              userCredentials.setAuthenticationType(AuthenticationType.NONE);
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (jp != null) {
            try {
              jp.close();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        return null;
      }
    });
    new Thread(future).start();
    try {
      // A timeout or failure here is only printed, and the type recorded so far is returned.
      future.get(2, TimeUnit.MINUTES); // max to wait for 2 mins
    } catch (Exception e) {
      e.printStackTrace();
    }
    return userCredentials.getAuthenticationType();
  }

  /**
   * Prepares authentication for java.net connections. For TOKEN the token is put into params,
   * which must be non-null and mutable. For HTTP a JVM-wide default Authenticator is installed,
   * which affects every later HttpURLConnection.
   */
  public static void applyAuthentication(final Map<String, String> params,
      final ServiceCredentials serviceCredentials) throws EsriSecurityException {
    // set authentication for the transport and let the auth caching
    // handle the authentication.
    AuthenticationType type = null;
    if (serviceCredentials != null && serviceCredentials.credentials != null) {
      type = serviceCredentials.credentials.getAuthenticationType();
    }
    if (type == AuthenticationType.TOKEN) {
      // append token query parameter
      String token = getToken(serviceCredentials);
      if (token != null) {
        params.put("token", token);
      }
    } else if (type == AuthenticationType.HTTP) {
      if (serviceCredentials == null) {
        Authenticator.setDefault(null);
      } else {
        Authenticator.setDefault(new Authenticator() {
          protected PasswordAuthentication getPasswordAuthentication() {
            // The NTLM domain system property is set on each authentication callback, just before
            // the user name and password are returned.
            System.setProperty("http.auth.ntlm.domain", serviceCredentials.credentials.getDomain());
            return new PasswordAuthentication(serviceCredentials.credentials.getUserName(), serviceCredentials.credentials.getPassword()
                .toCharArray());
          }
        });
      }
    }
  }

  /**
   * Decompresses gzip bodies as they are read. Each getContent call wraps the wrapped entity's
   * content in a new GZIPInputStream.
   */
  private static class GzipResponseEntity extends HttpEntityWrapper {
    public GzipResponseEntity(HttpEntity wrapped) {
      super(wrapped);
    }

    @Override
    public InputStream getContent() throws IOException {
      InputStream wrappedin = wrappedEntity.getContent();
      return new GZIPInputStream(wrappedin);
    }

    @Override
    public long getContentLength() {
      // The decompressed size cannot be known in advance, so the length is reported as unknown
      // (-1).
      return -1;
    }
  }

}
