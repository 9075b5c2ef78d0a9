/*
 * Starts the app's launcher activity under Robolectric and prints a text view of its first screen:
 * a title line, then each visible button and text in view-tree order. The activity is found
 * through the package manager, as a home screen would find it, so the code names no activity
 * class.
 */
package com.esri.snap2map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn -q test -Dtest=StartApp` starts the app under Robolectric from the manifest's
 * launcher, with the portal stand-in up, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIn.start();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity answering MAIN with LAUNCHER in the app's own package; get(0)
		// throws if the manifest declares none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();
		System.out.println("== " + activity.getTitle() + " (" + activity.getLocalClassName() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is not VISIBLE hides its whole subtree, so the walk stops there.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Button extends TextView, so it is tested first to print in brackets; TextViews with
		// empty text print nothing.
		if (view instanceof Button)
			System.out.println("[" + ((Button) view).getText() + "]");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
