/*
 * Wraps one table of a native geodatabase, addressed by the geodatabase's native handle plus a
 * table index, and offers feature editing, reading, attachments, queries and local change listing
 * through the FeatureTable contract. The constructor parses the native schema JSON once into a
 * LayerServiceInfo and a relationship list, and the descriptive getters and capability checks read
 * from those. Edits go to native code as JSON for attributes and Esri shape bytes for geometry,
 * and reads convert the other way. Query and attachment methods can run on a shared fixed thread
 * pool and report through an optional callback as well as the returned Future. Id-based query
 * results are lazy: they hold object ids and fetch each feature only when the iterator reaches it.
 */
package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.f.FeatureResultParser;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Many operations first test that the handle is nonzero and tableIndex is not -1. When either test
 * fails they skip the native call and return -1, null or false instead of throwing.
 */
public class GeodatabaseFeatureTable extends FeatureTable {

	/**
	 * Message of the TableException that testAllowGeometryUpdates throws when the schema forbids
	 * geometry edits.
	 */
	private static final String geometryUpdateError = "Table does not allow geometry updates.";

	/**
	 * Position of this table inside the geodatabase, passed to every native call. The guards treat
	 * -1 as the unbound marker.
	 */
	int tableIndex = -1;
	Geodatabase geodatabase = null;
	/**
	 * Parsed schema. It is null after the no-argument constructor, which is why the schema getters
	 * null-check it and fall back to null, false, -1 or UNKNOWN.
	 */
	LayerServiceInfo layerServiceInfo;
	/**
	 * Copy taken once at construction and read only by getEditInfo. getEditFieldsInfo reads the
	 * same data from layerServiceInfo instead.
	 */
	EditFieldsInfo editFieldsInfo;
	/**
	 * Relationships parsed from the same schema JSON; getRelationship searches this list by id.
	 */
	List<Relationship> relationships;

	/**
	 * Leaves every field at its default, so layerServiceInfo, relationships and geodatabase stay
	 * null and tableIndex stays -1.
	 */
	GeodatabaseFeatureTable() {

	}

	GeodatabaseFeatureTable(final int tableIndex, Geodatabase geodatabase) {
		this.tableIndex = tableIndex;
		this.geodatabase = geodatabase;
		// The schema is fetched once and the same string is parsed twice. Each parse consumes its
		// own parser, so a fresh parser is created for the relationship pass.
		String json = nativeGetSchema(getHandle(), tableIndex);
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser parser = factory.createJsonParser(json);
			layerServiceInfo = LayerServiceInfo.fromJson(parser);
			parser.close();
			editFieldsInfo = layerServiceInfo.getEditFieldsInfo();
			parser = factory.createJsonParser(json);
			relationships = Relationship.listFromJson(parser, geodatabase);
			parser.close();
		} catch (Exception e) {
			// Any failure while reading the schema, checked or not, is rethrown unchecked, so no
			// half-built table is returned.
			throw new RuntimeException(e);
		}
	}

	@Override
	public long addFeature(Feature feature) {
		// Stays -1 when the feature is null, the table is unbound, or the native add returns no id
		// array. Otherwise it is the first returned id.
		long id = -1;
		if (feature != null && getHandle() != 0 && this.tableIndex != -1) {

			String json;
			try {
				// Both flags are true: geometry is included and the feature is wrapped as
				// {"features": [...]}, the same shape addFeatures sends.
				json = featuresToJson(new Feature[] { feature }, true, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			long[] ids = nativeAddFeature(getHandle(), tableIndex, json);
			if (ids != null) {
				id = ids[0];
			}
		}
		return id;
	}

	@Override
	public long[] addFeatures(List<Feature> features) {
		if (getHandle() != 0 && tableIndex != -1) {

			String json;
			try {
				Feature[] featuresArray = features
						.toArray(new Feature[features.size()]);
				// Null entries in the list are dropped from the JSON, so the native add sees fewer
				// features than the list holds. The id array comes back exactly as native code
				// returns it.
				json = featuresToJson(featuresArray, true, true);
			} catch (Exception e) {
				throw new RuntimeException(e);

			}

			long[] ids = nativeAddFeature(getHandle(), tableIndex, json);
			return ids;
		}
		return null;
	}

	@Override
	public void deleteFeature(long id) {
		if (getHandle() != 0 && tableIndex != -1) {
			// A single id is wrapped in a one-element array so both delete methods share one
			// native path.
			nativeDeleteRows(getHandle(), this.tableIndex, new long[] { id });
		}
	}

	@Override
	public void deleteFeatures(long[] ids) {
		if (getHandle() != 0 && tableIndex != -1) {
			nativeDeleteRows(getHandle(), this.tableIndex, ids);
		}
	}

	public void updateFeature(long featureID, Map<String, Object> attributes)
			throws TableException {
		// The feature has no geometry, so updateFeature skips the geometry check and write and
		// sends only an attribute update.
		Feature feature = new GeodatabaseFeature(attributes, null, this);
		updateFeature(featureID, feature);
	}

	public void updateFeature(long featureID, Geometry geometry)
			throws TableException {
		// The feature has no attribute map from the caller, so the geometry path runs and the
		// attribute JSON carries only what the new feature holds.
		Feature feature = new GeodatabaseFeature(null, geometry, this);
		updateFeature(featureID, feature);
	}

	public void updateFeature(long featureID, Map<String, Object> attributes,
			Geometry geometry) throws TableException {
		Feature feature = new GeodatabaseFeature(attributes, geometry, this);
		updateFeature(featureID, feature);
	}

	@Override
	public void updateFeature(long featureID, Feature feature)
			throws TableException {
		// Geometry is written before attributes. If the schema forbids geometry updates, the
		// TableException is thrown before either write, so the attributes are left unchanged too.
		if (getHandle() != 0 && tableIndex != -1) {
			if (feature.getGeometry() != null) {

				testAllowGeometryUpdates();

				byte[] shape = GeometryEngine.geometryToEsriShape(feature
						.getGeometry());
				nativeUpdateGeometry(getHandle(), tableIndex, featureID, shape);
			}

			String json;
			try {
				// Geometry is excluded here because it was already written as shape bytes above.
				// Only the attributes travel in the JSON.
				json = featuresToJson(new Feature[] { feature }, false, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			nativeUpdateAttributes(getHandle(), this.tableIndex, featureID,
					json);
		}
	}

	@Override
	public void updateFeatures(long[] featureIDs,
			List<Feature> featureAttributes) throws TableException {
		if (getHandle() == 0 || tableIndex == -1) {

			return;
		}

		// featureIDs[i] pairs with featureAttributes.get(i), so the list needs at least as many
		// entries as the id array. Each pair is written geometry first, then attributes. A
		// TableException partway through leaves the earlier pairs already written.
		for (int i = 0; i != featureIDs.length; ++i) {
			Geometry geometry = featureAttributes.get((i)).getGeometry();
			if (geometry != null) {

				testAllowGeometryUpdates();

				byte[] shape = GeometryEngine.geometryToEsriShape(geometry);
				nativeUpdateGeometry(getHandle(), tableIndex, featureIDs[i],
						shape);
			}

			String json;
			try {
				json = featuresToJson(new Feature[] { featureAttributes.get(i) },
						false, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			nativeUpdateAttributes(getHandle(), this.tableIndex, featureIDs[i],
					json);
		}
	}

	@Override
	public Feature getFeature(long id) {
		return getFeature(id, null);
	}

	public Feature getFeature(long id, SpatialReference sr) {
		return getFeatureWithFields(id, sr, null);
	}

	/**
	 * Reads geometry and attributes through separate native calls. When sr is given, the geometry
	 * is projected from the table's own spatial reference into it. A null or empty field list
	 * sends a null name array to native code. The result is null when native code returns neither
	 * a shape nor any attribute.
	 */
	private Feature getFeatureWithFields(long id, SpatialReference sr,
			List<Field> fields) {
		GeodatabaseFeature feature = null;
		if (getHandle() != 0 && tableIndex != -1) {
			byte[] shape = nativeGetGeometry(getHandle(), tableIndex, id);
			Geometry geometry = null;
			if (shape != null) {
				geometry = GeometryEngine.geometryFromEsriShape(shape,
						Geometry.Type.UNKNOWN);
				if (sr != null) {
					geometry = GeometryEngine.project(geometry,
							getSpatialReference(), sr);
				}
			}

			List<String> extractFields = new ArrayList<String>();
			if (fields != null) {
				for (Field f : fields) {
					extractFields.add(f.getName());
				}
			}
			// Stays null unless specific fields were asked for; an empty array is never sent.
			String[] fa = null;
			if (!extractFields.isEmpty()) {
				fa = extractFields.toArray(new String[extractFields.size()]);
			}
			String json = nativeGetAttributes(getHandle(), tableIndex, id, fa);

			Map<String, Object> attributes = JsonGeneratorUtil.readTypedMapFromString(json);

			// A row with only attributes (a non-spatial table) or only geometry still yields a
			// feature.
			if (!attributes.isEmpty() || geometry != null) {

				feature = new GeodatabaseFeature(id, attributes, geometry, this);
			}
		}
		return feature;
	}

	/**
	 * Relies on the iterator constructor filtering ids through nativeCheckIDs, so hasNext is true
	 * only when native code keeps this id.
	 */
	public boolean checkFeatureExists(long id) {
		return getFeatures(new long[] { id }).iterator().hasNext();
	}

	/**
	 * Lazy result: it keeps only ids, an output spatial reference and a field list. Each
	 * iterator() call builds a new iterator that fetches rows one by one. featureCount counts the
	 * ids as given, while the iterator visits only the ids that pass the native check, so the two
	 * can differ.
	 */
	class GeodatabaseFeatureResult extends FeatureResult {
		long[] oids = null;
		SpatialReference sr = null;
		GeodatabaseFeatureTable table = null;

		GeodatabaseFeatureResult(GeodatabaseFeatureTable table, long[] oids,
				SpatialReference sr, String displayFieldName,
				String oidFieldName, List<Field> fields) {
			// A null id array becomes an empty one, so featureCount returns 0 and the iterator's
			// null check never fires for this path.
			this.oids = oids != null ? oids : new long[0];
			this.sr = sr;
			this.table = table;
			setDisplayFieldName(displayFieldName);
			setObjectIdFieldName(oidFieldName);
			setFields(fields);
		}

		@Override
		public Iterator<Object> iterator() {
			return new GeodatabaseFeatureIterator(table, oids, sr, getFields());
		}

		@Override
		public long featureCount() {
			return oids.length;
		}
	}

	@Override
	public FeatureResult getFeatures(final long[] objectIds) {
		if (getHandle() != 0 && tableIndex != -1) {
			// Passes no spatial reference, so features come back in the table's own spatial
			// reference with all schema fields.
			return new GeodatabaseFeatureResult(this, objectIds, null,
					getDisplayField(), getObjectIdField(), getFields());
		}
		return null;
	}

	/**
	 * Walks the filtered ids in order. Each next() performs the native geometry and attribute
	 * reads for one row, so iteration cost grows with the rows visited, not with the size of the
	 * result.
	 */
	class GeodatabaseFeatureIterator implements Iterator<Object> {
		/**
		 * Index of the next id to fetch. It advances only after a successful read.
		 */
		private final AtomicInteger position = new AtomicInteger(0);
		final private long[] oids;
		final private GeodatabaseFeatureTable table;
		final private SpatialReference sr;
		private final List<Field> fields;

		public GeodatabaseFeatureIterator(GeodatabaseFeatureTable table,
				long[] oids, SpatialReference sr, List<Field> fields) {
			if (table == null) {
				throw new RuntimeException("table cannot be null");
			}

			if (oids == null) {
				throw new RuntimeException("oids cannot be null");
			}

			// keep only the ids that exist in the table
			this.oids = nativeCheckIDs(getHandle(), table.tableIndex, oids);
			this.table = table;
			this.sr = sr;
			this.fields = fields;
		}

		public int getOidCount() {
			return oids.length;
		}

		@Override
		public boolean hasNext() {
			return position.get() < getOidCount();
		}

		@Override
		public Object next() {
			return nextFeature();
		}

		/**
		 * Reads the id at the current position, then advances. Past the end, the array access
		 * fails and is reported as NoSuchElementException with the position unchanged. The
		 * returned feature can be null when a row has neither geometry nor attributes.
		 */
		public Feature nextFeature() {
			Feature next = null;
			try {

				next = table.getFeatureWithFields(oids[position.get()], this.sr,
						fields);

				position.incrementAndGet();
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}

			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Native entry points. Each takes a geodatabase handle and a table index, and the Java methods
	 * in this class wrap them by building JSON or shape bytes and parsing what comes back.
	 */
	native byte[] nativeGetGeometry(long handle, int tableIndex, long oid);

	native String nativeGetAttributes(long handle, int tableIndex, long oid,
			String[] fields);

	native void nativeUpdateAttributes(long handle, int tableIndex, long oid,
			String json);

	native void nativeDeleteRows(long handle, int tableIndex,
			long[] oidsFiltered);

	native String nativeGetSchema(long handle, int tableIndex);

	native long[] nativeAddFeature(long handle, int tableIndex, String json);

	native void nativeUpdateGeometry(long handle, int tableIndex, long oid,
			byte[] shape);

	native boolean nativeCanUpdate(long handle, int tableIndex, long oid);

	native boolean nativeCanDelete(long handle, int tableIndex, long oid);

	/**
	 * Returns the subset of the given ids that exist, and the iterator uses it as its id list.
	 */
	native long[] nativeCheckIDs(long handle, int tableIndex, long[] oids);

	native long nativeAddAttachment(long handle, int tableIndex, long oid,
			String fileName, String contentType, String name);

	native void nativeUpdateAttachment(long handle, int tableIndex, long oid,
			long attachmentId, String filepath, String contentType,
			String fileName);

	native byte[] nativeRetrieveAttachment(long handle, int tableIndex,
			long oid, long attachmentId);

	native void nativeDeleteAttachment(long handle, int tableIndex, long oid,
			long attachmentId);

	native String nativeQueryAttachmentInfos(long handle, int tableIndex,
			long oid);

	native String nativeGetRowId(long handle, int tableIndex);

	native long nativeGetRowCount(long handle, int tableIndex);

	native String nativeGetGlobalId(long handle, int tableIndex);

	native boolean nativeAttachmentsEnabled(long handle, int tableIndex);

	/**
	 * The three change queries receive true and getDefaultSyncId() from their callers and return
	 * JSON that parseFeatures reads as a "features" array.
	 */
	native String nativeGetInsertedRows(long handle, int tableIndex,
			boolean b, long syncId);

	native String nativeGetDeletedRows(long handle, int tableIndex,
			boolean b, long syncId);

	native String nativeGetChangedRows(long handle, int tableIndex,
			boolean b, long syncId);

	native void nativeRevertChanges(long handle, int tableIndex);

	native int nativeGetSpatialReference(long handle, int tableIndex);

	/**
	 * getExtent accepts only a four-element result.
	 */
	native double[] nativeGetExtent(long handle, int tableIndex);

	native boolean nativeIsTable(long handle, int tableIndex);

	native long nativeGetAddCount(long handle, int tableIndex);

	native long nativeGetUpdateCount(long handle, int tableIndex);

	native long nativeGetDeleteCount(long handle, int tableIndex);

	/**
	 * Validation runs in order — content type, then file, then file existence — and all of it
	 * happens before native code is touched. When name is null, the file's own name is used. The
	 * result is -1 when the table is unbound; native failures are rethrown unchecked.
	 */
	public long addAttachment(long objectId, File file, String contentType,
			String name) throws FileNotFoundException {
		long id = -1;
		if (getHandle() != 0 && tableIndex != -1) {
			if (contentType == null || contentType.trim().isEmpty()) {
				throw new IllegalArgumentException(
						"Content type cannot be null or empty.");
			}

			if (file == null) {
				throw new IllegalArgumentException("File cannot be null.");
			}

			if (!file.exists()) {
				throw new FileNotFoundException("File cannot be found.");
			}

			try {

				id = nativeAddAttachment(getGeodatabase().getHandle(),
						tableIndex, objectId, file.getAbsolutePath(),
						contentType, name != null ? name : file.getName());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return id;
	}

	/**
	 * Validation runs on the calling thread, so bad arguments throw immediately instead of through
	 * the Future. When the table is unbound, the returned Future is null.
	 */
	public Future<Long> addAttachment(final long objectId, final File file,
			final String contentType, final String name,
			final CallbackListener<Long> callback) throws FileNotFoundException {
		Future<Long> callableTask = null;
		if (getHandle() == 0 || tableIndex == -1) {
			return callableTask;
		}
		if (contentType == null || contentType.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"Content type cannot be null or empty.");
		}

		if (file == null) {
			throw new IllegalArgumentException("File cannot be null.");
		}

		if (!file.exists()) {
			throw new FileNotFoundException("File cannot be found.");
		}
		Callable<Long> task = new Callable<Long>() {

			@Override
			public Long call() {
				long id = -1;
				try {

					id = nativeAddAttachment(getGeodatabase().getHandle(),
							tableIndex, objectId, file.getAbsolutePath(),
							contentType, name != null ? name : file.getName());
				} catch (Exception e) {

					// A failure does not fail the Future: the callback gets onError and then
					// onCallback(-1), and the Future yields -1.
					if (callback != null) {
						callback.onError(e);
					}
				}

				if (callback != null) {
					callback.onCallback(id);
				}
				return id;
			}

		};
		callableTask = SharedExecutors.fixedPool.submit(task);

		return callableTask;
	}

	/**
	 * Null content type, name or file are allowed and passed to native code as null. Only empty
	 * strings or a file that does not exist are rejected.
	 */
	public void updateAttachment(long objectId, long attachmentId, File file,
			String contentType, String name) throws FileNotFoundException {
		if (getHandle() != 0 && tableIndex != -1) {
			if (contentType != null && contentType.trim().isEmpty()) {
				throw new IllegalArgumentException(
						"Content type cannot be empty.");
			}

			if (name != null && name.trim().isEmpty()) {
				throw new IllegalArgumentException("File name cannot be empty.");
			}

			if (file != null && !file.exists()) {
				throw new FileNotFoundException("File cannot be found.");
			}

			nativeUpdateAttachment(getGeodatabase().getHandle(), tableIndex,
					objectId, attachmentId,
					file != null ? file.getAbsolutePath() : null, contentType,
					name);
		}
	}

	/**
	 * The same checks as the blocking overload, run before submission so they throw on the
	 * caller's thread. Native errors reach the callback as onError followed by onCallback(null),
	 * and the Future completes with null.
	 */
	public Future<Void> updateAttachment(final long objectId,
			final long attachmentId, final File file,
			final String contentType, final String name,
			final CallbackListener<Void> callback) throws FileNotFoundException {
		Future<Void> callableTask = null;
		if (getHandle() == 0 || tableIndex == -1) {
			return callableTask;
		}

		if (contentType != null && contentType.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"Content type cannot be empty.");
		}

		if (name != null && name.trim().isEmpty()) {
			throw new IllegalArgumentException("File name cannot be empty.");
		}

		if (file != null && !file.exists()) {
			throw new FileNotFoundException("File cannot be found.");
		}
		Callable<Void> task = new Callable<Void>() {

			@Override
			public Void call() {
				try {

					nativeUpdateAttachment(getGeodatabase().getHandle(),
							tableIndex, objectId, attachmentId,
							file != null ? file.getAbsolutePath() : null,
							contentType, name);
				} catch (Exception e) {

					if (callback != null) {
						callback.onError(e);
					}
				}

				if (callback != null) {
					callback.onCallback(null);
				}
				return null;
			}

		};
		callableTask = SharedExecutors.fixedPool.submit(task);

		return callableTask;
	}

	public void deleteAttachment(long objectId, long attachmentId) {
		if (getHandle() != 0 && tableIndex != -1) {
			nativeDeleteAttachment(getGeodatabase().getHandle(), tableIndex,
					objectId, attachmentId);
		}
	}

	/**
	 * When the table is unbound, returns a null Future. Any native error reaches the callback as
	 * onError followed by onCallback(null), and the Future completes with null.
	 */
	public Future<Void> deleteAttachment(final long objectId,
			final long attachmentId, final CallbackListener<Void> callback) {
		Future<Void> callableTask = null;
		if (getHandle() == 0 || tableIndex == -1) {
			return callableTask;
		}
		Callable<Void> task = new Callable<Void>() {

			@Override
			public Void call() {
				try {

					nativeDeleteAttachment(getGeodatabase().getHandle(),
							tableIndex, objectId, attachmentId);
				} catch (Exception e) {

					if (callback != null) {
						callback.onError(e);
					}
				}

				if (callback != null) {
					callback.onCallback(null);
				}
				return null;
			}

		};
		callableTask = SharedExecutors.fixedPool.submit(task);

		return callableTask;
	}

	public Future<Void> deleteAttachments(final long objectId,
			final long[] attachmentIds, final CallbackListener<Void> callback) {
		Future<Void> callableTask = null;
		if (getHandle() == 0 || tableIndex == -1) {
			return callableTask;
		}
		Callable<Void> task = new Callable<Void>() {

			@Override
			public Void call() {
				try {

					for (long attachmentId : attachmentIds) {
						// Interruption is checked between deletions. Cancelling the Future with
						// interruption stops the loop, and the remaining ids are not deleted. The
						// callback still receives onCallback(null) afterwards.
						if (Thread.currentThread().isInterrupted()) {
							break;
						}

						nativeDeleteAttachment(getGeodatabase().getHandle(),
								tableIndex, objectId, attachmentId);
					}
				} catch (Exception e) {

					if (callback != null) {
						callback.onError(e);
					}
				}

				if (callback != null) {
					callback.onCallback(null);
				}
				return null;
			}

		};
		callableTask = SharedExecutors.fixedPool.submit(task);

		return callableTask;
	}

	public Future<InputStream> retrieveAttachment(final long objectId,
			final long attachmentId,
			final CallbackListener<InputStream> callback) {
		Future<InputStream> callableTask = null;
		if (getHandle() == 0 || tableIndex == -1) {
			return callableTask;
		}
		Callable<InputStream> task = new Callable<InputStream>() {

			@Override
			public InputStream call() {
				ByteArrayInputStream attachment = null;
				try {
					// The callback is invoked inside the try, so an exception thrown by onCallback
					// itself is also reported through onError.
					attachment = retrieveAttachment(objectId, attachmentId);

					if (callback != null) {
						callback.onCallback(attachment);
					}
				} catch (Exception e) {

					// With a callback, the error goes to onError and the Future yields null.
					// Without one, the exception is rethrown, so Future.get throws
					// ExecutionException.
					if (callback != null) {
						callback.onError(e);
						attachment = null;
					} else {
						throw e;
					}
				}

				return attachment;
			}

		};
		callableTask = SharedExecutors.fixedPool.submit(task);

		return callableTask;
	}

	/**
	 * Blocking read used by the async overload. A null byte array from native code becomes a null
	 * stream rather than an empty one.
	 */
	protected ByteArrayInputStream retrieveAttachment(long objectId,
			long attachmentId) {

		byte[] data = nativeRetrieveAttachment(getGeodatabase().getHandle(),
				tableIndex, objectId, attachmentId);
		ByteArrayInputStream bais = data != null ? new ByteArrayInputStream(
				data) : null;

		return bais;
	}

	public GeodatabaseFeature createFeatureWithTemplate(
			final FeatureTemplate template, Geometry location)
					throws TableException {

		// Returns null for a missing template or a template without a prototype.
		if (template == null || template.getPrototype() == null) {
			return null;
		}

		return new GeodatabaseFeature(template.getPrototype(), location, this);
	}

	public GeodatabaseFeature createFeatureWithType(final FeatureType type,
			Geometry location) throws TableException {

		// Uses only the first template of the type; a type with no templates gives null.
		if (type.getTemplates().length <= 0) {
			return null;
		}

		return new GeodatabaseFeature(type.getTemplates()[0].getPrototype(),
				location, this);
	}

	public GeodatabaseFeature createNewFeature() throws TableException {
		return new GeodatabaseFeature(null, null, this);
	}

	public GeodatabaseFeature createNewFeature(Map<String, Object> attributes,
			Geometry geometry) throws TableException {
		return new GeodatabaseFeature(attributes, geometry, this);
	}

	public String getCapabilities() {
		return layerServiceInfo == null ? null : layerServiceInfo
				.getCapabilities().toString();
	}

	public String getDefaultDefinitionExpression() {
		return layerServiceInfo == null ? null : layerServiceInfo
				.getDefinitionExpression();
	}

	public String getDisplayField() {
		return layerServiceInfo == null ? null : layerServiceInfo
				.getDisplayField();
	}

	/**
	 * Null when there is no schema. Otherwise the list holds the fields marked editable and may be
	 * empty.
	 */
	public List<Field> getEditableAttributeFields() {
		List<Field> editableAttributeFields = null;
		if (layerServiceInfo != null) {
			editableAttributeFields = new ArrayList<Field>();
			for (Field f : layerServiceInfo.getFields()) {
				if (f.isEditable()) {
					editableAttributeFields.add(f);
				}
			}
		}
		return editableAttributeFields;
	}

	@Override
	public String getCopyright() {
		return layerServiceInfo != null ? layerServiceInfo.getCopyrightText()
				: null;
	}

	public String getDescription() {
		return layerServiceInfo != null ? layerServiceInfo.getDescription()
				: null;
	}

	public EditFieldsInfo getEditFieldsInfo() {
		return layerServiceInfo == null ? null : layerServiceInfo
				.getEditFieldsInfo();
	}

	/**
	 * An EDIT action reads the editor and edit-date fields; any other action reads the creator and
	 * creation-date fields. Long.MIN_VALUE marks "no time found". Example: an EDIT action where
	 * the schema has no editor field but the edit-date attribute holds a date yields an EditInfo
	 * with a null name and that time. When neither a non-empty name nor a time is found, the
	 * result is null.
	 */
	public EditInfo getEditInfo(GeodatabaseFeature feature,
			EditInfo.ACTION_TYPE actionType) {
		EditInfo editInfo = null;
		if (layerServiceInfo != null && editFieldsInfo != null) {
			String name = null;
			long time = Long.MIN_VALUE;
			switch (actionType) {
			case EDIT:

				if (editFieldsInfo.getEditorField() != null) {
					name = (String) feature.getAttributeValue(editFieldsInfo
							.getEditorField());
				}

				if (editFieldsInfo.getEditDateField() != null) {
					time = DateUtil.toMillis(feature.getAttributeValue(editFieldsInfo
							.getEditDateField()));
				}
				break;
			default:

				if (editFieldsInfo.getCreatorField() != null) {
					name = (String) feature.getAttributeValue(editFieldsInfo
							.getCreatorField());
				}

				if (editFieldsInfo.getCreationDateField() != null) {
					time = DateUtil.toMillis(feature.getAttributeValue(editFieldsInfo
							.getCreationDateField()));
				}
				break;
			}
			if ((name != null && name.length() != 0) || time != Long.MIN_VALUE) {
				editInfo = new EditInfo(name, time, actionType);
			}
		}
		return editInfo;
	}

	public String getGlobalIdField() {
		String gid = null;
		if (getHandle() != 0 && tableIndex != -1) {
			gid = nativeGetGlobalId(getGeodatabase().getHandle(), tableIndex);
		}
		return gid;
	}

	public int getFeatureServiceLayerId() {
		return layerServiceInfo == null ? -1 : layerServiceInfo.getId();
	}

	public String getFeatureServiceLayerName() {
		return layerServiceInfo == null ? null : layerServiceInfo.getName();
	}

	public Geometry.Type getGeometryType() {
		return layerServiceInfo == null ? Geometry.Type.UNKNOWN
				: layerServiceInfo.getGeometryType();
	}

	@Override
	public long getNumberOfFeatures() {
		if (getHandle() == 0 || tableIndex == -1) {
			// -1 signals an unbound table, distinct from a real count of 0.
			return -1;
		}
		return nativeGetRowCount(getGeodatabase().getHandle(), tableIndex);
	}

	public String getObjectIdField() {
		String oid = null;
		if (getHandle() != 0 && tableIndex != -1) {
			oid = nativeGetRowId(getGeodatabase().getHandle(), tableIndex);
		}
		return oid;
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
		return layerServiceInfo == null ? null : layerServiceInfo
				.getOwnershipBasedAccessControlForFeatures();
	}

	@Override
	public SpatialReference getSpatialReference() {
		SpatialReference sr = null;
		// Only the handle is tested here. A spatial reference id of zero or below means none, and
		// null is returned; callers such as featuresToJson and getFeatureWithFields then pass that
		// null on.
		if (getHandle() == 0) {
			return sr;
		}
		int srid = nativeGetSpatialReference(getHandle(), tableIndex);
		if (srid > 0) {

			sr = SpatialReference.create(srid);
		}
		return sr;
	}

	public List<Relationship> getRelationships() {
		return relationships;
	}

	public List<FeatureTemplate> getFeatureTemplates() {
		return layerServiceInfo != null ? layerServiceInfo.getTemplates()
				: null;
	}

	public FeatureType getFeatureType(String typeId) {
		return layerServiceInfo == null ? null : layerServiceInfo
				.getSubType(typeId);
	}

	public String getTypeIdField() {
		return layerServiceInfo == null ? null : layerServiceInfo
				.getTypeIdField();
	}

	public List<FeatureType> getFeatureTypes() {
		return layerServiceInfo == null ? null : Arrays.asList(layerServiceInfo
				.getSubTypes());
	}

	public boolean hasAttachments() {
		boolean hasAttachments = false;
		if (getHandle() != 0 && tableIndex != -1) {
			hasAttachments = nativeAttachmentsEnabled(getHandle(), tableIndex);
		}
		return hasAttachments;
	}

	public boolean isAllowGeometryUpdates() {
		return canUpdateGeometry();
	}

	@Override
	public boolean isEditable() {

		// A case-insensitive substring test on the capabilities text, so "Editing" or
		// "Create,Editing" both count.
		return layerServiceInfo == null ? false : layerServiceInfo
				.getCapabilities().toString().toLowerCase()
				.contains("editing");
	}

	public boolean canCreate() {

		return layerServiceInfo == null ? false : layerServiceInfo
				.getCapabilities().isCreateSupported();
	}

	/**
	 * Two stages: the schema must allow updates at all, and only then is the row checked in native
	 * code. A table without the capability never reaches the native check.
	 */
	public boolean canUpdate(long objectID) {
		if (getHandle() == 0 || tableIndex == -1) {
			return false;
		}
		if (canUpdate()) {
			return nativeCanUpdate(getHandle(), tableIndex, objectID);
		}
		return false;
	}

	public boolean canUpdate() {

		return layerServiceInfo == null ? false : layerServiceInfo
				.getCapabilities().isUpdateSupported();
	}

	/**
	 * Same two-stage check as canUpdate(long): schema capability first, then a per-row native
	 * test.
	 */
	public boolean canDelete(long objectID) {
		if (getHandle() == 0 || tableIndex == -1) {
			return false;
		}
		if (canDelete()) {
			return nativeCanDelete(getHandle(), tableIndex, objectID);
		}
		return false;
	}

	public boolean canDelete() {

		return layerServiceInfo == null ? false : layerServiceInfo
				.getCapabilities().isDeleteSupported();
	}

	public boolean canUpdateGeometry() {

		return layerServiceInfo == null ? false : layerServiceInfo
				.isAllowGeometryUpdates();
	}

	/**
	 * When the table is unbound, returns a null Future. On success the callback receives the list,
	 * or an empty list when native code returns nothing. On failure with a callback, it gets
	 * onError followed by onCallback with an empty list, and the Future yields that empty list.
	 * Without a callback, the exception propagates through the Future.
	 */
	public Future<List<AttachmentInfo>> queryAttachmentInfos(
			final long objectId,
			final CallbackListener<List<AttachmentInfo>> callback) {
		Future<List<AttachmentInfo>> callableTask = null;
		if (getHandle() == 0 || tableIndex == -1) {
			return callableTask;
		}
		Callable<List<AttachmentInfo>> task = new Callable<List<AttachmentInfo>>() {

			@Override
			public List<AttachmentInfo> call() throws JsonParseException {
				List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
				List<AttachmentInfo> res;
				try {
					res = queryAttachmentInfos(objectId);
					if (res != null) {
						infos = res;
					}

					if (callback != null) {
						callback.onCallback(infos);
					}
				} catch (Exception e) {
					res = infos;

					if (callback != null) {
						callback.onError(e);
						callback.onCallback(res);
					} else {
						throw e;
					}
				}

				return res;
			}
		};
		callableTask = SharedExecutors.fixedPool.submit(task);

		return callableTask;
	}

	/**
	 * Returns null when native code returns no JSON or the JSON is not an array. Otherwise it
	 * returns one AttachmentInfo per array element, possibly none.
	 */
	protected List<AttachmentInfo> queryAttachmentInfos(long objectId)
			throws JsonParseException {
		List<AttachmentInfo> attachments = null;
		String json = nativeQueryAttachmentInfos(getGeodatabase().getHandle(),
				tableIndex, objectId);
		if (json != null) {
			JsonParser parser = JsonGeneratorUtil.createParser(json);

			// Accepts a parser that has not yet advanced, whose current token is null, as well as
			// one already positioned on the array start.
			if ((parser.getCurrentToken() == null && parser.nextToken() == JsonToken.START_ARRAY)
					|| parser.getCurrentToken() == JsonToken.START_ARRAY) {
				attachments = new ArrayList<AttachmentInfo>();
				// Each step inside the array lands on an element's start, which
				// AttachmentInfo.fromJson consumes before the next step.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					attachments.add(AttachmentInfo.fromJson(parser));
				}
			}
		}
		return attachments;
	}

	@Override
	public String getTableName() {
		return layerServiceInfo == null ? null : layerServiceInfo.getName();
	}

	/**
	 * Joins per-feature JSON into an array, optionally wrapped as an object with a "features" key.
	 * Example: array=true with features [null, A, B] gives { "features": [A,B]}. The null is
	 * skipped, and the comma is written only before elements after the first accepted one.
	 * getSpatialReference is called once per feature, so each call makes a native lookup.
	 */
	private String featuresToJson(Feature[] features, boolean geometry,
			boolean array) {
		StringBuilder buffer = new StringBuilder();
		if (array) {
			buffer.append("{ \"features\": ");
		}
		buffer.append('[');
		boolean first = true;
		for (Feature feature : features) {
			if (feature != null) {
				if (first) {
					String json = featureToJson(feature, getSpatialReference(),
							geometry);
					if (json != null) {
						buffer.append(json);
						first = false;
					}
				} else {
					String json = featureToJson(feature, getSpatialReference(),
							geometry);
					if (json != null) {
						buffer.append(',');
						buffer.append(json);
					}
				}
			}
		}
		buffer.append(']');
		if (array) {
			buffer.append("}");
		}
		return buffer.toString();
	}

	/**
	 * Writes "attributes" only when the map is non-empty, and "geometry" only when requested and
	 * present. Both are spliced in as raw pre-built JSON, with the geometry expressed in sr. A
	 * feature with no attributes whose geometry is excluded becomes {}.
	 */
	private static String featureToJson(Feature feature, SpatialReference sr,
			boolean includeGeometry) {
		StringWriter buffer = new StringWriter();
		JsonFactory factory = new MappingJsonFactory();

		JsonGenerator generator;
		try {
			generator = factory.createJsonGenerator(buffer);

			generator.writeStartObject();

			if (!feature.getAttributes().isEmpty()) {
				Map<String, Object> attributes = feature.getAttributes();
				generator.writeFieldName("attributes");
				String json = JsonGeneratorUtil.toTypedJson(attributes);
				generator.writeRawValue(json);
			}

			if (feature.getGeometry() != null && includeGeometry) {
				generator.writeFieldName("geometry");
				String json;

				json = GeometryEngine.geometryToJson(sr, feature.getGeometry());
				generator.writeRawValue(json);
			}

			generator.writeEndObject();
			generator.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return buffer.getBuffer().toString();
	}

	/**
	 * Read from the geodatabase on every call, so once the geodatabase reports a zero handle, the
	 * guarded operations stop calling native code.
	 */
	protected long getHandle() {
		return geodatabase.getHandle();
	}

	/**
	 * Reverts all local edits of this table through native code; nothing happens when the table is
	 * unbound.
	 */
	public void clearEdits() {
		if (getHandle() != 0 && this.tableIndex != -1) {
			nativeRevertChanges(getGeodatabase().getHandle(), this.tableIndex);
		}
	}

	/**
	 * Null when the table is unbound or native code returns no JSON. Otherwise the result holds
	 * the parsed features, without entries that lack attributes.
	 */
	public List<Feature> getAddedFeatures() {
		if (getHandle() != 0 && this.tableIndex != -1) {
			String json = nativeGetInsertedRows(getHandle(), this.tableIndex,
					true, getDefaultSyncId());

			if (json != null) {
				return parseFeatures(json);
			}
		}
		return null;
	}

	public List<Feature> getDeletedFeatures() {
		if (getHandle() != 0 && this.tableIndex != -1) {
			String json = nativeGetDeletedRows(getHandle(), this.tableIndex,
					true, getDefaultSyncId());

			if (json != null) {
				return parseFeatures(json);
			}
		}
		return null;
	}

	public List<Feature> getUpdatedFeatures() {
		if (getHandle() != 0 && this.tableIndex != -1) {
			String json = nativeGetChangedRows(getHandle(), this.tableIndex,
					true, getDefaultSyncId());
			if (json != null) {
				return parseFeatures(json);
			}
		}
		return null;
	}

	public long getAddedFeaturesCount() {

		return nativeGetAddCount(getHandle(), tableIndex);
	}

	public long getUpdatedFeaturesCount() {

		return nativeGetUpdateCount(getHandle(), tableIndex);
	}

	public long getDeletedFeaturesCount() {

		return nativeGetDeleteCount(getHandle(), tableIndex);
	}

	// value passed to the native change queries for the last argument
	private long getDefaultSyncId() {

		return -1;
	}

	@Override
	public Field getField(String name) {
		return layerServiceInfo != null ? layerServiceInfo.getField(name
				.toLowerCase()) : null;
	}

	@Override
	public List<Field> getFields() {
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove fields through
		// it.
		return layerServiceInfo != null ? Arrays.asList(layerServiceInfo
				.getFields()) : null;
	}

	@Override
	public boolean hasGeometry() {
		return !nativeIsTable(getHandle(), tableIndex);
	}

	public Geodatabase getGeodatabase() {
		return geodatabase;
	}

	@Override
	public Envelope getExtent() {
		Envelope extent = null;
		if (getHandle() == 0 || tableIndex == -1) {
			return extent;
		}
		double[] coords = nativeGetExtent(getHandle(), tableIndex);
		// Anything other than exactly four values yields null. The values go to the Envelope
		// constructor in its xmin, ymin, xmax, ymax order.
		if (coords == null || coords.length != 4) {
			return extent;
		}
		extent = new Envelope(coords[0], coords[1], coords[2], coords[3]);
		return extent;
	}

	@Override
	public Future<FeatureResult> queryFeatures(final QueryParameters queryArgs,
			final CallbackListener<FeatureResult> callback) {
		// Runs on the calling thread and rewrites the caller's own QueryParameters before the task
		// is submitted.
		checkOutFields(queryArgs);
		return SharedExecutors.fixedPool.submit(new Callable<FeatureResult>() {
			@Override
			public FeatureResult call() throws InterruptedException {
				return queryFeaturesTask();
			}
			public FeatureResult  queryFeaturesTask() throws InterruptedException {
				FeatureResult res = null;
				try {
					// A task interrupted before it starts fails with InterruptedException instead
					// of querying.
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();
					res = GeodatabaseFeatureTable.this.queryFeaturesInner(queryArgs);
				} catch (final Exception e) {
					// On failure the callback gets onError, and the finally block then calls
					// onCallback(null). The exception is rethrown, so the Future fails as well.
					if (callback != null)
						callback.onError(e);
					throw e;
				} finally {
					if (callback != null)
						callback.onCallback(res);
				}
				return res;
			}
		});
	}

	/**
	 * Statistics requests go to the native aggregate query and come back fully parsed. Other
	 * requests return only ids and build a lazy result.
	 */
	protected FeatureResult queryFeaturesInner(QueryParameters queryArgs) {
		FeatureResult result = null;
		if (isAggregateQuery(queryArgs)) {
			result = queryAggregate(queryArgs);
		} else {
			result = queryByIds(queryArgs);
		}
		return result;
	}

	protected boolean isAggregateQuery(QueryParameters queryArgs) {
		return (queryArgs != null && queryArgs.getOutStatistics() != null && queryArgs
				.getOutStatistics().length > 0);
	}

	/**
	 * The result is parsed straight from the native JSON and is not backed by row ids, unlike
	 * queryByIds.
	 */
	private FeatureResult queryAggregate(QueryParameters queryArgs) {
		FeatureResult featureSet = null;

		String queryString = queryArgs.toJSON();
		String agg = LocalGDBUtil.nativeQueryAggregate(getHandle(), tableIndex,
				queryString);

		featureSet = FeatureResultParser.parseJsonString(agg);

		return featureSet;
	}

	private FeatureResult queryByIds(QueryParameters queryArgs) {

		long[] ids = LocalGDBUtil.nativeQueryIds(getHandle(), tableIndex,
				queryArgs.toJSON());

		// Narrows the schema fields to the requested out fields; the iterator later fetches only
		// those.
		List<Field> fields = selectFields(queryArgs.getOutFields());

		return new GeodatabaseFeatureResult(this, ids,
				queryArgs.getOutSpatialReference(), getDisplayField(),
				getObjectIdField(), fields);
	}

	/**
	 * Matching is exact and case-sensitive. Example: outFields ["NAME", "OBJECTID"] keeps only
	 * schema fields named exactly that. A null or empty list, or one containing "*", returns every
	 * field, and a null or empty schema field list is returned as is.
	 */
	private List<Field> selectFields(String[] outFields) {
		List<Field> all = getFields();
		List<Field> selected = null;
		if (all == null || all.isEmpty() || outFields == null
				|| outFields.length == 0) {
			selected = all;
		} else {
			List<String> fieldNames = Arrays.asList(outFields);
			if (fieldNames.contains("*")) {
				selected = all;
			} else {
				selected = new ArrayList<Field>();
				for (Field field : all) {
					if (fieldNames.contains(field.getName())) {
						selected.add(field);
					}
				}
			}
		}
		return selected;
	}

	/**
	 * Normalizes out fields in place. Names are trimmed, and the object id field is appended
	 * unless it or "*" is already present. Example: [" NAME "] becomes ["NAME", <object id
	 * field>]. A null or empty list becomes ["*"], and null parameters are left alone.
	 */
	protected void checkOutFields(QueryParameters queryArgs) {
		if (queryArgs != null) {
			String[] outFields = queryArgs.getOutFields();
			if (outFields != null && outFields.length != 0) {
				List<String> fields = new ArrayList<String>();
				for (String f : outFields) {
					f = f.trim();
					fields.add(f);
				}
				String oid = getObjectIdField();
				if (StringUtil.isNotEmpty(oid)) {
					if (!fields.contains(oid) && !fields.contains("*")) {
						fields.add(oid);
					}
				}
				queryArgs.setOutFields(fields.toArray(new String[0]));
			} else {
				queryArgs.setOutFields(new String[] { "*" });
			}
		}
	}

	@Override
	public Future<long[]> queryIds(final QueryParameters queryArgs,
			final CallbackListener<long[]> callback) {

		// Unlike queryFeatures, the out fields are not adjusted. The task checks for interruption,
		// reports errors to onError, always calls onCallback (with null on failure) and rethrows
		// so the Future fails.
		return SharedExecutors.fixedPool.submit(new Callable<long[]>() {
			@Override
			public long[] call() throws InterruptedException {
				return queryIdsTask();
			}

			public long[] queryIdsTask() throws InterruptedException {
				long[] objectIds = null;

				try {
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedException();

					objectIds = LocalGDBUtil.nativeQueryIds(getHandle(),
							GeodatabaseFeatureTable.this.tableIndex,
							queryArgs.toJSON());
				} catch (Exception e) {
					if (callback != null)
						callback.onError(e);
					throw e;
				} finally {
					if (callback != null)
						callback.onCallback(objectIds);
				}

				return objectIds;
			}

		});
	}

	public Future<Map<Long, FeatureResult>> queryRelated(
			final RelatedQueryParameters relatedQueryArgs,
			final CallbackListener<Map<Long, FeatureResult>> callback) {

		return SharedExecutors.fixedPool
				.submit(new Callable<Map<Long, FeatureResult>>() {
					@Override
					public Map<Long, FeatureResult> call() {
						return queryRelatedTask();
					}

					public Map<Long, FeatureResult> queryRelatedTask() {
						Map<Long, FeatureResult> relatedItemsMap = null;

						try {
							relatedItemsMap = queryRelatedLocal(relatedQueryArgs);
						} catch (Exception e) {
							// The empty map is set before rethrowing, so the finally block hands
							// the callback an empty map rather than null after onError.
							relatedItemsMap = Collections.emptyMap();
							if (callback != null)
								callback.onError(e);
							throw e;
						} finally {
							if (callback != null)
								callback.onCallback(relatedItemsMap);
						}

						return relatedItemsMap;
					}
				});
	}

	/**
	 * Linear search by id; null when there is no relationship list or no match.
	 */
	protected Relationship getRelationship(int relationshipId) {
		if (getRelationships() != null) {
			for (Relationship r : getRelationships()) {
				if (r.getId() == relationshipId) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * The relationship must be listed for this table, or a RuntimeException is thrown. Its related
	 * table supplies the display field, object id field and fields for each group's lazy result.
	 * If the native JSON is not an object, parsing yields null, which becomes an empty map.
	 */
	protected Map<Long, FeatureResult> queryRelatedLocal(
			RelatedQueryParameters relatedQueryArgs) {
		Relationship r = getRelationship(relatedQueryArgs.getRelationshipId());
		if (r == null) {
			throw new RuntimeException("Relationship ID does not exist.");
		}
		String relationships = LocalGDBUtil.nativeRelatedQueryIds(getHandle(),
				tableIndex, relatedQueryArgs.toJSON());
		Map<Long, FeatureResult> relatedRecords = parseRelatedResults(
				relationships, r.getRelatedTable(),
				relatedQueryArgs.getOutSpatialReference());

		return relatedRecords != null ? relatedRecords
				: Collections.<Long, FeatureResult> emptyMap();
	}

	@Override
	public String toString() {
		return "GeodatabaseFeatureTable [Name=" + getTableName() + ", ID="
				+ getFeatureServiceLayerId() + ", geodatabase=" + geodatabase
				+ "]";
	}

	/**
	 * Identity is the geodatabase plus the table index, matching equals, so two wrappers of the
	 * same table hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((geodatabase == null) ? 0 : geodatabase.hashCode());
		result = prime * result + tableIndex;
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
		GeodatabaseFeatureTable other = (GeodatabaseFeatureTable) obj;
		if (geodatabase == null) {
			if (other.geodatabase != null)
				return false;
		} else if (!geodatabase.equals(other.geodatabase))
			return false;
		if (tableIndex != other.tableIndex)
			return false;
		return true;
	}

	public LayerServiceInfo getLayerServiceInfo() {
		return layerServiceInfo;
	}

	/**
	 * Returns null when the schema has no drawing info or no renderer; otherwise the renderer
	 * picks the symbol for this feature.
	 */
	Symbol getSymbol(Feature feature) {
		Symbol symbol = null;
		DrawingInfo info = layerServiceInfo.getDrawingInfo();
		if (info != null) {
			Renderer renderer = info.getRenderer();
			if (renderer != null) {
				symbol = renderer.getSymbol(feature);
			}
		}
		return symbol;
	}

	/**
	 * Returns null when the JSON does not start with an object. Otherwise it collects every entry
	 * of the "features" array that parseFeature turns into a feature; entries without attributes
	 * are dropped.
	 */
	private List<Feature> parseFeatures(String jsonString) {
		List<Feature> features = new ArrayList<Feature>();
		try {
			JsonParser parser = JsonGeneratorUtil.createParser(jsonString);

			if (!JsonGeneratorUtil.isObjectStart(parser)) {
				return null;
			}

			while (parser.getCurrentToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				parser.nextToken();

				// field names from the parser are interned, so identity comparison is used
				if ("features" == key
						&& parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						Feature feat = parseFeature(parser);
						if (feat != null) {
							features.add(feat);
						}
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return features;
	}

	/**
	 * Expects the parser on an object start and returns null otherwise. Keys other than geometry
	 * and attributes are skipped along with their children. A feature is built only when
	 * attributes were present, since its object id comes from them.
	 */
	private Feature parseFeature(JsonParser parser) {
		Feature feat = null;
		if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
			Map<String, Object> attr = null;
			Geometry geom = null;

			try {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String key = parser.getCurrentName();
					parser.nextToken();

					if ("geometry".equals(key)) {
						geom = JsonGeneratorUtil.readGeometry(parser);
					} else if ("attributes".equals(key)) {
						attr = JsonGeneratorUtil.readTypedMap(parser);
					} else {
						parser.skipChildren();
					}
				}

				if (attr != null) {
					String oid = getObjectIdField();
					Object objectId = attr.get(oid);
					long objectid = -1;
					if (objectId != null) {
						// The object id is accepted as an Integer or a Long. Any other type, or a
						// missing or null value, leaves the id at -1.
						if (objectId instanceof Integer) {
							objectid = (Integer) objectId;
						} else if (objectId instanceof Long) {
							objectid = (Long) objectId;
						}
					}

					feat = new GeodatabaseFeature(objectid, attr, geom, this);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return feat;
	}

	/**
	 * Reads {"relatedRecordGroups":[{"objectId":5,"relatedRecords":[7,9]}]} into a map from 5 to a
	 * lazy result over related rows 7 and 9, read from relatedTable in outSR. Related ids are read
	 * directly as longs. Any parse failure is rethrown unchecked.
	 */
	private Map<Long, FeatureResult> parseRelatedResults(String json,
			GeodatabaseFeatureTable relatedTable, SpatialReference outSR) {
		Map<Long, FeatureResult> relatedItemsMap = new HashMap<Long, FeatureResult>();
		try {
			JsonParser parser = JsonGeneratorUtil.createParser(json);
			if (!JsonGeneratorUtil.isObjectStart(parser)) {
				return null;
			}

			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String key = parser.getCurrentName();
				parser.nextToken();

				if ("relatedRecordGroups".equals(key)) {

					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							Long objectId = -1L;
							List<Long> relatedOids = new ArrayList<Long>();

							while (parser.nextToken() != JsonToken.END_OBJECT) {
								key = parser.getCurrentName();
								parser.nextToken();
								if ("objectId".equals(key)) {
									objectId = parser.getLongValue();
								} else if ("relatedRecords".equals(key)) {
									if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
										while (parser.nextToken() != JsonToken.END_ARRAY) {
											relatedOids.add(parser
													.getLongValue());
										}
									} else {

										// A non-array relatedRecords value is skipped, so the
										// group keeps an empty id list.
										parser.skipChildren();
									}
								}
							}

							// A group without an objectId still holds -1 and is not put in the
							// map.
							if (objectId != -1) {
								long[] relatedOidsArray = new long[relatedOids
										.size()];
								int k = 0;
								for (Long id : relatedOids) {
									relatedOidsArray[k] = id;
									++k;
								}
								FeatureResult result = new GeodatabaseFeatureResult(
										relatedTable, relatedOidsArray, outSR,
										relatedTable.getDisplayField(),
										relatedTable.getObjectIdField(),
										relatedTable.getFields());
								relatedItemsMap.put(objectId, result);
							}
						}
					} else {

						parser.skipChildren();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return relatedItemsMap;
	}

	/**
	 * Called before each geometry write so that a table whose schema forbids geometry updates
	 * fails with a TableException before any native call.
	 */
	protected void testAllowGeometryUpdates() throws TableException {
		if (!isAllowGeometryUpdates()) {
			throw new TableException(geometryUpdateError);
		}
	}
}
