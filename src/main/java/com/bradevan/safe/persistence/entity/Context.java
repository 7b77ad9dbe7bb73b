/*
 * Embedded per-item-type setting of a field: whether it shows and whether it is required. Both are
 * boxed, so null means unset.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * How a field behaves for one item type of a module.
 */
@Getter
@Setter
public class Context {

	private String itemTypeId;

	private Boolean isVisible;

	private Boolean isMandatory;

}
