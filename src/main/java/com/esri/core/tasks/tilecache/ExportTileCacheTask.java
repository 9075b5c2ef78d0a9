/*
 * Exports a tile cache from a map service and downloads it, using the shared fixed thread pool. In
 * generateTileCache a single pool task does three things in order: it submits the export job and
 * writes recovery files once the request completes, then waits for the job's result folder, then
 * downloads that folder to the target path and deletes the recovery files. Recovery state lives
 * under _recoveryDir, one subfolder per parameter hash. recoverAllJobs can restart unfinished jobs
 * from it, and a saved status file makes a restarted job skip the request step. Errors in
 * requesting, fetching and downloading are reported to downloadCompleteCallback.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPMessage;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ExportTileCacheTask {

	private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";
	private static final String TILE_CACHE_PATH_RECOVERY_FILENAME = "ExportTileCachePath";
	private static final String TILE_CACHE_STATUS_RECOVERY_FILENAME = "ExportTileCacheStatus";
	private String _serviceUrl;
	private UserCredentials _credentials; 
	/**
	 * Parent of the per-job recovery folders; it may stay null, and java.io.File then resolves
	 * each folder name on its own, relative to the working directory.
	 */
	private String _recoveryDir;

	public ExportTileCacheTask(String serviceUrl, UserCredentials userCredentials) {
		_serviceUrl = serviceUrl;
		_credentials = userCredentials;
	}

	//optional param for storing recovery files
	public void setRecoveryDir(String dirPath){
		_recoveryDir = dirPath;
	}

	/**
	 * Blocking variant that runs on the caller's thread and throws instead of using a callback.
	 */
	public MapServiceInfo fetchMapServiceInfo() throws IOException, ClassNotFoundException,
	IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		MapServiceInfoTask mapServiceInfoTask = new MapServiceInfoTask(_serviceUrl, _credentials);
		return mapServiceInfoTask.fetchMapServiceInfo();
	}

	public Future<MapServiceInfo> fetchMapServiceInfo(final CallbackListener<MapServiceInfo> callback) {

		MapServiceInfoTask mapServiceInfoTask = new MapServiceInfoTask(_serviceUrl, _credentials, 
				new TaskListener<MapServiceInfo>() {
			
			public void onError(Throwable e) {
				if (callback != null) {
					callback.onError(e);
				}
			}

			public void onCompletion(short flag, MapServiceInfo msi) {
				if (callback != null) {
					callback.onCallback(msi);
				}
			}
		}); 
		// The listener forwards to the callback from the pool thread; the Future gives the same
		// MapServiceInfo.
		return SharedExecutors.fixedPool.submit(mapServiceInfoTask);
	}

	public Future<String> generateTileCache(final ExportTileCacheParameters parameters, 
			final CallbackListener<ExportTileCacheStatus> statusCallback, 
			final CallbackListener<String> downloadCompleteCallback, String tileCachePath){

		//one recovery directory per set of request parameters
		File recoveryInfoFileLocaltion = new File(this._recoveryDir, Integer.valueOf(parameters.hashCode()).toString());

		// The folder name is the decimal hashCode, so a hash of -42 gives <recoveryDir>/-42, and
		// parameters with equal hash codes share one folder and its saved status.
		return generateTileCache(parameters, statusCallback, downloadCompleteCallback, tileCachePath, recoveryInfoFileLocaltion);
	}

	/**
	 * recoveryInfoFilesDir is either the hash folder from the public overload or an existing
	 * folder found by recoverAllJobs.
	 */
	private Future<String> generateTileCache(final ExportTileCacheParameters params, 
			final CallbackListener<ExportTileCacheStatus> statusCallback, 
			final CallbackListener<String> downloadCompleteCallback, final String tileCachePath,
			final File recoveryInfoFilesDir){
		return SharedExecutors.fixedPool.submit(new Callable<String>() {
			public String call() throws IOException {

				File recoveryInfoFileLocaltion = recoveryInfoFilesDir;
				if(recoveryInfoFileLocaltion == null){
					recoveryInfoFileLocaltion = new File(_recoveryDir, Integer.valueOf(params.hashCode()).toString());//directory per task
				}

				File statusFile = new File(recoveryInfoFileLocaltion, TILE_CACHE_STATUS_RECOVERY_FILENAME);

				ExportTileCacheStatus status = null;
				if(statusFile.exists()){
					//recovery mode: resume from the saved status
					FileInputStream fis = new FileInputStream(statusFile);
					// The saved status carries the job ID and URL, so the request is not sent
					// again and polling resumes on the existing server job.
					JsonParser parser = JsonGeneratorUtil.createParser(fis);
					status = ExportTileCacheStatus.fromJson(parser);
					fis.close();
				} else {
					//new request mode: enter requestTileCache func
					final File path = recoveryInfoFileLocaltion;
					// Runs the request task on this pool thread and blocks until it returns; the
					// recovery files are written from the first listener, so the status file
					// exists only after a request has completed.
					status = requestTileCache(params, 
							new CallbackListener<ExportTileCacheStatus>() {

						@Override
						public void onCallback(ExportTileCacheStatus status) {
							//request complete
							generateRecoveryInfo(path, params, status, tileCachePath);
						}

						@Override
						public void onError(Throwable e) {
							if(downloadCompleteCallback != null)
								downloadCompleteCallback.onError(e);
						}
					}, 
					//TileCacheJobResource status callback
					new ExportTileCacheStatusCallback(){
						public void statusUpdated(
								TileCacheJobResource tcjr) {
							if(statusCallback != null){
								// Each job update is wrapped with the service URL before reaching
								// the caller's status listener.
								ExportTileCacheStatus status = new ExportTileCacheStatus(tcjr, _serviceUrl);
								statusCallback.onCallback(status);
							}
						}
					}, 
					//ExportTileCacheStatus callback
					new CallbackListener<ExportTileCacheStatus>(){
						// Completion is ignored here because requestTileCache returns the status
						// directly; only errors are forwarded.
						public void onCallback(
								ExportTileCacheStatus status) {
						}
						@Override
						public void onError(Throwable e) {
							if(downloadCompleteCallback != null)
								downloadCompleteCallback.onError(e);
						}
					});
				}

				// Blocks while the job is polled; the folder is null when the job did not succeed,
				// and downloadTileCacheInternal then returns an empty string.
				ServerFolder sf = getTileCacheServerFolder(status, 
						//TileCacheJobResource status callback
						new ExportTileCacheStatusCallback(){

					public void statusUpdated(
							TileCacheJobResource tcjr) {
						if(statusCallback != null){
							ExportTileCacheStatus status = new ExportTileCacheStatus(tcjr, _serviceUrl);
							statusCallback.onCallback(status);
						}
					}
				}, 
				// ServerFolder download complete callback
				new CallbackListener<ServerFolder>(){
					@Override
					public void onCallback(ServerFolder folder) {
						//do nothing
					}
					@Override
					public void onError(Throwable e) {
						if(downloadCompleteCallback != null)
							downloadCompleteCallback.onError(e);
					}
				});

				final String result = downloadTileCacheInternal(status.getTileCacheJobResource(), 
						tileCachePath, sf, statusCallback, downloadCompleteCallback);

				// Recovery info is removed only when the returned path exists on disk, so an
				// unfinished download stays resumable by recoverAllJobs.
				boolean fileExists = new File(result).exists();
				if(fileExists){
					cleanupRecoveryInfo(recoveryInfoFileLocaltion);
				}
				// Reached on every path through this method, including after onError calls made
				// during request or download.
				if(downloadCompleteCallback != null)
					downloadCompleteCallback.onCallback(result);

				return result;
			}
		});
	}

	public Future<Long> estimateTileCacheSize(final ExportTileCacheParameters params, 
			final CallbackListener<Long> callback){ 		
		return SharedExecutors.fixedPool.submit(new Callable<Long>() {
			public Long call() throws IOException {
				// -1 stays the answer whenever no size can be read.
				Long size = new Long(-1);
				ExportTileCacheStatus status = estimateTileCacheSize(params);
				if(status != null){
					if(status.getStatus() == GPJobResource.JobStatus.SUCCEEDED){
						// On success the size comes from a second request: the job's
						// out_service_url result, a JSON string parsed for totalSize.
						GPGetJobResultParameters p = new GPGetJobResultParameters(status.getJobResource(), "out_service_url", false);
						GPGetJobResultTask gpGetJobTask = new GPGetJobResultTask(p, _serviceUrl+"/estimateExportTilesSize", _credentials);
						GPString res = (GPString) gpGetJobTask.execute();
						String jsonString = res.getValue();
						size = getTileSizefromJson(jsonString);
					} else if(callback != null){
						StringBuilder msg = new StringBuilder();
						GPMessage[] msgs = status.getJobResource().getMessages();
						for(GPMessage m:msgs){
							msg.append(m.getDescription()).append("\n\r");	
						}
						callback.onError(
								new Throwable("Estimate tile cache size task failed: " + status.getStatus()
										+ "\r\n" + msg.toString()));
					}
					if(callback != null){
						callback.onCallback(size);
					}
				}
				// If no status came back the callback is not invoked at all.
				return size;
			}
		});
	}

	/**
	 * Resumes each child folder of _recoveryDir that holds saved parameters and a saved target
	 * path; every job is started through generateTileCache on the pool, so this method returns
	 * without waiting for them.
	 */
	public void recoverAllJobs(final CallbackListener<ExportTileCacheStatus> statusCallback, 
			final CallbackListener<String> downloadCompleteCallback){
		//resume every job that has recovery info

		File f = new File(_recoveryDir);
		File[] files = f.listFiles();
		if(files != null){
			for(File file:files){
				File params = new File(file, REQUEST_PARAMETERS_RECOVERY_FILENAME);
				File tcpath = new File(file, TILE_CACHE_PATH_RECOVERY_FILENAME);
				// The status file is optional: without it the job is requested again from the
				// saved parameters.
				if(params.exists() && tcpath.exists()){
					//individual recovery job info in same directory on user side
					FileInputStream fis = null;
					Scanner s = null;
					try {
						//recover param
						fis = new FileInputStream(params);
						JsonParser parser = JsonGeneratorUtil.createParser(fis);
						ExportTileCacheParameters exportTileCacheParams = ExportTileCacheParameters.fromJson(parser);

						//recover path
						s = new Scanner(tcpath);
						// The "\\A" delimiter makes the whole file a single token, so the full
						// path is read even if it contains spaces or newlines.
						String tileCachePath = s.useDelimiter("\\A").next();

						s.close();
						// Nulling after close keeps the finally block from closing the Scanner a
						// second time.
						s = null;

						// Passing the found folder keeps the job's recovery files in place,
						// whatever the recovered parameters now hash to.
						generateTileCache(exportTileCacheParams, statusCallback, downloadCompleteCallback, tileCachePath, file);

					} catch (FileNotFoundException e) {
						if(downloadCompleteCallback != null){
							downloadCompleteCallback.onError(e);
						}
					} catch (IOException e) {
						if(downloadCompleteCallback != null){
							downloadCompleteCallback.onError(e);
						}
					} catch (Exception e) {
						if(downloadCompleteCallback != null){
							downloadCompleteCallback.onError(e);
						}
					} finally {
						if(s != null){
							s.close();
						}
						if(fis != null){
							try {
								fis.close();
							} catch (IOException e) {
								if(downloadCompleteCallback != null){
									downloadCompleteCallback.onError(e);
								}
							}
						}
					}
				}
			}
		}
	}

	private ExportTileCacheStatus requestTileCache(ExportTileCacheParameters params,
			CallbackListener<ExportTileCacheStatus> exportTileCacheStatusCallback, 
			ExportTileCacheStatusCallback tileCacheJobResourceStatusCallback,
			CallbackListener<ExportTileCacheStatus> downloadCompleteCallback) {
		// Both listeners are wrapped so that no completion is delivered after an error or a
		// cancel.
		RequestAndPollTileCacheTask requestAndPollTask = new RequestAndPollTileCacheTask(params, _serviceUrl,  _credentials,
				new TaskCallbackWrapper<ExportTileCacheStatus>(exportTileCacheStatusCallback), 
				new TaskCallbackWrapper<ExportTileCacheStatus>(downloadCompleteCallback));
		requestAndPollTask.setStatusCallback(tileCacheJobResourceStatusCallback, downloadCompleteCallback);
		// call() runs the request and polling on the current thread and returns the final status.
		return requestAndPollTask.call();
	}

	private ExportTileCacheStatus estimateTileCacheSize(ExportTileCacheParameters params){
		RequestAndPollTileCacheTask requestAndPollTask = new RequestAndPollTileCacheTask(params, _serviceUrl,  _credentials,
				null, null);
		// Same request-and-poll task with no listeners, switched to the size-estimate operation.
		requestAndPollTask.setEstimateSize(true);
		return requestAndPollTask.call();
	}

	private ServerFolder getTileCacheServerFolder(ExportTileCacheStatus status,
			ExportTileCacheStatusCallback tileCacheJobResourceStatusCallback,
			CallbackListener<ServerFolder> downloadCompleteListener){
		PollAndFetchTileCacheTask fetchTask = new PollAndFetchTileCacheTask(status, 
				_credentials, new TaskListener<ServerFolder>(){
			// Set by onError so that a later onCompletion cannot also report success.
			private boolean _errored;
			{
				_errored = false;
			}
			@Override
			public void onError(Throwable e) {
				_errored = true;
				if(downloadCompleteListener != null)
					downloadCompleteListener.onError(e);
			}

			@Override
			public void onCompletion(short resultCode, ServerFolder result) {
				// A result is forwarded only when there was no error, it is non-null and the
				// thread was not interrupted.
				if(!_errored && result != null && !Thread.currentThread().isInterrupted()){
					if(downloadCompleteListener != null)
						downloadCompleteListener.onCallback(result);
				}
			}
		});

		fetchTask.setStatusCallback(tileCacheJobResourceStatusCallback, downloadCompleteListener);

		// Synchronous; the folder is both returned and passed to the listener.
		return fetchTask.call();
	}

	/**
	 * Once onError has been seen, later completions are dropped. A result code of ON_CANCEL is also never
	 * forwarded.
	 */
	private final class TaskCallbackWrapper<T> implements TaskListener<T>{
		/**
		 * Never reset, so one error suppresses every later completion of this wrapper.
		 */
		private boolean _errored;
		private final CallbackListener<T> _listener;
		{
			_errored = false;
		}

		private TaskCallbackWrapper(CallbackListener<T> callback){
			_listener = callback;
		}

		@Override
		public final void onError(Throwable e) {
			_errored = true;
			if(_listener != null)
				_listener.onError(e);
		}

		@Override
		public final void onCompletion(short resultCode, T result) {
			if(_listener != null && resultCode != TaskListener.ON_CANCEL && !_errored) {
				_listener.onCallback(result);
			}
		}
	}

	/**
	 * Returns the local path of the downloaded cache, or an empty string if there was no folder,
	 * the thread was interrupted, or the download failed.
	 */
	private String downloadTileCacheInternal(final TileCacheJobResource tileCacheJobResource,
			String tileCachePath, ServerFolder serverFolder, 
			final CallbackListener<ExportTileCacheStatus> statusCallback, 
			CallbackListener<String> downloadCompleteCallback){
		if(serverFolder!= null && !Thread.currentThread().isInterrupted()){
			String result = "";

			boolean succeeded = true;
			File downloadedTileCache = new File(tileCachePath);//target path at client
			// Clears any existing file or directory at the target path before downloading.
			if(downloadedTileCache.exists()){
				if(downloadedTileCache.isDirectory()){
					//remove the existing contents at the target path
					succeeded = deleteDir(downloadedTileCache);
				} else {
					succeeded = downloadedTileCache.delete();
				}

				// A failed delete is reported, but the download still goes ahead with succeeded
				// passed through as false.
				if(!succeeded){
					if(downloadCompleteCallback != null)
						downloadCompleteCallback.onError(new RuntimeException("File/Directory " +tileCachePath+ " already exists and could not be deleted."));
				}
			}

			try {
				// Errors opening the folder are reported but do not stop the method; hasFiles is
				// still checked.
				serverFolder.open(false);
			} catch (EsriSecurityException e) {
				if(downloadCompleteCallback != null)
					downloadCompleteCallback.onError(e);
			} catch (Exception e) {
				if(downloadCompleteCallback != null)
					downloadCompleteCallback.onError(e);
			}

			// A folder with direct files is the single-file case built for online caches; only its
			// first file is downloaded.
			if(serverFolder.hasFiles()){
				//download the single tile cache file
				ServerFile serverFile = serverFolder.getFiles().get(0);
				try {
					if(statusCallback != null){
						serverFile.setProgressListener(new ServerFile.ProgressListener(){

							@Override
							public void reportProgress(String name,
									long filesDownloaded, long totalBytes) {
								// A single file is reported as file 1 of 1, with the file name and
								// byte counts.
								ExportTileCacheStatus status = new ExportTileCacheStatus(tileCacheJobResource,
										1,
										1,
										name, 
										filesDownloaded, 
										totalBytes);
								statusCallback.onCallback(status);
							}
						});
					}
					File f = serverFile.download(new File(tileCachePath), succeeded);
					result = f.getAbsolutePath();
				} catch (EsriSecurityException e) {
					if(downloadCompleteCallback != null)
						downloadCompleteCallback.onError(e);
				} catch (Exception e) {
					if(downloadCompleteCallback != null)
						downloadCompleteCallback.onError(e);
				}
			} else {
				// Otherwise the cache is a folder tree: the folder that contains conf.cdi is
				// treated as the cache root and downloaded whole.
				try {

					//take the CDI contents out
					ServerFile conf = serverFolder.findFile("conf.cdi");
					if(conf != null){
						ServerFolder parent = conf.getParent();
						if(parent != null){
							if(statusCallback != null){
								parent.setProgressListener(new ServerFolder.ProgressListener(){

									@Override
									public void reportProgress(long filesDownloaded,
											long totalFiles, String languageCode,
											long bytesDownloaded, long totalBytes) {
										ExportTileCacheStatus status = new ExportTileCacheStatus(tileCacheJobResource,
												filesDownloaded, 
												totalFiles, 
												languageCode, 
												bytesDownloaded, 
												totalBytes);
										
										statusCallback.onCallback(status);
									}
								});
							}

							parent.download(tileCachePath);
							// The result here is the folder's getPath(), where the single-file
							// branch uses the downloaded file's absolute path.
							result = parent.getPath();
						}
					}
				} catch (EsriSecurityException e) {
					if(downloadCompleteCallback != null)
						downloadCompleteCallback.onError(e);
				} catch (Exception e) {
					if(downloadCompleteCallback != null)
						downloadCompleteCallback.onError(e);
				}
			}

			return result;
		}
		return "";
	}

	//saves status, request parameters and target path so that the job can be resumed by recoverAllJobs
	private void generateRecoveryInfo(File recoveryFolder, ExportTileCacheParameters params, ExportTileCacheStatus status,
			String tileCachePath){
		try {				
			if(!recoveryFolder.exists())
				recoveryFolder.mkdirs();

			// The status file is written first; recoverAllJobs needs only the parameters and path
			// files, while the status file decides whether a resumed job skips the request.
			String statusJson = status.toJson();
			writeRecoveryFile(recoveryFolder, statusJson, TILE_CACHE_STATUS_RECOVERY_FILENAME);

			String paramsJson = params.toJson();
			writeRecoveryFile(recoveryFolder, paramsJson, REQUEST_PARAMETERS_RECOVERY_FILENAME);

			writeRecoveryFile(recoveryFolder, tileCachePath, TILE_CACHE_PATH_RECOVERY_FILENAME);

		} catch (IOException e) {
			// Failures are only printed, so the job continues without recovery info.
			e.printStackTrace();
		}
	}

	private void writeRecoveryFile(File parent, String contents, String childName){
		PrintStream printer = null;
		try {
			// PrintStream creates the file or truncates an existing one, so rewriting the same job
			// replaces its earlier contents.
			printer = new PrintStream(new File(parent, childName));

			printer.print(contents);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if(printer != null){
				printer.close();
			}
		}
	}

	private void cleanupRecoveryInfo(File recoveryParams) {
		// Skipped when the thread is interrupted, so a cancelled job keeps its recovery files.
		if(recoveryParams != null && recoveryParams.exists()
				&& !Thread.currentThread().isInterrupted()){
			File[] infoFiles = recoveryParams.listFiles();
			if(infoFiles != null){
				// Only direct children are deleted, because generateRecoveryInfo writes only plain
				// files into this folder.
				for(File f:infoFiles){
					//delete files
					f.delete();
				}
			}
			//delete directory
			recoveryParams.delete();
		}
	}

	/**
	 * Reads the top-level totalSize field, e.g. {"totalSize":1048576,"x":{...}} gives 1048576,
	 * skipping nested values; -1 if the string is null, empty, not an object or has no such field.
	 */
	private long getTileSizefromJson(String jsonString) throws JsonParseException, IOException {
		long size = -1;
		if(jsonString != null && !jsonString.isEmpty()){
			JsonParser parser = JsonGeneratorUtil.createParser(jsonString);
			JsonToken t = parser.nextToken();
			if(t == JsonToken.START_OBJECT) {
				JsonToken next = parser.nextToken();

				while(next != JsonToken.END_OBJECT){

					String field = parser.getCurrentName();
					// Moves from the field name to its value; skipChildren then steps over the
					// value if it is an object or array.
					parser.nextToken();

					if("totalSize".equals(field)) {
						size = parser.getLongValue();
					} else {
						parser.skipChildren();
					}

					next = parser.nextToken();
				} 
			} 
		}
		return size;
	}

	/**
	 * Deletes depth first and returns false if any file or subfolder inside could not be deleted.
	 */
	private boolean deleteDir(File dir) {
		boolean sc=true;
		if (dir.exists() && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if(children != null){
				for (File f : children) {
					// recursive delete
					if(f.isDirectory()){
						if(deleteDir(f) == false){
							sc = false;
						}
					} else {
						if(f.delete() == false){
							sc = false;
						}
					}
				}
				// Whether the folder itself was deleted does not change the returned flag.
				dir.delete();
			}
		}
		return sc;
	}
}
