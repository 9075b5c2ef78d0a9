package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.io.handler.HttpClientSettings;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This task is used to retrieve the capabilities of the WMS Service.
 * It can be used to get metadata information about layers.
 */
public class GetCapabilitiesTask extends ServiceTask<WmsCapabilities> {

	private static final long serialVersionUID = 1L;
	private String baseUrl = null;
	private Map<String, String> extraParams = null;

	@Override
	public WmsCapabilities execute() throws IOException, ParserConfigurationException, SAXException {
		return fetchCapabilities();
	}

	/**
	 * The GetCapabilitiesTask constructor.
	 * @param params The GetCapabilitiesParams.
	 * @param url The WMS service url.
	 * @param userCredentials The credentials of the user making the request.
	 * @param listener An optional listener class.
	 */
	public GetCapabilitiesTask(GetCapabilitiesParams params, String url, UserCredentials userCredentials,
			TaskListener<WmsCapabilities> listener) {
		// The superclass constructor sets serviceURL, so the url is only read after this call.
		super(params, url, userCredentials, listener);
		
		// Split a query string off the url and keep its parameters.
		if (serviceURL.contains("?")) {
			// For example, "base?map=a&x" gives baseUrl "base" and extra params {map=a, x=""}.
			String[] parts = serviceURL.split("\\?");
			baseUrl = parts[0];
			if (parts.length == 2) {
				String[] keyValuePairs = parts[1].split("&");
				extraParams = new HashMap<String, String>();
				for (int i = 0; i < keyValuePairs.length; ++i) {
					String[] pair = keyValuePairs[i].split("=");
					// A key without '=' maps to an empty value. For "a=b=c" the value is "b".
					extraParams.put(pair[0], pair.length == 1 ? "" : pair[1]);
				}
			}
		}

		if (params == null){
			throw new EsriServiceException(
					"The WMS get capabilities task requires input parameters");
		}
		if (!params.validate()){
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. The parameter might be version number, layer names, " +
					"spatial reference, bounds, width or height. ");
		}
	}

	/**
	 * The GetCapabilitiesTask constructor.
	 * @param params The GetCapabilitiesParams.
	 * @param url The WMS service url.
	 * @param userCredentials The credentials of the user making the request.
	 */
	public GetCapabilitiesTask(GetCapabilitiesParams params, String url,
			UserCredentials userCredentials) {
		this(params, url, userCredentials, null);
	}

	/**
	 * Returns the capabilities of the WMS Service.
	 * @return The capabilities metadata.
	 * @exception IOException
	 * @exception ParserConfigurationException
	 * @exception SAXException
	 */
	public WmsCapabilities fetchCapabilities() throws IOException, ParserConfigurationException, SAXException {
		WmsCapabilitiesHandler handler = null;
		InputStreamReader reader = null;
		XMLReader xmlReader = null;
		Map<String, String> params = actionInput.generateRequestParams();

		if (extraParams != null) {
			// Added after the generated parameters, so a key from the url replaces a generated one
			// with the same key.
			params.putAll(extraParams);
		}

		InputStream inputstream = HttpClientSettings.openStream(baseUrl == null ? serviceURL : baseUrl, params,
				getServiceCredentials());
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		xmlReader = parser.getXMLReader();
		// Must run before parse. A parser that rejects a feature keeps its own default for it.
		disableExternalEntities(xmlReader);
		// A fresh handler per request, because the handler's stacks are never reset between
		// parses.
		handler = new WmsCapabilitiesHandler();
		xmlReader.setContentHandler(handler);
		InputSource source = new InputSource();

		try{
			// Because a character stream is supplied, the parser uses this UTF-8 decoding rather
			// than any encoding named in the XML declaration.
			reader = new InputStreamReader(inputstream, "UTF-8");
			source.setCharacterStream(reader);
			xmlReader.parse(source);
		}
		finally {
			// Closing the reader also closes the HTTP stream it wraps, whether parsing succeeds or
			// throws.
			if (reader != null) {
				reader.close();
			}
		}
		return handler.getCapabilities();
	}

	// Turns off external entity resolution where the parser supports it.
	private static void disableExternalEntities(XMLReader reader) {
		String[] features = { "http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities" };
		for (String feature : features) {
			try {
				reader.setFeature(feature, false);
			} catch (SAXException ignored) {
				// feature not supported by this parser
			}
		}
	}
}
