/*
 * Risk impact option with a title and a code.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A impact value a risk register offers.
 */
@Getter
@Setter
public class RiskImpact extends BaseEntity {

	private String title;

	private String code;
}
