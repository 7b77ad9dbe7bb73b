/*
 * Describes one Jira project under an ALM account: its id, key and name, its issue types held as
 * one string, a set of field names to skip on sync, a style and a reference string. Entries are
 * built either from explicit values or from the project attributes of a Jira issue. Identity rests
 * on the project key alone, since equals and hashCode compare nothing else.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.jira.bo.JiraIssue2;

import java.io.Serializable;
import java.util.Set;

public class JiraProjectIssueTypes extends BaseEntity implements Serializable {

    private static final long serialVersionUID = -1961913773379848509L;

    private String almAccountId;
    private String jiraProjectId;
    private String jiraProjectKey;
    private String style;

    private String issueTypes;
    private Set<String> skipSyncFields;
    private String issueTypesReference;

    private String name;
    private boolean fromBacklog;

    public JiraProjectIssueTypes() {
        super();
    }

    /**
     * Leaves style, skipSyncFields and issueTypesReference null and fromBacklog false.
     */
    public JiraProjectIssueTypes(String almAccountId, String jiraProjectId, String jiraProjectKey, String issueTypes,
            String name) {
        super();
        this.almAccountId = almAccountId;
        this.jiraProjectId = jiraProjectId;
        this.jiraProjectKey = jiraProjectKey;
        this.issueTypes = issueTypes;
        this.name = name;
    }

    /**
     * Builds the project entry from the project attributes of the given Jira issue.
     */
    public JiraProjectIssueTypes(AlmAccount almAccount,Boolean fromBacklog, JiraIssue2 bo) {
       // almAccount and bo must not be null, as methods are called on both; fromBacklog is unboxed
       // into a primitive field, so passing null throws NullPointerException.
       super();
       this.almAccountId=almAccount.getId();
       this.jiraProjectId=bo.project("id");
       this.jiraProjectKey=bo.project("key");
       this.name=bo.project("name");
       this.fromBacklog=fromBacklog;
       // Issue types start null here and must be set afterwards through setIssueTypes.
       this.issueTypes= null;
       // tenant is an inherited field, copied so the entry carries the same tenant as its account.
       this.tenant = almAccount.getTenant();

    }

	/**
	 * Hashes only jiraProjectKey to stay consistent with equals; a null key yields 31 * 1 + 0 =
	 * 31, and any other key yields 31 plus its String hash.
	 */
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((jiraProjectKey == null) ? 0 : jiraProjectKey.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof lets subclass instances compare equal to this class when their keys match.
        if (!(obj instanceof JiraProjectIssueTypes))
            return false;
        // Account id, project id and name are ignored, so two entries with the same key under
        // different accounts are equal and a HashSet keeps only one.
        JiraProjectIssueTypes other = (JiraProjectIssueTypes) obj;
        if (jiraProjectKey == null) {
            if (other.jiraProjectKey != null)
                return false;
        } else if (!jiraProjectKey.equals(other.jiraProjectKey))
            return false;
        return true;
    }

    /**
     * @return the almAccountId
     */
    public String getAlmAccountId() {
        return almAccountId;
    }

    /**
     * @param almAccountId the almAccountId to set
     */
    public void setAlmAccountId(String almAccountId) {
        this.almAccountId = almAccountId;
    }

    /**
     * @param jiraKey the jiraKey to set
     */
    public void setJiraKey(String jiraKey) {
        // Writes the same field as setJiraProjectKey, and getJiraKey reads it like
        // getJiraProjectKey, so the two name pairs are interchangeable.
        this.jiraProjectKey = jiraKey;
    }

    public String getJiraKey() {
        return jiraProjectKey;
    }

    /**
     * @return the jiraProjectId
     */
    public String getJiraProjectId() {
        return jiraProjectId;
    }

    /**
     * @param jiraProjectId the jiraProjectId to set
     */
    public void setJiraProjectId(String jiraProjectId) {
        this.jiraProjectId = jiraProjectId;
    }

    public String getJiraProjectKey() {
        return jiraProjectKey;
    }

    public void setJiraProjectKey(String jiraProjectKey) {
        this.jiraProjectKey = jiraProjectKey;
    }

    /**
     * @return the issueTypes
     */
    public String getIssueTypes() {
        return issueTypes;
    }

    /**
     * @param string the issueTypes to set
     */
    public void setIssueTypes(String string) {
        this.issueTypes = string;
    }

    /**
     * @return the skipSyncFields
     */
    public Set<String> getSkipSyncFields() {
        // Returns the stored set itself, which is null until set; changes made through it alter
        // this entity.
        return skipSyncFields;
    }

    /**
     * @param skipSyncFields the skipSyncFields to set
     */
    public void setSkipSyncFields(Set<String> skipSyncFields) {
        this.skipSyncFields = skipSyncFields;
    }

    /**
     * @return the issueTypesReference
     */
    public String getIssueTypesReference() {
        return issueTypesReference;
    }

    /**
     * @param issueTypesReference the issueTypesReference to set
     */
    public void setIssueTypesReference(String issueTypesReference) {
        this.issueTypesReference = issueTypesReference;
    }

    /**
     * @return the style
     */
    public String getStyle() {
        return style;
    }

    /**
     * @param style the style to set
     */
    public void setStyle(String style) {
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the fromBacklog
     */
    public boolean isFromBacklog() {
        return fromBacklog;
    }

    /**
     * @param fromBacklog the fromBacklog to set
     */
    public void setFromBacklog(boolean fromBacklog) {
        this.fromBacklog = fromBacklog;
    }
}
