/*
 * Maps each field-type constant to its string identifier, such as IMAGE_UPLOADER to
 * "image-uploader". No reverse lookup from the string is defined here.
 */
package com.bradevan.safe.enums;

public enum EnumFieldTypes {

	TEXT_FIELD("textfield"), SIMPLE_EDITOR("simpleEditor"), USER_PICKER("userpicker"), DATE_PICKER("datepicker"),STATUS("status"),
	COLOR_PICKER("colorpicker"), IMAGE_UPLOADER("image-uploader"), MULTISELECT("multiselect"),SINGLESELECT("singleselect");

	private String fieldType;

	EnumFieldTypes(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getFieldType() {
		return fieldType;
	}
}
