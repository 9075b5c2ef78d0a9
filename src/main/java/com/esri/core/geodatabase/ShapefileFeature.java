package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A feature read from a shapefile.
 * 
 */

public class ShapefileFeature implements Feature {
	private Geometry geometry;
	private Map<String, Object> attributes = Collections
			.synchronizedMap(new LinkedHashMap<String, Object>());
	private long objectId;
	private ShapefileFeatureTable table;

	/**
	 * Package-private constructor used when reading rows from the table; it skips schema
	 * validation, so rows already stored are accepted as they stand.
	 */
	ShapefileFeature(long objectId, final Map<String, Object> attributes,
			Geometry geometry, ShapefileFeatureTable table) {
		this.objectId = objectId;
		if (attributes != null) {
			// Attributes are copied into a new map, so later changes to the caller's map do not
			// reach this feature.
			Map<String, Object> attrs = new HashMap<String, Object>();
			for (String key : attributes.keySet()) {
				attrs.put(key, attributes.get(key));
				// Runs once per key; each call merges the growing copy into the field, so the
				// result equals one putAll of the whole copy.
				setAttributes(attrs);
			}
		} else {
			// A null map clears the attributes, leaving an empty map rather than null.
			setAttributes(attributes);
		}

		setGeometry(geometry);
		this.table = table;
	}

	/**
	 * Instantiates a new shapefile feature.
	 * 
	 * @param attributes
	 *            the attributes.
	 * @param table
	 *            the parent table.
	 */
	public ShapefileFeature(final Map<String, Object> attributes,
			ShapefileFeatureTable table) throws TableException {
		// The id is -1 for features built by callers; only rows read from the table carry a real
		// object id.
		this(-1, attributes, null, table);
		// Validation runs after construction, so a TableException is thrown only once the object
		// is fully built.
		validate(attributes, this.geometry, table);
	}

	/**
	 * Instantiates a new shapefile feature.
	 * 
	 * @param attributes
	 *            the attributes.
	 * @param geometry
	 *            the geometry.
	 * @param table
	 *            the parent table.
	 */
	public ShapefileFeature(final Map<String, Object> attributes,
			final Geometry geometry, ShapefileFeatureTable table)
			throws TableException {
		this(-1, attributes, geometry, table);
		validate(attributes, this.geometry, table);
	}

	/**
	 * Gets the value for the specified attribute of this feature.
	 * 
	 * @param key
	 *            the attribute name.
	 * @return the attribute value or null if there is no value.
	 */
	public Object getAttributeValue(final String key) {
		return attributes == null ? null : attributes.get(key);
	}

	/**
	 * Gets a map of attributes for this feature.
	 * 
	 * @return the attributes.
	 */
	public Map<String, Object> getAttributes() {
		// Returns a copy in insertion order, so callers cannot change this feature's attributes
		// through the result.
		return attributes == null ? null : new LinkedHashMap<String, Object>(
				attributes);
	}

	@Override
	public long getId() {
		return objectId;
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public Symbol getSymbol() {
		return null;
	}

	public String toString() {
		return "ShapefileFeature [geometry=" + geometry + ", attributes="
				+ attributes + ", table=" + table + ", oid=" + objectId + "]";
	}

    @Override
    public SpatialReference getSpatialReference() {
        // Not supported for shapefile features.
        return null;
    }

    /**
     * Checks that every attribute name exists in the table schema and that the
     * geometry type matches the table's geometry type.
     * 
     * @param attributes
     *            the attributes to check.
     * @param g
     *            the geometry to check.
     * @param table
     *            the table whose schema is used.
     * @throws TableException
     *             if an attribute or the geometry type does not fit the table.
     */
	void validate(final Map<String, Object> attributes, final Geometry g,
			ShapefileFeatureTable table) throws TableException {

		if (attributes != null) {
			// Field lookup ignores case, so a key differing only in case from a schema field
			// passes.
			for (final String k : attributes.keySet()) {
				final Field field = table.getField(k);
				if (field == null) {
					throw new TableException(k + " not found in schema.");
				}
				
			}
		}

		// A null geometry is always accepted; only a non-null geometry of another type is
		// rejected.
		if (g != null && g.getType() != table.getGeometryType()) {
			throw new TableException("Geometry type of " + g.getType()
					+ " does not match table geometry type of "
					+ table.getGeometryType() + ".");
		}

	}

	private void setGeometry(final Geometry g) {
		geometry = g;
	}

	/**
	 * An empty or null map clears the attributes; a non-empty map is merged over them and does not
	 * replace them.
	 */
	private void setAttributes(final Map<String, Object> attributes) {
		if (attributes != null && attributes.size() > 0) {
			this.attributes.putAll(attributes);
		} else {
			this.attributes.clear();
		}
	}
}
