package com.esri.core.renderer;

/**
 * Implementations return a complete JSON object string, as StretchRenderer.toJson does.
 */
public interface RasterRenderer {
    
    /**
     * Returns the server JSON representation of this object.
     * 
     * @return The JSON representation of this object understood by the server.
     */
    String toJson();

}
