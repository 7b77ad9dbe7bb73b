package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that turns fetched Jira issues into Kendis features and stories during a resync.
 * Each public call runs in one transaction.
 */
@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private JiraIssueRepository jiraIssueRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ScoreCardService scoreCardService;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
	/**
	 * Converts the fetched Jira parent and child issues into Kendis items and returns
	 * {parentItems, childItems, parentItems.size()}. It fills kendisIdsMap and existingItemMap as
	 * it goes. In read-only mode it only builds the new and missing maps for preview and skips
	 * every delete and save.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public Object[] convertJiraIssuesToKendisItem(ResyncParamsVO param, Map<String, Item> existingItemMap,
			Map<String, String> kendisIdsMap, List<Status> newStatuses) throws Exception {

		Date now = new Date();
		Gson gson = new Gson();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		String jiraFilterId = param.filter.getId();
		AlmAccount almAccount = param.almConfigurations.getAlmAccount();
		List<Status> statuses = statusRepository.findBySessionId(param.session.getId());
		List<Status> linkStatuses = statusRepository.findByWorkFlow(param.session.getDependencyWorkFlow());

		Map<String, Status> statusMap = getStatusMapFromStatuses(statuses);
		Map<String, Status> linkStatusMap = getLinkStatusMapFromStatuses(linkStatuses);
		Map<String, Object> fields = getMetaForItemFields(param, almAccount);

		Map<String, List<ItemJiraDependency>> parentJiraDependencyMap = new HashMap<String, List<ItemJiraDependency>>();
		Set<Item> parentItems = new HashSet<Item>();
		Set<String> jiraIds = new HashSet<String>();
		List<String> idsToRemove = new ArrayList<>();
		Map<String, Boolean> itemLinksMap = new HashMap<>();
		List<JiraIssue> jiraParentIssues = new ArrayList<>();
		Map<String, Object> jiraItemLinksMap = new HashMap<String, Object>();
		Map<String, Object> jiraLinksByIdMap = new HashMap<String, Object>();
		Map<String, HashMap<String, ? super Object>> missingItemMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> newItemMap = new HashMap<>();
		List<ItemJiraDependency> linksToBeDeleted = new ArrayList<ItemJiraDependency>();
		Map<String, String> oldCategoryByItemIdMap = new HashMap<>();
		Map<String, Set<String>> openOrResolveDependenciesMap = new HashMap<String, Set<String>>();
		Set<String> openStatusDependencies = new HashSet<String>();
		Set<String> resolveStatusDependencies = new HashSet<String>();
		openOrResolveDependenciesMap.put("Open", openStatusDependencies);
		openOrResolveDependenciesMap.put("Resolved", resolveStatusDependencies);
		// debug stays null unless the account or the logged-in user has debugging on. Every
		// debug.add is guarded by that check.
		List<String> debug = null;
		if (almAccount.isDebug()
				|| PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().getLoggedInUser().isDebug()) {
			debug = new ArrayList<String>();
		}
		// Ensures later adds of the flagged field and team-mapping fields have a set to go into.
		if (param.extraFields == null)
			param.extraFields = new HashSet<>();
		if (PropertyValidator.isValid(param.session.getJiraFlaggedField()))
			param.extraFields.add(param.session.getJiraFlaggedField());
		if (PropertyValidator.isValid(jiraFilterId) && !jiraFilterId.contains("AddExisting"))
			KendisUtils.pushProgressUpdates("ResyncProgress", param.syncId, "{\"div\":\"convert_feature\"}",
					pushResponseRepository, true);
		if (debug != null) {
			debug.add(
					"=============================================================================================================================");
			debug.add("[" + jiraFilterId + "] syncing filter id");
		}
		// jiraIds stays empty without a filter map. It is used in the final cleanup when there is
		// no filter id.
		if (PropertyValidator.isValid(param.jiraIssueFilterMap))
			jiraIds = param.jiraIssueFilterMap.keySet();
		jiraParentIssues = param.jiraIssuesParent;

		List<Container> boardContainers = null;
		// Links are looked up only when writing to a board. itemLinksMap marks every team
		// container that is the source or target of a link, and applyTeamContainers uses it when
		// empty cards are removed.
		if (!param.isReadOnly && PropertyValidator.isValid(param.sessionBoardId)) {

			BasicDBObject query = new BasicDBObject();
			query.put("archive", new BasicDBObject("$ne", true));
			query.put("tenant", tenant);
			query.put("_id", new ObjectId(param.sessionBoardId));
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
			DBCursor cursor = collection.find(query);
			if (cursor.hasNext()) {
				boardContainers = new ArrayList<>();
				BasicDBObject board = (BasicDBObject) cursor.next();
				if (PropertyValidator.isValid(board.get("containers"))) {
					List<DBRef> sprints = (List<DBRef>) board.get("containers");
					for (DBRef ref : sprints) {
						boardContainers.add(new Container(String.valueOf(ref.getId())));
					}
				}

				List<TeamContainer> boardTeamContainers = teamContainerRepository.findByContainerIn(boardContainers);
				List<String> tcids = new ArrayList<>();
				for (TeamContainer teamContainer : boardTeamContainers) {
					tcids.add(teamContainer.getId());
				}
				List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcids, tcids);

				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
						itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		customRepositoryImpl.parseSyncMapperBySprintId(param);
	
		Set<String> parenJiraIds = new HashSet<String>();
		
		// A map passed in is reused only on a bucket sync. Otherwise existing features are
		// reloaded, and findJiraItems fills parenJiraIds.
		if(existingItemMap == null || !param.bucketSync)
			existingItemMap = findJiraItems(tenant, Item.Type.Feature.name(), param, parenJiraIds, null);
		
		if (existingItemMap != null) {
			// In read-only mode every stored feature starts out as missing and is cleared at the
			// end of the parent loop if Jira returns it. In write mode on a normal sync, features
			// not ticked in checkedForDEL are dropped from kendisIdsMap so their children are
			// skipped too. Ticked ones are queued for deletion. A refresh or forced update queues
			// nothing.
			for (String jiraId : parenJiraIds) {
				Item item = existingItemMap.get(jiraId);
				if (param.isReadOnly) {
					HashMap<String, Object> _item = (HashMap<String, Object>) item.toSimpleObject();
					if (param.isReferesh)
						_item.put("notSynced", true);
					if ((param.jiraIdsMap == null || param.jiraIdsMap.containsKey(jiraId)) && !param.isReferesh)
						missingItemMap.put(jiraId, _item);
				}
				kendisIdsMap.put(item.getId(), jiraId);
	
				if (!param.isReadOnly) {
					if (!param.isReferesh && !param.forceUpdate) {
						if (param.checkedForDEL != null && !Boolean.TRUE.equals(param.checkedForDEL.get(jiraId))) {
							kendisIdsMap.remove(item.getId());
							continue;
						}
						idsToRemove.add(item.getId());
					}
					continue;
				}
				idsToRemove.add(item.getId());
			}
	
		}
	
		// Auto and smart syncs never delete features.
		if (!param.isReadOnly && !param.isAutoSync  && !param.isSmartSync)
			KendisUtils.putDeletedItems(missingItemMap, itemRepository.deleteBySessionBoardsIdInAndIdIn(param.sessionBoardId, idsToRemove));

		if (PropertyValidator.isValid(jiraParentIssues)) {
			for (JiraIssue jIssue : jiraParentIssues) {
				// A null checkedForADD means every issue is added. Otherwise only ticked issues
				// are added, except on refresh.
				if (!param.isReadOnly && !param.isReferesh && param.checkedForADD != null && !Boolean.TRUE.equals(param.checkedForADD.get(jIssue.getJiraId())))
					continue;
					
				
				// The nanosecond clock is divided as a long before it becomes a Double, so the
				// sequence moves in 100-microsecond steps with 1000 added. For example,
				// 5,000,000,000 ns gives 50000 + 1000 = 51000.0. It is reset before every issue so
				// that new cards are ordered by when they were converted.
				fields.put("sequence", new Double(System.nanoTime() / 100000) + 1000);
				Item item = jIssue.getItemFromJiraIssue(fields, param.extraFields, almAccount);
				// Drops values that were stored under a null field key.
				item.getJiraFieldByKey().remove(null);
				if (PropertyValidator.isValid(param.session.getwsjfAlmEnabled())
						&& PropertyValidator.isValid(param.session.getwsjfAlmFieldKey())
						&& jIssue.getMapFields().containsKey(param.session.getwsjfAlmFieldKey())) {
					item.setAlmScoreField((Double) jIssue.getMapFields().get(param.session.getwsjfAlmFieldKey()));
				}
				if (item.getSessionBoards() != null && item.getSessionBoards().size() > 0
						&& item.getSessionBoards().get(0) != null
						&& item.getSessionBoards().get(0).getSession() == null)
					item.getSessionBoards().get(0).setSession(param.session);
	
				item.setStatus(jIssue.getItemStatus(item,statusMap,newStatuses));
				if (PropertyValidator.isValid(param.filter.getIssueType()))
					item.setIssueType(param.filter.getIssueType());
				if (param.filter.getFilterFetchedBy() != null)
					item.setFetchedBy(param.filter.getFilterFetchedBy());
	
				// An existing feature keeps its Kendis-owned data: id, team containers, ordering,
				// links, score and creation date. Due, start and end dates are taken from storage
				// only when Jira supplies none.
				if (existingItemMap.containsKey(item.getJiraId())) {
					Item existingItem = existingItemMap.get(item.getJiraId());
					item.setId(existingItem.getId());
					if (param.removeEmptyCards)
						item.applyTeamContainers(existingItem.getTeamContainers(), itemLinksMap);
					else
					item.setTeamContainers(existingItem.getTeamContainers());
					item.setSequence(existingItem.getSequence());
					item.setBacklogSequence(existingItem.getBacklogSequence());
					item.setItemLinks(existingItem.getItemLinks());
					item.setLinkTypes(existingItem.getLinkTypes());
					item.setLinkType(existingItem.getLinkType());
						item.setIssueType(existingItem.getIssueType());
					item.setOriginItemId(existingItem.getOriginItemId());
					item.setDuplicateOfId(existingItem.getDuplicateOfId());
					item.setSolutionSourceItemLinks(existingItem.getSolutionSourceItemLinks());
					item.setSolutionTargetItemLinks(existingItem.getSolutionTargetItemLinks());
					item.setCreatedOn(existingItem.getCreatedOn());
					item.setScore(existingItem.getScore());
					item.setScoreParams(existingItem.getScoreParams());
					if (!PropertyValidator.isValid(item.getDueDate()))
						item.setDueDate(existingItem.getDueDate());
					if (!PropertyValidator.isValid(item.getStartDate()))
						item.setStartDate(existingItem.getStartDate());
					if (!PropertyValidator.isValid(item.getEndDate()))
						item.setEndDate(existingItem.getEndDate());
					if (!PropertyValidator.isValid(existingItem.getJiraFilter()) && PropertyValidator.isValid(jiraFilterId)
							&& !jiraFilterId.contains("AddExisting"))
						item.setJiraFilter(jiraFilterId);
	
					if (PropertyValidator.isValid(existingItem.getJiraDependencies())) {
	
						for (ItemJiraDependency dependency : existingItem.getJiraDependencies()) {
							if (PropertyValidator.isValid(dependency)) {
								jiraLinksByIdMap.put(dependency.getJiraDependencyId(), dependency);
							}
						}
					}
					jiraItemLinksMap.put(existingItem.getId(), jiraLinksByIdMap);
					if (!param.isReadOnly)
						updateDependencyStatusBasedOnItemStatus(item, existingItem, param.session, linkStatusMap,
								openOrResolveDependenciesMap);
					if (param.liveItemSync && item.getFetchedBy() == null) {
						item.setFetchedBy(existingItem.getFetchedBy());
						item.setJiraFilter(existingItem.getJiraFilter());
					}
				} else if (param.isReferesh) {
					// A refresh only updates issues already in Kendis and never adds new ones.
					continue;
				}else if (param.isReadOnly) {
					newItemMap.put(item.getJiraId(), item.toSimpleObject());
				}
				if (PropertyValidator.isValid(jiraFilterId) && jiraFilterId.contains("AddExisting"))
					item.setLinkTypes(param.jiraIssueFilterMap.get(item.getJiraId()).getFeatureLinkMappings().get(0)
							.getLinkTypes());
				// A valid id at this point means the feature already existed. A new feature gets
				// its ObjectId here and is added to kendisIdsMap so that children can later
				// resolve it.
				if (PropertyValidator.isValid(item.getId())){
					KendisUtils.addChanges(param.isReadOnly, true, item, existingItemMap.get(item.getJiraId()));
					Item oldItem = existingItemMap.get(item.getJiraId());
					if(PropertyValidator.isValid(oldItem.getStatus()))
						oldCategoryByItemIdMap.put(oldItem.getId(), oldItem.getStatus().getCategory());
				}else {
					item.setId(ObjectId.get().toString());
					if (item.getCreatedOn() == null)
						item.setCreatedOn(now);
					kendisIdsMap.put(item.getId(), item.getJiraId());
					KendisUtils.addChanges(param.isReadOnly, true, item, null);
				}

				// Re-keying by Jira id to the converted item makes the child loop attach children
				// to the updated feature rather than the stored one.
				existingItemMap.put(item.getJiraId(), item);
				HashMap<String, Object> oldItemJiraDependencyMap = (HashMap<String, Object>) jiraItemLinksMap
						.get(item.getId());
				List<ItemJiraDependency> dependencyIssues = getFeatureDependencyIssues(jIssue,
						param.session.getJiraLinkTypes(), jIssue.getJiraId(), null, oldItemJiraDependencyMap,
						linksToBeDeleted, null, null);

				if (!param.isReadOnly) {
					if(item != null && item.getJiraFieldByKey()  != null && param != null && param.session != null ) {
						scoreCardService.updateScorecardFieldsAccordingToMappedFields(param.session, item, item.getJiraFieldByKey());
					}
					Map<String, Object> newJiraLinksByIdMap = new HashMap<String, Object>();
					for (ItemJiraDependency jD : dependencyIssues) {
						newJiraLinksByIdMap.put(jD.getJiraDependencyId(), jD);
					}
					// Links whose ALM link id Jira no longer reports are detached rather than
					// deleted. The id is cleared on the item's copy and on the stored ItemLink
					// documents.
					List<String> itemLinksIdsList = new ArrayList<>();
					if (PropertyValidator.isValid(item.getItemLinks())) {
						for (ItemLink itemLink : item.getItemLinks()) {
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())
									&& !PropertyValidator.isValid(newJiraLinksByIdMap.get(itemLink.getAlmLinkId()))) {
								itemLinksIdsList.add(itemLink.getAlmLinkId());
								itemLink.setAlmLinkId(null);
							}
						}
						if (PropertyValidator.isValid(itemLinksIdsList)) {
							List<ItemLink> itemLinks = itemLinkRepository.findByAlmLinkIdIn(itemLinksIdsList);
							for (ItemLink itemLink : itemLinks) {
								itemLink.setAlmLinkId(null);
							}
							itemLinkRepository.save(itemLinks);
						}
					}
				}
				parentJiraDependencyMap.put(item.getId(), dependencyIssues);
				parentItems.add(item);
				// Whatever remains in missingItemMap after conversion is reported or logged as
				// missing.
				missingItemMap.remove(item.getJiraId());
			}
		}

		List<Item> childItems = new ArrayList<Item>();
		Map<String, Item> existingChildMap = new HashMap<>();
		Set<JiraIssue> jiraChildIssues = new HashSet<JiraIssue>();
		Map<String, Object> jiraSubItemLinksMap = new HashMap<String, Object>();

		jiraChildIssues = param.jiraIssuesChild;

		Set<String> childJiraIds = new HashSet<String>();
		Map<String, HashMap<String, ? super Object>> missingChildMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> newChildMap = new HashMap<>();
		// When child saving is bypassed, no existing children are loaded, so the missing-child
		// pass does nothing.
		if(!param.byPassChildSave)
			existingChildMap = findJiraItems(tenant, Item.Type.UserStory.name(), param, childJiraIds, kendisIdsMap.keySet());

		// kendisIdsMap maps a Kendis item id to a Jira id, so index is the parent's Jira id and is
		// also the key into existingItemMap. Children whose parent is outside this sync get a null
		// index and are never reported missing.
		for (String jiraId : childJiraIds) {
			Item item = existingChildMap.get(jiraId);
			String index = kendisIdsMap.get(item.getParent().getId());
			if (PropertyValidator.isValid(jiraId)) {
				if(index != null) {
					boolean logging = false;
					// A filter sync counts a child as missing only if it or its parent came from
					// this filter. Other syncs count any child whose parent is in this sync.
					if (PropertyValidator.isValid(jiraFilterId) && !jiraFilterId.contains("AddExisting") && !jiraFilterId.contains("bucket")) {
						if (jiraFilterId.equals(item.getJiraFilter())
								|| item.getParent() != null && jiraFilterId.equals(item.getParent().getJiraFilter()))
							logging = true;
					} else if (item.getParent() != null && item.getParent().getId() != null
							&& kendisIdsMap.get(item.getParent().getId()) != null)
						logging = true;
					if (logging && !param.isSmartSync) {
						if (param.isReadOnly)
							missingChildMap.put(jiraId, item.toSimpleObject());
						else
							missingChildMap.put(jiraId, new HashMap<String, Object>() {
								private static final long serialVersionUID = 1L;
								{
									put("id", item.getId());
								}
							});
					}
				}
				
				if (index == null && param.isReferesh) {
					HashMap<String , Object> _item = (HashMap<String,Object>)missingChildMap.get(jiraId);
					if(_item != null)
					_item.put("notSynced", true);
				}
			}else if(index != null && PropertyValidator.isValid(item.getTeamContainers())) {
				Item parentItem = existingItemMap.get(index);
				if(PropertyValidator.isValid(parentItem.getTeamContainers())) {
					if (parentItem.getTeamContainers().contains(item.getTeamContainers().get(0)))
						continue;
					parentItem.getTeamContainers().add(item.getTeamContainers().get(0));
				}else {
					parentItem.setTeamContainers(new ArrayList<TeamContainer>() {

						private static final long serialVersionUID = 1L;
						{
							add(item.getTeamContainers().get(0));
						}
					});
				}
			}
		}

		if (PropertyValidator.isValid(jiraFilterId) && !jiraFilterId.contains("AddExisting"))
			KendisUtils.pushProgressUpdates("ResyncProgress", param.syncId, "{\"div\":\"convert_children\"}",
					pushResponseRepository, true);

		// Team-mapping fields are added only after the parents are converted. Only children pick
		// them up through extraFields.
		if (PropertyValidator.isValid(param.almConfigurations.getTeamMappings())) {
			for (BacklogMapping bm : param.almConfigurations.getTeamMappings()) {
				if (PropertyValidator.isValid(bm.getJiraFieldMap())) {
					for (ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
						param.extraFields.add(ijf);
					}
				}
			}
		}
	
		try {

			if (PropertyValidator.isValid(jiraChildIssues)) {
				for (JiraIssue jIssue : jiraChildIssues) {
					// Each child is converted in its own try, so one bad issue is logged and the
					// rest still sync.
					try {

						Double seq = new Double(System.nanoTime() / 100000) + 1000;
						fields.put("sequence", seq);
						Item item = jIssue.getItemFromJiraIssue(fields, param.extraFields, almAccount);
						Item parentItem = null;
						if (item.getSessionBoards() != null && item.getSessionBoards().size() > 0
								&& item.getSessionBoards().get(0) != null
								&& item.getSessionBoards().get(0).getSession() == null)
							item.getSessionBoards().get(0).setSession(param.session);
						item.setStatus(jIssue.getItemStatus(item,statusMap,newStatuses));

						if (param.filter.getFilterFetchedBy() != null)
							item.setFetchedBy(param.filter.getFilterFetchedBy());

					
						// The parent is resolved in this order: the backlog ALM id mapping, then
						// the issue's Jira parent field, then kendisIdsMap. The last is used when
						// nothing was found, and always on a bucket sync.
						String jiraParentId = param.backlogAlmIds.get(jIssue.getJiraParentId());
						if(jiraParentId == null && jIssue.getJiraParentId() != null){
							jiraParentId = param.getJiraParentKey(jIssue.getMapFields().get(JiraField.FIXED.parent.toString()), "id");
							if(debug != null)
								debug.add("jiraParentId condition 1 : " + jiraParentId);
						}
						if(param.bucketSync && "ZT-9,ZWMV-22".indexOf(jIssue.getKey())  > -1)
							System.out.println("debug");
						if(param.bucketSync && "ZTZ-4".indexOf(jIssue.getKey())  > -1)
							System.out.println("debug");
						
						if(jiraParentId == null || param.bucketSync) {
							jiraParentId = kendisIdsMap.get(jIssue.getJiraParentId());
							if(debug != null)
								debug.add("jiraParentId condition 2 : " + jiraParentId);
						}
						
						// The parent is set only if the resolved Jira id is among the features of
						// this sync.
						if (PropertyValidator.isValid(jiraParentId)
								&& PropertyValidator.isValid(existingItemMap.get(jiraParentId))) {
							item.setParent(existingItemMap.get(jiraParentId));
							parentItem = item.getParent();
							if(debug != null)
								debug.add("jiraParentId condition 3 : " + jiraParentId);
						}
					
						List<TeamContainer> subItemExistingTCs = null;
				
						Item _us = existingChildMap.get(jIssue.getJiraId());
						boolean isOLD = _us != null && _us.getId() != null;
						if (debug != null)
							debug.add("child ["+jIssue.getKey() +"] log for parent : parentId = [" + (item.getParent() != null ? item.getParent().getId()+ "],[" +item.getParent().getJiraKey() : "-")+"] checked with " + "jiraParentId = [" + jiraParentId+ "], jIssue.getJiraParentId() = [" + jIssue.getJiraParentId()+ "]"); 
					
						if (isOLD) {
							item.setId(_us.getId());
							item.setOriginItemId(_us.getOriginItemId());
							item.setDuplicateOfId(_us.getDuplicateOfId());
							item.setItemLinks(_us.getItemLinks());
							item.setSequence(_us.getSequence());
							item.setBacklogSequence(_us.getBacklogSequence());
							item.setSolutionSourceItemLinks(_us.getSolutionSourceItemLinks());
							item.setSolutionTargetItemLinks(_us.getSolutionTargetItemLinks());
							item.setCreatedOn(_us.getCreatedOn());
							item.setStartDate(_us.getStartDate());
							item.setEndDate(_us.getEndDate());
							subItemExistingTCs = _us.getTeamContainers();

							// Empty team-container entries are removed so that get(0) below sees a
							// real container.
							if (PropertyValidator.isValid(subItemExistingTCs))
								subItemExistingTCs.removeIf(v -> !PropertyValidator.isValid(v));

							// A child keeps its stored parent when Jira gives none. On a bucket
							// sync the stored parent also wins unless that parent's issue type is
							// a bucket.
							if (!PropertyValidator.isValid(item.getParent()))
								item.setParent(_us.getParent());
							else if (param.bucketSync && _us.getParent() != null
									&& (_us.getParent().getIssueType() == null
											|| !Boolean.TRUE.equals(_us.getParent().getIssueType().getIsBucket())))
								item.setParent(_us.getParent());
							
							if (!PropertyValidator.isValid(item.getId()))
								item.setId(ObjectId.get().toString());

							parentItem = item.getParent();

							if (PropertyValidator.isValid(_us.getJiraDependencies())) {

								for (ItemJiraDependency dependency : _us.getJiraDependencies()) {
									if (PropertyValidator.isValid(dependency)) {
										jiraLinksByIdMap.put(dependency.getJiraDependencyId(), dependency);
									}
								}
							}
							jiraSubItemLinksMap.put(_us.getId(), jiraLinksByIdMap);
							if (param.liveItemSync && item.getFetchedBy() == null) {
								item.setFetchedBy(_us.getFetchedBy());
								item.setJiraFilter(_us.getJiraFilter());
							}
						}
						// A refresh never adds a child whose parent could not be resolved.
						if(param.isReferesh && parentItem == null)
							continue;
						if (!param.isReadOnly) {
							// A child is skipped when its parent was not ticked in checkedForADD.
							// A null checkedForADD adds all.
							if (item.getParent() != null && !param.isReferesh && param.checkedForADD != null
									&& !Boolean.TRUE.equals(param.checkedForADD.get(item.getParent().getJiraId())))
								continue;
						} else if (param.isReadOnly && !isOLD)
							newChildMap.put(jIssue.getJiraId(), item.toSimpleObject());

						// New children get a fresh ObjectId and the sync's timestamp. Existing
						// ones record their old status category for dependency updates.
						if (!isOLD && item.getCreatedOn() == null) {
							item.setId(ObjectId.get().toString());
							item.setCreatedOn(now);
						} else if (PropertyValidator.isValid(_us.getStatus()))
								oldCategoryByItemIdMap.put(item.getId(), _us.getStatus().getCategory());
					
						existingChildMap.put(item.getJiraId(), item);
						HashMap<String, Object> oldSubItemJiraDependencyMap = (HashMap<String, Object>) jiraSubItemLinksMap
								.get(item.getId());
						List<ItemJiraDependency> dependencyIssues = getFeatureDependencyIssues(jIssue,
								param.session.getJiraLinkTypes(), jIssue.getJiraId(), null, oldSubItemJiraDependencyMap,
								linksToBeDeleted, null, null);
						parentJiraDependencyMap.put(item.getId(), dependencyIssues);

						if (!PropertyValidator.isValid(parentItem))
							parentItem = (item.getParent());
						if (PropertyValidator.isValid(parentItem)) {
							if (!PropertyValidator.isValid(parentItem.getTeamContainers()))
								parentItem.setTeamContainers(new ArrayList<TeamContainer>());

							// Team containers are adjusted only when a Sprint field is mapped. A
							// sharedSprint error is reported to the resync; other KendisExceptions
							// are dropped.
							if(PropertyValidator.isValid(fields.get("Sprint"))) {
								List<String> logs = new ArrayList<String>();
								try {
									JiraUtils.addjustChildTC(param.isReadOnly, item, parentItem, param, subItemExistingTCs, teamContainerRepository, null, seq,
											jIssue.getMapFields(), ((JiraField) fields.get("Sprint")).getJiraId(), logs);
								} catch (KendisException e) {
									if("sharedSprint".equals(e.getCode())){
										HashMap<String, Object> exp = new HashMap<String, Object>();
										exp.put("sharedSprint", e.getMessage());
										KendisUtils.onResyncError(param.syncId, null , gson.toJson(exp), param.sessionBoardId, pushResponseRepository);
									}
								}

								KendisUtils.printLOG(String.join(",\n", logs));
								logs = null;
							}
							if (!param.isReadOnly) {
								TeamContainer newTeamContainer = null;
								TeamContainer previousTeamContainer = null;
								List<ItemLink> allItemLinks = new ArrayList<>() ;
								if (PropertyValidator.isValid(item.getTeamContainers())) {
									newTeamContainer = item.getTeamContainers().get(0);
								}
								if (PropertyValidator.isValid(subItemExistingTCs)) {
									previousTeamContainer = subItemExistingTCs.get(0);
								}
								Map<String, Object> newJiraLinksByIdMap = new HashMap<String, Object>();
								for (ItemJiraDependency jD : dependencyIssues) {
									newJiraLinksByIdMap.put(jD.getJiraDependencyId(), jD);
								}
								List<String> itemLinksIdsList = new ArrayList<>();
								if (PropertyValidator.isValid(item.getItemLinks())) {
									for (ItemLink itemLink : item.getItemLinks()) {
										if (PropertyValidator.isValid(itemLink.getAlmLinkId())
												&& !PropertyValidator
														.isValid(newJiraLinksByIdMap.get(itemLink.getAlmLinkId()))) {
											itemLinksIdsList.add(itemLink.getAlmLinkId());
											itemLink.setAlmLinkId(null);
										}
										// When the child's first team container changes, its
										// outbound links are re-sourced to the new container and
										// parent feature. Only these links are collected for
										// saving.
										if(PropertyValidator.isValid(newTeamContainer) && PropertyValidator.isValid(previousTeamContainer) && !newTeamContainer.getId().equals(previousTeamContainer.getId() )) {
											itemLink.setSourceTeamContainerId(newTeamContainer.getId());
											itemLink.setSourceFeatureId(item.getParent().getId());
											allItemLinks.add(itemLink);
										}
									}
									if (PropertyValidator.isValid(itemLinksIdsList)) {
										List<ItemLink> itemLinks = itemLinkRepository
												.findByAlmLinkIdIn(itemLinksIdsList);
										for (ItemLink itemLink : itemLinks) {
											itemLink.setAlmLinkId(null);
										}
										itemLinkRepository.save(itemLinks);
									}
								}
								// Inbound links pointing at the moved child are retargeted the
								// same way, so both ends of each link follow the card.
								if(PropertyValidator.isValid(newTeamContainer) && PropertyValidator.isValid(previousTeamContainer) && !newTeamContainer.getId().equals(previousTeamContainer.getId() )) {
									List<ItemLink> inboundItemLinks = itemLinkRepository.findByTargetUserStoryId(item.getId());
									if (PropertyValidator.isValid(inboundItemLinks)) {
										for (int ind = 0; ind < inboundItemLinks.size(); ind++) {
											ItemLink link = inboundItemLinks.get(ind);
											link.setTargetTeamContainerId(newTeamContainer.getId());
											link.setTargetFeatureId(item.getParent().getId());
										}
										allItemLinks.addAll(inboundItemLinks);
									}
								}
								if (PropertyValidator.isValid(allItemLinks))
									itemLinkRepository.save(allItemLinks);
								if (existingChildMap.containsKey(item.getJiraId())) {
									updateDependencyStatusBasedOnItemStatus(item, _us, param.session, linkStatusMap,
											openOrResolveDependenciesMap);
								}
								KendisUtils.addChanges(param.isReadOnly, true, item, _us);
								if (item.getId() != null)
									missingItemMap.remove(item.getId());
								if (parentItem != null) {
									// The parent is re-saved with the team containers added for
									// its children. A bucket sync also stamps its last sync date.
									if (param.bucketSync)
										parentItem.setLastSyncDate(now);
									if (PropertyValidator.isValid(parentItem.getSessionBoards()))
										parentItems.add(parentItem);
								}
							}
							if(item.getJiraFieldByKey() != null)
								item.getJiraFieldByKey().remove(null);
							childItems.add(item);
							missingChildMap.remove(item.getJiraId());
						} else if (debug != null)
							debug.add("+++++++++++++++fetched child key (parent not found 2): +++++++++ "
								+ jIssue.getKey());
				} catch (Exception e) {

					String err = printResyncExp(e, gson, param, almAccount, jiraFilterId);
					LOGGER.error(" :: Error While converting Jira Child issue ..  " + err);
				}
			}
			
			if (debug != null)
				debug.add("+++++++++++++++fetched children list : +++++++++ " + childItems.size());
		}
	} catch (Exception e) {
		String err = printResyncExp(e, gson, param, almAccount, jiraFilterId);
		LOGGER.error(" :: Exception while jira Child issues..  " + err);
	}

if (!param.isReadOnly) {
	// Children still in missingChildMap were not returned by Jira and are deleted, but only on a
	// manual sync.
	if (!param.isAutoSync && !param.isSmartSync && PropertyValidator.isValid(missingChildMap) && !missingChildMap.isEmpty())
		KendisUtils.putDeletedItems(missingItemMap, itemRepository.deleteBySessionBoardsInAndJiraIdInAndParentIsNotNull(param.sessionBoardId, missingChildMap.keySet()));

	if (PropertyValidator.isValid(linksToBeDeleted))
		itemJiraDependencyRepository.delete(linksToBeDeleted);

}

if (!param.isReadOnly) {
	// Children of features deleted earlier are removed as well.
	if (!param.isAutoSync && !param.isSmartSync && PropertyValidator.isValid(idsToRemove))
		KendisUtils.putDeletedItems(missingItemMap, itemRepository.deleteByParentIdInAndJiraIdNotNull(idsToRemove));

	if (PropertyValidator.isValid(newStatuses)) {

		// Statuses are saved in batches of 100, so 250 new statuses go out as 100, 100 and 50.
		List<List<Status>> subSetsStatuses = Lists.partition(new ArrayList<Status>(newStatuses), 100);
		for (List<Status> subSetStatuses : subSetsStatuses) {
			statusRepository.save(subSetStatuses);
			if (debug != null)
				debug.add("saving statuses");
		}
	}

	// Features are processed before children so that dependency statuses on parents are settled
	// first.
	proccessLinesOnResync(param.session, parentItems, existingItemMap, existingChildMap, parentJiraDependencyMap, linkStatusMap,
			oldCategoryByItemIdMap, openOrResolveDependenciesMap, openStatusDependencies, resolveStatusDependencies);
	proccessLinesOnResync(param.session, childItems, existingItemMap, existingChildMap, parentJiraDependencyMap, linkStatusMap,
			oldCategoryByItemIdMap, openOrResolveDependenciesMap, openStatusDependencies, resolveStatusDependencies);

	if (PropertyValidator.isValid(linksToBeDeleted))
		itemJiraDependencyRepository.delete(linksToBeDeleted);

	saveItemsInChunks(param, parentItems);
	saveItemsInChunks(param, childItems);
	
	customRepositoryImpl.bulkLogs(param.sessionBoardId, parentItems, childItems, missingItemMap, tenant);
}

// Staged Jira issues are cleared even in read-only mode. A failure here is only logged.
try {
	if (PropertyValidator.isValid(jiraFilterId))
jiraIssueRepository.deleteBySessionBoardIdAndJiraFilterId(param.sessionBoardId, jiraFilterId);
	else
		jiraIssueRepository.deleteBySessionBoardIdAndJiraIdInOrJiraParentIdIn(param.sessionBoardId, jiraIds, jiraIds);

}catch (Exception e) {
	String err = printResyncExp(e, gson, param, almAccount, jiraFilterId);
	LOGGER.error(" :: Exception deleteBySessionBoardIdAndJiraFilterId..  " + err);
}


if (PropertyValidator.isValid(jiraFilterId) && !jiraFilterId.contains("AddExisting")) {
	KendisUtils.pushProgressUpdates("ResyncProgress", param.syncId, "{\"div\":\"converting_finished\",\"done\":true}",
			pushResponseRepository, true);
	if (debug != null)
		debug.add(" :: converting_finished  ");
}

// Callers read the parents, the children and the parent count by position.
Object[] result = new Object[3];
result[0] = parentItems;
result[1] = childItems;
result[2] = parentItems.size();

// Sends the new and missing maps to the client whether or not anything was written.
param.pushSyncChange(jiraFilterId, newItemMap, newChildMap, missingItemMap, missingChildMap, pushResponseRepository);

if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && debug!=null) {
	debug.add(
			"=============================================================================================================================");
	debug.add(" \t\t\t\t\t\t\t\t\tRESYNC PROCESS ENDED :: " + UserContextUtil.getUserContext().getUsername());
	debug.add(
			"=============================================================================================================================");
	// Debug lines are pushed only when a user context is present.
	KendisUtils.pushProgressUpdates("ResyncDebug", param.syncId, debug, pushResponseRepository, true);
}

return result;

	}

}
