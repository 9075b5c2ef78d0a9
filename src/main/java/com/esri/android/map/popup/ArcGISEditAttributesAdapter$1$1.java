/*
 * Handles the three buttons of the warning dialog shown when the type-id spinner picks a new
 * feature type. The neutral and positive buttons both commit the new position to the shared
 * selectedPosition and call applyFeatureType, differing only in the update mode; the negative
 * button returns the spinner to the last committed position.
 */
package com.esri.android.map.popup;

import android.content.DialogInterface;

import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;

class ArcGISEditAttributesAdapter$1$1 implements android.content.DialogInterface.OnClickListener
{

    final Object item;
    final FeatureType type;
    final FeatureTemplate templates[];
    final int position;
    final ArcGISEditAttributesAdapter$1 this$1;

    /**
     * The dialog is shown only after a JUST_CHECK call, which runs only when templates[0] was
     * found, so templates[0] is set whenever onClick runs.
     */
    ArcGISEditAttributesAdapter$1$1(ArcGISEditAttributesAdapter$1 listener, int selected, FeatureTemplate featureTemplates[], FeatureType featuretype, Object obj) {
        this$1 = listener;
        position = selected;
        templates = featureTemplates;
        type = featuretype;
        item = obj;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
        // Neutral button: reset to default values
        case -3 :
            this$1.adapter.setRequiredState(this$1.spinner, false);
            this$1.selectedPosition = position;
            this$1.adapter.applyFeatureType(templates[0], type, this$1.popupInfo, item,
                    ArcGISEditAttributesAdapter.UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES);
            break;

        // Negative button: cancel and restore the previous selection
        case -2 :
            // A value of -1 means no position was ever recorded, so the first item is used;
            // because the restored position equals selectedPosition, the spinner's resulting
            // callback skips its change branch.
            if (this$1.selectedPosition == -1) {
                this$1.selectedPosition = 0;
            }
            this$1.spinner.setSelection(this$1.selectedPosition);
            break;

        // Positive button: keep the current values
        case -1 :
            this$1.adapter.setRequiredState(this$1.spinner, false);
            this$1.selectedPosition = position;
            this$1.adapter.applyFeatureType(templates[0], type, this$1.popupInfo, item,
                    ArcGISEditAttributesAdapter.UPDATE_TYPE.UPDATE_SUBTYPE);
            break;
        }
    }
}
