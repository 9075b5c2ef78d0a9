package com.esri.android.map.popup;

import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * Implement this interface in popup views that support attachments. Added
 * attachments are tracked through {@link #addAttachment(Uri)} and returned by
 * {@link #getAddedAttachments()} as {@link File} instances; the IDs of
 * deleted attachments are returned by {@link #getDeletedAttachmentIDs()}.
 */
public interface AttachmentView {
	
	/**
	 * Adds the attachment at the given location.
	 * 
	 * @param uri
	 *            representation of the path to the attachment file
	 */
	public void addAttachment(Uri uri);

	/**
	 * Get the list of added attachment files
	 * 
	 * @return list of added attachment files
	 */
	public List<File> getAddedAttachments();

	/**
	 * Get the list of deleted attachment IDs
	 * 
	 * @return list of deleted attachment IDs
	 */
	public List<Integer> getDeletedAttachmentIDs();
}
