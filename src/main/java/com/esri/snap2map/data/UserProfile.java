package com.esri.snap2map.data;

import java.io.Serializable;

/**
 * User profile information such as name, org and user role, saved to and read from local file store
 *
 */
public class UserProfile implements Serializable {

	/**
	 * No serialVersionUID is declared, so renaming fields makes stored profiles unreadable, and
	 * loadUserProfile then deletes them.
	 */
	String userfullname;
	String orgname;
	String userrole;
	String username;
	
	public UserProfile(String userfullname, String orgname, String userrole, String username) {
		this.userfullname = userfullname;
		this.orgname = orgname;
		this.userrole = userrole;
		this.username = username;
	}
	
}
