package com.esri.core.tasks.na;

/**
 * U-turn restriction settings.
 */
public enum UTurnRestriction{
	/** U-turns are allowed everywhere. **/
	ALLOW_BACKTRACK("esriNFSBAllowBacktrack"),
	
	/** U-turns are allowed at dead ends but nowhere else. **/
	AT_DEAD_ENDS_ONLY("esriNFSBAtDeadEndsOnly"),
	
	/** U-turns are prohibited everywhere. **/
	NO_BACKTRACK("esriNFSBNoBacktrack"),
	
	/** U-turns are allowed at dead ends and intersections. **/
	AT_DEAD_ENDS_AND_INTERSECTIONS("esriNFSBAtDeadEndsAndIntersections");
	
	/**
	 * Holds the service string for the setting; toString returns it and get matches on it.
	 */
	String mType;
	
	UTurnRestriction(String type){
		mType = type;
	}
	
	@Override
	public final String toString(){
		return mType;
	}
	
	/**
	 * Exact, case-sensitive match on the service string; an unknown or null string gives null.
	 */
	public static UTurnRestriction get(String type){
		
		UTurnRestriction[] values = values();
		for(UTurnRestriction val : values){
			if(val.mType.equals(type)){
				return val;
			}
		}
		
		return null;
	}
}
