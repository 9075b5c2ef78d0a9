package com.esri.snap2map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import okio.Buffer;

/**
 * The portal stand-in answers the app's requests at their public URLs (through the hosts file
 * and the trust store): HttpURLConnection as the SDK sends them, OkHttp as the app sends them.
 * OkHttp runs in a class loader of its own: on this plain JVM the android-all classes on the
 * test class path would make it take the JVM for a device and fail loading a device library.
 */
@SuppressWarnings("unchecked")
public class PortalStandInTest {

	private static final String SHARING = "https://www.arcgis.com/sharing/rest";
	private static final String OOB = "urn:ietf:wg:oauth:2.0:oob";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static Method okGet, okPost;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
		ClassLoader loader = new URLClassLoader(new URL[] { where(OkHttpCalls.class), where(OkHttpClient.class), where(Buffer.class) },
				ClassLoader.getPlatformClassLoader());
		Class<?> calls = Class.forName(OkHttpCalls.class.getName(), true, loader);
		okGet = calls.getMethod("get", String.class);
		okPost = calls.getMethod("post", String.class, String[].class);
	}

	private static URL where(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	/** OkHttp requests, as the app makes them. */
	public static final class OkHttpCalls {
		public static String get(String url) throws IOException {
			return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
		}

		public static String post(String url, String[] form) throws IOException {
			FormEncodingBuilder b = new FormEncodingBuilder();
			for (int i = 0; i < form.length; i += 2)
				b.add(form[i], form[i + 1]);
			return new OkHttpClient().newCall(new Request.Builder().url(url).post(b.build()).build()).execute().body().string();
		}
	}

	@Test
	public void oauthCodeIsExchangedForTokens() throws Exception {
		String form = body(connect(SHARING + "/oauth2/authorize?client_id=app&response_type=code&redirect_uri=" + OOB + "&expiration=60", null));
		assertTrue(form.contains("name=\"username\"") && form.contains("name=\"password\""));
		String code = authorize("pat_publisher", "harbour-1");
		assertTrue(body(connect("https://www.arcgis.com/sharing/oauth2/approval?code=" + code, null))
				.contains("<title>SUCCESS code=" + code + "</title>"));

		Map<String, Object> token = post(SHARING + "/oauth2/token", "client_id", "app", "grant_type", "authorization_code",
				"code", code, "redirect_uri", OOB);
		assertEquals("pat_publisher", token.get("username"));
		assertEquals(3600, token.get("expires_in"));
		Map<String, Object> refreshed = post(SHARING + "/oauth2/token", "client_id", "app", "grant_type", "refresh_token",
				"refresh_token", (String) token.get("refresh_token"));
		assertNotEquals(token.get("access_token"), refreshed.get("access_token"));
		assertEquals("Harbour Mapping Club", get(SHARING + "/portals/self?f=json&token=" + refreshed.get("access_token")).get("name"));
	}

	@Test
	public void portalSelfAndUserFollowTheToken() throws Exception {
		String token = signIn("uma_user", "ridge-3");
		Map<String, Object> self = get(SHARING + "/portals/self?f=json&token=" + token);
		assertEquals("Ridge Trail Society", self.get("name"));
		assertEquals("ridgetrails", self.get("urlKey"));
		Map<String, Object> user = get(SHARING + "/community/users/uma_user?f=json&token=" + token);
		assertEquals("org_user", user.get("role"));
		assertEquals(self.get("id"), user.get("orgId"));

		String publicToken = signIn("nico_public", "open-4");
		assertNull(get(SHARING + "/portals/self?f=json&token=" + publicToken).get("urlKey"));
		assertNull(get(SHARING + "/community/users/nico_public?f=json&token=" + publicToken).get("role"));
	}

	@Test
	public void helperMakesAStoryMapThatSearchFinds() throws Exception {
		String token = signIn("ada_admin", "harbour-2");
		String title = "Harbour walk " + System.nanoTime();
		Map<String, Object> made = storyMap(token, "ada_admin", title);
		assertEquals(true, made.get("success"));

		String q = "owner:ada_admin AND (tags:snap2map, Map Tour, Android) AND (type:\"Web Mapping Application\") AND title:" + title.split(" ")[2];
		Map<String, Object> found = get(SHARING + "/search?f=json&q=" + URLEncoder.encode(q, "UTF-8")
				+ "&sortField=modified&sortOrder=desc&num=20&start=1&token=" + token);
		assertEquals(1, found.get("total"));
		Map<String, Object> item = ((List<Map<String, Object>>) found.get("results")).get(0);
		assertEquals(made.get("appid"), item.get("id"));
		assertTrue(((List<String>) item.get("tags")).contains("folderid_" + made.get("folderid")));
		assertEquals(0, get(SHARING + "/search?f=json&q=" + URLEncoder.encode(q, "UTF-8") + "&token=" + signIn("uma_user", "ridge-3")).get("total"));

		byte[] thumbnail = bytes(connect(SHARING + "/content/items/" + item.get("id") + "/info/" + item.get("thumbnail") + "?token=" + token, null));
		assertEquals("PNG", new String(thumbnail, 1, 3, StandardCharsets.US_ASCII));
	}

	@Test
	public void featureLayerTakesEditsAndAttachments() throws Exception {
		String token = signIn("pat_publisher", "harbour-1");
		String layer = (String) storyMap(token, "pat_publisher", "Pier").get("featurelayerurl");
		assertTrue(layer.startsWith("https://harbourmaps."));
		Map<String, Object> info = get(layer + "?f=json");
		assertEquals("objectid", info.get("objectIdField"));
		assertEquals(102100, ((Map<String, Map<String, Object>>) info.get("extent")).get("spatialReference").get("wkid"));

		Map<String, Object> added = post(layer + "/applyEdits", "f", "json", "adds",
				"[{\"attributes\":{\"name\":\"Pier\",\"description\":\"d\",\"icon_color\":\"R\"},\"geometry\":{\"x\":-13163000,\"y\":4035000,\"spatialReference\":{\"wkid\":102100}}}]");
		int objectId = (Integer) ((List<Map<String, Object>>) added.get("addResults")).get(0).get("objectId");

		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		String boundary = "---------------------------" + System.currentTimeMillis();
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		multipart.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"temp_thumbnail_pier.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		multipart.write(jpeg);
		multipart.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n--" + boundary + "--")
				.getBytes(StandardCharsets.ISO_8859_1));
		HttpURLConnection c = connect(layer + "/" + objectId + "/addAttachment?f=json", "multipart/form-data; boundary=" + boundary);
		c.getOutputStream().write(multipart.toByteArray());
		Map<String, Object> attached = (Map<String, Object>) JSON.readValue(body(c), Map.class).get("addAttachmentResult");
		assertEquals(true, attached.get("success"));

		String picUrl = layer + "/" + objectId + "/attachments/" + attached.get("objectId");
		assertArrayEquals(jpeg, bytes(connect(picUrl, null)));
		Map<String, Object> updated = post(layer + "/applyEdits", "f", "json", "updates",
				"[{\"attributes\":{\"OBJECTID\":" + objectId + ",\"pic_url\":\"" + picUrl + "\"}}]");
		assertEquals(true, ((List<Map<String, Object>>) updated.get("updateResults")).get(0).get("success"));
	}

	@Test
	public void shareItemsAndFolderDeleteChangeTheItems() throws Exception {
		String token = signIn("pat_publisher", "harbour-1");
		Map<String, Object> made = storyMap(token, "pat_publisher", "Lighthouse");
		String app = (String) made.get("appid");
		Map<String, Object> item = get(SHARING + "/content/items/" + app + "?f=json&token=" + token);
		String ids = app;
		for (String tag : (List<String>) item.get("tags"))
			if (tag.startsWith("webmapid_") || tag.startsWith("serviceid_"))
				ids += "," + tag.substring(tag.indexOf('_') + 1);

		Map<String, Object> shared = post("https://harbourmaps.maps.arcgis.com/sharing/rest/content/users/pat_publisher/shareItems?items="
				+ ids + "&everyone=true&account=true", "f", "json", "token", token);
		assertEquals(3, ((List<Object>) shared.get("results")).size());
		assertFalse(JSON.writeValueAsString(shared).contains("false"));
		assertEquals("public", get(SHARING + "/content/items/" + app + "?f=json").get("access"));

		Map<String, Object> deleted = post(SHARING + "/content/users/pat_publisher/" + made.get("folderid") + "/delete", "f", "json", "token", token);
		assertEquals(true, deleted.get("success"));
		assertTrue(get(SHARING + "/content/items/" + app + "?f=json&token=" + token).containsKey("error"));
	}

	@Test
	public void errorsComeInThePortalShape() throws Exception {
		HttpURLConnection wrong = connect(SHARING + "/oauth2/authorize", "application/x-www-form-urlencoded");
		wrong.getOutputStream().write(("client_id=app&response_type=code&redirect_uri=" + OOB + "&username=pat_publisher&password=nope").getBytes(StandardCharsets.UTF_8));
		assertEquals("{\"error\":{\"code\":400,\"message\":\"Invalid username or password.\",\"details\":[]}}", body(wrong));
		assertEquals("{\"error\":{\"code\":498,\"message\":\"Invalid token.\",\"details\":[]}}",
				body(connect(SHARING + "/portals/self?f=json&token=not-issued", null)));
		assertEquals("{\"error\":{\"code\":400,\"message\":\"Item does not exist or is inaccessible.\",\"details\":[]}}",
				body(connect(SHARING + "/content/items/0123456789abcdef?f=json&token=" + signIn("ada_admin", "harbour-2"), null)));
	}

	/** Posts the sign-in form and returns the code from the approval redirect. */
	private static String authorize(String user, String password) throws IOException {
		HttpURLConnection c = connect(SHARING + "/oauth2/authorize", "application/x-www-form-urlencoded");
		c.setInstanceFollowRedirects(false);
		c.getOutputStream().write(("client_id=app&response_type=code&expiration=60&redirect_uri=" + OOB + "&username=" + user
				+ "&password=" + password).getBytes(StandardCharsets.UTF_8));
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		assertTrue(location, location.startsWith("https://www.arcgis.com/sharing/oauth2/approval?code="));
		return location.substring(location.indexOf("code=") + 5);
	}

	private static String signIn(String user, String password) throws Exception {
		return (String) post(SHARING + "/oauth2/token", "client_id", "app", "grant_type", "authorization_code", "code",
				authorize(user, password), "redirect_uri", OOB).get("access_token");
	}

	/** The helper request as the app sends it (OkHttp GET). */
	private static Map<String, Object> storyMap(String token, String user, String title) throws Exception {
		String url = "https://photo-tour-helper.example/helper.php?domain=" + get(SHARING + "/portals/self?f=json&token=" + token).get("urlKey")
				+ "&title=" + URLEncoder.encode(title, "UTF-8") + "&description=" + URLEncoder.encode("A walk", "UTF-8")
				+ "&basemap=TOPO&orgid=&userid=" + user + "&count=1&extent=-118.26,34.04,-118.24,34.06&token=" + token;
		return get(url);
	}

	private static Map<String, Object> get(String url) throws Exception {
		return JSON.readValue((String) okGet.invoke(null, url), Map.class);
	}

	private static Map<String, Object> post(String url, String... form) throws Exception {
		return JSON.readValue((String) okPost.invoke(null, url, form), Map.class);
	}

	/** A connection; with a content type it is a POST. */
	private static HttpURLConnection connect(String url, String postType) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (postType != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", postType);
		}
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		return new String(bytes(c), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
