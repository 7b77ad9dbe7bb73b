/*
 * Where a board lives: type tells the kind of container, and id and key identify it, all as
 * Strings.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JiraBoardLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String id;
	private String key;

}
