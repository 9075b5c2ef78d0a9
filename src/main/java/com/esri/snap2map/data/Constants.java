package com.esri.snap2map.data;

/**
 * Here are some of the things I used within Snap2Map
 */
public class Constants {

	/**
	 * Intent extra keys. The next-activity key holds one of the activity name constants below.
	 */
	public static final String NEXT_ACTIVITY = "next_activity";				//name of the Activity which login screen will take you to
	public static final String FORCE_LOGIN = "force_login";					//true when user need to logout and then re-login
	
	//List of main activities in Snap2Map (not including dialogs)
	public static final String WELCOME_ACTIVITY = "welcome_activity";
	public static final String USER_CHOICE_ACTIVITY = "user_choice_activity";
	public static final String UPLOAD_ACTIVITY = "upload_activity";
	/**
	 * Names the screen to return to after a new photo is chosen.
	 */
	public static final String PREVIOUS_ACTIVITY = "previous_activity";		//name of the Activity that took you to choose new photo
		
	//Story map URL prefixes
	public static final String DELETE_STORY_MAP_URL_PREFIX = "http://www.arcgis.com/sharing/rest/content/users";
	/**
	 * The item id is appended directly after "id=", so the id must be the last part of the URL.
	 */
	public static final String VIEW_STORY_MAP_URL_PREFIX = "http://maps.esri.com/SP_DEMOS/agol/sharer.php?redirect=1&id=";
	
	//Publishing broadcasting 	
	public static final String PUBLISH_START = "publish_start";
	public static final String PUBLISH_DONE = "publish_done";
	public static final String PUBLISH_ERROR = "publish_error";
	public static final String PUBLISH_RESULT_ERROR = "publish_result_error";
	public static final String PUBLISH_URL = "publish_url";
	
	//Upload broadcasting
	public static final String UPLOAD_STATE_BROADCAST = "upload_state_broadcast";		//Broadcast to change upload state
	/**
	 * Extra key whose value is one of the upload state strings below.
	 */
	public static final String UPLOAD_STATE_DATA = "upload_state_data";					//State data for upload state		
	
	//Upload background publishing states
	// WARNING!!! the names of these states controls fragments shown
	public static final String UPLOAD_START = "upload_start";							//Photos are saved and queued for upload -- next state
	/**
	 * Some names differ from their string values, such as this one and the publish_ ones.
	 * Receivers match on the value, not the constant name.
	 */
	public static final String UPLOAD_DELETE_MESSAGE = "upload_delete_success";			//A message saying a draft is been deleted -- final state
	public static final String UPLOAD_UPLOAD_PHOTO = "publish_upload_photo";			//Uploading photos to ArcGIS.com -- next state
	public static final String UPLOAD_UPLOAD_PHOTO_UPDATE = "publish_upload_photo_UPDATE"; 				//Uploading photos to ArcGIS.com update
	public static final String UPLOAD_UPLOAD_PHOTO_FAIL = "publish_upload_photo_fail";	//Uploading photos to ArcGIS.com failed -- next state
	public static final String UPLOAD_GET_FEATURE_LAYER = "upload_get_feature_layer";	//Get a feature layer
	public static final String UPLOAD_GET_FEATURE_LAYER_ERROR = "upload_get_feature_layer_error";
	public static final String UPLOAD_PUBLISH = "publish_publish";						//Publish the story map to ArcGIS.com -- final state
	public static final String UPLOAD_PUBLISH_FAIL = "publish_publish_fail";			//Publish the story map to ArcGIS.com failed -- final state
	public static final String UPLOAD_ADD_FEATURE = "publish_add_feature";				//Adding feature to feature service on ArcGIS.com -- next state
	public static final String UPLOAD_ADD_FEATURE_CALLBACK = "publish_add_feature_callback";			//callback for adding feature
	public static final String UPLOAD_ADD_FEATURE_ERROR = "publish_add_feature_error";	//Adding feature to feature service on ArcGIS.com -- next state
	public static final String UPLOAD_UPDATE_FEATURE = "publish_update_feature";		//Updating feature to feature service on ArcGIS.com -- next state
	public static final String UPLOAD_UPDATE_FEATURE_CALLBACK = "publish_update_feature_callback"; 	//callback for updating feature
	public static final String UPLOAD_UPDATE_FEATURE_ERROR = "publish_update_feature_error"; 		//Updating feature to feature service on ArcGIS.com -- next state
	public static final String UPLOAD_CONFIRM = "publish_confirm";							//Show the result of publishing -- some images failed or not -- next state 
	public static final String UPLOAD_ADD_IMAGE = "publish_add_image";						//Add thumbnail to AGOL -- next state
	public static final String UPLOAD_ADD_IMAGE_CALLBACK = "publish_add_image_callback";	//callback for adding thumbnail
	public static final String UPLOAD_ADD_IMAGE_ERROR = "publish_add_image_error";			//Adding thumbnail failed -- next state
	public static final String UPLOAD_ADD_THUMBNAIL = "publish_add_thumbnail";				//Add thumbnail image to user portal -- next state
	public static final String UPLOAD_ADD_THUMBNAIL_CALLBACK = "publish_add_thumbnail_callback";			//callback for adding thumbnail
	public static final String UPLOAD_ADD_THUMBNAIL_ERROR = "publish_add_thumbnail_error";			//Adding thumbnail failed -- next state
	/**
	 * Both "done" and "finish" are final states but have different values, so they are handled as
	 * separate states.
	 */
	public static final String UPLOAD_DONE = "upload_done";									//The final state of successful publishing -- shows the finished map -- final state
	public static final String UPLOAD_FINISH = "publish_finish";							//Show the result of publishing -- some images failed or not -- final state 	
	public static final String UPLOAD_ERROR_VIEW = "publish_error_view";					//Show the result of publishing with an error view -- final state 
	
	//Fields of a story map feature layer
	public static final String LAT_FIELD = "LAT_FIELD";
	public static final String LONG_FIELD = "LONG_FIELD";
	public static final String TITLE_FIELD = "TITLE_FIELD";
	public static final String DESCRIPTION_FIELD = "DESCRIPTION_FIELD";
	public static final String PHOTO_PATH_FIELD = "PHOTO_PATH_FIELD";
	public static final String MAPTYPE_FIELD = "MAPTYPE_FIELD"; 
	/**
	 * Sharing levels for a published story map. Only one is meant to apply to a map at a time.
	 */
	public static final String ORGANIZATION_ACCESS = "ORGANIZATION_ACCESS";
	public static final String PRIVATE_ACCESS = "PRIVATE_ACCESS";
	public static final String PUBLIC_ACCESS = "PUBLIC_ACCESS";
	
	//Network types
	public static final String NETWORK_MOBILE = "mobile";
	public static final String NETWORK_WIFI = "wifi";
	
	//Draft story map component identifiers
	public static final String STORY_MAP_DRAFT = "Snap2Map";				
	public static final String IMAGERY = "imagery";
	public static final String IMAGE = "image";
	public static final String STREET = "street";
	public static final String TOPO = "topo";
	public static final String LIGHT_GRAY = "light_gray";
	public static final String THUMBNAIL = "thumbnail";
	
	//Photo data passing constants
	public static final String PHOTO_LATITUDE = "photo_latitude";
	public static final String PHOTO_LONGITUDE = "photo_longitude";
	public static final String PHOTO_TITLE = "photo_title";
	public static final String PHOTO_DESCRIPTION = "photo_description";	
	public static final String PHOTO_FILENAME = "photo_filename";
	public static final String PHOTO_PIN_TYPE = "photo_pin_type";
		
	/**
	 * Extra key for passing a feature layer URL between screens.
	 */
	public static final String FEATURE_LAYER_URL = "feature_layer_url";
	
	//a list of map point drawable
	public static final String BLUE_PIN = "blue_pin";
	public static final String GREEN_PIN = "green_pin";
	public static final String PURPLE_PIN = "purple_pin";
	public static final String RED_PIN = "red_pin";

	//Memory sizes constants
	public static final int MEGABYTES = 1024*1024;
}
