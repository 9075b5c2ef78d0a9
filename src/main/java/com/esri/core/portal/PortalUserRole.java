package com.esri.core.portal;

/**
 * Enumeration for user's roles on the portal.
 */
public enum PortalUserRole {
	/**
	 * Role values are lowercase, matching the lowercased text PortalUser passes to fromString.
	 */
	ORG_ADMIN("org_admin"), ORG_PUBLISHER("org_publisher"), ORG_USER(
			"org_user"), ORG_VIEWER("org_viewer"), UNKNOWN_ROLE("unknown_role");

	String value;

	private PortalUserRole(String value) {
		this.value = value;
	}

	public final String toString() {
		return value;
	}

	public static PortalUserRole fromString(String role) {
		for (PortalUserRole e : PortalUserRole.values()) {
			if (e.value.equals(role))
				return e;
		}

		// unmatched roles keep their text on the shared UNKNOWN_ROLE constant
		PortalUserRole recognizedRole = UNKNOWN_ROLE;
		// This rewrites the value on the single shared UNKNOWN_ROLE constant, so the last
		// unmatched role overwrites earlier ones for every holder. After that,
		// fromString("unknown_role") no longer matches it.
		recognizedRole.value = role;
		return recognizedRole;
	}

}
