/*
 * Listens to a field's spinner in the edit popup and writes the chosen value into the adapter's
 * mAttributes map. For an ordinary field, the value is stored and the popup listener is told of
 * the change. For the type-id field, the listener finds the feature type and its same-named
 * template, then asks applyFeatureType in JUST_CHECK mode whether a warning is needed. It then
 * either applies the type at once or shows a dialog whose buttons ($1$1) and back key ($1$2)
 * finish or undo the change. selectedPosition is the committed position that all three listeners
 * share.
 */
package com.esri.android.map.popup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;

class ArcGISEditAttributesAdapter$1 implements android.widget.AdapterView.OnItemSelectedListener
{

    final Spinner spinner;
    final String fieldName;
    final ArcGISPopupInfo popupInfo;
    int selectedPosition;
    final ArcGISEditAttributesAdapter adapter;
    private boolean skipInitialSelection;

    ArcGISEditAttributesAdapter$1(ArcGISEditAttributesAdapter editAdapter, Spinner fieldSpinner, ArcGISPopupInfo info, String name) {
        super();
        adapter = editAdapter;
        spinner = fieldSpinner;
        popupInfo = info;
        fieldName = name;
        // Starts from the spinner's current position; with skipInitialSelection set, the first
        // onItemSelected call only records a position, so setting up the spinner does not count as
        // an edit.
        selectedPosition = spinner.getSelectedItemPosition();
        skipInitialSelection = true;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (skipInitialSelection) { // If have never received a selection, ignore the first selection
            selectedPosition = position;
            skipInitialSelection = false;
            } else // If user actually chose a new value, update
            if (selectedPosition != position) {
                // Only the type-id field takes the type-change path; a null popupInfo always
                // counts as an ordinary field.
                if(popupInfo == null || !fieldName.equals(popupInfo.getTypeIdField())) {
                    adapter.setRequiredState(spinner, false);
                    selectedPosition = position;
                    // Stores the spinner adapter's item itself, for example a coded value object,
                    // not the displayed text.
                    adapter.mAttributes.put(fieldName, spinner.getAdapter().getItem(position));
                    if (adapter.mPopup.getPopupListener() != null) {
                        adapter.mPopup.getPopupListener().onPopupModified();
                    }
                }else {
                    Object item = spinner.getAdapter().getItem(position);
                    String selected = (String)item;
                    FeatureType type = popupInfo.getType(selected);
                    // A one-element array passes the matching template to the dialog handler; the
                    // match compares names ignoring case, and the slot stays null if no template
                    // is named like the type.
                    FeatureTemplate templates[] = new FeatureTemplate[1];
                    boolean showWarning = false;
                    if (type != null) {
                        // Use the template named like the type
                        for (FeatureTemplate template : type.getTemplates()) {
                            if (template.getName().equalsIgnoreCase(type.getName())) {
                                templates[0] = template;
                                break;
                            }
                        }

                        // Without a matching template, no check is run and showWarning stays
                        // false, so the change goes straight to the else branch below.
                        if (templates[0] != null) {
                        showWarning = adapter.applyFeatureType(templates[0], type, popupInfo, item, ArcGISEditAttributesAdapter.UPDATE_TYPE.JUST_CHECK);
                        }
                    }

                    DialogInterface.OnClickListener onClickListener = new ArcGISEditAttributesAdapter$1$1(this, position, templates, type, item);
                    if (showWarning == true) {
                        AlertDialog dialog = (new AlertDialog.Builder(adapter.mContext)).setTitle(Popup.getPopupString("ags_changing_feature_type", "Changing Feature Type", adapter.mContext)).setMessage(Popup.getPopupString("ags_apply_feature_type_change", "You are changing the feature type. Would you like to keep your current values (where possible) or reset to defaults?", adapter.mContext)).setPositiveButton(Popup.getPopupString("ags_current_values", "Keep Current Values", adapter.mContext), onClickListener).setNeutralButton(Popup.getPopupString("ags_default_values", "Reset to Default Values", adapter.mContext), onClickListener).setNegativeButton(Popup.getPopupString("ags_cancel", "Cancel", adapter.mContext), onClickListener).show();
                        // Touching outside cannot dismiss the dialog, so it ends only through a
                        // button or the back key; both either commit or restore the spinner.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setOnKeyListener(new ArcGISEditAttributesAdapter$1$2(this));
                    }else {
                        // With nothing to warn about, the change is committed at once in the same
                        // mode as the dialog's reset-to-defaults choice.
                        selectedPosition = position;
                        adapter.applyFeatureType(templates[0], type, popupInfo, item, ArcGISEditAttributesAdapter.UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES);
                    }
                }
            }
        }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
