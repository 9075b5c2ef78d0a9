/*
 * Supplies the pages of a full-screen pager for popup media, one page per item of the parent media
 * adapter. instantiateItem builds a MediaPageView only when the popup info is an ArcGISPopupInfo
 * with at least one media info, and destroyItem removes that same view object, which
 * isViewFromObject matches by identity. Each page stacks a title, a media view and a caption in a
 * RelativeLayout, and the media comes from the adapter's cached MediaView for that position. If
 * that MediaView is not loaded yet, a progress placeholder holds its place until the load listener
 * reports LOADED; tapping a long caption opens a scrolling detail pane at the bottom of the page.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import java.text.DecimalFormat;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;

/**
 * Adapter for media in full screen mode. Gets the view to display in the full
 * screen dialog for media.
 */
public class ArcGISMediaFullScreenPageAdapter extends PagerAdapter {

	/**
	 * Parent grid adapter; its count, items, cached MediaViews, value formatter and popup feed
	 * every page built here.
	 */
	ArcGISMediaAdapter mediaAdapter;
	/**
	 * Context used for the dp-to-pixel conversions of page sizes and margins.
	 */
	Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            current context for full screen view
	 * @param mediaAdapter
	 *            parent media adapter
	 */
	public ArcGISMediaFullScreenPageAdapter(Context context,
			ArcGISMediaAdapter mediaAdapter) {
		this.mediaAdapter = mediaAdapter;
		this.context = context;
	}

	/**
	 * The object passed in is the view that instantiateItem added, so it can be removed from the
	 * container directly.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Remove the view at the position from the container

		container.removeView((View) object);

	}

	/**
	 * Returns null, and adds nothing to the container, when the popup info is not an
	 * ArcGISPopupInfo or has no media infos.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// Create the layout for full screen
		if (mediaAdapter.popup.popupInfo instanceof ArcGISPopupInfo) {
			PopupMediaInfo mediaInfos[] = mediaAdapter.popup.popupInfo == null ? null
					: ((ArcGISPopupInfo) mediaAdapter.popup.popupInfo)
							.getMediaInfos();

			if (mediaInfos != null && mediaInfos.length > 0) {
				View rootView = new MediaPageView(context, position);
				container.addView(rootView);
				return rootView;
			}
		}
		return null;
	}

	@Override
	public int getCount() {

		// Page count mirrors the grid adapter, so page N shows the same item as grid cell N and
		// the pager can open at the tapped grid position.
		return mediaAdapter.getCount();

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		// Pages are keyed by the view itself, so the match is a plain identity check.
		return ((MediaPageView) object == view);

	}

	/**
	 * The View for the full screen view pager
	 * 
	 */
	private class MediaPageView extends RelativeLayout {

		TextView titleView;
		/**
		 * Caption under the media; chart taps rewrite its text and clicks on it open detailScroll.
		 */
		TextView captionView;
		/**
		 * Pane for the full caption, created in the constructor, added to the page only on the
		 * first long-caption click, and hidden by chart taps or by tapping its text.
		 */
		ScrollView detailScroll;

		/**
		 * Builds the content for a MediaView, chosen by what it holds: a chart gives a
		 * GraphicalView, a bitmap gives a tappable ImageView, and anything else gives a red bold
		 * 30 dp text view showing the error message. The returned view always gets id 4, and
		 * position selects the adapter item used for captions and link lookups.
		 */
		View createMediaView(final ArcGISPopupStyle style,
				final ArcGISMediaAdapter.MediaView view, final int position) {
			final View gridView;

			if (view.getChart() != null) {
				final AbstractChart mediaContent = view
						.getChart();

				// XY chart content gets the popup background colour in its margins before the chart
				// view is built from it.
				if (mediaContent instanceof XYChart) {
					((XYChart) mediaContent).getRenderer().setMarginsColor(style
							.getPopupBackgroundColor());
				}
				final org.achartengine.GraphicalView chartView = new org.achartengine.GraphicalView(
						getContext(), mediaContent);
				gridView = chartView;

				// Add a gesture listener for the pie chart view. Need a
				// Gesture detector for each chart view
				final GestureDetector gestureDetector = new GestureDetector(
						getContext(),
						new GestureDetector.SimpleOnGestureListener() {
							// Claiming the down event keeps the detector receiving the gesture, so
							// it can later confirm a single tap.
							@Override
							public boolean onDown(MotionEvent event) {

								return true;
							}

							@Override
							public boolean onSingleTapConfirmed(MotionEvent e) {

								// Display the tapped information
								org.achartengine.model.SeriesSelection mark = mediaContent
										.getSeriesAndPointForScreenCoordinate(new org.achartengine.model.Point(e.getX(),
												e.getY()));
								// Redraws the chart so the hit-test result is shown.
								chartView.postInvalidate();
								// A pie slice with category "A", value 30 and fraction 0.25 shows
								// "A 30.0 (25.00%)"; a NaN fraction drops the bracket, and any
								// other hit or a miss restores the item's formatted caption.
								if (mark instanceof org.achartengine.model.PieSliceSelection) {
									org.achartengine.model.PieSliceSelection slice = ((org.achartengine.model.PieSliceSelection) mark);
									captionView
											.setText(slice.getCategory()
													+ " "
													+ slice.getValue()
													+
													(Double.isNaN(slice.getFraction()) ? ""
															: " ("
																	+ new DecimalFormat(
																			"##.00")
																			.format(slice.getFraction() * 100)
																	+ "%)"));
								} else {
									captionView
											.setText(mediaAdapter.valueFormat
													.formatValue(mediaAdapter
															.getItem(position)
															.getCaption(), null));

								}

								// Hides the detail pane so it does not cover the caption that now
								// describes the tap.
								if (detailScroll != null) {
									detailScroll.setVisibility(View.GONE);
								}
								captionView.invalidate();
								return true;
							}
						});

				// Routes the chart view's touches through this detector.
				chartView.setGestureDetector(gestureDetector);

			} else if (view.getBitmap() != null) {

				// Add image
				final ImageView imageView = new ImageView(getContext()) {

					// A confirmed tap formats the item's link URL with the feature type and, when
					// the result is non-empty, opens it with ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK
					// is needed because the intent starts from the application context rather than
					// an activity.
					GestureDetector gestureDetector = new GestureDetector(
							getContext(),
							new GestureDetector.SimpleOnGestureListener() {
								@Override
								public boolean onDown(MotionEvent event) {

									return true;
								}

								@Override
								public boolean onSingleTapConfirmed(MotionEvent e) {
									PopupImageMediaValue value = (PopupImageMediaValue) mediaAdapter
											.getItem(position).getValue();
									String linkUrl = mediaAdapter.valueFormat
											.formatValue(
													mediaAdapter.popup.mFeatureType,
													value.getLinkURL(), null);
									if (linkUrl != null && linkUrl.length() > 0) {
										Uri uri = Uri.parse(linkUrl);
										Intent intent = new Intent(
												Intent.ACTION_VIEW, uri);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getContext()
												.getApplicationContext()
												.startActivity(intent);
									}
									return true;
								}
							});

					@Override
					public boolean onTouchEvent(MotionEvent event) {
						// Every touch on the image goes to the detector, which decides whether the
						// event is consumed.
						return gestureDetector.onTouchEvent(event);
					}
				};
				gridView = imageView;
				// Until the bitmap is loaded, the progress drawable is shown and the listener sets
				// the bitmap on the next status change, replacing any listener already set on this
				// MediaView.
				if (!ArcGISMediaAdapter.MediaView.STATUS.LOADED.equals(view
						.getStatus())) {
					imageView.setImageDrawable((new ProgressBar(getContext()))
							.getProgressDrawable());
					view.loadStatusListener = new ArcGISMediaAdapter.MediaView.LoadStatusListener() {
						@Override
						public void onLoadStatusChanged(ArcGISMediaAdapter.MediaView.STATUS status) {
							imageView.setImageBitmap(view.getBitmap());
						}
					};
				} else {
					imageView.setImageBitmap(view.getBitmap());
				}
				imageView.setId(4);

			} else { // text
				// Neither a chart nor a bitmap is available, so the page shows the load error text
				// instead.
				final TextView textView = new TextView(getContext());
				gridView = textView;
				textView.setGravity(Gravity.CENTER);
				textView.setText(view.getErrorMessage());
				textView.setTextColor(Color.RED);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

			}
			gridView.setId(4);
			return gridView;
		}

		/**
		 * Lays out the page: an 80 dp title at the top, the media between title and caption with
		 * 20 dp side margins and 50 dp top and bottom margins, and an 80 dp two-line caption at
		 * the bottom. Ids 1 and 2 let the media's BELOW and ABOVE rules name the title and
		 * caption; RelativeLayout resolves rules at layout time, so the caption can be added after
		 * the media.
		 */
		public MediaPageView(Context context, int position) {
			super(context);

			// Add full screen title
			final ArcGISPopupStyle style = (ArcGISPopupStyle) mediaAdapter.popup
					.getLayout().getStyle();
			setBackgroundColor(style.getPopupBackgroundColor());
			setGravity(Gravity.CENTER_VERTICAL);
			titleView = new TextView(getContext());
			titleView.setId(1);
			captionView = new TextView(getContext());
			captionView.setId(2);
			detailScroll = new ScrollView(getContext());

			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getMediaFullScreenTitleFontSize());
			titleView.setTypeface(style.getMediaFullScreenTitleFontType(),
					style.getMediaFullScreenTitleFontStyle());
			titleView.setTextColor(style.getMediaFullScreenTitleColor());
			String title = mediaAdapter.getItem(position).getTitle();

			titleView.setText(mediaAdapter.valueFormat
					.formatValue(mediaAdapter.popup.mFeatureType, title, null));
			titleView.setGravity(Gravity.CENTER);
			titleView.setLines(2);
			LayoutParams titleLayout = new LayoutParams(
					LayoutParams.FILL_PARENT,
					PopupUtil
							.convertDpInPixels(ArcGISMediaFullScreenPageAdapter.this.context,
									80));
			titleLayout.alignWithParent = true;

			addView(titleView, titleLayout);

			// The cached MediaView is shared with the grid cell, so both show one load; loading
			// starts here only when nothing has started it.
			final ArcGISMediaAdapter.MediaView mediaView = mediaAdapter.mMediaViewCache
					.get(position);
			if (mediaView.getStatus() == ArcGISMediaAdapter.MediaView.STATUS.NOT_LOADED) {
				mediaView.startLoading();
			}
			final LayoutParams mediaParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mediaParams.alignWithParent = false;
			mediaParams.addRule(RelativeLayout.BELOW, titleView.getId());
			mediaParams.addRule(RelativeLayout.ABOVE, captionView.getId());
			mediaParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			mediaParams.leftMargin = PopupUtil.convertDpInPixels(
					ArcGISMediaFullScreenPageAdapter.this.context, 20);
			mediaParams.rightMargin = PopupUtil.convertDpInPixels(
					ArcGISMediaFullScreenPageAdapter.this.context, 20);
			mediaParams.bottomMargin = PopupUtil
					.convertDpInPixels(ArcGISMediaFullScreenPageAdapter.this.context,
							50);
			mediaParams.topMargin = PopupUtil
					.convertDpInPixels(ArcGISMediaFullScreenPageAdapter.this.context,
							50);

			View gridLayout = null;
			// If image is not loaded, set the grid view to the progress
			// Listener for when the image is loaded
			synchronized (mediaView.getStatus()) {
				if (!ArcGISMediaAdapter.MediaView.STATUS.LOADED
						.equals(mediaView.getStatus())) {
					gridLayout = new ImageView(getContext());
					((ImageView) gridLayout).setImageDrawable((new ProgressBar(
							getContext())).getProgressDrawable());

					final View placeholder = gridLayout;

					mediaView.loadStatusListener = new ArcGISMediaAdapter.MediaView.LoadStatusListener() {
						@Override
						public void onLoadStatusChanged(ArcGISMediaAdapter.MediaView.STATUS status) {
							// Remove progress view and add bitmap of
							// content
							if (ArcGISMediaAdapter.MediaView.STATUS.LOADED
									.equals(status)) {
								removeView(placeholder);
								View contentView = createMediaView(style,
										mediaView, position);

								addView(contentView, mediaParams);

							}
						}
					};
				} else {
					gridLayout = createMediaView(style, mediaView, position);
				}
			}

			addView(gridLayout, mediaParams);

			// Add full screen caption
			captionView.setTypeface(style.getMediaCaptionFontType(),
					style.getMediaCaptionFontStyle());
			captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getMediaCaptionFontSize());
			captionView.setTextColor(style.getMediaCaptionColor());

			captionView.setText(mediaAdapter.valueFormat.formatValue(mediaAdapter
					.getItem(position).getCaption(), null));

			captionView.setGravity(Gravity.CENTER_HORIZONTAL);
			// Two lines with an end ellipsis keep the caption to its 80 dp slot; the click
			// listener below shows the full text.
			captionView.setLines(2);
			captionView.setEllipsize(TextUtils.TruncateAt.END);
			LayoutParams captionLayout = new LayoutParams(
					LayoutParams.FILL_PARENT,
					PopupUtil
							.convertDpInPixels(ArcGISMediaFullScreenPageAdapter.this.context,
									80));
			captionLayout.alignWithParent = true;
			captionLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(captionView, captionLayout);

			// Adjust the detail pane size, depending upon the text
			captionView.setOnClickListener(new View.OnClickListener() {

				private TextView detailView;

				@Override
				public void onClick(View v) {
					// Measure width of text

					String myCaption = (String) captionView.getText();
					float textWidth = captionView.getPaint().measureText(
							myCaption);
					// Only text at least 1.99 view widths long, about more than the two visible
					// lines, opens the pane. Its height is 55 dp per view width of text, capped at
					// 350 dp: text 3.5 widths long gives (int)(3.5 * 55) = 192 dp.
					if (textWidth < v.getWidth() * 1.99) {
						return;
					}

					// Normalize width to dp
					int captionHeight = PopupUtil
							.convertDpInPixels(
									ArcGISMediaFullScreenPageAdapter.this.context,
									Math.min(
											350,
											(int) ((textWidth / v.getWidth()) * 55.0F)));
					// The first click builds detailView inside detailScroll and adds the pane at
					// the bottom of the page; later clicks reuse it, updating its text, showing it
					// again and resizing it.
					if (detailScroll == null || detailView == null) {
						detailScroll.setBackgroundColor(style
								.getPopupBackgroundColor());
						detailView = new TextView(getContext());
						detailView.setTextSize(
								style.getMediaFullScreenCaptionFontSize());
						detailView
								.setTextColor(style.getMediaFullScreenCaptionColor());
						detailView.setTypeface(
								style.getMediaFullScreenCaptionFontType(),
								style.getMediaFullScreenCaptionFontStyle());
						detailView.setBackgroundColor(style
								.getPopupBackgroundColor());
						detailView.setText(((TextView) v).getText());
						detailView.setGravity(Gravity.CENTER);
						detailScroll.addView(detailView, new LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.FILL_PARENT));
						LayoutParams scrollParams = new LayoutParams(
								LayoutParams.FILL_PARENT, captionHeight);

						scrollParams.alignWithParent = true;
						scrollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						addView(detailScroll, scrollParams);
						// Tapping the full caption hides the pane; the next caption click shows it
						// again.
						detailView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Close the detail view
								detailScroll.setVisibility(View.GONE);

							}
						});
					} else {
						// Otherwise, change the existing layout text and
						// layout
						detailView.setText(((TextView) v).getText());
						detailScroll.setVisibility(View.VISIBLE);
						LayoutParams scrollParams = new LayoutParams(
								LayoutParams.FILL_PARENT, captionHeight);
						scrollParams.alignWithParent = true;
						scrollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						// New params carry the height for the current text, and requestLayout
						// makes the page apply them.
						detailScroll.setLayoutParams(scrollParams);
						detailScroll.invalidate();
						MediaPageView.this.requestLayout();
					}
				}
			});
		}
	}

}
