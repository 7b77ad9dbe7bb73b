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
public class CustomRepositoryImpl<T extends Object> implements CustomRepository {

	@Autowired
	private MongoTemplate	mongoTemplate;

	private static final Logger LOGGER=LoggerFactory.getLogger(CustomRepositoryImpl.class);

	@Autowired
	private TeamSprintVelocityRepository	teamSprintVelocityRepository;

	@Autowired
	private ItemRepository	itemRepository;

	@Autowired
	private AuditLogRepository	auditLogRepository;

	public HashMap<String, Object> saveSpillOverOver(String uname, Map<String, Object> mapBidByTidSid, List<String> tids, List<String> sids,
	        String cid, String syncId, Boolean isSpillOver, JiraSprint jiraSprint, List<Item> itemsForAuditLog,
	        boolean updateTSV) throws Exception {
	
		// The same Gson writes audit data and the pushed response, with dates in the FULL style.
		Gson gson = new GsonBuilder().setDateFormat(DateFormat.FULL, DateFormat.FULL).create();
	
		HashMap<String, Object> response = new HashMap<>();
	
		List<String> tcIds = new ArrayList<>();
		List<SessionBoard> sb = new ArrayList<>();
	
		Map<String, String> baseLineDataIds = new HashMap<>();
	
		HashMap<String, AuditLog> auditMap = new HashMap<>();
		HashMap<String, Map<String, Object>> iMap = new HashMap<>();
		Map<String, Map<String, Object>> _baseLines = new HashMap<>();
		HashMap<String, TeamSprintVelocity> velMap = new HashMap<>();
	
		// mapBidByTidSid carries "bids", "tids_<bid>" and "sids_<bid>", "tenant_<bid>", the board
		// id under each teamId_sprintId key, and optional "debug" and "end_action".
		List<String> bids = (List<String>) mapBidByTidSid.get("bids");
	
		Date now = new Date();
		List<TeamSprintVelocity> tcVels = null;
	
		boolean isSpecficItemsUpdate = false;
		boolean debug = mapBidByTidSid.get("debug") != null;
		// Team and sprint ids are joined with this token into a "teamId_sprintId" key. Splitting
		// it back below takes part 0 as team and part 1 as sprint, so neither id may contain "_".
		String token = "_";
		try {
	
			for (String bid : bids) {
				sb.add(new SessionBoard(bid));
			}
	
			if(debug) {
				LOGGER.debug( "1..... start-end Sprint ..... srvice....."+  "");
			}
	
			List<Item> items = null;
			Map<String, Object> tcMAP = findTeamContainers(tcIds, KendisUtils.getListAsObjectIds(tids),
			        KendisUtils.getListAsObjectIds2(sids), null, null);
	
			tcVels = teamSprintVelocityRepository.findBySessionBoardIdInAndSprintIdInAndTeamIdIn(bids, sids, tids);
	
			// A spill-over loads no items, so its item maps stay empty. A baseline uses the
			// caller's items when given, and marks the run as item-specific. Otherwise it uses all
			// non-archived user stories on the boards.
			if(!isSpillOver) {
				if(!PropertyValidator.isValid(itemsForAuditLog)) {
					items = itemRepository.findBySessionBoardsInAndTeamContainersIdInAndTypeAndArchiveNot(sb , tcIds ,
					        Item.Type.UserStory.name() , true);
				} else {
					items = itemsForAuditLog;
					isSpecficItemsUpdate = true;
				}
			}
	
			if(debug) {
				LOGGER.debug( "2..... start-end Sprint ..... fetched....."+ "");
			}
	
			// A baseline resets the committed load to 0 before the item loop adds story points
			// back. Without the reset, load would pile up on each run.
			if (PropertyValidator.isValid(tcVels)) {
				for (TeamSprintVelocity tcVel : tcVels) {
					if (!isSpillOver) {
						tcVel.setCommitedLoad((double)0);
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
				if(debug) {
					LOGGER.debug("3..... start-end Sprint ..... pervuios start sprints from AuditLog using findByIdIn....."+ "");
				}
				List<AuditLog> lastAudit = auditLogRepository.findByIdIn(baseLineDataIds.keySet());
				if (PropertyValidator.isValid(lastAudit)) {
	
					TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {
					};
	
					for (int i = 0; i < lastAudit.size(); i++) {
						if (baseLineDataIds.containsKey(lastAudit.get(i).getId())) {
							_baseLines.put((String) baseLineDataIds.get(lastAudit.get(i).getId()),
							        gson.fromJson(lastAudit.get(i).getAuditData(), T.getType()));
						}
					}
	
				}
				if(debug) {
					LOGGER.debug( "4..... start-end Sprint ..... AuditLog fetching done....."+ "");
				}
			}
	
			// Every team × sprint pair of every board gets a velocity row, with zero velocity and
			// load if none is stored, and an empty item map. Each pair therefore gets an audit log
			// even with no items. For example, 2 teams and 3 sprints give 6 keys.
			for (String bid : bids) {
	
				List<String> bTids = (List<String>) mapBidByTidSid.get("tids_" + bid);
				List<String> bSids = (List<String>) mapBidByTidSid.get("sids_" + bid);
	
				if (PropertyValidator.isValid(bTids) && bTids.size() > 0 && PropertyValidator.isValid(bSids) && bSids.size() > 0 ) {
	
					for (String sprintId : bSids) {
						for (String teamId : bTids) {
	
							String tid_sid = teamId + token + sprintId;
	
							if(!velMap.containsKey(tid_sid)) {
								TeamSprintVelocity tsv = new TeamSprintVelocity();
								tsv.setTeamId(teamId);
								tsv.setSprintId(sprintId);
								tsv.setVelocity((double)0);
								tsv.setCommitedLoad((double)0);
								tsv.setSessionBoardId((String) mapBidByTidSid.get(tid_sid));
								if( mapBidByTidSid.containsKey(tsv.getSessionBoardId()) ) {
									tsv.setTenant((String) mapBidByTidSid.get("tenant_"+tsv.getSessionBoardId()));
								}
	
								velMap.put(tid_sid, tsv);
								tcVels.add(tsv);
							}
							iMap.put(tid_sid, new HashMap<>());
						}
					}
				}
			}
	
			if(debug) {
				LOGGER.debug( "5..... start-end Sprint ..... Team/Sprint Vel Map created"+ "");
			}
	
			List<SessionBoard> baords  = null;
	
			if (PropertyValidator.isValid(items)) {
				if(debug) {
					LOGGER.debug( "6..... start-end Sprint ..... processing items size ["+ items.size() + "] ");
				}
	
				for (Item item : items) {
					
					Map<String, Object> tc = null;
					// Only the item's first team container decides its team and sprint. Items
					// whose container is not in tcMAP are skipped.
					if (PropertyValidator.isValid(item.getTeamContainers())
					&& PropertyValidator.isValid(item.getTeamContainers().get(0))) {
						tc = (Map<String, Object>) tcMAP.get(item.getTeamContainers().get(0).getId());
					}
	
					if(PropertyValidator.isValid(tc)) {
	
								// The boards of the first matched item are set on every later
								// item.
								if(baords == null) {
									baords = item.getSessionBoards();
								}
	
								// Item key fallback order is jiraId, tfsId, originItemId, then id.
								// The feature key below follows the same order.
								String key = item.getJiraId();
	
	
								Item feature =  item.getParent();
								List<TeamContainer>  parenTcs =  PropertyValidator.isValid(feature) ? feature.getTeamContainers() : null;
	
								if(!PropertyValidator.isValid(key)) {
									key = item.getTfsId();
								}
								
								if(!PropertyValidator.isValid(key)) {
									key = item.getOriginItemId();
								}
	
								if(!PropertyValidator.isValid(key)) {
									key = item.getId();
								}
						
								// Items without a parent feature that has team containers are left
								// out of both the audit data and the committed load.
								if(PropertyValidator.isValid(feature) && PropertyValidator.isValid(parenTcs)) {
	
									// The key is built from the container's team id and container
									// id. It must be one of the pairs prepared above, because iMap
									// and velMap are read with it.
									String tid_sid = ((Map<String, Object>) tc.get( "team")).get("id") + token + ((Map<String, Object>) tc.get( "container")).get("id");
	
									item.setSessionBoards(baords);
	
									HashMap<String, Object> trimedItem = (HashMap<String, Object>) item.toMap();
										List<Map<String, Object>> tcList = new ArrayList<>();
										if(tc != null) {
											tcList.add(tc);
										}
										trimedItem.put("teamContainers", tcList);
	
									HashMap<String, Object> parent =  (HashMap<String, Object>) feature.toMap();
	
									String featureKey = null;
									String featureKeyLink = null;
	
									HashMap<String, Object> _parent = (HashMap<String, Object>) trimedItem.get("parent");
									if(PropertyValidator.isValid(_parent)) {
										if(PropertyValidator.isValid(feature.getJiraId())) {
											featureKey = feature.getJiraKey();
											_parent.put("keyType", "jiraKey");
											_parent.put("jiraIssueTypeId", feature.getJiraIssueTypeId());
										}else if(PropertyValidator.isValid(feature.getTfsId())) {
											featureKey = feature.getTfsId();
											featureKeyLink = feature.getTfsURL();
											_parent.put("keyType", "tfsId");
											_parent.put("tfsItemTypeIcon", feature.getTfsItemTypeIcon());
				
										}else if(PropertyValidator.isValid(feature.getKendisKey())) {
											featureKey = feature.getKendisKey();
											featureKeyLink =  feature.getExternalReferenceURL();
											_parent.put("keyType", "kendisKey");
										}else if(PropertyValidator.isValid(feature.getJiraKey())) {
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
	
									if(!PropertyValidator.isValid(key2)) {
										key2 = feature.getOriginItemId();
									}
	
									if (!PropertyValidator.isValid(key2)) {
										key2 = feature.getId();
									}
	
									// The parent is stored once per pair, with its team containers
									// resolved through tcMAP. Ids missing from tcMAP are dropped.
									if (iMap.get(tid_sid) != null && iMap.get(tid_sid).containsKey(key2) == false) {
	
										tcList = new ArrayList<>();
	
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
									// With updateTSV false, the velocity rows are left unchanged.
									if(updateTSV) {
									if(isSpillOver) {
										tsv.setLastSpillOverDate(now);
									}else {
										tsv.setCommitedLoad(tsv.getCommitedLoad() + item.getStoryPoints());
										tsv.setLastBaseLineDate(now);
									}
								}
							}
					}
				}
			}
	
			if(debug) {
				LOGGER.debug( "7..... start-end Sprint ..... processing for new Audit logs"+ "");
			}
	
			Set<String> tids_sids = iMap.keySet();
	
			for(String tid_sid: tids_sids) {
				if (PropertyValidator.isValid(iMap.get(tid_sid))) {
	
					Set<String> keys = iMap.get(tid_sid).keySet();
					for(String key: keys) {
						if (_baseLines.containsKey(tid_sid)) {
							_baseLines.get(tid_sid).remove(key);
						}
					}
	
					if(auditMap.containsKey(tid_sid) == false ) {
	
						AuditLog log = new AuditLog();
						// The id is made here, not by the store, so velocity rows can point at the
						// log before it is saved.
						log.setId(ObjectId.get().toHexString());
	
						log.setCreatedBy(uname);
						log.setUpdatedBy(uname);
						log.setCreatedOn(now);
						log.setUpdatedOn(now);
	
						log.setEventType((isSpillOver)? "SPILL_OVER" : "BASE_LINE");
						log.setSessionBoardId( (String) mapBidByTidSid.get(tid_sid));
						log.setAuditMeta(new HashMap<>());
	
						if(PropertyValidator.isValid(itemsForAuditLog)) {
	
							// The previous baseline log id is read from the velocity here, before
							// the save step overwrites it with this run's log id.
							log.setLinkedBaseLineAuditLogId( (PropertyValidator.isValid(velMap.get(tid_sid)) )  //
									? velMap.get(tid_sid).getLastBaseLineAuditLogId() : null);
	
							List<String> itemKeys = new ArrayList<>();
							if(PropertyValidator.isValid(items)) {
								// An item key is its jiraKey, else its tfsId, else its kendisKey,
								// which may be null.
								itemKeys =  items.stream().map(item -> {
									if(PropertyValidator.isValid(item.getJiraKey()))
										return item.getJiraKey();
									else if(PropertyValidator.isValid(item.getTfsId()))
										return item.getTfsId();
									else
										return item.getKendisKey();
								}).collect(Collectors.toList());
	
								log.getAuditMeta().put("itemKeys", itemKeys);
							}
						}
	
						
						if( mapBidByTidSid.containsKey(log.getSessionBoardId()) ) {
							log.setTenant((String) mapBidByTidSid.get("tenant_"+log.getSessionBoardId()));
						}
	
						String[] team_sprint = tid_sid.split(token);
						log.getAuditMeta().put("teamId", team_sprint[0]);
						log.getAuditMeta().put("sprintId", team_sprint[1]);
						auditMap.put(tid_sid, log);
					}
	
					// A spill-over stores the stored baseline minus the current item keys, or an
					// empty map when no baseline is held. A baseline stores the current items.
					if (isSpillOver) {
						if (_baseLines.containsKey(tid_sid)) {
							auditMap.get(tid_sid).setAuditData( gson.toJson(_baseLines.get(tid_sid)) );
						} else {
							auditMap.get(tid_sid).setAuditData(gson.toJson(new HashMap<>()));
						}
					} else {
						auditMap.get(tid_sid).setAuditData(gson.toJson(iMap.get(tid_sid)));
					}
				}
			}
	
			if(debug) {
				LOGGER.debug( "8..... start-end Sprint ..... processed new Audit logs size ["+ auditMap.size()+ "]" );
			}
	
			boolean saveData;
			List<AuditLog> missed = new ArrayList<>();
			for(String key: tids_sids) {
	
				// A spill-over needs an earlier baseline, meaning both a date and a log id.
				// Otherwise the log is taken out of auditMap, marked SKIP_SPILL_OVER and saved on
				// its own, so it is left out of the response.
				if (velMap.containsKey(key) && auditMap.containsKey(key)) {
					
					if (isSpillOver) {
						if (PropertyValidator.isValid(velMap.get(key).getLastBaseLineDate())
						        && PropertyValidator.isValid(velMap.get(key).getLastBaseLineAuditLogId())) {
							if(updateTSV) {
								velMap.get(key).setLastSpillOverAuditLogId(auditMap.get(key).getId());
								velMap.get(key).setLastSpillOverDate(now);
							}
						} else {
							if(updateTSV) {
								velMap.remove(key);
							}
							AuditLog empty = auditMap.remove(key);
							empty.setEventType( "SKIP_SPILL_OVER");
							missed.add(empty);
						}
					} else {
	
						// A baseline over an existing baseline is marked BASE_LINE_2. Without a
						// velocity update, a run on caller-given items is marked ITEM_ADD.
						if (PropertyValidator.isValid(velMap.get(key).getLastBaseLineAuditLogId())
						        && auditMap.containsKey(key)) {
							auditMap.get(key).setEventType( "BASE_LINE_2");
						}
	
						if(updateTSV) {
							// A new baseline points the row at this log and clears the spill-over
							// link.
							velMap.get(key).setLastBaseLineAuditLogId(auditMap.get(key).getId());
							velMap.get(key).setLastBaseLineDate(now);
							velMap.get(key).setLastSpillOverAuditLogId(null);
						}else if(isSpecficItemsUpdate) {
							auditMap.get(key).setEventType( "ITEM_ADD");
						}
					}
				}
			}
	
			saveData = true;
			if (isSpillOver) {
			}
	
			if (saveData) {
				auditLogRepository.save(auditMap.values());
	
				if(debug) {
					LOGGER.debug( "9..... start-end Sprint ..... saved Audit logs" + "");
				}
	
				if(updateTSV) {
					tcVels = teamSprintVelocityRepository.save(tcVels);
				}
	
				if(debug) {
					LOGGER.debug( "10..... start-end Sprint ..... saved Team/Sprint Vel" + "");
				}
	
			}else{
				auditMap = new HashMap<>();
				tcVels = new ArrayList<>();
			}
	
			if(missed.size() > 0) {
				auditLogRepository.save(missed);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString( e));
		}
	
	
		Map<String, Object> metaMap = new HashMap<String, Object> ();
		response.put("type", "Board");
	
		metaMap.put("event", "Velocity");
		metaMap.put("type", "Board");
	
		// Without a syncId, the message is flagged as coming from Jira.
		if(syncId == null) {
			metaMap.put("isJira", true);
		}else {
			metaMap.put("syncId", syncId);
		}
	
		if(bids.size() == 1) {
			metaMap.put("boardId", bids.get(0));
		}
	
		response.put("metaMap", gson.toJson(metaMap));
	
		response.put("auditMap", gson.toJson(auditMap));
		response.put("velocities", tcVels);
		response.put("sprintIds", sids);
	
		if(jiraSprint != null) {
			response.put("sprintJiraId", jiraSprint.getId());
			response.put("sprintState", jiraSprint.getState());
		}
		response.put("time", now.getTime());
	
		if(isSpillOver) {
			response.put("isSpillOver", isSpillOver);
		}
	
		response.put("end_action", mapBidByTidSid.get("end_action"));
		
		// The push goes to everyone when a syncId is set, else to the client cid. With neither,
		// auditMap goes back as objects rather than JSON.
		if (PropertyValidator.isValid(syncId)) {
			PushSender.sendMsg(gson.toJson(response));
			if(debug) {
				LOGGER.debug( "11..... start-end Sprint ..... pushed" + "");
			}
		} else if (PropertyValidator.isValid(cid)) {
			PushSender.sendPushMsg(cid, gson.toJson(response));
			if(debug) {
				LOGGER.debug( "12..... start-end Sprint ..... pushed" + "");
			}
		} else {
			/* no push target: hand the audit logs back to the caller */
			response.put("auditMap", auditMap);
		}
		return response;
	}

	@Override
	public List<CanvasBoard> getSystemTemplates(Boolean isSystem) {

		Query query = new Query();
		query.addCriteria(Criteria.where("isSystem").is(true));

		List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);
		return boards;
	}


	public void checkIfSessionLocked(String sessionId, String currentEvent) throws BradevanJiraException {
		// 599999 ms is one millisecond under 10 minutes.
		checkIfSessionLockedWithTime(sessionId, currentEvent, 599999L);
	}

	public void checkIfSessionLocked(String sessionId, String currentEvent, String type) throws BradevanJiraException {
		checkIfSessionLockedWithTime(sessionId, currentEvent, 599999L, type);
	}

	public void checkIfSolutionBoardLocked(String sessionId, String currentEvent, String type)
			throws BradevanJiraException {
		checkIfSolutionBoardLockedWithTime(sessionId, currentEvent, 599999L, type);
	}

	public void checkIfRiskRegisterLocked(String sessionId, String currentEvent, String type)
			throws BradevanJiraException {
		checkIfRiskRegisterLockedWithTime(sessionId, currentEvent, 599999L, type);
	}

	public boolean isLockedObjectFound(String sessionId, String currentEvent, Long waitTime)
			throws BradevanJiraException {
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionId").is(sessionId));
		query.addCriteria(Criteria.where("type").is(null));
		LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
		if (PropertyValidator.isValid(locked)) {
			// A lock older than waitTime counts as not found. Unlike the check methods, this one
			// never creates or removes a lock.
			if ((System.currentTimeMillis() - locked.getLockTime()) > waitTime) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public void checkIfSessionLockedWithTime(String sessionId, String currentEvent, Long waitTime)
			throws BradevanJiraException {
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionId").is(sessionId));
		// For NOTIFICATION_EVENT, only locks held for that same event count. Its exception message
		// is the remaining wait in ms. For example, 599999 − 100000 elapsed gives "499999".
		if ("NOTIFICATION_EVENT".equals(currentEvent)) {
			query.addCriteria(Criteria.where("lockedForEvent").is(currentEvent));
		}
		query.addCriteria(Criteria.where("type").is(null));
		LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
		if (PropertyValidator.isValid(locked)) {
			Long diff = (System.currentTimeMillis() - locked.getLockTime());
			// A diff equal to waitTime still counts as locked.
			if (diff <= waitTime) {
				if ("NOTIFICATION_EVENT".equals(currentEvent)) {
					throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()),
							(waitTime - diff) + "");
				} else {
					throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()),
							"Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
				}
			} else {
				// An expired lock is replaced by one for currentEvent, stamped now.
				this.removeSessionLock(sessionId);
				mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis()));
			}
		} else {
			mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis()));
		}

	}

	/**
	 * Locks are scoped by type. The overload without type matches only locks whose type is null.
	 */
	public void checkIfSessionLockedWithTime(String sessionId, String currentEvent, Long waitTime, String type)
			throws BradevanJiraException {
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionId").is(sessionId));
		query.addCriteria(Criteria.where("type").is(type));
		LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
		if (PropertyValidator.isValid(locked)) {
			Long diff = (System.currentTimeMillis() - locked.getLockTime());
			if (diff <= waitTime) {
				throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()), "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
			} else {
				this.removeSessionLock2(sessionId, type);
				mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis(), type));
			}
		} else {
			mongoTemplate.save(new LockedObject(sessionId, currentEvent, System.currentTimeMillis(), type));
		}

	}

}
