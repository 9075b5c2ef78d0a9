/*
 * Describes one photo picked for a story map, with its order, pin, text, size, camera model,
 * capture date and coordinates. The path-based constructor reads these from the file's EXIF data,
 * falls back to a supplied Location when there is no GPS tag, and takes the filename from the last
 * path segment; the other constructor copies a photo under a new order.
 */
package com.esri.snap2map.data;

import android.location.Location;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelectedPhoto implements Serializable {
	
	//Persistent field
	private static final long serialVersionUID = 1L;
	public int originalWidth;
	public int originalHeight;
	public String path;
	public boolean hasGeolocation;
	public boolean isEdited;
	public float[] latlong;
	public int order;
	public String title;
	public String filename;
	public String description;
	public String pinType;
	public String model;
	public String dateTaken;
	public int[] originalResolution;
	
	public static SimpleDateFormat dateFormatInput = new SimpleDateFormat("yyyy:MM:dd");
	public static SimpleDateFormat dateFormatOutput = new SimpleDateFormat("MMM d, yyyy");
	
	/**
	 * Copies another photo under a new order. The latlong array is shared with the source, not
	 * duplicated. originalResolution is not copied and stays null.
	 */
	public SelectedPhoto(SelectedPhoto photo, int order) {
		this.order = order;
		this.path = photo.path;
		this.filename = photo.filename;
		
		this.pinType = photo.pinType;
		this.isEdited = photo.isEdited; 
		this.title = photo.title;
		this.description = photo.description;
		this.hasGeolocation = photo.hasGeolocation;
		this.originalHeight = photo.originalHeight;
		this.originalWidth = photo.originalWidth;
		this.latlong = photo.latlong;
		this.dateTaken = photo.dateTaken;
		this.model = photo.model;
	}
	
	/**
	 * These defaults stay when EXIF reading throws IOException: red pin, empty text, zero size, no
	 * geolocation and latlong of two zeros, while originalResolution, model and dateTaken stay
	 * null.
	 */
	public SelectedPhoto(String path, int order, Location location) {
		this.order = order;
		this.path = path;
		
		this.pinType = Constants.RED_PIN;
		this.isEdited = false; 
		this.title = "";
		this.description = "";
		this.hasGeolocation = false;
		this.originalHeight = 0;
		this.originalWidth = 0;
		latlong = new float[2];
		
		try {
			ExifInterface exifInterface = new ExifInterface(path);
		    this.hasGeolocation = exifInterface.getLatLong(latlong);
		    // Holds the same width and length as originalWidth and originalHeight, each 0 when its
		    // tag is absent.
		    this.originalResolution = new int[] {exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0), exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)};
		    this.originalWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
		    this.originalHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
		    this.model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
		    this.dateTaken = null;
		    String temp = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
		    if (temp != null) {
		    	// EXIF DATETIME has the form yyyy:MM:dd HH:mm:ss, so the first 11 characters are
		    	// the date plus a space, which parse ignores; on success it becomes month
		    	// abbreviation, day and year, and otherwise the raw date text stays.
		    	this.dateTaken = temp.substring(0, 11);
		    	Date date = null;
				try {
					date = dateFormatInput.parse(dateTaken);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (date != null)
					this.dateTaken = dateFormatOutput.format(date);
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		//If this photo does not have geo-location, then assign it to last location on record.
		if (!this.hasGeolocation) {
			double lastLocation[] = new double [] {0, 0};
			// hasGeolocation stays false even when the Location fills latlong; with a null
			// Location the coordinates keep their earlier values.
			if (location != null) {
				this.latlong[0] = (float) location.getLatitude();
				this.latlong[1] = (float) location.getLongitude();
			}
		}
		
		try {
			// For /sdcard/DCIM/a.jpg the last piece is a.jpg; if splitting throws, the whole path
			// is used as the filename.
			String[] pieces = path.split(File.separator);
			if (pieces.length > 0)
				this.filename = pieces[pieces.length - 1];
		} catch (Exception e) {
			e.printStackTrace();
			this.filename = path;
		}
		
	}
}
