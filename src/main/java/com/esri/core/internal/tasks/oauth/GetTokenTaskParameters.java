package com.esri.core.internal.tasks.oauth;

import java.util.Map;

public class GetTokenTaskParameters extends OAuthTaskParameters {
    private static final long       serialVersionUID = 1L;
    private static final String     AUTHORIZE_URL_FORMAT = "%s/oauth2/authorize?client_id=%s&response_type=code&redirect_uri=%s";
    private String authCode;
    private String redirectUri;
    private AuthType authType;

    private enum AuthType {
        USER,
        APPLICATION,
        DEVICE
    }
    // for getting application tokens 
    public GetTokenTaskParameters(String clientSecret, String clientId) {
        this.clientSecret = clientSecret;
        this.clientId = clientId;
        this.authType = AuthType.APPLICATION;
    }

    // for getting user tokens with OOB redirect uri
    public GetTokenTaskParameters(String authCode, String clientSecret, String clientId) {
        this(authCode, clientSecret, clientId, null);
    }

    // for getting user tokens with redirect uri
    public GetTokenTaskParameters(String authCode, String clientSecret, String clientId, String redirectUri) {
        this.authCode = authCode;
        this.clientSecret = clientSecret;
        this.clientId = clientId;
        // A null or empty redirect URI falls back to the out-of-band URN, the same default the
        // authorize URL builders use, so the code exchange matches the authorize request.
        this.redirectUri = (redirectUri == null || redirectUri.isEmpty()) ? "urn:ietf:wg:oauth:2.0:oob" : redirectUri;
        this.authType = AuthType.USER;
    }
    
    // for getting device tokens
    public GetTokenTaskParameters(String clientId) {
        // Device mode sets no secret or code, so only the client id goes into the request.
        this.clientId = clientId;
        this.authType = AuthType.DEVICE;
    }

    @Override
    public Map<String, String> generateRequestParams() {
        Map<String, String> m = super.generateRequestParams();
        // Adds grant-specific keys on top of the client id and optional secret from the base
        // class.
        switch(authType) {
            case USER:
                m.put("grant_type", "authorization_code");
                m.put("code", authCode);
                m.put("redirect_uri", redirectUri);
                break;
            case APPLICATION:
                m.put("grant_type", "client_credentials");
                break;
            case DEVICE:
                m.put("grant_type", "device");
                break;
        }
        return m;
    }

    /**
     * Validates all required fields are sent to the server.
     * @return true if all required fields present
     */
    @Override
    public boolean validate() {
        boolean valid = super.validate();

        if (valid) {
            // Device registration needs only the client id, checked by the superclass.
            switch (authType) {
                case DEVICE:
                    break;
                default:
                    // only need to send one of the two keys
                    valid = (!isBlank(authCode) || !isBlank(clientSecret));
                    break;
            }
        }
        return valid;
    }

    public boolean isDeviceAuth() {
        return authType == AuthType.DEVICE;
    }

    // use if the redirect_uri was registered with the app as the out of band uri
    public static String buildAuthorizeUrl(String baseUrl, String clientId) {
        // The base URL is forced to https before the authorize path is appended; the client id is
        // inserted without URL encoding.
        return String.format(AUTHORIZE_URL_FORMAT, toHttps(baseUrl), clientId, "urn:ietf:wg:oauth:2.0:oob");
    }

    // use to override the default OOB redirect uri if the app was registered with a custom redirect_uri 
    public static String buildAuthorizeUrlWithRedirect(String baseUrl, String clientId, String redirectUri) {
        // The redirect URI is placed into the query string as given, without URL encoding.
        return String.format(AUTHORIZE_URL_FORMAT, toHttps(baseUrl), clientId, (redirectUri == null || redirectUri.isEmpty()) ? "urn:ietf:wg:oauth:2.0:oob" : redirectUri);
    }

    private static String toHttps(String baseUrl) {
        String url = baseUrl;
        if (url.contains("http://")) url = url.replace("http://", "https://");
        return url;
    }

}
