package com.bradevan.safe.service;
import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TimeSeriesDTO;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	private List<DBObject> getPiReportItems(String sessionBoardId) {
		List<DBObject> items = new ArrayList<>();
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.fields().include("_id");
			query.fields().include("originItemId");
			query.fields().include("parent");
			query.fields().include("title");
			query.fields().include("subItemEstimate");
			query.fields().include("status");
			query.fields().include("jiraKey");
			query.fields().include("jiraId");
			query.fields().include("tfsId");
			query.fields().include("tfsURL");
			query.fields().include("itemLinks");
			query.fields().include("sessionBoards");
			query.fields().include("teamContainers");
			query.fields().include("issueType");
			query.fields().include("storyPoints");
			query.fields().include("duplicateOfId");
			query.fields().include("type");
			query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
					.find(query.getQueryObject(), query.getFieldsObject());
			items = dbCursorPrefix.toArray();
		} catch (Exception e) {
			LOGGER.error("Error processing getPiReportItems()" + StringUtils.getTraceString(e));
		}
		return items;
	}

	private void filterSpillOverAndCommittedLoad(Map<String, Object> boardItemsById,
			Map<String, Object> response, Map<String, String> issueTyepIdMap,Map<String, String> selectedStatusMap) throws Exception {
		try {
			List<DBObject> auditLogs = (List<DBObject>) response.get("auditLogs");
			Set<String> committedLoad = new HashSet<String>();
			Set<String> scopeChangesAfterStartOfSprint = new HashSet<String>();
			for (DBObject auditLogData : auditLogs) {
				Map<String, Object> reqbody = new HashMap<>();
				Gson gson = new Gson();
				TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {
				};
				reqbody = gson.fromJson((String) auditLogData.get("auditData"), T.getType());
				if (PropertyValidator.isValid(reqbody) && PropertyValidator.isValid(reqbody.keySet())) {
					Set<String> keys = reqbody.keySet();
					for (String key : keys) {
						Map<String, Object> singleBaseLineItem = (Map<String, Object>)reqbody.get(key);
						if(PropertyValidator.isValid(singleBaseLineItem.get("jiraIssueTypeId")) && issueTyepIdMap.containsKey(singleBaseLineItem.get("jiraIssueTypeId")))
						{
							if(!auditLogData.get("eventType").equals("ITEM_ADD"))
							{
								committedLoad.add(String.valueOf(singleBaseLineItem.get("id")));
							}
							else
							{
								scopeChangesAfterStartOfSprint.add(String.valueOf(singleBaseLineItem.get("id")));
							}
							if(boardItemsById.containsKey(singleBaseLineItem.get("id")))
							{
								Map item = (Map) boardItemsById.get(singleBaseLineItem.get("id"));		
							}											
						}						
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error processing filterSpillOverAndCommittedLoad()" + StringUtils.getTraceString(e));
		}
	}

	@Override
	public List<?> getItemCompletionbyTeams(Map<?, ?> request) throws Exception {
		try {
			Map<String, Object> selectedBoard = (Map<String, Object>) request.get("selectedBoard");
			String tenant = (String) request.get("tenant");
			List<DBObject> boardCapacity = getTeamCapacity(String.valueOf(selectedBoard.get("activeSessionBoard")),tenant);
			Map<String, Object> response = spillOverAndCommittedLoadCalculations(boardCapacity);
			List<DBObject> boardItems = getPiReportItems(String.valueOf(selectedBoard.get("activeSessionBoard")));
			Map<String, Object> boardItemsById = new HashMap<String, Object>();
			List<String> selectedIssueType = (List<String>)request.get("selectedIssueType");
			List<String> selectedActiveStatus = (List<String>)request.get("selectedActiveStatus");
			Map<String, String> issueTyepIdMap = selectedIssueType.stream().collect(Collectors.toMap(issueId -> issueId, issueIdVal -> issueIdVal));
			Map<String, String> selectedStatusMap = selectedActiveStatus.stream().collect(Collectors.toMap(statusId -> statusId, statusVal -> statusVal));
			for (DBObject item : boardItems) {
				boardItemsById.put(String.valueOf(item.get("_id")), item);
			}
			filterSpillOverAndCommittedLoad(boardItemsById,response,issueTyepIdMap,selectedStatusMap);
            
		} catch (Exception e) {
			LOGGER.error("Error processing getItemCompletionbyTeams()" + StringUtils.getTraceString(e));
		}
		return null;
	}


	private List<String> createIntervalsBetweenDatesForType(Date startDate, Date endDate, TimeSeriesDTO.Interval interval) {
		try {
			List<String> dateIntervals = new ArrayList<>();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(interval.getPattern());			
			LocalDate localStartDate = KendisUtils.convertToLocalDate(startDate.toString());
			LocalDate localEndDate = KendisUtils.convertToLocalDate(endDate.toString());
			if (PropertyValidator.isValid(localStartDate) && PropertyValidator.isValid(localEndDate)) {
				LocalDate currentDate = localStartDate;
				while (!currentDate.isAfter(localEndDate)) {
					dateIntervals.add(formatter.format(currentDate));
					switch (interval) {
					case DAY:
						currentDate = currentDate.plusDays(1);
						break;
					case MONTH:
						currentDate = currentDate.plusMonths(1);
						break;
					case YEAR:
						currentDate = currentDate.plusYears(1);
						break;
					}
				}
			}
			return dateIntervals;
		} catch (Exception e) {
			LOGGER.error("Error processing createIntervalsBetweenDatesForType()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<>();
	}

	@Override
	public List<BacklogItem> getBackLogItemsofStatusIdPaginated(List<ObjectId> statusIdsList, int page, int size,
			String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query(
					where("status.$id").in(statusIdsList).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			query.skip(page * size).limit(size);
			return mongoTemplate.find(query, BacklogItem.class);
		} catch (Exception e) {
			LOGGER.error("Error processing getBackLogItemsofStatusIdPaginated()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<>();
	}

	public SessionBoard getSessionBoardBySessionId(String sessionId) {
		SessionBoard sessionBoard = new SessionBoard();
		Session session = null;
		try {
			// created BasicDBObject for session Query
			BasicDBObject sessionFilter = new BasicDBObject();
			sessionFilter.put("_id", new ObjectId(sessionId));

			DBCollection sessionCollection = mongoTemplate.getCollection("session");

			// include only the needed fields to reduce payload
			BasicDBObject sessionFields = new BasicDBObject();
			sessionFields.put("title", 1);
			sessionFields.put("itemWorkFlow", 1);
			sessionFields.put("subItemWorkFlow", 1);
			sessionFields.put("activeSessionBoard", 1);
			sessionFields.put("stateScheme", 1);
			sessionFields.put("stateScheme", 1);
			sessionFields.put("almConfigurations", 1);
			sessionFields.put("tfsAlmConfigurations", 1);

			DBObject sessionDbObject = sessionCollection.findOne(sessionFilter, sessionFields);
			if (sessionDbObject == null) {
				return null;
			}
			session = new Session();
			session.setId(sessionId);
			session.setTitle((String) sessionDbObject.get("title"));
			session.setActiveSessionBoard((String) sessionDbObject.get("activeSessionBoard"));
			// get the values of relations
			DBRef itemWorkFlowRef = (DBRef) sessionDbObject.get("itemWorkFlow");
			DBRef subItemWorkFlowRef = (DBRef) sessionDbObject.get("subItemWorkFlow");
			DBRef stateSchemeRef = (DBRef) sessionDbObject.get("stateScheme");
			List<DBRef> almConfigurationsList = (List<DBRef>) sessionDbObject.get("almConfigurations");
			DBRef tfsalmConfigurations = (DBRef) sessionDbObject.get("tfsAlmConfigurations");

			if (PropertyValidator.isValid(almConfigurationsList)) {
				List<AlmConfigurations> almConfigurations = almConfigurationsList.stream()
						.map(t -> new AlmConfigurations()).collect(Collectors.toList());
				session.setAlmConfigurations(almConfigurations);
			}
			if (PropertyValidator.isValid(tfsalmConfigurations)) {
				TFSAlmConfigurations tfsalmConfiguration = new TFSAlmConfigurations();
				session.setTfsAlmConfigurations(tfsalmConfiguration);
			}

			DBCollection workFlowCollection = mongoTemplate.getCollection("workFlow");
			if (itemWorkFlowRef != null) {
				BasicDBObject workflowFilter = new BasicDBObject();
				workflowFilter.put("_id", itemWorkFlowRef.getId());
				BasicDBObject workflowFields = new BasicDBObject();
				workflowFields.put("statusSequence", 1);
				DBObject itemWorkFlowDBObject = workFlowCollection.findOne(workflowFilter, workflowFields);
				if (itemWorkFlowDBObject != null) {
					WorkFlow ItemworkFlow = new WorkFlow();
					ItemworkFlow.setStatusSequence((String) itemWorkFlowDBObject.get("statusSequence"));
					ItemworkFlow.setId(itemWorkFlowRef.getId().toString());
					session.setItemWorkFlow(ItemworkFlow);
				}
			}
			if (subItemWorkFlowRef != null) {
				BasicDBObject workflowFilter = new BasicDBObject();
				workflowFilter.put("_id", subItemWorkFlowRef.getId());
				BasicDBObject workflowFields = new BasicDBObject();
				workflowFields.put("statusSequence", 1);
				DBObject subItemWorkFlowDBObject = workFlowCollection.findOne(workflowFilter, workflowFields);
				if (subItemWorkFlowDBObject != null) {
					WorkFlow subItemworkFlow = new WorkFlow();
					subItemworkFlow.setId(subItemWorkFlowRef.getId().toString());
					subItemworkFlow.setStatusSequence((String) subItemWorkFlowDBObject.get("statusSequence"));
					session.setSubItemWorkFlow(subItemworkFlow);
				}
			}

			DBCollection stateSchemeFlowCollection = mongoTemplate.getCollection("stateScheme");
			if (stateSchemeRef != null) {
				BasicDBObject stateSchemeFilter = new BasicDBObject();
				stateSchemeFilter.put("_id", stateSchemeRef.getId());
				BasicDBObject stateSchemeFields = new BasicDBObject();
				stateSchemeFields.put("title", 1);
				stateSchemeFields.put("isDefault", 1);
				DBObject stateSchemeDbObject = stateSchemeFlowCollection.findOne(stateSchemeFilter, stateSchemeFields);
				if (stateSchemeDbObject != null) {
					StateScheme stateScheme = new StateScheme();
					stateScheme.setTitle((String) stateSchemeDbObject.get("title"));
					stateScheme.setDefault((Boolean) stateSchemeDbObject.get("isDefault"));
					session.setStateScheme(stateScheme);
				}
			}
			// created BasicDBObject for sessionBoard Query
			String sessionBoardId = session.getActiveSessionBoard();
			if (sessionBoardId == null) {
				return null;
			}
			BasicDBObject filter = new BasicDBObject();
			filter.put("_id", new ObjectId(sessionBoardId));
			DBCollection collection = mongoTemplate.getCollection("sessionBoard");
			DBCursor querys = collection.find(filter);
			sessionBoard = mongoTemplate.findById(new ObjectId(sessionBoardId), SessionBoard.class);
			if (sessionBoard == null) {
				return null;
			}

			// rebuild the board from the raw document and attach the session loaded above
			while (querys.hasNext()) {
				DBObject dbObject = querys.next();
				sessionBoard = new SessionBoard();
				sessionBoard.setId(dbObject.get("_id").toString());
				sessionBoard.setTenant((String) dbObject.get("tenant"));
				sessionBoard.setSession(session);
				List<DBRef> dbRefTeams = (List<DBRef>) dbObject.get("teams");

				if (dbRefTeams != null && !dbRefTeams.isEmpty()) {
					List<Team> teams = new ArrayList<>();
					for (DBRef dbRefTeam : dbRefTeams) {
						Team team = mongoTemplate.findById(dbRefTeam.getId(), Team.class);
						teams.add(team);

					}
					sessionBoard.setTeams(teams);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error processing getSessionBoardBySessionId()" + StringUtils.getTraceString(e));
		}
		return sessionBoard;
	}

	@Override
	public List<BacklogItem> getBackLogItemsofTeamIdsPaginated(List<String> teamIdsList, int page, int size,
			String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(where("teamContainerRelations").elemMatch(where("teamId").in(teamIdsList)).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			query.skip(page * size).limit(size);
			return mongoTemplate.find(query, BacklogItem.class);

		} catch (Exception ex) {
			LOGGER.error("Error occured in getBackLogItemsofTeamIdsPaginated()" + StringUtils.getTraceString(ex));
		}

		return Collections.emptyList();
	}

	@Override
	public List<BacklogItem> getBackLogItemsofTeamStatusCategoryPaginated(String teamId, int page, int size,
			String releaseTrainId, List<ObjectId> statusIds) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(where("teamContainerRelations").elemMatch(where("teamId").in(teamId)).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0).and("status.$id").in(statusIds));
			query.skip(page * size).limit(size);
			return mongoTemplate.find(query, BacklogItem.class);

		} catch (Exception ex) {
			LOGGER.error("Error occured in getBackLogItemsofTeamStatusCategoryPaginated()"
					+ StringUtils.getTraceString(ex));
		}

		return Collections.emptyList();
	}

	public List<BacklogItem> getBackLogItemsofStatusId(String statusId, String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(
					where("status.$id").is(new ObjectId(statusId)).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			return mongoTemplate.find(query, BacklogItem.class);

		} catch (Exception ex) {
			LOGGER.error("Error occured in getBackLogItemsofStatusId()" + StringUtils.getTraceString(ex));
		}
		return Collections.emptyList();
	}

	public List<BacklogItem> getBackLogItemsofTeamId(String teamId, String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(where("teamContainerRelations").elemMatch(where("teamId").in(teamId)).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			return mongoTemplate.find(query, BacklogItem.class);
		} catch (Exception ex) {
			LOGGER.error("Error occured in getBackLogItemsofTeamId()" + StringUtils.getTraceString(ex));
		}
		return Collections.emptyList();
	}

	/**
	 * This method fetches all top-level backlog items of the current tenant for the given release train
	 */
	@Override
	public List<BacklogItem> getAllBackLogItems(String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(
					where("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			return mongoTemplate.find(query, BacklogItem.class);

		} catch (Exception ex) {
			LOGGER.error("Error occured in getAllBackLogItems()" + StringUtils.getTraceString(ex));
		}
		return Collections.emptyList();
	}

}
