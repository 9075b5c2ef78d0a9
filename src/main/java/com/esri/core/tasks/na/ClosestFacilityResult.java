/*
 * Turns a closest facility JSON response into routes, facility and incident feature sets, barriers
 * and messages. fromJson builds a Route for each entry under "directions", keyed by routeId, and
 * collects the graphics under "routes". Only after the whole object has been read does it attach
 * each graphic to the Route whose id matches the graphic's ObjectID. When there are no directions,
 * each graphic becomes a Route of its own. The getters hand back new containers, so callers cannot
 * swap out the stored list or feature sets.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Inherits {@link NAResult} and contains solution information to a
 * <code>ClosestFacilityTask</code> task. For each of the incident-facility
 * pairs, the result contains a route object.
 * <p>
 * The routes, facilities, and incidents can be displayed by adding the
 * <code>getRoutes()</code>, <code>getFacilities()</code>, or
 * <code>getIncidents()</code> to a layer.
 */
public class ClosestFacilityResult extends NAResult {

	/**
	 * Starts empty and is filled only by fromJson, so getRoutes never returns null.
	 */
	private List<Route> routes = new ArrayList<Route>();
	
	private FeatureSet facilities = null;
	private FeatureSet incidents = null;

	/**
	 *  Returns the routes. Each route object contains a route ID, route name,
	 *  as well as information to construct a route graphic object.
	 */
	public List<Route> getRoutes() {
		// A shallow copy: adding to or removing from the returned list leaves this result
		// unchanged, but the Route objects are shared.
		return new ArrayList<Route>(routes);
	}
	
	/**
	 * Returns a copy of the features of the facilities.
	 */
	public FeatureSet getFacilities() {
		if (facilities == null)
			return null;
		// Builds a new FeatureSet from the stored set's graphics and spatial reference, so the
		// caller cannot replace the stored set itself.
		FeatureSet clone = new FeatureSet();
		clone.setGraphics(facilities.getGraphics());
		clone.setSpatialReference(facilities.getSpatialReference());
		return clone;
	}

	/**
	 * Returns a copy of the features of the incidents.
	 */
	public FeatureSet getIncidents() {
		if (incidents == null)
			return null;
		FeatureSet clone = new FeatureSet();
		clone.setGraphics(incidents.getGraphics());
		clone.setSpatialReference(incidents.getSpatialReference());
		return clone;
	}
	
	
	/**
	 * Returns null if the parser is not at an object start. Otherwise it reads properties until
	 * the matching END_OBJECT and then links graphics to routes.
	 */
	public static ClosestFacilityResult fromJson(JsonParser jp) throws JsonParseException
	{
		ClosestFacilityResult cfr = null;
		String propName;
		if (!JsonGeneratorUtil.isObjectStart(jp))
		{
			return null;
		}
		cfr = new ClosestFacilityResult();
		// Routes are kept by id because "routes" may come before or after "directions" in the
		// response. If two routes share a routeId, the one read later replaces the earlier one.
		HashMap<Integer, Route> routesMap = new HashMap<Integer, Route>();
		ArrayList<Graphic> graphics = new ArrayList<Graphic>();
		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			propName = jp.getCurrentName();
			// Moves to the property's value; every branch below reads from that value token.
			jp.nextToken();
			
			if ("directions".equals(propName))
			{
				if (jp.getCurrentToken() == JsonToken.START_ARRAY)
				{
					// Go through the list of directions.
					while (jp.nextToken() != JsonToken.END_ARRAY)
					{
						// Each array element is read as an object whose fields are consumed until
						// its END_OBJECT.
						Route route = new Route();
						// Handle the route.
						while (jp.nextToken() != JsonToken.END_OBJECT)
						{
							propName = jp.getCurrentName();
							jp.nextToken();
							
							if ("routeId".equals(propName))
							{
								route.routeID = jp.getIntValue();
							}
							else if ("routeName".equals(propName))
							{
								route.routeName = jp.getText();
							}
							else if ("summary".equals(propName))
							{
								if (jp.getCurrentToken() == JsonToken.START_OBJECT)
								{
									while (jp.nextToken() != JsonToken.END_OBJECT)
									{
										propName = jp.getCurrentName();
										jp.nextToken();
										
										if ("totalLength".equals(propName))
										{
											route.totalLength = jp.getDoubleValue();
										}
										else if ("totalTime".equals(propName))
										{
											route.totalTime = jp.getDoubleValue();										
										}
										else if ("totalDriveTime".equals(propName))
										{
											route.totalDriveTime = jp.getDoubleValue();										
										}
										else if ("envelope".equals(propName))
										{
											if (jp.getCurrentToken() == JsonToken.START_OBJECT)
											{
												// The cast assumes the summary envelope parses to an
												// Envelope. Any other geometry type throws
												// ClassCastException here.
												MapGeometry geometry = GeometryEngine.jsonToGeometry(jp);
												Geometry envelopeAsGeom = geometry.getGeometry();
												route.envelope = (Envelope) envelopeAsGeom;
											}
										}
									}
								}
							}
							else if ("features".equals(propName))
							{
								if (jp.getCurrentToken() == JsonToken.START_ARRAY)
								{
									RouteDirection direction = null;
									// Each element becomes a RouteDirection, added in the order it
									// appears in the response.
									while (jp.nextToken() != JsonToken.END_ARRAY)
									{
										direction = RouteDirection.fromJson(jp);
										route.routingDirections.add(direction);
									}
								}
							}
						}
						routesMap.put(route.routeID, route);
					}
				}	
			}
			else if ("routes".equals(propName))
			{
				// The graphics are only gathered here, because the directions map may not be
				// complete until the whole object has been read.
				FeatureSet routesFS = FeatureSet.fromJson(jp, false, -1);
				Graphic[] routeGraphics = routesFS.getGraphics();
				for (Graphic graphic : routeGraphics)
				{
					graphics.add(graphic);
				}
			}			
			else if ("facilities".equals(propName))
			{
				cfr.facilities = FeatureSet.fromJson(jp, false, -1);
			}
			else if ("incidents".equals(propName))
			{
				cfr.incidents = FeatureSet.fromJson(jp, false, -1);
			}
			else if ("barriers".equals(propName))
			{
				cfr.pointBarriers = FeatureSet.fromJson(jp, false, -1);
			}
			else if ("polylineBarriers".equals(propName))
			{
				cfr.polylineBarriers = FeatureSet.fromJson(jp, false, -1);
			}
			else if ("polygonBarriers".equals(propName))
			{
				cfr.polygonBarriers = FeatureSet.fromJson(jp, false, -1);
			}
			else if ("messages".equals(propName))
			{
				if (jp.getCurrentToken() == JsonToken.START_ARRAY)
				{
					cfr.messages = new ArrayList<NAMessage>();
					while (jp.nextToken() != JsonToken.END_ARRAY)
					{
						cfr.messages.add(NAMessage.fromJson(jp));
					}
				}
			}
			else
			{
				// Unknown properties are skipped together with any nested arrays or objects.
				jp.skipChildren();
			}
		}
		
		// Example: directions with routeIds 1 and 2, plus route graphics with ObjectID 1 and 2,
		// give two Routes, each holding its graphic. Every route graphic must carry an ObjectID
		// that matches a parsed routeId; otherwise the lookup or unboxing hits null.
		if (!routesMap.isEmpty())
		{
			for (Graphic graphic : graphics)
			{
				Integer index = (Integer) graphic.getAttributeValue("ObjectID");
				Route route = routesMap.get(index.intValue());
				route.route = graphic;
			}
			// The resulting order follows HashMap iteration, not the order of the response.
			cfr.routes.addAll(routesMap.values());
		}
		else
		{
			// Without directions, each Route holds only its graphic and keeps the order of the
			// "routes" array.
			for (Graphic graphic : graphics)
			{
				Route route = new Route();
				route.route = graphic;
				cfr.routes.add(route);
			}
		}
		return cfr;
		
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the NAResult hash so that it stays consistent with the super.equals check in
		// equals.
		int result = super.hashCode();
		result = prime * result + ((facilities == null) ? 0 : facilities.hashCode());
		result = prime * result + ((incidents == null) ? 0 : incidents.hashCode());
		result = prime * result + ((routes == null) ? 0 : routes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClosestFacilityResult other = (ClosestFacilityResult) obj;
		if (facilities == null) {
			if (other.facilities != null)
				return false;
		} else if (!facilities.equals(other.facilities))
			return false;
		if (incidents == null) {
			if (other.incidents != null)
				return false;
		} else if (!incidents.equals(other.incidents))
			return false;
		if (routes == null) {
			if (other.routes != null)
				return false;
		} else if (!routes.equals(other.routes))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the facilities appear in this text; routes and incidents are left out.
		return "ClosestFacilityResult [Facilities=" + facilities + "]";
	}
}
