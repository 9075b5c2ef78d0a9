/*
 * Sends HTTP requests to JSON services and returns either a Jackson parser already advanced to its
 * first token or, for raw JSON posts, the body string. Each public entry point hands off to a
 * worker that reads the credentials' authentication type, adds a token parameter or header for
 * TOKEN, and calls setCredentials2 for HTTP. The worker then makes sure an "f" parameter is
 * present, executes the request, and inspects the body for a service error. The error check can
 * return a new URL to request, report that a token was regenerated and the request should repeat,
 * or produce an exception; workers recurse with retryCount raised by one. Failures carrying a 401
 * code or "Unauthorized" text become authentication EsriSecurityExceptions, and every worker
 * rethrows what it catches through sneakyThrow without declaring it.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

/**
 * Static-only helper extending HttpClientSettings, so its workers call the inherited resolveUrl,
 * request builders, getToken, getReferer, generateToken and the static httpClient without
 * qualification.
 */
public class HttpRequestHandler extends HttpClientSettings {

	private static final long serialVersionUID = 1L;

	/**
	 * Requests json from a url
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	public static final JsonParser getJson(String url, Map<String, String> params) {
		// Uses the worker that buffers the whole body as a string, passing false as the redirect
		// flag of createRequest; with no credentials no token is added and setCredentials2 is
		// never called.
		return getJsonWithHandler(url, params, 1, null);
	}

	/**
	 * Requests json from a url
	 * 
	 * @param url
	 * @param params
	 * @param credentials
	 * @return
	 */
	public static final JsonParser getJsonWithCredentials(String url, Map<String, String> params, ServiceCredentials credentials) {
		// Same path as getJson, but the credentials decide whether a token parameter is added or
		// setCredentials2 is called, and they are passed on to resolveUrl, getReferer and the
		// error check.
		return getJsonWithHandler(url, params, 1, credentials);
	}

	/**
	 * Requests json from a url without redirect
	 * 
	 * @param url
	 * @param params
	 * @param credentials
	 * @return
	 */
	public static final JsonParser getJsonWithoutRedirect(String url, Map<String, String> params, ServiceCredentials credentials) {
		// Uses the streaming worker with the redirect flag false; unlike getJsonWithHandler, the
		// returned parser reads straight from the response stream.
		return getJsonWithRetry(url, params, 1, credentials, false);
	}

	/**
	 * Requests json from a url
	 * 
	 * @param url to get
	 * @param params set
	 * @param credentials associated with the url
	 * @param followRedirect for this request
	 * @return 
	 */
	public static final JsonParser getJsonWithOptions(String url, Map<String, String> params, ServiceCredentials credentials, boolean followRedirect) {
		// Streaming worker with the caller's redirect choice; the flag is carried into every
		// recursive retry and redirect.
		return getJsonWithRetry(url, params, 1, credentials, followRedirect);
	}

	/**
	 * Request re-try supporting token required services
	 * 
	 * @param url
	 * @param params
	 * @param retryCount
	 * @param credentials
	 * @param followRedirect
	 * @return
	 */
	private static final JsonParser getJsonWithRetry(String url, Map<String, String> params, int retryCount, ServiceCredentials credentials, boolean followRedirect) {
		// The outer catch takes every Throwable, including the EsriSecurityExceptions built in the
		// inner catch blocks, and rethrows it unchanged through sneakyThrow, so checked exceptions
		// escape a method that declares none.
		try {
			JsonParser parser = null;
			InputStream istream;
			int check;
			String strData, encUrl;

			// Resolved once; the error check and the certificate message use encUrl, while
			// setCredentials2 receives the original url.
			encUrl = HttpClientSettings.resolveUrl(url, credentials);

			try {
				// Holds up to the first 40 bytes of the body, used only as a preview for the error
				// check.
				byte[] temp = new byte[40];
				HttpUriRequest hr;
				HttpResponse response = null;
				UserCredentials.AuthenticationType type = null;

				// type stays null when no credentials are given, so neither branch below runs.
				if ((credentials != null) && (credentials.credentials != null)) {
					type = credentials.credentials.getAuthenticationType();
				}

				// A non-null token is put as "token" into params, which mutates the caller's map
				// when one was passed; a later retry passes the same map and puts the token again,
				// replacing the earlier entry.
				if (type == UserCredentials.AuthenticationType.TOKEN) {
					String tk = getToken(credentials);

					if (tk != null) {
						if (params == null)
							params = new HashMap<String, String>();

						params.put("token", tk);
					}
				}
				else if (type == UserCredentials.AuthenticationType.HTTP) {
					HttpRequestHandler.setCredentials2(url, credentials.credentials);
				}

				// withJsonFormat adds "f"="json" only when no "f" is present, so a caller can
				// request another format.
				hr = HttpClientSettings.createRequest(encUrl, withJsonFormat(params), getReferer(credentials), followRedirect);
				response = httpClient.execute(hr);
				// checkResponse runs before the body is read; its failures arrive in the catch
				// blocks below.
				checkResponse(response);
				istream = new BufferedInputStream(response.getEntity().getContent());
				// Marks the start of the body; the reset below returns to this mark after the
				// preview read so the parser starts at the first byte.
				istream.mark(20);
				check = istream.read(temp);

				// new String(temp) decodes all 40 array slots with the platform charset even when
				// fewer bytes were read; an empty body (read returns -1) leaves strData null and
				// skips the error check.
				if (check > 0)
					strData = new String(temp);
				else
					strData = null;

				if (check > 0)
					istream.reset();

				// The parser wraps the live response stream, so the response stays open until the
				// caller consumes or closes the returned parser.
				parser = JsonGeneratorUtil.createParser(istream);
				parser.nextToken();

				if (strData != null) {
					EsriSecurityException[] err = new EsriSecurityException[1];
					// HttpClientSettings.checkServiceError returns a URL to request again or null,
					// and may place an exception in the one-slot array err instead of throwing it.
					String url1 = HttpClientSettings.checkServiceError(strData, parser, encUrl, err, retryCount, credentials);

					if (url1 != null) {
						// The first response is consumed before the recursive request so its
						// connection is not held during the retry.
						if (response != null && response.getEntity() != null)
							response.getEntity().consumeContent();

						// Passes retryCount + 1 so the error check can see how many rounds have
						// already run.
						parser = getJsonWithRetry(url1, params, retryCount + 1, credentials, followRedirect);
					}
					else if (err[0] != null) {
						throw err[0];
					}
				}
			}
			catch (SSLException e) {
				// Any SSLException is reported as an untrusted certificate for encUrl, after
				// closing a parser if one was already created.
				if (parser != null)
					parser.close();

				parser = null;
				throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + encUrl, e);
			}
			catch (HttpResponseException e) {
				if (parser != null)
					parser.close();

				parser = null;

				// Only the message text is inspected; a response exception without "Unauthorized"
				// in its message is rethrown as is.
				if (e.getMessage().contains("Unauthorized"))
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				else
					throw e;
			}
			catch (EsriServiceException e) {
				if (parser != null)
					parser.close();

				parser = null;

				// A 401 code or "Unauthorized" message becomes an authentication failure; 301 and
				// 302 are treated as redirects whose target URL is the exception message.
				if ((e.getCode() == 401) || (e.getMessage().trim().contains("Unauthorized"))) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				}
				else if ((e.getCode() == 302) || (e.getCode() == 301)) {
					// The redirect passes null params, so only "f" and, for token credentials,
					// "token" reach the new location; the retry count still grows by one.
					parser = getJsonWithRetry(e.getMessage(), null, retryCount + 1, credentials, followRedirect);
				}
				else
					throw e;
			}

			return parser;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Request re-try supporting token required services
	 * 
	 * @param url
	 * @param params
	 * @param retryCount
	 * @param credentials
	 * @return
	 */
	private static final JsonParser getJsonWithHandler(String url, Map<String, String> params, int retryCount, ServiceCredentials credentials) {
		// Buffers the whole response into a string, so the connection is finished before parsing
		// and the full text goes to the error check.
		try {
			JsonParser parser = null;
			String strData, encUrl;

			encUrl = HttpClientSettings.resolveUrl(url, credentials);

			try {
				HttpUriRequest hr;
				UserCredentials.AuthenticationType type = null;

				if ((credentials != null) && (credentials.credentials != null)) {
					type = credentials.credentials.getAuthenticationType();
				}

				// A token is added only when the original url does not already carry "token=", so
				// a url with its own token is sent without an added parameter.
				if ((type == UserCredentials.AuthenticationType.TOKEN) && !url.contains("token=")) {
					String tk = getToken(credentials);

					if (tk != null) {
						if (params == null)
							params = new HashMap<String, String>();

						params.put("token", tk);
					}
				}
				else if (type == UserCredentials.AuthenticationType.HTTP) {
					HttpRequestHandler.setCredentials2(url, credentials.credentials);
				}

				// The redirect flag is always false on this path.
				hr = HttpClientSettings.createRequest(encUrl, withJsonFormat(params), getReferer(credentials), false);
				// The anonymous handler replaces BasicResponseHandler's own status handling with
				// checkResponse and decodes with the entity's declared charset, or UTF-8 when none
				// is declared.
				strData = httpClient.execute(hr, new BasicResponseHandler() {
					@Override
					public final String handleResponse(HttpResponse response) throws IOException {
						checkResponse(response);
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					}
				});
				parser = JsonGeneratorUtil.createParser(strData);
				parser.nextToken();

				EsriSecurityException[] err = new EsriSecurityException[1];
				String url1 = HttpClientSettings.checkServiceError(strData, parser, encUrl, err, retryCount, credentials);

				if (url1 != null) {
					// Recursion keeps the same params map and credentials.
					parser = getJsonWithHandler(url1, params, retryCount + 1, credentials);
				}
				else if (err[0] != null) {
					throw err[0];
				}
			}
			catch (SSLException e) {
				parser = null;
				throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + encUrl, e);
			}
			catch (HttpResponseException e) {
				parser = null;

				if (e.getMessage().contains("Unauthorized"))
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				else
					throw e;
			}
			catch (EsriServiceException e) {
				if ((e.getCode() == 401) || (e.getMessage().trim().contains("Unauthorized"))) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				}
				else if ((e.getCode() == 302) || (e.getCode() == 301)) {
					// Unlike the streaming worker, a 301 or 302 restarts with retryCount 1 and no
					// params, taking the target from the exception message.
					parser = getJsonWithHandler(e.getMessage(), null, 1, credentials);
				}
				else
					throw e;
			}

			return parser;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Simple POST request
	 * 
	 * @param url
	 * @param file
	 * @param paramName
	 * @param fileName
	 * @param credentials
	 * @return
	 * @throws IOException
	 */
	public static final JsonParser uploadFile(String url, File file, String paramName, String fileName, ServiceCredentials credentials) throws IOException {
		// Starts the upload at retryCount 1.
		return uploadFileWithRetry(url, file, paramName, fileName, 1, credentials);
	}

	/**
	 * Wraps the file, part name and file name in one MultipartEntity and posts it through
	 * postEntity with retryCount passed unchanged.
	 */
	public static final JsonParser uploadFileWithRetry(String url, File file, String paramName, String filename, int retryCount, ServiceCredentials credentials) throws IOException {
		MultipartEntity mpe = new MultipartEntity(file, paramName, filename);
		return postEntity(url, mpe, retryCount, credentials);
	}

	/**
	 * Simple POST request
	 * 
	 * @param url
	 * @param stream
	 * @param paramName
	 * @param fileName
	 * @param mimeType
	 * @param credentials
	 * @return
	 * @throws IOException
	 */
	public static final JsonParser uploadStream(String url, InputStream stream, String paramName, String fileName, String mimeType, ServiceCredentials credentials) throws IOException {
		return uploadStreamWithRetry(url, stream, paramName, fileName, mimeType, 1, credentials);
	}

	/**
	 * Stream variant of uploadFileWithRetry; the mime type is handed to MultipartEntity together
	 * with the stream.
	 */
	public static final JsonParser uploadStreamWithRetry(String url, InputStream stream, String paramName, String filename, String mimeType, int retryCount, ServiceCredentials credentials)
			throws IOException {
		MultipartEntity mpe = new MultipartEntity(stream, paramName, filename, mimeType);
		return postEntity(url, mpe, retryCount, credentials);
	}

	/**
	 * Simple POST request
	 * 
	 * @param url
	 * @param entity
	 * @param retryCount
	 * @param credentials
	 * @return
	 */
	public static final JsonParser postEntity(String url, MultipartEntity entity, int retryCount, ServiceCredentials credentials) {
		// Parameters travel in the query string while the multipart entity is the body; params
		// starts with "f"="json", so it is never empty when converted.
		try {
			JsonParser parser = null;
			String strData;
			List<NameValuePair> query_params = new ArrayList<NameValuePair>();
			Map<String, String> params = new HashMap<String, String>();
			String encUrl;

			params.put("f", "json");
			encUrl = HttpClientSettings.resolveUrl(url, credentials);

			try {
				UserCredentials.AuthenticationType type = null;

				if ((credentials != null) && (credentials.credentials != null)) {
					type = credentials.credentials.getAuthenticationType();
				}

				if (type == UserCredentials.AuthenticationType.TOKEN) {
					String tk = getToken(credentials);

					if (tk != null)
						params.put("token", tk);
				}
				else if (type == UserCredentials.AuthenticationType.HTTP) {
					if (credentials != null)
						HttpRequestHandler.setCredentials2(url, credentials.credentials);
				}

				HttpClientSettings.toNameValueList(withJsonFormat(params), query_params);
				String baseUrl = HttpClientSettings.normalizeUrl(encUrl);
				// Appends the encoded parameters with "&" when the normalized URL already holds
				// "?" and with "?" otherwise; e.g. base "svc/upload" with only f=json becomes
				// "svc/upload?f=json", and "svc/upload?x=1" becomes "svc/upload?x=1&f=json".
				HttpPost httppost = new HttpPost(baseUrl + (query_params.isEmpty() ? "" : (baseUrl.contains("?") ? "&" : "?") + URLEncodedUtils.format(query_params, "UTF-8")));
				String referer = getReferer(credentials);

				if (referer != null)
					httppost.addHeader("Referer", referer);

				httppost.setEntity(entity);
				strData = httpClient.execute(httppost, new BasicResponseHandler() {
					@Override
					public final String handleResponse(HttpResponse response) throws IOException {
						checkResponse(response);
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					}
				});
				parser = JsonGeneratorUtil.createParser(strData);
				parser.nextToken();

				EsriSecurityException[] err = new EsriSecurityException[1];
				String url1 = HttpClientSettings.checkServiceError(strData, parser, encUrl, err, retryCount, credentials);

				if (url1 != null) {
					// A retry or redirect posts the same entity object again.
					parser = postEntity(url1, entity, retryCount + 1, credentials);
				}
				else if (err[0] != null) {
					throw err[0];
				}
			}
			catch (SSLException e) {
				throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + encUrl, e);
			}
			catch (HttpResponseException e) {
				if (e.getMessage().contains("Unauthorized"))
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				else
					throw e;
			}
			catch (EsriServiceException e) {
				// 301 and 302 are not followed here; they leave as the original
				// EsriServiceException.
				if ((e.getCode() == 401) || (e.getMessage().trim().contains("Unauthorized"))) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				}
				else
					throw e;
			}

			return parser;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Post stream for a url. The content of the stream is provided by the given writer.
	 * 
	 * @param url to post stream to
	 * @param writer to write the posted stream
	 * @param retryCount
	 * @param credentials
	 * @return
	 */
	public static final JsonParser postStreamWithRetry(String url, MultipartWriter writer, int retryCount, ServiceCredentials credentials) {
		// Uses an HttpURLConnection opened by openPostConnection rather than httpClient; the
		// finally block disconnects it on every outcome, after any recursive retry on its own
		// connection has returned.
		try {
			JsonParser parser = null;
			String strData;
			List<NameValuePair> query_params = new ArrayList<NameValuePair>();
			Map<String, String> params = new HashMap<String, String>();
			String encUrl;
			HttpURLConnection conn = null;

			encUrl = HttpClientSettings.resolveUrl(url, credentials);

			try {
				// applyAuthentication fills params from the credentials instead of the type switch
				// used by the other workers.
				HttpClientSettings.applyAuthentication(params, credentials);
				HttpClientSettings.toNameValueList(withJsonFormat(params), query_params);
				// The query string is always joined with "?", unlike postEntity, which checks for
				// one already in the URL.
				conn = HttpClientSettings.openPostConnection(HttpClientSettings.normalizeUrl(encUrl) + (query_params.isEmpty() ? "" : ("?" + URLEncodedUtils.format(query_params, "UTF-8"))), writer.getContentType(),
						getReferer(credentials));
				// The writer streams the body before the response is checked; a retry calls
				// writeTo on the same writer again, so it has to be able to write its content more
				// than once.
				writer.writeTo(conn.getOutputStream());
				// Status is checked before the body is read into strData.
				HttpClientSettings.checkConnectionResponse(conn);
				strData = HttpClientSettings.readConnectionBody(conn);
				parser = JsonGeneratorUtil.createParser(strData);
				parser.nextToken();

				EsriSecurityException[] err = new EsriSecurityException[1];
				String url1 = HttpClientSettings.checkServiceError(strData, parser, encUrl, err, retryCount, credentials);

				if (url1 != null) {
					parser = postStreamWithRetry(url1, writer, retryCount + 1, credentials);
				}
				else if (err[0] != null) {
					throw err[0];
				}
			}
			catch (SSLException e) {
				throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + encUrl, e);
			}
			catch (HttpResponseException e) {
				if (e.getMessage().contains("Unauthorized"))
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				else
					throw e;
			}
			catch (EsriServiceException e) {
				if ((e.getCode() == 401) || (e.getMessage().trim().contains("Unauthorized"))) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				}
				else
					throw e;
			}
			finally {
				if (conn != null)
					conn.disconnect();
			}

			return parser;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Simple POST request
	 * 
	 * @param url
	 * @param params
	 * @param returnErrors
	 * @param credentials
	 * @return
	 */
	public static final JsonParser postForm(String url, Map<String, String> params, boolean returnErrors, ServiceCredentials credentials) {
		// Starts form posting at retryCount 1.
		return postFormWithRetry(url, params, returnErrors, 1, credentials);
	}

	/**
	 * Hands params to createPostRequest and parses the buffered reply; there is no SSLException
	 * branch, so TLS failures leave unchanged through sneakyThrow.
	 */
	private static final JsonParser postFormWithRetry(String url, Map<String, String> params, boolean returnErrors, int retryCount, ServiceCredentials credentials) {
		try {
			JsonParser parser = null;
			String strData, encUrl;
			List<NameValuePair> query_params = new ArrayList<NameValuePair>();

			encUrl = HttpClientSettings.resolveUrl(url, credentials);

			try {
				HttpPost httppost;
				UserCredentials.AuthenticationType type = null;

				if ((credentials != null) && (credentials.credentials != null)) {
					type = credentials.credentials.getAuthenticationType();
				}

				if (type == UserCredentials.AuthenticationType.TOKEN) {
					String tk = getToken(credentials);

					if (tk != null) {
						if (params == null)
							params = new HashMap<String, String>();

						params.put("token", tk);
					}
				}
				else if (type == UserCredentials.AuthenticationType.HTTP) {
					HttpRequestHandler.setCredentials2(url, credentials.credentials);
				}

				HttpClientSettings.toNameValueList(withJsonFormat(params), query_params);
				httppost = HttpClientSettings.createPostRequest(encUrl, query_params, getReferer(credentials));
				strData = httpClient.execute(httppost, new BasicResponseHandler() {
					@Override
					public final String handleResponse(HttpResponse response) throws IOException {
						checkResponse(response);
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					}
				});
				parser = JsonGeneratorUtil.createParser(strData);
				parser.nextToken();

				EsriSecurityException[] err = new EsriSecurityException[1];
				String url1 = HttpClientSettings.checkServiceError(strData, parser, encUrl, err, retryCount, credentials);

				if (url1 != null) {
					// The retry always passes true for returnErrors, whatever the caller gave.
					parser = postFormWithRetry(url1, params, true, retryCount + 1, credentials);
				}
				else if (err[0] != null) {
					throw err[0];
				}
			}
			catch (HttpResponseException e) {
				if (e.getMessage().contains("Unauthorized"))
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				else
					throw e;
			}
			catch (EsriServiceException e) {
				if ((e.getCode() == 401) || (e.getMessage().trim().contains("Unauthorized"))) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", e);
				}
				else
					throw e;
			}

			return parser;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Posts a block of json to a given url and returns the raw response string.
	 * 
	 * @param url to post json to
	 * @param registerJson json body to post
	 * @param credentials
	 * @param extraHeaders are headers to be added optionally
	 * @return
	 * @throws EsriSecurityException if OAuth credentials are not provided
	 */
	public static final String getRawString(String url, String registerJson, ServiceCredentials credentials, Header[] extraHeaders) throws EsriSecurityException {
		// Only OAuthCredentials pass; any other credential type, or none, fails before a request
		// is made.
		if (credentials == null || !(credentials.credentials instanceof OAuthCredentials)) {
			throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials");
		}

		return getRawStringWithRetry(url, registerJson, 1, credentials, extraHeaders);
	}

	/**
	 * Posts form parameters to a url using OAuth credentials.
	 * 
	 * @param url
	 * @param params
	 * @param credentials
	 * @return
	 * @throws EsriSecurityException if OAuth credentials are not provided
	 */
	public static final JsonParser getJsonRequiringToken(String url, Map<String, String> params, ServiceCredentials credentials) throws EsriSecurityException {
		// Same OAuthCredentials gate as getRawString, then a form post through postJsonWithRetry.
		if (credentials == null || !(credentials.credentials instanceof OAuthCredentials)) {
			throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials");
		}

		return postJsonWithRetry(url, params, 1, credentials);
	}

	/**
	 * Posts form parameters to a url without credentials.
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	public static final JsonParser postJson(String url, Map<String, String> params) {
		// Starts at retryCount 2, so with the private checkServiceError's limit of 3 an
		// invalid-token reply (498) allows one regeneration: round 2 retries as round 3, and a
		// second 498 at round 3 is reported as TOKEN_INVALID.
		return postJsonWithRetry(url, params, 2, null);
	}

	/**
	 * Post form parameters with retry
	 * 
	 * @param url
	 * @param params
	 * @param retryCount
	 * @param credentials
	 * @return
	 */
	private static final JsonParser postJsonWithRetry(String url, Map<String, String> params, int retryCount, ServiceCredentials credentials) {
		// Neither resolveUrl nor getReferer is used here: the url is posted as given, with no
		// Referer header.
		try {
			JsonParser parser = null;
			String strData;
			List<NameValuePair> form_params = new ArrayList<NameValuePair>();

			try {
				HttpUriRequest hr;
				UserCredentials.AuthenticationType type = null;

				if ((credentials != null) && (credentials.credentials != null)) {
					type = credentials.credentials.getAuthenticationType();
				}

				if (type == UserCredentials.AuthenticationType.TOKEN) {
					String tk = getToken(credentials);

					if (tk != null) {
						if (params == null)
							params = new HashMap<String, String>();

						params.put("token", tk);
					}
				}
				else if (type == UserCredentials.AuthenticationType.HTTP) {
					HttpRequestHandler.setCredentials2(url, credentials.credentials);
				}

				// The map is created if it is still null so that "f" can be set.
				if (params == null)
					params = new HashMap<String, String>();

				// Putting "f" directly overwrites any caller value, so withJsonFormat finds "f"
				// already present and this worker always asks for json.
				params.put("f", "json");
				HttpClientSettings.toNameValueList(withJsonFormat(params), form_params);
				hr = HttpClientSettings.createPostRequest(url, form_params, null);
				hr.addHeader("Content-Type", "application/x-www-form-urlencoded");
				strData = httpClient.execute(hr, new BasicResponseHandler() {
					@Override
					public final String handleResponse(HttpResponse response) throws IOException {
						checkResponse(response);
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					}
				});
				parser = JsonGeneratorUtil.createParser(strData);
				parser.nextToken();

				EsriSecurityException[] err = new EsriSecurityException[1];

				// The private overload with fromJson false reads the error through the parser; a
				// true result means a 498 triggered generateToken, and the same url is posted
				// again.
				if (checkServiceError(false, strData, parser, url, err, retryCount, credentials)) {
					parser = postJsonWithRetry(url, params, retryCount + 1, credentials);
				}
				else if (err[0] != null) {
					throw err[0];
				}
			}
			catch (HttpResponseException e) {
				if (e.getMessage().contains("Unauthorized"))
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing credentials", e);
				else
					throw e;
			}
			catch (EsriServiceException e) {
				if ((e.getCode() == 401) || (e.getMessage().trim().contains("Unauthorized"))) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing credentials", e);
				}
				else
					throw e;
			}

			return parser;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Posts a raw json body to a url with optional extra headers, retrying
	 * with a regenerated token when the service reports an invalid token.
	 * 
	 * @param url to post json to
	 * @param registerJson json body to post
	 * @param retryCount
	 * @param credentials
	 * @param extraHeaders to add to request
	 * @return raw JSON string
	 */
	private static final String getRawStringWithRetry(String url, String registerJson, int retryCount, ServiceCredentials credentials, Header[] extraHeaders) {
		try {
			String strData;

			try {
				HttpUriRequest hr;
				// createJsonPostRequest carries registerJson as the request body.
				hr = HttpClientSettings.createJsonPostRequest(url, registerJson);

				// setHeaders replaces every header already on the request with extraHeaders, so it
				// has to run before Content-Type and Authorization are added.
				if (extraHeaders != null && extraHeaders.length > 0)
					hr.setHeaders(extraHeaders);

				hr.addHeader("Content-Type", "application/json");
				UserCredentials.AuthenticationType type = null;

				if ((credentials != null) && (credentials.credentials != null)) {
					type = credentials.credentials.getAuthenticationType();
				}

				if (type == UserCredentials.AuthenticationType.TOKEN) {
					String tk = getToken(credentials);
					// The token goes in an Authorization header as a bearer value rather than as a
					// query parameter.
					hr.addHeader("Authorization", "Bearer " + tk);
				}
				else if (type == UserCredentials.AuthenticationType.HTTP) {
					HttpRequestHandler.setCredentials2(url, credentials.credentials);
				}

				strData = httpClient.execute(hr, new BasicResponseHandler() {
					@Override
					public final String handleResponse(HttpResponse response) throws IOException {
						checkResponse(response);
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					}
				});
				JsonParser parser = JsonGeneratorUtil.createParser(strData);
				parser.nextToken();

				EsriSecurityException[] err = new EsriSecurityException[1];

				// fromJson true makes the error check use fromGeotriggerJson on the raw text; a
				// true result repeats the whole request, rebuilding its headers and token.
				if (checkServiceError(true, strData, parser, url, err, retryCount, credentials)) {
					strData = getRawStringWithRetry(url, registerJson, retryCount + 1, credentials, extraHeaders);
				}
				else if (err[0] != null) {
					throw err[0];
				}
			}
			catch (HttpResponseException e) {
				if (e.getMessage().contains("Unauthorized"))
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing credentials", e);
				else
					throw e;
			}
			catch (EsriServiceException e) {
				if ((e.getCode() == 401) || (e.getMessage().trim().contains("Unauthorized"))) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing credentials", e);
				}
				else
					throw e;
			}

			// Returns the text of the last response, which is the retried one when a retry ran.
			return strData;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Check API error response
	 * 
	 * @param fromJson
	 * @param strData
	 * @param parser
	 * @param url
	 * @param err
	 * @param retryCount
	 * @param credentials
	 * @return true if the request should be retried with a regenerated token, otherwise false
	 */
	private static final boolean checkServiceError(boolean fromJson, String strData, JsonParser parser, String url, EsriSecurityException[] err, int retryCount, ServiceCredentials credentials) {
		try {
			// Looks only at the first 15 characters for the quoted key "error": a body such as
			// {"error":{"code":498}} matches, while a body of 14 characters or fewer, or one with
			// the key further in, counts as success and false is returned.
			if ((strData.length() > 14) && strData.substring(0, 15).contains("\"error\"")) {
				EsriServiceException err1;

				if (fromJson)
					err1 = EsriServiceException.fromGeotriggerJson(strData);
				else
					err1 = EsriServiceException.fromJson(parser);

				// Codes 401, 403 and 499, or an "Unauthorized access" message, are stored in
				// err[0] as AUTHENTICATION_FAILED rather than thrown, leaving the caller to throw
				// them.
				if ((err1.getMessage().trim().contains("Unauthorized access")) || (err1.getCode() == 401) || (err1.getCode() == 499) || (err1.getCode() == 403)) {
					err[0] = new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Unauthorized access to a secure service - " + url);
				}
				else if (err1.getCode() == 498) { // 498 Invalid token
					// With retryCount 1 a 498 regenerates the token (passing 2) and asks for a
					// retry; at 2 this happens once more; at 3 TOKEN_INVALID is stored instead, so
					// one request gets at most two regenerations.
					if (retryCount < 3) {
						// An interrupted thread stops here with an InterruptedException, rethrown
						// through sneakyThrow, instead of generating a new token.
						if (Thread.currentThread().isInterrupted())
							throw new InterruptedException();

						generateToken(credentials, retryCount + 1);
						return true;
					}
					else
						err[0] = new EsriSecurityException(EsriSecurityException.TOKEN_INVALID, "Invalid token used to access a secure service - " + url);
				}
				else {
					// Any other service error is thrown as the EsriServiceException itself, so it
					// lands in the caller's EsriServiceException catch block.
					throw err1;
				}
			}

			return false;
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Ensures the request parameters ask for json format ("f" = "json")
	 * unless a format is already given.
	 * 
	 * @param params are the request query parameters
	 * @return
	 */
	private static final Map<String, String> withJsonFormat(Map<String, String> params) {
		// A null map is replaced by a new one; a given map is modified in place, so the caller's
		// map gains "f" when it lacked one.
		if (params == null)
			params = new HashMap<String, String>();

		if (params.containsKey("f") == false)
			params.put("f", "json");

		return params;
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, and T is inferred as RuntimeException at the call
		// sites, so any Throwable, checked or not, is rethrown without wrapping; callers write
		// "throw sneakyThrow(t)" so the compiler sees the method end.
		throw (T) thrown;
	}
}
