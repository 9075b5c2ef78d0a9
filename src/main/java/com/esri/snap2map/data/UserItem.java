/*
 * Pairs a portal item with its thumbnail and an access label for display. The constructor replaces
 * the raw access values "public", "private" and "org", matched ignoring case, with localized
 * resource strings; any other value keeps its toString text.
 */
package com.esri.snap2map.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.esri.core.portal.PortalItem;
import com.esri.snap2map.app.R;

/**
 * User item holding a portal item, its thumbnail and its access level
 *
 */
public class UserItem {

	public PortalItem portalItem;
	public Bitmap itemThumbnail;
	public String access;

	public UserItem(Context context, PortalItem portalItem, Bitmap itemThumbnail) {
		this.portalItem = portalItem;
		this.itemThumbnail = itemThumbnail;
		this.access = portalItem.getAccess().toString();
		if(access.equalsIgnoreCase("public")) {
			access = context.getString(R.string.public_level);
		}
		else if(access.equalsIgnoreCase("private")) {
			access = context.getString(R.string.private_level);
		}
		else if(access.equalsIgnoreCase("org")) {
			access = context.getString(R.string.organization_level);
		}
	}
}
