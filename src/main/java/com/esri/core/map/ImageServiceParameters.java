package com.esri.core.map;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Used to change the parameters applied to image services dynamically at run
 * time. Examples of these parameters are image format, resampling algorithm, compression, bands and many others.
 * 
 */
public class ImageServiceParameters implements Serializable {

	/**
	 * Has no wire names, so toString gives the constant name, such as "U8".
	 */
	public enum PIXEL_TYPE {
		C128, C64, F32, F64, S16, S32, S8, U1, U16, U2, U32, U4, U8, UNKNOWN
	};


	

	/**
	 * toString gives the wire name, and fromString matches it exactly, returning null for unknown
	 * or null input.
	 */
	public enum RSP {
		RSP_BILINEAR_INTERPOLATION("RSP_BilinearInterpolation"), RSP_CUBIC_CONVOLUTION(
				"RSP_CubicConvolution"), RSP_MAJORITY("RSP_Majority"), RSP_Nearest_Neighbor(
				"RSP_NearestNeighbor");
		private final String wireName;

		private RSP(String wireName) {
			this.wireName = wireName;
		}

		@Override
		public final String toString() {
			return wireName;
		}

		public static RSP fromString(String wireName) {
			if (wireName != null) {
				for (RSP e : RSP.values()) {
					if (wireName.equals(e.wireName)) {
						return e;
					}
				}
			}
			return null;
		}
	}
	
	
	/**
	 * toString and fromString use the wire name, as RSP does; unknown or null input gives null.
	 */
	public enum NoDataInterpretation {
		NO_DATA_MATCH_ANY("esriNoDataMatchAny"), NO_DATA_MATCH_ALL("esriNoDataMatchAll");

		private final String wireName;

		private NoDataInterpretation(String wireName) {
			this.wireName = wireName;
		}

		public static NoDataInterpretation fromString(String wireName) {
			if (wireName != null) {
				for (NoDataInterpretation e : NoDataInterpretation.values()) {
					if (wireName.equals(e.wireName)) {
						return e;
					}
				}
			}
			return null;
		}

		@Override
		public final String toString() {
			return wireName;
		}
	}

	/**
	 * A separate type from ImageFormat with the same wire names; values of one cannot be assigned
	 * to the other.
	 */
	public static enum IMAGE_FORMAT {
		JPG_PNG("jpgpng"), PNG("png"), PNG8("png8"), PNG24("png24"), JPG(
				"jpg"), BMP("bmp"), GIF("gif"), TIFF("tiff"), PNG32("png32");

		private final String wireName;

		private IMAGE_FORMAT(String wireName) {
			this.wireName = wireName;
		}

		/**
		 * Returns the wire name of this format
		 */
		@Override
		public final String toString() {
			return this.wireName;
		}

		/**
		 * Returns {@link IMAGE_FORMAT} given the wire name
		 * 
		 * @param wireName
		 * @return null if unknown
		 */
		public static IMAGE_FORMAT fromString(String wireName) {
			if (wireName != null) {
				for (IMAGE_FORMAT e : IMAGE_FORMAT.values()) {
					if (wireName.equals(e.wireName)) {
						return e;
					}
				}
			}
			return null;
		}
	};

	private static final long serialVersionUID = 1L;

	/**
	 * Null means no format has been chosen.
	 */
	IMAGE_FORMAT format = null;

	PIXEL_TYPE pixelType;
	String noData;
	NoDataInterpretation noDataInterpretation;
	RSP interpolation;
	/**
	 * -1 means no compression quality has been set.
	 */
	int compressionQuality = -1;
	int[] bandIds;
	MosaicRule mosaicRule;
	RasterFunction renderingRule;
	
	public ImageServiceParameters() {
	}

	/**
	 * Creates a new instance, by copying from the specified instance.
	 * @param parameters copy values from this parameter.
	 */
	public ImageServiceParameters(ImageServiceParameters parameters) 
	{
		// A null source leaves the defaults: null references and compressionQuality -1.
		if (parameters != null) 
		{
			// Enum and String values are immutable, so sharing them between copies is harmless.
			this.format = parameters.format;
			this.pixelType = parameters.pixelType;
			this.noData = parameters.noData;
			this.noDataInterpretation = parameters.noDataInterpretation;
			this.interpolation = parameters.interpolation;
			this.compressionQuality = parameters.compressionQuality;
			if (parameters.bandIds == null) 
			{
				this.bandIds = null;
			} 
			else 
			{
				// The band array is copied, so later changes to either instance's array do not
				// affect the other.
				this.bandIds = new int[parameters.bandIds.length];
				System.arraycopy(parameters.bandIds, 0, this.bandIds, 0,
						this.bandIds.length);
			}
			if (parameters.mosaicRule == null) 
			{
				this.mosaicRule = null;
			} 
			else 
			{
				// Built with MosaicRule's copy constructor instead of sharing the source's
				// reference; renderingRule below is handled the same way.
				this.mosaicRule = new MosaicRule(parameters.mosaicRule);
			}
			if (parameters.renderingRule == null) 
			{				
				this.renderingRule = null;
			} 
			else 
			{
				this.renderingRule = new RasterFunction(parameters.renderingRule);
			}
		}
	}

	/**
	 * Returns the format of the exported image.
	 * 
	 * @return the format of the exported image.
	 */
	public IMAGE_FORMAT getFormat() {
		return this.format;
	}

	/**
	 * Sets the format of the exported image.
	 * 
	 * @param format
	 */
	public void setFormat(IMAGE_FORMAT format) {
		this.format = format;
	}

	/**
	 * Returns the output data type for the image returned by a MapServer vs.
	 * the data type of the source data..
	 * 
	 * @return the output data type for the image returned by a MapServer vs.
	 *         the data type of the source data..
	 */
	public PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	/**
	 * Set the output data type for the image returned by a MapServer vs. the
	 * data type of the source data..
	 * 
	 * @param pixelType
	 *            the pixel data type, such as U1, U2, U4, U8, S8, U16, S16,
	 *            U32, S32, F32, F64, C64, C128, UNKNOWN
	 */
	public void setPixelType(PIXEL_TYPE pixelType) {
		this.pixelType = pixelType;
	}

	public String getNoData() {
		return noData;
	}

	public void setNoData(String noData) {
		this.noData = noData;
	}


	/**
	 * Returns the Interpretation property for the ImageServiceParameters
	 * @return the Interpretation property
	 */
	public NoDataInterpretation getNoDataInterpretation() {
		return noDataInterpretation;
	}

	/**
	 * Mode by which to interpret whether a pixel is "NoData"
	 * 
	 * @param noDataInterpretation: The interpretation mode for noData
	 */
	public void setNoDataInterpretation(NoDataInterpretation noDataInterpretation) {
		this.noDataInterpretation = noDataInterpretation;
	}

	/**
	 * Returns resampling algorithm to be used for interpolation.
	 * 
	 * @return resampling algorithm to be used for interpolation
	 * 
	 */
	public RSP getInterpolation() {
		return interpolation;
	}

	/**
	 * Sets resampling algorithm to be used for interpolation.
	 * 
	 * @param interpolation
	 *            resampling algorithm to be used for interpolation.
	 * 
	 */
	public void setInterpolation(RSP interpolation) {
		this.interpolation = interpolation;
	}

	/**
	 * Returns an optional integer indicating the JPEG compression quality the
	 * image returned if the image format is JPEG.
	 * 
	 * @return an optional integer indicating the JPEG compression quality the
	 *         image returned (JPEG format only)
	 */
	public int getCompressionQuality() {
		return this.compressionQuality;
	}

	/**
	 * Sets the JPEG compression quality for the image. Use this property if the
	 * image format is set to JPEG.
	 * 
	 * @param compressionQuality
	 *            : an optional integer indicating the JPEG compression quality
	 *            level.
	 */
	public void setCompressionQuality(int compressionQuality) {
		this.compressionQuality = compressionQuality;
	}

	/**
	 * Returns band ids for composing a raster product or the result of a
	 * rendering rule function.
	 * 
	 * @return array of integer ids corresponds to the bands available in the
	 *         image or mosaic item.
	 */
	public int[] getBandIds() {
		// Returns the stored array itself; changing its contents changes this object's equals and
		// hashCode.
		return bandIds;
	}

	/**
	 * Sets band ids for composing a raster product or the result of a rendering
	 * rule function.
	 * 
	 * @param bandIds
	 *            array of integer ids of bands available in the image or
	 *            mosaic item.
	 */
	public void setBandIds(int[] bandIds) {
		// Stores the caller's array without copying it.
		this.bandIds = bandIds;
	}

	/**
	 * Returns the mosaic rule which identifies how individual images are
	 * mosaicked together.
	 * 
	 * @return mosaic rule
	 */
	public MosaicRule getMosaicRule() {
		return mosaicRule;
	}

	/**
	 * Sets the mosaic rule which defines how individual images should be
	 * mosaicked from a collection of images.
	 * 
	 * @param mosaicRule
	 *            a mosaic rule
	 */
	public void setMosaicRule(MosaicRule mosaicRule) {
		this.mosaicRule = mosaicRule;
	}

	/**
	 * gets a raster function definition that defines a processing chain of
	 * raster functions that get executed in the server on the input raster data
	 * before returning back the final image
	 * 
	 * @return rendering rule, may be null.
	 */
	public RasterFunction getRenderingRule() {
		return renderingRule;
	}

	/**
	 * Sets a raster function definition that defines a processing chain of
	 * raster functions that get executed in the server on the input raster data
	 * before returning back the final image
	 * 
	 * @param renderingRule
	 *            a rendering rule.
	 */
	public void setRenderingRule(RasterFunction renderingRule) {
		this.renderingRule = renderingRule;
	}





	/**
	 * Covers the same fields as equals. A new field needs adding here, in equals, in toString and
	 * in the copy constructor.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode hashes the contents, matching Arrays.equals in equals.
		result = prime * result + Arrays.hashCode(bandIds);
		result = prime * result + compressionQuality;
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result
				+ ((interpolation == null) ? 0 : interpolation.hashCode());
		result = prime * result
				+ ((mosaicRule == null) ? 0 : mosaicRule.hashCode());
		result = prime * result + ((noData == null) ? 0 : noData.hashCode());

		result = prime * result
				+ ((pixelType == null) ? 0 : pixelType.hashCode());
		result = prime
				* result
				+ ((renderingRule == null) ? 0 : renderingRule.hashCode());
		result = prime* result+((noDataInterpretation==null)?0:noDataInterpretation.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so an instance never equals an instance of a subclass.
		if (getClass() != obj.getClass())
			return false;
		ImageServiceParameters other = (ImageServiceParameters) obj;
		if (!Arrays.equals(bandIds, other.bandIds))
			return false;
		if (compressionQuality != other.compressionQuality)
			return false;
		// Enum fields are compared by identity, which is exact for enum constants.
		if (format != other.format)
			return false;
		if (interpolation != other.interpolation)
			return false;
		if (mosaicRule == null) {
			if (other.mosaicRule != null)
				return false;
		} else if (!mosaicRule.equals(other.mosaicRule))
			return false;
		if (noData == null ? other.noData != null : !noData.equals(other.noData))
			return false;
		
		if(noDataInterpretation!=other.noDataInterpretation)
		{
			return false;
		}
		if (pixelType != other.pixelType)
			return false;
		if (renderingRule == null) {
			if (other.renderingRule != null)
				return false;
		} else if (!renderingRule.equals(other.renderingRule))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ImageServiceParameters [format=" + format + ", pixelType="
				+ pixelType + ", noData="
				+ noData + ", noDataInterpretation=" + noDataInterpretation 
				+ ", interpolation=" + interpolation
				+ ", compressionQuality=" + compressionQuality + ", bandIds="
				+ Arrays.toString(bandIds) + ", mosaicRule=" + mosaicRule
				+ ", renderingRule=" + renderingRule 
				+ "]";
	}
	
}
