/*
 * Holds one level of a WMTS tile matrix set: an identifier, a scale denominator, a top-left
 * origin, tile size and matrix size. It is filled either from a TileInfo and LOD pair or through
 * the OwsItem parsing callbacks. In the callback path, endElement reads each child element's text
 * before the base class pops the tag stack. flipAxis must be called before TopLeftCorner ends for
 * it to change how that element is read.
 */
package com.esri.core.ogc.wmts;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Point;
import com.esri.core.ogc.OwsDescription;

public class WMTSTileMatrix extends OwsDescription
{
	/**
	 * Whether TopLeftCorner lists the y value before the x value.
	 */
	private boolean axisFlipped;
	private int matrixWidth;
	private int matrixHeight;
	private String identifier;
	private double scaleDenominator;
	private Point topLeftCorner;
	private int tileWidth;
	private int tileHeight;
	public WMTSTileMatrix()
	{
	}
	
	/**
	 * Matrix width and height are not set here, so they stay 0. Tile width and height come from
	 * the TileInfo's cols and rows.
	 */
	public WMTSTileMatrix(TileInfo tileInfo, LOD lod)
	{
		this.identifier = lod.getLevelValue();
		this.scaleDenominator = lod.getScale();
		this.topLeftCorner = tileInfo.getOrigin();
		this.tileWidth = tileInfo.getCols();
		this.tileHeight = tileInfo.getRows();
	}
	
	public String getIdentifier()
	{
		return identifier;
	}
	
	public double getScaleDenominator()
	{
		return scaleDenominator;
	}
	
	public Point getTopLeftCorner()
	{
		return topLeftCorner;
	}
	
	public int getTileWidth()
	{
		return tileWidth;
	}
	
	public int getTileHeight()
	{
		return tileHeight;
	}
	
	public int getMatrixWidth()
	{
		return matrixWidth;
	}
	
	public int getMatrixHeight()
	{
		return matrixHeight;
	}
	
	/**
	 * Processes the end of an XML element within the tile matrix.
	 * 
	 * @param uri
	 *            The tag name.
	 */
	@Override
	public void endElement(String uri)
	{

		// The tag is read before super.endElement runs, because that call pops the stack and sets
		// mData to null.
		String name = getCurrentTagName();

		if ("Identifier".equals(name))
		{
			setTitle(mData.toString());
		}
		else if ("ScaleDenominator".equals(name))
		{
			setAbstractText(mData.toString());
		}
		else if ("TopLeftCorner".equals(name))
		{
			setTopLeftCorner(mData.toString());
		}
		else if ("TileWidth".equals(name))
		{
			setTileWidth(mData.toString());
		}
		else if ("TileHeight".equals(name))
		{
			setTileHeight(mData.toString());
		}
		else if ("MatrixWidth".equals(name))
		{
			setMatrixWidth(mData.toString());
		}
		else if ("MatrixHeight".equals(name))
		{
			setMatrixHeight(mData.toString());
		}
		

		super.endElement(uri);
	}

	/**
	 * Once set, the flag stays on for the life of this object.
	 */
	void flipAxis()
	{
		axisFlipped = true;
	}

	private void setTitle(String title)
	{
		if (title != null && title.length() > 0)
		{
			identifier = title;
		}
	}

	/**
	 * Double.parseDouble accepts surrounding whitespace. Empty text keeps the earlier value, which
	 * is 0 by default.
	 */
	private void setAbstractText(String uri)
	{
		if (uri != null && uri.length() > 0)
		{
			scaleDenominator = Double.parseDouble(uri);
		}
	}

	/**
	 * The text splits on single spaces. With the axis flipped, "90 -180" gives Point(-180, 90);
	 * otherwise it gives Point(90, -180). Fewer than two tokens keeps the earlier corner.
	 */
	private void setTopLeftCorner(String text)
	{
		if (text != null && text.length() > 0)
		{
			String[] vals = text.split(" ");
			if (vals.length > 1)
			{
				if (axisFlipped)
				{
					topLeftCorner = new Point(Double.parseDouble(vals[1]), Double.parseDouble(vals[0]));
				}
				else
				{
					topLeftCorner = new Point(Double.parseDouble(vals[0]), Double.parseDouble(vals[1]));
				}
			}
		}
	}

	/**
	 * Integer.parseInt does not trim, so text such as " 256" throws NumberFormatException. Empty
	 * text keeps the earlier value.
	 */
	private void setTileWidth(String text)
	{
		if (text != null && text.length() > 0)
		{
			tileWidth = Integer.parseInt(text);
		}
	}

	private void setTileHeight(String text)
	{
		if (text != null && text.length() > 0)
		{
			tileHeight = Integer.parseInt(text);
		}
	}
	
	private void setMatrixWidth(String text)
	{
		if (text != null && text.length() > 0)
		{
			matrixWidth = Integer.parseInt(text);
		}
	}
	
	private void setMatrixHeight(String text)
	{
		if (text != null && text.length() > 0)
		{
			matrixHeight = Integer.parseInt(text);
		}
	}
}
