package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLink;
import com.bradevan.safe.alm.jira.bo.JiraSearchRequest;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService{

	@Autowired
	private ImportUtil importUtil;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;
	
	@Autowired
	private PlanService planService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
	
	@Override
	public Map<String, JiraSprint> retrieveJiraSprints(List<String> jiraIds, String almAccId) {
		Map<String, JiraSprint> result = new HashMap<String, JiraSprint>();
		try {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
	    	User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
	    	
	    	// A tagged user with their own OAuth token calls Jira with that token instead of the
	    	// admin one. A tagged user without a token gets a null token. An untagged user falls
	    	// back to the admin account.
	    	AlmAccUser almAccUser = planService.getUserAlmCredntials(almAcc.getId(), loggedInUser);
	    	if (PropertyValidator.isValid(almAccUser)) {
				if (PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
					almAcc.setJiraOauthToken(almAccUser.getJiraOauthToken());
					almAcc.setAdminAlmAcc(false);
				} else {
					almAcc.setJiraOauthToken(null);
				}
				almAcc.setIsTaggedUser(true);
			} else {
				almAcc.setAdminAlmAcc(true);
			}
	    	almAcc.setOAuthTokenOwnerUserId(loggedInUser.getId());
			
			Gson gson = new Gson();
			for (String sprintId : jiraIds) {
				try {
					JiraSprint sprint = gson.fromJson(importUtil.retrieveJiraResponse("/rest/agile/1.0/sprint/" +sprintId, almAcc, ""), JiraSprint.class);
					result.put(sprintId, sprint);
				} catch (BradevanJiraException ve) {
					JiraSprint temp = new JiraSprint();
					temp.setName(gson.toJson(ve.getAlmError()));
					result.put("error_"+sprintId, temp);
				}
				
			}
		} catch (Exception e) {
			LOGGER.error("Exception while retrieveJQL ::   : " + StringUtils.getTraceString(e));
		}
		
		return result;
	}
	
	@Override
	public void retrieveJQL(Map<String, String> param) {
		String syncId = param.get("syncId");
		String almAccId = param.get("almAccId");
		Gson gson = new Gson();
		String pushKey = "JQL";
		if (param.containsKey("pushKey"))
			pushKey = param.get("pushKey");
		try {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			int startAt = 0;
			int totalRecord = 0;
			int pageSize = 100;
			
			// Starts with no next-page token, so the first cloud request carries a null
			// nextPageToken.
			JiraSearchRequest result = new JiraSearchRequest(null, false);
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			AlmAccUser almAccUser = planService.getUserAlmCredntials(almAcc.getId(), loggedInUser);
			if (PropertyValidator.isValid(almAccUser)) {
				if (PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
					almAcc.setJiraOauthToken(almAccUser.getJiraOauthToken());
					almAcc.setAdminAlmAcc(false);
				} else {
					almAcc.setJiraOauthToken(null);
				}
				almAcc.setIsTaggedUser(true);
			} else {
				almAcc.setAdminAlmAcc(true);
			}
			almAcc.setOAuthTokenOwnerUserId(loggedInUser.getId());
			
			JSONObject _body = null;
			String body = param.get("body");
			String endPoint = param.get("url");
			boolean isCloud = almAcc.cloud();
			if (PropertyValidator.isValid(body)) {
				_body = new JSONObject(body);
				// The search endpoint is chosen only when a body is given. Without a body the url
				// parameter is called as it stands, with an empty payload.
				endPoint = JiraUtils.decideSearchAPI(endPoint, isCloud, _body, 0);
			}
			// Cloud search pages by nextPageToken from the previous response, while server search
			// pages by startAt and maxResults. ended() receives both so it can pick the rule that
			// matches isCloud.
			do {
				String payload = "";
				if (_body != null) {
					if (isCloud) {
						_body.put("nextPageToken", result.getNextPageToken() == null ? null : result.getNextPageToken());
					} else {
						_body.put("startAt", startAt);
						_body.put("maxResults", pageSize);
					}
					payload = _body.toString();
				}
				
				String json = importUtil.retrieveJiraResponse(endPoint, almAcc, payload);
				// Each raw page is pushed to the client before it is parsed, so the client sees
				// pages as they arrive, even if a later page fails.
				KendisUtils.pushProgressUpdates(pushKey, syncId, json, pushResponseRepository, true);
				result = gson.fromJson(json, JiraSearchRequest.class);
				if (!isCloud) {
					startAt+=pageSize;
					// totalRecord keeps the last reported total when a page omits it. Example:
					// with a total of 250 and a page size of 100, three pages are fetched and
					// startAt ends at 300.
					if(result.getTotal() != null) {
						totalRecord = result.getTotal();
					}
				}
					
			} while (!result.ended(isCloud, startAt, totalRecord));
			
		} catch (Exception e) {
			// The failure is pushed on the same key and sync id as the pages, with the Jira error
			// attached when there is one. The done marker below is still sent afterwards.
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", StringUtils.getTraceString(e));
			if (e instanceof BradevanJiraException) {
				exp.put("almError", ((BradevanJiraException)e).getAlmError());
			}
			LOGGER.error("Exception while retrieveJQL ::   : " + exp.get("error"));
			KendisUtils.pushProgressUpdates(pushKey, syncId, gson.toJson(exp), pushResponseRepository, true);
		}
		// Always sent last, after success or failure, and it is the only push made with the final
		// flag set to false.
		Map<String, Object> done = new HashMap<String, Object>();
		done.put("preview_done",true);
		KendisUtils.pushProgressUpdates(pushKey, syncId, gson.toJson(done), pushResponseRepository, false);
	}


	@Override
	public void retrieveDataAgainstJiraFilter(JiraFilter filter, SessionBoard sessionBoard, Boolean isEnabler, HashSet<String> featuresAlreadyProcessed) {
	}

	private List<ItemJiraDependency> getFeatureDependencyIssues(JiraIssue jIssue, List<String> jiraLinkTypes, String sourceExternalId, List<ItemJiraDependency> dependenciesToSave, Map<String, Object> oldItemJiraDependencyMap, List<ItemJiraDependency> linksToBeDeleted, Map<String, Object> oldJiraIssueMap, List<String> logs) {

		List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();

		// Get the jira issue links
		List<JiraIssueLink> issueLinks = jIssue.getFields().getIssuelinks();

		// This contains set of already saved item jira dependency link ids, these will be used to determine the dependency link to be deleted as they did not get synced again
		Set<String> oldLinksKeys = new HashSet<String>();

		if (logs != null) {
			logs.add("Getting feature dependency issues.");
		}

		if (PropertyValidator.isValid(oldItemJiraDependencyMap)) {
			oldLinksKeys = oldItemJiraDependencyMap.keySet();
		}

		// This contains set of newly synced item jira dependency link ids, these will be used to compare with above key set to determine the dependency link to be deleted
		Set<String> newLinksKeys = new HashSet<String>();

		// Check if we got the dependencies, also if link mapping exists then collect the issues. this will load the dependency issues if any.
		if (PropertyValidator.isValid(issueLinks) && PropertyValidator.isValid(jiraLinkTypes)) {

			for (String dependencyLinkType : jiraLinkTypes) {

				// Each mapping is a link type id with an optional direction, for example
				// "10003-IN" or "10003". Only the part before the first "-" is matched against the
				// link type id.
				String dependencyLinkTypeArray[] = dependencyLinkType.split("-");
				String dependencyLinkTypeId = dependencyLinkTypeArray[0];
				String dependencyLinkTypeDirection = "";

				// If the link type has directional mapping as well
				if(dependencyLinkTypeArray.length > 1) {
					dependencyLinkTypeDirection = dependencyLinkTypeArray[1];
				}


				for (JiraIssueLink issueLink : issueLinks) {

					ItemJiraDependency itemJiraDependency = null;

					// Check if the issue link is of type that we are looking for in dependency
					if (issueLink.getType().getId().equals(dependencyLinkTypeId)) {

						if (logs != null) {
							logs.add("ISSUE_LINK_TYPE_ID_MATCHED");
						}

						itemJiraDependency = new ItemJiraDependency();

						if ("IN".equalsIgnoreCase(dependencyLinkTypeDirection)) {

							if (PropertyValidator.isValid(issueLink.getInwardIssue())) {
								itemJiraDependency.setTargetJiraIssue(issueLink.getInwardIssue());
							}

						} else if ("OUT".equalsIgnoreCase(dependencyLinkTypeDirection)) {

							if (PropertyValidator.isValid(issueLink.getOutwardIssue())) {
								itemJiraDependency.setTargetJiraIssue(issueLink.getOutwardIssue());
							}

						} else if ("".equalsIgnoreCase(dependencyLinkTypeDirection)) {

							if (PropertyValidator.isValid(issueLink.getInwardIssue())) {
								itemJiraDependency.setTargetJiraIssue(issueLink.getInwardIssue());
							}

							if (PropertyValidator.isValid(issueLink.getOutwardIssue())) {
								itemJiraDependency.setTargetJiraIssue(issueLink.getOutwardIssue());
							}
						}

						itemJiraDependency.setLinkType(issueLink.getType());
						itemJiraDependency.setDirection(dependencyLinkTypeDirection);
					}

					// Matched links that yield no target issue, or that use a direction other than
					// IN or OUT, are dropped here.
					if (PropertyValidator.isValid(itemJiraDependency) && PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue())) {

						if (logs != null) {
							logs.add("TARGET_JIRA_ISSUE_SET_IN_ITEM_JIRA_DEPENDENCY");
						}

						// Set the feature id on the target issue
						itemJiraDependency.getTargetJiraIssue().setJiraParentId(jIssue.getJiraId());
						itemJiraDependency.setJiraDependencyId(issueLink.getId());

						itemJiraDependency.setSessionBoardId(jIssue.getSessionBoardId());

						newLinksKeys.add(issueLink.getId());

						// Reuse the old jira dependency if this link was synced before
						if (PropertyValidator.isValid(oldItemJiraDependencyMap) && PropertyValidator.isValid(oldItemJiraDependencyMap.get(issueLink.getId()))) {

							ItemJiraDependency oldItemJiraDependency = (ItemJiraDependency) oldItemJiraDependencyMap.get(issueLink.getId());

							if (oldJiraIssueMap != null) {
								oldJiraIssueMap.put(oldItemJiraDependency.getTargetJiraIssue().getJiraId(), oldItemJiraDependency.getTargetJiraIssue());
							}

							oldItemJiraDependency.setTargetJiraIssue(itemJiraDependency.getTargetJiraIssue());
							itemJiraDependencies.add(oldItemJiraDependency);

							if (logs != null) {
								logs.add("Old item jira dependency is valid and issue link id exists in map.");
							}

						} else {
							itemJiraDependency.setRaisedOn(new Date());
							itemJiraDependencies.add(itemJiraDependency);

							if (logs != null) {
								logs.add("Old item jira dependency does not exist or issue link id does not exist in map.");
							}
						}

						// This adds the newly built dependency, which holds the external ids, and
						// not the reused old one.
						if (dependenciesToSave != null) {

							itemJiraDependency.setSourceExternaId(sourceExternalId);
							itemJiraDependency.setTargetExternaId(itemJiraDependency.getTargetJiraIssue().getJiraId());
							dependenciesToSave.add(itemJiraDependency);

							if (logs != null) {
								logs.add("Adding item jira dependencies in dependencies to save.");
							}
						}
					}
				}
			}

			// Keep only the old links that were not synced again
			oldLinksKeys.removeAll(newLinksKeys);
		}

		// linksToBeDeleted must not be null whenever old links remain.
		for (String key:oldLinksKeys) {
			linksToBeDeleted.add((ItemJiraDependency)oldItemJiraDependencyMap.get(key));
		}
		return itemJiraDependencies;
	}

	@Override
	public Map<String, Object> retrieveDataAgainstJiraFilter2(JiraFilter filter, String almConfigId, 
			List<BacklogMappingLinks> childLinkMappings, String sessionBoardId, String syncId, String sessionId,
			Map<String, JiraFilter> jiraIssueFilterMap, boolean isBoardResync, Boolean isReadOnly, boolean validateFilter, boolean removeEmptyCards, ResyncParamsVO resyncParams) throws Exception {

		Map<String, Object> finalResult = new HashMap<String, Object>();
		if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			LOGGER.debug("=============================================================================================================================");
			LOGGER.debug(" \t\t\t\t\t\t\t\t\tRESYNC PROCESS STARTED BY :: " + UserContextUtil.getUserContext().getUsername());
			LOGGER.debug("=============================================================================================================================");
			
		}
		if (PropertyValidator.isValid(filter)) {
			
			List<Status> jiraStatuses = new ArrayList<Status>();
			boolean updateParentByEpicId = false;
			AlmConfigurations almConfig = almConfigurationsRepository.findOne(almConfigId);
			AlmAccount almAccount = almConfig.getAlmAccount();
			Map<String, Item> existingItemMap = null; //This will hold already synced items
			
			// The caller's ResyncParamsVO is filled in place, and its filter, session and sync
			// fields are overwritten on every call.
			if(resyncParams == null) {
				resyncParams = new ResyncParamsVO();
			}
			resyncParams.syncId = syncId;
			resyncParams.isReadOnly = Boolean.TRUE.equals(isReadOnly);
			resyncParams.almConfigurations = almConfig;
			resyncParams.sessionBoardId = sessionBoardId;
			resyncParams.removeEmptyCards = removeEmptyCards;
			resyncParams.jiraIssueFilterMap = jiraIssueFilterMap;
			resyncParams.filter = filter;
			resyncParams.newProjects = new LinkedHashSet<String>();
			
			resyncParams.session = sessionRepository.findOne(sessionId);
			resyncParams.sessions = new ArrayList<Session>();
			resyncParams.sessions.add(resyncParams.session);
			resyncParams.validateFilter = validateFilter;
			resyncParams.itemTypeParent = Item.Type.Feature.name();
			resyncParams.itemTypeChild = Item.Type.UserStory.name();
			resyncParams.parentKeys = new HashSet<String>();
			resyncParams.childKeys = new HashSet<String>();
			// Must run before the branches below, which read liveItemSync, bucketSync, isSmartSync
			// and isReferesh.
			setupMetaForResync(resyncParams, almAccount);
			
			if (!resyncParams.liveItemSync) {
				if (resyncParams.bucketSync) {
					if(resyncParams.isSmartSync && resyncParams.isReferesh && !resyncParams.isReadOnly) {
						existingItemMap = new HashMap<>();
					}
					//Bucket feature
					if (Boolean.TRUE.equals(resyncParams.session.getBucketEnabled()) && PropertyValidator.isValid(resyncParams.session.getBuckets())) {
						fetchBucketChildJiraData(resyncParams, almAccount, jiraStatuses);
					}
				} else {
					updateParentByEpicId = fetchParentChildJiraData(resyncParams, almAccount, childLinkMappings, existingItemMap);
				}
			}
			
			
			// For a bucket sync, no conversion runs and the array keeps three null entries, so
			// "count" is null.
			Object savedItems[] = new Object[3];
			if(!resyncParams.bucketSync) {
				
				LOGGER.debug(" :: Before convertJiraIssuesToKendisItem..  ");
				Map<String, String> kendisIdsMap = new HashMap<String,String>();
				if(PropertyValidator.isValid(existingItemMap) && existingItemMap.size()>0) {
					for(String key : existingItemMap.keySet()) {
						Item i = existingItemMap.get(key);
						// Maps each item id to its Jira id, or to the item id itself when the item
						// has no Jira id.
						kendisIdsMap.put(i.getId(), i.getJiraId()==null?i.getId():i.getJiraId());
					}
				}
				savedItems = convertJiraIssuesToKendisItem(resyncParams, existingItemMap, kendisIdsMap, jiraStatuses);
			}
			
			
			
			finalResult.put("features", savedItems);
			finalResult.put("count", savedItems[2]);
			finalResult.put("statuses", jiraStatuses);
			finalResult.put("almAccount", almAccount);
			// Runs only after the items are converted and only when the parent-child fetch reports
			// that parents are linked by epic id.
			if (updateParentByEpicId) {
				updateParentOfParentItems(resyncParams.getBoardId(), almAccount);
			}
		}
		return finalResult;
	}

	// Key: session (or solution) id, item type, jira issue type id, jira status id and jira project key
	private Map<String, Status> getStatusMapFromStatuses(List<Status> statuses) {
		Map<String, Status> statusMap = new HashMap<String, Status>();
		for (Status status : statuses) {
			String statusKey = status.getItemType() + "_" + status.getJiraIssueTypeId() + "_" + status.getJiraStatusId() + "_" + status.getJiraProjKey();
			if (status.getSessionId() == null && status.getSolutionId() != null) {
				statusKey = status.getSolutionId() + "_" + statusKey;
			} else {
				statusKey = status.getSessionId() + "_" + statusKey;
			}
			statusMap.put(statusKey, status);
		}
		return statusMap;
	}

	// Keeps the first status found for each category
	private Map<String, Status> getLinkStatusMapFromStatuses(List<Status> statuses) {
		Map<String, Status> statusMap = new HashMap<String, Status>();
		for (Status status : statuses) {
			if (!PropertyValidator.isValid(statusMap.get(status.getCategory()))) {
				statusMap.put(status.getCategory(), status);
			}
		}
		return statusMap;
	}

}
