package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.BaseXmlHandler;

import java.io.Serializable;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * SAX handler that builds a WmsCapabilities from a capabilities document. One instance serves one
 * parse. startDocument replaces the result, but the element and layer stacks are never cleared.
 */
public class WmsCapabilitiesHandler extends BaseXmlHandler {
    private static final long serialVersionUID = 1;
    
    private WmsCapabilities capabilities;
    /**
     * Names of the open WMS-namespace elements, innermost last. Both startElement and endElement
     * apply the same namespace test, so pushes and pops stay in step.
     */
    private Stack<String> elementStack;
    private Stack<Layer> layerStack;
    /**
     * Count of open Layer elements. Only a Layer opened at depth 0 joins the top-level list;
     * nested layers are reached through their parent's children.
     */
    private int layerDepth;
    /**
     * Non-null only while a Format element outside any layer is open. Meanwhile, every WMS element
     * that starts is reported by name as a format.
     */
    private FormatListener formatListener;
    /**
     * Text gathered since the last WMS element started.
     */
    private StringBuilder text;

    public static final String NS_WMS 		= "http://www.opengis.net/wms";
    public static final String NS_XLINK 	= "http://www.w3.org/1999/xlink";
    
    public WmsCapabilitiesHandler() {
        super();
        capabilities = null;
        elementStack = new Stack<String>();
        layerStack   = new Stack<Layer>();
        layerDepth   = 0;
        formatListener = null;
        text = new StringBuilder();
    }
    
    public WmsCapabilities getCapabilities() {
        return capabilities;
    }
    
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes attributes) {
        super.startElement(namespaceURI, localName, qName, attributes);

        if (isWmsNamespace(namespaceURI)) {
            String name = getElementName(namespaceURI, localName, qName);
            elementStack.push(name);
            text.setLength(0);
            
            /* Layer elements are tracked on their own stack; every element inside a layer
             * is passed on to that layer.
             */
            if ("Layer".equals(name)) {
                // The layer is attached to its parent before it is pushed, while the parent is
                // still on top of the stack.
                Layer layer = new Layer();
                if (!layerStack.isEmpty()) {
                    Layer parent = layerStack.lastElement();
                    parent.addChild(layer);
                }
                layerStack.push(layer);
                if (0 == layerDepth) {
                    this.capabilities.addLayer(layer);
        	    } 
                layerDepth++;
            } else if (!layerStack.isEmpty()) {
            	// Inside a layer, every element, including Format and OnlineResource, goes to the
            	// innermost layer. The service-level branches below therefore only see elements
            	// outside layers.
            	Layer lastLayer = layerStack.lastElement();
                lastLayer.startElement(name, attributes);
            } else if ("WMS_Capabilities".equals(name))  { 
                readVersion(attributes);
            } else if ("WMT_MS_Capabilities".equals(name))  {
                readVersion(attributes);
            } else if ("OnlineResource".equals(name)) {
                readOnlineResource(attributes);
            } else if ("Get".equals(name)) {
                readGetUrl(attributes);
            } else if ("Format".equals(name)) {
            	// Names are checked before the listener, so an OnlineResource or Get inside Format
            	// is read as such and is not taken as a format.
            	formatListener = new FormatListener();
            } else if (formatListener != null){
            	formatListener.onFormat(name);
            }
        	
        }
    }

    @Override
    public void startDocument() {
        // Created here rather than in the constructor, so each parse starts from an empty result.
        // The other callbacks assume it exists.
        capabilities = new WmsCapabilities();
        
    }
    
    @Override
    public void endDocument() {
        // Set the global extent; the last top-level layer is taken as the root layer.
    	List<Layer> list = capabilities.getLayers();
    	// The last top-level layer is treated as the root; without any Layer there is nothing to
    	// do. The global search below may fall back to the root's children.
    	if (list.isEmpty()) {
    		return;
    	}
    	Layer root = list.get(list.size() - 1);

        // Find the global extent from this layer's extents. 
        LayerExtent e = findLayerExtent(root.getSpatialReferences(), root, true, capabilities.getVersion());
        capabilities.setExtent(e);

        // Inherit layer-level properties from their parents.
        inheritLayerProperties(root);
    }
    
    /*
     * Inherit the subset of inheritable Layer properties from the top-down.
     */
    private void inheritLayerProperties(Layer root) {
        // Every descendant is matched against the root's spatial references. Without any, there is
        // nothing to inherit.
        if (root == null || root.getSpatialReferences() == null || root.getSpatialReferences().size() == 0) {
            return;
        }

        // Depth-first walk with an explicit stack. Children come off last-first, which is harmless
        // because each layer is handled on its own.
        Stack<Layer> stack = new Stack<Layer>();
        stack.push(root);
        
        while (!stack.isEmpty()) {
            Layer current = stack.pop();
            // Find an extent for the root's spatial references.
            LayerExtent e = findLayerExtent(root.getSpatialReferences(), current, false, capabilities.getVersion());
            // findGlobal is false here, so a group layer without its own extents or boxes gets no
            // extent from its children.
            if (e != null) {
                String spatialReference = e.getSrs();
                if (spatialReference != null) {
                    // -1 means the SRS string maps to no WKID, and the layer keeps its current
                    // spatial reference.
                    int wkid = LayerExtent.getWkid(spatialReference); 
                    if (wkid != -1) {
                        current.setSpatialReference(SpatialReference.create(wkid));
                    }
                    
                    // Inherit the extent also.
                    if (LayerExtent.isAxisSwapped(capabilities.getVersion(), spatialReference)) {
                    	current.setExtent(LayerExtent.swapAxes(e.getEnvelope()));
                    } else {
                        current.setExtent(e.getEnvelope());
                    }
                }
            }//not null
        
            // Add children layers to the stack.
            if (current.getChildren() != null && current.getChildren().size() > 0) {
                for (Layer child : current.getChildren()) {
                    stack.push(child);
                }
            }// not null
        }//while
        
    }

    /*
     * Returns a valid LayerExtent object for the layer.
     */
     LayerExtent findLayerExtent(List<String> spatialReferences, Layer layer, boolean findGlobal, String Version) {
        // A null or empty list gives null. endDocument then stores a null global extent.
        if (spatialReferences == null || spatialReferences.size() <= 0) {
            return null;
        }

        LayerExtent e = null;
        // Check if the global extent is required. 
        if (spatialReferences.contains(LayerExtent.WEB_MERCATOR) ||
            spatialReferences.contains(LayerExtent.WEB_MERCATOR_ALT)) {
            // If the layer has extents, use them.
            List<LayerExtent> extents = layer.getExtents();
            // A Web Mercator extent is preferred; otherwise the first listed extent is returned,
            // whatever its SRS.
            if (extents != null && extents.size() > 0) {
                // Prefer web mercator projection. Otherwise take the first extent.
                for (LayerExtent e0 : extents) {
                    if (e0.getSrs().equals(LayerExtent.WEB_MERCATOR) ||
                        e0.getSrs().equals(LayerExtent.WEB_MERCATOR_ALT)) {
                        return e0;
                    }
                }
                return extents.get(0);
            }
            // If not specified use the latitude / longitude bounding box and project.
            else if (layer.getLatLonBoundingBox() != null) {
                e = new LayerExtent();
                String sr   = spatialReferences.contains(LayerExtent.WEB_MERCATOR) ? LayerExtent.WEB_MERCATOR : LayerExtent.WEB_MERCATOR_ALT;
                Envelope ext = layer.getLatLonBoundingBox().getEnvelope();
                // The box is read as longitude/latitude (4326) and projected to Web Mercator
                // (102100). For example, longitude 180 becomes x ≈ 20037508.34.
                ext = (Envelope)GeometryEngine.project(ext, SpatialReference.create(4326), SpatialReference.create(102100));
                e.setSrs(sr);
                e.setEnvelope(ext);
            }
            // If not specified use the general bounding box and project.
            else if (layer.getBoundingBox() != null) {
                e = new LayerExtent();
                String sr   = spatialReferences.contains(LayerExtent.WEB_MERCATOR) ? LayerExtent.WEB_MERCATOR : LayerExtent.WEB_MERCATOR_ALT;
                Envelope ext = layer.getBoundingBox().getEnvelope();
                // The general BoundingBox is likewise assumed to be in 4326 before projecting.
                ext = (Envelope)GeometryEngine.project(ext, SpatialReference.create(4326), SpatialReference.create(102100));
                e.setSrs(sr);
                e.setEnvelope(ext);
            }
            // If the layer is a group, try to get extents from its children.
            else if (findGlobal) {
                // Only the global search recurses, and the first child that yields an extent wins.
                if (layer.getChildren() != null && layer.getChildren().size() > 0) {
                    for (int i = 0; i < layer.getChildren().size(); i++) {
                        e = findLayerExtent(spatialReferences, layer.getChildren().get(i), true, Version);
                        if (e != null) {
                            return e;
                        }
                    }
                }
            }
        }
        // A non-global extent is required.
        else {
            // Take the layer's first extent.
            List<LayerExtent> extents = layer.getExtents();
            if (extents != null && extents.size() > 0) {
                // Here the first extent is taken whatever its SRS, and it is not checked against
                // spatialReferences.
                e = extents.get(0);
            }// get the bounding box from the LatLonBoundingBox element
            else if (layer.getLatLonBoundingBox() != null) {
            	Envelope ext = null;
                // A box only gives an extent when a geographic SRS is listed. Otherwise e stays
                // null, and the BoundingBox branch below is not tried.
                if (spatialReferences.contains(LayerExtent.GEOGRAPHIC) ||
                    spatialReferences.contains(LayerExtent.GEOGRAPHIC_AXIS_SWAPPED)) {
                    e = new LayerExtent();
                    String sr   = spatialReferences.contains(LayerExtent.GEOGRAPHIC) ? LayerExtent.GEOGRAPHIC : LayerExtent.GEOGRAPHIC_AXIS_SWAPPED;
                    // For version 1.3.0 the axes are swapped unless GEOGRAPHIC is listed.
                    if (!spatialReferences.contains(LayerExtent.GEOGRAPHIC) && Version.equals("1.3.0")) {
                    	// Under 1.3.0, when only the axis-swapped geographic code is listed, the
                    	// box is flipped to match that axis order.
                    	ext = LayerExtent.swapAxes(layer.getLatLonBoundingBox().getEnvelope());
                    } else {
                    	ext = layer.getLatLonBoundingBox().getEnvelope();
                    }
                    e.setSrs(sr);
                    e.setEnvelope(ext);
                }
            }// get the bounding box from the BoundingBox element
            else if (layer.getBoundingBox() != null) {
            	Envelope ext = null;
                if (spatialReferences.contains(LayerExtent.GEOGRAPHIC) ||
                    spatialReferences.contains(LayerExtent.GEOGRAPHIC_AXIS_SWAPPED)) {
                    e = new LayerExtent();
                    String sr   = spatialReferences.contains(LayerExtent.GEOGRAPHIC) ? LayerExtent.GEOGRAPHIC : LayerExtent.GEOGRAPHIC_AXIS_SWAPPED;
                    // For version 1.3.0 the axes are swapped unless GEOGRAPHIC is listed.
                    if (!spatialReferences.contains(LayerExtent.GEOGRAPHIC) && Version.equals("1.3.0")) {
                    	ext = LayerExtent.swapAxes(layer.getBoundingBox().getEnvelope());
                    }
                    else{
                    	ext = layer.getBoundingBox().getEnvelope();
                    }
                    e.setSrs(sr);
                    e.setEnvelope(ext);
                }
            }
            // If the layer is a group, try to get extents from its children.
            else if (findGlobal) {
                if (layer.getChildren() != null && layer.getChildren().size() > 0) {
                    for (int i = 0; i < layer.getChildren().size(); i++) {
                        e = findLayerExtent(spatialReferences, layer.getChildren().get(i), true, Version);
                        if (e != null) {
                            return e;
                        }
                    }
                }
            }
        }//not global

        return e;
    }
     
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        super.endElement(namespaceURI, localName, qName);

        if (isWmsNamespace(namespaceURI)) {
            // Pops what the matching startElement pushed; the namespace test must stay identical
            // in both.
            String localname = elementStack.pop();
            
            if ("Layer".equals(localname)) {
                layerStack.pop();
                layerDepth--;
            } else if (!layerStack.isEmpty()) {
                Layer last = layerStack.lastElement();
                last.endElement(localname);
            } else if ("Format".equals(localname)) {
            	// Ends the format collection begun when Format opened.
            	addFormat(text.toString().trim());
            	formatListener = null;
            }
        }
            
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);
        
        // Whitespace between elements trims to empty and is dropped by the length checks below.
        // SAX may split one text node over several calls, so the pieces are gathered and the
        // whole text so far is handled each time.
        text.append(ch, start, length);
        String data = text.toString().trim();
   
        if (layerStack.isEmpty()) {
            if (!elementStack.isEmpty()) {
                String elementName = elementStack.lastElement();
                if (elementName.equals("Format")) {
                	// Added when the element ends, once its text is complete.
                    
                } else if (elementName.equals("Name")) {
                    readServiceName(data);
                } else if (elementName.equals("Title")) {
                    readServiceTitle(data);
                } else if (elementName.equals("Abstract")) {
                	readServiceAbstract(data);
                }
            }
        }
        else {
            Layer currentLayer = layerStack.lastElement();
            // The layer receives the raw, untrimmed characters.
            currentLayer.characters(ch, start, length);
        }
    }

    private boolean isWmsNamespace(String namespace) {
    	// xlink elements are tracked too, so their names also appear on elementStack.
    	return NS_WMS.equals(namespace) || "".equals(namespace) || NS_XLINK.equals(namespace); // the empty namespace also accepts documents without namespaces
    }
    
    void addFormat(String format){
    	if(format!=null && format.length()>0){
    		boolean validParent = false;
        	// Check if this Format is a child of GetMap.
            if (elementStack.contains("GetMap") || elementStack.contains("Map")) {
                validParent = true;
            }
            
            if(validParent){
            	capabilities.addFormat(format);
            }
    	}
    }
    
    private void readServiceName(String name) {
        if (name != null && name.length() > 0) {
            boolean validParent = false;

            // Check if this Name is a child of Service.
            if (elementStack.contains("Service")) {
                validParent = true;
            }
            
            if (validParent) {
                capabilities.setServiceName(name);
            }
        }
    }
    
    private void readServiceTitle(String title) {
        if (title != null && title.length() > 0) {
            boolean validParent = false;

            // Check if this Title is a child of Service.
            if (elementStack.contains("Service")) {
                validParent = true;
            }
            
            if (validParent) {
                capabilities.setServiceTitle(title);
            }
        }        
    }

    private void readServiceAbstract(String abs) {
    	
    	if (abs != null && abs.length() > 0) {
    		boolean validParent = false;

            // Check if the Abstract is a child of Service.
            if (elementStack.contains("Service")) {
                validParent = true;
            }
            
            if (validParent) {
            	capabilities.setServiceAbstract(abs);
            }
        }
    	
    }
    
    private void readVersion(Attributes attributes) {
        // Only the first value, version, is stored.
        String[] values = getAttributeValues(attributes, "version", "updateSequence");
        
        // A missing or blank version attribute leaves the version unchanged.
        if (values[0] != null && values[0].trim().length() > 0) {
            capabilities.setVersion(values[0]);
        }
        
    }
    
    private void readOnlineResource(Attributes attributes) {
        // The prefixed attribute is tried first, then the bare name.
        String url = getAttributeValue(attributes, "xlink:href");
        if (url == null) {
            url = getAttributeValue(attributes, "href");
        }
        if (url == null || url.trim().length() <= 0) {
            return;
        }
    
        url = url.trim();
        boolean validParent = false;

        // Check if this onlineResource is a child of GetMap.
        if (elementStack.contains("GetMap") || elementStack.contains("Map")) {
            validParent = true;
        }
    
        if (validParent) {
            capabilities.setUpdateSequence(url);
        }
    }
    
    private void readGetUrl(Attributes attributes) {
        String url = getAttributeValue(attributes, "onlineResource");
        if (url == null || url.trim().length() <= 0) {
            return;
        }
    
        url = url.trim();
        boolean validParent = false;

        // Check if this onlineResource is a child of GetMap.
        if (elementStack.contains("GetMap") || elementStack.contains("Map")) {
            validParent = true;
        }
    
        if (validParent) {
            capabilities.setUpdateSequence(url);
        }    	
    }
        
    /**
     * An inner class, so onFormat reaches the handler's addFormat and its element stack.
     */
    class FormatListener implements Serializable{

		private static final long serialVersionUID = 1L;
		
        public void onFormat(String data) {	
        	addFormat(data);
        }

    }

}
