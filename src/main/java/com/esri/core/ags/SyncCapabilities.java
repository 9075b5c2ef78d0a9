/*
 * Holds which replica-sync features a service reports. fromJson reads them once from a JSON
 * object, and the read-only getters expose them afterwards; any flag missing from the JSON stays
 * false.
 */
package com.esri.core.ags;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SyncCapabilities {
	
	private boolean asyncSupported;
	private boolean registeringExistingDataSupported;
	private boolean syncDirectionControlSupported;
	private boolean perLayerSyncSupported;
	private boolean perReplicaSyncSupported;
	private boolean rollbackOnFailureSupported;

	
	public boolean isAsyncSupported() {
		return asyncSupported;
	}

	public boolean isRegisteringExistingDataSupported() {
		return registeringExistingDataSupported;
	}

	public boolean isSyncDirectionControlSupported() {
		return syncDirectionControlSupported;
	}

	public boolean isPerLayerSyncSupported() {
		return perLayerSyncSupported;
	}

	/**
	 * Backed by the value read from the "supportsPerReplicaSync" key.
	 */
	public boolean isPerGeodatabaseSyncSupported() {
		return perReplicaSyncSupported;
	}

	public boolean isRollbackOnFailureSupported() {
		return rollbackOnFailureSupported;
	}

	public static SyncCapabilities fromJson(JsonParser parser) throws JsonParseException {
		SyncCapabilities layer = null;
		// The parser must already be on the object's opening brace; from any other token nothing
		// is consumed and null is returned.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return layer;
		}
		layer = new SyncCapabilities();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String property = parser.getCurrentName();
			// Each pass first lands on a field name, and this step moves onto its value, so every
			// branch below reads the value token.
			parser.nextToken();
			if ("supportsAsync".equals(property)) {
				layer.asyncSupported = parser.getBooleanValue();
			} else if ("supportsRegisteringExistingData".equals(property)) {
				layer.registeringExistingDataSupported = parser.getBooleanValue();
			} else if ("supportsSyncDirectionControl".equals(property)) {
				layer.syncDirectionControlSupported = parser.getBooleanValue();
			} else if ("supportsPerLayerSync".equals(property)) {
				layer.perLayerSyncSupported = parser.getBooleanValue();
			} else if ("supportsPerReplicaSync".equals(property)) {
				layer.perReplicaSyncSupported = parser.getBooleanValue();
			} else if ("supportsRollbackOnFailure".equals(property)) {
				layer.rollbackOnFailureSupported = parser.getBooleanValue();
			} else {
				// Skipping consumes a whole nested object or array under an unknown key, so the
				// loop stays aligned on the next field name.
				parser.skipChildren();
			}
			
		}

		// Here the parser rests on this object's closing brace.
		return layer;
	}

}
