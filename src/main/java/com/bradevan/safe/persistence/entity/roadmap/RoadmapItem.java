/*
 * One entry of a roadmap tree, typed as release, phase or milestone. It has a level, dates, and
 * links to a PI, a release template or another item. The roadmap and parent are DBRef links, while
 * children sit in an embedded list.
 */
package com.bradevan.safe.persistence.entity.roadmap;

import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.BaseEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

@Getter
@Setter
public class RoadmapItem extends BaseEntity {

	private String title;

	private String description;

	private Type type;

	private int level;

	@DBRef
	private Roadmap roadmap;

	/**
	 * The parent is a DBRef to another RoadmapItem, so the tree is walked upward through stored
	 * references.
	 */
	@DBRef
	private RoadmapItem parent;

	private ArrayList<RoadmapItem> childs;

	/**
	 * Set independently of childs; nothing in this class derives it from the list's size.
	 */
	private int childsCount;

	private Date startDate;

	private Date endDate;

	private String piId;

	private String releaseTemplateId;

	private String linkedId;

	private String linkedType;

	private HashMap<String, Object> linkedItem;

	/** The issues of the linked Jira version, loaded on read; not stored. */
	@Transient
	private ArrayList<JiraIssue> jiraIssues;

	public enum Type {
		RELEASE, PHASE, MILESTONE
	}
}
