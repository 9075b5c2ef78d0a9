package com.esri.core.portal;

/**
 * Checked exception for portal failures; its constructors are package-private, so only this
 * package creates it.
 */
public class PortalException extends Exception {
   private static final long serialVersionUID = 1L;

    PortalException() {
        super();
    }

    PortalException(String message) {
        super(message);
    }

    /**
     * Used by BaseMap.fromJson to wrap any parsing failure with its cause.
     */
    PortalException(String message, Throwable cause) {
        super(message, cause);
    }

    PortalException(Throwable cause) {
        super(cause);
    }
}
