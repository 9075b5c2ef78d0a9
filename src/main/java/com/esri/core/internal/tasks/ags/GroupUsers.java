package com.esri.core.internal.tasks.ags;

import java.util.List;

/**
 * The admins (first) and users (second) of a portal group.
 */
public class GroupUsers {

	/**
	 * The lists are kept as passed, so either one may be null.
	 */
	private final List<String> admins;
	private final List<String> users;

	public GroupUsers(List<String> admins, List<String> users) {
		this.admins = admins;
		this.users = users;
	}

	public List<String> getFirst() {
		return admins;
	}

	public List<String> getSecond() {
		return users;
	}
}
