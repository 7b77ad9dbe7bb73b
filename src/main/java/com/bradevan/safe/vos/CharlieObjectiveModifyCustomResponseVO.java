/*
 * Plain holder of the reply fields, filled by the caller through Lombok setters.
 */
package com.bradevan.safe.vos;

import lombok.Getter;
import lombok.Setter;

/** Charlie AI answer with a rewritten objective and its description. */
@Getter
@Setter
public class CharlieObjectiveModifyCustomResponseVO {
	private boolean success;
	private String objective;
	private String description;
	private Integer tokens_used;
	private String error;
}
