package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of methods for different operations with feature(s).
 * 
 */
public class FeatureUtil {

	/**
	 * Updates geometry type in a <code>FeatureSet</code> object.
	 * 
	 * @param fs Feature set object.
	 * @param type Specifies the geometry type of the features.
	 */
	public static final void updateFeatureSetGeometryType(FeatureSet fs,
			Geometry.Type type) {
		// setGeometryType is package-private, so this gives other packages a way to set it. A null
		// set is ignored.
		if (fs != null) {

			fs.setGeometryType(type);
		}
	}

	/**
	 * Creates new <code>Graphic</code> object with given parameters.
	 * 
	 * @param objectID Object id value
	 * @param geometry Geometry
	 * @param symbol Symbol for the geometry.
	 * @param attributes A map that contains attribute fields and the corresponding values.
	 * @return A <code>Graphic</code> object with given geometry, attributes and symbol.
	 */
	public static final Graphic newGraphic(int objectID, Geometry geometry,
			Symbol symbol, Map<String, Object> attributes) {
		return new Graphic(objectID, geometry, symbol, attributes);
	}
	
	/**
	 * Creates new <code>Graphic</code> object with given parameters.
	 * 
	 * @param objectID Object id value
	 * @param geometry Geometry
	 * @param symbol Symbol for the geometry.
	 * @param attributes A map that contains attribute fields and the corresponding values.
	 * @param id Will be assigned as graphics id.
	 * @return A <code>Graphic</code> object with given geometry, attributes and symbol.
	 */
	public static final Graphic newGraphic(int objectID, Geometry geometry,
			Symbol symbol, Map<String, Object> attributes, int id) {
		return new Graphic(objectID, geometry, symbol, attributes, id);
	}

	/**
	 * Creates a new map between given field and each <code>Graphic</code> attribute value.
	 * 
	 * @param fs The <code>FeatureSet</code> object.
	 * @param keyField If provided then key fields are the attribute values with the given 
	 * field name. Otherwise integer based keys based on the graphic index are used.
	 * @return Map of attribute value vs Graphic for all graphics value.
	 */
	public static final Map<Integer, Graphic> getGraphicMap(FeatureSet fs,
			String keyField) {
		// Never returns null. The map is empty for a null set or a set with no graphics.
		Map<Integer, Graphic> map = new HashMap<Integer, Graphic>();

		if (fs != null) {
			Graphic[] graphics = fs.getGraphics();

			if (graphics != null) {
				Integer key = new Integer(0);

				for (Graphic e : graphics) {
					if (e == null)
						continue;

					// Without keyField, the graphics [a, null, b] give {0: a, 1: b}.
					if (keyField != null) {
						// The attribute must hold an Integer or be absent, and graphics without it
						// go under the null key. A repeated value keeps the last graphic.
						key = (Integer) e.getAttributeValue(keyField);

						map.put(key, e);
					} else {
						// keys start at 0 and count only non-null graphics
						map.put(new Integer(key++), e);
					}
				}
			}
		}

		return map;
	}
}
