/*
 * Exposes a session's display data as a plain object: id, title, parent and child item names, the
 * alm and flagged-field flags, and the active board id. One constructor copies these eight values
 * from a Session entity. The no-arg constructor instead seeds parentItem and childItem with
 * default labels and leaves the rest null. Unlike the neighbouring value objects, this class does
 * not implement Serializable.
 */
package com.bradevan.safe.vos;

import com.bradevan.safe.persistence.entity.Session;

public class SessionVO {
    //2. Variable declaration
    private String id;
    private String title;

    /**
     * Copies each value once; because all fields are Strings or Booleans, later changes to the
     * Session do not reach this object. A null argument throws NullPointerException on the first
     * getter call. The no-arg constructor's default labels are not applied here, so a Session with
     * a null parentItem yields null.
     */
    public SessionVO(Session created) {
        this.id = created.getId();
        this.title = created.getTitle();
        this.almEnabled = created.getAlmEnabled();
        this.parentItem = created.getParentItem();
        this.childItem = created.getChildItem();
        this.jiraFlaggedFieldEnabled = created.getJiraFlaggedFieldEnabled();
        this.kendisFlaggedFieldEnabled = created.getKendisFlaggedFieldEnabled();
        this.activeSessionBoard = created.getActiveSessionBoard();
    }

    public Boolean isAlmEnabled() {
        return almEnabled;
    }

    public void setAlmEnabled(Boolean almEnabled) {
        this.almEnabled = almEnabled;
    }

    private Boolean almEnabled;
    private String parentItem;
    private String childItem;
    private Boolean jiraFlaggedFieldEnabled;
    private Boolean kendisFlaggedFieldEnabled;
    private String activeSessionBoard;

    //3. Constructor
    public SessionVO() {
        // These two labels apply only to objects built without arguments.
        this.parentItem = "Feature";
        this.childItem = "User story";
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

    public Boolean getJiraFlaggedFieldEnabled() {
        return jiraFlaggedFieldEnabled;
    }

    public void setJiraFlaggedFieldEnabled(Boolean jiraFlaggedFieldEnabled) {
        this.jiraFlaggedFieldEnabled = jiraFlaggedFieldEnabled;
    }

    public Boolean getKendisFlaggedFieldEnabled() {
        return kendisFlaggedFieldEnabled;
    }

    public void setKendisFlaggedFieldEnabled(Boolean kendisFlaggedFieldEnabled) {
        this.kendisFlaggedFieldEnabled = kendisFlaggedFieldEnabled;
    }

    public String getActiveSessionBoard() {
        return activeSessionBoard;
    }

    public void setActiveSessionBoard(String activeSessionBoard) {
        this.activeSessionBoard = activeSessionBoard;
    }
}
