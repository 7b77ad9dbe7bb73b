/*
 * Describes one configurable field definition: its code, title, type and options, and flags for
 * user defined, required, multiple users, group and customisable. It also carries display hints
 * such as icon and column width. A group field lists its member Fields by database reference,
 * while dependantOn is a plain string. New instances take a sequence from the JVM clock, which
 * setSequence can replace. The two constructors fill the common attributes, and everything else
 * goes through setters.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.enums.EnumFieldIdentifier;

import java.util.HashMap;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.DBRef;

public class Fields extends BaseEntity {

    /**
     * Serialization version number; Java serialization rejects streams written with a different
     * value.
     */
    private static final long serialVersionUID = 5381528925568186597L;
    private String title;
    private String type;
    private String description;
    private List<String> options;
    private List<HashMap<String, String>> allowedObjects;
    private List<Context> moduleContexts;
    private String maxValue;

    /**
     * Defaults to System.nanoTime() divided by 100000 using long division before boxing, so it
     * counts tenths of a millisecond: 123456789012 ns gives 1234567.0. nanoTime has an arbitrary
     * origin in each JVM, so these defaults only order fields created in the same run. Two fields
     * created within the same 100 microseconds get equal values.
     */
    private Double sequence = new Double(System.nanoTime() / 100000L);
    private Boolean isUserDefined;
    private Boolean isRequired;
    private Boolean isMultipleUserAllowed;
    private Boolean isGroup;
    private Boolean isCustomisable;

    /**
     * Group members are stored as DBRef links, not embedded copies. Spring Data does not cascade
     * saves through DBRef, so each member must already be saved with an id.
     */
    @DBRef
    private List<Fields> groupFields;
    private String dependantOn;

    private String code;
    /**
     * Stays zero unless the twelve-argument constructor or setColumnWidth supplies a width.
     */
    private int columnWidth = 0;

    private String icon;
    private EnumFieldIdentifier identifier;

    public Fields() {
    }

    /**
     * Leaves columnWidth at 0 and leaves description, allowedObjects, moduleContexts, maxValue,
     * isCustomisable and identifier null; sequence comes from the field initializer.
     */
    public Fields(String code, String title, String type, List<String> options, Boolean isUserDefined, Boolean isRequired, Boolean isMultipleUserAllowed,
                  Boolean isGroup, List<Fields> groupFields, String dependantOn, String icon) {
        this.code = code;
        this.title = title;
        this.type = type;
        this.options = options;
        this.isUserDefined = isUserDefined;
        this.isRequired = isRequired;
        this.isMultipleUserAllowed = isMultipleUserAllowed;
        this.isGroup = isGroup;
        this.groupFields = groupFields;
        this.dependantOn = dependantOn;
        this.icon = icon;
    }

    /**
     * Same as the constructor above, except that it also sets columnWidth.
     */
    public Fields(String code, String title, String type, List<String> options, Boolean isUserDefined, Boolean isRequired, Boolean isMultipleUserAllowed,
                  Boolean isGroup, List<Fields> groupFields, String dependantOn, int columnWidth, String icon) {
        this.code = code;
        this.title = title;
        this.type = type;
        this.options = options;
        this.isUserDefined = isUserDefined;
        this.isRequired = isRequired;
        this.isMultipleUserAllowed = isMultipleUserAllowed;
        this.isGroup = isGroup;
        this.groupFields = groupFields;
        this.dependantOn = dependantOn;
        this.columnWidth = columnWidth;
        this.icon = icon;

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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public Double getSequence() {
        return sequence;
    }

    public void setSequence(Double sequence) {
        this.sequence = sequence;
    }

    public Boolean getIsUserDefined() {
        return isUserDefined;
    }

    public void setIsUserDefined(Boolean isUserDefined) {
        this.isUserDefined = isUserDefined;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(Boolean isRequired) {
        this.isRequired = isRequired;
    }

    public Boolean getIsMultipleUserAllowed() {
        return isMultipleUserAllowed;
    }

    public void setIsMultipleUserAllowed(Boolean isMultipleUserAllowed) {
        this.isMultipleUserAllowed = isMultipleUserAllowed;
    }

    public String getDependantOn() {
        return dependantOn;
    }

    public void setDependantOn(String dependantOn) {
        this.dependantOn = dependantOn;
    }

    public List<Fields> getGroupFields() {
        return groupFields;
    }

    public void setGroupFields(List<Fields> groupFields) {
        this.groupFields = groupFields;
    }

    public Boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(Boolean isGroup) {
        this.isGroup = isGroup;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    /**
     * Takes an Integer but stores an int, so a null argument throws NullPointerException on
     * unboxing.
     */
    public void setColumnWidth(Integer columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Context> getModuleContexts() {
        return moduleContexts;
    }

    public void setModuleContexts(List<Context> moduleContexts) {
        this.moduleContexts = moduleContexts;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public List<HashMap<String, String>> getAllowedObjects() {
        return allowedObjects;
    }

    public void setAllowedObjects(List<HashMap<String, String>> allowedObjects) {
        this.allowedObjects = allowedObjects;
    }

    public Boolean getIsCustomisable() {
        return isCustomisable;
    }

    public void setIsCustomisable(Boolean isCustomisable) {
        this.isCustomisable = isCustomisable;
    }

    public EnumFieldIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(EnumFieldIdentifier identifier) {
        this.identifier = identifier;
    }

}
