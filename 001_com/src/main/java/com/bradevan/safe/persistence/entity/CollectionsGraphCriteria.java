/*
 * Bundles the string selectors that narrow a graph query over collections on top of what
 * GraphCriteria carries: hierarchy level, collection type, item type, collection name, backlog
 * filter name and release train. It holds no logic of its own. Callers fill it through the
 * setters, and query code reads it back through the getters.
 */
package com.bradevan.safe.persistence.entity;

public class CollectionsGraphCriteria extends GraphCriteria {

    private String hierarchyLevelId;
    private String type; // specifies the collection type
    private String itemType;
    private String collectionName;
    private String backlogFilterName;
    private String releaseTrainId;

    /**
     * Each accessor pair passes the value through untouched, so an unset selector reads back as
     * null rather than as an empty string.
     */
    public String getReleaseTrainId() {
        return releaseTrainId;
    }

    public void setReleaseTrainId(String releaseTrainId) {
        this.releaseTrainId = releaseTrainId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHierarchyLevelId() {
        return hierarchyLevelId;
    }

    public void setHierarchyLevelId(String hierarchyLevelId) {
        this.hierarchyLevelId = hierarchyLevelId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getBacklogFilterName() {
        return backlogFilterName;
    }

    public void setBacklogFilterName(String backlogFilterName) {
        this.backlogFilterName = backlogFilterName;
    }
}
