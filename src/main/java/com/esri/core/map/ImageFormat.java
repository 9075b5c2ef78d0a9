package com.esri.core.map;

public enum ImageFormat {
	JPG_PNG("jpgpng"),
	PNG("png"),
	PNG8("png8"),
	PNG24("png24"),
	JPG("jpg"),
	BMP("bmp"),
	GIF("gif"),
	TIFF("tiff"),
	PNG32("png32");
	
	private final String wireName;
	private ImageFormat(String wireName) {
		this.wireName = wireName;
	}
	
	/**
	 * Returns the wire name of this format
	 */
	@Override
	public final String toString() {
		return this.wireName;
	}
	
	/**
	 * Returns {@link ImageFormat} given the wire name
	 * @param wireName
	 * @return null if unknown
	 */
	public static ImageFormat fromString(String wireName) {
		if (wireName != null) {
			for (ImageFormat e : ImageFormat.values()) {
				// Exact, case-sensitive match on the wire name, so "PNG" gives null and "png"
				// gives PNG.
				if (wireName.equals(e.wireName)) {
					return e;
				}
			}
		}
		return null;
	}
}
