/*
 * Names the contexts a collaboration can belong to, each with a code and a title that are the same
 * lower-case text.
 */
package com.bradevan.safe.enums;

public enum EnumCollaborationTypeContext {

	SESSION("session", "session"),
	SOLUTION("solution", "solution"),
	WORKSPACE("workspace", "workspace");
	
	private String code;
	private String title;

	private EnumCollaborationTypeContext(String code) {
		this.code = code;
	}

	private EnumCollaborationTypeContext(String code, String title) {
		this.code = code;
		this.title = title;
	}

	/**
	 * Looks up by code exactly and case-sensitively, returning null for null or unknown input.
	 * "session" gives SESSION, while "SESSION" gives null.
	 */
	public static EnumCollaborationTypeContext getEnumByCode(String code) {
		if (code == null) {
			return null;
		}
		for (EnumCollaborationTypeContext enumItem : EnumCollaborationTypeContext.values()) {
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
