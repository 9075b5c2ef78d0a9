package com.esri.core.portal;

import java.util.EnumSet;

/**
 * An enumeration of portal item types.
 */
public enum PortalItemType {
	/**
	 * A portal item containing Map Document files.
	 */
	MAP_DOCUMENT("Map Document"),
	/**
	 * A portal item that is an Explorer map.
	 */
	EXPLORER_MAP("Explorer Map"),
	/**
	 * A portal item containing globe document files.
	 */
	GLOBE_DOCUMENT("Globe Document"),
	/**
	 * A portal item containing scene files.
	 */
	SCENE_DOCUMENT("Scene Document"),
	/**
	 * A portal item containing a published map.
	 */
	PUBLISHED_MAP("Published Map"),
	/**
	 * A portal item containing a map package.
	 */
	MAP_PACKAGE("Map Package"),
	/**
	 * A portal item containing a geoprocessing package.
	 */
	GEOPROCESSING_PACKAGE("Geoprocessing Package"),
	/**
	 * A portal item containing locator packages.
	 */
	LOCATOR_PACKAGE("Locator Package"),
	/**
	 * A portal item containing tile packages.
	 */
	TILE_PACKAGE("Tile Package"),
	/**
	 * A portal item containing a Windows Mobile package.
	 */
	WINDOWS_MOBILE_PACKAGE("Windows Mobile Package"),
	/**
	 * A portal item type that allows templates to be used to create
	 * applications.
	 */
	DESKTOP_APPLICATION_TEMPLATE("Desktop Application Template"),
	/**
	 * A portal item that is a map template.
	 */
	MAP_TEMPLATE("Map Template"),
	/**
	 * A portal item that contains code samples.
	 */
	CODE_SAMPLE("Code Sample"),
	/**
	 * A portal item that has a geoprocessing sample.
	 */
	GEOPROCESSING_SAMPLE("Geoprocessing Sample"),
	/**
	 * A portal item that is a layer definition.
	 */
	LAYER("Layer"),
	/**
	 * A portal item that contains a layer package.
	 */
	LAYER_PACKAGE("Layer Package"),
	/**
	 * A portal item that is an Explorer layer.
	 */
	EXPLORER_LAYER("Explorer Layer"),
	/**
	 * A portal item that is a desktop add-in.
	 */
	DESKTOP_ADD_IN("Desktop Add In"),
	/**
	 * A portal item that is an Explorer add-in.
	 */
	EXPLORER_ADD_IN("Explorer Add In"),
	/**
	 * A portal item that is a map service.
	 */
	MAP_SERVICE("Map Service"),
	/**
	 * A portal item that is a geocoding service.
	 */
	GEOCODING_SERVICE("Geocoding Service"),
	/**
	 * A portal item that is a network analysis service.
	 */
	NETWORK_ANALYSIS_SERVICE("Network Analysis Service"),
	/**
	 * A portal item that is a globe service.
	 */
	GLOBE_SERVICE("Globe Service"),
	/**
	 * A portal item that is a geoprocessing service.
	 */
	GEOPROCESSING_SERVICE("Geoprocessing Service"),
	/**
	 * A portal item that is a geodata service.
	 */
	GEODATA_SERVICE("Geodata Service"),
	/**
	 * A portal item that is an image service.
	 */
	IMAGE_SERVICE("Image Service"),
	/**
	 * A portal item that is a geometry service.
	 */
	GEOMETRY_SERVICE("Geometry Service"),
	/**
	 * A portal item that is a feature service.
	 */
	FEATURE_SERVICE("Feature Service"),
	/**
	 * A portal item that is a kml file.
	 */
	KML("KML"),
	/**
	 * A portal item that is a wms service.
	 */
	WMS("WMS"),
	/**
	 * A portal item that is a WMTS service.
	 */
	WMTS("WMTS"),
	/**
	 * A portal item that is a web map.
	 */
	WEBMAP("Web Map"),
	/**
	 * A portal item that contains a web-based application.
	 */
	WEB_MAPPING_APPLICATION("Web Mapping Application"),
	/**
	 * A portal item that is mobile application.
	 */
	MOBILE_APPLICATION("Mobile Application"),
	/**
	 * A portal item that is a code attachment.
	 */
	CODE_ATTACHMENT("Code Attachment"),
	/**
	 * A portal item that lists featured items.
	 */
	FEATURED_ITEMS("Featured Items"),
	/**
	 * A portal item that is a feature collection.
	 */
	FEATURE_COLLECTION("Feature Collection"),
	/**
	 * A portal item that is a feature collection template
	 */
	FEATURE_COLLECTION_TEMPLATE("Feature Collection Template"),
	/**
	 * A portal item that is a symbol set
	 */
	SYMBOL_SET("Symbol Set"),
	/**
	 * A portal item that is a color set.
	 */
	COLOR_SET("Color Set"),
	/**
	 * A portal item that is a collection definition.
	 */
	COLLECTION_DEFINITION("Collection Definition"),
	/**
	 * A portal item that references an image.
	 */
	IMAGE("Image"),
	/**
	 * A portal item that references a word document.
	 */
	MICROSOFT_WORD("Microsoft Word"),
	/**
	 * A portal item that references a PowerPoint presentation.
	 */
	MICROSOFT_POWERPOINT("Microsoft Powerpoint"),
	/**
	 * A portal item that references an Excel workbook.
	 */
	MICROSOFT_EXCEL("Microsoft Excel"),
	/**
	 * A portal item that references a Visio document.
	 */
	MICROSOFT_VISIO("Visio Document"),
	/**
	 * A portal item that references an url.
	 */
	DOCUMENT_LINK("Document Link"),
	/**
	 * A portal item that references a pdf.
	 */
	PDF("PDF"),
	/**
	 * A portal item that is any other type not defined above.
	 */
	OTHER("Other"),
	/**
	 * A portal item that is a template.
	 */
	TEMPLATE("Template"),
	/**
	 * A portal item that is a project.
	 */
	PROJECT("Project"),
	/**
	 * A portal item that is an operation view.
	 */
	OPERATION_VIEW("Operation View"),
	/**
	 * A portal item that is an Operations Dashboard add-in.
	 */
	OPERATIONS_DASHBOARD_ADDIN("Operations Dashboard Add-in");

	String label;

	PortalItemType(String label) {
		this.label = label;
	}

	/**
	 * Matches the label exactly and case-sensitively; unknown or null text yields null rather than
	 * throwing, so callers must handle a null type.
	 */
	static PortalItemType fromString(String text) {
		// Shortcut for the most common label; the loop below would find the same value.
		if ("Web Map".equals(text))
			return WEBMAP;

		EnumSet<PortalItemType> portalItemType = EnumSet.allOf(PortalItemType.class);
		// Labels are unique, so the first match is the only one; order of iteration does not
		// matter.
		for (PortalItemType p : portalItemType) {
			if (p.toString().equals(text))
				return p;
		}
		return null;
	}

	/**
	 * Gets the string representation of this enum value.
	 * 
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public final String toString() {
		// Returns the portal's label, such as "Web Map", rather than the constant name, so name()
		// and toString() differ and fromString depends on this label.
		return this.label;
	}

}
