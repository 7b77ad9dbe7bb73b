/*
 * Carries the inputs of one search or sync request as a flat set of fields with paired getters and
 * setters, plus a toString for logging. Nothing here validates or links the fields. Callers fill
 * only the fields their operation needs, so any field may be null except the two Boolean flags,
 * which start as false. The object keeps the list, filter and entity references it is given, so
 * changes made through those references after a set are seen by later gets.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.IssueType;

import java.io.Serializable;
import java.util.List;

/**
 * Because the class implements Serializable, writing an instance fails with
 * NotSerializableException if any non-null field holds an object whose class is not serializable.
 * Changing the explicit serialVersionUID makes instances serialized under the old number fail to
 * deserialize with InvalidClassException.
 */
public class SearchVO implements Serializable {
    //1. constant declaration
    private static final long serialVersionUID = 325268289892889476L;

    private String syncId;
    private String itemKeys;
    private String sessionId;
    private String almConfigId;
    private JiraFilter filter;
    private List<JiraIssue> jiraItems;
    private String featureId;
    private JiraIssueLinkType linkType;
    private List<JiraIssueLinkType> linkTypes;
    private String teamContainerId;
    private String sessionBoardId;
    private String itemTypeTobeConvertedInto;
    /**
     * Starts as false rather than null, so a caller that never sets it reads false. Calling the
     * setter with null makes the getter return null, and unboxing that result without a check
     * throws.
     */
    private Boolean willBeEnabler = false;
    private List<BacklogMappingLinks> linkMappings;
    private String auditLog;
    private String eventType;
    private String metaMap;
    /**
     * Has the same false default as willBeEnabler, with the same null caveat once it is set
     * explicitly.
     */
    private Boolean syncOnly = false;
    private IssueType issueType;
    private String requestId;

    /**
     * Builds a log string from six fields only, in a fixed order: itemTypeTobeConvertedInto,
     * linkType, sessionBoardId, jiraItems, featureId, teamContainerId. Each null field is skipped
     * entirely. For example, with only sessionBoardId "B1" and teamContainerId "T1" set, the
     * result is "SearchVO [sessionBoardId=B1, teamContainerId=T1]". The ids, filter, session,
     * audit and request fields never appear.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SearchVO [");
        if (itemTypeTobeConvertedInto != null) {
            builder.append("itemTypeTobeConvertedInto=");
            builder.append(itemTypeTobeConvertedInto);
            builder.append(", ");
        }
        if (linkType != null) {
            builder.append("linkType=");
            builder.append(linkType);
            builder.append(", ");
        }
        if (sessionBoardId != null) {
            builder.append("sessionBoardId=");
            builder.append(sessionBoardId);
            builder.append(", ");
        }
        if (jiraItems != null) {
            builder.append("jiraItems=");
            // Appends the whole list through its own toString, so the output grows with the number
            // of issues and depends on how JiraIssue renders itself.
            builder.append(jiraItems);
            builder.append(", ");
        }
        if (featureId != null) {
            builder.append("featureId=");
            builder.append(featureId);
            builder.append(", ");
        }
        if (teamContainerId != null) {
            builder.append("teamContainerId=");
            builder.append(teamContainerId);
        }
        builder.append("]");
        return builder.toString();
    }

    public String getAlmConfigId() {
        return almConfigId;
    }

    public void setAlmConfigId(String almConfigId) {
        this.almConfigId = almConfigId;
    }

    public JiraFilter getFilter() {
        return filter;
    }

    public void setFilter(JiraFilter filter) {
        this.filter = filter;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getItemKeys() {
        return itemKeys;
    }

    public void setItemKeys(String itemKeys) {
        this.itemKeys = itemKeys;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes mappings changes this
     * object's state as well.
     */
    public List<BacklogMappingLinks> getLinkMappings() {
        return linkMappings;
    }

    public void setLinkMappings(List<BacklogMappingLinks> linkMappings) {
        this.linkMappings = linkMappings;
    }

    public String getFeatureId() {
        return featureId;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public JiraIssueLinkType getLinkType() {
        return linkType;
    }

    public void setLinkType(JiraIssueLinkType linkType) {
        this.linkType = linkType;
    }

    public List<JiraIssue> getJiraItems() {
        return jiraItems;
    }

    public void setJiraItems(List<JiraIssue> jiraItems) {
        this.jiraItems = jiraItems;
    }

    public String getTeamContainerId() {
        return teamContainerId;
    }

    public void setTeamContainerId(String teamContainerId) {
        this.teamContainerId = teamContainerId;
    }

    public String getSessionBoardId() {
        return sessionBoardId;
    }

    public void setSessionBoardId(String sessionBoardId) {
        this.sessionBoardId = sessionBoardId;
    }

    public String getItemTypeTobeConvertedInto() {
        return itemTypeTobeConvertedInto;
    }

    public void setItemTypeTobeConvertedInto(String itemTypeTobeConvertedInto) {
        this.itemTypeTobeConvertedInto = itemTypeTobeConvertedInto;
    }

    public Boolean getWillBeEnabler() {
        return willBeEnabler;
    }

    public void setWillBeEnabler(Boolean willBeEnabler) {
        this.willBeEnabler = willBeEnabler;
    }

    public String getMetaMap() {
        return metaMap;
    }

    public void setMetaMap(String metaMap) {
        this.metaMap = metaMap;
    }

    public Boolean getSyncOnly() {
        return syncOnly;
    }

    public void setSyncOnly(Boolean syncOnly) {
        this.syncOnly = syncOnly;
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public void setIssueType(IssueType issueType) {
        this.issueType = issueType;
    }

    public List<JiraIssueLinkType> getLinkTypes() {
        return linkTypes;
    }

    public void setLinkTypes(List<JiraIssueLinkType> linkTypes) {
        this.linkTypes = linkTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAuditLog() {
        return auditLog;
    }

    public void setAuditLog(String auditLog) {
        this.auditLog = auditLog;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

}
