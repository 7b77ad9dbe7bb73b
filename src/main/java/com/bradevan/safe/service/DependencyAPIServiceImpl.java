/*
 * Builds the dependency-link listing for one session board, returning only the fields the caller
 * asked for. Link documents are read raw from the itemLink collection. dependencyDataMapping then
 * collects every referenced id across all links and hands them to buildHashMapData, which runs one
 * batched lookup per kind and stores each result in one shared map keyed by id string.
 * getDataBySelectedFieldsForDependency reads that map for each link, so the mapping pass must
 * finish before the per-link pass. A failed lookup is only logged, and the affected fields are
 * then left out of each link.
 */
package com.bradevan.safe.service;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("DependencyAPIService")
@Transactional
public class DependencyAPIServiceImpl implements DependencyAPIService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DependencyAPIServiceImpl.class);
	/**
	 * Gives access to the raw MongoTemplate, so links and team containers come back as DBObjects
	 * whose DBRefs are still unresolved ids.
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private WatcherRepository watcherRepository;
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private ConversationRepository conversationRepository;
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	/**
	 * Supplies getfieldsMap, which turns the fields and expand parameters into the key-presence
	 * map that every field check below reads.
	 */
	@Autowired private APIServiceImpl apiServiceImpl;
	@Autowired private ItemRepository itemRepository;
	@Autowired private SessionBoardRepository sessionBoardRepository;
	@Autowired private TeamRepository teamRepository;
	@Autowired private ContainerRepository containerRepository;	

	/**
	 * Get List Of Session Dependencies
	 * @param id
	 * @return
	 */
	private List<DBObject> getListOfSessionDependencies(String id){
		// Non-archived links of the given board only; the id is compared as stored, with no
		// ObjectId conversion.
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("sessionBoardId").is(id));
		// toArray drains the whole cursor into memory, so the list can be walked twice: once to
		// gather ids, once to build output.
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("itemLink")
				.find(query.getQueryObject());
		return dbCursorPrefix.toArray();
	}
	
	/**
	 * Get List Of Dependencies TeamContainer
	 * @param teamContainerIds
	 * @return
	 */
	private List<DBObject> getListOfDependenciesTeamContainer(Set<ObjectId> teamContainerIds){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("_id").in(teamContainerIds));
		// Projection keeps only _id and the two DBRefs, which is all buildHashMapData reads.
		query.fields().include("_id");
		query.fields().include("team");
		query.fields().include("container");		
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer")
				.find(query.getQueryObject(), query.getFieldsObject());
		return dbCursorPrefix.toArray();
	}

	/**
	 * Getting for dependencies based on fields request
	 */
	@Override
	public HashMap<String, Object> getSessionDependencies(String sessionId, String fields, String expand)
			throws Exception {
		LinkedHashMap<String, Object> responseJson = new LinkedHashMap<>();				
		List<DBObject> dependencies = getListOfSessionDependencies(sessionId);		
		// A key present in fieldsMap switches a field on; the key "all" switches on every field.
		HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);		
		Map<String, Object> allExtraAdditionalDataMap = new HashMap<>();
		// Must run before the loop: the per-link builder only reads the lookup map and never
		// queries.
		dependencyDataMapping(dependencies, fieldsMap, allExtraAdditionalDataMap);
		// This list keeps the link order, and every link with valid data gets its own entry.
		List<Object> dependenciesList = new ArrayList<>();
		for(DBObject dependecy : dependencies){
			LinkedHashMap<String, Object> dependencyData = getDataBySelectedFieldsForDependency(dependecy, fieldsMap, allExtraAdditionalDataMap);
			if (PropertyValidator.isValid(dependencyData)) {
				dependenciesList.add(dependencyData);
			}
		}
		// Response shape is {"data": [link, ...]}, with links in the order the cursor returned
		// them.
		responseJson.put("data", dependenciesList);
		return responseJson;
	}

	/**
	 * Gathers ids from every link into per-kind lists, so each kind needs one query rather than
	 * one per link.
	 */
	private void dependencyDataMapping(List<DBObject> dependencies, HashMap<String, String> fieldsMap,
			Map<String, Object> allExtraAdditionalDataMap) {
		try {
			Set<ObjectId> teamContainerIds = new HashSet<>();
			List<String> itemIds = new ArrayList<>();
			List<String> wfStatusDependency = new ArrayList<>();
			List<String> reporterDependency = new ArrayList<>();
			List<String> watcherListDependency = new ArrayList<>();
			List<String> conversationsDependency = new ArrayList<>();
			for(DBObject dependecy : dependencies){
				if (PropertyValidator.isValid(dependecy.get("sourceTeamContainerId"))) {
					// Team-container ids become ObjectIds for the _id $in query; a stored value
					// that is not a valid ObjectId throws here, which aborts the whole mapping
					// pass.
					teamContainerIds.add((new ObjectId(String.valueOf(dependecy.get("sourceTeamContainerId")))));
				}
				if (PropertyValidator.isValid(dependecy.get("targetTeamContainerId"))) {
					teamContainerIds.add(new ObjectId(String.valueOf(dependecy.get("targetTeamContainerId"))));
				}
				if (PropertyValidator.isValid(dependecy.get("sourceFeatureId"))) {
					// Feature, user-story and item ids share one list and stay strings; duplicates
					// are kept, and the $in query ignores them.
					itemIds.add(String.valueOf(dependecy.get("sourceFeatureId")));
				}
				if (PropertyValidator.isValid(dependecy.get("targetFeatureId"))) {
					itemIds.add(String.valueOf(dependecy.get("targetFeatureId")));
				}
				if (PropertyValidator.isValid(dependecy.get("sourceUserStoryId"))) {
					itemIds.add(String.valueOf(dependecy.get("sourceUserStoryId")));
				}
				if (PropertyValidator.isValid(dependecy.get("targetUserStoryId"))) {
					itemIds.add(String.valueOf(dependecy.get("targetUserStoryId")));
				}
				if(PropertyValidator.isValid(dependecy.get("sourceItemId"))) {
					itemIds.add(String.valueOf(dependecy.get("sourceItemId")));
				}
				if(PropertyValidator.isValid(dependecy.get("targetItemId"))) {
					itemIds.add(String.valueOf(dependecy.get("targetItemId")));
				}
				// The cast assumes a DBRef; any other stored type throws ClassCastException,
				// caught at the end of this method.
				DBRef wfStatusRef = (DBRef) dependecy.get("wfStatus");
				if(PropertyValidator.isValid(wfStatusRef)) {
					wfStatusDependency.add(String.valueOf(wfStatusRef.getId()));
				}
				DBRef reporterRef = (DBRef) dependecy.get("reporter");
				if(PropertyValidator.isValid(reporterRef)) {
					reporterDependency.add(String.valueOf(reporterRef.getId()));
				}
				DBRef responsibleRef = (DBRef) dependecy.get("responsible");
				if(PropertyValidator.isValid(responsibleRef)) {
					// Responsible ids go into the reporter list because both resolve to User, so
					// one user query serves both roles.
					reporterDependency.add(String.valueOf(responsibleRef.getId()));
				}
				// Unchecked cast; an element that is not a DBRef fails only when read below.
				List<DBRef> watcherList =  (List<DBRef>)dependecy.get("watcherList");
				if(PropertyValidator.isValid(watcherList)) {
					for(int i = 0 ; i <watcherList.size() ; i++) {
						DBRef watcherRef = watcherList.get(i);
						if(PropertyValidator.isValid(watcherRef)) {
							watcherListDependency.add(String.valueOf(watcherRef.getId()));
						}
					}
				}
				List<DBRef> conversationsList =  (List<DBRef>)dependecy.get("conversations");
				if(PropertyValidator.isValid(conversationsList)) {
					for(int i = 0 ; i < conversationsList.size() ; i++) {
						DBRef conversationsRef = conversationsList.get(i);
						if(PropertyValidator.isValid(conversationsRef)) {
							conversationsDependency.add(String.valueOf(conversationsRef.getId()));
						}
					}
				}
			}
			// Runs after the loop so every id from every link is known before any query.
			buildHashMapData(allExtraAdditionalDataMap, teamContainerIds, itemIds, wfStatusDependency, reporterDependency, watcherListDependency, conversationsDependency, fieldsMap);
		}catch(Exception e){
			LOGGER.error("Error occurred while build hashmap Data By fields by api key -> ", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void buildHashMapData(Map<String, Object> allExtraAdditionalDataMap, Set<ObjectId> teamContainerIds,
			List<String> itemIds, List<String> wfStatusDependency, List<String> reporterDependency,
			List<String> watcherListDependency, List<String> conversationsDependency, HashMap<String, String> fieldsMap) {
		try {
			// Team and container lookups sit inside this block because their ids come only from
			// the fetched team-container documents.
			if(PropertyValidator.isValid(teamContainerIds)) {
				List<DBObject> allTeamContainer = getListOfDependenciesTeamContainer(teamContainerIds);
				List<String> teamIds = new ArrayList<>();
				List<String> containerIds = new ArrayList<>();
				for(DBObject teamContainer : allTeamContainer) {
					// Keyed by the _id's string form, the same form the reference lookups below
					// use.
					allExtraAdditionalDataMap.put(String.valueOf(teamContainer.get("_id")), teamContainer);
					DBRef teamRef = (DBRef) teamContainer.get("team");
					if(PropertyValidator.isValid(teamRef)) {
						teamIds.add(String.valueOf(teamRef.getId()));
					}
					DBRef containerRef = (DBRef) teamContainer.get("container");
					if(PropertyValidator.isValid(containerRef)) {
						containerIds.add(String.valueOf(containerRef.getId()));
					}
				}
				// One query per kind; the ids come from every team container, source and target
				// alike.
				List<Team> allTeams = teamRepository.findTeamByIdIn(teamIds);
				List<Container> allSprints = containerRepository.findContainerByIdIn(containerIds);
				for(Team team : allTeams) {
					allExtraAdditionalDataMap.put(String.valueOf(team.getId()), team);
				}
				for(Container container : allSprints) {
					allExtraAdditionalDataMap.put(String.valueOf(container.getId()), container);
				}
			}
			if(PropertyValidator.isValid(itemIds)) {
				List<Item> allItems = itemRepository.findByIdIn(itemIds);
				for(Item item : allItems) {
					allExtraAdditionalDataMap.put(String.valueOf(item.getId()), item);
				}
			}
			// Statuses load if any of all, status or wsStatus is requested; the ids are those
			// gathered from each link's wfStatus ref.
			if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status")) || PropertyValidator.isValid(fieldsMap.get("wsStatus"))) {
				List<Status> allStatuses = statusRepository.findByIdIn(wfStatusDependency);
				for(Status status : allStatuses) {
					allExtraAdditionalDataMap.put(String.valueOf(status.getId()), status);
				}
			}
			if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("watcherList"))) {
				List<Watcher> allWatcher = watcherRepository.findByIdIn(watcherListDependency);
				for(Watcher watcher : allWatcher) {
					allExtraAdditionalDataMap.put(String.valueOf(watcher.getId()), watcher);
				}
			}
			// One user query covers both the reporter and the responsible ids.
			if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("responsible")) || PropertyValidator.isValid(fieldsMap.get("reporter"))) {
				List<User> allResponsible = userRepository.findByIdIn(reporterDependency);
				for(User user : allResponsible) {
					allExtraAdditionalDataMap.put(String.valueOf(user.getId()), user);
				}
			}
			if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("conversation"))) {
				List<Conversation> allConversation = conversationRepository.findAllByIdIn(conversationsDependency);
				for (Conversation conversation : allConversation) {
					// Conversations are keyed by their risk's id, not by their own id; those
					// without a risk are not stored.
					if (PropertyValidator.isValid(conversation.getRisk())) {
						allExtraAdditionalDataMap.put(String.valueOf(conversation.getRisk().getId()), conversation);
					}
				}
			}
		}catch(Exception e) {
			LOGGER.error("Error occurred while build hashmap Data By fields by api key -> ", e);
		}		
	}
	
	/**
	 * Builds one link's output from the link document and the shared map; it does no queries. Keys
	 * follow insertion order: type, status, sourcesprint, sourceteam, targetsprint, targetteam,
	 * wsStatus, responsible, reporter, watcherList. Each nested field appears only when it is
	 * requested and its referenced object was found in the map.
	 */
	private LinkedHashMap<String, Object> getDataBySelectedFieldsForDependency(DBObject dependecy, HashMap<String, String> fieldsMap, Map<String, Object> allExtraAdditionalDataMap) throws Exception {
		LinkedHashMap<String, Object> dependencyData = new LinkedHashMap<String, Object>();
		if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("type"))) {
			dependencyData.put("type", dependecy.get("type"));
		}
		if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status"))) {
			// Copies the link's own status value; the resolved workflow status goes under wsStatus
			// below.
			dependencyData.put("status", dependecy.get("status"));
		}
		if(PropertyValidator.isValid(fieldsMap.get("all")) 
				|| PropertyValidator.isValid(fieldsMap.get("sourcesprint")) 
				|| PropertyValidator.isValid(fieldsMap.get("sourceteam"))) {
			// Looks up with the raw stored id value, and skips the whole source block if that id
			// is absent or was not loaded.
			if(PropertyValidator.isValid(dependecy.get("sourceTeamContainerId")) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(dependecy.get("sourceTeamContainerId")))) {
				DBObject teamContainer = (DBObject) allExtraAdditionalDataMap.get(dependecy.get("sourceTeamContainerId"));
				// Example: with fields "sourceteam" alone, the outer check passes, this sprint
				// branch is skipped, and only the team branch below runs.
				if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("sourcesprint"))) {
					DBRef containerRef = (DBRef) teamContainer.get("container");
					if(PropertyValidator.isValid(containerRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(containerRef.getId().toString()))) {
						Container container = (Container) allExtraAdditionalDataMap.get(containerRef.getId().toString());
						if(PropertyValidator.isValid(container)) {
							Map<String, String> depSourceSprint = new HashMap<>();
							depSourceSprint.put("id", container.getId());
							depSourceSprint.put("title", container.getTitle());
							depSourceSprint.put("label", container.getLabel());
			    			dependencyData.put("sourcesprint", depSourceSprint);
						}
					}
				}
				if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("sourceteam"))) {
					DBRef teamRef = (DBRef) teamContainer.get("team");
					if(PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(teamRef.getId().toString()))) {
						Team team = (Team) allExtraAdditionalDataMap.get(teamRef.getId().toString());
						if(PropertyValidator.isValid(team)) {
							Map<String, String> depTargetTeam = new HashMap<>();
							depTargetTeam.put("id", team.getId());
							depTargetTeam.put("title", team.getTitle());
							depTargetTeam.put("label", team.getLabel());
			    			dependencyData.put("sourceteam", depTargetTeam);
						}
					}
				}
			}			
		}
		if(PropertyValidator.isValid(fieldsMap.get("all")) 
				|| PropertyValidator.isValid(fieldsMap.get("targetsprint")) 
				|| PropertyValidator.isValid(fieldsMap.get("targetteam"))) {
			// Mirrors the source block using targetTeamContainerId, writing targetsprint and
			// targetteam.
			if(PropertyValidator.isValid(dependecy.get("targetTeamContainerId")) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(dependecy.get("targetTeamContainerId")))) {
				DBObject teamContainer = (DBObject) allExtraAdditionalDataMap.get(dependecy.get("targetTeamContainerId"));
				if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("targetsprint"))) {
					DBRef containerRef = (DBRef) teamContainer.get("container");
					if(PropertyValidator.isValid(containerRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(containerRef.getId().toString()))) {
						Container container = (Container) allExtraAdditionalDataMap.get(containerRef.getId().toString());
						if(PropertyValidator.isValid(container)) {
							Map<String, String> depTargetSprint = new HashMap<>();
							depTargetSprint.put("id", container.getId());
							depTargetSprint.put("title", container.getTitle());
							depTargetSprint.put("label", container.getLabel());
			    			dependencyData.put("targetsprint", depTargetSprint);
						}
					}
				}
				if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("targetteam"))) {
					DBRef teamRef = (DBRef) teamContainer.get("team");
					if(PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(teamRef.getId().toString()))) {
						Team team = (Team) allExtraAdditionalDataMap.get(teamRef.getId().toString());
						if(PropertyValidator.isValid(team)) {
							Map<String, String> depTargetTeam = new HashMap<>();
							depTargetTeam.put("id", team.getId());
							depTargetTeam.put("title", team.getTitle());
							depTargetTeam.put("label", team.getLabel());
			    			dependencyData.put("targetteam", depTargetTeam);
						}
					}
				}
			}			
		}
		// Requested only by wsStatus or all; asking for "status" alone loads statuses but does not
		// add this entry.
		if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("wsStatus"))) {
			DBRef wfStatusRef = (DBRef) dependecy.get("wfStatus");
			if(PropertyValidator.isValid(wfStatusRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(wfStatusRef.getId().toString()))) {
				Status status = (Status) allExtraAdditionalDataMap.get(wfStatusRef.getId().toString());
				if(PropertyValidator.isValid(status)) {
					Map<String, String> depStatus = new HashMap<>();
					depStatus.put("id", status.getId());
					depStatus.put("status", status.getTitle());
	    			dependencyData.put("wsStatus", depStatus);
				}
			}
		}
		if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("responsible"))) {
			DBRef responsibleRef = (DBRef) dependecy.get("responsible");
			if(PropertyValidator.isValid(responsibleRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(responsibleRef.getId().toString()))) {
				User responsible = (User) allExtraAdditionalDataMap.get(responsibleRef.getId().toString());
				if(PropertyValidator.isValid(responsible)) {
					HashMap<String, Object> responsibleData = new HashMap<String, Object>();
					// The key "responsible" holds the user's first name, not a full name.
					responsibleData.put("responsible",responsible.getFirstName());
					responsibleData.put("id", responsible.getId());
					dependencyData.put("responsible", responsibleData);
				}
			}
		}
		if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("reporter"))) {
			DBRef reporterRef = (DBRef) dependecy.get("reporter");
			if(PropertyValidator.isValid(reporterRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(reporterRef.getId().toString()))) {
				User reporter = (User) allExtraAdditionalDataMap.get(reporterRef.getId().toString());
				if(PropertyValidator.isValid(reporter)) {
					HashMap<String, Object> reporterData = new HashMap<String, Object>();
					reporterData.put("reporter",reporter.getFirstName());
					reporterData.put("id", reporter.getId());
					dependencyData.put("reporter", reporterData);
				}
			}
		}
		if(PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("watcherList"))) {
			// A HashSet drops watcher entries with equal name and id and does not keep list order.
			Set<Object> linkWatcherList = new HashSet<>();
			List<DBRef> watcherList =  (List<DBRef>)dependecy.get("watcherList");
			if(PropertyValidator.isValid(watcherList)) {
				for(DBRef watcherRef : watcherList) {
					if(PropertyValidator.isValid(watcherRef) && PropertyValidator.isValid(allExtraAdditionalDataMap.get(watcherRef.getId().toString()))) {
						Watcher watcher = (Watcher) allExtraAdditionalDataMap.get(watcherRef.getId().toString());
						if(PropertyValidator.isValid(watcher)) {
							HashMap<String, Object> watcherData = new HashMap<String, Object>();
							watcherData.put("Watcher",watcher.getUser().getFullName());
							watcherData.put("id", watcher.getUser().getId());
							linkWatcherList.add(watcherData);
						}
					}
				}
			}
			// Unlike the other fields, watcherList is always added when requested, as an empty set
			// if nothing resolved.
			dependencyData.put("watcherList", linkWatcherList);
		}
		return dependencyData;
	}
}
