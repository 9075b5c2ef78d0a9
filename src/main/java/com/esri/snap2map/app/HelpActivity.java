/*
 * Runs a paged help walkthrough of NUM_PAGES slides, each a HelpSlidePageFragment built from its
 * page index. onCreate builds the pager, attaches a page listener and adds one dot indicator per
 * page. As the pager scrolls, the listener recolours the dots and sets the action bar title for
 * the current page. Back navigation starts the screen named by the 'previous_activity' extra
 * before this activity finishes.
 */
package com.esri.snap2map.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.esri.snap2map.utility.Utility;

public class HelpActivity extends ActionBarActivity {

	private ViewPager pager;

	private HelpSlidePagerAdapter helpSlidePagerAdapter;

    /**
     * Read from the 'previous_activity' extra; onBackPressed compares it, ignoring case, with
     * 'welcome_activity' and 'user_choice_activity' to choose where to return.
     */
    private String previousClass;

	/**
	 * The number of pages (wizard steps) to show.
	 */
	public static final int NUM_PAGES = 8;

	/**
	 * Holds one ImageView per page, added at the end of onCreate; onPageScrolled reaches them by
	 * index 0 to NUM_PAGES - 1.
	 */
	private LinearLayout dotContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

        Intent i = getIntent();
        previousClass = i.getStringExtra("previous_activity");

        Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());

		// Instantiate a ViewPager and a PagerAdapter.
		pager = (ViewPager) findViewById(R.id.help_container);
		pager.setPageTransformer(true, new ZoomOutPageTransformer());
		helpSlidePagerAdapter = new HelpSlidePagerAdapter(
				getSupportFragmentManager());
		dotContainer = (LinearLayout) findViewById(R.id.help_activity_dots_container);

		pager.setAdapter(helpSlidePagerAdapter);

		// Clearing first leaves this listener as the only one driving the dots and the title.
		pager.clearOnPageChangeListeners();
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// onPageScrolled fires repeatedly during a swipe with position as the left-most
				// visible page, so while dragging from page 2 toward page 3 the dot for page 2
				// stays black until page 3 becomes the left-most page.
				for (int i = 0; i < NUM_PAGES; i++) {
					if (i == position) {
						((ImageView) dotContainer.getChildAt(i))
								.setImageDrawable(getResources().getDrawable(
										R.drawable.dot_black));
					} else {
						((ImageView) dotContainer.getChildAt(i))
								.setImageDrawable(getResources().getDrawable(
										R.drawable.dot_gray));
					}
				}

                int titleId = 0;
                // Maps each index 0 to 7 to its page title string; any other index falls back to
                // the intro title.
                if (position == 0)
                    titleId = R.string.help_activity_help_intro_title;
                else if (position == 1)
                    titleId = R.string.help_activity_help_log_in_title;
                else if (position == 2)
                    titleId = R.string.help_activity_help_dashboard_title;
                else if (position == 3)
                    titleId = R.string.help_activity_help_view_items_title;
                else if (position == 4)
                    titleId = R.string.help_activity_help_view_drafts_title;
                else if (position == 5)
                    titleId = R.string.help_activity_help_new_story_map_title;
                else if (position == 6)
                    titleId = R.string.help_activity_help_upload_title;
                else if (position == 7)
                    titleId = R.string.help_activity_help_about_title;
                else
                    titleId = R.string.help_activity_help_intro_title;

                String title = getString(titleId);
                ActionBar bar = getSupportActionBar();
                // The title becomes help_activity_action_bar_title + " - " + the page title, and
                // is skipped when there is no support action bar.
                if (title != null && bar != null) {
                    title = getString(R.string.help_activity_action_bar_title) + " - " + title;
                    bar.setTitle(title);
                }
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// dot indicator for each page
		for (int j = 0; j < NUM_PAGES; j++) {

				// Only the last dot (j == 7, that is NUM_PAGES - 1) gets no right margin, so the
				// dots sit 20 px apart with no space after the final one.
				dotContainer.addView(newImageView(j == 7));

		}
	}

    @Override
    public void onBackPressed() {
        // Starts the matching screen, then the superclass call finishes this activity; any other
        // value only finishes it.
        if (previousClass.equalsIgnoreCase("welcome_activity")) {
            Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
            startActivity(i);
        } else if (previousClass.equalsIgnoreCase("user_choice_activity")) {
            Intent i = new Intent(getApplicationContext(), UserChoiceActivity.class);
            startActivity(i);
        }

        super.onBackPressed();
    }

	/**
	 * A simple pager adapter that represents NUM_PAGES HelpSlidePageFragment
	 * objects, in sequence.
	 */
	private class HelpSlidePagerAdapter extends FragmentStatePagerAdapter {
		public HelpSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment is created from its index alone, so the pager adapter can drop
			// off-screen pages and rebuild them from that number.
			return HelpSlidePageFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	/**
	 * Helper function for new dot indicator
	 */
	private ImageView newImageView(boolean isLast) {
		// Dots start with no image; onPageScrolled assigns the black or gray drawable.
		ImageView imageView = new ImageView(getApplicationContext());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		if (!isLast) {
			params.setMargins(0, 0, 20, 0);
		}
		imageView.setLayoutParams(params);
		return imageView;
	}
}
