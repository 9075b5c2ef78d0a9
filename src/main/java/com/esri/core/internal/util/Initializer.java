package com.esri.core.internal.util;

import com.esri.core.internal.RuntimeHelper;

/**
 * Loads the native runtime library before a class with native methods is used. The library is
 * loaded once; later calls do nothing. LibraryLoader, NativeInitializer and RuntimeInitializer
 * are other names for this hook.
 */
public class Initializer {

	private static final Initializer INSTANCE = new Initializer();

	/**
	 * Package-private so that LibraryLoader can extend it.
	 */
	Initializer() {
	}

	public static Initializer getInstance() {
		return INSTANCE;
	}

	public void initialize() {
		// Repeated calls do nothing once the library is loaded.
		RuntimeHelper.initialize();
	}
}
