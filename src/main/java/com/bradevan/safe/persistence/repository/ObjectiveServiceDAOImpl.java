/*
 * Batch loader for objective data across many sessions at once. Each public method first gathers
 * ids from all of its inputs, then makes one Mongo query or aggregation, builds an in-memory map
 * keyed by id, and hands the results back out per session. The data loaded in this way is base
 * item links grouped by session, the base items that own those links, objectives or key results by
 * id, the sessions the links point to, and session boards keyed by session. The two aggregation
 * methods log errors and swallow them, so their results can be partial.
 * loadBaseItemsForAllSessions logs its error and then rethrows it. The only shared state is the
 * injected collaborators.
 */
package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Service to fetch the required data stored in Mongo DB specifically for {@link ObjectiveService} 
 */
@Service
public class ObjectiveServiceDAOImpl implements ObjectiveServiceDAO {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceDAOImpl.class);
	
	/**
	 * Used both to get raw collections for the aggregations and for typed find queries.
	 */
	private final MongoTemplate mongoTemplate;
	private final BaseItemRepository baseItemRepository;
	/**
	 * Provides the single batched findByIdsIn call used when sessions are resolved from links.
	 */
	private final SessionRepository sessionRepository; 
	
	
	@Autowired
	public ObjectiveServiceDAOImpl(MongoTemplate mongoTemplate,
			BaseItemRepository baseItemRepository, 
			SessionRepository sessionRepository) {
	
		this.baseItemRepository = baseItemRepository;
		this.mongoTemplate = mongoTemplate;
		this.sessionRepository = sessionRepository;
	}

	/**
	 * Fills the three caller-owned maps, which must be non-null and mutable, and returns nothing.
	 * One aggregation matches the unarchived links whose linkType is one of defaultLinkTypeCodes
	 * and whose sessionId is in the list, and groups them by session. Each session that comes back
	 * gets a new list or map in all three outputs, which replaces any earlier entry for that
	 * session. A session with no matching links gets no entry at all.
	 */
	@Override
	public void loadBaseItemLinksBySessionIdInAndType(List<String> sessionIds, 
			Map<String, List<BaseItemLink>> objectiveAndOkrBaseItemLinksAgainstSessionId,
			Map<String, List<BaseItemLink>> baseItemLinksAgainstSessionIdMapToPreserveBaseItemLinkOrder,
			Map<String, Map<String, BaseItemLink>> allBaseItemLinksAgainstSessionIdAndBaseItemLinkId) {
		
		// An empty list returns before any database call and leaves the maps untouched.
		if(sessionIds==null || sessionIds.isEmpty()) return;
		
		DBCollection coll = mongoTemplate.getCollection(KendisUtils.dbName(BaseItemLink.class));
		
		BasicDBObject matchStage = new BasicDBObject("$match", 
		        new BasicDBObject()
		                .append("archive", false)
		                .append("linkType", new BasicDBObject("$in", Arrays.asList(ObjectiveServiceDAO.defaultLinkTypeCodes)))
		                .append("sessionId", new BasicDBObject("$in", sessionIds))
		);

		
		// Pushing $$ROOT gives one result document per session, and that document holds every
		// matching link document in full.
		BasicDBObject groupStage = new BasicDBObject("$group", 
		        new BasicDBObject()
		                .append("_id", "$sessionId")
		                .append("links", new BasicDBObject("$push", "$$ROOT"))
		);
		
		// Aggregation Pipeline
		List<DBObject> pipeline = Arrays.asList(matchStage, groupStage);
		
		 // Execute the aggregation
		AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
		// try-with-resources closes the cursor even when mapping fails. The catch below only logs,
		// so maps filled before the failure keep their entries.
		try(Cursor cursor = coll.aggregate(pipeline, options);) {
			
			while(cursor.hasNext()) {
				
				BasicDBObject sessionLinks = (BasicDBObject) cursor.next();
				
				// 1. Safety Check and ID Extraction
				String sessionIdFromResponse = sessionLinks.getString("_id");
				// $in matches a null or missing sessionId only when sessionIds itself contains
				// null. Such a group has a null key and is skipped.
				if (sessionIdFromResponse == null) {
					continue; 
				}
				
				List<BaseItemLink> objectiveBaseItemLinks = new LinkedList<>();
				List<BaseItemLink> groupBaseItemLinks = new LinkedList<>();
				Map<String, BaseItemLink> baseItemLinksMap = new HashMap<>();
				
				// The entries are registered before the links are read. A returned session
				// therefore has all three entries even if the filters below reject each of its
				// links.
				objectiveAndOkrBaseItemLinksAgainstSessionId.put(sessionIdFromResponse, objectiveBaseItemLinks);
				baseItemLinksAgainstSessionIdMapToPreserveBaseItemLinkOrder.put(sessionIdFromResponse, groupBaseItemLinks);
				allBaseItemLinksAgainstSessionIdAndBaseItemLinkId.put(sessionIdFromResponse, baseItemLinksMap);
				
				@SuppressWarnings("unchecked")
				List<BasicDBObject> links = (List<BasicDBObject>) sessionLinks.get("links");
				if(links == null || links.isEmpty()) continue; 
				
				for(BasicDBObject doc : links) {
					
					BaseItemLink baseItemLink = new BaseItemLink();
					
					// _id may be an ObjectId or a String
			        Object rawId = doc.get("_id");
			        // toString turns an ObjectId into its hex string and leaves a String id as it
			        // is.
			        baseItemLink.setId(rawId != null ? rawId.toString() : null);
			        
			        // sessionId is taken from the group key
			        baseItemLink.setSessionId(sessionIdFromResponse);
			        
			        // String fields
			        baseItemLink.setType(doc.getString("type"));
			        baseItemLink.setLinkType(doc.getString("linkType"));
			        
			        // ObjectId fields are stored as Strings
			        Object rawItemId = doc.get("itemId");
			        baseItemLink.setItemId(rawItemId != null ? rawItemId.toString() : null);

			        Object rawBaseId = doc.get("baseItemId");
			        baseItemLink.setBaseItemId(rawBaseId != null ? rawBaseId.toString() : null);

			        Object rawTeamId = doc.get("teamId");
			        baseItemLink.setTeamId(rawTeamId != null ? rawTeamId.toString() : null);
					
					// The objective/OKR list takes only links that pass PropertyValidator and have
					// a valid itemId.
					if(PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId()) ) {
						objectiveAndOkrBaseItemLinksAgainstSessionId.get(sessionIdFromResponse).add(baseItemLink);
					}
					// Only links typed "Objective-Group" go here, in the order the aggregation
					// emitted them.
					if(PropertyValidator.isValid(baseItemLink.getType()) && "Objective-Group".equals(baseItemLink.getType())) {
						baseItemLinksAgainstSessionIdMapToPreserveBaseItemLinkOrder.get(sessionIdFromResponse).add(baseItemLink);			
					}
					// Links are keyed by their id, so a repeated id keeps the last link read.
					if(baseItemLink.getId() != null) {
						allBaseItemLinksAgainstSessionIdAndBaseItemLinkId.get(sessionIdFromResponse).put(baseItemLink.getId(), baseItemLink);
					}
				}
			}
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
	
	/**
	 * Maps each session to the BaseItems whose baseItemLinks reference one of that session's
	 * links. For example, if session S has links L1 and L2, group G1 references L1 and G2
	 * references L2, then S maps to [G1, G2] in the order of S's links.
	 */
	@Override
	public Map<String, List<BaseItem>> findObjectiveGroupListForSessionByBaseItemLinks(Map<String, List<BaseItemLink>> baseItemLinksAgainstSessionId) {
		
		Map<String, List<BaseItem>> objectiveGroupsAgainstSessionId = new HashMap<>(baseItemLinksAgainstSessionId.size());
		
		Set<ObjectId> allLinkIds = new HashSet<>();
		// hasLinks is set even for ids that fail to parse. If every id fails, the query gets an
		// empty $in and each session ends up with an empty list.
		boolean hasLinks = false;
		for (List<BaseItemLink> links : baseItemLinksAgainstSessionId.values()) {
			
			if (links != null) {
				for (BaseItemLink link : links) {
					
					if (link.getId() != null) {
						hasLinks = true;
						try {
							// A string that is not valid ObjectId hex throws
							// IllegalArgumentException, and that link is left out of the query.
							allLinkIds.add(new ObjectId(link.getId()));
						} catch (IllegalArgumentException e) {
							// skip invalid object id
						}
					}
				}
			}
		}
		
		// When no link has an id, the map comes back with no entries at all, not with empty lists.
		if (!hasLinks) {
			return objectiveGroupsAgainstSessionId;
		}

		// baseItemLinks.$id matches the ids inside the DBRef array. The results are sorted by
		// ascending sequence.
		Query query = new Query(Criteria.where("baseItemLinks.$id").in(allLinkIds));			
		query.with(new Sort(Sort.Direction.ASC, "sequence"));
		List<BaseItem> allGroups = mongoTemplate.find(query, BaseItem.class);
		
		// If two groups reference the same link id, the group later in sequence order overwrites
		// the earlier one in this map.
		Map<String, BaseItem> linkIdToGroupMap = new HashMap<>();
		for (BaseItem group : allGroups) {
			
			if (group.getBaseItemLinks() != null) {
				for (BaseItemLink groupLink : group.getBaseItemLinks()) {
					
					if (groupLink.getId() != null) {
						linkIdToGroupMap.put(groupLink.getId(), group);
					}
				}
			}
		}

		for (Map.Entry<String, List<BaseItemLink>> entry : baseItemLinksAgainstSessionId.entrySet()) {
			
			String sessionId = entry.getKey();
			List<BaseItemLink> sessionLinks = entry.getValue();
			
			if (sessionLinks == null || sessionLinks.isEmpty()) {
				objectiveGroupsAgainstSessionId.put(sessionId, new ArrayList<>());
				continue;
			}
					
			// The LinkedHashSet keeps a group once when several of the session's links point to
			// it, and it keeps first-seen order.
			Set<BaseItem> sessionGroups = new LinkedHashSet<>();
			for (BaseItemLink link : sessionLinks) {
				if (link.getId() != null) {
					BaseItem group = linkIdToGroupMap.get(link.getId());
					
					if (group != null) {
						sessionGroups.add(group);
					}
				}
			}
			
			objectiveGroupsAgainstSessionId.put(sessionId, new ArrayList<>(sessionGroups));
		}
		
		return objectiveGroupsAgainstSessionId;
	}


	/**
	 * Fetches base items for all sessions based on their IDs.
	 * 
	 * @param objectiveServiceVO The VOs holding the sessionId and the item IDs
	 *                          of each session.
	 * @param isOkrData         If true, fetches Key Results; otherwise, fetches
	 *                          Objectives.
	 * @return A map where key is the sessionId and value is a list of
	 *         corresponding BaseItems.
	 */
	@Override
	public Map<String, List<BaseItem>> loadBaseItemsForAllSessions(List<ObjectiveServiceVO> objectiveServiceVO, boolean isOkrData) {

		// Only sessions for which at least one item was found appear as keys. If two VOs share a
		// sessionId, the later one overwrites the earlier.
		Map<String, List<BaseItem>> baseItemsForSession = new HashMap<>();

		try {

			// The set removes ids that several sessions share, so each item is fetched once.
			Set<ObjectId> allIdsToFetch = new HashSet<>();

			for (ObjectiveServiceVO vo : objectiveServiceVO) {

				List<ObjectId> ids = isOkrData ? vo.getKeyResultsIds() : vo.getObjectiveIds();
				if (ids != null) {
					allIdsToFetch.addAll(ids);
				}

			}

			if (allIdsToFetch.isEmpty()) {
				return baseItemsForSession;
			}

			Query query = new Query();
			query.addCriteria(Criteria.where("_id").in(allIdsToFetch));
			// The database sorts by sequence, but each session's list is built from its own id
			// list below. So each list follows the VO's id order, not sequence.
			query.with(new Sort(Sort.Direction.ASC, "sequence"));

			List<BaseItem> allBaseItems = mongoTemplate.find(query, BaseItem.class);

			Map<String, BaseItem> baseItemMap = new HashMap<>(allBaseItems.size());
			for (BaseItem item : allBaseItems) {
				// Keyed by String id; lookups use ObjectId.toString()
				baseItemMap.put(item.getId(), item);
			}

			// Assign BaseItems back to their respective sessions in memory
			for (ObjectiveServiceVO vo : objectiveServiceVO) {

				List<ObjectId> idsForSession = isOkrData ? vo.getKeyResultsIds() : vo.getObjectiveIds();

				if (idsForSession == null || idsForSession.isEmpty()) {
					continue;
				}

				List<BaseItem> sessionItems = new LinkedList<>();
				for (ObjectId id : idsForSession) {
					// Ids that match no stored item are dropped without notice.
					BaseItem item = baseItemMap.get(id.toString());
					if (item != null) {
						sessionItems.add(item);
					}
				}

				if (!sessionItems.isEmpty()) {
					baseItemsForSession.put(vo.getSessionId(), sessionItems);
				}

			}

			return baseItemsForSession;

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// This method rethrows after logging, unlike the aggregation loaders in this class,
			// which swallow the error.
			throw e;
		}

	}
	
	/**
	 * For each VO, this collects the sessions that its objective/OKR links point to and keys them
	 * by the VO's own sessionId. For example, a VO for session A with links into B, C and B maps A
	 * to the sessions B and C.
	 */
	@Override
	public Map<String, List<Session>> findSessionsByBaseItemLinksOfAllSessions(List<ObjectiveServiceVO> objectiveServiceVO) {
		Map<String, List<Session>> sessionsAgainstSessionId = new HashMap<>(objectiveServiceVO.size());
		Set<String> allSessionIds = new HashSet<>();
		
		// 1. Collect all session IDs from all VOs
		for (ObjectiveServiceVO vo : objectiveServiceVO) {
			List<BaseItemLink> links = vo.getObjectiveAndOkrBaseItemLinks();
			if (links != null) {
				for (BaseItemLink link : links) {
					if (link.getSessionId() != null) { 
						allSessionIds.add(link.getSessionId()); 
					}
				}
			}
		}

		if (allSessionIds.isEmpty()) {
			return sessionsAgainstSessionId;
		}

		// 2. Fetch all sessions in one DB call
		List<Session> allFetchedSessions = sessionRepository.findByIdsIn(new ArrayList<>(allSessionIds));

		// 3. Map them by ID for easy lookup
		Map<String, Session> sessionMapById = new HashMap<>(allFetchedSessions.size());
		for (Session session : allFetchedSessions) {
			// If the repository returns duplicate ids, the last session read wins.
			sessionMapById.put(session.getId(), session);
		}
		
		// 4. Distribute the sessions back to the corresponding VO
		for (ObjectiveServiceVO vo : objectiveServiceVO) {
			List<BaseItemLink> links = vo.getObjectiveAndOkrBaseItemLinks();
			if (links == null || links.isEmpty()) {
				continue; // Skip if no links
			}
			
			// Sessions come from one shared lookup map, so the same instance is added once. The
			// HashSet does not keep the order of the links.
			Set<Session> sessions = new HashSet<>();
			for (BaseItemLink link : links) {
				String linkSessionId = link.getSessionId();
				if (linkSessionId != null) {
					Session foundSession = sessionMapById.get(linkSessionId);
					if (foundSession != null) {
						sessions.add(foundSession);
					}
				}
			}
			
			// A VO whose links resolve to no stored session gets no entry.
			if (!sessions.isEmpty()) {
				List<Session> javaList = new ArrayList<>(sessions); // Convert HashSet to ArrayList
				sessionsAgainstSessionId.put(vo.getSessionId(), javaList);
			}
		}
		
		return sessionsAgainstSessionId;
	}

	/**
	 *
	 * Always returns non null Map
	 */
	@Override
	public Map<String, SessionBoard> findSessionBoardsMapByIdIn(List<String> sessionBoardsId, String tenant) {
	    // Returns the map keyed by session id. It holds one board per session, the first the
	    // cursor yields, and each board carries only its id, a Session stub and Team stubs.
	    if (sessionBoardsId == null || sessionBoardsId.isEmpty()) return new HashMap<>();
	    
	 // Initial capacity estimated from the number of requested ids
	    int estimatedSize = (int) (sessionBoardsId.size() * 0.8);
	    // For example, 10 ids give a capacity of 8, while 1 id gives 0 and falls back to 16.
	    Map<String, SessionBoard> sessionIdToBoardMap = new HashMap<>(estimatedSize > 0 ? estimatedSize : 16);
	    
	    // The string ids are converted so they can match the ObjectId _id values.
	    List<ObjectId> sessionBoardObjectIds = KendisUtils.getListAsObjectIds(sessionBoardsId);
	    
	    // Only boards of the given tenant that are not archived pass this stage.
	    BasicDBObject matchStage = new BasicDBObject("$match", 
	                new BasicDBObject("_id", new BasicDBObject("$in", sessionBoardObjectIds))
	                        .append("tenant", tenant)
	                        .append("archive", false)
	    );
	    
	    // Project stage: Select ONLY the minimum required fields
        BasicDBObject projectStage = new BasicDBObject("$project", 
                new BasicDBObject()
                        .append("_id", 1)
                        .append("sId", "$session.$id")
                        .append("tIds", "$teams.$id")
        );
		
	    List<DBObject> pipeline = Arrays.asList(matchStage, projectStage);
	    // allowDiskUse lets the aggregation stages write temporary data to disk when they run past
	    // the server's memory limit.
	    AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
	
	    DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
		    
		    try (Cursor cursor = collection.aggregate(pipeline, options)) {
		        while (cursor.hasNext()) {
		            BasicDBObject dbObject = (BasicDBObject) cursor.next();
		            
		            // 1. Extract Session ID (Used as the Map Key)
		            // Since we only projected what we need, we don't need to check the whole object
		            Object rawSessionId = dbObject.get("sId");
		            // A board whose session reference is missing is skipped.
		            if (rawSessionId == null) continue;
		            
		            String sIdStr = rawSessionId.toString();
		            
		            // 2. If this session is already in the map, skip processing it again
		            // (one session may have multiple boards in the sessionBoardsId list)
		            if (sessionIdToBoardMap.containsKey(sIdStr)) {
		                continue;
		            }
		            
		            // 3. Construct the SessionBoard Object
		            SessionBoard sessionBoard = new SessionBoard();
		            // DBUtils.getIdFromDBObject supplies the board id, which comes from the
		            // projected _id.
		            sessionBoard.setId(DBUtils.getIdFromDBObject(dbObject));
		            
		            // Create the Session link (minimal data)
		            sessionBoard.setSession(new Session(sIdStr));
		            
		            // 4. Handle Teams (Only IDs)
		            Object rawTeamIds = dbObject.get("tIds");
		            // If the board has no teams array, the projection yields no tIds and setTeams
		            // is not called.
		            if (rawTeamIds instanceof List) {
		                List<?> tIdList = (List<?>) rawTeamIds;
		                List<Team> teams = new ArrayList<>(tIdList.size());
		                
		                for (Object tIdObj : tIdList) {
		                    // Only ObjectId entries become Team stubs, and any other type is
		                    // skipped.
		                    if (tIdObj instanceof ObjectId) {
		                        ObjectId tId = (ObjectId) tIdObj;
		                        if (tId != null) {
		                            teams.add(new Team(tId.toString()));
		                        }
		                    }
		                }
		                sessionBoard.setTeams(teams);
		            }
		            
		            // 5. Add to Map
		            sessionIdToBoardMap.put(sIdStr, sessionBoard);
		        }
		    }catch (Exception e) {
				// Errors are logged only, so the caller receives whatever boards were mapped
				// before the failure.
				LOGGER.error(StringUtils.getTraceString(e));
			}
	    
	    return sessionIdToBoardMap;
	}
	
	/**
	 * Turns item-to-links into link-to-items. For example, I1 with links [L1, L2] and I2 with [L1]
	 * give {L1: {I1, I2}, L2: {I1}}. The keys rely on BaseItemLink equals and hashCode.
	 */
	private Map<BaseItemLink, Set<BaseItem>> groupBaseItemsByBaseItemLinks(List<BaseItem> baseItems) {
		
		Map<BaseItemLink, Set<BaseItem>> baseItemLinkToTransferObjectivesMap = new HashMap<>();
		if (!PropertyValidator.isValid(baseItems)) {
			return baseItemLinkToTransferObjectivesMap;
		}
		
		for (BaseItem baseItem : baseItems) {
			for (BaseItemLink baseItemLink : baseItem.getBaseItemLinks()) {
				baseItemLinkToTransferObjectivesMap
						.computeIfAbsent(baseItemLink, k -> new HashSet<>())
						.add(baseItem);
			}
		}
		
		return baseItemLinkToTransferObjectivesMap;
	}
}
