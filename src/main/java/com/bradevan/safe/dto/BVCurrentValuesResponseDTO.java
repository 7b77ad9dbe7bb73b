/*
 * Returns current values keyed by string, with a message and a Boolean success flag that may be
 * null.
 */
package com.bradevan.safe.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BVCurrentValuesResponseDTO {
	private Boolean success;
	private String message;
	private Map<String, Object> data;
}
