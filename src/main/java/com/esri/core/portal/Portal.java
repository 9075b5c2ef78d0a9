package com.esri.core.portal;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.OAuthCredentials;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.FindGroupsAction;
import com.esri.core.internal.tasks.ags.FindItemsAction;
import com.esri.core.internal.tasks.ags.PortalActionInput;
import com.esri.core.internal.tasks.ags.PortalCurrentVersionTask;
import com.esri.core.internal.tasks.ags.PortalInfoTask;
import com.esri.core.internal.tasks.ags.PortalUserTask;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Represents a portal. The Portal object is constructed with a URL. An optional {@link com.esri.core.io.UserCredentials
 * credentials} object is required to login.
 */
public class Portal {

  static final String NOT_CONNECTED_MESSAGE = "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method.";
  /**
   * Built from the default locale as "language-country", such as "en-US"; null when either part is
   * blank.
   */
  public static String DEFAULT_CULTURE = null;

  static {
    Locale locale = Locale.getDefault();
    if (locale != null) {
      String lanuage = locale.getLanguage();
      String country = locale.getCountry();
      if (lanuage != null && !"".equals(lanuage.trim()) && country != null && !"".equals(country.trim())) {
        DEFAULT_CULTURE = lanuage + "-" + country;
      }
    }
  }

  /** Portal's URL. */
  private final String portalUrl;
  /** Portal's sharing URL. */
  private volatile String sharingUrl;
  /** Portal's version. */
  private String version = null;
  /** User credentials. */
  volatile UserCredentials credentials;
  /** User information. */
  private PortalUser user = null;
  /** Portal information. */
  private PortalInfo portalInfo = null;

  /**
   * Serves both as the lock for sharing URL discovery and as the flag that the older "/sharing/"
   * path was used.
   */
  final AtomicBoolean preVersion162Flag = new AtomicBoolean(false);

  /**
   * Constructs a portal with the user URL.
   * 
   * @param portalUrl
   *          The portal's url.
   * @param credentials
   *          User credentials, used to access the portal.
   */
  public Portal(String portalUrl, UserCredentials credentials) {
    if (portalUrl == null || portalUrl.trim().length() == 0) {
      throw new IllegalArgumentException("Portal URL == null");
    }
    // One trailing slash is dropped so paths like "/sharing/rest" can be appended directly.
    this.portalUrl = portalUrl.endsWith("/") ? portalUrl.substring(0, portalUrl.length() - 1) : portalUrl;
    setCredentials(credentials);
  }

  /**
   * Returns null when the request fails for any reason; the caller owns and must close the stream.
   */
  public InputStream fetchTxtFileContents() {
    InputStream inputStream = null;
    try {
      HttpGet getRequest = new HttpGet(getUrl() + "/arcgismobile.txt");
      HttpClient httpClient = new DefaultHttpClient();
      HttpResponse httpResponse = httpClient.execute(getRequest);
      HttpEntity httpEntity = httpResponse.getEntity();
      inputStream = httpEntity.getContent();
    } catch (Exception e) {
    	// ignore
    }
    return inputStream;
  }

  public PortalQueryResultSet<PortalItem> findItems(PortalQueryParams params) throws JsonParseException {
    PortalActionInput pa = new PortalActionInput(this);
    pa.setQueryParams(params);

    FindItemsAction action = new FindItemsAction(pa, findSharingUrl(), credentials);
    return action.execute();
  }

  public PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParams params) throws JsonParseException {
    PortalActionInput pa = new PortalActionInput(this);
    pa.setQueryParams(params);

    FindGroupsAction action = new FindGroupsAction(pa, findSharingUrl(), credentials);
    return action.execute();
  }

  /**
   * Returns the URL used to construct the portal.
   * 
   * @return URL
   */
  public String getUrl() {
    // Rewritten to https once fetched portal info says SSL is required.
    return toSecureUrl(portalUrl);
  }

  /**
   * Discovers and caches the sharing URL on first use, then sets the token service URL on
   * credentials that lack one.
   */
  public String findSharingUrl()  {
    if (sharingUrl == null) {
      // Shares the lock with fetchVersion, which re-enters it on the same thread.
      synchronized (preVersion162Flag) {
        try {
          fetchVersion();
        } catch (Exception e1) {
          throw e1;
        }
        ensureTokenServiceUrl();
      }
    }
    return toSecureUrl(sharingUrl);
  }

  /**
   * Returns user credentials used to access the portal.
   * 
   * @return Credentials used to access the portal.
   */
  public UserCredentials getCredentials() {
    // Hands out a copy so callers cannot alter the credentials this portal uses.
    return (credentials == null ? null : credentials.getCopy());
  }

  private void setCredentials(UserCredentials credentials) {
    if (credentials == null) {
      this.credentials = credentials;
    } else {
      // Runs before the field is set, so credentials is still null and this does nothing in the
      // constructor; the token URL is set later by findSharingUrl.
      ensureTokenServiceUrl();
      this.credentials = credentials.getCopy();
    }
  }

  private void ensureTokenServiceUrl() {
    if (credentials != null && credentials.getTokenServiceUrl() == null && sharingUrl != null) {
      // Token generation always goes to https, even when the portal is reached over http.
      String secureSharingUrl = sharingUrl.replace("http://", "https://");
      credentials.setTokenServiceUrl(secureSharingUrl + "/generateToken");
    }
  }

  /**
   * Returns the currently signed in user.
   * <p>
   * This method will fetch the user information from the portal. To get the user information an HTTP connection must be
   * made. User information is cached for future access.
   * 
   * @return The signed in user.
   * @throws JsonParseException
   */
  public PortalUser fetchUser() throws JsonParseException {
    // Cached after the first fetch; without a user name, null is returned and no request is made.
    if (user == null && credentials != null && credentials.getUserName() != null) {
      PortalActionInput pa = new PortalActionInput(this);
      @SuppressWarnings("deprecation")
      PortalUserTask action = new PortalUserTask(pa, this.findSharingUrl(), credentials);
      user = action.execute();
    }
    return user;
  }

  /**
   * Returns the metadata for the portal.
   * <p>
   * This method will fetch the information from the portal. To get the information an HTTP connection must be made. Portal
   * information is cached for future access.
   * 
   * @return Portal information.
   * @throws JsonParseException
   * @throws PortalException
   */
  public PortalInfo fetchPortalInfo() throws PortalException, JsonParseException {
    // Cached after the first fetch, so later changes on the portal are not seen.
    if (portalInfo == null) {
      PortalActionInput pa = new PortalActionInput(this);
      PortalInfoTask action = new PortalInfoTask(pa, this.findSharingUrl(), credentials);
      portalInfo = action.execute();
    }
    return portalInfo;
  }

  /**
   * Gets the version of the portal.
   * <p>
   * This method will fetch the information from the portal. To get the information an HTTP connection must be made.
   * 
   * @return Portal version.
   */
  public String fetchVersion() {
    if (version == null) {
      synchronized (preVersion162Flag) {

        // Tries "/sharing/rest" first; on failure other than a security error, falls back to
        // "/sharing/" and sets the pre-1.6.2 flag.
        if (sharingUrl == null) {
          try {
            loadVersion(portalUrl + "/sharing/rest");
            // Set only after the request succeeds, so a failure leaves sharingUrl null and later
            // calls try again.
            sharingUrl = portalUrl + "/sharing/rest"; // set if first rest call succeeded
            ensureTokenServiceUrl();
            preVersion162Flag.set(false);
            return version;
          } catch (Exception e1) {
            // Security errors are passed on, since the fallback path would fail the same way.
            if (e1 instanceof EsriSecurityException)
              throw e1;
            // If this also fails, its exception reaches the caller with sharingUrl still null.
            loadVersion(portalUrl + "/sharing/");
            sharingUrl = portalUrl + "/sharing/"; // set if second rest call succeeded
            ensureTokenServiceUrl();
            preVersion162Flag.set(true);
            return version;
          }
        } else {
          loadVersion(sharingUrl); // get version from previously derived location
        }
      }
    }
    return version;
  }

  private void loadVersion(String portalUrl) {
    PortalActionInput pa = new PortalActionInput(this);
    PortalCurrentVersionTask action = new PortalCurrentVersionTask(pa, portalUrl, credentials);
    version = action.execute();

    // A successful request with credentials whose type is NONE switches them to TOKEN.
    if (credentials != null && credentials.getAuthenticationType() == UserCredentials.AuthenticationType.NONE)
      credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);

  }

  /**
   * Sends an HTTP GET request to the portal.
   * <h4>Example Request</h4> <code>sendRequest("community/users/"+portal.fetchUser().getUserName())</code><br>
   * <h4>Example Response</h4> <code>{
   * "currentFolder":null
   * ,"portalCustomBaseUrl":"portal"
   * ,"username":"portaladmin"
   * ,...
   * }</code>
   * 
   * @param request
   *          The REST request string, exclude the trailing '?'.
   * @return JsonParser containing the response.
   */
  public JsonParser sendRequest(String request) {
    return HttpRequestHandler.getJsonWithCredentials(request, null, ServiceCredentials.create(request, credentials));
  }

  /**
   * Discovery errors are swallowed; the flag then stays false.
   */
  public boolean isPreVersion162() {
    try {
      findSharingUrl();
    } catch (Exception e1) {
    }
    return preVersion162Flag.get();
  }

  /**
   * Posts an HTTP request to the portal.
   * 
   * @param request
   *          The REST request string, exclude the trailing '?'.
   * @return JsonParser containing the response
   */
  public JsonParser postRequest(String request) {
    return HttpRequestHandler.postForm(request, null, true,
                                      ServiceCredentials.create(request, credentials));
  }

  private String toSecureUrl(String url) {
    // Depends on cached portal info; before fetchPortalInfo succeeds, URLs are returned unchanged.
    boolean requireSsl = this.portalInfo == null ? false : this.portalInfo.allSSL;

    if (requireSsl && url.startsWith("http:")) {
      url = url.replace("http:", "https:");
    }
    return url;
  }

  @Override
  public String toString() {
    return "Portal [portalUrl=" + portalUrl + ", sharingUrl=" + sharingUrl + ", version=" + version + ", credentials="
        + credentials + ", currentuser=" + user + "]";
  }

  /**
   * Callback used to ask for authcode.
   * 
   */
  public static interface GetAuthCodeCallback {
    /**
     * Returns OAuth2 authcode.
     * 
     * @param url
     *          Url for obtaining authcode.
     * @return the authcode from OAuth2
     */
    public String getAuthcode(String url);
  }

  /**
   * Begins OAuth2 for users.
   * <p>
   * The authorization code returned by the GetAuthCodeCallback is exchanged for a token; the portal, holding the new
   * credentials, is then passed to the given listener's onCallback method.
   * <p>
   * A client application can override the getAuthcode on the GetAuthCodeCallback callback to implement his own logic for
   * getting the authorization codes.
   * <p>
   * 
   * @param clientId
   *          The client id of the application registered with the portal.
   * @param username
   *          The user name.
   * @param getAuthCodeCallback
   *          A callback to be used for getting authorization codes.
   * @param listener
   *          Receives this portal once authenticated, or the error.
   */
  public void doOAuthUserAuthenticate(String clientId, String username, GetAuthCodeCallback getAuthCodeCallback,
      CallbackListener<Portal> listener) {
    // Uses the out-of-band redirect URI, so the authorization code is handed back to the callback
    // instead of a redirect target.
    doOAuthUserAuthenticate(clientId, username, "urn:ietf:wg:oauth:2.0:oob", getAuthCodeCallback, listener);
  }

  /**
   * Begins OAuth2 for users.
   * <p>
   * The authorization code returned by the GetAuthCodeCallback is exchanged for a token; the portal, holding the new
   * credentials, is then passed to the given listener's onCallback method.
   * <p>
   * A client application can override the getAuthcode on the GetAuthCodeCallback callback to implement his own logic for
   * getting the authorization codes.
   * <p>
   * 
   * @param clientId
   *          The client id of the application registered with the portal.
   * @param username
   *          The user name.
   * @param redirectUri
   *          Uri to redirect to.
   * @param getAuthCodeCallback
   *          A callback to be used for getting authorization codes.
   * @param listener
   *          Receives this portal once authenticated, or the error.
   */
  public void doOAuthUserAuthenticate(final String clientId, final String username, final String redirectUri,
      GetAuthCodeCallback getAuthCodeCallback, CallbackListener<Portal> listener) {
    // Every failure, including one from the callback or token request setup, is passed to the
    // listener's onError.
    try {
      String getAuthCodeUrl = GetTokenTaskParameters.buildAuthorizeUrlWithRedirect(findSharingUrl(),
                                                                                   clientId,
                                                                                   redirectUri);
      String authcode = getAuthCodeCallback.getAuthcode(getAuthCodeUrl);

      GetTokenTaskParameters param = new GetTokenTaskParameters(authcode, null, clientId, redirectUri);
      authenticate(clientId, username, listener, param);
    } catch (Exception ex) {
      listener.onError(ex);
    }
  }

  /**
   * Begins OAuth2 for apps.
   * <p>
   * The resulting token is stored in new credentials and the portal is passed to the given listener's onCallback
   * method.
   * <p>
   * 
   * @param clientId
   *          The client id of the application registered with the portal.
   * @param clientSecret
   *          The client secret of the application registered with the portal.
   * @param listener
   *          Receives this portal once authenticated, or the error.
   */
  public void doOAuthAppAuthenticate(final String clientId, final String clientSecret,
      CallbackListener<Portal> listener) {
    GetTokenTaskParameters param = new GetTokenTaskParameters(clientSecret, clientId);
    authenticate(clientId, clientSecret, listener, param);
  }

  /**
   * Begins OAuth2 for devices.
   * 
   * @param clientId
   *          The client id of the application registered with the portal.
   * @param listener
   *          Receives this portal once authenticated, or the error.
   */
  public void doOAuthDeviceAuthenticate(final String clientId, CallbackListener<Portal> listener) {
    GetTokenTaskParameters param = new GetTokenTaskParameters(clientId);
    // Passes a null client id and the client id as the second argument, filling the clientSecret
    // slot of authenticate.
    authenticate(null, clientId, listener, param);
  }

  private void authenticate(final String clientId, final String clientSecret, final CallbackListener<Portal> listener,
      GetTokenTaskParameters param) {

    String sharingApi = findSharingUrl();

    // The token request always uses https.
    sharingApi = sharingApi.replace("http://", "https://");

    final String url = sharingApi;

    GetTokenTask task = new GetTokenTask(param, sharingApi, new TaskListener() {
      @Override
      public void onError(Throwable e) {
        listener.onError(e);
      }

      @Override
      public void onCompletion(short tag, Object result) {
        handleResponse(tag, (TokenResponse) result);
      }

      public void handleResponse(short tag, TokenResponse result) {
        // Replaces the credentials on a worker thread; the field is volatile so other threads see
        // the new value.
        credentials = new OAuthCredentials(url, clientId, clientSecret, result);
        listener.onCallback(Portal.this);
      }
    });
    // Runs asynchronously; the listener is called on a pool thread.
    SharedExecutors.fixedPool.submit(task);
  }
}
