package com.bradevan.safe.persistence.repository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.LockedObject;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);
	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private AuditLogRepository auditLogRepository;

	/**
	 * Records a baseline or spill-over audit log for each team and sprint key, updates the
	 * matching velocities, then pushes or returns the result. An exception inside the try is only
	 * logged, so the response is still built from whatever state was reached.
	 */
	public HashMap<String, Object> saveSpillOverOver(String uname, Map<String, Object> mapBidByTidSid, List<String> tids,
			List<String> sids, String cid, String syncId, Boolean isSpillOver, JiraSprint jiraSprint,
			List<Item> itemsForAuditLog, boolean updateTSV) throws Exception {

		Gson gson = new GsonBuilder().setDateFormat(DateFormat.FULL, DateFormat.FULL).create();

		HashMap<String, Object> response = new HashMap<>();
		List<String> tcIds = new ArrayList<String>();
		List<SessionBoard> sb = new ArrayList<>();
		Map<String, String> baseLineDataIds = new HashMap<String, String>();
		HashMap<String, AuditLog> auditMap = new HashMap<String, AuditLog>();
		HashMap<String, Map<String, Object>> iMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> _baseLines = new HashMap<String, Map<String, Object>>();
		HashMap<String, TeamSprintVelocity> velMap = new HashMap<String, TeamSprintVelocity>();

		List<String> bids = (List<String>) mapBidByTidSid.get("bids");
		Date now = new Date();
		List<TeamSprintVelocity> tcVels = null;
		boolean isSpecficItemsUpdate = false;
		// Any value under "debug", even false, turns on the step logging.
		boolean debug = mapBidByTidSid.get("debug") != null;
		// Keys are teamId + "_" + sprintId and are split on "_" further down, so team and sprint
		// ids must not contain an underscore.
		String token = "_";

		try {

			for (String bid : bids) {
				sb.add(new SessionBoard(bid));
			}

			if (debug) {
				LOGGER.debug("1..... start-end Sprint ..... srvice.....");
			}

			List<Item> items = null;
			Map<String, Object> tcMAP = findTeamContainers(tcIds, KendisUtils.getListAsObjectIds(tids),
					KendisUtils.getListAsObjectIds2(sids), null, null);
			tcVels = teamSprintVelocityRepository.findBySessionBoardIdInAndSprintIdInAndTeamIdIn(bids, sids, tids);
			// A spill-over reads no items. A baseline uses the given items if there are any;
			// otherwise it loads all non-archived user stories of the boards' team containers.
			if (!isSpillOver) {
				if (!PropertyValidator.isValid(itemsForAuditLog)) {
					items = itemRepository.findBySessionBoardsInAndTeamContainersIdInAndTypeAndArchiveNot(sb, tcIds,
							Item.Type.UserStory.name(), true);
				} else {
					items = itemsForAuditLog;
					isSpecficItemsUpdate = true;
				}
			}

			if (debug) {
				LOGGER.debug("2..... start-end Sprint ..... fetched.....");
			}

			if (PropertyValidator.isValid(tcVels)) {
				for (TeamSprintVelocity tcVel : tcVels) {
					// reset committed load before recalculating it
					if (!isSpillOver) {
						// Committed load is rebuilt from zero below. Without this reset, stories
						// would be counted again on every baseline.
						tcVel.setCommitedLoad(0.0);
					}
					String tid_sid = tcVel.getTeamId() + token + tcVel.getSprintId();
					velMap.put(tid_sid, tcVel);
					if (isSpillOver) {
					}
				}
			} else {
				tcVels = new ArrayList<>();
			}

			if (baseLineDataIds.size() > 0) {

				if (debug) {
					LOGGER.debug(
							"3..... start-end Sprint ..... pervuios start sprints from AuditLog using findByIdIn.....");
				}
				List<AuditLog> lastAudit = auditLogRepository.findByIdIn(baseLineDataIds.keySet());
				if (PropertyValidator.isValid(lastAudit)) {
					TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {
					};
					for (int i = 0; i < lastAudit.size(); i++) {
						if (baseLineDataIds.containsKey(lastAudit.get(i).getId())) {
							_baseLines.put(baseLineDataIds.get(lastAudit.get(i).getId()),
									gson.fromJson(lastAudit.get(i).getAuditData(), T.getType()));
						}
					}
				}
				if (debug) {
					LOGGER.debug("4..... start-end Sprint ..... AuditLog fetching done.....");
				}
			}

			for (String bid : bids) {
				List<String> bTids = (List<String>) mapBidByTidSid.get("tids_" + bid);
				List<String> bSids = (List<String>) mapBidByTidSid.get("sids_" + bid);

				if (PropertyValidator.isValid(bTids) && bTids.size() > 0 && PropertyValidator.isValid(bSids)
						&& bSids.size() > 0) {
					for (String sprintId : bSids) {
						for (String teamId : bTids) {
							String tid_sid = teamId + token + sprintId;
							if (!velMap.containsKey(tid_sid)) {
								TeamSprintVelocity tsv = new TeamSprintVelocity();
								tsv.setTeamId(teamId);
								tsv.setSprintId(sprintId);
								tsv.setVelocity(0.0);
								tsv.setCommitedLoad(0.0);
								// The board id comes from the map under the "teamId_sprintId" key.
								// The tenant is set only when the board id itself is also a key.
								tsv.setSessionBoardId((String) mapBidByTidSid.get(tid_sid));
								if (mapBidByTidSid.containsKey(tsv.getSessionBoardId())) {
									tsv.setTenant((String) mapBidByTidSid.get("tenant_" + tsv.getSessionBoardId()));
								}
								velMap.put(tid_sid, tsv);

								tcVels.add(tsv);
							}

							// Every listed team and sprint pair gets an item map, even one that
							// ends up with no stories.
							iMap.put(tid_sid, new HashMap<String, Object>());
						}
					}
				}
			}

			if (debug) {
				LOGGER.debug("5..... start-end Sprint ..... Team/Sprint Vel Map created");
			}

			List<SessionBoard> baords = null;
			if (PropertyValidator.isValid(items)) {

				if (debug) {
					LOGGER.debug("6..... start-end Sprint ..... processing items size [" + items.size() + "] ");
				}

				for (Item item : items) {

					Map<String, Object> tc = null;
					if (PropertyValidator.isValid(item.getTeamContainers())
							&& PropertyValidator.isValid(item.getTeamContainers().get(0))) {
						// Only the item's first team container decides its team and sprint.
						tc = (Map<String, Object>) tcMAP.get(item.getTeamContainers().get(0).getId());
					}
					if (PropertyValidator.isValid(tc)) {
						if (baords == null) {
							baords = item.getSessionBoards();
						}

						String key = item.getJiraId();
						Item feature = item.getParent();
						List<TeamContainer> parenTcs = feature != null ? feature.getTeamContainers() : null;
						// Item key fallback order: jiraId, then tfsId, then originItemId, then id.
						if (!PropertyValidator.isValid(key)) {
							key = item.getTfsId();
						}
						if (!PropertyValidator.isValid(key)) {
							key = item.getOriginItemId();
						}

						if (!PropertyValidator.isValid(key)) {
							key = item.getId();
						}

						// team_sprint_id
						if (PropertyValidator.isValid(feature) && PropertyValidator.isValid(parenTcs)) {

							// This pair must be one registered in the loop above, because iMap and
							// velMap are read for it without a null check.
							String tid_sid = ((Map<String, Object>) tc.get("team")).get("id") + token
									+ ((Map<String, Object>) tc.get("container")).get("id");

							// Every recorded item is given the board list of the first item that
							// matched.
							item.setSessionBoards(baords);

							HashMap<String, Object> trimedItem = (HashMap<String, Object>) item.toMap();
							List<Map<String, Object>> tcList = new ArrayList<Map<String, Object>>();
							if (tc != null) {
								tcList.add(tc);
							}
							trimedItem.put("teamContainers", tcList);

							HashMap<String, Object> parent = (HashMap<String, Object>) feature.toMap();

							String featureKey = null;
							String featureKeyLink = null;

							HashMap<String, Object> _parent = (HashMap<String, Object>) trimedItem.get("parent");

							if (PropertyValidator.isValid(_parent)) {
								if (PropertyValidator.isValid(feature.getJiraId())) {
									featureKey = feature.getJiraKey();
									_parent.put("keyType", "jiraKey");
									_parent.put("jiraIssueTypeId", feature.getJiraIssueTypeId());

								} else if (PropertyValidator.isValid(feature.getTfsId())) {
									featureKey = feature.getTfsId();
									featureKeyLink = feature.getTfsURL();
									_parent.put("keyType", "tfsId");
									_parent.put("tfsItemTypeIcon", feature.getTfsItemTypeIcon());
								} else if (PropertyValidator.isValid(feature.getKendisKey())) {
									featureKey = feature.getKendisKey();
									featureKeyLink = feature.getExternalReferenceURL();
									_parent.put("keyType", "kendisKey");
								} else if (PropertyValidator.isValid(feature.getJiraKey())) {
									featureKey = feature.getJiraKey();
									featureKeyLink = feature.getExternalReferenceURL();
									_parent.put("keyType", "kendisKey");
								}

								_parent.put("key", featureKey);
								_parent.put("keyLink", featureKeyLink);

							}

							String key2 = feature.getJiraId();
							if (!PropertyValidator.isValid(key2)) {
								key2 = feature.getTfsId();
							}
							if (!PropertyValidator.isValid(key2)) {
								key2 = feature.getOriginItemId();
							}

							if (!PropertyValidator.isValid(key2)) {
								key2 = feature.getId();
							}

							// The parent feature is stored once per team and sprint. Its team
							// containers are resolved through tcMAP, and unknown ones are dropped.
							if (iMap.get(tid_sid) != null && !iMap.get(tid_sid).containsKey(key2)) {
								tcList = new ArrayList<Map<String, Object>>();
								if (PropertyValidator.isValid(parenTcs)) {
									for (int j = 0; j < parenTcs.size(); j++) {
										tc = (Map<String, Object>) tcMAP.get(parenTcs.get(j).getId());
										if (tc != null) {
											tcList.add(tc);
										}
									}
								}
								parent.put("teamContainers", tcList);
								iMap.get(tid_sid).put(key2, parent);
							}
							iMap.get(tid_sid).put(key, trimedItem);

							TeamSprintVelocity tsv = velMap.get(tid_sid);
							if (updateTSV) {
								if (isSpillOver) {
									tsv.setLastSpillOverDate(now);
								} else {
									// Example: stories with 3, 5 and 8 points in one team and
									// sprint give a committed load of 16.
									tsv.setCommitedLoad(tsv.getCommitedLoad() + item.getStoryPoints());
									tsv.setLastBaseLineDate(now);
								}
							}
						}
					}
				}
			}

			if (debug) {
				LOGGER.debug("7..... start-end Sprint ..... processing for new Audit logs");
			}

			Set<String> tids_sids = iMap.keySet();
			for (String tid_sid : tids_sids) {

				if (PropertyValidator.isValid(iMap.get(tid_sid))) {
					Set<String> keys = iMap.get(tid_sid).keySet();
					for (String key : keys) {
						if (_baseLines.containsKey(tid_sid)) {
							// Drops every key still present from the previous baseline, so a
							// spill-over keeps only the entries that are gone.
							_baseLines.get(tid_sid).remove(key);
						}
					}

					// At most one audit log is kept per team and sprint key.
					if (!auditMap.containsKey(tid_sid)) {
						AuditLog log = new AuditLog();
						log.setId(ObjectId.get().toHexString());
						log.setCreatedBy(uname);
						log.setUpdatedBy(uname);
						log.setCreatedOn(now);
						log.setUpdatedOn(now);
						log.setEventType(isSpillOver ? "SPILL_OVER" : "BASE_LINE");
						log.setSessionBoardId((String) mapBidByTidSid.get(tid_sid));
						log.setAuditMeta(new HashMap<String, Object>());
						// When specific items were passed in, the log links to the last baseline
						// log and lists their keys. Each key is the jiraKey, else the tfsId, else
						// the kendisKey.
						if (PropertyValidator.isValid(itemsForAuditLog)) {
							log.setLinkedBaseLineAuditLogId(PropertyValidator.isValid(velMap.get(tid_sid))
									? velMap.get(tid_sid).getLastBaseLineAuditLogId()
									: null);
							List<String> itemKeys = new ArrayList<String>();
							if (PropertyValidator.isValid(items)) {
								itemKeys = items.stream().map((item) -> {
									if (PropertyValidator.isValid(item.getJiraKey()))
										return item.getJiraKey();
									if (PropertyValidator.isValid(item.getTfsId()))
										return item.getTfsId();

									return item.getKendisKey();
								}).collect(Collectors.toList());

								log.getAuditMeta().put("itemKeys", itemKeys);
							}

						}
						if (mapBidByTidSid.containsKey(log.getSessionBoardId())) {

							log.setTenant((String) mapBidByTidSid.get("tenant_" + log.getSessionBoardId()));
						}
						String[] team_sprint = tid_sid.split(token);
						log.getAuditMeta().put("teamId", team_sprint[0]);
						log.getAuditMeta().put("sprintId", team_sprint[1]);
						auditMap.put(tid_sid, log);

					}

					// A spill-over stores what remains of the baseline, or {} if there is none. A
					// baseline stores the current item map.
					if (isSpillOver) {
						if (_baseLines.containsKey(tid_sid)) {
							auditMap.get(tid_sid).setAuditData(gson.toJson(_baseLines.get(tid_sid)));
						} else {
							auditMap.get(tid_sid).setAuditData(gson.toJson(new HashMap<String, Object>()));
						}
					} else {
						auditMap.get(tid_sid).setAuditData(gson.toJson(iMap.get(tid_sid)));

					}
				}
			}

			if (debug) {
				LOGGER.debug("8..... start-end Sprint ..... processed new Audit logs size [" + auditMap.size() + "]");
			}

			List<AuditLog> missed = new ArrayList<AuditLog>();
			for (String key : tids_sids) {

				if (velMap.containsKey(key) && auditMap.containsKey(key)) {
					// A spill-over needs an earlier baseline date and log id. Without them the log
					// is moved to missed as SKIP_SPILL_OVER, and it is not part of the returned
					// auditMap.
					if (isSpillOver) {
						if (PropertyValidator.isValid(velMap.get(key).getLastBaseLineDate())
								&& PropertyValidator.isValid(velMap.get(key).getLastBaseLineAuditLogId())) {
							if (updateTSV) {
								velMap.get(key).setLastSpillOverAuditLogId(auditMap.get(key).getId());
								velMap.get(key).setLastSpillOverDate(now);
							}
						} else {
							if (updateTSV)
								velMap.remove(key);

							AuditLog empty = auditMap.remove(key);
							empty.setEventType("SKIP_SPILL_OVER");
							missed.add(empty);
						}
					} else {

						// BASE_LINE_2 marks a key that already had a baseline log.
						if (PropertyValidator.isValid(velMap.get(key).getLastBaseLineAuditLogId())
								&& auditMap.containsKey(key)) {
							auditMap.get(key).setEventType("BASE_LINE_2");
						}

						if (updateTSV) {
							velMap.get(key).setLastBaseLineAuditLogId(auditMap.get(key).getId());
							velMap.get(key).setLastBaseLineDate(now);
							velMap.get(key).setLastSpillOverAuditLogId(null);
						} else {
							// Passing items without updating velocities records the event as
							// ITEM_ADD.
							if(isSpecficItemsUpdate) {
								auditMap.get(key).setEventType("ITEM_ADD");
							}
						}

					}

				}
			}

			boolean saveData = true;
			if (isSpillOver) {
				saveData = true;
			}

			if (saveData) {
				// Audit logs are saved before velocities, so the velocities' log ids point at logs
				// that were just stored.
				auditLogRepository.save(auditMap.values());
				if (debug) {
					LOGGER.debug("9..... start-end Sprint ..... saved Audit logs");
				}

				if (updateTSV)
					tcVels = teamSprintVelocityRepository.save(tcVels);

				if (debug) {
					LOGGER.debug("10..... start-end Sprint ..... saved Team/Sprint Vel");
				}

			} else {
				auditMap = new HashMap<>();
				tcVels = new ArrayList<>();
			}

			if (missed.size() > 0) {
				auditLogRepository.save(missed);
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		Map<String, Object> metaMap = new HashMap<String, Object>();

		response.put("type", "Board");
		metaMap.put("event", "Velocity");
		metaMap.put("type", "Board");
		// When there is no syncId, the push is flagged as coming from Jira.
		if (syncId == null) {
			metaMap.put("isJira", true);
		} else {
			metaMap.put("syncId", syncId);
		}

		// A board id is added only when exactly one board was processed.
		if (bids.size() == 1) {
			metaMap.put("boardId", bids.get(0));
		}

		response.put("metaMap", gson.toJson(metaMap));
		response.put("auditMap", gson.toJson(auditMap));
		response.put("velocities", tcVels);
		response.put("sprintIds", sids);

		if (jiraSprint != null) {
			response.put("sprintJiraId", jiraSprint.getId());
			response.put("sprintState", jiraSprint.getState());
		}
		response.put("time", now.getTime());
		if (isSpillOver) {
			response.put("isSpillOver", isSpillOver);
		}
		response.put("end_action", mapBidByTidSid.get("end_action"));

		// With a syncId the message is broadcast, and with a cid it goes to that client. With
		// neither, auditMap is returned as objects instead of JSON.
		if (PropertyValidator.isValid(syncId)) {
			PushSender.sendMsg(gson.toJson(response));
			if (debug) {
				LOGGER.debug("11..... start-end Sprint ..... pushed");
			}
		} else if (PropertyValidator.isValid(cid)) {
			PushSender.sendPushMsg(cid, gson.toJson(response));
			if (debug) {
				LOGGER.debug("12..... start-end Sprint ..... pushed");
			}

		} else {
			response.put("auditMap", auditMap);
		}
		return response;
	}

	@Override
	public List<CanvasBoard> getSystemTemplates(Boolean isSystem) {

		Query query = new Query();
		// Returns boards whose isSystem field is true.
		query.addCriteria(Criteria.where("isSystem").is(true));

		List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);

		return boards;
	}

	public void checkIfSessionLocked(String sessionId, String currentEvent) throws BradevanJiraException {
		// 10 * 60 * 1000 - 1 = 599,999 ms, one millisecond under ten minutes.
		checkIfSessionLockedWithTime(sessionId, currentEvent, 10 * 60 * 1000 - 1L);
	}

	public void checkIfSessionLocked(String sessionId, String currentEvent, String type) throws BradevanJiraException {
		checkIfSessionLockedWithTime(sessionId, currentEvent, 10 * 60 * 1000 - 1L, type);
	}

	public void checkIfSolutionBoardLocked(String sessionId, String currentEvent, String type)
			throws BradevanJiraException {
		checkIfSolutionBoardLockedWithTime(sessionId, currentEvent, 10 * 60 * 1000 - 1L, type);

	}

	public void checkIfRiskRegisterLocked(String sessionId, String currentEvent, String type)
			throws BradevanJiraException {
		checkIfRiskRegisterLockedWithTime(sessionId, currentEvent, 10 * 60 * 1000 - 1L, type);

	}

	/**
	 * True only when a session lock with no type exists and is no older than waitTime. waitTime is
	 * unboxed, so it must not be null.
	 */
	public boolean isLockedObjectFound(String sessionId, String currentEvent, Long waitTime)
			throws BradevanJiraException {
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionId").is(sessionId));
		query.addCriteria(Criteria.where("type").is(null));

		LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
		if (PropertyValidator.isValid(locked)) {

			// A lock exactly waitTime old still counts as held, matching the <= check used when
			// acquiring.
			if ((System.currentTimeMillis() - locked.getLockTime()) > waitTime) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Takes the session lock, or throws a LOCKED status while another lock with no type is younger
	 * than or equal to waitTime. An expired lock is replaced by one stamped now.
	 */
	public void checkIfSessionLockedWithTime(String sessionId, String currentEvent, Long waitTime)
			throws BradevanJiraException {
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionId").is(sessionId));
		// A notification event is blocked only by a lock held for a notification event.
		if ("NOTIFICATION_EVENT".equals(currentEvent))
			query.addCriteria(Criteria.where("lockedForEvent").is(currentEvent));
		query.addCriteria(Criteria.where("type").is(null));
		LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
		if (PropertyValidator.isValid(locked)) {

			Long diff = System.currentTimeMillis() - locked.getLockTime();
			if (diff <= waitTime) {
				// Notifications get the remaining milliseconds as the message. Other events get
				// the name of the event holding the lock.
				if ("NOTIFICATION_EVENT".equals(currentEvent))
					throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()),
							"" + (waitTime - diff));
				else
					throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()),
							"Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
			} else {
				// The stale lock is removed before the new one is saved, so one lock per session
				// is kept.
				removeSessionLock(sessionId);
				mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis()));
			}
		} else {
			mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis()));
		}

	}

}
