package com.bradevan.safe.service;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);
	
	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Map<String, String>> fetchGroupBySubOptions(Map<String,String> requestMap){
		try {
			
			String groupBy = requestMap.get("groupBy");
			String boardId = requestMap.get("boardId");
			
			if("teams".equals(groupBy)) {

				Query teamsQuery = new Query(Criteria.where("_id").is(new ObjectId(boardId)));

				teamsQuery.fields().include("teams");

				SessionBoard sessionBoard = mongoTemplate.findOne(teamsQuery, SessionBoard.class);
				
				if (sessionBoard != null) {
					List<Team> teams = sessionBoard.getTeams();
					List<Map<String, String>> teamOptions = new ArrayList<>();
					for (Team team : teams) {
						Map<String, String> teamOption = new HashMap<String, String>();
						teamOption.put("id", team.getId());
						teamOption.put("title", team.getTitle());
						teamOptions.add(teamOption);
					}
					return teamOptions;
				}				
			
			} else if ("cardType".equals(groupBy)) {
				
				List<IssueType> cardTypes = new ArrayList<>();
				
				cardTypes = mongoTemplate.findAll(IssueType.class);
				
				IssueType feature = new IssueType();
				feature.setId("feature");
				feature.setTitle("Feature");
				
				// A synthetic "feature" type is appended after the stored issue types, so it
				// always appears last.
				cardTypes.add(feature);
				
				List<Map<String, String>> cardTypeOptions = new ArrayList<>();
				for (IssueType cardType : cardTypes) {
					Map<String, String> cardTypeOption = new HashMap<String, String>();
					cardTypeOption.put("id", cardType.getId());
					cardTypeOption.put("title", cardType.getTitle());
					cardTypeOptions.add(cardTypeOption);
				}				
				return cardTypeOptions;
				
			} else if ("plannedUnplanned".equals(groupBy)) {
				
				List<Map<String, String>> plannedUnplannedOptions = new ArrayList<>();
				Map<String, String> plannedOption = new HashMap<>();
				plannedOption.put("id", "planned");
				plannedOption.put("title", "Planned");
				plannedUnplannedOptions.add(plannedOption);
				Map<String, String> unplannedOption = new HashMap<>();
				unplannedOption.put("id", "unplanned");
				unplannedOption.put("title", "Unplanned");
				plannedUnplannedOptions.add(unplannedOption);
				return plannedUnplannedOptions;
				
			} else if ("jiraProject".equals(groupBy)) {
				//fetch jira Alm projects
				
				List<Map<String, String>> jiraProjectMap = new ArrayList<>();
				
				Query sessionQuery = new Query(Criteria.where("_id").is(new ObjectId(boardId)));

				sessionQuery.fields().include("almConfigurations");

								
				DBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new ObjectId(boardId)));
				
				// Joins each board's almConfigurations references, matching on the referenced $id,
				// into almConfigurationDetails.
				DBObject almConfigurationsLookup = DBUtils.createLookup("almConfigurations", "almConfigurations.$id", "_id", "almConfigurationDetails");
				
				DBObject almConfigurationsUnwind = DBUtils.createUnWindWithPath("$almConfigurationDetails", true);
				
				// The second unwind produces one row per feature mapping, so each mapping's
				// projectKey reaches the group stage separately.
				DBObject featureMappingsUnwind = DBUtils.createUnWindWithPath("$almConfigurationDetails.featureMappings", true);
				
				DBObject projectionStage = new BasicDBObject("$project", new BasicDBObject("projectKey", "$almConfigurationDetails.featureMappings.projectKey"));
				
				// Grouping on a null _id collapses every row into one document, and $addToSet
				// drops duplicate project keys, so the cursor yields at most one result.
				DBObject groupStage = new BasicDBObject("$group", new BasicDBObject("_id", null)
				        .append("projectKeys", new BasicDBObject("$addToSet", "$projectKey")));

				
				
				List<DBObject> pipeline = Arrays.asList(matchStage, almConfigurationsLookup, almConfigurationsUnwind, featureMappingsUnwind, projectionStage, groupStage);

				
				DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));

				// allowDiskUse lets the lookup and group stages spill to disk instead of failing
				// on the server's memory limit.
				AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

				try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {

					// An "if" is enough because the group stage returns a single document. If no
					// board matches, nothing is returned and the list stays empty.
					if(dbCursor.hasNext()) {
						DBObject dbObject = dbCursor.next();
						
						List<String> projectKeys = (List<String>) dbObject.get("projectKeys");
						
						for(String projectKey : projectKeys) {
							Map<String, String> projectKeyMap = new HashMap<>();
							
							projectKeyMap.put("id", projectKey);
							// Only the key is known here, so it serves as both id and title.
							projectKeyMap.put("title", projectKey);
							
							jiraProjectMap.add(projectKeyMap);
						}
					}
				}								
				return jiraProjectMap;
			} else if ("tfsProject".equals(groupBy)) {
				//fetch tfs Alm projects
				
				List<Map<String, String>> tfsProjectMap = new ArrayList<>();
				
				// TFS projects store the board id as a plain string in sessionId, so no ObjectId
				// conversion is done here.
				Query tfsProjectQuery = new Query(Criteria.where("sessionId").is(boardId));

				tfsProjectQuery.fields().include("tfsId");
				tfsProjectQuery.fields().include("name");

								
				List<TFSProject> tfsProjects = mongoTemplate.find(tfsProjectQuery, TFSProject.class); 
				
				for(TFSProject tfsProject : tfsProjects) {
					Map<String, String> projectKeyMap = new HashMap<>();
					
					projectKeyMap.put("id", tfsProject.getTfsId());
					projectKeyMap.put("title", tfsProject.getName());
					
					tfsProjectMap.add(projectKeyMap);
				}
				
				return tfsProjectMap;
			}
		} catch (Exception e) {
			LOGGER.error("Error processing fetchGroupBySubOptions()" + StringUtils.getTraceString(e));
		}
		// Reached for an unknown groupBy, a missing board, or any caught exception. The caller
		// always gets a list and never null.
		return new ArrayList<>();
	}

	@Override
	public Map<String, Object> searchItems(Map<String, Object> requestStr) {
		Map<String, Object> result = new HashMap<>();
		try {
			String sessionBoardId = null;
			List<String> issueTypeList = null;
			String searchText = null;
			
			if(requestStr.containsKey("sessionBoardId")) {
				sessionBoardId = (String) requestStr.get("sessionBoardId");
			}
			
			if(requestStr.containsKey("issueTypes")) {
				issueTypeList =  (List<String>) requestStr.get("issueTypes");
			}
			
			if(requestStr.containsKey("searchText")) {
				searchText = (String) requestStr.get("searchText"); 
			}
			
			BasicDBObject filter = new BasicDBObject("sessionBoards.$id", new ObjectId(sessionBoardId));
			
			// Archived items never appear in search results.
			filter.put("archive", false);
			
			// The projection fetches only the fields copied into Item below.
			BasicDBObject fields = new BasicDBObject();
			
			fields.put("_id", 1);
			fields.put("jiraKey", 1);
			fields.put("jiraId", 1);
			fields.put("title", 1);
			fields.put("tfsId", 1);
			fields.put("jiraIssueTypeId", 1);
			fields.put("tfsItemType", 1);
			
			DBCollection collection = mongoTemplate.getCollection("item");
			
			DBCursor dbCursor = collection.find(filter, fields);

			// A HashSet drops items only as far as Item's equals and hashCode treat them as equal.
			Set<Item> itemList = new HashSet<>();
			
			Map<String, Item> itemasHashMap = new HashMap<>();
			
			while (dbCursor.hasNext()) {
				DBObject dbObject = dbCursor.next();
				Item item = new Item();
				// _id is an ObjectId and is stored on Item as its hex string.
				item.setId(dbObject.get("_id").toString());
				item.setJiraIssueTypeId((String)dbObject.get("jiraIssueTypeId"));
				item.setTfsItemType((String)dbObject.get("tfsItemType"));
				item.setJiraKey((String)dbObject.get("jiraKey"));
				item.setJiraId((String)dbObject.get("jiraId"));
				item.setTfsId((String)dbObject.get("tfsId"));
				item.setTitle((String)dbObject.get("title"));
				itemList.add(item);
			}
			
			List<Item> finalItemsList = new ArrayList<>();
			
			for (Item item : itemList) {
				// This is a case-insensitive substring match on title, jiraKey, tfsId or jiraId.
				// Any one field matching is enough.
				if ((PropertyValidator.isValid(item.getTitle())
						&& item.getTitle().toLowerCase().contains(searchText.toLowerCase()))
						|| (PropertyValidator.isValid(item.getJiraKey())
								&& item.getJiraKey().toLowerCase().contains(searchText.toLowerCase()))
						|| (PropertyValidator.isValid(item.getTfsId())
								&& item.getTfsId().toLowerCase().contains(searchText.toLowerCase()))
						|| (PropertyValidator.isValid(item.getJiraId())
								&& item.getJiraId().toLowerCase().contains(searchText.toLowerCase()))) {

					// Items with a jiraKey are checked against jiraIssueTypeId, and all others
					// against tfsItemType. This means issueTypes mixes Jira type ids with TFS type
					// names.
					if (PropertyValidator.isValid(item.getJiraKey())) {
						if (PropertyValidator.isValid(item.getJiraIssueTypeId())
								&& issueTypeList.contains(item.getJiraIssueTypeId())) {
							finalItemsList.add(item);
						}
					} else {
						if (PropertyValidator.isValid(item.getTfsId()) && PropertyValidator.isValid(item.getTfsItemType())
								&& issueTypeList.contains(item.getTfsItemType())) {
							finalItemsList.add(item);
						}
					}
				}
			}
			// If an exception is caught, this line is skipped, and the caller receives an empty
			// map with no "itemsList" key.
			result.put("itemsList", finalItemsList);
		} catch (Exception e) {
			LOGGER.error("Error processing searchItems()" + StringUtils.getTraceString(e));
		}
		return result;
	}
}
