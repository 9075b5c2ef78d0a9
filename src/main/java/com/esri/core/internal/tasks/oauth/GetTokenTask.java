/*
 * Requests an OAuth token from a portal, with the URL forced to https and the parameters validated
 * at construction. fetchToken posts device logins as JSON to registerDevice and all other logins
 * as a form to the token endpoint. It then reads the reply into a TokenResponse.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class GetTokenTask extends ServiceTask {
    private static final long       serialVersionUID = 1L;

    @Override
    public Object execute() throws IOException {
        return fetchToken();
    }

    public GetTokenTask(GetTokenTaskParameters parameters, String serviceUrl){
        super(parameters, toHttps(serviceUrl), null);
        // Construction fails with EsriServiceException, so a task with incomplete parameters never
        // exists to send a request.
        if (!parameters.validate()) 
            throw new EsriServiceException("At least one parameter is missing or incorrect. App secret must be set for application logins. ");
    }

    public GetTokenTask(GetTokenTaskParameters parameters, String serviceUrl, TaskListener<TokenResponse> listener) {
        super(parameters, toHttps(serviceUrl), null, listener);
        if (!parameters.validate())
            throw new EsriServiceException("At least one parameter is missing or incorrect. App secret must be set for application logins. ");
    }
    
    public TokenResponse fetchToken() throws IOException {
        Map<String, String> params = actionInput.generateRequestParams();
        JsonParser parser;

        // The cast relies on actionInput being the GetTokenTaskParameters given to the
        // constructor.
        if (((GetTokenTaskParameters)actionInput).isDeviceAuth()) {
            parser = HttpRequestHandler.postJson(getServiceURL() + "/oauth2/registerDevice", params);
        } else {
            parser = HttpRequestHandler.postForm(getServiceURL() + "/oauth2/token", params, false, null);
        }

        TokenResponse resp = new TokenResponse(parser);
        parser.close();

        return resp;
    }

    private static String toHttps(String portalUrl) {
        String url = portalUrl;
        if (url.contains("http://")) url = url.replace("http://", "https://");
        return url;
    }
}
