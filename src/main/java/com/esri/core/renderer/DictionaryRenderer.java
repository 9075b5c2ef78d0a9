/*
 * Exposes label visibility, label scale range and symbol scale factor, each read or set through
 * native calls on a handle. With no handle above zero, the getters return NaN or true and the
 * setters do nothing.
 */
package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.Symbol;

public class DictionaryRenderer implements Renderer {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "dictionary";
    /**
     * Transient, so a deserialized copy has a handle of 0 and takes the fallback paths.
     */
    private transient long handle = 0;

    private DictionaryRenderer(Long dictionaryHandle) {
        super();
        this.handle = dictionaryHandle;
    }

    public double getSymbolScaleFactor() {
        return handle > 0 ? nativeGetSymbolScaleFactor(handle) : Double.NaN;
    }

    public boolean isLabelsVisible() {
        return handle > 0 ? nativeGetLabelsVisible(handle) : true;
    }

    public void setLabelsVisible(boolean value) {
        if (handle > 0) {
            nativeSetLabelsVisible(handle, value);
        }
    }

    public double getMinLabelScale() {
        return handle > 0 ? nativeGetLabelMinScale(handle) : Double.NaN;
    }

    public void setMinLabelScale(double minScale) {
        if (handle > 0) {
            nativeSetLabelMinScale(handle, minScale);
        }
    }

    public double getMaxLabelScale() {
        return handle > 0 ? nativeGetLabelMaxScale(handle) : Double.NaN;
    }

    public void setMaxLabelScale(double maxScale) {
        if (handle > 0) {
            nativeSetLabelMaxScale(handle, maxScale);
        }
    }
    

    @Override
    public String toJson() {
        // Has no JSON form; callers get null.
        return null;
    }

    @Deprecated
    public Symbol getSymbol(Graphic g) {
        return this.getSymbol((Feature) g);
    }

    @Override
    public Symbol getSymbol(Feature g) {
        // Returns a new empty MultiLayerSymbol for every feature, whatever its attributes.
        return new MultiLayerSymbol();
    }

    private native boolean nativeGetLabelsVisible(long handle);

    private native void nativeSetLabelsVisible(long handle, boolean value);

    private native double nativeGetLabelMinScale(long handle);

    private native void nativeSetLabelMaxScale(long handle, double scale);

    private native double nativeGetLabelMaxScale(long handle);

    private native void nativeSetLabelMinScale(long handle, double scale);

    private native double nativeGetSymbolScaleFactor(long handle);

}
