package com.esri.snap2map.app;

import static com.esri.snap2map.app.WelcomeTest.click;
import static com.esri.snap2map.app.WelcomeTest.drainStarted;
import static com.esri.snap2map.app.WelcomeTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.snap2map.StandIn;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help pages, from the welcome screen and from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Indexed by page number, so the order must match the pager's pages.
	 */
	private static final int[] TITLES = { R.string.help_activity_help_intro_title, R.string.help_activity_help_log_in_title,
			R.string.help_activity_help_dashboard_title, R.string.help_activity_help_view_items_title,
			R.string.help_activity_help_view_drafts_title, R.string.help_activity_help_new_story_map_title,
			R.string.help_activity_help_upload_title, R.string.help_activity_help_about_title };

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	@Before
	public void freshProcess() throws Exception {
		// Without this, a credential or network state left in memory by an earlier test would
		// change which screens the app opens.
		SignIn.freshProcess();
	}

	/** Eight pages, each shown with its title in the page and the action bar and its dot black; back returns to the welcome screen. */
	@Test
	public void helpFromWelcomeShowsEightPagesAndBackReturns() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		click(welcome, R.string.help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStarted()).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_container);
		LinearLayout dots = (LinearLayout) help.findViewById(R.id.help_activity_dots_container);
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals(8, dots.getChildCount());
		for (int page = 0; page < 8; page++) {
			// No smooth scroll, and the idle lets the pager create and attach the page's fragment
			// before it is looked up.
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shows(page(help, page), help.getString(TITLES[page])));
			assertEquals("Help - " + help.getString(TITLES[page]), help.getSupportActionBar().getTitle().toString());
			for (int i = 0; i < 8; i++)
				assertEquals(i == page ? R.drawable.dot_black : R.drawable.dot_gray,
						shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		// the page beside the current one is shrunk and faded
		assertEquals(0.85f, page(help, 6).getScaleX(), 1e-6);
		// The loop ends on page 7, so page 6 is its neighbour here.
		assertEquals(0.5f, page(help, 6).getAlpha(), 1e-6);

		help.onBackPressed();
		assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(help.isFinishing());
	}

	@Test
	public void helpFromDashboardBackReturnsToTheDashboard() throws Exception {
		UserChoiceActivity dashboard = SignIn.toDashboard("pat_publisher");
		// Sign-in leaves started intents behind; the help intent read below must be the one the
		// help button starts.
		drainStarted();
		dashboard.findViewById(R.id.choose_story_map_activity_help_button).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStarted()).setup().get();
		help.onBackPressed();
		assertEquals(UserChoiceActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/**
	 * Only fragments the manager currently holds are found; a page the pager has not created fails
	 * the test.
	 */
	private static View page(HelpActivity help, int number) {
		for (Fragment f : help.getSupportFragmentManager().getFragments())
			if (f instanceof HelpSlidePageFragment && ((HelpSlidePageFragment) f).getPageNumber() == number)
				return f.getView();
		throw new AssertionError("page " + number + " not shown");
	}

	/**
	 * Matches are case-insensitive substrings, so the title shown in the page counts; only the
	 * first match is checked for visibility.
	 */
	private static boolean shows(View view, String text) {
		ArrayList<View> found = new ArrayList<View>();
		view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty() && found.get(0).isShown();
	}
}
