package com.esri.snap2map.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.esri.snap2map.data.CustomGallery;

import java.util.ArrayList;

/**
 * Backs a photo grid with a list of CustomGallery items whose selection state lives on the items
 * themselves, so selection survives cell recycling.
 */
public class PhotoPickGalleryAdapter extends BaseAdapter {
	
    //Contains the views of a gallery item cell, kept as the cell's tag
    public class ViewHolder {
    	 ImageView imgQueue;
         ImageView imgQueueMultiSelected;
    }

	private LayoutInflater infalter;
	private ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
	ImageLoader imageLoader;
    /**
     * Stored by setMultiplePick but not read anywhere in this class; selection toggling behaves
     * the same either way.
     */
    private boolean isActionMultiplePick = true;
    private Context mContext;

    /**
     * Constructor
     * @param mContext The context
     * @param imageLoader The image loader used to display the preview images
     */
	public PhotoPickGalleryAdapter(Context mContext, ImageLoader imageLoader) {
		infalter = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = mContext;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public CustomGallery getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids are not stable across addAll or clear.
		return index;
	}
	
	/**
	 * Set whether select multiple gallery items
	 * @param boo true if setting to multiple selection
	 */
	public void setMultiplePick(boolean boo) {
		isActionMultiplePick = boo;
	}
	
	/**
	 * Selects or unselects all gallery items
	 * @param isSelected true - select all; false - unselect all
	 */
	public void selectAll(boolean isSelected) {
		for (int i = 0; i < data.size(); i++) {
			data.get(i).isSeleted = isSelected;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * @return true if all gallery items are selected
	 */
	public boolean isAllSelected() {
		// Starts true, so an empty list counts as all selected.
		boolean isAllSelected = true;

		for (int i = 0; i < data.size(); i++) {
			if (!data.get(i).isSeleted) {
				isAllSelected = false;
				break;
			}
		}
		
		return isAllSelected;
	}
	
	/**
	 * @return true if any gallery item is selected
	 */
	public boolean isAnySelected() {
		// Starts false, so an empty list counts as nothing selected.
		boolean isAnySelected = false;

		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isSeleted) {
				isAnySelected = true;
				break;
			}
		}
		
		return isAnySelected;
	}
	
	/**
	 * @return all selected gallery items
	 */
	public ArrayList<CustomGallery> getSelected() {
		// Result follows list position, not the order stamped on each item at selection time.
		ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isSeleted) {
				dataT.add(data.get(i));
			}
		}

		return dataT;
	}
	
	/**
	 * Replaces the gallery items with the given list and refreshes the grid
	 * @param data A bunch of gallery items to be displayed
	 */
	public void addAll(ArrayList<CustomGallery> data) {
		
		// Clearing first means a failure while adding leaves the grid empty rather than holding
		// stale items.
		try {
			// clear the current list and add new data to it
			this.data.clear();
			this.data.addAll(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		notifyDataSetChanged();
	}

	/**
	 * When the user selects a grid item, update the data model with the current order to indicate which item is selected
	 * @param v The view of the selected gallery item 
	 * @param position The position of the gallery in the gallery list
	 */
    public void changeSelection(View v, int position) {
		// Precondition: v must be a cell created by getView, since its tag is cast to ViewHolder.
		data.get(position).isSeleted = !data.get(position).isSeleted;
		if (data.get(position).isSeleted) {
			// Each newly selected item takes the next order value, so items selected later rank
			// after earlier ones.
			data.get(position).order = CustomGallery.getOrder();
            ((ViewHolder) v.getTag()).imgQueueMultiSelected.setVisibility(View.VISIBLE);
		} else {
			// Deselecting resets the order so a reselected item gets a fresh place at the end.
			data.get(position).order = CustomGallery.NO_ORDER;
            ((ViewHolder) v.getTag()).imgQueueMultiSelected.setVisibility(View.GONE);
		}
	}

    /**
     * Shows the image in the cell view for each of the gallery item
     * @param position The position of the gallery item in the gallery list
     * @param convertView The recycled cell view, or null
	 * @param parent The parent container of the convertView
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		ViewHolder viewHolder;

		if (null == convertView) {
            // Only a fresh cell gets a holder; recycled cells reuse the one stored in their tag.
            rowView = infalter.inflate(R.layout.gallery_item, null);
			viewHolder = new ViewHolder();

            //Find the image container view of the preview image/image check box in the selected queue
            viewHolder.imgQueue = (ImageView) rowView.findViewById(R.id.imgQueue);
            viewHolder.imgQueueMultiSelected = (ImageView) rowView.findViewById(R.id.imgQueueMultiSelected);
            
            rowView.setTag(viewHolder);
		} else {
			viewHolder = ((ViewHolder) rowView.getTag());
		}

        // Tag the image view with the position of this cell view
        viewHolder.imgQueue.setTag(position);
		
        try {
		
        	// Load the image from the SD card path, showing a loading image first
    		imageLoader.displayImage("file://" + data.get(position).sdcardPath, viewHolder.imgQueue, new SimpleImageLoadingListener() {
    			@Override
    			public void onLoadingStarted(String imageUri, View view) {
    				viewHolder.imgQueue
    						.setImageResource(R.drawable.loading18);
    				super.onLoadingStarted(imageUri, view);
    			}
    		});
    		       	
        	//If the gallery item is selected, show the selected mark
        	if (data.get(position).isSeleted) {
                // Must be set both ways on every bind, or a recycled cell would keep the previous
                // item's mark.
                viewHolder.imgQueueMultiSelected
                        .setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgQueueMultiSelected.setVisibility(View.GONE);
            }

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowView;
	}
	
	/**
	 * Clears the image loader's caches
	 */
	public void clearCache() {
		// Clears the loader's disk cache, then its memory cache.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
	}
	
	/**
	 * Clears the data model
	 */
	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

}
