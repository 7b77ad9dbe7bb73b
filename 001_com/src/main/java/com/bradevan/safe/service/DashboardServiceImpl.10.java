package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.DashboardRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WidgetRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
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
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Every public method catches all exceptions, logs them and returns whatever result was built so
 * far.
 */
@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private DashboardRepository dashboardRepository;

	@Autowired
	private WidgetRepository widgetRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;
	
	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;
	
	@Autowired
    private AppConfig.MongoConfig mongoConfig;


	/**
	 * Replaces only the first widget whose id matches; with no match the dashboard is still saved
	 * unchanged. Errors are logged, not rethrown.
	 */
	public void updateDashboardWidget(Dashboard dashboard, Widget data) {
		try {
			for (int i = 0; i < dashboard.getWidgets().size(); i++) {
				if (dashboard.getWidgets().get(i).getId().equals(data.getId())) {
					dashboard.getWidgets().set(i, data);
					break;
				}
			}

			this.dashboardRepository.save(dashboard);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

		}
	}

	@Override
	public Map<String, Object> updateDashboardWidgets(String dashboardId, List<Widget> widgets) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(dashboardId) && PropertyValidator.isValid(widgets)) {
				Dashboard dashboard = this.dashboardRepository.findOne(dashboardId);
				// The given list replaces the dashboard's widgets wholesale.
				dashboard.setWidgets(widgets);
				for (Widget widget : widgets) {
					// Save the widget only if it has an id
					if (PropertyValidator.isValid(widget.getId())) {

						this.widgetRepository.save(widget);
					}
				}
				result.put("dashboard", this.dashboardRepository.save(dashboard));
			}
		} catch (Exception e) {
			LOGGER.error("Error processing updateDashboardWidgets()" + StringUtils.getTraceString(e));

		}
		// Empty when the id or widget list is not valid or when an error was logged; otherwise
		// holds the saved dashboard under "dashboard".
		return result;
	}

	@Override
	public Map<String, Object> getStartEndDateofPI(String boardId) {
		Map<String, Object> result = new HashMap<>();
		try {
			List<DBObject> sessionBoard = getSessionBoardDBObject(boardId);

			// With no board or no containers, the map comes back empty, without date keys.
			if (sessionBoard.size() > 0) {

				BasicDBList basicDBList = (BasicDBList) sessionBoard.get(0).get("containers");
				if (basicDBList.size() > 0) {

					// Container entries may be DBRefs or raw ids; both are reduced to an id, with
					// hex strings turned into ObjectIds to match "_id".
					List<Object> formattedIds = (List<Object>) basicDBList.stream().map(id -> {
						if (id instanceof DBRef) {
							return ((DBRef) id).getId();

						}
						return DBUtils.isHexString(id.toString()) ? new ObjectId(id.toString()) : id;
					}).collect(Collectors.toList());
					Query queryForAllContainers = new Query(Criteria.where("_id").in(formattedIds));

					queryForAllContainers.with(new Sort(Sort.Direction.ASC, "startDate"));
					// Only the two dates are needed to compute the span.
					queryForAllContainers.fields().include("startDate");
					queryForAllContainers.fields().include("endDate");

					List<Container> allContainers = mongoTemplate.find(queryForAllContainers, Container.class);
					Date earliestDate = null;
					Date furthestDate = null;

					// Earliest start and latest end are tracked separately and null dates are
					// skipped, so they may come from different containers. With no matching
					// containers both stay null.
					for (Container container : allContainers) {
						Date startDate = container.getStartDate();
						Date endDate = container.getEndDate();
						if (startDate != null && (earliestDate == null || startDate.before(earliestDate))) {
							earliestDate = startDate;
						}
						if (endDate != null && (furthestDate == null || endDate.after(furthestDate))) {
							furthestDate = endDate;
						}

					}
					result.put("startDate", earliestDate);
					result.put("endDate", furthestDate);
				}

			}
		} catch (Exception e) {
			LOGGER.error("Error processing getStartEndDateofPI()" + StringUtils.getTraceString(e));

		}
		return result;
	}
	
	/**
	 * Adds "jiraProjectIssueTypes" only when project keys were found; each entry's issue types are
	 * loaded from its stored reference.
	 */
	private void fetchJiraIssueTypes(String almAccountId, List<String> projectKeys, HashMap<String, Object> responseJson) {
		try {
			if (PropertyValidator.isValid(projectKeys)) {
				List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKeyIn(almAccountId, projectKeys);
				for(JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
					if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
						jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
					}
				}
				// Errors are logged and leave responseJson without this key.
				responseJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
			}
			} catch (Exception e) {
			LOGGER.error("Error processing fetchJiraIssueTypes()" + StringUtils.getTraceString(e));
		}
	}

	@Override
	public Map<String, Object> fetchALMTFSMeta(SessionBoard sessionBoard) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("1. fetch board meta");
			Gson gson = new Gson();
			List<String> projectKeys = null;
			String almId = null;
			// TFS configuration takes precedence; Jira metadata is fetched only when no TFS
			// configuration is present.
			if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
				HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository,
						workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);
				responseJson.putAll(meta);
				List<TFSProject> tfsProjects = (List<TFSProject>) meta.get("tfsProject");
				if (PropertyValidator.isValid(tfsProjects)) {

					// Item types are moved to a per-project JSON string key and cleared on the
					// project, so the "tfsProject" entry no longer carries them.
					for (TFSProject project : tfsProjects) {
						responseJson.put("tfsProjectItemTypes_" + project.getId(),
								gson.toJson(project.getItemTypes()));
						project.setItemTypes(null);
					}
				}
			} else if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				
				// Only the first ALM configuration is used for account, link types, mappings and
				// fields.
				almId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
				projectKeys = new ArrayList<>();					
	            responseJson.put("jiraLinksTypes",
	                almSyncService.retrieveJiraIssueLinkTypesList(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));
	            List<BacklogMapping> tMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings();
	            List<BacklogMapping> bMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings();
	            if (PropertyValidator.isValid(tMapping)) {	            
	            	// Project keys come from team mappings and feature mappings; the list may hold
	            	// duplicates.
	            	for (BacklogMapping tm : tMapping){
	            		if (PropertyValidator.isValid(tm.getProjectKeys())) {
	            			projectKeys.addAll(tm.getProjectKeys());
	            		}
	            	}          	 	   
	            }
	            if (PropertyValidator.isValid(bMapping)) {	            
	            	for (BacklogMapping bm : bMapping){	
	            		projectKeys.add(bm.getProjectKey());
	            	}
	            }
	            AlmAccount almAccount = AlmUtils.getALMAcount(almId, almAccountRepository);
	            responseJson.put("jiraFields",
	            		almSyncService.retrieveJiraFieldsJSON(almAccount, false));
	            fetchJiraIssueTypes(almId, projectKeys, responseJson);
				
			}

			// Added for both TFS and Jira boards, ordered by sequence.
			List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();
			responseJson.put("allIssueTypes", allIssueTypes);
			responseJson.put("sessionBoardId", sessionBoard.getId());
			responseJson.put("sessionBoard", sessionBoard);


		} catch (Exception e) {
			LOGGER.error("Error occured in fetchALMTFSMeta()" + StringUtils.getTraceString(e));
		}

		return responseJson;
	}

	@Override
	public List<Map<String, Object>> fetchItemDetails(Map<String, Map<String, Object>> requestMap) {
		List<Map<String, Object>> resultList = new ArrayList<>();
		try {
			DecimalFormat df = new DecimalFormat("#.#");
			boolean flag = false;
			Set<ObjectId> itemIds = new HashSet<>();
			for (Map.Entry<String, Map<String, Object>> entry : requestMap.entrySet()) {
				String key = entry.getKey();
				if (key != null) {
					// Keys look like "<type>_<hex id>" or "<type>:<hex id>"; the second part is
					// always read as an item id, whatever the type.
					String[] parts = key.split("[_\\:]");
					String keyType = parts[0];
					if (keyType.equals("itemId")) {
						itemIds.add(new ObjectId(parts[1]));
					} else {
						itemIds.add(new ObjectId(parts[1]));
					}
				}
			}

			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
	        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			// Limits the items to the caller's tenant, taken from the authenticated principal's
			// context map.
			Query itemQuery = new Query(Criteria.where("id").in(itemIds));

			// Include only the fields needed for the item details
			itemQuery.fields().include("teamContainers").include("tfsItemTypeIcon").include("tfsItemType").include("tfsId")
					.include("jiraIssueTypeId").include("jiraProjectKey").include("jiraId").include("jiraKey").include("title")
					.include("jiraFieldByKey.issuetype").include("jiraFieldByKey.assignee")
					.include("fields.issuetype").include("tfsFieldByKey").include("tfsURL").include("jiraURL").include("jiraIssueType");
			itemQuery.addCriteria(Criteria.where("tenant").is(tenant));

			List<Item> items = mongoTemplate.find(itemQuery, Item.class);

			Set<String> containerIds = new HashSet<>();
			Set<String> teamIds = new HashSet<>();

			for (Item item : items) {

				if (PropertyValidator.isValid(item) && item.getTeamContainers() != null) {
					for (TeamContainer teamContainer : item.getTeamContainers()) {
						if (PropertyValidator.isValid(teamContainer)) {
							teamIds.add(teamContainer.getTeam().getId());
							containerIds.add(teamContainer.getContainer().getId());
						}
					}
				}
			}
			Query containerQuery = new Query(
					Criteria.where("_id").in(containerIds.stream().map(id -> DBUtils.isHexString(id) ? (Serializable) new ObjectId(id) : id).collect(Collectors.toList())));
			List<Container> containers = mongoTemplate.find(containerQuery, Container.class);
			// Both maps are keyed by entity id, which is unique per collection, so toMap sees no
			// duplicate keys.
			Map<String, Container> containersById = containers.stream()
					.collect(Collectors.toMap(BaseEntity::getId, container -> container));

			Query teamQuery = new Query(Criteria.where("_id").in(teamIds.stream().map(ObjectId::new).collect(Collectors.toList())));
			List<Team> teams = mongoTemplate.find(teamQuery, Team.class);
			Map<String, Team> teamsById = teams.stream().collect(Collectors.toMap(BaseEntity::getId, team -> team));
			Set<String> itemIdsSet = new HashSet<>();
			for (Map.Entry<String, Map<String, Object>> entry : requestMap.entrySet()) {
				String key = entry.getKey();
				String[] stringParts = key.split("[_\\:]");
				// An item's id is recorded only when it has team containers, so later keys for
				// that same item are skipped; items without team containers are emitted once per
				// key.
				if ((stringParts.length > 0 && itemIdsSet.contains(stringParts[1])) || key == null) {
					continue;
				}

				Map<String, Object> valueMap = entry.getValue();
				Object value = valueMap.get("days");
				String startDate ="";
				String endDate ="";
				if (valueMap.containsKey("startDate") && valueMap.containsKey("endDate")) {

					 startDate = (String) valueMap.get("startDate");
					 endDate = (String) valueMap.get("endDate");
				}

				Double days = null;
				String status = null;

				if (value instanceof Integer) {
					days = ((Integer) value).doubleValue();
					// The "#.#" pattern keeps at most one decimal, so 2.46 becomes 2.5 and 3.0
					// becomes 3.
					days = Double.parseDouble(df.format(days));
				} else if (value instanceof Double) {
					days = (Double) value;
					days = Double.parseDouble(df.format(days));
				} else if (value instanceof String) {
					status = (String) value;
					// The flag is set here and never cleared, so every item after this one reports
					// the status string instead of days.
					flag = true;
				}

				List<String> groupBys = (List<String>) valueMap.get("groupby");
				Map<String, Object> itemMap = new HashMap<>();
				String[] parts = key.split("[_\\:]");
				String keyType = parts[0];
				Item item = items.stream().filter(i -> i.getId().equals(parts[1])).findFirst().orElse(null);
				if (PropertyValidator.isValid(item)) {
					itemMap.put("itemId", item.getId());
					if(item.isArchive()) {
						itemMap.put("itemRemoved", true);
					}else {
						itemMap.put("itemRemoved", false);
					}
					if(PropertyValidator.isValid(item.getFields()) && PropertyValidator.isValid(item.getFields().get("issuetype"))) {
						itemMap.put("fields", item.getFields());
					}
					if (item.getTfsId() != null) {
						itemMap.put("id", item.getTfsId());
						itemMap.put("tfsItemTypeIcon", item.getTfsItemTypeIcon());
						itemMap.put("tfsItemType", item.getTfsItemType());
						itemMap.put("key", item.getTfsId());
						itemMap.put("itemURL", item.getTfsURL());
						if (PropertyValidator.isValid(item.getTfsFieldByKey())
							&& PropertyValidator.isValid(item.getTfsFieldByKey().get("AssignedTo"))) {
							Map<String, Object> assigneeMap = new HashMap<>();
							assigneeMap.put("displayName", item.getTfsFieldByKey().get("AssignedTo"));
							itemMap.put("assignee",assigneeMap);
						}
					}
					// Runs after the TFS block, so an item with both ids ends up with the Jira id,
					// key and URL.
					if (item.getJiraId() != null) {
						itemMap.put("id", item.getJiraId());
						itemMap.put("jiraIssueTypeId", item.getJiraIssueTypeId());
						itemMap.put("jiraProjectKey", item.getJiraProjectKey());
						itemMap.put("key", item.getJiraKey());
						if (item.getJiraURL() != null) {
							itemMap.put("itemURL", item.getJiraURL());
						}else {
							// Build the browse link from the host of the issue type icon URL
							URL url = new URL(item.getJiraIssueType().getIconUrl());
						    String baseUrl = url.getProtocol() + "://" + url.getHost();
						    if (url.getPort() != -1) {
						        baseUrl += ":" + url.getPort();
						    }
						    String modifiedUrl = baseUrl + "/browse/" + item.getJiraKey();
						    itemMap.put("itemURL", modifiedUrl);
						}
						if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
							itemMap.put("jiraFieldByKeyIssueType", item.getJiraFieldByKey().get("issuetype"));
							itemMap.put("assignee", item.getJiraFieldByKey().get("assignee"));
						}
					}

					itemMap.put("title", item.getTitle());
					// Reports the status string once any earlier or current entry had a String
					// "days" value, otherwise the rounded number, which may be null.
					itemMap.put("days", flag ? status : days);
					itemMap.put("groupBy", groupBys);
					if(!startDate.isEmpty() && !endDate.isEmpty()) {
						itemMap.put("startDate", startDate);
						itemMap.put("endDate", endDate);
					}

					// Collect team and sprint data
					Map<String, String> teamMap = new HashMap<>();
					Map<String, String> sprintMap = new HashMap<>();

					if (item.getTeamContainers() != null) {
						for (TeamContainer teamContainer : item.getTeamContainers()) {
							if (PropertyValidator.isValid(teamContainer)) {
								Team selectedTeam = teamsById.get(teamContainer.getTeam().getId());
								if (selectedTeam != null) {
									teamMap.put(selectedTeam.getLabel(), selectedTeam.getTitle() + "-color:" + selectedTeam.getColor());
									}
								Container selectedSprint = containersById.get(teamContainer.getContainer().getId());
								if (selectedSprint != null) {
									sprintMap.put(selectedSprint.getLabel(), selectedSprint.getTitle());
								}
							}
						}
						
							itemMap.put("teams", teamMap);
							itemMap.put("sprints", sprintMap);
							itemIdsSet.add(item.getId());
					}
					resultList.add(itemMap);
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error processing fetchItemDetails()" + StringUtils.getTraceString(e));
		}
		return resultList;
	}



}
