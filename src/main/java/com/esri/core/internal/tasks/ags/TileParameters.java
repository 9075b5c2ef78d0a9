package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.util.HashMap;
import java.util.Map;

/**
 * Position of one tile of a cached map service: level, column and row.
 */
public class TileParameters extends ActionInput
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Level, column and row are stored as given; no range is checked.
	 */
	int							level;
	int							col;
	int							row;

	public TileParameters(int level, int col, int row)
	{
		this.level = level;
		this.col = col;
		this.row = row;
	}

	public int getLevel()
	{
		return level;
	}

	public int getCol()
	{
		return col;
	}

	public int getRow()
	{
		return row;
	}

	/**
	 * The tile's position is in its path; the request itself has no parameters.
	 */
	@Override
	public Map<String, String> generateRequestParams()
	{
		return new HashMap<String, String>();
	}

	@Override
	public boolean validate()
	{
		// Any position is accepted, including negative values.
		return true;
	}
}
