package com.esri.core.ogc;

/**
 * A ResourceURL of a WMTS layer: a URL template for one resource type (such as "tile") in one
 * format.
 */
public class ResourceUrlInfo {
	private String format;
	private String resourceType;
	private String template;

	/**
	 * The values are stored as given, nulls included. Nothing checks the format or the template's
	 * placeholders.
	 */
	public ResourceUrlInfo(String format, String resourceType, String template) {
		this.format = format;
		this.resourceType = resourceType;
		this.template = template;
	}

	/**
	 * The MIME type of the resource, for example image/png.
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * The resource type, for example tile.
	 */
	public String getResourceType() {
		return resourceType;
	}

	/**
	 * The URL template, for example ".../{TileMatrix}/{TileRow}/{TileCol}.png".
	 */
	public String getTemplate() {
		return template;
	}
}
