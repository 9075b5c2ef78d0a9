/*
 * Stand-in for the chart library AChartEngine (org.achartengine.chart.PointStyle), which no
 * package registry serves: only the members the popup media adapters use.
 */
package org.achartengine.chart;

/**
 * The marker drawn at each point of a line chart.
 */
public enum PointStyle {
	DIAMOND
}
