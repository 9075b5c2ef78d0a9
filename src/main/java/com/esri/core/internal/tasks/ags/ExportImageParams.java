/*
 * Collects the parameters of an image-service export and turns them into the string map that
 * ExportImageTask sends to "/exportImage". buildParams writes the extent, size and spatial
 * references the same way as the map export. Then, only when imageParameters is set, it writes the
 * image options, band ids, rendering rule, mosaic rule and time. If a where clause is set, it is
 * merged into a copy of the caller's mosaic rule or into a default rule built from
 * mosaicRuleSource; without one, the caller's rule is sent unchanged.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.TimeExtent;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <b> <u>Purpose</u>: </b> This class defines parameters to get a exported
 * image from an ArcGIS Server image service.
 * 
 */

public class ExportImageParams extends ExportParams
{

	private static final long		serialVersionUID				= 1L;

	int								width							= -1;
	int								height							= -1;

	SpatialReference				imageSpatialReference;

	Envelope						bbox;
	SpatialReference				bboxSpatialReference;

	ImageServiceParameters			imageParameters;

	private TimeExtent				timeExtent;

	/**
	 * Key shared by the three branches that can write the mosaic rule.
	 */
	private static final String		MOSAIC_RULE_PARAM				= "mosaicRule";

    /**
     * Service description that supplies a default mosaic method, sort field, sort value and
     * operator when a where clause has to be sent but imageParameters has no mosaic rule.
     */
    private com.esri.core.internal.value.ImageServiceInfo mosaicRuleSource;

	private String					whereClause;

	@Override
	public Map generateRequestParams()
	{
		return buildParams();
	}

	/**
	 * Gets the width.
	 */
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	/**
	 * Gets the height.
	 */
	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Gets the image spatial reference.
	 */
	public SpatialReference getImageSpatialReference()
	{
		return imageSpatialReference;
	}

	public void setImageSpatialReference(SpatialReference imageSpatialReference)
	{
		this.imageSpatialReference = imageSpatialReference;
	}

	/**
	 * Gets the extent.
	 */
	public Envelope getBbox()
	{
		return bbox;
	}

	public void setBbox(Envelope bbox)
	{
		this.bbox = bbox;
	}

	/**
	 * Gets the bbox spatial reference.
	 */
	public SpatialReference getBboxSpatialReference()
	{
		return bboxSpatialReference;
	}

	public void setBboxSpatialReference(SpatialReference bboxSpatialReference)
	{
		this.bboxSpatialReference = bboxSpatialReference;
	}

	/**
	 * Gets the image parameters.
	 */
	public ImageServiceParameters getImageParameters()
	{
		return imageParameters;
	}

	public void setImageParameters(ImageServiceParameters imageParameters)
	{
		this.imageParameters = imageParameters;
	}

    public void setMosaicRuleSource(com.esri.core.internal.value.ImageServiceInfo mosaicRuleSource)
	{
		this.mosaicRuleSource = mosaicRuleSource;
	}

	public void setWhereClause(String whereClause)
	{
		this.whereClause = whereClause;
	}

	public HashMap<String, String> buildParams()
	{

		// A plain HashMap, so parameter order in the request is not fixed.
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("f", "image");

		if (bbox != null)
		{
			params.put("bbox", Double.toString(bbox.getXMin()) + "," + Double.toString(bbox.getYMin()) + ","
					+ Double.toString(bbox.getXMax()) + "," + Double.toString(bbox.getYMax()));

			// Without a bbox spatial reference no bboxSR is sent, even when the full form is
			// enabled.
			if (bboxSpatialReference != null)
			{
				if (useFullSpatialReference() && supportsFullSpatialReference())
					params.put("bboxSR", toSpatialReferenceParam(bboxSpatialReference));
				else if (bboxSpatialReference != null)
					params.put("bboxSR", Integer.toString(bboxSpatialReference.getID()));
			}
		}

		// Width and height default to -1, so size is left out unless both are set to positive
		// values.
		if (width > 0 && height > 0)
		{
			params.put("size", Integer.toString(width) + "," + Integer.toString(height));
		}

		if (imageSpatialReference != null)
		{
			if (useFullSpatialReference() && supportsFullSpatialReference())
				params.put("imageSR", toSpatialReferenceParam(imageSpatialReference));
			else
				params.put("imageSR", Integer.toString(imageSpatialReference.getID()));
		}

		if (imageParameters != null)
		{
			if (imageParameters.getFormat() != null)
			{
				params.put("format", imageParameters.getFormat().toString());
			}

			if (imageParameters.getPixelType() != null)
			{
				params.put("pixelType", imageParameters.getPixelType().toString());
			}

			String noData = imageParameters.getNoData();
			if (StringUtil.isNotEmpty(noData))
			{
				params.put("noData", noData);
			}

			if (imageParameters.getNoDataInterpretation() != null)
			{
				params.put("noDataInterpretation", imageParameters.getNoDataInterpretation().toString());
			}

			if (imageParameters.getInterpolation() != null)
			{
				params.put("interpolation", imageParameters.getInterpolation().toString());
			}

			// A compression quality of zero or less leaves the parameter out.
			if (imageParameters.getCompressionQuality() > 0)
			{
				params.put("compressionQuality", Integer.toString(imageParameters.getCompressionQuality()));
			}

			if (imageParameters.getBandIds() != null)
			{
				StringBuilder bandsIds = new StringBuilder();
				boolean isFirst = true;

				// Ids are joined with commas, so {3, 2, 1} gives "3,2,1"; an empty array sends an
				// empty string.
				for (int bandId : imageParameters.getBandIds())
				{
					if (isFirst)
					{
						isFirst = false;
					}
					else
						bandsIds.append(',');

					bandsIds.append(bandId);
				}
				params.put("bandIds", bandsIds.toString());
			}

			if (imageParameters.getRenderingRule() != null)
			{
				params.put("renderingRule", imageParameters.getRenderingRule().toJson());
			}

			// A null or blank whereClause skips this branch, and the caller's mosaic rule, if any,
			// is sent unchanged below.
			if (StringUtil.isNotEmpty(whereClause))
			{
				MosaicRule mr = imageParameters.getMosaicRule();
				if (mr != null)
				{
					// setWhere is called on a new MosaicRule built from mr, not on the rule held
					// by imageParameters.
					MosaicRule mrCopy = new MosaicRule(mr);
					mrCopy.setWhere(whereClause);
					params.put(MOSAIC_RULE_PARAM, mrCopy.toJson());
				}
				else if (mosaicRuleSource != null)
				{
					int mosaicMethod = mosaicRuleSource.getDefaultMosaicMethod();
					String sortField = mosaicRuleSource.getSortField();
					String sortValue = mosaicRuleSource.getSortValue();
					int mosaicOp = mosaicRuleSource.getMosaicOperator();
					// A default method of -1 means no rule is built, so the where clause is not
					// sent at all; it is also dropped when there is neither a rule nor a
					// mosaicRuleSource.
					if (mosaicMethod != -1)
					{
						MosaicRule defaultRule = new MosaicRule();
						defaultRule.setMethod(mosaicMethod);
						if (StringUtil.isNotEmpty(sortField))
						{
							defaultRule.setSortField(sortField);
						}
						if (StringUtil.isNotEmpty(sortValue))
						{
							defaultRule.setSortValue(sortValue);
						}
						// An operator of -1 is left off the rule.
						if (mosaicOp != -1)
						{
							defaultRule.setOperation(mosaicOp);
						}
						defaultRule.setWhere(whereClause);
						params.put(MOSAIC_RULE_PARAM, defaultRule.toJson());
					}
				}
			}
			else if (imageParameters.getMosaicRule() != null)
			{
				params.put(MOSAIC_RULE_PARAM, imageParameters.getMosaicRule().toJson());
			}

			// Time is written only inside the imageParameters block, so a time extent without
			// imageParameters is not sent.
			if (timeExtent != null)
			{
				params.put("time", timeExtent.toString());
			}

		}

		return params;
	}

	/**
	 * Gets the time extent.
	 */
	public TimeExtent getTimeExtent()
	{
		return timeExtent;
	}

	public void setTimeExtent(TimeExtent timeExtent)
	{
		this.timeExtent = timeExtent;
	}

	@Override
	public boolean validate()
	{
        return true;
	}
}
