/*
 * Records a server delta file name and whether that file existed when the object was built. The
 * check runs only once, so later changes on disk are not seen, and the no-argument form reports no
 * delta with a null name.
 */
package com.esri.core.tasks.geodatabase;

import java.io.File;

class ServerDeltaInfo {
	private boolean _serverDeltaAvailable = false;
	private String _serverDeltaFilename;

	public ServerDeltaInfo() {

	}
	
	public ServerDeltaInfo(String serverDeltaFilename) {
		_serverDeltaFilename = serverDeltaFilename;
		File serverDelta = new File(serverDeltaFilename);
		_serverDeltaAvailable = serverDelta.exists();
	}

	public String getServerDeltaFilename() {
		return _serverDeltaFilename;
	}

	public boolean isServerDeltaAvailable() {
		return _serverDeltaAvailable;
	}

}
