package com.ixnozo.iot.wts.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnozo.iot.wts.common.configurations.UaaConfiguration;
import com.ixnozo.iot.wts.stubs.StubServer;
import com.ixnozo.iot.wts.test.annotation.type.IntegrationTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTest.class)
public class UaaUtilsTest {

	private static final String CLIENT = "aWQ6c2VjcmV0";

	private static String base;
	private static String adminToken;

	@BeforeClass
	public static void startStandIn() throws Exception {
		base = "http://localhost:" + StubServer.start(0);
		UaaConfiguration uaaConfig = new UaaConfiguration();
		uaaConfig.setUri(base + "/uaa");
		uaaConfig.setClientBase64Token(CLIENT);
		adminToken = UaaUtils.getAdminAccessToken(uaaConfig);
	}

	@Test
	public void checksTokens() {
		// User tokens map to user names through stub-data.json. The admin token is a
		// client-credentials token, and isTokenValid accepts both kinds.
		assertEquals("bob", UaaUtils.getUserNameFromAccessToken(base + "/uaa", CLIENT, "bob-token"));
		assertTrue(UaaUtils.isTokenValid(base + "/uaa", CLIENT, "alice-token"));
		assertTrue(UaaUtils.isTokenValid(base + "/uaa", CLIENT, adminToken));
		assertFalse(UaaUtils.isTokenValid(base + "/uaa", CLIENT, "unknown-token"));
		// An empty token counts as invalid as well.
		assertFalse(UaaUtils.isTokenValid(base + "/uaa", CLIENT, ""));
	}

	@Test
	public void wrongClientGetsNoAdminToken() {
		// An unknown client is refused, and getAdminAccessToken returns null instead of throwing.
		assertNull(UaaUtils.getAdminAccessToken(base + "/uaa", "d3Nsytm9F9goMV04"));
	}

	@Test
	public void readsUserRole() {
		// A user without a role mapping gives null.
		assertEquals("admin", UaaUtils.getUserRoleFromUserName(base + "/backend", "alice"));
		assertNull(UaaUtils.getUserRoleFromUserName(base + "/backend", "carol"));
	}

	@Test
	public void evaluatesAccess() {
		assertTrue(UaaUtils.isAllowAccess(base + "/acs", "wts-zone", adminToken, "/api/turbines", "/api/viewer", "GET"));
		assertFalse(UaaUtils.isAllowAccess(base + "/acs", "wts-zone", adminToken, "/api/turbines", "/api/viewer", "PUT"));
	}
}
