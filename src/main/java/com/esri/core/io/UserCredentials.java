package com.esri.core.io;

import com.esri.core.internal.io.handler.Credentials;
import com.esri.core.internal.io.handler.ServiceCredentials;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;

/**
 * Holds authentication credentials for an ArcGIS Server resource. Use this
 * class also to set up the SSL trust store.
 *
 */
public class UserCredentials implements Serializable {
    /**
     * The copy constructor gives the new instance its own Credentials built from the source, so
     * later changes to one do not change the other.
     */
    public UserCredentials(UserCredentials uc) {
        credentialStore = new Credentials(uc.credentialStore);
    }

    /**
     * Authentication type of an ArcGIS Server service.
     *
     */
    public enum AuthenticationType {
        /**
         * No credentials.
         */
        NONE,
        /**
         * A token is required to access the service.
         */
        TOKEN,
        /**
         * HTTP/HTTPS credentials are required to access the service.
         */
        HTTP,
        /**
         * Client certificates are required to access the service.
         */
        CERTIFICATE,

        /**
         * Undetermined.
         */
        UNKNOWN
    };

    private static final long serialVersionUID = 5661154003751399898L;

    /**
     * Static, so it switches the read format for every instance in the process; it must match how
     * the stream was written.
     */
    private static boolean defaultReadObject = false;

    private Credentials credentialStore;

    /**
     * Creates a new instance of UserCredentials.
     */
    public UserCredentials() {
        this.credentialStore = new Credentials();
    }

    /**
     * Creates a copy of a UserCredential instance.
     * @return copy of the UserCredentials instance.
     */
    public UserCredentials getCopy () {
        return new UserCredentials(this);
    }

    /**
     * Sets the trust-store to be used to validate server certificates.
     *
     * @param trustStore a key-store containing the certificates of trusted
     * servers
     */
    public static void setTrustStore(KeyStore trustStore) {
        // Sets the trust store alone, with no client keystore or password.
        setTrustStore(null, null, trustStore);
    }

    /**
     * Sets the trust-store to be used to validate server certificates. If the
     * remote server requires client certificates, then you should provide both
     * client keyStore and trust TrustStore.
     *
     * @param clientKeyStore the keystore containing the client certificate
     * @param clientKeyPass the keystore password
     * @param trustStore a keystore containing trusted certificates
     */
    public static void setTrustStore(KeyStore clientKeyStore,
                                     String clientKeyPass, KeyStore trustStore) {
        Credentials.configureSsl(clientKeyStore, clientKeyPass, trustStore);
    }

    /**
     * Gets authentication domain.
     * @return the domain or null.
     */
    public String getDomain() {
        return this.credentialStore.getDomain();
    }

    /**
     * Sets the authentication domain.
     * @param value the OS domain or null.
     */
    public void setDomain(String value) {
        this.credentialStore.setDomain(value);
    }

    /**
     * Sets authentication user name and password.
     * @param username the username.
     * @param password the password.
     */
    public void setUserAccount(String username, String password) {
        credentialStore.setUsernamePassword(username, password);
    }

    /**
     * Sets the user name.
     * @param username the username
     */
    public void setUserName(String username) {
        credentialStore.setUsername(username);
    }

    /**
     * Set a security token and referer.
     * @param token the token to authenticate/validate user access
     * @param referer the token generation referer
     */
    public void setUserToken(String token, String referer) {
        // An expiry of -1 is passed when none is given.
        setUserToken(token, -1, referer);
    }

    /**
     * Set a security token and referer.
     * @param token the token to authenticate/validate user access
     * @param expiry the expiration of the token
     * @param referer the token generation referer
     */
    public void setUserToken(String token, long expiry, String referer) {
        credentialStore.setToken(token, expiry, referer);
    }

    /**
     * Configure the credential store with a corresponding token-service URL.
     * This is used in case you don't have a security token but only user
     * credentials.
     *
     * @param url the url of the token service
     */
    public void setTokenServiceUrl(String url) {
        credentialStore.setTokenServiceUrl(url);
    }

    /**
     * Returns the user token for a secure resource.
     *
     * @return the secured token or null if unknown.
     */
    public String getToken() {
        return credentialStore.getToken();
    }

    /**
     * Returns the expiration of the Token.
     *
     * @return the expiration of the Token.
     */
    public long getTokenExpiry() {
        return credentialStore.getExpiration();
    }

    /**
     * Returns the referer used to get the token.
     *
     * @return the referer of the client to be used for token generation.
     */
    public String getReferer() {
        return credentialStore.getReferer();
    }

    /**
     * Returns the URL of the ArcGIS token service for a secure resource.
     *
     * @return the token service URL or null if unknown.
     */
    public String getTokenServiceUrl() {
        return credentialStore.getTokenServiceUrl();
    }

    /**
     * Gets the (client) user name if any.
     * @return the current user name.
     */
    public String getUserName() {
        return this.credentialStore.getUsername();
    }

    /**
     * Gets the (client) password of the user if any.
     * @return the current password.
     */
    public String getPassword() {
        return this.credentialStore.getPassword();
    }

    /**
     * Reports the SSL-required flag held by the credential store.
     */
    public boolean isSSLRequired() {
        return credentialStore.isSslRequired();
    }

    /**
     * Sets SSL as required.
     *
     * @param required if true, SSL is required
     */
    public void setSSLRequired(boolean required) {
        this.credentialStore.setSslRequired(required);
    }

    /**
     * Looks up the authentication type of an ArcGIS service.
     *
     * @param serviceUrl the url fo the ArcGIS service to check for.
     * @return the authentication type for the service.
     */
    public static AuthenticationType getServiceAuthenticationType(String serviceUrl) {

        return Credentials.authenticationTypeFor(serviceUrl);
    }

    /**
     * Clears the cached credentials of a service.
     * @param url url of the service
     */
    public static void clearCachedCredentials(String url)
    {
    	ServiceCredentials.removeCredentials(url);
    }

    /**
     * Gets the authentication type of a secure ArcGIS Service.
     *
     * @return the authentication type of the user credentials.
     */
    public AuthenticationType getAuthenticationType() {
        return this.credentialStore.getAuthenticationType();
    }

    /**
     * Sets the authentication type for the ArcGIS service.
     *
     * @param type the authentication type of the ArcGIS service
     */
    public void setAuthenticationType(AuthenticationType type) {
        this.credentialStore.setAuthenticationType(type);
    }

    public boolean isEmpty() {
        return credentialStore.isEmpty();
    }

    @Override
    public int hashCode() {
        return credentialStore.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their credential stores are equal.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserCredentials)) {
            return false;
        }
        return credentialStore.equals(((UserCredentials) obj).credentialStore);
    }

    @Override
    public String toString() {
        return credentialStore.toString();
    }

    public static boolean isDefaultReadObject() {
        return defaultReadObject;
    }

    public static void setDefaultReadObject(boolean defaultReadObject) {
        UserCredentials.defaultReadObject = defaultReadObject;
    }

    /**
     * Custom object serialization.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only the Credentials object is written; the static read flag is not part of the stream.
        oos.writeObject(credentialStore);
    }

    /**
     * Custom object de-serialization.
     */
    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        // The default read expects the field layout instead of the single object written by
        // writeObject, so the flag must match how the data was written.
        if (defaultReadObject) {
            ois.defaultReadObject();
        } else {
            credentialStore = (Credentials) ois.readObject();
        }
    }
}
