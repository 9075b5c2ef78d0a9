package com.esri.core.tasks.na;

/**
 * Holds a detailed description of a driving maneuver.
 */
public enum RouteManeuverType {

	/**
	 * Unknown
	 */
	UNKNOWN("esriDMTUnknown"),
	/**
	 * Stop
	 */
	STOP("esriDMTStop"),
	/**
	 * Straight
	 */
	STRAIGHT("esriDMTStraight"),
	/**
	 * Bear Left
	 */
	BEAR_LEFT("esriDMTBearLeft"),
	/**
	 * Bear Right
	 */
	BEAR_RIGHT("esriDMTBearRight"),
	/**
	 * Turn Left
	 */
	TURN_LEFT("esriDMTTurnLeft"),
	/**
	 * Turn Right
	 */
	TURN_RIGHT("esriDMTTurnRight"),
	/**
	 * Sharp Left
	 */
	SHARP_LEFT("esriDMTSharpLeft"),
	/**
	 * Sharp Right
	 */
	SHARP_RIGHT("esriDMTSharpRight"),
	/**
	 * U Turn
	 */
	U_TURN("esriDMTUTurn"),
	/**
	 * Ferry
	 */
	FERRY("esriDMTFerry"),
	/**
	 * Roundabout
	 */
	ROUNDABOUT("esriDMTRoundabout"),
	/**
	 * Highway Merge
	 */
	HIGHWAY_MERGE("esriDMTHighwayMerge"),
	/**
	 * Highway exit
	 */
	HIGHWAY_EXIT("esriDMTHighwayExit"),
	/**
	 * Highway Change
	 */
	HIGHWAY_CHANGE("esriDMTHighwayChange"),
	/**
	 * Fork Center
	 */
	FORK_CENTER("esriDMTForkCenter"),
	/**
	 * Fork Left
	 */
	FORK_LEFT("esriDMTForkLeft"),
	/**
	 * Fork Right
	 */
	FORK_RIGHT("esriDMTForkRight"),
	/**
	 * Depart
	 */
	DEPART("esriDMTDepart"),
	/**
	 * Trip Item
	 */
	TRIP_ITEM("esriDMTTripItem"),
	/**
	 * End of Ferry
	 */
	END_OF_FERRY("esriDMTEndOfFerry"),
	/**
	 * Ramp Right
	 */
	RAMP_RIGHT("esriDMTRampRight"),
	/**
	 * Ramp Left
	 */
	RAMP_LEFT("esriDMTRampLeft"),
	/**
	 * Turn Left Right
	 */
	TURN_LEFT_RIGHT("esriDMTTurnLeftRight"),
	/**
	 * Turn Right Left
	 */
	TURN_RIGHT_LEFT("esriDMTTurnRightLeft"),
	/**
	 * Turn Right Right
	 */
	TURN_RIGHT_RIGHT("esriDMTTurnRightRight"),
	/**
	 * Turn Left Left
	 */
	TURN_LEFT_LEFT("esriDMTTurnLeftLeft"),
	/**
	 * Pedestrian Ramp
	 */
	PEDESTRIAN_RAMP("esriDMTPedestrianRamp"),
	/**
	 * Elevator
	 */
	ELEVATOR("esriDMTElevator"),
	/**
	 * Escalator
	 */
	ESCALATOR("esriDMTEscalator"),
	/**
	 * Stairs
	 */
	STAIRS("esriDMTStairs"),
	/**
	 * Door Passage
	 */
	DOOR_PASSAGE("esriDMTDoorPassage");

	/**
	 * This holds the service string, which is different from the constant name.
	 */
	String mValue;

	RouteManeuverType(String value) {
		mValue = value;
	}

	/**
	 * Obtains the string representation of this enum
	 * 
	 * @return the string value
	 */
	@Override
	public final String toString() {
		// This returns the service string, so RouteManeuverType.valueOf(toString()) throws. Use
		// fromString to map it back.
		return mValue;
	}

	/**
	 * Obtains a RouteManeuverType enum from the corresponding string
	 * representation
	 * 
	 * @param val
	 *            the string representation of a RouteManeuverType
	 * @return the corresponding enum if found otherwise null
	 */
	public static RouteManeuverType fromString(String val) {
		// The match is exact and case-sensitive. A null argument matches nothing because
		// equals(null) is false.
		for (RouteManeuverType f : RouteManeuverType.values()) {
			if (f.mValue.equals(val)) {
				return f;
			}
		}

		// Callers must handle null for unknown input, since no exception is thrown.
		return null;
	}
}
