package com.esri.core.internal.util;

import com.esri.core.symbol.SymbolFactory;

/**
 * Holds the factory that turns symbol JSON into symbols. The factory registers itself when its
 * class is loaded, so this package does not name it.
 */
public final class SymbolFactoryRegistry {

	private static final String DEFAULT_FACTORY = "com.esri.core.symbol.SymbolHelper";

	/**
	 * Volatile, so a factory registered on one thread is seen by readers on other threads.
	 */
	private static volatile SymbolFactory factory;

	private SymbolFactoryRegistry() {
	}

	public static void register(SymbolFactory symbolFactory) {
		factory = symbolFactory;
	}

	/**
	 * Loads the default factory class first if nothing has registered yet.
	 */
	public static SymbolFactory getFactory() {
		if (factory == null) {
			try {
				// Initializing the class runs its static registration. While no factory has
				// registered, each call tries the load again.
				Class.forName(DEFAULT_FACTORY);
			} catch (ClassNotFoundException e) {
				// stays null
			}
		}
		return factory;
	}
}
