package com.esri.core.ags;

/**
* Parses and stores the capabilities of a feature or a map service. 
* Capabilities indicate which operations are supported by a feature service or a map service.
* 
*
*/
public class LayerServiceCapabilities {
	
	protected boolean supportsQuery;
	protected boolean supportsCreate;
	protected boolean supportsDelete;
	protected boolean supportsUpdate;
	protected boolean supportsEditing;
	protected boolean supportsSync;
	/**
	 * Kept as given, including null, and returned by toString.
	 */
	protected String originalString;
	
	public LayerServiceCapabilities(String originalString) {
		this.originalString = originalString;
		
		// Null or empty text leaves every flag false.
		if (originalString != null && originalString.length() >0 ){
			// Case-insensitive substring matching, so word order and separators do not matter. For
			// example, "Create,Delete,Query,Update,Editing" sets five flags and leaves sync false.
			String toLower = originalString.toLowerCase();
			if (toLower.contains("query")){
				supportsQuery = true;
			}
			if (toLower.contains("create")){
				supportsCreate = true;
			}
			if (toLower.contains("delete")){
				supportsDelete = true;
			}
			if (toLower.contains("update")){
				supportsUpdate = true;
			}
			if (toLower.contains("editing")){
				supportsEditing = true;
			}
			if (toLower.contains("sync")){
				supportsSync = true;
			}
		}
	}
	
	/**
	 * Checks whether a capability is supported for query operations on the service.
	 * 
	 * @return true if query operations are supported, otherwise false.
	 */
	public boolean isQuerySupported(){
		return supportsQuery;
	}
	
	/**
	 * Checks whether a capability is supported for create operations on the service.
	 * 
	 * @return true if create operations are supported, otherwise false.
	 */
	public boolean isCreateSupported(){
		return supportsCreate;
	}
	
	/**
	 * Checks whether a capability is supported for delete operations on the service.
	 * 
	 * @return true if delete operations are supported, otherwise false.
	 */
	public boolean isDeleteSupported(){
		return supportsDelete;
	}
	
	/**
	 * Checks whether a capability is supported for update operations on the service.
	 * 
	 * @return true if update operations are supported, otherwise false.
	 */
	public boolean isUpdateSupported(){
		return supportsUpdate;
	}
	
	/**
	 * Checks whether a capability is supported for editing operations on the service.
	 * 
	 * @return true if editing operations are supported, otherwise false.
	 */
	public boolean isEditingSupported(){
		return supportsEditing;
	}
	
	/**
	 * Checks whether a capability is supported for sync operations on the service.
	 * 
	 * @return true if sync operations are supported, otherwise false.
	 */
	public boolean isSyncSupported(){
		return supportsSync;
	}
	
	/**
	 * Returns the text the object was built from, which is null if it was built with null.
	 */
	public String toString(){
		return this.originalString;
	}

}
