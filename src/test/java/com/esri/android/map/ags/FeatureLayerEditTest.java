/*
 * Runs the layer calls that upload a photo, end to end under Robolectric against the portal that
 * StandIn.start() starts, which must be running before the test, hence @BeforeClass. PortalSignIn
 * creates a story map to get a feature layer URL. One feature is then added, given a JPEG
 * attachment and updated with that attachment's URL. Each asynchronous layer call goes through
 * await, which turns the CallbackListener answer into a return value or an AssertionError.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.Graphic;
import com.esri.core.portal.PortalSignIn;
import com.esri.snap2map.StandIn;
import com.esri.snap2map.app.SignIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A story map's feature layer takes UploadService's edits and attachment on the feature-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeatureLayerEditTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	@Test
	public void addAttachAndUpdateComeBackThroughTheCallbacks() throws Exception {
		// System.nanoTime makes the story map's title unique, and only the featurelayerurl entry
		// of the helper's JSON answer is used.
		String layerUrl = (String) PortalSignIn.storyMap(PortalSignIn.signIn("pat_publisher", SignIn.password("pat_publisher")),
				"Pier " + System.nanoTime()).get("featurelayerurl");

		// as UploadService builds the layer and waits for it
		final AtomicReference<OnStatusChangedListener.STATUS> status = new AtomicReference<OnStatusChangedListener.STATUS>();
		ArcGISFeatureLayer layer = new ArcGISFeatureLayer(layerUrl, ArcGISFeatureLayer.MODE.ONDEMAND);
		layer.setOnStatusChangedListener(new OnStatusChangedListener() {
			public void onStatusChanged(Object source, STATUS s) {
				status.set(s);
			}
		});
		// The listener's status lands in an AtomicReference, and waitFor polls until any status
		// has arrived; only then can the assertion tell INITIALIZED from another status.
		SignIn.waitFor(() -> status.get() != null);
		assertEquals(OnStatusChangedListener.STATUS.INITIALIZED, status.get());

		Map<String, Object> attr = new HashMap<String, Object>();
		attr.put("name", "Pier");
		attr.put("description", "Photo taken on 2014:05:01 10:00. ");
		attr.put("icon_color", "B");
		Point pier = (Point) GeometryEngine.project(new Point(-118.25f, 34.05f), SpatialReference.create(SpatialReference.WKID_WGS84),
				SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR));
		layer.clear();
		// applyEdits takes adds, deletes and updates in that order, and its result arrays keep
		// that order, so added[0] holds the single add result whose object id the attachment goes
		// to.
		FeatureEditResult[][] added = await(edits -> layer.applyEdits(new Graphic[] { new Graphic(pier, null, attr) }, null, null, edits));
		assertEquals(1, added[0].length);
		assertTrue(added[0][0].isSuccess());
		int featureId = (int) added[0][0].getObjectId();

		// Robolectric's MimeTypeMap knows no extensions; a device's maps jpg to image/jpeg
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		File jpeg = folder.newFile("temp_thumbnail_pier.jpg");
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		FeatureEditResult attached = await(done -> layer.addAttachment(featureId, jpeg, done));
		assertTrue(attached.isSuccess());
		// The attachment URL is built from the layer URL, the feature id and the attachment id
		// that addAttachment returned; downloading it must give back exactly the file's bytes.
		String picUrl = layerUrl + "/" + featureId + "/attachments/" + attached.getObjectId();
		assertArrayEquals(Files.readAllBytes(jpeg.toPath()), new URL(picUrl).openStream().readAllBytes());
		// The check is a substring match on the serialized tree, so the content type from the MIME
		// mapping, the file's byte length and its name must appear in exactly this key order.
		assertTrue(new ObjectMapper().readTree(new URL(layerUrl + "/" + featureId + "/attachments?f=json"))
				.toString().contains("\"contentType\":\"image/jpeg\",\"size\":" + jpeg.length() + ",\"name\":\"temp_thumbnail_pier.jpg\""));

		// The update graphic has no geometry and names its feature by the objectid attribute; both
		// URL attributes point at the uploaded attachment.
		attr.put("objectid", featureId);
		attr.put("thumb_url", picUrl);
		attr.put("pic_url", picUrl);
		layer.clear();
		FeatureEditResult[][] updated = await(edits -> layer.applyEdits(null, null, new Graphic[] { new Graphic(null, null, attr) }, edits));
		// Update results come back in the third array, and the matching object id shows the
		// existing feature changed rather than a new one being added.
		assertEquals(1, updated[2].length);
		assertTrue(updated[2][0].isSuccess());
		assertEquals(featureId, updated[2][0].getObjectId());
		layer.recycle();
	}

	private interface Call<T> {
		void with(CallbackListener<T> callback);
	}

	/** Makes the call and waits for its callback's result; an error fails. */
	private static <T> T await(Call<T> call) {
		// The slot holds either the delivered value or the Throwable from onError; a callback that
		// delivers null leaves it empty, and waitFor keeps polling.
		final AtomicReference<Object> result = new AtomicReference<Object>();
		call.with(new CallbackListener<T>() {
			public void onCallback(T value) {
				result.set(value);
			}

			public void onError(Throwable e) {
				result.set(e);
			}
		});
		SignIn.waitFor(() -> result.get() != null);
		// Any Throwable in the slot, even one delivered as a value, is treated as an error and
		// fails the test with the Throwable as the message.
		if (result.get() instanceof Throwable)
			throw new AssertionError(result.get());
		@SuppressWarnings("unchecked")
		T value = (T) result.get();
		return value;
	}
}
