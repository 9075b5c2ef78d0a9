/*
 * Holds the settings of a mosaic rule and converts them to and from a JSON object. The settings
 * are an ordering method, a combining operation, filters by where clause, object ids or locked
 * raster ids, a sort field and value, an ascending flag, a viewpoint with its spatial reference,
 * and an item rendering rule. The method and the operation are stored as integer codes, with -1
 * meaning unset. toJson turns each known code into its wire name, and fromJson turns names back
 * into codes through parseMethod and parseOperation. The copy constructor, equals and hashCode
 * each handle all eleven instance fields.
 */
package com.esri.core.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

public class MosaicRule implements Serializable
{
	// Constants for the method member
	public static final int METHOD_ATTRIBUTE = 1;
	public static final int METHOD_CENTER = 2;
	public static final int METHOD_LOCKRASTER = 3;
	public static final int METHOD_NADIR = 4;
	/**
	 * METHOD_NONE is 0, which is not the same as the unset value -1: a rule set to METHOD_NONE
	 * still writes a mosaicMethod key, while an unset rule writes none.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_NORTHWEST = 5;
	public static final int METHOD_SEAMLINE = 6;
	public static final int METHOD_VIEWPOINT = 7;
	
	// Constants for operation
	public static final int OPERATION_BLEND = 1;
	public static final int OPERATION_FIRST = 2;
	public static final int OPERATION_LAST = 3;
	public static final int OPERATION_MAX = 4;
	public static final int OPERATION_MEAN = 5;
	public static final int OPERATION_MIN = 6;
	public static final int OPERATION_SUM = 7;
	
	boolean	ascending;
	int[] lockRasterIds;
	/**
	 * -1 matches no METHOD_ constant, so toJson's switch writes no mosaicMethod key until a method
	 * is set; parseMethod also returns -1 for names it does not know.
	 */
	int	method = -1;
    int[] objectIds;
	/**
	 * -1 matches no OPERATION_ constant, whose codes run from 1 to 7, so no mosaicOperation key is
	 * written while this stays unset.
	 */
	int operation = -1;
	String sortField;
	String sortValue;
	Point viewpoint;
	String where;
	/**
	 * toJson passes this to GeometryEngine.geometryToJson together with viewpoint; fromJson never
	 * assigns it, so a parsed rule keeps null here.
	 */
	SpatialReference viewpointSpatialReference;
    RasterFunction itemRenderingRule;
	
	private static final String ASCENDING_KEY = "ascending";
	private static final String BLEND_OPERATION_NAME = "MT_BLEND";
	private static final String ATTRIBUTE_METHOD_NAME = "esriMosaicAttribute";
	private static final String CENTER_METHOD_NAME = "esriMosaicCenter";
	private static final String FIDS_KEY = "fids";
	private static final String FIRST_OPERATION_NAME = "MT_FIRST";
	private static final String LAST_OPERATION_NAME = "MT_LAST";
	private static final String LOCK_RASTER_IDS_KEY = "lockRasterIds";
	private static final String LOCKRASTER_METHOD_NAME = "esriMosaicLockRaster";
	private static final String MAX_OPERATION_NAME = "MT_MAX";
	private static final String MEAN_OPERATION_NAME = "MT_MEAN";
	private static final String MOSAIC_METHOD_KEY = "mosaicMethod";
	private static final String MOSAIC_OPERATION_KEY = "mosaicOperation";
	private static final String MIN_OPERATION_NAME = "MT_MIN";
	private static final String NADIR_METHOD_NAME = "esriMosaicNadir";
	private static final String NONE_METHOD_NAME = "esriMosaicNone";
	private static final String NORTHWEST_METHOD_NAME = "esriMosaicNorthwest";
	private static final String SEAMLINE_METHOD_NAME = "esriMosaicSeamline";
	private static final String SORT_FIELD_KEY = "sortField";
	private static final String SORT_VALUE_KEY = "sortValue";
	private static final String SUM_OPERATION_NAME = "MT_SUM";
	private static final long serialVersionUID = 1L;
	private static final String VIEWPOINT_KEY = "viewpoint";
	private static final String WHERE_KEY = "where";
    private static final String ITEM_RENDERING_RULE_KEY = "itemRenderingRule";
	
	public MosaicRule()
	{
	}
	
	/**
	 * Creates a copy of the supplied MosaicRule.
	 * @param rule MosaicRule to copy.
	 */
	public MosaicRule(MosaicRule rule) 
	{
		// A null rule leaves every field at its default, with method and operation at -1.
		if(rule != null) {
			ascending = rule.ascending;
			
			// Both id arrays are copied element by element, so later edits to one rule's arrays do
			// not reach the other.
			if(rule.lockRasterIds != null) {
				lockRasterIds = new int[rule.lockRasterIds.length];
				System.arraycopy(rule.lockRasterIds, 0, lockRasterIds, 0, lockRasterIds.length);
			}
			else
				lockRasterIds = null;
			
			method = rule.method;
			
			if(rule.objectIds != null) {
		        objectIds = new int[rule.objectIds.length];
				System.arraycopy(rule.objectIds, 0, objectIds, 0, objectIds.length);
			}
			else
				objectIds = null;
			
			operation = rule.operation;
			sortField = rule.sortField;
			sortValue = rule.sortValue;
		    
			// An empty viewpoint is not copied; it becomes null in the new rule.
			if (rule.viewpoint != null && !rule.viewpoint.isEmpty())
				viewpoint = (Point) rule.viewpoint.copy();
			else
				viewpoint = null;
			
			where = rule.where;
			// The spatial reference object is shared with the source rule rather than copied.
			viewpointSpatialReference = rule.viewpointSpatialReference;
            // The rendering rule is copied through RasterFunction's copy constructor; a null one
            // stays null.
            if (rule.itemRenderingRule != null) {
                itemRenderingRule = new RasterFunction(rule.itemRenderingRule);
            }
		}
	}

	public boolean isAscending() {
		return ascending;
	}
	
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
	
	/**
	 * The getter returns the stored array itself and the setter keeps the caller's array without
	 * copying, so changes made to it later show in this rule and in toJson; getObjectIds and
	 * setObjectIds work the same way.
	 */
	public int[] getLockRasterIds() {
		return lockRasterIds;
	}

	public void setLockRasterIds(int[] lockRasterIds) {
		this.lockRasterIds = lockRasterIds;
	}


	public int getMethod() {
		return method;
	}


	public void setMethod(int method) {
		this.method = method;
	}


	public int[] getObjectIds() {
		return objectIds;
	}


	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}


	public int getOperation() {
		return operation;
	}


	public void setOperation(int operation) {
		this.operation = operation;
	}


	public String getSortField() {
		return sortField;
	}


	public void setSortField(String sortField) {
		this.sortField = sortField;
	}


	public String getSortValue() {
		return sortValue;
	}


	public void setSortValue(String sortValue) {
		this.sortValue = sortValue;
	}


	public Point getViewpoint() {
		return viewpoint;
	}


	public void setViewpoint(Point viewpoint) {
		this.viewpoint = viewpoint;
	}


	public String getWhere() {
		return where;
	}
	
	public SpatialReference getViewpointSpatialReference() {
		return viewpointSpatialReference;
	}
	
	public void setViewpointSpatialReference(
			SpatialReference viewpointSpatialReference) {
		this.viewpointSpatialReference = viewpointSpatialReference;
	}
	
	public void setWhere(String where) {
		this.where = where;
	}
	
    public RasterFunction getItemRenderingRule()
    {
      return this.itemRenderingRule;
    }
    
  	public void setItemRenderingRule(RasterFunction itemRenderingRule)
    {
      this.itemRenderingRule=itemRenderingRule;
    }

	/**
	 * The parser must be on the START_OBJECT token of the rule, or null is returned and nothing is
	 * consumed; on return it sits on the matching END_OBJECT. Fields absent from the JSON keep the
	 * defaults of a new rule.
	 */
	public static MosaicRule fromJson(JsonParser parser) throws IOException
	{
		MosaicRule rule = null;
	    
	    if(parser.getCurrentToken() != JsonToken.START_OBJECT)
	    	return null;
	    
	    rule = new MosaicRule();
	    
		while(true) {
			JsonToken token = parser.nextToken();
	        
	        if(token == JsonToken.END_OBJECT)
	            break;
	        
	        String fieldName = parser.getCurrentName();
	        // Moves from the field name to its value, so each branch below reads the current token
	        // as that value.
	        parser.nextToken();
	        
	        if(MOSAIC_METHOD_KEY.equals(fieldName)) {
	        	// A name that parseMethod does not recognise gives -1, the same result as a
	        	// missing key.
	        	rule.method = parseMethod(parser.getText());
	        } else if(WHERE_KEY.equals(fieldName)) {
	        	rule.where = parser.getText();
	        } else if(SORT_FIELD_KEY.equals(fieldName)) {
	        	rule.sortField = parser.getText();
	        } else if(SORT_VALUE_KEY.equals(fieldName)) {
	        	rule.sortValue = parser.getText();
	        } else if(ASCENDING_KEY.equals(fieldName)) {
	        	rule.ascending = parser.getBooleanValue();
	        } else if(LOCK_RASTER_IDS_KEY.equals(fieldName)) {
	        	List<Integer> tmp = new ArrayList<Integer>();
		      
		        // Reads ints up to the closing bracket, so the value must be a JSON array; [3,8]
		        // gives lockRasterIds {3, 8}.
		        while(parser.nextToken() != JsonToken.END_ARRAY)
		          tmp.add(parser.getIntValue());
		      
		        rule.lockRasterIds = StringUtil.toIntArray(tmp);
	        } else if(VIEWPOINT_KEY.equals(fieldName)) {
	        	// A geometry that is not a Point is ignored and viewpoint stays null; only the
	        	// Point is kept, not the spatial reference carried in the MapGeometry.
	        	MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
	        	if(mg != null && mg.getGeometry() instanceof Point)
	        		rule.viewpoint = (Point) mg.getGeometry();
	        } else if(FIDS_KEY.equals(fieldName)) {
	        	List<Integer> tmp = new ArrayList<Integer>();
		      
		        // toJson writes fids as a string holding a bracketed list; a plain array is read too.
		        if(parser.getCurrentToken() == JsonToken.VALUE_STRING) {
		        	// For the string "[4, 9]" the brackets are removed, leaving "4, 9", which is
		        	// split on commas and trimmed into {4, 9}. "[]" gives an empty array, and a
		        	// non-numeric entry makes Integer.parseInt throw NumberFormatException.
		        	String text = parser.getText().replace("[", "").replace("]", "").trim();
		        	if(text.length() > 0) {
		        		for(String id : text.split(","))
		        			tmp.add(Integer.parseInt(id.trim()));
		        	}
		        } else {
		        	while(parser.nextToken() != JsonToken.END_ARRAY)
		        		tmp.add(parser.getIntValue());
		        }
		      
		        rule.objectIds = StringUtil.toIntArray(tmp);
	        } else if (MOSAIC_OPERATION_KEY.equals(fieldName)) {
	        	rule.operation = parseOperation(parser.getText());
	        } else if (ITEM_RENDERING_RULE_KEY.equals(fieldName)) {
	        	// RasterFunction.fromJson reads the nested object that starts at the current
	        	// token.
	        	rule.itemRenderingRule = RasterFunction.fromJson(parser);
	        } else {
	        	// skipChildren jumps past a nested object or array, so an unknown structured field
	        	// does not throw off the loop; for a scalar value it does nothing.
	        	parser.skipChildren();
	        }
		}
	    
	    return rule;
	}
	
	/**
	 * Writes the fields in a fixed order. It leaves out the method and the operation when their
	 * codes are unset or unknown, and skips where and sortField when StringUtil.isNotEmpty rejects
	 * them, a null or empty lockRasterIds, and a null or empty viewpoint; ascending is always
	 * written. If the generator throws IOException, the exception is dropped and the text written
	 * so far is returned.
	 */
	public String toJson()
	{
		StringWriter writer = new StringWriter();
		// MappingJsonFactory gives the generator an object codec, which writeObjectField needs in
		// order to write the int array as a JSON array.
		JsonFactory jsonFactory = new MappingJsonFactory();
	    JsonGenerator jsonGenerator;
		
	try {
		jsonGenerator = jsonFactory.createJsonGenerator(writer);
		
		jsonGenerator.writeStartObject();
		
		switch(method) {
		case METHOD_ATTRIBUTE:
			jsonGenerator.writeStringField(MOSAIC_METHOD_KEY, ATTRIBUTE_METHOD_NAME);
			break;
		case METHOD_CENTER:
			jsonGenerator.writeStringField(MOSAIC_METHOD_KEY, CENTER_METHOD_NAME);
			break;
		case METHOD_LOCKRASTER:
			jsonGenerator.writeStringField(MOSAIC_METHOD_KEY, LOCKRASTER_METHOD_NAME);
			break;
		case METHOD_NADIR:
			jsonGenerator.writeStringField(MOSAIC_METHOD_KEY, NADIR_METHOD_NAME);
			break;
		case METHOD_NONE:
			jsonGenerator.writeStringField(MOSAIC_METHOD_KEY, NONE_METHOD_NAME);
			break;
		case METHOD_NORTHWEST:
			jsonGenerator.writeStringField(MOSAIC_METHOD_KEY, NORTHWEST_METHOD_NAME);
			break;
		case METHOD_SEAMLINE:
			jsonGenerator.writeStringField(MOSAIC_METHOD_KEY, SEAMLINE_METHOD_NAME);
			break;
		case METHOD_VIEWPOINT:
			jsonGenerator.writeStringField(MOSAIC_METHOD_KEY, VIEWPOINT_METHOD_NAME);
			break;
		}
		
		if(StringUtil.isNotEmpty(where))
			jsonGenerator.writeStringField(WHERE_KEY, where);
		
		if(StringUtil.isNotEmpty(sortField))
			jsonGenerator.writeStringField(SORT_FIELD_KEY, sortField);
		
		// sortValue is written whenever it is non-null, even when empty, unlike where and
		// sortField.
		if(sortValue != null)
			jsonGenerator.writeStringField(SORT_VALUE_KEY, sortValue);
		
		jsonGenerator.writeBooleanField(ASCENDING_KEY, ascending);
		
		if(lockRasterIds != null && lockRasterIds.length > 0)
			jsonGenerator.writeObjectField(LOCK_RASTER_IDS_KEY, lockRasterIds);
		
		// The ids are written as a single JSON string such as "[4,9]", not as an array, and an
		// empty array gives "[]"; the fids branch of fromJson parses this form back.
		if(objectIds != null) {
            String tmp;
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            
            sb.append('[');
            
            for(int nextId : objectIds) {
            	if(isFirst)
            		isFirst = false;
            	else
            		sb.append(',');
            	
            	sb.append(nextId);
            }
            
            sb.append(']');
            
            tmp = sb.toString();
            
			jsonGenerator.writeStringField(FIDS_KEY, tmp);
		}
		
		if(viewpoint != null && !viewpoint.isEmpty()) {
			jsonGenerator.writeFieldName(VIEWPOINT_KEY);
			// writeRawValue puts the geometry JSON text in as the field value without quoting or
			// escaping it.
			jsonGenerator.writeRawValue(GeometryEngine.geometryToJson(viewpointSpatialReference, viewpoint));
		}
		
		switch(operation) {
		case OPERATION_BLEND:
			jsonGenerator.writeStringField(MOSAIC_OPERATION_KEY, BLEND_OPERATION_NAME);
			break;
		case OPERATION_FIRST:
			jsonGenerator.writeStringField(MOSAIC_OPERATION_KEY, FIRST_OPERATION_NAME);
			break;
		case OPERATION_LAST:
			jsonGenerator.writeStringField(MOSAIC_OPERATION_KEY, LAST_OPERATION_NAME);
			break;
		case OPERATION_MAX:
			jsonGenerator.writeStringField(MOSAIC_OPERATION_KEY, MAX_OPERATION_NAME);
			break;
		case OPERATION_MEAN:
			jsonGenerator.writeStringField(MOSAIC_OPERATION_KEY, MEAN_OPERATION_NAME);
			break;
		case OPERATION_MIN:
			jsonGenerator.writeStringField(MOSAIC_OPERATION_KEY, MIN_OPERATION_NAME);
			break;
		case OPERATION_SUM:
			jsonGenerator.writeStringField(MOSAIC_OPERATION_KEY, SUM_OPERATION_NAME);
			break;
		}
        if (itemRenderingRule != null) {
          jsonGenerator.writeFieldName(ITEM_RENDERING_RULE_KEY);
          // As with the viewpoint, the rule's own JSON text is inserted unquoted as the value.
          jsonGenerator.writeRawValue(itemRenderingRule.toJson());
        }
		
		jsonGenerator.writeEndObject();
		
		// Closing the generator flushes its buffered output into writer before the buffer is read.
		jsonGenerator.close();
		
	} catch (IOException e) {
		// ignore
	}
		
		return writer.getBuffer().toString();
	}

	/**
	 * Mixes in the same eleven fields that equals compares, so equal rules hash alike. 1231 and
	 * 1237 are the values Boolean.hashCode gives for true and false, and arrays hash by content
	 * through Arrays.hashCode.
	 */
	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (ascending ? 1231 : 1237);
		result = PRIME * result + Arrays.hashCode(lockRasterIds);
		result = PRIME * result + method;
		result = PRIME * result + Arrays.hashCode(objectIds);
		result = PRIME * result + operation;
		result = PRIME * result + ((sortField == null) ? 0 : sortField.hashCode());
		result = PRIME * result + ((sortValue == null) ? 0 : sortValue.hashCode());
		result = PRIME * result + ((viewpoint == null) ? 0 : viewpoint.hashCode());
		result = PRIME * result + ((viewpointSpatialReference == null) ? 0 : viewpointSpatialReference.hashCode());
		result = PRIME * result + ((where == null) ? 0 : where.hashCode());
		result = PRIME * result + ((itemRenderingRule == null) ? 0 : itemRenderingRule.hashCode());
		return result;
	}

	/**
	 * Arrays are compared by content, and a null array equals only another null; because the
	 * classes must match exactly, an instance of a subclass never equals a plain MosaicRule.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MosaicRule other = (MosaicRule) obj;
		if (ascending != other.ascending)
			return false;
		if (!Arrays.equals(lockRasterIds, other.lockRasterIds))
			return false;
		if (method != other.method)
			return false;
		if( !Arrays.equals(objectIds, other.objectIds))
		  return false;
		if (operation != other.operation)
			return false;
		if (sortField == null) {
			if (other.sortField != null)
				return false;
		} else if (!sortField.equals(other.sortField))
			return false;
		if (sortValue == null) {
			if (other.sortValue != null)
				return false;
		} else if (!sortValue.equals(other.sortValue))
			return false;
		if (viewpoint == null) {
			if (other.viewpoint != null)
				return false;
		} else if (!viewpoint.equals(other.viewpoint))
			return false;
		if (viewpointSpatialReference == null) {
			if (other.viewpointSpatialReference != null)
				return false;
		} else if (!viewpointSpatialReference.equals(other.viewpointSpatialReference))
			return false;
		if (where == null) {
			if (other.where != null)
				return false;
		} else if (!where.equals(other.where))
			return false;
		if (itemRenderingRule == null) {
			if (other.itemRenderingRule != null)
				return false;
		} else if (!itemRenderingRule.equals(other.itemRenderingRule))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
      // Shows at most the first three ids of each array: lockRasterIds {5,6,7,8} prints as [5, 6,
      // 7], an empty array prints as [] and a null array as null.
      int max=3;
      String lockRasterIdsStr=null;
      if(lockRasterIds!=null)
      {
        int size=Math.min(lockRasterIds.length, max);
        lockRasterIdsStr=Arrays.toString(Arrays.copyOf(lockRasterIds, size));
      }
      String objectIdStr=null;
      if(objectIds!=null)
      {
        int size=Math.min(objectIds.length, max);
        objectIdStr=Arrays.toString(Arrays.copyOf(objectIds, size));
      }
		return "MosaicRule [ascending=" + ascending + ", lockRasterIds="
				+ lockRasterIdsStr + ", method=" + method + ", objectIds="
        + objectIdStr + ", operation=" + operation + ", sortField="
				+ sortField + ", sortValue=" + sortValue + ", viewpoint="
				+ viewpoint + ", where=" + where + ", viewpointSpatialReference=" 
        + viewpointSpatialReference + "]";
	}

	/**
	 * Looks for an exact, case-sensitive match with the names toJson writes, so every method code
	 * goes out and comes back unchanged; any other text gives -1.
	 */
	private static int parseMethod(String name)
	{
	    int ret = -1;
	    
	    if(StringUtil.isNotEmpty(name)) {
	    	if(name.equals(ATTRIBUTE_METHOD_NAME))
	    		ret = METHOD_ATTRIBUTE;
	    	else if(name.equals(CENTER_METHOD_NAME))
	    		ret = METHOD_CENTER;
	    	else if(name.equals(NONE_METHOD_NAME))
	    		ret = METHOD_NONE;
	    	else if(name.equals(LOCKRASTER_METHOD_NAME))
	    		ret = METHOD_LOCKRASTER;
	    	else if(name.equals(NADIR_METHOD_NAME))
	    		ret = METHOD_NADIR;
	    	else if(name.equals(NORTHWEST_METHOD_NAME))
	    		ret = METHOD_NORTHWEST;
	    	else if(name.equals(SEAMLINE_METHOD_NAME))
	    		ret = METHOD_SEAMLINE;
	    	else if(name.equals(VIEWPOINT_METHOD_NAME))
	    		ret = METHOD_VIEWPOINT;
	    }
	    
	    return ret;
	}

	/**
	 * Works like parseMethod, but for the operation names; any other text gives -1.
	 */
	private static int parseOperation(String name)
	{
		int ret = -1;
	    
	    if(StringUtil.isNotEmpty(name))
	    {
	        if(name.equals(FIRST_OPERATION_NAME)) 
	        	ret = OPERATION_FIRST;
	        else if(name.equals(LAST_OPERATION_NAME))
	        	ret = OPERATION_LAST;
	        else if(name.equals(BLEND_OPERATION_NAME))
	        	ret = OPERATION_BLEND;
	        else if(name.equals(MAX_OPERATION_NAME))
	        	ret = OPERATION_MAX;
	        else if(name.equals(MEAN_OPERATION_NAME))
	        	ret = OPERATION_MEAN;
	        else if(name.equals(MIN_OPERATION_NAME))
	        	ret = OPERATION_MIN;
	        else if(name.equals(SUM_OPERATION_NAME))
	        	ret = OPERATION_SUM;
	    }
	    
	    return ret;
	}

    /**
     * toJson and parseMethod use this like the other method names; its place at the end of the
     * class makes no difference, since it is a compile-time constant.
     */
    private static final String VIEWPOINT_METHOD_NAME = "esriMosaicViewpoint";
}
