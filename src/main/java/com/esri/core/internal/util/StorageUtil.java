package com.esri.core.internal.util;

import java.io.File;
import java.io.IOException;

/**
 * Where the runtime keeps its working files when no Android context is at hand.
 */
public final class StorageUtil {

	private StorageUtil() {
	}

	/**
	 * The JVM's temporary directory (on Android, the application's cache directory).
	 */
	public static File getWorkingDirectory() throws IOException {
		// The property is read on every call, so a later change to java.io.tmpdir takes effect.
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
