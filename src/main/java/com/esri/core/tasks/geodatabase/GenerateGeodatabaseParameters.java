package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Request parameters for generating a geodatabase replica. The object has two modes. The normal
 * mode sends layers, an extent and options. The register mode, set up by the replicaId constructor
 * or by a replicaOptions field in JSON, sends only the replica options.
 */
public class GenerateGeodatabaseParameters extends ActionInput {

	private static final long serialVersionUID = 1L;

	private static final String REPLICA_NAME_FIELD = "replicaName";
	private static final String LAYERS_FIELD = "layers";
	private static final String LAYER_QUERIES_FIELD = "layerQueries";
	private static final String GEOMETRY_FIELD = "geometry";
	private static final String GEOMETRY_TYPE_FIELD = "geometryType";
	private static final String IN_SR_FIELD = "inSR";	
	private static final String REPLICA_SR_FIELD = "replicaSR";
	private static final String RETURN_ATTACHMENTS_FIELD = "returnAttachments";
	private static final String TRANSPORT_TYPE_FIELD = "transportType";
	private static final String ASYNC_FIELD = "async";	
	private static final String RETURN_ATTACHMENTS_DATA_BY_URL_FIELD = "returnAttachmentDatabyURL";	
	private static final String CLIENT_TIME_FIELD = "clientTime";
	private static final String SYNC_MODEL_FIELD = "syncModel";
	private static final String DATA_FORMAT_FIELD = "dataFormat";
	private static final String REPLICA_OPTIONS_FIELD = "replicaOptions";

	
	private int[] _layerIds;
	private String _replicaOptions;
	private Geometry _replicaExtent;
	private String _replicaName;
	/**
	 * Defaults to GEODATABASE, so a parsed object with no syncModel field still has a non-null
	 * model.
	 */
	private SyncModel _syncModel = SyncModel.GEODATABASE;
	private LayerQueries _queries;
	private SpatialReference _inSpatialRef;
	private SpatialReference _outSpatialRef;	
	private boolean _returnAttachments;
	/**
	 * Switches generateRequestParams, toJson and validate between the two modes.
	 */
	private boolean _isForRegisterGeodatabase = false;

	/**
	 * Used only by fromJson, which fills the fields directly.
	 */
	private GenerateGeodatabaseParameters() 
	{
	}
	
	
	public GenerateGeodatabaseParameters(String replicaId) 
	{
		// replicaId is inserted into the JSON text as-is, without quotes or escaping. For example,
		// replicaId "{abc}" gives {"registerExistingData":{abc}}.
		_replicaOptions = 
				"{\"registerExistingData\":" + replicaId + "}";
		_isForRegisterGeodatabase = true;
	}
	
	
	/**
	 * Constructor
	 *    
	 * @param layerIds  List of layer IDs to be included in geodatabase.
	 * @param queries   Request to customize individual layer properties by (optional).
	 * @param geometry  Replica extent.
	 * @param inSpatialRef    Spatial reference of the replica extent.
	 * @param returnAttachments If set to true, attachments will be added to the replica.
	 * @param syncModel Replica synchronization model.
	 * @param outSpatialRef Replica spatial reference (optional).
	 */
	public GenerateGeodatabaseParameters(
			int[] layerIds,
			LayerQueries queries,  
			Geometry geometry, 
			SpatialReference inSpatialRef, 
			boolean returnAttachments, 
			SyncModel syncModel, SpatialReference outSpatialRef) 
	{
		_layerIds = layerIds;
		_queries = queries;
		_replicaExtent = geometry;
		_inSpatialRef = inSpatialRef;		
		_outSpatialRef = outSpatialRef;		
		_returnAttachments = returnAttachments;
		_syncModel = syncModel;
	}
	
	/**
	 * Constructor
	 *    
	 * @param featureServiceInfo    Contains metadata detailing the configuration of the online source feature service. 
	 */
	public GenerateGeodatabaseParameters(FeatureServiceInfo featureServiceInfo) 
	{
		this(
				featureServiceInfo, 
				featureServiceInfo.getInitialExtent(), 
				featureServiceInfo.getSpatialReference());
	}
	
	
	/**
	 * Constructor
	 *    
	 * @param featureServiceInfo Contains metadata detailing the configuration of the online source feature service.
	 * @param geometry  Replica extent.
	 * @param inSpatialRef    Spatial reference of the replica extent.
	 * 
	 */
	public GenerateGeodatabaseParameters(
			FeatureServiceInfo featureServiceInfo, 
			Geometry geometry, 
			SpatialReference inSpatialRef) 
	{
		this(featureServiceInfo, geometry, inSpatialRef, null , false);
	}
	
	/**
	 * Constructor
	 *    
	 * @param featureServiceInfo  Contains metadata detailing the configuration of the online source feature service.
	 * @param geometry  Replica extent.
	 * @param inSpatialRef    Spatial reference of the replica extent.
	 * @param queries   Request to customize individual layer properties by (optional).
	 * @param returnAttachments If set to true, attachments will be added to the replica.
	 */
	public GenerateGeodatabaseParameters(
			FeatureServiceInfo featureServiceInfo, 
			Geometry geometry, 
			SpatialReference inSpatialRef, 
			LayerQueries queries, 
			boolean returnAttachments) 
	{
		this(
				featureServiceInfo.getLayerIds(), 
				queries,  
				geometry, 
				inSpatialRef, 
				returnAttachments, 
				determineSyncModel(featureServiceInfo),
				null);
	}
	
	private static SyncModel determineSyncModel(
			FeatureServiceInfo featureServiceInfo) {
		// Chooses LAYER only when the service reports per-layer sync support. Otherwise it falls
		// back to GEODATABASE.
		return featureServiceInfo.getSyncCapabilities()
				.isPerLayerSyncSupported() ? SyncModel.LAYER : SyncModel.GEODATABASE;
	}

	/**
	 * Constructor
	 * 
	 * @param layerIds List of layer IDs to be included in geodatabase.
     * @param geometry  Replica extent.
	 * @param inSpatialRef  Spatial reference of the replica extent.
	 * @param returnAttachments If set to true, attachments will be added to the replica.
	 * @param syncModel Replica synchronization model.
	 */
	public GenerateGeodatabaseParameters(int[] layerIds, Geometry geometry,
			SpatialReference inSpatialRef, boolean returnAttachments,
			SyncModel syncModel) {
		this(layerIds, null, geometry, inSpatialRef, returnAttachments, syncModel, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param layerIds List of layer IDs to be included in geodatabase.
     * @param geometry  Replica extent.
	 * @param inSpatialRef  Spatial reference of the replica extent.
	 * @param returnAttachments If set to true, attachments will be added to the replica.
	 * @param syncModel Replica synchronization model.
	 * @param outSpatialRef  Replica spatial reference (optional).
	 */
	public GenerateGeodatabaseParameters(int[] layerIds, Geometry geometry,
			SpatialReference inSpatialRef, boolean returnAttachments,
			SyncModel syncModel, SpatialReference outSpatialRef) {
		this(layerIds, null, geometry, inSpatialRef, returnAttachments, syncModel, outSpatialRef);
	}

	/* (non-Javadoc)
	 * @see com.esri.core.internal.tasks.ActionInput#generateRequestParams()
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		// A new map is built on each call, so clientTime reflects the time of the call, not of
		// construction.
		Map<String, String> params = new HashMap<String, String>();

		params.put("f", "json");
		if(_replicaName != null && _replicaName.length() > 0)
		{
			params.put(REPLICA_NAME_FIELD, _replicaName);
		}

		if(!_isForRegisterGeodatabase)
		{
			if (_layerIds != null) {
				params.put(LAYERS_FIELD,
						JsonGeneratorUtil.toJsonWithMapper(_layerIds));
			}
			if (_queries != null && _queries.size() > 0) {
				params.put(LAYER_QUERIES_FIELD, _queries.toJson());
			}
			if(_replicaExtent != null){
				// The geometry is written without a spatial reference. The reference goes
				// separately as inSR.
				params.put(GEOMETRY_FIELD, GeometryEngine.geometryToJson(null, _replicaExtent));
			}
			// Reads _replicaExtent outside the null check above, so this line throws
			// NullPointerException when no extent has been set. validate() reports false in that
			// case.
			params.put(GEOMETRY_TYPE_FIELD, JsonGeneratorUtil.geometryTypeName(_replicaExtent.getType()));
			if(_inSpatialRef != null)
			{
				params.put(IN_SR_FIELD, new Integer(_inSpatialRef.getID()).toString());
			}
			if(_outSpatialRef != null)
			{
				params.put(REPLICA_SR_FIELD, new Integer(_outSpatialRef.getID()).toString());
			}
			params.put(RETURN_ATTACHMENTS_FIELD, _returnAttachments ? "true" : "false");
			params.put(SYNC_MODEL_FIELD, _syncModel.getValue());
			
			// Normal mode always asks for sqlite output, while register mode below asks for json.
			params.put(DATA_FORMAT_FIELD, "sqlite");
		}
		else
		{
			params.put(REPLICA_OPTIONS_FIELD, _replicaOptions);
			params.put(DATA_FORMAT_FIELD, "json");
		}

		// These four values are sent in both modes. The request is always asynchronous and returns
		// results by URL.
		params.put(TRANSPORT_TYPE_FIELD, "esriTransportTypeUrl");
		params.put(ASYNC_FIELD, "true");
		params.put(RETURN_ATTACHMENTS_DATA_BY_URL_FIELD, "false");	
		params.put(CLIENT_TIME_FIELD, new Long(System.currentTimeMillis()).toString());

		return params;
	}

	@Override
	public boolean validate() {
		
		boolean rc = true;
		if(!_isForRegisterGeodatabase)
		{
			// In normal mode, a request is valid only with an extent and at least one layer ID.
			// Spatial references and queries are optional.
			if (_replicaExtent == null || _layerIds == null || _layerIds.length <= 0) {
				rc = false;
			}
		}
		else
		{
			if(_replicaOptions == null || _replicaOptions.length() <= 0)
			{
				rc = false;
			}
		}
		
		return rc;
	}

	/**
	 * Gets IDs of layers to include in the geodatabase.
	 */
	public int[] getLayerIds() {
		return _layerIds;
	}

	/**
	 * Sets IDs of layers to include in the geodatabase.
	 */
	public void setLayerIds(int[] layerIds) {
		// Unlike the constructors, the setters reject null (and, here, empty) values. A field can
		// therefore be null only if it was never set or was set through a constructor.
		if (layerIds == null || layerIds.length <= 0) {
			throw new IllegalArgumentException(
					"Layer IDs should contain at least one layer");
		}

		_layerIds = layerIds;
	}

	/**
	 * Gets Request to customize individual layer properties.
	 */
	public LayerQueries getQueries() {
		return _queries;
	}

	/**
	 * Sets Request to customize individual layer properties.
	 */
	public void setQueries(LayerQueries queries) {
		if (queries == null) {
			throw new IllegalArgumentException(
					"Layer queries must be non-null");
		}

		_queries = queries;
	}

	/**
	 * Gets Geodatabase data extent.
	 */
	public Geometry getExtent() {
		return _replicaExtent;
	}

	/**
	 * Sets Geodatabase data extent.
	 */
	public void setExtent(Geometry geometry) {
		if (geometry == null) {
			throw new IllegalArgumentException(
					"Geodatabase data extent must be non-null");
		}

		_replicaExtent = geometry;
	}

	/**
	 * Gets Sync model of the geodatabase.
	 */
	public SyncModel getSyncModel() {
		return _syncModel;
	}

	/**
	 * Sets Sync model of the geodatabase.
	 */
	public void setSyncModel(SyncModel model) {
		if (model == null) {
			throw new IllegalArgumentException(
					"Sync model must be either LAYER or REPLICA");
		}

		_syncModel = model;
	}

	/**
	 * Gets Spatial reference of the replica extent.
	 */
	public SpatialReference getInSpatialRef() {
		return _inSpatialRef;
	}

	/**
	 * Sets Spatial reference of the replica extent.
	 */
	public void setInSpatialRef(SpatialReference spatialReference) {
		if (spatialReference == null) {
			throw new IllegalArgumentException(
					"Spatial reference for geodatabase extent must be non-null");
		}

		_inSpatialRef = spatialReference;
	}

	/**
	 * Gets Spatial reference of the newly generated geodatabase.
	 */
	public SpatialReference getOutSpatialRef() {
		return _outSpatialRef;
	}

	/**
	 * Sets Spatial reference of the newly generated geodatabase.
	 */
	public void setOutSpatialRef(SpatialReference spatialReference) {
		if (spatialReference == null) {
			throw new IllegalArgumentException(
					"Spatial reference for geodatabase extent must be non-null");
		}

		_outSpatialRef = spatialReference;
	}

	/**
	 * Gets If set to true, attachments will be added to the replica.
	 */
	public boolean isReturnAttachments() {
		return _returnAttachments;
	}

	/**
	 * Sets If set to true, attachments will be added to the replica.
	 */
	public void setReturnAttachments(boolean returnAttachments) {
		_returnAttachments = returnAttachments;
	}

	/**
	 * Serialization used by fromJson. Unlike generateRequestParams, this embeds inSR inside the
	 * geometry, and omits the fixed transport and format fields.
	 */
	public String toJson() {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonGeneratorUtil.createGenerator(writer);

		jgen.writeStartObject();
		if(_replicaName != null && _replicaName.length() > 0)
		{
			jgen.writeStringField(REPLICA_NAME_FIELD, _replicaName);
		}
		if(!_isForRegisterGeodatabase)
		{
			jgen.writeFieldName(LAYERS_FIELD);
			// The raw value is written without a null check, so serializing in normal mode needs
			// layer IDs set.
			jgen.writeRawValue(JsonGeneratorUtil.toJsonWithMapper(_layerIds));
			if (_queries != null && _queries.size() > 0) {
				jgen.writeStringField(LAYER_QUERIES_FIELD, _queries.toJson());
			}
			jgen.writeFieldName(GEOMETRY_FIELD);
			jgen.writeRawValue(GeometryEngine.geometryToJson(_inSpatialRef, _replicaExtent));
			if(_outSpatialRef != null)
			{
				jgen.writeNumberField(REPLICA_SR_FIELD, _outSpatialRef.getID());
			}
			jgen.writeBooleanField(RETURN_ATTACHMENTS_FIELD, _returnAttachments);
			jgen.writeStringField(SYNC_MODEL_FIELD, _syncModel.getValue());
		}
		else
		{
			jgen.writeStringField(REPLICA_OPTIONS_FIELD, _replicaOptions);
		}
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}

	public static GenerateGeodatabaseParameters fromJson(JsonParser jparser)
			throws JsonParseException {
		// Returns null when the current token is not the start of an object. The parser must
		// already be positioned on that token.
		if (!JsonGeneratorUtil.isObjectStart(jparser)) {

			return null;
		}

		GenerateGeodatabaseParameters actionInput = new GenerateGeodatabaseParameters();
		while (jparser.nextToken() != JsonToken.END_OBJECT) {
			String name = jparser.getCurrentName();
			// Advances to the field's value, so each branch below starts on the value token.
			jparser.nextToken();
			if (name.equals(REPLICA_NAME_FIELD)) {
				actionInput._replicaName = jparser.getText();
			} else if( name.equals(REPLICA_OPTIONS_FIELD)){
				actionInput._replicaOptions = jparser.getText();
				// Seeing replicaOptions is enough to switch the parsed object into register mode.
				actionInput._isForRegisterGeodatabase = true;
			} else if (name.equals(LAYERS_FIELD)) {
				List<Integer> lst = new ArrayList<Integer>();
				// The value token already read is the START_ARRAY token, so the loop's own
				// nextToken moves onto each element in turn.
				while (jparser.nextToken() != JsonToken.END_ARRAY) {
					lst.add(jparser.getIntValue());
				}
				actionInput._layerIds = new int[lst.size()];
				for (int i = 0; i < lst.size(); i++) {
					actionInput._layerIds[i] = lst.get(i);
				}
			} else if (name.equals(LAYER_QUERIES_FIELD)) {
				actionInput._queries = LayerQueries.fromJson(jparser);
			} else if (name.equals(GEOMETRY_FIELD)) {
				MapGeometry geometry = GeometryEngine.jsonToGeometry(jparser);
				actionInput._replicaExtent = geometry.getGeometry();
				// The extent and its spatial reference come from the same geometry JSON, matching
				// how toJson writes them.
				actionInput._inSpatialRef = geometry.getSpatialReference();
			} else if (name.equals(REPLICA_SR_FIELD)) {
				actionInput._outSpatialRef = SpatialReference.create(jparser
						.getIntValue());
			} else if (name.equals(RETURN_ATTACHMENTS_FIELD)) {
				actionInput._returnAttachments = jparser.getBooleanValue();
			} else if (name.equals(SYNC_MODEL_FIELD)) {
				actionInput._syncModel = SyncModel.fromString(jparser
						.getText());
			} else {
				// Unknown fields, including nested objects and arrays, are skipped so parsing
				// stays aligned on the next field name.
				jparser.skipChildren();
			}
		}
		return actionInput;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		
		// Spatial references are compared only by ID, the same way equals compares them, so
		// hashCode and equals stay consistent.
		result = prime * result + ((_inSpatialRef == null) ? 0 : _inSpatialRef.getID());
		result = prime * result + ((_outSpatialRef == null) ? 0 : _outSpatialRef.getID());		
		result = prime * result + (_isForRegisterGeodatabase ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(_layerIds);
		// The queries are hashed through their array form, while equals uses _queries.equals. Keep
		// the two consistent if either changes.
		result = prime * result + ((_queries == null) ? 0 : Arrays.hashCode(_queries.toArray()));
		result = prime
				* result
				+ ((_replicaExtent == null) ? 0 : generateGeometryHashcode(_replicaExtent));
		result = prime * result
				+ ((_replicaName == null) ? 0 : _replicaName.hashCode());
		result = prime * result
				+ ((_replicaOptions == null) ? 0 : _replicaOptions.hashCode());
		result = prime * result + (_returnAttachments ? 1231 : 1237);
		result = prime * result
				+ ((_syncModel == null) ? 0 : _syncModel.toString().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GenerateGeodatabaseParameters other = (GenerateGeodatabaseParameters) obj;
		if (_inSpatialRef == null) {
			if (other._inSpatialRef != null)
				return false;
		} else if (other._inSpatialRef == null || _inSpatialRef.getID() != other._inSpatialRef.getID())
			return false;
		if (_outSpatialRef == null) {
			if (other._outSpatialRef != null)
				return false;
		} else if (other._outSpatialRef == null || _outSpatialRef.getID() != other._outSpatialRef.getID())
			return false;
		if (_isForRegisterGeodatabase != other._isForRegisterGeodatabase)
			return false;
		if (!Arrays.equals(_layerIds, other._layerIds))
			return false;
		if (_queries == null) {
			if (other._queries != null)
				return false;
		} else if (!_queries.equals(other._queries))
			return false;
		if (_replicaExtent == null) {
			if (other._replicaExtent != null)
				return false;
		}
		else if(!GeometryEngine.equals(_replicaExtent, other._replicaExtent, _inSpatialRef)) {
				return false;
		}
		if (_replicaName == null) {
			if (other._replicaName != null)
				return false;
		} else if (!_replicaName.equals(other._replicaName))
			return false;
		if (_replicaOptions == null) {
			if (other._replicaOptions != null)
				return false;
		} else if (!_replicaOptions.equals(other._replicaOptions))
			return false;
		if (_returnAttachments != other._returnAttachments)
			return false;
		if (_syncModel != other._syncModel)
			return false;
		return true;
	}
	
	/**
	 * Hashes a geometry from its X and Y coordinates only. Paths and multipoints use every vertex,
	 * envelopes use their four corners, and any other type is cast to Point.
	 */
	private int generateGeometryHashcode(Geometry replicaExtent) {
		int res = 1;
		int prime = 31;
		if(replicaExtent != null) {
			if(replicaExtent instanceof MultiPath) {
				MultiPath mPath = (MultiPath)replicaExtent;
				for (int i = 0; i < mPath.getPointCount(); i++) {
					res = generatePointHashCode(prime, res, mPath.getPoint(i));
				}
			}
			else if(replicaExtent instanceof MultiPoint) {
				MultiPoint mPoint = (MultiPoint)replicaExtent;
				for (int i = 0; i < mPoint.getPointCount(); i++) {
					res = generatePointHashCode(prime, res, mPoint.getPoint(i));
				}				
			}
			else if(replicaExtent instanceof Envelope) {
				Envelope env = (Envelope)replicaExtent;
				res = generatePointHashCode(prime, res, env.getUpperLeft());
				res = generatePointHashCode(prime, res, env.getUpperRight());
				res = generatePointHashCode(prime, res, env.getLowerLeft());
				res = generatePointHashCode(prime, res, env.getLowerRight());
			}
			else  {
				// Any geometry that is not a MultiPath, MultiPoint or Envelope is assumed to be a
				// Point. Another subtype would throw ClassCastException.
				res = generatePointHashCode(prime, res, (Point)replicaExtent);
			}
		}
		return res;
	}

	private int generatePointHashCode(int prime, int res, Point point){
		// X and Y are added before mixing, so swapping them gives the same hash. For example,
		// points (1,2) and (2,1) collide.
		return prime * res + Double.valueOf(point.getX()).hashCode() + Double.valueOf(point.getY()).hashCode();		
	}
}
