package com.esri.core.io;

/**
 * Checked exception for authentication and certificate failures; the code is -1 when built from a
 * cause alone.
 */
public class EsriSecurityException extends Exception implements EsriErrorCode {
	
	// Error codes
	/**
	 * If a username and password is provided and it is invalid
	 */
	public static final int AUTHENTICATION_FAILED = -10001;

	/**
	 * If a token is provided and it is invalid or expired
	 */
	public static final int TOKEN_INVALID = -10002;

	/**
	 * If no token service can be found to generate a security token
	 */	
	public static final int TOKEN_SERVICE_NOT_FOUND = -10003;
	
	/**
	 * The server certificate is not trusted
	 */	
	public static final int UNTRUSTED_SERVER_CERTIFICATE = -10004;
	
	/**
	 * In case NTLM is attempted but not provided with a domain
	 */
	public static final int NTLM_NULL_DOMAIN = -10005;
	
	/**
	 * In case a client certificate is required but has not been set in the trust store
	 */
	public static final int MISSING_CLIENT_CERTIFICATE = -10006;

	public static final String HTTP_AUTHENTICATION_FAIL_MESSAGE = "Invalid or missing user credentials";

	public static final String TOKEN_AUTHENTICATION_FAIL_MESSAGE = "Unauthorized access to a secure service";
	
	private static final long serialVersionUID = 1L;
	
	// Member variables
	int errorCode = -1;
	
	public EsriSecurityException(int code) {
		
		// getMSG is static because the message has to be built before the super call, while the
		// instance does not exist yet.
		super(getMSG(code));
		this.errorCode = code;
		
	}
	
	public EsriSecurityException(int code, String message ) {
		
		super(message);
		this.errorCode = code;

	}
	
	public EsriSecurityException(int code, String message, Throwable cause) {

		super(message, cause);
		this.errorCode = code; 
		
	}
	
	public EsriSecurityException( Throwable cause) {

		super(cause);
		
	}
	
	public int getCode() {
		return this.errorCode;
	}
	
	/**
	 * Builds a text that starts with "EsriSecurityException[" and includes the code; the bracket
	 * is never closed. An unknown code yields a text without the code.
	 */
	public static String getMSG( int code ) {
		String msg = "";
		switch (code) {
	    case EsriSecurityException.AUTHENTICATION_FAILED: 
	    	{
	    	
	    		msg = "EsriSecurityException[" + "code = " + code + " msg = " + "User credentials were invalid. Please supply a valid username and password in order to access the secure service.";
	    	
	    		break;
	    	
	    	}
	    
	    case EsriSecurityException.TOKEN_INVALID:
	    	
	    	{
	    	
	    		msg = "EsriSecurityException[" + "code = " + code + " msg = " + "User supplied a token that was invalid or the validity of the token has expired.";
	    	
	    		break;
	    	
	    	}
	    	
	    case EsriSecurityException.TOKEN_SERVICE_NOT_FOUND:
	    	{
	    	
	    		msg = "EsriSecurityException[" + "code = " + code + " msg = " + "Unable to find a token service to generate a security token. A valid token service URL must be specified.";
	    		break;
	    	}
	    
		case EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE:
			{
			
				msg = "EsriSecurityException[" + "code = " + code + " msg = " + "Untrusted server certificate.";
				
				break;
			}
		
		case EsriSecurityException.NTLM_NULL_DOMAIN:
			{
				
				msg = "EsriSecurityException[" + "code = " + code + " msg = " + "NTLM authentication attempted with a null domain.";
				
				break;
				
			}
		case EsriSecurityException.MISSING_CLIENT_CERTIFICATE:
			{
				
				msg = "EsriSecurityException[" + "code = " + code + " msg = " + "Client certificate is required but has not been set in the trust store.";
				
				break;
			}
		    	
	    // As the last branch it needs no break.
	    default:
	    {
	    	msg = "EsriSecurityException[" + "Undefined error";
	    	
	    }
	    	
		}
		return msg;
	}
	
	@Override
	public String getDescription() {
		return this.getMessage();
	}

	
}
