/*
 * Builds a popup layout of four frame containers stacked vertically: title, attributes, media and
 * attachments, in that order. The constructor creates the empty containers, and createViews fills
 * each one with a default view built from the popup by calling the setters. Each setter stores its
 * view in a field and adds it to the matching container. The getters return those fields, which
 * stay null until a setter runs.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Layout implementation which adds views vertically.
 */

@Deprecated
public class ArcGISLayout extends LinearLayout implements PopupLayout {

	private ArcGISTitleView titleView;
	private ArcGISAttributeView attributesView;
	private ArcGISMediaView mediaView;
	private ArcGISAttachmentsView attachmentsView;
	/**
	 * Created once per layout, so getStyle hands back this same instance on every call.
	 */
	private ArcGISPopupStyle style = new ArcGISPopupStyle();

	private FrameLayout titleContainer;
	private FrameLayout attributesContainer;
	private FrameLayout mediaContainer;
	private FrameLayout attachmentsContainer;

	public ArcGISLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		// setPadding takes pixels, so this is 10 pixels on each side whatever the screen density.
		setPadding(10, 10, 10, 10);

		// initialize the containers for the views
		titleContainer = new FrameLayout(context);
		// The order of these addView calls fixes the on-screen order. The containers keep each
		// section in its place even when its view is set later.
		addView(titleContainer);
		attributesContainer = new FrameLayout(context);
		addView(attributesContainer);
		mediaContainer = new FrameLayout(context);
		addView(mediaContainer);
		attachmentsContainer = new FrameLayout(context);
		addView(attachmentsContainer);
	}


	/**
	 * Relies on the containers that the constructor created.
	 */
	void createViews(Popup p){
		// create default views
		setTitleView(new ArcGISTitleView(getContext(), p, null));
		setAttributesView(new ArcGISAttributeView(getContext(), p));
		setMediaView(new ArcGISMediaView(getContext(), p));
		setAttachmentsView(new ArcGISAttachmentsView(getContext(), p));
	}
	/**
	 * @return the titleView
	 */
	@Override
	public ArcGISTitleView getTitleView() {
		return titleView;
	}

	/**
	 * @return the attributesView
	 */
	@Override
	public ArcGISAttributeView getAttributesView() {
		return attributesView;
	}

	/**
	 * @return the mediaView
	 */
	@Override
	public ArcGISMediaView getMediaView() {
		return mediaView;
	}

	/**
	 * @return the attachmentsView
	 */
	@Override
	public ArcGISAttachmentsView getAttachmentsView() {
		return attachmentsView;
	}

	@Override
	public void setTitleView(View view) {
		// A view that is not an ArcGISTitleView throws ClassCastException here, before anything is
		// added to the container.
		this.titleView = (ArcGISTitleView) view;
		titleContainer.addView(titleView);
	}

	@Override
	public void setAttributesView(View view) {
		this.attributesView = (ArcGISAttributeView) view;
		attributesContainer.addView(attributesView);
	}

	@Override
	public void setMediaView(View view) {
		this.mediaView = (ArcGISMediaView) view;
		mediaContainer.addView(mediaView);
	}

	@Override
	public void setAttachmentsView(View view) {
		this.attachmentsView = (ArcGISAttachmentsView) view;
		attachmentsContainer.addView(attachmentsView);
	}

	@Override
	public ArcGISPopupStyle getStyle() {
		return style;
	}

	@Override
	public ViewGroup getLayout() {
		return null;
	}
}
