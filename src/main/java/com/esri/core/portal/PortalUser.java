package com.esri.core.portal;

import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.tasks.ags.PortalUserContentTask;
import com.esri.core.internal.tasks.ags.PortalUserTask;
import com.esri.core.internal.tasks.ags.PortalActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The PortalUser class represents a portal user of ArcGIS Online or
 * ArcGIS Enterprise Portal.
 */
public class PortalUser {

	String username;
	String fullName;
	String thumbnailFileName;
	String email;
	List<String> tags;
	long created;
	long modified;
	List<PortalGroup> groups;
	PortalAccess access;
	String organizationId;
	PortalUserRole role = null;
	/**
	 * The portal is final and supplies both the sharing URL and the credentials for every fetch
	 * this user makes.
	 */
	final Portal portal;

	/** Portal user constructor */
	PortalUser(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Creates a PortalUser object with the information retrieved from the
	 * portal.
	 * 
	 * 
	 * @param portal
	 *            The portal object to use for the properties in the returned
	 *            PortalUser object.
	 * @param userId
	 *            A user id for this portal. Not used by this method.
	 * @throws JsonParseException 
	 * @return The PortalUser object that is populated with the values for
	 *         the properties retrieved from the portal.
	 */
	public static PortalUser newInstance(Portal portal, String userId) throws JsonParseException {
		// The userId argument is never used; which user is fetched depends only on the portal and
		// its credentials.
		return new PortalUserTask(new PortalActionInput(portal),
				portal.findSharingUrl(), portal.credentials).execute();
	}

	/**
	 * Convenience method to fetch the user's content, i.e., the items
	 * in root folder of the user on the portal.
	 * 
	 * 
	 * @throws JsonParseException 
	 * 
	 * @return null or a new instance of PortalUserContent.
	 */
	public PortalUserContent fetchContent() throws JsonParseException {
		return fetchContentInFolder(null);
	}

	/**
	 * Convenience method to fetch the user's content in a given folder,
	 * based on the folder id.
	 * 
	 * 
	 * @param folderId
	 *            The id for the folder in which to look for the content.
	 * @throws JsonParseException 
	 * 
	 * @return A new instance of PortalUserContent if the username of this user
	 *         is not null or empty, otherwise null.
	 */
	public PortalUserContent fetchContentInFolder(String folderId) throws JsonParseException {
		// Content is listed by username, so without one no request is made and null is returned.
		if (username == null || "".equals(username)) {
			return null;
		}

		PortalActionInput actionInput = new PortalActionInput(portal);
		return new PortalUserContentTask(actionInput, portal.findSharingUrl(),
				username, folderId, portal.credentials).execute();
	}

	/**
	 * Any exception while finding the sharing URL is swallowed, leaving null as the result.
	 */
	private final String buildInfoUrl() {
		String thumbnailUrl = null;
		try {
			thumbnailUrl = portal.findSharingUrl() + "/community/users/"
					+ username + "/info/" + thumbnailFileName;
		} catch (Exception e) {
		}

		return thumbnailUrl;
	}

	/**
	 * Convenience method to fetch the thumbnail of this user, if any, from
	 * the portal.
	 * 
	 * @return The byte array for the thumbnail, or null if this user has no
	 *         thumbnail file name.
	 **/
	public byte[] fetchThumbnail() {
		// The literal text "null" counts as having no thumbnail, because the server can send that
		// string in place of a missing value.
		return (thumbnailFileName == null
				|| thumbnailFileName.trim().length() == 0
				|| "null".equalsIgnoreCase(thumbnailFileName)) ? null
				: new PortalFetchThumbnail(buildInfoUrl(), portal.credentials)
						.execute();
	}

	/**
	 * Create a PortalUser object from a JSON parser.
	 * 
	 * 
	 * @param parser
	 *            A parser of JSON data giving portal user information.
	 * @param portal
	 *            The portal the user belongs to.
	 * 
	 * @return The PortalUser object corresponding to the JSON data, or null if
	 *         the parser is not at a JSON object.
	 */

	public static PortalUser fromJson(JsonParser parser, Portal portal) throws JsonParseException {
		if (!JsonGeneratorUtil.isObjectStart(parser)) {
			return null;
		} else {
			PortalUser u = new PortalUser(portal);
			// This is enabled because raw control characters can appear in user text fields such
			// as the full name, and the parser would otherwise reject them.
			parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// This moves to the value, so each branch below reads the value token rather than
				// the field name.
				parser.nextToken();
				if (name.equals("created")) {
					u.created = parser.getLongValue();
					continue;
				}
				if (name.equals("email")) {
					u.email = parser.getText();
					continue;
				}
				if (name.equals("fullName")) {
					u.fullName = parser.getText();
					continue;
				}
				if (name.equals("groups")) {
					u.groups = new ArrayList<PortalGroup>();
					// Each nextToken() leaves the parser on the start of one group object, which
					// PortalGroup.fromJson reads from there.
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						PortalGroup g = PortalGroup.fromJson(parser, portal);
						u.groups.add(g);
					}
					continue;
				}
				if (name.equals("modified")) {
					u.modified = parser.getLongValue();
					continue;
				}
				if (name.equals("tags")) {
					u.tags = new ArrayList<String>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						u.tags.add(parser.getText());
					}
					continue;
				}
				if (name.equals("thumbnail")) {
					u.thumbnailFileName = parser.getText();
					continue;
				}
				if (name.equals("username")) {
					u.username = parser.getText();
					continue;
				}
				if (name.equals("access")) {
					// How the access text is interpreted depends on the portal version flag.
					u.access = PortalAccess.parseAccess(parser.getText(),
							portal.isPreVersion162());
					continue;
				}
				if (name.equals("role")) {
					String role = parser.getText();
					// Roles are lowercased before lookup because PortalUserRole matches its values
					// case-sensitively; empty text leaves role null.
					if (StringUtil.hasText(role)) {
						u.role = PortalUserRole.fromString(role.toLowerCase());
					}
					continue;
				}
				if (name.equals("orgId")) {
					u.organizationId = parser.getText();
					continue;
				}
				// orgId and accountid both fill organizationId, so whichever comes later in the
				// JSON wins.
				if (name.equals("accountid")) {
					u.organizationId = parser.getText();
					continue;
				}
				// Unknown fields are skipped whole, including nested objects and arrays, so the
				// loop stays on the correct nesting level.
				parser.skipChildren();
			}
			return u;
		}
	}

	/** Gets the portal object for this user. */
	public Portal getPortal() {
		return portal;
	}

	/**
	 * Gets the username of this user. Might be null.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Gets the user's full name. Might be null.
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * Gets the name of the thumbnail file for this user. Might be null.
	 */
	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	/**
	 * Gets the email address for the user if available.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Gets the tags associated with the user. Might be null.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Gets the time for when the object was created.
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * Gets the time for when the object was last modified.
	 */
	public long getModified() {
		return modified;
	}

	/**
	 * Gets the groups for which the user is associated with. Might be null.
	 */
	public List<PortalGroup> getGroups() {
		return groups;
	}

	/**
	 * Gets the user's access on Portal. Might be null.
	 */
	public PortalAccess getAccess() {
		return access;
	}

	/**
	 * Gets the Portal role of the user.
	 */
	public PortalUserRole getRole() {
		return role;
	}

	/**
	 * Gets the organization Id of the PortalUser
	 */
	public String getOrganizationId() {
		return organizationId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((access == null) ? 0 : access.hashCode());
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
		result = prime * result + ((groups == null) ? 0 : groups.hashCode());
		result = prime * result + (int) (modified ^ (modified >>> 32));
		result = prime * result
				+ ((organizationId == null) ? 0 : organizationId.hashCode());
		// The portal is compared by URL, not by identity, so users from two Portal objects with
		// the same URL can be equal.
		result = prime * result
				+ ((portal == null) ? 0 : portal.getUrl().hashCode());
		result = prime * result + ((role == null) ? 0 : role.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime * result
				+ ((thumbnailFileName == null) ? 0 : thumbnailFileName.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class must match exactly here, unlike the instanceof checks in the other model
		// classes.
		if (getClass() != obj.getClass())
			return false;
		PortalUser other = (PortalUser) obj;
		if (access != other.access)
			return false;
		if (created != other.created)
			return false;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		if (fullName == null) {
			if (other.fullName != null)
				return false;
		} else if (!fullName.equals(other.fullName))
			return false;
		if (groups == null) {
			if (other.groups != null)
				return false;
		} else if (!groups.equals(other.groups))
			return false;
		if (modified != other.modified)
			return false;
		if (organizationId == null) {
			if (other.organizationId != null)
				return false;
		} else if (!organizationId.equals(other.organizationId))
			return false;
		if (portal == null) {
			if (other.portal != null)
				return false;
		} else if (!portal.getUrl().equals(other.portal.getUrl()))
			return false;
		if (role != other.role)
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
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PortalUser [");
		if (portal != null) {
			sb.append("portal=").append(portal.getUrl()).append(", ");
		}
		if (username != null) {
			sb.append("username=").append(username).append(", ");
		}
		if (fullName != null) {
			sb.append("fullName=").append(fullName).append(", ");
		}
		if (thumbnailFileName != null) {
			sb.append("thumbnailFileName=").append(thumbnailFileName)
					.append(", ");
		}
		if (email != null) {
			sb.append("email=").append(email).append(", ");
		}
		if (tags != null) {
			sb.append("tags=").append(tags).append(", ");
		}
		sb.append("created=").append(created).append(", modified=")
				.append(modified).append(", ");
		if (groups != null) {
			sb.append("groups=").append(groups).append(", ");
		}
		if (access != null) {
			sb.append("access=").append(access).append(", ");
		}
		if (organizationId != null) {
			sb.append("organizationId=").append(organizationId).append(", ");
		}
		if (role != null) {
			sb.append("role=").append(role);
		}
		sb.append("]");
		return sb.toString();
	}
}
