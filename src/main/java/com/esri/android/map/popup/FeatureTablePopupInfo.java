/*
 * Popup info that also keeps the FeatureTable its features come from; the info goes to the parent
 * and the table to getTable.
 */
package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.table.FeatureTable;

public class FeatureTablePopupInfo extends ArcGISPopupInfo {

	private FeatureTable featureTable;

	public FeatureTablePopupInfo(PopupInfo popupInfo, FeatureTable popupFeatureTable) {
		super(popupInfo);
		featureTable = popupFeatureTable;
	}

	public FeatureTable getTable() {
		return featureTable;
	}
}
