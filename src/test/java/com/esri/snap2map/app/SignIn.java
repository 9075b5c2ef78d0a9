package com.esri.snap2map.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.esri.snap2map.data.UserData;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Signs a user in the way the app does, acting as the user's browser inside the login screen's
 * web view (Robolectric's WebView loads no pages): it fills in the portal's sign-in form over
 * HTTP and hands the page the portal answers with to the view through its WebViewClient.
 * Accounts and passwords: stubs/portal/accounts.txt. Call StandIn.start() in @BeforeClass first
 * (HTTPS in the test JVM needs conscryptMode=OFF, set in robolectric.properties). Screens the
 * helper leaves behind are stopped, so connectivity broadcasts reach only the one on top.
 */
public final class SignIn {

	private SignIn() {
	}

	/**
	 * From the launcher, as a freshly started app: the welcome screen's Sign in, the portal's
	 * page as the account, and the dashboard once it shows the user. Returns the dashboard.
	 */
	public static UserChoiceActivity toDashboard(String username) throws Exception {
		freshProcess();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, clickSignIn()).setup();
		Intent next = as(login.get(), username);
		// The login screen is only stopped, not destroyed, so a connectivity broadcast reaches
		// just the dashboard.
		login.pause().stop(); // the dashboard comes on top
		assertEquals(UserChoiceActivity.class.getName(), next.getComponent().getClassName());
		final UserChoiceActivity dashboard = Robolectric.buildActivity(UserChoiceActivity.class, next).setup().get();
		// The container goes to GONE once the dashboard has shown the user, which happens after
		// background work; waiting on it keeps callers from reading half-filled views.
		waitFor(() -> dashboard.findViewById(R.id.choose_story_map_activity_fetching_user_info_container)
				.getVisibility() == View.GONE);
		return dashboard;
	}

	/**
	 * Opens the app at its launcher, the welcome screen, and clicks Sign in there; returns the
	 * intent of the login screen the app opens.
	 */
	public static Intent clickSignIn() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		Activity welcome = controller.get();
		button(welcome.getWindow().getDecorView(), welcome.getString(R.string.welcome_activity_sign_in)).performClick();
		// The welcome screen is stopped so that later connectivity broadcasts reach only the
		// screen on top.
		controller.pause().stop(); // the login screen comes on top
		Intent toLogin;
		// Intents other than the login screen's are consumed and skipped; the loop stops at the
		// first login intent.
		while ((toLogin = shadowOf(welcome).getNextStartedActivity()) != null)
			if (toLogin.getComponent().getClassName().equals(LoginActivity.class.getName()))
				return toLogin;
		throw new AssertionError("Sign in opened no login screen");
	}

	/**
	 * Signs in on the login screen as the account; returns the intent of the screen the app opens
	 * next. What the screen opened before (from a credential stored earlier) is passed over.
	 */
	public static Intent as(final LoginActivity login, String username) throws IOException {
		// The queue of started screens is emptied, so the intent returned below comes from this
		// sign-in and not from a stored credential.
		while (shadowOf(login).getNextStartedActivity() != null)
			;
		submit(login, username, password(username));
		// peek leaves the intent queued, so the get below returns the same one.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Fills in the portal's sign-in page the login screen shows and lets its web view finish
	 * loading the page the portal answers with (after a redirect, the approval page). Returns that
	 * page's URL.
	 */
	public static String submit(LoginActivity login, String username, String password) throws IOException {
		final WebView webView = webView(login.findViewById(R.id.oauth2_view));
		// Robolectric's WebView only records the URL it was asked to load, so the page is fetched
		// over HTTP below.
		waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String authorize = shadowOf(webView).getLastLoadedUrl();

		HttpURLConnection get = (HttpURLConnection) new URL(authorize).openConnection();
		String page = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// This only matches a form whose action is in double quotes.
		Matcher action = Pattern.compile("<form [^>]*action=\"([^\"]*)\"").matcher(page);
		if (!action.find())
			throw new AssertionError("no sign-in form at " + authorize + ": " + page);
		StringBuilder form = new StringBuilder();
		// Only hidden inputs written exactly in this attribute order are matched. Their values are
		// HTML-escaped in the page, so they are unescaped before being form-encoded.
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
		while (hidden.find())
			form.append(field(hidden.group(1), unescape(hidden.group(2)))).append('&');
		form.append(field("username", username)).append('&').append(field("password", password));

		// The action may be relative, so it is resolved against the authorize URL.
		URL target = new URL(new URL(authorize), unescape(action.group(1)));
		HttpURLConnection post = (HttpURLConnection) target.openConnection();
		// The redirect is not followed, so that its Location can be read: that URL is what the web
		// view would show.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		String shown = target.toString();
		// A 3xx answer means the portal accepted the form. Any other answer, such as a wrong
		// password, leaves the portal's own page at the target URL.
		if (post.getResponseCode() / 100 == 3) {
			shown = new URL(target, post.getHeaderField("Location")).toString();
			// the browser follows the redirect and loads the approval page
			((HttpURLConnection) new URL(shown).openConnection()).getInputStream().readAllBytes();
		} else {
			post.getInputStream().readAllBytes();
		}
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The app's client sees the page only through these callbacks, started before finished as
		// a browser would call them; the main looper is idled afterwards so that the client's work
		// runs.
		client.onPageStarted(webView, shown, null);
		client.onPageFinished(webView, shown);
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/** The password of an account of the portal stand-in. */
	public static String password(String username) throws IOException {
		// The path is relative to the working directory. Lines starting with # are skipped, the
		// fields are separated by | and trimmed, and the first matching name wins.
		for (String line : Files.readAllLines(Paths.get("stubs/portal/accounts.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (!line.startsWith("#") && f.length > 1 && f[0].trim().equals(username))
				return f[1].trim();
		}
		throw new IllegalArgumentException("no account " + username);
	}

	/**
	 * Forgets what the app keeps in memory, as a newly started process would (the files stay):
	 * the signed-in user, the portal, the credential key and the last known network state.
	 */
	public static void freshProcess() throws Exception {
		UserData.setCredential(null);
		UserData.setPortal(null);
		UserData.setPortalInfo(null);
		UserData.setPortalUser(null);
		UserData.userRole = null;
		UserData.userNameString = UserData.userFullNameString = UserData.orgNameString = UserData.userRoleString = null;
		// The private key field is cleared by reflection, so the next read of the credential has
		// to load the key file again.
		setStatic(UserData.class, "secretKey", null);
		// Starting from disconnected makes the first "connected" broadcast a change.
		setStatic(NetworkMonitorFragment.class, "isConnected", false);
	}

	/** Runs the main looper until the condition holds, while background threads work; fails after 30 s. */
	public static void waitFor(BooleanSupplier condition) {
		// There is a deadline of 30 s. The looper is idled before each check, so work that
		// background threads post to the main thread runs first.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// The 20 ms pause gives background threads time between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * This is a depth-first search returning the first WebView found, or null when there is none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) view).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	/** The visible button with the text under the view. */
	public static Button button(View view, String text) {
		// isShown() skips hidden buttons with the same text. The first match found depth-first
		// wins, and the result is null when none matches.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown())
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	private static String field(String name, String value) {
		// Form encoding turns a space into + and encodes each name and value separately.
		return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String unescape(String s) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
