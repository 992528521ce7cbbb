/*
 * Shared string constants: HTTP header names, the bearer prefix, a tag prefix and the turbine
 * domain path.
 */
package com.ixnozo.iot.wts.common.constants;

public class Constants {
	/**
	 * Keeps its trailing space so it can be concatenated directly with a token.
	 */
	public static final String TOKEN_BEARER = "Bearer ";

	public static final String TAG_NAME_PREFIX = "turbine";

	public static final String TS_CONTENT_TYPE = "Content-Type";
    public static final String TS_AUTHORIZATION = "Authorization";
    public static final String TS_IXNOZO_ZONE_ID = "Ixnozo-Zone-Id";
    public static final String TS_ORIGIN = "Origin";

	public static final String TURBINE_DOMAIN = "/turbines";

}
