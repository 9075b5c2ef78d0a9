package com.esri.snap2map.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.runtime.LicenseResult;
import com.esri.snap2map.StandIn;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The photo editor's map on the native stand-in, and the review screen's client id check. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMapTest {

	private final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);

	private Point latLong; // what the fragment's pan listener reads back (x = lon, y = lat)

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	/** Built as PhotoDetailEditFragment builds it: loads, centres on the photo, pans with a drag. */
	@Test
	public void photoMapCentresOnPhotoAndPanMovesTheCentre() throws Exception {
		float[] photo = { 34.0561f, -117.1956f };
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final MapView mapView = new MapView(activity.getApplicationContext(),
				new MapOptions(MapOptions.MapType.STREETS, photo[0], photo[1], 16));
		mapView.setOnPanListener(new OnPanListener() {
			public void prePointerMove(float x1, float y1, float x2, float y2) {}
			public void prePointerUp(float x1, float y1, float x2, float y2) {}
			public void postPointerUp(float x1, float y1, float x2, float y2) {}
			public void postPointerMove(float x1, float y1, float x2, float y2) {
				// Projected on every move, so after the drag latLong holds the centre as of the
				// last move.
				latLong = (Point) GeometryEngine.project(mapView.getCenter(), mapView.getSpatialReference(), WGS84);
			}
		});
		activity.setContentView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// level 16 of the stand-in's Web Mercator tiling: 2 * pi * R / 256 / 2^16 metres per pixel
		double level16 = 2 * Math.PI * 6378137 / 256 / (1 << 16);
		// Polls up to 1200 × 50 ms = 60 s, until the map has loaded and reached level 16. Level 16
		// is about 156543.03 / 65536 ≈ 2.3887 m per pixel.
		for (int i = 0; i < 1200 && !(mapView.isLoaded() && Math.abs(mapView.getResolution() - level16) < 1e-9); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(mapView.isLoaded());
		assertEquals(level16, mapView.getResolution(), 1e-9);
		Point centre = mapView.getCenter();
		Point centreLatLong = (Point) GeometryEngine.project(centre, mapView.getSpatialReference(), WGS84);
		// MapOptions takes latitude, then longitude. Projected back, y is latitude and x is
		// longitude.
		assertEquals(photo[0], centreLatLong.getY(), 1e-9);
		assertEquals(photo[1], centreLatLong.getX(), 1e-9);

		// the zoom-in button zooms about the view's centre
		mapView.zoomin();
		// Each level halves the metres per pixel, e.g. about 1.1943 m at level 17.
		double level17 = level16 / 2;
		assertEquals(level17, mapView.getResolution(), 1e-9);
		assertEquals(centre.getX(), mapView.getCenter().getX(), 1e-6);
		assertEquals(centre.getY(), mapView.getCenter().getY(), 1e-6);

		// a double tap whose second tap is cancelled (a parent takes the touch) leaves the next drag working
		long tap = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 200, 200, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 200, 200, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(tap + 150, tap + 150, MotionEvent.ACTION_DOWN, 200, 200, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(tap + 150, tap + 200, MotionEvent.ACTION_CANCEL, 200, 200, 0));
		// A second of idle time lets any pending double-tap timers run out before the drag starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// drag the finger 50 px right and 80 px down, slowly (no fling): the map shows what lies west and north
		long down = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The move comes 1000 ms after the down and the up 1000 ms later at the same point, so the
		// release has no speed to fling with.
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, 150, 180, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 150, 180, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// In Web Mercator, x grows east and y grows north. Dragging the content right and down
		// moves the centre west and north: about 50 × 1.1943 ≈ 59.7 m west and 80 × 1.1943 ≈ 95.5
		// m north.
		Point expected = (Point) GeometryEngine.project(new Point(centre.getX() - 50 * level17, centre.getY() + 80 * level17),
				mapView.getSpatialReference(), WGS84);
		assertEquals(expected.getY(), latLong.getY(), 1e-9);
		assertEquals(expected.getX(), latLong.getX(), 1e-9);
		// North means a larger latitude. West means a smaller longitude, here more negative.
		assertTrue(latLong.getY() > photo[0] && latLong.getX() < photo[1]);
		mapView.recycle();
	}

	/** EditActivity sets the app's client id: the licence is refused and nothing throws. */
	@Test
	public void clientIdIsReportedNotValid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(LicenseResult.INVALID, ArcGISRuntime.setClientId(activity.getString(R.string.client_id)));
	}
}
