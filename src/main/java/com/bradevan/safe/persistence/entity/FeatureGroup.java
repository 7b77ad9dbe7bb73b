/*
 * Entity holding only a name in addition to the inherited BaseEntity fields.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A named group of registered features.
 */
@Getter
@Setter
public class FeatureGroup extends BaseEntity {

	private String name;
}
