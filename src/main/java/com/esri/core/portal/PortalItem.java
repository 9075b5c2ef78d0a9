/*
 * PortalItem holds the metadata of one portal item, filled field by field from a JSON object by
 * fromJson, and uses its owning Portal to make further requests about that item. Each fetch method
 * builds a PortalActionInput from the portal and passes it to a task object, together with the
 * portal's sharing URL, the item id and the portal's credentials. It then returns whatever that
 * task's execute yields. The fetch methods other than fetchItem therefore depend on portal and
 * itemId having been set, normally by an earlier fromJson. equals and hashCode compare the parsed
 * metadata but leave out the portal, extent, spatial reference, url and type keywords.
 */
package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.tasks.ags.PortalItemTask;
import com.esri.core.internal.tasks.ags.PortalItemCommentsTask;
import com.esri.core.internal.tasks.ags.PortalItemDataTask;
import com.esri.core.internal.tasks.ags.PortalRelatedItemsTask;
import com.esri.core.internal.tasks.ags.PortalActionInput;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A multipurpose container for one of the supported
 * {@link PortalItemType}s.
 */
public class PortalItem {
	/**
	 * Read from the "id" property. fetchComments and fetchRelatedItems return null without any
	 * request when it is null or empty, and it forms part of the thumbnail URL.
	 */
	String itemId;
	String owner;
	/**
	 * Filled from either "created" or "uploaded"; when both appear, the one later in the JSON
	 * object wins.
	 */
	long created;
	long modified;
	String name;
	String title;
	PortalItemType type;
	String description;
	List<String> tags;
	String snippet;
	/**
	 * Raw "thumbnail" value; fetchThumbnail treats null, blank text or the text "null" in any case
	 * as meaning there is no thumbnail.
	 */
	String thumbnailFileName;
	/**
	 * Set only when the "extent" value has the two-pair array shape; otherwise it stays null.
	 */
	Envelope extent;
	SpatialReference spatialReference;
	/**
	 * Filled from the JSON property "accessInformation", not from a property named credits.
	 */
	String credits;
	String licenseInfo;
	int numComments;
	int numRatings;
	float avgRating;
	int numViews;
	PortalAccess access;
	String url;
	List<String> typeKeywords;

	/**
	 * Every fetch method reads the sharing URL and credentials from this portal, so it must be
	 * non-null when they run; clear() sets it to null.
	 */
	Portal portal;

	/**
	 * fromJson creates items through this constructor; every other field keeps its default until a
	 * matching property is parsed.
	 */
	PortalItem(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Given a portal item id, create and return a portal item.
	 */
	public static PortalItem fetchItem(Portal portal, String itemId)
			throws JsonParseException {
		// Static, so it needs no existing item, only the portal and an id; the returned item is
		// whatever PortalItemTask.execute produces.
		PortalActionInput itemInfoActionInput = new PortalActionInput(portal);
		PortalItemTask itemInfoAction = new PortalItemTask(
				itemInfoActionInput, portal.findSharingUrl(), itemId, portal.credentials);
		return itemInfoAction.execute();
	}

	/**
	 * An InputStream object is returned for this portal item.
	 */
	public InputStream fetchData() {
		// The stream comes straight from the task and nothing here reads or closes it, so the
		// caller is responsible for it.
		PortalActionInput portalActionInput = new PortalActionInput(portal);
		PortalItemDataTask itemDataAction = new PortalItemDataTask(
				portalActionInput, portal.findSharingUrl(), itemId, portal.credentials);
		return itemDataAction.execute();
	}

	/**
	 * Return the comments on this portal item, or null if the item has no id.
	 */
	public List<PortalItemComment> fetchComments() throws JsonParseException {
		List<PortalItemComment> _portalItemComments = null;
		// A null or "" id skips the request and returns null rather than an empty list, so callers
		// must check for null.
		if (itemId == null || "".equals(itemId))
			return _portalItemComments;

		PortalActionInput portalActionInput = new PortalActionInput(portal);
		PortalItemCommentsTask portalItemCommentListAction = new PortalItemCommentsTask(
				portalActionInput, portal.findSharingUrl(), itemId, portal.credentials);
		_portalItemComments = portalItemCommentListAction.execute();
		return _portalItemComments;
	}

	/**
	 * Return the portal items that are related to this one, or null if the
	 * item has no id.
	 */
	List<PortalItem> fetchRelatedItems(PortalRelationshipType relationshipType,
			PortalRelationshipDirection direction) throws JsonParseException {
		List<PortalItem> _portalItems = null;
		if (itemId == null || "".equals(itemId))
			return _portalItems;

		PortalActionInput portalActionInput = new PortalActionInput(portal);
		// The relationship type is always passed on, even when null, while the direction is set
		// only when one is given.
		portalActionInput.setRelationshipType(relationshipType);
		if (direction != null)
			portalActionInput.setRelationshipDirection(direction);
		
		PortalRelatedItemsTask portalItemRelatedAction = new PortalRelatedItemsTask(
				portalActionInput, portal.findSharingUrl(), itemId, portal.credentials);

		_portalItems = portalItemRelatedAction.execute();
		return _portalItems;
	}

	/**
	 * Get the byte array representation of this item's thumbnail.
	 */
	public byte[] fetchThumbnail() {
		byte[] thumbnailData = null;
		// Three checks: a null name, a name of only whitespace such as "  ", or the literal text
		// "null" in any case (e.g. "NULL") all skip the request and return null.
		if (thumbnailFileName != null
				&& thumbnailFileName.trim().length() != 0
				&& !"null".equalsIgnoreCase(thumbnailFileName)) {
			// The URL from buildThumbnailUrl is null if building it threw.
			PortalFetchThumbnail portalFetchThumbnail = new PortalFetchThumbnail(
					buildThumbnailUrl(), portal.credentials);
			thumbnailData = portalFetchThumbnail.execute();
		}
		return thumbnailData;
	}

	/**
	 * Concatenates the sharing URL, item id and thumbnail name; e.g. id "abc" and thumbnail
	 * "thumbnail/t.png" give "<sharing URL>/content/items/abc/info/thumbnail/t.png". Any exception
	 * while building it, including one from findSharingUrl, is swallowed and yields null.
	 */
	private final String buildThumbnailUrl() {
		String url = null;
		try {
			url = portal.findSharingUrl() + "/content/items/" + itemId
					+ "/info/" + thumbnailFileName;
		} catch (Exception e) {
		}
		return url;
	}

	/**
	 * Create a portal item.
	 */
	public static PortalItem fromJson(JsonParser parser, Portal _portal)
			throws JsonParseException {
		PortalItem _portalItem = null;
		// Returns null and creates no item when JsonGeneratorUtil.isObjectStart reports that the
		// parser is not at the start of an object.
		if (!JsonGeneratorUtil.isObjectStart(parser))
			return _portalItem;

		_portalItem = new PortalItem(_portal);
		// These features let Jackson accept raw control characters inside strings and the tokens
		// NaN and Infinity as numbers, so such values in item JSON do not fail the parse.
		parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
		// Each pass handles one field: the current token is the field name and the next call moves
		// onto its value. Each branch must leave the parser on that value's last token, so that
		// the loop's nextToken reaches the next name or the closing brace.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String propertyName = parser.getCurrentName();
			parser.nextToken();
			if (propertyName.equals("accessInformation")) {
				_portalItem.credits = parser.getText();
			} else if (propertyName.equals("avgRating")) {
				_portalItem.avgRating = parser.getFloatValue();
			} else if (propertyName.equals("description")) {
				_portalItem.description = parser.getText();
			} else if (propertyName.equals("extent")) {
				// A JSON null value gives the text "null"; any other value is expected to be an
				// array of two pairs, [[xmin,ymin],[xmax,ymax]].
				if (parser.getText().equals("null")) {
					_portalItem.extent = null;
				} else {
					// Steps from the outer "[" to the first inner "[", which is checked before any
					// number is read; an empty array fails the check and leaves extent null.
					parser.nextToken();
					try {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							parser.nextToken();
							double xmin = parser.getDoubleValue();
							parser.nextToken();
							double ymin = parser.getDoubleValue();
							// Trace for [[-180,-90],[180,90]]: after ymin = -90, these two calls
							// pass the first "]" and the second "[", so the next call lands on
							// xmax = 180.
							parser.nextToken();
							parser.nextToken();
							parser.nextToken();
							double xmax = parser.getDoubleValue();
							parser.nextToken();
							double ymax = parser.getDoubleValue();
							// These two calls pass the inner and then the outer "]", leaving the
							// parser on the extent's last token as the main loop needs; the
							// example yields Envelope(-180, -90, 180, 90).
							parser.nextToken();
							parser.nextToken();
							_portalItem.extent = new Envelope(xmin, ymin, xmax, ymax);
						}
					} catch (JsonParseException e) {
						System.err
								.println("Error occurred while parsing the extent field of this Item : "
										+ _portalItem.itemId);
					}
				}
			} else if (propertyName.equals("id")) {
				_portalItem.itemId = parser.getText();
			} else if (propertyName.equals("modified")) {
				_portalItem.modified = parser.getLongValue();
			} else if (propertyName.equals("name")) {
				_portalItem.name = parser.getText();
			} else if (propertyName.equals("numComments")) {
				_portalItem.numComments = parser.getIntValue();
			} else if (propertyName.equals("numRatings")) {
				_portalItem.numRatings = parser.getIntValue();
			} else if (propertyName.equals("numViews")) {
				_portalItem.numViews = parser.getIntValue();
			} else if (propertyName.equals("owner")) {
				_portalItem.owner = parser.getText();
			} else if (propertyName.equals("snippet")) {
				_portalItem.snippet = parser.getText();
			} else if (propertyName.equals("spatialReference")) {
				// A plain integer such as 4326 goes to SpatialReference.create(int). Any other
				// text goes to SpatialReference.create(String), and if that throws, the failure is
				// logged and the field stays null.
				String spatialReferenceStr = parser.getText();
				if (spatialReferenceStr == null
						|| "null".equals(spatialReferenceStr)) {
					_portalItem.spatialReference = null;
				} else {
					try {
						int wkt = Integer.parseInt(spatialReferenceStr);
						_portalItem.spatialReference = SpatialReference.create(wkt);
						
					} catch (NumberFormatException e) {
						try {
							_portalItem.spatialReference = SpatialReference.create(parser.getText());
						} catch (Exception ex) {
							System.err
									.println("Unable to construct spatial reference from "
											+ parser.getText());
						}
					}
				}
			} else if (propertyName.equals("tags")) {
				// Every token up to the closing "]" is added as text, leaving the parser on that
				// "]". An empty array gives an empty list, while an absent "tags" property leaves
				// the field null.
				_portalItem.tags = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					_portalItem.tags.add(parser.getText());
				}
			} else if (propertyName.equals("thumbnail")) {
				_portalItem.thumbnailFileName = parser.getText();
			} else if (propertyName.equals("title")) {
				_portalItem.title = parser.getText();
			} else if (propertyName.equals("type")) {
				// A label that matches none of PortalItemType's labels gives null.
				_portalItem.type = PortalItemType.fromString(parser.getText());
			} else if (propertyName.equals("created")) {
				_portalItem.created = parser.getLongValue();
			} else if (propertyName.equals("uploaded")) {
				_portalItem.created = parser.getLongValue();
			} else if (propertyName.equals("access")) {
				// The access parse depends on the portal's isPreVersion162 flag, so _portal must
				// be non-null whenever an "access" property is present.
				_portalItem.access = PortalAccess.parseAccess(
						parser.getText(), _portal.isPreVersion162());
			} else if (propertyName.equals("url")) {
				_portalItem.url = parser.getText();
			} else if (propertyName.equals("licenseInfo")) {
				_portalItem.licenseInfo = parser.getText();
			} else if (propertyName.equals("typeKeywords")) {
				_portalItem.typeKeywords = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					_portalItem.typeKeywords.add(parser.getText());
				}
			} else {
				// Unknown properties are passed with skipChildren, which skips a whole nested
				// object or array and leaves the parser on its closing token, keeping the loop
				// aligned.
				parser.skipChildren();
			}
		}
		return _portalItem;
	}

	/**
	 * Get the root portal instance that is being accessed.
	 */
	public Portal getPortal() {
		return portal;
	}

	/**
	 * Get the unique ID for this portal item.
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Get the owner information for this portal item.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Get the time at which this portal item was created.
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * Get the time at which this portal item was last modified.
	 */
	public long getModified() {
		return modified;
	}

	/**
	 * Get the name of this portal item.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the title of this portal item.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the item type.
	 */
	public PortalItemType getType() {
		return type;
	}

	/**
	 * Get the description for this portal item.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get the tags for this portal item.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Get the snippet for this portal item.
	 */
	public String getSnippet() {
		return snippet;
	}

	/**
	 * Get the thumbnail file name for this portal item.
	 */
	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	/**
	 * Get the extent for this portal item.
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Get the spatial reference for this portal item.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Get the credits for this portal item.
	 */
	public String getCredits() {
		return credits;
	}

	/**
	 * Get the licenseInfo for this portal item.
	 */
	public String getLicenseInfo() {
		return licenseInfo;
	}

	/**
	 * Get the number of comments for this portal item.
	 */
	public int getNumComments() {
		return numComments;
	}

	/**
	 * Get the number of ratings for this portal item.
	 */
	public int getNumRatings() {
		return numRatings;
	}

	/**
	 * Get the average rating for this portal item.
	 */
	public float getAvgRating() {
		return avgRating;
	}

	/**
	 * Get the number of views for this portal item.
	 */
	public int getNumViews() {
		return numViews;
	}

	/**
	 * Get the access for this portal item.
	 */
	public PortalAccess getAccess() {
		return access;
	}

	/**
	 * Get the type keywords for this portal item.
	 */
	public List<String> getTypeKeywords() {
		return typeKeywords;
	}

	/**
	 * Get the URL to access the item's data.
	 */
	String getUrl() {
		return url;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the same eighteen fields that equals compares, using the 31-multiplier scheme.
		// Null references add 0, longs fold their high and low 32 bits with XOR, and the float
		// uses its bit pattern, so equal items always hash equally.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((access == null) ? 0 : access.hashCode());
		result = prime * result
				+ ((credits == null) ? 0 : credits.hashCode());
		result = prime * result + Float.floatToIntBits(avgRating);
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		result = prime * result
				+ ((licenseInfo == null) ? 0 : licenseInfo.hashCode());
		result = prime * result + (int) (modified ^ (modified >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + numComments;
		result = prime * result + numRatings;
		result = prime * result + numViews;
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		result = prime * result + ((snippet == null) ? 0 : snippet.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime
				* result
				+ ((thumbnailFileName == null) ? 0 : thumbnailFileName
						.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + (int) (created ^ (created >>> 32));
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so an instance of a subclass can compare equal to a PortalItem.
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof PortalItem)) {
			return false;
		}

		PortalItem other = (PortalItem) obj;
		// access and type are compared by reference with != rather than with equals.
		if (access != other.access) {
			return false;
		}
		if (credits == null) {
			if (other.credits != null) {
				return false;
			}
		} else if (!credits.equals(other.credits)) {
			return false;
		}
		// Comparing bit patterns makes NaN equal to NaN but 0.0 differ from -0.0, matching
		// hashCode.
		if (Float.floatToIntBits(avgRating) != Float
				.floatToIntBits(other.avgRating)) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}
		if (itemId == null) {
			if (other.itemId != null) {
				return false;
			}
		} else if (!itemId.equals(other.itemId)) {
			return false;
		}
		if (licenseInfo == null) {
			if (other.licenseInfo != null) {
				return false;
			}
		} else if (!licenseInfo.equals(other.licenseInfo)) {
			return false;
		}
		if (modified != other.modified) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (numComments != other.numComments) {
			return false;
		} else if (numRatings != other.numRatings) {
			return false;
		} else if (numViews != other.numViews) {
			return false;
		}
		if (owner == null) {
			if (other.owner != null) {
				return false;
			}
		} else if (!owner.equals(other.owner)) {
			return false;
		}
		if (snippet == null) {
			if (other.snippet != null) {
				return false;
			}
		} else if (!snippet.equals(other.snippet)) {
			return false;
		}
		// List.equals is order-sensitive, so the same tags in a different order make two items
		// unequal.
		if (tags == null) {
			if (other.tags != null) {
				return false;
			}
		} else if (!tags.equals(other.tags)) {
			return false;
		}
		if (thumbnailFileName == null) {
			if (other.thumbnailFileName != null) {
				return false;
			}
		} else if (!thumbnailFileName.equals(other.thumbnailFileName)) {
			return false;
		}
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}
		if (type != other.type) {
			return false;
		} else if (created != other.created) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Leaves out portal, url and typeKeywords.
		return "PortalItem [itemId=" + itemId + ", owner=" + owner
				+ ", created=" + created + ", modified=" + modified
				+ ", name=" + name + ", title=" + title + ", type=" + type
				+ ", description=" + description + ", tags=" + tags
				+ ", snippet=" + snippet + ", thumbnail=" + thumbnailFileName
				+ ", extent=" + extent + ", spatialReference="
				+ spatialReference + ", credits=" + credits + ", licenseInfo="
				+ licenseInfo + ", numComments=" + numComments
				+ ", numRatings=" + numRatings + ", avgRating=" + avgRating
				+ ", numViews=" + numViews + ", access=" + access + "]";
	}

	/**
	 * Drops references to strings, lists, geometry and the portal. The numeric fields,
	 * thumbnailFileName, url and typeKeywords keep their values.
	 */
	public void clear() {
		access = null;
		credits = null;
		description = null;
		extent = null;
		itemId = null;
		licenseInfo = null;
		name = null;
		owner = null;
		portal = null;
		snippet = null;
		spatialReference = null;
		tags = null;
		title = null;
		type = null;
	}

}
