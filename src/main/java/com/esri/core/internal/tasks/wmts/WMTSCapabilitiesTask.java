/*
 * Downloads a WMTS capabilities document and parses it into a WMTSServiceInfo. The three-argument
 * constructor splits a query string off the service URL into a base URL and extra parameters.
 * fetchCapabilities then opens the base URL, or the whole URL when there was no query, and sends
 * generated request parameters only in KVP mode. It streams the response as UTF-8 through a
 * namespace-aware SAX parser that drives a WMTSCapabilitiesHandler.
 */
package com.esri.core.internal.tasks.wmts;

import com.esri.core.internal.io.handler.HttpClientSettings;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WMTSCapabilitiesTask extends ServiceTask<WMTSServiceInfo> {

	private static final long serialVersionUID = 1L;
	/**
	 * Set only when the URL given to the three-argument constructor has a query; otherwise the
	 * full service URL is requested.
	 */
	private String baseUrl = null;
	private Map<String, String> extraParams = null;

	@Override
	public WMTSServiceInfo execute() throws IOException, ParserConfigurationException,
			SAXException {
		return fetchCapabilities();
	}

	public WMTSCapabilitiesTask(WMTSGetCapabilitiesInput input, String url,
			UserCredentials loginCredentials,
			TaskListener<WMTSServiceInfo> listener) {
		super(input, url, loginCredentials, listener);
	}

	public WMTSCapabilitiesTask(WMTSGetCapabilitiesInput input, String url,
			UserCredentials loginCredentials) {
		this(input, url, loginCredentials, null);
		
		// Example: "host/wmts?key=abc&flag" gives baseUrl "host/wmts" and extraParams key=abc and
		// flag="". A URL with a second ? splits into more than two parts, so the base URL is kept
		// but no parameters are parsed.
		if (serviceURL.contains("?")) {
			String[] split = serviceURL.split("\\?");
			baseUrl = split[0];
			if(split.length == 2){
				String[] split2 = split[1].split("&");
				extraParams = new HashMap<String, String>();
				for (int i = 0; i < split2.length; i++) {
					String[] split3 = split2[i].split("=");
					// Only the text between the first and second = is kept, so a=b=c maps a to b.
					extraParams.put(split3[0], split3.length > 1 ? split3[1] : "");
				}
			}			
		}
		
		// These checks run after the URL parsing; the four-argument constructor does neither the
		// URL split nor these checks.
		if (input == null) {
			throw new EsriServiceException(
					"The WMTS get capabilities task requires input parameters");
		}
		if (!input.validate()) {
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. ");
		}
	}

	public WMTSServiceInfo fetchCapabilities()
			throws IOException, ParserConfigurationException, SAXException {
		InputStreamReader reader = null;
		Map<String, String> params = null;
		// In REST mode params stays null, so nothing is appended to the request.
		if (((WMTSGetCapabilitiesInput) actionInput).getServiceMode() == WMTSServiceMode.KVP) {
			params = actionInput.generateRequestParams();
			if (extraParams != null) {
				// URL parameters go in last and override generated keys with the same spelling;
				// for example, a query Version=1.1.0 replaces the default 1.0.0.
				params.putAll(extraParams);
			}
		}
		InputStream inputStream = HttpClientSettings.openStream(
				baseUrl == null ? serviceURL : baseUrl, params, getServiceCredentials());
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is needed because the handler matches elements by namespace URI and
		// local name.
		spf.setNamespaceAware(true);
		SAXParser parser = spf.newSAXParser();
		XMLReader xmlreader = parser.getXMLReader();
		// external entities resolve to nothing, so the document cannot pull in outside resources
		xmlreader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		WMTSCapabilitiesHandler handler = new WMTSCapabilitiesHandler();
		xmlreader.setContentHandler(handler);
		InputSource inputSource = new InputSource();
		try {
			// Decoding is fixed to UTF-8 because a character stream is supplied, so the parser
			// does not use the document's declared encoding.
			reader = new InputStreamReader(inputStream, "UTF-8");
			inputSource.setCharacterStream(reader);
			xmlreader.parse(inputSource);
		} finally {
			// Closing the reader also closes the HTTP stream beneath it, and the finally block
			// does this even when parsing throws.
			if (reader != null) {
				reader.close();
			}
		}
		return handler.getServiceInfo();
	}

}
