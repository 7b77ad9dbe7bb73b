/*
 * Two container kinds, each with a lowercase code and a capitalised narrative, and linear lookups
 * from code to constant or narrative.
 */
package com.bradevan.safe.enums;

public enum EnumJiraContainer {
    SPRINT ("sprint", "Sprint"),
    VERSION ("version", "Version");

    private String code;
    private String narrative;

    private EnumJiraContainer(String code) {
        this.code = code;
    }

    private EnumJiraContainer(String code, String narrative) {
        this.code = code;
        this.narrative = narrative;
    }

    public String getCode() {
        return code;
    }

    public String getNarrative() {
        return narrative;
    }

    /**
     * Changes the narrative seen by every caller of the shared constant.
     */
    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }


    /**
     * Matches the lowercase code exactly, so "sprint" gives SPRINT while "Sprint" gives null.
     */
    public static EnumJiraContainer getEnumByCode(String code) {
        for (EnumJiraContainer enumItem : EnumJiraContainer.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem;
            }
        }
        return null;
    }

    /**
     * E.g. "version" gives "Version"; any unmatched code gives null.
     */
    public static String getNarrativeByCode(String code) {
        for (EnumJiraContainer enumItem : EnumJiraContainer.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem.getNarrative();
            }
        }
        return null;
    }

}
