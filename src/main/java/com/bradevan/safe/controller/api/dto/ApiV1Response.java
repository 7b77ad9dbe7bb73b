/*
 * Wraps one V1 API object as a key-value map under data, with Lombok accessors and an empty
 * constructor.
 */
package com.bradevan.safe.controller.api.dto;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Single-object answer of the V1 API. */
@Getter
@Setter
@NoArgsConstructor
public class ApiV1Response {
	private Map<String, Object> data;

	public ApiV1Response(Map<String, Object> data) {
		this.data = data;
	}
}
