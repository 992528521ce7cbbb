/*
 * Builds numeric IDs and asset URIs from the current time in milliseconds combined with a random
 * component.
 */
package com.ixnozo.iot.wts.common.utils;

import org.apache.commons.lang3.RandomUtils;

public class IdGenerator {
    public static long getId() {
        long id = System.currentTimeMillis();
        // nextLong(0, id) gives a value in [0, id), so the result falls between now and just under
        // twice now.
        id += RandomUtils.nextLong(0, id);
        return id;
    }

    public static String getAssetUri(String domain, String name) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String rand = String.valueOf(RandomUtils.nextLong(0, 9999999));
        return (domain + "/" + name + timeStamp + rand);
    }
}
