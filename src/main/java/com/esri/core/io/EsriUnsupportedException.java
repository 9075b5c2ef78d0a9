/*
 * Checked exception carrying an error code and a description. For the code-only constructor,
 * getMSG maps the code to a fixed text.
 */
package com.esri.core.io;

public class EsriUnsupportedException extends Exception implements EsriErrorCode {

	// Error codes
	/**
	 * If the spatial reference is not supported
	 */
	public static final int SPATIAL_REFERENCE_NOT_SUPPORTED = -10001;

	private static final long serialVersionUID = 1L;

	// Member variables
	private int errorCode = -1;

	public EsriUnsupportedException(int code) {
		super(getMSG(code));
		this.errorCode = code;
	}

	public EsriUnsupportedException(int code, String message) {
		super(message);
		this.errorCode = code;
	}

	public EsriUnsupportedException(int code, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = code;
	}

	public EsriUnsupportedException(Throwable cause) {
		super(cause);
	}

	public int getCode() {
		return this.errorCode;
	}

	public static String getMSG(int code) {
		String msg = "";
		switch (code) {
		case EsriUnsupportedException.SPATIAL_REFERENCE_NOT_SUPPORTED: {

			msg = "The spatial reference is not supported.";

			break;

		}

		// Any code other than SPATIAL_REFERENCE_NOT_SUPPORTED gets the generic text.
		default: {
			msg = "Undefined error";

		}

		}
		return msg;
	}

	@Override
	public String getDescription() {
		return this.getMessage();
	}

}
