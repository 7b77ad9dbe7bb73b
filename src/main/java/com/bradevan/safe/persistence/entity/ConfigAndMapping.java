/*
 * Holds one saved integration setup: a title, a referenced ALM account, TFS project identifiers,
 * Jira link types, issue types and projects, and the risk item type, link type and field mapping
 * lists. Every accessor stores or returns the field as is. The getters hand back the same list
 * objects they hold, so changing a returned list changes the entity.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class ConfigAndMapping extends BaseEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigAndMapping.class);
    private String title;
    @DBRef
    private AlmAccount almAccount;
    private String tfsProjectId;
    private String tfsProjectTfsId;
    private String tfsProjectName;
    private List<JiraIssueLinkType> jiraLinkTypes;
    private List<String> jiraTypes;
    /**
     * Each project is a string-to-string map; this class does not fix which keys it carries.
     */
    private List<Map<String, String>> jiraProjects;
    private String riskItemType;
    private String riskItemTypeName;
    private String riskLinkType;
    /**
     * Mapping entries are free-form maps with Object values, so readers must check or cast each
     * value's type.
     */
    private List<Map<String, Object>> riskFieldsMappings;
    /**
     * Kept separate from riskFieldsMappings, although both lists share the same element shape.
     */
    private List<Map<String, Object>> riskCsutomFieldsMappings;

    public ConfigAndMapping() {
        super();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AlmAccount getAlmAccount() {
        return almAccount;
    }

    public void setAlmAccount(AlmAccount almAccount) {
        this.almAccount = almAccount;
    }

    public String getTfsProjectId() {
        return tfsProjectId;
    }

    public void setTfsProjectId(String tfsProjectId) {
        this.tfsProjectId = tfsProjectId;
    }

    public List<Map<String, Object>> getRiskFieldsMappings() {
        return riskFieldsMappings;
    }

    public void setRiskFieldsMappings(List<Map<String, Object>> riskFieldsMappings) {
        this.riskFieldsMappings = riskFieldsMappings;
    }

    public String getRiskItemType() {
        return riskItemType;
    }

    public void setRiskItemType(String riskItemType) {
        this.riskItemType = riskItemType;
    }

    public String getRiskLinkType() {
        return riskLinkType;
    }

    public void setRiskLinkType(String riskLinkType) {
        this.riskLinkType = riskLinkType;
    }

    public String getTfsProjectTfsId() {
        return tfsProjectTfsId;
    }

    public void setTfsProjectTfsId(String tfsProjectTfsId) {
        this.tfsProjectTfsId = tfsProjectTfsId;
    }

    public String getRiskItemTypeName() {
        return riskItemTypeName;
    }

    public void setRiskItemTypeName(String riskItemTypeName) {
        this.riskItemTypeName = riskItemTypeName;
    }

    public String getTfsProjectName() {
        return tfsProjectName;
    }

    public void setTfsProjectName(String tfsProjectName) {
        this.tfsProjectName = tfsProjectName;
    }

    public List<Map<String, Object>> getRiskCsutomFieldsMappings() {
        return riskCsutomFieldsMappings;
    }

    public void setRiskCsutomFieldsMappings(List<Map<String, Object>> riskCsutomFieldsMappings) {
        this.riskCsutomFieldsMappings = riskCsutomFieldsMappings;
    }

    public List<JiraIssueLinkType> getJiraLinkTypes() {
        return jiraLinkTypes;
    }

    public List<String> getJiraTypes() {
        return jiraTypes;
    }

    public void setJiraTypes(List<String> jiraTypes) {
        this.jiraTypes = jiraTypes;
    }

    public void setJiraLinkTypes(List<JiraIssueLinkType> jiraLinkTypes) {
        this.jiraLinkTypes = jiraLinkTypes;
    }

    public List<Map<String, String>> getJiraProjects() {
        return jiraProjects;
    }

    public void setJiraProjects(List<Map<String, String>> jiraProjects) {
        this.jiraProjects = jiraProjects;
    }

}
