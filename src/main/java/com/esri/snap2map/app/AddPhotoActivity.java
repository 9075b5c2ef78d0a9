package com.esri.snap2map.app;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.esri.snap2map.data.CustomGallery;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.utility.Utility;

import java.util.ArrayList;

/**
 * Lets the user pick photos by album; selection state lives in the shared StoryMap data.
 */
public class AddPhotoActivity extends AppCompatActivity implements GalleryFragment.OnPhotoPickListener {

	ListView galleryList;
	GalleryListAdapter galleryListAdapter;
	GalleryFragment galleryFragment;
	Menu menu;
	public ArrayList<CustomGallery> selected;
	public static ImageLoader imageLoader;
	private Location defaultPhotoLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_photo);

		Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());
		selected = new ArrayList<CustomGallery>();

		imageLoader = Utility.initImageLoader(getApplicationContext());

		getDefaultPhotoLocation();

		initGallery();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_photo, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean isHandled = false;
		int id = item.getItemId();

		// Rebuilds the selected photo list in selection order, keeping data of photos chosen
		// earlier and giving new ones the default location.
		if (id == R.id.action_add_photos_done) {
			// pack selected photos to new list
			ArrayList<SelectedPhoto> photos = new ArrayList<SelectedPhoto>();

			ArrayList<CustomGallery> orderedPhotos = StoryMap.getOrderedSelectedPhotos();

			for (int i = 0; i < orderedPhotos.size(); i++) {
				CustomGallery g = orderedPhotos.get(i);
				SelectedPhoto p = StoryMap.findPhotoFromSelectedPhotos(g.sdcardPath);

				if (p == null) {
					// add photos not previously existed in selectedPhotos
					photos.add(new SelectedPhoto(g.sdcardPath, i, defaultPhotoLocation));
				}
				else {
					// add photo previously existed in selectedPhotos
					photos.add(new SelectedPhoto(p, i));
				}
			}
			// The shared list is replaced even when empty, so an empty choice clears earlier
			// selections.
			StoryMap.selectedPhotos = photos;

			// jump to next activity
			if (photos.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.add_photo_activity_no_photo_selected), Toast.LENGTH_SHORT)
						.show();
			}
			else {
				hideGallery();
				startActivity(new Intent(getApplicationContext(), EditActivity.class));
				isHandled = true;
			}
		}
		else if (id == R.id.action_add_photos_back) {
			onBackPressed();
			isHandled = true;
		}
		else if (id == R.id.action_add_photos_cancel) {
			// Cancel starts the user choice screen without finishing this activity.
			startActivity(new Intent(getApplicationContext(), UserChoiceActivity.class));
			isHandled = true;
		}
		else {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	// init gallery list
	private void initGallery() {
		this.galleryList = (ListView) findViewById(R.id.gallery_list_view);
		// do the hard work in the background
		new LoadGalleryListTask().execute();
	}

	// setup list click function
	public void setupListClick() {
		galleryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String folderName = galleryListAdapter.getFolderName(position);
				ArrayList<CustomGallery> gallery = galleryListAdapter.getItem(position);
				startGalleryFragment(folderName, gallery);
			}
		});
	}

	// start gallery fragment
	public void startGalleryFragment(String folderName, ArrayList<CustomGallery> gallery) {

		// The fragment takes parallel arrays, so index i of both refers to the same photo.
		String[] photoList = new String[gallery.size()];
		boolean[] isSelected = new boolean[gallery.size()];

		// The menu may not be created yet, so the back item is only shown when it exists.
		if (menu != null)
			menu.findItem(R.id.action_add_photos_back).setVisible(true);

		for (int i = 0; i < gallery.size(); i++) {
			photoList[i] = gallery.get(i).sdcardPath;
			isSelected[i] = gallery.get(i).isSeleted;
		}

		this.galleryList.setVisibility(View.GONE);

		findViewById(R.id.gallery_container).setVisibility(View.VISIBLE);

		// create new gallery fragment
		this.galleryFragment = GalleryFragment.newInstance(folderName, photoList, isSelected);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.gallery_container, galleryFragment).addToBackStack(null).commit();
	}

	// hide gallery fragment
	public void hideGallery() {
		// Does nothing when no fragment is showing, so it is safe to call from back handling.
		if (this.galleryFragment != null) {

			if (menu != null)
				menu.findItem(R.id.action_add_photos_back).setVisible(false);

			FragmentManager manager = getSupportFragmentManager();
			manager.beginTransaction().remove(galleryFragment);
			manager.popBackStack();
			this.galleryFragment = null;

			// Refreshes the album list so selection changes made in the fragment are shown.
			this.galleryListAdapter.notifyDataSetChanged();

			this.galleryList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		// Any exception from the base resume sends the user to the welcome screen instead of
		// crashing.
		try {
			super.onResume();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// adding unhandled exception handling, proceed to start activity
			startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
		}
	}

	/**
	 * The last known location serves until a fresh fix arrives; later fixes overwrite it, so
	 * photos added at Done time get the latest value.
	 */
	private void getDefaultPhotoLocation() {
		// try to get last known location and display as default location
		// before first location from listener is received
		defaultPhotoLocation = Utility.getLastKnownLocation(AddPhotoActivity.this);

		LocationListener locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				defaultPhotoLocation = location;
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {}

			public void onProviderEnabled(String provider) {}

			public void onProviderDisabled(String provider) {}
		};
		Utility.getCurrentLocation(AddPhotoActivity.this, locationListener);
	}

	@Override
	public void onBackPressed() {
		// if gallery fragment is showing the gallery, hide it
		super.onBackPressed();
		hideGallery();
	}

	// Load Gallery List
	private class LoadGalleryListTask extends AsyncTask<Void, Void, Void> {

		// progress bar is already visible on screen, do the hard work
		@Override
		protected Void doInBackground(Void... params) {

			// Building the adapter runs off the main thread; it is only attached in onPostExecute.
			galleryListAdapter =
					new GalleryListAdapter(getApplicationContext(),
							StoryMap.albums);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// remove progress bar
			AddPhotoActivity.this.findViewById(R.id.gallery_list_progress_bar).setVisibility(View.GONE);

			// set adapter with gallery list if not null
			if (StoryMap.albums.size() > 0 && galleryListAdapter != null) {
				galleryList.setAdapter(galleryListAdapter);
				galleryList.setVisibility(View.VISIBLE);

				// setup on item click listener
				setupListClick();
			}
			else {
				// only make no photo label visible
				AddPhotoActivity.this.findViewById(R.id.no_photo_text).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPhotoSelectionChange(String folderName, CustomGallery photo) {
		// update gallery data
		ArrayList<CustomGallery> photos = StoryMap.albums.get(folderName);
		for (CustomGallery p : photos) {
			if (p.sdcardPath.equals(photo.sdcardPath)) {
				p.isSeleted = photo.isSeleted;
				p.order = photo.order;
				break;
			}
		}
	}
}
