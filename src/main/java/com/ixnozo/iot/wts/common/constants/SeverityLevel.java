/*
 * Orders four severities from INFO to HIGH, each returning 0 to 3 from getInt.
 */
package com.ixnozo.iot.wts.common.constants;

public enum SeverityLevel {

    INFO(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private int level;

    SeverityLevel(int levelParam) {
        this.level = levelParam;
    }

    public int getInt() {
        return this.level;
    }
}
