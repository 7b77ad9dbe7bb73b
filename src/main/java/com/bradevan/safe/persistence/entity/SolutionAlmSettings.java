package com.bradevan.safe.persistence.entity;

import java.util.List;

public class SolutionAlmSettings {
	/**
	 * Instantiates a new solution alm settings.
	 *
	 * @param solutionId
	 *            the solution id
	 * @param almAccountId
	 *            the alm account id
	 */
	public SolutionAlmSettings(String solutionId, String almAccountId) {
		// This is the only constructor, and it sets only the two ids. dependencyEnabled and
		// linkTypes stay null until set, so callers must handle a null Boolean rather than
		// unboxing it or assuming false.
		this.solutionId = solutionId;
		this.almAccountId = almAccountId;
	}

	/** The alm account id. */
	private String almAccountId;

	/** The solution id. */
	private String solutionId;

	/** The dependency enabled. */
	private Boolean dependencyEnabled;

	/** The link types. */
	private List<String> linkTypes;

	/**
	 * Gets the alm account id.
	 *
	 * @return the alm account id
	 */
	public String getAlmAccountId() {
		return almAccountId;
	}

	/**
	 * Sets the alm account id.
	 *
	 * @param almAccountId
	 *            the new alm account id
	 */
	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}

	/**
	 * Gets the solution id.
	 *
	 * @return the solution id
	 */
	public String getSolutionId() {
		return solutionId;
	}

	/**
	 * Sets the solution id.
	 *
	 * @param solutionId
	 *            the new solution id
	 */
	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}

	/**
	 * Gets the dependency enabled.
	 *
	 * @return the dependency enabled
	 */
	public Boolean getDependencyEnabled() {
		return dependencyEnabled;
	}

	/**
	 * Sets the dependency enabled.
	 *
	 * @param dependencyEnabled
	 *            the new dependency enabled
	 */
	public void setDependencyEnabled(Boolean dependencyEnabled) {
		this.dependencyEnabled = dependencyEnabled;
	}

	/**
	 * Gets the link types.
	 *
	 * @return the link types
	 */
	public List<String> getLinkTypes() {
		return linkTypes;
	}

	/**
	 * Sets the link types.
	 *
	 * @param linkTypes
	 *            the new link types
	 */
	public void setLinkTypes(List<String> linkTypes) {
		this.linkTypes = linkTypes;
	}

}
