package com.esri.core.internal.util;

/**
 * The native library hook under another name; see {@link Initializer}.
 */
public final class LibraryLoader extends Initializer {

	/**
	 * Cannot be instantiated; it only gives the hook another name.
	 */
	private LibraryLoader() {
	}
}
