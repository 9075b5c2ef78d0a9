/*
 * Builds the header row of a popup: a symbol image on the left, with the title, edit info and
 * geometry info stacked to its right. The constructor lays out the child views, registers with the
 * popup's style so applyStyle receives later title and background changes, and then calls refresh.
 * refresh formats the title from the popup info through ArcGISValueFormat. It builds a relative
 * edit line, such as an edited-by text with minutes, hours, weekday or full date, from the
 * feature's edit-tracking attributes. It then draws the feature's symbol into a bitmap through the
 * MapView. The setSymbol overloads mark the image as custom, so a refresh with no feature symbol
 * leaves it in place.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances of this class represent the title view of a popup.
 *
 */
public class ArcGISTitleView extends RelativeLayout implements IPopupStylable,
		PopupRefreshable {

	/**
	 * Suffixes appended to the created or edited prefix; buildEditInfoText fills their ${...}
	 * placeholders.
	 */
	private static final String HOURS_AGO_TEMPLATE = " ${hours} hours ago";
	private static final String WEEKDAY_TEMPLATE = " on ${weekday} at ${formattedTime}";
	private static final String FULL_DATE_TEMPLATE = " on ${formattedDate} at ${formattedTime}";
	/**
	 * Side of the symbol box in dp, converted to pixels before use; it is also the fallback, taken
	 * as raw pixels, for marker sizes that come out as zero or less.
	 */
	static final int DEFAULT_SYMBOL_SIZE = 48;

	protected TextView mTitle;
	protected ImageView mSymbolView;
	/**
	 * Symbol drawn into mSymbolView; refresh may replace it with a sample text symbol or with one
	 * derived from the popup info.
	 */
	protected Symbol mSymbol;
	protected TextView mGeometryInfo;
	protected TextView mEditInfo;

	Popup popup;
	MapView mapView;
	ArcGISValueFormat valueFormat;
	/**
	 * While true and mSymbol is null, refresh does not redraw the symbol image.
	 */
	private boolean customSymbolSet;

	/**
	 * Padding in pixels around the symbol image.
	 */
	private int paddingLeft = 1;
	private int paddingTop = 1;
	private int paddingRight = 2;
	private int paddingBottom = 2;

	/**
	 * Ids serve as RelativeLayout anchors: title 1, geometry info 2, edit info EDIT_INFO_ID + 1
	 * (3) and symbol 4.
	 */
	private static final int TITLE_ID = 1;
	private static final int TITLE_ALT_ID = 1;
	private static final int GEOMETRY_INFO_ID = 2;
	private static final int EDIT_INFO_ID = 2;

	public ArcGISTitleView(Context context, Popup popup, MapView mapView) {
		super(context);
		this.popup = popup;
		this.mapView = mapView;
		this.mSymbol = this.popup.feature.getSymbol();
		valueFormat = new ArcGISValueFormat(popup);
		// The cast requires the layout's style to be an ArcGISPopupStyle, otherwise construction
		// ends with a ClassCastException.
		ArcGISPopupStyle style = (ArcGISPopupStyle) popup.getLayout()
				.getStyle();

		// Register title view with style for future notification
		style.registerStylable(this);

		// The title starts with the style's current font and color; applyStyle repeats these
		// settings when the style changes.
		mTitle = new TextView(getContext());
		mTitle.setId(TITLE_ID);
		mTitle.setPadding(10, 0, 0, 0);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				style.getPopupTitleFontSize());
		mTitle.setTypeface(style.getPopupTitleFontType(),
				style.getPopupTitleFontStyle());
		mTitle.setTextColor(style.getPopupTitleColor());

		mGeometryInfo = new TextView(getContext());
		mGeometryInfo.setId(GEOMETRY_INFO_ID);
		mGeometryInfo.setPadding(10, 0, 0, 0);

		mEditInfo = new TextView(getContext());
		// Adding one gives this view id 3, distinct from the geometry info's 2, so the geometry
		// info's BELOW rule anchors to the edit line and not to itself.
		mEditInfo.setId(EDIT_INFO_ID + 1);
		mEditInfo.setPadding(10, 0, 0, 0);

		mSymbolView = new ImageView(getContext());
		mSymbolView.setPadding(paddingLeft, paddingTop, paddingRight,
				paddingBottom);
		// Id 4 is the anchor for the RIGHT_OF rules of all three text views.
		mSymbolView.setId(4);
		mSymbolView.setFocusable(true);
		mSymbolView.setFocusableInTouchMode(true);
		mSymbolView.setScaleType(ImageView.ScaleType.CENTER);

		int symbolSize = DEFAULT_SYMBOL_SIZE;
		// The symbol view gets a fixed square box of DEFAULT_SYMBOL_SIZE dp in pixels, pinned to
		// the left edge.
		symbolSize = PopupUtil.convertDpInPixels(getContext(), symbolSize);
		RelativeLayout.LayoutParams glp = new RelativeLayout.LayoutParams(
				symbolSize, symbolSize);
		glp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		this.addView(mSymbolView, glp);

		// The title sits right of the symbol, the edit info below the title and the geometry info
		// below the edit info, so the three lines stack in that order.
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tlp.addRule(RelativeLayout.RIGHT_OF,
				this.mSymbolView.getId());
		this.addView(mTitle, tlp);

		RelativeLayout.LayoutParams ulp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ulp.addRule(RelativeLayout.RIGHT_OF,
				this.mSymbolView.getId());
		ulp.addRule(RelativeLayout.BELOW,
				this.mTitle.getId());
		this.addView(mEditInfo, ulp);

		RelativeLayout.LayoutParams glp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		glp2.addRule(RelativeLayout.RIGHT_OF,
				this.mSymbolView.getId());
		glp2.addRule(RelativeLayout.BELOW,
				this.mEditInfo.getId());
		this.addView(mGeometryInfo, glp2);

		// Fills the title, edit line and symbol image once all children exist.
		refresh();
	}

	@Override
	public void refresh() {
		int sizeX, sizeY;
		Geometry g = null;
		// The title is set only when popup info exists; its template's {field} placeholders are
		// filled from the feature's attributes, and a null or literal "null" result shows as
		// empty.
		if (popup.popupInfo != null) {
			String titleValue = valueFormat.formatValue(popup.mFeatureType, popup.popupInfo.getTitle(), null);
			if (titleValue == null || "null".equalsIgnoreCase(titleValue))
				titleValue = "";
			this.mTitle.setText(titleValue);
		}

		// Set edit info
		String editInfo = buildEditInfoText();
		// A null edit text hides the edit line.
		setEditInfo(editInfo);

		// Set symbol image
		if (mapView != null && ((mSymbol == null && !customSymbolSet)
				|| (mSymbol instanceof Symbol))) {
			// Default size of 48 x 48 dp
			sizeX = PopupUtil.convertDpInPixels(getContext(), DEFAULT_SYMBOL_SIZE);
			// The box starts as the square default size in pixels.
			sizeY = sizeX;

			// determine geometry type of feature
			Geometry.Type t = popup.feature.getGeometry() == null ? Geometry.Type.POINT
					: popup.feature.getGeometry().getType();

			// The geometry type picks a sample geometry in pixel coordinates for the box: a closed
			// square outline for envelope, multipoint and polygon, a corner-to-corner diagonal for
			// lines, and a point for the rest, including features without geometry.
			switch (t) {

			// polygon
			case ENVELOPE:
			case MULTIPOINT:
			case POLYGON:
				Polygon polygon = new Polygon();
				polygon.startPath(0, 0);
				polygon.lineTo(0, sizeY);
				polygon.lineTo(sizeX, sizeY);
				polygon.lineTo(sizeX, 0);
				polygon.lineTo(0, 0);
				g = polygon;
				break;

			// polyline
			case LINE:
			case POLYLINE:
				Polyline polyline = new Polyline();
				polyline.startPath(0, 0);
				polyline.lineTo(sizeX, sizeY);
				g = polyline;
				break;

			// other symbols
			default:
				// marker symbols use their own size (sizeX is the height, sizeY the width)
				if (mSymbol != null && mSymbol instanceof MarkerSymbol) {
					// Marker height and width are read as dp and converted; here sizeX holds the
					// height and sizeY the width, each falling back to 48 when not positive.
					sizeX = (int) ((MarkerSymbol) mSymbol).getHeight();
					sizeX = PopupUtil.convertDpInPixels(getContext(), sizeX);
					sizeX = sizeX > 0 ? sizeX : DEFAULT_SYMBOL_SIZE;
					sizeY = (int) ((MarkerSymbol) mSymbol).getWidth();
					sizeY = PopupUtil.convertDpInPixels(getContext(), sizeY);
					sizeY = sizeY > 0 ? sizeY : DEFAULT_SYMBOL_SIZE;
				}

				if (mSymbol != null && mSymbol instanceof TextSymbol) {
					// A new TextSymbol built from the current one gets the sample text, so setText
					// is not called on the feature's own symbol instance; getSymbol then returns
					// this new one.
					mSymbol = new TextSymbol((TextSymbol) mSymbol);
					((TextSymbol) mSymbol).setText("abc");
					// Text is anchored at the origin, other symbols at the box center, e.g. (24,
					// 24) when both sizes are 48.
					g = new Point(0, 0);
				} else
					g = new Point(sizeY / 2, sizeX / 2);
				break;
			}

			// With no symbol, one is derived from the popup info, only when it is an
			// ArcGISPopupInfo and the feature a Graphic; otherwise mSymbol stays null.
			if (mSymbol == null && popup.popupInfo != null
					&& popup.feature != null) {
				if (popup.popupInfo instanceof ArcGISPopupInfo
						&& popup.feature instanceof Graphic) {
					Symbol symb = ((ArcGISPopupInfo) popup.popupInfo)
							.createSymbolFromGraphic((Graphic) popup.feature);
					mSymbol = symb;
				}
			}

			// The bitmap is drawn over the style's popup background color.
			Bitmap symbolImage = mapView.createSymbolImage(mSymbol, g, sizeY,
					sizeX, popup.getLayout().getStyle()
							.getPopupBackgroundColor());
			if (mSymbolView != null)
				mSymbolView.setImageBitmap(symbolImage);
		}
	}

	/**
	 * Returns "" when the popup info is not an ArcGISPopupInfo. Returns null, which hides the edit
	 * line, when there are no edit fields or neither a date nor a user name is found. Otherwise it
	 * joins a prefix and a time suffix and fills their placeholders.
	 */
	private String buildEditInfoText() {
		String editInfo = "";

		if (!(popup.popupInfo instanceof ArcGISPopupInfo))
			return editInfo;

		ArcGISPopupInfo ai = (ArcGISPopupInfo) popup.popupInfo;
		if (ai == null)
			return editInfo;
		EditFieldsInfo editFieldsInfo = ai.getEditFieldsInfo();
		if (editFieldsInfo == null)
			return null;
		String editor = null;
		if (editFieldsInfo.getEditorField() != null) {
			editor = (String) popup.feature.getAttributeValue(editFieldsInfo
					.getEditorField());
		}
		Object editDateInMillis = null;
		if (editFieldsInfo.getEditDateField() != null) {
			editDateInMillis = popup.feature.getAttributeValue(editFieldsInfo
					.getEditDateField());
		}

		// An edit is assumed when either the editor or the edit-date attribute is set; otherwise
		// the creator and creation-date fields are read.
		EditInfo.ACTION_TYPE action = (editor == null && editDateInMillis == null) ? EditInfo.ACTION_TYPE.CREATION
				: EditInfo.ACTION_TYPE.EDIT;

		String rawText = null;
		String rawTextId = null;
		// Each branch picks a fallback English prefix and a resource-id stem; the stem later gets
		// a suffix such as _minutes_ago, and an app string resource of that name replaces the
		// fallback text.
		switch (action) {
		case EDIT:
			editor = (String) popup.feature.getAttributeValue(editFieldsInfo.getEditorField());
			if (editor != null && editor.length() != 0) {
				// We display the editor. It will be substituted. Change the text/text id
				rawText = EDITED_BY_TEMPLATE;
				rawTextId = "ags_edit_user";
			} else {
				rawText = EDITED;
				rawTextId = "ags_edit";
			}
			editDateInMillis = popup.feature.getAttributeValue(editFieldsInfo.getEditDateField());
			break;
		case CREATION:
		default:
			// For a creation the editor variable holds the creator, so ${userId} shows the
			// creator's name.
			editor = (String) popup.feature.getAttributeValue(editFieldsInfo.getCreatorField());
			if (editor != null && editor.length() != 0) {
				rawTextId = "ags_creation_user";
				rawText = CREATED_BY_TEMPLATE;
			} else {
				rawText = CREATED;
				rawTextId = "ags_creation";
			}
			editDateInMillis = popup.feature.getAttributeValue(editFieldsInfo.getCreationDateField());
			break;
		}

		Calendar date = null ;
		// An empty-string date attribute is treated as no date and is not converted.
		if (editDateInMillis != null && String.valueOf(editDateInMillis).length() != 0) {

			long editTimeInMillis = DateUtil.toMillis(editDateInMillis);
			long currentTimeInMillis = System.currentTimeMillis();

			date = Calendar.getInstance();
			date.setTimeInMillis(editTimeInMillis);

			long elapsedTimeInMillis = currentTimeInMillis - editTimeInMillis;

			// Elapsed time picks the suffix: under 1 minute "seconds ago", under 2 minutes "a
			// minute ago", under 1 hour ${minutes}, under 2 hours "an hour ago", under 1 day
			// ${hours}, under 7 days the weekday, else the full date. E.g. 150000 ms gives "Edited
			// by ${userId} ${minutes} minutes ago", later "2 minutes ago". A future date gives a
			// negative value and so "seconds ago".
			if (elapsedTimeInMillis < MILLIS_PER_MINUTE)
				editInfo = getStringResource(rawTextId + "_seconds_ago", rawText + SECONDS_AGO_TEMPLATE);
			else if (MILLIS_PER_MINUTE <= elapsedTimeInMillis
					&& elapsedTimeInMillis < 2 * MILLIS_PER_MINUTE)
				editInfo = getStringResource(rawTextId + "_a_minute_ago", rawText + MINUTE_AGO_TEMPLATE);
			else if (elapsedTimeInMillis < MILLIS_PER_HOUR)
				editInfo = getStringResource(rawTextId + "_minutes_ago", rawText + MINUTES_AGO_TEMPLATE);
			else if (MILLIS_PER_HOUR <= elapsedTimeInMillis
					&& elapsedTimeInMillis < 2 * MILLIS_PER_HOUR)
				editInfo = getStringResource(rawTextId + "_an_hour_ago", rawText + HOUR_AGO_TEMPLATE);
			else if (elapsedTimeInMillis < MILLIS_PER_DAY) 
				editInfo = getStringResource(rawTextId + "_hours_ago", rawText + HOURS_AGO_TEMPLATE);
			else if (MILLIS_PER_DAY <= elapsedTimeInMillis
					&& elapsedTimeInMillis < MILLIS_PER_WEEK) 
				editInfo = getStringResource(rawTextId + "_weekday", rawText + WEEKDAY_TEMPLATE);
			else 
				editInfo = getStringResource(rawTextId + "_full", rawText + FULL_DATE_TEMPLATE);

			
		} else if (editor != null && editor.length() != 0)
			editInfo = getStringResource(rawTextId, rawText);
		else
			return null;

		// Substitute values
		Map<String, String> valueMap = new LinkedHashMap<String, String>();
		// Each key found as ${key} is replaced by the editor name or by formatTimeValue on the
		// date; a null value becomes "". Placeholders with other names stay in the text.
		valueMap.put("userId", editor);
		valueMap.put("minutes", null);
		valueMap.put("hours", null);
		valueMap.put("weekday", null);
		valueMap.put("formattedDate", null);
		valueMap.put("formattedTime", null);

		for (String key : valueMap.keySet()) {
			// Builds a literal pattern such as \$\{hours\} for the key.
			Pattern p = Pattern.compile(String.format("\\$\\{%1$s\\}", key));
			Matcher m = p.matcher(editInfo);
			if (m.find()) {
				String v = key.equals("userId") ? editor : formatTimeValue(key, date);
				if (v == null)
					v = "";
				// quoteReplacement keeps $ and \ in user names literal.
				editInfo = m.replaceAll(Matcher.quoteReplacement(v));
			}
		}
			
		return editInfo;
	}
	
	/**
	 * getIdentifier returns 0 when the app package has no string resource of that name, and the
	 * built-in English text is used instead.
	 */
	private String getStringResource(String rawTextId,
			String rawText) {
		Resources res = getContext().getResources();
		int editIdentifier = res.getIdentifier(rawTextId, "string",
				getContext().getPackageName());
		if (editIdentifier != 0)
			return res.getString(editIdentifier);
		else
			return rawText;
	}

	private long elapsedMillis(Calendar date) {
		// Elapsed time is measured afresh on each call, against the current clock.
		return System.currentTimeMillis() - date.getTimeInMillis();
	}

	/**
	 * Gives text for a time key: whole minutes or hours elapsed, truncated (150000 ms gives "2"
	 * minutes), the default-locale weekday name, or the short date or time. A null date, any other
	 * key, or a caught exception, which is logged, yields null.
	 */
	private String formatTimeValue(String key, Calendar date) {
		String formattedValue = null;
		if (date != null) {
			if ("minutes".equals(key)) {
				try {
					formattedValue = Long.toString(elapsedMillis(date) / MILLIS_PER_MINUTE);
				} catch (Exception e) {
					Log.e("PopupView", "Date = "
							+ date.getTime().toLocaleString(), e);
				}
			} else if ("hours".equals(key)) {
				try {
					formattedValue = Long.toString(elapsedMillis(date) / MILLIS_PER_HOUR);
				} catch (Exception e) {
					Log.e("PopupView", "Date = "
							+ date.getTime().toLocaleString(), e);
				}
			} else if ("weekday".equals(key)) {
				try {
					formattedValue = new SimpleDateFormat("EEEE", Locale
							.getDefault()).format(date.getTime());
				} catch (Exception e) {
					Log.e("PopupView", "Date = "
							+ date.getTime().toLocaleString(), e);
				}
			} else if ("formattedDate".equals(key)) {
				try {
					formattedValue = DateFormat.getDateInstance(DateFormat.SHORT)
							.format(date.getTime());
				} catch (Exception e) {
					Log.e("PopupView", "Date = "
							+ date.getTime().toLocaleString(), e);
				}
			} else if ("formattedTime".equals(key)) {
				try {
					formattedValue = DateFormat.getTimeInstance(DateFormat.SHORT)
							.format(date.getTime());
				} catch (Exception e) {
					Log.e("PopupView", "Date = "
							+ date.getTime().toLocaleString(), e);
				}
			}
		}

		return formattedValue;
	}

	/**
	 * Modifies the title of this title view.
	 * 
	 * @param title
	 *            the new string to be used as title of this title view.
	 */
	public void setTitle(String title) {
		if (mTitle != null)
			mTitle.setText(title);
	}

	/**
	 * Modifies the symbol of this title view using the given bitmap.
	 * 
	 * @param symbol
	 *            the bitmap to be used as symbol of this title view
	 */
	public void setSymbol(Bitmap symbol) {
		if (mSymbolView != null) {
			mSymbolView.setImageBitmap(symbol);
			// Marks the image as custom so refresh does not redraw over it while mSymbol is null.
			customSymbolSet = true;
		}
	}

	/**
	 * Modifies the symbol of this title view using the given drawable.
	 * 
	 * @param symbol
	 *            the drawable to used as symbol of this title view
	 */
	public void setSymbol(Drawable symbol) {
		if (mSymbolView != null) {
			mSymbolView.setImageDrawable(symbol);
			customSymbolSet = true;
		}
	}

	/**
	 * Modifies the symbol of this title view using the given drawable id.
	 * 
	 * @param symbolId
	 *            the drawable ID of image to be used as symbol of this title
	 *            view
	 */
	public void setSymbol(int symbolId) {
		if (mSymbolView != null) {
			mSymbolView.setImageResource(symbolId);
			customSymbolSet = true;
		}
	}

	/**
	 * Returns the current symbol set for this popup
	 * 
	 * @return current symbol
	 */
	public Symbol getSymbol() {
		// May be the sample text symbol or a symbol derived by refresh instead of the feature's
		// own.
		return mSymbol;
	}

	/**
	 * Modifies the geometry information of this title view.
	 * 
	 * @param geometryInfo
	 *            the new string to be used as geometry information of this
	 *            popup.
	 */
	public void setGeometryInfo(String geometryInfo) {
		if (mGeometryInfo != null) {
			// The whole text is set in italics and the line is shown.
			SpannableString s = SpannableString.valueOf(geometryInfo);
			s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
			mGeometryInfo.setText(s);
			mGeometryInfo.setVisibility(View.VISIBLE);
		} else
			mGeometryInfo.setVisibility(View.GONE);
	}

	/**
	 * Set the edit information of this title view.
	 * 
	 * @param editInfo
	 *            the new string to be used as the edit information of this
	 *            popup.
	 */
	public void setEditInfo(String editInfo) {
		// Null hides the edit line; any other text, even empty, shows it in italics.
		if (mEditInfo != null) {
			if (editInfo == null) {
				mEditInfo.setVisibility(View.GONE);
			} else {
				SpannableString s = SpannableString.valueOf(editInfo);
				s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
				mEditInfo.setText(s);
				mEditInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns the current MapView that this title maps to.
	 * 
	 * @return the current MapView
	 */
	public MapView getMapView() {
		return mapView;
	}

	/**
	 * Sets this popup against the given MapView.
	 * 
	 * @param mapView
	 *            the MapView used to draw the symbol image
	 */
	public void setMapView(MapView mapView) {
		// Takes effect on the next refresh; with a null MapView, refresh skips drawing the symbol.
		this.mapView = mapView;
	}

	@Override
	public void applyStyle(ArcGISPopupStyle style,
			STYLE_ELEMENT styleElement) {
		// Only the two elements listed by getRegisteredStyle are handled; any other element leaves
		// the view unchanged.
		switch (styleElement) {

		case POPUP_TITLE:
			// Set title font
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getPopupTitleFontSize());
			mTitle.setTypeface(style.getPopupTitleFontType(),
					style.getPopupTitleFontStyle());

			// Set title color
			mTitle.setTextColor(style.getPopupTitleColor());
			break;

		case POPUP_BACKGROUND:
			// Set background
			this.setBackgroundColor(style.getPopupBackgroundColor());
			break;
		}
	}

	@Override
	public Set<STYLE_ELEMENT> getRegisteredStyle() {
		// The elements this view receives style notifications for, matching the cases in
		// applyStyle.
		return EnumSet.of(STYLE_ELEMENT.POPUP_BACKGROUND,
				STYLE_ELEMENT.POPUP_TITLE);
	}

	private static final String CREATED_BY_TEMPLATE = "Created by ${userId}";
	private static final String EDITED_BY_TEMPLATE = "Edited by ${userId}";
	private static final String SECONDS_AGO_TEMPLATE = " seconds ago";
	private static final String MINUTE_AGO_TEMPLATE = " a minute ago";
	private static final String MINUTES_AGO_TEMPLATE = " ${minutes} minutes ago";
	private static final String HOUR_AGO_TEMPLATE = " an hour ago";
	private static final String CREATED = "Created";
	private static final String EDITED = "Edited";
	/**
	 * Millis are ints; a week, 604800000, still fits in int range.
	 */
	private static final int MILLIS_PER_MINUTE = 60 * 1000;
	private static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	private static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
	private static final int MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;
}
