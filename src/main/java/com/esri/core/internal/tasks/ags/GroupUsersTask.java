/*
 * Fetches the member lists of a portal group. The constructor builds the endpoint URL from the
 * portal URL and the group id. fetchGroupUsers sends the portal input's parameters to that
 * endpoint and walks the top-level JSON object, collecting the "users" and "admins" string arrays
 * into a GroupUsers.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GroupUsersTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() {
		return fetchGroupUsers();
	}

	public GroupUsersTask(PortalActionInput portalActionInput, String portalURL,
			String groupId, UserCredentials credentials) {
		this(portalActionInput, portalURL, groupId, credentials, null);
	}

	public GroupUsersTask(PortalActionInput portalActionInput, String portalURL,
			String groupId, UserCredentials credentials, TaskListener<GroupUsers> taskListener) {

		// For example, group id g1 produces the portal URL followed by /community/groups/g1/users.
		super(portalActionInput, portalURL + "/community/groups/" + groupId + "/users",
				credentials, taskListener);
	}

	public GroupUsers fetchGroupUsers() {

		List<String> admins = new ArrayList<String>();
		List<String> users = new ArrayList<String>();

		JsonParser jp = HttpRequestHandler.getJsonWithCredentials(serviceURL, getActionInput()
				.generateRequestParams(), getServiceCredentials());

		// If the response does not open with an object, both lists stay empty and an empty
		// GroupUsers is returned rather than null.
		if (JsonGeneratorUtil.isObjectStart(jp)) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {

				String name = jp.getCurrentName();

				// This steps from the field name onto its value, so each array loop starts at
				// START_ARRAY and its nextToken lands on the elements.
				jp.nextToken();

				if (name.equals("users")) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						users.add(jp.getText());
					}
				} else if (name.equals("admins")) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						admins.add(jp.getText());
					}
				} else {
					// The value of any other field is skipped whole, including a nested object or
					// array, so the loop resumes at the next field name.
					jp.skipChildren();
				}
			}
		}

		return new GroupUsers(admins, users);

	}

}
