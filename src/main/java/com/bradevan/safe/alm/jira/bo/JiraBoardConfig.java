/*
 * Serializable holder of a board configuration's id, name and the JiraBoardLocation that says
 * where the board lives.
 */
package com.bradevan.safe.alm.jira.bo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * /rest/agile/1.0/board/{id}/configuration: only the location is read.
 */
@Getter
@Setter
public class JiraBoardConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private JiraBoardLocation location;

}
