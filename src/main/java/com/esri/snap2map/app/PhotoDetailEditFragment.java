/*
 * Edits one photo of the story map: its title, description, pin colour and location, which the
 * user sets by panning a map. newInstance stores the list position in the arguments, and
 * getSelectedPhoto looks it up in StoryMap each time. onCreateView fills the fields from the
 * photo, replays a click on the saved pin so it is highlighted, and centres the map on the stored
 * coordinates. Panning projects the map centre to WGS84 and updates the coordinates label. Title,
 * description and location are written back only in onDetach, which then notifies the host through
 * OnPhotoDetailEditDone, while setSelected writes pinType at once.
 */
package com.esri.snap2map.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnPanListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.utility.Utility;

public class PhotoDetailEditFragment extends Fragment {

	/**
	 * centerCoordinates holds the WGS84 projection of the map centre and stays null until the
	 * first pan, so an unpanned map keeps the stored location.
	 */
	private Point centerPoint, centerCoordinates;
	private TextView coordinatesText;
	private EditText title, description;
	private ImageView redPin, bluePin, greenPin, purplePin, selectedPin;
	private OnPhotoDetailEditDone listener;
	private MapView mapView;
	private SelectedPhoto selectedPhoto;
	private LinearLayout mapContainer;

	public interface OnPhotoDetailEditDone {
		public void onPhotoDetailEditDoneClicked();
	}

	public static PhotoDetailEditFragment newInstance(int position) {
		PhotoDetailEditFragment pdef = new PhotoDetailEditFragment();
		Bundle args = new Bundle();
		args.putInt("POSITION", position);
		pdef.setArguments(args);
		return pdef;
	}

	public SelectedPhoto getSelectedPhoto() {
		// Falls back to position 0 when the argument is missing.
		return StoryMap.getSelectedPhoto(getArguments().getInt("POSITION", 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_edit_detail, container,
				false);

		selectedPhoto = getSelectedPhoto();

		redPin = (ImageView) view.findViewById(R.id.pin_red_icon);
		bluePin = (ImageView) view.findViewById(R.id.pin_blue_icon);
		greenPin = (ImageView) view.findViewById(R.id.pin_green_icon);
		purplePin = (ImageView) view.findViewById(R.id.pin_purple_icon);
		selectedPin = (ImageView) view.findViewById(R.id.photo_edit_pin);

		title = (EditText) view.findViewById(R.id.detail_title);
		description = (EditText) view.findViewById(R.id.detail_description);

		redPin.setOnClickListener(pinClickListener);
		bluePin.setOnClickListener(pinClickListener);
		greenPin.setOnClickListener(pinClickListener);
		purplePin.setOnClickListener(pinClickListener);

		//set photo data if not empty
		if (!selectedPhoto.title.isEmpty()) {
			title.setText(selectedPhoto.title);
		}
		if (!selectedPhoto.description.isEmpty()) {
			description.setText(selectedPhoto.description);
		}
		// performClick goes through pinClickListener to setSelected, so the highlight, the preview
		// pin and pinType all agree; an unknown pinType selects no pin.
		if (selectedPhoto.pinType.equals("red_pin")) {
			redPin.performClick();
		} else if (selectedPhoto.pinType.equals("blue_pin")) {
			bluePin.performClick();
		} else if (selectedPhoto.pinType.equals("green_pin")) {
			greenPin.performClick();
		} else if (selectedPhoto.pinType.equals("purple_pin")) {
			purplePin.performClick();
		}

		//get geolocation
		float[] latlong = selectedPhoto.latlong;
		centerPoint = new Point(latlong[0], latlong[1]);
		coordinatesText = (TextView) view.findViewById(R.id.photo_edit_coordinates_textview);
		// Index 0 is shown as latitude and index 1 as longitude, with the sign turned into a
		// hemisphere; for example -33.8568 gives "Lat: 33.8568° S".
		coordinatesText.setText("Lat: " + Utility.round(Math.abs(latlong[0]), 4) + (latlong[0] < 0 ? "° S" : "° N") + " " + "Long: "
				+ Utility.round(Math.abs(latlong[1]), 4) + (latlong[1] < 0 ? "° W" : "° E"));
		mapContainer = (LinearLayout) view.findViewById(R.id.photo_edit_mapview_container);
		MapOptions mapOptions;
		//zoom level to world
		if ((int)latlong[0] == 0 ){
			mapOptions = new MapOptions(StoryMap.mapType, latlong[0], latlong[1], 2);
		}else{//zoom to 16
			mapOptions = new MapOptions(StoryMap.mapType, latlong[0], latlong[1], 16);
		}
		LinearLayout.LayoutParams mapViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The map is built in code and added to the container, so it exists only after
		// onCreateView.
		mapView = new MapView(getActivity().getApplicationContext(), mapOptions);
		mapView.setLayoutParams(mapViewParams);	
		//update coordinates text when user moves map
		mapView.setOnPanListener(new OnPanListener() {

			@Override
			public void prePointerUp(float x1, float y1, float x2, float y2) {}
			@Override
			public void prePointerMove(float x1, float y1, float x2, float y2) {}
			@Override
			public void postPointerUp(float x1, float y1, float x2, float y2) {}

			// Only this callback acts, so the label follows the map while it moves; after
			// projection to WGS84, Y is latitude and X is longitude.
			@Override
			public void postPointerMove(float x1, float y1, float x2, float y2) {
				centerPoint = mapView.getCenter();
				SpatialReference srMap = mapView.getSpatialReference();
				com.esri.core.geometry.SpatialReference srGeograhic =
						com.esri.core.geometry.SpatialReference.create(SpatialReference.WKID_WGS84);
				centerCoordinates = (Point)GeometryEngine
						.project(centerPoint, srMap, srGeograhic);
				coordinatesText.setText("Lat: " +  Utility.round(Math.abs(centerCoordinates.getY()), 4) + (centerCoordinates.getY() < 0 ? "° S | " : "° N | ") +
						"Lon: " +  Utility.round(Math.abs(centerCoordinates.getX()), 4) + (centerCoordinates.getX() < 0 ? "° W" : "° E"));

			}
		});
		mapContainer.addView(mapView);		

		//zoom in and out on mapview
		view.findViewById(R.id.photo_edit_mapview_zoomin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zoomIn(v);
			}
		});
		view.findViewById(R.id.photo_edit_mapview_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut(v);
			}
		});
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnPhotoDetailEditDone) activity;
		} catch (ClassCastException exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		// Releases the map before the photo is updated and the host is told.
		if (mapView != null) {
			mapView.recycle();
		}

		//hide keyboard
		((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(
				title.getWindowToken(), 0);
		((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(
				description.getWindowToken(), 0);

		// store new details and geolocation
		selectedPhoto.title = title.getText().toString();
		selectedPhoto.description = description.getText().toString();
		// Set whether or not the map was panned.
		selectedPhoto.hasGeolocation = true;
		// Stored as {latitude, longitude} floats, the same order onCreateView reads.
		if (centerCoordinates != null) {
			selectedPhoto.latlong = new float[] {
					(float) centerCoordinates.getY(),
					(float) centerCoordinates.getX() };
		}
		// The host is called after the photo is updated, so it sees the new values.
		listener.onPhotoDetailEditDoneClicked();

		super.onDetach();
		listener = null;
	}

	public void setSelected(View v) {
		//sets the selected pin color
		Context context = getActivity().getApplicationContext();
		// Finds the clicked pin by matching its hashCode against each of the four pin views; each
		// branch highlights one pin, clears the other three, shows the matching preview drawable
		// and records the pinType string that onCreateView checks.
		if (v.hashCode() == redPin.hashCode()) {
			Utility.setSelected(context, redPin);
			Utility.setUnselected(context, bluePin);
			Utility.setUnselected(context, greenPin);
			Utility.setUnselected(context, purplePin);
			selectedPin.setImageDrawable(context.getResources().getDrawable(R.drawable.esri_pin_red));
			selectedPhoto.pinType = "red_pin";
		} else if (v.hashCode() == bluePin.hashCode()) {
			Utility.setUnselected(context, redPin);
			Utility.setSelected(context, bluePin);
			Utility.setUnselected(context, greenPin);
			Utility.setUnselected(context, purplePin);
			selectedPin.setImageDrawable(context.getResources().getDrawable(R.drawable.esri_pin_blue));
			selectedPhoto.pinType = "blue_pin";
		} else if (v.hashCode() == greenPin.hashCode()) {
			Utility.setUnselected(context, redPin);
			Utility.setUnselected(context, bluePin);
			Utility.setSelected(context, greenPin);
			Utility.setUnselected(context, purplePin);
			selectedPin.setImageDrawable(context.getResources().getDrawable(R.drawable.esri_pin_green));
			selectedPhoto.pinType = "green_pin";
		}else if (v.hashCode() == purplePin.hashCode()) {
			Utility.setUnselected(context, redPin);
			Utility.setUnselected(context, bluePin);
			Utility.setUnselected(context, greenPin);
			Utility.setSelected(context, purplePin);
			selectedPin.setImageDrawable(context.getResources().getDrawable(R.drawable.esri_pin_purple));
			selectedPhoto.pinType = "purple_pin";
		}
	}

	//zoom in on the mapview
	public void zoomIn(View v) {
		mapView.zoomin();
	}

	//zoom out on the mapview
	public void zoomOut(View v) {
		mapView.zoomout();
	}

	@Override
	public void onPause() {
		// Pauses and resumes the map with the fragment's lifecycle.
		mapView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mapView.unpause();
		super.onResume();
	}

	/**
	 * A field initializer, so it is ready before onCreateView attaches it and calls performClick.
	 */
	View.OnClickListener pinClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setSelected(v);
		}
	};

}
