/*
 * A read-only feature table over one shapefile, opened through Geodatabase, whose native handle is
 * passed to the native methods for row count, fields, geometry, attributes, extent and queries.
 * Every edit method throws UnsupportedOperationException. Features are loaded lazily: getFeatures
 * and id queries return an IdFeatureResult holding only object ids, and its FeatureIterator calls
 * getFeature(oid, sr) for each id as iteration advances. queryFeatures and queryIds run on a
 * shared fixed thread pool and deliver their result both through the returned Future and an
 * optional listener. A handle of 0 makes several accessors return empty, null or -1 values instead
 * of calling native code.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Geometry.Type;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.f.FeatureResultParser;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.RuntimeInitializer;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.query.QueryParameters;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * A read-only feature table backed by a shapefile.
 * 
 */
public final class ShapefileFeatureTable extends FeatureTable {

    private final static String UNSUPPORTED_MESSAGE = "Shapefile editing is not supported";

    static {
        // Runs once when the class loads, so the runtime is initialized before any constructor
        // reaches the native methods below.
        RuntimeInitializer.getInstance().initialize();
    }

    /**
     * Owns the native handle that getHandle exposes; dispose releases it.
     */
    private final Geodatabase geodatabase;

    /**
     * Read once in the constructor; getFeature uses it as the source reference when projecting
     * geometries.
     */
    private SpatialReference spatialReference;

    /**
     * Cache filled on the first successful getFields call; it stays null while the native side
     * returns no field JSON.
     */
    private List<Field> fields;

    /**
     * Instantiates a new ShapefileFeatureTable
     * 
     * @param fileNameFullPath
     *            The full path to the feature table file (including file name).
     */
    public ShapefileFeatureTable(final String fileNameFullPath) throws FileNotFoundException {
        if (fileNameFullPath == null) {
            throw new NullPointerException("Path cannot be null.");
        }
        geodatabase = Geodatabase.openShapefile(fileNameFullPath);
        // The native side reports the spatial reference as an integer identifier, which
        // SpatialReference.create turns into an object.
        spatialReference = SpatialReference.create(nativeGetSpatialReference(getHandle()));
    }

    @Override
    public final long addFeature(Feature feature) {
        // The table is read-only, so add, delete, update and iterator removal all throw with the
        // same message.
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public final long[] addFeatures(List<Feature> features) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public final void deleteFeature(long oid) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public final void deleteFeatures(long[] oids) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public final Feature getFeature(long oid) {

        // Passing a null reference skips projection, so the geometry stays in the table's own
        // spatial reference.
        return getFeature(oid, null);
    }

    /**
     * Get a feature from shape file with spatial reference specified.
     * 
     * @param oid    The object Id of a certain feature record.
     * @param spatialReference    Spatial reference of the feature will be returned.
     * @return the feature, or null if it has neither attributes nor geometry
     */
    public final Feature getFeature(long oid, SpatialReference spatialReference) {
        Feature feature = null;
        // With no open handle the method returns null without touching native code.
        if (getHandle() != 0) {
            byte[] bytes = nativeGetGeometry(getHandle(), oid);
            Geometry g = null;
            if (bytes != null) {
                // The geometry arrives as Esri shape bytes; Type.UNKNOWN lets the type be taken
                // from the bytes themselves.
                g = GeometryEngine.geometryFromEsriShape(bytes, Type.UNKNOWN);
                // Projection runs only when a target is given, always from the table's spatial
                // reference.
                if(spatialReference != null)
                    g = GeometryEngine.project(g, this.getSpatialReference(), spatialReference);
            }

            // Attributes come back as a typed JSON string and are parsed into a map.
            Map<String, Object> attributes = JsonGeneratorUtil.readTypedMapFromString(nativeGetAttributes(getHandle(), oid));

            // A row with no attributes and no geometry yields null rather than an empty feature.
            if(!attributes.isEmpty() || g != null) {
                // The package-private constructor skips validate, since the values come from the
                // table itself.
                feature = new ShapefileFeature(oid, attributes, g, this);
            }
        }

        return feature;
    }

    @Override
    public final FeatureResult getFeatures(long[] oids) {
        if (getHandle() != 0) {

            // No features are read here; the result keeps the ids and loads each feature during
            // iteration, with no projection. getDefinitionQuery supplies the display field name
            // argument.
            return new IdFeatureResult(this, oids, /* outSR */null, getDefinitionQuery(), getObjectIdField(), getFields());
        }
        return null;
    }

    @Override
    public final long getNumberOfFeatures() {
        // -1 signals that no handle is open, as distinct from an empty table returning 0.
        if (getHandle() == 0) {
            return -1;
        } else {
            return nativeGetRowCount(getHandle());
        }
    }

    @Override
    public final Field getField(String name) {
        Field f = null;
        if (getHandle() != 0) {
            for (Field field : getFields()) {
                // Names match case-insensitively and the first match wins;
                // ShapefileFeature.validate relies on a null here to reject unknown attribute
                // names.
                if (field.getName().equalsIgnoreCase(name)) {
                    return field;
                }
            }
        }

        return f;
    }

    @Override
    public final List<Field> getFields() {
        // After the first load the same list instance is returned on every call, so callers share
        // it.
        if ( getHandle()==0) {
            return Collections.emptyList();
        } else if (fields != null) {
            return fields;
        } else {
            try {
                // get fields
                String fieldsJson = nativeGetFields(getHandle());
                // If the native call returns null, fields stays null, null is returned, and the
                // next call tries again.
                if (fieldsJson != null) {
                    fields = Field.fromJson(fieldsJson);
                }
            } catch (Exception e) {
                // Only the message is kept; the original exception is not attached as the cause.
                throw new RuntimeException(e.getMessage());
            }
            return fields;
        }
    }

    @Override
    public final String getTableName() {
        // The name of the first layer is used; an empty layer list makes get(0) throw.
        String tabName = geodatabase.getLayerNames().get(0);
        return tabName;
    }

    @Override
    public final String getCopyright() {
        return null;
    }

    @Override
    public final boolean hasGeometry() {
        return true;
    }

    @Override
    public final boolean isEditable() {
        return false;
    }

    @Override
    public final Future<FeatureResult> queryFeatures(final QueryParameters parameters,
            final CallbackListener<FeatureResult> listener) {
        // The Callable runs on the shared pool, so the listener is called from a pool thread, not
        // the caller's.
        return SharedExecutors.fixedPool.submit(new Callable<FeatureResult>() {

            @Override
            public FeatureResult call() {
                return runQuery();
            }

            public FeatureResult runQuery() {

                // A null or empty statistics array selects a plain id query; any statistics select
                // an aggregate query.
                if (parameters.getOutStatistics() == null || parameters.getOutStatistics().length == 0) {
                    return queryIdFeatures(parameters, listener);
                } else {
                    return queryAggregate(parameters, listener);
                }
            }
        });
    }

    @Override
    public final Future<long[]> queryIds(final QueryParameters parameters, final CallbackListener<long[]> listener) {
        return SharedExecutors.fixedPool.submit(new Callable<long[]>() {

            @Override
            public long[] call() {
                return runIdQuery();
            }

            public long[] runIdQuery() {
                long[] results = null;

                try {
                    // Matching ids are computed natively from the parameters serialized to JSON.
                    results = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(), 0, parameters.toJSON());
                } catch (Exception e) {
                    // Without a listener the error is rethrown and surfaces from Future.get as an
                    // ExecutionException; with one, onError is called and the Future yields null.
                    if (listener == null) {
                        throw new RuntimeException(e);
                    } else {
                        listener.onError(e);
                        results = null;
                    }
                } finally {
                    // The finally block runs after the catch, so a listener receives onError
                    // followed by onCallback(null).
                    if (listener != null) {
                        listener.onCallback(results);
                    }
                }

                return results;
            }
        });
    }

    @Override
    public final void updateFeature(long oid, Feature feature) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public final void updateFeatures(long[] oids, List<Feature> feature) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public final Envelope getExtent() {
        Envelope extent = null;
        if (getHandle() != 0) {
            double[] bounds = nativeGetExtent(getHandle());
            // Only a four-value array is accepted, passed in order to Envelope's four-double
            // constructor; any other shape gives null.
            if (bounds != null && bounds.length == 4) {
                extent = new Envelope(bounds[0], bounds[1], bounds[2], bounds[3]);
            }
        }

        return extent;
    }

    @Override
    public final SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /**
     * Cleans up resources after FeatureTable is done.
     */
    public final void dispose() {
        // finalize also calls this, so Geodatabase.dispose can run a second time after an explicit
        // dispose.
        if (geodatabase != null) {
            geodatabase.dispose();
        }

    }

    @Override
    protected final void finalize() {
        dispose();
    }

    /**
     * Gets the type of geometry.
     * 
     * @return the {@link Geometry Type}
     */
    public final Type getGeometryType() {
        if (getHandle() == 0) {
            return Type.UNKNOWN;
        }
        // The native side returns a type name, which is mapped to a Geometry Type.
        return JsonGeneratorUtil.geometryTypeFromName(nativeGetGeometryType(getHandle()));
    }

    /**
     * Gets the object id field for this table.
     * 
     * @return the object id field
     */
    public final String getObjectIdField() {
        // null when no handle is open; otherwise the row-id field name reported natively.
        return getHandle() == 0 ? null : nativeGetRowIdFieldName(getHandle());
    }


    private String getDefinitionQuery() {
        // Always null.
        return null;
    }


    /**
     * Builds a JSON array from the non-null features, optionally wrapped as {"features": [...]};
     * features whose JSON is null are skipped.
     */
    private String toJson(final Feature[] features, final boolean writeGeometry, final boolean encloseFeaturesInFeaturesElement)
            throws IOException {
        StringBuilder json = new StringBuilder();

        if (encloseFeaturesInFeaturesElement) {
            json.append("{ \"features\": ");
        }
        json.append('[');

        boolean writeComma = false;
        for (Feature feature : features) {
            if (feature != null) {
                // writeComma turns true only after a feature is actually written, so commas go
                // between written items only; for [f1, null, f2] the output is [{f1},{f2}].
                if (!writeComma) {
                    String json2 = featureToJson(feature, getSpatialReference(), writeGeometry);

                    if (json2 != null) {
                        json.append(json2);
                        writeComma = true;
                    }
                } else {
                    String json2 = featureToJson(feature, getSpatialReference(), writeGeometry);
                    if (json2 != null) {
                        json.append(',');
                        json.append(json2);
                    }
                }
            }
        }
        json.append(']');

        if (encloseFeaturesInFeaturesElement) {
            json.append("}");
        }

        return json.toString();
    }

    /**
     * Writes one object holding attributes only when the feature has some, and geometry only when
     * it exists and the flag is set.
     */
    private static String featureToJson(Feature feature, SpatialReference sr, boolean useESRIJSON) throws IOException {
        Writer writer = new StringWriter();
        JsonGenerator out = null;


        out = new MappingJsonFactory().createJsonGenerator(writer);
        out.writeStartObject();
        if (!feature.getAttributes().isEmpty()) {
            Map<String, Object> attributes = feature.getAttributes();
            out.writeFieldName("attributes");
            // writeRawValue inserts the already-built typed JSON as is, without further escaping.
            out.writeRawValue(JsonGeneratorUtil.toTypedJson(attributes));
        }

        if (feature.getGeometry() != null && useESRIJSON) {
            out.writeFieldName("geometry");
            // The geometry JSON is written with the spatial reference passed in, which toJson sets
            // to the table's.
            out.writeRawValue(GeometryEngine.geometryToJson(sr, feature.getGeometry()));
        }

        out.writeEndObject();

        // Closing flushes the generator into the StringWriter, so the buffer must be read only
        // after this.
        out.close();
        StringBuffer json = ((StringWriter) writer).getBuffer();

        return json.toString();
    }

    final /* package */native long[] nativeAddFeature(long handle, String featureJson);

    /**
     * FeatureIterator walks the array this returns, not the ids it was asked for.
     */
    final /* package */native long[] nativeCheckIDs(long handle, long[] ids);

    final /* package */native void nativeDeleteRows(long handle, long[] ids);

    final /* package */native String nativeGetAttributes(long handle, long id);

    final /* package */native double[] nativeGetExtent(long handle);

    final /* package */native String nativeGetFields(long handle);

    final /* package */native byte[] nativeGetGeometry(long handle, long id);

    final /* package */native String nativeGetGeometryType(long handle);

    final /* package */native long nativeGetRowCount(long handle);

    /* package */final native String nativeGetRowIdFieldName(long handle);

    final /* package */native int nativeGetSpatialReference(long handle);

    final /* package */native void nativeUpdateAttributes(long handle, long id, String attributesJson);

    final /* package */native void nativeUpdateGeometry(long handle, long id, byte[] geometry);

    /**
     * A feature result that loads its features from the table by object id.
     */
    class IdFeatureResult extends FeatureResult {

        ShapefileFeatureTable table = null;
        long[] ids = null;
        SpatialReference outSpatialReference = null;

        IdFeatureResult(ShapefileFeatureTable table, long[] ids, SpatialReference outSpatialReference,
                String displayFieldName, String objectIdFieldName, List<Field> fields) {
            // A null id array becomes empty, so featureCount returns 0 and iteration yields
            // nothing.
            this.ids = ids == null ? new long[] {} : ids;
            this.outSpatialReference = outSpatialReference;
            this.table = table;
            setDisplayFieldName(displayFieldName);
            setObjectIdFieldName(objectIdFieldName);
            setFields(fields);
        }

        @Override
        public Iterator<Object> iterator() {
            // Each call builds a fresh iterator starting at position 0 and re-checks the ids
            // natively.
            return new FeatureIterator(table, ids, outSpatialReference);
        }

        @Override
        public long featureCount() {
            // Counts the requested ids, while the iterator walks the array returned by
            // nativeCheckIDs.
            return ids.length;

        }

    }

    /**
     * Sequentially get features as needed from the table.
     */
    class FeatureIterator implements Iterator<Object> {

        private long[] ids;
        ShapefileFeatureTable table;
        SpatialReference sr;
        AtomicInteger pos = new AtomicInteger(0);

        public FeatureIterator(ShapefileFeatureTable table, long[] initialIds, SpatialReference sr) {
            if (table == null) {
                throw new RuntimeException("table cannot be null");
            }
            if (initialIds == null) {
                throw new RuntimeException("oids cannot be null");
            }
            // getHandle here is the enclosing table's, not that of the table argument.
            ids = nativeCheckIDs(getHandle(), initialIds);

            this.table = table;
            this.sr = sr;
        }

        public int size() {
            return this.ids.length;
        }

        @Override
        public boolean hasNext() {

            return pos.get() < size();
        }

        public Feature nextFeature() {
            try {
                // getFeature can return null for an id with no data, so next may yield null
                // elements.
                Feature f = table.getFeature(ids[pos.get()], sr);
                // The position advances only after a successful read, so a failed read leaves it
                // unchanged.
                pos.incrementAndGet();

                return f;
            } catch (ArrayIndexOutOfBoundsException e) {
                // no ids left
                throw new NoSuchElementException();
            }
        }

        @Override
        public Object next() {
            return nextFeature();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
        }

    }

    public final long getHandle() {
        // 0 means no geodatabase; the accessors above treat 0 as a closed table.
        return geodatabase != null ? geodatabase.getHandle() : 0;
    }

    /**
     * Perform aggregate queries for which results vary based on values in one or
     * more fields from the original features that are being summarized (e.g. sum
     * of freeway miles in a county)
     * 
     * @param params
     *            the query parameters
     * @param listener
     *            the listener to notify, may be null
     * @return FeatureResult
     */
    private FeatureResult queryAggregate(final QueryParameters params, CallbackListener<FeatureResult> listener) {

        FeatureResult featureResult = null;

        try {
            // Aggregate results arrive as JSON and are parsed into a complete FeatureResult at
            // once, unlike the lazy id results.
            featureResult = FeatureResultParser.parseJsonString(LocalGDBUtil.nativeQueryAggregateTableIdx(
                    getHandle(), 0, params.toJSON()));
        } catch (Exception e) {
            // Same error policy as queryIds: rethrow without a listener, otherwise onError and
            // then onCallback(null).
            if (listener == null)
                throw new RuntimeException(e);
            listener.onError(e);
            featureResult = null;
        } finally {
            if (listener != null) {
                listener.onCallback(featureResult);
            }
        }

        return featureResult;
    }

    private FeatureResult queryIdFeatures(final QueryParameters params, CallbackListener<FeatureResult> listener) {

        IdFeatureResult featureResult = null;

        try {
            long[] ids = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(), 0, params.toJSON());
            // The output spatial reference from the parameters makes the iterator project each
            // feature; the display field is empty and fields are left null.
            featureResult = new IdFeatureResult(ShapefileFeatureTable.this, ids, params.getOutSpatialReference(), "",
                    getObjectIdField(), null);
        } catch (Exception e) {
            if (listener == null) {
                throw new RuntimeException(e);
            } else {
                listener.onError(e);
                featureResult = null;
            }
        } finally {
            if (listener != null) {
                listener.onCallback(featureResult);
            }
        }

        return featureResult;
    }

}
