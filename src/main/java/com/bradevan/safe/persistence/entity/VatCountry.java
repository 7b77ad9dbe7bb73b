/*
 * Entity for a country's VAT code, name, rate and mandatory flag.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VatCountry extends BaseEntity {

	private String code;

	private String name;

	/**
	 * Primitive float, so an unset rate reads as 0.0, while isMandatory stays null.
	 */
	private float vatRate;

	private Boolean isMandatory;

	public VatCountry() {
		super();
	}

	public VatCountry(String id) {
		super(id);
	}
}
