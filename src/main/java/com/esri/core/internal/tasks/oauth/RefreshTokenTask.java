/*
 * Exchanges a refresh token for a new access token. It posts the parameters as a form to the
 * service URL, rewritten to https, and reads the reply into a TokenResponse. Unlike GetTokenTask,
 * these constructors do not call validate.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class RefreshTokenTask extends ServiceTask {
    private static final long       serialVersionUID = 1L;

    @Override
    public Object execute() throws IOException {
        return fetchToken();
    }

    public RefreshTokenTask(RefreshTokenTaskParameters parameters,
                            String serviceUrl) {
        super(parameters, toHttps(serviceUrl), null);
    }


    public RefreshTokenTask(RefreshTokenTaskParameters parameters,
                            String serviceUrl, TaskListener<TokenResponse> listener) {
        super(parameters, toHttps(serviceUrl), null, listener);
    }

    public TokenResponse fetchToken() throws IOException {
        Map<String, String> params = actionInput.generateRequestParams();
        // No endpoint path is appended, so the service URL must already name the token endpoint.
        JsonParser parser = HttpRequestHandler.postForm(getServiceURL(), params, false, null);

        TokenResponse resp = new TokenResponse(parser);
        // The response is fully read into resp before the parser is closed.
        parser.close();

        return resp;
    }

    private static String toHttps(String portalUrl) {
        String url = portalUrl;
        if (url.contains("http://")) url = url.replace("http://", "https://");
        return url;
    }
}
