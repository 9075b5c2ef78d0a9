/*
 * Drives the sign-in flow under Robolectric: each test first resets with SignIn.freshProcess or
 * signs in with SignIn.toDashboard, then builds each screen from the intent the previous screen
 * started. It checks views, started intents and the credential, key and profile files in the app's
 * file directory. The tests share the application context and the static state in UserData and
 * StoryMap, so none relies on what an earlier test left behind. SignIn.waitFor polls for state
 * that settles later, such as a hidden container, a loaded URL or a started activity. Idling the
 * main looper runs posted work before the assertions.
 */
package com.esri.snap2map.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.esri.android.map.MapOptions;
import com.esri.android.oauth.OAuthView;
import com.esri.core.internal.io.handler.OAuthCredentials;
import com.esri.snap2map.StandIn;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.data.UserData;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sign in, the dashboard by role and sign out, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Every file check resolves its name from a string resource through getFileStreamPath, so the
	 * checks follow whatever names the resources hold.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startStandIn() {
		// Runs once, before the first test of the class; every sign-in below and the revoke
		// request depend on it being up.
		StandIn.start();
	}

	@Test
	public void signInStoresTheCredentialSealedAndOpensTheDashboard() throws Exception {
		// Starts as a new process would, so the credential checked below can only come from this
		// sign-in.
		SignIn.freshProcess();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, SignIn.clickSignIn()).setup().get();
		// SignIn.as returns the intent the login screen starts once the user is signed in; the
		// assertions read its target and extras.
		Intent next = SignIn.as(login, "pat_publisher");

		assertEquals(UserChoiceActivity.class.getName(), next.getComponent().getClassName());
		// The extra key must match the app's spelling exactly; any other spelling reads the
		// default false and fails.
		assertTrue(next.getBooleanExtra("isFirstLoggin", false));
		String token = UserData.getCredential().getToken();
		byte[] sealed = Files.readAllBytes(app.getFileStreamPath(app.getString(R.string.credentials_filename)).toPath());
		// Decoding as ISO-8859-1 maps each byte to one char, so no byte sequence can fail to
		// decode; finding the token's text anywhere would mean it was written unsealed.
		assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains(token));
		assertTrue(app.getFileStreamPath(app.getString(R.string.secret_key_filename)).exists());
		// a new process reads it back with the key file
		SignIn.freshProcess();
		// Only the files written above can supply the credential here, since the process state was
		// reset just before.
		assertTrue(UserData.isValidCredentailExist(app));
		assertEquals("pat_publisher", UserData.getCredential().getUserName());
		// Comparing the token, not just checking that the file exists, proves the sealed file
		// decodes back to the original value.
		assertEquals(token, UserData.getCredential().getToken());
	}

	@Test
	public void signOutRemovesTheFilesAndReturnsToWelcome() throws Exception {
		UserChoiceActivity dashboard = SignIn.toDashboard("ada_admin");
		// clickMenuItem calls the dashboard's options-menu handler directly, without opening the
		// menu.
		shadowOf(dashboard).clickMenuItem(R.id.action_choose_story_map_sign_out);

		assertFalse(app.getFileStreamPath(app.getString(R.string.credentials_filename)).exists());
		assertFalse(app.getFileStreamPath(app.getString(R.string.user_profile_filename)).exists());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity removes the intent it returns, so this null proves sign-out
		// started exactly one activity.
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertTrue(dashboard.isFinishing());
	}

	/** Each role sees what it allows; drafts show once there is one; every profile is kept. */
	@Test
	public void eachRoleSeesWhatItAllows() throws Exception {
		UserChoiceActivity admin = SignIn.toDashboard("ada_admin");
		// The second line is the organization, a pipe, then the role in capitals.
		assertEquals("Harbour Mapping Club | ADMIN", text(admin, R.id.choose_story_map_activity_welcome_user_msg));
		// Order is create, view, drafts, upgrade, sign up; an admin with no draft yet gets only
		// create and view.
		assertShown(admin, true, true, false, false, false);
		saveDraft("Harbour walk");
		// back on the dashboard (as the story-map screens' Cancel opens it)
		UserChoiceActivity again = Robolectric.buildActivity(UserChoiceActivity.class,
				new Intent(admin, UserChoiceActivity.class)).setup().get();
		// Button visibility is checked only once the fetching container hides, after the profile
		// has loaded.
		SignIn.waitFor(() -> !again.findViewById(R.id.choose_story_map_activity_fetching_user_info_container).isShown());
		assertShown(again, true, true, true, false, false);

		// A second user signs in within the same test; the profile kept afterwards belongs to that
		// user, as userNameString shows.
		UserChoiceActivity user = SignIn.toDashboard("uma_user");
		assertEquals("Welcome, Uma User", text(user, R.id.choose_story_map_activity_welcome_msg));
		assertEquals("Ridge Trail Society | USER", text(user, R.id.choose_story_map_activity_welcome_user_msg));
		// A USER sees only the upgrade message: no create, view or drafts.
		assertShown(user, false, false, false, true, false);
		assertTrue(UserData.isProfileExist(app));
		assertEquals("uma_user", UserData.userNameString);

		// The trailing underscore is there because public is a reserved word.
		UserChoiceActivity public_ = SignIn.toDashboard("nico_public");
		assertEquals("NO ORGANIZATION | PUBLIC", text(public_, R.id.choose_story_map_activity_welcome_user_msg));
		// A public account sees only the sign-up message.
		assertShown(public_, false, false, false, false, true);
		assertTrue(UserData.isProfileExist(app));
		assertEquals("nico_public", UserData.userNameString);
	}

	@Test
	public void wrongPasswordLeavesTheUserOnTheLoginPage() throws Exception {
		SignIn.freshProcess();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, SignIn.clickSignIn()).setup().get();
		// A password other than the one the user signs in with elsewhere; submit returns the URL
		// shown after the form is posted.
		String shown = SignIn.submit(login, "pat_publisher", "harbour-2");

		// Passing the URL as the message prints what was actually shown if the check fails.
		assertTrue(shown, shown.contains("/oauth2/authorize"));
		// Idling lets any delayed start or finish run, so the checks below cannot pass early.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// The container's first child is still the OAuth view, not the no-internet text shown
		// offline.
		assertTrue(((ViewGroup) login.findViewById(R.id.oauth2_view)).getChildAt(0) instanceof OAuthView);
		assertFalse(app.getFileStreamPath(app.getString(R.string.credentials_filename)).exists());
	}

	@Test
	public void revokedTokenSendsTheDashboardBackToWelcome() throws Exception {
		SignIn.toDashboard("pat_publisher");
		// The cast exposes the refresh token held by the stored credential; revoking it at the
		// portal leaves the stored copy unusable.
		revoke(((OAuthCredentials) UserData.getCredential()).getRefreshToken());

		// the app starts again: welcome forwards the stored credential to login, login to the dashboard
		SignIn.freshProcess();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent toLogin = shadowOf(welcome).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		Intent toDashboard = shadowOf(login).getNextStartedActivity();
		// Login started exactly one activity, the dashboard.
		assertNull(shadowOf(login).getNextStartedActivity());
		Activity dashboard = Robolectric.buildActivity(UserChoiceActivity.class, toDashboard).setup().get();

		// peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
		// below still returns it.
		SignIn.waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
		Intent back = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("noReturn", false));
		// Building the welcome screen with noReturn is what removes the credential file checked
		// next.
		Robolectric.buildActivity(WelcomeActivity.class, back).setup();
		assertFalse(app.getFileStreamPath(app.getString(R.string.credentials_filename)).exists());
	}

	@Test
	public void offlineLoginShowsNoInternetAndReloadsWhenBackOnline() throws Exception {
		SignIn.freshProcess();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, SignIn.clickSignIn()).setup().get();
		ViewGroup container = (ViewGroup) login.findViewById(R.id.oauth2_view);
		OAuthView oAuthView = (OAuthView) container.getChildAt(0);
		WebView webView = (WebView) oAuthView.getChildAt(0);
		// The first page the OAuth web view loads is recorded, so the reload after reconnecting
		// can be compared with it.
		SignIn.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String page = shadowOf(webView).getLastLoadedUrl();
		network(true); // as the system reports at start

		network(false);
		// Offline, the container's first child becomes a TextView holding the no-internet text,
		// and the OAuth view is detached.
		assertEquals(login.getString(R.string.login_activity_no_internet), ((TextView) container.getChildAt(0)).getText().toString());
		assertFalse(oAuthView.isAttachedToWindow());
		// Changing the last loaded URL means the wait below passes only if the original page is
		// loaded again.
		webView.loadUrl("about:blank"); // offline, the page failed to load

		network(true);
		assertTrue(oAuthView.isAttachedToWindow());
		SignIn.waitFor(() -> page.equals(shadowOf(webView).getLastLoadedUrl()));
		// After the reload, signing in still reaches the dashboard.
		assertEquals(UserChoiceActivity.class.getName(), SignIn.as(login, "uma_user").getComponent().getClassName());
	}

	@Test
	public void offlineDashboardComesFromTheStoredProfile() throws Exception {
		SignIn.toDashboard("pat_publisher");
		saveDraft("Pier at dusk");
		// A null active network makes the device offline; no broadcast is sent, so only code that
		// checks later sees it.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		SignIn.freshProcess();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		SignIn.button(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_activity_sign_in)).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(UserChoiceActivity.class.getName(), next.getComponent().getClassName());
		UserChoiceActivity dashboard = Robolectric.buildActivity(UserChoiceActivity.class, next).setup().get();
		// Idling lets the dashboard fill itself from the stored profile before its text is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Welcome, Pat Publisher", text(dashboard, R.id.choose_story_map_activity_welcome_msg));
		assertEquals("Harbour Mapping Club | PUBLISHER", text(dashboard, R.id.choose_story_map_activity_welcome_user_msg));
		assertTrue(dashboard.findViewById(R.id.choose_story_map_activity_offline_reminder).isShown());
		// Offline, a publisher keeps create and drafts (a draft was saved above) but loses view.
		assertShown(dashboard, true, false, true, false, false);
	}

	@Test
	public void reLoginFromUploadReturnsToUpload() throws Exception {
		SignIn.toDashboard("pat_publisher");
		Intent relogin = new Intent(app, LoginActivity.class).putExtra("next_activity", "upload_activity")
				.putExtra("force_login", true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
		// Even with a credential stored by the earlier sign-in, force_login keeps the screen from
		// moving on by itself.
		assertNull(shadowOf(login).peekNextStartedActivity());

		Intent next = SignIn.as(login, "pat_publisher");
		// next_activity "upload_activity" routes the sign-in to the upload screen instead of the
		// dashboard.
		assertEquals(UploadActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFirstLoggin", false));
	}

	// ---- helpers

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * isShown is true only when the view and all its ancestors are visible and attached; each
	 * assertion is labelled so a failure names the view.
	 */
	private static void assertShown(Activity a, boolean create, boolean view, boolean drafts, boolean upgrade, boolean signUp) {
		assertEquals("create", create, a.findViewById(R.id.choose_story_map_activity_create_button).isShown());
		assertEquals("view", view, a.findViewById(R.id.choose_story_map_activity_view_button).isShown());
		assertEquals("drafts", drafts, a.findViewById(R.id.choose_story_map_activity_draft_button).isShown());
		assertEquals("upgrade", upgrade, a.findViewById(R.id.choose_story_map_activity_upgrade_msg).isShown());
		assertEquals("sign up", signUp, a.findViewById(R.id.choose_story_map_activity_upgrade_msg_free_user).isShown());
	}

	/** A draft of the signed-in user, as saving a draft writes it. */
	private static void saveDraft(String title) throws Exception {
		StoryMap.draft = null;
		// Clearing the draft and its file makes saveDraft start from no draft, whatever an earlier
		// call left.
		StoryMap.draftFile = null;
		StoryMap.title = title;
		StoryMap.description = "";
		StoryMap.mapType = MapOptions.MapType.TOPO;
		StoryMap.selectedPhotos = new ArrayList<>();
		// saveDraft reports success as true.
		assertTrue(StoryMap.saveDraft());
	}

	/** Connects or disconnects the device and sends the system's connectivity broadcast. */
	private void network(boolean connected) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Connected gives a Wi-Fi info in the CONNECTED state; disconnected gives null.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling delivers the broadcast to registered receivers before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Revokes a token at the portal, as the account's owner would on the portal's site. */
	private void revoke(String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(
				app.getString(R.string.portal_url) + "/sharing/rest/oauth2/revokeToken").openConnection();
		// setDoOutput makes the connection send a body, so the request goes as a POST form.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("f=json&auth_token=" + token).getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the request; the JSON reply must report success.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":true"));
	}
}
