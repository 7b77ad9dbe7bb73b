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
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.WorkSpace;
import org.springframework.web.bind.annotation.RequestBody;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.TFSAttributes;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.security.core.context.SecurityContextHolder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.utils.PushSender;
import org.codehaus.jackson.JsonGenerationException;
import org.json.JSONException;
import org.json.JSONObject;
import com.bradevan.safe.dto.PatchRiskSequenceRequest;
import com.bradevan.safe.dto.PatchRiskStatusRequest;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.RiskImpact;
import com.bradevan.safe.persistence.entity.RiskProbability;
import com.bradevan.safe.persistence.entity.RiskStatus;
import javax.validation.Valid;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.BusinessToVOUtils;
import com.bradevan.safe.vos.ItemSessionBoardVO;
import com.bradevan.safe.vos.ItemVO;
import com.bradevan.safe.vos.SolutionBoardVO;
import com.bradevan.safe.vos.StatusVO;
import com.bradevan.safe.vos.TeamContainerVO;
import java.util.Collection;
import org.springframework.data.mongodb.core.query.Criteria;
import com.mongodb.AggregationOptions;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.vos.BoardVO;
import com.bradevan.safe.vos.RiskVO;
import com.bradevan.safe.vos.SessionVO;
import com.bradevan.safe.vos.WorkSpaceVO;
import java.util.Collections;
import org.springframework.web.bind.annotation.RequestParam;
import com.google.gson.GsonBuilder;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.web.util.HtmlUtils;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.google.common.collect.Sets;
import com.bradevan.safe.persistence.entity.RiskLevel;
import com.bradevan.safe.persistence.entity.RiskMatrixCoordinate;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.vos.RiskColumnVO;
import com.bradevan.safe.vos.RiskLevelVO;
import java.util.Comparator;
import java.util.LinkedHashMap;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.vos.RiskColumnsVO;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemLog;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.dto.RiskImportDTO;
import java.util.Objects;
import org.apache.commons.lang.StringEscapeUtils;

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




	private Map<String, Object> processRiskDetails(RiskRegister riskRegister, List<Risk> riskList, List<Session> sessions, String sessionId) {
		Map<String, Object> risksMap = new HashMap<String,Object>();
		String ALL_SESSIONS_ID = "-1";

		try {
			for (Risk risk : riskList) {
				if (!PropertyValidator.isValid(risk)) {
		            continue; 
		        }				
				// Calculate conversation count
				risk.adjustLinkedItemIds();
				Integer convCount = conversationRepository.countByRiskId(risk.getId());
				risk.setConversationCount(convCount);
				// Ensure userCompanies is never null
				if (PropertyValidator.isValid(risk.getResponsible()) && !PropertyValidator.isValid(risk.getResponsible().getUserCompanies())) {
					risk.getResponsible().setUserCompanies(new ArrayList<>());
				}
			}
			
			risksMap.put("riskRegister", riskRegister);
			risksMap.put("riskList", riskList);
			
			if (PropertyValidator.isValid(riskRegister) && !PropertyValidator.isValid(riskRegister.getLayout())) {
		        risksMap.put("defaultLayout", customFieldService.getDefaultLayoutFromItemType(EnumKendis.RISK.getCode()));
		    }

			if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(sessionId)) {
			    List<Session> linkedSessions = customRepositoryImpl.findSessionsByRiskRegisterId(riskRegister.getId());
			    List<Map> sessionMaps = new ArrayList<Map>();
			    if (PropertyValidator.isValid(linkedSessions)) {
			        for (Session obj : linkedSessions) {
			            HashMap obj2 = new HashMap();
			            obj2.put("id", obj.getId());
			            obj2.put("title", obj.getTitle());
			            sessionMaps.add(obj2);
			        }

			        risksMap.put("linkedSessions", sessionMaps);
			        if (sessionId.equals(ALL_SESSIONS_ID)) {
			        	risksMap.put("linkedTeamsAndContainers", customRepositoryImpl.fetchTeamsAndContainersFromSessions(linkedSessions));
			        }
			    }
			}
			
			if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(sessionId)) {
			    List<SolutionBoard> linkedSolutionBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(riskRegister.getId());
			    List<Map> solutionBoardMaps = new ArrayList<Map>();
			    
			    if (PropertyValidator.isValid(linkedSolutionBoards)) {
			        for (SolutionBoard obj : linkedSolutionBoards) {
			            HashMap obj2 = new HashMap();
			            obj2.put("id", obj.getId());
			            obj2.put("title", obj.getTitle());
			            obj2.put("name", obj.getTitle());
			            solutionBoardMaps.add(obj2);
			        }
			        
			        risksMap.put("linkedSolutionBoards", solutionBoardMaps);
			    }
			}

			if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(sessionId)) {
				List<WorkSpace> linkedOrgCollections = customRepositoryImpl.findOrgCollectionByRiskRegisterId(riskRegister.getId());
			    List<Map> orgCollectionMaps = new ArrayList<Map>();
			    if (PropertyValidator.isValid(linkedOrgCollections)) {
			        for (WorkSpace obj : linkedOrgCollections) {
			            HashMap obj2 = new HashMap();
			            obj2.put("id", obj.getId());
			            obj2.put("title", obj.getTitle());
			            orgCollectionMaps.add(obj2);
			        }
			        risksMap.put("linkedOrgCollections", orgCollectionMaps);
			    }
			}

			
			return risksMap;
		} catch (Exception ex) {
			LOGGER.error("Error processing risk details: " + StringUtils.getTraceString(ex));
			
			return new HashMap<String, Object>();
		}
	}

	@RequestMapping(value="/save/{id}", method = RequestMethod.POST )
	@ResponseBody
	 public ResponseEntity<Object> saveRiskRegister(@PathVariable(value="id") String id, @RequestBody RiskRegister riskRegister ) {
		Boolean linkWithOrg = false;
		try {

			if(!PropertyValidator.isValid(riskRegister.getId()) && !id.equalsIgnoreCase("-1")) {
				
				linkWithOrg = true;
			}
			
			RiskRegister updatedRiskRegister = riskRegisterService.saveRiskRegister(riskRegister);
			
			if(linkWithOrg) {
				riskRegisterService.linkWithOrg(id, updatedRiskRegister);
			}
			
			
			return new ResponseEntity<>(updatedRiskRegister, HttpStatus.OK);
		} catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.BAD_REQUEST);
		}
	 }

	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteRiskRegister(@RequestBody String registerId) {

		try {
			if(customRepositoryImpl.isRiskRegisterLinkedToAnyBoard(registerId)) {
				return new ResponseEntity<>("-1", HttpStatus.OK); 
			}

			RiskRegister riskRegister = riskRegisterRepository.findOne(registerId);
			riskRegister.setArchive(true);
			riskRegisterRepository.save(riskRegister);

			return new ResponseEntity<>(registerId, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error("Error deleting risk register: " + StringUtils.getTraceString(ex));
			return new ResponseEntity<>("Error occurred while deleting risk register", HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/unarchived", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> unArchivedRiskRegister(@RequestBody String registerId) {
		RiskRegister riskRegister = riskRegisterRepository.findOneByIdAndArchive(registerId,true);
		if (PropertyValidator.isValid(riskRegister)) {
			riskRegister.setArchive(false);
			riskRegisterRepository.save(riskRegister);
		}
		return new ResponseEntity<>(registerId, HttpStatus.OK);
	}

	@RequestMapping("/getRisksByItemId/{id}")
	@ResponseBody
	public ResponseEntity<?> getRisksByFeatureId(@PathVariable(value="id") String id){


		List<Risk> risksList = riskRepository.findRisksBylinkedItemsIdsIn(id);
		List<HashMap<String, Object>> RiskList = new ArrayList<>();
	
		int index=0;
	
		for (Risk risks : risksList) {
			HashMap<String, Object> risk = new HashMap<>();
			List<Session> sessions = sessionRepository.findByRiskRegisterId(risks.getRiskRegister().getId());
			List<SolutionBoard> solBoards = customRepositoryImpl.findSolutionBoardsByRiskRegisterId(risks.getRiskRegister().getId());
			setActiveBoardItems(risks, sessions, null, null, solBoards);
			risk.put("risk", risks);
			RiskList.add(risk);
		}
		
		return new ResponseEntity<>(RiskList,HttpStatus.OK);
	}

	@RequestMapping(value = "/ai/generate-risk-content", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> generateRiskContent(@RequestBody Map<String, Object> request) {
		try {
			String userPrompt = (String) request.get("userPrompt");
			String previousRiskTitle = (String) request.get("previousRiskTitle");
			String previousRiskDesc = (String) request.get("previousRiskDesc");
			String previousMitigationActions = (String) request.get("previousMitigationActions");
			List<String> probabilityOptions = (List<String>) request.get("probabilityOptions");
			List<String> impactOptions = (List<String>) request.get("impactOptions");

			LOGGER.debug("Generating AI risk content (hasContext: {}, prompt length: {}, probOptions: {}, impactOptions: {})",
				(previousRiskTitle != null || previousRiskDesc != null),
				userPrompt != null ? userPrompt.length() : 0,
				probabilityOptions != null ? probabilityOptions.size() : 0,
				impactOptions != null ? impactOptions.size() : 0);

			// Extract board context if available
			Map<String, Object> boardContext = new HashMap<>();
			if (request.get("boardId") != null) {
				boardContext.put("boardId", request.get("boardId"));
			}
			if (request.get("boardName") != null) {
				boardContext.put("boardName", request.get("boardName"));
			}

			Map<String, Object> result = riskAIService.generateRiskContent(
				userPrompt, previousRiskTitle, previousRiskDesc, previousMitigationActions, probabilityOptions, impactOptions, boardContext);
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error generating risk content: {}", StringUtils.getTraceString(e));
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("error", "An unexpected error occurred while generating risk content.");
			return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/ai/analyze-risk", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> analyzeRisk(@RequestBody Map<String, Object> request) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> riskData = (Map<String, Object>) request.get("riskData");

			LOGGER.debug("Generating AI risk analysis for risk: {}", riskData.get("id"));

			// Extract board context if available
			Map<String, Object> boardContext = new HashMap<>();
			if (request.get("boardId") != null) {
				boardContext.put("boardId", request.get("boardId"));
			}
			if (request.get("boardName") != null) {
				boardContext.put("boardName", request.get("boardName"));
			}

			Map<String, Object> result = riskAIService.analyzeRisk(riskData, boardContext);
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error("Error analyzing risk: {}", StringUtils.getTraceString(e));
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("error", "An unexpected error occurred while generating risk content.");
			return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/save-risk", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveRisk(@RequestBody Risk riskVo) {
		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		final User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		
		
		Risk risk = riskVo;
		 String riskId = PropertyValidator.isValid(risk)?risk.getId():null;
		 Map<String,Object> emailContentTemp = new HashMap<>();
		 Map<String, List<String>> emailRecipientMap = new HashMap<>();
		 boolean newRisk = false;
		 RiskRegister riskRegister = null;
		 Risk savedRisk = null;
		 
		if (risk.getId() == null) {
			newRisk = true;
			riskRegister = riskRegisterRepository.findOne(risk.getRiskRegister().getId());
			Integer lastSavedRiskNumber = riskRegister.getLastRiskIndex();
			lastSavedRiskNumber = lastSavedRiskNumber + 1;
			
			riskRegister.setLastRiskIndex(lastSavedRiskNumber);
			
			riskRegisterRepository.save(riskRegister);
			
			risk.setRiskNumber(lastSavedRiskNumber);
			risk.setRiskRegister(riskRegister);
			
			Watcher watcher = new Watcher();
			watcher.setType("risk");
			watcher.setUser(contextUser);
			Watcher savedWatcher = watcherRepository.save(watcher);
			risk.getWatcherList().add(savedWatcher);
			
			
			if(PropertyValidator.isValid(risk) && PropertyValidator.isValid(risk.getAppUrl()) && PropertyValidator.isValid(risk.getId())) {
				risk.setAppUrl(risk.getAppUrl().replace("0000000000", risk.getId()));
			}
			
			savedRisk = riskRepository.save(risk);
		} else {
			Risk oldRisk = riskRepository.findOne(risk.getId());
			riskRegister = oldRisk.getRiskRegister();
			oldRisk.setRiskTitle(risk.getRiskTitle());
			oldRisk.setRiskDesc(risk.getRiskDesc());
			oldRisk.setMitigationActions(risk.getMitigationActions());
			oldRisk.setImpact(risk.getImpact());
			oldRisk.setStatus(risk.getStatus());
			oldRisk.setProbability(risk.getProbability());
			oldRisk.setRaisedDate(risk.getRaisedDate());
			oldRisk.setResolutionDate(risk.getResolutionDate());
			oldRisk.setResponsible(risk.getResponsible());
			oldRisk.setBoardTeams(risk.getBoardTeams());
			oldRisk.setBoardSprints(risk.getBoardSprints());
			oldRisk.setLinkedPiBoards(risk.getLinkedPiBoards());
			oldRisk.setLinkedSolutionBoards(risk.getLinkedSolutionBoards());
			oldRisk.setLinkedOrgCollections(risk.getLinkedOrgCollections());
			if (PropertyValidator.isValid(risk.getTfsAttributes())) {
				if (oldRisk.getTfsAttributes() == null) {
					oldRisk.setTfsAttributes(new TFSAttributes());
				}
				oldRisk.getTfsAttributes().setTfsFieldMap(risk.getTfsAttributes().getTfsFieldMap());
				oldRisk.getTfsAttributes().setTfsAreaPath(risk.getTfsAttributes().getTfsAreaPath());
				oldRisk.getTfsAttributes().setTfsIterationPath(risk.getTfsAttributes().getTfsIterationPath());
				oldRisk.getTfsAttributes().setTfsItemTypeIcon(risk.getTfsAttributes().getTfsItemTypeIcon());
			}
			oldRisk.setFields(risk.getFields());
			
			
			if(PropertyValidator.isValid(oldRisk) && PropertyValidator.isValid(oldRisk.getAppUrl()) && PropertyValidator.isValid(oldRisk.getId())) {
				oldRisk.setAppUrl(oldRisk.getAppUrl().replace("0000000000", oldRisk.getId()));
			}
			
			emailContentTemp = getEmailContent(risk,oldRisk);
			if(emailContentTemp.size() == 1 && !PropertyValidator.isValid(emailContentTemp.get("key"))) {
				emailContentTemp.remove("key");
			}
			savedRisk = riskRepository.save(oldRisk);
		}
		
		riskRegisterService.updateRiskRegisterLastUpdatedOnSavingRisk(riskRegister.getId(), savedRisk.getUpdatedOn());
		
		// Capture AI determinant score based on whether the risk was modified from AI
		Map<String, String> aiOriginalForScore = riskVo.getAiOriginalContent();
		LOGGER.info("Risk save: aiTraceId={} newRisk={} aiOriginalKeys={}",
				riskVo.getAiTraceId(), newRisk, aiOriginalForScore == null ? "null" : aiOriginalForScore.keySet());
		if (PropertyValidator.isValid(riskVo.getAiTraceId())) {
			try {
				Map<String, Object> scoreMeta = new HashMap<>();
				scoreMeta.put("riskNumber", savedRisk.getRiskNumber());
				scoreMeta.put("riskTitle", savedRisk.getRiskTitle());
				scoreMeta.put("isNewRisk", newRisk);

				List<Map<String, String>> modifications = buildAiModifications(aiOriginalForScore, savedRisk);

				String scoreName = modifications.isEmpty() ? "user_saved" : "modified_save";
				List<String> modifiedFields = modifications.stream()
						.map(m -> m.get("field"))
						.collect(java.util.stream.Collectors.toList());

				if (!modifications.isEmpty()) {
					scoreMeta.put("modifications", modifications);
					scoreMeta.put("modifiedFields", modifiedFields);
				}

				LOGGER.info("Risk save score: name={} modificationsCount={}", scoreName, modifications.size());
				langfuseService.createScore(riskVo.getAiTraceId(), scoreName, 1.0,
						savedRisk.getRiskTitle(), scoreMeta);
			} catch (Exception e) {
				LOGGER.error("Error creating Langfuse score for risk: {}", StringUtils.getTraceString(e));
			}
		}
		
		Status status = null;
		if (PropertyValidator.isValid(savedRisk.getStatus()) 
				&& !PropertyValidator.isValid(savedRisk.getStatus().getTitle())) {
			status = statusRepository.findOne(savedRisk.getStatus().getId());
			savedRisk.setStatus(status);
		}
		userService.setOnboardingMeta("ROAM_Risks", true);
		
		List<Item> itemList =  itemRepository.findByIdIn(savedRisk.getLinkedItemsIds());
		savedRisk.setLinkedItems(itemList);
		savedRisk=filterExternalItems(savedRisk,risk);
		
		final Risk finalRisk = savedRisk;
		final RiskRegister finalRR = riskRegister;
		if(!newRisk && PropertyValidator.isValid(finalRR.getConfigId())) {
			String tfsId = null;
			if(finalRisk.getTfsAttributes() != null)
				tfsId = finalRisk.getTfsAttributes().getTfsId();
			if(tfsId == null && riskVo.isSendToAlm()) {
				newRisk = true;
			}
		} 
		
		final boolean finalNewRisk = newRisk;
		HashMap<String, Object> metaMapJSON = null;
		final HashMap<String, Object> parameters = new HashMap<String, Object>();
		if(PropertyValidator.isValid(risk.getMetaMap())) {
			String metaMap = risk.getMetaMap();
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			metaMapJSON = g.fromJson(metaMap, T.getType());
			if(metaMapJSON.containsKey("requestId")) {
				String requestId = (String) metaMapJSON.get("requestId");
				parameters.put("requestId", requestId);
			}
		}
		
		final Map<String, Object> metaMap = metaMapJSON;
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if(PropertyValidator.isValid(finalRR) && PropertyValidator.isValid(finalRR.getConfigId())) {
					try {
						if(metaMap != null && metaMap.get("jiraJson") != null) {
							ConfigAndMapping config = configAndMappingRepository.findOne(finalRR.getConfigId());
							planService.saveRiskInJira(finalRisk,metaMap,config,contextUser);
						}else if(finalNewRisk) {
							parameters.put("update", false);
							tfsRiskService.saveRiskOnTFS(finalRisk,finalRR,parameters);
						} else if(PropertyValidator.isValid(finalRisk.getTfsAttributes()) && PropertyValidator.isValid(finalRisk.getTfsAttributes().getTfsId())) {
							parameters.put("update", true);
							tfsRiskService.saveRiskOnTFS(finalRisk,finalRR,parameters);
						}
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
						
					}
				}
			}
		});
		t.start();
		
	
		Risk oldRisk = riskRepository.findOne(risk.getId());
		Notification notification = new Notification();
		notification.setType(com.bradevan.safe.persistence.entity.Notification.ItemType.Risk);
		boolean notifyWatchers = risk.getNotifyWatchers()!=null && risk.getNotifyWatchers();
		if(notifyWatchers) {
			sendEmailForRisk(notification,oldRisk,risk,savedRisk,contextUser,riskId,emailContentTemp,emailRecipientMap);
		}

		return new ResponseEntity<>(savedRisk, HttpStatus.OK);
	}

	// Fetch and save tfs filters.
	@RequestMapping(value = "/fetch-save-tfs-filter", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchAndSaveTFSFilter(@RequestBody Map<String, Object> request) {
		HashMap<String, Object> result = new HashMap<>();
		
	   	final String itemIdsStr = (String) request.get("itemIds");
	   	final  String almId = (String) request.get("almId");
	    final String metaMap = (String) request.get("metaMap");
	    final String filterJson = (String) request.get("filter");
	    final String syncId = (String) request.get("syncId");
	    final String riskRegisterId = (String) request.get("riskRegisterId");
	    
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ObjectMapper mapper = new ObjectMapper();
				TFSFilter filter=null;
				try {
					 filter = mapper.readValue(filterJson, TFSFilter.class);
				} catch (JsonParseException e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				} catch (JsonMappingException e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				} catch (IOException e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				}
				if (PropertyValidator.isValid(filter)) {
					HashMap<String, Object> otherParams = new HashMap<>();

					AlmAccount almAccount = almAccountRepository.findById(almId);

					try {
						Map<String, Object> result = tfsRiskService.fetchAndSaveTfsFilters(
								Arrays.asList(itemIdsStr.split("\\s*,\\s*")), filter,
								riskRegisterId, otherParams, almAccount);
						onBackgroundTaskCompleted(result, syncId, "FetchTfsFilterCompleted", true);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
					
				}

			}

		});
		t.start();

		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	// Add a Jira filter to the risk register and sync its issues.
	@RequestMapping(value = "/add-jira-filter", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> addJiraFilterRisk(@RequestBody Map<String, Object> request) {
		HashMap<String, Object> result = new HashMap<>();

		final String almId = (String) request.get("almId");
		final String filterJson = (String) request.get("filter");
		final String syncId = (String) request.get("syncId");
		final String riskRegisterId = (String) request.get("riskRegisterId");
		final String filterId = request.containsKey("filterId") ? (String) request.get("filterId")
				: String.valueOf(UUID.randomUUID());
		final Boolean readonly = request.containsKey("readonly") ? (Boolean) request.get("readonly") : false;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> resyncResult = new HashMap<>();
				try {

					JiraFilter jiraFilter = null;

					if (PropertyValidator.isValid(filterJson)) {
						ObjectMapper mapper = new ObjectMapper();
						jiraFilter = mapper.readValue(filterJson, JiraFilter.class);
					} else {
						if (PropertyValidator.isValid(filterId)) {
							jiraFilter = new JiraFilter();
							jiraFilter.setId(filterId);
						}
					}
					if (Boolean.TRUE.equals(jiraFilter.getCustom())) {
						jiraFilter.setId(filterId);
					}

					RiskRegister reg = riskRegisterRepository.findOne(riskRegisterId);
					
					if(reg.getAlmFilters() == null){
						reg.setAlmFilters(new ArrayList<ALMFilter>());
					}

					boolean found = false;
					List<ALMFilter> list = reg.getAlmFilters();
					if (PropertyValidator.isValid(filterId)) {
						for (ALMFilter almFilter : list) {
							if (almFilter.getJiraFilter() != null && filterId.equals(almFilter.getJiraFilter().getId())) {
								found = true;
								jiraFilter = almFilter.getJiraFilter();
							}
						}
					}

					resyncResult = onJiraSync(readonly, syncId, riskRegisterId, almId, jiraFilter, null);

					if (!found) {// Save to reg
						User newUser = new User();
						User user = UserContextUtil.getUserContext().getLoggedInUser();
						newUser.setId(user.getId());
						jiraFilter.setFilterFetchedBy(newUser);
						jiraFilter.setCreatedOn(new Date());
						jiraFilter.setUpdatedOn(jiraFilter.getCreatedOn());
						jiraFilter.setLastSyncDate(jiraFilter.getCreatedOn());
						
						jiraFilter.setCreatedBy(user.getUserName());
						jiraFilter.setUpdatedBy(jiraFilter.getCreatedBy());

						reg.getAlmFilters().add(new ALMFilter());
						reg.getAlmFilters().get(reg.getAlmFilters().size() - 1).setJiraFilter(jiraFilter);
						reg.getAlmFilters().get(reg.getAlmFilters().size() - 1).setAlmAccount(new AlmAccount(almId));
						riskRegisterRepository.save(reg);
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					resyncResult.put("error", e.getMessage());
					if(e instanceof BradevanJiraException)
						resyncResult.put("almError", ((BradevanJiraException) e).getAlmError());
				}
				
				onBackgroundTaskCompleted(resyncResult, syncId, "AddExistingItemCompleted", true);
			}

		});
		t.start();

		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	// Add Items and sync with Tfs (Workitems)
	@RequestMapping(value = "/add-existing-tfs-items", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> addExistingTfsItems(@RequestBody Map<String, Object> request) {
		HashMap<String, Object> result = new HashMap<>();
		
	    final String itemIdsStr = (String) request.get("itemIds");
	    final String syncId = (String) request.get("syncId");
	    final String riskRegisterId = (String) request.get("riskRegisterId");

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> params = new HashMap<>();
					HashMap<String, Object> _result = tfsRiskService.addExistingTfsItems(
							Arrays.asList(itemIdsStr.split("\\s*,\\s*")),
							riskRegisterId, params);
					onBackgroundTaskCompleted(_result, syncId, "AddExistingItemCompleted", true);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				
			}

		});
		t.start();

		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	// Add Items and sync with jira asyncly (Issues)
	@RequestMapping(value = "/add-existing-jira-items", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> addExistingJiraItems(@RequestBody ResyncParamsVO param) {
		HashMap<String, Object> result = new HashMap<>();
		param.user = UserContextUtil.getUserContext().getLoggedInUser();
		param.isReadOnly = false;
		String syncId = param.syncId;
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> resyncResult = new HashMap<>();
				try {
					resyncResult = jiraSyncServiceImpl.onJiraSyncRisk(param,null);
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					resyncResult.put("error", e.getMessage());
					if(e instanceof BradevanJiraException)
						resyncResult.put("almError", ((BradevanJiraException) e).getAlmError());
				}
				onBackgroundTaskCompleted(resyncResult, syncId, "AddExistingItemCompleted",true);
			}
		});
		t.start();

		return new ResponseEntity<>(result, HttpStatus.OK);
	}

    @RequestMapping(value="/link-existing-jira-items",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> linkExistingJiraItems(@RequestBody final ResyncParamsVO param) {
        HashMap<String, Object> result = new HashMap<>();
        param.user = UserContextUtil.getUserContext().getLoggedInUser();
        param.isReadOnly = false;
        final String syncId = param.syncId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    param.riskConfig = configAndMappingRepository.findOne(param.riskConfig.getId());
                    itemOperationsService.linkMultipleInJira(param);
                    itemOperationsService.removeLinkInJira(param);
                    onBackgroundTaskCompleted(null, syncId, "AddExistingItemCompleted", true);
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
        }).start();

        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    private void removeRiskLinkInJira(Risk risk, List<Item> items, ConfigAndMapping config) throws Exception {
        ResyncParamsVO param = new ResyncParamsVO();
        param.user = UserContextUtil.getUserContext().getLoggedInUser();
        param.isReadOnly = false;
        param.riskConfig = config;
        param.items = new ArrayList<Item>();
        param.items.add(new Item());
        param.items.get(0).setJiraId(risk.getJiraAttributes().getJiraId());
        param.items.get(0).setJiraKey(risk.getJiraAttributes().getJiraKey());
        param.checkedForDEL = new HashMap<>();
        for (Item item : items) {
            if (item.getJiraId() != null) {
                param.checkedForDEL.put(item.getJiraId(), true);
            }
        }
        itemOperationsService.removeLinkInJira(param);
    }

    @RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteFilter(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> result = new HashMap<>();
        String riskRegisterId = (String) request.get("riskRegisterId");
        String tfsFilterId = (String) request.get("tfsFilterId");
        String jiraFilterId = (String) request.get("jiraFilterId");
        if (PropertyValidator.isValid(tfsFilterId)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("removeData", request.get("removeData"));
            try {
                result = tfsRiskService.removeFilter(riskRegisterId, tfsFilterId, null, params);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        } else if (PropertyValidator.isValid(jiraFilterId)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("removeData", request.get("removeData"));
            try {
                result = tfsRiskService.removeFilter(riskRegisterId, null, jiraFilterId, params);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/isRiskRegisterLinkedWithAlm/{riskRegisterId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> isRiskRegisterLinkedWithAlm(@PathVariable String riskRegisterId) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", false);
        RiskRegister rr = riskRegisterRepository.findOne(riskRegisterId);
        if (PropertyValidator.isValid(rr) && PropertyValidator.isValid(rr.getConfigId())) {
            String configId = rr.getConfigId();
            ConfigAndMapping config = configAndMappingRepository.findOne(configId);
            if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getAlmAccount())) {
                result.put("success", true);
                result.put("almAccount", config.getAlmAccount());
            }
        }

        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value="/resync-{resync}-risk",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncRisk(@PathVariable final String resync, @RequestBody final Map<String, Object> request) {
        HashMap<String, Object> result = new HashMap<>();
        final String metaMap = (String) request.get("metaMap");
        final String syncId = (String) request.get("syncId");
        final String almId = (String) request.get("almId");
        final String riskRegisterId = (String) request.get("riskRegisterId");
        final List<Map> syncGroups = (List<Map>) request.get("syncGroups");
        final Boolean readonly = request.get("readonly") == null ? false : (Boolean) request.get("readonly");
        final HashMap<String, Object> params = new HashMap<>();
        params.put("readonly", readonly);

        if (request.containsKey("dontAddRisks")) {
            params.put("dontAddRisks", request.get("dontAddRisks"));
        }

        if (request.containsKey("deleteRisks")) {
            params.put("deleteRisks", request.get("deleteRisks"));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> finalResult = new HashMap<>();
                if (PropertyValidator.isValid(syncGroups)) {

                    ArrayList<Object> resyncResults = new ArrayList<>();
                    for (Map<String, Object> group : syncGroups) {
                        Map<String, Object> resyncResult = new HashMap<>();
                        try {
                            JiraFilter jiraFilter = null;
                            if (group.containsKey("filterId")) {
                                if ("jira".equals(resync)) {
                                    jiraFilter = new JiraFilter((String) group.get("filterId"), (String) group.get("jql"), Boolean.TRUE.equals(group.get("custom")));
                                } else {
                                    resyncResult = tfsRiskService.resyncRisks(null, (String) group.get("filterId"), riskRegisterId, params);
                                }
                            } else if (group.containsKey("itemIds")) {
                                if ("jira".equals(resync)) {
                                    jiraFilter = new JiraFilter(null, " ID IN (" + String.join(", ", (List<String>) group.get("itemIds")) + ") ", true);

                                } else {
                                    resyncResult = tfsRiskService.resyncRisks((List<String>) group.get("itemIds"), null, riskRegisterId, params);
                                }
                            }

                            if (jiraFilter != null) {
                                resyncResult = onJiraSync(readonly, syncId, riskRegisterId, almId, jiraFilter, (String) group.get("parentLevelJQL"));
                            }
                        } catch (Exception e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                            if (e instanceof BradevanJiraException) {
                                resyncResult.put("almError", ((BradevanJiraException) e).getAlmError());
                            }
                        }
                        if (!resyncResult.isEmpty()) {
                            onBackgroundTaskCompleted(resyncResult, syncId, "RiskResyncCompleted", false);
                        }
                    }
                    finalResult.put("results", resyncResults);
                }

                if (!readonly) {
                    HashMap<String, Object> deleteResult = new HashMap<>();
                    if (params.containsKey("deleteRisks")) {
                        Map<String, Object> deleted = (Map<String, Object>) request.get("deleteRisks");
                        riskRepository.deleteByJiraAttributes_JiraKeyInAndRiskRegisterId(deleted.keySet(), riskRegisterId);
                    }
                }
                onBackgroundTaskCompleted(finalResult, syncId, "RiskResyncCompleted", true);
            }
        }).start();

        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    private Map<String, Object> onJiraSync(Boolean readOnly, String syncId, String riskRegisterId, String almId, JiraFilter jiraFilter, String parentJQL) throws Exception {
        ResyncParamsVO param = new ResyncParamsVO();
        param.syncId = syncId;
        param.user = UserContextUtil.getUserContext().getLoggedInUser();
        param.riskRegeisterId = riskRegisterId;
        param.filter = jiraFilter;
        if (parentJQL != null) {
            param.parentLevelJQL = parentJQL;
        }
        param.isReadOnly = readOnly;
        param.checkedForADD = new HashMap<>();
        param.checkedForDEL = new HashMap<>();
        param.event = "jira_sync";
        return jiraSyncServiceImpl.onJiraSyncRisk(param, null);
    }

    /**
     * Sends response to the push notification
     */
    private void onBackgroundTaskCompleted(Map<String, Object> result, String syncId, String event, Boolean isComplete) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String content = mapper.writeValueAsString(result);
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }

            JSONObject pushJson = new JSONObject();
            pushJson = new JSONObject();
            pushJson.put("type", "Auto");
            pushJson.put("push", "Self");
            pushJson.put("done", isComplete);
            pushJson.put("requestParam", content);
            pushJson.put("metaMap", "{\"event\":\""+event+"\", \"syncId\":\"" + syncId + "\"}");
            String pushJsonStr = pushJson.toString();

            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJsonStr);
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJsonStr, isComplete));
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (JsonProcessingException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (JsonGenerationException e) {
            e.printStackTrace();
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (org.codehaus.jackson.map.JsonMappingException e) {
            e.printStackTrace();
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    private void sendEmailForRisk(Notification notification, Risk oldRisk, Risk risk, Risk savedRisk, User contextUser, String riskId, Map<String, Object> emailContentTemp, Map<String, List<String>> emailRecipientMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> emailContent = new HashMap<>();

                notification.setRegisterKey(oldRisk.getRiskRegister().getRegisterKey());
                notification.setRegisterName(oldRisk.getRiskRegister().getRegisterName());
                notification.setRiskId(oldRisk.getRiskRegister().getRegisterKey() + "-" + oldRisk.getRiskNumber());
                String riskTitle = oldRisk.getRiskTitle();
                notification.setTitle(riskTitle);
                notification.setUserName(contextUser.getFullName());
                notification.setUrl(risk.getAppUrl());
                String subject = risk.getRiskRegister().getRegisterKey() + "-" + risk.getRiskNumber() + ": " + riskTitle;
                notification.setGroupingSubject(subject);
                notification.setEmailSubject(subject);
                notification.setDetailsHead("Following activities are done ");
                List<String> historyList = getRiskHistoryList(risk.getId(), "300", true);
                if (PropertyValidator.isValid(historyList)) {
                    notification.setDetails(historyList.get(0));
                }

                if (riskId == null) {
                    emailContent = getEmailContent(savedRisk, null);
                    addEmailToNotification(contextUser.getEmail(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);

                    notification.setNotificationActionType(Notification.NotificationActionType.CREATE);
                    if (risk.getResponsible() != null && !contextUser.getUserName().equals(risk.getResponsible().getUserName())) {
                        addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);
                    }

                }

                if (riskId!=null) {
                    emailContent = new HashMap<>(emailContentTemp);
                    notification.setNotificationActionType(Notification.NotificationActionType.UPDATE);
                    addEmailToNotification(risk.getCreatedBy(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);

                    if (risk.getResponsible()!=null) {
                        addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);

                    }

                    for (Watcher watcher : risk.getWatcherList()) {
                        if (PropertyValidator.isValid(watcher)) {

                            if (PropertyValidator.isValid(watcher.getUser())) {
                                addEmailToNotification(watcher.getUser().getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                            } else if (PropertyValidator.isValid(watcher.getGroup())) {
                                if (PropertyValidator.isValid(watcher.getGroup().getUsers())) {
                                    List<User> users = userRepository.findByIdIn(watcher.getGroup().getUsers());
                                    for (User user : users) {
                                        addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                                    }
                                }
                            }
                        }
                    }
                }

                if (PropertyValidator.isValid(emailContent) && !emailContent.isEmpty()) {
                    notification.setRecipientList(emailRecipientMap);
                    emailContent.put("emailRecipientMap", emailRecipientMap);
                    notification.setTemplate("risk_changes");
                    notification.setContent(emailContent);
                    if (PropertyValidator.isValid(notification.getDetails()) && !notification.getDetails().isEmpty()) {
                        notificationRepository.save(notification);
                    }
                }
            }
        }).start();
    }

    private void addEmailToNotification(String email, Notification notification, String type, Map<String, List<String>> emailRecipientMap) {
        if (!PropertyValidator.isValid(email)) return;
        Set<String> emails = notification.getEmails();
        boolean alreadyExist = false;
        for (String _em : emails) {
            if (_em.equals(email)) {
                alreadyExist = true;
                break;
            }
        }
        if (!alreadyExist) {
            emails.add(email);
            List<String> recepientList = emailRecipientMap.getOrDefault(type, new ArrayList<>());
            recepientList.add(email);
            emailRecipientMap.put(type, recepientList);
        }
    }

    @RequestMapping(value="/delete-risk/{riskId}",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteRisk(@PathVariable String riskId, @RequestBody String url) {
        Risk risk = riskRepository.findOne(riskId);
        boolean notifyWatchers = risk.getNotifyWatchers() != null && risk.getNotifyWatchers();
        if (notifyWatchers) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            Notification notification = new Notification();
            Map<String, Object> riskContent = new HashMap<>();
            riskContent.put("riskRegisterName", risk.getRiskRegister().getRegisterName());
            riskContent.put("riskId", risk.getRiskRegister().getRegisterKey() + "-" + risk.getRiskNumber());
            riskContent.put("riskTitle", risk.getRiskTitle());
            riskContent.put("url", "");
            riskContent.put("detailsHead", "Risk deleted");
            riskContent.put("details", "");
            notification.setGroupingSubject("Risk has been deleted");
            Map<String,List<String>> emailRecipientMap = new HashMap<>();

            notification.setRegisterKey(risk.getRiskRegister().getRegisterKey());
            notification.setEmailSubject("Risk has been deleted");
            notification.setDeleted(true);
            notification.setNotificationActionType(Notification.NotificationActionType.DELETE);
            notification.setType(Notification.ItemType.Risk);
            addEmailToNotification(risk.getCreatedBy(), notification, EnumEmailConfig.USER_REPORTER.getCode(), emailRecipientMap);
            if (risk.getResponsible() != null) {
                addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(), emailRecipientMap);
            }
            for (Watcher watcher : risk.getWatcherList()) {
                if (PropertyValidator.isValid(watcher)) {
                    if (PropertyValidator.isValid(watcher.getUser())) {
                        addEmailToNotification(watcher.getUser().getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                    } else if (PropertyValidator.isValid(watcher.getGroup())) {
                        if (PropertyValidator.isValid(watcher.getGroup().getUsers())) {
                            List<User> users = userRepository.findByIdIn(watcher.getGroup().getUsers());
                            for (User user : users) {
                                addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
                            }
                        }
                    }
                }
            }
            List<String> emails = Lists.newArrayList(notification.getEmails());
            Map<String,List<String>> recipientMap = new HashMap<>();
            recipientMap.put(Notification.ItemType.Risk.name(),emails);
            notification.setRecipientList(recipientMap);
            notification.setContent(riskContent);
            notification.setTemplate("risk_notif_del_template");
            notification.setType(Notification.ItemType.Risk);
            notification.setRecipientList(emailRecipientMap);
            notificationRepository.save(notification);
        }
        List<String> watcherIds = risk.getWatcherList().stream().map(g -> g.getId()).collect(Collectors.toList());
        conversationRepository.deleteByRiskId(riskId);
        watcherRepository.deleteByIdIn(watcherIds);
        riskRepository.delete(riskId);
        return new ResponseEntity<Object>(riskId, HttpStatus.OK);
    }

	@GetMapping(value = "/search-items/{title}/{riskRegisterId}")
	public @ResponseBody ResponseEntity<Object> getItemsByTitleSearch(@PathVariable String title, @PathVariable String riskRegisterId) {

		List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegisterId);
		List<String> sessionsIds = sessions.stream().map(BaseEntity::getId).collect(Collectors.toList());

		List<SessionBoard> sessionBoards = new ArrayList<>();
		List<SessionBoard> sessionBoardsUnfiltered = sessionBoardRepository.findBySessionIdIn(sessionsIds);
		for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
			if (sessionBoard.getStatus() != null && !sessionBoard.getStatus().equals("Open") ) {continue;}
			sessionBoards.add(sessionBoard);
		}

		List<String> sessionBoardsIds = sessionBoards.stream().map(BaseEntity::getId).collect(Collectors.toList());

		List<Item> items = itemRepository.findByTitleContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);
		List<Item> itemsSearchedByJiraKey = itemRepository.findByJiraKeyContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);

		for(Item item:itemsSearchedByJiraKey) {
			if(!items.contains(item)) items.add(item);
		}

		for (Item item : items) {
			String externalLink = getItemLink(item);
			item.setExternalReferenceURL(externalLink);
		}
		setFeatureStoryPoints(items);

		return new ResponseEntity<>(items, OK);
	}

	@GetMapping(value = "/probabilities")
	public @ResponseBody ResponseEntity<Object> getProbabilityList() {
		List<RiskProbability> probabilities = riskProbabilityRepository.findAll();
		return new ResponseEntity<>(probabilities, OK);
	}

	@GetMapping(value = "/impacts")
	public @ResponseBody ResponseEntity<Object> getImpactList() {
		List<RiskImpact> impacts = riskImpactRepository.findAll();
		return new ResponseEntity<>(impacts, OK);
	}

	@GetMapping(value = "/statuses")
	public @ResponseBody ResponseEntity<Object> getStatusList() {
		List<RiskStatus> statuses = riskStatusRepository.findAll();
		return new ResponseEntity<>(statuses, OK);
	}

	@PatchMapping("/{riskId}/status")
	public @ResponseBody ResponseEntity<Object> patchRiskStatus(@PathVariable String riskId, @RequestBody @Valid PatchRiskStatusRequest body) {
		
		Query loadQ = new Query(where("_id").is(riskId));
		loadQ.fields().include("tenant").include("status");
		Risk risk = mongoTemplate.findOne(loadQ, Risk.class);
		if (!PropertyValidator.isValid(risk)) {
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Risk not found");
			return new ResponseEntity<>(err, NOT_FOUND);
		}
		ResponseEntity<Object> tenantViolation = validateRiskTenantOrFail(risk, riskId, "status");
		if (tenantViolation != null) return tenantViolation;

		
		Status newStatus = resolveRequestedStatus(body);
		if (newStatus == null || 
			(!PropertyValidator.isValid(newStatus.getId()) && !PropertyValidator.isValid(newStatus.getTitle()))) {
			Map<String, Object> err = new HashMap<>();
			err.put("error",
					"Send {status:{id,title,...}} (status object from /save-risk shape) or {statusId,statusTitle}.");
			return new ResponseEntity<>(err, BAD_REQUEST);
		}

		// Keep the existing color, category and item type where the request leaves them out.
		Status existing = risk.getStatus();
		if (existing != null) {
			if (!PropertyValidator.isValid(newStatus.getColor()) && PropertyValidator.isValid(existing.getColor())) {
				newStatus.setColor(existing.getColor());
			}
			if (!PropertyValidator.isValid(newStatus.getCategory()) && PropertyValidator.isValid(existing.getCategory())) {
				newStatus.setCategory(existing.getCategory());
			}
			if (!PropertyValidator.isValid(newStatus.getItemType()) && PropertyValidator.isValid(existing.getItemType())) {
				newStatus.setItemType(existing.getItemType());
			}
		}

		mongoTemplate.updateFirst(new Query(where("_id").is(riskId)),
				new Update().set("status", newStatus), Risk.class);
		risk.setStatus(newStatus);
		return new ResponseEntity<>(risk, OK);
	}

	/**
	 * Accepts either {@code {status:{...}}} or flat
	 * {@code statusId} + {@code statusTitle} shorthand.
	 */
	private Status resolveRequestedStatus(PatchRiskStatusRequest body) {
		if (body == null) return null;
		Status fromObj = body.getStatus();
		if (fromObj != null && (PropertyValidator.isValid(fromObj.getId()) || PropertyValidator.isValid(fromObj.getTitle()))) {
			return fromObj;
		}
		if (PropertyValidator.isValid(body.getStatusId()) || PropertyValidator.isValid(body.getStatusTitle())) {
			Status shorthand = new Status();
			shorthand.setId(body.getStatusId());
			shorthand.setTitle(body.getStatusTitle());
			return shorthand;
		}
		return null;
	}

	// Returns null when the caller's tenant matches the risk's tenant; otherwise 401 without a user context, 404 for another tenant.
	private ResponseEntity<Object> validateRiskTenantOrFail(Risk risk, String riskId, String op) {
		Object principal = null;
		
		if (SecurityContextHolder.getContext() != null && SecurityContextHolder.getContext().getAuthentication() != null) {
			principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		}
		if (!(principal instanceof SecureUser)) {
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Authentication required");
			return new ResponseEntity<>(err, UNAUTHORIZED);
		}
		
		SecureUser su = (SecureUser) principal;
		if (su.getUserContextDTO() == null || su.getUserContextDTO().getContextMap() == null) {
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Authentication required");
			return new ResponseEntity<>(err, UNAUTHORIZED);
		}
		Object tenantObj = su.getUserContextDTO().getContextMap().get("tenant");
		String callerTenant = (tenantObj != null) ? String.valueOf(tenantObj) : null;
		String riskTenant = risk.getTenant();
		if (!PropertyValidator.isValid(callerTenant) || !PropertyValidator.isValid(riskTenant) || !callerTenant.equals(riskTenant)) {
			LOGGER.warn("Cross-tenant risk {} PATCH blocked: caller={} risk.tenant={} riskId={}", op, callerTenant, riskTenant, riskId);
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Risk not found");
			return new ResponseEntity<>(err, NOT_FOUND);
		}
		
		return null;
	}

	@PatchMapping("/{riskId}/sequence")
	public @ResponseBody ResponseEntity<Object> patchRiskSequence(@PathVariable String riskId, @RequestBody @Valid PatchRiskSequenceRequest body) {

		Query loadQ = new Query(where("_id").is(riskId));
		loadQ.fields().include("tenant");
		Risk risk = mongoTemplate.findOne(loadQ, Risk.class);
		if (!PropertyValidator.isValid(risk)) {
			Map<String, Object> err = new HashMap<>();
			err.put("error", "Risk not found");
			return new ResponseEntity<>(err, NOT_FOUND);
		}
		ResponseEntity<Object> tenantViolation = validateRiskTenantOrFail(risk, riskId, "sequence");
		if (tenantViolation != null) return tenantViolation;

		double newSeq = body.getSequence();
		mongoTemplate.updateFirst(new Query(where("_id").is(riskId)),
				new Update().set("sequence", Double.valueOf(newSeq)), Risk.class);
		risk.setSequence(newSeq);
		return new ResponseEntity<>(risk, OK);
	}

    @RequestMapping(value = "/geitems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getItemsByBoardItem(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try {
            String boardIds = (String) payload.get("boardIds");
            List<SolutionBoard> solutionBoardList = null;
            Map solutionBoardMapById = new HashMap<>();
            Boolean isSolutionBoard = false;
            if (PropertyValidator.isValid(payload.get("solutionBoard"))) {
                isSolutionBoard = (Boolean) payload.get("solutionBoard");
            }
            List<String> boardIdsList = Arrays.asList(boardIds.split(","));

            ArrayList<ObjectId> ids = new ArrayList<ObjectId>();
            for (String sid : boardIdsList) {
                ids.add(new ObjectId(sid));
            }

            if (isSolutionBoard) {
                solutionBoardList = solutionBoardRepository.findEssentialInfoByIdIn(boardIdsList);
                if (PropertyValidator.isValid(solutionBoardList)) {
                    for (SolutionBoard sol : solutionBoardList) {
                        solutionBoardMapById.put(sol.getId(), sol);
                    }
                }
            }
            List<Session> sessions = sessionRepository.findSessionIdsByIdIn(ids);

            List<SessionBoard> sessionBoards = new ArrayList<>();
            List<ObjectId> sessionObjectId = sessions.stream()
                    .map(session -> new ObjectId(session.getId()))
                    .collect(Collectors.toList());
            List<ObjectId> activeSessionBoardIds = new ArrayList<>();
            for (Session session : sessions) {
                activeSessionBoardIds.add(new ObjectId(session.getActiveSessionBoard()));
            }
            List<SessionBoard> sessionBoardsUnfiltered = findBoardsByBoardIdsIn(activeSessionBoardIds);
            Collection<ItemJiraFieldMap> configFields = null;
            if (PropertyValidator.isValid(sessionBoardsUnfiltered)) {
                configFields = planService.getItemJiraFieldMap(sessionBoardsUnfiltered.get(0));
            }
            HashMap<String, SessionBoard> sessionBoardMapById = new HashMap<>();
            ArrayList<ObjectId> sessionBoardIds = new ArrayList<>();
            for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
                // Don't add closed session boards.
                if ((sessionBoard.getStatus() == null) || (sessionBoard.getStatus().equals("Open"))) {
                    sessionBoards.add(sessionBoard);
                    sessionBoardIds.add(new ObjectId(sessionBoard.getId()));
                    sessionBoardMapById.put(sessionBoard.getId(), sessionBoard);
                }
                Session session = new Session(sessionBoard.getSession().getId(), sessionBoard.getSession().getTitle());
                sessionBoard.setSession(session);
            }

            ArrayList<ItemVO> features = new ArrayList<ItemVO>();
            ArrayList<ItemVO> stories = new ArrayList<ItemVO>();
            ArrayList<ItemVO> epics = new ArrayList<ItemVO>();

            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            Query query = new Query();
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));

            if (PropertyValidator.isValid(payload.get("fetchTypes"))) {
                Map<String, Boolean> fetchTypes = (Map<String, Boolean>) payload.get("fetchTypes");
                Boolean fetchFeatures = fetchTypes.get("features");
                Boolean fetchUserStories = fetchTypes.get("userStories");
                Boolean fetchCapabilities = fetchTypes.get("capabilities");
                if (fetchCapabilities) {
                    query.addCriteria(Criteria.where("type").is("Epic"));
                } else if (!fetchFeatures) {
                    query.addCriteria(Criteria.where("type").ne("Feature"));
                } else if (!fetchUserStories) {
                    query.addCriteria(Criteria.where("type").ne("UserStory"));
                }
            }

            if (isSolutionBoard) {
                query.addCriteria(Criteria.where("solutionBoard.$id").in(ids));
            } else {
                query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
            }
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());
            List<DBObject> rawItems = dbCursorPrefix.toArray();

            ArrayList<Object> allStatuses = new ArrayList<>();
            HashMap<String, String> statusMapById = new HashMap<>();

            List<IssueType> issueTypes = issueTypeRepository.findAll();
            HashMap<String,IssueType> issueTypeMapById = new HashMap<>();
            issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));

            Set<DBRef> teamContainerRefs = findTeamContainerRefsFromRawItems(rawItems);
            List<String> tcIds = new ArrayList<>();
            for(DBRef containerRefs: teamContainerRefs) {
                tcIds.add(containerRefs.getId().toString());
            }
            List<TeamContainer> teamContainers = findTeamContainersByIdIn(tcIds);
            Map<String, TeamContainer> tcMapById = new HashMap<>();
            for(TeamContainer tc: teamContainers) {
                tcMapById.put(tc.getId(), tc);
            }

            for (DBObject rawitem : rawItems) {
                ItemVO item = createItemVOForReport(rawitem, sessionBoardMapById, statusMapById, allStatuses,
                        issueTypeMapById, tcMapById);

                if (item.getType().equals(Item.FEATURE)) {
                    features.add(item);
                } else if(item.getType().equals(Item.EPIC)) {
                    if(PropertyValidator.isValid(rawitem.get("solutionBoard"))) {
                        DBRef solRef = (DBRef) rawitem.get("solutionBoard");
                        String id = solRef.getId().toString();
                        SolutionBoardVO solBoardVo = new SolutionBoardVO((SolutionBoard) solutionBoardMapById.get(id));
                        item.setSolutionBoard(solBoardVo);
                    }
                    epics.add(item);
                } else {
                    stories.add(item);
                }
            }
            query = new Query();
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("_id").in(allStatuses));
            dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("status").find(query.getQueryObject());
            List<DBObject> _statusesRaw = dbCursorPrefix.toArray();

            ArrayList<Status> _statuses = new ArrayList<>();
            if (PropertyValidator.isValid(_statusesRaw)) {
                _statusesRaw.forEach(vo -> {
                    _statuses.add(new Status(vo));
                });
            }
            Map<String, Status> _statusesMap = new HashMap<>();
            if (PropertyValidator.isValid(_statuses)) {
                _statuses.forEach(item -> {
                    item.setWorkFlow(null);
                    item.setWorkFlowItemType(null);
                    _statusesMap.put(item.getId(), item);
                });
            }

            for (ItemVO item : stories) {
                if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(_statusesMap.get(item.getStatus().getId()))) {
                    item.setStatus(new StatusVO(_statusesMap.get(item.getStatus().getId())));
                }
                if(PropertyValidator.isValid(item.getTeamContainers())) {
                    List<TeamContainerVO> itTCs = new ArrayList<>();
                    for(TeamContainerVO itTC: item.getTeamContainers()) {
                        if(PropertyValidator.isValid(itTC) && PropertyValidator.isValid(tcMapById.get(itTC.getId()))) {
                            itTCs.add(new TeamContainerVO(tcMapById.get(itTC.getId())));
                        }
                    }
                    item.setTeamContainers(itTCs);
                }
                if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
                    Item itemCopy = new Item();
                    itemCopy.setType(item.getType());
                    itemCopy.setJiraId(item.getJiraId());
                    itemCopy.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
                    if (PropertyValidator.isValid(itemCopy.getJiraFieldTextByKey())) {
                        item.setJiraFieldTextByKey(itemCopy.getJiraFieldTextByKey());
                    }
                }
            }

            for (ItemVO item : features) {
                if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(_statusesMap.get(item.getStatus().getId()))) {
                    item.setStatus(new StatusVO(_statusesMap.get(item.getStatus().getId())));
                }
                if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
                    Item itemCopy = new Item();
                    itemCopy.setType(item.getType());
                    itemCopy.setJiraId(item.getJiraId());
                    itemCopy.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
                    if (PropertyValidator.isValid(itemCopy.getJiraFieldTextByKey())) {
                        item.setJiraFieldTextByKey(itemCopy.getJiraFieldTextByKey());
                    }
                }
            }

            for (ItemVO item : epics) {
                if (PropertyValidator.isValid(item.getStatus()) &&
                        PropertyValidator.isValid(_statusesMap.get(item.getStatus().getId()))) {
                    item.setStatus(new StatusVO(_statusesMap.get(item.getStatus().getId())));
                }
                if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
                    Item itemCopy = new Item();
                    itemCopy.setType(item.getType());
                    itemCopy.setJiraId(item.getJiraId());
                    itemCopy.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
                    if (PropertyValidator.isValid(itemCopy.getJiraFieldTextByKey())) {
                        item.setJiraFieldTextByKey(itemCopy.getJiraFieldTextByKey());
                    }
                }
            }

            responseJson.put("stories", stories);
            responseJson.put("features", features);
            responseJson.put("epics", epics);
            responseJson.put("sessionBoards", BusinessToVOUtils.convertSessionBoardsToSessionBoardVOs(sessionBoards));

        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/get-items-and-subitems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getItemsSubItemsByBoardItem(@RequestBody HashMap<String, Object> payload) {
        String boardIds = (String) payload.get("boardIds");
        List<String> boardIdsList = Arrays.asList(boardIds.split(","));

        ArrayList<ObjectId> ids = new ArrayList<ObjectId>();
        for (String sid : boardIdsList) {
            ids.add(new ObjectId(sid));
        }
        List<Session> sessions = sessionRepository.findByIdIn(ids);
        List<String> sessionsIds = sessions.stream().map(BaseEntity::getId).collect(Collectors.toList());

        List<SessionBoard> sessionBoards = new ArrayList<>();
        List<SessionBoard> sessionBoardsUnfiltered = sessionBoardRepository.findBySessionIn(sessions);
        HashMap<String, SessionBoard> sessionBoardMapById = new HashMap<>();
        ArrayList<ObjectId> sessionBoardIds = new ArrayList<ObjectId>();
        for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
            // Don't add closed session boards.
            if ((sessionBoard.getStatus() == null) || (sessionBoard.getStatus().equals("Open"))) {
                sessionBoards.add(sessionBoard);
                sessionBoardIds.add(new ObjectId(sessionBoard.getId()));
                sessionBoardMapById.put(sessionBoard.getId(), sessionBoard);
            }
        }

        ArrayList<Item> features = new ArrayList<Item>();
        ArrayList<Item> stories = new ArrayList<Item>();

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));

        if (PropertyValidator.isValid(payload.get("fetchTypes"))) {
            Map<String, Boolean> fetchTypes = (Map<String, Boolean>) payload.get("fetchTypes");
            Boolean fetchFeatures = fetchTypes.get("features");
            Boolean fetchUserStories = fetchTypes.get("userStories");
            if (!fetchFeatures) {
                query.addCriteria(Criteria.where("type").ne("Feature"));
            } else if (!fetchUserStories) {
                query.addCriteria(Criteria.where("type").ne("UserStory"));
            }
        }

        query.fields().include("_id");
        query.fields().include("parent");
        query.fields().include("title");
        query.fields().include("status");
        query.fields().include("jiraKey");
        query.fields().include("jiraId");
        query.fields().include("tfsId");
        query.fields().include("tfsURL");
        query.fields().include("sessionBoards");
        query.fields().include("type");

        query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
        DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());
        List<DBObject> rawItems = dbCursorPrefix.toArray();

        ArrayList<Object> allStatuses = new ArrayList<>();
        HashMap<String, String> statusMapById = new HashMap<>();

        List<IssueType> issueTypes = issueTypeRepository.findAll();
        HashMap<String,IssueType> issueTypeMapById = new HashMap<>();
        issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));

        for (DBObject rawitem : rawItems) {
            Item item = createItemForReport(rawitem, sessionBoardMapById, statusMapById, allStatuses, issueTypeMapById);
            if (item.getType().equals(Item.FEATURE)) {
                features.add(item);
            } else {
                stories.add(item);
            }
        }
        query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").in(allStatuses));
        dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("status").find(query.getQueryObject());
        List<DBObject> _statusesRaw = dbCursorPrefix.toArray();

        ArrayList<Status> _statuses = new ArrayList<>();
        if (PropertyValidator.isValid(_statusesRaw)) {
            _statusesRaw.forEach(vo -> {
                _statuses.add(new Status(vo));
            });
        }
        Map<String, Status> _statusesMap = new HashMap<>();
        if (PropertyValidator.isValid(_statuses)) {
            _statuses.forEach(item -> {
                item.setWorkFlow(null);
                item.setWorkFlowItemType(null);
                _statusesMap.put(item.getId(), item);
            });
        }

        for (Item item : stories) {
            item.setStatus(_statusesMap.get(item.getStatus().getId()));

        }

        for (Item item : features) {
            item.setStatus(_statusesMap.get(item.getStatus().getId()));
        }

        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        responseJson.put("stories", stories);
        responseJson.put("features", features);
        responseJson.put("sessionBoards", sessionBoards);

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    private ItemVO createItemVOForReport(DBObject vo,
                                       HashMap<String, SessionBoard> sessionBoardMapById,
                                       HashMap<String, String> statusMapById,
                                       ArrayList<Object> allStatuses,
                                       HashMap<String, IssueType> issueTypeMapById,
                                       Map<String, TeamContainer> teamContainerMapById) {
        List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");
        ItemSessionBoardVO sessionBoard = null;
        if (PropertyValidator.isValid(sessionBoardsRef)) {
            String id = sessionBoardsRef.get(0).getId().toString();
            sessionBoard = new ItemSessionBoardVO(sessionBoardMapById.get(id));
        }

        ItemVO parent = null;
        DBRef parentRef = (DBRef) vo.get("parent");
        if (PropertyValidator.isValid(parentRef)) {
            parent = new ItemVO(String.valueOf(parentRef.getId()));
        }

        StatusVO status = null;
        DBRef statusRef = (DBRef) vo.get("status");
        if (statusRef != null && statusRef.getId() != null) {
            status = new StatusVO();
            String statusId = String.valueOf(statusRef.getId());
            status.setId(statusId);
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

        ArrayList<TeamContainerVO> teamContainers = new ArrayList<>();
        if (PropertyValidator.isValid(vo.get("teamContainers"))) {
            List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
            for(DBRef tcRef: teamContainersRef) {
                TeamContainer tc = teamContainerMapById.get(tcRef.getId().toString());
                if(PropertyValidator.isValid(tc)) {
                    tc.setId(tcRef.getId().toString());
                    teamContainers.add(new TeamContainerVO(tc));
                }
            }
        }

        return new ItemVO(vo, sessionBoard, status, issueType, parent, teamContainers);
    }

    private Item createItemForReport(DBObject vo, HashMap<String, SessionBoard> sessionBoardMapById, HashMap<String, String> statusMapById, ArrayList<Object> allStatuses, HashMap<String, IssueType> issueTypeMapById) {
        List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");
        String id = sessionBoardsRef.get(0).getId().toString();
        SessionBoard sessionBoard = sessionBoardMapById.get(id);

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

        ArrayList<TeamContainer> teamContainers = new ArrayList<>();
        if (PropertyValidator.isValid(vo.get("teamContainers"))) {
            List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
            for(DBRef tcRef: teamContainersRef) {
                TeamContainer tc = new TeamContainer();
                tc.setId(tcRef.getId().toString());
                teamContainers.add(tc);
            }
        }

        return new Item(vo, sessionBoard, status, issueType, parent, null, null, teamContainers, null);
    }

	private void setFeatureStoryPoints(List<Item> items) throws RuntimeException {
		Map<String, List<Item>> childMap = findChildrenAgainstParentId(items);

		// Iterate through the 'items' collection
		for (Item item : items) {
			if (!PropertyValidator.isValid(item)) {
				continue;
			}

			// Differentiate between 'Features'
			if (item.getType().equals("Feature")) {
				Double storyPoints = 0.0;
				List<Item> childList = childMap.get(item.getId());
				if (PropertyValidator.isValid(childList)) {
					for (Item childItem : childList) {
						if (PropertyValidator.isValid(childItem)) {
							storyPoints += childItem.getStoryPoints();
						}
					}
				}
				item.setStoryPoints(storyPoints);
			}
		}
	}

	private Map<String, List<Item>> findChildrenAgainstParentId(List<Item> items) {
		Map<String, List<Item>> childMap = new HashMap<>();

		List<ObjectId> parentIds = new ArrayList<>();

		for (Item item : items) {
			if (!PropertyValidator.isValid(item)) {
				continue;
			}

			// Differentiate between 'Features'
			if (item.getType().equals("Feature")) {
				parentIds.add(new ObjectId(item.getId()));
			}
		}

		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject().append("parent.$id", new BasicDBObject("$in", parentIds))
						.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant())
						.append("archive", false));

		BasicDBObject groupStage = new BasicDBObject("$group",
				new BasicDBObject().append("_id", "$parent.$id").append("items", new BasicDBObject("$push", "$$ROOT")));

		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("parent.$id", "$_id").append("items",
						new BasicDBObject("$map", new BasicDBObject().append("input", "$items").append("as", "item")
								.append("in", new BasicDBObject().append("_id", "$$item._id").append("storyPoints",
										"$$item.storyPoints")))));

		List<DBObject> pipeline = Arrays.asList(matchStage, groupStage, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				List<Item> childList = new ArrayList<>();

				List<BasicDBObject> itemsList = (List<BasicDBObject>) object.get("items");

				for (BasicDBObject dbItem : itemsList) {
					try {
						Item item = new Item(DBUtils.getIdFromDBObject(dbItem));
						item.setStoryPoints(PropertyValidator.isValid(dbItem.get("storyPoints"))
								? dbItem.getDouble("storyPoints")
								: item.getStoryPoints());
						childList.add(item);
					} catch (Exception ex) {
						LOGGER.error("ERROR => item.setStoryPoints " + dbItem);
					}
				}
				childMap.put(DBUtils.getIdFromDBObject((BasicDBObject) object), childList);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return childMap;
	}

	@RequestMapping(value = "/search-items-board/{title}/{sessionBoardId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getItemsByTitleSearchAndSessionBoardId(@PathVariable String title,
			@PathVariable String sessionBoardId) {
		List<String> sessionBoardsIds = new ArrayList<String>();
		sessionBoardsIds.add(sessionBoardId);
		List<Item> items = itemRepository.findByTitleContainingIgnoreCaseAndSessionBoardsIdIn(title, sessionBoardsIds);
		List<Item> itemsSearchedByJiraKey = itemRepository.findByJiraKeyContainingIgnoreCaseAndSessionBoardsIdIn(title,
				sessionBoardsIds);
		for (Item item : itemsSearchedByJiraKey) {
			if (!items.contains(item)) {
				items.add(item);
			}
		}
		for (Item item : items) {
			String externalLink = getItemLink(item);
			item.setExternalReferenceURL(externalLink);
		}
		setFeatureStoryPoints(items);
		return new ResponseEntity<>(items, HttpStatus.OK);
	}

	@RequestMapping(value = "/is-board-linked/{riskRegisterId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> isBoardLinked(@PathVariable String riskRegisterId) {

		if (!PropertyValidator.isValid(riskRegisterId)) {
			return new ResponseEntity<>(false, HttpStatus.OK);
		}

		if (!ObjectId.isValid(riskRegisterId)) {
			return new ResponseEntity<>(false, HttpStatus.OK);
		}

		boolean status = false;
		try {
			status = customRepositoryImpl.isBoardLinked(new ObjectId(riskRegisterId));
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<>(status, HttpStatus.OK);

	}

	@RequestMapping(value = "/linked-board/{riskRegisterId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardLinked(@PathVariable String riskRegisterId) {

		List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegisterId);
		List<String> boardNames = sessions.stream().map(Session::getTitle).collect(Collectors.toList());
		return new ResponseEntity<>(boardNames, HttpStatus.OK);

	}

	@RequestMapping(value = "/get-teams-sprints/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getTeamsSprints(@PathVariable String sessionId) {

		Map<String, Object> response = new HashMap<>();
		Session session;
		try {
			session = customRepositoryImpl.findSessionById(sessionId);
			SessionBoard sessionBoard = sessionBoardRepository.findById(session.getActiveSessionBoard());
			if (PropertyValidator.isValid(sessionBoard)) {
				List<Team> teamList = sessionBoard.getTeams();
				List<Container> containerList = sessionBoard.getContainers();
				response.put("linkedSessionTeams", BusinessToVOUtils.convertTeamsToTeamVOs(teamList));
				response.put("linkedSessionSprints", BusinessToVOUtils.convertContainersToContainerVOs(containerList));
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return new ResponseEntity<>(response, HttpStatus.OK);

	}

	@RequestMapping(value = "/linked-boards/{riskRegisterId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardsLinkedToRiskRegister(@PathVariable String riskRegisterId) {

		List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(riskRegisterId);
		List<BoardVO> boardList = new LinkedList<BoardVO>();
		for (Session session : sessions) {
			BoardVO boardVO = new BoardVO();
			boardVO.setId(session.getId());
			boardVO.setName(session.getTitle());
			boardList.add(boardVO);
		}
		return new ResponseEntity<>(boardList, HttpStatus.OK);

	}

	@RequestMapping(value = "/workspaces", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getWorkspaces() {

		List<WorkSpaceVO> workspaces = new LinkedList<>();

		try {
			Query query = new Query();
			query.fields().include("_id");
			query.fields().include("title");
			List<WorkSpace> dbWorkSpaces = mongoTemplate.find(query, WorkSpace.class);

			dbWorkSpaces.forEach(workSpace -> {
				workspaces.add(WorkSpaceVO.fromWorkSpace(workSpace));
			});
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return new ResponseEntity<>(workspaces, HttpStatus.OK);

	}

	@RequestMapping(value = "/sessions/{workSpaceId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getWorkSpaceSessions(@PathVariable String workSpaceId,
			@RequestParam(required = false) Map<String, Object> params) {
		List<BoardVO> boardList = null;
		boolean allowLinkedSessions = false;

		if (PropertyValidator.isValid(params)) {
			allowLinkedSessions = Boolean.parseBoolean(params.getOrDefault("allowLinkedSessions", false).toString());
		}

		try {
			// Closed boards
			List<ObjectId> closedStateIds = findClosedStateIds();
			boardList = findAllSessionsByWorkSpace(workSpaceId, closedStateIds, allowLinkedSessions,
					UserContextUtil.getUserContext().getLoggedInUser().getTenant(), null);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<>(boardList, HttpStatus.OK);

	}

	@RequestMapping(value = "/sessions/{workSpaceId}/{almAccountId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getWorkSpaceSessionsWithAlmAccount(@PathVariable String workSpaceId, 
	                                                               @PathVariable String almAccountId,
	                                                               @RequestParam(required = false) Map<String, Object> params) {
	    try {
	        List<ObjectId> closedStateIds = findClosedStateIds();
	        boolean allowLinkedSessions = false;
	        
	        // Extract allowLinkedSessions parameter if present
	        if (params != null && params.containsKey("allowLinkedSessions")) {
	            allowLinkedSessions = Boolean.parseBoolean(params.get("allowLinkedSessions").toString());
	        }
	        
	        // Pass almAccountId to filter by alm account
	        List<BoardVO> boards = findAllSessionsByWorkSpace(
	            workSpaceId,
	            closedStateIds,
	            allowLinkedSessions,
	            UserContextUtil.getUserContext().getLoggedInUser().getTenant(),
	            almAccountId
	        );
	        
	        return new ResponseEntity<>(boards, HttpStatus.OK);
	    } catch (Exception ex) {
	        LOGGER.error(StringUtils.getTraceString(ex));
	        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
	    }
	}

	@RequestMapping(value = "/linked-boards", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardsLinked() {

		Map response = new HashMap<>();
		List<RiskRegister> riskRegisters = riskRegisterRepository.findAll();
	    Map<String, List<BoardVO>> map = new HashMap<>();
		List<SessionVO> sessionsAll = fetchWorkspaceSessions();
		List<SolutionBoard> solutionBoardAll = customRepositoryImpl.fetchSolutionBoardListWithIdTitle();
		List<WorkSpace> collectionsAll = customRepositoryImpl.fetchCollectionListWithIdTitle();
		List<String> linkedSolutionBoardIds = customRepositoryImpl.fetchSolutionBoardIdsWithLinkedRiskRegisters();
		collectionsAll.removeIf(obj -> obj.getType() == null);

			List<BoardVO> boardList = new LinkedList<BoardVO>();

			for (SessionVO session : sessionsAll) {
				BoardVO boardVO = new BoardVO();
				boardVO.setId(session.getId());
				boardVO.setName(session.getTitle());
				boardList.add(boardVO);
			}
			Collections.reverse(boardList);

			map.put("0", boardList);

			// Step 1: Collect all riskRegister IDs
			List<ObjectId> riskRegisterIds = riskRegisters.stream()
			        .map(riskRegister -> new ObjectId(riskRegister.getId()))
			        .collect(Collectors.toList());

			// Step 2: Fetch all linked sessions at once
			List<Session> allSessions = customRepositoryImpl.findSessionsByRiskRegisterIdIn(riskRegisterIds);
			
			// Step 3: Create a map to store linked boards for each riskRegister
			for (RiskRegister riskRegister : riskRegisters) {
				List<Session> sessions = allSessions.stream()
			            .filter(session -> riskRegister.getId().equals(session.getRiskRegister().getId()))
			            .collect(Collectors.toList());
			boardList = new LinkedList<BoardVO>();
			for (Session session : sessions) {
				BoardVO boardVO = new BoardVO();
				boardVO.setId(session.getId());
				boardVO.setName(session.getTitle());
				boardList.add(boardVO);
			}
			map.put(riskRegister.getId(), boardList);
		}

		Map linkedBoardsMap = riskRegisterService.getLinkedCollectionsAndSolutionBoards();

		response.put("collectionsMap", linkedBoardsMap.get("collections"));
		response.put("solutionMap", linkedBoardsMap.get("solution"));
		response.put("boards", map);
		response.put("solBoards", solutionBoardAll);
		response.put("orgs", collectionsAll);
		response.put("linkedSolutionBoardIds", linkedSolutionBoardIds);

		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-riskitems/{riskId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getLinkedItems(@PathVariable String riskId) {

		Risk risk = riskRepository.findOne(riskId);
		List<Session> sessions = sessionRepository.findByRiskRegisterId(risk.getRiskRegister().getId());

		List<SolutionBoard> solBoards = customRepositoryImpl
				.findSolutionBoardsByRiskRegisterId(risk.getRiskRegister().getId());
		setActiveBoardItems(risk, sessions, null, new HashMap<String, Item>(), solBoards);

		HashMap<String, String> activeBoardIds = new HashMap<String, String>();
		if (PropertyValidator.isValid(sessions)) {
			for (Session s : sessions) {
				activeBoardIds.put(s.getActiveSessionBoard(), s.getId());
			}
		}

		// Compute effort against feature
		setFeatureStoryPoints(risk.getLinkedItems());

		risk.setActiveBoardIds(activeBoardIds);

		return new ResponseEntity<>(new RiskVO(risk), HttpStatus.OK);

	}

	private void setRiskTfsItems(Risk risk, Collection<String> activeBoardIds, Collection<String> solutionBoardIds) {
		// do not add items with non_active sessionBoards

		// For duplicates check
		HashMap<String, String> existingLinkedItemMapById = new HashMap<>();

		if (PropertyValidator.isValid(risk.getLinkedItems())) {
			for (Item item : risk.getLinkedItems()) {
				existingLinkedItemMapById.put(item.getId(), item.getId());
			}
		}

		if (PropertyValidator.isValid(risk.getTfsAttributes())
				&& PropertyValidator.isValid(risk.getTfsAttributes().getTfsLinkedItems())) {
			List<Item> almLinkedItems = itemRepository.findByTfsIdInAndSessionBoardsIdIn(
					risk.getTfsAttributes().getTfsLinkedItems(), activeBoardIds);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(Boolean.TRUE);
						risk.getLinkedItems().add(item);
					}
				}
			}

			almLinkedItems = itemRepository.findByTfsIdInAndSolutionBoardIdIn(risk.getTfsAttributes().getTfsLinkedItems(),
					solutionBoardIds);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(Boolean.TRUE);
						risk.getLinkedItems().add(item);
					}
				}
			}
		}

		// Add Jira linked items
		if (PropertyValidator.isValid(risk.getJiraAttributes())
				&& PropertyValidator.isValid(risk.getJiraAttributes().getJiraLinkedItems())) {
			List<Item> almLinkedItems = itemRepository.findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(
					risk.getJiraAttributes().getJiraLinkedItems(), activeBoardIds, risk.getTenant(), false);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(Boolean.TRUE);
						risk.getLinkedItems().add(item);
					}
				}
			}

			almLinkedItems = itemRepository.findByJiraIdInAndSolutionBoardIdIn(
					risk.getJiraAttributes().getJiraLinkedItems(), solutionBoardIds);
			if (risk.getLinkedItems() == null) {
				risk.setLinkedItems(new ArrayList<>());
			}
			if (PropertyValidator.isValid(almLinkedItems)) {
				for (Item item : almLinkedItems) {
					if (!existingLinkedItemMapById.containsKey(item.getId())) {
						item.setIsAlmLinked(Boolean.TRUE);
						risk.getLinkedItems().add(item);
					}
				}
			}

		}
	}

	@RequestMapping(value = { "/update-riskItems/{requestId}" }, method = {RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> updateRiskItems(@PathVariable String requestId,@RequestBody Risk risk) {

		Risk savedRisk = riskRepository.findOne(risk.getId());
		
		if(risk.getLinkedItemsIds() == null){
			risk.setLinkedItemsIds(new ArrayList<>());
		}
		
		
		
		if(savedRisk.getLinkedItems() == null){
			savedRisk.setLinkedItemsIds(new ArrayList<>());
		}
		
		if(risk.getLinkedItemsIds() != null && savedRisk.getLinkedItemsIds() != null){
			final Risk finalRisk = savedRisk;
			List<String> itemsAdded = (List<String>) CollectionUtils.subtract(risk.getLinkedItemsIds(), savedRisk.getLinkedItemsIds());
			
			if(PropertyValidator.isValid(itemsAdded)){
				
				List<Item> items = itemRepository.findByIdIn(itemsAdded);
				
				new Thread(new Runnable() {
					
					public void run() {
						try {
							tfsRiskService.createLinksOnTFS(finalRisk, items, null);
							finalRisk.setErrorInAlmSync(false);
							finalRisk.setAlmErrorMessage(null);
							riskRepository.save(finalRisk);
							sendPushResonse(finalRisk,requestId,null);
						} catch(BradevanJiraException e) {
							LOGGER.error(StringUtils.getTraceString(e));
							finalRisk.setErrorInAlmSync(true);
							finalRisk.setAlmErrorMessage(e.getMessage());
							riskRepository.save(finalRisk);
							sendPushResonse(finalRisk,requestId,null);
						}catch(Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
							sendPushResonse(finalRisk,requestId,null);
						}
					}
				}).start();


				if (savedRisk.getJiraAttributes() != null && savedRisk.getJiraAttributes().getJiraId() != null) {
					for (Item item : items) {
						if (PropertyValidator.isValid(item.getJiraId())) {
							savedRisk.linkJiraId(item.getJiraId());
						}
					}
				}
			}
			
			List<String> itemsRemoved = (List<String>) CollectionUtils.subtract(savedRisk.getLinkedItemsIds(), risk.getLinkedItemsIds());
			if(risk.getUnLinkedId() != null){
				itemsRemoved.add(risk.getUnLinkedId().split("_")[0]);
			}
			if(PropertyValidator.isValid(itemsRemoved)){
				
				List<Item> items = itemRepository.findByIdIn(itemsRemoved);
				for (Item item : items) {
					if (PropertyValidator.isValid(savedRisk.getLinkedItemsById())) {
						if (savedRisk.getLinkedItemsById().containsKey(item.getId())) {
							savedRisk.getLinkedItemsById().remove(item.getId());
						}
						if (PropertyValidator.isValid(item.getJiraId())) {
							savedRisk.unLinkJiraId(item.getJiraId());
						}
					}
				}
				
				new Thread(new Runnable() {
					
					public void run() {
						try {
							Map<String, Object> result = tfsRiskService.removeLinksOnTFS(finalRisk, items, null);
							if(result.get("config") != null){
								removeRiskLinkInJira(finalRisk, items,(ConfigAndMapping) result.get("config"));
							}
							sendPushResonse(finalRisk,requestId,null);
						}catch(Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
							sendPushResonse(finalRisk,requestId,null);
						}
					}
				}).start();
				
			} 
			
		}
		
		savedRisk.setLinkedItemsIds(risk.getLinkedItemsIds());
		savedRisk = filterExternalItems(savedRisk, risk);
		
		return new ResponseEntity<Object>(savedRisk, HttpStatus.OK);
	}

	private void sendPushResonse(Risk freshItem, String requestId, HashMap<String, Object> metaMap) {
		try {
			Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();

			if (metaMap == null) {
				metaMap = new HashMap<>();
			}

			metaMap.put("event", "RiskCreateLink");

			JSONObject pushJson = new JSONObject();
			HashMap<String, Object> pushData = new HashMap<>();
			pushData.put("risk", freshItem);
			String itemStr = gsonExclusive.toJson(pushData);
			pushJson.put("data", itemStr);
			pushJson.put("tfs", true);
			String metaMapStr = gsonExclusive.toJson(metaMap);
			pushJson.put("metaMap", metaMapStr);
			PushSender.sendMsg(pushJson.toString());
			pushResponseRepository.save(new PushResponse(requestId,pushJson.toString(),true));

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@RequestMapping(value = { "/delete-lost-link/{riskId}/{itemId}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> deleteLostLinkedItem(@PathVariable String riskId, @PathVariable String itemId) {

		Risk risk = riskRepository.findOne(riskId);
		if (risk.getLinkedItemsById() != null) {
			risk.getLinkedItemsById().remove(itemId);
		}
		risk.getLinkedItemsIds().remove(itemId);
		risk = riskRepository.save(risk);
		return new ResponseEntity<Object>(itemId, HttpStatus.OK);
	}

	@RequestMapping(value = { "/update-riskExternalLinks" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> updateRiskExternalLinks(@RequestBody Risk risk) {

		Risk savedRisk = riskRepository.findOne(risk.getId());
		savedRisk.setExternalLinks(risk.getExternalLinks());
		Risk updatedRisk = riskRepository.save(savedRisk);

		return new ResponseEntity<Object>(updatedRisk, HttpStatus.OK);
	}

	@RequestMapping(value = { "/get-conversations/{riskId}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getConversations(@PathVariable String riskId) {

		List<Conversation> conversationList = conversationRepository.findAllByRiskId(riskId);
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		for (Conversation conversation : conversationList) {
			if (!contextUser.getUserName().equals(conversation.getUser().getUserName())) {
				conversation.setMine(false);
			}
		}
		return new ResponseEntity<Object>(conversationList, HttpStatus.OK);
	}

	// Drops [-...] mentions and renders [~...] mentions as highlighted bold text.
	private String replaceRegixComments(String original){
		
		original = original.replaceAll("\\[-(.*?)\\]", "");
		original = HtmlUtils.htmlEscape(original);
		Pattern p = Pattern.compile("\\[~(.*?)\\]");
		Matcher m = p.matcher(original);
		
		while (m.find()) { 
			original = m.replaceFirst("<b style=\"color: #a79b00\" >"+m.group(1)+"</b>");
			
			m = p.matcher(original);
		}
		return original;
	}

	@RequestMapping(value = { "/save-conversation" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveConversation(@RequestBody Conversation conversation) {
		String conversationId = conversation.getId();
		Conversation savedConversation = null;
		if (conversationId != null) {
			Conversation existing = conversationRepository.findOne(conversationId);
			if (existing != null) {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
				if (!existing.getUser().getId().equals(contextUser.getId())) {
					return new ResponseEntity<Object>(HttpStatus.BAD_REQUEST);
				}
				existing.setText(conversation.getText());
				existing.setEdit(true);
				existing.setUpdatedOn(new Date());
				savedConversation = conversationRepository.save(existing);
			} else {
				savedConversation = conversationRepository.save(conversation);
			}
		} else {
			savedConversation = conversationRepository.save(conversation);
		}

		if (conversationId == null) {
			Risk risk = riskRepository.findOne(savedConversation.getRisk().getId());
			risk.setConversationCount(risk.getConversationCount()+1);
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			
			Boolean watcherExists = false;
			for(Watcher watcher : risk.getWatcherList()){
				if(watcher.getUser() != null && watcher.getUser().getId().equals(savedConversation.getUser().getId())){
					watcherExists = true;
					break;
				}
			}
			
			if(watcherExists ==  false){
				Watcher watcher = new Watcher();
				watcher.setType("risk");
				watcher.setUser(savedConversation.getUser());
				Watcher savedWatcher = watcherRepository.save(watcher);
				risk.getWatcherList().add(savedWatcher);
			}
			
			boolean notifyWatchers = risk.getNotifyWatchers() == null ? false : risk.getNotifyWatchers();
				if ((conversationId == null) && notifyWatchers) {
				
				Map<String, List<String>> emailRecipientMap = new HashMap<>();
				List<Watcher> newWatchersList = new ArrayList<>();
				Notification notification = new Notification();
				notification.setNotificationActionType(Notification.NotificationActionType.COMMENT);
				notification.setType(Notification.ItemType.Risk);
				Pattern p = Pattern.compile("\\[-(.*?)\\-]");
				Matcher m = p.matcher(conversation.getText());
				while (m.find()) { 
					User user = userRepository.findByUserNameOrEmail(m.group(1),m.group(1));
					if (user == null) {
						continue;
					}
					Optional<Watcher> foundObject = risk.getWatcherList().stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && watcher.getUser().getId().equals(user.getId())).findFirst();
					if(!foundObject.isPresent()){
						Watcher newWatcher = new Watcher();
						newWatcher.setType("risk");
						newWatcher.setUser(user);
						newWatchersList.add(newWatcher);
					}
					addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(), emailRecipientMap);
				}
				
				newWatchersList = watcherRepository.save(newWatchersList);
				risk.getWatcherList().addAll(newWatchersList);
				Map<String, Object> riskContent = new HashMap<>();
				riskContent.put("riskRegisterName", risk.getRiskRegister().getRegisterName());
				riskContent.put("riskId", risk.getRiskRegister().getRegisterKey() + "-" + risk.getRiskNumber());
				riskContent.put("riskTitle", risk.getRiskTitle());
				riskContent.put("url", conversation.getAppUrl());
				riskContent.put("detailsHead", "Following comment added ");
				riskContent.put("details", "\""+ replaceRegixComments(conversation.getText())+"\"");
				notification.setGroupingSubject("Conversation has been added");
				notification.setRegisterKey(risk.getRiskRegister().getRegisterKey());
				notification.setEmailSubject("Conversation has been added");
				addEmailToNotification(risk.getCreatedBy(), notification, EnumEmailConfig.USER_REPORTER.getCode(),
						emailRecipientMap);
				if(risk.getResponsible() != null){
					addEmailToNotification(risk.getResponsible().getEmail(), notification, EnumEmailConfig.USER_RESPONSIBLE.getCode(),
							emailRecipientMap);
				}
				for (Watcher watcher : risk.getWatcherList()) {
					if (watcher.getUser() != null) {
						addEmailToNotification(watcher.getUser().getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(),
								emailRecipientMap);
					} else if (PropertyValidator.isValid(watcher.getGroup()) && PropertyValidator.isValid(watcher.getGroup().getUsers())) {
						List<User> users = userRepository.findByIdIn(watcher.getGroup().getUsers());
						for (User user : users) {
							addEmailToNotification(user.getEmail(), notification, EnumEmailConfig.USER_WATCHER.getCode(),
									emailRecipientMap);
						}
					}
				}

				List<String> emails = Lists.newArrayList(notification.getEmails());
				Map<String, List<String>> recipientMap = new HashMap<>();

				recipientMap.put(Notification.ItemType.Risk.name(), emails);
				notification.setRecipientList(recipientMap);
				notification.setContent(riskContent);
				notification.setTemplate("risk_notif_template");
				notification.setType(Notification.ItemType.Risk);
				notification.setRecipientList(emailRecipientMap);
				notificationRepository.save(notification);
			} 
			riskRepository.save(risk);
		}
		
		Conversation conversationFound =  conversationRepository.findOne(savedConversation.getId());

		return new ResponseEntity<Object>(conversationFound, HttpStatus.OK);
	}

	@RequestMapping(value = { "/delete-conversation/{conversationId}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> deleteConversation(@PathVariable String conversationId) {
		
		Conversation savedConversation = conversationRepository.findOne(conversationId);
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		if (!savedConversation.getUser().getId().equals(contextUser.getId())) {
			return new ResponseEntity<Object>(HttpStatus.BAD_REQUEST);
		}
		Risk risk = riskRepository.findOne(savedConversation.getRisk().getId());
		Integer conversationCount = risk.getConversationCount()-1;
		if(conversationCount < 0){
			conversationCount = 0;
		}
		risk.setConversationCount(conversationCount);
		riskRepository.save(risk);
		conversationRepository.delete(conversationId);
		return new ResponseEntity<Object>(conversationId, HttpStatus.OK);
	}

	@RequestMapping(value = { "/get-user-list" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getUserList() {

		List<User> userList = userRepository.findAll();
		return new ResponseEntity<Object>(userList, HttpStatus.OK);
	}

	@RequestMapping(value = { "/get-risk/{riskId}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getRisk(@PathVariable String riskId) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			HashMap<String,Object> sessionTeamMapById =new HashMap<>();
			HashMap<String,Object> sessionContainerMapById =new HashMap<>();
			Risk risk = riskRepository.findOne(riskId);
			List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(risk.getRiskRegister().getId());
			List<BoardTeam> boardTeams = risk.getBoardTeams();
			List<BoardSprints> boardSprints = risk.getBoardSprints();
			List<SolutionBoard> solBoards = customRepositoryImpl
					.findSolutionBoardsByRiskRegisterId(risk.getRiskRegister().getId());
			setActiveBoardItems(risk, sessions, null, new HashMap<>(), solBoards);

			ArrayList<String> activeSessionBoardsIds = new ArrayList<>();
			
			sessions.forEach(s -> activeSessionBoardsIds.add(s.getActiveSessionBoard()));
			Set<String> linkedSessionsIds = getSessionsLinkedToRisk(boardTeams, boardSprints);
			List<Session> linkedSessions = sessions.stream().filter(session -> linkedSessionsIds.contains(session.getId()))
							.collect(Collectors.toList());
			List<ObjectId> activeSessionBoards = linkedSessions.stream().map(session -> new ObjectId(session.getActiveSessionBoard())).collect(Collectors.toList());

			Map<String, SessionBoard> activeSessionBoardMap = findSessionBoardsByActiveSessionBoardsIn(activeSessionBoards, risk.getTenant());
			if (PropertyValidator.isValid(activeSessionBoardMap)) {
			linkedSessions.forEach(board -> {
				SessionBoard currentSessionBoard = activeSessionBoardMap.get(board.getActiveSessionBoard());
				if (PropertyValidator.isValid(currentSessionBoard)) {
					List<Team> teamList = currentSessionBoard.getTeams();
					List<Container> containerList = currentSessionBoard.getContainers();
					sessionTeamMapById.put(board.getId(), BusinessToVOUtils.convertTeamsToTeamVOs(teamList));
					sessionContainerMapById.put(board.getId(),
							BusinessToVOUtils.convertContainersToContainerVOs(containerList));
				}
			});
			}
			List<Conversation> conversationList = findAllConversationsByRiskId(riskId);
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			for (Conversation conversation : conversationList) {
				if (!contextUser.getUserName().equals(conversation.getUser().getUserName())) {
					conversation.setMine(false);
				}
			}
			for (Item item : risk.getLinkedItems()) {
				String externalLink = getItemLink(item);
				item.setExternalReferenceURL(externalLink);
			}
			setFeatureStoryPoints(risk.getLinkedItems());
			risk.setConversations(conversationList);
			response.put("risk", new RiskVO(risk));
			response.put("linkedBoardCount", sessions.size());
			response.put("linkedSessions", linkedSessionsIds);
			response.put("linkedBoards", BusinessToVOUtils.convertSessionsToSessionVOs(linkedSessions));
			response.put("linkedTeams", boardTeams);
			response.put("linkedContainers", boardSprints);
			response.put("linkedBoardContainers", sessionContainerMapById);
			response.put("linkedBoardTeams", sessionTeamMapById);
		} catch (Exception exception) {
			LOGGER.error(StringUtils.getTraceString(exception));
		}

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

    /**
     * @param boardTeams   -list of boardTeams.
     * @param boardSprints -list of boardSprints.
     * @return -returns linked sessions of any risk
     */
    private Set<String> getSessionsLinkedToRisk(List<BoardTeam> boardTeams, List<BoardSprints> boardSprints) {

        Set<String> linkedSessions = new HashSet<>();

        if (PropertyValidator.isValid(boardTeams))
            for (BoardTeam boardTeam : boardTeams)
                linkedSessions.add(boardTeam.getSessionId());

        if (PropertyValidator.isValid(boardSprints))
            for (BoardSprints boardSprint : boardSprints)
                linkedSessions.add(boardSprint.getSessionId());

        return linkedSessions;
    }

    /**
     * @param rrId- It is a risk register id.
     * @return - returns boards that are linked with current risk register.
     */
    @RequestMapping(value = "/get-linked-boards/{rrId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getLinkedBoards(@PathVariable String rrId) {
        HashMap<String, Object> response = new HashMap<String, Object>();

        List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(rrId);

        response.put("linkedBoards", BusinessToVOUtils.convertSessionsToSessionVOs(sessions));

        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * @param itemId- It is a Item Id used to find the risks linked to this item
     * @return- This function returns the risks linked to the item.
     */
    @RequestMapping(value = "/fetch-item-risks/{itemId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getItemRisks(@PathVariable String itemId) {
        List<Risk> riskList = new ArrayList<Risk>();

        List<Risk> savedRiskList = riskRepository.findAll();

        for (Risk risk : savedRiskList) {
            if (risk.getLinkedItemsIds() != null)
                for (String linkedItemId : risk.getLinkedItemsIds())
                    if (linkedItemId.equals(itemId))
                        riskList.add(risk);
        }

        return new ResponseEntity<Object>(riskList, HttpStatus.OK);

    }

    /**
     * @param parentId-It is a ObjectId of type String that is used to find a particular card.
     * @param type-       It is used to sort the if condition on the basis of type of the watcher.
     * @return- This function returns watchers which is unarchived
     */
    @RequestMapping(value = "/get-watchers/{type}/{parentId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getWatchersByRisk(@PathVariable String type, @PathVariable String parentId) {
        List<Watcher> watcherList = new ArrayList<Watcher>();
        if (type.equals("risk")) {

            Risk risk = riskRepository.findOne(parentId);

            for (Watcher watcher : risk.getWatcherList()) {

                if (PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getUserCompanies()))
                    watcherList.add(watcher);
                else if (watcher.getUser() == null && watcher.getGroup() != null && !watcher.getGroup().isArchive())
                    watcherList.add(watcher);
            }

            return new ResponseEntity<Object>(watcherList, HttpStatus.OK);
        } else if (type.equals("risk-register")) {

            RiskRegister riskRegister = riskRegisterRepository.findOne(parentId);

            for (Watcher watcher : riskRegister.getWatcherList()) {

                if (PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getUserCompanies()))
                    watcherList.add(watcher);
                else if (watcher.getUser() == null && watcher.getGroup() != null && !watcher.getGroup().isArchive())
                    watcherList.add(watcher);
            }

            return new ResponseEntity<Object>(watcherList, HttpStatus.OK);
        } else if (type.equals("link")) {

            ItemLink itemLink = customRepositoryImpl.getItemLink(parentId);

            List<Watcher> watchers = null;

            if (PropertyValidator.isValid(itemLink))
                watchers = itemLink.getWatcherList();
            else {
                ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findOne(parentId);
                watchers = itemJiraDependency.getWatcherList();
            }

            for (Watcher watcher : watchers) {
                if (watcher.getUser() != null && PropertyValidator.isValid(watcher.getUser().getUserCompanies()))
                    watcherList.add(watcher);
                else if (watcher.getUser() == null && watcher.getGroup() != null && !watcher.getGroup().isArchive())
                    watcherList.add(watcher);
            }

            return new ResponseEntity<Object>(watcherList, HttpStatus.OK);
        } else
            return new ResponseEntity<Object>(watcherList, HttpStatus.BAD_REQUEST);
    }

    private Boolean isLoggedInCompanyUser(User user) {
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();

        for (UserCompany userCompany : user.getUserCompanies())
            if (userCompany.getCompany().getId().equals(loggedinCompanyId))
                if (userCompany.getIsActive())
                    return true;

        return false;
    }

    /**
     * @param title-Its a title name which is case insensitive, which is used to search with the respect to title.
     * @return- This method returns watcher user list as well as watcher group list
     * according to the title which is case insensitive.
     */
    @RequestMapping(value = "/search-watchers/{title}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> getWatchersByTitleSearch(@PathVariable String title) {

        List<Watcher> watchers = new ArrayList<Watcher>();

        final List<User> users = userRepository.findByUserCompanies_Company_IdAndFullNameContainingIgnoreCase(UserContextUtil.getUserContext().getCurrentCompany().getId(), title);

        for (User user : users)
            if (isLoggedInCompanyUser(user)) {
                Watcher watcher = new Watcher();
                watcher.setUser(user);
                watchers.add(watcher);
            }

        List<Group> groups = groupRepository.findByTitleContainingIgnoreCase(title);

        for (Group group : groups) {
            Watcher watcher = new Watcher();
            watcher.setGroup(group);
            watchers.add(watcher);
        }

        return new ResponseEntity<Object>(watchers, HttpStatus.OK);
    }

    /**
     * @param parentId- it is the id of the risk, risk register or link the watcher belongs to
     * @param watcher   -this is a watcher object which contains sub objects for group and user that are saved in this method
     * @return - returns the watcher which is stored in data base.
     */
    @RequestMapping(value = "/save-watcher/{parentId}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> saveWatcher(@RequestBody Watcher watcher, @PathVariable String parentId) {

        Watcher savedWatcher = watcherRepository.save(watcher);

        if (watcher.getType().equals("risk")) {
            Risk risk = riskRepository.findOne(parentId);
            risk.getWatcherList().add(watcher);
            riskRepository.save(risk);
        } else if (watcher.getType().equals("risk-register")) {
            RiskRegister riskRegister = riskRegisterRepository.findOne(parentId);
            riskRegister.getWatcherList().add(watcher);
            riskRegisterRepository.save(riskRegister);
        } else if (watcher.getType().equals("link")) {
            ItemLink itemLink = customRepositoryImpl.getItemLink(parentId);

            if (PropertyValidator.isValid(itemLink)) {
                List<Watcher> watcherList = null;

                if (PropertyValidator.isValid(itemLink.getWatcherList()))
                    watcherList = new ArrayList<Watcher>(itemLink.getWatcherList());
                else
                    watcherList = new ArrayList<Watcher>();

                watcherList.add(savedWatcher);
                itemLink.setWatcherList(watcherList);
                itemLinkRepository.save(itemLink);
            } else {
                ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findOne(parentId);
                List<Watcher> watcherList = null;

                if (PropertyValidator.isValid(itemJiraDependency.getWatcherList()))
                    watcherList = new ArrayList<Watcher>(itemJiraDependency.getWatcherList());
                else
                    watcherList = new ArrayList<Watcher>();

                watcherList.add(savedWatcher);
                itemJiraDependency.setWatcherList(watcherList);
                itemJiraDependencyRepository.save(itemJiraDependency);
            }
        }

        return new ResponseEntity<Object>(savedWatcher, HttpStatus.OK);
    }

    /**
     * @param parentId-it is a object id  which is used to find the particular object of type(risk, risk register, link or dependency)
     * @param watcher-            -this is a class object contains objects related to user and group.
     * @return - this function returns the watcher that is deleted.
     */
    @RequestMapping(value = "/delete-watcher/{parentId}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> deleteWatcher(@RequestBody Watcher watcher, @PathVariable String parentId) {

        watcherRepository.delete(watcher.getId());

        if (watcher.getType().equals("risk")) {
            Risk risk = riskRepository.findOne(parentId);
            risk.getWatcherList().remove(watcher);
            riskRepository.save(risk);
        } else if (watcher.getType().equals("risk-register")) {
            RiskRegister riskRegister = riskRegisterRepository.findOne(parentId);
            riskRegister.getWatcherList().remove(watcher);
            riskRegisterRepository.save(riskRegister);
        } else if (watcher.getType().equals("link")) {
            ItemLink itemLink = customRepositoryImpl.getItemLink(parentId);

            if (PropertyValidator.isValid(itemLink)) {
                itemLink.getWatcherList().remove(watcher);
                itemLinkRepository.save(itemLink);
            } else {
                ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findOne(parentId);
                itemJiraDependency.getWatcherList().remove(watcher);
                itemJiraDependencyRepository.save(itemJiraDependency);
            }
        }

        return new ResponseEntity<Object>(watcher, HttpStatus.OK);
    }

    /**
     * @param sessionId-                             it is a session id
     * @param riskRegisterId-                  it is a riskregister id
     * @param viewtype-this                             is used to check the view to which risk register needs to be get linked
     * @return - this method is used to link a risks with boards(SessionBoard OR SolutionBoard)
     */
    @RequestMapping(value = "/link-riskregister/{sessionId}/{riskRegisterId}/{viewtype}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> linkRiskRegister(@PathVariable String sessionId, @PathVariable String riskRegisterId, @PathVariable String viewtype) {
        RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
        Session session = null;
        SolutionBoard solutionBoard = null;
        if (viewtype.equalsIgnoreCase("sessionBoard")) {
            session = sessionRepository.findOne(sessionId);
            if (session.getRiskRegister() != null && !session.getRiskRegister().getId().equals(riskRegisterId))
                return new ResponseEntity<Object>(null, HttpStatus.OK);
            else {
                session.setRiskRegister(riskRegister);
                sessionRepository.save(session);
            }
        } else if (viewtype.equalsIgnoreCase("solutionBoard")) {
            solutionBoard = solutionBoardRepository.findOne(sessionId);
            if (solutionBoard.getRiskRegisters() != null)
                return new ResponseEntity<Object>(null, HttpStatus.OK);
            else {
                solutionBoard.setRiskRegisters(new ArrayList<RiskRegister>());
                solutionBoard.getRiskRegisters().add(riskRegister);
                solutionBoardRepository.save(solutionBoard);
            }
        }

        List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegisterId);

        Map<String, Object> map = processRiskDetails(riskRegister, riskList, null, sessionId);

        map.put("riskregister", riskRegister);
        List<Status> statuses = null;
        statuses = statusRepository.findByWorkFlow(riskRegister.getWorkflow());

        List<Status> sortedStatuses = new ArrayList<Status>();

        HashMap<String, Object> sessionTeamMapById = new HashMap<String, Object>();

        HashMap<String, Object> sessionContainerMapById = new HashMap<String, Object>();

        Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();

        String[] sortedStatusIds = riskRegister.getWorkflow().getStatusSequence().split(",");

        for (Status status : statuses)
            sortedStatusesMap.put(status.getId(), status);

        for (String statusId : sortedStatusIds)
            sortedStatuses.add(sortedStatusesMap.get(statusId));

        map.put("statuses", sortedStatuses);

        map.put("risks", riskList);

        if (viewtype.equalsIgnoreCase("sessionBoard")) {
            SessionBoard currentSessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
            List<Team> teamList = currentSessionBoard.getTeams();
            List<Container> containerList = currentSessionBoard.getContainers();
            sessionTeamMapById.put(session.getId(), teamList);
            sessionContainerMapById.put(session.getId(), containerList);
            map.put("session", session);
            map.put("sessionTeams", sessionTeamMapById);
            map.put("sessionContainers", sessionContainerMapById);
        } else
            map.put("solutionBoard", solutionBoard);

        return new ResponseEntity<Object>(map, HttpStatus.OK);
    }

    private boolean checkIfBoardExist(List<BoardVO> boardList, String boardId) {
        for (BoardVO boardVO : boardList)
            if (boardVO.getId().equals(boardId))
                return true;
        return false;
    }

    @RequestMapping(value = "/unlink-board/{riskRegisterId}/{sessionId}/{viewType}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> updateBoardLinking(@PathVariable String riskRegisterId, @PathVariable String sessionId, @PathVariable String viewType) {

        boolean success = false;

        try {
            if (viewType.equalsIgnoreCase("piBoards")) {
                Session linkedSession = sessionRepository.findByIdAndRiskRegisterId(sessionId, riskRegisterId);
                if (PropertyValidator.isValid(linkedSession) && linkedSession.getRiskRegister() != null && riskRegisterId.equals(linkedSession.getRiskRegister().getId())) {
                    unlinkRiskRegisterAndAssociations(linkedSession.getId());
                    success = true;
                }
            } else if (viewType.equalsIgnoreCase("solBoards")) {
                unlinkRiskRegisterWithSolutionBoard(sessionId);
                success = true;
            } else if (viewType.equalsIgnoreCase("collections")) {
                unlinkRiskRegisterWithCollection(sessionId, riskRegisterId);
                success = true;
            }
        }catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        return new ResponseEntity<Object>(success, HttpStatus.OK);
    }

    @RequestMapping(value = "/link-board/{riskRegisterId}/{workSpaceId}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> updateBoardLinking1(@PathVariable String riskRegisterId, @PathVariable String workSpaceId, @RequestBody List<BoardVO> boardList) {
        List<BoardVO> updatedBoardList = new LinkedList<>();
        if (!PropertyValidator.isValid(boardList)) {
            return new ResponseEntity<Object>(updatedBoardList, HttpStatus.OK);
        }
        try {
            RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
            List<ObjectId> sessionIds = boardList.stream().map(boardVO -> new ObjectId(boardVO.getId())).collect(Collectors.toList());

            List<Session> sessionsToLinkRiskRegister = validateSessionsToLinkWithRiskRegister(sessionIds, workSpaceId);

            if (PropertyValidator.isValid(sessionsToLinkRiskRegister)) {
                List<ObjectId> sessionIdsToUpdate = sessionsToLinkRiskRegister.stream().map(session -> new ObjectId(session.getId())).collect(Collectors.toList());
                customRepositoryImpl.updateRiskRegisterForSessions(sessionIdsToUpdate, riskRegister);
                for (Session session : sessionsToLinkRiskRegister) {
                    BoardVO board = new BoardVO();
                    board.setId(session.getId());
                    board.setName(session.getTitle());
                    updatedBoardList.add(board);
                }
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        return new ResponseEntity<Object>(updatedBoardList, HttpStatus.OK);

    }

    @RequestMapping(value = "/link-board2", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> updateBoardLinking2(@RequestBody Map param) {

        Map response = new HashMap();

        try {
            riskRegisterService.linkGlobalRegister(param);
            response.put("success", true);
        } catch (Exception ex) {
            response.put("success", false);
            LOGGER.error(StringUtils.getTraceString(ex));
        }

        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    /**
     * Finds the sessions of the workspace that are not yet linked to a risk register.
     *
     * @param sessionsIds
     * @param workSpaceId
     * @return List of Session Objects
     */
    private List<Session> validateSessionsToLinkWithRiskRegister(List<ObjectId> sessionsIds, String workSpaceId) {

        if (PropertyValidator.isValid(workSpaceId) && PropertyValidator.isValid(sessionsIds)) {
            Query query = new Query();
            query.addCriteria(Criteria.where("_id").in(sessionsIds).and("workSpace.$id").is(new ObjectId(workSpaceId)).and("riskRegister").exists(false));
            query.fields().include("_id");
            query.fields().include("title");
            return mongoTemplate.find(query, Session.class);
        }
        return null;

    }

    // Returns the item ids that do not belong to the given board items
    private List<String> removeBoardItems(List<String> itemList, List<Item> boardItems) {
        List<String> finalItemList = new ArrayList<String>();

        Boolean isBoardItem = null;

        for (String itemId : itemList) {
            isBoardItem = false;
            for (Item item : boardItems) {
                if (itemId.equals(item.getId())) {
                    isBoardItem = true;
                    break;
                }
            }
            if (!isBoardItem)
                finalItemList.add(itemId);
        }

        return finalItemList;
    }

    /**
     * @param sessionId-                             it is a session id
     * @param riskRegisterId
     * @param viewtype-this                             is used to check the view to which risk register needs to be get unlinked
     * @return - this method is used to unlink a risks with boards(SessionBoard OR SolutionBoard) or collection
     */
    @RequestMapping(value = "/unlink-riskregister/{sessionId}/{viewtype}/{riskRegisterId}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Object> unlinkRiskRegister(@PathVariable String sessionId, @PathVariable String viewtype, @PathVariable String riskRegisterId) {
        try {
            if (PropertyValidator.isValid(viewtype) && viewtype.equalsIgnoreCase("solutionBoard")) {
                unlinkRiskRegisterWithSolutionBoard(sessionId);
            } else if (PropertyValidator.isValid(viewtype) && viewtype.equalsIgnoreCase("org-view")) {
                unlinkRiskRegisterWithCollection(sessionId, riskRegisterId);
            } else
                unlinkRiskRegisterAndAssociations(sessionId);
            return new ResponseEntity<Object>(sessionId, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error("Error unlinking risk register: " + StringUtils.getTraceString(ex));
            return new ResponseEntity<Object>("Error occurred while unlinking risk register",
                    HttpStatus.BAD_GATEWAY);
        }
    }

    private void unlinkRiskRegisterAndAssociations(String sessionId) {
        final Session session = sessionRepository.findOne(sessionId);
        final RiskRegister riskRegister = session.getRiskRegister();

        if(riskRegister != null) {
            Map<String, Item> itemsMap = new HashMap<String, Item>();

            final List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());
            final List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);
            final List<Item> boardItems = itemRepository.findBySessionBoardsIn(sessionBoards);

            for(int i=0;i<boardItems.size();i++){
                itemsMap.put(boardItems.get(i).getId(), boardItems.get(i));
            }

            for(Risk risk : riskList){
                if( risk.getLinkedItemsById() != null ) {
                    Set<String> ids = risk.getLinkedItemsById().keySet();
                    Map<String, Object> map = new HashMap<String, Object>();
                    for(String id : ids) {
                        Map<String, Object> item = (Map<String, Object>) risk.getLinkedItemsById().get(id);
                        if(sessionId.equals(item.get("session_id"))) {
                            // remove item in-case if belongs to session
                            itemsMap.put(id, new Item());
                        } else {
                            map.put(id, item);
                        }
                    }

                    // reset remaining item map
                    risk.setLinkedItemsById(map);
                }

                if( risk.getLinkedItemsIds() != null ){
                    List<String> finalItemList = new ArrayList<String>();
                    for(String itemId:risk.getLinkedItemsIds()){
                        if(!itemsMap.containsKey(itemId)){
                            finalItemList.add(itemId);
                        }
                    }
                    risk.setLinkedItemsIds(finalItemList);
                }
                if( risk.getBoardTeams() != null ) {
                    ArrayList<BoardTeam> updateBoardTeam = new ArrayList<BoardTeam>();
                    for(BoardTeam boardTeam : risk.getBoardTeams()){
                        if(!boardTeam.getSessionId().equalsIgnoreCase(sessionId)){
                        	updateBoardTeam.add(boardTeam);
                        }
                    }
                    risk.setBoardTeams(updateBoardTeam);
                }
                if( risk.getBoardSprints() != null ) {
                    ArrayList<BoardSprints> updateBoardSprint = new ArrayList<>();
                    for(BoardSprints boardSprint : risk.getBoardSprints()){
                        if(!boardSprint.getSessionId().equalsIgnoreCase(sessionId)){
                        	updateBoardSprint.add(boardSprint);
                        }
                    }
                    risk.setBoardSprints(updateBoardSprint);
                }
                if( risk.getLinkedPiBoards() != null ) {
                    ArrayList<Map> updatedLinkedPiBoards = new ArrayList<Map>();
                    for(Map piBoard : risk.getLinkedPiBoards()){
                        String boardId = (String)piBoard.get("id");
                        if(!boardId.equalsIgnoreCase(sessionId)) {
                        	updatedLinkedPiBoards.add(piBoard);
                        }
                    }
                    risk.setLinkedPiBoards(updatedLinkedPiBoards);
                }
                riskRepository.save(risk);
            }
        }

        session.setRiskRegister(null);
        sessionRepository.save(session);
    }

    private void unlinkRiskRegisterWithSolutionBoard(String solutionBoardId) {
        try {
        	SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
            if(PropertyValidator.isValid(solutionBoard)) {
                RiskRegister riskRegister = solutionBoard.getRiskRegisters().get(0);
                if(PropertyValidator.isValid(riskRegister)) {
                    Map<String, Item> itemsMap = new HashMap<String, Item>();
                    List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());
                    if(PropertyValidator.isValid(riskList)){
                        List<Item> boardItems = itemRepository.findBySolutionBoard(solutionBoard);
                        for(int i=0;i<boardItems.size();i++){
                            itemsMap.put(boardItems.get(i).getId(), boardItems.get(i));
                        }
                        ArrayList<Risk> updatedRisks = new ArrayList<>();
                        for(Risk risk : riskList){
                            if( risk.getLinkedItemsById() != null ) {
                                Set<String> ids = risk.getLinkedItemsById().keySet();
                                Map<String, Object> map = new HashMap<String, Object>();
                                for(String id : ids) {
                                    Map<String, Object> item = (Map<String, Object>) risk.getLinkedItemsById().get(id);
                                    if(solutionBoardId.equals(item.get("solution_id"))) {
                                        // remove item in-case if belongs to solution board
                                        itemsMap.put(id, new Item());
                                    } else {
                                        map.put(id, item);
                                    }
                                }
                                // reset remaining item map
                                risk.setLinkedItemsById(map);
                            }

                            if( risk.getLinkedItemsIds() != null ){
                                List<String> finalItemList = new ArrayList<String>();
                                for(String itemId:risk.getLinkedItemsIds()){
                                    if(!itemsMap.containsKey(itemId)){
                                        finalItemList.add(itemId);
                                    }
                                }
                                risk.setLinkedItemsIds(finalItemList);
                            }
                            if( risk.getLinkedSolutionBoards() != null) {
                                ArrayList<Map> updatedLinkedSolutionBoards = new ArrayList<Map>();
                                for(Map solBoard : risk.getLinkedSolutionBoards()){
                                    String boardId = (String)solBoard.get("id");
                                    if(!boardId.equalsIgnoreCase(solutionBoardId)) {
                                    	updatedLinkedSolutionBoards.add(solBoard);
                                    }
                                }
                                risk.setLinkedSolutionBoards(updatedLinkedSolutionBoards);
                            }
                            updatedRisks.add(risk);
                        }
                        if(PropertyValidator.isValid(updatedRisks)) {
                            riskRepository.save(updatedRisks);
                        }
                    }
                }
                solutionBoard.setRiskRegisters(null);
                solutionBoardRepository.save(solutionBoard);
            }
        } catch (Exception ex) {
            LOGGER.error("Error unlinking risk register with solution board: "+StringUtils.getTraceString(ex));
        }
    }

    private void unlinkRiskRegisterWithCollection(String workSpaceId, String riskRegisterId) {
        try {
        	WorkSpace workSpace = workSpaceRepository.findByIdOrKey(workSpaceId, workSpaceId);
            if(PropertyValidator.isValid(workSpace)) {
                RiskRegister riskRegister = workSpace.getRiskRegisters().stream()
                        .filter(r -> r.getId().equalsIgnoreCase(riskRegisterId))
                        .findFirst()
                        .orElse(null);
                if(PropertyValidator.isValid(riskRegister)) {
                    ArrayList<Risk> updatedRisks = new ArrayList<>();
                    List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());
                    for(Risk risk : riskList) {
                        if(risk.getLinkedOrgCollections() != null) {
                            ArrayList<Map> updatedLinkedCollections = new ArrayList<Map>();
                            for(Map col : risk.getLinkedOrgCollections()) {
                                String boardId = (String)col.get("id");                                    
                                if(!boardId.equalsIgnoreCase(workSpaceId)) {
                                	updatedLinkedCollections.add(col);
                                }
                            }
                            risk.setLinkedOrgCollections(updatedLinkedCollections);
                            updatedRisks.add(risk);
                        }
                    }
                    if(PropertyValidator.isValid(updatedRisks)) {
                        riskRepository.save(updatedRisks);
                    }
                }
                workSpace.getRiskRegisters().remove(riskRegister);
                workSpaceRepository.save(workSpace);
            }
        } catch (Exception ex) {
            LOGGER.error("Error unlinking risk register with Collection: "+StringUtils.getTraceString(ex));
        }
    }

	@RequestMapping(value = "/fetch-sessions", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> fetchSessions() {
		List<SessionVO> piBoards = fetchWorkspaceSessions();
		return new ResponseEntity<Object>(piBoards, HttpStatus.OK);
	}

    private List<SessionVO> fetchWorkspaceSessions(){
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User)secureUser.getUserContextDTO().getContextMap().get("user");
        List<SessionVO> piBoards = new LinkedList<SessionVO>();
        Set<WorkSpace> workSpaces = new HashSet<WorkSpace>();
        if ( PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
            workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
            LOGGER.debug("Workspaces  fetched :: " + workSpaces.size());
        } else {
            List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<WorkSpaceAccessRole>();
            workSpaceAccessRoles = customRepositoryImpl.findWorkspaceAccessRoles(user);
            for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
                if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
                    workSpaces.add(workSpaceAccessRole.getWorkSpace());
                }
            }
        }

        if (PropertyValidator.isValid(workSpaces)) {
            List<Session> allSessions = sessionRepository.findByWorkSpaceInOrderByTitleAsc(new ArrayList<WorkSpace>(workSpaces));
            allSessions.forEach(session -> piBoards.add(new SessionVO(session)));
        }
        return piBoards;
    }

    @RequestMapping(value = "/get-risk-workflows", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getRiskWorkflows(){
        List<WorkFlow> workFlows = workFlowRepository.findAllByWorkflowType("Risk");
        List<Status> statuses = null;
        for(WorkFlow workFlow: workFlows) {
            statuses = statusRepository.findByWorkFlow(workFlow);
            // Order the statuses by the workflow's status sequence
            List<Status> sortedStatuses = new ArrayList<Status>();
            Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();
            String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
            for(Status status:statuses){
                sortedStatusesMap.put(status.getId(), status);
            }
            for(String statusId: sortedStatusIds){
                sortedStatuses.add(sortedStatusesMap.get(statusId));
            }
            workFlow.setStatuses(sortedStatuses);
        }
        return new ResponseEntity<Object>(workFlows, HttpStatus.OK);
    }

    @RequestMapping(value = "/get-risk-matrices", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getRiskMatrices(){
        List<RiskMatrix> riskMatrices = riskMatrixRepository.findAll();
        if(riskMatrices.size() == 0) {
            // Let's first create matrices
            createRiskMatrix();
            riskMatrices = riskMatrixRepository.findAll();
        }
        return new ResponseEntity<Object>(riskMatrices, HttpStatus.OK);
    }

    private void createWorkFlow() {

        WorkFlow workFlow = new WorkFlow();
        workFlow.setWorkflowType(WorkFlow.WorkFlowType.Risk.toString());
        workFlow.setTitle("Risk WorkFlow");
        WorkFlow savedWorkFlow =  workFlowRepository.save(workFlow);

        // Add few statuses
        Status status1 = new Status();
        status1.setCategory("ToDo");
        status1.setTitle("Open");
        status1.setWorkFlow(workFlow);
        statusRepository.save(status1);

        Status status2 = new Status();
        status2.setCategory("InProgress");
        status2.setTitle("Owned");
        status2.setWorkFlow(workFlow);
        statusRepository.save(status2);

        Status status3 = new Status();
        status3.setCategory("Done");
        status3.setTitle("Accepted");
        status3.setWorkFlow(workFlow);
        statusRepository.save(status3);

        Status status4 = new Status();
        status4.setCategory("Done");
        status4.setTitle("Mitigated");
        status4.setWorkFlow(workFlow);
        statusRepository.save(status4);

        Status status5 = new Status();
        status5.setCategory("Done");
        status5.setTitle("Resolved");
        status5.setWorkFlow(workFlow);
        statusRepository.save(status5);

        String sequence = status1.getId()+","+status2.getId()+","+status3.getId()+","+status4.getId()+","+status5.getId();
        workFlow.setStatusSequence(sequence);
        workFlowRepository.save(workFlow);

    }

    private void createRiskMatrix() {
        String low = "#09c199";
        String med = "#f39c12";
        String high = "#f85359";
        String vhigh = "#c0392b";
        String blue = "";

        RiskMatrix riskMatrix = new RiskMatrix();

        // Matrix 1
        riskMatrix.setTitle("Risk Matrix 1");

        RiskMatrixCoordinate rm1 = new RiskMatrixCoordinate();
        rm1.setTitle("Low");
        rm1.setValue(1);
        RiskMatrixCoordinate rm2 = new RiskMatrixCoordinate();
        rm2.setTitle("Medium");
        rm2.setValue(2);
        RiskMatrixCoordinate rm3 = new RiskMatrixCoordinate();
        rm3.setTitle("High");
        rm3.setValue(3);

        riskMatrix.getProbabilities().add(rm1);
        riskMatrix.getProbabilities().add(rm2);
        riskMatrix.getProbabilities().add(rm3);
        riskMatrix.getImpacts().add(rm1);
        riskMatrix.getImpacts().add(rm2);
        riskMatrix.getImpacts().add(rm3);

        RiskLevel rl1 = new RiskLevel();
        rl1.setTitle("High");
        rl1.setColor(high);
        rl1.setLowerLimit(9);
        RiskLevel rl2 = new RiskLevel();
        rl2.setTitle("Medium");
        rl2.setColor(med);
        rl2.setLowerLimit(4);
        RiskLevel rl3 = new RiskLevel();
        rl3.setTitle("Low");
        rl3.setColor(low);
        rl3.setLowerLimit(0);

        riskMatrix.getRiskLevelList().add(rl1);
        riskMatrix.getRiskLevelList().add(rl2);
        riskMatrix.getRiskLevelList().add(rl3);

        riskMatrixRepository.save(riskMatrix);

        //Matrix 2
        riskMatrix = new RiskMatrix();
        riskMatrix.setTitle("Risk Matrix 2");

        rm1 = new RiskMatrixCoordinate();
        rm1.setTitle("Very Low");
        rm1.setValue(1);
        rm2 = new RiskMatrixCoordinate();
        rm2.setTitle("Low");
        rm2.setValue(2);
        rm3 = new RiskMatrixCoordinate();
        rm3.setTitle("Medium");
        rm3.setValue(3);
        RiskMatrixCoordinate rm4 = new RiskMatrixCoordinate();
        rm4.setTitle("High");
        rm4.setValue(4);
        RiskMatrixCoordinate rm5 = new RiskMatrixCoordinate();
        rm5.setTitle("Very High");
        rm5.setValue(5);

        riskMatrix.getProbabilities().add(rm1);
        riskMatrix.getProbabilities().add(rm2);
        riskMatrix.getProbabilities().add(rm3);
        riskMatrix.getProbabilities().add(rm4);
        riskMatrix.getProbabilities().add(rm5);
        riskMatrix.getImpacts().add(rm1);
        riskMatrix.getImpacts().add(rm2);
        riskMatrix.getImpacts().add(rm3);
        riskMatrix.getImpacts().add(rm4);
        riskMatrix.getImpacts().add(rm5);

        rl1 = new RiskLevel();
        rl1.setTitle("Severe");
        rl1.setColor(vhigh);
        rl1.setLowerLimit(16);
        rl2 = new RiskLevel();
        rl2.setTitle("High");
        rl2.setColor(high);
        rl2.setLowerLimit(12);
        rl3 = new RiskLevel();
        rl3.setTitle("Medium");
        rl3.setColor(med);
        rl3.setLowerLimit(8);
        RiskLevel rl4 = new RiskLevel();
        rl4.setTitle("Low");
        rl4.setColor(low);
        rl4.setLowerLimit(0);

        riskMatrix.getRiskLevelList().add(rl1);
        riskMatrix.getRiskLevelList().add(rl2);
        riskMatrix.getRiskLevelList().add(rl3);
        riskMatrix.getRiskLevelList().add(rl4);

        riskMatrixRepository.save(riskMatrix);
    }

    @RequestMapping(value = "/status-graph-data/{riskRegisterId}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> statusGraphData(@PathVariable String riskRegisterId,
                                                                @RequestBody HashMap<String, Object> payload) {
        List<List<String>> listOfLists = new ArrayList<List<String>>();
        try {
            RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
            List<Status> statuses = null;
            if ( PropertyValidator.isValid(riskRegister.getConfigId()) ) {
            	ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());
                if ( PropertyValidator.isValid(config) ) {
                    String workItemType = config.getRiskItemTypeName();
                    AlmAccount almAccount = config.getAlmAccount();
                    new HashMap<String, String>();

                    List<Status> _statuses = statusRepository.findByTfsProjectIdAndAlmIdAndItemType(
                            config.getTfsProjectTfsId(), almAccount.getId(), workItemType);
                    statuses = _statuses;
                }
            }

            if (statuses == null) {
                statuses = statusRepository.findByWorkFlow(riskRegister.getWorkflow());
            }

            // iterate over status and create map object
            for(Status status: statuses) {
                Integer riskCount = 0;
                if ( PropertyValidator.isValid(payload.get("ids")) ) {
                    List<String> ids = (List<String>)payload.get("ids");
                    riskCount = customRepositoryImpl.countByStatusIdAndRegister(ids,
                                    status.getId(),riskRegister.getId());
                } else {
                    riskCount = riskRepository.countByStatusIdAndRiskRegisterId(status.getId(), riskRegisterId)
                            .intValue();
                }
                if (riskCount > 0) {
                    List listItem = new ArrayList<>();
                    listItem.add(status.getTitle());
                    listItem.add(riskCount);
                    listOfLists.add(listItem);
                }
            }
            return new ResponseEntity<Object>(listOfLists, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            return new ResponseEntity<Object>(listOfLists, HttpStatus.BAD_REQUEST);
        }
    }

	// Risk responsible graph data
	@RequestMapping(value = "/risk-responsible-graph-data/{riskRegisterId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> riskResponsibleGraphData(@PathVariable String riskRegisterId,
			@RequestBody HashMap<String, Object> payload) {
		List<List<String>> listOfLists = new ArrayList<>();
		try {
			List<Risk> riskList = new ArrayList<>();
			List<Map> selectedRiskLevels = (List<Map>) payload.get("selectedRiskLevels");
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
			List<Risk> riskListAll = new ArrayList<>();
			if (PropertyValidator.isValid(payload.get("ids"))) {
				List<String> ids = (List<String>) payload.get("ids");
				riskListAll = riskRepository.findByIdIn(ids);
			} else {
				riskListAll = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}
			for (Risk risk : riskListAll) {
				if (risk.getProbability() != null && risk.getImpact() != null) {

					RiskLevel riskLevel = calculateRiskLevel(risk.getProbability().getValue(),
							risk.getImpact().getValue(), riskLevelList);
					for (Map riskLevelVO : selectedRiskLevels) {
						if (riskLevel.getTitle().equals(riskLevelVO.get("name"))) {
							riskList.add(risk);
						}
					}
				}
			}

			List<User> responsibleList = riskList.stream().map(Risk::getResponsible).collect(Collectors.toList());
			Set<User> userSet = new HashSet<>(responsibleList);
			responsibleList.clear();
			responsibleList.addAll(userSet);
			Map<String, Integer> hashMap = new LinkedHashMap<>();
			for (User user : responsibleList) {
				if (user != null) {
					hashMap.put(user.getFullName(), 0);
				}
			}
			if (riskListAll.size() > 0) {
				hashMap.put("Not assigned", 0);
			}

			for (Risk risk : riskList) {
				if (risk.getResponsible() != null) {
					Integer count = hashMap.get(risk.getResponsible().getFullName());
					hashMap.put(risk.getResponsible().getFullName(), count + 1);
				} else {
					Integer count = hashMap.get("Not assigned");
					hashMap.put("Not assigned", count + 1);
				}
			}

			for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
				List listItem = new ArrayList<>();
				listItem.add(entry.getKey());
				listItem.add(entry.getValue());
				listOfLists.add(listItem);
			}

			return new ResponseEntity<Object>(listOfLists, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(listOfLists, HttpStatus.BAD_REQUEST);
		}
	}

	// Risk Level graph data
	@RequestMapping(value = "/risk-level-graph-data/{riskRegisterId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> riskLevelGraphData(@PathVariable String riskRegisterId,
			@RequestBody HashMap<String, Object> payload) {
		try {
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			Map<String, Integer> hashMap = new LinkedHashMap<>();
			List<Risk> riskList = new ArrayList<>();
			if (PropertyValidator.isValid(payload.get("ids"))) {
				List<String> ids = (List<String>) payload.get("ids");
				riskList = riskRepository.findByIdIn(ids);
			} else {
				riskList = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}

			List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
			List<String> colorList = riskLevelList.stream().map(RiskLevel::getColor).collect(Collectors.toList());
			colorList.add("#7F7D7E");
			for (RiskLevel riskLevel : riskLevelList) {
				hashMap.put(riskLevel.getTitle(), 0);
			}
			hashMap.put("N/A", 0);
			for (Risk risk : riskList) {
				if (risk.getProbability() != null && risk.getImpact() != null) {

					RiskLevel riskLevel = calculateRiskLevel(risk.getProbability().getValue(),
							risk.getImpact().getValue(), riskLevelList);

					Integer mapValue = hashMap.get(riskLevel.getTitle());
					hashMap.put(riskLevel.getTitle(), mapValue + 1);
				} else {
					Integer mapValue = hashMap.get("N/A");
					hashMap.put("N/A", mapValue + 1);
				}
			}

			boolean isData = false;
			List<List<String>> listOfLists = new ArrayList<>();
			for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
				List listItem = new ArrayList<>();
				listItem.add(entry.getKey());
				listItem.add(entry.getValue());
				listOfLists.add(listItem);
				if (entry.getValue() > 0) {
					isData = true;
				}
			}
			if (!isData) {
				listOfLists = new ArrayList<>();
			}

			Map<String, Object> data = new HashMap<>();
			data.put("data", listOfLists);
			data.put("color", colorList);

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	private RiskLevel calculateRiskLevel(Integer probabilityValue, Integer impactValue,
			List<RiskLevel> riskLevelList) {
		Integer levelValue = (probabilityValue * impactValue);
		Comparator<RiskLevel> compareByLowerLimit = (RiskLevel o1, RiskLevel o2) -> o1.getLowerLimit()
				.compareTo(o2.getLowerLimit());
		Collections.sort(riskLevelList, compareByLowerLimit.reversed());
		for (RiskLevel riskLevel : riskLevelList) {
			if (levelValue >= riskLevel.getLowerLimit()) {
				return riskLevel;
			}
		}
		return null;
	}

	// Responsible stack data
	@RequestMapping(value = "/responsible-stacked-graph-data/{riskRegisterId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> responsibleStackedGraphData(@PathVariable String riskRegisterId,
			@RequestBody HashMap<String, Object> payload) {
		try {
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			List<Risk> riskList = new ArrayList<>();
			if (PropertyValidator.isValid(payload.get("ids"))) {
				List<String> ids = (List<String>) payload.get("ids");
				riskList = riskRepository.findByIdIn(ids);
			} else {
				riskList = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}
			List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
			List<String> titleList = riskLevelList.stream().map(RiskLevel::getTitle).collect(Collectors.toList());
			List<String> colorList = riskLevelList.stream().map(RiskLevel::getColor).collect(Collectors.toList());
			colorList.add("#7F7D7E");

			List<User> responsibleList = riskList.stream().map(Risk::getResponsible).collect(Collectors.toList());
			Map<String, Map<String, Integer>> responsibleHashMap = new LinkedHashMap<>();

			Map<String, Integer> hashMap = null;
			for (User responsible : responsibleList) {
				hashMap = new LinkedHashMap<>();
				for (RiskLevel riskLevel : riskLevelList) {
					hashMap.put(riskLevel.getTitle(), 0);
				}
				hashMap.put("N/A", 0);
				for (Risk risk : riskList) {
					if (risk.getProbability() != null && risk.getImpact() != null) {
						RiskLevel riskLevel = calculateRiskLevel(risk.getProbability().getValue(),
								risk.getImpact().getValue(), riskLevelList);
						Integer mapValue = hashMap.get(riskLevel.getTitle());
						if (risk.getResponsible() != null && responsible != null
								&& responsible.getId().equals(risk.getResponsible().getId())) {
							hashMap.put(riskLevel.getTitle(), mapValue + 1);
						}
					} else {
						Integer mapValue = hashMap.get("N/A");
						if (risk.getResponsible() != null && responsible != null
								&& responsible.getId().equals(risk.getResponsible().getId())) {
							hashMap.put("N/A", mapValue + 1);
						}
					}
				}
				if (responsible != null) {
					responsibleHashMap.put(responsible.getFullName(), hashMap);
				}
			}
			hashMap = new LinkedHashMap<>();
			for (RiskLevel riskLevel : riskLevelList) {
				hashMap.put(riskLevel.getTitle(), 0);
			}
			hashMap.put("N/A", 0);
			for (Risk risk : riskList) {
				if (risk.getResponsible() == null) {
					if (risk.getProbability() != null && risk.getImpact() != null) {

						RiskLevel riskLevel = calculateRiskLevel(risk.getProbability().getValue(),
								risk.getImpact().getValue(), riskLevelList);

						Integer mapValue = hashMap.get(riskLevel.getTitle());
						hashMap.put(riskLevel.getTitle(), mapValue + 1);
					} else {
						Integer mapValue = hashMap.get("N/A");
						hashMap.put("N/A", mapValue + 1);
					}
				}
			}
			responsibleHashMap.put("Not assigned", hashMap);

			List<List<String>> listOfLists = new ArrayList<>();
			List listItem = new ArrayList<>();
			listItem.add("Responsible");
			listItem.addAll(titleList);
			listItem.add("N/A");
			listOfLists.add(listItem);
			for (Map.Entry<String, Map<String, Integer>> mainEntry : responsibleHashMap.entrySet()) {
				listItem = new ArrayList<>();
				listItem.add(mainEntry.getKey());

				for (Map.Entry<String, Integer> entry : mainEntry.getValue().entrySet()) {
					listItem.add(entry.getValue());
				}
				listOfLists.add(listItem);
			}
			if (riskList.size() == 0) {
				listOfLists = new ArrayList<>();
			}

			Map<String, Object> data = new HashMap<>();
			data.put("data", listOfLists);
			data.put("color", colorList);

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	// Risk Matrix data
	@RequestMapping(value = "/risk-matrix/{riskRegisterId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> riskMatrix(@PathVariable String riskRegisterId,
			@RequestBody HashMap<String, Object> payload) {
		Map<String, Object> data = new HashMap<>();
		try {
			RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			RiskMatrix riskMatrix = riskRegister.getRiskMatrix();
			List<Risk> risks = new ArrayList<>();
			if (PropertyValidator.isValid(payload.get("ids"))) {
				List<String> ids = (List<String>) payload.get("ids");
				risks = riskRepository.findByIdIn(ids);
			} else {
				risks = riskRepository.findAllByRiskRegisterId(riskRegisterId);
			}
			Map<String, Integer> risksMap = new HashMap<>();
			Map<String, List> risksIdsMap = new HashMap<>();
			for (Risk risk : risks) {
				if (risk.getProbability() != null && risk.getImpact() != null) {
					String riskValue = "" + risk.getProbability().getValue() + risk.getImpact().getValue();
					if (risksMap.get(riskValue) == null) {
						risksMap.put(riskValue, 0);
						risksIdsMap.put(riskValue, new ArrayList<String>());
					}
					risksMap.put(riskValue, risksMap.get(riskValue) + 1);
					List riskIds = risksIdsMap.get(riskValue);
					riskIds.add(risk.getId());
					risksIdsMap.put(riskValue, riskIds);
				}
			}
			data.put("riskMatrix", riskMatrix);
			data.put("riskMap", risksMap);
			data.put("risksIdsMap", risksIdsMap);
			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<Object>(data, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/risk-levels/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> riskLevels(@PathVariable String riskRegisterId) {
		RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
		List<RiskLevelVO> riskLevelDataList = new ArrayList<>();
		List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
		for (RiskLevel riskLevel : riskLevelList) {
			RiskLevelVO riskLevelData = new RiskLevelVO();
			riskLevelData.setName(riskLevel.getTitle());
			riskLevelDataList.add(riskLevelData);
		}
		return new ResponseEntity<Object>(riskLevelDataList, HttpStatus.OK);
	}

	@RequestMapping(value = "/mark-favorite/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> markFavorite(@PathVariable String riskRegisterId) {
		RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
		if (riskRegister != null) {
			riskRegister.setFavorite(!riskRegister.isFavorite());
		}
		RiskRegister savedRiskRegister = riskRegisterRepository.save(riskRegister);
		return new ResponseEntity<Object>(savedRiskRegister, HttpStatus.OK);
	}

	@RequestMapping(value = "/toggle-favorite/{riskRegisterId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> toggleFavorite(@PathVariable String riskRegisterId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
		if (riskRegister == null) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.NOT_FOUND);
		}

		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		if (riskRegister.getFavoriteOfUsers() == null) {
			riskRegister.setFavoriteOfUsers(new ArrayList<String>());
		}
		int index = riskRegister.getFavoriteOfUsers().indexOf(loggedInUser.getId());
		if (index > -1) {
			riskRegister.getFavoriteOfUsers().remove(index);
		} else {
			riskRegister.getFavoriteOfUsers().add(loggedInUser.getId());
		}
		RiskRegister savedRiskRegister = riskRegisterRepository.save(riskRegister);
		if (index > -1) {
			riskRegister.setFavoriteOfCurrentUser(false);
		} else {
			riskRegister.setFavoriteOfCurrentUser(true);
		}

		responseJson.put("success", true);
		responseJson.put("riskRegister", savedRiskRegister);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	public Boolean processNotifications() {

		List<Notification> notifications = notificationRepository.findAll();
		notificationRepository.deleteAll();
		for (Notification notification : notifications) {
			for (String email : notification.getEmails()) {
				Map<String, Object> mailData = new HashMap<>();
				mailData.put("riskRegisterName", notification.getRegisterKey());
				mailData.put("riskId", notification.getRiskId());
				mailData.put("riskTitle", notification.getTitle());
				mailData.put("details", notification.getDetails());
				mailData.put("detailsHead", notification.getDetailsHead() + " by <label style=\"color:#09C199;\">"
						+ notification.getUserName() + "</label>");
				mailData.put("url", notification.getUrl());
				if (notification.isDeleted()) {
					mailSender.sendMail(email, notification.getEmailSubject(), "risk_notif_del_template", mailData,
							true);
				} else {
					mailSender.sendMail(email, notification.getEmailSubject(), "risk_notif_template", mailData, true);
				}
			}
		}
		return true;
	}

	private boolean checkIfRiskColumnActive(String columnValue, List<RiskColumnVO> riskcolumnsList) {
		for (RiskColumnVO column : riskcolumnsList) {
			if (column.getValue().equals(columnValue)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, String> stringArrayToMap(String[] arr) {
		Map<String, String> hashMap = new HashMap<>();
		if (PropertyValidator.isValid(arr)) {
			for (String val : arr) {
				hashMap.put(val, val);
			}
		}
		return hashMap;
	}

    /**
     * Prefixes text cell values that a spreadsheet would read as a formula with a quote.
     *
     * @param value cell value
     * @return cell value to write
     */
    private static Object escapeCsvFormula(Object value) {
        if (value instanceof String) {
            String str = (String) value;
            // A text value starting with '=', '+', '-', '@', a tab or a carriage return gets a
            // leading quote so a spreadsheet shows it as text. For example "=SUM(A1)" becomes
            // "'=SUM(A1)" and "-5" becomes "'-5". Empty strings and non-String values, such as the
            // Integer conversation count, are returned unchanged.
            if (!str.isEmpty() && "=+-@\t\r".indexOf(str.charAt(0)) >= 0) {
                return "'" + str;
            }
        }
        return value;
    }

    /**
     * This method is used to export risks to CSV/Excel file.
     *
     * @param type           type
     * @param riskRegisterId risk register id
     * @param sessionId sessionId
     * @param side side
     * @param riskcolumnsList riskcolumnsList
     * @return Response
     */
    @SuppressWarnings({"unchecked", "rawtypes", "resource"})
    @RequestMapping(value = "/export/{type}/{riskRegisterId}/{sessionId}/{side}", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> exportRiskRegisterRisks(@PathVariable("type") String type,
                                                   @PathVariable("riskRegisterId") String riskRegisterId,
                                                   @PathVariable("sessionId") String sessionId,
                                                   @PathVariable("side") String side,
                                                   @RequestBody RiskColumnsVO riskcolumnsList) {
        // Builds the whole export file in the temp location first, then returns where it was
        // written.
        try {
            String extension = "xlsx";
            // Only a type of "csv", in any case, produces CSV. Any other value, or no value,
            // produces xlsx.
            if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
                extension = "csv";
            }
            // The file name is the current time in epoch milliseconds plus the extension, for
            // example 1700000000000.xlsx.
            String fileName = (new Date()).getTime() + "." + extension;
            // The configured location is joined directly to the file name, so it has to end with a
            // path separator.
            String filePath = env.getProperty("temp.file.location") + fileName;
            List<String> columnList = new ArrayList<>();
            //Header Row
            columnList.add("Risk #");
            if (checkIfRiskColumnActive("riskTitle", riskcolumnsList.getColumnList())) {
                columnList.add("Risk Title");
            }
            if (checkIfRiskColumnActive("riskDesc", riskcolumnsList.getColumnList())) {
                columnList.add("Risk Description");
            }
            if (checkIfRiskColumnActive("riskAction", riskcolumnsList.getColumnList())) {
                columnList.add("Mitigation Actions");
            }
            if (checkIfRiskColumnActive("probability", riskcolumnsList.getColumnList())) {
                columnList.add("Probability");
            }
            if (checkIfRiskColumnActive("impact", riskcolumnsList.getColumnList())) {
                columnList.add("Impact");
            }
            if (checkIfRiskColumnActive("riskLevel", riskcolumnsList.getColumnList())) {
                columnList.add("Risk Level");
            }
            if (checkIfRiskColumnActive("mitigation", riskcolumnsList.getColumnList())) {
                columnList.add("Mitigation Actions");
            }
            if (checkIfRiskColumnActive("raisedDate", riskcolumnsList.getColumnList())) {
                columnList.add("Raised On");
            }
            if (checkIfRiskColumnActive("updatedOn", riskcolumnsList.getColumnList())) {
                columnList.add("Last Updated");
            }
            if (checkIfRiskColumnActive("resolutionDate", riskcolumnsList.getColumnList())) {
                columnList.add("Target Resolution Date");
            }
            if (checkIfRiskColumnActive("responsible", riskcolumnsList.getColumnList())) {
                columnList.add("Responsible");
            }
            if (checkIfRiskColumnActive("responsibleDetails", riskcolumnsList.getColumnList())) {
                columnList.add("Responsible Details");
            }
            if (checkIfRiskColumnActive("status", riskcolumnsList.getColumnList())) {
                columnList.add("Status");
            }
            if (checkIfRiskColumnActive("linkedItems", riskcolumnsList.getColumnList())) {
                columnList.add("Linked Items");
            }
            if (checkIfRiskColumnActive("convCount", riskcolumnsList.getColumnList())) {
                columnList.add("Conversation Count");
            }
            if (checkIfRiskColumnActive("team", riskcolumnsList.getColumnList())) {
                columnList.add("Teams");
            }
            if (checkIfRiskColumnActive("sprint", riskcolumnsList.getColumnList())) {
                columnList.add("Sprints");
            }
            if (checkIfRiskColumnActive("piBoard", riskcolumnsList.getColumnList())) {
                columnList.add("Program Boards");
            }
            if (checkIfRiskColumnActive("solBoard", riskcolumnsList.getColumnList())) {
                columnList.add("Solution Boards");
            }
            if (checkIfRiskColumnActive("orgBoard", riskcolumnsList.getColumnList())) {
                columnList.add("Collections");
            }
            FileOutputStream file = new FileOutputStream(filePath);
            RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
            // The register's id is read straight from the lookup result, so a register that does
            // not exist ends in the catch block below.
            List<Session> sessions = sessionRepository.findByRiskRegisterId(riskRegister.getId());
            List<Risk> risks = riskRepository.findAllByRiskRegisterId(riskRegisterId);
            FieldsLayout riskLayout;
            // A register with no layout of its own falls back to the default risk layout.
            if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(riskRegister.getLayout())) {
                riskLayout = riskRegister.getLayout();
            } else {
                riskLayout = customFieldService.getDefaultLayoutFromItemType(EnumKendis.RISK.getCode());
            }
            if (PropertyValidator.isValid(riskLayout)) {
                for (FieldEntity fieldEntity : riskLayout.getFields()) {
                    // Layout field columns are switched on by field id but headed by field title.
                    // Rows later put their values under that title, so two layout fields with the
                    // same title share one CSV key.
                    if (checkIfRiskColumnActive(fieldEntity.getField().getId(), riskcolumnsList.getColumnList())) {
                        columnList.add(fieldEntity.getField().getTitle());
                    }
                }
            }
            //converting to csv file
            if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
                extension = "csv";
                // CSV output is UTF-8, written with Super CSV's Excel preference for quoting and
                // line endings.
                ICsvMapWriter writer = new CsvMapWriter(new OutputStreamWriter(file, "UTF-8"),
                        CsvPreference.EXCEL_PREFERENCE);
                // In the CSV branch each rowData key must equal a header string exactly, and
                // values are written in header order. A column whose key was never put is written
                // as an empty cell.
                final String[] completeHeader = columnList.toArray(new String[0]);
                // Headers are escaped into a separate array because completeHeader is also the key
                // list passed to writer.write, and row values are stored under the unescaped
                // titles. Escaping completeHeader itself would make a title such as "-Cost" look
                // up "'-Cost" and come out empty.
                String[] headerCells = new String[completeHeader.length];
                for (int h = 0; h < completeHeader.length; h++) {
                    headerCells[h] = (String) escapeCsvFormula(completeHeader[h]);
                }
                writer.writeHeader(headerCells);
                for (Risk risk : risks) {
                    //Check the field if it is active before adding column
                    HashMap<String, ? super Object> rowData = new HashMap<>();
                    String tfsId = null;
                    if (PropertyValidator.isValid(risk.getTfsAttributes())) {
                        tfsId = risk.getTfsAttributes().getTfsId();
                    }
                    if (PropertyValidator.isValid(tfsId)) {
                        rowData.put("Risk #", tfsId);
                    } else {
                        // With no TFS id, the number is the register key and the risk number
                        // joined by a dash. For example key "RR" and number 12 give "RR-12".
                        rowData.put("Risk #", riskRegister.getRegisterKey() + "-" + risk.getRiskNumber());
                    }
                    if (checkIfRiskColumnActive("riskTitle", riskcolumnsList.getColumnList())) {
                        rowData.put("Risk Title", risk.getRiskTitle());
                    }
                    if (checkIfRiskColumnActive("riskDesc", riskcolumnsList.getColumnList())) {
                        rowData.put("Risk Description", PropertyValidator.isValid(risk.getRiskDesc()) ? KendisUtils.parseRichText(risk.getRiskDesc()) : risk.getRiskDesc());
                    }
                    if (checkIfRiskColumnActive("riskAction", riskcolumnsList.getColumnList())) {
                        rowData.put("Mitigation Actions", PropertyValidator.isValid(risk.getMitigationActions()) ? KendisUtils.parseRichText(risk.getMitigationActions()) : risk.getMitigationActions());
                    }
                    if (checkIfRiskColumnActive("probability", riskcolumnsList.getColumnList())) {
                        rowData.put("Probability", risk.getProbability() != null ? risk.getProbability().getTitle() : "");
                    }
                    if (checkIfRiskColumnActive("impact", riskcolumnsList.getColumnList())) {
                        rowData.put("Impact", risk.getImpact() != null ? risk.getImpact().getTitle() : "");
                    }
                    //need to calculate risk level based on probability and impact
                    RiskLevel riskLevel = null;
                    if (risk.getProbability() != null && risk.getImpact() != null) {
                        // The register's risk matrix is read only when a risk has both a
                        // probability and an impact, and it must be present then. The level is
                        // worked out even when the Risk Level column is off.
                        List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
                        riskLevel = calculateRiskLevel(risk.getProbability().getValue(), risk.getImpact().getValue(), riskLevelList);
                    }
                    if (checkIfRiskColumnActive("riskLevel", riskcolumnsList.getColumnList())) {
                        rowData.put("Risk Level", riskLevel != null ? riskLevel.getTitle() : "");
                    }
                    if (checkIfRiskColumnActive("mitigation", riskcolumnsList.getColumnList())) {
                        rowData.put("Mitigation Actions", PropertyValidator.isValid(risk.getMitigationActions()) ? KendisUtils.parseRichText(risk.getMitigationActions()) : risk.getMitigationActions());
                    }
                    if (checkIfRiskColumnActive("raisedDate", riskcolumnsList.getColumnList())) {
                        if (PropertyValidator.isValid(risk.getRaisedDate())) {
                            rowData.put("Raised On", risk.getRaisedDate().toString());
                        } else {
                            rowData.put("Raised On", "");
                        }
                    }
                    if (checkIfRiskColumnActive("updatedOn", riskcolumnsList.getColumnList())) {
                        rowData.put("Last Updated", String.valueOf(risk.getUpdatedOn()));
                    }
                    if (checkIfRiskColumnActive("resolutionDate", riskcolumnsList.getColumnList())) {
                        rowData.put("Target Resolution Date", risk.getResolutionDate() != null ? risk.getResolutionDate().toString() : "");
                    }
                    if (checkIfRiskColumnActive("responsible", riskcolumnsList.getColumnList())) {
                        rowData.put("Responsible", risk.getResponsible() != null ? risk.getResponsible().getFullName() : "");
                    }
                    if (checkIfRiskColumnActive("responsibleDetails", riskcolumnsList.getColumnList())) {
                        User responsible = risk.getResponsible();
                        rowData.put("Responsible Details", formatResponsibleDetails(responsible));
                    }
                    if (checkIfRiskColumnActive("status", riskcolumnsList.getColumnList())) {
                        rowData.put("Status", risk.getStatus() != null ? risk.getStatus().getTitle() : "");
                    }
                    // Linked Items
                    if (checkIfRiskColumnActive("linkedItems", riskcolumnsList.getColumnList())) {
                        if (risk.getLinkedItemsIds() == null) {
                            rowData.put("Linked Items", "");
                        } else {
                            setActiveBoardItems(risk, sessions, null, new HashMap<>(), null);
                            String itemIds = "";
                            if (PropertyValidator.isValid(risk.getLinkedItems())) {
                                for (Item item : risk.getLinkedItems()) {
                                    // The TFS id is used in preference to the Jira key. Items with
                                    // neither are left out, and the rest are joined with ", ", for
                                    // example "101, ABC-7".
                                    if (PropertyValidator.isValid(item.getTfsId())) {
                                        if (itemIds.length() == 0) {
                                            itemIds = itemIds + item.getTfsId();
                                        } else {
                                            itemIds = itemIds + ", " + item.getTfsId();
                                        }
                                    } else if (PropertyValidator.isValid(item.getJiraKey())) {
                                        if (itemIds.length() == 0) {
                                            itemIds = itemIds + item.getJiraKey();
                                        } else {
                                            itemIds = itemIds + ", " + item.getJiraKey();
                                        }
                                    }
                                }
                            }
                            rowData.put("Linked Items", itemIds);
                        }
                    }
                    if (checkIfRiskColumnActive("convCount", riskcolumnsList.getColumnList())) {
                        // This runs one count query per exported risk.
                        Integer conVCount = conversationRepository.countAllByRiskId(risk.getId());
                        rowData.put("Conversation Count", conVCount);
                    }

                    if (checkIfRiskColumnActive("team", riskcolumnsList.getColumnList())) {
                        StringBuilder teamNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getBoardTeams())) {
                            for (BoardTeam bT : risk.getBoardTeams()) {
                                // On the "risk" side every team of the risk is listed. On any
                                // other side, only teams whose session id matches the path
                                // sessionId, ignoring case, are listed.
                                if ("risk".equalsIgnoreCase(side)
                                        || (bT.getSessionId() != null && bT.getSessionId().equalsIgnoreCase(sessionId))) {
                                    if (risk.getBoardTeams().size() == 1) {
                                        teamNames.append(bT.getTeamTitle());
                                    } else {
                                        teamNames.append(bT.getTeamTitle()).append(",");
                                    }
                                }
                            }
                            // The Teams key is put only when the risk has board teams. Otherwise
                            // the CSV cell is empty.
                            rowData.put("Teams", teamNames.toString());
                        }
                    }
                    if (checkIfRiskColumnActive("sprint", riskcolumnsList.getColumnList())) {
                        StringBuilder sprintNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getBoardSprints())) {
                            for (BoardSprints bS : risk.getBoardSprints()) {
                                if ("risk".equalsIgnoreCase(side)
                                        || (bS.getSessionId() != null && bS.getSessionId().equalsIgnoreCase(sessionId))) {
                                    if (risk.getBoardSprints().size() == 1) {
                                        sprintNames.append(bS.getSprintTitle());
                                    } else {
                                        sprintNames.append(bS.getSprintTitle()).append(",");
                                    }
                                }
                            }
                            rowData.put("Sprints", sprintNames.toString());
                        }
                    }
                    if (checkIfRiskColumnActive("piBoard", riskcolumnsList.getColumnList())) {
                        StringBuilder boardNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getLinkedPiBoards())) {
                            for (Map bS : risk.getLinkedPiBoards()) {
                                if (risk.getLinkedPiBoards().size() == 1) {
                                    boardNames.append(bS.get("title"));
                                } else {
                                    boardNames.append(bS.get("title")).append(",");
                                }
                            }
                            rowData.put("Program Boards", boardNames.toString());
                        }
                    }
                    if (checkIfRiskColumnActive("solBoard", riskcolumnsList.getColumnList())) {
                        StringBuilder boardNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getLinkedSolutionBoards())) {
                            for (Map bS : risk.getLinkedSolutionBoards()) {
                                if (risk.getLinkedSolutionBoards().size() == 1) {
                                    boardNames.append(bS.get("title"));
                                } else {
                                    boardNames.append(bS.get("title")).append(",");
                                }
                            }
                            rowData.put("Solution Boards", boardNames.toString());
                        }
                    }
                    if (checkIfRiskColumnActive("orgBoard", riskcolumnsList.getColumnList())) {
                        StringBuilder boardNames = new StringBuilder();
                        if (PropertyValidator.isValid(risk.getLinkedOrgCollections())) {
                            for (Map bS : risk.getLinkedOrgCollections()) {
                                if (risk.getLinkedOrgCollections().size() == 1) {
                                    boardNames.append(bS.get("title"));
                                } else {
                                    boardNames.append(bS.get("title")).append(",");
                                }
                            }
                            rowData.put("Collections", boardNames.toString());
                        }
                    }

                    // This walks riskLayout.getFields() in the same order as the header loop
                    // above, so layout values line up with the layout headers after the fixed
                    // columns.
                    if (PropertyValidator.isValid(riskLayout)) {
                        for (FieldEntity fieldEntity : riskLayout.getFields()) {
                            if (checkIfRiskColumnActive(fieldEntity.getField().getId(), riskcolumnsList.getColumnList())) {
                                String key = fieldEntity.getField().getId();
                                String title = fieldEntity.getField().getTitle();
                                if (PropertyValidator.isValid(risk.getFields()) && PropertyValidator.isValid(risk.getFields().get(key))) {
                                    if (risk.getFields().get(key) instanceof String) {
                                        // Stored HTML has its tags stripped, and "&nbsp;" is then
                                        // turned into a line break. For example "<p>a</p>&nbsp;b"
                                        // becomes "a" followed by a newline and "b".
                                        String str = ((String) risk.getFields().get(key)).replaceAll("<[^>]*>", "");
                                        str = str.replaceAll("&nbsp;", "\n");
                                        rowData.put(title, str);
                                    } else if (risk.getFields().get(key) instanceof List) {
                                        // A list value is expected to hold maps, and their "title"
                                        // entries are joined with ", ". For example two entries
                                        // titled "X" and "Y" give "X, Y".
                                        ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) risk.getFields().get(key);
                                        String str = "";
                                        for (int i = 0; i < objs.size(); i++) {
                                            Map obj = objs.get(i);
                                            str += obj.get("title");
                                            if (i < objs.size() - 1) {
                                                str += ", ";
                                            }
                                        }
                                        rowData.put(title, str);
                                    } else if (risk.getFields().get(key) instanceof Object) {
                                        HashMap<String, Object> obj = (HashMap<String, Object>) risk.getFields().get(key);
                                        // A map value is shown by its first present entry, in this
                                        // order: "title", then "fullName", then "name". A "name"
                                        // is written with its url as "name : url", and a missing
                                        // url leaves "name : ". If none of the three is present,
                                        // nothing is put and the cell stays empty.
                                        if (PropertyValidator.isValid(obj.get("title"))) {
                                            rowData.put(title, (String) obj.get("title"));
                                        } else if (PropertyValidator.isValid(obj.get("fullName"))) {
                                            rowData.put(title, (String) obj.get("fullName"));
                                        } else if (PropertyValidator.isValid(obj.get("name"))) {
                                            String str = (String) obj.get("name");
                                            String url = "";
                                            if (PropertyValidator.isValid(obj.get("url"))) {
                                                url = (String) obj.get("url");
                                            }
                                            rowData.put(title, str + " : " + url);
                                        }
                                    }
                                } else {
                                    // If the risk has no value for an active layout field, the CSV
                                    // cell is an empty string. The Excel branch writes a single
                                    // space instead.
                                    rowData.put(title, "");
                                }
                            }
                        }
                    }
                    // Escaping runs once, after every value for the row is in place and just
                    // before writing, so any value put above is covered.
                    for (Map.Entry<String, ? super Object> entry : rowData.entrySet()) {
                        entry.setValue(escapeCsvFormula(entry.getValue()));
                    }
                    // If one row fails to write, the exception is dropped and the remaining risks
                    // are still written.
                    try {
                        writer.write(rowData, completeHeader);
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
                // Closing the CSV writer flushes the buffered rows into the file.
                writer.close();
            } else {
                // Convert to Excel file
                try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                    XSSFSheet worksheet = workbook.createSheet("Kendis Worksheet");
                    int rowIndex = 0;
                    XSSFRow row = worksheet.createRow(rowIndex++);
                    // Set Headers of the Excel
                    for (int i = 0; i < columnList.size(); i++) {
                        XSSFCell cell = row.createCell(i);
                        XSSFCellStyle cellStyle = workbook.createCellStyle();
                        cellStyle.setFillForegroundColor(IndexedColors.GOLD.getIndex());
                        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        cell.setCellStyle(cellStyle);
                        cell.setCellValue(columnList.get(i));
                        // Auto-sizing here takes only the header text into account, because the
                        // data rows are added after this loop.
                        worksheet.autoSizeColumn(i);
                    }
                    // A width of 10000 is in units of 1/256 of a character, about 39 characters.
                    // Columns 1 and 5 get this width whichever columns are active.
                    worksheet.setColumnWidth(1, 10000);
                    worksheet.setColumnWidth(5, 10000);

                    // One wrap-text style is created per workbook and shared by every data cell.
                    XSSFCellStyle cellStyle = workbook.createCellStyle();
                    cellStyle.setWrapText(true);

                    for (Risk risk : risks) {
                        // The Excel branch places cells by position, not by name. Each active
                        // column must create exactly one cell, in the same order that columnList
                        // was built, or every later value shifts into the wrong column.
                        int colIndex = 0;
                        row = worksheet.createRow(rowIndex++);
                        XSSFCell cell = null;
                        //Risk # cell
                        String tfsId = null;
                        if (PropertyValidator.isValid(risk.getTfsAttributes())) {
                            tfsId = risk.getTfsAttributes().getTfsId();
                        }
                        if (PropertyValidator.isValid(tfsId)) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(tfsId);
                            cell.setCellStyle(cellStyle);
                        } else {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(riskRegister.getRegisterKey() + "-" + risk.getRiskNumber());
                            cell.setCellStyle(cellStyle);
                        }
                        //Risk Title cell
                        if (checkIfRiskColumnActive("riskTitle", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getRiskTitle());
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("riskDesc", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(PropertyValidator.isValid(risk.getRiskDesc()) ? KendisUtils.parseRichText(risk.getRiskDesc()) : risk.getRiskDesc());
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("riskAction", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(PropertyValidator.isValid(risk.getMitigationActions()) ? KendisUtils.parseRichText(risk.getMitigationActions()) : risk.getMitigationActions());
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("probability", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getProbability() != null ? risk.getProbability().getTitle() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("impact", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getImpact() != null ? risk.getImpact().getTitle() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        //need to calculate risk level based on probability and impact
                        RiskLevel riskLevel = null;
                        if (risk.getProbability() != null && risk.getImpact() != null) {
                            List<RiskLevel> riskLevelList = riskRegister.getRiskMatrix().getRiskLevelList();
                            riskLevel = calculateRiskLevel(risk.getProbability().getValue
                                    (), risk.getImpact().getValue(), riskLevelList);
                        }
                        if (checkIfRiskColumnActive("riskLevel", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(riskLevel != null ? riskLevel.getTitle() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("mitigation", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(PropertyValidator.isValid(risk.getMitigationActions()) ?
                                    KendisUtils.parseRichText(risk.getMitigationActions())
                                    : risk.getMitigationActions());
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("raisedDate", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getRaisedDate())) {
                                cell.setCellValue(risk.getRaisedDate().toString());
                            } else {
                                cell.setCellValue("");
                            }
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("updatedOn", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getUpdatedOn() != null ? String.valueOf(risk.getUpdatedOn()) : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("resolutionDate", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getResolutionDate() != null ? risk.getResolutionDate().toString() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("responsible", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(risk.getResponsible() != null ? risk.getResponsible().getFullName() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("responsibleDetails", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            User responsible = risk.getResponsible();
                            cell.setCellValue(formatResponsibleDetails(responsible));
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("status", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            cell.setCellValue(PropertyValidator.isValid(risk.getStatus()) ? risk.getStatus().getTitle() : "");
                            cell.setCellStyle(cellStyle);
                        }
                        // Linked Items
                        if (checkIfRiskColumnActive("linkedItems", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (risk.getLinkedItemsIds() == null) {
                                // In Excel a risk with no linked item ids gets the number 0 in
                                // this column.
                                cell.setCellValue(0);
                            } else {
                                setActiveBoardItems(risk, sessions, null, new HashMap<>(), null);
                                String itemIds = "";
                                if (PropertyValidator.isValid(risk.getLinkedItems())) {
                                    for (Item item : risk.getLinkedItems()) {
                                        if (PropertyValidator.isValid(item.getTfsId())) {
                                            if (itemIds.length() == 0) {
                                                itemIds = itemIds + item.getTfsId();
                                            } else {
                                                itemIds = itemIds + ", " + item.getTfsId();
                                            }
                                        } else if (PropertyValidator.isValid(item.getJiraKey())) {
                                            if (itemIds.length() == 0) {
                                                itemIds = itemIds + item.getJiraKey();
                                            } else {
                                                itemIds = itemIds + ", " + item.getJiraKey();
                                            }
                                        }
                                    }
                                }
                                cell.setCellValue(itemIds);
                            }
                            cell.setCellStyle(cellStyle);
                        }
                        if (checkIfRiskColumnActive("convCount", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            Integer conVCount = conversationRepository.countAllByRiskId(risk.getId());
                            cell.setCellValue(conVCount);
                            cell.setCellStyle(cellStyle);
                        }

                        if (checkIfRiskColumnActive("team", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getBoardTeams())) {
                                List<String> teamTitles = new ArrayList<>();

                                for (BoardTeam bT : risk.getBoardTeams()) {
                                    // Excel keeps the same side and session rule, also skips null
                                    // titles, and joins the rest with commas, for example "A,B".
                                    if (("risk".equalsIgnoreCase(side)
                                            || (bT.getSessionId() != null &&
                                                bT.getSessionId().equalsIgnoreCase(sessionId)))
                                            && bT.getTeamTitle() != null) {
                                        teamTitles.add(bT.getTeamTitle());
                                    }
                                }
                                cell.setCellValue(String.join(",", teamTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }

                        if (checkIfRiskColumnActive("sprint", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getBoardSprints())) {
                                List<String> sprintTitles = new ArrayList<>();

                                for (BoardSprints bS : risk.getBoardSprints()) {
                                    if (("risk".equalsIgnoreCase(side)
                                            || (bS.getSessionId() != null &&
                                                bS.getSessionId().equalsIgnoreCase(sessionId)))
                                            && bS.getSprintTitle() != null) {
                                        sprintTitles.add(bS.getSprintTitle());
                                    }
                                }
                                cell.setCellValue(String.join(",", sprintTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }
                        if (checkIfRiskColumnActive("piBoard", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getLinkedPiBoards())) {
                                List<String> piBoardTitles = new ArrayList<>();

                                for (Map bS : risk.getLinkedPiBoards()) {
                                    Object title = bS.get("title");
                                    if (title != null) {
                                        piBoardTitles.add(title.toString());
                                    }
                                }
                                cell.setCellValue(String.join(",", piBoardTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }
                        if (checkIfRiskColumnActive("solBoard", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getLinkedSolutionBoards())) {
                                List<String> solBoardTitles = new ArrayList<>();

                                for (Map bS : risk.getLinkedSolutionBoards()) {
                                    Object title = bS.get("title");
                                    if (title != null) {
                                        solBoardTitles.add(title.toString());
                                    }
                                }
                                cell.setCellValue(String.join(",", solBoardTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }
                        if (checkIfRiskColumnActive("orgBoard", riskcolumnsList.getColumnList())) {
                            cell = row.createCell(colIndex++);
                            if (PropertyValidator.isValid(risk.getLinkedOrgCollections())) {
                                List<String> orgBoardTitles = new ArrayList<>();

                                for (Map bS : risk.getLinkedOrgCollections()) {
                                    Object title = bS.get("title");
                                    if (title != null) {
                                        orgBoardTitles.add(title.toString());
                                    }
                                }
                                cell.setCellValue(String.join(",", orgBoardTitles));
                                cell.setCellStyle(cellStyle);
                            }
                        }
                        if (PropertyValidator.isValid(riskLayout)) {
                            for (FieldEntity fieldEntity : riskLayout.getFields()) {
                                if (checkIfRiskColumnActive(fieldEntity.getField().getId(), riskcolumnsList.getColumnList())) {
                                    cell = row.createCell(colIndex++);
                                    String key = fieldEntity.getField().getId();
                                    if (PropertyValidator.isValid(risk.getFields()) && PropertyValidator.isValid(risk.getFields().get(key))) {
                                        if (risk.getFields().get(key) instanceof String) {
                                            String str = ((String) risk.getFields().get(key)).replaceAll("<[^>]*>", "");
                                            str = str.replaceAll("&nbsp;", "\n");
                                            cell.setCellValue(str);
                                        } else if (risk.getFields().get(key) instanceof List) {
                                            ArrayList<HashMap<String, Object>> objs = (ArrayList<HashMap<String, Object>>) risk.getFields().get(key);
                                            String str = "";
                                            for (int i = 0; i < objs.size(); i++) {
                                                Map obj = objs.get(i);
                                                str += obj.get("title");
                                                if (i < objs.size() - 1) {
                                                    str += ", ";
                                                }
                                            }
                                            cell.setCellValue(str);
                                        } else if (risk.getFields().get(key) instanceof Object) {
                                            HashMap<String, Object> obj = (HashMap<String, Object>) risk.getFields().get(key);
                                            if (PropertyValidator.isValid(obj.get("title"))) {
                                                cell.setCellValue((String) obj.get("title"));
                                            } else if (PropertyValidator.isValid(obj.get("fullName"))) {
                                                cell.setCellValue((String) obj.get("fullName"));
                                            } else if (PropertyValidator.isValid(obj.get("name"))) {
                                                String str = (String) obj.get("name");
                                                String url = "";
                                                if (PropertyValidator.isValid(obj.get("url"))) {
                                                    url = (String) obj.get("url");
                                                }
                                                cell.setCellValue(str + " : " + url);
                                            }
                                        }
                                    } else {
                                        cell.setCellValue(" ");
                                    }
                                    cell.setCellStyle(cellStyle);
                                }
                            }
                        }
                    }
                    // The workbook is written to the stream before try-with-resources closes it.
                    // The stream itself is closed further down.
                    workbook.write(file);
                }
            }
            file.flush();
            file.close();
            // formating download file name
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
            String downloadName = "risks_" + formatter.format(new Date()) + "." + extension;
            HashMap<String, Object> data = new HashMap<>();
            // The response carries the server-side temp path and the encoded download name, not
            // the file contents.
            data.put("srcPath", filePath);
            data.put("name", URLEncoder.encode(downloadName, "UTF-8"));
            return new ResponseEntity<>(data, HttpStatus.OK);
        } catch (Exception ex) {
            // Any exception is logged with its full trace, and the method then returns null.
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        }
    }

	/**
	 * Gives "Full Name <email>", leaves out either part when it is not valid, and returns "" for a
	 * null user.
	 */
	private String formatResponsibleDetails(User responsible) {
		if (responsible == null) {
			return "";
		}
		String fullName = PropertyValidator.isValid(responsible.getFullName()) ? responsible.getFullName() : "";
		String email = PropertyValidator.isValid(responsible.getEmail()) ? " <" + responsible.getEmail() + ">" : "";
		return fullName + email;
	}

	/**
	 * String.valueOf turns null into the text "null" before escaping.
	 */
	private String escapeHtml(Object value) {
		return org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(value));
	}

	/**
	 * zoneOffset is in minutes. The response lists HTML history fragments, oldest first.
	 */
	@RequestMapping(value = "/get-risk-history/{riskId}/{zoneOffset}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getRiskHistory(@PathVariable String riskId,
			@PathVariable String zoneOffset) {
		List<String> historyList = getRiskHistoryList(riskId, zoneOffset, false);
		return new ResponseEntity<Object>(historyList, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-selected", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchSelected(@RequestBody HashMap<String, Object> query) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		String boardIds = (String) query.get("boardIds");
		List<String> selectedItems = (List<String>) query.get("selectedItems");
		List<String> boardIdsList = null;
		ArrayList<ObjectId> ids = new ArrayList<ObjectId>();
		// Entries of "-1" are skipped. new ObjectId throws on any other entry that is not a valid
		// id. If boardIds is absent, the session query gets an empty id list.
		if (PropertyValidator.isValid(boardIds)) {
			boardIdsList = Arrays.asList(boardIds.split(","));
			for (String sid : boardIdsList) {
				if (!sid.equalsIgnoreCase("-1")) {
					ids.add(new ObjectId(sid));
				}
			}
		}
		List<Session> sessions = sessionRepository.findSessionIdsByIdIn(ids);
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		List<SessionBoard> sessionBoardsUnfiltered = sessionBoardRepository.findBoardsBySessionIn(sessions);
		ArrayList<ObjectId> sessionBoardIds = new ArrayList<ObjectId>();
		for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
			// Only boards with no status or the status "Open" are kept, and their ids restrict the
			// item query.
			if (sessionBoard.getStatus() == null || sessionBoard.getStatus().equals("Open")) {
				sessionBoards.add(sessionBoard);
				sessionBoardIds.add(new ObjectId(sessionBoard.getId()));
			}
		}
		// Items are limited to the current user's company tenant.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		// Archived items are excluded.
		List<Item> items = findItemsForFetchSelected(KendisUtils.getListAsObjectIds2(selectedItems), sessionBoardIds, null, tenant, false);
		response.put("items", items);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Loads the selected items on the given boards, with status, board, session, parent and issue
	 * type joined in, and maps each row to a trimmed-down Item.
	 */
	private List<Item> findItemsForFetchSelected(List<Object> selectedItems, List<ObjectId> sessionBoardIds, String type, String tenant, boolean archive) {
		// All filters are applied first, so the lookups run only on items of this tenant that were
		// selected and sit on the given boards.
		BasicDBObject match = new BasicDBObject(
				"$match",
				new BasicDBObject()
				.append("archive", archive)
				.append("tenant", tenant)
				.append("sessionBoards.$id", new BasicDBObject("$in", sessionBoardIds))
				.append("_id", new BasicDBObject("$in", selectedItems)));
		// A null type means no type filter.
		if (type != null) {
			match.append("type", type);
		}
		BasicDBObject statusLookup = DBUtils.createLookup("status", "status.$id", "_id", "status");
		BasicDBObject sessionBoardLookup = DBUtils.createLookup("sessionBoard", "sessionBoards.$id", "_id", "sessionBoards");
		BasicDBObject statusUnWind = DBUtils.createUnWind("$status");
		// Unwinding gives one row per linked board, so an item on several boards comes out once
		// per board. This is why the loop below wraps a single SessionBoard in a list.
		BasicDBObject sessionBoardUnWind = DBUtils.createUnWind("$sessionBoards");
		BasicDBObject sessionLookup = DBUtils.createLookup("session", "sessionBoards.session.$id", "_id",
				"sessionBoards.session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$sessionBoards.session");
		BasicDBObject parentLookup = DBUtils.createLookup("item", "parent.$id", "_id", "parent");
		// Parent and issue type are unwound with the flag set to true, and the loop treats both as
		// possibly empty.
		BasicDBObject parentUnWind = DBUtils.createUnWindWithPath("$parent", true);
		BasicDBObject issueTypeLookup = DBUtils.createLookup("issueType", "issueType.$id", "_id", "issueType");
		BasicDBObject issueTypeUnWind = DBUtils.createUnWindWithPath("$issueType", true);
		
		BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject().append("_id", 1)
				.append("parent._id", 1)
				.append("parent.title", 1)
				.append("parent.jiraId", 1)
				.append("parent.jiraKey", 1)
				.append("parent.kendisKey", 1)
				.append("parent.tfsId", 1)
				.append("parent.type", 1)
				.append("title", 1)
				.append("status._id", 1)
				.append("status.title", 1)
				.append("status.color", 1)
				.append("status.category", 1)
				.append("status.jiraProjKey", 1)
				.append("status.jiraIssueTypeId", 1)
				.append("status.jiraStatusId", 1)
				.append("status.jiraStatusCatId", 1)
				.append("status.jiraStatusOriginalCategory", 1)
				.append("status.tfsId", 1)
				.append("status.tfsProject", 1)
				.append("status.tfsProjectId", 1)
				.append("status.sessionId", 1)
				.append("status.solutionId", 1)
				.append("status.almId", 1)
				.append("status.rowStatus", 1)
				.append("jiraKey", 1)
				.append("jiraId", 1)
				.append("tfsId", 1)
				.append("tfsURL", 1)
				.append("sessionBoards", 1)
				.append("type", 1)
				.append("issueType", 1));
		
		List<DBObject> pipeline = Arrays.asList(match, statusLookup, statusUnWind, sessionBoardLookup, sessionBoardUnWind, sessionLookup, sessionUnWind, parentLookup, parentUnWind, issueTypeLookup, issueTypeUnWind, projectionStage);
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		// allowDiskUse lets large lookup and unwind stages spill to disk instead of failing on the
		// memory limit.
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<Item> items = new ArrayList<Item>();
		// The cursor is closed by try-with-resources. If any row fails, the error is logged and
		// the items read so far are returned.
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				Item item = new Item();
				item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				item.setTitle((String) object.get("title"));
				item.setType((String) object.get("type"));
				item.setJiraId((String) object.get("jiraId"));
				item.setJiraKey((String) object.get("jiraKey"));
				item.setTfsId((String) object.get("tfsId"));
				item.setTfsURL((String) object.get("tfsURL"));
				item.setStatus(new Status((BasicDBObject) object.get("status")));
				if (!DBUtils.isEmptyObject(object.get("issueType"))) {
					item.setIssueType(new IssueType((BasicDBObject) object.get("issueType")));
				}
				if (!DBUtils.isEmptyObject(object.get("sessionBoards"))) {
					List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
					sessionBoards.add(new SessionBoard((BasicDBObject) object.get("sessionBoards")));
					item.setSessionBoards(sessionBoards);
				}
				if (!DBUtils.isEmptyObject(object.get("parent"))) {
					BasicDBObject parent = (BasicDBObject) object.get("parent");
					Item parentItem = new Item();
					parentItem.setId(DBUtils.getIdFromDBObject(parent));
					parentItem.setTitle((String) parent.get("title"));
					parentItem.setJiraId((String) parent.get("jiraId"));
					parentItem.setJiraKey((String) parent.get("jiraKey"));
					parentItem.setKendisKey((String) parent.get("kendisKey"));
					parentItem.setTfsId((String) parent.get("tfsId"));
					parentItem.setType((String) parent.get("type"));
					item.setParent(parentItem);
				}
				items.add(item);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return items;
	}

	/**
	 * Builds one HTML fragment per risk log that has displayable changes, with every logged value
	 * passed through escapeHtml. When forEmail is true, only the latest log with changes is used.
	 */
	public List<String> getRiskHistoryList(String riskId, String zoneOffset, Boolean forEmail) {
		List<String> historyList = new ArrayList<String>();
		ObjectMapper mapper = new ObjectMapper();

		List<ItemLog> itemList = itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnDesc(riskId, "Risk");

		for (ItemLog item : itemList) {
			boolean anyActivity = false;
			String historyString = "";
			String jsonChanges = item.getChanges();
			
			// Logs without a changes field add nothing and do not count toward the email break.
			if (jsonChanges == null) {
				continue;
			} else {
				Calendar cal = Calendar.getInstance();
				cal.setTime(item.getCreatedOn());
				// The offset is added in minutes and the result is then formatted as UTC, so the
				// printed clock time is UTC plus the offset. A log made at 14:00 UTC with
				// zoneOffset "330" prints 07:30 PM, and "-300" prints 09:00 AM. A value that is
				// not a whole number makes Integer.parseInt throw NumberFormatException.
				cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
				// "hh" with "a" gives a 12-hour clock with an AM/PM marker.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String strDate = dateFormat.format(cal.getTime());

				// The first letter is upper-cased and the rest lower-cased, so "UPDATED" becomes
				// "Updated".
				String eventType = item.getEventType().substring(0, 1).toUpperCase()
						+ item.getEventType().substring(1).toLowerCase();
				// Only the web view gets the event/by/date header. Email lines start with a bullet
				// instead.
				if (!forEmail) {
					historyString = historyString + "<div class='nm-dt'> " + escapeHtml(eventType) + " by <span class='by'>"
							+ escapeHtml(org.apache.commons.lang.StringUtils.capitalize(item.getActivityBy())) + "</span> on "
							+ strDate + "</div>";
				}
				try {
					// If the JSON cannot be read, the entry keeps only the text built before the
					// failure. It is added only if a key had already counted as activity.
					Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
					Iterator iterator = map.entrySet().iterator();
					boolean isFirstMapIter = true;
					while (iterator.hasNext()) {
						Map.Entry pair = (Map.Entry) iterator.next();

						// The id and archive keys never count as activity, so a log that changed
						// only these produces no entry.
						if (pair.getKey().equals("id") || pair.getKey().equals("archive")) {
							continue;
						}

						anyActivity = true;

						historyString = historyString + " <div class='line prow '> ";

						if (forEmail) {
							historyString = historyString + "&#8226;    ";
						}

						// The label comes from the camelCase key, so "raisedDate" becomes "Raised
						// Date". Linked items and custom fields write their own text instead.
						if ((!pair.getKey().equals("linkedItemsIds")) && (!pair.getKey().equals("fields"))) {
							historyString = historyString + escapeHtml(org.apache.commons.lang.StringUtils.capitalize(org.apache.commons.lang.StringUtils.join(
									org.apache.commons.lang.StringUtils.splitByCharacterTypeCamelCase(pair.getKey().toString()), ' ')));
						}
						
						// These four keys take their text from getLastHistory, which gets the
						// whole log list as well as the current log.
						if (pair.getKey().equals("status") || pair.getKey().equals("responsible") || pair.getKey().equals("probability") || pair.getKey().equals("impact")) {
							historyString += getLastHistory(pair, itemList, item);
						} else if (pair.getKey().equals("linkedItemsIds")) {
							// Only the size of the new id list is shown, not the ids.
							historyString += "<span class='a'>Linked Items count updated to " + ((List) pair.getValue()).size() + "</span>";
						} else if (pair.getKey().equals("fields")) {
							List<Fields> fieldsList = fieldsRepository.findAll();
							Map<String, Fields> fieldsIdMap = new HashMap<String, Fields>();
							// Changes under "fields" are keyed by field id, and this map turns
							// each id into its Fields record. An id with no record gets no label
							// or value.
							fieldsList.forEach(field -> fieldsIdMap.put(field.getId(), field));
							Map<String, Object> fieldsMap = (HashMap<String, Object>) pair.getValue();
							Iterator fieldsIterator = fieldsMap.entrySet().iterator();
							if (!fieldsMap.isEmpty()) {
								while (fieldsIterator.hasNext()) {
									Map.Entry fieldPair = (Map.Entry) fieldsIterator.next();
									String fieldKey = (String) fieldPair.getKey();
									Fields field = fieldsIdMap.get(fieldKey);
									String value = "";
			
									Object fieldValue = fieldPair.getValue();
			
									if (PropertyValidator.isValid(field)) {
										historyString = historyString + " <div class='line prow '> ";
										historyString = historyString + escapeHtml(org.apache.commons.lang.StringUtils.capitalize(org.apache.commons.lang.StringUtils.join(
												org.apache.commons.lang.StringUtils.splitByCharacterTypeCamelCase(field.getTitle()),
												' ')));
										if (field.getType().equals("userpicker")) {
											LinkedHashMap<String, Object> user = (LinkedHashMap<String, Object>) fieldValue;
			
											// A user change is stored either as a left/right pair,
											// shown as old and new full names, or as a single user
											// object.
											if (PropertyValidator.isValid(user.get("left")) && PropertyValidator.isValid(user.get("right"))) {
												Map left = (Map) user.get("left");
												Map right = (Map) user.get("right");
												historyString = historyString + "<span class='b'> changed from \"" + escapeHtml(left.get("fullName"))
														+ "\" to \"" + escapeHtml(right.get("fullName")) + "\"</span>";
											} else {
												historyString = historyString + "<span class='b'> changed to \""
														+ escapeHtml(user.get("fullName")) + "\"</span>";
											}
										} else if (field.getType().equals("multiselect")) {
											// The value is either a map of left and right title
											// lists or a plain list. For a plain list only the
											// first title is shown. An empty left list is shown as
											// "changed to" with no old value.
											if (fieldValue instanceof Map) {
												LinkedHashMap<String, Object> multiselect = (LinkedHashMap<String, Object>) fieldValue;
												List<Map> left = (List<Map>) multiselect.get("left");
												List<Map> right = (List<Map>) multiselect.get("right");
												String str1 = "";
												String str2 = "";
												for (int i = 0; i < right.size(); i++) {
													str2 = str2 + escapeHtml(right.get(i).get("title"));
													if (i != right.size() - 1)
														str2 = str2 + ", ";
												}
			
												if (left.size() != 0) {
													for (int i = 0; i < left.size(); i++) {
														str1 = str1 + escapeHtml(left.get(i).get("title"));
														if (i != left.size() - 1)
															str1 = str1 + ", ";
			
													}
													historyString = historyString + "<span class='b'> changed from \"" + str1 + "\" to \""
															+ str2 + "\"</span>";
												} else {
													historyString = historyString + "<span class='b'> changed to \"" + str2
															+ "\"</span>";
												}
											} else {
												List<Map> left = (List<Map>) fieldValue;
												String str1 = escapeHtml((String) left.get(0).get("title"));
												historyString = historyString + "<span class='b'> changed to \"" + str1
														+ "\"</span>";
											}
										} else if (field.getType().equals("singleselect")) {
											LinkedHashMap<String, Object> singleselect = (LinkedHashMap<String, Object>) fieldValue;
			
											if (PropertyValidator.isValid(singleselect.get("left"))
													&& PropertyValidator.isValid(singleselect.get("right"))) {
												Map left = (Map) singleselect.get("left");
												Map right = (Map) singleselect.get("right");
												historyString = historyString + "<span class='b'> changed from \"" + escapeHtml(left.get("title"))
														+ "\" to \"" + escapeHtml(right.get("title")) + "\"</span>";
											} else {
												historyString = historyString + "<span class='b'> changed to \""
														+ escapeHtml(singleselect.get("title")) + "\"</span>";
											}
			
										} else if (field.getType().equals("datepicker")) {
											// Only the text before "T" is kept, so an ISO
											// timestamp shows as its date part.
											if (fieldValue instanceof LinkedHashMap) {
												LinkedHashMap<String, Object> datepicker = (LinkedHashMap<String, Object>) fieldValue;
												String date2 = (String) datepicker.get("right");
												date2 = escapeHtml(date2.split("T")[0]);
			
												if (PropertyValidator.isValid(datepicker.get("left"))) {
													String date1 = (String) datepicker.get("left");
													date1 = escapeHtml(date1.split("T")[0]);
													historyString = historyString + "<span class='b'> changed from \"" + date1
															+ "\" to \"" + date2 + "\"</span>";
												} else {
													historyString = historyString + "<span class='b'> changed to \"" + date2 + "\"</span>";
												}
											} else {
												String date = (String) fieldValue;
												date = escapeHtml(date.split("T")[0]);
												historyString = historyString + "<span class='b'> changed to \"" + date + "\"</span>";
											}
										} else if (field.getType().equals("link")) {
											LinkedHashMap<String, Object> linkType = (LinkedHashMap<String, Object>) fieldValue;
			
											if (PropertyValidator.isValid(linkType.get("left"))
													&& PropertyValidator.isValid(linkType.get("right"))) {
												Map left = (Map) linkType.get("left");
												Map right = (Map) linkType.get("right");
												historyString = historyString + "<span class='b'> changed name: \"" + escapeHtml(left.get("name"))
														+ "\" with URL: \"" + escapeHtml(left.get("url")) + "\" to name: \"" + escapeHtml(right.get("name"))
														+ "\" with URL: \"" + escapeHtml(right.get("url")) + "\"</span>";
											} else {
												historyString = historyString + "<span class='b'> changed to name: \""
														+ escapeHtml(linkType.get("name")) + "\" with URL: \"" + escapeHtml(linkType.get("url")) + "\"</span>";
											}
			
										} else {
											// A map with both sides shows old and new values. A
											// map with only "right" shows the new value. A map
											// with neither adds no value text.
											if (fieldValue instanceof Map) {
			
												LinkedHashMap<String, Object> otherField = (LinkedHashMap<String, Object>) fieldValue;
			
												if (PropertyValidator.isValid(otherField.get("left"))
														&& PropertyValidator.isValid(otherField.get("right"))) {
													historyString = historyString + "<span class='b'> changed from \""
															+ escapeHtml(otherField.get("left")) + "\" to \"" + escapeHtml(otherField.get("right"))
															+ "\"</span>";
												} else if (PropertyValidator.isValid(otherField.get("right"))) {
													historyString = historyString + "<span class='b'> changed to \""
															+ escapeHtml(otherField.get("right")) + "\"</span>";
												}
											} else {
												historyString = historyString + "<span class='b'> changed to \"" + escapeHtml(fieldPair.getValue())
														+ "\"</span>";
											}
										}
									}
									historyString = historyString + " </div> ";
									anyActivity = true;
								}
							}
						} else {
							String value = String.valueOf(pair.getValue());
							// These two dates are stored as text in the "MMM d, yyyy H:mm:ss a"
							// pattern and are shown in the "d MMM yyyy" pattern.
							if (pair.getKey().equals("raisedDate") || pair.getKey().equals("resolutionDate")) {
								SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
								Date parsedDate = null;
								try {
									parsedDate = formatter.parse(value);
								} catch (ParseException e1) {
								}
								if (parsedDate != null) {
									formatter = new SimpleDateFormat("d MMM yyyy");
									value = formatter.format(parsedDate);
								}
							}
						
							historyString = historyString + "<span class='b'> changed to \"" + escapeHtml(value) + "\"</span>";
						}
						
						historyString = historyString + " </div> ";
					}
				} catch (IOException e1) {
				}
			}
			if (anyActivity) {
				historyList.add(historyString);
			}
			
			// Email needs only the latest change, so the loop stops after the first log with a
			// non-null changes field, even if that log added no entry.
			if (forEmail) {
				break;
			}
		}

		// Logs arrive newest first, so reversing makes the returned list run oldest first. For
		// email this holds at most one entry, since the loop stops after the first log that has
		// changes.
		Collections.reverse(historyList);

		return historyList;
	}

	// true when that count is even and non-zero.
	private Boolean getLastItemStatus(List<ItemLog> itemList, String id, String type, ItemLog item) {
		Integer count = 0;
		String oldId = "";
		String history = null;
		String lastStatus = "";
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;
		for (ItemLog itemLog : itemList) {
			if (breakLoop)
				break;

			// Counting starts at the given entry itself, so that entry is included in the run.
			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
			}

			if (!startCheck)
				continue;

			String jsonChanges = itemLog.getChanges();
			// Entries with no changes are skipped without ending the run.
			if (jsonChanges == null) {
				continue;
			}

			try {
				Map<String, String> map = mapper.readValue(jsonChanges.toString(), Map.class);
				Iterator iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pair = (Map.Entry) iterator.next();
					if (pair.getKey().equals(type)) {
						Map<Object, Object> changeDetails = (Map<Object, Object>) pair.getValue();
						// Responsible values are compared by id; every other field by title.
						if (type.equals("responsible")) {
							oldId = (String) changeDetails.get("id");
						} else {
							oldId = (String) changeDetails.get("title");
						}
						if (oldId.equals(id)) {
							count++;
						} else {
							// The first differing value ends the whole scan, not just this entry's
							// map.
							breakLoop = true;
							break;
						}

					}
				}
			} catch (IOException e) {
				// A changes string that fails to parse is logged and skipped, and counting goes
				// on.
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}

		// Example: two matching entries before a different value give count 2 and true; three give
		// false; none give false.
		if (count != 0 && count % 2 == 0)
			return true;
		else
			return false;

	}

	/**
	 * Builds the change text for one log entry and field, e.g. ` changed from "Open" to "Done"`
	 * for status. Only status gets a "from" part; other fields read like ` changed  to "High"`,
	 * with the double space kept.
	 */
	private String getLastHistory(Map.Entry mapPair, List<ItemLog> itemList, ItemLog item) {

		String oldId = "";
		String oldTitle = "";
		String history = " changed ";
		String lastStatus = "";
		String type = (String) mapPair.getKey();
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;

		for (ItemLog itemLog : itemList) {

			if (breakLoop)
				break;

			// The given entry itself is skipped, so the "from" value comes from the next later
			// entry that changed the same field.
			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
				continue;
			}

			if (!startCheck)
				continue;

			String jsonChanges = itemLog.getChanges();
			if (jsonChanges == null) {
				continue;
			}

			try {
				Map<String, String> map = mapper.readValue(jsonChanges.toString(), Map.class);
				Iterator iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pair = (Map.Entry) iterator.next();

					if (pair.getKey().equals(type)) {
						Map<Object, Object> changeDetails = (Map<Object, Object>) pair.getValue();

						oldId = (String) changeDetails.get("id");
						oldTitle = (String) changeDetails.get("title");
						if (type.equals("status")) {
							history += "from " + "\"" + getObjectTitle(type, changeDetails) + "\"";
						}
						// Only the first later entry with this field is used; the outer loop stops
						// after it.
						breakLoop = true;
						break;

					}
				}
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}

		Map<Object, Object> changeDetails = (Map<Object, Object>) mapPair.getValue();
		String newId = null;
		// newId is set only for responsible (by id) and probability/impact (by title); for any
		// other field it stays null and is not used.
		if (type.equals("responsible"))
			newId = (String) changeDetails.get("id");
		else if (type.equals("probability") || type.equals("impact"))
			newId = (String) changeDetails.get("title");

		// When getLastItemStatus reports an even run of the same value, the new value is shown as
		// "None" for probability/impact and "Unassigned" for responsible instead of its title.
		if (type.equals("probability") || type.equals("impact")) {
			if (getLastItemStatus(itemList, newId, type, item)) {
				history += " to \"" + "None" + "\"";
			} else {
				history += " to \"" + getObjectTitle(type, changeDetails) + "\"";
			}
		} else if (type.equals("responsible") && getLastItemStatus(itemList, newId, type, item)) {
			history += " to \"" + "Unassigned" + "\"";
		} else {
			history += " to \"" + getObjectTitle(type, changeDetails) + "\"";
		}

		return history;
	}

	/**
	 * Status and responsible ids are looked up and return null when not found; probability and
	 * impact return their stored title; any other type returns null.
	 */
	private String getObjectTitle(String type, Map<Object, Object> map) {

		if (type.equals("status")) {
			String id = (String) map.get("id");
			Status status = statusRepository.findOne(id);
			if (status != null)
				return status.getTitle();
		}

		if (type.equals("responsible")) {
			String id = (String) map.get("id");
			User responsible = userRepository.findOne(id);
			if (responsible != null)
				return responsible.getFullName();
		}

		if (type.equals("probability") || type.equals("impact")) {
			return (String) map.get("title");
		}

		return null;
	}

	/**
	 * Returns null when the item has no session boards; otherwise only the first board's session
	 * decides the base URL.
	 */
	private String getItemLink(Item item) {
		String externalLink = "";
		if (!PropertyValidator.isValid(item.getSessionBoards())) {
			return null;
		}

		SessionBoard sessionBoard = item.getSessionBoards().get(0);
		Session session = sessionBoard.getSession();
		String referenceBaseUrl = null;

		// With ALM enabled, the first ALM configuration's Jira redirect URL is preferred over the
		// account URL, both with "/browse" appended. With no ALM configuration but TFS
		// configurations, the item's TFS URL is used as the base.
		if (session.getAlmEnabled()) {
			if (PropertyValidator.isValid(session.getAlmConfigurations())) {
				if (PropertyValidator
						.isValid(session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL())) {
					referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL()
							+ "/browse";
				} else {
					referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getUrl() + "/browse";
				}
			} else {
				if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
					referenceBaseUrl = item.getTfsURL();
				}
			}
		} else if (session.getJiraBaseURL() != null)
			referenceBaseUrl = session.getJiraBaseURL();
		else
			referenceBaseUrl = "";

		// Precedence: Jira key with Jira id, then Jira key with an external reference URL, then
		// Jira key alone. An empty base gives the "javascript:void(0);" placeholder; no Jira key
		// leaves the link "".
		if (item.getJiraKey() != null && item.getJiraId() != null) {
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
		} else if (item.getJiraKey() != null && item.getExternalReferenceURL() != null) {
			externalLink = item.getExternalReferenceURL();
		} else if (item.getJiraKey() != null && referenceBaseUrl != null) {
			externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
		}
		return externalLink;
	}

	/**
	 * Refreshes board items and feature story points on the saved risk, using the sessions and
	 * solution boards of its risk register, then persists it.
	 */
	private Risk filterExternalItems(Risk savedRisk, Risk risk) {
		Map<String, Object> externalItemIds = new HashMap<>();

		List<Session> sessions = customRepositoryImpl.findSessionsByRiskRegisterId(savedRisk.getRiskRegister().getId());
		List<SolutionBoard> solBoards =  customRepositoryImpl.findSolutionBoardsByRiskRegisterId(savedRisk.getRiskRegister().getId());
		setActiveBoardItems(savedRisk, sessions, externalItemIds, new HashMap<>(), solBoards);
		setFeatureStoryPoints(savedRisk.getLinkedItems());

		Map<String, Object> filteredKeys = savedRisk.getLinkedItemsById();
		if (PropertyValidator.isValid(filteredKeys)) {
			externalItemIds.putAll(filteredKeys);
		}

		if (PropertyValidator.isValid(risk.getLinkedItemsById())) {
			externalItemIds.putAll(risk.getLinkedItemsById());
		}

		savedRisk = riskRepository.save(savedRisk);
		// Runs after the save, so its changes are not part of what was just stored.
		savedRisk.adjustLinkedItemIds();
		return savedRisk;
	}

	public HashMap<String, ? super Object> toSimpleObject(Item item) {
		HashMap<String, ? super Object> rowData = new HashMap<>();
		if (PropertyValidator.isValid(item.getJiraId())) {
			rowData.put("jiraId", item.getJiraId());
			rowData.put("jiraKey", item.getJiraKey());
			rowData.put("key", item.getJiraKey());
		}
		// Set after the Jira fields, so when both ids exist "key" holds the TFS id.
		if (PropertyValidator.isValid(item.getTfsId())) {
			rowData.put("tfsId", item.getTfsId());
			rowData.put("key", item.getTfsId());
			rowData.put("tfsURL", item.getTfsURL());
		}
		// Items with neither external id get a "localId" and take "key" from the Jira key, then
		// the Kendis key, else "".
		if (!PropertyValidator.isValid(item.getTfsId()) && !PropertyValidator.isValid(item.getJiraId())) {
			if (PropertyValidator.isValid(item.getJiraKey())) {
				rowData.put("key", item.getJiraKey());
			} else if (PropertyValidator.isValid(item.getKendisKey())) {
				rowData.put("key", item.getKendisKey());
			} else {
				rowData.put("key", "");
			}

			rowData.put("localId", item.getId());
		} else {
			if (PropertyValidator.isValid(item.getExternalReferenceURL())) {
				rowData.put("externalReferenceURL", getItemLink(item));
			} else {
				rowData.put("externalReferenceURL", item.getExternalReferenceURL());
			}

		}

		// Session fields come only from the first session board and only when its session is set.
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			if (PropertyValidator.isValid(item.getSessionBoards().get(0))) {
				if (PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
					rowData.put("sessionBoard_id", item.getSessionBoards().get(0).getId());
					rowData.put("session_id", item.getSessionBoards().get(0).getSession().getId());
					rowData.put("session_title", item.getSessionBoards().get(0).getSession().getTitle());
				}
			}
		}
		if (PropertyValidator.isValid(item.getSolutionBoard())) {
			rowData.put("solution_id", item.getSolutionBoard().getId());
			rowData.put("solution_title", item.getSolutionBoard().getTitle());
		}
		return rowData;
	}

	/**
	 * A set so that a team container referenced by several items appears once; null or empty input
	 * gives an empty set.
	 */
	private Set<DBRef> findTeamContainerRefsFromRawItems(List<DBObject> rawItems) {
		Set<DBRef> teamContainerRefs = new HashSet<>();
		if (PropertyValidator.isValid(rawItems)) {
			rawItems.forEach(rawItem -> {
				if (PropertyValidator.isValid(rawItem.get("teamContainers"))) {
					List<DBRef> containerRefs = (List<DBRef>) rawItem.get("teamContainers");

					teamContainerRefs.addAll(containerRefs);
				}
			});

		}

		return teamContainerRefs;
	}

	private List<TeamContainer> findTeamContainersByIdIn(List<String> tcIds) {
		List<TeamContainer> teamContainers = new ArrayList<>();
		// Null or empty ids return an empty list without querying.
		if (!PropertyValidator.isValid(tcIds)) {
			return teamContainers;
		}

		// Each id must be a valid ObjectId hex string; ObjectId throws IllegalArgumentException
		// otherwise, outside the try below.
		List<ObjectId> teamContainerObjIds = tcIds.stream().map(ObjectId::new).collect(Collectors.toList());

		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject("_id", new BasicDBObject("$in", teamContainerObjIds)));

		BasicDBObject containersLookup = DBUtils.createLookup("container", "container.$id", "_id", "container");
		BasicDBObject teamsLookup = DBUtils.createLookup("team", "team.$id", "_id", "team");

		// preserveNullAndEmptyArrays keeps team containers whose container or team reference does
		// not resolve.
		BasicDBObject containersUnWind = new BasicDBObject("$unwind",
				new BasicDBObject("path", "$container").append("preserveNullAndEmptyArrays", true));

		BasicDBObject teamsUnWind = new BasicDBObject("$unwind",
				new BasicDBObject("path", "$team").append("preserveNullAndEmptyArrays", true));

		// Team is reduced to a few display and board fields, so the Team built below is partial.
		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("container", 1).append("team._id", 1).append("team.title", 1)
						.append("team.label", 1).append("team.color", 1).append("team.boardId", 1).append("team.projectId", 1)
						.append("team.issueTypeId", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, containersLookup, containersUnWind, teamsLookup, teamsUnWind,
				projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TeamContainer.class));
		// allowDiskUse lets the lookup stages spill to disk instead of failing on the aggregation
		// memory limit.
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				TeamContainer teamContainer = new TeamContainer();
				teamContainer.setId(DBUtils.getIdFromDBObject((BasicDBObject)object));
				// Container and team are set only when present; otherwise they stay null.
				if (!DBUtils.isEmptyObject(object.get("container"))) {
					teamContainer.setContainer(new Container((BasicDBObject) object.get("container")));
				}
				if (!DBUtils.isEmptyObject(object.get("team"))) {
					teamContainer.setTeam(new Team((BasicDBObject) object.get("team")));
				}

				teamContainers.add(teamContainer);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return teamContainers;
	}

	/**
	 * Loads boards by their own ids with their session joined and trimmed to the projected fields.
	 */
	private List<SessionBoard> findBoardsByBoardIdsIn(List<ObjectId> boardIds) {
		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject("_id", new BasicDBObject("$in", boardIds)));

		BasicDBObject sessionLookup = DBUtils.createLookup("session", "session.$id", "_id", "session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$session");
		BasicDBObject projectStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("status", 1).append("session._id", 1).append("session.title", 1)
						.append("session.parentItem", 1).append("session.childItem", 1)
						.append("session.jiraFlaggedFieldEnabled", 1).append("session.kendisFlaggedFieldEnabled", 1)
						.append("session.additionalFieldsValuesFeature", 1).append("session.additionalFieldsValuesUserStory", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, sessionLookup, sessionUnWind, projectStage);
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<SessionBoard> sessionBoards = new ArrayList<>();
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				SessionBoard sessionBoard = new SessionBoard((BasicDBObject) object);
				sessionBoards.add(sessionBoard);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return sessionBoards;
	}

	/**
	 * Matches on the board's session reference id rather than the board id; the projection is the
	 * same as findBoardsByBoardIdsIn.
	 */
	private List<SessionBoard> findBoardsBySessionIn(List<ObjectId> sessionIds){

		BasicDBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject("session.$id", new BasicDBObject("$in", sessionIds)));

		BasicDBObject sessionLookup = DBUtils.createLookup("session", "session.$id", "_id", "session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$session");
		BasicDBObject projectStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("status", 1).append("session._id", 1).append("session.title", 1)
						.append("session.parentItem", 1).append("session.childItem", 1)
						.append("session.jiraFlaggedFieldEnabled", 1).append("session.kendisFlaggedFieldEnabled", 1)
						.append("session.additionalFieldsValuesFeature", 1).append("session.additionalFieldsValuesUserStory", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, sessionLookup, sessionUnWind, projectStage);
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<SessionBoard> sessionBoards = new ArrayList<>();
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				SessionBoard sessionBoard = new SessionBoard((BasicDBObject) object);
				sessionBoards.add(sessionBoard);
			}
		} catch (Exception ex) {
			// Failures are logged and the boards read so far are returned.
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return sessionBoards;
	}

	/**
	 * Reads every conversation on one risk with its author's public fields; an invalid riskId
	 * throws before the try block and is not caught.
	 */
	private List<Conversation> findAllConversationsByRiskId(String riskId) {
		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("risk.$id", new ObjectId(riskId)));
		BasicDBObject userLookup = DBUtils.createLookup("user", "user.$id", "_id", "user");
		BasicDBObject userUnWind = DBUtils.createUnWindWithPath("$user", true);
		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("text", 1).append("isEdit", 1).append("createdOn", 1)
						.append("createdBy", 1).append("user._id", 1).append("user.userName", 1)
						.append("user.fullName", 1).append("user.firstName", 1).append("user.email", 1)
						.append("user.picturePath", 1).append("user.backgroundColor", 1).append("user.imgPath", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, userLookup, userUnWind, projectionStage);
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Conversation.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<Conversation> conversationList = new ArrayList<Conversation>();
		// The cursor is closed by try-with-resources; an error while reading is logged and the
		// conversations read so far are returned.
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);) {
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				Conversation conversation = new Conversation();
				// Only fields present in the projected document are copied, so absent ones keep
				// the Conversation defaults.
				conversation.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				if (object.containsField("text")) {
					conversation.setText((String) object.get("text"));
				}
				if (object.containsField("isEdit")) {
					conversation.setEdit((Boolean) object.get("isEdit"));
				}
				if (object.containsField("user")) {
					conversation.setUser(new User((BasicDBObject) object.get("user")));

				}
				if (object.containsField("createdOn")) {
					conversation.setCreatedOn(((BasicDBObject) object).getDate("createdOn"));
				}
				if (object.containsField("createdBy")) {
					conversation.setCreatedBy(((BasicDBObject) object).getString("createdBy"));
				}

				conversationList.add(conversation);
			}

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return conversationList;
	}

	/**
	 * Matches items by their own id or by originItemId, and on any listed session board or
	 * solution board; an empty id list disables that branch, so empty lists on both sides of an
	 * $or match nothing.
	 */
	private BasicDBObject createMatchQueryUsingIdAndSessionBoardIds(List<Object> itemObjectIds, List<String> itemIds,
			List<ObjectId> sessionBoardIds, List<ObjectId> solutionBoardIds) {
		return new BasicDBObject("$match",
				new BasicDBObject("$and",
						Arrays.asList(
								new BasicDBObject("$or",
										Arrays.asList(
												new BasicDBObject("_id", new BasicDBObject("$in", itemObjectIds)),
												new BasicDBObject("originItemId",
														new BasicDBObject("$in", itemIds)))),
								new BasicDBObject("$or",
										Arrays.asList(
												new BasicDBObject("sessionBoards.$id",
														new BasicDBObject("$in", sessionBoardIds)),
												new BasicDBObject("solutionBoard.$id",
														new BasicDBObject("$in", solutionBoardIds))))))
								.append("archive", new BasicDBObject("$ne", true))
								.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

	}

	/**
	 * One key list is tested against jiraId, jiraKey and tfsId, so a key may match any of the
	 * three fields.
	 */
	private BasicDBObject createMatchQueryUsingJiraTfsKeyAndSessionBoardIds(List<String> keys,
			List<ObjectId> sessionBoardIds, List<Object> exclusionIds) {
		return new BasicDBObject("$match",
				new BasicDBObject("$and",
						Arrays.asList(
								new BasicDBObject("$or",
										Arrays.asList(
												new BasicDBObject("jiraId", new BasicDBObject("$in", keys)),
												new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
												new BasicDBObject("tfsId", new BasicDBObject("$in", keys)))),
								new BasicDBObject("sessionBoards.$id",
										new BasicDBObject("$in", sessionBoardIds)),
								new BasicDBObject("_id", new BasicDBObject("$nin", exclusionIds))))
								.append("archive", new BasicDBObject("$ne", true))
								.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

	}

	/**
	 * Runs the given match stage through two pipelines: one resolves status, session board,
	 * session and its ALM configurations, the other resolves status and solution board.
	 */
	private List<Item> findItemsByQuery(BasicDBObject matchStage) {
		BasicDBObject statusLookup = DBUtils.createLookup("status", "status.$id", "_id", "status");
		BasicDBObject sessionBoardLookup = DBUtils.createLookup("sessionBoard", "sessionBoards.$id", "_id",
				"sessionBoards");
		BasicDBObject statusUnWind = DBUtils.createUnWind("$status");
		BasicDBObject sessionBoardUnWind = DBUtils.createUnWind("$sessionBoards");

		BasicDBObject solutionBoardUnWind = DBUtils.createUnWind("$solutionBoard");
		BasicDBObject solutionBoardLookup = DBUtils.createLookup("solutionBoard", "solutionBoard.$id", "_id",
				"solutionBoard");
		BasicDBObject sessionLookup = DBUtils.createLookup("session", "sessionBoards.session.$id", "_id",
				"sessionBoards.session");
		BasicDBObject sessionUnWind = DBUtils.createUnWind("$sessionBoards.session");
		BasicDBObject almConfigurationsLookup = DBUtils.createLookup("almConfigurations",
				"sessionBoards.session.almConfigurations.$id", "_id", "sessionBoards.session.almConfigurations");
		BasicDBObject almConfigurationsUnWind = DBUtils.createUnWindWithPath("$sessionBoards.session.almConfigurations",
				true);

		BasicDBObject tfsAlmConfigurationsLookup = DBUtils.createLookup("tFSAlmConfigurations",
				"sessionBoards.session.tfsAlmConfigurations.$id", "_id", "sessionBoards.session.tfsAlmConfigurations");
		BasicDBObject tfsAlmConfigurationsUnWind = DBUtils
				.createUnWindWithPath("$sessionBoards.session.tfsAlmConfigurations", true);

		BasicDBObject almAccountLookup = DBUtils.createLookup("almAccount",
				"sessionBoards.session.almConfigurations.almAccount.$id", "_id",
				"sessionBoards.session.almConfigurations.almAccount");
		BasicDBObject almAccountUnWind = DBUtils.createUnWindWithPath("$sessionBoards.session.almConfigurations.almAccount",
				true);

		final BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("title", 1).append("type", 1).append("storyPoints", 1)
						.append("sequence", 1).append("backlogSequence", 1).append("subItemEstimate", 1)
						.append("jiraId", 1).append("jiraURL", 1).append("jiraIssueTypeId", 1).append("kendisKey", 1)
						.append("jiraKey", 1).append("tfsId", 1).append("tfsURL", 1).append("externalReferenceURL", 1)
						.append("tfsLinkTypes", 1).append("tfsFieldByKey", 1).append("tfsItemTypeIcon", 1)
						.append("notifyWatchers", 1).append("status._id", 1).append("status.title", 1)
						.append("status.color", 1).append("status.category", 1).append("status.jiraProjKey", 1)
						.append("status.jiraIssueTypeId", 1).append("status.jiraStatusId", 1)
						.append("status.jiraStatusCatId", 1).append("status.jiraStatusOriginalCategory", 1)
						.append("status.tfsId", 1).append("status.tfsProject", 1).append("status.tfsProjectId", 1)
						.append("status.sessionId", 1).append("status.solutionId", 1).append("status.almId", 1)
						.append("status.rowStatus", 1)
						.append("sessionBoards", 1).append("solutionBoard", 1));

		// Both pipelines share one match stage and append to the same list, so an item tied to a
		// session board and to a solution board is returned twice, once with each kind of board.
		List<DBObject> pipeline = Arrays.asList(matchStage, statusLookup, statusUnWind, sessionBoardLookup,
				sessionBoardUnWind, sessionLookup, sessionUnWind, almConfigurationsLookup, almConfigurationsUnWind,
				almAccountLookup, almAccountUnWind, tfsAlmConfigurationsLookup, tfsAlmConfigurationsUnWind,
				projectionStage);

		List<DBObject> pipeline2 = Arrays.asList(matchStage, statusLookup, statusUnWind, solutionBoardLookup,
				solutionBoardUnWind);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		List<Item> itemList = new ArrayList<Item>();
		Item item;
		// Any exception in either loop stops reading; items already built are still returned, and
		// the error only goes to the log.
		try {
			Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				item = new Item();
				item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				item.setTitle((String) object.get("title"));
				item.setType((String) object.get("type"));
				// storyPoints is set only when present, so an absent value leaves the item's
				// default.
				if ((object.get("storyPoints") != null))
					item.setStoryPoints((Double) object.get("storyPoints"));
				item.setSequence((Double) object.get("sequence"));
				item.setBacklogSequence((Double) object.get("backlogSequence"));
				item.setSubItemEstimate((Double) object.get("subItemEstimate"));
				item.setKendisKey((String) object.get("kendisKey"));
				item.setJiraId((String) object.get("jiraId"));
				item.setJiraKey((String) object.get("jiraKey"));
				item.setJiraIssueTypeId((String) object.get("jiraIssueTypeId"));
				item.setTfsItemTypeIcon((String) object.get("tfsItemTypeIcon"));
				item.setJiraURL((String) object.get("jiraURL"));
				item.setTfsId((String) object.get("tfsId"));
				item.setTfsURL((String) object.get("tfsURL"));
				item.setTfsLinkTypes((List) object.get("tfsLinkTypes"));
				item.setTfsFieldByKey((Map) object.get("tfsFieldByKey"));
				item.setNotifyWatchers((Boolean) object.get("notifyWatchers"));
				item.setStatus(new Status((BasicDBObject) object.get("status")));
				item.setExternalReferenceURL((String) object.get("externalReferenceURL"));

				// After the unwind, sessionBoards holds a single board, so an item on several
				// boards arrives once per board, each copy with a one-element list.
				if (!DBUtils.isEmptyObject(object.get("sessionBoards"))) {
					List<SessionBoard> sessionBoards = new ArrayList<>();
					sessionBoards.add(new SessionBoard((BasicDBObject) object.get("sessionBoards")));
					item.setSessionBoards(sessionBoards);
				}
				itemList.add(item);
			}

			// The second cursor supplies items by solution board; these items carry only the board
			// id and title, and no session boards.
			dbCursor = collection.aggregate(pipeline2, aggregationOptions);
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				item = new Item();
				item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
				item.setTitle((String) object.get("title"));
				item.setType((String) object.get("type"));
				if ((object.get("storyPoints") != null))
					item.setStoryPoints((Double) object.get("storyPoints"));
				item.setSequence((Double) object.get("sequence"));
				item.setBacklogSequence((Double) object.get("backlogSequence"));
				item.setSubItemEstimate((Double) object.get("subItemEstimate"));
				item.setKendisKey((String) object.get("kendisKey"));
				item.setJiraId((String) object.get("jiraId"));
				item.setJiraKey((String) object.get("jiraKey"));
				item.setJiraIssueTypeId((String) object.get("jiraIssueTypeId"));
				item.setTfsItemTypeIcon((String) object.get("tfsItemTypeIcon"));
				item.setJiraURL((String) object.get("jiraURL"));
				item.setTfsId((String) object.get("tfsId"));
				item.setTfsURL((String) object.get("tfsURL"));
				item.setTfsLinkTypes((List) object.get("tfsLinkTypes"));
				item.setTfsFieldByKey((Map) object.get("tfsFieldByKey"));
				item.setNotifyWatchers((Boolean) object.get("notifyWatchers"));
				item.setStatus(new Status((BasicDBObject) object.get("status")));
				item.setExternalReferenceURL((String) object.get("externalReferenceURL"));
				if (!DBUtils.isEmptyObject(object.get("solutionBoard"))) {
					String id = DBUtils.getIdFromDBObject((BasicDBObject) object.get("solutionBoard"));
					BasicDBObject board = (BasicDBObject) object.get("solutionBoard");
					String title = board.getString("title");
					SolutionBoard sol = new SolutionBoard(id);
					sol.setTitle(title);
					item.setSolutionBoard(sol);
				}
				itemList.add(item);
			}

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return itemList;
	}

	private List<BoardVO> findAllSessionsByWorkSpace(final String workSpaceId, List<ObjectId> closedStateIds,
			boolean allowLinkedSessions,String tenant, String almAccountId) {

		// An invalid workspace id yields null, while a failed query yields an empty or partial
		// list; callers must handle both.
		if ( !PropertyValidator.isValid(workSpaceId) ) {
			return null;
		}
		final List<BoardVO> boardList = new LinkedList<BoardVO>();

		// archive must be exactly false here, so sessions without an archive field are left out,
		// unlike the item queries, which use $ne true.
		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject().append("workSpace.$id", new ObjectId(workSpaceId)).append("archive", false).append("tenant",tenant));

		final BasicDBObject almConfigsLookup = DBUtils.createLookup("almConfigurations", "almConfigurations.$id",
				"_id", "almConfigsDetails");

		final BasicDBObject tfsAlmConfigsLookup = DBUtils.createLookup("tFSAlmConfigurations", "tfsAlmConfigurations.$id",
				"_id", "tfsAlmConfigsDetails");

		// Match stage to filter sessions based on almAccount ID
		BasicDBObject almAccountMatchStage = null;
		if (PropertyValidator.isValid(almAccountId)) {
			ObjectId almAccountObjectId = new ObjectId(almAccountId);
			BasicDBObject almAccountMatch = new BasicDBObject("$match",
					new BasicDBObject("$or", Arrays.asList(
							new BasicDBObject("almConfigsDetails.almAccount.$id", almAccountObjectId),
							new BasicDBObject("tfsAlmConfigsDetails.almAccount.$id", almAccountObjectId))));
			almAccountMatchStage = almAccountMatch;
		}

		final BasicDBObject addFields = new BasicDBObject("$addFields",
				new BasicDBObject("activeSessionBoardObjectId", new BasicDBObject("$toObjectId", "$activeSessionBoard")));

		final BasicDBObject sessionBoardLookup = DBUtils.createLookup("sessionBoard", "activeSessionBoardObjectId", "_id",
				"sessionBoard");

		final BasicDBObject unwindStage = new BasicDBObject("$unwind", "$sessionBoard");

		final BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject("_id", 1).append("title", 1).append("riskRegister", 1).append("sessionBoard", 1));

		List<DBObject> pipeline = new ArrayList<DBObject>();
		pipeline.add(matchStage);
		pipeline.add(almConfigsLookup);
		pipeline.add(tfsAlmConfigsLookup);
		// The account filter must follow both lookups, because it matches on their output fields;
		// an invalid account id adds no filter.
		if (almAccountMatchStage != null) {
		    pipeline.add(almAccountMatchStage);
		}
		// activeSessionBoard is converted with $toObjectId so the lookup can compare it with
		// sessionBoard _id values.
		pipeline.add(addFields);
		pipeline.add(sessionBoardLookup);
		// With this plain $unwind, sessions whose active board id finds no sessionBoard drop out
		// of the result.
		pipeline.add(unwindStage);
		pipeline.add(projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);)  {
			while (dbCursor.hasNext()) {
				BasicDBObject object = (BasicDBObject) dbCursor.next();
				BoardVO board = new BoardVO();
				board.setId(DBUtils.getIdFromDBObject(object));
				board.setName(object.getString("title"));
				// Unless linked sessions are allowed, a session already tied to a risk register is
				// shown disabled.
				if (!allowLinkedSessions &&PropertyValidator.isValid(object.get("riskRegister"))) {
					board.setDisabled(true);
				}
				// Sessions whose active session board is in a closed state are disabled as well.
				if (!allowLinkedSessions &&PropertyValidator.isValid( object.get("sessionBoard") ) ) {
					BasicDBObject sessionBoardObj = (BasicDBObject) object.get("sessionBoard");
					// A board with no state reference fails here; the exception ends the loop and
					// later sessions are not listed.
					DBRef stateRef = (DBRef) sessionBoardObj.get("state");
					ObjectId stateId = new ObjectId(stateRef.getId().toString());
					// Closed states are compared by ObjectId equality, so the list must hold
					// ObjectIds, not strings.
					java.util.Optional<ObjectId> closedStateId = closedStateIds.stream().filter(stateId::equals).findAny();
					if (closedStateId.isPresent()) {
						board.setDisabled(true);
					}
				}
				boardList.add(board);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return boardList;
	}

	/**
	 * Closed states are those titled exactly "Close", found with no tenant filter; only their ids
	 * are loaded.
	 */
	private List<ObjectId> findClosedStateIds() {
		List<ObjectId> closedStateIds = new LinkedList<ObjectId>();

		Query query = new Query();
		query.addCriteria(Criteria.where("title").is("Close"));
		query.fields().include("_id");
		List<State> closedStates = this.mongoTemplate.find(query, State.class);
		for (State state : closedStates) {
			closedStateIds.add(new ObjectId(state.getId()));
		}

		return closedStateIds;
	}

	/**
	 * Returns null, not an empty map, when the id list fails validation, so callers must handle
	 * both null and an empty result. Only non-archived boards of the given tenant are kept, keyed
	 * by the string form of their id.
	 */
	private Map<String, SessionBoard> findSessionBoardsByActiveSessionBoardsIn(List<ObjectId> activeSessionBoardIds, String tenant) {
		if (!PropertyValidator.isValid(activeSessionBoardIds)) {
			return null;
		}

		HashMap<String, SessionBoard> sessionBoardData = new HashMap<>();

		// Aggregation Start
		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", activeSessionBoardIds)).append("archive", false).append("tenant", tenant));
		// Teams and containers are stored as references, so each lookup joins on the referenced
		// "$id" rather than on an embedded document.
		BasicDBObject teamsLookup = DBUtils.createLookup("team", "teams.$id", "_id", "teams");
		BasicDBObject containersLookup = DBUtils.createLookup("container", "containers.$id", "_id", "containers");
		// Containers come back whole, but teams carry only the listed fields. Any Team built below
		// has every other field unset.
		BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject()
				.append("_id", 1)
				.append("containers", 1)
				.append("teams._id", 1)
				.append("teams.title", 1)
				.append("teams.label", 1)
				.append("teams.color", 1)
				.append("teams.boardId", 1)
				.append("teams.projectId", 1)
				.append("teams.issueTypeId", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, teamsLookup, containersLookup, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
		// allowDiskUse lets the lookup stages spill to disk instead of failing when they outgrow
		// the in-memory limit.
		final AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		// The cursor is closed by try-with-resources even when reading a document fails.
		try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				BasicDBObject object = (BasicDBObject) dbCursor.next();

				SessionBoard sessionBoard = new SessionBoard();
				List<Team> teams = new LinkedList<>();
				List<Container> containers = new LinkedList<>();

				String id = DBUtils.getIdFromDBObject(object);

				// Populating Teams
				if (PropertyValidator.isValid(object.get("teams"))) {
					List<BasicDBObject> teamsObj = (List<BasicDBObject>) object.get("teams");
					teamsObj.forEach(teamObj -> {
						Team team = new Team(teamObj);
						teams.add(team);
					});
				}

				// Populating containers
				if (PropertyValidator.isValid(object.get("containers"))) {
					List<BasicDBObject> containersObj = (List<BasicDBObject>) object.get("containers");
					containersObj.forEach(containerObj -> {
						Container container = new Container(containerObj);
						containers.add(container);
					});
				}

				sessionBoard.setId(id);
				sessionBoard.setTeams(teams);
				sessionBoard.setContainers(containers);

				// Each board is keyed by the same id string that is set on it.
				sessionBoardData.put(id, sessionBoard);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		return sessionBoardData;
	}

	/**
	 * A null old risk means a new risk. Its key is the register key and the risk number joined by
	 * a dash, so "RR" and 12 give "RR-12". For a modified risk, key is null and only changed
	 * fields are added. An "old" entry is added only when the previous value was set.
	 */
	private HashMap<String, Object> getEmailContent(Risk newRisk, Risk oldRisk) {
		HashMap<String, Object> objEmailContent = new HashMap<>();

		// In case of new risks
		if (!PropertyValidator.isValid(oldRisk)) {
			String key = newRisk.getRiskRegister().getRegisterKey() + "-" + newRisk.getRiskNumber();

			String title = newRisk.getRiskTitle();

			objEmailContent.put("key", key);
			objEmailContent.put("isNew", true);
			objEmailContent.put("title", title);

			if (PropertyValidator.isValid(newRisk.getProbability())) {
				objEmailContent.put("probability", newRisk.getProbability().getTitle());
			}

			if (PropertyValidator.isValid(newRisk.getImpact())) {
				objEmailContent.put("impact", newRisk.getImpact().getTitle());
			}

			if (PropertyValidator.isValid(newRisk.getRaisedDate())) {
				objEmailContent.put("raisedOn", newRisk.getRaisedDate());
			}

			if (PropertyValidator.isValid(newRisk.getResolutionDate())) {
				objEmailContent.put("targetResolutionDate", newRisk.getResolutionDate());
			}

			if (PropertyValidator.isValid(newRisk.getResponsible())) {
				objEmailContent.put("responsible", newRisk.getResponsible().getFullName());
			}

			if (PropertyValidator.isValid(newRisk.getStatus())) {
				objEmailContent.put("status", newRisk.getStatus().getTitle());
			}

			if (PropertyValidator.isValid(newRisk.getRiskDesc())) {
				objEmailContent.put("description", newRisk.getRiskDesc());
			}

			if (PropertyValidator.isValid(newRisk.getMitigationActions())) {
				objEmailContent.put("mitigationActions", newRisk.getMitigationActions());
			}
		} else { // In case of modified risks
			objEmailContent.put("key", null);

			if (!Objects.equals(newRisk.getRiskTitle(), oldRisk.getRiskTitle())) {
				objEmailContent.put("title", newRisk.getRiskTitle());
				objEmailContent.put("oldTitle", oldRisk.getRiskTitle());
			}

			// Probability and impact are compared by title, not by object equality. A change to
			// none is reported as "Unselected".
			if (!RiskMatrixCoordinate.areTitlesEqual(newRisk.getProbability(), oldRisk.getProbability())) {
				if (PropertyValidator.isValid(newRisk.getProbability())) {
					objEmailContent.put("probability", newRisk.getProbability().getTitle());
				} else {
					objEmailContent.put("probability", "Unselected");
				}

				if (PropertyValidator.isValid(oldRisk.getProbability())) {
					objEmailContent.put("oldProbability", oldRisk.getProbability().getTitle());
				}
			}

			if (!RiskMatrixCoordinate.areTitlesEqual(newRisk.getImpact(), oldRisk.getImpact())) {
				if (PropertyValidator.isValid(newRisk.getImpact())) {
					objEmailContent.put("impact", newRisk.getImpact().getTitle());
				} else {
					objEmailContent.put("impact", "Unselected");
				}

				if (PropertyValidator.isValid(oldRisk.getImpact())) {
					objEmailContent.put("oldImpact", oldRisk.getImpact().getTitle());
				}
			}

			if (!Objects.equals(newRisk.getRaisedDate(), oldRisk.getRaisedDate())) {
				objEmailContent.put("raisedOn", newRisk.getRaisedDate());

				if (PropertyValidator.isValid(oldRisk.getRaisedDate())) {
					objEmailContent.put("oldRaisedOn", oldRisk.getRaisedDate());
				}
			}

			if (!Objects.equals(newRisk.getResolutionDate(), oldRisk.getResolutionDate())) {
				objEmailContent.put("targetResolutionDate", newRisk.getResolutionDate());

				if (PropertyValidator.isValid(oldRisk.getResolutionDate())) {
					objEmailContent.put("oldTargetResolutionDate", oldRisk.getResolutionDate());
				}
			}

			// A responsible person who is removed is reported as "Unassigned", while the other
			// fields put a null new value as is.
			if (!Objects.equals(newRisk.getResponsible(), oldRisk.getResponsible())) {
				if (PropertyValidator.isValid(newRisk.getResponsible())) {
					objEmailContent.put("responsible", newRisk.getResponsible().getFullName());
				} else {
					objEmailContent.put("responsible", "Unassigned");
				}

				if (PropertyValidator.isValid(oldRisk.getResponsible())) {
					objEmailContent.put("oldResponsible", oldRisk.getResponsible().getFullName());
				}
			}

			if (!Objects.equals(newRisk.getStatus(), oldRisk.getStatus())) {
				objEmailContent.put("status", newRisk.getStatus().getTitle());

				if (PropertyValidator.isValid(oldRisk.getStatus())) {
					objEmailContent.put("oldStatus", oldRisk.getStatus().getTitle());
				}
			}

			if (!Objects.equals(newRisk.getRiskDesc(), oldRisk.getRiskDesc())) {
				objEmailContent.put("description", newRisk.getRiskDesc());

				if (PropertyValidator.isValid(oldRisk.getRiskDesc())) {
					objEmailContent.put("oldDescription", oldRisk.getRiskDesc());
				}
			}

			if (!Objects.equals(newRisk.getMitigationActions(), oldRisk.getMitigationActions())) {
				objEmailContent.put("mitigationActions", newRisk.getMitigationActions());

				if (PropertyValidator.isValid(oldRisk.getMitigationActions())) {
					objEmailContent.put("oldMitigationActions", oldRisk.getMitigationActions());
				}
			}
		}

		return objEmailContent;
	}

	/**
	 * On success, "success" is added to the map the service returns. If the service throws, the
	 * body holds only the failure flag.
	 */
	@RequestMapping(value = "/get-org-registers/{id}/{archive}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getOrgRiskRegisters(
			@PathVariable("id") String id,
			@PathVariable("archive") Boolean archive) {

		Map<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = riskRegisterService.getLinkedWithOrgRegisters(id, archive);
			responseJson.put("success", true);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			responseJson.put("success", false);
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Locks are released only on failure. A BradevanJiraException frees only the solution board
	 * lock. Any other exception frees exactly one lock, checked in the order session, then risk
	 * register, then solution board.
	 */
	@RequestMapping(value = "/save-bulk/risks", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<Object> saveBulkRisks(@RequestBody Map map) {
		Map<String, Object> result = new HashMap<>();
		try {
			riskRegisterService.saveBulkRisks(map);
			result.put("message", "success");
		} catch (BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			String solutionBoardId = (String) map.get("solutionBoardId");
			customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.RISK.getCode());
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			// remove lock
			String sessionId = (String) map.get("sessionId");
			String riskRegisterId = (String) map.get("riskRegisterId");
			String solutionBoardId = (String) map.get("solutionBoardId");
			if (PropertyValidator.isValid(sessionId)) {
				customRepositoryImpl.removeSessionLock(sessionId);
			} else if (PropertyValidator.isValid(riskRegisterId)) {
				customRepositoryImpl.removeRiskRegisterLock(riskRegisterId, EnumKendis.RISK.getCode());
			} else if (PropertyValidator.isValid(solutionBoardId)) {
				customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.RISK.getCode());
			}
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	/**
	 * A failed save answers 400 with an empty body and no message.
	 */
	@RequestMapping(value = "/inline-save/risk", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<Object> inlineSaveRisk(@RequestBody Map map) {
		Map<String, Object> result = new HashMap<>();
		try {
			riskRegisterService.saveInlineRisk(map);
			result.put("message", "success");
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/link/org/{id}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> linkWithOrg(
			@PathVariable("id") String id,
			@RequestBody RiskRegister riskRegister) {

		Map<String, Object> result = new HashMap<>();
		try {
			riskRegisterService.linkWithOrg(id, riskRegister);
			result.put("success", true);
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("success", false);
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Returns at once with a requestId, and the import carries on in a separate thread that the
	 * request does not wait for. Progress and failures for that run are found through PushResponse
	 * records keyed by the same requestId. A null DTO, a missing register id, or null or empty
	 * rows get a 400 before any thread starts.
	 */
	@RequestMapping(value = "/import", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> importRisks(@RequestBody RiskImportDTO importDTO) {
		Map<String, Object> result = new HashMap<>();
		String requestId = UUID.randomUUID().toString();
		
		try {
			if (importDTO == null || importDTO.getRiskRegisterId() == null || importDTO.getRows() == null || importDTO.getRows().isEmpty()) {
				result.put("success", false);
				result.put("message", "Invalid import data");
				return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
			}
			
			// Final variables for use in inner class
			final String finalRequestId = requestId;
			final String finalRiskRegisterId = importDTO.getRiskRegisterId();
			final List<Map<String, Object>> finalRows = importDTO.getRows();
			
			// Run import in background thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						riskRegisterService.importRisks(finalRiskRegisterId, finalRows, finalRequestId);
					} catch (Exception e) {
						LOGGER.error("Error in background risk import: " + StringUtils.getTraceString(e));
						// Send error response
						JSONObject errorJson = new JSONObject();
						errorJson.put("error", true);
						errorJson.put("message", e.getMessage());
						errorJson.put("completed", true);
						errorJson.put("metaMap", true);
						pushResponseRepository.save(new PushResponse(finalRequestId, errorJson.toString(), true));
					}
				}
			}).start();
			
			result.put("success", true);
			result.put("requestId", requestId);
			result.put("totalRows", finalRows.size());
			result.put("message", "Risk import started");
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("success", false);
			result.put("message", e.getMessage());
			return new ResponseEntity<>(result, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The name is trimmed before saving. A missing name, or a result without a "success" flag,
	 * throws and is answered with status 500 instead of 400.
	 */
	@RequestMapping(value = "/update-title", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> updateRiskRegisterTitle(@RequestBody Map<String, Object> request) {
		try {
			String riskRegisterId = (String) request.get("id");
			String registerName = (String) request.get("registerName");

			Map<String, Object> result = riskRegisterService.updateRiskRegisterTitle(riskRegisterId, registerName.trim());

			if ((Boolean) result.get("success")) {
				return ResponseEntity.ok(result);
			} else {
				return ResponseEntity.badRequest().body(result);
			}

		} catch (Exception e) {
			LOGGER.error("Error updating risk register title: {}", StringUtils.getTraceString(e));
			Map<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("message", "Internal server error: " + e.getMessage());
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
		}
	}

	/**
	 * Lists the fields whose saved value differs from the original text values. An empty list
	 * comes back when there is nothing to compare against. Probability and impact are compared by
	 * title.
	 */
	private List<Map<String, String>> buildAiModifications(Map<String, String> original, Risk savedRisk) {
		List<Map<String, String>> modifications = new ArrayList<>();
		if (original == null || original.isEmpty() || savedRisk == null) {
			return modifications;
		}
		addModificationIfChanged(modifications, "riskTitle",
				original.get("riskTitle"), savedRisk.getRiskTitle(), false);
		addModificationIfChanged(modifications, "riskDesc",
				original.get("riskDesc"), savedRisk.getRiskDesc(), true);
		addModificationIfChanged(modifications, "mitigationActions",
				original.get("mitigationActions"), savedRisk.getMitigationActions(), true);
		String savedProbability = savedRisk.getProbability() != null
				? savedRisk.getProbability().getTitle() : null;
		addModificationIfChanged(modifications, "probability",
				original.get("probability"), savedProbability, false);
		String savedImpact = savedRisk.getImpact() != null
				? savedRisk.getImpact().getTitle() : null;
		addModificationIfChanged(modifications, "impact",
				original.get("impact"), savedImpact, false);
		return modifications;
	}

	/**
	 * Null counts as the empty string. HTML fields are compared after normalising and plain fields
	 * after trimming, but the entry records the untrimmed values. For example, " Title " against
	 * "Title" adds nothing.
	 */
	private void addModificationIfChanged(List<Map<String, String>> modifications, String field,
			String originalValue, String savedValue, boolean isHtml) {
		String orig = originalValue == null ? "" : originalValue;
		String saved = savedValue == null ? "" : savedValue;
		String origNorm = isHtml ? normalizeHtmlForCompare(orig) : orig.trim();
		String savedNorm = isHtml ? normalizeHtmlForCompare(saved) : saved.trim();
		if (!origNorm.equals(savedNorm)) {
			Map<String, String> entry = new HashMap<>();
			entry.put("field", field);
			entry.put("original", orig);
			entry.put("saved", saved);
			modifications.add(entry);
		}
	}

	/**
	 * Reduces markup to comparable text, so "<p>A&amp;B</p><p>C</p>" becomes "A&B C".
	 */
	private String normalizeHtmlForCompare(String html) {
		if (html == null || html.isEmpty()) {
			return "";
		}
		// Replace <br> tags with newline
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n");
		// Replace </p> with newline
		text = text.replaceAll("(?i)</p\\s*>", "\n");
		// Replace </li> with newline
		text = text.replaceAll("(?i)</li\\s*>", "\n");
		// Strip all remaining HTML tags
		text = text.replaceAll("<[^>]+>", "");
		// Decode common HTML entities
		text = text.replace("&nbsp;", " ");
		// Entities are decoded only after tags are stripped, so escaped markup such as &lt;b&gt;
		// survives as literal text.
		text = text.replace("&amp;", "&");
		text = text.replace("&lt;", "<");
		text = text.replace("&gt;", ">");
		text = text.replace("&quot;", "\"");
		text = text.replace("&#39;", "'");
		// Collapse whitespace and trim
		text = text.replaceAll("\\s+", " ").trim();
		return text;
	}

    @RequestMapping(value = "/resync-tfs-risk", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncTfsRisk(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> result = new HashMap<>();
        String metaMap = (String) request.get("metaMap");
        String syncId = (String) request.get("syncId");
        String almId = (String) request.get("almId");
        String riskRegisterId = (String) request.get("riskRegisterId");
        List<Map> syncGroups = (List<Map>) request.get("syncGroups");
        Boolean readonly = (Boolean) request.get("readonly");
        HashMap<String, Object> params = new HashMap<>();
        if (readonly != null) {
            params.put("readonly", readonly);
        } else {
            params.put("readonly", false);
        }
        if (request.containsKey("dontAddRisks")) {
            params.put("dontAddRisks", request.get("dontAddRisks"));
        }
        if (request.containsKey("deleteRisks")) {
            params.put("deleteRisks", request.get("deleteRisks"));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (PropertyValidator.isValid(syncGroups)) {
                    ArrayList<Object> resyncResults = new ArrayList<>();
                    for (Map<String, Object> group : syncGroups) {
                        if (group.containsKey("filterId")) {
                            try {
                                Map<String, Object> resyncResult = tfsRiskService.resyncRisks(null, (String) group.get("filterId"), riskRegisterId, params);
                                onBackgroundTaskCompleted(resyncResult, syncId, "ResyncTfsCompleted", false);
                            } catch (Exception e) {
                                LOGGER.error(StringUtils.getTraceString(e));
                            }
                        } else if (group.containsKey("itemIds")) {
                            try {
                                Map<String, Object> resyncResult = tfsRiskService.resyncRisks((List<String>) group.get("itemIds"), null, riskRegisterId, params);
                                onBackgroundTaskCompleted(resyncResult, syncId, "ResyncTfsCompleted", false);
                            } catch (Exception e) {
                                LOGGER.error(StringUtils.getTraceString(e));
                            }
                        }
                    }
                    HashMap<String, Object> finalResult = new HashMap<>();
                    finalResult.put("results", resyncResults);
                    onBackgroundTaskCompleted(finalResult, syncId, "ResyncTfsCompleted", true);
                }
            }
        }).start();

        return new ResponseEntity(result, HttpStatus.OK);
    }

    private static Object escapeSpreadsheetFormula(Object value) {
        if (value instanceof String) {
            String text = (String) value;
            if (!text.isEmpty() && "=+-@\t\r".indexOf(text.charAt(0)) >= 0) {
                return "'" + text;
            }
        }
        return value;
    }
}
