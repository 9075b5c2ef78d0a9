/*
 * Runtime exception for geocoding failures whose message comes either from a Reason, mapped to a
 * fixed English string by getErrorString, or from free text passed in directly. The Reason-based
 * constructors store the reason and look up its text once at construction, and getMessage then
 * returns that stored text.
 */
package com.esri.core.tasks.geocode;

class GeocodeException extends RuntimeException {

	private static final long	serialVersionUID					= 1L;
	private static final String	file_not_found						= "File not found.";
	private static final String	unsupported_file_format				= "Unsupported file format.";
	private static final String	unsupported_spatial_reference		= "Unsupported spatial reference.";
	private static final String	unsupported_projection_transformation	= "Unsupported projection transformation.";
	private static final String	uninitialized_geocode_task				= "Uninitialized locator.";
	private static final String	geocoder_creation						= "Locator creation.";
	private static final String	intersections_not_supported			= "Intersections not supported.";
	private static final String	invalid_locator_properties			= "Invalid locator properties.";
	private static final String	required_field_missing				= "Required field missing.";
	private static final String	cannot_read_address					= "Cannot read address.";
	private static final String	reverse_geocoding_not_supported		= "Locator does not support reverse geocoding.";
	private static final String	internal_error						= "Internal error.";
	
	/**
	 * Starts as an empty string, so a reason that resolves to null leaves getMessage returning
	 * empty text rather than null.
	 */
	private String				mMessage							= "";
	private Reason				mReason								= null;

	/**
	 * Converts a numeric code through Reason.fromInteger; when that gives null, no message is
	 * looked up and the empty default stays.
	 */
	GeocodeException(int reason){
		mReason = Reason.fromInteger(reason);
		if (mReason != null) {
			mMessage = getErrorString(mReason);
		}
	}

	GeocodeException(Reason reason) {
		mReason = reason;
		if (mReason != null) {
			mMessage = getErrorString(mReason);
		}
	}
	
	/**
	 * Leaves mReason null; a null message makes getMessage fall back to the superclass, which
	 * holds no detail message because the implicit super() call sets none.
	 */
	GeocodeException(String message){
		mMessage = message;
	}
	
	@Override
	public String getMessage() {
		return mMessage == null ? super.getMessage() : mMessage;
	}
	
	/**
	 * Each listed reason maps to one constant; INTERNAL_ERROR and any reason not listed both yield
	 * the internal error text, so an empty result is never returned.
	 */
	private String getErrorString(Reason reason) {
        String res = "";
        
        switch(reason) {
        case FILE_NOT_FOUND:
        	res = file_not_found;
        	break;
        case UNSUPPORTED_FILE_FORMAT:
        	res = unsupported_file_format;
        	break;
        case UNSUPPORTED_SPATIAL_REFERENCE:
        	res = unsupported_spatial_reference;
        	break;
        case UNSUPPORTED_PROJECTION_TRANSFORMATION:
        	res = unsupported_projection_transformation;
        	break;
        case GEOCODER_CREATION:
        	res = geocoder_creation;
        	break;
        case INTERSECTIONS_NOT_SUPPORTED:
        	res = intersections_not_supported;
        	break;
        case UNINITIALIZED_GEOCODE_TASK:
        	res = uninitialized_geocode_task;
        	break;
        case INVALID_LOCATOR_PROPERITES:
        	res = invalid_locator_properties;
        	break;
        case REQUIRED_FIELD_MISSING:
        	res = required_field_missing;
        	break;
        case CANNOT_READ_ADDRESS:
        	res = cannot_read_address;
        	break;
        case REVERSE_GEOCODING_NOT_SUPPORTED:
        	res = reverse_geocoding_not_supported;
        	break;
        case INTERNAL_ERROR:
        	res = internal_error;
        	break;
        default:
        	res = internal_error;
		}
        	
        return res;
	}
}
