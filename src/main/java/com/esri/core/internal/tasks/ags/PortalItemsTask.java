/*
 * Retrieves a list of portal items. fetchPortalItems sends the PortalActionInput's parameters with
 * the task's credentials and walks the top-level JSON object. Each element of its "items" array
 * becomes a PortalItem bound to the input's portal. If the response does not open with an object,
 * the method returns null instead of a list.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemsTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() throws JsonParseException {
		return fetchPortalItems();
	}

	public PortalItemsTask(PortalActionInput portalActionInput,
			String requestURL, UserCredentials credentials) {
		super(portalActionInput, requestURL, credentials);
	}

	public PortalItemsTask(PortalActionInput portalActionInput,
			String requestURL, UserCredentials credentials,
			TaskListener<List<PortalItem>> taskListener) {
		super(portalActionInput, requestURL, credentials, taskListener);
	}

    public List<PortalItem> fetchPortalItems() throws JsonParseException {

        List<PortalItem> pis = new ArrayList<PortalItem>();

        // The action input must be non-null because its parameters are read here and it is cast to
        // PortalActionInput below; both constructors accept only that type.
        JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL, getActionInput().generateRequestParams(), getServiceCredentials());

        if ( JsonGeneratorUtil.isObjectStart(jp) )
        {
	        while (jp.nextToken() != JsonToken.END_OBJECT) {

	            String name = jp.getCurrentName();

	            // This advances from the field name to its value, so for "items" each nextToken
	            // below starts on an array element.
	            jp.nextToken();

	            // Only "items" is read; other values are skipped, including any nested object or array.
	            if(name.equals("items"))
	            {
	            	while (jp.nextToken() != JsonToken.END_ARRAY) {
	            		pis.add(PortalItem.fromJson(jp, ((PortalActionInput)getActionInput()).portal));
	            	}
	            }
	            else
	            	jp.skipChildren();
	        }
        }
        else
        	pis = null;

        return pis;
    }
}
