/*
 * Signs in to the portal in the background with the stored credential and returns the user's role,
 * or null. On success the portal, its info and the user are saved to UserData. When sign-in fails,
 * or no valid credential exists, UserData is left as it was.
 */
package com.esri.snap2map.app;

import android.content.Context;
import android.os.AsyncTask;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalUser;
import com.esri.core.portal.PortalUserRole;
import com.esri.snap2map.data.UserData;

public class AuthenticateUser extends AsyncTask<Void, Void, PortalUserRole> {

	private Context context;
	private Portal portal = null;
	private PortalInfo portalInfo = null;
	private PortalUser portalUser = null;
	private UserCredentials userCredentials;

	public AuthenticateUser(Context context) {
		this.context = context;
		// Captured at construction, so a credential changed later is not used by this run.
		this.userCredentials = UserData.getCredential();
	}

	@Override
	protected PortalUserRole doInBackground(Void... params) {
		PortalUserRole role = null;
		try {
			if (!UserData.isValidCredentailExist(context)) {
				return role;
			}

			portal = new Portal(context.getString(R.string.portal_url),
					userCredentials);
			portalInfo = portal.fetchPortalInfo();
			portalUser = portal.fetchUser();
		} catch (Exception ex) {
			// authentication failed
			portal = null;
			portalInfo = null;
			portalUser = null;
			ex.printStackTrace();
		}
		// A fetched user is the sign that authentication succeeded.
		if (portalUser != null) {
			// authentication success, use new portal and corresponding info
			UserData.setPortal(portal);
			UserData.setPortalInfo(portalInfo);
			UserData.setPortalUser(portalUser);
			role = portalUser.getRole();
		}
		return role;
	}

	@Override
	protected void onPostExecute(PortalUserRole result) {
		super.onPostExecute(result);
	}

}
