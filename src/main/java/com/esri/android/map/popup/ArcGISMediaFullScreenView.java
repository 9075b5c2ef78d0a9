package com.esri.android.map.popup;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The full screen view for ArcGIS media. Creates a paged view for paging
 * between different media.
 * 
 */
public class ArcGISMediaFullScreenView extends ViewPager {

	/**
	 * The pager starts on the tapped item, with the popup's background behind the pages.
	 */
	public ArcGISMediaFullScreenView(Context context,
			ArcGISMediaAdapter mediaAdapter, int position) {
		super(context);

		setBackgroundColor(mediaAdapter.popup.getLayout().getStyle()
				.getPopupBackgroundColor());
		setAdapter(new ArcGISMediaFullScreenPageAdapter(context, mediaAdapter));
		setCurrentItem(position);
	}

}
