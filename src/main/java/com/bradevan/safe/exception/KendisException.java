/*
 * Unchecked application error. Only the two-argument constructor sets code, so getCode returns
 * null for exceptions built any other way.
 */
package com.bradevan.safe.exception;

/**
 * Application error; {@code code} names the error kind for callers that branch on it.
 */
public class KendisException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String code;

	public KendisException() {
		super();
	}

	public KendisException(String message) {
		super(message);
	}

	public KendisException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
