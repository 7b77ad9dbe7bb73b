/*
 * Named set of states with a default flag.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Transient;

@Getter
@Setter
public class StateScheme extends BaseEntity {

	private String title;

	private Boolean isDefault;

	/** Loaded from the states that reference this scheme; not stored. */
	@Transient
	private List<State> states;

	/**
	 * An extra setter name for isDefault beside the generated setIsDefault; both write the same
	 * field.
	 */
	public void setDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}
}
