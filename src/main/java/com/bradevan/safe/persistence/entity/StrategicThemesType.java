/*
 * Plain entity for one strategic themes type: a title, a default flag and an ordering sequence.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StrategicThemesType extends BaseEntity {

	private String title;

	private boolean isDefault;

	/**
	 * Integer division happens before boxing, so the sequence is a whole number. For example,
	 * nanoTime 12345678900 gives 123456.0. nanoTime counts from an arbitrary origin, so these
	 * defaults only order objects created within the same JVM run.
	 */
	private Double sequence = new Double(System.nanoTime() / 100000);

	/**
	 * For a boolean named isDefault, Lombok names the generated getter isDefault(), so this adds a
	 * get-prefixed accessor for the same flag.
	 */
	public boolean getDefault() {
		return isDefault;
	}
}
