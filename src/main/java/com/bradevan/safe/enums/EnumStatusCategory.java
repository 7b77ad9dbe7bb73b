/*
 * Maps task status categories to string codes and display narratives, with lookups from a code
 * back to the constant or to its narrative.
 */
package com.bradevan.safe.enums;

public enum EnumStatusCategory {
	OPEN("ToDo", "To Do"), 
	INPROGRESS("InProgress", "In Progress"),
	DONE("Done", "Done"),
	MISC("Misc", "Misc");
	
	private String code;
	private String narrative;
	
	EnumStatusCategory(String code) {
		this.code = code;
	}

	EnumStatusCategory(String code, String narrative) {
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
	
	public static EnumStatusCategory getEnumByCode(String code) {
		for(EnumStatusCategory enumItem : EnumStatusCategory.values()) {
			if(enumItem.getCode().equals(code)) {
				return enumItem;
			}
		}
		return null;
	}

	public static String getNarrativeByCode(String code) {
		for(EnumStatusCategory enumItem : EnumStatusCategory.values()) {
			if(enumItem.getCode().equals(code)) {
				return enumItem.getNarrative();
			}
		}
		return null;
	}
}
