/*
 * Groups string constants used as GA keys: screen names, user and device properties, draft and
 * upload events, login states and map identifiers. Some values differ from their constant names,
 * such as DRAFT_PHOTO_SIZE being "PHOTO", so match recorded data by value rather than by name.
 * Four private helpers read the current portal user and credential from UserData and return an
 * empty string instead of null when either one, or the field asked for, is absent.
 */
package com.esri.snap2map.data;

import java.util.Date;

public class Parse {
	
	//Activity GAs
	public static final String WELCOME_ACTIVITY = "WELCOME_ACTIVITY";
	public static final String VIEW_DRAFTS = "VIEW_DRAFTS";
	public static final String NEW_STORY_ACTIVITY = "NEW_STORY_ACTIVITY";
	public static final String ADD_PHOTO_ACTIVITY = "ADD_PHOTO_ACTIVITY";
	public static final String EDIT_PHOTO_ACTIVITY = "EDIT_PHOTO_ACTIVITY";
	public static final String UPLOAD_ACTIVITY = "UPLOAD_ACTIVITY";
	public static final String USER_CHOICE_ACTIVITY = "USER_CHOICE_ACTIVITY";
	public static final String LOGIN_ACTIVITY = "LOGIN_ACTIVITY";
	public static final String HELP_ACTIVITY = "HELP_ACTIVITY";
	public static final String VIEW_ITEM_ACTIVITY = "VIEW_ITEM_ACTIVITY";
	
	//classes of GA variables
	public static final String ORG_NAME = "USER_NAME";
	public static final String ORG_ROLE = "ORG_ROLE";
	public static final String ORG_ID = "ORG_ID";
	public static final String BEHAVIOR = "BEHAVIOR";
	public static final String USER_NAME = "USER_NAME";
	public static final String USER_FULL_NAME = "USER_FULL_NAME";
	public static final String TOKEN_EXPIRE = "TOKEN_EXPIRE";
	public static final String APP_VERSION = "APP_VERSION";
	public static final String DEVICE_MODEL = "DEVICE_MODEL";
	public static final String DEVICE_MANUFACTURER = "DEVICE_MANUFACTURER";
	public static final String SCREEN_SIZE = "SCREEN_SIZE";
	
	//opened activity
	public static final String DRAFT_TITLE = "DRAFT_TITLE";
		//System time	
	public static final String TIME = "TIME";
	public static final String PHOTO_NUMBER = "PHOTO_NUMBER";
	public static final String DRAFT_PHOTO_SIZE = "PHOTO";
	public static final String DRAFT_FILENAME = "FILENAME";
	public static final String DRAFT_STAGE = "STAGE";
	public static final String UPLOAD_ERROR = "UPLOAD_ERROR";
	public static final String DELETE_SUCCESS = "DELETE_SUCCESS";
	public static final String UPLOAD_SUCCESS = "UPLOAD_SUCCESS";
	public static final String UPLOAD_FAIL = "UPLOAD_FAIL";
	public static final String PUBLISH_RESULT = "PUBLISH_RESULT";
	public static final String PUBLISH_FAIL = "PUBLISH_FAIL";
	public static final String MESSAGE = "MESSAGE";
	
		//User login information
	public static final String USER_LOGIN = "USER_LOGIN";
	public static final String USER_LOGOUT = "USER_LOGOUT";
	public static final String USER_RE_LOGIN = "USER_RE_LOGIN";
	public static final String TOKEN = "TOKEN";
	public static final String ONLINE = "ONLINE";
	public static final String RELOGGIN = "RELOGGIN";
	
	//App information
	public static final String APP_ID = "APP_ID";
	
	//AGOL Map information
	public static final String WEBMAP_ID = "WEBMAP_ID";
	public static final String FEATURE_SERVICE_URL = "FEATURE_SERVICE_URL";
	
	/**
	 * Returns "" when there is no portal user or its username is null; each step calls
	 * UserData.getPortalUser() again, so it relies on the user not changing between those calls.
	 */
	private static String getUsername() {
		String userName = "";
		if (UserData.getPortalUser() != null) {
			userName = UserData.getPortalUser().getUsername();
			if (userName == null)
				userName = "";
		}
		return userName;
	}
	
	/**
	 * The role is read only when both the user and its role are non-null, and is reported in its
	 * toString form.
	 */
	private static String getUserRole() {
		String userRole = "";
		if (UserData.getPortalUser() != null && UserData.getPortalUser().getRole() != null) {
			userRole = UserData.getPortalUser().getRole().toString();
			if (userRole == null)
				userRole = "";
		}
		return userRole;
	}
	
	/**
	 * Same null handling as getUsername, applied to the organization id.
	 */
	private static String getOrgId() {
		String orgId = "";
		if (UserData.getPortalUser() != null) {
			orgId = UserData.getPortalUser().getOrganizationId();
			if (orgId == null)
				orgId = "";
		}
		return orgId;
	}
	
	/**
	 * getTokenExpiry is passed to Date as milliseconds since the epoch, and Date.toString formats
	 * it in the device's default time zone; with no credential the result is "".
	 */
	private static String getTokenExpire() {
		return UserData.getCredential() != null ? new Date(UserData.getCredential().getTokenExpiry()).toString() : "";
	}
}
