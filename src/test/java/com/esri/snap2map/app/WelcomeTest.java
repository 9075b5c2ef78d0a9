/*
 * Checks where the welcome screen sends the user, depending on what is stored and on connectivity,
 * by building WelcomeActivity and reading the intents it starts from the application's shadow.
 * Each test begins with a fresh process. Tests that need a stored credential sign in first, then
 * reset and drain the started-activity queue, so only the welcome screen's own intents are seen.
 * nextStarted and drainStarted are package-visible and are also called from UploadTest.
 */
package com.esri.snap2map.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.esri.snap2map.StandIn;
import com.esri.snap2map.data.UserData;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The welcome screen, the launcher's screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	@Before
	public void freshProcess() throws Exception {
		// Runs before every test so no credential or profile carries over between tests.
		SignIn.freshProcess();
	}

	@Test
	public void showsVersionAndSignInOpensTheSignInScreen() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The version line is checked as exact text.
		assertEquals("Version: 1.0", ((TextView) welcome.findViewById(R.id.welcome_version_number)).getText().toString());
		click(welcome, R.string.welcome_activity_sign_in);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** A stored valid credential signs in by itself; noReturn (as a failed sign-in starts it) wipes it and stays. */
	@Test
	public void storedCredentialSignsInByItselfUnlessNoReturn() throws Exception {
		SignIn.toDashboard("uma_user");
		SignIn.freshProcess();
		// Discards the intents queued by the sign-in, so the next one read comes from the welcome
		// screen.
		drainStarted();
		// Built with no extras, as the launcher opens it; the stored valid credential forwards it
		// to login.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class).putExtra("noReturn", true)).setup();
		// With noReturn, nothing is started, and the next two checks show the stored files were
		// removed.
		assertNull(nextStarted());
		assertFalse(UserData.isValidCredentailExist(app));
		assertFalse(UserData.isProfileExist(app));
	}

	/** Offline with nothing stored: Sign in only toasts, Help still opens. */
	@Test
	public void offlineSignInToastsAndHelpStillOpens() {
		// Disconnected here means a network info in the DISCONNECTED state, not a null one.
		setConnected(false);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		click(welcome, R.string.welcome_activity_sign_in);
		assertEquals(welcome.getString(R.string.welcome_activity_no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		click(welcome, R.string.help);
		assertEquals(HelpActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Offline with a credential and a profile stored: the welcome screen opens the dashboard. */
	@Test
	public void offlineWithStoredProfileOpensTheDashboard() throws Exception {
		SignIn.toDashboard("pat_publisher");
		SignIn.freshProcess();
		drainStarted();
		setConnected(false);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Offline, the welcome screen both toasts and opens the dashboard from what was stored.
		assertEquals(welcome.getString(R.string.welcome_activity_no_internet), ShadowToast.getTextOfLatestToast());
		assertEquals(UserChoiceActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Clicks the view of the screen that shows the text. */
	static void click(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first match whatever its type, and throws if no view shows the text.
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted() {
		// Each call removes and returns the oldest queued intent, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void drainStarted() {
		// The empty body is intended: each test of the condition consumes one intent until the
		// queue is empty.
		while (nextStarted() != null) {
		}
	}

	/** Sets the device's connectivity (no broadcast). */
	static void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Unlike SignInTest's network helper, disconnected still sets a non-null info, and no
		// broadcast is sent, so only screens built afterwards see it.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}
}
