/*
 * Exposes one table of an open Geopackage as a FeatureTable, delegating every read, write and
 * query to native calls that take the parent's handle and the table index resolved once in the
 * constructor. Edits serialise features to a JSON "features" container through toJson and
 * featureToJson; geometry updates go separately as Esri shape bytes. Queries run on the shared
 * executor pool and return a GeopackageFeatureResult holding only object ids. Each iterator over
 * that result fetches features one by one through getFeature, projecting them from the fixed WGS84
 * reference. Most methods return null, -1, an empty value or do nothing when the parent handle is
 * 0.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.f.FeatureResultParser;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a feature table within an Geopackage file.
 */
public final class GeopackageFeatureTable extends FeatureTable
{
	/**
	 * Walks a list of object ids lazily, loading one feature per next() call through the owning
	 * table's getFeature with the requested output spatial reference.
	 */
	class GeopackageFeatureIterator implements Iterator<Object>
	{
		private long[] featureIds;
		/**
		 * Index of the next id to load; it advances only after getFeature returns, so a failed
		 * load leaves it in place.
		 */
		AtomicInteger position = new AtomicInteger(0);
		GeopackageFeatureTable table;
		SpatialReference spatialReference;

		public GeopackageFeatureIterator(final GeopackageFeatureTable intable, final long[] oids, final SpatialReference spatialRef)
		{
			if (intable == null)
			{
				throw new RuntimeException("table cannot be null");
			}
			if (oids == null)
			{
				throw new RuntimeException("oids cannot be null");
			}
			// ensure that the oids exist in the database
			featureIds = nativeCheckIDs(getHandle(), intable.tableIndex, oids);
			this.table = intable;
			this.spatialReference = spatialRef;
		}

		public int featureCount()
		{
			return featureIds.length;
		}

		@Override
		public boolean hasNext()
		{
			return position.get() < featureCount();
		}

		/**
		 * Reading past the end indexes featureIds out of range, and that is reported as
		 * NoSuchElementException as the Iterator contract requires.
		 */
		public Feature nextFeature()
		{
			try
			{
				Feature f = this.table.getFeature(featureIds[position.get()], this.spatialReference);
				position.incrementAndGet();
				return f;
			}
			catch (final ArrayIndexOutOfBoundsException e)
			{
				throw new NoSuchElementException();
			}
		}

		@Override
		public Object next()
		{
			return nextFeature();
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Result set that stores only ids and the output reference; features are loaded when it is
	 * iterated, not when it is built.
	 */
	class GeopackageFeatureResult extends FeatureResult
	{

		GeopackageFeatureResult(GeopackageFeatureTable table, long[] oids,
				SpatialReference outSpatialReference, String displayNameField,
				String objectIdFieldName, List<Field> fields)
		{
			// A null id array becomes an empty one, so featureCount returns 0 instead of failing.
			this.objectIds = (oids == null) ? new long[0] : oids;
			this.outSpatialReference = outSpatialReference;
			this.table = table;
			this.setDisplayFieldName(displayNameField);
			this.setObjectIdFieldName(objectIdFieldName);
			this.setFields(fields);
		}

		long[] objectIds = null;
		SpatialReference outSpatialReference = null;
		GeopackageFeatureTable table = null;

		@Override
		public Iterator<Object> iterator()
		{
			// Every call builds a new iterator starting at position 0 and re-runs the id check, so
			// the result can be iterated more than once.
			return new GeopackageFeatureIterator(table, objectIds, outSpatialReference);
		}

		@Override
		public long featureCount()
		{
			// Counts the ids as given, without the check the iterator applies.
			return objectIds.length;
		}
	}

	private static final String notSupportedMessage = "Not supported yet.";

	/**
	 * Position of this table inside the geopackage as reported natively; -1 means not found, which
	 * the constructor rejects.
	 */
	private int tableIndex = -1;
	private List<Field> fields = null;
	private final String tableName;
	private final Geopackage geopackage;
	/**
	 * Fixed to WGS84; getFeature projects from it and featureToJson writes geometry in it.
	 */
	private final SpatialReference spatialReference =
			SpatialReference.create(SpatialReference.WKID_WGS84);

	/**
	 * Resolves the table index by name once; the name and parent are stored only after the lookup
	 * succeeds.
	 */
	GeopackageFeatureTable(String tableName, Geopackage parent)
	{
		if(parent == null || parent.getHandle() == 0)
		{
			throw new NullPointerException("Input geopackage is not valid.");
		}
		tableIndex = nativeGetTableIndex(parent.getHandle(), tableName);
		if(tableIndex == -1)
		{
			throw new IllegalArgumentException("Input table name is not valid.");
		}
		this.tableName = tableName;
		this.geopackage = parent;
	}
	
	public GeopackageFeature createNewFeature() throws TableException
	{
		return new GeopackageFeature(null, null, this);
	}

	public GeopackageFeature createNewFeature(Map<String, Object> attributes,
			Geometry geometry) throws TableException
			{
		return new GeopackageFeature(attributes, geometry, this);
			}

	protected int getTableIndex()
	{
		return tableIndex;
	}

    protected long getHandle()
    {
    	return geopackage.getHandle();
    }
	
    @Override
	public long addFeature(Feature featureToAdd)
    {
        // -1 is returned when the parent is closed (handle 0), the feature is null, or the native
        // insert returns no ids.
        long featureId = -1;

        if (getHandle() == 0 || featureToAdd == null)
            return featureId;

        String json = null;
        try
        {
            // Sends geometry and wraps the single feature in the "features" container expected by
            // nativeAddFeature.
            json = toJson(new Feature[] { featureToAdd }, true, true);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        long[] ids = nativeAddFeature(getHandle(), this.tableIndex, json);
        if (ids != null)
        {
            // Only the first id is taken, since one feature was sent.
            featureId = ids[0];
        }

        return featureId;
    }

    @Override
	public long[] addFeatures(List<Feature> features)
    {
        long[] ids = null;

        if (getHandle() == 0)
            return ids;

        String json = null;
        try
        {
            // Null entries in the list are skipped by toJson, so the returned id array may be
            // shorter than the input list.
            json = toJson(features.toArray(new Feature[0]), true, true);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        ids = nativeAddFeature(getHandle(), this.tableIndex, json);

        return ids;
    }

    @Override
	public void deleteFeature(long oid)
    {
        if (getHandle() != 0)
            nativeDeleteRows(getHandle(), this.tableIndex, new long[] { oid });
    }

    @Override
	public void deleteFeatures(long[] oids)
    {
        if (getHandle() != 0)
            nativeDeleteRows(getHandle(), this.tableIndex, oids);
    }

    public void updateFeature(long oid, Map<String, Object> updatedAttributes) throws TableException
    {
        // The three overloads wrap the given parts in a GeopackageFeature and reuse the Feature
        // overload; a null part is simply not sent.
        updateFeature(oid, new GeopackageFeature(updatedAttributes, null, this));
    }

    public void updateFeature(long oid, Geometry updatedGeometry) throws TableException
    {
        updateFeature(oid, new GeopackageFeature(null, updatedGeometry, this));
    }

    public void updateFeature(long oid, Map<String, Object> updatedAttributes, Geometry updatedGeometry) throws TableException
    {
        updateFeature(oid, new GeopackageFeature(updatedAttributes, updatedGeometry, this));
    }

    @Override
	public void updateFeature(long oid, Feature featureToUpdate)
    {
        if (getHandle() == 0)
            return;

        // if geometry, then just replace the current geometry with new one.
        if (featureToUpdate.getGeometry() != null)
        {
            nativeUpdateGeometry(getHandle(), this.tableIndex, oid, GeometryEngine.geometryToEsriShape(featureToUpdate
                .getGeometry()));
        }

        // if attributes, then just replace the existing attributes.
        String json = null;
        try
        {
            // sendGeometry is false because the geometry was already written above; attributes are
            // then written even when the map is empty.
            json = toJson(new Feature[] { featureToUpdate }, false, true);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        nativeUpdateAttributes(getHandle(), this.tableIndex, oid, json);
    }

    @Override
	public void updateFeatures(long[] oids, List<Feature> featuresToUpdate)
    {
        if (getHandle() == 0)
            return;

        // Pairs oids[i] with featuresToUpdate.get(i), so the list must hold at least as many
        // features as there are ids.
        for (int i = 0; i != oids.length; i++)
        {
            // if geometry, then just replace the current geometry with new one.
            Geometry geometry = featuresToUpdate.get(i).getGeometry();
            if (geometry != null)
            {
                nativeUpdateGeometry(getHandle(), this.tableIndex, oids[i], GeometryEngine.geometryToEsriShape(geometry));
            }

            String json = null;
            try
            {
                json = toJson(new Feature[] { featuresToUpdate.get(i) }, false, true);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            nativeUpdateAttributes(getHandle(), this.tableIndex, oids[i], json);
        }
    }

    @Override
	public Feature getFeature(long oid)
    {
        return getFeature(oid, null);
    }

    /**
     * Builds a feature from two native reads: geometry as Esri shape bytes and attributes as typed
     * JSON.
     */
    public Feature getFeature(long oid, SpatialReference outSR)
    {
        Feature feature = null;

        if (getHandle() == 0)
        	return feature;

    	byte[] shape = nativeGetGeometry(getHandle(), this.tableIndex, oid);
        Geometry geometry = null;
        if (shape != null)
        {
            // convert shape to geometry and project to destination spatial reference (if required)
            geometry = GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
            if (outSR != null)
                geometry = GeometryEngine.project(geometry, getSpatialReference(), outSR);
        }

        Map<String, Object> attrs = JsonGeneratorUtil.readTypedMapFromString(nativeGetAttributes(getHandle(), this.tableIndex, oid));

    	// A feature is returned only when it has attributes or geometry; otherwise the result is
    	// null.
    	if(!attrs.isEmpty() || geometry != null)
    	{
    		feature = new GeopackageFeature(oid, attrs, geometry, this);
    	}
        
        return feature;
    }

    public boolean checkFeatureExists(long oid)
    {
        long oids[] = { oid };
        // Existence is judged by the checked id list inside the iterator, so no feature is loaded.
        return getFeatures(oids).iterator().hasNext();
    }

    @Override
	public FeatureResult getFeatures(long[] oids)
    {
        // Output reference is null, so features from this result are not projected.
        return (getHandle() != 0) ? new GeopackageFeatureResult(this, oids, null, getDisplayFieldName(), getObjectIdField(), getFields()) : null;
    }

    @Override
	public String getCopyright()
    {
        return null;
    }

	public Geometry.Type getGeometryType()
    {
        // Maps the native geometry type name to Geometry.Type; a closed parent gives UNKNOWN.
        return (getHandle() == 0) ? Geometry.Type.UNKNOWN : JsonGeneratorUtil.geometryTypeFromName(nativeGetGeometryType(
                getHandle(), this.tableIndex));
    }

    @Override
	public long getNumberOfFeatures()
    {
        return (getHandle() == 0) ? -1 : nativeGetRowCount(getHandle(), this.tableIndex);
    }

	public String getObjectIdField()
    {
        return (getHandle() == 0) ? null : nativeGetRowId(getHandle(), this.tableIndex);
    }

    @Override
	public boolean hasGeometry()
    {
        return true;
    }

    @Override
	public SpatialReference getSpatialReference()
    {
    	return spatialReference;
    }

    @Override
	public boolean isEditable()
    {
        // A table is editable only when its geometry type resolves to something other than
        // UNKNOWN, so a closed parent makes it read-only.
        Geometry.Type geometryType = getGeometryType();

        return (geometryType != null) && (geometryType != Geometry.Type.UNKNOWN);
    }

    @Override
	public String getTableName()
    {
        return tableName;
    }

    public Geopackage getGeopackage()
    {
        return geopackage;
    }
    
    @Override
	public Field getField(String name)
    {
    	// Name matching ignores case and returns the first field that matches, in field-list
    	// order.
    	if (getHandle() != 0)
        {
            List<Field> fields = getFields();
            for(Field field:fields)
            {
            	if(field.getName().equalsIgnoreCase(name))
            		return field;
            }
        }
    	return null;
    }

    /**
     * Fields are read from native JSON on the first call and cached in this.fields; later calls
     * return the cached list.
     */
    @Override
	public List<Field> getFields(){

    	List<Field> resultList = Collections.emptyList();
    	
        // A closed parent gives an empty list without touching the cache.
        if (getHandle() == 0){
        	resultList = Collections.emptyList();
        }
        else if(fields != null)
        {
        	resultList = fields;
        }
        else
        {
            String json;
            try
            {
                json = nativeGetFields(getHandle(), this.tableIndex);
                if (json != null)
                    this.fields = Field.fromJson(json);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            resultList = this.fields;
        }

        return resultList;
    }
    
    /**
     * Builds a JSON array of the non-null features, optionally wrapped in an object; for two
     * features with addContainer true the output is { "features": [f1,f2]}.
     */
    final protected String toJson(Feature[] featuresToAdd, boolean sendGeometry, boolean addContainer)
    {
        StringBuilder sb = new StringBuilder();
        if (addContainer)
            sb.append("{ \"features\": ");

        sb.append('[');
        boolean first = true;
        for (Feature feature : featuresToAdd)
        {
            if (feature == null)
                continue;
            // The first flag puts a comma before every element except the first one actually
            // written.
            if (first)
            {
                String featureJson = featureToJson(feature, getSpatialReference(), sendGeometry);
                if (featureJson != null)
                {
                    sb.append(featureJson);
                    first = false;
                }
            }
            else
            {
                String featureJson = featureToJson(feature, getSpatialReference(), sendGeometry);
                if (featureJson != null)
                {
                    sb.append(',');
                    sb.append(featureJson);
                }
            }
        }
        sb.append(']');
        
        if (addContainer)
            sb.append("}");

        return sb.toString();
    }

    /**
     * Writes one feature as an object with an "attributes" member when attributes exist and a
     * "geometry" member when geometry exists and sendGeoemtry is true.
     */
    private static String featureToJson(Feature feature, SpatialReference sr, boolean sendGeoemtry)
    {
        java.io.StringWriter writer = new java.io.StringWriter();
        org.codehaus.jackson.JsonFactory factory = new org.codehaus.jackson.map.MappingJsonFactory();
        try
        {
            org.codehaus.jackson.JsonGenerator jsonGenerator = factory.createJsonGenerator(writer);
            jsonGenerator.writeStartObject();
            if (!feature.getAttributes().isEmpty())
            {
                Map<String, Object> attributes = feature.getAttributes();
                jsonGenerator.writeFieldName("attributes");
                // The typed attribute JSON is inserted raw so its structure is kept as produced by
                // JsonGeneratorUtil.
                jsonGenerator.writeRawValue(JsonGeneratorUtil.toTypedJson(attributes));
            }
            if ((feature.getGeometry() != null) && sendGeoemtry)
            {
                jsonGenerator.writeFieldName("geometry");
                // Geometry is written with the supplied spatial reference, which callers pass as
                // the table's WGS84 reference.
                String json = GeometryEngine.geometryToJson(sr, feature.getGeometry());
                jsonGenerator.writeRawValue(json);
            }

            jsonGenerator.writeEndObject();
            jsonGenerator.close();
        }
        catch (java.io.IOException e1)
        {
            throw new RuntimeException(e1);
        }
        return writer.getBuffer().toString();
    }

    String getDisplayFieldName()
    {
    	return "";
    }

    @Override
	public Envelope getExtent()
    {
    	Envelope env = null;
    	if(getHandle() != 0)
    	{
    		double[] extent = nativeGetExtent(getHandle(), tableIndex);
    		// Only a four-value array is accepted; the values are passed in order to the
    		// four-argument Envelope constructor, otherwise null is returned.
    		if(extent != null && extent.length == 4)
    			env = new Envelope(extent[0], extent[1], extent[2], extent[3]);
    	}
    	return env;
    }
    

    @Override
	public Future<FeatureResult> queryFeatures(
			final QueryParameters queryParameters,
			final CallbackListener<FeatureResult> callback)
	{
		// delegate to a threadpool
		return SharedExecutors.getPool().submit(
				new Callable<FeatureResult>()
				{
					@Override
					public FeatureResult call()
					{

						// If this is a statistics query, call queryStatistics and bypass the rest of this method
						if ((queryParameters.getOutStatistics() != null)
								&& (queryParameters.getOutStatistics().length > 0))
						{
							return queryStatistics(queryParameters, callback);
						}

						return queryFeatureList(queryParameters, callback);
					}
				});

	}

    private FeatureResult queryStatistics(
    		final QueryParameters queryParameters,
    		final CallbackListener<FeatureResult> callback)
    {
        FeatureResult res = null;

        try
        {
            // The query parameters are serialised to JSON and evaluated natively; the response is
            // parsed as a feature result.
            final String responseStr = LocalGDBUtil.nativeQueryAggregateTableIdx(this.getHandle(), this.tableIndex, queryParameters.toJSON());

            res = FeatureResultParser.parseJsonString(responseStr);
        }
        catch (Exception e)
        {
            // With a callback, a failure is reported through onError and then onCallback still
            // runs in finally with a null result; without a callback the failure is rethrown.
            if (callback != null)
                callback.onError(e);
            else
            {
                throw new RuntimeException(e);
            }
        }
        finally
        {
            if (callback != null)
                callback.onCallback(res);
        }

    	return res;
    }

    @Override
	public Future<long[]> queryIds(
			final QueryParameters queryParameters,
			final CallbackListener<long[]> callback)
	{
        // delegate to a threadpool
		return SharedExecutors.getPool().submit(
				new Callable<long[]>()
				{

					@Override
					public long[] call()
					{
						long[] res = null;
						try
						{

							// Same error handling as queryStatistics: onError then
							// onCallback(null) with a callback, a rethrown RuntimeException
							// without one.
							res = LocalGDBUtil.nativeQueryIdsTableIdx(
									GeopackageFeatureTable.this.getHandle(),
									GeopackageFeatureTable.this.tableIndex,
									queryParameters.toJSON());

						}
                        catch (Exception e)
                        {
                            if (callback != null)
                                callback.onError(e);
                            else
                            {
                                throw new RuntimeException(e);
                            }
                        }
                        finally
                        {
                            if (callback != null)
                                callback.onCallback(res);
                        }
                        return res;
					}
				});

	}

    private FeatureResult queryFeatureList(
    		final QueryParameters queryParameters,
    		final CallbackListener<FeatureResult> callback)
    {
        GeopackageFeatureResult result = null;
        try
        {
            // Only matching ids are fetched here; features are loaded later when the result is
            // iterated.
            long[] oids = LocalGDBUtil.nativeQueryIdsTableIdx(this.getHandle(),
            		this.tableIndex,
            		queryParameters
            		.toJSON());

            // Features are projected to the query's output reference when iterated; the field list
            // is passed as null.
            result = new GeopackageFeatureResult(this, oids,
            		queryParameters.getOutSpatialReference(),
            		this.getDisplayFieldName(),
            		this.getObjectIdField(),
            		null);
        }
        catch (Exception e)
        {
            if (callback != null)
                callback.onError(e);
            else
            {
                throw new RuntimeException(e);
            }
        }
        finally
        {
            if (callback != null)
                callback.onCallback(result);
        }

        return result;
    }

    @Override
	public String toString()
    {
        return "GeopackageFeatureTable [Name=" + getTableName() + ", geopackage="
                + geopackage + "]";
    }

    /**
     * Uses the parent geopackage and table index, matching equals; for a parent hash h and index 3
     * the result is 31 * (31 + h) + 3.
     */
    @Override
	public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((geopackage == null) ? 0 : geopackage.hashCode());
        result = prime * result + this.tableIndex;
        return result;
    }

    /**
     * Two tables are equal when they share an equal parent geopackage and the same table index;
     * the table name is not compared.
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
        GeopackageFeatureTable other = (GeopackageFeatureTable) obj;
        if (geopackage == null)
        {
            if (other.geopackage != null)
                return false;
        }
        else if (!geopackage.equals(other.geopackage))
            return false;
        if (this.tableIndex != other.tableIndex)
            return false;
        return true;
    }
    
	/**
	 * Native entry points take the geopackage handle and the table index resolved in the
	 * constructor.
	 */
	final native int nativeGetTableIndex(long handle, String tableName);
	final native String nativeGetSchema(long geopackageHandle, int tableIndex);
	final native boolean nativeIsTable(long geopackageHandle, int tableIndex);

    final native boolean nativeAttachmentsEnabled(long geopackageHandle, int tableIndex);

    final native String nativeQueryAttachmentInfos(long geopackageHandle, int tableIndex, long objectId);

    final native byte[] nativeRetrieveAttachment(long geopackageHandle, int tableIndex, long attachmentId, long attachmentManagerHandle);

    final native long nativeAddAttachment(long geopackageHandle, int tableIndex, long objectId, String url,
            String fileName, String contentType);

    final native void nativeUpdateAttachment(long geopackageHandle, int tableIndex, long objectId, long attachmentId ,
            String newUrl, String newFileName, String newContentType);

    final native void nativeDeleteAttachment(long geopackageHandle, int tableIndex, long globalId,
            long attachmentId);
    
	final native String nativeGetFields(long handle, int tableIndex);

	final native String nativeGetRowId(long handle, int tableIndex);

	final native long nativeGetRowCount(long handle, int tableIndex);
	
	final native void nativeDeleteRows(long handle, int tableIndex,
			            final long[] rowIds);

	final native long[] nativeAddFeature(final long handle,
	        final int tableIndex, final String jsonFeatures);
	
	final native byte[] nativeGetGeometry(final long handle,
	        final int tableIndex, final long objectId);
	
	final native String nativeGetAttributes(final long handle,
	        final int tableIndex, final long objectId);
	
	final native void nativeUpdateAttributes(final long handle,
	        final int tableIndex, final long objectId, String jsonFeatures);
	
	final native double[] nativeGetExtent(long handle, int tableIndex);
	
    final native long[] nativeCheckIDs(long handle, int tableIndex,
            final long[] rowIds);

    final native void nativeUpdateGeometry(final long handle, final int tableIndex,
            final long rowId, final byte[] geometry);
    
    final native int nativeGetSpatialReference(final long handle, final int tableIndex);
    
    final native String nativeGetGeometryType(final long handle, final int tableIndex);
    
    // editing
    final native long nativeGetUpdateCount(long nativeHandle, int tableIndex);

    final native long nativeGetAddCount(long nativeHandle, int tableIndex);

    final native long nativeGetDeleteCount(long nativeHandle, int tableIndex);

    final native String nativeGetGlobalId(long nativeHandle, int tableIndex);

	final native String nativeGetInsertedRows(long nativeHandle, int tableIndex, boolean includeGeometry,
                                              long changesHasVerId);

	final native String nativeGetDeletedRows(long nativeHandle, int tableIndex, boolean includeGeometry,
                                             long changesHasVerId);

	final native String nativeGetChangedRows(long nativeHandle, int tableIndex, boolean includeGeometry,
                                             long changesHasVerId);
}
