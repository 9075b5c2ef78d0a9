/*
 * Shows one help slide, picking its layout from the page number that newInstance stores in the
 * fragment's arguments. onCreate reads the number, and onCreateView inflates the matching layout.
 * Only the intro page, number 0, gets a tap handler on its video image, which opens a fixed web
 * address.
 */
package com.esri.snap2map.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A fragment representing a single help page.
 */
public class HelpSlidePageFragment extends Fragment {
	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * The fragment's page number, which is set to the argument value for
	 * {@link #ARG_PAGE}.
	 */
	private int mPageNumber;

    TextView title;
    TextView text;
    ViewGroup view;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static HelpSlidePageFragment newInstance(int pageNumber) {
		HelpSlidePageFragment fragment = new HelpSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public HelpSlidePageFragment() {
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be present, so instances should come from newInstance; the empty
		// constructor is for the framework when it recreates the fragment.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The intro layout is the default, so a page number outside 0 to 7 shows the intro slide.
		int resId = R.layout.help_page_layout_intro;
		int pageNumber = getPageNumber();

        Log.i("help page", Integer.toString(pageNumber));

        if (pageNumber == 0)
            resId = R.layout.help_page_layout_intro;
		else if (pageNumber == 1)
			resId = R.layout.help_page_layout_log_in;
		else if (pageNumber == 2)
			resId = R.layout.help_page_layout_dashboard;
		else if (pageNumber == 3)
			resId = R.layout.help_page_layout_view_items;
		else if (pageNumber == 4)
			resId = R.layout.help_page_layout_view_drafts;
		else if (pageNumber == 5)
			resId = R.layout.help_page_layout_new_story_map;
		else if (pageNumber == 6)
			resId = R.layout.help_page_layout_upload;
		else if (pageNumber == 7)
			resId = R.layout.help_page_layout_about;

		ViewGroup rootView = (ViewGroup) inflater.inflate(resId, container,
				false);

        // Only the intro layout is looked up for the video link view; other pages skip the lookup.
        if (pageNumber == 0) {
            // add link to youtube
            View link = rootView.findViewById(R.id.help_activity_video_image_link);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink();
                }
            });
        }
		
		return rootView;
	}

    private void openLink() {
        // ACTION_VIEW with an https address lets the system choose a browser or another app to
        // open it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/embed/tCee6YdfNC0"));
        startActivity(browserIntent);
    }
}
