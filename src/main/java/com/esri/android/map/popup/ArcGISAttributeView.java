/*
 * Shows popup attributes as a vertical stack of child views built by one of two adapters: a
 * read-only one (description or attribute list) or an edit one. The current edit mode picks the
 * adapter. Both adapters share one DataSetObserver, so a data change in either rebuilds the
 * children. Queries about changed attributes and validity go to the edit adapter.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;

import com.esri.core.map.popup.PopupInfo;

import java.util.Map;

/**
 * ArcGIS view for field attributes and service description.
 * Changes display if in edit or read-only mode.
 *
 */
public class ArcGISAttributeView extends LinearLayout implements AttributeView, PopupEditable, PopupRefreshable, PopupValid {

    Popup popup;

    private ArcGISAttributesAdapter readOnlyAdapter;

    private ArcGISAttributesAdapter editAdapter;

    /**
     * Shared by both adapters; every change notification rebuilds the whole child list for the
     * current mode.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override public void onChanged () {
            refresh();
        }
    };

    private boolean editMode = false;

    public ArcGISAttributeView (Context context, Popup popup) {
	super(context);
	this.setOrientation(VERTICAL);
	LayoutParams parms = this.generateDefaultLayoutParams();
	parms.setMargins(0, 10, 0, 10);
	this.setLayoutParams(parms);
        this.popup = popup;
	PopupInfo popupInfo = this.popup.popupInfo;
	// The description adapter is used only when there is a description that is not the literal
	// text "null", in any case. If building it throws, the error is printed and the read-only
	// attributes adapter is used instead.
	if (popupInfo != null && popupInfo.getDescription() != null && !popupInfo.getDescription().equalsIgnoreCase("null")) {
	    try {
		setReadOnlyAdapter(new ArcGISDescriptionAdapter(context, popup));
	    } catch (Exception e) {
		e.printStackTrace();
		setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context, popup));
	    }
	} else {
	    setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context, popup));
	}
	setEditAdapter(new ArcGISEditAttributesAdapter(context, popup));
    }

    public ArcGISAttributesAdapter getReadOnlyAdapter () {
        return readOnlyAdapter;
    }

    /**
     * Moving the observer from the old adapter means a replaced adapter can no longer trigger
     * rebuilds. The view rebuilds only when read-only is the mode on screen.
     */
    public void setReadOnlyAdapter (ArcGISAttributesAdapter readOnlyAdapter) {
        if (this.readOnlyAdapter != null) {
            this.readOnlyAdapter.unregisterDataSetObserver(adapterObserver);
        }
        this.readOnlyAdapter = readOnlyAdapter;
        this.readOnlyAdapter.registerDataSetObserver(adapterObserver);
        if (!editMode) {
            refresh();
        }
    }

    public ArcGISAttributesAdapter getEditAdapter () {
        return editAdapter;
    }

    /**
     * The same swap as for the read-only adapter; the view rebuilds only while in edit mode.
     */
    public void setEditAdapter (ArcGISAttributesAdapter editAdapter) {
        if (this.editAdapter != null) {
            this.editAdapter.unregisterDataSetObserver(adapterObserver);
        }
        this.editAdapter = editAdapter;
        this.editAdapter.registerDataSetObserver(adapterObserver);

        if (editMode) {
            refresh();
        }
    }

    @Override
    public void refresh () {
        // All children are removed and then recreated from the adapter with no convertView, so no
        // views are reused. Null views are skipped.
        removeAllViews();
        ArcGISAttributesAdapter adapter = editMode ? editAdapter : readOnlyAdapter;

        adapter.refresh();

        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, this);
            if (view != null) {
                addView(view);
            }
        }
    }

    @Override
    public void setEditMode (boolean editMode) {
        // Setting the same mode again is a no-op, which avoids a needless rebuild.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            refresh();
        }
    }

    @Override
    public Map<String, Object> getUpdatedAttributes () {
        return editAdapter != null ? editAdapter.getChangedAttributes() : null;
    }

	@Override
	public boolean isAttributesUpdated() {
		// Without an edit adapter, nothing counts as updated.
		return editAdapter != null ? editAdapter.hasChangedAttributes() : false;
	}

	@Override
	public boolean isValid() {
		// Outside edit mode this is always true. In edit mode the cast throws ClassCastException
		// if the edit adapter does not implement PopupValid.
		return editMode && editAdapter != null ? ((PopupValid) editAdapter).isValid() : true;
	}

}
