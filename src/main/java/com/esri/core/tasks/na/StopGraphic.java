package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;

import java.util.Date;
import java.util.Map;

/**
 * Extends the Graphic class with stop-specific attributes such as the
 * name, route name, sequence, time windows and added costs of a stop.
 */
public class StopGraphic extends Graphic {
	/**
	 * Kept fixed so serialized stops stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public StopGraphic(Geometry geometry) {
		super(geometry, null);

	}

	public StopGraphic(Geometry geometry, Map<String, Object> attributes) {
		super(geometry, null, attributes);

	}

	/**
	 * A null original gives a stop with null geometry and null attributes.
	 */
	public StopGraphic(Graphic original) {
		this((null == original) ? null : (original.getGeometry()), (null == original) ? null : (original.getAttributes()));
	}

	/**
	 * Obtains the stop name.
	 * 
	 * Returns null if not available.
	 * 
	 * @return The stop name value.
	 */
	public String getName() {
		// Throws ClassCastException if "Name" was stored as something other than a String.
		return (String)this.attributes.get("Name");
	}

	/**
	 * Sets the name of the stop. A null or empty name removes it.
	 * 
	 * @param nm The name value
	 */
	public void setName(String nm) {
		// Removing instead of storing an empty value means a later getName returns null, not "".
		if (nm != null && nm.length() > 0)
			this.attributes.put("Name", nm);
		else
			if(this.attributes.containsKey("Name"))
				this.attributes.remove("Name");
	}

	/**
	 * Gets the name of a route to which the stop was assigned.
	 * 
	 * @return The route name.
	 */
	public String getRouteName() {
		return (String)this.attributes.get("RouteName");
	}

	/**
	 * Sets the name of a route to which the stop was assigned.
	 * A null or empty name removes it.
	 * 
	 * @param rn The route name.
	 */
	public void setRouteName(String rn) {
		if (rn != null && rn.length() > 0)
			this.attributes.put("RouteName", rn);
		else
			if(this.attributes.containsKey("RouteName"))
				this.attributes.remove("RouteName");
	}

	/**
	 * Gets the index of the stop within a route.
	 * 
	 * Returns 0 if not available.
	 * 
	 * @return The sequence number of the stop.
	 */
	public int getSequence() {
		// A missing value and a removed value both read back as 0, the same as an unset stop.
		Integer seq = (Integer)this.attributes.get("Sequence");
		if (null == seq)
			return 0;
		else 
			return seq.intValue();
	}

	/**
	 * Sets the index of a stop within a route. A value that is not
	 * positive removes it.
	 * 
	 * @param seq The new sequence number.
	 */
	public void setSequence(int seq) {
		// Zero and negative values are not stored, so only sequences of 1 and up are ever kept.
		if (0 < seq)
			this.attributes.put("Sequence", seq);
		else 
			if(this.attributes.containsKey("Sequence"))
				this.attributes.remove("Sequence");
	}

	/**
	 * Gets the start value of a time window during which a stop location can
	 * be serviced.
	 * 
	 * @return The opening time as a Date object.
	 */
	public Date getTimeWindowStart() {
		Long tws = (Long)this.attributes.get("TimeWindowStart");
		return null == tws ? null : new Date(tws.longValue());
	}

	/**
	 * Sets the start value of a time window during which a stop location can
	 * be serviced. The value is stored as the number of milliseconds
	 * elapsed since January 1, 1970; a value that is not positive removes it.
	 * 
	 * @param tws The desired opening time.
	 */
	public void setTimeWindowStart(Date tws) {
		// A null date throws NullPointerException. The epoch itself (0 ms) and earlier dates clear
		// the attribute rather than storing it.
		if(0 < tws.getTime()) {
			this.attributes.put("TimeWindowStart", Long.valueOf(tws.getTime()));
		}
		else {
			if(this.attributes.containsKey("TimeWindowStart"))
				this.attributes.remove("TimeWindowStart");
		}
	}

	/**
	 * Gets the end value of a time window during which a stop location can
	 * be serviced.
	 * 
	 * @return The closing time as a Date object.
	 */
	public Date getTimeWindowEnd() {
		Long twe = (Long)this.attributes.get("TimeWindowEnd");
		return null == twe  ? null : new Date(twe.longValue());
	}

	/**
	 * Sets the end value of a time window during which a stop location can
	 * be serviced. The value is stored as the number of milliseconds
	 * elapsed since January 1, 1970; a value that is not positive removes it.
	 * 
	 * @param twe The desired closing time.
	 */
	public void setTimeWindowEnd(Date twe) {
		// Same rules as the start: null throws, and values at or before the epoch remove the
		// attribute.
		if(0 < twe.getTime()) {
			this.attributes.put("TimeWindowEnd", Long.valueOf(twe.getTime()));
		}
		else {
			if(this.attributes.containsKey("TimeWindowEnd"))
				this.attributes.remove("TimeWindowEnd");
		}
	}

	/**
	 * Sets the additional cost of a stop location for the given cost
	 * attribute. Null or empty attribute names are ignored.
	 * 
	 * @param costName The name of the cost attribute to set the value for.
	 * @param costValue The desired attribute value for the stop.
	 */
	public void setAddedCost(String costName, double costValue) {
		if(null != costName && costName.length() != 0) {
			
			// Added costs are kept under "Attr_" plus the cost name, so a cost "Minutes" is stored
			// as "Attr_Minutes".
			this.attributes.put("Attr_" + costName, Double.valueOf(costValue));
		}
	}

	/**
	 * Obtains the additional cost of a stop location for the given cost
	 * attribute.
	 *  
	 * Returns 0.0 if not available.
	 *  
	 * @param costName Name of the cost attribute to query the value for.
	 *  
	 * @return The attribute value for the stop.
	 */
	public double getAddedCost(String costName) {
		// There is no guard on the name here, so a null name looks up "Attr_null" and gives 0.0.
		Double res = (Double)this.attributes.get("Attr_" + costName);
		return null == res ? 0.0 : res.doubleValue();
	}

}
