/*
 * Checks Portal's read calls and error reporting against the portal that StandIn.start() starts,
 * using PortalSignIn for OAuth credentials. The first test signs in, reads the portal info and the
 * user, creates story maps under two accounts with a shared unique word, then searches for it and
 * fetches a thumbnail. The second test tries a wrong password on the sign-in page, then a
 * credential the portal never issued, then an unknown item id.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.internal.io.handler.OAuthCredentials;
import com.esri.core.internal.util.JsonGeneratorUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.snap2map.StandIn;
import com.esri.snap2map.app.SignIn;

import java.net.URL;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Portal's calls against the portal stand-in, signed in through the OAuth code exchange. */
@RunWith(RobolectricTestRunner.class)
public class PortalStandInRunTest {

	@BeforeClass
	public static void startStandIn() {
		StandIn.start();
	}

	@Test
	public void signedInPortalFetchesSelfUserSearchAndThumbnail() throws Exception {
		UserCredentials credentials = PortalSignIn.signIn("pat_publisher", SignIn.password("pat_publisher")).getCredentials();
		assertEquals("pat_publisher", credentials.getUserName());
		// A new Portal built from the signed-in credentials alone shows that those credentials are
		// enough to authorize the later calls.
		Portal portal = new Portal(PortalSignIn.PORTAL_URL, credentials);

		PortalInfo info = portal.fetchPortalInfo();
		assertEquals("Harbour Mapping Club", info.getOrganizationName());
		assertEquals("harbourmaps", info.getUrlKey());
		PortalUser user = portal.fetchUser();
		assertEquals("Pat Publisher", user.getFullName());
		assertEquals(PortalUserRole.ORG_PUBLISHER, user.getRole());

		// The System.nanoTime word keeps this run's items apart from earlier runs, and the second
		// account's story map carries the same word.
		String word = "Quay" + System.nanoTime();
		String appId = (String) PortalSignIn.storyMap(portal, word + " walk").get("appid");
		Portal other = PortalSignIn.signIn("ada_admin", SignIn.password("ada_admin"));
		assertEquals(Boolean.TRUE, PortalSignIn.storyMap(other, word + " ride").get("success"));

		PortalQueryParams params = new PortalQueryParams("title:" + word + " AND (type:\"Web Mapping Application\")");
		List<PortalItem> found = portal.findItems(params).getResults();
		// Both story maps contain the word, yet the search through the first account's portal
		// gives exactly one hit: that account's app, checked by id and title.
		assertEquals(1, found.size());
		assertEquals(appId, found.get(0).getItemId());
		assertEquals(word + " walk", found.get(0).getTitle());

		// The thumbnail from the API must equal the file read straight from the item's info path
		// with the token, and it must begin with the PNG signature, whose bytes 1 to 3 are P, N,
		// G.
		byte[] thumbnail = found.get(0).fetchThumbnail();
		byte[] held = new URL(PortalSignIn.PORTAL_URL + "/sharing/rest/content/items/" + appId + "/info/"
				+ found.get(0).getThumbnailFileName() + "?token=" + credentials.getToken()).openStream().readAllBytes();
		assertTrue(thumbnail.length > 8 && thumbnail[1] == 'P' && thumbnail[2] == 'N' && thumbnail[3] == 'G');
		assertArrayEquals(held, thumbnail);
	}

	@Test
	public void wrongPasswordBadTokenAndUnknownItemGetThePortalsError() throws Exception {
		String authorize = GetTokenTaskParameters.buildAuthorizeUrl(new Portal(PortalSignIn.PORTAL_URL, null).findSharingUrl(),
				PortalSignIn.CLIENT_ID);
		// A wrong password ends on a page that carries the error text and holds no approval code,
		// so the code exchange has nothing to continue with.
		String answer = PortalSignIn.browse(authorize, "pat_publisher", "not-the-password");
		assertTrue(answer, answer.contains("Invalid username or password."));
		assertNull(PortalSignIn.approvalCode(answer));

		// a stored credential whose token and refresh token the portal never issued
		Portal bogus = new Portal(PortalSignIn.PORTAL_URL, new OAuthCredentials(PortalSignIn.PORTAL_URL + "/sharing/rest",
				PortalSignIn.CLIENT_ID, PortalSignIn.CLIENT_ID, new TokenResponse(JsonGeneratorUtil.createParser(
						"{\"access_token\":\"not-issued\",\"refresh_token\":\"not-issued\",\"expires_in\":3600,\"username\":\"pat_publisher\"}"))));
		// The catch takes any exception, but the cast then fails the test unless it is an
		// EsriSecurityException carrying code -10002.
		try {
			bogus.fetchPortalInfo();
			fail("a bogus token fetched the portal");
		} catch (Exception e) { // the portal's 498, once refreshing the token has failed too
			assertEquals(-10002, ((EsriSecurityException) e).getCode());
		}

		Portal portal = PortalSignIn.signIn("ada_admin", SignIn.password("ada_admin"));
		try {
			PortalItem.fetchItem(portal, "0123456789abcdef0123456789abcdef");
			fail("an unknown item was fetched");
		} catch (EsriServiceException e) {
			// For an unknown id, fetchItem throws the portal's own error, code 400 and its
			// message, and the message is trimmed before comparing.
			assertEquals(400, e.getCode());
			assertEquals("Item does not exist or is inaccessible.", e.getMessage().trim());
		}
	}
}
