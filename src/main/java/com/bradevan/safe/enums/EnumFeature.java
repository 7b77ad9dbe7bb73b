/*
 * Feature toggles, each with a code, title, narrative and description, plus a property group on
 * the three organisation-level entries. A code starting with "org_" marks a toggle as
 * organisation-level, and getAllValuesList splits the constants on that prefix. getMap builds the
 * five-key view that getAllValuesMap and getAllValuesList return per constant, and lookups by code
 * scan values() in declaration order.
 */
package com.bradevan.safe.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EnumFeature {
    CONFIDENCE_VOTE ("confidenceVote", "Confidence Vote", "Confidence Vote on all boards", "Turning this toggle off will hide the Confidence Vote option from More menu that is located on header of your boards"),
    COM_FLAG_OKR ("org_objectives", "Global OKRs", "Global OKRs", "", "orgFlags"),
    COM_FLAG_BTC ("org_batches", "Global Batches", "Global Batches", "", "orgFlags"),
    COM_FLAG_SYNC ("org_sync", "Kendis Auto-Sync", "Auto-Sync between Org and Program Boards", "", "orgFlags"),
    PRIVACY_STATEMENT("privacyStatement", "Privacy Statement", "Privacy Related Links at Login Screen", "");

    private String code;
    private String title;
    private String narrative;
    private String description;
    private String property;

    /**
     * Leaves every field but code null.
     */
    private EnumFeature(String code) {
        this.code = code;
    }

    private EnumFeature(String code, String title, String narrative) {
        this.code = code;
        this.title = title;
        this.narrative = narrative;
    }

    private EnumFeature(String code, String title, String narrative, String description) {
        this.code = code;
        this.title = title;
        this.narrative = narrative;
        this.description = description;
    }

    /**
     * Only the three org_ constants use this form, so only they carry a property, each "orgFlags".
     */
    private EnumFeature(String code, String title, String narrative, String description, String property) {
        this.code = code;
        this.title = title;
        this.narrative = narrative;
        this.description = description;
        this.property = property;
    }

    /**
     * Exact, case-sensitive code match; unknown codes return null.
     */
    public static EnumFeature getEnumByCode(String code) {
        for (EnumFeature enumItem : EnumFeature.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem;
            }
        }
        return null;
    }

    public static String getNarrativeByCode(String code) {
        for (EnumFeature enumItem : EnumFeature.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem.getNarrative();
            }
        }
        return null;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * A new HashMap per call; keys whose field was never set, such as property on CONFIDENCE_VOTE,
     * are present with a null value.
     */
    public Map<String, String> getMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("code", this.getCode());
        map.put("title", this.getTitle());
        map.put("narrative", this.getNarrative());
        map.put("description", this.getDescription());
        map.put("property", this.getProperty());
        return map;
    }

    /**
     * Keyed by constant name, so each of the five entries appears once whatever its code.
     */
    public static Map<String, Object> getAllValuesMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (EnumFeature enumItem : EnumFeature.values()) {
            map.put(enumItem.name(), enumItem.getMap());
        }
        return map;
    }

    // org == true lists only the org-level features (codes prefixed "org_"), otherwise all the others
    public static List<Object> getAllValuesList(boolean org) {
        List<Object> list = new ArrayList<Object>();
        for (EnumFeature enumItem : EnumFeature.values()) {
            // Case-sensitive prefix test, e.g. "org_sync" counts as org-level; with org true the
            // list holds the three org_ maps, with false it holds confidenceVote and
            // privacyStatement.
            boolean use = enumItem.getCode().startsWith("org_") ? true : false;
            if (org && use) {
                list.add(enumItem.getMap());
            } else if (!org && !use) {
                list.add(enumItem.getMap());
            }
        }
        return list;
    }

    /**
     * All five codes in declaration order, org-level and others together.
     */
    public static List<String> getAllCodesList() {
        List<String> list = new ArrayList<String>();
        for (EnumFeature enumItem : EnumFeature.values()) {
            list.add(enumItem.getCode());
        }
        return list;
    }

    /**
     * Shows name, code, title and narrative only, leaving out description and property, e.g.
     * {PRIVACY_STATEMENT : {code : 'privacyStatement', title : 'Privacy Statement', narrative:
     * 'Privacy Related Links at Login Screen'}}.
     */
    @Override
    public String toString() {
        String json = "{" + this.name() + " : {code : " + "'" + this.getCode() + "'" + ", title : " + "'" + this.getTitle() + "'" + ", narrative: " + "'" + this.getNarrative() + "'}}";
        return json;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Like the other setters, changes the shared constant for every caller.
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
