package com.ixnozo.iot.wts.test.annotation.type;

/**
 * Empty marker interface with no members, declaring neither methods nor constants.
 */
public interface IntegrationTest {
}
