/*
 * Records one event on a kanban item as a flat bean. It holds which board, what kind of event, who
 * did it and when, and which item it concerned. For lane moves it also holds the names and colors
 * of the source and target lanes, plus free text. Each field is a plain value with a matching
 * getter and setter. Nothing checks or links the values, so every field stays null until it is
 * set.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

/**
 * Represents one tracked change on a kanban item.
 */
public class KanbanActivity extends BaseEntity {

	/**
	 * Board identifier as a string. No check ties it to an existing board.
	 */
	private String kanbanBoardId;
	/**
	 * Event kind is an unconstrained string, so callers must agree on the values they write and
	 * compare.
	 */
	private String kanbanEventType;

	/**
	 * Actor id and display name are set separately, and nothing keeps them consistent.
	 */
	private String kanbanActorUserId;
	private String kanbanActorName;

	/**
	 * The getter returns this same Date instance, so changing it through the returned reference
	 * also changes the stored time.
	 */
	private Date kanbanEventTime;

	/**
	 * Item key, title, URL and id are held as separate strings with no link to an item object.
	 * They keep whatever values were set, even if the item changes later.
	 */
	private String kanbanItemKey;
	private String kanbanItemTitle;
	private String kanbanItemUrl;
	private String kanbanItemId;

	/**
	 * Nothing requires the from and to lanes to differ or to be set together.
	 */
	private String kanbanFromLaneName;   // lane being left
	private String kanbanToLaneName;     // lane being entered

	/**
	 * Colors are stored as given, with no format check.
	 */
	private String kanbanFromLaneColor;  // color of the lane being left
	private String kanbanFromLaneTextColor; // text color of the lane being left
	private String kanbanToLaneColor;    // color of the lane being entered
	private String kanbanToLaneTextColor; // text color of the lane being entered

	private String kanbanEventDetail;    // free-text detail

	public String getKanbanBoardId() {
		return kanbanBoardId;
	}

	public void setKanbanBoardId(String kanbanBoardId) {
		this.kanbanBoardId = kanbanBoardId;
	}

	public String getKanbanEventType() {
		return kanbanEventType;
	}

	public void setKanbanEventType(String kanbanEventType) {
		this.kanbanEventType = kanbanEventType;
	}

	public String getKanbanActorUserId() {
		return kanbanActorUserId;
	}

	public void setKanbanActorUserId(String kanbanActorUserId) {
		this.kanbanActorUserId = kanbanActorUserId;
	}

	public String getKanbanActorName() {
		return kanbanActorName;
	}

	public void setKanbanActorName(String kanbanActorName) {
		this.kanbanActorName = kanbanActorName;
	}

	public Date getKanbanEventTime() {
		return kanbanEventTime;
	}

	public void setKanbanEventTime(Date kanbanEventTime) {
		this.kanbanEventTime = kanbanEventTime;
	}

	public String getKanbanItemKey() {
		return kanbanItemKey;
	}

	public void setKanbanItemKey(String kanbanItemKey) {
		this.kanbanItemKey = kanbanItemKey;
	}

	public String getKanbanItemTitle() {
		return kanbanItemTitle;
	}

	public void setKanbanItemTitle(String kanbanItemTitle) {
		this.kanbanItemTitle = kanbanItemTitle;
	}

	public String getKanbanItemUrl() {
		return kanbanItemUrl;
	}

	public void setKanbanItemUrl(String kanbanItemUrl) {
		this.kanbanItemUrl = kanbanItemUrl;
	}

	public String getKanbanItemId() {
		return kanbanItemId;
	}

	public void setKanbanItemId(String kanbanItemId) {
		this.kanbanItemId = kanbanItemId;
	}

	public String getKanbanFromLaneName() {
		return kanbanFromLaneName;
	}

	public void setKanbanFromLaneName(String kanbanFromLaneName) {
		this.kanbanFromLaneName = kanbanFromLaneName;
	}

	public String getKanbanToLaneName() {
		return kanbanToLaneName;
	}

	public void setKanbanToLaneName(String kanbanToLaneName) {
		this.kanbanToLaneName = kanbanToLaneName;
	}

	public String getKanbanFromLaneColor() {
		return kanbanFromLaneColor;
	}

	public void setKanbanFromLaneColor(String kanbanFromLaneColor) {
		this.kanbanFromLaneColor = kanbanFromLaneColor;
	}

	public String getKanbanFromLaneTextColor() {
		return kanbanFromLaneTextColor;
	}

	public void setKanbanFromLaneTextColor(String kanbanFromLaneTextColor) {
		this.kanbanFromLaneTextColor = kanbanFromLaneTextColor;
	}

	public String getKanbanToLaneColor() {
		return kanbanToLaneColor;
	}

	public void setKanbanToLaneColor(String kanbanToLaneColor) {
		this.kanbanToLaneColor = kanbanToLaneColor;
	}

	public String getKanbanToLaneTextColor() {
		return kanbanToLaneTextColor;
	}

	public void setKanbanToLaneTextColor(String kanbanToLaneTextColor) {
		this.kanbanToLaneTextColor = kanbanToLaneTextColor;
	}

	public String getKanbanEventDetail() {
		return kanbanEventDetail;
	}

	public void setKanbanEventDetail(String kanbanEventDetail) {
		this.kanbanEventDetail = kanbanEventDetail;
	}
}
