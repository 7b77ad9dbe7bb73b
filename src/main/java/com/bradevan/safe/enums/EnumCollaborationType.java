/*
 * Names the collaboration kinds, each with a short code and a display title.
 */
package com.bradevan.safe.enums;

public enum EnumCollaborationType {

	GENERAL("general", "general"),
	INSPECT_AND_ADAPT("inspect", "Inspect and Adapt");

	private String code;
	private String title;

	private EnumCollaborationType(String code) {
		this.code = code;
	}

	private EnumCollaborationType(String code, String title) {
		this.code = code;
		this.title = title;
	}

	/**
	 * Matches the code exactly and case-sensitively, and returns null for null or unknown input.
	 * The code "inspect" maps to INSPECT_AND_ADAPT, which valueOf would not do.
	 */
	public static EnumCollaborationType getEnumByCode(String code) {
		if (code == null) {
			return null;
		}
		for (EnumCollaborationType enumItem : EnumCollaborationType.values()) {
			if (enumItem.code.equals(code)) {
				return enumItem;
			}
		}
		return null;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

}
