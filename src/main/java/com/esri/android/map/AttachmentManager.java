package com.esri.android.map;

import android.content.Context;

import com.esri.android.map.popup.Popup;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.ags.AttachmentInfosTask;
import com.esri.core.internal.tasks.ags.AttachmentInput;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

/**
 * The <code>AttachmentManager</code> is a facade class designed to queue and
 * download popup attachments from the REST server.
 * 
 * Attachments are retrieved and downloaded via a background thread.
 * 
 */
public class AttachmentManager {
	private static final String CACHE_DIR_NAME = "ArcGISCache";
	private static final int ID_LENGTH = 24;

	private static final String TAG = AttachmentManager.class.getSimpleName();

	private File downloadDir; // default download folder, unless changed by
								// app.

	private String url; // service URL

	private Context context;

	private UserCredentials credentials;

	private boolean usingCustomDir;

	/**
	 * Construct AttachmentManager object.
	 * 
	 * @param url
	 *            service URL, which is used to query the attachment infos and
	 *            download the attachment data for the task.
	 * @param credentials
	 *            credentials for requests.
	 * @param downloadDir
	 *            directory where the attachments are to be downloaded. If the
	 *            directory does not exist, it will be automatically created.
	 */
	public AttachmentManager(Context context, String url,
			UserCredentials credentials, File downloadDir) {
		this.url = url;
		this.credentials = credentials;
		this.downloadDir = downloadDir;
		this.context = context;
		// Without a directory from the caller, files go to the "ArcGISCache" folder under the
		// runtime storage directory. If that is unavailable, downloadDir stays null.
		if (this.downloadDir == null) {
			usingCustomDir = false;
			File storageDir = RuntimeHelper.getStorageDir(context);
			if (storageDir != null) {
				this.downloadDir = new File(storageDir, CACHE_DIR_NAME);
			}
		} else {
			usingCustomDir = true;
		}
		if (this.downloadDir != null) {
			// The result of mkdirs is ignored, so a directory that cannot be created only shows up
			// later as a write failure.
			this.downloadDir.mkdirs();
		}
	}

	/**
	 * Asynchronous fetch the attachment list.
	 * 
	 * @param objectId
	 *            feature's object id to which the attachments belong to.
	 * @param listener
	 *            receives retrieval events.
	 */
	public Future<List<AttachmentInfo>> retrieveAttachmentInfos(final long objectId,
			final AttachmentRetrievalListener listener) {
		// Called on the caller's thread before the task is queued.
		if (listener != null) {
			// notify listener
			listener.onAttachmentRetrieving();
		}

		Future<List<AttachmentInfo>> infos = null;

		ExecutorService executor = SharedExecutors.getPool();

		infos = executor.submit(new Callable<List<AttachmentInfo>>() {

			public List<AttachmentInfo> call() throws InterruptedException,
					JsonParseException {
				return fetchInfos();
			}

			public List<AttachmentInfo> fetchInfos()
					throws InterruptedException, JsonParseException {
				return queryAttachmentInfos(objectId, listener);
			}
		});

		return infos;
	}

	/**
	 * Asynchronously download the attachment data into the file specified by the
	 * attachment name. No download takes place if the specified file already
	 * exists in cache.
	 * 
	 * @param objectId
	 *            feature's object id to which the attachment belongs.
	 * @param attachmentId
	 *            attachment's id to be downloaded.
	 * @param attachmentName
	 *            name of the downloaded file.
	 * @param listener
	 *            receives download events. Listener receives the
	 *            onAttachmentDownloaded event if the request has been cancelled
	 *            due to caching; in this case, the File is the one already in
	 *            cache.
	 * 
	 * @return Attachment file downloaded.
	 */
	public Future<File> downloadAttachment(final long objectId,
			final int attachmentId, final String attachmentName,
			final AttachmentDownloadListener listener) {

		if (listener != null) {
			listener.onAttachmentDownloading();
		}

		Future<File> futureFile = null;

		ExecutorService executor = SharedExecutors.getPool();
		futureFile = executor.submit(new Callable<File>() {
			public File call() throws IOException, InterruptedException,
					AttachmentDownloadException {
				return doDownload();
			}

			public File doDownload() throws IOException, InterruptedException,
					AttachmentDownloadException {
				InputStream stream = null;
				File attachmentFile = null;
				boolean success = false;
				try {
					// Validated inside the task so the failure reaches both the listener and the
					// returned Future.
					if (url == null || "".equals(url)) {
						throw new IllegalArgumentException("Invalid URL.");
					}

					// build attachment url
					StringBuilder sb = new StringBuilder(url).append('/')
							.append(objectId).append("/attachments/")
							.append(attachmentId);

					// Checking the file attachment exists or not, if
					// it exists do not redownload the attachment.
					attachmentFile = getAttachmentFile(attachmentName);
					if (attachmentFile == null || !attachmentFile.exists()) {

						// Base on input string buffer create a stream object in
						// response to this
						if (Thread.currentThread().isInterrupted()) {
							// Checked before the request so a task cancelled while queued does not
							// open a connection.
							throw new InterruptedException();
						}
						stream = ResourceFetcher
								.openStream2(
										sb.toString(),
										new HashMap<String, String>(),
										ServiceCredentials.create(url,
												credentials));

						// Check to make sure the stream is open and open a
						// file
						// output
						if (stream != null && attachmentFile != null) {
							FileOutputStream fout = null;
							try {
								fout = new FileOutputStream(attachmentFile);
								byte[] bytes = new byte[1024];
								int read;
								while ((read = stream.read(bytes)) != -1) {
									fout.write(bytes, 0, read);
								}
								// Set only after the whole stream is copied. The finally block
								// deletes the file while this stays false, so a partial download
								// is not left behind.
								success = true;
							} finally {
								if (fout != null)
									try {
										fout.close();
									} catch (IOException e) {
										// noop
									}
							}
						} else {
							throw new AttachmentDownloadException(
									Popup.getPopupString(
											"ags_could_not_write_file_to_sd_card",
											AttachmentManager.this.context));
						}
					} else {
						success = true;
					}

				} catch (Exception e) {
					if (listener != null) {
						listener.onAttachmentDownloadFailed(e);
					}
					// Rethrown after notifying the listener so Future.get also reports the
					// failure. The finally block still calls onAttachmentDownloaded afterwards.
					throw e;
				} finally {
					if (stream != null)
						try {
							stream.close();
						} catch (IOException e) {
							// noop
						}

					if (!success && attachmentFile != null
							&& attachmentFile.exists()) {
						attachmentFile.delete();
						attachmentFile = null;
					}
					// Only files in the default cache directory get their modification time
					// refreshed.
					if (!usingCustomDir && attachmentFile != null
							&& attachmentFile.exists()) {
						attachmentFile.setLastModified(System
								.currentTimeMillis()); // bump last modified time
					}

					// Runs on every path, success or failure, so the listener always gets a final
					// onAttachmentDownloaded.
					if (listener != null) {
						listener.onAttachmentDownloaded(attachmentFile);
					}
				}

				return attachmentFile;
			}
		});

		return futureFile;
	}

	/**
	 * Delete attachment downloaded locally.
	 * 
	 * @param attachmentName
	 *            attachment file's name
	 * @return <code>true</code> if the file was successfully deleted;
	 *         <code>false</code> otherwise.
	 */
	public boolean deleteAttachment(String attachmentName) {
		// A null name counts as nothing to delete and reports true.
		if (attachmentName == null) {
			return true;
		}
		File file = getAttachmentFile(attachmentName);

		return file != null ? file.delete() : false;
	}

	/**
	 * Get attachment file by name.
	 * 
	 * @param attachmentName
	 *            name of attachment file.
	 * @return attachment file obtained from cache.
	 */
	public File getAttachmentFile(String attachmentName) {
		File file = null;
		if (attachmentName != null) {
			file = new File(downloadDir, attachmentName);
			// Names that resolve outside the download directory, such as "../x", yield null, so no
			// caller reads, writes or deletes outside it.
			if (!isInDownloadDir(file)) {
				return null;
			}
			if (!usingCustomDir) {
				// Files in the default cache are scheduled for removal when the VM exits. Files in
				// a custom directory persist.
				file.deleteOnExit();
			}
		}

		return file;
	}

	private boolean isInDownloadDir(File file) {
		try {
			// With no download directory, the base becomes the canonical current working
			// directory.
			File base = (downloadDir != null ? downloadDir : new File(""))
					.getCanonicalFile();
			String basePath = base.getPath();
			// The trailing separator keeps a sibling from passing as a child. With base
			// "/data/cache", the path "/data/cache2/x" would pass a bare prefix test but fails
			// against "/data/cache/". The directory itself also fails this test.
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalFile().getPath().startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside the directory.
			return false;
		}
	}

	/**
	 * Get current attachment download directory.
	 * 
	 * @return current attachment download directory.
	 */
	public File getAttachmentDownloadDir() {
		return downloadDir;
	}

	/**
	 * Set attachment download directory.
	 * 
	 * @param dir
	 *            new attachment download directory.
	 */
	public void setAttachmentDownloadDir(File dir) {
		// The new directory is not created, and usingCustomDir keeps the value chosen in the
		// constructor.
		this.downloadDir = dir;
	}

	/**
	 * Get specific information about the attachments associated with a feature.
	 * 
	 * @param objectId
	 *            feature's object id to which the attachments belong to.
	 * @param listener
	 *            notified once the retrieval has finished.
	 * @return list of information about the attachments
	 * @throws org.codehaus.jackson.JsonParseException
	 * @throws java.lang.InterruptedException
	 */
	private List<AttachmentInfo> queryAttachmentInfos(final long objectId,
			AttachmentRetrievalListener listener) throws InterruptedException,
			JsonParseException {
		// A successful query with no infos yields an empty list, not null.
		List<AttachmentInfo> attachmentList = new ArrayList<AttachmentInfo>(0);

		try {
			if (StringUtil.isEmpty(this.url)) {
				throw new IllegalArgumentException("Invalid URL.");
			}
			AttachmentInput attachmentInput = new AttachmentInput();
			attachmentInput.setObjectId(objectId);

			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			AttachmentInfosTask task = new AttachmentInfosTask(attachmentInput,
					this.url, this.credentials);
			AttachmentInfo[] attachmentInfos = task.fetchAttachmentInfos();

			if (attachmentInfos != null) {
				attachmentList.addAll(Arrays.asList(attachmentInfos));
			}
		} catch (Exception e) {
			// On failure the listener receives null rather than an empty list, and the exception
			// propagates to the Future.
			attachmentList = null;
			throw e;
		} finally {
			// Called from finally, so it fires on success and on failure alike.
			if (listener != null) {
				// notify listener
				listener.onAttachmentRetrieved(attachmentList);
			}
		}

		return attachmentList;
	}

	private class AttachmentDownloadException extends Exception {
		private static final long serialVersionUID = 1L;

		AttachmentDownloadException(String message) {
			super(message);
		}
	}

	/**
	 * Listener for receiving events on attachment download.
	 * 
	 * 
	 */
	public interface AttachmentDownloadListener {
		/**
		 * Event indicates that attachment data is being downloaded.
		 */
		public void onAttachmentDownloading();

		/**
		 * Event indicates that attachment data has been downloaded.
		 * 
		 * @param file
		 *            Downloaded file on local device.
		 */
		public void onAttachmentDownloaded(File file);

		/**
		 * Event indicates that attachment data download failed.
		 * 
		 * @param error
		 *            error occurred during fetch.
		 */
		public void onAttachmentDownloadFailed(Exception error);
	}

	/**
	 * Listener for receiving events on attachment info retrieval.
	 * 
	 * 
	 */
	public interface AttachmentRetrievalListener {
		/**
		 * Event indicates that attachment info is being retrieved.
		 */
		public void onAttachmentRetrieving();

		/**
		 * Event indicates that attachment info has been retrieved.
		 * 
		 * @param attachmentArray
		 *            a list of attachment infos.
		 */
		public void onAttachmentRetrieved(List<AttachmentInfo> attachmentArray);
	}

}
