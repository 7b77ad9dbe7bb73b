/*
 * Email notification roles, each with a short code and a sentence of narrative, plus helpers that
 * expose the constants as maps, lists and strings. getMap builds the per-constant view that
 * getAllValuesMap and getAllValuesList both reuse.
 */
package com.bradevan.safe.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EnumEmailConfig {

    USER_RESPONSIBLE ("Responsible","I am responsible of dependency"),
    USER_WATCHER("Watcher","I am added as watcher of dependency"),
    USER_REPORTER("Reporter","I am reporter of dependency");

    private String code;
    private String narrative;

    private EnumEmailConfig(String code) {
        this.code = code;
    }

    private EnumEmailConfig(String code, String narrative) {
        this.code = code;
        this.narrative = narrative;
    }
    /**
     * Exact, case-sensitive match in declaration order; "watcher" finds nothing and returns null.
     */
    public static EnumEmailConfig getEnumByCode(String code) {
        for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem;
            }
        }
        return null;
    }

    public static String getNarrativeByCode(String code) {
        for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {
            if (enumItem.getCode().equals(code)) {
                return enumItem.getNarrative();
            }
        }
        return null;
    }

    /**
     * Builds a fresh HashMap on each call, so callers may edit it without touching the constant.
     */
    public Map<String, String> getMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("code", this.getCode());
        map.put("narrative", this.getNarrative());
        return map;
    }

    public static Map<String, Object> getAllValuesMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {
            map.put(enumItem.name(), enumItem.getMap());
        }
        return map;
    }

    /**
     * Follows declaration order: responsible, watcher, reporter.
     */
    public static List<Object> getAllValuesList() {
        List<Object> list = new ArrayList<Object>();
        for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {
            list.add(enumItem.getMap());
        }
        return list;
    }

    public static List<String> getAllCodesList() {
        List<String> list = new ArrayList<String>();
        for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {
            list.add(enumItem.getCode());
        }
        return list;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }

    /**
     * Produces JSON-like text with single-quoted values, e.g. {USER_REPORTER : {code : 'Reporter',
     * narrative: 'I am reporter of dependency'}}.
     */
    @Override
    public String toString() {
        String json = "{" + this.name() + " : {code : " + "'" + this.getCode() + "'" + ", narrative: " + "'" + this.getNarrative() + "'}}";
        return json;
    }

}
