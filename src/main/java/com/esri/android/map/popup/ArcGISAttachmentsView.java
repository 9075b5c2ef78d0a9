/*
 * Shows a popup's attachments in the inherited grid, or a status message in its place. The adapter
 * reports progress through a listener. While retrieving, a "Searching..." message replaces the
 * grid. A non-empty result removes the message and shows the grid. An empty result, or removing
 * the last item, shows "No attachments found". Grid and message changes are posted to the main
 * thread when called from elsewhere. Adding attachments and listing added or deleted ones go to
 * the adapter, which is null when popupInfo is null.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.util.List;

/**
 * ArcGIS view displaying attachments from a service.
 * Implements interfaces for media adding, deleting, editing and refreshing.
 *
 */
public class ArcGISAttachmentsView extends ArcGISAbstractMediaView implements AttachmentView, PopupEditable, PopupRefreshable {

    ArcGISAttachmentsAdapter attachmentsAdapter;

    protected ArcGISReadOnlyAttributesAdapter.FieldValueView mSpecialMessage;
    
    public ArcGISAttachmentsView(Context context, Popup popup) {
	super(context, popup, "Attachments");

	// Without popupInfo the view stays hidden and no adapter is created, so later calls check the
	// adapter for null.
	if (this.popup.popupInfo == null) {
	    this.setVisibility(View.GONE);
	} else {
	
	    // The view is hidden if the service reports no attachments or the popup info says not to
	    // show them. The adapter is still built so edit mode can reveal the view.
	    if ((this.popup.popupInfo instanceof ArcGISPopupInfo && !((ArcGISPopupInfo) this.popup.popupInfo)
		    .isHasAttachments()) || (!this.popup.popupInfo.isShowAttachments())) {
		this.setVisibility(View.GONE);
	    }
	    attachmentsAdapter = new ArcGISAttachmentsAdapter(context, popup, null);
	    attachmentsAdapter
		    .setListener(new ArcGISAttachmentsAdapter.InternalAttachmentAdapterListener() {
	
			@Override
			public void onAttachmentsRetrieved(List<AttachmentInfo> attachmentInfos) {
			    
	
			    // A null or empty list shows the empty message instead of the grid.
			    if (attachmentInfos != null && attachmentInfos.size() > 0) {
				showGrid(true);
			    } else {
				showNoAttachmentsMessage();
			    }
			}
	
			@Override
			public void onAttachmentRetrieving() {
			    String noAttachments = Popup.getPopupString("ags_retrieving_attachments",
				    "Searching...", ArcGISAttachmentsView.this.getContext());
			    displayMessage(noAttachments, true);
			}
	
			@Override
			public void onAttachmentAdded(AttachmentInfo attachmentList) {
			    // The first attachment added after an empty state brings the grid back.
			    if (View.GONE == mGrid.getVisibility()) {
				showGrid(true);
			    }
			}

			@Override
			public void onAttachmentRemoved(AttachmentInfo attachmentInfo) {
			    // Removing the last attachment returns the view to the empty message.
			    if (attachmentsAdapter.getCount() == 0) {
				showNoAttachmentsMessage();
			    }
			}
		    });
	
	    mGrid.setAdapter(attachmentsAdapter);
	    // Refresh only invalidates the grid; it does not ask the adapter to fetch again.
	    refresh();
	}
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shows the empty message again if the view is attached after the adapter has already
        // finished with no attachments.
        if (attachmentsAdapter != null && attachmentsAdapter.isEmptyAndRetrieved()) {
            showNoAttachmentsMessage();
        }
    }

    /**
     * When show is true the grid is hidden behind the message. Off the main thread, the update is
     * posted to this view's queue.
     */
    protected void displayMessage(final String message, final boolean show) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showSpecialMessage(message, show);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showSpecialMessage(message, show);
                }
            });
        }
    }

    /**
     * The message view is created once, appended after the grid, and reused until
     * updateGridVisibility removes it.
     */
    private void showSpecialMessage(final String message, final boolean show) {
        if (mSpecialMessage == null) {
            mSpecialMessage = new ArcGISReadOnlyAttributesAdapter.FieldValueView(getContext(), message, (ArcGISPopupStyle) popup.getLayout().getStyle() );
            addView(mSpecialMessage);
        }
        mSpecialMessage.setText(message);

        mSpecialMessage.setVisibility(View.VISIBLE);
        mGrid.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    void showGrid(final boolean show) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            updateGridVisibility(show);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    updateGridVisibility(show);
                }
            });
        }
    }

    /**
     * The message view is removed and cleared, so the next message creates a new one. With show
     * false the grid's visibility is left as it was.
     */
    private void updateGridVisibility(boolean show) {
        if (mSpecialMessage != null) {
            removeView(mSpecialMessage);
            mSpecialMessage = null;
        }
        if (show) {
            mGrid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refresh() {
	if (popup.popupInfo == null) {
	    return;
	}

		mGrid.postInvalidate();
    }

    @Override
    public void setEditMode(final boolean editMode) {
	if (popup.popupInfo == null) {
	    return;
	}

	// Edit mode reveals the view only for ArcGIS popup info that has attachments but is set not to
	// show them. Otherwise the view is hidden when the service has no attachments or showing is
	// off. When none of these cases apply, visibility is left unchanged.
	if (editMode && !this.popup.popupInfo.isShowAttachments()
		&& (this.popup.popupInfo instanceof ArcGISPopupInfo && ((ArcGISPopupInfo) this.popup.popupInfo)
			.isHasAttachments())) {
	    this.setVisibility(View.VISIBLE);
	} else if (this.popup.popupInfo instanceof ArcGISPopupInfo
		&& !((ArcGISPopupInfo) this.popup.popupInfo).isHasAttachments()) {
	    this.setVisibility(View.GONE);
	} else if (!this.popup.popupInfo.isShowAttachments()) {
	    this.setVisibility(View.GONE);
	}
	if (attachmentsAdapter != null) {
	    attachmentsAdapter.setEditMode(editMode);
	}
    }

    @Override
    public List<File> getAddedAttachments() {
	return attachmentsAdapter != null ? attachmentsAdapter
		.getNewAttachmentFiles() : null;
    }

    @Override
    public List<Integer> getDeletedAttachmentIDs() {
	return attachmentsAdapter != null ? attachmentsAdapter
		.getDeletedAttachmentIds()
		: null;
    }

    @Override
    public void addAttachment(Uri uri) {
	if (attachmentsAdapter != null) {
	    attachmentsAdapter.addAttachment(uri);
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // mAdjustedColumnWidth is only current after super.onMeasure, because the grid's own
        // onMeasure runs inside it.
        attachmentsAdapter.setColumnWidth(mAdjustedColumnWidth);
    }

    private void showNoAttachmentsMessage() {
        displayMessage(Popup.getPopupString("ags_no_attachments_found", "No attachments found", getContext()), true);
    }

}
