package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;

/**
 * Callback notified when the status of a geodatabase job is updated.
 */
public interface GeodatabaseStatusCallback extends
    PollingHelper.PollingStatusCallback<GeodatabaseStatusInfo> {
    /**
     * Called with each new status of a polling geodatabase job.
     */
    void statusUpdated(GeodatabaseStatusInfo status);
}
