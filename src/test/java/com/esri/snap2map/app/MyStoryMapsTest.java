/*
 * Tests the app's screen that lists a signed-in user's own story maps, under Robolectric, against
 * a portal reached over HTTP. Each test first creates story maps with the helper request the
 * upload flow sends, using a token from a sign-in that is then signed out. It then signs in again,
 * taps View on the dashboard, and waits until the list shows the expected title. The row helpers
 * lay out the ListView and find rows by their title text. The menu helpers call a row's popup item
 * listener and then run the main looper so its work finishes before the checks.
 */
package com.esri.snap2map.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.esri.core.internal.io.handler.OAuthCredentials;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.snap2map.StandIn;
import com.esri.snap2map.data.UserData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** My story maps: the dashboard's View lists the user's story maps; sharing and delete go to the portal. */
@RunWith(RobolectricTestRunner.class)
public class MyStoryMapsTest {

	/**
	 * Base of the portal's REST API; every direct portal check below appends a path to it and
	 * passes the token as a query parameter.
	 */
	private static final String SHARING = "https://www.arcgis.com/sharing/rest";

	@BeforeClass
	public static void startStandIn() {
		// Runs once for the class, before any test method.
		StandIn.start();
	}

	@Test
	public void listShowsTheUsersOwnStoryMapsNewestFirst() throws Exception {
		// This sign-in ends with a sign-out, so openMyStoryMaps later makes its own fresh sign-in
		// and reads the list from that session.
		String token = token("pat_publisher");
		// Each title gets a nanoTime suffix so it differs from titles left by other tests. older
		// is published first, so the newest-first list must put newer above it.
		String older = "Quay " + System.nanoTime(), newer = "Pier " + System.nanoTime();
		publish(token, "pat_publisher", older);
		JSONObject made = publish(token, "pat_publisher", newer);
		// another user's story map, shared with everyone so that only the owner clause keeps it out
		String other = "Dock " + System.nanoTime(), adaToken = token("ada_admin");
		get(SHARING + "/content/users/ada_admin/shareItems?everyone=true&token=" + adaToken + "&items="
				+ publish(adaToken, "ada_admin", other).getString("appid"));

		ViewStoryMapActivity list = openMyStoryMaps("pat_publisher", older);
		List<String> titles = titles(list);
		// indexOf gives -1 for a missing title, so the first clause checks that newer is listed
		// and the second that it comes before older. For titles [Pier…, Quay…] that is 0 >= 0 and
		// 0 < 1.
		assertTrue(titles.toString(), titles.indexOf(newer) >= 0 && titles.indexOf(newer) < titles.indexOf(older));
		assertFalse(titles.contains(other));

		View row = row(list, newer);
		assertEquals("Access: Private", text(row, R.id.user_item_access_level));
		assertEquals("Along the " + newer, text(row, R.id.user_item_description));
		// The modified text must be a capitalised three-letter month, a one- or two-digit day, a
		// comma and a four-digit year.
		assertTrue(text(row, R.id.user_item_modified).matches("[A-Z][a-z]{2} \\d{1,2}, \\d{4}"));
		// The cast to BitmapDrawable throws if the row still holds a non-bitmap drawable, so this
		// also checks that the thumbnail has been set.
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.user_item_image)).getDrawable()).getBitmap());
		row.findViewById(R.id.user_item_title).performClick();
		// Tapping the title only records the started intent under Robolectric, so the browser
		// intent is read back from the shadow.
		Intent browser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://harbourmaps.maps.arcgis.com/apps/MapTour/index.html?appid=" + made.getString("appid"),
				browser.getDataString());
	}

	@Test
	public void makingAStoryMapPublicSharesItsWebMapAndServiceAndLetsTheUserShareIt() throws Exception {
		String token = token("pat_publisher");
		String title = "Lighthouse " + System.nanoTime();
		JSONObject made = publish(token, "pat_publisher", title);

		ViewStoryMapActivity list = openMyStoryMaps("pat_publisher", title);
		// setAccess waits until the row reads "Access: Public", so the portal checks below run
		// after the sharing change has been applied.
		setAccess(list, title, "Public");
		// The app item, its web map and its service must all be public; the service id is not in
		// the publish response, so serviceId reads it from the app item's tags.
		for (String id : new String[] { made.getString("appid"), made.getString("webmapid"), serviceId(made, token) })
			assertEquals("public", get(SHARING + "/content/items/" + id + "?f=json&token=" + token).getString("access"));

		// Robolectric's package manager starts with no app that accepts shared plain text, so
		// without this the chooser would have no target.
		installShareApp("com.google.android.gm");
		itemMenu(list, title, R.id.user_item_menu_share);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must name the title and end with the appid, so the link points at this
		// story map.
		assertTrue(text, text.contains(title) && text.endsWith("id=" + made.getString("appid")));
	}

	@Test
	public void shareNeedsAPublicStoryMapAndAnAllowedApp() throws Exception {
		String title = "Slipway " + System.nanoTime();
		publish(token("pat_publisher"), "pat_publisher", title);
		ViewStoryMapActivity list = openMyStoryMaps("pat_publisher", title);
		// Only this package can take shared text here, and the final assert expects nothing to
		// start even once the story map is public.
		installShareApp("com.example.notes");

		itemMenu(list, title, R.id.user_item_menu_share);
		// While the item is private, share shows only the hint toast.
		assertEquals(list.getString(R.string.view_activity_share_none_public_item_hint), ShadowToast.getTextOfLatestToast());
		setAccess(list, title, "Public");
		itemMenu(list, title, R.id.user_item_menu_share);
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void afterASharingChangeDeletingRemovesOnlyThatStoryMap() throws Exception {
		String token = token("pat_publisher");
		String kept = "Jetty " + System.nanoTime(), deleted = "Mole " + System.nanoTime();
		publish(token, "pat_publisher", kept);
		publish(token, "pat_publisher", deleted);

		ViewStoryMapActivity list = openMyStoryMaps("pat_publisher", kept);
		// the request waits while the user opens the other row's levels; it still changes the row chosen
		List<Runnable> queued = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the access request for kept is held
		// while the other row's menu opens.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		chooseAccess(list, kept, "Organization");
		itemMenu(list, deleted, R.id.user_item_menu_access_level);
		// The default executor comes back before the held tasks run, so any task they start runs
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		queued.forEach(Runnable::run);
		SignIn.waitFor(() -> "Access: Organization".equals(text(row(list, kept), R.id.user_item_access_level)));
		// The row whose menu opened last must keep its level, which shows the delayed request
		// changed the row it was made for.
		assertEquals("Access: Private", text(row(list, deleted), R.id.user_item_access_level));
		itemMenu(list, deleted, R.id.user_item_menu_delete);
		SignIn.waitFor(() -> !titles(list).contains(deleted));
		// After the delete, kept still reads Organization, so removing the other row did not move
		// the level onto it.
		assertEquals("Access: Organization", text(row(list, kept), R.id.user_item_access_level));
	}

	@Test
	public void deletingRemovesTheStoryMapsFolderAndItsRow() throws Exception {
		String token = token("pat_publisher");
		String title = "Breakwater " + System.nanoTime();
		JSONObject made = publish(token, "pat_publisher", title);

		ViewStoryMapActivity list = openMyStoryMaps("pat_publisher", title);
		itemMenu(list, title, R.id.user_item_menu_delete);
		// Waiting for the row to go first means the delete request has finished before the portal
		// is asked.
		SignIn.waitFor(() -> !titles(list).contains(title));

		// get reads the error stream for a status of 400 or above, so a deleted item's JSON error
		// body parses either way.
		for (String id : new String[] { made.getString("appid"), made.getString("webmapid") })
			assertTrue(get(SHARING + "/content/items/" + id + "?f=json&token=" + token).has("error"));
	}

	@Test
	public void noStoryMapShowsTheEmptyTextWithCreate() throws Exception {
		// tom_publisher publishes nothing in any test
		ViewStoryMapActivity list = view(dashboard("tom_publisher"));
		TextView message = (TextView) list.findViewById(R.id.user_item_message);
		// The message is set once the search has finished, so it is polled until visible.
		SignIn.waitFor(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(list.getString(R.string.view_activity_no_item), message.getText().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.user_item_create_button).getVisibility());
	}

	@Test
	public void aFailingSearchShowsTheTokenExpiredText() throws Exception {
		UserChoiceActivity dashboard = dashboard("pat_publisher");
		// while the dashboard is open the sign-in lapses: the portal honours neither its token nor its refresh token
		String clientId = dashboard.getString(R.string.client_id);
		// The stored credential is swapped after the dashboard opened, so the list's search runs
		// with a token that has already expired and a refresh token the portal refuses. The client
		// id fills both id arguments.
		UserData.setCredential(new OAuthCredentials(SHARING, clientId, clientId, new TokenResponse(new JsonFactory().createJsonParser(
				"{\"access_token\":\"lapsed\",\"refresh_token\":\"revoked\",\"expires_in\":0,\"username\":\"pat_publisher\"}"))));
		ViewStoryMapActivity list = view(dashboard);
		TextView message = (TextView) list.findViewById(R.id.user_item_message);
		SignIn.waitFor(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(list.getString(R.string.token_expired), message.getText().toString());
	}

	// ---- the app's screens

	/** Signs the user in from the launcher; returns the dashboard and the user's token. */
	private static UserChoiceActivity dashboard(String user) throws Exception {
		UserChoiceActivity dashboard = SignIn.toDashboard(user);
		// The View button must be visible before view() clicks it.
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.choose_story_map_activity_view_button).getVisibility());
		return dashboard;
	}

	private static ViewStoryMapActivity view(UserChoiceActivity dashboard) {
		dashboard.findViewById(R.id.choose_story_map_activity_view_button).performClick();
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ViewStoryMapActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is built from the recorded intent, and setup() takes it through create,
		// start and resume, so it gets whatever extras the dashboard put in.
		return Robolectric.buildActivity(ViewStoryMapActivity.class, intent).setup().get();
	}

	/** The user's story maps, once the list (filled newest first as thumbnails arrive) shows the title. */
	private static ViewStoryMapActivity openMyStoryMaps(String user, String title) throws Exception {
		ViewStoryMapActivity list = view(dashboard(user));
		// Rows are added asynchronously, so the list is polled until the title appears.
		SignIn.waitFor(() -> titles(list).contains(title));
		return list;
	}

	/** The row's menu, its access level item, and the level in the context menu that opens. */
	private static void setAccess(ViewStoryMapActivity list, String title, String level) {
		chooseAccess(list, title, level);
		SignIn.waitFor(() -> ("Access: " + level).equals(text(row(list, title), R.id.user_item_access_level)));
	}

	private static void chooseAccess(ViewStoryMapActivity list, String title, String level) {
		itemMenu(list, title, R.id.user_item_menu_access_level);
		// The access item opens an AlertDialog whose list holds the levels, and the latest dialog
		// is that one.
		ListView levels = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Each adapter item's text is compared with the level, and every match is clicked; with no
		// match nothing is clicked.
		for (int i = 0; i < levels.getCount(); i++)
			if (level.equals(String.valueOf(levels.getAdapter().getItem(i))))
				shadowOf(levels).performItemClick(i);
	}

	/** An app on the device that takes shared text (Robolectric's device has none). */
	private static void installShareApp(String packageName) throws Exception {
		// The activity name is made up from the package name, and the intent filter below is what
		// makes it a share target.
		ComponentName app = new ComponentName(packageName, packageName + ".Share");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// It must be added before a filter can be attached to it.
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(app, filter);
	}

	/** Taps the row's menu icon, then the popup's item. */
	private static void itemMenu(ViewStoryMapActivity list, String title, int item) {
		// Clicking the menu icon makes the PopupMenu that ShadowPopupMenu then reports as the
		// latest.
		row(list, title).findViewById(R.id.user_item_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The listener is called directly with the item found by id, instead of clicking a view
		// inside the popup.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		// Pending main-looper work runs now, so dialogs, toasts and started activities that come
		// from the listener exist before the caller checks them.
		idle();
	}

	private static List<String> titles(ViewStoryMapActivity list) {
		ListView rows = (ListView) list.findViewById(R.id.user_item_listview);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			titles.add(text(rows.getAdapter().getView(i, null, rows), R.id.user_item_title));
		return titles;
	}

	/** The row the list shows for the title, laid out as the screen shows it. */
	private static View row(ViewStoryMapActivity list, String title) {
		ListView rows = (ListView) list.findViewById(R.id.user_item_listview);
		// A fixed width and a very tall height let the ListView lay out a child for every row;
		// before layout getChildCount would be 0.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 100000);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (title.equals(text(rows.getChildAt(i), R.id.user_item_title)))
				return rows.getChildAt(i);
		// The failure message lists the titles that are there.
		throw new AssertionError("no row " + title + " in " + titles(list));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs every task already queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- the portal: sign-in and publishing as the app makes them

	/** The user's token, as the app holds it after signing in; then the user signs out again. */
	private static String token(String user) throws Exception {
		UserChoiceActivity dashboard = SignIn.toDashboard(user);
		// The token is read before sign-out, which may clear the stored credential.
		String token = UserData.getCredential().getToken();
		// Signing out leaves the next SignIn.toDashboard to start from a signed-out app.
		shadowOf(dashboard).clickMenuItem(R.id.action_choose_story_map_sign_out);
		return token;
	}

	/** The helper request UploadActivity's PublishTask sends when it publishes. */
	private static JSONObject publish(String token, String user, String title) throws Exception {
		// The description is sent as ". Along the " plus the title, and the row test expects it
		// shown as "Along the " plus the title. The title and description are URL-encoded because
		// the titles contain spaces.
		JSONObject made = get("https://photo-tour-helper.example/helper.php?domain=harbourmaps&title="
				+ URLEncoder.encode(title, "UTF-8") + "&description=" + URLEncoder.encode(". Along the " + title, "UTF-8")
				+ "&basemap=TOPO&userid=" + user + "&count=1&extent=-1.01,50.79,-0.99,50.81&token=" + token);
		// The failure message shows the whole response; a successful one also carries the appid
		// and webmapid that the tests read.
		assertTrue(made.toString(), made.getBoolean("success"));
		return made;
	}

	private static String serviceId(JSONObject made, String token) throws Exception {
		// The app item's tags are read as JSON array text, in which the service id follows a
		// "serviceid_" prefix.
		String app = get(SHARING + "/content/items/" + made.getString("appid") + "?f=json&token=" + token).getJSONArray("tags").toString();
		// at points just past the prefix; if the tag is ["serviceid_" followed by 32 characters],
		// those 32 characters are returned.
		int at = app.indexOf("serviceid_") + "serviceid_".length();
		return app.substring(at, at + 32);
	}

	private static JSONObject get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A status of 400 or more is read from the error stream, so the portal's JSON error body
		// is still parsed and the caller can check it for "error".
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return new JSONObject(b.toString("UTF-8"));
		}
	}
}
