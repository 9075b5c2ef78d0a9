/*
 * Holds the authentication data for a request: a username and password, or a token with its
 * referer and expiry, plus the token service URL, SSL flag, authentication type and domain.
 * Setters reject null or blank strings with IllegalArgumentException, except that
 * setUsernamePassword only prints a warning once a token is set. The copy constructor and copy()
 * duplicate every instance field, and equals and hashCode use all nine of them. Serialization
 * writes the fields in a fixed order that readObject reads back, unless
 * UserCredentials.isDefaultReadObject() selects default reading. The static trust store belongs to
 * the class, not to any instance, and is passed on to HttpClientSettings.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;

public class Credentials implements Serializable {

  private static final long serialVersionUID = 5661154003751399898L;
  /**
   * Last trust store given to configureSsl; being static, one value is held for the whole process.
   */
  private static KeyStore trustStore = null;
  
  protected String username = null;
  private String password = null;
  private String token = null;
  private String tokenServiceUrl = null;
  private String referer = null;
  protected boolean sslRequired;
  private AuthenticationType authenticationType = null;
  private String domain = "";
  /**
   * Stays 0 until a token is set; setTokenWithoutExpiry stores -1 here.
   */
  private long expiration;

  public Credentials() {
  }

  /**
   * A null argument gives empty credentials whose domain is still "".
   */
  public Credentials(Credentials c) {
    super();
    if (c != null) {
      this.token = c.token;
      this.username = c.username;
      this.password = c.password;
      this.tokenServiceUrl = c.tokenServiceUrl;
      this.expiration = c.expiration;
      this.referer = c.referer;
      this.sslRequired = c.sslRequired;
      this.authenticationType = c.authenticationType;
      this.domain = c.domain;
    }
  }

  public Credentials copy() {
    return new Credentials(this);
  }

  /**
   * Sets a custom {@link KeyStore} to trust on SSL connections.
   * 
   * @param keystore
   *          A custom KeyStore
   */
  public static void setTrustStore(KeyStore keystore) {
    // Passes no client key store and no key password, so only the trust side is supplied.
    configureSsl(null, null, keystore);
  }
  
  /**
   * Configures this SDK for authentication client certificates, and trusting server certificates.
   * 
   * @param keyStore
   *          The KeyStore to authenticate with.
   * @param keyPassword
   *          The password for the KeyStore.
   * @param trustStore
   *          The truststore to trust.
   */
  public static void configureSsl(KeyStore keyStore, String keyPassword, KeyStore trustStore) {
    // Stored here before HttpClientSettings receives the same store.
    Credentials.trustStore = trustStore;
    HttpClientSettings.configureSsl(keyStore, keyPassword, trustStore);
  }

  public String getDomain() {
    return domain;
  }


  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Sets a username and password to be used for an authenticated request. Both
   * must be non-empty; they are ignored if a token has already been set.
   *
   * @param username
   *          The username for the user.
   * @param password
   *          The password for the user.
   */
  public void setUsernamePassword(String username, String password) {
    // A token takes priority: instead of throwing, this prints to standard error and leaves
    // username and password as they were.
    if (this.token != null) {
      System.err.println("Credentials have been set with a token. Username and password will not be applied. Please create a new credentials object and set username and password on it.");
    } else {
      // The blank check uses trim, so "  " is rejected, but a value that passes is stored
      // untrimmed.
      if (username != null && !username.trim().isEmpty() && password != null
          && !password.trim().isEmpty()) {
        this.username = username;
        this.password = password;
      } else {
        throw new IllegalArgumentException(
          "Username and password must be non-empty strings");
      }
    }
  }

  /**
   * Sets a username.
   *
   * @param username
   *          The username for the user.
   */
  public void setUsername(String username) {
    if (username != null && !username.trim().isEmpty()) {
      this.username = username;
    } else {
      throw new IllegalArgumentException(
        "Username and password must be non-empty strings");
    }
  }
  
  public void setTokenWithoutExpiry(String token, String referer) {
    // -1 is the expiry recorded for a token set without one.
    setToken(token, -1, referer);
  }
  
  public void setToken(String token, long expires, String referer) {
    // Both values are required; for example setToken("abc", 0, "") throws, and none of the three
    // fields changes.
    if (token != null && !token.trim().isEmpty() && referer != null
        && !referer.trim().isEmpty()) {
      this.token = token;
      this.referer = referer;
      this.expiration = expires;
    } else {
      throw new IllegalArgumentException(
        "Token and referer must be a non-empty string");
    }
  }

  public void setTokenServiceUrl(String tokenUrl) {
    if (tokenUrl != null && !tokenUrl.trim().isEmpty()) {
      this.tokenServiceUrl = tokenUrl;
    } else {
      throw new IllegalArgumentException("Token service URL is invalid " + tokenUrl);
    }
  }

  public String getToken() {
    return token;
  }
  
  public long getExpiration() {
    return expiration;
  }

  public String getReferer() {
    return referer;
  }

  public String getTokenServiceUrl() {
    return tokenServiceUrl;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean isSslRequired() {
    return sslRequired;
  }

  public void setSslRequired(boolean sslRequired) {
    this.sslRequired = sslRequired;
  }

  public static AuthenticationType authenticationTypeFor(final String url) {
    return HttpClientSettings.detectAuthenticationType(url);
  }
  
  /**
   * Returns the authentication type of these credentials.
   *
   * @return The authentication type, or null if it has not been set.
   */
  public AuthenticationType getAuthenticationType() {
    return authenticationType;
  }
  
  public void setAuthenticationType(AuthenticationType type) {
    authenticationType = type;
  }

  /**
   * Checks if this credentials is empty.
   * <p>
   * That means there is neither a username nor a token.
   *
   * @return True if this credentials is empty, false otherwise.
   */
  public boolean isEmpty() {
    // Only username and token count: credentials holding just a password, or a username of "  "
    // and a null token, are empty.
    return (username == null || username.trim().isEmpty())
        && (token == null || token.trim().isEmpty());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    result = prime * result + (sslRequired ? 1231 : 1237);
    result = prime * result + ((domain == null) ? 0 : domain.hashCode());
    result = prime * result + ((referer == null) ? 0 : referer.hashCode());
    result = prime * result
        + ((token == null) ? 0 : token.hashCode());
    // Folds the 64-bit expiry into an int by XOR of its high and low halves, as Long.hashCode
    // does.
    result = prime * result + (int) (expiration ^ (expiration >>> 32));
    result = prime
        * result
        + ((tokenServiceUrl == null) ? 0 : tokenServiceUrl.hashCode());
    result = prime
        * result
        + ((authenticationType == null) ? 0 : authenticationType.hashCode());
    result = prime * result
        + ((password == null) ? 0 : password.hashCode());
    result = prime * result
        + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Compares exact classes, so a subclass instance never equals a plain Credentials even with
    // the same fields.
    if (getClass() != obj.getClass())
      return false;
    Credentials other = (Credentials) obj;
    if (sslRequired != other.sslRequired)
      return false;
    if (domain == null) {
      if (other.domain != null)
        return false;
    } else if (!domain.equals(other.domain))
      return false;
    if (referer == null) {
      if (other.referer != null)
        return false;
    } else if (!referer.equals(other.referer))
      return false;
    if (token == null) {
      if (other.token != null)
        return false;
    } else if (!token.equals(other.token))
      return false;
    if (expiration != other.expiration)
      return false;
    if (tokenServiceUrl == null) {
      if (other.tokenServiceUrl != null)
        return false;
    } else if (!tokenServiceUrl.equals(other.tokenServiceUrl))
      return false;
    // Enum constants are singletons, so identity comparison is enough here.
    if (authenticationType != other.authenticationType)
      return false;
    if (password == null) {
      if (other.password != null)
        return false;
    } else if (!password.equals(other.password))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Shows only the username; password and token are left out of the text.
    return "UserCredentials [Username=" + username + "]";
  }

  /**
   * The write order must match readObject field for field, or values land in the wrong fields.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    oos.writeBoolean(sslRequired);
    oos.writeLong(expiration);
    oos.writeObject(referer);
    oos.writeObject(token);
    oos.writeObject(tokenServiceUrl);
    oos.writeObject(authenticationType);
    oos.writeObject(domain);
    oos.writeObject(password);
    oos.writeObject(username);
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // A flag from UserCredentials chooses between the default read and the manual read below.
    if (UserCredentials.isDefaultReadObject()) {
      ois.defaultReadObject();
    } else {
      sslRequired = ois.readBoolean();
      expiration = ois.readLong();
      referer = (String) ois.readObject();
      token = (String) ois.readObject();
      tokenServiceUrl = (String) ois.readObject();
      authenticationType = (AuthenticationType) ois.readObject();
      domain = (String) ois.readObject();
      password = (String) ois.readObject();
      username = (String) ois.readObject();
    }
  }
  
}
