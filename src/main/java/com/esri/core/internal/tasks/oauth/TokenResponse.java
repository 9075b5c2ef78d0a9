/*
 * Holds an OAuth token reply, either from values given to the constructors or from a JSON object;
 * it offers getters only. The JSON constructor fills access token, type, lifetime, refresh token,
 * username and ssl flag from top-level members. The device id comes from a nested "device" object,
 * and unknown members are skipped.
 */
package com.esri.core.internal.tasks.oauth;

import java.io.IOException;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TokenResponse {
	private String accessToken;
	private String deviceId;
	private String tokenType;
	private int expiresIn;
	private String refreshToken;
	
	//user
	private String username;
	private boolean useSsl;
	
	/**
	 * deviceId is left null.
	 */
	public TokenResponse(String token, String type, String refresh, int expires) {
        this(token, type, refresh, null, expires);
	}

    public TokenResponse(String token, String type, String refresh, String devId, int expires) {
        accessToken = token;
        tokenType = type;
        refreshToken = refresh;
        deviceId = devId;
        expiresIn = expires;

    }

    public TokenResponse(JsonParser parser) {
        try {
            if (JsonGeneratorUtil.isObjectStart(parser)) {
                // Every branch but "device" steps off the name token before reading its value. The
                // device branch hands the parser over still on the name, and readDevice steps from
                // there.
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String name = parser.getCurrentName();
                    if ("device".equals(name)) {
                        readDevice(parser);
                    } else {
                        parser.nextToken();
                        if ("deviceToken".equals(name)) {
                            // the device token is not kept
                        } else if ("access_token".equals(name)) {
                            accessToken = parser.getText();
                        } else if ("token_type".equals(name)) {
                            tokenType = parser.getText();
                        } else if ("expires_in".equals(name)) {
                            // Read as an int, e.g. 7200. It stays 0 when the member is absent.
                            expiresIn = parser.getIntValue();
                        } else if ("refresh_token".equals(name)) {
                            refreshToken = parser.getText();
                        } else if ("username".equals(name)) {
                            username = parser.getText();
                        } else if ("ssl".equals(name)) {
                            // useSsl stays false unless an "ssl" member is present.
                            useSsl = parser.getBooleanValue();
                        } else {
                            parser.skipChildren();
                        }
                    }
                }
            }
        } catch (JsonParseException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts on the "device" name token and walks the nested object token by token, keeping only
     * the deviceId value. Names and values of other members are passed over.
     */
    private void readDevice(JsonParser parser) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            if ("deviceId".equals(name)) {
                // Moves from the field name onto its value.
                parser.nextToken();
                this.deviceId = parser.getText();
            }
        }
    }
 
    public String getAccessToken() {
        return accessToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

	public String getTokenType() {
		return tokenType;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
	
	public String getUsername() {
	    return username;
	}

	public boolean getUseSsl() {
		return useSsl;
	}
}
