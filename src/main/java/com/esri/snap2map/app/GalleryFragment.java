/*
 * Shows the photos of one folder in a grid, where each tap toggles a photo's selection and reports
 * it to the hosting activity. newInstance packs the folder name and parallel arrays of photo paths
 * and selection flags into arguments, and onCreate rebuilds them into CustomGallery items.
 * onCreateView wires the grid to a PhotoPickGalleryAdapter that loads images through
 * AddPhotoActivity's shared image loader. The hosting activity must implement OnPhotoPickListener,
 * which onAttach checks, and getSelectedPhotos reads the adapter's current selection.
 */
package com.esri.snap2map.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.esri.snap2map.data.CustomGallery;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

    /**
     * Argument keys shared by newInstance, which stores the values, and onCreate, which reads them
     * back.
     */
    private static final String FOLDER_NAME = "FOLDER_NAME";
    private static final String PHOTO_PATH = "PHOTO_PATH";
    private static final String PHOTO_SELECTED = "PHOTO_SELECTED";

	private GridView gridGallery;
	PhotoPickGalleryAdapter adapter;

	private TextView noImageText;

    /**
     * Set in onAttach and cleared in onDetach, so callbacks can reach the activity only while the
     * fragment is attached.
     */
    private OnPhotoPickListener listener;

	/**
	 * Created in onCreate on the thread running the lifecycle, so runnables posted to it run there
	 * and not on the worker thread started in onCreateView.
	 */
	private Handler handler;

	private ArrayList<CustomGallery> photos;

    // string array to hold path to photos
    private String[] paths;
    // boolean array to hold information on whether photo is selected
    private boolean[] isSelecteds;
    // folder name
    private String folderName;


    public GalleryFragment() {
		// Required empty public constructor
	}

    /**
     *  Implementation of photo selection change interface
     */
    public interface OnPhotoPickListener {

        /**
         * Called after the adapter's changeSelection has run for the tapped item, passing the
         * folder name and that item.
         */
        public void onPhotoSelectionChange(String folderName, CustomGallery photo);
    };

    /**
     * Factory method to put bundle arguments for new instance.
     */
    public static GalleryFragment newInstance(String folderName, String[] paths, boolean[] isSelecteds) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putString(FOLDER_NAME, folderName);
        args.putStringArray(PHOTO_PATH, paths);
        args.putBooleanArray(PHOTO_SELECTED, isSelecteds);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
        // Get arguments from bundle
        if (getArguments() != null) {
            folderName = getArguments().getString(FOLDER_NAME);
            paths = getArguments().getStringArray(PHOTO_PATH);
            isSelecteds = getArguments().getBooleanArray(PHOTO_SELECTED);
        }

        if (paths.length > 0) {
            photos = new ArrayList<>();
            // Each path becomes one grid item carrying its earlier selection flag, so reopening a
            // folder shows earlier picks as selected.
            for (int i=0 ; i<paths.length ; i++) {
				CustomGallery item = new CustomGallery();
				item.sdcardPath = paths[i];
                // mark the alreading selected photo as selected
                item.isSeleted = isSelecteds[i];
				photos.add(item);
			}
		}
	}

    /**
     * Init new View
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_gallery, container,
				false);

		// Set Click listener
        AdapterView.OnItemClickListener mChoiceListener = new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        adapter.changeSelection(view, position);
		    }
	    };
		noImageText = (TextView) view.findViewById(R.id.no_photo_text);
		gridGallery = (GridView) view.findViewById(R.id.gridGallery);
		gridGallery.setFastScrollEnabled(true);
        adapter = new PhotoPickGalleryAdapter(getActivity().getApplicationContext(),
                                                       AddPhotoActivity.imageLoader);

		// false, true: keep loading while scrolling, pause on fling
		PauseOnScrollListener scrollListener = new PauseOnScrollListener(
                AddPhotoActivity.imageLoader, false, true);
		gridGallery.setOnScrollListener(scrollListener);
		gridGallery.setOnItemClickListener(mChoiceListener);
		gridGallery.setAdapter(adapter);
		// Each tap toggles the cell in the adapter, then passes the folder name and the item to
		// the activity so it can track picks across folders.
		gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				adapter.changeSelection(v, position);
				CustomGallery item = adapter.getItem(position);
                listener.onPhotoSelectionChange(folderName, item);
			}
		});

        // new Thread to add the photos to the adapter
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				// The photos reach the adapter through handler, so addAll runs on the thread that
				// created handler in onCreate rather than on this worker thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						adapter.addAll(photos);
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			}

		}.start();

		return view;
	}

	private void checkImageStatus() {
		if (adapter.isEmpty()) {
			gridGallery.setVisibility(View.GONE);
			noImageText.setVisibility(View.VISIBLE);
		} else {
			gridGallery.setVisibility(View.VISIBLE);
			noImageText.setVisibility(View.GONE);
		}
	}

    /**
     * Getter method to return list of selected photos
     */
    public ArrayList<CustomGallery> getSelectedPhotos() {
        return adapter.getSelected();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a message naming the activity when it does not implement the
        // callback interface.
        try {
            listener = (OnPhotoPickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPhotoPickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
