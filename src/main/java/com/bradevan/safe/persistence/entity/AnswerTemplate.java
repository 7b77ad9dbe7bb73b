/*
 * Represents a reusable answer definition, with a name, a field type and a list of options, that
 * can be read from a raw BasicDBObject or filled through its accessors.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON properties are skipped on deserialisation instead of causing a failure.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnswerTemplate extends BaseEntity {

	private String name;

	private String fieldType;

	private List<Option> answerOptions;

	public AnswerTemplate() {
	}

	@SuppressWarnings("unchecked")
	public AnswerTemplate(BasicDBObject answerObj) {
		this.id = DBUtils.getIdFromDBObject(answerObj);

		this.name = answerObj.getString("name");
		this.fieldType = answerObj.getString("fieldType");
		// Unchecked cast: each list entry must be a BasicDBObject or the loop throws
		// ClassCastException. A list that fails isValid leaves answerOptions null, not empty.
		List<BasicDBObject> answerOptionsObj = (List<BasicDBObject>) answerObj.get("answerOptions");
		if (PropertyValidator.isValid(answerOptionsObj)) {
			this.answerOptions = new ArrayList<Option>();
			for (BasicDBObject opt : answerOptionsObj) {
				this.answerOptions.add(new Option(opt));
			}
		}
	}

	/**
	 * The accessor pair is named options, so getter-based JSON mapping exposes the list as
	 * options, while the BasicDBObject constructor reads the key answerOptions.
	 */
	public List<Option> getOptions() {
		return answerOptions;
	}

	public void setOptions(List<Option> options) {
		this.answerOptions = options;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

}
