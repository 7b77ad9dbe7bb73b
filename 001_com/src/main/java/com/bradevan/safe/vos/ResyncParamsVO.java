/*
 * Holds the settings and working state of one resync run between Jira issues and board items or
 * backlog items, plus helpers that read and change that state. The constructors copy flags and
 * selection maps from a request map; callers fill the other public fields (filter, fields,
 * epicLinkField, uplevel, backlogParentId, backlogSatuses, projects, backlogAlmIds) before using
 * the helpers. processForParent, processForChildren and getFeatureChildIds find parent and child
 * issues through issue links or parent-link fields, and setChildQueries turns the collected ids
 * into JQL batches. processJiraStatuses merges Jira statuses with stored ones using the same key
 * layout as convertStatusListToMap. restBacklogItems picks the item map for the mode, putBoardItem
 * and putBacklogItem fill it and index ids both ways, and pushSyncChange and pushData build
 * progress payloads.
 */
package com.bradevan.safe.vos;

import com.google.common.collect.Lists;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable value object whose fields are public and stay null or false until a constructor or
 * a caller sets them.
 */
public class ResyncParamsVO implements Serializable {

	private final static Logger LOGGER = LoggerFactory.getLogger(ResyncParamsVO.class);
	private static final long serialVersionUID = 2513017637426289336L;
	/**
	 * Key that pushSyncChange falls back to when the given key is invalid or names an AddExisting
	 * filter.
	 */
	public String keyText = "Other Items";
	public String key = null;
	public String syncId = null;
	public String event = null;
	public String releaseTrainId = null;
	public String sessionBoardId = null;
	public Integer backlogLevel = null;
	public String itemIds = null;
	/**
	 * Compared with the issue level in putBacklogItem, so it must be set whenever that method gets
	 * a non-null level.
	 */
	public Integer parentLevel = null;
	public String parentLevelJQL = null;
	public String childLevelJQL = null;
	public boolean isWebhook = false;
	public boolean isAlmBacklog = false;
	public boolean isReadOnly = false;
	/**
	 * Filled from the request key "isRefresh", spelled differently from this field.
	 */
	public boolean isReferesh = false;
	public boolean isNotification = false;
	public boolean isAutoSync = false;
	public boolean isSmartSync = false;
	public boolean forceUpdate = false;
	public boolean removeEmptyCards = false;
	public boolean ignoreChild = false;
	/**
	 * When true, processForChildren collects no parent-link fields, child ids or epic ids, though
	 * it still records project keys.
	 */
	public boolean byPassChildSave = false;
	public boolean validateFilter = false;
	public Boolean bucketSync = false;
	public Map<String, Object> checkedForADD = null;
	public Map<String, Object> checkedForDEL = null;
	public Map<String, Object> checkedKeyForDEL = null;
	/**
	 * Jira issue ids listed here make processForChildren skip collecting children for that issue.
	 */
	public Map<String, String> jiraIdsMap = null;
	public Map<String, String> userMapping = null;
	public Map<String, Object> levelMeta = null;
	public Session session = null;
	public JiraFilter filter = null;
	public String filterStr = null;
	public Set<ItemJiraFieldMap> extraFields = null;
	/**
	 * processForChildren appends parent-link fields not already present (matched by equals), and
	 * putBacklogItem passes the list to fillBackLogItem.
	 */
	public List<JiraField> fields = null;
	public JiraField sprintField = null;
	/**
	 * Its Jira id is read by processForParent for a link type with id "+1", so it must be set
	 * before such a mapping is processed.
	 */
	public JiraField epicLinkField = null;
	public Set<String> newProjects = null;
	/**
	 * Per-issue filters used by isValidChildInFilter when the run's own filter has no usable id.
	 */
	public Map<String, JiraFilter> jiraIssueFilterMap = null;
	public AlmConfigurations almConfigurations = null;
	public Map<String, List<JiraIssueLinkType>> links = null;
	public List<ItemSyncMapper> syncMapper = null;
	public Map<String, List<Integer>> syncMappersBySprintId = null;
	public Map<String, List<Integer>> syncMappersByTeamId = null;
	public List<Item> items = null;
	public List<Item> childItems = null;
	public List<JiraIssue> jiraIssuesParent = null;
	public Set<JiraIssue> jiraIssuesChild = null;
	public Set<String> childKeys = null;
	public Set<String> parentKeys = null;
	public String itemTypeParent = null;
	public String itemTypeChild = null;
	public SolutionBoard solutionBoard = null;
	public List<Session> sessions = null;
	public List<SessionBoard> sessionBoards = null;
	public Boolean liveItemSync = false;
	public Map<String, JiraProjectIssueTypes> projects = null;
	/**
	 * Parent link mappings; findParent sets the project key on entry 0 and, with a session,
	 * rebuilds that entry.
	 */
	public List<BacklogMappingLinks> uplevel = null;
	/**
	 * Two-way index: Jira id and Jira key map to the generated item id, the item id maps to the
	 * Jira id, and item id plus "_key" maps to the Jira key.
	 */
	public Map<String, String> backlogAlmIds = null;
	public Map<String, BacklogItem> backlog = null;
	public Map<String, Item> boardItems = null;
	/**
	 * Board id to a map of child Jira id to parent Jira id; processForChildren needs an inner map
	 * already present for getBoardId().
	 */
	public Map<String, Map<String, String>> backlogParentId = null;
	public Map<String, Map<String, String>> backlogOldParent = null;
	/**
	 * Status key to the set of Jira issue ids seen with that status; putBoardItem and
	 * putBacklogItem create each set on first use.
	 */
	public Map<String, Set<String>> backlogSatuses = null;
	public Integer childLevel = null;

	public String cid = null;
	public User user = null;

	public ResyncParamsVO() {
	}

	/**
	 * A null map leaves every field at its default. Each flag is true only when its value is
	 * Boolean.TRUE, so a missing key or the string "true" gives false; a value that is not a Map
	 * makes the map casts throw ClassCastException.
	 */
	public ResyncParamsVO(Map<String, Object> resyncParams) {

		if (resyncParams != null) {
			userMapping = (Map<String, String>) resyncParams.get("userMapping");
			checkedForADD = (Map<String, Object>) resyncParams.get("checkedForADD");
			checkedForDEL = (Map<String, Object>) resyncParams.get("checkedForDEL");
			checkedKeyForDEL = (Map<String, Object>) resyncParams.get("checkedKeyForDEL");

			this.isReferesh = Boolean.TRUE.equals(resyncParams.get("isRefresh"));
			this.isNotification = Boolean.TRUE.equals(resyncParams.get("isNotification"));
			this.isAutoSync = Boolean.TRUE.equals(resyncParams.get("isAutoSync"));

			this.isSmartSync = Boolean.TRUE.equals(resyncParams.get("isSmartSync"));

			this.forceUpdate = Boolean.TRUE.equals(resyncParams.get("forceUpdate"));
			this.bucketSync = Boolean.TRUE.equals(resyncParams.get("bucketSync"));
			// ignoreChild is read only when the jiraIdsMap key is present, even if its value is
			// null.
			if (resyncParams.containsKey("jiraIdsMap")) {

				jiraIdsMap = (Map<String, String>) resyncParams.get("jiraIdsMap");
				this.ignoreChild = Boolean.TRUE.equals(resyncParams.get("ignoreChild"));

			}

		}

	}

	/**
	 * Unlike the other constructor, this one reads syncId, event, isReadOnly and validateFilter,
	 * and skips userMapping, isAutoSync, isSmartSync and bucketSync; with a null map even
	 * solutionBoard stays unset.
	 */
	public ResyncParamsVO(Map<String, Object> resyncParams, SolutionBoard solutionBoard) {
		if (resyncParams != null) {
			this.solutionBoard = solutionBoard;
			checkedForADD = (Map<String, Object>) resyncParams.get("checkedForADD");
			checkedForDEL = (Map<String, Object>) resyncParams.get("checkedForDEL");
			checkedKeyForDEL = (Map<String, Object>) resyncParams.get("checkedKeyForDEL");
			syncId = (String) resyncParams.get("syncId");
			event = (String) resyncParams.get("event");
			this.isReadOnly = Boolean.TRUE.equals(resyncParams.get("isReadOnly"));
			this.isReferesh = Boolean.TRUE.equals(resyncParams.get("isRefresh"));
			this.isNotification = Boolean.TRUE.equals(resyncParams.get("isNotification"));
			this.forceUpdate = Boolean.TRUE.equals(resyncParams.get("forceUpdate"));
			this.ignoreChild = Boolean.TRUE.equals(resyncParams.get("ignoreChild"));
			this.validateFilter = Boolean.TRUE.equals(resyncParams.get("validateFilter"));

			// Starts empty; pushData and setChildQueries read its ALM account, which a caller must
			// set first.
			almConfigurations = new AlmConfigurations();
		}

	}

	/**
	 * Order of preference is session board, then release train, then solution board; with
	 * sessionBoardId "b1" and releaseTrainId "r1" the result is "b1", and null when none is set.
	 */
	public String getBoardId() {
		if (sessionBoardId != null) {
			return sessionBoardId;
		} else if (releaseTrainId != null) {
			return releaseTrainId;
		} else if (solutionBoard != null) {
			return solutionBoard.getId();
		}

		return null;
	}

	/**
	 * The run's filter is used unless its id is invalid or contains "AddExisting"; then the filter
	 * comes from jiraIssueFilterMap under dataMap[refJiraId]. this.filter must be non-null. When a
	 * filter is found, its id is stamped on the issue.
	 */
	public Boolean isValidChildInFilter(JiraIssue2 jiraIssue, Map<String, String> dataMap, String refJiraId) {
		JiraFilter filter = null;
		if (PropertyValidator.isValid(this.filter.getId()) && !this.filter.getId().contains("AddExisting")) {
			filter = this.filter;
		} else {
			if (PropertyValidator.isValid(jiraIssueFilterMap) && !jiraIssueFilterMap.isEmpty()) {
				filter = jiraIssueFilterMap.get(dataMap.get(refJiraId));
			}
		}
		if (PropertyValidator.isValid(filter)) {
			jiraIssue.setJiraFilterId(filter.getId());
			if (PropertyValidator.isValid(filter.getChildIssueTypes())) {
				// Only an explicit FALSE rejects: with childIssueTypes {"10001": false}, type
				// "10001" gives false while an unlisted "10002" gives true.
				if (Boolean.FALSE.equals(filter.getChildIssueTypes().get(jiraIssue.issueTypeId()))) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * Returns the parent that processForParent writes into the fixed parent field, or null when
	 * uplevel is null. Without a session, uplevel must already hold an entry, and the computed
	 * parent stays in jiraFields.
	 */
	public Object findParent(String project, Session session, Map<String, Object> jiraFields) {
		String key = JiraField.FIXED.parent.toString();
		Object parent = null;
		if (uplevel != null) {
			if (session != null) {
				// Ensures entry 0 exists and has at least one link type before the session's
				// feature parent link type is applied to it.
				if (uplevel.size() == 0) {
					uplevel.add(new BacklogMappingLinks());
				}
				if (uplevel.get(0).getLinkTypes() == null) {

					uplevel.get(0).setLinkTypes(new ArrayList<JiraIssueLinkType>());
					uplevel.get(0).getLinkTypes().add(new JiraIssueLinkType());
				}
				uplevel.get(0).getLinkTypes().get(0).putJiraIssueLinkType(session.getJiraFeatureParentLinkType(), false);

				uplevel.set(0, new BacklogMappingLinks(uplevel.get(0).getLinkTypes(), null));
			}
			uplevel.get(0).setProjectKey(project);
			// Saved so the original parent field value can be put back after processForParent
			// overwrites it.
			Object tmp = jiraFields.get(key);
			processForParent(project, jiraFields, (Collection<Map<String, Object>>) jiraFields.get(JiraField.FIXED.issuelinks.toString()), uplevel, key);
			parent = jiraFields.get(key);
			// With a session the lookup is temporary, so the caller's field map is restored.
			if (session != null) {
				jiraFields.put(key, tmp);
			}
		}
		return parent;
	}

	/**
	 * Looks through the mappings in order and stops at the first parent found from the epic link
	 * field ("+1") or a parent-link field (customfield or "parent"). If none is found, it falls
	 * back to issue links through getFeatureChildIds and returns every matched linked issue id.
	 * When parentFieldKey is given, the chosen parent map is written there, and null clears the
	 * field.
	 */
	public List<String> processForParent(String projectKey, Map<String, Object> jiraFields, Collection<Map<String, Object>> iLinks, List<BacklogMappingLinks> linkMappings, String parentFieldKey) {
		List<String> parentId = null;
		for (BacklogMappingLinks mapping : linkMappings) {

			if (PropertyValidator.isValid(mapping.getLinkTypes())) {
				for (JiraIssueLinkType jiraIssueLinkType : mapping.getLinkTypes()) {
					// A link type with no reverse flag becomes reverse=true here, and
					// getFeatureChildIds later reads this change on the shared object.
					if (jiraIssueLinkType.getReverse() == null) {
						jiraIssueLinkType.setReverse(true);
					}
					if ("+1".equals(jiraIssueLinkType.getId())) {

						if (jiraFields.get(epicLinkField.getJiraId()) != null) {
							parentId = new ArrayList<>();
							parentId.add(String.valueOf(jiraFields.get(epicLinkField.getJiraId())));
						}
					}
					if (PropertyValidator.isValid(jiraIssueLinkType.getId()) && (jiraIssueLinkType.getId().contains("customfield") || jiraIssueLinkType.getId().equals("parent"))) {
						JiraField pl = new JiraField(jiraIssueLinkType.getId(), jiraIssueLinkType.getId(), jiraIssueLinkType.getName());
						Object val = jiraFields.get(pl.getId());
						// Accepts either a plain key string or a map holding "key", such as
						// {"key":"ABC-1"} giving "ABC-1".
						String parentKey = getJiraParentKey(val, "key");
						if (parentKey != null) {
							parentId = new ArrayList<>();
							parentId.add(parentKey);
						}
					}
					// The first match wins, and the outer loop below stops too.
					if (parentId != null) {
						break;
					}
				}
			}
			if (parentId != null) {
				break;
			}
		}

		Map<String, Object> one = null;
		// Link fallback: ids come from each matched linked issue's "id", and the first matched
		// issue becomes the map written to the parent field.
		if (parentId == null) {
			parentId = new ArrayList<String>();
			List<Map<String, Object>> links = getFeatureChildIds(projectKey, iLinks, linkMappings, null);
			if (links != null && links.size() > 0) {
				for (int i = 0; i < links.size(); i++) {
					if (links.get(i) != null) {
						parentId.add((String) links.get(i).get("id"));
						if (one == null) {
							one = links.get(i);
						}
					}
				}
			}

		} else {
			// check existing id is auto upbklog
			if (parentFieldKey != null) {
				// Throws ClassCastException if the field holds a non-map value such as a key
				// string.
				Map<String, Object> prt = (Map<String, Object>) jiraFields.get(parentFieldKey);

				if (prt != null && !parentId.equals(prt.get("id")) && !parentId.equals(prt.get("key"))) {
					one = prt;
				} else if (parentFieldKey != null && parentId.size() > 0 && PropertyValidator.isValid(parentId.get(0)) && parentFieldKey != null) {
					prt = new HashMap<String, Object>();
					prt.put("epicId", parentId.get(0));
					one = prt;
				}
			}
		}
		if (parentFieldKey != null) {
			jiraFields.put(parentFieldKey, one);
		}
		return parentId;
	}

	/**
	 * Records the issue key to id mapping, then, for each applicable child mapping, collects
	 * parent-link fields and this issue's id as a parent-link id. Project keys are recorded even
	 * when collection is skipped. Unless skipped, it then records link-based children in
	 * backlogParentId and featureChildIds, maps the key to the id for epics, and adds the issue to
	 * epicIds if a mapping carries epicChildsLinkType.
	 */
	public void processForChildren(String issueKEY, String issueID, String projectKey, Collection<Map<String, Object>> iLinks, AlmAccount almAccount,
			JiraIssueLinkType epicChildsLinkType, List<BacklogMappingLinks> childLinkMappings, Set<String> epicIds, Set<String> featureChildIds,
			Set<String> parentLinkIds, Collection<JiraField> parentLinkFields, Map<String, Boolean> projectKeysMap, Map<String, String> parentLinkKeyJiraIdMap,
			Map<String, String> epicKeyJiraIdMap, StringBuilder logs, ImportUtil importUtil) {

		// True when no jiraIdsMap was given or the issue id is not in it.
		boolean pickCurrentParentChild = this.jiraIdsMap == null || (this.jiraIdsMap != null && !jiraIdsMap.containsKey(issueID));

		if (issueID != null) {
			parentLinkKeyJiraIdMap.put(issueKEY, issueID);
		}
		for (BacklogMappingLinks childMappingLink : childLinkMappings) {
			if (!this.byPassChildSave && pickCurrentParentChild && PropertyValidator.isValid(childMappingLink.getLinkTypes())) {
				// ALM backlog runs take every mapping; board runs take only mappings for this
				// project, so projectKey must be non-null.
				if (isAlmBacklog || projectKey.equals(childMappingLink.getProjectKey())) {
					for (JiraIssueLinkType jiraIssueLinkType : childMappingLink.getLinkTypes()) {
						if (PropertyValidator.isValid(jiraIssueLinkType.getId()) && (jiraIssueLinkType.getId().contains("customfield") || jiraIssueLinkType.getId().equals("parent"))) {
							if (issueID != null) {
								parentLinkIds.add(issueID);
							}

							JiraField pl = new JiraField(jiraIssueLinkType.getId(), jiraIssueLinkType.getId(), jiraIssueLinkType.getName());
							// fields must be non-null; equals-based indexOf prevents adding the
							// same field twice.
							if (fields.indexOf(pl) == -1) {
								fields.add(pl);
							}
							parentLinkFields.add(pl);
							if (logs != null) {
								logs.append("\nparent link selected [" + jiraIssueLinkType.getId() + "]");
							}
						}
					}
				}

			}

			if (projectKeysMap != null) {
				if (childMappingLink != null && childMappingLink.getProjectKey() != null) {
					projectKeysMap.put(childMappingLink.getProjectKey(), true);
				}

			}

		}
		if (!this.byPassChildSave && pickCurrentParentChild) {
			List<Map<String, Object>> childIds = null;
			// Link-based children are skipped when the session has SynapseRT enabled, so childIds
			// stays null and nothing is recorded.
			if (session == null || !session.getJiraSynapseRTEnabled()) {
				childIds = getFeatureChildIds(projectKey, iLinks, childLinkMappings, logs);

			}
			if (PropertyValidator.isValid(childIds)) {
				for (int i = 0; i < childIds.size(); i++) {
					if (childIds.get(i) != null) {
						String childId = (String) childIds.get(i).get("id");
						// Child id maps to this issue's id under the current board, for example
						// "10010" to "10001"; a later parent for the same child replaces the
						// earlier one.
						backlogParentId.get(getBoardId()).put(childId, issueID);
						if (featureChildIds != null) {
							featureChildIds.add(childId);
						}
					}
				}
			}
			if (issueID != null) {
				epicKeyJiraIdMap.put(issueKEY, issueID);
			}
			for (BacklogMappingLinks childMappingLink : childLinkMappings) {
				if (PropertyValidator.isValid(childMappingLink.getLinkTypes())) {
					if (isAlmBacklog || projectKey.equals(childMappingLink.getProjectKey())) {
						if (childMappingLink.getLinkTypes().contains(epicChildsLinkType)) {
							if (issueID != null) {
								epicIds.add(issueID);
							}
							if (logs != null) {
								logs.append("\nepic link selected [" + issueID + "]");
							}
							// Stops at the first mapping that contains the epic link type, so the
							// issue is added and logged once.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Each query is pushed onto the front of jqls, so the parent-link query built last ends up
	 * first. Every query starts with nextLevelJQL plus " AND " when that is given. Ids are joined
	 * with commas and no quotes.
	 */
	public void setChildQueries(String nextLevelJQL, LinkedList<StringBuilder> jqls, Set<String> epicIds, Set<String> linkedIds, Set<String> parentLinkIds,
			Set<JiraField> parentFields) {
		StringBuilder pre = new StringBuilder();
		if (nextLevelJQL != null) {
			pre.append(nextLevelJQL).append(" AND ");
		}
		if (PropertyValidator.isValid(linkedIds)) {
			// Id queries hold at most 100 ids each, so 250 ids become three queries of 100, 100
			// and 50.
			List<List<String>> subSetsIds = Lists.partition(new ArrayList<>(linkedIds), 100);
			for (List<String> list : subSetsIds) {
				jqls.push(new StringBuilder(pre).append("id IN (").append(String.join(",", list)).append(") "));
			}
		}
		if (PropertyValidator.isValid(epicIds)) {
			// All epic ids go into one query, under the epic link clause name taken from the ALM
			// account.
			jqls.push(new StringBuilder(pre).append("'").append(almConfigurations.getAlmAccount().getJiraEpicLinkClause()).append("' in (").append(String.join(",", epicIds))
					.append(") "));
		}
		if (PropertyValidator.isValid(parentLinkIds)) {

			// Builds one parenthesised query that ORs each parent field over all parent-link ids,
			// for example "('Parent Link' in (1,2)  OR 'parent' in (1,2) )".
			StringBuilder ngs = new StringBuilder();
			for (JiraField jiraField : parentFields) {
				if (ngs.length() == 0) {
					ngs.append(pre).append("(");
				} else {
					ngs.append(" OR ");
				}
				ngs.append("'").append(jiraField.getName()).append("' in (").append(String.join(",", parentLinkIds)).append(") ");
			}
			if (ngs.length() > 0) {
				ngs.append(")");
			}
			jqls.push(ngs);
		}
	}

	/**
	 * Expects a JSON array of objects and collects each object's "id". Any failure, whether the
	 * call, the parsing or a missing id, is logged at debug level and gives null rather than a
	 * partial list.
	 */
	public List<String> getFeatureChildIdsViaSynapseRT(String issueKey, AlmAccount almAccount, ImportUtil importUtil) {
		try {
			String result = importUtil.retrieveItemSynapseChildren(issueKey, almAccount);
			List<String> childIds = new ArrayList<>();
			JSONArray resultArray = new JSONArray(result);

			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject obj = resultArray.getJSONObject(i);
				childIds.add(obj.getString("id"));
			}
			return childIds;
		} catch (Exception e) {
			LOGGER.debug("Exception while retriving Synapse Childern ::   : " + e.getMessage() + "");
		}
		return null;
	}

	/**
	 * Keys each status as sessionId_project_itemType_issueType_status, for example
	 * "s1_PRJ_Feature_10001_3", leaving out the item type in ALM backlog mode; processJiraStatuses
	 * builds the same keys. A later status with the same key replaces an earlier one.
	 */
	public Map<String, Status> convertStatusListToMap(List<Status> statuses, String sessionId, Map<String, String> projectMap) {
		Map<String, Status> statusMap = new HashMap<String, Status>();
		if (PropertyValidator.isValid(statuses)) {
			Status st;
			for (Object status : statuses) {
				st = (Status) status;
				String key = "";

				if (isAlmBacklog) {
					key = sessionId + "_" + st.getJiraProjKey() + "_" + st.getJiraIssueTypeId() + "_" + st.getJiraStatusId();
				} else {
					key = sessionId + "_" + st.getJiraProjKey() + "_" + st.getItemType() + "_" + st.getJiraIssueTypeId() + "_" + st.getJiraStatusId();
				}
				// Clears syncRequired on the passed status objects themselves, not on copies.
				st.setSyncRequired(null);
				statusMap.put(key, st);
				// Records each project key once in projectMap when the caller passes one.
				if (projectMap != null && !PropertyValidator.isValid(projectMap.get(st.getJiraProjKey()))) {
					projectMap.put(st.getJiraProjKey(), st.getJiraProjKey());
				}
			}
		}
		return statusMap;
	}

	/**
	 * Collects linked issues from iLinks whose link type id matches a mapping's link type, for
	 * mappings that apply to this project or to any project in ALM backlog mode. The direction and
	 * the reverse flag decide which side of the link is taken. If the mapping lists issue types,
	 * the linked issue's type must map to TRUE. The same issue can be added more than once when
	 * several link types match it.
	 */
	public List<Map<String, Object>> getFeatureChildIds(String prkectKey, Collection<Map<String, Object>> iLinks, List<BacklogMappingLinks> childLinkMappings,
			StringBuilder logs) {
		List<Map<String, Object>> storyIdsTofetch = new ArrayList<Map<String, Object>>();
		if (PropertyValidator.isValid(iLinks) && PropertyValidator.isValid(childLinkMappings)) {
			for (BacklogMappingLinks mappingLink : childLinkMappings) {
				if (PropertyValidator.isValid(mappingLink.getLinkTypes())) {

					if (isAlmBacklog || prkectKey.equals(mappingLink.getProjectKey())) {

						for (JiraIssueLinkType jiraIssueLinkType : mappingLink.getLinkTypes()) {
							// A null reverse counts as false here, unlike processForParent, which
							// sets null to true.
							boolean reverse = Boolean.TRUE.equals(jiraIssueLinkType.getReverse());

							for (Map<String, Object> link : iLinks) {
								try {
									Map<String, String> linkType = (Map<String, String>) link.get("type");
									Map<String, Object> inIssue = (Map<String, Object>) link.get("inwardIssue");
									Map<String, Object> outIssue = (Map<String, Object>) link.get("outwardIssue");

									boolean use = true;
									if (jiraIssueLinkType.getId().equals(linkType.get("id"))) {

										boolean in = false, out = false;
										// Example: direction "IN" with name equal to the inward
										// name and reverse true gives in=false and out=true, so
										// the outward issue is taken.
										if ("IN".equalsIgnoreCase(jiraIssueLinkType.getDirection()) && jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getInward())) {
											in = !reverse;
											out = reverse;
										} else if ("OUT".equalsIgnoreCase(jiraIssueLinkType.getDirection()) && jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getOutward())) {
											in = reverse;
											out = !reverse;
										} else if (linkType.get("direction") == null || "".equalsIgnoreCase(linkType.get("direction"))) {
											in = true;
											out = true;
										}
										if (in && PropertyValidator.isValid(inIssue)) {

											String id = (String) ((Map<String, Object>) ((Map<String, Object>) inIssue.get("fields")).get("issuetype")).get("id");
											// use is shared across both sides, so an inward issue
											// rejected by type also keeps the outward issue of the
											// same link from being taken.
											if (mappingLink.jiraIssueTypes != null && !Boolean.TRUE.equals(mappingLink.jiraIssueTypes.get(id))) {
												use = false;
											}

											if (use) {
												storyIdsTofetch.add(inIssue);

											}
										}
										if (out && PropertyValidator.isValid(outIssue)) {
											String id = (String) ((Map<String, Object>) ((Map<String, Object>) outIssue.get("fields")).get("issuetype")).get("id");

											if (mappingLink.jiraIssueTypes != null && !Boolean.TRUE.equals(mappingLink.jiraIssueTypes.get(id))) {
												use = false;
											}
											if (use) {
												storyIdsTofetch.add(outIssue);

											}
										}
									} else {
										use = false;
									}
									// Skipped links are explained in logs only when the caller
									// passes a builder.
									if (!use) {
										if (logs != null) {
											logs.append("\n");
											Map<String, Object> type = null;
											if (outIssue != null) {

												type = (Map<String, Object>) ((Map<String, Object>) outIssue.get("fields")).get("issuetype");
												logs.append("[" + outIssue.get("key") + " - ").append(type.get("name")).append(" - ").append(type.get("id")).append("]");
											}
											if (inIssue != null) {
												type = (Map<String, Object>) ((Map<String, Object>) inIssue.get("fields")).get("issuetype");
												logs.append(", [" + inIssue.get("key") + " - ").append(type.get("name")).append(" - ").append(type.get("id")).append("]");
											}
											logs.append("skipped due to issue type or link type Id [" + jiraIssueLinkType.getId() + "] direction [" + jiraIssueLinkType.getDirection()
													+ "] name [" + jiraIssueLinkType.getName() + "] not matched");
										}

									}

								} catch (Exception e) {

									// A malformed link, such as one with a missing type or fields,
									// is skipped and logged, and the loop goes on.
									LOGGER.debug("getFeatureChildIds:from BacklogMappingLinks mapping ::   : " + StringUtils.getTraceString(e) + "");
								}
							}

						}

					}
				}

			}
		}
		return storyIdsTofetch;
	}

	/**
	 * Fetches the project's issue types and their statuses from Jira with the account credentials,
	 * then merges and saves them through processJiraStatuses.
	 */
	public List<Status> retrieveAndConvertJiraStatuses(String prjKey, AlmAccount almAcc, String sessionId, Map<String, Status> stMap, boolean returnAllStatuses,
			ImportUtil importUtil, StatusRepository statusRepository) {
		List<JiraIssueType> issueTypes = importUtil.retrieveJiraStatuses(prjKey, almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(), almAcc);

		return processJiraStatuses(prjKey, almAcc, sessionId, stMap, returnAllStatuses, issueTypes, statusRepository);

	}

	/**
	 * Each Jira status becomes a stored status keyed as in convertStatusListToMap. A new key gets
	 * a fresh ObjectId and the account's tenant; an existing key reuses the stored id and tenant.
	 * Board runs also get a copy for the child item type with suspendActivity set. Everything is
	 * saved, then either all stored statuses for the project and session or only the new ones are
	 * returned.
	 */
	public List<Status> processJiraStatuses(String prjKey, AlmAccount almAcc, String sessionId, Map<String, Status> stMap, boolean returnAllStatuses,
			List<JiraIssueType> issueTypes, StatusRepository statusRepository) {
		List<Status> dbStatusList = new ArrayList<Status>();
		String parentType = null;
		String childType = null;
		if (!isAlmBacklog) {
			parentType = itemTypeParent;
			childType = itemTypeChild;
			// With no item types configured, board runs fall back to the Feature and UserStory
			// type names.
			if (!PropertyValidator.isValid(parentType)) {
				parentType = Item.Type.Feature.name();
			}

			if (!PropertyValidator.isValid(childType)) {
				childType = Item.Type.UserStory.name();
			}

			dbStatusList = statusRepository.findBySessionId(sessionId);
			// A null stMap gets a local map the caller never sees; in ALM backlog mode stMap is
			// not filled here, so the caller must pass one.
			if (stMap == null) {
				stMap = convertStatusListToMap(dbStatusList, sessionId, null);
			} else {
				stMap.putAll(convertStatusListToMap(dbStatusList, sessionId, null));
			}
		}

		LOGGER.debug(" :: Before retrieveAndConvertJiraStatuses..  ");
		List<Status> statuses = new ArrayList<Status>();
		List<Status> newStatuses = new ArrayList<Status>();
		for (JiraIssueType jiraIssueType : issueTypes) {
			if (jiraIssueType.getStatuses() != null) {
				for (JiraStatus jStatsus : jiraIssueType.getStatuses()) {
					Status itemStatus = jStatsus.convertToKendisStatus(prjKey, jiraIssueType.getId());

					if (isAlmBacklog) {
						itemStatus.setAlmId(almAcc.getId());
					} else {
						itemStatus.setItemType(parentType);
						itemStatus.setSessionId(sessionId);
					}
					String key = "";
					if (isAlmBacklog) {
						key = sessionId + "_" + itemStatus.getJiraProjKey() + "_" + itemStatus.getJiraIssueTypeId() + "_" + itemStatus.getJiraStatusId();
					} else {
						key = sessionId + "_" + itemStatus.getJiraProjKey() + "_" + itemStatus.getItemType() + "_" + itemStatus.getJiraIssueTypeId() + "_"
								+ itemStatus.getJiraStatusId();
					}

					// For example, key "s1_PRJ_Feature_10001_3" missing from stMap makes a new
					// status, and the map entry stops a repeat in this run from creating another.
					if (stMap.get(key) == null) {
						itemStatus.setId(ObjectId.get().toString());

						stMap.put(key, itemStatus);
						newStatuses.add(itemStatus);

						if (itemStatus.getTenant() == null) {
							itemStatus.setTenant(almAcc.getTenant());
						}
					} else {
						Status persistedStatus = stMap.get(key);
						itemStatus.setId(persistedStatus.getId());
						itemStatus.setTenant(persistedStatus.getTenant());

						// A category that differs from the original Jira category is kept, and the
						// status is marked updated.
						if (!persistedStatus.getCategory().equals(persistedStatus.getJiraStatusOriginalCategory())) {
							itemStatus.setCategory(persistedStatus.getCategory());
							itemStatus.setUpdated(true);
						}
					}

					statuses.add(itemStatus);

					if (!isAlmBacklog) {
						Status subItemStatus = new Status(itemStatus);
						if (isAlmBacklog) {
							subItemStatus.setAlmId(almAcc.getId());
						} else {
							subItemStatus.setItemType(childType);
							subItemStatus.setSessionId(sessionId);
						}
						subItemStatus.setSuspendActivity(true);

						subItemStatus.setJiraStatusOriginalCategory(AlmUtils.getMappedStatusCategory(jStatsus.getStatusCategory().getKey()));

						key = sessionId + "_" + subItemStatus.getJiraProjKey() + "_" + subItemStatus.getItemType() + "_" + subItemStatus.getJiraIssueTypeId() + "_"
								+ subItemStatus.getJiraStatusId();
						if (stMap.get(key) == null) {
							subItemStatus.setId(ObjectId.get().toString());
							stMap.put(key, subItemStatus);
							newStatuses.add(subItemStatus);
						} else {
							Status persistedStatus = stMap.get(key);
							subItemStatus.setId(persistedStatus.getId());

							if (!persistedStatus.getCategory().equals(persistedStatus.getJiraStatusOriginalCategory())) {
								subItemStatus.setCategory(persistedStatus.getCategory());
								itemStatus.setUpdated(true);
							}
						}
						statuses.add(subItemStatus);
					}
				}
			}
		}
		if (PropertyValidator.isValid(statuses)) {
			// Saved in batches of at most 100, so 230 statuses take three save calls.
			List<List<Status>> subSetsStatuses = Lists.partition(new ArrayList<>(statuses), 100);
			for (List<Status> subSetStatuses : subSetsStatuses) {
				statusRepository.save(subSetStatuses);
				LOGGER.debug("saving statuses");
			}
		}
		if (returnAllStatuses) {
			return statusRepository.findByJiraProjKeyAndSessionId(prjKey, sessionId);
		} else {
			return newStatuses;
		}

	}

	/**
	 * Map values are read under key, after unwrapping "data" when the map has both
	 * "hasEpicLinkFieldDependency" and "data"; strings are returned as they are; any other type,
	 * or a null entry, gives null.
	 */
	public String getJiraParentKey(Object val, String key) {
		String parentKey = null;
		if (val instanceof Map) {
			Map<String, ?> obj = (Map<String, ?>) val;
			if (obj.containsKey("hasEpicLinkFieldDependency") && obj.containsKey("data")) {
				obj = (Map<String, ?>) obj.get("data");
			}
			if (obj.containsKey(key)) {
				if (obj.get(key) != null) {
					parentKey = String.valueOf(obj.get(key));
				}
			}

		} else if (val instanceof String) {
			parentKey = String.valueOf(val);
		}
		return parentKey;
	}

	/**
	 * Starts a fresh map for the current mode only; putBoardItem needs boardItems and
	 * putBacklogItem needs backlog.
	 */
	public void restBacklogItems() {
		if (isAlmBacklog) {
			backlog = new HashMap<String, BacklogItem>();
		} else {
			boardItems = new HashMap<String, Item>();
		}

	}

	/**
	 * Uses the given item id or a new ObjectId, converts the issue to an Item, records its status,
	 * filter and project, and indexes it. backlogSatuses, projects, boardItems and backlogAlmIds
	 * must be set; session must be set when there is no solution board.
	 */
	public void putBoardItem(String itemId, JiraIssue2 issue, Map<String, Object> fieldForIds, Integer issueLevel, AlmAccount alm) {
		issue.setGeneratedKendisId(itemId == null ? ObjectId.get().toString() : itemId);
		Item item = issue.getItemFromJiraIssue(fieldForIds, extraFields, alm);
		item.setId(issue.getGeneratedKendisId());

		// Status key layout matches the board key of convertStatusListToMap, using the solution
		// board id when there is one and the session id otherwise.
		String key = ((solutionBoard != null) ? solutionBoard.getId() : session.getId()) + "_" + issue.projectKey() + "_" + issue.getItemTypeTobeConvertedInto() + "_"
				+ issue.issueTypeId() + "_" + issue.statusId();
		if (backlogSatuses.get(key) == null) {
			backlogSatuses.put(key, new HashSet<String>());
		}
		backlogSatuses.get(key).add(issue.getId());

		if (filter != null && filter.getId() != null) {

			item.setJiraFilter(filter.getId());
		}
		// One entry per project, replaced by each later issue from the same project.
		projects.put(issue.projectKey(), new JiraProjectIssueTypes(alm, true, issue));

		boardItems.put(item.getId(), item);
		backlogAlmIds.put(issue.getId(), item.getId());
		backlogAlmIds.put(issue.getKey(), item.getId());
		// For issue id "10001", key "ABC-1" and item id "k1", the index gains 10001 to k1, ABC-1
		// to k1, k1 to 10001 and k1_key to ABC-1.
		backlogAlmIds.put(item.getId(), issue.getId());
		backlogAlmIds.put(item.getId() + "_key", issue.getKey());
	}

	/**
	 * Builds a BacklogItem from the issue, then records its status under an ALM-account-based key,
	 * and indexes it in backlog and backlogAlmIds in the same way as putBoardItem.
	 */
	public void putBacklogItem(String itemId, JiraIssue2 issue, Integer issueLevel, AlmAccount alm, CustomRepositoryImpl customRepositoryImpl) {
		issue.setGeneratedKendisId(itemId == null ? ObjectId.get().toString() : itemId);
		BacklogItem baseItem = issue.fillBackLogItem(cid, null, fields, alm, user, customRepositoryImpl);

		String key = alm.getId() + "_" + issue.projectKey() + "_" + issue.issueTypeId() + "_" + issue.statusId();

		if (backlogSatuses.get(key) == null) {
			backlogSatuses.put(key, new HashSet<String>());
		}
		backlogSatuses.get(key).add(issue.getId());
		// An issue above the run's parent level is marked dirty: with parentLevel 3, level 2 is
		// marked and level 3 is not.
		if (issueLevel != null && issueLevel < parentLevel) {
			baseItem.setDirty(true);
		}
		if (filter != null && filter.getId() != null) {
			baseItem.getFilterIds().add(filter.getId());
		}
		if (releaseTrainId != null) {
			baseItem.linkToRTE(releaseTrainId, issueLevel);
		}
		projects.put(issue.projectKey(), new JiraProjectIssueTypes(alm, true, issue));

		backlog.put(baseItem.getId(), baseItem);
		backlogAlmIds.put(issue.getId(), baseItem.getId());
		backlogAlmIds.put(issue.getKey(), baseItem.getId());
		backlogAlmIds.put(baseItem.getId(), issue.getId());
		backlogAlmIds.put(baseItem.getId() + "_key", issue.getKey());

	}

	/**
	 * Accepts a Jira id or Jira key and resolves it through backlogAlmIds; gives null when either
	 * lookup misses.
	 */
	public Item getBoardItem(String id) {
		String kid = backlogAlmIds.get(id);
		if (kid != null && boardItems.containsKey(kid)) {
			return boardItems.get(kid);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as getBoardItem but against the ALM backlog map.
	 */
	public BacklogItem getBacklogItem(String id) {
		String kid = backlogAlmIds.get(id);
		if (kid != null && backlog.containsKey(kid)) {
			return backlog.get(kid);
		} else {
			return null;
		}
	}

	/**
	 * Only read-only runs publish; the payload is {key: {newParent, newChild, missingParent,
	 * missingChild, newProjects, lastSyncDate}}, leaving out null entries, and is sent on the
	 * "ResyncLogging" channel under syncId.
	 */
	public void pushSyncChange(String key, Object newItemMap, Object newChildMap, Object missingItemMap, Object missingChildMap,
			PushResponseRepository pushResponseRepository) {
		if (this.isReadOnly) {
			HashMap<String, HashMap<String, Object>> data = new HashMap<String, HashMap<String, Object>>();
			if (!PropertyValidator.isValid(key) || key.contains("AddExisting")) {
				key = this.keyText;
			}
			// Used if keyText has been set to null.
			if (key == null) {
				key = "";
			}
			data.put(key, new HashMap<String, Object>());
			if (newItemMap != null) {
				data.get(key).put("newParent", newItemMap);
			}
			if (newChildMap != null) {
				data.get(key).put("newChild", newChildMap);
			}
			if (missingItemMap != null) {
				data.get(key).put("missingParent", missingItemMap);
			}
			if (missingChildMap != null) {
				data.get(key).put("missingChild", missingChildMap);
			}
			if (PropertyValidator.isValid(this.newProjects)) {
				data.get(key).put("newProjects", this.newProjects);
			}
			if (PropertyValidator.isValid(filter) && filter.getLastSyncDate() != null) {
				data.get(key).put("lastSyncDate", filter.getLastSyncDate().getTime());
			}
			KendisUtils.pushProgressUpdates("ResyncLogging", syncId, data, pushResponseRepository, true);
		}

	}

	/**
	 * Release-train runs get viewId "releaseTrainId" with the train ids, and other runs get viewId
	 * "boardId" with getBoardId() and partialSyncing "items". Every payload carries the account
	 * URL and keys, so almConfigurations must hold an account.
	 */
	public HashMap<String, Object> pushData(Collection<String> keys, Collection<String> artIds) {
		HashMap<String, Object> push = new HashMap<String, Object>();
		if (releaseTrainId != null) {
			push.put("viewId", "releaseTrainId");

			push.put("releaseTrainId", releaseTrainId == null ? "isJira" : releaseTrainId);
			push.put("releaseTrains", artIds);

		} else {
			push.put("viewId", "boardId");
			push.put("boardId", getBoardId());

			push.put("partialSyncing", "items");
		}
		push.put("url", almConfigurations.getAlmAccount().getUrl());
		push.put("keys", keys);
		return push;
	}

}
