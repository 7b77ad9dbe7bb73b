package com.bradevan.safe.persistence.repository;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

	// For Spring injection
	@Autowired
	private MongoTemplate mongoTemplate;

	private final static Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

	
	@Override
	public List<BoardFilter> findDependencyFiltersBySessionAndUser(final String sessionId, final String userId) {
		final Query query = new Query();

		try {
			query.addCriteria(Criteria.where("type").is("dependency"));
			// The query is scoped to the logged-in user's tenant, so a user context must be
			// present.
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
			query.addCriteria(Criteria.where("sessionId").is(sessionId));
			// This matches shared filters (no userId) as well as the given user's own filters.
			Criteria userCriteria = new Criteria().orOperator(Criteria.where("userId").is(null),
					Criteria.where("userId").is(userId));
			query.addCriteria(userCriteria);
			return mongoTemplate.find(query, BoardFilter.class);
		} catch (Exception ex) {
			LOGGER.error("Error Finding Dependency Filters: {}", StringUtils.getTraceString(ex));
		}

		// Any failure is logged and yields null rather than an empty list, so callers must check
		// for null.
		return null;
	}

	@Override
	public List<Company> findActiveCompaines() {
		final Query query = new Query();
		// ne(true) also matches documents with no archive field, and ne(1) likewise keeps
		// documents with no rowStatus.
		query.addCriteria(Criteria.where("archive").ne(true));
		query.addCriteria(Criteria.where("rowStatus").ne(1));
		// Active if expiryDate is set and not past, or expiryDate is null and nextPaymentDate is set and not past
				Date now = new Date();
				Criteria expiryActive = new Criteria().andOperator(Criteria.where("expiryDate").ne(null), Criteria.where("expiryDate").gte(now));
				Criteria nextPaymentActive = new Criteria().andOperator(Criteria.where("expiryDate").is(null), Criteria.where("nextPaymentDate").ne(null), Criteria.where("nextPaymentDate").gte(now));
				query.addCriteria(new Criteria().orOperator(expiryActive, nextPaymentActive));
		

		query.fields().include("_id");
		query.fields().include("name");
		query.fields().include("expiryDate");
		query.fields().include("nextPaymentDate");
		query.fields().include("tenant");

		return mongoTemplate.find(query, Company.class);
	}

	@Override
	public List<String> getActiveAlmAccounts(List companies) {
		// This is an unchecked cast, so every element must be a BaseEntity. Companies with no
		// tenant are dropped, and if no tenants remain, the in() criterion matches no accounts.
		List<Company> companyList = companies;
		List<String> tenantIds = companyList.stream()
				.map(BaseEntity::getTenant)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		
		final Query query = new Query();
		// Unlike the company query, is(false) excludes accounts whose archive field is missing.
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").in(tenantIds));
		query.fields().include("_id");

		List<AlmAccount> accounts = mongoTemplate.find(query, AlmAccount.class);
		
		// Only _id is loaded, so the returned ids are ObjectId hex strings.
		return accounts.stream().map(a -> a.getId().toString()).collect(Collectors.toList());
	}
	/**
	 * On every return path the map holds both "teams" and "containers" lists of id/title maps.
	 * Their order is undefined because they come from HashMap values.
	 */
	public Map<String, Object> fetchTeamsAndContainersFromSessions(final List<Session> sessions) throws Exception {
		Map<String, Object> result = new HashMap<>();
		
		if (sessions == null || sessions.isEmpty()) {
			result.put("teams", new ArrayList<>());
			result.put("containers", new ArrayList<>());
			return result;
		}
		
		// Collect the active session board ids and map each one to its session
		List<ObjectId> sessionBoardIds = new ArrayList<>();
		Map<String, Session> sessionMap = new HashMap<>();
		
		for (Session session : sessions) {
			if (session.getActiveSessionBoard() != null) {
				// A board id that is not a valid ObjectId string throws out of this method.
				sessionBoardIds.add(new ObjectId(session.getActiveSessionBoard()));
				// If two sessions share an active board, the later session wins the mapping.
				sessionMap.put(session.getActiveSessionBoard(), session);
			}
		}
		
		// If no session board IDs found, return empty lists
		if (sessionBoardIds.isEmpty()) {
			result.put("teams", new ArrayList<>());
			result.put("containers", new ArrayList<>());
			return result;
		}
		
		// Query SessionBoard collection for documents with _id in sessionBoardIds
		Query query = new Query(Criteria.where("_id").in(sessionBoardIds));
		query.fields().include("teams").include("containers").include("_id");
		
		List<SessionBoard> sessionBoards = mongoTemplate.find(query, SessionBoard.class);
		
		// Map to store unique teams and containers
		Map<String, Map<String, Object>> uniqueTeams = new HashMap<>();
		Map<String, Map<String, Object>> uniqueContainers = new HashMap<>();
		
		// Iterate through all session boards
		for (SessionBoard board : sessionBoards) {
			// Extract teams
			if (board.getTeams() != null) {
				for (Team team : board.getTeams()) {
					if (team != null && team.getId() != null) {
						String teamId = team.getId().toString();
						// Teams are de-duplicated by id across all boards, and the first
						// occurrence's title is kept.
						if (!uniqueTeams.containsKey(teamId)) {
							Map<String, Object> teamMap = new HashMap<>();
							teamMap.put("id", teamId);
							teamMap.put("title", team.getTitle() != null ? team.getTitle() : "");
							uniqueTeams.put(teamId, teamMap);
						}
					}
				}
			}
			
			// Extract containers
			if (board.getContainers() != null) {
				// Get session info for this board's _id
				Session session = sessionMap.get(board.getId().toString());
				// A board with no matching session gives its containers an empty sessionId.
				String sessionId = session != null ? session.getId().toString() : "";
				String sessionTitle = session != null ? session.getTitle() : "";
				
				for (Container container : board.getContainers()) {
					if (container != null && container.getId() != null) {
						String containerId = container.getId().toString();
						// A container listed on several boards keeps the session of the first
						// board returned.
						if (!uniqueContainers.containsKey(containerId)) {
							Map<String, Object> containerMap = new HashMap<>();
							containerMap.put("id", containerId);
							containerMap.put("title", container.getTitle() != null ? container.getTitle() : "");
							containerMap.put("sessionId", sessionId);
							containerMap.put("sessionTitle", sessionTitle);
							uniqueContainers.put(containerId, containerMap);
						}
					}
				}
			}
		}
		
		// Convert maps to lists
		result.put("teams", new ArrayList<>(uniqueTeams.values()));
		result.put("containers", new ArrayList<>(uniqueContainers.values()));
		
		return result;
	}
	
	@Override
	public List<Status> findAllSolutionBoardStatus(List sessionIds, String solutionId) throws Exception {
		final Query query = new Query();
		
			// ne(null) excludes documents where jiraProjKey is missing as well as null.
			query.addCriteria(Criteria.where("jiraProjKey").ne(null));
			query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
	
			// Only Features and Epics are matched. Features come by session and Epics by solution,
			// so an empty sessionIds list returns Epics alone.
			Criteria orCriteria = new Criteria()
                .orOperator(
                    // Features: filter by sessionIds
                    new Criteria().andOperator(
                        Criteria.where("itemType").is("Feature"),
                        Criteria.where("sessionId").in(sessionIds)
                    ),
                    // Epics: filter by solutionId
                    new Criteria().andOperator(
                        Criteria.where("itemType").is("Epic"),
                        Criteria.where("solutionId").is(solutionId)
                    )
                );
			query.addCriteria(orCriteria);

		// Unlike the other lookups, query errors propagate to the caller.
		return mongoTemplate.find(query, Status.class);

	}

	@Override
	public Map<String, List<String>> findSolutionBoardWithAlmFilter(String id) {
		try {
			// An invalid id throws here and falls through to the catch, which returns an empty
			// map.
			BasicDBObject query = new BasicDBObject()
				.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant())
				.append("_id", new ObjectId(id));
			
			BasicDBObject fields = new BasicDBObject()
				.append("almFilters", 1)
				.append("_id", 1);

			DBObject dbObject = mongoTemplate.getCollection("solutionBoard").findOne(query, fields);
			
			Map<String, List<String>> result = new HashMap<>();
			List<String> almAccountIds = new ArrayList<>();
			List<String> jiraFilterKeys = new ArrayList<>();
			
			// If the board is missing or has no almFilters, both keys are returned with empty
			// lists.
			if (dbObject != null && dbObject.get("almFilters") != null) {
				BasicDBList almFilters = (BasicDBList) dbObject.get("almFilters");
				
				for (Object filterObj : almFilters) {
					BasicDBObject filter = (BasicDBObject) filterObj;
					
					// Only filters that have a jiraFilter are considered
					if (filter.get("jiraFilter") != null) {
						// Extract almAccount DBRef and get $id
						if (filter.get("almAccount") != null) {
							DBRef almAccountRef = (DBRef) filter.get("almAccount");
							String almAccountId = almAccountRef.getId().toString();
							// An account id and a project key are added independently, so the two
							// lists need not line up by index, and duplicates are kept.
							almAccountIds.add(almAccountId);
						}
						
						// Take the projectKey of the first featureLinkMapping, if any
						BasicDBObject jiraFilter = (BasicDBObject) filter.get("jiraFilter");
						if (jiraFilter.get("featureLinkMappings") != null) {
							BasicDBList featureLinkMappings = (BasicDBList) jiraFilter.get("featureLinkMappings");
							
							if (featureLinkMappings.size() > 0) {
								// Only the first feature link mapping's projectKey is used.
								BasicDBObject firstMapping = (BasicDBObject) featureLinkMappings.get(0);
								if (firstMapping.get("projectKey") != null) {
									String projectKey = firstMapping.getString("projectKey");
									jiraFilterKeys.add(projectKey);
								}
							}
						}
					}
				}
			}
			
			result.put("almAccountIds", almAccountIds);
			result.put("jiraFilterKeys", jiraFilterKeys);
			return result;
			
		} catch (Exception ex) {
			LOGGER.error("Error fetching solution board with almFilter: " + StringUtils.getTraceString(ex));
			// This map has neither key, unlike the success path, which always sets both.
			return new HashMap<>();
		}
	}

}
