package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionBoardWsjFAlmConfiguration;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Synchronises Jira epics and features into a solution board, together with their epic-feature
 * relations and Jira dependencies.
 */
@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private JiraFieldRepository jiraFieldRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private EpicFeaturesRepository epicFeaturesRepository;

	@Autowired
	private ReleaseTrainService releaseTrainService;
	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	
	/**
	 * Maps fetched Jira issues onto existing items or new ones, deletes items Jira no longer
	 * returns, and persists relations unless the run is read-only. Returns new features, updated
	 * features, epics and the relations built.
	 */
	@Override
	public HashMap<String,Object> fetchJiraEpicItems(List<String> jiraIds, JiraFilter filter,
			AlmAccount almAccount,ResyncParamsVO resyncParams) {
		Gson gson = new Gson();
		HashMap<String, Object> responseMap = new HashMap<>();
		try {
			// The account is reloaded by id, so only the id of the passed instance is used from
			// here on.
			almAccount = almAccountRepository.findById(almAccount.getId());
			Set<String> jiraIdsForART = new HashSet<>();
			List<Item> parentItems = new ArrayList<>();
			List<Item> childItems = new ArrayList<>();
			List<Item> existingParent = new ArrayList<>();
			List<Item> existingChild;
			List<Item> allNewFeatures = new ArrayList<>();
			List<Item> existingSolutionFeaturesToUpdate = new ArrayList<>();
			List<Item> kendisOnlyEpics = new ArrayList<>();
			List<String> kendisOnlyEpicIds = new ArrayList<>();			
			List<EpicFeature> tempNewEpicFeatures = new ArrayList<>();
			List<Status> newStatuses = new ArrayList<>();
			Map<String, Item> existingChildByJiraId = new HashMap<>();
			Map<String, Item> existingParentByJiraId = new HashMap<>();
			Map<String, String> parentIdByJiraKey = new HashMap<>();
			Map<String, Item> existingParentByKendisKey = new HashMap<>();
			 Map<String, Item> missingParentById = new HashMap<>();
			Map<String, Item> missingChildById = new HashMap<>();
			Map<String, Set<String>> newFeatureSetByEpicKey = new HashMap<>();
			Map<String, EpicFeature> existingRelation = new HashMap<>();
			Map<String, EpicFeature> existingKendisRelation = new HashMap<>();
			List<EpicFeature> newEpicFeatures = new ArrayList<>();		
			Map<String, HashSet<String>> childSessionMap = new HashMap<>();
			List<Session> sessions = sessionRepository.findByIdIn(resyncParams.solutionBoard.getPiSessions());
			resyncParams.almConfigurations.setAlmAccount(almAccount);
			resyncParams.filter = filter;
			resyncParams.newProjects = new LinkedHashSet<>();
			resyncParams.sessions = sessions;
			resyncParams.links = new HashMap<>();
			// parentKeys and childKeys start empty. The queries below read them only after the two
			// calls that receive resyncParams.
			resyncParams.parentKeys = new HashSet<>();
			resyncParams.childKeys = new HashSet<>();
			for (BacklogMappingLinks mapping : filter.getFeatureLinkMappings())
				resyncParams.links.put(mapping.getProjectKey(), mapping.getLinkTypes());
			resyncParams.itemTypeParent = Item.Type.Epic.name();
			resyncParams.itemTypeChild = Item.Type.Feature.name();
			
			setupMetaForResync(resyncParams, almAccount);
			
			fetchParentChildJiraData(resyncParams,almAccount, filter.getFeatureLinkMappings(), null);

			ArrayList<SolutionAlmSettings> settings = resyncParams.solutionBoard.getSolutionAlmSettings();

			List<String> jiraLinkTypes = new ArrayList<>();
			List<ItemJiraDependency> linksToBeDeleted = new ArrayList<>();
			List<ItemJiraDependency> dependenciesToSave = new ArrayList<>();

			if (PropertyValidator.isValid(settings)) {
				for (SolutionAlmSettings setting : settings) {
					// Only the first setting with dependencies enabled for this account and with
					// link types supplies the link types.
					if (Boolean.TRUE.equals(setting.getDependencyEnabled())
							&& almAccount.getId().equals(setting.getAlmAccountId())
							&& PropertyValidator.isValid(setting.getLinkTypes())) {
						jiraLinkTypes = setting.getLinkTypes();
						break;
					}
				}
			}
			List<EpicFeature> existingEpicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardIdAndAlmFilterId(resyncParams.parentKeys,resyncParams.solutionBoard.getId(),resyncParams.filter.getId());		    
			// Fetching only Kendis only Epic items and EpicFeature relation
			kendisOnlyEpics =itemRepository.findBySolutionBoardAndKendisKeyNotNull(resyncParams.solutionBoard);
			for(Item kendisEpic : kendisOnlyEpics){
				kendisOnlyEpicIds.add(kendisEpic.getKendisKey());
				existingParentByKendisKey.put(kendisEpic.getKendisKey(), kendisEpic);
			}
			List<EpicFeature> existingKendisEpicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardId(kendisOnlyEpicIds,resyncParams.solutionBoard.getId());
			List<String> featureIdsFromExistingKendisRelations = new ArrayList<>();
			for(EpicFeature epicFeature : existingKendisEpicFeatures){				
				// The relation key is epicKey_featureId_sessionId, with an empty session part when
				// the session is null. The same format is built at the two other sites, and
				// lookups and removals only match if all three stay identical.
				String link = epicFeature.getEpicKey()+"_"+epicFeature.getFeatureId()+"_"+(epicFeature.getSessionId() == null ? "" : epicFeature.getSessionId());
				existingKendisRelation.put(link, epicFeature);
				featureIdsFromExistingKendisRelations.add(epicFeature.getFeatureId());
				
			}
			
			for (EpicFeature epicFeature : existingEpicFeatures) {
				String link = epicFeature.getEpicKey() + "_" + epicFeature.getFeatureId() + "_"
						+ (epicFeature.getSessionId() == null ? "" : epicFeature.getSessionId());
				existingRelation.put(link, epicFeature);
				// Features linked through existing relations are added to childKeys so they are
				// loaded below, even if the filter no longer returns them.
				resyncParams.childKeys.add(epicFeature.getFeatureKey());
			}

			List<Item> other = null;
			if (PropertyValidator.isValid(jiraIds)) {
				existingParent = itemRepository.findBySolutionBoardAndJiraIdInAndType(resyncParams.solutionBoard,
						jiraIds, Item.Type.Epic.toString());
			} else {
				existingParent = itemRepository.findBySolutionBoardAndJiraFilterAndType(resyncParams.solutionBoard,
						filter.getId(), Item.Type.Epic.toString());
				if(PropertyValidator.isValid(resyncParams.parentKeys)){
					other = itemRepository.findBySolutionBoardAndJiraKeyInAndType(resyncParams.solutionBoard,
							resyncParams.parentKeys, Item.Type.Epic.toString());
				}
			}
			for (Item parent : existingParent) {
				existingParentByJiraId.put(parent.getJiraId(), parent);
				parentIdByJiraKey.put(parent.getJiraKey(), parent.getJiraId());
				missingParentById.put(parent.getId(), parent);
			}

			if (PropertyValidator.isValid(other)) {
				for (Item parent : other) {
					// Epics found by key that were already loaded by filter are skipped, so no
					// epic is registered twice.
					if (!missingParentById.containsKey(parent.getId())) {
						existingParentByJiraId.put(parent.getJiraId(), parent);
						parentIdByJiraKey.put(parent.getJiraKey(), parent.getJiraId());
						missingParentById.put(parent.getId(), parent);
					}
				}
			}

			List<ObjectId> activeSessionBoardIds = new ArrayList<>();
			List<String> sessionIds = new ArrayList<>();
			for (Session session : sessions) {
				// Each active session board id must be a valid ObjectId hex string. Otherwise the
				// constructor throws and the sync ends in the error handler.
				activeSessionBoardIds.add(new ObjectId(session.getActiveSessionBoard()));
				sessionIds.add(session.getId());
			}
			
			// With byPassChildSave, no existing features are loaded, so every fetched feature is
			// treated as new.
			if (!resyncParams.byPassChildSave) {				
				existingChild = customRepositoryImpl.getMongoTemplate()
						.find(KendisUtils.getChildQuery(resyncParams.solutionBoard.getId(),
								activeSessionBoardIds, resyncParams.childKeys), Item.class);
				for (Item feature : existingChild) {
					existingChildByJiraId.put(feature.getJiraKey(), feature);
					// Every loaded feature gets an entry, possibly empty. An empty set later
					// produces a relation without a session.
					if (!childSessionMap.containsKey(feature.getJiraKey())) {
						childSessionMap.put(feature.getJiraKey(), new HashSet<>());
					}
					if (PropertyValidator.isValid(feature.getSessionBoards())) {
						childSessionMap.get(feature.getJiraKey())
								.add(feature.getSessionBoards().get(0).getSession().getId());
					} else {
						// Only features without session boards can be deleted as missing. Features
						// planned into a session are never removed here.
						missingChildById.put(feature.getId(), feature);
					}
				}
			}

			List<Status> statuses = statusRepository.findBySolutionIdOrSessionIdIn(resyncParams.solutionBoard.getId(),
					sessionIds);
			Map<String, Status> statusMap = getStatusMapFromStatuses(statuses);

			Map<String, Object> fields = new HashMap<>();
			// The integer division happens on the long before boxing. For example, a nanoTime of
			// 1,234,567,890,000 gives 12,345,678. Each fetched issue then adds 1000, so the first
			// item gets 12,346,678.
			Double sysSequence = new Double(System.nanoTime() / (100 * 1000));
			String wsjfScoreField = null;
			String wsjfScoreFieldForUnplannedFeatures = null;
			JiraField storyPointField = almAccount.getStoryPointField();
			JiraField dueDateField = almAccount.getDueDateField();
			
			// Falls back to a field named "Story Points" on this account when none is configured.
			if(!PropertyValidator.isValid(storyPointField)){
				storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points",almAccount.getId());
			}
			if(!PropertyValidator.isValid(dueDateField)){
				dueDateField = jiraFieldRepository.findByJiraIdIgnoreCaseAndAlmAccountId("duedate",almAccount.getId());
			}

			if (PropertyValidator.isValid(resyncParams.solutionBoard.getSolutionBoardWsjFAlmConfiguration())) {
				for (SolutionBoardWsjFAlmConfiguration score : resyncParams.solutionBoard
						.getSolutionBoardWsjFAlmConfiguration()) {
					// The loop does not stop at a match, so the last matching Jira configuration
					// decides both score fields.
					if(PropertyValidator.isValid(score.getType().equals("jira")) && score.getAlmId().equals(almAccount.getId())) {
						wsjfScoreField = score.getAlmField();
						wsjfScoreFieldForUnplannedFeatures = score.getAlmFieldForUnplannedFeatures();
						
					}
				}
			}

			fields.put("Sprint", resyncParams.sprintField);
			fields.put("Story Points", storyPointField);
			fields.put("duedate", dueDateField);
			fields.put("sequence", sysSequence);
			fields.put("score", wsjfScoreField);
			fields.put("scoreUnplannedFeatures", wsjfScoreFieldForUnplannedFeatures);

			// From here on existingParent holds only the epics created in this run. The
			// non-ResyncData response returns exactly this list.
			existingParent = new ArrayList<>();
			for (JiraIssue jiraIssue : resyncParams.jiraIssuesParent) {
				// One counter is shared by epics and features, so new items get increasing
				// sequences in fetch order. Existing items overwrite it with their stored
				// sequence.
				fields.put("sequence", (Double) fields.get("sequence") + 1000);

				Item item = jiraIssue.getItemFromJiraIssue(fields, resyncParams.extraFields, almAccount);
				item.setAlmId(almAccount.getId());
				

				if (PropertyValidator.isValid(wsjfScoreField)
						&& PropertyValidator.isValid(jiraIssue.getMapFields().get(wsjfScoreField))) {
					Double score = (Double) jiraIssue.getMapFields().get(wsjfScoreField);
					if (PropertyValidator.isValid(score)) {
						item.setAlmScoreField(score);
					}
				}

				Map<String, Object> jiraLinksByIdMap = new HashMap<>();

				if (existingParentByJiraId.containsKey(jiraIssue.getJiraId())) {
					item.setSolutionBoard(resyncParams.solutionBoard);
					Item existingItem = existingParentByJiraId.get(item.getJiraId());

					item.setId(existingItem.getId());
					item.setSequence(existingItem.getSequence());
					item.setBacklogSequence(existingItem.getBacklogSequence());
					item.setItemLinks(existingItem.getItemLinks());
					item.setLinkTypes(existingItem.getLinkTypes());
					item.setLinkType(existingItem.getLinkType());
					item.setIssueType(existingItem.getIssueType());
					item.setOriginItemId(existingItem.getOriginItemId());
					item.setDuplicateOfId(existingItem.getDuplicateOfId());
					item.setScore(existingItem.getScore());
					item.setScoreParams(existingItem.getScoreParams());
					item.setJiraFilter(resyncParams.filter.getId());
					item.setStatus(jiraIssue.getItemStatus(existingItem, statusMap, newStatuses));
					item.setSolutionSourceItemLinks(existingItem.getSolutionSourceItemLinks());
					item.setSolutionTargetItemLinks(existingItem.getSolutionTargetItemLinks());

					// Whatever is still in missingParentById after this loop was not returned by
					// Jira and is deleted later.
					missingParentById.remove(item.getId());
					
					if(PropertyValidator.isValid(existingItem.getJiraDependencies())){
						for(ItemJiraDependency dependency : existingItem.getJiraDependencies()){
							if(PropertyValidator.isValid(dependency)){
								jiraLinksByIdMap.put(dependency.getJiraDependencyId(), dependency);
							}
						}
					}

				} else {
					item.setSolutionBoard(resyncParams.solutionBoard);
					// The id is generated before saving so that feature relations and dependencies
					// can reference the new epic. The map entries let later children in this same
					// call find it as a parent.
					item.setId(ObjectId.get().toString());
					existingParentByJiraId.put(jiraIssue.getJiraId(), item);
					parentIdByJiraKey.put(jiraIssue.getKey(), jiraIssue.getJiraId());
					item.setStatus(jiraIssue.getItemStatus(item, statusMap, newStatuses));
					existingParent.add(item);
					jiraIdsForART.add(item.getJiraId());
				}
				item.setJiraDependencies(getFeatureDependencyIssues(jiraIssue, jiraLinkTypes, jiraIssue.getId(), null,
						jiraLinksByIdMap, linksToBeDeleted,null,null));
				// Dependencies get an id if they lack one, and are tied to this epic and solution
				// before being saved in one batch.
				for(ItemJiraDependency link : item.getJiraDependencies()){
					if(PropertyValidator.isValid(link)){
						if( link.getId() == null)
							link.setId(ObjectId.get().toString());
						link.setSourceItemId(item.getId());
						link.setSolutionId(resyncParams.solutionBoard.getId());
						dependenciesToSave.add(link);
					}
				}
				if(!PropertyValidator.isValid(item.getLinkTypes())) {
					item.setLinkTypes(resyncParams.links.get(item.getJiraProjectKey()));
				}
				// Drops any entry stored under a null key before the item is saved.
				if(item.getJiraFieldByKey() != null)
					item.getJiraFieldByKey().remove(null);
				
				parentItems.add(item);
			}

			for (JiraIssue jiraIssue : resyncParams.jiraIssuesChild) {
				boolean doneSkip = true;
				fields.put("sequence", (Double) fields.get("sequence") + 1000);

				Item item = jiraIssue.getItemFromJiraIssue(fields, resyncParams.extraFields, almAccount);
				item.setAlmId(almAccount.getId());
				
				if (existingChildByJiraId.containsKey(item.getJiraKey())) {
						item.setSolutionBoard(resyncParams.solutionBoard);
						Item existingItem = existingChildByJiraId.get(item.getJiraKey());

						item.setId(existingItem.getId());
						item.setSequence(existingItem.getSequence());
						item.setBacklogSequence(existingItem.getBacklogSequence());
						item.setItemLinks(existingItem.getItemLinks());
						item.setLinkTypes(existingItem.getLinkTypes());
						item.setLinkType(existingItem.getLinkType());
						item.setIssueType(existingItem.getIssueType());
						item.setOriginItemId(existingItem.getOriginItemId());
						item.setDuplicateOfId(existingItem.getDuplicateOfId());
						item.setScore(existingItem.getScore());
						item.setScoreParams(existingItem.getScoreParams());
						item.setStatus(jiraIssue.getItemStatus(existingItem, statusMap, newStatuses));
						// Features already planned into a session are not saved again (doneSkip).
						// They are still reported as updated. Only unplanned features get their
						// filter reassigned.
						if(PropertyValidator.isValid(existingItem.getSessionBoards())) {
							doneSkip = false;
						}
						else {
							item.setJiraFilter(resyncParams.filter.getId());
						}
						item.setSolutionSourceItemLinks(existingItem.getSolutionSourceItemLinks());
						item.setSolutionTargetItemLinks(existingItem.getSolutionTargetItemLinks());
						
						existingSolutionFeaturesToUpdate.add(item);
						missingChildById.remove(item.getId());
					
				} else {
					item.setId(ObjectId.get().toString());
					item.setSolutionBoard(resyncParams.solutionBoard);
					existingChildByJiraId.put(item.getJiraKey(), item);
					item.setStatus(jiraIssue.getItemStatus(item, statusMap, newStatuses));
					allNewFeatures.add(item);
					jiraIdsForART.add(item.getJiraId());
				}
				
				if (!PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(wsjfScoreFieldForUnplannedFeatures)
						&& PropertyValidator.isValid(jiraIssue.getMapFields().get(wsjfScoreFieldForUnplannedFeatures))) {
					Double score = (Double) jiraIssue.getMapFields().get(wsjfScoreFieldForUnplannedFeatures);
					if (PropertyValidator.isValid(score)) {
						item.setAlmScoreField(score);
					}
				}

				String key = null;
				// The parent reference is tried first as a Jira id. If that fails, it is tried as
				// a Jira key through parentIdByJiraKey.
				Item parent = existingParentByJiraId.get(jiraIssue.getJiraParentId());
				if (parent == null) {
					String jid = parentIdByJiraKey.get(jiraIssue.getJiraParentId());
					if (jid != null) {
						parent = existingParentByJiraId.get(jid);
					}
				}

				// Without a resolved parent, the raw parent reference becomes the map key instead
				// of the "<jiraId>_<jiraKey>" form.
				if (parent == null) {
					key = jiraIssue.getJiraParentId();
				} else {
					key = parent.getJiraId() + "_" + parent.getJiraKey();
				}

				if (!newFeatureSetByEpicKey.containsKey(key)) {
					newFeatureSetByEpicKey.put(key, new HashSet<>());
				}
				if (childSessionMap.containsKey(item.getJiraKey())) {
					Set<String> ss = childSessionMap.get(item.getJiraKey());
					if (PropertyValidator.isValid(ss)) {
						for (String s : ss) {
							newFeatureSetByEpicKey.get(key).add(item.getJiraKey() + "_" + s);
						}
					} else {
						newFeatureSetByEpicKey.get(key).add(item.getJiraKey() + "_");
					}
				} else {
					newFeatureSetByEpicKey.get(key).add(item.getJiraKey() + "_");
				}
				if(item.getJiraFieldByKey() != null)
					item.getJiraFieldByKey().remove(null);
				
				if (doneSkip) {
					childItems.add(item);
				}

			}

			// Statuses created while mapping issues are saved once, before the items that use
			// them.
			if(PropertyValidator.isValid(newStatuses))
				newStatuses = statusRepository.save(newStatuses);

			if (!resyncParams.isReadOnly) {
				if (PropertyValidator.isValid(parentItems)) {
					// Items are saved in batches of 100. parentItems is replaced by the saved
					// instances, which the ResyncData response returns.
					List<List<Item>> subSetsParentItems = Lists.partition(new ArrayList<>(parentItems), 100);
					List<Item> tempParentItems = new ArrayList<>();
					for (List<Item> subSetParentItems : subSetsParentItems) {
						tempParentItems.addAll(itemRepository.save(subSetParentItems));
					}
					parentItems = tempParentItems;
				}

				if (PropertyValidator.isValid(childItems)) {
					List<List<Item>> subSetsChildItems = Lists.partition(new ArrayList<>(childItems), 100);
					List<Item> tempChildItems = new ArrayList<>();
					for (List<Item> subSetChildItems : subSetsChildItems) {
						tempChildItems.addAll(itemRepository.save(subSetChildItems));
					}
				}

				List<String> delIds = new ArrayList<>();
				Set<String> keys = missingParentById.keySet();
				for (String key : keys) {
					
					
					delIds.add(missingParentById.get(key).getId());
					
					jiraIdsForART.add(missingParentById.get(key).getJiraId());
				}
				keys = missingChildById.keySet();
				for (String key : keys) {
					delIds.add(missingChildById.get(key).getId());
					jiraIdsForART.add(missingChildById.get(key).getJiraId());
				}
				
				// Deletes epics and unplanned features that Jira no longer returned. Their Jira
				// ids are passed on to the board sync.
				itemRepository.deleteByIdIn(delIds);
				
				for (String epic : newFeatureSetByEpicKey.keySet()) {
					// Keys of newFeatureSetByEpicKey take the form "<jiraId>_<jiraKey>" when the
					// parent epic was resolved. Index 0 is the Jira id that existingParentByJiraId
					// is keyed by, and index 1 is the epic key stored on the relation.
					String[] id_Key = epic.split("_");
					String epicKey = id_Key[1];
					Set<String> newFeatureKeys = newFeatureSetByEpicKey.containsKey(epic)
							? newFeatureSetByEpicKey.get(epic)
							: new HashSet<>();
					if (PropertyValidator.isValid(newFeatureKeys)) {

						for (String key : newFeatureKeys) {
							EpicFeature epicFeature = new EpicFeature();
							epicFeature.setEpicKey(epicKey);
							epicFeature.setEpicId(existingParentByJiraId.get(id_Key[0]).getId());
							// Entries are "<featureKey>_<sessionId>" or "<featureKey>_".
							// String.split drops trailing empty strings, so "F-1_" yields ["F-1"]
							// and "F-1_s1" yields ["F-1", "s1"]. The length check below depends on
							// this.
							String[] featureKey = key.split("_");
							epicFeature.setFeatureKey(featureKey[0]);
							Item child = existingChildByJiraId.get(featureKey[0]);
							epicFeature.setFeatureId(child.getId());
							epicFeature.setSolutionBoardId(resyncParams.solutionBoard.getId());
							epicFeature.setAlmFilterId(resyncParams.filter.getId());
							if (featureKey.length > 1) {
								epicFeature.setSessionId(featureKey[1]);
							}
							newEpicFeatures.add(epicFeature);
							String link = epicFeature.getEpicKey() + "_" + epicFeature.getFeatureId() + "_"
									+ (epicFeature.getSessionId() == null ? ""
											: epicFeature.getSessionId());
							// Reusing the stored id makes the save update the relation instead of
							// inserting a duplicate. Removing it leaves only stale relations in
							// existingRelation, and those are deleted further down.
							if (existingRelation.containsKey(link)){
								epicFeature.setId(existingRelation.get(link).getId());
								
								existingRelation.remove(link);
							}
						}
					}					
				}
				if(PropertyValidator.isValid(newEpicFeatures)) {
					List<List<EpicFeature>> subSetsNewEpicFeatures = Lists.partition(new ArrayList<>(newEpicFeatures), 100);
					for(List<EpicFeature> subSetEpics : subSetsNewEpicFeatures) {
						tempNewEpicFeatures.addAll(epicFeaturesRepository.save(subSetEpics));
						LOGGER.debug(" epic feature relationship ....  ");
					}
				}
				
				/*
				 * Relations of Kendis only epics whose feature is now in a new
				 * EpicFeature relation are deleted together with the stale relations.*/
				 
				List<String> newEfFeatureIds = new ArrayList<>();
				for (EpicFeature epicFeature : newEpicFeatures){
					newEfFeatureIds.add(epicFeature.getFeatureId());
				}
				HashMap<String,EpicFeature> kendisEpicFeaturesToRemove = new HashMap<>();
				 // Relations of Kendis-only epics whose feature now has a relation from this sync
				 // are deleted together with the stale relations.
				 for(Map.Entry<String, EpicFeature> ef :  existingKendisRelation.entrySet()){
					String[] key = ef.getKey().split("_");
					if(featureIdsFromExistingKendisRelations.contains(key[1]) && newEfFeatureIds.contains(key[1])){
						kendisEpicFeaturesToRemove.put(ef.getKey(), ef.getValue());
					}
				 }
				 // Merging these into existingRelation lets a single delete call remove both
				 // groups.
				 existingRelation.putAll(kendisEpicFeaturesToRemove);
				
				
				epicFeaturesRepository.delete(existingRelation.values());
				
				// Resolve the target item of each dependency from the synced epics and features
				if (PropertyValidator.isValid(dependenciesToSave)) {
					for(ItemJiraDependency link : dependenciesToSave){
						if(PropertyValidator.isValid(link.getTargetJiraIssue())){
							String key =  link.getTargetJiraIssue().getKey();
							String id =  link.getTargetJiraIssue().getId();
							// Epic targets are matched by Jira id and feature targets by Jira key,
							// following how the two maps are keyed. A target that matches neither
							// keeps no target item id.
							if(existingParentByJiraId.containsKey(id)){
								link.setTargetItemId(existingParentByJiraId.get(id).getId());
							} else if(existingChildByJiraId.containsKey(key)){
								link.setTargetItemId(existingChildByJiraId.get(key).getId());
							}						
					}					
				}
				itemJiraDependencyRepository.save(dependenciesToSave);
			}

				if (PropertyValidator.isValid(linksToBeDeleted)) {
					itemJiraDependencyRepository.delete(linksToBeDeleted);
				}

				// Only Jira ids of created or deleted items are passed to the board sync. Updated
				// items are not included.
				releaseTrainService.syncWithBoards(almAccount.getTenant(),almAccount, jiraIdsForART);
			}

			responseMap.put("newFeatures", allNewFeatures);
			// Only the ResyncData event returns all epics and updated features. Other events get
			// only the epics created in this call.
			if ("ResyncData".equals(resyncParams.event)) {
				responseMap.put("updatedFeatures", existingSolutionFeaturesToUpdate);
				responseMap.put("epics", parentItems);
			} else {
				responseMap.put("updatedFeatures", new ArrayList<>());
				responseMap.put("epics", existingParent);
			}
			responseMap.put("epicFeatureMap", newEpicFeatures);
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(" :: JsonProcessingException ..  "+err);
			HashMap<String, Object> exp = new HashMap<>();			
			if(resyncParams.filter!=null)
				exp.put("filterId", resyncParams.filter.getId());
			if(almAccount!=null)
				exp.put("almAccountId", almAccount.getId());
			exp.put("kendisError", err);
			if(e instanceof BradevanJiraException) {
				exp.put("almError", ((BradevanJiraException) e).getAlmError());
			}
			KendisUtils.onResyncError(resyncParams.syncId, null, gson.toJson(exp), resyncParams.getBoardId(),pushResponseRepository);
		}

		return responseMap;
	}
	
}
