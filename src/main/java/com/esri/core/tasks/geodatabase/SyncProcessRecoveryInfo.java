/*
 * Keeps a record of how far a geodatabase sync has progressed and mirrors it to a JSON file after
 * every state change. The constructor reloads the record from that file when it exists, so a new
 * instance picks up the last saved step; otherwise it creates the file's parent directory. Each
 * setter updates fields and then calls updateFile, which serializes all seven fields through
 * toJson and overwrites the file; fromJson is the matching reader. cleanupRecoveryInfo deletes the
 * files in the record file's directory and then the directory itself.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class SyncProcessRecoveryInfo
{
  private String _uploadId;

  private String _clientDeltaPath;

  private boolean _createdClientDelta;

  private boolean _uploadedClientDelta;

  private boolean _acknowledgedUpload;

  private boolean _syncComplete;

  private String _syncStatusUrl;

  /**
   * Where the record is saved; when null, the constructor loads nothing and updateFile returns
   * without writing.
   */
  private File _recoveredStatusFile;

  private static final String UPLOAD_ID_FIELD = "uploadId";
  private static final String CLIENT_DELTA_PATH_FIELD = "clientDeltaPath";
  private static final String CREATED_CLIENT_DELTA_FIELD = "createdClientDelta";
  private static final String UPLOADED_CLIENT_DELTA_FIELD = "uploadedClientDelta";
  private static final String ACKNOWLEDGED_UPLOAD_FIELD = "acknowledgedUpload";
  private static final String SYNC_COMPLETE_FIELD = "syncComplete";
  private static final String SYNC_STATUS_URL_FIELD = "syncStatusUrl";

  /**
   * Marker upload id: setUploadClientDeltaDone stores it but does not set the created or uploaded
   * flags for it.
   */
  static final String UPLOAD_FAILED = "Upload Failed";

  public SyncProcessRecoveryInfo(File recoveryFile) throws IOException
  {
    _recoveredStatusFile = recoveryFile;

    // With no file there is nothing to load, so all flags stay false and all strings null.
    if (recoveryFile == null)
      return;

    // An existing file holds a saved record, which fromJson copies into the fields.
    if (recoveryFile.exists())
    {
      FileInputStream fis = new FileInputStream(recoveryFile);

      // Create the parser.
      JsonParser jp = JsonGeneratorUtil.createParser(fis);

      // Restore the recovery state from the file.
      fromJson(jp);

      fis.close();
    }
    else
    {
      // A new record gets its directory now so the first updateFile call can open the file for
      // writing.
      File dir = recoveryFile.getParentFile();
      if (!dir.exists())
        dir.mkdirs();
    }

  }

  /**
   * A null id or the UPLOAD_FAILED marker is still saved as the upload id, but only a real id sets
   * both the created and uploaded flags.
   */
  public void setUploadClientDeltaDone(String uploadId)
  {
    _uploadId = uploadId;
    if ((uploadId != null) && !uploadId.equals(UPLOAD_FAILED))
    {
      _createdClientDelta = true;
      _uploadedClientDelta = true;
    }

    updateFile();
  }

  public boolean createdClientDelta()
  {
    return _createdClientDelta;
  }

  /**
   * Records the delta's path and marks it created; the uploaded flag is left as it was.
   */
  public void setCreatedClientDelta(String clientDeltaPath)
  {
    _clientDeltaPath = clientDeltaPath;
    _createdClientDelta = true;

    updateFile();
  }

  public String getClientDeltaPath()
  {
    return _clientDeltaPath;
  }

  public boolean uploadClientDeltaDone()
  {
    return _uploadedClientDelta;
  }

  public String getUploadId()
  {
    return _uploadId;
  }

  public boolean acknowledgedUpload()
  {
    return _acknowledgedUpload;
  }

  public void setAcknowledgedUpdload()
  {
    _acknowledgedUpload = true;

    updateFile();
  }

  public boolean syncComplete()
  {
    return _syncComplete;
  }

  /**
   * Marks the sync finished and keeps its status URL; setSyncFailed clears both again.
   */
  public void setSyncComplete(String statusUrl)
  {
    _syncComplete = true;
    _syncStatusUrl = statusUrl;

    updateFile();
  }

  public void setSyncFailed()
  {
    _syncComplete = false;
    _syncStatusUrl = null;

    updateFile();
  }

  public String getSyncStatusUrl()
  {
    return _syncStatusUrl;
  }

  public void cleanupRecoveryInfo()
  {
    File root = _recoveredStatusFile.getParentFile();

    if (root != null && root.exists())
    {
      // If the current thread has been interrupted, nothing is deleted and the record stays on
      // disk.
      if (!Thread.currentThread().isInterrupted())
      {
        // Only direct children are deleted; root.delete succeeds only if the directory is empty
        // afterwards.
        File[] children = root.listFiles();
        if (children != null)
        {
          for (File file : children)
          {
            file.delete();
          }
        }

        root.delete();
      }
    }
  }

  /**
   * Rewrites the whole file from the current state, since PrintStream truncates it first, so it
   * holds one JSON object. Write errors are printed and otherwise ignored, leaving the fields
   * ahead of the file.
   */
  private void updateFile()
  {
    if (_recoveredStatusFile == null)
      return;

    PrintStream ps = null;
    try
    {
      ps = new PrintStream(_recoveredStatusFile);

      ps.print(toJson());
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (ps != null)
        ps.close();
    }
  }

  /**
   * Each loop pass takes a field name, advances to its value and assigns the matching field.
   * Fields absent from the file keep their current values, and unknown names have their value
   * skipped, including any nested object or array.
   */
  private void fromJson(JsonParser parser) throws JsonParseException
  {
    if (JsonGeneratorUtil.isObjectStart(parser))
    {
      while (parser.nextToken() != JsonToken.END_OBJECT)
      {
        String name = parser.getCurrentName();
        parser.nextToken();
        if (name.equals(UPLOAD_ID_FIELD))
        {
          _uploadId = parser.getText();
        }
        else if (name.equals(CLIENT_DELTA_PATH_FIELD))
        {
          _clientDeltaPath = parser.getText();
        }
        else if (name.equals(CREATED_CLIENT_DELTA_FIELD))
        {
          _createdClientDelta = parser.getBooleanValue();
        }
        else if (name.equals(UPLOADED_CLIENT_DELTA_FIELD))
        {
          _uploadedClientDelta = parser.getBooleanValue();
        }
        else if (name.equals(ACKNOWLEDGED_UPLOAD_FIELD))
        {
          _acknowledgedUpload = parser.getBooleanValue();
        }
        else if (name.equals(SYNC_COMPLETE_FIELD))
        {
          _syncComplete = parser.getBooleanValue();
        }
        else if (name.equals(SYNC_STATUS_URL_FIELD))
        {
          _syncStatusUrl = parser.getText();
        }
        else
        {
          parser.skipChildren();
        }
      }
    }
  }

  /**
   * Writes all seven fields in one object, booleans included even when false, so fromJson can
   * restore every flag.
   */
  private String toJson()
  {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonGeneratorUtil.createGenerator(writer);
    generator.writeStartObject();

    {
      generator.writeStringField(UPLOAD_ID_FIELD, _uploadId);

      generator.writeStringField(CLIENT_DELTA_PATH_FIELD, _clientDeltaPath);

      generator.writeBooleanField(CREATED_CLIENT_DELTA_FIELD, _createdClientDelta);

      generator.writeBooleanField(UPLOADED_CLIENT_DELTA_FIELD, _uploadedClientDelta);

      generator.writeBooleanField(ACKNOWLEDGED_UPLOAD_FIELD, _acknowledgedUpload);

      generator.writeBooleanField(SYNC_COMPLETE_FIELD, _syncComplete);

      generator.writeStringField(SYNC_STATUS_URL_FIELD, _syncStatusUrl);
    }
    generator.writeEndObject();
    generator.close();

    return writer.toString();
  }
}
