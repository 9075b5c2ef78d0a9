/*
 * Wraps a parsed popup definition together with the URL of the layer it belongs to; fromJson hands
 * the object body to PopupInfo.fromJson, and callers fill in the layer URL afterwards.
 */
package com.esri.core.portal;

import com.esri.core.map.popup.PopupInfo;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class WebMapPopupInfo {
	PopupInfo popupInfo;
	String layerUrl;

	WebMapPopupInfo() {
	}

	public PopupInfo getPopupInfo() {
		return popupInfo;
	}
	
	public void setPopupInfo(PopupInfo popupInfo) {
		this.popupInfo = popupInfo;
	}
	
	public String getLayerUrl() {
		return layerUrl;
	}
	
	public void setLayerUrl(String layerUrl) {
		this.layerUrl = layerUrl;
	}

	protected static WebMapPopupInfo fromJson(JsonParser jp) throws PortalException {
		try {
			WebMapPopupInfo portal = null;
			JsonToken token = jp.getCurrentToken();

			// Any token other than an object start yields null without advancing the parser.
			if (token == JsonToken.START_OBJECT) {
				portal = new WebMapPopupInfo();
				portal.popupInfo = PopupInfo.fromJson(jp);

			}
			return portal;
		} catch (Exception e) {
			throw new PortalException("Unable to construct a WebMapPopupInfo.", e);
		}
	}
}
