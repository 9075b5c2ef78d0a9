/*
 * Feeds a grid of four basemap choices, each with a name and a thumbnail, and highlights the
 * selected one. Selecting a basemap also writes its map type to StoryMap.mapType. This happens
 * both through setSelected and whenever getView draws a selected item, so drawing has that side
 * effect. The list can be replaced through updateData, after which the grid redraws.
 */
package com.esri.snap2map.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.MapOptions;
import com.esri.snap2map.data.BasemapData;
import com.esri.snap2map.data.StoryMap;

import java.util.ArrayList;

public class BasemapGridCellAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<BasemapData> data;
	
	/**
	 * These two colours are used by setSelected, while getView uses the esriUIBlue2 and
	 * transparent colour resources instead.
	 */
	private int transparent;
	private int blue;
	
	
	public BasemapGridCellAdapter(Context context) {
		this.context = context;
		this.data = new ArrayList<BasemapData>();
		
		// This order fixes each basemap's grid position; for example, position 2 is imagery, which
		// uses the HYBRID map type.
		this.data.add(new BasemapData(context.getString(R.string.topo_basemap), MapOptions.MapType.TOPO));
		this.data.add(new BasemapData(context.getString(R.string.light_gray_basemap), MapOptions.MapType.GRAY));
		this.data.add(new BasemapData(context.getString(R.string.imagery_basemap), MapOptions.MapType.HYBRID));
		this.data.add(new BasemapData(context.getString(R.string.streets_basemap), MapOptions.MapType.STREETS));
		
		this.blue = Color.rgb(40, 148, 217);
		this.transparent = Color.TRANSPARENT;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns the position itself rather than the BasemapData; use getData to reach the items.
		return index;
	}

	@Override
	public long getItemId(int index) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View currentView, ViewGroup parent) {
		View gridItem;
		if (currentView == null) {
			// inflate view if currentView does not exist
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridItem = inflater.inflate(R.layout.basemap_gridview_item_layout,null);
		}
		else {
			// reuse currentView to reduce management time, but remember to update photo
			gridItem = currentView;
		}
		
		// Views are looked up on every call because no holder is cached. Title, thumbnail and
		// highlight are always reset, since a recycled view may still show another basemap.
		TextView basemapTitle = (TextView) gridItem.findViewById(R.id.basemap_gridview_text);
		ImageView basemapThumbnail = (ImageView) gridItem.findViewById(R.id.basemap_gridview_thumbnail);
		LinearLayout basemapContainer = (LinearLayout) gridItem.findViewById(R.id.basemap_gridview_container);
		
		basemapTitle.setText(data.get(position).name);
		basemapThumbnail.setImageDrawable(BasemapData.getBasemapDrawable(context,data.get(position).mapType));
		
		// Drawing a selected item also makes it the story map's map type.
		if(data.get(position).isSelected){
			StoryMap.mapType = data.get(position).mapType;
			basemapContainer.setBackgroundColor(context.getResources().getColor(R.color.esriUIBlue2));
		}else{
			basemapContainer.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		}
		
		return gridItem;
	}

	// set background color and update map basemap type
	public void setSelected(View v,boolean isSelected,int position){
		// Clearing a selection only changes the colour; StoryMap.mapType keeps its last value.
		if(isSelected){
			StoryMap.mapType = data.get(position).mapType;
			v.setBackgroundColor(blue);
		}else{
			
			v.setBackgroundColor(transparent);
		}
	}
	
	public ArrayList<BasemapData> getData(){
		return data;
	}
	
	public void updateData(ArrayList<BasemapData> data){
		// The given list is stored, not copied, so later changes to it show after updateView.
		this.data = data;
		notifyDataSetChanged();
	}
	
	public void updateView(){
		notifyDataSetChanged();
	}
	

}
