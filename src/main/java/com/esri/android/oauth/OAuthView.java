package com.esri.android.oauth;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.esri.core.internal.io.handler.OAuthCredentials;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.Portal;

/**
 * A view that signs a user in to a portal with OAuth 2. It shows the portal's authorize page,
 * takes the authorization code the portal hands over on its approval page (out-of-band redirect),
 * exchanges it for a token and passes the resulting credentials to the listener. Failures go to
 * the listener's onError; both calls are made on the main thread.
 */
public class OAuthView extends FrameLayout {

	/**
	 * Receives the SSL errors met while loading the portal's pages. The listener decides through
	 * the handler whether loading goes on.
	 */
	public interface OnSslErrorListener {
		void onReceivedSslError(OAuthView view, SslErrorHandler handler, SslError error);
	}

	private static final String SUCCESS_TITLE = "SUCCESS code=";

	private final String portalUrl;

	private final String clientId;

	private final int expiration;

	private final CallbackListener<UserCredentials> listener;

	private final WebView webView;

	/**
	 * Bound to the main looper, so the listener and the WebView are called on the main thread
	 * whichever pool thread posts.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private OnSslErrorListener sslErrorListener;

	// the sharing URL of the portal, known once the portal has answered
	private volatile String sharingUrl;

	/**
	 * Creates the view and starts loading the portal's sign-in page.
	 * 
	 * @param context
	 *            the context of the view.
	 * @param portalUrl
	 *            the portal to sign in to.
	 * @param clientId
	 *            the client ID the app is registered with at the portal.
	 * @param expiration
	 *            the time, in minutes, the token is asked for.
	 * @param listener
	 *            receives the credentials, or the error.
	 */
	public OAuthView(Context context, String portalUrl, String clientId, int expiration,
			CallbackListener<UserCredentials> listener) {
		super(context);
		this.portalUrl = portalUrl;
		this.clientId = clientId;
		this.expiration = expiration;
		this.listener = listener;

		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// WebViewClient callbacks arrive on the main thread. The token exchange goes to
				// the pool so that no network call runs here.
				String code = getAuthorizationCode(view.getTitle(), url);
				if (code != null) {
					exchangeCode(code);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Without a listener the error is cancelled. The page stops loading rather than
				// going on past the certificate problem.
				if (sslErrorListener != null) {
					sslErrorListener.onReceivedSslError(OAuthView.this, handler, error);
				} else {
					handler.cancel();
				}
			}
		});
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Starts the portal lookup at once, so loading begins before the view is attached.
		refresh();
	}

	/**
	 * Sets the listener for the SSL errors met while loading the portal's pages. Without one, the
	 * page that raised the error is not loaded.
	 */
	public void setOnSslErrorListener(OnSslErrorListener listener) {
		sslErrorListener = listener;
	}

	/**
	 * Loads the sign-in page again, from the start.
	 */
	public void refresh() {
		SharedExecutors.fixedPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The portal is asked for its sharing URL only once, and later refreshes reuse
					// it. exchangeCode reads it from another pool thread, which is why the field
					// is volatile.
					if (sharingUrl == null) {
						sharingUrl = new Portal(portalUrl, null).findSharingUrl();
					}
					// The expiration goes on the URL as minutes. For example, 120 appends
					// "&expiration=120".
					final String authorizeUrl = GetTokenTaskParameters.buildAuthorizeUrl(sharingUrl, clientId)
							+ "&expiration=" + expiration;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// A WebView must be driven from the thread it was made on, so the load
							// is posted instead of run here.
							webView.loadUrl(authorizeUrl);
						}
					});
				} catch (Exception e) {
					// If findSharingUrl throws, sharingUrl stays null and the next refresh asks
					// the portal again.
					reportError(e);
				}
			}
		});
	}

	/**
	 * The portal hands the code over on its approval page, whose title reads "SUCCESS code=..."
	 * and whose URL carries the code as parameter; any other page gives null.
	 */
	static String getAuthorizationCode(String title, String url) {
		// The title is tried first, and the URL only when the title lacks the prefix. For example,
		// the title "SUCCESS code=abc" gives "abc".
		if (title != null && title.startsWith(SUCCESS_TITLE)) {
			return title.substring(SUCCESS_TITLE.length());
		}
		if (url != null) {
			Uri uri = Uri.parse(url);
			if (uri.getPath() != null && uri.getPath().endsWith("/oauth2/approval")) {
				// Gives null when the approval URL has no code parameter.
				return uri.getQueryParameter("code");
			}
		}
		return null;
	}

	private void exchangeCode(final String code) {
		SharedExecutors.fixedPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					GetTokenTaskParameters params = new GetTokenTaskParameters(code, null, clientId);
					// sharingUrl is set by now, because this runs only after the authorize page
					// built from it has loaded. The credentials get the https form of the sharing
					// URL even when the portal gave an http one.
					TokenResponse token = new GetTokenTask(params, sharingUrl).fetchToken();
					// The client ID goes in as referer: refreshing the token sends the referer as
					// client_id.
					final UserCredentials credentials = new OAuthCredentials(
							sharingUrl.replace("http://", "https://"), clientId, clientId, token);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onCallback(credentials);
						}
					});
				} catch (Exception e) {
					reportError(e);
				}
			}
		});
	}

	/**
	 * Every failure, from the lookup or the token exchange, reaches the listener through here on
	 * the main thread.
	 */
	private void reportError(final Throwable e) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(e);
			}
		});
	}
}
