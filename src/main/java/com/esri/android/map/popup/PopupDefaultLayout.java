package com.esri.android.map.popup;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Default vertical {@link android.widget.LinearLayout LinearLayout} of a
 * {@link com.esri.android.map.popup.Popup Popup}, holding placeholders for the
 * title, attributes, media and attachments views.
 */
public class PopupDefaultLayout extends LinearLayout {

	FrameLayout titleViewPlaceHolder;
	FrameLayout attributesViewPlaceHolder;
	FrameLayout mediaViewPlaceHolder;
	FrameLayout attachmentsViewPlaceHolder;

	public PopupDefaultLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		// Padding is in raw pixels, not dp, so it looks smaller on dense screens.
		setPadding(10, 10, 10, 10);
		// Placeholders are added in order title, attributes, media, attachments, which sets the
		// order on screen.
		titleViewPlaceHolder = new FrameLayout(context);  
		addView(titleViewPlaceHolder);
		attributesViewPlaceHolder = new FrameLayout(context);
		addView(attributesViewPlaceHolder);
		mediaViewPlaceHolder = new FrameLayout(context);
		addView(mediaViewPlaceHolder);
		attachmentsViewPlaceHolder = new FrameLayout(context);
		addView(attachmentsViewPlaceHolder);
	}
}
