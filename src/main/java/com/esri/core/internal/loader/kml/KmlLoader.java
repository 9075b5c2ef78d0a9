/*
 * Turns a KML document fetched from a URL into folder descriptions and feature layers. load runs a
 * SAX handler over the stream. The handler keeps a stack of open Document and Folder containers
 * and at most one feature being read, and it collects containers and placemark graphics as
 * elements close. One counter numbers containers and features alike, so ids are unique within a
 * document and follow document order. After parsing, load turns each container into a FolderInfo
 * through its JSON and builds one layer for each geometry type that has graphics.
 */
package com.esri.core.internal.loader.kml;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.ogc.BaseXmlHandler;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.value.FolderInfo;
import com.esri.core.internal.value.GroundOverlayInfo;
import com.esri.core.internal.value.NetworkLinkInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonGenerator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads a KML document. The KML is read with the JDK's SAX parser; each folder, network link and
 * ground overlay is written in the JSON form that its value class reads, and the placemarks go
 * into one feature collection layer per geometry type. Network links, ground overlays and then
 * the feature layers are handed to the callback as they are made.
 */
public class KmlLoader {

	/**
	 * Name of the object id field; addGraphic numbers graphics 1, 2, 3 … separately within each
	 * geometry type.
	 */
	private static final String OBJECTID = "OBJECTID";

	/**
	 * KML's default style: white icons, lines and fills.
	 */
	private static final String POINT_SYMBOL = "{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\",\"color\":[255,255,255,255],\"size\":8,"
			+ "\"outline\":{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[0,0,0,255],\"width\":1}}";
	private static final String LINE_SYMBOL = "{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[255,255,255,255],\"width\":1}";
	private static final String POLYGON_SYMBOL = "{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[255,255,255,255],"
			+ "\"outline\":" + LINE_SYMBOL + "}";

	private final KmlLoadParameters parameters;
	/**
	 * Receives GroundOverlayInfo and NetworkLinkInfo objects during parsing, then
	 * ArcGISFeatureLayer objects, hence the Object type.
	 */
	private final CallbackListener<Object> callback;

	public KmlLoader(KmlLoadParameters parameters, CallbackListener<Object> callback) {
		this.parameters = parameters;
		this.callback = callback;
	}

	/**
	 * Runs on the calling thread. An unchecked exception can also leave load: a
	 * NumberFormatException from non-numeric text, or a RuntimeException that wraps a failed JSON
	 * write. No layer is built then, because layers are made only after parsing ends.
	 */
	public KmlDocument load() throws IOException, ParserConfigurationException, SAXException {
		String url = parameters.getUrl();
		InputStream in = ResourceFetcher.openStream2(url, null,
				ServiceCredentials.create(url, parameters.getCredentials()));
		KmlHandler handler = new KmlHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// The parser does not resolve external general or parameter entities, so it does not
			// read files or URLs named in the document's DTD.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}

		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		// Containers are in the order they were opened, so the outermost Document, or the implicit
		// one, comes first and each parent comes before its children.
		for (Container c : handler.containers) {
			folders.add(FolderInfo.fromJson(JsonGeneratorUtil.createParser(c.toJson())));
		}
		// When no output reference is set, addGraphic leaves geometries unprojected, so they are
		// labelled WGS84; otherwise they carry the output reference.
		SpatialReference sr = parameters.getOutSpatialReference() != null ? parameters.getOutSpatialReference()
				: SpatialReference.create(SpatialReference.WKID_WGS84);
		// EnumMap iterates in Geometry.Type declaration order, which sets the order in which
		// layers reach the callback.
		for (Geometry.Type type : handler.graphics.keySet()) {
			List<Graphic> graphics = handler.graphics.get(type);
			// A type with no graphics gets no layer, but its empty index map is still returned in
			// the KmlDocument.
			if (graphics.isEmpty())
				continue;
			FeatureSet featureSet = new FeatureSet();
			featureSet.setGraphics(graphics.toArray(new Graphic[0]));
			featureSet.setSpatialReference(sr);
			callback.onCallback(new ArcGISFeatureLayer(layerDefinition(type), null, featureSet, null, true));
		}
		return new KmlDocument(folders, handler.indices);
	}

	/**
	 * A feature collection layer definition with the placemark fields and KML's default symbol.
	 */
	private static String layerDefinition(Geometry.Type type) throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator g = JsonGeneratorUtil.createGenerator(writer);
		g.writeStartObject();
		g.writeStringField("geometryType", JsonGeneratorUtil.geometryTypeName(type));
		g.writeStringField("objectIdField", OBJECTID);
		g.writeArrayFieldStart("fields");
		writeField(g, OBJECTID, "esriFieldTypeOID");
		writeField(g, "name", "esriFieldTypeString");
		writeField(g, "description", "esriFieldTypeString");
		g.writeEndArray();
		g.writeObjectFieldStart("drawingInfo");
		g.writeObjectFieldStart("renderer");
		g.writeStringField("type", "simple");
		g.writeFieldName("symbol");
		// The symbol constant goes in as raw JSON. Any type other than POINT or POLYLINE gets the
		// polygon symbol, whose outline is LINE_SYMBOL.
		g.writeRawValue(type == Geometry.Type.POINT ? POINT_SYMBOL
				: type == Geometry.Type.POLYLINE ? LINE_SYMBOL : POLYGON_SYMBOL);
		g.writeEndObject();
		g.writeEndObject();
		g.writeEndObject();
		g.close();
		return writer.toString();
	}

	private static void writeField(JsonGenerator g, String name, String type) throws IOException {
		g.writeStartObject();
		g.writeStringField("name", name);
		g.writeStringField("type", type);
		g.writeStringField("alias", name);
		g.writeEndObject();
	}

	/**
	 * KML writes booleans as 1/0 (or true/false) and shows what has no visibility element.
	 */
	private static int visibility(String value) {
		// Only the exact text "0" or "false" hides. Null (no element), "1", "true" or any other
		// text gives 1. Values arrive already trimmed from endElement.
		return "0".equals(value) || "false".equals(value) ? 0 : 1;
	}

	private static double toDouble(String value, double defaultValue) {
		if (value == null || value.length() == 0)
			return defaultValue;
		// Non-numeric text throws NumberFormatException, which nothing here catches, so it ends
		// the whole parse.
		return Double.parseDouble(value);
	}

	private static int toInt(String value, int defaultValue) {
		// The cast truncates toward zero: "2.9" gives 2, "-1.5" gives -1, and a viewBoundScale of
		// "0.5" becomes 0.
		return (int) toDouble(value, defaultValue);
	}

	/**
	 * Leaves out missing values, which the value classes would otherwise read as the text "null".
	 */
	private static void writeString(JsonGenerator g, String name, String value) throws IOException {
		if (value != null)
			g.writeStringField(name, value);
	}

	/**
	 * A Document or Folder, written as the JSON that FolderInfo reads.
	 */
	private static class Container {
		final int id;
		final int parentId;
		final Map<String, String> props = new HashMap<String, String>();
		/**
		 * featureIds and featureTypes are parallel lists: entry i of one pairs with entry i of the
		 * other, and add keeps them in step.
		 */
		final List<Integer> featureIds = new ArrayList<Integer>();
		final List<String> featureTypes = new ArrayList<String>();
		/**
		 * A child folder is recorded here and also as a "Folder" entry in featureInfos, because
		 * openContainer adds it to both.
		 */
		final List<Integer> subFolderIds = new ArrayList<Integer>();

		Container(int id, int parentId) {
			this.id = id;
			this.parentId = parentId;
		}

		void add(String type, int featureId) {
			featureTypes.add(type);
			featureIds.add(featureId);
		}

		String toJson() throws IOException {
			StringWriter writer = new StringWriter();
			JsonGenerator g = JsonGeneratorUtil.createGenerator(writer);
			g.writeStartObject();
			g.writeNumberField("id", id);
			g.writeNumberField("parentFolderId", parentId);
			writeString(g, "name", props.get("name"));
			writeString(g, "description", props.get("description"));
			writeString(g, "snippet", props.get("Snippet"));
			g.writeNumberField("visibility", visibility(props.get("visibility")));
			g.writeArrayFieldStart("subFolderIds");
			for (int folderId : subFolderIds)
				g.writeNumber(folderId);
			g.writeEndArray();
			g.writeArrayFieldStart("featureInfos");
			for (int i = 0; i < featureIds.size(); i++) {
				g.writeStartObject();
				g.writeNumberField("id", featureIds.get(i));
				g.writeStringField("type", featureTypes.get(i));
				g.writeEndObject();
			}
			g.writeEndArray();
			g.writeEndObject();
			g.close();
			return writer.toString();
		}
	}

	/**
	 * A Placemark, GroundOverlay or NetworkLink being read. Coordinates are longitude, latitude.
	 */
	private static class Feature {
		/**
		 * The element name that opened this feature; endElement finishes the feature when an
		 * element of that name closes.
		 */
		final String kind;
		final int id;
		final Map<String, String> props = new HashMap<String, String>();
		final List<double[]> points = new ArrayList<double[]>();
		/**
		 * Rings come from LinearRing elements with a Polygon anywhere above them; paths come from
		 * LineString, and from LinearRing without a Polygon above it.
		 */
		final List<List<double[]>> paths = new ArrayList<List<double[]>>();
		final List<List<double[]>> rings = new ArrayList<List<double[]>>();

		Feature(String kind, int id) {
			this.kind = kind;
			this.id = id;
		}
	}

	private class KmlHandler extends BaseXmlHandler {
		private static final long serialVersionUID = 1L;

		private int nextId = 0;
		private final Stack<Container> open = new Stack<Container>();
		final List<Container> containers = new ArrayList<Container>();
		/**
		 * The constructor fills these maps with POINT, POLYLINE and POLYGON, so get never returns
		 * null for those types in addGraphic or load.
		 */
		final Map<Geometry.Type, List<Graphic>> graphics = new EnumMap<Geometry.Type, List<Graphic>>(Geometry.Type.class);
		final Map<Geometry.Type, Map<Integer, Integer>> indices = new EnumMap<Geometry.Type, Map<Integer, Integer>>(
				Geometry.Type.class);
		/**
		 * Set from a feature's start tag to its end tag. While it is set, nested containers and
		 * features are not opened.
		 */
		private Feature feature;
		private final StringBuilder text = new StringBuilder();

		KmlHandler() {
			for (Geometry.Type type : new Geometry.Type[] { Geometry.Type.POINT, Geometry.Type.POLYLINE,
					Geometry.Type.POLYGON }) {
				graphics.put(type, new ArrayList<Graphic>());
				indices.put(type, new HashMap<Integer, Integer>());
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			super.startElement(uri, localName, qName, attributes);
			String name = elementStack.peek();
			// Together with the clear in endElement, this makes an element's value the text after
			// its last child tag; an element with no children gets all of its text.
			text.setLength(0);
			// Inside a feature, a nested Document, Folder, Placemark, GroundOverlay or NetworkLink
			// tag starts no container or feature.
			if (feature != null)
				return;
			if ("Document".equals(name) || "Folder".equals(name)) {
				openContainer();
			} else if ("Placemark".equals(name) || "GroundOverlay".equals(name) || "NetworkLink".equals(name)) {
				// Features outside any Document or Folder belong to an implicit document folder.
				if (open.isEmpty())
					openContainer();
				feature = new Feature(name, nextId++);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String name = elementStack.peek();
			String parent = elementStack.size() > 1 ? elementStack.get(elementStack.size() - 2) : "";
			String value = text.toString().trim();
			// Within a feature, every element's trimmed text is stored under its bare element
			// name. Nested values such as LatLonBox's west or Icon's href therefore land in props
			// as "west" and "href".
			if (feature != null) {
				if (name.equals(feature.kind)) {
					finish(feature);
					feature = null;
				} else if ("coordinates".equals(name)) {
					List<double[]> coordinates = parseCoordinates(value);
					// Only the first coordinate of a Point counts; a Point with no parsable tuple
					// adds nothing.
					if ("Point".equals(parent) && !coordinates.isEmpty())
						feature.points.add(coordinates.get(0));
					else if ("LinearRing".equals(parent) && elementStack.contains("Polygon"))
						feature.rings.add(coordinates);
					else if ("LineString".equals(parent) || "LinearRing".equals(parent))
						feature.paths.add(coordinates);
				} else if (parent.equals(feature.kind) || !feature.props.containsKey(name)) {
					// The feature's own name, description and visibility win over nested ones.
					feature.props.put(name, value);
				}
			} else if (!open.isEmpty() && ("Document".equals(name) || "Folder".equals(name))) {
				open.pop();
			} else if (!open.isEmpty() && ("Document".equals(parent) || "Folder".equals(parent))) {
				// Direct children of a container, such as name, description, Snippet and
				// visibility, are stored by element name, and a later element of the same name
				// overwrites the earlier one.
				open.peek().props.put(name, value);
			}
			text.setLength(0);
			super.endElement(uri, localName, qName);
		}

		private void openContainer() {
			Container c = new Container(nextId++, open.isEmpty() ? -1 : open.peek().id);
			if (!open.isEmpty()) {
				open.peek().add("Folder", c.id);
				open.peek().subFolderIds.add(c.id);
			}
			open.push(c);
			containers.add(c);
		}

		private void finish(Feature f) {
			Container c = open.peek();
			try {
				if ("Placemark".equals(f.kind)) {
					// A Placemark can give up to three graphics, one for each geometry kind it
					// holds, each under the same feature id in its type's index map. Only the
					// first Point is used, all its paths merge into one Polyline, and all its
					// rings merge into one Polygon.
					if (!f.points.isEmpty()) {
						double[] p = f.points.get(0);
						addGraphic(c, f, Geometry.Type.POINT, new Point(p[0], p[1]));
					}
					if (!f.paths.isEmpty())
						addGraphic(c, f, Geometry.Type.POLYLINE, toMultiPath(new Polyline(), f.paths));
					if (!f.rings.isEmpty())
						addGraphic(c, f, Geometry.Type.POLYGON, toMultiPath(new Polygon(), f.rings));
				} else if ("GroundOverlay".equals(f.kind)) {
					// Ground overlays and network links get no graphic. They are listed in the
					// container and passed to the callback at once.
					c.add("GroundOverlay", f.id);
					callback.onCallback(GroundOverlayInfo.fromJson(JsonGeneratorUtil.createParser(groundOverlayJson(f))));
				} else {
					c.add("NetworkLink", f.id);
					callback.onCallback(NetworkLinkInfo.fromJson(JsonGeneratorUtil.createParser(networkLinkJson(f))));
				}
			} catch (IOException e) {
				// endElement declares no checked exception, so a JSON failure is wrapped and
				// leaves reader.parse and load unchecked.
				throw new RuntimeException(e);
			}
		}

		private void addGraphic(Container c, Feature f, Geometry.Type type, Geometry geometry) {
			SpatialReference outSR = parameters.getOutSpatialReference();
			// The geometry is built from KML longitude and latitude and taken as WGS84. It is
			// projected only when a different output reference is set.
			if (outSR != null && outSR.getID() != SpatialReference.WKID_WGS84) {
				geometry = GeometryEngine.project(geometry, SpatialReference.create(SpatialReference.WKID_WGS84), outSR);
			}
			List<Graphic> list = graphics.get(type);
			Map<String, Object> attributes = new HashMap<String, Object>();
			// OBJECTID counts from 1 and the stored index from 0: the third polygon gets OBJECTID
			// 3 and index 2 in the polygon layer.
			attributes.put(OBJECTID, Integer.valueOf(list.size() + 1));
			attributes.put("name", f.props.get("name"));
			attributes.put("description", f.props.get("description"));
			indices.get(type).put(f.id, list.size());
			list.add(new Graphic(geometry, null, attributes));
			c.add(JsonGeneratorUtil.geometryTypeName(type), f.id);
		}

		private String groundOverlayJson(Feature f) throws IOException {
			StringWriter writer = new StringWriter();
			JsonGenerator g = JsonGeneratorUtil.createGenerator(writer);
			g.writeStartObject();
			g.writeNumberField("id", f.id);
			writeString(g, "name", f.props.get("name"));
			writeString(g, "description", f.props.get("description"));
			writeString(g, "snippet", f.props.get("Snippet"));
			writeString(g, "href", f.props.get("href"));
			g.writeNumberField("rotation", toDouble(f.props.get("rotation"), 0));
			g.writeNumberField("visibility", visibility(f.props.get("visibility")));
			// The LatLonBox bounds, in WGS84.
			if (f.props.containsKey("west") && f.props.containsKey("south") && f.props.containsKey("east")
					&& f.props.containsKey("north")) {
				// The extent is written only when all four LatLonBox bounds were read; a missing
				// rotation is written as 0.
				g.writeObjectFieldStart("extent");
				g.writeNumberField("xmin", toDouble(f.props.get("west"), 0));
				g.writeNumberField("ymin", toDouble(f.props.get("south"), 0));
				g.writeNumberField("xmax", toDouble(f.props.get("east"), 0));
				g.writeNumberField("ymax", toDouble(f.props.get("north"), 0));
				g.writeObjectFieldStart("spatialReference");
				// The bounds are degrees taken straight from KML, so the extent is labelled WGS84
				// whatever the output reference is.
				g.writeNumberField("wkid", SpatialReference.WKID_WGS84);
				g.writeEndObject();
				g.writeEndObject();
			}
			g.writeEndObject();
			g.close();
			return writer.toString();
		}

		private String networkLinkJson(Feature f) throws IOException {
			StringWriter writer = new StringWriter();
			JsonGenerator g = JsonGeneratorUtil.createGenerator(writer);
			g.writeStartObject();
			g.writeNumberField("id", f.id);
			writeString(g, "name", f.props.get("name"));
			writeString(g, "href", f.props.get("href"));
			writeString(g, "refreshMode", f.props.get("refreshMode"));
			// Missing values default to 0, and viewBoundScale to -1; toInt drops any fraction.
			g.writeNumberField("refreshInterval", toInt(f.props.get("refreshInterval"), 0));
			writeString(g, "viewRefreshMode", f.props.get("viewRefreshMode"));
			g.writeNumberField("viewRefreshTime", toInt(f.props.get("viewRefreshTime"), 0));
			g.writeNumberField("viewBoundScale", toInt(f.props.get("viewBoundScale"), -1));
			writeString(g, "viewFormat", f.props.get("viewFormat"));
			writeString(g, "httpQuery", f.props.get("httpQuery"));
			g.writeNumberField("visibility", visibility(f.props.get("visibility")));
			g.writeEndObject();
			g.close();
			return writer.toString();
		}
	}

	/**
	 * "lon,lat[,alt] lon,lat[,alt] ..." as [lon, lat] pairs.
	 */
	private static List<double[]> parseCoordinates(String value) {
		List<double[]> coordinates = new ArrayList<double[]>();
		// Splits on runs of whitespace, drops the altitude and skips tuples with fewer than two
		// parts. For example, "10,20,5 11,21" gives [10, 20] and [11, 21], and an empty value
		// gives an empty list.
		for (String tuple : value.split("\\s+")) {
			String[] parts = tuple.split(",");
			if (parts.length >= 2) {
				coordinates.add(new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) });
			}
		}
		return coordinates;
	}

	private static MultiPath toMultiPath(MultiPath multiPath, List<List<double[]>> paths) {
		for (List<double[]> path : paths) {
			for (int i = 0; i < path.size(); i++) {
				// The first coordinate of each list starts a new path, so each KML LineString or
				// ring stays a separate part.
				if (i == 0)
					multiPath.startPath(path.get(i)[0], path.get(i)[1]);
				else
					multiPath.lineTo(path.get(i)[0], path.get(i)[1]);
			}
		}
		return multiPath;
	}
}
