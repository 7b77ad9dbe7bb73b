/*
 * Holds the state of one session board for passing between layers: its id, title and sprint count,
 * the containers, teams, sync mappings, configuration entities and statuses tied to it, and its
 * workflow ids, URLs and enabler settings. Each field has a plain getter and setter. Only id can
 * be set through a constructor, and only fromAddExisting, useEnabler and jiraContainer are given
 * an initial value. Fields are declared in several places between methods, but Java runs all field
 * initializers in textual order before any constructor body, so their placement does not change
 * behaviour.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.enums.EnumJiraContainer;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing Serializable means every non-null list element and entity reachable from these
 * fields must itself be serializable, or writing the object throws NotSerializableException.
 * Changing the serialVersionUID breaks reading of instances stored under the old number.
 */
public class SessionBoardVo implements Serializable {
    //1. constant declaration
    private static final long serialVersionUID = 325268289892889476L;

    //2. Variable declaration
    private String id;
    private String title;
    private Integer numberOfSprints;
    private List<Container> containers;
    private List<Team> teams;
    private List<ItemSyncMapper> itemSyncMapper;
    private SessionBoard sessionBoard;
    private List<AlmConfigurations> almConfigurations;
    private Boolean almEnabled;
    private String jiraBaseURL;
    private Boolean isWebhookExist;
    private HashMap<String, List<String>> deleteActions;
    private String parentItem;
    private String childItem;
    private String itemWorkFlowId;
    private String subItemWorkFlowId;

    /**
     * Reads workSpaceId, which is declared below; Java resolves fields wherever they appear in the
     * class.
     */
    public String getWorkSpaceId() {
        return workSpaceId;
    }

    public void setWorkSpaceId(String workSpaceId) {
        this.workSpaceId = workSpaceId;
    }

    private String workSpaceId;
    private String kendisBaseURL;
    private String syncId;
    /**
     * Starts as Boolean.FALSE, so getFromAddExisting returns false on a new object until a caller
     * sets it.
     */
    private Boolean fromAddExisting = Boolean.FALSE;
    private String enablerItem;
    public Boolean getUseEnabler() {
        return useEnabler;
    }

    public void setUseEnabler(Boolean useEnabler) {
        this.useEnabler = useEnabler;
    }

    /**
     * Defaults to Boolean.FALSE in the same way; its accessor pair sits above this declaration.
     */
    private Boolean useEnabler = Boolean.FALSE;
    private String enablerColor;
    private List<Status> jiraStatuses;
    /**
     * Initialized from the SPRINT constant's code when each instance is created, including through
     * the id constructor. It keeps that code until setJiraContainer replaces it.
     */
    private String jiraContainer = EnumJiraContainer.SPRINT.getCode();

    /**
     * Lists id, title, numberOfSprints, containers, teams and itemSyncMapper, in that order, and
     * skips any that are null. The URLs, configuration, statuses and flags are left out. For
     * example, new SessionBoardVo("S1") with itemSyncMapper set to an empty ArrayList prints
     * "SessionBoardVo [id=S1, teamSprints=[]]".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SessionBoardVo [");
        // Reads id and containers through their public getters rather than the fields, so a
        // subclass that overrides those getters changes what is printed here.
        if (getId() != null) {
            builder.append("id=");
            builder.append(getId());
            builder.append(", ");
        }
        if (title != null) {
            builder.append("title=");
            builder.append(title);
            builder.append(", ");
        }
        if (numberOfSprints != null) {
            builder.append("numberOfSprints=");
            builder.append(numberOfSprints);
            builder.append(", ");
        }
        if (getContainers() != null) {
            builder.append("container=");
            builder.append(getContainers());
            builder.append(", ");
        }
        if (teams != null) {
            builder.append("teams=");
            builder.append(teams);
            builder.append(", ");
        }
        if (itemSyncMapper != null) {
            // The itemSyncMapper list is printed under the label "teamSprints", so log searches
            // need that label rather than the field name.
            builder.append("teamSprints=");
            builder.append(itemSyncMapper);
        }
        builder.append("]");
        return builder.toString();
    }

    //4. Constructor
    public SessionBoardVo() {
    }

    /**
     * Sets id through setId; every other field keeps its declared initial value, which is null
     * unless one is given above.
     */
    public SessionBoardVo(String id) {
        setId(id);
    }

    public List<Team> getTeams() {
        return teams;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    public Integer getNumberOfSprints() {
        return numberOfSprints;
    }

    public void setNumberOfSprints(Integer numberOfSprints) {
        this.numberOfSprints = numberOfSprints;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SessionBoard getSessionBoard() {
        return sessionBoard;
    }

    public void setSessionBoard(SessionBoard sessionBoard) {
        this.sessionBoard = sessionBoard;
    }

    public List<ItemSyncMapper> getItemSyncMapper() {
        return itemSyncMapper;
    }

    public void setItemSyncMapper(List<ItemSyncMapper> itemSyncMapper) {
        this.itemSyncMapper = itemSyncMapper;
    }

    public List<Container> getContainers() {
        return containers;
    }

    public void setContainers(List<Container> containers) {
        this.containers = containers;
    }

    public List<AlmConfigurations> getAlmConfigurations() {
        return almConfigurations;
    }

    public void setAlmConfigurations(List<AlmConfigurations> almConfigurations) {
        this.almConfigurations = almConfigurations;
    }

    public Boolean getAlmEnabled() {
        return almEnabled;
    }

    public void setAlmEnabled(Boolean almEnabled) {
        this.almEnabled = almEnabled;
    }

    public List<Status> getJiraStatuses() {
        return jiraStatuses;
    }

    public void setJiraStatuses(List<Status> jiraStatuses) {
        this.jiraStatuses = jiraStatuses;
    }

    public String getJiraBaseURL() {
        return jiraBaseURL;
    }

    public void setJiraBaseURL(String jiraBaseURL) {
        this.jiraBaseURL = jiraBaseURL;
    }

    public String getJiraContainer() {
        return jiraContainer;
    }

    public void setJiraContainer(String jiraContainer) {
        this.jiraContainer = jiraContainer;
    }

    public String getParentItem() {
        return parentItem;
    }

    public void setParentItem(String parentItem) {
        this.parentItem = parentItem;
    }

    public String getChildItem() {
        return childItem;
    }

    public void setChildItem(String childItem) {
        this.childItem = childItem;
    }

    public String getItemWorkFlowId() {
        return itemWorkFlowId;
    }

    public void setItemWorkFlowId(String itemWorkFlowId) {
        this.itemWorkFlowId = itemWorkFlowId;
    }

    public String getSubItemWorkFlowId() {
        return subItemWorkFlowId;
    }

    public void setSubItemWorkFlowId(String subItemWorkFlowId) {
        this.subItemWorkFlowId = subItemWorkFlowId;
    }

    /**
     * Returns the stored map itself, so entries a caller adds or removes change this object's
     * state.
     */
    public HashMap<String, List<String>> getDeleteActions() {
        return deleteActions;
    }

    public void setDeleteActions(HashMap<String, List<String>> deleteActions) {
        this.deleteActions = deleteActions;
    }

    public Boolean getIsWebhookExist() {
        return isWebhookExist;
    }

    public void setIsWebhookExist(Boolean isWebhookExist) {
        this.isWebhookExist = isWebhookExist;
    }

    public String getEnablerColor() {
        return enablerColor;
    }

    public void setEnablerColor(String enablerColor) {
        this.enablerColor = enablerColor;
    }

    public String getKendisBaseURL() {
        return kendisBaseURL;
    }

    public void setKendisBaseURL(String kendisBaseURL) {
        this.kendisBaseURL = kendisBaseURL;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public Boolean getFromAddExisting() {
        return fromAddExisting;
    }

    public void setFromAddExisting(Boolean fromAddExisting) {
        this.fromAddExisting = fromAddExisting;
    }

    public String getEnablerItem() {
        return enablerItem;
    }

    public void setEnablerItem(String enablerItem) {
        this.enablerItem = enablerItem;
    }


}
