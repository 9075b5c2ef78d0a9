package com.esri.core.runtime;

import com.esri.core.portal.LicenseInfo;

import java.util.Date;

/**
 * LicenseImpl is the 'private' utility class in ArcGIS Android API. It is
 * public 'private' only for utility purpose. Users of this class are
 * intimidated that they may use incompatible internal API in responsibility of
 * their actions.
 */
public final class LicenseImpl {
	/**
	 * Attribute differs whether the 'validateClientId(clientId)' return true or
	 * not.
	 */
	private boolean clientIdValid = false;

	/**
	 * Returns null when the native level code is outside 0 to 2, because LicenseLevel.fromCode has
	 * no default case.
	 */
	public final LicenseLevel getLicenseLevel() {
		return LicenseLevel.fromCode(nativeGetLicenseLevel());
	}

	/**
	 * 
	 * <p>
	 * <strong>For internal use only.</strong>
	 * </p>
	 * 
	 * <p>
	 * <strong>This API is for internal use only. It is a utility method that
	 * may be changed or discontinued in the future.</strong>
	 * </p>
	 */
	public final String generateLicenseInfo(boolean deviceProvided,
			long expTime) {

		return nativeGenerateLicenseInfo(deviceProvided, expTime);

	}

	/**
	 * 
	 * <p>
	 * <strong>For internal use only.</strong>
	 * </p>
	 * 
	 * <p>
	 * <strong>This API is for internal use only. It is a utility method that
	 * may be changed or discontinued in the future.</strong>
	 * </p>
	 */
	public final LicenseResult validateLicenseInfo(LicenseInfo licenseInfo) {
		// A null licenseInfo gives INVALID without any native call.
		LicenseResult res = LicenseResult.INVALID;

		if (licenseInfo != null) {
			// The info reaches native code as its JSON text. A native code outside 0 to 4 maps to
			// null rather than INVALID.
			res = LicenseResult.fromCode(nativeIsLicenseInfoValid(licenseInfo
					.toJson()));
		}

		return res;

	}

	/**
	 * 
	 * <p>
	 * <strong>For internal use only.</strong>
	 * </p>
	 * 
	 * <p>
	 * <strong>This API is for internal use only. It is a utility method that
	 * may be changed or discontinued in the future.</strong>
	 * </p>
	 */
	public final LicenseResult validateLicenseString(String licenseString) {
		return LicenseResult.fromCode(nativeIsLicenseStringValid(licenseString));
	}

	/**
	 * 
	 * <p>
	 * <strong>For internal use only.</strong>
	 * </p>
	 * 
	 * <p>
	 * <strong>This API is for internal use only. It is a utility method that
	 * may be changed or discontinued in the future.</strong>
	 * </p>
	 */
	public final LicenseResult validateExtensionLicenseString(
			String[] extensionsLicenseString) {

		// The whole array is checked in one native call and gives a single result.
		return LicenseResult.fromCode(nativeIsExtensionLicenseStringValid(extensionsLicenseString));
	}

	/**
	 * <p>
	 * <strong>For internal use only.</strong>
	 * </p>
	 * 
	 * <p>
	 * Validating the Client ID format.
	 * </p>
	 * <p>
	 * Validating that contain a Client ID format and whether it is valid.
	 * </p>
	 * 
	 * @param clientId
	 *            A client ID to validate.
	 */
	public final LicenseResult validateClientId(String clientId) {
		// The field is overwritten on each call, so it holds only the latest outcome. This method
		// never returns EXPIRED or LOGIN_REQUIRED.
		clientIdValid = nativeIsClientIdValid(clientId);

		return (clientIdValid) ? LicenseResult.VALID : LicenseResult.INVALID;
	}

	/**
	 * 
	 * <p>
	 * <strong>For internal use only.</strong>
	 * </p>
	 * 
	 * <p>
	 * <strong>This API is for internal use only. It is a utility method that
	 * may be changed or discontinued in the future.</strong>
	 * </p>
	 */
	public final Date getExpiry() {
		// The native value is taken as milliseconds since the Unix epoch, which is what the Date
		// constructor expects.
		return new Date(nativeGetExpiry());
	}

	/**
	 * 
	 * <p>
	 * <strong>For internal use only.</strong>
	 * </p>
	 * 
	 * <p>
	 * <strong>This API is for internal use only. It is a utility method that
	 * may be changed or discontinued in the future.</strong>
	 * </p>
	 */
	public final void unlicense() {
		nativeUnlicense();
	}

	// JNI methods

	private native int nativeGetLicenseLevel();

	/**
	 * These native methods return integer codes that LicenseResult.fromCode maps. Codes 0 and 1
	 * both mean INVALID.
	 */
	private native int nativeIsLicenseInfoValid(String licenseInfo);

	private native int nativeIsLicenseStringValid(String licenseString);

	private native int nativeIsExtensionLicenseStringValid(String[] licenses);

	private native boolean nativeIsClientIdValid(String clientId);

	private native long nativeGetExpiry();

	private native void nativeUnlicense();

	private native String nativeGenerateLicenseInfo(boolean deviceProvided,
			long expTime);
}
