/*
 * Base for asset types such as Turbine: a uri, null until set, and a long id, 0 until set.
 */
package com.ixnozo.iot.wts.common.asset.entity;

public class BaseAsset {
	private String uri;
	private long id;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
