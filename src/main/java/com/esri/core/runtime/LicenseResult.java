package com.esri.core.runtime;

/**
 * LicenseResult represents result of validating of license information or
 * string.
 */
public enum LicenseResult {
	INVALID, EXPIRED, LOGIN_REQUIRED, VALID;
	/**
	 * Codes 0 and 1 both give INVALID, and codes outside 0 to 4 give null. So ordinal() does not
	 * equal the code.
	 */
	static LicenseResult fromCode(int code) {
		LicenseResult result = null;
		switch (code) {
		case 0:
			result = INVALID;
			break;
		case 1:
			result = INVALID;
			break;
		case 2:
			result = EXPIRED;
			break;
		case 3:
			result = LOGIN_REQUIRED;
			break;
		case 4:
			result = VALID;
			break;
		}
		return result;
	}
}
