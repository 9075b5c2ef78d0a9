/*
 * Holds one static fixed-size thread pool, created at class load, that callers share for
 * background work.
 */
package com.esri.android.toolkit.util;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Read once when the pool is built, so changing it later does not resize the pool.
	 */
	static short POOL_SIZE = 5;
	public static ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);
}
