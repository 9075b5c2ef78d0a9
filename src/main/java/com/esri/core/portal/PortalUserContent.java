package com.esri.core.portal;

import java.util.List;

/**
 * A PortalUserContent object represents the items of the user and folder
 * information for those items that belong to a folder structure owned by the
 * user on ArcGIS Online or ArcGIS Enterprise Portal.
 * <p>
 * This is a read-only class.
 * 
 */
public class PortalUserContent {
	/**
	 * Both lists are stored as given without copies; "read-only" in the class summary means there
	 * are no setters.
	 */
	List<PortalItem> items;
	List<PortalFolder> folders;

	/**
	 * Initializes a PortalUserContent object.
	 * 
	 * @param items
	 *            A list of portal item objects for the user.
	 * @param folders
	 *            A list of folder objects for the user.
	 */
	public PortalUserContent(List<PortalItem> items,
			List<PortalFolder> folders) {
		this.items = items;
		this.folders = folders;
	}

	public List<PortalItem> getItems() {
		return items;
	}

	public List<PortalFolder> getFolders() {
		return folders;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((folders == null) ? 0 : folders.hashCode());
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Two instances are equal when both lists are equal element by element or both null.
		if (!(obj instanceof PortalUserContent))
			return false;
		PortalUserContent other = (PortalUserContent) obj;
		if (folders == null) {
			if (other.folders != null)
				return false;
		} else if (!folders.equals(other.folders))
			return false;
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PortalUserContent [items=" + items + ", folders=" + folders
				+ "]";
	}

}
