package com.bradevan.safe.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Item.Type;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog.UniquePrefix;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLogMapRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/reports")
@Controller
public class ReportsController {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReportsController.class);

	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private IssueTypeRepository issueTypeRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	
	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private ItemLogMapRepository itemLogMapRepository;

	@Autowired
	private TFSUtils tfsUtils;

	
	
	/**
	 * Builds the chart data for one board. With a syncId the results are pushed in stages and
	 * cached under filePath; without one they are returned directly.
	 */
	private ResponseEntity<Object> doChartsCalculation(HashMap<String, String> param) {
		String syncId = param.get("syncId");
		String requestId = null;
		try {			
			HashMap<String, Integer> tcMap = new HashMap<>();
			HashMap<String, Status> mappedStatus = new HashMap<>();
			Map<String, Map<String, ArrayList<Integer>>> progress = new HashMap<>();
			progress.put("progress" + Type.Feature.toString(), getEmptyMapOfIntArray());
			progress.put("progress" + Type.UserStory.toString(), getEmptyMapOfIntArray());
			progress.put("unPlanProgress" + Type.Feature.toString(), getEmptyMapOfIntArray());
			progress.put("unPlanProgress" + Type.UserStory.toString(), getEmptyMapOfIntArray());
			
			HashMap<String, Map<String, Double>> mapStryPt = new HashMap<>();
			mapStryPt.put(EnumStatusCategory.OPEN.getCode(), new HashMap<>());
			mapStryPt.put(EnumStatusCategory.INPROGRESS.getCode(), new HashMap<>());
			mapStryPt.put(EnumStatusCategory.DONE.getCode(), new HashMap<>());
			mapStryPt.put(EnumStatusCategory.MISC.getCode(), new HashMap<>());
			
			HashMap<String, List<Integer>> childmap = new HashMap<>();
			HashMap<String, Object> itemMeta = new HashMap<>();
			itemMeta.put("childmap", childmap);
			
			// "-1" selects every tab. Any other value leaves all flags false, and only progress
			// and story points are filled.
			boolean tab1 = false, tab2 = false, tab3 = false, tab4 = false, tab5 = false;
			if("0".equals(param.get("selectedTabIndex"))) tab1 = true;
			if("1".equals(param.get("selectedTabIndex"))) tab2 = true;
			if("2".equals(param.get("selectedTabIndex"))) tab3 = true;
			if("3".equals(param.get("selectedTabIndex"))) tab4 = true;
			if("4".equals(param.get("selectedTabIndex"))) tab5 = true;
			if("-1".equals(param.get("selectedTabIndex"))) {
				tab1 = true;
				tab2 = true;
				tab3 = true;
				tab4 = true;
				tab5 = true;
			}
			
			HashMap<String, SessionBoard> boardsMap = new HashMap<>();
			List<String> bids = null;
			if(PropertyValidator.isValid(param.get("boardId"))) {
				bids = new ArrayList<>();
				bids.add(param.get("boardId"));
			}
			SessionBoard board = null;
			String trackingBid = null;
			List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(bids);
			if(PropertyValidator.isValid(sessionBoards)) {
				board = sessionBoards.get(0);				
				// Activity is tracked against the board only once its state sequence is past 1.
				if(board != null && board.getState() != null && board.getState().getSequence() != null && board.getState().getSequence() > 1) {
					trackingBid = board.getId();
				}
				boardsMap.put(board.getId(), board);
			}

			List<ItemLink> links = new ArrayList<>();
			List<Object> itemList = new ArrayList<>();
			int i = 0;			
			int openLinks = 0, doneLinks = 0, planFeature = 0, planStories = 0;
			HashMap<String, Object> response = new HashMap<>();
			response.put("metaMap", "{}");
			response.put("boards", sessionBoards);
			response.put("progress", progress);
			response.put("items", itemList);
			response.put("storyPoints", mapStryPt);
			response.put("links", links);
			response.put("mapItemTC", tcMap);
			response.put("itemMeta", itemMeta);
			response.put("planFeatureCount", planFeature);
			response.put("planStoriesCount", planStories);
			response.put("openLinksCount", openLinks);
			response.put("doneLinksCount", doneLinks);

			String filePath = null;
			if(syncId != null) {
				String[] syncIdArray = syncId.split("#");
				// The syncId has the form "<x>#<requestId>". A value without "#" throws, and the
				// outer catch reports it as an error.
				requestId = syncIdArray[1];
				// The cache key depends on tenant and pathCode only, so the same pair reuses one
				// stored result.
				filePath = "SmartReport=" + UserContextUtil.getUserContext().getCurrentCompany().getTenant() + "_" + param.get("pathCode") + ".ser";
			}

			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			
			//load board items from db
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// Requires a valid boardId, because bids is only created when boardId is present.
			query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(bids.get(0))));			

			// Items are read in ascending sequence, so the indices follow board order.
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());
			dbCursorPrefix.sort(new BasicDBObject("sequence", Integer.valueOf(1)));
			List<DBObject> allItems = dbCursorPrefix.toArray();

			
			HashMap<String, Team> teamMapById = new HashMap<>();
			HashMap<String, Container> containerMapById = new HashMap<>();
			List<Container> containers = board.getContainers();
			List<Team> teams = board.getTeams();
			containers.forEach(container -> containerMapById.put(container.getId(), container));
			teams.forEach(team -> teamMapById.put(team.getId(), team));
			ArrayList<String> allStatuses = new ArrayList<>(); 
			HashMap<String, Status> statusMapById = new HashMap<>();			
			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
			issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));
			
			ArrayList<String> itemLinks = new ArrayList<>(); 
			HashMap<String, String> itemLinkMapById = new HashMap<>();
			ArrayList<String> jiraLinks = new ArrayList<>(); 
			HashMap<String, String> jiraLinkMapById = new HashMap<>();
			
			List<SessionBoard> linkedBoards = null;
			if(PropertyValidator.isValid(board.getParentBoard())) {
				linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(board.getParentBoard(), board.getParentBoard());
			} else {
				linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(board.getId(), board.getId());
			}
			if(PropertyValidator.isValid(linkedBoards)) {
				for(int j=0; j<linkedBoards.size(); j++) {
					if(PropertyValidator.isValid(linkedBoards.get(j).getParentBoard())) {
						// Only child boards (those with a parent) whose state sequence is at most
						// the selected board's are added to bids for the activity queries. Every
						// child board still goes into boardsMap so its items can be checked for
						// after-planning creation.
						if(linkedBoards.get(j).getState() != null && board.getState() != null && linkedBoards.get(j).getState().getSequence() <= board.getState().getSequence()) {
							bids.add(linkedBoards.get(j).getId());							
						}
						boardsMap.put(linkedBoards.get(j).getId(), linkedBoards.get(j));
					}
				}
			}
			
			List<Item> boardItems = new ArrayList<>();
			Set<String> statusIds = new HashSet<>();
			Map<String, Boolean> parentMap = new HashMap<String, Boolean>();			
			// First pass: collect the Feature ids for the parent check and the status ids, so all
			// statuses can be fetched in one query.
			for(DBObject vo : allItems) {
				if(Type.Feature.name().equals((String) vo.get("type"))) parentMap.put(String.valueOf((Object) vo.get("_id")), true);
				DBRef statusRef = (DBRef) vo.get("status");
				if(PropertyValidator.isValid(statusRef)) {
					statusIds.add(String.valueOf((Object) statusRef.getId()));
				}
			}
			
			Set<String> wfIds = new HashSet<>();
			if(board != null && board.getSession() != null && board.getSession().getDependencyWorkFlow() != null && board.getSession().getDependencyWorkFlow().getId() != null) {
				wfIds.add(board.getSession().getDependencyWorkFlow().getId());
			}
			// Loads the item statuses plus every status of the session's dependency workflow, if
			// one is set.
			List<Status> statuses = statusRepository.findByIdInOrWorkFlowIdIn(statusIds, wfIds);
			statusIds.clear();
			if(PropertyValidator.isValid(statuses)) {
				for(Status status : statuses) {
					statusMapById.put(status.getId(), status);
				}
				statuses.clear();
			}
			
			// The index i is the position of the trimmed item in itemList. The progress lists,
			// tcMap, childmap and itemMeta all store this index, so it advances only after the
			// item has been added to itemList.
			for(DBObject vo : allItems) {
				Item item = null;
				try {
					item = createItemForReportSmart(vo, statusMapById, allStatuses, itemLinkMapById, itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					if(Type.UserStory.name().equals(item.getType())) {
						// A user story is kept only if its parent is a Feature among the loaded
						// items. Items that are neither stories nor features are dropped.
						if(item.getParent() == null || !Boolean.TRUE.equals(parentMap.get(item.getParent().getId()))) {
							continue;
						}					
					} else if(!Type.Feature.name().equals(item.getType())) {
						continue;
					}
					
					boardItems.add(item);
					// An item without a status gets a placeholder in category "Misc", so the
					// category lookups below and toSimpleObject have a status to work with.
					if(!PropertyValidator.isValid(item.getStatus())) {
						Status status = new Status();
						status.setCategory("Misc");
						status.setId("none");
						status.setTitle("--");
						item.setStatus(status);
					}
					
					@SuppressWarnings("unchecked")
					HashMap<String, Object> trimedItem = (HashMap<String, Object>) item.toSimpleObject();
					trimedItem.put("id", item.getId());
					trimedItem.put("status", item.getStatus().toSimpleObject());
					trimedItem.put("storyPoints", item.getStoryPoints());
					trimedItem.put("type", item.getType());
					
					if(item.getParent() != null) {
						HashMap<String, Object> parentItemMap = new HashMap<>();
						parentItemMap.put("id", item.getParent().getId());
						trimedItem.put("parent", parentItemMap);
					}
					
	                @SuppressWarnings("unchecked")
					List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");                 
	                // The board of an item is its first session board reference. Items whose board
	                // is not in boardsMap are never counted as after planning.
	                String id = sessionBoardsRef.get(0).getId().toString();
	                SessionBoard itemBorad = (SessionBoard) boardsMap.get(id);
					
					if(itemBorad != null && itemBorad.getState() != null && itemBorad.getState().getSequence() != null) {
						boolean countIt = false;						
						// An item counts as added after planning only when its board's state
						// sequence is above 1 and the item was created after the board's last
						// state change.
						if(itemBorad.getState().getSequence() > 1 && itemBorad.getStateChangeDate() != null && item.getCreatedOn() != null && item.getCreatedOn().getTime() > itemBorad.getStateChangeDate().getTime()) countIt = true;
						if(countIt) {							
							if(Type.UserStory.name().equals(item.getType())) {
								planStories ++;
							    trimedItem.put("afterPlanning", true);
							    trimedItem.put("createdOn", item.getCreatedOn());
							} else if(Type.Feature.name().equals(item.getType())) {
								planFeature ++;
							    trimedItem.put("afterPlanning", true);
							    trimedItem.put("createdOn", item.getCreatedOn());
							}
						} 
					}
					
					// just stripping session boards data to reduce size of
					// object
					item.setSessionBoards(null);
					List<TeamContainer> tcs = item.getTeamContainers();
					if(PropertyValidator.isValid(tcs) && PropertyValidator.isValid(tcs.get(0))) {
						if(PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())) {
							// An item whose first team container is set counts as planned and goes
							// to "progress", otherwise to "unPlanProgress". The status category
							// must be a key of the map from getEmptyMapOfIntArray. If it isn't,
							// the lookup throws inside the per-item try, and the item is logged
							// and left out.
							progress.get("progress" + item.getType()).get(item.getStatus().getCategory()).add(i);
						}
						if(Type.UserStory.name().equals(item.getType())) {
							if(PropertyValidator.isValid(item.getStoryPoints()) && PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())) {
								// story points are summed per container of the first team container
								String spid = tcs.get(0).getContainer().getId();
								if(mapStryPt.get(item.getStatus().getCategory()).get(spid) == null) {
									mapStryPt.get(item.getStatus().getCategory()).put(spid, 0.0);
								}
								// For example, two DONE stories of 3 and 5 points in container C
								// give mapStryPt[DONE code][C] = 8.0.
								mapStryPt.get(item.getStatus().getCategory()).put(spid, item.getStoryPoints() + mapStryPt.get(item.getStatus().getCategory()).get(spid).doubleValue());
							}
							if(tab1 || tab2 || tab3 || tab4) {
								// Stories map their own item id to the item's index.
								tcMap.put("itemIndex_" + item.getId(), i);
								trimedItem.put("teamContainers", new ArrayList<Object>() {
									{
										add(tcs.get(0).toSimpleObject());
									}
								});
							}
						} else if(Type.Feature.name().equals(item.getType()) && (tab1 || tab2 || tab3 || tab4)) {
							int j = 0;
							List<Object> tcList = new ArrayList<>();
							for(TeamContainer tc : tcs) {
								if(PropertyValidator.isValid(tc)) {
									// The key is the team container id, not the item id as for
									// stories. The tcIndex value is the container's position in
									// tcList, since j counts only the valid entries that are
									// added.
									tcMap.put("itemIndex_" + tc.getId(), i);
									tcMap.put("tcIndex_" + tc.getId(), j);
									j++;
									tcList.add(tc.toSimpleObject());
								}
							}
							trimedItem.put("teamContainers", tcList);
						}
						if(tab3 || tab4) {
							List<Object> linkList = new ArrayList<>();
							List<ItemLink> list = item.getItemLinks();
							if(PropertyValidator.isValid(list)) {
								for(ItemLink itemLink : list) {
									if(PropertyValidator.isValid(itemLink) && PropertyValidator.isValid(itemLink.getStatus())) {
										links.add(itemLink);
										linkList.add(itemLink.toSimpleObject());
										// Only the exact status "Open" counts as open; any other
										// status counts as done.
										if(itemLink.getStatus().equals("Open")) {
											openLinks++;
										} else {
											doneLinks++;
										}
									}
								}
								trimedItem.put("itemLinks", linkList);
							}
						}
					} else if(PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())) {
						progress.get("unPlanProgress" + item.getType()).get(item.getStatus().getCategory()).add(i);
					}
					
					if(tab1 || tab2 || tab5) {
						// itemMeta maps item id to index next to its "childmap" entry. childmap
						// maps a parent id to the indices of its children.
						itemMeta.put(boardItems.get(i).getId(), i);
						if(PropertyValidator.isValid(boardItems.get(i).getParent()) && PropertyValidator.isValid(boardItems.get(i).getParent().getId())) {
							if(childmap.get(boardItems.get(i).getParent().getId()) == null) {
								childmap.put(boardItems.get(i).getParent().getId(), new ArrayList<>());
							}
							childmap.get(boardItems.get(i).getParent().getId()).add(i);
						}
					}
					itemList.add(trimedItem);
					i++;
				} catch(Exception exx) {
					LOGGER.error("item id.... " + (item != null ? item.getId() : "item is null") + "\n....exp ...." + StringUtils.getTraceString(exx));
				}
			}
			
			// The counts were boxed into the map at creation, so increments in the loop don't
			// reach it; they must be put again here, after the loop.
			response.put("planFeatureCount", planFeature);
			response.put("planStoriesCount", planStories);
			response.put("openLinksCount", openLinks);
			response.put("doneLinksCount", doneLinks);
			
			if((tab3 || tab4) && board.getSession() != null) {
				if(board.getSession().getAlmConfigurations() != null && board.getSession().getAlmConfigurations().size() > 0) {
					// Jira takes precedence over TFS, and only the first Jira configuration is
					// used.
					response.put("jiraLinksTypes", almSyncService.retrieveJiraIssueLinkTypesList(((AlmConfigurations) board.getSession().getAlmConfigurations().get(0)).getAlmAccount(), false));
				} else if(board.getSession().getTfsAlmConfigurations() != null && board.getSession().getTfsAlmConfigurations().getAlmAccount() != null) {
					response.put("tfsLinksTypes", tfsUtils.getRelationShipTypes(board.getSession().getTfsAlmConfigurations().getAlmAccount()));
				}
			}
			
			// Without a syncId the report is computed and returned in the HTTP response directly.
			if(syncId == null) {
				if(PropertyValidator.isValid(bids)) {
					List<ItemLogMap> logMaps = itemLogMapRepository.findBySessionBoardIdInAndTenantIsNull(bids);
					if(PropertyValidator.isValid(logMaps)) {
						itemLogMapRepository.save(logMaps);
					}
				}
				response.put("currentRange", queryActivity(syncId, param, "currentRangeStart", "currentRangeEnd", mappedStatus, bids, trackingBid));
				response.put("lastRange", queryActivity(syncId, param, "lastRangeStart", "lastRangeEnd", mappedStatus, bids, trackingBid));
				return new ResponseEntity<Object>(response, HttpStatus.OK);
			}
			
			// push a first response without activity logs while the full report is calculated
			param.put("emptyLogs", "true");
			HashMap<String, Object> empty = queryActivity(syncId, param, "currentRangeStart", "currentRangeEnd", mappedStatus, bids, trackingBid);
			response.put("emptyLogs", empty);
			response.put("refreshing", true);
			ObjectMapper mapper = new ObjectMapper();
			pushResponseRepository.save(new PushResponse(requestId, mapper.writeValueAsString(response), Boolean.valueOf(false)));
			
			// The later pushes carry only activity ranges and flags. The chart data has already
			// gone out in the first push.
			response = new HashMap<>();
			// The flag is dropped so the following queryActivity calls don't see the empty-logs
			// request.
			param.remove("emptyLogs");
			// refreshData forces recomputation by removing the cached result first.
			if(PropertyValidator.isValid(param.get("refreshData"))) {
				MongoSyncUtils.removeData(filePath, mongoConfig);
			}
			boolean exists = MongoSyncUtils.isDataFound(filePath, mongoConfig);
			// A cached result is sent through onReportChartsResponse, so the HTTP body stays
			// empty.
			if(exists) {
				onReportChartsResponse(syncId, "filePath", filePath, true);
				return new ResponseEntity<Object>(null, HttpStatus.OK);
			}
			
			response.put("updating", true);
			// Signals "updating" before the slower activity queries run.
			pushResponseRepository.save(new PushResponse(requestId, response, Boolean.valueOf(false)));
			response.put("currentRange", queryActivity(syncId, param, "currentRangeStart", "currentRangeEnd", mappedStatus, bids, trackingBid));
			response.put("lastRange", queryActivity(syncId, param, "lastRangeStart", "lastRangeEnd", mappedStatus, bids, trackingBid));
			response.put("reportDate", new Date());
			response.put("refreshing", false);
			response.put("updating", false);
			onReportChartsResponse(syncId, "filePath", serializeObject(syncId, response, filePath), true);
			return new ResponseEntity<Object>(null, HttpStatus.OK);
		} catch(Exception e) {
			HashMap<String, Object> err = new HashMap<>();
			err.put("exception", e);
			// Errors are reported under errSyncId, not syncId.
			onReportChartsResponse(param.get("errSyncId"), "error", err, true);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}
		
		/**
		 * Chooses the log action types for the selected tab. "archive" is always included, tab "2"
		 * adds nothing more, and an absent or unknown index yields only "archive".
		 */
		private List<ItemLogMap> buildLogsQuery(HashMap<String, String> param, String name1, String name2, List<String> bids, Date start, Date end) {
    
      
          boolean tab1 = false, tab2 = false, tab3 = false;
          boolean boardIdExists = PropertyValidator.isValid(param.get("boardId"));          
          List<String> actions = new ArrayList<>();
          actions.add(UniquePrefix.archive.name());

          if(PropertyValidator.isValid(param.get("selectedTabIndex"))) {
              if("0".equals(param.get("selectedTabIndex"))) {
                              tab1 = true;
                              actions.add(UniquePrefix.byStatus.name());
              } else if("1".equals(param.get("selectedTabIndex"))) {
                              tab2 = true;
                              actions.add(UniquePrefix.byPlan.name());
                              actions.add(UniquePrefix.byTC.name());
                              actions.add(UniquePrefix.byT.name());
                              actions.add(UniquePrefix.byC.name());
                              actions.add(UniquePrefix.byPoints.name());
              } else if("2".equals(param.get("selectedTabIndex"))) {
                              // no extra log actions for this tab
              } else if("-1".equals(param.get("selectedTabIndex"))) {
                              tab1 = true;
                              actions.add(UniquePrefix.byStatus.name());                
                              tab2 = true;
                              actions.add(UniquePrefix.byPlan.name());
                              actions.add(UniquePrefix.byTC.name());
                              actions.add(UniquePrefix.byT.name());
                              actions.add(UniquePrefix.byC.name());
                              actions.add(UniquePrefix.byPoints.name());
              }
          }
          // These flags are written into the caller's param map. tab3 is always false here.
          param.put("tab1", String.valueOf(tab1));
          param.put("tab2", String.valueOf(tab2));
          param.put("tab3", String.valueOf(tab3));          
          return getItemLogData(start, end, bids, actions, boardIdExists, UserContextUtil.getUserContext().getLoggedInUser().getTenant());
    }
}
