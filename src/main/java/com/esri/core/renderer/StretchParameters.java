package com.esri.core.renderer;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonGenerator;

/**
 * Each subclass sets mType in its constructor; the base default is NONE.
 */
public abstract class StretchParameters {

	
	/**Stretch type.**/
	public enum StretchType{
		/**
		 * The explicit code, not the ordinal, is written as "stretchType", so reordering constants
		 * does not change the JSON.
		 */
		NONE(0),
		MINIMUM_MAXIMUM(1),
		STANDARD_DEVIATION(2),
		HISTOGRAM_EQUALIZATION(3),
		PERCENT_CLIP(4);
		
		private int code;
		
		private StretchType(int code){
			this.code = code;
		}
		
		final void toJson(JsonGenerator writer){
			JsonGeneratorUtil.writeIntField(writer, "stretchType", code);
		}
	}
	
	protected StretchType mType = StretchType.NONE;
	/**
	 * The gamma default of -1.0 is written as is; unlike the clip values it is never omitted.
	 */
	protected double mGamma = -1.0;
	
	/**
	 * Writes fields into an object the caller has already opened.
	 */
	void toJson(JsonGenerator writer){
		mType.toJson(writer);
		JsonGeneratorUtil.writeDoubleField(writer, "gamma", mGamma);
	}
	
	/**
	 * Set the gamma value.
	 * @param gamma The gamma value.
	 */
	public void setGamma(double gamma){
		mGamma = gamma;
	}
	
	/**
	 * Get the gamma value.
	 * @return The gamma value.
	 */
	public double getGamma(){
		return mGamma;
	}
	
	/**
	 * Get the stretch type.
	 * @return The stretch type.
	 */
	public StretchType getType(){
		return mType;
	}
	
	public static final class MinMaxStretchParameters extends StretchParameters{
		
		public MinMaxStretchParameters(){
			mType = StretchType.MINIMUM_MAXIMUM;
		}
	}
	
	
	public static final class HistogramStretchParamaeters extends StretchParameters{
		
		public HistogramStretchParamaeters(){
			mType = StretchType.HISTOGRAM_EQUALIZATION;
		}
		
	}
	
	public static final class StdDevStretchParameters extends StretchParameters{
		
		/**
		 * Defaults to 2.0 and is always written.
		 */
		private double stdDev = 2.0;
		
		public StdDevStretchParameters(){
			mType = StretchType.STANDARD_DEVIATION;
		}
		
		@Override
		final void toJson(JsonGenerator writer){
			// The base fields are written first, then stdDev.
			super.toJson(writer);
			JsonGeneratorUtil.writeDoubleField(writer, "stdDev", stdDev);
		}
		
		/**
		 * Set the standard deviation.
		 * @param stdDev The standard deviation.
		 */
		public final void setStdDev(double stdDev){
			this.stdDev = stdDev;
		}
		
		/**
		 * Get the standard deviation.
		 * @return The standard deviation.
		 */
		public final double getStdDev(){
			return this.stdDev;
		}
		
	}
	
	public static final class ClipStretchParameters extends StretchParameters{
		
		private double minClip = -1.0;
		private double maxClip = -1.0;
		
		public ClipStretchParameters(){
			mType = StretchType.PERCENT_CLIP;
		}
				
		@Override
		final void toJson(JsonGenerator writer){
			super.toJson(writer);
			// Only positive values are written, so both the -1.0 default and 0.0 leave the key out
			// of the JSON.
			if (minClip > 0.0){
				JsonGeneratorUtil.writeDoubleField(writer, "minClip", minClip);
			}
			
			if (maxClip > 0.0){
				JsonGeneratorUtil.writeDoubleField(writer, "maxClip", maxClip);
			}
		}
	
		
		/**
		 * Set the minimum percentile value.
		 * @param minClip The minimum percentile.
		 */
		public final void setMinClip(double minClip){
			this.minClip = minClip;
		}
		
		/**
		 * Get the minimum percentile value.
		 * @return The minimum percentile.
		 */
		public final double getMinClip(){
			return this.minClip;
		}
		
		/**
		 * Set the maximum percentile value.
		 * @param maxClip The maximum percentile.
		 */
		public final void setMaxClip(double maxClip){
			this.maxClip = maxClip;
		}

		/**
		 * Get the maximum percentile value.
		 * @return The maximum percentile.
		 */
		public final double getMaxClip(){
			return this.maxClip;
		}
	}
	
}
