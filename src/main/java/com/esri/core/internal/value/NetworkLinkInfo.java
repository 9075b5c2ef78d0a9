package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>Represents KML layer's network link information.</p>
 */
public class NetworkLinkInfo {
	String balloonStyleText;
	String href = null;
	String httpQuery;
	int id = -1;
	String name;
	int refreshInterval;
	String refreshMode;
	String viewFormat;
	int visibility;
	String viewRefreshMode;
	int viewRefreshTime;
	int viewBoundScale = -1;
	
	
	NetworkLinkInfo(){
	}
	
	public int getViewBoundScale() {
		return viewBoundScale;
	}
	/**
	 * <p>Gets ballonStyleText of the network link.</p>
	 * @return the ballonStyleText of the network link if a value has been set, <code>null</code> otherwise.
	 */
	public String getBalloonStyleText() {
		return balloonStyleText;
	}
	 /**
	  * <p>Gets viewFormat property of the network link.</p>
	  * @return the viewFormat of the network link.
	  */
	public String getViewFormat() {
		return viewFormat;
	}
	
	 /**
	  * <p>Gets href of the network link.</p>
	  * @return the href of the network link if a value has been set, otherwise returns <code>null</code>.
	  */
	public String getHref() {
		return href;
	}
	 /**
	  * <p>Gets httpQuery of the network link.</p>
	  * @return the httpQuery of the network link if a value has been set, otherwise returns <code>null</code>.
	  */
	public String getHttpQuery() {
		return httpQuery;
	}
	/**
	 * <p>Gets id of the network link.</p>
	 * @return  the id of the network link.
	 */
	public int getId() {
		return id;
	}
	/**
	 * <p>Gets name of the network link.</p>
	 * @return the name of the network link if a value has been set, otherwise returns <code>null</code>.
	 */
	public String getName() {
		return name;
	}
	/**
	 * <p>Gets refreshInterval of the network link.</p>
	 * @return the refreshInterval of the network link.
	 */
	public int getRefreshInterval() {
		return refreshInterval;
	}
	/**
	 * <p>Gets refreshMode of the network link.</p>
	 * @return the refreshMode of the network link if a value has been set, otherwise returns <code>null</code>.
	 */
	public String getRefreshMode() {
		return refreshMode;
	}
	
	/**
	 * <p>Gets visibility of the network link.</p>
	 * @return the visibility of the network link. zero means network link is not visible.
	 */
	public int getVisibility() {
		return visibility;
	}
	/**
	 * <p>Gets viewRefreshMode of the network link.</p>
	 * @return the viewRefreshMode of the network link.
	 */
	public String getViewRefreshMode() {
		return viewRefreshMode;
	}
	/**
	 * <p>Gets viewRefreshTime of the network link.</p>
	 * @return the viewRefreshTime of the network link.
	 */
	public int getViewRefreshTime() {
		return viewRefreshTime;
	}
	

	/**
	 * Returns null unless the parser is on an object start; on return the parser sits on that
	 * object's END_OBJECT.
	 */
	public static NetworkLinkInfo fromJson(JsonParser jsonParser) throws JsonParseException {

		if (!JsonGeneratorUtil.isObjectStart(jsonParser)) {
			return null;
		}
		NetworkLinkInfo networkInfo = new NetworkLinkInfo();
		
		
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if ("balloonStyleText".equals(name)) {
				networkInfo.balloonStyleText = jsonParser.getText();
			}
			else if ("href".equals(name)) {
				networkInfo.href = jsonParser.getText();
			}
			else if ("id".equals(name)) {
				networkInfo.id = jsonParser.getIntValue();
			}
			else if ("name".equals(name)) {
				networkInfo.name = jsonParser.getText();
			}
			else if ("refreshInterval".equals(name)) {
			   networkInfo.refreshInterval = jsonParser.getIntValue();
			}
			else if ("refreshMode".equals(name)) {
				networkInfo.refreshMode = jsonParser.getText();
			}
			else if ("viewRefreshMode".equals(name)) {
				networkInfo.viewRefreshMode = jsonParser.getText();
			}
			else if ("viewRefreshTime".equals(name)) {
				networkInfo.viewRefreshTime = jsonParser.getIntValue();
			}
			else if ("visibility".equals(name)) {
				// Kept as a raw int; 0 means not visible, as in the getter's doc.
				networkInfo.visibility = jsonParser.getIntValue();
			}
			else if ("viewBoundScale".equals(name)) {
				networkInfo.viewBoundScale = jsonParser.getIntValue();
			}
			else if ("httpQuery".equals(name)) {
				networkInfo.httpQuery = jsonParser.getText();
			}
			else if ("viewFormat".equals(name)) {
				String temp = jsonParser.getText();
				// The literal string "null" is treated as no value, the same as a JSON null.
				if (temp != null && temp.equals("null")) {
					temp = null;
				}
				networkInfo.viewFormat = temp;
			}
			else {
				jsonParser.skipChildren();
			}
		}
		return networkInfo;
	}
}
