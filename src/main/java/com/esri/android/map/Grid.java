package com.esri.android.map;

/**
 * Renders a map grid (MGRS) on top of the composite image.
 */
public class Grid {
	/**
	 * The cached type and visibility let setters skip redundant native calls. They start as NONE
	 * and visible, which assumes the native map begins in that same state.
	 */
	private GridType type = GridType.NONE;
	private boolean visibility = true;
	private MapSurface mapSurface;

	/**
	 * index() is the value sent to native code, 1 for NONE and 2 for MGRS, and is independent of
	 * ordinal().
	 */
	public enum GridType {
		/** Indicates that GridType of the MapView is none. */
		NONE(1),

		/** Indicates that GridType of the MapView is MGRS. */
		MGRS(2);

		private final int value;

		private GridType(final int newValue) {
			value = newValue;
		}

		public final int index() {
			return value;
		}
	}

	Grid(MapSurface mapSurface) {
		this.mapSurface = mapSurface;
	}

	/**
	 * Sets map grid to a predefined type.
	 * 
	 * @param type
	 *            grid type.
	 */
	public void setType(GridType type) {
		// A null type or an unchanged type is ignored, so the native setter is called only on a
		// real change.
		if (type == null || type == this.type)
			return;

		this.type = type;
		nativeSetGridType(mapSurface.nativeMapHandle, type.index());
	}

	/**
	 * Returns map grid current type.
	 */
	public GridType getType() {
		return type;
	}
	
	   /**
     * Returns map grid current visibility.
     */
	public boolean getVisibility(){
       return visibility; 
	}

	/**
	 * Sets visibility of Map Grid.
	 * 
	 * @param visible
	 *            - Specifies visibility.
	 */
	public void setVisibility(boolean visible) {
		if (visible != this.visibility) {
			this.visibility = visible;
			nativeSetGridVisibility(mapSurface.nativeMapHandle, visible);
		}
	}

	private static native void nativeSetGridType(long nativeMapHandle,
			int gridType);

	private static native void nativeSetGridVisibility(long nativeMapHandle,
			boolean gridSetVisible);
}
