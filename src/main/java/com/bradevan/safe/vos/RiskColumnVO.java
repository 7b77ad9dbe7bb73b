/*
 * Holds only the value key of a column.
 */
package com.bradevan.safe.vos;

import lombok.Getter;
import lombok.Setter;

/** A risk register column chosen for export, by its value key. */
@Getter
@Setter
public class RiskColumnVO {
	private String value;
}
