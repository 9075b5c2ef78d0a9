/*
 * Stand-in for the chart library AChartEngine (org.achartengine.renderer.SimpleSeriesRenderer),
 * which no package registry serves: only the members the popup media adapters use. setRampColor
 * stands for a member of the modified build the adapters were made against (the second colour of
 * a colour ramp pair); no release has it.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

/**
 * How one series (or, for a pie, one slice) is drawn: its colour, and optionally a second colour
 * that fills fade to.
 */
public class SimpleSeriesRenderer implements Serializable {
	private int mColor = Color.BLUE;
	private int mRampColor;
	private boolean mHasRampColor;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	/**
	 * Sets the colour that fills fade to, from getColor().
	 */
	public void setRampColor(int color) {
		mRampColor = color;
		mHasRampColor = true;
	}

	public int getRampColor() {
		return mRampColor;
	}

	public boolean hasRampColor() {
		return mHasRampColor;
	}
}
