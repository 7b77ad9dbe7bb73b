/*
 * Groups the TFS webhook records that share one activity id, holding that id and the list of
 * TFSWebhookMappedData entries; the list is stored as given, with no check that each entry's own
 * activityId matches.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.persistence.entity.BaseEntity;

import java.io.Serializable;
import java.util.List;

public class TFSWebhookActivityData extends BaseEntity implements Serializable{
	
	private String activityId;

	private List<TFSWebhookMappedData> tfsWebhookMappedDataList;

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public List<TFSWebhookMappedData> getTfsWebhookMappedDataList() {
		return tfsWebhookMappedDataList;
	}

	public void setTfsWebhookMappedDataList(List<TFSWebhookMappedData> tfsWebhookMappedDataList) {
		this.tfsWebhookMappedDataList = tfsWebhookMappedDataList;
	}


}
