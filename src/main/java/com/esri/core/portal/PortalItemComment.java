/*
 * PortalItemComment is a read-only record of one comment on a portal item: fromJson fills its four
 * fields from a JSON object, and equals and hashCode compare all four.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonGeneratorUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a comment for an item.
 */
public class PortalItemComment {

	private String owner;
	private String commentId;
	private String comment;
	/**
	 * Read with getLongValue from "created"; it stays 0 when the property is absent.
	 */
	private long created;

	PortalItemComment() {
	}

	/**
	 * Create and return a portal item comment.
	 */
	public static PortalItemComment fromJson(JsonParser parser) 
			throws JsonParseException {
		PortalItemComment comment = null;
		if (!JsonGeneratorUtil.isObjectStart(parser))
			return comment;

		comment = new PortalItemComment();
		// Only unquoted control characters are allowed here; unlike in PortalItem.fromJson, NaN
		// and Infinity are not enabled.
		parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String propertyName = parser.getCurrentName();
			// Moves from the field name onto its value. Unknown fields are skipped whole with
			// skipChildren, so the next pass lands on the next name.
			parser.nextToken();
			if (propertyName.equals("owner")) {
				comment.owner = parser.getText();
			} else if (propertyName.equals("id")) {
				// The JSON property "id" fills commentId.
				comment.commentId = parser.getText();
			} else if (propertyName.equals("comment")) {
				comment.comment = parser.getText();
			} else if (propertyName.equals("created")) {
				comment.created = parser.getLongValue();
			} else {
				parser.skipChildren();
			}
		}
		return comment;
	}

	/**
	 * Get the owner of the comment.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Get the comment id.
	 */
	public String getCommentId() {
		return commentId;
	}

	/**
	 * Get the contents of a comment.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Get the comment's creation time.
	 */
	public long getCreated() {
		return created;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((comment == null) ? 0 : comment.hashCode());
		result = prime * result
				+ ((commentId == null) ? 0 : commentId.hashCode());
		// Folds the 64-bit created time into 32 bits by XOR of its two halves; all four fields
		// take part, matching equals.
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof PortalItemComment)) {
			return false;
		}

		PortalItemComment other = (PortalItemComment) obj;
		if (comment == null) {
			if (other.comment != null) {
				return false;
			}
		} else if (!comment.equals(other.comment)) {
			return false;
		}
		if (commentId == null) {
			if (other.commentId != null) {
				return false;
			}
		} else if (!commentId.equals(other.commentId)) {
			return false;
		}
		// created and owner are checked in one chain, and the owner branches run only when the
		// times match.
		if (created != other.created) {
			return false;
		} else if (owner == null) {
			if (other.owner != null) {
				return false;
			}
		} else if (!owner.equals(other.owner)) {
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
		return "PortalItemComment [owner=" + owner + ", commentId="
				+ commentId + ", comment=" + comment + ", created=" + created
				+ "]";
	}

}
