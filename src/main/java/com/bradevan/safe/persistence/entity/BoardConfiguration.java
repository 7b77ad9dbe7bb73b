/*
 * Holds a board's widget settings as two package-private lists, one of field names and one of
 * per-field attribute maps, with plain accessors and no checks.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

public class BoardConfiguration {
	List<String> widgetFields;
	List<Map<String, Object>> widgetFieldsList;
	public List<String> getWidgetFields() {
		return widgetFields;
	}
	public void setWidgetFields(List<String> widgetFields) {
		this.widgetFields = widgetFields;
	}
	public List<Map<String, Object>> getWidgetFieldsList() {
		return widgetFieldsList;
	}
	public void setWidgetFieldsList(List<Map<String, Object>> widgetFieldsList) {
		this.widgetFieldsList = widgetFieldsList;
	}
}
