package com.esri.android.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * Sets a variety of cosmetic options for a callout balloon. A CalloutStyle
 * can also be read from XML attributes such as <code>maxWidthDp</code>,
 * <code>cornerCurveDp</code>, <code>backgroundColor</code> or
 * <code>anchor</code>.
 */
public class CalloutStyle {

	/**
	 * When used with {@link #maxHeight} or {@link #maxWidth}, indicates that
	 * no specified maximum value should be set.
	 */
	static final int DEFAULT_MAX_DIMENSION = 0;

	/**
	 * In dp; the constructors that take a Context convert it to pixels.
	 */
	static private final int DEFAULT_CORNER_CURVE = 5;

	/**
	 * Corner radius of the balloon in pixels.
	 */
	private int cornerCurve = DEFAULT_CORNER_CURVE;

	/**
	 * The color of the text for the title.
	 */
	private int titleTextColor = Color.BLACK;

	/**
	 * The size value for text in the title.
	 */
	private int titleTextSize = 10;

	/**
	 * The style value for text in the title, one of
	 * {@link Typeface#NORMAL Typeface.NORMAL}, {@link Typeface#BOLD Typeface.BOLD},
	 * {@link Typeface#ITALIC Typeface.ITALIC}, or {@link Typeface#BOLD_ITALIC Typeface.BOLD_ITALIC},
	 * to be used with {@link #titleTextTypeface}.
	 */
	private int titleTextStyle = 0;

	/**
	 * The typeface for text in the title.
	 *
	 * @see #setTitleTextStyle(int)
	 */
	private Typeface titleTextTypeface = Typeface.DEFAULT;

	/** Background color of the balloon. */
	private int backgroundColor = Color.WHITE;

	/** Background opacity of the balloon, with 0 meaning fully transparent and 0xFF meaning fully-opaque. */
	private int backgroundAlpha = 0xFF;

	/** Outline color of the balloon. */
	private int frameColor = Color.BLACK;

	/** Corner of the balloon to anchor the callout at the popup location */
	private int anchor = 5;

	/**
	 * Maximum width in pixels of the balloon. Use
	 * {@link #DEFAULT_MAX_DIMENSION} to set no limit.
	 */
	private int maxWidth = DEFAULT_MAX_DIMENSION;

	/**
	 * Maximum height in pixels of the balloon. Use
	 * {@link #DEFAULT_MAX_DIMENSION} to set no limit.
	 */
	private int maxHeight = DEFAULT_MAX_DIMENSION;

	/**
	 * Whether the balloon should be centered on the popup location instead of
	 * being anchored at one of its corners.
	 */
	private boolean anchorCentered = false;

	/**
	 * Default balloon style. The styling parameters are provided by the user.
	 */
	public CalloutStyle() {
		// Every field keeps its initializer, so cornerCurve is 5 pixels regardless of screen
		// density.
		super();
	}

	/**
	 * Default balloon style initialized with some suggested values.
	 *
	 * @param context
	 *            Context to get the screen density.
	 */
	public CalloutStyle(Context context) {
		super();
		// The default curve of 5 is converted here exactly once; the no-argument constructor
		// leaves it as 5 raw pixels.
		cornerCurve = dpToPx(cornerCurve, context);
	}

	/**
	 * Initialize balloon style from XML attributes.
	 *
	 * @param context
	 *            Context to get the screen density.
	 * @param attrs
	 *            The attribute set to style this object.
	 */
	public CalloutStyle(Context context, AttributeSet attrs) {
		maxWidth = getDimensionAttribute(context, attrs, "maxWidthDp", "maxWidth", DEFAULT_MAX_DIMENSION);
		maxHeight = getDimensionAttribute(context, attrs, "maxHeightDp", "maxHeight", DEFAULT_MAX_DIMENSION);
		backgroundColor = getColorAttribute(context, attrs, "backgroundColor", Color.WHITE);
		// Stored as read; values outside 0..0xFF are not clamped here or in setBackgroundAlpha.
		backgroundAlpha = attrs.getAttributeIntValue(null, "backgroundAlpha", 0xFF);
		frameColor = getColorAttribute(context, attrs, "frameColor", Color.BLACK);
		titleTextColor =  getColorAttribute(context, attrs, "titleTextColor", Color.BLACK);
		titleTextSize = attrs.getAttributeIntValue(null, "titleTextSize", 10);
		titleTextStyle = attrs.getAttributeIntValue(null, "titleTextStyle", 0);
		// The typeface is always built with NORMAL; titleTextStyle is stored separately and not
		// applied to it here.
		titleTextTypeface = Typeface.create(attrs.getAttributeValue(null, "titleTextTypeface"), Typeface.NORMAL);
		cornerCurve = getDimensionAttribute(context, attrs, "cornerCurveDp", "cornerCurve", DEFAULT_CORNER_CURVE);
		// Goes through setAnchor, so an anchor of 8 turns on centering and keeps the stored corner
		// at its default of 5.
		setAnchor(attrs.getAttributeIntValue(null, "anchor", 5));
	}

	/**
	 * Utility method to lookup a dimension attribute specified in DIP's,
	 * else one specified in pixels, else a default given in DIP's.
	 */
	private int getDimensionAttribute(Context context, AttributeSet attrs,
			String dpResId, String pxResId, int defaultPx) {
		// The dp attribute wins only when strictly positive, so a dp value of 0 falls through to
		// the pixel attribute, where 0 is accepted. For example, maxWidthDp of 200 at density 1.5
		// gives 300 px.
		int dp = attrs.getAttributeIntValue(null, dpResId, -1);
		if (dp > 0) return dpToPx(dp, context);
		int px = attrs.getAttributeIntValue(null, pxResId, -1);
		if (px >= 0) return px;
		// The fallback is always converted as dp, so the corner default of 5 becomes 10 px at
		// density 2, while a default of 0 stays 0.
		return dpToPx(defaultPx, context);
	}

	/**
	 * Utility method to lookup a color attribute of resource id or an integer.
	 */
	private int getColorAttribute(Context context, AttributeSet attrs,
			String resId, int defaultValue) {
		// A resource reference is resolved through the context's resources; otherwise the
		// attribute is read as a literal integer, and a missing attribute yields the default.
		int color = attrs.getAttributeResourceValue(null, resId, -1);
		if (color >= 0) return context.getResources().getColor(color);
		return attrs.getAttributeIntValue(null, resId, defaultValue);
	}

	/**
	 * Get the current corner curve in pixels.
	 *
	 * @return int corner curve
	 * @see #setCornerCurve(int)
	 */
	public int getCornerCurve() {
		return cornerCurve;
	}

	/**
	 * Get the current corner curve in density-independent pixels.
	 *
	 * @param ctx Context to use to get the display metrics
	 * @return int corner curve
	 * @see #setCornerCurveDp
	 */
	public int getCornerCurveDp(Context ctx) {
		return pxToDp(cornerCurve, ctx);
	}

	/**
	 * Set the corner curve in pixels.
	 *
	 * @param curve The new corner curve
	 * @see #getCornerCurve()
	 */
	public void setCornerCurve(int curve) {
		cornerCurve = curve;
	}

	/**
	 * Set the corner curve in density-independent pixels (DP).
	 *
	 * @param curve The new corner curve specified in DP units.
	 * @param ctx Context to use to get the display metrics
	 * @see #getCornerCurve()
	 */
	public void setCornerCurveDp(int curve, Context ctx) {
		cornerCurve = dpToPx(curve, ctx);
	}

	/**
	 * Get the color used for the title text of the balloon.
	 *
	 * @return The color of the title.
	 *
	 * @deprecated
	 */
	@Deprecated
	public int getTitleTextColor() {
		return titleTextColor;
	}

	/**
	 * Set the color used to display text in the title of the balloon.
	 *
	 * @param color
	 *            The color of the title text.
	 *
	 * @deprecated
	 */
	@Deprecated
	public void setTitleTextColor(int color) {
		this.titleTextColor = color;
	}

	/**
	 * Get the size of the text for the title
	 *
	 * @deprecated
	 */
	@Deprecated
	public int getTitleTextSize() {
		return titleTextSize;
	}

	/**
	 * Set the size for text in the title of the balloon.
	 * The default size is 10.
	 *
	 * @deprecated
	 */
	@Deprecated
	public void setTitleTextSize(int titleTextSize) {
		this.titleTextSize = titleTextSize;
	}

	/**
	 * Get the style of the text for the title
	 *
	 * @see #setTitleTextStyle(int)
	 *
	 * @deprecated
	 */
	@Deprecated
	public int getTitleTextStyle() {
		return titleTextStyle;
	}

	/**
	 * Set the style for text in the title of the balloon.
	 * Valid values for style are
	 *		NORMAL(0)
	 *		BOLD(1)
	 *		ITALIC(2)
	 *		BOLD_ITALIC(3)
	 * and are meant to be used in conjunction with the typeface from
	 * {@link #getTitleTextTypeFace()}.<br>
	 * The default is NORMAL(0).
	 *
	 * @deprecated
	 */
	@Deprecated
	public void setTitleTextStyle(int titleTextStyle) {
		this.titleTextStyle = titleTextStyle;
	}

	/**
	 * Gets the current typeface used for the title.
	 *
	 * @return The current typeface.
	 *
	 * @deprecated
	 */
	@Deprecated
	public Typeface getTitleTextTypeFace() {
		return titleTextTypeface;
	}

	/**
	 * Set the typeface for text in the title of the balloon. To set
	 * the style of the text, the set the {@link #titleTextStyle}.
	 *
	 * @param typeface
	 *            The typeface used to display the title view
	 *
	 * @deprecated
	 */
	@Deprecated
	public void setTitleTextTypeFace(Typeface typeface) {
		this.titleTextTypeface = typeface;
	}

	/**
	 * Return the current background color.
	 *
	 * @return The color.
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Set the background color.
	 *
	 * @param color
	 *            The new color.
	 */
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public int getBackgroundAlpha() {
		return backgroundAlpha;
	}

	/**
	 * Set the background transparency. [0..0xFF] with
	 * 0xFF being opaque.
	 * @param alpha The new alpha value.
	 */
	public void setBackgroundAlpha(int alpha) {
		this.backgroundAlpha = alpha;
	}

	/**
	 * Get the outline color of the balloon.
	 * @return the current outline color.
	 * @see #setFrameColor(int)
	 */
	public int getFrameColor() {
		return frameColor;
	}

	/**
	 * Sets the color of the balloon outline.
	 * @see #getFrameColor
	 */
	public void setFrameColor(int color) {
		this.frameColor = color;
	}

	/**
	 * Gets the corner of the balloon that will be anchored to the callout
	 * position. Returns 8 when the balloon is centered on that position.
	 * @see #setAnchor(int)
	 */
	public int getAnchor() {
		// Centering is reported as 8 without losing the stored corner, which getAnchorValue still
		// returns.
		return anchorCentered ? 8 : anchor;
	}

	int getAnchorValue() {
		return anchor;
	}

	/**
	 * Sets which corner of the balloon needs to point toward the map point where
	 * the callout is shown. A value of 8 centers the balloon on that point and
	 * keeps the previously set corner.
	 *
	 * @see #getAnchor()
	 */
	public void setAnchor(int anchor) {
		// Repeating the current corner does nothing, except while centered, where it falls through
		// and clears the centering. A value of 8 only sets the flag, so the stored corner survives
		// and comes back on the next call with a corner value.
		if (this.anchor == anchor && !(anchor != 8 && anchorCentered))
			return;
		if (anchor == 8) {
			anchorCentered = true;
		} else {
			anchorCentered = false;
			this.anchor = anchor;
		}
	}

	/**
	 * Writes the corner directly and leaves the centering flag untouched, unlike setAnchor.
	 */
	void setAnchorValue(int anchor) {
		this.anchor = anchor;
	}

	/**
	 * Get the maximum callout width in pixels.
	 * @return The current maximum width.
	 */
	public int getMaxWidth() {
		return maxWidth;
	}

	/**
	 * Get the maximum callout width in density-independent pixels.
	 * @return The current maximum width.
	 */
	public int getMaxWidthDp(Context ctx) {
		return pxToDp(maxWidth, ctx);
	}

	/**
	 * Sets the maximum callout width in pixels. Values that are not positive
	 * are ignored. By default this width constraint is not set.
	 * @param maxWidth The maximum desired size of the callout in pixels.
	 */
	public void setMaxWidth(int maxWidth) {
		// Because non-positive values are ignored, none of the max setters can restore
		// DEFAULT_MAX_DIMENSION once a limit has been set.
		if (maxWidth > 0)
			this.maxWidth = maxWidth;
	}

	/**
	 * Sets the maximum callout width in density-independent pixels. Values
	 * that are not positive are ignored. By default this width constraint is
	 * not set.
	 * @param maxWidth The maximum desired size of the callout in DP units.
	 */
	public void setMaxWidthDp(int maxWidth, Context ctx) {
		if (maxWidth > 0)
			this.maxWidth = dpToPx(maxWidth, ctx);
	}

	/**
	 * Get the maximum callout height in pixels.
	 * @return The current maximum height.
	 */
	public int getMaxHeight() {
		return maxHeight;
	}

	/**
	 * Get the maximum callout height in dips.
	 * @return The current maximum height.
	 */
	public int getMaxHeightDp(Context ctx) {
		return pxToDp(maxHeight, ctx);
	}

	/**
	 * Sets the maximum callout height in pixels. Values that are not positive
	 * are ignored. By default this height constraint is not set.
	 * @param maxHeight The maximum desired size of the callout in pixels.
	 */
	public void setMaxHeight(int maxHeight) {
		if (maxHeight > 0)
			this.maxHeight = maxHeight;
	}

	/**
	 * Sets the maximum callout height in density-independent pixels. Values
	 * that are not positive are ignored. By default this height constraint is
	 * not set.
	 * @param maxHeight The maximum desired size of the callout in DP units.
	 */
	public void setMaxHeightDp(int maxHeight, Context ctx) {
		if (maxHeight > 0)
			this.maxHeight = dpToPx(maxHeight, ctx);
	}

	/**
	 * Convert pixels to density-independent pixels.
	 * @param px Length in pixels
	 * @param ctx Used to get the display metrics.
	 * @return Equivalent length in dips.
	 */
	private int pxToDp(int px, Context ctx) {
		// Rounds half away from zero, but the sign comes from the truncated value, so results
		// under 1 in magnitude are not rounded up. For example, 3 px at density 2 gives 1.5, then
		// 2 dp, while 1 px gives 0.5, then 0 dp.
		double dpi = px / (ctx.getResources().getDisplayMetrics().density);
		int sign = Integer.signum((int)dpi);
		return (int) (dpi + sign*0.5);
	}

	/**
	 * Convert density-independent pixels to pixels.
	 * @param dp Length in dp
	 * @param ctx Used to get the display metrics.
	 * @return Equivalent length in pixels.
	 */
	private int dpToPx(int dp, Context ctx) {
		// Same rounding as pxToDp. For example, 5 dp at density 1.5 gives 7.5, then 8 px, while 1
		// dp at density 0.75 gives 0.75, then 0 px, because the sign of the truncated 0 is 0.
		double px = dp * ctx.getResources().getDisplayMetrics().density;
		int sign = Integer.signum((int)px);
		return (int) (px + sign*0.5);
	}
}
