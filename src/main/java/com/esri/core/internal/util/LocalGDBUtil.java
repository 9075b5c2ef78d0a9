package com.esri.core.internal.util;

import com.esri.core.internal.RuntimeHelper;

import java.io.File;

/**
 * Queries on local data (geodatabase, shapefile and geopackage tables), run by the native
 * library. Each query takes the data handle, the table index and the query parameters as JSON.
 */
public final class LocalGDBUtil {

	private static final String GEODATABASE_EXTENSION = ".geodatabase";

	static {
		// Runs before any native method of this class is called; with the library not loaded,
		// those calls fail with UnsatisfiedLinkError.
		RuntimeHelper.initialize();
	}

	private LocalGDBUtil() {
	}

	/**
	 * True when the file is a local geodatabase, by its extension.
	 */
	public static boolean isLocal(File file) {
		// The extension check ignores case. Shapefiles and geopackages give false.
		return file != null && file.getName().toLowerCase().endsWith(GEODATABASE_EXTENSION);
	}

	/**
	 * The handle is the open data source, and the query is the JSON parameters. The result holds
	 * the matching ids.
	 */
	public static native long[] nativeQueryIds(long handle, int tableIndex, String query);

	public static native long[] nativeQueryIdsTableIdx(long handle, int tableIndex, String query);

	public static native String nativeQueryAggregate(long handle, int tableIndex, String query);

	public static native String nativeQueryAggregateTableIdx(long handle, int tableIndex,
			String query);

	public static native String nativeRelatedQueryIds(long handle, int tableIndex, String query);
}
