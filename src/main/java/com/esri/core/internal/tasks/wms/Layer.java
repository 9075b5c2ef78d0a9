package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.ogc.OwsItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A Layer node of a WMS capabilities document. WmsCapabilitiesHandler hands it the elements
 * inside the layer (not those of nested layers), and it reads its own Name, Title, CRS or SRS,
 * bounding boxes and legend URL from them.
 */
public class Layer extends OwsItem {

	private String name;
	private String title;
	private String legendUrl;
	private SpatialReference spatialReference;
	private Envelope extent;
	private List<String> spatialReferences = new ArrayList<String>();
	/**
	 * The BoundingBox elements, each in its own CRS or SRS.
	 */
	private List<LayerExtent> extents = new ArrayList<LayerExtent>();
	/**
	 * LatLonBoundingBox (WMS 1.1) and EX_GeographicBoundingBox (WMS 1.3.0), both in longitude and
	 * latitude.
	 */
	private LayerExtent latLonBoundingBox;
	private LayerExtent boundingBox;
	private List<Layer> children = new ArrayList<Layer>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLegendUrl() {
		return legendUrl;
	}

	public void setLegendUrl(String legendUrl) {
		this.legendUrl = legendUrl;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public Envelope getExtent() {
		return extent;
	}

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public List<String> getSpatialReferences() {
		return spatialReferences;
	}

	public List<LayerExtent> getExtents() {
		return extents;
	}

	public LayerExtent getLatLonBoundingBox() {
		return latLonBoundingBox;
	}

	public LayerExtent getBoundingBox() {
		return boundingBox;
	}

	public List<Layer> getChildren() {
		return children;
	}

	public void addChild(Layer layer) {
		children.add(layer);
	}

	@Override
	public void startElement(String name, Attributes attributes) {
		// The depth checks here are made after super.startElement, and those in endElement before
		// super.endElement, so both see the same depth for an element.
		super.startElement(name, attributes);
		if (getStackSize() == 1 && "BoundingBox".equals(name)) {
			LayerExtent e = readBox(attributes);
			String crs = attributes.getValue(LayerExtent.CRS);
			// A CRS attribute marks a WMS 1.3.0 box; without it the box is read from the SRS
			// attribute.
			e.setType(crs != null ? LayerExtent.CRS : LayerExtent.SRS);
			e.setSrs(crs != null ? crs : attributes.getValue(LayerExtent.SRS));
			extents.add(e);
		} else if (getStackSize() == 1 && "LatLonBoundingBox".equals(name)) {
			latLonBoundingBox = readBox(attributes);
			// LatLonBoundingBox is always in longitude/latitude, so it gets CRS:84 whatever the
			// document says.
			latLonBoundingBox.setSrs(LayerExtent.GEOGRAPHIC);
		} else if (getStackSize() == 1 && "EX_GeographicBoundingBox".equals(name)) {
			// The four bounds follow as child elements.
			boundingBox = new LayerExtent();
			boundingBox.setSrs(LayerExtent.GEOGRAPHIC);
			boundingBox.setEnvelope(new Envelope());
		} else if ("OnlineResource".equals(name) && mStack.contains("LegendURL") && legendUrl == null) {
			// The first legend of the first style is kept.
			legendUrl = attributes.getValue("xlink:href");
			// Falls back to an href attribute without the xlink prefix.
			if (legendUrl == null)
				legendUrl = attributes.getValue("href");
		}
	}

	@Override
	public void endElement(String name) {
		String tag = getCurrentTagName();
		// With no character data collected, the text is empty.
		String text = mData != null ? mData.toString().trim() : "";
		if (getStackSize() == 1) {
			// Direct children of the layer; a Name or Title inside a Style is not the layer's.
			if ("Name".equals(tag)) {
				this.name = text;
			} else if ("Title".equals(tag)) {
				this.title = text;
			} else if ("CRS".equals(tag) || "SRS".equals(tag)) {
				// WMS 1.1.0 may list several codes in one element, separated by spaces.
				for (String srs : text.split("\\s+")) {
					if (srs.length() > 0)
						spatialReferences.add(srs);
				}
			}
		} else if (getStackSize() == 2 && boundingBox != null && mStack.contains("EX_GeographicBoundingBox")
				&& text.length() > 0) {
			Envelope e = boundingBox.getEnvelope();
			// A non-numeric bound makes parseDouble throw NumberFormatException; empty text is
			// skipped by the condition above.
			double value = Double.parseDouble(text);
			if ("westBoundLongitude".equals(tag))
				e.setXMin(value);
			else if ("eastBoundLongitude".equals(tag))
				e.setXMax(value);
			else if ("southBoundLatitude".equals(tag))
				e.setYMin(value);
			else if ("northBoundLatitude".equals(tag))
				e.setYMax(value);
		}
		super.endElement(name);
	}

	/**
	 * A box from the minx, miny, maxx and maxy attributes, in the order the reference system gives
	 * its axes.
	 */
	private static LayerExtent readBox(Attributes attributes) {
		// All four attributes must be present; a missing one makes Double.parseDouble throw.
		LayerExtent e = new LayerExtent();
		e.setEnvelope(new Envelope(Double.parseDouble(attributes.getValue("minx")),
				Double.parseDouble(attributes.getValue("miny")),
				Double.parseDouble(attributes.getValue("maxx")),
				Double.parseDouble(attributes.getValue("maxy"))));
		return e;
	}
}
