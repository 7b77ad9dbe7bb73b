/*
 * Mirror of a base item: status, title, type, free-form field maps, business-value figures and a
 * list of its links. MirrorEntityFactory fills it from JSON and then merges in the references
 * resolved from the BaseItem.
 */
package com.bradevan.safe.change.stream.model;

import com.bradevan.safe.persistence.entity.ItemType;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class BaseItemMirror extends BaseEntityMirror {

	protected StatusMirror status;

	private String title;

	private String type;

	private Map<String, Object> fields;

	private Map<String, Object> almFields;

	@DBRef
	private List<BaseItemLinkMirror> baseItemLinks;

	private String key;

	/**
	 * Both business-value figures start at 0.0, so a missing value adds nothing to a sum. They are
	 * still Doubles, so a setter can store null.
	 */
	private Double bvPlan = 0.0;

	private Double bvActual = 0.0;

	private ItemType itemType;

	/**
	 * Defaults to 1.0, matching the default weightage on BaseItemLinkMirror.
	 */
	private Double linkedCardWeights = 1.0;

	private String completionCriteria;

	public StatusMirror getStatus() {
		return status;
	}

	public void setStatus(StatusMirror status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	public Map<String, Object> getAlmFields() {
		return almFields;
	}

	public void setAlmFields(Map<String, Object> almFields) {
		this.almFields = almFields;
	}

	public List<BaseItemLinkMirror> getBaseItemLinks() {
		return baseItemLinks;
	}

	public void setBaseItemLinks(List<BaseItemLinkMirror> baseItemLinks) {
		this.baseItemLinks = baseItemLinks;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Double getBvPlan() {
		return bvPlan;
	}

	public void setBvPlan(Double bvPlan) {
		this.bvPlan = bvPlan;
	}

	public Double getBvActual() {
		return bvActual;
	}

	public void setBvActual(Double bvActual) {
		this.bvActual = bvActual;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public Double getLinkedCardWeights() {
		return linkedCardWeights;
	}

	public void setLinkedCardWeights(Double linkedCardWeights) {
		this.linkedCardWeights = linkedCardWeights;
	}

	public String getCompletionCriteria() {
		return completionCriteria;
	}

	public void setCompletionCriteria(String completionCriteria) {
		this.completionCriteria = completionCriteria;
	}
}
