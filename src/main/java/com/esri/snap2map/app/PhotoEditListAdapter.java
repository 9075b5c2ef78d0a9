/*
 * Supplies rows for the photo list, one per entry in StoryMap.selectedPhotos, showing a thumbnail,
 * the title, the description and a banner when the photo has no location. The constructor records
 * each photo's starting index in IdMap as its id, so getItemId follows a photo after reordering
 * instead of its current position. Rows reuse views through a ViewHolder kept in the view's tag.
 * Thumbnails load in the background from the photo's file path through the supplied ImageLoader.
 * Tapping a row's edit area calls back into PhotoListFragment with that row's position.
 */
package com.esri.snap2map.app;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoEditListAdapter extends BaseAdapter{
	/**
	 * Public and the same list object as StoryMap.selectedPhotos; PhotoListFragment reassigns it
	 * in updateView.
	 */
	public ArrayList<SelectedPhoto> data;
	private Context context;
	private PhotoListFragment fragment;
	private ImageLoader imageLoader;
	private boolean isLargeScreen;
	/**
	 * Keyed by photo object; only photos present when the adapter was built get an entry.
	 */
	HashMap<SelectedPhoto, Integer> IdMap;
	final int INVALID_ID = -1;
	
	public PhotoEditListAdapter(PhotoListFragment fragment, Context context, ImageLoader initImageLoader) {
		this.fragment = fragment;
		this.context = context;
		imageLoader = initImageLoader;
		data = StoryMap.selectedPhotos;
		IdMap = new HashMap<SelectedPhoto, Integer>();
		
		//determine screen size
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			isLargeScreen = true;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			isLargeScreen = true;
			break;
		default:
			isLargeScreen = false;
		}
		//map each photo to its initial position as a stable id
		if(data != null)
		for (int i = 0; i < data.size(); ++i) {
			IdMap.put(data.get(i), i);
		}			
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public SelectedPhoto getItem(int position) {
		return data.get(position);
	}

	//get item's id and not its position
	@Override
	public long getItemId(int position) {
		// Positions outside the list give -1.
		if (position < 0 || position >= data.size())
			return INVALID_ID;
		SelectedPhoto item = getItem(position);
		// A photo first at index 3 and dragged to index 0 still reports id 3.
		return IdMap.get(item);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_cell_layout, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.photo_edit_list_thumbnail);
			holder.noGeoIcon = (ImageView) convertView
					.findViewById(R.id.photo_edit_list_nogeo_icon);
			holder.baseContainer = (RelativeLayout) convertView.findViewById(
					R.id.photo_edit_base_container);
			holder.container = (LinearLayout) convertView
					.findViewById(R.id.no_geo_container);
			holder.editContainer = (LinearLayout) convertView
					.findViewById(R.id.photo_edit_container);
			holder.title = (TextView) convertView
					.findViewById(R.id.photo_edit_list_title);
			holder.description = (TextView) convertView
					.findViewById(R.id.photo_edit_list_description);
			holder.noGeoText = (TextView) convertView
					.findViewById(R.id.photo_edit_list_nogeo_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only large screens change the scale type; other screens keep the layout's setting.
		if (isLargeScreen) {
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		final SelectedPhoto photo = data.get(position);

		//create disk link for file
		String dirPath = "file://" + photo.path;

		imageLoader.displayImage(dirPath, holder.image, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// Shows a placeholder, since a reused row would otherwise show the previous photo
				// while loading.
				holder.image.setImageResource(R.drawable.loading18);
				super.onLoadingStarted(imageUri, view);
			}
		});

		//display container if photo has no geolocation
		if (!photo.hasGeolocation) {
			holder.container.setVisibility(View.VISIBLE);
		} else{
			holder.container.setVisibility(View.GONE);			
		}

		//populate photo details
		if (!photo.title.isEmpty()) {
			holder.title.setText(photo.title);
		} else {
			holder.title.setText(context.getString(R.string.edit_activity_add_title));
		}
		if (!photo.description.isEmpty()) {
			holder.description.setText(photo.description);
		} else {
			holder.description.setText(context.getString(R.string.edit_activity_add_description));
		}

		//opens photo detail edit when clicked
		holder.editContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.openPhotoEdit(position);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		ImageView image;
		ImageView noGeoIcon;
		ImageView editIcon;
		ImageView noGeoMask;
		RelativeLayout baseContainer;
		LinearLayout container;
		LinearLayout editContainer;
		TextView title;
		TextView description;
		TextView noGeoText;
	}
}
