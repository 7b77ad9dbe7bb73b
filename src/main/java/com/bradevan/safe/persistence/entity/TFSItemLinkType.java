/*
 * Carries only a link type's reference name, with Lombok accessors.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * An Azure DevOps work item link type.
 */
@Getter
@Setter
public class TFSItemLinkType {

	private String referenceName;
}
