/*
 * Holds an image path and a selection flag that starts false.
 */
package com.esri.snap2map.data;

public class GalleryPhoto {
	
	public GalleryPhoto() {
		
	}
	
	public GalleryPhoto(String path) {
		this.path = path;
		isSeleted = false;
	}
	
	public String path;
	public boolean isSeleted = false;
	

}
