/*
 * Carries the inputs of a geodatabase sync request. The inner SyncGeodatabaseInfo holds the
 * replica id, server generation, direction, per-layer entries and sync model, while the edits
 * upload id sits on the outer class. Instances come only from fromJson, since the constructor is
 * private, and the public accessors delegate to the inner object. generateRequestParams turns this
 * state into REST form parameters, and toJson produces either a full description or a shorter
 * reference form. The upload id belongs to neither JSON form, so it stays null after fromJson
 * until setUploadId is called.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SyncGeodatabaseParameters extends ActionInput {
	private static final long serialVersionUID = 1L;

	/**
	 * Field names shared by the REST parameters and the JSON forms; generateRequestParams,
	 * initFromJson and toJson(false) all key the replica id as "replicaID".
	 */
	private final static String REPLICA_ID_FIELDNAME = "replicaID";
	private final static String REPLICA_SERVER_GEN_FIELDNAME = "replicaServerGen";
	private final static String SYNC_DIRECTION_FIELDNAME = "syncDirection";
	private final static String SYNC_LAYERS_FIELDNAME = "syncLayers";
	private final static String SYNC_MODEL_FIELDNAME = "syncModel";
	private final static String EDITS_UPLOAD_ID_FIELDNAME = "editsUploadId";
	private final static String RETURN_ATTACHMENTS_DATA_BY_URL_FIELD = "returnAttachmentDatabyURL";
	private final static String RETURN_IDS_FOR_ADDS_FIELD = "returnIdsForAdds";
	private final static String ASYNC_FIELDNAME = "async";
	private final static String EDITS_UPLOAD_FORMAT_FIELDNAME = "editsUploadFormat";
	private final static String DATA_FORMAT_FIELDNAME = "dataFormat";
	private final static String SYNC_GEODATABASE_INFO_FIELDNAME = "syncGeodatabaseInfo"; 

	/**
	 * Set once in the constructor and never reassigned; all sync state except the upload id lives
	 * here.
	 */
	private SyncGeodatabaseInfo _syncInfo;
	private String _uploadId;

	/**
	 * Creates the inner state object up front so every delegating accessor can use it; the sync
	 * model has no setter and stays null unless JSON supplies it.
	 */
	private SyncGeodatabaseParameters()
	{
		super();
		_syncInfo = new SyncGeodatabaseInfo();
	}

	public String getGeodatabaseId() {
		return _syncInfo.getGeodatabaseId();
	}

	public void setGeodatabaseId(String geodatabaseId) {
		_syncInfo.setGeodatabaseId(geodatabaseId);
	}

	public SyncModel getSyncModel() {
		return _syncInfo.getSyncModel();
	}

	public long getGeodatabaseServerGen() {
		return _syncInfo.getGeodatabaseServerGen();
	}

	void setGeodatabaseServerGen(long geodatabaseServerGen) {
		this._syncInfo.setGeodatabaseServerGen(geodatabaseServerGen);
	}

	public SyncDirection getSyncDirection() {
		return _syncInfo.getSyncDirection();
	}

	public void setSyncDirection(SyncDirection syncDirection) {
		this._syncInfo.setSyncDirection(syncDirection);
	}

	public LayerSyncInfos getSyncLayers() {
		return _syncInfo.getSyncLayers();
	}

	public void setSyncLayers(LayerSyncInfos syncLayers) {
		this._syncInfo.setSyncLayers(syncLayers);
	}

	public String getUploadId() {
		return _uploadId;
	}

	public void setUploadId(String uploadId) {
		this._uploadId = uploadId;
	}

	/**
	 * Builds the form parameters and requires the sync direction to be set. The sync model decides
	 * whether replicaServerGen is sent. Otherwise generations travel only as the per-layer
	 * serverGen values inside syncLayers.
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> requestParams = new HashMap<String, String>();
		// The f parameter selects JSON as the response format.
		requestParams.put("f", "json");

		requestParams.put(REPLICA_ID_FIELDNAME, getGeodatabaseId());

		if (getSyncModel() == SyncModel.GEODATABASE)
		{
			// For per-replica sync, a server generation of 42 goes out as replicaServerGen=42.
			Long geodatabaseServerGen = new Long(getGeodatabaseServerGen());
			requestParams.put(REPLICA_SERVER_GEN_FIELDNAME, geodatabaseServerGen.toString());
		}
		
		// Just use an async call always.
		requestParams.put(ASYNC_FIELDNAME, "true");
		
		requestParams.put(SYNC_DIRECTION_FIELDNAME, getSyncDirection().getValue());
		// Layers whose direction is NONE are left out of the syncLayers value, and a null list
		// sends no syncLayers parameter at all.
		LayerSyncInfos layerSyncInfos = getSyncLayers();
		if (layerSyncInfos != null)
			requestParams.put(SYNC_LAYERS_FIELDNAME, layerSyncInfos.toJsonForRest());
		
		// An empty upload id counts as absent, so no editsUploadId parameter is sent for it.
		if (_uploadId != null && _uploadId.length() > 0 )
			requestParams.put(EDITS_UPLOAD_ID_FIELDNAME, _uploadId);
		
		// The remaining values are fixed: attachment data is not returned by URL, ids for adds are
		// not returned, and both uploaded edits and returned data use sqlite.
		requestParams.put(RETURN_ATTACHMENTS_DATA_BY_URL_FIELD, "false");
		requestParams.put(RETURN_IDS_FOR_ADDS_FIELD, "false");
		requestParams.put(EDITS_UPLOAD_FORMAT_FIELDNAME, "sqlite");
		requestParams.put(DATA_FORMAT_FIELDNAME, "sqlite");
		return requestParams;
	}
	
	@Override
	public boolean validate() {
		return true;
	}

	/**
	 * With useId true the JSON refers to an existing replica by id and generations; with false it
	 * describes the full sync state that initFromJson can read back.
	 */
	public String toJson(boolean useId) {
		return _syncInfo.toJson(useId);
	}

	/**
	 * Returns null when the parser is not at an object start. Any exception while reading is
	 * printed and swallowed, so the caller may get an object filled only up to the failing field.
	 */
	public static SyncGeodatabaseParameters fromJson(JsonParser jsonParser) 
	{ 
		SyncGeodatabaseParameters syncParams = null;
		if (!JsonGeneratorUtil.isObjectStart(jsonParser))
		{
			return null;
		}
		
		syncParams = new SyncGeodatabaseParameters();
		// initFromJson checks isObjectStart again on the current token; this relies on that check
		// being repeatable without advancing.
		try {
			syncParams._syncInfo.initFromJson(jsonParser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return syncParams;
	 } 

	/**
	 * Holds the replica-level sync state that the outer accessors delegate to; as a non-static
	 * inner class, each instance belongs to one SyncGeodatabaseParameters.
	 */
	private class SyncGeodatabaseInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private final static String REPLICA_CLIENT_GEN_FIELDNAME = "replicaClientGen";
		private final static String REF_REPLICA_ID_FIELDNAME = "refReplicaId";
		private final static String REF_REPLICA_SERVER_GEN_FIELDNAME = "refReplicaServerGen";
		private final static String REF_LAYER_SERVER_GENS_FIELDNAME = "refLayerServerGens";

		private String _replicaId;
		private long _replicaServerGen;
		private long _replicaClientGen;
		private SyncDirection _syncDirection;
		private LayerSyncInfos _syncLayers;
		private SyncModel _syncModel;
		
		public String getGeodatabaseId() {
			return _replicaId;
		}

		public void setGeodatabaseId(String replicaId) {
			this._replicaId = replicaId;
		}

		public long getGeodatabaseServerGen() {
			return _replicaServerGen;
		}

		public void setGeodatabaseServerGen(long replicaServerGen) {
			this._replicaServerGen = replicaServerGen;
		}

		public SyncDirection getSyncDirection() {
			return _syncDirection;
		}

		public void setSyncDirection(SyncDirection syncDirection) {
			this._syncDirection = syncDirection;
		}

		public LayerSyncInfos getSyncLayers() {
			return _syncLayers;
		}

		public void setSyncLayers(LayerSyncInfos syncLayers) {
			this._syncLayers = syncLayers;
		}
		
		public SyncModel getSyncModel() {
			return _syncModel;
		}
		
		/**
		 * Reads the names written by toJson(false). The ref-prefixed names from toJson(true) fall
		 * through to skipChildren and leave their fields unset. Nothing is read when the parser is
		 * not at an object start.
		 */
		public void initFromJson(JsonParser jsonParser) throws JsonParseException 
		{ 
			if (JsonGeneratorUtil.isObjectStart(jsonParser))
			{
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) 
				{                                                            
					String fieldName = jsonParser.getCurrentName(); 

					// Advances from the field name to its value. For syncLayers this leaves the
					// parser on START_ARRAY, and LayerSyncInfos.fromJson reads through END_ARRAY
					// before the loop continues.
					jsonParser.nextToken(); 
					if (REPLICA_ID_FIELDNAME.equals(fieldName))
						_replicaId = jsonParser.getText();
					else if (REPLICA_SERVER_GEN_FIELDNAME.equals(fieldName))
						_replicaServerGen = jsonParser.getLongValue(); 
					else if (REPLICA_CLIENT_GEN_FIELDNAME.equals(fieldName))
						_replicaClientGen = jsonParser.getLongValue();
					else if (SYNC_DIRECTION_FIELDNAME.equals(fieldName))
						_syncDirection = SyncDirection.fromString(jsonParser.getText());
					else if (SYNC_MODEL_FIELDNAME.equals(fieldName))
						_syncModel = SyncModel.fromString(jsonParser.getText());
					else if (SYNC_LAYERS_FIELDNAME.equals(fieldName))
						_syncLayers = (LayerSyncInfos.fromJson(jsonParser));
					else 
		                jsonParser.skipChildren();
				} 
			}
		 }
		
		/**
		 * Builds a standalone JSON object string. The per-layer branches need a non-null layer
		 * list, and the full form needs the model and direction set. writeRawValue splices in the
		 * array that LayerSyncInfos has already serialized.
		 */
		public String toJson(boolean useId)
		{
			StringWriter sw = new StringWriter();
			JsonGenerator jsonGen = JsonGeneratorUtil.createGenerator(sw);

			jsonGen.writeStartObject();
			// Reference form: the per-replica model sends the whole replica's server generation.
			// Any other model sends the REST layer array, whose entries carry each layer's own
			// generations and leave out NONE layers.
			if (useId)
			{
				jsonGen.writeStringField(REF_REPLICA_ID_FIELDNAME, _replicaId);
				if (SyncModel.GEODATABASE == _syncModel)
				{
					jsonGen.writeNumberField(REF_REPLICA_SERVER_GEN_FIELDNAME, _replicaServerGen);
				}
				else
				{
					jsonGen.writeFieldName(REF_LAYER_SERVER_GENS_FIELDNAME);
					jsonGen.writeRawValue(_syncLayers.toJsonForRest());
				}
			}
			else 
			{
				// Full form: id, model and direction, then both replica generations for
				// per-replica sync, or the complete layer list including NONE layers for any other
				// model.
				jsonGen.writeStringField(REPLICA_ID_FIELDNAME, _replicaId);
				jsonGen.writeStringField(SYNC_MODEL_FIELDNAME, _syncModel.getValue());
				jsonGen.writeStringField(SYNC_DIRECTION_FIELDNAME, _syncDirection.getValue());
				if (SyncModel.GEODATABASE == _syncModel)
				{
					jsonGen.writeNumberField(REPLICA_SERVER_GEN_FIELDNAME, _replicaServerGen);
					jsonGen.writeNumberField(REPLICA_CLIENT_GEN_FIELDNAME, _replicaClientGen);
				}
				else
				{
					jsonGen.writeFieldName(SYNC_LAYERS_FIELDNAME);
					jsonGen.writeRawValue(_syncLayers.toJson());
				}
					
			}
			jsonGen.writeEndObject();
			// Closing flushes the output into the StringWriter before it is read.
			jsonGen.close();
			return sw.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Long fields fold their high 32 bits into the low ones, as in LayerSyncInfo.hashCode.
			result = prime * result + (int) (_replicaClientGen ^ (_replicaClientGen >>> 32));
			result = prime * result + ((_replicaId == null) ? 0 : _replicaId.hashCode());
			result = prime * result + (int) (_replicaServerGen ^ (_replicaServerGen >>> 32));
			result = prime * result + ((_syncDirection == null) ? 0 : _syncDirection.hashCode());
			result = prime * result + ((_syncLayers == null) ? 0 : _syncLayers.hashCode());
			result = prime * result + ((_syncModel == null) ? 0 : _syncModel.hashCode());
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
			SyncGeodatabaseInfo other = (SyncGeodatabaseInfo) obj;
			if (_replicaClientGen != other._replicaClientGen)
				return false;
			if (_replicaId == null) {
				if (other._replicaId != null)
					return false;
			} else if (!_replicaId.equals(other._replicaId))
				return false;
			if (_replicaServerGen != other._replicaServerGen)
				return false;
			if (_syncDirection != other._syncDirection)
				return false;
			// ArrayList.equals compares the layer entries in order, using LayerSyncInfo.equals.
			if (_syncLayers == null) {
				if (other._syncLayers != null)
					return false;
			} else if (!_syncLayers.equals(other._syncLayers))
				return false;
			if (_syncModel != other._syncModel)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "SyncGeodatabaseInfo [_replicaId=" + _replicaId + ", _replicaServerGen=" + _replicaServerGen
					+ ", _replicaClientGen=" + _replicaClientGen + ", _syncDirection=" + _syncDirection
					+ ", _syncLayers=" + _syncLayers + ", _syncModel=" + _syncModel + "]";
		}
	}

	/**
	 * Hashes only the inner state while equals also compares the upload id; equal objects still
	 * share a hash because equals also requires equal inner state.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_syncInfo == null) ? 0 : _syncInfo.hashCode());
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
		SyncGeodatabaseParameters other = (SyncGeodatabaseParameters) obj;
		if (_syncInfo == null) {
			if (other._syncInfo != null)
				return false;
		} else if (!_syncInfo.equals(other._syncInfo))
			return false;
		if (_uploadId == null) {
			if (other._uploadId != null)
				return false;
		} else if (!_uploadId.equals(other._uploadId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SyncGeodatabaseParameters [_uploadId=" + _uploadId + ", _syncInfo=" + _syncInfo + "]";
	}
}
