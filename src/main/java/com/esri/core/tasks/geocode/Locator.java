/*
 * Defines the geocoding operations (address geocode, text find, reverse geocode, batch geocode and
 * suggest) as abstract blocking methods for subclasses to implement, with static factories that
 * build online or local locators. Each asynchronous overload wraps the matching blocking call in a
 * Callable, submits it to a shared executor and returns the Future. The worker reports the outcome
 * to an optional CallbackListener and also returns it through the Future. The two static helpers,
 * findLocation and findAddress, build a find or reverse-geocode request for a plain text or
 * latitude/longitude query and run it on a separate fixed pool.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

/**
 * The Locator class is a locator service for geocoding operations.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
abstract public class Locator
{
	// Package-private, so only classes in this package can subclass Locator; other callers get
	// instances from the static factory methods below.
	Locator() {}

  // Builds an online locator with no URL argument, so the endpoint is whatever OnlineLocator's
  // no-argument constructor chooses.
  public static Locator createOnlineLocator()
  {
    return new OnlineLocator();
  }

  public static Locator createOnlineLocator(String url)
  {
    return new OnlineLocator(url);
  }

  // The credentials are handed to OnlineLocator as given, for use with a secured locator service.
  public static Locator createOnlineLocator(String url, UserCredentials credentials)
  {
    return new OnlineLocator(url, credentials);
  }

  // Builds a locator backed by a local locator service at the given URL; the second overload also
  // passes LocatorSettings.
  public static Locator createLocalLocator(String localLocatorServiceUrl) {
    return new LocalLocator(localLocatorServiceUrl);
  }

  public static Locator createLocalLocator(String localLocatorServiceUrl, LocatorSettings settings) {
    return new LocalLocator(localLocatorServiceUrl, settings);
  }

	abstract public String getUrl();

	abstract public LocatorServiceInfo getInfo() throws JsonParseException;

	// The abstract synchronous methods block the calling thread and declare JsonParseException;
	// every async overload below delegates to one of them on a pool thread.
	abstract public List<LocatorGeocodeResult> geocode(
			Map<String, String> address, List<String> outFields)
			throws JsonParseException;

	abstract public List<LocatorGeocodeResult> geocode(
			Map<String, String> address, List<String> outFields,
			SpatialReference outSR) throws JsonParseException;

	abstract public List<LocatorGeocodeResult> geocode(
			LocatorGeocodeParameters geocodeParams) throws JsonParseException;

	public Future<List<LocatorGeocodeResult>> geocode(
			final Map<String, String> addressFields,
			final List<String> outFields,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Same worker shape as the other async overloads: run the blocking call, notify the
		// callback, and return the result so Future.get also sees it.
		Callable<List<LocatorGeocodeResult>> worker = new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> result = null;
				try {
					result = geocode(addressFields, outFields);
					// If the pool thread was interrupted, for example by Future.cancel(true), the
					// success callback is skipped, but the result is still returned to the Future.
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					// Every Exception is caught here, so Future.get yields null instead of
					// throwing an ExecutionException, and the error reaches the caller only
					// through onError; a null callback leaves the failure silent.
					if (callback != null) {
						callback.onError(e);
					}
				}
				// Null whenever the blocking call threw, because result keeps its initial value.
				return result;
			}
		};

		// SharedExecutors.configuredPool is static and shared by all Locator instances, so many
		// concurrent requests queue behind one another in the same pool.
		return SharedExecutors.configuredPool.submit(worker);
	}

	public Future<List<LocatorGeocodeResult>> geocode(
			final Map<String, String> addressFields,
			final List<String> outFields, final SpatialReference outSR,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		Callable<List<LocatorGeocodeResult>> worker = new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> result = null;
				try {
					// The output spatial reference is passed unchanged to the three-argument
					// blocking geocode.
					result = geocode(addressFields, outFields, outSR);
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
				return result;
			}
		};

		return SharedExecutors.configuredPool.submit(worker);
	}

	public Future<List<LocatorGeocodeResult>> geocode(
			final LocatorGeocodeParameters geocodeParams,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		Callable<List<LocatorGeocodeResult>> worker = new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> result = null;
				try {
					// Delegates with the parameter object, whose address fields, extent and
					// spatial references are read by the subclass implementation.
					result = geocode(geocodeParams);
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
						callback.onCallback(result);
					}
				}
				return result;
			}
		};

		return SharedExecutors.configuredPool.submit(worker);
	}

	/**
	 * Performs Text Search of locations
	 * 
	 * @param params
	 *          An object containing the parameters for the find operation.
	 */

	abstract public List<LocatorGeocodeResult> find(LocatorFindParameters params) throws JsonParseException;

	/**
	 * Performs Text Search for locations asynchronously
	 * 
	 * @param findParams
	 *          An object containing the parameters for the find operation.
	 * @param callback The callback that will be called once parsing is finished. It is
	 *           called with the parsed result as the argument.
	 */

	public Future<List<LocatorGeocodeResult>> find(
			final LocatorFindParameters findParams,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		// Async wrapper for the text search taking LocatorFindParameters; the result list and
		// failure handling match the geocode overloads.
		Callable<List<LocatorGeocodeResult>> worker = new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> result = null;
				try {
					result = find(findParams);
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
				return result;
			}
		};

		return SharedExecutors.configuredPool.submit(worker);
	}

	abstract public LocatorReverseGeocodeResult reverseGeocode(
			Point featurePoint, double searchDistance);

	abstract public LocatorReverseGeocodeResult reverseGeocode(
			Point featurePoint, double searchDistance, SpatialReference inSR,
			SpatialReference outSR);

	public Future<LocatorReverseGeocodeResult> reverseGeocode(
			final Point featurePoint, final double searchDistance,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		Callable<LocatorReverseGeocodeResult> worker = new Callable<LocatorReverseGeocodeResult>() {
			public LocatorReverseGeocodeResult call() {
				LocatorReverseGeocodeResult result = null;
				try {
					// Uses the two-argument reverseGeocode, so no input or output spatial
					// reference is supplied here.
					result = reverseGeocode(featurePoint, searchDistance);
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
				return result;
			}
		};

		return SharedExecutors.configuredPool.submit(worker);
	}

	public Future<LocatorReverseGeocodeResult> reverseGeocode(
			final Point featurePoint, final double searchDistance,
			final SpatialReference inSR, final SpatialReference outSR,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		Callable<LocatorReverseGeocodeResult> worker = new Callable<LocatorReverseGeocodeResult>() {
			public LocatorReverseGeocodeResult call() {
				LocatorReverseGeocodeResult result = null;
				try {
					// Passes both spatial references through; inSR describes featurePoint and
					// outSR the returned location.
					result = reverseGeocode(featurePoint, searchDistance, inSR,
							outSR);
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
				return result;
			}
		};

		return SharedExecutors.configuredPool.submit(worker);
	}

	abstract public BatchGeocodeResult batchGeocode(
			List<Map<String, String>> addresses, SpatialReference outSR)
			throws JsonParseException;

	public Future<BatchGeocodeResult> batchGeocode(
			final List<Map<String, String>> addresses,
			final SpatialReference outSR,
			final CallbackListener<BatchGeocodeResult> callback) {
		Callable<BatchGeocodeResult> worker = new Callable<BatchGeocodeResult>() {
			public BatchGeocodeResult call() {
				BatchGeocodeResult result = null;
				try {
					// All addresses go to one batchGeocode call, so one exception fails the whole
					// batch and the Future returns null.
					result = batchGeocode(addresses, outSR);
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
				return result;
			}
		};

		return SharedExecutors.configuredPool.submit(worker);
	}

	abstract public List<LocatorGeocodeResult> find(
			LocatorSuggestionResult suggestionResult, int maxLocations,
			List<String> outFields, SpatialReference outSR)
			throws JsonParseException;

	public Future<List<LocatorGeocodeResult>> find(
			final LocatorSuggestionResult suggestResult,
			final int maxLocations, final List<String> outFields,
			final SpatialReference outSR,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		Callable<List<LocatorGeocodeResult>> worker = new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> result = null;
				try {
					// Resolves a suggestion into full results, capped by maxLocations and carrying
					// outFields and outSR.
					result = find(suggestResult, maxLocations, outFields, outSR);
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
						callback.onCallback(result);
					}
				}
				return result;
			}
		};

		return SharedExecutors.configuredPool.submit(worker);
	}

	abstract public List<LocatorSuggestionResult> suggest(
			LocatorSuggestionParameters suggestParams);

	public Future<List<LocatorSuggestionResult>> suggest(
			final LocatorSuggestionParameters suggestParams,
			final CallbackListener<List<LocatorSuggestionResult>> callback) {
		Callable<List<LocatorSuggestionResult>> worker = new Callable<List<LocatorSuggestionResult>>() {
			public List<LocatorSuggestionResult> call() {
				List<LocatorSuggestionResult> result = null;
				try {
					// The suggestions list comes back through both the callback and the Future.
					result = suggest(suggestParams);
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
						callback.onCallback(result);
					}
				}
				return result;
			}
		};

		return SharedExecutors.configuredPool.submit(worker);
	}

	/**
	 * Does the location find.
	 * 
	 * @param toLocation
	 *            The location to find.
	 * @param locatorService
	 *            The locator service to use.
	 * @param callback
	 *            The callback indicating completion. (optional)
	 * @return The future
	 */
	public static Future<List<LocatorGeocodeResult>> findLocation(
			final String toLocation, final Locator locatorService,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		Callable<List<LocatorGeocodeResult>> worker = new Callable<List<LocatorGeocodeResult>>() {
			@Override
			public final List<LocatorGeocodeResult> call() {
				// With a null locatorService, a new default online locator is created inside the
				// worker thread on every call, never shared between calls.
				Locator locator = locatorService == null ? Locator
						.createOnlineLocator() : locatorService;
				List<LocatorGeocodeResult> result = null;
				try {
					LocatorFindParameters params = new LocatorFindParameters(
							toLocation);
					// request geometry in gcs
					params.setOutSR(SpatialReference.create(4326));

					// The text search carries only the query text and the output spatial
					// reference; maxLocations stays at the LocatorFindParameters default.
					result = locator.find(params);

					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
				return result;
			}
		};

		// Static helpers submit to SharedExecutors.fixedPool, not the configuredPool used by the
		// instance overloads.
		return SharedExecutors.fixedPool.submit(worker);
	}

	// The searchDistance that findAddress passes to reverseGeocode.
	private static final int TOLERANCE = 100;

	/**
	 * Does the reverse geocode find.
	 * 
	 * @param latitude
	 *            The latitude of the input point.
	 * @param longitude
	 *            The longitude of the input point.
	 * @param locatorService
	 *            The locator service to use.
	 * @param callback
	 *            The callback indicating completion. (optional)
	 * @return The future
	 */
	public static Future<LocatorReverseGeocodeResult> findAddress(
			final double latitude, final double longitude,
			final Locator locatorService,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {

		Callable<LocatorReverseGeocodeResult> worker = new Callable<LocatorReverseGeocodeResult>() {
			@Override
			public final LocatorReverseGeocodeResult call() {
				Locator locator = locatorService == null ? Locator
						.createOnlineLocator() : locatorService;
				LocatorReverseGeocodeResult address = null;
				try {
					// The same spatial reference is used for input and output, so the returned
					// location is in the same coordinate system as the latitude and longitude
					// given.
					SpatialReference sr = SpatialReference.create(4326);

					// Point takes x first, so longitude comes before latitude: findAddress(34.05,
					// -118.24, ...) builds Point(-118.24, 34.05).
					Point point = new Point(longitude, latitude);
					address = locator.reverseGeocode(point, TOLERANCE, sr, sr);

					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(address);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
				return address;
			}
		};

		return SharedExecutors.fixedPool.submit(worker);
	}

	// Does nothing in this class; subclasses can override it to release resources.
	public void dispose() {
	}

}
