package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;

/**
 * Polling callback that hands each updated tile cache job resource to the listener.
 */
interface ExportTileCacheStatusCallback extends PollingHelper.PollingStatusCallback<TileCacheJobResource> {

	/**
	 * Handles notifications of changes to the tile cache job status.
	 * 
	 * @param jobResource
	 *            The updated status.
	 */
	public void statusUpdated(TileCacheJobResource jobResource);

}
