/*
 * Stored counter whose seq holds the current value of the named sequence.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A named sequence (id is the sequence name).
 */
@Getter
@Setter
public class Counters extends BaseEntity {

	private Integer seq;

}
