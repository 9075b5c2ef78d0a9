/*
 * Builds the read-only attribute list of a popup. When the popup info has a description that is
 * neither null nor the text "null" (in any case), and the context is an Activity, the constructor
 * creates a DescriptionView on the UI thread. While that view exists, the adapter shows it as its
 * one item instead of per-field rows. Otherwise each visible, supported attribute gets a label, a
 * separator and a value built by createDefaultLayout. DescriptionView and FieldValueView register
 * with the popup's ArcGISPopupStyle, so later style setter calls re-apply to them.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.map.popup.PopupInfo;

import java.util.EnumSet;
import java.util.Set;

public class ArcGISReadOnlyAttributesAdapter extends ArcGISAttributesAdapter {
	private WebView descriptionView;

	public ArcGISReadOnlyAttributesAdapter(Context context, Popup popup) {
		super(context, popup);

		final PopupInfo info = mPopup.popupInfo;
		if (info != null && info.getDescription() != null
				&& !info.getDescription().equalsIgnoreCase("null")
				&& context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// If the constructor already runs on the UI thread, runOnUiThread runs this at
					// once. Otherwise descriptionView stays null until the posted task runs, and
					// getCount and getView fall back to field rows meanwhile.
					descriptionView = new DescriptionView(mContext, info);
				}
			});
		}
	}

	public class DescriptionView extends WebView implements IPopupStylable {

		String description;

		public DescriptionView(Context context, PopupInfo info) {
			super(context);

			// A null info yields an empty description, which applyStyle then skips loading.
			description = info == null ? "" : mValueFormat.substituteAttributes(
					mFeatureType, info.getDescription());

			ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout()
					.getStyle();
			// After registering, any style setter that notifies POPUP_BACKGROUND or FIELD_VALUE
			// re-runs applyStyle, so a FIELD_VALUE change reloads the whole page.
			style.registerStylable(this);

			applyStyle(style, STYLE_ELEMENT.POPUP_BACKGROUND);
			applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.POPUP_BACKGROUND,
					STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleElement) {
			if (style != null) {
				if (STYLE_ELEMENT.POPUP_BACKGROUND.equals(styleElement)) {
					setBackgroundColor(style.getPopupBackgroundColor());
				} else if (STYLE_ELEMENT.FIELD_VALUE.equals(styleElement)) {
					if (description != null && !"".equals(description)) {
						// The color keeps only its RGB bits. For example, the default black
						// 0xFF000000 & 0xFFFFFF gives 0, which formats as "#000000", so the alpha
						// is dropped. The description is inserted into the HTML as is.
						loadDataWithBaseURL(
								null,
								"<font color='"
										+ String.format(
												"#%06X",
												(0xFFFFFF & style
														.getFieldValueColor()))
										+ "'>" + description + "</font>",
								"text/html", "utf-8", null);
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		// Exactly one row while a description view exists, whatever the attribute count.
		return descriptionView != null ? 1 : super.getCount();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = null;
		if (descriptionView != null) {
			// The listener is set anew on each getView call. A copy of every event goes to the
			// parent. For events other than ACTION_MOVE, the web view's own handling decides the
			// return value.
			descriptionView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					// Forward a copy of the event to the parent as well
					parent.onTouchEvent(MotionEvent.obtain(event));

					if (event.getAction() != MotionEvent.ACTION_MOVE) {
						return descriptionView.onTouchEvent(event);
					}

					return false;
				}
			});
			
			view = descriptionView;
		} else {

			AttributeInfo info = getAttributeInfo(position);

			// In case of conditional visibility field, if the visible is true,
			// create it. Otherwise create a null view
			if (info.fieldInfo == null || info.fieldInfo.isVisible()) {

				// A hidden field or an unsupported type leaves view null for this position.
				FIELD_TYPE fieldType = determineFieldType(info);

				if (fieldType != FIELD_TYPE.UNSUPPORTED) {

					LayoutResource layoutRes = getLayoutResource(fieldType);

					view = layoutRes.createLayout();
					// Determine the field name for the value
					String fieldName = info.fieldInfo == null ? getAttributeName(position)
							: info.fieldInfo.getLabel();

					TextView fieldLabel = (TextView) view
							.findViewById(layoutRes.mLabelViewId);
					fieldLabel.setText(fieldName);

					String fieldValue = mValueFormat.formatValue(mFeatureType,
							info.value, info.fieldInfo);

					TextView valueView = (TextView) view
							.findViewById(layoutRes.mValueViewId);
					valueView.setText(fieldValue);
				}
			}
		}

		return view;
	}

	@Override
	public void refresh() {
		// Read-only attributes have nothing to refresh
	}

	@Override
	protected ViewGroup createDefaultLayout(FIELD_TYPE fieldType) {
		// The layout is auto-created regardless of the field type

		LinearLayout layout = null;
		if (descriptionView != null) {
			// While a description is shown, no field layout is built and null is returned.
			layout = null;
		} else {
			layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);

			ArcGISPopupStyle defaultStyle = (ArcGISPopupStyle) mPopup
					.getLayout().getStyle();

			FieldLabelView fieldLabelView = new FieldLabelView(mContext, "",
					defaultStyle);
			// Ids 1 and 2 let the label and value be found again with findViewById.
			fieldLabelView.setId(1);
			layout.addView(fieldLabelView);

			View sep = defaultStyle.getCustomFieldSeparator() != null ? defaultStyle
					.getCustomFieldSeparator() : new SeparatorView(mContext,
					defaultStyle);
			layout.addView(sep);

			FieldValueView fieldValueView = new FieldValueView(mContext, "",
					defaultStyle);
			fieldValueView.setId(2);
			layout.addView(fieldValueView);
		}

		return layout;
	}

	public static class FieldValueView extends TextView implements
			IPopupStylable {

		public FieldValueView(Context context, String value,
				ArcGISPopupStyle style) {
			super(context);

			// Padding is left 0, top 13dp, right 10dp and bottom 5dp, each converted to pixels for
			// this context.
			setPadding(
					0,
					PopupUtil.convertDpInPixels(context, 13),
					PopupUtil.convertDpInPixels(context, 10),
					PopupUtil.convertDpInPixels(context, 5));

			// Runs before setText and registration. applyStyle ignores styleElement and always
			// resets size, typeface and color.
			applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);

			setText(value);
			setAutoLinkMask(Linkify.WEB_URLS);

			setGravity(Gravity.CENTER_VERTICAL);

			style.registerStylable(this);
		}

		@Override
		public Set<STYLE_ELEMENT> getRegisteredStyle() {
			return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE);
		}

		@Override
		public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleElement) {
			if (style != null) {
				// The size is read as dip, so the default of 14 means 14dp.
				setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						style.getFieldValueFontSize());
				setTypeface(style.getFieldValueFontType(),
						style.getFieldValueFontStyle());
				setTextColor(style.getFieldValueColor());
			}
		}
	}
}
