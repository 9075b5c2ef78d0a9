package com.esri.snap2map.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapOptions;
import com.esri.snap2map.StandIn;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.data.StoryMapDraft;
import com.esri.snap2map.data.UserData;
import com.esri.snap2map.tasks.UploadService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Publish and upload, save a draft, and the drafts list: from the review screen's Done. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	/** Two photos are published: the portal holds the story map, two features, four attachments; the app's URL is shown. */
	@Test
	public void publishingTwoPhotosUploadsThemAndShowsTheAppUrl() throws Exception {
		// The nanoTime half of the title is unique to this run, so the portal search below matches
		// only the items this publish made.
		String title = "Harbour " + System.nanoTime();
		UploadActivity upload = reviewDone("pat_publisher", title);
		assertEquals("Ready to publish 2 photos", text(upload, R.id.upload_activity_confirm_report));

		upload.findViewById(R.id.upload_activity_confirm_btn).performClick();
		// Robolectric records a started service but does not run it; the test takes the recorded
		// intent and runs the service itself below.
		SignIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
		// the network monitor reports the network back while uploading: the screen stays on the upload
		upload.onNetworkChange(true);
		assertFalse(upload.isFinishing());
		Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
		View finish = upload.findViewById(R.id.upload_activity_finish_container);
		// Waiting for either container lets a failed upload end the wait; the next assert then
		// fails on it.
		SignIn.waitFor(() -> finish.isShown() || upload.findViewById(R.id.upload_activity_error_container).isShown());

		assertTrue(finish.isShown());
		assertEquals(StoryMap.appUrl, text(upload, R.id.upload_activity_share_message));
		assertTrue(StoryMap.appUrl.endsWith("appid=" + StoryMap.appId));
		String token = UserData.getCredential().getToken();
		// The search term is only the number from the title, and three items are expected for it.
		JSONObject found = json("https://www.arcgis.com/sharing/rest/search?f=json&q="
				+ URLEncoder.encode("owner:pat_publisher AND title:" + title.split(" ")[1], "UTF-8") + "&token=" + token);
		assertEquals(3, found.getInt("total"));

		String layer = StoryMap.featureServiceLayerUrl;
		SelectedPhoto[] photos = StoryMap.selectedPhotos.toArray(new SelectedPhoto[0]);
		// The first photo has its own title, description and blue pin. The second has none, so it
		// expects its filename, a description from its EXIF date and "R".
		String[][] expected = { { "Lighthouse", "The old light", "B" }, { photos[1].filename, "Photo taken on Jun 20, 2015. ", "R" } };
		// Object ids 1 and 2 are expected to follow the order the photos were added.
		for (int oid = 1; oid <= 2; oid++) {
			JSONObject feature = json(layer + "/" + oid + "?f=json").getJSONObject("feature");
			JSONObject attributes = feature.getJSONObject("attributes");
			assertEquals(expected[oid - 1][0], attributes.getString("name"));
			assertEquals(expected[oid - 1][1], attributes.getString("description"));
			assertEquals(expected[oid - 1][2], attributes.getString("icon_color"));
			// latlong holds latitude first and longitude second; mercator takes longitude first.
			// The tolerance below is 0.01 m.
			double[] xy = mercator(photos[oid - 1].latlong[1], photos[oid - 1].latlong[0]);
			assertEquals(xy[0], feature.getJSONObject("geometry").getDouble("x"), 0.01);
			assertEquals(xy[1], feature.getJSONObject("geometry").getDouble("y"), 0.01);
			JSONArray attachments = json(layer + "/" + oid + "/attachments?f=json").getJSONArray("attachmentInfos");
			// Each feature has two attachments: the first is the thumbnail and the second the full
			// picture, in that order.
			assertEquals(2, attachments.length());
			assertEquals(layer + "/" + oid + "/attachments/" + attachments.getJSONObject(0).getInt("id"), attributes.getString("thumb_url"));
			assertEquals(layer + "/" + oid + "/attachments/" + attachments.getJSONObject(1).getInt("id"), attributes.getString("pic_url"));
		}
	}

	/** The helper refuses a lapsed token: the screen offers to sign in again, and that opens the login screen for the upload. */
	@Test
	public void aBadTokenEndsOnTheSignInAgainView() throws Exception {
		UploadActivity upload = reviewDone("pat_publisher", "Quay " + System.nanoTime());
		// Only the token is replaced; the referer stays.
		UserData.getCredential().setUserToken("lapsed", UserData.getCredential().getReferer());

		upload.findViewById(R.id.upload_activity_confirm_btn).performClick();
		SignIn.waitFor(() -> upload.findViewById(R.id.upload_activity_publish_fail_container).isShown());
		assertEquals(upload.getString(R.string.upload_activity_publishing_invalid_token_hint),
				text(upload, R.id.upload_activity_publish_fail_report));
		// No service started means publishing stopped before any upload.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		click(upload, R.string.upload_activity_sign_in_again);
		Intent login = shadowOf(upload).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("force_login", false));
		assertEquals("upload_activity", login.getStringExtra("next_activity"));
	}

	/** A draft saved on the upload screen is listed newest first, reopened for editing and deleted. */
	@Test
	public void aDraftIsSavedListedReopenedAndDeleted() throws Exception {
		String older = "Dunes " + System.nanoTime(), newer = "Cliffs " + System.nanoTime();
		UploadActivity upload = reviewDone("pat_publisher", older);
		click(upload, R.string.upload_activity_save_draft);
		assertEquals(upload.getString(R.string.save_draft_success), ShadowToast.getTextOfLatestToast());
		// One file after the first save, named Snap2Map_ followed by digits.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Snap2Map").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("Snap2Map_\\d+\\.ser"));
		// a photo retitled after the save: saving again writes it
		StoryMap.selectedPhotos.get(0).title = "Beacon";
		// This rewrites the same draft: the list below still holds only two, and the reopened
		// draft has the new title.
		click(upload, R.string.upload_activity_save_draft);
		// Waits a few milliseconds so the second draft is saved strictly later; the list is
		// expected newest first.
		Thread.sleep(5);
		storyMap(upload, newer);
		// A new upload screen for the second story map saves it as a separate draft.
		click(Robolectric.buildActivity(UploadActivity.class, new Intent(upload, UploadActivity.class)).setup().get(),
				R.string.upload_activity_save_draft);

		UserChoiceActivity dashboard = Robolectric.buildActivity(UserChoiceActivity.class,
				new Intent(upload, UserChoiceActivity.class)).setup().get();
		// Empties the started queue so the next intent is the one the draft button starts.
		WelcomeTest.drainStarted();
		dashboard.findViewById(R.id.choose_story_map_activity_draft_button).performClick();
		ViewDraftActivity drafts = Robolectric.buildActivity(ViewDraftActivity.class, WelcomeTest.nextStarted()).setup().get();
		ListView list = (ListView) drafts.findViewById(R.id.draft_item_listview);
		assertEquals(Arrays.asList(newer, older), titles(list));

		// Row 1 is the older draft, because the list is newest first.
		choose(drafts, list, 1, R.string.draft_activity_context_menu_start_edit);
		assertEquals(NewStoryMapActivity.class.getName(), WelcomeTest.nextStarted().getComponent().getClassName());
		assertEquals(older, StoryMap.title);
		assertEquals("Beacon", StoryMap.selectedPhotos.get(0).title);
		assertEquals(2, StoryMap.selectedPhotos.size());

		// a long press on the other row: its menu acts on that row, not on the last tapped one
		longPress(list, 0);
		choose(drafts, R.string.delete);
		assertEquals(drafts.getString(R.string.draft_activity_delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(older), titles(list));
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Snap2Map").listFiles().length);
	}

	/**
	 * Signs in, makes the story map as creating, picking and reviewing leave it, and opens the
	 * upload screen as the review screen's Done does.
	 */
	private static UploadActivity reviewDone(String user, String title) throws Exception {
		UserChoiceActivity dashboard = SignIn.toDashboard(user);
		storyMap(dashboard, title);
		WelcomeTest.drainStarted();
		return Robolectric.buildActivity(UploadActivity.class, new Intent(dashboard.getApplicationContext(), UploadActivity.class))
				.setup().get();
	}

	/** Title, basemap and two geotagged photos picked from the gallery, the first titled, described and pinned blue. */
	private static void storyMap(Activity activity, String title) throws Exception {
		StoryMap.init(activity);
		StoryMap.title = title;
		StoryMap.mapType = MapOptions.MapType.TOPO;
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Coast");
		album.mkdirs();
		StoryMap.selectedPhotos.add(new SelectedPhoto(photo(new File(album, "light.jpg"), 50.1003, -5.0431), 0, null));
		StoryMap.selectedPhotos.add(new SelectedPhoto(photo(new File(album, "cove.jpg"), 50.0412, -5.1754), 1, null));
		SelectedPhoto first = StoryMap.selectedPhotos.get(0);
		first.title = "Lighthouse";
		first.description = "The old light";
		first.pinType = "blue_pin";
	}

	/** A JPEG photo with the camera's EXIF: location and time taken. */
	private static String photo(File file, double lat, double lon) throws Exception {
		// An 800×600 black JPEG gives ExifInterface a file to write into.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
		// dms drops the sign, so the hemisphere is carried only by the ref tag.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lon));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
		// EXIF date format; the second photo's description expects "Jun 20, 2015".
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2015:06:20 10:30:00");
		exif.saveAttributes();
		return file.getPath();
	}

	/** Degrees, minutes and seconds as EXIF rationals: "50/1,6/1,108/100". */
	private static String dms(double value) {
		// Rounding to hundredths of a second before splitting keeps seconds from reaching 60. For
		// example, 50.1003 gives 18036108, which is 50°, 6′ and 108/100″; -5.0431 gives
		// "5/1,2/1,3516/100".
		long hundredths = Math.round(Math.abs(value) * 360000);
		return hundredths / 360000 + "/1," + hundredths / 6000 % 60 + "/1," + hundredths % 6000 + "/100";
	}

	/** Taps a row of the draft list and picks an entry of the menu it opens. */
	private static void choose(ViewDraftActivity drafts, ListView list, int row, int entry) {
		shadowOf(list).performItemClick(row);
		choose(drafts, entry);
	}

	/** Holds a finger on a row of the list for a second: the long press opens its context menu. */
	private static void longPress(ListView list, int row) {
		// getChildAt counts visible children, so the row index only matches while the list is
		// scrolled to the top.
		View view = list.getChildAt(row);
		long down = SystemClock.uptimeMillis();
		// A down event with no up at mid-row; idling one second runs past the long-press timeout,
		// so the long press fires.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, view.getTop() + view.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Picks an entry of the open context menu of the draft list. */
	private static void choose(ViewDraftActivity drafts, int entry) {
		// Only the title is set to the entry's text; the item's id is the list's own id.
		RoboMenuItem item = new RoboMenuItem(R.id.draft_item_listview);
		item.setTitle(drafts.getString(entry));
		drafts.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the shown button that reads the text. */
	private static void click(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button && view.isShown()) {
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no button " + activity.getString(text));
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((StoryMapDraft) list.getAdapter().getItem(i)).title);
		return titles;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static JSONObject json(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	private static double[] mercator(double lon, double lat) {
		// Spherical web Mercator on radius 6378137 m; latitude 0 gives y = 0.
		double r = 6378137;
		return new double[] { Math.toRadians(lon) * r, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * r };
	}
}
