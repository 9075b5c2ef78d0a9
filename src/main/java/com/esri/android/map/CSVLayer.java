package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpClientSettings;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @exclude
 * Layer implementation to represent CSV data resource.
 * This is a thin wrapper of ArcGISFeatureLayer.
 * 
 */
class CSVLayer extends ArcGISFeatureLayer {

	public static class CSVConfig{
		public String url = null;
		public String latitudeField = null;
		public String longitudeField = null;
		public String columnDelimiter = null;
	}
	
	final CSVConfig config = new CSVConfig(); 
	File localFile;
	boolean isLocalFile = false;
	private final Envelope cachedExtent2 = new Envelope();

	/**
	 * Constructs a CSV layer from specified resource.
	 * 
	 * @param url
	 *            REST resource URL of CSV file.
	 */
	public CSVLayer(String url, CSVConfig config, boolean isAsync){
		// Initialization is submitted here only when isAsync is true.
		super(url, null, null, null, false);
		if (config != null){
			// Values are copied field by field, so later edits to the caller's config do not reach
			// the layer.
			this.config.url = config.url;
			this.config.latitudeField = config.latitudeField;
			this.config.longitudeField = config.longitudeField;
			this.config.columnDelimiter = config.columnDelimiter;
			
			if (isAsync)
				submitInitLayer();
		} else {
			Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer. CSVConfig instance is null");
			// A null config never submits initialization and puts the layer straight into a
			// failure status.
			changeStatus(OnStatusChangedListener.STATUS
					.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
		}
	}
	
	@Override
	public Envelope getFullExtent() {
		Envelope fullExtent = super.getFullExtent();
		// The returned envelope only grows, from the parent extent and from every projected
		// record. It is the layer's own instance, not a copy.
		if (fullExtent != null && !cachedExtent2.contains(fullExtent))
			cachedExtent2.merge(fullExtent);
		return cachedExtent2;
	}
	
	@Override
	protected void initLayer() {
		try {
			// A tab delimiter is accepted even though trimming empties it. Any other
			// whitespace-only delimiter is rejected.
			if (

			// Catch to see if a parameter is missing
					(config.url == null || config.url.trim().equals(""))
							|| (config.latitudeField == null || config.latitudeField
									.trim().equals(""))
							|| (config.longitudeField == null || config.longitudeField
									.trim().equals(""))
							|| (config.columnDelimiter == null || (!config.columnDelimiter.equals("\t") && config.columnDelimiter
									.trim().equals(""))))

			{
				Log.w("ArcGIS",
						"Some property in CSVConfig object is missing! The CSV records will not be rendered!");
				throw new IllegalArgumentException(
						"CSV Configuration parameter is mssing.");
			}

			URI csvFileURI = new URI(config.url);

			String scheme = csvFileURI.getScheme();

			// CSV coordinates are read as WGS84 latitude and longitude.
			setDefaultSpatialReference(SpatialReference
					.create(SpatialReference.WKID_WGS84));
			// A URI without a scheme gives null here and throws. The generic catch then sets a
			// failure status.
			if (scheme.equals("file")) {
				localFile = new File(csvFileURI);
				isLocalFile = true;
			} else if (scheme.equals("http") || scheme.equals("https")) {
				downloadToTempFile(config.url);
				isLocalFile = false;
			} else {
				throw new UnsupportedOperationException(
						"The CSV file scheme " + scheme + " is not supported!");
			}

		} catch (InterruptedException ex) {
			// Cancellation only logs and leaves the status unchanged.
			Log.i("ArcGIS", "The operation is cancelled."); //$NON-NLS-1$
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to initialize the CSV Layer.", e); //$NON-NLS-1$
			if (e instanceof EsriSecurityException) {
				EsriSecurityException esriEx = (EsriSecurityException) e;
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(esriEx.getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(OnStatusChangedListener.EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
			}
		}

		// The parent initialization runs even when the CSV setup failed or was interrupted.
		super.initLayer();
	}

	@Override
	protected void initialUpdate() {
		super.initialUpdate();

		getPoolExecutor().submit(new Runnable() {
			@Override
			public void run() {
				try {

					// If initialization failed, localFile may be null. parseCsv then logs the
					// error and adds no graphics.
					parseCsv(localFile, getFields(),

					config.latitudeField, config.longitudeField,

					config.columnDelimiter,

					new RecordBatcher(1000), !isLocalFile);

				} catch (Exception e) {
					Log.w("ArcGIS", "Failed to parse the CSV file.", e); //$NON-NLS-1$
				}
			}
		});
	}

	private void downloadToTempFile(String url) throws Exception {
		if (url == null) {
			return;
		}

		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		int byteRead = 0;
		try {
			// parseCsv deletes this file after reading, because initialUpdate passes !isLocalFile
			// as temp.
			localFile = File.createTempFile("csv", null);
			outputStream = new FileOutputStream(localFile);
			inputStream = HttpClientSettings.executeGet(url,
					new ArrayList(), null).getEntity().getContent();
			byte[] buf = new byte[4096];
			while ((byteRead = inputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, byteRead);
			}
			outputStream.flush();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					Log.w("ArcGIS", "Failed to close input stream", ex);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					Log.w("ArcGIS", "Failed to close output stream", ex);
				}
			}
		}
	}

	/**
	 * Parses the CSV file and put all records in the specified RecordBatcher.
	 * 
	 * @param file
	 *            the CSV file to parse.
	 * @param fields
	 *            fields used to convert the column values.
	 * @param latitudeField
	 *            name of the latitude column.
	 * @param longitudeField
	 *            name of the longitude column.
	 * @param columnDelimiter
	 *            delimiter between columns.
	 * @param recordBatcher
	 *            receives the parsed records.
	 * @param temp
	 *            whether the file is deleted after parsing.
	 */
	void parseCsv(File file, Field[] fields, String latitudeField,
			String longitudeField, String columnDelimiter,
			RecordBatcher recordBatcher, boolean temp) {
		// Match a single record

		if (!columnDelimiter.equals("\t")) {
			// Trimmed to match the validation in initLayer, while a tab is kept as-is.
			columnDelimiter = columnDelimiter.trim();
		}

		// Each field matches one of three alternatives. The first is a quoted value followed by
		// the delimiter (group 1). The second is a quoted value ending the line (group 2). The
		// third is an unquoted value running to the next delimiter or line end (group 3). The
		// delimiter is quoted, also inside a character class, so it is matched literally.
		String quotedDelimiter = Pattern.quote(columnDelimiter);
		String regex = "(?:\\s*\")(.*?)(?:\"" + quotedDelimiter + ")" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "|(?:\\s*\")(.*?)(?:\"$)" //$ //$NON-NLS-1$
				+ "|(?<=" + quotedDelimiter + "|^)(?:\\s*)([^" + quotedDelimiter
				+ "]*)(?:" + quotedDelimiter + "|$)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		ArrayList<Map<String, Object>> attrs = new ArrayList<Map<String, Object>>();
		ArrayList<Point> points = new ArrayList<Point>();

		final int batchSize = ((recordBatcher != null) && (recordBatcher.getBatchSize() > 0)) ? recordBatcher
				.getBatchSize() : -1;

		BufferedReader in = null;
		try {

			FileInputStream inputStream = new FileInputStream(file);
			String nextLine;

			// Multiple lines to match a record
			StringBuilder sbRecord = new StringBuilder();
			// An odd quote count means a quoted field spans a line break. Lines are joined without
			// the break until the count is even. For example, 'a,"b' followed by 'c",d' has two
			// quotes and becomes 'a,"bc",d'.
			int countQuote = 0;

			Pattern pat = Pattern.compile(regex);

			in = new BufferedReader(new InputStreamReader(inputStream), 8192);
			String[] columnNames = null;
			boolean firstNonEmptyLine = true;
			int countColumn = -1;
			while ((nextLine = in.readLine()) != null) {
				sbRecord.append(nextLine);

				int offset = 0;
				// Counting the quotes to determine this is the end of record or
				// not
				while ((offset = nextLine.indexOf('"', offset)) >= 0) {
					countQuote++;
					offset++;
				}

				if (countQuote % 2 == 1) {
					// This is not the end of the record, let's move to next
					// line
					continue;
				}

				// Find a complete record
				String sRecord = sbRecord.toString();
				// For the next line
				sbRecord = new StringBuilder();
				countQuote = 0;

				if (sRecord == null || sRecord.trim().equals("")) { //$NON-NLS-1$
					continue;
				}
				// skip the first non-empty line as column names row.
				if (firstNonEmptyLine) {
					columnNames = splitRecord(sRecord, pat);
					countColumn = columnNames.length;
					firstNonEmptyLine = false;
					continue;
				}

				// A header with no columns makes every later row ignored.
				if (columnNames == null || countColumn <= 0) {
					// columnNames are not ready or empty
					continue;
				}

				String[] values = splitRecord(sRecord, pat);

				// Rows whose field count differs from the header are skipped.
				if (values.length != countColumn) {
					Log.w("ArcGIS",
							"The record in CSV file has incorrect number of fields"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					Map<String, Object> nameValueMap = new HashMap<String, Object>();
					// NaN marks a coordinate not yet found. The record is kept only when both
					// coordinates were parsed.
					double x = Double.NaN, y = Double.NaN;
					for (int i = 0; i < countColumn; i++) {
						String value = values[i];
						String name = columnNames[i];

						try {
							Object objValue = GraphicsUtil
									.convertStringFieldValue(value, name,
											fields);
							if (objValue != null) {
								try {
									if (name.equals(latitudeField)) {
										y = (Double) objValue;
									} else if (name.equals(longitudeField)) {
										x = (Double) objValue;
									}
								} catch (ClassCastException ex) {
									Log.w("ArcGIS",
											"Failed to parse latiude/longitude of one CSV record", ex); //$NON-NLS-1$
									// The coordinate stays NaN, so the record is dropped, and the
									// remaining columns are not read.
									break;
								}
								nameValueMap.put(name, objValue);
							}
						} catch (NumberFormatException ex) {
							Log.w("ArcGIS",
									"Failed to parse the property of one CSV record", ex); //$NON-NLS-1$
						}
					} // end for each column

					if (!Double.isNaN(x) && !Double.isNaN(y)) {
						Point pt = new Point(x, y);
						points.add(pt);
						attrs.add(nameValueMap);
						// Records reach the layer in groups of batchSize (1000 from
						// initialUpdate). The remainder is flushed after the loop.
						if (recordBatcher != null && batchSize > 0
								&& attrs.size() == batchSize) {
							recordBatcher.addBatch(points, attrs);
							points = new ArrayList<Point>();
							attrs = new ArrayList<Map<String, Object>>();
						}
					}

				}
			}
		} catch (Exception ex) {
			Log.e("ArcGIS", "Failed to parse the CSV file", ex); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (null != in) {
				try {
					in.close();
					// The downloaded temp file is removed only when the reader was opened and
					// closed cleanly. A local file is never deleted.
					if (temp) {
						file.delete();
					}
				} catch (IOException ex) {
					Log.w("ArcGIS", "Failed to close the input stream!"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		if (recordBatcher != null) {
			recordBatcher.addBatch(points, attrs);
		}

	}

	private String[] splitRecord(String sRecord, Pattern pat) {
		Matcher matcher = pat.matcher(sRecord);

		ArrayList<String> list = new ArrayList<String>();

		while (matcher.find()) {
			String value = null;
			if (matcher.group(1) != null) {
				value = matcher.group(1);
			} else if (matcher.group(3) != null) {
				value = matcher.group(3);
			} else {
				value = matcher.group(2);
			}

			// A doubled quote inside a field stands for one literal quote.
			if (value.contains("\"\"")) { //$NON-NLS-1$
				value = value.replace("\"\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$
			}

			list.add(value);
		}

		// With no matches the result is {""}, a single empty column, not an empty array.
		String[] values = list.toArray(new String[] { "" }); //$NON-NLS-1$

		return values;
	}

	private class RecordBatcher {

		int batchSize = -1;

		RecordBatcher(int batchSize) {
			this.batchSize = batchSize;
		}

		int getBatchSize() {
			return this.batchSize;
		}

		void addBatch(List<Point> pointList, List<Map<String, Object>> mapList) {
			if (pointList.isEmpty()) {
				return;
			}

			final SpatialReference sr = getSpatialReference();

			ArrayList<Graphic> graphics = new ArrayList<Graphic>();

			for (int i = 0; i < pointList.size(); i++) {
				Point pt = pointList.get(i);
				// Each point is projected from its longitude and latitude into the layer's spatial
				// reference. One that projects to empty is logged and gets no graphic.
				pt = (Point) GeometryEngine.project(pt.getX(), pt.getY(), sr);
				cachedExtent2.merge(pt);
				if (pt.isEmpty()) {
					Log.i("ArcGIS", "The location of the CSV record can not be projected into map's SR."); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					graphics.add(new Graphic(pt, null, mapList.get(i)));
				}
			} // end for

			addGraphics(graphics.toArray(new Graphic[0]));
		}
	}
}
