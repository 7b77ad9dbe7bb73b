/*
 * Responses are built through two static factories, each setting the success flag to match the
 * outcome.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

/** Envelope of the system field endpoints: a success flag, a message, the data or an error code. */
@Getter
@Setter
public class ApiResponseDTO<T> {
	private boolean success;
	private String message;
	private T data;
	private String errorCode;

	/**
	 * Leaves errorCode null, so a success envelope carries only the data and a message.
	 */
	public static <T> ApiResponseDTO<T> success(T data, String message) {
		ApiResponseDTO<T> response = new ApiResponseDTO<>();
		response.setSuccess(true);
		response.setData(data);
		response.setMessage(message);
		return response;
	}

	/**
	 * Leaves data null; the type parameter lets an error envelope match any endpoint's declared
	 * result type.
	 */
	public static <T> ApiResponseDTO<T> error(String message, String errorCode) {
		ApiResponseDTO<T> response = new ApiResponseDTO<>();
		response.setSuccess(false);
		response.setMessage(message);
		response.setErrorCode(errorCode);
		return response;
	}
}
