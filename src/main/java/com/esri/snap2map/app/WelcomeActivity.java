/*
 * Entry screen that records the screen size and app version and then routes the user toward login.
 * An intent extra "noReturn" set to true clears the stored credential and skips the automatic
 * jump. Otherwise a valid stored credential starts LoginActivity at once. The overridden
 * startActivity checks connectivity before every launch: offline, only HelpActivity opens, and a
 * user with a stored credential and profile is sent to UserChoiceActivity instead. A
 * NetworkMonitorFragment reports when the connection comes back, and that repeats the automatic
 * login check.
 */
package com.esri.snap2map.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.snap2map.data.UserData;
import com.esri.snap2map.utility.Utility;

public class WelcomeActivity extends FragmentActivity implements NetworkMonitorFragment.OnNetworkChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);

		// save screen size
		Utility.saveScreenSize(getApplicationContext());

		// display version name
		String versionName = "";
		try {
			// Stored in the static Utility.appVersionCode so other code can read it.
			Utility.appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.welcome_version_number)).setText(getString(R.string.version) + ": " + versionName);

		// When true, the stored credential is removed and the automatic login below is skipped.
		boolean doNotShow = getIntent().getBooleanExtra("noReturn", false);

		if (doNotShow) {
			try {
				UserData.removeCredential(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {

			if (!doNotShow && UserData.isValidCredentailExist(getApplicationContext())) {
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		addNetworkMonitor();
	}


	public void startLogin(View v) {
		Log.i("welcome", "start login...");

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}


	public void startHelp(View v) {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("previous_activity", "welcome_activity");
		startActivity(intent);
	}


	/**
	 * Every launch from this activity passes through here, including startLogin and the automatic
	 * logins.
	 */
	@Override
	public void startActivity(Intent intent) {
		Log.i("welcome", Boolean.toString(Utility.isNetworkConnected(getApplicationContext())));

		if (Utility.isNetworkConnected(getApplicationContext())
				|| intent.getComponent().getClassName().equals("com.esri.snap2map.app.HelpActivity")) {
			super.startActivity(intent);

		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.welcome_activity_no_internet), Toast.LENGTH_SHORT).show();

			// if user is already logged in
			try {
				if (UserData.isCredentailExist(getApplicationContext()) && UserData.isProfileExist(getApplicationContext())) {
					// Calls super directly so this fallback launch doesn't run back through the
					// connectivity check in this method.
					super.startActivity(new Intent(this, UserChoiceActivity.class));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * The tag check keeps a second call on the same fragment manager from adding another monitor.
	 */
	private void addNetworkMonitor() {
		if (getFragmentManager().findFragmentByTag("NetworkMonitorFragment") != null) {
			return;
		}
		getFragmentManager().beginTransaction()
				.add(new NetworkMonitorFragment(), "NetworkMonitorFragment")
				.commit();
	}

	@Override
	public void onNetworkChange(Boolean isNetworkConnected) {
		Log.i("welcome", "change: " + Boolean.toString(Utility.isNetworkConnected(getApplicationContext())));

		// The listener's argument decides here, and startActivity then checks connectivity again
		// through Utility.
		if (isNetworkConnected) {
			try {
				if (UserData.isValidCredentailExist(getApplicationContext())) {
					startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
