package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A Popup is constructed for a {@link com.esri.core.map.Feature Feature} and aggregates the 
 * title, attributes, media and attachments views defined by a 
 * {@link com.esri.android.map.popup.PopupLayout PopupLayout}.
 * <br><br>
 * Edits to the attributes and attachments of the {@link com.esri.core.map.Feature Feature}
 * can be read back using {@link #getUpdatedAttributes}, {@link #getAddedAttachments} and
 * {@link #getDeletedAttachmentIDs}.
 */
public class Popup {
	/**
	 * Used by every view constructor in attachViews and by the lazily built scroll view; the
	 * MapView constructors take it from the view.
	 */
	private Context context;
	Feature feature;
	protected FeatureType mFeatureType;
	private PopupLayout layout;
	/**
	 * Built lazily by getScrollView and dropped by releaseScrollView, so it is null whenever the
	 * popup is not shown in a pager page.
	 */
	private PopupScrollView scrollView = null;
	/**
	 * Kept even when no scroll view exists, so a scroll view built later starts in the mode last
	 * requested.
	 */
	private boolean editMode = false;

	/**
	 * Null when built through Popup(MapView, Feature); views handed this popup must allow for
	 * that.
	 */
	PopupInfo popupInfo;
	private boolean editable = false;
	private boolean deletable = false;
	private boolean allowGeometryUpdate = false;

	/**
	 * Set by PopupContainer when the popup is added, so only popups inside a container notify
	 * anyone of edit mode changes.
	 */
	private InternalPopupListener internalListener;

	private PopupListener popupListener;

	UserCredentials credentials;

	/**
	 * The interface definition for listening to state changes of the Popup.
	 */
	public interface PopupListener {
		/**
		 * Invoked when the {@link Popup Popup} has been modified.
		 */
		public void onPopupModified();
		/**
		 * Invoked when the Popup's {@link Popup#isPopupValid validity} status changes.
		 * @param valid true if the Popup is valid, false otherwise.
		 */
		public void onPopupValidityChanged(boolean valid);
	}

	/*
	 * Interface to notify internally if Popup goes into edit mode.
	 */
	interface InternalPopupListener {
		void onChangedEditMode(boolean editMode);
	}

	/**
	 * Create a Popup using the given {@link com.esri.core.map.popup.PopupInfo PopupInfo}, 
	 * {@link com.esri.core.map.Feature Feature} and {@link com.esri.android.map.popup.PopupLayout PopupLayout}
	 * for a Context.
	 * @param context the context in which to render the Popup
	 * @param popupInfo the {@link com.esri.core.map.popup.PopupInfo PopupInfo} used to render the Popup
	 * @param feature the {@link com.esri.core.map.Feature Feature} to apply
	 * @param layout the {@link com.esri.android.map.popup.PopupLayout PopupLayout} to use for rendering
	 * @deprecated Use {@link #Popup(MapView, PopupInfo, Feature) Popup(MapView, PopupInfo, Feature)} instead, see {@link #setCredentials setCredentials} for providing user credentials.
	 */
	@Deprecated
	public Popup(Context context, PopupInfo popupInfo, Feature feature, PopupLayout layout) {
		// This constructor attaches no views and sets no credentials, so the layout keeps whatever
		// views it already holds.
		this.context = context;
		this.popupInfo = popupInfo;
		this.feature = feature;
		this.layout = layout;
	}

	/**
	 * Sets the {@link com.esri.core.io.UserCredentials UserCredentials} for this Popup.
	 * @param credentials the credentials to use for the Popup, may be {@code null}
	 */
	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Returns the {@link com.esri.core.map.popup.PopupInfo PopupInfo} being used to render this Popup.
	 * @return the {@code PopupInfo}
	 */
	public PopupInfo getPopupInfo() {
		return popupInfo;
	}

	/**
	 * Returns the {@link com.esri.android.map.popup.PopupLayout PopupLayout} being used to render this Popup.
	 * @return the {@code PopupLayout} 
	 */
	public PopupLayout getLayout() {
		return this.layout;
	}

	/**
	 * Replaces the {@link com.esri.android.map.popup.PopupLayout PopupLayout} being used to render this Popup.
	 * @param layout the new {@link com.esri.android.map.popup.PopupLayout PopupLayout}
	 */
	public void setLayout(PopupLayout layout) {
		this.layout = layout;
	}

	/**
	 * Get the {@link com.esri.core.map.Graphic Graphic} associated with this Popup, if one exists.
	 * @return the {@code Graphic}
	 * @deprecated use {@link #getFeature}
	 * @see #getFeature
	 */
	@Deprecated
	public Graphic getGraphic() {
		// Returns null both for a null feature and for a Feature that is not a Graphic.
		return feature != null && feature instanceof Graphic ? (Graphic) feature : null;
	}

	/**
	 * Get the {@link com.esri.core.map.Feature Feature} associated with this Popup. 
	 * @return the {@code Feature}
	 */
	public Feature getFeature() {
		return feature;
	}

	/**
	 * Check if the attributes and attachments of this Popup can be edited.
	 * @return true if the Popup is editable, false otherwise.
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Check if this Popup can be deleted.
	 * @return true if deletion is allowed, false otherwise.
	 */
	public boolean isDeletable() {
		return deletable;
	}

	/**
	 * Check if the geometry of this Popup can be updated.
	 * @return true if the geometry can be updated, false otherwise.
	 */
	public boolean isAllowGeometryUpdate() {
		return allowGeometryUpdate;
	}

	/**
	 * Apply editable status on Popup. If not editable, the views
	 * are not put into edit mode.
	 * @param editable true if the Popup is editable, false otherwise.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Apply delete status on Popup.
	 * @param deletable true if the Popup can be deleted, false otherwise.
	 */
	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	/**
	 * Apply geometry update status on Popup.
	 * @param allowGeometryUpdate true if the Popup can have geometries updated, 
	 * false otherwise.
	 */
	public void setAllowGeometryUpdate(boolean allowGeometryUpdate) {
		this.allowGeometryUpdate = allowGeometryUpdate;
	}

	/**
	 * Get a string resource of the application identified by its name.
	 * @param key the name of the string resource
	 * @param defaultString the string returned if the resource cannot be found
	 * @param context the context in which to find the String
	 * @return the String associated with the key, the default string if not found,
	 * or {@code null} if the key or the context is {@code null}
	 */
	public static String getPopupString(String key, String defaultString, Context context) {
		// A null key or context gives null even when a default string was passed.
		if (key == null || context == null) {
			defaultString = null;
		} else {
			Resources resources = context.getApplicationContext()
					.getResources();
			// getIdentifier returns 0 when no string resource of that name exists in the
			// application package, and the default is kept.
			int resId = resources.getIdentifier(key, "string", context
					.getApplicationContext().getPackageName());
			if (resId != 0) {
				defaultString = resources.getString(resId);
			}
		}
		return defaultString;
	}

	/**
	 * Get a string resource of the application identified by its name.
	 * @param key the name of the string resource
	 * @param context the context in which to find the String 
	 * @return the String associated with the key or {@code null} if not found
	 */
	public static String getPopupString(String key, Context context) {
		return getPopupString(key, null, context);
	}

	/**
	 * Create a Popup for a {@link com.esri.android.map.MapView MapView} using a {@link com.esri.core.map.Feature Feature} 
	 * that has default title, attributes, attachment and media views.
	 * @param view the {@link com.esri.android.map.MapView MapView} to associate with the Popup
	 * @param feature the {@link com.esri.core.map.Feature Feature} to use for the Popup
	 */
	public Popup(MapView view, Feature feature) {
		this(view, null, feature);
	}

	/**
	 * Create a Popup for a {@link com.esri.android.map.MapView MapView} using a {@link com.esri.core.map.Feature Feature}
	 * and {@link com.esri.core.map.popup.PopupInfo PopupInfo}, with the default layout and views.
	 * @param view the {@link com.esri.android.map.MapView MapView} to associate with this {@code Popup}
	 * @param popupInfo the {@link com.esri.core.map.popup.PopupInfo PopupInfo} for the Popup
	 * @param feature the {@link com.esri.core.map.Feature Feature} for the Popup
	 */
	public Popup(MapView view, PopupInfo popupInfo, Feature feature) {
		// view must be non-null here, because its context is read before any other check.
		this(view, popupInfo, feature, createDefaultLayout(view.getContext()), true);
	}

	/**
	 * Create a Popup for a {@link com.esri.android.map.MapView MapView} using a {@link com.esri.core.map.Feature Feature}
	 * and {@link com.esri.android.map.popup.PopupLayout PopupLayout}. The default layout is used
	 * if the given layout is {@code null}.
	 * @param view the {@link com.esri.android.map.MapView MapView} to associate with the Popup
	 * @param popupInfo the {@link com.esri.core.map.popup.PopupInfo PopupInfo} with the definition for the Popup
	 * @param feature the {@link com.esri.core.map.Feature Feature} for the Popup
	 * @param layout the {@link com.esri.android.map.popup.PopupLayout PopupLayout} to use for the Popup
	 */
	public Popup(MapView view, PopupInfo popupInfo, Feature feature, PopupLayout layout) {
		// A null layout is replaced by a new default layout, so getLayout never returns null for
		// popups built through this constructor.
		this(view, popupInfo, feature, (layout == null ? (createDefaultLayout(view.getContext()))
				: layout), true);
	}

	/**
	 * Create a Popup; {@code attachViews} controls whether the default views are attached to the layout.
	 */
	public Popup(MapView view, PopupInfo popupInfo, Feature feature, PopupLayout layout, boolean attachViews) {
		this(view, popupInfo, feature, layout, attachViews, null);
	}

	/**
	 * Create a Popup with the given credentials; {@code attachViews} controls whether the default
	 * views are attached to the layout.
	 */
	public Popup(MapView view, PopupInfo popupInfo, Feature feature, PopupLayout layout, boolean attachViews, UserCredentials credentials) {
		// The deprecated constructor does the field assignments; credentials are set before
		// attachViews so the views built there can read them.
		this(view.getContext(), popupInfo, feature, (layout == null ? (createDefaultLayout(view.getContext()))
				: layout));
		this.credentials = credentials;
		if (attachViews) {
			attachViews(view);
		}
	}

	/**
	 * The placeholders must be set before views are attached, since PopupLayoutInfo only adds a
	 * view to its frame when a placeholder is present.
	 */
	private static PopupLayoutInfo createDefaultLayout(Context context) {
		PopupLayoutInfo layout = new PopupLayoutInfo();
		PopupDefaultLayout defaultLayout = new PopupDefaultLayout(context);
		layout.setLayout(defaultLayout);
		layout.setAttachmentsViewPlaceHolder(defaultLayout.attachmentsViewPlaceHolder);
		layout.setAttributesViewPlaceHolder(defaultLayout.attributesViewPlaceHolder);
		layout.setMediaViewPlaceHolder(defaultLayout.mediaViewPlaceHolder);
		layout.setTitleViewPlaceHolder(defaultLayout.titleViewPlaceHolder);
		return layout;
	}

	/**
	 * Each view is given this popup before the layout holds it, so views may read the feature,
	 * popupInfo and credentials while being built.
	 */
	private void attachViews(MapView view) {
		ArcGISTitleView titleView = new ArcGISTitleView(context, this, view);
		layout.setTitleView(titleView);
		ArcGISAttributeView attributesView = new ArcGISAttributeView(context, this);
		layout.setAttributesView(attributesView);
		ArcGISMediaView mediaView = new ArcGISMediaView(context, this);
		layout.setMediaView(mediaView);
		ArcGISAttachmentsView attachmentsView = new ArcGISAttachmentsView(context, this);
		layout.setAttachmentsView(attachmentsView);
	}

	PopupScrollView getScrollView() {
		// A new scroll view takes the current edit mode and refreshes once, so a page built again
		// after release shows current state.
		if (scrollView == null) {
			scrollView = new PopupScrollView(context, layout);
			// As in setEditMode, the views enter edit mode only when the popup is editable.
			scrollView.setEditMode2(editMode && isEditable());
			scrollView.refreshViews();
		}
		return scrollView;
	}

	/**
	 * Refresh the views associated with the Popup.
	 */
	public void refresh() {
		// Does nothing while the popup is off screen; getScrollView refreshes when the page is
		// built again.
		if (scrollView != null) {
			scrollView.refreshViews();
		}
	}

	/**
	 * Must only be called while a scroll view exists, or it throws NullPointerException; removing
	 * its children lets the layout be added to a new scroll view later.
	 */
	void releaseScrollView() {
		scrollView.removeAllViews();
		scrollView = null;
	}

	/**
	 * Check if the edit mode is currently enabled.
	 * @return true if the edit mode is enabled, false otherwise
	 */
	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Gets the updated attributes after editing has occurred.
	 * @return the {@link Map Map} of {@link String String} keys associated with the names of attributes to updated {@link Object Objects} values
	 */
	public Map<String, Object> getUpdatedAttributes() {
		// Null when no attributes view is set or the view is not an AttributeView; callers must
		// handle null.
		return layout.getAttributesView() != null && layout.getAttributesView() instanceof AttributeView ? ((AttributeView) layout
				.getAttributesView()).getUpdatedAttributes()
				: null;
	}

	/**
	 * Add an attachment to the Popup.
	 * @param fileUri the {@link Uri Uri} for the file to add
	 */
	public void addAttachment(Uri fileUri) {
		// The Uri is dropped without notice when the attachments view is not an AttachmentView.
		if (layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView) {
			((AttachmentView) layout.getAttachmentsView()).addAttachment(fileUri);
		}
	}

	/**
	 * Gets the list of added attachments for editing.
	 * @return the {@link List List} of {@link File Files}
	 */
	public List<File> getAddedAttachments() {
		// Null, not an empty list, when there is no AttachmentView.
		return layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView ? ((AttachmentView) layout
				.getAttachmentsView()).getAddedAttachments()
				: null;
	}

	/**
	 * Gets a list of IDs for attachment deleted during editing.
	 * @return the {@link List List} of {@link Integer Integer} IDs
	 */
	public List<Integer> getDeletedAttachmentIDs() {
		return layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView ? ((AttachmentView) layout.getAttachmentsView()).getDeletedAttachmentIDs() : null;
	}

	/**
	 * Check validity of the Popup.
	 * @return true if the Popup is valid, false otherwise
	 */
	public boolean isPopupValid() {
		// Views that do not implement PopupValid, or are null, count as valid; the first invalid
		// view ends the check.
		if (layout.getTitleView() instanceof PopupValid && !((PopupValid) layout.getTitleView()).isValid()) {
			return false;
		} else if (layout.getAttributesView() instanceof PopupValid && !((PopupValid) layout.getAttributesView()).isValid()) {
			return false;
		} else if (layout.getMediaView() instanceof PopupValid && !((PopupValid) layout.getMediaView()).isValid()) {
			return false;
		} else if (layout.getAttachmentsView() instanceof PopupValid && !((PopupValid) layout.getAttachmentsView()).isValid()) {
			return false;
		}
		return true;
	}

	/**
	 * Set if the edit mode should be enabled for the Popup. If the Popup is 
	 * not editable, the views are not put into edit mode.
	 * @param editMode true if the Popup should be in edit mode, false otherwise.
	 */
	public void setEditMode(boolean editMode) {
		// Repeating the current mode does nothing, so listeners only hear real changes.
		if (this.editMode != editMode) {
			this.editMode = editMode;

			// The flag and listener change even when not editable, so swiping is blocked although
			// the views stay read-only.
			if (internalListener != null) {
				internalListener.onChangedEditMode(editMode);
			}

			// leaving edit mode always reaches the views, entering it only when editable
			if (scrollView != null && (!editMode || isEditable())) {
				scrollView.setEditMode2(editMode);
			}
		}
	}

	void setInternalPopupListener(InternalPopupListener listener) {
		this.internalListener = listener;
	}

	/**
	 * Gets the listener used for the Popup.
	 * @return {@link com.esri.android.map.popup.Popup.PopupListener PopupListener}
	 */
	public PopupListener getPopupListener() {
		return this.popupListener;
	}

	/**
	 * Sets a listener to notify if changes occur for the Popup.
	 * @param popupListener {@link com.esri.android.map.popup.Popup.PopupListener PopupListener}
	 */
	public void setPopupListener(PopupListener popupListener) {
		this.popupListener = popupListener;
	}

}
