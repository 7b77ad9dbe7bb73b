/*
 * Ties an item type to the workflow and field template it uses, under a title.
 */
package com.bradevan.safe.persistence.entity;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class ItemTypeScheme extends BaseEntity {

	@DBRef
	private ItemType itemType;
	@DBRef
	private WorkFlow workflow;
	@DBRef
	private FieldTemplate fieldsTemplate;
	/**
	 * This field is package-private, unlike the others, so classes in this package can read it
	 * directly.
	 */
	String title;

	public ItemType getItemType() {
		return itemType;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public WorkFlow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(WorkFlow workflow) {
		this.workflow = workflow;
	}

	public FieldTemplate getFieldsTemplate() {
		return fieldsTemplate;
	}

	public void setFieldsTemplate(FieldTemplate fieldsTemplate) {
		this.fieldsTemplate = fieldsTemplate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
