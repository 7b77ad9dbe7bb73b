/*
 * Describes a workspace type by title, prefix, colour and icon. The five-argument constructor
 * leaves id and sequence unset.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorkSpaceType extends BaseEntity {

	private String title;

	private String prefix;

	private String color;

	private String icon;

	private String iconCode;

	private Double sequence;

	public WorkSpaceType() {
		super();
	}

	public WorkSpaceType(String title, String prefix, String color, String icon, String iconCode) {
		this.title = title;
		this.prefix = prefix;
		this.color = color;
		this.icon = icon;
		this.iconCode = iconCode;
	}
}
