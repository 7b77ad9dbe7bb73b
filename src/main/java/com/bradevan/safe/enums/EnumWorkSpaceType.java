/*
 * Lists workspace kinds, each with a numeric code, a string value, an optional short prefix and a
 * display narrative. It offers lookups by code or by value, plus conversions to maps and lists.
 * getMap is the shared building block: getAllValuesMap keys its result by constant name, and
 * getAllValuesList keeps declaration order. The setters change the shared constants for the whole
 * JVM.
 */
package com.bradevan.safe.enums;

import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EnumWorkSpaceType {
	RELEASE_TRAIN(0, "ReleaseTrain", "ART", "Release Train"), 
	SOLUTION(1, "SolutionTrain", "ST", "Solution Train"),
	PORTFOLIO(2, "Portfolio", "PTF", "Portfolio"), 
	/**
	 * Uses the three-argument constructor, so "Organization" lands in prefix and narrative stays
	 * null.
	 */
	ORGANIZATION(3, "Organization", "Organization"), 
	OBJECTIVES(4, "Objectives", "OBJ", "Objectives"), 
	
	BATCHES(5, "batch", "B", "Batches");

	private String prefix;
	private Integer code;
	private String value;
	private String narrative;

	private EnumWorkSpaceType(Integer code, String value) {
		this.code = code;
		this.value = value;
	}

	private EnumWorkSpaceType(Integer code, String value, String prefix) {
		this.code = code;
		this.value = value;
		this.prefix = prefix;
	}

	/**
	 * Leaves code and prefix null; no constant uses it.
	 */
	private EnumWorkSpaceType(String value, String narrative) {
		this.value = value;
		this.narrative = narrative;
	}
	
	private EnumWorkSpaceType(Integer code, String value, String prefix, String narrative) {
		this.prefix = prefix;
		this.code = code;
		this.value = value;
		this.narrative = narrative;
	}

	/**
	 * Compares with Integer.equals, so a null argument or a code outside 0 to 5 returns null.
	 */
	public static EnumWorkSpaceType getEnumByCode(Integer code) {
		for (EnumWorkSpaceType enumItem : EnumWorkSpaceType.values()) {
			if (enumItem.getCode().equals(code)) {
				return enumItem;
			}
		}
		return null;
	}

	public static EnumWorkSpaceType getEnumByValue(String value) {
		for (EnumWorkSpaceType enumItem : EnumWorkSpaceType.values()) {
			if (enumItem.getValue().equals(value)) {
				return enumItem;
			}
		}
		return null;
	}

	public Map<String, String> getMap() {
		Map<String, String> map = new HashMap<>();
		// code is written as a string only when PropertyValidator accepts it. prefix and narrative
		// are put even when null, so ORGANIZATION yields narrative=null.
		if (PropertyValidator.isValid(this.getCode())) {
			map.put("code", this.getCode().toString());
		}
		map.put("value", this.getValue());
		map.put("prefix", this.getPrefix());
		map.put("narrative", this.getNarrative());
		return map;
	}

	public static Map<String, Object> getAllValuesMap() {
		Map<String, Object> map = new HashMap<>();
		for (EnumWorkSpaceType enumItem : EnumWorkSpaceType.values()) {
			map.put(enumItem.name(), enumItem.getMap());
		}
		return map;
	}

	public static List<EnumWorkSpaceType> getAllEnumList() {
		List<EnumWorkSpaceType> list = new ArrayList<>();
		for (EnumWorkSpaceType enumItem : EnumWorkSpaceType.values()) {
			list.add(enumItem);
		}
		return list;
	}
	
	public static List<Object> getAllValuesList() {
		List<Object> list = new ArrayList<>();
		for (EnumWorkSpaceType enumItem : EnumWorkSpaceType.values()) {
			list.add(enumItem.getMap());
		}
		return list;
	}
	
	/**
	 * Collects each constant's value string in declaration order, from ReleaseTrain through batch,
	 * not the numeric codes.
	 */
	public static List<String> getAllCodesList() {
		List<String> list = new ArrayList<>();
		for (EnumWorkSpaceType enumItem : EnumWorkSpaceType.values()) {
			list.add(enumItem.getValue());
		}
		return list;
	}

	public String getValue() {
		return value;
	}

	/**
	 * This String overload writes the value field; the Integer overload below sets code.
	 */
	public void setCode(String code) {
		this.value = code;
	}

	@Override
	public String toString() {
		// Only the name and value appear, for example {BATCHES : {value : 'batch'}}.
		String json = "{" + this.name() + " : {value : '" + getValue() + "'}" + "}";
		return json;
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getNarrative() {
		return narrative;
	}

	public void setNarrative(String narrative) {
		this.narrative = narrative;
	}
}
