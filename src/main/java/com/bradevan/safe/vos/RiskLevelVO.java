/*
 * Holds only a risk level's name.
 */
package com.bradevan.safe.vos;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RiskLevelVO {
	private String name;
}
