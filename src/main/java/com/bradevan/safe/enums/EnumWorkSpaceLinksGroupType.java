/*
 * Names the personal and shared link-group kinds. getEnumByCode matches the lowercase code exactly
 * and returns null for anything else, so "Personal" or null gives null.
 */
package com.bradevan.safe.enums;

public enum EnumWorkSpaceLinksGroupType {
	PERSONAL("personal", "Personal"), SHARED("shared", "Shared");

	private String code;
	private String narrative;

	private EnumWorkSpaceLinksGroupType(String code, String narrative) {
		this.code = code;
		this.narrative = narrative;
	}

	public String getCode() {
		return code;
	}

	public String getNarrative() {
		return narrative;
	}

	public static EnumWorkSpaceLinksGroupType getEnumByCode(String code) {
		for (EnumWorkSpaceLinksGroupType enumItem : EnumWorkSpaceLinksGroupType.values()) {
			if (enumItem.getCode().equals(code)) {
				return enumItem;
			}
		}
		return null;
	}
}
