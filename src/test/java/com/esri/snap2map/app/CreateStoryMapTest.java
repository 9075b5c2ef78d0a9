/*
 * Drives the story-map creation screens under Robolectric as a user would: the dashboard's Create
 * button, the title and basemap screen, album browsing and photo picking, the review list, and one
 * photo's detail screen with its map. The helpers chain the screens. Each reads the Intent the
 * previous activity started, builds the next activity from it, and idles the main looper so posted
 * work runs. Before each test three photos are written with DevicePhotos, fog.jpg without
 * coordinates. Results are read from the lists' adapters and from StoryMap's static fields, which
 * the screens share.
 */
package com.esri.snap2map.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.snap2map.StandIn;
import com.esri.snap2map.data.CustomGallery;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.utility.Utility;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's Create, then title and basemap, photos, their order and one photo's details. */
@RunWith(RobolectricTestRunner.class)
public class CreateStoryMapTest {

	private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);

	private String harbour, pier, fog;

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	@Before
	public void photosOnTheDevice() throws Exception {
		// The storage and location permissions are granted before the photos are written, so the
		// album and location code can reach them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		harbour = DevicePhotos.jpeg("DCIM/Camera", "harbour.jpg", 44.6488, -63.5752);
		pier = DevicePhotos.jpeg("Pictures/Trips", "pier.jpg", -33.8568, 151.2153);
		fog = DevicePhotos.jpeg("Pictures/Trips", "fog.jpg");
	}

	@Test
	public void newStoryMapNeedsATitleAndTakesTheChosenBasemap() throws Exception {
		NewStoryMapActivity create = newStoryMap();
		// With the title empty, Next only shows a toast, and the null next activity shows that no
		// screen was opened.
		next(create);
		assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(create).getNextStartedActivity());

		((TextView) create.findViewById(R.id.new_story_map_title)).setText(" Harbour walk ");
		((TextView) create.findViewById(R.id.new_story_map_description)).setText("Along the quay");
		GridView basemaps = (GridView) create.findViewById(R.id.base_map_gridview);
		assertEquals(4, basemaps.getChildCount());
		assertEquals("Imagery", ((TextView) basemaps.getChildAt(2).findViewById(R.id.basemap_gridview_text)).getText());
		// Taps the third of the four basemap cells, the one labelled Imagery; idling lets the
		// click's posted work finish before Next.
		basemaps.performItemClick(basemaps.getChildAt(2), 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		next(create);

		assertEquals(AddPhotoActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
		// The title is stored with its spaces trimmed, and the Imagery cell sets MapType.HYBRID.
		assertEquals("Harbour walk", StoryMap.title);
		assertEquals("Along the quay", StoryMap.description);
		assertEquals(MapOptions.MapType.HYBRID, StoryMap.mapType);
	}

	@Test
	public void picksPhotosFromTheAlbumsInPickOrderWithTheirExifLocation() throws Exception {
		AddPhotoActivity add = addPhotos();
		// Before any pick, Trips shows only its count, two photos (pier.jpg and fog.jpg); once
		// photos are picked, the selected count follows a bar.
		assertEquals("2 photos", albumText(add, "Trips"));
		pick(add, "Trips", fog, pier);
		pick(add, "Camera", harbour);
		assertEquals("2 photos | 2 Selected", albumText(add, "Trips"));
		assertEquals("1 photo | 1 Selected", albumText(add, "Camera"));

		// The review list keeps the pick order across albums (fog, pier, harbour), not the folder
		// or file order.
		List<SelectedPhoto> photos = photoList(done(add));
		assertEquals(fog, photos.get(0).path);
		assertEquals(pier, photos.get(1).path);
		assertEquals(harbour, photos.get(2).path);
		// Only pier has a location, read as latitude then longitude. Its file name, model, date
		// and 64 by 48 size come from the same photo.
		assertFalse(photos.get(0).hasGeolocation);
		assertTrue(photos.get(1).hasGeolocation);
		assertEquals(-33.8568, photos.get(1).latlong[0], 1e-4);
		assertEquals(151.2153, photos.get(1).latlong[1], 1e-4);
		assertEquals(new File(pier).getName(), photos.get(1).filename);
		assertEquals("Test Camera", photos.get(1).model);
		assertEquals("May 3, 2016", photos.get(1).dateTaken);
		assertEquals(64, photos.get(1).originalWidth);
		assertEquals(48, photos.get(1).originalHeight);
	}

	@Test
	public void reviewListsThePhotosReordersByDragAndWarnsAboutPhotosWithoutLocation() throws Exception {
		AddPhotoActivity add = addPhotos();
		pick(add, "Trips", pier, fog);
		pick(add, "Camera", harbour);
		EditActivity edit = done(add);
		final ListView list = (ListView) edit.findViewById(R.id.photo_edit_listview);
		// Rows follow the pick order pier, fog, harbour. The first row has a location, so its
		// warning is GONE, while the second, fog, shows it.
		assertEquals(3, list.getChildCount());
		final View first = list.getChildAt(0);
		assertEquals("Tap to add a title", ((TextView) first.findViewById(R.id.photo_edit_list_title)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.no_geo_container).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.no_geo_container).getVisibility());
		// The thumbnail is polled for because thumbnailWidth reads 0 until a bitmap drawable is in
		// place.
		SignIn.waitFor(() -> thumbnailWidth(first) == 64);

		// Dragging row 0 onto row 2 turns [pier, fog, harbour] into [fog, harbour, pier], and the
		// list and StoryMap.selectedPhotos both show the new order.
		drag(list, 0, 2);
		assertEquals(Arrays.asList(fog, harbour, pier), paths(photoList(edit)));
		assertEquals(Arrays.asList(fog, harbour, pier), paths(StoryMap.selectedPhotos));

		shadowOf(edit).clickMenuItem(R.id.action_edit_done);
		// Done with a photo that lacks a location opens a dialog counting such photos instead of
		// moving on; its second item drops fog, leaving two rows.
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1 photo without a location", shadowOf(warning).getTitle().toString());
		shadowOf(warning).clickOnItem(1); // remove them
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(harbour, pier), paths(photoList(edit)));
		assertEquals(2, list.getChildCount());

		shadowOf(edit).clickMenuItem(R.id.action_edit_done);
		// With every remaining photo located, Done goes straight on to UploadActivity.
		assertEquals(UploadActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editsAPhotosTitlePinAndLocationOnTheMap() throws Exception {
		AddPhotoActivity add = addPhotos();
		pick(add, "Trips", pier);
		EditActivity edit = done(add);
		ListView list = (ListView) edit.findViewById(R.id.photo_edit_listview);
		// Tapping the row's container opens that photo's detail view in the same activity, where
		// the coordinates, title and map are looked up.
		list.getChildAt(0).findViewById(R.id.photo_edit_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String coordinates = ((TextView) edit.findViewById(R.id.photo_edit_coordinates_textview)).getText().toString();
		// South latitudes are shown positive with S, so -33.8568 reads 33.8568° S.
		assertEquals("Lat: 33.8568° S Long: 151.2153° E", coordinates);
		((TextView) edit.findViewById(R.id.detail_title)).setText("Harbour at dawn");
		edit.findViewById(R.id.pin_blue_icon).performClick();
		final MapView map = (MapView) ((ViewGroup) edit.findViewById(R.id.photo_edit_mapview_container)).getChildAt(0);
		// level 16 of the Web Mercator tiling: 2 * pi * R / 256 / 2^16 metres per pixel
		final double level16 = 2 * Math.PI * 6378137 / 256 / (1 << 16);
		// The map loads later, so the wait also requires the level-16 resolution, about 2.3887 m
		// per pixel, before the centre is read; the centre must then project back to the photo's
		// coordinates.
		SignIn.waitFor(() -> map.isLoaded() && Math.abs(map.getResolution() - level16) < 1e-9);
		Point centre = map.getCenter();
		Point photo = (Point) GeometryEngine.project(centre, map.getSpatialReference(), WGS84);
		assertEquals(-33.8568, photo.getY(), 1e-4);
		assertEquals(151.2153, photo.getX(), 1e-4);

		// the finger moves 50 px right and 80 px down: the map centre moves west and north
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, 150, 180, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 150, 180, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// At level 16 the 50-pixel move is about 119.4 m and the 80-pixel move about 191.1 m; the
		// expected centre applies these in map units, x lower and y higher, and is projected to
		// degrees.
		Point panned = (Point) GeometryEngine.project(new Point(centre.getX() - 50 * level16, centre.getY() + 80 * level16),
				map.getSpatialReference(), WGS84);
		// After a pan the label uses a different layout, with a bar and "Lon", and each value
		// rounded with Utility.round to 4 places.
		assertEquals("Lat: " + Utility.round(-panned.getY(), 4) + "° S | Lon: " + Utility.round(panned.getX(), 4) + "° E",
				((TextView) edit.findViewById(R.id.photo_edit_coordinates_textview)).getText().toString());
		// Done on the detail screen writes the title, the pin and the panned centre back to the
		// selected photo; the check below confirms that the point moved north and west.
		shadowOf(edit).clickMenuItem(R.id.action_edit_detail_done);
		shadowOf(Looper.getMainLooper()).idle();

		SelectedPhoto edited = StoryMap.selectedPhotos.get(0);
		assertEquals("Harbour at dawn", edited.title);
		assertEquals("blue_pin", edited.pinType);
		assertEquals(panned.getY(), edited.latlong[0], 1e-5);
		assertEquals(panned.getX(), edited.latlong[1], 1e-5);
		assertTrue(edited.latlong[0] > -33.8568 && edited.latlong[1] < 151.2153);
		list = (ListView) edit.findViewById(R.id.photo_edit_listview);
		assertEquals("Harbour at dawn", ((TextView) list.getChildAt(0).findViewById(R.id.photo_edit_list_title)).getText().toString());
	}

	@Test
	public void doneNeedsAPhotoAndKeepsEarlierPicksWhole() throws Exception {
		AddPhotoActivity add = addPhotos();
		// Done with nothing picked shows a toast and starts no activity.
		shadowOf(add).clickMenuItem(R.id.action_add_photos_done);
		assertEquals("No photo selected.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());

		pick(add, "Trips", pier);
		done(add);
		// back from the review to the albums, one more photo, Done again: the first is kept whole
		pick(add, "Camera", harbour);
		// The second Done lists pier then harbour, and pier still has its file name, so the
		// earlier pick's data survives.
		List<SelectedPhoto> photos = photoList(done(add));
		assertEquals(Arrays.asList(pier, harbour), paths(photos));
		assertEquals(new File(pier).getName(), photos.get(0).filename);
	}

	/** From the dashboard's Create, as a publisher: the screen for the title, description and basemap. */
	private NewStoryMapActivity newStoryMap() throws Exception {
		// Signs in as the publisher account. Robolectric does not start the activity that Create
		// asks for, so it is built here from the recorded Intent.
		UserChoiceActivity dashboard = SignIn.toDashboard("pat_publisher");
		dashboard.findViewById(R.id.choose_story_map_activity_create_button).performClick();
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		NewStoryMapActivity create = Robolectric.buildActivity(NewStoryMapActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return create;
	}

	/** On to the photos with a title. */
	private AddPhotoActivity addPhotos() throws Exception {
		NewStoryMapActivity create = newStoryMap();
		((TextView) create.findViewById(R.id.new_story_map_title)).setText("Walk " + System.nanoTime());
		next(create);
		Intent intent = shadowOf(create).getNextStartedActivity();
		final AddPhotoActivity add = Robolectric.buildActivity(AddPhotoActivity.class, intent).setup().get();
		final ListView albums = (ListView) add.findViewById(R.id.gallery_list_view);
		// Albums load after setup, so the wait holds until the list is visible and every album has
		// an on-screen row, which albumRow needs.
		SignIn.waitFor(() -> albums.getVisibility() == View.VISIBLE && albums.getChildCount() == albums.getCount());
		return add;
	}

	/** The album's line under its name. */
	private static String albumText(AddPhotoActivity add, String album) {
		return ((TextView) albumRow(add, album).findViewById(R.id.gallery_cell_folder_photo_number)).getText().toString();
	}

	private static View albumRow(AddPhotoActivity add, String album) {
		ListView albums = (ListView) add.findViewById(R.id.gallery_list_view);
		for (int i = 0; i < albums.getChildCount(); i++)
			if (((TextView) albums.getChildAt(i).findViewById(R.id.gallery_cell_folder_name)).getText().toString().equals(album))
				return albums.getChildAt(i);
		// Only on-screen rows are searched, by album name; no match fails the test.
		throw new AssertionError("no album " + album);
	}

	/** Opens the album, taps the photos in turn and goes back to the albums. */
	private static void pick(AddPhotoActivity add, String album, String... paths) {
		ListView albums = (ListView) add.findViewById(R.id.gallery_list_view);
		View row = albumRow(add, album);
		albums.performItemClick(row, albums.getPositionForView(row), 0);
		shadowOf(Looper.getMainLooper()).idle();
		final GridView grid = (GridView) add.findViewById(R.id.gridGallery);
		// The grid fills later. The wait requires every item to have a child view, because the tap
		// passes getChildAt(i) for adapter position i.
		SignIn.waitFor(() -> grid.getCount() > 0 && grid.getChildCount() == grid.getCount());
		// Taps in argument order, which is the order the review list later shows; a path matching
		// no item's sdcardPath is skipped without error.
		for (String path : paths)
			for (int i = 0; i < grid.getCount(); i++)
				if (((CustomGallery) grid.getItemAtPosition(i)).sdcardPath.equals(path))
					grid.performItemClick(grid.getChildAt(i), i, i);
		// Back returns to the album list, so the next pick can open another album.
		shadowOf(add).clickMenuItem(R.id.action_add_photos_back);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Done on the photos: the review screen the app opens. */
	private static EditActivity done(AddPhotoActivity add) {
		// The Intent from Done must target EditActivity before it is used to build the review
		// screen.
		shadowOf(add).clickMenuItem(R.id.action_add_photos_done);
		Intent intent = shadowOf(add).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	/** The photos the review screen lists, top to bottom. */
	private static List<SelectedPhoto> photoList(EditActivity edit) {
		ListView list = (ListView) edit.findViewById(R.id.photo_edit_listview);
		List<SelectedPhoto> photos = new ArrayList<>();
		// Items are read from the adapter by position, so photos without an on-screen row are
		// included too.
		for (int i = 0; i < list.getCount(); i++)
			photos.add((SelectedPhoto) list.getItemAtPosition(i));
		return photos;
	}

	private static List<String> paths(List<SelectedPhoto> photos) {
		List<String> paths = new ArrayList<>();
		for (SelectedPhoto photo : photos)
			paths.add(photo.path);
		return paths;
	}

	private static int thumbnailWidth(View row) {
		Drawable thumbnail = ((ImageView) row.findViewById(R.id.photo_edit_list_thumbnail)).getDrawable();
		return thumbnail instanceof BitmapDrawable ? ((BitmapDrawable) thumbnail).getBitmap().getWidth() : 0;
	}

	/**
	 * Holds a finger on the row's thumbnail until the long press, then moves it onto the other row
	 * and lifts it.
	 */
	private static void drag(ListView list, int from, int to) {
		View thumbnail = list.getChildAt(from).findViewById(R.id.photo_edit_list_thumbnail);
		// The finger goes down at the thumbnail's horizontal centre and the source row's vertical
		// centre, and it ends at the target row's centre.
		float x = (thumbnail.getLeft() + thumbnail.getRight()) / 2f, y = centre(list.getChildAt(from)), toY = centre(list.getChildAt(to));
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper clock 300 ms past the long-press timeout lets the long press fire
		// and pick the row up before any move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
		long now = SystemClock.uptimeMillis();
		// Four moves of a quarter of the distance each pass over the rows in between, so a drag
		// from 0 to 2 crosses row 1 before it reaches row 2.
		for (int i = 1; i <= 4; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(down, now + i * 50, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 4, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, now + 300, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static float centre(View row) {
		return (row.getTop() + row.getBottom()) / 2f;
	}

	private static void next(NewStoryMapActivity create) {
		shadowOf(create).clickMenuItem(R.id.action_new_story_map_next);
	}
}
