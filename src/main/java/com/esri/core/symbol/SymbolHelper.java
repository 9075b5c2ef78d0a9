package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.SymbolFactoryRegistry;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * This class provides a set of utility functions.
 * 
 */
public class SymbolHelper implements SymbolFactory {

	/**
	 * Fallback edge length, in pixels, for a marker swatch whose requested width or height is not
	 * positive.
	 */
	static final int DEFAULT_SIZE = 48;

	static native void nativeCreateSymbolImage(String str, int color,
			Bitmap image, byte[] geometry);

	static native void nativeCreateSymbolImages(int count,
			String[] symbolJsons, Object[] geometries,
			int width, int height, int color, Bitmap[] images);

	static {
		// The factory registers itself once, when this class is first loaded, so that other code
		// can reach createSymbol through the registry without naming SymbolHelper.
		SymbolFactoryRegistry.register(new SymbolHelper());
	}

	/**
	 * Gets a Symbol object from a JsonParser.
	 *
	 * @param jsonParser
	 *            The JsonParser which contains the symbol information
	 */
	public static Symbol createSymbol(JsonParser jsonParser) {
		// Stays null when the type is missing, not text, or not one of the types listed below, and
		// also when parsing fails.
		Symbol symbol = null;

		try {

			// The parser must be positioned at the start of a JSON object; anything else is
			// rejected before the tree is read.
			if (!JsonGeneratorUtil.isObjectStart(jsonParser))
				throw new EsriServiceException("This symbol cannot be parsed.");

			JsonNode node = JsonGeneratorUtil.readTree(jsonParser);
			JsonNode typeNode = node.get("type");

			if (typeNode != null) {

				String type = typeNode.getTextValue();

				if (type != null) {
					if ("esriPMS".equals(type)) {

						symbol = new PictureMarkerSymbol(node);

					} else if ("esriSFS".equals(type)) {

						symbol = new SimpleFillSymbol(node);

					} else if ("esriPFS".equals(type)) {

						symbol = new PictureFillSymbol(node);

					} else if ("esriSLS".equals(type)) {

						symbol = new SimpleLineSymbol(node);

					} else if ("esriSMS".equals(type)) {

						symbol = new SimpleMarkerSymbol(node);

					} else if ("esriTS".equals(type)) {

						symbol = new TextSymbol(node);

					} else if ("esriCS".equals(type)) {

                        symbol = new CompositeSymbol(node);

                    }else if (type.startsWith(MultiLayerSymbol.TYPE_PREFIX)) {
                        symbol = new MultiLayerSymbol(node);

					}
				}
			}

		} catch (Exception ex) {
			// Every exception, including the rejection thrown above, is printed and swallowed, so
			// callers only ever see a null result, never an exception.
			ex.printStackTrace();
		}

		return symbol;
	}

	@Override
	public Symbol getSymbol(JsonParser jsonParser) {
		return createSymbol(jsonParser);
	}

	/**
	 * Creates an image for a symbol.
	 *
	 * @param symbol
	 *            The Symbol that represents the object to be drawn at the
	 *            specified width and height.
	 * 
	 * @param width
	 * @param height
	 * 
	 * @return Bitmap object
	 */
	public static Bitmap getLegendImage(Symbol symbol, int width, int height) {

		// Invalid input yields null rather than an exception.
		if (symbol == null || width <= 0 || height <= 0)
			return null;

		// A text symbol is drawn from a copy, as createGeometry sets its sample text.
		if (symbol instanceof TextSymbol)
			symbol = symbol.copy();
		// The template shape depends on the symbol kind: a diagonal line, a full-size rectangle or
		// a point.
		Geometry geometry = createGeometry(symbol, width, height);

		return getLegendImage(symbol, geometry, width, height, Color.TRANSPARENT);

	}

	/**
	 * Creates an image for a symbol.
	 *
	 * @param symbol
	 *            The Symbol that represents the object to be drawn at the
	 *            specified width and height.
	 * @param templateGeom
	 *            The content that should be drawn in the image.
	 * @param width
	 * @param height
	 * @param color
	 *            The background color of the image.
	 * 
	 * @return Bitmap object
	 */
	public static Bitmap getLegendImage(Symbol symbol, Geometry templateGeom,
			int width, int height, int color) {

		// Any missing input or non-positive size returns null before a bitmap is allocated.
		if (width <= 0 || height <= 0 || templateGeom == null || symbol == null)
			return null;

		Bitmap image = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		try {
			// Red and blue swap places, with alpha and green kept. For example, 0xFF112233 becomes
			// 0xFF332211.
			int realColor = Color.argb(Color.alpha(color), Color.blue(color),
					Color.green(color), Color.red(color));
			// The native call draws into the bitmap created above, so that bitmap is the result.
			nativeCreateSymbolImage(symbol.toJson(), realColor, image,
					GeometryEngine.geometryToEsriShape(templateGeom));

		} catch (Exception ex) {
			Log.e("ArcGIS", "Can not create the swatch for the symbol.", ex);
			// Serialization or drawing failures reach the caller as IllegalArgumentException,
			// after being logged.
			throw new IllegalArgumentException(ex);
		}

		return image;
	}

	/**
	 * MarkerSymbol is tested first. TextSymbol extends MarkerSymbol, so text symbols also map to
	 * POINT.
	 */
	private static Geometry.Type getGeometryType(Symbol symbol) {

		if (symbol instanceof MarkerSymbol) {
			return Geometry.Type.POINT;
		} else if (symbol instanceof LineSymbol) {

			return Geometry.Type.LINE;
		} else if (symbol instanceof FillSymbol) {

			return Geometry.Type.POLYGON;
		} else {
			return Geometry.Type.UNKNOWN;
		}
	}

	/**
	 * Coordinates are in image pixels, with the origin at (0,0) and the far corner at (w,h).
	 */
	private static Geometry createGeometry(Symbol symbol, int w, int h) {
		Geometry geom;
		Geometry.Type geoType = getGeometryType(symbol);
		switch (geoType) {
		case POLYLINE:
		case LINE:
			geom = new Polyline();
			Polyline polyline = (Polyline) geom;
			// One segment across the image diagonal. For 48x48 it runs from (0,0) to (48,48).
			polyline.startPath(0, 0);
			polyline.lineTo(w, h);

			break;

		case MULTIPOINT:
		case ENVELOPE:
		case POLYGON:
			// A closed ring that traces the four image edges, so fills cover the whole swatch.
			geom = new Polygon();
			Polygon polygon = (Polygon) geom;
			polygon.startPath(0, 0);
			polygon.lineTo(0, h);
			polygon.lineTo(w, h);
			polygon.lineTo(w, 0);
			polygon.lineTo(0, 0);

			break;

		default:
			if (symbol instanceof MarkerSymbol) {

				// Only marker symbols get the fallback size here, and the fallback only affects
				// where the centre point is placed.
				if (h <= 0) {
					h = DEFAULT_SIZE;
				}
				if (w <= 0) {
					w = DEFAULT_SIZE;
				}

			}

			// This overwrites the text on the symbol passed in; the legend methods pass a copy.
			if (symbol instanceof TextSymbol) {
				// sample text drawn in the legend image
				((TextSymbol) symbol).setText("abc");

				geom = new Point(0, 0);
			} else {
				// The marker is centred with integer division. For w=48, h=48 the point is
				// (24,24); for w=5 the x coordinate is 2.
				geom = new Point(w / 2, h / 2);
			}

		}
		return geom;
	}

	/**
	 * Creates an image for a set of symbol.
	 * 
	 * @param symbols
	 *            The Symbols that represent the objects to be drawn at the
	 *            specified width and height
	 * @param w
	 * @param h
	 * @return Bitmap object
	 */
	public static Bitmap[] getLegendImages(Symbol[] symbols, int w, int h) {
		return getLegendImages(symbols, null, w, h, Color.TRANSPARENT);
	}

	/**
	 * Creates an image for a set of symbol.
	 * 
	 * @param symbols
	 *            The Symbols that represent the objects to be drawn at the
	 *            specified width and height
	 * @param templateGeoms
	 *            The content that should be drawn in the images
	 * @param w
	 * @param h
	 * @param color
	 *            The background color of the image
	 * @return Bitmap object
	 */
	public static Bitmap[] getLegendImages(Symbol[] symbols,
			Geometry[] templateGeoms, int w, int h, int color) {
		// A null symbol array yields an empty array, not null.
		Bitmap[] images = new Bitmap[0];

		if (symbols != null) {
			// The result has one bitmap per symbol, in the same order as the input.
			images = new Bitmap[symbols.length];

			String[] jsons = new String[symbols.length];
			Object[] geoms = new Object[symbols.length];

			if (templateGeoms == null) {
				// A template array supplied by the caller must have at least as many entries as
				// there are symbols, or indexing fails. Text symbols are drawn from copies, as
				// createGeometry sets their sample text.
				symbols = symbols.clone();
				for (int i = 0; i < symbols.length; i++)
					if (symbols[i] instanceof TextSymbol)
						symbols[i] = symbols[i].copy();
				templateGeoms = createGeometries(symbols, w, h);
			}

			try {
				for (int i = 0; i < symbols.length; i++) {
					Symbol symbol = symbols[i];
					// A null entry fails here and surfaces as IllegalArgumentException.
					jsons[i] = symbol.toJson();
					geoms[i] = GeometryEngine.geometryToEsriShape(templateGeoms[i]);
					images[i] = Bitmap.createBitmap(w, h,
							Bitmap.Config.ARGB_8888);
				}

				// This uses the same red/blue swap as the single-image path.
				int realColor = Color.argb(Color.alpha(color),
						Color.blue(color), Color.green(color), Color.red(color));

				// All symbols are rendered in one native call, sharing the same width, height and
				// background.
				nativeCreateSymbolImages(jsons.length, jsons, geoms, w, h,
						realColor, images);

			} catch (Exception e) {
				Log.e("ArcGIS", "Can not create the swatch for the symbol.", e);
				throw new IllegalArgumentException(e);
			}
		}

		return images;
	}

	/**
	 * Produces one template per symbol, using the same rules as the single-image path.
	 */
	static Geometry[] createGeometries(Symbol[] symbols, int w, int h) {
		Geometry[] geometries = new Geometry[symbols.length];
		for (int i = 0; i < symbols.length; i++) {
			Symbol symbol = symbols[i];
			geometries[i] = createGeometry(symbol, w, h);
		}
		return geometries;
	}
	
	/**
	 * Parses a symbol out of a JSON tree
	 * 
	 * @param rootNode node of the symbol in the hierarchy.
	 * @return a <tt>Symbol</tt> object out of the <tt>rootNode</tt> or null.
	 */
	public final static Symbol parseSymbol(JsonNode rootNode)
			throws IOException {
		// A null tree gives null, with no exception.
		if (rootNode == null)
			return null;
		JsonNode typeNode = rootNode != null ? rootNode.get("type") : null;
		Symbol symbol = null;
		// This method accepts esriPFS but not esriCS, unlike createSymbol, which accepts both. Keep
		// the two lists in mind when adding types.
		if (typeNode != null) {
			String type = typeNode.getTextValue();
			if ("esriTS".equals(type)) {
				symbol = new TextSymbol(rootNode);
			} else if ("esriSMS".equals(type)) {
				symbol = new SimpleMarkerSymbol(rootNode);
			} else if ("esriSLS".equals(type)) {
				symbol = new SimpleLineSymbol(rootNode);
			} else if ("esriSFS".equals(type)) {
				symbol = new SimpleFillSymbol(rootNode);
			} else if ("esriPMS".equals(type)) {
				symbol = new PictureMarkerSymbol(rootNode);
			} else if ("esriPFS".equals(type)) {
				symbol = new PictureFillSymbol(rootNode);
			} else if (type != null
					&& type.startsWith(MultiLayerSymbol.TYPE_PREFIX)) {
                symbol = new MultiLayerSymbol(rootNode);

            }
		}

		return symbol;
	}

}
