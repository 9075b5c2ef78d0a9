package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMapLayer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The main purpose of this class is to manage server-side and OAuth
 * credentials in a single place.
 */
public class CredentialsManager {

	// The domain of all federated and public ArcGIS services.
	static final String ARCGIS_DOMAIN = "arcgis.com";

	// The collection of credentials for all downstream services.
	private final Map<String, UserCredentials> credentialsByUrl;

	// The collection of credentials for all pending requests.
	private final Map<String, Future<UserCredentials>> pendingCredentials;

	/**
	 * Constructs a new instance of the manager.
	 */
	public CredentialsManager() {
		this.credentialsByUrl = new ConcurrentHashMap<String, UserCredentials>();
		// A plain HashMap, so every access happens while synchronized on this map. Entries are
		// never removed, so a root that was prefetched once is never prefetched again.
		this.pendingCredentials = new HashMap<String, Future<UserCredentials>>();
	}

	/**
	 * Adds credential to the map where they can later be retrieved by a prior
	 * or successive Esri service call.
	 * 
	 * @param url The URL of the service to store the credentials for.
	 * @param credentials The credentials to store for the specified resource.
	 */
	public void storeCredentials(String url, UserCredentials credentials) {
		if (credentials == null || StringUtil.isNullOrEmpty(url)) {
			return;
		}

		// Portal token credentials are keyed by portal root so that any service under that root
		// finds them; all other credentials are keyed by their exact URL.
		if (credentials instanceof PortalTokenCredentials) {
			credentialsByUrl.put(stripServicePath(url), credentials);

		} else {
			credentialsByUrl.put(url, credentials);
		}
	}

	/**
	 * Retrieves credentials from the map that stores the credentials for the
	 * resource if it exists; Null otherwise.
	 * 
	 * @param url
	 *            The URL of the service to retrieve credentials for.
	 */
	public UserCredentials getCredentials(String url) throws InterruptedException, ExecutionException {
		// An exact URL match wins over the portal root. If only a pending fetch exists for the
		// root, this blocks until it finishes and caches a non-null result.
		UserCredentials creds = null;

		if (StringUtil.isNullOrEmpty(url)) {
			return creds;
		}

		// First search stored
		if (credentialsByUrl.containsKey(url)) {
			return credentialsByUrl.get(url);
		}

		// Then search pending
		url = stripServicePath(url);

		if (StringUtil.isNullOrEmpty(url)) {
			return creds;
		}

		if (credentialsByUrl.containsKey(url)) {
			creds = credentialsByUrl.get(url);

		} else {
			// The lock is held while waiting, so prefetches and other pending lookups wait as
			// well.
			synchronized (pendingCredentials) {
				if (pendingCredentials.containsKey(url)) {
					creds = awaitCredentials(url);

					if (creds != null) {
						credentialsByUrl.put(url, creds);
					}
				}
			}
		}
		return creds;
	}

	/** Indicates that the credentials for the resource exist. */
	public boolean hasCredentials(String url) {
		return !StringUtil.isNullOrEmpty(url) && 
				(credentialsByUrl.containsKey(url) || 
				credentialsByUrl.containsKey(stripServicePath(url)));
	}

	/**
	 * Creates or retrieves credentials (or lack thereof) for the given
	 * federated WebMapLayer and stores them in our map
	 * 
	 * @param portal The current portal.
	 * @param layer A web map layer.
	 */
	public void prefetchCredentials(final Portal portal, final WebMapLayer layer) {
		if (layer.isFederated(portal.getUrl())) {
			// Pending fetches are keyed by portal root, so layers sharing a root start only one
			// fetch.
			final String thisSvc = stripServicePath(layer.getUrl());

			synchronized (pendingCredentials) {
				if (pendingCredentials.containsKey(thisSvc)) {
					return;
				}
				
				pendingCredentials.put(thisSvc, SharedExecutors.fixedPool.submit(new Callable<UserCredentials>() {

					@Override
					public UserCredentials call() {
						return load();
					}

					public UserCredentials load() {
						return fetchCredentials(portal, layer.getUrl());
					}
				}));
			}
		}
	}

	/** Fetch existing, or create new credentials for the resource. */
	UserCredentials fetchCredentials(final Portal portal, String resourceUrl) {
		UserCredentials creds = null;
		String svcUrlBase = stripServicePath(resourceUrl);

		// Locking the map makes the check-then-put atomic against other callers of this method, so
		// only one PortalTokenCredentials is created per root.
		synchronized (credentialsByUrl) {
			if (credentialsByUrl.containsKey(svcUrlBase)) {
				creds = credentialsByUrl.get(svcUrlBase);

			} else if (portal.getCredentials() != null) {
				creds = new PortalTokenCredentials(resourceUrl, portal, svcUrlBase);
				credentialsByUrl.put(svcUrlBase, creds);
			}
		}
		return creds;
	}

	/**
	 * Waits for a pending credential request to finish and returns its result.
	 * 
	 * @param svcUrlBase The portal base url (without service path).
	 */
	private UserCredentials awaitCredentials(String svcUrlBase) throws InterruptedException, ExecutionException {
		Future<UserCredentials> future = pendingCredentials.get(svcUrlBase);
		return future != null ? future.get() : null;
	}

	/**
	 * Returns whether to 2 URL's belong to the same trusted host (same host
	 * or are both ArcGIS.com).
	 * 
	 * @param url1 Fully qualified webmap url to compare with url2
	 * @param url2 Fully qualified webmap url to compare with url1
	 */
	public static boolean isSameTrustedHost(String url1, String url2) {
		if (url1 == null || url2 == null) {
			return false;
		}

		try {
			URI webmapHost, resourceHost;

			webmapHost = new URI(url1);
			resourceHost = new URI(url2);

			final String host1 = webmapHost.getHost();
			final String host2 = resourceHost.getHost();

			// Relative or opaque URIs have no host and are rejected.
			if (host1 == null || host2 == null) {
				return false;
			}
			// This comparison is case-sensitive. Only differing hosts go on to the domain check,
			// which both must pass.
			if (!host1.equals(host2)) {
				if (!host1.toLowerCase().endsWith("." + ARCGIS_DOMAIN) && !host1.equalsIgnoreCase(ARCGIS_DOMAIN)) {
					return false;
				}
				
				if (!host2.toLowerCase().endsWith("." + ARCGIS_DOMAIN) && !host2.equalsIgnoreCase(ARCGIS_DOMAIN)) {
					return false;
				}
			}
			
			return true;
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Constructs a new OAuth credentials object with the specified settings.
	 * 
	 * @param client
	 *            The application client ID.
	 * @param referer
	 *            The HTTP referer.
	 * @param serverUrl
	 *            The URL of the portal server.
	 * @param response
	 *            The token response.
	 */
	public static UserCredentials createOAuthCredentials(final String client, String referer, final String serverUrl, TokenResponse response) {
		return new OAuthCredentials(serverUrl, client, referer, response);
	}

	/** Indicates that the specified credentials can be refreshed. */
	public static boolean isOAuthRefreshable(UserCredentials credentials) {
		// instanceof is already false for null. Only OAuth credentials that report themselves
		// complete count as refreshable.
		boolean refreshable = credentials != null && (credentials instanceof OAuthCredentials);

		if (refreshable) {
			return ((OAuthCredentials) credentials).isComplete();
		}

		return refreshable;
	}
	
	/**
	 * Strips the service path from the service URL and returns the portal root.
	 * 
	 * @param svcUrl The service URL
	 * 
	 * @return The root URL for the portal.
	 */
	private String stripServicePath(String svcUrl) {
		Pattern p = Pattern.compile(".*(/.*?rest/)");
		Matcher m = p.matcher(svcUrl);
		
		String matchedSubString = "";
		
		while (m.find()) {
			matchedSubString = m.group(1);
		}
		
		// If nothing matched, the whole URL is returned unchanged.
		return svcUrl.substring(0, svcUrl.lastIndexOf(matchedSubString)); 
	}
}
