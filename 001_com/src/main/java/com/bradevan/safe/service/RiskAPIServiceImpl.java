package com.bradevan.safe.service;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the risk register, risk and board API responses as maps. Fields are selected through the
 * map from apiServiceImpl.getfieldsMap, where an "all" entry selects every field.
 */
@Component("RiskAPIService")
@Transactional
public class RiskAPIServiceImpl implements RiskAPIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RiskAPIServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private APIServiceImpl apiServiceImpl;

	@Autowired
	private RiskRegisterRepository riskRegisterRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private WatcherRepository watcherRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ConversationRepository conversationRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;

	/*
	 * This method is used to get all the Risk Register id from DB
	 */
	private List<DBObject> getAllRiskRegister(int startAt, int pageLimit) {

		//Get Query
		Query query = new Query();
		// Archived registers are excluded. skip and limit page the results: startAt 20 with
		// pageLimit 10 returns the 21st to 30th matching documents. A limit of 0 means no limit to
		// MongoDB.
		query.addCriteria(Criteria.where("archive").is(false));

		//Get only Id to fetch data from API
		query.fields().include("_id");

		//Get collection From DB 
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("riskRegister")
				.find(query.getQueryObject()).skip(startAt).limit(pageLimit);

		//Convert to list
		List<DBObject> listOfRiskRegister = dbCursorPrefix.toArray();

		return listOfRiskRegister;

	}

	/*
	 * This method is used to get all the Risk Register Linked Risk from DB with Page limit 
	 */

	private List<DBObject> getAllRiskByRiskRegisterIdWithLimit(String riskRegisterId, int startAt, int pageLimit) {

		//Get query
		Query query = new Query();
		// Only non-archived risks whose riskRegister reference holds this id are returned.
		// riskRegisterId must be a valid ObjectId hex string, or new ObjectId throws before any
		// query runs.
		query.addCriteria(Criteria.where("archive").is(false));

		//Risk Register Object reference 
		query.addCriteria(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)));

		//Get collection from DB  
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("risk")
				.find(query.getQueryObject()).skip(startAt).limit(pageLimit);

		//Convert to list 
		List<DBObject> listOfRiskWithLinkedRiskRegister = dbCursorPrefix.toArray();

		return listOfRiskWithLinkedRiskRegister;

	}

	/*
	 * This method is used to get Risk from DB By Id
	 */
	private List<DBObject> getRiskByRiskIdOrKey(String id) {

		//Query 
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		// id must be a valid ObjectId hex string, or new ObjectId throws IllegalArgumentException,
		// which reaches the caller. The result holds at most one risk.
		query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));

		//Get collection From DB 
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("risk")
				.find(query.getQueryObject());

		//Conver to list 
		List<DBObject> listOfRiskWithLinkedRiskRegister = dbCursorPrefix.toArray();

		return listOfRiskWithLinkedRiskRegister;

	}

	/*
	 * This method is used to get all the Risk Register Linked Boards from DB
	 */

	private List<DBObject> getSessionLinkedWithRiskRegister(String riskRegisterId, int startAt, int pageLimit,
			boolean isLimitedData) {

		//Get query
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));

		// Only these fields come back. Other fields of the session are absent from the returned
		// documents.
		query.fields().include("_id");
		query.fields().include("title");
		query.fields().include("prefix");
		query.fields().include("activeSessionBoard");

		// session Linked with risk Register Object reference 
		query.addCriteria(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)));

		DBCursor dbCursorPrefix = null;

		//Get collection From DB, paginated only when limited data is requested
		if (isLimitedData) {
			dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session")
					.find(query.getQueryObject()).skip(startAt).limit(pageLimit);
		} else {
			dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session")
					.find(query.getQueryObject());
		}

		//Conver to List 
		List<DBObject> listOfSessionsLinkedToRiskRegister = dbCursorPrefix.toArray();

		return listOfSessionsLinkedToRiskRegister;

	}

	@Override
	public HashMap<String, Object> getListOfRiskRegister(String fields, String expand, int startAt, int pageLimit)
			throws Exception {

		// LinkedHashMap keeps the response keys in insertion order: startAt, pageLimit, total,
		// data.
		LinkedHashMap<String, Object> responseJson = new LinkedHashMap<String, Object>();

		//Get all the Risk Register id from DB
		List<DBObject> listOfRiskRegister = getAllRiskRegister(startAt, pageLimit);

		//Get and generate Risk Register Linked Status from DB
		Map<String, Status> statusMapByIds = getAndBuildMapForStatus(listOfRiskRegister);

		// get All non-archived Risk Register from DB
		long totalRiskRegister = mongoTemplate
				.count(new Query(Criteria.where("archive").is(false)), RiskRegister.class);

		// An empty page still reports the total, with an empty list as data.
		if (PropertyValidator.isValid(listOfRiskRegister)) {

			// An identity set, so rows are not returned in cursor order.
			Set<Object> riskRegisterList = Collections.newSetFromMap(new IdentityHashMap<>());

			HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);

			for (DBObject riskRegister : listOfRiskRegister) {

				// Build selected fields Data for gets
				LinkedHashMap<String, Object> riskRegisterData = getDataBySelectedFieldsForRiskRegister(riskRegister,
						fieldsMap, statusMapByIds);
				// Rows that PropertyValidator rejects are left out of the page, so data can hold
				// fewer entries than pageLimit.
				if (PropertyValidator.isValid(riskRegisterData)) {
					riskRegisterList.add(riskRegisterData);
				}

			}

			responseJson.put("startAt", startAt);
			responseJson.put("pageLimit", pageLimit);
			responseJson.put("total", totalRiskRegister);
			responseJson.put("data", riskRegisterList);

		} else {
			responseJson.put("startAt", startAt);
			responseJson.put("pageLimit", pageLimit);
			responseJson.put("total", totalRiskRegister);
			responseJson.put("data", new ArrayList<>());
		}

		return responseJson;
	}

	/*
	 * This method is used to get and generate map for Risk Register Linked Status
	 * with Status id and form DB
	 */
	private Map<String, Status> getAndBuildMapForStatus(List<DBObject> listOfRiskRegister) throws Exception {

		List<String> statusLinkToRiskRegister = new ArrayList<>();

		// gets Linked Risk Register Status from DB
		for (DBObject riskRegister : listOfRiskRegister) {
			DBRef statusRef = (DBRef) riskRegister.get("status");
			if (PropertyValidator.isValid(statusRef)) {
				statusLinkToRiskRegister.add(String.valueOf(statusRef.getId()));
			}
		}

		// Status ids from the whole page are fetched in one query instead of one query per
		// register.
		List<Status> allStatuses = statusRepository.findByIdIn(statusLinkToRiskRegister);

		Map<String, Status> statusMapByIds = new HashMap<>();

		for (Status status : allStatuses) {
			// Keyed by the status id string. Lookups use statusRef.getId().toString(), which must
			// give the same text.
			statusMapByIds.put(status.getId(), status);
		}

		return statusMapByIds;
	}

	/*
	 * This method is used to build selected fields data for Risk Register
	 * Linked Data and build LinkedHashMap of data by fields
	 */
	private LinkedHashMap<String, Object> getDataBySelectedFieldsForRiskRegister(DBObject riskRegister,
			HashMap<String, String> fieldsMap, Map<String, Status> statusMapByIds) {

		// convert DBObject risk register in to LinkedHashMap object which are
		// required to display in controller
		LinkedHashMap<String, Object> linkedRiskData = new LinkedHashMap<>();

		// A failure is logged and the partly filled map is returned, so a register may come back
		// missing some selected fields.
		try {

			// get risk register key by fields key is provided then add
			// the key value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("key"))) {
				linkedRiskData.put("key", riskRegister.get("registerKey"));
			}

			// get and set Risk register title by fields key is provided
			// then add the Risk register title value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("title"))) {
				linkedRiskData.put("title", riskRegister.get("registerName"));
			}

			// get and set Id by fields key is provided then add the Id
			// value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("id"))) {
				linkedRiskData.put("id", String.valueOf(riskRegister.get("_id")));
			}

			// get and set Risk register Created By by fields key is
			// provided then add the risk register Created By value to the
			// Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("createdBy"))) {
				linkedRiskData.put("createdBy", riskRegister.get("createdBy"));
			}

			// get and set Risk register status by fields key is provided
			// then add the risk register status title value to the Json
			// Object
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status"))) {

				if (PropertyValidator.isValid(riskRegister.get("status"))) {

					DBRef statusRef = (DBRef) riskRegister.get("status");

					if (PropertyValidator.isValid(statusRef) && PropertyValidator.isValid(statusRef.getId())
							&& PropertyValidator.isValid(statusMapByIds.get(statusRef.getId().toString()))) {

						Status status = statusMapByIds.get(statusRef.getId().toString());
						HashMap<String, Object> statusData = new HashMap<>();
						statusData.put("status", status.getTitle());
						statusData.put("id", status.getId());
						linkedRiskData.put("status", statusData);
					}

				}
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while build objectice Data By fields by api key -> ", e);
		}

		return linkedRiskData;
	}

	@Override
	public HashMap<String, Object> getListOfRiskByRiskRegister(String riskRegisterId, String fields, String expand,
			int startAt, int pageLimit) throws Exception {

		getRiskRegisterLinkedBoards(riskRegisterId, startAt, pageLimit);

		LinkedHashMap<String, Object> responseJson = new LinkedHashMap<String, Object>();

		//Get all the Risk from RiskRegister
		List<DBObject> listOfLinkedRisks = getAllRiskByRiskRegisterIdWithLimit(riskRegisterId, startAt, pageLimit);

		// get All the Risk from RiskRegister From DB
		List<Risk> allRiskLinkToRiskRegister = riskRepository.findAllByRiskRegisterId(riskRegisterId);

		if (PropertyValidator.isValid(listOfLinkedRisks)) {

			Set<Object> riskList = Collections.newSetFromMap(new IdentityHashMap<>());

			HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);

			//fetch all Data 
			RiskDataMapping(riskList, listOfLinkedRisks, fieldsMap);

			responseJson.put("startAt", startAt);
			responseJson.put("pageLimit", pageLimit);
			responseJson.put("total", allRiskLinkToRiskRegister.size());
			responseJson.put("data", riskList);

		} else {
			responseJson.put("startAt", startAt);
			responseJson.put("pageLimit", pageLimit);
			responseJson.put("total", allRiskLinkToRiskRegister.size());
			responseJson.put("data", new ArrayList<>());
		}

		return responseJson;
	}

	/**
	 * Works in two passes. The first builds the selected plain fields for each risk and collects
	 * every referenced id. One batched lookup per kind then replaces a query per risk. The second
	 * pass merges the looked-up data into the per-risk maps.
	 */
	private void RiskDataMapping(Set<Object> riskList, List<DBObject> listOfLinkedRisks,
			HashMap<String, String> fieldsMap) throws Exception {

		// Kept as a Set so a status shared by many risks is asked for only once.
		Set<String> statusLinkToRisk = new HashSet<>();
		List<String> riskRegisterLinkToRisk = new ArrayList<>();
		List<String> responsibleLinkToRisk = new ArrayList<>();
		List<String> watcherListLinkToRisk = new ArrayList<>();
		List<String> riskIdsForConversation = new ArrayList<>();
		// Keyed by String.valueOf of the risk _id. The second pass looks rows up with the same
		// expression, so the two must stay in step.
		LinkedHashMap<String, Object> riskMapById = new LinkedHashMap<>(); // key => (String) risk id, value =>
																			// (LinkedHashMap<String,Object>)

		for (DBObject linkedRisk : listOfLinkedRisks) {

			// get and add risk Linked Status Ids form DB
			DBRef statusRef = (DBRef) linkedRisk.get("status");
			if (PropertyValidator.isValid(statusRef)) {
				statusLinkToRisk.add(String.valueOf(statusRef.getId()));
			}

			// get and add risk Linked Risk Register Ids form DB
			DBRef riskRegisterRef = (DBRef) linkedRisk.get("riskRegister");
			if (PropertyValidator.isValid(riskRegisterRef)) {
				riskRegisterLinkToRisk.add(String.valueOf(riskRegisterRef.getId()));
			}

			// get and add risk Responsible Ids form DB
			DBRef responsibleRef = (DBRef) linkedRisk.get("responsible");
			if (PropertyValidator.isValid(responsibleRef)) {
				responsibleLinkToRisk.add(String.valueOf(responsibleRef.getId()));
			}

			// get and add risk Watcher Ids form DB
			List<DBRef> watcherList = (List<DBRef>) linkedRisk.get("watcherList");

			if (PropertyValidator.isValid(watcherList)) {

				for (int i = 0; i < watcherList.size(); i++) {
					DBRef watcherRef = watcherList.get(i);
					if (PropertyValidator.isValid(watcherRef)) {
						watcherListLinkToRisk.add(String.valueOf(watcherRef.getId()));
					}
				}

			}

			// get and add risk id linked to conversation Ids form DB
			riskIdsForConversation.add(String.valueOf(linkedRisk.get("_id")));

			LinkedHashMap<String, Object> linkedRiskData = getDataBySelectedFieldsForRisk(linkedRisk, fieldsMap);

			if (PropertyValidator.isValid(linkedRiskData)) {
				riskMapById.put(String.valueOf(linkedRisk.get("_id")), linkedRiskData);
				riskList.add(linkedRiskData);
			}

		}

		// One map holds Status, RiskRegister, Watcher, User and Conversation objects, all keyed by
		// the string form of their id (conversations by their risk's id). Each cast in
		// getExtraAdditionalDataBySelectedFieldsForRisk relies on the id read from a reference
		// pointing at an object of the matching type in this shared map.
		Map<String, Object> allExtraAdditionalDataMap = new HashMap<>();

		// Generate extra additional Map by fields Key Data from database like
		// status, risk register, responsible, watcher-list, Conversation
		buildHashMapData(fieldsMap, statusLinkToRisk, riskRegisterLinkToRisk, responsibleLinkToRisk,
				watcherListLinkToRisk, riskIdsForConversation, allExtraAdditionalDataMap);

		// Merge extra additional json object to main risk json
		// object and replace the exsiting riskList with original and full
		// added data of json object
		if (PropertyValidator.isValid(allExtraAdditionalDataMap)) {

			// Only reached when at least one related object was loaded. Otherwise the base field
			// data from the first pass is returned unchanged.
			riskList = new HashSet<>();

			for (DBObject linkedRisk : listOfLinkedRisks) {

				if (PropertyValidator.isValid(riskMapById.get(String.valueOf(linkedRisk.get("_id"))))) {

					LinkedHashMap<String, Object> linkedRiskData = (LinkedHashMap<String, Object>) riskMapById
							.get(String.valueOf(linkedRisk.get("_id")));

					// This fills linkedRiskData in place. It is the same map object the first pass
					// already added to the caller's set, so the caller sees the status, register,
					// watcher and responsible entries without receiving the new set.
					getExtraAdditionalDataBySelectedFieldsForRisk(linkedRisk, fieldsMap, linkedRiskData,
							allExtraAdditionalDataMap);

					riskList.add(linkedRiskData);

				}

			}
		}

	}

	/*
	 * This method is used to build hashmap Data of extra additional
	 * data like status, risk register , responsible, watcher, conversation
	 * 
	 **/

	private void buildHashMapData(HashMap<String, String> fieldsMap, Set<String> statusLinkToRisk,
			List<String> riskRegisterLinkToRisk, List<String> responsibleLinkToRisk, List<String> watcherListLinkToRisk,
			List<String> riskIdsForConversation, Map<String, Object> allExtraAdditionalDataMap) {
		// One catch covers every lookup. If one kind fails, the kinds after it are not loaded, and
		// their fields are then left out of every risk.
		try {

			// get Linked status details from Status Ids and generate
			// hashmap by status ids
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status"))) {

				List<Status> allStatuses = statusRepository.findByIdIn(statusLinkToRisk);

				for (Status status : allStatuses) {
					allExtraAdditionalDataMap.put(String.valueOf(status.getId()), status);
				}
			}

			// get Linked Risk Register details from Risk Register Ids
			// and generate hashmap by Risk Register ids
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("riskRegister"))) {

				List<RiskRegister> allRiskRegister = riskRegisterRepository.findAllByIdIn(riskRegisterLinkToRisk);

				for (RiskRegister riskRegister : allRiskRegister) {
					allExtraAdditionalDataMap.put(String.valueOf(riskRegister.getId()), riskRegister);
				}

			}

			// get Linked Watcher details from Watcher Ids and generate
			// hashmap by Watcher ids
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("watcherList"))) {

				List<Watcher> allWatcher = watcherRepository.findByIdIn(watcherListLinkToRisk);

				for (Watcher watcher : allWatcher) {
					allExtraAdditionalDataMap.put(String.valueOf(watcher.getId()), watcher);
				}

			}

			// get Linked Responsible details from User Ids and
			// generate hashmap by User ids
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("responsible"))) {

				List<User> allResponsible = userRepository.findByIdIn(responsibleLinkToRisk);

				for (User user : allResponsible) {
					allExtraAdditionalDataMap.put(String.valueOf(user.getId()), user);
				}

			}

			// get Conversation details from Risk Ids and
			// generate hashmap by linked risk ids
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("conversation"))) {

				List<Conversation> allConversation = conversationRepository.findAllByIdIn(riskIdsForConversation);

				for (Conversation conversation : allConversation) {

					// Conversations with no risk are skipped. Each kept one is stored under its
					// risk's id, so a later conversation for the same risk replaces an earlier
					// one.
					if (PropertyValidator.isValid(conversation.getRisk())) {
						allExtraAdditionalDataMap.put(String.valueOf(conversation.getRisk().getId()), conversation);
					}

				}
			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while build hashmap Data By fields by api key -> ", e);
		}

	}

	/*
	 * This method is used to build selected fields data of a risk like title, id,
	 * created by, linked items, board teams, board sprints, impact, probability
	 * and dates
	 */
	private LinkedHashMap<String, Object> getDataBySelectedFieldsForRisk(DBObject risk,
			HashMap<String, String> fieldsMap) throws Exception {

		// convert DBObject risk in to LinkedHashMap object which are required
		// to display in controller
		LinkedHashMap<String, Object> riskData = new LinkedHashMap<>();

		// An exception here is logged and not rethrown. The risk is returned with only the fields
		// filled before the failure.
		try {

			// Built per call because SimpleDateFormat keeps mutable state and is not thread-safe,
			// so one instance must not be shared across requests.
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

			// get and set risk title by fields key is provided then
			// add the risk title value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("title"))) {
				riskData.put("title", risk.get("riskTitle"));
			}

			// get and set Id by fields key is provided then add the Id
			// value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("id"))) {
				riskData.put("id", String.valueOf(risk.get("_id")));
			}

			// get and set risk Created By by fields key is provided
			// then add the Created By value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("createdBy"))) {
				riskData.put("createdBy", risk.get("createdBy"));
			}

			// Add Linked Items for the risk
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("linkedItems"))) {

				Set<Object> linkItemKeys = new HashSet<>();

				if (PropertyValidator.isValid(risk.get("linkedItemsById"))) {
					Map<String, Object> linkedItemsById = (Map<String, Object>) risk.get("linkedItemsById");

					if (PropertyValidator.isValid(risk.get("linkedItemsIds"))) {

						List<String> listOfLinkedItems = (List<String>) risk.get("linkedItemsIds");

						// Walks linkedItemsIds and resolves each through linkedItemsById. Ids
						// missing from that map are skipped. The result is a set, so the stored
						// order is not kept.
						for (String itemId : listOfLinkedItems) {

							Map<String, Object> itemMap = (Map<String, Object>) linkedItemsById.get(itemId);

							if (PropertyValidator.isValid(itemMap)) {

								HashMap<String, Object> itemData = new HashMap<>();

								itemData.put("key", itemMap.get("key"));
								itemData.put("id", itemId);

								linkItemKeys.add(itemData);

							}

						}

					}

				}

				riskData.put("linkedItems", linkItemKeys);
			}

			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("boardTeams"))) {

				Set<Object> linkTeamTitles = new HashSet<>();

				if (PropertyValidator.isValid(risk.get("boardTeams"))) {

					List<DBObject> listOfLinkedBoardTeams = (List<DBObject>) risk.get("boardTeams");

					for (DBObject boardTeam : listOfLinkedBoardTeams) {

						// A team appears only when it has both an id and a title. A sprint below
						// follows the same rule.
						if (PropertyValidator.isValid(boardTeam.get("teamId"))
								&& PropertyValidator.isValid(boardTeam.get("teamTitle"))) {

							HashMap<String, Object> teamData = new HashMap<>();
							teamData.put("teamTitle", boardTeam.get("teamTitle"));
							teamData.put("teamId", boardTeam.get("teamId"));

							linkTeamTitles.add(teamData);

						}

					}

				}

				riskData.put("boardTeams", linkTeamTitles);
			}

			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("boardSprints"))) {

				Set<Object> linkSprintTitles = new HashSet<>();

				if (PropertyValidator.isValid(risk.get("boardSprints"))) {

					List<DBObject> listOfLinkedBoardSprints = (List<DBObject>) risk.get("boardSprints");

					for (DBObject boardSprint : listOfLinkedBoardSprints) {

						if (PropertyValidator.isValid(boardSprint.get("sprintId"))
								&& PropertyValidator.isValid(boardSprint.get("sprintTitle"))) {

							HashMap<String, Object> sprintData = new HashMap<>();
							sprintData.put("sprintTitle", boardSprint.get("sprintTitle"));
							sprintData.put("sprintId", boardSprint.get("sprintId"));

							linkSprintTitles.add(sprintData);

						}

					}

				}

				riskData.put("boardSprints", linkSprintTitles);
			}

			// get and set risk Impact by fields key is provided
			// then add the risk Impact value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("impact"))) {

				if (PropertyValidator.isValid(risk.get("impact"))) {

					DBObject impact = (DBObject) (risk.get("impact"));

					if (PropertyValidator.isValid(impact.get("title"))) {
						riskData.put("impact", impact.get("title"));
					}

				}
			}

			// get and set risk Probability by fields key is provided
			// then add the risk Probability value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("probability"))) {

				if (PropertyValidator.isValid(risk.get("probability"))) {

					DBObject probability = (DBObject) (risk.get("probability"));

					if (PropertyValidator.isValid(probability.get("Title"))) {
						riskData.put("probability", probability.get("Title"));
					}

				}
			}

			// get and set risk raised date by fields key is provided
			// then add the risk raised date value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("raisedDate"))) {

				if (PropertyValidator.isValid(risk.get("raisedDate"))) {

					// DateFormat.format accepts only a Date or a Number. Any other stored type
					// throws IllegalArgumentException. The catch below then drops this and every
					// later field for the risk.
					riskData.put("raisedDate", formatter.format(risk.get("raisedDate")));

				}

			}

			// get and set risk resolution date by fields key is provided
			// then add the resolution date value to the Json Object
			if (PropertyValidator.isValid(fieldsMap.get("all"))
					|| PropertyValidator.isValid(fieldsMap.get("resolutionDate"))) {

				if (PropertyValidator.isValid(risk.get("resolutionDate"))) {

					riskData.put("resolutionDate", formatter.format(risk.get("resolutionDate")));

				}

			}

		} catch (Exception e) {
			LOGGER.error("Error occurred while build objectice Data By fields by api key -> ", e);
		}
		return riskData;

	}

	/*
	 * This method is used to get and set risk additional data like status,
	 * risk register, responsible and Watcher-list which field key is
	 * mention in API call to display
	 */
	private void getExtraAdditionalDataBySelectedFieldsForRisk(DBObject risk, HashMap<String, String> fieldsMap,
			LinkedHashMap<String, Object> linkedRiskData, Map<String, Object> allExtraAdditionalDataMap)
			throws Exception {

		// get and set risk status by fields key is provided
		// then add the risk status value to the Json Object
		if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("status"))) {

			if (PropertyValidator.isValid(risk.get("status"))) {

				DBRef statusRef = (DBRef) risk.get("status");

				if (PropertyValidator.isValid(statusRef) && PropertyValidator.isValid(statusRef.getId())
						&& PropertyValidator.isValid(allExtraAdditionalDataMap.get(statusRef.getId().toString()))) {

					Status status = (Status) allExtraAdditionalDataMap.get(statusRef.getId().toString());
					HashMap<String, Object> statusData = new HashMap<>();
					statusData.put("status", status.getTitle());
					statusData.put("id", status.getId());
					linkedRiskData.put("status", statusData);

				}

			}

		}

		// get and set risk register by fields key is
		// provided then add the risk register name value to the Json Object
		if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("riskRegister"))) {

			if (PropertyValidator.isValid(risk.get("riskRegister"))) {

				DBRef riskRegisterRef = (DBRef) risk.get("riskRegister");

				if (PropertyValidator.isValid(riskRegisterRef) && PropertyValidator.isValid(riskRegisterRef.getId())
						&& PropertyValidator
								.isValid(allExtraAdditionalDataMap.get(riskRegisterRef.getId().toString()))) {

					RiskRegister riskRegister = (RiskRegister) allExtraAdditionalDataMap
							.get(riskRegisterRef.getId().toString());

					HashMap<String, Object> riskRegisterData = new HashMap<>();
					riskRegisterData.put("riskRegister", riskRegister.getRegisterName());
					riskRegisterData.put("id", riskRegister.getId());

					linkedRiskData.put("riskRegister", riskRegisterData);

				}

			}
		}

		// get and set watcher list by fields key is provided then add the
		// watcher names to the Json Object
		if (PropertyValidator.isValid(fieldsMap.get("all"))
				|| PropertyValidator.isValid(fieldsMap.get("watcherList"))) {

			Set<Object> linkWatcherList = new HashSet<>();

			// The watcher list is read straight from the risk document. Only watchers that were
			// loaded into the shared map are shown.
			List<DBRef> watcherList = (List<DBRef>) risk.get("watcherList");

			if (PropertyValidator.isValid(watcherList)) {

				for (DBRef watcherRef : watcherList) {

					if (PropertyValidator.isValid(watcherRef)
							&& PropertyValidator.isValid(allExtraAdditionalDataMap.get(watcherRef.getId().toString()))) {

						Watcher watcher = (Watcher) allExtraAdditionalDataMap.get(watcherRef.getId().toString());

						HashMap<String, Object> watcherData = new HashMap<>();
						// The entry shows the watcher's user name and user id, not the id of the
						// Watcher record.
						watcherData.put("Watcher", watcher.getUser().getFullName());
						watcherData.put("id", watcher.getUser().getId());

						linkWatcherList.add(watcherData);

					}

				}

			}
			// Put even when empty, so a caller asking for watchers always gets the key. Status,
			// register and responsible are left out when they cannot be resolved.
			linkedRiskData.put("watcherList", linkWatcherList);
		}

		// get and set responsible by fields key is provided then add the
		// responsible user value to the Json Object
		if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("responsible"))) {

			if (PropertyValidator.isValid(risk.get("responsible"))) {

				DBRef responsibleRef = (DBRef) risk.get("responsible");

				if (PropertyValidator.isValid(responsibleRef) && PropertyValidator.isValid(responsibleRef.getId())
						&& PropertyValidator.isValid(allExtraAdditionalDataMap.get(responsibleRef.getId().toString()))) {
					User responsible = (User) allExtraAdditionalDataMap.get(responsibleRef.getId().toString());
					HashMap<String, Object> userData = new HashMap<>();
					userData.put("user", responsible.getFullName());
					userData.put("id", responsible.getId());
					linkedRiskData.put("responsible", userData);
				}

			}

		}

	}

	@Override
	public HashMap<String, Object> getRiskRegisterLinkToTheBoard(String activeSessionId, String fields, String expand)
			throws Exception {

		LinkedHashMap<String, Object> responseJson = new LinkedHashMap<String, Object>();

		SessionBoard activeSessionBoard = sessionBoardRepository.findOne(activeSessionId);

		// A missing board yields only errorMessages and no data key. A board whose session or
		// register is missing yields an empty data list.
		if (PropertyValidator.isValid(activeSessionBoard)) {

			if (PropertyValidator.isValid(activeSessionBoard.getSession())
					&& PropertyValidator.isValid(activeSessionBoard.getSession().getRiskRegister())) {

				RiskRegister linkedRiskRegister = activeSessionBoard.getSession().getRiskRegister();

				// get All the risk from RiskRegister From DB
				riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());

				HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);

				LinkedHashMap<String, Object> linkedRiskData = new LinkedHashMap<>();

				// get risk register key by fields key is provided then add
				// the key value to the Json Object
				if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("key"))) {
					linkedRiskData.put("key", linkedRiskRegister.getRegisterKey());
				}

				// get and set Risk register title by fields key is provided
				// then add the Risk register title value to the Json Object
				if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("title"))) {
					linkedRiskData.put("title", linkedRiskRegister.getRegisterName());
				}

				// get and set Id by fields key is provided then add the Id
				// value to the Json Object
				if (PropertyValidator.isValid(fieldsMap.get("all")) || PropertyValidator.isValid(fieldsMap.get("id"))) {
					linkedRiskData.put("id", String.valueOf(linkedRiskRegister.getId()));
				}

				// get and set Risk register Created By by fields key is
				// provided then add the risk register Created By value to the
				// Json Object
				if (PropertyValidator.isValid(fieldsMap.get("all"))
						|| PropertyValidator.isValid(fieldsMap.get("createdBy"))) {
					linkedRiskData.put("createdBy", linkedRiskRegister.getCreatedBy());
				}

				// get and set Risk register status by fields key is provided
				// then add the risk register status title value to the Json
				// Object
				if (PropertyValidator.isValid(fieldsMap.get("all"))
						|| PropertyValidator.isValid(fieldsMap.get("status"))) {

					if (PropertyValidator.isValid(linkedRiskRegister.getStatus())
							&& PropertyValidator.isValid(linkedRiskRegister.getStatus().getTitle())) {

						HashMap<String, Object> statusData = new HashMap<>();
						statusData.put("status", linkedRiskRegister.getStatus().getTitle());
						statusData.put("id", linkedRiskRegister.getStatus().getId());

						linkedRiskData.put("status", statusData);
					}

				}

				// get and set board title by fields key is provided
				// then add the board title and id to the Json Object
				if (PropertyValidator.isValid(fieldsMap.get("all"))
						|| PropertyValidator.isValid(fieldsMap.get("boardTitle"))) {

					HashMap<String, Object> boardData = new HashMap<>();
					boardData.put("boardTitle", activeSessionBoard.getSession().getTitle());
					// The board entry pairs the session's title with the board's own id.
					boardData.put("id", activeSessionBoard.getId());

					linkedRiskData.put("board", boardData);

				}

				ArrayList<Object> listOfRiskRegisterData = new ArrayList<>();
				listOfRiskRegisterData.add(linkedRiskData);

				responseJson.put("data", listOfRiskRegisterData);
			} else {
				responseJson.put("data", new ArrayList<>());
			}

		} else {
			responseJson.put("errorMessages", "Board does not exist or you do not have permission to see it.");
		}

		return responseJson;
	}

	@Override
	public HashMap<String, Object> getRiskRegisterLinkedBoards(String riskRegisterId, int startAt, int pageLimit)
			throws Exception {
		LinkedHashMap<String, Object> responseJson = new LinkedHashMap<String, Object>();

		// Unpaged query used only for its size as the total. The paged query below supplies the
		// rows.
		List<DBObject> allSessionLinkedWithRiskRegister = getSessionLinkedWithRiskRegister(riskRegisterId, startAt,
				pageLimit, false);

		List<DBObject> sessionLinkedWithRiskRegister = getSessionLinkedWithRiskRegister(riskRegisterId, startAt,
				pageLimit, true);

		Set<Object> boardList = new HashSet<>();
		if (PropertyValidator.isValid(sessionLinkedWithRiskRegister)) {

			for (final DBObject session : sessionLinkedWithRiskRegister) {

				final LinkedHashMap<String, Object> boardJson = new LinkedHashMap<>();

				// The board id returned is the session's activeSessionBoard value, not the
				// session's own _id.
				boardJson.put("id", session.get("activeSessionBoard"));
				boardJson.put("title", session.get("title"));
				boardJson.put("prefix", session.get("prefix"));

				boardList.add(boardJson);

			}

		}

		responseJson.put("startAt", startAt);
		responseJson.put("pageLimit", pageLimit);
		responseJson.put("total", allSessionLinkedWithRiskRegister.size());
		responseJson.put("data", boardList);

		return responseJson;
	}

	@Override
	public HashMap<String, Object> getRiskById(String id, String fields, String expand) throws Exception {

		LinkedHashMap<String, Object> responseJson = new LinkedHashMap<String, Object>();

		List<DBObject> risk = getRiskByRiskIdOrKey(id);

		// Uses the same mapping as the list call with a one-element list. The response has only a
		// data key, with no paging fields.
		if (PropertyValidator.isValid(risk)) {

			Set<Object> riskList = new HashSet<>();

			HashMap<String, String> fieldsMap = apiServiceImpl.getfieldsMap(fields, expand);

			RiskDataMapping(riskList, risk, fieldsMap);

			responseJson.put("data", riskList);

		} else {

			responseJson.put("data", new ArrayList<>());

		}

		return responseJson;
	}

}
