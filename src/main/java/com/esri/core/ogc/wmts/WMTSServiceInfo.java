package com.esri.core.ogc.wmts;

import com.esri.core.internal.tasks.wmts.WMTSCapabilitiesTask;
import com.esri.core.internal.tasks.wmts.WMTSGetCapabilitiesInput;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The WMTS metadata item. Contains the representation of an entire WMTS web
 * service metadata node, consumable by other visualization artifacts such
 * as a Map control.
 * 
 */
public class WMTSServiceInfo
{	
	/**
	 * A watch list of all parsed layer tags.
	 */
	private Map<String, WMTSLayerInfo> layerInfos = new HashMap<String, WMTSLayerInfo>();
	
	/**
	 * A watch list of all parsed TileMatrixSets.
	 */
	private Map<String, WMTSTileMatrixSet> tileMatrixSets = new HashMap<String, WMTSTileMatrixSet>();
	
	/**
	 * The service title.
	 */
	private String title;
	/**
	 * The service abstract.
	 */
	private String abstractText;
	
	/**
	 * The service version.
	 */
	private String version;
	/**
	 * The service url used for KVP requests.
	 */
	private String kvpTileRequestUrl;
	/**
	 * The service url used for REST requests.
	 */
	private String serviceUrl;

	/**
	 * Constructor.
	 */
	public WMTSServiceInfo()
	{
	}

	public WMTSServiceInfo(WebMapLayer webMapLayer)
	{
		initFromLayer(webMapLayer);
	}
	
	/**
	 * Uses REST mode with no credentials.
	 */
	public static WMTSServiceInfo fetch(String url) throws IOException, ParserConfigurationException, SAXException
	{
		return fetch(url, null, WMTSServiceMode.REST);
	}
	
	public static WMTSServiceInfo fetch(String url, UserCredentials credentials) throws IOException, ParserConfigurationException, SAXException
	{
		return fetch(url, credentials, WMTSServiceMode.REST);
	}
	
	/**
	 * Runs the capabilities request at once on the calling thread. The url passed in is kept as
	 * the REST service url.
	 */
	public static WMTSServiceInfo fetch(String url, UserCredentials credentials, WMTSServiceMode serviceMode) throws IOException, ParserConfigurationException, SAXException
	{
		WMTSGetCapabilitiesInput wmtsContext = new WMTSGetCapabilitiesInput();
		wmtsContext.setServiceMode(serviceMode);
		WMTSServiceInfo serviceInfo = new WMTSCapabilitiesTask(wmtsContext, url, credentials).execute();
		serviceInfo.setServiceUrl(url);
		
		return serviceInfo;
	}
	
	/**
	 * Returns the service title.
	 * @return The title.
	 */
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Returns the service abstract.
	 * @return The abstract.
	 */
	public String getAbstract()
	{
		return abstractText;
	}
	
	public void setAbstract(String abstractText)
	{
		this.abstractText = abstractText;
	}

	/**
	 * Returns the version string.
	 * @return The version.
	 */
	public String getVersion()
	{
		return version;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}


	/**
	 * Returns all the layers of this service
	 */
	public List<WMTSLayerInfo> getLayerInfos()
	{
		return new ArrayList<WMTSLayerInfo>(layerInfos.values());
	}
	
	/**
	 * Returns the layer with the specified id.
	 * @param id The layer id.
	 */
	public WMTSLayerInfo getLayerInfo(String id)
	{
		return layerInfos.get(id);
	}

	/**
	 * Returns all the tile matrix sets of this service
	 */
	public List<WMTSTileMatrixSet> getTileMatrixSets()
	{
		return new ArrayList<WMTSTileMatrixSet>(tileMatrixSets.values());
	}
	
	/**
	 * Returns the tile matrix set with the specified id.
	 */
	public WMTSTileMatrixSet getTileMatrixSet(String id)
	{
		return tileMatrixSets.get(id);
	}
	
	/**
	 * Returns the service url used for REST requests.
	 */
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
	@Override
	public String toString()
	{
		// The result is in the form "[title, abstract]", and a missing value shows as "null".
		return "[" + title + ", " + abstractText + "]";
	}
	
	public void addLayer(String layerId, WMTSLayerInfo layerInfo)
	{
		// A layer added with an existing id replaces the one already stored.
		layerInfos.put(layerId, layerInfo);
	}
	
	public void addTileMatrixSet(String tileMatrixSetId, WMTSTileMatrixSet tileMatrixSet)
	{
		tileMatrixSets.put(tileMatrixSetId, tileMatrixSet);
	}
	
	public void setKVPTileRequestURL(String kvpTileRequestUrl)
	{
		this.kvpTileRequestUrl = kvpTileRequestUrl;
	}
	
	private void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	
	/**
	 * Builds a service with one tile matrix set and one layer from the web map layer's WMTS ids,
	 * extent and tile info, without a network request.
	 */
	private void initFromLayer(WebMapLayer webMapLayer)
	{
		String tileMatrixSetId = webMapLayer.getWmtsTileMatrixSetId();
		WMTSTileMatrixSet tileMatrixSet = new WMTSTileMatrixSet(webMapLayer.getExtent(), webMapLayer.getTileInfo(), tileMatrixSetId);
		tileMatrixSets.put(tileMatrixSetId, tileMatrixSet);
		
		WMTSLayerInfo layerInfo = new WMTSLayerInfo(this, webMapLayer);
		layerInfos.put(webMapLayer.getWmtsLayerId(), layerInfo);
	}
}
