/*
 * Holds one layer's sync state and converts it to and from a JSON object with Jackson. That state
 * is the layer id, the server and client generation numbers, the sync direction, the name and an
 * attachment flag. toJson writes all six fields into a generator the caller has already opened, so
 * the object can sit inside a larger array. fromJson reads one object back and tolerates missing
 * or unknown fields. equals and hashCode cover all six fields, so lists of these compare element
 * by element.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.Serializable;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerSyncInfo implements Serializable {
	private final static String ID_FIELDNAME = "id";
	private final static String SERVER_GEN_FIELDNAME = "serverGen";
	private final static String CLIENT_GEN_FIELDNAME = "clientGen";
	private final static String SYNC_DIRECTION_FIELDNAME = "syncDirection";
	private final static String NAME_FIELDNAME = "name";
	private final static String IS_ATTACHMENT_FIELDNAME = "isAttachment";

	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks a layer id that was never set or was absent from parsed JSON; the two generation
	 * counters likewise default to 0.
	 */
	private int _layerId = -1;
	private long _serverGen = 0;
	private long _clientGen = 0;
	private SyncDirection _syncDirection;
	private String _name;
	private boolean _isAttachment;

	public int getLayerId() {
		return _layerId;
	}

	public void setLayerId(int id) {
		_layerId = id;
	}

	public long getServerGen() {
		return _serverGen;
	}

	public void setServerGen(long serverGen) {
		_serverGen = serverGen;
	}

	public long getClientGen() {
		return _clientGen;
	}

	public void setClientGen(long clientGen) {
		_clientGen = clientGen;
	}

	public SyncDirection getSyncDirection() {
		return _syncDirection;
	}

	public void setSyncDirection(SyncDirection syncDirection) {
		this._syncDirection = syncDirection;
	}

	/**
	 * Writes one complete object but neither opens nor closes the generator. The sync direction
	 * must be non-null because its wire value is read. The attachment flag goes out as the string
	 * "true" or "false", which fromJson accepts back.
	 */
	void toJson(JsonGenerator jsonGen) {
		jsonGen.writeStartObject();
		jsonGen.writeNumberField(ID_FIELDNAME, _layerId);
		jsonGen.writeNumberField(SERVER_GEN_FIELDNAME, _serverGen);
		jsonGen.writeNumberField(CLIENT_GEN_FIELDNAME, _clientGen);
		jsonGen.writeStringField(SYNC_DIRECTION_FIELDNAME, _syncDirection.getValue());
		jsonGen.writeStringField(NAME_FIELDNAME, _name);
		jsonGen.writeStringField(IS_ATTACHMENT_FIELDNAME, _isAttachment ? "true":"false");
		jsonGen.writeEndObject();
	}
	
	/**
	 * Expects the parser on the object's start token and leaves it on the matching END_OBJECT;
	 * returns null when the current token is not an object start. Fields absent from the JSON keep
	 * their defaults, for example a layer id of -1.
	 */
	public static LayerSyncInfo fromJson(JsonParser jsonParser) throws JsonParseException 
	{ 
		LayerSyncInfo layerSyncInfo = null;
		if (!JsonGeneratorUtil.isObjectStart(jsonParser))
			return null;

		layerSyncInfo = new LayerSyncInfo();
		
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) 
		{ 
			String fieldName = jsonParser.getCurrentName(); 
			// Moves from the field name to its value token, so the getters below read the value
			// rather than the name.
			jsonParser.nextToken(); 
			
			// Only the exact text "true" sets the attachment flag, whether it arrives as a JSON
			// boolean or a string, and an unrecognized sync direction becomes null. Unknown fields
			// go to skipChildren, which passes over a nested object or array as a whole.
			if (ID_FIELDNAME.equals(fieldName))
				layerSyncInfo._layerId = jsonParser.getIntValue();
			else if (SERVER_GEN_FIELDNAME.equals(fieldName))
				layerSyncInfo._serverGen = jsonParser.getLongValue();
			else if (CLIENT_GEN_FIELDNAME.equals(fieldName))
				layerSyncInfo._clientGen = jsonParser.getLongValue();
			else if (SYNC_DIRECTION_FIELDNAME.equals(fieldName))
				layerSyncInfo._syncDirection = SyncDirection.fromString(jsonParser.getText());
			else if (NAME_FIELDNAME.equals(fieldName))
				layerSyncInfo._name = jsonParser.getText();
			else if (IS_ATTACHMENT_FIELDNAME.equals(fieldName))
				layerSyncInfo._isAttachment = jsonParser.getText().equals("true");
		    else 
                jsonParser.skipChildren();
		} 

		return layerSyncInfo;
	 } 

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits of the long into the low ones: a client gen of 0x100000005 gives
		// 0x100000005 ^ 0x1 = 0x100000004, which the int cast turns into 4.
		result = prime * result + (int) (_clientGen ^ (_clientGen >>> 32));
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (_isAttachment ? 1231 : 1237);
		result = prime * result + _layerId;
		result = prime * result + ((_name == null) ? 0 : _name.hashCode());
		result = prime * result + (int) (_serverGen ^ (_serverGen >>> 32));
		result = prime * result + ((_syncDirection == null) ? 0 : _syncDirection.hashCode());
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
		LayerSyncInfo other = (LayerSyncInfo) obj;
		if (_clientGen != other._clientGen)
			return false;
		if (_isAttachment != other._isAttachment)
			return false;
		if (_layerId != other._layerId)
			return false;
		if (_name == null) {
			if (other._name != null)
				return false;
		} else if (!_name.equals(other._name))
			return false;
		if (_serverGen != other._serverGen)
			return false;
		// Enum constants are singletons, so comparing references is enough here.
		if (_syncDirection != other._syncDirection)
			return false;
		return true;
	}
}
