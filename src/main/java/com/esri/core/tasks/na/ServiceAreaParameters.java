/*
 * Holds the settings for a service area solve inside a ServiceAreaInfo stored in the inherited
 * _params field. Each getter and setter casts _params and delegates to it, so this class keeps no
 * state of its own. ServiceAreaTask.getDefaultParameters replaces _params with info fetched from
 * the service, and solve passes the same object to the solver through getParams. Any change made
 * through a setter is therefore what the solver sees.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.routing.ServiceAreaInfo;

/**
 * This class encapsulates parameters for the <code>ServiceArea</code> task, so
 * that you can specify various settings for the operation such as facilities
 * for the service area to emanate from, default break values, etc.
 */
public class ServiceAreaParameters extends NAParameters
{
	/**
	 * Constructs the service area parameters.
	 */
	public ServiceAreaParameters()
	{
		// The base constructor runs first, and the field assignment below then replaces whatever
		// it left in _params.
		super();
		// Every accessor below casts _params to ServiceAreaInfo, so _params must always
		// hold that type.
		_params = new ServiceAreaInfo();
	}

	/**
	 * Package-private so ServiceAreaTask can hand the underlying info straight to the solver. It
	 * returns the live object, not a copy, so later setter calls still affect it.
	 */
	ServiceAreaInfo getParams()
	{
		return (ServiceAreaInfo) _params;
	}

	/**
	 * Gets the facilities.
	 * 
	 * @return the facilities.
	 */
	public NAFeatures getFacilities()
	{
		return ((ServiceAreaInfo) _params).getFacilities();
	}

	/**
	 * Sets the facilities.
	 * 
	 * @param value
	 *            the facilities.
	 */
	public void setFacilities(NAFeatures value)
	{
		((ServiceAreaInfo) _params).setFacilities(value);
	}

	/**
	 * Gets the default breaks.
	 * 
	 * @return The breaks.
	 */
	public Double[] getDefaultBreaks()
	{
		// The array goes back as the info returns it, so changing its elements may alter the
		// stored breaks.
		return ((ServiceAreaInfo) _params).getDefaultBreaks();
	}

	/**
	 * Sets the default breaks.
	 * 
	 * @param value
	 *            The breaks.
	 */
	public void setDefaultBreaks(Double[] value)
	{
		((ServiceAreaInfo) _params).setDefaultBreaks(value);
	}

	/**
	 * Like the other accessors, this only delegates through the cast, and it fails with
	 * ClassCastException if _params was ever set to another type.
	 */
	public String[] getExcludeSourcesFromPolygons()
	{
		return ((ServiceAreaInfo) _params).getExcludeSourcesFromPolygons();
	}

	public void setExcludeSourcesFromPolygons(String[] value)
	{
		((ServiceAreaInfo) _params).setExcludeSourcesFromPolygons(value);
	}

	/**
	 * The Boolean getters return the wrapper type, so an unset option can come back as null rather
	 * than false.
	 */
	public Boolean getMergeSimilarPolygonRanges()
	{
		return ((ServiceAreaInfo) _params).getMergeSimilarPolygonRanges();
	}

	public void setMergeSimilarPolygonRanges(Boolean value)
	{
		((ServiceAreaInfo) _params).setMergeSimilarPolygonRanges(value);
	}

	public NAOutputPolygon getOutputPolygons()
	{
		return ((ServiceAreaInfo) _params).getOutputPolygons();
	}

	public void setOutputPolygons(NAOutputPolygon value)
	{
		((ServiceAreaInfo) _params).setOutputPolygons(value);
	}

	public Boolean getOverlapLines()
	{
		return ((ServiceAreaInfo) _params).getOverlapLines();
	}

	public void setOverlapLines(Boolean value)
	{
		((ServiceAreaInfo) _params).setOverlapLines(value);
	}

	public Boolean getOverlapPolygons()
	{
		return ((ServiceAreaInfo) _params).getOverlapPolygons();
	}

	public void setOverlapPolygons(Boolean value)
	{
		((ServiceAreaInfo) _params).setOverlapPolygons(value);
	}

	public Boolean getSplitLinesAtBreaks()
	{
		return ((ServiceAreaInfo) _params).getSplitLinesAtBreaks();
	}

	public void setSplitLinesAtBreaks(Boolean value)
	{
		((ServiceAreaInfo) _params).setSplitLinesAtBreaks(value);
	}

	public Boolean getSplitPolygonsAtBreaks()
	{
		return ((ServiceAreaInfo) _params).getSplitPolygonsAtBreaks();
	}

	public void setSplitPolygonsAtBreaks(Boolean value)
	{
		((ServiceAreaInfo) _params).setSplitPolygonsAtBreaks(value);
	}

	public Boolean getTrimOuterPolygon()
	{
		return ((ServiceAreaInfo) _params).getTrimOuterPolygon();
	}

	public void setTrimOuterPolygon(Boolean value)
	{
		((ServiceAreaInfo) _params).setTrimOuterPolygon(value);
	}

	/**
	 * This value and getTrimPolygonDistanceUnits are separate fields; setting one leaves the other
	 * unchanged.
	 */
	public Double getTrimPolygonDistance()
	{
		return ((ServiceAreaInfo) _params).getTrimPolygonDistance();
	}

	public void setTrimPolygonDistance(Double value)
	{
		((ServiceAreaInfo) _params).setTrimPolygonDistance(value);
	}

	public Unit.EsriUnit getTrimPolygonDistanceUnits()
	{
		return ((ServiceAreaInfo) _params).getTrimPolygonDistanceUnits();
	}

	public void setTrimPolygonDistanceUnits(Unit.EsriUnit value)
	{
		((ServiceAreaInfo) _params).setTrimPolygonDistanceUnits(value);
	}

	/**
	 * Unlike the Boolean getters, this returns a primitive boolean.
	 */
	public boolean isReturnFacilities()
	{
		return ((ServiceAreaInfo) _params).isReturnFacilities();
	}

	public void setReturnFacilities(boolean value)
	{
		((ServiceAreaInfo) _params).setReturnFacilities(value);
	}

	public Long getTimeOfDay()
	{
		return ((ServiceAreaInfo) _params).getTimeOfDay();
	}

	public void setTimeOfDay(Long value)
	{
		((ServiceAreaInfo) _params).setTimeOfDay(value);
	}

	public NATravelDirection getTravelDirection()
	{
		return ((ServiceAreaInfo) _params).getTravelDirection();
	}

	public void setTravelDirection(NATravelDirection value)
	{
		((ServiceAreaInfo) _params).setTravelDirection(value);
	}
}
