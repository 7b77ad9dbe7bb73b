/*
 * Carries the single message of a V1 API error, with Lombok accessors and an empty constructor.
 */
package com.bradevan.safe.controller.api.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Error body of the V1 API. */
@Getter
@Setter
@NoArgsConstructor
public class ApiV1ErrorResponse {
	private String message;

	public ApiV1ErrorResponse(String message) {
		this.message = message;
	}
}
