/*
 * Lists the signed-in user's portal items that match a tag and type query, and lets the user
 * change an item's sharing level or delete it. onCreate resets UserData.userItems and runs
 * FetchItemTask, which queries the portal on a background thread and adds each result both to that
 * shared list and, through the UI thread, to the adapter. Opening the context menu on a row stores
 * its index in pos; ChangeAccessLevelTask captures that index and posts a shareItems request, then
 * updates the list entry and the adapter on success. DeleteTask and DeleteItemTask post a delete
 * request for a folder and remove the row at the same index from both lists. A
 * NetworkMonitorFragment reports connectivity changes: a lost connection cancels the fetch, and a
 * restored one restarts the activity.
 */
package com.esri.snap2map.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalUser;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.data.UserData;
import com.esri.snap2map.data.UserItem;
import com.esri.snap2map.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonParser;
import org.json.JSONObject;

public class ViewStoryMapActivity extends AppCompatActivity implements NetworkMonitorFragment.OnNetworkChangeListener {

	protected static final String TAG = "UserContentActivity";

	private static final String URL_PRE_FIX = "http://www.arcgis.com/apps/MapTour/index.html?appid=";
	private static final String URL_PRE_FIX2 = "http://tourhelper.example/helper.php?redirect=1&id=";

	private UserItemAdapter userItemAdapter;
	private ListView listView;

	private Handler handler;
	private TextView messageTextView;
	private PopupMenu popupMenu;

	private int pos;

	/**
	 * Kept so restartActivity and onNetworkChange can cancel the fetch that is still running.
	 */
	private FetchItemTask fetchItemTask;

	/**
	 * UserData.userItems is replaced before the fetch starts. FetchItemTask appends each item to
	 * that list, and the context menu tasks index into it with pos.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_story_map);

		Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());

		messageTextView = (TextView) findViewById(R.id.user_item_message);

		userItemAdapter = new UserItemAdapter(getApplicationContext(), this);
		listView = (ListView) findViewById(R.id.user_item_listview);
		listView.setAdapter(userItemAdapter);
		handler = new Handler();

		UserData.userItems = new ArrayList<>();
		// The task copies UserData.userItems into its sharedItems field when it is constructed, so
		// the new list has to be assigned before this line or the fetch would fill the previous
		// list.
		fetchItemTask = new FetchItemTask(UserData.getCredential());
		fetchItemTask.execute();

		// The monitor fragment reports connectivity through onNetworkChange.
		addNetworkMonitor();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_story_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Refresh does no partial reload; it relaunches the activity, which builds a new list and
		// a new fetch.
		if (id == R.id.action_view_item_refresh) {
			restartActivity();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Reloads by finishing and relaunching with the same intent, so onCreate runs again with a
	 * fresh list and fetch. Without a connection it only shows a toast and the current screen
	 * stays.
	 */
	private void restartActivity(){
		if (!Utility.isNetworkConnected(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), getString(R.string.view_activity_no_internet), Toast.LENGTH_SHORT).show();
		} else {
			try {
				// cancel(true) also interrupts the background thread, so the old query can stop
				// before the activity is replaced.
				fetchItemTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}


	/**
	 * Called when the first row arrives and again in FetchItemTask.onPostExecute; setting GONE a
	 * second time has no further effect.
	 */
	private void removeProgressBar() {
		findViewById(R.id.user_item_progressbar).setVisibility(View.GONE);
	}


	/**
	 * The handler was created on the main thread in onCreate, so this can be called from any
	 * thread and the view changes still run on the main thread.
	 */
	private void showNoStoryMapHint() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				messageTextView.setVisibility(TextView.VISIBLE);
				messageTextView.setText(getString(R.string.view_activity_no_item));

				Button button = (Button) findViewById(R.id.user_item_create_button);
				Utility.resizeView(getWindowManager(), button, 0.8);
				button.setVisibility(Button.VISIBLE);
			}
		});
	}


	/**
	 * StoryMap.init and initGallery run before the intent is sent, so NewStoryMapActivity starts
	 * with both already done.
	 */
	public void startCreateStoryMapActivity(View v) {
		StoryMap.init(getApplicationContext());
		StoryMap.initGallery(this);

		Intent intent = new Intent(getApplicationContext(), NewStoryMapActivity.class);
		startActivity(intent);
	}

	/**
	 * Checks the tag first so that calling this again on the same fragment manager adds no second
	 * monitor.
	 */
	private void addNetworkMonitor() {
		if (getFragmentManager().findFragmentByTag("NetworkMonitorFragment") != null) {
			return;
		}
		getFragmentManager().beginTransaction()
				.add(new NetworkMonitorFragment(), "NetworkMonitorFragment")
				.commit();
	}

	/**
	 * All three items share group 0, the row view's id and order 0, so onContextItemSelected can
	 * tell them apart only by title; getAccessString matches that title against these same
	 * strings.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.view_activity_change_access_level));
		menu.add(0, v.getId(), 0, getString(R.string.public_level));
		menu.add(0, v.getId(), 0, getString(R.string.organization_level));
		menu.add(0, v.getId(), 0, getString(R.string.private_level));

		// The row view's tag must be an Integer holding the list position. It is kept in pos for
		// ChangeAccessLevelTask, which takes it when it is made.
		pos = (int) v.getTag();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item title is the task's single parameter. The toast below is queued right away,
		// before the request has finished.
		new ChangeAccessLevelTask().execute(item.getTitle().toString());

		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.view_activity_send_change_access_level_request), Toast.LENGTH_SHORT).show();
			}
		});

		return true;
	}


	/**
	 * On loss the fetch is cancelled. On regain restartActivity checks connectivity again itself
	 * and may only show a toast.
	 */
	@Override
	public void onNetworkChange(Boolean isNetworkConnected) {
		if (!isNetworkConnected) {
			try {
				fetchItemTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			restartActivity();
		}
	}


	/**
	 * Shares the item at pos when the task is made, plus the web maps and services named in its
	 * tags, at the access level given by the one String parameter. Any other number of parameters
	 * makes no request and reports failure.
	 */
	public class ChangeAccessLevelTask extends AsyncTask<String, Void, JsonParser> {

		/**
		 * Set in doInBackground and read in onPostExecute, where it becomes the row's new access
		 * value.
		 */
		String accessTarget;
		/**
		 * Holds the comma-separated ids sent, so onPostExecute knows how many "true" values to
		 * wait for; ids "a,m1,s1" need three.
		 */
		String ids = "";
		// The row chosen when the task is made; pos moves with the next context menu.
		private final int position = pos;

		@Override
		protected JsonParser doInBackground(String... params) {

			JsonParser jsonParser = null;

			if (params.length == 1) {
				accessTarget = params[0];
				Portal portal = UserData.getPortal();
				PortalUser portalUser = UserData.getPortalUser();

				// Example: user "u", item "a" with no matching tags and the public title give
				// .../content/users/u/shareItems?items=a&everyone=true&account=true.
				String portalWebApiUrl = "https://" + UserData.getPortalInfo().getUrlKey() + ".maps.arcgis.com/sharing/rest/content/users/";
				portalWebApiUrl += portalUser.getUsername() + "/shareItems";
				// The assignment inside the expression keeps the id list for onPostExecute.
				portalWebApiUrl += "?items=" + (ids = getIds());
				portalWebApiUrl += getAccessString(params[0]);

				try {
					// If the request throws, jsonParser stays null and onPostExecute reports
					// failure.
					jsonParser = portal.postRequest(portalWebApiUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return jsonParser;
		}

		@Override
		protected void onPostExecute(JsonParser jsonParser) {
			boolean isSuccess = false;

			if (jsonParser != null) {
				try {
					// success once one "true" value per id sent has been read
					int count = 0;
					while (jsonParser.nextToken() != null) {
						Log.i("token", jsonParser.getText());
						if (jsonParser.getText().contains("true")) {

							if (++count == ids.split(",").length) {
								isSuccess = true;
								break;
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			final boolean finalIsSuccess = isSuccess;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (finalIsSuccess) {
						Toast.makeText(getApplicationContext(), getString(R.string.view_activity_change_access_level_success), Toast.LENGTH_SHORT).show();

						// The list may have changed while the request ran, so position is
						// bounds-checked before the local copy is updated.
						if (UserData.userItems != null && position >= 0 && position < UserData.userItems.size()) {
							UserData.userItems.get(position).access = accessTarget;
							userItemAdapter.changeData();
						}

					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.view_activity_change_access_level_fail), Toast.LENGTH_SHORT).show();
					}
				}
			});
			super.onPostExecute(jsonParser);
		}


		/**
		 * Starts with the item's own id, then for each tag that contains "webmapid_" or
		 * "serviceid_" appends that tag with the prefix removed. Example: item "a" tagged
		 * "webmapid_m1", "Android", "serviceid_s1" gives "a,m1,s1".
		 */
		private String getIds() {
			UserItem item = UserData.userItems.get(position);
			String str = "";

			str += item.portalItem.getItemId();
			for (String tag: item.portalItem.getTags()) {
				if (tag.contains("webmapid_")) {
					if (str.length() > 0) str += ",";
					str += tag.replace("webmapid_", "");
				}
				if (tag.contains("serviceid_")) {
					if (str.length() > 0) str += ",";
					str += tag.replace("serviceid_", "");
				}
			}

			return str;
		}

		/**
		 * Compares case-insensitively against the same strings used as menu titles. Any other text
		 * returns an empty string, so the request is sent without everyone or account flags.
		 */
		private String getAccessString(String str) {
			String result = "";

			if (str.equalsIgnoreCase(getString(R.string.public_level))) {
				result += "&everyone=true";
				result += "&account=true";
			} else if (str.equalsIgnoreCase(getString(R.string.organization_level))) {
				result += "&everyone=false";
				result += "&account=true";
			} else if (str.equalsIgnoreCase(getString(R.string.private_level))) {
				result += "&everyone=false";
				result += "&account=false";
			}

			return result;
		}
	}

	/**
	 * Runs one portal query for at most 20 of the owner's Web Mapping Application items with those
	 * tags, most recently modified first. For each result it fetches the thumbnail in the
	 * background, using the world_street_map drawable when there is none.
	 */
	public class FetchItemTask extends AsyncTask<Void, Void, ArrayList<UserItem>> {

		private UserCredentials userCredentials;
		// The list this activity made; a refresh replaces UserData.userItems for the next one.
		private final ArrayList<UserItem> sharedItems = UserData.userItems;

		public FetchItemTask(UserCredentials userCredentials) {
			this.userCredentials = userCredentials;
		}

		@Override
		protected ArrayList<UserItem> doInBackground(Void... v) {
			ArrayList<UserItem> userItems = new ArrayList<>();

			Portal portal = new Portal(getString(R.string.portal_url), UserData.getCredential());

			try {
				PortalQueryParams params = new PortalQueryParams();
				params.setQuery("owner:"
						+ UserData.getPortalUser().getUsername()
						+ " AND " + "(tags:snap2map, Map Tour, Android)"
						+ " AND " + "(type:\"Web Mapping Application\")"
				);
				params.setLimit(20);
				params.setSortField("modified");
				params.setSortOrder(PortalQueryParams.PortalQuerySortOrder.DESCENDING);

				for (final PortalItem item : portal.findItems(params).getResults()) {
					byte[] thumbnailBytes = item.fetchThumbnail();
					final Bitmap bitmap;

					if (thumbnailBytes != null) {
						bitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
					} else {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.world_street_map);
					}

					final UserItem app = new UserItem(getApplicationContext(), item, bitmap);
					userItems.add(app);
					// The adapter rows are queued to the main thread in the same order as these
					// appends, so index i in UserData.userItems matches adapter row i, which pos
					// and the delete tasks rely on.
					sharedItems.add(app);

					// Each runnable gets its own count, so only the first one hides the progress
					// bar.
					final int size = userItems.size();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (size == 1) removeProgressBar();
							userItemAdapter.addData(new UserItem(getApplicationContext(), item, app.itemThumbnail));
						}
					});
				}
			} catch (Exception e) {
				// Any exception from the query or the thumbnail fetches ends the loop and shows
				// the token_expired text. A null result keeps onPostExecute from also showing the
				// empty-list hint.
				userItems = null;
				e.printStackTrace();
				handler.post(new Runnable() {
					@Override
					public void run() {
						messageTextView.setVisibility(TextView.VISIBLE);
						messageTextView.setText(getString(R.string.token_expired));
					}
				});
			}

			return userItems;
		}

		@Override
		protected void onPostExecute(ArrayList<UserItem> userItems) {
			Log.i(TAG, "populate view");

			// Only a successful query with zero results shows the hint; null means failure, and
			// the error text is already shown.
			if (userItems != null && userItems.size() == 0) {
				showNoStoryMapHint();
			}
			// Also runs when no row ever arrived, so the bar never stays visible.
			removeProgressBar();
		}
	}


	/**
	 * Posts a form with f=json and the portal's current token to
	 * users/<username>/<folderId>/delete through OkHttp, with 10-second connect and read timeouts.
	 */
	public class DeleteTask extends AsyncTask<Void, Void, Boolean> {

		private int position;
		private boolean isSuccess = true;
		private String folderId;
		private String appId;

		public DeleteTask(String appId, String folderId, int position) {
			this.position = position;
			this.folderId = folderId;
			this.appId = appId;
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			Log.i("delete", "start");

			try {
				UserCredentials userCredentials = UserData.getPortal().getCredentials();

				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10, TimeUnit.SECONDS);
				client.setReadTimeout(10, TimeUnit.SECONDS);

				Request request = new Request.Builder()
						.url(getUrl())
						.method("POST", new FormEncodingBuilder()
								.add("f", "json")
								.add("token", userCredentials.getToken())
								.build()
						)
						.build();

				Response response = client.newCall(request).execute();

				InputStream is = response.body().byteStream();

				// The body is read line by line as ISO-8859-1 and joined with newlines before it
				// is parsed.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuffer sb = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				is.close();
				response.body().close();

				Log.i("delete", sb.toString());
				// Success depends only on whether the "success" key is present, not on its value.
				// A body that isn't JSON makes JSONObject throw, and the catch turns that into
				// false.
				isSuccess = new JSONObject(sb.toString()).has("success");

			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if (isSuccess) {
				Toast.makeText(getApplicationContext(), getString(R.string.view_activity_delete_success), Toast.LENGTH_SHORT).show();

				// Removes the row from both lists, so pos-based lookups stay aligned.
				UserData.userItems.remove(position);
				userItemAdapter.removeData(position);
				if (userItemAdapter.getCount() == 0) showNoStoryMapHint();

			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.view_activity_delete_fail), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(isSuccess);
		}

		private String getUrl() {
			String url = "https://www.arcgis.com/sharing/rest/content/users/";
			url += UserData.getPortalUser().getUsername();
			url += "/" + folderId;
			url += "/delete";
			return url;
		}

	}


	/**
	 * Sends the same delete URL as DeleteTask but through Portal.postRequest. The stored position
	 * is checked against the current list before anything is removed.
	 */
	public class DeleteItemTask extends AsyncTask<Void, Void, JsonParser> {

		private int position;
		private boolean isSuccess = true;
		private String folderId;
		private String appId;

		public DeleteItemTask(String appId, String folderId, int position) {
			this.position = position;
			this.folderId = folderId;
			this.appId = appId;
		}

		@Override
		protected JsonParser doInBackground(Void... v) {

			JsonParser jsonParser = null;
			Portal portal = UserData.getPortal();

			try {
				jsonParser = portal.postRequest(getUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonParser;
		}

		@Override
		protected void onPostExecute(JsonParser jsonParser) {
			isSuccess = false;

			if (jsonParser != null) {
				try {

					String name = jsonParser.getCurrentName() + " ";
					String text = jsonParser.getText() + " ";
					String token = jsonParser.getCurrentToken() + " ";

					// The scan stops at the first token whose text contains "true". A parser that
					// runs out of tokens first, or throws while reading, leaves isSuccess false.
					while (jsonParser.nextToken() != null) {

						name += jsonParser.getCurrentName() + " ";
						text += jsonParser.getText() + " ";
						token += jsonParser.getCurrentToken() + " ";
						Log.i("token", jsonParser.getText());
						if (jsonParser.getText().contains("true")) {
							isSuccess = true;
							break;
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (isSuccess) {
				Toast.makeText(getApplicationContext(), getString(R.string.view_activity_delete_success), Toast.LENGTH_SHORT).show();

				// The position was fixed when the task was built, and the list may have shrunk
				// since, so it is bounds-checked first.
				if (UserData.userItems != null && position >= 0 && position < UserData.userItems.size()) {
					UserData.userItems.remove(position);

					userItemAdapter.removeData(position);
					if (userItemAdapter.getCount() == 0) showNoStoryMapHint();
				}

			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.view_activity_delete_fail), Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(jsonParser);
		}


		private String getUrl() {
			String url = "https://www.arcgis.com/sharing/rest/content/users/";
			url += UserData.getPortalUser().getUsername();
			url += "/" + folderId;
			url += "/delete";
			return url;
		}
	}

}
