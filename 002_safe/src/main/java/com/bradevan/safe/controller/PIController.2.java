package com.bradevan.safe.controller;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {
	
	// Logger
		private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);	 
		
		@Autowired private ItemLinkRepository itemLinkRepository;
		@Autowired private SessionBoardRepository sessionBoardRepository;
		@Autowired private PushResponseRepository pushResponseRepository;
		@Autowired private CustomRepositoryImpl<?> customRepositoryImpl;
		@Autowired private IssueTypeRepository issueTypeRepository;
		@Autowired private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	protected Item item = null;
		
		
		/**
		 * Builds an Item from a raw document using the lookups that buildItemsQuery put in
		 * metaPlaceHolder. It also appends any unseen status, item link and Jira link ids to the
		 * shared lists for a later batch fetch.
		 */
		private Item createItemForReport(DBObject vo, Map<String, Object> metaPlaceHolder) {
			 ArrayList<String> itemLinks = (ArrayList)metaPlaceHolder.get("itemLinks");
			 ArrayList<String> jiraLinks = (ArrayList)metaPlaceHolder.get("jiraLinks");
			 ArrayList<Object> allStatuses =  (ArrayList)metaPlaceHolder.get("allStatuses");
			 HashMap<String, Team> teamMapById = (HashMap)metaPlaceHolder.get("teamMapById");
			 HashMap<String, String> statusMapById = (HashMap)metaPlaceHolder.get("statusMapById");
			 HashMap<String, String> itemLinkMapById = (HashMap)metaPlaceHolder.get("itemLinkMapById");
			 HashMap<String, String> jiraLinkMapById = (HashMap)metaPlaceHolder.get("jiraLinkMapById");
			 HashMap<String, Container> containerMapById = (HashMap)metaPlaceHolder.get("containerMapById");
			 HashMap<String, IssueType> issueTypeMapById = (HashMap)metaPlaceHolder.get("issueTypeMapById");
			 Collection<ItemJiraFieldMap> configFields = (Collection<ItemJiraFieldMap>) metaPlaceHolder.get("configFields");
			 Item parent = null;
			 DBRef parentRef = (DBRef) vo.get("parent");
			 if (PropertyValidator.isValid(parentRef)) {
				parent = new Item(String.valueOf(parentRef.getId()));
			 }
			 Status status = new Status();
			 DBRef statusRef = (DBRef) vo.get("status");
			 if (statusRef != null && statusRef.getId() != null) {
				 String statusId = String.valueOf(statusRef.getId());
				 status.setId(statusId);
				 // statusMapById serves as a seen-set, so allStatuses gets each status once. The
				 // raw id is stored rather than its string form, so the list can go straight into
				 // an $in query.
				 if (statusMapById.get(statusId) == null) {
					 statusMapById.put(statusId, statusId);
					 allStatuses.add(statusRef.getId());	
				 }			
			 }
			 IssueType issueType = null;
			 DBRef issueTypeRef = (DBRef) vo.get("issueType");
			 if (PropertyValidator.isValid(issueTypeRef)) {
				 String issueTypeId = String.valueOf(issueTypeRef.getId());
				 issueType = issueTypeMapById.get(issueTypeId);
			 }
			 ArrayList<ItemLink> _itemLinks = new ArrayList<ItemLink>();
			 List<DBRef> itemLinksRef =  (List)vo.get("itemLinks");
			 if (PropertyValidator.isValid(itemLinksRef)) {
				itemLinksRef.forEach((linkRef) -> {
					String linkId = String.valueOf(linkRef.getId());
					ItemLink link = new ItemLink();
					link.setId(linkId);
					if (itemLinkMapById.get(linkId) == null) {
						itemLinkMapById.put(linkId, linkId);
						itemLinks.add(linkId);					
					}
					_itemLinks.add(link);
				 });
			 }
			 ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<ItemJiraDependency>();
			 List<DBRef> jiraLinksRef =  (List)vo.get("jiraDependencies");
			 if (PropertyValidator.isValid(jiraLinksRef)) {
				jiraLinksRef.forEach((linkRef) -> {
					String linkId = String.valueOf(linkRef.getId());
					ItemJiraDependency link = new ItemJiraDependency();
					link.setId(linkId);
					if (jiraLinkMapById.get(linkId) == null) {
						jiraLinkMapById.put(linkId, linkId);
						jiraLinks.add(linkId);					
					}
					_jiraLinks.add(link);
				 });
			 }
			 List<DBRef> teamContainersRef = (List)vo.get("teamContainers");
			 ArrayList<TeamContainer> teamContainers =  new ArrayList<TeamContainer>();
			 if (PropertyValidator.isValid(teamContainersRef)) {
				// One database query runs per team-container ref. A ref is kept only if its team
				// and container are both among the board's teams and containers.
				for (int i=0; i < teamContainersRef.size(); i++) {
					DBRef tcRef = teamContainersRef.get(i);
					Query query = new Query();
					query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
					DBCursor  dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer").find(query.getQueryObject());
					if (dbCursorDomain.hasNext()) {
						DBObject tcObject = dbCursorDomain.next();
						DBRef teamRef = (DBRef)tcObject.get("team");
						DBRef containerRef = (DBRef)tcObject.get("container");
						Double sequence = (Double)tcObject.get("sequence");
						if (PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(containerRef)) {	
							Team team = teamMapById.get(String.valueOf(teamRef.getId()));
							Container container= containerMapById.get(String.valueOf(containerRef.getId()));
							if (PropertyValidator.isValid(team)  && PropertyValidator.isValid(container)) {	
								TeamContainer teamContainer = new TeamContainer();
								teamContainer.setId(String.valueOf(tcObject.get("_id")));
								teamContainer.setOriginItemId((String)tcObject.get("originItemId"));
								teamContainer.setTeam(team);
								teamContainer.setContainer(container);
								teamContainer.setSequence(sequence);
								if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) && 
									 PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
									teamContainers.add(teamContainer);	
								}
							}				
						}	
				   }
				}
			 }
			 ArrayList<JiraIssueLinkType> _jiraLinkTypes = new ArrayList<JiraIssueLinkType>();
			 List<DBObject> jiraLinkTypesRef =  (List)vo.get("linkTypes");
			 if (PropertyValidator.isValid(jiraLinkTypesRef)) {
				jiraLinkTypesRef.forEach((linkRef) -> {
					JiraIssueLinkType link = new JiraIssueLinkType(linkRef);
					_jiraLinkTypes.add(link);
				 });
			 }
			 Item item  =  new Item(vo,  null, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, _jiraLinkTypes);		
			 DBRef userRef  = (DBRef)vo.get("fetchedBy");
			 if (userRef != null) {
				    item.setFetchedBy(new User(String.valueOf(userRef.getId())));
			 }
			 // Features start with an empty child list, and getBoardItems1 swaps in the shared
			 // list it fills.
			 if (item.getType().equals(Item.FEATURE)) {
				 item.setSubItems(new ArrayList<>());
			     if (PropertyValidator.isValid(item.getJiraFieldByKey())) {   
			    		 item.putCustomeValuesAsText(item.getJiraFieldByKey(),configFields, null);
			     }
			 }
			 return item;
		 }
		 
		 /**
		  * Returns one query, or two when "tcMap" is present, and fills metaPlaceHolder with the
		  * lookups createItemForReport needs. Every team id must be a valid ObjectId, or new
		  * ObjectId throws.
		  */
		 private List<Query> buildItemsQuery(String sessionBoardId, String tenant, Map<String, Object> metaPlaceHolder) throws Exception {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			List<ObjectId> tids = new ArrayList<ObjectId>();
			List<Object> sids =  new ArrayList<Object>();
			List<String> tcIds = new ArrayList<String>();
			Map<String, Object> teamMapById = new HashMap<String, Object>();
			Map<String, Object> containerMapById = new HashMap<String, Object>();
			Map<String, Object> tcMap = null;
			List<Container> containers = sessionBoard.getContainers();
			List<Team> teams = sessionBoard.getTeams();
			containers.forEach(container -> {
				containerMapById.put(container.getId(), container);
				// Container ids that are not ObjectIds are kept as strings, so either stored form
				// can match.
				if (ObjectId.isValid(container.getId())) {
					sids.add(new ObjectId(container.getId()));	
				}
				else {
					sids.add(container.getId());
				}
			});
			teams.forEach(team -> {
				teamMapById.put(team.getId(), team);
				tids.add(new ObjectId(team.getId()));
			});		
			List<Query> queries = new ArrayList<Query>();
			Query query1 = new Query();
			query1.addCriteria(Criteria.where("archive").is(false));
			query1.addCriteria(Criteria.where("tenant").is(tenant));
			query1.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
			// The mere presence of "tcMap" selects the two-query mode, and the flag value is
			// replaced by the real map further down.
			boolean tcFlag = metaPlaceHolder.containsKey("tcMap");
			if (tcFlag) {
				// tcIds is empty here, and only this call can supply the ids used in both criteria
				// below.
				tcMap = customRepositoryImpl.findTeamContainers(tcIds, tids, sids, teamMapById, containerMapById);
						List<ObjectId> ids = KendisUtils.getListAsObjectIds(tcIds);
				Criteria inner = new Criteria();
				// Query one matches items in any team container of this board, and every Feature.
				// Query two matches user stories in none of them. Callers pick by index, so index
				// 0 must stay the first query and index 1 the second.
				inner.orOperator(Criteria.where("teamContainers.$id").in(ids), Criteria.where("type").is(Item.Type.Feature.name()));
				query1.addCriteria(inner);
				query1.with(new Sort(Sort.Direction.ASC, "sequence"));
				queries.add(query1);
				Query query2 = new Query();
				query2.addCriteria(Criteria.where("archive").is(false));
				query2.addCriteria(Criteria.where("tenant").is(tenant));
				query2.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
				query2.addCriteria(Criteria.where("teamContainers.$id").nin(ids));
				query2.addCriteria(Criteria.where("type").is(Item.Type.UserStory.name()));
				query2.with(new Sort(Sort.Direction.ASC, "sequence"));
				queries.add(query2);
			}
			else {
				query1.with(new Sort(Sort.Direction.ASC, "sequence"));
				queries.add(query1);
			}
			List<IssueType> issueTypes  = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById= new HashMap<String, IssueType>();
			issueTypes.forEach((issueType) -> {
				 issueTypeMapById.put(issueType.getId(), issueType);
			 });
			ArrayList<Object> allStatuses =  new ArrayList<Object>();
			HashMap<String, String> statusMapById = new HashMap<String, String>();
			ArrayList<String> itemLinks = new ArrayList<String>();
			HashMap<String, String> itemLinkMapById = new HashMap<String, String>();
			ArrayList<String> jiraLinks = new ArrayList<String>();
			HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();
			Collection<ItemJiraFieldMap> configFields = getItemJiraFieldMap(sessionBoard.getSession());
			metaPlaceHolder.put("issueTypeMapById", issueTypeMapById);
			metaPlaceHolder.put("allStatuses", allStatuses);	
			metaPlaceHolder.put("statusMapById", statusMapById);
			metaPlaceHolder.put("itemLinks", itemLinks);	
			metaPlaceHolder.put("itemLinkMapById", itemLinkMapById);
			metaPlaceHolder.put("jiraLinks", jiraLinks);	
			metaPlaceHolder.put("jiraLinkMapById", jiraLinkMapById);	
			metaPlaceHolder.put("configFields", configFields);	
			// teamMapById and containerMapById are filled only if the caller set the key to
			// Boolean.TRUE beforehand, and the flag is replaced by the map. Otherwise the key
			// stays absent and createItemForReport gets null for it.
			if (Boolean.TRUE.equals(metaPlaceHolder.get("teamMapById"))) {
				metaPlaceHolder.put("teamMapById", teamMapById);
			}
			if (Boolean.TRUE.equals(metaPlaceHolder.get("containerMapById"))) {
				metaPlaceHolder.put("containerMapById", containerMapById);
			}
			if (tcFlag) {
				metaPlaceHolder.put("tcMap", tcMap);
			}
			metaPlaceHolder.put("preItemsQuery", true);
			return queries;    
		}
		
		/**
		 * Batch-loads the links and statuses whose ids were gathered while items were built, then
		 * replaces metaPlaceHolder with id-keyed maps of them.
		 */
		private void postItemQuery(String tenant, Map<String, Object> metaPlaceHolder) {
			LOGGER.debug("fetching linked db refs of status and links after items query");
			Map<String, ItemLink> _itemLinksMap = new HashMap<String, ItemLink>();
			Map<String, ItemJiraDependency> _jiraLinksMap = new HashMap<String, ItemJiraDependency>();
			Map<String, Status> _statusesMap = new HashMap<String, Status>();
		    List<ItemLink> _itemLinks = itemLinkRepository.findByIdIn((List)metaPlaceHolder.get("itemLinks"));		
		    List<ItemJiraDependency> _jiraLinks = itemJiraDependencyRepository.findByIdIn((List)metaPlaceHolder.get("jiraLinks"));
		    Query query = new Query();
		    query.addCriteria(Criteria.where("archive").is(false));
		    query.addCriteria(Criteria.where("tenant").is(tenant));
		    // The ids in allStatuses are raw ids, so they match _id without conversion.
		    query.addCriteria(Criteria.where("_id").in((List)metaPlaceHolder.get("allStatuses")));
		    DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("status").find(query.getQueryObject());
		    List<DBObject>	_statusesRaw =   dbCursorPrefix.toArray();
			dbCursorPrefix.close();
		    ArrayList<Status> _statuses =  new ArrayList<Status>();
			if (PropertyValidator.isValid(_statusesRaw)) {
				_statusesRaw.forEach((vo) -> {
					_statuses.add(new Status(vo));
				});
			}
			if (PropertyValidator.isValid(_itemLinks))
				_itemLinks.forEach(item -> {
					ItemLink link =_itemLinksMap.put(item.getId(), item);
				});
			if (PropertyValidator.isValid(_jiraLinks))
				_jiraLinks.forEach(item -> {
					ItemJiraDependency dependency  =_jiraLinksMap.put(item.getId(), item);
				});
			if (PropertyValidator.isValid(_statuses)) {
				_statuses.forEach(item -> {
					item.setWorkFlow(null);
					item.setWorkFlowItemType(null);
					_statusesMap.put(item.getId(), item);
				});	
			}
			// Clearing drops every key that createItemForReport reads, so this must run only after
			// all items are built.
			metaPlaceHolder.clear();
			metaPlaceHolder.put("_itemLinksMap", _itemLinksMap);
			metaPlaceHolder.put("_jiraLinksMap", _jiraLinksMap);
			metaPlaceHolder.put("_statusesMap", _statusesMap);
			metaPlaceHolder.put("postItemQuery", true);
		}
		/**
		 * Returns only Feature items under "items", with their children attached through subItems.
		 * Any failure is logged and yields null.
		 */
		@SuppressWarnings("rawtypes")
		public HashMap<String, Object> getBoardItems1(String sessionBoardId, String sortOpt) {
		    try {
			    HashMap<String, Object> responseJson = new HashMap<String, Object>();
				Map<String, Object> metaPlaceHolder = new HashMap<String, Object>();
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
               List<Item> parentItems = null;
               List<Item>  _boardItems = null;
               Map<String, ArrayList<Item>> childItemsByParentId = null;
               // Opts in to the team and container maps so team-container refs can be resolved.
               metaPlaceHolder.put("teamMapById", true);
               metaPlaceHolder.put("containerMapById", true);
               parentItems = new ArrayList<Item>();
               _boardItems = new ArrayList<Item>();
       		    childItemsByParentId = new HashMap<String, ArrayList<Item>>();
				List<Query> queries = buildItemsQuery(sessionBoardId, tenant, metaPlaceHolder);			
				// sortOpt is parsed as a JSON sort document such as "{'sequence':-1}". Without it,
				// items are sorted by backlogSequence ascending. Only the first query exists in
				// this mode.
				DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(queries.get(0).getQueryObject()).sort((DBObject)BasicDBObject.parse(PropertyValidator.isValid(sortOpt) ? sortOpt : "{'backlogSequence':1}"));
				List<DBObject> allItems = dbCursorPrefix.toArray();
				dbCursorPrefix.close();    		 	
				if (PropertyValidator.isValid(allItems)) {
					for (DBObject vo : allItems) {
						Item item = createItemForReport(vo, metaPlaceHolder);
						_boardItems.add(item);
						if (item.getType().equals(Item.FEATURE)) {
							parentItems.add(item);
							// A child can come before its parent feature in the sort order, so the
							// list may already exist under the parent id. Either order ends with
							// one shared list.
							ArrayList<Item> subItems = childItemsByParentId.get(item.getId());
							if (subItems == null) {
							 subItems = new ArrayList<Item>();
							  childItemsByParentId.put(item.getId(), subItems);						
							}
							item.setSubItems(subItems);
						}
						else {
							// Non-feature items without a parent are never returned, and neither
							// are children whose parent is missing from the board.
							if (item.getParent() != null) {							
								ArrayList<Item> subItems = childItemsByParentId.get(item.getParent().getId());
								if (subItems == null) {
									 subItems = new ArrayList<Item>();
									 childItemsByParentId.put(item.getParent().getId(), subItems);	
								}
								subItems.add(item);
							}
						}			
						DBRef userRef  = (DBRef)vo.get("fetchedBy");
						if (userRef != null) {
							    item.setFetchedBy(new User(String.valueOf(userRef.getId())));
						}
					  }
					}
				if (PropertyValidator.isValid(_boardItems)) {
				   for (Item item: _boardItems) {
					   processItem(item, tenant, metaPlaceHolder);
				   }				
				}
				responseJson.put("items", parentItems);
				return responseJson;
		   }
		   catch(Exception ex) {
			  LOGGER.error(StringUtils.getTraceString(ex));
		   }
			return null;
		  }
		
	
		/**
		 * Splits board items into planned and unplanned. With a pollingId both groups are pushed
		 * under that id. Without one, only the group picked by planning is returned.
		 */
		@SuppressWarnings("rawtypes")
		public HashMap<String, Object> getBoardItems2(String sessionBoardId, 
				                                     String sortOpt, String planning, 
				                                     String pollingId) {
		    try {
			    HashMap<String, Object> responseJson = new HashMap<String, Object>();
				Map<String, Object> metaPlaceHolder = new HashMap<String, Object>();
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				List<List<String>> plannedIDs = new ArrayList<List<String>>();
				List<List<String>> unplannedIDs = new ArrayList<List<String>>();
				Map<String, Item> planned = new HashMap<String, Item>();
				Map<String, Item> unplanned = new HashMap<String, Item>();
				metaPlaceHolder.put("tcMap", true);
				List<Query> queries = buildItemsQuery(sessionBoardId, tenant, metaPlaceHolder);	
				Map<String, Object> tcMap =(Map<String, Object>)metaPlaceHolder.get("tcMap");
				Map<String, List> itemTCs = new HashMap<String, List>();
				boolean isPlanned = false;
				if (PropertyValidator.isValid(planning)) {
					// A value starting with "planned" keeps only query one, and any other
					// non-empty value keeps only query two. A null or empty value runs both.
					if (planning.startsWith("planned")) {
						isPlanned = true;
						queries.remove(1);
					}
					else {
						queries.remove(0);
					}			
				}
				for (int i=0; i < queries.size(); i++) {
					DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(queries.get(i).getQueryObject()).sort((DBObject)BasicDBObject.parse(PropertyValidator.isValid(sortOpt) ? sortOpt : "{'backlogSequence':1}"));
					List<DBObject> allItems = dbCursorPrefix.toArray();
					dbCursorPrefix.close();    		 	
					if (PropertyValidator.isValid(allItems)) {
						for (DBObject vo : allItems) {
							List<DBRef> tcs = (List<DBRef>)vo.get("teamContainers");
							// The team-container refs are nulled before createItemForReport so it
							// skips its per-ref lookup; this method never asks for teamMapById or
							// containerMapById, so that lookup would otherwise read null maps.
							// Team containers are resolved from tcMap instead.
							vo.put("teamContainers", null);
							Item item = createItemForReport(vo, metaPlaceHolder);
							itemTCs.put(item.getId(), parseItemTeamContainers(item.getId(), tcs, tcMap));
							// With planning set to "planned", every item from query one counts as
							// planned, including items with no team container.
							if (PropertyValidator.isValid(itemTCs.get(item.getId())) || isPlanned || Item.Type.Feature.name().equals(item.getType())) {
								planned.put(item.getId(), item);
								// Without a pollingId every id goes into one list. With a
								// pollingId a new list starts whenever the last one holds an even
								// count, giving pairs: ids a,b,c,d,e become [a,b],[c,d],[e].
								if (plannedIDs.size() == 0  || (pollingId != null &&  plannedIDs.size() > 0  &&  plannedIDs.get(plannedIDs.size()-1).size() % 2 == 0)) {
									plannedIDs.add(new ArrayList<String>());
								}
								plannedIDs.get(plannedIDs.size()-1).add(item.getId());
							}
							else {
								unplanned.put(item.getId(), item);
								// Same pairing rule as the planned ids above.
								if (unplannedIDs.size() == 0 || (pollingId != null && unplannedIDs.size() > 0 &&  unplannedIDs.get(unplannedIDs.size()-1).size() % 2 == 0)) {
									unplannedIDs.add(new ArrayList<String>());
								}
								unplannedIDs.get(unplannedIDs.size()-1).add(item.getId());
							}
						  }
						}
					}
				responseJson.put("itemTCs", itemTCs);
				// Saves itemTCs first with false, then pushes both groups, then saves an empty
				// response with true to close the sequence.
				if (pollingId != null) {
					pushResponseRepository.save(new PushResponse(pollingId, responseJson, false));
					pushBoardItems(pollingId, tenant, "planned", plannedIDs, planned, metaPlaceHolder);
					pushBoardItems(pollingId, tenant, "unplanned", unplannedIDs, unplanned, metaPlaceHolder);					
					pushResponseRepository.save(new PushResponse(pollingId, new HashMap<String,Object>() {}, true));	
				}
				else if (isPlanned) {
					pushBoardItems(pollingId, tenant, "planned", plannedIDs, planned, metaPlaceHolder);
					// Without a pollingId there is only one id list, so the first list holds every
					// id.
					responseJson.put("ids", plannedIDs.size() > 0 ? plannedIDs.get(0) : null);
					responseJson.put("items", planned);
				}
				else {
					pushBoardItems(pollingId, tenant, "unplanned", unplannedIDs, unplanned, metaPlaceHolder);
					responseJson.put("ids", unplannedIDs.size() > 0 ? unplannedIDs.get(0) : null);
					responseJson.put("items", unplanned);			
				}				
				return responseJson;
		   }
		   catch(Exception ex) {
			  LOGGER.error(StringUtils.getTraceString(ex));
		   }
			return null;
		  }
	

}
