package com.bradevan.safe.controller;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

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
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TFSservice tfSservice;
	
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	
	
	@Autowired
	private BaseItemRepository baseItemRepository;

	@RequestMapping(value = "/filters", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> applyFilters(@RequestBody final Report report) {

		// Both lists are put first so that a failure anywhere below still returns "parent" and
		// "child", as empty lists, with status 200.
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("parent", new ArrayList<Item>());
		response.put("child", new ArrayList<Item>());
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		try {
			HashMap<String, Object> filters = report.getFilters();

			List<ObjectId> ids = report.getListAsObjectIds((List) filters.get("sessionBoards"));
			List<String> sbiIDs = (List<String>) filters.get("sessionBoards");
			List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sbiIDs);
			HashMap<String, SessionBoard> sessionBoardMapById = new HashMap<String, SessionBoard>();
			HashMap<String, Team> teamMapById = new HashMap<String, Team>();
			HashMap<String, Container> containerMapById = new HashMap<String, Container>();
			ArrayList<ObjectId> worflowIds = new ArrayList<ObjectId>();
			ArrayList<String> sessionIds = new ArrayList<String>();
			HashMap<String, String> tempMap = new HashMap<String, String>();

			Set<ItemJiraFieldMap> fields = new HashSet<ItemJiraFieldMap>();
			// Type 1 compares two boards. Only the first board's session gives session and
			// workflow ids. Other types take every board's session and use tempMap so each
			// workflow id is added once.
			if (PropertyValidator.isValid(sessionBoards)) {
				for (int i = 0; i < sessionBoards.size(); i++) {
					SessionBoard sb = sessionBoards.get(i);
					sb.setSession(sb.getSession());
					if (report.getType() == 1) {
						if (i == 0) {
							sessionIds.add(sb.getSession().getId());
							worflowIds.add(new ObjectId(sb.getSession().getItemWorkFlow().getId()));
							worflowIds.add(new ObjectId(sb.getSession().getSubItemWorkFlow().getId()));
						}
					} else {

						sessionIds.add(sb.getSession().getId());
						if (tempMap.get(sb.getSession().getItemWorkFlow().getId()) == null) {
							worflowIds.add(new ObjectId(sb.getSession().getItemWorkFlow().getId()));
							tempMap.put(sb.getSession().getItemWorkFlow().getId(), "");
						}
						if (tempMap.get(sb.getSession().getSubItemWorkFlow().getId()) == null) {
							worflowIds.add(new ObjectId(sb.getSession().getSubItemWorkFlow().getId()));
							tempMap.put(sb.getSession().getSubItemWorkFlow().getId(), "");
						}
						sb.getSession().setClientTimeZone(report.getClientTimeZone());
						// Additional field definitions are collected only for types other than 1.
						// For type 1 the set stays empty when custom values are checked.
						fields.addAll(sb.getSession().combineAdditionalFields(null, null, true, null));
					}
					List<AlmConfigurations> con = sb.getSession().getAlmConfigurations();
					if (PropertyValidator.isValid(con)) {
						con.get(0).getAlmAccount();
					}
					sessionBoardMapById.put(sb.getId(), sb);
					List<Container> containers = sb.getContainers();
					List<Team> teams = sb.getTeams();
					containers.forEach(container -> containerMapById.put(container.getId(), container));
					teams.forEach(team -> teamMapById.put(team.getId(), team));
				}
			}
			tempMap = null;

			ArrayList<String> allStatuses = new ArrayList<String>();
			HashMap<String, String> statusMapById = new HashMap<String, String>();

			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<String, IssueType>();
			issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));

			ArrayList<String> itemLinks = new ArrayList<String>();
			HashMap<String, String> itemLinkMapById = new HashMap<String, String>();

			ArrayList<String> jiraLinks = new ArrayList<String>();
			HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();

			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// This projection limits which fields the parent items are built from. A field read
			// later from a parent document must also be included here.
			query.fields().include("_id");
			query.fields().include("originItemId");
			query.fields().include("parent");
			query.fields().include("title");
			query.fields().include("subItemEstimate");
			query.fields().include("status");
			query.fields().include("jiraKey");
			query.fields().include("tfsId");
			query.fields().include("tfsURL");
			query.fields().include("itemLinks");
			query.fields().include("sessionBoards");
			query.fields().include("jiraDependencies");
			query.fields().include("teamContainers");
			query.fields().include("issueType");
			query.fields().include("createdOn");
			query.fields().include("updatedOn");
			query.fields().include("dueDate");
			query.fields().include("storyPoints");
			query.fields().include("externalReferenceURL");
			query.fields().include("createdBy");
			query.fields().include("updatedBy");
			query.fields().include("type");
			query.fields().include("jiraFieldByKey");
			query.fields().include("score");

			// For type 0 with no board ids, parents are not limited by board, only by tenant and
			// archive flag.
			if (report.getType() == 0) {
				if (PropertyValidator.isValid(ids)) {
					query.addCriteria(Criteria.where("sessionBoards.$id").in(ids));
				}
			} else {
				// Type 1 expects at least one board id. With an empty list, get(0) throws, and the
				// catch returns the empty default lists.
				query.addCriteria(Criteria.where("sessionBoards.$id").is(ids.get(0)));
			}
			// The returned count is kept as filterCount. Zero means no filter was applied, and
			// later steps branch on that.
			int filterCount = applyFilterOnQuery(query, report, filters, true, worflowIds, sessionIds, sessionBoards);
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
					.find(query.getQueryObject());

			List<DBObject> parentsState1 = dbCursorPrefix.toArray();
			ArrayList<DBObject> parentsState2 = new ArrayList<DBObject>();
			if (report.getType() == 1) {
				List<ObjectId> allSessionBoardIds = report.getListAsObjectIds((List) filters.get("sessionBoards"));
				// With a single board, a type 1 report holds only first-board parents and
				// parentsState2 stays empty.
				if (allSessionBoardIds.size() > 1) {
					ArrayList<String> state1ItemIdsStr = new ArrayList<String>();
					ArrayList<ObjectId> state1ItemIdsObj = new ArrayList<ObjectId>();
					// The cross-board identity of an item is its originItemId when set, else its
					// own _id. Both string and ObjectId forms are gathered because the two fields
					// hold different types.
					for (DBObject item : parentsState1) {
						String originItemId = (String) item.get("originItemId");
						if (originItemId == null) {
							state1ItemIdsObj.add((ObjectId) item.get("_id"));
							state1ItemIdsStr.add(String.valueOf(item.get("_id")));
						} else {
							state1ItemIdsStr.add(originItemId);
							state1ItemIdsObj.add(new ObjectId(originItemId));
						}
					}
					query = new Query();
					query.addCriteria(Criteria.where("archive").is(false));
					query.addCriteria(Criteria.where("tenant").is(tenant));
					query.addCriteria(Criteria.where("type").is(Item.FEATURE));
					// Second-board features count as the same item as a first-board parent when
					// they share that identity.
					query.addCriteria(Criteria.where("sessionBoards.$id").is(allSessionBoardIds.get(1)));
					Criteria criteria = new Criteria();
					criteria.orOperator(Criteria.where("_id").in(state1ItemIdsObj),
							Criteria.where("originItemId").in(state1ItemIdsStr));
					query.addCriteria(criteria);
					dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
							.find(query.getQueryObject());
					List<DBObject> state2ItemsWithSameIds = dbCursorPrefix.toArray();
					parentsState2.addAll(state2ItemsWithSameIds);
					// With no filters, the report also takes second-board features that match no
					// first-board parent, so items that exist only on the second board are shown.
					if (filterCount == 0) {
						query = new Query();
						query.addCriteria(Criteria.where("archive").is(false));
						query.addCriteria(Criteria.where("tenant").is(tenant));
						query.addCriteria(Criteria.where("sessionBoards.$id").is(allSessionBoardIds.get(1)));
						query.addCriteria(Criteria.where("type").is(Item.FEATURE));
						query.addCriteria(Criteria.where("_id").nin(state1ItemIdsObj));
						query.addCriteria(Criteria.where("originItemId").nin(state1ItemIdsStr));
						dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
								.find(query.getQueryObject());
						List<DBObject> missingParents = dbCursorPrefix.toArray();
						if (missingParents.size() > 0) {
							ArrayList<String> state2ItemIds = new ArrayList<String>();
							ArrayList<ObjectId> state2ItemIdsObjs = new ArrayList<ObjectId>();
							for (DBObject item : missingParents) {
								String originItemId = (String) item.get("originItemId");
								if (originItemId == null) {
									state2ItemIdsObjs.add((ObjectId) item.get("_id"));
									state2ItemIds.add(String.valueOf(item.get("_id")));
								} else {
									state2ItemIds.add(originItemId);
									state2ItemIdsObjs.add(new ObjectId(originItemId));
								}
							}
							query = new Query();
							query.addCriteria(Criteria.where("archive").is(false));
							query.addCriteria(Criteria.where("tenant").is(tenant));
							query.addCriteria(Criteria.where("sessionBoards.$id").is(allSessionBoardIds.get(0)));
							query.addCriteria(Criteria.where("type").is(Item.FEATURE));
							query.fields().include("_id");
							query.fields().include("originItemId");
							criteria = new Criteria();
							criteria.orOperator(Criteria.where("_id").in(state2ItemIds),
									Criteria.where("originItemId").in(state2ItemIds));
							query.addCriteria(criteria);
							dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
									.find(query.getQueryObject());
							List<DBObject> state1ItemsWithSameIds = dbCursorPrefix.toArray();
							// A candidate is dropped when its identity also appears among
							// first-board features. Only candidates missing from the first board
							// are added.
							for (DBObject item2 : missingParents) {
								String uid2 = (String) item2.get("originItemId");
								if (uid2 == null) {
									uid2 = String.valueOf(item2.get("_id"));
								}
								Boolean found = false;
								for (DBObject item1 : state1ItemsWithSameIds) {
									String uid1 = (String) item1.get("originItemId");
									if (uid1 == null) {
										uid1 = String.valueOf(item1.get("_id"));
									}
									if (uid2.equals(uid1)) {
										found = true;
										break;
									}
								}
								if (!found) {
									parentsState2.add(item2);
								}
							}
						}
					}
				}
			}

			List<Item> parentItems = new ArrayList<Item>();
			HashMap<String, Item> parentItemsMap = new HashMap<String, Item>();
			List<ObjectId> parentIdsState1 = new ArrayList<ObjectId>();
			List<ObjectId> parentIdsState2 = new ArrayList<ObjectId>();
			ArrayList<String> itemIds = new ArrayList<String>();
			Item item;

			// Every built item's id goes into itemIds, even when putCustomeValuesAsText rejects
			// it. Base item links are therefore fetched for rejected items too.
			if (PropertyValidator.isValid(parentsState1)) {
				for (DBObject vo : parentsState1) {
					item = createItemForReport(vo, sessionBoardMapById, statusMapById, allStatuses, itemLinkMapById,
							itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					itemIds.add(item.getId());
					// Only items for which putCustomeValuesAsText returns true are kept as parents
					// and can have children looked up.
					if (item.putCustomeValuesAsText((Map) vo.get("jiraFieldByKey"), fields, filters)) {
						parentItems.add(item);
						parentIdsState1.add((ObjectId) vo.get("_id"));
						parentItemsMap.put(item.getId(), item);
					}
				}
			}
			if (PropertyValidator.isValid(parentsState2)) {
				for (DBObject vo : parentsState2) {
					item = createItemForReport(vo, sessionBoardMapById, statusMapById, allStatuses, itemLinkMapById,
							itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					itemIds.add(item.getId());
					if (item.putCustomeValuesAsText((Map) vo.get("jiraFieldByKey"), fields, filters)) {
						parentItems.add(item);
						parentIdsState2.add((ObjectId) vo.get("_id"));
						parentItemsMap.put(item.getId(), item);
					}
				}
			}
			ArrayList<DBObject> allChilds = new ArrayList<DBObject>();
			query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// This query matches only children of first-board parents. Children of second-board
			// parents are fetched separately below.
			query.addCriteria(Criteria.where("parent.$id").in(parentIdsState1));
			if (PropertyValidator.isValid(report.getType()) && report.getType() == 1) {
				query.addCriteria(Criteria.where("sessionBoards.$id").is(ids.get(0)));
			} else {
				query.addCriteria(Criteria.where("sessionBoards.$id").in(ids));
			}
			filterCount = applyFilterOnQuery(query, report, filters, false, worflowIds, sessionIds, sessionBoards);
			// This query has no projection, so children are built from whole documents.
			dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());

			ArrayList<String> state1ChildIdsStr = new ArrayList<String>();
			ArrayList<ObjectId> state1ChildIdsObj = new ArrayList<ObjectId>();
			List<DBObject> childs = dbCursorPrefix.toArray();
			if (PropertyValidator.isValid(childs)) {
				allChilds.addAll(childs);
				childs.forEach(child -> {
					String originItemId = (String) child.get("originItemId");
					if (originItemId == null) {
						state1ChildIdsObj.add((ObjectId) child.get("_id"));
						state1ChildIdsStr.add(String.valueOf(child.get("_id")));
					} else {
						state1ChildIdsStr.add(originItemId);
						state1ChildIdsObj.add(new ObjectId(originItemId));
					}
				});
			}

			if (PropertyValidator.isValid(report.getType()) && report.getType() == 1) {
				query = new Query();
				query.addCriteria(Criteria.where("archive").is(false));
				query.addCriteria(Criteria.where("tenant").is(tenant));
				query.addCriteria(Criteria.where("parent.$id").in(parentIdsState2));
				// With only one board id, second-board children are limited by parent id alone.
				if (ids != null && ids.size() > 1) {
					query.addCriteria(Criteria.where("sessionBoards.$id").is(ids.get(1)));
				}
				// When filters were applied, second-board children must share an identity with a
				// first-board child that passed them.
				if (filterCount > 0) {
					Criteria criteria = new Criteria();
					criteria.orOperator(Criteria.where("_id").in(state1ChildIdsObj),
							Criteria.where("originItemId").in(state1ChildIdsStr));
					query.addCriteria(criteria);
				}
				dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
						.find(query.getQueryObject());
				childs = dbCursorPrefix.toArray();
				if (PropertyValidator.isValid(childs)) {
					allChilds.addAll(childs);
				}
			}

			ArrayList<Item> filteredParents = new ArrayList<Item>();
			HashMap<String, String> filteredParentsMap = new HashMap<String, String>();
			List<Object> childItems = new ArrayList<Object>();
			int jiraFilterCount = 0;

			if (PropertyValidator.isValid(allChilds)) {
				for (DBObject vo : allChilds) {
					item = createItemForReport(vo, sessionBoardMapById, statusMapById, allStatuses, itemLinkMapById,
							itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					itemIds.add(item.getId());
					// The counter is reset to 0 before each child, then read back after
					// putCustomeValuesAsText, which may update it in the filters map.
					filters.put("jiraFilterCount", jiraFilterCount);
					if (item.putCustomeValuesAsText((Map) vo.get("jiraFieldByKey"), fields, filters)) {
						// Once any filter or custom-field match is counted, the reply switches
						// from all parents to only the parents of kept children. Each parent is
						// listed once, in the order its first child was met.
						filterCount += (Integer) filters.get("jiraFilterCount");
						childItems.add(item);
						if (filterCount > 0 && filteredParentsMap.get(item.getParent().getId()) == null) {
							filteredParents.add(parentItemsMap.get(item.getParent().getId()));
							filteredParentsMap.put(item.getParent().getId(), item.getParent().getId());
						}
					}
				}
			}
			// With no filter counted, every kept parent is returned, whether or not it has
			// children.
			if (filterCount > 0) {
				response.put("parent", filteredParents);
			} else {
				response.put("parent", parentItems);
			}
			List<BaseItemLink>   baseItemLinks = baseItemLinkRepository.findByItemIdIn(itemIds);
			List<BaseItem>   baseItems = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
			response.put("baseItemLinks", baseItemLinks);
			response.put("baseItems", baseItems);
			
			ItemTypeScheme milestoneScheme = tfSservice.getItemTypeScheme(EnumKendis.MILESTONE.getCode());
			ItemTypeScheme phaseScheme = tfSservice.getItemTypeScheme(EnumKendis.PHASES.getCode());
			response.put("milestoneScheme", milestoneScheme);
			response.put("phaseScheme", phaseScheme);
			response.put("child", childItems);
			response.put("statuses", statusRepository.findByIdIn(allStatuses));

		} catch (Exception e) {
			// Exceptions are only logged. The caller still gets 200 with whatever entries were put
			// before the failure.
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

}
