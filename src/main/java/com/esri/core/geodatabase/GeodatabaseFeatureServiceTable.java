package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.ags.query.ActionInput;
import com.esri.core.internal.tasks.ags.query.Feature2;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsInput;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentDownloadTask;
import com.esri.core.internal.tasks.ags.AttachmentInput;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.AttachmentUpdateInput;
import com.esri.core.internal.tasks.ags.UpdateAttachmentTask;
import com.esri.core.internal.tasks.ags.QueryStreamTask;
import com.esri.core.internal.tasks.ags.RelatedRecordsStreamTask;
import com.esri.core.internal.tasks.ags.DynamicLayerRequestParams;
import com.esri.core.internal.tasks.ags.JsonStringTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A table backed by a layer or table of a feature service, with its features
 * cached in a local geodatabase. It allows attribute and spatial queries on
 * cached features and on features of the service, and supports editing of
 * information stored in the local geodatabase.
 * <p>
 * To use this class, create a new instance with the constructor, set the
 * required parameters, and call {@link #initialize()} or
 * {@link #initialize(CallbackListener)}. The
 * {@link GeodatabaseFeatureServiceTable#initialize(CallbackListener)} method is
 * asynchronous.
 * <p>
 * Whether the features of a table are cached is determined by the
 * FeatureRequestMode. In
 * {@link GeodatabaseFeatureServiceTable.FeatureRequestMode#ON_INTERACTION_CACHE},
 * features fetched from the service are stored in the local geodatabase. In
 * {@link GeodatabaseFeatureServiceTable.FeatureRequestMode#MANUAL_CACHE},
 * features are stored in the local geodatabase after calling
 * {@link GeodatabaseFeatureServiceTable#populateFromService(QueryParameters, boolean, CallbackListener)}.
 * If no mode is set, a feature layer uses
 * {@link GeodatabaseFeatureServiceTable.FeatureRequestMode#ON_INTERACTION_CACHE}
 * and a table uses
 * {@link GeodatabaseFeatureServiceTable.FeatureRequestMode#MANUAL_CACHE}. In
 * all modes, you can remove the features that are cached using
 * {@link GeodatabaseFeatureServiceTable#clearCache()}.
 * <p>
 * Use {@link GeodatabaseFeatureServiceTable#setBufferFactor(double)} to
 * prefetch information for an area around the requested area. The requested
 * area is multiplied by this factor.
 * <p>
 * Edits made to the local geodatabase are uploaded to the service with the
 * {@link GeodatabaseFeatureServiceTable#applyEdits(CallbackListener)} and
 * {@link GeodatabaseFeatureServiceTable#applyAttachmentEdits(CallbackListener)}
 * methods.
 */
public class GeodatabaseFeatureServiceTable extends GeodatabaseFeatureTable {
	private static final String ATTACHMENT_ID_KEY = "ATTACHMENTID";
	private static final String REL_OBJECT_ID_KEY = "REL_OBJECTID";
	private static final String CONTENT_TYPE_KEY = "CONTENT_TYPE";
	private static final String ATT_NAME_KEY = "ATT_NAME";
	private static final String REL_GLOBAL_ID_KEY = "REL_GLOBALID";
	private static final String EXTENT_INVALID_MESSAGE = "The extent parameter is invalid.";
	private static final String MODE_CHANGE_ERROR_MESSAGE = "The feature request mode cannot be changed once the table has been initialized or errored. Make sure you set the query mode before initializing the table.";
	private static final String SPATIAL_REF_CHANGE_ERROR_MESSAGE = "The spatial reference cannot be changed once the table has been initialized or errored. Make sure you set the spatial reference before initializing the table.";
	private static final String NULL_QUERY_MESSAGE = "The query parameter cannot be null.";
	private static final String STATISTICS_QUERY_MESSAGE = "Cannot run a statistics query with populateFromService.";
	private static final String POPULATE_MODE_MESSAGE = "populateFromService can only be called if the feature request mode is FeatureRequestMode.MANUAL_CACHE";
	private static final String NOT_INITIALIZED_MESSAGE = "The table needs to be initialized before executing this operation.";
	private static final String LAYER_INFO_ERROR_MESSAGE = "Couldn't retrieve layer service info - table initialization failed.";
	private static final String MODE_INIT_ERROR_MESSAGE = "Failed to initialize feature request mode.";
	private static final String UNSUPPORTED_MODE_MESSAGE = "Operation not supported for FeatureRequestMode %s.";
	private static final String RELATED_TABLE_MISSING_MESSAGE = "Related table does not exist. Unable to import features.";
	private static final String RELATED_TABLE_INIT_ERROR_MESSAGE = "Failed to initialize related table.";
	private static final String QUERY_SPATIAL_REF_MISMATCH_MESSAGE = "The out spatial reference of the QueryParameters does not match the spatial reference of the table.";
	private static final String RELATED_SPATIAL_REF_MISMATCH_MESSAGE = "The out spatial reference of the RelatedQueryParameters does not match the spatial reference of the related table.";

	private static final String FEATURE_LAYER_TYPE = "Feature Layer";
	private static final String TABLE_TYPE = "Table";

	private static final String RELATED_RECORD_GROUPS_KEY = "relatedRecordGroups";
	private static final String OBJECT_ID_KEY = "objectId";
	private static final String RELATED_RECORDS_KEY = "relatedRecords";

	/**
	 * Enumeration of supported statuses.
	 */
	public enum Status {
		/** The table is not initialized, most operations are disabled. */
		UNINITIALIZED,

		/**
		 * The table is initialized and service information is accessible.
		 */
		INITIALIZED,

		/**
		 * There was an error initializing the table, see
		 * {@link GeodatabaseFeatureServiceTable#getInitializationError()}.
		 */
		ERRORED
	}

	/**
	 * Enumeration of supported modes for refreshing the local geodatabase.
	 */
	public enum FeatureRequestMode {
		/** Not set; resolved from the layer type during initialization. */
		UNDEFINED,

		/** The cache is filled by populateFromService. */
		MANUAL_CACHE,

		/**
		 * Data fetches done during interaction with the map will be added to
		 * the cache.
		 */
		ON_INTERACTION_CACHE,

		/**
		 * Data fetches done during interaction with the map will not be added
		 * to the cache.
		 */
		ON_INTERACTION_NO_CACHE
	}

	private Status status;
	private String initializationError;
	private FeatureRequestMode featureRequestMode;

	private SpatialReference requestedSpatialReference;
	private Envelope extent;
	private AtomicBoolean initStarted = new AtomicBoolean(false);
	private boolean usingAdvancedSymbols = false;
	/**
	 * Optional, if null, assume anonymous user
	 */
	protected UserCredentials credentials = null;

	private String definitionExpression = null;
	private String[] outFields = null;
	private double bufferFactor = 1;
	private final Envelope cachedExtent = new Envelope();
	private final Object fileLock = new Object();

	private String serviceBaseUrl;

	private boolean disposed = false;

	/**
	 * Constructs an instance of
	 * <code>GeodatabaseFeatureServiceTable</code> using the supplied
	 * serviceUrl ending in ".../FeatureServer". To access secured ArcGIS Server
	 * REST resources, please use another constructor
	 * 
	 * @param serviceUrl
	 *            ArcGIS Server service endpoint, e.g.,
	 *            http://server:port/ArcGIS/rest/services/BrewerySales/FeatureServer
	 * @param id
	 *            Layer ID of a single table or a layer in this feature service
	 *            resource.
	 * 
	 */
	public GeodatabaseFeatureServiceTable(String serviceUrl, int id) {
		this.status = Status.UNINITIALIZED;
		this.featureRequestMode = FeatureRequestMode.UNDEFINED;
		this.serviceBaseUrl = serviceUrl;
		this.tableIndex = id;
		this.credentials = null;
	}

	/**
	 * Constructs an instance of <code>GeodatabaseFeatureServiceTable</code>
	 * using the supplied serviceUrl ending in ".../FeatureServer". To access
	 * secured ArcGIS Server REST resources, provide username/password.
	 * 
	 * @param serviceUrl
	 *            ArcGIS Server service endpoint, e.g.,
	 *            http://server:port/ArcGIS/rest/services/BrewerySales/FeatureServer
	 * @param credentials
	 *            User credentials for this endpoint.
	 * @param id
	 *            Layer ID of a single table or a layer in this feature service
	 *            resource.
	 * 
	 */
	public GeodatabaseFeatureServiceTable(String serviceUrl,
			UserCredentials credentials, int id) {
		this(serviceUrl, id);
		this.credentials = credentials;
	}

	private GeodatabaseFeatureServiceTable(String serviceUrl,
			UserCredentials credentials, int id, Geodatabase connectedTo) {
		this(serviceUrl, credentials, id);
		this.geodatabase = connectedTo;
	}

	/**
	 * Gets the FeatureRequestMode used to refresh the local geodatabase.
	 * 
	 * @return FeatureRequestMode.
	 */
	public FeatureRequestMode getFeatureRequestMode() {
		return this.featureRequestMode;
	}

	/**
	 * <p>
	 * Optionally sets a FeatureRequestMode to control how the local
	 * geodatabase's cache is repopulated. It must be set before the table is
	 * initialized.
	 * 
	 * @param mode
	 *            FeatureRequestMode to use when refreshing the table.
	 * @throws java.lang.IllegalStateException
	 *             when this method is called after the table has initialized or
	 *             errored.
	 */
	public void setFeatureRequestMode(FeatureRequestMode mode) {
		// Mode changes are refused once initialization has finished or failed, since related
		// tables already copied the mode.
		if (this.status != Status.UNINITIALIZED)
			throw new IllegalStateException(MODE_CHANGE_ERROR_MESSAGE);
		this.featureRequestMode = mode;

	}

	/**
	 * Gets the extent of this table.
	 * 
	 * @return Envelope representing the extent of this table.
	 */
	@Override
	public Envelope getExtent() {
		return this.extent;
	}

	/**
	 * Gets the spatial reference of this table. If the table is initialized,
	 * it gets the spatial reference of the underlying geodatabase table,
	 * otherwise the requested spatial reference.
	 * 
	 * @return the spatial reference of this table.
	 */
	@Override
	public SpatialReference getSpatialReference() {

		// Before initialization the requested spatial reference is returned, which may be null.
		if (status == Status.INITIALIZED)
			return super.getSpatialReference();

		return requestedSpatialReference;
	}

	/**
	 * <p>
	 * Optionally sets the requested spatial reference. The spatial reference
	 * cannot be changed after the table has initialized or errored.
	 * <p>
	 * 
	 * @param sr
	 *            the spatial reference.
	 * @throws java.lang.IllegalStateException
	 *             if this method is called after the table has initialized or
	 *             errored.
	 */
	public void setSpatialReference(SpatialReference sr) {
		if (status != Status.UNINITIALIZED)
			throw new IllegalStateException(SPATIAL_REF_CHANGE_ERROR_MESSAGE);

		this.requestedSpatialReference = sr;

	}

	/**
	 * If true, the advanced symbols are returned from the service, if
	 * supported.
	 * 
	 * @return whether advanced symbols are returned from the service.
	 */
	public boolean isUsingAdvancedSymbols() {
		return usingAdvancedSymbols;
	}

	/**
	 * Requests that the server return advanced symbols and labels. If false,
	 * the server will use simple symbols and labels.
	 * 
	 * @param usingAdvancedSymbols
	 *            if false, the server will use simple symbols and labels.
	 * @throws RuntimeException
	 *             if the GeodatabaseFeatureServiceTable is already initialized
	 */
	public void setUsingAdvancedSymbols(boolean usingAdvancedSymbols) {
		// This setter is refused only when INITIALIZED; an ERRORED table still accepts it.
		if (this.status == Status.INITIALIZED)
			throw new RuntimeException(
					"Cannot set this property once the GeodatabaseFeatureServiceTable is initialized");
		this.usingAdvancedSymbols = usingAdvancedSymbols;
	}

	/**
	 * Gets the initialization status of this table.
	 * 
	 * @return the status.
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Gets the cause of the error if initialization failed.
	 * 
	 * @return error description if the initialization failed, null otherwise.
	 */
	public String getInitializationError() {
		return initializationError;
	}

	/**
	 * The message keeps the exception class and its first stack frame; without a message only
	 * those two are recorded; status becomes ERRORED either way.
	 */
	private void recordInitError(Exception e) {
		if (e.getMessage() != null) {
			this.initializationError = e.getMessage() + " (" + e.getClass().getName() + " : "
					+ e.getStackTrace()[0].toString() + ")";
		} else
			this.initializationError = e.getClass().getName() + " : " + e.getStackTrace()[0].toString();

		this.status = Status.ERRORED;
	}

	/**
	 * Loads the layer information from the service and creates the local
	 * geodatabase in a temporary location.
	 * <p>
	 * This method is asynchronous. If you want to initialize synchronously, use
	 * {@link com.esri.core.geodatabase.GeodatabaseFeatureServiceTable#initialize()}
	 * </p>
	 * 
	 * @param listener
	 *            the callback when initialization completes
	 * 
	 * @return the future that can be used to cancel the task and check the
	 *         status result.
	 */
	public Future<Status> initialize(final CallbackListener<Status> listener) {
		return SharedExecutors.fixedPool.submit(new Callable<Status>() {

			@Override
			public Status call() {

				try {

					// A table already initialized or errored returns its status without another
					// attempt.
					if (status == Status.UNINITIALIZED) {
						loadService();
					}

				} catch (Exception e) {
					recordInitError(e);
					if (listener != null)
						listener.onError(e);
				} catch (Error e) {
					Exception ex = new Exception(e);
					ex.fillInStackTrace();
					recordInitError(ex);
					if (listener != null)
						listener.onError(ex);
				}
				// onCallback is always called, after onError when initialization failed.
				if (listener != null)
					listener.onCallback(status);
				return status;
			}
		});
	}

	/**
	 * Loads the layer information from the service and creates the local
	 * geodatabase in a temporary location.
	 * <p>
	 * This method is synchronous. If you want to initialize asynchronously, use
	 * {@link com.esri.core.geodatabase.GeodatabaseFeatureServiceTable#initialize(CallbackListener)}
	 * </p>
	 * 
	 * @return the status result if it was successful or not
	 */
	public Status initialize() {
		if (status == Status.UNINITIALIZED) {

			try {
				loadService();
			} catch (Exception ex) {
				recordInitError(ex);
			}
		}
		return status;
	}

	private void loadService() throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException,
			InvocationTargetException {

		// compareAndSet lets only the first caller load the service; a caller that loses the race
		// returns at once, and its status may still read UNINITIALIZED until the first load
		// finishes.
		if (initStarted.compareAndSet(false, true)) {
			JsonParser parser = null;
			try {
				DynamicLayerRequestParams params = new DynamicLayerRequestParams();
				params.setReturnAdvancedSymbols(usingAdvancedSymbols);
				// load everything from the service first, may take a while
				JsonStringTask task = new JsonStringTask(params,
						getServiceUrl(), credentials, null);
				String resultStr = task.fetchString();

				// connect to all tables, backed by same dir
				if (geodatabase == null) {

					// The local geodatabase goes in a fresh temporary file, so each top-level
					// table gets its own cache.
					File tmpFile = File.createTempFile("FeatureServiceTable",
							".geodatabase", Geodatabase.getTempFolder());
					geodatabase = new Geodatabase(resultStr, serviceBaseUrl,
							tmpFile.getAbsolutePath(), requestedSpatialReference, credentials);
				} else if (!geodatabase.hasLayerId(tableIndex)) {
					geodatabase.addTable(resultStr, serviceBaseUrl, requestedSpatialReference);
				}

				String tableResultStr = this
						.nativeGetSchema(getHandle(), tableIndex);

				JsonFactory jsonFactory = new JsonFactory();
				parser = jsonFactory.createJsonParser(tableResultStr);
				layerServiceInfo = LayerServiceInfo.fromJson(parser);
				if (layerServiceInfo == null) {
					throw new IllegalStateException(LAYER_INFO_ERROR_MESSAGE);
				}
				editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

				// populate relationships from the same schema
				parser = jsonFactory.createJsonParser(tableResultStr);
				relationships = Relationship.listFromJson(parser,
						geodatabase);
				editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

				// An anonymous table passes an empty user name, and a missing edit-fields info
				// passes an empty realm.
				geodatabase.setUserInfo(
						credentials != null ? credentials.getUserName() : "",
						editFieldsInfo != null ? editFieldsInfo.getRealm()
								: "");

				MapGeometry extentSpatialRefMG = layerServiceInfo.getExtent();
				if (extentSpatialRefMG != null
						&& extentSpatialRefMG.getGeometry() != null) {
					extent = new Envelope();
					extentSpatialRefMG.getGeometry()
							.queryEnvelope(extent);
					// The extent is reported in the requested spatial reference when one is set,
					// and otherwise in the service's own.
					if (requestedSpatialReference != null) {
						extent = (Envelope) GeometryEngine.project(extent,
								extentSpatialRefMG.getSpatialReference(),
								requestedSpatialReference);
					}
				}

				// The mode must be resolved before the related tables are built, since each one
				// inherits this table's mode.
				resolveFeatureRequestMode();
				createRelatedTables();
				// Status becomes INITIALIZED only after every step above succeeds; any exception
				// leaves it for the caller to record as ERRORED.
				status = Status.INITIALIZED;
			} finally {
				if (parser != null) {
					parser.close();
				}
			}

		}
	}

	private void createRelatedTables() {
		if (relationships == null || relationships.size() == 0)
			return;
		for (Relationship rel : relationships) {
			GeodatabaseFeatureServiceTable related = new GeodatabaseFeatureServiceTable(
					serviceBaseUrl, credentials, rel.getRelatedTableId(),
					this.geodatabase);
			// This only succeeds because the new table is still UNINITIALIZED;
			// setFeatureRequestMode throws once a table has initialized or errored.
			related.setFeatureRequestMode(this.featureRequestMode);
			rel.setRelatedTable(related);
		}
	}

	private void resolveFeatureRequestMode() {
		String type = layerServiceInfo.getType();
		// An explicit mode is kept; only UNDEFINED is derived from the layer type, "Feature Layer"
		// giving ON_INTERACTION_CACHE and "Table" giving MANUAL_CACHE.
		if (this.featureRequestMode == FeatureRequestMode.UNDEFINED) {
			if (FEATURE_LAYER_TYPE.equals(type)) {
				this.featureRequestMode = FeatureRequestMode.ON_INTERACTION_CACHE;
			} else if (TABLE_TYPE.equals(type)) {
				this.featureRequestMode = FeatureRequestMode.MANUAL_CACHE;
			}

		}

		// Any other layer type with no explicit mode fails initialization.
		if (this.featureRequestMode == FeatureRequestMode.UNDEFINED) {
			throw new IllegalStateException(MODE_INIT_ERROR_MESSAGE);
		}
	}

	/**
	 * Builds "<oid> NOT IN (a,b,c)" so features already cached are not fetched again; null or
	 * empty input gives null, meaning no filter.
	 */
	String buildObjectIdFilter(long[] objectIds) {
		String where = null;
		if (objectIds != null && objectIds.length != 0) {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append(getObjectIdField()).append(" NOT IN (");
			// at most the first 2000 ids are excluded
			int exclusionLength = objectIds.length < 2000 ? objectIds.length : 2000;
			for (int i = 0; i < (exclusionLength - 1); i++) {
				whereBuilder.append(objectIds[i] + ",");
			}
			// The last ID is written apart from the loop so the list has no trailing comma; for
			// IDs {4,9} the clause is "OBJECTID NOT IN (4,9)" when the object ID field is
			// OBJECTID.
			whereBuilder.append(objectIds[exclusionLength - 1]).append(")");
			where = whereBuilder.toString();
		}
		return where;
	}

	/**
	 * Fetches features within the given extent from the service and imports
	 * them into the local geodatabase.
	 * 
	 * @param objectIds
	 *            object IDs to exclude from the request in
	 *            ON_INTERACTION_CACHE mode
	 * @param extent
	 *            current view extent
	 * @param bufferFactor
	 *            not used; the table's buffer factor is applied instead.
	 * 
	 * @return the Future, or null if the task was rejected
	 */
	public Future<Void> fetchFeatures(final long[] objectIds,
			final double[] extent, final double bufferFactor) {

		if (extent != null && extent.length != 4)
			throw new IllegalArgumentException(EXTENT_INVALID_MESSAGE);

		// The last requested extent is kept so refreshFeatures can repeat the fetch and queryByIds
		// can tell whether a query falls in the cached area.
		synchronized (cachedExtent) {
			if (extent != null) {
				cachedExtent.setCoords(extent[0], extent[1], extent[2],
						extent[3]);
			}

		}
		Future<Void> future = null;
		try {
			future = SharedExecutors.configuredPool.submit(new Callable<Void>() {
				@Override
				public Void call() {
					InputStream in = null;
					try {
						QueryInput input = new QueryInput();
						if (extent != null) {
							Envelope envelope = new Envelope(extent[0],
									extent[1], extent[2], extent[3]);
							input.setGeometry(bufferEnvelope(envelope));
						}

						if (requestedSpatialReference != null) {
							input.setOutSpatialReference(requestedSpatialReference);
							input.setInSpatialReference(requestedSpatialReference);
						}

						input.setSpatialRelationship(SpatialRelationship.INTERSECTS);
						if (outFields != null && outFields.length > 0)
							input.setOutFields(outFields);
						else
							input.setOutFields(new String[] { "*" });
						String where = null;
						// Cached IDs are excluded only in ON_INTERACTION_CACHE; the other modes
						// ask the service for every matching feature.
						if (featureRequestMode == FeatureRequestMode.ON_INTERACTION_CACHE)
							where = buildObjectIdFilter(objectIds);
						// The definition expression is always applied; with an exclusion filter
						// the two are joined with AND, for example "STATUS = 1 AND OBJECTID NOT IN
						// (4,9)".
						if (definitionExpression != null
								&& !definitionExpression.isEmpty())
							if (where != null && !where.isEmpty())
								where = definitionExpression + " AND " + where;
							else
								where = definitionExpression;
						input.setWhere(where);

						String serviceurl = getServiceUrl();
						// The interrupt flag is checked before and after the network request so a
						// cancelled fetch writes nothing to the local geodatabase.
						if (Thread.currentThread().isInterrupted())
							return null;
						QueryStreamTask task = new QueryStreamTask(input,
								serviceurl, credentials);
						in = task.fetchStream();

						if (Thread.currentThread().isInterrupted())
							return null;

						// In ON_INTERACTION_NO_CACHE the import clears the cached rows first, so
						// the table holds only the latest fetch.
						importFeatures(in, tableIndex,
								featureRequestMode == FeatureRequestMode.ON_INTERACTION_NO_CACHE, false);

					} catch (InterruptedIOException ioe) {
						// An I/O interruption restores the interrupt flag only when it was caused
						// by a thread interrupt, so the pool still sees the cancellation.
						if (ioe.getCause() instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
					} catch (Exception e) {
						// The request does not declare InterruptedException, but it may still
						// reach here.
						if (e instanceof InterruptedException)
							Thread.currentThread().interrupt();
						else
							e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return null;

				}
			});
		} catch (RejectedExecutionException e) {
		}

		return future;
	}

	private Envelope bufferEnvelope(Envelope envelope) {
		// Factors of 1 or below leave the envelope as is; a 100 by 50 envelope with factor 1.5
		// becomes 150 by 75 around the same center.
		double width = bufferFactor > 1 ? envelope.getWidth() * bufferFactor : envelope.getWidth();
		double height = bufferFactor > 1 ? envelope.getHeight() * bufferFactor : envelope.getHeight();
		return new Envelope(envelope.getCenter(), width, height);
	}

	/**
	 * Queries features from the service and imports them into the local
	 * geodatabase. The table must be initialized and its FeatureRequestMode
	 * must be MANUAL_CACHE.
	 * 
	 * @param parameters
	 *            Query parameters which can include a geometry envelope filter
	 *            or a SQL query that limits the features to the ones you want.
	 * @param clearCache
	 *            Clear cache before populating the table.
	 * @param listener
	 *            a callback to notify you when the operation has completed
	 * @return the Future
	 */
	public Future<Boolean> populateFromService(final QueryParameters parameters, final boolean clearCache,
			final CallbackListener<Boolean> listener) {
		if (parameters == null)
			throw new IllegalArgumentException(NULL_QUERY_MESSAGE);

		if (isAggregateQuery(parameters))
			throw new IllegalArgumentException(STATISTICS_QUERY_MESSAGE);

		if (status != Status.INITIALIZED)
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);

		if (featureRequestMode != FeatureRequestMode.MANUAL_CACHE)
			throw new IllegalStateException(POPULATE_MODE_MESSAGE);

		// The out spatial reference is always overwritten with the table's, so results import in
		// the table's coordinates.
		parameters.setOutSpatialReference(getSpatialReference());
		checkOutFields(parameters);
		return SharedExecutors.configuredPool.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws IOException, InterruptedException {

				// The listener receives false through onCallback after onError, and the exception
				// is rethrown so the Future also fails.
				Boolean success = true;
				try {
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();

					// In MANUAL_CACHE the imported features are added to the cache, and clearCache
					// decides whether earlier rows are deleted first.
					fetchAndImportFeatures(parameters, clearCache, true);
				}
				catch (Exception e) {
					success = false;
					if (listener != null)
						listener.onError(e);
					throw e;
				}

				finally {

					if (listener != null)
						listener.onCallback(success);
				}

				return success;

			}
		});
	}

	private void queryAggregate(QueryParameters query) {
		// An explicit out spatial reference must equal the table's; a missing one is filled in
		// with it.
		SpatialReference sr = getSpatialReference();
		if (sr != null && query != null) {
			SpatialReference outSR = query.getOutSpatialReference();
			if (outSR == null) {
				query.setOutSpatialReference(sr);
			} else if (!outSR.equals(sr)) {
				throw new IllegalArgumentException(QUERY_SPATIAL_REF_MISMATCH_MESSAGE);
			}
		}

	}

	private void applyRelatedOutSpatialReference(RelatedQueryParameters query, GeodatabaseFeatureServiceTable related) {

		SpatialReference sr = related.getSpatialReference();
		if (sr != null && query != null) {
			SpatialReference outSR = query.getOutSpatialReference();
			if (outSR == null) {
				query.setOutSpatialReference(sr);
			} else if (!outSR.equals(sr)) {
				throw new IllegalArgumentException(RELATED_SPATIAL_REF_MISMATCH_MESSAGE);
			}
		}

	}

	private void applyDefaultOutFields(RelatedQueryParameters query) {
		if (query == null)
			return;

		String[] outFields = query.getOutFields();
		// A null or empty field list becomes "*", so related queries return every field by
		// default.
		if (outFields == null || outFields.length == 0) {
			outFields = new String[] { "*" };
			query.setOutFields(outFields);
		}

	}

	/**
	 * Clears cached data, but does not delete schema. The cached data also
	 * includes data cached for the clients like in ON_INTERACTION mode.
	 */
	public void clearCache() {
		// The flag passed as true limits the delete to rows that are not dirty, so local edits not
		// yet applied survive.
		nativeDeleteAllRows(getHandle(), tableIndex, true);
	}

	private void fetchAndImportFeatures(QueryParameters parameters, boolean clearCache, boolean manualCache)
			throws IOException {

		InputStream inputStream = null;
		try {
			QueryInput input = QueryInput.fromQueryParameters(parameters);

			inputStream = new QueryStreamTask(input, getServiceUrl(),
					credentials)
					.fetchStream();
			importFeatures(inputStream, tableIndex, clearCache, manualCache);

		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Fetches the related records of the origin features, imports them into the related table, and
	 * returns one result per origin object ID; returns null when the service gave no stream.
	 */
	private Map<Long, FeatureResult> fetchRelatedFeatures(
			RelatedQueryParameters parameters, GeodatabaseFeatureServiceTable table, boolean clearCache, boolean manualCache)
			throws IOException {
		Map<Long, FeatureResult> featuresResultMap = null;
		InputStream inputStream = null;
		InputStream directInputStream = null;
		JsonParser parser = null;
		try {
			ActionInput input = ActionInput.fromRelatedQueryParameters(parameters);
			RelatedRecordsStreamTask task = new RelatedRecordsStreamTask(input,
					getServiceUrl(), credentials);

			directInputStream = task.fetchRelatedRecords();
			if (directInputStream != null) {
				String resultJSON = readRelatedRecordsAsJson(directInputStream);

				// The related records are rewrapped as a single "features" array so importFeatures
				// can take them in the same form as a query response.
				inputStream = new ByteArrayInputStream(resultJSON.getBytes("UTF-8"));

				// first import related features that were received to DB and
				// then build relatedFeatureResults
				importFeatures(inputStream, table.tableIndex, clearCache, manualCache);
				// The same stream is read a second time here to build the per-origin results, so
				// it must support reset() back to its start after readRelatedRecordsAsJson has
				// consumed it.
				directInputStream.reset();
				parser = JsonGeneratorUtil.createParser(directInputStream);

				featuresResultMap = parseRelatedRecordGroups(parser, table, parameters.getOutSpatialReference());
			}
		} finally {
			if (directInputStream != null) {
				directInputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (parser != null) {
				parser.close();
			}
		}
		return featuresResultMap;
	}

	private Map<Long, FeatureResult> parseRelatedRecordGroups(
			JsonParser p, GeodatabaseFeatureTable table, SpatialReference sr) throws JsonParseException {

		Map<Long, FeatureResult> result = new HashMap<Long, FeatureResult>();
		// Returns null rather than an empty map when the body is not a JSON object, so callers can
		// tell a malformed response from one with no groups.
		if (p == null || !JsonGeneratorUtil.isObjectStart(p))
			return null;

		String token = null;
		while (p.nextToken() != JsonToken.END_OBJECT) {
			token = p.getCurrentName();
			p.nextToken();
			if (RELATED_RECORD_GROUPS_KEY.equals(token)) {
				if (p.getCurrentToken() == JsonToken.START_ARRAY) {
					while (p.nextToken() != JsonToken.END_ARRAY) {
						List<Feature2> objectIdFeatures = new ArrayList<Feature2>();
						long originObjectId = -1;
						while (p.nextToken() != JsonToken.END_OBJECT) {
							token = p.getCurrentName();
							p.nextToken();

							if (OBJECT_ID_KEY.equals(token)) {
								originObjectId = p.getLongValue();
							} else if (RELATED_RECORDS_KEY.equals(token)) {

								if (p.getCurrentToken() == JsonToken.START_ARRAY) {
									while (p.nextToken() != JsonToken.END_ARRAY) {
										objectIdFeatures.add(Feature2
												.fromJson(p, sr, table.getObjectIdField()));
									}
								}
							} else {
								p.skipChildren();
							}
						}
						// A group with no objectId key keeps the -1 marker and is dropped, so the
						// map only holds groups whose origin feature is known.
						if (originObjectId != -1) {
							long[] objectIds = new long[objectIdFeatures.size()];
							int index = 0;
							for (Feature2 feat : objectIdFeatures) {
								objectIds[index++] = feat.getId();
							}
							GeodatabaseFeatureResult objectFeatureResults = new GeodatabaseFeatureResult(
									table, objectIds, sr, table.getDisplayField(), table.getObjectIdField(),
									table.getFields());
							// A repeated origin object ID replaces the earlier group in the map,
							// so only the last group for that ID is kept.
							result.put(originObjectId, objectFeatureResults);
						}
					}
				}
			} else {
				p.skipChildren();
			}
		}

		return result;
	}

	private String readRelatedRecordsAsJson(InputStream directInputStream)
			throws IOException {
		JsonParser p = null;
		String token = null;
		// The wrapper is opened before parsing, so a body with no relatedRecordGroups still yields
		// the valid empty document { "features": [] }.
		StringBuilder resultJSON = new StringBuilder("{ \"features\": [");
		List<String> relatedRecordsArray = new ArrayList<String>();
		try {

			p = JsonGeneratorUtil.createParser(directInputStream);
			if (p != null && JsonGeneratorUtil.isObjectStart(p)) {
				while (p.nextToken() != JsonToken.END_OBJECT) {
					token = p.getCurrentName();
					p.nextToken();

					if (RELATED_RECORD_GROUPS_KEY.equals(token)) {
						if (p.getCurrentToken() == JsonToken.START_ARRAY) {
							while (p.nextToken() != JsonToken.END_ARRAY) {
								// The reader is handed the parser positioned on each group's
								// START_OBJECT and must consume through the matching END_OBJECT,
								// or this loop loses its place in the array.
								relatedRecordsArray.addAll(RelatedRecordsReader
										.parseRelatedRecords(p));
							}
						}
					} else {
						p.skipChildren();
					}
				}
			}
			boolean first = true;
			for (String record : relatedRecordsArray) {
				if (!first) {
					resultJSON.append(",");
				}
				resultJSON.append(record);
				first = false;
			}
			resultJSON.append("] }");
		} finally {
			if (p != null) {
				p.close();
			}

		}
		return resultJSON.toString();
	}

	/**
	 * The edits that were made to the local geodatabase since it was last
	 * synced with the server are sent to the server.
	 * 
	 * @param listener
	 *            a callback to notify you when the edits have been made.
	 * @return the Future
	 */
	public Future<List<GeodatabaseEditError>> applyEdits(
			final CallbackListener<List<GeodatabaseEditError>> listener) {
		return uploadFeatureEdits(getAddedFeatures(), getUpdatedFeatures(),
				getDeletedFeatures(), listener);
	}

	/**
	 * Returns the local IDs of all edits minus the ones already acknowledged as succeeded, so
	 * every edit not yet confirmed is reported as failed.
	 */
	private ArrayList<Long> collectFeatureIds(List<Long> succeededEdits,
			List<Feature> inserts, List<Feature> updates,
			List<Feature> deletes) {

		ArrayList<Long> remainingEdits = new ArrayList<Long>();
		if (inserts != null) {
			for (Feature edit : inserts) {
				remainingEdits.add(edit.getId());
			}
		}
		if (updates != null) {
			for (Feature edit : updates) {
				remainingEdits.add(edit.getId());
			}
		}
		if (deletes != null) {
			for (Feature edit : deletes) {
				remainingEdits.add(edit.getId());
			}
		}
		if (succeededEdits != null) {
			for (Long success : succeededEdits)
				remainingEdits.remove(success);
		}
		return remainingEdits;
	}

	private void acknowledgeFeatureEdits(long uploadHandle,
			List<Long> toDelete, List<Long> toConfirm, List<Long> failed) {
		// toDelete and toConfirm are filled in pairs, local ID beside service ID, and must stay
		// the same length.
		long[] toDeleteArray = new long[toDelete.size()];
		long[] confirmArray = new long[toConfirm.size()];
		for (int i = 0; i != toDelete.size(); ++i) {
			toDeleteArray[i] = toDelete.get(i);
			confirmArray[i] = toConfirm.get(i);
		}
		long[] failedArray = new long[failed.size()];
		for (int i = 0; i != failed.size(); ++i) {
			failedArray[i] = failed.get(i);
		}
		this.nativeAcknowledgeServiceFeatureEdits(getHandle(), tableIndex,
				uploadHandle, toDeleteArray, confirmArray, failedArray);
	}

	private Future<List<GeodatabaseEditError>> uploadFeatureEdits(
			final List<Feature> added, final List<Feature> updated,
			final List<Feature> deleted,
			final CallbackListener<List<GeodatabaseEditError>> listener) {
		// The upload handle is taken on the calling thread before submitting, so it can be
		// acknowledged even if the pool rejects the task.
		final long uploadHandle = nativeStartUploadFeatures(getHandle(),
				tableIndex);
		Future<List<GeodatabaseEditError>> future = null;
		try {

			future = SharedExecutors.configuredPool
					.submit(new Callable<List<GeodatabaseEditError>>() {
						@Override
						public List<GeodatabaseEditError> call() {
							ArrayList<Long> toDelete = new ArrayList<Long>();
							ArrayList<Long> toConfirm = new ArrayList<Long>();
							ArrayList<Long> failed = new ArrayList<Long>();
							List<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();

							try {
								ApplyEditsInput input = new ApplyEditsInput();
								input.setSpatialReference(getSpatialReference());
								input.adds = added.toArray(new Feature[] {});
								input.updates = updated.toArray(new Feature[] {});
								long[] deletedIds = new long[deleted.size()];
								int pos = 0;
								for (Feature feature : deleted) {
									// Deletes are sent as service object IDs read from each
									// feature's object ID attribute, not as feature IDs.
									deletedIds[pos++] = (Long) feature
											.getAttributeValue(getObjectIdField());
								}
								input.deletes = deletedIds;
								ApplyEditsTask updateTask = new ApplyEditsTask(
										input, getServiceUrl(), credentials, null);
								if (!Thread.currentThread().isInterrupted()) {
									FeatureEditResult[][] result = updateTask
											.execute();

									String tableName = getTableName();
									int index = 0;
									for (Feature feature : added) {
										Long objectId = (Long) feature
												.getAttributeValue(getObjectIdField());
										// The service results are matched to the added features by
										// position, so result[0] must hold one entry per add in
										// the same order.
										if (result[0][index].isSuccess()) {
											toDelete.add(objectId);
											toConfirm.add(result[0][index]
													.getObjectId());
										} else {
											failed.add(objectId);
											errors.add(new GeodatabaseEditError(
													objectId,
													null,
													GeodatabaseEditError.EditOperation.ADD,
													result[0][index]
															.getError(),
													tableIndex, tableName));
										}
										index++;
									}
									for (FeatureEditResult update : result[1]) {
										if (!update.isSuccess()) {
											errors.add(new GeodatabaseEditError(
													update.getObjectId(),
													update.getGlobalId(),
													GeodatabaseEditError.EditOperation.DELETE,
													update.getError(),
													tableIndex, tableName));
											failed.add(update.getObjectId());
										} else {
											toDelete.add(update.getObjectId());
											toConfirm.add(update.getObjectId());
										}

									}
									for (FeatureEditResult delete : result[2]) {

										if (!delete.isSuccess()) {
											failed.add(delete.getObjectId());
											errors.add(new GeodatabaseEditError(
													delete.getObjectId(),
													delete.getGlobalId(),
													GeodatabaseEditError.EditOperation.UPDATE,
													delete.getError(),
													tableIndex, tableName));
										} else {
											toDelete.add(delete.getObjectId());
											toConfirm.add(delete.getObjectId());
										}
									}

								} else {
									// When interrupted before the request, nothing was sent and
									// every edit is reported as failed.
									failed = collectFeatureIds(null, added,
											updated, deleted);
								}

							} catch (Exception ex) {
								failed = collectFeatureIds(toDelete, added,
										updated, deleted);
								// execute() does not declare InterruptedException, but it may
								// still reach here.
								if (ex instanceof InterruptedException)
									Thread.currentThread().interrupt();
								else if (listener != null)
									listener.onError(ex);

							} finally {
								// The native acknowledgement always runs, so the upload started
								// above is always closed whether the request succeeded, failed or
								// was cancelled.
								acknowledgeFeatureEdits(uploadHandle, toDelete,
										toConfirm, failed);
								if (listener != null)
									listener.onCallback(errors);
							}
							return errors;
						}
					});
		} catch (RejectedExecutionException ex) {
			// When the pool refuses the task, every edit is acknowledged as failed and the
			// listener gets onError then a null callback.
			acknowledgeFeatureEdits(uploadHandle, new ArrayList<Long>(),
					new ArrayList<Long>(), collectFeatureIds(null, added,
							updated, deleted));
			if (listener != null) {
				listener.onError(ex);
				listener.onCallback(null);
			}
		}
		return future;
	}

	private ArrayList<Long> collectAttachmentIds(List<Long> succeededEdits,
			List<Map<String, Object>> inserts,
			List<Map<String, Object>> updates,
			List<Map<String, Object>> deletes) {

		ArrayList<Long> remainingEdits = new ArrayList<Long>();
		if (inserts != null) {
			for (Map<String, Object> edit : inserts) {
				remainingEdits.add((Long) edit.get(ATTACHMENT_ID_KEY));
			}
		}
		if (updates != null) {
			for (Map<String, Object> edit : updates) {
				remainingEdits.add((Long) edit.get(ATTACHMENT_ID_KEY));
			}
		}
		if (deletes != null) {
			for (Map<String, Object> edit : deletes) {
				remainingEdits.add((Long) edit.get(ATTACHMENT_ID_KEY));
			}
		}
		if (succeededEdits != null) {
			for (Long success : succeededEdits)
				remainingEdits.remove(success);
		}
		return remainingEdits;
	}

	/**
	 * The attachment edits that were made to the local geodatabase since it
	 * was last synced with the server are sent to the server.
	 * 
	 * @param listener
	 *            a callback to notify you when the edits have been made.
	 * @return the Future
	 */
	public Future<List<GeodatabaseEditError>> applyAttachmentEdits(
			final CallbackListener<List<GeodatabaseEditError>> listener) {
		Future<List<GeodatabaseEditError>> future = null;
		final List<Map<String, Object>> added = getAddedAttachments();
		final List<Map<String, Object>> updated = getUpdatedAttachments();
		final List<Map<String, Object>> deleted = getDeletedAttachments();

		// As with features, the upload handle is opened here so the rejection path can still
		// acknowledge it.
		final long uploadHandle = this.nativeStartUploadAttachments(
				getHandle(), tableIndex);

		try {

			future = SharedExecutors.configuredPool.submit(new Callable<List<GeodatabaseEditError>>() {
				@Override
				public List<GeodatabaseEditError> call() {
					ArrayList<Long> toDelete = new ArrayList<Long>();
					ArrayList<Long> toConfirm = new ArrayList<Long>();
					ArrayList<Long> failed = new ArrayList<Long>();

					List<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();
					try {
						// Adds, deletes and updates go out as separate requests per attachment, so
						// a failure part way leaves the earlier ones already on the service.
						if (!Thread.currentThread().isInterrupted()) {

							// upload added attachments. If upload fails, track
							// errors
							// so they can be reported
							errors.addAll(uploadAddedAttachments(added,
									toDelete, toConfirm, failed));

							// delete attachments marked for deletion. If any
							// fail, track errors so they can be reported.
							errors.addAll(deleteRemovedAttachments(deleted, toDelete,
									toConfirm, failed));

							// upload updated attachments. If upload fails,
							// track
							// errors so
							// they can be reported
							errors.addAll(uploadUpdatedAttachments(updated,
									toDelete, toConfirm, failed));
						} else {
							failed = collectAttachmentIds(toDelete, added,
									updated, deleted);
						}

					} catch (Exception ex) {
						// After an exception, every attachment not already in toDelete is reported
						// as failed.
						failed = collectAttachmentIds(toDelete, added,
								updated, deleted);
						// Interruptions only restore the interrupt flag; the listener gets onError
						// for other exceptions only.
						if (ex instanceof InterruptedIOException
								|| ex instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						} else if (listener != null)
							listener.onError(ex);
					} finally {
						// acknowledge all edits in the local database in one
						// call, once the state of every edit is known
						acknowledgeAttachmentEdits(uploadHandle, toDelete,
								toConfirm, failed);
						if (listener != null)
							listener.onCallback(errors);
					}
					return errors;
				}
			});
		} catch (RejectedExecutionException ex) {
			acknowledgeAttachmentEdits(uploadHandle, new ArrayList<Long>(),
					new ArrayList<Long>(), collectAttachmentIds(null, added,
							updated, deleted));
			if (listener != null) {
				listener.onError(ex);
				listener.onCallback(null);
			}
		}
		return future;
	}

	private void acknowledgeAttachmentEdits(long uploadHandle,
			List<Long> toDelete, List<Long> toConfirm, List<Long> failed) {
		long[] toDeleteArray = new long[toDelete.size()];
		long[] confirmArray = new long[toConfirm.size()];
		for (int i = 0; i != toDelete.size(); ++i) {
			toDeleteArray[i] = toDelete.get(i);
			confirmArray[i] = toConfirm.get(i);
		}
		long[] failedArray = new long[failed.size()];
		for (int i = 0; i != failed.size(); ++i) {
			failedArray[i] = failed.get(i);
		}
		this.nativeAcknowledgeServiceAttachmentEdits(getHandle(), tableIndex,
				uploadHandle, toDeleteArray, confirmArray, failedArray);
	}

	private List<GeodatabaseEditError> uploadAddedAttachments(
			List<Map<String, Object>> addedAttachments,
			ArrayList<Long> attachmentsToDelete,
			ArrayList<Long> attachmentsToConfirm,
			ArrayList<Long> attachmentsToForget) throws JsonParseException {
		ArrayList<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();
		for (Map<String, Object> Attachment : addedAttachments) {
			Long attachmentId = (Long) Attachment.get(ATTACHMENT_ID_KEY);
			Long parentObjectId = (Long) Attachment.get(REL_OBJECT_ID_KEY);

			String contentType = (String) Attachment.get(CONTENT_TYPE_KEY);
			String name = (String) Attachment.get(ATT_NAME_KEY);
			String globalId = (String) Attachment.get(REL_GLOBAL_ID_KEY);

			ByteArrayInputStream attachmentData = retrieveAttachment(
					parentObjectId, attachmentId);
			// An attachment whose data cannot be read locally is skipped and appears in no list,
			// so it is not acknowledged in this upload.
			if (attachmentData == null) {
				continue;
			}
			AttachmentInput input = new AttachmentInput();
			input.setObjectId(parentObjectId);
			input.setAttachment(attachmentData, name, contentType);
			AddAttachmentTask addTask = new AddAttachmentTask(
					input, getServiceUrl(), credentials);
			FeatureEditResult result = addTask.execute();
			// A null result is treated as success.
			if (result != null && !result.isSuccess()) {
				errors.add(new GeodatabaseEditError(parentObjectId, globalId,
						result.getObjectId(), result.getGlobalId(),
						GeodatabaseEditError.EditOperation.ADD, result.getError(), tableIndex,
						getTableName()));
				attachmentsToForget.add(attachmentId);
			} else {
				attachmentsToDelete.add(attachmentId);
				attachmentsToConfirm.add(result.getObjectId());
			}
		}
		return errors;
	}

	private List<GeodatabaseEditError> uploadUpdatedAttachments(
			List<Map<String, Object>> updatedAttachments,
			ArrayList<Long> attachmentsToDelete,
			ArrayList<Long> attachmentsToConfirm,
			ArrayList<Long> attachmentsToForget) throws JsonParseException {

		ArrayList<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();
		for (Map<String, Object> Attachment : updatedAttachments) {
			Long attachmentId = (Long) Attachment.get(ATTACHMENT_ID_KEY);
			Long parentObjectId = (Long) Attachment.get(REL_OBJECT_ID_KEY);

			String contentType = (String) Attachment.get(CONTENT_TYPE_KEY);
			String name = (String) Attachment.get(ATT_NAME_KEY);
			String globalId = (String) Attachment.get(REL_GLOBAL_ID_KEY);

			ByteArrayInputStream attachmentData = retrieveAttachment(
					parentObjectId, attachmentId);
			if (attachmentData == null) {
				continue;
			}
			AttachmentUpdateInput inputUpdate = new AttachmentUpdateInput(parentObjectId,
					attachmentId, attachmentData, name,
					contentType);
			UpdateAttachmentTask updateTask = new UpdateAttachmentTask(
					inputUpdate, getServiceUrl(), credentials);

			FeatureEditResult result = updateTask.execute();
			if (result != null && !result.isSuccess()) {
				errors.add(new GeodatabaseEditError(parentObjectId, globalId,
						result.getObjectId(), result.getGlobalId(),
						GeodatabaseEditError.EditOperation.UPDATE, result.getError(), tableIndex,
						getTableName()));
				attachmentsToForget.add(attachmentId);
			} else {
				attachmentsToDelete.add(attachmentId);
				attachmentsToConfirm.add(result.getObjectId());
			}
		}
		return errors;

	}

	private List<GeodatabaseEditError> deleteRemovedAttachments(
			List<Map<String, Object>> deletedAttachments,
			ArrayList<Long> attachmentsToDelete,
			ArrayList<Long> attachmentsToConfirm,
			ArrayList<Long> attachmentsToForget) throws JsonParseException {
		ArrayList<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();
		DeleteAttachmentsTask deleteTask;
		for (Map<String, Object> Attachment : deletedAttachments) {
			Long id = (Long) Attachment.get(ATTACHMENT_ID_KEY);
			Long objectId = (Long) Attachment.get(REL_OBJECT_ID_KEY);

			String globalId = (String) Attachment.get(REL_GLOBAL_ID_KEY);

			AttachmentInput input = new AttachmentInput();
			input.setAttachmentIds(new long[] { id });
			input.setObjectId(objectId);
			deleteTask = new DeleteAttachmentsTask(
					input, getServiceUrl(), credentials);

			FeatureEditResult[] result = deleteTask.execute();
			// Each delete request carries one attachment ID, and every result returned for it is
			// recorded under that local ID.
			for (FeatureEditResult r : result) {
				if (!r.isSuccess()) {
					errors.add(new GeodatabaseEditError(objectId, globalId, r
							.getObjectId(), r.getGlobalId(),
							GeodatabaseEditError.EditOperation.DELETE, r.getError(), tableIndex,
							getTableName()));
					attachmentsToForget.add(id);
				} else {
					attachmentsToDelete.add(id);
					attachmentsToConfirm.add(r.getObjectId());
				}
			}
		}
		return errors;
	}

	/**
	 * Buffer factor allows to perform selective prefetch of additional data
	 * before it is actually needed. Requested extent is expanded by this factor
	 * to obtain the final request area. Values of 1.0 or less leave the
	 * requested extent unchanged. The default is 1.0.
	 * 
	 * @param bufferFactor
	 *            the bufferFactor
	 */
	public void setBufferFactor(double bufferFactor) {
		this.bufferFactor = bufferFactor;
	}

	/**
	 * Gets the buffer factor.
	 * 
	 * @return the buffer factor
	 */
	public double getBufferFactor() {
		return bufferFactor;
	}

	/**
	 * Deletes local data, and fetches it from the service again
	 */
	public void refreshFeatures() {
		clearCache();
		synchronized (cachedExtent) {
			// An empty cached extent means nothing was fetched yet, so only the clear happens; the
			// stored extent is reused with no exclusion IDs.
			if (!cachedExtent.isEmpty())
				fetchFeatures(
						null,
						new double[] { cachedExtent.getXMin(),
								cachedExtent.getYMin(),
								cachedExtent.getXMax(), cachedExtent.getYMax() },
						0);
		}
	}

	/**
	 * Applies the definition expression before fetching features.
	 * 
	 * @param definitionExpression
	 *            Using where clause in SQL syntax.
	 */
	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	/**
	 * Retrieve the definition expression (filters the data shown by the
	 * service)
	 * 
	 * @return definitionExpression the expression as the layer might apply it
	 */
	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Set the list of fields to be fetched from the service. The more fields
	 * are fetched, the longer the individual fetch calls last. If not set, the
	 * table will use "*" (fetch all fields). The object ID field is added to
	 * the list if it is missing and the list does not contain "*".
	 * 
	 * @param fields
	 *            the fields that need to be fetched
	 */
	public void setOutFields(String[] fields) {
		// Setting out fields needs the object ID field name, which is known only once the table is
		// initialized.
		if (this.status != Status.INITIALIZED)
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		
		if ((fields == null) || (fields.length == 0))
			this.outFields = null;
		else {
			
			List<String> temp = new ArrayList<String>();
			for (String field : fields) {
				temp.add(field.trim());
			}
			String oidKey = getObjectIdField();
			// The object ID field is appended unless present or "*" is listed, so fetched features
			// can always be matched to local rows; {" NAME "} becomes {"NAME","OBJECTID"} when the
			// object ID field is OBJECTID.
			if (StringUtil.isNotEmpty(oidKey) && !temp.contains(oidKey) && !temp.contains("*")) {

				temp.add(oidKey);
			}
			this.outFields = temp.toArray(new String[] {});

		}

	}

	/**
	 * Get list of fields which will be (or are) fetched from the service.
	 * 
	 * @return the out fields, or null if not set
	 */
	public String[] getOutFields() {
		return outFields;
	}

	
	/*
	 * Queries the local cache, or the service first, depending on the feature
	 * request mode.
	 */
	@Override
	public Future<FeatureResult> queryFeatures(final QueryParameters parameters,
			final CallbackListener<FeatureResult> listener) {
		if (status != Status.INITIALIZED)
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);

		parameters.setOutSpatialReference(getSpatialReference());
		this.checkOutFields(parameters);
		Future<FeatureResult> future = null;
		// MANUAL_CACHE reads only the local table; ON_INTERACTION_CACHE reads locally when the
		// query can be served from the cache and from the service otherwise;
		// ON_INTERACTION_NO_CACHE always goes to the service and replaces the cache.
		switch (featureRequestMode) {
			case MANUAL_CACHE:
				future = super.queryFeatures(parameters, listener);
				break;
			case ON_INTERACTION_CACHE: {
				boolean queryByIds = queryByIds(parameters);
				if (queryByIds) {
					future = super.queryFeatures(parameters, listener);
				} else {
					future = queryFeaturesFromService(parameters, false, false, listener);
				}
			}
				break;
			case ON_INTERACTION_NO_CACHE:
				future = queryFeaturesFromService(parameters, true, true, listener);
				break;
			default:
				throw new UnsupportedOperationException(String.format(UNSUPPORTED_MODE_MESSAGE, featureRequestMode));
		}
		return future;
	}

	private boolean queryByIds(QueryParameters parameters) {
		boolean queryByIds = false;
		if (parameters != null) {
			// check if query is in the cached extent bounds
			boolean isWithinCachedExtent = isWithinCachedExtent(parameters.getGeometry(), parameters.getInSpatialReference());
			if (isWithinCachedExtent) {

				String where = parameters.getWhere();
				// A where clause is answered locally only when all fields were fetched, since a
				// clause may test a field the cache lacks.
				if (StringUtil.isNotEmpty(where)) {
					if (outFields == null || outFields.length == 0) {
						queryByIds = true;
					}
				} else {
					queryByIds = true;
				}
			}

		}
		return queryByIds;
	}

	private boolean isWithinCachedExtent(Geometry geometry, SpatialReference geometrySR) {
		boolean within = false;
		if (cachedExtent != null && !cachedExtent.isEmpty() && geometry != null) {
			SpatialReference mapSR = getSpatialReference();
			// The query geometry is projected to the table's spatial reference before the test so
			// both shapes are compared in one system.
			if (geometrySR != null && !geometrySR.equals(mapSR)) {
				geometry = GeometryEngine.project(geometry, geometrySR, mapSR);
			}
			// The test uses the buffered cached extent, which matches the area fetchFeatures
			// actually requested.
			within = GeometryEngine.within(geometry,
					bufferEnvelope(cachedExtent), mapSR);
		}
		return within;
	}

	private Future<FeatureResult> queryFeaturesFromService(
			final QueryParameters parameters, final boolean clearCache,
			final boolean manualCache,
			final CallbackListener<FeatureResult> listener) {
		return SharedExecutors.fixedPool
				.submit(new Callable<FeatureResult>() {
					@Override
					public FeatureResult call() throws IOException,
							InterruptedException {

						FeatureResult success = null;
						try {
							if (Thread.currentThread().isInterrupted())
								throw new InterruptedException();

							fetchAndImportFeatures(parameters, clearCache, manualCache);
							// The query runs on the local table after import, so the result
							// reflects what was just fetched from the service.
							success = GeodatabaseFeatureServiceTable.super
									.queryFeaturesInner(parameters);
						} catch (Exception e) {
							if (listener != null)
								listener.onError(e);
							throw e;
						}

						finally {

							if (listener != null)
								listener.onCallback(success);
						}

						return success;

					}
				});
	}

	/**
	 * Get list of object IDs matching the query. The service will be queried if
	 * the
	 * {@link com.esri.core.geodatabase.GeodatabaseFeatureServiceTable.FeatureRequestMode}
	 * is set to ON_INTERACTION and features are not already cached.
	 * 
	 * 
	 * @param parameters
	 *            Query parameters which can include a geometry envelope filter
	 *            or a SQL query that limits the features to the ones you want.
	 * @param listener
	 *            a callback to notify you when the operation has completed
	 * @return an object that can be used to cancel the request.
	 */
	@Override
	public Future<long[]> queryIds(final QueryParameters parameters,
			final CallbackListener<long[]> listener) {
		if (status != Status.INITIALIZED)
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);

		parameters.setOutSpatialReference(getSpatialReference());
		checkOutFields(parameters);

		Future<long[]> future = null;
		switch (featureRequestMode) {
		case MANUAL_CACHE:
			future = super.queryIds(parameters, listener);
			break;
		case ON_INTERACTION_CACHE: {
			boolean queryByIds = queryByIds(parameters);
			if (queryByIds) {
				future = super.queryIds(parameters, listener);
			} else {
				future = queryIdsFromService(parameters, false, false, listener);
			}
		}
			break;
		case ON_INTERACTION_NO_CACHE:
			future = queryIdsFromService(parameters, true, true, listener);
			break;
		default:
			throw new UnsupportedOperationException(String.format(
					UNSUPPORTED_MODE_MESSAGE, featureRequestMode));
		}
		return future;
	}

	private Future<long[]> queryIdsFromService(final QueryParameters parameters,
			final boolean clearCache, final boolean manualCache,
			final CallbackListener<long[]> listener) {
		return SharedExecutors.fixedPool.submit(new Callable<long[]>() {
			@Override
			public long[] call() throws IOException, InterruptedException {

				long[] success = null;
				try {
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();

					fetchAndImportFeatures(parameters, clearCache, manualCache);
					success = LocalGDBUtil.nativeQueryIds(getHandle(), tableIndex,
							parameters.toJSON());
				} catch (Exception e) {
					if (listener != null)
						listener.onError(e);
					throw e;
				}

				finally {

					if (listener != null)
						listener.onCallback(success);
				}

				return success;

			}
		});
	}

	//returns null if cancelled
	@Override
	public Future<List<AttachmentInfo>> queryAttachmentInfos(
			final long objectId,
			final CallbackListener<List<AttachmentInfo>> listener) {
		Future<List<AttachmentInfo>> future = null;
		try {
			future = SharedExecutors.fixedPool.submit(new Callable<List<AttachmentInfo>>() {
				public List<AttachmentInfo> call() {
					try {
						List<AttachmentInfo> result = null;
						// A feature known to have no attachments gets an empty list without a
						// request.
						if (nativeFeatureHasNoAttachments(getHandle(), tableIndex, objectId)) {
							result = new ArrayList<AttachmentInfo>();
						} else {
							result = queryAttachmentInfos(objectId);
						}
						// A non-null local result is returned without contacting the service; only
						// null leads to a fetch.
						if (result != null) {
							if (listener != null) {
								listener.onCallback(result);
							}
							return result;
						}
						AttachmentInput input = new AttachmentInput();
						input.setObjectId(objectId);
						AttachmentDownloadTask ainfoTask = new AttachmentDownloadTask(
								input, getServiceUrl(), credentials);
						if (!Thread.currentThread().isInterrupted()) {
							InputStream in = ainfoTask.execute();
							importAttachmentInfos(objectId, in);
							result = queryAttachmentInfos(objectId);
							if (listener != null)
								listener.onCallback(result);
							return result;
						}
					} catch (InterruptedIOException e) {
						if (e.getCause() instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
					} catch (Exception e) {
						// The request does not declare InterruptedException, but it may still
						// reach here.
						if (e instanceof InterruptedException)
							Thread.currentThread().interrupt();
						else if (listener != null) {
							listener.onError(e);
							listener.onCallback(null);
						}
					}
					// Null is returned when the task was interrupted or failed.
					return null;
				}
			});
		} catch (RejectedExecutionException e) {
		}
		return future;
	}

	//returns null if cancelled
	@Override
	public Future<InputStream> retrieveAttachment(final long objectId,
			final long attachmentId,
			final CallbackListener<InputStream> listener) {

		Future<InputStream> future = null;
		try {
			future = SharedExecutors.fixedPool.submit(new Callable<InputStream>() {

				public InputStream call() {
					try {
						ByteArrayInputStream result = null;
						result = retrieveAttachment(objectId, attachmentId);
						if (result != null) {
							if (listener != null) {
								listener.onCallback(result);
							}
							return result;
						}
						// The attachment is fetched from "<service
						// URL>/<objectId>/attachments/<attachmentId>" and cached locally, then
						// read back from the geodatabase.
						StringBuilder urlBuilder = new StringBuilder(
								getServiceUrl()).append('/').append(objectId)
								.append("/attachments/").append(attachmentId);
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("f", "json");
						if (!Thread.currentThread().isInterrupted()) {

							InputStream in = ResourceFetcher.openStream(
									urlBuilder.toString(), params,
									ServiceCredentials.create(
											getServiceUrl(), credentials));
							importAttachment(objectId, attachmentId, in);

							result = retrieveAttachment(objectId, attachmentId);
							if (listener != null) {
								listener.onCallback(result);
							}
							return result;
						}
					} catch (InterruptedIOException e) {
						if (e.getCause() instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
					} catch (Exception e) {
						// The request does not declare InterruptedException, but it may still
						// reach here.
						if (e instanceof InterruptedException)
							Thread.currentThread().interrupt();
						else if (listener != null){
							listener.onError(e);
							listener.onCallback(null);
						}
					}
					return null;
				}
			});
		} catch (RejectedExecutionException e) {
		}
		return future;
	}

	/**
	 * Disposes the underlying geodatabase.
	 * 
	 */
	public void dispose() {
		if (!disposed) {
			disposed = true;
			if (geodatabase != null) {
				geodatabase.dispose();
			}
		}
	}

	/**
	 * Retrieves the table's service REST endpoint.
	 * 
	 * @return the service URL followed by "/" and the layer ID of this table.
	 */
	public String getServiceUrl() {
		// For a base URL ending in FeatureServer and layer 2 this gives ".../FeatureServer/2".
		return serviceBaseUrl + "/" + tableIndex;
	}

	@Override
	public Future<Map<Long, FeatureResult>> queryRelated(final RelatedQueryParameters params, final CallbackListener<Map<Long, FeatureResult>> listener) {
		if (status != Status.INITIALIZED)
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);

		// apply out fields if not specified explicitly
		applyDefaultOutFields(params);
		return SharedExecutors.fixedPool.submit(new Callable<Map<Long, FeatureResult>>() {
			@Override
			public Map<Long, FeatureResult> call() throws IOException,
					InterruptedException {

				Map<Long, FeatureResult> success = null;
				try {
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();

					Relationship relationship = getRelationship(params.getRelationshipId());
					GeodatabaseFeatureServiceTable relatedTable = null;
					if (relationship != null) {
						relatedTable = (GeodatabaseFeatureServiceTable) relationship.getRelatedTable();
					}
					
					if (relatedTable == null)
						throw new IllegalStateException(RELATED_TABLE_MISSING_MESSAGE);
					
					// A related table created during initialization starts UNINITIALIZED and is
					// initialized synchronously here on first use.
					if (relatedTable.getStatus() == Status.UNINITIALIZED)
						relatedTable.initialize();
					
					if (relatedTable.getStatus() != Status.INITIALIZED)
						throw new IllegalStateException(RELATED_TABLE_INIT_ERROR_MESSAGE);
					
					params.setOutSpatialReference(relatedTable.getSpatialReference());
					
					FeatureRequestMode relatedMode = relatedTable.getFeatureRequestMode();
					
					switch (relatedMode) {
					case MANUAL_CACHE:
					case ON_INTERACTION_CACHE:
					case ON_INTERACTION_NO_CACHE:
						// only ON_INTERACTION_NO_CACHE clears the cache on import
						boolean clearCache = relatedMode == FeatureRequestMode.ON_INTERACTION_NO_CACHE;
						success = fetchRelatedFeatures(params,
								relatedTable, clearCache, clearCache);
						break;
					default:
						throw new UnsupportedOperationException(
								String.format(UNSUPPORTED_MODE_MESSAGE,
										featureRequestMode));
					}
				} catch (Exception e) {
					if (listener != null)
						listener.onError(e);
					throw e;
				} finally {

					if (listener != null)
						listener.onCallback(success);
				}

				return success;
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// dispose is guarded by the disposed flag, so calling it here after an explicit dispose
		// does nothing.
		dispose();
	}

	private File writeToTempFile(InputStream in, String prefix, String ext)
			throws IOException {
        if (in == null)
			return null;

        // The stream is copied to a file because the native imports only take a file path; the
        // file is deleted by the caller.
        File tempFile = File.createTempFile(prefix, ext);
        OutputStream out = new FileOutputStream(tempFile);
        try {
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			out.close();

		}
		return tempFile;
	}

	private void importFeatures(InputStream in, int layerId, boolean clearCache, boolean addToCache) throws IOException {
        if (in != null) {
            File tempFile = null;
            try {
				tempFile = writeToTempFile(in, "EsriFeatures", ".json");
				// fileLock serialises native imports from the pool threads that fetch
				// concurrently.
				synchronized (fileLock) {
					importFeaturesByPath(tempFile.getAbsolutePath(), layerId, clearCache, addToCache);
				}
			} finally {
                // The input stream is closed and the temporary file removed even when the import
                // throws.
                in.close();
                if (tempFile != null)
					tempFile.delete();
			}
		}

	}

	private void importAttachmentInfos(long objectId, InputStream in) throws IOException {
        if (in != null) {
            File tempFile = null;
            try {
				tempFile = writeToTempFile(in, "EsriAttachmentInfos", ".json");
				synchronized (fileLock) {
					importAttachmentInfosByPath(objectId, tempFile.getAbsolutePath());
				}
			} finally {
                in.close();
                if (tempFile != null)
					tempFile.delete();
			}
		}
	}

	private void importAttachment(long objectId, long attachmentId, InputStream in) throws IOException {
		if (in != null) {
			File tempFile = null;
			try {
				tempFile = writeToTempFile(in, "EsriAttachment", ".byte");
				synchronized (fileLock) {
					importAttachmentByPath(objectId, attachmentId,
						tempFile.getAbsolutePath());
				}
			} finally {
				in.close();
				if (tempFile != null)
					tempFile.delete();
			}
		}
	}

	private void importFeaturesByPath(String path, int layerId, boolean clearCache, boolean addToCache) {
		// The true flag marks the data as a service response.
		nativeImportFeaturesByFilePath(getHandle(), layerId, path, true, clearCache, addToCache);
	}

	private void importAttachmentInfosByPath(long objectId, String path) {
		if (path != null) {
			nativeImportAttachmentInfosByFilePath(getHandle(),
					tableIndex, objectId, path);
		}
	}

	private void importAttachmentByPath(long objectId, long attachmentId, String path) {
		if (path != null) {
			nativeImportAttachmentByFilePath(getHandle(), tableIndex,
					objectId, attachmentId, path);
		}
	}

	protected List<Map<String, Object>> getAddedAttachments() {
		return parseAttachmentAttributes(nativeGetInsertedAttachmentJSONMap(
				getHandle(), tableIndex));
	}

	protected List<Map<String, Object>> getDeletedAttachments() {
		return parseAttachmentAttributes(nativeGetDeletedAttachmentJSONMap(
				getHandle(), tableIndex));
	}

	protected List<Map<String, Object>> getUpdatedAttachments() {
		return parseAttachmentAttributes(nativeGetUpdatedAttachmentJSONMap(
				getHandle(), tableIndex));
	}

	private List<Map<String, Object>> parseAttachmentAttributes(String value) {
		List<Map<String, Object>> attributes = new ArrayList<Map<String, Object>>();
		try {
			if (value != null) {
				JsonParser parser = JsonGeneratorUtil.createParser(value);
				// A value that is not a JSON object gives null rather than an empty list.
				if (!JsonGeneratorUtil.isObjectStart(parser)) {
					return null;
				}

				while (parser.nextToken() != JsonToken.END_OBJECT) {
					if ("attachmentattributes".equals(parser.getCurrentName())) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							if ("attachment".equals(parser.getCurrentName())) {
								parser.nextToken();
								Map<String, Object> attrs = JsonGeneratorUtil
										.readTypedMap(parser);
								attributes.add(attrs);
							}

						}
					}
				}
			}
		} catch (Exception e) {
			// Parse failures are rethrown unchecked so callers need not declare them.
			throw new RuntimeException(e);
		}
		return attributes;
	}

	/**
	 * Finds a feature by its local geodatabase object ID.
	 * 
	 * @param id
	 *            the local geodatabase object ID of the feature to find.
	 * @return the service-assigned object ID of the feature, if the feature
	 *         exists.
	 * @throws IllegalArgumentException
	 *             if no feature with id `id` exists.
	 */
	public long lookupObjectID(long id) {
		long[] requestedIDs = new long[1];
		requestedIDs[0] = id;
		long[] checkedIDs = this.nativeCheckIDs(getHandle(), tableIndex,
				requestedIDs);
		// An empty or null answer means the local ID has no row in this table.
		if (checkedIDs == null || checkedIDs.length == 0) {
			throw new IllegalArgumentException(
					"Object ID does not match a feature in the table.");
		}
		return checkedIDs[0];
	}

	native void nativeDeleteAllRows(long handle, int layerId, boolean onlyIfNotDirty);
	native void nativeImportFeaturesByFilePath(long handle, int layerId, String filePath, boolean isResponseFromService, boolean clearCache, boolean addToCache);
	native void nativeImportAttachmentInfosByFilePath(long handle,
			int layerId, long id, String filePath);
	native void nativeImportAttachmentByFilePath(long handle, int layerId,
			long id, long attachmentId, String filePath);
	
	native String nativeGetDeletedAttachmentJSONMap(long handle, int layerId);
	native String nativeGetInsertedAttachmentJSONMap(long handle, int layerId);
	native String nativeGetUpdatedAttachmentJSONMap(long handle, int layerId);
	native long nativeStartUploadFeatures(long handle, int layerId);
	native long nativeStartUploadAttachments(long handle, int layerId);
	native void nativeAcknowledgeServiceAttachmentEdits(long handle, int layerIndex, long cookie, long[] idsDeemedSuccess, long[] serverIDs, long[] idsToForget);
	native void nativeAcknowledgeServiceFeatureEdits(long handle, int layerIndex, long cookie, long[] idsDeemedSuccess, long[] serverIDs, long[] idsToForget);
	native boolean nativeFeatureHasNoAttachments(long handle, int layerId, long id);
	
	private static class RelatedRecordsReader {
		public static List<String> parseRelatedRecords(JsonParser p)
				throws IOException {

			String token = null;

			// Anything other than an object at this position yields null rather than an empty
			// list.
			if (p.getCurrentToken() != JsonToken.START_OBJECT) {
				return null;
			}
			List<String> relatedRecordsArray = new ArrayList<String>();
			while (p.nextToken() != JsonToken.END_OBJECT) {
				token = p.getCurrentName();
				p.nextToken();
				// ignore fields contained in response but not used
				if (RELATED_RECORDS_KEY.equals(token)) {
					if (p.getCurrentToken() == JsonToken.START_ARRAY) {
						while (p.nextToken() != JsonToken.END_ARRAY) {
							ObjectMapper mapper = new ObjectMapper();
							// readTree consumes one whole record, whatever its nesting, leaving
							// the parser on that record's last token so the enclosing loop can
							// advance to the next one.
							JsonNode rootNode = mapper.readTree(p);
							relatedRecordsArray.add(rootNode.toString());
						}
					}
				} else {
					// skipChildren moves past a nested object or array in one step and does
					// nothing for a scalar, so unknown keys of any shape are passed over.
					p.skipChildren();
				}
			}
			return relatedRecordsArray;

		}
	}

}
