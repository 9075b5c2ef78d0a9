package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * The Graphic class represents a geometry together with the symbol used to
 * draw it, its attributes and its draw order.
 * 
 * @see Geometry
 * @see Symbol
 */
public class Graphic implements Feature, Serializable {

	/**
	 * Reserved attribute key. The attributes constructor moves its value into uid and removes it
	 * from the attributes.
	 */
	private static final String INTERNAL_GRAPHIC_UNIQUE_ID = "internalGraphicUniqueID";

	private static final long serialVersionUID = 1L;

	private Geometry geometry;

	private Symbol symbol = null;
	
	SpatialReference spatialReference = null;

	/**
	 * -1 means no id was assigned.
	 */
	private int uid = -1;
	
	private int drawOrder = 0;
	
	/**
	 * Final, never null, insertion-ordered and synchronized, so the null checks on it below never
	 * succeed.
	 */
	protected final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String,Object>());
	
	/**
	 * Constructs a Graphic with empty values for geometry and symbol.
	 * 
	 * 
	 */
	Graphic() {
	}

	/**
	 * Constructs a Graphic with geometry and symbol.
	 * 
	 * EXAMPLE:
	 * 
	 * <pre>
	<code>
	SimpleMarkerSymbol sym = new SimpleMarkerSymbol(Color.RED, 20,
				com.esri.core.symbol.SimpleMarkerSymbol.STYLE.CIRCLE);
	SpatialReference sr = SpatialReference.create(2193);
	Point p = new Point(1.7154013280535836E7, 5640340.545238807);
	Graphic g = new Graphic(p, sym);
	</code>
	</pre>
	 * 
	 * @param geometry
	 *            represents shape of the graphics.
	 * @param symbol
	 *            represents the Symbol of the graphic
	 */
	public Graphic(Geometry geometry, final Symbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}

	/**
	 * Constructs a Graphic with geometry, symbol and attributes.
	 * 
	 * <pre>
	 * <code>
	 * SimpleLineSymbol s = new SimpleLineSymbol(Color.BLUE, 3);
	 * Polyline pl = new Polyline();
	 * pl.startPath(116.40012890136569, 39.903617046072014);
	 * SpatialReference sr = SpatialReference.create(SpatialReference.WKID_WGS84);
	 * pl.lineTo(117.700128, 38.553617, sr);
	 * Map<String, Object> attributes = new HashMap<String, Object>();
	 * attributes.put("name", "Location1");
	 * 
	 * Graphic g = new Graphic(pl, s, attributes);
	 * </code>
	 * </pre>
	 * 
	 * @param geometry
	 *            represents shape of the graphics.
	 * @param symbol
	 *            represents the Symbol of the graphic
	 * @param attributes
	 *            contains keys and values representing the attribute name and
	 *            value of the graphic
	 */
	public Graphic(Geometry geometry, final Symbol symbol,
			final Map<String, Object> attributes) {
		this.geometry = geometry;
		this.symbol = symbol;
		// Entries are copied into this graphic's own map, so later changes to the caller's map are
		// not seen here.
		setAttributes(attributes);

		if (this.attributes != null
				&& this.attributes.containsKey(INTERNAL_GRAPHIC_UNIQUE_ID)) {

			// The value must be an Integer or null. Any other type throws ClassCastException, and
			// null gives uid -1.
			Integer id = (Integer) this.attributes
					.get(INTERNAL_GRAPHIC_UNIQUE_ID);
			uid = id == null ? -1 : id;
			// Removed so the reserved key never shows up among the graphic's attributes.
			this.attributes.remove(INTERNAL_GRAPHIC_UNIQUE_ID);
		}
	}

	public int getUid() {
		return this.uid;
	}
	
	
	/**
	 * Constructs a Graphic with geometry and symbol as well as specify 
	 * the draw order of the Graphic. 
	 * 
	 * @param geometry
	 *            represents shape of the graphics.
	 * @param symbol
	 *            represents the Symbol of the graphic
	 * @param drawOrder
	 * 			  indicates the order of drawing graphic
	 * 
	 */
	public Graphic(Geometry geometry, final Symbol symbol, int drawOrder) {
		this(geometry, symbol);
		this.drawOrder = drawOrder;
	}
	
	/**
	 * Constructs a Graphic with geometry, symbol and attributes as well as specify 
	 * the draw order of the Graphic. 
	 * 
	 * @param geometry
	 *            represents shape of the graphics.
	 * @param symbol
	 *            represents the Symbol of the graphic
	 * @param attributes
	 *            contains keys and values representing the attribute name and
	 *            value of the graphic
	 * @param drawOrder
	 * 			  indicates the order of drawing graphic
	 * 
	 */
	public Graphic(Geometry geometry, final Symbol symbol,
			final Map<String, Object> attributes, int drawOrder) {
		this(geometry, symbol, attributes);
		this.drawOrder = drawOrder;
	}
	
	Graphic(int uid,  Geometry geometry, final Symbol symbol,
			final Map<String, Object> attributes) {
		this(geometry, symbol, attributes);

		// Set after delegation so this explicit uid overrides any uid taken from the reserved key.
		this.uid = uid;
	}
	
	Graphic(int uid,  Geometry geometry, final Symbol symbol,
			final Map<String, Object> attributes, int drawOrder) {
		this(uid, geometry, symbol, attributes);
		this.drawOrder = drawOrder;
	}
	
	/**
	 * Returns a copy of the symbol, or null if there is none or copying fails.
	 */
	@Override
	public Symbol getSymbol() {
		Symbol sym = null;
		
		if (this.symbol != null) {
			try {
				// A copy is returned so callers cannot change this graphic's symbol. If copying
				// fails, the stack trace is printed and null is returned.
				sym = this.symbol.copy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sym;
	}

	void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	@Override
	public Geometry getGeometry() {
		// Returns the stored instance itself, not a copy.
		return this.geometry == null ? null : this.geometry;
	}

	void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * Adds all given attributes, or clears the attributes if the map is null
	 * or empty.
	 */
	void setAttributes(final Map<String, Object> attributes) {

		// A non-empty map is merged in and keys it lacks are kept. A null or empty map clears all
		// attributes.
		if (attributes != null && attributes.size() > 0)
			this.attributes.putAll(attributes);
		else
			this.attributes.clear();
	}
	

	void addAttribute(String key, Object value) {

		this.attributes.put(key, value);
	}

	void removeAttribute(String key) {

		this.attributes.remove(key);
	}

	public String[] getAttributeNames() {

		return this.attributes == null ? null : this.attributes.keySet()
				.toArray(new String[0]);
	}

	@Override
	public Object getAttributeValue(String key) {

		return this.attributes == null ? null : this.attributes.get(key);
	}

	/**
	 * Set the attribute value for the given key.
	 * 
	 * @param key - the attribute name
	 * @param value - the attribute value
	 * @return return the previous value associated with the key, or null if there was no mapping for the key.
	 */

	Object setAttributeValue(String key, Object value) 
	{
		return this.attributes.put(key, value);
	}

	void removeAllAttribute() {
		this.attributes.clear();

	}

	/**
	 * Returns a copy of the attributes.
	 */
	@Override
	public Map<String, Object> getAttributes() {

		// Returns a new insertion-ordered copy; changing it does not change the graphic.
		return this.attributes == null ? null : ((attributes)==null?null:new LinkedHashMap<String, Object>(attributes));
	}

	@Override
	public SpatialReference getSpatialReference() {

		return this.spatialReference;
	}
	
	public int getDrawOrder(){
		return this.drawOrder;
	}
	

	void setDrawOrder(int drawOrder){
		this.drawOrder=drawOrder;
	}
	
	/**
	 * Parses a JsonParser into a single graphic
	 * 
	 * @param parser
	 *            Json parser
	 * @return Graphic, or null if the parser is not at the start of an object
	 * @throws JsonParseException
	 *             json parse exception
	 * 
	 */
	public static Graphic fromJson(JsonParser parser) throws JsonParseException {

		Graphic graphic = null;

		// Precondition: the parser is on START_OBJECT. Otherwise null is returned and nothing is
		// consumed.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return graphic;
		}
		graphic = new Graphic();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			parser.nextToken();
			if ("geometry".equals(key)) {

				MapGeometry mapGeometry = JsonGeneratorUtil
						.readMapGeometry(parser);
				// The spatial reference is set only from the geometry JSON.
				graphic.spatialReference = mapGeometry.getSpatialReference();
				graphic.setGeometry(mapGeometry.getGeometry());

			} else if ("attributes".equals(key)) {

				LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
				JsonGeneratorUtil.readMapFields(parser, attributes);
				// An empty "attributes" object clears the attributes, because setAttributes clears
				// on an empty map.
				graphic.setAttributes(attributes);
			} else if ("symbol".equals(key)) {

				graphic.setSymbol(JsonGeneratorUtil.readSymbolSafely(parser));
			} else if ("drawOrder".equals(key)) 
			{
				graphic.setDrawOrder(parser.getIntValue());
			} else {
				// Unknown keys are skipped along with any nested object or array, keeping the
				// parser in step.
				parser.skipChildren();
			}
		}
		return graphic;
	}

	public static String toJson(Graphic graphic) {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = new MappingJsonFactory()
				.createJsonGenerator(writer);

		jgen.writeStartObject();
		// Only attributes and geometry are written; symbol, draw order and uid are never written.
		if (!graphic.getAttributes().isEmpty()) {
			Map<String, Object> attributes = graphic.getAttributes();
			
			jgen.writeFieldName("attributes");
			jgen.writeObject(attributes);
		}
		// Geometry is written only when a spatial reference is set. The public constructors never
		// set one, so such graphics get no geometry.
		if(graphic.getGeometry()!=null && graphic.getSpatialReference()!=null)
		{
			jgen.writeFieldName("geometry");
			jgen.writeRawValue(GeometryEngine.geometryToJson(graphic.getSpatialReference(), graphic.getGeometry()));
		}
		
		jgen.writeEndObject();
		jgen.close();
		return writer.getBuffer().toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Graphic [");
		builder.append("ID=");
		builder.append(this.uid);
		builder.append(", Geometry=");
		builder.append(this.geometry != null?this.geometry.getType():null);
		builder.append(", Symbol=");
		builder.append(this.symbol);
		builder.append(", Draw Order=");
		builder.append(this.drawOrder);
		builder.append("]");
		return builder.toString();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.core.map.Feature#getId()
	 */
	@Override
	public long getId() {
		// Widens the int uid, so an unassigned graphic reports -1.
		return this.getUid();
	}

	

}
