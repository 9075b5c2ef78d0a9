/*
 * Holds one portal group's metadata, filled by fromJson from a JSON object read with a Jackson
 * parser, and tied to the Portal whose sharing URL and credentials its requests use.
 * fetchAndUpdateMembership and fetchThumbnail build their requests from groupId and
 * thumbnailFileName, so they only yield data once fromJson has set those fields. The users and
 * admins lists stay null until a membership fetch returns a result. equals and hashCode cover
 * every field, the portal included, except viewOnly.
 */
package com.esri.core.portal;

import com.esri.core.internal.tasks.ags.PortalActionInput;
import com.esri.core.internal.tasks.ags.GroupUsers;
import com.esri.core.internal.tasks.ags.GroupUsersTask;
import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalGroup {

  /**
   * Set from the JSON "id"; when it is null or empty, fetchAndUpdateMembership makes no request.
   */
  String groupId;
  String title;
  String owner;
  String description;
  String snippet;
  List<String> tags;
  /**
   * Raw "thumbnail" text; the literal string "null", in any case, is treated by fetchThumbnail the
   * same as no thumbnail.
   */
  String thumbnailFileName;
  long created;
  long modified;
  boolean invitationOnly;
  PortalAccess access;
  /**
   * users and admins are never set by fromJson, only by fetchAndUpdateMembership.
   */
  List<String> users;
  List<String> admins;
  String sortField;
  String sortOrder;
  /**
   * Source of the sharing URL, version flag and credentials for every request this group makes.
   */
  final Portal portal;
  /**
   * Read from "isViewOnly" and left out of equals, hashCode and toString.
   */
  private boolean viewOnly;

  public boolean isViewOnly() {
    return viewOnly;
  }

  /**
   * Package-private, so callers outside this package obtain groups through fromJson; every other
   * field starts at its Java default.
   */
  PortalGroup(final Portal portal) {
    this.portal = portal;
  };

  /**
   * Returns true whenever a request was made, even if no GroupUsers came back; in that case admins
   * and users keep their earlier values.
   */
  public boolean fetchAndUpdateMembership() {
    if ((groupId == null) || ("".equals(groupId))) {
      return false;
    }
    final PortalActionInput actionInput = new PortalActionInput(portal);
    final GroupUsersTask guTask = new GroupUsersTask(actionInput, portal.findSharingUrl(), groupId, portal.credentials);
    final GroupUsers gu = guTask.fetchGroupUsers();
    if (gu != null) {
      // The pair is read by position: the first list goes to admins, the second to users.
      admins = gu.getFirst();
      users = gu.getSecond();
    }
    return true;
  }

  /**
   * Returns null without a request for a null, blank or literal "null" name; otherwise downloads
   * from the URL that buildInfoUrl forms, using the portal's credentials.
   */
  public byte[] fetchThumbnail() {
    if ((thumbnailFileName == null) || (thumbnailFileName.trim().length() == 0)
        || "null".equalsIgnoreCase(thumbnailFileName)) {
      return null;
    }
    return new PortalFetchThumbnail(buildInfoUrl(), portal.credentials).execute();
  }

  /**
   * Forms sharing URL + "/community/groups/" + groupId + "/info/" + thumbnail, so sharing URL S,
   * id abc and thumbnail t.png give S/community/groups/abc/info/t.png. Any exception while
   * building yields null.
   */
  private final String buildInfoUrl() {
    try {
      final StringBuilder url = new StringBuilder().append(portal.findSharingUrl());
      url.append("/community/groups/");
      url.append(groupId).append("/info/").append(thumbnailFileName);
      return url.toString();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns null unless the parser is on a START_OBJECT token; otherwise reads each name/value
   * pair up to the matching END_OBJECT, copying known keys and skipping the whole subtree of any
   * other key, so the loop stays at this object's depth and stops on its own END_OBJECT.
   */
  public static PortalGroup fromJson(final JsonParser jsonParser, final Portal portal) throws JsonParseException {
    if (!JsonGeneratorUtil.isObjectStart(jsonParser))
      return null;
    final PortalGroup result = new PortalGroup(portal);
    String currentName;
    // Enabling this changes the caller's parser, so the feature stays on for whatever the caller
    // reads afterwards.
    jsonParser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      currentName = jsonParser.getCurrentName();
      jsonParser.nextToken(); // get value
      if (currentName.equals("id")) {
        result.groupId = jsonParser.getText();
      } else if (currentName.equals("title")) {
        result.title = jsonParser.getText();
      } else if (currentName.equals("owner")) {
        result.owner = jsonParser.getText();
      } else if (currentName.equals("description")) {
        result.description = jsonParser.getText();
      } else if (currentName.equals("snippet")) {
        result.snippet = jsonParser.getText();
      } else if (currentName.equals("tags")) {
        // A fresh list replaces any earlier tags, and each array element's text is added until
        // END_ARRAY, so this branch expects the value to be an array.
        result.tags = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          result.tags.add(jsonParser.getText());
        }
      } else if (currentName.equals("thumbnail")) {
        result.thumbnailFileName = jsonParser.getText();
      } else if (currentName.equals("created")) {
        result.created = jsonParser.getLongValue();
      } else if (currentName.equals("modified")) {
        result.modified = jsonParser.getLongValue();
      } else if (currentName.equals("access")) {
        // The portal's isPreVersion162 flag is passed along so parseAccess interprets the text for
        // that portal.
        result.access = PortalAccess.parseAccess(jsonParser.getText(), portal.isPreVersion162());
      } else if (currentName.equals("isInvitationOnly")) {
        result.invitationOnly = jsonParser.getBooleanValue();
      } else if (currentName.equals("sortField")) {
        result.sortField = jsonParser.getText();
      } else if (currentName.equals("sortOrder")) {
        result.sortOrder = jsonParser.getText();
      } else if (currentName.equals("isViewOnly")) {
        result.viewOnly = jsonParser.getBooleanValue();
      } else
        jsonParser.skipChildren();

    }
    return result;
  }

  public Portal getPortal() {
    return portal;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getTitle() {
    return title;
  }

  public String getOwner() {
    return owner;
  }

  public String getDescription() {
    return description;
  }

  public String getSnippet() {
    return snippet;
  }

  public List<String> getTags() {
    return tags;
  }

  public String getThumbnailFileName() {
    return thumbnailFileName;
  }

  public long getCreated() {
    return created;
  }

  public long getModified() {
    return modified;
  }

  public boolean isInvitationOnly() {
    return invitationOnly;
  }

  public PortalAccess getAccess() {
    return access;
  }

  public List<String> getUsers() {
    return users;
  }

  public List<String> getAdmins() {
    return admins;
  }

  /**
   * Combines the same fields that equals compares using the multiplier 31; each long folds its
   * high half into its low half with xor, and the boolean maps to 1231 or 1237.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((access == null) ? 0 : access.hashCode());
    result = prime * result + ((admins == null) ? 0 : admins.hashCode());
    result = prime * result + (int) (created ^ (created >>> 32));
    result = prime * result + ((description == null) ? 0 : description.hashCode());
    result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
    result = prime * result + (invitationOnly ? 1231 : 1237);
    result = prime * result + (int) (modified ^ (modified >>> 32));
    result = prime * result + ((owner == null) ? 0 : owner.hashCode());
    result = prime * result + ((portal == null) ? 0 : portal.hashCode());
    result = prime * result + ((snippet == null) ? 0 : snippet.hashCode());
    result = prime * result + ((tags == null) ? 0 : tags.hashCode());
    result = prime * result + ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    result = prime * result + ((users == null) ? 0 : users.hashCode());
    result = prime * result + ((sortField == null) ? 0 : sortField.hashCode());
    result = prime * result + ((sortOrder == null) ? 0 : sortOrder.hashCode());
    return result;
  }

  /**
   * Compares field by field, treating two nulls as equal; access is compared with != and so
   * matches only when both groups hold the same PortalAccess instance.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof PortalGroup))
      return false;
    final PortalGroup other = (PortalGroup) obj;
    if (access != other.access)
      return false;
    if (admins == null) {
      if (other.admins != null)
        return false;
    } else if (!admins.equals(other.admins))
      return false;
    if (created != other.created)
      return false;
    if (description == null) {
      if (other.description != null)
        return false;
    } else if (!description.equals(other.description))
      return false;
    if (groupId == null) {
      if (other.groupId != null)
        return false;
    } else if (!groupId.equals(other.groupId))
      return false;
    if (invitationOnly != other.invitationOnly)
      return false;
    if (modified != other.modified)
      return false;
    if (owner == null) {
      if (other.owner != null)
        return false;
    } else if (!owner.equals(other.owner))
      return false;
    if (portal == null) {
      if (other.portal != null)
        return false;
    } else if (!portal.equals(other.portal))
      return false;
    if (snippet == null) {
      if (other.snippet != null)
        return false;
    } else if (!snippet.equals(other.snippet))
      return false;
    if (tags == null) {
      if (other.tags != null)
        return false;
    } else if (!tags.equals(other.tags))
      return false;
    if (thumbnailFileName == null) {
      if (other.thumbnailFileName != null)
        return false;
    } else if (!thumbnailFileName.equals(other.thumbnailFileName))
      return false;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    if (users == null) {
      if (other.users != null)
        return false;
    } else if (!users.equals(other.users))
      return false;
    if (sortField == null) {
      if (other.sortField != null)
        return false;
    } else if (!sortField.equals(other.sortField))
      return false;
    if (sortOrder == null) {
      if (other.sortOrder != null)
        return false;
    } else if (!sortOrder.equals(other.sortOrder))
      return false;
    return true;
  }

  /**
   * Lists the parsed fields and membership lists but leaves out portal and viewOnly.
   */
  @Override
  public String toString() {
    return "PortalGroup [groupId=" + groupId + ", title=" + title + ", owner=" + owner + ", description=" + description
        + ", snippet=" + snippet + ", tags=" + tags + ", thumbnail=" + thumbnailFileName + ", created=" + created
        + ", modified=" + modified + ", access=" + access + ", isInvitationOnly=" + invitationOnly + ", users=" + users
        + ", admins=" + admins + ", sortField=" + sortField + ", sortOrder=" + sortOrder + "]";
  }

  /**
   * Raw "sortField" text as parsed, with no default applied.
   */
  public String getSortField() {
    return sortField;
  }

  public String getSortOrder() {
    return sortOrder;
  }

}
