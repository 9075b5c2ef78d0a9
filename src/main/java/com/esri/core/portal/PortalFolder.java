/*
 * Value object for a portal folder, filled from a JSON object with id, title, username and
 * created, or from the public constructor. equals and hashCode both use all four fields, so
 * folders with the same values compare equal and hash alike.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalFolder {
  private String folderId;
  private String title;
  private String username;
  /**
   * Stays 0 when the JSON has no created value.
   */
  private long created;

  PortalFolder() {
  }

  public PortalFolder(String folderId, String title, String username, long created) {
    this.folderId = folderId;
    this.title = title;
    this.username = username;
    this.created = created;
  }

  /**
   * Returns null when the parser is not at an object start, for example on a JSON null.
   */
  public static PortalFolder fromJson(JsonParser jp) throws JsonParseException {
    // Folder may contain VALUE_NULL
    boolean hasObject = JsonGeneratorUtil.isObjectStart(jp);

    if (!hasObject)
      return null;
    // Definition is always expected to be an object
    PortalFolder folder = new PortalFolder();

    // Lets text values contain raw control characters without a parse error.
    jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
    // parse object

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if (key.equals("id")) {
        folder.folderId = jp.getText();
      } else if (key.equals("title")) {
        folder.title = jp.getText();
      } else if (key.equals("username")) {
        folder.username = jp.getText();
      } else if (key.equals("created")) {
        folder.created = jp.getLongValue();
      } else {
        // skipChildren passes over nested objects or arrays under unknown keys, so the loop
        // resumes at the next key.
        jp.skipChildren();
      }
    }

    return folder;
  }

  public String getFolderId() {
    return folderId;
  }

  public String getTitle() {
    return title;
  }

  public String getUsername() {
    return username;
  }

  public long getCreated() {
    return created;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the long into an int by XORing its high and low 32 bits.
    result = prime * result + (int) (created ^ (created >>> 32));
    result = prime * result + ((folderId == null) ? 0 : folderId.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses instanceof, so a subclass instance with the same four values compares equal.
    if (!(obj instanceof PortalFolder))
      return false;
    PortalFolder other = (PortalFolder) obj;
    if (created != other.created)
      return false;
    if (folderId == null) {
      if (other.folderId != null)
        return false;
    } else if (!folderId.equals(other.folderId))
      return false;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "PortalFolder [folderId=" + folderId + ", title=" + title + ", username=" + username + ", created=" + created + "]";
  }

}
