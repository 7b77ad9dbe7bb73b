/*
 * Activity kinds, each with an upper-case code equal to its constant name and a capitalised
 * narrative; two linear lookups map a code back to the constant or to its narrative.
 */
package com.bradevan.safe.enums;

/**
 * enum for activity-types
 */

public enum EnumActivityType {
    RESYNC ("RESYNC", "Resync"),
    BULK ("BULK", "Bulk"),
    CREATED("CREATED", "Created"),
    UPDATED("UPDATED", "Updated"),
    DELETED("DELETED", "Deleted");



    private String code;
    private String narrative;

    /**
     * Leaves narrative null; every declared constant uses the two-argument form instead.
     */
    private EnumActivityType(String code) {
        this.code = code;
    }

    private EnumActivityType(String code, String narrative) {
        this.code = code;
        this.narrative = narrative;
    }

    public String getCode() {
        return code;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }


    public static EnumActivityType getEnumByCode(String code) {
        for (EnumActivityType enumItem : EnumActivityType.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem;
            }
        }
        return null;
    }

    /**
     * Returns null both for an unknown code and for a match with no narrative, e.g. "DELETED"
     * gives "Deleted" but "deleted" gives null.
     */
    public static String getNarrativeByCode(String code) {
        for (EnumActivityType enumItem : EnumActivityType.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem.getNarrative();
            }
        }
        return null;
    }

}
