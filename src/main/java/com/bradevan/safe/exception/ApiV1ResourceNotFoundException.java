/*
 * Unchecked exception that carries only a message, with no cause or extra fields.
 */
package com.bradevan.safe.exception;

public class ApiV1ResourceNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApiV1ResourceNotFoundException(String message) {
		super(message);
	}
}
