/*
 * Serializable base for raster sources, each giving a long id and dispose.
 */
package com.esri.core.raster;

import java.io.Serializable;

public abstract class RasterSource implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract long getId();

	public abstract void dispose();
}
