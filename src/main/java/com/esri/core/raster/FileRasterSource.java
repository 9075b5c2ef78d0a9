package com.esri.core.raster;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.PixelType;
import com.esri.core.map.ResamplingProcessType;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Wraps a native raster opened from a file. Once the handle is 0 (disposed or deserialized),
 * getters return null, -1 or false instead of calling native code.
 */
public class FileRasterSource extends RasterSource {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized instance has handle 0 and behaves as disposed.
	 */
	private transient long handle = 0;

	/**
	 * Constructs a FileRasterSource with the provided file path.
	 * 
	 * @param path
	 *            - the path of the file.
	 * @throws IllegalArgumentException
	 *             If path is null or empty string.
	 * @throws FileNotFoundException
	 *             If the file pointed to by path does not exist.
	 */
	public FileRasterSource(String path) throws FileNotFoundException {

		// Path checks run before the native open, so bad input fails with Java exceptions rather
		// than inside native code.
		if (StringUtil.isEmpty(path))
			throw new IllegalArgumentException(
					"File path cannot be null or empty string.");

		File f = new File(path);
		if (!f.exists())
			throw new FileNotFoundException("Could not find file located at: "
					+ path);

		// Any failure in the native open, checked or not, is rethrown unchecked, so the
		// constructor only declares FileNotFoundException.
		try {
			handle = nativeCreate(path, LocalGDBUtil.isLocal(f));

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the full path of the file associated with the raster source.
	 * 
	 * @return String path
	 */
	public String getPath() {
		if (handle != 0)
			return nativeGetPath(handle);
		return null;
	}

	/**
	 * Returns the name of the raster.
	 * 
	 * @return String name
	 */
	public String getName() {
		if (handle != 0)
			return nativeGetName(handle);
		return null;
	}

	/**
	 * Returns the number of bands.
	 * 
	 * @return Number of bands.
	 */
	public int getBandCount() {
		if (handle != 0)
			return nativeGetBandCount(handle);

		// -1 means the source is disposed, not that the raster has no bands.
		return -1;
	}

	/**
	 * Returns the band names.
	 * 
	 * @return Array of the band names.
	 */
	public String[] getBandNames() {
		if (handle != 0)
			return nativeGetBandNames(handle);

		return null;
	}

	/**
	 * Returns the file format.
	 * 
	 * @return Format
	 */
	public String getFormat() {
		if (handle != 0)
			return nativeGetFormat(handle);
		return null;
	}

	/***
	 * Returns the compression method.
	 * 
	 * @return Compression method, or null if none is reported.
	 */
	public String getCompression() {
		if (handle != 0) {
			String tmp = nativeGetCompressionType(handle);
			if (tmp != null)
				return tmp;
		}
		return null;
	}

	/**
	 * Returns the pixel type of the raster source.
	 * 
	 * @return PixelType, or null if the source has been disposed.
	 */
	public PixelType getPixelType() {
		if (handle != 0)
			return PixelType.fromValue(nativeGetPixelType(handle));
		return null;
	}

	/**
	 * Builds/rebuilds the pyramids.
	 * 
	 * @param maxLevel
	 *            The maximum pyramid level.
	 * @param forceRebuild
	 *            {@code true} to rebuild the existing pyramid.
	 * @param pt
	 *            The resampling processing algorithm type.
	 * @param compression Format of compression
	 */
	public void buildPyramid(int maxLevel, boolean forceRebuild,
			ResamplingProcessType pt, String compression) {
		// pt is dereferenced only while the handle is open; a null pt then throws
		// NullPointerException.
		if (handle != 0) {
			nativeBuildPyramid(handle, maxLevel, forceRebuild, pt.toInt(),
					compression);
		}
	}

	/**
	 * Computes the statistics histogram.
	 * 
	 * @param bandIndex
	 *            The band index for which statistics are to be computed.
	 * @param n
	 *            Number of histogram bins.
	 * @param statistics
	 *            [out] The array of statistics values.
	 * @return {@code true} if the statistics have been computed successfully.
	 */
	public boolean computeStatistics(int bandIndex, int n,
			double[] statistics) {
		if (handle != 0)
			return nativeComputeStatistics(handle, bandIndex, n, statistics);
		return false;
	}

	/**
	 * Deletes the statistics file.
	 * 
	 * @return {@code true} if the file has been deleted successfully.
	 */
	public boolean deleteStatistics() {
		if (handle != 0)
			return nativeDeleteStatistics(handle);
		return false;
	}

	public Envelope getExtent() {
		// The native call must return exactly four values, which are passed to Envelope in that
		// order; any other length yields null.
		if (handle != 0) {
			double[] bounds = nativeGetExtent(handle);
			if (bounds != null && bounds.length == 4)
				return new Envelope(bounds[0], bounds[1], bounds[2], bounds[3]);

		}
		return null;
	}

	/**
	 * Returns the height of the layer in pixels.
	 * 
	 * @return Height of the layer in pixels.
	 */
	public int getHeight() {
		if (handle != 0)
			return nativeGetHeight(handle);
		return -1;
	}

	/**
	 * Returns the width of the layer in pixels.
	 * 
	 * @return Width of the layer in pixels.
	 */
	public int getWidth() {
		if (handle != 0)
			return nativeGetWidth(handle);
		return -1;
	}

	@Override
	public void dispose() {
		// Zeroing the handle means repeated dispose calls, including the one from finalize, close
		// the native raster only once.
		if (handle != 0) {
			nativeClose(handle);
			handle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Frees the native raster if the owner never called dispose.
		dispose();
	}

	/**
	 * Assigns a desired spatial reference to the raster source.
	 * 
	 * @param sr
	 *            Specifies a spatial reference.
	 */
	public void project(SpatialReference sr) {
		// A null spatial reference is ignored, as is a call after dispose.
		if (handle != 0 && sr != null)
			nativeProjectSR(handle, sr.getID(), sr.getText());
	}

	/**
	 * Returns the internal identifier of the raster source.
	 * 
	 * @return the native handle, or 0 if disposed
	 */
	@Override
	public long getId() {
		// BlendRenderer writes this value as its elevation source reference and omits the source
		// when it is 0.
		return handle;
	}

	native long nativeCreate(String path, boolean local);

	native void nativeClose(long handle);

	native String nativeGetPath(long handle);

	native String nativeGetName(long handle);

	native int nativeGetBandCount(long handle);

	native String[] nativeGetBandNames(long handle);

	native String nativeGetFormat(long handle);

	native String nativeGetCompressionType(long handle);

	native int nativeGetPixelType(long handle);

	native int nativeGetWidth(long handle);

	native int nativeGetHeight(long handle);

	native double[] nativeGetExtent(long handle);

	native void nativeProjectSR(long handle, int wkid, String wkt);

	native void nativeBuildPyramid(long handle, int maxLevel,
			boolean forceRebuild, int pt, String compression);

	native boolean nativeComputeStatistics(long handle, int bandIndex, int n,
			double[] statistics);

	native boolean nativeDeleteStatistics(long handle);
}
