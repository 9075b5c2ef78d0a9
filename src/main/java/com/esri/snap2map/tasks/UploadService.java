/*
 * Uploads each selected photo to the story map feature layer as a chain of asynchronous steps
 * driven by callbacks: add a point feature, attach a thumbnail, attach the full image, then update
 * the feature with both attachment URLs. onHandleIntent only creates the layer, and its
 * INITIALIZED status starts addFeature. Success and failure paths move on through featureCounter
 * to the next photo. Per-photo state lives in shared fields (currentPhoto, attr, featureId,
 * isUpdateFeature, attachmentCounter), so one photo is in flight at a time. Progress and errors go
 * out as BroadcastNotifier state strings.
 */
package com.esri.snap2map.tasks;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.Graphic;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.utility.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * UploadService is an IntentService that uploads the selected photos as features with attachments.
 *  
 *
 */
public class UploadService extends IntentService {
	private static final String OBJECTID_FIELD = "objectid";
	private static final String LOG_TAG = "UploadService";
	private static final String TITLE_FIELD = "name";
	private static final String DESCRIPTION_FIELD = "description";
	private static final String IMAGE_FIELD = "pic_url";
	private static final String THUMBNAIL_FIELD = "thumb_url";
	private static final String ICON_COLOR_FIELD = "icon_color";
	private BroadcastNotifier notifier;
	private SpatialReference spatialReferenceIn, spatialReferenceOut;
	private Map<String, Object> attr;
	private SelectedPhoto currentPhoto;
	private String filename, title, description, imageUrl, thumbnailUrl;	
	/**
	 * totalFeatureNumber is fixed when the service object is created. featureCounter is the index
	 * of the next photo to start.
	 */
	private int featureCounter = 0, totalFeatureNumber = StoryMap.selectedPhotos.size();
	private File tempBitmapFile;
	/**
	 * Object ID of the feature just added; it is the attachment target, part of the attachment
	 * URLs and the key for the update.
	 */
	private int featureId;
	/**
	 * Tells the shared uploadFeatureCallback whether a result answers the add or the final update.
	 */
	private boolean isUpdateFeature;
	/**
	 * 0 while the thumbnail attachment is pending, 1 while the full image is pending.
	 */
	private int attachmentCounter;

	public UploadService() {
		super("UploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifier = new BroadcastNotifier(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		notifier.broadcast("upload_start", null);
		// Photo positions are WGS84 latitude/longitude and are projected to Web Mercator before
		// sending.
		spatialReferenceIn = SpatialReference.create(SpatialReference.WKID_WGS84);
		spatialReferenceOut = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR);

		StoryMap.featureLayer =
				new ArcGISFeatureLayer(StoryMap.featureServiceLayerUrl, ArcGISFeatureLayer.MODE.ONDEMAND);
		// onHandleIntent returns right after this; the upload continues from this listener and the
		// edit callbacks.
		StoryMap.featureLayer.setOnStatusChangedListener(new OnStatusChangedListener() {

			public void onStatusChanged(Object source, STATUS status) {
				Log.i(LOG_TAG, status.toString());
				if (status == STATUS.LAYER_LOADING_FAILED  || status == STATUS.INITIALIZATION_FAILED) {
					notifier.broadcast("upload_get_feature_layer_error", StoryMap.featureServiceLayerUrl);
					return;
				}
				if (status == STATUS.INITIALIZED) {
					if (StoryMap.featureLayer != null) {
						// a feature layer to clear first and from callback to add new
						notifier.broadcast("upload_get_feature_layer", null);
						// Passes 0 for the first photo and leaves featureCounter at 1 for later
						// steps.
						addFeature(featureCounter++);
					} else
						notifier.broadcast("upload_get_feature_layer_error", StoryMap.featureServiceLayerUrl);
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "Service destory");
		super.onDestroy();
	}
	
	/**
	 * Starts photo i and returns once one applyEdits request is sent. The loop repeats only when
	 * sending throws, moving to the next index. When i reaches totalFeatureNumber, upload_done
	 * goes out; with 3 photos, i = 3 sends nothing.
	 */
	private void addFeature(int i) {
		while (i < totalFeatureNumber) {
			// Resets per-photo state so the callbacks treat the next result as an add and the
			// first attachment as the thumbnail.
			isUpdateFeature = false;
			attachmentCounter = 0;
			attr = new HashMap<String, Object>();
			currentPhoto = StoryMap.selectedPhotos.get(i);
			// latlong holds latitude at index 0 and longitude at 1; Point takes x (longitude)
			// first.
			float latitude = currentPhoto.latlong[0];
			float longitude = currentPhoto.latlong[1];			
			String title = currentPhoto.title;
			String description = currentPhoto.description;
			// "R" also covers any pin type not matched below.
			String iconColor = "R";
			
			if (currentPhoto.pinType.equals("red_pin")) {
				iconColor = "R";
			} else if (currentPhoto.pinType.equals("blue_pin")) {
				iconColor = "B";
			} else if (currentPhoto.pinType.equals("green_pin")) {
				iconColor = "G";
			} else if (currentPhoto.pinType.equals("purple_pin")) {
				iconColor = "P";
			}
			
			filename = currentPhoto.filename;
			// An empty title falls back to the file name. An empty description with a known date
			// becomes "Photo taken on <date>. ".
			title = (title.isEmpty()) ? filename : title;
			description = (description.isEmpty() && currentPhoto.dateTaken != null) ?
					(description + "Photo taken on " + currentPhoto.dateTaken + ". ") : description; 
			Point point = new Point(longitude, latitude);
			attr = new HashMap<String, Object>();
			attr.put(TITLE_FIELD, title);
			attr.put(DESCRIPTION_FIELD, description);
			attr.put(ICON_COLOR_FIELD, iconColor);
			
			Graphic feature = new Graphic(GeometryEngine.project(point, spatialReferenceIn, spatialReferenceOut),
					null, attr);				

			try {	
				StoryMap.featureLayer.clear();
				StoryMap.featureLayer.applyEdits(new Graphic[] { feature }, null, null, uploadFeatureCallback);
				notifier.broadcast("publish_add_feature", filename);
			} catch (Exception e){
				e.printStackTrace();
				notifier.broadcast("publish_add_feature_error", filename, e.getMessage());
				// Sending failed, so take the next photo index and loop again.
				i = featureCounter++;
				continue;
			}

			// uploadFeatureCallback continues the chain for this photo.
			return;			
		}
		notifier.broadcast("upload_done", null);
	}
	
	/**
	 * Writes a temp bitmap of the requested size and attaches it to featureId; uploadPhotoCallback
	 * handles the result.
	 */
	private void uploadPhoto(final String size) {
		try {						
			notifier.broadcast(size.equals("thumbnail") ? "publish_add_thumbnail" : "publish_add_image", 
					filename);
			tempBitmapFile = Utility.createBitmapFile(getApplicationContext(), currentPhoto, size); 
			if(tempBitmapFile != null && tempBitmapFile.exists()) {
				StoryMap.featureLayer.addAttachment(featureId, tempBitmapFile, uploadPhotoCallback);
			} else {
				Log.e(LOG_TAG, "fail to create bitmap file");
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifier.broadcast("publish_upload_photo_fail", filename, e.getMessage());
			// The attachment request could not be sent, so this photo is abandoned for the next
			// one.
			addFeature(featureCounter++);
		}		
	}	

	private CallbackListener<FeatureEditResult[][]> uploadFeatureCallback = new CallbackListener<FeatureEditResult[][]>() {

		@Override
		public void onError(Throwable e) {
			deleteTempBitmapFile();
			notifier.broadcast(isUpdateFeature ? "publish_update_feature_error" : 
				"publish_add_feature_error", filename, e.getMessage());
			addFeature(featureCounter++);
		}

		@Override
		public void onCallback(FeatureEditResult[][] editResults) {
			// Results come grouped as adds, deletes, updates: an add reports at index 0, the
			// update at index 2.
			FeatureEditResult[] featureResult = isUpdateFeature ? editResults[2] : editResults[0];
			// Exactly one feature was sent, so any other count counts as failure and the photo is
			// skipped.
			if(featureResult.length != 1) {
				notifier.broadcast(isUpdateFeature ? "publish_update_feature_error" : 
					"publish_add_feature_error", filename);
				addFeature(featureCounter++);
			} else {
				if(featureResult[0].isSuccess()) {
					if(isUpdateFeature) {		
						Log.i(LOG_TAG, "Upload feature " + featureId + " with images done.");
						notifier.broadcast("publish_update_feature_callback", filename);
						// featureCounter already points past this photo; if it equals the total,
						// every photo has been handled.
						if (featureCounter < totalFeatureNumber) {
							addFeature(featureCounter++);
						} else {
							notifier.broadcast("upload_done", null);
						}
					} else {
						notifier.broadcast("publish_add_thumbnail", filename);
						notifier.broadcast("publish_add_feature_callback", filename);
						// This ID is the target for both attachments and the key for the later
						// update.
						featureId = (int) featureResult[0].getObjectId();	
						uploadPhoto("thumbnail");
					}				
				} else {	
					notifier.broadcast(isUpdateFeature ? "publish_update_feature_error" : 
						"publish_add_feature_error", filename, featureResult[0].getError().toString());
					addFeature(featureCounter++);
				}
			}
		}
	};

	private CallbackListener<FeatureEditResult> uploadPhotoCallback = new CallbackListener<FeatureEditResult>() {

		@Override
		public void onError(Throwable e) {
			deleteTempBitmapFile();
			// A counter still at 0 means the thumbnail failed; otherwise the full image did.
			notifier.broadcast(attachmentCounter == 0 ? "publish_add_thumbnail_error" :
					"publish_add_image_error", filename, e.getMessage());
			Log.e(LOG_TAG, "Upload photo error: " + e.getMessage());
			addFeature(featureCounter++);
		}

		@Override
		public void onCallback(FeatureEditResult result) {

			Log.i(LOG_TAG, "Upload photo success");
			deleteTempBitmapFile();
			// attachmentCounter tells which upload returned: 0 for the thumbnail, 1 for the full
			// image. It is incremented before the next step starts, so that step sees the next stage.
			int stage = attachmentCounter++;
			if (stage == 0) {
				notifier.broadcast("publish_add_thumbnail_callback", filename);
				thumbnailUrl = getAttachmentUrl((int) result.getObjectId());
				uploadPhoto("image");
			} else if (stage == 1) {
				notifier.broadcast("publish_add_image_callback", filename);
				imageUrl = getAttachmentUrl((int) result.getObjectId());
				updateFeature();
			} else {
				notifier.broadcast("publish_add_image_error", filename);
				Log.e(LOG_TAG, "Upload photo callback received: " + stage);
			}
		}
	};

	/**
	 * Reuses attr from addFeature (title, description, icon color) and adds the object ID and both
	 * URLs. With no geometry, only attributes are sent as an update. The result returns to
	 * uploadFeatureCallback with isUpdateFeature set.
	 */
	private void updateFeature() {

		notifier.broadcast("publish_update_feature", filename);
		isUpdateFeature = true;
		attr.put(OBJECTID_FIELD, featureId);
		attr.put(THUMBNAIL_FIELD, thumbnailUrl);
		attr.put(IMAGE_FIELD, imageUrl);
		
		Graphic feature = new Graphic(null, null, attr);
		
		try {
			StoryMap.featureLayer.clear();
			StoryMap.featureLayer.applyEdits(null, null, new Graphic[] { feature }, uploadFeatureCallback);
			notifier.broadcast("publish_update_feature", filename);
		} catch (Exception e) {
			e.printStackTrace();
			notifier.broadcast("publish_update_feature_error", filename, e.getMessage());
			// The update could not be sent, so the chain moves to the next photo.
			addFeature(featureCounter++);
		}	 			
	}
	
	private String getAttachmentUrl(int id) {
		// For featureId 12 and attachment id 5 this gives "<layer url>/12/attachments/5".
		return StoryMap.featureServiceLayerUrl + "/" + Integer.toString(featureId) + "/attachments/" + id;		
	}
	
	/**
	 * Runs after every attachment result and on feature errors. The reference is cleared whether
	 * or not deletion worked, so a repeat call only logs.
	 */
	private void deleteTempBitmapFile() {
		if(tempBitmapFile != null && tempBitmapFile.exists()) {
			String filename = tempBitmapFile.getName();
			if(tempBitmapFile.delete()) {
				Log.i(LOG_TAG, "Temp bitmap file deleted: " + filename);					
			} else {
				Log.e(LOG_TAG, "fail to detele bitmap file: " + filename);
			}
		} else {
			Log.e(LOG_TAG, "Temp file not exists");
		}		
		tempBitmapFile = null;		
	}

}
