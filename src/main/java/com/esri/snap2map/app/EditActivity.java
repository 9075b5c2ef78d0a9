/*
 * Hosts the photo editing step: a list fragment of the chosen photos and, stacked over it through
 * the back stack, a detail fragment for one photo. Tapping a list item swaps in the detail
 * fragment and flips which action bar 'Done' item is visible. The detail fragment's done callback
 * flips the items back and re-shows the drag hint. On finishing, the shared
 * StoryMap.selectedPhotos list is checked, and photos without a location raise a dialog that can
 * continue to upload, drop those photos from the shared list, or close; cancel returns to
 * UserChoiceActivity.
 */
package com.esri.snap2map.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.esri.android.runtime.ArcGISRuntime;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.utility.Utility;

import java.util.ArrayList;

public class EditActivity extends ActionBarActivity implements PhotoDetailEditFragment.OnPhotoDetailEditDone, PhotoListFragment.OnPhotoListItemClicked {

    /**
     * Kept from onCreateOptionsMenu so the fragment switches can toggle the two 'Done' items; it
     * is null until the menu is created, which is why each toggle checks it first.
     */
    private Menu menu;
    private AlertDialog dialog;
    // reference to PhotoListFragment
    private PhotoListFragment photoListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
        Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());
		// On a new instance the menu field is still null here, so this first call only shows the
		// hint and attaches the list fragment.
		startPhotoListFragment();
        ArcGISRuntime.setClientId(getString(R.string.client_id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		int id = item.getItemId();
        if (id == R.id.action_edit_done) {

            // Counts photos flagged without a location; for example 3 selected photos with 1
            // lacking a location gives 1, which sends the user to the reminder dialog instead of
            // UploadActivity.
            int hasNotGeotaggedPhotos = 0;
            for (SelectedPhoto selectedPhoto : StoryMap.selectedPhotos) {
                if (selectedPhoto.hasGeolocation == false)
                    hasNotGeotaggedPhotos ++;
            }
            if (hasNotGeotaggedPhotos > 0) {
                // show remind dialog
                showReminderDialog(hasNotGeotaggedPhotos);
            } else {
                // continue to upload
                if (StoryMap.selectedPhotos.size() == 0)
                    Toast.makeText(getApplicationContext(), getString(R.string.add_photo_activity_no_photo_selected), Toast.LENGTH_SHORT).show();
                else  {
                    Intent i = new Intent(getApplicationContext(), UploadActivity.class);
                    startActivity(i);
                }
            }
            return true;
        } else if (id == R.id.action_edit_detail_done) {
			// Pops the detail fragment, which was added with addToBackStack, to return to the
			// list; this branch then falls through to the superclass call.
			onBackPressed();
		} else if (id == R.id.action_edit_cancel) {
            Intent i = new Intent(getApplicationContext(), UserChoiceActivity.class);
            startActivity(i);
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Helper function for start fragment PhotoListFragment
	 */
	private void startPhotoListFragment() {
		// update action bar menu 'Done' button
		if (menu != null) {
			menu.findItem(R.id.action_edit_done).setVisible(true);
			menu.findItem(R.id.action_edit_detail_done).setVisible(false);
		}
        // Show drag/drop hint
        findViewById(R.id.photo_edit_drag_hint).setVisibility(View.VISIBLE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Kept so removeNotGeotaggedPhoto can ask this fragment to refresh after the shared list
        // is replaced; replace without addToBackStack makes the list the base screen of the
        // container.
        photoListFragment = new PhotoListFragment();
        ft.replace(R.id.container, photoListFragment);
        ft.commit();
	}

	/**
	 * Helper function for starting PhotoDetailEditFragment fragment
	 * 
	 * @param position
	 *            of photo
	 */
	private void startEditDetialFragment(int position) {
		// update action bar menu 'Done' button
		if (menu != null) {
			menu.findItem(R.id.action_edit_done).setVisible(false);
			menu.findItem(R.id.action_edit_detail_done).setVisible(true);
		}

        // hide drag drop hint
        findViewById(R.id.photo_edit_drag_hint).setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

        PhotoDetailEditFragment fragment = PhotoDetailEditFragment.newInstance(position);
		ft.replace(R.id.container, fragment);
		// Putting the detail fragment on the back stack lets the back key, and the detail 'Done'
		// item through onBackPressed, bring the list fragment back.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onPhotoListItemClicked(int position) {
		startEditDetialFragment(position);
	}

	/**
	 * Called by the detail fragment when its edit is done; it restores the list-mode menu items
	 * and the hint but does not touch the fragments themselves.
	 */
	@Override
	public void onPhotoDetailEditDoneClicked() {
		// update action bar menu 'Done' button
		if (menu != null) {
			menu.findItem(R.id.action_edit_done).setVisible(true);
			menu.findItem(R.id.action_edit_detail_done).setVisible(false);
		}
        // Show drag/drop hint
        findViewById(R.id.photo_edit_drag_hint).setVisibility(View.VISIBLE);
	}

    @Override
    public void onResume() {
        // If the superclass resume throws, the error is printed and the user is sent to
        // WelcomeActivity instead of the exception propagating.
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
            startActivity(i);
        }
    }

    /**
     * Helper function for show remind dialog
     */
    private void showReminderDialog(int hasNotGeotaggedPhotos) {
        // add hasNotGeotaggedPhotos to title
        String[] items = getResources().getStringArray(R.array.edit_activity_menu_items);
        String title;
        // Builds the title and options in singular or plural form: with 2 photos the title is "2 "
        // + multi_photo + " " + the not-geotagged text, and the single_photo word in options 1 and
        // 2 becomes multi_photo; with 1 the options stay as loaded, so the array needs at least
        // three entries.
        if (hasNotGeotaggedPhotos > 1) {
            title = getString(R.string.edit_activity_photo_not_geotagged);
            title = Integer.toString(hasNotGeotaggedPhotos) + " " + getString(R.string.multi_photo) + " " + title;
            items[1] = items[1].replace(getString(R.string.single_photo), getString(R.string.multi_photo));
            items[2] = items[2].replace(getString(R.string.single_photo), getString(R.string.multi_photo));
        } else {
            title = getString(R.string.edit_activity_photo_not_geotagged);
            title = Integer.toString(hasNotGeotaggedPhotos) + " " + getString(R.string.single_photo) + " " + title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices follow the order of edit_activity_menu_items: 0 goes on to upload with
                // the location-less photos still included, 1 removes them, 2 only closes the
                // dialog.
                switch (which) {
                    case 0:
                        // Continue: proceed to upload
                        Intent i = new Intent(getApplicationContext(), UploadActivity.class);
                        startActivity(i);
                        break;
                    case 1:
                        // Remove not geotagged photos
                        removeNotGeotaggedPhoto();
                        break;
                    case 2:
                        // Go back
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        // Stored in the field dialog; inside onClick the parameter of the same name shadows this
        // field.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Helper function for remove not geotagged photos
     */
    private void removeNotGeotaggedPhoto() {
        // Builds a new list of only the photos with a location and assigns it to
        // StoryMap.selectedPhotos, so the loop never changes the list it walks; an empty result
        // still replaces the shared list, the toast only warns, and the user stays on this screen.
        ArrayList<SelectedPhoto> geotaggedPhoto = new ArrayList<SelectedPhoto>();
        for (SelectedPhoto selectedPhoto : StoryMap.selectedPhotos) {
            if (selectedPhoto.hasGeolocation)
                geotaggedPhoto.add(selectedPhoto);
        }
        // if no photo geotagged: message user
        if (geotaggedPhoto.size() == 0)
            Toast.makeText(getApplicationContext(), getString(R.string.add_photo_activity_no_photo_selected), Toast.LENGTH_SHORT).show();
        // update selectePhoto
        StoryMap.selectedPhotos = geotaggedPhoto;
        // notify adaptor and update view
        photoListFragment.updateView();
    }

}
