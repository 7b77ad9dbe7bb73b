/*
 * Spring service that assembles per-user "my view" data from MongoDB: dependency links, both
 * native ItemLink documents and ALM-side ItemJiraDependency documents, plus risks with their
 * registers and session boards, impediments, action points and risk workflows. Most read paths
 * first load the user's Watcher documents and build an OR query from those watcher ids plus the
 * user's responsible or reporter references. Related items, team containers and session boards are
 * then batch-loaded with "in" queries and attached to each link through Guava multimaps keyed by
 * id. Results go back as string-keyed HashMaps whose keys the callers read, and most failures are
 * logged and rethrown as the application's runtime exception with the cause's message.
 * getAllWorkFlows also lazily creates a default Risk workflow with five ordered statuses when none
 * exists.
 */
package com.bradevan.safe.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class MyViewServiceImpl implements MyViewService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MyViewServiceImpl.class);
	
	/**
	 * Repositories and services injected through the constructor; tfSservice is used here both to
	 * filter users by logged-in company and to load or create link types.
	 */
	private final FieldsRepository fieldsRepository;
	private final BaseItemRepository baseItemRepository;
	private final TFSservice tfSservice;
	private final ALMSyncService almSyncService;
	private final ItemLinkTypeRepository itemLinkTypeRepository;
	private final StatusRepository statusRepository;
	private final UserRepository userRepository;
	private final WorkFlowRepository workFlowRepository;
	private final ItemRepository itemRepository;
	private final ItemLinkRepository itemLinkRepository;
	private final FieldTemplateRepository fieldTemplateRepository;
	private final SessionRepository sessionRepository;
	
	/**
	 * Used for the ad-hoc queries that match DBRef ids through "field.$id" paths, build OR
	 * criteria from watcher lists, or project only a few fields.
	 */
	private final MongoTemplate mongoTemplate;

    /**
     * setting the all autowired instance variables in constructor
     */
	MyViewServiceImpl(FieldsRepository fieldsRepository, BaseItemRepository baseItemRepository,
			WorkFlowRepository workFlowRepository, TFSservice tfSservice, ALMSyncService almSyncService,
			ItemLinkTypeRepository itemLinkTypeRepository, StatusRepository statusRepository,
			UserRepository userRepository, ItemRepository itemRepository, ItemLinkRepository itemLinkRepository,
			FieldTemplateRepository fieldTemplateRepository, SessionRepository sessionRepository, 
			MongoTemplate mongoTemplate) {
        this.fieldsRepository = fieldsRepository;
		this.baseItemRepository = baseItemRepository;
		this.tfSservice = tfSservice;
		this.almSyncService = almSyncService;
		this.itemLinkTypeRepository = itemLinkTypeRepository;
		this.statusRepository = statusRepository;
		this.userRepository = userRepository;
		this.itemRepository = itemRepository;
		this.itemLinkRepository = itemLinkRepository;
		this.workFlowRepository = workFlowRepository;
		this.fieldTemplateRepository = fieldTemplateRepository;
		this.sessionRepository = sessionRepository;
		this.mongoTemplate = mongoTemplate;
    }

	/**
	 * Persists only the first entry of item.getItemLinks(); an empty list fails with
	 * IndexOutOfBoundsException, which is wrapped and rethrown like any other error.
	 */
	@Override
	public ItemLink saveDependency(Item item) {
		try {
			// itemLink is the same object that is saved below, so nulling its source and target
			// items means the stored link keeps only ids; the read path later re-attaches full
			// items in memory through setItemLinkItemField.
			ItemLink itemLink = item.getItemLinks().get(0);
			itemLink.setSourceItem(null);
			itemLink.setTargetItem(null);
			return itemLinkRepository.save(item.getItemLinks().get(0));
		} catch (Exception e) {
			LOGGER.error("error occurred in method saveDependency()---" + e.getMessage());
			throw new KendisException(e.getMessage());
		}
	}

	/**
	 * Removes the link in two places: the copy embedded in its source item's itemLinks list, then
	 * the standalone link document. A missing source item or an unknown id surfaces as a wrapped
	 * exception.
	 */
	@Override
	public void deleteDependency(ItemLink itemLink) {
		try {
			Item sourceItem = itemRepository.findById(itemLink.getSourceItemId());
			// The loop does not break early, so if several embedded links share the id the last
			// match is the one removed; -1 means none matched.
			int indexOfItemLink = -1;
			for (int i=0; i<sourceItem.getItemLinks().size(); i++) {
				if (sourceItem.getItemLinks().get(i).getId().equals(itemLink.getId())) {
					indexOfItemLink = i;
				}
			}
			// When the source item does not embed the link, the item is left unsaved and only the
			// link document is deleted.
			if (indexOfItemLink >= 0) {
				sourceItem.getItemLinks().remove(indexOfItemLink);
				itemRepository.save(sourceItem);
			}
			itemLinkRepository.delete(itemLink.getId());
		} catch (Exception e) {
			LOGGER.error("Error occurred in method deleteDependency()---" + e.getMessage());
			throw new KendisException(e.getMessage());
		}
	}

    /**
     * This method gets all item Links where user created item Link or user is
     * snooper on item from database and returns it
     *  @param userId - user Id
     */
	@Override
	public HashMap<String, Object> getDependenciesListByUserId(String userId) {
		// The lists and maps below are filled as side effects by the helpers, so the order of the
		// calls that follow matters.
		try {
			//Lists and maps for response data
			List<String> sessionBoardIdList = new ArrayList<>();		
			HashMap<String, Object> responseData = new HashMap<String, Object>();
			HashMap<String, Object> linkTypesListMap = new HashMap<String, Object>();
			HashMap<String, Object> itemJiraDependenciesListMap = new HashMap<String, Object>();
			HashMap<String, SessionBoard> sessionBoardIdsListMap = new HashMap<>();
			HashMap<String, Object> dependencyStatusesListMap = new HashMap<String, Object>();
			
			// Load WatcherLists of User
			LOGGER.debug("Getting watchers list of user " + userId);
			// Watchers are the user's subscription records; their ids become "watcherList.$id"
			// clauses in the link query.
			List<Watcher> watcherList = loadWatchersListByUserId(userId);
			
			// Load ItemLinks of user
			LOGGER.debug("Getting itemLinks of user by user Id and watcher Id");
			// Matches links where the user is responsible, reporter, or any of their watcher ids
			// appears in the link's watcher list.
			List<ItemLink> itemLinkList = getItemLinkListByUserIdAndWatcherId(userId, watcherList);
			
			// Besides returning both link lists, this fills sessionBoardIdList and
			// itemJiraDependenciesListMap; it must run before the board metadata load below, which
			// needs those board ids.
			HashMap<String, Object> responseGetItemLinks = getItemLinksForKendisAndALM(itemLinkList, itemJiraDependenciesListMap,
					sessionBoardIdList, userId);

			//Fetching Meta Information (Link Types,Session and SessionBoards Status,Users,Items)
			List<SessionBoard> sessionBoardsList = loadSessionBoardMetaInformation(sessionBoardIdList);
			// Each board found for the links gets its link types, ordered dependency statuses,
			// items and company users attached; linkTypesListMap is shared across boards so each
			// ALM account and the system link types are fetched at most once per request.
			sessionBoardsList.forEach(sessionBoard -> {
				sessionBoardIdsListMap.put(sessionBoard.getId(), sessionBoard);

				fetchItemLinkTypeListBySessionBoard(linkTypesListMap, sessionBoard);
				
				// Statuses are stored per board id, so two boards of one session each get their
				// own entry even though they share a workflow.
				dependencyStatusesListMap.put(sessionBoard.getId(), fetchDependencyStatuses(sessionBoard));

				fetchFeaturesListForJiraAndKendisBoard(sessionBoard);

				// Loads the whole current company's user list again for every board and attaches
				// the filtered copy to that board.
				fetchUsersForSessionBoards(sessionBoard);
			});
			
			// The ALM list is read under "itemJiraDependenciesList" but exposed to callers as
			// "itemJiraDependencyList".
			responseData.put("itemLinkList", responseGetItemLinks.get("itemLinkList"));
			responseData.put("itemJiraDependencyList", responseGetItemLinks.get("itemJiraDependenciesList"));
			LOGGER.debug("Session Boards List----->  " + sessionBoardIdsListMap.size());
			responseData.put("sessionBoardsMetaMap",sessionBoardIdsListMap);
			LOGGER.debug("WatcherList for User " + userId + " is---->  " + watcherList.size());
			responseData.put("watcherList",watcherList);
			LOGGER.debug("Link Types List---->  " + linkTypesListMap.size());
			responseData.put("linkTypeList",linkTypesListMap);
			LOGGER.debug("Dependency Status List ---->  " + dependencyStatusesListMap.size());
			responseData.put("dependencyStatusesListMap", dependencyStatusesListMap);

			LOGGER.debug("Fetch Dependencies List for User Id " + userId + " Successfully");			
			return responseData;
		} catch (Exception e) {
			// Only the user id reaches the caller; the cause's message and stack are not carried
			// into the new exception.
			throw new KendisException(
					"Error Occurred  While Fetching Dependencies (My View) for User --> " + userId);
		}
	}

	/**
	 * new ObjectId rejects a userId that is not a valid 24-hex-digit id with
	 * IllegalArgumentException before any query runs.
	 */
	private List<Watcher> loadWatchersListByUserId(String userId) {
		return mongoTemplate.find(new Query().addCriteria(Criteria.where("user.$id").is(new ObjectId(userId))),
				Watcher.class);
	}

	/**
	 * Takes the company from the current request's user context and keeps only users that
	 * tfSservice reports as logged-in company users; the result replaces the board's users.
	 */
	private void fetchUsersForSessionBoards(SessionBoard sessionBoard){
		List<User> users = new ArrayList<>();
		List<User> usersAll = userRepository.findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());
		for (User user: usersAll){
			if (tfSservice.isLoggedInCompanyUser(user)){
				users.add(user);
			}
		}
		sessionBoard.setUsers(users);
	}

	/**
	 * Boards whose session has ALM enabled with a valid TFS configuration are left untouched;
	 * every other board gets its items from the repository in sequence order.
	 */
	private void fetchFeaturesListForJiraAndKendisBoard(SessionBoard sessionBoard){
		try {
			if (sessionBoard.getSession().getAlmEnabled() && PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) return;
			else {
				List<SessionBoard> sessionBoards = new ArrayList<>();
				sessionBoards.add(sessionBoard);
				List<Item> bos = itemRepository.findBySessionBoardsInOrderBySequence(sessionBoards);
				List<Item> boardItems = new ArrayList<>();
				// An invalid repository result leaves the board with an empty list rather than
				// null.
				if (PropertyValidator.isValid(bos)) {
					for (Item item : bos) {
						boardItems.add(item);
					}
				}
				sessionBoard.setItems(boardItems);
			}
		}catch (Exception e) {
			LOGGER.error("Error occurred in method fetchFeaturesListForJiraAndKendisBoard()---" + e.getMessage());
			throw new KendisException(e.getMessage());
		}
	}

	/**
	 * Orders the session's dependency workflow statuses by the workflow's comma-separated
	 * statusSequence. Example: statuses loaded as [c, a, b] with sequence "a,b,c" are returned as
	 * [a, b, c]. Without a valid sequence the repository order is returned unchanged.
	 */
	private List<Status> fetchDependencyStatuses(SessionBoard sessionBoard){
		List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
		WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
		List<Status> sortedStatuses = new ArrayList<>();
		Map<String, Status> sortedStatusesMap = new HashMap<>();
		if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
				// Ids are split on bare commas, so the sequence must not contain spaces around
				// them or map lookups will not match.
				String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
				for (Status status : dependencyStatuses) {
					sortedStatusesMap.put(status.getId(), status);
				}
				for (String statusId : sortedStatusIds) {
					sortedStatuses.add(sortedStatusesMap.get(statusId));
				}
				return sortedStatuses;
		}
		return dependencyStatuses;
	}

	/**
	 * For ALM-enabled sessions a valid TFS configuration takes precedence over the list-based ALM
	 * configurations; link types are stored under the ALM account id. System link types are added
	 * under their own key once per request, but only when a board's session has newSystemLinkTypes
	 * set.
	 */
	private void fetchItemLinkTypeListBySessionBoard(HashMap<String, Object> linkTypesListMap, SessionBoard sessionBoard){
		if (sessionBoard.getSession().getAlmEnabled()) {
			if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
				fetchTfsLinkTypes(linkTypesListMap, sessionBoard);
			} else if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				fetchJiraLinkTypes(linkTypesListMap, sessionBoard);
			}
		} 
		if (!linkTypesListMap.containsKey("kendisLinkTypes") && sessionBoard.getSession().getNewSystemLinkTypes()) {
			fetchKendisLinkTypes(linkTypesListMap);
		}
	}

	/**
	 * Reads the system link types and, if none are stored yet, asks tfSservice to create them, so
	 * the first request on an empty database also seeds them.
	 */
	private void fetchKendisLinkTypes(HashMap<String, Object> linkTypesListMap){
		List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
		if (!PropertyValidator.isValid(kendisLinkTypes)){
			kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
		}
		linkTypesListMap.put("kendisLinkTypes", kendisLinkTypes);
	}

	/**
	 * Uses the account of the first entry in the session's ALM configurations only; the account-id
	 * key check skips the remote call for boards that share an account.
	 */
	private void fetchJiraLinkTypes(HashMap<String, Object> linkTypesListMap, SessionBoard sessionBoard){
		AlmAccount almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
		if (!linkTypesListMap.containsKey(almAccount.getId())){
			List<JiraIssueLinkType> jiraIssueLinkTypes = almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false);
			linkTypesListMap.put(almAccount.getId(), jiraIssueLinkTypes);
		}
	}

	/**
	 * Same caching by account id as fetchJiraLinkTypes, but the TFS call returns a map and only
	 * its "linkTypes" entry is stored.
	 */
	private void fetchTfsLinkTypes(HashMap<String, Object> linkTypesListMap, SessionBoard sessionBoard){
		AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		if (!linkTypesListMap.containsKey(almAccount.getId())) {
			HashMap<String, Object> tfsLinkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
			linkTypesListMap.put(almAccount.getId(),tfsLinkTypesResult.get("linkTypes"));
		}
	}


	/**
	 * Works in two phases. Native links are scanned to collect source and target item ids, team
	 * container ids and board ids, then items and containers are loaded in batches and attached.
	 * ALM dependencies not already represented by a native link are then loaded and enriched the
	 * same way using their jiraId or tfsId. Multimaps are used because several links can point at
	 * the same item or team container id.
	 */
	private HashMap<String, Object> getItemLinksForKendisAndALM(List<ItemLink> itemLinkList,
															   HashMap<String, Object> itemJiraDependenciesListMap,
															   List<String> sessionBoardIdList, String userId) {
		try {
			// List and maps to be used in response data
			List<String> itemLinkSourceItemIdsList = new ArrayList<>();
			List<String> jiraLinksSourceItemIdsList = new ArrayList<>();
			List<String> tfsLinksSourceItemIdsList = new ArrayList<>();
			List<String> itemLinkTargetItemIdsList = new ArrayList<>();
			List<String> jiraLinkTargetItemIdsList = new ArrayList<>();
			List<String> tfsLinkTargetItemIdsList = new ArrayList<>();
			List<String> sourceTeamContainerIdsList = new ArrayList<>();
			List<String> targetTeamContainerIdsList = new ArrayList<>();
			HashMap<String, Object> returnListMap = new HashMap<>();
			List<ItemJiraDependency> itemJiraDependencyList = new ArrayList<ItemJiraDependency>();
			Multimap<String, ItemLink> itemLinksSourceItemIdsListMap = ArrayListMultimap.create();
			Multimap<String, ItemJiraDependency> jiraLinksSourceItemIdsListMap = ArrayListMultimap.create();
			Multimap<String, ItemJiraDependency> tfsLinksSourceItemIdsListMap = ArrayListMultimap.create();
			Multimap<String, ItemLink> itemLinksTargetItemIdsListMap = ArrayListMultimap.create();
			Multimap<String, ItemJiraDependency> jiraLinksTargetItemIdsListMap = ArrayListMultimap.create();
			Multimap<String, ItemJiraDependency> tfsLinksTargetItemIdsListMap = ArrayListMultimap.create();
			Multimap<String, ItemLink> sourceTeamContainerIdsListMap = ArrayListMultimap.create();
			Multimap<String, ItemLink> targetTeamContainerIdsListMap = ArrayListMultimap.create();

			// extracting data from item Links
			itemLinkList.forEach(itemLink -> {
				getItemsAndTeamContainerIdsByItemLink(itemJiraDependenciesListMap, sessionBoardIdList,
						itemLinkSourceItemIdsList, itemLinkTargetItemIdsList, sourceTeamContainerIdsList,
						targetTeamContainerIdsList, itemLinksSourceItemIdsListMap, itemLinksTargetItemIdsListMap,
						sourceTeamContainerIdsListMap, targetTeamContainerIdsListMap, itemLink);
			});
			// Must run after the scan above, since it queries by the collected id lists and writes
			// into the links held by the multimaps.
			setItemAndTeamContainersForItemLink(itemLinkSourceItemIdsList, itemLinkTargetItemIdsList,
					sourceTeamContainerIdsList, targetTeamContainerIdsList, itemLinksSourceItemIdsListMap,
					itemLinksTargetItemIdsListMap, sourceTeamContainerIdsListMap, targetTeamContainerIdsListMap);

			// Load itemLinks of user from JIRA and TFs also
			List<ItemJiraDependency> almLinkDataList = getItemJiraDependencies(itemJiraDependenciesListMap, userId,
					itemJiraDependencyList);

			// TFS and non-TFS ALM links go into separate id lists and multimaps because their
			// items are matched on different fields.
			almLinkDataList.forEach(almLink -> {
				getItemsAndTeamContainerIdsByAlmLink(sessionBoardIdList, jiraLinksSourceItemIdsList,
						jiraLinkTargetItemIdsList, jiraLinksSourceItemIdsListMap, jiraLinksTargetItemIdsListMap,
						tfsLinksSourceItemIdsList, tfsLinkTargetItemIdsList, tfsLinksSourceItemIdsListMap,
						tfsLinksTargetItemIdsListMap, almLink);
			});
			
			setItemAndTeamContainersForAlmLink(jiraLinksSourceItemIdsList,jiraLinkTargetItemIdsList,
					jiraLinksSourceItemIdsListMap, jiraLinksTargetItemIdsListMap, tfsLinksSourceItemIdsList,
					tfsLinkTargetItemIdsList, tfsLinksSourceItemIdsListMap, tfsLinksTargetItemIdsListMap);

			LOGGER.debug("-------Preparing Response Data-------");
			LOGGER.debug("ItemLinkList----->  " + itemLinkList.size());
			LOGGER.debug("AlmDependenciesList----->  " + almLinkDataList.size());
			// almLinkDataList is the itemJiraDependencyList created above, filled by
			// getItemJiraDependencies.
			returnListMap.put("itemJiraDependenciesList", almLinkDataList);
			returnListMap.put("itemLinkList", itemLinkList);

			return returnListMap;
		} catch (Exception e) {
			// Logged at debug level only, then rethrown with the original message.
			LOGGER.debug("Error Occurred in method getItemLinksForKendisAndALM()--- " + e.getMessage());
			throw new KendisException(e.getMessage());
		}
	}

	/**
	 * Four batch queries: non-TFS links match items on jiraId and TFS links on tfsId, each for
	 * source and target sides. An empty id list produces an "in" query with no values, which
	 * matches no documents.
	 */
	private void setItemAndTeamContainersForAlmLink(List<String> jiraSourceItemIdsList, List<String> jiraTargetItemIdsList,
			Multimap<String, ItemJiraDependency> jiraSourceItemIdsListMap, Multimap<String, ItemJiraDependency> jiraTargetItemIdsListMap,
			List<String> tfsSourceItemIdsList, List<String> tfsTargetItemIdsList, Multimap<String, ItemJiraDependency> tfsSourceItemIdsListMap,
			Multimap<String, ItemJiraDependency> tfsTargetItemIdsListMap) {
		
		// getting sourceItems for jira ItemLinks
		List<Item> sourceItemList = getItemListByIdForJiraAlm(jiraSourceItemIdsList);
		setAlmLinkItemField(sourceItemList, jiraSourceItemIdsListMap, true, false);
		
		// getting targetItems for jira ItemLinks
		List<Item> targetItemList = getItemListByIdForJiraAlm(jiraTargetItemIdsList);
		setAlmLinkItemField(targetItemList, jiraTargetItemIdsListMap, false, false);
		
		// getting sourceItems for TFs ItemLinks
		sourceItemList = getItemListByTfsId(tfsSourceItemIdsList);
		setAlmLinkItemField(sourceItemList, tfsSourceItemIdsListMap, true, true);
		
		// getting targetItems for TFs ItemLinks
		targetItemList = getItemListByTfsId(tfsTargetItemIdsList);
		setAlmLinkItemField(targetItemList, tfsTargetItemIdsListMap, false, true);
	}

	/**
	 * Matches items whose tfsId is any of the given values; used for both source and target TFS
	 * ids.
	 */
	private List<Item> getItemListByTfsId(List<String> tfsSourceItemIdsList) {
		Query query = new Query();
		query.addCriteria(Criteria.where("tfsId").in(tfsSourceItemIdsList));
		return mongoTemplate.find(query, Item.class);
	}

	/**
	 * Non-TFS links take both ends from the target issue: its jiraParentId is used as the source
	 * key and its jiraId as the target key. TFS links take the tfsId of the separate source and
	 * target TFS items. The same link object is stored under both keys so both sides can be filled
	 * later.
	 */
	private void getItemsAndTeamContainerIdsByAlmLink(List<String> sessionBoardIdList, List<String> jiraSourceItemIdsList,
			List<String> jiraTargetItemIdsList, Multimap<String, ItemJiraDependency> jiraSourceItemIdsListMap,
			Multimap<String, ItemJiraDependency> jiraTargetItemIdsListMap, List<String> tfsSourceItemIdsList,
			List<String> tfsTargetItemIdsList, Multimap<String, ItemJiraDependency> tfsSourceItemIdsListMap,
			Multimap<String, ItemJiraDependency> tfsTargetItemIdsListMap, ItemJiraDependency almLink) {
		if (!almLink.getIsTFS()) {
			String sourceItemId = almLink.getTargetJiraIssue().getJiraParentId();
			jiraSourceItemIdsList.add(sourceItemId);
			jiraSourceItemIdsListMap.put(sourceItemId, almLink);
			String targetItemId = almLink.getTargetJiraIssue().getJiraId();
			jiraTargetItemIdsList.add(targetItemId);
			jiraTargetItemIdsListMap.put(targetItemId, almLink);
		} else {
			String sourceItemId = almLink.getSourceTFSItem().getTfsId();
			tfsSourceItemIdsList.add(sourceItemId);
			tfsSourceItemIdsListMap.put(sourceItemId, almLink);
			String targetItemId = almLink.getTargetTFSItem().getTfsId();
			tfsTargetItemIdsList.add(targetItemId);
			tfsTargetItemIdsListMap.put(targetItemId, almLink);
		}
		// Board ids are appended once per link, duplicates included; the later "in" query returns
		// each board once regardless.
		sessionBoardIdList.add(almLink.getSessionBoardId());
	}

	/**
	 * Item ids fall back to feature ids when the link has no item id; for example a link with
	 * sourceItemId null and sourceFeatureId "f1" is keyed by "f1" and is enriched only if an item
	 * document has id "f1".
	 */
	private void getItemsAndTeamContainerIdsByItemLink(HashMap<String, Object> itemJiraDependenciesListMap, List<String> sessionBoardIdList,
			List<String> sourceItemIdsList, List<String> targetItemIdsList, List<String> sourceTeamContainerIdsList,
			List<String> targetTeamContainerIdsList, Multimap<String, ItemLink> sourceItemIdsListMap,
			Multimap<String, ItemLink> targetItemIdsListMap, Multimap<String, ItemLink> sourceTeamContainerIdsListMap,
			Multimap<String, ItemLink> targetTeamContainerIdsListMap, ItemLink itemLink) {
		try {
			// The map is used as a set of ALM link ids, so the id is stored as both key and value.
			if (PropertyValidator.isValid(itemLink.getAlmLinkId())) itemJiraDependenciesListMap.put(itemLink.getAlmLinkId(),itemLink.getAlmLinkId());
			String sourceItemId = itemLink.getSourceItemId() == null ? itemLink.getSourceFeatureId() : itemLink.getSourceItemId();
			String targetItemId = itemLink.getTargetItemId() == null ? itemLink.getTargetFeatureId() : itemLink.getTargetItemId();
			sourceItemIdsList.add(sourceItemId);
			targetItemIdsList.add(targetItemId);
			sessionBoardIdList.add(itemLink.getSessionBoardId());
			sourceItemIdsListMap.put(sourceItemId, itemLink);
			targetItemIdsListMap.put(targetItemId, itemLink);
			sourceTeamContainerIdsList.add(itemLink.getSourceTeamContainerId());
			targetTeamContainerIdsList.add(itemLink.getTargetTeamContainerId());
			sourceTeamContainerIdsListMap.put(itemLink.getSourceTeamContainerId(), itemLink);
			targetTeamContainerIdsListMap.put(itemLink.getTargetTeamContainerId(), itemLink);
		} catch (Exception e) {
			LOGGER.debug("error occurred in method getItemsAndTeamContainerIdsByItemLink()---" + e.getMessage());
			throw new KendisException(e.getMessage());
		}
	}

	/**
	 * Loads source and target items by id, then source and target team containers, attaching each
	 * to the links that reference it.
	 */
	private void setItemAndTeamContainersForItemLink(List<String> sourceItemIdsList, List<String> targetItemIdsList,
			List<String> sourceTeamContainerIdsList, List<String> targetTeamContainerIdsList, Multimap<String, ItemLink> sourceItemIdsListMap,
			Multimap<String, ItemLink> targetItemIdsListMap, Multimap<String, ItemLink> sourceTeamContainerIdsListMap,
			Multimap<String, ItemLink> targetTeamContainerIdsListMap) {

		// getting sourceItems for ItemLinks
		try {
			List<Item> sourceItemList = getItemListById(sourceItemIdsList);
			setItemLinkItemField(sourceItemList, sourceItemIdsListMap, true);

			// getting targetItems for ItemLinks
			List<Item> targetItemList = getItemListById(targetItemIdsList);
			setItemLinkItemField(targetItemList, targetItemIdsListMap, false);

			// getting source and target TeamContainers data
			List<TeamContainer> sourceTcList = getTeamContainerListById(sourceTeamContainerIdsList);
			setItemLinkTeamContainerField(sourceTcList, sourceTeamContainerIdsListMap, true);

			List<TeamContainer> targetTcList = getTeamContainerListById(targetTeamContainerIdsList);
			setItemLinkTeamContainerField(targetTcList, targetTeamContainerIdsListMap, false);
		} catch (Exception e) {
			LOGGER.debug("Error occurred in method setItemAndTeamContainersForItemLink" + e.getMessage());
			throw new KendisException(e.getMessage());
		}

	}

	/**
	 * The user's watchers are queried again here. The dependencies whose jiraDependencyId is not
	 * among the native links' ALM ids are appended to itemJiraDependencyList, and that list is
	 * returned.
	 */
	private List<ItemJiraDependency> getItemJiraDependencies(HashMap<String, Object> itemJiraDependenciesListMap,
			String userId, List<ItemJiraDependency> itemJiraDependencyList) {

		List<Watcher> watcherList = loadWatchersListByUserId(userId);
		List<ItemJiraDependency> itemJiraDependenciesList = getItemJiraDependencyListByResponsible(userId, watcherList);

		itemJiraDependenciesList.forEach(itemJiraDependency -> {
			if (!itemJiraDependenciesListMap.containsKey(itemJiraDependency.getJiraDependencyId())) {
				itemJiraDependencyList.add(itemJiraDependency);
			}
		});
		return itemJiraDependencyList;
	}

	/**
	 * Matches boards by their own ids; repeated ids in the list do not return repeated boards.
	 */
	private List<SessionBoard> loadSessionBoardMetaInformation(List<String> sessionBoardIdList) {
		return mongoTemplate.find(
				new Query().addCriteria(Criteria.where("id").in(sessionBoardIdList)),
				SessionBoard.class);
	}

	/**
	 * Despite the parameter name, the ids are matched against each board's session DBRef, so this
	 * returns the boards belonging to the given sessions.
	 */
	@Override
	public List<SessionBoard> loadSessionBoardMetaInformationBySessionId(List<ObjectId> sessionBoardIdList) {
		return mongoTemplate.find(
				new Query().addCriteria(Criteria.where("session.$id").in(sessionBoardIdList)),
				SessionBoard.class);
	}

	/**
	 * For each loaded container, appends it to the teamContainers list of the item on the chosen
	 * side of every link that references the container id, creating the list when it is null.
	 * Links whose item was not loaded are passed over.
	 */
	private void setItemLinkTeamContainerField(List<TeamContainer> teamContainerList,
			Multimap<String, ItemLink> teamContainerIdsListMap, boolean isSourceTC) {
		teamContainerList.forEach(teamContainer -> {
			// Guava's ArrayListMultimap returns a List (empty for an unknown key), so the cast
			// holds and a container with no matching links does nothing.
			List<ItemLink> itemLinkList = (List<ItemLink>) teamContainerIdsListMap.get(teamContainer.getId());
			itemLinkList.forEach(itemLink -> {
				if (isSourceTC && itemLink.getSourceItem() != null) {
					if (itemLink.getSourceItem().getTeamContainers() == null) {
						itemLink.getSourceItem().setTeamContainers(new ArrayList<>());
						itemLink.getSourceItem().getTeamContainers().add(teamContainer);
					} else itemLink.getSourceItem().getTeamContainers().add(teamContainer);
				} else if (itemLink.getTargetItem() != null) {
					if (itemLink.getTargetItem().getTeamContainers() == null) {
						itemLink.getTargetItem().setTeamContainers(new ArrayList<>());
						itemLink.getTargetItem().getTeamContainers().add(teamContainer);
					} else itemLink.getTargetItem().getTeamContainers().add(teamContainer);
				}
			});

		});

	}

	/**
	 * The same Item instance is set on every link that references its id, so several links may
	 * share one in-memory item object.
	 */
	private void setItemLinkItemField(List<Item> itemList, Multimap<String, ItemLink> itemIdsListMap, boolean isSourceItem) {
		for (Item item : itemList) {
			List<ItemLink> itemLinkList = (List<ItemLink>) itemIdsListMap.get(item.getId());
			itemLinkList.forEach(itemLink -> {
				if (isSourceItem) itemLink.setSourceItem(item);
				else itemLink.setTargetItem(item);
			});
		}
	}

	/**
	 * The lookup key must match how the multimap was filled: tfsId for TFS links and jiraId
	 * otherwise, mirroring getItemsAndTeamContainerIdsByAlmLink.
	 */
	private void setAlmLinkItemField(List<Item> itemList, Multimap<String, ItemJiraDependency> itemIdsListMap, boolean isSourceItem, boolean isTFS) {
		for (Item item : itemList) {
			List<ItemJiraDependency> almLinkList;
			if (isTFS) almLinkList = (List<ItemJiraDependency>) itemIdsListMap.get(item.getTfsId());
			else almLinkList = (List<ItemJiraDependency>) itemIdsListMap.get(item.getJiraId());
			almLinkList.forEach(almLink -> {
				if (isSourceItem) almLink.setSourceItem(item);
				else almLink.setTargetItem(item);
			});
		}
	}

	/**
	 * Plain "in" lookups by document id used for the batch loads in
	 * setItemAndTeamContainersForItemLink.
	 */
	private List<TeamContainer> getTeamContainerListById(List<String> teamContainerIdsList) {
		return mongoTemplate.find(
				new Query().addCriteria(Criteria.where("id").in(teamContainerIdsList)),
				TeamContainer.class);
	}

	private List<Item> getItemListById(List<String> itemIdsList) {
		return mongoTemplate.find(
				new Query().addCriteria(Criteria.where("id").in(itemIdsList)),
				Item.class);
	}

	/**
	 * Matches items by their jiraId field, not their document id, because ALM links carry ALM-side
	 * ids.
	 */
	private List<Item> getItemListByIdForJiraAlm(List<String> itemIdsList) {
		return mongoTemplate.find(
				new Query().addCriteria(Criteria.where("jiraId").in(itemIdsList)),
				Item.class);
	}

	/**
	 * Builds one OR clause per watcher id plus responsible and reporter clauses for the user; for
	 * example two watchers give four clauses. With no watchers the two user clauses remain, so the
	 * OR list is never empty.
	 */
	private List<ItemJiraDependency> getItemJiraDependencyListByResponsible(String userId, List<Watcher> watcherList) {
		Query query = new Query();

		Criteria criteria = new Criteria();
		
		List<Criteria> criterias = watcherList.stream()
				.map(watcher -> Criteria.where("watcherList.$id").is(new ObjectId(watcher.getId())))
				.collect(Collectors.toList());
		criterias.add(Criteria.where("responsible.$id").is(new ObjectId(userId)));
		criterias.add(Criteria.where("reporter.$id").is(new ObjectId(userId)));
		
		criteria.orOperator(criterias.toArray(new Criteria[criterias.size()]));
		query.addCriteria(criteria);
		
		return mongoTemplate.find(query, ItemJiraDependency.class);
	}

	/**
	 * Same OR query shape as getItemJiraDependencyListByResponsible, applied to the ItemLink
	 * collection.
	 */
	private List<ItemLink> getItemLinkListByUserIdAndWatcherId(String userId, List<Watcher> watcherList) {

		Query query = new Query();

		Criteria criteria = new Criteria();
		
		List<Criteria> criterias = watcherList.stream()
				.map(watcher -> Criteria.where("watcherList.$id").is(new ObjectId(watcher.getId())))
				.collect(Collectors.toList());
		criterias.add(Criteria.where("responsible.$id").is(new ObjectId(userId)));
		criterias.add(Criteria.where("reporter.$id").is(new ObjectId(userId)));
		
		criteria.orOperator(criterias.toArray(new Criteria[criterias.size()]));
		query.addCriteria(criteria);
		
		return mongoTemplate.find(query, ItemLink.class);
	}

    /**
     * Returns all Risk workflows (creating the default one if none exist),
     * each with its statuses ordered by the workflow's status sequence.
     */
    @Override
    public List<WorkFlow> getAllWorkFlows() {
        // When no Risk workflow exists, one is created and the query repeated so the newly saved
        // documents are returned with their ids.
        List<WorkFlow> workFlows = workFlowRepository.findAllByWorkflowType("Risk");
        if (workFlows.size() == 0) {
            createWorkFlow();
            workFlows = workFlowRepository.findAllByWorkflowType("Risk");
        }

        // Each workflow's statuses are reordered by its comma-separated statusSequence, using the
        // same id-map technique as fetchDependencyStatuses, and set on the workflow object
        // returned to the caller.
        List<Status> statuses = null;
        for (WorkFlow workFlow : workFlows) {
            statuses = statusRepository.findByWorkFlow(workFlow);

            List<Status> sortedStatuses = new ArrayList<>();
            Map<String, Status> sortedStatusesMap = new HashMap<>();
            String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
            for (Status status : statuses) {
                sortedStatusesMap.put(status.getId(), status);
            }
            for (String statusId : sortedStatusIds) {
                sortedStatuses.add(sortedStatusesMap.get(statusId));
            }
            workFlow.setStatuses(sortedStatuses);
        }

        return workFlows;
    }

    private void createWorkFlow() {
        WorkFlow workFlow = new WorkFlow();
        workFlow.setWorkflowType(WorkFlow.WorkFlowType.Risk.toString());
        workFlow.setTitle("Risk WorkFlow");
        WorkFlow savedWorkFlow = workFlowRepository.save(workFlow);

        // create statuses
        Status status1 = new Status();
        status1.setCategory("ToDo");
        status1.setTitle("Open");
        status1.setWorkFlow(workFlow);
        statusRepository.save(status1);

        Status status2 = new Status();
        status2.setCategory("InProgress");
        status2.setTitle("Owned");
        status2.setWorkFlow(workFlow);
        statusRepository.save(status2);

        Status status3 = new Status();
        status3.setCategory("Done");
        status3.setTitle("Accepted");
        status3.setWorkFlow(workFlow);
        statusRepository.save(status3);

        Status status4 = new Status();
        status4.setCategory("Done");
        status4.setTitle("Mitigated");
        status4.setWorkFlow(workFlow);
        statusRepository.save(status4);

        Status status5 = new Status();
        status5.setCategory("Done");
        status5.setTitle("Resolved");
        status5.setWorkFlow(workFlow);
        statusRepository.save(status5);

        // update workflow with statuse's sequence
        String sequence = status1.getId() + "," + status2.getId() + "," + status3.getId() + "," + status4.getId() +
                "," + status5.getId();
        // The ids read here were assigned by the preceding saves; Spring Data sets the generated
        // id on the saved entity.
        workFlow.setStatusSequence(sequence);
        workFlowRepository.save(workFlow);
    }

    /**
     * This method gets all risk registers and risks of given user from database and returns them
     * (Risks and Risk Registers for which user is Responsible or Snooper)
     *
     * @param userId - user Id
     */
    @Override
    public HashMap<String, Object> getRisksListByUserId(String userId) {
        try {
            LOGGER.debug("In Method getRisksListByUserId");
            LOGGER.debug("Going to fetch risks List for User with id: " + userId);

            // fetching user's watchers list from database
            List<Watcher> watcherList = loadWatchersListByUserId(userId);

            // fetching Risks from Database
            List<Risk> riskList = loadRisksByResponsibleFieldAndWatcherField(userId, watcherList);

            // This exception is caught by the method's own catch and rethrown with the same
            // message; it also ensures the register helper below gets a non-empty list.
            if (riskList.size() == 0) {
                throw new KendisException("No Risks Found For User with id " + userId);
            }

            LOGGER.debug("Risks Of Size -> " + riskList.size() + " are Found");

            // extracting risk registers from Risks List
            Map<String, Object> returnedRiskRegisterInfoMap = getRiskRegisterAndRiskRegisterIdsListFromRisks(riskList);
            // fetching Session Boards for Risk Registers and Risk Registers for Sessions Boards
            assignSessionBoardFieldToRiskRegister(returnedRiskRegisterInfoMap);

            // May create the default Risk workflow as a side effect.
            List<WorkFlow> workFlows = getAllWorkFlows();

            LOGGER.debug("Preparing Response Data");
            // preparing response data and returning it
            HashMap<String, Object> responseData = new HashMap<>();
            responseData.put("riskRegisterList", returnedRiskRegisterInfoMap.get("riskRegisterList"));
            responseData.put("risksList", riskList);
            responseData.put("watcherList", watcherList);
            // "sessionBoards" is present only when assignSessionBoardFieldToRiskRegister found
            // both sessions and boards, so callers can receive null here.
            responseData.put("sessionBoards", returnedRiskRegisterInfoMap.get("sessionBoards"));
            // all below maps for corresponding lists
            responseData.put("riskRegisterIdsListMap", returnedRiskRegisterInfoMap.get("riskRegisterIdsListMap"));
            // Risk ids are sent separately as a plain list of strings.
            responseData.put("riskids", riskList.stream().map(BaseEntity::getId).collect(Collectors.toList()));
            responseData.put("workFlows", workFlows);

            return responseData;
        } catch (Exception e) {
            LOGGER.error("Error Occurred while fetching Risks List For User With Id-->" + userId);
            throw new KendisException(e.getMessage());
        }
    }

    /**
     * Joins risk registers to session boards in two queries: sessions whose riskRegister DBRef is
     * one of the register ids, then boards whose session is one of those sessions. Each board is
     * then set on its register through board → session id → session → register id → register. The
     * result list is added to the shared map under "sessionBoards".
     */
    private void assignSessionBoardFieldToRiskRegister(Map<String, Object> returnedRiskRegisterInfoMap) {
        List<ObjectId> riskRegisterIdsList = (List<ObjectId>) returnedRiskRegisterInfoMap.get("riskRegisterIdsList");
        HashMap<String, Object> riskRegisterIdsListMap = (HashMap<String, Object>) returnedRiskRegisterInfoMap.get("riskRegisterIdsListMap");
        HashMap<String, Object> riskRegisterSessionBoardListMap = new HashMap<>();

        // fetching sessions from database that are connected with risk registers(riskRegisterIds)
        Query query = new Query();
        // Only id, title and riskRegister are loaded, which is all the lookup below needs.
        query.fields().include("id").include("title").include("riskRegister");
        query.addCriteria(Criteria.where("riskRegister.$id").in(riskRegisterIdsList));
        List<Session> sessions = mongoTemplate.find(query, Session.class);

        if (sessions.size() == 0) {
            return;
        }

        LOGGER.debug("Sessions List of size " + sessions.size() + " returned");
        LOGGER.debug("Going to fetch sessionBoards by session Ids");

        // fetching sessionBoards that are connected with sessions(sessionIdsList)
        List<ObjectId> sessionBoardsIdsList = new ArrayList<ObjectId>();
        // Sessions are keyed by id so each board's session reference can be resolved to the fully
        // loaded session and its register.
        sessions.forEach(session -> {
            sessionBoardsIdsList.add(new ObjectId(session.getId()));
            riskRegisterSessionBoardListMap.put(session.getId(), session);
        });
        query = new Query();
        // Projects only the board fields needed in the response; session is included because the
        // assignment loop uses it.
        query.fields().include("id").include("session").include("teamSequence").include("containers").include("teams");
        query.addCriteria(Criteria.where("session.$id").in(sessionBoardsIdsList));
        List<SessionBoard> sessionBoards = mongoTemplate.find(query, SessionBoard.class);

        if (sessionBoards.size() == 0) {
            return;
        }

        LOGGER.debug("SessionBoards List of size " + sessionBoards.size() + " returned");
        LOGGER.debug("Going to assign sessionBoard Field for each risk Register");

        // Assigning corresponding session Board object to risk Register for each sessionBoards
        sessionBoards.forEach(sessionBoard -> {
            // If a session has several boards, each one overwrites the register's sessionBoard, so
            // the register keeps the board processed last.
            Session session = (Session) riskRegisterSessionBoardListMap.get(sessionBoard.getSession().getId());
            RiskRegister riskRegister = (RiskRegister) riskRegisterIdsListMap.get(session.getRiskRegister().getId());
            riskRegister.setSessionBoard(sessionBoard);
        });

        returnedRiskRegisterInfoMap.put("sessionBoards", sessionBoards);
    }

    /**
     * extracts Risk registers from Risks List
     *
     * @param riskList - list of risks for user
     * @return map holding the risk register list, the risk register ids list and a map of
     * risk registers by id, or null if the risk list is empty
     */
    private Map<String, Object> getRiskRegisterAndRiskRegisterIdsListFromRisks(List<Risk> riskList) {
        if (riskList.size() > 0) {
            // list and maps for data to be returned
            HashMap<String, Object> returnDataMap = new HashMap<>();
            HashMap<String, Object> riskRegisterIdsListMap = new HashMap<>();
            List<RiskRegister> riskRegisterList = new ArrayList<>();
            List<ObjectId> riskRegisterIds = new ArrayList<>();

            riskList.forEach(risk -> {
                // Registers are de-duplicated by id, keeping the instance from the first risk that
                // references it. Example: risks r1 and r2 in register A and r3 with no register
                // give riskRegisterList [A] and one id.
                if (risk.getRiskRegister() != null &&
                        !riskRegisterIdsListMap.containsKey(risk.getRiskRegister().getId())) {
                    riskRegisterList.add(risk.getRiskRegister());
                    riskRegisterIds.add(new ObjectId(risk.getRiskRegister().getId()));
                    riskRegisterIdsListMap.put(risk.getRiskRegister().getId(), risk.getRiskRegister());
                }
            });

            returnDataMap.put("riskRegisterList", riskRegisterList);
            returnDataMap.put("riskRegisterIdsList", riskRegisterIds);
            returnDataMap.put("riskRegisterIdsListMap", riskRegisterIdsListMap);

            return returnDataMap;
        }
        return null;
    }


    /**
     * fetches Risks List by watcher list (for risks in which user is snooper) and by
     * risk's responsible field that is ---->  user
     */
    private List<Risk> loadRisksByResponsibleFieldAndWatcherField(String userId, List<Watcher> watcherList) {
        Query query = new Query();

        Criteria criteria = new Criteria();

        // Same watcher-based OR as for links, but only the responsible clause is added for the
        // user; reporter is not considered for risks.
        List<Criteria> criterias = watcherList.stream()
                .map(watcher -> {
                            return Criteria.where("watcherList.$id").is(new ObjectId(watcher.getId()));
                        }
                ).collect(Collectors.toList());
        criterias.add(Criteria.where("responsible.$id").is(new ObjectId(userId)));
        criteria.orOperator(criterias.toArray(new Criteria[criterias.size()]));
        query.addCriteria(criteria);

        return mongoTemplate.find(query, Risk.class);
    }


    /**
     * Finds every field definition titled "Responsible" with type "userpicker", then base items of
     * type "Impediment" whose value under any of those fields has an id equal to the user id.
     * Sessions referenced by the items' base item links are returned alongside them.
     */
    @Override
    public HashMap<String, Object> getImpedimentsListByUserId(String userId) {
        try {

            LOGGER.debug("In method getImpedimentsListByUserId");
            LOGGER.debug("fetching impediments list for user with id ->" + userId);

            // Impediment Responsible fieldName in Fields collection
            String FIELD_TITLE = "Responsible";
            // Impediment Responsible fieldType in Fields collection
            String FIELD_TYPE = "userpicker";
            //Impediment type
            String ITEM_TYPE = "Impediment";

            // response data object
            HashMap<String, Object> responseData;

            List<ObjectId> fieldsIdsList = new ArrayList<>();

            // The list is filled in place; the returned reference is the same list and is not
            // needed.
            getFieldsIdListByTitleAndType(FIELD_TITLE, FIELD_TYPE, fieldsIdsList);

            // Without such field definitions the OR below would have no clauses, so the method
            // stops here instead.
            if (!PropertyValidator.isValid(fieldsIdsList)) {
                LOGGER.error("No Impediments Responsible Found.");
                throw new KendisException("No Impediments Responsible Found.");
            }

            List<BaseItem> impedimentsList = getImpedimentsByUserIdAndFieldsId(fieldsIdsList, userId, ITEM_TYPE);

            HashMap<String, Session> sessionBoardsMap = getSessions(impedimentsList);

            LOGGER.debug("Preparing response Data");
            LOGGER.debug("Got Impediments of size --->" + impedimentsList.size());

            responseData = new HashMap<>();
            responseData.put("items", impedimentsList);
            responseData.put("sessionsMap", sessionBoardsMap);
            return responseData;
        } catch (Exception e) {
            // Only the user id reaches the caller; the specific cause, such as the missing
            // Responsible field, is not carried into this message.
            throw new KendisException("Error Occurred while fetching impediments list for user with id ->" + userId);
        }
    }


    /**
     * Each field's string id is converted to ObjectId, so an id that is not valid hex fails here
     * and is rethrown.
     */
    private List<ObjectId> getFieldsIdListByTitleAndType(String fieldTitle, String fieldType, List<ObjectId> fieldsIdsList) {

        try {
            List<Fields> fieldsList = fieldsRepository.findAllByTitleAndType(fieldTitle, fieldType);
            for (Fields fields : fieldsList) {
                fieldsIdsList.add(new ObjectId(fields.getId()));
            }
            return fieldsIdsList;
        } catch (Exception e) {
            LOGGER.error("Error occurred in method getFieldsIdListByTitleAndType()--" + e.getMessage());
            throw new KendisException(e.getMessage());
        }

    }

    /**
     * Example: field ids f1 and f2 give (fields.f1.id == userId OR fields.f2.id == userId) AND
     * type == "Impediment". The user id is compared as a plain string here, not as an ObjectId as
     * in the DBRef queries above.
     */
    private List<BaseItem> getImpedimentsByUserIdAndFieldsId(List<ObjectId> fieldsIdsList, String userId, String itemType) {

        try {
            Query query = new Query();
            Criteria[] criterias = fieldsIdsList.stream()
                    .map(fieldId -> Criteria.where(String.format("fields.%s.id", fieldId))
                            .is(userId))
                    .toArray(Criteria[]::new);

            query.addCriteria(new Criteria().orOperator(criterias));
            query.addCriteria(Criteria.where("type").is(itemType));

            return mongoTemplate.find(query, BaseItem.class);
        } catch (Exception e) {
            LOGGER.error("Error occurred in method getImpedimentsByUserIdAndFieldsId()---" + e.getMessage());
            throw new KendisException(e.getMessage());
        }

    }

    private HashMap<String, SessionBoard> getSessionBoards(List<BaseItem> impedimentsList) {

        List<ObjectId> sessionBoardIds = new ArrayList<>();
        HashMap<String, SessionBoard> sessionBoardsIdMap = new HashMap<>();
        Multimap<String, BaseItem> sessionBoardToImpedimentsListMap = ArrayListMultimap.create();

        impedimentsList.stream().forEach(impediment -> {
            if (impediment.getBaseItemLinks() != null && impediment.getBaseItemLinks().size() > 0) {
                sessionBoardIds.add(new ObjectId(impediment.getBaseItemLinks().get(0).getSessionId()));
                sessionBoardIds.add(new ObjectId(impediment.getBaseItemLinks().get(1).getSessionId()));
                sessionBoardsIdMap.put(impediment.getBaseItemLinks().get(0).getSessionId(), null);
                sessionBoardsIdMap.put(impediment.getBaseItemLinks().get(1).getSessionId(), null);
                sessionBoardToImpedimentsListMap.put(impediment.getBaseItemLinks().get(0).getSessionId(), impediment);
                sessionBoardToImpedimentsListMap.put(impediment.getBaseItemLinks().get(1).getSessionId(), impediment);
            }
        });

        List<SessionBoard> sessionBoards = loadSessionBoardMetaInformationBySessionId(sessionBoardIds);
        sessionBoards.forEach(sessionBoard -> {
            sessionBoardsIdMap.put(sessionBoard.getId(), sessionBoard);

            List<BaseItem> impediments = (List<BaseItem>) sessionBoardToImpedimentsListMap.get(sessionBoard.getSession().getId());
            impediments.forEach(impediment -> impediment.setSessionBoard(sessionBoard));

        });

        return sessionBoardsIdMap;
    }

    // collects the sessions referenced by the items' base item links, keyed by session id
    private HashMap<String, Session> getSessions(List<BaseItem> impedimentsList) {
        // A set removes repeated session ids across items; links without a valid session id are
        // skipped, and all sessions are then loaded in one repository call.
        HashMap<String, Session> sessionIdMap = new HashMap<>();
        Set<String> sessionIds = new HashSet<>();

        for (BaseItem item : impedimentsList) {
            List<BaseItemLink> baseItemLinks = item.getBaseItemLinks();
            if (PropertyValidator.isValid(baseItemLinks)) {
                for (BaseItemLink baseItemLink : baseItemLinks) {
                    if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getSessionId())) {
                        sessionIds.add(baseItemLink.getSessionId());
                    }
                }
            }
        }

        List<Session> sessions = sessionRepository.findSessionByIdIn(new ArrayList<>(sessionIds));
        for (Session session : sessions) {
            sessionIdMap.put(session.getId(), session);
        }
        return sessionIdMap;
    }

    /**
     * Returns base items of type "ActionPoint" whose title embeds a data-mention-id attribute for
     * the given id, together with the sessions their links point to.
     */
    @Override
    public HashMap<String, Object> getActionPointsByMentionId(String dataMentionId) {
        try {

            // ActionPoint Type in BaseItems collection
            String ITEM_TYPE = "ActionPoint";

            // response data object
            HashMap<String, Object> responseData;

            List<BaseItem> actionPointsByMention = getActionPointsByMention(dataMentionId, ITEM_TYPE);

            // Thrown inside the try, so it is caught below, logged and rethrown with the same
            // message.
            if (actionPointsByMention.size() == 0) throw new KendisException("NO Action Points Found");

            HashMap<String, Session> sessionBoardsMap = getSessions(actionPointsByMention);

            responseData = new HashMap<>();

            LOGGER.debug("Preparing Response Data");
            LOGGER.debug("Found Action Points List of size---> " + actionPointsByMention.size());
            responseData.put("items", actionPointsByMention);
            responseData.put("sessionsMap", sessionBoardsMap);

            return responseData;
        } catch (Exception e) {
            LOGGER.error("Error occurred in method getActionPointsByMentionId()---" + e.getMessage());
            throw new KendisException(e.getMessage());
        }
    }

    private List<BaseItem> getActionPointsByMention(String dataMentionId, String itemType) {
        Query query = new Query();

        query.addCriteria(Criteria.where("type").is(itemType));
        // Pattern.quote makes any regex metacharacters in the id match literally; the pattern is
        // unanchored, so the attribute may appear anywhere in the title's markup.
        query.addCriteria(Criteria.where("title").regex("data-mention-id=\"" + Pattern.quote(String.valueOf(dataMentionId))));

        return mongoTemplate.find(query, BaseItem.class);
    }

    /**
     * Loads a base item and makes sure it has a field template before returning it; a missing item
     * raises an exception.
     */
    @Override
    public HashMap<String, Object> loadActionPointWithTemplate(String id) {
        BaseItem baseItem = baseItemRepository.findOne(id);

        if (!PropertyValidator.isValid(baseItem)) {
            LOGGER.debug("Cannot find Action Point with id " + id);
            throw new KendisException("cannot find action point with id " + id);
        }

        // A template is attached only when the item has no valid itemType and its template is
        // absent, has no id, or has id "0"; otherwise the item is returned as stored.
        if (!PropertyValidator.isValid(baseItem.getItemType())
                && (baseItem.getFieldsTemplate() == null
                || baseItem.getFieldsTemplate().getId() == null
                || "0".equals(baseItem.getFieldsTemplate().getId()))) {
            // Templates are looked up by the item's type, so items of one type share a template.
            FieldTemplate template = fieldTemplateRepository.findByType(baseItem.getType());

            if (template == null) {
                template = new FieldTemplate();
                List<Fields> fields = new ArrayList<>();
                fields.add(new Fields("1", "Title", "simpleEditor", null, false, true, false, false,
                        null, null, null));
                // The Title field is saved before the template so the template refers to persisted
                // field documents.
                fields = fieldsRepository.save(fields);
                template.setConfiguredFields(fields);
                template.setType(baseItem.getType());
                template = fieldTemplateRepository.save(template);
                LOGGER.debug("New Template Created with Configured Fields");
                baseItem.setFieldsTemplate(template);
            } else {
                baseItem.setFieldsTemplate(template);
            }

            // Persists the attached template reference so later loads take the early path and skip
            // this block.
            baseItemRepository.save(baseItem);
        }

        LOGGER.debug("Preparing Response Data");
        HashMap<String, Object> responseData = new HashMap<String, Object>();
        responseData.put("item", baseItem);

        return responseData;
    }
}
