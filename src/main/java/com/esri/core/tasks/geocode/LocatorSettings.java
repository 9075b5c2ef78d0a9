package com.esri.core.tasks.geocode;

/**
 * Represents settings used by local geocoding to tune dictionary preloading,
 * relation caching and the memory used for caches.
 */

public class LocatorSettings {
	/**
	 * Plain holder with no checks, so any value is kept as given, including a negative memory
	 * limit.
	 */
	private boolean mPreloadDictionaries;
	private boolean mCacheRelations;
	private boolean mExcludeRedundantRelations;
	private long mMemoryLimit;

	/**
     * Creates a new geocode settings object.
     */
	public LocatorSettings() {
		// Defaults: no preloading, no relation cache, redundant relations excluded, memory limit
		// 200.
		mPreloadDictionaries = false;
		mCacheRelations = false;
		mExcludeRedundantRelations = true;
		// The unit of this limit is not defined here; it is only stored and returned.
		mMemoryLimit = 200;
	}
	/**
     * Gets a value indicating that the names dictionaries should be preloaded. 
     * 
     * @return mPreloadDictionaries The preloading dictionaries setting.
     */
	public boolean getPreloadDictionaries() {
		return mPreloadDictionaries;
	}
	/**
     * Sets a value indicating that the names dictionaries should be preloaded.
     * 
     * @param preload The preloading dictionaries setting.
     */
	public void setPreloadDictionaries(boolean preload) {
		mPreloadDictionaries = preload;
	}
	/**
     * Gets a value indicating whether relations should be cached after being used.
     * 
     * @return mCacheRelations The relations cache setting.
     */
	public boolean getCacheRelations() {
		return mCacheRelations;
	}
	/**
     * Sets a value indicating whether relations should be cached after being used.
     * 
     * @param cacheRelations The relations cache setting.
     */
	public void setCacheRelations(boolean cacheRelations) {
		mCacheRelations = cacheRelations;
	}
	/**
     * Gets a value indicating whether redundant relations should be excluded from results.
     * 
     * @return mExcludeRedundantRelations The relations exclude redundancy setting.
     */
	public boolean getExcludeRedundantRelations() {
		return mExcludeRedundantRelations;
	}
	/**
     * Sets a value indicating whether redundant relations should be excluded from results.
     * 
     * @param excludeRedundantRelations The redundancy exclusion setting.
     */
	public void setExcludeRedundantRelations(boolean excludeRedundantRelations) {
		mExcludeRedundantRelations = excludeRedundantRelations;
	}
	/**
     * Gets the memory limit to use for caches during the geocoding session.
     * 
     * @return mMemoryLimit The memory limit used for internal caching.
     */
	public long getMemoryLimit() {
		return mMemoryLimit;
	}
	/**
     * Sets the memory limit to use for caches during the geocoding session.
     * 
     * @param memoryLimit The memory limit used for internal caching.
     */
	public void setMemoryLimit(long memoryLimit) {
		// No range check; zero or negative values are kept unchanged.
		mMemoryLimit = memoryLimit;
	}
}
