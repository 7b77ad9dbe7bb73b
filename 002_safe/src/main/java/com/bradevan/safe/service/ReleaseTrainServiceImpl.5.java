package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.BacklogItemVO;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);
	
	@Autowired
	private BoardRepository boardRepository;
		
	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;
	
	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;
	
	@Autowired
	private JiraSyncServiceImpl jiraSyncServiceImpl;

	/**
	 * Fills param.levelMeta, a mixed-value map keyed by string concatenation. artId maps to its
	 * hierarchy id, artId+level to the matching mapping, artId+"levels" to a List<Integer> of
	 * mapped levels, and artId+level+"_prev" to the level number before it. For art "A1" at level
	 * 2 the keys are "A12", "A1levels" and "A12_prev".
	 */
	public void setLevelMeta(Collection<String> artIds, ResyncParamsVO param, StringBuilder logs) {
		String almId = param.almConfigurations.getAlmAccount().getId();
		boolean debugMode = Boolean.TRUE.equals(param.almConfigurations.getAlmAccount().isDebug());
		param.levelMeta = new HashMap<>();
		
		List<WorkSpace> arts = new ArrayList<>();
		// A null artIds means every workspace linked to this ALM account.
		if (artIds == null) {
			arts = workSpaceRepository.findByLinkedAlmAccounts(almId);
		} else {
			arts = workSpaceRepository.findByIdInAndLinkedAlmAccounts(artIds, almId);
		}
		
		List<String> hIds = new ArrayList<>();
		for (WorkSpace art : arts) {
			param.levelMeta.put(art.getId(), art.getLinkedAlmHierarchy());
			hIds.add(art.getLinkedAlmHierarchy());
		}
		
		final List<AlmHierarchyLevelMapping> almLevelsMapping = almHierarchyLevelMappingRepository.findByAlmAccountId(almId);
		Map<String, AlmHierarchyLevelMapping> lvlMap = new HashMap<>();
		for (AlmHierarchyLevelMapping lvlMapping : almLevelsMapping) {
			lvlMap.put(lvlMapping.getId(), lvlMapping);
		}
		
		List<BacklogHierarchy> hierarcies = backlogHierarchyRepository.findByIdIn(hIds); 
		Set<String> fieldIds = new HashSet<>();
		Map<String, Integer> hIndex = new HashMap<>();
		for (int i = 0; i < hierarcies.size(); i++) {
			hIndex.put(hierarcies.get(i).getId(), i);
		}
		for (WorkSpace art : arts) {
			String artId = art.getId();
			// Arts whose hierarchy id was not returned by findByIdIn get no index and no level
			// entries.
			Integer i = hIndex.get(param.levelMeta.get(artId));
			if (i != null && i > -1 && i < hierarcies.size()) {
				List<HierarchyLevel> levels = hierarcies.get(i).getHierarchyLevels();
				HierarchyLevel prev = null;
				for (HierarchyLevel level : levels) {
					List<AlmHierarchyLevelMapping> mapping = level.getAlmHierarchyLevelMappings();
					for (AlmHierarchyLevelMapping m : mapping) {
						AlmHierarchyLevelMapping mm = lvlMap.get(m.getId());
						// Mappings belonging to another ALM account are skipped, so a level
						// without a mapping for this account gets no entry.
						if (mm != null && almId.equals(mm.getAlmAccountId())) {
							param.levelMeta.put(artId+level.getLevel(), mm);
							
							List<Integer> nums = (List<Integer>) param.levelMeta.get(artId + "levels");
							if (nums == null) {
								nums = new ArrayList<>();
							}
							// A level with several matching mappings is listed once per match, and
							// "artId+level" keeps the last mapping.
							nums.add(level.getLevel());
							param.levelMeta.put(artId+"levels", nums);
							
							if (mm.getJiraFieldsIds() != null) {
								fieldIds.addAll(mm.getJiraFieldsIds());
							}
							if (logs != null && debugMode) {
								logs.append("\nconfiguration ART "+artId+" level "+level.getLevel());
								logs.append("\nissue types : ");
								if (mm.getJiraIssueTypes() != null) {
									for (JiraIssueType type : mm.getJiraIssueTypes()) {
										logs.append(" [").append(type.getName()).append(" - ").append(type.getId()).append("],");
									}
								}
								logs.append("\nlink types : ");
								if (mm.getLinkTypes() != null) {
									for (JiraIssueLinkType link : mm.getLinkTypes()) {
										logs.append(" [").append(link.getName()).append(" - ").append(link.getId()).append("-").append(link.getDirection()).append("],");
									}
								}
							}
						}
					}
					// "_prev" follows list order and is set even when the previous level had no
					// mapping; the first level has none.
					if (prev != null) {
						param.levelMeta.put(artId+level.getLevel()+"_prev", prev.getLevel());
					}
					prev = level;
				}
			}
		}
		// Field ids are collected even when param.fields is null, but are only added when the
		// caller supplied a list. Each id serves as key, name and id.
		if (param.fields != null) {
			for (String key : fieldIds) {
				param.fields.add(new JiraField(key,key,key));
			}
		}
	}
	
	@Override
	public Collection<BacklogItem> fetchJiraItems(ResyncParamsVO resyncParams) {
		Collection<BacklogItem> result = null;
		Gson gson = new Gson();
		Map<String, Object> responseMap = new HashMap<>();
		String almAccountId = resyncParams.almConfigurations.getAlmAccount().getId();
		String lockedKey = resyncParams.releaseTrainId + "_" + almAccountId;
		LOGGER.debug("started jira sync backlog : " + resyncParams.releaseTrainId);
		String err;
		try {
			// The lock key joins the release train and the ALM account, so only one backlog sync
			// runs per pair; 600000 ms is a ten-minute window.
			customRepositoryImpl.checkIfSessionLockedWithTime(lockedKey, "Backlog sync", 600000L);
			resyncParams.cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			resyncParams.user = UserContextUtil.getUserContext().getLoggedInUser();
			
			result = this.onJiraSync(false, resyncParams, responseMap);
			// The "validate" flag comes from onJiraSync; only then are the account credentials
			// checked, and a failed check is reported as a resync error.
			if (Boolean.TRUE.equals(responseMap.get("validate"))) {
				HashMap<String, Object> validationJson = almSyncService.validateAlmAccountUser(resyncParams.almConfigurations.getAlmAccount(),null);
				if (validationJson.containsKey("exception") && validationJson.containsKey("validationFailed")) {
					responseMap.put("error", true);
					Exception exp = (Exception) validationJson.get("exception");
					if (exp instanceof BradevanJiraException) {
						responseMap.put("almError", ((BradevanJiraException) exp).getAlmError());
					} else {
						responseMap.put("kendisError", exp);
					}
					responseMap.put("exception", validationJson.get("exception"));
					// The resync error is logged here, yet the completion record below is still
					// written with "error" set in responseMap.
					KendisUtils.onResyncError(resyncParams.syncId, null, gson.toJson(responseMap),resyncParams.getBoardId(),pushResponseRepository);
				}
			}
			
		} catch (Exception e) {
			err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			HashMap<String, Object> exp = new HashMap<>();
			if (resyncParams.filter != null) {
				exp.put("filterId",resyncParams.filter.getId());
			}
			AlmAccount alm = resyncParams.almConfigurations.getAlmAccount();
			if (alm != null) {
				exp.put("almAccountId",alm.getId());
			}
			exp.put("kendisError", e);
			if (e instanceof BradevanJiraException) {
				exp.put("almError", ((BradevanJiraException) e).getAlmError());
			}
			responseMap.put("error", true);
			KendisUtils.onResyncError(resyncParams.syncId, null, gson.toJson(exp), resyncParams.getBoardId(),pushResponseRepository);
		}
		
		// The "added" map is keyed by ALM key, so items sharing a key keep only the last URL.
		if (PropertyValidator.isValid(result)) {
			HashMap<String, String> added = new HashMap<>();
			responseMap.put("added", added);
			for (BacklogItem backlogItem : result) {
				added.put(backlogItem.getAlmKey(), backlogItem.getUrl());
			}
		}

		// Item lists are dropped before serializing, so the completion payload carries only flags,
		// errors and the added map.
		responseMap.remove("items");
		responseMap.remove("items_updated");
		KendisUtils.onResyncComplete(resyncParams.syncId, null, gson.toJson(responseMap), false, null,
				resyncParams.getBoardId(),pushResponseRepository);
		// The lock is released on both the success and the caught-exception paths, since every
		// exception from the sync is caught above.
		customRepositoryImpl.removeSessionLock(lockedKey);
		LOGGER.debug("ended jira sync backlog : " + resyncParams.releaseTrainId);
		return result;
	}
	
	@Override
	public Map<String, Object> unlinkBacklogItemFromTimeline(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<>();
		try {
			String timelineId = (String) params.get("timelineId");
			List<String> itemIds = (List)params.get("itemIds");
			Board timeline = boardRepository.findOne(timelineId);
			// A missing timeline or an empty id list gives success false; any exception gives only
			// "error" and no "success".
			if (PropertyValidator.isValid(timeline) && PropertyValidator.isValid(itemIds)) {
				timeline.getLinkedBacklogItems().removeIf(itemIds::contains);
				boardRepository.save(timeline);
				result.put("success", true);
				result.put("timeline", timeline);
			} else {
				result.put("success", false);
			}
		} catch (Exception e) {
			result.put("error", true);
		}
		return result;
	}

	public void onJiraSyncWhbhook(String cid, Map<String, JiraIssue2> issues, Set<String> jiraIds, boolean linking,boolean typeChanged,AlmAccount almAccount) throws Exception {
		int startAt = 0;
		int pageSize = 2;
		int totalRecord = 0;
		int totalSaved = 0;
		boolean alreadyFetched = false;
		Gson gson = new Gson();
		Set<String> keys = new HashSet<>();
		Set<String> artIds = new HashSet<>();
		new JiraIssueLinkType("+1", "", almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), "UP");
		// Only Jira ids that already exist as backlog items are handled; with none the method
		// returns before any Jira call.
		List<BacklogItemVO> backlogVOs = customRepositoryImpl.findBacklogItemsAlmIds(null, jiraIds, null, almAccount.getId(), false, almAccount.getTenant());
		ResyncParamsVO webhook = new ResyncParamsVO();
		webhook.isAlmBacklog = true;
		webhook.cid = cid;
		webhook.syncId = null;
		webhook.almConfigurations = new AlmConfigurations();
		webhook.filter = new JiraFilter();

		webhook.projects = new HashMap<>();
		webhook.backlogSatuses = new HashMap<>();
		webhook.backlogAlmIds = new HashMap<>();
		webhook.backlog = new HashMap<>();
		webhook.backlogParentId = new HashMap<>();
		webhook.backlogOldParent = new HashMap<>();
		webhook.isWebhook = true;
		if(!PropertyValidator.isValid(backlogVOs)) {
			return;
		}
		webhook.restBacklogItems();
		Map<String, BacklogItemVO> bMap = new HashMap<>();
		for (BacklogItemVO vo : backlogVOs) {
			String id = vo.getId();
			Map<String, BaseItemLink> arts = vo.getArtRelationMap();
			if (arts != null) {
				vo.artIds = new HashSet<>();
				for (String artId : arts.keySet()) {
					artIds.add(artId);
					vo.artIds.add(artId);
					if (webhook.backlogParentId.get(artId) == null) {
						webhook.backlogParentId.put(artId, new HashMap<String, String>());
					}
					if (webhook.backlogOldParent.get(artId) == null) {
						webhook.backlogOldParent.put(artId, new HashMap<String, String>());
					}
				}
			}
			// backlogAlmIds maps both ways: Jira id and key to backlog id, backlog id to Jira id,
			// and backlog id+"_key" to the key. Backlog "b1" for issue 100/"P-7" gives 100→b1,
			// P-7→b1, b1→100, b1_key→P-7.
			webhook.backlogAlmIds.put(vo.getAlmItemId(), id);
			webhook.backlogAlmIds.put(vo.getAlmKey(), id);
			webhook.backlogAlmIds.put(id, vo.getAlmItemId());
			webhook.backlogAlmIds.put(id + "_key", vo.getAlmKey());
			bMap.put(vo.getAlmItemId(), vo);
		}
		// Items linked to no ART leave nothing to place in a hierarchy, so the webhook stops here.
		if(!PropertyValidator.isValid(artIds)) {
			return;
		}
		almSyncService.setupMetaForResync(webhook, almAccount);
		// Level metadata is built for these ARTs only, and no logs are written.
		setLevelMeta(artIds,webhook,null);
		
		boolean anyData = false;
		List<Status> statuses = null;
		if (!alreadyFetched) {
			String nextPageToken = null;
			JiraSearch2 result = null;
			Set<String> ids = new HashSet<>();
			for (String jiraId : jiraIds) {
				JiraIssue2 js = issues.get(jiraId);
				// Issues that arrived without fields, or with the "empty" placeholder, are fetched
				// again in one "ID in (...)" query.
				if(js == null || js.getFields() == null || js.getFields().containsKey("empty")) {
					ids.add(jiraId);
				}
			}
			if (ids.size()>0) {
				result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), "ID in ("+ String.join(",",ids)+")", 
						almAccount.getUsername(), almAccount.getPassword(), nextPageToken, startAt, pageSize, gson, webhook.fields,almAccount);
				if(result.getIssues() != null) {
					for (JiraIssue2 issue : result.getIssues()) {
						// Fetched issues replace the incoming ones under their Jira id.
						issues.put(issue.getId(),issue);
					}
				}
			}
		}
		Map<String, Map<String, String>> backlogOldParent  = new HashMap<>();
		if(PropertyValidator.isValid(issues)) {
			for (String jiraId : jiraIds) {
				JiraIssue2 issue = issues.get(jiraId);
				// bMap is keyed by ALM item id; a null vo passes a null backlog id to
				// putBacklogItem.
				BacklogItemVO vo = bMap.get(issue.getId());
				
				webhook.putBacklogItem(vo == null? null : vo.getId(), issue, webhook.parentLevel, almAccount, customRepositoryImpl);
				anyData = true;
				BacklogItem item = webhook.getBacklogItem(issue.getId());
				Status status = jiraSyncServiceImpl.getKendisStatus(issue, almAccount);
				if(status != null) {
					item.setStatus(status);
					if(statuses == null) {
						statuses = new ArrayList<>();
					}
					statuses.add(status);
				}
	
				if (linking || typeChanged) {
					for (String artId : artIds) {
						
						List<Integer> nums = (List<Integer>) webhook.levelMeta.get(artId + "levels");
						if (nums!= null) {
							for (Integer level : nums) {
								Integer prevL = (Integer)webhook.levelMeta.get(artId+level + "_prev");
								AlmHierarchyLevelMapping m = (AlmHierarchyLevelMapping) webhook.levelMeta.get(artId+level);
								AlmHierarchyLevelMapping mm = (AlmHierarchyLevelMapping) webhook.levelMeta.get(artId+prevL);
								
								// The issue's type picks the level; its parent is searched with
								// the link types of the previous level's mapping.
								if(m.hasIssueType(issue.issueTypeId())) {
									boolean linked = false;
									if(mm != null && mm != null  
											&& PropertyValidator.isValid(mm.getLinkTypes())) {
										List<BacklogMappingLinks> parentLinkMappings = new ArrayList<>();
										parentLinkMappings.add(new BacklogMappingLinks(mm.getLinkTypes(), mm.getJiraIssueTypes()));
										String projectKey = issue.projectKey();
										List<String> parentId = webhook.processForParent(projectKey,
												issue.getFields(), issue.issuelinks(),
												parentLinkMappings, null);
										if (parentId != null && parentId.size() > 0) {
											item.linkToRTE(artId,level).setTenant(almAccount.getTenant());
											linked = true;
											if(vo != null) {
												if(vo.artIds == null) {
													vo.artIds = new HashSet<>();
												}
												vo.artIds.add(artId);
											}
											// The first parent is stored by default, then
											// overwritten by any parent that is already in the
											// backlog, and the last such parent wins.
											webhook.backlogParentId.get(artId).put(issue.getId(), parentId.get(0));
											for(String pid : parentId) {
												if (bMap.get(pid)!=null) {
													webhook.backlogParentId.get(artId).put(issue.getId(), pid);
												}
											}
											// Once linked at one level, the remaining levels of
											// this ART are not checked.
											break;
										}
									}
									// After a type change with no parent found, the old links are
									// queued for removal, keyed child id to parent id, covering
									// both its former parent and its former children.
									if(!linked  && typeChanged ) {
										//remove previous connections
										item.linkToRTE(artId,level).setTenant(almAccount.getTenant());
										if(backlogOldParent.get(artId) == null) {
											backlogOldParent.put(artId, new HashMap<>());
										}
										if(vo != null) {
											//remove any previous parent
											Map<String,List<BaseItemLink>> oldPrnt = vo.getParentRelationMap();
											if(oldPrnt != null) {
												List<BaseItemLink>  links = oldPrnt.get(artId);
												if(PropertyValidator.isValid(links)) {
													for(BaseItemLink link : links) {
														String  parentId = String.valueOf(link.getBacklogItemId());
														backlogOldParent.get(artId).put(vo.getId(), parentId);
													}
												}
											}
											//remove any previous children
											Map<String,List<BaseItemLink>> oldChild = vo.getChildRelationMap();
											if(oldChild != null) {
												List<BaseItemLink>  links = oldChild.get(artId);
												if(PropertyValidator.isValid(links)) {
													for(BaseItemLink link : links) {
														String childId = String.valueOf(link.getBacklogItemId());
														backlogOldParent.get(artId).put(childId, vo.getId());
													}
												}
											}
										}
										break;
									}
								}
							}
						}
					}
				}
				keys.add(issue.getKey());
				totalSaved++;
			}
		}
		HashMap<String, Object> push = webhook.pushData(keys, artIds);
		if (anyData) {
			// Nothing is persisted unless at least one issue was processed.
			customRepositoryImpl.savePartialBacklog(null, artIds, webhook.parentLevel, null, totalSaved, totalRecord, backlogVOs, keys, webhook, almAccount);
			if (linking) {
				for (String artId : artIds) {
					// The partial-save calls read the ART from webhook.releaseTrainId, so it is
					// set before each call.
					webhook.releaseTrainId = artId;
					if (linking) {
						customRepositoryImpl.savePartialParentChildInBacklog(webhook, almAccount.getTenant());
					}
				}
			}
			if(typeChanged && PropertyValidator.isValid(backlogOldParent)) {
				// The queued removals are swapped into webhook.backlogOldParent only for the
				// removal calls, then the earlier map is restored.
				Map<String, Map<String, String>> tmp  = webhook.backlogOldParent;
				webhook.backlogOldParent = backlogOldParent;
				for (String artId : artIds) {
					webhook.releaseTrainId = artId;
					customRepositoryImpl.removePartialParentChildInBacklog(webhook);
				}
				webhook.backlogOldParent = tmp;
			}
			// Status saving runs under the "isJira" marker instead of an ART id.
			webhook.releaseTrainId = "isJira";
			if (PropertyValidator.isValid(statuses)) {
				Map<String,Status> statusMap = webhook.convertStatusListToMap(statuses, webhook.almConfigurations.getAlmAccount().getId(), null);
				push.put("releaseTrainId", webhook.releaseTrainId);
				push.put("partialSyncing", "update");
				customRepositoryImpl.savePartialSatusInBacklog(push,webhook,statusMap,BacklogItem.class);
			}
		}
	}
		
}
