package com.esri.core.tasks.query;

/**
 * The order
 */

public enum Order {
	/**
	 * Non-decreasing order
	 */
	ASC,
	/**
	 * Non-increasing order
	 */
	DESC
}
