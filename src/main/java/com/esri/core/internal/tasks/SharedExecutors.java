/*
 * Holds process-wide thread pools as static fields. poolSize is declared before the pools, so
 * static initialisation reads 5 when building both fixed pools. A single-thread pool and a lazily
 * built shared pool complete the set.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread support implementation
 */
public class SharedExecutors implements Serializable {
  private static final long serialVersionUID = 1L;

  private static ExecutorService sharedPool;

  static short poolSize = 5;

  public static ExecutorService fixedPool = Executors.newFixedThreadPool(poolSize);

  public static ExecutorService configuredPool = Executors.newFixedThreadPool(poolSize);

  public static ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();

  /**
   * Builds the shared pool on the first call and returns that same instance afterwards.
   */
  public static ExecutorService getPool() {
    if (sharedPool == null)
      sharedPool = Executors.newFixedThreadPool(poolSize);
    
    return sharedPool;
  }

}
