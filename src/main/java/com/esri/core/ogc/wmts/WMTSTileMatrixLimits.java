/*
 * A plain holder for one tile matrix's identifier and its minimum and maximum tile rows and
 * columns. The getters are public and the setters are package-private, so only code in this
 * package fills it. The numbers default to 0 and the identifier to null until they are set.
 */
package com.esri.core.ogc.wmts;

public class WMTSTileMatrixLimits
{
	public WMTSTileMatrixLimits()
	{
	}
	
	private String tileMatrixIdentifier;
	public String getTileMatrixIdentifier()
	{
		return tileMatrixIdentifier;
	}
	
	void setTileMatrixIdentifier(String tileMatrixIdentifier)
	{
		this.tileMatrixIdentifier = tileMatrixIdentifier;
	}
	
	/**
	 * The setters store bounds exactly as given, and no check ties min to max.
	 */
	private int minTileRow;
	public int getMinTileRow()
	{
		return minTileRow;
	}
	
	void setMinTileRow(int minTileRow)
	{
		this.minTileRow = minTileRow;
	}
	
	private int maxTileRow;
	public int getMaxTileRow()
	{
		return maxTileRow;
	}
	
	void setMaxTileRow(int maxTileRow)
	{
		this.maxTileRow = maxTileRow;
	}
	
	private int minTileCol;
	public int getMinTileCol()
	{
		return minTileCol;
	}
	
	void setMinTileCol(int minTileCol)
	{
		this.minTileCol = minTileCol;
	}
	
	private int maxTileCol;
	public int getMaxTileCol()
	{
		return maxTileCol;
	}
	
	void setMaxTileCol(int maxTileCol)
	{
		this.maxTileCol = maxTileCol;
	}
}
