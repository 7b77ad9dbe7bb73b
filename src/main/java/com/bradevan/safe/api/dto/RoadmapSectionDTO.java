/*
 * Carries a roadmap section between the API and the persistence layer. Validation requires a
 * parent roadmap id and a name, and two methods copy the fields onto a RoadmapSection entity: one
 * builds a new entity and the other updates an existing one.
 */
package com.bradevan.safe.api.dto;

import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;

import javax.validation.constraints.NotNull;

public class RoadmapSectionDTO {
    private String id;
    @NotNull
    private String parentRoadmapId;
    private String parentSectionId;
    @NotNull
    private String name;
    private Double sequence;
    private String color;
    public RoadmapSectionDTO() {
    }

    /**
     * Leaves parentSectionId and color null.
     */
    public RoadmapSectionDTO(String id, String parentRoadmapId, String name, Double sequence) {
        this.id = id;
        this.parentRoadmapId = parentRoadmapId;
        this.name = name;
        this.sequence = sequence;

    }

    public String getId() {
        return id;
    }

    public String getParentRoadmapId() {
        return parentRoadmapId;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copies all six fields, including sequence and parentSectionId, into a new entity.
     */
    public RoadmapSection cloneToEntity(){
        RoadmapSection roadmapSection = new RoadmapSection();

        roadmapSection.setId(id);
        roadmapSection.setParentRoadmapId(parentRoadmapId);
        roadmapSection.setParentSectionId(parentSectionId);
        roadmapSection.setName(name);
        roadmapSection.setSequence(sequence);
        roadmapSection.setColor(color);
        return roadmapSection;
    }
    /**
     * Writes id, parentRoadmapId, name and color onto the given entity in place and returns that
     * same object. Sequence and parentSectionId are not copied, so the entity keeps its stored
     * values for them. A null color in the DTO overwrites the entity's color with null.
     */
    public RoadmapSection updateEntity(RoadmapSection roadmapSection){

        roadmapSection.setId(id);
        roadmapSection.setParentRoadmapId(parentRoadmapId);
        roadmapSection.setName(name);
        roadmapSection.setColor(color);
        return roadmapSection;
    }

    public Double getSequence() {
        return sequence;
    }

    public void setSequence(Double sequence) {
        this.sequence = sequence;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
