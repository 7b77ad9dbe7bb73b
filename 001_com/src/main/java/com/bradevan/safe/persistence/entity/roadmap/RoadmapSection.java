/*
 * Holds one section of a roadmap: the parent roadmap's id, a name, a color, an ordering sequence
 * and a default flag, plus backlog items grouped in a map under string keys. Besides plain field
 * access, it has a copy constructor that carries over the id, the creation audit fields and the
 * backlog map from another section.
 */
package com.bradevan.safe.persistence.entity.roadmap;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoadmapSection extends BaseEntity {
	private String parentRoadmapId;
	private String name;
	private String color;
	private Double sequence;
	private Boolean isDefaultSection;

	/**
	 * Starts as an empty ConcurrentHashMap, so a new section returns a map here rather than null.
	 * The setter replaces the whole map instead of merging into it.
	 */
	private Map<String, List<BacklogItem>> backlogItemMap = new ConcurrentHashMap<>();

	public RoadmapSection() {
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

	public Map<String, List<BacklogItem>> getBacklogItemMap() {
		return backlogItemMap;
	}

	public void setBacklogItemMap(Map<String, List<BacklogItem>> backlogItemMap) {
		this.backlogItemMap = backlogItemMap;
	}

	/**
	 * Copies id, createdBy and createdOn along with this class's own fields. The boxed sequence
	 * and default flag copy across as null when the source leaves them unset.
	 */
	public RoadmapSection(RoadmapSection roadmapSection) {
		this.id = roadmapSection.id;
		this.parentRoadmapId = roadmapSection.parentRoadmapId;
		this.name = roadmapSection.name;
		this.color = roadmapSection.color;
		this.sequence = roadmapSection.sequence;
		this.isDefaultSection = roadmapSection.isDefaultSection;
		this.createdBy = roadmapSection.createdBy;
		this.createdOn = roadmapSection.createdOn;
		if (PropertyValidator.isValid(roadmapSection.backlogItemMap)) {
			// This is a shallow copy into a plain HashMap. Both sections share the same List
			// instances, so editing a list shows in both, but adding or removing keys does not.
			// When the validity check fails, the field keeps the empty ConcurrentHashMap from its
			// initializer.
			this.backlogItemMap = new HashMap<>(roadmapSection.backlogItemMap);
		}
	}
}
