/*
 * Static helpers that hand a proxy host, port and scheme to HttpClientSettings, optionally
 * registering credentials keyed by the proxy URL. The scheme defaults to "http".
 */
package com.esri.core.io;

import com.esri.core.internal.io.handler.HttpClientSettings;

/**
 * Setup network proxy server settings
 * 
 */

public class ProxySetup {

	public static void setupProxy(String host, int port) {
		setupProxy(host, port, "http");
	}

	public static void setupProxy(String host, int port,
			String schemeType) {
		HttpClientSettings.setProxy(host, port, schemeType);
	}

	public static void setupProxy(String host, int port,
			UserCredentials userCredentials) {
		setupProxy(host, port, "http", userCredentials);
	}

	public static void setupProxy(String host, int port,
			String schemeType, UserCredentials userCredentials) {
		HttpClientSettings.setProxy(host, port, schemeType);

		HttpClientSettings.setCredentials2(schemeType + "://" + host + ":"
				+ port, userCredentials);
	}

	/**
	 * Sets up the proxy from a proxy URL and its credentials.
	 * 
	 * @param proxyURL
	 *            scheme://host:port such as http://proxy.example:80
	 * @param userCredentials
	 *            credentials for the proxy
	 */
	public static void setupProxy(String proxyURL, UserCredentials userCredentials) {
		try {
			String scheme;
			String host;
			String port;

			int schemeEnd = proxyURL.indexOf("://");
			scheme = proxyURL.substring(0, schemeEnd);

			int portColon = proxyURL.indexOf(':', schemeEnd + 3);
			host = proxyURL.substring(schemeEnd + 3, portColon);

			port = proxyURL.substring(portColon + 1);

			HttpClientSettings.setProxy(host, Integer.parseInt(port), scheme);
			// The URL is used exactly as given, so the key matches the host-and-port overloads
			// only when it is written in the same form.
			HttpClientSettings.setCredentials2(proxyURL, userCredentials);
		} catch (Exception e) {
			throw new RuntimeException(
					"Please verify the format of the proxy URL. "
							+ e.getLocalizedMessage());
		}
	}

}
