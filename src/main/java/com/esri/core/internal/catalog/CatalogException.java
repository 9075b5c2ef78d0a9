/*
 * Checked exception for catalog failures; getMessage returns a stored message, which is taken from
 * the cause when only a cause is given.
 */
package com.esri.core.internal.catalog;

public class CatalogException extends Exception {
	private static final long serialVersionUID = 1L;
	String message;

	protected CatalogException() {
	}

	protected CatalogException(String message) {
		super(message);
		this.message = message;
	}

	protected CatalogException(String message, Throwable throwable) {
		super(message, throwable);
		this.message = message;
	}

	protected CatalogException(Throwable throwable) {
		super(throwable);
		this.message = throwable.getMessage();
	}

	@Override
	public String getMessage() {
		return this.message;
	}

}
