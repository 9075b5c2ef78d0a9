/*
 * Extends UserCredentials with the OAuth client id, referer, access and refresh tokens and the
 * server URL. The TokenResponse constructor also fills the inherited state: username, SSL flag,
 * token with an absolute expiry, a token service URL under the server URL, and TOKEN as the
 * authentication type. refresh() asks RefreshTokenTask for a new token at the token service URL
 * and updates both the access token and the inherited token. isEmpty is the negation of
 * isComplete. Custom serialization writes only this class's five fields.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.oauth.RefreshTokenTask;
import com.esri.core.internal.tasks.oauth.RefreshTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class OAuthCredentials extends UserCredentials {

  private static final long serialVersionUID = -7227655920354860919L;
  private String referer;
  private String clientId;
  private String accessToken;
  private String refreshToken;
  private String serverUrl;

  public String getClientId() {
    return clientId;
  }

  public String getReferer2() {
    return referer;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public OAuthCredentials(final String serverUrl, final String clientId, final String referer, final TokenResponse token) {
    super();
    this.clientId = clientId;
    this.referer = referer;
    // refresh() sends refreshToken and isComplete() requires it.
    this.accessToken = token.getAccessToken();
    this.refreshToken = token.getRefreshToken();
    this.serverUrl = serverUrl;

    setUserName(token.getUsername());
    setSSLRequired(token.getUseSsl());
    // expires_in is in seconds; for example 3600 gives an expiry of now plus 3,600,000
    // milliseconds.
    setUserToken(token.getAccessToken(), System.currentTimeMillis() + 1000 * token.getExpiresIn(), referer);
    // A server URL ending in /sharing gives a token service URL ending in /sharing/oauth2/token.
    setTokenServiceUrl(serverUrl + "/oauth2/token");
    setAuthenticationType(AuthenticationType.TOKEN);
  }

  public OAuthCredentials(OAuthCredentials c) {
    super(c);
    // serverUrl is copied along with the other OAuth fields.
    if (c != null) {
      this.referer = c.referer;
      this.clientId = c.clientId;
      this.accessToken = c.accessToken;
      this.refreshToken = c.refreshToken;
      this.serverUrl = c.serverUrl;
    }
  }

  @Override
  public UserCredentials getCopy() {
    return new OAuthCredentials(this);
  }

  public void refresh() {
    final RefreshTokenTaskParameters params = new RefreshTokenTaskParameters(referer, clientId, this.refreshToken);
    final RefreshTokenTask task = new RefreshTokenTask(params, getTokenServiceUrl());
    // If fetchToken throws, no field has been changed yet.
    final TokenResponse newToken = task.fetchToken();
    final String refreshToken = newToken.getRefreshToken();
    // The old refresh token is kept when the response carries none.
    if (refreshToken != null && !refreshToken.isEmpty()) {
      this.refreshToken = refreshToken;
    }
    this.accessToken = newToken.getAccessToken();
    setUserToken(newToken.getAccessToken(), System.currentTimeMillis() + 1000 * newToken.getExpiresIn(), referer);
  }

  public boolean isComplete() {
    // getToken reads the inherited token, which setUserToken keeps equal to the access token.
    return StringUtil.isNotEmpty(referer) && StringUtil.isNotEmpty(getToken()) && StringUtil.isNotEmpty(refreshToken);
  }

  @Override
  public boolean isEmpty() {
    // Credentials that lack a referer, token or refresh token count as empty.
    return ! isComplete();
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    // The write order must match readObject field for field.
    oos.writeObject(referer);
    oos.writeObject(clientId);
    oos.writeObject(refreshToken);
    oos.writeObject(accessToken);
    oos.writeObject(serverUrl);
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    if (UserCredentials.isDefaultReadObject()) {
      ois.defaultReadObject();
    } else {
      referer = (String) ois.readObject();
      clientId = (String) ois.readObject();
      refreshToken = (String) ois.readObject();
      accessToken = (String) ois.readObject();
      serverUrl = (String) ois.readObject();
    }
  }
}
