/*
 * Runs the story map publishing screen through a fixed set of stages: confirm, publish, upload
 * photos, then finish or error. The confirm button starts PublishTask, which asks a helper service
 * over HTTP to create the story map. If the reply is valid, it starts UploadService, whose
 * progress comes back as local broadcasts handled by UploadStateReceiver. Stage changes go through
 * switchStages, which posts view updates to a main-thread Handler. The receiver and the text
 * builders share uploadedPhotoNumber, totalPhotoNumber and failedPhotos, while isUploading decides
 * what the back button and network changes do.
 */
package com.esri.snap2map.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.data.UserData;
import com.esri.snap2map.tasks.GetNewTokenTask;
import com.esri.snap2map.tasks.UploadService;
import com.esri.snap2map.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonParser;
import org.json.JSONObject;

/**
 * Also acts as the network listener for the monitor fragment added in onCreate, so onNetworkChange
 * can restart the screen before an upload begins.
 */
public class UploadActivity extends AppCompatActivity implements NetworkMonitorFragment.OnNetworkChangeListener, GetNewTokenTask.OnNewTokenGetListener{

	/**
	 * This class listen to new broadcast and updates views accordingly.
	 */
	private class UploadStateReceiver extends BroadcastReceiver {

		/**
		 * LocalBroadcastManager delivers on the main thread, so the counters and failedPhotos
		 * updated here are touched only from that thread.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast must carry exactly three strings, in this order: state, photo name,
			// message. Anything else is logged and dropped.
			String[] state_data = intent.getStringArrayExtra("upload_state_data");
			// check if the bundle has expected data
			if (state_data == null || state_data.length != 3) {
				Log.e(LOG_TAG, "UPLOAD_STATE_DATA received is null or length not equal to 3");
				return;
			}
			// change view state based on state param
			String state = state_data[0];
			String photo_name = state_data[1];
			String message = state_data[2];
			Log.i(LOG_TAG, "state: " + state);
			if (photo_name != null && !photo_name.isEmpty()) {
				Log.i(LOG_TAG, "message: " + photo_name);
			}
			// A photo has started uploading. Only the progress text changes, and
			// uploadedPhotoNumber is not incremented here.
			if (state.equals("publish_add_feature")) {
				switchStages("publish_upload_photo_UPDATE", photo_name, message);
			} else if (state.equals("publish_update_feature_callback")) {
				// a photo is uploaded successfully
				uploadedPhotoNumber++;

			} else if (state.equals("upload_done")) {
				// all photos have been uploaded (some could have failed)
				if (failedPhotos.size() == 0) {
					// With 5 photos and 2 recorded failures, the error view is shown and lists
					// those 2 names. With no failures, the finish stage is shown instead.
					switchStages("publish_finish", "publish_finish", message);
				} else {
					switchStages("publish_error_view", "publish_error_view", "publish_error_view " + message);
				}
			} else if (state.equals("publish_add_feature_error") || state.equals("publish_add_thumbnail_error") ||
					state.equals("publish_add_image_error") || state.equals("publish_update_feature_error") ||
					state.equals("publish_upload_photo_fail")) {
				// report error message
				uploadedPhotoNumber++;
				// A failed photo still counts as processed, so the progress fraction keeps
				// advancing. Its name is kept for the error summary, and a photo reported by two
				// error broadcasts is counted and listed twice.
				failedPhotos.add(photo_name);
				switchStages("publish_upload_photo_fail", photo_name, message);
			} else if (state.equals("upload_get_feature_layer_error")) {

				// Failing to get the feature layer ends the flow on the publish-fail view. The
				// state name is prefixed to the message so setPublishFailReportText can inspect
				// it.
				switchStages("publish_publish_fail", state, state + " " + message);
			}
		}
	}

	/**
	 * Sends an http get request to the helper service to publish a story map.
	 */
	private class PublishTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Set only when doInBackground catches an exception. onPostExecute reads it on the main
		 * thread to build the failure note.
		 */
		private String errorMessage;

		@Override
		protected JSONObject doInBackground(Void... params) {
			Log.i("publish", "start");
			try {
				// Built on the background thread from the static StoryMap and UserData values, so
				// those must already be filled in before the confirm button is pressed.
				String url = getNewStoryMapPublishUrl();

				OkHttpClient client  = new OkHttpClient();
				// If connecting or reading takes more than 10 seconds, an exception is thrown; the
				// catch below turns it into a null result.
				client.setConnectTimeout(10, TimeUnit.SECONDS);
				client.setReadTimeout(10, TimeUnit.SECONDS);

				Request.Builder builder= new Request.Builder();
				Request request = builder.url(url).build();
				Response response = client.newCall(request).execute();

				InputStream is = new BufferedInputStream(response.body().byteStream());
				// The body is decoded as ISO-8859-1 and read line by line. Each line is
				// re-terminated with a newline before the text is parsed as JSON.
				BufferedReader reader = new BufferedReader( new InputStreamReader( is, "iso-8859-1" ), 8 );
				StringBuffer sb = new StringBuffer();
				String line;
				while( ( line = reader.readLine() ) != null ) {
					sb.append( line ).append( "\n" );
				}
				is.close();
				response.body().close();

				Log.i("publish", sb.toString());
				// the token is masked so it does not end up in the log
				Log.i("publish", url.replaceAll("token=[^&]*", "token=***"));

				// A body that is not a JSON object throws here and lands in the catch, which
				// returns null.
				return new JSONObject( sb.toString() );
			} catch (Exception e) {
				errorMessage = e.getLocalizedMessage();
				e.printStackTrace();
				// A null result tells onPostExecute that the request failed, with errorMessage
				// holding the reason.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject resultJson) {
			super.onPostExecute(resultJson);
			Log.i("publish", "finish");

			// On a valid reply, the screen moves to the upload stage with no photo name yet, and
			// only then is the service started.
			if (StoryMap.isResultJsonValid(resultJson)) {
				switchStages("publish_upload_photo", null, null);
				startUpload();
			} else {
				// The note joins the exception text and StoryMap.publishErrorMessage, and either
				// part may be missing. Only whether the note contains "token" affects the text
				// that is displayed.
				String errorNote = "";
				errorNote += errorMessage == null ? "" : (errorMessage + " ");
				errorNote += StoryMap.publishErrorMessage == null ? "" : StoryMap.publishErrorMessage;
				switchStages("publish_publish_fail", null, errorNote);
			}
		}

		/**
		 * Returns the helper service url for publishing a new story map
		 * @throws UnsupportedEncodingException
		 */
		private String getNewStoryMapPublishUrl() throws UnsupportedEncodingException {
			// extent
			MultiPoint points = new MultiPoint();
			// Each photo contributes a point with latlong[1] as x and latlong[0] as y.
			ArrayList<SelectedPhoto> list = StoryMap.selectedPhotos;
			for (SelectedPhoto selectedPhoto : list) {
				points.add(selectedPhoto.latlong[1], selectedPhoto.latlong[0]);
			}
			Envelope extent = new Envelope();
			// Fills extent with the bounding box of all photo points. With no points, the envelope
			// stays empty.
			points.queryEnvelope(extent);


			// Falls back to a small box when the envelope is empty, has zero width, or its four
			// coordinates sum to within 1 of zero. A first photo at x=10, y=20 gives
			// 9.99,19.99,10.01,20.01. An empty photo list throws at get(0), and doInBackground
			// reports that as a publish failure.
			if (extent.isEmpty() || Double.compare(extent.getXMax(), extent.getXMin()) == 0 ||
					Math.abs(extent.getXMax() + extent.getYMax() + extent.getYMin() + extent.getXMin()) < 1) {
				SelectedPhoto p = StoryMap.selectedPhotos.get(0);
				if (p != null) {
					extent.setXMin(p.latlong[1] - 0.01);
					extent.setYMin(p.latlong[0] - 0.01);
					extent.setXMax(p.latlong[1] + 0.01);
					extent.setYMax(p.latlong[0] + 0.01);
				}
				Log.i(LOG_TAG, "Envelope is empty. New envelope is: " + extent.toString());
			}

			String extentStr = "";
			// Sent as xmin,ymin,xmax,ymax, each rounded to 6 decimals. An empty envelope sends an
			// empty extent value.
			if (!extent.isEmpty()) {
				extentStr = Double.toString(Utility.round(extent.getXMin(), 6)) + "," + Double.toString(Utility.round(extent.getYMin(), 6)) + ","
						+ Double.toString(Utility.round(extent.getXMax(), 6)) + "," + Double.toString(Utility.round(extent.getYMax(), 6));
			}

			// Writes the default text into the shared StoryMap.description, so later reads of it,
			// such as a draft save, see that text too.
			if (StoryMap.description.isEmpty()) {
				StoryMap.description += "This story map tour was created  using the Snap2Map Android Application developed by Acme Mapping.";
			}
			UserCredentials credential = UserData.getCredential();
			Log.i(LOG_TAG, "New token expire: " + new Date(credential.getTokenExpiry()).toString());
			// Only the title and description are URL-encoded as UTF-8. The other values are
			// appended as they are, and the token goes last.
			String url = URL_PREFIX +
							"domain=" + UserData.getPortalInfo().getUrlKey() +
							"&title=" + URLEncoder.encode(StoryMap.title, "UTF-8") +
							"&description=" + URLEncoder.encode(StoryMap.description, "UTF-8") +
							"&basemap=" + StoryMap.mapType.toString() +
							"&orgid=" + UserData.getPortalUser().getOrganizationId() +
							"&userid=" + UserData.getPortalUser().getUsername() +
							"&count=" + Integer.toString(StoryMap.selectedPhotos.size()) +
							"&extent=" + extentStr +
							"&token=" + credential.getToken();

			return url;
		}
	}

	/**
	 * Posts a delete request through the signed-in portal and then always opens
	 * UserChoiceActivity, whatever the response was.
	 */
	public class DeleteItemTask extends AsyncTask<Void, Void, JsonParser> {
		private boolean isSuccess = true;
		private String appId = StoryMap.appId;
		@Override
		protected JsonParser doInBackground(Void... params) {
			Portal portal = UserData.getPortal();
			JsonParser json = null;
			try {
				// Any failure leaves json null, and onPostExecute then skips parsing.
				json = portal.postRequest(getUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JsonParser json) {
			super.onPostExecute(null);
			if (json != null) {
				try {
					// Walks the parser's tokens and stops at the first one whose text contains
					// "true". Reaching the end without a match simply ends the loop.
					while (json.nextToken() != null) {
						Log.i("token", json.getText());
						if (json.getText().contains("true")) {
							isSuccess = true;
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Navigation does not depend on the outcome of the delete.
			Intent intent = new Intent(getApplicationContext(), UserChoiceActivity.class);
			startActivity(intent);
		}

		/**
		 * The path is made from the portal username and StoryMap.folderId and ends in /delete.
		 */
		private String getUrl() {
			String url = "https://www.arcgis.com/sharing/rest/content/users/" + UserData.getPortalUser().getUsername();
			url += "/" + StoryMap.folderId;
			url += "/delete";
			return url;
		}
	}

	/**
	 * Sends the same delete URL as a form-encoded POST with OkHttp, with 10-second timeouts, and
	 * then opens UserChoiceActivity.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Boolean> {
		private boolean isSuccess = true;
		private String appId = StoryMap.appId;
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.i("delete", "start");
			try {
				UserCredentials credential = UserData.getPortal().getCredentials();

				OkHttpClient client  = new OkHttpClient();
				client.setConnectTimeout(10, TimeUnit.SECONDS);
				client.setReadTimeout(10, TimeUnit.SECONDS);

				FormEncodingBuilder builder = new FormEncodingBuilder();
				// The token travels in the form body, together with f=json to ask for a JSON
				// reply.
				builder.add("token",credential.getToken());
				builder.add("f", "json");

				Request.Builder reqBuilder = new Request.Builder();


				Request request = reqBuilder.url(getUrl())
						.method("POST", builder.build())
						.build();

				Response response = client.newCall(request).execute();

				InputStream is = response.body().byteStream();
				BufferedReader reader = new BufferedReader( new InputStreamReader( is, "iso-8859-1" ), 8 );
				StringBuffer sb = new StringBuffer();
				String line;
				while( ( line = reader.readLine() ) != null ) {
					sb.append( line ).append( "\n" );
				}
				is.close();
				response.body().close();
				Log.i("delete", sb.toString());

				JSONObject json = new JSONObject(sb.toString());
				// Only the presence of the "success" key matters. Its value is not read, so
				// {"success":false} also yields true.
				if (json.has("success")) {
					isSuccess = true;
				} else {
					isSuccess = false;
				}

			} catch (Exception e) {
				// Any network, read or parse failure reports false.
				isSuccess = false;
				e.printStackTrace();

			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			// The Boolean result is not used; the next screen is opened either way.
			Intent intent = new Intent(getApplicationContext(), UserChoiceActivity.class);
			startActivity(intent);
		}

		private String getUrl() {
			String url = "https://www.arcgis.com/sharing/rest/content/users/" + UserData.getPortalUser().getUsername();
			url += "/" + StoryMap.folderId;
			url += "/delete";
			Log.i("delete", url);
			return url;
		}
	}

	private static final String LOG_TAG = "UploadActivity";

	/**
	 * The prefix ends in "?", so getNewStoryMapPublishUrl appends its parameters directly after
	 * it.
	 */
	private final static String URL_PREFIX = "https://photo-tour-helper.example/helper.php?";

	/**
	 * Set to true when the confirm button starts publishing, and not set back to false anywhere in
	 * this activity. It stops network-triggered restarts and sends the back button to the
	 * dashboard.
	 */
	private boolean isUploading;

	// controls scroll view behavior
	private ScrollView scrollView;
	/**
	 * Created on the main thread in onCreate, so every runnable posted by switchStages runs on
	 * that thread, whatever thread calls it.
	 */
	private Handler handler;

	// top buttons
	private Button confirmButton;
	private Button goDashboardButton;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private UploadStateReceiver uploadStateReceiver;
	// report message
	private TextView confirmReport;
	private TextView publishReport;
	private TextView uploadReport;
	private TextView uploadErrorReport;
	private TextView errorReport;
	private TextView finishReport;

	// loading progress circle
	private ProgressBar publishProgressBar;
	private ProgressBar uploadProgressBar;

	// container for messages
	private LinearLayout confirmContainer;
	private LinearLayout publishContainer;
	private LinearLayout publishFailContainer;
	private LinearLayout uploadContainer;
	private LinearLayout errorContainer;
	private LinearLayout finishContainer;

	// done
	private ImageView confirmDone;
	private ImageView publishDone;
	private ImageView uploadDone;
	private ImageView finishDone;

	// state variable
	private int uploadedPhotoNumber;
	/**
	 * Taken once in onCreate as the denominator of the progress text.
	 */
	private int totalPhotoNumber;
	/**
	 * Names of photos reported as failed, in the order the broadcasts arrived. setErrorViewText
	 * reads it.
	 */
	private ArrayList<String> failedPhotos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set up ui
		setContentView(R.layout.activity_upload);
		Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());

		isUploading = false;
		uploadedPhotoNumber = 0;
		// If the selection changes after this point, the progress total shown does not change.
		totalPhotoNumber = StoryMap.selectedPhotos.size();
		failedPhotos = new ArrayList<String>();

		handler = new Handler();

		confirmButton = (Button) findViewById(R.id.upload_activity_confirm_btn);
		goDashboardButton = (Button) findViewById(R.id.upload_activity_finish_btn);


		// report message
		confirmReport = (TextView) findViewById(R.id.upload_activity_confirm_report);
		publishReport = (TextView) findViewById(R.id.upload_activity_publish_report);
		uploadReport = (TextView) findViewById(R.id.upload_activity_upload_photos_report);
		uploadErrorReport = (TextView) findViewById(R.id.upload_activity_upload_photos_error_report);
		errorReport = (TextView) findViewById(R.id.upload_activity_error_report);
		finishReport = (TextView) findViewById(R.id.upload_activity_finish_message);

		// progress bar
		publishProgressBar = (ProgressBar) findViewById(R.id.upload_create_service_progress_bar);
		uploadProgressBar = (ProgressBar) findViewById(R.id.upload_activity_upload_photos_progress_bar);

		// linear layout container
		confirmContainer = (LinearLayout) findViewById(R.id.upload_activity_confirm_container);
		publishContainer = (LinearLayout) findViewById(R.id.upload_activity_publish_container);
		publishFailContainer = (LinearLayout) findViewById(R.id.upload_activity_publish_fail_container);
		uploadContainer = (LinearLayout) findViewById(R.id.upload_activity_upload_container);
		errorContainer = (LinearLayout) findViewById(R.id.upload_activity_error_container);
		finishContainer = (LinearLayout) findViewById(R.id.upload_activity_finish_container);


		// done
		confirmDone = (ImageView) findViewById(R.id.upload_activity_confirm_done);
		publishDone = (ImageView) findViewById(R.id.upload_activity_publish_done);
		uploadDone = (ImageView) findViewById(R.id.upload_activity_upload_done);
		finishDone = (ImageView) findViewById(R.id.upload_activity_finish);

		// other
		scrollView = (ScrollView) findViewById(R.id.upload_scroll_view);




		// Does nothing but show a toast when offline. Otherwise it marks the upload as started
		// before publishing, so a later network change cannot restart the screen mid-flow.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utility.isNetworkConnected(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), getString(R.string.upload_activity_no_internet), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					isUploading = true;
					switchStages("publish_publish", null, null);
					new PublishTask().execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});


		// set up broadcast receiver for upload
		uploadStateReceiver = new UploadStateReceiver();
		// Only local broadcasts with this action reach UploadStateReceiver.
		IntentFilter filter = new IntentFilter("upload_state_broadcast");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadStateReceiver, filter);

		// network monitor
		addNetworkMonitor();

		// Always opens on the confirm stage. Every later stage is reached from the confirm button
		// or from broadcasts.
		switchStages("publish_confirm", null, null);
	}

	/**
	 * Save a draft of the storymap and show the result
	 */
	public void saveDraft(View view) {
		// The success toast depends only on saveDraft finishing without an exception. Its boolean
		// result only gates the getTag call.
		try {
			boolean isDrftDataSaved = StoryMap.saveDraft();
			if (isDrftDataSaved) {
				view.getTag().toString();
			}
			Toast.makeText(getApplicationContext(), getString(R.string.save_draft_success), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getString(R.string.save_draft_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts upload service to upload a story map.
	 */
	private void startUpload() {
		Intent intent = new Intent(getApplicationContext(), UploadService.class);
		try {
			// If the service cannot be started, the screen jumps to the finish stage and the
			// exception's message is passed along.
			startService(intent);
		} catch (Exception e) {
			switchStages("publish_finish", null, e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Nulling the field after unregistering keeps a second call from unregistering the
		// receiver twice.
		if (uploadStateReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadStateReceiver);
			uploadStateReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Do different actions according to the given stage parameter.
	 */
	private void switchStages(final String stage, final String extraInfo, final String extraMessage) {
		// Each known stage posts one runnable to the handler, and an unrecognised stage does
		// nothing. For the finish stage, the visibility check runs at call time, before the
		// runnable is queued.
		if (stage.equals("publish_confirm")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setConfirmReportText();
					confirmContainer.setVisibility(View.VISIBLE);
					scrollView.scrollTo(0, confirmContainer.getScrollY());
					// When offline, the confirm button and the later stage boxes are hidden,
					// leaving only the confirm report.
					if (!Utility.isNetworkConnected(getApplicationContext())) {
						findViewById(R.id.upload_activity_confirm_btn).setVisibility(View.GONE);
						findViewById(R.id.upload_activity_publish_box).setVisibility(View.GONE);
						findViewById(R.id.upload_activity_upload_box).setVisibility(View.GONE);
						findViewById(R.id.upload_activity_finish_box).setVisibility(View.GONE);
					}

				}
			});
		} else if (stage.equals("publish_publish")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					publishReport.setText(getString(R.string.upload_activity_publishing_hint));
					confirmContainer.setVisibility(View.GONE);
					publishContainer.setVisibility(View.VISIBLE);
					confirmDone.setVisibility(View.VISIBLE);
					scrollView.scrollTo(0, publishContainer.getScrollY());
				}
			});
		} else if (stage.equals("publish_publish_fail")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setPublishFailReportText(extraMessage);
					publishContainer.setVisibility(View.GONE);
					publishFailContainer.setVisibility(View.VISIBLE);
					// A publish failure that arrives during the upload stage also hides the upload
					// progress.
					if (uploadContainer.isShown()) {
						uploadContainer.setVisibility(View.GONE);
					}
				}
			});
		} else if (stage.equals("publish_upload_photo")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setUploadReportText(extraInfo);
					publishContainer.setVisibility(View.GONE);
					uploadContainer.setVisibility(View.VISIBLE);
					publishDone.setVisibility(View.VISIBLE);
					scrollView.scrollTo(0, uploadContainer.getScrollY());
				}
			});
		} else if (stage.equals("publish_upload_photo_fail")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setUploadReportErrorText(extraInfo);
					publishContainer.setVisibility(View.GONE);
					// A failure that arrives after the error or finish view is up still adds its
					// name to the error text, but does not bring the upload container back.
					if (errorContainer.isShown() || finishContainer.isShown()) {
						// do nothing
					} else {
						uploadContainer.setVisibility(View.VISIBLE);
					}
				}
			});
		} else if (stage.equals("publish_upload_photo_UPDATE")) {
			// Only the progress text changes; container visibility is left alone.
			handler.post(new Runnable() {
				@Override
				public void run() {
					setUploadReportText(extraInfo);
				}
			});
		} else if (stage.equals("publish_error_view")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setErrorViewText();
					uploadContainer.setVisibility(View.GONE);
					uploadDone.setVisibility(View.VISIBLE);
					errorContainer.setVisibility(View.VISIBLE);
				}
			});
		} else if (stage.equals("publish_finish")) {
			if (!finishContainer.isShown()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setUploadFinishText();
						uploadContainer.setVisibility(View.GONE);
						uploadDone.setVisibility(View.VISIBLE);
						errorContainer.setVisibility(View.GONE);
						finishContainer.setVisibility(View.VISIBLE);
						finishDone.setVisibility(View.VISIBLE);
					}
				});
			}
		}

	}

	private void setConfirmReportText() {
		int photoNumber = StoryMap.selectedPhotos.size();
		String message = getString(R.string.upload_activity_confirm_report_1) + " ";
		message += Integer.toString(StoryMap.selectedPhotos.size()) + " ";
		// Only counts above 1 use the plural word, so 0 and 1 both use the single-photo string.
		if (photoNumber > 1) {
			message += getString(R.string.multi_photo);
		} else {
			message += getString(R.string.single_photo);
		}
		confirmReport.setText(message);
	}

	private void setPublishFailReportText(String extraMessage) {
		String message = getString(R.string.upload_activity_publishing_fail_hint);
		if (extraMessage != null && !extraMessage.isEmpty()) {
			// Any message containing "token" selects the invalid-token hint, and otherwise the
			// generic hint is kept. The raw message itself is never shown.
			if (extraMessage.contains("token")) {
				message = getString(R.string.upload_activity_publishing_invalid_token_hint);
			}
		}
		((TextView) findViewById(R.id.upload_activity_publish_fail_report)).setText(message);
	}

	private void setUploadReportText(String photoName) {
		String message = "";
		if (photoName != null && !photoName.isEmpty()) {
			message += getString(R.string.upload_activity_upload_photos_hint) + ": " + photoName + "\n";
		}
		// The counter holds finished photos, so adding 1 numbers the photo in progress. With 2
		// done of 5, the text reads 3/5.
		message += getString(R.string.upload_activity_upload_photos_progress) + ": "
				+ Integer.toString(uploadedPhotoNumber+1) + "/" + Integer.toString(totalPhotoNumber);

		uploadReport.setText(message);
	}

	private void setUploadReportErrorText(String photoName) {
		String message = "";
		if (photoName != null && !photoName.isEmpty()) {
			message += "" + " " + photoName;
		}
		// The first failure makes the view visible and sets its heading. Each failure, the first
		// included, then appends a new line with its name.
		if (uploadErrorReport.getVisibility() == View.GONE) {
			uploadErrorReport.setVisibility(View.VISIBLE);
			uploadErrorReport.setText(getString(R.string.upload_activity_upload_photos_error));
		}
		uploadErrorReport.append("\n");
		uploadErrorReport.append(message);
	}


	private void setUploadFinishText() {
		TextView shareMessage = (TextView) findViewById(R.id.upload_activity_share_message);
		shareMessage.setVisibility(View.VISIBLE);
		shareMessage.setText(StoryMap.appUrl);
		finishReport.setText(getString(R.string.upload_activity_share_hint));
		findViewById(R.id.upload_activity_share_container).setVisibility(View.VISIBLE);
	}

	private void setErrorViewText() {
		String reportMessage = getString(R.string.upload_activity_upload_error_view_hint_1) + " ";
		reportMessage += Integer.toString(failedPhotos.size()) + " ";
		reportMessage += getString(R.string.upload_activity_upload_error_view_hint_2);
		reportMessage += ":";
		// Each failed photo's name is listed on its own line between the count line and the
		// closing hint.
		for (String photoName : failedPhotos) {
			reportMessage += "\n";
			reportMessage += photoName;
		}
		reportMessage += "\n";
		reportMessage += getString(R.string.upload_activity_upload_error_view_hint_3);
		errorReport.setText(reportMessage);
	}

	/**
	 * Method for button on click, start user choice activity
	 */
	public void goToDashboard(View view) {
		Intent intent = new Intent(getApplicationContext(), UserChoiceActivity.class);
		// CLEAR_TOP returns to an existing UserChoiceActivity if one is in the stack. finish()
		// then removes this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Method for button on click, saves a draft and deletes the story map item
	 */
	public void deleteStoryMap(View view) {
		// Clears the listener of the publish button so the other choice cannot also be acted on.
		// The draft is saved before the delete request is sent.
		invaildateButton((Button)findViewById(R.id.upload_activity_upload_error_publish));
		saveDraft(view);
		try {
			new DeleteItemTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method for button on click, shows the finish stage
	 */
	public void publishStoryMap(View view) {
		// Clears the listener of the save button, then shows the finish stage with the story map
		// link.
		invaildateButton((Button)findViewById(R.id.upload_activity_upload_error_save));
		switchStages("publish_finish", null, null);
	}

	/**
	 * Method for button on click method, switch user to login activity
	 */
	public void startLoginActivity(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		// Tells the login screen which activity to return to, and forces a fresh login.
		intent.putExtra("next_activity", "upload_activity");
		intent.putExtra("force_login", true);
		startActivity(intent);
	}

	/**
	 * Restart upload activity
	 */
	public void restartActivity() {
		Intent intent = new Intent(getApplicationContext(), UploadActivity.class);
		// Replaces this instance with a new one, which rebuilds its counters and views from
		// StoryMap in onCreate.
		finish();
		startActivity(intent);
	}

	/**
	 * Set button listener to null
	 */
	private void invaildateButton(Button button) {
		button.setOnClickListener(null);
	}

	/**
	 * Sets a network monitor fragment to listen to the network changes
	 */
	private void addNetworkMonitor() {
		// Checks for the tag first so only one monitor fragment is attached.
		if (getFragmentManager().findFragmentByTag("NetworkMonitorFragment") != null) {
			return;
		}
		getFragmentManager().beginTransaction()
				.add(new NetworkMonitorFragment(), "NetworkMonitorFragment").commit();
	}

	@Override
	public void onNetworkChange(Boolean isNetworkConnected) {
		// Only reconnection before an upload starts triggers a restart. Losing the network is
		// ignored here, and the confirm stage hides its controls when offline.
		if (isNetworkConnected && !isUploading) {
			// A restart rebuilds the confirm stage, so its offline-hidden controls reappear once
			// the network is back.
			restartActivity();
		}
	}

	@Override
	public void onBackPressed() {
		// While uploading, back goes to the dashboard. Otherwise it reopens EditActivity. In both
		// cases super.onBackPressed then finishes this activity.
		if (isUploading) {
			goToDashboard(null);
		} else {
			startActivity(new Intent(getApplicationContext(), EditActivity.class));
		}
		super.onBackPressed();
	}

	public void shareIt(View view) {
		// Builds a share intent from the story map's app id and title. A null intent means nothing
		// is started.
		Intent intent = Utility.getShareIntent(getApplicationContext(), Utility.getShareUrl(StoryMap.appId), StoryMap.title);
		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	public void onNewTokenGet() {

	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			Intent intent = getIntent();
			if (intent != null) {
				// The restart below uses a new intent without this extra, so the new instance does
				// not restart again. Any exception here opens WelcomeActivity instead.
				Boolean isFirstLoggin = intent.getBooleanExtra(
						"isFirstLoggin", false);
				if (isFirstLoggin) {
					restartActivity();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
		}

	}
}
