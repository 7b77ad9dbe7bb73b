/*
 * Holds a single feature-configuration key, PIAGENDA with code "PI_AGENDA", and two linear lookups
 * by code.
 */
package com.bradevan.safe.enums;

public enum EnumFeatureConfigMeta {
    PIAGENDA ("PI_AGENDA");

    private String code;
    private String narrative;

    /**
     * PIAGENDA is built here, so its narrative stays null unless setNarrative is called.
     */
    private EnumFeatureConfigMeta(String code) {
        this.code = code;
    }

    private EnumFeatureConfigMeta(String code, String narrative) {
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


    public static EnumFeatureConfigMeta getEnumByCode(String code) {
        for (EnumFeatureConfigMeta enumItem : EnumFeatureConfigMeta.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem;
            }
        }
        return null;
    }

    /**
     * Returns null for "PI_AGENDA" as well as for unknown codes, since the one constant has no
     * narrative by default; the match is case-sensitive, so "pi_agenda" finds nothing.
     */
    public static String getNarrativeByCode(String code) {
        for (EnumFeatureConfigMeta enumItem : EnumFeatureConfigMeta.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem.getNarrative();
            }
        }
        return null;
    }

}
