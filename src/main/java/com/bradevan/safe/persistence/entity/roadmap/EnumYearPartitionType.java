/*
 * Lists the ways a roadmap year can be divided, each with a display label that getValue returns.
 */
package com.bradevan.safe.persistence.entity.roadmap;

public enum EnumYearPartitionType {
    QUARTERLY("Quarterly"),
    HALF_YEARLY("Half Yearly"),
    YEARLY("Yearly"),
    CUSTOM("Custom");

    private String value;

    EnumYearPartitionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
