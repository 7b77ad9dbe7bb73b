/*
 * Carries only a container's id.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.utils.PropertyValidator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Reference to a container. */
@Getter
@Setter
@NoArgsConstructor
public class ContainerVO {
	private String id;

	/**
	 * When PropertyValidator rejects the container, id stays null.
	 */
	public ContainerVO(Container container) {
		if (PropertyValidator.isValid(container)) {
			this.id = container.getId();
		}
	}
}
