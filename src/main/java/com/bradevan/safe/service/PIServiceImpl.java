/*
 * Saves and reads dependency links between planning items, the conversations attached to them,
 * board items with rolled-up story points, per-team board descriptions and sprint baselines, all
 * stored in MongoDB and scoped to the tenant of the current user context. saveLinks is the main
 * write path. It parses the request, sorts the links into created and updated sets, sends
 * notifications, numbers new links, saves them and merges them into the stored item, then hands
 * off to Jira, or to TFS on a background thread, and pushes a board refresh. The read paths build
 * aggregation pipelines that join team containers, teams, statuses and parents, then strip the
 * joined documents down to light copies. Several side effects run on newly started threads, so
 * callers return before emails or ALM calls finish. The class holds no per-request state; every
 * query depends on the tenant from UserContextUtil being set on the calling thread.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatsExclusionRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.IntercommUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class PIServiceImpl implements PIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIServiceImpl.class);
	/**
	 * Shared by parseStoryIdsByContainer to create streaming parsers. A Jackson JsonFactory can
	 * create parsers from several threads once it is configured, so one static instance serves all
	 * requests.
	 */
	private static final JsonFactory JSON_FACTORY = new JsonFactory();
	
	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private ALMSyncService almSyncService;
	
	@Autowired
	private TFSservice tfSservice;

	/**
	 * Supplies the per-session sequence numbers that become dependency custom ids, plus the batch
	 * link and dependency lookups used below.
	 */
	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private ConversationRepository conversationRepository;

	@Autowired
	private ItemLogRepository itemLogRepository;

	@Autowired
	private StatsExclusionRepository statsExclusionRepository;
	
	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;
	
	@Autowired
	private AuditLogRepository auditLogRepository;
	


	/**
	 * Expects a JSON body whose item and metaMap values are themselves JSON strings, with optional
	 * syncId, requestId and a linkIds array. Returns a map holding the merged itemLinks and, when
	 * an updated link has an ALM link id, linkedAlmLinks. Throws IllegalArgumentException when the
	 * item cannot be parsed or has no links, and IllegalStateException when the stored item or its
	 * board is missing.
	 */
	@Override
	public Map<String, Object> saveLinks(String requestBody) throws Exception {

		// Use Gson's TypeToken for safe parameterized type creation
		Gson g = new Gson();
		// The anonymous subclass keeps the generic HashMap<String, Object> type at runtime, so
		// Gson builds maps, lists and strings for the values instead of guessing a target class.
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> requestMap = (HashMap<String, Object>) g.fromJson(requestBody, T.getType());

		// Extract values from the parsed map for local use
		String itemJson = (String) requestMap.get("item");
		// These casts require string values; any other JSON type in the body raises
		// ClassCastException here, before any work is done.
		String syncId = (String) requestMap.get("syncId");
		String requestId = (String) requestMap.get("requestId");
		String metaMap = (String) requestMap.get("metaMap");

		// Parse item JSON using Jackson ObjectMapper
		ObjectMapper mapper = new ObjectMapper();
		// Fields the client sends that Item does not declare are ignored rather than failing the
		// whole save.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Item item = null;
		// Parse failures are only logged. item stays null and the method ends with
		// IllegalArgumentException, so nothing is written.
		try {
			JavaType javaType = mapper.getTypeFactory().constructType(Item.class);
			item = mapper.readValue(itemJson, javaType);
		} catch (JsonParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonMappingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		if (item != null && item.getItemLinks() != null) {
			// Only links whose id appears in this list count as updates; links with an id that is
			// missing from it are neither created nor updated in this request.
			List<String> linkIdsBeingUpdated = (List<String>) requestMap.get("linkIds"); // IDs of existing links being
																							// updated
			List<ItemLink> linksBeingUpdated = new ArrayList<ItemLink>();
			List<ItemLink> linksBeingCreated = new ArrayList<ItemLink>();
			List<ItemLink> linksToBeCreatedInTFS = new ArrayList<ItemLink>();
			HashMap<String, Object> response = new HashMap<String, Object>();

			// Classifies each incoming link. No id means new, an id listed in linkIds means
			// updated, and the syncTfs flag adds the link to the TFS list whatever its other
			// category.
			for (int i = 0; i < item.getItemLinks().size(); i++) {
				ItemLink link = item.getItemLinks().get(i);
				if (link.getId() == null) {
					if (PropertyValidator.isValid(link.getWfStatus())) {
						// A new link created straight into a Done category is stamped as manually
						// resolved now. Any other category leaves resolvedOn null.
						if (link.getWfStatus().getCategory().equals("Done")) {
							link.setIsManuallyResolved(true);
							link.setResolvedOn(new Date());
						} else {
							link.setResolvedOn(null);
						}
					}

					linksBeingCreated.add(link); // Add to new links list

				} else if (linkIdsBeingUpdated != null) {
					// Update logic for an existing link
					linkIdsBeingUpdated.forEach(id -> {
						// Each link is compared with every listed id, so the link is added once
						// for each id in linkIds that equals its own.
						if (id.equals(link.getId())) {
							linksBeingUpdated.add(link); // Track updated link for later processing
						}
					});
				}

				if (Boolean.TRUE.equals(link.getSyncTfs())) {
					linksToBeCreatedInTFS.add(link);
				}
			}

			// Each updated link is compared with its stored copy to decide which notifications to
			// send and which stored values to carry over.
			linksBeingUpdated.forEach(updatedLink -> {
				// Fetch the saved link from the database
				ItemLink savedLink = itemLinkRepository.findOne(updatedLink.getId());

				// Workflow status direct comparison
				String st1 = "";
				// If neither copy has a workflow status, both values stay empty and compare equal,
				// so the status branch never reads a null wfStatus.
				String st2 = "";

				// Update status logic here (for links with wfStatus)
				if (PropertyValidator.isValid(savedLink.getWfStatus())
						&& PropertyValidator.isValid(updatedLink.getWfStatus())) {
					// When both copies have a workflow status, only the status ids are compared.
					st1 = savedLink.getWfStatus().getId();
					st2 = updatedLink.getWfStatus().getId();
				} else if (PropertyValidator.isValid(updatedLink.getWfStatus())) {
					// Fallback for saved links without wfStatus
					st1 = updatedLink.getWfStatus().getCategory();
					// When only the incoming link has a workflow status, the stored legacy status
					// is mapped onto a category. For example, stored "Resolved" gives "Done", so
					// an incoming Done category counts as unchanged, while an incoming
					// "InProgress" differs and triggers the status-change branch.
					if (savedLink.getStatus().equals("Resolved")) {
						st2 = "Done";
					} else {
						st2 = "ToDo";
					}
				}
				// The stored ALM link id always wins when present, so a client copy without it
				// cannot detach the link from its ALM counterpart.
				if (PropertyValidator.isValid(savedLink.getAlmLinkId())) {
					updatedLink.setAlmLinkId(savedLink.getAlmLinkId());
				}
				HashMap<String, Object> itemLogMap = new HashMap<String, Object>();

				// On a status change, resolvedOn is set to now for Done and cleared otherwise,
				// then the status-change notification is started for the new and old copies.
				if (!st1.equals(st2)) {
					// Update status in the saved link
					if (updatedLink.getWfStatus().getCategory().equals("Done")) {
						updatedLink.setIsManuallyResolved(true);
						updatedLink.setResolvedOn(new Date());
					} else {
						updatedLink.setResolvedOn(null);
					}
					notificationService.startNotificationThread(updatedLink, savedLink,
							"dependency_statuschange_template", false, "");
				}

				// Compare responsible and send notifications if changed
				if (updatedLink.getResponsible() != null || savedLink.getResponsible() != null) {
					// Fires when exactly one side has a responsible or when both have one with
					// different ids. For example, stored responsible u1 and incoming u2 notifies
					// the new responsible, and then the old one through the separate template.
					if (updatedLink.getResponsible() == null || savedLink.getResponsible() == null
							|| !updatedLink.getResponsible().getId().equals(savedLink.getResponsible().getId())) {
						// Handle responsible change notifications
						notificationService.startNotificationThread(updatedLink, savedLink,
								"dependency_responsible_template", false, "");
						if (PropertyValidator.isValid(savedLink.getResponsible())) {
							notificationService.startNotificationThread(updatedLink, savedLink,
									"dependency_old_responsible_template", true, "");
						}

					}
				}

				// Copy watcher list from saved link
				updatedLink.setWatcherList(savedLink.getWatcherList());
				// The stored watcher list replaces whatever the client sent, so watchers cannot be
				// changed through this path.
				List<ItemJiraDependency> linkedAlmLinks = null;

				// Handle ALM sync if ALM Link ID exists
				if (PropertyValidator.isValid(updatedLink.getAlmLinkId())) {
					// The sync result is written under one key, so with several updated links only
					// the last synced link's result remains in the response.
					linkedAlmLinks = (List<ItemJiraDependency>) almSyncService.syncKendisAndAlmLink(updatedLink);
					response.put("linkedAlmLinks", linkedAlmLinks);
				}
			});
			// session is set only when new links exist and is used only to number them.
			Session session = null;
			if (PropertyValidator.isValid(linksBeingCreated)) {

				int index = 0;
				// All new links are numbered under the session of the first new link's board, so a
				// request is expected to create links on a single board.
				SessionBoard sessionBoard = sessionBoardRepository
						.findById(linksBeingCreated.get(0).getSessionBoardId());
				// With no dependency prefix on the session, new links keep their default customId
				// and no creation email is sent.
				session = sessionBoard.getSession();
				// Increment the seq
				if (PropertyValidator.isValid(session.getDependencyPrefix())) {
					// Each new link takes the next sequence value for the session. For example, if
					// the last issued value was 41, two new links become 42 and 43, and
					// getDependencyMetaData later shows them as DEP-42 and DEP-43.
					for (ItemLink link : linksBeingCreated) {
						link.setCustomId(
								Integer.valueOf(customRepository.getNextSeq(session.getId(), null, null)));
						try {
							// The creation email runs on its own thread so the save does not wait
							// for metadata lookups and mail. The surrounding try only covers
							// creating and starting the thread; exceptions inside run() surface on
							// that thread.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									HashMap<String, Object> emailDataMap = new HashMap<String, Object>();
									notificationService.createMeta(link, emailDataMap);
									List<String> targetSprintTitle = (List<String>) emailDataMap.get("tSprintTitle");
									List<String> targetTeamTitle = (List<String>) emailDataMap.get("tTeamTitle");
									List<String> targetItemTitle = (List<String>) emailDataMap.get("tItemTitle");
									List<String> tKey = (List<String>) emailDataMap.get("tKey");
									notificationService.emailOnDependencyCreation(link, emailDataMap, targetItemTitle.get(index),
											targetTeamTitle.get(index), targetSprintTitle.get(index), tKey.get(index));
								}
							});
							thread.start();
						} catch (Exception ex) {
							LOGGER.error(StringUtils.getTraceString(ex));
						}

					}
				}

			}
			// Handle ALM/Jira sync logic if applicable
			Item savedItem = itemRepository.findOne(item.getId()); // Fetch the saved item from the database
			

			// Check if savedItem and its sessionBoards are valid
			if (savedItem != null && PropertyValidator.isValid(savedItem.getSessionBoards())) {
				// Only the first session board of the stored item decides whether Jira or TFS sync
				// applies and which board receives the push.
				SessionBoard board = savedItem.getSessionBoards().get(0); // Retrieve the first session board

				// Validate board configurations and ALM settings
				if (PropertyValidator.isValid(board.getSession().getAlmConfigurations())
						&& PropertyValidator.isValid(savedItem.getJiraId())) {
					// Jira sync needs both ALM configurations on the session and a Jira id on the
					// stored item; it receives the client's full link list, not only the changed
					// links.
					JiraUtils.saveLinks(savedItem, item.getItemLinks(), syncId, requestId);
				} else {
					// Reset JIRA dependencies for all item links if the item is not synced with Jira
					for (int i = 0; i < item.getItemLinks().size(); i++) {
						// Without Jira sync, incoming jiraDependency values are discarded so no
						// Jira state is saved for these links.
						ItemLink link = item.getItemLinks().get(i);
						link.setJiraDependency(null);
					}
				}

				// Prepare lists for linking and saving
				List<ItemLink> linksToPersist = new ArrayList<>();
				// New links get their database ids from the save below, which the merge step
				// relies on to deduplicate.
				linksToPersist.addAll(linksBeingCreated); // Add newly created links
				linksToPersist.addAll(linksBeingUpdated);

				// Save both created and updated links in a single operation
				List<ItemLink> savedLinks = itemLinkRepository.save(linksToPersist);

				// Merge new/updated links with existing links on the item (avoid duplicates)
				List<ItemLink> mergedLinks = new ArrayList<>();
				// Keeps link ids already placed so each id appears once in the merged list.
				java.util.Set<String> existingLinkIds = new java.util.HashSet<>();

				// Add saved links (new and updated) with null and duplicate guard
				for (ItemLink savedLink : savedLinks) {
					// Freshly saved links go first, so they take precedence over stored copies
					// with the same id. For example, saved [A, B] merged with stored [B, C] gives
					// [A, B, C], with B from the new save.
					if (savedLink != null && savedLink.getId() != null && !existingLinkIds.contains(savedLink.getId())) {
						mergedLinks.add(savedLink);
						existingLinkIds.add(savedLink.getId());
					}
				}

				// Add remaining existing links that weren't updated
				if (PropertyValidator.isValid(savedItem.getItemLinks())) {
					// Stored links not touched by this request are kept; entries that are null or
					// have no id are dropped from the item.
					for (ItemLink l : savedItem.getItemLinks()) {
						if (l != null && l.getId() != null && !existingLinkIds.contains(l.getId())) {
							mergedLinks.add(l);
							existingLinkIds.add(l.getId());
						}
					}
				}
				// The item's link list is replaced with the merged list rather than appended to,
				// which is why the stored links were carried over first.
				savedItem.setItemLinks(mergedLinks);

				// Update item metadata
				savedItem.setMetaMap(metaMap);
				// Only the links saved in this request are recorded as the last update of the
				// itemLinks action.
				savedItem.putLastUpdatedValue(Item.Actions.itemLinks.name(), savedLinks);

				// Save the updated item back to the database

				itemRepository.save(savedItem);
				// TFS links are created only when the session has TFS configurations; the account
				// is read here, before the thread starts.
				if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())) {
					AlmAccount almAccount = board.getSession().getTfsAlmConfigurations().getAlmAccount();
					// The TFS calls run on a background thread; errors there are not reported back
					// to the caller.
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							if (PropertyValidator.isValid(linksBeingCreated)) {
								// Only links flagged for TFS sync and without an ALM link id are
								// created as new TFS relations in this block.
								for (ItemLink link : linksToBeCreatedInTFS) {
									// check if link already has the alm link consider it as edit
									if (!PropertyValidator.isValid(link.getAlmLinkId())) {
										HashMap<String, Object> fields = new HashMap<String, Object>();
										JSONObject relationObject = new JSONObject();

										try {
											String targetItemId = link.getTargetFeatureId();
											// The target is the user story when one is set,
											// otherwise the feature.
											if (PropertyValidator.isValid(link.getTargetUserStoryId())) {
												targetItemId = link.getTargetUserStoryId();
											}
											Item targetItem = itemRepository.findById(targetItemId);
											if (PropertyValidator.isValid(targetItem)) {
												boolean createNewAlmLink = true;

												if (PropertyValidator.isValid(savedItem.getJiraDependencies())) {
													for (ItemJiraDependency jD : savedItem.getJiraDependencies()) {
														// A relation is skipped when the stored item already
														// has a dependency with the same source TFS id,
														// target TFS id and link type. For example, 101 to
														// 202 of type Related already present means no
														// second Related relation is created.
														if (jD.getSourceTFSItem().getTfsId().equals(savedItem.getTfsId())
																&& jD.getTargetTFSItem().getTfsId()
																		.equals(targetItem.getTfsId())
																&& jD.getTfsLinkType().equals(link.getType())) {
															createNewAlmLink = false;
														}
													}
												}
												// The relation body carries the link type as rel and
												// the target's TFS URL as url, and is passed under
												// the relation key.
												relationObject.put("rel", link.getType());
												relationObject.put("url", targetItem.getTfsURL());
												fields.put("relation", relationObject);
												if (createNewAlmLink) {

													tfSservice.addRelationLinkInTFS(savedItem, almAccount, fields,
															targetItem, link);
												}
											}
										} catch (JSONException e) {
											LOGGER.error(StringUtils.getTraceString(e));
										}
									}
								}

							}
							if (PropertyValidator.isValid(linksBeingUpdated)) {
								// For updates, each flagged link is checked against the dependency
								// repository by the source and target TFS ids instead of the
								// item's embedded dependencies, and a relation is added only when
								// none is found.
								for (ItemLink link : linksToBeCreatedInTFS) {
									HashMap<String, Object> fields = new HashMap<String, Object>();
									JSONObject relationObject = new JSONObject();

									try {
										String targetItemId = link.getTargetFeatureId();
										if (PropertyValidator.isValid(link.getTargetUserStoryId())) {
											targetItemId = link.getTargetUserStoryId();
										}
										Item targetItem = itemRepository.findById(targetItemId);
										List<ItemJiraDependency> dependencyPresent = customRepository
												.getJiraDependencyBySourceAndTargetId(savedItem.getTfsId(),
														targetItem.getTfsId());
										if (!PropertyValidator.isValid(dependencyPresent)) {
											if (PropertyValidator.isValid(targetItem)) {
												relationObject.put("rel", link.getType());
												relationObject.put("url", targetItem.getTfsURL());
												fields.put("relation", relationObject);

												tfSservice.addRelationLinkInTFS(savedItem, almAccount, fields,
														targetItem, link);
											}
										}
									} catch (JSONException e) {
										LOGGER.error(StringUtils.getTraceString(e));
									}

								}
							}
						}
					});

					th.start();
				}
				// Marks the dependency-creation onboarding step as done for the current user and
				// reports one created dependency to IntercommUtils.post.
				userService.setOnboardingMeta("Create_Dependencies", true);
				Map vars = new HashMap();
				vars.put("dependencies_created", 1);
				String username = null;
				// The username comes from a SecureUser principal, or from the thread-local
				// apiKeyUsername when the principal is the apiUser string; otherwise it stays
				// null.
				if (SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal() instanceof SecureUser) {
					username = UserContextUtil.getUserContext().getLoggedInUser().getUserName();
				} else if ("apiUser"
						.equals(SecurityContextHolder.getContext().getAuthentication().getPrincipal())) {
					username = (String) UserContextDTO.getFromLocalThread()
							.get("apiKeyUsername");
				}
				IntercommUtils.post(username, vars);
				// The response returns the merged list, not only the links changed in this
				// request.
				response.put("itemLinks", mergedLinks);
				// push
				JSONObject pushJson = new JSONObject();
				// The push message names the board and echoes the client's metaMap so clients
				// viewing that board refresh their feature data.
				try {
					pushJson.put("type", "Feature");
					pushJson.put("boardId", board.getId());
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			} else {
				// Reached before any link is saved, but after new links have taken sequence
				// numbers, notification threads have started and updated links have been synced to
				// the ALM.
				throw new IllegalStateException(
						"saveLinks: item not found or has no session board for id " + item.getId());
			}
			return response;
		} else {
			// Also reached when the item parses but has no itemLinks list.
			throw new IllegalArgumentException("saveLinks: failed to parse item JSON for request body");
		}

	}
/*----------------------------------------------------------------------------------------------------*/
	/**
	 * Copies the link meta of the given dependency onto the stored dependency and its reverse
	 * dependency, saves them and pushes the change to the board.
	 * 
	 * @param dependency The dependency carrying the updated meta.
	 * @return A ResponseEntity containing the saved links.
	 * @throws Exception If any error occurs during the operation.
	 */
	@Override
	public ResponseEntity<Object> saveTfsLink(ItemJiraDependency dependency)
			throws Exception {
		
		// Kept for the board push message at the end.
		String metaMap = dependency.getMetaMap();
			
		ArrayList<ItemJiraDependency> linksToSave = new ArrayList<ItemJiraDependency>();

		// The stored dependency is loaded by id; the incoming object only supplies the new meta,
		// status and board id.
		ItemJiraDependency oldLink = itemJiraDependencyRepository.findOne(dependency.getId());
		if (PropertyValidator.isValid(oldLink.getSourceItemId()) && PropertyValidator.isValid(oldLink.getTargetItemId())) {
		// The reverse direction is found by swapping source and target ids, so both directions of
		// a pair get the same meta in one save.
		ItemJiraDependency reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(oldLink.getTargetItemId(),oldLink.getSourceItemId());
		if (PropertyValidator.isValid(reverseDependency)) {
			almSyncService.setLinkMeta(reverseDependency, dependency);
			linksToSave.add(reverseDependency);

			}
		}
		// The reverse dependency, when found, is added to the list before the original.
		if (PropertyValidator.isValid(oldLink)) {
			almSyncService.setLinkMeta(oldLink, dependency);
			linksToSave.add(oldLink);

			}
		HashMap<String, Object> response = new HashMap<String, Object>();
		for (ItemJiraDependency link : linksToSave) {
			// The Done check uses the incoming dependency's category for both saved records; any
			// other category leaves their stored resolvedOn unchanged.
			if (dependency.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
				link.setResolvedOn(new Date());
			}
		}
		// Both directions are saved in one call.
		itemJiraDependencyRepository.save(linksToSave);
		
		response.put("linksToSave", linksToSave);
		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Feature");
			pushJson.put("boardId", dependency.getSessionBoardId());
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		// The response wraps a map with the saved dependencies under linksToSave.
		return new ResponseEntity(response, HttpStatus.OK);

	}

    /**
     * Like the two-argument overload but for new conversations that tag people with mentions. It
     * emails each tagged address with dependency metadata instead of sending the comment template.
     * The conversations then replace those on the matched item links, or on Jira dependencies when
     * no item link matches. Returns null when neither matches.
     */
    @Override
    public ResponseEntity<Object> saveConversationByItemLink(String parentId,String releaseTrainId, List<Conversation> conversations) throws Exception {
		// parentId is a comma-separated list; each part is treated as one link or dependency id.
		List<String> itemLinkIds = Arrays.asList(parentId.split(","));
		ArrayList<ItemLink> itemLinks = (ArrayList<ItemLink>) customRepository.getItemLink(itemLinkIds);

		if (PropertyValidator.isValid(conversations)) {
			// Fetch meta data once per link instead of once per conversation
			Map<String, HashMap<String, Object>> metaByLinkId = new HashMap<>();
			// Metadata is built once per id before the loop, so several conversations on the same
			// links do not repeat the lookups.
			for (String linkId : itemLinkIds) {
				metaByLinkId.put(linkId, getDependencyMetaData(linkId, releaseTrainId));
			}
			// The tagger's full name is read on the request thread, because the email threads
			// below run without that context.
			String taggedBy = com.bradevan.safe.utils.UserContextUtil.getUserContext()
                    .getLoggedInUser().getFullName();
			for (Conversation conv : conversations) {
				// Only conversations without an id, that is newly posted ones, trigger tag emails.
				if (!PropertyValidator.isValid(conv.getId())) {
					ArrayList<String> emails = new ArrayList<String>();
					// A mention is written as [-value-]; each captured value is taken as an email
					// address.
					Pattern myPattern = Pattern.compile("\\[-(.*?)-\\]");
					Matcher myMatcher = myPattern.matcher(conv.getText());
					while (myMatcher.find()) {
						emails.add(myMatcher.group(1));
					}
					if (PropertyValidator.isValid(emails)) {
						// Strips the markup around each tag, leaving the display name. For
						// example, "Hi ~~[~Lead~] [-lead-]~~" becomes "Hi Lead", while "lead" has
						// already been collected as a recipient.
						String cleanText = conv.getText().replaceAll("~~\\[~(.*?)~\\]\\s*\\[-(.*?)-\\]~~", "$1").trim();
						// One email thread per link id and conversation; with two links and one
						// tagged comment, two emails go to the same recipients, each with its own
						// link's metadata.
						for (String linkId : itemLinkIds) {
							HashMap<String, Object> meta = metaByLinkId.get(linkId);
							HashMap<String, Object> finalData = new HashMap<String, Object>();
							HashMap<String, Object> conversationData = new HashMap<String, Object>();
							conversationData.put("text", cleanText);
							conversationData.put("taggedBy", taggedBy);
							finalData.put("conversation", conversationData);
							finalData.putAll(meta);
							// Each thread gets its own copy of the recipient list; failures are
							// logged on that thread and never reach the caller.
							new Thread(() -> {
								try {
									notificationService.emailOnDependencyConversationTag(finalData, new ArrayList<>(emails));
								} catch (Exception ex) {
									LOGGER.error(StringUtils.getTraceString(ex));
								}
							}).start();
						}
					}
				}
			}
		}
		// Every given conversation is saved, with or without an id, and the saved instances
		// replace the list used below.
		conversations = conversationRepository.save(conversations);

		if (PropertyValidator.isValid(itemLinks)) {
			for (ItemLink itemLink : itemLinks) {
				// Each link's conversation list is replaced by the given list, not appended to.
				itemLink.setConversations(conversations);
			}
			itemLinkRepository.save(itemLinks);
			// lazy load
			conversations.forEach(con -> {
				// Touching each user loads it before the response is serialized.
				con.getUser();
			});
			return new ResponseEntity<>(itemLinks, HttpStatus.OK);
		} else {
			// Used only when no item link matched; the same ids are then tried as Jira dependency
			// ids.
			ArrayList<ItemJiraDependency> itemJiraDependencies = (ArrayList<ItemJiraDependency>) itemJiraDependencyRepository.findByIdIn(itemLinkIds);
			if (PropertyValidator.isValid(itemJiraDependencies)) {
				for (ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
					itemJiraDependency.setConversations(conversations);
				}
				itemJiraDependencyRepository.save(itemJiraDependencies);
				//lazy load
				conversations.forEach(con -> {
					con.getUser();
				});
				return new ResponseEntity<>(itemJiraDependencies, HttpStatus.OK);
			}
		}
		// Null is returned when the ids match neither item links nor dependencies.
		return null;
    }
	/**
	 * Builds the notification metadata for one id: dependencyId, source and target names and ALM
	 * ids, board name and URL or solution board name, and orgCollection. The id is tried as an
	 * item link first and as a Jira dependency only when no link is found. Every query is limited
	 * to the current tenant, and keys whose data is missing are simply absent from the map.
	 */
	private HashMap<String, Object> getDependencyMetaData(String parentId, String releaseTrainId) {
        HashMap<String, Object> meta = new HashMap<>();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
  
        String boardId = null;
        String solutionId = null;
        // Set when a matched source or target item has a TFS id; it decides the board URL path at
        // the end.
        boolean isTfsBoard=false;

        Query linkQuery = new Query(Criteria.where("_id").is(parentId).and("tenant").is(tenant));
        ItemLink itemLink = mongoTemplate.findOne(linkQuery, ItemLink.class);

        if (PropertyValidator.isValid(itemLink)) {
            boardId = itemLink.getSessionBoardId();
            solutionId = itemLink.getSolutionId();

            // A customId of 0 is treated as unnumbered, so no dependencyId key is added. For
            // example, 17 gives "DEP-17".
            if (itemLink.getCustomId() != 0) {
                meta.put("dependencyId", "DEP-" + itemLink.getCustomId());
            }

            String sourceId = null;
            String targetId = null;

            // The most specific reference wins on each side: user story, then item, then feature.
            if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
                sourceId = itemLink.getSourceUserStoryId();
            } else if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
                sourceId = itemLink.getSourceItemId();
            } else if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
                sourceId = itemLink.getSourceFeatureId();
            }

            if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
                targetId = itemLink.getTargetUserStoryId();
            } else if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
                targetId = itemLink.getTargetItemId();
            } else if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
                targetId = itemLink.getTargetFeatureId();
            }
            List<String> itemIds = new ArrayList<>();
            if (PropertyValidator.isValid(sourceId)) {
                itemIds.add(sourceId);
            }
            if (PropertyValidator.isValid(targetId)) {
                itemIds.add(targetId);
            }

            if (!itemIds.isEmpty()) {
                List<Criteria> itemCriteriaList = new ArrayList<>();
                // Source and target items are read in one query.
                itemCriteriaList.add(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(itemIds)));
                itemCriteriaList.add(Criteria.where("tenant").is(tenant));

                // When the link names a board or solution, only items attached to that board or
                // solution qualify, so matches in other boards are ignored.
                if (PropertyValidator.isValid(boardId) || PropertyValidator.isValid(solutionId)) {
                    itemCriteriaList.add(new Criteria().orOperator(
                            Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(boardId)),
                            Criteria.where("solutionBoard.$id").in(KendisUtils.getListAsObjectIds(solutionId))
                    ));
                }
                Criteria itemCriteria = new Criteria().andOperator(itemCriteriaList.toArray(new Criteria[0]));
                Query itemQuery = new Query(itemCriteria);
                // Only the fields used for the metadata are loaded.
                itemQuery.fields()
                        .include("title")
                        .include("tfsId")
                        .include("jiraId")
                        .include("jiraKey");
                List<Item> items = mongoTemplate.find(itemQuery, Item.class);
                for (Item item : items) {
                    // If source and target ids are the same, only the source keys are filled.
                    if (item.getId().equals(sourceId)) {
                        meta.put("sourceItemName", item.getTitle());
                        // The TFS id is preferred as the ALM id; the Jira key is used only when
                        // the item has no TFS id.
                        meta.put("sourceAlmId", item.getTfsId() != null ? item.getTfsId() : item.getJiraKey());
                        if(PropertyValidator.isValid(item.getTfsId())) {
                        	isTfsBoard=true;
                        }
                    } else if (item.getId().equals(targetId)) {
                        meta.put("targetItemName", item.getTitle());
                        meta.put("targetAlmId", item.getTfsId() != null ? item.getTfsId() : item.getJiraKey());
                        if(!isTfsBoard && PropertyValidator.isValid(item.getTfsId())) {
                        	isTfsBoard=true;
                        }
                    }
                }
            }
        } else {
            Query jiraDepQuery = new Query(Criteria.where("_id").is(parentId).and("tenant").is(tenant));
            ItemJiraDependency jiraDep = mongoTemplate.findOne(jiraDepQuery, ItemJiraDependency.class);

            if (PropertyValidator.isValid(jiraDep)) {
                boardId = jiraDep.getSessionBoardId();
                solutionId = jiraDep.getSolutionId();
                // Organisation-level dependencies point at backlog items instead of board items,
                // and their ALM id is the backlog item's almKey.
                if (PropertyValidator.isValid(jiraDep.getIsOrg()) && jiraDep.getIsOrg()) {
                    List<String> backlogItemIds = new ArrayList<>();

                    String sourceBacklogId = jiraDep.getSourceBacklogItemId();
                    String targetBacklogId = jiraDep.getTargetBacklogItemId();

                    if (PropertyValidator.isValid(sourceBacklogId)) backlogItemIds.add(sourceBacklogId);
                    if (PropertyValidator.isValid(targetBacklogId)) backlogItemIds.add(targetBacklogId);
                    if (!backlogItemIds.isEmpty()) {
                        Query backlogQuery = new Query(new Criteria().andOperator(
                                Criteria.where("_id").in(KendisUtils.getListAsObjectIds(backlogItemIds)),
                                Criteria.where("tenant").is(tenant)
                        ));
                        backlogQuery.fields()
                                .include("title")
                                .include("almKey");
                        List<BacklogItem> backlogItems = mongoTemplate.find(backlogQuery, BacklogItem.class);
                        for (BacklogItem item : backlogItems) {
                            if (item.getId().equals(sourceBacklogId)) {
                                meta.put("sourceItemName", item.getTitle());
                                meta.put("sourceAlmId", item.getAlmKey());
                            } else if (item.getId().equals(targetBacklogId)) {
                                meta.put("targetItemName", item.getTitle());
                                meta.put("targetAlmId", item.getAlmKey());
                            }
                        }
                    }
                } else {
                    // For other dependencies, items are found by their TFS ids, or by Jira ids
                    // when neither side has a TFS id.
                    String sourceTfsId = null;
                    String targetTfsId = null;
                    String sourceJiraId = null;
                    String targetJiraId = null;

                    if (PropertyValidator.isValid(jiraDep.getSourceTFSItem()) && PropertyValidator.isValid(jiraDep.getSourceTFSItem().getTfsId())) {
                        sourceTfsId = jiraDep.getSourceTFSItem().getTfsId();
                    }
                    if (PropertyValidator.isValid(jiraDep.getTargetTFSItem()) && PropertyValidator.isValid(jiraDep.getTargetTFSItem().getTfsId())) {
                        targetTfsId = jiraDep.getTargetTFSItem().getTfsId();
                    }

                    // In the Jira case both ids come from the target issue: its parent id is used
                    // as the source and its own id as the target.
                    if (sourceTfsId == null && targetTfsId == null && PropertyValidator.isValid(jiraDep.getTargetJiraIssue())) {
                        sourceJiraId = jiraDep.getTargetJiraIssue().getJiraParentId();
                        targetJiraId = jiraDep.getTargetJiraIssue().getJiraId();
                    }
                    List<Criteria> idCriteriaList = new ArrayList<>();

                    if (PropertyValidator.isValid(sourceTfsId) || PropertyValidator.isValid(targetTfsId)) {
                        List<String> tfsIds = new ArrayList<>();
                        if (PropertyValidator.isValid(sourceTfsId)) {
                            tfsIds.add(sourceTfsId);
                        }
                        if (PropertyValidator.isValid(targetTfsId)) {
                            tfsIds.add(targetTfsId);
                        }
                        // Each id family becomes one alternative; an item matching either family
                        // qualifies.
                        idCriteriaList.add(Criteria.where("tfsId").in(tfsIds));
                    }
                    if (PropertyValidator.isValid(sourceJiraId) || PropertyValidator.isValid(targetJiraId)) {
                        List<String> jiraIds = new ArrayList<>();
                        if (PropertyValidator.isValid(sourceJiraId)) {
                            jiraIds.add(sourceJiraId);
                        }
                        if (PropertyValidator.isValid(targetJiraId)) {
                            jiraIds.add(targetJiraId);
                        }
                        idCriteriaList.add(Criteria.where("jiraId").in(jiraIds));
                    }
                    // With no TFS or Jira ids at all, no item query runs and only board-level
                    // metadata is added.
                    if (!idCriteriaList.isEmpty()) {
                        List<Criteria> jiraItemCriteriaList = new ArrayList<>();
                        jiraItemCriteriaList.add(new Criteria().orOperator(idCriteriaList.toArray(new Criteria[0])));
                        jiraItemCriteriaList.add(Criteria.where("tenant").is(tenant));
                        if (PropertyValidator.isValid(boardId) || PropertyValidator.isValid(solutionId)) {
                            jiraItemCriteriaList.add(new Criteria().orOperator(
                                    Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(boardId)),
                                    Criteria.where("solutionBoard.$id").in(KendisUtils.getListAsObjectIds(solutionId))
                            ));
                        }
                        Query itemQuery = new Query(new Criteria().andOperator(jiraItemCriteriaList.toArray(new Criteria[0])));
                        itemQuery.fields()
                                .include("title")
                                .include("tfsId")
                                .include("jiraId")
                                .include("jiraKey");

                        List<Item> items = mongoTemplate.find(itemQuery, Item.class);

                        // Effectively final copies of the ids that the matching loop reads.
                        final String fSourceTfsId = sourceTfsId;
                        final String fTargetTfsId = targetTfsId;
                        final String fSourceJiraId = sourceJiraId;
                        final String fTargetJiraId = targetJiraId;

                        for (Item item : items) {
                            // An item counts as the source when it matches the source TFS id or
                            // the source Jira id; the target is checked only for items that did
                            // not match the source.
                            if ((PropertyValidator.isValid(fSourceTfsId) && fSourceTfsId.equals(item.getTfsId())) ||
                                (PropertyValidator.isValid(fSourceJiraId) && fSourceJiraId.equals(item.getJiraId()))) {
                                meta.put("sourceItemName", item.getTitle());
                                meta.put("sourceAlmId", item.getTfsId() != null ? item.getTfsId() : item.getJiraKey());
                                if(PropertyValidator.isValid(item.getTfsId())) {
                                	isTfsBoard=true;
                                }
                            } else if ((PropertyValidator.isValid(fTargetTfsId) && fTargetTfsId.equals(item.getTfsId())) ||
                                       (PropertyValidator.isValid(fTargetJiraId) && fTargetJiraId.equals(item.getJiraId()))) {
                                meta.put("targetItemName", item.getTitle());
                                meta.put("targetAlmId", item.getTfsId() != null ? item.getTfsId() : item.getJiraKey());
                                if(!isTfsBoard && PropertyValidator.isValid(item.getTfsId())) {
                                	isTfsBoard=true;
                                }
                            }
                        }
                    }
                }


            }
        }
       
        
        // The board name comes from the session whose activeSessionBoard equals the board id, so a
        // board that is not the session's active one yields no boardName or boardUrl.
        if (PropertyValidator.isValid(boardId)) {
            Query sessionQuery = new Query(
                    Criteria.where("activeSessionBoard").is(boardId).and("tenant").is(tenant)
            );
            sessionQuery.fields().include("title");
            Session session = mongoTemplate.findOne(sessionQuery, Session.class);
            if (PropertyValidator.isValid(session)) {
                meta.put("boardName", session.getTitle());
                String baseUrl = notificationService.getBaseUrl(tenant);
                // For example, when a matched item has a TFS id the URL ends in "/pisession?id="
                // followed by the board id, otherwise in "/session?id=" followed by the board id.
                String boardPath = isTfsBoard ? "/pisession?id=" : "/session?id=";
				meta.put("boardUrl", baseUrl + boardPath + boardId);
            }
        } else if (PropertyValidator.isValid(solutionId)) {
            // The solution board is used only when the link has no board id, and it supplies a
            // name but no URL.
            Query solQuery = new Query(
                    Criteria.where("_id").is(solutionId).and("tenant").is(tenant)
            );
            solQuery.fields().include("title");
            SolutionBoard solBoard = mongoTemplate.findOne(solQuery, SolutionBoard.class);
            if (PropertyValidator.isValid(solBoard)) {
                meta.put("solutionBoardName", solBoard.getTitle());
            }
        }
        // The release train is looked up independently of the link and only adds its title.
        if (PropertyValidator.isValid(releaseTrainId)) {
            Query wsQuery = new Query(
                    Criteria.where("_id").is(releaseTrainId).and("tenant").is(tenant)
            );
            wsQuery.fields().include("title");
            WorkSpace workSpace = mongoTemplate.findOne(wsQuery, WorkSpace.class);
            if(PropertyValidator.isValid(workSpace)) {
                meta.put("orgCollection",workSpace.getTitle());
            }

		}
		return meta;
	}

    /**
     * Returns the session's planning and tracking boards under sessionBoards, and for each board
     * the features and stories of its teams under planned and tracking. The session's Analytics
     * exclusions apply to both. A blank id, or a session with no boards, returns an empty map.
     */
    @Override
    public Map<String, Object> getStateItems(String sessionBoardId) throws Exception {
        Map<String, Object> response = new HashMap<>();
        
        if (!PropertyValidator.isValid(sessionBoardId)) {
            return response;
        }
        
        // Get the session board
		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
        
        // Get all board slices for the session
        List<SessionBoard> boards = sessionBoardRepository.findBySessionId(sessionBoard.getSession().getId());
        // An empty or missing board list ends the method with an empty response.
        if (!PropertyValidator.isValid(boards)) {
            return response;
        }
        
        // Sort boards by state sequence
        List<SessionBoard> sortedBoards = sortBoardsBySequence(boards);
        
        // For example, boards with state sequences 1, 2 and 3 make sequence 2 the planning board
        // and sequence 3 the tracking board; with a single board, that board is planning and there
        // is no tracking board.
        SessionBoard planningBoard = getPlanningBoard(sortedBoards);
        SessionBoard trackingBoard = getTrackingBoard(sortedBoards);

		// Only the exclusion record for the Analytics view is used; without one, an empty map
		// means no exclusions.
		StatsExclusion statsExclusion = statsExclusionRepository.findBySessionIdAndViewType(sessionBoard.getSession().getId(), "Analytics");
		Map<String, Object> excludedItems = new HashMap<>();
		if(PropertyValidator.isValid(statsExclusion)){
			excludedItems = statsExclusion.getExcludedItems();
		}
		
		// A null board yields an empty map, so planned or tracking can be empty while the other is
		// filled.
		Map<String, Object> plannedData = getItemsByBoardAndOrganizeByType(planningBoard, excludedItems);
		
        Map<String, Object> trackingData = getItemsByBoardAndOrganizeByType(trackingBoard, excludedItems);
        
			// Create sessionBoards map with planning and tracking keys
			Map<String, Object> sessionBoards = new HashMap<>();
			// Absent boards are left out of sessionBoards instead of being stored as null.
			if (PropertyValidator.isValid(planningBoard)) {
				sessionBoards.put("planning", planningBoard);
			}
			if (PropertyValidator.isValid(trackingBoard)) {
				sessionBoards.put("tracking", trackingBoard);
			}
			
			response.put("sessionBoards", sessionBoards);
			response.put("planned", plannedData);
			response.put("tracking", trackingData);
			
			return response;
    }
    
    /**
     * Expects the list sorted by state sequence; boards without a state sequence have already been
     * removed.
     */
    private SessionBoard getPlanningBoard(List<SessionBoard> sortedBoards) throws Exception {
        if (sortedBoards.size() == 1) {
            // Single board case - return it as planning
            return sortedBoards.get(0);
        } else if (sortedBoards.size() >= 2) {
            // Multiple boards case - return the second board as planning
            return sortedBoards.get(1);
        }
        return null;
    }
    
    /**
     * Boards after the third are ignored.
     */
    private SessionBoard getTrackingBoard(List<SessionBoard> sortedBoards) throws Exception {
        if (sortedBoards.size() >= 3) {
            // Return the third board as tracking
            return sortedBoards.get(2);
        }
        return null;
    }
    
    /**
     * Returns features and stories attached to the board and assigned to its teams; other item
     * types are dropped. A board without teams yields two empty lists.
     */
    private Map<String, Object> getItemsByBoardAndOrganizeByType(SessionBoard board, Map<String, Object> excludedItems) throws Exception {
        Map<String, Object> data = new HashMap<>();
        if (!PropertyValidator.isValid(board)) {
            return data;
        }
        List<org.bson.types.ObjectId> teamIds = new ArrayList<>();
        if (PropertyValidator.isValid(board.getTeams())) {
            // Each team id must be a valid ObjectId hex string, or the constructor throws.
            teamIds = board.getTeams().stream()
                    .map(team -> new org.bson.types.ObjectId(team.getId()))
                    .collect(Collectors.toList());
        }
        List<com.bradevan.safe.persistence.entity.Item> items = new ArrayList<>();
        if (PropertyValidator.isValid(teamIds) && !teamIds.isEmpty()) {
            // The board's own id is converted the same way for the aggregation.
            items = findItemsBySessionBoardAndTeams(new org.bson.types.ObjectId(board.getId()), teamIds, excludedItems);
        }
        // Features and stories are split by the type string, so an item with any other type
        // appears in neither list.
        List<com.bradevan.safe.persistence.entity.Item> features = items.stream()
                .filter(item -> Item.Type.Feature.name().equals(item.getType()))
                .collect(Collectors.toList());
        List<com.bradevan.safe.persistence.entity.Item> stories = items.stream()
                .filter(item -> Item.Type.UserStory.name().equals(item.getType()))
                .collect(Collectors.toList());
        data.put("features", features);
        data.put("stories", stories);
        return data;
    }

	/**
	 * Returns the requested items, with feature points recalculated, under items; an empty or
	 * missing id list returns an empty map.
	 */
	@Override
    public Map<String, Object> getItems(List<String> itemIds,String boardId, boolean removedLogs) throws Exception {
		Map<String, Object> response = new HashMap<>();
        // Fetch the fully defined list of items with calculated points
        List<Item> items = new ArrayList<>();
        // When removedLogs is true, archived items are included as well.
        if (PropertyValidator.isValid(itemIds)) {
            // The originItemIds list below is built but not added to the response.
            items = fetchItemsWithCalculatedPoints(itemIds,boardId, removedLogs);
			List<String> originItemIds = items.stream()
                    .map(BaseEntity::getOriginItemId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            response.put("items", items);
        }
		return response;
	}
/**
     * Fetches the given items and returns them with the story points of features calculated from their stories.
     */
	private List<Item> fetchItemsWithCalculatedPoints(List<String> itemIds,String boardId, boolean isRemoved) throws Exception {
        // An empty list returns early so no aggregation runs with an empty id filter.
        if (itemIds == null || itemIds.isEmpty()) return new ArrayList<>();

        // The tenant and collection name are read before the pipeline is built; every match is
        // limited to this tenant.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        String itemCollection = mongoTemplate.getCollectionName(Item.class);

        // 1. Convert String IDs to ObjectIds
        List<ObjectId> objectIds = itemIds.stream()
                .map(ObjectId::new)
                .collect(Collectors.toList());

        // 2. Aggregation Pipeline
        List<AggregationOperation> operations = new ArrayList<>();

        // Stage 1: Filter by provided itemIds and tenant
		Criteria criteria = Criteria.where("_id").in(objectIds)
				.and("tenant").is(tenant);
		
		// Apply archive filtering based on isRemoved parameter
		if (isRemoved) {
			// When removedLogs is true, fetch items with archive: true or false
			criteria.and("archive").in(Arrays.asList(true, false));
		} else {
			// When removedLogs is false, exclude items with archive: true
			criteria.and("archive").ne(true);
		}
		
		// With removedLogs true the archive filter matches only items whose archive field is true
		// or false; otherwise any item not marked archived passes.
		operations.add(Aggregation.match(criteria));

        // Stage 2: Project Fields
        // Story points of features are overwritten with the calculated value below.
		operations.add(Aggregation.project()
				.and("_id").as("_id")
				.and("jiraKey").as("jiraKey")
				.and("jiraURL").as("jiraURL")
				.and("tfsId").as("tfsId")
				.and("kendisKey").as("kendisKey")
				.and("title").as("title")
				.and("type").as("type")
				.and("storyPoints").as("storyPoints")
				.and("teamContainers").as("teamContainers")
				.and("originItemId").as("originItemId")
				.and("tfsItemTypeIcon").as("tfsItemTypeIcon")
				.and("jiraFieldByKey").as("jiraFieldByKey")
				.and("tfsURL").as("tfsURL")
				.and("parent").as("parent")
				.and("createdBy").as("createdBy")
				.and("createdOn").as("createdOn")
				.and("sequence").as("sequence")
				.and("status").as("status")
		);

        // The aggregation runs against the item collection by name and maps each projected
        // document back to Item.
        Aggregation aggregation = Aggregation.newAggregation(operations);
        List<Item> items = mongoTemplate.aggregate(aggregation, itemCollection, Item.class).getMappedResults();
		// Each item gets a fresh Status holding only id, title and category, so joined status data
		// beyond those fields is not returned.
		Status status=null;
        Item parent = null;
		for (Item item : items) {
			status=new Status();
			if(PropertyValidator.isValid(item.getStatus())) {
				status.setId(item.getStatus().getId());
				status.setTitle(item.getStatus().getTitle());
				status.setCategory(item.getStatus().getCategory());
				item.setStatus(status);
			}else {
				status.setTitle("Misc");
				status.setCategory("Misc");
				status.setColor("#7c50b1");
				item.setStatus(status);
			}

			// The parent is replaced by a light copy with only identifying and ALM fields, so the
			// full parent document is not returned.
			if(PropertyValidator.isValid(item.getParent())) {
				parent = new Item();
				parent.setId(item.getParent().getId());
				parent.setTitle(item.getParent().getTitle());
				parent.setTfsId(item.getParent().getTfsId());
				parent.setTfsURL(item.getParent().getTfsURL());
				parent.setTfsItemTypeIcon(item.getParent().getTfsItemTypeIcon());
				parent.setJiraKey(item.getParent().getJiraKey());
				parent.setJiraURL(item.getParent().getJiraURL());
				parent.setKendisKey(item.getParent().getKendisKey());
				parent.setOriginItemId(item.getParent().getOriginItemId());
				parent.setJiraFieldByKey(item.getParent().getJiraFieldByKey());
				parent.setSequence(item.getParent().getSequence());
				item.setParent(parent);
			}

			// Workspaces are removed from every nested team so they are not serialized with each
			// item.
			if (PropertyValidator.isValid(item.getTeamContainers())) {
				for (TeamContainer container : item.getTeamContainers()) {
					Team team = container.getTeam();
					if (team != null) {
						team.setWorkSpaces(null);
					}
				}
			}
		}

        // 3. Filter Features needed for calculation
        List<ObjectId> featureIds = items.stream()
                .filter(i -> Item.Type.Feature.name().equals(i.getType()))
                .map(i -> new ObjectId(i.getId()))
                .collect(Collectors.toList());

        // 4. Aggregate Points Map (DB Calculation)
        if (!featureIds.isEmpty()) {
            // Only features have their points replaced; stories and other types keep their stored
            // storyPoints.
            Map<String, Double> pointsMap = aggregateStoryPointsMap(featureIds, boardId);

            // 5. Update the Item objects with calculated points
            for (Item item : items) {
                if (Item.Type.Feature.name().equals(item.getType())) {
                    // A feature with no qualifying stories gets 0.0. For example, a feature whose
                    // stories have 3 and 5 points on the board gets 8.0.
                    Double calculatedPoints = pointsMap.getOrDefault(item.getId(), 0.0);
                    item.setStoryPoints(calculatedPoints);
                }
            }
        }

        return items;
    }

	/**
	 * Sums storyPoints of non-archived user stories per parent feature, counting only stories that
	 * have at least one team container and, when a board id is given, that are on that board.
	 * Returns feature id to total; features with no matching stories are absent.
	 */
	private Map<String, Double> aggregateStoryPointsMap(List<ObjectId> parentFeatureIds, String boardId) throws Exception {
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		String collectionName = mongoTemplate.getCollectionName(Item.class);

		// Parent match
		Criteria parentCriteria = new Criteria().orOperator(
				Criteria.where("parent.$id").in(parentFeatureIds),
				Criteria.where("parent").in(parentFeatureIds)
		);

		// Core filters
		Criteria mainCriteria = new Criteria().andOperator(
				parentCriteria,
				Criteria.where("type").is(Item.Type.UserStory.name()),
				Criteria.where("tenant").is(tenant),
				// Exclude archived items from story points calculation
				Criteria.where("archive").ne(true),
				// Exclude items with no team containers from story points calculation
				new Criteria().andOperator(
						Criteria.where("teamContainers").ne(null),
						Criteria.where("teamContainers").not().size(0)
				)
		);

		// Optional board filter
		if (PropertyValidator.isValid(boardId)) {
			// The board id must be a valid ObjectId hex string or this throws; it is matched both
			// as a DBRef and as a plain id.
			ObjectId boardObjId = new ObjectId(boardId);
			Criteria boardCriteria = new Criteria().orOperator(
					Criteria.where("sessionBoards.$id").is(boardObjId),
					Criteria.where("sessionBoards").is(boardObjId)
			);
			mainCriteria = new Criteria().andOperator(mainCriteria, boardCriteria);
		}

		// Aggregation pipeline (Only parent, storyPoints)
		Aggregation aggregation = Aggregation.newAggregation(
				Aggregation.match(mainCriteria),
				Aggregation.group("parent")
						.sum("storyPoints").as("totalPoints")
		);

		// Results are read as raw documents because the group key can come back in several shapes.
		AggregationResults<BasicDBObject> results =
				mongoTemplate.aggregate(aggregation, collectionName, BasicDBObject.class);

		Map<String, Double> resultMap = new HashMap<>();

		for (BasicDBObject result : results.getMappedResults()) {
			Object idObj = result.get("_id");

			String parentId = null;
			if (idObj == null) continue;

			// A DBRef key yields its referenced id, an ObjectId key its hex string, and a map key
			// its $id or id entry; other shapes leave parentId null and the group is dropped.
			if (idObj instanceof DBRef) {
				Object innerId = ((DBRef) idObj).getId();
				parentId = (innerId != null) ? innerId.toString() : null;
			} else if (idObj instanceof ObjectId) {
				parentId = ((ObjectId) idObj).toHexString();
			} else if (idObj instanceof Map) {
				Map<?, ?> doc = (Map<?, ?>) idObj;
				if (doc.containsKey("$id")) parentId = doc.get("$id").toString();
				else if (doc.containsKey("id")) parentId = doc.get("id").toString();
			}

			Double points = 0.0;
			// A group without a numeric total counts as 0.0; the value is read through Number, so
			// integer and decimal sums both work.
			if (result.containsField("totalPoints") && result.get("totalPoints") != null) {
				Number num = (Number) result.get("totalPoints");
				points = num.doubleValue();
			}

			if (parentId != null) {
				resultMap.put(parentId, points);
			}
		}
		return resultMap;
	}

/**
 * Returns the board's non-archived items assigned to the given teams, after applying the exclusion
 * settings for card types, statuses and issue types. Each returned item carries only the team
 * containers of the given teams and only a parent id. An empty team list returns an empty list
 * without querying.
 */
private List<com.bradevan.safe.persistence.entity.Item> findItemsBySessionBoardAndTeams(
        ObjectId sessionBoardId,
        List<ObjectId> teamIds,
        Map<String, Object> excludedItems) throws Exception {

    if (teamIds == null || teamIds.isEmpty()) {
        return new ArrayList<>();
    }

    String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
    String itemCollectionName = mongoTemplate.getCollectionName(com.bradevan.safe.persistence.entity.Item.class);

    // 1. Extract issueTypeIds from excludedItems with special handling for "-100"
    Set<String> rawIdsToExclude = new HashSet<>();
    if (PropertyValidator.isValid(excludedItems)) {
        // Each cardType entry is read as a map with an id; entries without an id are skipped.
        List<Object> cardTypes = (List<Object>) excludedItems.get("cardType");
        if (PropertyValidator.isValid(cardTypes)) {
            for (Object obj : cardTypes) {
                Map<String, Object> map = (Map<String, Object>) obj;
                String id = (String) map.get("id");
                if (id != null) {
                    rawIdsToExclude.add(id);
                }
            }
        }
    }

    // 2. Handle excludeNoIssueType by fetching archived issue types and adding their IDs
    boolean shouldExcludeNoIssueType = false;
    
    // Check if -100 is in the exclusion list
    if (rawIdsToExclude.contains("-100")) {
        // The value -100 is not an issue type id. When present, it is removed, every archived
        // issue type of the tenant is added to the exclusions, and items with no issue type are
        // dropped further down.
        shouldExcludeNoIssueType = true;
        rawIdsToExclude.remove("-100"); // Remove from the list of actual IssueType IDs
        
        // Fetch all archived issue types for this tenant and add their IDs to the exclusion list
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(true).and("tenant").is(tenant));
        query.fields().include("_id");
        List<IssueType> archivedIssueTypes = mongoTemplate.find(query, IssueType.class);
        
        if (PropertyValidator.isValid(archivedIssueTypes)) {
            for (IssueType issueType : archivedIssueTypes) {
                if (issueType.getId() != null) {
                    rawIdsToExclude.add(issueType.getId());
                }
            }
        }
    }

    // Convert valid ObjectIds
    List<ObjectId> excludedObjectIds = new ArrayList<>();
    // Ids that are not valid ObjectId strings are dropped rather than failing the query.
    for (String id : rawIdsToExclude) {
        if (ObjectId.isValid(id)) {
            excludedObjectIds.add(new ObjectId(id));
        }
    }

    // 3. Build aggregation pipeline
    List<AggregationOperation> operations = new ArrayList<>();

    // 3.1 Match condition
    operations.add(Aggregation.match(
            Criteria.where("sessionBoards.$id").is(sessionBoardId)
                    .and("tenant").is(tenant)
                    .and("archive").ne(true)
    ));

    // 3.2 Join teamContainer
    operations.add(context -> new BasicDBObject("$lookup",
            new BasicDBObject("from", "teamContainer")
                    .append("localField", "teamContainers.$id")
                    .append("foreignField", "_id")
                    .append("as", "teamContainers")));

    // 3.3 Unwind teamContainers
    operations.add(Aggregation.unwind("teamContainers"));

    // 3.4 Join team
    operations.add(context -> new BasicDBObject("$lookup",
            new BasicDBObject("from", "team")
                    .append("localField", "teamContainers.team.$id")
                    .append("foreignField", "_id")
                    .append("as", "teamContainers.team")));

    // 3.5 Unwind team
    operations.add(Aggregation.unwind("teamContainers.team"));

    // 3.6 Match only selected teamIds
    operations.add(Aggregation.match(Criteria.where("teamContainers.team._id").in(teamIds)));

    // Apply filtering for excluded issue types (including archived ones if excludeNoIssueType is true)
    boolean parentLookupAdded = false;
    // By now each document is one item paired with one joined container and its team, filtered to
    // the given teams; unwinding without preserving empties drops items that have no container or
    // team. Excluded issue types then remove the item itself and any item whose parent has an
    // excluded issue type.
    if (!excludedObjectIds.isEmpty()) {
        operations.add(Aggregation.match(
                Criteria.where("issueType.$id").nin(excludedObjectIds)
        ));

        // Also drop items whose parent's issueType is excluded.
        // Parent is a DBRef, so join the items collection (parentObj) to inspect parentObj.issueType.
        operations.add(context -> new BasicDBObject("$lookup",
                new BasicDBObject("from", itemCollectionName)
                        .append("localField", "parent.$id")
                        .append("foreignField", "_id")
                        .append("as", "parentObj")));
        // Unwinding with empties preserved keeps items that have no parent; their missing parent
        // issue type passes the exclusion test.
        operations.add(Aggregation.unwind("parentObj", true));
        // Recorded so the status block below does not join the parent a second time.
        parentLookupAdded = true;

        operations.add(Aggregation.match(
                Criteria.where("parentObj.issueType.$id").nin(excludedObjectIds)
        ));
    }

    // 4. Handle status and issueType filtering
    if (PropertyValidator.isValid(excludedItems)) {
        // These exclusion maps are keyed by the excluded status title or issue type id; only their
        // keys are used.
        Map<String, Object> excludedFeaturesStatus = (Map<String, Object>) excludedItems.get("featuresStatus");
        Map<String, Object> excludedStoryStatus = (Map<String, Object>) excludedItems.get("storyStatus");
        Map<String, Object> excludedFeaturesIssueType = (Map<String, Object>) excludedItems.get("featuresIssueType");
        Map<String, Object> excludedStoryIssueType = (Map<String, Object>) excludedItems.get("storyIssueType");
        
        boolean hasStatusFilter = (PropertyValidator.isValid(excludedFeaturesStatus) && !excludedFeaturesStatus.isEmpty()) ||
                                  (PropertyValidator.isValid(excludedStoryStatus) && !excludedStoryStatus.isEmpty());
        boolean hasIssueTypeFilter = (PropertyValidator.isValid(excludedFeaturesIssueType) && !excludedFeaturesIssueType.isEmpty()) ||
                                    (PropertyValidator.isValid(excludedStoryIssueType) && !excludedStoryIssueType.isEmpty());
        
        // The joins below run only when some status or issue type rule exists, or when -100 asked
        // for items without an issue type to be removed.
        if (hasStatusFilter || hasIssueTypeFilter || shouldExcludeNoIssueType) {
            // Exclude items with no issue type
            if (shouldExcludeNoIssueType) {
                // This removes items with no issue type; it can run only when -100 was in the card
                // type exclusions.
                operations.add(Aggregation.match(Criteria.where("issueType").ne(null)));
            }
            // Lookup status for the item itself
            operations.add(context -> new BasicDBObject("$lookup",
                    new BasicDBObject("from", "status")
                            .append("localField", "status.$id")
                            .append("foreignField", "_id")
                            .append("as", "statusObj")));
            
            // Preserving empties keeps items whose status reference does not resolve; their status
            // title is then missing and matches no excluded title.
            operations.add(Aggregation.unwind("statusObj", true));
            
            // Lookup parent item (this item's parent reference -> parent item)
            // Skip if already added during issue type filtering above
            if (!parentLookupAdded) {
                // Joins the parent here only when the issue type block did not already do so.
                operations.add(context -> new BasicDBObject("$lookup",
                        new BasicDBObject("from", itemCollectionName)
                                .append("localField", "parent.$id")
                                .append("foreignField", "_id")
                                .append("as", "parentObj")));
                operations.add(Aggregation.unwind("parentObj", true));
                parentLookupAdded = true;
            }

            // Lookup parent's status (parent item's status -> status object)
            operations.add(context -> new BasicDBObject("$lookup",
                    new BasicDBObject("from", "status")
                            .append("localField", "parentObj.status.$id")
                            .append("foreignField", "_id")
                            .append("as", "parentStatusObj")));
            // The parent's status lets stories be excluded by their parent feature's status.
            operations.add(Aggregation.unwind("parentStatusObj", true));

            // Build exclusion conditions for both status and issueType
            List<BasicDBObject> exclusionConditions = new ArrayList<>();

            // For Features: exclude based on status title or issue type id
            if ((PropertyValidator.isValid(excludedFeaturesStatus) || PropertyValidator.isValid(excludedFeaturesIssueType))) {
                // A feature is excluded when its status title or its Jira or TFS issue type id is
                // in the feature exclusion lists.
                List<BasicDBObject> featureExclusions = new ArrayList<>();
                
                if (PropertyValidator.isValid(excludedFeaturesStatus) && !excludedFeaturesStatus.isEmpty()) {
                    List<String> excludedStatusTitles = new ArrayList<>(excludedFeaturesStatus.keySet());
                    // Status exclusions compare titles, not ids, so statuses sharing a title are
                    // excluded together.
                    featureExclusions.add(new BasicDBObject("$in", Arrays.asList("$statusObj.title", excludedStatusTitles)));
                }
                
                if (PropertyValidator.isValid(excludedFeaturesIssueType) && !excludedFeaturesIssueType.isEmpty()) {
                    // One id list is compared against both the Jira issue type id and the TFS item
                    // type, so either ALM's identifier can match.
                    List<String> excludedIssueTypeIds = new ArrayList<>(excludedFeaturesIssueType.keySet());
                    // Check both jiraIssueTypeId and tfsItemType
                    featureExclusions.add(new BasicDBObject("$or", Arrays.asList(
                        new BasicDBObject("$in", Arrays.asList("$jiraIssueTypeId", excludedIssueTypeIds)),
                        new BasicDBObject("$in", Arrays.asList("$tfsItemType", excludedIssueTypeIds))
                    )));
                }
                
                if (!featureExclusions.isEmpty()) {
                    exclusionConditions.add(new BasicDBObject("$and", Arrays.asList(
                        new BasicDBObject("$eq", Arrays.asList("$type", Item.Type.Feature.name())),
                        new BasicDBObject("$or", featureExclusions)
                    )));
                }
            }

            // For Stories: exclude based on status title or issue type id
            if ((PropertyValidator.isValid(excludedStoryStatus) || PropertyValidator.isValid(excludedStoryIssueType))) {
                // The same rules apply to user stories with the story exclusion lists.
                List<BasicDBObject> storyExclusions = new ArrayList<>();
                
                if (PropertyValidator.isValid(excludedStoryStatus) && !excludedStoryStatus.isEmpty()) {
                    List<String> excludedStatusTitles = new ArrayList<>(excludedStoryStatus.keySet());
                    storyExclusions.add(new BasicDBObject("$in", Arrays.asList("$statusObj.title", excludedStatusTitles)));
                }
                
                if (PropertyValidator.isValid(excludedStoryIssueType) && !excludedStoryIssueType.isEmpty()) {
                    List<String> excludedIssueTypeIds = new ArrayList<>(excludedStoryIssueType.keySet());
                    // Check both jiraIssueTypeId and tfsItemType
                    storyExclusions.add(new BasicDBObject("$or", Arrays.asList(
                        new BasicDBObject("$in", Arrays.asList("$jiraIssueTypeId", excludedIssueTypeIds)),
                        new BasicDBObject("$in", Arrays.asList("$tfsItemType", excludedIssueTypeIds))
                    )));
                }
                
                if (!storyExclusions.isEmpty()) {
                    exclusionConditions.add(new BasicDBObject("$and", Arrays.asList(
                        new BasicDBObject("$eq", Arrays.asList("$type", Item.Type.UserStory.name())),
                        new BasicDBObject("$or", storyExclusions)
                    )));
                }
            }

            // For Stories: ALSO exclude if PARENT FEATURE status or issueType is in the exclusion list
            if ((PropertyValidator.isValid(excludedFeaturesStatus) || PropertyValidator.isValid(excludedFeaturesIssueType))) {
                // Any item whose parent is a Feature is also excluded when that parent's status or
                // issue type falls under the feature exclusions. For example, excluding the
                // feature status Done removes open stories under a Done feature.
                List<BasicDBObject> parentFeatureExclusions = new ArrayList<>();

                if (PropertyValidator.isValid(excludedFeaturesStatus) && !excludedFeaturesStatus.isEmpty()) {
                    List<String> excludedStatusTitles = new ArrayList<>(excludedFeaturesStatus.keySet());
                    // Check PARENT FEATURE's status
                    parentFeatureExclusions.add(new BasicDBObject("$in", Arrays.asList("$parentStatusObj.title", excludedStatusTitles)));
                }

                if (PropertyValidator.isValid(excludedFeaturesIssueType) && !excludedFeaturesIssueType.isEmpty()) {
                    List<String> excludedIssueTypeIds = new ArrayList<>(excludedFeaturesIssueType.keySet());
                    // Check PARENT FEATURE's issueType
                    parentFeatureExclusions.add(new BasicDBObject("$or", Arrays.asList(
                        new BasicDBObject("$in", Arrays.asList("$parentObj.jiraIssueTypeId", excludedIssueTypeIds)),
                        new BasicDBObject("$in", Arrays.asList("$parentObj.tfsItemType", excludedIssueTypeIds))
                    )));
                }

                // The condition checks only that the parent's type is Feature; it does not check
                // the child's own type.
                if (!parentFeatureExclusions.isEmpty()) {
                    // Only applies to Stories: if parent is a Feature AND matches exclusion criteria
                    exclusionConditions.add(new BasicDBObject("$and", Arrays.asList(
                        new BasicDBObject("$eq", Arrays.asList("$parentObj.type", Item.Type.Feature.name())),
                        new BasicDBObject("$or", parentFeatureExclusions)
                    )));
                }
            }

            // Add single match stage with all exclusion conditions
            if (!exclusionConditions.isEmpty()) {
                // All conditions are combined in one match that keeps an item only if none apply.
                operations.add(context -> new BasicDBObject("$match",
                        new BasicDBObject("$expr",
                                new BasicDBObject("$not",
                                        new BasicDBObject("$or", exclusionConditions)))));
            }
        }
    }

    // 3.7 Group back by _id
    operations.add(Aggregation.group("_id")
            .first("$$ROOT").as("tempItem")
            .push("teamContainers").as("gatheredContainers")
    );

    // 3.8 Project final output
    operations.add(Aggregation.project()
            .and("_id").as("id")
            .and("tempItem.title").as("title")
            .and("tempItem.type").as("type")
            .and("tempItem.storyPoints").as("storyPoints")
            .and("tempItem.originItemId").as("originItemId")
            .and("tempItem.status").as("status")
            .and("tempItem.issueType").as("issueType")
            .and(context -> new BasicDBObject("_id", "$tempItem.parent.$id")).as("parent")
            .and("gatheredContainers").as("teamContainers")
            .and("tempItem.description").as("description")
            .and("tempItem.kendisId").as("kendisId")
    );

    // 4. Execute aggregation
    Aggregation aggregation = Aggregation.newAggregation(operations);
    // Grouping by item id rebuilds one document per item: the first unwound copy supplies the
    // fields and the pushed containers collect every matching team container. For example, an item
    // with containers for teams A, B and C on a board whose teams are A and B comes back with two
    // containers. The projection keeps only the parent's id.
    List<com.bradevan.safe.persistence.entity.Item> items =
            mongoTemplate.aggregate(aggregation, itemCollectionName, com.bradevan.safe.persistence.entity.Item.class).getMappedResults();
	Status status = null;
    Item parent = null;
    // The same light copies as in fetchItemsWithCalculatedPoints, except that items without a
    // status keep a null status here instead of the Misc placeholder.
    for (Item item : items) {
		status = new Status();
		if (PropertyValidator.isValid(item.getStatus())) {
			status.setId(item.getStatus().getId());
			status.setTitle(item.getStatus().getTitle());
			status.setCategory(item.getStatus().getCategory());
			item.setStatus(status);
		}

		if (PropertyValidator.isValid(item.getParent())) {
			parent = new Item();
			parent.setId(item.getParent().getId());
			parent.setTitle(item.getParent().getTitle());
			parent.setTfsId(item.getParent().getTfsId());
			parent.setTfsURL(item.getParent().getTfsURL());
			parent.setTfsItemTypeIcon(item.getParent().getTfsItemTypeIcon());
			parent.setJiraKey(item.getParent().getJiraKey());
			parent.setJiraURL(item.getParent().getJiraURL());
			parent.setKendisKey(item.getParent().getKendisKey());
			parent.setOriginItemId(item.getParent().getOriginItemId());
			parent.setJiraFieldByKey(item.getParent().getJiraFieldByKey());
			parent.setSequence(item.getParent().getSequence());
			item.setParent(parent);
		}

		if (PropertyValidator.isValid(item.getTeamContainers())) {
			for (TeamContainer container : item.getTeamContainers()) {
				Team team = container.getTeam();
				if (team != null) {
					team.setWorkSpaces(null);
				}
			}
		}
	}
    return items;
}
	/**
	 * Returns a new list in ascending state sequence; boards with no state or no sequence are
	 * dropped, so getStateItems never sees them.
	 */
	private List<SessionBoard> sortBoardsBySequence(List<SessionBoard> boards) throws Exception{
		if (!PropertyValidator.isValid(boards)) {
			return new ArrayList<>();
		}

		// A null or empty input returns an empty list, so callers can take its size without a null
		// check.
		return boards.stream()
				.filter(board -> board.getState() != null && board.getState().getSequence() != null)
				.sorted((b1, b2) -> {
					Integer seq1 = b1.getState().getSequence();
					Integer seq2 = b2.getState().getSequence();
					return seq1.compareTo(seq2);
				})
				.collect(Collectors.toList());
	}

    /**
     * Returns the ids of the tenant's archived issue types as ObjectIds, the same set the -100
     * card type exclusion adds to its list.
     */
    @Override
    public List<ObjectId> getArchivedIssueTypes() throws Exception {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(true).and("tenant").is(tenant));
        query.fields().include("_id");
        
        List<IssueType> archivedIssueTypes = mongoTemplate.find(query, IssueType.class);
        
        // Ids that are null are skipped; each remaining id must be a valid ObjectId hex string or
        // the conversion throws.
        return archivedIssueTypes.stream()
                .filter(Objects::nonNull)
                .map(IssueType::getId)
                .filter(Objects::nonNull)
                .map(ObjectId::new)
                .collect(Collectors.toList());
	}

	/**
	 * Stores or clears one team's description on a board. The payload needs sessionBoardId and
	 * teamId and may carry description. Missing ids or an unknown board return HTTP 200 with
	 * success false rather than an error status.
	 */
	@Override
	public ResponseEntity<Object> saveTeamLocalDescription(HashMap<String, Object> payload) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		// success starts false and becomes true only after the board is saved.
		response.put("success", false);

		String sessionBoardId = (String) payload.get("sessionBoardId");
		String teamId = (String) payload.get("teamId");
		String description = (String) payload.get("description");

		if (!PropertyValidator.isValid(sessionBoardId) || !PropertyValidator.isValid(teamId)) {
			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		if (sessionBoard == null) {
			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		// The map is created on first use so the board's description map always exists after a
		// save.
		if (sessionBoard.getTeamLocalDescriptions() == null) {
			sessionBoard.setTeamLocalDescriptions(new HashMap<>());
		}

		// A missing or blank description removes the team's entry instead of storing an empty
		// value.
		if (PropertyValidator.isValid(description)) {
			sessionBoard.getTeamLocalDescriptions().put(teamId, description);
		} else {
			sessionBoard.getTeamLocalDescriptions().remove(teamId);
		}

		sessionBoardRepository.save(sessionBoard);
		response.put("success", true);
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	/**
	 * Returns a board's whole team-to-description map under teamLocalDescriptions; a blank id, an
	 * unknown board or a board with no map all return an empty map with HTTP 200.
	 */
	@Override
	public ResponseEntity<Object> getTeamLocalDescriptions(String sessionBoardId) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		if (!PropertyValidator.isValid(sessionBoardId)) {
			response.put("teamLocalDescriptions", new HashMap<String, String>());
			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		if (sessionBoard == null) {
			response.put("teamLocalDescriptions", new HashMap<String, String>());
			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		Map<String, String> descriptions = sessionBoard.getTeamLocalDescriptions();
		if (descriptions == null) {
			descriptions = new HashMap<>();
		}
		response.put("teamLocalDescriptions", descriptions);
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	/**
	 * Returns one team's description under description; a blank id, an unknown board or a team
	 * with no entry all return an empty string.
	 */
	@Override
	public ResponseEntity<Object> getTeamLocalDescription(String sessionBoardId, String teamId) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		if (!PropertyValidator.isValid(sessionBoardId) || !PropertyValidator.isValid(teamId)) {
			response.put("description", "");
			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		if (sessionBoard == null) {
			response.put("description", "");
			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		String description = "";
		if (sessionBoard.getTeamLocalDescriptions() != null) {
			description = sessionBoard.getTeamLocalDescriptions().get(teamId);
		}
		response.put("description", description != null ? description : "");
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	/**
	 * Returns sprint-level baseline data for the board's containers and for every sprint
	 * that has velocity records. For each sprint the story ids of its last baseline audit
	 * logs are merged, together with the latest baseline date.
	 */
	@Override
	public Map<String, Object> getSprintBaselines(String sessionBoardId) throws Exception {
		Map<String, Object> sprintBaselines = new HashMap<>();
		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		if (sessionBoard == null) {
			return sprintBaselines;
		}

		// Every container id of the board is reported, even for sprints that never got a baseline.
		Set<String> sprintIds = collectSprintIds(sessionBoard);

		List<TeamSprintVelocity> tsvList =
				teamSprintVelocityRepository.findBySessionBoardId(sessionBoardId);
		// Without velocity records, every container is reported as having no baseline.
		if (!PropertyValidator.isValid(tsvList)) {
			for (String sprintId : sprintIds) {
				Map<String, Object> entry = new HashMap<>();
				entry.put("hasBaseline", false);
				sprintBaselines.put(sprintId, entry);
			}
			return sprintBaselines;
		}

		// Collect a unique set of AuditLog IDs for each sprint across all teams to prevent duplicates
		Map<String, Set<String>> allAuditIdsPerSprint = new HashMap<>();
		// Sprint ids from velocity records are added too, so sprints outside the board's
		// containers are still reported. Records with no sprint id are ignored, and records with
		// no baseline audit log only register the sprint.
		for (TeamSprintVelocity tsv : tsvList) {
			String sid = tsv.getSprintId();
			if (!PropertyValidator.isValid(sid)) continue;
			sprintIds.add(sid);
			String auditLogId = tsv.getLastBaseLineAuditLogId();
			if (!PropertyValidator.isValid(auditLogId)) continue;
			Set<String> ids = allAuditIdsPerSprint.get(sid);
			if (ids == null) {
				ids = new HashSet<>();
				allAuditIdsPerSprint.put(sid, ids);
			}
			ids.add(auditLogId);
		}

		// Fetch all required audit logs in one go
		Set<String> auditIdsToFetch = new HashSet<>();
		// All audit log ids across sprints are collected so they can be fetched in one query.
		for (Set<String> ids : allAuditIdsPerSprint.values()) {
			auditIdsToFetch.addAll(ids);
		}
		
		Map<String, AuditLog> auditLogMap = new HashMap<>();
		if (!auditIdsToFetch.isEmpty()) {
			// Logs that cannot be found are simply absent from the map; their ids then contribute
			// no stories or date.
			List<AuditLog> auditLogs = auditLogRepository.findByIdIn(auditIdsToFetch);
			if (PropertyValidator.isValid(auditLogs)) {
				for (AuditLog al : auditLogs) {
					if (al != null && PropertyValidator.isValid(al.getId())) {
						auditLogMap.put(al.getId(), al);
					}
				}
			}
		}

		// Cache to hold parsed auditData to prevent re-parsing the same audit across sprints
		Map<String, Map<String, Set<String>>> parsedCache = new HashMap<>();

		// Each sprint's entry has hasBaseline, and when true a storyIds union and the latest
		// baselineDate found.
		for (String sprintId : sprintIds) {
			Map<String, Object> entry = new HashMap<>();
			Set<String> auditIds = allAuditIdsPerSprint.get(sprintId);

			if (auditIds != null && !auditIds.isEmpty()) {
				entry.put("hasBaseline", true);

				Set<String> unionStoryIds = new HashSet<>();
				Date latestDate = null;

				for (String auditId : auditIds) {
					// Parse the audit log only once per auditId
					Map<String, Set<String>> byContainer;
					// The same audit log is often shared by several teams and sprints, so its
					// parsed form is cached per id.
					if (parsedCache.containsKey(auditId)) {
						byContainer = parsedCache.get(auditId);
					} else {
						AuditLog audit = auditLogMap.get(auditId);
						byContainer = parseStoryIdsByContainer(audit);
						parsedCache.put(auditId, byContainer);
					}

					// The parsed map is keyed by container id or origin id, so a story is counted
					// for a sprint when either id equals the sprint id. For example, audits from
					// two teams listing s1 and s2, and s2 and s3, give the union [s1, s2, s3].
					Set<String> containerStories = byContainer.get(sprintId);
					if (containerStories != null) {
						unionStoryIds.addAll(containerStories);
					}

					// baselineDate is the newest createdOn among the sprint's audit logs; it is
					// omitted when none has a date.
					AuditLog auditForDate = auditLogMap.get(auditId);
					if (auditForDate != null && auditForDate.getCreatedOn() != null
							&& (latestDate == null || auditForDate.getCreatedOn().after(latestDate))) {
						latestDate = auditForDate.getCreatedOn();
					}
				}

				entry.put("storyIds", new ArrayList<>(unionStoryIds));
				if (latestDate != null) {
					entry.put("baselineDate", latestDate);
				}
			} else {
				entry.put("hasBaseline", false);
			}
			sprintBaselines.put(sprintId, entry);
		}

		return sprintBaselines;
	}

	/**
	 * Gather the ids of the board's containers.
	 */
	private Set<String> collectSprintIds(SessionBoard sessionBoard) {
		Set<String> sprintIds = new HashSet<>();
		if (PropertyValidator.isValid(sessionBoard.getContainers())) {
			for (Container c : sessionBoard.getContainers()) {
				if (c != null && PropertyValidator.isValid(c.getId())) {
					sprintIds.add(c.getId());
				}
			}
		}
		return sprintIds;
	}

	/**
	 * Walks auditData and returns storyId sets grouped by the container id (or its origin id)
	 * the story was assigned to. Items without a parent are skipped.
	 */
	private Map<String, Set<String>> parseStoryIdsByContainer(AuditLog audit) {
		Map<String, Set<String>> containerToStoryIds = new HashMap<>();
		if (audit == null) return containerToStoryIds;
		String auditData = audit.getAuditData();
		if (!PropertyValidator.isValid(auditData)) return containerToStoryIds;

		// auditData is streamed rather than bound to objects. It is expected to be a top-level
		// object whose values are item objects; non-object values are skipped whole.
		try (JsonParser jp = JSON_FACTORY.createParser(auditData)) {
			// Any other top-level shape yields an empty map.
			if (jp.nextToken() != JsonToken.START_OBJECT) return containerToStoryIds;
			while (jp.nextToken() == JsonToken.FIELD_NAME) {
				jp.nextToken();
				if (jp.currentToken() != JsonToken.START_OBJECT) {
					jp.skipChildren();
					continue;
				}

				String itemId = null;
				boolean hasParent = false;
				Set<String> containerIds = new HashSet<>();

				// Reads the item's fields in order; only id, parent and teamContainers matter, and
				// every other value is skipped with its children.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken();
					if ("id".equals(field)) {
						itemId = jp.getValueAsString();
					} else if ("parent".equals(field)) {
						// An explicit null parent or a missing parent field leaves the item out,
						// so only items with a parent, such as stories under a feature, are
						// recorded.
						hasParent = jp.currentToken() != JsonToken.VALUE_NULL;
						jp.skipChildren();
					} else if ("teamContainers".equals(field)) {
						// Each team container's nested container object contributes both its id
						// and its originItemId. For example, a container with id c1 and
						// originItemId c0 records the story under both c1 and c0.
						if (jp.currentToken() == JsonToken.START_ARRAY) {
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								if (jp.currentToken() == JsonToken.START_OBJECT) {
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										String tcField = jp.getCurrentName();
										jp.nextToken();
										if ("container".equals(tcField)
												&& jp.currentToken() == JsonToken.START_OBJECT) {
											while (jp.nextToken() != JsonToken.END_OBJECT) {
												String cField = jp.getCurrentName();
												jp.nextToken();
												if ("id".equals(cField)
														|| "originItemId".equals(cField)) {
													String val = jp.getValueAsString();
													if (PropertyValidator.isValid(val)) {
														containerIds.add(val);
													}
												} else {
													jp.skipChildren();
												}
											}
										} else {
											jp.skipChildren();
										}
									}
								} else {
									jp.skipChildren();
								}
							}
						} else {
							jp.skipChildren();
						}
					} else {
						jp.skipChildren();
					}
				}

				// The story is added under every container id gathered for it.
				if (hasParent && PropertyValidator.isValid(itemId)) {
					for (String cid : containerIds) {
						Set<String> set = containerToStoryIds.get(cid);
						if (set == null) {
							set = new HashSet<>();
							containerToStoryIds.put(cid, set);
						}
						set.add(itemId);
					}
				}
			}
		} catch (Exception e) {
			// A parse error is logged and the entries gathered before the error are still
			// returned.
			LOGGER.error("Error parsing auditData for auditLogId=" + audit.getId(), e);
		}

		return containerToStoryIds;
	}

	/**
	 * parentId is a comma-separated id list, tried as item links first, then as Jira dependencies. Each match's conversations are
	 * replaced by the given ones.
	 */
	@Override
	public ResponseEntity<Object> saveConversationByItemLink(String parentId, List<Conversation> conversations)
			throws Exception {

		// parentId is a comma-separated id list. The ids are tried as item links first, then as
		// Jira dependencies.
		List<String> itemLinkIds = Arrays.asList(parentId.split(","));
		// The lookup result is cast to ArrayList, so the repository must return that list type.
		ArrayList<ItemLink> itemLinks = (ArrayList<ItemLink>) customRepository
				.getItemLink(itemLinkIds);
		if (PropertyValidator.isValid(conversations)) {
			for (Conversation conv : conversations) {
				// Only conversations without an id send a comment notification, one per matched
				// link.
				if(!PropertyValidator.isValid(conv.getId())) {
				// mentions are written as [-value]
				Pattern p = Pattern.compile("\\[-(.*?)\\]");
				// The list built inside this loop is not used after the loop.
				Matcher m = p.matcher(conv.getText());
				while (m.find()) {
					ArrayList<String> emails = new ArrayList<>();
					emails.add(m.group(1));
				}
				// One comment notification per matched item link, carrying the raw text with its
				// mention markup.
				itemLinks.forEach(link -> {
				
					// The same link is passed as both the new and the old copy, since a comment
					// does not change the link itself.
					notificationService.startNotificationThread(link,
							link,
							"dependency_comment_template",
							false,conv.getText());
					
				
			});
				}
			}
		}
		// All given conversations are saved, including ones that already have ids.
		conversations = conversationRepository.save(conversations);
		if (PropertyValidator.isValid(itemLinks)) {

			for (ItemLink itemLink : itemLinks) {
				// Each link's conversation list is replaced by the given list, not appended to.
				itemLink.setConversations(conversations);
			}
			// Links are saved after the conversations, so they reference the saved conversation
			// ids.
			itemLinkRepository.save(itemLinks);
			// Touching each user loads it before the response is serialized.
			conversations.forEach(con->{
				con.getUser();
			});

			return new ResponseEntity<>(itemLinks, HttpStatus.OK);
		} else {
			ArrayList<ItemJiraDependency> itemJiraDependencies = (ArrayList<ItemJiraDependency>) itemJiraDependencyRepository
					.findByIdIn(itemLinkIds);
			// Dependencies are used only when no item link matched the ids.
			if (PropertyValidator.isValid(itemJiraDependencies)) {
				for (ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
					itemJiraDependency.setConversations(conversations);
				}
				itemJiraDependencyRepository.save(itemJiraDependencies);
				conversations.forEach(con->{
					con.getUser();
				});
				return new ResponseEntity<>(itemJiraDependencies, HttpStatus.OK);
			} else {
				// Null is returned when the ids match neither item links nor dependencies.
				return null;
			}

		}
	}
}
