package com.esri.android.runtime;

import com.esri.core.internal.RuntimeHelper;
import com.esri.core.runtime.LicenseImpl;
import com.esri.core.runtime.LicenseResult;

/**
 * Runtime-wide settings of the map SDK.
 */
public final class ArcGISRuntime {

	static {
		// Static initializers run in textual order, so this runs before license is created. Moving
		// the field above this block would reverse that.
		RuntimeHelper.initialize();
	}

	private static final LicenseImpl license = new LicenseImpl();

	private ArcGISRuntime() {
	}

	/**
	 * Sets the client ID of the app and validates it. The result says whether the ID was
	 * accepted; the app may go on either way.
	 * 
	 * @param clientId
	 *            the client ID the app is registered with.
	 * @return the result of validating the client ID.
	 */
	public static LicenseResult setClientId(String clientId) {
		return license.validateClientId(clientId);
	}
}
