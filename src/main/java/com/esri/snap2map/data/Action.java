package com.esri.snap2map.data;

/**
 * Intent action names for the image picker; the value decides whether one image or several may be
 * chosen.
 */
public class Action {	
	
	//Action name for multiple pick; can select more than 1 image
	public static final String ACTION_MULTIPLE_PICK = "Snap2Map.ACTION_MULTIPLE_PICK";
	
	//Action name for single pick; can select only 1 image
	public static final String ACTION_PICK = "Snap2Map.ACTION_PICK";
	
}
