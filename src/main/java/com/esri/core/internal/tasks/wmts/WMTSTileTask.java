/*
 * Fetches the bytes of one WMTS tile. The mode of the WMTSGetTileInput decides the request. KVP
 * sends the generated parameters to the service URL, while REST requests the URL that the input
 * has already filled in and sends no parameters. Both paths go through ResourceFetcher with the
 * task's credentials and response listener.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class WMTSTileTask extends ServiceTask<byte[]> {

    private static final long serialVersionUID = 1L;

    @Override
    public byte[] execute() {
        return fetchTile();
    }

    public WMTSTileTask(WMTSGetTileInput input, String url, UserCredentials loginCredentials,
            TaskListener<byte[]> listener) {
        super(input, url, loginCredentials, listener);
    }

    public WMTSTileTask(WMTSGetTileInput input, String url, UserCredentials loginCredentials) {
        super(input, url, loginCredentials);
    }

    public byte[] fetchTile() {
        byte[] bytes = null;
        // No validation happens here, and the cast relies on the constructors accepting only a
        // WMTSGetTileInput.
        WMTSGetTileInput input = (WMTSGetTileInput) getActionInput();
        switch (input.getServiceMode()) {
            case KVP:
                bytes = ResourceFetcher.requestBytesWithListener(
                        serviceURL, 
                        input.generateRequestParams(),
                        getServiceCredentials(),
                        getResponseListener());
                break;
            case REST:
                // The REST map holds only the REST_URL entry, so extra parameters and the version
                // are not sent in this mode.
                String url = input.generateRequestParams().get(WMTSGetTileInput.REST_URL);
                bytes = ResourceFetcher.requestBytesWithListener(
                        url,
                        null,
                        getServiceCredentials(),
                        getResponseListener());
                break;
        }
        return bytes;
    }
}
