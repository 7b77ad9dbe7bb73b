/*
 * Defines the two link-sharing levels for a board, each with a numeric code, a short title and a
 * description. Lookups by code return the constant or its description, and getMap, getAllValuesMap
 * and getAllValuesList turn the constants into plain maps for callers. The setters change fields
 * on the single shared constant, so a change is seen by every later caller in the JVM.
 */
package com.bradevan.safe.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EnumShareBoard {
	READ(0, "View", "Anyone with the link can view"), 
	WRITE(1, "Edit", "Anyone with the link can edit");
	
	private int code;
	private String title;
	private String narrative;
	
	/**
	 * Leaves title and narrative null; no constant uses it.
	 */
	private EnumShareBoard(int code) {
		this.code = code;
	}

	private EnumShareBoard(int code, String title, String narrative) {
		this.code = code;
		this.title = title;
		this.narrative = narrative;
	}
	
	/**
	 * Scans values() in order and returns null when no constant has the code, for example 2.
	 */
	public static EnumShareBoard getEnumByCode(int code) {
		for(EnumShareBoard enumItem : EnumShareBoard.values()) {
			if(enumItem.getCode() == code) {
				return enumItem;
			}
		}
		return null;
	}
	
	public static String getNarrativeByCode(int code) {
		for(EnumShareBoard enumItem : EnumShareBoard.values()) {
			if(enumItem.getCode() == code) {
				return enumItem.getNarrative();
			}
		}
		return null;
	}
	
	public Map<String, Object> getMap(){
		Map<String, Object> map = new HashMap<>();
		map.put("code", this.getCode());
		map.put("title", this.getTitle());
		map.put("narrative", this.getNarrative());
		return map;
	}
	
	public static Map<String, Object> getAllValuesMap(){
		Map<String, Object> map = new HashMap<>();
		for(EnumShareBoard enumItem : EnumShareBoard.values()) {
			// Keys are constant names, so READ maps to a map holding code 0, title View and its
			// narrative.
			map.put(enumItem.name() , enumItem.getMap());
		}
		return map;
	}
	
	public static List<Object> getAllValuesList(){
		List<Object> list = new ArrayList<Object>();
		for(EnumShareBoard enumItem : EnumShareBoard.values()) {
			list.add(enumItem.getMap());
		}
		return list;
	}
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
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
	
	@Override
	public String toString() {
		// Builds a JSON-like string with unquoted keys and leaves out title, for example {READ :
		// {code : '0', narrative: 'Anyone with the link can view'}}.
		String json = "{"
				+ this.name() + " : {code : '" + getCode() + "', narrative: '" + getNarrative() + "'}"
				+ "}";
		return json;
	}
}
