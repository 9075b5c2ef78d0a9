package com.esri.core.internal.util;

/**
 * The native library hook, plus a check for the Android platform.
 */
public final class PlatformUtil extends Initializer {

	private static final PlatformUtil INSTANCE = new PlatformUtil();

	private PlatformUtil() {
	}

	public static PlatformUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * True when the Android framework classes are present.
	 */
	public boolean isAndroid() {
		// Nothing is cached, so each call looks the class up again. A Robolectric classpath
		// carries this class, so it also counts as Android.
		try {
			Class.forName("android.os.Build");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
