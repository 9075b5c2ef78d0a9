/*
 * Signs in to the portal in the background with the stored credentials and returns the credential
 * token, or null. doInBackground contacts the portal only when UserData reports a valid
 * credential. Any failure in building the portal or in the two fetches resets all three fields.
 * The portalUser check then skips updating UserData, so shared state changes only after a full
 * sign-in.
 */
package com.esri.snap2map.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalUser;
import com.esri.snap2map.app.R;
import com.esri.snap2map.data.UserData;

/**
 * Get and validate ArcGISOnline credential
 *  
 *
 */
public class GetNewTokenTask extends AsyncTask<Void, Void, String> {

	private UserCredentials userCredentials;
	private Context context;
	private Portal portal = null;
	private PortalInfo portalInfo = null;
	private PortalUser portalUser = null;
	private OnNewTokenGetListener listener;
	
	public interface OnNewTokenGetListener {
		public void onNewTokenGet();
	}
	
	public GetNewTokenTask(Context context) {
		this.context = context;
		// Credentials are read once here at construction, not when doInBackground runs.
		userCredentials = UserData.getCredential();
	}	
	
	@Override
	protected String doInBackground(Void... params) {
		String newToken = null;
		
		try {
			if(UserData.isValidCredentailExist(context)) {
				portal = new Portal(context.getString(R.string.portal_url), userCredentials);
				portalInfo = portal.fetchPortalInfo();
				portalUser = portal.fetchUser();
			}
		} catch (Exception e) {
			portal = null;
			portalInfo = null;
			portalUser = null;				
			e.printStackTrace();
		}
		
		// A non-null user means all three fetches succeeded, so portal and portalInfo are set as
		// well.
		if (portalUser != null) {
			UserData.setPortal(portal);
			UserData.setPortalInfo(portalInfo);
			UserData.setPortalUser(portalUser);
			UserData.userRole = portalUser.getRole();
			newToken = portal.getCredentials().getToken();
		}

		return newToken;
	}	

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

}
