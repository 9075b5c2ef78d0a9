/*
 * Shows the popup's media as a grid backed by an ArcGISMediaAdapter and opens a full-screen pager
 * dialog at the tapped item. Visibility follows the adapter: refresh hides the view when there is
 * no media, setEditMode hides it while editing, and the setVisibility override only lets it become
 * visible when the adapter holds at least one item.
 */
package com.esri.android.map.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * View of media for the current popup.
 * 
 */
public class ArcGISMediaView extends ArcGISAbstractMediaView implements
		PopupEditable, PopupRefreshable {

	protected ArcGISMediaAdapter mMediaAdapter;

	public ArcGISMediaView(Context context, Popup passedPopup) {
		super(context, passedPopup, "Media");
		mMediaAdapter = new ArcGISMediaAdapter(context, popup);

		// Set the grid view with the adapter
		mGrid.setAdapter(mMediaAdapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Pop up the view in full screen mode
				ArcGISMediaFullScreenView mediaView = new ArcGISMediaFullScreenView(
						getContext(), mMediaAdapter, position);

				// Create a dialog to hold the media view
				Dialog mediaDialog = new Dialog(getContext(),
						android.R.style.Animation_Dialog);
				// Requested before setContentView, as Dialog needs window features set before
				// content is added.
				mediaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mediaDialog.setContentView(mediaView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				mediaDialog.show();
			}

		});
		// Hides the view right away when the popup has no media.
		refresh();
	}

	@Override
	public void refresh() {

		if (mMediaAdapter == null || mMediaAdapter.getCount() <= 0) {
			setVisibility(GONE);
		} else {
			// Redraw the grid
			mGrid.postInvalidate();
		}

	}

	@Override
	public void setEditMode(boolean set) {
		if (mMediaAdapter != null && mMediaAdapter.getCount() > 0) {
			setVisibility(set ? GONE : VISIBLE);
		}

	}

	public ArcGISMediaAdapter getMediaAdapter() {
		return mMediaAdapter;
	}

	public void setMediaAdapter(ArcGISMediaAdapter mediaAdapter) {
		mMediaAdapter = mediaAdapter;
		refresh();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mMediaAdapter != null) {
			// Passes the grid's adjusted column width to the adapter on each measure, so cells
			// match the columns.
			mMediaAdapter.setColumnWidth(mAdjustedColumnWidth);
		}

	}

	@Override
	public void setVisibility(int visibility) {
		// Hiding always passes through, while VISIBLE is ignored when there is no adapter or it is
		// empty.
		if (visibility != VISIBLE || mMediaAdapter != null
				&& mMediaAdapter.getCount() > 0) {
			super.setVisibility(visibility);
		}
	}

}
