package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.common.CrsEnvelope;
import com.esri.core.ogc.OwsDescription;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A parsed WMTSLayer node. Contains the representation of an individual service
 * type, with all its metadata, that can be consumed by other visualization
 * artifacts such as a Map control.
 * 
 */
public class WMTSLayerInfo extends OwsDescription
{
	/**
	 * The layer parent service.
	 */
	private WMTSServiceInfo serviceInfo;
	
	/**
	 * The sublayers of this layer.
	 */
	List<WMTSLayerInfo> subLayers;
	
	/**
	 * The layer identifier.
	 */
	String identifier = null;
	
	/**
	 * The layer abstract tag.
	 */
	String abstractText = null;
	
	/**
	 * The latlon extent.
	 */
	protected CrsEnvelope latlonExtent = null;
	
	/**
	 * The current wgs84 extent.
	 */
	protected CrsEnvelope mCurWgs84Extent = null;


	/**
	 * The Style node currently being parsed.
	 */
	private WMTSStyle currentStyle = null;

	/**
	 * The parsed ResourceURL nodes, keyed by resource type and format.
	 */
	private Map<String, ResourceUrlInfo> resourceUrls = new HashMap<String, ResourceUrlInfo>();
	
	/**
	 * The  wgs84 extent of the layer.
	 */
	private List<CrsEnvelope> wgs84Extents = new ArrayList<CrsEnvelope>();
	
	/**
	 * The bounding box extents of the layer, keyed by wkid.
	 */
	private Map<Integer, CrsEnvelope> extentsByWkid = new HashMap<Integer, CrsEnvelope>();

	/**
	 * A watch list of tags with the WMTS type Style.
	 */
	private Map<String, WMTSStyle> stylesById = new HashMap<String, WMTSStyle>();
	/**
	 * A watch list of tags with the WMTS type Format.
	 */
	private ArrayList<String> formats = new ArrayList<String>();
	
	/**
	 * A watch list of tags with the WMTS type TileMatrixSetLink.
	 */
	private Map<String, WMTSTileMatrixSetLink> tileMatrixSetLinks = new HashMap<String, WMTSTileMatrixSetLink>();

	/**
	 * The default style of the WMTS layer.
	 */
	private WMTSStyle defaultStyle;
	
	/**
	 * Processes the current BoundingBox.
	 */
	private CrsEnvelope currentExtent;
	
	/**
	 * Processes the current TileMatrixSetLink.
	 */
	private WMTSTileMatrixSetLink currentTileMatrixSetLink;

	/**
	 * Constructor.
	 * @param serviceInfo The parent service.
	 */
	public WMTSLayerInfo(WMTSServiceInfo serviceInfo)
	{
		this.serviceInfo = serviceInfo;
	}
	
	/**
	 * Create a WMTSLayerInfo from a portal layer.
	 */
	public WMTSLayerInfo(WMTSServiceInfo serviceInfo, WebMapLayer webMapLayer)
	{
		this.serviceInfo = serviceInfo;
		this.identifier = webMapLayer.getWmtsLayerId();
		
		defaultStyle = new WMTSStyle();
		stylesById.put(defaultStyle.getIdentifier(), defaultStyle);
		
		// A placeholder entry, so that getFormats is never empty for a layer built from a web map
		// layer.
		formats.add("dummy");
		
		WMTSTileMatrixSetLink wmtsTileMatrixSetLink = new WMTSTileMatrixSetLink();
		wmtsTileMatrixSetLink.setTileMatrixSetIdentifier(webMapLayer.getWmtsTileMatrixSetId());
		tileMatrixSetLinks.put(webMapLayer.getWmtsTileMatrixSetId(), wmtsTileMatrixSetLink);
	}
	
	/**
	 * Adds a sublayer to this parent and builds the hierarchy.
	 * @param subLayer The layer to aggregate.
	 */
	void addSubLayer(WMTSLayerInfo subLayer)
	{
		if (subLayers == null)
			subLayers = new ArrayList<WMTSLayerInfo>();
		
		subLayers.add(subLayer);
	}
	
	/**
	 * Sets the identifier of the layer after parsing it.
	 * @param value The identifier of the layer.
	 */
	void setTitle(String value)
	{
		// This stores the identifier and not a display title. It shadows the private setTitle in
		// OwsDescription, so getTitle is not changed by this call.
		identifier = value;
	}

	/**
	 * The unique identifier of the layer
	 * @return identifier The identifier of the layer.
	 */
	public String getIdentifier()
	{
		return identifier;
	}
	
	/**
	 * Sets the abstract of the layer after parsing it.
	 * @param value The abstract of the layer.
	 */
	void setAbstractText(String value)
	{
		abstractText = value;
	}
	
	/**
	 * Returns the service from which this metadata was parsed.
	 * @return The parent service.
	 */
	public WMTSServiceInfo getServiceInfo()
	{
		return serviceInfo;
	}
	
	/**
	 * The bounding box extent of the layer.
	 */
	public List<CrsEnvelope> getExtents()
	{
		return new ArrayList<CrsEnvelope>(extentsByWkid.values());
	}
	
	/**
	 * The bounding box extent of the layer for the specified wkid.
	 */
	public CrsEnvelope getExtentByWkid(int wkid)
	{
		return this.extentsByWkid.get(wkid);
	}
	
	/**
	 * The WGS84 bounding box extent of the layer.
	 */
	public List<CrsEnvelope> getWgs84Extents()
	{
		return wgs84Extents;
	}
	
	/**
	 * The resource URLs to the WMTS layer resources.
	 * @return the resource URLs.
	 */
	public List<ResourceUrlInfo> getResourceUrls()
	{
		return new ArrayList<ResourceUrlInfo>(resourceUrls.values());
	}
	
	/**
	 * The resource URLs to the WMTS layer resources, by type and format.
	 * @return the resource URLs.
	 */
	public ResourceUrlInfo getResourceUrlByTypeAndFormat(String urlType, String format)
	{
		// The key is built the same way as in parseResourceUrl: type + ":" + format. A null part
		// appears as the text "null".
		return resourceUrls.get(urlType + ":" +  format);
	}
	
	/**
	 * Returns all the tile matrix set ids used by this layer
	 */
	public List<String> getTileMatrixSetIds()
	{
		return new ArrayList<String>(tileMatrixSetLinks.keySet());
	}
	
	/**
	 * Returns all the tile matrix set links for this layer
	 */
	public List<WMTSTileMatrixSetLink> getTileMatrixSetLinks()
	{
		return new ArrayList<WMTSTileMatrixSetLink>(tileMatrixSetLinks.values());
	}
	
	/**
	 * Returns the tile matrix set link with the specified id.
	 * @param id The tile matrix set id.
	 */
	public WMTSTileMatrixSetLink getTileMatrixSetLinkById(String id)
	{
		return tileMatrixSetLinks.get(id);
	}
	
	/**
	 * Returns all the styles of this layer
	 */	
	public List<WMTSStyle> getStyles()
	{
		return new ArrayList<WMTSStyle>(stylesById.values());
	}
	
	/**
	 * Returns all the style ids used by this layer
	 */
	public List<String> getStyleIds()
	{
		return new ArrayList<String>(stylesById.keySet());
	}
	
	/**
	 * Returns the style with the specified id.
	 * @param styleId The style id.
	 */
	public WMTSStyle getStyleById(String styleId)
	{
		return stylesById.get(styleId);
	}
	
	/**
	 * Returns the default style.
	 */
	public WMTSStyle getDefaultStyle()
	{
		if (defaultStyle == null && !stylesById.isEmpty())
		{
			// With no style marked isDefault, this falls back to an arbitrary one, because HashMap
			// iteration order is unspecified. The choice is then cached.
			defaultStyle = stylesById.values().iterator().next();
		}
		
		return defaultStyle;
	}
	
	/**
	 * Returns all the formats supported by this layer
	 */
	public List<String> getFormats()
	{
		return formats;
	}

	
	void setLatlonExtent(CrsEnvelope extent)
	{
		latlonExtent = extent;
	}
	
	/**
	 * Processes the start of an XML element within the layer.
	 * 
	 * @param uri
	 *            The tag name.
	 * @param attributes
	 *            The tag attributes.
	 */
	@Override
	public void startElement(String uri, Attributes attributes)
	{
		super.startElement(uri, attributes);
	
		if ("WGS84BoundingBox".equals(uri))
		{
			mCurWgs84Extent = new CrsEnvelope();
			mCurWgs84Extent.setCrs(CrsEnvelope.WGS84_CRS);
			mCurWgs84Extent.setEnvelope(new Envelope());
		}
		else if ("BoundingBox".equals(uri))
		{
			currentExtent = new CrsEnvelope();
			currentExtent.setEnvelope(new Envelope());
			parseBoundingBox(attributes);
		}
		else if ("ResourceURL".equals(uri))
		{
			parseResourceUrl(attributes);
		}
		else if ("Style".equals(uri))
		{
			String isDefault = attributes.getValue("isDefault");
			boolean isDefaultStyle = isDefault != null && isDefault.equals("true") ? true : false;
			currentStyle = new WMTSStyle(isDefaultStyle);
			if (isDefaultStyle)
			{
				defaultStyle = currentStyle;
			}
		}
		else if ("TileMatrixSetLink".equals(uri))
		{
			currentTileMatrixSetLink = new WMTSTileMatrixSetLink();
		}
		else
		{
			// Other tags go to the open TileMatrixSetLink first, then to the open Style. This lets
			// their own parsers see the child elements.
			if (currentTileMatrixSetLink != null)
			{
				currentTileMatrixSetLink.startElement(uri, attributes);
			}
			else if (currentStyle != null)
			{
				currentStyle.startElement(uri, attributes);
			}
		}
	}

	/**
	 * Processes the end of an XML element within the layer.
	 * 
	 * @param uri
	 *            The tag name.
	 */
	@Override
	public void endElement(String uri)
	{
		String name = getCurrentTagName();

		// Ends of child elements are delegated for as long as a link or style is open. Only its
		// own closing tag falls through to be handled here.
		if (currentTileMatrixSetLink != null && !"TileMatrixSetLink".equals(name))
		{
			currentTileMatrixSetLink.endElement(uri);
		}
		else if (currentStyle != null && !"Style".equals(name))
		{
			currentStyle.endElement(uri);
		}
		else if (name.equals("Identifier"))
		{
			// Identifier is trimmed here but not in readLowerCorner or readUpperCorner.
			readIdentifier(mData.toString().trim());
		}
		else if (name.equals("LowerCorner"))
		{
			readLowerCorner(mData.toString());
		}
		else if (name.equals("UpperCorner"))
		{
			readUpperCorner(mData.toString());
		}
		else if ("WGS84BoundingBox".equals(name))
		{
			if (mCurWgs84Extent != null)
			{
				wgs84Extents.add(mCurWgs84Extent);
				mCurWgs84Extent = null;
			}
		}
		else if ("BoundingBox".equals(name))
		{
			if (currentExtent != null)
			{
				// Bounding boxes are keyed by wkid, so a later box with the same CRS replaces an
				// earlier one.
				extentsByWkid.put(CrsEnvelope.toWkid(currentExtent.getCrs()), currentExtent);
				currentExtent = null;
			}
		}
		else if ("Style".equals(name))
		{
			if (currentStyle != null)
			{
				stylesById.put(currentStyle.getIdentifier(), currentStyle);
				currentStyle = null;
			}
		}
		else if ("Format".equals(name))
		{
			formats.add(mData.toString());
		}
		else if ("TileMatrixSetLink".equals(name) && currentTileMatrixSetLink != null)
		{
			tileMatrixSetLinks.put(currentTileMatrixSetLink.getTileMatrixSetIdentifier(), currentTileMatrixSetLink);
			currentTileMatrixSetLink = null;
		}

		super.endElement(uri);
	}

	/**
	 * Collects character data, passing it on to the tile matrix set link or
	 * style currently being parsed.
	 * 
	 * @param ch
	 *            A character array.
	 * @param start
	 *            Position in ch.
	 * @param length
	 *            The number of characters.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (currentTileMatrixSetLink != null)
		{
			currentTileMatrixSetLink.characters(ch, start, length);
		}
		else if (currentStyle != null)
		{
			currentStyle.characters(ch, start, length);
		}
		// The text is also collected here because this layer's own tags, such as Format and the
		// corners, read it from mData.
		super.characters(ch, start, length);
	}

	/**
	 * Parses a ResourceURL tag and stores it by resource type and format.
	 */
	private void parseResourceUrl(Attributes attributes)
	{
		String format = attributes.getValue("format");		
		String resourceType = attributes.getValue("resourceType");
		// A later ResourceURL with the same type and format replaces the earlier one.
		resourceUrls.put(resourceType + ":" + format, new ResourceUrlInfo(format, resourceType, attributes.getValue("template")));
	}

	/**
	 * Sets the crs of the current bounding box from its attributes.
	 */
	private void parseBoundingBox(Attributes attributes)
	{
		if (currentExtent != null)
		{
			currentExtent.setCrs(parseCrs(attributes.getValue("crs")));
		}
	}

	/**
	 * Converts a crs string to an "EPSG:wkid" string, or an empty string.
	 */
	private String parseCrs(String crs)
	{
		String topic = "";
		// A missing crs attribute gives an empty string. For example, "urn:ogc:def:crs:EPSG::3857"
		// becomes "EPSG:3857".
		if (crs != null && crs.toLowerCase().contains("epsg"))
		{
			String vals[] = crs.split(":");
			int wkid = 0;
			try
			{
				// A non-numeric last segment leaves wkid at 0, and parseCrs then returns "".
				wkid = Integer.parseInt(vals[vals.length - 1]);
			}
			catch (NumberFormatException e)
			{
			}
			// Map the unofficial 900913 code to the Web Mercator wkid
			if (wkid == 900913)
			{
				wkid = SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
			}
			if (wkid > 0)
			{
				topic = "EPSG:" + wkid;
			}
		}
		return topic;
	}

	/**
	 * Parses the layer Identifier.
	 */
	private void readIdentifier(String text)
	{
		// Only an Identifier that is a direct child of the layer is stored, not one nested in a
		// deeper element.
		if (text != null && text.length() > 0 && getStackSize() == 1)
		{
			setTitle(text);
		}
	}

	/**
	 * Parse UpperCorner string for x/y value
	 */
	private void readUpperCorner(String text)
	{
		Envelope env = null;
		// A WGS84 box in progress takes priority over a BoundingBox. Coordinates are split on
		// single spaces in x y order.
		if (mCurWgs84Extent != null)
		{
			env = mCurWgs84Extent.getEnvelope();
		}
		else if (currentExtent != null)
		{
			env = currentExtent.getEnvelope();
		}
		
		if (env != null)
		{
			String[] coords = text.split(" ");
			env.setXMax(Double.parseDouble(coords[0]));
			env.setYMax(Double.parseDouble(coords[1]));
		}
	}

	/**
	 * Parse LowerCorner string for x/y value
	 */
	private void readLowerCorner(String text)
	{
		Envelope env = null;
 
		if (mCurWgs84Extent != null)
		{
			env = mCurWgs84Extent.getEnvelope();
		}
		else if (currentExtent != null)
		{
			env = currentExtent.getEnvelope();
		}
		
		if (env != null)
		{
			String[] coords = text.split(" ");
			env.setXMin(Double.parseDouble(coords[0]));
			env.setYMin(Double.parseDouble(coords[1]));
		}
	}
	
	/**
	 * The sublayers of this layer.
	 */
	public List<WMTSLayerInfo> getSubLayers()
	{
		return subLayers;
	}
}
