package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseEditError;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.FeatureServiceInfoTask;
import com.esri.core.internal.tasks.ags.UploadContent;
import com.esri.core.internal.tasks.ags.UploadResult;
import com.esri.core.internal.tasks.ags.UploadTask;
import com.esri.core.internal.tasks.geodatabase.GeodatabaseInfoTask;
import com.esri.core.internal.tasks.geodatabase.GenerateReplicaTask;
import com.esri.core.internal.tasks.geodatabase.SyncReplicaTask;
import com.esri.core.internal.tasks.geodatabase.UnRegisterReplicaTask;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerError;
import com.esri.core.map.ServerFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Geodatabase sync task provides interface for geodatabase process on server. 
 * It manages generation of the offline geodatabase and synchronization of the offline geodatabase with the server.
 *
 */
public class GeodatabaseSyncTask {
	
	private static final String GEODATABASE_PATH_RECOVERY_FILENAME = "GeodatbasePath";
	private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";
	public static final String GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR = "GenerateGdbRequest";
	private static final String GEODATABASE_STATUS_RECOVERY_FILENAME = "GeodatabaseStatus";
	public static final String SYNC_GDB_REQUEST_RECOVERY_INFO_DIR = "SyncGdbRequest";
	private static final String SYNC_PROCESS_RECOVERY_FILENAME = "SyncProcessRecoveryInfo";

	// The base ags url
	private String _serviceUrl;
	// Client credentials for the request
	private UserCredentials _credentials;
	private String _recoveryDir;

	// Constructor
	public GeodatabaseSyncTask(String serviceUrl, UserCredentials credentials) {
		_serviceUrl = serviceUrl;
		_credentials = credentials;
	}

	/**
	 * Asynchronously create a local offline geodatabase file on the disk. Once the server job for generating the geodatabase has been submitted, the specified {@link GeodatabaseStatusCallback} receives status updates.
	 * @param parameters Geodatabase generation parameters.
	 * @param geodatabasePath Local path of the output geodatabase file.
	 * @param useCachedJob Specifies if permission is granted to look for an exisiting job for throughput improvement.
	 * @param statusCallback This callback is set here. Used to report status of the job submitted to the server.
	 * @param geodatabaseResponseCallback This callback is set here.  Reporting server failures as well as getting the returned geodatabase path.
	 * @return Future containing the path of the downloaded geodatabase.
	 */
	public Future<String> generateGeodatabase(
			GenerateGeodatabaseParameters parameters,
			String geodatabasePath,
			boolean useCachedJob,
			GeodatabaseStatusCallback statusCallback,
			CallbackListener<String> geodatabaseResponseCallback) { 
		if (_recoveryDir == null) {
			// The recovery root is fixed by the first call only; later calls keep using this
			// directory even when their output path lies elsewhere.
			_recoveryDir = new File(geodatabasePath).getParent();
		}
		// The directory name depends on the parameters' hash code and the service URL's hash code,
		// so equal requests to the same service share one recovery directory.
		File recoveryInfoDir = generateRecoveryDirectoryName(parameters);
		return generateGeodatabase(parameters, geodatabasePath, useCachedJob,
				statusCallback, geodatabaseResponseCallback, recoveryInfoDir);
	}

	/**
	 * Asynchronously create a local offline geodatabase file on the disk. Once the server job for generating the geodatabase has been submitted, the specified {@link GeodatabaseStatusCallback} receives status updates.
	 * @param params Geodatabase generation parameters.
	 * @param geodatabasePath Local path of the output geodatabase file.
	 * @param useCachedJob Specifies if permission is granted to look for an existing job for throughput improvement.
	 * @param statusCallback This callback is set here. Used to report status of the job submitted to the server.
	 * @param geodatabaseResponseCallback This callback is set here.  Reporting server failures as well as getting the returned geodatabase path.
	 * @param recoveryInfoFilesDir Directory holding the recovery files; if null, it is derived from the parameters
	 * @return Future containing the path of the downloaded geodatabase.
	 */
	private Future<String> generateGeodatabase(
			final GenerateGeodatabaseParameters params,
			final String geodatabasePath,
			final boolean useCachedJob,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<String> geodatabaseResponseCallback,
			final File recoveryInfoFilesDir) {
		Future<String> future = SharedExecutors.fixedPool.submit(new Callable<String>() {

			@Override
			public String call() throws IOException {
				// Check request recovery info for partial result
				String finalGeodatabasePath = null;
				// The public entry point always passes a directory, so the fallback here only
				// matters for other callers passing null.
				File requestRecoveryInfo = recoveryInfoFilesDir == null ? generateRecoveryDirectoryName(params)
						: recoveryInfoFilesDir;
				boolean resubmit = true;
				GeodatabaseStatusInfo statusResponse = null;
				File recoveryInfoFile = new File(requestRecoveryInfo, GEODATABASE_STATUS_RECOVERY_FILENAME);
				if (recoveryInfoFile.exists()) {
					// A failure happened in the past; see if we can recover
					// from it
					if (useCachedJob) {
						FileInputStream fis = new FileInputStream(
								recoveryInfoFile);
						JsonParser parser = JsonGeneratorUtil.createParser(fis);
						statusResponse = GeodatabaseStatusInfo
								.fromJson(parser, null);
						fis.close();
						com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status status = statusResponse
								.getStatus();
						// Only a failed job is submitted again
						if (GeodatabaseStatusInfo.Status.FAILED != status
								&& GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS != status) {
							// A stored job that is pending or succeeded is polled again instead of
							// resubmitted, so an interrupted generate resumes the same server job.
							resubmit = false;
						}
					} else {
						// Clean up the stale request info
						cleanupRecoveryInfo(recoveryInfoFilesDir);
					}
				}

				if (resubmit) {
					/* Before we can process the job, we need to submit the
					 * generate geodatabase task to the server and save the returned
					 * status info (which contains job and status ids) in the task listener. */
					final File localRecoveryInfoFilesDir = requestRecoveryInfo;
					statusResponse = submitGenerateGeodatabaseJobInternal(
							params, new CallbackListener<GeodatabaseStatusInfo>() {

								@Override
								public void onCallback(GeodatabaseStatusInfo response) {
									// The status, parameters and output path are written as soon
									// as the server accepts the job, so a later call with equal
									// parameters can find and resume it.
									generateGdbRequestRecoveryInfo(localRecoveryInfoFilesDir, params, response, geodatabasePath);
								}

								@Override
								public void onError(Throwable error) {
									if (geodatabaseResponseCallback != null) {
										geodatabaseResponseCallback.onError(error);
									}
								}
							});
				}

				/* Once the generate geodatabase job has been submitted, we can
				 * poll the server and fetch the result when the server job
				 * has completed successfully. */
				PollAndFetchGeodatabaseTask pollAndFetchGeodatabaseTask = new PollAndFetchGeodatabaseTask(
						statusResponse, _credentials);
				// The task uses two different callbacks that can be set here.
				pollAndFetchGeodatabaseTask.setStatusCallback(statusCallback,
						geodatabaseResponseCallback);

				// An interrupt before polling skips polling and download, and the future then
				// yields null.
				if (!Thread.currentThread().isInterrupted()) {
					ServerFile tempFile = pollAndFetchGeodatabaseTask.call();

					// get the status from the pollAndFetchTask
					GeodatabaseStatusInfo status = pollAndFetchGeodatabaseTask.getStatus();

					//  check if the job succeeded and then download the geodatabase file using the ServerFile object
					if (status.succeeded()) {
						finalGeodatabasePath = downloadGeodatabase(
								geodatabasePath, statusResponse != null ? statusResponse.getJobId() : null, statusCallback,
										geodatabaseResponseCallback, tempFile);

						// Remove the recovery info once the geodatabase is in place
						if (new File(finalGeodatabasePath).exists()) {
							// Recovery files are deleted only once the output file exists; if the
							// download or rename left nothing at the path, the job can still be
							// resumed.
							cleanupRecoveryInfo(requestRecoveryInfo);
						}
					} else {
						// Server failed to generate gdb; don't delete info, keep for next time
						writeRecoveryFile(recoveryInfoFilesDir, status.toJson(), GEODATABASE_STATUS_RECOVERY_FILENAME);
						if (geodatabaseResponseCallback != null) {
							geodatabaseResponseCallback.onError(errorThrowable(status));
						}
					}
				}
				return finalGeodatabasePath;
			}
		});
		return future;
	}

	/**
	 * Asynchronously perform an offline sync with the hosted feature service. 
	 * Once the server job for synchronizing the geodatabase has been submitted, 
	 * the specified {@link GeodatabaseStatusCallback} receives status updates.
	 * @param parameters Geodatabase sync parameters.
	 * @param geodatabase Current geodatabase from the disk.
	 * @param statusCallback This callback is set here. Used to report status of the job submitted to the server.
	 * @param editErrsCallback This callback is set here. Used to report type and number of errors that occurred for each feature class.
	 */
	public Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncGeodatabase(
			SyncGeodatabaseParameters parameters, Geodatabase geodatabase,
			GeodatabaseStatusCallback statusCallback,
			CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> editErrsCallback) {
		// As with generation, the recovery root is set from the first geodatabase's parent folder
		// and reused afterwards.
		if (_recoveryDir == null) {
			_recoveryDir = new File(geodatabase.getPath()).getParent();
		}
		return submitSyncJobAndApplyResults(parameters, geodatabase,
				statusCallback, editErrsCallback,
				generateRecoveryDirectoryName(parameters));
	}

	/**
	 * Asynchronously perform an offline sync with the hosted feature service. 
	 * Once the server job for synchronizing the geodatabase has been submitted, 
	 * the specified {@link GeodatabaseStatusCallback} receives status updates.
	 * @param params Geodatabase sync parameters.
	 * @param geodatabase Current geodatabase from the disk.
	 * @param statusCallback This callback is set here. Used to report status of the job submitted to the server.
	 * @param editErrsCallback This callback is set here. Used to report type and number of errors that occurred for each feature class.
	 * @param recoveryInfoFilesDir Directory holding the recovery files; if null, it is derived from the parameters
	 */
	private Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> submitSyncJobAndApplyResults(
			final SyncGeodatabaseParameters params,
			final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> editErrsCallback,
			final File recoveryInfoFilesDir) {
		Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> future = SharedExecutors.fixedPool.submit(new Callable<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {

			@Override
			public Map<Integer, GeodatabaseFeatureTableEditErrors> call() throws IOException {
				Map<Integer, GeodatabaseFeatureTableEditErrors> finalEditErrors = null;

				// Check request recovery info for partial result
				File requestRecoveryInfoDir = recoveryInfoFilesDir == null ? generateRecoveryDirectoryName(params)
						: recoveryInfoFilesDir;
				// Create recovery info file to track progress of first step
				File recoveryInfoFile = new File(requestRecoveryInfoDir, SYNC_PROCESS_RECOVERY_FILENAME);
				// The path file is written only on the first attempt; on a retry the existing
				// progress file is read so finished steps are skipped.
				if (!recoveryInfoFile.exists()) {
					// Create recovery info
					generateGdbSyncRecoveryInfo(requestRecoveryInfoDir, params, geodatabase.getPath());
				}
				// This object records which sync steps are done (delta created, delta uploaded,
				// job submitted, upload acknowledged) so a retry resumes from the first step left
				// undone.
				final SyncProcessRecoveryInfo recoveryInfo = new SyncProcessRecoveryInfo(recoveryInfoFile);

				if (!Thread.currentThread().isInterrupted()) {
					// Submit the upload for geodatabase synchronization
					String syncUploadJobId = null;
					if (isNotDownloadOnly(params)) {
						syncUploadJobId = submitUploadForSyncJobInternal(
								geodatabase, params, new CallbackListener<String>() {

							@Override
							public void onCallback(String response) {
							}

							@Override
							public void onError(Throwable error) {
								if (editErrsCallback != null) {
									editErrsCallback.onError(error);
								}
							}
						}, recoveryInfo);
						// The upload helper returns this literal string on failure; the sync job
						// is then not submitted and the future yields null.
						if (syncUploadJobId != null
								&& syncUploadJobId.equals(SyncProcessRecoveryInfo.UPLOAD_FAILED)) {
							return finalEditErrors;
						}
					} else {
						// With nothing to upload the upload step is marked done with no upload id,
						// so the sync job is submitted as download only.
						recoveryInfo.setUploadClientDeltaDone(null);
					}
					if (!Thread.currentThread().isInterrupted()) {
						GeodatabaseStatusInfo syncDownloadcInfo = sumbitSyncJobInternal(
								syncUploadJobId, params,
								new CallbackListener<GeodatabaseStatusInfo>() {

							@Override
							public void onCallback(GeodatabaseStatusInfo response) {
							}

							@Override
							public void onError(Throwable error) {
								if (editErrsCallback != null) {
									editErrsCallback.onError(error);
								}
							}
						}, recoveryInfo);

						if (!Thread.currentThread().isInterrupted()) {
							PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> pollAndFetchGeodatabaseTask = new PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status>();
							pollAndFetchGeodatabaseTask.setCallbacks(
									statusCallback, editErrsCallback);
							// Poll every second until the sync job leaves the pending state
							GeodatabaseStatusInfo syncStatus = pollAndFetchGeodatabaseTask
									.poll(1000L,
											syncDownloadcInfo.getUpdateUrl(),
											_credentials,
											GeodatabaseStatusInfo.Status.PENDING,
											new GeodatabaseStatusPollHelper());

							if (!Thread.currentThread().isInterrupted()) {
								if (!syncStatus.succeeded()) {
									// If error just call callback with error and
									// return
									recoveryInfo.setSyncFailed();
									if (editErrsCallback != null) {
										editErrsCallback.onError(errorThrowable(syncStatus));
									}
								} else {
									// Fetch and apply the server delta
									finalEditErrors = fetchAndSyncServerDelta(
											params, syncStatus, statusCallback,
											new CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {

												@Override
												public void onCallback(
														Map<Integer, GeodatabaseFeatureTableEditErrors> response) {
													// Clean up the client delta and the recovery info
													String clientDeltaPath = recoveryInfo
															.getClientDeltaPath();
													// The client delta is removed only after the server
													// delta has been applied, because a retry before
													// then re-uploads this same file.
													if (clientDeltaPath != null) {
														File clientDelta = new File(
																clientDeltaPath);
														if (clientDelta.exists()) {
															clientDelta.delete();
														}
													}
													recoveryInfo
													.cleanupRecoveryInfo();	// All done
													if (null != editErrsCallback) {
														editErrsCallback
														.onCallback(response);
													}
												}

												@Override
												public void onError(
														Throwable error) {
													// surface error
													if (null != editErrsCallback) {
														editErrsCallback
														.onError(error);
													}
												}
											}, geodatabase, recoveryInfo);
								}
							}
						}
					}
				}
				return finalEditErrors;
			};
		});
		return future;
	}

	/**
	 * Convenience method to quickly get the service info of feature service from server.
	 * @return The feature service info containing more details about the feature service than the cached feature service info.
	 * @throws IOException
	 * @throws InvocationTargetException 
	 * @throws NoSuchMethodException 
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 */
	public FeatureServiceInfo fetchFeatureServiceInfo() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		FeatureServiceInfoTask fsiTask = new FeatureServiceInfoTask(_serviceUrl, _credentials);
		return fsiTask.fetchFeatureServiceInfo();
	}

	/**
	 * Asynchronously fetch the service info of feature service from server.
	 * @param callback 
	 * @return The feature service info containing more details about the feature service than the cached feature service info.
	 */
	public Future<FeatureServiceInfo> fetchFeatureServiceInfo(
			final CallbackListener<FeatureServiceInfo> callback) {

		FeatureServiceInfoTask task = new FeatureServiceInfoTask(_serviceUrl,
				_credentials, new TaskListener<FeatureServiceInfo>() {

					@Override
					public void onError(Throwable error) {
						if (callback != null) {
							callback.onError(error);
						}
					}

					@Override
					public void onCompletion(short flags,
							FeatureServiceInfo response) {
						if (callback != null) {
							callback.onCallback(response);
						}
					}
				});
		return SharedExecutors.fixedPool.submit(task);
	}

	/**
	 * Registers offline geodatabase to feature service for synchronization. 
	 * @param geodatabase Current geodatabase from the disk.
	 * @param statusCallback This callback is set here. Used to report status of the job submitted to the server.
	 * @param registerResponseCallback Used to report the result of the registration as a {@link GeodatabaseStatusInfo} object.
	 */
	public Future<GeodatabaseStatusInfo> registerGeodatabase(final Geodatabase geodatabase, 
			final GeodatabaseStatusCallback statusCallback, 
			final CallbackListener<GeodatabaseStatusInfo> registerResponseCallback) {
		Future<GeodatabaseStatusInfo> future = SharedExecutors.fixedPool.submit(new Callable<GeodatabaseStatusInfo>() {

			@Override
			public GeodatabaseStatusInfo call() {
				GeodatabaseStatusInfo generateGdbStatusInfo = null;
				if (geodatabase.isSyncEnabled()) {
					GenerateGeodatabaseParameters param = geodatabase.getRegisterParameters();
					generateGdbStatusInfo = submitGenerateGeodatabaseJobInternal(
							param, new CallbackListener<GeodatabaseStatusInfo>() {

								@Override
								public void onCallback(
										GeodatabaseStatusInfo response) {
									// Report the status of the submitted job
									if (statusCallback != null) {
										statusCallback.statusUpdated(response);
									}
								}

								@Override
								public void onError(Throwable error) {
								}
							});

					PollAndFetchGeodatabaseTask pollAndFetchGeodatabaseTask = new PollAndFetchGeodatabaseTask(
							generateGdbStatusInfo, _credentials);
					// The task uses two different callbacks that can be
					// set here.
					pollAndFetchGeodatabaseTask.setStatusCallback(statusCallback, registerResponseCallback);

					// Perform the task and get the task status, result
					pollAndFetchGeodatabaseTask.call();
					generateGdbStatusInfo = pollAndFetchGeodatabaseTask.getStatus();

					if (generateGdbStatusInfo.succeeded()) {
						GeodatabaseInfoTask geodatabaseInfoTask = new GeodatabaseInfoTask(
								generateGdbStatusInfo.getResultUrl(),
								_credentials);
						generateGdbStatusInfo = geodatabaseInfoTask
								.fetchGeodatabaseInfo();

						// Store the geodatabase id assigned by the server
						String geodatabaseId = generateGdbStatusInfo
								.getGeodatabaseId();
						// An empty or missing geodatabase id is reported as an error even though
						// the job itself succeeded.
						if (geodatabaseId != null && geodatabaseId.length() > 0) {
							SyncGeodatabaseParameters syncParams = geodatabase
									.getSyncParameters();
							syncParams.setGeodatabaseId(geodatabaseId);
							geodatabase.setSyncParameters(syncParams);
							// A null credentials object registers the geodatabase under an empty
							// user name.
							String userId = _credentials == null ? "" : _credentials.getUserName();

							// Re-register the local geodatabase under the new id
							geodatabase.reRegister(geodatabaseId, userId);
							if (registerResponseCallback != null) {
								registerResponseCallback.onCallback(generateGdbStatusInfo);
							}
						} else {
							if (registerResponseCallback != null) {
								registerResponseCallback.onError(errorThrowable(generateGdbStatusInfo));
							}
						}
					} else {
						if (registerResponseCallback != null) {
							registerResponseCallback.onError(errorThrowable(generateGdbStatusInfo));
						}
					}
				} 
				return generateGdbStatusInfo;
			}
		});

		return future;
	}

	/**
	 * Asynchronously unregister an existing geodatabase from feature service for synchronization. 
	 * @param geodatabase
	 * @param completedCallback This callback is set here. Used to report status of the job submitted to the server.
	 */
	public Future<GeodatabaseTaskResult> unregisterGeodatabase(Geodatabase geodatabase, CallbackListener<GeodatabaseTaskResult> completedCallback) {
		String geodatabaseId = geodatabase.getSyncParameters().getGeodatabaseId();
		return unregisterGeodatabase(geodatabaseId, completedCallback);
	}

	/**
	 * Asynchronously unregister an existing geodatabase from feature service for synchronization. 
	 * @param geodatabaseId
	 * @param completedCallback This callback is set here. Used to report status of the job submitted to the server.
	 */
	public Future<GeodatabaseTaskResult> unregisterGeodatabase(
			final String geodatabaseId, 
			final CallbackListener<GeodatabaseTaskResult> completedCallback) {

		Future<GeodatabaseTaskResult> future = SharedExecutors.fixedPool.submit(new Callable<GeodatabaseTaskResult>() {

			@Override
			public GeodatabaseTaskResult call() {

				// This creates the input parameters for unregistering the
				// geodatabase by using the specified geodatabase id.
				UnregisterGeodatabaseParams params = new UnregisterGeodatabaseParams(geodatabaseId);
				// Create an UnRegisterReplicaTask from the parameters.
				UnRegisterReplicaTask task = 
						new UnRegisterReplicaTask(params, _serviceUrl, _credentials, new TaskListener<GeodatabaseTaskResult>() {

							@Override
							public void onCompletion(
									short flags,
									GeodatabaseTaskResult result) {
								if (completedCallback != null) {
									completedCallback.onCallback(result);
								}
							}

							@Override
							public void onError(Throwable error) {
								if (completedCallback != null) {
									completedCallback.onError(error);
								}
							}
						});

				GeodatabaseTaskResult result = task.call();
				return result;
			}
		});
		return future;
	}

	private GeodatabaseStatusInfo submitGenerateGeodatabaseJobInternal(
			GenerateGeodatabaseParameters parameters,
			final CallbackListener<GeodatabaseStatusInfo> statusUrlCallback) {
		// Instatiate new geodatabase task with parameter and feature job
		// service url
		GenerateReplicaTask generateDbTask = new GenerateReplicaTask(
				parameters, _serviceUrl, _credentials, new TaskListener<String>() {
					private boolean _errored = false;

					@Override
					public void onError(Throwable error) {
						_errored = true;
						error.printStackTrace();
						if (statusUrlCallback != null) {
							statusUrlCallback.onError(error);
						}
					}

					@Override
					public void onCompletion(short flags, String response) {
						// A status is reported only for a successful completion (flags equal to ON_OK)
						// that followed no error.
						if (!_errored && flags == TaskListener.ON_OK
								&& statusUrlCallback != null) {
							statusUrlCallback.onCallback(new GeodatabaseStatusInfo(_serviceUrl, response));
						}
					}
				});
		String statusUrl = generateDbTask.call();
		// The status is built from the returned URL even when the task failed, so callers get a
		// status object rather than null.
		return new GeodatabaseStatusInfo(_serviceUrl, statusUrl);
	}

	/**
	 * Upload all incremental features as a storage file to server for sync.
	 * @param geodatabase Current geodatabase from the disk.
	 * @param parameters  Geodatabase sync parameters.
	 * @param syncUploadJobId This callback is set here. Used to report status of the job submitted to the server.
	 */
	private String submitUploadForSyncJobInternal(Geodatabase geodatabase,
			final SyncGeodatabaseParameters parameters,
			final CallbackListener<String> syncUploadJobId,
			final SyncProcessRecoveryInfo recoveryInfo) {
		String clientDeltaId = null;
		File gdbFile = new File(geodatabase.getPath());
		File gdbDir = gdbFile.getParentFile();
		/* We create a client_delta geodatabase that is used to store all edits
		 * that have been made to the geodatabase since the last sync. */
		File clientDeltaFile = new File(gdbDir, "client_delta_" + System.currentTimeMillis() + ".geodatabase");
		if (!Thread.currentThread().isInterrupted()) {
			// Check request recovery info for partial result to avoid
			// recreating the client_delta
			if (recoveryInfo == null || !recoveryInfo.createdClientDelta()) { // New delta file over upload
				// With no local edits no delta file is written, and the later exists check then
				// skips the upload.
				if (geodatabase.hasLocalEdits()) {
					try {
						geodatabase.setSyncParameters(parameters);
						geodatabase.createClientDelta(clientDeltaFile
								.getAbsolutePath());
					} catch (RuntimeException e) {
						if (syncUploadJobId != null) {
							syncUploadJobId.onError(e);
						}
						return SyncProcessRecoveryInfo.UPLOAD_FAILED;
					} catch (IOException e) {
						if (syncUploadJobId != null) {
							syncUploadJobId.onError(e);
						}
						return SyncProcessRecoveryInfo.UPLOAD_FAILED;
					}
				}
				// Record creation of client_delta
				if (recoveryInfo != null) {
					// The path is recorded even when no delta was written or creation failed; a
					// retry then finds no file and uploads nothing.
					recoveryInfo.setCreatedClientDelta(clientDeltaFile.getAbsolutePath());
				}
			} else { // Use existing local client_delta
				if (recoveryInfo != null) {
					clientDeltaFile = new File(recoveryInfo.getClientDeltaPath());
				}
			}

			if (!Thread.currentThread().isInterrupted()) {
				// Check request recovery info for partial result
				boolean uploadClientDelta = recoveryInfo == null || !recoveryInfo.uploadClientDeltaDone();
				// Use the UploadTask to upload the client_delta holding
				// all edits made to the gdb
				UploadTask uploadTask2 = null;
				if (uploadClientDelta && clientDeltaFile.exists()) {
					UploadContent source2 = new UploadContent(clientDeltaFile,
							"application/octet-stream");
					// Set up a task listener to listen for when the task has
					// succeeded or failed.
					uploadTask2 = new UploadTask(
							source2, _serviceUrl, _credentials,
							new TaskListener<UploadResult>() {
								private boolean _errored = false;

								@Override
								public void onError(Throwable error) {
									_errored = true;
									error.printStackTrace();
									if (syncUploadJobId != null) {
										syncUploadJobId.onError(error);
									}
								}

								@Override
								public void onCompletion(short flags,
										UploadResult response) {
									if (!_errored && syncUploadJobId != null) {
										syncUploadJobId
										.onCallback(response
												.getUploadId());
									}
								}
							});
				}
				if (!Thread.currentThread().isInterrupted()) {
					UploadResult uploadResult2 = null;
					// A delta uploaded by an earlier attempt is not sent again; its stored upload
					// id is reused.
					if (!uploadClientDelta) {
						if (recoveryInfo != null) {
							clientDeltaId = recoveryInfo.getUploadId();
						}
					} else {
						if (uploadTask2 != null) {
							uploadResult2 = uploadTask2.call();
							if (uploadResult2 != null) {
								if (!uploadResult2.isSuccessful()
										|| !uploadResult2.hasUploadId()) {
									// A result with no upload id counts as a failure, because the
									// sync job needs that id to find the client edits.
									return SyncProcessRecoveryInfo.UPLOAD_FAILED;
								}
								clientDeltaId = uploadResult2.getUploadId();
							} else {
								return SyncProcessRecoveryInfo.UPLOAD_FAILED;
							}
						}
						// Record that client_delta has been uploaded to server
						if (recoveryInfo != null && clientDeltaId != null) {
							recoveryInfo.setUploadClientDeltaDone(clientDeltaId);
						}
					}
				}
			}
		}
		return clientDeltaId;
	}

	private String downloadGeodatabase(String geodatabasePath, final String jobId,
			final GeodatabaseStatusCallback statusCallback,
			CallbackListener<String> geodatabaseStatusCallback,
			ServerFile tempFile) {
		if (!Thread.currentThread().isInterrupted()) {
			try {
				File destFile = new File(geodatabasePath);
				// Report download progress through the status callback
				if (statusCallback != null) {
					tempFile.setProgressListener(new ServerFile.ProgressListener() {

						@Override
						public void reportProgress(String pathId, long bytesRead,
								long totalBytes) {
							statusCallback.statusUpdated(new GeodatabaseStatusInfo(
									bytesRead,
									totalBytes,
									jobId));
						}
					});
				}
				// Download geodatabase to parent of output file
				tempFile.download(destFile.getParentFile());
				// An existing file at the target is deleted first because renameTo may not replace
				// an existing file on some platforms.
				if (destFile.exists()) {
					if (!destFile.delete()) {
						// If the old file cannot be removed, the downloaded file keeps its
						// temporary path and that path goes to the callback.
						geodatabasePath = tempFile.getPath();
						geodatabaseStatusCallback
						.onError(new RuntimeException("File " + destFile.getPath() + " already exists and could not be deleted."));
					}
				}
				// Rename to user specified output file name
				File newFile = new File(tempFile.getPath());
				if (!newFile.renameTo(destFile)) {
					if (geodatabaseStatusCallback != null) {
						geodatabasePath = tempFile.getPath();
						geodatabaseStatusCallback
						.onError(new RuntimeException("Failed to rename downloaded geodatabase file (" + geodatabasePath + ") to " + destFile.getPath() + "."));
					}
				}
				if (geodatabaseStatusCallback != null) {
					// The callback always gets the final path, whether it is the requested one or
					// the temporary one left after a failed rename.
					geodatabaseStatusCallback.onCallback(geodatabasePath);
				}
			} catch (IOException e) {
				if (geodatabaseStatusCallback != null) {
					geodatabaseStatusCallback.onError(e);
				}
			} catch (EsriSecurityException e) {
				if (geodatabaseStatusCallback != null) {
					geodatabaseStatusCallback.onError(e);
				}
			} catch (Exception e) {
				if (geodatabaseStatusCallback != null) {
					geodatabaseStatusCallback.onError(e);
				}
			}
		}
		return geodatabasePath;
	}

	private Map<Integer, GeodatabaseFeatureTableEditErrors> fetchAndSyncServerDelta(
			SyncGeodatabaseParameters parameters,
			final GeodatabaseStatusInfo startSyncStatusResponse,
			final GeodatabaseStatusCallback statusCallback,
			CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> editErrsCallback,
			Geodatabase geodatabase, SyncProcessRecoveryInfo recoveryInfo) throws IOException {
		JsonParser parser = null;
		Map<Integer, GeodatabaseFeatureTableEditErrors> editErrors = null;

		GeodatabaseStatusInfo syncStatusResponse = startSyncStatusResponse;

		// If sync status query isn't terminal, poll to get a terminal status
		if (!(GeodatabaseStatusInfo.Status.COMPLETED.equals(startSyncStatusResponse.getStatus())
				|| GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(startSyncStatusResponse.getStatus())
				|| GeodatabaseStatusInfo.Status.FAILED.equals(startSyncStatusResponse.getStatus()))) {
			PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> pollTask = new PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status>();
			if (statusCallback != null) {
				pollTask.setCallbacks(statusCallback, editErrsCallback);
			}
			syncStatusResponse = pollTask.poll(
					1000L,
					startSyncStatusResponse.getUpdateUrl(), 
					_credentials,
					GeodatabaseStatusInfo.Status.PENDING,
					new GeodatabaseStatusPollHelper());
			
			if (!syncStatusResponse.succeeded()) {
				if (editErrsCallback != null) {
					editErrsCallback.onError(errorThrowable(syncStatusResponse));
				}
			}
		}

		// Current sync parameters of the geodatabase
		SyncGeodatabaseParameters params = geodatabase.getSyncParameters();

		// If the sync completed, acknowledge the upload
		if ((recoveryInfo == null || !recoveryInfo.acknowledgedUpload())
				&& (GeodatabaseStatusInfo.Status.COMPLETED.equals(syncStatusResponse.getStatus()) 
						|| GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(syncStatusResponse.getStatus()))
						&& isNotDownloadOnly(parameters)) {
			try {
				if (!Thread.currentThread().isInterrupted()) {
					if (geodatabase.hasLocalEdits()) {
						// If there are any local edits, the geodatabase needs
						// to send an acknowledgement.
						geodatabase.acknowledgeUpload(params);
						// Acknowledging updates the stored sync parameters, so they are read again
						// before the server generations are written later.
						params = geodatabase.getSyncParameters();
					}
					if (recoveryInfo != null) {
						recoveryInfo.setAcknowledgedUpdload();
					}
				}
			} catch (RuntimeException e) {
				if (editErrsCallback != null) {
					editErrsCallback.onError(e);
				}
			}
		}

		if (!Thread.currentThread().isInterrupted()) {
			// Download and apply the server delta unless the sync reported no edits
			if (syncStatusResponse.getResponseType() != GeodatabaseStatusInfo.ResponseType.NO_EDITS) {
				ServerFile serverFile;
				File tmpDir;
				try {
					serverFile = new ServerFile(
							syncStatusResponse.getResultUrl());
					serverFile.setCredentials(_credentials);

					// Download and sync from local file
					tmpDir = new File(geodatabase.getPath())
					.getParentFile();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					if (editErrsCallback != null) {
						editErrsCallback.onError(e);
					}
					return editErrors;
				}
				try {
					// The temporary name is used only to reserve a unique directory: the file is
					// deleted and replaced with a directory of the same name.
					File srcFile = File.createTempFile("server_delta",
							"geodatabase", tmpDir);
					srcFile.delete();
					srcFile.mkdir();
					if (statusCallback != null) {
						serverFile.setProgressListener(new ServerFile.ProgressListener() {
							@Override
							public void reportProgress(String pathId,
									long bytesRead, long totalBytes) {
								statusCallback.statusUpdated(new GeodatabaseStatusInfo(bytesRead, totalBytes, startSyncStatusResponse != null ? startSyncStatusResponse.getJobId() : null));
							}
						});
					}
					// The delta is downloaded into the geodatabase's own folder, not into the
					// directory made above.
					File serverDeltaFile = serverFile.download(tmpDir);
					// The sync returns its edit errors as a JSON array string, read below into a
					// per-layer map.
					String errs = geodatabase.syncServerDelta(serverDeltaFile.getAbsolutePath());
					parser = JsonGeneratorUtil.createParser(errs);
					// Collect the edit errors reported by the sync, per layer
					editErrors = generateEditErrorsMap(parser);
					// Clean up the downloaded server delta
					if (serverDeltaFile.exists()) {
						serverDeltaFile.delete();
					}
					if (editErrsCallback != null) {
						editErrsCallback.onCallback(editErrors);
					}
				} catch (IOException e) {
					if (editErrsCallback != null) {
						e.printStackTrace();
						editErrsCallback.onError(e);
					}
				} catch (Exception e) {
					if (editErrsCallback != null) {
						e.printStackTrace();
						editErrsCallback.onError(e);
					}
				} finally {
					if (parser != null) {
						try {
							parser.close();
						} catch (MalformedURLException e) {
							e.printStackTrace();
							if (editErrsCallback != null) {
								editErrsCallback.onError(e);
							}
						}
					}
				}
				return editErrors;
			} else {
				try { // Update last sync id (server generation)
					// The geodatabase model stores one server generation; the per-layer model
					// updates only the layers the server reports.
					if (SyncModel.GEODATABASE.equals(params.getSyncModel())) {
						params.setGeodatabaseServerGen(syncStatusResponse.getReplicaServerGen());
					} else {
						Map<Integer, Long> serverGen = syncStatusResponse.getLayerServerGens();
						for (LayerSyncInfo lsi : params.getSyncLayers()) {
							Integer layerIdInt = new Integer(lsi.getLayerId());
							if (serverGen.containsKey(layerIdInt)) {
								lsi.setServerGen(serverGen.get(layerIdInt));
							}
						}
					}
					geodatabase.setSyncParameters(params);
				} catch (IOException e) {
					if (editErrsCallback != null) {
						editErrsCallback.onError(e);
					}
				} catch (Exception e) {
					if (editErrsCallback != null) {
						editErrsCallback.onError(e);
					}
				}

				// If there are no edits, the callback is invoked with null to
				// indicate that no edit errors were encountered
				if (editErrsCallback != null) {
					editErrsCallback.onCallback(null);
				}
			}
		}
		// The no-edits path and an interrupted thread both return null, while editErrsCallback got
		// null in the no-edits case.
		return null;
	}

	private Map<Integer, GeodatabaseFeatureTableEditErrors> generateEditErrorsMap(
			JsonParser parser) throws JsonParseException {
		Map<Integer, GeodatabaseFeatureTableEditErrors> editErrors = new HashMap<Integer, GeodatabaseFeatureTableEditErrors>();
		GeodatabaseFeatureTableEditErrors tableErrs;
		GeodatabaseEditError err;
		// The loop reads the parser up to the end of the top-level array; each object in it is one
		// edit error.
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				err = GeodatabaseEditError.fromJson(parser);
				if (err != null) {
					int layerId = err.getLayerId();
					tableErrs = editErrors.get(layerId);
					if (tableErrs == null) {
						tableErrs = new GeodatabaseFeatureTableEditErrors();
						editErrors.put(Integer.valueOf(layerId), tableErrs);
					}
					// Errors are split per layer into attachment errors and feature errors.
					if (err.isAttachment()) {
						tableErrs.addAttachmentError(err);
					} else if (err != null) {
						tableErrs.addFeatureError(err);
					}
				}
			}
		}
		return editErrors;
	}

	// True if anything is to be uploaded, i.e. some direction is not download only
	private boolean isNotDownloadOnly(SyncGeodatabaseParameters parameters) {
		// In the geodatabase model one direction covers every layer; otherwise a single layer that
		// is not download only is enough to upload.
		if (parameters.getSyncModel() == SyncModel.GEODATABASE) {
			return parameters.getSyncDirection() != SyncDirection.DOWNLOAD;
		} else {
			for (LayerSyncInfo layer : parameters.getSyncLayers()) {
				if (layer.getSyncDirection() != SyncDirection.DOWNLOAD) {
					return true;
				}
			}
			return false;
		}
	}

	private File generateRecoveryDirectoryName(
			GenerateGeodatabaseParameters requestParams) {
		File recoveryDirectory = new File(_recoveryDir, GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR);
		File recoveryName = new File(recoveryDirectory, 
				new Integer(requestParams.hashCode()).toString() + "_" + _serviceUrl.hashCode());
		/* It is not necessary to create any recovery files here as the consumer
		 * of the directory will by definition create these files. */
		return recoveryName;
	}

	private File generateRecoveryDirectoryName(
			SyncGeodatabaseParameters requestParams) {
		File recoveryDirectory = new File(_recoveryDir, SYNC_GDB_REQUEST_RECOVERY_INFO_DIR);
		// Sync recovery names use only the parameters' hash, so equal parameters against different
		// services share one directory.
		File recoveryName = new File(recoveryDirectory, 
				new Integer(requestParams.hashCode()).toString());
		/* It is not necessary to create any recovery files here as the consumer
		 * of the directory will by definition create these files. */
		return recoveryName;
	}

	private void generateGdbRequestRecoveryInfo(File requestRecoveryDir,
			GenerateGeodatabaseParameters params, GeodatabaseStatusInfo statusInfo, String geodatabasePath) {
		try {
			if (!requestRecoveryDir.exists()) {
				requestRecoveryDir.mkdirs();
			}

			// The status file is the one the generate path checks first to decide whether a job
			// can be resumed.
			writeRecoveryFile(requestRecoveryDir, statusInfo.toJson(), GEODATABASE_STATUS_RECOVERY_FILENAME);
			writeRecoveryFile(requestRecoveryDir, params.toJson(), REQUEST_PARAMETERS_RECOVERY_FILENAME);
			writeRecoveryFile(requestRecoveryDir, geodatabasePath, GEODATABASE_PATH_RECOVERY_FILENAME);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeRecoveryFile(File recoveryDir, String data, String filename) {
		PrintStream outStream = null;
		try {
			// PrintStream replaces any existing file, so every write holds only the latest data.
			outStream = new PrintStream(new File(recoveryDir, filename));
			outStream.print(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			if (outStream != null) {
				outStream.close();
			}
		}
	}

	private void generateGdbSyncRecoveryInfo(File requestRecoveryDir,
			SyncGeodatabaseParameters params, String geodatabasePath) {
		try {
			if (!requestRecoveryDir.exists()) {
				requestRecoveryDir.mkdirs();
			}

			writeRecoveryFile(requestRecoveryDir, geodatabasePath, GEODATABASE_PATH_RECOVERY_FILENAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The server may give a failed status with no error object, so a generic throwable is passed
	// instead.
	private static Throwable errorThrowable(GeodatabaseStatusInfo status) {
		ServerError error = status.getError();
		return error != null ? error.getThrowable() : new Throwable("Unknown error");
	}

	private void cleanupRecoveryInfo(File requestRecoveryDir) {
		// Nothing is deleted if the thread was interrupted, so the job can still be resumed.
		if (requestRecoveryDir != null && requestRecoveryDir.exists() && !Thread.currentThread().isInterrupted()) {
			// clean up recovery info
			File[] filesInRequestDir = requestRecoveryDir.listFiles();
			if (filesInRequestDir != null) {
				for (File f : filesInRequestDir) {
					f.delete();
				}
			}
			requestRecoveryDir.delete();
			// clean up parent if there are no other files
			File parent = requestRecoveryDir.getParentFile();
			// The shared request directory is removed only once the last recovery directory in it
			// is gone.
			if (parent.listFiles().length == 0) {
				parent.delete();
			}
		}
	}

	private GeodatabaseStatusInfo sumbitSyncJobInternal(
			String clientDeltaId,
			SyncGeodatabaseParameters parameters,
			final CallbackListener<GeodatabaseStatusInfo> syncStatusCallback,
			SyncProcessRecoveryInfo recoveryInfo) {
		GeodatabaseStatusInfo syncDownloadcInfo = null;
		// A null id submits the sync with no client upload, matching the download only case.
		parameters.setUploadId(clientDeltaId);
		// Submit the task that will take care of synchronizing the geodatabases.
		if (recoveryInfo == null || !recoveryInfo.syncComplete()) {
			// Create and submit task
			SyncReplicaTask syncTask = new SyncReplicaTask(parameters, 
					_serviceUrl, _credentials, new TaskListener<String>() {

				@Override
				public void onError(Throwable error) {
					if (syncStatusCallback != null) {
						syncStatusCallback.onError(error);
					}
				}

				@Override
				public void onCompletion(short flags, String response) {
				}
			});

			try {
				String syncGeodatabaseJobUrl = syncTask.call();

				syncDownloadcInfo = new GeodatabaseStatusInfo(_serviceUrl, syncGeodatabaseJobUrl);
				if (syncStatusCallback != null) {
					syncStatusCallback.onCallback(syncDownloadcInfo);
				}
				if (recoveryInfo != null) {
					// The job URL is saved so that a retry polls this same job and does not submit
					// the sync a second time.
					recoveryInfo.setSyncComplete(syncGeodatabaseJobUrl);
				}
			} catch (Exception e) {
				if (syncStatusCallback != null) {
					syncStatusCallback.onError(e);
				}
			}
		} else {
			if (recoveryInfo != null) {
				// On a retry the job is rebuilt from its stored status URL and nothing is sent to
				// the server.
				String jobUrl = recoveryInfo.getSyncStatusUrl();
				syncDownloadcInfo = new GeodatabaseStatusInfo(_serviceUrl, jobUrl);
			}
		}
		return syncDownloadcInfo;
	}
}
