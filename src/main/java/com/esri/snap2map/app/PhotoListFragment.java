/*
 * Shows the story map's photos in a DynamicListView backed by PhotoEditListAdapter and passes row
 * taps to the host activity through OnPhotoListItemClicked. The adapter's list is also handed to
 * setCheeseList, so the list view and the adapter hold the same list object. updateView must be
 * called after photos are added or removed: it rebinds both to StoryMap.selectedPhotos and redraws
 * the rows.
 */
package com.esri.snap2map.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.utility.DynamicListView;
import com.esri.snap2map.utility.Utility;

public class PhotoListFragment extends Fragment {

	private DynamicListView photoList;
	private PhotoEditListAdapter adapter;
	private OnPhotoListItemClicked listener;

	public interface OnPhotoListItemClicked {
		public void onPhotoListItemClicked(int position);
	}
	
	/*
	 *  updates the listview when items are added/deleted from listview
	 */   
	public void updateView(){
		adapter.data = StoryMap.selectedPhotos;				
		photoList.setCheeseList(adapter.data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_listview, container, false);
		photoList = (DynamicListView) view.findViewById(R.id.photo_edit_listview);
		adapter = new PhotoEditListAdapter(this, view.getContext(),
				Utility.initImageLoader(getActivity().getApplicationContext()));
		photoList.setAdapter(adapter); //set the adapter for the listview
		photoList.setCheeseList(adapter.data);//set the backing list
		photoList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);//set just one item selected in listview
		// Returns the list view, not the inflated root.
		return photoList;
	}

	public void openPhotoEdit(int position) {
		// Uses the listener set in onAttach; it is null after onDetach.
		listener.onPhotoListItemClicked(position);
	}
	
	//show hint to user to hold and drag to reorder
	public void showDragHint() {
		// Posting queues the toast on the calling thread's looper, so it shows after the current
		// work finishes.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), getString(R.string.edit_activity_drag_hint), Toast.LENGTH_SHORT)
				.show();
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnPhotoListItemClicked)activity;
		}catch(ClassCastException exc){
			exc.printStackTrace();
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	
}
