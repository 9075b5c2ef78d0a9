package com.esri.core.portal;

import com.esri.core.map.CallbackListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Signs in to the portal stand-in through Portal's own OAuth code exchange, acting as the user's
 * browser on the portal's sign-in page, and makes a story map through the helper service as the
 * app asks for one. Call StandIn.start() in @BeforeClass first; passwords: stubs/portal/accounts.txt.
 */
public final class PortalSignIn {

	/** The app's portal (R.string.portal_url) and client id (R.string.client_id). */
	public static final String PORTAL_URL = "https://www.arcgis.com";
	public static final String CLIENT_ID = "photostorymaps-android";

	private PortalSignIn() {
	}

	/** The portal once Portal.doOAuthUserAuthenticate has exchanged the user's code for a token. */
	public static Portal signIn(final String username, final String password) throws Exception {
		// Either callback puts its Portal or Throwable here. A 30-second timeout gives null, which
		// fails.
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
		new Portal(PORTAL_URL, null).doOAuthUserAuthenticate(CLIENT_ID, username, new Portal.GetAuthCodeCallback() {
			public String getAuthcode(String url) {
				try {
					return approvalCode(browse(url, username, password));
				} catch (IOException e) {
					// The callback cannot throw checked exceptions, so I/O failures are wrapped
					// unchecked.
					throw new IllegalStateException(e);
				}
			}
		}, new CallbackListener<Portal>() {
			public void onCallback(Portal portal) {
				done.add(portal);
			}

			public void onError(Throwable e) {
				done.add(e);
			}
		});
		Object result = done.poll(30, TimeUnit.SECONDS);
		if (!(result instanceof Portal))
			throw new AssertionError("not signed in: " + result);
		return (Portal) result;
	}

	/**
	 * As a browser: loads the authorize page, posts its form with the name and password, follows a
	 * redirect; returns the page it ends on.
	 */
	public static String browse(String authorizeUrl, String username, String password) throws IOException {
		String page = read((HttpURLConnection) new URL(authorizeUrl).openConnection());
		// Only the first form counts, and its action must be written exactly as action="...".
		Matcher action = Pattern.compile("<form [^>]*action=\"([^\"]*)\"").matcher(page);
		if (!action.find())
			throw new AssertionError("no sign-in form: " + page);
		StringBuilder form = new StringBuilder();
		// Hidden inputs match only with attributes in the order type, name, value and no closing
		// slash.
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
		while (hidden.find())
			form.append(hidden.group(1)).append('=').append(encode(hidden.group(2).replace("&amp;", "&"))).append('&');
		form.append("username=").append(encode(username)).append("&password=").append(encode(password));
		// A relative action resolves against the authorize URL.
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(authorizeUrl), action.group(1)).openConnection();
		// Redirects are followed by hand, one hop only, with a relative Location resolved against
		// the post URL.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (post.getResponseCode() / 100 == 3) // the browser follows the redirect
			return read((HttpURLConnection) new URL(post.getURL(), post.getHeaderField("Location")).openConnection());
		// An error status throws IOException here, as getInputStream does for 4xx and 5xx
		// responses.
		return read(post);
	}

	/** The code on the portal's approval page, whose title reads "SUCCESS code=..."; null on any other page. */
	public static String approvalCode(String page) {
		Matcher title = Pattern.compile("<title>SUCCESS code=([^<]*)</title>").matcher(page);
		// The code is everything up to the next '<' in the first matching title.
		return title.find() ? title.group(1) : null;
	}

	/** Asks the helper service for a story map as UploadActivity does; returns its JSON answer. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> storyMap(Portal portal, String title) throws Exception {
		// The user name and token go unencoded. orgid is empty, and count and extent are fixed.
		String url = "https://photo-tour-helper.example/helper.php?domain=" + portal.fetchPortalInfo().getUrlKey()
				+ "&title=" + encode(title) + "&description=" + encode("A walk") + "&basemap=TOPO&orgid=&userid="
				+ portal.getCredentials().getUserName() + "&count=1&extent=-118.26,34.04,-118.24,34.06&token="
				+ portal.getCredentials().getToken();
		return new ObjectMapper().readValue(read((HttpURLConnection) new URL(url).openConnection()), Map.class);
	}

	private static String read(HttpURLConnection c) throws IOException {
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String encode(String s) {
		// This uses form encoding, so a space becomes '+'.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
