package com.esri.core.tasks.na;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

public abstract class RouteTask
{
	RouteTask()
	{

	}

	/**
	 * Free all resources related with this route task.<br>
	 */
	public void dispose()
	{
	}

	/**
	 * Creates a route task backed by an online route service.
	 * 
	 * @param url
	 *            The URL of the route service
	 * @param credentials
	 *            The credentials to log into the service.
	 * @return a route task instance
	 */
	public static RouteTask createOnlineRouteTask(String url, UserCredentials credentials)
	{
		return new OnlineRouteTask(url, credentials);
	}

	/**
	 * Creates a route task backed by local network data.
	 * 
	 * @param localDataPath
	 *            The path of the local network data
	 * @param descriptionFileDir
	 *            the location of the network description
	 * @return a route task instance
	 */
	public static RouteTask createLocalRouteTask(String localDataPath, String descriptionFileDir)
	{
		return new LocalRouteTask(localDataPath, descriptionFileDir);
	}

	/**
	 * Asynchronously calculates a route with the specified parameters.
	 * 
	 * @param params
	 *            the parameters by which to calculate the route.
	 * @param callback
	 *            the callback to execute after task complete. This is used
	 *            only when invoked asynchronously .
	 * @return A Future that can be used to check status and to cancel the task.
	 */
	public Future<RouteResult> solve(final RouteParameters params,
			final CallbackListener<RouteResult> callback)
	{
		// Local tasks run on a single-thread pool, so local solves never run concurrently; online
		// tasks use the shared configured pool.
		return (this instanceof LocalRouteTask ? SharedExecutors.singleThreadPool
				: SharedExecutors.configuredPool).submit(new Callable<RouteResult>()
		{

			public RouteResult call()
			{
				RouteResult result = null;
				try
				{
					result = solve(params);
					// The callback is skipped if the worker thread was interrupted, e.g. by
					// cancelling the Future.
					if (!Thread.currentThread().isInterrupted())
					{
						if (callback != null)
						{
							callback.onCallback(result);
						}
					}
				}
				catch (Exception e)
				{
					if (callback != null)
					{
						callback.onError(e);
					}
				}
				return result;
			}
		});
	}

	/**
	 * Convenience solve: starts from the service defaults and asks only for routes and directions,
	 * returning the first route or null.
	 */
	Route solve(List<Graphic> graphics, SpatialReference sr) throws JsonParseException
	{
		RouteParameters routeParams = this.retrieveDefaultRouteTaskParameters();
		NAFeaturesAsFeature nafs = new NAFeaturesAsFeature(graphics);
		// The spatial reference is applied to both the input stops and the output so results come
		// back in the caller's coordinates.
		if (sr != null)
		{
			nafs.setSpatialReference(sr);
			routeParams.setOutSpatialReference(sr);
		}
		
		routeParams.setStops(nafs);
		routeParams.setReturnStops(false);
		routeParams.setReturnPointBarriers(false);
		routeParams.setReturnPolygonBarriers(false);
		routeParams.setReturnPolylineBarriers(false);
		routeParams.setReturnRoutes(true);
		routeParams.setReturnDirections(true);

		RouteResult rr = this.solve(routeParams);
		List<Route> routes = rr.getRoutes();
		return routes.size() > 0 ? routes.get(0) : null;
	}

	Future<Route> solve(final List<Graphic> graphics, final SpatialReference sr,
			final CallbackListener<Route> callback)
	{
		return (this instanceof LocalRouteTask ? SharedExecutors.singleThreadPool
				: SharedExecutors.configuredPool).submit(new Callable<Route>()
		{
			public Route call()
			{
				Route r = null;
				try
				{
					r = solve(graphics, sr);
					if (!Thread.currentThread().isInterrupted())
					{
						if (callback != null)
						{
							callback.onCallback(r);
						}
					}
				}
				catch (Exception e)
				{
					if (callback != null)
					{
						callback.onError(e);
					}
				}
				return r;
			}
		});
	}

	Route solve(Point start, Point end, SpatialReference sr) throws JsonParseException
	{
		List<Graphic> graphics = new ArrayList<Graphic>();
		// Two stops in order, start then end.
		graphics.add(new StopGraphic(start));
		graphics.add(new StopGraphic(end));
		return solve(graphics, sr);
	}

	Future<Route> solve(final Point start, final Point end, final SpatialReference sr,
			final CallbackListener<Route> callback)
	{
		List<Graphic> graphics = new ArrayList<Graphic>();
		graphics.add(new StopGraphic(start));
		graphics.add(new StopGraphic(end));
		return solve(graphics, sr, callback);
	}

	/**
	 * Arguments are latitude/longitude style (Y before X) in WGS84; Point takes X first, hence the
	 * swapped order.
	 */
	Route solve(double startY, double startX, double endY,
			double endX) throws JsonParseException
	{
    return solve(new Point(startX, startY), new Point(endX, endY), 
        SpatialReference.create(SpatialReference.WKID_WGS84));
	}

	Future<Route> solve(final double startY, final double startX, final double endY,
			final double endX, final CallbackListener<Route> callback)
	{
		return solve(new Point(startX, startY), new Point(endX, endY), 
		    SpatialReference.create(SpatialReference.WKID_WGS84), callback);
	}

	/**
	 * Calculates a route with the specified parameters.
	 * 
	 * @throws JsonParseException
	 */
	abstract public RouteResult solve(RouteParameters params) throws JsonParseException;

	/**
	 * Returns the default parameters.
	 * 
	 * @return default parameters.
	 * @throws JsonParseException
	 */
	abstract public RouteParameters retrieveDefaultRouteTaskParameters() throws JsonParseException;

	/**
	 * Returns the NetworkDescription of the network behind this route task.
	 * 
	 * @return the NetworkDescription.
	 */
	abstract public NetworkDescription getNetworkDescription();
}
