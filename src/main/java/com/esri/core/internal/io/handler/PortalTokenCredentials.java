package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The Class PortalTokenCredentials.
 */
class PortalTokenCredentials extends UserCredentials {

	private static final long serialVersionUID = -2557709773935397308L;
	
	/** The portal. */
	Portal portal;
	
	/** The portal credentials. */
	private UserCredentials credentials;
	
	/** The url. */
	private String url;
	
	/** The base portal URL. */
	private String baseUrl;
	
	public PortalTokenCredentials(String url, final Portal portal, String baseUrl) {
		this(url, portal, baseUrl, true);
	}
	
	/**
	 * Instantiates a new portal token credentials.
	 *
	 * @param url the url
	 * @param portal the portal
	 * @param baseUrl the base url without service path
	 * @param generateToken If True, generate a token
	 */
	public PortalTokenCredentials(String url, final Portal portal, String baseUrl, boolean generateToken) {
		super();
		this.portal = portal;
		this.url = url;
		// The portal's credentials are read first because the account, token service URL and user
		// name below all derive from them; a null portal fails here.
		this.credentials = portal.getCredentials();
		this.baseUrl = baseUrl;
		this.setAuthenticationType(AuthenticationType.TOKEN);
		
		// initialize the account, if set
		if (this.credentials != null &&
				this.credentials.getUserName() != null &&
					this.credentials.getUserName().trim().length() > 0 &&
						this.credentials.getPassword() != null && this.credentials.getPassword().length() > 0) {
			
			this.setUserAccount(this.credentials.getUserName(), this.credentials.getPassword());
		}
		
		// set the base token server url, if set
		if (this.credentials != null) {
			// For OAuth portal credentials the token service is their server URL plus
			// "/generateToken"; otherwise their own token service URL, if any, is reused.
			if (this.credentials instanceof OAuthCredentials) {
				OAuthCredentials _credentials = (OAuthCredentials) this.credentials;
				if (_credentials.getServerUrl() != null) {
					this.setTokenServiceUrl(_credentials.getServerUrl()+"/generateToken");
				}
			} else if (this.credentials.getTokenServiceUrl() != null) {
				this.setTokenServiceUrl(this.credentials.getTokenServiceUrl());
			}
		}
		
		if (generateToken) {
			this.fetchToken();
		}			
		// set username if none have been set
		if (this.credentials != null && (this.getUserName() == null || this.getUserName().trim().length() == 0)) {
			this.setUserName(this.credentials.getUserName());
		}
	}
	
	/**
	 * Instantiates a new portal token credentials.
	 *
	 * @param other the other instance
	 */
	public PortalTokenCredentials(PortalTokenCredentials other) {
		super(other);
		if (other != null) {
			this.url = other.url;
			this.baseUrl = other.baseUrl;
			this.credentials = other.credentials;
			this.portal = other.portal;
		}
		
	}
	
	/**
	 * Returns the cached portal credentials.
	 * 
	 * @return The cached portal credentials.
	 */
	UserCredentials getPortalCredentials() {
		return credentials;
	}

	/**
	 * Gets the cached portal url.
	 *
	 * @return The base cached portal url.
	 */
	String getBaseUrl() {
		return baseUrl;
	}
	
	@Override
	public UserCredentials getCopy() {
		// The copy shares the portal and portal credentials objects with this instance.
		return new PortalTokenCredentials(this);
	}
	
	private void requestPortalInfo() {
		String tokenService  = portal.getUrl();
		ServiceCredentials  serviceCreds = ServiceCredentials.create(tokenService, credentials);
		HttpClientSettings.generateToken(serviceCreds, 1);
	}
	
	/**
	 * Generates a token for the service url and applies it to these credentials.
	 *
	 * @return The generated token, or null if none was generated.
	 */
	private String fetchToken() {
		String token = null;
		
		// The token is generated against a copy and then read back from serviceCreds.credentials.
		// When create returns null, nothing changes and null is returned.
		ServiceCredentials  serviceCreds = ServiceCredentials.create(this.url, this.getCopy());
		if (serviceCreds != null) {
			HttpClientSettings.generateToken(serviceCreds, 2);
			UserCredentials	creds = serviceCreds.credentials;
				
			token = creds.getToken();
			
			// apply the generated token
			this.setUserToken(token, creds.getTokenExpiry(), creds.getReferer());
			
			// remember the URL of the token service
			this.setTokenServiceUrl(creds.getTokenServiceUrl());
		}
		
		return token;
	}

	@Override
	public int hashCode() {
		
		final int prime = 31;
		int result = 1;
		
		// hashCode and equals use the same four values, and the portal is compared by URL only.
		// Both require a non-null portal.
		result = prime * result + ((this.url == null) ? 0 : this.url.hashCode());
		
		result = prime * result + ((this.baseUrl == null) ? 0 : this.baseUrl.hashCode());
		
		result = prime * result + ((this.credentials == null) ? 0 : this.credentials.hashCode());
		
		result = prime * result + ((this.portal.getUrl() == null) ? 0 : this.portal.getUrl().hashCode());
		
		return result;
	}
	

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		PortalTokenCredentials other = (PortalTokenCredentials) obj;
		
		
		if (url == null) {
			if (other.url != null) {
				return false;
			}
			
		} else if (!url.equals(other.url)) {
			return false;
		}
		
		
		if (baseUrl == null) {
			if (other.baseUrl != null) {
				return false;
			}			
		} else if (!baseUrl.equals(other.baseUrl)) {
			return false;
		}
		
		
		if (credentials == null) {
			if (other.credentials != null) {
				return false;
			}
			
		} else if (!credentials.equals(other.credentials)) {
			return false;
		}
		

		if (portal.getUrl() == null) {
			if (other.portal.getUrl() != null) {
				return false;
			}
		} else if (!portal.getUrl().equals(other.portal.getUrl())) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Refresh token if expired.
	 *
	 * @return The refreshed token, if necessary.
	 */
	synchronized String refreshTokenIfExpired() {
		// The expiry is treated as epoch milliseconds, and a still-valid token returns null
		// without any request. Being synchronized, concurrent callers refresh one at a time.
		if (System.currentTimeMillis() >= this.getTokenExpiry()) {
			this.requestPortalInfo();
			return this.fetchToken();
		}
		return null;
	}
	
	/**
	 * Only these four values are written, in this order, and readObject's non-default branch reads
	 * them back in the same order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(url);
		oos.writeObject(baseUrl);
		oos.writeObject(credentials);
		oos.writeObject(portal.getUrl());
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		if(isDefaultReadObject()) {
			ois.defaultReadObject();
		} else {
			url = (String)ois.readObject();
			baseUrl = (String)ois.readObject();
			credentials = (UserCredentials)ois.readObject();
            String portalUrl = (String)ois.readObject(); 
            // The portal is rebuilt from its URL and the restored credentials, so only its URL
            // survives serialization.
            portal = new Portal(portalUrl, credentials);
			
		}
	}
}
