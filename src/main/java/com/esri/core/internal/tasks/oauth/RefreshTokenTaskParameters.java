/*
 * Adds grant_type "refresh_token" and the refresh token to the client_id and optional
 * client_secret from the base class. Validation needs both a client id and a refresh token.
 */
package com.esri.core.internal.tasks.oauth;

import java.util.Map;

public class RefreshTokenTaskParameters extends OAuthTaskParameters {
    private static final long   serialVersionUID = 1L;
    private String refreshToken;

    public RefreshTokenTaskParameters(String clientSecret, String clientId, String refreshToken ) {
        this.clientSecret = clientSecret;
        this.clientId = clientId;
        this.refreshToken = refreshToken;
    }

    @Override
    public Map<String, String> generateRequestParams() {
        Map<String, String> m = super.generateRequestParams();
        m.put("grant_type", "refresh_token");
        m.put("refresh_token", refreshToken);
        return m;
    }

    /**
     * Validates all required fields are sent to the server.
     * @return true if all required fields present
     */
    @Override
    public boolean validate() {
        boolean valid = super.validate();
        // A null or empty refresh token fails validation even when the client id is present.
        valid = valid && !isBlank(refreshToken);

        return valid;
    }
}
