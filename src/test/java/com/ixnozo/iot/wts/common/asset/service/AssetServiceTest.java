package com.ixnozo.iot.wts.common.asset.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixnozo.iot.wts.common.constants.Constants;
import com.ixnozo.iot.wts.common.utils.UaaUtils;
import com.ixnozo.iot.wts.example.Turbine;
import com.ixnozo.iot.wts.stubs.StubServer;
import com.ixnozo.iot.wts.test.annotation.type.IntegrationTest;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.NotAuthorizedException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTest.class)
public class AssetServiceTest {

	private static final String ZONE = "wts-zone";

	private static String assetUri;
	private static String token;
	/**
	 * The service is made with new rather than by Spring, so nothing is injected into it.
	 */
	private final AssetService<Turbine> service = new AssetService<>();

	@BeforeClass
	public static void startStandIn() throws Exception {
		String base = "http://localhost:" + StubServer.start(0);
		assetUri = base + "/asset";
		token = UaaUtils.getAdminAccessToken(base + "/uaa", "aWQ6c2VjcmV0");
	}

	@Test
	public void writesReadsAndDeletesAssets() {
		Turbine t1 = new Turbine("t1", "on", 150);
		Turbine t3 = new Turbine("t3", "on", 500);
		List<Turbine> turbines = Arrays.asList(t1, new Turbine("t2", "off", 300), t3, new Turbine("t4", "off", 50));
		service.addOrUpdateAssets(turbines, Constants.TURBINE_DOMAIN, assetUri, token, ZONE);
		for (Turbine turbine : turbines) {
			// The ids and uris land on the objects that were passed in, so the loop can read them
			// back from the same list.
			assertTrue(turbine.getId() > 0);
			assertEquals("/turbines/" + turbine.getId(), turbine.getUri());
		}

		// t3 keeps the uri it got above. This write therefore replaces the stored t3 under that
		// uri instead of adding a fifth asset, and it keeps t3's place in the store's insertion
		// order.
		t3.setPower(250);
		service.addOrUpdateAsset(t3, Constants.TURBINE_DOMAIN, assetUri, token, ZONE);

		AssetQueryBuilder query = new AssetQueryBuilder();
		query.getFilterBuilder().range("power", "100", "300").add("status=on").or("name=t4");
		query.getFieldSelector().add("name").add("power");
		query.setPageSize(2);
		List<Turbine> found = service.getAssets(Constants.TURBINE_DOMAIN, query, assetUri, token, ZONE, Turbine.class);
		assertEquals(2, found.size());
		assertEquals("t1", found.get(0).getName());
		assertEquals("t3", found.get(1).getName());
		assertEquals(Integer.valueOf(250), found.get(1).getPower());
		// Only name and power were selected, so status is absent from the returned objects and
		// stays null.
		assertNull(found.get(1).getStatus());

		// A null query reads the single asset at that uri, which still comes back as a list.
		assertEquals("t1", service.getAsset(t1.getUri(), null, assetUri, token, ZONE, Turbine.class).get(0).getName());
		service.deleteAsset(t1.getUri(), assetUri, token, ZONE);
		// After the delete, the read gives an empty list rather than null.
		assertTrue(service.getAsset(t1.getUri(), null, assetUri, token, ZONE, Turbine.class).isEmpty());
	}

	@Test
	public void refusedTokenGivesNullOnReadsAndThrowsOnWrites() {
		assertNull(service.getAssets(Constants.TURBINE_DOMAIN, null, assetUri, "unknown-token", ZONE, Turbine.class));
		Turbine turbine = new Turbine("t5", "on", 100);
		assertThrows(NotAuthorizedException.class,
				() -> service.addOrUpdateAsset(turbine, Constants.TURBINE_DOMAIN, assetUri, "unknown-token", ZONE));
		assertThrows(NotAuthorizedException.class, () -> service.addOrUpdateAssets(Arrays.asList(turbine),
				Constants.TURBINE_DOMAIN, assetUri, "unknown-token", ZONE));
		// This turbine was never stored, so its uri is still null here.
		assertThrows(NotAuthorizedException.class,
				() -> service.deleteAsset(turbine.getUri(), assetUri, "unknown-token", ZONE));
	}
}
