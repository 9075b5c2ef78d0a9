/*
 * Returns the type-id spinner to its last committed position, or to the first item when none was
 * recorded, when the feature-type warning dialog is left with the back key.
 */
package com.esri.android.map.popup;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ArcGISEditAttributesAdapter$1$2 implements DialogInterface.OnKeyListener
{

    final ArcGISEditAttributesAdapter$1 this$1;

    ArcGISEditAttributesAdapter$1$2(ArcGISEditAttributesAdapter$1 listener) {
        this$1 = listener;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Restore the previous selection when the dialog is left with back
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this$1.selectedPosition == -1) {
                this$1.spinner.setSelection(0);
            } else {
                this$1.spinner.setSelection(this$1.selectedPosition);
            }
        }
        // Returning false leaves the key to the dialog's own handling.
        return false;
    }
}
