/*
 * Carries the settings of one collection-based chart on top of GraphCriteria: hierarchy level,
 * chart type and item type for each axis, source collection and backlog filter names, a release
 * train id, and a metric with its description. It is a plain holder with getters and setters and
 * applies no checks.
 */
package com.bradevan.safe.persistence.entity;

public class CollectionsGraphCriteria extends GraphCriteria {
	private String hierarchyLevelId;
	private String type;
	/**
	 * yType, itemType and yItemType start as empty strings, while every other field here starts
	 * null, so a caller testing for "unset" must handle both.
	 */
	private String yType="";
	private String itemType="";
	private String yItemType="";

	private String collectionName;
	private String backlogFilterName;
	private String releaseTrainId;
	private String metric;
	private String metricDescription;
	
	public String getReleaseTrainId() {
		return releaseTrainId;
	}
	public void setReleaseTrainId(String releaseTrainId) {
		this.releaseTrainId = releaseTrainId;
	}
	
	
	public String getType() {
		return type;
	}
	/**
	 * Stores whatever string is given, including null, into the field that getType returns.
	 */
	public void setType(String chartType) {
		this.type = chartType;
	}
	public String getyType() {
		return yType;
	}
	public void setyType(String yType) {
		this.yType = yType;
	}
	public String getHierarchyLevelId() {
		return hierarchyLevelId;
	}
	public void setHierarchyLevelId(String hierarchyLevelId) {
		this.hierarchyLevelId = hierarchyLevelId;
	}
	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public String getyItemType() {
		return yItemType;
	}
	public void setyItemType(String yItemType) {
		this.yItemType = yItemType;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getBacklogFilterName() {
		return backlogFilterName;
	}

	public void setBacklogFilterName(String backlogFilterName) {
		this.backlogFilterName = backlogFilterName;
	}

	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	public String getMetricDescription() {
		return metricDescription;
	}

	public void setMetricDescription(String metricDescription) {
		this.metricDescription = metricDescription;
	}	

}
