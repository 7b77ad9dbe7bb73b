/*
 * Holds one section of a roadmap: the ids of its roadmap and of an optional parent section, a
 * name, a colour, a sequence value, a default-section flag, and a map from string keys to lists of
 * backlog items. Getters and setters expose each field, and the copy constructor builds a new
 * section from another one, carrying over its id and creation data from BaseEntity.
 */
package com.bradevan.safe.persistence.entity.roadmap;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoadmapSection extends BaseEntity{
    private String parentRoadmapId;
    private String parentSectionId;
    private String name;
    private String color;
    private Double sequence;
    private Boolean isDefaultSection;

    public Map<String, List<BacklogItem>> getBacklogItemMap() {
        return backlogItemMap;
    }

    public void setBacklogItemMap(Map<String, List<BacklogItem>> backlogItemMap) {
        this.backlogItemMap = backlogItemMap;
    }

    /**
     * Starts as an empty ConcurrentHashMap, so a new section never has a null map; the getter
     * returns this live map, so changes made through it alter the section, and the setter replaces
     * the reference.
     */
    private Map<String,List<BacklogItem>> backlogItemMap = new ConcurrentHashMap<>();

    public RoadmapSection(){

    }

    public Double getSequence() {
        return sequence;
    }
    public void setSequence(Double sequence) {
        this.sequence = sequence;
    }

    public String getParentRoadmapId() {
        return parentRoadmapId;
    }

    public void setParentRoadmapId(String parentRoadmapId) {
        this.parentRoadmapId = parentRoadmapId;
    }

    public String getParentSectionId() {
        return parentSectionId;
    }

    public void setParentSectionId(String parentSectionId) {
        this.parentSectionId = parentSectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Boolean getDefaultSection() {
        return isDefaultSection;
    }

    public void setDefaultSection(Boolean defaultSection) {
        isDefaultSection = defaultSection;
    }

    public RoadmapSection(RoadmapSection otherSection) {
        this.id=otherSection.id;
        this.parentRoadmapId = otherSection.parentRoadmapId;
        this.parentSectionId = otherSection.parentSectionId;
        this.name = otherSection.name;
        this.color = otherSection.color;
        this.sequence = otherSection.sequence;
        this.isDefaultSection = otherSection.isDefaultSection;
        this.createdBy = otherSection.createdBy;
        this.createdOn = otherSection.createdOn;
        // The field initializer runs before this body, so when PropertyValidator.isValid rejects
        // the source map the copy keeps its own empty ConcurrentHashMap; otherwise it gets a new
        // HashMap whose lists are the same List objects as the source's, so adding an item to one
        // list shows in both sections.
        if(PropertyValidator.isValid(otherSection.backlogItemMap)) {
            this.backlogItemMap = new HashMap<>(otherSection.backlogItemMap);
        }
    }

}
