package com.bradevan.safe.service;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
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

/**
 * Applies TFS work item webhook events to items on the open boards of the account's non-archived
 * sessions, and pushes the resulting changes to clients of the company.
 */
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

	private static final Logger LOGGER_WH_HEALTH = LoggerFactory.getLogger("wh_health");

	// Applies a TFS work item webhook event to the matching items on the open session boards
	@Override
	public void updateTFSWebhookItem(TFSWebhookMappedData unMappedData) {

		List<String> logs = new ArrayList<>();

		List<String> executionLogs = new ArrayList<String>();

		// These start as "N/A" so health-log lines written before the payload is read still have a
		// value.
		String tfsId = "N/A";

		String tenant = "N/A";

		AlmAccount almAccount = null;

		try {

			List<SessionBoard> sessionIdsToCheckItemChanged = null;

			// The activity helper is reached through getInstance, so it is reset first; activity
			// recorded for an earlier webhook would otherwise show up in this one.
			WebhookActivityUtil.getInstance().reset();

			boolean issueLinkEventDeleted = false;
			boolean issueLinkEventCreated = false;
			boolean issueDeletedEvent = false;
			boolean issueUpdatedEvent = false;
			boolean issueCreatedEvent = false;

			almAccount = almAccountRepository.findById(unMappedData.getAlmAccountId());

			List<TFSAlmConfigurations> almConfigs = tfsAlmConfigurationsRepository
					.findConfigurationsByAlmAccount(almAccount);

			// With no configurations, the stored record is deleted here; the finally block deletes
			// it again later.
			if (!PropertyValidator.isValid(almConfigs)) {
				if (unMappedData.getId() != null) {
					tfsWebhookRepository.delete(unMappedData.getId());
					LOGGER.debug(
							"------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");
				}
			} else {
				LOGGER_WH_HEALTH.debug("[TFS:" + tfsId + "|TENANT:" + tenant + "] almConfigs is valid - first check");
			}

			if (!PropertyValidator.isValid(almConfigs)) {
				LOGGER.debug(
						"------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");

				WebhookActivityUtil.getInstance().logActivity("No Alm configurations found, skipping webhook update.");
				WebhookActivityUtil.getInstance().reset();
				printLogs(unMappedData.getAlmAccountId(), executionLogs);

			}

			// The ids are turned into ObjectId because the session query matches on the reference
			// id "tfsAlmConfigurations.$id"; plain strings would not match it.
			List<ObjectId> almConfigsIds = new ArrayList<ObjectId>();
			if (PropertyValidator.isValid(almConfigs)) {
				almConfigs.stream().forEach(confi -> almConfigsIds.add(new ObjectId(confi.getId())));
			}

			if ((almAccount != null) && (almAccount.getTenant() != null)) {
				tenant = almAccount.getTenant();
			}

			// With no account the method returns from inside the try. The finally block still
			// deletes the record, but the log printing after it and both background syncs below
			// are skipped for this event.
			if (!PropertyValidator.isValid(almAccount)) {
				tfsWebhookRepository.delete(unMappedData.getId());
				LOGGER.debug(
						"------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");
				WebhookActivityUtil.getInstance()
						.logActivity("Alm account not found from alm configs, skipping webhook update.");
				WebhookActivityUtil.getInstance().reset();
				printLogs(unMappedData.getAlmAccountId(), executionLogs);
				return;
			}
			Item savedItem = null;

			// Push payloads carry dates as epoch milliseconds, so a date 1500 ms after the epoch
			// becomes 1500, and incoming numbers are read back the same way. The same inclusion
			// strategy decides which fields are written or read.
			Gson gsonExclusive = new GsonBuilder()
					.addSerializationExclusionStrategy(new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(new PushInclusionStrategy())
					.registerTypeAdapter(Date.class,
							(JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(
									json.getAsJsonPrimitive().getAsLong()))
					.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, typeOfSrc,
							serializationContext) -> new JsonPrimitive(date.getTime()))
					.create();

			if (PropertyValidator.isValid(almConfigs)) {
				LOGGER_WH_HEALTH.debug("[TFS:" + tfsId + "|TENANT:" + tenant + "] almConfigs is valid - first check");

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK DATA PROCESSING ALM Account ---------------------- :: "
								+ unMappedData.getAlmAccountId(),
						almAccount.isDebug());

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data inside almconfigs  ----------------------",
						almAccount.isDebug());

				List<String> sessionIds = new ArrayList<>();

				// The query keeps only non-archived sessions that point at one of this account's
				// configurations. The projection limits which Session fields are filled, so any
				// other Session field used later in this method will be empty unless it is
				// included here.
				Query sessionQuery = new Query();
				sessionQuery.addCriteria(Criteria.where("tfsAlmConfigurations.$id").in(almConfigsIds));
				sessionQuery.addCriteria(Criteria.where("archive").in(new Object[] { false }));

				sessionQuery.fields().include("title");
				sessionQuery.fields().include("id");
				sessionQuery.fields().include("activeSessionBoard");
				sessionQuery.fields().include("startSprintWebhookEnabled");
				sessionQuery.fields().include("endSprintWebhookEnabled");
				sessionQuery.fields().include("startDateAction");
				sessionQuery.fields().include("bucketEnabled");
				sessionQuery.fields().include("buckets");
				sessionQuery.fields().include("tfsAlmConfigurations");
				sessionQuery.fields().include("excludeTfsStatuses");
				sessionQuery.fields().include("excludeTfsItemTypes");

				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("session")
						.find(sessionQuery.getQueryObject());

				List<Session> sessions = new ArrayList<Session>();
				int sessionCount = 0;
				while (dbCursorDomain.hasNext()) {
					DBObject sessionObject = dbCursorDomain.next();
					Session session = sessionFromDBObject(sessionObject);
					sessions.add(session);
				}

				KendisUtils.printLOG(
						"------------------------------------------- findByTfsAlmConfigurationsInAndArchiveOrderByCreatedOn completed  ----------------------",
						almAccount.isDebug());

				List<SessionBoard> sessionBoards = new ArrayList<>();
				List<String> sessionBoardIds = new ArrayList<>();

				HashMap<String, Session> sessionMapBySbId = new HashMap<String, Session>();

				HashMap<String, String> checkedSessionBoards = new HashMap<>();

				// Only sessions with an active board take part. sessionMapBySbId maps each board
				// id back to its session, so the session lookups below always find an entry.
				// checkedSessionBoards starts with every active board.
				if (PropertyValidator.isValid(sessions)) {
					for (Session session : sessions) {
						sessionIds.add(session.getId());
						if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
							checkedSessionBoards.put(session.getActiveSessionBoard(), session.getActiveSessionBoard());
							sessionBoardIds.add(session.getActiveSessionBoard());
							sessionMapBySbId.put(session.getActiveSessionBoard(), session);
							sessionBoards.add(new SessionBoard(session.getActiveSessionBoard()));
						}
					}
					sessionIdsToCheckItemChanged = sessionBoards;
				}

				KendisUtils.printLOG(
						"------------------------------------------- after session loop completed  ----------------------",
						almAccount.isDebug());

				// Boards whose state is final are dropped, and a null isFinal counts as open. The
				// remaining boards keep the order of the sessions, and an empty id list leaves
				// sessionBoards empty.
				if (PropertyValidator.isValid(sessionBoardIds)) {
					List<SessionBoard> sbs = sessionBoardRepository.findBoardsByIdIn(sessionBoardIds);

					KendisUtils.printLOG(
							"------------------------------------------- after sessionBoardRepository.findByIdIn  ----------------------",
							almAccount.isDebug());

					HashMap<String, SessionBoard> openSessionBoardsMap = new HashMap<>();

					if (PropertyValidator.isValid(sbs)) {
						for (SessionBoard sb : sbs) {
							Boolean isFinalState = sb.getState().getIsFinal();
							if (isFinalState == null) {
								isFinalState = false;
							}
							if (!isFinalState) {
								openSessionBoardsMap.put(sb.getId(), sb);
							}
						}
					}

					KendisUtils.printLOG(
							"------------------------------------------- after openSessionBoardsMap  ----------------------",
							almAccount.isDebug());

					ArrayList<SessionBoard> openSessionBoards = new ArrayList<SessionBoard>();

					for (SessionBoard sb : sessionBoards) {
						if (openSessionBoardsMap.containsKey(sb.getId())) {
							openSessionBoards.add(sb);
						}
					}

					sessionBoards = openSessionBoards;
				}

				KendisUtils.printLOG(
						"------------------------------------------- after openSessionBoardsMap  ----------------------",
						almAccount.isDebug());

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data SessionBoards Fetched ----------------------",
						almAccount.isDebug());

				List<Item> items = new ArrayList<>();

				// Statuses for all matched sessions go into one map, which conversion reads from
				// extraFields.
				List<Status> statuses = statusRepository.findBySessionIdIn(sessionIds);

				HashMap<String, Status> statusMap = getStatusesMap(statuses);
				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data Status Map Created ----------------------",
						almAccount.isDebug());

				Map<String, Object> extraFields = new HashMap();

				extraFields.put("statusMap", statusMap);

				String activityId = unMappedData.getActivityId();
				JSONObject tfsPayLoad = unMappedData.payload();
				// A payload without eventType leaves the string empty, so no event branch below
				// matches. A missing "resource" throws, and the outer catch ends processing.
				String eventType = "";
				if (tfsPayLoad.has("eventType")) {
					eventType = tfsPayLoad.getString("eventType");
				}
				JSONObject tfsItemObject = tfsPayLoad.getJSONObject("resource");

				String cid = companyRepository.findByTenant(almAccount.getTenant()).getId();

				// workItemId takes precedence over id when both are present.
				if (!tfsItemObject.isNull("workItemId")) {
					tfsId = tfsItemObject.getString("workItemId");
				} else if (!tfsItemObject.isNull("id")) {
					tfsId = tfsItemObject.getString("id");
				}

				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] in processing webhook");

				List<ItemSyncMapper> syncMappers = null;
				HashMap<String, TFSTeamMapping> tfsTeamMapping = null;

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data EVENT TYPE ---------------------- "
								+ eventType,
						almAccount.isDebug());
				HashMap<String, Boolean> itemFoundSessionBoard = new HashMap<String, Boolean>();

				// For updates, every board that already holds this work item as a user story is
				// marked as found and removed from checkedSessionBoards. Only boards still left
				// there make the creation path below run. Each item is treated as belonging to the
				// first board in its list.
				if (eventType.equals("workitem.updated")) {

					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards,
							almAccount.getTenant(), false);

					if (PropertyValidator.isValid(items)) {
						for (Item item : items) {
							if (PropertyValidator.isValid(item.getType())
									&& item.getType().equals(Item.USER_STORY)) {
								itemFoundSessionBoard.put(item.getSessionBoards().get(0).getId(), true);
								checkedSessionBoards.remove(item.getSessionBoards().get(0).getId());
							}
						}
					}

				}

				// The creation path runs for created events, and for updated events when at least
				// one open board does not yet hold the work item as a user story. Fields come from
				// revision.fields when a revision is present, because in update payloads the
				// top-level fields hold change records with oldValue and newValue rather than
				// plain values.
				if (eventType.equals("workitem.created")
						|| (eventType.equals("workitem.updated") && !(checkedSessionBoards.isEmpty()))) {

					JSONObject tfsFields = null;
					if (!tfsItemObject.isNull("revision")) {
						JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
						if (!tfsItemRevision.isNull("fields")) {
							tfsFields = tfsItemRevision.getJSONObject("fields");
						}
					} else if (!tfsItemObject.isNull("fields")) {
						tfsFields = tfsItemObject.getJSONObject("fields");
					}

					if (tfsFields != null) {

						Item newItem = null;

						// The sequence is nanoTime divided as an integer by 100000. For example,
						// 1234567890000 ns gives 12345678.0. nanoTime is not wall-clock time, so
						// these values are only comparable within one running JVM.
						Double sysSequence = new Double(System.nanoTime() / 100000);
						extraFields = new HashMap();
						extraFields.put("sequence", sysSequence);
						extraFields.put("statusMap", statusMap);
						extraFields.put("type", Item.USER_STORY);
						// check parent
						String parentId = null;

						// Each relation's target id is the last URL segment, so ".../workItems/42"
						// gives "42". A malformed relation is logged and skipped without stopping
						// the rest. Relations that are not a JSON array are ignored.
						if (!tfsItemObject.isNull("relations")) {
							Object relationsAddedObj = tfsItemObject.get("relations");
							if (relationsAddedObj instanceof JSONArray) {
                                JSONArray relationsAdded = (JSONArray) relationsAddedObj;
                                for (int i = 0; i < relationsAdded.length(); i++) {
                                    try {
                                        JSONObject newAddedObject = relationsAdded.getJSONObject(i);
                                        String rel = newAddedObject.getString("rel");
                                        String url = newAddedObject.getString("url");
                                        String newAddedTFSId = url.substring(url.lastIndexOf("/") + 1);
                                        if (rel.equals("System.LinkTypes.Hierarchy-Reverse")) {
                                            parentId = newAddedTFSId;
                                        }
                                    } catch (Exception e) {
                                        StringWriter sw = new StringWriter();
                                        PrintWriter pw = new PrintWriter(sw);
                                        e.printStackTrace(pw);
                                        String sStackTrace = sw.toString();
                                        logs.add(" ::  Exception ..  " + sStackTrace);
                                    }
                                }
                            }
						}

						// A work item with a hierarchy parent is never created in this path; only
						// parentless items are placed under buckets.
						if (parentId == null) {
							for (SessionBoard sessionBoard : sessionBoards) {

								Boolean isFoundInMap = itemFoundSessionBoard.get(sessionBoard.getId());

								if (isFoundInMap == null) {
									isFoundInMap = false;
								}

								if (!isFoundInMap) {

									Session session = sessionMapBySbId.get(sessionBoard.getId());

									extraFields.put("sessionId", session.getId());

									List<TFSProject> tfsProjects = tfsProjectRepository
											.findProjectBySessionId(session.getId());

									Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
									Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

									if (PropertyValidator.isValid(tfsProjects)) {
										for (TFSProject tfsProject : tfsProjects) {
											tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
											tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
										}
									}

									String iterationPathCh = (String) tfsFields.get("System.IterationPath");
									String areaPathCh = (String) tfsFields.get("System.AreaPath");

									newItem = getKendisItemFromTFSItem(tfsItemObject, tfsFields, extraFields,
											tfsProjectsMap, tfsProjectsMapByName);
									newItem.setTfsAreaPath(areaPathCh);
									newItem.setTfsIterationPath(iterationPathCh);
									boolean isValid = isItemValidToAddForSession(newItem, session);

									if (isValid) {

										// Items whose iteration path equals their project name are
										// not created. For example, path "Proj" with project
										// "Proj" is skipped, while "Proj\Sprint 1" goes on.
										if (PropertyValidator.isValid(newItem.getTfsProject())
												&& PropertyValidator.isValid(newItem.getTfsIterationPath())
												&& (!(newItem.getTfsIterationPath().equals(newItem.getTfsProject())))) {

											// A new item is created only under the bucket item
											// returned here. When no bucket item comes back,
											// nothing is stored for this board.
											Item bucketItem = handleBucketAssignmentOnParentRemoval(newItem, session,
													almAccount);
											if (PropertyValidator.isValid(bucketItem)) {

												tfsTeamMapping = new HashMap<>();
												TFSAlmConfigurations tfsAlmConfigurations = customRepository
														.findTeamMappingByConfigurationId(
																session.getTfsAlmConfigurations().getId());
												if (PropertyValidator.isValid(tfsAlmConfigurations)
														&& PropertyValidator
																.isValid(tfsAlmConfigurations.getTeamMappings())) {
													for (TFSTeamMapping mappedTeam : tfsAlmConfigurations
															.getTeamMappings()) {
														tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
													}
												}

												syncMappers = customRepositoryImpl
														.findItemSyncMapperBySessionBoard(sessionBoard, almAccount.getTenant());

												newItem.setTenant(almAccount.getTenant());
												newItem.setType(Item.USER_STORY);
												newItem.setParent(bucketItem);
												newItem.setSessionBoards(Arrays.asList(sessionBoard));
												newItem.setTeamContainers(new ArrayList<>());

												mapItemFromItemSyncMapper(newItem, bucketItem, syncMappers,
														iterationPathCh, areaPathCh, tfsTeamMapping, almConfigs, session);

												newItem.setCreatedOn(new Date());
												newItem.setSource(1);
												newItem.setWebHookActivityBy("Via Webhook");

												// Save item only if it has mapped team container
												if (PropertyValidator.isValid(newItem.getTeamContainers())) {
													// This is checked again right before saving because
													// the earlier lookup only counted user stories. An
													// unarchived item of any type with this tfsId on
													// this board makes the loop skip the board.
													List<String> itemsTfsIds = Arrays.asList(newItem.getTfsId());
													Query query2 = new Query();
													query2.fields().include("tfsId");
													query2.fields().include("sessionBoards");
													query2.addCriteria((new Criteria()).andOperator(
															new Criteria[] {
																	Criteria.where("tfsId").in(itemsTfsIds), Criteria
																			.where("archive")
																			.is(false),
																	Criteria
																			.where("sessionBoards.$id")
																			.in(Arrays.asList(
																					new ObjectId(
																							sessionBoard.getId()))) }));

													DBCursor dbCursorPrefix = mongoTemplate.getCollection("item")
															.find(query2.getQueryObject());
													if (dbCursorPrefix.size() > 0) {
														continue;
													} else {
														itemRepository.save(newItem);
														itemRepository.save(bucketItem);
														PushSender.sendMsg(cid,
																AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem,
																		bucketItem.getSessionBoards().get(0).getId(),
																		"TFSWebHookItemUpdated",
																		Arrays.asList(newItem), Arrays.asList(),
																		Arrays.asList(), Arrays.asList(), Arrays.asList(),
																		gsonExclusive, null));
													}
												}
											}
										}

									}
								}

							}

						}

					}

				}

				// The testing-webhook map is used once. It is cleared and the account saved before
				// the push, so only the first update event after it was set sends this message.
				// boardId is null when this work item is not in the map.
				if (eventType.equals("workitem.updated")) {

					if (PropertyValidator.isValid(almAccount.getTestingWebhookForTFS())) {
						Map<String, String> webhookMap = almAccount.getTestingWebhookForTFS();
						String boardId = webhookMap.get(tfsId);
						almAccount.setTestingWebhookForTFS(null);
						almAccountRepository.save(almAccount);
						String event = "TestingWebhookForTFS";
						JSONObject pushJson = new JSONObject();
						JSONObject pushItemJson = new JSONObject();
						JSONObject tfsFields = tfsItemObject.getJSONObject("fields");
						JSONObject title = tfsFields.getJSONObject("System.Title");
						pushItemJson.put("id", tfsId);
						pushItemJson.put("title", title);
						pushJson.put("isTFS", true);
						pushJson.put("boardId", boardId);
						pushJson.put("item", pushItemJson);
						pushJson.put("metaMap",
								"{\"event\":\"" + event + "\", \"boardId\":\"" + boardId + "\", \"isTFS\":" + true
										+ "}");
						String pushJsonString = pushJson.toString();
						PushSender.sendMsg(cid, pushJsonString);
					}

					// The items are looked up again after the creation path, so an item saved
					// there for this board can be picked up and also go through the update
					// handling below.
					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards,
							almAccount.getTenant(), false);
					KendisUtils.printLOG(
							"------------------------------------------- WEBHOOK Data Items Listed ---------------------- ",
							almAccount.isDebug());
				}
				if (eventType.equals("workitem.deleted")) {
					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards,
							almAccount.getTenant(), false);
				}

				List<Item> existingChildsUpdated = null;
				List<Item> existingChildsRemoved = null;
				List<Item> newChildsAdded = null;

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data Items PROCESSING For ---------------------- :: "
								+ cid,
						almAccount.isDebug());

				// "rev" is required; getString throws when it is missing, and the outer catch ends
				// processing of the whole event.
				String rev = tfsItemObject.getString("rev");

				if (PropertyValidator.isValid(items)) {
					WebhookActivityUtil.getInstance().logActivity("Found items to settle for work item update event.");
				} else {
					WebhookActivityUtil.getInstance()
							.addOneTfsCausedBy("No items found to settle for work item update event.");
				}

				// The names of the changed fields are passed to conversion as the set of fields
				// changed in this event.
				HashMap<String, String> fieldsChangesMap = new HashMap<>();

				if (tfsItemObject.keySet().contains("fields")) {
					JSONObject myTfsFields = tfsItemObject.getJSONObject("fields");
					for (Object key : myTfsFields.keySet()) {

						String keyStr = (String) key;

						fieldsChangesMap.put(keyStr, keyStr);
					}
				}

				// Ids archived during the loop are collected here and passed to deleteItems once
				// after the loop.
				int itemProcessCount = 0;
				List<String> deleted = new ArrayList();

				for (Item item : items) {

					itemProcessCount++;

					KendisUtils.printLOG(
							"------------------------------------------- WEBHOOK Data PER Item Exec ---------------------- ",
							almAccount.isDebug());

					KendisUtils.printLOG("#### Item Id :: " + item.getTfsId(), almAccount.isDebug());

					KendisUtils.printLOG("#### Item Project :: " + item.getTfsProject(), almAccount.isDebug());

					Status oldStatus = null;
					List<TFSProject> tfsProjects = null;

					List<ItemJiraDependency> newTFSDependencies = new ArrayList();
					List<ItemJiraDependency> removedTFSDependencies = new ArrayList();

					syncMappers = null;

					String parentIdToCheckForRemoveEmpty = null;

					// Deleting archives the item. A feature also archives its user stories in
					// bulk; any other item has its parent's story points set to the sum over the
					// parent's children.
					if (eventType.equals("workitem.deleted")) {
						
						WebhookActivityUtil.getInstance().logActivity("workitem.deleted event matched");
						item.setArchive(true);
						deleted.add(item.getId());
						item.setSource(1);
						item.setWebHookActivityBy("Via Webhook");

						if (Item.FEATURE.equalsIgnoreCase(item.getType())) {
							customRepository.setBulkArchiveUserStoriesByParent(item, true);
						} else {
							List<Item> childItems = itemRepository.findByParentId(item.getParent().getId());
							Double totalEstimate = 0d;
							for (Item childItem : childItems) {
								totalEstimate += childItem.getStoryPoints();
							}
							customRepository.updateItemStoryPoints(item.getParent().getId(), totalEstimate);
						}

						savedItem = itemRepository.save(item);

						WebhookActivityUtil.getInstance().logActivity("Item saved successfully");
						PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(savedItem,
								savedItem.getSessionBoards().get(0).getId(), "TFSWebHookItemDeleted",
								newChildsAdded, existingChildsUpdated, existingChildsRemoved, null, null, gsonExclusive,
								null));

					}

					if (eventType.equals("workitem.updated")) {
						
						KendisUtils.printLOG("### INSIDE  workitem.updated", almAccount.isDebug());

						WebhookActivityUtil.getInstance().logActivity("workitem.updated matched against event type.");

						// Only each change record's newValue is passed to the scorecard. Every
						// value under fields must be a JSON object, or the cast throws and the
						// outer catch ends the whole event.
						if (tfsItemObject.keySet().contains("fields")) {
							JSONObject myTfsFields = tfsItemObject.getJSONObject("fields");
							Map<String, Object> newValueFields = new HashMap<>();

							for (Object key : myTfsFields.keySet()) {

								String keyStr = (String) key;
								JSONObject value = (JSONObject) myTfsFields.get(keyStr);

								if (value.keySet().contains("newValue")
										&& value.get("newValue") != null) {
									newValueFields.put(keyStr, value.get("newValue"));

								}
							}

							scoreCardService.updateScorecardFieldsAccordingToMappedFields(
									item.getSessionBoards().get(0).getSession(), item, newValueFields);
						}

						oldStatus = item.getStatus();

						// The team mapping is rebuilt for each item from its own session's
						// configuration and keyed by Kendis team id.
						tfsTeamMapping = new HashMap<>();
						if (PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())
								&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
										.getTeamMappings())) {
							for (TFSTeamMapping mappedTeam : item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
									.getTeamMappings()) {
								tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
							}
						}

						KendisUtils.printLOG("### TFS MAPPINGS Listed", almAccount.isDebug());

						// In update payloads relations is an object with "added" and "removed"
						// arrays, unlike the array read in the creation path.
						if (!tfsItemObject.isNull("relations")) {

							syncMappers = customRepositoryImpl
									.findItemSyncMapperBySessionBoard(item.getSessionBoards().get(0), item.getSessionBoards().get(0).getTenant());

							tfsProjects = tfsProjectRepository
									.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());

							Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
							Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

							if (PropertyValidator.isValid(tfsProjects)) {
								for (TFSProject tfsProject : tfsProjects) {
									tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
									tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
								}
							}

							KendisUtils.printLOG("### TFS PROJECTS LISTED ", almAccount.isDebug());

							JSONObject relationsObject = tfsItemObject.getJSONObject("relations");

							// relation will only be added for item without parent
							if (!relationsObject.isNull("added") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {

								KendisUtils.printLOG("### relationsObject Added ", almAccount.isDebug());

								JSONArray relationsAdded = relationsObject.getJSONArray("added");
								Set<String> newAddedTfsIds = new HashSet<>();

								for (int i = 0; i < relationsAdded.length(); i++) {

									try {

										JSONObject newAddedObject = relationsAdded.getJSONObject(i);

										String rel = newAddedObject.getString("rel");
										String url = newAddedObject.getString("url");
										String newAddedTFSId = url.substring(url.lastIndexOf("/") + 1);

										if (item.getTfsLinkTypes().indexOf(rel) > -1) {
											newAddedTfsIds.add(newAddedTFSId);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string

										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}
								if (PropertyValidator.isValid(newAddedTfsIds)) {

									KendisUtils.printLOG("### newAddedTfsIds ", almAccount.isDebug());

									List<Item> existingChildItems = itemRepository
											.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(newAddedTfsIds,
													item.getSessionBoards(), almAccount.getTenant(), false);

									Set<String> existingItemIds = new HashSet<>();
									if (PropertyValidator.isValid(existingChildItems)) {

										Session session = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());

										for (Item it : existingChildItems) {

											Item bucketItem = handleBucketAssignmentOnParentRemoval(it, session, almAccount);

											it.setParent(item);

											mapItemFromItemSyncMapper(it, item, syncMappers, it.getTfsIterationPath(), it.getTfsAreaPath(),
													tfsTeamMapping, almConfigs, sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));

											existingItemIds.add(it.getTfsId());

											it.setSource(1);
											it.setWebHookActivityBy("Via Webhook");
											if (bucketItem != null) {
												PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem,
														bucketItem.getSessionBoards().get(0).getId(),
														"TFSWebHookItemUpdated", new ArrayList<Item>(),
														new ArrayList<Item>(), Arrays.asList(it), new ArrayList<>(),
														new ArrayList<>(), gsonExclusive, null));
											}

										}
										newChildsAdded = itemRepository.save(existingChildItems);

										KendisUtils.printLOG("### existingChildItems saved ", almAccount.isDebug());

									}

									// The missing ids are the added ids minus those already found.
									// They are joined for one TFS request; for example {"12","15"}
									// becomes "12,15".
									Set<String> missingItemIds = Sets.difference(newAddedTfsIds, existingItemIds);

									List<Item> missingItems = new ArrayList<>();
									Set<String> uniqeTFSIds = new HashSet<String>();

									if (PropertyValidator.isValid(missingItemIds)) {

										try {

											// pull data from tfs for missing items
											String idsChildStr = String.join(",", missingItemIds);

											KendisUtils.printLOG("### fetching missing childs", almAccount.isDebug());

											String childItemsStr = "";
											if (PropertyValidator.isValid(item.getFetchedBy())) {
												AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
												// Items that record who fetched them are read
												// through that user's tagged account. Otherwise the
												// webhook's own account is marked as tagged and
												// used.
												childItemsStr = tfsUtils.getItems("1", idsChildStr,
														taggedAlmAccount);
											} else {
												almAccount.setIsTaggedUser(true);
												childItemsStr = tfsUtils.getItems("1", idsChildStr,
														almAccount);
											}

											JSONObject dataObjects = new JSONObject(childItemsStr);
											String count = dataObjects.getString("count");
											JSONArray itemsArray = dataObjects.getJSONArray("value");

											Double sysSequence = new Double(System.nanoTime() / 100000);
											extraFields = new HashMap();
											extraFields.put("sequence", sysSequence);
											extraFields.put("statusMap", statusMap);
											extraFields.put("type", Item.USER_STORY);
											extraFields.put("sessionId", item.getSessionBoards().get(0).getSession().getId());

											for (int i = 0; i < itemsArray.length(); i++) {
												try {
													JSONObject itemObject = itemsArray.getJSONObject(i);

													JSONObject tfsFields = itemObject.getJSONObject("fields");
													String iterationPath = (String) tfsFields.get("System.IterationPath");
													String areaPath = (String) tfsFields.get("System.AreaPath");

													Item missingItem = getKendisItemFromTFSItem(itemObject, tfsFields,
															extraFields, tfsProjectsMap, tfsProjectsMapByName);

													Session currentSession = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
													boolean isValid = isItemValidToAddForSession(missingItem, currentSession);

													if (isValid) {

														// When the session uses a team field, the area path
														// comes from that field rather than System.AreaPath.
														if (item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
															areaPath = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
															missingItem.setTfsAreaPath(areaPath);
														}

														missingItem.setTenant(almAccount.getTenant());
														missingItem.setType(Item.USER_STORY);
														missingItem.setTfsFilter(item.getTfsFilter());
														missingItem.setParent(item);
														missingItem.setSessionBoards(item.getSessionBoards());
														if (!PropertyValidator.isValid(item.getTeamContainers())) {
															item.setTeamContainers(new ArrayList<TeamContainer>());
														}
														missingItem.setTeamContainers(new ArrayList<TeamContainer>());

														mapItemFromItemSyncMapper(missingItem, item, syncMappers, iterationPath, areaPath,
																tfsTeamMapping, almConfigs, sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));

														missingItem.setCreatedOn(new Date());
														missingItem.setSource(1);
														missingItem.setWebHookActivityBy("Via Webhook");

														// A work item returned more than once in the
														// response is added only once.
														if (!uniqeTFSIds.contains(missingItem.getTfsId())) {
															uniqeTFSIds.add(missingItem.getTfsId());
															missingItems.add(missingItem);
														}

													}
												} catch (JSONException e1) {
													StringWriter sw = new StringWriter();
													PrintWriter pw = new PrintWriter(sw);
													e1.printStackTrace(pw);
													String sStackTrace = sw.toString(); // stack trace as a string
													logs.add(" :: JSON Exception ..  " + sStackTrace);
												}
											}
										} catch (Exception e) {
											StringWriter sw = new StringWriter();
											PrintWriter pw = new PrintWriter(sw);
											e.printStackTrace(pw);
											String sStackTrace = sw.toString(); // stack trace as a string
											logs.add(" :: Exception while conversiion ..  " + sStackTrace);
										}

										if (PropertyValidator.isValid(missingItems)) {

											List<String> missingItemsTfsIds = missingItems.stream()
													.map(_item -> _item.getTfsId()).collect(Collectors.toList());

											// This re-check on the board drops any fetched item
											// that already exists there unarchived, so a work item
											// is not stored twice on one board.
											Query query2 = new Query();
											query2.fields().include("tfsId");
											query2.fields().include("sessionBoards");
											query2.addCriteria((new Criteria()).andOperator(new Criteria[] {
													Criteria.where("tfsId")
															.in(missingItemsTfsIds),
													Criteria.where("archive").is(false),
													Criteria.where("sessionBoards.$id")
															.in(Arrays.asList(new ObjectId(
																	item.getSessionBoards().get(0).getId()))) }));
											DBCursor dbCursorPrefix = mongoTemplate.getCollection("item")
													.find(query2.getQueryObject());

											if (dbCursorPrefix.size() > 0) {
												while (dbCursorPrefix.hasNext()) {
													DBObject itemObj = dbCursorPrefix.next();
													if (itemObj.containsField("tfsId")) {
														String _tfsId = (String) itemObj.get("tfsId");
														missingItems.removeIf(it -> {
															if (it.getTfsId().equals(_tfsId))
																return true;
															return false;
														});
													}
												}
											}

											if (PropertyValidator.isValid(missingItems)) {

												newChildsAdded = itemRepository.save(missingItems);

												KendisUtils.printLOG("### missing items saved ", almAccount.isDebug());

											}

										}
									}
								} else {
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No new TFS ID found from webhook.");
								}

							}

							// This block only runs for items with no parent. Removed children
							// whose parent is this item are moved to a bucket, or archived when no
							// bucket or no mapped team container results. Removed ids that are not
							// children of this item are collected in parentChangeTfsIds, and those
							// items have their parent cleared instead.
							if (!relationsObject.isNull("removed") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {

								KendisUtils.printLOG("### inside relationsObject removed", almAccount.isDebug());

								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
								Set<String> removedTfsIds = new HashSet<>();
								for (int i = 0; i < relationsRemoved.length(); i++) {
									try {
										JSONObject removedObject = relationsRemoved.getJSONObject(i);
										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring(url.lastIndexOf("/") + 1);
										if (item.getTfsLinkTypes().indexOf(rel) > -1) {
											removedTfsIds.add(removedTFSId);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}

								if (PropertyValidator.isValid(removedTfsIds)) {

									ArrayList<String> parentChangeTfsIds = new ArrayList<String>(removedTfsIds);

									List<Item> existingChildItemsToBeRemoved = itemRepository
											.findByTfsIdInAndSessionBoardsInAndParentAndTenantAndArchive(removedTfsIds,
													item.getSessionBoards(), item, almAccount.getTenant(), false);

									if (PropertyValidator.isValid(existingChildItemsToBeRemoved)) {

										for (Item childItem : existingChildItemsToBeRemoved) {

											Session session = sessionMapBySbId
													.get(item.getSessionBoards().get(0).getId());

											if (Boolean.TRUE.equals(session.getRemoveEmptyItems())) {
												// Only one parent id is kept, so when several
												// children are removed the empty-card check after
												// the save covers just the last one recorded.
												parentIdToCheckForRemoveEmpty = childItem.getParent().getId();
											}

											parentChangeTfsIds.remove(childItem.getTfsId());

											Item bucketItem = handleBucketAssignmentOnParentRemoval(childItem, session,
													almAccount);
											if (bucketItem != null) {

												childItem.setTeamContainers(new ArrayList<TeamContainer>());
												mapItemFromItemSyncMapper(childItem, bucketItem, syncMappers,
														childItem.getTfsIterationPath(), childItem.getTfsAreaPath(),
														tfsTeamMapping, almConfigs, session);

												// Move child to the bucket only if it has mapped team container, otherwise archive it
												if (PropertyValidator.isValid(childItem.getTeamContainers())) {
													childItem.setParent(bucketItem);
													itemRepository.save(bucketItem);
													ArrayList<Item> _childrenAdded = new ArrayList<Item>();
													_childrenAdded.add(childItem);
													PushSender.sendMsg(cid,
															AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem,
																	bucketItem.getSessionBoards().get(0).getId(),
																	"TFSWebHookItemUpdated", _childrenAdded,
																	new ArrayList<Item>(), new ArrayList<Item>(),
																	new ArrayList<>(), new ArrayList<>(),
																	gsonExclusive, null));
												} else {
													childItem.setArchive(Boolean.TRUE);
													deleted.add(childItem.getId());
													childItem.setSource(1);
													childItem.setWebHookActivityBy("Via Webhook");
												}

											} else {
												childItem.setArchive(Boolean.TRUE);
												deleted.add(childItem.getId());
												childItem.setSource(1);
												childItem.setWebHookActivityBy("Via Webhook");
											}
										}
										existingChildsRemoved = itemRepository.save(existingChildItemsToBeRemoved);

										KendisUtils.printLOG("### existingChildsRemoved ", almAccount.isDebug());

									} else {
										WebhookActivityUtil.getInstance()
												.addOneTfsCausedBy("No existing items found to be removed.");
									}

									// handle parent change
									if (PropertyValidator.isValid(parentChangeTfsIds)) {
										Set<String> set = new HashSet<String>(parentChangeTfsIds);

										List<Item> parentRemovedItems = itemRepository
												.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(set,
														item.getSessionBoards(), almAccount.getTenant(), false);

										if (PropertyValidator.isValid(parentRemovedItems)) {

											Session session = sessionMapBySbId
													.get(item.getSessionBoards().get(0).getId());

											for (Item parentRemovedItem : parentRemovedItems) {

												if (Boolean.TRUE.equals(session.getRemoveEmptyItems())) {
													parentIdToCheckForRemoveEmpty = parentRemovedItem.getParent()
															.getId();
												}

												parentRemovedItem.setParent(null);
											}
											itemRepository.save(parentRemovedItems);
										}

										existingChildsRemoved = parentRemovedItems;

										KendisUtils.printLOG("### existingChildsRemoved parentChangeTfsIds",
												almAccount.isDebug());
									}

								} else {
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS ID to remove found from webhook.");
								}

							}

							// remove feature parent
							if (!relationsObject.isNull("removed") && (item.getType().equals(Item.FEATURE))
									&& PropertyValidator.isValid(item.getTfsFieldByKey())
									&& item.getTfsFieldByKey().containsKey("ParentId")) {

								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");

								for (int i = 0; i < relationsRemoved.length(); i++) {

									try {

										JSONObject removedObject = relationsRemoved.getJSONObject(i);

										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring(url.lastIndexOf("/") + 1);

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

							// add feature parent
							if (!relationsObject.isNull("added")
									&& (item.getType().equals(Item.FEATURE))) {

								JSONArray relationsAdded = relationsObject.getJSONArray("added");

								for (int i = 0; i < relationsAdded.length(); i++) {

									try {

										JSONObject addedObject = relationsAdded.getJSONObject(i);

										String rel = addedObject.getString("rel");
										String url = addedObject.getString("url");
										String addedTFSId = url.substring(url.lastIndexOf("/") + 1);

										if (rel.equals("System.LinkTypes.Hierarchy-Reverse")) {

											if (item.getTfsFieldByKey() == null) {

												item.setTfsFieldByKey(new HashMap<>());
											}

											item.getTfsFieldByKey().put("ParentId", addedTFSId);

											String idsChildStr = addedTFSId;

											String childItemsStr = null;
											if (PropertyValidator.isValid(item.getFetchedBy())) {
												AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
												childItemsStr = tfsUtils.getItems("1", idsChildStr, taggedAlmAccount);
											} else {
												almAccount.setIsTaggedUser(true);
												childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
											}

											JSONObject _dataObjects = new JSONObject(childItemsStr);
											String count = _dataObjects.getString("count");

											JSONArray _itemsArray = _dataObjects.getJSONArray("value");

											for (int j = 0; j < _itemsArray.length(); j++) {

												JSONObject itemObject = _itemsArray.getJSONObject(j);
												JSONObject tfsFields = itemObject.getJSONObject("fields");
												String title = (String) tfsFields.get("System.Title");
												String workItemType = (String) tfsFields.get("System.WorkItemType");
												String _url = null;
												if (!itemObject.isNull("_links")) {
													JSONObject links = itemObject.getJSONObject("_links");
													JSONObject linkHTML = links.getJSONObject("html");
													_url = linkHTML.getString("href");
												}

												item.getTfsFieldByKey().put("ParentTitle", title);
												item.getTfsFieldByKey().put("ParentURL", _url);

												TFSProject tfsProject = tfsProjectsMap.get(item.getTfsProjectId());

												if (PropertyValidator.isValid(tfsProject)) {
													String itemTypeIconUrl = (String) tfsProject.getIconByItemType()
															.get(workItemType);
													item.getTfsFieldByKey().put("ParentIcon", itemTypeIconUrl);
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

							// add jira dependency
							if (!(relationsObject.isNull("added"))
									&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes())) {

								KendisUtils.printLOG("### !relationsObject.isNull(\"added\")", almAccount.isDebug());

								JSONArray relationsAdded = relationsObject.getJSONArray("added");

								Set<String> newAddedTfsIds = new HashSet<>();

								WebhookActivityUtil.getInstance().putInConditionChecker(
										"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1", false);

								for (int i = 0; i < relationsAdded.length(); i++) {

									try {

										JSONObject newAddedObject = relationsAdded.getJSONObject(i);

										String rel = newAddedObject.getString("rel");
										String relURL = newAddedObject.getString("url");
										String newAddedTFSId = relURL.substring(relURL.lastIndexOf("/") + 1);

										KendisUtils.printLOG("### newAddedTFSId :: " + newAddedTFSId, almAccount.isDebug());

										if (item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1) {

											WebhookActivityUtil.getInstance().putInConditionChecker(
													"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1", true);

											newAddedTfsIds.add(newAddedTFSId);

											ItemJiraDependency tfsDependency = new ItemJiraDependency();
											if (PropertyValidator.isValid(item.getSessionBoards())) {
												tfsDependency.setSessionBoardId(item.getSessionBoards().get(0).getId());
											}
											tfsDependency.setIsTFS(true);
											tfsDependency.setSourceItemId(item.getId());

											Item targetItem = itemRepository
													.findTFSIdBySessionBoardsIdInAndTfsIdAndTenantAndArchive(
															item.getSessionBoards().get(0).getId(), newAddedTFSId,
															almAccount.getTenant(), false);

											if (PropertyValidator.isValid(targetItem)) {
												tfsDependency.setTargetItemId(targetItem.getId());
											}

											// This turns the API URL into the web edit URL; for
											// example ".../_apis/wit/workItems/42" becomes
											// ".../_workitems/edit/42".
											String targetItemURL = relURL.replace("_apis/wit/workItems",
													"_workitems/edit");

											String sourceItemStatus = null;
											if (PropertyValidator.isValid(item.getStatus())) {
												sourceItemStatus = item.getStatus().getTitle();
											}
											TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(), item.getTitle(),
													sourceItemStatus, item.getTfsURL(), item.getTfsApiURL());
											TFSIssue tfsTargetIssue = new TFSIssue(newAddedTFSId, null, null,
													targetItemURL, relURL);

											tfsDependency.setSourceTFSItem(tfsSourceIssue);
											tfsDependency.setTargetTFSItem(tfsTargetIssue);

											tfsDependency.setTenant(almAccount.getTenant());

											tfsDependency.setTfsLinkType(rel);

											if (!PropertyValidator.isValid(item.getJiraDependencies())) {
												item.setJiraDependencies(new ArrayList<>());
											}

											boolean isDependencyAlreadyCreated = false;

											if (PropertyValidator.isValid(item.getJiraDependencies())) {

												for (ItemJiraDependency existingDependency : item.getJiraDependencies()) {
													if (PropertyValidator.isValid(existingDependency)
															&& PropertyValidator
																	.isValid(tfsDependency.getSourceItemId())
															&& PropertyValidator
																	.isValid(tfsDependency.getTargetItemId())
															&& PropertyValidator.isValid(tfsDependency.getTfsLinkType())
															&& tfsDependency.getSourceItemId()
																	.equals(existingDependency.getSourceItemId())
															&& tfsDependency.getTargetItemId()
																	.equals(existingDependency.getTargetItemId())
															&& tfsDependency.getTfsLinkType()
																	.equals(existingDependency.getTfsLinkType())) {
														isDependencyAlreadyCreated = true;
													}
												}

											}

											if (!isDependencyAlreadyCreated) {
												tfsDependency.setRaisedOn(new Date());
												tfsDependency = itemJiraDependencyRepository.save(tfsDependency);
												item.getJiraDependencies().add(tfsDependency);
												newTFSDependencies.add(tfsDependency);
											}

											KendisUtils.printLOG("### (!relationsObject.isNull Ended", almAccount.isDebug());

										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}

								// Both branches reset the flag to false so that the next item
								// starts unmatched. Only the no-match branch records the hint
								// about valid link types.
								if (WebhookActivityUtil.getInstance().getConditionCheckerValue(
										"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1")) {
									WebhookActivityUtil.getInstance().putInConditionChecker(
											"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1",
											false);
								} else {
									WebhookActivityUtil.getInstance().putInConditionChecker(
											"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1",
											false);
									WebhookActivityUtil.getInstance().addOneTfsCausedBy(
											"Invalid link types received from webhook, please enter valid link types.");
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("Available link types are: "
											+ item.getSessionBoards().get(0).getSession().getJiraLinkTypes());
								}

							}

							// remove relationship of tfs item
							if (!(relationsObject.isNull("removed"))
									&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes())) {

								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
								Map<String, String> removedTfsIdsMapWithRelation = new HashMap<>();
								for (int i = 0; i < relationsRemoved.length(); i++) {
									try {
										JSONObject removedObject = relationsRemoved.getJSONObject(i);
										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring(url.lastIndexOf("/") + 1);

										if (item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1) {
											removedTfsIdsMapWithRelation.put(removedTFSId, rel);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}

								List<String> jiraDependencyIdsList = new ArrayList<>();

								if (PropertyValidator.isValid(removedTfsIdsMapWithRelation)) {

									List<ItemJiraDependency> itemJiraDependenciesToBeDeleted = new ArrayList<>();

									if (PropertyValidator.isValid(item.getJiraDependencies())) {

										List<ItemJiraDependency> jiraDepToBeRemoved = new ArrayList<>();

										for (ItemJiraDependency jiraDep : item.getJiraDependencies()) {
											if (PropertyValidator.isValid(jiraDep) && removedTfsIdsMapWithRelation
													.containsKey(jiraDep.getTargetTFSItem().getTfsId())
													&& removedTfsIdsMapWithRelation
															.get(jiraDep.getTargetTFSItem().getTfsId())
															.equals(jiraDep.getTfsLinkType())) {
												jiraDepToBeRemoved.add(jiraDep);

												if (PropertyValidator.isValid(jiraDep.getJiraDependencyId())) {
													jiraDependencyIdsList.add(jiraDep.getJiraDependencyId());
												}
											}
										}

										if (PropertyValidator.isValid(jiraDepToBeRemoved)) {
											item.getJiraDependencies().removeAll(jiraDepToBeRemoved);
											itemJiraDependenciesToBeDeleted.addAll(jiraDepToBeRemoved);
										}
									}

									if (PropertyValidator.isValid(itemJiraDependenciesToBeDeleted)) {
										try {

											List<String> depIdsToDelete = new ArrayList<String>();
											for (ItemJiraDependency dep : itemJiraDependenciesToBeDeleted) {
												depIdsToDelete.add(dep.getId());
											}
											itemJiraDependencyRepository.deleteByIdInAndTenant(depIdsToDelete,
													almAccount.getTenant());
										} catch (Exception e1) {
										}
										removedTFSDependencies.addAll(itemJiraDependenciesToBeDeleted);
										LOGGER.debug("TFS Dependencies removed...::::::::::::::::::::::::::");

										if (PropertyValidator.isValid(jiraDependencyIdsList)) {
											List<ItemLink> itemLinks = itemLinkRepository
													.findByAlmLinkIdIn(jiraDependencyIdsList);

											if (PropertyValidator.isValid(itemLinks)) {
												for (ItemLink link : itemLinks) {
													if (PropertyValidator.isValid(link.getAlmLinkId())) {
														link.setAlmLinkId(null);
													}
												}
												itemLinkRepository.save(itemLinks);
											}
										}

										KendisUtils.printLOG(
												"TFS Dependencies removed...::::::::::::::::::::::::::",
												almAccount.isDebug());
									} else {
										WebhookActivityUtil.getInstance()
												.addOneTfsCausedBy("No Jira dependencies found to be to removed.");
									}

								} else {
									WebhookActivityUtil.getInstance()
											.addOneTfsCausedBy("No TFS ID with relations found to remove.");
								}

							}
						}

						HashMap<String, TeamContainer> oldAndNewTeamContainerMap = null;

						KendisUtils.printLOG("### ready for updated ", almAccount.isDebug());

						if (!tfsItemObject.isNull("fields")) {

							WebhookActivityUtil.getInstance().logActivity("Retrieving fields for item update.");

							JSONObject tfsResourceFields = tfsItemObject.getJSONObject("fields");

							if (!tfsItemObject.isNull("revision")) {

								WebhookActivityUtil.getInstance().logActivity("Retrieving revision to use values from to update item values.");

								JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
								if (!tfsItemRevision.isNull("fields")) {

									WebhookActivityUtil.getInstance().logActivity("Retrieving fields from webhook revision.");

									KendisUtils.printLOG("### inside fields to update", almAccount.isDebug());

									JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");

									Double sysSequence = new Double(System.nanoTime() / 100000);
									extraFields.put("sequence", sysSequence);

									extraFields.put("type", item.getType());
									extraFields.put("sessionId", item.getSessionBoards().get(0).getSession().getId());

									Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
									Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

									String oldItemTitle = null;
									String oldItemStatus = null;

									if (!PropertyValidator.isValid(tfsProjects)) {
										tfsProjects = tfsProjectRepository
												.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());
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

									oldItemTitle = item.getTitle();

									if (PropertyValidator.isValid(item.getStatus())) {
										oldItemStatus = item.getStatus().getTitle();
									}

									// Conversion returns the item object that all later steps use,
									// rather than changing the earlier reference in place.
									item = getKendisItemFromTFSItem(item, tfsItemRevision, tfsFields, extraFields,
											tfsProjectsMap, tfsProjectsMapByName, fieldsChangesMap);

									KendisUtils.printLOG("### tfs item converted", almAccount.isDebug());

									// When the session uses a team field, the area path is taken
									// from that field instead of System.AreaPath.
									if (item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
										String areaPath = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
										item.setTfsAreaPath(areaPath);
									}

									// The title and status captured before conversion decide
									// whether the source snapshot on dependencies needs
									// refreshing. Other field changes leave those snapshots as
									// they are.
									if (PropertyValidator.isValid(item.getTfsId())
											&& ((!(item.getTitle().equalsIgnoreCase(oldItemTitle)))
													|| (PropertyValidator.isValid(item.getStatus())
															&& !(item.getStatus().getTitle()
																	.equalsIgnoreCase(oldItemStatus))))) {

										List<ItemJiraDependency> dependencyToUpdate = itemJiraDependencyRepository
												.findBySourceTFSItemTfsIdAndTenant(item.getTfsId(),
														almAccount.getTenant());

										for (ItemJiraDependency dependency : dependencyToUpdate) {
											dependency.getSourceTFSItem().setTitle(item.getTitle());
											if (PropertyValidator.isValid(item.getStatus())) {
												dependency.getSourceTFSItem().setStatus(item.getStatus().getTitle());
											}
										}

										itemJiraDependencyRepository.save(dependencyToUpdate);
									}

									if (item.getSessionBoards().get(0).getSession().getwsjfAlmEnabled()
											&& (tfsFields.has(item.getSessionBoards().get(0).getSession().getwsjfAlmFieldKey()))) {
										item.setAlmScoreField(new Double(
												(int) tfsFields.get(item.getSessionBoards().get(0).getSession().getwsjfAlmFieldKey())));
									}

								}
							}

							// After conversion, an item that no longer passes the session's
							// filters is archived only when it has a parent. The continue skips
							// the normal save, the item-link status update and the update push for
							// that item.
							Session currentSession = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
							boolean isValid = isItemValidToAddForSession(item, currentSession);

							if (!isValid && PropertyValidator.isValid(item.getParent())) {

								item.setArchive(true);
								deleted.add(item.getId());
								savedItem = itemRepository.save(item);

								PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(item,
										item.getSessionBoards().get(0).getId(), "TFSWebHookItemDeleted",
										Arrays.asList(), Arrays.asList(), Arrays.asList(), null, null, gsonExclusive,
										null));

								continue;
							}

							Session session = null;

							// A change to iteration or area path on an item with a parent
							// re-applies the sync mappers, which may change its team containers.
							// If it ends with no team container and its parent's issue type is one
							// of the session's buckets, the item is detached and archived.
							if (PropertyValidator.isValid(item.getParent()) && ((!tfsResourceFields.isNull("System.IterationPath"))
									|| (!tfsResourceFields.isNull("System.AreaPath")))) {

								JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
								if (!tfsItemRevision.isNull("fields")) {

									JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");

									String areaPathCh = (String) tfsFields.get("System.AreaPath");

									if (item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
										areaPathCh = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
										item.setTfsAreaPath(areaPathCh);
									}

									String iterationPathCh = (String) tfsFields.get("System.IterationPath");
									if (!PropertyValidator.isValid(syncMappers)) {
										syncMappers = customRepositoryImpl
												.findItemSyncMapperBySessionBoard(item.getSessionBoards().get(0), item.getSessionBoards().get(0).getTenant());
									}
									if (PropertyValidator.isValid(syncMappers)) {

										Item parentItem = itemRepository.findById(item.getParent().getId());

										if (!PropertyValidator.isValid(tfsTeamMapping)) {
											tfsTeamMapping = new HashMap<>();
											if (PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())
													&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession()
															.getTfsAlmConfigurations().getTeamMappings())) {
												for (TFSTeamMapping mappedTeam : item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
														.getTeamMappings()) {
													tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
												}
											}
										}

										KendisUtils.printLOG("### mapItemFromItemSyncMapper ", almAccount.isDebug());

										oldAndNewTeamContainerMap = mapItemFromItemSyncMapper(item, parentItem,
												syncMappers, iterationPathCh, areaPathCh, tfsTeamMapping, almConfigs, sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));

										session = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());

										if (PropertyValidator.isValid(item.getParent())
												&& Boolean.TRUE.equals(session.getRemoveEmptyItems())) {
											parentIdToCheckForRemoveEmpty = item.getParent().getId();
										}

										if (!PropertyValidator.isValid(item.getTeamContainers()) && PropertyValidator.isValid(item.getParent())) {

											String bucketItemTypeId = getBucketItemTypeForTfsItem(item, session);
											boolean isParentBucket = false;

											// The parent counts as a bucket only when buckets are
											// enabled, a bucket map exists, and the parent's issue
											// type id is a key in that map. A null bucketEnabled
											// counts as disabled.
											if ((session.getBucketEnabled() != null) && session.getBucketEnabled()
													&& PropertyValidator.isValid(session.getBuckets())
													&& PropertyValidator.isValid(parentItem.getIssueType()) && session
															.getBuckets().containsKey(parentItem.getIssueType().getId())) {
												isParentBucket = true;
											}

											if (bucketItemTypeId != null && isParentBucket) {

												item.setParent(null);
												item.setArchive(true);
												deleted.add(item.getId());

												PushSender.sendMsg(cid,
														AlmErrorUtils.buildAlmPushJsonForTFS(parentItem,
																parentItem.getSessionBoards().get(0).getId(),
																"TFSWebHookItemUpdated", new ArrayList<Item>(),
																new ArrayList<Item>(), Arrays.asList(item),
																new ArrayList<>(), new ArrayList<>(),
																gsonExclusive, null));
											}
										}
										// The parent is saved whenever sync mappers were found,
										// whether or not the item was detached from it.
										parentItem = itemRepository.save(parentItem);
									}
								} else {

									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No fields retrieved from webhook revision.");
								}
							}
						}

						item.setWebHookActivityBy("Via Webhook");
						item.setSource(1);
						savedItem = itemRepository.save(item);

						KendisUtils.printLOG("### savedItem = itemRepository.save(item); ", almAccount.isDebug());

						// This runs after the item is saved, so the empty-card check for the old
						// parent sees the child's new state.
						if (parentIdToCheckForRemoveEmpty != null) {
							pushEmptyCardsTC(Arrays.asList(parentIdToCheckForRemoveEmpty), cid, almAccount.getTenant(), null);
						}

						WebhookActivityUtil.getInstance().logActivity("Item saved successfully");

						// Item-link statuses are updated only when the item had a status before
						// this event.
						if (PropertyValidator.isValid(oldStatus)) {

							Session session = item.getSessionBoards().get(0).getSession();
							if (PropertyValidator.isValid(item.getFetchedBy())) {
								AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
								updateItemLinksStatusBasedOnItemStatusTFS(item, oldStatus, session, oldAndNewTeamContainerMap, taggedAlmAccount);
							} else {
								almAccount.setIsTaggedUser(true);
								updateItemLinksStatusBasedOnItemStatusTFS(item, oldStatus, session, oldAndNewTeamContainerMap, almAccount);
							}

						}

						KendisUtils.printLOG(
								"------------------------------------------- WEBHOOK Data PER Item Exec ENDED ---------------------- ",
								almAccount.isDebug());

						// newChildsAdded, existingChildsUpdated and existingChildsRemoved are
						// declared before the item loop and are not cleared for each item, so this
						// push carries whatever they last held.
						PushSender.sendMsg(cid,
								AlmErrorUtils.buildAlmPushJsonForTFS(savedItem,
										savedItem.getSessionBoards().get(0).getId(),
										"TFSWebHookItemUpdated", newChildsAdded, existingChildsUpdated,
										existingChildsRemoved, newTFSDependencies, removedTFSDependencies,
										gsonExclusive, null));
						continue;
					}

					if (eventType.equals("workitem.created")) {
					}

				}

				// The ids collected in the loop are passed to deleteItems in a single call.
				if (deleted.size() > 0) {

					customRepositoryImpl.deleteItems(deleted, null);
				}

			} else {
				LOGGER_WH_HEALTH
						.debug("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] almConfigs is not valid for main processing");
			}

			try {
				boolean isTfsItemChanged = true;
				if (!isTfsItemChanged) {
					WebhookActivityUtil.getInstance().extractMismatchLogForTfs();

					WebhookActivityUtil.getInstance().saveTfsError(almAccount, itemRepository,
							webhookActivityRepository);

				} else {

					WebhookActivityUtil.getInstance().reset();
				}
			} catch (Exception ex) {
				logs.add("Error occurred while checking for webhook success: " + StringUtils.getTraceString(ex));
			}
		} catch (Exception e1) {
			// Any exception that reaches here ends processing for every remaining item and board
			// of this event. Its trace is only added to the logs, which are printed after the
			// finally block has deleted the stored webhook record. A failed event is therefore not
			// kept for another attempt.
			logs.add("FAILED to apply changes from TFS Webhook .... " + StringUtils.getTraceString(e1));
		} finally {
			if (unMappedData.getId() != null) {
				try {
					tfsWebhookRepository.delete(unMappedData.getId());
				} catch (Exception e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				}
			}
		}

		printLogs(unMappedData.getAlmAccountId(), executionLogs);
		printLogs(unMappedData.getAlmAccountId(), logs);

		// TFS - RT item

		new Thread(new Runnable() {

			// The RT item sync and the risk sync run on plain threads started here, only after the
			// main update has finished or failed. They run outside this method's transaction, and
			// their exceptions go only to their own printed log. Both receive the same
			// unMappedData object.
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

		new Thread(new Runnable() {

			// This thread is independent of the RT thread above, and nothing fixes the order in
			// which the two run or finish.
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
