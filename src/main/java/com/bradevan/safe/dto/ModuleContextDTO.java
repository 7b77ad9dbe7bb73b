/*
 * Holds three values for one item type, and can be filled through the all-fields constructor, the
 * setters or the fluent Builder. The two flags are Boolean wrappers, so null is a third state
 * meaning "not provided". Callers that unbox these flags without checking will fail on null.
 */
package com.bradevan.safe.dto;

import java.io.Serializable;

/**
 * DTO carrying module context information for an item type:
 * whether it is visible and whether it is mandatory.
 */
public class ModuleContextDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization compatible across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String itemTypeId;
    private Boolean isVisible;
    private Boolean isMandatory;

    // Default constructor
    public ModuleContextDTO() {}

    // Constructor with all fields
    public ModuleContextDTO(String itemTypeId, Boolean isVisible, Boolean isMandatory) {
        this.itemTypeId = itemTypeId;
        this.isVisible = isVisible;
        this.isMandatory = isMandatory;
    }

    // Getters and Setters
    public String getItemTypeId() {
        return itemTypeId;
    }

    public void setItemTypeId(String itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    /**
     * The getter is named getIsVisible, so bean-based tools such as Jackson see the property as
     * "isVisible" rather than "visible".
     */
    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    public Boolean getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(Boolean isMandatory) {
        this.isMandatory = isMandatory;
    }

    // Builder pattern for easier construction
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter-style method stores its value and returns the same builder, so calls can be
     * chained. build() passes the current values to the constructor, and any field never set stays
     * null. Calling build() twice gives two separate DTOs with equal values.
     */
    public static class Builder {
        private String itemTypeId;
        private Boolean isVisible;
        private Boolean isMandatory;

        public Builder itemTypeId(String itemTypeId) {
            this.itemTypeId = itemTypeId;
            return this;
        }

        public Builder isVisible(Boolean isVisible) {
            this.isVisible = isVisible;
            return this;
        }

        public Builder isMandatory(Boolean isMandatory) {
            this.isMandatory = isMandatory;
            return this;
        }

        public ModuleContextDTO build() {
            return new ModuleContextDTO(itemTypeId, isVisible, isMandatory);
        }
    }
}
