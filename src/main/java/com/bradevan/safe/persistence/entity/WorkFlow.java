/*
 * Describes a workflow tied to a project, session or solution, with a type, a default flag, and
 * status and severity orderings. The enum lists the known types, but the type is kept as a free
 * String that starts as General, so values outside the enum are accepted. The sequences are stored
 * as strings. The matching status and severity lists are transient and are filled separately.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.springframework.data.annotation.Transient;

/**
 * Makes Jackson skip incoming properties that have no matching setter, such as workFlowTypes,
 * which getWorkFlowTypes adds on output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkFlow extends BaseEntity {

	private static final long serialVersionUID = 8159307673836841069L;
	
	public enum WorkFlowType {
		General,
		Risk,
		TFS,
		Dependency,
		Impediment,
		ActionPoint,
		Severity,
		Milestone,
		Objective,
		KR,
		Phases,
		StrategicThemes,
		group_objective;

		/**
		 * The group objective type with its two words swapped ("objective_group"); workflows of
		 * either type serve group objectives.
		 */
		public static String reverseGroup() {
			// Works only while the constant's name has exactly one underscore: with none, words
			// has a single entry and words[1] throws; with more, the extra parts are dropped.
			String[] words = group_objective.name().split("_");
			return words[1] + "_" + words[0];
		}
	};
	
	/**
	 * Returns a fresh copy of all constants on each call, so changing the array does not affect
	 * the enum.
	 */
	public WorkFlowType[] getWorkFlowTypes() {
		return WorkFlowType.values();
	}
	
	private String workflowType = WorkFlowType.General.toString();
	private String title;
	private String tfsProject;
	private String tfsProjectId;
	private String sessionId;
	private String solutionId;
	private String almId;

	@Transient
	private boolean isLinked = false;
	
	private boolean isDefault = false;

	private Boolean legacyThemeEnabled;
	
	/**
	 * Nothing in this class derives statuses from statusSequence or the reverse, so callers must
	 * keep the two consistent.
	 */
	private String statusSequence;
	@Transient
	private List<Status> statuses;
	private String severitySequence;
	@Transient
	private List<Severity> severities;
	

	public WorkFlow() {}

	public boolean isLinked() {
		return isLinked;
	}

	public void setLinked(boolean isLinked) {
		this.isLinked = isLinked;
	}

	public WorkFlow(String id) {
		super(id);
	}
	
	/**
	 * A null type keeps the General default; a null title leaves title null either way.
	 */
	public WorkFlow(String id, String title, String type) {
		super(id);
		
		if(title != null)
			this.title = title;
		
		if(type != null)
			this.workflowType = type;
	}

	
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWorkflowType() {
		return workflowType;
	}

	public void setWorkflowType(String workflowType) {
		this.workflowType = workflowType;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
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

	public List<Severity> getSeverities() {
		return severities;
	}

	public void setSeverities(List<Severity> severities) {
		this.severities = severities;
	}

	public void setStatusSequence(String statusSequence) {
		this.statusSequence = statusSequence;
	}

	public String getSeveritySequence() {
		return severitySequence;
	}

	public void setSeveritySequence(String severitySequence) {
		this.severitySequence = severitySequence;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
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

	public Boolean getLegacyThemeEnabled() {
		return legacyThemeEnabled;
	}

	public void setLegacyThemeEnabled(Boolean legacyThemeEnabled) {
		this.legacyThemeEnabled = legacyThemeEnabled;
	}
}
