/*
 * Builds, lists and rewrites sprint reports, which are stored as audit-log documents of event type
 * SPRINT_REPORT. To generate a report, it fetches a PI analytics map from the stats service and
 * resolves the sprint, either by id or by today's date among the board's containers. It then runs
 * a fixed sequence of calculators for features, stories, risks, impediments and dependencies. Each
 * calculator writes per-sprint id lists into the report's meta map and full item snapshots into a
 * shared itemsState map, which is serialized to JSON as the report's audit data. Reads query the
 * auditLog collection directly, newest first. When a board changes state,
 * sprintReportHandleStateChange re-keys stored reports so their sprint and item ids point at the
 * new board's copies.
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.controller.ExternalEntitiesController;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.ObjectiveValue;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.strategy.DoubleTypeAdapter;
import com.bradevan.safe.strategy.FloatTypeAdapter;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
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
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("SprintReportServics")
@Transactional
public class SprintReportServiceImpl implements SprintReportServics {
	
	/**
	 * Supplies the analytics map through getPiReport. Every calculator in this class reads that
	 * map, so its key names are the contract between the two services.
	 */
	@Autowired
	private StatsService statsService;
	
	/**
	 * Loads, saves and batch-saves the AuditLog entities that hold report versions.
	 */
	@Autowired
	private AuditLogRepository auditLogRepository;
	
	@Autowired
	private RiskRepository riskRepository;
	
	/**
	 * Called directly as a Java object, not over HTTP, to fetch the session's Impediment items.
	 */
	@Autowired
	private ExternalEntitiesController externalEntitiesController;
	
	/**
	 * Used only for raw driver access to the auditLog and container collections through
	 * getMongoTemplate, bypassing entity mapping.
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired
	private ContainerRepository containerRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	/**
	 * Used only when the board has no objectivesMap and the session is not on the old objectives
	 * view. In that case it loads objective groups so their linked items can be found.
	 */
	@Autowired
	private ObjectiveService objectiveService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SprintReportServiceImpl.class);

	
	
/**
 * Returns every non-archived audit-log document whose sessionId and sprintId both match, as raw
 * DBObjects sorted newest first. The filter has no eventType term, so rows match on archive,
 * sessionId and sprintId alone. Callers that take element 0 rely on the descending sort to get the
 * newest version.
 */
private List<DBObject> getSingleItemById(String sessionId, String sprintId){
	Query query = new Query();
	query.addCriteria(Criteria.where("archive").is(false));
	Criteria criteria = new Criteria();
	criteria.andOperator(Criteria.where("sessionId").is(sessionId),Criteria.where("sprintId").is(sprintId));
	query.addCriteria(criteria);
	// Going through the driver collection returns plain DBObjects rather than AuditLog entities,
	// so callers read fields such as auditMeta and _id by name.
	DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("auditLog").find(query.getQueryObject());
	dbCursorPrefix.sort(new BasicDBObject("createdOn", -1));
	List<DBObject> rawAuditlogs = dbCursorPrefix.toArray();
	return rawAuditlogs;
	}

/**
 * Overwrites the description of one stored report version, and its settings when the request
 * carries a value PropertyValidator accepts. Settings are otherwise left as stored. The
 * description is written unconditionally, so a request without one stores null. An unknown id
 * gives a null entity and an exception on getAuditMeta; that is logged and null is returned.
 */
@Override
public AuditLog saveSprintReportExtraData(String auditLogId, Map<String, Object> requestStr) {
	try{
		AuditLog selectedAuditLog = auditLogRepository.findById(auditLogId);
		// The cast requires the persisted auditMeta to come back as a HashMap. Any other Map type
		// throws ClassCastException, which the catch turns into a null result.
		HashMap<String, Object> response = (HashMap<String, Object>) selectedAuditLog.getAuditMeta();
		response.put("description", requestStr.get("description"));
		if(PropertyValidator.isValid(requestStr.get("settings"))){
			response.put("settings", requestStr.get("settings"));
		}
		selectedAuditLog.setAuditMeta(response);
		auditLogRepository.save(selectedAuditLog);
		return selectedAuditLog;
	}
	catch(Exception ex){
		LOGGER.error(StringUtils.getTraceString(ex));
		return null;
	}
}


/**
 * Finds the description a new report version should inherit. If the sprint already has reports,
 * the newest one's auditMeta description is used. If it has none, the Container's duplicateOfId is
 * followed to the sprint it was copied from, and that sprint's newest description is used instead.
 * The result is "" when nothing is found or on any error.
 */
private String getOldSprintReportDescription(String sessionId, String sprintId) {
	try{
		LOGGER.debug("getOldSprintReportDescription_136");
		String description = "";
		List<DBObject> sprintReport = getSingleItemById(sessionId, sprintId);
		if (sprintReport.isEmpty()) {
			LOGGER.debug("getOldSprintReportDescription_139");
			//this is the case which is destination of draft state sessionboard , sprint report is not created for destiantion sprint of Draft but want to use its description 
			Container currentStateSprint = containerRepository.findById(sprintId);
			if(PropertyValidator.isValid(currentStateSprint)) {
				Container previousStateSprint = containerRepository.findById(currentStateSprint.getDuplicateOfId());
				if(PropertyValidator.isValid(previousStateSprint)) {
					// The previous sprint's reports are looked up under the same sessionId as the
					// current one.
					sprintReport = getSingleItemById(sessionId, previousStateSprint.getId());
					if(PropertyValidator.isValid(sprintReport)) {
						// Index 0 is the newest version because getSingleItemById sorts by
						// createdOn descending.
						DBObject previousStateSprintReport = sprintReport.get(0);
						Map<String, Object> auditMeta = (Map<String, Object>) previousStateSprintReport.get("auditMeta");
						// A report without an auditMeta map throws here, and the catch then
						// returns "".
						description = (String) auditMeta.get("description");
					}
				}
			}
			LOGGER.debug("getOldSprintReportDescription_163");
		}	
		else if(PropertyValidator.isValid(sprintReport)) {
			DBObject currentStateSprintReport = sprintReport.get(0);
			Map<String, Object> auditMeta = (Map<String, Object>) currentStateSprintReport.get("auditMeta");
			description = (String) auditMeta.get("description");
			LOGGER.debug("getOldSprintReportDescription_168");
		} 
		return description;
	}
	catch(Exception ex){
		LOGGER.error(StringUtils.getTraceString(ex));
		return "";
	}
}
	
	/**
	 * Returns the newest stored version for the session and sprint, and generates a first version
	 * on demand when none exists. The returned DBObject gets an extra "id" field holding the
	 * string form of _id. This changes only the object in memory, not the stored document. The
	 * result is null when generation stored nothing or when any step fails.
	 */
	@Override
	public DBObject getSprintReport(String sessionId, String sprintId) {
		try {
			LOGGER.debug("getSprintReport_145");
			List<DBObject> sprintReport = getSingleItemById(sessionId, sprintId);
			if (sprintReport.isEmpty()) {
				LOGGER.debug("getSprintReport_149");
				String description = "";
				String settings = "";
				//no sprint report exists yet , create first version of sprint report
				this.sprintReportGenration(sessionId, sprintId ,description, settings,null);
				// The report is queried again because sprintReportGenration saves a new AuditLog
				// rather than returning the raw document this method returns.
				sprintReport = getSingleItemById(sessionId, sprintId);
				LOGGER.debug("getSprintReport_155");
			}
			DBObject latestSprintReport = null;
			if(PropertyValidator.isValid(sprintReport)) {
				LOGGER.debug("getSprintReport_161");
				// The newest version is re-selected by comparing createdOn timestamps. With the
				// list already sorted descending, the first element is taken and later ones
				// replace it only if strictly newer, so on equal times the earlier list position
				// is kept. A version with no createdOn throws, and the method returns null.
				for(DBObject sprintVersion : sprintReport) {
					if(latestSprintReport == null) {
						latestSprintReport = sprintVersion;
						LOGGER.debug("getSprintReport_166");
					}
					Date latestSprintReportDate = (Date) latestSprintReport.get("createdOn");
					Date sprintVersionDate = (Date) sprintVersion.get("createdOn"); 
					if(latestSprintReportDate.getTime() < sprintVersionDate.getTime()){
						latestSprintReport = sprintVersion;
					}
				}
				latestSprintReport.put("id",String.valueOf(latestSprintReport.get("_id")));
			}
			return latestSprintReport;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

	@Override
	public AuditLog sprintReportSelectedVersion(String auditLogId) {
		try{
			return auditLogRepository.findById(auditLogId);
		}
		catch(Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Lists every stored version of the sprint's report, newest first. Only id, session, sprint,
	 * creator and creation time are projected, so callers can offer a version picker without
	 * loading report meta. On an error, the entries collected so far are returned.
	 */
	@Override
	public ArrayList<Object> getSprintReportVersion(String sessionId, String sprintId) {
		ArrayList<Object> response = new ArrayList<Object>();
		try{
			List<DBObject> sprintReport = getSingleItemById(sessionId, sprintId);
			if(PropertyValidator.isValid(sprintReport)) {
				for(DBObject sprintVersion : sprintReport) {
					HashMap<String, Object> sprintReportVersionData = new HashMap<String, Object>(); 
					// _id is stringified so the listed id can be passed straight to
					// sprintReportSelectedVersion.
					sprintReportVersionData.put("id", String.valueOf(sprintVersion.get("_id")));
					sprintReportVersionData.put("sessionId", sprintVersion.get("sessionId"));
					sprintReportVersionData.put("sprintId", sprintVersion.get("sprintId"));
					sprintReportVersionData.put("createdBy", sprintVersion.get("createdBy"));
					sprintReportVersionData.put("createdOn", sprintVersion.get("createdOn"));
					response.add(sprintReportVersionData);
				}
			}
			return response;
		}
		catch(Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
			return response;
		}
	}
	
	/**
	 * Builds the request passed to statsService.getPiReport. It holds a single
	 * "flagsForDataRequire" map of 19 flag names, each stored as both key and value. These flags
	 * name the analytics sections this report reads later, such as baseLineData, spillOver and
	 * sprintDependencies.
	 */
	private HashMap<String, Object> dataParameterForCall(){
		HashMap<String ,Object> parametersForCall = new HashMap<String, Object>();
		try {
			HashMap<String , String> parameterForServer = new HashMap<String, String>();
			parameterForServer.put("previousStateRequire", "previousStateRequire");
			parameterForServer.put("callFromAnalyticsFlag", "callFromAnalyticsFlag");
			parameterForServer.put("completionGraphWithPopupData", "completionGraphWithPopupData");
			parameterForServer.put("scopeChange", "scopeChange");
			parameterForServer.put("deliveryVariations", "deliveryVariations");
			parameterForServer.put("backlogFeatures", "backlogFeatures");
			parameterForServer.put("boardStateStatusTable", "boardStateStatusTable");
			parameterForServer.put("spillOver", "spillOver");
			parameterForServer.put("allTeamProgressGraph", "allTeamProgressGraph");
			parameterForServer.put("teamFeatureDoneByStories", "teamFeatureDoneByStories");
			parameterForServer.put("teamBySprintGraphData", "teamBySprintGraphData");
			parameterForServer.put("unPlannedSum", "unPlannedSum");
			parameterForServer.put("sprintByTeamView", "sprintByTeamView");
			parameterForServer.put("baseLineData", "baseLineData");
			parameterForServer.put("commitedLoad", "commitedLoad");
			parameterForServer.put("allTeamsDetailByBoardState", "allTeamsDetailByBoardState");
			parameterForServer.put("Dependencies", "Dependencies");
			parameterForServer.put("sprintDependencies", "sprintDependencies");
			parameterForServer.put("notFeatchExcludeItemData","notFeatchExcludeItemData");
			parametersForCall.put("flagsForDataRequire", parameterForServer);
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return parametersForCall;
	}

	/**
	 * Marks the sprint Container as processing and saves it. It then starts a background thread
	 * that waits 300 seconds, generates a report with the given description and user, and clears
	 * the flag. The caller returns as soon as the thread starts. Settings are passed as null, so
	 * the delayed report stores no settings. If the sprint id is unknown,
	 * setProcessingSprintReport throws, the error is logged, and no thread starts.
	 */
	@Override
	public void callSprintReportFunctionWithDelay(String sessionId , String sprintId ,String description, String settings, String userName) {
		try {
			Container activeSprint = containerRepository.findById(sprintId);
			
			// The flag is saved before the thread starts, so anything reading this Container
			// during the delay sees the report as still processing.
			activeSprint.setProcessingSprintReport(Boolean.TRUE);
			containerRepository.save(activeSprint);
			
			int delayInSeconds = 300;
	
			// This is a plain new thread. Spring transactions are bound to the calling thread, so
			// this work is not part of the caller's transaction. The Container is read again after
			// the report, so edits made during the delay are kept. 300 seconds become 300,000 ms,
			// well within int range.
			new Thread(() -> {
				try {
					// An interrupt during the sleep throws InterruptedException into the catch. No
					// report is generated, but the finally block still clears the flag.
					Thread.sleep(delayInSeconds * 1000);
					sprintReportGenration(sessionId, sprintId ,description, null,userName);
					// The Container is loaded fresh rather than reusing activeSprint, so fields
					// changed during the delay are not overwritten by the stale copy.
					Container latestSprint = containerRepository.findById(sprintId);
					if(latestSprint != null) {
						latestSprint.setProcessingSprintReport(Boolean.FALSE);
						containerRepository.save(latestSprint);
					}
				} catch (Exception e1) {
					LOGGER.error("Error generating sprint report from webhooksyncServiceImpl: {}", StringUtils.getTraceString(e1));
				} finally {
					// The finally block repeats the reset so that it also happens when generation
					// throws. On success, the flag is therefore written to false twice.
					Container latestSprint = containerRepository.findById(sprintId);
					if(latestSprint != null) {
						latestSprint.setProcessingSprintReport(Boolean.FALSE);
						containerRepository.save(latestSprint);
					}
				}
			}).start();
		} catch (Exception e) {
			LOGGER.error("Error in callSprintReportFunctionWithDelay: {}", StringUtils.getTraceString(e));
		}
	}

	/**
	 * Generates and saves one report version and returns the AuditLog. The calculators run in a
	 * fixed order over one analytics snapshot. Features go first and write feature snapshots into
	 * itemsState; the story steps, risks, impediments and dependencies then add theirs. When no
	 * sprint can be resolved, an empty, unsaved AuditLog is returned. Exceptions before the meta
	 * map is built, such as a null session, propagate to the caller.
	 */
	@Override
	public AuditLog sprintReportGenration(String sessionId, String sprintId ,String description, String settings, String userName) throws Exception {
		// This becomes auditMeta. It holds the per-section id lists and scalar fields, such as
		// description and sprintId, that callers read without parsing audit data.
		HashMap<String, Object> response = new HashMap<String, Object>();
		// Shared accumulator passed to every calculator. It holds snapshots keyed by item, risk,
		// impediment or dependency id, plus the named sub-maps spillOverStoriesData,
		// commitedLoadStoriesData and committedLoadStoriesAddedAfterSprintStart. It is serialized
		// to JSON as auditData.
		HashMap<String, Object> itemsState = new HashMap<String, Object>();
		//call analytics calculation and store data
		
		//set parameters which is needed from analytics end
		HashMap<String ,Object> parametersForCall = dataParameterForCall();
		
		LOGGER.debug("sprintReportGenration_288");
		//call analytics service and get the result for calculating sprint report
		HashMap<String, Object> getAnalyticsData = statsService.getPiReport(sessionId , parametersForCall);
		Session session = sessionRepository.findOne(sessionId);
		// This board supplies only the sessionBoardId of the stored log. The calculators read the
		// SessionBoard object from the analytics map instead.
		SessionBoard activeSessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
		Container activeSprint = containerRepository.findById(sprintId);
		
		LOGGER.debug("sprintReportGenration_293");
		// When the requested id is not a live Container, the sprint running today on the analytics
		// board is used. The stored report's sprintId is then that sprint's id, not the requested
		// one.
		if (!PropertyValidator.isValid(activeSprint)) {
			//If Sprint not exist -- it is older sprint , this case need where new version of sprint report is going to be generated 		
			//find current active sprint of the board
			activeSprint = this.findActiveSprintOfTheBoard(getAnalyticsData);
		}
		LOGGER.debug("sprintReportGenration_297");
		
		AuditLog auditLog = new AuditLog();
		if(PropertyValidator.isValid(activeSprint)) {
			LOGGER.debug("sprintReportGenration_303");
			String sprintReportDescription = description;
			if(!PropertyValidator.isValid(sprintReportDescription)) {
				// The fallback looks up the description under the requested sprintId, even when
				// activeSprint was resolved by date to a different container.
				sprintReportDescription = this.getOldSprintReportDescription(sessionId, sprintId);
			}
			
			//calculation for active sprint of the board
			
			//find feature delivered feature planed and store in audit log meta
			response.put("sprintFeatureDelivery", this.filterFeaturesForSprints(getAnalyticsData , activeSprint , itemsState));
			
			//calculate commited load ,spill over story list and scope change story list for current sprint
			response.put("sprintStoriesDelivery", this.sprintStoriesCalculation(getAnalyticsData ,activeSprint , itemsState));
			
			//Risk calculation
			response.put("sprintRisk", this.calculateRiskRelatedToCurrentBoard((SessionBoard) getAnalyticsData.get("SessionBoard"), activeSprint , itemsState));
			
			//Impediment calculation
			response.put("sprintImpediments", this.calculateImpedimentsLinkedToSprint((SessionBoard) getAnalyticsData.get("SessionBoard") , activeSprint , itemsState));
			
			//Dependencies calculation
			response.put("sprintdependencies", this.calculateSprintDependencies(getAnalyticsData ,activeSprint , itemsState));
			
			//save team velacity in sprint report 
			response.put("teamSprintVelocity", getAnalyticsData.get("teamSprintVelocity"));
			
			response.put("settings", settings);
			
			// boardState stores the analytics "activeSessionBoard" value, which is the same value
			// the scope-change step compares with "Draft".
			response.put("boardState", getAnalyticsData.get("activeSessionBoard"));
			
			response.put("sprintId", String.valueOf(activeSprint.getId()));
			
			response.put("description", sprintReportDescription);
			
			// Serialization and saving have their own catch. A failure there is logged, and the
			// method still returns the AuditLog, which may be partly filled and unsaved.
			try {
				LOGGER.debug("_SprintReportBeforGson_");
				
				// The Double and Float adapters control how numbers in item snapshots are written.
				// sprintReportHandleStateChange builds the same Gson to read and rewrite this
				// JSON, so the two setups must stay matched.
				GsonBuilder gsonBuilderWithCriteria = new GsonBuilder();
				gsonBuilderWithCriteria.registerTypeAdapter(Double.class, new DoubleTypeAdapter());
				gsonBuilderWithCriteria.registerTypeAdapter(Float.class, new FloatTypeAdapter());
				Gson gson = gsonBuilderWithCriteria.create();
				// itemsState is stored as a JSON string, so auditData must be parsed before its
				// items can be read. auditMeta, by contrast, stays a map document.
				String json = gson.toJson(itemsState);
				
				//creat current date
				Date currentDate = new Date();
				
				response.put("reportGenerationDate", currentDate);
				
				
				
				// A pre-assigned hex ObjectId and createdBy are set only when a user name is
				// given. Otherwise the id is left unset here and createdBy stays empty.
				if(PropertyValidator.isValid(userName)) {
					auditLog.setId(ObjectId.get().toHexString());
					auditLog.setCreatedBy(userName);
				}
				
				auditLog.setSessionBoardId(activeSessionBoard.getId());
				auditLog.setSessionId(sessionId);
				// createdOn equals reportGenerationDate and is the field getSingleItemById sorts
				// on to choose the newest version.
				auditLog.setCreatedOn(currentDate);
				auditLog.setEventType("SPRINT_REPORT");
				auditLog.setAuditData(json);
				auditLog.setTenant(session.getTenant());
				auditLog.setAuditMeta(response);
				auditLog.setSprintId(String.valueOf(activeSprint.getId()));
				auditLogRepository.save(auditLog);
			}
			catch(Exception ex) {
				LOGGER.debug("sprintReportGenration_351");
				LOGGER.error(StringUtils.getTraceString(ex));
			}
			LOGGER.debug("sprintReportGenration_334");
		}
		return auditLog;
	}

	/**
	 * Appends Data's "id" to the list at objectMap[property][id] and creates that list on first
	 * use. Nothing happens unless objectMap already holds a map under property, which is why
	 * callers pre-create every section. Repeated ids are not filtered here. For example,
	 * {"spillOver": {}} with id "S1" and Data {id: "a"} becomes {"spillOver": {"S1": ["a"]}}, and
	 * a second call with "b" gives ["a", "b"].
	 */
	private void putDataInArrayOfObject(HashMap<String ,Object> objectMap ,String property , String id, HashMap<String ,Object> Data) {
		try {
			if(PropertyValidator.isValid(objectMap.get(property))) {
				HashMap<String ,Object> propertyMap = (HashMap<String, Object>) objectMap.get(property);
				if(!PropertyValidator.isValid(propertyMap.get(id))) {
					propertyMap.put(id, new ArrayList<Object>());
				}
				ArrayList<Object> dataArray = (ArrayList<Object>) propertyMap.get(id);
				// Only the id is stored, not the map. Full snapshots travel separately through
				// itemsState.
				dataArray.add(Data.get("id"));
			}
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	/**
	 * Returns the tracker key: tfsId if present, otherwise jiraId, otherwise null.
	 * putItemWithoutDuplicate uses this key to recognise two internal ids that stand for the same
	 * external item.
	 */
	private String getItemKey(Map<String,Object> item) {
		String key = (String) item.get("tfsId");
		if(key == null) {
			key = (String) item.get("jiraId");
		}
		return key;
	}
	
	/**
	 * Stores data under its id in itemsState. If another id already holds the same tracker key,
	 * that older entry is removed first, so at most one snapshot per key survives and the last
	 * writer wins. duplicate maps each key to the id currently holding it. Example: putting {id
	 * "a", tfsId "T1"} and then {id "b", tfsId "T1"} leaves only "b" in itemsState and T1 → b in
	 * duplicate. Items without a key are stored by id only.
	 */
	public void putItemWithoutDuplicate(Map<String,Object> data,Map<String,Object> itemsState, Map<String,String> duplicate) {
		
		String key = getItemKey(data);
		String id  = String.valueOf(data.get("id"));
		if(PropertyValidator.isValid(key)) {
			if(PropertyValidator.isValid(duplicate.get(key))) {
				String prev = duplicate.get(key);
				itemsState.remove(prev);
			}
		}
		itemsState.put(id, data);
		if(key != null) {
			duplicate.put(key, id);	
		}
	}
	
	/**
	 * For each feature with sprint data, finds its last sprint on the board, meaning the highest
	 * sequence among its sprint entries that are board containers. It records the feature id under
	 * that sprint's containerId in "planned", and also in "delivered" when Category is "Done".
	 * Features are grouped under whichever board sprint is their last, not only the active one. A
	 * failure mid-loop returns the sections filled so far.
	 */
	private HashMap<String, Object> filterFeaturesForSprints(HashMap<String, Object> analyticsData , Container activeSprint ,HashMap<String, Object> itemsState) {
		HashMap<String ,Object> response = new HashMap<String, Object>();
		try {
			response.put("delivered", new HashMap<String, Object>());
			response.put("planned", new HashMap<String, Object>());
			
			//find map which have all features by id --- copy of current state of analytics
			HashMap<String, Object> featureMapById = (HashMap<String, Object>) analyticsData.get("featureMapById");
			SessionBoard activeSessionBoard = (SessionBoard) analyticsData.get("SessionBoard");
			
			
			LOGGER.debug("filterFeaturesForSprints_381");
			if(PropertyValidator.isValid(featureMapById)) {
				LOGGER.debug("filterFeaturesForSprints_384");
				ArrayList<Object> sprintsByBoardSequence;
				for (String key : featureMapById.keySet()) {
					HashMap<String, Object> feature = (HashMap<String, Object>) featureMapById.get(key);
					if(PropertyValidator.isValid(feature) && PropertyValidator.isValid(feature.get("itemSprintData"))) {
						//delivered data calculation for sprint report and calculation for planed features
						//find last sprint where this feature exist or present
						sprintsByBoardSequence = this.sprintSequenceByBoard((HashMap<String, Object>) feature.get("itemSprintData"),activeSessionBoard);
						// A feature none of whose sprints are on the board is skipped entirely: it
						// is neither planned nor stored in itemsState.
						if(sprintsByBoardSequence.isEmpty()) {
							continue;
						}
						//find last sprint by using sprint Sequence , its dependent on board  
						HashMap<String , Object> maxSprint = (HashMap<String,Object>) sprintsByBoardSequence.get(0);
						// The sequence is read as a primitive double, so each entry must hold a
						// Double. The comparison is strict, so ties keep the earlier entry in
						// board order. Example: sequences 1.0, 3.0 and 2.0 select the 3.0 entry.
						for (int i=0; i < sprintsByBoardSequence.size(); i++) {
							HashMap<String , Object> tempSprint = (HashMap<String , Object>) sprintsByBoardSequence.get(i);
							double maxSprintSequence = (double) maxSprint.get("sequence");
							double tempSprintSequence = (double) tempSprint.get("sequence");
							if(maxSprintSequence < tempSprintSequence) {
								maxSprint = tempSprint;
							}
						}
						//check feature have status done and in sprint category or not  
						if (feature.get("Category").equals("Done")) {
							//put the feature in dilvered array for sprint key
							this.putDataInArrayOfObject(response, "delivered", String.valueOf(maxSprint.get("containerId")), feature);
						}
						// Every feature that reaches this point is planned, whether or not it is
						// Done, so delivered is always a subset of planned for the same sprint
						// key.
						this.putDataInArrayOfObject(response, "planned", String.valueOf(maxSprint.get("containerId")), feature);
						//putr feature in returned itemsState
						itemsState.put(String.valueOf(feature.get("id")), feature);
					}
				}
			}
			LOGGER.debug("filterFeaturesForSprints_422");
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return response;
	}
	
	/**
	 * Keeps the entries of an item's sprint map that belong to board containers, in the board's
	 * container order, matching on the string form of each container id. The cast requires
	 * getContainers to return an ArrayList. Otherwise the catch returns an empty list and the
	 * caller skips the feature.
	 */
	private ArrayList<Object> sprintSequenceByBoard(HashMap<String, Object> sprintMap ,SessionBoard activeSessionBoard){
		ArrayList<Object> response = new ArrayList<Object>();
		try {
			
			//find sequence of sprin and set in array response
			ArrayList<Container> containerList = (ArrayList<Container>) activeSessionBoard.getContainers(); // It contains all active sprints of the board
			if(PropertyValidator.isValid(containerList)) {
				for(Container container : containerList) {
					if(sprintMap.get(String.valueOf(container.getId())) != null) {
						response.add(sprintMap.get(String.valueOf(container.getId())));
					}
				}
			}
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return response;
	}
	
	/**
	 * Pre-creates the eight per-sprint id sections, then runs the story steps in an order that
	 * matters. Spill-over stores its merged snapshots first. Committed load writes
	 * commitedLoadStoriesData, which addNewStoriesInTotalStories reads. Scope change fills
	 * totalStories, which the objective step reads. The final step then resets the active sprint's
	 * totalStories entry.
	 */
	private HashMap<String, Object> sprintStoriesCalculation(HashMap<String, Object> analyticsData,Container activeSprint , HashMap<String, Object> itemsState){
		HashMap<String ,Object> response = new HashMap<String, Object>();
		try {
			
			//create return data object  which contain data of all below section for return
			response.put("spillOver", new HashMap<String, Object>());
			response.put("committedLoad", new HashMap<String, Object>());
			response.put("scopeChange", new HashMap<String, Object>());
			response.put("removed", new HashMap<String, Object>());
			response.put("totalStories", new HashMap<String, Object>());
			response.put("scopeAddedAfterSprintStart", new HashMap<String, Object>());
			response.put("objectivePlannedStories", new HashMap<String, Object>());
			response.put("objectiveDeliveredStories", new HashMap<String, Object>());
			 
			LOGGER.debug("sprintStoriesCalculation_460");
			// One tracker-key map is shared by all story steps, so the one-snapshot-per-key rule
			// holds across the whole story calculation and not just within each step.
			Map<String, String> duplicate = new HashMap<>();
			
			//call spill over calculation and compined data in return Object 
			this.spillOverCalculationForStories(analyticsData,response,activeSprint,itemsState,duplicate);
			
			//call committedLoadCalculationForStories 
			this.committedLoadCalculationForStories(analyticsData,response,activeSprint,itemsState,duplicate);
			
			//call scopeChangeCalculationForStories
			this.scopeChangeCalculationForStories(analyticsData,response,activeSprint,itemsState,duplicate);
			
			//call objectiveCalculationForStories
			this.objectiveCalculationForStories(analyticsData,response,activeSprint,itemsState,duplicate);
			
			// add scope story in total stories
			this.addNewStoriesInTotalStories(analyticsData,response,activeSprint,itemsState,duplicate);
			LOGGER.debug("sprintStoriesCalculation_468");
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return response;
	}
	
	/**
	 * Reads baseLineDataSpillOver (team → container → list of story maps) for the active sprint
	 * only. It gathers those story ids into totalStories and lists under
	 * scopeAddedAfterSprintStart each story absent from the committed load. It stores all of them
	 * in itemsState as committedLoadStoriesAddedAfterSprintStart, and adds snapshots for stories
	 * not yet in itemsState.
	 */
	@SuppressWarnings("unchecked")
	private void addNewStoriesInTotalStories(HashMap<String, Object> analyticsData,HashMap<String, Object> response, Container activeSprint, Map<String, Object> itemsState,Map<String, String> duplicate) {
		Map<String,Object> baseLineDataSpillOver = (Map<String, Object>) analyticsData.get("baseLineDataSpillOver");
		if(PropertyValidator.isValid(baseLineDataSpillOver) && PropertyValidator.isValid(activeSprint)) {
			
			Set<String> teamIds = baseLineDataSpillOver.keySet();
			if(!PropertyValidator.isValid(teamIds)) {
				return;
			}
			
			Map<String,Object> totalStories = (Map<String, Object>) response.get("totalStories");
			
			Map<String, Object> spillOverStoriesByContainerId = new HashMap<>(); 
			Map<String, Object> committedLoadStoriesAddedAfterSprintStart = new HashMap<>();
			for(String teamId : teamIds) {
				Map<String,Object> spillOverDataByContainerId = (Map<String, Object>) baseLineDataSpillOver.get(teamId);
				if(PropertyValidator.isValid(spillOverDataByContainerId)) {
					Set<String> containerIds = spillOverDataByContainerId.keySet();
					for(String containerId : containerIds) {
						if(containerId.equals(activeSprint.getId())) {
							List<Map<String, Object>> spillOverData = (List<Map<String, Object>>) spillOverDataByContainerId.get(containerId);
							if(PropertyValidator.isValid(spillOverData)) {
							spillOverData.forEach(data -> {
								String id = (String) data.get("id");
								String key = getItemKey(data);
								// The id list is rebuilt through a HashSet on every add, so each
								// id appears once but the list order is not kept. Example: [a, b]
								// plus a stays a two-element list.
								List<String> itemIds = PropertyValidator.isValid(spillOverStoriesByContainerId.get(containerId)) ? (List<String>)  spillOverStoriesByContainerId.get(containerId) : new ArrayList<>();
								itemIds.add(id);
								Set<String> itemIdSet = new HashSet<String>(itemIds);
								spillOverStoriesByContainerId.put(containerId, new ArrayList<String>(itemIdSet));
								Map<String, Object> committedLoadStoriesData = (Map<String, Object>) itemsState.get("commitedLoadStoriesData");
								// If commitedLoadStoriesData is missing, nothing is flagged as
								// scopeAddedAfterSprintStart. The committed-load step must
								// therefore run before this one.
								if(PropertyValidator.isValid(committedLoadStoriesData) && !committedLoadStoriesData.containsKey(id)) {
									this.putDataInArrayOfObject(response, "scopeAddedAfterSprintStart", containerId, (HashMap<String, Object>) data);
								}
								committedLoadStoriesAddedAfterSprintStart.put(id, data);
								if(!itemsState.containsKey(id)) {
									this.putItemWithoutDuplicate(data, itemsState, duplicate);
								}
							});
							}
						}
					}
				}
			}
			if(spillOverStoriesByContainerId.size() > 0) {
				// putAll sets the active sprint's totalStories entry to the collected list,
				// replacing the list that scope change built. The objective step has already read
				// the earlier list by this point.
				totalStories.putAll(spillOverStoriesByContainerId);
			}
			
			// Written whenever baseline spill-over data and a sprint exist, even if empty, so the
			// key is present in the stored audit data.
			itemsState.put("committedLoadStoriesAddedAfterSprintStart", committedLoadStoriesAddedAfterSprintStart);
		}
	}
	
	/**
	 * Takes the story ids that analytics lists for the active sprint under
	 * spillOverDataBySprintIds. Each one that is both a spill-over story and still in the current
	 * state is listed under spillOver, and its spill-over copy is kept in spillOverStoriesData.
	 * Its current-state snapshot, carrying the spill-over copy's previous-state fields, goes into
	 * itemsState. spillOverStoriesData is written to itemsState even when empty, unless a lookup
	 * throws first.
	 */
	private void spillOverCalculationForStories(HashMap<String, Object> analyticsData,HashMap<String, Object> response,Container activeSprint,HashMap<String, Object> itemsState,Map<String, String> duplicate){
		try {
			//find spill over stories 
			HashMap<String, Object> spillOverResponce = (HashMap<String, Object>) analyticsData.get("spillOverResponce");
			HashMap<String, Object> spillOverStoriesData = new HashMap<String, Object>();
			HashMap<String, Object> currentStateItemsMapByIds = (HashMap<String, Object>) analyticsData.get("currentStateProcessedItemsMapByIds");
			LOGGER.debug("spillOverCalculationForStories_486");
			if(PropertyValidator.isValid(spillOverResponce) && PropertyValidator.isValid(spillOverResponce.get("spillOverDataBySprintIds"))) {
				LOGGER.debug("spillOverCalculationForStories_490");
				//if spill over data does not null for active sprint then have to add story in spillover story for sprint 
				HashMap<String, Object> allSpillOverItems = (HashMap<String, Object>) spillOverResponce.get("spillOverItems");
				HashMap<String, Object> spillOverStories = (HashMap<String, Object>) allSpillOverItems.get("spillOverStories");
				HashMap<String, Object> spillOverDataBySprintIds = (HashMap<String, Object>) spillOverResponce.get("spillOverDataBySprintIds");
				if(PropertyValidator.isValid(spillOverDataBySprintIds)) {
					for (String sprintId : spillOverDataBySprintIds.keySet()) {
						if(activeSprint.getId().equals(sprintId)) {
							// The analytics output must hold a Set of item ids per sprint here;
							// any other collection type fails the cast.
							Set<Object> spillOverSprintItemsIds = (Set<Object>) spillOverDataBySprintIds.get(sprintId);
							if(PropertyValidator.isValid(spillOverSprintItemsIds)) {
								for(Object itemId : spillOverSprintItemsIds) {
									//if spill over have story and this story also exist in current state items
									if(PropertyValidator.isValid(spillOverStories.get(itemId)) && PropertyValidator.isValid(currentStateItemsMapByIds.get(itemId))) {
										//get story object from spill over story 
										HashMap<String, Object> spillOverStory = (HashMap<String, Object>) spillOverStories.get(itemId);
										this.putDataInArrayOfObject(response, "spillOver", String.valueOf(sprintId), spillOverStory);
										spillOverStoriesData.put(String.valueOf(spillOverStory.get("id")), spillOverStory);
										//get story object from active story --- 
										HashMap<String, Object> spillOverStoryUpdatedData = (HashMap<String, Object>) currentStateItemsMapByIds.get(itemId);
										///check story exist in items state or not
										//if story does not exist in items state then process put story in items state 
										if(!PropertyValidator.isValid(itemsState.get(spillOverStory.get("id")))) {
											// updated data which is comming from current state analytics data . need to certify add same previous data which is comming from spill over policy 
											if(PropertyValidator.isValid(spillOverStory.get("previousStateItemSprintData"))) {
												spillOverStoryUpdatedData.put("previousStateItemSprintData", spillOverStory.get("previousStateItemSprintData"));
											}
											if(PropertyValidator.isValid(spillOverStory.get("previousStateItemTeamData"))) {
												spillOverStoryUpdatedData.put("previousStateItemTeamData", spillOverStory.get("previousStateItemTeamData"));
											}
											if(PropertyValidator.isValid(spillOverStory.get("currentTeamBacklog"))) {
												spillOverStoryUpdatedData.put("currentTeamBacklog", spillOverStory.get("currentTeamBacklog"));
											}
											if(PropertyValidator.isValid(spillOverStory.get("currentSprintBacklog"))) {
												spillOverStoryUpdatedData.put("currentSprintBacklog", spillOverStory.get("currentSprintBacklog"));
											}
											if(PropertyValidator.isValid(spillOverStory.get("previousEstimate"))) {
												spillOverStoryUpdatedData.put("previousEstimate", spillOverStory.get("previousEstimate"));
											}
											if(PropertyValidator.isValid(spillOverStory.get("previousEstimate"))) {
												spillOverStoryUpdatedData.put("previousEstimate", spillOverStory.get("previousEstimate"));
											}
											this.putItemWithoutDuplicate(spillOverStoryUpdatedData,itemsState,duplicate);
										}
									}
								}
							}
						}
					}
				}
			}
			itemsState.put("spillOverStoriesData", spillOverStoriesData);
			LOGGER.debug("spillOverCalculationForStories_530");
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	/**
	 * For each team in baseLineData, reads the active sprint's baseline story list and keeps
	 * stories that still exist in the current state. Each is listed once under committedLoad. Its
	 * baseline copy is kept in commitedLoadStoriesData, and its current snapshot is added to
	 * itemsState if absent. checkDuplicateItems stops a story listed by several teams from being
	 * counted twice.
	 */
	private void committedLoadCalculationForStories(HashMap<String, Object> analyticsData,HashMap<String, Object> response,Container activeSprint,HashMap<String, Object> itemsState,Map<String, String> duplicate){
		try {
			//find committedload stories for sprint 
			HashMap<String, Object> checkDuplicateItems = new HashMap<>();
			HashMap<String, Object> baseLineData = (HashMap<String, Object>) analyticsData.get("baseLineData");
			HashMap<String, Object> currentStateItemsMapByIds = (HashMap<String, Object>) analyticsData.get("currentStateProcessedItemsMapByIds");
			HashMap<String, Object> commitedLoadStoriesData = new HashMap<String, Object>();
			LOGGER.debug("committedLoadCalculationForStories_544");
			if(PropertyValidator.isValid(baseLineData)) {
				LOGGER.debug("committedLoadCalculationForStories_549");
				for(String teamId : baseLineData.keySet()) {
					HashMap<String, Object> teamCommittedloadData = (HashMap<String, Object>) baseLineData.get(teamId);
					if(PropertyValidator.isValid(teamCommittedloadData)) {
						for(String sprintId : teamCommittedloadData.keySet()) {
							if(activeSprint.getId().equals(sprintId)) {
								ArrayList<Object> sprintCommittedloadData = (ArrayList<Object>) teamCommittedloadData.get(sprintId);
								for(int i=0 ; i<sprintCommittedloadData.size() ; i++) {
									HashMap<String, Object> item = (HashMap<String, Object>) sprintCommittedloadData.get(i);
									//check this story is valid and also exist in current state item in current state item state
									if(PropertyValidator.isValid(item) && PropertyValidator.isValid(currentStateItemsMapByIds.get(item.get("id")))) {
										HashMap<String, Object> processeditem = (HashMap<String, Object>) currentStateItemsMapByIds.get(item.get("id"));
										//check this item already process or not
										if(!PropertyValidator.isValid(checkDuplicateItems.get(item.get("id")))) {
											checkDuplicateItems.put(String.valueOf(item.get("id")), processeditem);
											this.putDataInArrayOfObject(response, "committedLoad", String.valueOf(sprintId), processeditem);
											// The baseline copy, not the current one, is stored,
											// so commitedLoadStoriesData shows each story as it
											// was when the sprint was committed.
											commitedLoadStoriesData.put(String.valueOf(item.get("id")), item);
											if(!PropertyValidator.isValid(itemsState.get(item.get("id")))) {
												this.putItemWithoutDuplicate(processeditem,itemsState,duplicate);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// The key is spelled commitedLoadStoriesData. addNewStoriesInTotalStories and
			// sprintReportHandleStateChange look it up under this exact spelling.
			itemsState.put("commitedLoadStoriesData", commitedLoadStoriesData);
			LOGGER.debug("committedLoadCalculationForStories_581");
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	/**
	 * Walks every current-state UserStory. A story with a previous-state match goes to
	 * compareSprints, which decides scope change by comparing sprints. The match is found by its
	 * originItemId when set (a story split off another), otherwise by its own id. A story with no
	 * previous match is new: if it is in the active sprint, it is added to totalStories and,
	 * unless the board state is "Draft", to scopeChange. checkDuplicateItems is shared with
	 * compareSprints so each story enters totalStories once.
	 */
	private void scopeChangeCalculationForStories(HashMap<String, Object> analyticsData,HashMap<String, Object> response,Container activeSprint,HashMap<String, Object> itemsState,Map<String, String> duplicate){
		try {
			//find scop change story list for current sprint
			HashMap<String, Object> previousStateItemMapById = (HashMap<String, Object>) analyticsData.get("previousStateItemMapById");
			HashMap<String, Object> currentStateItemsMapByIds = (HashMap<String, Object>) analyticsData.get("currentStateProcessedItemsMapByIds");
			HashMap<String, Object> checkDuplicateItems = new HashMap<String, Object>();
			Object activeSessionBoard = analyticsData.get("activeSessionBoard");
			
			LOGGER.debug("scopeChangeCalculationForStories_597");
			if(PropertyValidator.isValid(currentStateItemsMapByIds)) { 
				LOGGER.debug("scopeChangeCalculationForStories_600");
				for(String itemId : currentStateItemsMapByIds.keySet()) {
					HashMap<String, Object> currentStateStory = (HashMap<String, Object>) currentStateItemsMapByIds.get(itemId);
					// Every current-state entry must carry a type; a missing one throws and ends
					// the step through the catch.
					if(PropertyValidator.isValid(currentStateStory) && currentStateStory.get("type").equals("UserStory")) {
						//this condition will be used in teamSplitMoveScript process - when move in same sprint story selected to another team . 
						//then selected item create in another team and story created in another team will be scope increase in the container where new story created
						if((!PropertyValidator.isValid(currentStateStory.get("originItemId")) && PropertyValidator.isValid(previousStateItemMapById.get(currentStateStory.get("id")))) || 
								(PropertyValidator.isValid(currentStateStory.get("originItemId")) && PropertyValidator.isValid(previousStateItemMapById.get(currentStateStory.get("originItemId"))))) {
							HashMap<String, Object> previousStateStory = new HashMap<String, Object>();
							if(!PropertyValidator.isValid(currentStateStory.get("originItemId")) && PropertyValidator.isValid(previousStateItemMapById.get(currentStateStory.get("id")))) {
								previousStateStory = (HashMap<String, Object>) previousStateItemMapById.get(currentStateStory.get("id"));
							}
							if(PropertyValidator.isValid(currentStateStory.get("originItemId")) && PropertyValidator.isValid(previousStateItemMapById.get(currentStateStory.get("originItemId")))) {
								previousStateStory = (HashMap<String, Object>) previousStateItemMapById.get(currentStateStory.get("originItemId"));
							}
							// In the Draft state, stories with a previous match are not compared
							// at all, so this branch adds nothing for them to totalStories or
							// scopeChange.
							if(PropertyValidator.isValid(previousStateStory) && !(activeSessionBoard.equals("Draft"))) {
								this.compareSprints(currentStateStory,previousStateStory,response,activeSprint,itemsState,duplicate,checkDuplicateItems);
							}
						}
						else {
							if(PropertyValidator.isValid(currentStateStory)) {
								if(PropertyValidator.isValid(currentStateStory.get("itemSprintData"))) {
									HashMap<String, Object> currentStateStorySprint = (HashMap<String, Object>) currentStateStory.get("itemSprintData");
									for(String sprintId : currentStateStorySprint.keySet()) {
										if(activeSprint.getId().equals(sprintId) && (checkDuplicateItems.get(String.valueOf(currentStateStory.get("id"))) == null)) {
											this.putDataInArrayOfObject(response, "totalStories", String.valueOf(sprintId), currentStateStory);
											//Scope work every where/Only in the scope on active container if activeSessionBoard == Draft
											if(!(activeSessionBoard.equals("Draft"))) {
												this.putDataInArrayOfObject(response, "scopeChange", String.valueOf(sprintId), currentStateStory);
											}
											// When the story is already in itemsState, for example
											// from spill-over or committed load, the
											// previous-state fields of that stored snapshot are
											// first copied onto the current story. Those fields
											// therefore survive when this snapshot replaces it.
											if(PropertyValidator.isValid(itemsState.get(currentStateStory.get("id")))) {
												HashMap<String, Object> lockedItem = (HashMap<String, Object>) itemsState.get(currentStateStory.get("id"));
												if(PropertyValidator.isValid(lockedItem.get("previousStateItemSprintData"))) {
													currentStateStory.put("previousStateItemSprintData", lockedItem.get("previousStateItemSprintData"));
												}
												if(PropertyValidator.isValid(lockedItem.get("previousStateItemTeamData"))) {
													currentStateStory.put("previousStateItemTeamData", lockedItem.get("previousStateItemTeamData"));
												}
												if(PropertyValidator.isValid(lockedItem.get("currentTeamBacklog"))) {
													currentStateStory.put("currentTeamBacklog", lockedItem.get("currentTeamBacklog"));
												}
												if(PropertyValidator.isValid(lockedItem.get("currentSprintBacklog"))) {
													currentStateStory.put("currentSprintBacklog", lockedItem.get("currentSprintBacklog"));
												}
												if(PropertyValidator.isValid(lockedItem.get("previousEstimate"))) {
													currentStateStory.put("previousEstimate", lockedItem.get("previousEstimate"));
												}
												if(PropertyValidator.isValid(lockedItem.get("previousEstimate"))) {
													currentStateStory.put("previousEstimate", lockedItem.get("previousEstimate"));
												}
												this.putItemWithoutDuplicate(currentStateStory,itemsState,duplicate);
											}
											else {
												this.putItemWithoutDuplicate(currentStateStory,itemsState,duplicate);
											}
											checkDuplicateItems.put(String.valueOf(currentStateStory.get("id")),currentStateStory);
										}
									}
								}
							}
						}
					}
				}
			}
			LOGGER.debug("scopeChangeCalculationForStories_636");
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	/**
	 * Handles a story that existed before. If it sits in the active sprint, it is listed once in
	 * totalStories and its current snapshot is stored in itemsState. If the previous story had no
	 * sprint data, it counts as scope change. Otherwise its active-sprint entry is compared with
	 * each previous sprint entry, and scopeChange gets the story id for each previous entry that
	 * matches none of the tests below.
	 */
	private void compareSprints(HashMap<String, Object> currentStateStory ,HashMap<String, Object> previousStateStory,HashMap<String,Object> response,Container activeSprint,HashMap<String, Object> itemsState,Map<String, String> duplicate,HashMap<String, Object> checkDuplicateItems) {
		try {
			//compare sprint for current an previous state data 
			HashMap<String, Object> currentStateStorySprint = (HashMap<String, Object>) currentStateStory.get("itemSprintData");
			//check current an previous item Sprints have data or not 
			if(PropertyValidator.isValid(currentStateStorySprint)) {
				
				//add stories which do not belong only to scopeChange data, like totalStories
				for(String sprintId : currentStateStorySprint.keySet()) {
					if(activeSprint.getId().equals(sprintId)) {
						HashMap<String, Object> currentStateSprint = (HashMap<String, Object>) currentStateStorySprint.get(sprintId);
						if(!checkDuplicateItems.containsKey(String.valueOf(currentStateStory.get("id")))) {
							checkDuplicateItems.put(String.valueOf(currentStateStory.get("id")),currentStateStory);
							this.putDataInArrayOfObject(response, "totalStories", String.valueOf(sprintId), currentStateStory);
						}
						// Unlike the other story steps, this stores the current snapshot even when
						// itemsState already has the id.
						if(PropertyValidator.isValid(currentStateStory)) {
							this.putItemWithoutDuplicate(currentStateStory,itemsState,duplicate);
						}
						if(PropertyValidator.isValid(previousStateStory) && PropertyValidator.isValid(previousStateStory.get("itemSprintData"))) {
							HashMap<String, Object> previousStateStorySprint = (HashMap<String, Object>) previousStateStory.get("itemSprintData");
							
							if(PropertyValidator.isValid(previousStateStorySprint)) {
								for(String previousSprintId : previousStateStorySprint.keySet()) {
									HashMap<String, Object> previousStateSprint = (HashMap<String, Object>) previousStateStorySprint.get(previousSprintId);
									// The current sprint's id is read from "id", falling back to
									// "containerId", for the last test, which compares it with the
									// previous entry's sprintOriginItemId.
									String currentStateSprintId = (String) currentStateSprint.get("id");
									if(currentStateSprintId == null) {
										currentStateSprintId = (String) currentStateSprint.get("containerId");
									}
									
									// The four tests recognise the same sprint across board-state
									// copies whose ids differ: equal sprintOriginItemId on both
									// sides; the same sprint key; the current entry's
									// sprintOriginItemId equal to the previous key; or the current
									// id equal to the previous entry's sprintOriginItemId.
									// Example: previous key S1 and current entry N1 with
									// sprintOriginItemId S1 match by the third test, so no scope
									// change is recorded.
									if ((PropertyValidator.isValid(previousStateSprint.get("sprintOriginItemId")) && 
											PropertyValidator.isValid(currentStateSprint.get("sprintOriginItemId")) && 
											currentStateSprint.get("sprintOriginItemId").equals(previousStateSprint.get("sprintOriginItemId"))) || 
											sprintId.equals(previousSprintId) || 
											(PropertyValidator.isValid(currentStateSprint.get("sprintOriginItemId")) && 
											currentStateSprint.get("sprintOriginItemId").equals(previousSprintId)) ||
											(!PropertyValidator.isValid(currentStateSprint.get("sprintOriginItemId")) && 
											currentStateSprintId.equals(previousStateSprint.get("sprintOriginItemId")))
											
											) {
										
									} else {
										this.putDataInArrayOfObject(response, "scopeChange", String.valueOf(sprintId), currentStateStory);
									}
								}
							}
						}
						else {
							this.putDataInArrayOfObject(response, "scopeChange", String.valueOf(sprintId), currentStateStory);
						}
					}
				}
			}
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	
	/**
	 * For each objective in the board's objectivesMap, builds its title and team plus, for each
	 * value, the linked user stories found in the current state. These are collected three ways:
	 * all linked, the Done ones, and grouped by sprint, with one pre-created list per board
	 * container. The result is written under response "objectiveCalculationForTeamAndSprint".
	 */
	private void objectiveCalculationForTeamAndSprint(HashMap<String, Object> analyticsData,HashMap<String, Object> response){
		try {
			SessionBoard sessionBoard = (SessionBoard) analyticsData.get("SessionBoard");
			LOGGER.debug("objectiveCalculationForTeamAndSprint_698");
			if(PropertyValidator.isValid(sessionBoard.getObjectivesMap())) {
				LOGGER.debug("objectiveCalculationForTeamAndSprint_701");
				HashMap<String, Objective> objectivesMap = sessionBoard.getObjectivesMap(); 
				//check whether we got objectivesMap from board or not
				HashMap<String, Object> allItems = (HashMap<String, Object>) analyticsData.get("currentStateProcessedItemsMapByIds");
				HashMap<String, Object> objectivesMapById = new HashMap<String, Object>();
				if(PropertyValidator.isValid(objectivesMap)) {
					//check objective Map care null or not
					LOGGER.debug("objectiveCalculationForTeamAndSprint_709");
					for(String key : objectivesMap.keySet()) {
						
						Objective objectives = objectivesMap.get(key);
						
						HashMap<String, Object> objectivesData = new HashMap<String, Object>();
						objectivesData.put("title",objectives.getTitle());
						objectivesData.put("teamId",objectives.getTeamId());
						objectivesData.put("values", new ArrayList<Object>());
						
						//check value Map care null or not
						if(PropertyValidator.isValid(objectives.getValues())) {
							//for loop for value object
							for(ObjectiveValue objectiveValue : objectives.getValues()) {
								HashMap<String, Object> objectiveValues = new HashMap<String, Object>();
								//total all link stories with complete categories
								HashMap<String, Object> allLinkStories = new HashMap<String, Object>();
								//total all link stories with Done complete categories
								HashMap<String, Object> allLinkDoneStories = new HashMap<String, Object>();
								HashMap<String, Object> allLinkStoriesBySprint = new HashMap<String, Object>();
								
								if(PropertyValidator.isValid(objectiveValue.getItemIds())) {
									if(PropertyValidator.isValid(sessionBoard.getContainers())) {
										for(Container container : sessionBoard.getContainers()) {
											allLinkStoriesBySprint.put(container.getId().toString(), new ArrayList<String>());
										}
									}
									for(String itemId : objectiveValue.getItemIds()) {
										HashMap<String, Object> item = (HashMap<String, Object>) allItems.get(itemId);
										//item need to be valid and type user story - that need to checl from current state item map by id
										if(PropertyValidator.isValid(item)) {
											if(item.get("type").equals(Item.USER_STORY)) {
												
												String storySprintId = null;
												//check item is user story ,then add user storie in some categories	
												
												//calculate planed sprint by item
												if(PropertyValidator.isValid(item.get("itemSprintData"))) {
													HashMap<String, Object> storySprint = (HashMap<String, Object>) item.get("itemSprintData");
													// Only the last key in the map's iteration order is
													// kept, so a story in several sprints is counted
													// under one of them, determined by that order.
													for(String sprintId : storySprint.keySet()) {
														storySprintId = sprintId;
													}
													//check item is done or not
													if(item.get("Category").equals("Done")) {
														// The story maps use the id as both key and value,
														// so they behave as sets of ids.
														allLinkDoneStories.put(item.get("id").toString(), item.get("id").toString());
													}
													allLinkStories.put(item.get("id").toString(), item.get("id").toString());
													// A story is listed by sprint only when that sprint
													// is one of the board's containers, because only
													// those lists were pre-created.
													if(PropertyValidator.isValid(storySprintId) && PropertyValidator.isValid(allLinkStoriesBySprint.get(storySprintId))) {
														ArrayList<String> tempSprintSrories = (ArrayList<String>) allLinkStoriesBySprint.get(storySprintId);
														tempSprintSrories.add(item.get("id").toString());
													}
												}
											}
										}
									}
								}
								objectiveValues.put("id", objectiveValue.getId().toString());
								objectiveValues.put("title",objectiveValue.getTitle());
								objectiveValues.put("type",objectiveValue.getType());
								objectiveValues.put("planValue",objectiveValue.getPlanValue());
								objectiveValues.put("actualValue",objectiveValue.getActualValue());
								objectiveValues.put("itemIds",objectiveValue.getItemIds());
								objectiveValues.put("allLinkStories", allLinkStories);
								objectiveValues.put("allLinkDoneStories", allLinkDoneStories);
								objectiveValues.put("allLinkStoriesBySprint", allLinkStoriesBySprint);
								ArrayList<Object> tempObjectiveValues = (ArrayList<Object>) objectivesData.get("values");
								tempObjectiveValues.add(objectiveValues);
							}
						}
						objectivesMapById.put(key, objectivesData);
					}
				}
				LOGGER.debug("objectiveCalculationForTeamAndSprint_785");
				response.put("objectiveCalculationForTeamAndSprint",objectivesMapById);
			}
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	/**
	 * Gathers the ids of items linked to objectives. They come from the board's objectivesMap when
	 * present, otherwise from objectiveService groups when the session is not on the old
	 * objectives view. Each story in the active sprint's totalStories list that is linked
	 * directly, or through its parent, is listed under objectivePlannedStories, and also under
	 * objectiveDeliveredStories when its Category is Done.
	 */
	private void objectiveCalculationForStories(HashMap<String, Object> analyticsData,HashMap<String, Object> response,Container activeSprint , HashMap<String, Object> itemsState,Map<String, String> duplicate){
		try {
			
			//all link stories with objective, that will be used in allStories -- because direct store in allStories cell is null
			HashMap<String, Object> objectiveIdMap = new HashMap<String, Object>();
			SessionBoard activeSessionBoard = (SessionBoard) analyticsData.get("SessionBoard");
			
			//find all items by id which will be currentSatateItemsMap for active board
			HashMap<String, Object> allItems = (HashMap<String, Object>) analyticsData.get("currentStateProcessedItemsMapByIds");
			
			
			LOGGER.debug("objectiveCalculationForStories_804");
			//check objective Map care null or not
			if(PropertyValidator.isValid(activeSessionBoard.getObjectivesMap())) {
				HashMap<String, Objective> objectivesMap = activeSessionBoard.getObjectivesMap();
				//check whether we got objectivesMap from board or not
				if(PropertyValidator.isValid(objectivesMap)) {
					LOGGER.debug("objectiveCalculationForStories_809");
					//for loop for objective object
					for(String key : objectivesMap.keySet()) {
						
						Objective objective = objectivesMap.get(key);
						
						//check value Map care null or not
						if(PropertyValidator.isValid(objective.getValues())) {
							//for loop for value object
							for(ObjectiveValue objectiveValue : objective.getValues()) {
								if(PropertyValidator.isValid(objectiveValue.getItemIds())) {
									for(String itemId : objectiveValue.getItemIds()) {
										// objectiveIdMap acts as a set: only key presence is
										// checked later.
										objectiveIdMap.put(String.valueOf(itemId), itemId);
									}
								}
							}
						}
					}
				}
			}
			else if(!activeSessionBoard.getSession().getLoadOldObjectivesView()){
				// In the new objective model, objective groups contain sub-objectives, and the
				// items linked to each sub-objective are collected.
				HashMap<String, Object> newObjective = objectiveService.loadObjectivesListBySessionId(String.valueOf(activeSessionBoard.getSession().getId()) , null ,activeSessionBoard.getId());
				if(PropertyValidator.isValid(newObjective.get("objectiveGroups"))) {
					List<BaseItem> objectiveGroupList = (List<BaseItem>) newObjective.get("objectiveGroups");
					for(BaseItem objective : objectiveGroupList) {
						if(PropertyValidator.isValid(objective.getBaseItemList())) {
							for(BaseItem subObjective : objective.getBaseItemList()) {
								if(PropertyValidator.isValid(subObjective.getBaseItemLinks())) {
									for(Item item : subObjective.getLinkedItems()) {
										objectiveIdMap.put(String.valueOf(item.getId()), item.getId());
									}
								}
							}
						}
					}
				}
			}
			else if(!activeSessionBoard.getSession().getLoadOldObjectivesView()){
				HashMap<String, Object> newObjective = objectiveService.loadObjectivesListBySessionId(String.valueOf(activeSessionBoard.getSession().getId()) , null ,activeSessionBoard.getId());
				if(PropertyValidator.isValid(newObjective.get("objectiveGroups"))) {
					List<BaseItem> objectiveGroupList = (List<BaseItem>) newObjective.get("objectiveGroups");
					for(BaseItem objective : objectiveGroupList) {
						if(PropertyValidator.isValid(objective.getBaseItemList())) {
							for(BaseItem subObjective : objective.getBaseItemList()) {
								if(PropertyValidator.isValid(subObjective.getBaseItemLinks())) {
									for(Item item : subObjective.getLinkedItems()) {
										objectiveIdMap.put(String.valueOf(item.getId()), item.getId());
									}
								}
							}
						}
					}
				}
			}
			
			LOGGER.debug("objectiveCalculationForStories_834");
			HashMap<String, Object> allSories = (HashMap<String, Object>) response.get("totalStories");
			// At this point totalStories holds only ids added by scope change and compareSprints.
			// The spill-over-based list is set afterwards by addNewStoriesInTotalStories.
			ArrayList<Object> storiesInActiveSprint = (ArrayList<Object>) allSories.get(activeSprint.getId()); // all story of active sprint
			HashMap<String, Object> chcekDuplicateStories = new HashMap<String, Object>();
			if(PropertyValidator.isValid(storiesInActiveSprint)) {
				LOGGER.debug("objectiveCalculationForStories_841");
				for(Object storyId : storiesInActiveSprint) {
					HashMap<String, Object> story = (HashMap<String, Object>) allItems.get(storyId);
					// Example: story X whose parent is feature F, with F linked to an objective,
					// counts as objective-planned even though X itself is not linked.
					if(PropertyValidator.isValid(objectiveIdMap.get(storyId)) || (PropertyValidator.isValid(story.get("parent")) && PropertyValidator.isValid(objectiveIdMap.get(story.get("parent")))) ) {
						if(PropertyValidator.isValid(story)) {
							this.putDataInArrayOfObject(response, "objectivePlannedStories", String.valueOf(activeSprint.getId()), story);
							
							if(!PropertyValidator.isValid(itemsState.get(story.get("id")))) {
								this.putItemWithoutDuplicate(story,itemsState,duplicate);
							}
							
							chcekDuplicateStories.put(story.get("id").toString(), story);
							if(story.get("Category").equals("Done")) {
								this.putDataInArrayOfObject(response, "objectiveDeliveredStories", String.valueOf(activeSprint.getId()), story);
							}
						}
					}
				}
			}
			LOGGER.debug("objectiveCalculationForStories_866");
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	/**
	 * Returns the first board container whose start and end dates enclose today at local midnight,
	 * with both bounds inclusive, or null if none qualifies or on error. Truncating today to 00:00
	 * means a sprint starting at 00:00 today matches, and one ending at 00:00 today also matches.
	 * The default time zone of the JVM decides where midnight falls.
	 */
	private Container findActiveSprintOfTheBoard(HashMap<String, Object> analyticsData) {
		Container activeSprint = null;
		try {
			LOGGER.debug("findActiveSprintOfTheBoard_876");
			SessionBoard activeSessionBoard = (SessionBoard) analyticsData.get("SessionBoard");
			if(PropertyValidator.isValid(activeSessionBoard.getContainers())) {
				List<Container> containers = activeSessionBoard.getContainers();
				LOGGER.debug("findActiveSprintOfTheBoard_882");
				Date currentDate = new Date();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentDate);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				currentDate = calendar.getTime();
				
				for(Container container : containers) {
					// The null check keeps the first match in board order, so with overlapping
					// sprints, later ones are ignored.
					if(activeSprint == null && container.getStartDate() !=null && 
							(currentDate.after(container.getStartDate()) || currentDate.equals(container.getStartDate())) && 
							container.getEndDate() != null && 
							(currentDate.before(container.getEndDate()) || currentDate.equals(container.getEndDate()))) {
						activeSprint = container;
					}
				}
			}
			LOGGER.debug("findActiveSprintOfTheBoard_906");
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return activeSprint;
	}
	
	/**
	 * Loads every risk in the session's risk register and returns the ids of those tied to the
	 * active sprint. A risk is tied to the sprint when its resolution date falls within the
	 * sprint's whole-day range, or otherwise when the sprint appears among its board sprints. Each
	 * matched risk's summary (key, level, title, dates, teams, sprints and status) is stored in
	 * riskState under its id. riskState is the report's itemsState.
	 */
	private ArrayList<String> calculateRiskRelatedToCurrentBoard(SessionBoard activeSessionBoard , Container activeSprint ,HashMap<String, Object> riskState){
		ArrayList<String> response = new ArrayList<String>();
		try {
			RiskRegister riskRegister = activeSessionBoard.getSession().getRiskRegister(); 
			LOGGER.debug("calculateRiskRelatedToCurrentBoard_920");
			if(PropertyValidator.isValid(riskRegister)) {
				List<Risk> boardRisk = riskRepository.findAllByRiskRegisterId(String.valueOf(riskRegister.getId()));
				LOGGER.debug("calculateRiskRelatedToCurrentBoard_926");
				if(PropertyValidator.isValid(boardRisk)) {
					for(Risk risk : boardRisk) {
						HashMap<String, Object> saveRiskState = new HashMap<String, Object>();
						HashMap<String, Object> riskStatus = new HashMap<String, Object>();
						if(PropertyValidator.isValid(risk.getStatus()) && PropertyValidator.isValid(risk.getStatus().getTitle())) {
							riskStatus.put("title", risk.getStatus().getTitle());
						}
						if(PropertyValidator.isValid(risk.getStatus()) && PropertyValidator.isValid(risk.getStatus().getCategory())) {
							riskStatus.put("category", risk.getStatus().getCategory());
						}
						//set risk key if null then key generate from registerKey with risk Number
						if(PropertyValidator.isValid(risk.getTfsAttributes()) && PropertyValidator.isValid(risk.getTfsAttributes().getTfsId())) {
							String riskKey = risk.getTfsAttributes().getTfsId();
							saveRiskState.put("key", riskKey);
						}
						else if(PropertyValidator.isValid(riskRegister.getRegisterKey()) && PropertyValidator.isValid(risk.getRiskNumber())) {
							// Without a tracker id, the key is built from the register key and
							// risk number. Example: register key "RR" and risk number 7 give
							// "RR-7".
							String riskKey = riskRegister.getRegisterKey() + "-" + risk.getRiskNumber();
							saveRiskState.put("key", riskKey);
						}
						
						//save impact status if we get impact status for risk
						if(PropertyValidator.isValid(risk.getImpact()) && PropertyValidator.isValid(risk.getImpact().getTitle())) {
							saveRiskState.put("riskLevel", risk.getImpact().getTitle());
						}
						
						if(PropertyValidator.isValid(risk.getId())) {
							saveRiskState.put("id", risk.getId());
						}
						if(PropertyValidator.isValid(risk.getRiskTitle())) {
							saveRiskState.put("title", risk.getRiskTitle());
						}
						if(PropertyValidator.isValid(risk.getRaisedDate())) {
							saveRiskState.put("raisedDate", risk.getRaisedDate());
						}
						if(PropertyValidator.isValid(risk.getResolutionDate())) {
							saveRiskState.put("targetResolutionDate", risk.getResolutionDate());
						}
						if(PropertyValidator.isValid(risk.getBoardTeams())) {
							saveRiskState.put("teams", risk.getBoardTeams());
						}
						if(PropertyValidator.isValid(risk.getBoardSprints())) {
							saveRiskState.put("sprints", risk.getBoardSprints());
						}
						saveRiskState.put("status", riskStatus);
						/*calculate risk according end date and start date of the sprint */
						Calendar calendar = Calendar.getInstance();
						if(activeSprint.getEndDate() != null) {
							calendar.setTime(activeSprint.getEndDate());
							calendar.set(Calendar.HOUR_OF_DAY, 23);
							calendar.set(Calendar.MINUTE, 59);
							calendar.set(Calendar.SECOND, 59);
							calendar.set(Calendar.MILLISECOND, 999);
							activeSprint.setEndDate( calendar.getTime());
						}
						
						if(activeSprint.getStartDate() != null) {
							calendar.setTime(activeSprint.getStartDate());
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);
							activeSprint.setStartDate( calendar.getTime());
						}
						
						//check risk resolution date falls between start date and end date of the sprint
						if(activeSprint.getStartDate() != null && activeSprint.getEndDate() != null && risk.getResolutionDate() != null && 
								activeSprint.getStartDate().getTime() <= risk.getResolutionDate().getTime() && activeSprint.getEndDate().getTime() >= risk.getResolutionDate().getTime()) {
							response.add(String.valueOf(risk.getId()));
							riskState.put(String.valueOf(risk.getId()),saveRiskState);
						}
						//if risk have sprint id then check with Sprint --- 
						else if(PropertyValidator.isValid(risk.getBoardSprints())){
							for(BoardSprints riskSprint : risk.getBoardSprints()) {
								if(riskSprint.getSprintId().equals(String.valueOf(activeSprint.getId()))) {
									response.add(String.valueOf(risk.getId()));
									riskState.put(String.valueOf(risk.getId()),saveRiskState);
								}
							}
						}
					}
				}
			}
			LOGGER.debug("calculateRiskRelatedToCurrentBoard_986");
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return response;
	}
	
	/**
	 * Queries the container collection for non-archived documents whose _id equals the given id,
	 * or whose originItemId equals it. This returns the original sprint together with every copy
	 * made from it.
	 */
	private List<DBObject> findContainerByIdOrOriginItemId(String sprintId){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		Criteria criteria = new Criteria();
		Object spId = null;
		// The ObjectId constructor rejects strings that are not 24-character hex. In that case the
		// raw string is used, so string-typed _id values can still match.
		try {
			spId = new ObjectId(sprintId);
		}
		catch(Exception e) {
			spId = sprintId;
		}
		criteria.orOperator(Criteria.where("_id").is(spId),Criteria.where("originItemId").is(sprintId));
		query.addCriteria(criteria);
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("container").find(query.getQueryObject());
		List<DBObject> rawSprints = dbCursorPrefix.toArray();
		return rawSprints;
	}

	/**
	 * Maps a sprint id that may come from an older board state onto the matching container of the
	 * active board. It takes the sprint's root id (originItemId if set, else its own id), finds
	 * all containers sharing that root, and returns the first that is on the active board. If none
	 * is, the loaded container itself is returned. An unknown id throws on container.getId and
	 * yields null.
	 */
	private Container findTheLatestStateOfOldSprint(String sprintId ,SessionBoard activeSessionBoard) {
		try{
			//sprint can be present in active state or at latest state of time .
			Container container = containerRepository.findOne(sprintId); //old state of the sprint
			String sprintIdOrOriginItemId = container.getId();
			if(PropertyValidator.isValid(container.getOriginItemId())) {
				sprintIdOrOriginItemId = container.getOriginItemId();
			}
			//get all container from original sprint id or if empty then find by active sprint id 
			List<DBObject> rawSprints = this.findContainerByIdOrOriginItemId(sprintIdOrOriginItemId);
			if(PropertyValidator.isValid(rawSprints) && PropertyValidator.isValid(activeSessionBoard.getContainers())) {
				HashMap<String, Object> activeStateSprints = new HashMap<String , Object>();
				for(Container sprint : activeSessionBoard.getContainers()) {
					activeStateSprints.put(sprint.getId().toString(), sprint);
				}
				for(DBObject rawSprint : rawSprints) {
					if(PropertyValidator.isValid(activeStateSprints.get(String.valueOf(rawSprint.get("_id"))))) {
						container = (Container) activeStateSprints.get(String.valueOf(rawSprint.get("_id")));
						break;
					}
				}
			}
			return container;
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Fetches all Impediment items of the session through the controller. An impediment counts for
	 * the active sprint when any of its links points at a sprint that maps, through
	 * findTheLatestStateOfOldSprint, to the active sprint. Each counted one is stored once in
	 * itemsState, with links re-pointed at active-board sprints. It is listed in totalImpediment,
	 * and also in doneImpediment when its status category is Done.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> calculateImpedimentsLinkedToSprint(SessionBoard activeSessionBoard , Container activeSprint ,HashMap<String, Object> itemsState){
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			LOGGER.debug("calculateImpedimentsLinkedToSprint_1000");
			HashMap<String , Object> checkDuplicate = new HashMap<String , Object>();
			// The body asks for all items of the single type "Impediment" in this session.
			HashMap<String, Object> requestBody = new HashMap<String ,Object>();
			ArrayList<String> ImpedimentStringArray = new ArrayList<String>();
			ImpedimentStringArray.add("Impediment");
			requestBody.put("sessionId", String.valueOf(activeSessionBoard.getSession().getId()));
			requestBody.put("getType", "All");
			requestBody.put("types", ImpedimentStringArray);
			//call imediments from controller 
			ResponseEntity<Object> ImpedimentsResponce = externalEntitiesController.getDynamicItemByType(requestBody);
			// The controller's body must be a HashMap whose "items" entry is a List of BaseItem.
			HashMap<String, Object> Impediments = (HashMap<String, Object>) ImpedimentsResponce.getBody();
			List<BaseItem> baseItemList = (List<BaseItem>) Impediments.get("items");
			ArrayList<String>  doneImpediment = new ArrayList<String>();
			ArrayList<String> totalImpediment = new ArrayList<String>();
			if(PropertyValidator.isValid(baseItemList)) {
				LOGGER.debug("calculateImpedimentsLinkedToSprint_1019");
				for(BaseItem baseItem : baseItemList) {
					//if baseItem have base item links then find sprint 
					if(PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
						//if imidiment already process then nt have to do again
						if(!PropertyValidator.isValid(checkDuplicate.get(String.valueOf(baseItem.getId())))) {
							for(BaseItemLink baseItemLink : baseItem.getBaseItemLinks()) {
								// if imediment are linked with spring then process and nt linked with spring then not 
								if(PropertyValidator.isValid(baseItemLink.getSprintId())) {
									Container container = this.findTheLatestStateOfOldSprint(baseItemLink.getSprintId(),activeSessionBoard);
									if(PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId()) && container.getId().equals(String.valueOf(activeSprint.getId()))) {
										// checkDuplicate stops an impediment with several links to
										// the active sprint from being built and counted more than
										// once.
										if(!PropertyValidator.isValid(checkDuplicate.get(String.valueOf(baseItem.getId())))) {
											HashMap<String, Object> ImpedimentData = new HashMap<String, Object>();
											HashMap<String, Object> impedimentStatus = new HashMap<String, Object>();
											impedimentStatus.put("title", baseItem.getStatus().getTitle());
											impedimentStatus.put("category", baseItem.getStatus().getCategory());
											
											ArrayList<Object> baseItemLinksData = new ArrayList<Object>();
											for(BaseItemLink linkItem : baseItem.getBaseItemLinks()) {
												HashMap<String, Object> linksItemsData = new HashMap<String, Object>();
												String sprintId = linkItem.getSprintId();
												if(PropertyValidator.isValid(linkItem.getSprintId())) {
													// Each link's sprintId is replaced by the active
													// board's container id when one can be resolved;
													// otherwise the stored id is kept.
													Container linkContainer = this.findTheLatestStateOfOldSprint(linkItem.getSprintId(),activeSessionBoard);
													if(PropertyValidator.isValid(linkContainer)) {
														sprintId = linkContainer.getId();
													}
												}
												linksItemsData.put("id",linkItem.getId());
												linksItemsData.put("sessionId", linkItem.getSessionId());
												linksItemsData.put("scrumOfScrumId", linkItem.getScrumOfScrumId());
												linksItemsData.put("sprintId", sprintId);
												linksItemsData.put("teamId", linkItem.getTeamId());
												linksItemsData.put("sequence", linkItem.getSequence());
												linksItemsData.put("isSystemLink", linkItem.getIsSystemLink());
												
												baseItemLinksData.add(linksItemsData);
											}
											ImpedimentData.put("baseItemLinks",baseItemLinksData);
											ImpedimentData.put("createdBy", baseItem.getCreatedBy());
											ImpedimentData.put("createdOn", baseItem.getCreatedOn());
											ImpedimentData.put("id", baseItem.getId());
											ImpedimentData.put("key", baseItem.getKey());
											ImpedimentData.put("notifyWatchers", baseItem.getNotifyWatchers());
											ImpedimentData.put("rowStatus", baseItem.getRowStatus());
											ImpedimentData.put("sequence", baseItem.getSequence());
											ImpedimentData.put("source", baseItem.getSource());
											ImpedimentData.put("starred", baseItem.getStarred());
											ImpedimentData.put("status",impedimentStatus);
											ImpedimentData.put("title", baseItem.getTitle());
											ImpedimentData.put("type", baseItem.getType());
											ImpedimentData.put("updatedBy", baseItem.getUpdatedBy());
											ImpedimentData.put("updatedOn", baseItem.getUpdatedOn());
											
											
											// String.valueOf turns a null category into "null", so
											// such an impediment counts in the total but not as
											// done.
											if(String.valueOf(baseItem.getStatus().getCategory()).equals("Done")) { 
												doneImpediment.add(String.valueOf(baseItem.getId()));
											}
											totalImpediment.add(String.valueOf(baseItem.getId()));
											itemsState.put(String.valueOf(baseItem.getId()), ImpedimentData);
											
											checkDuplicate.put(String.valueOf(baseItem.getId()), baseItem.getId());
										}
									}
								}
							}	
						}
					}
				}
			}
			LOGGER.debug("calculateImpedimentsLinkedToSprint_1084");
			response.put("doneImpediment", doneImpediment);
			response.put("totalImpediment", totalImpediment);
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return response;
	}
	
	/**
	 * Reads the links that analytics lists as created by, and as received by, the active sprint. A
	 * link whose source and target containers have the same id is a self dependency. Other created
	 * links are outward, and other received links are inward. Each counted link is stored in
	 * itemsState under its id. The three id lists are returned.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> calculateSprintDependencies(HashMap<String, Object> analyticsData , Container activeSprint ,HashMap<String, Object> itemsState) {
		HashMap<String ,Object> response = new HashMap<String ,Object>();
		try {
			HashMap<String, Object> sprintDependencies = (HashMap<String, Object>) analyticsData.get("sprintDependencies");
			HashMap<String, Object> sprintCreaterDependencies = (HashMap<String, Object>) sprintDependencies.get("currentLinksBySprintCreater");
			HashMap<String, Object> sprintReceivedDependencies = (HashMap<String, Object>) sprintDependencies.get("currentLinksBySprintReceived");
			ArrayList<String> sprintSelfDependecies = new ArrayList<String>();
			ArrayList<String> sprintInwordsDependencies = new ArrayList<String>();
			ArrayList<String> sprintOutwardsDependencies = new ArrayList<String>();
			HashMap<String, Object> checkDuplicateDependencies = new HashMap <String, Object>();
			
			LOGGER.debug("calculateSprintDependencies_1109");
			if(PropertyValidator.isValid(sprintCreaterDependencies)) {
				LOGGER.debug("calculateSprintDependencies_1113");
				ArrayList<Object> dependencies = (ArrayList<Object>) sprintCreaterDependencies.get(String.valueOf(activeSprint.getId()));
				if(PropertyValidator.isValid(dependencies)) {
					for(int i=0 ; i < dependencies.size() ; i++) {
						HashMap<String, Object> singleDependency = (HashMap<String, Object>) dependencies.get(i);
						Container sorceContainer = (Container) singleDependency.get("sourceSprint");
						Container targetContainer = (Container) singleDependency.get("targetSprint");
						// Containers are compared by id. A link missing either container falls
						// into the outward or inward list rather than the self list.
						if(PropertyValidator.isValid(sorceContainer) && PropertyValidator.isValid(targetContainer) && sorceContainer.getId().equals(targetContainer.getId())) {
							// checkDuplicateDependencies is shared by both passes, so a self link
							// already seen among the created links is not listed again when it
							// also appears among the received ones.
							if(!PropertyValidator.isValid(checkDuplicateDependencies.get(String.valueOf(singleDependency.get("id"))))) {
								sprintSelfDependecies.add(String.valueOf(singleDependency.get("id")));
								checkDuplicateDependencies.put(String.valueOf(singleDependency.get("id")), singleDependency.get("id"));
								itemsState.put(String.valueOf(singleDependency.get("id")), singleDependency);
							}
						}
						else {
							if(!PropertyValidator.isValid(checkDuplicateDependencies.get(String.valueOf(singleDependency.get("id"))))){
								checkDuplicateDependencies.put(String.valueOf(singleDependency.get("id")), singleDependency.get("id"));
								sprintOutwardsDependencies.add(String.valueOf(singleDependency.get("id")));
								itemsState.put(String.valueOf(singleDependency.get("id")), singleDependency);
							}
						}
					}
				}
			}
			LOGGER.debug("calculateSprintDependencies_1139");
			if(PropertyValidator.isValid(sprintReceivedDependencies)) {
				ArrayList<Object> dependencies = (ArrayList<Object>) sprintReceivedDependencies.get(String.valueOf(activeSprint.getId()));
				if(PropertyValidator.isValid(dependencies)) {
					for(int i=0 ; i < dependencies.size() ; i++) {
						HashMap<String, Object> singleDependency = (HashMap<String, Object>) dependencies.get(i);
						Container sorceContainer = (Container) singleDependency.get("sourceSprint");
						Container targetContainer = (Container) singleDependency.get("targetSprint");
						if(PropertyValidator.isValid(sorceContainer) && PropertyValidator.isValid(targetContainer) && sorceContainer.getId().equals(targetContainer.getId())) {
							if(!PropertyValidator.isValid(checkDuplicateDependencies.get(String.valueOf(singleDependency.get("id"))))) {
								sprintSelfDependecies.add(String.valueOf(singleDependency.get("id")));
								checkDuplicateDependencies.put(String.valueOf(singleDependency.get("id")), singleDependency.get("id"));
								itemsState.put(String.valueOf(singleDependency.get("id")), singleDependency);
							}
						}
						else {
							if(!PropertyValidator.isValid(checkDuplicateDependencies.get(String.valueOf(singleDependency.get("id"))))){
								sprintInwordsDependencies.add(String.valueOf(singleDependency.get("id")));
								itemsState.put(String.valueOf(singleDependency.get("id")), singleDependency);
							}
						}
					}
				}
			}
			LOGGER.debug("calculateSprintDependencies_1167");
			response.put("sprintSelfDependecies", sprintSelfDependecies);
			response.put("sprintInwordsDependencies", sprintInwordsDependencies);
			response.put("sprintOutwardsDependencies", sprintOutwardsDependencies);
		}
		catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return response;
	}

	/**
	 * Runs when a session moves from oldSessionBoard to newSessionBoard. It rewrites every stored
	 * report of the old board's sprints so that sprint ids and item ids point at the new copies,
	 * using itemIdsMapOldToNew (old id → new id for sprints and items alike). Reports already
	 * marked resolvedInStateChanged are skipped, and each rewritten report is marked, so a second
	 * run does not map ids twice. All rewritten reports are saved in one batch.
	 */
	@Override
	public void sprintReportHandleStateChange(String sessionId, SessionBoard oldSessionBoard, SessionBoard newSessionBoard, Map<String, String> itemIdsMapOldToNew) throws Exception {
		ArrayList<String> oldSprintIds = new ArrayList<String>();
		if(PropertyValidator.isValid(oldSessionBoard.getContainers())) {
			for(Container con : oldSessionBoard.getContainers()) {
				oldSprintIds.add(con.getId());
			}
		}
		// Reports are selected by the old board id together with the old board's sprint ids.
		List<AuditLog> allSprintReports = this.auditLogRepository.findBySessionBoardIdAndSprintIdIn(oldSessionBoard.getId(), oldSprintIds);
		if(PropertyValidator.isValid(allSprintReports)) {
			List<AuditLog> reportsToSave = new ArrayList<AuditLog>();
			for(AuditLog report :  allSprintReports) {
				if(!report.getResolvedInStateChanged()) {
					//Procedd only if sprint exist in old board
					if(itemIdsMapOldToNew.containsKey(report.getSprintId())) {
						Map<String, Object> sprintFeatureDelivery = (Map<String, Object>) report.getAuditMeta().get("sprintFeatureDelivery");
						if(PropertyValidator.isValid(sprintFeatureDelivery)) {
							Map<String, Object> newSprintFeatureDelivery = new HashMap<String, Object>();
							Map<String, Object> delivered = (Map<String, Object>) sprintFeatureDelivery.get("delivered");
							if(PropertyValidator.isValid(delivered)) {
								Map<String, Object> newDelivered = new HashMap<String, Object>();
								// Per old sprint, the id list is moved under the new sprint id and
								// keeps only item ids that have a mapping. Example: delivered {S1:
								// [a, b]} with S1 → N1 and a → A, where b is unmapped, becomes
								// {N1: [A]}. Keys that are not old board sprints are dropped.
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) delivered.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newDelivered.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintFeatureDelivery.put("delivered", newDelivered);
							}
							Map<String, Object> planned = (Map<String, Object>) sprintFeatureDelivery.get("planned");
							if(PropertyValidator.isValid(planned)) {
								Map<String, Object> newPlanned = new HashMap<String, Object>();
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) planned.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newPlanned.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintFeatureDelivery.put("planned", newPlanned);
							}
							// The section is replaced only when at least one of delivered or
							// planned was rebuilt; otherwise the stored map is kept.
							if(!newSprintFeatureDelivery.isEmpty()) {
								report.getAuditMeta().put("sprintFeatureDelivery" , newSprintFeatureDelivery);
							}
						}
						Map<String, Object> sprintStoriesDelivery = (Map<String, Object>) report.getAuditMeta().get("sprintStoriesDelivery");
						if(PropertyValidator.isValid(sprintStoriesDelivery)) {
							// Only the seven sections handled below are carried into the
							// replacement map; any other key of the stored map is not copied. Each
							// is re-keyed the same way as the feature sections.
							Map<String, Object> newSprintStoriesDelivery = new HashMap<String, Object>();
							Map<String, Object> scopeChange = (Map<String, Object>) sprintStoriesDelivery.get("scopeChange");
							if(PropertyValidator.isValid(scopeChange)) {
								Map<String, Object> newscopeChange = new HashMap<String, Object>();
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) scopeChange.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newscopeChange.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintStoriesDelivery.put("scopeChange", newscopeChange);
							}
							
							Map<String, Object> committedLoad = (Map<String, Object>) sprintStoriesDelivery.get("committedLoad");
							if(PropertyValidator.isValid(committedLoad)) {
								Map<String, Object> newcommittedLoad = new HashMap<String, Object>();
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) committedLoad.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newcommittedLoad.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintStoriesDelivery.put("committedLoad", newcommittedLoad);
							}
							
							Map<String, Object> spillOver = (Map<String, Object>) sprintStoriesDelivery.get("spillOver");
							if(PropertyValidator.isValid(spillOver)) {
								Map<String, Object> newspillOver = new HashMap<String, Object>();
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) spillOver.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newspillOver.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintStoriesDelivery.put("spillOver", newspillOver);
							}
							
							Map<String, Object> scopeAddedAfterSprintStart = (Map<String, Object>) sprintStoriesDelivery.get("scopeAddedAfterSprintStart");
							if(PropertyValidator.isValid(scopeAddedAfterSprintStart)) {
								Map<String, Object> newscopeAddedAfterSprintStart = new HashMap<String, Object>();
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) scopeAddedAfterSprintStart.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newscopeAddedAfterSprintStart.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintStoriesDelivery.put("scopeAddedAfterSprintStart", newscopeAddedAfterSprintStart);
							}
							
							Map<String, Object> objectivePlannedStories = (Map<String, Object>) sprintStoriesDelivery.get("objectivePlannedStories");
							if(PropertyValidator.isValid(objectivePlannedStories)) {
								Map<String, Object> newobjectivePlannedStories = new HashMap<String, Object>();
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) objectivePlannedStories.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newobjectivePlannedStories.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintStoriesDelivery.put("objectivePlannedStories", newobjectivePlannedStories);
							}
							
							Map<String, Object> totalStories = (Map<String, Object>) sprintStoriesDelivery.get("totalStories");
							if(PropertyValidator.isValid(totalStories)) {
								Map<String, Object> newtotalStories = new HashMap<String, Object>();
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) totalStories.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newtotalStories.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintStoriesDelivery.put("totalStories", newtotalStories);
							}
							
							Map<String, Object> objectiveDeliveredStories = (Map<String, Object>) sprintStoriesDelivery.get("objectiveDeliveredStories");
							if(PropertyValidator.isValid(objectiveDeliveredStories)) {
								Map<String, Object> newobjectiveDeliveredStories = new HashMap<String, Object>();
								for(String sprintId : oldSprintIds) {
									List<String> itemIds = (List<String>) objectiveDeliveredStories.get(sprintId);
									if(PropertyValidator.isValid(itemIds)) {
										List<String> newItemIds = new ArrayList<String>();
										newobjectiveDeliveredStories.put(itemIdsMapOldToNew.get(sprintId), newItemIds);
										//instead of sprintId we have to look for itemId , that is rare in case of two step process
										for(String itemId : itemIds) {
											//Procedd only if item id exist in old board otherwise can not be retreive to map to new one
											if(itemIdsMapOldToNew.containsKey(itemId)) {
												newItemIds.add(itemIdsMapOldToNew.get(itemId));
											}
										}
									}
								}
								newSprintStoriesDelivery.put("objectiveDeliveredStories", newobjectiveDeliveredStories);
							}
							
							if(!newSprintStoriesDelivery.isEmpty()) {
								report.getAuditMeta().put("sprintStoriesDelivery" , newSprintStoriesDelivery);
							}
						}
						Map<String, Object> teamSprintVelocity = (Map<String, Object>) report.getAuditMeta().get("teamSprintVelocity");
						if(PropertyValidator.isValid(teamSprintVelocity)) {
							Map<String, Object> newteamSprintVelocity = new HashMap<String, Object>();
							// Velocity is re-keyed per team from old to new sprint ids. The sprint
							// data values are kept as stored.
							for(String key : teamSprintVelocity.keySet()) {
								Map<String, Object> teamData = (Map<String, Object>) teamSprintVelocity.get(key);
								Map<String, Object> newteamData = new HashMap<String, Object>(); //actual map which will be stored 
								newteamSprintVelocity.put(key, newteamData);
								for(String sprintId : teamData.keySet()) {
									Map<String, Object> sprintData = (Map<String, Object>) teamData.get(sprintId);
									//following code assumes that sprintId always will be present
									newteamData.put(itemIdsMapOldToNew.get(sprintId), sprintData);
								}
							}
							if(!newteamSprintVelocity.isEmpty()) {
								report.getAuditMeta().put("teamSprintVelocity" , newteamSprintVelocity);
							}
						}
						if(PropertyValidator.isValid(report.getAuditMeta())) {
							// Both the meta copy and the document field of sprintId move to the
							// new id, so later lookups by the new sprint find this report.
							report.getAuditMeta().put("sprintId",itemIdsMapOldToNew.get(report.getSprintId()));
						}
						report.setResolvedInStateChanged(Boolean.TRUE);
						report.setSprintId(itemIdsMapOldToNew.get(report.getSprintId()));
						
						// Audit data is parsed back into a map with the same Gson setup used to
						// write it, re-keyed, and written again as JSON.
						if(PropertyValidator.isValid(report.getAuditData())) {
							GsonBuilder gsonBuilderWithCriteria = new GsonBuilder();
							gsonBuilderWithCriteria.registerTypeAdapter(Double.class, new DoubleTypeAdapter());
							gsonBuilderWithCriteria.registerTypeAdapter(Float.class, new FloatTypeAdapter());
							Gson gson = gsonBuilderWithCriteria.create();
							Map<String, Object> auditDataMap = gson.fromJson(report.getAuditData(), Map.class);
							if(PropertyValidator.isValid(auditDataMap)) {
								Map<String, Object> newAuditDataMap = new HashMap<String, Object>();
								
								for(String key : auditDataMap.keySet()) {
									// The three named sub-maps are re-keyed entry by entry, and
									// each item is corrected. Every other top-level value is a
									// single snapshot. UserStory and Feature snapshots are
									// corrected and moved to their new id. All others, such as
									// risks, impediments and dependencies, stay under their old
									// key.
									if(key.equals("commitedLoadStoriesData")) {
										Map<String, Object> commitedLoadStoriesData = (Map<String, Object>) auditDataMap.get("commitedLoadStoriesData");
										//itemIdsMapOldToNew contain mapping but it may not have items for some sprints - as a result some items map might be lost
										Map<String, Object> newcommitedLoadStoriesData = new HashMap<String, Object>();
										for(String itemKey : commitedLoadStoriesData.keySet()) {
											Map<String, Object> item =  (Map<String, Object>) commitedLoadStoriesData.get(itemKey);
											//perform an update hers if required
											item = this.correctItemForStateChange(item, itemIdsMapOldToNew);
											newcommitedLoadStoriesData.put(itemIdsMapOldToNew.get(itemKey),item);
										}
										newAuditDataMap.put("commitedLoadStoriesData", newcommitedLoadStoriesData);
									}
									else if(key.equals("committedLoadStoriesAddedAfterSprintStart")) {
										Map<String, Object> committedLoadStoriesAddedAfterSprintStart = (Map<String, Object>) auditDataMap.get("committedLoadStoriesAddedAfterSprintStart");
										//itemIdsMapOldToNew contain mapping but it may not have items for some sprints - as a result some items map might be lost
										Map<String, Object> newcommittedLoadStoriesAddedAfterSprintStart = new HashMap<String, Object>();
										for(String itemKey : committedLoadStoriesAddedAfterSprintStart.keySet()) {
											Map<String, Object> item =  (Map<String, Object>) committedLoadStoriesAddedAfterSprintStart.get(itemKey);
											//perform an update hers if required
											item = this.correctItemForStateChange(item, itemIdsMapOldToNew);
											newcommittedLoadStoriesAddedAfterSprintStart.put(itemIdsMapOldToNew.get(itemKey),item);
										}
										newAuditDataMap.put("committedLoadStoriesAddedAfterSprintStart", newcommittedLoadStoriesAddedAfterSprintStart);
									}
									else if(key.equals("spillOverStoriesData")) {
										Map<String, Object> spillOverStoriesData = (Map<String, Object>) auditDataMap.get("spillOverStoriesData");
										//itemIdsMapOldToNew contain mapping but it may not have items for some sprints - as a result some items map might be lost
										Map<String, Object> newspillOverStoriesData = new HashMap<String, Object>();
										for(String itemKey : spillOverStoriesData.keySet()) {
											Map<String, Object> item =  (Map<String, Object>) spillOverStoriesData.get(itemKey);
											//perform an update hers if required
											item = this.correctItemForStateChange(item, itemIdsMapOldToNew);
											newspillOverStoriesData.put(itemIdsMapOldToNew.get(itemKey),item);
										}
										newAuditDataMap.put("spillOverStoriesData", newspillOverStoriesData);
									}
									else {
										// Every other top-level value must be a JSON object,
										// because each is cast to a Map and asked for its type.
										Map<String, Object> item =  (Map<String, Object>) auditDataMap.get(key);
										String type = (String) item.get("type");
										if(type != null && (type.equals("UserStory") || type.equals("Feature"))) {
											//perform an update hers if required
											item = this.correctItemForStateChange(item, itemIdsMapOldToNew);
											newAuditDataMap.put(itemIdsMapOldToNew.get(key), item);
										}
										else {
											newAuditDataMap.put(key, item);
										}
									}
								}
								
								// The rebuilt map fully replaces the old JSON, so top-level
								// entries appear only under the keys written above.
								String newAuditDataJSON = gson.toJson(newAuditDataMap);
								report.setAuditData(newAuditDataJSON);
							}
						}
						
						reportsToSave.add(report);
					}
				}
				if(PropertyValidator.isValid(reportsToSave)) {
					auditLogRepository.save(reportsToSave);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> correctItemForStateChange(Map<String, Object> item,Map<String, String> itemIdsMapOldToNew){
		
		if(item.containsKey("parent") && itemIdsMapOldToNew.containsKey(item.get("parent"))) {
			String parentId = (String) item.get("parent");
			item.put("parent", itemIdsMapOldToNew.get(parentId));
		}
		
		if(item.containsKey("itemSprintData")) {
			Map<String, Object>  itemSprintData = (Map<String, Object>) item.get("itemSprintData");
			Map<String, Object>  newitemSprintData = new HashMap<String, Object>();
			for(String spId : itemSprintData.keySet()) {
				Map<String, Object>  _itemSprintData = (Map<String, Object>) itemSprintData.get(spId);
				// The new key comes from the entry's own containerId field, not the outer key.
				// Example: {S1: {containerId: S1}, S9: {containerId: S9}} with only S1 → N1
				// becomes {N1: {containerId: N1}}.
				String containerId = (String) _itemSprintData.get("containerId");
				if(itemIdsMapOldToNew.containsKey(containerId)) {
					_itemSprintData.put("containerId", itemIdsMapOldToNew.get(containerId));
					newitemSprintData.put(itemIdsMapOldToNew.get(containerId), _itemSprintData);
				}
			}
			if(!newitemSprintData.isEmpty()) {
				item.put("itemSprintData", newitemSprintData);
			}
		}
		
		if(item.containsKey("itemTeamData")) {
			Map<String, Object>  itemTeamData = (Map<String, Object>) item.get("itemTeamData");
			for(String teamId : itemTeamData.keySet()) {
				Map<String, Object>  _itemTeamData = (Map<String, Object>) itemTeamData.get(teamId);
				if(_itemTeamData.containsKey("featureSprintOfTheTeam")) {
					Map<String, Object>  featureSprintOfTheTeam = (Map<String, Object>) _itemTeamData.get("featureSprintOfTheTeam");
					Map<String, Object>  newfeatureSprintOfTheTeam = new HashMap<String, Object>();
					for(String spId : featureSprintOfTheTeam.keySet()) {
						if(itemIdsMapOldToNew.containsKey(spId)) {
							// The rebuilt map keeps each value under the new sprint id. Example:
							// {S1: x} with S1 -> N1 becomes {N1: x}.
							newfeatureSprintOfTheTeam.put(itemIdsMapOldToNew.get(spId), featureSprintOfTheTeam.get(spId));
						}
					}
					if(!newfeatureSprintOfTheTeam.isEmpty()) {
						_itemTeamData.put("featureSprintOfTheTeam", newfeatureSprintOfTheTeam);
					}
				}
			}
		}
		
		return item;
	}
}
