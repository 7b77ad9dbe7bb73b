/*
 * Holds a Jira issue payload plus sync metadata, and turns it into an Item and a matching Status.
 * Equality and hashing use only the issue key, trimmed and compared without case, so duplicate
 * keys collapse in sets and maps. Both getItemStatus overloads build the same composite key and
 * share a caller-owned statusMap cache and newStatuses list across calls: the dated overload
 * refreshes and re-adds the status on every call, while the other creates and adds one only when
 * the key is missing.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.BaseALMEntity;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

public class JiraIssue extends BaseALMEntity implements Serializable{
	
	/**
	 * Fixed serialVersionUID, so changing the fields does not by itself make older serialized
	 * instances unreadable.
	 */
	private static final long serialVersionUID = -2348623100377838878L;

	private String expand;
	private String self;
	private String key;
	private JiraIssueFields fields;
	private HashMap<String, Object> mapFields;	//[JIRA|DB] List name data type mapping
	/**
	 * Boolean wrapper defaulting to false. toString omits it only if it is set to null.
	 */
	private Boolean convertedToItem = false;
	private String itemTypeTobeConvertedInto;
	
	private String jiraParentId;
	private String jiraFilterId;
	
	/**
	 * Defaults to false rather than null, so reading it before it is set returns false.
	 */
	private Boolean isEnabler = false;
	private String sessionBoardId;
	private String solutionBoardId;
	
	@Transient
	private BradevanJiraException error;
	
	private String versionId;
	private String roadmapId;
	private String roadmapItemId;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the key feeds the hash, trimmed and case-folded as in equals. A null key hashes to 31.
		int keyHash = 0;
		if (key != null) {
			final String trimmedKey = key.trim();
			for (int i = 0; i < trimmedKey.length(); i++) {
				// Folding upper then lower maps every character pair that equalsIgnoreCase treats
				// as equal to the same char, so equal keys always get equal hashes, as HashMap and
				// HashSet require.
				keyHash = prime * keyHash + Character.toLowerCase(Character.toUpperCase(trimmedKey.charAt(i)));
			}
		}
		result = prime * result + keyHash;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final JiraIssue other = (JiraIssue) obj;
		
		// Keys are compared trimmed and ignoring case, so "ab-1 " equals "AB-1". A null key equals
		// only another null key.
		if (getKey() == null || other.getKey() == null) {
			// Reference comparison here is true only when both keys are null.
			return getKey() == other.getKey();
		}
		if (!getKey().trim().equalsIgnoreCase(other.getKey().trim())) {
			return false;
		}
		return true;
	}
	
	//Item JIRA specific fields and Custom Fields
	public Item getItemFromJiraIssue(final Map<String, Object> fields, final Set<ItemJiraFieldMap> extraFields, final AlmAccount almAccount) {
		
		// The Item is filled in two passes: identifiers first (jiraId is inherited, not declared
		// here), then values from this issue's fields, mapFields and the caller's field map.
		Item item = new Item();
		item.fillFromJira(jiraId, key, self, itemTypeTobeConvertedInto, jiraFilterId, almAccount);
		item.fillFromJira(this.fields, mapFields, fields);
		
		// Custom fields are copied only when extraFields passes PropertyValidator.isValid.
		// Otherwise the item keeps just the standard fields.
		if(PropertyValidator.isValid(extraFields)) {
			item.putCustomeFieldValues(this.mapFields, extraFields, false);
		}
		
		return item;	
		
	}
	
	//Status Record From the JIRA attributes
	public Status getItemStatus(final Item item, final Map<String, Status> statusMap, final List<Status> newStatuses, final Date now) {
		
		// Key = first session board's session id, or else the solution board id, or else empty,
		// then "_type_issueTypeId_statusId_projectKey". Example: session "S1", type "Story", issue
		// type "10001", status "3", project "AB" gives "S1_Story_10001_3_AB". With no boards it
		// gives "_Story_10001_3_AB".
		String statusKey = "";
		
		if(PropertyValidator.isValid(item.getSessionBoards())) {
			statusKey = item.getSessionBoards().get(0).getSession().getId();
		}
		else if (PropertyValidator.isValid(item.getSolutionBoard())) {
			statusKey = item.getSolutionBoard().getId();
		}
		statusKey +="_"+ item.getType()+"_"+this.getFields().getIssuetype().getId()+"_"+this.getFields().getStatus().getId()+"_"+this.getFields().getProject().getKey();
		
		Status status = statusMap.get(statusKey);

		if(status == null) {
			status = new Status();
			status.setId(String.valueOf(ObjectId.get()));
			status.setCreatedOn(now);
			
			if(PropertyValidator.isValid(UserContextUtil.getUserContext())
					&&PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())){
				status.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
			}
		} 
		// Unlike the three-argument overload, this one overwrites every field and updatedOn even
		// on a cached Status. It also adds the status to newStatuses on every call, so one Status
		// can appear in the list several times.
		status.setUpdatedOn(now);
		
		if(PropertyValidator.isValid(UserContextUtil.getUserContext())
				&&PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())){
			status.setUpdatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
		}
		
		status.setSuspendActivity(true);
		status.setJiraProjKey(this.getFields().getProject().getKey());
		status.setJiraIssueTypeId(this.getFields().getIssuetype().getId());
		// replace strips each ".0" substring, so "2.0" becomes "2".
		status.setJiraStatusCatId(this.getFields().getStatus().getStatusCategory().getId().replace(".0",""));
		status.setJiraStatusId(this.getFields().getStatus().getId());
		status.setTitle(this.getFields().getStatus().getName());
		status.setItemType(item.getType());
		status.setCategory(AlmUtils.getMappedStatusCategory(this.getFields().getStatus().getStatusCategory().getKey()));
		
		status.setSyncRequired(true);
		
		// The key is rebuilt the same way while recording the session or solution id on the
		// status, so the put refreshes the same map entry it was looked up under.
		statusKey = "";
		if(PropertyValidator.isValid(item.getSessionBoards())) {
			statusKey = item.getSessionBoards().get(0).getSession().getId();
			status.setSessionId(item.getSessionBoards().get(0).getSession().getId());
		}
		else if (PropertyValidator.isValid(item.getSolutionBoard())) {
			statusKey = item.getSolutionBoard().getId();
			status.setSolutionId(item.getSolutionBoard().getId());
		}
		statusKey +="_"+ item.getType()+"_"+this.getFields().getIssuetype().getId()+"_"+this.getFields().getStatus().getId()+"_"+this.getFields().getProject().getKey();
		
		statusMap.put(statusKey, status);
		newStatuses.add(status);
		
		return status;	
		
	}
	
	/**
	 * It creates new status entity if not in map and returns the Status entity.
	 *
	 * @param item
	 * @param statusMap
	 * @param newStatuses
	 * @return
	 */
	public Status getItemStatus(Item item, Map<String, Status> statusMap, List<Status> newStatuses) {

		// Same key layout as the dated overload, but a cached Status is returned untouched and is
		// not added to newStatuses again.
		String statusKey = "";
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			statusKey = item.getSessionBoards().get(0).getSession().getId();

		} else if (PropertyValidator.isValid(item.getSolutionBoard())) {
			statusKey = item.getSolutionBoard().getId();

		}
		statusKey = statusKey + "_" + item.getType() + "_" + getFields().getIssuetype().getId() + "_" + getFields().getStatus().getId() + "_" + getFields().getProject().getKey();

		Status status = statusMap.get(statusKey);

		if (status == null) {
			status = new Status();
			status.setId(String.valueOf(ObjectId.get()));
			status.setSuspendActivity(true);
			// updatedOn reuses the createdOn instance, so both hold the same timestamp.
			status.setCreatedOn(new Date());
			status.setUpdatedOn(status.getCreatedOn());
			status.setJiraProjKey(getFields().getProject().getKey());
			status.setJiraIssueTypeId(getFields().getIssuetype().getId());
			status.setJiraStatusCatId(getFields().getStatus().getStatusCategory().getId().replace(".0", ""));
			status.setJiraStatusId(getFields().getStatus().getId());
			status.setTitle(getFields().getStatus().getName());
			status.setItemType(item.getType());
			status.setCategory(AlmUtils.getMappedStatusCategory(getFields().getStatus().getStatusCategory().getKey()));
			status.setSyncRequired(true);

			if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())) {
				status.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
				status.setUpdatedBy(status.getCreatedBy());
			}

			statusKey = "";
			if (PropertyValidator.isValid(item.getSessionBoards())) {
				statusKey = item.getSessionBoards().get(0).getSession().getId();
				status.setSessionId(item.getSessionBoards().get(0).getSession().getId());

			} else if (PropertyValidator.isValid(item.getSolutionBoard())) {
				statusKey = item.getSolutionBoard().getId();
				status.setSolutionId(item.getSolutionBoard().getId());

			}

			statusKey = statusKey + "_" + item.getType() + "_" + getFields().getIssuetype().getId() + "_" + getFields().getStatus().getId() + "_" + getFields().getProject().getKey();

			statusMap.put(statusKey, status);
			newStatuses.add(status);

		}

		return status;
	}

	public String getExpand() {
		return expand;
	}
	public void setExpand(String expand) {
		this.expand = expand;
	}
	public String getSelf() {
		return self;
	}
	public void setSelf(String self) {
		this.self = self;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public JiraIssueFields getFields() {
		return fields;
	}
	public void setFields(JiraIssueFields fields) {
		this.fields = fields;
	}
	public HashMap<String, Object> getMapFields() {
		return mapFields;
	}
	public void setMapFields(HashMap<String, Object> mapFields) {
		this.mapFields = mapFields;
	}
	public Boolean getConvertedToItem() {
		return convertedToItem;
	}
	public void setConvertedToItem(Boolean convertedToItem) {
		this.convertedToItem = convertedToItem;
	}


	/**
	 * Only non-null key, convertedToItem, mapFields and self are printed, and fields is never
	 * printed. When self is null a trailing ", " remains, as in "JiraIssue [key=AB-1, ]".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JiraIssue [");
		if (key != null) {
			builder.append("key=");
			builder.append(key);
			builder.append(", ");
		}
		if (convertedToItem != null) {
			builder.append("convertedToItem=");
			builder.append(convertedToItem);
			builder.append(", ");
		}

		if (mapFields != null) {
			builder.append("mapFields=");
			builder.append(mapFields);
			builder.append(", ");
		}

		if (self != null) {
			builder.append("self=");
			builder.append(self);
		}
		builder.append("]");
		return builder.toString();
	}


	public String getItemTypeTobeConvertedInto() {
		return itemTypeTobeConvertedInto;
	}


	public void setItemTypeTobeConvertedInto(String itemTypeTbeConvertedInto) {
		this.itemTypeTobeConvertedInto = itemTypeTbeConvertedInto;
	}


	public String getJiraParentId() {
		return jiraParentId;
	}


	public void setJiraParentId(String jiraParentId) {
		this.jiraParentId = jiraParentId;
	}


	public Boolean getIsEnabler() {
		return isEnabler;
	}


	public void setIsEnabler(Boolean isEnabler) {
		this.isEnabler = isEnabler;
	}


	public String getSessionBoardId() {
		return sessionBoardId;
	}

	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}



	public String getJiraFilterId() {
		return jiraFilterId;
	}



	public void setJiraFilterId(String jiraFilterId) {
		this.jiraFilterId = jiraFilterId;
	}


	public String getVersionId() {
		return versionId;
	}


	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}


	public String getRoadmapId() {
		return roadmapId;
	}


	public void setRoadmapId(String roadmapId) {
		this.roadmapId = roadmapId;
	}


	public String getRoadmapItemId() {
		return roadmapItemId;
	}


	public void setRoadmapItemId(String roadmapItemId) {
		this.roadmapItemId = roadmapItemId;
	}

	public String getSolutionBoardId() {
		return solutionBoardId;
	}

	public void setSolutionBoardId(String solutionBoardId) {
		this.solutionBoardId = solutionBoardId;
	}


	/**
	 * Because the field is transient, this returns null on an instance loaded back from the store.
	 */
	public BradevanJiraException getError() {
		return error;
	}


	public void setError(BradevanJiraException error) {
		this.error = error;
	}

}
