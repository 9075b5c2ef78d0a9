package com.esri.snap2map.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/**
 * Photos on the test device, saved as a camera app saves them: added to the media store (Robolectric's)
 * under a folder of the shared storage, then written to the file the store names.
 */
final class DevicePhotos {

	private DevicePhotos() {
	}

	/**
	 * A 64x48 JPEG in the folder (e.g. "DCIM/Camera"), with the camera model, the date and, when
	 * given, GPS tags for lat, lon. Returns its path.
	 */
	static String jpeg(String folder, String name, double... latLon) throws Exception {
		// The EXIF tags are written into this temporary file. The file is then moved to the path
		// the media store hands out, so nothing else may keep using it afterwards.
		File file = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_MODEL, "Test Camera");
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2016:05:03 12:30:00");
		// Any other number of values, none included, leaves the photo with no GPS tags.
		if (latLon.length == 2) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(latLon[0]));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latLon[0] < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(latLon[1]));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, latLon[1] < 0 ? "W" : "E");
		}
		// The tags must be saved before the move, because save() takes the file away.
		exif.saveAttributes();
		return save(folder, name, "image/jpeg", file);
	}

	private static String save(String folder, String name, String mimeType, File content) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		// The store's relative paths end in a slash.
		values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// written to the file the store names (its file descriptors need a JVM option the build lacks)
		File file;
		try (Cursor row = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			row.moveToFirst();
			file = new File(row.getString(0));
		}
		// The folder the store names may not exist yet on the test device.
		file.getParentFile().mkdirs();
		// Without options, Files.move throws if a file already sits at the store's path.
		Files.move(content.toPath(), file.toPath());
		return file.getPath();
	}

	// degrees, minutes and seconds as EXIF rationals
	private static String dms(double degrees) {
		// Rounding once to hundredths of a second keeps the seconds below 60. For example, 51.5
		// gives 18540000, which becomes "51/1,30/1,0/100". The sign is dropped because the REF
		// tags carry the hemisphere.
		long hundredths = Math.round(Math.abs(degrees) * 360000);
		return hundredths / 360000 + "/1," + hundredths / 6000 % 60 + "/1," + hundredths % 6000 + "/100";
	}
}
