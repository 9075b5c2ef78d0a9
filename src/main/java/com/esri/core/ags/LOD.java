package com.esri.core.ags;

import java.io.Serializable;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a Level Of Detail of a tiled map service
 * 
 */
public class LOD implements Serializable{

	private static final long serialVersionUID = 1L;
	int level;
	double resolution;
	double scale;
	String levelValue;
	
	/**
	 * Get the level of the LOD
	 * @return the level value.
	 */
	public int getLevel(){
		return level;
	}
	/**
	 * Get the levelValue of the LOD.
	 * @return the levelValue.
	 */
	public String getLevelValue(){
		return levelValue;
	}
	/**
	 * Get the resolution of the LOD.
	 * @return resolution of the LOD.
	 */
	public double getResolution(){
		return resolution;
	}
	/**
	 * Get the scale of the LOD.
	 * @return the scale of the LOD.
	 */
	public double getScale(){
		return scale;
	}
	
	public void setLevel(int level) {
        this.level = level;
    }
	
	public void setResolution(double resolution) {
        this.resolution= resolution;
    }
	
	public void setScale(double scale) {
        this.scale= scale;
    }
	
	public static LOD fromJson(JsonParser jp) throws JsonParseException{
				
		// The parser must sit on START_OBJECT; otherwise null is returned without consuming
		// anything.
		JsonToken jToken = jp.getCurrentToken();
		if(jToken != JsonToken.START_OBJECT){
			return null;
		}
		LOD lod = new LOD();
		
		for(;jp.nextToken() != JsonToken.END_OBJECT;){
			String curFieldName = jp.getCurrentName();
			// Advances from the field name to its value before reading it.
			jp.nextToken();
			if("level".equals(curFieldName)){
				lod.level = jp.getIntValue();
			}else if("levelValue".equals(curFieldName)){
				lod.levelValue = jp.getText();
			}else if("resolution".equals(curFieldName)){
				lod.resolution = jp.getDoubleValue();
			}else if("scale".equals(curFieldName)){
				lod.scale = jp.getDoubleValue();
			}else{
				// Skips unknown fields together with any nested structure, so the loop stays at
				// this object's depth.
				jp.skipChildren();
				continue;
			}
		}
		return lod;
	}
	@Override
	public String toString() {
		return "LOD [level=" + level + ", resolution="
				+ resolution + ", scale=" + scale + "]";
	}
	/**
	 * levelValue is ignored here and in equals, so two LODs differing only in levelValue are
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + level;
		long temp;
		temp = Double.doubleToLongBits(resolution);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(scale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LOD other = (LOD) obj;
		if (level != other.level) {
			return false;
		}
		// Bit comparison treats NaN as equal to NaN and 0.0 as different from -0.0.
		if (Double.doubleToLongBits(resolution) != Double
				.doubleToLongBits(other.resolution)) {
			return false;
		}
		if (Double.doubleToLongBits(scale) != Double
				.doubleToLongBits(other.scale)) {
			return false;
		}
		return true;
	}
	
	
}
