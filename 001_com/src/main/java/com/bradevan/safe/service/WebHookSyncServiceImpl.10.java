package com.bradevan.safe.service;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TFSWebhookRepository;
import com.bradevan.safe.persistence.repository.WebhookActivityRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {
	
	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private CustomRepository<Object> customRepository;
	
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	ItemLinkRepository itemLinkRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

	@Autowired
	private TFSWebhookRepository tfsWebhookRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private CompanyRepository companyRepository;
	
	@Autowired
	private WebhookActivityRepository webhookActivityRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private RTItemTfsSyncService rtItemTfsSyncService;

	@Autowired
	private TFSRiskService tfsRiskService;

	@Autowired
	private ScoreCardService scoreCardService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

	// Applies a TFS work item webhook (created, updated, deleted) to the matching items,
	// writes the logs and then starts the RT and Risk updates.
	@Override
	public void updateTFSWebhookItem(TFSWebhookMappedData unMappedData) {
		// logs collects exception traces and is printed after the step trace in executionLogs.
		// tfsId and tenant start as "N/A" so trace lines written before the account and payload
		// are read still carry a prefix. Both are replaced once known.
		List<String> logs = new ArrayList<>();
		List<String> executionLogs = new ArrayList<>();
		String tfsId = "N/A";
		String tenant = "N/A";
		
		try {
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_START] updateTFSWebhookItem - AlmAccountId: " + unMappedData.getAlmAccountId());
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [INIT] Initializing sessionIdsToCheckItemChanged");
			List<SessionBoard> sessionIdsToCheckItemChanged = null;
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] WebhookActivityUtil.getInstance().reset()");
			// Activity is recorded through WebhookActivityUtil.getInstance(). It is reset first so
			// this webhook starts from a cleared state, and reset again on each early return.
			WebhookActivityUtil.getInstance().reset();
			boolean issueLinkEventDeleted = false;
			boolean issueLinkEventCreated = false;
			boolean issueDeletedEvent = false;
			boolean issueUpdatedEvent = false;
			boolean issueCreatedEvent = false;
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [INIT] Event flags initialized");
			AlmAccount almAccount = new AlmAccount();
			almAccount.setId(unMappedData.getAlmAccountId());
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] tfsAlmConfigurationsRepository.findConfigurationsByAlmAccount");
			List<TFSAlmConfigurations> almConfigs = tfsAlmConfigurationsRepository.findConfigurationsByAlmAccount(almAccount);
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if almConfigs is valid");
			if (!PropertyValidator.isValid(almConfigs)) {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] almConfigs is not valid - first check");
				if (unMappedData.getId() != null) {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] unMappedData.getId() != null");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] tfsWebhookRepository.delete");
					tfsWebhookRepository.delete(unMappedData.getId());
					LOGGER.debug("------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");
				} else {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] unMappedData.getId() == null");
				}
			} else {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] almConfigs is valid - first check");
			}
			
			// With no configurations, the stored webhook record is deleted and processing stops.
			if(!PropertyValidator.isValid(almConfigs)) {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] almConfigs is not valid - second check, returning early");
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] tfsWebhookRepository.delete");
				tfsWebhookRepository.delete(unMappedData.getId());
				LOGGER.debug("------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");
				WebhookActivityUtil.getInstance().logActivity("No Alm configurations found, skipping webhook update.");
				WebhookActivityUtil.getInstance().reset();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [EARLY_RETURN] No ALM configurations found");
				// The logs are printed before the finally block adds its cleanup lines, so those
				// lines are not printed on this path. Returning here also skips the RT and Risk
				// threads at the end of the method.
				printLogs(unMappedData.getAlmAccountId(), executionLogs);
				return;
			} else {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] almConfigs is valid - proceeding");
			}
			
			// Sessions reference their configuration by DBRef, so the match on
			// tfsAlmConfigurations.$id needs ObjectId values rather than strings. new ObjectId
			// throws IllegalArgumentException for an id that is not 24 hex characters, which ends
			// processing via the outer catch.
			List<ObjectId> almConfigsIds = new ArrayList<>();
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP] Processing almConfigs to extract IDs - count: " + almConfigs.size());
			almConfigs.stream().forEach(confi -> {
				almConfigsIds.add(new ObjectId(confi.getId()));
			});
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP_END] Extracted " + almConfigsIds.size() + " almConfig IDs");
			
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Getting AlmAccount from first config");
			// The account built above carries only the id used for the lookup. From here on, the
			// account referenced by the first configuration supplies the tenant and the debug
			// flag.
			almAccount = almConfigs.get(0).getAlmAccount();			
			if(almAccount != null && almAccount.getTenant() != null){
				tenant = almAccount.getTenant();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Tenant updated: " + tenant);
			}
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if almAccount is valid");
			// If the first configuration has no account, processing stops the same way as with no
			// configurations.
			if(!PropertyValidator.isValid(almAccount)) {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] almAccount is not valid, returning early");
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] tfsWebhookRepository.delete");
				tfsWebhookRepository.delete(unMappedData.getId());
				LOGGER.debug("------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");
				WebhookActivityUtil.getInstance().logActivity("Alm account not found from alm configs, skipping webhook update.");
				WebhookActivityUtil.getInstance().reset();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [EARLY_RETURN] ALM account not found");
				printLogs(unMappedData.getAlmAccountId(), executionLogs);
				return;
			} else {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] almAccount is valid - proceeding");
			}
			
			Item savedItem = null;
			
			// The Gson below reads Dates from a JSON number of milliseconds and writes them
			// through serializeDate. PushInclusionStrategy filters fields in both directions. This
			// instance is only used to build push messages.
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [INIT] Creating Gson instance with custom serialization strategies");
			// set up the Gson instance with exclusion strategy
			Gson gsonExclusive = new GsonBuilder()
					.addSerializationExclusionStrategy(new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(new PushInclusionStrategy())
					.registerTypeAdapter(Date.class, (JsonDeserializer) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
				    .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, jsonSerializationContext) -> serializeDate(date, type, jsonSerializationContext)).create();
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if almConfigs is valid for main processing");
			// The early return above makes this the normal path; the else branch only logs.
			if (PropertyValidator.isValid(almConfigs)) {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] almConfigs is valid - starting main processing");
				KendisUtils.printLOG("------------------------------------------- WEBHOOK DATA PROCESSING ALM Account ---------------------- :: " + unMappedData.getAlmAccountId(),  almAccount.isDebug());
				KendisUtils.printLOG("------------------------------------------- WEBHOOK Data inside almconfigs  ----------------------",  almAccount.isDebug());
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [INIT] Creating sessionIds list");
				List<String> sessionIds = new ArrayList<>();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] Building MongoDB query for sessions");
				// Only non-archived sessions linked to one of these configurations are selected.
				// in(false) matches archive: false only, so a session without an archive field is
				// not selected. The projection limits each returned session to the listed fields.
				Query query = new Query();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] sessionQuery.addCriteria - tfsAlmConfigurations.$id");
				query.addCriteria(Criteria.where("tfsAlmConfigurations.$id").in(almConfigsIds));
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] sessionQuery.addCriteria - archive");
				query.addCriteria(Criteria.where("archive").in(false));
				query.fields().include("title");
				query.fields().include("id");
				query.fields().include("activeSessionBoard");
				query.fields().include("startSprintWebhookEnabled");
				query.fields().include("endSprintWebhookEnabled");
				query.fields().include("startDateAction");
				query.fields().include("bucketEnabled");
				query.fields().include("buckets");
				query.fields().include("tfsAlmConfigurations");
				query.fields().include("excludeTfsStatuses");
				query.fields().include("excludeTfsItemTypes");

				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] customRepositoryImpl.getMongoTemplate().getCollection('session').find()");
				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("session").find(query.getQueryObject());
				List<Session> sessions = new ArrayList<>();
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP] Iterating through DB cursor to build sessions list");
				int sessionCount = 0;
				while(dbCursorDomain.hasNext()){
					DBObject sessionObject = dbCursorDomain.next();					
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] sessionFromDBObject - session #" + (++sessionCount));
					Session session = sessionFromDBObject(sessionObject);
					sessions.add(session);
				}	
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP_END] Processed " + sessionCount + " sessions from cursor");
				KendisUtils.printLOG("------------------------------------------- findByTfsAlmConfigurationsInAndArchiveOrderByCreatedOn completed  ----------------------", almAccount.isDebug());
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [INIT] Creating sessionBoards and related data structures");
				List<SessionBoard> sessionBoards = new ArrayList<>();
				List<String> sessionBoardIds = new ArrayList<>();
				// This map is keyed by active board id. Every board in sessionBoards comes from a
				// session's active board, so the lookups below find its session.
				HashMap<String, Session> sessionMapBySbId = new HashMap<>();
				// Session boards that have no user story for this TFS item yet on an update event
				HashMap<String, String> checkedSessionBoards = new HashMap<>();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if sessions list is valid");
				if (PropertyValidator.isValid(sessions)) {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] Sessions list is valid - count: " + sessions.size());
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP] Processing sessions to extract session boards");
					for (Session session : sessions) {
						sessionIds.add(session.getId());
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if session has activeSessionBoard - sessionId: " + session.getId());
						
						if(PropertyValidator.isValid(session.getActiveSessionBoard())){
							executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] Session has active board: " + session.getActiveSessionBoard());
							// checkedSessionBoards starts with every active board, including
							// boards in a final state. The update branch removes each board that
							// already holds the user story. Any board left over makes an update
							// event also run the creation step, which only visits the open boards.
							checkedSessionBoards.put(session.getActiveSessionBoard(), session.getActiveSessionBoard());
							sessionBoardIds.add(session.getActiveSessionBoard());
							sessionMapBySbId.put(session.getActiveSessionBoard(), session);
							sessionBoards.add(new SessionBoard(session.getActiveSessionBoard()));
						} else {
							executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] Session has no active board");
						}
					}
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP_END] Processed " + sessions.size() + " sessions, found " + sessionBoards.size() + " session boards");
					sessionIdsToCheckItemChanged = sessionBoards;
				} else {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] Sessions list is not valid or empty");
				}
				KendisUtils.printLOG("------------------------------------------- after session loop completed  ----------------------",  almAccount.isDebug());
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if sessionBoardIds list is valid");
				if(PropertyValidator.isValid(sessionBoardIds)){
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] sessionBoardIds list is valid - count: " + sessionBoardIds.size());
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] sessionBoardRepository.findBoardsByIdIn");
					List<SessionBoard> sbs = sessionBoardRepository.findBoardsByIdIn(sessionBoardIds);				

					KendisUtils.printLOG("------------------------------------------- after sessionBoardRepository.findByIdIn  ----------------------",  almAccount.isDebug());
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL_RESULT] Found " + (sbs != null ? sbs.size() : 0) + " session boards");
					
					HashMap<String, SessionBoard> openSessionBoardsMap = new HashMap<>();
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if session boards (sbs) list is valid");
					// A board counts as open when its state's isFinal is false or unset.
					// sessionBoards is then narrowed to boards that are active for a session and
					// also returned here as open. An id the repository does not return is dropped
					// as well. When no session has an active board, sessionBoards stays empty and
					// the item lookups below match nothing.
					if(PropertyValidator.isValid(sbs)) {
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] sbs list is valid - count: " + sbs.size());
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP] Filtering open (non-final) session boards");
						for(SessionBoard sb : sbs) {
							Boolean isFinalState = (sb.getState().getIsFinal());
							if(isFinalState == null)
								isFinalState = false;
							
							if( ! isFinalState ) {
								openSessionBoardsMap.put(sb.getId(), sb);
								executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Added open session board: " + sb.getId());
							} else {
								executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Skipped final session board: " + sb.getId());
							}
						}
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP_END] Found " + openSessionBoardsMap.size() + " open session boards");
					} else {
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] sbs list is not valid or empty");
					}
					
					KendisUtils.printLOG("------------------------------------------- after openSessionBoardsMap  ----------------------",  almAccount.isDebug());
					ArrayList<SessionBoard> openSessionBoards = new ArrayList<>();
					for(SessionBoard sb : sessionBoards) {
						if( openSessionBoardsMap.containsKey(sb.getId())) {
							openSessionBoards.add(sb);
						}
					}
					sessionBoards = openSessionBoards;
				}
				KendisUtils.printLOG("------------------------------------------- after openSessionBoardsMap  ----------------------",  almAccount.isDebug());
				KendisUtils.printLOG("------------------------------------------- WEBHOOK Data SessionBoards Fetched ----------------------",  almAccount.isDebug());
				
				List<Item> items = new ArrayList<>();
				
				// These are the statuses of all selected sessions, passed to the converter through
				// extraFields under "statusMap".
				List<Status> statuses = statusRepository.findBySessionIdIn(sessionIds);
				HashMap<String, Status> statusMap = getStatusesMap(statuses);
				KendisUtils.printLOG("------------------------------------------- WEBHOOK Data Status Map Created ----------------------",  almAccount.isDebug());
				Map<String,Object> extraFields = new HashMap<String,Object>();
				extraFields.put("statusMap", statusMap);
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Activity ID: " + unMappedData.getActivityId());
				
				String id = unMappedData.getActivityId();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] unMappedData.payload() - Getting TFS webhook payload");
				JSONObject tfsPayLoad = unMappedData.payload();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Extracting eventType from payload");
				// Without an eventType, none of the event branches match and no item is touched.
				// The background RT and Risk updates still start.
				String eventType = "";
				if(tfsPayLoad.has("eventType"))
					eventType = tfsPayLoad.getString("eventType");
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [EVENT_TYPE] " + eventType);
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Extracting resource (tfsItemObject) from payload");
				// getJSONObject throws JSONException when resource is missing, which ends
				// processing via the outer catch.
				JSONObject tfsItemObject = tfsPayLoad.getJSONObject("resource");
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] companyRepository.findByTenant");
				// cid is the company of this tenant and the target of every PushSender message
				// below.
				String cid = (companyRepository.findByTenant(almAccount.getTenant())).getId();
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Company ID: " + cid);
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Extracting TFS ID from tfsItemObject");
				// Updated events send the update record as the resource. Its own id numbers the
				// update, not the work item, and workItemId names the work item. Created and
				// deleted events send the work item itself, so its id is used. If neither field is
				// set, tfsId stays "N/A" for the lookups below.
				if(!tfsItemObject.isNull("workItemId")) {
					tfsId = tfsItemObject.getString("workItemId");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] Found workItemId field");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] TFS ID (from workItemId): " + tfsId);
				} else if(!tfsItemObject.isNull("id")) {
					tfsId = tfsItemObject.getString("id");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] Found id field");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] TFS ID (from id): " + tfsId);
				} else {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] No TFS ID found in workItemId or id fields");
				}
				
				List<ItemSyncMapper> syncMappers = null;
				HashMap<String,TFSTeamMapping> tfsTeamMapping = null;
				KendisUtils.printLOG("------------------------------------------- WEBHOOK Data EVENT TYPE ---------------------- "+ eventType, almAccount.isDebug());
				HashMap<String,Boolean> itemFoundSessionBoard = new HashMap<String,Boolean>();
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking eventType for 'workitem.updated'");
				// Each open board that already holds this work item as a user story is marked. The
				// item's first session board is taken as its board. An item of another type does
				// not mark its board, so that board still goes through the creation step. There
				// the database check before saving finds the existing item and skips the board.
				if (eventType.equals("workitem.updated")) {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] eventType is 'workitem.updated'");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive");
					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards, almAccount.getTenant(), false);
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL_RESULT] Found " + (items != null ? items.size() : 0) + " items for TFS ID: " + tfsId);
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if items list is valid");
					if (PropertyValidator.isValid(items)) {
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] items list is valid - count: " + items.size());
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP] Processing items to mark found session boards");
						for(Item item: items){
							if(PropertyValidator.isValid(item.getType()) && item.getType().equals(Item.USER_STORY)) { 
								executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [DATA] Found USER_STORY item, marking session board: " + item.getSessionBoards().get(0).getId());
								itemFoundSessionBoard.put(item.getSessionBoards().get(0).getId(), true);
								// Removing this sb if user story already exists under that session
								checkedSessionBoards.remove(item.getSessionBoards().get(0).getId());
							}
						}
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP_END] Processed items, itemFoundSessionBoard size: " + itemFoundSessionBoard.size());
					} else {
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] items list is not valid or empty");
					}
				} else {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] eventType is not 'workitem.updated'");
				}

				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if eventType is 'workitem.created' or ('workitem.updated' with unchecked boards)");
				if ( eventType.equals("workitem.created") || (eventType.equals("workitem.updated")&&!checkedSessionBoards.isEmpty())) {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] Processing workitem.created or workitem.updated with unchecked boards - checkedSessionBoards count: " + checkedSessionBoards.size());
					JSONObject tfsFields = null;
					// Created events carry the work item's values directly in resource.fields.
					// Updated events carry only oldValue/newValue pairs there and the full current
					// work item under resource.revision, so the revision's fields are taken first.
					if(!tfsItemObject.isNull("revision")) {
					 	JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
						if(!tfsItemRevision.isNull("fields")) {
							tfsFields =  tfsItemRevision.getJSONObject("fields");
						}
					} else if(!tfsItemObject.isNull("fields")) {
						tfsFields =  tfsItemObject.getJSONObject("fields");
					}
					if(tfsFields != null) {
						// sequence is System.nanoTime() divided by 100000 as a long before boxing.
						// For example, 123456789000000 ns gives 1234567890.0. nanoTime has an
						// arbitrary origin, so these values only order items created within one
						// JVM run.
						Double sysSequence = new Double(System.nanoTime()/100000);
						extraFields = new HashMap<String,Object>();
						extraFields.put("sequence", sysSequence);
						extraFields.put("statusMap", statusMap);
						extraFields.put("type", Item.USER_STORY.toString());
						String parentId = null;
						// Created events list relations as an array. A
						// System.LinkTypes.Hierarchy-Reverse entry is the link to the parent, and
						// its id is the last path segment of the URL, e.g. ".../workItems/57"
						// gives "57". A malformed entry is logged and the next one is read.
						if(!tfsItemObject.isNull("relations")){
							Object relationsAddedObj = tfsItemObject.get("relations");
							if(relationsAddedObj instanceof JSONArray){
								JSONArray relationsAdded = (JSONArray) relationsAddedObj;
								for(int i = 0; i < relationsAdded.length(); i++) {
									try {
										JSONObject newAddedObject = relationsAdded.getJSONObject(i);
										String rel = newAddedObject.getString("rel");
										String url = newAddedObject.getString("url");
										String newAddedTFSId = url.substring((url.lastIndexOf("/")) + 1);

										if(rel.equals("System.LinkTypes.Hierarchy-Reverse")) {
											parentId = newAddedTFSId;
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace   = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  "+sStackTrace);
									}
								}
							}
						}
						// Only a work item without a parent link is created by this step, under a
						// bucket.
						if(parentId == null) {
							for(SessionBoard sessionBoard : sessionBoards) {
								Boolean isFoundInMap = itemFoundSessionBoard.get(sessionBoard.getId());
								if(isFoundInMap == null) {
									isFoundInMap = false;
								}
								// Boards that already hold the user story are skipped.
								if(!isFoundInMap) {
									Session session = sessionMapBySbId.get(sessionBoard.getId());
									extraFields.put("sessionId", session.getId());
									List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(session.getId());
									Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
									Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
									if(PropertyValidator.isValid(tfsProjects)) {
										for (TFSProject tfsProject : tfsProjects) {
											tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
											tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
										}
									}
									// org.json get throws JSONException when the key is absent. A
									// revision without System.IterationPath or System.AreaPath
									// therefore ends processing via the outer catch.
									String iterationPath  = (String) tfsFields.get("System.IterationPath");
									String areaPath  =  (String) tfsFields.get("System.AreaPath");
				
									executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] this.getKendisItemFromTFSItem - Converting TFS item to Kendis item");
									Item newItem = getKendisItemFromTFSItem(tfsItemObject, tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
									newItem.setTfsAreaPath(areaPath);
									newItem.setTfsIterationPath(iterationPath);
									
									// check item is valid for session after conversion from TFS item
									executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] isItemValidToAddForSession - Checking if item is valid for session");
									boolean isValid = isItemValidToAddForSession(newItem, session);
									executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_RESULT] isItemValidToAddForSession returned: " + isValid);
									
									executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if item is valid and has TFS project and iteration path");
									// Besides the session filters, the item needs a project and an
									// iteration path that differs from the project value. For
									// example, iteration path "Alpha" with project "Alpha" is
									// skipped, while "Alpha\Sprint 3" goes on.
									if(isValid && PropertyValidator.isValid(newItem.getTfsProject()) && PropertyValidator.isValid(newItem.getTfsIterationPath()) && !newItem.getTfsIterationPath().equals(newItem.getTfsProject())) {
										executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] Item passed all validation checks");
										executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] handleBucketAssignmentOnParentRemoval - Getting bucket item");
										// The returned bucket item becomes the new user story's
										// parent. Without one, nothing is created on this board.
										Item bucketItem = handleBucketAssignmentOnParentRemoval(newItem, session, almAccount);
										executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_RESULT] Bucket item: " + (bucketItem != null ? bucketItem.getId() : "null"));
										if(PropertyValidator.isValid(bucketItem)) {
											// Team mappings are keyed by Kendis team id. When ids
											// repeat, the last mapping wins.
											tfsTeamMapping = new HashMap<String, TFSTeamMapping>();
											TFSAlmConfigurations tfsAlmConfigurations = customRepository.findTeamMappingByConfigurationId(session.getTfsAlmConfigurations().getId());
											if (PropertyValidator.isValid(tfsAlmConfigurations) && PropertyValidator.isValid(tfsAlmConfigurations.getTeamMappings())) {
												for (TFSTeamMapping mappedTeam : tfsAlmConfigurations.getTeamMappings()) {
													tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
												}
											}
											executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] customRepositoryImpl.findItemSyncMapperBySessionBoard");
											syncMappers = customRepositoryImpl.findItemSyncMapperBySessionBoard(sessionBoard, almAccount.getTenant());
											executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_RESULT] Found " + (syncMappers != null ? syncMappers.size() : 0) + " sync mappers");
											newItem.setTenant(almAccount.getTenant());
											newItem.setType(Item.USER_STORY);
											newItem.setParent(bucketItem);
											newItem.setSessionBoards(Arrays.asList(sessionBoard));
											// Team containers start empty so that only the mapping
											// below fills them. If no team matches they stay
											// empty, and the new item and bucket are not saved.
											newItem.setTeamContainers(new ArrayList<>());
											executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] this.mapItemFromItemSyncMapper - Mapping item with team containers");
											this.mapItemFromItemSyncMapper(newItem, bucketItem, syncMappers, iterationPath, areaPath, tfsTeamMapping, almConfigs,session);
											newItem.setCreatedOn(new Date());
											newItem.setSource(1);
											newItem.setWebHookActivityBy("Via Webhook");
											if(PropertyValidator.isValid(newItem.getTeamContainers())){
												List<String> itemsTfsIds = Arrays.asList(newItem.getTfsId());
												// Right before saving, the database is checked for
												// any non-archived item with this tfsId on this
												// board, whatever its type. When one exists, this
												// board is skipped with continue and nothing is
												// saved or pushed for it.
												Query query2 = new Query();
												query2.fields().include("tfsId");
												query2.fields().include("sessionBoards");
												query2.addCriteria(
														new Criteria().andOperator(Criteria.where("tfsId").in(itemsTfsIds),Criteria.where("archive").is(false),Criteria.where("sessionBoards.$id").in(Arrays.asList(new ObjectId(sessionBoard.getId())))));
												DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query2.getQueryObject());
												if (dbCursorPrefix.size() > 0) {
													continue;
												}
												itemRepository.save(newItem);
												itemRepository.save(bucketItem);
												PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem, bucketItem.getSessionBoards().get(0).getId(), "TFSWebHookItemUpdated", Arrays.asList(newItem),Arrays.asList(new Item[0]),Arrays.asList(new Item[0]),Arrays.asList(new ItemJiraDependency[0]),Arrays.asList(new ItemJiraDependency[0]),gsonExclusive,null));
											}
										}
									}	
								}
							}
						}
					}
				}
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if eventType is 'workitem.updated' (for existing items)");
				if(eventType.equals("workitem.updated")) {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] eventType is 'workitem.updated' (for existing items)");
					// A pending webhook test on the account is answered by the first update event
					// that arrives, whichever work item it concerns. The test map is cleared and
					// the account saved. A TestingWebhookForTFS push then goes out with the board
					// id mapped to this tfsId, which is null when this work item is not in the
					// map.
					if (PropertyValidator.isValid(almAccount.getTestingWebhookForTFS())) {
						Map<String,String> webhookMap = almAccount.getTestingWebhookForTFS();
						String boardId = webhookMap.get(tfsId);
						almAccount.setTestingWebhookForTFS(null);
						almAccountRepository.save(almAccount);
						String event = "TestingWebhookForTFS";
						JSONObject pushJson = new JSONObject();
						JSONObject pushItemJson = new JSONObject();
						// In an update resource each entry under fields is an oldValue/newValue
						// pair. The pushed title is therefore that pair object, not a plain
						// string.
						JSONObject tfsFields = tfsItemObject.getJSONObject("fields");
						JSONObject title = tfsFields.getJSONObject("System.Title");
						pushItemJson.put("id", tfsId);
						pushItemJson.put("title", title);
						pushJson.put("isTFS", true);
						pushJson.put("boardId", boardId);
						pushJson.put("item", pushItemJson);
						pushJson.put("metaMap", "{\"event\":\""+event+"\", \"boardId\":\""+boardId+"\", \"isTFS\":"+true+"}");
						String pushJsonString = pushJson.toString();
						
						PushSender.sendMsg(cid, pushJsonString);
					}
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive (for updated items)");
					// The items are reloaded after the creation step. User stories just created
					// for boards that lacked one are then updated by the loop below, along with
					// the ones found earlier.
					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards, almAccount.getTenant(), false);
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL_RESULT] Found " + (items != null ? items.size() : 0) + " items");
					KendisUtils.printLOG("------------------------------------------- WEBHOOK Data Items Listed ---------------------- ",  almAccount.isDebug());
				} else {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] eventType is not 'workitem.updated' (for existing items)");
				}
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if eventType is 'workitem.deleted'");
				if(eventType.equals("workitem.deleted")) {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] eventType is 'workitem.deleted'");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive (for deleted items)");
					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards, almAccount.getTenant(), false);
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL_RESULT] Found " + (items != null ? items.size() : 0) + " items to delete");
				} else {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] eventType is not 'workitem.deleted'");
				}
				
				List<Item> existingChildsUpdated = null;
				List<Item> existingChildsRemoved = null;
				List<Item> newChildsAdded = null;
								
				KendisUtils.printLOG("------------------------------------------- WEBHOOK Data Items PROCESSING For ---------------------- :: "+cid,  almAccount.isDebug());
				
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP] Starting main item processing loop - items count: " + (items != null ? items.size() : 0));
				
				String rev = tfsItemObject.getString("rev");
				
				if(PropertyValidator.isValid(items))
					WebhookActivityUtil.getInstance().logActivity("Found items to settle for work item update event.");
				else 
					WebhookActivityUtil.getInstance().addOneTfsCausedBy("No items found to settle for work item update event.");
				
				// This collects the names of the fields touched by this event, each stored as both
				// key and value. For example, an update that changed System.State and System.Title
				// gives those two names. The map is passed to the converter in the field update
				// step.
				HashMap<String, String> fieldsChangesMap =  new HashMap<String, String>();
				// Names of the fields changed by this webhook
				if(tfsItemObject.keySet().contains("fields")){
					JSONObject myTfsFields = tfsItemObject.getJSONObject("fields");
					for (Object key: myTfsFields.keySet()) { 
						String keyStr = (String) key;
						fieldsChangesMap.put(keyStr, keyStr);
					}
				}
				
				int itemProcessCount = 0;
				// Created events reach here with the empty list set above, so the loop only runs
				// for updated and deleted events. Creation is fully handled before the loop.
				for (Item item:items) {
					itemProcessCount++;
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP_ITEM] Processing item #" + itemProcessCount + " - TFS ID: " + item.getTfsId());
					KendisUtils.printLOG("------------------------------------------- WEBHOOK Data PER Item Exec ---------------------- ",  almAccount.isDebug());
					KendisUtils.printLOG("#### Item Id :: "+	item.getTfsId(),  almAccount.isDebug());
					KendisUtils.printLOG("#### Item Project :: "+	item.getTfsProject(),  almAccount.isDebug());
		
					Status oldStatus =  null;
					List<TFSProject> tfsProjects = null;
					List<ItemJiraDependency>  newTFSDependencies = new ArrayList<>();
					List<ItemJiraDependency>  removedTFSDependencies = new ArrayList<>();
					// Sync mappers depend on the item's board, so they are cleared for each item
					// and loaded again when needed.
					syncMappers = null;
					String parentIdToCheckForRemoveEmpty = null;
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking eventType for 'workitem.deleted' - item: " + item.getTfsId());
					if(eventType.equals("workitem.deleted")) {
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] eventType is 'workitem.deleted', archiving item");
						WebhookActivityUtil.getInstance().logActivity("workitem.deleted event matched");
						item.setArchive(true);
						item.setSource(1);
						item.setWebHookActivityBy("Via Webhook");
						// for Feature, archive all user stories under that feature if existing
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if item type is FEATURE");
						if (Item.FEATURE.equalsIgnoreCase(item.getType())) {
							executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] Item is FEATURE, archiving child user stories");
							executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] customRepository.setBulkArchiveUserStoriesByParent");
							customRepository.setBulkArchiveUserStoriesByParent(item, true);
						} else {
							executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] Item is not FEATURE, updating parent story points");
							executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] itemRepository.findByParentId");
							// The parent's story points become the sum over the children returned
							// for its id. For example, children with 3, 5 and 8 give 16.0.
							List<Item> childItems = itemRepository.findByParentId(item.getParent().getId());
							Double totalEstimate = 0.0;
							for(Item childItem: childItems) {
								totalEstimate += childItem.getStoryPoints();
							}
							executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] customRepository.updateItemStoryPoints - totalEstimate: " + totalEstimate);
							customRepository.updateItemStoryPoints(item.getParent().getId(), totalEstimate);
						}
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] itemRepository.save (deleted item)");
						savedItem = itemRepository.save(item);
						WebhookActivityUtil.getInstance().logActivity("Item saved successfully");
						
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] PushSender.sendMsg (TFSWebHookItemDeleted)");
						// For delete events the change lists are never assigned, so this push
						// carries no child or dependency changes.
						PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(savedItem, savedItem.getSessionBoards().get(0).getId(), "TFSWebHookItemDeleted", newChildsAdded, existingChildsUpdated, existingChildsRemoved,null,null,gsonExclusive,null));
					} else {
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] eventType is not 'workitem.deleted'");
					}
					
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking eventType for 'workitem.updated' - item: " + item.getTfsId());
					if(eventType.equals("workitem.updated")) {
						executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] eventType is 'workitem.updated', updating item");
						
						KendisUtils.printLOG("### INSIDE  workitem.updated",  almAccount.isDebug());
						WebhookActivityUtil.getInstance().logActivity("workitem.updated matched against event type.");
						
						// In an update resource each changed field is an oldValue/newValue pair,
						// and only the new values go to the scorecard update. A JSON null newValue
						// is held by org.json as JSONObject.NULL. That is not Java null, so it
						// passes this check and is passed on.
						if(tfsItemObject.keySet().contains("fields")){
							JSONObject myTfsFields = tfsItemObject.getJSONObject("fields");
							
							Map<String, Object> newValueFields =  new HashMap<String, Object>();
							for (Object key: myTfsFields.keySet()) { 
								String keyStr = (String) key;
								JSONObject value = (JSONObject) myTfsFields.get(keyStr);
								if(value.keySet().contains("newValue")&& value.get("newValue") != null) {
									newValueFields.put(keyStr, value.get("newValue"));
								}
							}
			
							scoreCardService.updateScorecardFieldsAccordingToMappedFields(item.getSessionBoards().get(0).getSession(), item,newValueFields);
						}
						// This is the status before conversion, used after the save to update item
						// link statuses. It is only set for update events.
						oldStatus =  item.getStatus();
						// The team mapping is rebuilt from the item's own session configuration
						// for each item.
						tfsTeamMapping = new HashMap<String, TFSTeamMapping>();
						if (PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()) && PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getTeamMappings())) {
							for (TFSTeamMapping mappedTeam : item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getTeamMappings()) {
								tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
							}
						} 
			
						KendisUtils.printLOG("### TFS MAPPINGS Listed",  almAccount.isDebug());
						if (!tfsItemObject.isNull("relations")) {
							syncMappers = customRepositoryImpl.findItemSyncMapperBySessionBoard(item.getSessionBoards().get(0), item.getSessionBoards().get(0).getTenant());
							tfsProjects = tfsProjectRepository.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());
							Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
							Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
							if(PropertyValidator.isValid(tfsProjects)) {
								for (TFSProject tfsProject : tfsProjects) {
									tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
									tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
								}
							}
							
							KendisUtils.printLOG("### TFS PROJECTS LISTED ",  almAccount.isDebug());
							JSONObject relationsObject = tfsItemObject.getJSONObject("relations");
							// Child links are handled only when this item has no parent of its
							// own. A rel counts as a child link when it is in the item's TFS link
							// types.
							if(!relationsObject.isNull("added") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {
								KendisUtils.printLOG("### relationsObject Added ",  almAccount.isDebug());
								
								JSONArray relationsAdded = relationsObject.getJSONArray("added");
								Set<String> newAddedTfsIds = new HashSet<>();
								for(int i = 0; i < relationsAdded.length(); i++) {
									try {
										JSONObject newAddedObject = relationsAdded.getJSONObject(i);
										String rel = newAddedObject.getString("rel");
										String url = newAddedObject.getString("url");
										String newAddedTFSId = url.substring((url.lastIndexOf("/")) + 1);
										if(item.getTfsLinkTypes().indexOf(rel) > -1) {
											newAddedTfsIds.add(newAddedTFSId);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace   = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  "+sStackTrace);
									}
								}
								if(PropertyValidator.isValid(newAddedTfsIds)) {
									KendisUtils.printLOG("### newAddedTfsIds ",  almAccount.isDebug());
									// Linked children already stored on the item's boards are
									// moved under this item and mapped to teams again. When
									// handleBucketAssignmentOnParentRemoval returns a bucket item,
									// that bucket is pushed with the child in its removed list.
									List<Item> existingChildItems = itemRepository.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(newAddedTfsIds, item.getSessionBoards(),almAccount.getTenant(),false);
									Set<String> existingItemIds = new HashSet<>();
									if(PropertyValidator.isValid(existingChildItems)) {
										Session session = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
										for(Item it: existingChildItems) { 
											Item bucketItem = handleBucketAssignmentOnParentRemoval(it, session, almAccount);
											it.setParent(item);
											this.mapItemFromItemSyncMapper(it, item, syncMappers, it.getTfsIterationPath(), it.getTfsAreaPath(), tfsTeamMapping, almConfigs, sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));
											existingItemIds.add(it.getTfsId());
											it.setSource(1);
											it.setWebHookActivityBy("Via Webhook");
											if(bucketItem != null) {
												PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem, bucketItem.getSessionBoards().get(0).getId(), "TFSWebHookItemUpdated", new ArrayList<Item>(), new ArrayList<Item>(), Arrays.asList(it), new ArrayList<ItemJiraDependency>(), new ArrayList<ItemJiraDependency>(),gsonExclusive,null));
											}
										}
										newChildsAdded = itemRepository.save(existingChildItems);
										KendisUtils.printLOG("### existingChildItems saved ",  almAccount.isDebug());
									}
									// These are the ids linked in TFS but not stored yet, and they
									// are fetched from TFS below. For example, added {10, 11, 12}
									// with 11 already stored gives {10, 12}, requested as "10,12".
									// Sets.difference returns a view over both sets, not a copy.
									Set<String> missingItemIds = Sets.difference(newAddedTfsIds, existingItemIds);
									
									List<Item> missingItems = new ArrayList<>();
									Set<String> uniqeTFSIds = new HashSet<>();	
									if(PropertyValidator.isValid(missingItemIds)) {
										try {
											String idsChildStr = String.join(",", missingItemIds);
											KendisUtils.printLOG("### fetching missing childs",  almAccount.isDebug());
											String childItemsStr = "";
											// The fetch uses the account of the user who fetched
											// the item when one is recorded. Otherwise the account
											// itself is marked as tagged user, and that flag stays
											// set on almAccount for the rest of this call.
											if(PropertyValidator.isValid(item.getFetchedBy())) {
												AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(),almAccount);
												childItemsStr = tfsUtils.getItems("1", idsChildStr, taggedAlmAccount);
											}else {
												almAccount.setIsTaggedUser(true);
												childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
											}

											JSONObject dataObjects = new JSONObject(childItemsStr);
											String count = dataObjects.getString("count");
											JSONArray itemsArray  = (JSONArray)dataObjects.getJSONArray("value");
											
											// extraFields is replaced here, so every later use of
											// extraFields in this call, including the field update
											// of later items, works on this map.
											Double sysSequence = new Double(System.nanoTime()/100000);
											extraFields = new HashMap<String,Object>();
											extraFields.put("sequence", sysSequence);
											extraFields.put("statusMap", statusMap);
											extraFields.put("type", Item.USER_STORY.toString());
											extraFields.put("sessionId", item.getSessionBoards().get(0).getSession().getId());
											for(int i = 0; i < itemsArray.length(); i++) {
												try {
													JSONObject itemObject = itemsArray.getJSONObject(i);
													JSONObject tfsFields = itemObject.getJSONObject("fields");
													String iterationPath  = (String) tfsFields.get("System.IterationPath");
													String areaPath  =  (String) tfsFields.get("System.AreaPath");
													Item missingItem = this.getKendisItemFromTFSItem(itemObject, tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
													
													// check item is valid for session after conversion from TFS item
													Session currentSession = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
													boolean isValid = isItemValidToAddForSession(missingItem,currentSession);
													
													if(isValid) {
														// In case team field is enabled and that field becomes available from webhook then atually area path will be the team field value from webhook instead of taking it from missingItem object
														if(item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
															// get throws JSONException when the team field is
															// absent, which the inner catch handles by skipping
															// only this child. A non-string value fails the cast
															// and ends the remaining fetch via the outer catch
															// of this block. Children collected before that are
															// still saved below.
															areaPath = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
															missingItem.setTfsAreaPath(areaPath);
														}
														missingItem.setTenant(almAccount.getTenant());
														missingItem.setType(Item.USER_STORY);
														missingItem.setTfsFilter(item.getTfsFilter());
														missingItem.setParent(item);
														missingItem.setSessionBoards(item.getSessionBoards());
														if(!PropertyValidator.isValid(item.getTeamContainers())){
															item.setTeamContainers(new ArrayList<>());
														}
														// Initializing teamContainer list for missing item
														missingItem.setTeamContainers(new ArrayList<>());
														this.mapItemFromItemSyncMapper(missingItem, item, syncMappers, iterationPath, areaPath, tfsTeamMapping, almConfigs, sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));
														missingItem.setCreatedOn(new Date());
														missingItem.setSource(1);
														missingItem.setWebHookActivityBy("Via Webhook");
														// Only one item is kept per tfsId if TFS returns the
														// same id twice.
														if (!uniqeTFSIds.contains(missingItem.getTfsId())) {
															uniqeTFSIds.add(missingItem.getTfsId());
															missingItems.add(missingItem);
														}
													}
												} catch (JSONException e1) {
													StringWriter sw = new StringWriter();
													PrintWriter pw = new PrintWriter(sw);
													e1.printStackTrace(pw);
													String sStackTrace   = sw.toString(); // stack trace as a string
													logs.add(" :: JSON Exception ..  "+sStackTrace);
												}
											}
										} catch (Exception e) {
											StringWriter sw = new StringWriter();
											PrintWriter pw = new PrintWriter(sw);
											e.printStackTrace(pw);
											String sStackTrace   = sw.toString(); // stack trace as a string
											logs.add(" :: Exception while conversiion ..  "+sStackTrace);
										}
										if(PropertyValidator.isValid(missingItems)) {
											List<String> missingItemsTfsIds = missingItems.stream().map(_item -> _item.getTfsId())
																			.collect(Collectors.toList());
											
											// Any child that meanwhile exists as a non-archived
											// item on this board is dropped. This keeps a second
											// copy of the same work item from being saved here.
											Query query2 = new Query();
											query2.fields().include("tfsId");
											query2.fields().include("sessionBoards");
											query2.addCriteria(
													new Criteria().andOperator(Criteria.where("tfsId").in(missingItemsTfsIds),	Criteria.where("archive").is(false),Criteria.where("sessionBoards.$id").in(Arrays.asList(new ObjectId(item.getSessionBoards().get(0).getId())))));
											DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query2.getQueryObject());
											
											if (dbCursorPrefix.size() > 0) {
												while(dbCursorPrefix.hasNext()) {
													DBObject itemObj = dbCursorPrefix.next();
													if(itemObj.containsField("tfsId")) {
														String _tfsId = (String)itemObj.get("tfsId");
														missingItems.removeIf(it -> {
															if(it.getTfsId().equals(_tfsId))
																return true;
															
															return false;
														});
													}
												}
											}
											if(PropertyValidator.isValid(missingItems)) {
												// newChildsAdded is replaced here. When existing
												// children were also moved under this item above,
												// the final push reports only these newly created
												// ones.
												newChildsAdded = itemRepository.save(missingItems);
												KendisUtils.printLOG("### missing items saved ",  almAccount.isDebug());
											}
										}
									}	
								} else {
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No new TFS ID found from webhook.");
								}
							}
							// Removed links follow the same rule as added ones: they are handled
							// only for an item without a parent, and only for rels in its TFS link
							// types.
							if(!relationsObject.isNull("removed") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {
								KendisUtils.printLOG("### inside relationsObject removed",  almAccount.isDebug());
								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
								Set<String> removedTfsIds = new HashSet<>();
								for(int i = 0; i < relationsRemoved.length(); i++) {
									try {
										JSONObject removedObject = relationsRemoved.getJSONObject(i);
										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring((url.lastIndexOf("/")) + 1);
										if(item.getTfsLinkTypes().indexOf(rel) > -1) {
											removedTfsIds.add(removedTFSId);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace   = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  "+sStackTrace);
									}
								}
								if(PropertyValidator.isValid(removedTfsIds)) {
									// Removed TFS ids that are not children of this item are handled as parent changes
									ArrayList<String> parentChangeTfsIds = new ArrayList<>(removedTfsIds);
									// Removed children of this item move into a bucket when one is
									// returned and a team still maps to them. Otherwise they are
									// archived. parentIdToCheckForRemoveEmpty keeps the last
									// handled child's parent id for the empty-card cleanup after
									// the save.
									List<Item> existingChildItemsToBeRemoved = itemRepository.findByTfsIdInAndSessionBoardsInAndParentAndTenantAndArchive(removedTfsIds, item.getSessionBoards(), item, almAccount.getTenant(),false);
									if(PropertyValidator.isValid(existingChildItemsToBeRemoved)) {
										for(Item childItem: existingChildItemsToBeRemoved) {
											parentIdToCheckForRemoveEmpty = childItem.getParent().getId();
											// A child of this item is not a parent change
											parentChangeTfsIds.remove(childItem.getTfsId());
											Session session = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
											Item bucketItem = handleBucketAssignmentOnParentRemoval(childItem, session, almAccount);
											if(bucketItem != null) {
												// Initializing teamContainer list here for removed item for bucketed mapping cases
												childItem.setTeamContainers(new ArrayList<>());
												this.mapItemFromItemSyncMapper(childItem, bucketItem, syncMappers, childItem.getTfsIterationPath(), childItem.getTfsAreaPath(), tfsTeamMapping, almConfigs, session);
												if(PropertyValidator.isValid(childItem.getTeamContainers())) {
													childItem.setParent(bucketItem);
													itemRepository.save(bucketItem);
													ArrayList<Item> _childrenAdded = new ArrayList<>();
													_childrenAdded.add(childItem);
													PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem, bucketItem.getSessionBoards().get(0).getId(), "TFSWebHookItemUpdated", _childrenAdded, new ArrayList<Item>(), new ArrayList<Item>(), new ArrayList<ItemJiraDependency>(), new ArrayList<ItemJiraDependency>(),gsonExclusive,null));
												} else {
													childItem.setArchive(Boolean.TRUE);
													childItem.setSource(1);
													childItem.setWebHookActivityBy("Via Webhook");
												}
											} else {
												childItem.setArchive(Boolean.TRUE);
												childItem.setSource(1);
												childItem.setWebHookActivityBy("Via Webhook");
											}
										}
										existingChildsRemoved = itemRepository.save(existingChildItemsToBeRemoved);
										KendisUtils.printLOG("### existingChildsRemoved ",  almAccount.isDebug());
									} else {
										WebhookActivityUtil.getInstance().addOneTfsCausedBy("No existing items found to be removed.");
									}
									// Items whose parent link was removed get their parent cleared
									if(PropertyValidator.isValid(parentChangeTfsIds)) {
										Set<String> set = new HashSet<>(parentChangeTfsIds);
										List<Item> parentRemovedItems = itemRepository.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(set, item.getSessionBoards(), almAccount.getTenant(),false);
										if(PropertyValidator.isValid(parentRemovedItems)) {
											Session session = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
											for(Item parentRemovedItem: parentRemovedItems) {
												parentIdToCheckForRemoveEmpty = parentRemovedItem.getParent().getId();
												parentRemovedItem.setParent(null);
											}
											itemRepository.save(parentRemovedItems);
										}
										// This replaces the list of removed children saved above,
										// so the final push reports only the items whose parent
										// was cleared. It is assigned even when the lookup found
										// nothing.
										existingChildsRemoved = parentRemovedItems;
										KendisUtils.printLOG("### existingChildsRemoved parentChangeTfsIds",  almAccount.isDebug());
									}
								} else {
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS ID to remove found from webhook.");
								}
								
							}
			
							// Remove the parent fields of a feature when its parent link was removed
							if(!relationsObject.isNull("removed") && item.getType().equals(Item.FEATURE) && PropertyValidator.isValid(item.getTfsFieldByKey()) && item.getTfsFieldByKey().containsKey("ParentId")) {
								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
								// The first removed Hierarchy-Reverse link clears all four parent
								// keys. Its id is not compared with the stored ParentId.
								for (int i = 0; i < relationsRemoved.length(); i++) {
									try {
										JSONObject removedObject = relationsRemoved.getJSONObject(i);
										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring((url.lastIndexOf("/")) + 1);
										if (rel.equals("System.LinkTypes.Hierarchy-Reverse")) {
											item.getTfsFieldByKey().remove("ParentId");
											item.getTfsFieldByKey().remove("ParentTitle");
											item.getTfsFieldByKey().remove("ParentIcon");
											item.getTfsFieldByKey().remove("ParentURL");
											break;
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}
							}
			
							// When a feature gains a parent, ParentId is set from the first added
							// Hierarchy-Reverse link. The parent is then fetched from TFS for its
							// title, its web URL and the project's icon for its work item type. A
							// failure is logged and the next added relation is tried.
							if(!relationsObject.isNull("added") && item.getType().equals(Item.FEATURE)) {
								JSONArray relationsAdded = relationsObject.getJSONArray("added");
								for(int i = 0; i < relationsAdded.length(); i++) {
									try {
										JSONObject addedObject = relationsAdded.getJSONObject(i);
										String rel = addedObject.getString("rel");
										String url = addedObject.getString("url");
										String addedTFSId = url.substring((url.lastIndexOf("/")) + 1);
										if(rel.equals("System.LinkTypes.Hierarchy-Reverse")) {
											if(item.getTfsFieldByKey() == null) {
												item.setTfsFieldByKey(new HashMap<>());
											}
											item.getTfsFieldByKey().put("ParentId",addedTFSId);
			
											String idsChildStr = addedTFSId;
											String childItemsStr = null;
											if(PropertyValidator.isValid(item.getFetchedBy())) {
												AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
												childItemsStr = tfsUtils.getItems("1", idsChildStr, taggedAlmAccount);
											}else {
												almAccount.setIsTaggedUser(true);
												childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
											}
											JSONObject _dataObjects = new JSONObject(childItemsStr);
											String _count = _dataObjects.getString("count");
											JSONArray _itemsArray  = (JSONArray)_dataObjects.getJSONArray("value");
			
											for(int j = 0; j < _itemsArray.length(); j++) {
												JSONObject itemObject = _itemsArray.getJSONObject(j);
												JSONObject tfsFields = itemObject.getJSONObject("fields");
												String title  = (String) tfsFields.get("System.Title");
												String workItemType = (String) tfsFields.get("System.WorkItemType");
												String _url = null;
												if(!itemObject.isNull("_links")) {
													JSONObject links = itemObject.getJSONObject("_links");
													JSONObject linkHTML = links.getJSONObject("html");
													_url = linkHTML.getString("href");
												}
			
												item.getTfsFieldByKey().put("ParentTitle",title);
												item.getTfsFieldByKey().put("ParentURL",_url);
												TFSProject tfsProject =  tfsProjectsMap.get(item.getTfsProjectId());
												if(PropertyValidator.isValid(tfsProject)) {
													String itemTypeIconUrl = tfsProject.getIconByItemType().get(workItemType);
													item.getTfsFieldByKey().put("ParentIcon",itemTypeIconUrl);
												}
											}
											break;
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}
							}
							
							// Added links whose rel is one of the session's dependency link types
							// become ItemJiraDependency records with isTFS set. The condition
							// checker flag is cleared first and set when any rel matches. After
							// the loop it is cleared again in both branches, so it does not carry
							// into the next item. A run with no match records the accepted link
							// types as a cause.
							if(!relationsObject.isNull("added") && PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes())) {
								KendisUtils.printLOG("### !relationsObject.isNull(\"added\")",  almAccount.isDebug());
								JSONArray relationsAdded = relationsObject.getJSONArray("added");
								Set<String> newAddedTfsIds = new HashSet<>();
								WebhookActivityUtil.getInstance().putInConditionChecker("item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1", false);
								for(int i = 0; i < relationsAdded.length(); i++) {
									try {
										JSONObject newAddedObject = relationsAdded.getJSONObject(i);
										String rel = newAddedObject.getString("rel");
										String relURL = newAddedObject.getString("url");
										String newAddedTFSId = relURL.substring((relURL.lastIndexOf("/")) + 1);
										KendisUtils.printLOG("### newAddedTFSId :: "+newAddedTFSId,  almAccount.isDebug());
										if(item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1) {
											WebhookActivityUtil.getInstance().putInConditionChecker("item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1", true);
											newAddedTfsIds.add(newAddedTFSId);										
											ItemJiraDependency tfsDependency = new ItemJiraDependency();
											if(PropertyValidator.isValid(item.getSessionBoards())) {
												tfsDependency.setSessionBoardId(item.getSessionBoards().get(0).getId());
											}
											tfsDependency.setIsTFS(true); 
											tfsDependency.setSourceItemId(item.getId());
											// The target gets an item id only when it is stored,
											// non-archived, on the same board. The target TFS
											// issue always carries its id and both URLs.
											Item targetItem = itemRepository.findTFSIdBySessionBoardsIdInAndTfsIdAndTenantAndArchive(item.getSessionBoards().get(0).getId(), newAddedTFSId, almAccount.getTenant(), false);
											if(PropertyValidator.isValid(targetItem)) {
												tfsDependency.setTargetItemId(targetItem.getId());
											}
											// The API URL is turned into the web edit URL, so
											// ".../_apis/wit/workItems/42" becomes
											// ".../_workitems/edit/42".
											String targetItemURL = relURL.replace("_apis/wit/workItems", "_workitems/edit");
											String sourceItemStatus = null;
											if(PropertyValidator.isValid(item.getStatus())) {
												sourceItemStatus = item.getStatus().getTitle();
											}
											TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(),item.getTitle(),sourceItemStatus,item.getTfsURL(),item.getTfsApiURL());
											TFSIssue tfsTargetIssue = new TFSIssue(newAddedTFSId,null,null,targetItemURL,relURL);
											tfsDependency.setSourceTFSItem(tfsSourceIssue);
											tfsDependency.setTargetTFSItem(tfsTargetIssue);
											tfsDependency.setTenant(almAccount.getTenant());
											tfsDependency.setTfsLinkType(rel);
											if(!PropertyValidator.isValid(item.getJiraDependencies())){
												item.setJiraDependencies(new ArrayList<>());
											}
											// A dependency counts as already created when its
											// source item id, target item id and link type all
											// match an existing one. Only new ones are saved,
											// added to the item and pushed.
											boolean isDependencyAlreadyCreated = false;
											if(PropertyValidator.isValid(item.getJiraDependencies())) {
												for( ItemJiraDependency existingDependency: item.getJiraDependencies() ) {
													if( PropertyValidator.isValid(existingDependency) &&  PropertyValidator.isValid(tfsDependency.getSourceItemId()) && PropertyValidator.isValid(tfsDependency.getTargetItemId()) && PropertyValidator.isValid(tfsDependency.getTfsLinkType()) && tfsDependency.getSourceItemId().equals(existingDependency.getSourceItemId()) && tfsDependency.getTargetItemId().equals(existingDependency.getTargetItemId()) && tfsDependency.getTfsLinkType().equals(existingDependency.getTfsLinkType())) {
														isDependencyAlreadyCreated = true;
													}
												}
											}
											if(!isDependencyAlreadyCreated) {
												tfsDependency.setRaisedOn(new Date());
												tfsDependency = itemJiraDependencyRepository.save(tfsDependency);
												item.getJiraDependencies().add(tfsDependency);
												newTFSDependencies.add(tfsDependency);
											}
											KendisUtils.printLOG("### (!relationsObject.isNull Ended",  almAccount.isDebug());
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace   = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  "+sStackTrace);
									}
								}
								if (WebhookActivityUtil.getInstance().getConditionCheckerValue("item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1")) {
									WebhookActivityUtil.getInstance().putInConditionChecker("item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1", false);
								} else {
									WebhookActivityUtil.getInstance().putInConditionChecker("item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1", false);
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("Invalid link types received from webhook, please enter valid link types.");
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("Available link types are: "+item.getSessionBoards().get(0).getSession().getJiraLinkTypes());
								}
							}
							
							if(!relationsObject.isNull("removed") && PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes())) {
								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");							
								// Each removed target id keeps one link type. A later removed
								// relation to the same id replaces the earlier entry.
								Map<String, String> removedTfsIdsMapWithRelation = new HashMap<>();
								for(int i = 0; i < relationsRemoved.length(); i++) {
									try {
										JSONObject removedObject = relationsRemoved.getJSONObject(i);
										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring((url.lastIndexOf("/")) + 1);
										if(item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1) {
											removedTfsIdsMapWithRelation.put(removedTFSId, rel);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace   = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  "+sStackTrace);
									}
								}
								
								List<String> jiraDependencyIdsList = new ArrayList<>();
								if(PropertyValidator.isValid(removedTfsIdsMapWithRelation)) {
									List<ItemJiraDependency> itemJiraDependenciesToBeDeleted = new ArrayList<>();
									if(PropertyValidator.isValid(item.getJiraDependencies())){
										List<ItemJiraDependency> jiraDepToBeRemoved = new ArrayList<>();
										// A dependency is removed when both its target TFS id and
										// its link type match a removed relation.
										for(ItemJiraDependency jiraDep: item.getJiraDependencies()) {
											if(PropertyValidator.isValid(jiraDep) && removedTfsIdsMapWithRelation.containsKey(jiraDep.getTargetTFSItem().getTfsId())  && removedTfsIdsMapWithRelation.get(jiraDep.getTargetTFSItem().getTfsId()).equals(jiraDep.getTfsLinkType())) {
												jiraDepToBeRemoved.add(jiraDep);
												if(PropertyValidator.isValid(jiraDep.getJiraDependencyId()))
													jiraDependencyIdsList.add(jiraDep.getJiraDependencyId());
											}
										}
										
										if(PropertyValidator.isValid(jiraDepToBeRemoved)) {
											item.getJiraDependencies().removeAll(jiraDepToBeRemoved);
											itemJiraDependenciesToBeDeleted.addAll(jiraDepToBeRemoved);
										}
									}
									
									if(PropertyValidator.isValid(itemJiraDependenciesToBeDeleted)) {
										// Delete failures are ignored. The dependencies have
										// already been taken off the item and are still reported
										// as removed in the push.
										try {
											itemJiraDependencyRepository.delete(itemJiraDependenciesToBeDeleted);
										}catch(Exception e) {
											
										}
										
										removedTFSDependencies.addAll(itemJiraDependenciesToBeDeleted);
										LOGGER.debug("TFS Dependencies removed...::::::::::::::::::::::::::");
										if(PropertyValidator.isValid(jiraDependencyIdsList)) {
											// clear the ALM link id of the item links of the removed dependencies
											List<ItemLink> itemLinks = itemLinkRepository.findByAlmLinkIdIn(jiraDependencyIdsList);
											if(PropertyValidator.isValid(itemLinks)) {
												for(ItemLink link: itemLinks) {
													if(PropertyValidator.isValid(link.getAlmLinkId()))
														link.setAlmLinkId(null);
												}
												itemLinkRepository.save(itemLinks);
											}
										}
										KendisUtils.printLOG("TFS Dependencies removed...::::::::::::::::::::::::::",  almAccount.isDebug());
									} else {
										WebhookActivityUtil.getInstance().addOneTfsCausedBy("No Jira dependencies found to be to removed.");
									}
								} else {
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS ID with relations found to remove.");
								}
							}
						}
						
						HashMap<String, TeamContainer> oldAndNewTeamContainerMap = null;
						
						KendisUtils.printLOG("### ready for updated ",  almAccount.isDebug());
						if(!tfsItemObject.isNull("fields")) {
							WebhookActivityUtil.getInstance().logActivity("Retrieving fields for item update.");
							JSONObject tfsResourceFields = tfsItemObject.getJSONObject("fields");
							if(!tfsItemObject.isNull("revision")) {
								WebhookActivityUtil.getInstance().logActivity("Retrieving revision to use values from to update item values.");
								JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
								if(!tfsItemRevision.isNull("fields")) {
									WebhookActivityUtil.getInstance().logActivity("Retrieving fields from webhook revision.");
									KendisUtils.printLOG("### inside fields to update",  almAccount.isDebug());
									JSONObject tfsFields =  tfsItemRevision.getJSONObject("fields");
									// This writes into the current extraFields map, which may be
									// the one replaced during the child fetch. Sequence, type and
									// session are overwritten for each item.
									Double sysSequence = new Double(System.nanoTime()/100000);
									extraFields.put("sequence",sysSequence);
									extraFields.put("type", item.getType());
									extraFields.put("sessionId", item.getSessionBoards().get(0).getSession().getId());
									Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
									Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
									String oldItemTitle = null;
									String oldItemStatus = null;
									// The projects loaded for the relations step are reused when
									// present.
									if (!PropertyValidator.isValid(tfsProjects)) {
										tfsProjects = tfsProjectRepository.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());
									}
									if (PropertyValidator.isValid(tfsProjects)) {
										WebhookActivityUtil.getInstance().logActivity("TFS Projects found against session ID.");
										for (TFSProject tfsProject : tfsProjects) {
											tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
											tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
										}
									} else {
										WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS Projects found against session ID.");
									}
									// Title and status are captured before conversion. A change
									// can then be written into the dependencies where this item is
									// the source; for example, a title renamed from "Login" to
									// "Sign-in" updates their source title.
									oldItemTitle = item.getTitle();
									if (PropertyValidator.isValid(item.getStatus())) {
										oldItemStatus = item.getStatus().getTitle();
									}
									// The converter gets the full revision fields plus the names
									// of the fields this event changed.
									item= getKendisItemFromTFSItem(item, tfsItemRevision, tfsFields,  extraFields, tfsProjectsMap, tfsProjectsMapByName, fieldsChangesMap);	
									KendisUtils.printLOG("### tfs item converted",  almAccount.isDebug());
									// With the team field enabled, the area path is taken from
									// that custom field instead of System.AreaPath. get throws
									// JSONException when the field is absent from the revision.
									if (item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
										String areaPath = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
										item.setTfsAreaPath(areaPath);
									}
									if (PropertyValidator.isValid(item.getTfsId()) && (!item.getTitle().equalsIgnoreCase(oldItemTitle)
											|| (PropertyValidator.isValid(item.getStatus()) && !item.getStatus().getTitle().equalsIgnoreCase(oldItemStatus)))) {
										List<ItemJiraDependency> dependencyToUpdate = itemJiraDependencyRepository.findBySourceTFSItemTfsId(item.getTfsId());
										for (ItemJiraDependency dependency : dependencyToUpdate) {
											dependency.getSourceTFSItem().setTitle(item.getTitle());
											if(PropertyValidator.isValid(item.getStatus())) {
												dependency.getSourceTFSItem().setStatus(item.getStatus().getTitle());
											}
										}
										itemJiraDependencyRepository.save(dependencyToUpdate);
									}
								
									// The WSJF field must hold an integer JSON number, so 8
									// becomes 8.0. A decimal value is not an Integer, so the cast
									// throws and processing ends via the outer catch.
									if(item.getSessionBoards().get(0).getSession().getwsjfAlmEnabled()) {
										if(tfsFields.has(item.getSessionBoards().get(0).getSession().getwsjfAlmFieldKey())) {
											item.setAlmScoreField(new Double((int)tfsFields.get(item.getSessionBoards().get(0).getSession().getwsjfAlmFieldKey())));
										}
									}
								}
							} 
				
							// This session comes from the projected session query at the top, so
							// only the fields included there come back from the database. Any
							// session field the validity check relies on has to stay in that
							// projection. An item that no longer passes for its session after
							// conversion and has a parent is archived and pushed as deleted. The
							// continue then skips the common save and push below. An item without
							// a parent is kept and saved as usual.
							Session currentSession = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
							boolean isValid = isItemValidToAddForSession(item, currentSession);
							if(!isValid && PropertyValidator.isValid(item.getParent())) {
								// Archiving the item due to modifications.
								item.setArchive(true);
								savedItem = itemRepository.save(item);
								PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(item, item.getSessionBoards().get(0).getId(), "TFSWebHookItemDeleted", Arrays.asList(new Item[0]),Arrays.asList(new Item[0]),Arrays.asList(new Item[0]),null,null,gsonExclusive,null));
								continue;
							}

							// resource.fields lists only the fields this event changed. Team
							// re-mapping therefore runs only when the iteration or area path
							// changed, and only for an item that has a parent.
							if ((PropertyValidator.isValid(item.getParent())) 
							&& (!tfsResourceFields.isNull("System.IterationPath") || !tfsResourceFields.isNull("System.AreaPath"))) {
								JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
								if(!tfsItemRevision.isNull("fields")) {
									JSONObject tfsFields =  tfsItemRevision.getJSONObject("fields");
			
									String areaPath  =  (String) tfsFields.get("System.AreaPath");
									if (item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
										areaPath = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
										item.setTfsAreaPath(areaPath);
									}
									String iterationPath  = (String) tfsFields.get("System.IterationPath");
			
									if(!PropertyValidator.isValid(syncMappers))
										syncMappers = customRepositoryImpl.findItemSyncMapperBySessionBoard(item.getSessionBoards().get(0), item.getSessionBoards().get(0).getTenant());
									if (PropertyValidator.isValid(syncMappers)) {
										// The parent is reloaded from the repository, passed to
										// the mapping as parent and saved after it.
										Item parentItem = itemRepository.findById(item.getParent().getId());
										if(!PropertyValidator.isValid(tfsTeamMapping)) {
											tfsTeamMapping = new HashMap<String, TFSTeamMapping>();
											if (PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()) && PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getTeamMappings())) {
												for (TFSTeamMapping mappedTeam : item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getTeamMappings()) {
													tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
												}
											}
										}
										KendisUtils.printLOG("### mapItemFromItemSyncMapper ",  almAccount.isDebug());
										oldAndNewTeamContainerMap = this.mapItemFromItemSyncMapper(item, parentItem, syncMappers,iterationPath,areaPath, tfsTeamMapping, almConfigs,sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));
										if(PropertyValidator.isValid(item.getParent()))
											parentIdToCheckForRemoveEmpty = item.getParent().getId();
										// This empty card removal will work only if bucket enabled for that session
										if(!PropertyValidator.isValid(item.getTeamContainers()) && PropertyValidator.isValid(item.getParent())) {
											Session session = item.getSessionBoards().get(0).getSession();
											String bucketItemTypeId = getBucketItemTypeForTfsItem(item, item.getSessionBoards().get(0).getSession()); 
											boolean isParentBucket = false;
											// Buckets are keyed by issue type id. The parent
											// counts as a bucket only when buckets are enabled and
											// its issue type is one of them. An item left with no
											// team under a bucket parent is detached and archived,
											// and the parent is pushed with that item in its
											// removed list.
											if( session.getBucketEnabled() != null && session.getBucketEnabled() && PropertyValidator.isValid(session.getBuckets()) && PropertyValidator.isValid(parentItem.getIssueType())) {
												if(session.getBuckets().containsKey(parentItem.getIssueType().getId()))
													isParentBucket = true;
											}
											if(bucketItemTypeId != null && isParentBucket) {
												item.setParent(null);
												item.setArchive(true);
												PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(parentItem, parentItem.getSessionBoards().get(0).getId(), "TFSWebHookItemUpdated", new ArrayList<Item>(), new ArrayList<Item>(), Arrays.asList(item), new ArrayList<ItemJiraDependency>(), new ArrayList<ItemJiraDependency>(),gsonExclusive,null));
											}
										}
										parentItem = itemRepository.save(parentItem);
									}
								}else {
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No fields retrieved from webhook revision.");
								}	 
							}
							
						}
						item.setWebHookActivityBy("Via Webhook");
						item.setSource(1);
						savedItem = itemRepository.save(item);
						KendisUtils.printLOG("### savedItem = itemRepository.save(item); ",  almAccount.isDebug());
						// Remove empty cards left under the old parent
						if(parentIdToCheckForRemoveEmpty != null) {
							// Only one parent id is checked: the last one assigned while
							// processing this item.
							pushEmptyCardsTC(Arrays.asList(parentIdToCheckForRemoveEmpty), cid, almAccount.getTenant());
						}
						WebhookActivityUtil.getInstance().logActivity("Item saved successfully");
						// Item link statuses are updated only when the item had a status before
						// this update. The account is chosen the same way as for child fetches.
						if (PropertyValidator.isValid(oldStatus)) {
							Session session = item.getSessionBoards().get(0).getSession();
							if(PropertyValidator.isValid(item.getFetchedBy())) {
								AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(),almAccount);
								updateItemLinksStatusBasedOnItemStatusTFS(item, oldStatus, session, oldAndNewTeamContainerMap,taggedAlmAccount);
							} else {
								almAccount.setIsTaggedUser(true);
								updateItemLinksStatusBasedOnItemStatusTFS(item, oldStatus, session, oldAndNewTeamContainerMap,almAccount);
							}
						}
						KendisUtils.printLOG("------------------------------------------- WEBHOOK Data PER Item Exec ENDED ---------------------- ",  almAccount.isDebug());
						
						
						// This is the final push for the item, carrying every change list gathered
						// in this pass. A null list means no change of that kind was recorded.
						PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(savedItem, savedItem.getSessionBoards().get(0).getId(), "TFSWebHookItemUpdated", newChildsAdded, existingChildsUpdated, existingChildsRemoved,newTFSDependencies,removedTFSDependencies,gsonExclusive,null));
						
					} else if(eventType.equals("workitem.created")) {
					}	
				}
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [LOOP_END] Completed processing " + itemProcessCount + " items");
			} else {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] almConfigs is not valid for main processing");
			}
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [TRY_BLOCK] Checking TFS item changed status");
			try {
				boolean isTfsItemChanged = true;
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION] Checking if TFS item changed: " + isTfsItemChanged);
				if (!isTfsItemChanged) {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] Item not changed, extracting mismatch log");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] WebhookActivityUtil.getInstance().extractMismatchLogForTfs()");
					WebhookActivityUtil.getInstance().extractMismatchLogForTfs();
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] WebhookActivityUtil.getInstance().saveTfsError()");
					WebhookActivityUtil.getInstance().saveTfsError(almAccount,itemRepository,webhookActivityRepository);
				} else {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] Item changed successfully");
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] WebhookActivityUtil.getInstance().reset()");
					WebhookActivityUtil.getInstance().reset();
				}
			} catch (Exception ex) {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [EXCEPTION] Error in TFS item changed check: " + ex.getMessage());
				logs.add("Error occurred while checking for webhook success: " + StringUtils.getTraceString(ex));
			}
		} catch (Exception e1) {
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [EXCEPTION] CRITICAL ERROR in updateTFSWebhookItem: " + e1.getMessage());
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [EXCEPTION_TRACE] " + StringUtils.getTraceString(e1));
			logs.add("FAILED to apply changes from TFS Webhook .... " + StringUtils.getTraceString(e1));
		} finally {
			executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [FINALLY_BLOCK] Cleanup operations");
			if(unMappedData.getId() != null) {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_TRUE] unMappedData.getId() is not null, deleting webhook data");
				try {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_CALL] tfsWebhookRepository.delete (finally block)");
					tfsWebhookRepository.delete(unMappedData.getId());
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [SUCCESS] Webhook data deleted successfully");
				} catch (Exception e2) {
					executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [EXCEPTION] Error deleting webhook data: " + e2.getMessage());
					LOGGER.error(StringUtils.getTraceString(e2));
				}
			} else {
				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] unMappedData.getId() is null, skipping deletion");
			}
		}
		executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] [METHOD_END] updateTFSWebhookItem completed");
		printLogs(unMappedData.getAlmAccountId(),executionLogs);
		printLogs(unMappedData.getAlmAccountId(),logs);

		// The RT and Risk updates run on plain new threads after the logs are printed. They run
		// outside this call's transaction, which is bound to the calling thread, and outside its
		// exception handling. They start even when the main processing failed, but not after the
		// early returns. Both threads get the same unMappedData object.
		new Thread(new Runnable(){

			@Override
			public void run() {
				List<String> rtLogs = new ArrayList<>();
				try {
					rtLogs.add("webhook now updating RT item");
					rtItemTfsSyncService.tfsWebhookItemReceived(unMappedData);
					rtLogs.add("complete webhook RT item update");
				} catch (Exception e) {
					rtLogs.add(StringUtils.getTraceString(e));
				}
				printLogs(unMappedData.getAlmAccountId(), rtLogs);
			}

			
		}).start();

		new Thread(new Runnable(){

			@Override
			public void run() {
				List<String> rsLogs = new ArrayList<>();
				try {
					rsLogs.add("webhook now updating Risk item");
					tfsRiskService.tfsWebhookItemReceived(unMappedData);
					rsLogs.add("complete webhook Risk item update");
				} catch (Exception e) {
					rsLogs.add(StringUtils.getTraceString(e));
				}
				printLogs(unMappedData.getAlmAccountId(), rsLogs);
			}

			
		}).start();
	}
}
