package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/pi")
@org.springframework.web.bind.annotation.RestController
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private PiJourneyService piJourneyService;

	protected Item item = null;

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> parseItemTeamContainers(String itemId, List<DBRef> refs,
			Map<String, Object> tcMap) {
		if (PropertyValidator.isValid(refs)) {
			List<Map<String, Object>> teamContainers = new ArrayList<>();
			for (int i = 0; i < refs.size(); i++) {
				DBRef ref = refs.get(i);

				if (PropertyValidator.isValid(ref) && PropertyValidator.isValid(ref.getId())) {
					Object val = tcMap.get(String.valueOf(ref.getId()));
					if (val != null) {
						if (val instanceof TeamContainer) {
							TeamContainer tc = (TeamContainer) val;
							if (tc != null) {
								Team team = tc.getTeam();
								Container container = tc.getContainer();
								if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())
										&& PropertyValidator.isValid(container)
										&& PropertyValidator.isValid(container.getId())) {
									Map<String, Object> o = new HashMap<>();

									o.put("id", tc.getId());
									o.put("sequence", tc.getSequence());
									o.put("originItemId", tc.getOriginItemId());
									o.put("duplicateOfId", tc.getDuplicateOfId());

									o.put("teamId", tc.getTeam().getId());
									o.put("containerId", tc.getContainer().getId());
									teamContainers.add(o);
								}
							}
						} else {
							teamContainers.add(((Map<String, Object>) val));
						}
					}
				}
			}
			return teamContainers;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private void processItem(Item item, String tenant, Map<String, Object> metaPlaceHolder) throws Exception {

		if (metaPlaceHolder.containsKey("preItemsQuery")) {
			postItemQuery(tenant, metaPlaceHolder);
		}

		Map<String, ItemLink> _itemLinksMap = (Map<String, ItemLink>) metaPlaceHolder.get("_itemLinksMap");
		Map<String, ItemJiraDependency> _jiraLinksMap = (Map<String, ItemJiraDependency>) metaPlaceHolder
				.get("_jiraLinksMap");
		Map<String, Status> _statusesMap = (Map<String, Status>) metaPlaceHolder.get("_statusesMap");

		item.setStatus(_statusesMap.get(item.getStatus().getId()));

		List<ItemLink> orgItemLinks = item.getItemLinks();
		if (PropertyValidator.isValid(orgItemLinks)) {
			ArrayList<ItemLink> newItemLinks = new ArrayList<>();
			for (ItemLink link : orgItemLinks) {
				ItemLink newlink = _itemLinksMap.get(link.getId());
				if (PropertyValidator.isValid(newlink)) {

					if (PropertyValidator.isValid(newlink.getWfStatus())) {
						newlink.getWfStatus().setWorkFlow(null);
						newlink.getWfStatus().setWorkFlowItemType(null);
					}

					newItemLinks.add(newlink);
				}

			}
			item.setItemLinks(newItemLinks);
		}

		List<ItemJiraDependency> orgJiraLinks = item.getJiraDependencies();
		if (PropertyValidator.isValid(orgJiraLinks)) {
			ArrayList<ItemJiraDependency> newJiraLinks = new ArrayList<>();
			for (ItemJiraDependency link : orgJiraLinks) {
				if (PropertyValidator.isValid(_jiraLinksMap.get(link.getId()))) {
					ItemJiraDependency almLink = _jiraLinksMap.get(link.getId());
					if (!PropertyValidator.isValid(almLink.getJiraDependencyId())) {
						if(PropertyValidator.isValid(almLink.getSourceItemId()) && PropertyValidator.isValid(almLink.getTargetItemId())) {
							String[] type = almLink.getTfsLinkType().split("-");
							List<String> typeList = Arrays.asList(type);
							if(typeList.size() > 1) {
								if(typeList.get(1).equals("Reverse")) {
									almLink.setJiraDependencyId(almLink.getTargetTFSItem().getTfsId()+"-"+almLink.getSourceTFSItem().getTfsId());
								}else {
									almLink.setJiraDependencyId(almLink.getSourceTFSItem().getTfsId()+"-"+almLink.getTargetTFSItem().getTfsId());
								}
							}else {
								almLink.setJiraDependencyId(almLink.getSourceTFSItem().getTfsId()+"-"+almLink.getTargetTFSItem().getTfsId());
							}
						}
					}
					newJiraLinks.add(_jiraLinksMap.get(link.getId()));
				}

			}
			item.setJiraDependencies(newJiraLinks);
		}

	}

	private void pushBoardItems(final String requestId, final String tenant, final String planned,
			final List<List<String>> sets, final Map<String, Item> items, final Map<String, Object> metaPlaceHolder) {

		boolean isunplanned = (!planned.equals("planned"));
		Map<String, Item> push = null;

		if (PropertyValidator.isValid(sets)) {
			for (int i = 0; i < sets.size(); i++) {
				if (requestId != null) {
					push = new HashMap<>();
				} else {
					push = items;
				}

				final List<String> subset = sets.get(i);
				try {
					for (String id : subset) {
						Item item = items.get(id);
						if (item != null) {
							processItem(item, tenant, metaPlaceHolder);
							push.put(item.getId(), item);
						}
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}

				boolean done = (i == (sets.size() - 1));
				if (requestId != null) {
					HashMap<String, Object> data = new HashMap<>();
					data.put("set", planned);
					data.put("done", done);
					data.put("items", push);
					data.put("ids", subset);
					data.put("done", (done && isunplanned));
					pushResponseRepository.save(new PushResponse(requestId, data, false));
				}
			}
		} else {
			if (isunplanned && requestId != null) {
				pushResponseRepository.save(new PushResponse(requestId, new HashMap<String, Object>() {
					{
						put("set", planned);
						put("done", true);
						put("done", true);
					}
				}, true));
			}
		}

	}

	private Boolean isLoggedInCompanyUser(User user) {
		String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
		for (UserCompany userCompany : user.getUserCompanies()) {
			if (userCompany.getCompany() != null && userCompany.getCompany().getId().equals(loggedinCompanyId)
					&& userCompany.getIsActive()) {
				return true;
			}
		}

		return false;
	}

	private Collection<ItemJiraFieldMap> getItemJiraFieldMap(Session session) throws Exception {
		Collection<ItemJiraFieldMap> configFields = new ArrayList<>();
		if (PropertyValidator.isValid(session.getAlmConfigurations())) {
			configFields.add(new ItemJiraFieldMap(JiraField.FIXED.reporter.name(), null, "JSONObject"));
			configFields.add(new ItemJiraFieldMap(JiraField.FIXED.assignee.name(), null, "JSONObject"));
			configFields.add(new ItemJiraFieldMap(JiraField.FIXED.updated.name(), null, "string"));

			if (PropertyValidator.isValid(session.getAdditionalFieldsValuesFeature())) {
				Collection<ItemJiraFieldMap> tmp = session.getAdditionalFieldsValuesFeature();
				for (ItemJiraFieldMap field : tmp) {
					field.setClientTimeZone(session.getClientTimeZone());
					configFields.add(field);

				}
			}

			if (PropertyValidator.isValid(session.getAdditionalFieldsValuesUserStory())) {
				Collection<ItemJiraFieldMap> tmp = session.getAdditionalFieldsValuesUserStory();
				for (ItemJiraFieldMap field : tmp) {
					field.setClientTimeZone(session.getClientTimeZone());
					configFields.add(field);
				}
			}
		}

		return configFields;
	}

	@RequestMapping(value = "/getAllBoards")
	@ResponseBody
	public ResponseEntity<Object> getAllAccessableBoards() {
		HashMap<String, Object> responseJson = new HashMap<>();

		final SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
				.getPrincipal();
		final com.bradevan.safe.persistence.entity.User user = (com.bradevan.safe.persistence.entity.User) secureUser
				.getUserContextDTO().getContextMap().get("user");
		Set<WorkSpace> workSpaces = new HashSet<WorkSpace>();
		Set<WorkSpace> activeWorkSpaces = new HashSet<WorkSpace>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<WorkSpaceAccessRole>();

		if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {

			workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull());
			for (WorkSpace workSpace : workSpaces) {

				Boolean showWorkspace = false;

				if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator.isValid(workSpace.getModules())) {

					for (HashMap map : workSpace.getModules()) {
						String id = (String) map.get("id");

						if (id.equalsIgnoreCase(EnumRTModules.ART_BOARDS.getCode())) {
							showWorkspace = true;
						}
					}
				} else {
					showWorkspace = true;
				}

				if (showWorkspace) {
					WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
					accessRole.setWorkSpace(workSpace);
					accessRole.setUser(new User(user.getId()));
					workSpaceAccessRoles.add(accessRole);
					activeWorkSpaces.add(workSpace);
				}
			}
		} else {

			Query query = new Query();
			List<ObjectId> groupIds = user.getGroups().stream().filter(s -> ObjectId.isValid(s)).map(ObjectId::new)
					.collect(Collectors.toList());

			Criteria criteria = new Criteria();
			criteria.orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())),
					Criteria.where("group.$id").in(groupIds));

			query.addCriteria(criteria);

			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
					.getCollection("workSpaceAccessRole")
					.find(query.getQueryObject());

			List<DBObject> accessRoles = dbCursorPrefix.toArray();

			if (PropertyValidator.isValid(accessRoles)) {
				List<String> workSpaceIds = new ArrayList<String>();
				for (DBObject workSpaceAccessRole : accessRoles) {
					DBRef workSpaceRef = (DBRef) workSpaceAccessRole.get("workSpace");
					if (PropertyValidator.isValid(workSpaceRef) && PropertyValidator.isValid(workSpaceRef.getId())) {
						workSpaceIds.add(String.valueOf(workSpaceRef.getId()));
					}
				}

				if (!workSpaceIds.isEmpty()) {
					workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpaceByIdIn(workSpaceIds));
					if (PropertyValidator.isValid(workSpaces)) {
						for (WorkSpace workSpace : workSpaces) {
							Boolean showWorkspace = false;

							if (PropertyValidator.isValid(workSpace.getType())
									&& PropertyValidator.isValid(workSpace.getModules())) {
								for (HashMap map : workSpace.getModules()) {
									String id = (String) map.get("id");
									if (EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase(id)) {
										showWorkspace = true;
										break;
									}
								}
							} else {
								showWorkspace = true;
							}
							if (showWorkspace) {
								activeWorkSpaces.add(workSpace);
							}

						}
					}
				}
			}
		}

		List<Session> sessions = new ArrayList<>();
		List<SessionBoard> parentBoards = new ArrayList<>();

		if (PropertyValidator.isValid(activeWorkSpaces)) {
			sessions = sessionRepository.findSessionsByWorkSpaceIn(new ArrayList<>(activeWorkSpaces));
			Map<String, Boolean> sidsTFS = planService.getSessionIdsMapForTfsBoards(sessions);

			if (!sessions.isEmpty()) {
				List<Integer> seqs = new ArrayList<>();
				seqs.add(0);
				seqs.add(1);
				seqs.add(2);
				List<State> states = stateRepository.findBySequenceIn(seqs);
				parentBoards = planService.getSessionBoardsBySessions(sessions, states, sidsTFS, null, null, null);
			}
		}

		responseJson.put("boards", parentBoards);
		responseJson.put("workSpaces", activeWorkSpaces);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}


	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/journey-meta", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> piJourneyMeta(@RequestBody final HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();

		try {

			SessionBoard board = new SessionBoard();
			board.setId(((String) payload.get("boardId")));
			board.setSession(new Session((String) payload.get("sessionId")));
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

			responseJson.put("piJourneyCapacities", piJourneyService.findCapacitiesByAggregation(tenant, board, (List<String>) payload.get("teamIds"), "user"));

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
