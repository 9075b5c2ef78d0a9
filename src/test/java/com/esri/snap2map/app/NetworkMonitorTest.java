package com.esri.snap2map.app;

import static com.esri.snap2map.app.WelcomeTest.drainStarted;
import static com.esri.snap2map.app.WelcomeTest.nextStarted;
import static com.esri.snap2map.app.WelcomeTest.setConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.esri.snap2map.StandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Connectivity changes reach the hosting screen, here the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	/** A new process: no key, credential or network state kept in memory by an earlier test. */
	@Before
	public void freshProcess() throws Exception {
		SignIn.freshProcess();
	}

	/** Each change of state reaches the welcome screen once: back online, it signs in with the stored credential. */
	@Test
	public void connectivityChangesReachTheWelcomeScreen() throws Exception {
		// signed in before, in a process since ended: only the new welcome screen is in the foreground
		ActivityController<WelcomeActivity> first = Robolectric.buildActivity(WelcomeActivity.class).setup();
		first.get().startLogin(null);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup();
		SignIn.as(login.get(), "uma_user");
		// Destroying the earlier screens leaves the new welcome screen as the only one that can
		// start a login.
		login.pause().stop().destroy();
		first.pause().stop().destroy();
		// Drops the key and credential held in memory, leaving only the stored files, as after a
		// restart.
		SignIn.freshProcess();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Clears what the new screen started during setup, so the first nextStarted below comes
		// from the broadcast.
		drainStarted();

		changeConnectivity(true);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// A second "connected" with no change in between must start nothing.
		changeConnectivity(true);
		assertNull(nextStarted());
		// Going offline starts nothing. Only the next return online starts login again.
		changeConnectivity(false);
		assertNull(nextStarted());
		changeConnectivity(true);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	private static void changeConnectivity(boolean connected) {
		setConnected(connected);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper. Idling runs the receivers before the
		// caller checks the started intents.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
