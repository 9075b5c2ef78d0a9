/*
 * Holds the description of an image service read from its JSON: version, names, extents, pixel
 * sizes, per-band value statistics, pixel type, scale range, fields, time info and mosaic
 * settings. fromJson walks the object's keys once. It hands nested values to the
 * JsonGeneratorUtil, Field and TimeInfo readers, and it turns the mosaic method and operator names
 * into int codes through two private lookups. Values the JSON leaves out keep their defaults: NaN
 * for pixel sizes and scales, -1 for the mosaic codes, and null or 0 otherwise.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.map.Field;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.TimeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/***
 * Contains information on an image service.
 */
public class ImageServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	// Server side values for the mosaic method
	private static final String NONE_VALUE = "None";
	private static final String CENTER_VALUE = "Center";
	private static final String NORTH_WEST_VALUE = "NorthWest";
	private static final String LOCK_RASTER_VALUE = "LockRaster";
	private static final String BY_ATTRIBUTE_VALUE = "ByAttribute";
	private static final String NADIR_VALUE = "Nadir";
	private static final String VIEWPOINT_VALUE = "Viewpoint";
	private static final String SEAMLINE_VALUE = "Seamline";

	// Server side values for the mosaic operator
	private static final String BLEND_VALUE = "Blend";
	private static final String SUM_VALUE = "Sum";
	private static final String FIRST_VALUE = "First";
	private static final String LAST_VALUE = "Last";
	private static final String MAX_VALUE = "Max";
	private static final String MEAN_VALUE = "Mean";
	private static final String MIN_VALUE = "Min";

	String serviceName; // name of the service

	double currentVersion; // the current version
	String serviceDescription;
	String name; //name of the service layer
	String description; //description of the service layer
	MapGeometry extent; // extent of the layer
	Envelope initialExtent; // initial extent
	Envelope fullExtent; // full extent

	/**
	 * NaN marks a pixel size that the JSON did not give, so a caller can tell it apart from a real
	 * 0 with Double.isNaN.
	 */
	double pixelSizeX = Double.NaN;
	double pixelSizeY = Double.NaN;

	int bandCount; // number of bands in the raster.
	ImageServiceParameters.PIXEL_TYPE pixelType; // pixel type.

	double minPixelSize = Double.NaN;
	double maxPixelSize = Double.NaN;
	
	double minScale = Double.NaN;
	double maxScale = Double.NaN;

	/**
	 * -1 stands for both a missing key and a name that neither lookup recognises, because both
	 * lookups return -1 when nothing matches.
	 */
	int defaultMosaicMethod = -1;
	int mosaicOperator = -1;

	String sortField;
	String sortValue;

	String copyrightText;
	String serviceDataType;
	double[] minValues, maxValues;	// The minimum and maximum pixel value of each band in the data source.
	double[] meanValues;			// The mean pixel value of each band in the data source.
	double[] stdvValues;			// The standard deviation of the pixel values of each band in the data source.
	String objectIdField;			// The field name of the OID field.
	Field[] fields;					// The list of fields in the data source.
	
	TimeInfo timeInfo;

	/**
	 * Create instance of imageservice information.
	 * 
	 * @param serviceName
	 *            name of the service
	 */
	public ImageServiceInfo(String serviceName) {
		// Only the service name is set here; the other fields keep their defaults until fromJson
		// or the setters assign them.
		this.serviceName = serviceName;
	}

	/**
	 * Returns serialVersionUID, which is 1, and not the service's currentVersion.
	 */
	public static long getVersion() {
		return serialVersionUID;
	}

	public double getCurrentVersion() {
		return currentVersion;
	}

	public String getServiceDescription() {
		return serviceDescription;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public MapGeometry getExtent() {
		return extent;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}

	/**
	 * fromJson calls this with the geometry read for initialExtent, and callers may also replace
	 * the value.
	 */
	public void setInitialExtent(Envelope initialExtent) {
		this.initialExtent = initialExtent;
	}

	public Envelope getFullExtent() {
		return fullExtent;
	}

	public void setFullExtent(Envelope fullExtent) {
		this.fullExtent = fullExtent;
	}

	public double getPixelSizeX() {
		return pixelSizeX;
	}

	public double getPixelSizeY() {
		return pixelSizeY;
	}

	public int getBandCount() {
		return bandCount;
	}

	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	public double getMinPixelSize() {
		return minPixelSize;
	}

	public double getMaxPixelSize() {
		return maxPixelSize;
	}
	
	public String getCopyrightText() {
		return copyrightText;
	}

	public String getServiceDataType() {
		return serviceDataType;
	}

	public double[] getMinValues() {
		return minValues;
	}

	public double[] getMaxValues() {
		return maxValues;
	}

	public double[] getMeanValues() {
		return meanValues;
	}

	public double[] getStdvValues() {
		return stdvValues;
	}

	public String getObjectIdField() {
		return objectIdField;
	}

	public Field[] getFields() {
		return fields;
	}

	public String getServiceName() {
		return serviceName;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	public int getDefaultMosaicMethod() {
		return defaultMosaicMethod;
	}

	public String getSortField() {
		return sortField;
	}

	public String getSortValue() {
		return sortValue;
	}

	public int getMosaicOperator() {
		return mosaicOperator;
	}

	public static ImageServiceInfo fromJson(JsonParser jsonParser, String serviceName) throws JsonParseException {
		
		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			return null;

		}
		ImageServiceInfo serviceInfo = new ImageServiceInfo(serviceName);

		// Each pass reads one key, moves to its value and dispatches on the key; the final else
		// skips nested objects and arrays under unknown keys, so the next pass lands on a key.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();// Read the value token

			if ("currentVersion".equals(name)) {
				serviceInfo.currentVersion = jsonParser.getDoubleValue();
			} else if ("serviceDescription".equals(name)) {
				serviceInfo.serviceDescription = jsonParser.getText();
			} else if ("name".equals(name)) {
				serviceInfo.name = jsonParser.getText();
			} else if ("description".equals(name)) {
				serviceInfo.description = jsonParser.getText();
			} else if ("copyrightText".equals(name)) {
				serviceInfo.copyrightText = jsonParser.getText();
			} else if ("extent".equals(name)) {
				// extent keeps the whole MapGeometry, while initialExtent and fullExtent below
				// keep only its geometry, cast to Envelope.
				serviceInfo.extent = JsonGeneratorUtil.readMapGeometry(jsonParser);
			} else if ("initialExtent".equals(name)) {
				MapGeometry extent = JsonGeneratorUtil.readMapGeometry(jsonParser);
				if (extent != null) {
					// The cast requires the geometry to be an Envelope, and any other geometry
					// type throws ClassCastException; a null read leaves the field unchanged.
					serviceInfo.setInitialExtent((Envelope) extent.getGeometry());
				}
			} else if ("fullExtent".equals(name)) {
				MapGeometry extent = JsonGeneratorUtil.readMapGeometry(jsonParser);
				if (extent != null) {
					serviceInfo.setFullExtent((Envelope) extent.getGeometry());
				}
			} else if ("pixelSizeX".equals(name)) {
				serviceInfo.pixelSizeX = jsonParser.getDoubleValue();
			} else if ("pixelSizeY".equals(name)) {
				serviceInfo.pixelSizeY = jsonParser.getDoubleValue();
			} else if ("bandCount".equals(name)) {
				serviceInfo.bandCount = jsonParser.getIntValue();
			} else if ("pixelType".equals(name)) {
				// Enum.valueOf needs the text to match a PIXEL_TYPE constant name exactly; any
				// other text throws IllegalArgumentException and stops parsing.
				serviceInfo.pixelType = ImageServiceParameters.PIXEL_TYPE.valueOf(jsonParser.getText());
			} else if ("minPixelSize".equals(name)) {
				serviceInfo.minPixelSize = jsonParser.getDoubleValue();
			} else if ("maxPixelSize".equals(name)) {
				serviceInfo.maxPixelSize = jsonParser.getDoubleValue();
			} else if ("serviceDataType".equals(name)) {
				serviceInfo.serviceDataType = jsonParser.getText();
			} else if ("objectIdField".equals(name)) {
				serviceInfo.objectIdField = jsonParser.getText();
			} else if ("fields".equals(name)) {
				// fields is set as soon as the key appears; a value that is not an array gives an
				// empty Field array.
				List<Field> fields = new ArrayList<Field>();
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						Field field = Field.fromJson(jsonParser);
						// An OID-typed field overwrites objectIdField, so whichever of this and
						// the "objectIdField" key comes later in the JSON wins.
						if (Field.esriFieldTypeOID == field.getFieldType()) {
							serviceInfo.objectIdField = field.getName();
						}
						fields.add(field);
					}
				}
				// toArray with an exactly sized array keeps the fields in their JSON order.
				serviceInfo.fields = fields.toArray(new Field[fields.size()]);
			} else if ("minValues".equals(name)) {
				serviceInfo.minValues = JsonGeneratorUtil.readDoubleArray(jsonParser);
			} else if ("maxValues".equals(name)) {
				serviceInfo.maxValues = JsonGeneratorUtil.readDoubleArray(jsonParser);
			} else if ("meanValues".equals(name)) {
				serviceInfo.meanValues = JsonGeneratorUtil.readDoubleArray(jsonParser);
			} else if ("stdvValues".equals(name)) {
				serviceInfo.stdvValues = JsonGeneratorUtil.readDoubleArray(jsonParser);
			} else if ("timeInfo".equals(name)) {
				serviceInfo.timeInfo = TimeInfo.fromJson(jsonParser);
			} else if ("minScale".equals(name)) {
				serviceInfo.minScale = jsonParser.getDoubleValue();
			} else if ("maxScale".equals(name)) {
				serviceInfo.maxScale = jsonParser.getDoubleValue();
			} else if ("defaultMosaicMethod".equals(name)) {
				// For example, "center" and "Center" both give 2, while an unknown name gives -1.
				serviceInfo.defaultMosaicMethod = mosaicMethodFromString(jsonParser.getText());
			} else if ("sortField".equals(name)) {
				serviceInfo.sortField = jsonParser.getText();
			} else if ("sortValue".equals(name)) {
				serviceInfo.sortValue = jsonParser.getText();
			} else if ("mosaicOperator".equals(name)) {
				// The operator lookup is case-sensitive: "Blend" gives 1 but "blend" gives -1.
				serviceInfo.mosaicOperator = mosaicOperatorFromString(jsonParser.getText());
			} else {
				jsonParser.skipChildren();
			}
		}
		return serviceInfo;
	}

	/**
	 * Maps an operator name to its int code by exact, case-sensitive match against the constants;
	 * null or any unmatched text gives -1. For example, "Sum" returns 7 and "Min" returns 6.
	 */
	private static int mosaicOperatorFromString(String modeStr) {
		int mode = -1;
		if (BLEND_VALUE.equals(modeStr)) {
			mode = 1;
		} else if (SUM_VALUE.equals(modeStr)) {
			mode = 7;
		} else if (FIRST_VALUE.equals(modeStr)) {
			mode = 2;
		} else if (LAST_VALUE.equals(modeStr)) {
			mode = 3;
		} else if (MAX_VALUE.equals(modeStr)) {
			mode = 4;
		} else if (MEAN_VALUE.equals(modeStr)) {
			mode = 5;
		} else if (MIN_VALUE.equals(modeStr)) {
			mode = 6;
		}
		return mode;
	}

	/**
	 * Maps a mosaic method name to its int code while ignoring case; null or an unmatched name
	 * gives -1, since equalsIgnoreCase returns false for null. For example, "NorthWest" or
	 * "northwest" returns 5, and "Seamline" returns 6.
	 */
	private static int mosaicMethodFromString(String methodStr) {
		int method = -1;
		if (CENTER_VALUE.equalsIgnoreCase(methodStr)) {
			method = 2;
		} else if (NORTH_WEST_VALUE.equalsIgnoreCase(methodStr)) {
			method = 5;
		} else if (NONE_VALUE.equalsIgnoreCase(methodStr)) {
			method = 0;
		} else if (LOCK_RASTER_VALUE.equalsIgnoreCase(methodStr)) {
			method = 3;
		} else if (BY_ATTRIBUTE_VALUE.equalsIgnoreCase(methodStr)) {
			method = 1;
		} else if (NADIR_VALUE.equalsIgnoreCase(methodStr)) {
			method = 4;
		} else if (VIEWPOINT_VALUE.equalsIgnoreCase(methodStr)) {
			method = 7;
		} else if (SEAMLINE_VALUE.equalsIgnoreCase(methodStr)) {
			method = 6;
		}
		return method;
	}
}
