/*
 * Checks the query string AssetQueryBuilder builds from its filter builder, field selector and
 * page size, including the bounds on the page size and the empty case.
 */
package com.ixnozo.iot.wts.common.asset.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AssetQueryBuilderTest {

	@Test
	public void buildsFilterFieldsAndPageSize() {
		AssetQueryBuilder query = new AssetQueryBuilder();
		query.getFilterBuilder().openGroup().range("power", "100", "200").or("name=t1").closeGroup()
				.and("status=on").add("type=turbine");
		query.getFieldSelector().add("name").add("power");
		query.setPageSize(50);

		// The group renders as parentheses, or as "|", and both and and add as ":". The parts come
		// in the order pageSize, filter, fields, joined by "&".
		assertEquals("pageSize=50&filter=(power=100..200|name=t1):status=on:type=turbine&fields=name,power",
				query.buildQuery());
		assertEquals("name,power", query.getFieldSelector().build());
	}

	@Test
	public void leavesOutPageSizeOutOfRange() {
		AssetQueryBuilder query = new AssetQueryBuilder();
		query.getFilterBuilder().add("name=t1");
		// Both 0 and 1000 leave the page size null, so it drops out of the query, while 999 is
		// kept.
		query.setPageSize(0);
		assertNull(query.getPageSize());
		assertEquals("filter=name=t1", query.buildQuery());
		query.setPageSize(1000);
		assertNull(query.getPageSize());
		assertEquals("filter=name=t1", query.buildQuery());
		query.setPageSize(999);
		assertEquals("pageSize=999&filter=name=t1", query.buildQuery());
	}

	@Test
	public void emptyBuilderGivesEmptyQuery() {
		// With nothing set, no key and no "&" appear at all.
		assertEquals("", new AssetQueryBuilder().buildQuery());
	}
}
