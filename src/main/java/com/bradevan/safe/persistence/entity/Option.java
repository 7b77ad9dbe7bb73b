/*
 * Answer option value with a label, a value, a colour and an icon.
 */
package com.bradevan.safe.persistence.entity;

import com.mongodb.BasicDBObject;

import lombok.Getter;
import lombok.Setter;

/**
 * One answer option of an answer template.
 */
@Getter
@Setter
public class Option {

	private String label;

	private String value;

	private String color;

	private String icon;

	public Option() {
	}

	/**
	 * Copies the four keys from a Mongo document; any key missing from it leaves the matching
	 * field null.
	 */
	public Option(BasicDBObject opt) {
		this.label = opt.getString("label");
		this.value = opt.getString("value");
		this.color = opt.getString("color");
		this.icon = opt.getString("icon");
	}
}
