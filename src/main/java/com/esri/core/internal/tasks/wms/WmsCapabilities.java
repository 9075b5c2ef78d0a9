package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The WmsCapabilities class provides metadata of a WMS Service:
 * service information, layers, formats and the global extent.
 */
public class WmsCapabilities {
	/////////////////////////////////////////////////////////////////////
	// Version string
	
	/**
	 * WMS version 1.0.0
	 */
	public static final String VERSION_1_0_0 = "1.0.0";
	
	/**
	 * WMS version 1.1.0
	 */
	public static final String VERSION_1_1_0 = "1.1.0";
	
	/**
	 * WMS version 1.1.1
	 */
	public static final String VERSION_1_1_1 = "1.1.1";
	
	/**
	 * WMS version 1.3.0
	 */
	public static final String VERSION_1_3_0 = "1.3.0";
	
	//////////////////////////////////////////////////////////////////////
	// Description properties
	private String serviceName;
	private String serviceTitle;
	private String serviceAbstract;
	private String version;
	private String updateSequence;
	/**
	 * Top-level layers only, in document order. Nested layers are reached through children.
	 */
	private List<Layer> layers = new ArrayList<Layer>();
	/**
	 * The handler never fills this, so it stays null unless setRootLayers is called.
	 */
	private List<Layer> rootLayers = null;
	private LayerExtent extent;

	private ArrayList<String> formats = new ArrayList<String>(); 
	private List<String> layerNames = null;
	
	/**
	 * Gets the UpdateSequence property
	 * @return the UpdateSequence property
	 */
	public String getUpdateSequence() {
		return updateSequence;
	}
	
	/**
	 * Gets the global extent of the WMS server.
	 * @return the extent
	 */
	public LayerExtent getExtent() {
		return extent;
	}
	
	/**
	 * Gets the envelope of the global extent, with its axes swapped where
	 * the version and spatial reference require it.
	 * @return Returns the envelope, or null if there is no extent.
	 */
	public Envelope getEnvelope() {
		Envelope ext = null;
		if (extent != null) {
	        String srs = extent.getSrs();
	        if (LayerExtent.isAxisSwapped(version, srs)) {
	        	ext = LayerExtent.swapAxes(extent.getEnvelope());
	        } else {
	        	ext = extent.getEnvelope();
	        }
		}
		return ext;
	}

    /**
     * Gets the combined list of the top-level layers' spatial reference strings.
     * The list is built once and then cached.
     * @return The combined list.
     */
    public List<String> getLayerNames() {
    	// Built on the first call from the layers present then. Later addLayer calls are not
    	// reflected unless setLayerNames(null) resets the cache. Duplicates are kept.
    	if (layerNames == null) {
    		layerNames = new ArrayList<String>();
    		for (Layer layer : layers) {
    			layerNames.addAll(layer.getSpatialReferences());
    		}
    	}
    	return layerNames;
    }
    
    public void setLayerNames(List<String> layerNames){
    	this.layerNames = layerNames;
    }

	/**
	 * Gets the SpatialReference of the global extent.
	 * @return the SpatialReference of the global extent.
	 */
	public SpatialReference getSpatialReference() {
    	if (extent != null) {
	        String srs = extent.getSrs();
	        if (srs != null) {
	        	int wkID = LayerExtent.getWkid(srs);
	        	// -1 means the SRS string maps to no WKID, and the method returns null.
	        	if (wkID != -1) {
	        		return SpatialReference.create(wkID);
	        	}
	        }
    	} 
    	return null;
	}

	public void setExtent(LayerExtent ext){
		extent = ext;
	}

	public void setUpdateSequence(String sequence) {
		updateSequence = sequence;
	}
	
	/**
	 * Gets the WMS version of the metadata.
	 * @return the WMS version string.
	 */
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Gets the description of the service.
	 * @return service description.
	 */
	public String getServiceAbstract() {
		return serviceAbstract;
	}

	public void setServiceAbstract(String serviceAbstract) {
		this.serviceAbstract = serviceAbstract;
	}

	/**
	 * Gets the name of the service.
	 * @return the name of the service
	 */
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/**
	 * Gets the title of the service.
	 * @return the title of the service.
	 */
	public String getServiceTitle() {
		return serviceTitle;
	}
	
	public void setServiceTitle(String title) {
		serviceTitle = title;
	}
	
	public List<Layer> getLayers() {
		return layers;
	}
	
	/**
	 * Gets the list of root layers.
	 * @return the list of root layers.
	 */
	public List<Layer> getRootLayers() {
		return rootLayers;
	}

	/**
	 * Sets the root layers. 
	 * @param rootLayers - the list of root layers.
	 */
	public void setRootLayers(List<Layer> rootLayers){
		this.rootLayers = rootLayers;
	}
	
	/**
	 * Gets the list of defined formats.
	 * @return the list of defined formats.
	 */
	public List<String> getFormats(){
		return formats;
	}
	
	/**
    * Finds a layer's extent for the given spatial reference. If the layer has none, its bounding boxes
    * are projected, and then its children are searched recursively.
    * 
    * @param layer - the layer for which the extent is found
    * @param spatialReference - a string representing the spatial reference of the extent.
    * @param srs - the spatial reference that bounding boxes are projected to.
    * @param version - the WMS version.
    * @return - The extent of the layer, or null if none is found.
    */
    public Envelope findLayerEnvelope(Layer layer, String spatialReference, SpatialReference srs, String version) {
   		Envelope longitudeLatitudeEnvelope = null;
   		Envelope mercatorEnvelope = null;
       
       // A null spatial reference or layer gives null.
       if (spatialReference == null) {
   		   return mercatorEnvelope;
   	   }

       if (layer == null) {
    	  return mercatorEnvelope;
       }

       if (layer.getExtents() != null && layer.getExtents().size() > 0) {
           List<LayerExtent> extents = layer.getExtents();
           for (LayerExtent extent : extents) {
               // Only an extent whose SRS equals spatialReference exactly is used. Otherwise the
               // search falls through to the bounding boxes.
               if (spatialReference.equals(extent.getSrs())) {
                   if (LayerExtent.isAxisSwapped(version, spatialReference)) {
                	   return LayerExtent.swapAxes(extent.getEnvelope());
                   } else {
                	   return extent.getEnvelope();
                   }
               }
           }
       }// end extents

       if (layer.getLatLonBoundingBox() != null) {
    	   longitudeLatitudeEnvelope = layer.getLatLonBoundingBox().getEnvelope();
           // The box is taken as 4326 and projected to srs. Unlike a stored extent, no axis swap
           // is applied.
           mercatorEnvelope = (Envelope)GeometryEngine.project(longitudeLatitudeEnvelope, SpatialReference.create(4326), srs);
           return mercatorEnvelope;
       }// end latLonBoundingBox

       if (layer.getBoundingBox() != null) {
    	   longitudeLatitudeEnvelope = layer.getBoundingBox().getEnvelope();
    	   mercatorEnvelope  = (Envelope)GeometryEngine.project(longitudeLatitudeEnvelope, SpatialReference.create(4326), srs);
           return mercatorEnvelope; 
       }// end boundingBox

       // Children are searched only when the layer has no matching extent and no boxes; the first
       // non-null result wins.
       if (layer.getChildren() != null && layer.getChildren().size() > 0) {
           List<Layer> layers = layer.getChildren();
           for (Layer layer2 : layers) {
        	   mercatorEnvelope = findLayerEnvelope(layer2, spatialReference, srs, version);
               if (mercatorEnvelope != null) {
            	   return mercatorEnvelope;
               }
           }
       }// end layers

       return mercatorEnvelope;
   }
 	
	void addLayer(Layer layer) {
		this.layers.add(layer);
	}
	
	void addFormat(String format){
		// Duplicates are kept, in order of arrival.
		formats.add(format);
	}

}
