/*
 * Fetches the comments of one portal item and returns them as a list. The constructor appends
 * /content/items/{itemId}/comments to the base URL. fetch requests JSON with the input's
 * parameters and the credentials, reads each element of the top-level comments array through
 * PortalItemComment.fromJson, and skips every other field.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItemComment;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemCommentsTask extends ServiceTask<List<PortalItemComment>> {
	private static final long serialVersionUID = 1L;

	public PortalItemCommentsTask(PortalActionInput portalInput, String url, String itemId, UserCredentials credentials) {
		this(portalInput, url, itemId, credentials, null);
	}

	public PortalItemCommentsTask(PortalActionInput portalInput, String url, String itemId,
			UserCredentials credentials, TaskListener<List<PortalItemComment>> listener) {
		super(portalInput, url + "/content/items/" + itemId + "/comments", credentials, listener);
	}

	@Override
	public List<PortalItemComment> execute() throws JsonParseException {
		return fetch();
	}

	public List<PortalItemComment> fetch() throws JsonParseException {
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());
		List<PortalItemComment> comments = null;
		// A non-object response returns null, while an object without a comments field returns an
		// empty list.
		if (JsonGeneratorUtil.isObjectStart(parser)) {
			comments = new ArrayList<PortalItemComment>();
			while ((parser.nextToken()) != JsonToken.END_OBJECT) {
				String fieldname = parser.getCurrentName();
				parser.nextToken();
				if (fieldname.equals("comments")) {
					// Each nextToken lands on the start of one element, so fromJson reads one
					// comment per pass until the array closes.
					while ((parser.nextToken()) != JsonToken.END_ARRAY) {
						comments.add(PortalItemComment.fromJson(parser));
					}
				} else {
					// Skips the full value of any other field, so nested content is never mistaken
					// for top-level names.
					parser.skipChildren();
				}
			}
		}
		return comments;
	}
}
