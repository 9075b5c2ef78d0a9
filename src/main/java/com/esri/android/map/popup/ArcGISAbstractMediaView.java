/*
 * Builds a vertical block of a header label, a separator and a grid of media items for a popup,
 * and works out the grid's column layout each time the grid is measured. The inner grid is an
 * inner (non-static) class, so its onMeasure writes the outer view's mNumberOfColumns and
 * mAdjustedColumnWidth and sets the width on mGrid. Subclasses read these fields after measuring,
 * for example to size adapter cells.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ArcGIS abstract view for photo and attachment media views.
 * Sets text properties and creates grid view.
 *
 */
public class ArcGISAbstractMediaView extends LinearLayout {

    public class ExpandableHeightGridView extends GridView {

        public ExpandableHeightGridView (Context context) {
            super(context);
        }

        public ExpandableHeightGridView (Context context, AttributeSet attribs) {
            super(context,attribs);
        }

        public ExpandableHeightGridView (Context context, AttributeSet attribs, int defStyle) {
            super(context,attribs, defStyle);
        }

        /**
         * Measuring with an AT_MOST height of Integer.MAX_VALUE >> 2 keeps the size within the
         * bits a MeasureSpec can hold, so the grid takes its full content height. Example:
         * measured width 500px with 150dp at density 1 gives 150px; 500/150 = 3 columns; leftover
         * 500 - (450 + 2*5) = 40; 40/3 = 13, so each column is 163px. The remainder is dropped by
         * integer division.
         */
        @Override
        public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
            // Do not let the grid view scroll separately from the popup view
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));

            mAdjustedColumnWidth = PopupUtil.convertDpInPixels(getContext(), COLUMN_WIDTH);

            // Calculate the number of columns available, at least one
            mNumberOfColumns = Math.max(1, getMeasuredWidth() / mAdjustedColumnWidth);

            /*
             * Distribute the space left over after the columns and the spacing between them
             * evenly to each column
             */
            mAdjustedColumnWidth = mAdjustedColumnWidth
              + (getMeasuredWidth() - ((mNumberOfColumns * mAdjustedColumnWidth) + (mNumberOfColumns - 1)
                  * VERTICAL_SPACING))
              / mNumberOfColumns;

            mGrid.setColumnWidth(mAdjustedColumnWidth);
            // Pinning the layout height to the measured content height makes the parent give the
            // grid its whole height.
            this.getLayoutParams().height = this.getMeasuredHeight();
        }
    }

    /**
     * Used for both vertical and horizontal grid spacing and in the column-width arithmetic, as
     * raw pixels.
     */
    protected static final int VERTICAL_SPACING = 5;
    /**
     * In dp; it is converted to pixels on every measure pass, before columns are counted.
     */
    protected static final int COLUMN_WIDTH = 150;

    protected TextView mHeader;
    protected View mSeparator;

    protected ExpandableHeightGridView mGrid;

    // Number of columns in the grid view
    protected int mNumberOfColumns;

    // Each column's width after adjustments
    protected int mAdjustedColumnWidth;
    
    /**
     * Package-private so subclasses can read its popupInfo and layout style.
     */
    Popup popup;

    public ArcGISAbstractMediaView(Context context, Popup popup, String headerText) {
        super(context);
        this.setOrientation(VERTICAL);
        this.popup = popup;
        // The cast throws ClassCastException if the popup layout's style is not an
        // ArcGISPopupStyle.
        ArcGISPopupStyle style = (ArcGISPopupStyle) this.popup.getLayout().getStyle();
        mHeader = new ArcGISAttributesAdapter.FieldLabelView(getContext(), headerText, style);
        addView(mHeader);

        // A custom separator from the style takes precedence over the default separator view.
        if (style.getCustomFieldSeparator() != null)
          mSeparator = style.getCustomFieldSeparator();
        else
          mSeparator = new ArcGISAttributesAdapter.SeparatorView(getContext(), style );
        addView(mSeparator);

        mGrid = new ExpandableHeightGridView(getContext());
        // The 30px top padding stays visible as content because clipToPadding is turned off below.
        mGrid.setPadding(0, 30, 0, 0);

        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mGrid.setLayoutParams(params);

        mGrid.setGravity(Gravity.CENTER);
        mGrid.setVerticalSpacing(VERTICAL_SPACING);
        mGrid.setHorizontalSpacing(VERTICAL_SPACING);
        mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGrid.setNumColumns(GridView.AUTO_FIT);
        mGrid.setClipToPadding(false);

        // These params, not the ones set on the grid earlier, are the ones in effect once the grid
        // is added.
        LayoutParams gridLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridLayoutParams.gravity = Gravity.CENTER;

        addView(mGrid, gridLayoutParams);
    }



}
