/*
 * Wraps a popup layout's root view in a scroll view and paints the background from the layout's
 * style. It passes edit-mode and refresh requests on to whichever of the four content views
 * support them.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.widget.ScrollView;

import java.util.EnumSet;
import java.util.Set;

class PopupScrollView extends ScrollView implements ArcGISPopupStyle.IPopupStylable {

	PopupLayout layout;

	PopupScrollView(Context context, PopupLayout layout) {
		super(context);

		this.layout = layout;

		if(this.layout.getStyle() != null) {
			// The style must be an ArcGISPopupStyle, since it is cast before use.
			applyStyle((ArcGISPopupStyle) this.layout.getStyle(), ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
		}
		
		 // A ScrollView takes one direct child, so the layout's root group is that child and holds
		 // the four content views.
		 this.addView(layout.getLayout());
	}

	/**
	 * Views that do not implement PopupEditable are skipped, including null ones, which fail
	 * instanceof.
	 */
	public void setEditMode2(boolean editMode) {
		if (layout.getTitleView() instanceof PopupEditable) {
			((PopupEditable) layout.getTitleView()).setEditMode(editMode);
		}
		if (layout.getAttributesView() instanceof PopupEditable) {
			((PopupEditable) layout.getAttributesView()).setEditMode(editMode);
		}
		if (layout.getMediaView() instanceof PopupEditable) {
			((PopupEditable) layout.getMediaView()).setEditMode(editMode);
		}
		if (layout.getAttachmentsView() instanceof PopupEditable) {
			((PopupEditable) layout.getAttachmentsView()).setEditMode(editMode);
		}

	}

	public void refreshViews() {
		if (layout.getTitleView() instanceof PopupRefreshable) {
			((PopupRefreshable) layout.getTitleView()).refresh();
		}
		if (layout.getAttributesView() instanceof PopupRefreshable) {
			((PopupRefreshable) layout.getAttributesView()).refresh();
		}
		if (layout.getMediaView() instanceof PopupRefreshable) {
			((PopupRefreshable) layout.getMediaView()).refresh();
		}
		if (layout.getAttachmentsView() instanceof PopupRefreshable) {
			((PopupRefreshable) layout.getAttachmentsView()).refresh();
		}

		// postInvalidate queues a redraw through the message loop rather than drawing at once.
		postInvalidate();
		
	}

	@Override
	public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
		return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
	}

	@Override
	public void applyStyle(ArcGISPopupStyle style,
			com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT elements) {
		
		setBackgroundColor(style.getPopupBackgroundColor());
		
	}

}
