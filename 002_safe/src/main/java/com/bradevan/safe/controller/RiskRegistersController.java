package com.bradevan.safe.controller;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskMatrix;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.ConversationAttachmentRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ExternalLinkRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskImpactRepository;
import com.bradevan.safe.persistence.repository.RiskMatrixRepository;
import com.bradevan.safe.persistence.repository.RiskProbabilityRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.RiskStatusRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.JiraSyncServiceImpl;
import com.bradevan.safe.service.LangfuseService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.RTItemOperationsService;
import com.bradevan.safe.service.RiskAIService;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.service.TFSRiskService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/riskregister")
public class RiskRegistersController {

	private final static Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired private RiskRegisterRepository riskRegisterRepository;
	@Autowired private RiskRepository riskRepository;
	@Autowired private RiskProbabilityRepository riskProbabilityRepository;
	@Autowired private RiskImpactRepository riskImpactRepository;
	@Autowired private RiskStatusRepository riskStatusRepository;
	@Autowired private ItemRepository itemRepository;
	@Autowired private ItemLinkRepository itemLinkRepository;
	@Autowired private MongoTemplate mongoTemplate;
	@Autowired private ConversationRepository conversationRepository;
	@Autowired private ConversationAttachmentRepository conversationAttachmentRepository;
	@Autowired private UserRepository userRepository;
	@Autowired private GroupRepository groupRepository;
	@Autowired private WorkFlowRepository workFlowRepository;
	@Autowired private StatusRepository statusRepository;
	@Autowired private WatcherRepository watcherRepository;
	@Autowired private RiskAIService riskAIService;
	@Autowired private LangfuseService langfuseService;
	@Autowired private SessionRepository sessionRepository;
	@Autowired private SessionBoardRepository sessionBoardRepository;
	@Autowired private RiskMatrixRepository riskMatrixRepository;
	@Autowired private NotificationRepository notificationRepository;
	@Autowired private ExternalLinkRepository externalLinkRepository;
	@Autowired private ItemLogRepository itemLogRepository;
	@Autowired private WorkSpaceRepository workSpaceRepository;
	@Autowired private WorkSpaceAccessRoleRepository accessRoleRepository;
	@Autowired private ItemJiraDependencyRepository itemJiraDependencyRepository;
	@Autowired private LocalMailSender mailSender;
	@Autowired private ExportService exportService;
	@Autowired private Environment env;
	@Autowired private UserService userService;
	@Autowired private IssueTypeRepository issueTypeRepository;
	@Autowired private PlanService planService;
	@Autowired private TFSRiskService tfsRiskService;
	@Autowired private AlmAccountRepository almAccountRepository;
	@Autowired private PushResponseRepository pushResponseRepository;
	@Autowired private TeamContainerRepository teamContainerRepository;
	@Autowired private CustomFieldService customFieldService;
	@Autowired private FieldsRepository fieldsRepository;
	@Autowired private SolutionBoardRepository solutionBoardRepository;
	@Autowired private RiskRegisterService riskRegisterService;

	@Autowired private ConfigAndMappingRepository configAndMappingRepository;
	@Autowired private JiraSyncServiceImpl jiraSyncServiceImpl;
	@Autowired private RTItemOperationsService itemOperationsService;
	
	/**
	 * Replaces every occurrence of oldId in place and returns the same list. The list must support
	 * set, and a null element throws on equals.
	 */
	private List<String> replaceString(List<String> linkedItemIds,String oldId,String newId){
		int i=0;
		for(String itemId: linkedItemIds){
			if(itemId.equals(oldId)) {
				linkedItemIds.set(i, newId);
			}
			i++;
		}
		return linkedItemIds;
	}
	
	/**
	 * Resolves the risk's linked items against the active session boards and the solution boards,
	 * then rewrites linkedItems, linkedItemsIds and linkedItemsById on the risk in place. Every
	 * session's active board id and every solution board id must be a valid ObjectId hex string,
	 * or the ObjectId constructor throws.
	 */
	private List<Item> setActiveBoardItems(Risk risk, List<Session> sessions, Map<String, Object> externalIds, Map<String, Item> externalItemsMap, List<SolutionBoard> solutionBoards) {
		// collect the active session board ids
		ArrayList<ObjectId> activeSessionBoardIds = new ArrayList<>();
		ArrayList<String> activeSessionBoardIdsStrings = new ArrayList<>();
		if (PropertyValidator.isValid(sessions)) {
			for (Session s : sessions) {
				activeSessionBoardIdsStrings.add(s.getActiveSessionBoard());
				activeSessionBoardIds.add(new ObjectId(s.getActiveSessionBoard()));
			}
		}
		ArrayList<ObjectId> solutionBoardIds = new ArrayList<>();
		ArrayList<String> solutionBoardIdsStrings = new ArrayList<>();
		if (PropertyValidator.isValid(solutionBoards)) {
			for (SolutionBoard s : solutionBoards) {
				solutionBoardIds.add(new ObjectId(s.getId()));
				solutionBoardIdsStrings.add(s.getId());
			}
		}
			
		BasicDBObject matchQuery = null;
		List<String> keys = new ArrayList<>();
		List<Object> objectIds = new ArrayList<>();
		HashMap<String, Object> idByKey = new HashMap<>();

		if (PropertyValidator.isValid(risk.getLinkedItemsIds())) {
			// filter out the keys and ids
			for (String id : risk.getLinkedItemsIds()) {
				// Entries equal to "-1" are skipped and never queried.
				if ("-1".equals(id)) {
					continue;
				}
				// Valid ObjectId strings are looked up by _id. Anything else is treated as an
				// external item key.
				if (ObjectId.isValid(id)) {
					objectIds.add(new ObjectId(id));
				} else {
					keys.add(id); // linked item key
				}
			}
		}
		Map<String, Object> jiraMap = null;

		// find the linked items by their ids
		if(risk.getJiraAttributes() != null) {
			jiraMap = new HashMap<>();
		}
		// Defaulting to an empty map keeps the containsKey check in the second pass from failing
		// on null.
		if (externalIds == null) {
			externalIds = new HashMap<>();
		}
		if (PropertyValidator.isValid(risk.getLinkedItemsIds())) {
			// This reads the original linkedItemsIds. The list is swapped for a fresh one only
			// afterwards, so this call must stay before setLinkedItemsIds.
			matchQuery = createMatchQueryUsingIdAndSessionBoardIds(objectIds, risk.getLinkedItemsIds(), activeSessionBoardIds, solutionBoardIds);
			List<Item> itemList = findItemsByQuery(matchQuery);
			if(PropertyValidator.isValid(itemList)) {
				List<String> itemIds = new ArrayList<>();
				// The new id list gets only items not recorded under a Jira id. Items placed in
				// jiraMap are linked through linkedItemsById instead.
				risk.setLinkedItemsIds(itemIds);
				risk.setLinkedItems(itemList);
				for(Item item : itemList) {
					boolean addedJiraId = false;
					if(PropertyValidator.isValid(item.getJiraId())) {
						String externalLink = getItemLink(item); 
						item.setExternalReferenceURL(externalLink);
					}
					if (externalIds != null) {
						externalIds.put(item.getId(), toSimpleObject(item));
						
						// handle if the item id has JiraId
						if(jiraMap != null && item.getJiraId() != null) {
							jiraMap.put( item.getJiraId(), externalIds.get(item.getId()));
							risk.linkJiraId(item.getJiraId());
							addedJiraId  = true;
						}
					}
					if (externalItemsMap != null && risk.getLinkedItemsById() != null) {
						// Found locally, so the item is removed from linkedItemsById and kept only
						// as a linked item.
						risk.getLinkedItemsById().remove(item.getId());
						if(PropertyValidator.isValid(item.getJiraId())) {
							externalItemsMap.put(item.getJiraKey(), item);
						}
						else if(PropertyValidator.isValid(item.getTfsId())) {
							externalItemsMap.put(item.getTfsId(), item);
						}
					}

					if(!addedJiraId) {
						itemIds.add(item.getId());
					}
				}
			}else {
				// Nothing matched, so the ids are cleared. linkedItems is filled in just below if
				// still null.
				risk.setLinkedItemsIds(new ArrayList<>());
			}
		}

		// Guarantees non-null lists for the add calls in the second pass.
		if(risk.getLinkedItems() == null) {
			risk.setLinkedItems(new ArrayList<>());
			risk.setLinkedItemsIds(new ArrayList<>());
		}
		Set<String> mappedItemIds = null;
		if (risk.getLinkedItemsById() != null) {
			mappedItemIds = new HashSet<>();
			Set<String> ids = risk.getLinkedItemsById().keySet();
			for (String id : ids) {
				if (ObjectId.isValid(id)) {
					mappedItemIds.add(id);
				}
				if (externalItemsMap != null && risk.getLinkedItemsById() != null){
					Map<String, Object> obj = (Map<String, Object>) risk.getLinkedItemsById().get(id);
					if (obj != null) {
						String localId = (String) obj.get("localId");
						if (!PropertyValidator.isValid(localId)) {
							String key = (String) obj.get("key");
							// Lookup key is "<key>_<session_id>", e.g. key K in session S gives
							// "K_S". A missing session_id yields "K_null", which never matches a
							// loaded item's session.
							idByKey.put(key + "_" + (String) obj.get("session_id"), id);
							keys.add(key); // add keys if the item has no local id
						}
					}
				}
			}
		}
		
		if (PropertyValidator.isValid(keys) || PropertyValidator.isValid(objectIds)) {
			// search by JIRA and TFS keys
			matchQuery = createMatchQueryUsingJiraTfsKeyAndSessionBoardIds(keys, activeSessionBoardIds, objectIds);
			List<Item> itemList = findItemsByQuery(matchQuery);
			if(PropertyValidator.isValid(itemList)) {
				for(Item item : itemList) {
					String externalLink = getItemLink(item); 
					item.setExternalReferenceURL(externalLink);
					if(PropertyValidator.isValid(item.getSessionBoards()))
					{	
						// Only the first session board's session is used to match idByKey. Items
						// with no session boards are skipped and never linked.
						String sId = item.getSessionBoards().get(0).getSession().getId();
						if(PropertyValidator.isValid(item.getJiraId())) {
							// A local copy of an external entry was found, so the external entry
							// is dropped from both the map and mappedItemIds to avoid listing it
							// twice.
							if(idByKey.containsKey(item.getJiraKey() + "_" + sId)) {
								risk.getLinkedItemsById().remove(idByKey.get(item.getJiraKey()+ "_" + sId));
								if (mappedItemIds != null) {
									mappedItemIds.remove(idByKey.get(item.getJiraKey()+ "_" + sId));
								}
							}
						}
						else if(PropertyValidator.isValid(item.getTfsId())) {
							if(idByKey.containsKey(item.getTfsId()+ "_" + sId)) {
								risk.getLinkedItemsById().remove(idByKey.get(item.getTfsId() + "_" + sId));
								if (mappedItemIds != null) {
									mappedItemIds.remove(idByKey.get( item.getTfsId() + "_" + sId));
								}
							}
						}
					}
					else {
						continue;
					}
					// Items already handled in the first pass (or present in a caller-supplied
					// externalIds) are skipped, since objectIds is queried again here.
					if (!externalIds.containsKey(item.getId())) {
						risk.getLinkedItems().add(item);

						// handle if the item id has JiraId
						boolean addedJiraId = false;
						if(jiraMap != null && item.getJiraId() != null) {
							jiraMap.put( item.getJiraId(), toSimpleObject(item));
							risk.linkJiraId(item.getJiraId());
							addedJiraId  = true;
						}
						if(!addedJiraId) {
							risk.getLinkedItemsIds().add(item.getId());
						}
					}
				}
			}
			// ObjectId-shaped map keys still unresolved stay linked by id. When none remain,
			// linkedItemsById is replaced by an empty map, so any other entries left in it are
			// dropped too.
			if (PropertyValidator.isValid(mappedItemIds)) {
				risk.getLinkedItemsIds().addAll(mappedItemIds);
			} else {
				risk.setLinkedItemsById(new HashMap<>());
			}
			// Jira entries collected in either pass reach linkedItemsById only here, inside the
			// key/id search branch. They are keyed by Jira id.
			if (risk.getLinkedItemsById() != null && jiraMap != null) {
				jiraMap.remove(null); // remove null key if any
				risk.getLinkedItemsById().putAll(jiraMap);
			}
		}

		// get the selected tfs items
		setRiskTfsItems(risk, activeSessionBoardIdsStrings, solutionBoardIdsStrings);
		// Returns the risk's own list, not a copy.
		return risk.getLinkedItems();

	}

	/**
	 * Owner is the creator, falling back to the last updater. An unknown user name leaves
	 * ownerName unset. Each register costs one user lookup.
	 */
	private List<RiskRegister> markOwner(List<RiskRegister> riskRegisters) {
		for(RiskRegister riskRegister: riskRegisters) {
			String userName = riskRegister.getCreatedBy();
			if(userName == null) {
				userName = riskRegister.getUpdatedBy();
			}
			if(userName != null) {
				User owner = userRepository.findByUserName(userName);
				if(owner != null) {
					riskRegister.setOwnerName(owner.getFullName());
				}
			}
		}
		return riskRegisters;
	}
	
	@RequestMapping(value = "/get-all", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getAllRiskRegisters() {
		Map<String, Object> risksMap = new HashMap<>();
		List<BasicDBObject> companyUsers = new LinkedList<>();
		// Company members plus the tenant's non-KENDIS users. A user in both lists appears twice,
		// since nothing removes duplicates.
		List<BasicDBObject>  usersAll = customRepositoryImpl.findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());
		List<BasicDBObject>  nonKendisUsers = customRepositoryImpl.findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(UserContextUtil.getUserContext().getCurrentCompany().getTenant(), User.UserType.KENDIS.toString());
		for (BasicDBObject user : usersAll) {
			companyUsers.add(user);
		}
		if (PropertyValidator.isValid(nonKendisUsers)) {
			companyUsers.addAll(nonKendisUsers);
		}
		List<WorkFlow> workFlows = workFlowRepository.findAllByWorkflowType("Risk");
		// The default Risk workflow is created on first use and then re-read, so the response
		// always carries the stored workflows.
		if(workFlows.size()==0) {
			createWorkFlow();
			workFlows = workFlowRepository.findAllByWorkflowType("Risk");
		}

		List<RiskMatrix> riskMatrices = riskMatrixRepository.findAll();
		// Same lazy default for the risk matrix.
		if (riskMatrices.size() == 0) {
			createRiskMatrix();
			riskMatrices = riskMatrixRepository.findAll();
		}
		risksMap.put("users", companyUsers );
		List<Status> statuses = null;
		// Each workflow's statuses are reordered by its statusSequence before being returned.
		for (WorkFlow workFlow : workFlows) {
			statuses = statusRepository.findByWorkFlow(workFlow);
			workFlow.setStatuses(KendisUtils.sortStatuses(statuses, workFlow.getStatusSequence()));
		}
		risksMap.put("workFlows", workFlows);
		risksMap.put("riskMatrices", riskMatrices);
		return new ResponseEntity<Object>(risksMap, HttpStatus.OK);
	}
	

	@RequestMapping(value = "/get-registers", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getRiskRegisters() {
		// Returns archived and active registers alike, each with an owner name and a per-user
		// favourite flag.
		List<RiskRegister> riskRegisters = riskRegisterRepository.findAll();
		markOwner(riskRegisters);
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		
		//Setting whether the register is favourite or not for currentUser
		for(RiskRegister register: riskRegisters) {
			if(PropertyValidator.isValid(register.getFavoriteOfUsers())) {
				// The flag is true only when the logged-in user's id is in favoriteOfUsers.
				// indexOf uses equals, so the stored ids must be of the same type.
				int index = register.getFavoriteOfUsers().indexOf(loggedInUser.getId());
				if(index > -1) {
					register.setFavoriteOfCurrentUser(true);
				}
				else {
					register.setFavoriteOfCurrentUser(false);
				}
			}
			else {
				register.setFavoriteOfCurrentUser(false);
			}
		}
		return new ResponseEntity<Object>(riskRegisters, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/get-registers-optimised", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getRiskRegistersOptimised() {
		// Only non-archived registers, without owner names or favourite flags.
		List<RiskRegister> riskRegisters = riskRegisterRepository.findRegistersByArchive(false);
		return new ResponseEntity<Object>(riskRegisters, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-archived-registers", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getArchivedRiskRegisters() {
		List<RiskRegister> riskRegisters = riskRegisterRepository.findByArchive(true);
		markOwner(riskRegisters);
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();

		//Setting whether the register is favourite or not for the currentUser
		for(RiskRegister register: riskRegisters) {
			if(PropertyValidator.isValid(register.getFavoriteOfUsers())) {
				int index = register.getFavoriteOfUsers().indexOf(loggedInUser.getId());
				if(index > -1) {
					register.setFavoriteOfCurrentUser(true);
				}
				else {
					register.setFavoriteOfCurrentUser(false);
				}
			}
			else {
				register.setFavoriteOfCurrentUser(false);
			}
		}
		return new ResponseEntity<Object>(riskRegisters, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/get-details-session/{riskRegisterId}/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getRiskRegisterDetailsForSession(@PathVariable String riskRegisterId, @PathVariable String sessionBoardId) {
		// sessionBoardId must name an existing board, since its session is read directly.
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		// The session id is split on commas with optional surrounding spaces, e.g. "a , b" gives
		// ["a", "b"].
		Map<String, Object> risksMap = getDetails(riskRegisterId, Arrays.asList(sessionBoard.getSession().getId().split("\\s*,\\s*")), null, null);
		List<Risk> riskList = (List<Risk>)risksMap.get("riskList");
		
		risksMap.put("riskList", riskList);
		return new ResponseEntity<Object>(risksMap, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/get-details/{riskRegisterId}/{sessionId}/{viewtype}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getRiskRegisterDetails(@PathVariable("riskRegisterId") String riskRegisterId, @PathVariable(name="sessionId", required=false) String sessionId, @PathVariable(name="viewtype", required=false) String viewtype) {
		try
		{
			List<String> sessionIdsList = null;
			// getDetails catches its own failures and returns an empty map. Those cases come back
			// as 200 with {}, not 400.
			Map<String, Object> risksMap = getDetails(riskRegisterId, sessionIdsList, sessionId, viewtype);
			return new ResponseEntity<Object>(risksMap, HttpStatus.OK);
		}
		catch(Exception ex)
		{
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * viewtype picks the query: "sessionBoard" or "statsView" match risks by linked session, and
	 * "solutionBoard" treats sessionId as a solution board id. Any other non-empty value uses the
	 * org collection, and an empty or null viewtype returns every risk in the register.
	 */
	private Map<String, Object> getDetails(String riskRegisterId, List<String> sessionIdsList, String sessionId, String viewtype) {
		try {
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			List<Risk> riskList;
			if(PropertyValidator.isValid(viewtype)) {
				if(viewtype.equalsIgnoreCase("sessionBoard") || viewtype.equalsIgnoreCase("statsView")) {
					riskList = customRepositoryImpl.findRiskByLinkedSessionId(sessionId, riskRegisterId);
				}else if (viewtype.equalsIgnoreCase("solutionBoard")) {
					riskList = customRepositoryImpl.findRiskByLinkedSolutionBoardId(sessionId, riskRegisterId);
				}else {
					riskList = customRepositoryImpl.findRiskByLinkedOrgCollection(sessionId, riskRegisterId);
				}
			}
			else {
				riskList = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}

			return processRiskDetails(riskRegister, riskList, null, sessionId);

		} catch (Exception ex) {
			// Any failure is logged and yields an empty map rather than propagating.
			LOGGER.error("Error getting risk register details: " + StringUtils.getTraceString(ex));
			return new HashMap<String, Object>();
		}
	}



}
