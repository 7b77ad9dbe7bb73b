/*
 * Risk probability option with a title and a code, shaped like RiskImpact.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A probability value a risk register offers.
 */
@Getter
@Setter
public class RiskProbability extends BaseEntity {

	private String title;

	private String code;
}
