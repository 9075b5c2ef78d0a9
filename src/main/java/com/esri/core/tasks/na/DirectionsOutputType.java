package com.esri.core.tasks.na;

/**
 * An enumeration of the turn-by-turn directions types used in a solve
 * operation.
 */
public enum DirectionsOutputType {
	/**
	 * Returns all route edges and all directions events.
	 */
	COMPLETE("esriDOTComplete"),
	/**
	 * Returns all route edges and no directions events.
	 */
	COMPLETE_NO_EVENTS("esriDOTCompleteNoEvents"),
	/**
	 * Returns instructions only.
	 */
	INSTRUCTIONS_ONLY("esriDOTInstructionsOnly"),
	/**
	 * Returns standard directions.
	 */
	STANDARD("esriDOTStandard"),
	/**
	 * Returns summary information only.
	 */
	SUMMARY_ONLY("esriDOTSummaryOnly");

	String mType;
	
	private DirectionsOutputType(String type)
	{
		mType = type;
	}
	
	/**
	 * Returns the service string used in requests; get below is the reverse lookup and returns
	 * null for an unknown or null string.
	 */
	public final String toString() {
		return mType;
	}
	
	public static DirectionsOutputType get(String type)
	{
		for (DirectionsOutputType a :
			DirectionsOutputType.values())
		{
			if (a.mType.equals(type))
				return a;
		}
		return null;
	}
}
