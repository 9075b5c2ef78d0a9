package com.esri.core.internal;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads the native runtime library and gives the runtime its directories.
 */
public final class RuntimeHelper {

	private static final String TAG = "RuntimeHelper";

	private static final String LIBRARY = "runtimecore_java";

	private static boolean initialized = false;

	private RuntimeHelper() {
	}

	/**
	 * Loads the library once per class loader; later calls do nothing. A JNI library binds to one
	 * class loader, so when another loader in this JVM already holds it, a copy of the file is
	 * loaded instead. A missing library is logged, not thrown: native calls then fail when made.
	 */
	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		// Set before loading, so a failed load is never retried and later calls return with no
		// library loaded.
		initialized = true;
		try {
			System.loadLibrary(LIBRARY);
		} catch (UnsatisfiedLinkError e) {
			String message = e.getMessage();
			// This case is told apart from a missing library only by the error's message text.
			if (message != null && message.contains("already loaded in another classloader")) {
				loadCopy();
			} else {
				Log.e(TAG, "Native library " + LIBRARY + " not loaded", e);
			}
		}
	}

	private static void loadCopy() {
		File library = findLibrary();
		if (library == null) {
			Log.e(TAG, "Native library " + LIBRARY + " not found on java.library.path");
			return;
		}
		try {
			// The JVM ties a loaded library to its file path, so a copy under a new name can bind
			// to this class loader.
			File copy = File.createTempFile(LIBRARY, "-" + library.getName());
			copy.deleteOnExit();
			// REPLACE_EXISTING is needed because createTempFile has already made the empty target
			// file.
			Files.copy(library.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(copy.getAbsolutePath());
		} catch (IOException e) {
			Log.e(TAG, "Native library " + LIBRARY + " not copied", e);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Native library " + LIBRARY + " not loaded", e);
		}
	}

	private static File findLibrary() {
		String path = System.getProperty("java.library.path");
		if (path == null) {
			return null;
		}
		// For example libruntimecore_java.so on Linux; the first directory holding it wins.
		String name = System.mapLibraryName(LIBRARY);
		for (String dir : path.split(File.pathSeparator)) {
			File file = new File(dir, name);
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * The application's cache directory; null without a context.
	 */
	public static File getCacheDirectory(Context context) {
		return context == null ? null : context.getCacheDir();
	}

	/**
	 * The application's directory on external storage; null without a context or when that
	 * storage is not available.
	 */
	public static File getStorageDir(Context context) {
		return context == null ? null : context.getExternalFilesDir(null);
	}
}
