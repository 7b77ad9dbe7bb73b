/*
 * Maps each key kind to the string prefix returned by getCode.
 */
package com.bradevan.safe.enums;

/**
 * Prefixes of the keys generated for Kendis entities (e.g. DEP-12).
 */
public enum EnumKeys {

	DEPENDENCY("DEP");

	private final String code;

	EnumKeys(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
