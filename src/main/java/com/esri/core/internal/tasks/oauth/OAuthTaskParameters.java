package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

public abstract class OAuthTaskParameters extends ActionInput {
    private static final long   serialVersionUID = 1L;
    protected String	clientId;
    protected String	clientSecret;

    /**
     * Returns the request parameters for the token specified.
     * @return the parameters in a HashMap
     */
    @Override
    public Map<String, String> generateRequestParams() {
        // A fresh map on each call, so subclasses may add keys to it freely.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        // The secret is left out when null or empty, so public clients send the client id alone.
        if(!isBlank(clientSecret)){
        	params.put("client_secret", clientSecret);
        }
        return params;
    }

    /**
     * Validates all required fields are sent to the server.
     * @return true if all required fields present
     */
    @Override
    public boolean validate() {
        boolean valid = true;

        // Only the client id is required at this level; subclasses add their own checks.
        valid = !isBlank(clientId);

        return valid;
    }

    protected boolean isBlank(String input) {
        return (input == null || input.isEmpty());
    }
    
    public String getClientSecret(){
    	return clientSecret;
    }

    public String getClientId(){
    	return clientId;
    }
}
