/*
 * Carries only a work item type's name, with Lombok accessors.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * An Azure DevOps work item type.
 */
@Getter
@Setter
public class TFSWorkItemType {

	private String name;
}
