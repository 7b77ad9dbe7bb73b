/*
 * Entity with no fields beyond those it inherits from BaseEntity.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExternalLink extends BaseEntity {

}
