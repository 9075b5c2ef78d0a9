/*
 * Builds the result of a route solve in one of two ways: from a native solver handle, or from a
 * JSON response. The handle constructor reads geometry, directions, solve conditions, costs and
 * times through native calls. It packs them into a single Route whose graphic carries the totals
 * as attributes, copies any requested stops and barriers from the parameters, and then disposes
 * the handle. fromJson parses per-route summaries from "directions" and route graphics from
 * "routes", then joins the two on route id. The getters return fresh containers rather than the
 * stored ones.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The result of the Route task.
 */
public class RouteResult extends NAResult {

	/**
	 * The handle constructor fills this with exactly one Route, and fromJson fills it with the
	 * parsed routes; getRoutes hands out a copy.
	 */
	private List<Route> routes = new ArrayList<Route>();
	/**
	 * Stays null unless stops were requested and cloned on the native path, or a "stops" key
	 * appeared in the JSON.
	 */
	private FeatureSet stops = null;

	private native long getLocalStartTime(long handle);

	private native long getLocalEndTime(long handle);

	private native double getTotalWait(long handle);

	private native double getTotalViolation(long handle);

	private native double[] getTotalCosts(long handle, String[] names);

	private native RouteDirection[] getDirections(long handle);

	private native byte[] getRoute(long handle);

	private native SolveCondition[] getConditions(long handle);

	private native byte[] getEnvelope(long handle);

	private native void dispose(long handle);

	RouteResult() {
	}

	/**
	 * The handle is disposed at the end of this constructor, so it must not be used afterwards.
	 * params must be a LocalRouteParameters whenever any return-stops or return-barriers flag is
	 * set, because those branches cast it.
	 */
	RouteResult(long handle, RouteParameters params) {
		Route r = new Route();
		// Insertion-ordered route attributes.
		Map<String, Object> routeAttributes = new LinkedHashMap<String, Object>();

		// Both the envelope and the route polyline come back as Esri shape byte buffers; the
		// envelope geometry is later cast to Envelope.
		byte[] envelopeBuffer = getEnvelope(handle);
		Geometry env = GeometryEngine.geometryFromEsriShape(envelopeBuffer,
				Geometry.Type.ENVELOPE);

		byte[] geomBuffer = getRoute(handle);
		Geometry geom = GeometryEngine.geometryFromEsriShape(geomBuffer,
				Geometry.Type.POLYLINE);

		RouteDirection[] dirs = getDirections(handle);

		//
		// Retrieve messages from the condition codes.
		//
		{
			// messages is only assigned when at least one condition comes back. Each non-null
			// condition can expand to several strings, and each string becomes its own NAMessage
			// with type code 50.
			SolveCondition[] conds = getConditions(handle);
			if (conds != null && conds.length > 0) {
				messages = new ArrayList<NAMessage>();
				for (SolveCondition cond : conds) {
					if (cond != null) {
						String[] sa = cond.getMessagesForCondition(params);
						if (sa != null) {
							for (String s : sa) {
								messages.add(new NAMessage(50, s));
							}
						}
					}
				}
			}
		}

		//
		// Costs
		//
		{
			// The impedance name goes last, and costs[i] pairs with names[i]. For example,
			// accumulate {"Miles"} with impedance "Minutes" gives the attributes Total_Miles and
			// Total_Minutes. The loop runs over costs.length, so costs must not be longer than
			// names.
			List<String> list = new ArrayList<String>(Arrays.asList(params
					.getAccumulateAttributeNames()));
			list.add(params.getImpedanceAttributeName());

			String[] names = list.toArray(new String[list.size()]);
			double[] costs = getTotalCosts(handle, names);
			for (int i = 0; i < costs.length; ++i) {
				routeAttributes.put("Total_" + names[i], costs[i]);
			}
		}

		// Violation and wait time for the impedance attribute.
		double violation = getTotalViolation(handle);
		double wait = getTotalWait(handle);
		// The keys carry the impedance name as a suffix; for an impedance of "Minutes" they become
		// TotalViolation_Minutes and TotalWait_Minutes.
		routeAttributes.put("TotalViolation_"
				+ params.getImpedanceAttributeName(), violation);
		routeAttributes.put("TotalWait_" + params.getImpedanceAttributeName(),
				wait);
		r.totalWaitTime = wait;
		r.totalViolationTime = violation;

		// Start and end time.
		routeAttributes.put("StartTime", getLocalStartTime(handle));
		routeAttributes.put("EndTime", getLocalEndTime(handle));

		// Total drive time, length.
		double totalDriveTime = 0, totalLength = 0;
		// Drive time and length are sums over the direction entries; with two entries of 3 and 4.5
		// minutes, totalDriveTime is 7.5. dirs must be non-null here.
		for (RouteDirection dir : dirs) {
			totalDriveTime += dir.getMinutes();
			totalLength += dir.getLength();
		}
		r.totalLength = totalLength;
		r.totalDriveTime = totalDriveTime;

		r.envelope = (Envelope) env;
		// totalStopTime is not assigned in this constructor, so it adds whatever the new Route
		// already holds.
		r.totalTime = r.totalDriveTime + r.totalStopTime + r.totalWaitTime;
		// The attribute map keeps insertion order: Total_* costs, then TotalViolation_*,
		// TotalWait_*, StartTime and EndTime.
		r.route = new Graphic(geom, null, routeAttributes);
		r.routingDirections = Arrays.asList(dirs);

		//
		// Stops.
		//
		if (params.isReturnStops()) {
			FeatureSet fs = new FeatureSet();
			// If cloning returns null, stops stays null even though it was requested. Otherwise
			// the set uses the parameters' output spatial reference.
			Graphic[] arr = ((LocalRouteParameters) params).cloneStops();
			if (arr != null) {
				fs.setGraphics(arr);
				fs.setSpatialReference(params.getOutSpatialReference());
				this.stops = fs;
			}
		}

		//
		// Pointbarriers
		//
		if (params.isReturnPointBarriers()) {
			// Fills the barrier fields inherited from NAResult, following the same clone-then-wrap
			// pattern as stops.
			FeatureSet fs = new FeatureSet();
			Graphic[] arr = ((LocalRouteParameters) params)
					.clonePointBarriers();
			if (arr != null) {
				fs.setGraphics(arr);
				fs.setSpatialReference(params.getOutSpatialReference());
				this.pointBarriers = fs;
			}
		}

		//
		// PolylineBarriers
		//
		if (params.isReturnPolylineBarriers()) {
			FeatureSet fs = new FeatureSet();
			Graphic[] arr = ((LocalRouteParameters) params)
					.clonePolylineBarriers();
			if (arr != null) {
				fs.setGraphics(arr);
				fs.setSpatialReference(params.getOutSpatialReference());
				this.polylineBarriers = fs;
			}
		}

		//
		// PolygonBarriers
		//
		if (params.isReturnPolygonBarriers()) {
			FeatureSet fs = new FeatureSet();
			Graphic[] arr = ((LocalRouteParameters) params)
					.clonePolygonBarriers();
			if (arr != null) {
				fs.setGraphics(arr);
				fs.setSpatialReference(params.getOutSpatialReference());
				this.polygonBarriers = fs;
			}
		}

		routes.add(r);

		// Runs last, after every native read, because each native call above needs the handle
		// still alive.
		dispose(handle);
	}

	/**
	 * The routes in the result. This is a list of <code>Route</code>
	 * containing just the <code>Route</code>.
	 * 
	 * @see Route
	 * @return The list of routes.
	 */
	public List<Route> getRoutes() {
		// The copy keeps callers from changing the internal list, but the Route objects themselves
		// are shared.
		return new ArrayList<Route>(routes);
	}

	/**
	 * Detail about the stops in the result.
	 * 
	 * @return The stops.
	 */
	public FeatureSet getStops() {
		// The returned set is new but shares the graphics and spatial reference taken from the
		// stored stops; it is null when no stops are held.
		FeatureSet fs;
		if (stops == null)
			fs = null;
		else {
			fs = new FeatureSet();
			fs.setGraphics(stops.getGraphics());
			fs.setSpatialReference(stops.getSpatialReference());
		}

		return fs;
	}

	/**
	 * Returns null when the parser is not at an object start. Otherwise each loop pass reads a
	 * field name and then advances onto its value.
	 */
	public static RouteResult fromJson(JsonParser jp) throws JsonParseException {
		RouteResult result = null;

		if (JsonGeneratorUtil.isObjectStart(jp)) {

			result = new RouteResult();
			Map<Integer, Route> routeHash = new HashMap<Integer, Route>();
			List<Graphic> routeGraphics = new ArrayList<Graphic>();

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				jp.nextToken();

				if ("directions".equals(name)) {
					if (jp.getCurrentToken() == JsonToken.START_ARRAY)
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							// Each array element becomes a Route holding its id, name, summary
							// totals, envelope and direction features.
							Route dir = new Route();

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								name = jp.getCurrentName();
								jp.nextToken();
								if ("routeId".equals(name))
									dir.routeID = jp.getIntValue();
								else if ("routeName".equals(name))
									dir.routeName = jp.getText();
								else if ("summary".equals(name)) {
									if (jp.getCurrentToken() == JsonToken.START_OBJECT)
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											name = jp.getCurrentName();
											jp.nextToken();
											if ("totalLength".equals(name))
												dir.totalLength = jp.getDoubleValue();
											else if ("totalTime".equals(name))
												dir.totalTime = jp.getDoubleValue();
											else if ("totalDriveTime"
													.equals(name))
												dir.totalDriveTime = jp
														.getDoubleValue();
											else if ("envelope".equals(name)) {
												if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
													dir.envelope = (Envelope) GeometryEngine
															.jsonToGeometry(jp)
															.getGeometry();
												}
											}
										}
								} else if ("features".equals(name))
									if (jp.getCurrentToken() == JsonToken.START_ARRAY)
										while (jp.nextToken() != JsonToken.END_ARRAY) {
											dir.routingDirections
													.add(RouteDirection
															.fromJson(jp));
										}
							}

							// The map is keyed by routeID, so a later entry with the same id
							// replaces an earlier one.
							routeHash.put(dir.routeID, dir);
						}
				} else if ("routes".equals(name)) {
					// The graphics are only collected here, because matching them to routes has to
					// wait until all of "directions" has been read.
					FeatureSet fs = FeatureSet.fromJson(jp, false, -1);
					for (Graphic g : fs.getGraphics()) {
						routeGraphics.add(g);
					}
				} else if ("stops".equals(name)) {
					result.stops = FeatureSet.fromJson(jp, false, -1);
				} else if ("barriers".equals(name)) {
					result.pointBarriers = FeatureSet.fromJson(jp, false, -1);
				} else if ("polylineBarriers".equals(name)) {
					result.polylineBarriers = FeatureSet
							.fromJson(jp, false, -1);
				} else if ("polygonBarriers".equals(name)) {
					result.polygonBarriers = FeatureSet.fromJson(jp, false, -1);
				} else if ("messages".equals(name)) {
					if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
						result.messages = new ArrayList<NAMessage>();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							NAMessage m = NAMessage.fromJson(jp);
							result.messages.add(m);
						}
					}
				} else {
					// Unrecognised keys are skipped together with any nested arrays or objects.
					jp.skipChildren();
				}
			}

			// Each route graphic is attached to the Route whose routeID equals the graphic's
			// ObjectID attribute. ObjectID must therefore hold an Integer.
			if (!routeHash.isEmpty())
				for (Graphic g : routeGraphics) {
					int routeid = (Integer) g.getAttributeValue("ObjectID");
					Route rr = routeHash.get(routeid);
					rr.route = g;
				}

			// Without directions, every route graphic becomes its own Route with only the graphic
			// set, in "routes" order. With directions, routes are added in HashMap iteration
			// order.
			if (routeHash.isEmpty()) {
				for (Graphic g : routeGraphics) {
					Route rr = new Route();
					rr.route = g;
					result.routes.add(rr);
				}
			} else {
				result.routes.addAll(routeHash.values());
			}

		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only routes and stops feed hashCode and equals; messages and barriers are ignored.
		result = prime * result + ((routes == null) ? 0 : routes.hashCode());
		result = prime * result + ((stops == null) ? 0 : stops.hashCode());
		return result;
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RouteResult other = (RouteResult) obj;
		if (routes == null) {
			if (other.routes != null)
				return false;
		} else if (!routes.equals(other.routes))
			return false;
		if (stops == null) {
			if (other.stops != null)
				return false;
		} else if (!stops.equals(other.stops))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The printed list is truncated to at most the first three routes.
		return "RouteResult [routes="
				+ (routes != null ? routes.subList(0,
						Math.min(routes.size(), 3)) : null) + ", stops="
				+ stops + "]";
	}

	/**
	 * Forwards the same attribute names and conversion factors to every held Route.
	 */
	void updateConvenience(String accumulateAttributeForTime, String accumulateAttributeForMiles, double toMinutes,
			double toMiles, double toKilometers) {
		for (Route r : routes) {
			r.updateConvenience(accumulateAttributeForTime, accumulateAttributeForMiles, toMinutes, toMiles, toKilometers);
		}
	}

}
