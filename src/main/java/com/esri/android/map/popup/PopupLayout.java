/*
 * Contract for a popup layout: one root view group, four settable content views for title,
 * attributes, media and attachments, and a style.
 */
package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;

public interface PopupLayout {
	ViewGroup getLayout();
	
	void setTitleView(View titleView);
	void setAttributesView(View attributesView);
	void setMediaView(View mediaView);
	void setAttachmentsView(View attachmentsView);

	View getTitleView();
	View getAttributesView();
	View getMediaView();
	View getAttachmentsView();
	
    PopupStyle getStyle();

}
