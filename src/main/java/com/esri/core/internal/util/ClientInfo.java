package com.esri.core.internal.util;

/**
 * Identifies this client to servers.
 */
public final class ClientInfo {

	/** Product token of the default User-Agent header. */
	public static final String USER_AGENT = "AndroidSDK";

	/**
	 * Holds constants only and cannot be instantiated.
	 */
	private ClientInfo() {
	}
}
