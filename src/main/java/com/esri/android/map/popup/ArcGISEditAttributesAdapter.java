/*
 * Builds the editable rows of a feature popup and keeps the popup's attribute map and validity in
 * step with user input. getView picks a widget for each visible, editable attribute: a coded-value
 * or range spinner, a date button, or a text field. It then wires listeners that write converted
 * input into mAttributes and report changes through the popup listener. Each Required widget adds
 * one to the shared invalidCount when it turns invalid and removes one when it turns valid, and
 * onPopupValidityChanged fires only when the count crosses zero; isValid reads the count and
 * refresh resets it. updateFeatureType applies a subtype change to the attributes, and date
 * editing runs through a lazily built DateTimePickerDialog.
 */
package com.esri.android.map.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.RangeDomain;

import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An adapter that populates a ListView with editable attributes for feature
 * editing purposes
 * 
 */
public class ArcGISEditAttributesAdapter extends ArcGISAttributesAdapter
		implements PopupValid {

	/**
	 * Display text for the null entry that getView adds to the coded values of nullable fields, so
	 * the user can clear the value from the spinner.
	 */
	protected final static String NULL = "<No value>";

	public int mDateTimeViewId;

	/**
	 * Used for subtype change. Controls whether the code should simply check
	 * whether subtype/type change, update subtype, or update the subtype and
	 * attributes as a result to the subtype/type change.
	 * 
	 */
	enum UPDATE_TYPE {
		/**
		 * JUST_CHECK returns at the first field that would change and alters no state.
		 * UPDATE_SUBTYPE nulls the fields whose domain changed. UPDATE_SUBTYPE_AND_ATTRIBUTES
		 * writes the template's prototype values.
		 */
		JUST_CHECK, UPDATE_SUBTYPE, UPDATE_SUBTYPE_AND_ATTRIBUTES
	}

	/**
	 * Row view returned by both spinner adapters; it registers with the popup style so that later
	 * style changes reach rows already created.
	 */
	protected class TextViewSpinner extends TextView implements
			ArcGISPopupStyle.IPopupStylable {

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		public TextViewSpinner(Context context) {
			super(context);
			ArcGISPopupStyle myStyle = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();
			int padding = PopupUtil.convertDpInPixels(mContext, 10);
			setPadding(padding, 0, padding, 0);
			setHeight(getDefaultSizeInPixels());
			setGravity(Gravity.CENTER_VERTICAL);
			// AbsListView.LayoutParams because the view is handed back from an adapter into the
			// spinner's list.
			setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, getDefaultSizeInPixels()));

			// Applies the current style once here; after registerStylable, the style calls
			// applyStyle again for each element returned by getRegisteredStyle.
			applyStyle(myStyle, STYLE_ELEMENT.FIELD_VALUE);
			applyStyle(myStyle, STYLE_ELEMENT.POPUP_BACKGROUND);
			myStyle.registerStylable(this);
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			// Must match the cases handled in applyStyle, since only these elements are delivered
			// to this view.
			return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE,
					STYLE_ELEMENT.POPUP_BACKGROUND);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				STYLE_ELEMENT styleElement) {
			// Any other element is ignored and leaves the view unchanged.
			switch (styleElement) {
			case FIELD_VALUE:
				TextViewSpinner.this.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP,
						style.getFieldValueFontSize());
				TextViewSpinner.this.setTypeface(
						style.getFieldValueFontType(),
						style.getFieldValueFontStyle());
				TextViewSpinner.this.setTextColor(style.getFieldValueColor());
				break;
			case POPUP_BACKGROUND:
				TextViewSpinner.this
						.setBackgroundColor(style.getPopupBackgroundColor());
				break;
			}
		}
	}

	/**
	 * An adapter to provide values that fall within a range.
	 * 
	 */
	protected class RangeSpinnerAdapter extends BaseAdapter {

		/**
		 * minValue and maxValue are used only when values is null, that is, in range mode.
		 */
		private int minValue;
		private int maxValue;
		private String[] values;

		/**
		 * The bounds are truncated by the int cast, and a reversed range collapses to the single
		 * value min. Example: 2.7..5.9 becomes 2..5, which gives four items "2" to "5".
		 */
		public RangeSpinnerAdapter(double min, double max) {
			minValue = (int) min;
			maxValue = (int) max;
			if (minValue > maxValue)
				maxValue = minValue;
		}

		public RangeSpinnerAdapter(String[] values) {
			setValues(values);
		}

		/**
		 * Set the array of values
		 * 
		 * @param values
		 */
		@Deprecated
		public void setValues(String[] values) {
			// Copies the array so later writes by the caller do not alter the list, and null
			// becomes an empty list. Because getItem and getCount test values for null, calling
			// this on a range adapter switches it to value mode.
			if (values != null) {
				this.values = new String[values.length];
				System.arraycopy(values, 0, this.values, 0, values.length);
			} else {
				this.values = new String[0];
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view only when it is a TextViewSpinner; any other view type is
			// replaced.
			TextViewSpinner spinner = null;
			if (convertView != null
					&& convertView instanceof TextViewSpinner) {
				spinner = (TextViewSpinner) convertView;
			} else {
				spinner = new TextViewSpinner(mContext);
			}
			spinner.setText(getItem(position));
			return spinner;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply positions, and positions past the end give -1.
			if (position >= getCount())
				return -1;
			return position;
		}

		@Override
		public String getItem(int position) {
			// Value mode bounds-checks the position. Range mode computes the number without a
			// check: min 2 at position 3 gives "5".
			if (values != null) {
				if (position >= getCount())
					return null;
				return values[position];
			} else {
				return Integer.toString(minValue + position);
			}
		}

		@Override
		public int getCount() {
			// The range count is inclusive: 2..5 gives 5 - 2 + 1 = 4 items.
			return values != null ? values.length : maxValue - minValue + 1;
		}
	}

	/**
	 * Coded value adapter used by coded value spinner in the popup
	 * 
	 */
	protected class CodedValueSpinnerAdapter implements SpinnerAdapter {

		/**
		 * The LinkedHashMap keeps the iteration order of the source map, and keys is a snapshot of
		 * that order used for lookups by index, so position i always names the i-th key.
		 */
		LinkedHashMap<String, String> keyValues = null;
		private String[] keys;

		public CodedValueSpinnerAdapter(Map<String, String> values) {
			if (values == null) {
				keyValues = new LinkedHashMap<String, String>(0);
			} else {
				setKeyValues(values);
			}
		}

		/**
		 * Set the map of values
		 */
		public void setKeyValues(Map<String, String> values) {
			// The map is reused and cleared rather than replaced, and keys is rebuilt on every
			// call so getItem follows the new contents.
			if (keyValues == null)
				keyValues = new LinkedHashMap<String, String>(values == null ? 0
						: values.size());
			else
				keyValues.clear();

			if (values != null)
				keyValues.putAll(values);

			keys = keyValues.keySet().toArray(new String[0]);
		}

		/**
		 * Get the position of the key value in the map.
		 * 
		 * @param attributeInfo
		 *            a pointer to the AttributeInfo whose key you want to
		 *            lookup
		 * @return 0-based index of the key value in the map
		 */
		public int getPosition(AttributeInfo attributeInfo) {
			// Linear search for the attribute's value among the codes. A key matches when both are
			// null, when the strings are equal, or, for double fields, when both parse to the same
			// Double. For example, key "1.0" matches a value of 1, which becomes the string "1".
			String keyToLookup = attributeInfo.value == null ? null
					: attributeInfo.value.toString();
			boolean isDouble = attributeInfo.field != null
					&& attributeInfo.field.getFieldType() == Field.esriFieldTypeDouble;
			int index = -1;
			for (String key : keyValues.keySet()) {
				++index;
				if ((key == null && keyToLookup == null)
						|| (key != null && key.equals(keyToLookup))
						|| (!StringUtil.isEmpty(key)
								&& !StringUtil.isEmpty(keyToLookup)
								&& isDouble && Double.valueOf(key).equals(
								Double.valueOf(keyToLookup)))) {
					return index;
				}
			}

			// With no match, the index after the loop is one past the last key, so the result
			// equals the key count. Example: three keys and no match give 3.
			return ++index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextViewSpinner spinner = null;
			if (convertView != null
					&& convertView instanceof TextViewSpinner) {
				spinner = (TextViewSpinner) convertView;
			} else {
				spinner = new TextViewSpinner(mContext);
				int padding = PopupUtil.convertDpInPixels(mContext, 10);
				spinner.setPadding(padding, padding, padding, padding);
			}
			// Positions past the end show empty text instead of failing.
			if (position >= getCount()) {
				spinner.setText(null);
			} else {
				// getItem returns the code, and the row shows the description mapped to that code.
				spinner.setText(keyValues.get(getItem(position)));
			}
			return spinner;
		}

		@Override
		public long getItemId(int position) {
			if (position >= getCount())
				return -1;
			return position;
		}

		@Override
		public String getItem(int position) {
			if (position >= getCount())
				return null;
			return keys[position];
		}

		@Override
		public int getCount() {
			return keys.length;
		}

		/**
		 * Observers are not kept, so the adapter never reports data changes to the spinner.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextViewSpinner spinner = null;
			if (convertView != null
					&& convertView instanceof TextViewSpinner) {
				spinner = (TextViewSpinner) convertView;
			} else {
				spinner = new TextViewSpinner(mContext);
			}
			spinner.setText(keyValues.get(getItem(position)));
			return spinner;
		}
	}

	/**
	 * Text field behaviours. New instances of AttributeTextWatcher should
	 * implement the abstract methods and as a result, the @code{afterTextChanged} method of the @code{TextWatcher} interface.
	 * 
	 */
	private abstract class AttributeTextWatcher implements TextWatcher {
		/**
		 * The first onTextChanged comes from getView's initial setText, so it is swallowed and not
		 * reported as a user modification.
		 */
		private boolean firstChange = true;
		/** Field type code of the edited field */
		int fieldType;
		private String fieldName;
		/**
		 * Reference to the edit text field which should be stored in the attributes HashMap
		 * of the attribute adapter
		 */
		protected EditText editText;

		public AttributeTextWatcher(EditText editText, String fieldName,
				int fieldType) {
			this.fieldType = fieldType;
			this.fieldName = fieldName;
			this.editText = editText;
		}

		/**
		 * Integer and small-integer fields store an Integer, and double and single fields store a
		 * Double; text that does not parse, including "", stores null. Other field types store the
		 * raw string. Example: "12a" in an integer field stores null.
		 */
		protected void storeValue(String s) {
			Object convertedValue = s;
			switch (fieldType) {
			// Integer field types
			case Field.esriFieldTypeInteger:
			case Field.esriFieldTypeSmallInteger:
				convertedValue = null;
				try {
					convertedValue = Integer.valueOf(s);
				} catch (NumberFormatException nfe) {
				}
				break;
			// Floating point field types
			case Field.esriFieldTypeDouble:
			case Field.esriFieldTypeSingle:
				convertedValue = null;
				try {
					convertedValue = Double.valueOf(s);
				} catch (NumberFormatException nfe) {
				}
				break;
			}
			mAttributes.put(fieldName, convertedValue);
		}

		/**
		 * after == 0 means characters are removed with nothing inserted, such as a backspace, so
		 * the field is marked invalid until afterTextChanged sees remaining text.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// When text is being removed without replacement, mark the field as
			// invalid until new input arrives.
			if (after == 0)
				setRequiredState(editText, true);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only changes after the first one reach onPopupModified; firstChange is cleared on
			// that first call whether or not a listener exists.
			if (mPopup.getPopupListener() != null && !firstChange) {
				mPopup.getPopupListener().onPopupModified();
			} else
				firstChange = false;
		}
	}

	/**
	 * Clamps numeric input before storing it. rangeDomain is set by setupTextField for double and
	 * single fields, but afterTextChanged consults it only for double fields.
	 */
	private class NumericTextWatcher extends AttributeTextWatcher {
		RangeDomain rangeDomain;

		public NumericTextWatcher(EditText editText, String fieldName,
				int fieldType) {
			super(editText, fieldName, fieldType);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Checks that the int survives a round trip through short. Example: "40000" gives
			// shortValue -25536, which differs, so the text becomes "32767"; "-40000" becomes
			// "-32768". Text too long for an int takes the same sign-based path. The setText call
			// re-enters this watcher with the clamped text.
			if (fieldType == Field.esriFieldTypeSmallInteger && s.length() > 0) {
				try {
					Integer integerResult = Integer.valueOf(s.toString());
					short shortResult = integerResult.shortValue();
					if (((int) integerResult) - shortResult != 0) {
						// A lone "-" of length 1 is left alone so the user can go on typing
						// digits.
						if (s.toString().startsWith("-")) {
							if (s.length() > 1)
								editText
										.setText("" + Short.MIN_VALUE);
						} else {
							editText.setText("" + Short.MAX_VALUE);
						}
					}
				} catch (NumberFormatException e) {
					if (s.toString().startsWith("-")) {
						if (s.length() > 1)
							editText.setText("" + Short.MIN_VALUE);
					} else {
						editText.setText("" + Short.MAX_VALUE);
					}
				}
			} else if (fieldType == Field.esriFieldTypeInteger && s.length() > 0) {
				try {
					Integer.valueOf(s.toString());
				} catch (NumberFormatException e) {
					if (s.toString().startsWith("-")) {
						if (s.length() > 1)
							editText.setText("" + Short.MIN_VALUE);
					} else {
						editText.setText("" + Short.MAX_VALUE);
					}
				}
			} else if (fieldType == Field.esriFieldTypeDouble && s.length() > 0
					&& rangeDomain != null) {
				try {
					double dResult = Double.valueOf(s.toString());
					if (dResult < rangeDomain.getMinValue())
						editText.setText(Double.toString(rangeDomain
								.getMinValue()));
					else if (dResult > rangeDomain.getMaxValue())
						editText.setText(Double.toString(rangeDomain
								.getMaxValue()));
				} catch (NumberFormatException e) {
					if (s.toString().startsWith("-")) {
						if (s.length() > 1)
							editText.setText(Double.toString(rangeDomain
									.getMinValue()));
					} else {
						editText.setText(Double.toString(rangeDomain
								.getMaxValue()));
					}
				}
			}
			// Empty text is invalid. The outer setRequiredState acts only on views tagged TRUE, so
			// nullable fields are never counted.
			if (s.length() > 0)
				setRequiredState(editText, false);
			else
				setRequiredState(editText, true);
			super.storeValue(s.toString());
		}
	}

	/**
	 * Stores the text as typed, converted only by the numeric rules in storeValue; no clamping.
	 */
	private class PlainTextWatcher extends AttributeTextWatcher {

		public PlainTextWatcher(EditText editText, String fieldName,
				int fieldType) {
			super(editText, fieldName, fieldType);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The value is stored before validity is updated, so listeners reacting to validity
			// see the new value.
			super.storeValue(s.toString());
			// If the field has text, clear the invalid flag
			if (s.length() > 0)
				setRequiredState(editText, false);
			else
				setRequiredState(editText, true);
		}
	}

	/**
	 * Draws the popup background and a bracket-shaped underline with end ticks one eighth of the
	 * view's height; the line turns red and gets a "!" when invalid. Example: height 80 gives
	 * 10-pixel ticks and a "!" of size 20 drawn 20 pixels left of the right edge.
	 */
	protected class EditTextBackgroundDrawable extends ShapeDrawable {
		/**
		 * Set directly by the owning widget's setRequiredState and read on every draw.
		 */
		boolean invalid = false;
		public static final int STROKE_WIDTH = 2;

		public EditTextBackgroundDrawable() {
			super(new RectShape());
		}

		@Override
		public void draw(Canvas canvas) {
			// The style is fetched on every draw, so color changes show without recreating the
			// drawable.
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();
			Paint drawPaint = new Paint();
			Rect bounds = this.getBounds();
			RectF rect = new RectF(bounds.left, bounds.top, bounds.right,
					bounds.bottom);
			drawPaint.setAntiAlias(true);
			drawPaint.setColor(style.getPopupBackgroundColor());
			drawPaint.setStyle(Style.FILL);
			canvas.drawRect(rect, drawPaint);

			drawPaint.setStrokeWidth(STROKE_WIDTH);
			drawPaint.setAntiAlias(true);
			if (invalid)
				drawPaint.setColor(Color.RED);
			else
				drawPaint.setColor(style.getEditFieldColor());
			// Integer division; a view under 8 pixels tall gets zero-length ticks.
			int bottomLineHeight = (bounds.bottom - bounds.top) / 8;
			drawPaint.setStyle(Style.STROKE);
			// Draw the edit field lines
			canvas.drawLine(bounds.left, bounds.bottom - bottomLineHeight,
					bounds.left, bounds.bottom, drawPaint);
			canvas.drawLine(bounds.left, bounds.bottom, bounds.right,
					bounds.bottom, drawPaint);
			canvas.drawLine(bounds.right, bounds.bottom, bounds.right,
					bounds.bottom - bottomLineHeight, drawPaint);

			if (invalid) {
				Paint exclamationMarkPaint = new Paint();
				exclamationMarkPaint.setColor(Color.RED);
				exclamationMarkPaint.setAntiAlias(true);
				exclamationMarkPaint.setStyle(Style.STROKE);
				exclamationMarkPaint.setTextAlign(Align.LEFT);
				exclamationMarkPaint.setTextSize(bottomLineHeight * 2);
				exclamationMarkPaint.setTypeface(Typeface.create(
						Typeface.SERIF, Typeface.BOLD));
				// The baseline sits at the top of the ticks, so the mark stands just above the
				// underline.
				canvas.drawText("!", bounds.right - 20, bounds.bottom
						- bottomLineHeight, exclamationMarkPaint);
			}
		}
	}

	/**
	 * Adds a filled triangle in the bottom-right corner as the dropdown mark. Example: height 60
	 * gives arrowHeight 60/3 - 2 = 18, with corners at (right-2, bottom-2), (right-2, bottom-18)
	 * and (right-18, bottom-2).
	 */
	protected class SpinnerBackgroundDrawable extends EditTextBackgroundDrawable {

		protected SpinnerBackgroundDrawable() {
			super();
		}

		@Override
		public void draw(Canvas canvas) {
			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();
			Paint drawPaint = new Paint();
			Rect bounds = this.getBounds();

			// The parent draws the fill and underline first, so the triangle lands on top.
			super.draw(canvas);

			// Draw a fold-over arrow
			Path arrowPath = new Path();
			drawPaint.setStyle(Style.FILL);
			if (invalid)
				drawPaint.setColor(Color.RED);
			else
				drawPaint.setColor(style.getEditFieldColor());
			int arrowHeight = (bounds.bottom - bounds.top) / 3 - STROKE_WIDTH;
			arrowPath.moveTo(bounds.right - STROKE_WIDTH, bounds.bottom
					- STROKE_WIDTH);
			arrowPath.lineTo(bounds.right - STROKE_WIDTH, bounds.bottom
					- arrowHeight);
			arrowPath.lineTo(bounds.right - arrowHeight, bounds.bottom
					- STROKE_WIDTH);
			arrowPath.close();
			canvas.drawPath(arrowPath, drawPaint);
		}
	}

	/**
	 * Spinner used for coded-value and range domains; the 40dp right padding keeps the text clear
	 * of the corner triangle.
	 */
	private class DomainSpinner extends Spinner implements
			Required, ArcGISPopupStyle.IPopupStylable {

		/**
		 * Holds the invalid flag; replaced whenever applyStyle runs.
		 */
		SpinnerBackgroundDrawable backgroundDrawable;

		@SuppressWarnings("deprecation")
		public DomainSpinner(Context context) {
			super(context);
			setPadding(PopupUtil.convertDpInPixels(context, 1),
					PopupUtil.convertDpInPixels(context, 1),
					PopupUtil.convertDpInPixels(context, 40),
					PopupUtil.convertDpInPixels(context, 1));
			this.setMinimumHeight(getDefaultSizeInPixels());
			backgroundDrawable = new SpinnerBackgroundDrawable();
			setBackgroundDrawable(backgroundDrawable);

			((ArcGISPopupStyle) mPopup.getLayout().getStyle())
					.registerStylable(DomainSpinner.this);
		}

		@Override
		public boolean getRequiredState() {
			return backgroundDrawable.invalid;
		}

		/**
		 * Increments or decrements the shared counter and notifies only on the 0-to-1 and 1-to-0
		 * transitions. Synchronizing on the counter keeps each change and its notification
		 * together. The outer setRequiredState calls this only on a real state change, which keeps
		 * increments and decrements paired.
		 */
		@Override
		public void setRequiredState(boolean invalid) {
			backgroundDrawable.invalid = invalid;
			if (invalid) {
				synchronized (invalidCount) {
					if (invalidCount.incrementAndGet() == 1
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(false);
					}
				}
			} else {
				synchronized (invalidCount) {
					// The get() > 0 guard keeps the counter from going below zero, for example
					// after refresh has reset it to 0.
					if (invalidCount.get() > 0
							&& invalidCount.decrementAndGet() == 0
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(true);
					}
				}
			}
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.EDIT_FIELD);
		}

		/**
		 * The new drawable starts with invalid false, so the red marking is not carried across a
		 * style change; the counter is left as it was.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				STYLE_ELEMENT styleElement) {
			backgroundDrawable = new SpinnerBackgroundDrawable();
			setBackgroundDrawable(backgroundDrawable);
		}
	}

	/**
	 * Interface implemented by controls that need to indicate whether or not
	 * they are in a valid input state
	 * 
	 */
	public interface Required {
		/**
		 * Set the control's required state. This property is set by the
		 * underlying implementation to indicate that the control is in an
		 * invalid state and needs input before the OK button on an edit popup
		 * can be enabled.
		 * 
		 * @param required
		 */
		public void setRequiredState(boolean required);

		/**
		 * Retrieve the control's required state. This property is set by the
		 * underlying implementation to indicate that the control is in an
		 * invalid state and needs input before the OK button on an edit popup
		 * can be enabled.
		 * 
		 * @return true if the widget must display a red exclamation point to
		 *         indicate that it is in an invalid state; false otherwise.
		 */
		public boolean getRequiredState();
	}

	/**
	 * Edit text widget that has a background that can communicate to the
	 * user if a required field is in an invalid state.
	 * 
	 */
	protected class DefaultAttributeValueEditText extends EditText implements
			Required, ArcGISPopupStyle.IPopupStylable {

		/**
		 * Carries the invalid flag that getRequiredState reports and that the underline color
		 * depends on.
		 */
		EditTextBackgroundDrawable backgroundDrawable;

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		public DefaultAttributeValueEditText(Context context) {
			super(context);
			ArcGISPopupStyle curStyle = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();

			// Replaces the platform edit-text background with the style-aware underline drawable.
			backgroundDrawable = new EditTextBackgroundDrawable();
			setBackgroundDrawable(backgroundDrawable);

			int padding = PopupUtil.convertDpInPixels(mContext, 10);
			DefaultAttributeValueEditText.this.setPadding(padding, padding,
					padding, padding);

			// Only FIELD_VALUE is applied here because the drawable for EDIT_FIELD was just
			// created above.
			applyStyle(curStyle, STYLE_ELEMENT.FIELD_VALUE);

			curStyle.registerStylable(DefaultAttributeValueEditText.this);
		}

		@Override
        public void setRequiredState(boolean invalid) {
			// Same counter protocol as DomainSpinner.setRequiredState: notify on the transition
			// into the first invalid widget and out of the last one.
			backgroundDrawable.invalid = invalid;
			if (invalid) {
				synchronized (invalidCount) {
					if (invalidCount.incrementAndGet() == 1
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(false);
					}
				}
			} else {
				synchronized (invalidCount) {
					if (invalidCount.get() > 0
							&& invalidCount.decrementAndGet() == 0
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(true);
					}
				}
			}
		}

		@Override
        public boolean getRequiredState() {
			return backgroundDrawable.invalid;
		}

		/**
		 * Register the EDIT_FIELD and FIELD_VALUE style elements so that
		 * changes can be applied to the underlying textview
		 * 
		 * @return the EnumSet of ArcGISPopupStyle.STYLE_ELEMENT.EDIT_FIELD and
		 *         ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE
		 */
		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE,
					STYLE_ELEMENT.EDIT_FIELD);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				STYLE_ELEMENT styleElement) {
			switch (styleElement) {
			case FIELD_VALUE:
				this.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						style.getFieldValueFontSize());
				this.setTypeface(style.getFieldValueFontType(),
						style.getFieldValueFontStyle());
				this.setTextColor(style.getFieldValueColor());
				break;
			// A new drawable starts valid; the widget's contribution to invalidCount is not
			// touched here.
			case EDIT_FIELD:
				// Do not set the requiredState set at this point
				backgroundDrawable = new EditTextBackgroundDrawable();
				setBackgroundDrawable(backgroundDrawable);
			}
		}
	}

	/**
	 * A button that shows the date field's value and brings up a date picker
	 * dialog for editing.
	 * 
	 */
	private class DateValueButton extends Button implements Required,
			ArcGISPopupStyle.IPopupStylable {

		/**
		 * Has no visual effect on the button; it only records this widget's contribution to
		 * invalidCount.
		 */
		private boolean required;

		@SuppressWarnings("deprecation")
		public DateValueButton(Context context) {
			super(context);
			ArcGISPopupStyle curStyle = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();
			setGravity(Gravity.LEFT);
			setPadding(PopupUtil.convertDpInPixels(mContext, 10), 0, 0, 0);
			setGravity(Gravity.CENTER_VERTICAL);
			// The hint shows until getView sets formatted date text.
			setHint(Popup.getPopupString("ags_enter_a_date",
					"Enter a date", getContext()));

			applyStyle(curStyle, STYLE_ELEMENT.FIELD_VALUE);
			applyStyle(curStyle, STYLE_ELEMENT.POPUP_BACKGROUND);
			curStyle.registerStylable(DateValueButton.this);
		}

		@Override
		public void setRequiredState(boolean required) {
			this.required = required;
			if (required) {
				synchronized (invalidCount) {
					if (invalidCount.incrementAndGet() == 1
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(false);
					}
				}
			} else {
				synchronized (invalidCount) {
					if (invalidCount.get() > 0
							&& invalidCount.decrementAndGet() == 0
							&& mPopup.getPopupListener() != null) {
						mPopup.getPopupListener().onPopupValidityChanged(true);
					}
				}
			}
		}

		@Override
        public boolean getRequiredState() {
			return required;
		}

		/**
		 * Register the FIELD_VALUE and POPUP_BACKGROUND style elements so that
		 * changes can be applied to the underlying button.
		 * 
		 * @return the EnumSet of ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE and
		 *         ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND
		 */
		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE,
					STYLE_ELEMENT.POPUP_BACKGROUND);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				STYLE_ELEMENT styleElement) {
			switch (styleElement) {
			case FIELD_VALUE:
				this.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						style.getFieldValueFontSize());
				this.setTypeface(style.getFieldValueFontType(),
						style.getFieldValueFontStyle());
				this.setTextColor(style.getFieldValueColor());
				break;
			case POPUP_BACKGROUND:
				// SRC mode replaces the background's pixels with the solid popup background color.
				this.getBackground().setColorFilter(
						style.getPopupBackgroundColor(), PorterDuff.Mode.SRC);
				break;
			}
		}

	}

	/**
	 * A layout that contains date and time widgets for editing a date value.
	 * 
	 */
	private class DateTimePickerLayout extends LinearLayout {
		/**
		 * Public so DateTimePickerDialog can take both pickers directly when no custom layout
		 * resource is set.
		 */
		public DatePicker datePicker;
		public TimePicker timePicker;

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		public DateTimePickerLayout(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			datePicker = new DatePicker(getContext());
			timePicker = new TimePicker(getContext());
			addView(datePicker, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			addView(timePicker, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

	}

	/**
	 * A OnClickListener that shows a DateTimePickerDialog when the dateButton
	 * is clicked.
	 * 
	 */
	protected class DateButtonOnClickListener implements OnClickListener {
		/**
		 * Shared by the OK handler and onClick; the attribute's current value is read from
		 * mAttributes on each click rather than kept here.
		 */
		protected AttributeInfo mAttributeInfo;
		protected long mDate;
		protected long mMin;
		protected long mMax;
		public DateTimePickerDialog dateTimeDialog;

		/**
		 * This constructor is to maintain binary compatibility. Use {@code DateButtonOnClickListener(AttributeInfo attributeInfo, long min,
		 * long max)} instead.
		 * 
		 * @param attributeInfo
		 * @param date
		 * @param min
		 * @param max
		 * @deprecated
		 */
		@Deprecated
		public DateButtonOnClickListener(AttributeInfo attributeInfo,
				long date, long min, long max) {
			this.mAttributeInfo = attributeInfo;
			this.mDate = date;
			this.mMin = min;
			this.mMax = max;
		}

		/**
		 * DateButtonOnClickListener constructor
		 * 
		 * @param attributeInfo
		 *            AttributeInfo for the attribute this Date button is
		 *            associated with.
		 * @param min
		 *            a value used to instantiate the date dialog's
		 *            corresponding minimum date. A Long value that represents
		 *            the date milliseconds (since 1/1/1970) since the epoch.
		 * @param max
		 *            a value used to instantiate the date dialog's
		 *            corresponding maximum date.
		 */
		public DateButtonOnClickListener(AttributeInfo attributeInfo,
				long min, long max) {
			this.mAttributeInfo = attributeInfo;
			this.mMin = min;
			this.mMax = max;
		}

		@Override
		public void onClick(final View button) {
			// The dialog is built on the first click and reused afterwards, and its OK handler
			// keeps the button it was first created for.
			if (dateTimeDialog == null) {
				dateTimeDialog = new DateTimePickerDialog(mContext,
						mAttributeInfo.fieldInfo.getLabel());
				dateTimeDialog.setMinDate(mMin);
				dateTimeDialog.setMaxDate(mMax);
				dateTimeDialog.setOkOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View okButton) {
						// The old value is read before the put so the comparison reflects the
						// prior value. toMillis turns a missing value into the current time, so
						// picking a date for an empty field almost always counts as a
						// modification.
						long datePickerTime = dateTimeDialog.getTime();

						long oldValue = toMillis(getAttributeValue(mAttributeInfo.fieldInfo
								.getFieldName()));
						// Stores the picked time as a Long in milliseconds, which toMillis reads
						// back on the next click.
						mAttributes.put(mAttributeInfo.fieldInfo
								.getFieldName(), datePickerTime);
						((TextView) button)
								.setText(mValueFormat.formatValue(
										mFeatureType,
										datePickerTime,
										mPopup.popupInfo
												.getFieldInfo(mAttributeInfo.fieldInfo
														.getFieldName())));

						if (mPopup.getPopupListener() != null
								&& datePickerTime != oldValue)
							mPopup.getPopupListener().onPopupModified();
						dateTimeDialog.dismiss();
					}
				});
				dateTimeDialog.setCancelOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View cancelButton) {

						dateTimeDialog.dismiss();
					}
				});
			}
			// show() comes first because onCreate runs on the first show and creates the pickers
			// that setTime writes to.
			dateTimeDialog.show();
			long timeValue = toMillis(getAttributeValue(mAttributeInfo.fieldInfo
					.getFieldName()));
			dateTimeDialog.setTime(timeValue);

		}
	}

	/**
	 * Integer and Long become milliseconds; anything else, including null and Double, falls back
	 * to the current time. Example: Integer 5 gives 5L, and null gives now.
	 */
	private long toMillis(Object timeValue) {
		long time = System.currentTimeMillis();
		if (timeValue instanceof Integer) {
			time = ((Integer) timeValue).longValue();
		} else if (timeValue instanceof Long) {
			time = ((Long) timeValue).longValue();
		}
		return time;
	}

	public ArcGISEditAttributesAdapter(Context context, Popup popup) {
		super(context, popup);
	}

	/**
	 * Returns a copy of the map, so callers cannot add or remove entries in the adapter's own
	 * attributes.
	 */
	public Map<String, Object> getAttributes() {
		return new LinkedHashMap<String, Object>(mAttributes);
	}

	/**
	 * Number of Required widgets currently invalid; zero means every required field has a value.
	 * Shared by all widgets of this adapter.
	 */
	AtomicInteger invalidCount = new AtomicInteger(0);

	/**
	 * Creates and returns a default layout if there is no inflatable layout
	 * layout for the provided field type
	 */
	@Override
	protected ViewGroup createDefaultLayout(FIELD_TYPE fieldType) {
		// Fallback row: label, separator, then a value widget chosen by field type, stacked
		// vertically.
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		ArcGISPopupStyle attributeStyle = (ArcGISPopupStyle) mPopup
				.getLayout().getStyle();

		// Field Label
		View fieldLabel = new FieldLabelView(mContext, "", attributeStyle);
		fieldLabel.setId(1);
		layout.addView(fieldLabel);

		// Separator
		View separator = attributeStyle.getCustomFieldSeparator() != null ? attributeStyle
				.getCustomFieldSeparator() : new SeparatorView(mContext,
				attributeStyle);
		layout.addView(separator);

		// Field Value. Default value is an edit text.
		View valueView = null;
		// Domains get a DomainSpinner and dates get a DateValueButton; every other type gets a
		// DefaultAttributeValueEditText.
		switch (fieldType) {
		case CODED_VALUE_DOMAIN:
		case RANGE_DOMAIN:
			valueView = new DomainSpinner(mContext);
			break;
		case DATE:
			valueView = new DateValueButton(mContext);
			break;
		default:
			valueView = new DefaultAttributeValueEditText(mContext);
		}

		valueView.setId(2);
		layout.addView(valueView);
		return layout;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is shown only when the field, if known, is editable and the field info, if known,
		// is both visible and editable; otherwise the row view is null.
		AttributeInfo attributeInfo = getAttributeInfo(position);
		// Don't display fields that are not editable or not visible
		if ((attributeInfo.field == null || attributeInfo.field.isEditable())
				&& (attributeInfo.fieldInfo == null || (attributeInfo.fieldInfo
						.isVisible() && attributeInfo.fieldInfo.isEditable()))) {

			// Make sure we use an ArcGISPopupInfo
			ArcGISPopupInfo templatedArcGISPopupInfo = !(mPopup.popupInfo instanceof ArcGISPopupInfo) ? new ArcGISPopupInfo(
					mPopup.popupInfo)
					: (ArcGISPopupInfo) mPopup.popupInfo;

			FIELD_TYPE defaultLayoutType = determineFieldType(attributeInfo);

			// Unsupported field types produce no row.
			if (defaultLayoutType == FIELD_TYPE.UNSUPPORTED) {
				return null;
			} else {
				LayoutResource layoutResource = getLayoutResource(defaultLayoutType);

				ViewGroup layout = layoutResource.createLayout();
				TextView labelView = (TextView) layout
						.findViewById(layoutResource.mLabelViewId);

				// Label order: the field info's label upper-cased in the default locale, then the
				// raw field name, then empty when both are missing.
				String fieldLabel;
				if (attributeInfo.field == null && attributeInfo.fieldInfo == null)
					fieldLabel = "";
				else if (attributeInfo.fieldInfo == null)
					fieldLabel = attributeInfo.field.getName();
				else
					fieldLabel = attributeInfo.fieldInfo.getLabel().toUpperCase(
						Locale.getDefault());

				labelView.setText(fieldLabel);
				switch (defaultLayoutType) {
				case CODED_VALUE_DOMAIN:
					Spinner domain = (Spinner) layout
							.findViewById(layoutResource.mValueViewId);
					if (attributeInfo.field != null) {
						// A tag of TRUE marks a non-nullable field. setRequiredState acts only on
						// TRUE-tagged views, so nullable fields never count as invalid.
						domain.setTag(attributeInfo.field.isNullable() ? Boolean.FALSE
								: Boolean.TRUE);
						setupSpinner(domain, attributeInfo.field.getName());
					}
					// Nullable fields other than the type-id field get a null code shown as NULL,
					// so the value can be cleared. The type-id field never gets this entry.
					Map<String, String> codedValues = ((CodedValueDomain) attributeInfo.domain)
							.getCodedValues();
					if (attributeInfo.field != null
							&& !attributeInfo.field.getName().equals(
									templatedArcGISPopupInfo.getTypeIdField())
							&& attributeInfo.field.isNullable())
						codedValues.put(null, NULL);
					CodedValueSpinnerAdapter codedAdapter = new CodedValueSpinnerAdapter(
							codedValues);
					domain.setAdapter(codedAdapter);
					// Selects the value's code; with no match, getPosition returns the key count.
					domain.setSelection(codedAdapter.getPosition(attributeInfo));

					// A null or empty value on a non-nullable field starts the row as invalid.
					if (!(attributeInfo.value != null && String.valueOf(
							attributeInfo.value).length() != 0)
							&& attributeInfo.field != null)
						setRequiredState(domain, !attributeInfo.field.isNullable());

					break;

				case RANGE_DOMAIN:
					domain = (Spinner) layout
							.findViewById(layoutResource.mValueViewId);
					if (attributeInfo.field != null) {
						domain.setTag(attributeInfo.field.isNullable() ? Boolean.FALSE
								: Boolean.TRUE);

						setupSpinner(domain, attributeInfo.field.getName());
					}

					double minRange = attributeInfo.domain == null ? Double.MIN_VALUE
							: ((RangeDomain) attributeInfo.domain).getMinValue();
					double maxRange = attributeInfo.domain == null ? Double.MAX_VALUE
							: ((RangeDomain) attributeInfo.domain).getMaxValue();
					// RangeSpinnerAdapter lists whole numbers from the truncated min to the
					// truncated max.
					domain.setAdapter(new RangeSpinnerAdapter(minRange,
							maxRange));
					if (attributeInfo.value != null) {
						double value = Double.parseDouble(attributeInfo.value
								.toString());
						// The position is the value's offset from the truncated minimum. Example:
						// min 3 and value 7.0 give position 4, which shows "7".
						domain.setSelection((int) (value - (int) minRange));
					} else if (attributeInfo.field != null)
						setRequiredState(domain, !attributeInfo.field.isNullable());

					break;
				case DATE:
					Button dateButton = (Button) layout
							.findViewById(layoutResource.mValueViewId);

					if (attributeInfo.field != null) {
						dateButton.setTag(attributeInfo.field.isNullable() ? Boolean.FALSE
								: Boolean.TRUE);
					}

					// With no range domain the dialog has no effective bounds, because the dialog
					// treats the extreme long values as unset.
					long min = Long.MIN_VALUE;
					long max = Long.MAX_VALUE;

					if (attributeInfo.domain != null
							&& attributeInfo.domain instanceof RangeDomain) {
						min = (long) ((RangeDomain) attributeInfo.domain)
								.getMinValue();
						max = (long) ((RangeDomain) attributeInfo.domain)
								.getMaxValue();
					}

					// The stored value must be a numeric string of milliseconds; otherwise the
					// button keeps its hint and the field is not marked invalid.
					long time = System.currentTimeMillis();
					if (attributeInfo.value != null) {
						try {
							time = Long.parseLong(attributeInfo.value
									.toString());
							if (attributeInfo.field != null) {
								dateButton
										.setText(mValueFormat
												.formatValue(
														mFeatureType,
														time,
														mPopup.popupInfo
																.getFieldInfo(attributeInfo.field
																		.getName())));
							}
						} catch (NumberFormatException nfe) {
						}
					} else if (attributeInfo.field != null)
						setRequiredState(dateButton,
								!attributeInfo.field.isNullable());
					// A new listener per getView call, so each call has its own dialog and bounds.
					dateButton.setOnClickListener(new DateButtonOnClickListener(
							attributeInfo, min, max));
					break;

				default:
					EditText fieldValue = (EditText) layout
							.findViewById(layoutResource.mValueViewId);
					if (attributeInfo.field != null) {
						fieldValue.setTag(attributeInfo.field.isNullable() ? Boolean.FALSE
								: Boolean.TRUE);
					}
					// Without a field, length -1 skips the length filter and domain-based clamping
					// does not apply.
					setupTextField(fieldValue,
							attributeInfo.field == null ? "" : attributeInfo.field
									.getName(),
							attributeInfo.field == null ? -1 : attributeInfo.field
									.getLength(),
							attributeInfo.field == null ? 60
									: attributeInfo.field.getFieldType(),
							attributeInfo.domain);

					String valueString = attributeInfo.value == null ? null
							: String.valueOf(attributeInfo.value);
					// setText runs after setupTextField adds the watcher, so the initial value is
					// stored and converted and uses up the watcher's first-change skip.
					fieldValue.setText(valueString);
					if (attributeInfo.fieldInfo != null) {
						// The hint is the tooltip when present and non-empty, otherwise the label.
						fieldValue
								.setHint(attributeInfo.fieldInfo.getTooltip() != null
										&& !attributeInfo.fieldInfo.getTooltip()
												.equals("") ? attributeInfo.fieldInfo
										.getTooltip() : attributeInfo.fieldInfo
										.getLabel());
					}
					// Empty or null initial text on a non-nullable field starts as invalid.
					if (!(valueString != null && valueString.length() != 0)
							&& attributeInfo.field != null)
						setRequiredState(fieldValue, !attributeInfo.field.isNullable());

					break;
				}

				return layout;

			}

		} else {
			// Invisible fields will be represented as null view
			return null;
		}
	}

	/**
	 * Acts only on Required views tagged TRUE and only when the state actually changes. That pairs
	 * each increment with one decrement: calling with true twice increments the counter once.
	 */
	protected void setRequiredState(View view, boolean invalid) {
		if (view instanceof Required
				&& Boolean.TRUE.equals(view.getTag())
				&& ((Required) view).getRequiredState() != invalid) {
			((Required) view).setRequiredState(invalid);
		}
	}

	private void setupSpinner(final Spinner spinner,
			final String fieldName) {
		// The prompt uses the field alias when the popup info knows the field, otherwise the raw
		// field name.
		ArcGISPopupInfo templatedArcGISPopupInfo = !(mPopup.popupInfo instanceof ArcGISPopupInfo) ? new ArcGISPopupInfo(
				mPopup.popupInfo) : (ArcGISPopupInfo) mPopup.popupInfo;
		Field nullableField = templatedArcGISPopupInfo == null ? null
				: templatedArcGISPopupInfo.getField(fieldName);
		spinner.setPrompt(nullableField != null ? nullableField.getAlias()
				: fieldName);

		// Store the selected value and report the change to the popup listener
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selected item is the code, the decimal string from a range adapter, or null
				// for the NULL entry. Selecting null marks a non-nullable spinner invalid.
				Object currentValue = parent.getItemAtPosition(position);
				Object priorValue = mAttributes.get(fieldName);
				// Compares against the stored value so that re-selecting the same item, such as
				// the initial selection in getView, is not reported as a modification.
				boolean bStateModified = currentValue == null ? priorValue != null
						: !currentValue.equals(priorValue);
				mAttributes.put(fieldName, currentValue);
				setRequiredState(spinner, currentValue == null);

				if (mPopup.getPopupListener() != null && bStateModified)
					mPopup.getPopupListener().onPopupModified();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	// Updates the feature type and optionally cascades to the attributes
	// in the popup
	boolean updateFeatureType(final FeatureTemplate featureTemplate,
			FeatureType featureType, ArcGISPopupInfo templatedArcGISPopupInfo,
			Object newSelectedType, UPDATE_TYPE updateType) {
		// Walks every field except the type-id field and compares the previous domain with the new
		// type's domain, and the current value with the template's prototype. The type-id field
		// itself is written after the loop.
		boolean featureTypeModified = false;
		if (featureType != null) {
			Map<String, Domain> newDomains = featureType.getDomains();
			FeatureType prevFeatureType = mFeatureType;
			// Modify the attributes where needed. Don't touch the domains.
			if (updateType != UPDATE_TYPE.JUST_CHECK) {
				mFeatureType = featureType;
			}
			Field[] fields = templatedArcGISPopupInfo.getFields();
			Map<String, Object> newPrototype = featureTemplate != null ? featureTemplate
					.getPrototype() : Collections.<String, Object> emptyMap();
			for (int i = 0; i < fields.length; i++) {
				if (!fields[i].getName().equalsIgnoreCase(
						templatedArcGISPopupInfo.getTypeIdField())) {
					Object newIntialValue = newPrototype.get(fields[i]
							.getName());
					Object curValue = mAttributes.get(fields[i].getName());
					// With no previous feature type, the field's own domain stands in as the
					// current domain.
					Domain curDomain = prevFeatureType != null ? prevFeatureType
							.getDomains().get(fields[i].getName()) : fields[i]
							.getDomain();
					Domain newDomain = newDomains.get(fields[i].getName());
					boolean newDomainIsInherited = false;

					// An inherited domain counts as unchanged when the current value fits the
					// field's own domain: for coded domains, among the coded map's values; for
					// range domains, a Double inside the bounds. Example: range 0..100 and value
					// 42.0 leave the field alone; an Integer value fails the cast and counts as
					// not fitting.
					if (newDomain instanceof InheritedDomain) {
						Domain templateFieldDomain = fields[i].getDomain();
						if (templateFieldDomain instanceof CodedValueDomain) {
							newDomainIsInherited = ((CodedValueDomain) templateFieldDomain)
									.getCodedValues().containsValue(curValue);
						} else if (templateFieldDomain instanceof RangeDomain) {
							RangeDomain range = (RangeDomain) templateFieldDomain;
							try {
								newDomainIsInherited = curValue != null
										&& (Double) curValue >= range
												.getMinValue()
										&& (Double) curValue <= range
												.getMaxValue();
							} catch (ClassCastException e) {
								newDomainIsInherited = false;
							}
						}
					}

					// Store the new initial value when the new domain differs
					// from the old one and does not contain the current value,
					// or when the new initial value differs from the current
					// value.

					if ((newDomain != null && !newDomain.equals(curDomain) && !newDomainIsInherited)
							|| (newIntialValue != null && !newIntialValue
									.equals(curValue))) {
						// UPDATE_SUBTYPE_AND_ATTRIBUTES copies the prototype value, which may be
						// null. JUST_CHECK stops at the first difference. UPDATE_SUBTYPE nulls the
						// value only when the domain changed, and a prototype difference alone
						// leaves it as is.
						if (updateType == UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES) {
							mAttributes.put(fields[i].getName(), newIntialValue);
							featureTypeModified = true;
						} else if (updateType == UPDATE_TYPE.JUST_CHECK) {
							return true;
						} else {
							if (updateType == UPDATE_TYPE.UPDATE_SUBTYPE
									&& newDomain != null && !newDomain.equals(curDomain)
									&& !newDomainIsInherited)
								mAttributes.put(fields[i].getName(), null);
							featureTypeModified = true;
						}
					}
				}
			}
			// Every non-check update stores the new type id, rebuilds the title symbol from the
			// template, refreshes the attribute list, and reports a modification even when no
			// field changed.
			if (updateType != UPDATE_TYPE.JUST_CHECK) {
				mAttributes.put(templatedArcGISPopupInfo.getTypeIdField(),
						newSelectedType);

				View titleView = mPopup.getLayout().getTitleView();
				if (titleView instanceof ArcGISTitleView) {
					((ArcGISTitleView) titleView).mSymbol = templatedArcGISPopupInfo.createSymbolFromTemplate(featureTemplate);
					((ArcGISTitleView) titleView).refresh();
				}
				View attributesView = mPopup.getLayout().getAttributesView();
				if (attributesView instanceof PopupRefreshable) {
					((PopupRefreshable) attributesView).refresh();
				}

				// Indicate the popup has been modified.
				if (mPopup.getPopupListener() != null)
					mPopup.getPopupListener().onPopupModified();
			}
		}

		return featureTypeModified;
	}

	/**
	 * No domain is passed, so double fields set up this way get no range clamping.
	 */
	protected void setBehavior(EditText editText, String fieldName,
			int fieldLength, int fieldType) {
		setupTextField(editText, fieldName, fieldLength, fieldType, null);
	}

	private void setupTextField(final EditText editText, final String fieldName,
			int fieldLength, int fieldType, Domain domain) {

		// Multi-line text is not supported
		editText.setSingleLine();

		// Restrict the number of characters the user can enter given the
		// field.
		if (fieldLength > 0) {
			InputFilter[] inputFilters = new InputFilter[] { new InputFilter.LengthFilter(
					fieldLength) };
			editText.setFilters(inputFilters);
		}
		// Turns web URLs in the field's text into clickable links.
		Linkify.addLinks(editText, Linkify.WEB_URLS);

		switch (fieldType) {
		// Integer field types
		case Field.esriFieldTypeInteger:
		case Field.esriFieldTypeSmallInteger:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			editText.addTextChangedListener(new NumericTextWatcher(editText,
					fieldName, fieldType));
			// On focus loss, a lone "-" is cleared and null is stored, and any non-blank text
			// clears the invalid state.
			editText.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						if (editText.getText().length() == 1
								&& editText.getText().charAt(0) == '-') {
							editText.setText("");
							mAttributes.put(fieldName, null);
						}
						if (editText.getText() != null
								&& editText.getText().toString().trim().length() > 0)
							setRequiredState(editText, false);
					}
				}
			});
			break;
		// Floating point field types
		case Field.esriFieldTypeDouble:
		case Field.esriFieldTypeSingle:
			// Only floating-point fields receive the range domain for clamping.
			NumericTextWatcher numericFormatter = new NumericTextWatcher(
					editText, fieldName, fieldType);
			if (domain != null && domain instanceof RangeDomain)
				numericFormatter.rangeDomain = (RangeDomain) domain;
			editText.addTextChangedListener(numericFormatter);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;
		// All other types store the plain text through PlainTextWatcher.
		default:
			editText.addTextChangedListener(new PlainTextWatcher(editText,
					fieldName, fieldType));
			break;
		}

	}

	/**
	 * A simple dialog containing a DatePicker and TimePicker to edit the date
	 * and time parts of an attribute
	 */
	public class DateTimePickerDialog extends Dialog implements
			DatePicker.OnDateChangedListener {
		private DatePicker datePicker;
		private TimePicker timePicker;
		private View.OnClickListener okListener;
		private View.OnClickListener cancelListener;
		private Button okButton;
		private Button cancelButton;
		private Calendar calendar;
		/**
		 * The extreme values mean unbounded; onDateChanged enforces a bound only when it differs
		 * from these defaults.
		 */
		private long minDate = Long.MIN_VALUE;
		private long maxDate = Long.MAX_VALUE;
		private View pickerView;

		public DateTimePickerDialog(Context context, String title) {
			super(context);
			super.setTitle(title);
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			ScrollView rootScrollView = new ScrollView(getContext());
			
			// Create a layout to hold the picker view and an "ok" and "cancel" button
			LinearLayout dialogLayout = new LinearLayout(getContext());
			dialogLayout.setOrientation(LinearLayout.VERTICAL);

			// With a custom layout resource, only the direct children of the inflated root are
			// scanned for the pickers, and mContext is used as an Activity to inflate it.
			if (mDatePickerResourceId > 0) {
				pickerView = ((Activity) (mContext)).getLayoutInflater().inflate(mDatePickerResourceId, null);
				if (pickerView instanceof ViewGroup) {
					for (int child = 0; child < ((ViewGroup) pickerView).getChildCount(); ++child) {
						View childView = ((ViewGroup) pickerView).getChildAt(child);
						if (childView instanceof DatePicker) {
							datePicker = (DatePicker) childView;
						} else if (childView instanceof TimePicker) {
							timePicker = (TimePicker) childView;
						}
					}
				}
			} else {
				pickerView = new DateTimePickerLayout(getContext());
				datePicker = ((DateTimePickerLayout) pickerView).datePicker;
				timePicker = ((DateTimePickerLayout) pickerView).timePicker;
			}

			dialogLayout.addView(pickerView,
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			
			LinearLayout buttonLayout = new LinearLayout(getContext());
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			okButton = new Button(getContext());
			okButton.setText(android.R.string.ok);
			// The OK and cancel listeners are read here, so they must be set before the first
			// show(), as DateButtonOnClickListener does.
			okButton.setOnClickListener(okListener);
			
			cancelButton = new Button(getContext());
			cancelButton.setText(android.R.string.cancel);
			cancelButton.setOnClickListener(cancelListener);
			
			// A weight of 1 on both buttons splits the row equally between them.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			
			buttonLayout.addView(okButton, layoutParams);
			buttonLayout.addView(cancelButton, layoutParams);
			dialogLayout.addView(buttonLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rootScrollView.addView(dialogLayout);
			setContentView(rootScrollView);
		}

		/**
		 * Set the listener that will react to the ok button clicking.
		 * 
		 * @param listener
		 */
		public void setOkOnClickListener(View.OnClickListener listener) {
			okListener = listener;
		}

		/**
		 * Set the listener that will react to the cancel button clicking.
		 * 
		 * @param listener
		 */
		public void setCancelOnClickListener(View.OnClickListener listener) {
			cancelListener = listener;
		}

		/**
		 * Retrieve the date and time as a long (milliseconds) value for storage
		 * in an attribute record field.
		 * 
		 * @return an object with a Long value that represents the date and the
		 *         time accumulated in the date and time pickers.
		 */
		public long getTime() {
			// The date comes from the calendar as left by setTime or onDateChanged, and only hour
			// and minute come from the picker. Seconds and milliseconds are kept: a time set at
			// 10:15:30.500 and changed to 14:05 gives 14:05:30.500 on that date.
			if (calendar == null)
				calendar = Calendar.getInstance();
			// Set the components
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

			return calendar.getTimeInMillis();
		}

		/**
		 * Set the dialog's widgets to the date and time value held by the
		 * milliseconds value.
		 * 
		 * @param time
		 *            A long value in milliseconds that represents the date and
		 *            time to initialize the dialog's widgets.
		 */
		public void setTime(long time) {
			if (calendar == null)
				calendar = Calendar.getInstance();
			// init also registers this dialog as the date-change listener, so later date picks go
			// through onDateChanged.
			calendar.setTimeInMillis(time);

			datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), this);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}

		/**
		 * @return the minDate
		 */
		long getMinDate() {
			return minDate;
		}

		/**
		 * @param minDate
		 *            the minDate to set
		 */
		void setMinDate(long minDate) {
			this.minDate = minDate;
		}

		/**
		 * @return the maxDate
		 */
		long getMaxDate() {
			return maxDate;
		}

		/**
		 * @param maxDate
		 *            the maxDate to set
		 */
		void setMaxDate(long maxDate) {
			this.maxDate = maxDate;
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (calendar == null)
				calendar = Calendar.getInstance();
			// set(year, month, day) leaves the calendar's time-of-day fields unchanged.
			calendar.set(year, monthOfYear, dayOfMonth);

			// A date past maxDate resets the calendar to the bound, shows a toast, and re-inits
			// the picker with the bound's date; minDate is checked only when maxDate is not
			// exceeded. The calendar then holds the bound's full time, which getTime uses apart
			// from hour and minute.
			if (maxDate < Long.MAX_VALUE
					&& maxDate < calendar.getTimeInMillis()) {
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(maxDate);
				Toast.makeText(
                                        getContext(),
                                        Popup.getPopupString("ags_cannot_exceed_maximum_date",
                                                        mContext) + ": "
                                                        + ArcGISValueFormat.dateFormat.format(calendar.getTime()),
                                        Toast.LENGTH_SHORT).show();
				datePicker.init(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DATE), this);
			} else if (minDate > Long.MIN_VALUE
					&& minDate > calendar.getTimeInMillis()) {
				calendar = Calendar.getInstance();
				calendar.setTimeInMillis(minDate);
				Toast.makeText(
                                        getContext(),
                                        Popup.getPopupString("ags_cannot_exceed_minimum_date",
                                                        mContext) + ": "
                                                        + ArcGISValueFormat.dateFormat.format(calendar.getTime()),
                                        Toast.LENGTH_SHORT).show();
				datePicker.init(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DATE), this);
			}

		}

	}

	@Override
	public boolean isValid() {
		// Valid only when no required widget is currently invalid.
		return invalidCount.get() == 0;
	}

	@Override
	public void refresh() {
		// Resets the counter and reports valid; the widgets' own flags are left as they were.
		invalidCount.set(0);
		if (mPopup.getPopupListener() != null)
			mPopup.getPopupListener().onPopupValidityChanged(true);
	}

}
