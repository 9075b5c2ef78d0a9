/*
 * Fetches HTTP resources with the shared httpClient, either as a whole byte array or as an
 * InputStream that can start at a byte offset. Both paths resolve the URL and read the
 * authentication type from the credentials. A TOKEN type adds a "token" parameter, and an HTTP
 * type registers credentials for the URL. They then build the request with the referer and
 * client-side redirects, execute it, and pass the response to checkResponse. When "f=image" is
 * requested but text comes back, the body is parsed as a service error, and if token credentials
 * are in use a fresh token is generated and the request is repeated once. The stream path also
 * inspects short JSON responses through checkServiceError and may repeat the request at a URL it
 * returns. Unauthorized or 401 failures become EsriSecurityException. A ResponseListener that
 * returns true makes the method return null. Checked exceptions escape undeclared through
 * sneakyThrow.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class ResourceFetcher extends HttpClientSettings {

  private static final long serialVersionUID = 1L;

  /**
   * Execute a GET Request on a given URL, adding the token or HTTP credentials
   * of the given service credentials.
   * 
   * Returns the resource in the form of a byte[] or InputStream
   */

  public static byte[] requestBytes(String url, Map<String, String> parameters) throws java.io.IOException {
    // Passes no credentials and no listener, so no token or HTTP credentials are added.
    return requestBytesWithContext(url, parameters, null);
  }

  public static byte[] requestBytesWithContext(String url,
      Map<String, String> parameters, ServiceCredentials credentials) {
    return requestBytesWithListener(url, parameters, credentials, null);
  }

  public static byte[] requestBytesWithListener(String url,
      Map<String, String> parameters, ServiceCredentials credentials,
      ResponseListener listener) {
    try {
      // Runs outside the inner try, so a failure here skips the abort and error mapping and goes
      // straight to sneakyThrow.
      String resolvedUrl = resolveUrl(url, credentials);

      HttpEntity responseEntity = null;
      HttpUriRequest httpRequest = null;
      HttpResponse response = null;
      byte[] responseBytes = null;
      try {
        // Null credentials, or credentials without a UserCredentials, give a null type and neither
        // branch runs.
        UserCredentials.AuthenticationType authType = (credentials == null || credentials.credentials == null) ? null
            : credentials.credentials.getAuthenticationType();
        if (authType == UserCredentials.AuthenticationType.TOKEN) {
          String token = getToken(credentials);
          if (token != null) {
            // The caller's map, when given, is changed in place and keeps the token entry
            // afterwards.
            if (parameters == null)
              parameters = new HashMap<String, String>();
            parameters.put("token", token);
          }
        } else if (authType == UserCredentials.AuthenticationType.HTTP) {
          // Registered for the original URL rather than the resolved one.
          setCredentials2(url, credentials.credentials);
        }

        httpRequest = createRequest(resolvedUrl, parameters, getReferer(credentials),
            false);

        httpRequest.getParams()
            .setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.TRUE);

        response = httpClient.execute(httpRequest);
        checkResponse(response);
        responseEntity = response.getEntity();

        // The whole body is read into memory first so the same bytes can be inspected and
        // returned.
        responseBytes = EntityUtils.toByteArray(responseEntity);
        // For example, with f=image and content type "text/plain", the body is tried as an error
        // JSON; an image content type skips this block.
        if (parameters != null && parameters.containsKey("f")
            && parameters.get("f").equals("image")
            && responseEntity.getContentType() != null
            && !responseEntity.getContentType().getValue().equals("")
            && responseEntity.getContentType().getValue().contains("text")) {

          /* The response may contain an exception with status 200. Try to parse */
          JsonParser parser = null;
          EsriServiceException ese = null;
          try {
            // A body that is not valid JSON leaves ese null, and the bytes are returned as
            // received.
            parser = JsonGeneratorUtil.createParser(responseBytes);
            parser.nextToken();
            ese = EsriServiceException.fromJson(parser);
          } catch (JsonParseException jpe) {
            ese = null;
          } finally {
            if (parser != null)
              parser.close();
          }
          if (ese != null) {
            // Without a token there is nothing to refresh, so the error is raised instead of
            // retrying.
            if (!usesToken(credentials)) {
              throw new EsriServiceException(
                  "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
            }
            // The first request is aborted before the retry, and an interrupted thread stops here
            // before a new token is requested.
            httpRequest.abort();
            httpRequest = null;
            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedIOException();
            }
            generateToken(credentials, 1);
            // parameters cannot be null here because the image check above needed an "f" entry.
            parameters.put("token", getToken(credentials));
            httpRequest = createRequest(resolvedUrl, parameters,
                getReferer(credentials), false);

            HttpResponse retryResponse = httpClient.execute(httpRequest);
            checkResponse(retryResponse);
            responseEntity = retryResponse.getEntity();
            // Stricter than the first check: an empty content type is also rejected on the retry.
            if (parameters.containsKey("f") && parameters.get("f").equals("image")
                && responseEntity.getContentType() != null
                && (responseEntity.getContentType().getValue().equals("")
                    || responseEntity.getContentType().getValue()
                        .contains("text")))
              throw new EsriServiceException(
                  "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
            // The listener sees the retried response, not the first one.
            if (listener != null && listener.onResponseInterception(retryResponse)) {
              return null;
            }
            // the retried response is read into bytes and returned
            return EntityUtils.toByteArray(responseEntity);
          }
        }

        // The listener runs after the body has been read; returning true makes the method return
        // null.
        if (listener == null || !listener.onResponseInterception(response)) {
          return responseBytes;
        } else {
          return null;
        }
      } catch (Exception e) {
        // The request is aborted so its connection is not left in use by the failed exchange.
        if (httpRequest != null)
          httpRequest.abort();
        if (e instanceof HttpResponseException) {
          if (((HttpResponseException) e).getMessage().contains("Unauthorized")) {
            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                "Invalid or missing user credentials", e);
          } else
            throw e;
        }

        if (e instanceof EsriServiceException) {
          if ((((EsriServiceException) e).getMessage().trim()
              .contains("Unauthorized"))
              || (((EsriServiceException) e).getCode() == 401))
            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                "Invalid or missing user credentials", e);

          if (((EsriServiceException) e).getCode() == 302
              || ((EsriServiceException) e).getCode() == 301) {
            String tmp = ((EsriServiceException) e).getMessage();
            int firstColonIdx = tmp.indexOf(':');
            return requestBytesWithContext(
                new URI(tmp.substring(0, firstColonIdx),
                    tmp.substring(firstColonIdx + 1), null).toString(),
                parameters, credentials);
          }
          throw e;
        }
        throw e;
      } finally {
        // The entity is always consumed, even on success, so the response is fully read; only
        // SocketException is caught here.
        if (responseEntity != null) {
          try {
            responseEntity.consumeContent();
          } catch (SocketException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static InputStream openStream2(String url,
      Map<String, String> parameters, ServiceCredentials credentials) {
    // Position -1 means no Range header is sent.
    return openStreamAt(url, parameters, -1, credentials, null);
  }

  public static InputStream openStreamAt(String url,
      Map<String, String> parameters, long position,
      ServiceCredentials credentials, ResponseListener listener) {
    // The recursion level starts at 1 and rises with each checkServiceError retry.
    return openStreamInternal(url, parameters, position, 1, credentials,
        listener);
  }

  private static InputStream openStreamInternal(String origUrl,
      Map<String, String> parameters, long position, int level, // recursion
                                                               // level
      ServiceCredentials credentials, ResponseListener listener) {
    try {
      HttpUriRequest request = null;
      String url = resolveUrl(origUrl, credentials);
      try {
        UserCredentials.AuthenticationType authType = (credentials == null
            || credentials.credentials == null) ? null
                : credentials.credentials.getAuthenticationType();
        // No token is added when the original URL already carries one in its query.
        if (authType == UserCredentials.AuthenticationType.TOKEN && !origUrl.contains("token=")) {
          String token = getToken(credentials);
          if (token != null) {
            if (parameters == null)
              parameters = new HashMap<String, String>();
            parameters.put("token", token);
          }
        } else if (authType == UserCredentials.AuthenticationType.HTTP) {
          setCredentials2(origUrl, credentials.credentials);
        }

        request = createRequest(url, parameters, getReferer(credentials), false);

        request.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS,
            Boolean.TRUE);

        // Asks the server to start at the given offset, e.g. position 1024 sends "bytes=1024-".
        if (position > -1) {
          request.addHeader("Range", "bytes=" + position + "-");
        }

        HttpResponse response = httpClient.execute(request);
        checkResponse(response);
        HttpEntity responseEntity = response.getEntity();
        InputStream inputStream = responseEntity.getContent();

        if (parameters != null && parameters.containsKey("f")
            && parameters.get("f").equals("image")
            && responseEntity.getContentType() != null
            && !responseEntity.getContentType().getValue().equals("")
            && responseEntity.getContentType().getValue().contains("text")) {

          /* The response may contain an exception with status 200. Try to parse */
          JsonParser parser = null;
          EsriServiceException ese = null;
          try {
            parser = JsonGeneratorUtil.createParser(inputStream);
            parser.nextToken();
            ese = EsriServiceException.fromJson(parser);
          } catch (JsonParseException jpe) {
            ese = null;
          } finally {
            if (parser != null)
              parser.close();
          }
          if (ese != null) {
            if (!usesToken(credentials)) {
              throw new EsriServiceException(
                  "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
            } else {
              request.abort();
              request = null;
              if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
              }
              generateToken(credentials, 1);
              // parameters is non-null here, since the image check required an "f" entry.
              parameters.put("token", getToken(credentials));
              request = createRequest(url, parameters, getReferer(credentials),
                  false);
              response = httpClient.execute(request);
              checkResponse(response);
              responseEntity = response.getEntity();
              // Unlike the byte path, the listener is asked before the retried content type is
              // checked.
              if (listener != null && listener.onResponseInterception(response)) {
                return null;
              }
              if (parameters.containsKey("f") && parameters.get("f").equals("image")
                  && responseEntity.getContentType() != null
                  && (responseEntity.getContentType().getValue().equals("")
                      || responseEntity.getContentType().getValue()
                          .contains("text")))
                throw new EsriServiceException(
                    "Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
              return responseEntity.getContent();
            }
          }
        } else if (parameters != null && parameters.containsKey("f")
            && parameters.get("f").equals("json")
            && (parameters.get("jsonStream") == null
                || responseEntity.getContentLength() < 1024)
            && responseEntity.getContentType() != null
            && responseEntity.getContentType().getValue().startsWith("text")) {

          // Check whether the response is an EsriServiceException.
          // With jsonStream set, this is only done for content shorter than 1024 bytes.

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // The body is buffered byte by byte so it can be both parsed and returned. This only
          // happens for f=json with a text content type, and only when jsonStream is unset or the
          // length is under 1024. An unknown length is negative and so also counts as short. With
          // jsonStream set and a 5000-byte body, the raw stream is returned unread.
          int st;
          while ((st = inputStream.read()) != -1) {
            baos.write(st);
          }
          baos.flush();

          byte[] jsonBytes = baos.toByteArray();
          // Decoded with the platform default charset.
          String jsonString = new String(jsonBytes);
          InputStream resultInputStream = new ByteArrayInputStream(jsonBytes);
          try {
            JsonParser parser = JsonGeneratorUtil.JSON_FACTORY
                .createJsonParser(new ByteArrayInputStream(jsonBytes));
            parser.nextToken();
            EsriSecurityException[] e = new EsriSecurityException[1];
            // Returns a URL to retry, or null; a security error to raise is passed back through
            // e[0].
            String retry = checkServiceError(jsonString, parser, url, e, level,
                credentials);
            if (retry != null) {
              request.abort();
              // The same parameters map is reused, so any token added above goes along with the
              // retry.
              return openStreamInternal(retry, parameters, position, level + 1,
                  credentials, listener);
            } else {
              if (e[0] != null) {
                throw e[0];
              }
            }
          } catch (JsonParseException jpe) {
            // not parseable as json; the buffered content is returned as is
          }

          // The original stream has been read to its end, so the buffered copy is returned in its
          // place.
          inputStream = resultInputStream;
        }

        if (listener == null || !listener.onResponseInterception(response)) {
          return inputStream;
        } else {
          return null;
        }
      } catch (Exception e) {
        if (request != null)
          request.abort();
        if (e instanceof HttpResponseException) {
          if (((HttpResponseException) e).getMessage().contains("Unauthorized")) {
            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                "Invalid or missing user credentials", e);
          } else
            throw e;
        }

        // Unlike the byte path, redirects reported as service errors are not followed here.
        if (e instanceof EsriServiceException) {
          if ((((EsriServiceException) e).getMessage().trim()
              .contains("Unauthorized"))
              || (((EsriServiceException) e).getCode() == 401))
            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                "Invalid or missing user credentials", e);
        }
        throw e;
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }

  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so a checked exception is thrown without being declared;
    // the RuntimeException return type only lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }
}
