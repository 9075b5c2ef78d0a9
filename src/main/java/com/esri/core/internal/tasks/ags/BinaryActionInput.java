/*
 * Collects the parameters of a map export and turns them into the string map that ActionTask sends
 * to "/export". Setters fill the fields; buildRequestParams, reached through
 * generateRequestParams, writes only the values that are set, in a fixed order. The extent, size
 * and layer definitions become delimited strings, and dynamic layers and layer time options become
 * JSON. Spatial references are sent as full JSON through the inherited toSpatialReferenceParam
 * when useFullSpatialReference and supportsFullSpatialReference both hold, and otherwise as a
 * numeric id.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeOptions;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

public class BinaryActionInput extends ExportParams
{
	private static final long		serialVersionUID	= 1L;

	Envelope						bbox;
	SpatialReference				bboxSpatialReference;

	/**
	 * Width and height start at -1, so unless both are set to positive values no size parameter is
	 * sent.
	 */
	int								width				= -1;
	int								height				= -1;
	String							format				= "png";
	boolean							transparent			= true;
	SpatialReference				imageSpatialReference;

	boolean							returnJson			= false;

	String							hiddenLayers		= null;

	Map<Integer, String>			layerDefinitions	= null;

	/**
	 * Zero leaves dpi out of the request; a positive value is truncated to an integer when sent.
	 */
	float							dpi					= 0;

    private String                  gdbVersion          = null;

	private List<DynamicLayerInfo>	dynamicLayers;

    private Map<Integer, TimeOptions> layerTimeOptions;
    private TimeExtent              timeExtent;

	/**
	 * The list is stored by reference, so changes made to it later show up in the next built
	 * request.
	 */
	public BinaryActionInput(Envelope extent, SpatialReference esriSR, int width, int height,
			List<DynamicLayerInfo> dynamicLayers)
	{
		this.bbox = extent;
		this.width = width;
		this.height = height;
		this.bboxSpatialReference = esriSR;
		this.dynamicLayers = dynamicLayers;
	}

	public BinaryActionInput(Envelope extent, SpatialReference esriSR, int width, int height)
	{
		this(extent, esriSR, width, height, null);
	}

	/**
	 * Gets the extent.
	 */
	public Envelope getBbox()
	{
		return bbox;
	}

	public void setBbox(Envelope extent)
	{
		this.bbox = extent;
	}

	/**
	 * Gets the exported width.
	 */
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	/**
	 * Gets the exported height.
	 */
	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * Gets the image format.
	 * <p>
	 * Returns the image format. Default value is "png".
	 */
	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	/**
	 * Gets the transparent flag.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}

	public void setTransparent(boolean transparent)
	{
		this.transparent = transparent;
	}

	/**
	 * Gets the image spatial reference.
	 */
	public SpatialReference getImageSpatialReference()
	{
		return imageSpatialReference;
	}

	public void setImageSpatialReference(SpatialReference imageSR)
	{
		this.imageSpatialReference = imageSR;
	}

	public boolean isReturnJson()
	{
		return returnJson;
	}

	public void setReturnJson(boolean returnJson)
	{
		this.returnJson = returnJson;
	}

	public String getHiddenLayers()
	{
		return hiddenLayers;
	}

	/**
	 * Sets the layers to hide from the exported image. A blank string is
	 * replaced with <code>-1</code>.
	 * 
	 * @param layerIds comma-separated list of layer ids
	 */
	public void setHiddenLayers(String layerIds)
	{
		// null is kept as it is and leaves the layers parameter out; "  " becomes "-1", which
		// buildRequestParams then sends as "hide:-1".
		hiddenLayers = layerIds == null || (layerIds.trim().length() > 0) ? layerIds : "-1";
	}

	public void setDpi(float dpi)
	{
		this.dpi = dpi;
	}

	public List<DynamicLayerInfo> getDynamicLayers()
	{
		return dynamicLayers;
	}

	public void setDynamicLayers(List<DynamicLayerInfo> dynamicLayers)
	{
		this.dynamicLayers = dynamicLayers;
	}

    public Map<Integer, TimeOptions> getLayerTimeOptions() {
        return layerTimeOptions;
    }

    public void setLayerTimeOptions(Map<Integer, TimeOptions> layerTimeOptions) {
        this.layerTimeOptions = layerTimeOptions;
    }

    public TimeExtent getTimeExtent() {
        return timeExtent;
    }

    public void setTimeExtent(TimeExtent timeExtent) {
        this.timeExtent = timeExtent;
    }

	public HashMap<String, String> buildRequestParams()
	{
		// A LinkedHashMap behind the HashMap type keeps parameters in the order they are put.
		HashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("f", returnJson ? "json" : "image");

		// Set bounding box for the exported image.
		if (bbox != null)
		{
            // Written as "xmin,ymin,xmax,ymax"; an envelope from (-120,30) to (-100,45) gives
            // "-120.0,30.0,-100.0,45.0", because Double.toString keeps the decimal.
            params.put("bbox", Double.toString(bbox.getXMin()) + "," + Double.toString(bbox.getYMin()) + "," +
                    Double.toString(bbox.getXMax()) + "," + Double.toString(bbox.getYMax()));

            if (useFullSpatialReference() && supportsFullSpatialReference())
                params.put("bboxSR", toSpatialReferenceParam(bboxSpatialReference));
            else if (bboxSpatialReference != null)
                params.put("bboxSR", Integer.toString(bboxSpatialReference.getID()));
		}

		// Set the width and height of the exported image.
		if (width > 0 && height > 0)
		{
			params.put("size", Integer.toString(width) + "," + Integer.toString(height));
		}

		if (format != null)
		{
			params.put("format", format);
		}

		// transparent is always sent, as "true" or "false", even when left at its default.
		params.put("transparent", this.transparent ? "true" : "false");

		if (dpi > 0)
		{
			// The cast truncates, so a dpi of 96.7 is sent as "96".
			params.put("dpi", Integer.toString((int) dpi));
		}

		if (imageSpatialReference != null)
		{
			if (useFullSpatialReference() && supportsFullSpatialReference())
				params.put("imageSR", toSpatialReferenceParam(imageSpatialReference));
			else
				params.put("imageSR", Integer.toString((imageSpatialReference.getID())));
		}

		// Set attribute filtering for the exported image, e.g.
		// "3:STATE_NAME='Kansas'", one "id:definition" pair per sublayer.
		if (layerDefinitions != null)
		{
			if (!layerDefinitions.isEmpty())
			{
				StringBuilder builder = new StringBuilder();
				boolean init = true;
				// Pairs are joined with ';' in the map's iteration order; {0: "POP > 1000", 2:
				// "TYPE = 'A'"} gives "0:POP > 1000;2:TYPE = 'A'", and an empty map sends nothing.
				for (Map.Entry<Integer, String> entry : layerDefinitions.entrySet())
				{
					if (init)
					{
						init = false;
					}
					else
					{
						builder.append(';');
					}
					builder.append(entry.getKey());
					builder.append(':');
					builder.append(entry.getValue());
				}
				params.put("layerDefs", builder.toString());
			}
		}

		if (dynamicLayers != null)
		{
			if (!dynamicLayers.isEmpty())
			{
				StringWriter stringWriter = new StringWriter();
				try
				{
					JsonGenerator json = JsonGeneratorUtil.createGenerator(stringWriter);
					json.writeStartArray();
					for (DynamicLayerInfo mapImageLayerInfo : dynamicLayers)
					{
						// Each layer's toJson text is inserted verbatim as one array element,
						// giving "[{...},{...}]".
						json.writeRawValue(mapImageLayerInfo.toJson());
					}
    				
					json.writeEndArray();
					json.close();
				}
				catch (IOException e)
				{
					// On either exception the trace is printed, and the parameter is still added
					// below with whatever the writer holds at that point.
					e.printStackTrace();
				} catch (Exception e) {
                    e.printStackTrace();
                }
				params.put("dynamicLayers", stringWriter.toString());
			}
		}

        if (layerTimeOptions != null) {
            if (!layerTimeOptions.isEmpty()) {
                StringWriter stringWriter = new StringWriter();
                try {
                    JsonGenerator json = JsonGeneratorUtil.createGenerator(stringWriter);

                    json.writeStartObject();
                    // Produces an object keyed by layer id as a string; layer 2 yields {"2": <its
                    // options JSON>}.
                    for (Integer layer : layerTimeOptions.keySet()) {
                        json.writeFieldName(layer.toString());
                        json.writeRawValue(layerTimeOptions.get(layer).toJson());
                    }
                    json.writeEndObject();
                    json.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("layerTimeOptions", stringWriter.toString());
            }
        }

        if (timeExtent != null) {
            // The time value is whatever TimeExtent.toString returns.
            params.put("time", timeExtent.toString());
        }

		// Ids "1,4" are sent as layers=hide:1,4.
		if (hiddenLayers != null && hiddenLayers.trim().length() > 0)
			params.put("layers", "hide:" + hiddenLayers);

		// An empty gdbVersion is treated like null and not sent.
		if(gdbVersion != null && gdbVersion.length()>0)
            params.put("gdbVersion", gdbVersion);
		
		return params;
	}

	public Map<Integer, String> getLayerDefinitions()
	{
		return layerDefinitions;
	}

	public void setLayerDefinitions(Map<Integer, String> layerDefinitions)
	{
		this.layerDefinitions = layerDefinitions;
	}

	@Override
	public Map generateRequestParams()
	{
		// Returns the map from buildRequestParams, so callers get the same insertion order.
		return buildRequestParams();
	}

	@Override
	public boolean validate()
	{
        return false;
	}

    public String getGdbVersion() {
        return gdbVersion;
    }

    public void setGdbVersion(String gdbVersion) {
        this.gdbVersion = gdbVersion;
    }
}
