package com.esri.core.ags;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.LayerRelationship;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeInfo;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Instances come from the package-private constructors or from fromJson. After parsing, members
 * change only through the setters or through fromJson when an existing instance is passed back in.
 */
public class LayerServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	String url;
	String type;
	String version;
	/**
	 * Stays 0 when the parsed JSON has no maxRecordCount key.
	 */
	int maxRecordCount;
	String supportedQueryFormats;
	/**
	 * Built from the raw capabilities text, both by fromJson and by setCapabilities; null until
	 * one of them runs.
	 */
	LayerServiceCapabilities capabilities;
    boolean dataVersioned;
    boolean supportsRollbackOnFailureParameter;
    boolean supportsStatistics;
    boolean supportsAdvancedQueries;
    String copyrightText;
    String description;
    String serviceDescription;
	OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;
	String definitionExpression;
	EditFieldsInfo editFieldsInfo;
	MapGeometry extent;
	
	int id;
	String name;
	boolean defaultVisibility;
	
	/**
	 * Both effective scales default to 0.0 and are left out of equals and hashCode, unlike
	 * minScale and maxScale.
	 */
	double effectiveMaxScale;
	double effectiveMinScale;
	
	/**
	 * 0 is kept when the JSON has no minScale or maxScale key; setMinScale and setMaxScale
	 * overwrite these values.
	 */
	double minScale = 0;
	double maxScale = 0;
	String displayField;
	
	/**
	 * getParentLayerId returns -1 whenever the parsed JSON held no parentLayerId key.
	 */
	int parentLayerId = -1;
	/**
	 * Stays null unless the JSON gives an array for subLayerIds.
	 */
	List<Integer> subLayerIds;
	
	List<LayerRelationship> relationships;
	List<FeatureTemplate> templates;
	TimeInfo timeInfo;
	double zDefault;
	boolean enableZDefaults;
	
	boolean hasM;
	boolean hasZ;
	DrawingInfo drawingInfo;
	/**
	 * fromJson never assigns this; only setRenderer changes it, though it still counts in equals
	 * and hashCode.
	 */
	Renderer renderer = null;
	String geometryType;
	SpatialReference spatialReference;
	/**
	 * After fromJson fills this map, its keys are lower-cased field names. LinkedHashMap keeps the
	 * order in which the fields appeared, and getFields returns them in that order.
	 */
	LinkedHashMap<String, Field> fieldsByName = new LinkedHashMap<String, Field>();
	String objectIdField;
	String globalIdField;	
	boolean hasAttachments;
	boolean allowGeometryUpdates;
	/**
	 * Keyed by FeatureType id. The "types" key replaces the whole map, while setSubTypes only adds
	 * to it.
	 */
	LinkedHashMap<String, FeatureType> subTypes = new LinkedHashMap<String, FeatureType>();
	String typeIdField;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public int getMaxRecordCount() {
		return maxRecordCount;
	}

	public String getSupportedQueryFormats() {
		return supportedQueryFormats;
	}

	public LayerServiceCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Replaces the capabilities with a new LayerServiceCapabilities built from the given text, the
	 * same path fromJson takes for the "capabilities" key.
	 */
	public void setCapabilities(String capabilities) {
		this.capabilities = new LayerServiceCapabilities(capabilities);
	}

	/**
	 * Sets the same defaults as the no-argument constructor plus the URL. allowGeometryUpdates
	 * starts true, so a layer whose JSON omits that key still reports geometry updates as allowed.
	 */
	LayerServiceInfo(String url) {
		super();
		this.url = url;
		allowGeometryUpdates = true;
		enableZDefaults = false;
		zDefault = 0;
		hasZ = false;
		hasM = false;
	}
	

	/**
	 * fromJson uses this constructor when no instance is passed in; url stays null until setURL is
	 * called.
	 */
	LayerServiceInfo() {
		super();
		allowGeometryUpdates = true;
		enableZDefaults = false;
		zDefault = 0;
		hasZ = false;
		hasM = false;
	}
	
	/**
	 * Passes null so the two-argument reader allocates a fresh instance.
	 */
	public static LayerServiceInfo fromJson(JsonParser jp)
			throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		
		return fromJson(jp, null);
	}

public static LayerServiceInfo fromJson(JsonParser jp, LayerServiceInfo info)
	throws IOException, ClassNotFoundException, IllegalAccessException,
	InstantiationException, NoSuchMethodException, InvocationTargetException {
	
	// Everything below runs only when isObjectStart accepts the parser position; otherwise the
	// result is null.
	if (JsonGeneratorUtil.isObjectStart(jp)) {

		// This map is built per call rather than reusing info.fieldsByName. A reused instance
		// whose JSON lacks a "fields" key therefore keeps its old map, and the casing pass after
		// the loop sees an empty map and changes nothing.
		LinkedHashMap<String, Field> fieldsCaseInsensitive = new LinkedHashMap<String, Field>();

		// A passed-in instance is updated in place, and keys absent from this JSON leave its
		// earlier values untouched.
		if(info == null){
			info = new LayerServiceInfo();
		}

		// Each pass handles one key/value pair. The name is read while the parser sits on the
		// field name, then nextToken moves to the value. Every branch must leave the parser on the
		// last token of that value, so that the next nextToken lands on the following key or
		// END_OBJECT.
		while (jp.nextToken() != JsonToken.END_OBJECT) {

			String name = jp.getCurrentName();

			jp.nextToken();

			if ("currentVersion".equals(name)) {
				info.version = jp.getText();
			} else if ("serviceDescription".equals(name)) {
				info.serviceDescription = jp.getText();
			} else if ("id".equals(name)) {
				info.id = jp.getIntValue();
			} else if ("type".equals(name)) {
				info.type = jp.getText();
			} else if ("name".equals(name)) {
				info.name = jp.getText();
			} else if ("definitionExpression".equals(name)) {
				info.definitionExpression = jp.getText();
			} else if ("defaultVisibility".equals(name)) {
				info.defaultVisibility = jp.getBooleanValue();
			} else if ("parentLayerId".equals(name)) {
				info.parentLayerId = jp.getIntValue();
			} else if ("maxRecordCount".equals(name)) {
				info.maxRecordCount = jp.getIntValue();
			} else if ("supportedQueryFormats".equals(name)) {
				info.supportedQueryFormats = jp.getText();
			} else if ("capabilities".equals(name)) {
				info.capabilities = new LayerServiceCapabilities(jp.getText());
			} else if ("subLayerIds".equals(name)) {
				// A non-array value such as null leaves subLayerIds as it was. For an array, each
				// element is read with getIntValue, so [3, 4] yields a list holding 3 then 4.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					info.subLayerIds = new ArrayList<Integer>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						info.subLayerIds.add(jp.getIntValue());
					}
				}
			} else if ("extent".equals(name)) {
				info.extent = JsonGeneratorUtil.readMapGeometry(jp);
			} else if ("minScale".equals(name)) {
				info.minScale = jp.getDoubleValue();
			} else if ("maxScale".equals(name)) {
				info.maxScale = jp.getDoubleValue();
			} else if ("effectiveMinScale".equals(name)) {
				info.effectiveMinScale = jp.getDoubleValue();
			} else if ("effectiveMaxScale".equals(name)) {
				info.effectiveMaxScale = jp.getDoubleValue();
			} else if ("displayField".equals(name)) {
				info.displayField = jp.getText();
			} else if ("drawingInfo".equals(name)) {
				// The nested readers here and below consume the whole nested value; the loop
				// relies on them stopping on its closing token.
				info.drawingInfo = DrawingInfo.fromJson(jp);
			} else if ("geometryType".equals(name)) {
				info.geometryType = jp.getText();
			} else if ("objectIdField".equals(name)) {
				info.objectIdField = jp.getText();
			} else if ("globalIdField".equals(name)) {
				info.globalIdField = jp.getText();
			} else if ("typeIdField".equals(name)) {
				info.typeIdField = jp.getText();
			} else if ("allowGeometryUpdates".equals(name)) {
				info.allowGeometryUpdates = jp.getBooleanValue();
			} else if ("isDataVersioned".equals(name)) {
				info.dataVersioned = jp.getBooleanValue();
			} else if ("supportsRollbackOnFailureParameter".equals(name)) {
				info.supportsRollbackOnFailureParameter = jp.getBooleanValue();
			} else if ("supportsStatistics".equals(name)) {
				info.supportsStatistics = jp.getBooleanValue();
			} else if ("supportsAdvancedQueries".equals(name)) {
				info.supportsAdvancedQueries = jp.getBooleanValue();
			} else if ("hasAttachments".equals(name)) {
				info.hasAttachments = jp.getBooleanValue();
			} else if ("fields".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {

					while (jp.nextToken() != JsonToken.END_ARRAY) {

						Field field = Field.fromJson(jp);
						// An OID-typed field overwrites objectIdField. Whichever of the "fields"
						// array and the "objectIdField" key comes later in the JSON therefore
						// decides the value.
						if (Field.esriFieldTypeOID == field.getFieldType()) {
							info.objectIdField = field.getName();
						}
						// Names differing only in case collapse to one entry, and the last one
						// wins. getField falls back to the lower-case name for lookups.
						fieldsCaseInsensitive.put(field.getName().toLowerCase(),
								field);
					}

				}
				// Assigned even when "fields" is not an array, so "fields": null leaves an empty
				// map and getFields returns a zero-length array.
				info.fieldsByName = fieldsCaseInsensitive;
				
				if (!fieldsCaseInsensitive.isEmpty()) {
				}
			} else if ("types".equals(name)) {
				// The new map is made before the array check, so "types": null clears any earlier
				// subtypes. Within an array, a repeated id keeps the later FeatureType.
				info.subTypes = new LinkedHashMap<String, FeatureType>();
				
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {

						FeatureType type = FeatureType.fromJson(jp);
						
						info.subTypes.put(type.getId(), type);
					}
				}
			} else if ("templates".equals(name)) {
				// As with subLayerIds and relationships, a non-array value keeps the previous
				// list, while an array replaces it with a fresh list in JSON order.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					info.templates = new ArrayList<FeatureTemplate>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						
						info.templates.add(FeatureTemplate.fromJson(jp));
					}
				}
			} else if ("editFieldsInfo".equals(name)) {
				info.editFieldsInfo=EditFieldsInfo.fromJson(jp);
			} else if ("ownershipBasedAccessControlForFeatures".equals(name)) {
				info.ownershipBasedAccessControlForFeatures=OwnershipBasedAccessControlForFeatures.fromJson(jp);
			} else if ("relationships".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					info.relationships = new ArrayList<LayerRelationship>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						info.relationships.add(LayerRelationship.fromJson(jp));
					}
				}
			} else if ("timeInfo".equals(name)) {
				info.timeInfo = TimeInfo.fromJson(jp);
			} else if ("zDefault".equals(name)) {
				info.zDefault = jp.getDoubleValue();
			} else if ("enableZDefaults".equals(name)) {
				info.enableZDefaults = jp.getBooleanValue();
			} else if ("hasZ".equals(name)) {
				info.hasZ = jp.getBooleanValue();
			} else if ("hasM".equals(name)) {
				info.hasM = jp.getBooleanValue();
			} else if ("copyrightText".equals(name)) {
				info.copyrightText = jp.getText();
			} else if ("description".equals(name)) {
				info.description = jp.getText();
			} else {
				// ignore unknown keys
				jp.skipChildren();
			}
		}// while-loop

		// restore the original casing of the referenced field names from the case insensitive field map
		if (!fieldsCaseInsensitive.isEmpty()) {
			// Lookups lower-case the stored name. A displayField of "OBJECTID" with a field listed
			// as "ObjectID" becomes "ObjectID", and a name with no matching field stays as the
			// JSON gave it. The same rule holds for the three checks below.
			if(info.displayField != null) {
				Field field = fieldsCaseInsensitive.get(info.displayField.toLowerCase());
				if ( field != null) {
					info.displayField = field.getName();
				}
			}

			if(info.globalIdField != null) {
				Field field = fieldsCaseInsensitive.get(info.globalIdField.toLowerCase());
				if(field != null ){
					info.globalIdField = field.getName();
				}
			}

			if(info.typeIdField != null) {
				Field field = fieldsCaseInsensitive.get(info.typeIdField.toLowerCase());
				if(field != null ){
					info.typeIdField = field.getName();
				}
			}
			
			// When objectIdField came from the OID field itself, the lookup finds that same field
			// and leaves the name unchanged.
			if(info.objectIdField != null) {
				Field field = fieldsCaseInsensitive.get(info.objectIdField.toLowerCase());
				if(field != null ){
					info.objectIdField = field.getName();
				}
			}
		}
	}
	else
	{
		// This replaces even a caller-supplied instance with null, so callers must use the return
		// value rather than the object they passed.
		info = null;
	}


	return info;
}

	public String getCopyrightText() {
		return copyrightText;
	}

	public String getDescription() {
		return description;
	}

	public String getServiceDescription() {
		return serviceDescription;
	}

	public String getDisplayField() {
		return displayField;
	}

	public MapGeometry getExtent() {
		return extent;
	}

	public void setExtent(MapGeometry extent) {
		this.extent = extent;
	}

	public boolean isAllowGeometryUpdates() {
		return allowGeometryUpdates;
	}

	public boolean isDataVersioned() {
		return dataVersioned;
	}

	public boolean isSupportsRollbackOnFailureParameter() {
		return supportsRollbackOnFailureParameter;
	}

	public boolean isSupportsStatistics() {
		return supportsStatistics;
	}

	public boolean isSupportsAdvancedQueries() {
		return supportsAdvancedQueries;
	}

	/**
	 * Copies the map values into a new array in insertion order. When two fields differ only in
	 * case, the slot stays where the first one appeared but holds the later Field.
	 */
	public Field[] getFields() {
		return this.fieldsByName.values().toArray(new Field[this.fieldsByName.values().size()]);
	}
	
	public Field getField(String fieldName) {
		// Tries the exact key first, then the lower-case name, since fromJson stores lower-case
		// keys.
		Field field = this.fieldsByName.get(fieldName);
		if (field == null && fieldName != null) {
			field = this.fieldsByName.get(fieldName.toLowerCase());
		}
		return field;
	}
	
	/**
	 * Converts the stored geometry type name on each call through JsonGeneratorUtil; with no
	 * "geometryType" key, the name passed is null.
	 */
	public Geometry.Type getGeometryType() {
		return JsonGeneratorUtil.geometryTypeFromName(this.geometryType);
	}
	
	public String getGlobalIdField() {
		return this.globalIdField;
	}
	
	public List<FeatureTemplate> getTemplates() {
		return templates;
	}
	
	public void setTemplates(List<FeatureTemplate> templates) {
		this.templates = templates;
	}

	/**
	 * Returns a new array on each call, in insertion order; changing the array does not touch the
	 * map.
	 */
	public FeatureType[] getSubTypes() {
		return subTypes.values().toArray(new FeatureType[0]);
	}
	
	/**
	 * An empty map short-circuits to null, the same result get gives for an id that is not
	 * present.
	 */
	public FeatureType getSubType(String subtypeId) {
		return subTypes.isEmpty()? null : subTypes.get(subtypeId);
	}

	/**
	 * Adds or replaces entries by id without clearing the map, so earlier subtypes with other ids
	 * stay. A null array throws NullPointerException from the loop.
	 */
	public void setSubTypes(FeatureType[] subTypes) {
		for(FeatureType subtype : subTypes) {
			this.subTypes.put(subtype.getId(), subtype);
		}
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public double getMinScale() {
		return this.minScale;
	}
	
	public double getMaxScale() {
		return this.maxScale;
	}
	
	public double getEffectiveMinScale() {
		return this.effectiveMinScale;
	}
	
	public double getEffectiveMaxScale() {
		return this.effectiveMaxScale;
	}
	
	public String getObjectIdField() {
		return this.objectIdField;
	}
	
	public int getParentLayerId() {
		return parentLayerId;
	}
	
	public Renderer getRenderer() {
		return renderer;
	}
	
	public List<Integer> getSubLayerIds() {
		return subLayerIds;
	}

	public boolean hasZ() {
		return hasZ;
	}
	
	public boolean hasM() {
		return hasM;
	}
	
	public double getDefaultZ() {
		return zDefault;
	}
	
	public boolean isDefaultZEnabled() {
		return enableZDefaults;
	}
	
	public String getTypeIdField() {
		return typeIdField;
	}
	
	public String getURL() {
		return this.url;
	}
	
	public List<LayerRelationship> getRelationShips() {
		return relationships;
	}
	
	public TimeInfo getTimeInfo() {
		return this.timeInfo;
	}
	
	public boolean isDefaultVisibility() {
		return defaultVisibility;
	}
	
	public boolean isHasAttachments() {
		return hasAttachments;
	}
	
	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}
	
	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Builds a multi-line summary of identity and key field names. subLayerIds goes through
	 * List.toString, so it shows as null or as, say, [3, 4].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Layers [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append(", defaultVisibility=");
		builder.append(defaultVisibility);
		builder.append(", ");
		builder.append("parentLayerId=");
		builder.append(parentLayerId);
		builder.append(", \n subLayerIds=");
		builder.append(subLayerIds);
		builder.append(",\n geometryType=");
		builder.append(geometryType);
		builder.append(",\n fields=");
		builder.append("null");
		builder.append(",\n objectIdField=");
		builder.append(objectIdField);
		builder.append(", globalIdField=");
		builder.append(globalIdField);
		builder.append(", typeIdField=");
		builder.append(typeIdField);
		builder.append(",\n featureTypes=");
		builder.append("null");
		builder.append(",\n hasAttachments=");
		builder.append(hasAttachments);
		builder.append(",\n definitionExpression=");
		builder.append(definitionExpression);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Combines each member with the usual multiply-by-31 pattern over exactly the members equals
	 * compares, so equal objects always get equal hashes.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;

		result = prime * result + ((capabilities == null) ? 0 : capabilities.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (defaultVisibility ? 1231 : 1237);
		result = prime * result + ((definitionExpression == null) ? 0 : definitionExpression.hashCode());
		result = prime * result + ((displayField == null) ? 0 : displayField.hashCode());
		result = prime * result + ((drawingInfo == null) ? 0 : drawingInfo.hashCode());
		result = prime * result + ((extent == null) ? 0 : extent.hashCode());
		result = prime * result + ((subTypes == null) ? 0 : subTypes.hashCode());
		result = prime * result + ((fieldsByName == null) ? 0 : fieldsByName.hashCode());
		result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
		result = prime * result + ((globalIdField == null) ? 0 : globalIdField.hashCode());
		result = prime * result + (hasAttachments ? 1231 : 1237);
		result = prime * result + (allowGeometryUpdates ? 1231 : 1237);
		result = prime * result + (dataVersioned ? 1231 : 1237);
		result = prime * result + (supportsAdvancedQueries ? 1231 : 1237);
		result = prime * result + (supportsRollbackOnFailureParameter ? 1231 : 1237);
		result = prime * result + (supportsStatistics ? 1231 : 1237);
		result = prime * result + id;
		long temp;
		// Folds the 64-bit pattern into an int by XOR of its upper and lower halves, matching
		// Double.hashCode.
		temp = Double.doubleToLongBits(maxScale);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((objectIdField == null) ? 0 : objectIdField.hashCode());
		result = prime * result + parentLayerId;
		result = prime * result + ((renderer == null) ? 0 : renderer.hashCode());
		result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime * result + ((subLayerIds == null) ? 0 : subLayerIds.hashCode());
		result = prime * result + ((templates == null) ? 0 : templates.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((typeIdField == null) ? 0 : typeIdField.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((timeInfo == null) ? 0 : timeInfo.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		// The getClass comparison means an instance never equals an instance of a subclass, which
		// keeps equals symmetric.
		if (getClass() != other.getClass())
			return false;
		LayerServiceInfo otherSvc = (LayerServiceInfo) other;
		if(this.capabilities == null){
			if(otherSvc.capabilities != null){
				return false;
			}
		}
		else if(!this.capabilities.equals(otherSvc.capabilities)){
			return false;
		}

		if (this.defaultVisibility != otherSvc.defaultVisibility) {
			return false;
		}
		
		if (this.allowGeometryUpdates != otherSvc.allowGeometryUpdates) {
			return false;
		}
		
		if (this.dataVersioned != otherSvc.dataVersioned) {
			return false;
		}
		
		if (this.supportsAdvancedQueries != otherSvc.supportsAdvancedQueries) {
			return false;
		}
		
		if (this.supportsRollbackOnFailureParameter != otherSvc.supportsRollbackOnFailureParameter) {
			return false;
		}
		
		if (this.supportsStatistics != otherSvc.supportsStatistics) {
			return false;
		}
		
		if(this.definitionExpression == null)
		{
			if(otherSvc.definitionExpression != null)
			{
				return false;
			}
		}
		else if(!this.definitionExpression.equals(otherSvc.definitionExpression))
		{
			return false;
		}
		
		if(this.displayField == null)
		{
			if(otherSvc.displayField != null)
			{
				return false;
			}
		}
		else if(!this.displayField.equals(otherSvc.displayField))
		{
			return false;
		}
		
		if(this.drawingInfo == null)
		{
			if(otherSvc.drawingInfo != null)
			{
				return false;
			}
		}
		else if(!this.drawingInfo.equals(otherSvc.drawingInfo))
		{
			return false;
		}

		if(this.extent == null)
		{
			if(otherSvc.extent != null)
			{
				return false;
			}
		}
		else if(!this.extent.equals(otherSvc.extent))
		{
			return false;
		}
				
		if(this.subTypes == null)
		{
			if(otherSvc.subTypes != null)
			{
				return false;
			}
		}
		else if(!this.subTypes.equals(otherSvc.subTypes))
		{
			return false;
		}
		
		// Map equality ignores key order. After parsing, the keys are lower-cased names, so two
		// layers whose field names differ only in case compare equal here if the Field values do.
		if(this.fieldsByName == null)
		{
			if(otherSvc.fieldsByName != null)
			{
				return false;
			}
		}
		else if(!this.fieldsByName.equals(otherSvc.fieldsByName))
		{
			return false;
		}
		
		if(this.geometryType == null)
		{
			if(otherSvc.geometryType != null)
			{
				return false;
			}
		}
		else if(!this.geometryType.equals(otherSvc.geometryType))
		{
			return false;
		}
		
		if(this.globalIdField == null)
		{
			if(otherSvc.globalIdField != null)
			{
				return false;
			}
		}
		else if(!this.globalIdField.equals(otherSvc.globalIdField))
		{
			return false;
		}
		
		if(this.hasAttachments != otherSvc.hasAttachments)
		{
			return false;
		}
		
		if(this.id != otherSvc.id)
		{
			return false;
		}
		
		// Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, which matches
		// how hashCode folds these doubles.
		if(Double.doubleToLongBits(maxScale) != Double.doubleToLongBits(otherSvc.maxScale))
		{
			return false;
		}
		
		if(Double.doubleToLongBits(minScale) != Double.doubleToLongBits(otherSvc.minScale))
		{
			return false;
		}
		
		if(this.name == null)
		{
			if(otherSvc.name != null)
			{
				return false;
			}
		}
		else if(!this.name.equals(otherSvc.name))
		{
			return false;
		}
			
		if(this.objectIdField == null)
		{
			if(otherSvc.objectIdField != null)
			{
				return false;
			}
		}
		else if(!this.objectIdField.equals(otherSvc.objectIdField))
		{
			return false;
		}

		if(this.parentLayerId != otherSvc.parentLayerId)
		{
			return false;
		}
		
		if(this.renderer == null)
		{
			if(otherSvc.renderer != null)
			{
				return false;
			}
		}
		else if(!this.renderer.equals(otherSvc.renderer))
		{
			return false;
		}

		if(this.spatialReference == null)
		{
			if(otherSvc.spatialReference != null)
			{
				return false;
			}
		}
		else if(!this.spatialReference.equals(otherSvc.spatialReference))
		{
			return false;
		}

		if(this.subLayerIds == null)
		{
			if(otherSvc.subLayerIds != null)
			{
				return false;
			}
		}
		else if(!this.subLayerIds.equals(otherSvc.subLayerIds))
		{
			return false;
		}

		if(this.templates == null)
		{
			if(otherSvc.templates != null)
			{
				return false;
			}
		}
		else if(!this.templates.equals(otherSvc.templates))
		{
			return false;
		}

		if(this.type == null)
		{
			if(otherSvc.type != null)
			{
				return false;
			}
		}
		else if(!this.type.equals(otherSvc.type))
		{
			return false;
		}
		
		if(this.typeIdField == null)
		{
			if(otherSvc.typeIdField != null)
			{
				return false;
			}
		}
		else if(!this.typeIdField.equals(otherSvc.typeIdField))
		{
			return false;
		}
		
		if(this.url == null)
		{
			if(otherSvc.url != null)
			{
				return false;
			}
		}
		else if(!this.url.equals(otherSvc.url))
		{
			return false;
		}

		if(this.timeInfo == null)
		{
			if(otherSvc.timeInfo != null)
			{
				return false;
			}
		}
		else if(!this.timeInfo.equals(otherSvc.timeInfo))
		{
			return false;
		}

		return true;
	}
	
	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}
	
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}
	
	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}
	
	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}
	
	public EditFieldsInfo getEditFieldsInfo() {
		return editFieldsInfo;
	}
	
	public void setEditFieldInfo(EditFieldsInfo editFieldInfo){
		this.editFieldsInfo=editFieldInfo;
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		return ownershipBasedAccessControlForFeatures;
	}

	public void setOwnershipBasedAccessControlForFeatures(OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures) {
		this.ownershipBasedAccessControlForFeatures = ownershipBasedAccessControlForFeatures;
	}

}
