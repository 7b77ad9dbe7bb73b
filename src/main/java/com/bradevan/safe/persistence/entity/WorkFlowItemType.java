/*
 * Describes one work item type in a workflow: its title, the ids it is tied to, a disabled flag,
 * and its transitions as a loosely typed Mongo object. Its status order is kept both as a stored
 * sequence string and as a transient status list that is filled separately.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.mongodb.DBObject;
import com.bradevan.safe.utils.DBObjectDeserializer;

import java.util.List;

import org.springframework.data.annotation.Transient;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkFlowItemType extends BaseEntity {

	private String title;
	private String statusSequence;
	private String tfsReferenceName;
	private String tfsProject;
	private String tfsProjectId;
	private String sessionId;
	private String solutionId;
	private String almId;
	/**
	 * Boxed Boolean with no initializer, so it is null, not false, until set; callers must handle
	 * null explicitly.
	 */
	private Boolean isDisabled;

	/**
	 * Jackson builds this field with DBObjectDeserializer rather than its default handling; the
	 * content has no fixed shape in this class.
	 */
	@JsonDeserialize(using = DBObjectDeserializer.class)
	private DBObject transitions;

	/**
	 * Not stored by Spring Data; null after a load until a caller fills it.
	 */
	@Transient
	private List<Status> statuses;

	public WorkFlowItemType() { }

	public WorkFlowItemType(String id) {
		super(id);
	}

	/**
	 * Calls BaseEntity's no-arg constructor implicitly, so unlike WorkFlowItemType(String) it sets
	 * no id.
	 */
	public WorkFlowItemType(String title, String tfsReferenceName) {
		this.title = title;
		this.tfsReferenceName = tfsReferenceName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Status> getStatuses() {
		return statuses;
	}

	public void setStatuses(List<Status> statuses) {
		this.statuses = statuses;
	}

	public String getStatusSequence() {
		return statusSequence;
	}

	public void setStatusSequence(String statusSequence) {
		this.statusSequence = statusSequence;
	}

	public String getTfsReferenceName() {
		return tfsReferenceName;
	}

	public void setTfsReferenceName(String tfsReferenceName) {
		this.tfsReferenceName = tfsReferenceName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public DBObject getTransitions() {
		return transitions;
	}

	public void setTransitions(DBObject transitions) {
		this.transitions = transitions;
	}

	public String getTfsProject() {
		return tfsProject;
	}

	public void setTfsProject(String tfsProject) {
		this.tfsProject = tfsProject;
	}

	public String getTfsProjectId() {
		return tfsProjectId;
	}

	public void setTfsProjectId(String tfsProjectId) {
		this.tfsProjectId = tfsProjectId;
	}

	public Boolean getIsDisabled() {
		return isDisabled;
	}

	public void setIsDisabled(Boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	public String getSolutionId() {
		return solutionId;
	}

	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}

	public String getAlmId() {
		return almId;
	}

	public void setAlmId(String almId) {
		this.almId = almId;
	}

}
