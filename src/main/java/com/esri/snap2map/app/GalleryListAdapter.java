/*
 * Lists photo folders, one row per key of a map from folder name to that folder's photos, showing
 * the name and a count line. The constructor copies the keys into a list once so each position
 * maps to one key. getView reads the map again on every call, so selection flags changed in the
 * shared CustomGallery items appear whenever the list redraws.
 */
package com.esri.snap2map.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.snap2map.data.CustomGallery;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryListAdapter extends BaseAdapter {

    private Context context;
	private HashMap<String, ArrayList<CustomGallery>> albums;
    // array list of folder name for getItem use
    private ArrayList<String> folders;

    public GalleryListAdapter(Context context, HashMap<String, ArrayList<CustomGallery>> albums) {
        this.context = context;
		this.albums = albums;
        // Positions index this list, so getItem, getFolderName and getView agree on which folder a
        // row shows.
        folders = new ArrayList<String>();
        for (String folder : albums.keySet())
            folders.add(folder);
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public ArrayList<CustomGallery> getItem(int position) {
        // return the item in arraylist at the position of the folder name
		return albums.get(folders.get(position));
	}

    public String getFolderName(int position) {
        return folders.get(position);
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reuses a recycled row when one is given, keeping its child views in a ViewHolder tag so
		// findViewById runs only when a row is first inflated.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.gallery_list_cell_layout,
					null);
			holder = new ViewHolder();

			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.gallery_cell_image);
			holder.folder = (TextView) convertView
					.findViewById(R.id.gallery_cell_folder_name);
            holder.count = (TextView) convertView.findViewById(R.id.gallery_cell_folder_photo_number);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

        // get folder name from array folder field based on position
		String folder = folders.get(position);
        // Counts items whose isSeleted flag is set; a folder of 5 photos with 2 selected yields "5
        // " + the multi_photo word + " | 2 Selected", and with none selected the "| Selected" part
        // is left off.
        int selectedPhoto = 0;
        // count the selected photos in this folder
        for (CustomGallery img : albums.get(folder)) {
            if (img.isSeleted)
                selectedPhoto ++;
        }

        String folderCountString;
        // The singular word is used for a folder size of 0 or 1, the plural for 2 or more.
        if (albums.get(folder).size() > 1) {
            folderCountString = context.getString(R.string.multi_photo);
        } else {
            folderCountString = context.getString(R.string.single_photo);
        }
        String folderCount = Integer.toString(albums.get(folder).size()) + " " + folderCountString;
        if (selectedPhoto > 0) {
            folderCount += " | " + Integer.toString(selectedPhoto) + " Selected";
        }

		holder.folder.setText(folder);
        holder.count.setText(folderCount);

		return convertView;
	}

	private class ViewHolder {
        ImageView thumbnail;
        TextView folder;
        TextView count;
    }

}
