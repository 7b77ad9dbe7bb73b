/*
 * Describes one operation to apply to an item. itemId and operation are required by @NotNull,
 * while the collection, source field, destination field and field name are optional and stay null
 * when not sent.
 */
package com.bradevan.safe.api.dto;

import com.bradevan.safe.enums.EnumRTItemsOperations;

import javax.validation.constraints.NotNull;

public class RTItemsOperationsDTO {

    @NotNull
    private String itemId;

    /**
     * Typed as EnumRTItemsOperations, so it can hold only that enum's declared constants or null.
     */
    @NotNull
    private EnumRTItemsOperations operation;

    private String collectionId;

    /**
     * Source and destination field ids are independent; nothing here checks that both are set or
     * that they differ.
     */
    private String sourceFieldId;

    private String destinationFieldId;

    private String fieldName;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public EnumRTItemsOperations getOperation() {
        return operation;
    }

    public void setOperation(EnumRTItemsOperations operation) {
        this.operation = operation;
    }

    public String getSourceFieldId() {
        return sourceFieldId;
    }

    public void setSourceFieldId(String sourceFieldId) {
        this.sourceFieldId = sourceFieldId;
    }

    public String getDestinationFieldId() {
        return destinationFieldId;
    }

    public void setDestinationFieldId(String destinationFieldId) {
        this.destinationFieldId = destinationFieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
