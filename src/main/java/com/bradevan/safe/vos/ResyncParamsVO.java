/*
 * Carries the options and working state of one resync between Jira and boards, backlogs or risk
 * registers, and derives parent and child relations from Jira issue fields and issue links. The
 * constructors read flags and selection maps from a request map. Callers then fill the lookup
 * maps, and putBoardItem, putBacklogItem and putRisk convert issues and index them both ways so
 * the get methods can resolve a Jira id or key to a local record. processForParent and
 * processForChildren walk link mappings through getFeatureChildIds and record which parents need
 * their children queried; setChildQueries turns those ids into batched JQL. Status methods merge
 * Jira workflow statuses with stored ones, and the push methods build progress payloads.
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
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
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
 * Fields are public and mostly start null. The put and get methods dereference backlogSatuses,
 * projects, backlogAlmIds and the target item map without checks, so these must be assigned first;
 * restBacklogItems creates only the item maps.
 */
public class ResyncParamsVO implements Serializable {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResyncParamsVO.class);
	
	private static final long serialVersionUID = 2513017637426289336L;

	/**
	 * Fallback key for pushSyncChange when the given key is invalid or belongs to an AddExisting
	 * filter.
	 */
	public String keyText = "Other Items";
	public String key = null;
	/**
	 * Passed to pushProgressUpdates in pushSyncChange to address the progress messages.
	 */
	public String syncId = null;//for log push
	public String event = null;
	
	public String riskRegeisterId = null;
	public String releaseTrainId = null;
	public String sessionBoardId = null;
	public Integer backlogLevel = null;
	public String itemIds = null;
	public Integer parentLevel = null;
	public String parentLevelJQL = null;//query for parent
	public String childLevelJQL = null;//query for child

	public boolean isWebhook = false;
	public boolean isAlmBacklog = false;
	public boolean isReadOnly = false;
	/**
	 * Set from the request key "isRefresh", whose spelling differs from this field's name.
	 */
	public boolean isReferesh = false;
	public boolean isNotification = false;
	public boolean isAutoSync = false;
	public boolean isSmartSync = false;
	public boolean forceUpdate = false;
	public boolean removeEmptyCards = false;
	public boolean ignoreChild = false;
	public boolean byPassChildSave = false;
	public boolean validateFilter = false;
	public Boolean bucketSync = false;
	/**
	 * Both constructors copy this and the two delete maps straight from the request map.
	 */
	public Map<String,Object> checkedForADD = null;
	public Map<String,Object> checkedForDEL = null;
	public Map<String,Object> checkedKeyForDEL = null;
	/**
	 * Issues whose Jira id is a key here are skipped by processForChildren, since
	 * pickCurrentParentChild turns false for them.
	 */
	public Map<String,String> jiraIdsMap = null;
	public Map<String,String> userMapping = null;
	public Map<String,Object> levelMeta = null;
	public Map<String,String> oldParentIdByChildId = null;
	
	public Session session = null;
	public JiraFilter filter = null;
	public String filterStr = null;
	public Set<ItemJiraFieldMap> extraFields = null;
	public List<JiraField> fields = null;
	public JiraField sprintField = null;
	public JiraField epicLinkField = null;
	
	public Set<String> newProjects = null;
	/**
	 * Read by isValidChildInFilter as a per-issue filter source when the main filter has no usable
	 * id or is an AddExisting filter.
	 */
	public Map<String, JiraFilter> jiraIssueFilterMap = null;

	public AlmConfigurations almConfigurations = null;
	public ConfigAndMapping riskConfig = null;
	public Map<String,List<JiraIssueLinkType>> links = null;
	public List<ItemSyncMapper> syncMapper = null;
	public Map<String,List<Integer>> syncMappersBySprintId = null;
	public Map<String,List<Integer>> syncMappersByTeamId = null;
	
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
	public Boolean liveItemSync = Boolean.FALSE;

	public Map<String,JiraProjectIssueTypes> projects = null;//by project key
	/**
	 * Link mappings consulted by findParent; when a session is passed, the first entry is
	 * rewritten in place.
	 */
	public List<BacklogMappingLinks> uplevel = null;
	
	/**
	 * Two-way index in one map: Jira id to local id, Jira key to local id, local id to Jira id,
	 * and local id plus "_key" to Jira key.
	 */
	public Map<String,String> backlogAlmIds = null;
	public Map<String,BacklogItem> backlog = null;
	public Map<String,Risk> risks = null;
	public Map<String,Item> boardItems = null;
	/**
	 * Board id, then child Jira id, then parent Jira id; processForChildren expects an inner map
	 * to already exist for getBoardId().
	 */
	public Map<String,Map<String,String>> backlogParentId = null;
	public Map<String,Map<String,String>> backlogOldParent = null;
	public Map<String,Map<String,Set<String>>> backlogParentClaims = null;//board id to child id to claiming parent ids
	public Set<String> childrenAuthoritativeIds = null;//parent ids whose children are resolved from issue links
	public Set<String> childrenAuthoritativeViaQueryIds = null;//parent ids whose children are queried via epic/parent link
	/**
	 * Maps a status combination key to the Jira ids found with it. Board items use a key with an
	 * item type segment, while backlog items and risks key by ALM account id without it.
	 */
	public Map<String,Set<String>> backlogSatuses = null;
	public Integer childLevel = null;
	
	public String cid = null;
	public User user = null;
	
	
	public ResyncParamsVO(){
		
	}
	
	/**
	 * Flags are true only when the request value is Boolean.TRUE, so an absent, null or string
	 * "true" value gives false. A non-map value in a map entry throws ClassCastException here;
	 * wrong entry types inside a map surface only when they are read.
	 */
	public ResyncParamsVO(Map<String,Object> resyncParams){
		if(resyncParams != null){
			userMapping = (Map<String,String>)resyncParams.get("userMapping");
			checkedForADD = (Map<String,Object>)resyncParams.get("checkedForADD");
			checkedForDEL = (Map<String,Object>)resyncParams.get("checkedForDEL");
			checkedKeyForDEL = (Map<String,Object>)resyncParams.get("checkedKeyForDEL");
			isReferesh = Boolean.TRUE.equals(resyncParams.get("isRefresh"));
			isNotification = Boolean.TRUE.equals(resyncParams.get("isNotification"));
			isAutoSync = Boolean.TRUE.equals(resyncParams.get("isAutoSync"));
			isSmartSync = Boolean.TRUE.equals(resyncParams.get("isSmartSync"));
			forceUpdate = Boolean.TRUE.equals(resyncParams.get("forceUpdate"));
			bucketSync = Boolean.TRUE.equals(resyncParams.get("bucketSync"));
			// ignoreChild is read only together with jiraIdsMap, so without that key it stays
			// false even when requested.
			if(resyncParams.containsKey("jiraIdsMap")){
				jiraIdsMap = (Map<String,String>)resyncParams.get("jiraIdsMap");
				ignoreChild = Boolean.TRUE.equals(resyncParams.get("ignoreChild"));
			}
		}
	}
	
	/**
	 * Unlike the other constructor, this one ignores userMapping, isAutoSync, isSmartSync and
	 * bucketSync. It stores solutionBoard only when the map is non-null, and it creates an empty
	 * AlmConfigurations, so almAccount() returns that object's account rather than null.
	 */
	public ResyncParamsVO(Map<String,Object> resyncParams, SolutionBoard solutionBoard){
		
		if(resyncParams != null){
			this.solutionBoard = solutionBoard;
			checkedForADD = (Map<String,Object>)resyncParams.get("checkedForADD");
			checkedForDEL = (Map<String,Object>)resyncParams.get("checkedForDEL");
			checkedKeyForDEL = (Map<String,Object>)resyncParams.get("checkedKeyForDEL");
			// Cast to String, so a non-string value for syncId or event throws ClassCastException.
			syncId = (String)resyncParams.get("syncId");
			event = (String)resyncParams.get("event");
			isReadOnly = Boolean.TRUE.equals(resyncParams.get("isReadOnly"));
			isReferesh = Boolean.TRUE.equals(resyncParams.get("isRefresh"));
			isNotification = Boolean.TRUE.equals(resyncParams.get("isNotification"));
			forceUpdate = Boolean.TRUE.equals(resyncParams.get("forceUpdate"));
			ignoreChild = Boolean.TRUE.equals(resyncParams.get("ignoreChild"));
			validateFilter = Boolean.TRUE.equals(resyncParams.get("validateFilter"));
			almConfigurations = new AlmConfigurations(); 
		}
	}
	
	/**
	 * Precedence is session board, then release train, then solution board, then risk register;
	 * for example, with both releaseTrainId and riskRegeisterId set, the release train id is
	 * returned. The result keys backlogParentId, backlogParentClaims, the risk register in putRisk
	 * and pushData.
	 */
	public String getBoardId(){
		if(sessionBoardId != null){
			return sessionBoardId;
		}
		if(releaseTrainId != null){
			return releaseTrainId;
		}
		if (solutionBoard != null){
			return solutionBoard.getId();
		}
		if(riskRegeisterId != null){
			return riskRegeisterId;
		}
		return null;
	}
	
	/**
	 * A risk configuration takes priority over the ALM configuration when both are set.
	 */
	public AlmAccount almAccount(){
		if(riskConfig != null){
			return riskConfig.getAlmAccount();
		}else if (almConfigurations != null){
			return almConfigurations.getAlmAccount();
		}else{
			return null;
		}
	}
	
	/**
	 * Chooses the filter that governs the child, stamps its id on the issue, and rejects the child
	 * only when that filter's childIssueTypes explicitly maps the issue type to FALSE. For
	 * example, with {"10001": false}, type 10001 gives false and type 10002, which is missing,
	 * gives true. With no filter found, every child is accepted.
	 */
	public Boolean isValidChildInFilter(JiraIssue2 jiraIssue, Map<String,String> dataMap, String refJiraId){
		JiraFilter filter = null;
		// this.filter must be non-null here because its id is read before any other check.
		if(PropertyValidator.isValid(this.filter.getId()) && !this.filter.getId().contains("AddExisting")) {
			filter = this.filter;
		} else if(PropertyValidator.isValid(jiraIssueFilterMap) && !jiraIssueFilterMap.isEmpty()) {
			// The per-issue filter is found by taking the dataMap value stored under refJiraId and
			// using it as the key into jiraIssueFilterMap.
			filter = jiraIssueFilterMap.get(dataMap.get(refJiraId));	
		}
		if(PropertyValidator.isValid(filter)) {
			jiraIssue.setJiraFilterId(filter.getId());
			if(PropertyValidator.isValid(filter.getChildIssueTypes())&& Boolean.FALSE.equals(filter.getChildIssueTypes().get(jiraIssue.issueTypeId()))) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}	
	
	/**
	 * Returns the parent object that processForParent writes into the parent field, or null when
	 * uplevel is null. With a session, the field's original value is put back afterwards so the
	 * caller's jiraFields looks unchanged; without a session, the rewritten parent stays in the
	 * map.
	 */
	public Object findParent(String project, Session session, Map<String,Object> jiraFields){
		String key = JiraField.FIXED.parent.toString();
		Object parent = null;
		if(uplevel != null) {
			if(session != null) {
				// An empty mapping list gets a placeholder so index 0 exists for the steps below.
				if(uplevel.size() == 0) {
					uplevel.add(new BacklogMappingLinks());
				}
				if(uplevel.get(0).getLinkTypes() == null) {
					uplevel.get(0).setLinkTypes(new ArrayList<>());
					uplevel.get(0).getLinkTypes().add(new JiraIssueLinkType());
				}
				// Passes the session's feature parent link type into the first link type entry of
				// the first mapping.
				uplevel.get(0).getLinkTypes().get(0).putJiraIssueLinkType(session.getJiraFeatureParentLinkType(), false);
				uplevel.set(0, new BacklogMappingLinks(uplevel.get(0).getLinkTypes(), null));
			}
			// Setting the project key makes getFeatureChildIds accept this mapping for the issue's
			// project when isAlmBacklog is false.
			uplevel.get(0).setProjectKey(project);
			Object originalParent = jiraFields.get(key);
			processForParent(project, jiraFields, (Collection<Map<String, Object>>) jiraFields.get(JiraField.FIXED.issuelinks.toString()), uplevel, key);
			parent = jiraFields.get(key);
			if(session != null)
				jiraFields.put(key, originalParent);
		}
		return parent;
	}
	
	/**
	 * Field links are tried first: a "+1" link type takes the epic link field value, and a
	 * "customfield…" or "parent" id reads that field through getJiraParentKey. The first hit ends
	 * both loops. Failing that, issue links are scanned with getFeatureChildIds and every linked
	 * id is collected. The returned list is never null and is empty when nothing matched.
	 */
	public List<String> processForParent(String projectKey, Map<String,Object> jiraFields, Collection<Map<String,Object>> iLinks, List<BacklogMappingLinks> linkMappings, String parentFieldKey){
		List<String> parentId = null;
		if(linkMappings != null){
			//parent from epic link or parent link fields
			for(BacklogMappingLinks mapping : linkMappings){
				if(PropertyValidator.isValid(mapping.getLinkTypes())){
					for(JiraIssueLinkType jiraIssueLinkType: mapping.getLinkTypes()){
						// Defaulting reverse to true changes the shared link type objects, so
						// later getFeatureChildIds calls with the same mappings also see reverse
						// as true.
						if(jiraIssueLinkType.getReverse() == null){
							jiraIssueLinkType.setReverse(true);
						}
						// epicLinkField must be set whenever a "+1" link type is present, because
						// its Jira id is read on that path.
						if("+1".equals(jiraIssueLinkType.getId()) && jiraFields.get(this.epicLinkField.getJiraId()) != null){
							parentId = new ArrayList<>();
							parentId.add(String.valueOf(jiraFields.get(this.epicLinkField.getJiraId())));
						}
						if(PropertyValidator.isValid(jiraIssueLinkType.getId()) && (jiraIssueLinkType.getId().contains("customfield") || jiraIssueLinkType.getId().equals("parent"))){
							JiraField pl = new JiraField(jiraIssueLinkType.getId(), jiraIssueLinkType.getId(), jiraIssueLinkType.getName());
							Object val = jiraFields.get(pl.getId());
							String parentKey = getJiraParentKey(val, "key");
							if(parentKey != null){
								parentId = new ArrayList<>();
								parentId.add(parentKey);								
							}
						}
						if(parentId != null) break;
					}	
				}
				if(parentId != null) break;
			}
		}
		//If parent is not available then search for Link Type of Features
		Map<String,Object> parent = null;
		if(parentId == null){
			parentId = new ArrayList<String>();
			// Passing null logs makes this scan record no skip messages.
			List<Map<String,Object>> links = getFeatureChildIds(projectKey, iLinks, linkMappings, null);
			//"type": {"id": "+2","inward": "is part of","outward": "consists of","name": "Phase/Epic"},"outwardIssue": {"key":
			if(links != null && links.size() > 1){
				// Candidates are sorted by hierarchy link id, highest first. For example, links
				// with ids 10200 and 10350 yield 10350 first, and that one becomes the parent
				// object. Entries without a parsable id sort last as -1.
				links.sort((a, b) -> Long.compare(
						toHierarchyLinkIdForSort(b),
						toHierarchyLinkIdForSort(a)));
			}
			if(links != null && links.size() > 0){
				for(int i = 0; i < links.size(); i ++){
					if(links.get(i) != null){
						parentId.add((String)links.get(i).get("id"));
						if(parent == null){
							parent = links.get(i);	
						}	
					}			
				}
			}
		}
		//parent found from fields: keep the existing parent object or fall back to an epicId holder
		else if(parentFieldKey != null) {
			// When the field already holds a map, that map is kept as the parent object. Otherwise
			// a new map is written with only epicId set to the first found key.
			Map<String,Object> prt = (Map<String, Object>)jiraFields.get(parentFieldKey);
			if(prt != null && !parentId.equals(prt.get("id")) && !parentId.equals(prt.get("key"))) {
				parent = prt;
			} else if(parentFieldKey != null && parentId.size() > 0 && PropertyValidator.isValid(parentId.get(0))) {
				prt = new HashMap<String,Object>();
				prt.put("epicId", parentId.get(0));
				parent = prt;
			}
		}
		//finally update new parent object into jira fields
		if(parentFieldKey != null){
			// The field is always overwritten, so when nothing was resolved it is set to null.
			jiraFields.put(parentFieldKey, parent);
		}
		return parentId;
	}
	
	/**
	 * Records, for one parent issue, how its children will be found. Parent-link fields add the
	 * issue to parentLinkIds and the field to fields and parentLinkFields for a later query. Issue
	 * links record children in backlogParentId. The epic link type adds the issue to epicIds. A
	 * parent with links that is in neither set lands in childrenAuthoritativeIds. Only the key map
	 * and projectKeysMap are filled when byPassChildSave is set or the issue is in jiraIdsMap.
	 */
	public void processForChildren(String  issueKEY, String issueID, String projectKey, Collection<Map<String,Object>> iLinks, AlmAccount almAccount, JiraIssueLinkType epicChildsLinkType, List<BacklogMappingLinks> childLinkMappings, Set<String> epicIds, Set<String> featureChildIds, Set<String> parentLinkIds, Collection<JiraField> parentLinkFields, Map<String, Boolean> projectKeysMap, Map<String, String> parentLinkKeyJiraIdMap, Map<String, String> epicKeyJiraIdMap, StringBuilder logs, ImportUtil importUtil){
		boolean pickCurrentParentChild = (jiraIdsMap == null || (jiraIdsMap != null && !jiraIdsMap.containsKey(issueID)));
		
		if(issueID != null) {
			// This key-to-id entry is recorded even when the issue's children are skipped.
			parentLinkKeyJiraIdMap.put(issueKEY,  issueID);
		}
		
		for(BacklogMappingLinks childMappingLink : childLinkMappings) {
			// Mappings for other projects are ignored unless isAlmBacklog is set.
			if(!byPassChildSave && pickCurrentParentChild && PropertyValidator.isValid(childMappingLink.getLinkTypes()) && (isAlmBacklog || projectKey.equals(childMappingLink.getProjectKey()))) {
				//parent link fields select children through a query
				for(JiraIssueLinkType jiraIssueLinkType: childMappingLink.getLinkTypes()) {
					if(PropertyValidator.isValid(jiraIssueLinkType.getId()) && (jiraIssueLinkType.getId().contains("customfield") || jiraIssueLinkType.getId().equals("parent"))){
						if(issueID != null) {
							parentLinkIds.add(issueID);
						}
						JiraField pl = new JiraField(jiraIssueLinkType.getId(), jiraIssueLinkType.getId(), jiraIssueLinkType.getName());
						// fields must be non-null. indexOf relies on JiraField equality, and the
						// check keeps a field from being listed twice across issues.
						if(fields.indexOf(pl) == -1) {
							fields.add(pl);
						}
						parentLinkFields.add(pl);
						if(logs != null)
							logs.append("\nparent link selected ["+jiraIssueLinkType.getId() + "]");
					}
				}	
			}
			// Every mapping's project is recorded, whatever the skip flags are.
			if(projectKeysMap != null && childMappingLink != null && childMappingLink.getProjectKey() != null) {
				projectKeysMap.put(childMappingLink.getProjectKey(), true);
			}
		}
		
		
		if(!byPassChildSave && pickCurrentParentChild) {
			List<Map<String,Object>> childIds = null;
			
			// When the session has getJiraSynapseRTEnabled on, links are not read here, so
			// childIds stays null and no linked children are recorded.
			if(session == null || !session.getJiraSynapseRTEnabled()) {
				childIds = getFeatureChildIds(projectKey, iLinks, childLinkMappings, logs);
			}
			
			if(PropertyValidator.isValid(childIds)){		
				//record the parent id of each linked child
				for(int i = 0; i < childIds.size(); i ++){
					if(childIds.get(i) != null){
						String childId = (String)(childIds.get(i).get("id"));
						// claimed is the parent already recorded for this child on the current
						// board.
						String claimed = this.backlogParentId.get(getBoardId()).get(childId);
						// Conflicts are tracked only for release trains: the first parent stays in
						// backlogParentId, and both parents are collected. For example, child 300
						// claimed by 100 and now linked from 200 leaves 300→100 and claims {300:
						// {100, 200}}. In other cases the current issue overwrites the entry, so
						// the last parent processed wins.
						if(this.releaseTrainId != null && claimed != null){
							
							//The child is already pre pulled with some other parent
							if(issueID != null && !claimed.equals(issueID)) {
								
								if(this.backlogParentClaims == null) {
									this.backlogParentClaims = new HashMap<>();
								}
								if(this.backlogParentClaims.get(getBoardId()) == null) {
									this.backlogParentClaims.put(getBoardId(), new HashMap<>());
								}
								Map<String, Set<String>> claims = this.backlogParentClaims.get(getBoardId());
								if(claims.get(childId) == null) {
									claims.put(childId, new HashSet<>());
								}
								claims.get(childId).add(claimed);
								claims.get(childId).add(issueID);
							}
						}else {
							this.backlogParentId.get(getBoardId()).put(childId, issueID);
							if(featureChildIds != null){
								featureChildIds.add(childId);
							}
						}								
					}
				}			
			}
			
			if(issueID != null) {
				epicKeyJiraIdMap.put(issueKEY, issueID);
			}
			
			for(BacklogMappingLinks childMappingLink : childLinkMappings) {
				
				if(!PropertyValidator.isValid(childMappingLink.getLinkTypes()) || (!isAlmBacklog && !projectKey.equals(childMappingLink.getProjectKey()))) {
					continue;
				}
				
				// contains relies on JiraIssueLinkType equality; the first matching mapping marks
				// the issue as an epic and stops the scan.
				if(childMappingLink.getLinkTypes().contains(epicChildsLinkType)) {//need to check epic child type
					if(issueID != null) {
						epicIds.add(issueID);
					}
					if(logs != null){
						logs.append("\nepic link selected ["+issueID + "]");	
					}
					
					break;
				}
			}
			if(issueID != null){			
		
				// epicIds and parentLinkIds may already hold ids from earlier calls, and any id
				// found in either keeps the issue out of the link-authoritative set.
				if(iLinks != null && (epicIds == null || !epicIds.contains(issueID)) && (parentLinkIds == null || !parentLinkIds.contains(issueID))){
					if(this.childrenAuthoritativeIds == null){
						this.childrenAuthoritativeIds = new HashSet<>();
					}
					this.childrenAuthoritativeIds.add(issueID);
				}
			}
		}
	}
	
	/**
	 * Builds JQL strings and pushes each onto the front of jqls, so the order is reversed: the
	 * parent-link query ends up first, then the epic query, then the id batches. Every query is
	 * prefixed with nextLevelJQL and " AND " when that is given. For example, 250 linked ids
	 * produce three id queries holding 100, 100 and 50 ids.
	 */
	public void setChildQueries(String nextLevelJQL, LinkedList<StringBuilder> jqls, Set<String> epicIds, Set<String> linkedIds, Set<String> parentLinkIds, Set<JiraField> parentFields){
		StringBuilder jql = null;
		StringBuilder pre = new StringBuilder();
		if(nextLevelJQL != null){
			pre.append(nextLevelJQL).append(" AND ");
		}
		if(PropertyValidator.isValid(linkedIds)){
			// Batches of 100 keep each IN list bounded; the id order follows the set's iteration
			// order.
			List<List<String>> subSetsIds = Lists.partition(new ArrayList<>(linkedIds), 100);
			for(List<String> list : subSetsIds){
				jql = new StringBuilder(pre);
				jql.append("id IN (").append(String.join(",", list)).append(") ");
				jqls.push(jql);	
			}
		}
		if(PropertyValidator.isValid(epicIds)){
			jql = new StringBuilder(pre);
			// almAccount() must be non-null here. All epic ids go into a single clause without
			// batching.
			jql.append("'").append(almAccount().getJiraEpicLinkClause()).append("' in (");
			jql.append(String.join(",", epicIds)).append(") ");
			jqls.push(jql);
			
			markChildrenAllHierarchyLoadFromIds(epicIds);
		}
		
		if(PropertyValidator.isValid(parentLinkIds)){
			// The builder starts empty so the prefix and the opening parenthesis are added only
			// once. For example, prefix "project = X", fields A and B, and ids 1,2 give "project =
			// X AND ('A' in (1,2)  OR 'B' in (1,2) )".
			jql = new StringBuilder();
			for(JiraField jiraField : parentFields){
				if(jql.length() == 0){
					jql.append(pre).append("(");
				}else{
					jql.append(" OR ");
				}
				jql.append("'").append(jiraField.getName()).append("' in (").append(String.join(",", parentLinkIds)).append(") ");
			}

			if(jql.length() > 0){
				jql.append(")");
			}
			// With no parent fields, an empty builder is still pushed.
			jqls.push(jql);
			
			markChildrenAllHierarchyLoadFromIds(parentLinkIds);
		}
	}

	/**
	 * Records parent Jira ids whose children are queried through epic link or parent link clauses.
	 */
	private void markChildrenAllHierarchyLoadFromIds(Set<String> parentJiraIds) {
		// The early return creates the set only when there is something to add; null ids are
		// skipped below.
		if(!PropertyValidator.isValid(parentJiraIds)){
			return;
		}
		if(this.childrenAuthoritativeViaQueryIds == null){
			this.childrenAuthoritativeViaQueryIds = new HashSet<>();
		}
		for(String pid : parentJiraIds){
			if(pid != null){
				this.childrenAuthoritativeViaQueryIds.add(pid);
			}
		}
	}
	
	/**
	 * @param issueKey : key of parent item whose child need to be retrieved
	 * @param almAccount : Alm account
	 * @param importUtil : instance of import util
	 * @return : List of child ids
	 */
	public List<String> getFeatureChildIdsViaSynapseRT(String issueKey, AlmAccount almAccount, ImportUtil importUtil ){
		// Expects a JSON array of objects that each carry an "id". For example,
		// [{"id":"10"},{"id":"11"}] gives ["10","11"]. Any failure in the call, the parsing or a
		// missing id returns null rather than a partial list, and it is logged only at debug
		// level.
		try {
			String result = importUtil.retrieveItemSynapseChildren(issueKey, almAccount);
			List<String> childIds = new ArrayList<>();
			  JSONArray resultArray = new JSONArray(result);
			  	for(int i = 0; i < resultArray.length(); i ++){
			        JSONObject obj = resultArray.getJSONObject(i);
			        childIds.add(obj.getString("id"));
			    }
			return childIds;
		} catch (Exception e) {
			LOGGER.debug("Exception while retriving Synapse Childern ::   : "+e.getMessage());
			return null;
		}
		
	}
	
	/**
	 * Keys each status as session, project, item type, issue type and status joined by "_", for
	 * example "s1_ABC_Feature_10001_3". In ALM backlog mode the item type segment is dropped. A
	 * later duplicate key overwrites an earlier one, and null or empty input gives an empty map.
	 */
	public Map<String,Status> convertStatusListToMap(List<Status> statuses, String sessionId, Map<String, String> projectMap){
		Map<String,Status> statusMap = new HashMap<String,Status>();
		String key = "";
		if(PropertyValidator.isValid(statuses)){
			for(Status st : statuses){
				key = "";
				if(isAlmBacklog){
					key = sessionId+"_"+st.getJiraProjKey()+"_"+st.getJiraIssueTypeId()+"_"+st.getJiraStatusId();
				}
				else{
					key = sessionId+"_"+st.getJiraProjKey()+"_"+st.getItemType()+"_"+st.getJiraIssueTypeId()+"_"+st.getJiraStatusId();
				}
				//here we need to clean sync required check
				st.setSyncRequired(null);
				statusMap.put(key, st);
				// Adds each project key mapped to itself unless a valid value is already present.
				if(projectMap != null && !PropertyValidator.isValid(projectMap.get(st.getJiraProjKey()))){
					projectMap.put(st.getJiraProjKey(), st.getJiraProjKey());
				}
			}
		}
		return statusMap;
	}

	/**
	 * Orders Jira links when multiple candidates exist: higher {@code kendisHierarchyLinkId} first.
	 */
	private static long toHierarchyLinkIdForSort(Map<String, Object> candidate) {
		// Drops ".0" so a number stored as a double text such as "10200.0" parses as 10200; a
		// null, missing or non-numeric value gives -1.
		if (candidate == null) {
			return -1L;
		}
		Object raw = candidate.get("kendisHierarchyLinkId");
		if (raw == null) {
			return -1L;
		}
		try {
			return Long.parseLong(String.valueOf(raw).replace(".0", "").trim());
		} catch (NumberFormatException e) {
			return -1L;
		}
	}
	
	/**
	 * For each mapping that passes the project filter, and each of its link types, scans every
	 * issue link whose type id matches and takes the inward or outward issue according to
	 * direction and reverse. A candidate is kept only if the mapping's jiraIssueTypes is null or
	 * marks its issue type TRUE. The kept maps are the link's own issue maps, tagged with the link
	 * id, so the input is modified. One issue can be returned more than once when several link
	 * types match.
	 */
	public List<Map<String,Object>> getFeatureChildIds(String prkectKey, Collection<Map<String,Object>> iLinks, List<BacklogMappingLinks> childLinkMappings, StringBuilder logs){
		Map<String,String> linkType = null;
		Map<String,Object> inIssue = null;
		Map<String,Object> outIssue = null;
		Object val = null;
		Object hierarchyLinkId = null;
		List<Map<String,Object>> storyIdsTofetch = new ArrayList<Map<String,Object>>();
		if(PropertyValidator.isValid(iLinks) && PropertyValidator.isValid(childLinkMappings)){
		for(BacklogMappingLinks mappingLink : childLinkMappings){
				if(PropertyValidator.isValid(mappingLink.getLinkTypes()) && (isAlmBacklog || prkectKey.equals(mappingLink.getProjectKey()))){
					for(JiraIssueLinkType jiraIssueLinkType: mappingLink.getLinkTypes()){
						// A null reverse counts as false here; processForParent sets it to true
						// beforehand.
						boolean reverse = Boolean.TRUE.equals(jiraIssueLinkType.getReverse());
						for(Map<String, Object> link : iLinks){
							try {
								linkType = (Map<String,String>)link.get("type");
								inIssue = (Map<String,Object>)link.get("inwardIssue");
								outIssue = (Map<String,Object>)link.get("outwardIssue");
								boolean use = true;
								if(jiraIssueLinkType.getId().equals(linkType.get("id"))){
									hierarchyLinkId = link.get("id");
									boolean in = false, out = false;
									// For example, direction IN with a name equal to the inward
									// label takes the inward issue when reverse is false, and the
									// outward issue when reverse is true. When neither labelled
									// case applies and the link type has no direction, both sides
									// are taken.
									if("IN".equalsIgnoreCase(jiraIssueLinkType.getDirection()) && jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getInward())){
										in = !reverse;
										out = reverse;
									}else if("OUT".equalsIgnoreCase(jiraIssueLinkType.getDirection()) && jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getOutward())){
										in = reverse;
										out = !reverse;
									}
									else if(linkType.get("direction") == null || "".equalsIgnoreCase(linkType.get("direction"))){
										in = true;
									    out = true;
									}
									if(in && PropertyValidator.isValid(inIssue)){
										val = ((Map<String,Object>)inIssue.get("fields")).get("issuetype");
										String id = (String)((Map<String,Object>)val).get("id");
										// An issue type missing from jiraIssueTypes counts as not
										// selected.
										if(mappingLink.jiraIssueTypes != null && !Boolean.TRUE.equals(mappingLink.jiraIssueTypes.get(id))){
											use = false;
										}
										if(use){
											// The link id is stored on the issue map so
											// processForParent can sort candidates by it.
											inIssue.put("kendisHierarchyLinkId", hierarchyLinkId);
											storyIdsTofetch.add(inIssue);
										}
										
									}
									// use is not reset between the two sides, so a rejected inward
									// issue also keeps the outward issue out.
									if(out && PropertyValidator.isValid(outIssue)){
										val = ((Map<String,Object>)outIssue.get("fields")).get("issuetype");
										String id = (String)((Map<String,Object>)val).get("id");
										
										if(mappingLink.jiraIssueTypes != null && !Boolean.TRUE.equals(mappingLink.jiraIssueTypes.get(id))){//Issue type not selected 
											use = false;
										}
										if(use){
											outIssue.put("kendisHierarchyLinkId", hierarchyLinkId);
											storyIdsTofetch.add(outIssue);
										}
									}
								} else {
									use = false;
								}
								// Links of other types are logged here as skipped too, along with
								// rejected issue types.
								if(!use && logs != null){
									logs.append("\n");
									if(outIssue != null){
										val = ((Map<String,Object>)outIssue.get("fields")).get("issuetype");	
										logs.append("["+outIssue.get("key") + " - ").append(((Map<String,Object>)val).get("name")).append(" - ").append(((Map<String,Object>)val).get("id")).append("]");
									}
									if(inIssue != null){
										val = ((Map<String,Object>)inIssue.get("fields")).get("issuetype");
										logs.append(", ["+inIssue.get("key") + " - ").append(((Map<String,Object>)val).get("name")).append(" - ").append(((Map<String,Object>)val).get("id")).append("]");
									}
									logs.append("skipped due to issue type or link type Id ["+jiraIssueLinkType.getId() + "] direction ["+jiraIssueLinkType.getDirection() + "] name ["+jiraIssueLinkType.getName() + "] not matched");
								}
							} catch (Exception e) {
								// A failure on one link, such as a missing type map or a null link
								// type id, skips only that link.
								LOGGER.debug("getFeatureChildIds:from BacklogMappingLinks mapping ::   : "+StringUtils.getTraceString(e));
							}
						}
					}
				}
			}	
		}
		return storyIdsTofetch;
	}
	
	/**
	 * Fetches the project's issue types with their statuses using the account's URL and
	 * credentials, then merges and saves them through processJiraStatuses.
	 */
	public List<Status> retrieveAndConvertJiraStatuses(String prjKey, AlmAccount almAcc, String sessionId, Map<String,Status> stMap, boolean returnAllStatuses, ImportUtil importUtil, StatusRepository statusRepository){
		//Retrieve the All the workflow and the issue types in the Jira project
		List<JiraIssueType> issueTypes = importUtil.retrieveJiraStatuses(prjKey, almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(), almAcc);
		return processJiraStatuses(prjKey, almAcc, sessionId, stMap, returnAllStatuses, issueTypes, statusRepository);
	}

	/**
	 * For boards, each Jira status yields two records, one for the parent item type and one for
	 * the child type, which default to Feature and UserStory. For ALM backlogs it yields one
	 * record keyed without an item type. Records are matched to stored ones by key to reuse their
	 * ids, all of them are saved in batches of 100, and the method returns either every stored
	 * status for the project and session or only the new ones.
	 */
	public List<Status> processJiraStatuses(String prjKey, AlmAccount almAcc, String sessionId, Map<String,Status> stMap, boolean returnAllStatuses, List<JiraIssueType> issueTypes, StatusRepository statusRepository){
		List<Status> dbStatusList = new ArrayList<Status>();
		String parentType = null, childType = null;
		if(!isAlmBacklog){//work item types of parent and child
			parentType = this.itemTypeParent;
			childType = this.itemTypeChild; 
			if(!PropertyValidator.isValid(parentType)){
				parentType = Item.Type.Feature.name();
			}
			if(!PropertyValidator.isValid(childType)){
				childType = Item.Type.UserStory.name();
			}
			//Get the stored statuses from DB and convert them to a map
			dbStatusList = statusRepository.findBySessionId(sessionId);
			// A null stMap is replaced here only for boards; in backlog mode the caller must
			// supply a non-null map.
			if(stMap == null){
				stMap = convertStatusListToMap(dbStatusList, sessionId, null);	
			}else{
				stMap.putAll(convertStatusListToMap(dbStatusList, sessionId, null));
			}
			
		}

		LOGGER.debug(" :: Before retrieveAndConvertJiraStatuses..  ");
		List<Status> statuses = new ArrayList<Status>();
		List<Status> newStatuses = new ArrayList<Status>();
		Status itemStatus = null;
		if(PropertyValidator.isValid(issueTypes)){
			for(JiraIssueType jiraIssueType: issueTypes){
				if(jiraIssueType.getStatuses() != null){
					for(JiraStatus jStatsus : jiraIssueType.getStatuses()){
						itemStatus = jStatsus.convertToKendisStatus(prjKey, jiraIssueType.getId());
						if(isAlmBacklog){
							itemStatus.setAlmId(almAcc.getId());
						}
						else{
							itemStatus.setItemType(parentType);
							itemStatus.setSessionId(sessionId);	
						}
						String key = "";
						if(isAlmBacklog){
							key = sessionId+"_"+itemStatus.getJiraProjKey()+"_"+itemStatus.getJiraIssueTypeId()+"_"+itemStatus.getJiraStatusId();
						}
						else{
							key = sessionId+"_"+itemStatus.getJiraProjKey()+"_"+itemStatus.getItemType()+"_"+itemStatus.getJiraIssueTypeId()+"_"+itemStatus.getJiraStatusId();
						}
						// A new status gets a fresh ObjectId and inherits the account tenant when
						// it has none.
						if(stMap.get(key) == null){
							itemStatus.setId(ObjectId.get().toString());
							stMap.put(key, itemStatus);
							newStatuses.add(itemStatus);
							if(itemStatus.getTenant() == null){
								itemStatus.setTenant(almAcc.getTenant());
							}
						}
						else{
							Status persistedStatus = stMap.get(key);
							 itemStatus.setId(persistedStatus.getId());
							 itemStatus.setTenant(persistedStatus.getTenant());
							 // A stored category that differs from its original Jira category is a
							 // local override and is kept. For example, an original "In Progress"
							 // stored as "Done" stays "Done" and the status is marked updated.
							 if(!persistedStatus.getCategory().equals(persistedStatus.getJiraStatusOriginalCategory())){
									itemStatus.setCategory(persistedStatus.getCategory());
									itemStatus.setUpdated(true);
							 }
						}
						statuses.add(itemStatus);
						if(!isAlmBacklog){
							//same status for the child item type
							Status subItemStatus = new Status(itemStatus);
							if(isAlmBacklog){
								subItemStatus.setAlmId(almAcc.getId());
							}
							else{
								subItemStatus.setItemType(childType);
								subItemStatus.setSessionId(sessionId);	
							}
							subItemStatus.setSuspendActivity(true);
							subItemStatus.setJiraStatusOriginalCategory(AlmUtils.getMappedStatusCategory(
									jStatsus.getStatusCategory().getKey()));
							// The child key always uses the item type format, because this branch
							// runs only for boards.
							key = sessionId+"_"+subItemStatus.getJiraProjKey()+"_"+subItemStatus.getItemType()+"_"+subItemStatus.getJiraIssueTypeId()+"_"+subItemStatus.getJiraStatusId();
							if(stMap.get(key) == null){
								subItemStatus.setId(ObjectId.get().toString());
								stMap.put(key, subItemStatus);
								newStatuses.add(subItemStatus);
							}
							else{
								Status persistedStatus = stMap.get(key);
								subItemStatus.setId(persistedStatus.getId());
								 if(!persistedStatus.getCategory().equals(persistedStatus.getJiraStatusOriginalCategory())){
									 subItemStatus.setCategory(persistedStatus.getCategory());
									 itemStatus.setUpdated(true);
								 }
							}
							statuses.add(subItemStatus);							
						}
					}	
				}
			}
		}
		if(PropertyValidator.isValid(statuses)){
			// Existing statuses are saved along with new ones, so stored records get the latest
			// Jira data.
			List<List<Status>> subSetsStatuses = Lists.partition(new ArrayList<>(statuses), 100);
			for(List<Status> subSetStatuses : subSetsStatuses){
				statusRepository.save(subSetStatuses);
				LOGGER.debug("saving statuses");
			}
		}
		if(returnAllStatuses){
			return statusRepository.findByJiraProjKeyAndSessionId(prjKey, sessionId);
		}
		else{
			return newStatuses;
		}
	}	
	
	/**
	 * A map is unwrapped to its "data" entry when both hasEpicLinkFieldDependency and data are
	 * present, and then the requested entry is read; a string is used as it is. Any other type,
	 * including null, gives null. For example, {"key":"ABC-12"} gives "ABC-12".
	 */
	public String getJiraParentKey(Object val, String key){
		Map<String, Object> obj;
		String parentKey = null;
		if(val instanceof Map){
			obj = ((Map<String, Object>)val);
			if(obj.containsKey("hasEpicLinkFieldDependency") && obj.containsKey("data")){
				obj = (Map)obj.get("data");
			}
			if(obj.containsKey(key) && obj.get(key) != null){
				parentKey = String.valueOf(obj.get(key));
			}
		} else if (val instanceof String) {
			parentKey = String.valueOf(val);
		}
		return parentKey;
	}	
	
	/**
	 * Replaces only the item maps for the current mode; backlogAlmIds, backlogSatuses and projects
	 * keep their entries.
	 */
	public void restBacklogItems(){
		if(isAlmBacklog){
			this.backlog = new HashMap<String,BacklogItem >();
			this.risks = new HashMap<String,Risk >();
		}else{
			this.boardItems = new HashMap<String,Item>();
		}
	}
	
	/**
	 * Reuses itemId or creates a new ObjectId, converts the issue, records its status combination,
	 * stamps the filter and indexes it both ways. The status key starts with the solution board
	 * id, or otherwise the session id, so session must be set when there is no solution board. For
	 * example: "b1_ABC_Feature_10001_3".
	 */
	public void putBoardItem(String itemId, JiraIssue2 issue, Map<String,Object> fieldForIds, Integer issueLevel, AlmAccount alm){
		issue.setGeneratedKendisId((itemId == null) ? ObjectId.get().toString() : itemId);
		Item item = issue.getItemFromJiraIssue(fieldForIds, extraFields, alm);
		item.setId(issue.getGeneratedKendisId());
		
		String key = (solutionBoard != null ? solutionBoard.getId(): session.getId())+"_"+
				issue.projectKey()+"_"+
				issue.getItemTypeTobeConvertedInto()+"_"+
				issue.issueTypeId()+"_"+
				issue.statusId();		
		if(this.backlogSatuses.get(key) == null){
			this.backlogSatuses.put(key, new HashSet<String>());
		}	
			
		this.backlogSatuses.get(key).add(issue.getId());//jira id		
		
		if(this.filter != null && this.filter.getId() != null){
			item.setJiraFilter(this.filter.getId());
		}
		
		// One entry per project, replaced by each later issue from that project.
		this.projects.put(issue.projectKey(), new JiraProjectIssueTypes(alm, true, issue));
		this.boardItems.put(item.getId(), item);
		
		// Local ids and Jira ids share backlogAlmIds, so either can be passed to the get methods.
		this.backlogAlmIds.put(issue.getId(), item.getId());
		this.backlogAlmIds.put(issue.getKey(), item.getId());
		this.backlogAlmIds.put(item.getId(), issue.getId());
		this.backlogAlmIds.put(item.getId()+"_key", issue.getKey());
		
	}
	
	
	public void putBacklogItem(String itemId, JiraIssue2 issue,
			Integer issueLevel, AlmAccount alm, CustomRepositoryImpl customRepositoryImpl){
		// The generated id is set on the issue before fillBackLogItem runs.
		issue.setGeneratedKendisId((itemId == null) ? ObjectId.get().toString() : itemId);
		BacklogItem baseItem = issue.fillBackLogItem(cid, null, fields, alm, user, customRepositoryImpl);

		

		String key = alm.getId()+"_"+
				issue.projectKey()+"_"+
				issue.issueTypeId()+"_"+
				issue.statusId();
		
		if(this.backlogSatuses.get(key) == null){
			this.backlogSatuses.put(key, new HashSet<String>());
		}
		
		this.backlogSatuses.get(key).add(issue.getId());//jira id
		
		// Issues above the parent level are marked dirty; parentLevel must be set whenever
		// issueLevel is given. For example, with parentLevel 2, level 1 is dirty, while levels 2
		// and 3 are not.
		if(issueLevel != null && issueLevel.intValue() < this.parentLevel.intValue()) {
			baseItem.setDirty(true);
		}
		
		if(this.filter != null && this.filter.getId() != null){
			baseItem.getFilterIds().add(this.filter.getId());
		}
				
		if(this.releaseTrainId != null){
			// The item is tied to the current release train along with its level.
			baseItem.linkToRTE(this.releaseTrainId, issueLevel);
		}
		
		this.projects.put(issue.projectKey(), new JiraProjectIssueTypes(alm, true, issue));
		this.backlog.put(baseItem.getId(), baseItem);

		this.backlogAlmIds.put(issue.getId(), baseItem.getId());
		this.backlogAlmIds.put(issue.getKey(), baseItem.getId());
		this.backlogAlmIds.put(baseItem.getId(), issue.getId());
		this.backlogAlmIds.put(baseItem.getId()+"_key", issue.getKey());
		
	}

	public void putRisk(String itemId, JiraIssue2 issue,
			ConfigAndMapping config, AlmAccount alm){
		issue.setGeneratedKendisId((itemId == null) ? ObjectId.get().toString() : itemId);
		Risk risk = issue.fillRisk(cid, null, config, alm, user);
		// Links the risk to the register that getBoardId() resolves.
		risk.setRiskRegister(new RiskRegister(this.getBoardId()));

		String key = alm.getId()+"_"+
				issue.projectKey()+"_"+
				issue.issueTypeId()+"_"+
				issue.statusId();
		
		if(this.backlogSatuses.get(key) == null){
			this.backlogSatuses.put(key, new HashSet<String>());
		}
		
		this.backlogSatuses.get(key).add(issue.getId());//jira id
		
		if(this.filter != null && this.filter.getId() != null){
			risk.getJiraAttributes().setFilterId(this.filter.getId());
		}
		
		this.projects.put(issue.projectKey(), new JiraProjectIssueTypes(alm, true, issue));
		this.risks.put(risk.getId(), risk);

		this.backlogAlmIds.put(issue.getId(), risk.getId());
		this.backlogAlmIds.put(issue.getKey(), risk.getId());
		this.backlogAlmIds.put(risk.getId(), issue.getId());
		this.backlogAlmIds.put(risk.getId()+"_key", issue.getKey());
		
	}	
	
	/**
	 * Accepts a Jira id, a Jira key or a local id. It returns null when the mapped local id is not
	 * among board items, for example when it belongs to a backlog item.
	 */
	public Item getBoardItem(String id){
		String kid = this.backlogAlmIds.get(id);
		if(kid != null && this.boardItems.containsKey(kid)){
			return this.boardItems.get(kid);	
		}else{
			return null;
		}
	}
	
	/**
	 * Same lookup as getBoardItem, against the backlog map.
	 */
	public BacklogItem getBacklogItem(String id){
		String kid = this.backlogAlmIds.get(id);
		if(kid != null && this.backlog.containsKey(kid)){
			return this.backlog.get(kid);	
		}else{
			return null;
		}
	}
	
	/**
	 * Same lookup as getBoardItem, against the risk map.
	 */
	public Risk getRisk(String id){
		String kid = this.backlogAlmIds.get(id);
		if(kid != null && this.risks.containsKey(kid)){
			return this.risks.get(kid);	
		}else{
			return null;
		}
	}
	
	/**
	 * Sends a progress message only in read-only runs. The shape is {key: {newParent, newChild,
	 * missingParent, missingChild, newProjects, lastSyncDate}}, with null parts left out, pushed
	 * under "ResyncLogging" with syncId.
	 */
	public void pushSyncChange(String key, Object newItemMap, Object newChildMap, Object missingItemMap, Object missingChildMap, PushResponseRepository pushResponseRepository){
		if(isReadOnly){
			HashMap<String, HashMap<String, Object>> data = new HashMap<String, HashMap<String, Object>>();
			if(!PropertyValidator.isValid(key) || key.contains("AddExisting")){
				key = keyText;
			}
			// Reached with null only when keyText itself is null.
			if(key == null){
				key = "";
			}
			data.put(key, new HashMap<String, Object>());
			if(newItemMap != null){
				data.get(key).put("newParent", newItemMap);		
			}
			if(newChildMap != null){
				data.get(key).put("newChild", newChildMap);		
			}
			if(missingItemMap != null){
				data.get(key).put("missingParent", missingItemMap);		
			}
			if(missingChildMap != null){
				data.get(key).put("missingChild", missingChildMap);		
			}
			if(PropertyValidator.isValid(this.newProjects)){
				data.get(key).put("newProjects", this.newProjects);		
			}
			if(PropertyValidator.isValid(this.filter) && this.filter.getLastSyncDate() != null){
				// Sent as epoch milliseconds.
				data.get(key).put("lastSyncDate", this.filter.getLastSyncDate().getTime());		
			}
			KendisUtils.pushProgressUpdates("ResyncLogging", this.syncId, data, pushResponseRepository, true);
		}		
	}
	
	/**
	 * A release train run reports the train id and artIds; any other run reports getBoardId() with
	 * partialSyncing set to "items". The URL comes from riskConfig first, then almConfigurations.
	 * Any exception, such as a missing ALM account, is logged and the partly filled map is
	 * returned.
	 */
	public HashMap<String, Object> pushData(Collection<String> keys, Collection<String> artIds){
		HashMap<String, Object> push = new HashMap<String, Object>();
		try {
			if(this.releaseTrainId != null ){
				push.put("viewId", "releaseTrainId");
				push.put("releaseTrainId", (this.releaseTrainId == null) ? "isJira" : this.releaseTrainId);
				push.put("releaseTrains", artIds);	
			}else{
				push.put("viewId", "boardId");
				push.put("boardId", this.getBoardId());
				push.put("partialSyncing", "items");
			}
			if(this.riskConfig != null){
				push.put("url", riskConfig.getAlmAccount().getUrl());
			}else if (almConfigurations != null ){
				push.put("url", almConfigurations.getAlmAccount().getUrl());
			}
			push.put("keys", keys);
		} catch (Exception e) {
			LOGGER.debug(StringUtils.getTraceString(e));
		}
		return push;
	}	
}
