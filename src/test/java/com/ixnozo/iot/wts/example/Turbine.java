/*
 * A turbine asset for the example and the tests, adding name, status and power to BaseAsset's uri
 * and id. The no-argument constructor lets JSON readers build it. power is an Integer, so it can
 * stay null like the Strings when a query's field list leaves it out.
 */
package com.ixnozo.iot.wts.example;

import com.ixnozo.iot.wts.common.asset.entity.BaseAsset;

public class Turbine extends BaseAsset {
	private String name;
	private String status;
	private Integer power;

	public Turbine() {
	}

	public Turbine(String name, String status, Integer power) {
		this.name = name;
		this.status = status;
		this.power = power;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getPower() {
		return power;
	}

	public void setPower(Integer power) {
		this.power = power;
	}
}
