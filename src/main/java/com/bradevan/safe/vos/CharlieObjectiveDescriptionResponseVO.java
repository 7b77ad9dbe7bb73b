/*
 * Plain holder of the reply; response is a string-to-string map of the generated text.
 */
package com.bradevan.safe.vos;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Charlie AI answer with generated objective descriptions. */
@Getter
@Setter
public class CharlieObjectiveDescriptionResponseVO {
	private boolean success;
	private Map<String, String> response;
	private Integer tokens_used;
	private String error;
}
