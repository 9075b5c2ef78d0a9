package com.esri.android.map;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class to anchor multiple callout windows on screen.
 */
@Deprecated
public class CalloutPopupWindow {

  enum ANCHOR {
    /**
     * This enumerated type contains values that position a callout with respect
     * to the map location.
     */
    UPPER_LEFT_CORNER,
    UPPER_MIDDLE,
    UPPER_RIGHT_CORNER,
    RIGHT_MIDDLE,
    LOWER_RIGHT_CORNER,
    LOWER_MIDDLE,
    LOWER_LEFT_CORNER,
    LEFT_MIDDLE,
    FLOATING;

    /**
     * Arrow depth in pixels, measured from the popup edge to the arrow tip. All padding, inner
     * bounds and arrow points below are derived from it.
     */
    static final int ARROW_LENGTH = 20;

    // 1.0471975511965976 rad = 60 degrees
    static final float ARROW_HALF_WIDTH = (float) (ARROW_LENGTH / Math
        .sin(1.0471975511965976)) / 2;

    // 0.7853981633974483 rad = 45 degrees
    static final float CORNER_OFFSET = ARROW_LENGTH
        + (float) (2 * ARROW_HALF_WIDTH * Math.sin(0.7853981633974483));

    /**
     * Maps the integer anchor from a style or setAnchor to a constant. The indices follow
     * declaration order, so reordering the enum must keep this switch in step. Any index outside
     * 0..8 falls back to LOWER_LEFT_CORNER rather than failing.
     */
    static ANCHOR fromIndex(int ordinal) {
      ANCHOR a;
      switch (ordinal) {
      case 0:
        a = UPPER_LEFT_CORNER;
        break;
      case 1:
        a = UPPER_MIDDLE;
        break;
      case 2:
        a = UPPER_RIGHT_CORNER;
        break;
      case 3:
        a = RIGHT_MIDDLE;
        break;
      case 4:
        a = LOWER_RIGHT_CORNER;
        break;
      case 5:
        a = LOWER_MIDDLE;
        break;
      case 6:
        a = LOWER_LEFT_CORNER;
        break;
      case 7:
        a = LEFT_MIDDLE;
        break;
      case 8:
        a = FLOATING;
        break;
      default:
        a = LOWER_LEFT_CORNER;
        break;
      }
      return a;
    }

    /**
     * Returns margins {left, top, right, bottom} that reserve room for the arrow on the side(s) it
     * points from. For example, LEFT_MIDDLE gives {20, 10, 0, 10}. FLOATING reserves nothing. A
     * shape never holds it as its anchor, because setAnchorState replaces it with LOWER_MIDDLE.
     */
    private int[] getPadding() {
      int[] padding = new int[4];
      switch (this) {
      case LEFT_MIDDLE:
        padding[0] = ARROW_LENGTH;
        padding[1] = ARROW_LENGTH / 2;
        padding[3] = ARROW_LENGTH / 2;
        break;
      case RIGHT_MIDDLE:
        padding[1] = ARROW_LENGTH / 2;
        padding[2] = ARROW_LENGTH;
        padding[3] = ARROW_LENGTH / 2;
        break;
      case LOWER_MIDDLE:
        padding[3] = ARROW_LENGTH;
        break;
      case UPPER_MIDDLE:
        padding[1] = ARROW_LENGTH;
        break;
      case LOWER_LEFT_CORNER:
        padding[0] = ARROW_LENGTH;
        padding[3] = ARROW_LENGTH;
        break;
      case UPPER_LEFT_CORNER:
        padding[0] = ARROW_LENGTH;
        padding[1] = ARROW_LENGTH;
        break;
      case UPPER_RIGHT_CORNER:
        padding[1] = ARROW_LENGTH;
        padding[2] = ARROW_LENGTH;
        break;
      case LOWER_RIGHT_CORNER:
        padding[2] = ARROW_LENGTH;
        padding[3] = ARROW_LENGTH;
        break;
      default:
        // nothing
      }
      return padding;
    }

    /**
     * Changes anchor based on view size and position. Preferred positions are
     * dependent on current ANCHOR state and popup size.
     * 
     * @param viewWidth
     *          - view width
     * @param viewHeight
     *          - view height
     * @param centerX
     *          - x of the screen position to be anchor at
     * @param centerY
     *          - y of the screen position to be anchor at
     * @param width
     *          - width of the popup view
     * @param height
     *          - height of the popup view
     */
    public final ANCHOR adjust(int viewWidth, int viewHeight, int centerX,
        int centerY, int width, int height) {
      // Anchors not listed in the switch, which means FLOATING, are returned unchanged.
      ANCHOR newState = this;

      // Each case tests the conditions in a fixed order, and the first one that matches wins, so
      // only one flip happens per call. A corner anchor falls back to a middle anchor on the same
      // or an adjacent side. The popup does not jump to the opposite corner in one step.
      switch (this) {
      case LEFT_MIDDLE:
        // The popup would extend past the right edge of the view, so the arrow moves to the right
        // side and the body opens leftward.
        if (centerX + width > viewWidth)
          newState = RIGHT_MIDDLE;
        else if ((centerY + height / 2) > viewHeight)
          newState = LOWER_LEFT_CORNER;
        else if (centerY < (height / 2))
          newState = UPPER_LEFT_CORNER;
        break;
      case RIGHT_MIDDLE:
        if (centerX < width)
          newState = LEFT_MIDDLE;
        else if ((centerY + height / 2) > viewHeight)
          newState = LOWER_RIGHT_CORNER;
        else if (centerY < (height / 2))
          newState = UPPER_RIGHT_CORNER;
        break;
      case LOWER_MIDDLE:
        // A bottom-centred popup spans centerX ± width/2. For example, width 200 at centerX 80
        // starts at -20, so it switches to a left corner and grows to the right.
        if (centerX < width / 2)
          newState = LOWER_LEFT_CORNER;
        else if ((centerX + width / 2) > viewWidth)
          newState = LOWER_RIGHT_CORNER;
        else if (centerY < height)
          newState = UPPER_MIDDLE;
        break;
      case UPPER_MIDDLE:
        if (centerX < width / 2)
          newState = UPPER_LEFT_CORNER;
        else if ((centerX + width / 2) > viewWidth)
          newState = UPPER_RIGHT_CORNER;
        else if (centerY + height > viewHeight)
          newState = LOWER_MIDDLE;
        break;
      case LOWER_LEFT_CORNER:
        if (centerX + width > viewWidth)
          newState = LOWER_MIDDLE;
        else if (centerY < height)
          newState = LEFT_MIDDLE;
        break;
      case LOWER_RIGHT_CORNER:
        if (centerX < width)
          newState = LOWER_MIDDLE;
        else if (centerY < height)
          newState = RIGHT_MIDDLE;
        break;
      case UPPER_LEFT_CORNER:
        if (centerX + width > viewWidth)
          newState = UPPER_MIDDLE;
        else if ((centerY + height) > viewHeight)
          newState = LEFT_MIDDLE;
        break;
      case UPPER_RIGHT_CORNER:
        if (centerX < width)
          newState = UPPER_MIDDLE;
        else if ((centerY + height) > viewHeight)
          newState = RIGHT_MIDDLE;
        break;
      }
      return newState;
    }

    /**
     * Builds an arrow path for current anchor state, i.e. put the tip of the
     * arrow at the corner, middle or edges.
     * 
     * @param outer
     *          - outer bounding box
     * @return the three arrow points as x, y pairs
     */
    private float[] buildArrowPath(Rect outer) {
      // Holds three x,y pairs: base end, tip, other base end. appendArrow walks them from index 4
      // back to index 0, so the order of the two base points sets the direction in which the
      // outline is traced.
      float[] arrowPoints = new float[6];
      int left = outer.left, top = outer.top, right = outer.right, bottom = outer.bottom;

      switch (this) {
      case LEFT_MIDDLE:
        arrowPoints[0] = left + ARROW_LENGTH;
        // The vertical centre is taken from the height alone, without adding top. This relies on
        // the canvas clip bounds starting at y = 0.
        arrowPoints[1] = ((bottom - top) / 2) - ARROW_HALF_WIDTH;
        arrowPoints[2] = 0;
        arrowPoints[3] = (bottom - top) / 2;
        arrowPoints[4] = left + ARROW_LENGTH;
        arrowPoints[5] = ((bottom - top) / 2) + ARROW_HALF_WIDTH;
        break;
      case RIGHT_MIDDLE:
        arrowPoints[0] = right - ARROW_LENGTH;
        arrowPoints[1] = ((bottom - top) / 2) + ARROW_HALF_WIDTH;
        arrowPoints[2] = right;
        arrowPoints[3] = (bottom - top) / 2;
        arrowPoints[4] = right - ARROW_LENGTH;
        arrowPoints[5] = ((bottom - top) / 2) - ARROW_HALF_WIDTH;
        break;
      case LOWER_MIDDLE:
        arrowPoints[0] = ((right - left) / 2) + left - ARROW_HALF_WIDTH;
        arrowPoints[1] = bottom - ARROW_LENGTH;
        arrowPoints[2] = ((right - left) / 2) + left;
        arrowPoints[3] = bottom;
        arrowPoints[4] = left + ((right - left) / 2) + ARROW_HALF_WIDTH;
        arrowPoints[5] = bottom - ARROW_LENGTH;
        break;
      case UPPER_MIDDLE:
        arrowPoints[0] = ((right - left) / 2) + left + ARROW_HALF_WIDTH;
        arrowPoints[1] = top + ARROW_LENGTH;
        arrowPoints[2] = ((right - left) / 2) + left;
        arrowPoints[3] = top;
        arrowPoints[4] = left + ((right - left) / 2) - ARROW_HALF_WIDTH;
        arrowPoints[5] = top + ARROW_LENGTH;
        break;
      case LOWER_LEFT_CORNER:
        arrowPoints[0] = left + ARROW_LENGTH;
        // For a corner anchor, the tip sits exactly on the corner. One base end is ARROW_LENGTH in
        // from one edge, and the other is CORNER_OFFSET in along the adjacent edge, so the arrow
        // leans diagonally.
        arrowPoints[1] = bottom - CORNER_OFFSET;
        arrowPoints[2] = left;
        arrowPoints[3] = bottom;
        arrowPoints[4] = left + CORNER_OFFSET;
        arrowPoints[5] = bottom - ARROW_LENGTH;
        break;
      case UPPER_LEFT_CORNER:
        arrowPoints[0] = left + CORNER_OFFSET;
        arrowPoints[1] = top + ARROW_LENGTH;
        arrowPoints[2] = left;
        arrowPoints[3] = top;
        arrowPoints[4] = left + ARROW_LENGTH;
        arrowPoints[5] = top + CORNER_OFFSET;
        break;
      case UPPER_RIGHT_CORNER:
        arrowPoints[0] = right - ARROW_LENGTH;
        arrowPoints[1] = top + CORNER_OFFSET;
        arrowPoints[2] = right;
        arrowPoints[3] = top;
        arrowPoints[4] = right - CORNER_OFFSET;
        arrowPoints[5] = top + ARROW_LENGTH;
        break;
      case LOWER_RIGHT_CORNER:
        arrowPoints[0] = right - CORNER_OFFSET;
        arrowPoints[1] = bottom - ARROW_LENGTH;
        arrowPoints[2] = right;
        arrowPoints[3] = bottom;
        arrowPoints[4] = right - ARROW_LENGTH;
        arrowPoints[5] = bottom - CORNER_OFFSET;
        break;
      // The LOWER_MIDDLE geometry is repeated here so that an unexpected anchor still produces a
      // valid three-point arrow.
      default:
        arrowPoints[0] = ((right - left) / 2) + left - ARROW_HALF_WIDTH;
        arrowPoints[1] = bottom - ARROW_LENGTH;
        arrowPoints[2] = ((right - left) / 2) + left;
        arrowPoints[3] = bottom;
        arrowPoints[4] = left + ((right - left) / 2) + ARROW_HALF_WIDTH;
        arrowPoints[5] = bottom - ARROW_LENGTH;
      }

      return arrowPoints;
    }

    /*
     * Return the popup bounding box without the arrow area
     */
    private RectF getInnerBounds(Rect outer) {
      // Removes the same strips that getPadding reserves, so the rounded box drawn here lines up
      // with where the content view is laid out.
      RectF inner;
      switch (this) {
      case LEFT_MIDDLE:
        inner = new RectF(outer.left + ARROW_LENGTH, outer.top
            + (ARROW_LENGTH / 2), outer.right, outer.bottom
            - (ARROW_LENGTH / 2));
        break;
      case RIGHT_MIDDLE:
        inner = new RectF(outer.left, outer.top + (ARROW_LENGTH / 2),
            outer.right - ARROW_LENGTH, outer.bottom - (ARROW_LENGTH / 2));
        break;
      case LOWER_MIDDLE:
        inner = new RectF(outer.left, outer.top, outer.right, outer.bottom
            - ARROW_LENGTH);
        break;
      case UPPER_MIDDLE:
        inner = new RectF(outer.left, outer.top + ARROW_LENGTH, outer.right,
            outer.bottom);
        break;
      case LOWER_LEFT_CORNER:
        inner = new RectF(outer.left + ARROW_LENGTH, outer.top, outer.right,
            outer.bottom - ARROW_LENGTH);
        break;
      case UPPER_LEFT_CORNER:
        inner = new RectF(outer.left + ARROW_LENGTH, outer.top + ARROW_LENGTH,
            outer.right, outer.bottom);
        break;
      case UPPER_RIGHT_CORNER:
        inner = new RectF(outer.left, outer.top + ARROW_LENGTH, outer.right
            - ARROW_LENGTH, outer.bottom);
        break;
      case LOWER_RIGHT_CORNER:
        inner = new RectF(outer.left, outer.top, outer.right - ARROW_LENGTH,
            outer.bottom - ARROW_LENGTH);
        break;
      default:
        inner = new RectF(outer.left, outer.top, outer.right, outer.bottom
            - ARROW_LENGTH);
        break;
      }
      return inner;
    }

    /**
     * Returns the shift from the anchored screen point to the popup's top-left corner, so that the
     * arrow tip lands on the point. For example, LOWER_MIDDLE with a 200x100 popup gives {-100,
     * -100}. UPPER_LEFT_CORNER, LEFT_MIDDLE's x component and FLOATING need no shift, because the
     * tip is already at the left or top edge.
     */
    private int[] getArrowOffset(int width, int height) {
      int[] offset;
      switch (this) {
      case LEFT_MIDDLE:
        offset = new int[] { 0, -height / 2 };
        break;
      case RIGHT_MIDDLE:
        offset = new int[] { -width, -height / 2 };
        break;
      case LOWER_MIDDLE:
        offset = new int[] { -width / 2, -height };
        break;
      case UPPER_MIDDLE:
        offset = new int[] { -width / 2, 0 };
        break;
      case LOWER_LEFT_CORNER:
        offset = new int[] { 0, -height };
        break;
      case UPPER_RIGHT_CORNER:
        offset = new int[] { -width, 0 };
        break;
      case LOWER_RIGHT_CORNER:
        offset = new int[] { -width, -height };
        break;
      default:
        offset = new int[] { 0, 0 };
        break;
      }
      return offset;
    }
  }

  /**
   * These values define whether callout must remain inside of parent view or
   * can escape it.
   */
  public static enum MODE {
    /** Callout will be clipped by parent view. Default value */
    CLIP,
    /** Callout will overflow parent view */
    OVERFLOW
  }

  /**
   * Touch radius in pixels used for long-press hit testing and snapping when no positive tolerance
   * was set.
   */
  private static final int DEFAULT_TOLERANCE = 20;

  /**
   * Minimum content padding on every side, so that text stays off the rounded frame.
   */
  private static final int MIN_PADDING = 6;

  private CalloutShape shape;
  private PopupWindow popup;
  private Point coordinates;
  private Point screenPoint;
  private int[] screenLocation = new int[2];
  private RelativeLayout container;
  private MODE mode = MODE.CLIP;
  private int maxWidth;
  private int width;
  private int maxHeight;
  private int height;
  private int offsetX, offsetY;
  private View content;
  private boolean offScreen;

  private GraphicsLayer snappingLayer;
  /**
   * -1 means unset. Lookups fall back to DEFAULT_TOLERANCE whenever this is not positive.
   */
  private int tolerance = -1;
  static final String TAG = CalloutPopupWindow.class.getSimpleName();

  /**
   * Last position passed to showAtLocation. It is -1 until the callout is shown for the first
   * time.
   */
  private int posX = -1, posY = -1;
  /**
   * Once setSize is called, measuring is skipped and the given size is always used.
   */
  private boolean sizeFixed = false;

  /**
   * Registry of callouts that have been shown and not yet hidden, shared by the static touch
   * handlers and by refreshAll. The list is synchronized for single calls, but iterating it is not
   * covered by that lock.
   */
  private static List<CalloutPopupWindow> windows;
  /**
   * The callout currently being dragged, between onLongPress and onDragPointerUp. Only one can be
   * dragged at a time.
   */
  private static CalloutPopupWindow activeWindow;

  static {
    windows = Collections
        .synchronizedList(new ArrayList<CalloutPopupWindow>());
  }

  /**
   * Creates new anchored popup window using default style.
   * 
   * @param view
   *          - popup content
   */
  public CalloutPopupWindow(View view) {
    this(view, MODE.CLIP, null);
  }

  /**
   * Creates new anchored popup window using default style.
   * 
   * @param view
   *          - popup content
   * @param mode
   *          - CLIP makes sure popup is always inside of the the parent view,
   *          while OVERFLOW mode allows overflowing parent view borders.
   */
  public CalloutPopupWindow(View view, MODE mode) {
    this(view, mode, null);
  }

  /**
   * Creates new anchored popup window using specified style.
   * 
   * @param view
   *          - popup content
   * @param mode
   *          - CLIP makes sure popup is always inside of the the parent view,
   *          while OVERFLOW mode allows overflowing parent view borders.
   * @param style
   *          - popup style
   */
  public CalloutPopupWindow(View view, MODE mode, CalloutStyle style) {
    this.content = view;
    applyMinPadding(view);
    this.mode = mode != null ? mode : MODE.CLIP;
    // The placeholder view is replaced by the layout container when applyLayout first runs.
    popup = new PopupWindow(new View(view.getContext()));
    // A null style is ignored here. The anchor stays unset until a style arrives, either through
    // setStyle or from the map's callout style on the first show.
    shape = new CalloutShape(style);
    popup.setBackgroundDrawable(new ShapeDrawable(shape));
  }

  /*
   * Measures current content, if size isn't explicitly defined.
   */
  private void measureContent() {
    // Layout params must be set before measuring, because measure reads them. UNSPECIFIED lets the
    // content report its natural size.
    if (!sizeFixed) {
      content.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT));
      content.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      // Sets a floor of 4 * 11.55 ≈ 46 px per side, so that the arrow base and corner curves
      // always fit within the body.
      width = (int) Math.max(4 * ANCHOR.ARROW_HALF_WIDTH,
          content.getMeasuredWidth());
      height = (int) Math.max(4 * ANCHOR.ARROW_HALF_WIDTH,
          content.getMeasuredHeight());
    }
  }

  /**
   * Sets the anchor position.
   * 
   * @param anchor
   *          ordinal of the ANCHOR enumerated values
   */
  public void setAnchor(int anchor) {
    shape.setAnchorIndex(anchor);
  }

  /**
   * Sets size of the popup window excluding starting arrow.
   * 
   * @param width
   *          - the width of the popup window
   * @param height
   *          - the height of the popup window
   */
  public void setSize(int width, int height) {
    // After this, measureContent no longer overwrites width and height, even if the content
    // changes.
    this.sizeFixed = true;
    this.width = width;
    this.height = height;
  }

  /**
   * Sets maximum width of the popup window excluding starting arrow.
   * 
   * @param width
   *          - the max width of the popup window
   */
  public void setMaxWidth(int width) {
    this.maxWidth = width;
  }

  /**
   * Sets maximum height of the popup window excluding starting arrow.
   * 
   * @param height
   *          - the max height of the popup window
   */
  public void setMaxHeight(int height) {
    this.maxHeight = height;
  }

  /**
   * Gets the maximum width of the popup window.
   * 
   * @return int or 0 if unset
   */
  public int getMaxWidth() {
    return maxWidth;
  }

  /**
   * Gets the maximum height of the popup window.
   * 
   * @return int or 0 if unset
   */
  public int getMaxHeight() {
    return maxHeight;
  }

  /**
   * Sets the map location of the popup.
   * 
   * @param point
   *          - the new location in map point, should be in the same SR as the
   *          MapView
   */
  public void setCoordinates(Point point) {
    this.coordinates = point;
  }

  /**
   * Gets current map location.
   * 
   * @return Point map coordinates
   */
  public Point getCoordinates() {
    return this.coordinates;
  }

  /**
   * Changes window content.
   * 
   * @param view
   *          - new content
   */
  public void setContent(View view) {
    this.content = view;
    applyMinPadding(view);
    // When the callout is hidden, only the field is swapped. The view is attached to the container
    // on the next applyLayout. If a container already exists, applyLayout replaces its old content
    // with the new view. While the callout is showing, the swap takes effect here.
    if (this.isShowing()) {
      container.removeAllViews();
      int padding[] = shape.getAnchor().getPadding();
      int[] size = computeSize();
      LayoutParams lp = new LayoutParams(size[0], size[1]);
      lp.setMargins(padding[0], padding[1], padding[2], padding[3]);
      container.addView(view, lp);
      refresh();
    }
  }

  private void applyMinPadding(View view) {
    // Raises each side to at least MIN_PADDING and keeps any larger padding that is already set.
    view.setPadding(view.getPaddingLeft() > MIN_PADDING ? view.getPaddingLeft()
        : MIN_PADDING, view.getPaddingTop() > MIN_PADDING ? view
        .getPaddingTop() : MIN_PADDING, view.getPaddingRight() > MIN_PADDING ? view
        .getPaddingRight() : MIN_PADDING,
        view.getPaddingBottom() > MIN_PADDING ? view.getPaddingBottom()
            : MIN_PADDING);
  }

  /**
   * Sets the offset in pixels. The popup location is by default the location
   * of its coordinates or with the extra offset values.
   * 
   * @param x
   *          - the x offset
   * @param y
   *          - the y offset
   */
  public void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
  }

  /**
   * Gets the current popup shape offset.
   * 
   * @return array with X and Y offset values
   */
  public int[] getOffset() {
    return new int[] { offsetX, offsetY };
  }

  /**
   * Sets new style.
   * 
   * @param style
   *          - CalloutStyle
   */
  public void setStyle(CalloutStyle style) {
    if (style != null) {
      shape.setStyle2(style);
    }
  }

  /**
   * Sets new style.
   * 
   * @param context
   *          - the context
   * @param style
   *          - a style resource id
   */
  public void setStyle(Context context, int style) {
    // -1 means no resource, and the default style is used instead.
    if (style != -1) {
      XmlResourceParser parser = context.getResources().getXml(style);
      AttributeSet attributes = null;
      try {
        // Skips forward to the first calloutViewStyle start tag, so that the attribute set is read
        // from that element. If parsing fails, the error is printed and the attributes are taken
        // from wherever the parser stopped.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT
            && (parser.getEventType() != XmlPullParser.START_TAG
            || !parser.getName().equals("calloutViewStyle")))
          // jump to the style
          parser.next();
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      attributes = Xml.asAttributeSet(parser);
      setStyle(new CalloutStyle(context, attributes));
    } else {
      setStyle(new CalloutStyle(context));
    }
  }

  /**
   * @return current style of this callout.
   */
  public CalloutStyle getStyle() {
    return shape.getStyle2();
  }

  /**
   * Returns true if popup is opened and visible.
   * 
   * @return boolean
   */
  public boolean isShowing() {
    // A callout parked off screen counts as not showing, even though it is still registered for
    // updates.
    return this.popup.isShowing() && !offScreen;
  }

  /**
   * Shows the popup window on the MapView.
   * 
   * @param mapView
   *          - the MapView to show on
   */
  public void showCallout(MapView mapView) {
    showCallout(mapView, coordinates, this.offsetX, this.offsetY);
  }

  /**
   * Shows the popup location on the MapView with extra offset.
   * 
   * @param mapView
   *          - the MapView to show on
   * @param mapPoint
   *          - in the same SR as the MapView
   * @param offsetX
   *          - horizontal offset response to the location
   * @param offsetY
   *          - vertical offset response to the location
   */
  public void showCallout(MapView mapView, Point mapPoint, int offsetX,
      int offsetY) {
    // Closes any current window so that showAtLocation is not called on a window that is already
    // showing.
    if (this.popup.isShowing() || offScreen) {
      this.popup.dismiss();
      offScreen = false;
    }
    if (!windows.contains(this)) {
      windows.add(this);
    }
    this.coordinates = mapPoint;
    // get the location of the map
    mapView.getLocationOnScreen(screenLocation);
    // get screen position for data point
    screenPoint = mapView.toScreenPoint(coordinates);
    // determine style
    if (shape.getStyle2() == null) {
      shape.setStyle2(mapView.callout.getStyle());
    }
    // determine preferred anchor
    int[] size = computeSize();
    // Only floating callouts re-pick their anchor based on the available space. A fixed anchor is
    // kept even if the popup overflows.
    if (shape.isFloating()) {
      ANCHOR anchor = shape.getAnchor().adjust(mapView.viewWidth,
          mapView.viewHeight, (int) screenPoint.getX(),
          (int) screenPoint.getY(), size[0], size[1]);
      shape.updateAnchor(anchor);
    }
    // check if point is inside of mapView and set offScreen flag
    if (isOutOfBounds(mapView, (int) screenPoint.getX(),
        (int) screenPoint.getY())) {
      // The window stays registered, so that scheduleUpdate can show it again once the point
      // returns into view.
      offScreen = true;
    } else {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      // Positioning is done manually in screen coordinates, so the platform must not push the
      // window back inside the screen.
      popup.setClippingEnabled(false);
      // load size
      int[] sizes = applyLayout();
      popup.setWidth(sizes[0]);
      popup.setHeight(sizes[1]);
      int[] arrowOffset = shape.getAnchor()
          .getArrowOffset(sizes[0], sizes[1]);
      // The screen point is relative to the map view, so the map's screen location is added.
      // offsetY is subtracted, which means a positive y offset moves the popup up.
      posX = (int) screenPoint.getX() + arrowOffset[0] + offsetX
          + screenLocation[0];
      posY = (int) screenPoint.getY() + arrowOffset[1] - offsetY
          + screenLocation[1];
      popup.showAtLocation(mapView, Gravity.NO_GRAVITY, posX, posY);
    }
  }

  /**
   * Changes callout behavior when it sizes more than mapView.
   * 
   * @param mode
   *          - new callout mode
   */
  public void setMode(MODE mode) {
    this.mode = mode;
  }

  /**
   * Dismisses all callouts and clears the pool of active callouts.
   */
  public static void removeAll() {
    CalloutPopupWindow w;
    // The iterator's remove is used so that entries can be dropped while walking the shared list.
    Iterator<CalloutPopupWindow> i = windows.iterator();
    while (i.hasNext()) {
      w = i.next();
      if (w != null)
        w.popup.dismiss();
      i.remove();
    }
  }

  /** Refreshes contents of the callout window. */
  public void refresh() {
    // Only the position and size are updated here. The anchor is not re-adjusted.
    if (popup.isShowing() && !offScreen) {
      container.invalidate();
      int[] size = computeSize();
      int[] arrowOffset = shape.getAnchor().getArrowOffset(size[0], size[1]);
      int x = (int) screenPoint.getX() + arrowOffset[0] + offsetX
          + screenLocation[0];
      int y = (int) screenPoint.getY() + arrowOffset[1] - offsetY
          + screenLocation[1];

      popup.update(x, y, size[0], size[1]);
    }
  }

  /**
   * Creates the container on the first call. Later calls apply the new size and arrow margins to
   * the content, attaching it first if it replaced the previous content.
   */
  private int[] applyLayout() {
    int[] padding = shape.getAnchor().getPadding();
    int[] sizes = computeSize();
    LayoutParams lp = new LayoutParams(sizes[0], sizes[1]);
    lp.setMargins(padding[0], padding[1], padding[2], padding[3]);
    if (container == null) {
      container = new RelativeLayout(content.getContext());
      container.addView(content, lp);
      popup.setContentView(container);
    } else if (content.getParent() != container) {
      container.removeAllViews();
      container.addView(content, lp);
    } else {
      content.setLayoutParams(lp);
      container.invalidate();
    }
    return sizes;
  }

  static int getWindowCount() {
    return windows == null ? 0 : windows.size();
  }

  static void refreshAll(MapView mapView) {
    for (CalloutPopupWindow w : windows) {
      w.scheduleUpdate(mapView);
    }
  }

  /**
   * Does nothing until the map is loaded and the callout has been shown, or has been parked off
   * screen. The work is posted to the view's queue, so the screen point and size are read after
   * the pending layout.
   */
  private void scheduleUpdate(final MapView mapView) {
    if (coordinates != null && mapView.isLoaded()
        && (popup.isShowing() || offScreen)) {
      mapView.post(new Runnable() {
        @Override
        public void run() {
          screenPoint = mapView.toScreenPoint(coordinates);
          mapView.getLocationOnScreen(screenLocation);
          ANCHOR currentAnchor = shape.getAnchor();
          int[] size = computeSize();
          ANCHOR anchor;
          if (shape.isFloating()) {
            anchor = currentAnchor
                .adjust(mapView.viewWidth, mapView.viewHeight,
                    (int) screenPoint.getX(), (int) screenPoint.getY(), size[0],
                    size[1]);
          } else {
            anchor = currentAnchor;
          }
          int[] arrowOffset = anchor.getArrowOffset(size[0], size[1]);
          int x = (int) screenPoint.getX() + arrowOffset[0] + offsetX
              + screenLocation[0];
          int y = (int) screenPoint.getY() + arrowOffset[1] - offsetY
              + screenLocation[1];
          // This uses the tip position, not the popup rectangle, to decide whether to park or
          // restore the callout.
          if (isOutOfBounds(mapView, (int) screenPoint.getX(),
              (int) screenPoint.getY())) {
            popup.dismiss();
            offScreen = true;
          } else if (offScreen) {
            offScreen = false;
            if (container == null)
              applyLayout();
            popup.showAtLocation(mapView, Gravity.NO_GRAVITY, x, y);
          } else {
            // The anchor is updated before applyLayout, so that the margins and size reflect the
            // new arrow side.
            if (currentAnchor != anchor)
              shape.updateAnchor(anchor);
            int[] sizes = applyLayout();
            popup.update(x, y, sizes[0], sizes[1]);
          }
        }
      });
    }
  }

  private int[] computeSize() {
    measureContent();
    // A max value of 0 or below means no limit. The arrow padding is added on top of the capped
    // size. For example, content 300x80, maxWidth 250 and LOWER_MIDDLE give {250, 100}.
    int w = this.maxWidth > 0 ? Math.min(this.maxWidth, width) : width;
    int h = this.maxHeight > 0 ? Math.min(this.maxHeight, height) : height;
    int[] padding = shape.getAnchor().getPadding();
    return new int[] { w + padding[0] + padding[2], h + padding[1] + padding[3] };
  }

  private boolean isOutOfBounds(MapView mapView, int x, int y) {
    boolean outOfBounds = false;
    // In CLIP mode, the callout is hidden as soon as the anchored point leaves the map view.
    if (mode == MODE.CLIP) {
      if (x < 0 || y < 0 || x > mapView.viewWidth || y > mapView.viewHeight)
        outOfBounds = true;
    } else {
      // In OVERFLOW mode, the callout is hidden only once the point is more than one popup size
      // beyond an edge, since any part of the popup could still be visible.
      int[] size = computeSize();
      if ((x + size[0] < 0) || (y + size[1] < 0)
          || (x - size[0] > mapView.viewWidth)
          || ((y - size[1] > mapView.viewHeight)))
        outOfBounds = true;
    }
    return outOfBounds;
  }

  /**
   * Hides popup from the screen and removes it from pool of active callouts.
   */
  public void hide() {
    if (this.popup.isShowing())
      this.popup.dismiss();
    if (windows.contains(this))
      windows.remove(this);
  }

  /**
   * Class that draws the callout shape with arrow anchored towards specified
   * ANCHOR point.
   */
  static class CalloutShape extends Shape {
    /**
     * This is null until a style has been applied. draw assumes both the anchor and the style are
     * set.
     */
    private ANCHOR anchor;
    private CalloutStyle style;
    private float[] arrowPoints;
    private boolean highlighted;
    private boolean floating;

    public CalloutShape(CalloutStyle style) {
      setStyle2(style);
    }

    /** Updates anchor state if the anchor is floating */
    void updateAnchor(ANCHOR anchor) {
      if (this.floating)
        this.anchor = anchor;
    }

    /**
     * Sets initial anchor state
     * 
     * @param anchor
     */
    void setAnchorState(ANCHOR anchor) {
      // FLOATING is never stored as the anchor. It starts as LOWER_MIDDLE, and the flag allows
      // later adjustment.
      this.anchor = anchor;
      if (anchor == ANCHOR.FLOATING) {
        this.anchor = ANCHOR.LOWER_MIDDLE;
        this.floating = true;
      } else {
        this.floating = false;
      }
    }

    /**
     * Sets initial anchor state
     * 
     * @param anchor
     */
    void setAnchorIndex(int anchor) {
      setAnchorState(ANCHOR.fromIndex(anchor));
    }

    /**
     * Sets new style.
     * 
     * @param style
     *          - new callout style to use
     */
    public void setStyle2(CalloutStyle style) {
      if (style != null) {
        this.style = style;
        // Applying a style also resets the anchor to the style's anchor index, which discards any
        // earlier setAnchor call or floating adjustment.
        setAnchorIndex(style.getAnchor());
      }
    }

    /**
     * Returns style of this shape.
     * 
     * @return CalloutStyle
     */
    private CalloutStyle getStyle2() {
      return this.style;
    }

    /**
     * Returns shape anchor value.
     * 
     * @return ANCHOR
     */
    ANCHOR getAnchor() {
      return this.anchor;
    }

    /**
     * Returns true if this anchor can change its state automatically.
     * 
     * @return boolean
     */
    boolean isFloating() {
      return floating;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
      // Initialize callout inner box parameters
      Rect outer = canvas.getClipBounds();
      RectF inner = anchor.getInnerBounds(outer);

      paint.setAntiAlias(true);
      // Build the anchor box path
      arrowPoints = anchor.buildArrowPath(outer);
      // Draw path and fill the bg of the popup
      float[] pts = arrowPoints;

      Path shape = new Path();

      // draw curved corners
      int r = Math.min((int) Math.min(inner.bottom - inner.top,
          inner.right - inner.left) / 2,
          style.getCornerCurve() * 2);

      RectF arc = new RectF(0f, 0f, r, r);
      arc.offsetTo(inner.left, inner.top);
      // The outline is traced clockwise from the top-left corner. At the arrow's corner or edge,
      // the arc is replaced by, or followed by, the arrow's three points. For UPPER_LEFT_CORNER,
      // the path starts at a base point, because there is no arc to begin from.
      if (anchor == ANCHOR.UPPER_LEFT_CORNER) {
        shape.moveTo(pts[4], pts[5]);
        appendArrow(pts, shape);
      } else
        shape.addArc(arc, 180f, 90f);
      if (anchor == ANCHOR.UPPER_MIDDLE) {
        appendArrow(pts, shape);
      }
      arc.offsetTo(inner.right - r, inner.top);
      if (anchor == ANCHOR.UPPER_RIGHT_CORNER)
        appendArrow(pts, shape);
      else
        shape.arcTo(arc, 270f, 90f);
      if (anchor == ANCHOR.RIGHT_MIDDLE) {
        appendArrow(pts, shape);
      }
      arc.offsetTo(inner.right - r, inner.bottom - r);
      if (anchor == ANCHOR.LOWER_RIGHT_CORNER)
        appendArrow(pts, shape);
      else
        shape.arcTo(arc, 0f, 90f);
      if (anchor == ANCHOR.LOWER_MIDDLE) {
        appendArrow(pts, shape);
      }
      arc.offsetTo(inner.left, inner.bottom - r);
      if (anchor == ANCHOR.LOWER_LEFT_CORNER)
        appendArrow(pts, shape);
      else
        shape.arcTo(arc, 90f, 90f);
      if (anchor == ANCHOR.LEFT_MIDDLE) {
        appendArrow(pts, shape);
      }
      // Build the path
      shape.close();
      paint.setStyle(Style.FILL);
      paint.setColor(style.getBackgroundColor());
      // The alpha is set after the color, because setColor also replaces the paint's alpha.
      paint.setAlpha(style.getBackgroundAlpha());
      // fill callout with bg color
      canvas.drawPath(shape, paint);
      // draw callout contour
      paint.setStyle(Style.STROKE);
      // A dragged callout gets a thicker cyan frame as feedback.
      if (highlighted) {
        paint.setColor(Color.CYAN);
        paint.setStrokeWidth(3f);
      } else {
        paint.setColor(style.getFrameColor());
        paint.setStrokeWidth(1f);
      }
      canvas.drawPath(shape, paint);
    }

    /**
     * Draws lines base → tip → base, continuing from the current point of the path.
     */
    private void appendArrow(float[] pts, Path shape) {
      shape.lineTo(pts[4], pts[5]);
      shape.lineTo(pts[2], pts[3]);
      shape.lineTo(pts[0], pts[1]);
    }

    public void setHighlighted(boolean state) {
      this.highlighted = state;
    }
  }

  /**
   * Should be triggered from the call back onLongPress in mapView.
   * 
   * @param point
   *          - the event MotionEvent
   * @return true if triggered on this callout, otherwise false.
   */
  public static boolean onLongPress(MotionEvent point) {
    boolean hit = false;
    double distance;
    CalloutPopupWindow cpw;
    // Only the first visible callout within the tolerance is picked up. The distance is measured
    // to the arrow tip's screen point, not to the popup body.
    for (Iterator<CalloutPopupWindow> i = windows.iterator(); i.hasNext();) {
      cpw = i.next();
      if (!cpw.isShowing())
        continue;
      distance = Math.sqrt(Math.pow(
          ((cpw.screenPoint.getX() - point.getX())), 2)
          + Math.pow(((cpw.screenPoint.getY() - point.getY())), 2));
      if (distance < (cpw.tolerance > 0 ? cpw.tolerance : DEFAULT_TOLERANCE)) {
        // start tracking
        activeWindow = cpw;
        activeWindow.shape.setHighlighted(true);
        activeWindow.refresh();
        hit = true;
        break;
      }
    }
    return hit;
  }

  /**
   * Should be triggered from the call back onDragPointerMove in mapView.
   * 
   * @param point
   *          - the event MotionEvent
   */
  public static void onDragPointerMove(MapView mapView, MotionEvent point) {
    if (activeWindow != null) {
      // The anchor point follows the finger, converted to map coordinates.
      activeWindow.coordinates = mapView.toMapPoint(point.getX(), point.getY());
      activeWindow.scheduleUpdate(mapView);
    }
  }

  /**
   * Should be triggered from the call back onDragPointerUp in mapView.
   * 
   * @param point
   *          - the event MotionEvent
   */
  public static void onDragPointerUp(MapView mapView, MotionEvent point) {
    if (activeWindow != null) {
      activeWindow.coordinates = mapView.toMapPoint(point.getX(), point.getY());
      if (activeWindow.snappingLayer != null) {
        // Snaps to at most one graphic near the release point. The callout takes that graphic's
        // geometry only if it is a point, and otherwise keeps the raw release location.
        int[] ids = activeWindow.snappingLayer.getGraphicIDs(point.getX(),
            point.getY(),
            activeWindow.tolerance > 0 ? activeWindow.tolerance
                : DEFAULT_TOLERANCE, 1);
        if (ids != null && ids.length > 0) {
          Geometry geom = activeWindow.snappingLayer.getGraphic(ids[0])
              .getGeometry();
          if (Geometry.isPoint(geom.getType().value())) {
            activeWindow.coordinates = (Point) geom;
          }
        }
      }
      // cancel tracking
      activeWindow.shape.setHighlighted(false);
      // Redraws the callout at its current position without the highlight. The new coordinates are
      // only used for positioning on the next scheduleUpdate.
      activeWindow.refresh();
      activeWindow = null;
    }
  }

  /**
   * Sets the GraphicsLayer a dragged callout snaps to. In order to enable
   * movability the callout must also be configured to respond on onLongPress
   * and receive all other interested calls ({@code onDragPointerMove},
   * {@code onDragPointerUp}).
   * 
   * @param layer
   *          - snapping layer
   */
  public void setSnappingLayer(GraphicsLayer layer) {
    this.snappingLayer = layer;
  }

  /**
   * Sets the touch tolerance used for dragging and snapping the callout. If
   * unset, DEFAULT_TOLERANCE=20 is used.
   * 
   * @param tolerance
   *          - touch tolerance for the snapping layer
   */
  public void setTolerance(int tolerance) {
    // Negative values are ignored. Zero is stored, but it still falls back to DEFAULT_TOLERANCE,
    // because only positive tolerances are used.
    if (tolerance >= 0)
      this.tolerance = tolerance;
  }
}
