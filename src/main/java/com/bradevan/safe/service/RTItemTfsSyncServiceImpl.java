/*
 * Pulls TFS work items into stored backlog items of a release-train workspace and keeps their
 * train membership, per-train parent and child links, filter ids and dependency records in step.
 * Filter fetches, add-by-id requests and grouped resyncs go through fetchAndSyncTfsItems, which
 * starts at one hierarchy level and walks down to child levels and up to parent levels with one
 * fetchAndSyncTfsItemForSingleLevel call per level. That call batch-fetches items, maps them with
 * tfsItemFromRawJSON and reconciles dependency records. Changed items collect in one shared list
 * that is saved only when no level reported an error. Webhooks apply single-item changes and push
 * them, and the delete paths archive or remove items and detach references to them.
 */
package com.bradevan.safe.service;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumKeys;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSItemLinkType;
import com.bradevan.safe.persistence.entity.TFSWorkItemType;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * The fields below are Spring-injected collaborators. No per-call state is kept in fields, so each
 * public method builds its own maps and lists and hands them down to the private helpers.
 */
@Component("RTItemTfsSyncService")
public class RTItemTfsSyncServiceImpl implements RTItemTfsSyncService{
	
	private static final Logger LOGGER 				= LoggerFactory.getLogger(RTItemTfsSyncServiceImpl.class);
	/**
	 * Separate logger named "wh_health", written only by printLogs at debug level, so webhook
	 * traces can be routed apart from the class logger.
	 */
	private static final Logger LOGGER_WH_HEALTH 	= LoggerFactory.getLogger("wh_health");

	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	
	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private CompanyRepository companyRepository;
	
	/**
	 * Used here for release-train locks, item and dependency key generation, bulk change logs and
	 * bulk updates of items' dependencyLinkIds.
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired
	private ReleaseTrainServiceImpl releaseTrainServiceImpl;
		
	@Autowired
	private RTItemOperationsService itemOperationsService;
	
	@Autowired
	private UserRepository userRepository;	
	
	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;
	
	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	
	/**
	 * Used for ad-hoc criteria queries that the repositories don't cover: children by parent link,
	 * milestones by itemRelations, and dependency records by TFS ids or backlog item ids.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
		
	/**
	 * Syncs the ids a filter returned and then records the filter on the train. otherParams must
	 * hold "backlogLevel" as a numeric string, which is parsed twice: once inside
	 * fetchAndSyncTfsItems for the starting level and again for the stored ALMFilter. For example,
	 * "2" starts the walk at level 2 and stores the filter with level 2. The filter is appended
	 * even when the sync result reports error=true, because that flag only holds back the item
	 * save inside fetchAndSyncTfsItems.
	 */
	@Override
	public Map<String, Object> fetchAndSyncTfsFilters(List<String> tfsIds, TFSFilter tfsFilter, String releaseTrainId, String almId,  Map<String, Object> otherParams){

		try{
			AlmAccount almAccount = almAccountRepository.findOne(almId);			
			User user = UserContextUtil.getUserContext().getLoggedInUser();

			// A WIQL filter has no query id of its own, so it gets a random UUID. resyncTfsItems
			// and deleteFilters find filters by getTfsId, so this id is what later calls use to
			// reach it.
			if(tfsFilter.getIsWiql()) {
				tfsFilter.setTfsId(UUID.randomUUID().toString());
			}
							
			// The user goes into otherParams because fetchAndSyncTfsItems copies it into itemMeta.
			// There the single-level fetch prefers it over the context user as creator and
			// fetchedBy of items.
			otherParams.put("user", user);
			
			WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);		
			// Items are synced before the filter is attached. If the sync throws, the train is
			// left without the new filter.
			Map<String, Object>  result = fetchAndSyncTfsItems(tfsIds, tfsFilter, almAccount, otherParams, releaseTrain);
			String backlogLevelStr = (String) otherParams.get("backlogLevel");

			ALMFilter almFilter = new ALMFilter();
			almFilter.setAlmAccount(almAccount);
			almFilter.setTfsFilter(tfsFilter);
			// Integer.parseInt fails on a missing or non-numeric level, but only after the items
			// have already been synced.
			almFilter.setBacklogLevel(Integer.parseInt(backlogLevelStr));
			tfsFilter.setFilterFetchedBy(user);
			tfsFilter.setUpdatedOn(new Date());
			tfsFilter.setCreatedOn(new Date());
			// A train that never had a filter may hold a null list, so the list is created on
			// first use.
			if(releaseTrain.getAlmFilters() == null) {
				releaseTrain.setAlmFilters(new ArrayList<>());
			}
			releaseTrain.getAlmFilters().add(almFilter);
			workSpaceRepository.save(releaseTrain);
			result.put("filter", almFilter);
			return result;

		}
		catch (Exception e) {
			throw e;
		}
	}
	

	/**
	 * Adds TFS items, given as comma-separated ids, to a release train. If any of the ids is
	 * already on this train, nothing is fetched: with a parent map those stored items are linked
	 * through saveItem, otherwise the result is success=false with reason AlreadyExist. If none is
	 * on the train, the ids are fetched and synced at "backlogLevel", and each synced item is
	 * passed to saveItem when an item or parent map was given. The result holds success, an
	 * optional reason (AlreadyExist or InvalidItem) and items.
	 */
	@Override
	public Map<String, Object> addExistingTfsItems(Map<String, Object> params){

		Map<String, Object> itemMap = null;
		Map<String, Object> parentMap = null;
		if(params.containsKey("parent")) {
			parentMap = (Map<String, Object>) params.get("parent");
		}
		if(params.containsKey("item")) {
			itemMap = (Map<String, Object>) params.get("item");
		}
		Map<String, Object> metaMap = null;
		if(params.containsKey("metaMap")) {
			metaMap = (Map<String, Object>) params.get("metaMap");
		}
		String boardId = null;
		if(params.containsKey("boardId")) {
			boardId = (String) params.get("boardId");
		}
		String itemIdsStr = (String) params.get("itemIds");		
		String almId = (String) params.get("almId");		
		String releaseTrainId = (String) params.get("releaseTrainId");		
		String backlogLevelStr = (String) params.get("backlogLevel");		
		// Splits on commas and trims the spaces around them, so "12, 34 ,56" gives
		// ["12","34","56"]. An empty string gives a single empty id.
		List<String> tfsIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
	
		HashMap<String,Object> otherOptions = new HashMap<String, Object>();
		otherOptions.put("backlogLevel", backlogLevelStr);
		Map<String, Object> result = new HashMap<String, Object>();
		
        // Lookup is by TFS id within this account only. An item stored for the account but not on
        // this train does not count as already existing.
        List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(tfsIds, almId);
		ArrayList<BacklogItem> alreadyExist = new ArrayList<BacklogItem>();						        		
  		if(PropertyValidator.isValid(existingItems)){
			for(BacklogItem item : existingItems){
				// artRelationMap is keyed by release-train id, so a valid entry means the item
				// already sits on this train.
				BaseItemLink relation = item.getArtRelationMap().get(releaseTrainId);
				if(PropertyValidator.isValid(relation)){
	  				alreadyExist.add(item);
				}
			}
  		}
  		// If even one id is already on the train, the whole request takes this branch, and ids not
  		// yet stored are not fetched.
  		if(PropertyValidator.isValid(alreadyExist)){
  			if(parentMap != null){
  				// linkedAll stays true only if every saveItem call answers success=Boolean.TRUE.
  				// The returned items are all stored matches, including ones that were not on this
  				// train.
  				boolean linkedAll = true;
  				for(BacklogItem existing : alreadyExist){
  					HashMap<String,Object> linkItemMap = new HashMap<String,Object>();
  					linkItemMap.put("id", existing.getId());
					HashMap<String, Object> saveCallParams = new HashMap<String,Object>();
					HashMap<String,String> releaseTrainMap = new HashMap<String,String>();
					releaseTrainMap.put("id", releaseTrainId);
					saveCallParams.put("releaseTrain", releaseTrainMap);
					saveCallParams.put("almAccountId", almId);
					saveCallParams.put("item", linkItemMap);
					saveCallParams.put("parent", parentMap);
					if(metaMap != null){
						saveCallParams.put("metaMap", metaMap);
					}
					if(boardId != null){
						saveCallParams.put("boardId", boardId);
					}
					Map<String, Object> saveCallResult = itemOperationsService.saveItem(saveCallParams);
					// A null answer from saveItem counts as a failed link, the same as
					// success=false.
					if(saveCallResult == null || !Boolean.TRUE.equals(saveCallResult.get("success"))) {
						linkedAll = false;
					}  					
  				}
				result.put("success", linkedAll);			
				result.put("items", existingItems);
				if(!linkedAll){
					result.put("reason", "InvalidItem");
				}
  			}
  			else{
  				result.put("success", false);			
  				result.put("reason", "AlreadyExist");
  				result.put("items", existingItems);		
  			}
  			
  		}
  		else{
  	  		try{
				// fetchAndSyncTfsItems would cast params.get("parent") to BacklogItem and hang
				// every fetched id under it. Here "parent" is a request map meant for saveItem and
				// was already captured in parentMap, so it is removed first.
				if(params.containsKey("parent")) {
					params.remove("parent");
				}

  				AlmAccount almAccount = almAccountRepository.findOne(almId);			
  				User user = UserContextUtil.getUserContext().getLoggedInUser();
  				params.put("user", user);
  							
  				WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
  				// A null filter means the synced items get no filter id. The per-level results
  				// come back under levelsResult, keyed by level number.
  				Map<String, Object>  _result = fetchAndSyncTfsItems(tfsIds, null, almAccount, params, releaseTrain);
  				HashMap<String, Object> levelsResultMap = (HashMap)_result.get("levelsResult");
  				// addLevelResultInMap keys entries as ""+level, so backlogLevelStr must be written
  				// exactly that way: "2" finds the entry, but "02" parses to level 2 and then finds
  				// nothing.
  				HashMap<String, Object> levelResultMap = (HashMap)levelsResultMap.get(backlogLevelStr);
  				ArrayList<BacklogItem> itemsAdded = (ArrayList)levelResultMap.get("itemsAdded");
  				ArrayList<BacklogItem> itemsUpdated = (ArrayList)levelResultMap.get("itemsUpdated");
  				// Added and updated items are merged into one set. An item new to the system and
  				// one refreshed from storage are linked the same way.
  				Set<BacklogItem> mergedItems = new HashSet<BacklogItem>();
  				mergedItems.addAll(itemsAdded);
  				mergedItems.addAll(itemsUpdated);
  				// A null excludeMiscStatuses setting is treated as false.
  				boolean removeMiscStatusItems = false;
  				if(almAccount.getExcludeMiscStatuses()!=null) {
  					removeMiscStatusItems = (boolean)almAccount.getExcludeMiscStatuses();
  				}
  				// Items are linked through saveItem only when the request carried an item map or a
  				// parent map. Otherwise they are synced onto the train and returned without a
  				// saveItem call.
  				if(itemMap != null || parentMap != null){
  					if(itemMap == null){
  						itemMap = new HashMap<String,Object>();
  					}
  	  				for(BacklogItem itemAdded : mergedItems) {
  	  					// One itemMap instance is reused, and its "id" is overwritten on each
  	  					// pass. Each saveItem call therefore sees only the current item's id at
  	  					// the moment it runs.
  	  					itemMap.put("id", itemAdded.getId());
  	  					HashMap<String, Object> saveCallParams = new HashMap<String,Object>();
						HashMap<String,String> releaseTrainMap = new HashMap<String,String>();
						releaseTrainMap.put("id", releaseTrainId);
						saveCallParams.put("releaseTrain", releaseTrainMap);
						saveCallParams.put("almAccountId", almId);
						saveCallParams.put("item", itemMap);
						if(parentMap != null){
							saveCallParams.put("parent", parentMap);
						}
						if(metaMap != null){
							saveCallParams.put("metaMap", metaMap);
						}		
						if(boardId != null){
							saveCallParams.put("boardId", boardId);
						}
  	  					
						// With the exclusion on, an item whose status category is "Misc" is not
						// linked and marks the result as success=false with reason InvalidItem.
						// The loop then goes on with the next item.
						if(removeMiscStatusItems && PropertyValidator.isValid(itemAdded.getStatus()) && itemAdded.getStatus().getCategory().equals("Misc")) {
							result.put("success", false);
							result.put("reason", "InvalidItem");
							continue;
						}
			  					
						// saveItem must return a map with a Boolean "success" entry; the cast
						// below unboxes it. success is overwritten on each pass, while a reason,
						// once set, stays.
						Map<String, Object> saveCallResult = itemOperationsService.saveItem(saveCallParams);
  	  					if((Boolean)saveCallResult.get("success")){
  	  						result.put("success", true);  	  						
  	  					}
  	  					else{
  	  						result.put("success", false); 
  	  						result.put("reason", "InvalidItem");
  	  					}
  	  				}
  				}

  				// When nothing failed and no reason was recorded (including the case where no
  				// linking was requested), the request counts as a success.
  				if(!result.containsKey("reason")) {
  					result.put("success", true);
  				}
  				// This second pass also covers items that were only synced and never passed to
  				// saveItem. Any Misc item among them turns the result into a failure with reason
  				// InvalidItem.
  				if(removeMiscStatusItems) {
  					for(BacklogItem item : mergedItems) {
						if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getStatus()) && item.getStatus().getCategory().equals("Misc")) {
							result.put("success", false);
							result.put("reason", "InvalidItem");
						}
					}
  				}
  				
				// Items are returned even when success is false, so the caller can show what was
				// synced.
				result.put("items", mergedItems);		
  	  		}
  	  		catch(Exception e){
  	  			// Any exception in this path, including one rethrown by the sync, yields
  	  			// success=false with no reason and no items.
  	  			result.put("success", false);
  	  		}
  		}		
		return result;
	}
	
	/**
	 * Builds a detached AlmAccount that holds only connection, tagging and behaviour fields.
	 * resyncTfsItems can then swap credentials per sync group without touching the shared account.
	 * Fields not copied, such as dependency link types, stay at their defaults, which is why the
	 * single-level fetch re-reads the account by id before it uses them.
	 */
	private AlmAccount getCopyAlmAccount(AlmAccount almAccount) {
		
        AlmAccount almAccountTemp = new AlmAccount();
		almAccountTemp.setId(almAccount.getId());
		almAccountTemp.setUrl(almAccount.getUrl());		
		almAccountTemp.setUsername(almAccount.getUsername());
		almAccountTemp.setPassword(almAccount.getPassword());
		almAccountTemp.setAzureOAuthToken(almAccount.getAzureOAuthToken());
		almAccountTemp.setIsTaggedUser(almAccount.getIsTaggedUser());
		almAccountTemp.setTenant(almAccount.getTenant());
		almAccountTemp.setType(almAccount.getType());
		almAccountTemp.setExcludeMiscStatuses(almAccount.getExcludeMiscStatuses());
		almAccountTemp.setDebug(almAccount.isDebug());
		return almAccountTemp;
	}
	
	/**
	 * Re-syncs a list of groups on one train while holding the "Item Sync" lock. Each map in
	 * params "syncGroups" has a userId and either a filterId (re-run that stored filter) or
	 * itemIds (sync those ids). The result holds syncResult, with one entry per processed group,
	 * and releaseTrain when at least one filter synced. It holds error=true instead when the lock
	 * check fails.
	 */
	@Override
	public Map<String, Object> resyncTfsItems(Map<String, Object> params){
		
		String almId = (String) params.get("almId");		
		String releaseTrainId = (String) params.get("releaseTrainId");		
		String backlogLevelStr = (String) params.get("backlogLevel");		
		String syncId = (String) params.get("syncId");		
		String metaMap = (String) params.get("metaMap");	
		
		HashMap<String,Object> otherOptions = new HashMap<String, Object>();
		otherOptions.put("backlogLevel", backlogLevelStr);
		Map<String, Object> result = new HashMap<String, Object>();

		AlmAccount almAccount = almAccountRepository.findById(almId);
		WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

		// An unknown train returns an empty result, without taking the lock.
		if(PropertyValidator.isValid(releaseTrain)) {
			
			List<Map<String, Object>> syncGroups = (List)params.get("syncGroups");
			boolean saveReleaseTrain = false;
			
			ArrayList<Map<String, Object>> syncGroupsResyncResults = new ArrayList<Map<String, Object>>();
			
			boolean processWithResync = true;
			// A BradevanJiraException from this check stops the resync and sets error=true.
			// Because processWithResync is then false, the finally block does not call
			// removeReleaseTrainLock for a check that did not pass.
			try {
				customRepositoryImpl.checkIfReleaseTrainLocked(releaseTrainId, "Item Sync");
			}
			catch(BradevanJiraException vje) {
				processWithResync = false;
				result.put("error", true);
			}
			
			try {
				if(processWithResync) {

					for(Map<String, Object> syncGroup : syncGroups) {
	
						// userId "alm" means the account's own credentials, marked as tagged. Any
						// other id is looked up as a user, whose tagged credentials replace the
						// copy's username, password and token; that user also becomes params
						// "user". An unknown user, or an invalid tagged copy, leaves the account's
						// own credentials in place.
						String userId = (String) syncGroup.get("userId");
						AlmAccount almAccountTemp = getCopyAlmAccount(almAccount);
					
						// params "user" is reset to the logged-in user for each group, so a tagged
						// user chosen for an earlier group does not carry over to the next one.
						User user = UserContextUtil.getUserContext().getLoggedInUser();
						params.put("user", user);
					
						if(!userId.equals("alm")) {
							User taggedUser = userRepository.findById(userId);
							if(taggedUser!= null) {
		
								AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser, almAccount);
								if(PropertyValidator.isValid(taggedAlmAccount)) {
									almAccountTemp.setUsername(taggedAlmAccount.getUsername());
									almAccountTemp.setPassword(taggedAlmAccount.getPassword());
									almAccountTemp.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
									almAccountTemp.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
									almAccountTemp.setIsTaggedUser(true);
									almAccountTemp.setAdminAlmAcc(false);
									params.put("user", taggedUser);
								}
							}
						}
						else {
							almAccountTemp.setIsTaggedUser(true);
						}
						almAccountTemp.setExcludeMiscStatuses(almAccount.getExcludeMiscStatuses());
					
						if(syncGroup.containsKey("filterId")) {
						
							String filterId = (String)syncGroup.get("filterId");				
							// The filter is looked up by tfsId among the train's filters, and Jira
							// filters (with no TFS filter) are passed over. A group whose filter
							// is no longer on the train produces no entry in syncResult.
							ALMFilter almFilter = releaseTrain.getAlmFilters().stream().filter(af -> {
								if(af.getTfsFilter()!= null && af.getTfsFilter().getTfsId().equals(filterId)) {
									return true;
								}
								return false;
							}).findAny().orElse(null);
						
							if(PropertyValidator.isValid(almFilter)) {
								// The filter's own level is written into the shared params. Later
								// groups that do not set a level of their own then start from it
								// as well.
								if(almFilter.getBacklogLevel()!=null) {
									params.put("backlogLevel", ""+almFilter.getBacklogLevel());
								}					
								try {
									// Query ids are fetched with this group's credentials. The
									// sync below uses the same copy, so TFS returns what that user
									// may see.
									List<String> filtersTfsIds = getTfsItemsFromFilter(almFilter.getTfsFilter(), almAccountTemp);
									Map<String, Object>  _result = fetchAndSyncTfsItems(filtersTfsIds, almFilter.getTfsFilter(), almAccountTemp, params, releaseTrain);
									// almFilter is the object held in releaseTrain's list, so
									// stamping updatedOn here is persisted when the train is saved
									// below.
									almFilter.getTfsFilter().setUpdatedOn(new Date());
									saveReleaseTrain = true;
									_result.put("filterId", filterId);
									_result.remove("alm");
								
									syncGroupsResyncResults.add(_result);
								}
								catch (BradevanJiraException vzE) {
									// A failing filter is reported in its own group entry, with
									// vzError for BradevanJiraException and error for anything
									// else, and the loop moves on to the next group.
									Map<String, Object>  _result = new HashMap<>();
									_result.put("filterId", filterId);
									_result.remove("alm");
									_result.put("vzError", vzE.getMessage());
									syncGroupsResyncResults.add(_result);
								}
								catch (Exception e) {
									Map<String, Object>  _result = new HashMap<>();
									_result.put("filterId", filterId);
									_result.remove("alm");
									_result.put("error", e.getMessage());
									syncGroupsResyncResults.add(_result);
								}
							}					
						}
						else if(syncGroup.containsKey("itemIds")) {
							// Unlike filter groups, an exception from an itemIds group is not
							// caught per group. It ends the whole resync, and the lock is still
							// released in finally.
							List<String> tfsIds = (List)syncGroup.get("itemIds");
							Map<String, Object>  _result = fetchAndSyncTfsItems(tfsIds, null, almAccountTemp, params, releaseTrain);
							_result.put("itemIds", tfsIds);
							// The result of fetchAndSyncTfsItems carries the account copy under
							// "alm", with username, password and token. It is dropped before the
							// entry goes into the response.
							_result.remove("alm");
							syncGroupsResyncResults.add(_result);
						}
					}
				}

				// The per-level item lists are removed from every group result, so each level
				// entry returned to the caller keeps only its error or vzError keys.
				for(Map<String, Object> syncGroupsResyncResult : syncGroupsResyncResults) {
					if(syncGroupsResyncResult.containsKey("levelsResult")) {
						Map<String, Object> levelsResult = (Map)syncGroupsResyncResult.get("levelsResult");
						if(levelsResult!=null) {				
							for(String key : levelsResult.keySet()) {
								Map<String, Object> levelResult = (Map)levelsResult.get(key);
								levelResult.remove("itemsAdded");
								levelResult.remove("itemsUpdated");
							}
						}
					}
				}

			
				result.put("syncResult", syncGroupsResyncResults);
				if(saveReleaseTrain) {
					// The single-level fetch loads and saves its own copy of the train when it
					// records ids to ignore. The stored ignore map is therefore copied onto this
					// in-memory train first, so that saving it does not overwrite those entries.
					WorkSpace newReleaseTrainCopy = workSpaceRepository.findOne(releaseTrainId);
					releaseTrain.setIgnoreItemsInResync(newReleaseTrainCopy.getIgnoreItemsInResync());
					workSpaceRepository.save(releaseTrain);
					result.put("releaseTrain", releaseTrain);
				}
			}
			finally {
				if(processWithResync) {
					customRepositoryImpl.removeReleaseTrainLock(releaseTrainId, "Item Sync");
				}
			}
		}		
		return result;
	}	
	
	/**
	 * Removes the first filter on the train whose TFS or Jira id matches. Items tagged with the
	 * filter and with no other filter of the train then leave this train, and items left in no
	 * train are deleted. The train must have a non-null filter list.
	 */
	@Override
	public Map<String, Object> deleteFilters(String filterId, String releaseTrainId, String almId,  Map<String, Object> otherParams){

		 Map<String, Object> result = new HashMap<String, Object>();
		 result.put("success", false);

		 WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
		 // Finds the position of the first filter whose TFS id or Jira id equals filterId. -1
		 // means no such filter, and then nothing is changed and success stays false.
		 int index = IntStream.range(0, releaseTrain.getAlmFilters().size())
					.filter(i -> (releaseTrain.getAlmFilters().get(i).getTfsFilter()!=null && releaseTrain.getAlmFilters().get(i).getTfsFilter().getTfsId().equals(filterId)) || (releaseTrain.getAlmFilters().get(i).getJiraFilter()!=null && 
							releaseTrain.getAlmFilters().get(i).getJiraFilter().getId().equals(filterId)))
					.findFirst()
					.orElse(-1);	 
		 
		 if(index>-1) {
			 releaseTrain.getAlmFilters().remove(index);
			 workSpaceRepository.save(releaseTrain);
			 result.put("success", true);
			 result.put("filters", releaseTrain.getAlmFilters());
			 // Loads every item of this account tagged with the deleted filter. The removeIf below
			 // keeps only those that no remaining filter of this train also covers.
			 List<BacklogItem> allItems = backlogItemRepository.findByFilterIdsInAndAlmAccountId(filterId, almId);
			 if(PropertyValidator.isValid(allItems)) {
				 // Items another filter of this train also brought in stay in the train untouched.
				 allItems.removeIf(item -> releaseTrain.getAlmFilters().stream().anyMatch(f -> (f.getTfsFilter()!=null && item.getFilterIds().contains(f.getTfsFilter().getTfsId())) || 
						 (f.getJiraFilter()!=null && item.getFilterIds().contains(f.getJiraFilter().getId()))));

				 ArrayList<String> itemsIds = new ArrayList<String>();				 
				 
				 List<BacklogItem> deleteList = new ArrayList<BacklogItem>();
				 allItems.forEach(item -> {	
					 itemsIds.add(item.getId());
					 // The item leaves this train: its train link and its parent and child lists
					 // for this train are dropped.
					 if(PropertyValidator.isValid(item.getArtRelationMap().get(releaseTrainId))) {
						 item.getArtRelationMap().remove(releaseTrainId);
						 item.getChildRelationMap().remove(releaseTrainId);
						 item.getParentRelationMap().remove(releaseTrainId);
					 }
					 // An item whose train map is now empty, or missing, belongs to no train and
					 // is scheduled for deletion.
					 if(!PropertyValidator.isValid(item.getArtRelationMap()) || item.getArtRelationMap().isEmpty()) {
						 deleteList.add(item);
					 }
				 });
				 if(PropertyValidator.isValid(deleteList)) {
					 // allItems is reduced to the items that still sit on some train, so only they
					 // are saved. The deleteList items are removed only after their references and
					 // dependency records have been handled.
					 allItems.removeAll(deleteList);
				 }
				 backlogItemRepository.save(allItems);
				 try {
					 // References are cleared for every affected id, including ids about to be
					 // deleted. A failure here is logged, and the deletion below still runs.
					 itemOperationsService.removeItemReferenceFromOtherItems(itemsIds, releaseTrainId);			
					 handleDependenciesOnDeleteItems(deleteList);
				 }
				 catch(Exception e) {
					 LOGGER.error(StringUtils.getTraceString(e));
				 }
				 if(PropertyValidator.isValid(deleteList)) {
					 backlogItemRepository.delete(deleteList);
				 }
				 // The returned items exclude the deleted ones.
				 result.put("items", allItems);		
			 }
		 }
		 return result;
	}
	
	/**
	 * Sorts relation entries ({rel, url}) into child and parent TFS ids, taking the id as the last
	 * URL segment. An entry is a child when rel matches a link type of the current level's
	 * mapping. It is a parent when rel, with Forward and Reverse swapped, matches a link type of
	 * the parent level's mapping. For example, with "X-Forward" mapped on the parent level, rel
	 * "X-Reverse" and url ".../workItems/42" put "42" into parentIds. Entries that fail to parse
	 * are logged at debug and skipped.
	 */
	private void setValidChildParentRelations(JSONArray allRelations, Set<String> childIds, Set<String> parentIds, AlmHierarchyLevelMapping hierarchyLevelMapping, AlmHierarchyLevelMapping parentHierarchyLevel) {

		JSONObject relationObject; 
		for(int i=0; i<allRelations.length(); i++){
			
	 		try{
	 			relationObject = allRelations.getJSONObject(i);
	 			
			    String rel= relationObject.getString("rel");
			    String url= relationObject.getString("url");
			    String tfsId = url.substring(url.lastIndexOf("/")+1);
			    
			    if(hierarchyLevelMapping!=null) {
			    	TFSItemLinkType itemLinkType = hierarchyLevelMapping.getTfsItemLinkTypes().stream().filter(ilt-> {
				    			return ilt.getReferenceName().equals(rel);
				    		}).findAny().orElse(null);
					if(PropertyValidator.isValid(itemLinkType)) {
						childIds.add(tfsId);
					}
			    }
			    if(parentHierarchyLevel!=null) {
			    	String reverseRelation = reverseTFSRelation(rel);
			    	TFSItemLinkType itemLinkType = parentHierarchyLevel.getTfsItemLinkTypes().stream().filter(ilt-> ilt.getReferenceName().equals(reverseRelation)).findAny().orElse(null);
					if(PropertyValidator.isValid(itemLinkType)) {
						parentIds.add(tfsId);
					}
			    }	
			    
	 		}
	 		catch(Exception e){
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String  sStackTrace = sw.toString();
				LOGGER.debug(" :: "+" Exception ..  "+sStackTrace);				
	 		}
		}
	}
	
	/**
	 * An item fits a level only when its ALM work-item type is one of the mapping's work-item
	 * types. An item with no type never fits.
	 */
	private boolean isItemValidForHierarchyLevel(BacklogItem item, AlmHierarchyLevelMapping hierarchyLevel) {
		if(PropertyValidator.isValid(item.getAlmType())) {
			TFSWorkItemType workItemType = hierarchyLevel.getTfsWorkItemTypes().stream().filter(wit -> wit.getName().equals(item.getAlmType())).findAny().orElse(null);
			if(workItemType!=null) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Archives the items that are not archived yet and strips references to them everywhere. That
	 * covers linked parents' child lists and children's parent lists in each train, dependency
	 * records, base items' link lists and milestones' itemRelations. deleteItemFromSystem=true
	 * removes the item documents; false saves them archived with empty relation maps. Items
	 * already archived are skipped completely, so calling this again for them changes nothing.
	 */
	@Override
	public void deleteBacklogItems(List<BacklogItem> existingItems, boolean deleteItemFromSystem) throws Exception {

		HashMap<String,ArrayList> parentsLinkMap = new HashMap<>();
		HashMap<String,ArrayList> childLinkMap = new HashMap<>();
		ArrayList<String> existingItemsIds = new ArrayList<>();
		HashMap<String,String> existingItemsIdMap = new HashMap<>();
		ArrayList<BacklogItem> backlogItemsToDelete = new ArrayList<>();
		ArrayList<BacklogItem> backlogItemsToSave = new ArrayList<>();

		for(BacklogItem existingItem : existingItems){	
			
			// An item already archived contributes nothing: it is not collected, and references to
			// it are not searched for.
			if(PropertyValidator.isValid(existingItem.isArchive()) && existingItem.isArchive()) {
				continue;
			}
			LOGGER.info("ITEM FOUND : "+existingItem.getAlmItemId());

			existingItem.setArchive(true);
			existingItemsIds.add(existingItem.getId());
			existingItemsIdMap.put(existingItem.getId(), existingItem.getId());
			if(PropertyValidator.isValid(existingItem.getParentRelationMap())) {	
				// parentsLinkMap maps each parent id to the trains where this item is its child.
				// For example, item A with parentRelationMap {T1:[P]} gives {P:[T1]}, and later
				// P's child list in T1 loses A.
				for(String releaseTrainId : existingItem.getParentRelationMap().keySet()){
					List<BaseItemLink> links = existingItem.getParentRelationMap().get(releaseTrainId);
					if(PropertyValidator.isValid(links)){
						for(BaseItemLink link : links){
							if(link instanceof BaseItemLink){
								String itemId = link.getBacklogItemId().toString();
								ArrayList<String> releaseTrains = parentsLinkMap.get(itemId);
								if(releaseTrains == null){
									releaseTrains = new ArrayList<String>();
									parentsLinkMap.put(itemId, releaseTrains);
								}
								releaseTrains.add(releaseTrainId);
							}
						}				
					}
				}
			}
			// childLinkMap is the mirror of parentsLinkMap: child id to trains, used later to drop
			// this item from those children's parent lists.
			if(PropertyValidator.isValid(existingItem.getChildRelationMap())) {	
				for(String releaseTrainId : existingItem.getChildRelationMap().keySet()){
					List<BaseItemLink> links = existingItem.getChildRelationMap().get(releaseTrainId);
					if(PropertyValidator.isValid(links)){
						for(BaseItemLink link : links){
							if(link instanceof BaseItemLink){
								String itemId = link.getBacklogItemId().toString();
								ArrayList<String> releaseTrains = childLinkMap.get(itemId);
								if(releaseTrains == null){
									releaseTrains = new ArrayList<String>();
									childLinkMap.put(itemId, releaseTrains);
								}
								releaseTrains.add(releaseTrainId);
							}
						}				
					}
				}
			}
			// The relation maps are replaced only after both loops above have read them. Reversing
			// the order would lose the neighbour ids.
			existingItem.setArtRelationMap(new HashMap<String, BaseItemLink>());
			existingItem.setParentRelationMap(new HashMap<String, List<BaseItemLink>>());
			existingItem.setChildRelationMap(new HashMap<String, List<BaseItemLink>>());
			backlogItemsToDelete.add(existingItem);				
		}

		ArrayList<String> backlogItemIdsToUpdate = new ArrayList<String>();
		for(String backlogItemId : parentsLinkMap.keySet()){
			backlogItemIdsToUpdate.add(backlogItemId);
		}
		for(String backlogItemId : childLinkMap.keySet()){
			backlogItemIdsToUpdate.add(backlogItemId);
		}
		
		if(PropertyValidator.isValid(backlogItemIdsToUpdate)) {
			// Each neighbour is loaded once, even when it appears in both maps. Its lists are
			// cleaned for every train recorded for it.
			List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(backlogItemIdsToUpdate);
			for(BacklogItem backlogItem : backlogItems){
				if(parentsLinkMap.get(backlogItem.getId()) != null) {
					List<String> releaseTrainIds = parentsLinkMap.get(backlogItem.getId());
					for(String releaseTrainId : releaseTrainIds) {
						List<BaseItemLink> links = backlogItem.getChildRelationMap().get(releaseTrainId);
						LOGGER.info("LINKS LENTH EFORE SAVING : "+(links==null ? 0 : links.size()));
						if(PropertyValidator.isValid(links)) {
							// removeIf drops links to any item in this batch, not only to the item
							// that recorded the relation. Neighbours shared by several deleted
							// items are cleaned in one pass.
							boolean anyLinksRemoved = links.removeIf(link -> existingItemsIdMap.get(link.getBacklogItemId().toString()) != null);
							if(anyLinksRemoved) {
								backlogItem.getChildRelationMap().put(releaseTrainId, links);							
							}
						}
						LOGGER.info("LINKS LENTH AFTER SAVING : "+(links==null ? 0 : links.size()));
					}
				}
				if(childLinkMap.get(backlogItem.getId()) != null) {
					List<String> releaseTrainIds = childLinkMap.get(backlogItem.getId());
					for(String releaseTrainId : releaseTrainIds) {
						List<BaseItemLink> links = backlogItem.getParentRelationMap().get(releaseTrainId);
						if(PropertyValidator.isValid(links)) {
							boolean anyLinksRemoved = links.removeIf(link -> existingItemsIdMap.get(link.getBacklogItemId().toString()) != null);
							if(anyLinksRemoved) {
								backlogItem.getParentRelationMap().put(releaseTrainId, links);							
							}
						}
					}
				}
				// Every loaded neighbour is saved, whether or not one of its lists changed.
				backlogItemsToSave.add(backlogItem);
			}
		}
		
		// Dependency records are detached before the items are saved or deleted.
		if(PropertyValidator.isValid(backlogItemsToDelete)) {
			handleDependenciesOnDeleteItems(backlogItemsToDelete);
			if(deleteItemFromSystem) {
				backlogItemRepository.delete(backlogItemsToDelete);
			}
			else {
				backlogItemRepository.save(backlogItemsToDelete);
			}
		}
		
		backlogItemRepository.save(backlogItemsToSave);

	 	// Base items whose link lists point at a deleted item lose those links. Removing in place,
	 	// then stepping i and arraySize back, keeps the index on the element that moved into
	 	// position i: for [a, x, b] with x deleted, i=1 removes x, and the next pass reads b at
	 	// index 1 with size 2.
	 	List<BaseItemLink> baseItemLinks = baseItemLinkRepository.findByBaseItemIdIn(existingItemsIds);
	 	if(PropertyValidator.isValid(baseItemLinks)) {
		 	ArrayList<BaseItem> baseItemsToSave = new ArrayList<>();
		 	List<BaseItem> baseItems = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
		 	if(PropertyValidator.isValid(baseItems)) {
			 	for(BaseItem baseItem : baseItems) {				 		
			 		boolean anyRemoved = false;
			 		int arraySize = baseItem.getBaseItemLinks().size();
			 		for(int i=0;i<arraySize;i++) {
			 			BaseItemLink link = baseItem.getBaseItemLinks().get(i);
			 			if(existingItemsIdMap.get(link.getBaseItemId())!=null) {
			 				baseItem.getBaseItemLinks().remove(i);
			 				i--;
			 				anyRemoved = true;
			 				arraySize--;
			 			}
			 		}
			 		if(anyRemoved) {
			 			baseItemsToSave.add(baseItem);
			 		}
			 	}
		 	}
		 	if(PropertyValidator.isValid(baseItemsToSave)) {
		 		baseItemRepository.save(baseItemsToSave);
		 	}
	 	 }
		
		Query query = new Query();
		 
		// Milestones are backlog items whose itemRelations hold a link to one of the deleted ids.
		// This query selects them by those ids alone, without a tenant criterion.
		query.addCriteria(Criteria.where("itemRelations.baseItemId").in(existingItemsIds));
		List<BacklogItem> milestones = mongoTemplate.find(query, BacklogItem.class);
		
		if(PropertyValidator.isValid(milestones)) {
		 	ArrayList<BacklogItem> milestonesToUpdate = new ArrayList<>();
		 	for(BacklogItem milestone : milestones) {				 		
		 		boolean anyRemoved = false;
		 		int arraySize = milestone.getItemRelations().size();
		 		for(int i=0;i<arraySize;i++) {
		 			BaseItemLink link = milestone.getItemRelations().get(i);
		 			if(existingItemsIdMap.get(link.getBaseItemId())!=null) {
		 				milestone.getItemRelations().remove(i);
		 				i--;
		 				arraySize--;
		 				anyRemoved = true;
		 			}
		 		}
		 		if(anyRemoved) {
		 			milestonesToUpdate.add(milestone);
		 		}
		 	}
		 	if(PropertyValidator.isValid(milestonesToUpdate)) {
		 		backlogItemRepository.save(milestonesToUpdate);
		 	}
		}
	}
	
	/**
	 * Same steps as deleteBacklogItems, without the log lines. It also returns the neighbours
	 * whose parent or child lists actually lost a link, so a caller can push those changes. Unlike
	 * deleteBacklogItems, the milestone query here is limited to the current company's tenant, so
	 * it needs a user context with a company.
	 */
	public ArrayList<BacklogItem> deleteBacklogItemsAndGetUpdatedItems(List<BacklogItem> existingItems, boolean deleteItemFromSystem) throws Exception {

		ArrayList<BacklogItem> updatedParentAndChildItems = new ArrayList<BacklogItem>();
		HashMap<String,ArrayList> parentsLinkMap = new HashMap<>();
		HashMap<String,ArrayList> childLinkMap = new HashMap<>();
		ArrayList<String> existingItemsIds = new ArrayList<>();
		HashMap<String,String> existingItemsIdMap = new HashMap<>();
		ArrayList<BacklogItem> backlogItemsToDelete = new ArrayList<>();
		ArrayList<BacklogItem> backlogItemsToSave = new ArrayList<>();

		for(BacklogItem existingItem : existingItems){
			if(PropertyValidator.isValid(existingItem.isArchive()) && existingItem.isArchive()) {
				continue;
			}
				
			existingItem.setArchive(true);
			existingItemsIds.add(existingItem.getId());
			existingItemsIdMap.put(existingItem.getId(), existingItem.getId());
			if(PropertyValidator.isValid(existingItem.getParentRelationMap())) {	
				for(String releaseTrainId : existingItem.getParentRelationMap().keySet()){
					List<BaseItemLink> links = existingItem.getParentRelationMap().get(releaseTrainId);
					if(PropertyValidator.isValid(links)){
						for(BaseItemLink link : links){
							if(link instanceof BaseItemLink){
								String itemId = link.getBacklogItemId().toString();
								ArrayList<String> releaseTrains = parentsLinkMap.get(itemId);
								if(releaseTrains == null){
									releaseTrains = new ArrayList<String>();
									parentsLinkMap.put(itemId, releaseTrains);
								}
								releaseTrains.add(releaseTrainId);
							}
						}				
					}
				}
			}
			if(PropertyValidator.isValid(existingItem.getChildRelationMap())) {	
				for(String releaseTrainId : existingItem.getChildRelationMap().keySet()){
					List<BaseItemLink> links = existingItem.getChildRelationMap().get(releaseTrainId);
					if(PropertyValidator.isValid(links)){
						for(BaseItemLink link : links){
							if(link instanceof BaseItemLink){
								String itemId = link.getBacklogItemId().toString();
								ArrayList<String> releaseTrains = childLinkMap.get(itemId);
								if(releaseTrains == null){
									releaseTrains = new ArrayList<String>();
									childLinkMap.put(itemId, releaseTrains);
								}
								releaseTrains.add(releaseTrainId);
							}
						}				
					}
				}
			}
			existingItem.setArtRelationMap(new HashMap<String, BaseItemLink>());
			existingItem.setParentRelationMap(new HashMap<String, List<BaseItemLink>>());
			existingItem.setChildRelationMap(new HashMap<String, List<BaseItemLink>>());
			backlogItemsToDelete.add(existingItem);				
		}

		ArrayList<String> backlogItemIdsToUpdate = new ArrayList<String>();
		
		for(String backlogItemId : parentsLinkMap.keySet()){
			backlogItemIdsToUpdate.add(backlogItemId);
		}
		for(String backlogItemId : childLinkMap.keySet()){
			backlogItemIdsToUpdate.add(backlogItemId);
		}
		
		if(PropertyValidator.isValid(backlogItemIdsToUpdate)) {
			List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(backlogItemIdsToUpdate);
			for(BacklogItem backlogItem : backlogItems){
				// itemUpdated is set only when a link was really removed. Neighbours with nothing
				// to clean are still saved, but they are not returned.
				boolean itemUpdated = false;
				
				if(parentsLinkMap.get(backlogItem.getId()) != null) {
					List<String> releaseTrainIds = parentsLinkMap.get(backlogItem.getId());
					for(String releaseTrainId : releaseTrainIds) {
						List<BaseItemLink> links = backlogItem.getChildRelationMap().get(releaseTrainId);
						if(PropertyValidator.isValid(links)) {
							boolean anyLinksRemoved = links.removeIf(link -> existingItemsIdMap.get(link.getBacklogItemId().toString()) != null);
							if(anyLinksRemoved) {
								backlogItem.getChildRelationMap().put(releaseTrainId, links);	
								itemUpdated = true;
							}
						}
					}
				}
				if(childLinkMap.get(backlogItem.getId()) != null) {
					List<String> releaseTrainIds = childLinkMap.get(backlogItem.getId());
					for(String releaseTrainId : releaseTrainIds) {
						List<BaseItemLink> links = backlogItem.getParentRelationMap().get(releaseTrainId);
						if(PropertyValidator.isValid(links)) {
							boolean anyLinksRemoved = links.removeIf(link -> existingItemsIdMap.get(link.getBacklogItemId().toString()) != null);
							if(anyLinksRemoved) {
								backlogItem.getParentRelationMap().put(releaseTrainId, links);
								itemUpdated = true;
							}
						}
					}
				}
				
				if(itemUpdated) {
					updatedParentAndChildItems.add(backlogItem);
				}
				
				backlogItemsToSave.add(backlogItem);
			}		
		}
		
		if(PropertyValidator.isValid(backlogItemsToDelete)) {
			handleDependenciesOnDeleteItems(backlogItemsToDelete);
			if(deleteItemFromSystem) {
				backlogItemRepository.delete(backlogItemsToDelete);
			}
			else {
				backlogItemRepository.save(backlogItemsToDelete);
			}
		}
		
		backlogItemRepository.save(backlogItemsToSave);

	 	List<BaseItemLink> baseItemLinks = baseItemLinkRepository.findByBaseItemIdIn(existingItemsIds);
	 	if(PropertyValidator.isValid(baseItemLinks)) {
		 	ArrayList<BaseItem> baseItemsToSave = new ArrayList<>();
		 	List<BaseItem> baseItems = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
		 	if(PropertyValidator.isValid(baseItems)) {
			 	for(BaseItem baseItem : baseItems) {				 		
			 		boolean anyRemoved = false;
			 		int arraySize = baseItem.getBaseItemLinks().size();
			 		for(int i=0;i<arraySize;i++) {
			 			BaseItemLink link = baseItem.getBaseItemLinks().get(i);
			 			if(existingItemsIdMap.get(link.getBaseItemId())!=null) {
			 				baseItem.getBaseItemLinks().remove(i);
			 				i--;
			 				anyRemoved = true;
			 				arraySize--;
			 			}
			 		}
			 		if(anyRemoved) {
			 			baseItemsToSave.add(baseItem);
			 		}
			 	}
		 	}
		 	if(PropertyValidator.isValid(baseItemsToSave)) {
		 		baseItemRepository.save(baseItemsToSave);
		 	}
	 	 }
		
		Query query = new Query();
		// Needs a user context with a current company. Without one, this line fails after the
		// items have already been deleted or archived.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("itemRelations.baseItemId").in(existingItemsIds));
		List<BacklogItem> milestones = mongoTemplate.find(query, BacklogItem.class);
		
		if(PropertyValidator.isValid(milestones)) {
		 	ArrayList<BacklogItem> milestonesToUpdate = new ArrayList<>();
		 	for(BacklogItem milestone : milestones) {				 		
		 		boolean anyRemoved = false;
		 		int arraySize = milestone.getItemRelations().size();
		 		for(int i=0;i<arraySize;i++) {
		 			BaseItemLink link = milestone.getItemRelations().get(i);
		 			if(existingItemsIdMap.get(link.getBaseItemId())!=null) {
		 				milestone.getItemRelations().remove(i);
		 				i--;
		 				arraySize--;
		 				anyRemoved = true;
		 			}
		 		}
		 		if(anyRemoved) {
		 			milestonesToUpdate.add(milestone);
		 		}
		 	}
		 	if(PropertyValidator.isValid(milestonesToUpdate)) {
		 		backlogItemRepository.save(milestonesToUpdate);
		 	}
		}
		return updatedParentAndChildItems;
	}
	
	
	/**
	 * Handles one work-item event for a stored TFS item. A deleted event archives every stored
	 * match and pushes a delete. For other events, each train the item sits on is processed in
	 * turn: dependency links are updated, fields are re-mapped from the revision, and hierarchy
	 * links are added or removed, with linked items that are not stored yet fetched level by
	 * level. Changes are saved and a push is sent per train. The health log is printed at the end.
	 */
	@Override
	public void tfsWebhookItemReceived(TFSWebhookMappedData webhookMappedData) {
			
		AlmAccount almAccount = almAccountRepository.findById(webhookMappedData.getAlmAccountId());
		List<String> executionLogs = new ArrayList<>();
			
		// An unknown account means nothing is processed. The health log below is still printed.
		if(PropertyValidator.isValid(almAccount)) {
			
			String tenant = almAccount.getTenant();
			JSONObject webHookJson = webhookMappedData.payload();

			// A payload without eventType leaves it empty. No event branch matches, so for each
			// train nothing changes, nothing is saved and no push is sent.
			String eventType = "";
			if(webHookJson.has("eventType")) {
				eventType = webHookJson.getString("eventType");
			}
				
			JSONObject tfsItemObject = null;
				
			if(!webHookJson.has("resource")) {
				printLogs(webhookMappedData.getAlmAccountId(), executionLogs);
				return;
			}
				
			tfsItemObject = webHookJson.getJSONObject("resource");
				
			// workItemId is preferred over id when both are present. With neither present, the
			// lookup runs for a null TFS id and normally finds nothing.
			String tfsId = null;
			if(!tfsItemObject.isNull("workItemId")) {
				tfsId = tfsItemObject.optString("workItemId");
			}
			else if(!tfsItemObject.isNull("id")) {
				tfsId = tfsItemObject.optString("id");
			}
				
			// Only items already stored for this account are handled. A created event for an item
			// that is not stored finds nothing and does nothing.
			List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(Arrays.asList(tfsId), almAccount.getId());
			
			HashMap<String, Object> itemMeta = getResyncMetaForAlmAccount(almAccount);
			HashMap<String, Status> statusMapByItemTypeAndName = (HashMap)itemMeta.get("statusMap");
			HashMap<String, TFSProject> projectMapById = (HashMap)itemMeta.get("projectMapById");
			HashMap<String, TFSProject> projectMapByName = (HashMap)itemMeta.get("projectMapByName");
			// completeResync=false makes the single-level fetches below incremental: they do not
			// collect a parent's existing children, so nothing is unlinked merely because it was
			// absent from one fetch.
			itemMeta.put("completeResync", false);
			
			// A null excludeMiscStatuses setting is treated as false.
			boolean removeMiscStatusItems = false;
			if(almAccount.getExcludeMiscStatuses()!=null) {
				removeMiscStatusItems = (boolean)almAccount.getExcludeMiscStatuses();
			}
				
			if(PropertyValidator.isValid(existingItems)) {
					
					// Fields are filtered through PushInclusionStrategy in both directions, and
					// dates travel as epoch milliseconds: new Date(0) is written as 0 and read
					// back from 0.
					Gson gsonExclusive = new GsonBuilder()
							.addSerializationExclusionStrategy(new PushInclusionStrategy()) 
							.addDeserializationExclusionStrategy(new PushInclusionStrategy())
							.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> {
							      return new Date(json.getAsJsonPrimitive().getAsLong());
							    }).registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) -> {
							      return new JsonPrimitive(src.getTime());
							    })
							.create();

					
					// A deleted event archives the items (deleteItemFromSystem=false) instead of
					// removing them, then sends one TFSWebhookDelete push listing them. A failure
					// while archiving is logged, and the push is still sent.
					if(eventType.equals("workitem.deleted")) {
						
						try{
							deleteBacklogItems(existingItems, false);
						}
						catch(Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}	
						
						String pushString = null;
						JSONObject pushJson = null;
						try {
							pushJson = new JSONObject();
							pushJson.put("isTFS", true);
							pushJson.put("isRT", true);
							if(PropertyValidator.isValid(existingItems)) {
								pushJson.put("items",gsonExclusive.toJson(existingItems));
							}
							String event = "TFSWebhookDelete";
							pushJson.put("metaMap", "{\"event\":\""+event+"\", \"isTFS\":"+true+"}");
							pushString = pushJson.toString();
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
						
						// findByTenant must return a company for the account's tenant. Otherwise
						// this line throws before the push.
						String companyId = companyRepository.findByTenant(almAccount.getTenant()).getId();
						if(pushString != null) {
							PushSender.sendPushMsg(companyId, pushString);
						}
					}
					else {
						
						for(BacklogItem existingItem : existingItems) {

							boolean currentItemUpdated = false;
							boolean skipItem = false;
							// sync the dependency links added or removed in this update
							if(eventType.equals("workitem.updated")) {
								// Collects the added relations whose rel is one of the account's
								// dependency link types. When this item is the source they go to
								// the forward lists, and when the other item is the source they go
								// to the reverse lists. handleCreationAndDeletionOfTfsDependencies
								// then creates or updates the matching records.
								ArrayList<HashMap<String, String>> almLinksForward = new ArrayList<HashMap<String, String>>();
								ArrayList<String> forwardLinksSourceTfsIds = new ArrayList<>();
								ArrayList<String> forwardLinksTargetTfsIds = new ArrayList<>();
								ArrayList<String> forwardMissingTfsIds = new ArrayList<>();

								ArrayList<HashMap<String, String>> almLinksReverse = new ArrayList<HashMap<String, String>>();
								ArrayList<String> reverseLinksSourceTfsIds = new ArrayList<>();
								ArrayList<String> reverseLinksTargetTfsIds = new ArrayList<>();
								ArrayList<String> reverseMissingTfsIds = new ArrayList<>();
								HashMap<String, BacklogItem> backlogItemByTfsIdMap = new HashMap<String,BacklogItem>();
								backlogItemByTfsIdMap.put(existingItem.getAlmItemId(), existingItem);
																
								HashMap<String, ItemJiraDependency> existingLinksToDelete = new HashMap<>();

								JSONObject relationsObject = null;									

								if(!tfsItemObject.isNull("relations")) {
									relationsObject = tfsItemObject.getJSONObject("relations");
								}
								
								if(PropertyValidator.isValid(relationsObject)) {
									
									if(!relationsObject.isNull("added")) {
										JSONArray relationsAdded = relationsObject.getJSONArray("added");
										for(int i=0; i<relationsAdded.length(); i++){
											JSONObject relationObject = relationsAdded.getJSONObject(i);									
									        String rel= relationObject.getString("rel");
									        String url= relationObject.getString("url");
									        String otherItemTfsId = url.substring(url.lastIndexOf("/")+1);
									        if( PropertyValidator.isValid(almAccount.getDependencyLinkTypes()) && almAccount.getDependencyLinkTypes().contains(rel)) {    
									        	String linkType = rel;
									        	boolean isItemSource = true;
									        	// A rel containing "Reverse" marks the other item as
									        	// source and is stored in its Forward form. For
									        	// example, rel "Dep-Reverse" from item 7 to 42 gives
									        	// source 42, target 7, type "Dep-Forward", and
									        	// record key "427Dep-Forward".
									        	if(rel.contains("Reverse")) {
									        		linkType = reverseTFSRelation(rel);
									        		isItemSource = false;
									        	}
									        	 HashMap<String, String> dependencyMap = new HashMap<>();
									        	 // The stored link URL is rewritten from the API path
									        	 // to the edit-page path of the same item.
									        	 String otherItemURL = url.replace("_apis/wit/workItems", "_workitems/edit");
									        	 if(isItemSource) {
									        		 dependencyMap.put("sItemId", existingItem.getId());
									        		 dependencyMap.put("sItemTfsId", existingItem.getAlmItemId());
									        		 dependencyMap.put("sItemUrl", existingItem.getUrl());
									        		 forwardLinksSourceTfsIds.add(existingItem.getAlmItemId());
									        		 forwardLinksTargetTfsIds.add(otherItemTfsId);										        		 
									        		 dependencyMap.put("tItemTfsId", otherItemTfsId);
									        		 dependencyMap.put("tItemUrl", otherItemURL);
									        		 forwardMissingTfsIds.add(otherItemTfsId);
									        		 almLinksForward.add(dependencyMap);
									        	 }
									        	 else {
									        		 dependencyMap.put("tItemId", existingItem.getId());
									        		 dependencyMap.put("tItemTfsId", existingItem.getAlmItemId());
									        		 dependencyMap.put("tItemUrl", existingItem.getUrl());
									        		 reverseLinksTargetTfsIds.add(existingItem.getAlmItemId());
									        		 reverseLinksSourceTfsIds.add(otherItemTfsId);
									        		 dependencyMap.put("sItemTfsId", otherItemTfsId);
									        		 dependencyMap.put("sItemUrl", otherItemURL);
									        		 reverseMissingTfsIds.add(otherItemTfsId);
									        		 almLinksReverse.add(dependencyMap);
									        	 }
									        	 dependencyMap.put("type", linkType);
									        }  							 				        
								        }
									}
									if(!relationsObject.isNull("removed")) {
										JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
										// Stored dependency records of this item are keyed as
										// source TFS id, then target TFS id, then link type,
										// concatenated. A removed relation of a configured type
										// builds the same key, and any matching record is queued
										// for deletion.
										List<ItemJiraDependency> allDependencies = itemJiraDependencyRepository.findByIdIn(existingItem.getDependencyLinkIds());
										HashMap<String, ItemJiraDependency> allDependenciesMapByKey = new HashMap<>();
										for(ItemJiraDependency link : allDependencies) {
											String key = "";
											if(PropertyValidator.isValid(link.getSourceTFSItem())) {
												key = key + link.getSourceTFSItem().getTfsId();
											}										
											if(PropertyValidator.isValid(link.getTargetTFSItem())) {
												key = key + link.getTargetTFSItem().getTfsId();
											}
											key = key + link.getTfsLinkType();
											allDependenciesMapByKey.put(key, link);
										}										
										
										for(int i=0; i<relationsRemoved.length(); i++){
											JSONObject relationObject = relationsRemoved.getJSONObject(i);									
									        String rel= relationObject.getString("rel");
									        String url= relationObject.getString("url");
									        String otherItemTfsId = url.substring(url.lastIndexOf("/")+1);
									        if( PropertyValidator.isValid(almAccount.getDependencyLinkTypes()) && almAccount.getDependencyLinkTypes().contains(rel)) {    
									        	String linkType = rel;
									        	boolean isItemSource = true;
									        	if(rel.contains("Reverse")) {
									        		linkType = reverseTFSRelation(rel);
									        		isItemSource = false;
									        	}
									        	// The key order follows the record's direction, not
									        	// this item's, so a reverse relation puts the other
									        	// item first.
									        	String key = "";
									        	if(isItemSource) {
									        		key = key + existingItem.getAlmItemId() + otherItemTfsId + linkType;
									        	}
									        	else {
									        		key = key + otherItemTfsId + existingItem.getAlmItemId() +  linkType;
									        	}
									        	
									        	ItemJiraDependency itemJiraLink = allDependenciesMapByKey.get(key);
								    			if(PropertyValidator.isValid(itemJiraLink)) {
								    				existingLinksToDelete.put(key, itemJiraLink);
												}								
									        }
										}
									}
								}
								
								// Without a user context, as in webhooks, the records get the
								// account's tenant. Keys seen among the added relations are also
								// taken out of the deletion set before the rest are deleted.
								handleCreationAndDeletionOfTfsDependencies(almLinksForward, forwardLinksSourceTfsIds, forwardLinksTargetTfsIds, forwardMissingTfsIds, almLinksReverse, reverseLinksSourceTfsIds, reverseLinksTargetTfsIds, reverseMissingTfsIds, almAccount, backlogItemByTfsIdMap, existingLinksToDelete);
								
								// The item's dependencyLinkIds may have changed in memory, so it
								// is saved whenever any dependency link was added or removed.
								if(!almLinksForward.isEmpty() || !almLinksReverse.isEmpty() || !existingLinksToDelete.isEmpty() ) {
									backlogItemRepository.save(existingItem);
								}
							}

							// Each train the item sits on is processed separately, with its own
							// hierarchy, lists and push. Once skipItem is set, the item's
							// remaining trains are passed over.
							for(String releaseTrainId : existingItem.getArtRelationMap().keySet()) {
								LOGGER.info("WEBHOOK RELEASE TRIAN ID : "+releaseTrainId);
								ArrayList<BacklogItem> itemsToUpdate = new ArrayList<BacklogItem>();	
								ArrayList<BacklogItem> itemsToAdd = new ArrayList<BacklogItem>();
								
								// skipItem is set when the item's project is unknown or the item
								// was archived as Misc. In both cases the item has nothing more to
								// sync on any train.
								if(skipItem)
									continue;
								
								ArrayList<BacklogItem> childrenAdded = new ArrayList<BacklogItem>();
								ArrayList<String> childrenRemoved = new ArrayList<String>();
								ArrayList<BacklogItem> parentAdded = new ArrayList<BacklogItem>();
								ArrayList<String> parentRemoved = new ArrayList<String>();
								
								itemMeta.put("releaseTrainId", releaseTrainId);
								
								// The train and its hierarchy are read again for each train. The
								// item's level comes from its stored train link, so it can differ
								// from train to train.
								WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
								
								BacklogHierarchy backlogHierarchy = backlogHierarchyRepository.findOne(releaseTrain.getLinkedAlmHierarchy());
				
								// An item whose stored backlog level is not in the train's hierarchy
								// has no current level, so it has no parent or child level either
								// and only its fields are synced.
								HierarchyLevel currentHierarchyLevel = getHierarchyLevelForItem(backlogHierarchy.getHierarchyLevels(), existingItem, releaseTrainId);
									
								// Parent and child levels are the neighbours of the current level
								// by position in the hierarchy's list.
								HierarchyLevel parentHierarchyLevel = currentHierarchyLevel==null ? null : getNextLevel(backlogHierarchy.getHierarchyLevels(), currentHierarchyLevel,  -1);
								HierarchyLevel childHierarchyLevel = currentHierarchyLevel==null ? null : getNextLevel(backlogHierarchy.getHierarchyLevels(), currentHierarchyLevel,  1);
				
								AlmHierarchyLevelMapping currentLevelMapping = null;
								AlmHierarchyLevelMapping parentLevelMapping = null;
								AlmHierarchyLevelMapping childLevelMapping = null;
				
								// Each level's mapping for this account is picked by account id. A
								// level without a mapping for it gives null, which later stops
								// children or parents of that level from being recognised.
								if(currentHierarchyLevel!=null && currentHierarchyLevel.getAlmHierarchyLevelMappings()!=null) {
									currentLevelMapping = currentHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(mp -> {
											return mp.getAlmAccountId().equals(almAccount.getId());
										}).findAny().orElse(null);
								}
								if(parentHierarchyLevel!=null && parentHierarchyLevel.getAlmHierarchyLevelMappings()!=null) {
									parentLevelMapping = parentHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(mp -> mp.getAlmAccountId().equals(almAccount.getId())).findAny().orElse(null);
								}
								if(childHierarchyLevel!=null && childHierarchyLevel.getAlmHierarchyLevelMappings()!=null) {
									childLevelMapping = childHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(mp -> mp.getAlmAccountId().equals(almAccount.getId())).findAny().orElse(null);
								}				
								
								if(eventType.equals("workitem.updated")) {
									
									// Field changes are taken from the revision object and its
									// fields. An update payload without both "fields" and
									// "revision" changes links only.
									if(!tfsItemObject.isNull("fields") && !tfsItemObject.isNull("revision")) {
																										
										JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
										
										if(!tfsItemRevision.isNull("fields")) {
																												
											JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");
											// The item is re-mapped in place from the revision,
											// using the current level's mapping for the selected
											// ALM fields.
											Map<String, Object> tfsItemInfo =  tfsItemFromRawJSON(existingItem, tfsItemRevision, tfsFields, projectMapById, projectMapByName, statusMapByItemTypeAndName, currentLevelMapping); 
											TFSProject tfsProject = (TFSProject)tfsItemInfo.get("tfsProject");
											// An unknown project means the item is not one this
											// account syncs, so this train and the remaining
											// trains are skipped for it.
											if(tfsProject==null) {
												skipItem = true;
												continue;												
											}
											else if(removeMiscStatusItems && PropertyValidator.isValid(existingItem.getStatus()) && existingItem.getStatus().getCategory().equals("Misc")) {
												
												// The status checked here is the one just mapped
												// from the revision. An item that moved into a Misc
												// category is archived, and a TFSWebhookDelete push
												// is sent in place of an update.
												try {													
													deleteBacklogItems(Arrays.asList(existingItem), false);
												}
												catch(Exception e) {
													LOGGER.error(StringUtils.getTraceString(e));
												}
												
												String pushString = null;
												JSONObject pushJson = null;
												try {
													pushJson = new JSONObject();
													pushJson.put("isTFS", true);
													pushJson.put("isRT", true);
													if(PropertyValidator.isValid(existingItems)) {
														pushJson.put("items",gsonExclusive.toJson(existingItems));
													}
													String event = "TFSWebhookDelete";
													pushJson.put("metaMap", "{\"event\":\""+event+"\", \"isTFS\":"+true+"}");
													pushString = pushJson.toString();
												} catch (JSONException e) {
													LOGGER.error(StringUtils.getTraceString(e));
												}
												
												String companyId = companyRepository.findByTenant(almAccount.getTenant()).getId();
												if(pushString != null) {
													PushSender.sendPushMsg(companyId, pushString);
												}
												skipItem = true;
												continue;
											}
											// Marks the item to be saved and pushed for this
											// train.
											currentItemUpdated = true;
										}
									}
								}
								
								// Hierarchy links are touched only when the item's level is known
								// on this train and the event is not a creation.
								if(currentHierarchyLevel!=null && 
										(!eventType.equals("workitem.created"))) {
				
									if(eventType.equals("workitem.updated")) {
		
										JSONObject relationsObject = null;									
		
										if(!tfsItemObject.isNull("relations")) {
											relationsObject = tfsItemObject.getJSONObject("relations");
										}
		
										if(PropertyValidator.isValid(relationsObject)) {
											
											if(!relationsObject.isNull("added")) {
												JSONArray relationsAdded = relationsObject.getJSONArray("added");
												
												Set<String> addedChildIds = new HashSet<String>();
												Set<String> addedParentIds = new HashSet<String>();
												
												// With no child level below, the current mapping is
												// not passed, so no child ids are collected. Only
												// parent relations are considered.
												if(childHierarchyLevel==null) {
													setValidChildParentRelations(relationsAdded, addedChildIds, addedParentIds, null, parentLevelMapping);
												}
												else {
													setValidChildParentRelations(relationsAdded, addedChildIds, addedParentIds, currentLevelMapping, parentLevelMapping);
												}
				
												if(PropertyValidator.isValid(addedChildIds)) {
													List<BacklogItem> items = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(addedChildIds, almAccount.getId());
													if(PropertyValidator.isValid(items)) {
														for(BacklogItem item : items) {
															// A stored child is linked both ways only when its
															// type fits the child level. Its id is removed from
															// the set either way, so a stored item of the wrong
															// type is neither linked nor fetched.
															if(isItemValidForHierarchyLevel(item, childLevelMapping)) {
																LOGGER.info("EXISTING ITEM ADDED : "+ item.getAlmItemId());
																existingItem.linkToChild(releaseTrainId, item.getId());
																item.linkToParent(releaseTrainId, existingItem.getId());
																currentItemUpdated = true;
																childrenAdded.add(item);
																itemsToAdd.add(item);
																BaseItemLink releaseLink = item.getArtRelationMap().get(releaseTrainId);
																// A child not yet on this train joins it at the
																// child level.
																if(releaseLink==null && releaseTrainId!=null) {
																	item.linkToRTE(releaseTrainId, childHierarchyLevel.getLevel());
																}
															}
															// What remains in addedChildIds afterwards are the
															// ids not stored for this account, which are fetched
															// below.
															addedChildIds.remove(item.getAlmItemId());
														}
													}
													
													// Ids that are not stored are fetched starting at
													// the child level and then further down. Each
													// level's parents come from the level above, with
													// this item as parent of the first level.
													if(PropertyValidator.isValid(addedChildIds)) {
														ArrayList<String> nextDownLevelItems = new ArrayList<String>();
														HashMap<String, BacklogItem> parentMapForNextDownLevel = new HashMap<String, BacklogItem>();
														for(String _id : addedChildIds) {
															nextDownLevelItems.add(_id);
															parentMapForNextDownLevel.put(_id, existingItem);
														}
														HierarchyLevel nextHierarchyLevel = childHierarchyLevel;
														// This marks the account object loaded for this
														// webhook, which the fetches below then run with.
														almAccount.setIsTaggedUser(true);
														while(nextHierarchyLevel!=null && PropertyValidator.isValid(nextDownLevelItems)) {
															// itemsToAdd is passed as the list to save into, so
															// fetched items and their changed parents collect
															// there and are saved below, not inside the fetch.
															Map<String, Object> currentLevelResult = fetchAndSyncTfsItemForSingleLevel(nextDownLevelItems, nextHierarchyLevel, null, parentMapForNextDownLevel, null, true, false, almAccount, itemsToAdd, itemMeta);
															nextDownLevelItems = (ArrayList) currentLevelResult.get("downItems");
															parentMapForNextDownLevel  = (HashMap) currentLevelResult.get("parentsForDownItems");																			
															ArrayList<BacklogItem> itemsAdded = (ArrayList)currentLevelResult.get("itemsAdded");
															for(BacklogItem _item : itemsAdded)		{															
																LOGGER.info("FETCH ITEM ADDED : "+ _item.getAlmItemId());
															}
															ArrayList<BacklogItem> itemsUpdated = (ArrayList)currentLevelResult.get("itemsUpdated");
															
															childrenAdded.addAll(itemsAdded);
															childrenAdded.addAll(itemsUpdated);
			
															if(PropertyValidator.isValid(childrenAdded)) {
																currentItemUpdated = true;
															}
															
															// The walk goes down one list position at a time and
															// stops at the bottom level or when a level yields
															// no further ids.
															nextHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), nextHierarchyLevel,  1);
														}
													}
												}
												// Mirror of the child case: stored parents that fit
												// the parent level are linked both ways and join the
												// train at the parent level if needed. Ids that are
												// not stored are fetched upward.
												if(PropertyValidator.isValid(addedParentIds)) {
													List<BacklogItem> items = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(addedParentIds, almAccount.getId());
													if(PropertyValidator.isValid(items)) {
														for(BacklogItem item : items) {
															if(isItemValidForHierarchyLevel(item, parentLevelMapping)) {
																existingItem.linkToParent(releaseTrainId, item.getId());
																item.linkToChild(releaseTrainId, existingItem.getId());
																itemsToAdd.add(item);
																BaseItemLink releaseLink = item.getArtRelationMap().get(releaseTrainId);
																if(releaseLink==null && releaseTrainId!=null) {
																	item.linkToRTE(releaseTrainId, parentHierarchyLevel.getLevel());
																}
																
																currentItemUpdated = true;
																parentAdded.add(item);
															}
															addedParentIds.remove(item.getAlmItemId());
														}
													}											
			
													// Each id that is not stored starts with this item
													// as its only known child, so the fetched parent is
													// linked to it.
													if(PropertyValidator.isValid(addedParentIds)) {
														
														ArrayList<String> nextUpperLevelItems = new ArrayList<String>();
														HashMap<String, ArrayList<BacklogItem>> childrenMapForNextUpperLevel = new HashMap<String, ArrayList<BacklogItem>>();
														for(String _id : addedParentIds) {
															nextUpperLevelItems.add(_id);
															ArrayList<BacklogItem> array = new ArrayList<BacklogItem>();
															array.add(existingItem);
															childrenMapForNextUpperLevel.put(_id, array);
														}
														
														HierarchyLevel nextHierarchyLevel = parentHierarchyLevel;
														almAccount.setIsTaggedUser(true);
														while(nextHierarchyLevel!=null && PropertyValidator.isValid(nextUpperLevelItems)) {
															
															// goUpward=true with goDownward=false, so each
															// fetched parent level only collects its own
															// parents, and new items there are marked dirty.
															Map<String, Object> currentLevelResult = fetchAndSyncTfsItemForSingleLevel(nextUpperLevelItems, nextHierarchyLevel, parentHierarchyLevel, null, childrenMapForNextUpperLevel,  false, true, almAccount, itemsToAdd, itemMeta);
															
															nextUpperLevelItems = (ArrayList) currentLevelResult.get("upperItems");
															childrenMapForNextUpperLevel  = (HashMap) currentLevelResult.get("chilrenForUpperItems");																			
															ArrayList<BacklogItem> itemsAdded = (ArrayList)currentLevelResult.get("itemsAdded");				
															ArrayList<BacklogItem> itemsUpdated = (ArrayList)currentLevelResult.get("itemsUpdated");				
															parentAdded.addAll(itemsAdded);
															parentAdded.addAll(itemsUpdated);
															if(PropertyValidator.isValid(parentAdded)) {
																currentItemUpdated = true;
															}
															
															nextHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), nextHierarchyLevel,  -1);
															
															// For the next round, the parent level is the one
															// above the level about to be fetched.
															if(nextHierarchyLevel!=null) {
																parentHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), nextHierarchyLevel,  -1);
															}														
														}
													}
												}								
											}
											
											if(!relationsObject.isNull("removed")) {
												JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
												
												Set<String> removedChildIds = new HashSet<String>();
												Set<String> removedParentIds = new HashSet<String>();
							
												if(childHierarchyLevel==null) {
													setValidChildParentRelations(relationsRemoved, removedChildIds, removedParentIds, null, parentLevelMapping);
												}
												else {
													setValidChildParentRelations(relationsRemoved, removedChildIds, removedParentIds, currentLevelMapping, parentLevelMapping);
												}
					
												if(PropertyValidator.isValid(removedChildIds)) {
													List<BacklogItem> items = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(removedChildIds, almAccount.getId());
													if(PropertyValidator.isValid(items)) {
														for(BacklogItem item : items) {
															LOGGER.info("ITEM REMOVED IN UPDATE WEBHOOK : "+item.getAlmItemId());
															
															// The link is looked for on both sides. A stored
															// item linked on neither side is skipped and not
															// reported as removed.
															BaseItemLink existingChildLink = findBaseItemLink(existingItem, releaseTrainId, EnumKendis.ART_CHILD_LINK.getCode(), item.getId());
															BaseItemLink existingParentLink = findBaseItemLink(item, releaseTrainId, EnumKendis.ART_PARENT_LINK.getCode(), existingItem.getId());
															
															if(existingChildLink!=null) {
																LOGGER.info("ITEM REMOVED");
																existingItem.removeChildLink(releaseTrainId, item.getId());
																currentItemUpdated = true;
															}
					
															if(existingParentLink!=null) {	
																item.removeParentLink(releaseTrainId, existingItem.getId());												
																itemsToAdd.add(item);
															}
					
															// Nothing to undo, so the item is left out of
															// childrenRemoved.
															if(existingChildLink==null && existingParentLink==null) {
																continue;
															}
					
															childrenRemoved.add(item.getId());
														}
													}	
												}
					
												if(PropertyValidator.isValid(removedParentIds)) {
													List<BacklogItem> items = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(removedParentIds, almAccount.getId());
													if(PropertyValidator.isValid(items)) {
														for(BacklogItem item : items) {
														
															// Parent links are removed on both sides without
															// checking that they exist, and every stored item
															// found is reported as a removed parent.
															existingItem.removeParentLink(releaseTrainId, item.getId());
															item.removeChildLink(releaseTrainId, existingItem.getId());
				
															currentItemUpdated = true;
															parentRemoved.add(item.getId());
															itemsToAdd.add(item);
														}
													}	
												}			
											}
										}							
									}
									else if(eventType.equals("workitem.deleted")) {
									}
								}
											
								// A push is sent when this item changed or when any other item was
								// touched for this train.
								boolean shouldSendPush = false;
								if(currentItemUpdated) {
									shouldSendPush = true;
									itemsToUpdate.add(existingItem);							
								}
							
								// Touched items without a tenant came from a fetch and were never
								// stored. They get the account's tenant and are inserted, while
								// the rest are saved as updates.
								if(PropertyValidator.isValid(itemsToAdd)) {
									shouldSendPush = true;
									
									ArrayList<BacklogItem> finalItemsToAdd =  new ArrayList<>();
									ArrayList<String> finalItemsIds =  new ArrayList<>();
									// The tenant test is what tells a fetched new item apart from
									// a stored one in this list.
									for(BacklogItem item : itemsToAdd) {
										if(item.getTenant() == null) {
											finalItemsToAdd.add(item);
											item.setTenant(almAccount.getTenant());
											finalItemsIds.add(item.getAlmItemId());
										}
										else {
											itemsToUpdate.add(item);
										}
									}		
									if(PropertyValidator.isValid(finalItemsIds)) {
										
										// A new item whose TFS id is already stored for the
										// account is dropped, so the same work item is not
										// inserted twice.
										List<BacklogItem> alreadyCreatedItems =  backlogItemRepository.findByAlmItemIdInAndAlmAccountId(finalItemsIds, almAccount.getId());
										HashMap<String, Boolean> alreadyCreatedCheckMap = new HashMap<>();
										if(PropertyValidator.isValid(alreadyCreatedItems)) {
											for(BacklogItem it : alreadyCreatedItems) {
												alreadyCreatedCheckMap.put(it.getAlmItemId(), true);
											}
										}
										
										ArrayList<BacklogItem> finalItemsToAddAfterDuplicationTest = new ArrayList<>();
										for(BacklogItem it : finalItemsToAdd) {
											if(alreadyCreatedCheckMap.get(it.getAlmItemId())==null) {
												finalItemsToAddAfterDuplicationTest.add(it);
											}
										}
										
										if(PropertyValidator.isValid(finalItemsToAddAfterDuplicationTest)) {
											backlogItemRepository.save(finalItemsToAddAfterDuplicationTest);
											// Boards are attached only to the items actually
											// inserted, using the account's tenant because a
											// webhook has no user context.
											addBoardsInItems(releaseTrainId, finalItemsToAddAfterDuplicationTest, almAccount, almAccount.getTenant());
										}										
									}											
								}
								// After the save, the item is read back so that the push below
								// carries its stored state.
								if(PropertyValidator.isValid(itemsToUpdate)) {
									backlogItemRepository.save(itemsToUpdate);
									if(PropertyValidator.isValid(existingItem)) {
										existingItem = backlogItemRepository.findById(existingItem.getId());
									}
								}
							
								// One push per train, holding this item and the lists of children
								// and parents added or removed on that train.
								if(shouldSendPush) {
									String companyId = companyRepository.findByTenant(almAccount.getTenant()).getId();
									String pushString = AlmErrorUtils.buildAlmPushJsonForBacklogItemTFSWebhook(existingItem, currentItemUpdated, "TFSWebhookUpdate", childrenAdded, childrenRemoved, parentAdded, parentRemoved, gsonExclusive, null, releaseTrainId);
									if(pushString != null) {
										PushSender.sendPushMsg(companyId, pushString);
									}	
								}
							}
						}
					}
			}
		}
	 printLogs(webhookMappedData.getAlmAccountId(), executionLogs);
		
	}
	
	/**
	 * Writes the account id, if given, and the log lines joined by newlines to the wh_health
	 * logger at debug level. An empty collection writes an empty line.
	 */
	public void printLogs(String almId, Collection<String> logs) {
		if(almId != null) {
			LOGGER_WH_HEALTH.debug("webhoook log from alm : "+almId);
		}	
		LOGGER_WH_HEALTH.debug(String.join("\n", logs));
	}
	
	/**
	 * Finds the hierarchy level whose number equals the item's backlog level on this train. The
	 * item must have a train link for releaseTrainId; callers iterate the keys of its train map,
	 * so it does.
	 */
	private HierarchyLevel getHierarchyLevelForItem(List<HierarchyLevel> hierarchyLevels, BacklogItem item, String releaseTrainId) {

		BaseItemLink artRelation = item.getArtRelationMap().get(releaseTrainId);			
		HierarchyLevel level = hierarchyLevels.stream().filter(hlevel -> {
			return hlevel.getLevel() == artRelation.getBacklogLevel();
		}).findAny().orElse(null);
		
		return level;
	}
	
	/**
	 * Moves by position, not by level number: it finds the current level's index, then takes
	 * index+step. For levels [1,2,3], level 2 with step -1 gives level 1, and level 1 with step -1
	 * gives null. A level not in the list also gives null.
	 */
	private HierarchyLevel getNextLevel(List<HierarchyLevel> hierarchyLevels, HierarchyLevel currentLevel, int step) {
		
		int index = IntStream.range(0, hierarchyLevels.size())
			.filter(ind -> hierarchyLevels.get(ind).getLevel() == currentLevel.getLevel())
			.findAny()
			.orElse(-1);	 
			
		if(index>-1) {			
			int newIndex = index + step;
			// Both ends of the list give null, which is what stops the upward and downward walks.
			if(newIndex>-1 &&  newIndex<hierarchyLevels.size()) {
				return hierarchyLevels.get(newIndex);
			}
		}
		return null;
	}
	
	/**
	 * Matches by level number, not by list position, and gives null when no level has that number.
	 */
	private HierarchyLevel getLevelWithLevelIndex(List<HierarchyLevel> hierarchyLevels, int index) {
		
		return hierarchyLevels.stream().filter(lvl -> lvl.getLevel().intValue() == index).findAny().orElse(null);
	}
	
	/**
	 * Builds the lookup maps the mapping code needs: projects by TFS id and by name, and statuses
	 * keyed "projectId:itemType:title". For example, a status "Active" for type "Bug" in project
	 * p1 is stored under "p1:Bug:Active". It runs one status query per project.
	 */
	private HashMap<String, Object> getResyncMetaForAlmAccount(AlmAccount almAccount){
		
		List<TFSProject> tfsProjects = tfsProjectRepository.findByAlmId(almAccount.getId());					
		HashMap<String, Status> statusMapByItemTypeAndName = new HashMap<String, Status>();
		HashMap<String, TFSProject> projectMapById = new HashMap();
		HashMap<String, TFSProject> projectMapByName = new HashMap();
		
		for(TFSProject project : tfsProjects) {
			projectMapById.put(project.getTfsId(), project);
			projectMapByName.put(project.getName(), project);
			List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmId(project.getTfsId(),almAccount.getId());
			if(PropertyValidator.isValid(statuses)) {											
				for(Status status : statuses) {
					// This key format must match the one tfsItemFromRawJSON builds from the item's
					// project, type and state.
					String key = project.getTfsId()+":"+status.getItemType()+":"+status.getTitle();
					statusMapByItemTypeAndName.put(key, status);
				}
			}
		}
		HashMap<String, Object>  itemMeta = new HashMap<String, Object>();
		itemMeta.put("statusMap", statusMapByItemTypeAndName);
		itemMeta.put("projectMapById", projectMapById);
		itemMeta.put("projectMapByName", projectMapByName);
		return itemMeta;
	}
	
	/**
	 * Walks the hierarchy from the starting level. The first level syncs the given ids, then child
	 * levels follow downward from the ids each level found, then parent levels follow upward from
	 * the first level's parents. Per-level results go to levelsResult keyed by level number. Every
	 * changed item collects in itemsToSave, which is written at the end only when no level
	 * recorded error or vzError.
	 */
	private Map<String, Object>  fetchAndSyncTfsItems(List<String> tfsIds, TFSFilter tfsFilter, AlmAccount almAccount, Map<String, Object> otherParams, WorkSpace releaseTrain) {
	
		Map<String, Object> result = new HashMap<String, Object>();
		// The account used for the sync is returned under "alm"; resyncTfsItems removes it before
		// answering.
		result.put("alm", almAccount);
		
		List<HierarchyLevel> hierarchyLevels = null;
		
		try{
			hierarchyLevels = getHierarchyLevels(releaseTrain);
		}
		catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		String currentLevelStr = (String) otherParams.get("backlogLevel");		
		// otherParams must hold "backlogLevel" as a numeric string. A missing or non-numeric value
		// throws here before anything is fetched.
		int currentLevel = Integer.parseInt(currentLevelStr);
		HierarchyLevel currentHierarchyLevel = getLevelWithLevelIndex(hierarchyLevels, currentLevel);
		
		HashMap<String, Object> itemMeta = getResyncMetaForAlmAccount(almAccount);
		itemMeta.put("filter", tfsFilter);
		itemMeta.put("releaseTrainId", releaseTrain.getId());
		itemMeta.put("user", otherParams.get("user"));
		ArrayList<BacklogItem> itemsToSave = new ArrayList<BacklogItem>();

		// With no ids, nothing is fetched, there is no levelsResult and no error key, and the
		// result holds only "alm".
		if(PropertyValidator.isValid(tfsIds)){
			
			HashMap<String, Object> levelsResultMap = new HashMap<String, Object>();
			
			try{			
				HierarchyLevel parentHierarchyLevel = null; 
				HashMap<String, BacklogItem> parentLevelMap = null;
				boolean goUpward = true;
				
				// A BacklogItem given as "parent" becomes the parent of every id. The upward walk
				// is then off, since the parent is already known.
				if(otherParams.containsKey("parent")) {
					BacklogItem parentItem = (BacklogItem)otherParams.get("parent");
					parentLevelMap = new HashMap<>();
					for(String _id : tfsIds) {
						parentLevelMap.put(_id, parentItem);
					}
					// The parent is saved with the items because its child list changes as they
					// are linked.
					itemsToSave.add(parentItem);
					goUpward = false;
				}
				else {
					// Without a given parent, the level above is passed along so the first level
					// can collect its items' parents.
					parentHierarchyLevel = getNextLevel(hierarchyLevels, currentHierarchyLevel, -1);
				}
				// completeResync=true lets each level unlink stored children that TFS no longer
				// returns under their parent.
				itemMeta.put("completeResync", true);
				Map<String, Object> firstLevelResult = fetchAndSyncTfsItemForSingleLevel(tfsIds, currentHierarchyLevel, parentHierarchyLevel, parentLevelMap, null, true, goUpward, almAccount, itemsToSave, itemMeta);
				addLevelResultInMap(levelsResultMap, firstLevelResult, currentHierarchyLevel);
				ArrayList<String> nextDownLevelItems = (ArrayList) firstLevelResult.get("downItems");
				HashMap<String, BacklogItem> parentMapForNextDownLevel  = (HashMap) firstLevelResult.get("parentsForDownItems");
				
				// The downward walk starts at the level right below the starting level and stops
				// at the bottom level or when a level yields no further ids.
				HierarchyLevel nextHierarchyLevel = getNextLevel(hierarchyLevels, currentHierarchyLevel, 1);
		
				while(nextHierarchyLevel!=null && PropertyValidator.isValid(nextDownLevelItems)) {
					Map<String, Object> currentLevelResult = fetchAndSyncTfsItemForSingleLevel(nextDownLevelItems, nextHierarchyLevel, null, parentMapForNextDownLevel, null, true, false, almAccount, itemsToSave, itemMeta);
					nextDownLevelItems = (ArrayList) currentLevelResult.get("downItems");
					parentMapForNextDownLevel  = (HashMap) currentLevelResult.get("parentsForDownItems");
					
					addLevelResultInMap(levelsResultMap, currentLevelResult, nextHierarchyLevel);
					nextHierarchyLevel = getNextLevel(hierarchyLevels, nextHierarchyLevel, 1);
				}
																
				// The upward walk starts again from the first level's results, not from the last
				// level of the downward walk.
				ArrayList<String> nextUpperLevelItems = (ArrayList) firstLevelResult.get("upperItems");
				HashMap<String, ArrayList<BacklogItem>> childrenMapForNextUpperLevel = (HashMap) firstLevelResult.get("chilrenForUpperItems");
				
				// nextHierarchyLevel is the level to fetch, and parentHierarchyLevel is the one
				// above it, whose link types identify the next parents.
				nextHierarchyLevel = getNextLevel(hierarchyLevels, currentHierarchyLevel, -1);
				if(nextHierarchyLevel != null) {
					parentHierarchyLevel = getNextLevel(hierarchyLevels, nextHierarchyLevel, -1);
				}

				while(nextHierarchyLevel!=null && PropertyValidator.isValid(nextUpperLevelItems)) {
					Map<String, Object> currentLevelResult = fetchAndSyncTfsItemForSingleLevel(nextUpperLevelItems, nextHierarchyLevel, parentHierarchyLevel, null, childrenMapForNextUpperLevel,  false, true, almAccount, itemsToSave, itemMeta);
					addLevelResultInMap(levelsResultMap, currentLevelResult, nextHierarchyLevel);					
					nextUpperLevelItems = (ArrayList) currentLevelResult.get("upperItems");
					childrenMapForNextUpperLevel  = (HashMap) currentLevelResult.get("chilrenForUpperItems");
					
					nextHierarchyLevel =  getNextLevel(hierarchyLevels, nextHierarchyLevel,  -1);
					if(nextHierarchyLevel != null) {
						parentHierarchyLevel = getNextLevel(hierarchyLevels, nextHierarchyLevel, -1);
					}
				}				
			}			
			catch(Exception e){
				LOGGER.error(StringUtils.getTraceString(e));
				throw e;
			}	
			
			result.put("levelsResult", levelsResultMap);
			
			// Any level with error or vzError blocks the item save below. Dependency records, the
			// train's ignore map and Misc archiving are written during the level calls themselves
			// and are not held back by this flag.
			Boolean isThereAnyError = false;
			for(String key : levelsResultMap.keySet()){
				Map<String, Object> levelResultMap = (Map<String, Object>) levelsResultMap.get(key);
				if(levelResultMap.containsKey("error") || levelResultMap.containsKey("vzError")){
					LOGGER.info("------------------------------------------");
					LOGGER.info("        ERROR FOUND IN LEVELS");	
					isThereAnyError = true;
					break;
				}				
			}	
			
			result.put("error", isThereAnyError);
		}
			
		LOGGER.info("------------------------------------------");
		LOGGER.info("        PROCESSING COMPLETED");
		
		try{
			boolean error =  false;
			if(result.containsKey("error")) {
				error = (boolean)result.get("error");
			}
			// Items are saved once as collected, so every new item has a stored document before
			// duplicates by TFS id are resolved below.
			if(!error && PropertyValidator.isValid(itemsToSave)){
				LOGGER.info("------------------------------------------");
				LOGGER.info("        BEFORE SAVING ITEMS");
				backlogItemRepository.save(itemsToSave);
				ArrayList<BacklogItem> actualItemsToSave = new ArrayList<BacklogItem>();
				ArrayList<BacklogItem> actualItemsToDelete = new ArrayList<BacklogItem>();
				HashMap<String, BacklogItem> dulicationCheckMap = new HashMap<>();
				// The first entry per TFS id is kept. Later entries with the same TFS id are
				// deleted, unless they are the kept item itself.
				for(BacklogItem item : itemsToSave) {
					// For example, [A (id1, TFS 5), B (id2, TFS 5), A again] keeps A, deletes B,
					// and skips the second A because it has the same id.
					if(!dulicationCheckMap.containsKey(item.getAlmItemId())) {
						dulicationCheckMap.put(item.getAlmItemId(), item);
						actualItemsToSave.add(item);
					}
					else if(!dulicationCheckMap.get(item.getAlmItemId()).getId().equals(item.getId())) {
						actualItemsToDelete.add(item);
					}
				}
				if(PropertyValidator.isValid(actualItemsToSave)) {
					backlogItemRepository.save(actualItemsToSave);
				}
				if(PropertyValidator.isValid(actualItemsToDelete)) {
					backlogItemRepository.delete(actualItemsToDelete);
				}
				LOGGER.info("        AFTER SAVING ITEMS");
				// Boards are attached only to the kept items. A null tenant makes addBoardsInItems
				// use the user context's company.
				addBoardsInItems(releaseTrain.getId(), actualItemsToSave, almAccount, null);
				customRepositoryImpl.bulkLogs(actualItemsToSave, almAccount.getTenant());
			}
			return result;
		}
		catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}	
	}
	
	/**
	 * Syncs one hierarchy level. It fetches itemIds from TFS in batches of 100, maps each returned
	 * item of a type this level accepts, puts it on the train, and links it to parents from
	 * uperLevelParentMap and children from lowerLevelChildrenMap. With goDownward or goUpward it
	 * also collects the next level's ids from relations. It reconciles dependency records and
	 * unlinks stale children. Changed items are appended to itemsToSave, not saved. The result
	 * holds itemsAdded, itemsUpdated, downItems, parentsForDownItems, upperItems,
	 * chilrenForUpperItems, and error or vzError.
	 */
	private Map<String, Object> fetchAndSyncTfsItemForSingleLevel(List<String> itemIds, HierarchyLevel currentHierarchyLevel, HierarchyLevel parentHierarchyLevel,  HashMap<String, BacklogItem> uperLevelParentMap, HashMap<String, ArrayList<BacklogItem>> lowerLevelChildrenMap, boolean goDownward, boolean goUpward, AlmAccount almAccount, ArrayList<BacklogItem> itemsToSave, HashMap<String, Object> itemMeta){
		
		User user = null;
		boolean noContext = true;
		
		if(itemMeta.containsKey("user")) {
			user = (User) itemMeta.get("user");
		}
		
		// The user from itemMeta wins over the context user. noContext is true when there is no
		// user context, as in webhooks, and it switches key generation and the tenant source below
		// to the account's tenant.
		if(PropertyValidator.isValid(UserContextUtil.getUserContext())) {			
			if(user==null)
				user = UserContextUtil.getUserContext().getLoggedInUser();
			noContext = false;
		}
		
		// A missing completeResync flag counts as true.
		boolean completeResync = true;
		if(itemMeta.containsKey("completeResync")) {
			completeResync = (boolean)itemMeta.get("completeResync");
		}
		
		// Stored items for these ids in this account, keyed by TFS id, decide whether each fetched
		// item is updated or created.
		List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(itemIds, almAccount.getId());
		HashMap<String, BacklogItem>  existingItemsMap = new HashMap<String, BacklogItem>();
		if(PropertyValidator.isValid(existingItems)){
			existingItems.forEach(item -> {	
				existingItemsMap.put(item.getAlmItemId(), item);
			});
		}

	    AlmHierarchyLevelMapping currentHierarchyLevelMapping = null;
		AlmHierarchyLevelMapping parentHierarchyLevelMapping = null;
		
		// The mapping for this account is chosen by account id ignoring case. Without one, no
		// fetched item fits this level and all are skipped.
		if(currentHierarchyLevel != null && currentHierarchyLevel.getAlmHierarchyLevelMappings() != null) {
			currentHierarchyLevelMapping = currentHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(_mapping ->{
				return  _mapping.getAlmAccountId().equalsIgnoreCase(almAccount.getId());
			}).findAny().orElse(null);
		}
		if(parentHierarchyLevel != null && parentHierarchyLevel.getAlmHierarchyLevelMappings() != null) {
			parentHierarchyLevelMapping = parentHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(_mapping ->{
				return  _mapping.getAlmAccountId().equalsIgnoreCase(almAccount.getId());
			}).findAny().orElse(null);
		}
		
		HashMap<String, Status> statusMapByItemTypeAndName = (HashMap)itemMeta.get("statusMap");
		HashMap<String, TFSProject> projectMapById = (HashMap)itemMeta.get("projectMapById");
		HashMap<String, TFSProject> projectMapByName = (HashMap)itemMeta.get("projectMapByName");
		String releaseTrainId = (String)itemMeta.get("releaseTrainId");
		// itemMeta may carry the train; otherwise it is loaded. When ids are added to the ignore
		// map, this object is saved.
		WorkSpace releaseTrain = (WorkSpace)itemMeta.get("releaseTrain");
		if(releaseTrain==null) {
			releaseTrain = workSpaceRepository.findOne(releaseTrainId);		
		}
		releaseTrain.getIgnoreItemsInResync();

		TFSFilter tfsFilter = (TFSFilter)itemMeta.get("filter");

		ArrayList<BacklogItem> newAddedItems = new ArrayList<BacklogItem>();
		ArrayList<BacklogItem> existingUpdatedItems = new ArrayList<BacklogItem>();
		ArrayList<String> nextDownLevelItems = new ArrayList<String>();
		HashMap<String, BacklogItem> parentMapForNextDownLevel = new HashMap<String, BacklogItem>();
		ArrayList<String> nextUpLevelItems = new ArrayList<String>();
		HashMap<String, ArrayList<BacklogItem>> childMapForNextUpLevel = new HashMap<String, ArrayList<BacklogItem>>();
				
		Map<String, Object> result = new HashMap<String,Object>();
		
		HashMap<String, BacklogItem> existingChildIdsMapToRemoveUnlinkedChild = new HashMap<>();
		HashMap<String, String> itemTfsItdsToCheckLinks = new HashMap<>();
				
		// With parents given and completeResync on, every child currently linked under those
		// parents on this train becomes a candidate for unlinking. Each child that this fetch
		// returns again is taken off the list, and the rest are unlinked afterwards. For example,
		// parent P stores children C1 and C2, but TFS now returns only C1 under P, so C2 loses its
		// parent link on this train and P drops C2.
		if(PropertyValidator.isValid(uperLevelParentMap)) {
			Set<String> keys = uperLevelParentMap.keySet();
			
			ArrayList<ObjectId> existingParentIds = new ArrayList<ObjectId>();
			
			for(String key : keys) {
				BacklogItem item = uperLevelParentMap.get(key);
				existingParentIds.add(new ObjectId(item.getId()));
			}
			
			if(PropertyValidator.isValid(existingParentIds)) {
				
				Query query = new Query();
				query.with(new Sort(Sort.Direction.ASC, "sequence"));
				// Parent links store the parent id as an ObjectId, so the ids are converted before
				// the "in" query on this train's parent list.
				query.addCriteria(Criteria.where("parentRelationMap."+releaseTrainId+".backlogItemId").in(existingParentIds));
				String tenant = "";
				if(noContext == false && UserContextUtil.getUserContext()!=null && UserContextUtil.getUserContext().getCurrentCompany()!=null) {
					tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				}
				else {
					tenant = almAccount.getTenant();
				}
				query.addCriteria(Criteria.where("tenant").is(tenant));				
				List<BacklogItem> existingChildren = mongoTemplate.find(query, BacklogItem.class);
			
				// When not doing a complete resync, no candidates are collected and no child is
				// unlinked.
				if(completeResync && PropertyValidator.isValid(existingChildren)) {				
					for(BacklogItem child : existingChildren) {
						existingChildIdsMapToRemoveUnlinkedChild.put(child.getId(), child);
						if(PropertyValidator.isValid(child.getAlmItemId())) {
							itemTfsItdsToCheckLinks.put(child.getAlmItemId(), child.getAlmItemId());
						}
					}
				}				
			}						
		}
		
		boolean removeMiscStatusItems = false;
		if(almAccount.getExcludeMiscStatuses()!=null) {
			removeMiscStatusItems = (boolean)almAccount.getExcludeMiscStatuses();
		}
		ArrayList<BacklogItem> miscStatusItemsToRemove = new ArrayList<>();
		
		// The passed account may be a partial copy without dependency link types, so a fresh copy
		// is read by id for those and for tenant fallbacks.
		AlmAccount saveAlmAccount = almAccountRepository.findById(almAccount.getId());
		
		ArrayList<HashMap<String, String>> almLinksForward = new ArrayList<HashMap<String, String>>();
		ArrayList<String> forwardLinksSourceTfsIds = new ArrayList<>();
		ArrayList<String> forwardLinksTargetTfsIds = new ArrayList<>();
		ArrayList<String> forwardMissingTfsIds = new ArrayList<>();

		ArrayList<HashMap<String, String>> almLinksReverse = new ArrayList<HashMap<String, String>>();
		ArrayList<String> reverseLinksSourceTfsIds = new ArrayList<>();
		ArrayList<String> reverseLinksTargetTfsIds = new ArrayList<>();
		ArrayList<String> reverseMissingTfsIds = new ArrayList<>();
		HashMap<String, BacklogItem> backlogItemByTfsIdMap = new HashMap<String,BacklogItem>();
		
		try {

			// Guava's partition splits the ids into batches of 100, so 250 ids make three requests
			// of 100, 100 and 50.
			List<List<String>> subSetsItemIds = Lists.partition(new ArrayList<>(itemIds), 100);
			
			for(List<String> subSetItemIds :  subSetsItemIds) {
				
				JSONArray itemIDsArray = new JSONArray();
				HashMap<String, String> addTfsItemIdsToIgnoreListMap = new HashMap<>();
				
				subSetItemIds.stream().forEach(_id -> {
					addTfsItemIdsToIgnoreListMap.put(_id, _id);
					itemIDsArray.put(_id);
				});
				
				// Requests all fields and relations for the batch. With errorPolicy "omit", the
				// code below reads a null entry at position i as the i-th requested id, so the
				// answer must keep request order.
				JSONObject requetBody = new JSONObject();
				requetBody.put("fields", new JSONArray());
				requetBody.put("errorPolicy", "omit");
				requetBody.put("$expand", "all");
				requetBody.put("ids", itemIDsArray);
					
				// A BradevanJiraException from this call leaves the batch loop and is reported as
				// vzError; later batches are not fetched.
				TFSResponse respons =  tfsUtils.getBatchItems(requetBody, almAccount);				
				try {
					
					if(PropertyValidator.isValid(almAccount) && almAccount.isDebug()) {
						LOGGER.debug("------------------------ RESYNC ITEM RESPONSE FROM ADO ----------------------");
						LOGGER.debug(respons.getContent());
					}
											
					JSONObject dataObjects = new JSONObject(respons.getContent());
					JSONArray itemsDataArray = dataObjects.getJSONArray("value");
					
					for(int i=0; i<itemsDataArray.length();i++){
						
						Object itemObject = itemsDataArray.get(i);
						// A null entry is an id TFS did not return. A stored item for it keeps its
						// link to the given parent and is taken off the unlink candidates, and the
						// id stays in the ignore list written after the batch.
						if(itemObject == JSONObject.NULL) {
							String tfsId = subSetItemIds.get(i);
							if(PropertyValidator.isValid(tfsId)){
								BacklogItem item = null;
								if(existingItemsMap.containsKey(tfsId)) {
									item = existingItemsMap.get(tfsId);
								}
								if(PropertyValidator.isValid(item)) {
									// The parent's child link is added only if it is missing, so
									// repeated syncs do not duplicate it.
									if(PropertyValidator.isValid(uperLevelParentMap) && uperLevelParentMap.containsKey(tfsId)) {
										BacklogItem parentItem = uperLevelParentMap.get(tfsId);
										BaseItemLink existingLink = findBaseItemLink(parentItem, releaseTrainId, EnumKendis.ART_CHILD_LINK.getCode(), item.getId());
										if(existingLink == null) {
											parentItem.linkToChild(releaseTrainId, item.getId());											
										}
									}
									if(existingChildIdsMapToRemoveUnlinkedChild.containsKey(item.getId())) {
										existingChildIdsMapToRemoveUnlinkedChild.remove(item.getId());
									}
								}
							}
						}
						else {
							
							JSONObject itemDataObject = (JSONObject)itemObject;
										
							JSONObject itemTfsFields =itemDataObject.getJSONObject("fields");
							String itemId = itemDataObject.optString("id");
							
							// Ids that TFS did return are removed from the ignore candidates.
							if(addTfsItemIdsToIgnoreListMap.containsKey(itemId)) {
								addTfsItemIdsToIgnoreListMap.remove(itemId);
							}
							String itemType = itemTfsFields.getString("System.WorkItemType");
							
							TFSWorkItemType workItemType = null;
							if(PropertyValidator.isValid(currentHierarchyLevelMapping)) {
								workItemType = currentHierarchyLevelMapping.getTfsWorkItemTypes().stream().filter(wit -> wit.getName().equals(itemType)).findAny().orElse(null);
							}
							
							// An item whose type this level does not accept is skipped entirely:
							// not saved, not traversed, and, if stored, not taken off the unlink
							// candidates, so it loses its parent link on this train.
							if(!PropertyValidator.isValid(workItemType)) {
								continue;
							}
										
							BacklogItem item = null;
							boolean isNewItem = false;
										
							if(existingItemsMap.containsKey(itemId)){
								item = existingItemsMap.get(itemId);
								existingUpdatedItems.add(item);
								// Reaching an item on the way down clears its dirty flag. A new
								// item found only on the way up is marked dirty instead.
								if(goDownward) {
									item.setDirty(false);
								}
								boolean isUpperLevelParentFound = false;
								if(PropertyValidator.isValid(lowerLevelChildrenMap)) {
									ArrayList<BacklogItem> children = lowerLevelChildrenMap.get(itemId);
									if(PropertyValidator.isValid(children)) {
										isUpperLevelParentFound = true;
									}
								}
								
								// A stored item that was not reached from a child below has its
								// parent and child lists for this train reset, and they are
								// rebuilt from this fetch's links. When reached from below, the
								// lists are kept so that links to other children survive.
								if(isUpperLevelParentFound == false) {
									item.getParentRelationMap().put(releaseTrainId, new ArrayList<BaseItemLink>());
									item.getChildRelationMap().put(releaseTrainId, new ArrayList<BaseItemLink>());										
								}
								// Seen again under its parent, so the item is no longer an unlink
								// candidate.
								if(existingChildIdsMapToRemoveUnlinkedChild.containsKey(item.getId())) {
									existingChildIdsMapToRemoveUnlinkedChild.remove(item.getId());
								}
								// A successful fetch clears sync error markers left by an earlier
								// failed push.
								if(PropertyValidator.isValid(item.getFields())) {
									if(item.getFields().containsKey("AlmSyncError")) {
										item.getFields().remove("AlmSyncError");
									}
									if(item.getFields().containsKey("AlmErrorMesaage")) {
										item.getFields().remove("AlmErrorMesaage");
									}										
								}
							}
							else{
								// A new item is counted in itemsAdded before the project and Misc
								// checks, so it is reported even when one of them skips it.
								isNewItem = true;
								item = new BacklogItem(ObjectId.get().toString(), user);	
								newAddedItems.add(item);
								if(goUpward && !goDownward) {
									item.setDirty(true);	
								}
								// Without a user context, the key is generated against the
								// account's tenant.
								if(noContext) {
									item.setKendisKey(customRepositoryImpl.generateKey("K", almAccount.getTenant()));
								}
								else {
									item.setKendisKey(customRepositoryImpl.generateKey("K"));
								}
							}
							item.setFetchedBy(user);
							
							// The mapping works on the item in place. An unknown project gives an
							// empty result, so both values read below are null and the item is
							// skipped.
							Map<String, Object> tfsItemInfo =  tfsItemFromRawJSON(item, itemDataObject, itemTfsFields, projectMapById, projectMapByName, statusMapByItemTypeAndName, currentHierarchyLevelMapping); 
							TFSProject tfsProject = (TFSProject)tfsItemInfo.get("tfsProject");
							item = (BacklogItem)tfsItemInfo.get("backlogItem");
							
							if(tfsProject == null) {
								continue;
							}

							// A Misc item is not saved. A stored one is collected to be archived
							// below, while a new one is simply dropped.
							if(removeMiscStatusItems) {
								String statusCategory = KendisUtils.getItemsLocalisedStatusCategory(item, releaseTrainId);
								if(PropertyValidator.isValid(statusCategory) && statusCategory.equals("Misc")) {
									if(!isNewItem) {
										miscStatusItemsToRemove.add(item);
									}
									continue;
								}
							}
													
							// Items synced in this call, keyed by TFS id.
							// handleCreationAndDeletionOfTfsDependencies uses them as the
							// in-memory sides of dependency records, and they are saved with
							// itemsToSave.
							backlogItemByTfsIdMap.put(item.getAlmItemId(), item);
							item.setAlmAccountId(almAccount.getId());
							if(item.getFilterIds()==null) {
								item.setFilterIds(new HashSet<String>());
							}

							BaseItemLink releaseLink = null; 
							
							HashMap<String, BaseItemLink> parentLinksMap = new HashMap<>();
							HashMap<String, BaseItemLink> childLinksMap = new HashMap<>();
										
							if(item.getRelations()==null) {
								item.setRelations(new ArrayList<>());								
							}
							
							// The item's current links on this train are indexed by linked item id
							// so that the linking below does not add duplicates.
							releaseLink = item.getArtRelationMap().get(releaseTrainId);								
							if(PropertyValidator.isValid(item.getParentRelationMap().get(releaseTrainId))) {
								for(BaseItemLink itemLink : item.getParentRelationMap().get(releaseTrainId)) {
									parentLinksMap.put(itemLink.getBacklogItemId().toString(), itemLink);
								}
							}
							
							if(PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
								for(BaseItemLink itemLink : item.getChildRelationMap().get(releaseTrainId)) {
									childLinksMap.put(itemLink.getBacklogItemId().toString(), itemLink);
								}
							}
							
							// Items brought in by a filter carry its id, which deleteFilters later
							// uses to decide whether they leave the train.
							if(PropertyValidator.isValid(tfsFilter)) {
								if(!item.getFilterIds().contains(tfsFilter.getTfsId())) {
									item.getFilterIds().add(tfsFilter.getTfsId());
								}
							}
							
							// Added before linking, because the link calls below change this same
							// object.
							itemsToSave.add(item);
							// An item not yet on this train joins it at this level;
							// currentHierarchyLevel must be non-null on this path.
							if(releaseLink==null && releaseTrainId!=null) {
								item.linkToRTE(releaseTrainId, currentHierarchyLevel.getLevel());
							}

							// Links to the parent are added on both sides, each only if missing.
							// For a stored item whose lists were reset above, parentLinksMap is
							// empty, so its parent link is always added back.
							if(PropertyValidator.isValid(uperLevelParentMap) && uperLevelParentMap.containsKey(itemId)) {
								BacklogItem parentItem = uperLevelParentMap.get(itemId);
								BaseItemLink existingLink = findBaseItemLink(parentItem, releaseTrainId, EnumKendis.ART_CHILD_LINK.getCode(), item.getId());
								if(existingLink == null) {
									parentItem.linkToChild(releaseTrainId, item.getId());											
								}
								// parentLinksMap is keyed by the linked item's id, and the
								// parent's id is what is looked up.
								existingLink = parentLinksMap.get(parentItem.getId());
								if(existingLink == null) {									
									item.linkToParent(releaseTrainId, parentItem.getId());
								}
							}
							// Children known from the level below are linked to this item on both
							// sides, each only if missing.
							if(PropertyValidator.isValid(lowerLevelChildrenMap) && lowerLevelChildrenMap.containsKey(itemId)) {
								ArrayList<BacklogItem> children = lowerLevelChildrenMap.get(itemId);							
								if(PropertyValidator.isValid(children)) {
									for(BacklogItem child : children) {
										BaseItemLink existingLink = findBaseItemLink(child, releaseTrainId, EnumKendis.ART_PARENT_LINK.getCode(), item.getId());
										if(existingLink == null) {
											child.linkToParent(releaseTrainId, item.getId());											
										}
										existingLink = childLinksMap.get(child.getId());
										if(existingLink == null) {
											item.linkToChild(releaseTrainId, child.getId());
										}
									}
								}
							}								
							
							if(!itemDataObject.isNull("relations")) {								
								JSONArray relationsArray = itemDataObject.getJSONArray("relations");
										
								if(PropertyValidator.isValid(relationsArray)) {
											
									for(int j=0; j<relationsArray.length(); j++){
										
										JSONObject relationObject = relationsArray.getJSONObject(j);									
								        String relationType= relationObject.getString("rel");
										String relationURL= relationObject.getString("url");
										// Downward: a relation matching this level's link types
										// names a child, which is queued for the next level with
										// this item as its parent.
										if(goDownward) {
											TFSItemLinkType itemLinkType = null;
											if(PropertyValidator.isValid(currentHierarchyLevelMapping)) {
												itemLinkType = currentHierarchyLevelMapping.getTfsItemLinkTypes().stream().filter(ilt-> ilt.getReferenceName().equals(relationType)).findAny().orElse(null);
											}											
											if(PropertyValidator.isValid(itemLinkType)) {
												String childId =  relationURL.substring(relationURL.lastIndexOf("/")+1);
												nextDownLevelItems.add(childId);
												parentMapForNextDownLevel.put(childId, item);
											}
										}
										// Upward: a relation whose Forward/Reverse swap matches
										// the parent level's link types names a parent. This item
										// is added to that parent's child list for the next level.
										if(goUpward && PropertyValidator.isValid(parentHierarchyLevelMapping)) {												
											String reverseRelation = reverseTFSRelation(relationType);
											TFSItemLinkType itemLinkType = parentHierarchyLevelMapping.getTfsItemLinkTypes().stream().filter(ilt-> ilt.getReferenceName().equals(reverseRelation)).findAny().orElse(null);
											if(PropertyValidator.isValid(itemLinkType)) {												
												String parentId =  relationURL.substring(relationURL.lastIndexOf("/")+1);
												nextUpLevelItems.add(parentId);

												ArrayList<BacklogItem> children = childMapForNextUpLevel.get(parentId);
												if(children == null) {
													children = new ArrayList<BacklogItem>();
													childMapForNextUpLevel.put(parentId, children);
												}												
												children.add(item);
											}
										}
										
								        // A relation of one of the account's dependency link types
								        // becomes a forward or reverse dependency entry, the same
								        // way as in the webhook path.
								        if( PropertyValidator.isValid(saveAlmAccount.getDependencyLinkTypes()) && saveAlmAccount.getDependencyLinkTypes().contains(relationType)) {    
								        	
								        	String linkType = relationType;
								        	boolean isItemSource = true;
								        	
								        	 String otherItemTfsId =  relationURL.substring(relationURL.lastIndexOf("/")+1);
								        	 // The link URL is rewritten from the API path to the
								        	 // edit-page path of the other item.
								        	 String otherItemURL = relationURL.replace("_apis/wit/workItems", "_workitems/edit");								        	
								        	
								        	// A "Reverse" rel makes the other item the source and
								        	// is stored in its Forward form, so a link is always
								        	// recorded in one direction.
								        	if(relationType.contains("Reverse")) {
								        		linkType = reverseTFSRelation(relationType);
								        		isItemSource = false;
								        	}
								        	 HashMap<String, String> dependencyMap = new HashMap<>();
								        	 if(isItemSource) {
								        		 dependencyMap.put("sItemId", item.getId());
								        		 dependencyMap.put("sItemTfsId", item.getAlmItemId());
								        		 dependencyMap.put("sItemUrl", item.getUrl());
								        		 forwardLinksSourceTfsIds.add(item.getAlmItemId());
								        		 forwardLinksTargetTfsIds.add(otherItemTfsId);										        		 
								        		 dependencyMap.put("tItemTfsId", otherItemTfsId);
								        		 dependencyMap.put("tItemUrl", otherItemURL);
								        		 forwardMissingTfsIds.add(otherItemTfsId);
								        		 almLinksForward.add(dependencyMap);
								        	 }
								        	 else {
								        		 dependencyMap.put("tItemId", item.getId());
								        		 dependencyMap.put("tItemTfsId", item.getAlmItemId());
								        		 dependencyMap.put("tItemUrl", item.getUrl());
								        		 reverseLinksTargetTfsIds.add(item.getAlmItemId());
								        		 reverseLinksSourceTfsIds.add(otherItemTfsId);
								        		 dependencyMap.put("sItemTfsId", otherItemTfsId);
								        		 dependencyMap.put("sItemUrl", otherItemURL);
								        		 reverseMissingTfsIds.add(otherItemTfsId);
								        		 almLinksReverse.add(dependencyMap);
								        	 }
								        	 dependencyMap.put("type", linkType);
								        }
									}	
								}
							}						
						}
					}
										
					// Ids TFS did not return are written as the train's ignore map. The map is
					// replaced with this batch's ids and the train is saved.
					if(!addTfsItemIdsToIgnoreListMap.isEmpty()) {
						releaseTrain.setIgnoreItemsInResync(new HashMap<>());
						for(String key : addTfsItemIdsToIgnoreListMap.keySet()) {
							releaseTrain.getIgnoreItemsInResync().put(key, key);
						}
						workSpaceRepository.save(releaseTrain);
					}
				}
				catch(Exception e){						
					// A failure while reading a batch is recorded as error, holding the exception
					// object, and the next batch is still tried.
					LOGGER.error(StringUtils.getTraceString(e));
					result.put("error", e);
				}
			}
		}
		catch(BradevanJiraException e) {
			// BradevanJiraException is reported as vzError with its message, and other failures as
			// error. Either one keeps fetchAndSyncTfsItems from saving.
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("vzError", e.getMessage());
		}
		catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("error", e.getMessage());
		}
		
		// Children that stayed candidates lose their parent list on this train. Parents from
		// uperLevelParentMap drop them from their child lists and are queued for saving if
		// something was removed.
		if(PropertyValidator.isValid(existingChildIdsMapToRemoveUnlinkedChild)) {
			
			HashMap<String, BacklogItem> parentsByKendisId = new HashMap<>();
			if(PropertyValidator.isValid(uperLevelParentMap)) {
				for(BacklogItem parent : uperLevelParentMap.values()) {
					parentsByKendisId.put(parent.getId(), parent);
				}
			}
			
			Set<String> keys = existingChildIdsMapToRemoveUnlinkedChild.keySet();
			for(String key : keys) {
				
				BacklogItem item = existingChildIdsMapToRemoveUnlinkedChild.get(key);
				
				// Only parents given to this call are looked up. Parent links to other items are
				// cleared from the child's list without changing those items.
				List<BaseItemLink> parentLinks = item.getParentRelationMap().get(releaseTrainId);
				if(PropertyValidator.isValid(parentLinks)) {
					for(BaseItemLink parentLink : parentLinks) {
						if(parentLink.getBacklogItemId() == null) {
							continue;
						}
						BacklogItem parent = parentsByKendisId.get(parentLink.getBacklogItemId().toString());
						if(parent != null){
					    	boolean removed = parent.removeChildLink(releaseTrainId, item.getId());
							if(removed  && itemsToSave.contains(parent) == false) {
								itemsToSave.add(parent);
							}
						}						
					}
				}
				// The child stays on the train with an empty parent list and is saved with the
				// rest.
				item.getParentRelationMap().put(releaseTrainId, new ArrayList<BaseItemLink>());
				itemsToSave.add(item);
			}
		}
		
		// Misc items are archived right away, independent of the final save in
		// fetchAndSyncTfsItems. Failures are logged.
		if(PropertyValidator.isValid(miscStatusItemsToRemove)) {
			try{
				deleteBacklogItems(miscStatusItemsToRemove, false);
			}
			catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}
		
		// Dependency records are checked for the unlink candidates when there are any, otherwise
		// for the items synced now.
		if(itemTfsItdsToCheckLinks.isEmpty()) {
			for(String tfsId : backlogItemByTfsIdMap.keySet()){
				itemTfsItdsToCheckLinks.put(tfsId, tfsId);
			}
		}
		// Loads this account's stored records touching those TFS ids on either side. Each is keyed
		// source id, then target id, then type. The call below removes every key still present in
		// TFS, and the rest are deleted, so a record whose relation no longer appears disappears.
		Query query0 = new Query();		
		query0.addCriteria(Criteria.where("almId").is(saveAlmAccount.getId()));	
		Criteria criteria = new Criteria();
		criteria.orOperator(
				Criteria.where("sourceTFSItem.tfsId").in(itemTfsItdsToCheckLinks.keySet()), 
				Criteria.where("targetTFSItem.tfsId").in(itemTfsItdsToCheckLinks.keySet())
		);
		query0.addCriteria(criteria);
		query0.addCriteria(Criteria.where("isOrg").is(true));		
		
		// The isOrg flag selects records created by this sync. Records without it are never
		// deleted here.
		List<ItemJiraDependency> existingLinks = mongoTemplate.find(query0, ItemJiraDependency.class);
		HashMap<String, ItemJiraDependency> existingLinksToDelete = new HashMap<>();
		if(PropertyValidator.isValid(existingLinks)) {
			for(ItemJiraDependency link : existingLinks) {
				String key = "";
				if(PropertyValidator.isValid(link.getSourceTFSItem())) {
					key = key + link.getSourceTFSItem().getTfsId();
				}										
				if(PropertyValidator.isValid(link.getTargetTFSItem())) {
					key = key + link.getTargetTFSItem().getTfsId();
				}
				if(PropertyValidator.isValid(link.getTfsLinkType())) {
					key = key + link.getTfsLinkType();
				}
				existingLinksToDelete.put(key, link);
			}
		}
		
		// Runs even when a batch failed, so dependency records reflect whatever was read.
		handleCreationAndDeletionOfTfsDependencies(almLinksForward, forwardLinksSourceTfsIds, forwardLinksTargetTfsIds, forwardMissingTfsIds, almLinksReverse, reverseLinksSourceTfsIds, reverseLinksTargetTfsIds, reverseMissingTfsIds, saveAlmAccount, backlogItemByTfsIdMap, existingLinksToDelete);
		
		// These lists drive the next level: downItems with their parents for the downward walk,
		// upperItems with their children for the upward walk.
		result.put("itemsAdded", newAddedItems);
		result.put("itemsUpdated", existingUpdatedItems);
		result.put("downItems", nextDownLevelItems);		
		result.put("parentsForDownItems", parentMapForNextDownLevel);		
		result.put("upperItems", nextUpLevelItems);		
		result.put("chilrenForUpperItems", childMapForNextUpLevel);
		return result;
	}
	
	/**
	 * Clears deleted items from dependency records. A record left with neither side is archived
	 * and saved, not removed. The tenant is the user context's current company's, or, without one
	 * as on webhooks, the first item's.
	 */
	@Override
	public void handleDependenciesOnDeleteItems(List<BacklogItem> itemsToDelete) throws Exception {
		
		LOGGER.debug("Inside handle dependencies on delete items");
	
		ArrayList<String> itemIDs = new ArrayList<String>();
		HashMap<String, String> deleteItemsMap = new HashMap<>();
		
		for(BacklogItem item : itemsToDelete) {
			itemIDs.add(item.getId());
			deleteItemsMap.put(item.getId(), item.getId());
		}
	
		// With a user context, the records are searched in the current company's tenant.
		String tenant;
		if(PropertyValidator.isValid(UserContextUtil.getUserContext()) && PropertyValidator.isValid(UserContextUtil.getUserContext().getCurrentCompany())) {
			tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		}
		else {
			// Without a user context, the first item's tenant is used, so itemsToDelete must then
			// hold at least one item.
			tenant = itemsToDelete.get(0).getTenant();
		}
		Query query1 = new Query();
		query1.addCriteria(Criteria.where("tenant").is(tenant));
		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("sourceBacklogItemId").in(itemIDs), Criteria.where("targetBacklogItemId").in(itemIDs));		
		query1.addCriteria(criteria);			
		List<ItemJiraDependency> links = mongoTemplate.find(query1, ItemJiraDependency.class);
		
		ArrayList<ItemJiraDependency> linksToSave = new ArrayList<>();
		ArrayList<ItemJiraDependency> linksToDelete = new ArrayList<>();
		if(PropertyValidator.isValid(links)) {
			for(ItemJiraDependency link : links) {
				
				// A side that points at a deleted item is cleared, while the other side is kept.
				if(deleteItemsMap.containsKey(link.getSourceBacklogItemId())) {
					link.setSourceBacklogItemId(null);
				}
				if(deleteItemsMap.containsKey(link.getTargetBacklogItemId())) {
					link.setTargetBacklogItemId(null);
				}
				
				// A record with neither side left is archived and saved, not removed.
				if(link.getSourceBacklogItemId() == null && link.getTargetBacklogItemId() == null) {
					link.setArchive(true);
					linksToDelete.add(link);
				}
				else {
					linksToSave.add(link);			
				}
			}
		}
		if(PropertyValidator.isValid(linksToSave)) {
			itemJiraDependencyRepository.save(linksToSave);
		}
		
		if(PropertyValidator.isValid(linksToDelete)) {
			itemJiraDependencyRepository.save(linksToDelete);
		}
	}
	
	/**
	 * Creates or updates dependency records from the collected relations and deletes stale ones.
	 * Forward entries have an item synced now as source, and reverse entries have it as target.
	 * Each entry's key, source TFS id then target TFS id then type, reuses a stored record or
	 * makes a new one, and is taken out of existingLinksToDelete. The synced side gets the record
	 * id in memory, left for the caller to save, while the stored other side is read with a field
	 * projection and bulk-updated. Records left in existingLinksToDelete are deleted after their
	 * ids are removed from the items that list them.
	 */
	private void handleCreationAndDeletionOfTfsDependencies(ArrayList<HashMap<String, String>> almLinksForward, ArrayList<String> forwardLinksSourceTfsIds, ArrayList<String> forwardLinksTargetTfsIds, ArrayList<String> forwardMissingTfsIds, ArrayList<HashMap<String, String>> almLinksReverse, ArrayList<String> reverseLinksSourceTfsIds, ArrayList<String> reverseLinksTargetTfsIds, ArrayList<String> reverseMissingTfsIds, AlmAccount saveAlmAccount, HashMap<String, BacklogItem> backlogItemByTfsIdMap, HashMap<String,ItemJiraDependency> existingLinksToDelete) {
		
		// Shared by both passes, so a record created in the forward pass is found again if the
		// reverse pass builds the same key.
		HashMap<String, ItemJiraDependency> existingLinks = new HashMap<>();
		String tenant;
		if( PropertyValidator.isValid(UserContextUtil.getUserContext()) &&  PropertyValidator.isValid(UserContextUtil.getUserContext().getCurrentCompany()) ){
			tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		}
		else {
			tenant = saveAlmAccount.getTenant();
		}

		// Forward pass: the synced item is the source, and the target is looked up among stored
		// items.
		if(PropertyValidator.isValid(almLinksForward)) {

			Query query1 = new Query();
			query1.addCriteria(Criteria.where("almId").in(saveAlmAccount.getId()));
			// Sources and targets are filtered separately, so a query can return records for other
			// pairs. Only exact key matches are used below.
			query1.addCriteria(Criteria.where("sourceTFSItem.tfsId").in(forwardLinksSourceTfsIds));
			query1.addCriteria(Criteria.where("targetTFSItem.tfsId").in(forwardLinksTargetTfsIds));
			query1.addCriteria(Criteria.where("tenant").is(tenant));
			query1.addCriteria(Criteria.where("isOrg").is(true));
			
			List<ItemJiraDependency> links = mongoTemplate.find(query1, ItemJiraDependency.class);
			if(PropertyValidator.isValid(links)) {
				for(ItemJiraDependency link : links) {
					String key = "";
					if(PropertyValidator.isValid(link.getSourceTFSItem())) {
						key = key + link.getSourceTFSItem().getTfsId();
					}										
					if(PropertyValidator.isValid(link.getTargetTFSItem())) {
						key = key + link.getTargetTFSItem().getTfsId();
					}
					if(PropertyValidator.isValid(link.getTfsLinkType())) {
						key = key + link.getTfsLinkType();
					}
					existingLinks.put(key, link);
				}
			}
			
			// Only linkIds, almItemId and dependencyLinkIds are loaded. These partial documents
			// are passed only to bulkUpdateBacklogItemsLinkIds and are never saved whole.
			Query query21 = new Query();
	    	query21.fields().include("linkIds");
	    	query21.fields().include("almItemId");
	    	query21.fields().include("dependencyLinkIds");

	    	query21.addCriteria(Criteria.where("tenant").is(tenant));
			query21.addCriteria(Criteria.where("almItemId").in(forwardMissingTfsIds));
			query21.addCriteria(Criteria.where("almAccountId").is(saveAlmAccount.getId()));
			
			List<BacklogItem> missingItems = mongoTemplate.find(query21, BacklogItem.class);
			HashMap<String, BacklogItem> missingItemMapByTfsId = new HashMap<>();
			if(PropertyValidator.isValid(missingItems)) {
				missingItems.forEach(item -> {
					missingItemMapByTfsId.put(item.getAlmItemId(), item);
				});
			}
			
			ArrayList<BacklogItem> backlogItemsToUpdate = new ArrayList<>();
			ArrayList<ItemJiraDependency> dependencies = new ArrayList<>();
			// For example, source 7, target 42 and type "Dep-Forward" give key "742Dep-Forward".
			// The same key is built for stored records, so a match reuses the record.
			for(Map<String,String> depMap : almLinksForward) {
				String key = depMap.get("sItemTfsId")+""+depMap.get("tItemTfsId")+""+depMap.get("type");
				existingLinksToDelete.remove(key);
				ItemJiraDependency dependency =  existingLinks.get(key);
				// A new record gets a fresh id, the isOrg and isTFS flags, this account and
				// tenant, and a generated dependency key.
				if(dependency == null) {
					dependency = new ItemJiraDependency();
					dependency.setId(ObjectId.get().toString());
					dependency.setIsOrg(true);
					dependency.setIsTFS(true);
					dependency.setAlmId(saveAlmAccount.getId());
					dependency.setTenant(tenant);
					dependency.setKendisKey(customRepositoryImpl.generateKey(EnumKeys.DEPENDENCY.getCode()));	
					existingLinks.put(key, dependency);
				}
				if(dependency.getSourceTFSItem() == null) {
					dependency.setSourceTFSItem(new TFSIssue());
				}
				if(dependency.getTargetTFSItem() == null) {
					dependency.setTargetTFSItem(new TFSIssue());
				}
				
				dependency.getSourceTFSItem().setTfsId(depMap.get("sItemTfsId"));
				dependency.getSourceTFSItem().setUrl(depMap.get("sItemUrl"));
				dependency.getTargetTFSItem().setTfsId(depMap.get("tItemTfsId"));
				dependency.getTargetTFSItem().setUrl(depMap.get("tItemUrl"));
				dependency.setTfsLinkType(depMap.get("type"));
				
				dependencies.add(dependency);
				
				// The synced source item gets the record id in memory only; the caller saves it.
				BacklogItem sourceBacklgoItem = backlogItemByTfsIdMap.get(dependency.getSourceTFSItem().getTfsId());				
				if(PropertyValidator.isValid(sourceBacklgoItem)) {
					
					dependency.setSourceBacklogItemId(sourceBacklgoItem.getId());
					
					boolean linkIdAlreadyExist =  false;
					if(PropertyValidator.isValid(sourceBacklgoItem.getDependencyLinkIds()) && sourceBacklgoItem.getDependencyLinkIds().contains(dependency.getId())) {
						linkIdAlreadyExist = true;
					}
					if(!linkIdAlreadyExist) {
						if(sourceBacklgoItem.getDependencyLinkIds()==null) {
							sourceBacklgoItem.setDependencyLinkIds(new ArrayList<>());
						}
						sourceBacklgoItem.getDependencyLinkIds().add(dependency.getId());
					}
				}
				
				// The stored target gets the record id if it lacks it, and it is bulk-updated with
				// the others.
				BacklogItem targetBacklgoItem = missingItemMapByTfsId.get(dependency.getTargetTFSItem().getTfsId());				
				if(PropertyValidator.isValid(targetBacklgoItem)) {
					
					dependency.setTargetBacklogItemId(targetBacklgoItem.getId());
					
					boolean linkIdAlreadyExist =  false;
					if(PropertyValidator.isValid(targetBacklgoItem.getDependencyLinkIds()) && targetBacklgoItem.getDependencyLinkIds().contains(dependency.getId())) {
						linkIdAlreadyExist = true;
					}
					if(!linkIdAlreadyExist) {
						if(targetBacklgoItem.getDependencyLinkIds()==null) {
							targetBacklgoItem.setDependencyLinkIds(new ArrayList<>());
						}
						targetBacklgoItem.getDependencyLinkIds().add(dependency.getId());
						backlogItemsToUpdate.add(targetBacklgoItem);
					}
				}
			}
			// Link ids of stored items are written before the records themselves are saved.
			if(PropertyValidator.isValid(backlogItemsToUpdate)) {
				 customRepositoryImpl.bulkUpdateBacklogItemsLinkIds(backlogItemsToUpdate);
			}
			if(PropertyValidator.isValid(dependencies)) {
				itemJiraDependencyRepository.save(dependencies);
			}
		}
		
		// Reverse pass: the roles are swapped, so the synced item is the target and the stored
		// item is the source.
		if(PropertyValidator.isValid(almLinksReverse)) {

			Query query1 = new Query();
			query1.addCriteria(Criteria.where("tenant").is(tenant));
			query1.addCriteria(Criteria.where("almId").in(saveAlmAccount.getId()));
			query1.addCriteria(Criteria.where("sourceTFSItem.tfsId").in(reverseLinksSourceTfsIds));
			query1.addCriteria(Criteria.where("targetTFSItem.tfsId").in(reverseLinksTargetTfsIds));
			query1.addCriteria(Criteria.where("isOrg").is(true));
			
			List<ItemJiraDependency> links = mongoTemplate.find(query1, ItemJiraDependency.class);
			if(PropertyValidator.isValid(links)) {
				for(ItemJiraDependency link : links) {
					String key = "";
					if(PropertyValidator.isValid(link.getSourceTFSItem())) {
						key = key + link.getSourceTFSItem().getTfsId();
					}										
					if(PropertyValidator.isValid(link.getTargetTFSItem())) {
						key = key + link.getTargetTFSItem().getTfsId();
					}
					if(PropertyValidator.isValid(link.getTfsLinkType())) {
						key = key + link.getTfsLinkType();
					}
					existingLinks.put(key, link);
				}
			}
			
			Query query21 = new Query();
	    	query21.fields().include("linkIds");
	    	query21.fields().include("almItemId");
	    	query21.fields().include("dependencyLinkIds");

	    	query21.addCriteria(Criteria.where("tenant").is(tenant));
			query21.addCriteria(Criteria.where("almItemId").in(reverseMissingTfsIds));
			query21.addCriteria(Criteria.where("almAccountId").is(saveAlmAccount.getId()));
			
			List<BacklogItem> missingItems = mongoTemplate.find(query21, BacklogItem.class);
			HashMap<String, BacklogItem> missingItemMapByTfsId = new HashMap<>();
			if(PropertyValidator.isValid(missingItems)) {
				missingItems.forEach(item -> {
					missingItemMapByTfsId.put(item.getAlmItemId(), item);
				});
			}			
			ArrayList<BacklogItem> backlogItemsToUpdate = new ArrayList<>();
			ArrayList<ItemJiraDependency> dependencies = new ArrayList<>();			
			for(Map<String,String> depMap : almLinksReverse) {
				
				String key = depMap.get("sItemTfsId")+""+depMap.get("tItemTfsId")+""+depMap.get("type");
				existingLinksToDelete.remove(key);
				
				ItemJiraDependency dependency =  existingLinks.get(key);
				if(dependency == null) {
					dependency = new ItemJiraDependency();
					dependency.setId(ObjectId.get().toString());
					dependency.setIsOrg(true);
					dependency.setIsTFS(true);
					dependency.setAlmId(saveAlmAccount.getId());
					dependency.setTenant(tenant);
					dependency.setKendisKey(customRepositoryImpl.generateKey(EnumKeys.DEPENDENCY.getCode()));	
					existingLinks.put(key, dependency);
				}
				if(dependency.getSourceTFSItem() == null) {
					dependency.setSourceTFSItem(new TFSIssue());
				}
				if(dependency.getTargetTFSItem() == null) {
					dependency.setTargetTFSItem(new TFSIssue());
				}
				
				dependency.getSourceTFSItem().setTfsId(depMap.get("sItemTfsId"));
				dependency.getSourceTFSItem().setUrl(depMap.get("sItemUrl"));
				dependency.getTargetTFSItem().setTfsId(depMap.get("tItemTfsId"));
				dependency.getTargetTFSItem().setUrl(depMap.get("tItemUrl"));
				dependency.setTfsLinkType(depMap.get("type"));
				
				dependencies.add(dependency);
				
				// The stored source gets the record id if it lacks it and is queued for the bulk
				// update.
				BacklogItem sourceBacklgoItem = missingItemMapByTfsId.get(dependency.getSourceTFSItem().getTfsId());				
				if(PropertyValidator.isValid(sourceBacklgoItem)) {
					
					dependency.setSourceBacklogItemId(sourceBacklgoItem.getId());
					
					boolean linkIdAlreadyExist =  false;
					if(PropertyValidator.isValid(sourceBacklgoItem.getDependencyLinkIds()) && sourceBacklgoItem.getDependencyLinkIds().contains(dependency.getId())) {
						linkIdAlreadyExist = true;
					}
					if(!linkIdAlreadyExist) {
						if(sourceBacklgoItem.getDependencyLinkIds()==null) {
							sourceBacklgoItem.setDependencyLinkIds(new ArrayList<>());
						}
						sourceBacklgoItem.getDependencyLinkIds().add(dependency.getId());
						backlogItemsToUpdate.add(sourceBacklgoItem);
					}					
				}				
				// The synced target gets the record id in memory only, the same as the forward
				// source.
				BacklogItem targetBacklgoItem = backlogItemByTfsIdMap.get(dependency.getTargetTFSItem().getTfsId());				
				if(PropertyValidator.isValid(targetBacklgoItem)) {
					
					dependency.setTargetBacklogItemId(targetBacklgoItem.getId());
					
					boolean linkIdAlreadyExist =  false;
					if(PropertyValidator.isValid(targetBacklgoItem.getDependencyLinkIds()) && targetBacklgoItem.getDependencyLinkIds().contains(dependency.getId())) {
						linkIdAlreadyExist = true;
					}
					if(!linkIdAlreadyExist) {
						if(targetBacklgoItem.getDependencyLinkIds()==null) {
							targetBacklgoItem.setDependencyLinkIds(new ArrayList<>());
						}
						targetBacklgoItem.getDependencyLinkIds().add(dependency.getId());
					}
				}
			}
			if(PropertyValidator.isValid(backlogItemsToUpdate)) {
				 customRepositoryImpl.bulkUpdateBacklogItemsLinkIds(backlogItemsToUpdate);
			}
			if(PropertyValidator.isValid(dependencies)) {
				itemJiraDependencyRepository.save(dependencies);
			}
		}		
		// Whatever is left in existingLinksToDelete no longer appears in TFS. Items synced now
		// drop the record ids in memory, and other items are loaded with the projection, cleaned
		// and bulk-updated before the records are deleted.
		if(!existingLinksToDelete.isEmpty()) {
			HashMap<String,Boolean> deleteLinksMapById = new HashMap<>();
			HashMap<String,Boolean> duplicationCheckMap = new HashMap<>();
			ArrayList<String> itemIdsToFetch = new ArrayList<>();
			ArrayList<BacklogItem> currentThreadItems = new ArrayList<>();
			// duplicationCheckMap makes sure each TFS id that is not in memory is fetched only
			// once.
			for(ItemJiraDependency link : existingLinksToDelete.values()) {
				deleteLinksMapById.put(link.getId(), true);
				if(PropertyValidator.isValid(link.getSourceTFSItem())) {
					if(backlogItemByTfsIdMap.containsKey(link.getSourceTFSItem().getTfsId())) {
						currentThreadItems.add(backlogItemByTfsIdMap.get(link.getSourceTFSItem().getTfsId()));
					}
					else if(!duplicationCheckMap.containsKey(link.getSourceTFSItem().getTfsId())) {
						itemIdsToFetch.add(link.getSourceTFSItem().getTfsId());
						duplicationCheckMap.put(link.getSourceTFSItem().getTfsId(), true);
					}
				}				
				if(PropertyValidator.isValid(link.getTargetTFSItem())) {
					if(backlogItemByTfsIdMap.containsKey(link.getTargetTFSItem().getTfsId())) {
						currentThreadItems.add(backlogItemByTfsIdMap.get(link.getTargetTFSItem().getTfsId()));
					}
					else if(!duplicationCheckMap.containsKey(link.getTargetTFSItem().getTfsId())) {
						itemIdsToFetch.add(link.getTargetTFSItem().getTfsId());
						duplicationCheckMap.put(link.getTargetTFSItem().getTfsId(), true);
					}
				}
			}
			if(PropertyValidator.isValid(currentThreadItems)) {
				for(BacklogItem item: currentThreadItems) {
					if(PropertyValidator.isValid(item.getDependencyLinkIds())) {
						item.getDependencyLinkIds().removeIf(linkId -> deleteLinksMapById.containsKey(linkId));	
					}
				}
			}
			if(PropertyValidator.isValid(itemIdsToFetch)) {
				Query query21 = new Query();
		    	query21.fields().include("linkIds");
		    	query21.fields().include("almItemId");
		    	query21.fields().include("dependencyLinkIds");
		    	query21.addCriteria(Criteria.where("tenant").is(tenant));
				query21.addCriteria(Criteria.where("almItemId").in(itemIdsToFetch));
				query21.addCriteria(Criteria.where("almAccountId").is(saveAlmAccount.getId()));
				List<BacklogItem> itemsToFetch = mongoTemplate.find(query21, BacklogItem.class);
				for(BacklogItem item: itemsToFetch) {
					if(PropertyValidator.isValid(item.getDependencyLinkIds())) {
						item.getDependencyLinkIds().removeIf(linkId -> deleteLinksMapById.containsKey(linkId));	
					}
				}
				customRepositoryImpl.bulkUpdateBacklogItemsLinkIds(itemsToFetch);
			}		
			// These records are deleted outright.
			itemJiraDependencyRepository.delete(existingLinksToDelete.values());
		}
	}
	
	/**
	 * Runs a filter against TFS and returns the ids of its work items. The query runs with a
	 * tagged-user copy of the given account. A JSON parse failure returns null, while a
	 * BradevanJiraException from TFS is rethrown to the caller.
	 */
	private List<String> getTfsItemsFromFilter(TFSFilter tfsFilter, AlmAccount almAccount) {

		try {
						
			AlmAccount tempALMAccount = new AlmAccount();
			tempALMAccount.setId(almAccount.getId());
			tempALMAccount.setUrl(almAccount.getUrl());		
			tempALMAccount.setUsername(almAccount.getUsername());
			tempALMAccount.setPassword(almAccount.getPassword());
			tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
			tempALMAccount.setIsTaggedUser(false);
			tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
			
			List<String> tfsIds = new ArrayList<String>();
			
			tempALMAccount.setIsTaggedUser(true);
			
			String tfsItemIdsStr = null;
	
			// A WIQL filter sends its text, with double quotes swapped for single ones and wrapped
			// as {query:"..."}. For example, [State] = "Active" is sent as [State] = 'Active'.
			if(PropertyValidator.isValid(tfsFilter.getIsWiql()) && tfsFilter.getIsWiql()) {
				String wiql = tfsFilter.getQueryJSON();
				wiql =  wiql.replace("\"", "'");
				String queryStr = "{query:\""+wiql+"\"}";
				TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, tempALMAccount, false);
				tfsItemIdsStr = tfsResponse.getContent();
			}				
			else {
				// A saved query is run by its project id, encoded, and its query id.
				String filterId = tfsFilter.getTfsId();				
				tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(tfsFilter.getTfsProjectId()), filterId, tempALMAccount);								
			}
					
			try{
				
				JSONObject jsonObject= new JSONObject(tfsItemIdsStr);					
				String queryType = jsonObject.getString("queryType");
				List<String> relations = new ArrayList<String>();
				
				// A flat query lists its items directly under workItems.
				if(queryType.equals("flat")) {
						
					JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
						
					for(int i=0; i<workItemsArray.length(); i++) {
						JSONObject wiObject = workItemsArray.getJSONObject(i);
						String itemId = wiObject.optString("id");
						tfsIds.add(itemId);
					}
				}
				else {
					// Other query types list workItemRelations, and only the top-level entries are
					// taken, as the note below says.
					JSONArray workItemsArray = new JSONArray();
					JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
					List<String> subItemIds = new ArrayList<>();
					for(int i=0; i<workItemsRelationsArray.length(); i++) {
						
						JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
												
						JSONObject sourceObject = null;
						JSONObject targetObject = null;
						String relation = null;
												
						// only top-level entries (no source) are taken
						if(wirObject.isNull("source") && !wirObject.isNull("target")) {
							targetObject = wirObject.getJSONObject("target");
						}
												
						if(!wirObject.isNull("rel")) {
							relation = wirObject.getString("rel");
						}
							
						if(PropertyValidator.isValid(targetObject)) {
							
							JSONObject workItemObject = new JSONObject();
							String itemId = targetObject.optString("id");
							String itemURL = targetObject.getString("url");
							tfsIds.add(itemId);
							
							workItemObject.put("id",itemId);
							workItemObject.put("url",itemURL);
							workItemsArray.put(workItemObject);						
						}
						
						if(PropertyValidator.isValid(targetObject)) {
							String itemId = targetObject.optString("id");
							subItemIds.add(itemId);
						}
													
						if(PropertyValidator.isValid(relation)) {
							relations.add(relation);	
						}
					}
				}					
				return tfsIds;
			}
			catch(JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}									
			return null;
		}
		catch(BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	
	/**
	 * Finds the link to itemId in the item's parent list or child list for the train, depending on
	 * linkType. It returns null for any other linkType, for a missing list, or when there is no
	 * match.
	 */
	private BaseItemLink findBaseItemLink(BacklogItem backlogItem, String releaseTrainId, String linkType, String itemId) {
		
		List<BaseItemLink> links = null;
		
		if(linkType.equals(EnumKendis.ART_PARENT_LINK.getCode())) {
			links = backlogItem.getParentRelationMap().get(releaseTrainId);
		}
		else if(linkType.equals(EnumKendis.ART_CHILD_LINK.getCode())) {
			links = backlogItem.getChildRelationMap().get(releaseTrainId);
		}
		
		if(PropertyValidator.isValid(links)) {
			for(BaseItemLink l : links) {
				if(l.getBacklogItemId().toString().equals(itemId)) {
					return l;
				}
			}
		}
		return null;
	}
	
	/**
	 * Loads the train's hierarchy and sorts its levels by ascending level number in place, on the
	 * loaded list. Returns null when the train has no hierarchy.
	 */
	@Override
	public List<HierarchyLevel> getHierarchyLevels(WorkSpace workspace) throws Exception{
	
		List<HierarchyLevel> levels = null;			
		BacklogHierarchy hierarchy = backlogHierarchyRepository.findOne(workspace.getLinkedAlmHierarchy());
		if(PropertyValidator.isValid(hierarchy)) {
			levels =  hierarchy.getHierarchyLevels();
			
			Collections.sort(levels,new Comparator<HierarchyLevel>(){
			    @Override
			    public int compare(HierarchyLevel o1, HierarchyLevel o2){
			        if(o1.getLevel().intValue() > o2.getLevel().intValue())
			        	return 1;
			        else if(o1.getLevel() == o2.getLevel())
			            return 0;
			        else
			            return -1;
			    }
			});
			
		}
		return levels;
	}
	
	/**
	 * Swaps Forward and Reverse in a link type name, for example "X-Forward" to "X-Reverse". A
	 * name containing neither gives null, and matching against null finds no link type.
	 */
	private String reverseTFSRelation(String relation) {
		
		String reverseRelation = null;
		
		if(relation.contains("Forward")) {
			reverseRelation = relation.replace("Forward", "Reverse");
		}
		else if(relation.contains("Reverse")) {
			reverseRelation = relation.replace("Reverse", "Forward");
		}
		return reverseRelation;			
	}
		
	
	/**
	 * Turns a TFS user value into displayName and uniqueName. A JSON object gives its fields, each
	 * defaulting to "unknown". A string such as "A B <ab>" splits into "A B" and "ab", while a
	 * string without exactly one "<" fills both entries with the whole string. Any other value
	 * gives an empty map.
	 */
	@Override
	public Map<String, String> getTfsUserMap(Object userObject) throws Exception{
	
		HashMap<String,String> userMap = new HashMap<>();
		String displayName = "unknown";
		String uniqueName =  "unknown";
		if(userObject instanceof JSONObject) {
			JSONObject assignedTo = (JSONObject) userObject;		
			if(assignedTo.has("displayName")){
				displayName = (String) assignedTo.get("displayName");
				}
				
			if(assignedTo.has("uniqueName")){
				uniqueName = (String) assignedTo.get("uniqueName");
			}
			userMap.put("displayName", displayName);
			userMap.put("uniqueName", uniqueName);						
		}else if(userObject instanceof String) {
			String userInfo = (String) userObject;
			String[] userInfoParts = userInfo.split("<");
			if(userInfoParts.length ==2) {
				displayName = userInfoParts[0];
				displayName = displayName.trim();
				uniqueName = userInfoParts[1];
				uniqueName = uniqueName.replace(">","");
				userMap.put("displayName", displayName);
				userMap.put("uniqueName", uniqueName);																		
			}else {
				userMap.put("displayName", userInfo);
				userMap.put("uniqueName", userInfo);
			}
		}
		return userMap;
	}
	
	/**
	 * Copies a raw TFS item onto backlogItem: title, ids, type, status, project, paths, dates,
	 * users, estimation, the item URL and the fields selected by the level mapping. It returns the
	 * item and its project. When the project cannot be found by id or by name, it returns an empty
	 * map and leaves the item only partly touched. When either project map is null, the item is
	 * mapped fully but the returned project is null.
	 */
	@Override
	public Map<String, Object> tfsItemFromRawJSON(BacklogItem backlogItem, JSONObject itemObject, JSONObject tfsFields,  Map<String, TFSProject> tfsProjectsMapById, Map<String, TFSProject> tfsProjectsMapByName, Map<String, Status> statusMapByKey, AlmHierarchyLevelMapping currentHierarchyLevelMapping) {
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		String tfsId = itemObject.optString("id");
		String url = itemObject.getString("url");
		
		String areaPath = null;
		areaPath = (String)tfsFields.get("System.AreaPath");
		String teamProject = null;
		teamProject = (String)tfsFields.get("System.TeamProject");
		String iterationPath = null;
		iterationPath = (String)tfsFields.get("System.IterationPath");
		String title = null;
		title = (String)tfsFields.get("System.Title");
		String state = null;
		state = (String)tfsFields.get("System.State");
		String workItemType  = null;
		workItemType = (String)tfsFields.get("System.WorkItemType");
		
		List<HashMap> tfsFieldsSelected = null;
		
		if(PropertyValidator.isValid(currentHierarchyLevelMapping)) {
			tfsFieldsSelected = currentHierarchyLevelMapping.getTfsFields();
		}
		
		if(backlogItem.getFields() == null) {
			backlogItem.setFields(new HashMap<String, Object>());
		}

		if(backlogItem.getAlmFields() == null) {
			backlogItem.setAlmFields(new HashMap<String, Object>());
		}
		
		if(backlogItem!= null) {
			if(backlogItem.getBoardRelations() == null) {
				backlogItem.setBoardRelations(new ArrayList<>());	
			}
			if(backlogItem.getTeamContainerRelations() == null) {
				backlogItem.setTeamContainerRelations(new ArrayList<>());
			}
			if(backlogItem.getBatchRelations() == null) {
				backlogItem.setBatchRelations(new ArrayList<>());
			}
			if(backlogItem.getSolutionRelations() == null) {
				backlogItem.setSolutionRelations(new ArrayList<>());
			}
		}
		
		String urlComponents[] = url.split("/");
		
		String projectId = null;
		
		if(urlComponents.length >= 9) {
			projectId = urlComponents[4];
		}
		else {
			projectId =  urlComponents[3];
		}
		
		TFSProject tfsProject = null;
		
		// The project is found by id first, then by team project name; a name match replaces
		// projectId with that project's TFS id.
		if(tfsProjectsMapById!=null && tfsProjectsMapByName!=null) {			
			if(tfsProjectsMapById.containsKey(projectId)) {
				tfsProject = tfsProjectsMapById.get(projectId);
			}		
			else{
				tfsProject = tfsProjectsMapByName.get(teamProject);
				if(PropertyValidator.isValid(tfsProject)) {
					projectId = tfsProject.getTfsId();
				}
				else {
					return result;
				}
			}
		}
		
		if(PropertyValidator.isValid(tfsProject)) {
			if(statusMapByKey!=null) {
				// The key has the same format as in getResyncMetaForAlmAccount. A status that
				// cannot be found sets the item's status to null and is logged at debug.
				String statusKey = tfsProject.getTfsId()+":"+workItemType+":"+state;
				Status status = statusMapByKey.get(statusKey);
				backlogItem.setStatus(status);
				if(status==null) {
					LOGGER.debug("------------------------------------------- RESYNC ITEM TFS STATUS ----------------------");
					LOGGER.debug("STATUS NOT FOUND : "+statusKey);
				}						
			}
			else {
				LOGGER.debug("------------------------------------------- RESYNC ITEM TFS STATUS ----------------------");
				LOGGER.debug("STATUS MAP NOT FOUND");
			}
			// The type icon is looked up by work-item type. An unknown type stores a null icon.
			if(PropertyValidator.isValid(tfsProject.getIconByItemType())) {
				String itemTypeIconUrl = tfsProject.getIconByItemType().get(workItemType);
				backlogItem.getFields().put("itemTypeIcon", itemTypeIconUrl);
			}
			
			// The configured estimation field is parsed as a double and rounded to two places, so
			// 3.456 becomes 3.46. When the field is absent, the stored value is left unchanged.
			if(PropertyValidator.isValid(tfsProject.getItemEstimationField()) && !tfsFields.isNull(tfsProject.getItemEstimationField())){
				Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
				if(PropertyValidator.isValid(storyPoint))
					storyPoint = (Double)StringUtils.round(storyPoint, 2);
				backlogItem.setStoryPoints(storyPoint);
			}
			// Configured date fields are parsed as "yyyy-MM-dd", and a field that is absent in TFS
			// removes the stored date.
			if(PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
				if(!tfsFields.isNull(tfsProject.getItemDueDateField())) {
					String dateStr = (String)tfsFields.get(tfsProject.getItemDueDateField());
					backlogItem.getFields().put("DueDate",  PropertyValidator.parseDate(dateStr, "yyyy-MM-dd") );
				}
				else if(backlogItem.getFields().containsKey("DueDate")) {
					backlogItem.getFields().remove("DueDate");
				}
			}
			if(PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
				if(!tfsFields.isNull(tfsProject.getItemStartDateField())) {
					String dateStr = (String)tfsFields.get(tfsProject.getItemStartDateField());
					backlogItem.getFields().put("StartDate",  PropertyValidator.parseDate(dateStr, "yyyy-MM-dd") );
				}
				else if(backlogItem.getFields().containsKey("StartDate")) {
					backlogItem.getFields().remove("StartDate");
				}
			}
			if(PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
				if(!tfsFields.isNull(tfsProject.getItemEndDateField())) {
					String dateStr = (String)tfsFields.get(tfsProject.getItemEndDateField());
					backlogItem.getFields().put("EndDate",  PropertyValidator.parseDate(dateStr, "yyyy-MM-dd") );
				}
				else if(backlogItem.getFields().containsKey("EndDate")) {
					backlogItem.getFields().remove("EndDate");
				}
			}
		}
		
		try{

			// Failures while reading the users are logged and the rest of the mapping continues.
			if(!tfsFields.isNull("System.AssignedTo")){
				Object userObj = tfsFields.get("System.AssignedTo");
				backlogItem.getFields().put("AssignedTo", getTfsUserMap(userObj));
			}
			
			if(!tfsFields.isNull("System.CreatedBy")){
				Object userObj = tfsFields.get("System.CreatedBy");		    			
				backlogItem.getFields().put("CreatedBy", getTfsUserMap(userObj));
			}
			
		}
		catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		if(!tfsFields.isNull("System.CreatedDate")){
			Object createdDate = tfsFields.get("System.CreatedDate");
			backlogItem.getFields().put("CreatedDate", createdDate);
		}
		if(!tfsFields.isNull("System.ChangedDate")){
			Object changedDate = tfsFields.get("System.ChangedDate");
			backlogItem.getFields().put("ChangedDate", changedDate);
		}
		
		// The browsable link from _links.html replaces the item's URL.
		if(!itemObject.isNull("_links")) {
			JSONObject links = itemObject.getJSONObject("_links");
			if(!links.isNull("html")) {
				JSONObject linkHTML = links.getJSONObject("html");
				backlogItem.setUrl(linkHTML.getString("href"));							
			}
		}
		
		// Fields selected for the level are stored under their reference names with dots turned
		// into underscores, so "Custom.Risk" becomes "Custom_Risk". A JSON object stores its
		// displayName. Strings, Integers, Booleans and Doubles are stored as they are, and other
		// value types are ignored.
		if(PropertyValidator.isValid(tfsFieldsSelected)) {
			for(HashMap tfsField : tfsFieldsSelected) {
				
				String referenceName = (String) tfsField.get("referenceName");
				if(!tfsFields.isNull(referenceName)) {
					
					Object assignedToObj = tfsFields.get(referenceName);
					String key = referenceName.replace(".", "_");		    			
					
			    	if(assignedToObj instanceof JSONObject) {
						JSONObject assignedTo = (JSONObject) assignedToObj;
						String displayName = (String) assignedTo.get("displayName");	
						backlogItem.getAlmFields().put(key, displayName);
			    	}
			    	else if(assignedToObj instanceof String) {
			    		String displayName = (String) assignedToObj;	
			    		backlogItem.getAlmFields().put(key, displayName);
			    	}		    	
			    	else if(assignedToObj instanceof Integer || assignedToObj instanceof Boolean || assignedToObj instanceof Double) {
			    		backlogItem.getAlmFields().put(key, assignedToObj);
			    	}
				}
			}
		}

		// The TFS id is used as both ALM item id and ALM key.
		backlogItem.setTitle(title);
		backlogItem.setAlmItemId(tfsId);
		backlogItem.setAlmKey(tfsId);
		backlogItem.setAlmType(workItemType);
		backlogItem.setAlmItemId(tfsId);
		backlogItem.getFields().put("tfsAreaPath", areaPath);
		backlogItem.getFields().put("tfsIterationPath", iterationPath);
		backlogItem.getFields().put("tfsProjectId", projectId);
		backlogItem.getFields().put("tfsProject", teamProject);
		
		result.put("backlogItem", backlogItem);
		result.put("tfsProject", tfsProject);

		return result;
	}		
	
	/**
	 * Merges one level call's results into the entry for its level number, keyed ""+level.
	 * Repeated calls for the same level add to the same lists, and a later error or vzError
	 * replaces an earlier one.
	 */
	private void addLevelResultInMap(HashMap<String, Object> levelsResultMap, Map<String, Object> currentLevelResult, HierarchyLevel hierarchyLevel){
		
		HashMap<String, Object> levelResultMapEntry = (HashMap<String, Object>) levelsResultMap.get(""+hierarchyLevel.getLevel());
		if(levelResultMapEntry == null){
		
			levelResultMapEntry = new HashMap<String, Object>();
			levelResultMapEntry.put("itemsAdded", new ArrayList<BacklogItem>());
			levelResultMapEntry.put("itemsUpdated", new ArrayList<BacklogItem>());
			levelsResultMap.put(""+hierarchyLevel.getLevel(), levelResultMapEntry);
		}
		
		ArrayList<BacklogItem> itemsAdded = (ArrayList<BacklogItem>)currentLevelResult.get("itemsAdded");				
		ArrayList<BacklogItem> itemsUpdated = (ArrayList<BacklogItem>)currentLevelResult.get("itemsUpdated");
		
		// An error or vzError recorded here is what fetchAndSyncTfsItems checks before saving.
		if(currentLevelResult.containsKey("error")){
			levelResultMapEntry.put("error", currentLevelResult.get("error"));
		}
		if(currentLevelResult.containsKey("vzError")){
			levelResultMapEntry.put("vzError", currentLevelResult.get("vzError"));
		}
		
		ArrayList<BacklogItem> _itemsAdded = (ArrayList)levelResultMapEntry.get("itemsAdded");
		ArrayList<BacklogItem> _itemsUpdated = (ArrayList)levelResultMapEntry.get("itemsUpdated");
		
		_itemsAdded.addAll(itemsAdded);
		_itemsUpdated.addAll(itemsUpdated);
		
		levelResultMapEntry.put("itemsAdded", _itemsAdded);
		levelResultMapEntry.put("itemsUpdated", _itemsUpdated);
	}
	
	/**
	 * Attaches boards to the items through releaseTrainServiceImpl, passing the train id, the
	 * account's configuration and a map from TFS id to item id. Failures are logged and not
	 * raised.
	 */
	private void addBoardsInItems(String artId, List<BacklogItem> items, AlmAccount almAccount, String tenant){
		
		try{			
			ResyncParamsVO param = new ResyncParamsVO();
			param.releaseTrainId = artId;
			param.almConfigurations = new AlmConfigurations(almAccount);
			param.backlogAlmIds = new HashMap<>();
			Set<String> ids = new HashSet<>();
			for (int i = 0; i < items.size(); i++) {
				
				// For two items with the same TFS id, the later item's id ends up in the map.
				ids.add(items.get(i).getAlmItemId());
				param.backlogAlmIds.put(items.get(i).getAlmItemId(), items.get(i).getId());
			}
			// A null tenant means the user context's company. A call without a user context must
			// pass the tenant.
			if(tenant == null) {
				tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			}
			releaseTrainServiceImpl.addBoardsInMap(tenant, ids, param);
		}
		catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}	
}
