/*
 * Treats a list of Function objects as one raster source; the list set through setFunctions is
 * stored as given, its last function supplies the id, and dispose, also run on finalization,
 * disposes each non-null function in it.
 */
package com.esri.core.raster;

import com.esri.core.analysis.Function;

import java.util.LinkedList;

public class FunctionRasterSource extends RasterSource {

    private static final long serialVersionUID = 1L;
    private LinkedList<Function> functions;

    public FunctionRasterSource() {
    }

    public LinkedList<Function> getFunctions() {
        return functions;
    }

    public void setFunctions(LinkedList<Function> functions) {
        this.functions = functions;
    }

    @Override
    public long getId() {
        if (functions == null || functions.isEmpty())
            return 0;

        // The id comes only from the last entry, so a null last entry gives 0, as a null or empty
        // list does.
        Function f = functions.getLast();

        return f == null ? 0 : f.getId();
    }

    @Override
    public void dispose() {
        if (functions == null || functions.isEmpty())
            return;

        for (Function f : functions) {
            if (f == null)
                continue;

            f.dispose();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }
}
