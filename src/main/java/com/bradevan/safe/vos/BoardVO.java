/*
 * Plain Lombok holder of a board's id, name and disabled flag.
 */
package com.bradevan.safe.vos;

import lombok.Getter;
import lombok.Setter;

/** A board (session) as linked to a risk register. */
@Getter
@Setter
public class BoardVO {
	private String id;
	private String name;
	private boolean disabled;
}
