package com.esri.android.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A callout is a view that "points" to a coordinate on a map. Callouts display
 * information associated with an object on the map and do not obscure key map
 * data. When the MapView is panned or zoomed, the callout stays anchored to its
 * map coordinate.
 * <p>
 * Report events to the callout's parent view, for example to a MapView. To
 * prevent events from being passed to the parent view, call the
 * {@link #setPassTouchEventsToMapView(boolean)} method.
 * </p>
 * <p>
 * The callout's appearance is determined by the {@link CalloutStyle}.
 * </P>
 */
public class Callout {
	/**
	 * The values 0 to 7 follow the outline of the callout clockwise from the upper left corner.
	 * buildBackgroundPath compares the anchor value with its segment index, so the order of these
	 * constants must match the order of the segments.
	 */
	public static final int ANCHOR_POSITION_UPPER_LEFT_CORNER = 0;
	public static final int ANCHOR_POSITION_UPPER_MIDDLE = 1;
	public static final int ANCHOR_POSITION_UPPER_RIGHT_CORNER = 2;
	public static final int ANCHOR_POSITION_RIGHT_MIDDLE = 3;
	public static final int ANCHOR_POSITION_LOWER_RIGHT_CORNER = 4;
	public static final int ANCHOR_POSITION_LOWER_MIDDLE = 5;
	public static final int ANCHOR_POSITION_LOWER_LEFT_CORNER = 6;
	public static final int ANCHOR_POSITION_LEFT_MIDDLE = 7;
	/**
	 * This value matches no path segment, so no arrow is drawn for it. adjustForScreenBounds only
	 * moves the arrow when the style's getAnchor() returns this value.
	 */
	public static final int ANCHOR_POSITION_FLOATING = 8;

	private static final int DEFAULT_CORNER_CURVE = 12;
	/* package */boolean passTouchEvents = true;
	CalloutLayout calloutView;
	/**
	 * Records whether the last show was animated, so that reposition() shows the callout again in
	 * the same manner.
	 */
	private boolean animatedShowing = false;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	Callout(MapView mapView) {
		calloutView = new CalloutLayout(mapView);

		// The background path, arrow and offsets are computed in left-to-right coordinates, so the
		// container keeps that direction. The content view gets the locale direction separately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			calloutView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
	}

	/**
	 * An inner custom view that displays the background and arrow. The
	 * content is provided by the external view passed to the callout. The
	 * content is inset into the CalloutLayout view by a {@link CalloutStyle}
	 * defined {@code padding}.
	 */

	class CalloutLayout extends FrameLayout {
		/**
		 * Handler message: apply a new content view
		 */
		private static final int MODE_DEFAULT = 0;
		/**
		 * Handler message: make the callout visible
		 */
		private static final int MODE_ONE = 1;
		/**
		 * Handler message: invalidate the layout
		 */
		private static final int MODE_TWO = 2;

		private static final int MODE_THREE = 3;

		private static final int ARROW_MODE_ZERO = 0;

		private static final int ARROW_MODE_ONE = 1;

		private static final int ARROW_MODE_TWO = 2;

		// the side of the callout that extends past the visible map area
		private static final int ANCHOR_POSITION_SIDE_BOTTOM = 0;

		private static final int ANCHOR_POSITION_SIDE_TOP = 1;

		private static final int ANCHOR_POSITION_SIDE_LEFT = 2;

		private static final int ANCHOR_POSITION_SIDE_RIGHT = 3;

		private static final int ANIMATION_DURATION_MS = 200;

		// width or height in pixels that the content view is expanded to by
		// default
		private static final int DEFAULT_CONTENT_SIZE = 20;

		/**
		 * the size used for the content when it has not been measured yet
		 */
		private static final int MIN_CONTENT_SIZE = 20;

		private static final int NO_STYLE_RES = -1;

		public Path backgroundPath;

		private CalloutContentFrame contentFrame;

		MapView mapView;

		/**
		 * The callout's location in screen coordinates
		 */
		Point screenAnchor;
		/**
		 * The anchor point of the callout in map coordinates
		 */
		Point anchorPoint;

		PointF arrowCenter;
		/**
		 * Size and position of the overall bounding box of the frame
		 */
		RectF bounds;
		/**
		 * Size of the path line width that is used for background stroke.
		 */
		int strokeWidth;

		final private float density = getResources().getDisplayMetrics().density;
		/**
		 * The arrow size is DEFAULT_CORNER_CURVE scaled by density. For example, at density 2.0 it
		 * is 24 px and the half value is 12 px. The corner arcs use the style's unscaled
		 * getCornerCurve().
		 */
		private final int cornerRadiusPx;
		private final int halfCornerRadiusPx;
		private Point offsetPx;

		View contentView = null;

		/**
		 * A value of -1 never equals a real available size, so the next onMeasure measures the
		 * content again.
		 */
		private int lastMeasuredWidth = -1;
		private int lastMeasuredHeight = -1;

		/**
		 * True from the moment a show is requested until the posted MODE_ONE message makes the
		 * view visible.
		 */
		private boolean pendingShow = false;

		// the style object contains the configurable traits of the callout view
		CalloutStyle style = new CalloutStyle(getContext());
		// a handler to coordinate work on the UI thread via posted Messages and
		// Callbacks. This is used to ensure that tasks happen in coordination,
		// and after certain initializations are complete.
		final Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// The handler was created without a Looper, so these messages run on the thread
				// that built the view. They run after the current call returns.
				switch (msg.what) {
				case MODE_DEFAULT:
					setContentAndInvalidate((View) msg.obj);
					break;
				case MODE_ONE:
					setVisibility(VISIBLE);
					pendingShow = false;
					break;
				case MODE_TWO:
					// Sent from onMeasure after the content is measured again, so that a second
					// pass builds the path from the new size.
					invalidateLayout();
					break;
				};
				return true;
			}
		});

		/**
		 * Creates the callout view on a MapView.
		 * 
		 * @param mapView
		 *            The MapView displaying the Callout.
		 */
		CalloutLayout(MapView mapView) {
			super(mapView.getContext());
			offsetPx = new Point(0, 0);
			arrowCenter = new PointF(0, 0);
			strokeWidth = 1;
			bounds = new RectF();
			this.mapView = mapView;
			// ViewGroups skip their own drawing by default. Without this call the framework can
			// call dispatchDraw directly and bypass the draw override below.
			setWillNotDraw(false);
			cornerRadiusPx = (int) (DEFAULT_CORNER_CURVE * density);
			halfCornerRadiusPx = cornerRadiusPx / 2;
			contentFrame = new CalloutContentFrame(mapView.getContext());
			// Keeps the frame at least large enough for two corner arcs, even with no content.
			contentFrame.setMinimumHeight(style.getCornerCurve() * 2);
			contentFrame.setMinimumWidth(style.getCornerCurve() * 2);
			this.addView(contentFrame);
			// The callout starts hidden. Only the MODE_ONE message or a show call makes it
			// visible.
			this.setVisibility(GONE);
		}

		/*
		 * Generate a path for the callout background This is called from the
		 * onMeasure Event since the size of the frame is defined by the content
		 * of the frame
		 */
		private void buildBackgroundPath() {

			// The path is reused across measure passes and cleared here before the new outline is
			// drawn.
			if (backgroundPath != null) {
				backgroundPath.reset();
			} else {
				backgroundPath = new Path();
			}
			// the size of the rendered rectangle
			int width = DEFAULT_CONTENT_SIZE;
			int height = DEFAULT_CONTENT_SIZE;

			// set width and height as appropriate
			if (this.contentView != null) {
				// Content that has not been measured yet, or was measured as 0, still gets a
				// MIN_CONTENT_SIZE body.
				if (this.contentView.getMeasuredWidth() == 0) {
					width = MIN_CONTENT_SIZE;
				} else {
					width = this.contentView.getMeasuredWidth();
				}

				// Content larger than the available space is clipped to it, so the body never
				// exceeds computeAvailableWidth/Height.
				int maxWidth = computeAvailableWidth();
				if (width > maxWidth) {
					width = maxWidth;
				}

				if (this.contentView.getMeasuredHeight() == 0) {
					height = MIN_CONTENT_SIZE;
				} else {
					height = this.contentView.getMeasuredHeight();
				}

				int maxHeight = computeAvailableHeight();
				if (height > maxHeight) {
					height = maxHeight;
				}
			}

			// Room for a corner on each side. For example, content 100 px wide with a corner curve
			// of 12 gives a width of 124.
			width += style.getCornerCurve() * 2;
			height += style.getCornerCurve() * 2;

			// These are the points where each corner arc meets a straight edge, listed clockwise
			// from the top of the left edge. Even index i to i+1 is a corner and odd index i to
			// i+1 is an edge.
			PointF[] points = {
					new PointF(0, style.getCornerCurve()),
					new PointF(style.getCornerCurve(), 0),
					new PointF(width - style.getCornerCurve(), 0),
					new PointF(width, +style.getCornerCurve()),
					new PointF(width, height - style.getCornerCurve()),
					new PointF(width - style.getCornerCurve(), height),
					new PointF(style.getCornerCurve(), height),
					new PointF(0, height - style.getCornerCurve()) };

			// Let's build the path
			backgroundPath.moveTo(points[0].x, points[0].y);

			// Each pass draws segment i. When i equals the anchor value, the arrow takes the place
			// of that corner or edge.
			for (int i = 0; i < 8; i++) {
				if (i == style.getAnchorValue()) {
					float h = height / 2.0f;
					float w = width / 2.0f;
					switch (style.getAnchorValue()) {

					// the Arrow at a corner
					case ANCHOR_POSITION_UPPER_LEFT_CORNER:
						// The corner arrow cuts the corner and pokes out half an arrow size
						// diagonally. The content is then shifted by the same amount, and its
						// right and bottom are inset, so it stays inside the body.
						backgroundPath.lineTo(-halfCornerRadiusPx,
								-halfCornerRadiusPx);
						backgroundPath.lineTo(points[1].x, points[1].y);
						// arrowCenter is the arrow tip within the view. onLayout subtracts it from
						// screenAnchor, and the scale animations use it as their pivot.
						arrowCenter = new PointF(0, 0);
						this.contentFrame.setContentOffset(halfCornerRadiusPx,
								halfCornerRadiusPx);
						this.contentFrame.setContentInsets(halfCornerRadiusPx,
								halfCornerRadiusPx);
						break;

					case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
						backgroundPath.lineTo(width + halfCornerRadiusPx,
								-halfCornerRadiusPx);
						backgroundPath.lineTo(points[3].x, points[3].y);
						arrowCenter = new PointF(width + halfCornerRadiusPx
								+ 2 * strokeWidth, 0);
						this.contentFrame.setContentOffset(0,
								halfCornerRadiusPx);
						this.contentFrame.setContentInsets(halfCornerRadiusPx,
								halfCornerRadiusPx);
						break;

					case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
						backgroundPath.lineTo(width + halfCornerRadiusPx,
								height + halfCornerRadiusPx);
						backgroundPath.lineTo(points[5].x, points[5].y);
						arrowCenter = new PointF(width + halfCornerRadiusPx
								+ 2 * strokeWidth, height + halfCornerRadiusPx
								+ 2 * strokeWidth);
						this.contentFrame.setContentOffset(0, 0);
						this.contentFrame.setContentInsets(halfCornerRadiusPx,
								halfCornerRadiusPx);
						break;

					case ANCHOR_POSITION_LOWER_LEFT_CORNER:
						backgroundPath.lineTo(-halfCornerRadiusPx, height
								+ halfCornerRadiusPx);
						backgroundPath.lineTo(points[7].x, points[7].y);
						arrowCenter = new PointF(0, height + halfCornerRadiusPx
								+ 2 * strokeWidth);
						this.contentFrame.setContentOffset(halfCornerRadiusPx,
								0);
						this.contentFrame.setContentInsets(halfCornerRadiusPx,
								halfCornerRadiusPx);
						break;

					// the Arrow at the midpoint.... It calculates only 4 points
					case ANCHOR_POSITION_UPPER_MIDDLE:
						// A middle arrow is a triangle in the centre of its edge, half an arrow
						// size wide on each side of the centre and a full arrow size deep. It then
						// continues to the end point of that edge.
						backgroundPath.lineTo(w - halfCornerRadiusPx, 0);
						backgroundPath.lineTo(w, -cornerRadiusPx);
						backgroundPath.lineTo(w + halfCornerRadiusPx, 0);
						backgroundPath.lineTo(points[2].x, points[2].y);
						arrowCenter = new PointF(w + strokeWidth, 0);
						this.contentFrame.setContentOffset(0, cornerRadiusPx);
						this.contentFrame.setContentInsets(0, cornerRadiusPx);
						break;

					case ANCHOR_POSITION_RIGHT_MIDDLE:
						backgroundPath.lineTo(width, h - halfCornerRadiusPx);
						backgroundPath.lineTo(width + cornerRadiusPx, h);
						backgroundPath.lineTo(width, h + halfCornerRadiusPx);
						backgroundPath.lineTo(points[4].x, points[4].y);
						arrowCenter = new PointF(width + cornerRadiusPx + 2
								* strokeWidth, h + strokeWidth);
						this.contentFrame.setContentOffset(0, 0);
						this.contentFrame.setContentInsets(cornerRadiusPx, 0);
						break;

					case ANCHOR_POSITION_LOWER_MIDDLE:

						backgroundPath
								.lineTo(w + halfCornerRadiusPx, height);
						backgroundPath.lineTo(w, height + cornerRadiusPx);
						backgroundPath
								.lineTo(w - halfCornerRadiusPx, height);
						backgroundPath.lineTo(points[6].x, points[6].y);
						arrowCenter = new PointF(w + strokeWidth, height
								+ cornerRadiusPx + 2 * strokeWidth);
						this.contentFrame.setContentOffset(0, 0);
						this.contentFrame.setContentInsets(0, cornerRadiusPx);
						break;

					case ANCHOR_POSITION_LEFT_MIDDLE:
						backgroundPath.lineTo(0, h + halfCornerRadiusPx);
						backgroundPath.lineTo(-cornerRadiusPx, h);
						backgroundPath.lineTo(0, h - halfCornerRadiusPx);
						backgroundPath.lineTo(points[0].x, points[0].y);
						arrowCenter = new PointF(0, h + strokeWidth);
						this.contentFrame.setContentOffset(cornerRadiusPx, 0);
						this.contentFrame.setContentInsets(cornerRadiusPx, 0);
						break;
					}
				} else {

					// Segment 7, the left edge, is not drawn here. close() draws it back to
					// points[0].
					if (i < 7) {
						// Odd segments are straight edges, so the line goes straight to the next
						// point.
						if (i % 2 != 0) {
							backgroundPath.lineTo(points[i + 1].x,
									points[i + 1].y);
						} else {
							float start = 0.0f;
							float top = Math.min(points[i].y, points[i + 1].y);
							float bottom = Math.max(points[i].y,
									points[i + 1].y);
							float left = Math.min(points[i].x, points[i + 1].x);
							float right = Math.max(points[i].x, points[i + 1].x);

							// arcTo needs the full oval, so the r-by-r corner box is doubled away
							// from the corner. For example, for i=0 with r=12 the box (0,0,12,12)
							// becomes (0,0,24,24), sweeping from -180 to -90 degrees.
							switch (i) {
							case 0:
								start = -180;
								right += right - left;
								bottom += bottom - top;
								break;
							case 2:
								start = -90;
								left -= right - left;
								bottom += bottom - top;
								break;
							case 4:
								start = 0;
								top -= bottom - top;
								left -= right - left;
								break;
							case 6:
								start = 90;
								right += right - left;
								top -= bottom - top;
								break;
							default:
								break;
							}
							backgroundPath.arcTo(new RectF(left, top, right,
									bottom), start, 90);
						}
					}
				}
			}

			backgroundPath.close();
			backgroundPath.computeBounds(bounds, true);
			// Grows the bounds by the stroke width on each side so the outline stroke is not
			// clipped.
			bounds.inset(-strokeWidth, -strokeWidth);
			// The arrow can reach negative coordinates. This shift moves the path so its bounding
			// box starts at 0,0. bounds itself is not moved; the shape uses its width and height.
			backgroundPath.offset(-bounds.left, -bounds.top);

			PathShape shape = new PathShape(backgroundPath, bounds.width(),
					bounds.height());
			CalloutBackground backgroundDrawable = new CalloutBackground(shape);
			backgroundDrawable.getPaint().setColor(
					style.getBackgroundColor());
			// Set after setColor, because setColor also sets the alpha from the color.
			backgroundDrawable.getPaint().setAlpha(style.getBackgroundAlpha());
			backgroundDrawable.getPaint().setStrokeWidth(strokeWidth);
			backgroundDrawable.setStrokeColor(style.getFrameColor());
			this.contentFrame.setBackgroundDrawable(backgroundDrawable);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// set up the inner framework of the canvas at the last possible
			// moment.
			// stroke width is added to to allow for stroke outside of the
			// background path
			int cornerPadding = style.getCornerCurve() + strokeWidth;
			contentFrame.setCalloutPadding(cornerPadding);
			// The path is built from the content's previous measurement. If the content is
			// measured again below, MODE_TWO triggers another pass that rebuilds the path with the
			// new size.
			buildBackgroundPath();
			int parentWidth = computeAvailableWidth();
			int parentHeight = computeAvailableHeight();

			// The content is measured again only when the available size changes, or after new
			// content resets the stored size to -1.
			if (parentWidth != lastMeasuredWidth
					|| parentHeight != lastMeasuredHeight) {
				// then re-measure the content view against the given width and
				// height
				measureContent(parentWidth, parentHeight);
				// save the sizes so the content view isn't re-measured for each
				// delta in the bounding box size
				lastMeasuredWidth = parentWidth;
				lastMeasuredHeight = parentHeight;
				// when done, call the handler to invalidate the layout
				handler.sendEmptyMessage(MODE_TWO);
			}

			// ...then calculate size of callout
			int actualWidth = (int) (bounds.width() == 0 ? parentWidth : bounds
					.width());
			// A zero-sized path falls back to the full available size.
			int actualHeight = (int) (bounds.height() == 0 ? parentHeight
					: bounds.height());
			// assign the sizes to the content frame
			contentFrame.setMeasuredSize(actualWidth, actualHeight);
		}

		/**
		 * Determine the available width. If the getWidth method returns 0 (as
		 * it does at creation) then use the screen width as the available width
		 * (subject to a callout-specific max width, if defined) ...
		 * 
		 * @return the available width
		 */
		private int computeAvailableWidth() {
			// try to use the actual width of the view as the available width to
			// measure against
			int parentWidth = getWidth();
			// Before the first layout getWidth() is 0, so the screen width serves as the limit.
			if (parentWidth == 0) {
				// if nothing's been measured or measured to 0 yet, fallback to
				// using the
				// device width as the maximum and apply specific values later
				parentWidth = getScreenMetrics().widthPixels;
			}

			// ...but this callout may have its own maximum width, apply that as
			// a limit
			int stylePadding = style.getCornerCurve() + strokeWidth;
			// For example, with a corner curve of 12, stroke 1 and cornerRadiusPx 24, the
			// adjustment is (13+48)*2 = 122. A parent 1080 px wide leaves 958 px.
			int widthAdjustment = (stylePadding + cornerRadiusPx * 2) * 2;
			int adjustedWidth = parentWidth - widthAdjustment;
			int applicationSetMaxWidth = style.getMaxWidth() - widthAdjustment;
			// A max width at or below the adjustment, including an unset value of 0, is ignored.
			// So is one wider than the parent. For example, a max width of 500 gives 378, but one
			// of 2000 gives 958.
			if (applicationSetMaxWidth <= 0
					|| applicationSetMaxWidth >= adjustedWidth) {
				return adjustedWidth;
			}
			return applicationSetMaxWidth;
		}

		/**
		 * Determine the available height. If getHeight method returns 0 (as it
		 * does at creation) then use the screen height as the available height
		 * (subject to a callout-specific max height, if defined) ...
		 *
		 * @return the available height
		 */
		private int computeAvailableHeight() {

			int parentHeight = getHeight();
			// Mirrors computeAvailableWidth: screen height is the fallback before layout, and the
			// same adjustment and max-height rules apply.
			if (parentHeight == 0) {
				parentHeight = getScreenMetrics().heightPixels;

			}

			int stylePadding = style.getCornerCurve() + strokeWidth;
			int heightAdjustment = (stylePadding + cornerRadiusPx * 2) * 2;
			int adjustedHeight = parentHeight - heightAdjustment;
			int applicationSetMaxHeight = style.getMaxHeight()
					- heightAdjustment;
			if (applicationSetMaxHeight <= 0
					|| applicationSetMaxHeight >= adjustedHeight) {
				return adjustedHeight;
			}
			return applicationSetMaxHeight;
		}

		/**
		 * Simple call to get the metrics for the existing device screen. These
		 * metrics include width and height.
		 * 
		 * @return a DisplayMetrics object for the current screen/display based
		 *         on the application context
		 */
		private DisplayMetrics getScreenMetrics() {
			WindowManager windowManager = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			return metrics;
		}

		private void measureContent(int parentWidth, int parentHeight) {
			// measure the content view with the given sizes as upper limits
			if (contentView != null) {
				// AT_MOST lets the content stay smaller than the available size while capping it
				// there.
				int widthSpec = MeasureSpec.makeMeasureSpec(parentWidth,
						MeasureSpec.AT_MOST);
				int heightSpec = MeasureSpec.makeMeasureSpec(parentHeight,
						MeasureSpec.AT_MOST);

				contentView.measure(widthSpec, heightSpec);
			}
		}

		/**
		 * Reposition the internal contents of the callout within it's own frame
		 * when the bounding box exceeds the viewable area. Only applies to a
		 * floating anchor.
		 */
		boolean adjustForScreenBounds() {
			boolean refreshApplied = false;
			// Does nothing until the map is loaded and a screen position is known.
			if (mapView.isLoaded() && screenAnchor != null) {
				// create a Rect that has left, right (top, bottom) relative to
				// an anchor point of (0,0) based on the anchor's relation to
				// the bounding rect of the callout.
				if (style.getAnchor() == ANCHOR_POSITION_FLOATING) {
					// make sure that the current path has been built
					if (backgroundPath == null) {
						buildBackgroundPath();
					}

					// now, get a rect that represents the callout's bounds
					// relative to the anchor point
					Rect callout = getAnchorRect();

					// Determine if the new x- or y-position would move a side
					// of the callout off the visible part of the map.
					if ((this.screenAnchor.getX() + callout.right) > mapView.viewWidth) {
						// it'll be off the right side of the screen,
						// try choosing the anchor on the left side of the
						// callout
						refreshApplied = flipAnchor(ANCHOR_POSITION_SIDE_RIGHT,
								callout);
					} else if ((this.screenAnchor.getX() + callout.left) < 0) {
						// it'll be off the left side of the screen, try anchor
						// to the right side of the callout
						refreshApplied = flipAnchor(ANCHOR_POSITION_SIDE_LEFT,
								callout);
					}

					// the above changed the anchor point on horizontal plane
					// relative to content view based on the location of the
					// mapview anchor point. It contains no screen size
					// information.
					if ((this.screenAnchor.getY() + callout.bottom) > mapView.viewHeight) {
						// The vertical check uses the rect from before any horizontal flip, but
						// reads the anchor value that flip may have changed. Its result replaces
						// refreshApplied.
						refreshApplied = flipAnchor(ANCHOR_POSITION_SIDE_BOTTOM,
								callout);
					} else if ((this.screenAnchor.getY() + callout.top) < 0) {
						refreshApplied = flipAnchor(
								ANCHOR_POSITION_SIDE_TOP, callout);
					}

					// A changed anchor changes the arrow and offsets, so the callout is rebuilt
					// and laid out again.
					if (refreshApplied) {
						refresh2();
					}
				}
			}
			return refreshApplied;
		}

		// get the callout's bounds relative to the anchor point
		Rect getAnchorRect() {
			Rect result = new Rect();
			// The rect is relative to the arrow tip. For example, UPPER_MIDDLE with bounds 200 by
			// 100 gives (-100, 0, 100, 100). Any value outside 0–7 returns an empty rect.
			switch (style.getAnchorValue()) {
			case ANCHOR_POSITION_UPPER_LEFT_CORNER:
				result = new Rect(0, 0, (int) bounds.width(),
						(int) bounds.height());
				break;
			case ANCHOR_POSITION_UPPER_MIDDLE:
				result = new Rect(-(int) bounds.width() / 2, 0,
						(int) bounds.width() / 2, (int) bounds.height());
				break;
			case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
				result = new Rect(-(int) bounds.width(), 0, 0,
						(int) bounds.height());
				break;
			case ANCHOR_POSITION_RIGHT_MIDDLE:
				result = new Rect(-(int) bounds.width(),
						-(int) bounds.height() / 2, 0,
						(int) (bounds.height() / 2));
				break;
			case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
				result = new Rect(-(int) bounds.width(), -(int) bounds.height(),
						0, 0);
				break;
			case ANCHOR_POSITION_LOWER_MIDDLE:
				result = new Rect(-(int) bounds.width() / 2,
						-(int) bounds.height(), (int) bounds.width() / 2, 0);
				break;
			case ANCHOR_POSITION_LOWER_LEFT_CORNER:
				result = new Rect(0, -(int) bounds.height(),
						(int) bounds.width(), 0);
				break;
			case ANCHOR_POSITION_LEFT_MIDDLE:
				result = new Rect(0, -(int) bounds.height() / 2,
						(int) bounds.width(), (int) (bounds.height() / 2));
			default:
				break;
			}
			return result;
		}

		/**
		 * automatically choose an alternate anchor point when the default or
		 * selected point wouldn't allow the entire callout view to be visible
		 * on the map.
		 *
		 * @param side
		 *            the side of the callout that's probably off screen
		 * @param rect
		 *            the callout's bounds relative to the anchor point.
		 * @return true if the anchor position has been changed
		 */
		private boolean flipAnchor(int side, Rect rect) {
			boolean refreshApplied = false;
			// A callout no larger than half the map in a direction always flips in that direction.
			// A larger one flips only when its tip is past the threshold below. For example, on a
			// map 900 high a callout 300 high always flips.
			boolean mustFlipHorizontal = rect.width() <= mapView.viewWidth / 2;
			boolean mustFlipVertical = rect.height() <= mapView.viewHeight / 2;

			switch (side) {
			case ANCHOR_POSITION_SIDE_BOTTOM:
				// the bottom is off screen, try to move the callout up
				switch (style.getAnchorValue()) {
				case ANCHOR_POSITION_UPPER_LEFT_CORNER:
					// Thresholds are thirds or halves of the map size, with the multiplication
					// done before the integer division. For example, 900 * 2 / 3 = 600.
					if (mustFlipVertical
							|| screenAnchor.getY() > mapView.viewHeight / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_UPPER_MIDDLE:
					if (mustFlipVertical
							|| screenAnchor.getY() > mapView.viewHeight / 2) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
					if (mustFlipVertical
							|| screenAnchor.getY() > mapView.viewHeight / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_RIGHT_MIDDLE:
					if (mustFlipVertical
							|| screenAnchor.getY() > mapView.viewHeight * 2 / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LOWER_RIGHT_CORNER);
						break;
					}
					break;
				case ANCHOR_POSITION_LEFT_MIDDLE:
					if (mustFlipVertical
							|| screenAnchor.getY() > mapView.viewHeight * 2 / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LOWER_LEFT_CORNER);
						break;
					}
					break;
				default:
					break;

				}
				break;
			case ANCHOR_POSITION_SIDE_TOP:
				// If top is offscreen and the callout was anchored anywhere on
				// the bottom of the callout, try to switch sides by moving to
				// the top
				switch (style.getAnchorValue()) {
				case ANCHOR_POSITION_LOWER_MIDDLE:
					if (mustFlipVertical
							|| screenAnchor.getY() < mapView.viewHeight / 2) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
					if (mustFlipVertical
							|| screenAnchor.getY() < mapView.viewHeight
									* 2 / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_LOWER_LEFT_CORNER:
					if (mustFlipVertical
							|| screenAnchor.getY() < mapView.viewHeight
									* 2 / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_RIGHT_MIDDLE:
					if (mustFlipVertical
							|| screenAnchor.getY() < mapView.viewHeight / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_UPPER_RIGHT_CORNER);
						break;
					}
					break;
				case ANCHOR_POSITION_LEFT_MIDDLE:
					// top left corner
					if (mustFlipVertical
							|| screenAnchor.getY() < mapView.viewHeight / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_UPPER_LEFT_CORNER);
						break;
					}
					break;
				default:
					break;
				}
				break;
			case ANCHOR_POSITION_SIDE_LEFT:
				switch (style.getAnchorValue()) {
				case ANCHOR_POSITION_UPPER_MIDDLE:
					// top middle
					if (mustFlipHorizontal
							|| screenAnchor.getX() < mapView.viewWidth / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_UPPER_LEFT_CORNER);
						break;
					}
					break;
				case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
					// top right corner
					if (mustFlipHorizontal
							|| screenAnchor.getX() < mapView.viewWidth * 2
									/ 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_RIGHT_MIDDLE:
					// middle right
					if (mustFlipHorizontal
							|| screenAnchor.getX() < mapView.viewWidth * 1
									/ 2) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
					// bottom right corner is 4
					if (mustFlipHorizontal
							|| screenAnchor.getX() < mapView.viewWidth * 2
									/ 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_LOWER_MIDDLE:
					// bottom middle
					if (mustFlipHorizontal
							|| screenAnchor.getX() < mapView.viewWidth / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LOWER_LEFT_CORNER);
						break;
					}
					break;
				default:
					break;
				}
				break;

			case ANCHOR_POSITION_SIDE_RIGHT:
				switch (style.getAnchorValue()) {
				case ANCHOR_POSITION_UPPER_LEFT_CORNER:
					if (mustFlipHorizontal
							|| screenAnchor.getX() > mapView.viewWidth / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_UPPER_MIDDLE:
					if (mustFlipHorizontal
							|| screenAnchor.getX() > mapView.viewWidth * 2 / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_UPPER_RIGHT_CORNER);
						break;
					}
					break;
				case ANCHOR_POSITION_LOWER_MIDDLE:
					if (mustFlipHorizontal
							|| screenAnchor.getX() > mapView.viewWidth * 2 / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LOWER_RIGHT_CORNER);
						break;
					}
					break;
				case ANCHOR_POSITION_LOWER_LEFT_CORNER:
					if (mustFlipHorizontal
							|| screenAnchor.getX() > mapView.viewWidth / 3) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
						break;
					}
					break;
				case ANCHOR_POSITION_LEFT_MIDDLE:
					// middle left
					if (mustFlipHorizontal
							|| screenAnchor.getX() > mapView.viewWidth * 1 / 2) {
						refreshApplied = applyAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
						break;
					}
					break;
				default:
					break;
				}
				break;

			default:
				break;
			}

			return refreshApplied;
		}

		// change the callout anchor position.
		private boolean applyAnchor(int anchor) {
			// This always reports a change, even when the anchor value is already the same.
			style.setAnchorValue(anchor);
			return true;
		}

		/**
		 * Get the callout location in map coordinates
		 */
		public Point getAnchorCoordinates() {
			// A copy is returned so callers cannot alter the stored anchor.
			return (Point) this.anchorPoint.copy();
		}

		int[] getOffsetPx() {
			return new int[] { (int) offsetPx.getX(), (int) offsetPx.getY() };
		}

		int[] getOffsetDp2() {
			// For example, 5 px at density 1.5 is 3.33 dp. Adding 0.5 gives 3.83, which truncates
			// to 3.
			double xFloat = offsetPx.getX() / density;
			double yFloat = offsetPx.getY() / density;

			// calculate a rounded value
			xFloat = xFloat + Integer.signum((int) xFloat) * 0.5;
			yFloat = yFloat + Integer.signum((int) yFloat) * 0.5;

			return new int[] { (int) xFloat, (int) yFloat };

		}

		void setOffsetPx(int x, int y) {
			offsetPx = new Point(x, y);
		}

		void setOffsetDp2(int dpOffSetX, int dpOffsetY) {
			// Rounds half away from zero. For example, 3 dp at density 1.5 is 4.5, plus 0.5 gives
			// 5 px. -3 dp gives -4.5 minus 0.5, which is -5 px.
			double xVal = ((dpOffSetX * density));
			double yVal = ((dpOffsetY * density));
			// round it up with normalization of sign value
			int xOffset = (int) (xVal + (Integer.signum(dpOffSetX) * 0.5));
			int yOffset = (int) (yVal + (Integer.signum(dpOffsetY) * 0.5));
			setOffsetPx(xOffset, yOffset);
		}

		/**
		 * Show the callout view instantly at its stored anchor point.
		 */
		public void showAtStored() {

			showAtPoint(anchorPoint);

		}

		public void showAtPoint(Point location) {
			showAt(location, this.contentView, false);

		}

		public void showAt(Point location, View v, boolean quietShow) {
			// A null location leaves the stored anchor, content and visibility untouched.
			if (location != null) {
				setCoordinates2(location);

				this.contentView = v;
				updateLayoutDirection();
				// The content view is stored above in every case. Visibility, content posting and
				// the screen bounds check happen only when this condition holds.
				if (quietShow || mapView.deferIfAnimating()) {
					// mark the callout as pending and make it visible on the
					// UI thread
					pendingShow = true;
					// Set before posting, so isShowing2 reports true until the message sets the
					// view visible.
					handler.sendEmptyMessage(MODE_ONE);
					// update content, invalidate as well
					this.setContent2(v);
					// then keep a floating callout within the visible map
					adjustForScreenBounds();
				}
			}
		}

		/**
		 * Show the callout view and show an animation of the callout growing
		 * from a point to the full view. Due to the animation, during the
		 * animation's execution period, the view size and offset will be
		 * inconsistent with the final view size and offset.
		 * <p>
		 * Note that callouts with a floating anchor point will shift to
		 * accommodate their content. The animation will not carry through any
		 * motion as a result of shifting.
		 */
		public void animatedShowAt(Point location, View contentView,
				boolean showImmediate) {
			// only animate if the view is loaded
			if (mapView.isLoaded()) {
				// set the callout content and position
				// always make sure the content and location is set, even before
				// attempting to show it
				showAt(location, contentView, showImmediate);
				// measure the content to make sure that its dimensions reflect
				// the full state of the available content
				measureContent(computeAvailableWidth(),
						computeAvailableHeight());
				// make sure that the measured content is applied to the
				// background image upon showing
				buildBackgroundPath();
				// perform animation
				Animation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
						arrowCenter.x, arrowCenter.y);
				// The pivot comes from arrowCenter. The measureContent and buildBackgroundPath
				// calls above recomputed it for the new content, so the callout grows out of the
				// arrow tip. When the map is not loaded, nothing is stored or shown.
				scaleAnimation.setDuration(ANIMATION_DURATION_MS);
				startAnimation(scaleAnimation);
			}
		}

		void reshow() {
			if (animatedShowing) {
				// Passes true so the callout is made visible again through the posted message,
				// whatever state it was in.
				animatedShowAt(anchorPoint, contentView, true);
			} else {
				showAt(anchorPoint, contentView, true);
			}
		}

		/**
		 * Hide the callout view instantly.
		 */
		public void hideNow() {
			// Only a visible callout is hidden and refreshed. Calls on a hidden or pending callout
			// change nothing.
			if (this.getVisibility() == View.VISIBLE) {
				this.setVisibility(View.GONE);
				refresh2();
			}
		}

		/**
		 * Hide the callout view with a shrinking animation which ranges from
		 * full view to a point.
		 */
		public void animatedHide2() {
			if (mapView.isLoaded()) {
				// Shrinks toward the arrow tip, the same pivot used by animatedShowAt.
				Animation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
						arrowCenter.x, arrowCenter.y);
				scaleAnimation.setDuration(ANIMATION_DURATION_MS);
				startAnimation(scaleAnimation);
				scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// A ScaleAnimation restores the view when it ends, so the view must be set
						// to GONE here to keep it hidden.
						hideNow();
					}
				});
			}
		}

		/**
		 * Move the callout to the specified location.
		 * 
		 * @param mapPoint
		 *            The new location of the callout anchorPoint.
		 * @see CalloutStyle
		 */
		void move2(Point mapPoint) {
			setCoordinates2(mapPoint);
			refresh2();
		}

		/**
		 * Return the style object for the callout. Use this object to retrieve
		 * the configured style the callout is using.
		 * 
		 * @return The style of the callout as a {@link com.esri.android.map.CalloutStyle} object.
		 * @see CalloutStyle
		 */
		public CalloutStyle getStyle3() {
			return style;
		}

		/**
		 * Set the callout style with a resource id. The method reads the
		 * "calloutViewStyle" element of the XML resource to populate the
		 * parameters of a new CalloutStyle object. A resource id of -1 applies
		 * the default style.
		 */
		public void setStyleRes(int resourceId) {

			// -1 selects the default style without reading any resource.
			if (resourceId != NO_STYLE_RES) {
				XmlResourceParser parser = this.getContext().getResources()
						.getXml(resourceId);
				try {

					// Skips events until the calloutViewStyle start tag or the end of the document,
					// because asAttributeSet reads the attributes of the current tag.
					while ((parser.getEventType() != XmlPullParser.END_DOCUMENT)
							&& ((parser.getEventType() != XmlPullParser.START_TAG) || (!parser
							.getName().equals("calloutViewStyle")))) {
						parser.next();
					}
				} catch (XmlPullParserException e) {
					// Parse errors are only printed. The style is then built from wherever the
					// parser stopped.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				AttributeSet calloutStyleAttributes = Xml
						.asAttributeSet(parser);
				// now apply it to the style.
				setStyle3(new CalloutStyle(this.getContext(),
						calloutStyleAttributes));
				// Closed only after the style is built, since the attribute set reads from the
				// parser.
				parser.close();
			} else {
				// else, no style res specified
				setStyle3(new CalloutStyle(this.getContext()));
			}
		}

		/**
		 * Apply a style built from the given attribute set.
		 */
		public void applyStyleAttributes(AttributeSet set) {
			setStyle3(new CalloutStyle(this.getContext(), set));
		}

		/**
		 * Set the style for the callout. A null style keeps the current style;
		 * the callout is refreshed in either case.
		 */
		public void setStyle3(CalloutStyle newStyle) {
			// A null style keeps the current one, but the callout is still refreshed.
			if (newStyle != null) {
				this.style = newStyle;
			}
			// repaint with the new style
			refresh2();
		}

		/**
		 * Update the anchor coordinates for the callout. The callout is not
		 * moved or updated.
		 */
		public void setCoordinates2(Point mapPoint) {
			// store a copy of the incoming anchor point. This copy is used to
			// ensure that neither the anchor point or the original Point object
			// can be modified.

			anchorPoint = (Point) mapPoint.copy();

			// get the callout location is screen coordinates
			screenAnchor = mapView.toScreenPoint(mapPoint);
		}

		/**
		 * Set a new content view for the callout. Whatever this view is, it
		 * should have its own background so that it is readable over a map.
		 * Since Callout is a non-focusable container, its own content should
		 * support any touch events.
		 *
		 * The bounding box size of the callout is not determined until the
		 * content view is measured. This measurement period occurs after the
		 * results of setContent are returned to the caller. That is, when
		 * setContent is called, the handler's message queue is leveraged to
		 * trigger the proper timing of things.
		 * 
		 * @param content
		 *            The content view for the callout.
		 */
		public void setContent2(View content) {
			this.contentView = content;
			updateLayoutDirection();
			// call asynch event to instantiate new content on the UI thread
			Message msg = this.handler.obtainMessage(MODE_DEFAULT);
			// The content is attached to the frame on the handler's thread, after this call
			// returns. Until then, contentView and the displayed child can differ.
			msg.obj = content;
			msg.sendToTarget();
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		private void updateLayoutDirection() {
			if (this.contentView != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					this.contentView
							.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
				}
			}
		}

		/* package-private */void setContentAndInvalidate(View content) {
			// A null content leaves the previous child in the frame and keeps the stored sizes,
			// but the layout is still invalidated.
			if (content != null) {
				contentFrame.setContentView(content);
				// flush measured dimensions that would prevent calling
				// measureContent in onMeasure
				// so that the next layout and measure pass the new content view
				// will be measured
				lastMeasuredWidth = -1;
				lastMeasuredHeight = -1;
			}
			invalidateLayout();
		}

		/**
		 * The screen location relative to the MapView might have changed. Reset
		 * from its stored coordinates, and trigger a re-layout
		 */
		protected void refreshScreenPosition() {
			if (mapView.isLoaded() && screenAnchor != null) {
				// The screen point is recomputed only after a first one exists. Otherwise onLayout
				// and draw compute it once the map is loaded.
				screenAnchor = mapView.toScreenPoint(anchorPoint);
			}
			requestLayout();
		}

		/**
		 * Indicates whether the callout is visible or pending to be shown.
		 * There is a possibility that isShown() still reports false between
		 * requesting the callout to show and the completion of setting it to
		 * visible, so a pending show counts as showing.
		 * 
		 * @return {@code true} if the Callout is visible, and to {@code false}
		 *         otherwise.
		 */
		public boolean isShowing2() {
			return pendingShow ? true : this.isShown();
		}

		/**
		 * Refresh the callout view. Forces the Callout to repaint itself.
		 */
		public void refresh2() {
			// setting the current content again forces redrawing the callout
			setContent2(contentView);
		} // refresh( )

		/**
		 * Force the mapView and this view to invalidate their drawing, so that
		 * they are redrawn.
		 */
		void invalidateLayout() {
			// Both the map and the callout are laid out again, because the callout's position
			// depends on the map's screen transform.
			mapView.requestLayout();
			mapView.invalidate();
			this.requestLayout();
			this.invalidate((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
		} // invalidateLayout( )

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {

			// The screen point needs a loaded map. Until then it is computed lazily here and in
			// draw.
			if (screenAnchor == null && anchorPoint != null) {
				// the screen location hasn't been computed yet. The mapview
				// must be loaded to get the right screen coordinates.
				if (mapView.isLoaded()) {
					setCoordinates2(anchorPoint);
				}
			}

			// Places the view so the arrow tip lands on screenAnchor, shifted by the user offset.
			// For example, an anchor of (500,300), an arrowCenter of (112,0) and a zero offset
			// place the view at x 388, y 300.
			if (screenAnchor == null) {
				super.onLayout(changed, left, top, right, bottom);
			} else {
				// determine the screen location of the arrow tip
				int viewX = (int) (screenAnchor.getX() - arrowCenter.x - offsetPx
						.getX());
				int viewY = (int) (screenAnchor.getY() - arrowCenter.y - offsetPx
						.getY());
				// apply the displacement needed to move the view by the x and y
				// locations above
				this.offsetLeftAndRight(viewX);
				this.offsetTopAndBottom(viewY);
				super.onLayout(true, viewX, viewY, viewX + right, viewY + bottom);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			if (screenAnchor == null && anchorPoint != null) {
				// the screen location hasn't been computed yet. The mapview
				// must be loaded to get the right screen coordinates.
				if (mapView.isLoaded()) {
					setCoordinates2(anchorPoint);
				}
			}

			// Nothing is drawn while the view is hidden, unanchored or the map is not loaded.
			if (this.isShown() && screenAnchor != null) {
				if (mapView.isLoaded()) {

					// re-order the children so the callout is on TOP of the
					// stack and receives the events.
					this.bringToFront();
					super.draw(canvas);

				}
			}

		}

		/**
		 * the backing for the drawable that the callout parent uses to draw the
		 * arrow and body. The backgrounddrawable uses it's bound set from the
		 * parent wrapper class to construct itself
		 * 
		 */
		private class CalloutBackground extends ShapeDrawable {
			int strokeColor = Color.TRANSPARENT;

			public CalloutBackground(Shape s) {
				super(s);
			}

			@Override
			protected void onDraw(Shape shape, Canvas canvas, Paint paint) {

				// draw first as background
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);

				// The shape is filled first, then stroked with the same paint, so the outline sits
				// over the fill edge.
				shape.draw(canvas, paint);
				// stroke appearance

				int previousColor = paint.getColor();
				// A transparent stroke color means the outline uses the fill color.
				int useColor = (strokeColor == Color.TRANSPARENT) ? paint
						.getColor() : strokeColor;
				paint.setColor(useColor);
				paint.setStyle(Paint.Style.STROKE);

				shape.draw(canvas, paint);
				// Restores the fill color, including its alpha, so the next fill does not use the
				// stroke color.
				paint.setColor(previousColor);

				// restore the original color parameters.
			}

			public void setStrokeColor(int calloutFrameColor) {
				strokeColor = calloutFrameColor;
			}
		}

		private class CalloutContentFrame extends FrameLayout {
			private FrameLayout contentHolder;
			private int insetRight = 0;

			private int insetBottom = 0;

			public CalloutContentFrame(Context context) {
				super(context);
				contentHolder = new FrameLayout(context);
				this.addView(contentHolder);
			}

			public void setCalloutPadding(int callOutPadding) {
				contentHolder.setPadding(callOutPadding, callOutPadding,
						callOutPadding, callOutPadding);
			}

			public void setContentView(View contentView) {
				contentHolder.removeAllViews();
				// The content keeps its own size inside the padded holder. The holder's padding is
				// set in onMeasure.
				contentHolder.addView(contentView, new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
			}

			public void setContentOffset(int callOutOffsetX, int callOutOffsetY) {
				// Translation moves the content past the arrow on the top or left without changing
				// its measured size.
				contentHolder.setTranslationX(callOutOffsetX);
				contentHolder.setTranslationY(callOutOffsetY);
			}

			public void setContentInsets(int xInset, int yInset) {
				insetRight = xInset;
				insetBottom = yInset;
			}

			public void setMeasuredSize(int measuredWidth, int measuredHeight) {
				// Overrides the frame's measured size with the background path bounds that the
				// outer onMeasure computed.
				setMeasuredDimension(measuredWidth, measuredHeight);
			}

			@Override
			protected void onLayout(boolean changed, int left, int top,
					int right, int bottom) {
				// make sure to inset the right and bottom eges so that the
				// content isn't overdrawn against the container
				contentHolder.layout(left, top, right - insetRight, bottom
						- insetBottom);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// consume touches unless they should pass to the MapView
				return !passTouchEvents;
			}
		}
	}

	/**
	 * Return the coordinates of this callout as an (x, y) pair as a Point.
	 * 
	 * @return The coordinates of this callout as an (x, y) pair.
	 */
	public Point getCoordinates() {
		return calloutView.getAnchorCoordinates();
	}

	/**
	 * Return the maximum width of the callout in pixels.
	 */
	public int getMaxWidth() {
		return calloutView.style.getMaxWidth();
	}

	/**
	 * Return the maximum width of the callout in device-independent pixels.
	 */
	public int getMaxWidthDp() {
		return calloutView.style.getMaxWidthDp(calloutView.getContext());
	}

	/**
	 * Return the maximum height in pixels.
	 */
	public int getMaxHeight() {
		return calloutView.style.getMaxHeight();
	}

	/**
	 * Return the maximum height in device-independent pixels.
	 */
	public int getMaxHeightDp() {
		return calloutView.style.getMaxHeightDp(calloutView.getContext());
	}

	/**
	 * Return the calloutOffset values as an array (x, y) of Ints. This method
	 * supplies numbers as px size.
	 */
	public int[] getOffset() {
		return calloutView.getOffsetPx();
	}

	/**
	 * Return the integer offset values as an array (x, y). This method supplies
	 * numbers as device-independent pixel size for Android.
	 */
	public int[] getOffsetDp() {
		return calloutView.getOffsetDp2();
	}

	/**
	 * Return the {@link CalloutStyle} for the callout.
	 * 
	 * @return The {@link CalloutStyle} for the callout.
	 */
	public CalloutStyle getStyle() {
		return calloutView.getStyle3();
	}

	/**
	 * Set the anchoring (offset) point for the callout. This can optionally
	 * specify an arbitrary offset so that some edge of the callout is moved to
	 * the point or so that an arbitrary point is placed there.
	 *
	 * @param x
	 *            The x portion of the offset.
	 * @param y
	 *            The y portion of the offset.
	 */
	public void setOffset(int x, int y) {
		calloutView.setOffsetPx(x,  y);
	}

	/**
	 * Set the anchoring point for the callout. This can optionally specify an arbitrary offset
	 * so that some edge of the callout is moved to the point or so that an arbitrary point is placed there.
	 *
	 * @param x
	 *            The x portion of the offset.
	 * @param y
	 *            The y portion of the offset.
	 */
	public void setOffsetDp(int x, int y) {
		calloutView.setOffsetDp2(x, y);
	}

	/**
	 * Set the max width for the callout in pixels. The incoming values are
	 * applied without scaling to the device metrics, and may not be
	 * appropriate for dense displays.
	 * 
	 * @param maxWidth
	 *            The maximum width for the callout as an integer
	 */
	public void setMaxWidth(int maxWidth) {
		calloutView.style.setMaxWidth(maxWidth);
	}

	/**
	 * Set the max width for the callout in device-independent pixels.
	 * 
	 * @param maxWidth
	 *            The maximum width for the callout as an integer.
	 */
	public void setMaxWidthDp(int maxWidth) {
		calloutView.style.setMaxWidthDp(maxWidth, calloutView.getContext());
	}

	/**
	 * Set the max height for the callout in pixels. The incoming values are
	 * applied without scaling to the device metrics, and may not be
	 * appropriate for dense displays.
	 * 
	 * @param maxHeight
	 *            The maximum height for the callout as an integer.
	 */
	public void setMaxHeight(int maxHeight) {
		calloutView.style.setMaxHeight(maxHeight);
	}

	/**
	 * Set the max height for the callout in device-independent pixels.
	 * 
	 * @param maxHeight
	 *            The maximum height for the callout as an integer.
	 */
	public void setMaxHeightDp(int maxHeight) {
		calloutView.style.setMaxHeightDp(maxHeight, calloutView.getContext());
	}

	/**
	 * Show the callout. Note that creating a Callout doesn't automatically show
	 * it; it must be shown through this method call.
	 */
	public void show() {
		// The flag is set after the show, so a later reposition() repeats a non-animated show.
		calloutView.showAtStored();
		animatedShowing = false;
	}

	/**
	 * Show the callout with a geographic point such as a map point.
	 * 
	 * @param geoPoint
	 *            The geographic point coordinates.
	 */
	public void show(Point geoPoint) {
		calloutView.showAtPoint(geoPoint);
		animatedShowing = false;
	}

	/**
	 * Show the specified content and move the specified point.
	 * 
	 * @param geoPoint
	 *            The point which the callout points to.
	 * @param contentView
	 *            The content of the callout.
	 */
	public void show(Point geoPoint, View contentView) {
		calloutView.showAt(geoPoint, contentView, false);
		animatedShowing = false;
	}

	/**
	 * Show the specified content and move the specified point via an animation.
	 * 
	 * @param geoPoint
	 *            The point which the callout points to.
	 * @param contentView
	 *            The content of the callout.
	 */
	public void animatedShow(Point geoPoint, View contentView) {
		calloutView.animatedShowAt(geoPoint, contentView, false);
		// Later repositions replay the animation, since reshow checks this flag.
		animatedShowing = true;
	}

	/**
	 * Hide the callout.
	 */
	public void hide() {
		calloutView.hideNow();
	}

	void reposition() {
		// Shows the callout again at its stored anchor, animated or not according to the last show
		// call.
		calloutView.reshow();
	}

	/**
	 * Hide the callout with an animation.
	 */
	public void animatedHide() {
		calloutView.animatedHide2();
	}

	/**
	 * Move the callout to a location. The callout will not move smoothly but
	 * rather instantly.
	 * 
	 * @param geoPoint
	 *            A geographic point representing the new location.
	 */
	public void move(Point geoPoint) {
		calloutView.move2(geoPoint);
	}

	/**
	 * Sets the callout style from the style resource.
	 * 
	 * @param resourceId
	 *            The resource ID that defines the custom style.
	 */
	public void setStyle(int resourceId) {
		calloutView.setStyleRes(resourceId);
	}

	/**
	 * Set the callout style from an {@link android.util.AttributeSet} object.
	 * This is used to support XML attribute definitions of the callout style
	 * instead of resource identifiers.
	 **/
	void applyStyleAttributes(AttributeSet set) {
		calloutView.applyStyleAttributes(set);
	}

	/**
	 * Sets the callout style.
	 * 
	 * @param newStyle
	 *            The style to assign as a CalloutStyle object.
	 */
	public void setStyle(CalloutStyle newStyle) {
		calloutView.setStyle3(newStyle);

	}

	/**
	 * Set the coordinate location of the callout. Does not move or update the
	 * callout.
	 * 
	 * @param geoPoint
	 *            {@link com.esri.core.geometry.Point} representing the new
	 *            callout location.
	 */
	public void setCoordinates(Point geoPoint) {
		calloutView.setCoordinates2(geoPoint);
	}

	/**
	 * Set the callout to have a new View. By default, there is no content in
	 * the callout.
	 * 
	 * 
	 * @param contentView
	 *            A user-created view object. Any View can be used.
	 */
	public void setContent(View contentView) {
		calloutView.setContent2(contentView);
	}

	/**
	 * Control whether touch events on the callout are passed through to the
	 * underlying MapView.
	 * 
	 * @param passTouchEventsToMapView
	 *            true to let touch events pass to the underlying MapView,
	 *            false to have the callout consume them.
	 */
	public void setPassTouchEventsToMapView(boolean passTouchEventsToMapView) {
		passTouchEvents = passTouchEventsToMapView;
	}

	/**
	 * Return the value controlling how events are passed to the MapView.
	 */
	public boolean isPassTouchEventsToMapView() {
		return passTouchEvents;
	}

	/**
	 * Return true if the callout is visible.
	 */
	public boolean isShowing() {
		return calloutView.isShowing2();
	}

	/**
	 * Refresh the callout's content. This method repaints the callout's content
	 * according to the new map position or scale.
	 */
	public void refresh() {
		calloutView.refresh2();

	}

}
