/*
 * Persists a titled, typed group of link strings as documents in the workSpaceLinksGroup
 * collection through Spring Data's Document mapping. The four-argument constructor fills title,
 * description, type and creator. Every other field starts null and is set through accessors that
 * store the given objects without copying or checks.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.enums.EnumWorkSpaceLinksGroupType;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Names the collection explicitly, so renaming the class does not change where its documents are
 * stored.
 */
@Document(collection = "workSpaceLinksGroup")
public class WorkSpaceLinksGroup extends BaseEntity {
  private String creator; // user id who created this group
  private String title;
  private String description;
  private String originWorkSpace; // workspace where this group belongs to
  /**
   * getSequence returns this stored map itself, so edits made through it change this group
   * directly.
   */
  private Map<String, String> sequence;
  private EnumWorkSpaceLinksGroupType type;
  private List<String> sharedCollections;

  private String groupColor;

  private List<String> links;

  public WorkSpaceLinksGroup() {
  }

  /**
   * Leaves originWorkSpace, sequence, sharedCollections, groupColor and links null; the creatorId
   * argument is stored in creator.
   */
  public WorkSpaceLinksGroup(String title, String description, EnumWorkSpaceLinksGroupType type,
      String creatorId) {
    this.title = title;
    this.description = description;
    this.type = type;
    this.creator = creatorId;
  }

  public void setSequence(Map<String, String> sequence) {
    this.sequence = sequence;
  }

  public Map<String, String> getSequence() {
    return sequence;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creatorId) {
    this.creator = creatorId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public EnumWorkSpaceLinksGroupType getType() {
    return type;
  }

  public void setType(EnumWorkSpaceLinksGroupType type) {
    this.type = type;
  }

  public List<String> getSharedCollections() {
    return sharedCollections;
  }

  public void setSharedCollections(List<String> sharedCollections) {
    this.sharedCollections = sharedCollections;
  }

  /**
   * Returns the stored list itself, or null if setLinks was never called.
   */
  public List<String> getLinks() {
    return links;
  }

  public void setLinks(List<String> links) {
    this.links = links;
  }

  public String getOriginWorkSpace() {
    return originWorkSpace;
  }

  public void setOriginWorkSpace(String originWorkSpace) {
    this.originWorkSpace = originWorkSpace;
  }

  public String getGroupColor() {
    return groupColor;
  }

  public void setGroupColor(String groupColor) {
    this.groupColor = groupColor;
  }
}
