/*
 * Checks that an asset uri is the domain, a slash, the name, then one or more digits.
 */
package com.ixnozo.iot.wts.common.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdGeneratorTest {

	@Test
	public void assetUriIsDomainNameThenDigits() {
		String uri = IdGenerator.getAssetUri("/turbines", "t1");
		assertTrue(uri, uri.matches("/turbines/t1\\d+"));
	}
}
