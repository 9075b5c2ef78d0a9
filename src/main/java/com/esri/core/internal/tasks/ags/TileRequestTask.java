/*
 * Keeps a TileParameters input and, when run, builds the tile URL from its level, row and column.
 * It then fetches the raw bytes with the service credentials and the task's response listener.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Fetches one tile of a cached map service from serviceURL/tile/<level>/<row>/<col>.
 */
public class TileRequestTask extends ServiceTask<byte[]>
{
	private static final long	serialVersionUID	= 1L;

	public TileRequestTask(TileParameters _input, String serviceURL, UserCredentials _credentials)
	{
		super(_input, serviceURL, _credentials);
	}

	@Override
	public byte[] execute()
	{
		return fetchTile();
	}

	/**
	 * Returns null when the response listener intercepts the response.
	 */
	public byte[] fetchTile()
	{
		TileParameters tile = (TileParameters) actionInput;
		// Row comes before column in the path: level 3, col 5, row 2 gives serviceURL +
		// "/tile/3/2/5".
		String url = new StringBuilder(serviceURL).append("/tile/").append(tile.getLevel()).append('/')
				.append(tile.getRow()).append('/').append(tile.getCol()).toString();
		// TileParameters returns an empty map, so the request carries nothing beyond the path.
		return ResourceFetcher.requestBytesWithListener(url, actionInput.generateRequestParams(),
				getServiceCredentials(), getResponseListener());
	}
}
