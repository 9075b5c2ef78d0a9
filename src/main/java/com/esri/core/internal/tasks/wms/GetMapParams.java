package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.Map;

/**
 * The parameters that are used for executing {@link GetMapTask}. GetMapParams allows modifying the 
 * following properties: extent, width and height. 
 */
public class GetMapParams extends WmsRequest {

	private static final long serialVersionUID = 1L;

	private String[] layers = null;
	private String srs; 
	private Envelope extent;

	/**
	 * -1 marks an unset size. validate rejects only negative sizes, so zero passes.
	 */
	private int width = -1;
	private int height = -1;
	private boolean transparent;

	String format;
	
	public GetMapParams(String version, String[] layers, String srs, Envelope extent, int width, int height, 
			String format, boolean isTransparent) {
		super("GetMap");
		setVersion(version);

		if (format != null) {
			this.format = format;
		}
		else {
			// A null format falls back to PNG.
			this.format = "image/png";
		}
		
		this.layers = layers;
		this.srs  = srs; 
		setExtent(extent);
		setWidth(width);
		setHeight(height);
		this.transparent = isTransparent;
	}

	/**
	 * Gets the layers to render
	 * @return the layers.
	 */
	public String[] getLayers() {
		return layers;
	}

	/**
	 * Gets the spatial reference system of the rendered image, sent as CRS for WMS 1.3.0 and SRS otherwise.
	 * @return The spatial reference system.
	 */
	public String getSrs() {
		return srs;
	}

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	/**
	 * Gets the extent of the rendered image.
	 * @return The extent.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Sets the width, in pixels, of the rendered image.
	 * @param Width The width, in pixels, of the rendered image.
	 */
	public void setWidth(int Width) {
		this.width = Width;
	}

	/*
	 * Returns the Width property.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the height, in pixels, of the rendered image.
	 * @param Height The height, in pixels, of the rendered image.
	 */
	public void setHeight(int Height) {
		this.height = Height;
	}

	/**
	 * Gets the height, in pixels, of the rendered image.
	 * @return The height, in pixels, of the rendered image.
	 */
	public int getHeight() {
		return height;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		// Assumes validate has passed: layers and extent are dereferenced without null checks.
		Map<String, String> params = super.generateRequestParams();
		
		params.put("LAYERS", JsonGeneratorUtil.joinObjects(layers, ","));
		// WMS 1.3.0 names this parameter CRS; earlier versions use SRS.
		params.put("1.3.0".equals(version) ?"CRS" : "SRS", srs);
		// With swapped axes, BBOX is sent as ymin,xmin,ymax,xmax. For example, x 10..20 and y
		// 40..50 gives "40.0,10.0,50.0,20.0".
		if (LayerExtent.isAxisSwapped(version, srs)) {
			params.put("BBOX", String.format("%s,%s,%s,%s", extent.getYMin(), extent.getXMin(), extent.getYMax(), extent.getXMax()));
		} else {
			params.put("BBOX", String.format("%s,%s,%s,%s", extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax()));
		}
		params.put("WIDTH", Integer.toString(width));
		params.put("HEIGHT", Integer.toString(height));
        params.put("TRANSPARENT",transparent ? "TRUE" : "FALSE");
		// One empty style per layer, so n layers give n-1 commas. For example, 3 layers give ",,",
		// which requests the default style for each.
		StringBuilder styles = new StringBuilder("");
		for (int i = 1; i < layers.length; ++i) {
			styles.append(",");
		}
		params.put("STYLES", styles.toString());
		if (format != null && format.length() > 0) {
			params.put("FORMAT", format);
		}

		return params;
	}

	/**
	 * Validates the parameters. GetMapParams are valid if version, srs, layers, extent, height and width are set.
	 * @return true if the parameters are valid.
	 */
	@Override
	public boolean validate() {
		if (getVersion() == null || getVersion().length() <= 0) {
			return false;
		}
		if (layers == null || layers.length <= 0) {
			return false;
		} 
		if (srs == null) {
			return false;
		}
		if (extent == null) {
			return false;
		}
		if (width < 0) {
			return false;
		}
		if (height < 0) {
			return false;
		}

		return true;
	}
}
