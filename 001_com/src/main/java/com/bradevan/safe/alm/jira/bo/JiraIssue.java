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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

/**
 * A Jira issue as read from REST. It also carries state for converting it into an Item and links
 * to boards and a roadmap.
 */
public class JiraIssue extends BaseALMEntity implements Serializable {

	/**
	 * uid
	 */
	private static final long		serialVersionUID					= -2348623100377838878L;
	private String					expand;
	private String					self;
	private String					key;
	private JiraIssueFields			fields;
	private HashMap<String, Object>	mapFields;
	/**
	 * Defaults to FALSE, so this is non-null unless a caller sets null.
	 */
	private Boolean					convertedToItem						= Boolean.FALSE;
	private String					itemTypeTobeConvertedInto;
	private String					jiraParentId;
	private String					jiraFilterId;
	private Boolean					isEnabler							= Boolean.FALSE;
	private String					sessionBoardId;
	private String					solutionBoardId;
	/**
	 * Spring Data skips this field when saving to MongoDB.
	 */
	@Transient
	private BradevanJiraException	error;
	private String					versionId;
	private String					roadmapId;
	private String					roadmapItemId;

	/**
	 * Override hash code
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the trimmed, lower-cased key, replacing the base class hash on jiraId.
		result = prime * result + ((key == null) ? 0 : key.trim().toLowerCase(Locale.ROOT).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a JiraIssue never equals a plain BaseALMEntity or a
		// subclass instance.
		if (getClass() != obj.getClass()) {
			return false;
		}
		JiraIssue other = (JiraIssue) obj;
		// Keys compare trimmed and ignoring case: "ABC-1" equals " abc-1 ". Two null keys count as
		// equal; a null key never equals a non-null one.
		if (getKey() == null || other.getKey() == null) {
			return getKey() == null && other.getKey() == null;
		}
		if (!getKey().trim().equalsIgnoreCase(other.getKey().trim())) {

			return false;
		}
		return true;
	}

	/**
	 * This method bulids Item business object from Jira Issue
	 *
	 * @return Item
	 */
	public Item getItemFromJiraIssue(final Map<String, Object> fields, Set<ItemJiraFieldMap> extraFields, AlmAccount almAccount) {
		final Item item = new Item();
		// Order matters: identity and target type are filled first, then standard field values,
		// then custom fields, and the custom fields only when extraFields is valid.
		item.fillFromJira(this.jiraId, this.key, self, itemTypeTobeConvertedInto, jiraFilterId, almAccount);
		item.fillFromJira(this.fields, this.mapFields, fields);
		if (PropertyValidator.isValid(extraFields)) {
			item.putCustomeFieldValues(mapFields, extraFields, false);
		}
		return item;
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

		String statusKey = "";
		// Only the first session board is used; the solution board is the fallback. Throws if
		// fields, issue type, status or project is null.
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			statusKey = ((SessionBoard) item.getSessionBoards().get(0)).getSession().getId();

		} else if (PropertyValidator.isValid(item.getSolutionBoard())) {
			statusKey = item.getSolutionBoard().getId();

		}
		// Key layout is scope_itemType_issueTypeId_statusId_projectKey, e.g.
		// "S1_Story_10001_3_PRJ". With no board the key is "_Story_10001_3_PRJ".
		statusKey = statusKey + "_" + item.getType() + "_" + getFields().getIssuetype().getId() + "_" + getFields().getStatus().getId() + "_" + getFields().getProject().getKey();

		Status status = statusMap.get(statusKey);

		if (status == null) {
			status = new Status();
			status.setId(String.valueOf(ObjectId.get()));
			// New statuses start suspended and flagged for sync.
			status.setSuspendActivity(true);
			status.setCreatedOn(new Date());
			// The same Date instance is used, so created and updated times start equal.
			status.setUpdatedOn(status.getCreatedOn());
			status.setJiraProjKey(getFields().getProject().getKey());
			status.setJiraIssueTypeId(getFields().getIssuetype().getId());
			// Removes every ".0" in the category id, e.g. "4.0" becomes "4".
			status.setJiraStatusCatId(getFields().getStatus().getStatusCategory().getId().replace(".0", ""));
			status.setJiraStatusId(getFields().getStatus().getId());
			status.setTitle(getFields().getStatus().getName());
			status.setItemType(item.getType());
			status.setCategory(AlmUtils.getMappedStatusCategory(getFields().getStatus().getStatusCategory().getKey()));
			status.setSyncRequired(true);

			// Creator and updater are set only when a logged-in user is available; otherwise they
			// stay unset.
			if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && PropertyValidator.isValid(UserContextUtil.getUserContext().getLoggedInUser())) {
				status.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
				status.setUpdatedBy(status.getCreatedBy());
			}

			// The key is rebuilt with the same layout as the lookup key, so later lookups hit this
			// entry. The board or solution id is also recorded on the status.
			statusKey = "";
			if (PropertyValidator.isValid(item.getSessionBoards())) {
				statusKey = ((SessionBoard) item.getSessionBoards().get(0)).getSession().getId();
				status.setSessionId(((SessionBoard) item.getSessionBoards().get(0)).getSession().getId());

			} else if (PropertyValidator.isValid(item.getSolutionBoard())) {
				statusKey = item.getSolutionBoard().getId();
				status.setSolutionId(item.getSolutionBoard().getId());

			}

			statusKey = statusKey + "_" + item.getType() + "_" + getFields().getIssuetype().getId() + "_" + getFields().getStatus().getId() + "_" + getFields().getProject().getKey();

			// Writes into the caller's map, so later issues with the same key reuse this status.
			// Only newly created statuses go into newStatuses.
			statusMap.put(statusKey, status);
			newStatuses.add(status);

		}

		return status;
	}

	/**
	 * @return the expand
	 */
	public String getExpand() {
		return expand;
	}

	/**
	 * @param expand
	 *            the expand to set
	 */
	public void setExpand(final String expand) {
		this.expand = expand;
	}

	/**
	 * @return the self
	 */
	public String getSelf() {
		return self;
	}

	/**
	 * @param self
	 *            the self to set
	 */
	public void setSelf(final String self) {
		this.self = self;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(final String key) {
		this.key = key;
	}

	/**
	 * @return the fields
	 */
	public JiraIssueFields getFields() {
		return fields;
	}

	/**
	 * @param fields
	 *            the fields to set
	 */
	public void setFields(final JiraIssueFields fields) {
		this.fields = fields;
	}

	/**
	 * @return the mapFields
	 */
	public HashMap<String, Object> getMapFields() {
		return mapFields;
	}

	/**
	 * @param mapFields
	 *            the mapFields to set
	 */
	public void setMapFields(final HashMap<String, Object> mapFields) {
		this.mapFields = mapFields;
	}

	/**
	 * @return the convertedToItem
	 */
	public Boolean getConvertedToItem() {
		return convertedToItem;
	}

	/**
	 * @param convertedToItem
	 *            the convertedToItem to set
	 */
	public void setConvertedToItem(final Boolean convertedToItem) {
		this.convertedToItem = convertedToItem;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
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

	/**
	 * @return the jiraParentId
	 */
	public String getJiraParentId() {
		return jiraParentId;
	}

	/**
	 * @param jiraParentId
	 *            the jiraParentId to set
	 */
	public void setJiraParentId(String jiraParentId) {
		this.jiraParentId = jiraParentId;
	}

	/**
	 * @return the isEnabler
	 */
	public Boolean getIsEnabler() {
		return isEnabler;
	}

	/**
	 * @param isEnabler
	 *            the isEnabler to set
	 */
	public void setIsEnabler(Boolean isEnabler) {
		this.isEnabler = isEnabler;
	}

	/**
	 * @return the sessionBoardId
	 */
	public String getSessionBoardId() {
		return sessionBoardId;
	}

	/**
	 * @param sessionBoardId
	 *            the sessionBoardId to set
	 */
	public void setSessionBoardId(String sessionBoardId) {
		this.sessionBoardId = sessionBoardId;
	}

	/**
	 * @return the jiraFilterId
	 */
	public String getJiraFilterId() {
		return jiraFilterId;
	}

	/**
	 * @param jiraFilterId
	 *            the jiraFilterId to set
	 */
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

	/**
	 * @return the solutionBoardId
	 */
	public String getSolutionBoardId() {
		return solutionBoardId;
	}

	/**
	 * @param solutionBoardId
	 *            the solutionBoardId to set
	 */
	public void setSolutionBoardId(String solutionBoardId) {
		this.solutionBoardId = solutionBoardId;
	}

	/**
	 * @return the error
	 */
	public BradevanJiraException getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(BradevanJiraException error) {
		this.error = error;
	}

}
