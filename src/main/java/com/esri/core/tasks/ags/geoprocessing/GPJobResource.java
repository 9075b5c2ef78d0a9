package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The Job Resource represents a Job downloaded from an ArcGIS for Server Geoprocessing Service Task
 * with the job status, input parameters, output parameters and messages.  Its parameters do not
 * store the actual values, just links to the values.
 */
public class GPJobResource {
  /**
   * A Geoprocessing Service Task can execute asynchronously and can be in a variety of states
   * described by these JobState.
   */
  public enum JobStatus {
    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * has been cancelled.
     */
    CANCELLED("esriJobCancelled"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * is cancelling
     */
    CANCELLING("esriJobCancelling"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * is deleted
     */
    DELETED("esriJobDeleted"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * is deleting
     */
    DELETING("esriJobDeleting"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * is executing.
     */
    EXECUTING("esriJobExecuting"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task failed.
     */
    FAILED("esriJobFailed"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * is new.
     */
    NEW_JOB("esriJobNew"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * has been submitted.
     */
    SUBMITTED("esriJobSubmitted"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * has successfully been executed.
     */
    SUCCEEDED("esriJobSucceeded"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * has timed out.
     */
    TIMED_OUT("esriJobTimedOut"),

    /**
     * The JobStatus indicating that the Geoprocessing Service Task
     * is waiting.
     */
    WAITING("esriJobWaiting");

    private String enumValue;

    private JobStatus(String enumValue) {
      this.enumValue = enumValue;
    }

    /**
     * Retrieves the value of the enum
     * @return the enum value
     */
    public final String value() {
      return enumValue;
    }

    /**
     * Retrieves the equivalent JobStatus from the string. May return null if not recognized.
     * @param jobStatus the string to match with a JobStatus
     * @return the matched JobStatus (null if no suitable match was found)
     */
    public static JobStatus fromString(String jobStatus) {
      // Matching is exact and case-sensitive. Null or any unknown string returns null.
      if ("esriJobCancelled".equals(jobStatus)) {
        return CANCELLED;
      } else if ("esriJobCancelling".equals(jobStatus)) {
        return CANCELLING;
      } else if ("esriJobDeleted".equals(jobStatus)) {
        return DELETED;
      } else if ("esriJobDeleting".equals(jobStatus)) {
        return DELETING;
      } else if ("esriJobExecuting".equals(jobStatus)) {
        return EXECUTING;
      } else if ("esriJobFailed".equals(jobStatus)) {
        return FAILED;
      } else if ("esriJobNew".equals(jobStatus)) {
        return NEW_JOB;
      } else if ("esriJobSubmitted".equals(jobStatus)) {
        return SUBMITTED;
      } else if ("esriJobSucceeded".equals(jobStatus)) {
        return SUCCEEDED;
      } else if ("esriJobTimedOut".equals(jobStatus)) {
        return TIMED_OUT;
      } else if ("esriJobWaiting".equals(jobStatus)) {
        return WAITING;
      }
      return null;
    }
  }

  /**
   * Each field stays null unless fromJson finds its key in the response.
   */
  private String jobID;
  private JobStatus jobStatus;
  private GPJobParameter[] outputParameters;
  private GPMessage[] messages;
  private GPJobParameter[] inputParameters;

  /**
   * Retrieves the ID of the job resource
   * @return the ID of the job resource
   */
  public String getJobID() {
    return jobID;
  }

  /**
   * Retrieves the job status from the job resource.
   * @return the job status
   */
  public JobStatus getJobStatus() {
    return jobStatus;
  }

  /**
   * Retrieves an array of input parameters.
   * @return an array of input parameters
   */
  public GPJobParameter[] getInputParameters() {
    return inputParameters;
  }

  /**
   * Retrieves an array of output parameters.
   * @return an array of output parameters.
   */
  public GPJobParameter[] getOutputParameters() {
    return outputParameters;
  }

  /**
   * Retrieves an array of messages from the job resource
   * @return an array of messages
   */
  public GPMessage[] getMessages() {
    return messages;
  }

  /**
   * The parser must start on an object, or an EsriServiceException is thrown. Keys not handled
   * below are skipped with their nested content.
   */
  public static GPJobResource fromJson(JsonParser jp) {
    if (!JsonGeneratorUtil.isObjectStart(jp)) {
      throw new EsriServiceException("Unable to parse the Response for this GPJobResource.");
    }
    GPJobResource status = new GPJobResource();

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String token = jp.getCurrentName();
      // This steps from the field name to its value, so every branch below starts on the value
      // token.
      jp.nextToken();
      // the ID of the job
      if ("jobId".equals(token)) {
        status.jobID = jp.getText();
      }
      // the status of the job
      else if ("jobStatus".equals(token)) {
        // An unrecognized status string leaves jobStatus null.
        status.jobStatus = JobStatus.fromString(jp.getText());
      }
      // the outputs of the job
      else if ("results".equals(token)) {
        // Results given as a nested object
        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
          // The object form maps each parameter name to its value or URL.
          status.outputParameters = GPJobParameter.fromJson(jp);
        } else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          // Each element is an object encoding the Output Parameter coming out of the Task
          ArrayList<GPJobParameter> results = new ArrayList<GPJobParameter>();
          // In the array form, each element is expected to be an object with exactly one field:
          // parameter name mapped to URL.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            // Start Object: Only handle this case
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
              // Name of the object is the same as the Output Parameter Name
              jp.nextToken();
              // Create an instance of the Result class and populate the name of the
              // output parameter and a pointer to the location of where GP Results exist for that
              // output parameter
              GPJobParameter param = new GPJobParameter();
              param.setParamName(jp.getCurrentName());
              // This moves from the field name to the URL value.
              jp.nextToken();
              param.setParamURL(jp.getText());

              // This steps onto the element's END_OBJECT. An element with more than one field
              // would leave the parser misaligned.
              jp.nextToken(); // End of the sub object

              results.add(param);
            } else {
              // if unrecognized, skip
              jp.skipChildren();
            }
          }
          // An empty array gives an empty output array, not null.
          status.outputParameters = results.toArray(new GPJobParameter[0]);
        }
      } else if ("inputs".equals(token)) {
        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
          status.inputParameters = GPJobParameter.fromJson(jp);
        } else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            status.inputParameters = GPJobParameter.fromJson(jp);
          }
        }
      } // the messages during job execution
      else if ("messages".equals(token)) {
        // Messages are read only from an array. Any other form is skipped and messages stays null.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          ArrayList<GPMessage> messages = new ArrayList<GPMessage>();
          GPMessage tmpMsg;
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            tmpMsg = GPMessage.fromJson(jp);
            messages.add(tmpMsg);
          }
          status.messages = messages.toArray(new GPMessage[0]);
        } else {
          jp.skipChildren();
        }
      } else {
        jp.skipChildren();
      }
    }
    return status;
  }
}
