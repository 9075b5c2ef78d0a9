/*
 * Holds a root view group plus four placeholder view groups, and puts each content view into its
 * placeholder when that view is set. The placeholders must be set before the matching content
 * views, because each setter fills a placeholder only when it is already non-null; a view set
 * earlier is stored and returned by its getter but not shown. The style starts as an
 * ArcGISPopupStyle, and setStyle never leaves it null.
 */
package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;

public class PopupLayoutInfo implements PopupLayout {

	protected ViewGroup mLayout;
	private ViewGroup titleViewPlaceHolder;
	private ViewGroup attributesViewPlaceHolder;
	private ViewGroup mediaViewPlaceHolder;
	private ViewGroup attachmentsViewPlaceHolder;

	private View titleView;
	private View attributesView;
	private View mediaView;
	private View attachmentsView;
	
	private PopupStyle  style = new ArcGISPopupStyle();

	@Override
	public ViewGroup getLayout() {
		return mLayout;
	}

	public void setLayout(ViewGroup layout) {
		this.mLayout = layout;
	}

	public ViewGroup getTitleViewPlaceHolder() {
		return titleViewPlaceHolder;
	}

	public ViewGroup getAttributesViewPlaceHolder() {
		return attributesViewPlaceHolder;
	}

	public ViewGroup getMediaViewPlaceHolder() {
		return mediaViewPlaceHolder;
	}

	public ViewGroup getAttachmentsViewPlaceHolder() {
		return attachmentsViewPlaceHolder;
	}

	@Override
	public View getAttachmentsView() {
		return attachmentsView;
	}

	@Override
	public View getMediaView() {
		return mediaView;
	}

	@Override
	public View getAttributesView() {
		return attributesView;
	}

	@Override
	public View getTitleView() {
		return titleView;
	}

	public void setTitleViewPlaceHolder(ViewGroup titleViewPlaceHolder) {
		this.titleViewPlaceHolder = titleViewPlaceHolder;
	}

	public void setAttributesViewPlaceHolder(
			ViewGroup attributesViewPlaceHolder) {
		this.attributesViewPlaceHolder = attributesViewPlaceHolder;
	}

	public void setMediaViewPlaceHolder(ViewGroup mediaViewPlaceHolder) {
		this.mediaViewPlaceHolder = mediaViewPlaceHolder;
	}

	public void setAttachmentsViewPlaceHolder(
			ViewGroup attachmentsViewPlaceHolder) {
		this.attachmentsViewPlaceHolder = attachmentsViewPlaceHolder;
	}

	/**
	 * Clearing the placeholder first keeps only the newest view in it; the media, attributes and
	 * title setters below follow the same steps. With no placeholder the view is only stored.
	 */
	@Override
	public void setAttachmentsView(View attachmentsView) {
		this.attachmentsView = attachmentsView;
		if (attachmentsViewPlaceHolder != null) {
			attachmentsViewPlaceHolder.removeAllViews();
			attachmentsViewPlaceHolder.addView(attachmentsView);
		}
	}

	@Override
	public void setMediaView(View mediaView) {
		this.mediaView = mediaView;
		if (mediaViewPlaceHolder != null) {
			mediaViewPlaceHolder.removeAllViews();
			mediaViewPlaceHolder.addView(mediaView);
		}
		
	}

	@Override
	public void setAttributesView(View attributesView) {
		this.attributesView = attributesView;
		if (attributesViewPlaceHolder != null) {
			attributesViewPlaceHolder.removeAllViews();
			attributesViewPlaceHolder.addView(attributesView);
		}
	}

	@Override
	public void setTitleView(View titleView) {
		this.titleView = titleView;
		if (titleViewPlaceHolder != null) {
			titleViewPlaceHolder.removeAllViews();
			titleViewPlaceHolder.addView(titleView);
		}
	}
	@Override
	public PopupStyle getStyle() {
		return style;
	}

	/**
	 * A null argument falls back to a new ArcGISPopupStyle, so callers of getStyle such as
	 * PopupScrollView get a non-null style from this class.
	 */
	public void setStyle(PopupStyle style) {
		this.style = (style == null) ? (new ArcGISPopupStyle()) : style;
	}
}
