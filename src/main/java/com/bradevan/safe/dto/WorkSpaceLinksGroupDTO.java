/*
 * Transfer object for a group of workspace links, built empty or copied from a WorkSpaceLinksGroup
 * entity. The copying constructor fills id, title, description and the group's own fields, while
 * creator and links are left for the caller to set afterwards through setCreator and setLinks.
 */
package com.bradevan.safe.dto;

import com.bradevan.safe.enums.EnumWorkSpaceLinksGroupType;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpaceLink;
import com.bradevan.safe.persistence.entity.WorkSpaceLinksGroup;

import java.util.List;
import java.util.Map;

public class WorkSpaceLinksGroupDTO extends BaseDTO {
	/**
	 * Never filled by the entity constructor, so it stays null until setCreator is called.
	 */
	private User creator;
	private String originWorkSpace;
	private Map<String, String> sequence;
	private EnumWorkSpaceLinksGroupType type;
	private List<String> sharedCollections;
	private String groupColor;
	/**
	 * Likewise left null by the entity constructor; setLinks must supply the list.
	 */
	private List<WorkSpaceLink> links;

	public WorkSpaceLinksGroupDTO() {
		super();
	}

	/**
	 * Passing null throws NullPointerException at the first getter call. The sequence map and
	 * shared-collections list are stored as the entity's getters return them, with no copy made
	 * here.
	 */
	public WorkSpaceLinksGroupDTO(WorkSpaceLinksGroup workSpaceLinksGroup) {
		super();
		this.setId(workSpaceLinksGroup.getId());
		this.setTitle(workSpaceLinksGroup.getTitle());
		this.setDescription(workSpaceLinksGroup.getDescription());
		this.setOriginWorkSpace(workSpaceLinksGroup.getOriginWorkSpace());
		this.setSequence(workSpaceLinksGroup.getSequence());
		this.setType(workSpaceLinksGroup.getType());
		this.setSharedCollections(workSpaceLinksGroup.getSharedCollections());
		this.setGroupColor(workSpaceLinksGroup.getGroupColor());
	}
	public void setSequence(Map<String, String> sequence) {
		this.sequence = sequence;
	}
	public Map<String, String> getSequence() {
		return sequence;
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

	public List<WorkSpaceLink> getLinks() {
		return links;
	}

	public void setLinks(List<WorkSpaceLink> links) {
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

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}
}
