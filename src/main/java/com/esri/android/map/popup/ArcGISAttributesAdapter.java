package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An abstract implementation of an ArcGIS Android Adapter which is extended by
 * more concrete implementations. The attribute values of the feature are
 * cached in the order given by the PopupInfo field infos or the feature.
 */
public abstract class ArcGISAttributesAdapter extends Object implements
        Adapter {

    /**
     * The default size of the Adapter items in DP units.
     */
    private int mDefaultSizeDp = 48;

    /**
     * DataSetObservable is a specialization of Observable that exposes methods
     * to manage and notify a list of DataSetObservers.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * A map of field names and field values for field names that are present
     * for this feature.
     */
    protected Map<String, Object> mAttributes;

    /**
     * The view context to display a popup item
     */
    protected Context mContext;

    /**
     * The Popup to work with
     */
    protected Popup mPopup;

    /**
     * The layout settings for coded value fields
     */
    protected LayoutResource mCodedValueResource;

    /**
     * The View Id of the text view in the default layouts to display a field
     * label
     */
    protected static final int FIELD_LABEL_ID = 1;

    /**
     * The View Id of the text view in the default layouts to display a field
     * value
     */
    protected static final int FIELD_VALUE_ID = 2;

    /**
     * Marks the default layout for range value fields
     */
    protected static final int DEFAULT_RANGE_VALUE_LAYOUT = -3;

    /**
     * Marks the default layout for date fields
     */
    protected static final int DEFAULT_DATE_LAYOUT = -4;

    /**
     * Marks the default layout for text fields
     */
    protected static final int DEFAULT_EDIT_TEXT_LAYOUT = -5;

    /**
     * The layout settings for range value fields
     */
    protected LayoutResource mRangeValueResource;

    /**
     * The layout settings for date fields
     */
    protected LayoutResource mDateResource;

    /**
     * The R.layout resource Id for the date picker.
     */
    protected int mDatePickerResourceId;

    /**
     * The layout settings for text fields
     */
    protected LayoutResource mEditTextResource;

    /**
     * Lazily builds the layout settings for a field type on first use, so a setter called earlier
     * takes precedence over the default. The negative default ids are turned into views later by
     * LayoutResource.createLayout. UNSUPPORTED and any other kind share the text settings.
     */
    protected LayoutResource getLayoutResource(FIELD_TYPE fieldType) {
        LayoutResource layoutResource = null;

        switch (fieldType) {
            case DATE:
                if (mDateResource == null) {
                    mDateResource = new LayoutResource(DEFAULT_DATE_LAYOUT,
                            FIELD_LABEL_ID, FIELD_VALUE_ID);
                }
                layoutResource = mDateResource;
                break;

            case RANGE_DOMAIN:
                if (mRangeValueResource == null) {
                    this.mRangeValueResource = new LayoutResource(
                            DEFAULT_RANGE_VALUE_LAYOUT, FIELD_LABEL_ID,
                            FIELD_VALUE_ID);
                }
                layoutResource = mRangeValueResource;
                break;

            case CODED_VALUE_DOMAIN:
                if (mCodedValueResource == null) {
                    this.mCodedValueResource = new LayoutResource(
                            DEFAULT_CODED_VALUE_LAYOUT, FIELD_LABEL_ID,
                            FIELD_VALUE_ID);
                }
                layoutResource = mCodedValueResource;
                break;

            case TEXT:
            default:
                if (mEditTextResource == null) {
                    this.mEditTextResource = new LayoutResource(
                            DEFAULT_EDIT_TEXT_LAYOUT, FIELD_LABEL_ID,
                            FIELD_VALUE_ID);
                }
                layoutResource = mEditTextResource;
        }

        return layoutResource;
    }

    /**
     * Marks the default layout for coded value fields
     */
    protected static final int DEFAULT_CODED_VALUE_LAYOUT = -2;

    /**
     * Sets up the layout for coded values and optionally their text view
     *
     * @param layoutResourceId
     *            The resource identifier of the layout.
     * @param labelViewId
     *            The resource identifier for a text view that will hold the
     *            field name
     * @param valueViewId
     *            The resource identifier for a text view that will hold the
     *            field value
     */
    public void setCodedValueLayoutResourceId(int layoutResourceId,
            int labelViewId, int valueViewId) {
        this.mCodedValueResource = new LayoutResource(layoutResourceId,
                labelViewId, valueViewId);
    }

    /**
     * Sets up the layout for range values and optionally their text view
     *
     * @param layoutResourceId
     *            The resource identifier of the layout.
     * @param labelViewId
     *            The resource identifier for a text view that will hold the
     *            field name
     * @param valueViewId
     *            The resource identifier for a text view that will hold the
     *            field value
     */
    public void setRangeValueLayoutResourceId(int layoutResourceId,
            int labelViewId, int valueViewId) {
        this.mRangeValueResource = new LayoutResource(layoutResourceId,
                labelViewId, valueViewId);
    }

    /**
     * Sets up the layout for dates and optionally their text view
     *
     * @param layoutResourceId
     *            The resource identifier of the layout.
     * @param labelViewId
     *            The resource identifier for a text view that will hold the
     *            field name
     * @param valueViewId
     *            The resource identifier for a text view that will hold the
     *            field value
     */
    public void setDateLayoutResourceId(int layoutResourceId, int labelViewId,
            int valueViewId) {
        this.mDateResource = new LayoutResource(layoutResourceId, labelViewId,
                valueViewId);
    }

    /**
     * Sets the layout resource Id for the date picker.
     *
     * @param datePickerResourceId
     *            The resource identifier of the layout.
     */

    public void setDatePickerLayoutResourceId(int datePickerResourceId) {
        this.mDatePickerResourceId = datePickerResourceId;
    }

    /**
     * Sets up the layout for text fields and optionally their text view
     *
     * @param layoutResourceId
     *            The resource identifier of the layout.
     * @param labelViewId
     *            The resource identifier for a text view that will hold the
     *            field name
     * @param valueViewId
     *            The resource identifier for a text view that will hold the
     *            field value
     */
    public void setEditTextLayoutResourceId(int layoutResourceId,
            int labelViewId, int valueViewId) {
        this.mEditTextResource = new LayoutResource(layoutResourceId,
                labelViewId, valueViewId);
    }

    /**
     * Chooses how a field is edited. Without a field definition the result is always TEXT. When a
     * feature type is known, a field other than the type id field uses its domain only if that
     * type has domains; otherwise the kind follows from the field type code alone.
     */
    protected FIELD_TYPE determineFieldType(AttributeInfo info) {
        // Field info is needed at the least
        if (info.field == null) {
            // Default
            return FIELD_TYPE.TEXT;
        }

        boolean validField = true;
        if (mFeatureType != null) {
            // See if the domain of this attribute should be used
            ArcGISPopupInfo arcgisPopup;
            if (!(mPopup.popupInfo instanceof ArcGISPopupInfo)) {
                arcgisPopup = new ArcGISPopupInfo(mPopup.popupInfo);
            } else {
                arcgisPopup = (ArcGISPopupInfo) mPopup.popupInfo;
            }

            String fieldName = info.field.getName();
            if (fieldName != null
                    && !fieldName.equalsIgnoreCase(arcgisPopup.getTypeIdField())) {
                // A feature type with no domains turns off domain handling for ordinary fields.
                // The type id field, or a field with a null name, keeps validField true.
                if ((mFeatureType.getDomains() == null)
                        || (mFeatureType.getDomains().isEmpty())) {
                    validField = false;
                }
            }
        }

        // If the domain isn't used, the type follows from the field type code
        int fieldTypeCode = info.field.getFieldType();
        if (validField == false) {
            return getFieldTypeForCode(fieldTypeCode);
        }

        // A coded value domain wins over the field type code, so a date field with a coded value
        // domain is treated as CODED_VALUE_DOMAIN, not DATE.
        if ((validField) && (info.domain != null)
                && (info.domain instanceof CodedValueDomain)) {
            return FIELD_TYPE.CODED_VALUE_DOMAIN;
        }

        if ((validField == true) && (info.domain != null)
                && (info.domain instanceof RangeDomain)) {
            // Range domains are only honored on integer and small integer fields. A range on any
            // other type, such as a double, falls through to the field type code.
            if ((fieldTypeCode == Field.esriFieldTypeInteger)
                    || (fieldTypeCode == Field.esriFieldTypeSmallInteger)) {
                return FIELD_TYPE.RANGE_DOMAIN;
            }
        }

        return getFieldTypeForCode(fieldTypeCode);
    }

    /**
     * Date codes map to DATE. Geometry, object id, blob, global id, GUID, raster and XML map to
     * UNSUPPORTED. Every other code is edited as TEXT.
     */
    private FIELD_TYPE getFieldTypeForCode(int fieldTypeCode) {
        switch (fieldTypeCode) {
            case Field.esriFieldTypeDate:
                return FIELD_TYPE.DATE;

            case Field.esriFieldTypeGeometry:
            case Field.esriFieldTypeOID:
            case Field.esriFieldTypeBlob:
            case Field.esriFieldTypeGlobalID:
            case Field.esriFieldTypeGUID:
            case Field.esriFieldTypeRaster:
            case Field.esriFieldTypeXML:
                return FIELD_TYPE.UNSUPPORTED;

            default:
                // Default edit text
                return FIELD_TYPE.TEXT;
        }
    }

    /**
     * Constructs a complex object which includes the PopupField, Domain, and
     * attribute value
     *
     * @param index
     *            The position for the attribute requested.
     * @return an ArcGISAttributesAdapter#AttributeInfo object that has all the
     *         information about the Attribute so far.
     */
    protected AttributeInfo getAttributeInfo(int index) {

        // Field, field info and domain stay null unless the popup info supplies them, and field
        // and domain need an ArcGISPopupInfo. The value is read from the cached attributes in
        // every case.
        PopupInfo popupInfo = mPopup.popupInfo;
        AttributeInfo info = new AttributeInfo();
        String fieldName = this.getAttributeName(index);

        if (popupInfo != null) {
            info.fieldInfo = popupInfo.getFieldInfo(fieldName);

            if (popupInfo instanceof ArcGISPopupInfo) {
                ArcGISPopupInfo arcgisPopupInfo = (ArcGISPopupInfo) popupInfo;

                info.field = arcgisPopupInfo.getField(fieldName);

                // The domain is only looked up when a field info exists; it is resolved against
                // the current feature type.
                info.domain = (info.fieldInfo == null) ? null : mValueFormat
                        .getDomain(mFeatureType, info.fieldInfo, info.field);

            }
        }

        info.value = getAttributeValue(fieldName);

        return info;
    }

    /**
     * The type of field
     */
    protected enum FIELD_TYPE {
        CODED_VALUE_DOMAIN, RANGE_DOMAIN, DATE, TEXT, UNSUPPORTED
    }

    /**
     * Register an observer that is called when changes happen to the data set.
     *
     * @param observer
     *            the object that gets notified when the data set observer
     *            changes.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    /**
     * Unregisters an observer that was previously registered, so as to stop
     * listening.
     *
     * @param observer
     *            the object that gets notified when the data set observer
     *            changes.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Notifies the attached observers (DataSetObserver objects) that the
     * underlying data has changed and the views reflecting the data should be
     * refreshed.
     */
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    /**
     * Notifies the attached observers (DataSetObserver objects) that the
     * underlying data is no longer valid or available.
     */
    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    /**
     * Get the default size of the Adapter items in Pixels.
     *
     * @return the default size in Pixels of the Adapter items.
     */
    int getDefaultSizeInPixels() {
        // 48 dp by default, converted against the current context, so the pixel count depends on
        // screen density.
        return PopupUtil.convertDpInPixels(mContext, mDefaultSizeDp);
    }

    // Formats the attribute values for display
    protected ArcGISValueFormat mValueFormat;

    // Keep the order to match up fields
    private ArrayList<String> attributeNames;

    protected FeatureType mFeatureType;

    /**
     * Creates the AttributesAdapter.
     *
     * @param context
     *            The view context to display a popup item
     * @param popup
     *            The popup to work with
     */
    ArcGISAttributesAdapter(Context context, Popup popup) {
        // Set the context
        this.mContext = context;
        this.mPopup = popup;
        this.mValueFormat = new ArcGISValueFormat(popup);

        reset();
    }

    /**
     * Reset the adapter
     *
     */
    public void reset() {
        // Order I am using is
        // 1) popupinfo field info order
        // 2) order from graphic
        // 3) nothing

        if (this.mPopup.popupInfo != null) {
            // The key order of the field infos becomes the item order, and the cast relies on the
            // map being a LinkedHashMap.
            LinkedHashMap<String, PopupFieldInfo> fieldInfos = (LinkedHashMap<String, PopupFieldInfo>) this.mPopup
                    .popupInfo.getFieldInfos();
            // An empty field info map counts as absent, so the order falls back to the feature's
            // attribute keys.
            if (fieldInfos != null && (fieldInfos.isEmpty() == false)) {
                this.attributeNames = new ArrayList<String>(fieldInfos.keySet());
            }
        }

        // Populate the values from the feature
        if ((this.mPopup.feature != null) && (this.mPopup.feature.getAttributes() != null)) {
            // If we failed before, lets try to populate from feature
            if (this.attributeNames == null) {
                this.attributeNames = new ArrayList<String>(this.mPopup.feature
                        .getAttributes().keySet());
            }

            // Loop over the attributes list (either order from PopupInfo or
            // Graphic)
            // and create a new values map
            if (this.attributeNames != null) {
                // One cache entry per name, in list order. If the feature or its attributes are
                // null, this block is skipped and mAttributes keeps its earlier value, which may
                // be null, while the names may still come from the field infos.
                this.mAttributes = new LinkedHashMap<String, Object>(
                        this.attributeNames.size());
                for (String key : this.attributeNames) {
                    this.mAttributes.put(key,
                            this.mPopup.feature.getAttributeValue(key));
                }
            } else {
                this.mAttributes = new LinkedHashMap<String, Object>(0);
            }
        }

        // Get the type for this attributes adapter
        if (this.mPopup.popupInfo != null
                && this.mPopup.popupInfo instanceof ArcGISPopupInfo) {
            // Runs after the cache is filled, because the type is read from the cached value of
            // the type id field. String.valueOf turns a missing value into "null" before the
            // lookup.
            ArcGISPopupInfo arcgisPopup = (ArcGISPopupInfo) this.mPopup
                    .popupInfo;
            String typeField = arcgisPopup.getTypeIdField();
            if (typeField != null && typeField != "") {
                // Get type
                this.mFeatureType = arcgisPopup.getType(String
                        .valueOf(this.getAttributeValue(typeField)));
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        // Item ids are the positions themselves; see getItemId.
        return true;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return this.getCount() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // The count is the number of names, even when no values were cached. Such items then read
        // as null.
        return (this.attributeNames == null) ? 0 : this.attributeNames
                .size();
    }

    public String getAttributeName(int position) {
        // Positions at or past the count return null instead of throwing.
        if (position >= this.getCount()) {
            return null;
        }

        return this.attributeNames.get(position);
    }

    public Object getAttributeValue(String fieldName) {
        // Returns null both when nothing is cached and when the name has a null or missing value.
        return (this.mAttributes == null) ? null : this.mAttributes.get(fieldName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        return getAttributeValue(this.getAttributeName(position));
    }

    /**
     * Returns the position of the item.
     *
     * @param position
     *            the item position where the id should get dug out
     * @return long the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Refresh the list.
     */
    abstract public void refresh();

    /**
     * Collects edits relative to the feature. Only fields that have a definition of a supported
     * type and a field info that is both editable and visible are considered. A non-null value
     * counts when equals says it differs from the feature's value. A null counts only when the
     * feature had a value and the field is nullable. Example: old 5 and new 5 is omitted; old 5
     * and new null on a non-nullable field is omitted.
     */
    Map<String, Object> getChangedAttributes() {
        Map<String, Object> changedAttributes = new HashMap<String, Object>();
        ArcGISPopupInfo popupInfo;
        // Wrap a plain PopupInfo so field definitions can be read from it.
        if (!(mPopup.popupInfo instanceof ArcGISPopupInfo)) {
            popupInfo = new ArcGISPopupInfo(mPopup.popupInfo);
        } else {
            popupInfo = (ArcGISPopupInfo) mPopup.popupInfo;
        }
        for (String field : mAttributes.keySet()) {
            Field f = popupInfo.getField(field);
            if (f != null
                    && getFieldTypeForCode(f.getFieldType()) != FIELD_TYPE.UNSUPPORTED) {
                PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(field);
                if (fieldInfo != null && fieldInfo.isEditable()
                        && fieldInfo.isVisible()) {
                    Object newValue = mAttributes.get(field);
                    Object oldValue = mPopup.feature
                            .getAttributeValue(field);
                    // add the non null values that are not equal to the
                    // original value
                    if ((newValue != null && !newValue.equals(oldValue))
                            ||
                            // add any null values that are nullable
                            ((newValue == null) && oldValue != null && popupInfo.getField(field) != null && popupInfo.getField(field).isNullable())) {
                        changedAttributes.put(field, newValue);
                    }
                }
            }
        }
        return changedAttributes;
    }

    boolean hasChangedAttributes() {
        // Builds the full change map only to test whether it is empty.
        return !getChangedAttributes().isEmpty();
    }

    protected abstract ViewGroup createDefaultLayout(FIELD_TYPE fieldType);

    /**
     * Holds the layout and view ids for a field and creates the layout
     */

    protected class LayoutResource {

        /**
         * Layout Resource ID
         */
        public int mId;

        /**
         * A text view that will hold the field name
         */
        public int mLabelViewId;

        /**
         * A text view that will hold the field value
         */
        public int mValueViewId;

        public LayoutResource(int layoutId, int labelViewId, int valueViewId) {
            this.mId = layoutId;
            this.mLabelViewId = labelViewId;
            this.mValueViewId = valueViewId;
        }

        /**
         * Positive ids are inflated as layout resources, which needs mContext to be an Activity
         * for the cast to succeed. Inflating without a root drops the layout attributes of the XML
         * root. Zero and negative ids pick a built-in layout, and any unknown one gets the text
         * layout.
         */
        public ViewGroup createLayout() {
            ViewGroup container = null;

            if (mId > 0) {
                container = (ViewGroup) ((Activity) mContext)
                        .getLayoutInflater().inflate(mId, null);
            } else {
                switch (mId) {
                    case DEFAULT_RANGE_VALUE_LAYOUT:
                        container = createDefaultLayout(FIELD_TYPE.RANGE_DOMAIN);
                        break;
                    case DEFAULT_CODED_VALUE_LAYOUT:
                        container = createDefaultLayout(FIELD_TYPE.CODED_VALUE_DOMAIN);
                        break;
                    case DEFAULT_DATE_LAYOUT:
                        container = createDefaultLayout(FIELD_TYPE.DATE);
                        break;
                    case DEFAULT_EDIT_TEXT_LAYOUT:
                    default:
                        // Default to edit text (regardless of type)
                        container = createDefaultLayout(FIELD_TYPE.TEXT);
                }
            }
            return container;
        }
    }

    /**
     * A view that draws a field separator as a styled line.
     */
    public static class SeparatorView extends View implements
            ArcGISPopupStyle.IPopupStylable {
        public SeparatorView(Context context, ArcGISPopupStyle style) {
            super(context);

            this.applyStyle(style,
                    ArcGISPopupStyle.STYLE_ELEMENT.SEPARATOR);
            style.registerStylable(this);
        }

        @Override
        public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
            return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.SEPARATOR);
        }

        @Override
        public void applyStyle(ArcGISPopupStyle style,
                               ArcGISPopupStyle.STYLE_ELEMENT element) {

            // Set the visibility of the 'div'
            this.setVisibility((style.isShowFieldSeparator()) ? View.VISIBLE
                    : View.GONE);

            // A custom separator replaces this view at the same index in its parent, and this view
            // stops receiving style updates. If the view is not attached yet, nothing is swapped.
            // The visibility set above still applies.
            if (style.getCustomFieldSeparator() != null) {
                style.unregisterStylable(this);

                ViewGroup parent = (ViewGroup) this.getParent();

                if (parent != null) {
                    // Keep track of the position so we insert the custom view
                    // in the same position
                    int position = parent.indexOfChild(this);

                    // Remove the default separator view
                    parent.removeView(this);

                    // Place the custom separator at the same position
                    parent.addView(style.getCustomFieldSeparator(), position);

                    parent.postInvalidate();
                }
            } else {
                // Set the color of the separator
                this.setBackgroundColor(style.getFieldSeparatorColor());

                LinearLayout.LayoutParams fieldNameLayoutParams;

                // Full width, separator width as height
                fieldNameLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        style.getFieldSeparatorWidth());

                this.setLayoutParams(fieldNameLayoutParams);
            }
        }
    }

    /**
     * A header view that prints the title of the attribute.
     */
    public static class FieldLabelView extends TextView implements
            ArcGISPopupStyle.IPopupStylable {
        public FieldLabelView(Context context, String labelValue,
                              ArcGISPopupStyle style) {
            super(context);

            // Padding values are in dp and are converted to pixels for the current screen. The
            // left padding stays 0.
            final int TOP_PADDING_DP = 15;
            final int RIGHT_PADDING_DP = 10;
            final int ITEM_BOTTOM_PADDING_DP = 5;

            // Incorporate default padding above, to the right of and below
            // the attribute label
            this.setPadding(0,
                    PopupUtil.convertDpInPixels(context, TOP_PADDING_DP),
                    PopupUtil.convertDpInPixels(context, RIGHT_PADDING_DP),
                    PopupUtil.convertDpInPixels(context, ITEM_BOTTOM_PADDING_DP));

            // The style is applied before the text is set, and the view registers last so later
            // style changes reach it.
            this.applyStyle(style,
                    ArcGISPopupStyle.STYLE_ELEMENT.FIELD_LABEL);
            this.setText(labelValue);

            style.registerStylable(this);
        }

        @Override
        public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
            return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_LABEL);
        }

        @Override
        public void applyStyle(ArcGISPopupStyle style,
                               ArcGISPopupStyle.STYLE_ELEMENT element) {
            // Set the style of the label
            this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFieldLabelFontSize());
            this.setTypeface(style.getFieldLabelFontType(),
                    style.getFieldLabelFontStyle());
            this.setTextColor(style.getFieldLabelColor());
        }
    }

    /**
     * Any field may be null when the popup info or the field definition is missing; see
     * getAttributeInfo.
     */
    protected class AttributeInfo {
        public Field field;

        public PopupFieldInfo fieldInfo;

        public Domain domain;

        public Object value;
    }
}
