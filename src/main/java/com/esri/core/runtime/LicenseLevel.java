package com.esri.core.runtime;

/**
 * <p>
 * <strong>For internal use only.</strong>
 * </p>
 * 
 * <p>
 * <strong>This API is for internal use only. It is a utility method that may be
 * changed or discontinued in the future.</strong>
 * </p>
 */
public enum LicenseLevel {
	DEVELOPER, BASIC, STANDARD;

	/**
	 * Maps native codes 0, 1 and 2 in declaration order. Any other code returns null.
	 */
	static LicenseLevel fromCode(int code) {
		LicenseLevel level = null;
		switch (code) {
		case 0:
			level = DEVELOPER;
			break;
		case 1:
			level = BASIC;
			break;
		case 2:
			level = STANDARD;
			break;
		}
		return level;
	}
}
