/*
 * Declares the custom field and layout operations the service layer offers: listing and saving
 * fields, archiving or deleting by id, building default layouts per item type, and handling system
 * fields. Most operations that change data return a result map rather than an entity.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;

import java.util.List;
import java.util.Map;

public interface CustomFieldService {
    public List<Fields> fetchAllCustomFields();

    public List<Map<String, Object>> getItemTypeList();

    public Map<String, Object> saveCustomField(Fields newField);

    /**
     * The Boolean argument is passed as given, so an implementation sees true, false or null.
     */
    public Map<String, Object> archiveCustomField(String fieldId, Boolean archive);

    public void scriptToCreateItemTypes();

    public Map<String, Object> getKendisCustomFields(String itemType);

    public Map<String, Object> saveFieldsLayout(FieldsLayout fieldlayout);

    public List<FieldsLayout> fetchAllCustomFieldLayout();

    public Map<String, Object> getKendisCustomFieldsFromDefaultLayout(String itemType);

    public Map<String, Object> getKendisCustomFieldsFromLayout(String itemTypeStr, FieldsLayout layout);

    public FieldsLayout getDefaultLayoutFromItemType(String itemType);

    public Map<String, Object> markLayoutAsDefault(String id);

    public List<FieldsLayout> getAllLayoutsByItemType(String itemType);

    /**
     * Results are grouped by key, one list of layouts for each entry of the given key list.
     */
    public Map<String, List<FieldsLayout>> getLayoutsByItemTypes(List<String> itemTypes);

    public void createDefaultLayoutForEachItemType();

    public Map<String, Object> archiveLayout(String layoutId, Boolean archived);

    public Map<String, Object> deleteLayout(String layoutId);

    public Map<String, Object> createDefaultLayouts();

    public void createCustomFieldGroup();

    /**
     * Takes the fields to add and the item type ids whose templates receive them, and may throw
     * any checked exception.
     */
    public Map<String,Object> addSystemFieldsToTemplates(List<Fields> sysFields, List<String> itemTypeIds) throws Exception;

    public List<Fields> fetchCustomisableSystemFields() throws Exception;

    public Fields createAndEnableBatchTypeField() throws Exception;

    public Boolean isBatchTypeFieldEnabled() throws Exception;
}
