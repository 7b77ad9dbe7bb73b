/*
 * Carries a roadmap section between the API and the RoadmapSection entity. cloneToEntity builds a
 * new entity from all five fields, while updateEntity writes four of them onto an existing entity
 * and leaves its sequence untouched.
 */
package com.bradevan.safe.api.dto;

import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;

import javax.validation.constraints.NotNull;

public class RoadmapSectionDTO {

  /**
   * A boxed Double, so it is null when unset; cloneToEntity passes that null straight to the
   * entity.
   */
  private Double sequence;

  private String id;

  @NotNull
  private String parentRoadmapId;

  @NotNull
  private String name;

  private String color;

  public RoadmapSectionDTO() {

  }

  /**
   * Leaves color null; call setColor before cloneToEntity if the entity should get one.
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

  public void setName(String name) {
    this.name = name;
  }

  public RoadmapSection cloneToEntity() {
    RoadmapSection roadmapSection = new RoadmapSection();
    roadmapSection.setId(this.id);
    roadmapSection.setParentRoadmapId(this.parentRoadmapId);
    roadmapSection.setName(this.name);
    roadmapSection.setSequence(this.sequence);
    roadmapSection.setColor(this.color);
    return roadmapSection;
  }

  /**
   * Mutates and returns the same instance it is given. The DTO's sequence is ignored here, so the
   * entity keeps its stored position. The id is overwritten, so a null id in the DTO clears the
   * entity's id.
   */
  public RoadmapSection updateEntity(RoadmapSection roadmapSection) {
    roadmapSection.setId(this.id);
    roadmapSection.setParentRoadmapId(this.parentRoadmapId);
    roadmapSection.setName(this.name);
    roadmapSection.setColor(this.color);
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
