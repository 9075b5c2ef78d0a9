package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.na.ClosestFacilityServerParameters;
import com.esri.core.internal.tasks.na.ClosestFacilityServerTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

/**
 * The <code>ClosestFacilityTask</code> finds the closest facilities for
 * incidents using a <code>ClosestFacilityParameters</code> object. The
 * parameters contain information such as the facilities, incidents, and
 * impedance attribute. The <code>ClosestFacilityResult</code> contains routes,
 * facilities, and incident information.
 */
public class ClosestFacilityTask {
	UserCredentials credentials;
	String _url;
	private long mAttributeHelper = 0;
	private NetworkDescription mDescription = null;

	/**
	 * Constructs a <code>ClosestFacilityTask</code> task with the url to
	 * the network analysis service.
	 * 
	 * @param URL
	 *            The network analysis service URL.
	 */
	public ClosestFacilityTask(String URL) {
		_url = URL;
	}

	/**
	 * Creates a <code>ClosestFacilityTask</code> with the given network
	 * service URL and credentials.
	 * 
	 * @param url
	 *            URL of the network service.
	 * @param credentials
	 *            User credentials, copied if not null.
	 */
	public ClosestFacilityTask(String url, UserCredentials credentials) {
		_url = url;
		this.credentials = credentials != null ? credentials.getCopy() : null;
	}

	/**
	 * Returns the default parameters for the closest facility task, as
	 * provided by the service.
	 * 
	 * @return The default parameters.
	 * @throws JsonParseException
	 */
	public ClosestFacilityParameters getDefaultParameters()
			throws JsonParseException {
		ClosestFacilityServerTask clpTask = new ClosestFacilityServerTask(null, _url, credentials);

		ClosestFacilityParameters defaultParams = new ClosestFacilityParameters();
		defaultParams._params = clpTask.fetchDefaultParameters();
		return defaultParams;
	}

	/**
	 * Solves the closest facility problem in the current thread, which blocks
	 * until the operation is complete.
	 * 
	 * @param params
	 *            The parameters that configure the solve operation, such as
	 *            direction of travel, impedance to minimize, etc.
	 * @return The result of the operation, including all routes, facilities,
	 *         and incidents.
	 * @throws JsonParseException
	 */
	public ClosestFacilityResult solve(ClosestFacilityParameters params)
			throws JsonParseException {
		// The impedance and accumulate attributes are rewritten via the helper before executing.
		// The output slots hold the rewritten impedance and two attribute names later passed to
		// updateConvenience, and the weights are the factors used there. All three weights start
		// at 1.0.
		ClosestFacilityServerParameters realparams = params.getParams();
		ClosestFacilityServerTask clpTask = new ClosestFacilityServerTask(realparams, _url, credentials);

		initializeHelper();

		String[] output = new String[3];
		double[] weights = { 1.0, 1.0, 1.0 };

		String[] result = LocalRouteTask.augmentAttributes(mAttributeHelper,
				params.getImpedanceAttributeName(), params
						.getAccumulateAttributeNames(), output, weights);
		// The parameters are only rewritten when the helper returns both an impedance and an
		// accumulate list; otherwise the caller's values go out unchanged. The rewrite mutates the
		// caller's params object.
		if (output[0] != null && result != null) {
			params.setImpedanceAttributeName(output[0]);
			params.setAccumulateAttributeNames(result);
		}

		ClosestFacilityResult cfResult = clpTask.execute();
		List<Route> routes = cfResult.getRoutes();
		// Sets convenience values on the same Route objects the result holds, since getRoutes
		// copies only the list.
		for (Route route : routes) {
			route.updateConvenience(output[1], output[2], weights[0],
					weights[1], weights[2]);
		}
		return cfResult;
	}

	/**
	 * Asynchronously performs {@link ClosestFacilityTask#solve(ClosestFacilityParameters)}
	 * on a background thread. This method returns immediately.
	 * 
	 * @param cfp
	 *            The parameters that configure the solve operation, such as
	 *            direction of travel, impedance to minimize, etc.
	 * @param callback
	 *            The callback that is invoked on the background thread with the
	 *            result when the solve operation is complete, or with the error.
	 * @return A {@link Future} representing pending completion of the task.
	 */
	public Future<ClosestFacilityResult> solve(final ClosestFacilityParameters cfp, final CallbackListener<ClosestFacilityResult> callback) {
		return SharedExecutors.configuredPool.submit(new Callable<ClosestFacilityResult>() {
			@Override
			public ClosestFacilityResult call() {
				ClosestFacilityResult result = null;
				try
				{
					result = ClosestFacilityTask.this.solve(cfp);
					// Skips the success callback if the worker thread was interrupted, for example
					// by cancelling the Future; the result is still returned.
					if (!Thread.currentThread().isInterrupted() && callback != null)
						callback.onCallback(result);
				}
				catch (Exception e)
				{
					if (callback != null)
						callback.onError(e);
				}
				return result;
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		LocalRouteTask.releaseAttributeHelper(mAttributeHelper);
		mAttributeHelper = 0;
		super.finalize();
	}

	/**
	 * Runs only while mDescription is null, so the network description is fetched once per task.
	 * This check is not synchronized, so concurrent first solves can each fetch and create a
	 * helper.
	 */
	private void initializeHelper() {
		if (mDescription == null) {
			ClosestFacilityServerTask rTask = new ClosestFacilityServerTask(null, _url, credentials);
			mDescription = rTask.fetchNetworkDescription();

			List<CostAttribute> attributes = mDescription.getCostAttributes();
			String[] attrNames = new String[attributes.size()];
			String[] attrUnits = new String[attributes.size()];
			for (int i = 0; i < attributes.size(); i++) {
				attrNames[i] = attributes.get(i).getName();
				// Passes the enum constant name (such as MILES), not the service string, to the
				// native helper.
				attrUnits[i] = attributes.get(i).getUnits().name();
			}
			mAttributeHelper = LocalRouteTask.createAttributeHelper(0, attrNames,
					attrUnits, mDescription.mDefaultImpedance,
					mDescription.mDefaultAccumulates.toArray(new String[mDescription.mDefaultAccumulates.size()]),
					mDescription.mDefaultDirectionsTimeAttribute);
		}
	}
}
