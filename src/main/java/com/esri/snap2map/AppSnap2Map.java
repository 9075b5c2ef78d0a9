/*
 * Application class that adds nothing to the platform's default startup.
 */
package com.esri.snap2map;

import android.app.Application;

public class AppSnap2Map extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
