package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ServerError;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Snapshot of the state of a Geodatabase synchronization or replica creation
 * job. When the job represented by this class is completed, the returned
 * Geodatabase will be accessible at the URL returned by getResultUrl.
 * */
public class GeodatabaseStatusInfo {
	/** Possible states for a Geodatabase replica job. */
	static public enum Status {
		PENDING("Pending"),
		IN_PROGRESS("InProgress"),
		COMPLETED("Completed"),
		FAILED("Failed"),
		IMPORT_CHANGES("ImportChanges"),
		EXPORT_CHANGES("ExportChanges"),
		EXPORTING_DATA("ExportingData"),
		EXPORTING_SNAPSHOT("ExportingSnapshot"),
		EXPORT_ATTACHMENTS("ExportAttachments"),
		IMPORT_ATTACHMENTS("ImportAttachments"),
		PROVISIONING("ProvisioningReplica"),
		UNREGISTERING("UnRegisteringReplica"),
		COMPLETED_WITH_ERRORS("CompletedWithErrors"),
		EXCEPTION("Exception");
		
		/** String representation of the status. */
		private String _value;

		Status(String value) {
			_value = value;
		}

		public final String getValue() {
			return _value;
		}
		
		/**
		 * Returns the enum value that matches the provided string
		 */
		public static Status fromString(String value) {
			// Falls through every branch for null or an unknown string, so callers may receive
			// null and must not dereference the result blindly.
			Status obj = null;
			if (PENDING.getValue().equals(value)) {
				obj = PENDING;
			} else if (IN_PROGRESS.getValue().equals(value)) {
				obj = IN_PROGRESS;
			} else if (COMPLETED.getValue().equals(value)) {
				obj = COMPLETED;
			} else if (FAILED.getValue().equals(value)) {
				obj = FAILED;
			} else if (IMPORT_CHANGES.getValue().equals(value)) {
				obj = IMPORT_CHANGES;
			} else if (EXPORT_CHANGES.getValue().equals(value)) {
				obj = EXPORT_CHANGES;
			} else if (EXPORTING_DATA.getValue().equals(value)) {
				obj = EXPORTING_DATA;
			} else if (EXPORTING_SNAPSHOT.getValue().equals(value)) {
				obj = EXPORTING_SNAPSHOT;
			} else if (EXPORT_ATTACHMENTS.getValue().equals(value)) {
				obj = EXPORT_ATTACHMENTS;
			} else if (IMPORT_ATTACHMENTS.getValue().equals(value)) {
				obj = IMPORT_ATTACHMENTS;
			} else if (PROVISIONING.getValue().equals(value)) {
				obj = PROVISIONING;
			} else if (UNREGISTERING.getValue().equals(value)) {
				obj = UNREGISTERING;
			} else if (COMPLETED_WITH_ERRORS.getValue().equals(value)) {
				obj = COMPLETED_WITH_ERRORS;
			} else if (EXCEPTION.getValue().equals(value)) {
				obj = EXCEPTION;
			} else {
				// return null if unknown status
				System.out.println("Unknown status: " + value);
			}

			return obj;
		}


		@Override
		public final String toString() {
			return _value;
		}
	}


	/** Type of the response returned for a replica job. */
	static enum ResponseType {
		NO_EDITS("esriReplicaResponseTypeNoEdits"),
		REGISTER_DATA("esriReplicaResponseTypeRegisterData"),
		INFO("esriReplicaResponseTypeInfo"),
		NORMAL("");

		/** String representation of the response type */
		private String _value;

		ResponseType(String value) {
			_value = value;
		}

		public final String getValue() {
			return _value;
		}

		/**
		 * Returns the enum value that matches the provided string
		 */
		public static ResponseType fromString(String value) {
			// Any unmatched string, including null, maps to NORMAL.
			ResponseType response = NORMAL;
			if (NO_EDITS.getValue().equals(value)) {
				response = NO_EDITS;
			} else if (REGISTER_DATA.getValue().equals(value)) {
				response = REGISTER_DATA;
			} else if (INFO.getValue().equals(value)) {
				response = INFO;
			}

			return response;
		}

		@Override
		public final String toString() {
			return _value;
		}
	}

	/**
	 * Starts as PENDING so a freshly built instance reads as not yet complete to the polling
	 * helper.
	 */
	private Status _status = Status.PENDING;
	private ResponseType _responseType = ResponseType.NORMAL;
	private String _resultUrl;
	private String _updateUrl;
	/**
	 * -1 marks "no generation received"; toJson writes the field only when the value is above -1.
	 */
	private long _replicaServerGen = -1;
	private HashMap<Integer, Long> _layerServerGens = new HashMap<Integer, Long>();
	private String _replicaName;
	private String _replicaId;
	private long _submissionTime;
	private long _lastUpdateTime;
	private String _jobId;
	private ServerError _error;

	private boolean _isDownloading;
	private long _totalRead;
	private long _downloadSize;

	/**
	 * Creates a new empty status with PENDING state.
	 * */
	private GeodatabaseStatusInfo() {
	}

	/**
	 * Creates a downloading status with currentSize and totalSize being used to
	 * indicate the progress.
	 * */
	GeodatabaseStatusInfo(long currentSize, long totalSize, String jobId) {
		_jobId = jobId;
		_isDownloading = true;
		_totalRead = currentSize;
		_downloadSize = totalSize;
	}

	/**
	 * Create a status that represents an exception situation.
	 */
	public GeodatabaseStatusInfo(Exception e) {
		_error = new ServerError(e);
		_status = Status.EXCEPTION;
	}

	/**
	 * Creates a new empty status with only the update URL set. The status
	 * instance will get updated via an HTTP request to the update URL.
	 * */
	GeodatabaseStatusInfo(String updateUrl) {
		_updateUrl = updateUrl;
		if (_updateUrl == null) {
			// create internal error
			_error = new ServerError("Part of the request or sync. process has failed and no status url is available.");
			_status = Status.FAILED;
		}
	}

	/**
	 * Creates a new empty status with server URL and job ID.
	 * */
	GeodatabaseStatusInfo(String baseUrl, String jobId) {
		// String concatenation never yields null, so this check cannot fire here; a null baseUrl
		// or jobId produces the literal text "null" in the URL.
		_updateUrl = baseUrl + "/jobs/" + jobId;
		_jobId = jobId;
		if (_updateUrl == null) {
			// create internal error
			_error = new ServerError("Part of the request or sync. process has failed and no status url is available.");
			_status = Status.FAILED;
		}
	}

	/**
	 * Parses a GeodatabaseStatusInfo instance from a Json STRING.
	 * 
	 * @param parser
	 *            JsonReader instance on a STRING response
	 * @return GeodatabaseStatusInfo generated
	 * @throws JsonParseException
	 * 
	 */
	public static GeodatabaseStatusInfo fromJson(JsonParser parser) throws JsonParseException {
		return fromJson(parser, "");
	}

	public static GeodatabaseStatusInfo fromJson(JsonParser parser, String jobId) throws JsonParseException {
		GeodatabaseStatusInfo status = null;
		// Returns null rather than an empty status when the parser has no content.
		if (JsonGeneratorUtil.isObjectStart(parser)) {
			status = new GeodatabaseStatusInfo();
			fromJsonInternal(parser, status);
			// Applied after parsing, so the supplied job id replaces any value; the one-argument
			// overload stores an empty string.
			status._jobId = jobId;
		}

		return status;
	}

	/**
	 * Gets the name of the Geodatabase.
	 * 
	 * @return Geodatabase name
	 */
	public String getGeodatabaseName() {
		return _replicaName;
	}

	/**
	 * Gets the ID of the Geodatabase.
	 * 
	 * @return Geodatabase ID
	 */
	public String getGeodatabaseId() {
		return _replicaId;
	}

	/**
	 * Gets the replica server generation.
	 * 
	 * @return replica server generation
	 */
	long getReplicaServerGen() {
		return _replicaServerGen;
	}

	/**
	 * Gets the layer server generations.
	 * 
	 * @return layer server generations
	 */
	Map<Integer, Long> getLayerServerGens() {
		return _layerServerGens;
	}

	/**
	 * Gets the time the job was submitted (in milliseconds).
	 * 
	 * @return submission time (in milliseconds)
	 */
	public long getSubmissionTime() {
		return _submissionTime;
	}

	/**
	 * Gets the last time progress was made on the job (in milliseconds).
	 * 
	 * @return last time progress was made on the job (in milliseconds)
	 */
	public long getLastUpdatedTime() {
		return _lastUpdateTime;
	}

	/**
	 * Gets the job status.
	 * 
	 * @return job status
	 */
	public Status getStatus() {
		return _status;
	}

	/**
	 * Gets the URL for the result of this job. The URL is only available after
	 * the job has successfully completed.
	 * 
	 * @return resulting geodatabase file URL
	 */
	public String getResultUrl() {
		return _resultUrl;
	}

	/**
	 * Gets the URL for the update of this job.
	 * 
	 * @return URL to send an update to the geodatabase
	 */
	public String getUpdateUrl() {
		return _updateUrl;
	}
	
	public void setUpdateUrl(String updateUrl){
		_updateUrl = updateUrl;
	}

	/**
	 * Gets the job identifier.
	 * 
	 * @return job identifier
	 */
	public String getJobId() {
		return _jobId;
	}

	/**
	 * Gets the geodatabase response type.
	 * 
	 * @return response type
	 */
	ResponseType getResponseType() {
		return _responseType;
	}

	/**
	 * Gets whether no edits are included in the geodatabase update.
	 * 
	 * @return whether no edits are included in the geodatabase update
	 */
	public boolean hasNoEdits() {
		return _responseType == ResponseType.NO_EDITS;
	}

	/**
	 * Gets an error that occurred during the execution of the job or null if no
	 * error occurred.
	 * 
	 * @return the ServerError or null if no error was encountered
	 */
	public ServerError getError() {
		return _error;
	}

	/**
	 * Gets whether or not the returned data is being downloaded.
	 * 
	 * @return a value indicating whether or not the returned data is being
	 *         downloaded
	 */
	public boolean isDownloading() {
		return _isDownloading;
	}

	/**
	 * Gets the total number of bytes of downloaded. This property only contains
	 * a valid value if getIsDownloading returns true.
	 * 
	 * @return total number of bytes downloaded
	 */
	public long getTotalBytesDownloaded() {
		return _totalRead;
	}

	/**
	 * Gets the total size of the data being downloaded (in bytes). This
	 * property only contains a valid value if getIsDownloading returns true.
	 * 
	 * @return total bytes in download
	 */
	public long getDownloadSize() {
		return _downloadSize;
	}

	boolean succeeded() {
		return (Status.COMPLETED == _status);
	}

	/**
	 * Only REGISTER_DATA responses fetch the result URL and merge its fields into this instance;
	 * all other response types leave it unchanged.
	 */
	public void updateFromResult(UserCredentials userCredentials) throws JsonParseException {
		if (_responseType == ResponseType.REGISTER_DATA) {
			JsonParser parser = HttpRequestHandler.getJsonWithCredentials(_resultUrl, null, ServiceCredentials.create(_resultUrl, userCredentials));

			if ((parser != null) && JsonGeneratorUtil.isObjectStart(parser)) {
				fromJsonInternal(parser, this);
			}

			if (parser != null) {
				// Closed whether or not content was found, so the handler's parser is released on
				// both paths.
				parser.close();
			}
		}
	}

	public String toJson() throws IOException {
		// create JSON generator
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonGeneratorUtil.createGenerator(writer);

		// write the JSON
		g.writeStartObject();

		// response type
		g.writeStringField(RESPONSE_TYPE_FIELD, _responseType.getValue());

		// replica server gen.
		if (_replicaServerGen > -1) {
			g.writeNumberField(REPLICA_SERVER_GEN_FIELD, _replicaServerGen);
		}

		// layer server gens
		if (!_layerServerGens.isEmpty()) {
			g.writeFieldName(LAYER_SERVER_GENS_FIELD);
			g.writeStartArray();
			// HashMap iteration order is unspecified, so the array order can differ between runs
			// while holding the same pairs.
			for (Integer id : _layerServerGens.keySet()) {
				g.writeStartObject();
				g.writeNumberField("id", id.intValue());
				g.writeNumberField("serverGen", _layerServerGens.get(id).longValue());
				g.writeEndObject();
			}
			g.writeEndArray();
		}

		// result URL
		g.writeStringField(RESULT_URL_FIELD, _resultUrl);

		// replica name
		g.writeStringField(REPLICA_NAME_FIELD, _replicaName);

		// replica id
		g.writeStringField(REPLICA_ID_FIELD, _replicaId);

		// submission time
		g.writeNumberField(SUBMISSION_TIME_FIELD, _submissionTime);

		// last updated time
		g.writeNumberField(LAST_UPDATED_TIME_FIELD, _lastUpdateTime);

		// status
		g.writeStringField(STATUS_FIELD, _status.getValue());

		// update URL
		g.writeStringField(UPDATE_URL_FIELD, _updateUrl);

		g.writeEndObject();

		g.close();

		return writer.toString();
	}

	private static void fromJsonInternal(JsonParser parser, GeodatabaseStatusInfo status) throws JsonParseException {
		// Expects the parser on START_OBJECT already; each pass reads a field name and then moves
		// onto its value.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

			if (fieldName.equals(REPLICA_NAME_FIELD)) {
				status._replicaName = parser.getText();
			} else if (fieldName.equals(REPLICA_SERVER_GEN_FIELD)) {
				status._replicaServerGen = parser.getLongValue();
			} else if (fieldName.equals(LAYER_SERVER_GENS_FIELD)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					parseLayerInfo(parser, status);
				} else if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
					// Some responses send layerServerGens as a JSON string holding an array, so it
					// is parsed a second time with its own parser.
					JsonParser in = JsonGeneratorUtil.createParser(parser.getText());
					in.nextToken();
					if (in.getCurrentToken() == JsonToken.START_ARRAY) {
						parseLayerInfo(in, status);
					}
					in.close();
				}
			} else if (fieldName.equals(SUBMISSION_TIME_FIELD)) {
				status._submissionTime = parser.getLongValue();
			} else if (fieldName.equals(LAST_UPDATED_TIME_FIELD)) {
				status._lastUpdateTime = parser.getLongValue();
			} else if (fieldName.equals(STATUS_FIELD)) {
				// An unrecognised status string sets the status to null, which isComplete treats
				// as not complete.
				status._status = Status.fromString(parser.getText());
			} else if (fieldName.equals(RESULT_URL_FIELD)) {
				status._resultUrl = parser.getText();
			} else if (fieldName.equals(UPDATE_URL_FIELD)) {
				status._updateUrl = parser.getText();
			} else if (fieldName.equals(RESPONSE_TYPE_FIELD)) {
				status._responseType = ResponseType.fromString(parser.getText());
			} else if (fieldName.equals(ERROR_FIELD)) {
				status._error = ServerError.fromJson(parser);
				// An error object always forces FAILED, even if a status field appears later and
				// overwrites it; field order in the response decides the final value.
				status._status = Status.FAILED; // we should set the state of
												// the task object
			} else if (fieldName.equals(REPLICA_ID_FIELD)) {
				status._replicaId = parser.getText();
			} else {
				// Unknown fields, including nested objects or arrays, are skipped whole so the
				// loop stays aligned on field names.
				parser.skipChildren();
			}
		}
	}

	private static void parseLayerInfo(JsonParser parser, GeodatabaseStatusInfo status) throws JsonParseException {
		while (parser.nextToken() != JsonToken.END_ARRAY) {

			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				// Missing id or serverGen keep -1, so an entry lacking id is stored under key -1;
				// a repeated id replaces the earlier generation.
				int id = -1;
				long serverGen = -1;
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String childField = parser.getCurrentName();
					parser.nextToken();

					if ("id".equals(childField)) {
						id = parser.getIntValue();
					} else if ("serverGen".equals(childField)) {
						serverGen = parser.getLongValue();
					} else {
						parser.skipChildren();
					}
				}

				status.getLayerServerGens().put(new Integer(id), new Long(serverGen));
			}
		}
	}

	private static final String RESULT_URL_FIELD = "resultUrl";
	private static final String REPLICA_NAME_FIELD = "replicaName";
	private static final String REPLICA_ID_FIELD = "replicaID";
	private static final String REPLICA_SERVER_GEN_FIELD = "replicaServerGen";
	private static final String LAYER_SERVER_GENS_FIELD = "layerServerGens";
	private static final String SUBMISSION_TIME_FIELD = "submissionTime";
	private static final String LAST_UPDATED_TIME_FIELD = "lastUpdatedTime";
	private static final String UPDATE_URL_FIELD = "updateUrl";
	private static final String STATUS_FIELD = "status";
	private static final String RESPONSE_TYPE_FIELD = "responseType";
	private static final String ERROR_FIELD = "error";
}
