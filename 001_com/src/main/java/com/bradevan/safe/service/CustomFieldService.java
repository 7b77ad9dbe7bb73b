/*
 * Declares operations for custom fields and for field layouts per item type. These cover listing,
 * saving and archiving fields, and reading fields for a tenant, from a default layout or from a
 * given layout. Layouts can be saved, archived, deleted and marked as default, and setup routines
 * create item types and default layouts.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.FieldsLayout;

import java.util.List;
import java.util.Map;

public interface CustomFieldService {
	
	public List<Fields> fetchAllCustomFields();
	
	public List<Map<String, Object>> getItemTypeList();

	public Map<String, Object> saveCustomField(Fields field);

	public Map<String, Object> archiveCustomField(String fieldId, Boolean archived);
	
	public void scriptToCreateItemTypes();
	
	public Map<String, Object> getKendisCustomFields(String tenant);
	
	public Map<String, Object> saveFieldsLayout(FieldsLayout fieldsLayout);

	public List<FieldsLayout> fetchAllCustomFieldLayout();

	/**
	 * This variant finds the item type's default layout itself, while the next one is handed the
	 * layout to read from.
	 */
	public Map<String, Object> getKendisCustomFieldsFromDefaultLayout(String itemType);

	public Map<String, Object> getKendisCustomFieldsFromLayout(String itemType, FieldsLayout fieldLayout);
	
	public FieldsLayout getDefaultLayoutFromItemType(String itemType);

	public Map<String, Object> markLayoutAsDefault(String layoutId);

	public List<FieldsLayout> getAllLayoutsByItemType(String itemType);

	public void createDefaultLayoutForEachItemType();

	public Map<String, Object> archiveLayout(String layoutId, Boolean archived);

	public Map<String, Object> deleteLayout(String layoutId);
	
	public Map<String, Object> createDefaultLayouts();

}
