/*
 * Builds a WMTSServiceInfo from a WMTS capabilities document as SAX events arrive. startDocument
 * creates the info object. While a Layer or TileMatrixSet element is open, start, end and text
 * events inside it are forwarded to a WMTSLayerInfo or WMTSTileMatrixSet, which is added to the
 * info by identifier when its closing tag arrives. Outside those elements it keeps the service
 * title, abstract and version found under ServiceIdentification, and the GetTile URL advertised
 * for KVP requests. Text is gathered per element in a buffer that each start tag renews and each
 * end tag discards.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.internal.tasks.ogc.BaseXmlHandler;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;

import org.xml.sax.Attributes;

public class WMTSCapabilitiesHandler extends BaseXmlHandler {

	public static final String WMTS_NS = "http://www.opengis.net/wmts/1.0";
	public static final String OWS_NS = "http://www.opengis.net/ows/1.1";
	public static final String XLINK_NS = "http://www.w3.org/1999/xlink";

	private static final String SERVICE_IDENTIFICATION = "ServiceIdentification";
	private static final String VALUE = "Value";
	private static final String SERVICE_TYPE_VERSION = "ServiceTypeVersion";
	private static final String TITLE = "Title";
	private static final String ABSTRACT = "Abstract";
	private static final String OPERATION = "Operation";
	private static final String TILE_MATRIX_SET = "TileMatrixSet";
	private static final String LAYER = "Layer";

	private static final long serialVersionUID = 1L;
	private WMTSServiceInfo serviceInfo = null;
	/**
	 * Holds the trimmed text seen since the most recent start tag; it is null after an end tag, so
	 * text that follows a closing tag is dropped until the next element starts.
	 */
	protected StringBuilder text = null;
	private WMTSLayerInfo layerInfo = null;
	private WMTSTileMatrixSet tileMatrixSet = null;
	/**
	 * Set at each Operation element and true only while the latest Operation is named GetTile, so
	 * later Get and Value elements count only for GetTile.
	 */
	private boolean getTileSupported;
	/**
	 * Href of the Get element under the GetTile operation; it reaches the service info only after
	 * a Value of KVP confirms that encoding.
	 */
	private String kvpTileUrl;

	public WMTSServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		// The buffer is renewed before the namespace check, so elements in other namespaces also
		// start with empty text.
		text = new StringBuilder();

		if (!isKnownNamespace(uri))
			return;

		String currentElement = elementStack.peek();
		// Branch order matters: while a layer is open, every known child goes to the layer,
		// including a TileMatrixSet inside it, and a new layer or set is started only when none is
		// open.
		if (layerInfo != null && !LAYER.equals(localName)) {
			layerInfo.startElement(currentElement, attributes);
		} else if (tileMatrixSet != null && !TILE_MATRIX_SET.equals(localName)) {
			tileMatrixSet.startElement(currentElement, attributes);
		} else if (LAYER.equals(currentElement)) {
			layerInfo = new WMTSLayerInfo(serviceInfo);
		} else if (TILE_MATRIX_SET.equals(currentElement)) {
			tileMatrixSet = new WMTSTileMatrixSet();
		} else if (OPERATION.equals(currentElement)) {
			String operationName = attributes.getValue("name");
			if (operationName != null && "GetTile".equals(operationName)) {
				getTileSupported = true;
			} else {
				getTileSupported = false;
			}
		} else if ("Get".equals(currentElement) && getTileSupported) {
			// Prefers the xlink-namespaced href and falls back to a plain href attribute.
			String href = attributes.getValue(XLINK_NS, "href");
			kvpTileUrl = href != null ? href : attributes.getValue("href");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!isKnownNamespace(uri)) {
			super.endElement(uri, localName, qName);
			return;
		}

		// The stack is read before super.endElement runs, so its top still names the element being
		// closed.
		String currentElement = elementStack.peek();
		if (layerInfo != null && !LAYER.equals(currentElement)) {
			layerInfo.endElement(currentElement);
		} else if (tileMatrixSet != null
				&& !TILE_MATRIX_SET.equals(currentElement)) {
			tileMatrixSet.endElement(currentElement);
		} else if (LAYER.equals(currentElement)) {
			// Layers and sets are keyed by their identifier, and the open object is cleared so
			// that following elements are handled at service level again.
			serviceInfo.addLayer(layerInfo.getIdentifier(), layerInfo);
			layerInfo = null;
		} else if (TILE_MATRIX_SET.equals(currentElement)) {
			serviceInfo.addTileMatrixSet(tileMatrixSet.getIdentifier(),
					tileMatrixSet);
			tileMatrixSet = null;
		} else if (ABSTRACT.equals(currentElement)) {
			applyAbstract(text.toString());
		} else if (TITLE.equals(currentElement)) {
			applyTitle(text.toString());
		} else if (SERVICE_TYPE_VERSION.equals(currentElement)) {
			applyVersion(text.toString());
		} else if (VALUE.equals(currentElement) && getTileSupported
				&& kvpTileUrl != null) {
			String kvpValue = text.toString();
			if (kvpValue.equals("KVP")) {
				serviceInfo.setKVPTileRequestURL(kvpTileUrl);
			}
		}
		text = null;
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startDocument() {
		// A new info object is made for each document, so every parse starts empty; getServiceInfo
		// returns null until a document has started.
		serviceInfo = new WMTSServiceInfo();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);
		String charactersStr = new String(ch, start, length);
		// Each chunk is trimmed before it is appended, so whitespace at chunk boundaries is lost:
		// chunks "World " and "Map" give "WorldMap".
		charactersStr = charactersStr.trim();
		if (!elementStack.isEmpty() && text != null)
			text.append(charactersStr);

		// Nested objects receive the raw, untrimmed characters, and an open layer takes precedence
		// over a tile matrix set.
		if (layerInfo != null)
			layerInfo.characters(ch, start, length);
		else if (tileMatrixSet != null)
			tileMatrixSet.characters(ch, start, length);
	}

	private boolean isKnownNamespace(String uri) {
		// The empty namespace is accepted, so elements that carry no namespace are still read.
		return WMTS_NS.equals(uri) || OWS_NS.equals(uri) || "".equals(uri)
				|| XLINK_NS.equals(uri);
	}

	private void applyTitle(String title) {
		if (null != title && title.length() > 0) {
			// Only text inside ServiceIdentification is kept, so titles elsewhere in the document
			// are ignored, and empty text never overwrites a value.
			if (elementStack.contains(SERVICE_IDENTIFICATION)) {
				serviceInfo.setTitle(title);
			}
		}
	}

	private void applyAbstract(String abs) {
		if (null != abs && abs.length() > 0) {
			if (elementStack.contains(SERVICE_IDENTIFICATION)) {
				serviceInfo.setAbstract(abs);
			}
		}
	}

	private void applyVersion(String ver) {
		if (null != ver && ver.length() > 0) {
			if (elementStack.contains(SERVICE_IDENTIFICATION)) {
				serviceInfo.setVersion(ver);
			}
		}
	}
}
