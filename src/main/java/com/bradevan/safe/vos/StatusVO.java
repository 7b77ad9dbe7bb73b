/*
 * Mirrors a Status entity as a serializable value object of fifteen String fields. These cover
 * identity and display data, the category, the jira-prefixed project, issue type, status and
 * category ids, the tfs-prefixed ids, and the owning session, solution and alm ids. The Status
 * constructor copies every field in one pass; afterwards each field has a plain getter and setter.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.Status;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class structure. Adding,
 * removing or retyping a field changes that value and makes previously serialized StatusVO
 * instances unreadable.
 */
public class StatusVO implements Serializable {
    private String id;
    private String title;
    private String color;
    private String category;
    private String jiraProjKey;
    private String jiraIssueTypeId;
    private String jiraStatusId;
    private String jiraStatusCatId;
    private String jiraStatusOriginalCategory;
    private String tfsId;
    private String tfsProject;
    private String tfsProjectId;
    private String sessionId;
    private String solutionId;
    private String almId;

    /**
     * Leaves all fifteen fields null, for callers that fill the object through the setters.
     */
    public StatusVO() {}

    /**
     * Copies each Status value through its getter, in declaration order. Because every field is a
     * String, later changes to the Status do not show up here, and a null argument throws
     * NullPointerException on the first call. When a field is added to both classes, a matching
     * line must be added here, or the new value stays null.
     */
    public StatusVO(Status createdStatus) {
        this.id = createdStatus.getId();
        this.title = createdStatus.getTitle();
        this.color = createdStatus.getColor();
        this.category = createdStatus.getCategory();
        this.jiraProjKey = createdStatus.getJiraProjKey();
        this.jiraIssueTypeId = createdStatus.getJiraIssueTypeId();
        this.jiraStatusId = createdStatus.getJiraStatusId();
        this.jiraStatusCatId = createdStatus.getJiraStatusCatId();
        this.jiraStatusOriginalCategory = createdStatus.getJiraStatusOriginalCategory();
        this.tfsId = createdStatus.getTfsId();
        this.tfsProject = createdStatus.getTfsProject();
        this.tfsProjectId = createdStatus.getTfsProjectId();
        this.sessionId = createdStatus.getSessionId();
        this.solutionId = createdStatus.getSolutionId();
        this.almId = createdStatus.getAlmId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getJiraProjKey() {
        return jiraProjKey;
    }

    public void setJiraProjKey(String jiraProjKey) {
        this.jiraProjKey = jiraProjKey;
    }

    public String getJiraIssueTypeId() {
        return jiraIssueTypeId;
    }

    public void setJiraIssueTypeId(String jiraIssueTypeId) {
        this.jiraIssueTypeId = jiraIssueTypeId;
    }

    public String getJiraStatusId() {
        return jiraStatusId;
    }

    public void setJiraStatusId(String jiraStatusId) {
        this.jiraStatusId = jiraStatusId;
    }

    public String getJiraStatusCatId() {
        return jiraStatusCatId;
    }

    public void setJiraStatusCatId(String jiraStatusCatId) {
        this.jiraStatusCatId = jiraStatusCatId;
    }

    public String getJiraStatusOriginalCategory() {
        return jiraStatusOriginalCategory;
    }

    public void setJiraStatusOriginalCategory(String jiraStatusOriginalCategory) {
        this.jiraStatusOriginalCategory = jiraStatusOriginalCategory;
    }

    public String getTfsId() {
        return tfsId;
    }

    public void setTfsId(String tfsId) {
        this.tfsId = tfsId;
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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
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
