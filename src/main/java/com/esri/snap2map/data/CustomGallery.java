/*
 * Gallery entry with a path, a selection flag and a pick order, plus a shared order counter and a
 * sort by that order.
 */
package com.esri.snap2map.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomGallery {
	public String sdcardPath;
	public boolean isSeleted = false;
	public int order = NO_ORDER;
	public static int NO_ORDER = -1;
	public static int innerOrder = 0;
	
	public static int getOrder() {
		// Post-increment, so successive calls across all instances return 0, 1, 2 and so on.
		return innerOrder++;
	}
	
	public static void orderGallery(ArrayList<CustomGallery> selectedPhotos) {
		Collections.sort(selectedPhotos, new Comparator<CustomGallery>() {
			@Override
			public int compare(CustomGallery lhs, CustomGallery rhs) {
				return lhs.order - rhs.order;
			}
		});
	}
}
