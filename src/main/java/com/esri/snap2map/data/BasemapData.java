/*
 * Pairs a display name with a map type for a basemap choice, and maps four map types to their
 * preview drawables.
 */
package com.esri.snap2map.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.esri.android.map.MapOptions.MapType;
import com.esri.snap2map.app.R;

public class BasemapData {

	public boolean isSelected;
	public String name;
	public MapType mapType;
	
	public BasemapData(String name, MapType mapType) {
		this.name = name;
		this.mapType = mapType;
		// Selection is read once from the shared StoryMap.mapType; changing that value later does
		// not update existing instances.
		this.isSelected = StoryMap.mapType == this.mapType;
	}
	
	static public Drawable getBasemapDrawable(Context context, MapType mapType) {
		Drawable drawable = null;
		if (mapType == MapType.GRAY) {
			drawable = context.getResources().getDrawable(R.drawable.light_canvas);
		}
		else if (mapType == MapType.TOPO) {
			drawable = context.getResources().getDrawable(R.drawable.topo_map_2);
		}
		else if (mapType == MapType.HYBRID) {
			drawable = context.getResources().getDrawable(R.drawable.imagery_labels);
		}
		else if (mapType == MapType.STREETS) {
			drawable = context.getResources().getDrawable(R.drawable.world_street_map);	
		}
		// Null for any map type other than GRAY, TOPO, HYBRID or STREETS.
		return drawable;
	}
}
