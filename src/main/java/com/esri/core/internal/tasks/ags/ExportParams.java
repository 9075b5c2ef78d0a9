package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Common part of the image export inputs. With wrap-around on, a request that crosses the
 * dateline has been moved to be centred on x = 0, so its spatial references must be sent as
 * full definitions centred on the center meridian (longitude in degrees) instead of as ids.
 */
public abstract class ExportParams extends ActionInput
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * %1$s is the prime meridian longitude, written in degrees.
	 */
	private static final String	GCS_WGS84			= "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\","
															+ "SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],"
															+ "PRIMEM[\"Greenwich\",%1$s],UNIT[\"Degree\",0.0174532925199433]]";

	private static final String	WEB_MERCATOR		= "PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\","
															+ String.format(GCS_WGS84, "0.0")
															+ ",PROJECTION[\"Mercator_Auxiliary_Sphere\"],"
															+ "PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],"
															+ "PARAMETER[\"Central_Meridian\",%1$s],PARAMETER[\"Standard_Parallel_1\",0.0],"
															+ "PARAMETER[\"Auxiliary_Sphere_Type\",0.0],UNIT[\"Meter\",1.0]]";

	boolean						wrapAroundEnabled	= false;
	boolean						crossDateline		= false;
	double						centerMeridian		= 0;

	public void setWrapAroundEnabled(boolean wrapAroundEnabled)
	{
		this.wrapAroundEnabled = wrapAroundEnabled;
	}

	public void setCrossDateline(boolean crossDateline)
	{
		this.crossDateline = crossDateline;
	}

	public void setCenterMeridian(double centerMeridian)
	{
		this.centerMeridian = centerMeridian;
	}

	/**
	 * True when the request was re-centred on the center meridian.
	 */
	protected boolean useFullSpatialReference()
	{
		// Both flags are needed: a request that wraps around but does not cross the dateline keeps
		// plain wkids.
		return wrapAroundEnabled && crossDateline;
	}

	/**
	 * Whether the export operation takes a spatial reference given as JSON; the map and image
	 * export operations do.
	 */
	protected boolean supportsFullSpatialReference()
	{
		return true;
	}

	/**
	 * The spatial reference as JSON. WGS84 and Web Mercator, the two references that wrap around,
	 * are written as WKT centred on the center meridian while the request is re-centred; others
	 * by their wkid, or their WKT when they have none.
	 */
	protected String toSpatialReferenceParam(SpatialReference sr)
	{
		String wkt = null;
		// sr must be non-null. WGS84 is checked before Web Mercator, and neither is re-centred
		// unless useFullSpatialReference holds.
		if (useFullSpatialReference() && sr.isWGS84())
			wkt = String.format(GCS_WGS84, Double.toString(centerMeridian));
		else if (useFullSpatialReference() && sr.isAnyWebMercator())
			wkt = String.format(WEB_MERCATOR, Double.toString(centerMeridian));
		else if (sr.getID() > 0)
			return "{\"wkid\":" + sr.getID() + "}";
		else
			wkt = sr.getText();

		StringWriter writer = new StringWriter();
		try
		{
			JsonGenerator json = JsonGeneratorUtil.createGenerator(writer);
			json.writeStartObject();
			json.writeStringField("wkt", wkt);
			json.writeEndObject();
			json.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return writer.toString();
	}
}
