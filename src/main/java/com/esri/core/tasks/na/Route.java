package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains information about routes and directions. In addition to
 * containing the route graphic, it provides convenience accessors to the
 * dynamic attributes of the result. Accumulated attribute values can be read
 * with {@link #getTotalCost(String)}.
 * 
 */
public class Route {

	Graphic route;
	String routeName;
	int routeID;
	Envelope envelope;

	/**
	 * Each prefix is joined to an accumulate attribute name to form a key on the route graphic,
	 * e.g. "Total_" + "Miles" gives "Total_Miles".
	 */
	private static final String totalPrefix = "Total_";
	private static final String violationPrefix = "TotalViolation_";
	private static final String waitPrefix = "TotalWait_";

	// Convenience fields update when costs are updated
	double totalLength = 0;
	/**
	 * These fields are written only by updateConvenience and are not part of equals or hashCode.
	 */
	double totalMiles = 0;
	double totalKilometers = 0;
	double totalTime = 0;
	double totalDriveTime = 0;
	double totalWaitTime = 0;
	double totalViolationTime = 0;
	double totalStopTime = 0;
	List<RouteDirection> routingDirections = new ArrayList<RouteDirection>();

	Route() {
		super();
	}

	/**
	 * @return the graphic representing this route. The graphic contains all
	 *         dynamic attributes as well.
	 */
	public Graphic getRouteGraphic() {
		return route;
	}

	/**
	 * @return the name of the route
	 */
	public String getRouteName() {
		return routeName;
	}

	/**
	 * @return convenience value of the Total_{MilesCost}
	 */
	public double getTotalMiles() {
		return totalMiles;
	}

	/**
	 * @return convenience value of the Total_{KilometersCost}
	 */
	public double getTotalKilometers() {
		return totalKilometers;
	}

	/**
	 * @return convenience value of the total cost of the route, minutes
	 */
	public double getTotalMinutes() {
		return totalTime;
	}

	/**
	 * @return convenience value of the violation cost of the route, minutes
	 */
	public double getTotalViolationMinutes() {
		return totalViolationTime;
	}

	/**
	 * @return convenience value of the waiting cost of the route, minutes
	 */
	public double getTotalWaitMinutes() {
		return totalWaitTime;
	}

	/**
	 * @return the route's envelope
	 */
	public Envelope getEnvelope() {
		return envelope;
	}

	/**
	 * Obtains the total cost value for a particular attribute
	 * 
	 * @param accumulateAttributeName
	 *            the accumulateAttributeName to obtain the value for
	 * @return the total costs specified by
	 *         {@link RouteParameters#setAccumulateAttributeNames(String[])}
	 */
	public double getTotalCost(String accumulateAttributeName) {
		return getDoubleAttributeValue(totalPrefix + accumulateAttributeName);
	}

	/**
	 * @return a copy of the route directions for turn-by-turn navigation
	 */
	public List<RouteDirection> getRoutingDirections() {
		// A new list is returned so callers cannot change this route's list, but the
		// RouteDirection objects in it are shared.
		return new ArrayList<RouteDirection>(routingDirections);
	}

	/**
	 * Computes a hash code for this object based on each of the fields
	 * 
	 * @return the hash code for this object
	 */
	@Override
	public int hashCode() {
		// This uses the same fields as equals and no others, so a field added to one must be added
		// to the other.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((envelope == null) ? 0 : envelope.hashCode());
		result = prime * result + ((route == null) ? 0 : route.hashCode());
		result = prime * result + routeID;
		result = prime * result + ((routeName == null) ? 0 : routeName.hashCode());
		result = prime * result + ((routingDirections == null) ? 0 : routingDirections.hashCode());
		long temp;
		// doubleToLongBits makes NaN hash the same as NaN, and hashes 0.0 and -0.0 differently,
		// which matches the comparisons in equals.
		temp = Double.doubleToLongBits(totalDriveTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(totalLength);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(totalTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));

		return result;
	}

	/**
	 * Tests if some other object is equal to this one by comparing all fields.
	 * 
	 * @param obj
	 *            the reference object with which to compare
	 * @return <code>true</code> if this object is the same as the obj argument;
	 *         <code>false</code> otherwise
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Route other = (Route) obj;
		if (envelope == null) {
			if (other.envelope != null) {
				return false;
			}
		} else if (!envelope.equals(other.envelope)) {
			return false;
		}
		if (route == null) {
			if (other.route != null) {
				return false;
			}
		} else if (!route.equals(other.route)) {
			return false;
		}
		if (routeID != other.routeID) {
			return false;
		}
		if (routeName == null) {
			if (other.routeName != null) {
				return false;
			}
		} else if (!routeName.equals(other.routeName)) {
			return false;
		}
		if (routingDirections == null) {
			if (other.routingDirections != null) {
				return false;
			}
		} else if (!routingDirections.equals(other.routingDirections)) {
			return false;
		}
		// Bits are compared rather than using ==, so NaN equals NaN here and 0.0 does not equal
		// -0.0.
		if (Double.doubleToLongBits(totalDriveTime) != Double.doubleToLongBits(other.totalDriveTime)) {
			return false;
		}
		if (Double.doubleToLongBits(totalLength) != Double.doubleToLongBits(other.totalLength)) {
			return false;
		}
		if (Double.doubleToLongBits(totalTime) != Double.doubleToLongBits(other.totalTime)) {
			return false;
		}
		return true;
	}

	/**
	 * @return a string representation of this Route; The return string appears
	 *         as Route [Name=what, Miles=what, Kilometers=what, Minutes=what]
	 */
	@Override
	public String toString() {
		// %f prints six decimals, e.g. 12.5 miles appears as 12.500000.
		return String.format("Route [Name=%s, Miles=%f, Kilometers=%f, Minutes=%f]", routeName, totalMiles,
				totalKilometers, totalTime);
	}

	// Helper for accessing the dynamic attributes
	private double getDoubleAttributeValue(String typeName) {
		// This returns 0.0 for a null or empty name, a missing graphic, a missing attribute, or a
		// value that is not a Double, such as an Integer.
		if (typeName != null && !typeName.isEmpty() && route != null) {
			Object val = route.getAttributeValue(typeName);
			if (val instanceof Double) {
				return (Double) (val);
			}
		}
		return 0.0;
	}

	// Updates the convenience accessor values from the accumulated time and
	// distance attributes, scaled by the given conversion factors
	void updateConvenience(String accumulateAttributeForTime, String accumulateAttributeForMiles, double toMinutes,
			double toMiles, double toKilometers) {
		// Values are scaled in place, so each call multiplies the drive time and every direction's
		// minutes again. It must run once per route.
		if (accumulateAttributeForTime != null && !accumulateAttributeForTime.isEmpty()) {
			totalTime = getTotalCost(accumulateAttributeForTime);
			totalTime *= toMinutes;

			// Update the violation time
			String violationName = violationPrefix + accumulateAttributeForTime;
			// A missing violation or wait attribute gives 0, so these totals become 0 rather than
			// failing.
			totalViolationTime = getDoubleAttributeValue(violationName) * toMinutes;

			// Update the wait time
			String waitName = waitPrefix + accumulateAttributeForTime;
			totalWaitTime = getDoubleAttributeValue(waitName) * toMinutes;

			// Update direction times if time was changed
			totalDriveTime *= toMinutes;

			// Direction times are rescaled only when a time attribute name is given.
			for (RouteDirection direction : routingDirections) {
				direction.setTime(direction.getMinutes() * toMinutes);
			}
		}

		if (accumulateAttributeForMiles != null && !accumulateAttributeForMiles.isEmpty()) {
			// Both totals come from the same accumulated cost, e.g. a cost of 10 with factors 2
			// and 3 gives 20 miles and 30 kilometers.
			totalMiles = getTotalCost(accumulateAttributeForMiles) * toMiles;
			totalKilometers = getTotalCost(accumulateAttributeForMiles) * toKilometers;
		}
	}
}
