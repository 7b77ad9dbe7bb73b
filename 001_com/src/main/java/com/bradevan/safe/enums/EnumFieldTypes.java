/*
 * Gives each kind of form field a fixed string key, read back through getFieldType; nothing here
 * turns a key back into a constant.
 */
package com.bradevan.safe.enums;

public enum EnumFieldTypes {

    TEXT_FIELD ("textfield"),
    SIMPLE_EDITOR ("simpleEditor"),
    USER_PICKER ("userpicker"),
    DATE_PICKER ("datepicker"),
    STATUS ("status"),
    COLOR_PICKER("colorpicker"),
    IMAGE_UPLOADER("image-uploader");


    private String fieldType;
    EnumFieldTypes(String fieldType){
        this.fieldType = fieldType;
    }

    public String getFieldType() {
        return fieldType;
    }
}
