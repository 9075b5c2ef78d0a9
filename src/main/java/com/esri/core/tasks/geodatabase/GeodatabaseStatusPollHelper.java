/*
 * Adapts GeodatabaseStatusInfo to PollingHelper's status callback by fetching a status from a URL,
 * reading its Status, and deciding which states end polling.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.geodatabase.GeodatabaseStatusTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status;

final class GeodatabaseStatusPollHelper implements PollingHelper.StatusCallback<GeodatabaseStatusInfo, Status> {

    @Override
    public GeodatabaseStatusInfo determineFailedStatus(Exception exception) {
      return new GeodatabaseStatusInfo(exception);
    }

    @Override
    public Status getStatus(GeodatabaseStatusInfo status) {
      return status.getStatus();
    }

    @Override
    public boolean isComplete(Status status){
      // Only these four states are terminal, and any other, including null from an unknown status
      // string, keeps polling.
      return Status.COMPLETED.equals(status) 
          || Status.COMPLETED_WITH_ERRORS.equals(status) 
          || Status.FAILED.equals(status)
          || Status.EXCEPTION.equals(status);
    }

    @Override
    public GeodatabaseStatusInfo getStatusObject(String url,
    		UserCredentials user) {
		// A null URL skips the request and yields a FAILED status, which isComplete treats as
		// terminal.
		return url!=null?new GeodatabaseStatusTask(url, user).execute():new GeodatabaseStatusInfo(url);
    }
  }
