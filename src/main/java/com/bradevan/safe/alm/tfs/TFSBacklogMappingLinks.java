/*
 * Holds, for one Azure DevOps project by name and id, two String lists of link types: their
 * reference names and their display names.
 */
package com.bradevan.safe.alm.tfs;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The Azure DevOps link types (by reference name and display name) that lead from a filter's work
 * items to their children in one project.
 */
@Getter
@Setter
public class TFSBacklogMappingLinks implements Serializable {

	private static final long serialVersionUID = 1L;

	private String project;
	private String tfsProjectId;
	private List<String> linkTypes;
	private List<String> linkTypesName;

}
