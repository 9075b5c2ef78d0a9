/*
 * Builds the user-content URL in the constructor and, when run, sends the portal input's request
 * parameters with the service credentials, then walks the JSON response object field by field.
 * Each element of the "items" array becomes a PortalItem tied to the input's portal, and each
 * element of "folders" becomes a PortalFolder. Any other field is skipped whole. Both lists start
 * empty, so a response with neither array still yields a PortalUserContent, with two empty lists.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUserContent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Lists a user's items and folders: GET "<sharing url>/content/users/<username>", or
 * ".../<username>/<folderId>" for the items of one folder.
 */
public class PortalUserContentTask extends ServiceTask<PortalUserContent> {
	private static final long serialVersionUID = 1L;

	public PortalUserContentTask(PortalActionInput portalInput, String url, String username, String folderId,
			UserCredentials credentials) {
		// With folderId null the URL ends at the user name. User "u" with folder "f" gives url +
		// "/content/users/u/f".
		super(portalInput, url + "/content/users/" + username + (folderId == null ? "" : "/" + folderId),
				credentials);
	}

	/**
	 * Reads the "items" and "folders" arrays; null when the response is not an object.
	 */
	@Override
	public PortalUserContent execute() throws JsonParseException {
		PortalActionInput input = (PortalActionInput) getActionInput();
		JsonParser parser = HttpRequestHandler.getJsonWithCredentials(serviceURL, input.generateRequestParams(),
				getServiceCredentials());
		if (!JsonGeneratorUtil.isObjectStart(parser))
			return null;
		List<PortalItem> items = new ArrayList<PortalItem>();
		List<PortalFolder> folders = new ArrayList<PortalFolder>();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the field name to its value, so each array loop below starts on
			// START_ARRAY and skipChildren passes over a whole nested value.
			parser.nextToken();
			if (name.equals("items")) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					items.add(PortalItem.fromJson(parser, input.portal));
				}
			} else if (name.equals("folders")) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					folders.add(PortalFolder.fromJson(parser));
				}
			} else {
				// skipChildren leaves the parser on the last token of the value, so the outer
				// nextToken reads the next field name or the closing brace.
				parser.skipChildren();
			}
		}
		return new PortalUserContent(items, folders);
	}
}
