package com.esri.snap2map;

import stubs.portal.PortalStandIn;

/**
 * Starts the portal stand-in (stubs/portal) once per JVM; call it from a test's @BeforeClass or
 * @Before. The JVM needs the surefire argLine properties jdk.net.hosts.file and
 * javax.net.ssl.trustStore(Password), and no name lookup or TLS use before the first start.
 */
public final class StandIn {

	private StandIn() {
	}

	/**
	 * Any start failure becomes unchecked, so the calling setup fails and its tests do not run.
	 */
	public static void start() {
		try {
			PortalStandIn.start();
		} catch (Exception e) {
			throw new IllegalStateException("portal stand-in did not start", e);
		}
	}
}
