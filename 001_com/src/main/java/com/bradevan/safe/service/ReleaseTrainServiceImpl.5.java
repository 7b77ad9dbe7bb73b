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
	private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository ;
	
	
	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;
	
	

	/**
	 * Fills param.levelMeta with string keys: ART id to its hierarchy id, ART id + level number to
	 * that level's mapping for this account, ART id + "levels" to the mapped level numbers, and
	 * ART id + level + "_prev" to the previous level's number. For ART "a1" at level 2 the keys
	 * are "a12", "a1levels" and "a12_prev".
	 */
	public void setLevelMeta(Collection<String> artIds, ResyncParamsVO param , StringBuilder logs ) {
		String almId = param.almConfigurations.getAlmAccount().getId();
		boolean debugMode = Boolean.TRUE.equals(param.almConfigurations.getAlmAccount().isDebug());
		
		param.levelMeta = new HashMap<String, Object>();
		
		List<WorkSpace> arts = new ArrayList<WorkSpace>();
		// A null artIds means every workspace linked to the account; otherwise only the given ids
		// that are also linked to it.
		if(artIds == null) { // in case of alm sync.
			arts =workSpaceRepository.findByLinkedAlmAccounts(almId);
		}else { // in case of webhook.
			arts = workSpaceRepository.findByIdInAndLinkedAlmAccounts(artIds, almId);
		}
		List<String> hIds = new ArrayList<String>();
		for(WorkSpace art : arts) {
			param.levelMeta.put(art.getId(), art.getLinkedAlmHierarchy());
			hIds.add(art.getLinkedAlmHierarchy());
		}
		List<AlmHierarchyLevelMapping> almLevelsMapping = almHierarchyLevelMappingRepository.findByAlmAccountId(almId);
		
		Map<String, AlmHierarchyLevelMapping> lvlMap = new HashMap<String, AlmHierarchyLevelMapping>();
		for(AlmHierarchyLevelMapping lvlMapping : almLevelsMapping) {
			lvlMap.put(lvlMapping.getId(), lvlMapping);
		}
		List<BacklogHierarchy> hierarcies = backlogHierarchyRepository.findByIdIn(hIds);
		Set<String> fieldIds = new HashSet<String>();
		
		// Maps each hierarchy id to its list position, so each ART finds its hierarchy with one
		// lookup.
		Map<String,Integer> hIndex = new HashMap<String,Integer>();
		for(int i = 0; i < hierarcies.size(); i++ ) {
			hIndex.put(hierarcies.get(i).getId(), i);
		}
		for(WorkSpace art : arts) {
			String artId = art.getId();
			Integer i = hIndex.get(param.levelMeta.get(artId));
			// A null index means the ART's hierarchy was not loaded; that ART then gets no level
			// keys.
			if(i != null && i.intValue() > -1 && i.intValue() <hierarcies.size()) {
				List<HierarchyLevel> levels = hierarcies.get(i).getHierarchyLevels();
				HierarchyLevel prev  = null;
				for(HierarchyLevel level :levels) {
					List<AlmHierarchyLevelMapping> mapping = level.getAlmHierarchyLevelMappings();
					for(AlmHierarchyLevelMapping m : mapping) {
						AlmHierarchyLevelMapping mm = lvlMap.get(m.getId());
						if(mm != null && almId.equals(mm.getAlmAccountId())) {
							param.levelMeta.put(artId + level.getLevel(), mm);
							// The list is appended once per matching mapping, so a level with two
							// matching mappings is listed twice, and the last mapping overwrites
							// the "ART + level" entry.
							List<Integer> nums = (List)param.levelMeta.get(artId + "levels");
							if(nums == null)
								nums = new ArrayList<Integer>();
							nums.add(level.getLevel());
							param.levelMeta.put(artId + "levels", nums);
							if(mm.getJiraFieldsIds() !=null ) {
								fieldIds.addAll(mm.getJiraFieldsIds());
							}
							if(logs!= null && debugMode) {
								logs.append("\nconfiguration ART " + artId + " level " + level.getLevel());
								logs.append("\nissue types : ");
								if(mm.getJiraIssueTypes() != null) {
									for(JiraIssueType type : mm.getJiraIssueTypes()) {
										logs.append(" [").append(type.getName()).append(" - ").append(type.getId()).append("],");
									}
								}
								logs.append("\nlink types : ");
								if(mm.getLinkTypes() != null) {
									for(JiraIssueLinkType link : mm.getLinkTypes()) {
										logs.append(" [").append(link.getName()).append(" - ").append(link.getId()).append("-").append(link.getDirection()).append("],");
									}
								}
							}
						}
					}
					// The previous level is the one before it in list order, whether or not that
					// level had a mapping for this account.
					if(prev != null ) {
						param.levelMeta.put(artId + level.getLevel()+"_prev", prev.getLevel());
					}
					prev = level;
				}
			}
		}
		// The Set removes field ids repeated across mappings. Each id is added with the same value
		// for all three JiraField arguments, and only when param.fields exists.
		if(param.fields != null) {
			for(String key: fieldIds) {
				param.fields.add(new JiraField(key, key, key));
			}

		}
	}	

	
	@Override
	public Collection<BacklogItem> fetchJiraItems(ResyncParamsVO resyncParams) {
		Collection<BacklogItem> result =null;
		Gson gson = new Gson();
		Map<String, Object> responseMap = new HashMap<>();
		String almAccountId = resyncParams.almConfigurations.getAlmAccount().getId();
		String	lockedKey =  resyncParams.releaseTrainId +"_"+ almAccountId;
		LOGGER.debug("started jira sync backlog : " + resyncParams.releaseTrainId);
		try {			
			// The lock key is releaseTrainId_almAccountId, with 600000 ms, which is ten minutes.
			customRepositoryImpl.checkIfSessionLockedWithTime(lockedKey,"Backlog sync", Long.valueOf(600000));
			resyncParams.cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			resyncParams.user = UserContextUtil.getUserContext().getLoggedInUser();
			result = onJiraSync(false, resyncParams, responseMap);
			// When onJiraSync asks for validation, the account user is checked, and a failed check
			// is reported as a resync error.
			if (Boolean.TRUE.equals(responseMap.get("validate"))){
				HashMap<String,Object> validationJson = almSyncService.validateAlmAccountUser(resyncParams.almConfigurations.getAlmAccount(),null);
				if(validationJson.containsKey("exception") && validationJson.containsKey("validationFailed")){
					responseMap.put("error", Boolean.valueOf(true));
					Exception exp = (Exception) validationJson.get("exception");
					if( exp instanceof BradevanJiraException){
						responseMap.put("almError", ( (BradevanJiraException)exp).getAlmError());
					}else{
						responseMap.put("kendisError",exp);
					}
					responseMap.put("exception", validationJson.get("exception"));
					KendisUtils.onResyncError(resyncParams.syncId, null,gson.toJson(responseMap),resyncParams.getBoardId(),pushResponseRepository);					
				}
			}
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			HashMap<String,Object> exp = new HashMap<>();
			if(resyncParams.filter != null) {
				exp.put("filterId",resyncParams.filter.getId());
			}
			final AlmAccount alm = resyncParams.almConfigurations.getAlmAccount();
			if(alm != null) {
				exp.put("almAccountId", alm.getId());
			}
			exp.put("kendisError",e);
			if(e instanceof BradevanJiraException){
				exp.put("almError", ( (BradevanJiraException)e).getAlmError());
			}
			responseMap.put("error", Boolean.valueOf(true));	
			KendisUtils.onResyncError(resyncParams.syncId, null,gson.toJson(exp),resyncParams.getBoardId(),pushResponseRepository);
		}

		// Completion is reported even after an error, with the error flag set in responseMap.
		if(PropertyValidator.isValid(result)) {
			HashMap<String, String> added = new HashMap<>();
			responseMap.put("added", added);
			for(BacklogItem backlogItem : result) {
				added.put(backlogItem.getAlmKey(), backlogItem.getUrl());
			}
		}
		// These entries are dropped so the JSON sent on completion leaves out item lists.
		responseMap.remove("items");
		responseMap.remove("items_updated");
		KendisUtils.onResyncComplete(resyncParams.syncId, null, gson.toJson(responseMap), false, null, resyncParams.getBoardId(), pushResponseRepository);
		customRepositoryImpl.removeSessionLock(lockedKey);
		LOGGER.debug("ended jira sync backlog : " + resyncParams.releaseTrainId);		
		return result;
	}

	

	@Override
	public Map<String, Object> unlinkBacklogItemFromTimeline(Map<String,Object> params) {
		Map<String,Object> result = new HashMap<String,Object>();
		try {
			String timelineId = (String) params.get("timelineId");
			List<String> itemIds  = (List<String>) params.get("itemIds");
			Board timeline = (Board) boardRepository.findOne(timelineId);
			if(PropertyValidator.isValid(timeline) && PropertyValidator.isValid(itemIds))  {
				// Removes every linked id that appears in itemIds. A missing timeline or empty
				// itemIds gives success false, and an exception gives only an error flag.
				timeline.getLinkedBacklogItems().removeIf(itemIds::contains);
				boardRepository.save(timeline);
				result.put("success", true);
				result.put("timeline", timeline);
				
			}else {
				result.put("success", false);
			}
		} catch (Exception e) {
			result.put("error",  true );
		}
		return result;
	}	
	
	
	
	
	
    public void  onJiraSyncWhbhook(String cid, List<JiraIssue2> issues ,Set<String> jiraIds ,AlmAccount almAccount, String event)   throws Exception {
		// Parent links are resolved and saved only for the issuelink_created event.
		final boolean linking = "issuelink_created".equals(event);
		int startAt = 0;
		int pageSize = 2;		
		int totalRecord = 0;
		int totalSaved =0;
		boolean alreadyFetched = false;
		final Gson gson = new Gson();
		final Set<String> keys = new HashSet<String>();
		final Set<String>  artIds = new HashSet<String>();
		JiraIssueLinkType linkParent = new JiraIssueLinkType("+1", "", almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), "UP");
		final List<BacklogItemVO> backlogVOs = customRepositoryImpl.findBacklogItemsAlmIds(null, jiraIds, null, almAccount.getId(), false, almAccount.getTenant());  
		final ResyncParamsVO webhook = new ResyncParamsVO();
		webhook.isAlmBacklog =true;
		webhook.cid = cid;
		webhook.syncId = null;
		webhook.almConfigurations = new AlmConfigurations();
		webhook.filter  = new JiraFilter();
		webhook.projects = new HashMap<String, String>();
		webhook.backlogSatuses = new  HashMap<String,Status>();
		webhook.backlogAlmIds = new HashMap<String,String>();
		webhook.backlog = new HashMap<String,BacklogItem>();
		webhook.backlogParentId = new HashMap<String,Map<String,String>>();
		webhook.backlogOldParent = new HashMap<String,Map<String,String>>();
		webhook.isWebhook = true;
		String jql = "ID in ("+ String.join(",",jiraIds)+")";
		// Nothing is fetched when none of the ids match stored backlog items.
		if(!PropertyValidator.isValid(backlogVOs))
			return;
		webhook.restBacklogItems();
		Map<String,BacklogItemVO> bMap = new HashMap<String,BacklogItemVO>();
			for(BacklogItemVO vo : backlogVOs) {
			    final String id = vo.getId();
				final Map<String,BaseItemLink> arts = vo.getArtRelationMap();
				if(arts != null) {
					vo.artIds = new HashSet<String>();
					for(String artId : arts.keySet()) {
						artIds.add(artId);
						vo.artIds.add(artId);
						// Creates per-ART parent maps up front, so the later get(artId).put calls
						// do not hit a missing map.
						if(webhook.backlogParentId.get(artId) == null) {
							webhook.backlogParentId.put(artId, new HashMap<String,String>());
						}
						if(webhook.backlogOldParent.get(artId) == null) {
							webhook.backlogOldParent.put(artId, new HashMap<String,String>());
						}
					}
				}
				// A lookup both ways: the ALM id and key map to the backlog id, the backlog id
				// maps to the ALM id, and backlog id + "_key" maps to the ALM key.
				webhook.backlogAlmIds.put(vo.getAlmItemId(), id);
				webhook.backlogAlmIds.put(vo.getAlmKey(), id);
				webhook.backlogAlmIds.put(id, vo.getAlmItemId());
				webhook.backlogAlmIds.put(id+"_key", vo.getAlmKey());
				bMap.put(vo.getAlmItemId(), vo);
			}
		if(!PropertyValidator.isValid(artIds))
		  return;	
		// setLevelMeta runs after setupMetaForResync and before the search. This puts the mapped
		// field ids into webhook.fields when they are requested, since setLevelMeta adds them only
		// when fields is non-null.
		almSyncService.setupMetaForResync(webhook, almAccount);
		setLevelMeta(artIds, webhook,null);
		// Issues passed in replace the search, and the loop runs exactly once.
		if(PropertyValidator.isValid(issues)) {
			alreadyFetched = true;
			totalRecord = issues.size();
		}
		List<Status> statuses = null;
		boolean anyData = false;
		boolean isLast =false;
		final boolean isCloud = almAccount.cloud();
		String nextPageToken = null;
		do {
			JiraSearch2 result = null;
			if(alreadyFetched) {
				isLast = true;
				startAt = totalRecord;
			}else {
				// Cloud pages by nextPageToken; otherwise paging uses startAt and the reported
				// total.
				result = importUtil.retrievePagedJiraDataAgainstFilter2( almAccount.getUrl(), jql, 
						almAccount.getUsername(), almAccount.getPassword(), nextPageToken,  startAt, pageSize, gson, webhook.fields,almAccount);
				nextPageToken = result.getNextPageToken();
				if(!isCloud) {
					startAt +=  pageSize;
					if(result.getTotal() !=null )
						totalRecord = result.getTotal();
				}
				isLast = result.ended(isCloud,startAt,totalRecord);
			}
			boolean parseIssues = false;
			if(PropertyValidator.isValid(result) && PropertyValidator.isValid(result.getIssues())) {
				issues = result.getIssues();
				parseIssues = true;
				startAt +=  pageSize;			
				if(issues != null) {
					totalRecord += issues.size() ;
				}
			}else {
				if(alreadyFetched) {
					parseIssues = true;
				}
			}
			if(PropertyValidator.isValid(Boolean.valueOf(parseIssues)) && issues != null) {
				for(JiraIssue2 issue : issues) {	
					// A null vo means the issue is not a stored backlog item, and putBacklogItem
					// receives a null id.
					final BacklogItemVO vo = bMap.get(issue.getId());
					webhook.putBacklogItem(vo == null ? null : vo.getId(), issue, webhook.parentLevel, almAccount, customRepositoryImpl);
					anyData = true;
					BacklogItem item = webhook.getBacklogItem(issue.getId());
					Status status = getKendisStatus(issue, webhook);
					if(status != null) {
						item.setStatus(status);
						if(statuses == null)
							statuses = new ArrayList<Status>();
						statuses.add(status);
					}
					if(linking) {
					   for(String artId : artIds) {
						List<Integer> nums = (List<Integer>)webhook.levelMeta.get(artId + "levels");
						if(nums == null )
							continue;
						for(Integer level : nums) {
							// For the first level prevL is null. The key becomes ART id + "null",
							// which has no entry, so mm is null and that level is skipped.
							final Integer prevL = (Integer)webhook.levelMeta.get(artId + level +"_prev");
							final AlmHierarchyLevelMapping m = (AlmHierarchyLevelMapping)webhook.levelMeta.get(artId + level);
							final AlmHierarchyLevelMapping mm = (AlmHierarchyLevelMapping)webhook.levelMeta.get(artId + prevL);
							if(m.hasIssueType(issue.issueTypeId())  && mm !=null && mm !=null &&
									PropertyValidator.isValid(mm.getLinkTypes())) {
								List<BacklogMappingLinks> parentLinkMappings = new ArrayList<>();
								parentLinkMappings.add(new BacklogMappingLinks(mm.getLinkTypes(),mm.getJiraIssueTypes()));
								final String projectKey = issue.projectKey();
								List<String> parentId = webhook.processForParent(projectKey,issue.getFields(), issue.issuelinks(), parentLinkMappings,null);
								if(parentId != null && parentId.size() >0 ) {
								  item.linkToRTE(artId, level).setTenant(almAccount.getTenant());
								  if(vo != null) {
									  if(vo.artIds == null)
										  vo.artIds = new HashSet<String>();
									  vo.artIds.add(artId);
								  }
								  // The first parent id is the default. Any parent that is a
								  // loaded backlog item overrides it, and the last such one wins.
								  webhook.backlogParentId.get(artId).put(issue.getId(), parentId.get(0));
								  for(String pid : parentId) {
									  if(bMap.get(pid) !=null) {
										   webhook.backlogParentId.get(artId).put(issue.getId(),pid);
									   }
								   }
								  // Leaves only the level loop, so one issue can still link under
								  // several ARTs.
								  break;
								}
							}						
						}
					  }
					}
					keys.add(issue.getKey());
					totalSaved++;
				}
			}
		 } while(!isLast);
		// Built before the saves, from the keys and ARTs gathered above.
		final HashMap<String,Object> push = webhook.pushData(keys,artIds);
		if(anyData) {
			// Saves only when at least one issue was parsed.
			customRepositoryImpl.savePartialBacklog(null, artIds, webhook.parentLevel, null, Integer.valueOf(totalSaved), Integer.valueOf(totalRecord), backlogVOs, keys, webhook, almAccount);			
			if(linking) {
				for(String artId : artIds) {
					// savePartialParentChildInBacklog gets the ART only through
					// webhook.releaseTrainId, so it is set before each call.
					webhook.releaseTrainId = artId;
					if(linking) {
					   customRepositoryImpl.savePartialParentChildInBacklog(webhook,almAccount.getTenant());
					}
				}
			}
			// After the per-ART saves, releaseTrainId is set to "isJira", and that value goes into
			// the status push.
			webhook.releaseTrainId="isJira";
			if(PropertyValidator.isValid(statuses)) {
				final Map<String,Status> statusMap = webhook.convertStatusListToMap(statuses, webhook.almConfigurations.getAlmAccount().getId(), null);
				push.put("releaseTrainId", webhook.releaseTrainId);
				push.put("partialSyncing","update");			
				customRepositoryImpl.savePartialSatusInBacklog(push,webhook,statusMap);
			}
		}
	}

	
}
