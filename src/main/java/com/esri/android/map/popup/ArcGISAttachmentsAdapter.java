/*
 * Backs a grid of attachment cells for one popup feature and records local edits to those
 * attachments. The constructor finds the feature's object id and loads its attachment infos
 * through callbacks, either from the layer URL via AttachmentManager or from a
 * GeodatabaseFeatureTable. Each info is a key in an insertion-ordered map whose value is its
 * status. Rows marked DELETED stay in the map but are hidden from getCount and getItem;
 * getNewAttachmentFiles and getDeletedAttachmentIds read the pending edits. Each cell is an
 * AttachmentView that downloads or opens its file on tap and, in edit mode, offers a drop-down
 * menu to download, open or delete it.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.AttachmentManager;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.table.FeatureTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * Implements ListAdapter directly rather than extending a base adapter, so it keeps its own
 * DataSetObservable for observer registration and change notices.
 */
public class ArcGISAttachmentsAdapter implements ListAdapter, PopupEditable {

	/**
	 * Internal Listener to receive updates on added, removed and retrieved attachments
	 * 
	 */
	interface InternalAttachmentAdapterListener {
		/**
		 * Called from addAttachment after the new entry has been put in the map as NEW.
		 */
		void onAttachmentAdded(AttachmentInfo attachmentInfo);

		/**
		 * Fired only when an entry that is not NEW is marked DELETED; deleting a NEW entry removes
		 * it silently.
		 */
		void onAttachmentRemoved(AttachmentInfo attachmentInfo);

		/**
		 * Receives the list exactly as the retrieval callback gave it, so it may be null on the
		 * layer path, or empty after a geodatabase query error.
		 */
		void onAttachmentsRetrieved(List<AttachmentInfo> attachmentInfos);

		/**
		 * Forwarded only from AttachmentManager's retrieving callback; the geodatabase table path
		 * never calls it.
		 */
		void onAttachmentRetrieving();
	}

	/**
	 * May be null; every call site checks before using it.
	 */
	InternalAttachmentAdapterListener listener;

	/**
	 * Holds the observers the hosting list or grid registers; notifyChanged makes them request
	 * fresh views.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	Popup popup;
	Context context;
	AttachmentManager attachmentManager;
	/**
	 * Absolute path of the manager's download directory, set only when an AttachmentManager is
	 * built; cells join it with getAttachmentFileName to find local copies.
	 */
	String attachmentDir;

	// The internal linked hash map of new and current attachments.
	protected LinkedHashMap<AttachmentInfo, ATTACHMENT_STATUS> mAttachmentInfos;

	/**
	 * Width in pixels given to each cell's layout params, and the target size that loadBitmap
	 * samples images down to.
	 */
	int columnWidth = 300;
	/**
	 * Starts as 1 dp and is turned into pixels at the end of the constructor.
	 */
	private int padding = 1;
	private boolean editMode = false;
	/**
	 * Set to -1 before the lookup and left there when no Integer or Long object id is found, which
	 * stops any retrieval.
	 */
	private long objectId;
	/**
	 * Written as the id of every AttachmentInfo built by createAttachmentInfo, so that value also
	 * becomes part of the local file name.
	 */
	private int tempId;

	/**
	 * Handler to do work on the main thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// MESSAGE_REFRESH makes the adapter notify its observers on the main looper;
			// MESSAGE_UPDATE is accepted and does nothing.
			switch (msg.what) {
			case MESSAGE_REFRESH:
				ArcGISAttachmentsAdapter.this.notifyDataSetChanged();
				break;
			case MESSAGE_UPDATE:
				break;
			}
			return false;
		}
	});
	private static final int MESSAGE_REFRESH = 0;
	private static final int MESSAGE_UPDATE = 1;

	/**
	 * Becomes true only after one of the retrieval callbacks has finished; read by
	 * isEmptyAndRetrieved.
	 */
	private boolean attachmentsRetrieved = false;

	/**
	 * Creates the AttachmentManager and starts loading attachment infos. The adapter stays empty
	 * when there is neither a layer URL nor a FeatureTablePopupInfo, or when no object id is
	 * found.
	 */
	public ArcGISAttachmentsAdapter(Context context, Popup popup, File attachmentDir) {
		mAttachmentInfos = new LinkedHashMap<AttachmentInfo, ArcGISAttachmentsAdapter.ATTACHMENT_STATUS>();
		this.popup = popup;
		this.context = context;
		ArcGISPopupInfo popupInfo = null;
		// A popup info of another type is wrapped so getLayerUrl, getObjectIdField and
		// isHasAttachments can be used on it.
		if (popup.popupInfo instanceof ArcGISPopupInfo)
			popupInfo = (ArcGISPopupInfo) popup.popupInfo;
		else
			popupInfo = new ArcGISPopupInfo(popup.popupInfo);
		if (popupInfo != null) {
			String layerUrl = popupInfo.getLayerUrl();
			// A FeatureTablePopupInfo gets a manager even with a null URL, because the manager
			// also gives the download directory and the local file paths that cells use.
			if (layerUrl != null || popup.popupInfo instanceof FeatureTablePopupInfo) {
				attachmentManager = new AttachmentManager(context, layerUrl, popup.credentials, attachmentDir);
				this.attachmentDir = this.attachmentManager.getAttachmentDownloadDir().getAbsolutePath();
				objectId = -1;
				// Get the objectid needed to get the attachments
				String objectIdFieldName = popupInfo.getObjectIdField();
				// Uses "objectid" when the popup info names no id field, then retries with
				// "OBJECTID" if that attribute is missing.
				if (objectIdFieldName == null) {
					objectIdFieldName = "objectid";
				}
				Object poid = popup.feature.getAttributeValue(objectIdFieldName);
				// if we did not get the attribute try the commmon variation
				if (poid == null) {
					objectIdFieldName = "OBJECTID";
					poid = popup.feature.getAttributeValue(objectIdFieldName);
				}
				// Only Integer and Long values are taken; for example an Integer 42 gives objectId
				// 42, while a Double or a String leaves it at -1.
				if (poid != null) {
					if (poid instanceof Integer) {
						objectId = Integer.parseInt(poid.toString());
					} else if (poid instanceof Long) {
						objectId = Long.parseLong(poid.toString());
					}
				}

				// Returning here also skips the padding conversion at the end, so padding stays at
				// 1.
				if (objectId == -1) {
					return;
				}

				// The service path is used only when the popup info reports attachments; otherwise
				// the code falls through to the geodatabase table path.
				if (layerUrl != null && popupInfo.isHasAttachments()) {
					// Adds each retrieved info as CURRENT, posts a refresh, passes the list on to
					// the listener and marks retrieval as done.
					AttachmentManager.AttachmentRetrievalListener retrievalListener = new AttachmentManager.AttachmentRetrievalListener() {
						@Override
						public void onAttachmentRetrieved(List<AttachmentInfo> thumbnails) {
							if (thumbnails != null) {
								for (AttachmentInfo thumbnail : thumbnails) {
									// An info equal to a key already in the map keeps its place
									// and has its status reset to CURRENT.
									mAttachmentInfos.put(thumbnail, ATTACHMENT_STATUS.CURRENT);
								}
							}
							// Refreshing through uiHandler makes notifyDataSetChanged run on the
							// main looper, whatever thread the callback runs on.
							uiHandler.sendEmptyMessage(MESSAGE_REFRESH);
							if (listener != null) {
								listener.onAttachmentsRetrieved(thumbnails);
							}
							attachmentsRetrieved = true;
						}

						@Override
						public void onAttachmentRetrieving() {
							if (listener != null) {
								listener.onAttachmentRetrieving();
							}
						}
					};

					attachmentManager.retrieveAttachmentInfos(objectId, retrievalListener);
				} else if (popupInfo instanceof FeatureTablePopupInfo) {
					FeatureTable ft = ((FeatureTablePopupInfo) popupInfo).getTable();
					if (ft instanceof GeodatabaseFeatureTable) {
						((GeodatabaseFeatureTable) ft).queryAttachmentInfos(objectId, new CallbackListener() {

							@Override
							public void onCallback(Object objects) {
								// The callback result is cast to a list of AttachmentInfo without
								// a check.
								handleAttachmentInfos((List<AttachmentInfo>) objects);

							}

							public void handleAttachmentInfos(List<AttachmentInfo> objects) {
								List<AttachmentInfo> thumbnails = objects;
								if (thumbnails != null) {
									for (AttachmentInfo thumbnail : thumbnails) {
										mAttachmentInfos.put(thumbnail, ATTACHMENT_STATUS.CURRENT);
									}
								}
								uiHandler.sendEmptyMessage(MESSAGE_REFRESH);
								if (listener != null) {
									listener.onAttachmentsRetrieved(thumbnails);
								}
								attachmentsRetrieved = true;
							}

							@Override
							public void onError(Throwable e) {
								// A query failure is logged and reported to the listener as an
								// empty result.
								Log.e("ArcGIS", "Error querying attachments", e);
								handleAttachmentInfos(new ArrayList<AttachmentInfo>());

							}
						});
					}
				}
			}
		}
		// Reached only when the constructor did not return early.
		padding = PopupUtil.convertDpInPixels(context, padding);
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mAttachmentInfos != null && !mAttachmentInfos.isEmpty()) {
			Iterator<ATTACHMENT_STATUS> it = mAttachmentInfos.values().iterator();
			while (it.hasNext()) {
				ATTACHMENT_STATUS state = it.next();
				if (!ATTACHMENT_STATUS.DELETED.equals(state)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * True only after a retrieval callback ran and the map holds no entries at all; a map holding
	 * only DELETED entries is not empty here, even though getCount returns 0.
	 */
	boolean isEmptyAndRetrieved() {
		return this.attachmentsRetrieved && this.mAttachmentInfos != null && this.mAttachmentInfos.isEmpty();
	}

	@Override
	public AttachmentInfo getItem(int index) {
		List<AttachmentInfo> list = new ArrayList<AttachmentInfo>();
		if (mAttachmentInfos != null && !mAttachmentInfos.isEmpty()) {
			Iterator<AttachmentInfo> it = mAttachmentInfos.keySet().iterator();
			while (it.hasNext()) {
				AttachmentInfo image = it.next();
				if (!mAttachmentInfos.get(image).equals(ATTACHMENT_STATUS.DELETED)) {
					list.add(image);
				}
			}
			if (list.size() > index) {
				return list.get(index);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AttachmentInfo info = getItem(position);
		AttachmentView cachedView = null;
		if (info != null) {
			cachedView = new AttachmentView(context, info);
			cachedView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, PopupUtil.convertDpInPixels(context, 133)));
			cachedView.setEditMode(editMode);
		}
		return cachedView;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Notifies on the calling thread; code that may run off the main thread posts MESSAGE_REFRESH
	 * instead.
	 */
	public void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
	}

	public void notifyDataSetInvalidated() {
		dataSetObservable.notifyInvalidated();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public int getColumnWidth() {
		return this.columnWidth;
	}

	/**
	 * Only cells built by later getView calls pick up the new width.
	 */
	public void setColumnWidth(int width) {
		this.columnWidth = width;
	}

	@Override
	public void setEditMode(boolean editable) {
		if (editable != editMode) {
			editMode = editable;
			uiHandler.sendEmptyMessage(MESSAGE_REFRESH);
		}
	}

	/**
	 * CURRENT entries came from retrieval, NEW ones were added through addAttachment, and DELETED
	 * ones are kept, though hidden, so getDeletedAttachmentIds can report them.
	 */
	enum ATTACHMENT_STATUS {
		CURRENT, NEW, DELETED;
	}

	/**
	 * The cell menu shows DOWNLOAD or OPEN, depending on whether a local copy exists, followed by
	 * DELETE.
	 */
	enum MENU_OPTIONS {
		DOWNLOAD, OPEN, DELETE;
	}

	/**
	 * Returns the local copy paths of NEW entries in insertion order, using the same naming as
	 * createAttachmentInfo.
	 */
	List<File> getNewAttachmentFiles() {
		List<File> list = new ArrayList<File>();
		Iterator<AttachmentInfo> it = mAttachmentInfos.keySet().iterator();
		while (it.hasNext()) {
			AttachmentInfo key = it.next();
			ATTACHMENT_STATUS attachmentStatus = mAttachmentInfos.get(key);
			if (ATTACHMENT_STATUS.NEW.equals(attachmentStatus)) {
				list.add(attachmentManager.getAttachmentFile(getAttachmentFileName(key)));
			}
		}
		return list;
	}

	/**
	 * Ids of DELETED entries, narrowed from long to int.
	 */
	List<Integer> getDeletedAttachmentIds() {
		List<Integer> list = new ArrayList<Integer>();
		Iterator<AttachmentInfo> it = mAttachmentInfos.keySet().iterator();
		while (it.hasNext()) {
			AttachmentInfo key = it.next();
			ATTACHMENT_STATUS attachmentStatus = mAttachmentInfos.get(key);
			if (ATTACHMENT_STATUS.DELETED.equals(attachmentStatus)) {
				list.add(((int) key.getId()));
			}
		}
		return list;
	}

	InternalAttachmentAdapterListener getListener() {
		return listener;
	}

	void setListener(InternalAttachmentAdapterListener listener) {
		this.listener = listener;
	}

	/**
	 * A content URI is resolved to a file path through the MediaStore DATA column, and a file URI
	 * is turned into a File; any other scheme adds nothing.
	 */
	void addAttachment(Uri uri) {
		File file = null;
		if ("content".equals(uri.getScheme())) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Reads the DATA value from the first row of the query.
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			if (path != null) {
				// Lower-cases the extension, so "/sdcard/DCIM/IMG_1.JPG" becomes
				// "/sdcard/DCIM/IMG_1.jpg"; String.replace changes every match of ".JPG" in the
				// path, not only the last one.
				String extension = path.substring(path.lastIndexOf("."));
				path = path.replace(extension, extension.toLowerCase());
				file = new File(path);
			}
		} else if ("file".equals(uri.getScheme())) {
			try {
				// A URISyntaxException leaves file null, so nothing is added.
				file = new File(new URI(uri.toString()));
			} catch (URISyntaxException e) {
				file = null;
			}
		}
		if (file != null) {
			// Besides building the info, this also copies the file into the attachment directory.
			AttachmentInfo attachmentInfo = createAttachmentInfo(file);

			if (attachmentInfo != null) {
				// The new entry is stored as NEW, then the listener, the grid and the popup
				// listener are told of the change.
				mAttachmentInfos.put(attachmentInfo, ATTACHMENT_STATUS.NEW);
				if (listener != null) {
					listener.onAttachmentAdded(attachmentInfo);
				}
				uiHandler.sendEmptyMessage(MESSAGE_REFRESH);
				if (popup.getPopupListener() != null) {
					popup.getPopupListener().onPopupModified();
				}
			}
		}
	}

	/**
	 * Joins layer name, object id, attachment id and file name; layer "Parcels", object id 42, id
	 * 7 and "photo.jpg" give "Parcels_42_7_photo.jpg". Returns null when the popup info is not an
	 * ArcGISPopupInfo or has no layer name. Cells, downloads, deletion and getNewAttachmentFiles
	 * all find local copies by this one name.
	 */
	String getAttachmentFileName(AttachmentInfo info) {
		String attFileName = null;
		ArcGISPopupInfo pi = null;
		if (popup.getPopupInfo() instanceof ArcGISPopupInfo) {
			pi = (ArcGISPopupInfo) popup.getPopupInfo();
			String layerName = pi.getLayerName();
			if (layerName != null) {
				attFileName = layerName + "_" + objectId + "_" + info.getId() + "_" + info.getName();
			}
		}
		return attFileName;
	}

	/**
	 * Writes a JSON object holding id, size, name and contentType for the file, then parses it
	 * back through AttachmentInfo.fromJson. Returns null for a missing file or when generating or
	 * parsing fails.
	 */
	AttachmentInfo createAttachmentInfo(File file) {
		AttachmentInfo info = null;
		if (file != null && file.exists()) {
			JsonGenerator generator;
			String json = null;
			try {
				JsonFactory jf = new JsonFactory();
				StringWriter sw = new StringWriter();
				generator = jf.createJsonGenerator(sw);
				generator.writeStartObject();
				generator.writeNumberField("id", tempId);
				generator.writeNumberField("size", file.length());
				generator.writeStringField("name", file.getName());
				String extension = null;
				String path = file.getAbsolutePath();
				// The MIME type comes from the text after the last dot in the absolute path, so
				// "report.pdf" gives "pdf" and "application/pdf". No dot, an empty extension or an
				// extension MimeTypeMap does not know gives "application/octet-stream".
				if (path.contains(".")) {
					extension = path.substring(path.lastIndexOf(".") + 1);
					if (extension != null && !"".equals(extension)) {
						String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						if (type != null) {
							generator.writeStringField("contentType", type);
						} else {
							generator.writeStringField("contentType", "application/octet-stream");
						}
					} else {
						generator.writeStringField("contentType", "application/octet-stream");
					}
				} else {
					generator.writeStringField("contentType", "application/octet-stream");
				}
				generator.writeEndObject();
				generator.close();
				json = sw.toString();
				sw.close();
			} catch (JsonGenerationException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				JsonParser jp = null;
				// json stays null after a generation error, so parsing is skipped and null is
				// returned.
				if (json != null)
					jp = new JsonFactory().createJsonParser(json);
				if (jp != null) {
					// Moves the parser onto its first token, the object start, before fromJson
					// reads it.
					jp.nextToken();
					info = AttachmentInfo.fromJson(jp);
				}
			} catch (Exception e) {

			}

			// Without a file name no copy is made, but the info is still returned.
			if (info != null) {
				String attachmentFileName = getAttachmentFileName(info);
				if (attachmentFileName != null) {
					copyFile(file, attachmentManager.getAttachmentFile(attachmentFileName));
				}
			}
		}
		return info;
	}

	/**
	 * Copies the whole source in one transferFrom call into the destination; a missing source does
	 * nothing, and I/O errors are logged after both streams are closed.
	 */
	private void copyFile(File src, File dst) {
		FileChannel inChannel = null;
		FileOutputStream outStream = null;
		FileChannel outChannel = null;
		FileInputStream fi = null;
		if (src.exists()) {
			try {
				if (dst.exists() == false)
					dst.createNewFile();
				fi = new FileInputStream(src);
				inChannel = fi.getChannel();
				outStream = new FileOutputStream(dst);
				outChannel = outStream.getChannel();
				if (outChannel != null && inChannel != null)
					outChannel.transferFrom(inChannel, 0, inChannel.size());
				fi.close();
				outStream.close();
			} catch (FileNotFoundException e) {
				Log.e("ArcGIS", "Error copying the file", e);
				if (fi != null) {
					try {
						fi.close();
					} catch (IOException closeExe) {

					}
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException closeExe) {

					}
				}
			} catch (IOException e) {
				Log.e("ArcGIS", "Error copying the file", e);
				if (fi != null) {
					try {
						fi.close();
					} catch (IOException closeExe) {

					}
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException closeExe) {

					}
				}
			}

		}
	}

	/**
	 * A grid cell view that shows a single attachment with its footer and drop down menu.
	 * 
	 */
	private class AttachmentView extends RelativeLayout implements PopupEditable {

		private static final int MODE_VIEW = 0;
		private static final int MODE_EDIT = 1;
		private static final int STATE_IDLE = 2;
		private static final int STATE_ACTIVE = 1;
		private static final int STATE_DONE = 2;

		/**
		 * Tile colors used when no thumbnail bitmap is shown; image and default tiles share one
		 * color.
		 */
		private final int wordColor = Color.parseColor("#FF0099CC");
		private final int excelColor = Color.parseColor("#FF669900");
		private final int pdfColor = Color.parseColor("#FFCC0000");
		private final int imageColor = Color.parseColor("#FFA6ACA9");
		private final int videoColor = Color.parseColor("#FF9933CC");
		private final int audioColor = Color.parseColor("#FFAA66CC");
		private final int defaultColor = Color.parseColor("#FFA6ACA9");

		AttachmentInfo attachmentInfo;
		TextView nameLabel;
		ImageView thumbnail;
		ImageView progressImage;
		/**
		 * True once a local copy exists; it turns a tap from download into open, and the menu's
		 * DOWNLOAD option into OPEN.
		 */
		boolean downloaded;
		/**
		 * Set to 1 for image content; only then is a downloaded file decoded into the thumbnail.
		 */
		int mediaType = 2;

		// Message codes: 0 = download started, 1 = completed, 2 = failed
		Handler downloadHandler = new Handler(new Handler.Callback() {
			// Built with the Looper of the thread that made the view, so download callbacks from
			// any thread update the cell on that thread.
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Code 0 disables the footer and lays a running indeterminate progress
					// drawable over the center of the cell.
					optionsLayout.setEnabled(false);
					ProgressBar pb = new ProgressBar(context);
					progressImage = new ImageView(context);
					Drawable pieDrawable = pb.getIndeterminateDrawable();
					if (pieDrawable instanceof Animatable) {
						((Animatable) pieDrawable).start();
						// Setting the thumbnail as the drawable's callback lets the running
						// animation redraw through that view.
						pieDrawable.setCallback(thumbnail);
					}
					progressImage.setBackgroundDrawable(pieDrawable);

					LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					addView(progressImage, params);
					break;
				case 1:
					optionsLayout.setEnabled(true);
					if (progressImage != null) {
						removeView(progressImage);
						progressImage = null;
					}
					// Only a message carrying a file marks the cell downloaded; a null file, as
					// sent after a failed write, just clears the spinner.
					if (msg.obj != null) {
						if (1 == mediaType) {

							Bitmap bitmap = loadBitmap((File) msg.obj);
							thumbnail.setImageBitmap(bitmap);
							thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
							thumbnail.postInvalidate();
							nameLabel.setVisibility(View.GONE);
						}
						optionsLayout.showDownloaded();
						downloaded = true;
					}
					break;
				case 2:
					optionsLayout.setEnabled(true);
					if (progressImage != null) {
						removeView(progressImage);
						progressImage = null;
					}
					// Code 2 expects the failure in obj and shows its message below the name
					// label.
					Exception e = ((Exception) msg.obj);
					showError(e.getMessage());
					break;
				default:
					break;
				}
				return false;
			}
		});
		AttachmentFooter optionsLayout;

		/**
		 * The content type must contain a "/", because both parts of the split are read;
		 * "image/jpeg" gives the type "image" and the subtype "jpeg".
		 */
		public AttachmentView(Context context, AttachmentInfo info) {
			super(context);
			attachmentInfo = info;
			String contentType = info.getContentType();
			String[] parts = contentType.split("/");
			String typeOfObject = parts[0];
			String typeOfFile = parts[1];
			nameLabel = new TextView(context);
			thumbnail = new ImageView(context);
			thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);

			// Checks for an existing local copy first, so the image branch can show the bitmap
			// right away.
			File file = new File(attachmentDir, getAttachmentFileName(attachmentInfo));
			if (file.exists()) {
				downloaded = true;
			}
			// The top-level type chooses the tile; application subtypes choose the Word, Excel or
			// PDF color, and anything else gets the default.
			if ("video".equalsIgnoreCase(typeOfObject)) {
				thumbnail.setBackgroundColor(videoColor);
			} else if ("image".equalsIgnoreCase(typeOfObject)) {
				mediaType = 1;
				if (file.exists()) {
					Bitmap bitmap = loadBitmap(file);
					thumbnail.setImageBitmap(bitmap);
					thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
					nameLabel.setVisibility(View.GONE);
				} else {
					thumbnail.setBackgroundColor(imageColor);
				}
			} else if ("audio".equalsIgnoreCase(typeOfObject)) {
				thumbnail.setBackgroundColor(audioColor);
			} else if ("application".equalsIgnoreCase(typeOfObject)) {
				if ("msword".equals(typeOfFile) || "vnd.openxmlformats-officedocument.wordprocessingml.document".equals(typeOfFile)) {
					thumbnail.setBackgroundColor(wordColor);
				} else if ("excel".equals(typeOfFile) || "vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(typeOfFile)) {
					thumbnail.setBackgroundColor(excelColor);
				} else if ("pdf".equals(typeOfFile)) {
					thumbnail.setBackgroundColor(pdfColor);
				} else {
					thumbnail.setBackgroundColor(defaultColor);
				}
			} else {
				thumbnail.setBackgroundColor(defaultColor);
			}
			// A tap downloads the file when there is no local copy and otherwise opens it with
			// ACTION_VIEW.
			thumbnail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!downloaded) {
						if (popup.popupInfo instanceof FeatureTablePopupInfo) {
							// Feature table popups read the bytes from the geodatabase table
							// instead of the service.
							retrieveAttachment2();
						} else {

							// The listener turns download events into downloadHandler codes 0, 1
							// and 2.
							attachmentManager.downloadAttachment(objectId, (int) attachmentInfo.getId(),
									getAttachmentFileName(attachmentInfo), new AttachmentManager.AttachmentDownloadListener() {
										@Override
										public void onAttachmentDownloading() {
											downloadHandler.sendEmptyMessage(0);
										}

										@Override
										public void onAttachmentDownloaded(File thumbnail) {
											Message m = downloadHandler.obtainMessage(1);
											;
											m.obj = thumbnail;
											m.sendToTarget();
										}

										@Override
										public void onAttachmentDownloadFailed(Exception e) {
											Message m = downloadHandler.obtainMessage(2);
											;
											m.obj = e;
											m.sendToTarget();
										}
									});

						}
					} else {
						// Opening needs the view's context to be an Activity, because of the cast
						// below.
						File f = new File(attachmentDir, getAttachmentFileName(attachmentInfo));
						if (f.exists()) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(f), attachmentInfo.getContentType());
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							try {
								((Activity) getContext()).startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getContext(),
										Popup.getPopupString("ags_no_application_available_to_view_this_file_type",
												"No application available to view this file type", getContext()), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
			addView(thumbnail, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The fixed id lets showError place its text below this label.
			nameLabel.setId(1);
			// The label shows the upper-cased extension, so "photo.jpg" gives "JPG" and "a.tar.gz"
			// gives "GZ"; a name with no dot keeps the top-level type, such as "IMAGE".
			String[] parts2 = info.getName().split("[.]");
			if (parts2.length >= 2) {
				typeOfObject = parts2[parts2.length - 1];
			}
			nameLabel.setText(typeOfObject.toUpperCase(Locale.getDefault()));
			nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
			nameLabel.setTextColor(Color.WHITE);
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			addView(nameLabel, params);
			// The footer sits along the bottom edge, over the thumbnail.
			optionsLayout = new AttachmentFooter(ArcGISAttachmentsAdapter.this.context);
			if (downloaded) {
				optionsLayout.showDownloaded();
			}
			LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			addView(optionsLayout, layoutParams2);
		}

		/**
		 * Adds a new error TextView on each call, so repeated failures stack up below the name
		 * label.
		 */
		private void showError(String error) {
			TextView errorView = new TextView(getContext());
			errorView.setTextColor(Color.RED);
			errorView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			errorView.setPadding(5, 3, 5, 3);
			errorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
			errorView.setText(Popup.getPopupString("ags_error", "Error: ", context) + ":\n" + error);
			errorView.setGravity(Gravity.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, nameLabel.getId());
			addView(errorView, lp);
		}

		/**
		 * Reads the whole file into memory, decodes only the bounds, then decodes again with a
		 * sample size. A 4000x3000 image with columnWidth 300 gives index 14, the first value
		 * where 4000 / index is not above 300 (4000 / 13 = 307, 4000 / 14 = 285).
		 */
		Bitmap loadBitmap(File file) {
			Bitmap bitmap = null;
			byte[] buffer = new byte[(int) file.length()];
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				fis.read(buffer);
			} catch (FileNotFoundException e) {
				showError(Popup.getPopupString("ags_attachment_does_not_exist_on_disk", "The Attachment does not exist on disk", context));
				e.printStackTrace();
			} catch (IOException e) {
				showError(Popup.getPopupString("ags_attachment_could_not_be_read_from_disk", "The Attachment could not be read from disk", context));
				e.printStackTrace();
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
				}
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);

			// Determine how much to scale down the image
			if (opts.outWidth != -1 && opts.outHeight != -1) {
				int size = opts.outHeight > opts.outWidth ? opts.outHeight : opts.outWidth;
				int index = 1;

				while (size / index > columnWidth) {
					index++;
				}

				BitmapFactory.Options opts2 = new BitmapFactory.Options();
				opts2.inSampleSize = index;
				opts2.inPurgeable = true;

				bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts2);
			}
			return bitmap;
		}

		@Override
		public void setEditMode(boolean editable) {
			optionsLayout.setEditMode(editable);
		}

		/**
		 * Works only for a GeodatabaseFeatureTable; it shows the spinner before asking the table,
		 * then writes the returned stream to the same local path the service download uses.
		 */
		private void retrieveAttachment2() {
			FeatureTable ft = ((FeatureTablePopupInfo) popup.popupInfo).getTable();
			if (ft instanceof GeodatabaseFeatureTable) {
				downloadHandler.sendEmptyMessage(0);
				((GeodatabaseFeatureTable) ft).retrieveAttachment(objectId, attachmentInfo.getId(), new CallbackListener() {

					@Override
					public void onCallback(Object obj) {
						InputStream stream = (InputStream) obj;
						writeToFile(stream);
					}

					@Override
					public void onError(Throwable e) {
						Message m = downloadHandler.obtainMessage(2);
						;
						m.obj = e;
						m.sendToTarget();
					}

					// Copies in 1 KB chunks and sets obj only after the whole stream is written,
					// so a failed write sends code 1 with a null file.
					public void writeToFile(InputStream stream) {
						Message m = downloadHandler.obtainMessage(1);
						File file = attachmentManager.getAttachmentFile(getAttachmentFileName(attachmentInfo));
						byte[] buffer = new byte[1024];
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(file);
							int read;
							while ((read = stream.read(buffer)) != -1) {
								fos.write(buffer, 0, read);
							}
							m.obj = file;

						} catch (IOException e) {

							e.printStackTrace();
						} finally {
							try {
								if (stream != null) {
									stream.close();
								}
								if (fos != null) {
									fos.close();
								}
							} catch (Exception e1) {

							}
						}
						// Sent in every case, so the spinner is always removed.
						m.sendToTarget();
					}
				});
			}

		}

		/**
		 * The Helper class to draw the vector based popup background
		 * 
		 * 
		 */
		protected class AttachmentMenuBackgroundDrawable extends ShapeDrawable implements PopupEditable {
			/**
			 * When true, draw adds a triangle in the bottom-right corner to show that the footer
			 * opens a menu.
			 */
			boolean editMode = false;

			/**
			 * initializes the background drawable
			 */
			public AttachmentMenuBackgroundDrawable() {
				super(new RectShape());
			}

			@Override
			public void draw(Canvas canvas) {
				Paint paint = new Paint();
				Rect rect = getBounds();
				RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
				paint.setAntiAlias(true);

				paint.setColor(Color.argb(180, 100, 100, 100));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rectF, paint);

				paint.setStrokeWidth(2);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.LTGRAY);

				if (editMode) {
					Path path = new Path();
					int width = ((rect.bottom - rect.top) / 3) - 2;
					path.moveTo(rect.right - 2, rect.bottom - 2);
					path.lineTo(rect.right - 2, rect.bottom - width);
					path.lineTo(rect.right - width, rect.bottom - 2);
					path.close();
					canvas.drawPath(path, paint);
				}
			}

			@Override
			public void setEditMode(boolean editMode) {
				this.editMode = editMode;

			}
		}

		/**
		 * Shows the attachment name and size; in edit mode the whole footer is clickable and opens
		 * the drop-down menu.
		 */
		private class AttachmentFooter extends LinearLayout implements PopupEditable {

			private boolean isEditing = false;
			AttachmentMenuBackgroundDrawable background;
			private OnClickListener menuClickListener;
			private TextView sizeLabel;

			public AttachmentFooter(Context context) {
				super(context);
				setOrientation(LinearLayout.VERTICAL);
				setPadding(0, 0, 0, 0);
				background = new AttachmentMenuBackgroundDrawable();
				setBackgroundDrawable(background);
				menuClickListener = new OnClickListener() {
					// The menu is built once per footer and kept; its adapter and selection
					// listener are reset on each click, so the options match the current
					// downloaded state.
					DropDownMenu dropDownMenu;

					@Override
					public void onClick(View v) {
						if (dropDownMenu == null) {
							dropDownMenu = new DropDownMenu(optionsLayout);
						}
						dropDownMenu.setAdapter(new MenuOptionsAdapter());
						dropDownMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long rowid) {
								MENU_OPTIONS option = ((MenuOptionsAdapter) dropDownMenu.getAdapter()).getOption(position);
								switch (option) {
								// Removes the local copy. A NEW entry is dropped from the map,
								// while any other is marked DELETED so it is hidden but still
								// reported by getDeletedAttachmentIds; only that second case
								// notifies the listener and the popup.
								case DELETE:
									String fn = getAttachmentFileName(attachmentInfo);
									if (fn != null) {
										attachmentManager.deleteAttachment(fn);
									}
									if (ATTACHMENT_STATUS.NEW.equals(mAttachmentInfos.get(attachmentInfo))) {
										mAttachmentInfos.remove(attachmentInfo);
									} else {
										mAttachmentInfos.put(attachmentInfo, ATTACHMENT_STATUS.DELETED);
										if (listener != null) {
											listener.onAttachmentRemoved(attachmentInfo);
										}
										if (popup.getPopupListener() != null) {
											popup.getPopupListener().onPopupModified();
										}
									}
									// Notifies directly, since the click runs on the UI thread.
									notifyDataSetChanged();
									AttachmentView.this.postInvalidate();
									break;
								case DOWNLOAD:
									if (popup.popupInfo instanceof FeatureTablePopupInfo) {
										retrieveAttachment2();
									} else {
										attachmentManager.downloadAttachment(objectId, (int) attachmentInfo.getId(),
												getAttachmentFileName(attachmentInfo), new AttachmentManager.AttachmentDownloadListener() {
													@Override
													public void onAttachmentDownloading() {
														downloadHandler.sendEmptyMessage(0);
													}

													@Override
													public void onAttachmentDownloaded(File thumbnail) {
														Message m = downloadHandler
																.obtainMessage(1);
														;
														m.obj = thumbnail;
														m.sendToTarget();
													}

													@Override
													public void onAttachmentDownloadFailed(Exception e) {
														Message m = downloadHandler
																.obtainMessage(2);
														;
														m.obj = e;
														m.sendToTarget();
													}
												});
									}
									break;
								case OPEN:
									File f = new File(attachmentDir, getAttachmentFileName(attachmentInfo));
									if (f.exists()) {
										Intent intent = new Intent();
										intent.setAction(android.content.Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(f), attachmentInfo.getContentType());
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

										try {
											((Activity) getContext()).startActivity(intent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(
													getContext(),
													Popup.getPopupString(
															"ags_no_application_available_to_view_this_file_type",
															"No application available to view this file type", getContext()),
													Toast.LENGTH_SHORT).show();
										}
									}
									break;
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}

						});
						dropDownMenu.show2();
					}
				};

				TextView nameLabel = new TextView(context);
				nameLabel.setTextColor(Color.WHITE);
				nameLabel.setSingleLine();
				nameLabel.setEllipsize(TextUtils.TruncateAt.START);
				nameLabel.setSelected(true);
				nameLabel.setPadding(5, 0, 5, 0);
				nameLabel.setGravity(Gravity.LEFT);

				// Without a fixed width, the start of a long name is cut off with an ellipsis so
				// the end of the name stays visible.
				nameLabel.setText(attachmentInfo.getName());
				addView(nameLabel);

				sizeLabel = new TextView(context);
				sizeLabel.setTextColor(Color.WHITE);
				sizeLabel.setSingleLine();
				sizeLabel.setPadding(5, 0, 5, 0);
				sizeLabel.setGravity(Gravity.LEFT);
				String value = null;
				// Integer division: below 1000 KB the size is shown in KB, so 512000 bytes gives
				// "500 KB"; otherwise it is in whole MB, so 5000000 bytes gives 4882 KB and then
				// "4 MB".
				if ((attachmentInfo.getSize() / 1024) < 1000) {
					value = Popup.getPopupString("ags_kilobyte_abbreviation", context);
					value = value == null ? "KB" : value;
					value = (attachmentInfo.getSize() / 1024) + " " + value;
				} else {
					value = Popup.getPopupString("ags_megabyte_abbreviation", context);
					value = value == null ? "MB" : value;
					value = (attachmentInfo.getSize() / 1024 / 1024) + " " + value;
				}
				sizeLabel.setText(value);
				addView(sizeLabel);
			}

			/**
			 * Replaces the size text once a local copy exists.
			 */
			public void showDownloaded() {
				sizeLabel.setText(Popup.getPopupString("ags_attachment_downloaded", "Downloaded", getContext()));
			}

			@Override
			public void setEditMode(boolean editable) {
				// Acts only on a change; the click listener is set only in edit mode, so outside
				// edit mode a tap on the footer does nothing.
				if (editable != isEditing) {

					background.setEditMode(editable);
					setOnClickListener(editable ? menuClickListener : null);
					isEditing = editable;
				}
			}

		}

		/**
		 * Offers two options whose content depends on the cell's downloaded flag at the time it is
		 * read.
		 */
		private class MenuOptionsAdapter implements ListAdapter {

			@Override
			public Object getItem(int position) {
				return getOption(position);
			}

			private MENU_OPTIONS[] downloadMenu = new MENU_OPTIONS[] { MENU_OPTIONS.DOWNLOAD, MENU_OPTIONS.DELETE };
			private MENU_OPTIONS[] openMenu = new MENU_OPTIONS[] { MENU_OPTIONS.OPEN, MENU_OPTIONS.DELETE };

			@Override
			public int getCount() {
				return downloaded ? openMenu.length : downloadMenu.length;
			}

			/**
			 * Position 0 gives OPEN or DOWNLOAD, position 1 gives DELETE, and any other position
			 * gives null.
			 */
			public MENU_OPTIONS getOption(int position) {
				MENU_OPTIONS option = null;
				if (downloaded && position < openMenu.length) {
					option = openMenu[position];
				} else if (position < downloadMenu.length) {
					option = downloadMenu[position];
				}
				return option;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getItemViewType(int position) {
				return 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = null;
				// A recycled view is reused as a TextView; only new views get their size, padding
				// and styling set.
				if (convertView != null) {
					tv = (TextView) convertView;
				} else {
					tv = new TextView(context);
					tv.setMinHeight(PopupUtil.convertDpInPixels(context, 48));
					tv.setMinWidth(PopupUtil.convertDpInPixels(context, 196));
					tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					tv.setPadding(PopupUtil.convertDpInPixels(context, 16), 0, PopupUtil.convertDpInPixels(context, 16), 0);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					tv.setBackgroundColor(Color.WHITE);
					AbsListView.LayoutParams lpItem = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(lpItem);
				}
				String name = null;
				MENU_OPTIONS option = getOption(position);
				switch (option) {
				case DELETE:
					name = Popup.getPopupString("ags_delete", context);
					if (name == null) {
						name = "Delete";
					}
					break;
				case OPEN:
					name = Popup.getPopupString("ags_open", context);
					if (name == null) {
						name = "Open";
					}
					break;
				case DOWNLOAD:
					name = Popup.getPopupString("ags_download", context);
					if (name == null) {
						name = "Download";
					}
					break;
				}
				tv.setText(name);
				return tv;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

		}

		/**
		 * A drop-down list menu shown below an anchor view.
		 */
		private class DropDownMenu {
			private View anchorView;
			PopupWindow popupWindow;
			ListView listView;

			/**
			 * A click on an item is passed to the list's OnItemSelectedListener, so one listener
			 * handles both, and the window is then closed.
			 */
			public DropDownMenu(View v) {
				listView = new ListView(v.getContext());
				listView.setBackgroundColor(Color.DKGRAY);

				listView.setPadding(2, 2, 2, 2);

				LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				listView.setLayoutParams(lp);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						if (listView.getOnItemSelectedListener() != null) {
							listView.getOnItemSelectedListener().onItemSelected(parent, view, position, id);
						}

						popupWindow.dismiss();
					}
				});
				anchorView = v;
				popupWindow = new PopupWindow(listView);
			}

			/**
			 * Shows the window below the anchor at the anchor's width, then measures the list and
			 * sets the height to the measured height times the item count; a measured 60 px with
			 * two items gives 120.
			 */
			public void show2() {
				popupWindow.setWidth(anchorView.getWidth());
				popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				// With a background drawable set, touches outside the window can dismiss it
				// together with setOutsideTouchable.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setTouchable(true);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setClippingEnabled(false);
				popupWindow.showAsDropDown(anchorView);

				int width = anchorView.getWidth();
				listView.measure(width, 0);
				width = listView.getMeasuredWidth();
				int height = listView.getMeasuredHeight();
				height = Math.round(height * getAdapter().getCount());
				popupWindow.update(anchorView, 0, 0, width, height);
			}

			public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
				listView.setOnItemSelectedListener(listener);
			}

			public ListAdapter getAdapter() {
				return listView.getAdapter();
			}

			public void setAdapter(ListAdapter adapter) {
				listView.setAdapter(adapter);
			}

		}
	}

}
