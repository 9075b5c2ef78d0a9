package com.esri.core.tasks.na;

import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.network.ServiceAreaTaskParameters;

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
		super();
		// Every accessor below casts _params to ServiceAreaTaskParameters, so _params must always
		// hold that type.
		_params = new ServiceAreaTaskParameters();
	}

	/**
	 * Package-level access to the underlying request parameters for the task.
	 */
	ServiceAreaTaskParameters getParams()
	{
		return (ServiceAreaTaskParameters) _params;
	}

	/**
	 * Gets the facilities.
	 * 
	 * @return the facilities.
	 */
	public NAFeatures getFacilities()
	{
		return ((ServiceAreaTaskParameters) _params).getFacilities();
	}

	/**
	 * Sets the facilities.
	 * 
	 * @param value
	 *            the facilities.
	 */
	public void setFacilities(NAFeatures value)
	{
		((ServiceAreaTaskParameters) _params).setFacilities(value);
	}

	/**
	 * Gets the default breaks.
	 * 
	 * @return The breaks.
	 */
	public Double[] getDefaultBreaks()
	{
		// Boxed types here and below allow null, meaning the value is not set.
		return ((ServiceAreaTaskParameters) _params).getDefaultBreaks();
	}

	/**
	 * Sets the default breaks.
	 * 
	 * @param value
	 *            The breaks.
	 */
	public void setDefaultBreaks(Double[] value)
	{
		((ServiceAreaTaskParameters) _params).setDefaultBreaks(value);
	}

	/**
	 * Source names to leave out of the generated polygons.
	 */
	public String[] getExcludeSourcesFromPolygons()
	{
		return ((ServiceAreaTaskParameters) _params).getExcludeSourcesFromPolygons();
	}

	public void setExcludeSourcesFromPolygons(String[] value)
	{
		((ServiceAreaTaskParameters) _params).setExcludeSourcesFromPolygons(value);
	}

	public Boolean getMergeSimilarPolygonRanges()
	{
		return ((ServiceAreaTaskParameters) _params).getMergeSimilarPolygonRanges();
	}

	public void setMergeSimilarPolygonRanges(Boolean value)
	{
		((ServiceAreaTaskParameters) _params).setMergeSimilarPolygonRanges(value);
	}

	public NAOutputPolygon getOutputPolygons()
	{
		return ((ServiceAreaTaskParameters) _params).getOutputPolygons();
	}

	public void setOutputPolygons(NAOutputPolygon value)
	{
		((ServiceAreaTaskParameters) _params).setOutputPolygons(value);
	}

	public Boolean getOverlapLines()
	{
		return ((ServiceAreaTaskParameters) _params).getOverlapLines();
	}

	public void setOverlapLines(Boolean value)
	{
		((ServiceAreaTaskParameters) _params).setOverlapLines(value);
	}

	public Boolean getOverlapPolygons()
	{
		return ((ServiceAreaTaskParameters) _params).getOverlapPolygons();
	}

	public void setOverlapPolygons(Boolean value)
	{
		((ServiceAreaTaskParameters) _params).setOverlapPolygons(value);
	}

	public Boolean getSplitLinesAtBreaks()
	{
		return ((ServiceAreaTaskParameters) _params).getSplitLinesAtBreaks();
	}

	public void setSplitLinesAtBreaks(Boolean value)
	{
		((ServiceAreaTaskParameters) _params).setSplitLinesAtBreaks(value);
	}

	public Boolean getSplitPolygonsAtBreaks()
	{
		return ((ServiceAreaTaskParameters) _params).getSplitPolygonsAtBreaks();
	}

	public void setSplitPolygonsAtBreaks(Boolean value)
	{
		((ServiceAreaTaskParameters) _params).setSplitPolygonsAtBreaks(value);
	}

	public Boolean getTrimOuterPolygon()
	{
		return ((ServiceAreaTaskParameters) _params).getTrimOuterPolygon();
	}

	public void setTrimOuterPolygon(Boolean value)
	{
		((ServiceAreaTaskParameters) _params).setTrimOuterPolygon(value);
	}

	/**
	 * The trim distance is read together with getTrimPolygonDistanceUnits.
	 */
	public Double getTrimPolygonDistance()
	{
		return ((ServiceAreaTaskParameters) _params).getTrimPolygonDistance();
	}

	public void setTrimPolygonDistance(Double value)
	{
		((ServiceAreaTaskParameters) _params).setTrimPolygonDistance(value);
	}

	public Unit.EsriUnit getTrimPolygonDistanceUnits()
	{
		return ((ServiceAreaTaskParameters) _params).getTrimPolygonDistanceUnits();
	}

	public void setTrimPolygonDistanceUnits(Unit.EsriUnit value)
	{
		((ServiceAreaTaskParameters) _params).setTrimPolygonDistanceUnits(value);
	}

	public boolean isReturnFacilities()
	{
		return ((ServiceAreaTaskParameters) _params).isReturnFacilities();
	}

	public void setReturnFacilities(boolean value)
	{
		((ServiceAreaTaskParameters) _params).setReturnFacilities(value);
	}

	/**
	 * Time of day as a long value; null means not set.
	 */
	public Long getTimeOfDay()
	{
		return ((ServiceAreaTaskParameters) _params).getTimeOfDay();
	}

	public void setTimeOfDay(Long value)
	{
		((ServiceAreaTaskParameters) _params).setTimeOfDay(value);
	}

	public NATravelDirection getTravelDirection()
	{
		return ((ServiceAreaTaskParameters) _params).getTravelDirection();
	}

	public void setTravelDirection(NATravelDirection value)
	{
		((ServiceAreaTaskParameters) _params).setTravelDirection(value);
	}
}
