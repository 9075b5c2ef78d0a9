/*
 * Supplies a grid or list with one square cell per popup media item, each showing either an image
 * fetched from a URL or a chart drawn from the feature's attributes, with the item's formatted
 * title laid over its bottom edge. The adapter's constructor filters the popup's media infos once,
 * and getView either builds or recycles a RelativeLayout holding a MediaView and a title TextView.
 * Each MediaView loads on the shared executor pool: charts are built from field values and
 * rendered to a bitmap, while images are fetched and decoded. The result or an error text is
 * posted back through a Handler to the thread that created the view. A per-view load counter lets
 * that handler drop results from loads superseded when a cell is recycled.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.map.popup.PopupChartMediaValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.achartengine.chart.PieChart;

/**
 * <p>
 * An adapter that maps media fields from a {@link com.esri.core.map.popup.PopupInfo PopupInfo} to
 * views, and also offers some style customization.
 */
public class ArcGISMediaAdapter implements ListAdapter
{
	/**
	 * Filtered media items in the order the popup info lists them; positions in this list are the
	 * adapter positions and item ids.
	 */
	protected ArrayList<PopupMediaInfo> mMediaInfos = new ArrayList<PopupMediaInfo>();
	/**
	 * Created only when the popup info yields a non-null media array; otherwise mMediaInfos stays
	 * empty, getCount is 0 and getView, the only reader, is not reached.
	 */
	protected ArrayList<MediaView> mMediaViewCache;
	private Context context;
	/**
	 * Starts as 300 dp and is converted to pixels in the constructor; getView uses it directly as
	 * the pixel width and height of every cell.
	 */
	private int columnWidth = 300;
	private int spacingPx = 1;
    /**
     * Id of the MediaView inside a cell. The title's ALIGN_BOTTOM rule in getView passes 1 as its
     * anchor, so that rule depends on this value staying 1.
     */
    private static final int MEDIA_VIEW_ID = 1;

	Popup popup;
	ArcGISValueFormat valueFormat;
	
	public ArcGISMediaAdapter(Context context, Popup popup)
	{
		this.popup = popup;
		this.valueFormat = new ArcGISValueFormat(popup);
		
		// Only ArcGISPopupInfo exposes media infos here; any other popup info leaves the adapter
		// empty.
		if (this.popup.popupInfo != null && popup.popupInfo instanceof ArcGISPopupInfo)
		{
			ArcGISPopupInfo info = (ArcGISPopupInfo) popup.popupInfo;
			PopupMediaInfo[] mediaInfos = info.getMediaInfos();
			if (mediaInfos != null)
			{
				for (PopupMediaInfo mediaInfo : mediaInfos)
				{
					// An image item is kept only if its source URL, after formatting through
					// valueFormat, is non-empty, so a cell is never created for an image with
					// nothing to fetch. Chart items are kept without a check and may still fail
					// later in MediaView.
					if (mediaInfo.getValue() instanceof PopupImageMediaValue)
					{
						PopupImageMediaValue mediaValue = (PopupImageMediaValue) mediaInfo.getValue();
						String sourceURL = valueFormat.formatValue(this.popup.mFeatureType, mediaValue.getSourceURL(), null);
						if (sourceURL != null && sourceURL.length() > 0)
						{
							mMediaInfos.add(mediaInfo);
						}
					}	
					else
					{
						mMediaInfos.add(mediaInfo);
					}
				}
				this.mMediaViewCache = new ArrayList<MediaView>(mMediaInfos.size());
			}
		}
		
		this.context = context;
		// The dp-to-pixel conversion happens only here, so a value later passed to setColumnWidth
		// is taken as pixels.
		this.columnWidth = PopupUtil.convertDpInPixels(context, this.columnWidth);
		this.spacingPx = PopupUtil.convertDpInPixels(context, this.spacingPx);
	}
		
	@Override
	public int getCount()
	{
		return mMediaInfos == null ? 0 : mMediaInfos.size();
	}

	@Override
	public PopupMediaInfo getItem(int position)
	{
		return mMediaInfos == null ? null : mMediaInfos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids; hasStableIds can return true because the list is fixed once the
		// constructor finishes.
		return position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// A single view type means every recycled convertView was built by the else branch below,
		// which is what lets that branch's children be looked up by id without checks.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout layout = null;
		PopupMediaInfo mediaInfo = this.mMediaInfos.get(position);
		if (mediaInfo == null)
		{
			return null;
		}

		// Recycled cell: sizes are reapplied on every call so a change made through setColumnWidth
		// reaches old cells too.
		if (convertView != null)
		{
			layout = (RelativeLayout) convertView;
			MediaView mv = (MediaView) layout.findViewById(MEDIA_VIEW_ID);
            RelativeLayout.LayoutParams paramsMV = new RelativeLayout.LayoutParams(
                    columnWidth,
                    columnWidth);
            paramsMV.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mv.setLayoutParams(paramsMV);

            // Found by MediaTextViewID (2), distinct from MEDIA_VIEW_ID (1), so the two
            // findViewById lookups cannot return the same child.
            TextView tv = (TextView) layout.findViewById(MediaTextViewID);
            RelativeLayout.LayoutParams paramsTV = new RelativeLayout.LayoutParams(
                    columnWidth,
                    columnWidth / 5);
            paramsTV.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            // Here 1 is the anchor view id, so the title's bottom edge lines up with the
            // MediaView's bottom edge.
            paramsTV.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
            tv.setLayoutParams(paramsTV);

			// Loading restarts only when the cell now shows a different item; rebinding the same
			// item keeps the bitmap already shown and avoids a second fetch or render.
			if (!mediaInfo.equals(mv.getMediaInfo()))
			{				
				mv.setMediaInfo(mediaInfo);
				// setMediaInfo must come first, since the background task reads mediaInfo when it
				// runs and the new load number makes results of the old item's load be dropped.
				mv.startLoading();
				String title = valueFormat.formatValue(this.popup.mFeatureType, mediaInfo.getTitle(), null);
				tv.setText(title);
			}
		}
		else
		{
			layout = new RelativeLayout(this.context);
			MediaView mv = new MediaView(this.context, this.popup, mediaInfo);
            mv.setId(MEDIA_VIEW_ID);
			mv.startLoading();
			// Pads the cache with nulls up to the position, then inserts the new view at that
			// position, unless a view is already cached there.
			if (position < this.mMediaViewCache.size() && this.mMediaViewCache.get(position) != null)
			{
			} else
			{
				for (int i = this.mMediaViewCache.size(); i <= position; i++) {
					this.mMediaViewCache.add(null);
				}

				mMediaViewCache.add(position, mv);
			}

            RelativeLayout.LayoutParams paramsMV = new RelativeLayout.LayoutParams(
                    columnWidth,
                    columnWidth);
            paramsMV.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mv.setLayoutParams(paramsMV);
            layout.addView(mv);

			String title = valueFormat.formatValue(this.popup.mFeatureType, mediaInfo.getTitle(), null);

	        TextView tv = new TextView(this.context);
            tv.setId(MediaTextViewID);
            tv.setSingleLine();
            tv.setText(title);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            tv.setBackgroundColor(Color.argb(180, 100, 100, 100));

            RelativeLayout.LayoutParams paramsTV = new RelativeLayout.LayoutParams(
                    columnWidth,
                    columnWidth / 5);
            paramsTV.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            paramsTV.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
            tv.setLayoutParams(paramsTV);
            layout.addView(tv);
		}
		
		// AbsListView parameters are needed because the cell's parent is the list or grid; the
		// cell is square, columnWidth on each side.
		layout.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
		
		return layout;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEmpty()
	{
		return getCount() == 0;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}
	
	public int getColumnWidth()
	{
		return this.columnWidth;
	}
	
	public void setColumnWidth(int columnWidth)
	{
		// Stored as given, with no dp conversion; later getView calls size cells with it in
		// pixels.
		this.columnWidth = columnWidth;
	}

	interface MediaAdapterListener
	{
		void onNoMediaToDisplay();
	}
	
	/**
	 * One square media tile: it starts with a spinning indicator and replaces it with the loaded
	 * bitmap, or hides it and adds a red error label. Its child 0 is always imageView, which
	 * setMediaInfo relies on when it clears older children.
	 */
	static class MediaView extends RelativeLayout
	{
		/**
		 * Told LOADING when startLoading begins and LOADED when the handler finishes, including
		 * after an error or running out of memory.
		 */
		protected interface LoadStatusListener
		{
			void onLoadStatusChanged(STATUS status);
		}
		
		/**
		 * Pie chart of one value per configured field; the constructor throws ChartException when
		 * any value is negative or when none is above zero, and startLoading turns that into an
		 * error label.
		 */
		private class MediaPieChart extends PieChart implements IPopupStylable
		{
			private static final long serialVersionUID = 1L;

			private org.achartengine.renderer.DefaultRenderer pieProperties;
			private int fieldCount;

			/**
			 * Constructor
			 * 
			 * @throws ChartException
			 */
			public MediaPieChart(ArcGISPopupStyle style) throws ChartException
			{
				super(new org.achartengine.model.CategorySeries(mediaInfo.getTitle()), new org.achartengine.renderer.DefaultRenderer());
				PopupChartMediaValue pieMediaValue = (PopupChartMediaValue) mediaInfo
						.getValue();

				// fieldCount must be set before applyStyle runs, because applyStyle adds one
				// colour renderer per field.
				this.fieldCount = (pieMediaValue.getFields() == null) ? 0
						: pieMediaValue.getFields().length;

				// Get properties from superclass
				this.pieProperties = getRenderer();

				// set default style values
				applyStyle(style, STYLE_ELEMENT.MEDIA_VALUES);

				// register to receive future popup style changes
				style.registerStylable(this);

				// Chart properties
				pieProperties.setMargins(getChartPadding());
				pieProperties.setShowLegend(false); // don't show the legend by default
				
				// mDataset is the CategorySeries passed to the superclass, titled with the media
				// title, so slices added here are the ones drawn.
				org.achartengine.model.CategorySeries mSeries = mDataset;
				if (this.fieldCount > 0)
				{

					for (String field : pieMediaValue.getFields())
					{
						PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(field);
						String fieldName = (fieldInfo == null || fieldInfo.getLabel() == null) ? field : fieldInfo.getLabel();
						double dValue = 0;
						Object attrValueObj = popup.feature
								.getAttributeValue(field);
						// A missing attribute counts as a zero-sized slice rather than being
						// skipped, so slice order still matches field order and the colour ramp
						// index.
						if (attrValueObj == null)
						{
							dValue = 0;
						}
						else
						{
							String strAttrValue = attrValueObj.toString();
							dValue = Double.parseDouble(strAttrValue);
						}

						if (dValue < 0) {
							throw new ChartException("Invalid chart");
						}

						mSeries.add(fieldName, dValue);
					}
				}

				
				// Throw an exception if all the values are 0. We do
				// not want to show a chart with no numbers.
				boolean hasNonZero = false;
				// Example: field values 0 and 0 give no positive slice and throw "No values";
				// values 0 and 3 draw one visible slice.
				for (int i = 0; i < mSeries.getItemCount(); i++) 
				{
					if (mSeries.getValue(i) > 0)
					{
						hasNonZero = true;
						break;
					}
				}
				
				if (!hasNonZero)
				{
					throw new ChartException("No values");
				}
			}

			@Override
			public Set<STYLE_ELEMENT> getRegisteredStyle()
			{
				return EnumSet.of(STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style,
					STYLE_ELEMENT elementType)
			{
				// Runs from the constructor and again for each later style change; the renderers
				// for the slices are rebuilt so colours follow the style's ramp, entry i giving
				// the colour and ramp colour of slice i.
				pieProperties.setLabelsTextSize(style.getMediaChartValuesFontSize());
				pieProperties.setTextTypeface(Typeface.create(style.getMediaChartValuesFontType(),
						style.getMediaChartValuesFontStyle()));

				int fontColor = style.getMediaChartValuesColor();
				pieProperties.setLabelsColor(fontColor);

				// delete the default colors
				for (int i = 0; i < pieProperties.getSeriesRendererCount(); i++) {
					pieProperties
							.removeSeriesRenderer(pieProperties.getSeriesRendererAt(i));
				}

				for (int i = 0; i < fieldCount; i++) {
					int[] rgb = style.getColorRamp(i);
					org.achartengine.renderer.SimpleSeriesRenderer pieSegmentColor = new org.achartengine.renderer.SimpleSeriesRenderer();
					pieSegmentColor.setColor(rgb[0]);
					pieSegmentColor.setRampColor(rgb[1]);
					this.pieProperties.addSeriesRenderer(pieSegmentColor);
				}
			}
		}

		/**
		 * Line chart with one point per field, placed at x = 1, 2, 3 and so on, with the field
		 * labels written under those same x positions.
		 */
		private class MediaLineChart extends org.achartengine.chart.LineChart implements IPopupStylable
		{

			private static final long serialVersionUID = 1L;

			org.achartengine.renderer.XYMultipleSeriesRenderer lineProperties;

			MediaLineChart(ArcGISPopupStyle style) 
			{
				super(new org.achartengine.model.XYMultipleSeriesDataset(), new org.achartengine.renderer.XYMultipleSeriesRenderer());
				PopupChartMediaValue lineMediaValue = (PopupChartMediaValue) mediaInfo
						.getValue();

				// Get properties from superclass
				this.lineProperties = getRenderer();

				// Chart properties
				lineProperties.setShowLegend(false); // hide the legend
				lineProperties.setPointSize(5); // specify the width of the lines

				// Sets the border around the chart
				lineProperties.setMargins(getChartPadding());
				
				lineProperties.setXLabelsAlign(Paint.Align.RIGHT);
				lineProperties.setYLabelsAlign(Paint.Align.RIGHT);

				// set default style values
				applyStyle(style, STYLE_ELEMENT.MEDIA_VALUES);
				// register to receive future popup style changes
				style.registerStylable(this);

				// Series colors
				int[] colors = new int[] 
				{
						Color.RED, 
				};

				org.achartengine.chart.PointStyle[] markers = new org.achartengine.chart.PointStyle[] 
				{
						org.achartengine.chart.PointStyle.DIAMOND, 

				};

				// Exactly one renderer is added, matching the single XYSeries built below.
				for (int i = 0; i <= 0; i++) {
					org.achartengine.renderer.XYSeriesRenderer seriesColor = new org.achartengine.renderer.XYSeriesRenderer();
					seriesColor.setFillPoints(true);
					seriesColor.setColor(colors[0]);
					seriesColor.setPointStyle(markers[0]);
					lineProperties.addSeriesRenderer(seriesColor);
				}
				
				org.achartengine.model.XYMultipleSeriesDataset mSeries = getDataset();
				org.achartengine.model.XYSeries curSeries = new org.achartengine.model.XYSeries(mediaInfo.getTitle());
				double fieldNum = 1;

				int m = 0;
				double minY1 = 0;
				// minY1 starts at 0 instead of the first value, so the y axis always reaches down
				// to at least 0.
				double maxY1 = Double.MIN_VALUE;

				double[] x = new double[lineMediaValue.getFields().length];
				double[] y = new double[lineMediaValue.getFields().length];

				for (String field : lineMediaValue.getFields())
				{
					x[m] = fieldNum++;
					Object attrValueObj = popup.feature
							.getAttributeValue(field);
					if (attrValueObj == null) {
						y[m] = (double) 0;
					} else {
						String strAttrValue = attrValueObj.toString();
						// Values are rounded to one decimal with HALF_UP; an attribute of "2.45"
						// plots as 2.5 and "-1.04" as -1.0.
						y[m] = new BigDecimal(strAttrValue).setScale(1,
								RoundingMode.HALF_UP).doubleValue();
					}
					m++;
				}

				int length = x.length;

				for (int j = 0; j < length; j++) 
				{
					if (y[j] > maxY1)
					{
						maxY1 = y[j] ; // For this series
					}	
					if (y[j] < minY1) 
					{
						minY1 = y[j];
					}
					curSeries.add(x[j], y[j]);
				}
				
				mSeries.addSeries(curSeries);
				fieldNum = 1;
				// Label positions restart at 1 so each label sits at the x value its field was
				// plotted at.
				for (String field : lineMediaValue.getFields())
				{
					PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(field);
					String strLabel = (fieldInfo == null || fieldInfo.getLabel() == null) ? field : fieldInfo.getLabel();
					lineProperties.addXTextLabel(fieldNum++, strLabel);
				}

				lineProperties.setXAxisMin(0.5);
				// Half a unit of margin on each side; three fields give an x range of 0.5 to 3.5.
				lineProperties.setXAxisMax(length + 0.5);
				lineProperties.setYAxisMin(minY1);
				// One unit of headroom above the highest point keeps the top marker inside the
				// plot.
				lineProperties.setYAxisMax(maxY1 + 1);
				// Zero numeric x labels leaves only the text labels added above.
				lineProperties.setXLabels(0);
				lineProperties.setYLabels(length + 1);
			}

			@Override
			public Set<STYLE_ELEMENT> getRegisteredStyle()
			{
				return EnumSet.of(STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style,
					STYLE_ELEMENT elementType)
			{
				// Only fonts and colours are restyled here; the series colour and marker set in
				// the constructor stay as they are.
				lineProperties.setLabelsTextSize(style.getMediaChartValuesFontSize());
				lineProperties.setAxisTitleTextSize(style.getMediaChartValuesFontSize());
				lineProperties.setTextTypeface(Typeface.create(style.getMediaChartValuesFontType(),
						style.getMediaChartValuesFontStyle()));
				int fontColor = style.getMediaChartValuesColor();
				lineProperties.setAxesColor(fontColor);
				lineProperties.setLabelsColor(fontColor);
			}

		}
		
		/**
		 * Column or bar chart with one bar per field, built the same way as the line chart but
		 * drawn as a single category series converted to an XY series.
		 */
		private class MediaColumnChart extends org.achartengine.chart.BarChart implements IPopupStylable
		{
			private static final long serialVersionUID = 1L;
			/**
			 * Creates a column or bar chart.
			 *
			 * @param thinChart true for a column chart, false for a bar chart
			 */
			public MediaColumnChart(ArcGISPopupStyle popupStyle, boolean thinChart)
			{
				// Type.DEFAULT is passed because there is only one series, so no stacking mode
				// applies.
				super(new org.achartengine.model.XYMultipleSeriesDataset(), new org.achartengine.renderer.XYMultipleSeriesRenderer(), org.achartengine.chart.BarChart.Type.DEFAULT);
			
				PopupChartMediaValue mediaValue = (PopupChartMediaValue) mediaInfo
						.getValue();
				
				// Set before applyStyle, which adds one colour renderer per field.
				fieldCount = (mediaValue.getFields() == null) ? 0
						: mediaValue.getFields().length;
	
				chartProperties = getRenderer();
				
				// set default style values
				applyStyle(popupStyle, STYLE_ELEMENT.MEDIA_VALUES);

				// register to receive future popup style changes
				popupStyle.registerStylable(this);
				
				//Specify if the chart is thin or thick
				chartProperties.setOrientation((thinChart) ? org.achartengine.renderer.XYMultipleSeriesRenderer.Orientation.HORIZONTAL : 
					org.achartengine.renderer.XYMultipleSeriesRenderer.Orientation.VERTICAL);
				chartProperties.setDisplayChartValues(false);
				// hide the legend
				chartProperties.setShowLegend(false);
				// Sets the border around the chart
				chartProperties.setMargins(getChartPadding());

				chartProperties.setBarSpacing(.2);
				
				chartProperties.setXLabelsAlign(Paint.Align.RIGHT);
				chartProperties.setYLabelsAlign(Paint.Align.RIGHT);
				
				org.achartengine.model.XYMultipleSeriesDataset mSeries = getDataset();
				double minY1 = 0;
				double maxY1 = Double.MIN_VALUE;
				
				double y; // For this series
				// With no fields no series is added, and the x axis spans 0.5 to 0.5.
				if (fieldCount > 0)
				{
					org.achartengine.model.CategorySeries curSeries = new org.achartengine.model.CategorySeries(mediaInfo.getTitle());
					double pos = 1;
					for (String field : mediaValue.getFields())
					{
						PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(field);
						String fieldName = (fieldInfo == null || fieldInfo.getLabel() == null) ? field : fieldInfo.getLabel();
						Object attrValueObj = popup.feature.getAttributeValue(field);
						if (attrValueObj == null)
						{
							y = 0.0;
						}
						else
						{
							String strAttrValue = attrValueObj.toString();
							y = new BigDecimal(strAttrValue).setScale(1, RoundingMode.HALF_UP).doubleValue();
						}

						// Label positions start at 1 and advance with each bar, so each label
						// lands under its own bar.
						chartProperties.addXTextLabel(pos++, fieldName);
						curSeries.add(y);
						
						if (y > maxY1)
						{
							maxY1 = y;
						}
						
						if (y < minY1)
						{
							minY1 = y;
						}
					}
					mSeries.addSeries(curSeries.toXYSeries());
				}
				
				chartProperties.setXAxisMin(0.5);
				// Unlike the line chart, no headroom is added, so the tallest bar reaches the top
				// of the y range.
				chartProperties.setYAxisMin(minY1);
				chartProperties.setYAxisMax(maxY1);
				chartProperties.setXAxisMax(fieldCount + .5);
				chartProperties.setXLabels(0);
				chartProperties.setYLabels(fieldCount);
			}
			
			@Override
			public Set<STYLE_ELEMENT> getRegisteredStyle() 
			{
				return EnumSet.of(STYLE_ELEMENT.MEDIA_VALUES);
			}

			@Override
			public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT elementType) 
			{
				chartProperties.setLabelsTextSize(style.getMediaChartValuesFontSize());
				chartProperties.setTextTypeface(Typeface.create(style.getMediaChartValuesFontType(), 
						style.getMediaChartValuesFontStyle()));
				
				int fontColor = style.getMediaChartValuesColor();
				chartProperties.setAxesColor(fontColor);
				chartProperties.setLabelsColor(fontColor);
				
				// Appends one colour renderer per field, colour i from the style's ramp entry i.
				for (int i = 0; i < fieldCount; i++)
				{
					int[] rgb = style.getColorRamp(i);
					org.achartengine.renderer.SimpleSeriesRenderer fieldColor = new org.achartengine.renderer.SimpleSeriesRenderer();
					fieldColor.setColor(rgb[0]);
					fieldColor.setRampColor(rgb[1]);
					this.chartProperties.addSeriesRenderer(fieldColor);
				}
								
			}
			
			private org.achartengine.renderer.XYMultipleSeriesRenderer chartProperties;
			private int fieldCount;
			
		}
		
		/**
		 * Carries the user-visible message text; startLoading posts its message as MSG_ERROR, and
		 * the handler shows it in the error label.
		 */
		private class ChartException extends Exception
		{
			private static final long serialVersionUID = 1L;
			
			public ChartException(String message)
			{
				super(message);
			}
		}
		
		/**
		 * Holds the last chart built by startLoading; it stays null for an image item.
		 */
		private org.achartengine.chart.AbstractChart chart;
		
		protected static enum STATUS
		{
			NOT_LOADED,
			LOADING,
			LOADED
		}

		/*
		 * Message types handled by the handler:
		 * MSG_LOADED         loaded with no exception
		 * MSG_ERROR          error while loading
		 * MSG_OUT_OF_MEMORY  out of memory while loading
		 * MSG_NO_URL         no URL provided
		 */
		protected static final int MSG_LOADED = 0;
		protected static final int MSG_ERROR = 1;
		protected static final int MSG_OUT_OF_MEMORY = 2;
		protected static final int MSG_NO_URL = 3;
		
		/**
		 * NOT_LOADED only until the first startLoading; afterwards it alternates between LOADING
		 * and LOADED.
		 */
		STATUS status = STATUS.NOT_LOADED;
		String errorMessage;
		Bitmap bitmap; // Doesn't get handed to RelativeLayout, so we need to know that this is 
		               //   out there as well as 'handed-off' children.
		ImageView imageView;
		PopupMediaInfo mediaInfo;
		Popup popup;
		ArcGISValueFormat valueFormat;
		private ArcGISPopupStyle popupStyle;
		// Counts startLoading calls; a message from an older load, whose cell now shows another
		// item, is dropped.
		int loadCount;
		
		/**
		 * Optional, and it is called on the handler's thread for LOADED and on the caller's thread
		 * for LOADING.
		 */
		protected LoadStatusListener loadStatusListener;

		/**
		 * Created with the constructing thread's Looper, so handleMessage runs on that thread and
		 * may change views, while startLoading's task posts here from a pool thread.
		 */
		final Handler handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// arg1 is the load number captured in startLoading; example: load 1 starts for
				// item A, the cell is rebound to B as load 2, and A's message with arg1 = 1 is
				// ignored.
				if (msg.arg1 != loadCount)
					return true;
				switch (msg.what)
				{
				case MSG_LOADED:
					// The key "bitmap" must match the one used by startLoading when it builds the
					// Bundle.
					Bitmap bitmap = (Bitmap) ((Bundle) msg.obj)
							.getParcelable("bitmap");
					imageView.setImageBitmap(bitmap);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setFocusable(false);
					imageView.setFocusableInTouchMode(false);
					imageView.setOnTouchListener(null);
					imageView.setBackgroundColor(Color.argb(255, 250, 250, 250));

                    // The spinner was added with WRAP_CONTENT; filling the parent with CENTER_CROP
                    // makes the result cover the whole tile, cropping the overflow.
                    RelativeLayout.LayoutParams paramsIV = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams
                                    .MATCH_PARENT,
                            ViewGroup.LayoutParams
                                    .MATCH_PARENT);
                    paramsIV.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    imageView.setLayoutParams(paramsIV);

                    status = STATUS.LOADED;
					if (loadStatusListener!=null)
					{
						loadStatusListener.onLoadStatusChanged(status);
					}
					requestLayout();
					postInvalidate();

					break;
				case MSG_ERROR:
				case MSG_NO_URL:
					// The spinner is hidden and replaced by the label; the label is added after
					// imageView, so setMediaInfo's removal from index 1 takes it away.
					imageView.setVisibility(GONE);

					errorMessage = (String) msg.obj;
					// A null message leaves an empty tile with no label.
					if (errorMessage != null)
					{		
						TextView errorGlassTextView = new TextView(getContext());
						errorGlassTextView.setText(errorMessage);
						errorGlassTextView.setGravity(Gravity.CENTER);
						errorGlassTextView.setTextColor(Color.RED);
						errorGlassTextView.setTypeface(Typeface.DEFAULT_BOLD);
						RelativeLayout.LayoutParams paramsTV = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
						paramsTV.setMargins(10, 10, 10, 10);
                        paramsTV.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        addView(errorGlassTextView,paramsTV);
					}
					
					// default to convert to common 'loaded' status
				case MSG_OUT_OF_MEMORY:
					// Out of memory sets LOADED but leaves the spinner visible, since only the
					// error cases above hide imageView.
					status = STATUS.LOADED;
					if (loadStatusListener!=null)
					{
						loadStatusListener.onLoadStatusChanged(status);
					}
					requestLayout();
					postInvalidate();
				}
				return true;
			}
		});

		public MediaView(Context context, Popup popup, PopupMediaInfo mediaInfo)
		{
			super(context);

	        this.mediaInfo = mediaInfo;
			this.popup = popup;
			this.valueFormat = new ArcGISValueFormat(popup);
			// The popup's layout style is cast to ArcGISPopupStyle; the chart classes register
			// with it for later style changes.
			this.popupStyle = (ArcGISPopupStyle) this.popup.getLayout().getStyle();
			this.setBackgroundColor(Color.argb(255, 250, 250, 250));

	        // set center progress bar in case bitmap if long time loading
	        ProgressBar pBar = new ProgressBar(getContext());

			imageView = new ImageView(getContext());
			imageView.setPadding(4, 4, 4, 4);

			// The progress bar itself is never added; only its indeterminate drawable is borrowed,
			// started and given imageView as callback so animation frames redraw the image view.
			Drawable drawable = pBar.getIndeterminateDrawable();
			if (drawable instanceof Animatable) {
				((Animatable) drawable).start();
				drawable.setCallback(imageView);
			}
			imageView.setImageDrawable(drawable);
   
            RelativeLayout.LayoutParams paramsIV = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsIV.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // imageView is the first child added, which makes it child 0.
            addView(imageView, paramsIV);
		}

		public void startLoading()
		{
			this.status = STATUS.LOADING;
			// The number is captured in a final local so every message this task posts carries it,
			// and the handler can tell it apart from a newer load.
			final int load = ++loadCount;
			if (this.loadStatusListener!=null)
			{
				this.loadStatusListener.onLoadStatusChanged(this.status);
			}
			// All chart building, rendering, fetching and decoding happens on the pool thread;
			// only the handler touches the view tree afterwards.
			SharedExecutors.getPool().submit(new Runnable() 
			{
				@Override
				public void run()
				{	
					try {
						switch (mediaInfo.getType())
						{					
							case COLUMNCHART:
			                    chart = new MediaColumnChart(popupStyle, true);
			                    bitmap = renderChart(chart);
			                    break;
							case BARCHART:
								chart = new MediaColumnChart(popupStyle, false);
		                        bitmap = renderChart(chart);
		                        break;
							case LINECHART:
			                    chart = new MediaLineChart(popupStyle);
			                    bitmap = renderChart(chart);
			                    break;
			                case PIECHART:
			                    chart = new MediaPieChart(popupStyle);
			                    bitmap = renderChart(chart);
			                    break;
			                case IMAGE:
			                {
			                	PopupImageMediaValue mediaValue = (PopupImageMediaValue)mediaInfo.getValue();
								
								String urlString = valueFormat.formatValue(popup.mFeatureType, mediaValue.getSourceURL(), null);
								// The URL is formatted again at load time, so an empty result is
								// still reported as MSG_NO_URL with a visible message.
								if (urlString == null || urlString.isEmpty()) {
				                    postMessage("No URL provided", MediaView.MSG_NO_URL, load);
				                    return;
				                }
								bitmap = loadBitmapFromUrl(urlString);
			                	break;
			                }
						}
					}
				    catch (ChartException chartException) {
	                    postMessage(chartException.getMessage(), MediaView.MSG_ERROR, load);
	                    return;
	                } catch (OutOfMemoryError e) {
	                    postMessage("Ran out of memory when retrieving this media", MediaView.MSG_OUT_OF_MEMORY, load);
	                    return;
	                } 

					// Reached only when no exception cut the switch short; the bitmap travels in a
					// Bundle under "bitmap" because a Message field holds a single object.
					Message msg = handler.obtainMessage(MediaView.MSG_LOADED, load, 0);
					Bundle bundle = new Bundle();
					bundle.putParcelable("bitmap", bitmap);
					msg.obj = bundle;
					msg.sendToTarget();
				}
			});
		}
	
		public Bitmap getBitmap()
		{
			return bitmap;
		}
		
		public org.achartengine.chart.AbstractChart getChart()
		{
			return chart;
		}
		
		public String getErrorMessage()
		{
			return errorMessage;
		}
		
		PopupMediaInfo getMediaInfo()
		{
			return this.mediaInfo;
		}
		
		void setMediaInfo(PopupMediaInfo mediaInfo)
		{
			// Must run before startLoading when a recycled view is rebound, because the background
			// task reads this field.
			this.mediaInfo = mediaInfo;
			// An error label left by the earlier item goes, and the image view shows again.
			removeViews(1, getChildCount() - 1);
			imageView.setVisibility(VISIBLE);
		}
		
		void postMessage(String msgDetail, int msgType, int load)
		{
            Message msg = handler.obtainMessage(msgType, load, 0);
            msg.obj = msgDetail;
            msg.sendToTarget();
		}
		
		private Bitmap decodeBitmap(byte[] bytes)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Purgeable, input-shareable decoding lets the system reclaim pixel memory of the
			// decoded bitmap; both chart renders and fetched images go through here.
			options.inInputShareable = true;
			options.inPurgeable = true;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		}
		
		/**
		 * Fetches the bytes with ResourceFetcher and decodes them; every failure, including
		 * running out of memory, becomes a ChartException and so a MSG_ERROR label rather than
		 * MSG_OUT_OF_MEMORY.
		 */
		Bitmap loadBitmapFromUrl(String urlString) throws ChartException
		{
			Bitmap bitmap = null;
			if (urlString != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try	
				{
	                byte[] bytes = ResourceFetcher.requestBytes(urlString, null);
	                bitmap = decodeBitmap(bytes);
				}
				catch (MalformedURLException e)
				{
					throw new ChartException("Cannot load image due to an invalid url");
				}
	            catch (IOException e) 
	            {
	                throw new ChartException("Cannot load image");
	            }
	            catch (OutOfMemoryError e) 
	            {
	                throw new ChartException("cannot load image due to low memory");
	            }
	            catch (Exception e)
	            {
	            	e.printStackTrace();
	            	throw new ChartException("Cannot load image");
	            }
	            finally
	            {
	            	try
					{
						baos.close();
					}
					catch (IOException e)
					{	
						e.printStackTrace();
					}
	            }
			}
			return bitmap;
		}
		
		/**
		 * Draws the chart onto a 512-by-512 ARGB_8888 bitmap, about 1,048,576 bytes of pixels,
		 * compresses it to PNG and decodes it again so the returned copy gets decodeBitmap's
		 * purgeable options.
		 */
		Bitmap renderChart(org.achartengine.chart.AbstractChart chart)
		{
			int defaultWidth = 512;
	        int defaultHeight = 512;
			
			Bitmap bitmap = Bitmap.createBitmap(defaultWidth, defaultHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			
			chart.draw(canvas, 0, 0, defaultWidth, defaultHeight, paint);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bytes = null;
			
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos))
			{
				bytes = baos.toByteArray();
			}

			try
			{
				baos.close();
			}
			catch (IOException e)
			{	
				e.printStackTrace();
			}
			
			Bitmap bitmap1 = decodeBitmap(bytes);
			// The drawn original is recycled once the decoded copy exists; only the copy is kept
			// in the bitmap field and shown.
			bitmap.recycle();
			return bitmap1;
		}
		
		int[] getChartPadding()
		{
			// Returns a new array on each call in the order top, right, bottom, left, the order
			// the charts' setMargins calls receive.
			int[] padding = new int[4];
			padding[0] = 10; //top
			padding[1] = 20; //right
			padding[2] = 10; //bottom
			padding[3] = 20; //left
			
			return padding;
		}
		
		public STATUS getStatus()
		{
			return this.status;
		}
		
	}
	
	/**
	 * Id of the title TextView in each cell; it must differ from MEDIA_VIEW_ID so getView's two
	 * lookups find different children.
	 */
	private static final int MediaTextViewID = 2;

}
