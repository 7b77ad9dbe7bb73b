package com.bradevan.safe.service;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardFilterRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.HierarchyLevelRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.JiraAlmAccountMetaRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSMetaRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.TFSProcessRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.Date;
import com.google.common.collect.Lists;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import java.util.HashSet;
import java.util.Set;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.context.SecurityContextHolder;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import java.util.Collection;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.bradevan.safe.utils.MongoSyncUtils;
import java.util.Iterator;
import java.util.stream.Collectors;
import com.google.common.collect.Sets;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.FieldMapping;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import com.google.gson.GsonBuilder;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import java.util.TimeZone;
import static com.bradevan.safe.utils.PropertyValidator.isValid;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.TFSItemLinkType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import java.util.Arrays;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.TFSPreferences;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.utils.EncDecUtility;
import java.util.UUID;
import java.util.function.Consumer;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Conversation;
import java.text.ParseException;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

	/** Progress callback of the current thread's project linking (PIController sets and clears it). */
	private final ThreadLocal<Consumer<Map<String, Object>>> progressSink = new ThreadLocal<>();

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private TFSMetaRepository tfsMetaRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private TFSPreferencesRepository tfsPreferencesRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	@Autowired
	private Environment environment;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private JiraAlmAccountMetaRepository jiraAlmAccountMetaRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private EpicFeaturesRepository epicFeaturesRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private ItemTypeRepository itemTypeRepository;

	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;

	@Autowired
	private FieldsRepository fieldsRepository;

	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private LocalMailSender mailSender;

	@Autowired
	private NotificaitonServiceImpl notificationServiceImpl;

	@Autowired
	private BoardFilterRepository boardFilterRepository;

	@Autowired
	private TFSProcessRepository tfsProcessRepository;

	@Autowired
	private ReleaseTrainService releaseTrainService;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private RTItemTfsSyncService itemTfsSyncService;

	@Autowired
	private HierarchyLevelRepository hierarchyLevelRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;

	@Autowired
	private ScoreCardService scoreCardService;

	@Autowired
	private ConversationRepository conversationRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private CompanyRepository companyRepository;


	/**
	 * Refreshes the stored link types for the account, creating its TFSMeta on first use.
	 */
	@Override
	public void fetchTFSMeta(AlmAccount almAccount) {
		Object tfsLinkTypesStr = tfsUtils.getRelationShipTypes(almAccount);
		TFSMeta tfsMeta = tfsMetaRepository.findByAlmAccount(almAccount);
		if(!PropertyValidator.isValid(tfsMeta)) {
			tfsMeta = new TFSMeta();
			tfsMeta.setAlmAccount(almAccount);
		}
		// getRelationShipTypes hands back either the link-types JSON as a String or a
		// BradevanJiraException object as a value, not thrown. Only the String case updates the
		// record; otherwise the existing link types stay and the record is still saved.
		if(tfsLinkTypesStr instanceof String) {
			tfsMeta.setLinkTypes((String) tfsLinkTypesStr);
		} else {
			BradevanJiraException e = (BradevanJiraException) tfsLinkTypesStr;
		}
		tfsMetaRepository.save(tfsMeta);
	}

	@Override
	public String fetchTFSProjects(AlmAccount almAccount) {
		try {
			return tfsUtils.getTFSProjectsByPage(almAccount);
		} catch (BradevanJiraException ex) {
			throw ex;
		}
	}
	
	/**
	 * With eagerFetch false, cached link types from jiraAlmAccountMeta are tried first and TFS is
	 * called only when none are cached. With eagerFetch true, TFS is always called. The returned
	 * map may hold linkTypes, tfsALMErrorCode and tfsALMErrorMessage, or none of these.
	 */
	@Override
	public HashMap<String, Object> retrieveJiraIssueLinkTypesList(AlmAccount almAccount, boolean eagerFetch) {
		List<JiraIssueLinkType> linkTypes=null;
		String linkTypesStr = null;
		HashMap<String, Object> responseJson = new HashMap<>();
		
		//Search in DB
		if(!eagerFetch) {
			// Requires a user context with a current company; the cache lookup is limited to that
			// tenant.
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query();
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("almAccountId").is(almAccount.getId()));
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("jiraAlmAccountMeta").find(query.getQueryObject());
			// Only the first matching meta document is read.
			if(dbCursorPrefix.hasNext()){
				DBObject vo = dbCursorPrefix.next();
				if(PropertyValidator.isValid(vo)){
					linkTypesStr = (String) vo.get("issueLinkTypes");
					ItemLinkType itemLinkType = itemLinkTypeRepository.findByAlmAccountId(almAccount.getId());
					if(!PropertyValidator.isValid(itemLinkType)) {
						saveTFSLinkType(linkTypesStr, almAccount.getId());
					}
				}
			}
		}
		
		if(!PropertyValidator.isValid(linkTypesStr) || eagerFetch){
			Object tfsLinkTypesStr = tfsUtils.getRelationShipTypes(almAccount);
			if(tfsLinkTypesStr instanceof String) {
				linkTypesStr = (String) tfsLinkTypesStr;
				JiraAlmAccountMeta accountMeta = jiraAlmAccountMetaRepository.findByAlmAccountId(almAccount.getId());
				if(!PropertyValidator.isValid(accountMeta)) {
					accountMeta = new JiraAlmAccountMeta(almAccount.getId());
				}
				accountMeta.setIssueLinkTypes(linkTypesStr);
				accountMeta = jiraAlmAccountMetaRepository.save(accountMeta);
				
				ItemLinkType itemLinkType = itemLinkTypeRepository.findByAlmAccountId(almAccount.getId());
				// Existing ItemLinkType records for the account are deleted and rebuilt from the
				// fresh string. When none exist, nothing is created here; the cached branch
				// creates them on a later non-eager call.
				if(PropertyValidator.isValid(itemLinkType)) {
					itemLinkTypeRepository.deleteByAlmAccountId(almAccount.getId());
					saveTFSLinkType(linkTypesStr, almAccount.getId());
				}
			} else {
				BradevanJiraException exception = (BradevanJiraException) tfsLinkTypesStr;
				// The error fields are added when the code is missing or differs from 200. The
				// linkTypes key is then absent unless a cached string was read earlier.
				if(!PropertyValidator.isValid(exception.getCode()) || !exception.getCode().equals(200)) {
					responseJson.put("tfsALMErrorCode", exception.getCode());
					responseJson.put("tfsALMErrorMessage", exception.getAlmError());
				}
			}
		}
		
		if(PropertyValidator.isValid(linkTypesStr))
			responseJson.put("linkTypes", linkTypesStr);
		
		return responseJson;
	}

	
	/**
	 * tfsProjectIds is a comma-separated list such as "a,b"; entries are not trimmed. Each id
	 * costs several TFS calls: the project, item types, teams, fields, the fields of each item
	 * type, and area nodes.
	 */
	private List<TFSProject> linkTFSProjects(String tfsProjectIds, AlmAccount almAccount, TFSProject tfsProject) throws BradevanJiraException {
		/*
		 * Split tfsProjects ids into array of ids and then create mapping records in
		 * Database
		 */
		String[] tfsProjectIdsArray = tfsProjectIds.split(",");
		List<TFSProject> tfsProjects = new ArrayList<>();
		
		// When an existing project is edited, calls run as the account that first fetched it, if
		// that account can be resolved. With no recorded fetcher, the passed account is flagged as
		// a tagged user; this flag changes the caller's object.
		if(PropertyValidator.isValid(tfsProject) && PropertyValidator.isValid(tfsProject.getId())) {
			//Switching user
			if(PropertyValidator.isValid(tfsProject.getFetchedBy())) {
				AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(tfsProject.getFetchedBy(), almAccount);
				if(PropertyValidator.isValid(taggedAlmAccount))
					almAccount = taggedAlmAccount;
			} else {
				almAccount.setIsTaggedUser(true);
			}
		}
	
		// A failed fetch or JSON parse for any id aborts the whole call and nothing is returned
		// for saving. Webhooks already created for earlier ids stay in place.
		for(String projectId : tfsProjectIdsArray) {
			/*
			 * For each project id get corresponding project json and parse it. Extract id,
			 * name, url, state, item types and fields (all the fields and their allowed
			 * values)
			 */
			String tfsProjectStr = null;
			try {
				tfsProjectStr = tfsUtils.getTFSProject(projectId, almAccount);
			} catch (BradevanJiraException e) {
				throw e;
			}
			try {
				JSONObject projectObject = new JSONObject(tfsProjectStr);
				// Every project gets a fresh ObjectId. When editing, it is replaced below so the
				// later save overwrites the existing record instead of adding one.
				String id = ObjectId.get().toString();
				String tfsId = projectObject.optString("id");
				String name = projectObject.getString("name");
				String url = projectObject.getString("url");
				String state = projectObject.getString("state");
				emitProgress("Linking project " + name);
				
				TFSProject tfsProjectTemp = new TFSProject(id,tfsId,name, url, state);
				if(PropertyValidator.isValid(tfsProjects)) {
					tfsProjectTemp.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
				}
				// The capabilities block is optional. Without it, the process id and name stay
				// unset and linking continues.
				try {
					JSONObject capabilitiesObject = projectObject.getJSONObject("capabilities");
					JSONObject processTemplateObject = capabilitiesObject.getJSONObject("processTemplate");
					String templateName = processTemplateObject.getString("templateName");
					String templateTypeId = processTemplateObject.getString("templateTypeId");
					tfsProjectTemp.setTfsProcessId(templateTypeId);
					tfsProjectTemp.setTfsProcessName(templateName);
				} catch(Exception ee) {
					
				}
						
				// Editing keeps the stored id and the user-chosen estimation, date and selected
				// field mappings. Everything else is refreshed from TFS.
				if(PropertyValidator.isValid(tfsProject) && PropertyValidator.isValid(tfsProject.getId())) {
					//Edit Supported values
					tfsProjectTemp.setId(tfsProject.getId());
					tfsProjectTemp.setItemEstimationField(tfsProject.getItemEstimationField());
					tfsProjectTemp.setSubItemEstimationField(tfsProject.getSubItemEstimationField());
					tfsProjectTemp.setItemDueDateField(tfsProject.getItemDueDateField());
					tfsProjectTemp.setSubItemDueDateField(tfsProject.getSubItemDueDateField());
					tfsProjectTemp.setItemStartDateField(tfsProject.getItemStartDateField());
					tfsProjectTemp.setItemEndDateField(tfsProject.getItemEndDateField());
					tfsProjectTemp.setSubItemStartDateField(tfsProject.getSubItemStartDateField());
					tfsProjectTemp.setSubItemEndDateField(tfsProject.getSubItemEndDateField());
					tfsProjectTemp.setSelectedFields(tfsProject.getSelectedFields());
				}

				
				String tfsItemTypesStr = tfsUtils.getProjectItemTypes(tfsProjectTemp.getTfsId(), almAccount);
				String tfsTeamsStr = tfsUtils.getProjectTeamsByPage(tfsProjectTemp.getTfsId(),almAccount);
				String tfsAllFieldsStr = tfsUtils.getProjectAllFields(tfsProjectTemp.getTfsId(), almAccount);
				
				JSONObject allFieldsObject = new JSONObject(tfsAllFieldsStr);
				JSONArray fieldsArray = allFieldsObject.getJSONArray("value");
				Map<String,JSONObject> allFieldsMap = new HashMap<>();
				// Fields are indexed by referenceName so each item type's fields can be enriched
				// below. Entries without a referenceName are skipped.
				for(int fieldIndex=0; fieldIndex<fieldsArray.length(); fieldIndex++) {
					try {
						JSONObject fieldObject = fieldsArray.getJSONObject(fieldIndex);
						String fieldRefName = fieldObject.getString("referenceName");
						allFieldsMap.put(fieldRefName, fieldObject);
					} catch(Exception ee) {
						
					}
				}
			
				//for each item type fetch the fields with allowed values
				//add it to item types json
				JSONObject itemTypesObject = new JSONObject(tfsItemTypesStr);
				JSONArray itemTypesArray = itemTypesObject.getJSONArray("value");
				JSONObject itemTypesWithFields = new JSONObject();
				tfsProjectTemp.setIconByItemType(new HashMap<>());
				// A failure inside one item type is logged and that type is skipped, so the
				// remaining types are still processed. Its icon may already be recorded, and its
				// raw fields entries are left in place.
				for(int itemTypeIndex=0; itemTypeIndex<itemTypesArray.length(); itemTypeIndex++) {
					try {
						JSONObject itemTypeObject = itemTypesArray.getJSONObject(itemTypeIndex);
						String itemTypeName = itemTypeObject.getString("name");
						JSONObject icon = itemTypeObject.getJSONObject("icon");
						String iconURL = icon.getString("url");
						tfsProjectTemp.getIconByItemType().put(itemTypeName, iconURL);
						String itemTypeFields = tfsUtils.getProjectItemTypeFields(tfsProjectTemp.getTfsId(), itemTypeName, almAccount);
						itemTypesWithFields = new JSONObject(itemTypeFields);
						JSONArray itemTypeWithFieldsArray = itemTypesWithFields.getJSONArray("value");
						
						for(int j = 0; j < itemTypeWithFieldsArray.length() ; j++){
							JSONObject fieldObject = itemTypeWithFieldsArray.getJSONObject(j);
							// Fields missing from the project-wide list keep their own attributes
							// and get no type or readOnly.
							if(fieldObject.isNull("referenceName") || !allFieldsMap.containsKey(fieldObject.get("referenceName"))){
							continue;
							}
							JSONObject fieldMapObj = allFieldsMap.get(fieldObject.get("referenceName"));
							fieldObject.put("type",fieldMapObj.get("type"));
							fieldObject.put("readOnly",fieldMapObj.get("readOnly"));
						}
						// Only the enriched field list is kept on the item type; the raw fields,
						// fieldInstances and xmlForm entries are dropped before storing.
						itemTypeObject.put("fieldsWithAllowedValues", itemTypesWithFields);
						itemTypeObject.remove("fields");
						itemTypeObject.remove("fieldInstances");
						itemTypeObject.remove("xmlForm");

					} catch(Exception e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString(); // stack trace as a string
						LOGGER.error(" :: JSON Exception ..  "+sStackTrace);
					}
				}
				
				String classificationNodes = tfsUtils.getProjectAreaNodes(tfsProjectTemp.getTfsId(), null, almAccount);
				tfsProjectTemp.setClassificationNodes(classificationNodes);
				
				// itemTypesStr keeps the raw TFS response, while itemTypesJSON holds the enriched
				// copy built above.
				tfsProjectTemp.setItemTypesStr(tfsItemTypesStr);
				tfsProjectTemp.setItemTypesJSON(itemTypesObject.toString());
				
				tfsProjectTemp.setFieldsStr(tfsAllFieldsStr);
				tfsProjectTemp.setTeamsStr(tfsTeamsStr);

				tfsProjects.add(tfsProjectTemp);
				createWebhookInTFS(almAccount,projectId);
			}catch(JSONException jsonException) {
				jsonException.printStackTrace();
				throw jsonException;
			}
		
		}		
		return tfsProjects;		
	}

	@Override
	public List<TFSProject> linkTFSProjectsWithSolution(String tfsProjectIds ,String solutionId, AlmAccount almAccount, TFSProject tfsProject) {	
		try {
			List<TFSProject> tfsProjects = linkTFSProjects(tfsProjectIds, almAccount, tfsProject);
			SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionId);
			if(PropertyValidator.isValid(tfsProjects)) {
				tfsProjects.forEach(project -> {
					project.setSolutionId(solutionId);

					// solutionIds gains solutionId at most once, so relinking to the same solution
					// adds no duplicate. solutionId itself is always overwritten with the latest
					// solution.
					if(PropertyValidator.isValid(project.getSolutionIds())){
						if(!project.getSolutionIds().contains(solutionId)){
							project.getSolutionIds().add(solutionId);
						}
					}else {
						if(!PropertyValidator.isValid(project.getSolutionIds())){
							project.setSolutionIds(new ArrayList<>());
						}
						project.getSolutionIds().add(solutionId);
					}


					project.setAlmAccount(almAccount);
					// WSJF fields are copied only from solution-board configurations whose almId
					// matches this account. Each of the two fields is set only when its
					// apply-to-all flag is on.
					if(PropertyValidator.isValid(solutionBoard) && PropertyValidator.isValid(solutionBoard.getSolutionBoardWsjFAlmConfiguration())){
						solutionBoard.getSolutionBoardWsjFAlmConfiguration().forEach(config-> {
							if(config.getAlmId().equals(almAccount.getId())) {
								if(config.isApplyToAll()){
									project.setWsjfAlmField(config.getAlmField());
								}
								if(config.isApplyToAllForUnplannedFeatures()){
									project.setWsjfAlmFieldForUnplannedFeatures(config.getAlmFieldForUnplannedFeatures());
								}
							}
						});
					}
				});
			}
			
			// All projects from this call are saved in one batch.
			return tfsProjectRepository.save(tfsProjects);
							
		} catch(BradevanJiraException e) {
			throw e;
		}
	}

	@Override
	public void setProgressSink(Consumer<Map<String, Object>> progressSink) {
		this.progressSink.set(progressSink);
	}

	@Override
	public void clearProgressSink() {
		this.progressSink.remove();
	}

	private void emitProgress(String label) {
		Consumer<Map<String, Object>> sink = progressSink.get();
		if (sink != null) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("label", label);
			sink.accept(data);
		}
	}

	/**
	 * Uses the ALM account almId when given, else the account of the session's TFS ALM configuration.
	 */
	@Override
	public List<TFSProject> linkTFSProjectsWithSession(String tfsProjectIds, String sessionId, TFSProject tfsProject, String almId) throws BradevanJiraException {
		Session session = sessionRepository.findOne(sessionId);
		AlmAccount almAccount = PropertyValidator.isValid(almId) ? almAccountRepository.findOne(almId)
				: session.getTfsAlmConfigurations().getAlmAccount();
		try {
			List<TFSProject> tfsProjects = linkTFSProjects(tfsProjectIds, almAccount, tfsProject);
			if(PropertyValidator.isValid(tfsProjects)) {
				tfsProjects.forEach(project -> project.setSessionId(sessionId));
			}
			
			return tfsProjectRepository.save(tfsProjects);
		} catch(BradevanJiraException e) {
			throw e;
		}
	}
	
	/**
	 * The key joins project id, item type and title with no separator. For example, "P1", "Bug"
	 * and "New" give "P1BugNew". A later status with the same key replaces the earlier one.
	 */
	private HashMap<String, Status> getStatusesMap(List<Status> statuses) {
		HashMap<String ,Status> statusMap = new HashMap<>();
		for(Status status : statuses) {
			String key = status.getTfsProjectId() + status.getItemType() + status.getTitle();
			statusMap.put(key, status);
		}
		return statusMap;
	}

	@Override
	public void linkDependencyWorkflow(SessionBoard sessionBoard) {

		// The first workflow of type "Dependency" is reused. A default one is created only when
		// none exist, and the session is saved in both cases.
		List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("Dependency");
		if(PropertyValidator.isValid(workFlowList)){
			sessionBoard.getSession().setDependencyWorkFlow(workFlowList.get(0));
		}else{
			sessionBoard.getSession().setDependencyWorkFlow(createDefaultDependencyWorkflow());
		}
		sessionRepository.save(sessionBoard.getSession());

	}

	@Override
	public WorkFlow createDefaultDependencyWorkflow() {

		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Dependency Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType("Dependency");

		ArrayList<Status> statusList = new ArrayList<Status>();

		for (int j = 0; j < 4; j++) {

			if (j == 0) {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("ToDo");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0)
						status.setTitle("Waiting for Acceptance");
					else if (i == 1)
						status.setTitle("Accepted");
					else
						status.setTitle("Not Started");
					statusList.add(status);
				}
			} else if (j == 1) {
				Status status = new Status();
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setCategory("InProgress");
				status.setTitle("In Progress");
				statusList.add(status);
			} else if (j == 2) {
				for (int i = 0; i < 2; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0)
						status.setTitle("Done");
					else if (i == 1)
						status.setTitle("Done with Acceptance");
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Misc");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0)
						status.setTitle("Blocked");
					else if (i == 1)
						status.setTitle("Ignored ");
					else
						status.setTitle("Integrated");
					statusList.add(status);
				}
			}
		}

		// The workflow is saved before its statuses, which refer to it.
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);

		return defaultScheme;

	}

	@Override
	public void fetchTFSSubItems(List<String> tfsIds, String sessionBoardId, List<String> relationTypes, String parentId,
			TeamContainer teamContainer, IssueType issueType, String metaMap, AlmAccount almAccount,
			String tfsSprintPath, String tfsAreaPath) {

		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		List<Status> statuses = statusRepository.findBySessionId(board.getSession().getId());
		HashMap<String, Status> statusMap = getStatusesMap(statuses);
		List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(board.getSession().getId());
		Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
		// Projects are indexed by TFS id and by name. On a duplicate key the later project wins.
		if (PropertyValidator.isValid(tfsProjects)) {
			for (TFSProject tfsProject : tfsProjects) {
				tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
				tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
			}
		}

		// Child items are linked only to this board.
		List<SessionBoard> sessionBoards = new ArrayList<>();
		sessionBoards.add(new SessionBoard(sessionBoardId));

		Item parentItem = this.itemRepository.findById(parentId);

		// Update parent releation type
		if (PropertyValidator.isValid(relationTypes) && PropertyValidator.isValid(parentItem)
				&& PropertyValidator.isValid(parentItem.getTfsLinkTypes())) {
			// Only the first relation type is used. It names the link as seen from the child, so
			// it is flipped to the parent's side: a type ending in "-Forward" becomes "-Reverse"
			// and the reverse way round. Other types are kept as they are.
			String tfsLinkType = relationTypes.get(0);

			if (PropertyValidator.isValid(tfsLinkType) && tfsLinkType.endsWith("-Forward"))
				tfsLinkType = tfsLinkType.replace("-Forward", "-Reverse");
			else if (PropertyValidator.isValid(tfsLinkType) && tfsLinkType.endsWith("-Reverse"))
				tfsLinkType = tfsLinkType.replace("-Reverse", "-Forward");

			// The parent is saved only when the flipped type is new, so repeated fetches add no
			// duplicate link types.
			if (parentItem.getTfsLinkTypes().indexOf(tfsLinkType) == -1) {
				parentItem.getTfsLinkTypes().add(tfsLinkType);
				itemRepository.save(parentItem);
			}

		}

		List<Item> childItems = new ArrayList<>();
		String childIds = String.join(",", tfsIds);
		String childItemsStr = tfsUtils.getItems("1", childIds, almAccount);

		List<ItemSyncMapper> syncMappers = null;
		// Sync mappers are loaded only when no team container was passed in. An explicit container
		// skips all sprint and area mapping below.
		if (teamContainer == null)
			syncMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardId));

		// Team mappings are keyed by Kendis team id. The mapper loop below only considers teams
		// found here.
		HashMap<String, TFSTeamMapping> tfsTeamMapping = new HashMap<>();
		if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())
				&& PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations().getTeamMappings())) {
			for (TFSTeamMapping mappedTeam : board.getSession().getTfsAlmConfigurations().getTeamMappings())
				tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
		}

		try {
			JSONObject dataObjects = new JSONObject(childItemsStr);
			dataObjects = new JSONObject(childItemsStr);
			JSONArray itemsArray = dataObjects.getJSONArray("value");
			// The long division happens before the Double is made, so the fraction is dropped. For
			// example, 123,456,789,000 ns gives 1,234,567.0. Every item in this batch shares this
			// sequence.
			Double sysSequence = new Double(System.nanoTime() / 100000);
			Map<String, Object> extraFields = new HashMap<>();
			extraFields.put("sequence", sysSequence);
			extraFields.put("statusMap", statusMap);
			extraFields.put("type", Item.USER_STORY);

			for (int i = 0; i < itemsArray.length(); i++) {

				try {
					JSONObject itemObject = itemsArray.getJSONObject(i);
					JSONObject tfsFields = itemObject.getJSONObject("fields");

					String iterationPath = (String) tfsFields.get("System.IterationPath");
					String areaPath = (String) tfsFields.get("System.AreaPath");

					// The shared extraFields carry the batch sequence, the session's status map
					// and the item type into the conversion.
					Map<String, Object> itemMap = getKendisItemFromTFSItem(board.getSession(), null, itemObject,
							tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
					Item item = (Item) itemMap.get("item");
					item.setType(Item.USER_STORY);
					item.setParent(parentItem);
					item.setSessionBoards(sessionBoards);
					// A fresh list means a passed-in container is the item's only one until
					// mapping replaces it.
					item.setTeamContainers(new ArrayList<>());

					if (teamContainer != null)
						item.getTeamContainers().add(teamContainer);

					item.setCreatedOn(new Date());
					item.setCreatedBy(UserContextUtil.getUserContext().getUsername());
					item.applySprintDates(board.getSession(), null, null);

					// An explicit target sprint replaces the item's own iteration path. Team
					// matching below then uses the sprint the item is being moved to.
					if (tfsSprintPath != null) {
						iterationPath = tfsSprintPath;
						item.setTfsIterationPath(iterationPath);
					}
					if (!PropertyValidator.isValid(teamContainer) && PropertyValidator.isValid(syncMappers)
							&& PropertyValidator.isValid(iterationPath)) {

						List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();

						for (ItemSyncMapper syncMapper : syncMappers) {

							if (PropertyValidator.isValid(syncMapper)
									&& PropertyValidator.isValid(syncMapper.getTfsSprint())
									&& tfsTeamMapping.containsKey(syncMapper.getTeam().getId())
									&& !board.getSession().getAreaPathDisabled()) {
							}
							if (PropertyValidator.isValid(syncMapper)
									&& PropertyValidator.isValid(syncMapper.getTfsSprint())
									&& iterationPath.equals(syncMapper.getTfsSprint().getIterationPath())
									&& tfsTeamMapping.containsKey(syncMapper.getTeam().getId())) {
								if (!board.getSession().getAreaPathDisabled()) {
									TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(syncMapper.getTeam().getId());
									if (PropertyValidator.isValid(areaPath)) {
										// Sub-area mode matches the exact path or anything under
										// it. Mapping "P\Team" matches "P\Team\Sub" but not
										// "P\TeamX", because the prefix includes the separator.
										if (_tfsTeamMapping.getIncludeSubAreaPaths()) {
											boolean inTeamAreaPath = areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
													|| areaPath.startsWith(_tfsTeamMapping.getTfsAreaPath() + "\\");
											// inListedAreaPath stays true when the team lists no extra area
											// paths. In that case every mapper for this sprint and
											// team is accepted.
											boolean inListedAreaPath = true;

											if (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())) {
												inListedAreaPath = false;
												for (String aPath : _tfsTeamMapping.getTfsAreaPathsForTeam()) {
													if (areaPath.equals(aPath) || areaPath.startsWith(aPath + "\\")) {
														inListedAreaPath = true;
														break;
													}
												}
											}

											if (inTeamAreaPath || inListedAreaPath)
												matchedSyncMappers.add(syncMapper);
										} else {
											// Without sub-areas, only exact matches on the team
											// path or one of its listed paths count.
											if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath()) || (PropertyValidator
													.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())
													&& _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath)))
												matchedSyncMappers.add(syncMapper);
										}
									}

								} else {
									// With area paths disabled, a matching sprint and mapped team
									// are enough.
									matchedSyncMappers.add(syncMapper);
								}
							}
						}

						boolean parentItemMappingFound = false;
						boolean newSubItemMappingFound = false;
						if (PropertyValidator.isValid(matchedSyncMappers)) {
							newSubItemMappingFound = true;

							// When several mappers match, the first one whose area path matches
							// exactly wins. If none match exactly, all of them are kept.
							if (matchedSyncMappers.size() > 1) {
								for (ItemSyncMapper syncMapper : matchedSyncMappers) {
									TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(syncMapper.getTeam().getId());

									if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath()) || (PropertyValidator
											.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())
											&& _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
										matchedSyncMappers.clear();
										matchedSyncMappers.add(syncMapper);
										break;
									}
								}
							}

							// Each mapper replaces the item's team containers, so the item ends up
							// with the container of the last mapper processed.
							for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {

								TeamContainer newTeamContainer = null;
								// Reusing the parent's container for the same team and container
								// keeps the parent and child on one shared record.
								if (PropertyValidator.isValid(parentItem.getTeamContainers())) {

									for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {

										if (parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam())
												&& parentTeamContainer.getContainer()
														.equals(itemSyncMapper.getContainer())) {
											item.setTeamContainers(new ArrayList<>());

											item.getTeamContainers().add(parentTeamContainer);
											newTeamContainer = parentTeamContainer;
											parentItemMappingFound = true;
											item.applySprintDates(board.getSession(), null, null);
											break;
										}
									}
								}

								// Otherwise a new suspended container is created with a sequence
								// 1000 above the batch's. It is saved before it is attached, then
								// also added to the parent, which is saved again.
								if (!parentItemMappingFound) {
									TeamContainer _teamContainer = new TeamContainer();
									newTeamContainer = _teamContainer;
									_teamContainer.setTeam(itemSyncMapper.getTeam());
									_teamContainer.setContainer(itemSyncMapper.getContainer());
									_teamContainer.setSequence((Double) extraFields.get("sequence") + 1000);
									_teamContainer.setSuspendActivity(true);
									_teamContainer = teamContainerRepository.save(_teamContainer);
									item.setTeamContainers(new ArrayList<>());
									item.getTeamContainers().add(_teamContainer);
									item.applySprintDates(board.getSession(), null, null);

									if (parentItem.getTeamContainers() == null)
										parentItem.setTeamContainers(new ArrayList<>());
									parentItem.getTeamContainers().add(_teamContainer);
									itemRepository.save(parentItem);

								} else {
									item.setTeamContainers(new ArrayList<>());
									item.getTeamContainers().add(newTeamContainer);
								}

							}
						}

					}

					childItems.add(item);

					KendisUtils.addChanges(false, true, item, null);

				} catch (JSONException e1) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e1.printStackTrace(pw);
					String sStackTrace = sw.toString();
					LOGGER.error(" :: JSON Exception .. " + " " + sStackTrace);
				}

			}

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString();
			LOGGER.error(" :: Exception while conversiion .. " + " " + sStackTrace);
		}

		if (PropertyValidator.isValid(childItems)) {
			// Items are saved before the audit thread starts, so its lookups by id find stored
			// items. Audit entries are written only for stored items that have a parent.
			itemRepository.save(childItems);
			customRepositoryImpl.bulkLogs(sessionBoardId, childItems, null, null, almAccount.getTenant());

			new Thread(() -> {

				childItems.forEach(item -> {
					Item dbItem = itemRepository.findById(item.getId());
					if (PropertyValidator.isValid(dbItem) && PropertyValidator.isValid(dbItem.getParent()))
						customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(dbItem);
				});
			}).start();
		}

		// This thread pushes the relation and sprint to TFS for each child. If the child list is
		// empty it sends nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (PropertyValidator.isValid(relationTypes) || PropertyValidator.isValid(tfsSprintPath)) {
					HashMap<String, Object> fields = new HashMap<>();
					try {
						if (PropertyValidator.isValid(relationTypes)) {
							JSONObject relationObj = null;

							relationObj = new JSONObject();
							relationObj.put("rel", relationTypes.get(0));
							relationObj.put("url", parentItem.getTfsURL());
							fields.put("relation", relationObj);
						}

						if (PropertyValidator.isValid(tfsSprintPath)) {

							// The team project is the first segment of the sprint path:
							// "Proj\Release 1\Sprint 3" gives "Proj". A path with no backslash is
							// used whole.
							int projectEnd = tfsSprintPath.indexOf("\\");
							String project = projectEnd >= 0 ? tfsSprintPath.substring(0, projectEnd) : tfsSprintPath;
							fields.put("teamProject", project);

							// With the team field enabled, the area path goes into the session's
							// team field reference. Otherwise it goes into "areaPath". If no area
							// path is given, it defaults to the project root only when the team
							// field is off.
							if (PropertyValidator.isValid(tfsAreaPath)) {
								if (board.getSession().getTeamFieldEnable())
									fields.put(board.getSession().getTeamFieldTeamRefrence(), tfsAreaPath);
								else
									fields.put("areaPath", tfsAreaPath);
							} else {
								if (!board.getSession().getTeamFieldEnable())
									fields.put("areaPath", project);
							}
							fields.put("iterationPath", tfsSprintPath);
						}

						for (Item childItem : childItems) {
							tfsUtils.updateItemInTFS(childItem.getTfsId(), fields, almAccount);
						}
					} catch (JSONException e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String sStackTrace = sw.toString();
						LOGGER.error(" :: Exception while conversiion .. " + " " + sStackTrace);
					}
				}

			}
		}).start();

		// PUSH
		if (metaMap != null) {
			JSONObject pushJson = new JSONObject();
			try {
				ObjectMapper mapper = new ObjectMapper();
				String childStr = mapper.writeValueAsString(childItems);

				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap.toString());
				pushJson.put("childItems", childStr);
				pushJson.put("parentId", parentItem.getId());
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException | JsonProcessingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

		}

	}

    /**
     * Refreshes WSJF ALM scores from TFS for the epics with the given TFS ids, then for the
     * features those epics link to. Only items already stored are updated and saved. The result
     * holds "epics", "updatedFeatures" and "newFeatures", plus "projectsNotLoaded" and
     * "dataStatus" when those occur.
     */
    @Override
    public HashMap<String, Object> fetchTFSEpicItemsScore(List<String> tfsIds, SolutionBoard solutionBoard, TFSFilter filter, AlmAccount _almAccount, String requestId, Boolean isResync) {

        HashMap<String, Object> responseMap = new HashMap<>();
        // The account is reloaded by id, and the reloaded copy is the one used for every TFS
        // request below.
        AlmAccount almAccount = almAccountRepository.findOne(_almAccount.getId());
        Map<String, Item> existingEpicsById = new HashMap<>();
        Map<String, Item> existingEpicsByTFSId = new HashMap<>();
        List<Item> epics = new ArrayList<>();
        List<Item> features = new ArrayList<>();
        Map<String, List<Item>> existingSessionFeaturesByKey = new HashMap<>();
        Map<String, String> newFeaturesEpicMap = new HashMap<>();
        List<Item> allEpics = new ArrayList<>();
        Map<String, Item> existingSolutionFeaturesByKey = new HashMap<>();
        List<Item> allNewFeatures = new ArrayList<>();
        List<Item> existingSolutionFeaturesToUpdate = new ArrayList<>();
        Map<String, Item> existingSolutionFeaturesById = new HashMap<>();
        List<Item> existingItems = null;
        // On a resync with a filter, this picks non-archived epics of the current user's tenant on
        // this board that either came from this filter or have one of the requested TFS ids,
        // newest update first. Otherwise it picks only board epics whose TFS id is in the list.
        if (PropertyValidator.isValid(filter) && isResync) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            Query query = new Query();
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
            query.addCriteria(Criteria.where("solutionBoard.$id").is(new ObjectId(solutionBoard.getId())));
            query.addCriteria(Criteria.where("type").is(Item.Type.Epic.toString()));
            // epics of this filter or with one of the requested TFS ids
            Criteria filterOrIdsCriteria = new Criteria().orOperator(Criteria.where("tfsFilter").is(filter.getTfsId()), Criteria.where("tfsId").in(tfsIds));
            query.addCriteria(filterOrIdsCriteria);
            existingItems = mongoTemplate.find(query, Item.class);
        } else {
            existingItems = itemRepository.findBySolutionBoardAndTfsIdInAndType(solutionBoard, tfsIds, Item.Type.Epic.toString());
        }
        List<String> existingEpicKeys = new ArrayList<>();
        // When two epics share a TFS id, the later one overwrites the earlier in the TFS-id map.
        // With the newest-first sort, the least recently updated one stays.
        for (Item existingEpic : existingItems) {
            existingEpicsById.put(existingEpic.getId(), existingEpic);
            existingEpicsByTFSId.put(existingEpic.getTfsId(), existingEpic);
            existingEpicKeys.add(existingEpic.getTfsId());
        }
        List<Item> existingSolutionFeatures = itemRepository.findBySolutionBoardAndTfsIdNotNullAndType(solutionBoard.getId(), Item.Type.Feature.toString());
        for (Item existingFeature : existingSolutionFeatures) {
            existingSolutionFeaturesById.put(existingFeature.getId(), existingFeature);
            existingSolutionFeaturesByKey.put(existingFeature.getTfsId(), existingFeature);
        }
        List<TFSProject> allTFSProjects = tfsProjectRepository.findBySolutionId(solutionBoard.getId());
        Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
        Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
        if (PropertyValidator.isValid(allTFSProjects)) {
            // For a TFS id seen before, the kept project is replaced only when it has no solution
            // id. The by-name map is updated in step, so both maps point to the same project.
            for (TFSProject tfsProject : allTFSProjects) {
                if (PropertyValidator.isValid(tfsProjectsMap.get(tfsProject.getTfsId()))) {
                    if (tfsProjectsMap.get(tfsProject.getTfsId()).getSolutionId() == null) {
                        tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                        tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                    }
                } else {
                    tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                    tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                }
            }
        }
        // TFS is queried with at most 100 ids per request, so 250 ids give requests of 100, 100
        // and 50. The list is copied first because partition returns views of its source.
        List<List<String>> subSetsEpicIdsToResync = Lists.partition(new ArrayList<>(tfsIds), 100);
        for (List<String> subSetParentIds : subSetsEpicIdsToResync) {
            String idsParentStr = String.join(",", subSetParentIds);
            String parentItemsStr = tfsUtils.getItems("1", idsParentStr, almAccount);

            try {
                JSONObject dataObjects = new JSONObject(parentItemsStr);
                JSONArray itemsArray = dataObjects.getJSONArray("value");
                Map<String, Object> extraFields = new HashMap<>();
                extraFields.put("type", Item.Type.Epic.toString());
                // The long division happens before the conversion, so the fraction is dropped. For
                // example, 1,234,567,890,000 ns gives 12,345,678.0.
                Double sysSequence = new Double(System.nanoTime() / 100000);
                extraFields.put("sequence", sysSequence);
                extraFields.put("type", Item.Type.Epic.toString());
                Map<String, Set<String>> newFeatureSetByEpicKey = new HashMap<>();
                Map<String, String> epicKeyByFeatureKey = new HashMap<>();
                for (int j = 0; j < itemsArray.length(); j++) {
                    try {
                        JSONObject itemObject = itemsArray.getJSONObject(j);
                        JSONObject tfsFields = itemObject.getJSONObject("fields");
                        Map<String, Object> itemMap = getKendisItemFromTFSItem(null, null, itemObject, tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
                        Item convertedItem = null;
                        // When no item could be built, the map's "project" entry is recorded in a
                        // "projectsNotLoaded" list, created on the first miss, and the work item
                        // is skipped.
                        if (PropertyValidator.isValid(itemMap.get("item"))) {
                            convertedItem = (Item) itemMap.get("item");
                        } else {
                            ArrayList<String> projectsNotLoaded = (ArrayList<String>) responseMap.get("projectsNotLoaded");
                            if (!PropertyValidator.isValid(projectsNotLoaded)) {
                                projectsNotLoaded = new ArrayList<>();
                                responseMap.put("projectsNotLoaded", projectsNotLoaded);
                            }
                            projectsNotLoaded.add((String) itemMap.get("project"));
                            continue;
                        }
                        // The stored epic is looked up by TFS id across all items, not only this
                        // board. The converted item supplies just that id, and none of its other
                        // values are copied.
                        Item epic = itemRepository.findByTfsId(convertedItem.getTfsId());
                        TFSProject tfsProject = (TFSProject) itemMap.get("project");
                        // The score is read only when the project names a WSJF field and TFS
                        // returns it as non-null. The int cast needs an integer JSON value; any
                        // other type throws and skips this epic through the catch below.
                        if (PropertyValidator.isValid(tfsProject.getWsjfAlmField()) && !tfsFields.isNull(tfsProject.getWsjfAlmField())) {
                            int tempAlmScore = (int) tfsFields.get(tfsProject.getWsjfAlmField());
                            epic.setAlmScoreField((double) tempAlmScore);
                        }
                        if (!itemObject.isNull("relations")) {
                            JSONArray relationsArray = itemObject.getJSONArray("relations");
                            if (PropertyValidator.isValid(relationsArray)) {
                                Set<String> tfsFeatureKeySet = new HashSet<>();
                                for (int k = 0; k < relationsArray.length(); k++) {
                                    JSONObject relationObject = relationsArray.getJSONObject(k);
                                    String rel = relationObject.getString("rel");
                                    List<String> relationsToFetch = new ArrayList<String>();
                                    // With filter mappings, the link types come from the first
                                    // mapping for the epic's project. If no mapping matches, the
                                    // list stays empty and no feature is taken. Without mappings,
                                    // the epic's own link types are used.
                                    if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
                                        // link types come from the first mapping of the epic's project
                                        for (TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
                                            if (epic.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
                                                relationsToFetch.addAll(backlogMappingLink.getLinkTypes());
                                                break;
                                            }
                                        }
                                    } else {
                                        relationsToFetch = epic.getTfsLinkTypes();
                                    }
                                    String relURL = relationObject.getString("url");
                                    if (PropertyValidator.isValid(relationsToFetch) && relationsToFetch.contains(rel)) {
                                        // The work item key is the last path segment of the
                                        // relation URL, so ".../workItems/42" gives "42".
                                        String workItemKey = relURL.substring(relURL.lastIndexOf("/") + 1);
                                        tfsFeatureKeySet.add(workItemKey);
                                        // A feature linked from several epics ends up mapped to
                                        // the epic processed last.
                                        epicKeyByFeatureKey.put(workItemKey, epic.getTfsId());
                                    }
                                }
                                // An epic that has relations gets an entry even when none of its
                                // links matched.
                                newFeatureSetByEpicKey.put(epic.getTfsId(), tfsFeatureKeySet);
                            }
                        }
                        epics.add(epic);
                    } catch (Exception e) {
                        System.out.print(e);
                    }
                }
                allEpics.addAll(epics);
                for (String epicKey : newFeatureSetByEpicKey.keySet()) {
                    Set<String> newFeatureKeys = newFeatureSetByEpicKey.get(epicKey);
                    if (PropertyValidator.isValid(newFeatureKeys)) {
                        for (String featureKey : newFeatureKeys) {
                            newFeaturesEpicMap.put(featureKey, epicKey);
                        }
                    }
                }
                if (PropertyValidator.isValid(newFeaturesEpicMap)) {
                    // Feature ids are also requested in chunks of at most 100.
                    List<List<String>> subSetsFeatureIds = Lists.partition(new ArrayList<>(newFeaturesEpicMap.keySet()), 100);
                    for (List<String> subSetFeatureIds : subSetsFeatureIds) {
                        if (PropertyValidator.isValid(subSetFeatureIds)) {
                            List<String> newFeatureIds = new ArrayList<>();
                            for (String id : subSetFeatureIds) {
                                if (!PropertyValidator.isValid(existingSessionFeaturesByKey.get(id))) {
                                    newFeatureIds.add(id);
                                }
                            }
                            if (PropertyValidator.isValid(newFeatureIds)) {
                                String idsFeatureStr = String.join(",", newFeatureIds);
                                String featureItemsStr = tfsUtils.getItems("1", idsFeatureStr, almAccount);
                                try {
                                    dataObjects = new JSONObject(featureItemsStr);
                                    itemsArray = dataObjects.getJSONArray("value");
                                    // Unlike the epic sequence, this one uses floating-point
                                    // division and keeps the fraction.
                                    sysSequence = new Double(System.nanoTime() / 100000.0);
                                    extraFields = new HashMap<>();
                                    extraFields.put("sequence", sysSequence);
                                    extraFields.put("type", Item.FEATURE);
                                    extraFields.put("boardType", "solutionBoard");
                                    for (int k = 0; k < itemsArray.length(); k++) {
                                        try {
                                            JSONObject featureObject = itemsArray.getJSONObject(k);
                                            JSONObject featureFields = featureObject.getJSONObject("fields");
                                            Map<String, Object> featureMap = getKendisItemFromTFSItem(null, null, featureObject, featureFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
                                            Item feature = null;
                                            Item tempFeature = null;
                                            TFSProject featureProject = null;
                                            if (PropertyValidator.isValid(featureMap.get("item"))) {
                                                tempFeature = (Item) featureMap.get("item");
                                                // As with epics, only a feature already stored under
                                                // that TFS id is updated. The converted item only
                                                // supplies the id and the project.
                                                feature = itemRepository.findByTfsId(tempFeature.getTfsId());
                                                featureProject = (TFSProject) featureMap.get("project");
                                            }
                                            // Features take their score from the project's field
                                            // for unplanned features, under the same non-null and
                                            // integer rules as epics.
                                            if (PropertyValidator.isValid(featureProject) && PropertyValidator.isValid(featureProject.getWsjfAlmFieldForUnplannedFeatures()) && !featureFields.isNull(featureProject.getWsjfAlmFieldForUnplannedFeatures())) {
                                                int tempAlmScore = (int) featureFields.get(featureProject.getWsjfAlmFieldForUnplannedFeatures());
                                                feature.setAlmScoreField((double) tempAlmScore);
                                            }
                                            if (PropertyValidator.isValid(feature)) {
                                                features.add(feature);
                                            }
                                        } catch (Exception ex) {
                                            // A bad feature only sets the status message; the
                                            // other features in the response are still processed.
                                            responseMap.put("dataStatus", "Error while processing data.");
                                            LOGGER.error(StringUtils.getTraceString(ex));
                                        }
                                    }
                                } catch (Exception e) {
                                    responseMap.put("dataStatus", "Error while processing data.");
                                    LOGGER.error(StringUtils.getTraceString(e));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        if (PropertyValidator.isValid(allEpics)) {
            // Each list is saved only when it is non-empty. Epics are saved before features.
            itemRepository.save(allEpics);
        }
        if (PropertyValidator.isValid(existingSolutionFeaturesToUpdate)) {
            itemRepository.save(existingSolutionFeaturesToUpdate);
        }
        if (PropertyValidator.isValid(allNewFeatures)) {
            itemRepository.save(allNewFeatures);
        }
        if (PropertyValidator.isValid(features)) {
            itemRepository.save(features);
        }
        responseMap.put("updatedFeatures", features);
        responseMap.put("newFeatures", allNewFeatures);
        responseMap.put("epics", allEpics);

        return responseMap;
    }

    @Override
    public HashMap<String, Object > fetchTFSEpicItems(List<String> tfsIds, List<String> linkTypes,
            SolutionBoard solutionBoard, TFSFilter filter, AlmAccount _almAccount, String requestId,
            Boolean isResync) {
        HashMap<String, Object> responseMap = new HashMap<String, Object>();
        // The account is reloaded by id. The passed object is used only for its id, which is also
        // stamped as almId on each item.
        AlmAccount almAccount = almAccountRepository.findOne(_almAccount.getId());

        SolutionAlmSettings solutionAlmSettings = null;
        if(PropertyValidator.isValid(solutionBoard.getSolutionAlmSettings())) {
            // Settings for this ALM account only. When none exist, no dependencies are built and
            // updated features get a null dependency list.
            solutionAlmSettings = solutionBoard.getSolutionAlmSettings().stream().filter(sas -> sas.getAlmAccountId().equals(almAccount.getId()))
                    .findAny().orElse(null);
        }
        
        List<ItemJiraDependency>  tfsDependenciesToBeDeleted = new ArrayList<ItemJiraDependency>();
        Map<String, ItemJiraDependency>  jiraDependencyMapByTFSSourceTarget = new HashMap<String, ItemJiraDependency>();
        Set<String> tfsIdsForART = new HashSet<>();
        Set<String> relationTFSIds = new HashSet<>();

        // Running counter appended to every dependency map key. New epics still have a null id, so
        // without it two new epics linking the same child would share the key "null_<childId>" and
        // one dependency would be lost.
        int depCount = 1;

        List<Item> existingSessionFeatures = new ArrayList<Item>();
        Map<String, List<Item>> existingSessionFeaturesByKey = new HashMap<>();

        List<Item> existingSolutionFeatures = new ArrayList<Item>();
        Map<String, Item> existingSolutionFeaturesByKey = new HashMap<>();
        Map<String, Item> existingSolutionFeaturesById = new HashMap<>();

        Map<String, Item> existingEpicsById = new HashMap<>();
        Map<String, Item> existingEpicsByTFSId = new HashMap<>();
        ArrayList<String> validEpicIds = new ArrayList<>();
        List<Item> existingEpics;
        // on a filtered resync, also load epics earlier fetched through this filter
        if (PropertyValidator.isValid(filter) && isResync) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext()
                    .getAuthentication().getPrincipal();
            // The tenant is read from the logged-in principal's context map. A missing entry
            // becomes the string "null" through String.valueOf.
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap()
                    .get("tenant"));
            Query query = new Query();
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            // Newest first. If two epics share a tfsId, the later one in the list replaces the
            // earlier one in the map keyed by tfsId.
            query.with(new Sort(Sort.Direction.DESC, "updatedOn"));

            query.addCriteria(
                    Criteria.where("solutionBoard.$id").is(new ObjectId(solutionBoard.getId())));
            query.addCriteria(Criteria.where("type").is(Item.Type.Epic.toString()));
            Criteria criteria0 = new Criteria().orOperator(
                    Criteria.where("tfsFilter").is(filter.getTfsId()),
                    Criteria.where("tfsId").in(tfsIds));
            query.addCriteria(criteria0);
            existingEpics = mongoTemplate.find(query, Item.class);

        } else {
            existingEpics = itemRepository
                    .findBySolutionBoardAndTfsIdInAndType(solutionBoard, tfsIds, Item.Type.Epic.toString());
        }
        // Every loaded epic starts marked for deletion (TRUE) and is switched to FALSE when it is
        // seen in the fetch. Those still TRUE after all batches are deleted. This includes one
        // whose fetched entry threw before it was matched.
        Map<String, Boolean> existingEpicsDeletionMap = new HashMap<>();
        ArrayList<String> existingEpicKeys = new ArrayList<>();
        for (Item epic : existingEpics) {
            existingEpicsById.put(epic.getId(), epic);
            existingEpicsByTFSId.put(epic.getTfsId(), epic);
            existingEpicsDeletionMap.put(epic.getId(), Boolean.TRUE);
            existingEpicKeys.add(epic.getTfsId());
        }

        List<Item> allEpics = new ArrayList<>();
        List<Item> allNewFeatures = new ArrayList<>();
        List<Item> existingSolutionFeaturesToUpdate = new ArrayList<>();
        List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
        List<String> activeSessionBoardIds = new ArrayList<String>();
        List<String> sessionIds = new ArrayList<String>();
        Map<String, String> sessionIdBySessionBoardId = new HashMap<String, String>();
        // Only sessions whose TFS configuration points to this ALM account contribute session
        // boards and statuses.
        for (Session session : sessions) {
            if (PropertyValidator.isValid(session.getTfsAlmConfigurations())
                    && almAccount.getId()
                    .equals(session.getTfsAlmConfigurations().getAlmAccount().getId())) {
                activeSessionBoardIds.add(session.getActiveSessionBoard());
                sessionIds.add(session.getId());
                sessionIdBySessionBoardId.put(session.getActiveSessionBoard(), session.getId());
            }
        }
        existingSessionFeatures = itemRepository
                .findBySessionBoardsIdInAndTfsIdNotNullAndType(activeSessionBoardIds,
                        Item.Type.Feature.toString());
        // A feature may exist once per session board, so session features are grouped in a list
        // per tfsId.
        for (Item feature : existingSessionFeatures) {
            if (!existingSessionFeaturesByKey.containsKey(feature.getTfsId())) {
                existingSessionFeaturesByKey.put(feature.getTfsId(), new ArrayList<>());
            }
            existingSessionFeaturesByKey.get(feature.getTfsId()).add(feature);
        }

        existingSolutionFeatures = itemRepository
                .findBySolutionBoardAndTfsIdNotNullAndType(solutionBoard.getId(),
                        Item.Type.Feature.toString());
        for (Item feature : existingSolutionFeatures) {
            existingSolutionFeaturesById.put(feature.getId(), feature);
            existingSolutionFeaturesByKey.put(feature.getTfsId(), feature);
        }
        Map<String, Boolean> existingSolutionFeaturesDeletionMap = new HashMap<>();

        List<TFSProject> allTFSProjects = tfsProjectRepository.findBySolutionId(solutionBoard.getId());
        Map<String, TFSProject> tfsProjectsMap = new HashMap<String, TFSProject>();
        Map<String, TFSProject> tfsProjectsMapByName = new HashMap<String, TFSProject>();
        // Projects are de-duplicated by tfsId. The first one is kept and is replaced only when it
        // has no solution id.
        if (PropertyValidator.isValid(allTFSProjects)) {
            for(TFSProject tfsProject : allTFSProjects) {
                if(PropertyValidator.isValid(tfsProjectsMap.get(tfsProject.getTfsId()))) {
                    if (tfsProjectsMap.get(tfsProject.getTfsId()).getSolutionId() == null){
                        tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                        tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                    }
                }else {
                    tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                    tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                }
            }
        }

        List<Status> statuses = statusRepository.findBySolutionIdOrSessionIdIn(solutionBoard.getId(), sessionIds);
        HashMap<String,Status> statusMap = getStatusesMap(statuses);

        Map<String, ItemJiraDependency> oldLinksMapByAlmId = new HashMap<String,ItemJiraDependency>();
        List<EpicFeature> newEpicFeatures = new ArrayList<EpicFeature>();
        Map<String, String> newFeaturesEpicMap = new HashMap<String, String>();
        Map<String, Item> allEpicMapByTfsId = new HashMap<String,Item>();
        ArrayList<String> tfsProjectsNotLoaded = new ArrayList<String>();
        // The ids are fetched in slices of 100. For example, 250 ids give three calls with 100,
        // 100 and 50 ids. The list is copied because partition returns views of it.
        List<List<String>> subSetsEpicIdsToResync = Lists.partition(new ArrayList<String>(tfsIds), 100);
        for (List<String> subSetParentIds : subSetsEpicIdsToResync) {
            String idsParentStr = String.join(",", subSetParentIds);
            String parentItemsStr = null;
            try {
                // A failed fetch ends the whole sync by rethrowing. Nothing has been saved to the
                // database at this point.
                parentItemsStr = tfsUtils.getItems("1", idsParentStr, almAccount);
            } catch (BradevanJiraException vje) {
                LOGGER.error("Exception while parent conversion :: " + StringUtils.getTraceString(vje));
                responseMap.put("dataStatus", "Error while processing data.");
                throw vje;
            }
            List<Item> epics = new ArrayList<Item>();

            try {
                JSONObject dataObjects = new JSONObject(parentItemsStr);
                JSONArray itemsArray = dataObjects.getJSONArray("value");
                // Integer division by 100000 before the conversion, so one whole-number sequence
                // is shared by every item of the batch. For example, a nanoTime of 1234567890000
                // gives 12345678.0.
                Double sysSequence = new Double(System.nanoTime() / 100000);

                Map<String, Object> extraFields = new HashMap<String, Object>();
                extraFields.put("sequence", sysSequence);
                extraFields.put("statusMap", statusMap);
                extraFields.put("type", Item.Type.Epic.toString());

                Map<String, Item> epicsByEpicId = new HashMap<>();
                Map<String, Set<String>> newFeatureSetByEpicKey = new HashMap<>();
                Map<String, String> epicKeyByFeatureKey = new HashMap<>();

                for (int i = 0; i < itemsArray.length(); i++) {
                    // A failing item is logged and flagged in dataStatus, and the remaining items
                    // of the batch are still processed.
                    try {
                        JSONObject itemObject = itemsArray.getJSONObject(i);
                        JSONObject tfsFields = itemObject.getJSONObject("fields");
                        Map<String, Object> itemMap = getKendisItemFromTFSItem(null, null, itemObject, tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
                        Item epic = null;
                        TFSProject tfsProject = null;
                        // With an item present, the "project" entry is a TFSProject. Without one
                        // it is the name of the project that was not loaded, collected under
                        // projectsNotLoaded.
                        if (PropertyValidator.isValid(itemMap.get("item"))) {
                            epic = (Item) itemMap.get("item");
                            tfsProject = (TFSProject) itemMap.get("project");
                            epic.setAlmId(_almAccount.getId());
                            Map<String, ItemJiraDependency> oldLinksMapByTfsIdAndLinkType = new HashMap<String, ItemJiraDependency>();
                            if (PropertyValidator.isValid(tfsProject) && !tfsFields.isNull(tfsProject.getItemEstimationField())) {
                                // The value goes through String.valueOf, so a numeric or a string
                                // estimate both parse. It is rounded to two decimals.
                                Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
                                if (PropertyValidator.isValid(storyPoint))
                                    storyPoint = StringUtils.round(storyPoint, 2);
                                epic.setStoryPoints(storyPoint);
                            }

                            if (PropertyValidator.isValid(tfsProject.getItemDueDateField()) && !tfsFields.isNull(tfsProject.getItemDueDateField())) {
                                String dateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
                                epic.setDueDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                            }

                            if (PropertyValidator.isValid(tfsProject.getItemStartDateField()) && !tfsFields.isNull(tfsProject.getItemStartDateField())) {
                                String dateStr = (String) tfsFields.get(tfsProject.getItemStartDateField());
                                epic.setStartDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                            }

                            if (PropertyValidator.isValid(tfsProject.getItemEndDateField()) && !tfsFields.isNull(tfsProject.getItemEndDateField())) {
                                String dateStr = (String) tfsFields.get(tfsProject.getItemEndDateField());
                                epic.setEndDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                            }

                            if (PropertyValidator.isValid(tfsProject.getWsjfAlmField()) && !tfsFields.isNull(tfsProject.getWsjfAlmField())){
                                // The field must arrive as a JSON integer. Any other type throws
                                // here, and the catch below skips the item.
                                int tempAlmScore = (int)tfsFields.get(tfsProject.getWsjfAlmField());
                                epic.setAlmScoreField((double) tempAlmScore);
                            }
                            epic.setType(Item.Type.Epic.toString());
                            epic.setStatus(filterStatus(epic.getStatus()));
                            allEpicMapByTfsId.put(epic.getTfsId(), epic);
                            // The first backlog mapping for the epic's project sets the link types
                            // stored on the epic.
                            if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {

                                for (TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
                                    if (epic.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
                                        epic.setTfsLinkTypes(backlogMappingLink.getLinkTypes());
                                        break;
                                    }
                                }
                            }
                            // An epic already stored for this board. Without a resync it is only
                            // marked as kept and skipped, so the stored record, its relations and
                            // its child features are not touched.
                            if (existingEpicsByTFSId.containsKey(epic.getTfsId())) {
                                Item existingEpic = existingEpicsByTFSId.get(epic.getTfsId());
                                if (!isResync) {
                                    existingEpicsDeletionMap.put(existingEpic.getId(), Boolean.FALSE);
                                    continue;
                                } else if (PropertyValidator.isValid(filter) &&
                                        (!PropertyValidator.isValid(existingEpic.getTfsFilter()) || !existingEpic.getTfsFilter().equals(filter.getTfsId()))) {
                                    existingEpicsDeletionMap.put(existingEpic.getId(), Boolean.FALSE);
                                    continue;
                                }
                                // Board-local fields are copied from the stored epic. The save
                                // below then replaces the same document without losing sequence,
                                // scores, links or team placement.
                                epic.setId(existingEpic.getId());
                                epic.setTeamContainers(existingEpic.getTeamContainers());
                                epic.setSequence(existingEpic.getSequence());
                                epic.setBacklogSequence(existingEpic.getBacklogSequence());
                                epic.setSolutionSourceItemLinks(existingEpic.getSolutionSourceItemLinks());
                                epic.setSolutionTargetItemLinks(existingEpic.getSolutionTargetItemLinks());
                                epic.setIssueType(existingEpic.getIssueType());
                                epic.setOriginItemId(existingEpic.getOriginItemId());
                                epic.setDuplicateOfId(existingEpic.getDuplicateOfId());
                                epic.setScore(existingEpic.getScore());
                                epic.setScoreParams(existingEpic.getScoreParams());
                                epic.setAlmScoreField(existingEpic.getAlmScoreField());
                                epic.setItemLinks(existingEpic.getItemLinks());
                                if (!PropertyValidator.isValid(existingEpic.getTfsFilter()) && PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getTfsId())) {
                                    epic.setTfsFilter(filter.getTfsId());
                                } else {
                                    epic.setTfsFilter(existingEpic.getTfsFilter());
                                    epic.setTfsLinkTypes(existingEpic.getTfsLinkTypes());
                                }
                                if(PropertyValidator.isValid(existingEpic.getFetchedBy())) {
                                    epic.setFetchedBy(existingEpic.getFetchedBy());
                                }

                                // Dependencies already on the epic are first queued for deletion.
                                // Those matched again by child id and link type are removed from
                                // the queue while the relations are read.
                                if (PropertyValidator.isValid(epic.getJiraDependencies())) {
                                    tfsDependenciesToBeDeleted.addAll(epic.getJiraDependencies());
                                    for (ItemJiraDependency dependency : epic.getJiraDependencies()) {
                                        if (PropertyValidator.isValid(dependency)) {
                                            oldLinksMapByTfsIdAndLinkType.put(dependency.getTargetTFSItem().getTfsId() + "_" + dependency.getTfsLinkType(), dependency);
                                            if(PropertyValidator.isValid(dependency.getJiraDependencyId())) {
                                                oldLinksMapByAlmId.put(dependency.getJiraDependencyId(), dependency);
                                            }
                                        }
                                    }
                                }
                            }else{
                                if(PropertyValidator.isValid(filter)) {
                                    epic.setTfsFilter(filter.getTfsId());
                                }
                                if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getFilterFetchedBy())){
                                    epic.setFetchedBy(filter.getFilterFetchedBy());
                                } else {
                                    epic.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
                                }
                                // Registering the new epic here makes a repeat of the same tfsId
                                // later in the fetch take the existing-epic branch.
                                existingEpicsByTFSId.put(epic.getTfsId(), epic);
                                tfsIdsForART.add(epic.getTfsId());
                            }

                            validEpicIds.add(epic.getTfsId());

                            if (!PropertyValidator.isValid(epic.getId())) {
                                epic.setCreatedOn(new Date());
                                epic.setCreatedBy(UserContextUtil.getUserContext().getUsername());
                            } else {
                                // Only epics loaded at the start have an entry. The guard keeps
                                // new epics out of the map, so the deletion loop only meets ids
                                // present in existingEpicsById.
                                if(PropertyValidator.isValid(existingEpicsDeletionMap.get(epic.getId()))) {
                                    existingEpicsDeletionMap.put(epic.getId(), Boolean.FALSE);
                                }
                                epic.setUpdatedOn(new Date());
                                epic.setUpdatedBy(UserContextUtil.getUserContext().getUsername());
                            }
                            epic.setSolutionBoard(dbRefOfSolutionBoard(solutionBoard));

                            if (!itemObject.isNull("relations")) {
                                JSONArray relationsArray = itemObject.getJSONArray("relations");
                                if (PropertyValidator.isValid(relationsArray)) {
                                    Set<String> tfsFeatureKeySet = new HashSet<>();
                                    for (int j = 0; j < relationsArray.length(); j++) {
                                        JSONObject relationObject = relationsArray.getJSONObject(j);
                                        String rel = relationObject.getString("rel");
                                        // Link types that make a relation a child feature, by
                                        // priority: the filter's backlog mapping for the epic's
                                        // project, then the linkTypes argument, then the epic's
                                        // stored link types. If the filter has mappings but none
                                        // matches the project, the list stays empty and no
                                        // children are taken.
                                        List<String> relationsToFetch = new ArrayList<String>();
                                        if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {

                                            for (TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
                                                if (epic.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
                                                    relationsToFetch.addAll(backlogMappingLink.getLinkTypes());
                                                    break;
                                                }
                                            }
                                        } else if (PropertyValidator.isValid(linkTypes)) {
                                            relationsToFetch = linkTypes;
                                        } else {
                                            relationsToFetch = epic.getTfsLinkTypes();
                                        }
                                        String relURL = relationObject.getString("url");
                                        if (PropertyValidator.isValid(relationsToFetch) && relationsToFetch.contains(rel)) {
                                            // The child's TFS id is the last path segment of the
                                            // relation URL. For example,
                                            // ".../_apis/wit/workItems/42" gives "42".
                                            String workItemKey = relURL.substring(relURL.lastIndexOf("/") + 1);
                                            tfsFeatureKeySet.add(workItemKey);
                                            epicKeyByFeatureKey.put(workItemKey, epic.getTfsId());
                                        }

                                        if (!PropertyValidator.isValid(epic.getJiraDependencies())) {
                                            epic.setJiraDependencies(new ArrayList<ItemJiraDependency>());
                                        }
                                        // A dependency is built independently of the child-feature
                                        // test above. It needs settings for this account with
                                        // dependencies enabled and this link type listed, so one
                                        // relation can yield both a child feature and a
                                        // dependency.
                                        if (PropertyValidator.isValid(solutionAlmSettings) && solutionAlmSettings.getDependencyEnabled()
                                                && PropertyValidator.isValid(solutionAlmSettings.getLinkTypes())
                                                && solutionAlmSettings.getLinkTypes().contains(rel)) {
                                            String childId = relURL.substring(relURL.lastIndexOf("/") + 1);
                                            ItemJiraDependency tfsDependency = new ItemJiraDependency();
                                            tfsDependency.setIsTFS(true);
                                            tfsDependency.setSourceItemId(epic.getId());
                                            tfsDependency.setTargetItemId(null);
                                            // The browser URL is derived by swapping the API path.
                                            // For example, ".../_apis/wit/workItems/42" becomes
                                            // ".../_workitems/edit/42".
                                            String targetItemURL = relURL.replace("_apis/wit/workItems", "_workitems/edit");
                                            String itemStatusTitle = null;
                                            if (PropertyValidator.isValid(epic.getStatus())) {
                                                itemStatusTitle = epic.getStatus().getTitle();
                                            }
                                            TFSIssue tfsSourceIssue = new TFSIssue(epic.getTfsId(), epic.getTitle(), itemStatusTitle, epic.getTfsURL(), epic.getTfsApiURL());
                                            TFSIssue tfsTargetIssue = new TFSIssue(childId, null, null, targetItemURL, relURL);

                                            tfsDependency.setSourceTFSItem(tfsSourceIssue);
                                            tfsDependency.setTargetTFSItem(tfsTargetIssue);
                                            tfsDependency.setTfsLinkType(rel);
                                            tfsDependency.setCreatedBy(UserContextUtil.getUserContext().getUsername());
                                            tfsDependency.setCreatedOn(new Date());

                                            // A previous dependency with the same child id and
                                            // link type is reused, keeping its id and raisedOn.
                                            // Only its source and target snapshots are refreshed,
                                            // and it is taken off the delete list so the delete
                                            // below spares it.
                                            if (PropertyValidator.isValid(oldLinksMapByTfsIdAndLinkType.get(childId + "_" + rel))) {
                                                ItemJiraDependency oldTfsDependency = oldLinksMapByTfsIdAndLinkType.get(childId + "_" + rel);
                                                tfsDependenciesToBeDeleted.remove(oldTfsDependency);
                                                oldTfsDependency.setSourceTFSItem(tfsDependency.getSourceTFSItem());
                                                oldTfsDependency.setTargetTFSItem(tfsDependency.getTargetTFSItem());
                                                epic.getJiraDependencies().add(oldTfsDependency);
                                                // The key is "<epicId>_<childId>_<depCount>", for
                                                // example "null_42_3" for the third dependency built
                                                // while the epic is still new. Only the values of
                                                // this map are used later.
                                                jiraDependencyMapByTFSSourceTarget.put(epic.getId() + "_" + childId + "_" + depCount, oldTfsDependency);
                                                if (PropertyValidator.isValid(oldTfsDependency.getJiraDependencyId()) && PropertyValidator.isValid(oldLinksMapByAlmId.get(oldTfsDependency.getJiraDependencyId()))) {
                                                    oldLinksMapByAlmId.remove(oldTfsDependency.getJiraDependencyId());
                                                }
                                            } else {
                                                tfsDependency.setRaisedOn(new Date());
                                                epic.getJiraDependencies().add(tfsDependency);
                                                jiraDependencyMapByTFSSourceTarget.put(epic.getId() + "_" + childId + "_" + depCount, tfsDependency);
                                            }
                                            depCount += 1;
                                            relationTFSIds.add(childId);
                                        }

                                    }
                                    newFeatureSetByEpicKey.put(epic.getTfsId(), tfsFeatureKeySet);
                                }
                            }

                            epicsByEpicId.put(epic.getId(), epic);
                            epics.add(epic);
                        } else {
                            ArrayList<String> projectsNotLoaded = (ArrayList<String>) responseMap.get("projectsNotLoaded");
                            if (!PropertyValidator.isValid(projectsNotLoaded)) {
                                projectsNotLoaded = new ArrayList<String>();
                                responseMap.put("projectsNotLoaded", projectsNotLoaded);
                            }
                            projectsNotLoaded.add((String) itemMap.get("project"));
                        }
                    } catch (Exception e) {
                        LOGGER.error("Exception while parent conversion :: " + StringUtils.getTraceString(e));
                        responseMap.put("dataStatus", "Error while processing data.");
                    }
                }
                allEpics.addAll(epics);

                // For each child key, one EpicFeature is made per session copy of the feature,
                // with the session taken from that copy's first session board. If no session copy
                // exists, a single solution-level record is made. The filter id comes from the
                // current filter, or else from the epic's stored filter.
                for (String epicKey : newFeatureSetByEpicKey.keySet()) {
                    Set<String> newFeatureKeys = newFeatureSetByEpicKey.get(epicKey);
                    Item epic = allEpicMapByTfsId.get(epicKey);
                    if (PropertyValidator.isValid(newFeatureKeys)) {
                        for (String featureKey : newFeatureKeys) {
                            List<Item> features = existingSessionFeaturesByKey.get(featureKey);
                            if (PropertyValidator.isValid(features)) {
                                for (Item item : features) {
                                    EpicFeature epicFeature = new EpicFeature();
                                    if (PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0))) {
                                        String sessionId = sessionIdBySessionBoardId.get(item.getSessionBoards().get(0).getId());
                                        epicFeature.setSessionId(sessionId);
                                    }
                                    epicFeature.setEpicKey(epicKey);
                                    epicFeature.setFeatureKey(featureKey);
                                    epicFeature.setFeatureId(item.getId());
                                    if(PropertyValidator.isValid(filter)) {
                                        epicFeature.setAlmFilterId(filter.getTfsId());
                                    }else{
                                        epicFeature.setAlmFilterId(epic.getTfsFilter());
                                    }
                                    epicFeature.setSolutionBoardId(solutionBoard.getId());
                                    newEpicFeatures.add(epicFeature);
                                    // Keyed by feature, so a feature under two epics keeps only
                                    // the later epic here. Records for both epics are still
                                    // created above.
                                    newFeaturesEpicMap.put(featureKey, epicKey);
                                }
                            } else {
                                EpicFeature epicFeature = new EpicFeature();
                                epicFeature.setEpicKey(epicKey);
                                epicFeature.setFeatureKey(featureKey);
                                epicFeature.setSolutionBoardId(solutionBoard.getId());
                                if(PropertyValidator.isValid(filter)) {
                                    epicFeature.setAlmFilterId(filter.getTfsId());
                                }else{
                                    epicFeature.setAlmFilterId(epic.getTfsFilter());
                                }
                                newEpicFeatures.add(epicFeature);
                                newFeaturesEpicMap.put(featureKey, epicKey);
                            }
                        }
                    }
                }

                if (PropertyValidator.isValid(newFeaturesEpicMap)) {
                    List<List<String>> subSetsFeatureIds = Lists.partition(new ArrayList<String>(newFeaturesEpicMap.keySet()), 100);

                    for (List<String> subSetFeatureIds : subSetsFeatureIds) {
                        if (PropertyValidator.isValid(subSetFeatureIds)) {
                            ArrayList<String> newFeatureIds = new ArrayList<String>();
                            for (String id : subSetFeatureIds) {
                                // Features already present in a session are not fetched again.
                                // Only the remaining keys are loaded and stored as solution-level
                                // features.
                                if (!PropertyValidator.isValid(existingSessionFeaturesByKey.get(id))) {
                                    newFeatureIds.add(id);
                                }
                            }
                            if (PropertyValidator.isValid(newFeatureIds)) {
                                String idsFeatureStr = String.join(",", newFeatureIds);
                                // Failures here are caught by the batch-level catch at the end, so
                                // the epics of this batch are still kept and the next batch still
                                // runs.
                                String featureItemsStr = tfsUtils.getItems("1", idsFeatureStr, almAccount);

                                try {
                                    dataObjects = new JSONObject(featureItemsStr);
                                    itemsArray = dataObjects.getJSONArray("value");
                                    // Unlike the epic batch, the division here is in floating
                                    // point, so the sequence keeps a fractional part.
                                    sysSequence = new Double(System.nanoTime()/100000.0);

                                    extraFields = new HashMap<String, Object>();
                                    extraFields.put("sequence", sysSequence);
                                    extraFields.put("statusMap", statusMap);
                                    extraFields.put("type", Item.FEATURE);
                                    for (int i = 0; i < itemsArray.length(); i++) {
                                        try {
                                            JSONObject itemObject = itemsArray.getJSONObject(i);
                                            JSONObject tfsFields = itemObject.getJSONObject("fields");
                                            Map<String, Object> itemMap = getKendisItemFromTFSItem(null, null, itemObject, tfsFields, extraFields, tfsProjectsMap, tfsProjectsMapByName);
                                            Item feature = null;
                                            TFSProject tfsProject = null;
                                            if (PropertyValidator.isValid(itemMap.get("item"))) {
                                                feature = (Item) itemMap.get("item");
                                                tfsProject = (TFSProject) itemMap.get("project");
                                            }
                                            if (feature == null) {
                                                if (PropertyValidator.isValid(itemMap.get("project"))) {
                                                    tfsProjectsNotLoaded.add((String) itemMap.get("project"));
                                                }
                                                // The id of a work item is numeric in the response.
                                                // The item is only logged and not saved.
                                                LOGGER.error("Child item skipped : " + (Integer)itemObject.get("id"));
                                            } else {
                                                feature.setAlmId(_almAccount.getId());

                                                if(PropertyValidator.isValid(tfsProject.getSubItemEstimationField()) && !tfsFields.isNull(tfsProject.getSubItemEstimationField())) {
                                                    Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
                                                    if (PropertyValidator.isValid(storyPoint))
                                                        storyPoint = StringUtils.round(storyPoint, 2);
                                                    feature.setStoryPoints(storyPoint);

                                                }

                                                if(PropertyValidator.isValid(tfsProject.getSubItemDueDateField()) && !tfsFields.isNull(tfsProject.getSubItemDueDateField())) {
                                                    String dateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
                                                    feature.setDueDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                                                }

                                                if(PropertyValidator.isValid(tfsProject.getSubItemStartDateField()) && !tfsFields.isNull(tfsProject.getSubItemStartDateField())) {
                                                    String dateStr = (String) tfsFields.get(tfsProject.getSubItemStartDateField());
                                                    feature.setStartDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                                                }

                                                if(PropertyValidator.isValid(tfsProject.getSubItemEndDateField()) && !tfsFields.isNull(tfsProject.getSubItemEndDateField())) {
                                                    String dateStr = (String) tfsFields.get(tfsProject.getSubItemEndDateField());
                                                    feature.setEndDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                                                }

                                                if (PropertyValidator.isValid(tfsProject.getWsjfAlmFieldForUnplannedFeatures()) && !tfsFields.isNull(tfsProject.getWsjfAlmFieldForUnplannedFeatures())){
                                                    int tempAlmScore = (int)tfsFields.get(tfsProject.getWsjfAlmFieldForUnplannedFeatures());
                                                    feature.setAlmScoreField((double) tempAlmScore);

                                                }

                                                feature.setType(Item.Type.Feature.toString());
                                                if (PropertyValidator.isValid(filter)) {
                                                    if(PropertyValidator.isValid(filter)) {
                                                        feature.setFetchedBy(filter.getFilterFetchedBy());
                                                    }
                                                    if(PropertyValidator.isValid(filter)) {
                                                        feature.setTfsFilter(filter.getTfsId());
                                                    }
                                                }
                                                feature.setSolutionBoard(dbRefOfSolutionBoard(solutionBoard));
                                                feature.setStatus(filterStatus(feature.getStatus()));
                                                // A known solution feature keeps its id and solution
                                                // links. Its old ALM dependencies are queued for
                                                // deletion, and its dependency list restarts empty
                                                // when dependencies are enabled, or null otherwise.
                                                Item existingSolutionFeature = existingSolutionFeaturesByKey.get(feature.getTfsId());
                                                if (!PropertyValidator.isValid(existingSolutionFeature)) {
                                                    allNewFeatures.add(feature);
                                                    tfsIdsForART.add(feature.getTfsId());
                                                } else {
                                                    existingSolutionFeaturesDeletionMap.put(existingSolutionFeature.getId(), Boolean.FALSE);
                                                    feature.setId(existingSolutionFeature.getId());
                                                    feature.setSolutionSourceItemLinks(existingSolutionFeature.getSolutionSourceItemLinks());
                                                    feature.setSolutionTargetItemLinks(existingSolutionFeature.getSolutionTargetItemLinks());
                                                    existingSolutionFeaturesToUpdate.add(feature);
                                                    if (PropertyValidator.isValid(existingSolutionFeature.getSolutionAlmDependencies())) {
                                                        tfsDependenciesToBeDeleted.addAll(existingSolutionFeature.getSolutionAlmDependencies());
                                                    }

                                                    if (PropertyValidator.isValid(solutionAlmSettings) && solutionAlmSettings.getDependencyEnabled()
                                                            && PropertyValidator.isValid(solutionAlmSettings.getLinkTypes())) {
                                                        feature.setSolutionAlmDependencies(new ArrayList<>());
                                                    } else {
                                                        feature.setSolutionAlmDependencies(null);
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            responseMap.put("dataStatus","Error while processing data.");
                                            LOGGER.error(StringUtils.getTraceString(ex));
                                        }
                                    }
                                } catch (Exception e) {
                                    responseMap.put("dataStatus","Error while processing data.");
                                    LOGGER.error(StringUtils.getTraceString(e));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                responseMap.put("dataStatus","Error while processing data.");
                LOGGER.error("Exception while main parent conversion :: " + StringUtils.getTraceString(e));
            }
        }
        // Solution-level links (no session) of the fetched epics mark their features for deletion.
        // Features already marked FALSE because they were fetched again stay. A solution feature
        // is therefore deleted only if it hangs under a fetched epic and was not returned this
        // run.
        if (PropertyValidator.isValid(validEpicIds)) {
            List<EpicFeature> existingEpicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardIdAndSessionIdIsNull(validEpicIds, solutionBoard.getId());
            for (EpicFeature epicFeature : existingEpicFeatures) {
                Item feature = existingSolutionFeaturesByKey.get(epicFeature.getFeatureKey());
                if(PropertyValidator.isValid(feature) && existingSolutionFeaturesDeletionMap.get(feature.getId()) == null) {
                    existingSolutionFeaturesDeletionMap.put(feature.getId(), Boolean.TRUE);
                }
            }
        }

        Collection<ItemJiraDependency> itemJiraDependenciesValues = jiraDependencyMapByTFSSourceTarget.values();
        // The solution id is stamped before saving. Queued dependency deletions only run when at
        // least one dependency was built in this run.
        if (PropertyValidator.isValid(itemJiraDependenciesValues)) {
            for (ItemJiraDependency jiraDependency : itemJiraDependenciesValues) {
                jiraDependency.setSolutionId(solutionBoard.getId());
            }
            itemJiraDependencyRepository.save(itemJiraDependenciesValues);
            tfsDependenciesToBeDeleted.removeIf(v -> !PropertyValidator.isValid(v));
            if (PropertyValidator.isValid(tfsDependenciesToBeDeleted)) {
                try {
                    itemJiraDependencyRepository.delete(tfsDependenciesToBeDeleted);
                } catch (Exception ex) {
                    LOGGER.error(StringUtils.getTraceString(ex));
                }
            }
        }

        Map<String, EpicFeature> existingKendisRelation = new HashMap<>();
        Map<String, Item> existingParentByKendisKey = new HashMap<>();
        List<Item> kendisOnlyEpics = new ArrayList<>();
        List<String> kendisOnlyEpicIds= new ArrayList<String>();
        kendisOnlyEpics = itemRepository.findBySolutionBoardAndKendisKeyNotNull(solutionBoard);
        for (Item kendisEpic: kendisOnlyEpics) {
            kendisOnlyEpicIds.add(kendisEpic.getKendisKey());
            existingParentByKendisKey.put(kendisEpic.getKendisKey(), kendisEpic);
        }

        List<EpicFeature> existingKendisEpicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardId(kendisOnlyEpicIds, solutionBoard.getId());
        List<String> featureIdsFromExistingKendisRelations = new ArrayList<String>();

        for(EpicFeature epicFeature : existingKendisEpicFeatures){
            // The key is "<epicKey>_<featureId>_<sessionId or empty>", for example "E1_f9_" for a
            // solution-level link. The split below relies on epic keys and feature ids containing
            // no "_".
            String link = epicFeature.getEpicKey() + "_" + epicFeature.getFeatureId() + "_" + (epicFeature.getSessionId() == null ? "" : epicFeature.getSessionId());
            existingKendisRelation.put(link, epicFeature);
            featureIdsFromExistingKendisRelations.add(epicFeature.getFeatureId());
        }
        if (PropertyValidator.isValid(allEpics)) {
            // Epics are saved in chunks of 100, and the saved copies replace the list so that the
            // epics returned carry their ids.
            List<List<Item>> subSetsEpics = Lists.partition(new ArrayList<Item>(allEpics), 100);
            List<Item> tempEpics = new ArrayList<Item>();
            for (List<Item> subSetEpics : subSetsEpics) {
                tempEpics.addAll(itemRepository.save(subSetEpics));
                LOGGER.debug(" subSetParentItems....  ");
            }
            allEpics = tempEpics;
        }
        if (PropertyValidator.isValid(allNewFeatures)) {
            List<List<Item>> subSetsNewFeatures = Lists.partition(new ArrayList<Item>(allNewFeatures), 100);
            List<Item> tempNewFeatures = new ArrayList<Item>();
            for (List<Item> subSetNewFeatures : subSetsNewFeatures) {
                tempNewFeatures.addAll(itemRepository.save(subSetNewFeatures));
                LOGGER.debug(" subSetNewFeatures....  ");

            }
            allNewFeatures = tempNewFeatures;
        }
        if (PropertyValidator.isValid(existingSolutionFeaturesToUpdate)) {
            itemRepository.save(existingSolutionFeaturesToUpdate);
        }

        // Epics still marked TRUE were loaded for this board but not kept by the fetch. They are
        // deleted and returned as deletedEpicIds.
        if (PropertyValidator.isValid(existingEpicsDeletionMap) && !existingEpicsDeletionMap.isEmpty()) {

            ArrayList<String> deletedEpicsKeys = new ArrayList<>();
            ArrayList<String> deletedEpicsIds = new ArrayList<>();
            for (String id : existingEpicsDeletionMap.keySet()) {
                if (existingEpicsDeletionMap.get(id).equals(Boolean.TRUE)) {
                    Item epic = existingEpicsById.get(id);
                    deletedEpicsKeys.add(epic.getTfsId());
                    deletedEpicsIds.add(epic.getId());
                    tfsIdsForART.add(epic.getTfsId());
                }
            }
            if (!deletedEpicsKeys.isEmpty()) {
                responseMap.put("deletedEpicIds", deletedEpicsIds);
                itemRepository.deleteByIdIn(deletedEpicsIds);
            }
        }
        // Features still marked TRUE are deleted and returned as deletedFeatureIds. Ids not found
        // among the loaded solution features are ignored.
        if (PropertyValidator.isValid(existingSolutionFeaturesDeletionMap) && !existingSolutionFeaturesDeletionMap.isEmpty()) {
            ArrayList<String> deletedFeatureKeys = new ArrayList<>();
            ArrayList<String> deletedFeatureIds = new ArrayList<>();
            for (String id : existingSolutionFeaturesDeletionMap.keySet()) {
                if (existingSolutionFeaturesDeletionMap.get(id).equals(Boolean.TRUE)) {

                    Item item = existingSolutionFeaturesById.get(id);
                    if(PropertyValidator.isValid(item)) {
                        deletedFeatureKeys.add(item.getTfsId());
                        deletedFeatureIds.add(item.getId());
                        tfsIdsForART.add(item.getTfsId());
                    }
                }
            }
            if(!deletedFeatureKeys.isEmpty()) {
                responseMap.put("deletedFeatureIds", deletedFeatureIds);
                itemRepository.deleteByIdIn(deletedFeatureIds);
            }
        }
        List<String> newEfFeatureIds = new ArrayList<String>();

        for(EpicFeature epicFeature : newEpicFeatures){
            newEfFeatureIds.add(epicFeature.getFeatureId());
        }
        ArrayList<String> kendisEpicFeaturesToRemove = new ArrayList<>();

        // A Kendis-only epic whose feature now also appears under a fetched TFS epic is added to
        // the delete list. That removes all of that epic's links on this board, not only the one
        // for the shared feature.
        for(Map.Entry<String,EpicFeature> ef:existingKendisRelation.entrySet()) {
            String[] key = ef.getKey().split("_");
            if (PropertyValidator.isValid(key) && featureIdsFromExistingKendisRelations.contains(key[1]) && newEfFeatureIds.contains(key[1])) {

                kendisEpicFeaturesToRemove.add(key[0]);
            }
        }

        validEpicIds.addAll(kendisEpicFeaturesToRemove);
        if(PropertyValidator.isValid(validEpicIds)){
            // Existing links of every fetched epic are deleted before the new ones are saved
            // below. Reversing the order would delete the records just written.
            epicFeaturesRepository.deleteByEpicKeyInAndSolutionBoardId(validEpicIds, solutionBoard.getId());
        }

        List<EpicFeature> tempNewEpicFeatures = new ArrayList<EpicFeature>();
        if (PropertyValidator.isValid(newEpicFeatures)) {
            List<List<EpicFeature>> subSetsNewEpicFeatures = Lists.partition(new ArrayList<EpicFeature>(newEpicFeatures), 100);
            for (List<EpicFeature> subSetEpicFeatures : subSetsNewEpicFeatures) {
                tempNewEpicFeatures.addAll(epicFeaturesRepository.save(subSetEpicFeatures));
                LOGGER.debug(" epic feature relationship ....  ");
            }
        }
        // The map always holds status, epics, newFeatures, updatedFeatures and epicFeatureMap.
        // Errors inside batches only add dataStatus, and projectsNotLoaded and the deleted id
        // lists are present only when non-empty.
        responseMap.put("status", "success");
        responseMap.put("epics", allEpics);
        responseMap.put("newFeatures", allNewFeatures);
        responseMap.put("updatedFeatures", existingSolutionFeaturesToUpdate);
        responseMap.put("epicFeatureMap", tempNewEpicFeatures);
        return responseMap;
    }

	@Override
	public void compareBoardFeatures(String sessionBoardId, String syncId) {
		
		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		Session session = board.getSession();
		if(PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
			TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
			List<TFSFilter> filters = configuration.getFeatureFilters();
			AlmAccount almAccount = configuration.getAlmAccount();
			
			int notificationCounter = 0;
			
			if(PropertyValidator.isValid(filters)) {
				
				ArrayList<HashMap<String, Object>> responseArray = new ArrayList<>();
				
				for (TFSFilter filter: filters) {
					
					
					List<JSONObject> tfsItems = new ArrayList<>();
					// A fresh copy per filter, so swapping in a tagged user's credentials for one
					// filter never changes the session account or the next filter's request.
					AlmAccount tempALMAccount = new AlmAccount();
					tempALMAccount.setId(almAccount.getId());
					tempALMAccount.setUrl(almAccount.getUrl());
					tempALMAccount.setUsername(almAccount.getUsername());
					tempALMAccount.setPassword(almAccount.getPassword());
					tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
					tempALMAccount.setSecretKey(almAccount.getSecretKey());
					tempALMAccount.setClientId(almAccount.getClientId());
					tempALMAccount.setIsTaggedUser(false);
					tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
					tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());
					// Either way the copy ends up flagged as a tagged user. A found tagged account
					// only replaces the credentials and token owner and clears the admin flag.
					AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(filter.getFilterFetchedBy(), almAccount);
					if (PropertyValidator.isValid(taggedAlmAccount)) {
						tempALMAccount.setUsername(taggedAlmAccount.getUsername());
						tempALMAccount.setPassword(taggedAlmAccount.getPassword());
						tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
						tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
						tempALMAccount.setIsTaggedUser(true);
						tempALMAccount.setAdminAlmAcc(false);
					} else {
						tempALMAccount.setIsTaggedUser(true);
					}
					
					try {
						
						String tfsItemIdsStr;
						
						if (PropertyValidator.isValid(filter.getIsWiql()) && filter.getIsWiql()) {
		            		String wiql = filter.getQueryJSON();
		            		// Double quotes become single quotes because the WIQL is wrapped in a
		            		// hand-built {query:"..."} string, where a double quote would end the
		            		// literal. Example: [System.State] = "Active" is sent as
		            		// [System.State] = 'Active'.
		            		wiql = wiql.replace("\"", "'");
		            		String queryStr = "{query:\"" + wiql + "\"}";
		            		
		            		TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, tempALMAccount, false);
		        			tfsItemIdsStr = tfsResponse.getContent();
		            	} else {
		            		String filterId = filter.getTfsId();
		                    tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(filter.getTfsProjectId()), filterId, tempALMAccount);
		            	}
		            	
		                LOGGER.debug("==================== RETURN FROM FILTER DETAILS");
		                // A body that is not JSON, or lacks queryType, throws JSONException and
		                // skips this filter.
		                JSONObject jsonObject=new JSONObject(tfsItemIdsStr);
		                LOGGER.debug("==================== RESPONSE PARSED : " + jsonObject.length());
		                
		        		String queryType = jsonObject.getString("queryType");
		        		List<String> relations = new ArrayList<String>();
		        		
		        		// A "flat" result lists items under workItems. Any other queryType is read
		        		// from workItemRelations.
		        		if (queryType.equals("flat")) {
		        			JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
		        			for (int i = 0; i < workItemsArray.length(); i++) {		
		        				JSONObject wiObject = workItemsArray.getJSONObject(i);
		        				String itemId = wiObject.optString("id");
		        				String itemURL = wiObject.getString("url");
		        				JSONObject workItemObject = new JSONObject();
		        				workItemObject.put("id", itemId);
		        				workItemObject.put("url", itemURL);
		        				tfsItems.add(workItemObject);
		        			}
		        		} else {
		        			JSONArray workItemsArray = new JSONArray();
		        			JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
		        			
		        			List<String> subItemIds = new ArrayList<>();
		        			for (int i = 0; i < workItemsRelationsArray.length(); i++) {		
		        				JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
		        				JSONObject sourceObject = null;
		        				JSONObject targetObject = null;
		        				String relation = null;
		        				
		        				// Only relation entries with a null source are taken, so a
		        				// non-flat result contributes its top-level items. Linked entries
		        				// that carry a source are not offered.
		        				if (wirObject.isNull("source") && !wirObject.isNull("target")) {
		        					targetObject = wirObject.getJSONObject("target");
		        				}
		        				
		        				if (!wirObject.isNull("rel")) {
		        					relation = wirObject.getString("rel");
		        				}
		        				
		        				if (PropertyValidator.isValid(targetObject)) {
		        					JSONObject workItemObject = new JSONObject();
		        					String itemId = targetObject.optString("id");
		        					String itemURL = targetObject.getString("url");
		        					workItemObject.put("id", itemId);
		        					workItemObject.put("url", itemURL);
		        					workItemsArray.put(workItemObject);
		        					tfsItems.add(workItemObject);
		        				}
		        				
		        				if (PropertyValidator.isValid(targetObject)) {
		               				String itemId = targetObject.optString("id");
		            				subItemIds.add(itemId); //collect child ids
		        				}
		        				
		        				if (PropertyValidator.isValid(relation)) {
		        					relations.add(relation);
		        				}
		        			}
		        		}
		        		
		        		LOGGER.debug("==================== FILTER DATA PROCESSING COMPLETED");
		        		
		        		// Read once per filter, so each filter compares against the board as
		        		// stored at that point.
		        		List<Item> existingItems = itemRepository.findBySessionBoardsIdInAndTypeAndTfsIdIsNotNull(sessionBoardId,Item.FEATURE);
		        		
		        		LOGGER.debug("==================== BOARD FEATURE FETCHED : " + existingItems.size());
		        		
		        		HashMap<String, String> itemMap = new HashMap<String, String>();
		        		HashMap<String, String> deleteItemMap = new HashMap<String, String>();
		        		ArrayList<JSONObject> itemsToDelete = new ArrayList<>();
		        		// itemMap holds every board feature, so nothing already on the board is
		        		// offered again. Only features whose tfsFilter equals this filter's tfsId
		        		// become delete candidates.
		        		existingItems.forEach(item -> {
		        			itemMap.put(item.getTfsId(), item.getTfsId());
		        			if (PropertyValidator.isValid(item.getTfsFilter()) && item.getTfsFilter().equals(filter.getTfsId())) {
		        				JSONObject workItemObject = new JSONObject();
		        				workItemObject.put("id", item.getTfsId());
		        				workItemObject.put("title", item.getTitle());
		        				workItemObject.put("url", item.getTfsURL());						
		        				if (PropertyValidator.isValid(item.getStatus())) {
		        					workItemObject.put("status", item.getStatus().getTitle());
		        				}
		        				workItemObject.put("icon", item.getTfsItemTypeIcon());
		        				itemsToDelete.add(workItemObject);
		        			}
		        		});
		        		
		        		// Every fetched id goes into deleteItemMap before any removal, so the
		        		// delete pass below sees the full query result. Ids already on the board
		        		// as features, under any filter, are dropped, and i-- keeps the index on
		        		// the element that slid into the removed slot. Example: fetched 1, 2, 3
		        		// with 2 on the board leaves 1 and 3 to add.
		        		for(int i = 0; i < tfsItems.size(); i++) {
		        			JSONObject workItemObject = tfsItems.get(i);
		        			deleteItemMap.put((String) workItemObject.get("id"), (String) workItemObject.get("id"));
		        			if(itemMap.get(workItemObject.get("id")) != null) {
		        				tfsItems.remove(i);
		        				i--;
		        			}
		        		}
		        		
		        		// Keeps only this filter's board features whose id the query no longer
		        		// returns. Example: board features 2 and 4 tagged with this filter and
		        		// fetched 1, 2, 3 leave only 4 to delete.
		        		for(int i = 0; i < itemsToDelete.size(); i++) {
		        			JSONObject workItemObject = itemsToDelete.get(i);
		        			if(deleteItemMap.get(workItemObject.get("id")) != null) {
		        				itemsToDelete.remove(i);
		        				i--;
		        			}
		        		}
		        		
		        		LOGGER.debug("==================== BOARD FEATURES COMPARED");
		        		LOGGER.debug("==================== ITEMS ADDDED : " + tfsItems.size());
		        		LOGGER.debug("==================== ITEMS DELETED : " + itemsToDelete.size());
		        		
		        		// The counter saved on the board counts additions only, summed over
		        		// filters that succeeded. It is saved even when every filter fails, as 0.
		        		notificationCounter += tfsItems.size();
			            
			            HashMap<String, Object> response = new HashMap<String, Object>();
			            response.put("filter", filter);
			            response.put("itemsToAdd", tfsItems);
			            response.put("itemsToDelete", itemsToDelete);
			            
			            responseArray.add(response);
				
					} catch (BradevanJiraException e) {
						LOGGER.error(StringUtils.getTraceString(e));
						HashMap<String, Object> response = new HashMap<String, Object>();
			            response.put("filter", filter);
			            response.put("error", e);
			            responseArray.add(response);
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
					
				}
				
				board.setNoticationCounter(notificationCounter);
				sessionBoardRepository.save(board);
			
	            Gson gson = new Gson();
	            HashMap<String, Object> pushData = new HashMap<>();
	            pushData.put("changes", responseArray);

	            String itemStr = gson.toJson(pushData);
	            pushProgressUpdates("CompareFeature", syncId, itemStr, false);
			} else {
	            // With no filters an empty object is still pushed, so the client gets a
	            // CompareFeature update. A session without a TFS configuration pushes nothing.
	            Gson gson = new Gson();
	            HashMap<String, Object> pushData = new HashMap<>();
	
	            String itemStr = gson.toJson(pushData);
	            pushProgressUpdates("CompareFeature", syncId, itemStr, false);
			}
		}
	}

	/**
	 * An explicit wiql argument takes precedence over the filter's own query or saved query id.
	 * Returns the ids in response order, or null when the response cannot be parsed. A
	 * BradevanJiraException is logged and rethrown.
	 */
	private List<String> getTfsItemsFromFilter(String wiql, TFSFilter tfsFilter, AlmAccount almAccount) {
		try {

			List<String> tfsIds = new ArrayList<String>();
			String tfsItemIdsStr;
			if (wiql != null) {
				wiql = wiql.replace("\"", "'");
				String queryStr = "{query:\"" + wiql + "\"}";
				
				TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, true);
    			tfsItemIdsStr = tfsResponse.getContent();
			} else if (PropertyValidator.isValid(tfsFilter.getIsWiql()) && tfsFilter.getIsWiql()) {
        		wiql = tfsFilter.getQueryJSON();
        		wiql = wiql.replace("\"", "'");
        		String queryStr = "{query:\"" + wiql + "\"}";
        		
        		TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, false);
    			tfsItemIdsStr = tfsResponse.getContent();
        	} else {
        		String filterId = tfsFilter.getTfsId();
                tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(tfsFilter.getTfsProjectId()), filterId, almAccount);
        	}
        	
            try {

            	JSONObject jsonObject=new JSONObject(tfsItemIdsStr);
        		String queryType = jsonObject.getString("queryType");
        		List<String> relations = new ArrayList<String>();
        		
        		if (queryType.equals("flat")) {
        			JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
        			for (int i = 0; i < workItemsArray.length(); i++) {		
        				JSONObject wiObject = workItemsArray.getJSONObject(i);
        				String itemId = wiObject.optString("id");
        				tfsIds.add(itemId);
        			}
        		} else {
        			JSONArray workItemsArray = new JSONArray();
        			JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
        			
        			List<String> subItemIds = new ArrayList<>();
        			for (int i = 0; i < workItemsRelationsArray.length(); i++) {		
        				JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
        				JSONObject sourceObject = null;
        				JSONObject targetObject = null;
        				String relation = null;
        				
        				if (wirObject.isNull("source") && !wirObject.isNull("target")) {
        					targetObject = wirObject.getJSONObject("target");
        				}
        				
        				if (!wirObject.isNull("rel")) {
        					relation = wirObject.getString("rel");
        				}
        				
        				if (PropertyValidator.isValid(targetObject)) {
        					JSONObject workItemObject = new JSONObject();
        					String itemId = targetObject.optString("id");
        					String itemURL = targetObject.getString("url");
        					tfsIds.add(itemId);
        					workItemObject.put("id", itemId);
        					workItemObject.put("url", itemURL);
        					workItemsArray.put(workItemObject);
        				}
        				
        				if (PropertyValidator.isValid(targetObject)) {
               				String itemId = targetObject.optString("id");
            				subItemIds.add(itemId); //collect child ids
        				}
        				
        				if (PropertyValidator.isValid(relation)) {
        					relations.add(relation);
        				}
        			}
        		}
        		return tfsIds;
    		} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
				return null;
			}
		} catch (BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}

	/**
	 * Builds WIQL selecting those of the given ids changed between lastSyncDate and now, both ends
	 * inclusive. Example: ids 12 and 15 give "[System.Id] IN (12,15)".
	 */
	private String createUpdatedItemsQuery(List<String> ids, Date lastSyncDate) {
		Date lastSyncDateUTC = lastSyncDate;
		Date currentDateUTC = new Date();

		// No time zone is set, so both dates are formatted in the JVM default time zone and the
		// text carries no zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String lastSyncDateStr = dateFormat.format(lastSyncDateUTC);
		String currentDateStr = dateFormat.format(currentDateUTC);
		
		String tfsItemIdsStr = String.join(",", ids);
		String updateQuery = "SELECT";
		updateQuery += "\n [System.Id]";
		updateQuery += "\n FROM workitems";
		updateQuery += "\n WHERE";
		updateQuery += "\n [System.Id] IN (" + tfsItemIdsStr + ")";
		updateQuery += "\n AND [System.ChangedDate] >= '" + lastSyncDateStr + "'";
		updateQuery += "\n AND [System.ChangedDate] <= '" + currentDateStr + "'";
		
		return updateQuery;
	}

	/**
	 * Compares an item's stored links, its tfsRelations plus its Jira dependencies, with the
	 * relations just fetched, keyed as "rel:id". Returns null when nothing changed. Otherwise it
	 * returns the added and removed parent, child and dependency links, plus "final", the fetched
	 * links of any recognized kind.
	 */
	private HashMap<String, Object> isRelationChanged(Item item, JSONArray relationsArray, List<String> childRelations, List<String> depRelations, String parentRelation, boolean ignoreSyncTime) {
		
		HashMap<String, Object> existingLinkMap = new HashMap<>();
		if (item.getTfsRelations() != null) {
			for (Map<String, String> rel : item.getTfsRelations()) {
				String _rel = rel.get("rel");
				String _id = rel.get("id");
				String key = _rel + ":" + _id;
				// With ignoreSyncTime, stored parent and dependency links are left out of the
				// comparison, so they are never reported removed, and an incoming link of those
				// kinds counts as new.
				if (ignoreSyncTime && ((parentRelation != null && _rel.equals(parentRelation)) || (depRelations != null && depRelations.contains(_rel)))) continue;
				existingLinkMap.put(key, rel);
			}
		}
		
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			for (ItemJiraDependency jDep : item.getJiraDependencies()) {
				if (PropertyValidator.isValid(jDep)) {
					String _rel = jDep.getTfsLinkType();
					String _id = jDep.getTargetTFSItem().getTfsId();
					String key = _rel + ":" + _id;
					HashMap<String, String> rel = new HashMap<>();
					rel.put("rel", _rel);
					rel.put("id", _id);
					existingLinkMap.put(key, rel);
				}
			}
		}
		
		ArrayList<Map<String, String>> finalRelations = new ArrayList<Map<String, String>>();
		ArrayList<Map<String, String>> newParent = new ArrayList<>();
		ArrayList<Map<String, String>> newChildren = new ArrayList<>();
		ArrayList<Map<String, String>> newDeps = new ArrayList<>();
		ArrayList<Map<String, String>> removedParent = new ArrayList<>();
		ArrayList<Map<String, String>> removedChildren = new ArrayList<>();
		ArrayList<Map<String, String>> removedDeps = new ArrayList<>();
		boolean changed = false;
		
		if (relationsArray != null) {
			for (int i = 0; i < relationsArray.length(); i++) {
				
				JSONObject relationObject = relationsArray.getJSONObject(i);
				
				String rel = relationObject.getString("rel");
				String relURL = relationObject.getString("url");
				// The linked item's id is the last path segment of its URL. Example: rel R with
				// url .../workItems/42 gives key "R:42", the same shape as the stored keys above.
				String itemId = relURL.substring(relURL.lastIndexOf("/") + 1);
				String key = rel + ":" + itemId;
				
				boolean isValidParent = false;
				boolean isValidChild = false;
				boolean isValidDep = false;
				
				if(childRelations != null && childRelations.contains(rel)) isValidChild = true;
				if(depRelations != null && depRelations.contains(rel)) isValidDep = true;
				if(parentRelation != null && parentRelation.equals(rel)) isValidParent = true;
				
				if (isValidParent || isValidChild || isValidDep) {
					finalRelations.add(relationToMap(rel, itemId, relURL));
				}
				
				if (existingLinkMap.get(key) == null) {
					if (isValidParent) {
						changed = true;
						newParent.add(relationToMap(rel, itemId, relURL));
					} else if (isValidChild) {
						changed = true;
						newChildren.add(relationToMap(rel, itemId, relURL));
					} else if (isValidDep) {
						changed = true;
						newDeps.add(relationToMap(rel, itemId, relURL));
					}		
				} else if (isValidDep && existingLinkMap.containsKey(key)) {
					existingLinkMap.remove(key);
				}
			}
		}
	
		// Whatever is left in the map counts as removed. A rel in the child list or equal to the
		// parent relation is filed there, and any other rel is filed as a dependency.
		if (!existingLinkMap.isEmpty()) {
			for (String key : existingLinkMap.keySet()) {
				Map<String, String> relation = (Map<String, String>) existingLinkMap.get(key);
				changed = true;
				String rel = relation.get("rel");
				boolean isDepedency = true;
				if(childRelations != null && childRelations.contains(rel)) {
					isDepedency = false;
					removedChildren.add(relation);
				}
				if(parentRelation != null && parentRelation.equals(rel)) {
					isDepedency = false;
					removedParent.add(relation);
				}
				if (isDepedency) removedDeps.add(relation);
			}
		}
		
		if (changed) {
			HashMap<String, Object> result = new HashMap<>();
			result.put("newParent", newParent);
			result.put("removedParent", removedParent);
			result.put("newChildren", newChildren);
			result.put("removedChildren", removedChildren);
			result.put("newDeps", newDeps);
			result.put("removedDeps", removedDeps);
			result.put("final", finalRelations);			
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Maps an item to a team and sprint using sync mappers matched by iteration path and, unless
	 * disabled for the session, by area path. Returns teamContainer, oldSubItemMappingFound,
	 * newSubItemMappingFound and syncMappers, and may modify both the item's and the parent's team
	 * containers.
	 */
	private HashMap<String, Object> findMatchingItemSyncMappersOfItem(Item item, Item parentItem, Session session,
			String iterationPath, String areaPath,
			HashMap<String, ItemSyncMapper> syncMappersMapByTeamSrintId,
			HashMap<String, ArrayList<ItemSyncMapper>> syncMappersMapByIterationPath,
			HashMap<String, TFSTeamMapping> tfsTeamMappingMapByTeamId) {

		TeamContainer previousTeamContainer = null;
		boolean oldSubItemMappingFound = false;
		boolean newSubItemMappingFound = false;

		// Find the previous team to which the item was mapped.
		if (PropertyValidator.isValid(item.getTeamContainers())) {
			// Only the first team container is treated as the item's previous mapping.
			previousTeamContainer = item.getTeamContainers().get(0);
		}

		if (PropertyValidator.isValid(previousTeamContainer)) {

			// The key must follow the "teamId:containerId" format used by
			// syncMappersMapByTeamSrintId.
			String key = previousTeamContainer.getTeam().getId() + ":" + previousTeamContainer.getContainer().getId();

			// The item's previous team and sprint are covered by a sync mapper.
			if (syncMappersMapByTeamSrintId.containsKey(key)) {
				oldSubItemMappingFound = true;
			}
		}

		List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();
		if (PropertyValidator.isValid(iterationPath)) {
			// Filter sync mappers based on the item's iteration path.
			ArrayList<ItemSyncMapper> syncMappers = syncMappersMapByIterationPath.get(iterationPath);

			if (PropertyValidator.isValid(syncMappers)) {
				for (ItemSyncMapper syncMapper : syncMappers) {
					if (tfsTeamMappingMapByTeamId.containsKey(syncMapper.getTeam().getId())) {

						// With area paths enabled, a blank item area path matches no sync mapper.
						if (!session.getAreaPathDisabled()) {
							TFSTeamMapping tfsTeamMapping = tfsTeamMappingMapByTeamId.get(syncMapper.getTeam().getId());

							// Continue to check based on the area path, if it is defined and not disabled
							// for the session.
							if (PropertyValidator.isValid(areaPath)) {
								if (tfsTeamMapping.getIncludeSubAreaPaths()) {
									// The separator check lets "A\B" match itself and "A\B\C" but
									// not the sibling "A\BC".
									boolean inTeamAreaPath = areaPath.equals(tfsTeamMapping.getTfsAreaPath())
											|| areaPath.startsWith(tfsTeamMapping.getTfsAreaPath() + "\\");
									boolean inListedAreaPath = true;

									if (PropertyValidator.isValid(tfsTeamMapping.getTfsAreaPathsForTeam())) {
										inListedAreaPath = false;
										for (String aPath : tfsTeamMapping.getTfsAreaPathsForTeam()) {
											// If the team is mapped for a specific set of area paths, then if the item's
											// area path matches
											// any of the mapped area path, the item can be considered mapped.
											if (areaPath.equals(aPath) || areaPath.startsWith(aPath + "\\")) {
												inListedAreaPath = true;
												break;
											}
										}
									}

									// If either of the conditions succeeds then it is a match.
									if (inTeamAreaPath || inListedAreaPath) {
										newSubItemMappingFound = true;
										matchedSyncMappers.add(syncMapper);
									}

								} else {
									// Without sub-area paths, only an exact match against the
									// team's area path or its listed paths counts.
									if (areaPath.equals(tfsTeamMapping.getTfsAreaPath())
											|| (PropertyValidator.isValid(tfsTeamMapping.getTfsAreaPathsForTeam())
													&& tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
										newSubItemMappingFound = true;
										matchedSyncMappers.add(syncMapper);
									}
								}
							}
						} else {
							// If the area paths are disabled for the session, the iteration path
							// match alone maps the item to the team.
							newSubItemMappingFound = true;
							matchedSyncMappers.add(syncMapper);
						}
					}
				}
			}
		}

		HashMap<String, Object> result = new HashMap<String, Object>();

		// If multiple sync mappers are found for the item, find the first which maps
		// for the same area path as the item.
		if (PropertyValidator.isValid(matchedSyncMappers)) {

			newSubItemMappingFound = true;
			// Among several matches, keep the first whose team maps the item's exact area path; if
			// none does, all matches are kept.
			if (matchedSyncMappers.size() > 1) {
				for (ItemSyncMapper syncMapper : matchedSyncMappers) {

					TFSTeamMapping tfsTeamMapping = tfsTeamMappingMapByTeamId.get(syncMapper.getTeam().getId());
					if (areaPath.equals(tfsTeamMapping.getTfsAreaPath()) || (PropertyValidator.isValid(tfsTeamMapping.getTfsAreaPathsForTeam())
							&& tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
						matchedSyncMappers.clear();
						matchedSyncMappers.add(syncMapper);
						break;
					}
				}
			}
		}

		TeamContainer newTeamContainer = null;
		boolean parentItemMappingFound = false;

		// If a sync mapper was found for the item, look for the matching team container
		// of its parent and reuse it for the item.
		if (PropertyValidator.isValid(matchedSyncMappers)) {

			// Each matched mapper replaces the item's team containers, so the last mapper
			// processed decides the item's team.
			for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {

				// The parent item must be non-null whenever a sync mapper matched.
				if (PropertyValidator.isValid(parentItem.getTeamContainers())) {

					for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {
						if (parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam())
								&& parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())) {

							// The item reuses the parent's TeamContainer instance rather than a
							// copy.
							newTeamContainer = parentTeamContainer;
							parentItemMappingFound = true;
							item.setTeamContainers(new ArrayList<>());
							item.getTeamContainers().add(newTeamContainer);
							item.applySprintDates(session, null, null);
							break;
						}
					}
				}

				// If the parent has no matching team container, create a suspended one and
				// add it to both the item and its parent.
				if (!parentItemMappingFound) {

					// The new container starts with activity suspended, and the same instance is
					// attached to both item and parent.
					newTeamContainer = new TeamContainer();
					newTeamContainer.setTeam(itemSyncMapper.getTeam());
					newTeamContainer.setContainer(itemSyncMapper.getContainer());
					newTeamContainer.setSuspendActivity(true);
					item.setTeamContainers(new ArrayList<>());
					item.getTeamContainers().add(newTeamContainer);
					item.applySprintDates(session, null, null);

					if (parentItem.getTeamContainers() == null) {
						parentItem.setTeamContainers(new ArrayList<>());
					}

					parentItem.getTeamContainers().add(newTeamContainer);
				}
			}
		}

		result.put("teamContainer", newTeamContainer);
		result.put("oldSubItemMappingFound", oldSubItemMappingFound);
		result.put("newSubItemMappingFound", newSubItemMappingFound);
		result.put("syncMappers", matchedSyncMappers);

		return result;
	}

	@Override
	public HashMap<String, Object> fetchUpdatedTFSItemsSinceLastSyncTime(String sessionBoardId, AlmAccount almAccount,
			HashMap<String, Object> params) {

		// The session board must exist, because the result is used without a check.
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		Session session = sessionBoard.getSession();

		String syncId = (String) params.get("syncId");
		// On the first sync only the current time is recorded, so changes are fetched from the
		// next sync on.
		if (PropertyValidator.isValid(session.getLastChangesSyncTime())) {

			Date lastSyncDate = session.getLastChangesSyncTime();

			// Collect the TFS ids of all the items of the session board.
			List<Item> allSessionBoardItems = itemRepository.findTFSIdsBySessionBoardsIdInAndTfsIdIsNotNull(sessionBoardId);
			ArrayList<String> allItemsTfsIds = new ArrayList<>();

			for (Item item : allSessionBoardItems) {
				allItemsTfsIds.add(item.getTfsId());
			}

			if (PropertyValidator.isValid(allItemsTfsIds)) {

				// Segregate the TFS items into chunks of 500.
				List<List<String>> subSetsOfTfsItems = Lists.partition(new ArrayList<String>(allItemsTfsIds), 500);
				ArrayList<String> allItemsUpdated = new ArrayList<>();

				for (List<String> subSetOfTfsItems : subSetsOfTfsItems) {
					String updateItemWiql = createUpdatedItemsQuery(subSetOfTfsItems, lastSyncDate);

					// A chunk whose query throws contributes no ids, and the remaining chunks
					// still run.
					try {
						List<String> updatedTfsIds = getTfsItemsFromFilter(updateItemWiql, null, almAccount);
						if (PropertyValidator.isValid(updatedTfsIds)) {
							allItemsUpdated.addAll(updatedTfsIds);
						}
					} catch (BradevanJiraException ex) {
					}
				}

				Gson gson = new Gson();
				HashMap<String, Object> data = new HashMap();
				data.put("itemsUpdated", allItemsUpdated);

				// Progress is pushed twice, with the flag true before saving and false after.
				pushProgressUpdates("FetchUpdatedTFSItems", syncId, gson.toJson(data), true);

				// Pass on the ids of the TFS items updated since the last sync.
				params.put("updateItemIds", allItemsUpdated);

				// Save the items updated since the last sync.
				saveUpdatedTFSItemsSinceLastSyncTime(sessionBoard, almAccount, params);

				data = new HashMap();
				data.put("itemsUpdated", allItemsUpdated);

				pushProgressUpdates("FetchUpdatedTFSItems", syncId, gson.toJson(data), false);
			}
		} else {

			// If this is the first time, simply set the LastSyncTime property with the
			// current date and return.
			session.setLastChangesSyncTime(new Date());
			sessionRepository.save(session);

			HashMap<String, Object> data = new HashMap();
			Gson gson = new Gson();

			pushProgressUpdates("FetchUpdatedTFSItems", syncId, gson.toJson(data), false);
		}

		// Results reach the caller only through params and the progress updates.
		return null;
	}

    /**
     * Syncs updated TFS items since the last sync time: loads the items and their parents,
     * applies TFS field changes, updates team containers and dependent item links, and then
     * opens or closes linked items.
     */
    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> saveUpdatedTFSItemsSinceLastSyncTime(SessionBoard sessionBoard, AlmAccount almAccount, HashMap<String, Object> params) {

        Session session = sessionBoard.getSession();

        List<String> updateItemIds = (List<String>) params.get("updateItemIds");

        //Collecting tfs projects map
        List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(session.getId());

        // Projects are indexed by TFS id and by name. For duplicate names the last one wins.
        Map<String, TFSProject> tfsProjectsMapById = new HashMap<String, TFSProject>();
        Map<String, TFSProject> tfsProjectsMapByName = new HashMap<String, TFSProject>();

        if (PropertyValidator.isValid(tfsProjects)) {
            for (TFSProject tfsProject : tfsProjects) {
                tfsProjectsMapById.put(tfsProject.getTfsId(), tfsProject);
                tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
            }
        }

        List<Status> statuses = statusRepository.findBySessionId(session.getId());

        HashMap<String, Status> statusMapByKey = getStatusesMap(statuses);

        List<ItemSyncMapper> syncMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoard.getId()));

        HashMap<String, ItemSyncMapper> syncMappersMapByTeamSrintId = new HashMap<String, ItemSyncMapper>();
        HashMap<String, ArrayList<ItemSyncMapper>> syncMappersMapByIterationPath = new HashMap<String, ArrayList<ItemSyncMapper>>();

        if (PropertyValidator.isValid(syncMappers)) {

            for (ItemSyncMapper synMapper : syncMappers) {

                if (PropertyValidator.isValid(synMapper.getTfsSprint())) {

                    // Several mappers can share one iteration path, so they are grouped in a list.
                    ArrayList<ItemSyncMapper> sms = syncMappersMapByIterationPath.get(synMapper.getTfsSprint().getIterationPath());

                    if (sms == null) {

                        sms = new ArrayList<ItemSyncMapper>();

                        syncMappersMapByIterationPath.put(synMapper.getTfsSprint().getIterationPath(), sms);

                    }

                    sms.add(synMapper);
                }

                // Every mapper must have a team and a container. A later mapper with the same team
                // and container key replaces an earlier one.
                String key = synMapper.getTeam().getId() + ":" + synMapper.getContainer().getId();

                syncMappersMapByTeamSrintId.put(key, synMapper);
            }

        }

        HashMap<String, TFSTeamMapping> tfsTeamMappingMapByTeamId = new HashMap<String, TFSTeamMapping>();

        if (PropertyValidator.isValid(session.getTfsAlmConfigurations()) && PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {

            for (TFSTeamMapping mappedTeam : session.getTfsAlmConfigurations().getTeamMappings()) {

                // For duplicate team ids the last mapping wins.
                tfsTeamMappingMapByTeamId.put(mappedTeam.getKendisTeamId(), mappedTeam);
            }

        }

        boolean autoCloseItemDependency = false;

        boolean autoCloseSubItemDependency = false;

        boolean autoOpenItemDependency = false;

        boolean autoOpenSubItemDependency = false;

        // "-1" means the dependency is off.
        if (PropertyValidator.isValid(session.getItemLinkStatusDependentOn()) && !session.getItemLinkStatusDependentOn().equals("-1")) {
            autoCloseItemDependency = true;
        }

        if (PropertyValidator.isValid(session.getSubItemLinkStatusDependentOn()) && !session.getSubItemLinkStatusDependentOn().equals("-1")) {
            autoCloseSubItemDependency = true;
        }

        if (PropertyValidator.isValid(session.getReOpenDependencyIfItemReOpen())) {
            autoOpenItemDependency = session.getReOpenDependencyIfItemReOpen();
        }

        if (PropertyValidator.isValid(session.getReOpenDependencyIfSubItemReOpen())) {
            autoOpenSubItemDependency = session.getReOpenDependencyIfSubItemReOpen();
        }

        ArrayList<String> autoCloseLinksOfItems = new ArrayList<String>();
        ArrayList<String> autoCloseLinksOfSubItems = new ArrayList<String>();

        ArrayList<String> autoOpenLinksOfItems = new ArrayList<String>();
        ArrayList<String> autoOpenLinksOfSubItems = new ArrayList<String>();

        ArrayList<String> autoCloseLinksOfItemIds = new ArrayList<String>();
        ArrayList<String> autoOpenLinksOfItemIds = new ArrayList<String>();

        // Batches of at most 100 ids; 250 ids become batches of 100, 100 and 50. Each batch is one
        // TFS fetch and one round of saves. A null "updateItemIds" throws here when copied into
        // the list.
        List<List<String>> subSetsOfTfsItems = Lists.partition(new ArrayList<String>(updateItemIds), 100);

        for (List<String> subSetOfTfsItems : subSetsOfTfsItems) {

            //Get updated items
            List<Item> existingItems = itemRepository.findBySessionBoardsIdInAndTfsIdIn(sessionBoard.getId(), subSetOfTfsItems);

            HashMap<String, Item> itemsMapByTfsId = new HashMap<String, Item>();

            HashMap<String, String> parentItemsMapToLoad = new HashMap<String, String>();

            HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();

            HashMap<String, Item> featuresMapById = new HashMap<String, Item>();

            HashMap<String, Item> parentsMapById = new HashMap<String, Item>();

            if (PropertyValidator.isValid(existingItems)) {

                for (Item item : existingItems) {

                    itemsMapByTfsId.put(item.getTfsId(), item);

                    if (item.getType().equals(Item.FEATURE)) {

                        featuresMapById.put(item.getId(), item);

                    } else {

                        // A non-feature must have a parent here, or this throws and the whole
                        // batch is abandoned.
                        String parentId = item.getParent().getId();

                        parentItemsMapToLoad.put(parentId, parentId);

                    }

                }

            }

            HashMap<String, String> teamContainerChangeMap = new HashMap<String, String>();

            //Load Parent items for subItems
            Set<String> parentItemsToLoad = parentItemsMapToLoad.keySet();

            List<String> newTemporaryList = new ArrayList<String>(parentItemsToLoad);

            // Iterates over a copy because entries are removed from the map inside the loop.
            // Parents that are features in this batch reuse the in-memory item instead of being
            // reloaded, so changes made to them in this batch are not lost.
            for (String perentId : newTemporaryList) {

                if (featuresMapById.get(perentId) != null) {

                    parentsMapById.put(perentId, featuresMapById.get(perentId));

                    parentItemsMapToLoad.remove(perentId);

                }

            }

            parentItemsToLoad = parentItemsMapToLoad.keySet();

            if (PropertyValidator.isValid(parentItemsToLoad)) {

                List<Item> parents = itemRepository.findByIdIn(parentItemsToLoad);

                for (Item parent : parents) {
                    parentsMapById.put(parent.getId(), parent);
                }

            }

            ArrayList<Item> itemsToSave = new ArrayList<Item>();

            ArrayList<TeamContainer> teamContainersToSave = new ArrayList<TeamContainer>();

            String tfsItemIdsStr = String.join(",", subSetOfTfsItems);

            String tsfItemsStr = null;
            try {
                tsfItemsStr = tfsUtils.getItems("1", tfsItemIdsStr, almAccount);

                JSONObject tfsItemsJSON = new JSONObject(tsfItemsStr);

                JSONArray tfsItemsJSONArray = tfsItemsJSON.getJSONArray("value");

                for (int i = 0; i < tfsItemsJSONArray.length(); i++) {

                    JSONObject itemObject = tfsItemsJSONArray.getJSONObject(i);

                    JSONObject tfsFields = itemObject.getJSONObject("fields");

                    String itemTfsId = itemObject.optString("id");

                    String iterationPath = (String) tfsFields.get("System.IterationPath");

                    String areaPath = (String) tfsFields.get("System.AreaPath");

                    Map<String, Object> extraFields = new HashMap<String, Object>();

                    extraFields.put("statusMap", statusMapByKey);

                    // TFS items with no matching item on this session board are skipped.
                    Item kendisItem = itemsMapByTfsId.get(itemTfsId);

                    if (PropertyValidator.isValid(kendisItem)) {

                        boolean areaPathChanged = false;

                        boolean iterationPathChanged = false;

                        boolean needToCheckTeamContainer = false;

                        boolean isFeature = false;

                        if (kendisItem.getType().equals(Item.FEATURE)) {

                            extraFields.put("type", Item.FEATURE);

                            isFeature = true;

                        } else {

                            extraFields.put("type", Item.USER_STORY);

                            // Compares the stored paths with the incoming TFS values before the
                            // item is refreshed below. Only non-features are checked, so only they
                            // can move between team containers.
                            if (!PropertyValidator.isValid(kendisItem.getTfsAreaPath())
                                    || !kendisItem.getTfsAreaPath().equals(areaPath)) {

                                areaPathChanged = true;

                            }

                            if (!PropertyValidator.isValid(kendisItem.getTfsIterationPath())
                                    || !kendisItem.getTfsIterationPath().equals(iterationPath)) {

                                iterationPathChanged = true;

                            }

                            if (areaPathChanged || iterationPathChanged) {

                                needToCheckTeamContainer = true;

                            }

                        }

                        // Captured before the refresh so a change of status category can be
                        // detected afterwards.
                        Status oldStatus = kendisItem.getStatus();

                        getKendisItemFromTFSItem(session, kendisItem, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);

                        Status newStatus = kendisItem.getStatus();

                        // Fires when either status is missing or the category differs. A move
                        // between two statuses of the same category triggers nothing. A missing
                        // new status adds no links.
                        if (!PropertyValidator.isValid(oldStatus) || !PropertyValidator.isValid(newStatus) || !oldStatus.getCategory().equals(newStatus.getCategory())) {

                            if (isFeature) {

                                if (PropertyValidator.isValid(newStatus) && PropertyValidator.isValid(kendisItem.getTeamContainers())) {

                                    // "Done" queues the item's links for closing. Every other
                                    // category queues them for reopening, if that option is on.
                                    if (autoCloseItemDependency && newStatus.getCategory().equals("Done")) {

                                        autoCloseLinksOfItemIds.add(kendisItem.getId());

                                        for (TeamContainer tc : kendisItem.getTeamContainers()) {

                                            autoCloseLinksOfItems.add(tc.getId());

                                        }

                                    }

                                    if (autoOpenItemDependency && !newStatus.getCategory().equals("Done")) {

                                        autoOpenLinksOfItemIds.add(kendisItem.getId());

                                        for (TeamContainer tc : kendisItem.getTeamContainers()) {

                                            autoOpenLinksOfItems.add(tc.getId());

                                        }

                                    }

                                }

                            } else {

                                if (PropertyValidator.isValid(newStatus) && PropertyValidator.isValid(kendisItem.getTeamContainers())) {

                                    if (autoCloseSubItemDependency && newStatus.getCategory().equals("Done")) {

                                        // Feature and sub-item container ids go to separate lists,
                                        // but both kinds of item ids share one list.
                                        autoCloseLinksOfItemIds.add(kendisItem.getId());

                                        for (TeamContainer tc : kendisItem.getTeamContainers()) {

                                            autoCloseLinksOfSubItems.add(tc.getId());

                                        }

                                    }

                                    if (autoOpenSubItemDependency && !newStatus.getCategory().equals("Done")) {

                                        autoOpenLinksOfItemIds.add(kendisItem.getId());

                                        for (TeamContainer tc : kendisItem.getTeamContainers()) {

                                            autoOpenLinksOfSubItems.add(tc.getId());

                                        }

                                    }

                                }

                            }

                        }

                        if (!isFeature) {

                            if (needToCheckTeamContainer) {

                                TeamContainer oldTeamContainer = null;

                                if (PropertyValidator.isValid(kendisItem.getTeamContainers())) {

                                    // Only the first container counts as the item's current one.
                                    oldTeamContainer = kendisItem.getTeamContainers().get(0);

                                }

                                Item parentItem = parentsMapById.get(kendisItem.getParent().getId());

                                HashMap<String, Object> matchingItemSyncMappersResult = findMatchingItemSyncMappersOfItem(kendisItem, parentItem, session,
                                        iterationPath, areaPath, syncMappersMapByTeamSrintId, syncMappersMapByIterationPath, tfsTeamMappingMapByTeamId);

                                boolean oldSubItemMappingFound = (Boolean) matchingItemSyncMappersResult.get("oldSubItemMappingFound");
                                boolean newSubItemMappingFound = (Boolean) matchingItemSyncMappersResult.get("newSubItemMappingFound");

                                TeamContainer newTeamContainer = (TeamContainer) matchingItemSyncMappersResult.get("teamContainer");

                                // A matched container with no id is new. It gets a fresh id and is
                                // queued for saving. Its parent is queued once per batch, and the
                                // duplication map guards that.
                                if (newSubItemMappingFound && newTeamContainer.getId() == null) {

                                    newTeamContainer.setId(ObjectId.get().toString());

                                    teamContainersToSave.add(newTeamContainer);

                                    if (duplicationCheckMap.get(parentItem.getId()) == null) {

                                        duplicationCheckMap.put(parentItem.getId(), parentItem.getId());

                                        itemsToSave.add(parentItem);

                                    }

                                }

                                // When no mapping matched either before or after the change, the
                                // item stays on its previous container.
                                if (!oldSubItemMappingFound && !newSubItemMappingFound && oldTeamContainer != null) {

                                    kendisItem.setTeamContainers(new ArrayList<TeamContainer>());

                                    kendisItem.getTeamContainers().add(oldTeamContainer);

                                }

                                // Records old to new container ids so item links pointing at the
                                // old container can be repointed after saving.
                                if (PropertyValidator.isValid(oldTeamContainer) && PropertyValidator.isValid(newTeamContainer)
                                        && !oldTeamContainer.getId().equals(newTeamContainer.getId())) {

                                    teamContainerChangeMap.put(oldTeamContainer.getId(), newTeamContainer.getId());

                                }

                            }

                        }

                        itemsToSave.add(kendisItem);

                        duplicationCheckMap.put(kendisItem.getId(), kendisItem.getId());

                    }

                }

                // When the batch had no existing items, nothing could have been queued.
                if (PropertyValidator.isValid(existingItems)) {

                    teamContainerRepository.save(teamContainersToSave);

                }

                itemRepository.save(itemsToSave);

                if (!teamContainerChangeMap.isEmpty()) {

                    Set<String> keys = teamContainerChangeMap.keySet();

                    List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(keys, keys);

                    if (PropertyValidator.isValid(itemLinks)) {

                        for (ItemLink link : itemLinks) {

                            // Source and target are checked separately. A link between two moved
                            // containers gets both ends rewritten.
                            if (teamContainerChangeMap.containsKey(link.getSourceTeamContainerId())) {

                                link.setSourceTeamContainerId(teamContainerChangeMap.get(link.getSourceTeamContainerId()));

                            }

                            if (teamContainerChangeMap.containsKey(link.getTargetTeamContainerId())) {

                                link.setTargetTeamContainerId(teamContainerChangeMap.get(link.getTargetTeamContainerId()));

                            }

                        }

                        itemLinkRepository.save(itemLinks);

                    }

                }

                // Set after every batch that completes, so the sync time moves forward even if a
                // later batch fails and breaks the loop.
                session.setLastChangesSyncTime(new Date());

                sessionRepository.save(session);
            } catch (BradevanJiraException vje) {
                LOGGER.error(StringUtils.getTraceString(vje));
                // Any failure stops all remaining batches. Batches already saved stay saved, and
                // the link update below still runs.
                break;
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
                break;
            }

        }

        // Runs even after a failed batch. The lists can hold ids from the failed batch, because
        // they are filled before that batch's saves.
        autoOpenCloseItemLinks(session, autoCloseLinksOfItems, autoCloseLinksOfSubItems, autoOpenLinksOfItems, autoOpenLinksOfSubItems, autoCloseLinksOfItemIds,
                autoOpenLinksOfItemIds);

        // Always returns null. Results exist only as saved state.
        return null;
    }

    /**
     * Returns false when the item's status title is in the session's excluded statuses, or its TFS
     * item type is in the excluded types. An item with no status or no type passes that check.
     */
    private boolean isItemValidToAddForSession(Item item, Session session) throws Exception {

        if (PropertyValidator.isValid(session.getExcludeTfsStatuses()) && PropertyValidator.isValid(item.getStatus()) &&
                session.getExcludeTfsStatuses().contains(item.getStatus().getTitle())) {

            return false;

        }

        if (PropertyValidator.isValid(session.getExcludeTfsItemTypes()) && PropertyValidator.isValid(item.getTfsItemType())
                && session.getExcludeTfsItemTypes().contains(item.getTfsItemType())) {

            return false;

        }

        return true;
    }

	@Override
	public HashMap<String, Object> fetchUpdatedTFSItems(String sessionBoardId, AlmAccount almAccount, HashMap<String, Object> params) throws Exception {
		
		TFSFilter filter = (TFSFilter) params.get("filter");
		
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		Session session = sessionBoard.getSession();
		
		boolean isReadOnly = false;
		if(params.containsKey("isReadOnly")) {
			// The value must be a Boolean. Unlike ignoreSyncTime, a present key mapped to null is
			// not checked for here.
			isReadOnly = (Boolean)params.get("isReadOnly");
		}
		
		boolean isProcessFailed = false;
		Gson gson = new Gson();
		
		String syncId = (String)params.get("syncId");
		
		//for storing changes
		String resyncProcessId = (String)params.get("resyncProcessId");
		
		boolean ignoreSyncTime = false;
		if(params.containsKey("ignoreSyncTime") && params.get("ignoreSyncTime") != null) {
			ignoreSyncTime = (Boolean)params.get("ignoreSyncTime");
		}
		
		// Fetch all the TFS projects of this particular session
		List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(session.getId());
		
		// Projects that share a TFS id or a name overwrite one another, so the last one wins.
		Map<String, TFSProject> tfsProjectsMapById = new HashMap<String, TFSProject>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<String, TFSProject>();
		if(PropertyValidator.isValid(tfsProjects)) {
			for(TFSProject tfsProject : tfsProjects) {
				tfsProjectsMapById.put(tfsProject.getTfsId(), tfsProject);
				tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
			}
		}
		
		//Fetch all the statuses of current session
		List<Status> statuses = statusRepository.findBySessionId(session.getId());
		HashMap<String, Status> statusMapByKey =  getStatusesMap(statuses);	
		
		//sync mappers of current session
		List<ItemSyncMapper> syncMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardId));
		// Mappers are keyed by "teamId:containerId", with one mapper per key and the last one
		// winning. Grouping by iteration path keeps all of them.
		HashMap<String, ItemSyncMapper> syncMappersMapByTeamSrintId = new HashMap<String, ItemSyncMapper>();
		HashMap<String, ArrayList<ItemSyncMapper>> syncMappersMapByIterationPath = new HashMap<String, ArrayList<ItemSyncMapper>>();
		if(PropertyValidator.isValid(syncMappers)) {
			for(ItemSyncMapper synMapper : syncMappers) {
				
				if(PropertyValidator.isValid(synMapper.getTfsSprint())) {
					ArrayList<ItemSyncMapper> sms = syncMappersMapByIterationPath.get(synMapper.getTfsSprint().getIterationPath());
					if(sms == null) {
						sms = new ArrayList<ItemSyncMapper>();
						syncMappersMapByIterationPath.put(synMapper.getTfsSprint().getIterationPath(), sms);
					}
					sms.add(synMapper);
				}
				
				if(PropertyValidator.isValid(synMapper.getTeam()) && PropertyValidator.isValid(synMapper.getContainer())) {
					String key = synMapper.getTeam().getId() + ":" + synMapper.getContainer().getId();
					syncMappersMapByTeamSrintId.put(key, synMapper);
				}
				
			}
		}
		
		//TFS Team mappings
		HashMap<String, TFSTeamMapping> tfsTeamMappingMapByTeamId = new HashMap<String, TFSTeamMapping>();
		if(PropertyValidator.isValid(session.getTfsAlmConfigurations()) && PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {
			for(TFSTeamMapping mappedTeam : session.getTfsAlmConfigurations().getTeamMappings()) {
				tfsTeamMappingMapByTeamId.put(mappedTeam.getKendisTeamId(), mappedTeam);
			}
		}
		
		
		//fetch all the items of backlog
		List<String> tfsIds = null;
		
		// With a filter, the ids come from the TFS filter query. If that query fails, tfsIds stays
		// null, nothing is fetched, and the run is marked failed.
		if(PropertyValidator.isValid(filter)) {
			try {
				tfsIds = getTfsItemsFromFilter(null, filter, almAccount);
			} catch(BradevanJiraException vje) {
				isProcessFailed = true;
				
				LOGGER.error(StringUtils.getTraceString(vje));
				HashMap<String, Object> exp = new HashMap<String, Object>();
				exp.put("kendisError", vje);
				
				onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
			} 
		} else {
			tfsIds = (List<String>)params.get("ids");
		}		
		
		//remove ignored id
		if(PropertyValidator.isValid(tfsIds) 
				&& session.getIgnoreItemsInResync() != null 
				&& !session.getIgnoreItemsInResync().isEmpty()) {
			// Drops any id that has a non-null entry in the session's ignore map.
			tfsIds = tfsIds.stream().filter(_id -> 
						session.getIgnoreItemsInResync().get(_id) == null
					).collect(Collectors.toList());
		}
		
		
		//closing / opening dependency and setting
		boolean autoCloseItemDependency = false, autoCloseSubItemDependency = false, autoOpenItemDependency = false, autoOpenSubItemDependency = false;
		// A value of "-1" turns auto-closing off.
		if(PropertyValidator.isValid(session.getItemLinkStatusDependentOn()) && !session.getItemLinkStatusDependentOn().equals("-1")) {
			autoCloseItemDependency = true;
		}
		if(PropertyValidator.isValid(session.getSubItemLinkStatusDependentOn()) && !session.getSubItemLinkStatusDependentOn().equals("-1")) {
			autoCloseSubItemDependency = true;
		}
		if(PropertyValidator.isValid(session.getReOpenDependencyIfItemReOpen())) {
			autoOpenItemDependency = session.getReOpenDependencyIfItemReOpen();
		}
		if(PropertyValidator.isValid(session.getReOpenDependencyIfSubItemReOpen())) {
			autoOpenSubItemDependency = session.getReOpenDependencyIfSubItemReOpen();
		}
		
		ArrayList<String> autoCloseLinksOfItems = null;
		ArrayList<String> autoCloseLinksOfSubItems = null;
		ArrayList<String> autoOpenLinksOfItems = null;
		ArrayList<String> autoOpenLinksOfSubItems = null;
		ArrayList<String> autoCloseLinksOfItemIds = null;
		ArrayList<String> autoOpenLinksOfItemIds = null;
		// These lists exist only in a write pass. In read-only mode they stay null, so every add
		// to them sits behind a !isReadOnly check.
		if(!isReadOnly) {
			autoCloseLinksOfItems = new ArrayList<String>();
			autoCloseLinksOfSubItems = new ArrayList<String>();
			autoOpenLinksOfItems = new ArrayList<String>();
			autoOpenLinksOfSubItems = new ArrayList<String>();
			autoCloseLinksOfItemIds = new ArrayList<String>();
			autoOpenLinksOfItemIds = new ArrayList<String>();
		}
		
		//for read only
		ArrayList<HashMap> ro_parentAdded = null;
		ArrayList<String> ro_childrenAdded = null;
		ArrayList<HashMap> ro_parentRemoved = null;
		ArrayList<String> ro_childrenRemoved = null;
		HashMap<String, String> ro_updatedOrNewParentMap = null;
		HashMap<String, String> ro_updatedOrNewChildMap = null;
		HashMap<String, String> ro_validParentMap = null;
		HashMap<String, String> ro_validChildMap = null;
		if(isReadOnly) {
			ro_parentAdded = new ArrayList<HashMap>();
			ro_childrenAdded = new ArrayList<String>();
			ro_parentRemoved = new ArrayList<HashMap>();
			ro_childrenRemoved = new ArrayList<String>();
			ro_updatedOrNewParentMap = new HashMap<String, String>();
			ro_updatedOrNewChildMap = new HashMap<String, String>();
			ro_validParentMap = new HashMap<String, String>();
			ro_validChildMap = new HashMap<String, String>();
		}
		
		//checked map
		Map<String, Boolean> checkedMapDontAddParents = null;
		Map<String, Boolean> checkedMapDeleteParents = null;
		
		//results stored by a previous read only run
		Map<String, String> rs_updatedOrNewParentMap = null;
		Map<String, String> rs_updatedOrNewChildMap = null;
		Map<String, String> rs_validParentMap = null;
		Map<String, String> rs_validChildMap = null; 
		
		//map for team container changes
		HashMap<String, String> teamContainerChangeMap = new HashMap<String,String>();
		
		HashMap<String, String> kendisIdMapByTfsId = new HashMap<String, String>();
		
		ArrayList<ItemJiraDependency> jiraDependenciesToSave = new ArrayList<ItemJiraDependency>();
		
		Map<String, Object> newProjects = new HashMap<String, Object>();
		
		ArrayList<Item> allChildren = new ArrayList<Item>();
		
		// In addParent, a true value means "do not add this new parent". Only parents listed in
		// deleteParent are removed. Without checkedIds, both maps stay empty.
		if(!isReadOnly) {
			checkedMapDontAddParents = new HashMap<String, Boolean>();
			checkedMapDeleteParents = new HashMap<String, Boolean>();
			if(params.containsKey("checkedIds")) {
				
				Map<String, Object> checkedIds = (Map)params.get("checkedIds");
				if(checkedIds.containsKey("addParent")) {
					checkedMapDontAddParents = (Map<String, Boolean>)checkedIds.get("addParent"); 
				}
				if(checkedIds.containsKey("deleteParent")) {
					checkedMapDeleteParents = (Map<String, Boolean>)checkedIds.get("deleteParent");
				}
			}
			
			// The cached record is removed as soon as it is read, so one read-only result drives
			// at most one write pass. A parse error is only printed, and the maps below then fall
			// back to empty. Only the parent maps are read back, so rs_validChildMap always starts
			// empty here.
			if(resyncProcessId != null && PropertyValidator.isValid(filter)) {
				//retrieve previous result
				String key = resyncProcessId + ":" + filter.getTfsId();
				if(PropertyValidator.isValid(key)) {
					String cachedData = MongoSyncUtils.retrieveData(key, mongoConfig);
					if(PropertyValidator.isValid(cachedData)) {
						
						//removing 
						MongoSyncUtils.removeData(key, mongoConfig);
						Map<String, Object> parsedData;
						try {
							parsedData = new ObjectMapper().readValue(cachedData, HashMap.class);
							if(PropertyValidator.isValid(parsedData)) {
								rs_updatedOrNewParentMap = (Map<String, String>)parsedData.get("updatedOrNewParent");
								rs_validParentMap = (Map<String, String>)parsedData.get("validParentMap");
							}
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
						
					}
				}
			}
			
			// Defaulting to empty maps lets the containsKey lookups below skip null checks. With
			// an empty rs_updatedOrNewParentMap and a filter, every parent chunk is skipped at the
			// continue below. With an empty rs_validChildMap, every existing child starts as a
			// removal candidate until it reappears in the TFS response.
			if(rs_updatedOrNewParentMap == null) {
				rs_updatedOrNewParentMap = new HashMap<String, String>();
			}
			if(rs_updatedOrNewChildMap == null) {
				rs_updatedOrNewChildMap = new HashMap<String, String>();
			}
			if(rs_validParentMap == null) {
				rs_validParentMap = new HashMap<String, String>();
			}
			if(rs_validChildMap == null) {
				rs_validChildMap = new HashMap<String, String>();
			}
			
		}
		
		//Fetch existing features (itme)
		HashMap<String, Item> parentIdsToRemovedMap = new HashMap<String, Item>(); //toBeRemoved
		// Every parent previously fetched through this filter, under its current or an old filter
		// id, starts as a removal candidate. It is taken off the list when TFS returns it again.
		// In a write pass, parents that the read-only pass listed as valid never become
		// candidates.
		if(PropertyValidator.isValid(filter)) {
			ArrayList<String> filterIds = new ArrayList<String>();
			filterIds.add(filter.getTfsId());
			if(PropertyValidator.isValid(filter.getOldTfsIds())) {
				filterIds.addAll(filter.getOldTfsIds());
			}
			List<Item> filterParents = itemRepository.findIdBySessionBoardsIdInAndTfsFilterInAndType(sessionBoardId, filterIds, Item.FEATURE);
			
			if(PropertyValidator.isValid(filterParents)) {
				for(Item parent : filterParents) {
					if(isReadOnly) {
						//parent has been removed
						parentIdsToRemovedMap.put(parent.getId(), parent);
					} else {
						if(!rs_validParentMap.containsKey(parent.getTfsId())) {
							parentIdsToRemovedMap.put(parent.getId(), parent);
						}
					}
				}
			}
		}
				
		if(PropertyValidator.isValid(tfsIds)) {
			
			//Split the tfs Items to fetch in chunks of 100 each
			List<List<String>> subSetsOfTfsItems = Lists.partition(new ArrayList<String>(tfsIds), 100);
			
			// Declared outside the chunk loop, so it keeps growing across chunks. The children
			// step of every later chunk also processes the children collected by earlier chunks.
			HashMap<String, Item> parentMapByChildId = new HashMap<String,Item>();
			for(List<String> subSetOfTfsItems : subSetsOfTfsItems) {
				
				//call to TFS to fetch the feature json
				String tfsItemIdsStr = null;
				//outside read only, only fetch the items found changed by the read only run
				if(!isReadOnly && PropertyValidator.isValid(filter)) {
					ArrayList<String> itemIds = new ArrayList<String>();
					for(String itemId : subSetOfTfsItems) {
						if(rs_updatedOrNewParentMap.containsKey(itemId)) {
							itemIds.add(itemId);
						}
					}
					if(!PropertyValidator.isValid(itemIds)) {
						continue;
					}
					tfsItemIdsStr = String.join(",", itemIds);
				} else {
					tfsItemIdsStr = String.join(",", subSetOfTfsItems);
				}
				
				String tsfItemsStr = null;
				try {
					// A failed fetch marks the whole run as failed and skips this chunk. Because
					// isProcessFailed is never reset, no later chunk saves or deletes anything,
					// and the final parent removal is skipped too.
					tsfItemsStr = tfsUtils.getItems("1", tfsItemIdsStr, almAccount);
				} catch(BradevanJiraException vje) {
					isProcessFailed = true;
					
					LOGGER.error(StringUtils.getTraceString(vje));
					HashMap<String, Object> exp = new HashMap<String, Object>();
					exp.put("kendisError", vje);
					
					onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
					continue;
				}
				JSONObject tfsItemsJSON = new JSONObject(tsfItemsStr);
				
				JSONArray tfsItemsJSONArray = tfsItemsJSON.getJSONArray("value");				
				
				HashMap<String, Item> childIdsToRemovedMap = new HashMap<String,Item>(); //toBeRemoved
				
				//fetch the existing parent
				List<Item> existingItems = null; 
				
				existingItems = itemRepository.findBySessionBoardsIdInAndTfsIdInAndParentIsNull(sessionBoardId, subSetOfTfsItems);
				
				HashMap<String, Item> existingItemsMapByTfsId = new HashMap<String, Item>();
				if(PropertyValidator.isValid(existingItems)) {
					existingItems.forEach(item -> {
						existingItemsMapByTfsId.put(item.getTfsId(), item);
					});
					
					
					// In read-only mode every existing child is a removal candidate. In a write
					// pass, the first child per TFS id is a candidate only if the read-only pass
					// did not list it as valid. Any further child with the same TFS id is always a
					// candidate, so duplicates get deleted.
					List<Item> children = itemRepository.findIdBySessionBoardsIdInAndParentInAndTfsIdNotNull(sessionBoardId, existingItems);
					HashMap<String, Item> dulicationCheckMap = new HashMap<String, Item>();
					//existing children map
					if(PropertyValidator.isValid(children)) {
						for(Item child : children) {
							if(isReadOnly) {
								//child has been removed
								childIdsToRemovedMap.put(child.getId(), child);
							} else {
								if(!dulicationCheckMap.containsKey(child.getTfsId())) {
									dulicationCheckMap.put(child.getTfsId(), child);
									if(!rs_validChildMap.containsKey(child.getTfsId())) {
										childIdsToRemovedMap.put(child.getId(), child);
									}
								} else {
									childIdsToRemovedMap.put(child.getId(), child);
								}
								
							}
						}
					}
				}
				
				//Fetch tfs items 
				ArrayList<Item> parentItemsToSave = new ArrayList<Item>();
				
				// Keyed by Kendis item id, so that no parent is queued for saving twice in a
				// chunk.
				HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
				ArrayList<String> parentsIdToFetchDetails = new ArrayList<String>();
				HashMap<String, List<Item>> itemsByParentIdMap = new HashMap<String, List<Item>>();  
				for (int i = 0; i < tfsItemsJSONArray.length(); i++) {
					JSONObject itemObject = tfsItemsJSONArray.getJSONObject(i);
					JSONObject tfsFields = itemObject.getJSONObject("fields");
					
					String itemTfsId = itemObject.optString("id");
					Item kendisItem = existingItemsMapByTfsId.get(itemTfsId);
					boolean itemUpdated = false;
					
					Map<String, Object> extraFields = new HashMap<String, Object>();
					extraFields.put("statusMap", statusMapByKey);
					extraFields.put("type", Item.FEATURE);
					
					if(isReadOnly) {
						// In read-only mode every returned parent counts as valid, whether or not
						// its fields changed.
						ro_validParentMap.put(itemTfsId, itemTfsId); //since we are not considering any field changes while checking readOnly
					}

					if(PropertyValidator.isValid(kendisItem)) {
						//existing item, mark it as valid, check for update another fetch info
						
						if(parentIdsToRemovedMap.containsKey(kendisItem.getId())) {
							parentIdsToRemovedMap.remove(kendisItem.getId());
						}
						kendisIdMapByTfsId.put(kendisItem.getTfsId(), kendisItem.getId());
						
						//Check the change date
						String changeDateStr = tfsFields.getString("System.ChangedDate");
						Date changeDate = PropertyValidator.parseDate(changeDateStr, "yyyy-MM-dd'T'HH:mm:ss");
						
						boolean changeFound = false;
						// A parent counts as changed when ignoreSyncTime is set, when it was never
						// synced, or when the TFS ChangedDate is later than its last sync date
						// converted to UTC.
						if(ignoreSyncTime || kendisItem.getLastSyncDate() == null || dateToUTC(kendisItem.getLastSyncDate()).getTime() < changeDate.getTime()) {
							changeFound = true;
						}
						
						if(changeFound) {
							itemUpdated = true;
							
							Status oldStatus = kendisItem.getStatus();
							//updation needed get values from corresponding field and apply it
							getKendisItemFromTFSItem(session, kendisItem, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);
							
							if(session != null 
									&& session.getScoreCard() != null 
									&& session.getScoreCard().getMappings() != null) {
								
								//add mapped TFS fields to item
								addMappedTfsFieldsToItem(kendisItem, tfsFields, session.getScoreCard().getMappings());
								
								//calculate tags
								scoreCardService.updateScorecardFieldsAccordingToMappedFields(session, kendisItem, kendisItem.getTfsFieldByKey());
							}
							
							
							Status newStatus = kendisItem.getStatus();
							// Fires only in a write pass, only when the item has a new status and
							// team containers, and only when the status category changed or either
							// status is missing. Category "Done" queues the item's links for
							// closing. Any other category queues them for reopening. Both the item
							// id and all of its team container ids are collected.
							if( (!PropertyValidator.isValid(oldStatus) 
									|| !PropertyValidator.isValid(newStatus) 
									|| !oldStatus.getCategory().equals(newStatus.getCategory())) 
									&& !isReadOnly 
									&& PropertyValidator.isValid(newStatus) 
									&& PropertyValidator.isValid(kendisItem.getTeamContainers())) {
								if(autoCloseItemDependency && newStatus.getCategory().equals("Done")) {
									autoCloseLinksOfItemIds.add(kendisItem.getId());
									for(TeamContainer tc : kendisItem.getTeamContainers()) {
										autoCloseLinksOfItems.add(tc.getId());
									}
								}
								if(autoOpenItemDependency && !newStatus.getCategory().equals("Done")) {
									autoOpenLinksOfItemIds.add(kendisItem.getId());
									for(TeamContainer tc : kendisItem.getTeamContainers()) {
										autoOpenLinksOfItems.add(tc.getId());
									}
								}
							}
						}
						
						
						//Check child relation
						JSONArray relationsArray = null;
						if(!itemObject.isNull("relations")) {
							relationsArray = itemObject.getJSONArray("relations");
						}
						List<String> childRelations = new ArrayList<String>();
						// Child link types come from the filter's backlog mapping for the item's
						// project, using the first match only. Without such a mapping, the item's
						// own stored link types are used.
						if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
							for(TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
								if(kendisItem.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
									childRelations.addAll(backlogMappingLink.getLinkTypes());
									break;
								}
							}							
						} else {
							childRelations =  kendisItem.getTfsLinkTypes();
						}
						
						
						if(relationsArray != null) { 
							for(int index=0;index<relationsArray.length();index++) {
								JSONObject relationObject = relationsArray.getJSONObject(index);
								String rel = relationObject.getString("rel");
								
								String relURL = relationObject.getString("url");
								
								// The linked item id is the last path segment of the relation URL.
								// For example, ".../workItems/4711" gives "4711".
								String itemId = relURL.substring(relURL.lastIndexOf("/")+1);
								
								if(childRelations != null && childRelations.contains(rel)) {
									//This is a child item so add it to the map
									parentMapByChildId.put(itemId, kendisItem);
								}
							}
						}
						
						//Check change in relation and other fields
						List<String> depRelations = session.getJiraLinkTypes();
						// "System.LinkTypes.Hierarchy-Reverse" is the TFS child-to-parent link
						// type. A null result means the relations did not change, and then the
						// stored relations stay as they are.
						HashMap<String, Object> relationChangeResult = isRelationChanged(kendisItem, relationsArray, childRelations, depRelations, "System.LinkTypes.Hierarchy-Reverse", ignoreSyncTime);
						if(relationChangeResult != null) {
							
							ArrayList<Map<String, String>> finalRelations = (ArrayList<Map<String, String>>)relationChangeResult.get("final");
							
							ArrayList<Map<String, String>> newParent = (ArrayList<Map<String, String>>)relationChangeResult.get("newParent");
							ArrayList<Map<String, String>> newChildren = (ArrayList<Map<String, String>>)relationChangeResult.get("newChildren");
							ArrayList<Map<String, String>> newDeps = (ArrayList<Map<String, String>>)relationChangeResult.get("newDeps");
							
							ArrayList<Map<String, String>> removedParent = (ArrayList<Map<String, String>>)relationChangeResult.get("removedParent");
							ArrayList<Map<String, String>> removedChildren = (ArrayList<Map<String, String>>)relationChangeResult.get("removedChildren");
							ArrayList<Map<String, String>> removedDeps = (ArrayList<Map<String, String>>)relationChangeResult.get("removedDeps");
							
							
							if(PropertyValidator.isValid(removedDeps)) {
								//map for dependency, for faster comparision
								HashMap<String, Map<String,String>> removedDepsMap = new HashMap<String, Map<String,String>>();
								for(Map<String,String> relationMap : removedDeps) {
									String relation = relationMap.get("rel");
									String itemId = relationMap.get("id");
									String key = relation + ":" + itemId;
									removedDepsMap.put(key, relationMap);
								}
								
								if(PropertyValidator.isValid(kendisItem.getJiraDependencies())) {
									// Removes entries in place, so ind is stepped back to avoid
									// skipping the element that slides into the freed slot. Keys
									// take the form linkType:targetTfsId, matching the rel:id keys
									// built above. An invalid dependency entry is always dropped.
									for(int ind = 0; ind < kendisItem.getJiraDependencies().size(); ind++) {
										ItemJiraDependency dep = kendisItem.getJiraDependencies().get(ind);
										if(!PropertyValidator.isValid(dep)) {
											//remove it, since it's a wrong dependecy link
											kendisItem.getJiraDependencies().remove(ind);
											ind--;
										} else {
											String key = dep.getTfsLinkType() + ":" + dep.getTargetTFSItem().getTfsId();
											Map<String,String> relationMap = removedDepsMap.get(key);
											if(relationMap != null) {
												kendisItem.getJiraDependencies().remove(ind);
												ind--;
											}
										}
									}
								}
								
								
							}
							
							if(PropertyValidator.isValid(newDeps)) {
								for(Map<String,String> relationMap : newDeps) {
									String relation = relationMap.get("rel");
									String relUrl = relationMap.get("relUrl");
									
									ItemJiraDependency newDep = createJirDepdency(kendisItem, relation, relUrl);
									if(newDep != null) {
										jiraDependenciesToSave.add(newDep);
										if(kendisItem.getJiraDependencies() == null) {
											kendisItem.setJiraDependencies(new ArrayList<ItemJiraDependency>());
										}
										kendisItem.getJiraDependencies().add(newDep);
									}
								}
							}
							
							if(PropertyValidator.isValid(removedChildren)) {
								
							}
							
							// Only the parent id is recorded here. Titles, URLs and icons for all
							// parents of this chunk are fetched in one batch after the loop.
							if(PropertyValidator.isValid(newParent)) {
								//just add it to the parent list so that it will be fectched later
								
								for(Map<String,String> relationMap : newParent) {
									String parentId = relationMap.get("id");
									
									if(!PropertyValidator.isValid(kendisItem.getTfsFieldByKey())) {
										kendisItem.setTfsFieldByKey(new HashMap<String,Object>());
									}
									kendisItem.getTfsFieldByKey().put("ParentId", parentId);
									
									if(!duplicationCheckMap.containsKey(parentId)) {
										parentsIdToFetchDetails.add(parentId);
									}
									List<Item> itemsList = null;
									if(!itemsByParentIdMap.containsKey(parentId)) {
										itemsList = new ArrayList<Item>();
										itemsByParentIdMap.put(parentId, itemsList);
									} else {
										itemsList = itemsByParentIdMap.get(parentId);
									}
									itemsList.add(kendisItem);
								}
								
							}
							
							itemUpdated = true;
							kendisItem.setTfsRelations(finalRelations);
						}
						
						if(itemUpdated) {
							parentItemsToSave.add(kendisItem);
							duplicationCheckMap.put(kendisItem.getId(), kendisItem.getId());
							if(isReadOnly) {
								ro_updatedOrNewParentMap.put(kendisItem.getTfsId(), kendisItem.getTfsId());
							}
						}
					} else {
						//not our parent, but obey the users reappearence 
						if(!isReadOnly && checkedMapDontAddParents.containsKey(itemTfsId)) {
							Boolean skipItem = checkedMapDontAddParents.get(itemTfsId);
							if(skipItem) {
								continue;
							} 
						}
						
						Map<String, Object> itemMap = getKendisItemFromTFSItem(session, null, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);
						Item newItem = null;
						
						// The result holds "item" only when the board has the item's TFS project.
						// Otherwise only "project" is set, and the item is just logged.
						if(itemMap.containsKey("item")) {
							//only add the matching item
							
							newItem = (Item)itemMap.get("item");
							
							//setting tfs links
							if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
								for(TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
									if(newItem.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
										newItem.setTfsLinkTypes(backlogMappingLink.getLinkTypes());
										break;
									}
								}							
							}
							
							// A read-only pass reports the projects of new parents that have no
							// link types configured.
							if(isReadOnly && PropertyValidator.isValid(newItem.getTfsProjectId()) && !PropertyValidator.isValid(newItem.getTfsLinkTypes())) {
								newProjects.put(newItem.getTfsProjectId(), newItem.getTfsProject());
							}
							
							newItem.setType(Item.FEATURE);
							newItem.setSessionBoards(new ArrayList<SessionBoard>());
							newItem.getSessionBoards().add(new SessionBoard(sessionBoardId));
							newItem.setTfsRelations(new ArrayList<Map<String, String>>());
							
							if(PropertyValidator.isValid(filter)) {
								newItem.setTfsFilter(filter.getTfsId());
							}
							
							if(isReadOnly) {
								ro_parentAdded.add(newItem.toSimpleObject());
								ro_updatedOrNewParentMap.put(newItem.getTfsId(), newItem.getTfsId()); //since we are not considering any field changes while checking readOnly
							}
							kendisIdMapByTfsId.put(newItem.getTfsId(), newItem.getId());
							
							if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getFilterFetchedBy())) {
								newItem.setFetchedBy(filter.getFilterFetchedBy());
							} else {
								newItem.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
							}
							
							JSONArray relationsArray = null;
							if(!itemObject.isNull("relations")) {
								relationsArray = itemObject.getJSONArray("relations");
							}
							
							if(PropertyValidator.isValid(relationsArray)) {
								List<String> childRelations = new ArrayList<String>();
								if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
									for(TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
										if(newItem.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
											childRelations.addAll(backlogMappingLink.getLinkTypes());
											break;
										} 
									}							
								}
								//Check child relation
								List<String> depRelations = session.getJiraLinkTypes();
								String parentRelation = "System.LinkTypes.Hierarchy-Reverse";
								
								
								if(relationsArray != null) { 
									for(int ind=0;ind<relationsArray.length();ind++) {
										JSONObject relationObject = relationsArray.getJSONObject(ind);
										String rel = relationObject.getString("rel");
										
										String relURL = relationObject.getString("url");
										
										String itemId = relURL.substring(relURL.lastIndexOf("/")+1);
										
										// Child, dependency and parent links each add their own
										// relation entry. A link that matches more than one of
										// these is stored more than once.
										if(childRelations.contains(rel)) {
											//This is a child item so add it to the map
											parentMapByChildId.put(itemId, newItem);
											newItem.getTfsRelations().add(relationToMap(rel, itemId, relURL));
										}
										
										//dependencies
										if(PropertyValidator.isValid(depRelations) && depRelations.contains(rel)) {
											ItemJiraDependency newDep = createJirDepdency(newItem, rel, relURL);
											if(newDep != null) {
												jiraDependenciesToSave.add(newDep);
												if(newItem.getJiraDependencies() == null) {
													newItem.setJiraDependencies(new ArrayList<ItemJiraDependency>());
												}
												newItem.getJiraDependencies().add(newDep);
												
												newItem.getTfsRelations().add(relationToMap(rel, itemId, relURL));
											}
										}
										
										//storing parent ids, so that we can fetch the details in separate api 
										if(rel.equals(parentRelation)) {
											if(!PropertyValidator.isValid(newItem.getTfsFieldByKey())) {
												newItem.setTfsFieldByKey(new HashMap<String,Object>());
											}
											newItem.getTfsFieldByKey().put("ParentId", itemId);
											
											if(!duplicationCheckMap.containsKey(itemId)) {
												parentsIdToFetchDetails.add(itemId);
											}
											List<Item> itemsList = null;
											if(!itemsByParentIdMap.containsKey(itemId)) {
												itemsList = new ArrayList<Item>();
												itemsByParentIdMap.put(itemId, itemsList);
											} else {
												itemsList = itemsByParentIdMap.get(itemId);
											}
											itemsList.add(newItem);
											
											newItem.getTfsRelations().add(relationToMap(rel, itemId, relURL));
											
										}
									}
								}
								
							}
							
							parentItemsToSave.add(newItem);
							duplicationCheckMap.put(newItem.getId(), newItem.getId());
							
						} else {
							LOGGER.debug("Parent Item TFS Id : "+itemObject.optString("id")+" is skipped as board don't have Project : " + itemMap.get("project"));
						}
					}
				}
				
				// Parent details are fetched only in a write pass, in one request for the whole
				// chunk. Any failure is only logged, and the items then lack ParentTitle,
				// ParentURL and ParentIcon.
				if(!isReadOnly && PropertyValidator.isValid(parentsIdToFetchDetails)) {
					//fetch the parent details
					try {
						String idsChildStr = String.join(",", parentsIdToFetchDetails);
						String childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
						
						JSONObject _dataObjects = new JSONObject(childItemsStr);
						_dataObjects.optString("count"); 
						JSONArray _itemsArray = _dataObjects.getJSONArray("value");
						
						for (int i = 0; i < _itemsArray.length(); i++) {
							JSONObject itemObject = _itemsArray.getJSONObject(i);
							JSONObject tfsFields = itemObject.getJSONObject("fields");
							String _tfsItemId = itemObject.optString("id");
							
							//title
							String title = (String)tfsFields.get("System.Title");
							//work item type
							String workItemType = (String)tfsFields.get("System.WorkItemType");
							//url
							String url = null;
							if(!itemObject.isNull("_links")) {
								JSONObject links = itemObject.getJSONObject("_links");
								JSONObject linkHTML = links.getJSONObject("html");
								url = linkHTML.getString("href");
							}
							
							//find items
							List<Item> _featureItems = itemsByParentIdMap.get(_tfsItemId);
							for(Item fItem : _featureItems) {
								if(!PropertyValidator.isValid(fItem.getTfsFieldByKey())) {
									fItem.setTfsFieldByKey(new HashMap<String, Object>());
								}
								
								TFSProject tfsProject = tfsProjectsMapById.get(fItem.getTfsProjectId());
								if(PropertyValidator.isValid(tfsProject) && PropertyValidator.isValid(tfsProject.getIconByItemType())) {
									String itemTypeIconUrl = tfsProject.getIconByItemType().get(workItemType);
									fItem.getTfsFieldByKey().put("ParentIcon", itemTypeIconUrl);
								}
								fItem.getTfsFieldByKey().put("ParentTitle", title);
								fItem.getTfsFieldByKey().put("ParentURL", url);
							}
							
						}
						
					} catch (Exception ex) {
						LOGGER.error("Exception while fetching parent :: " + StringUtils.getTraceString(ex));
					}
					
				}
				
								
				//Do third step -> this is for children
				if(!parentMapByChildId.isEmpty()) {
					
					Set<String> allChildrenIds = parentMapByChildId.keySet();
					
					List<List<String>> subSetsChildrenIds = Lists.partition(new ArrayList<String>(allChildrenIds), 100);
					
					for(List<String> subSetChildrenIds : subSetsChildrenIds) {
						//call to TFS to fetch the child json
						
						//remove ignored id
						if(session.getIgnoreItemsInResync() != null && !session.getIgnoreItemsInResync().isEmpty()) {
							// Applies the same ignore list to child ids that was applied to the
							// parent ids.
							subSetChildrenIds = subSetChildrenIds.stream().filter(_id -> 
										session.getIgnoreItemsInResync().get(_id) == null
									).collect(Collectors.toList());
						}
						
						String tfsChildrenIdsStr = null;
						
						if(!isReadOnly && PropertyValidator.isValid(filter)) {
							ArrayList<String> itemIds = new ArrayList<String>();
							for(String itemId : subSetChildrenIds) {
								itemIds.add(itemId);
							}
							if(!PropertyValidator.isValid(itemIds)) {
								continue;
							}
							tfsChildrenIdsStr = String.join(",", itemIds);
						} else {
							tfsChildrenIdsStr = String.join(",", subSetChildrenIds);
						}
						
						String tsfChildItemsStr = null;
						try {
							tsfChildItemsStr = tfsUtils.getItems("1", tfsChildrenIdsStr, almAccount);
						} catch(BradevanJiraException vje) {
							isProcessFailed = true;
							
							LOGGER.error(StringUtils.getTraceString(vje));
							HashMap<String, Object> exp = new HashMap<String, Object>();
							exp.put("kendisError", vje);
							
							onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
							
							// A failed child fetch stops the remaining child chunks. The failed
							// flag then blocks every save and delete that follows.
							break;
						}
						JSONObject tfsChildItemsJSON = new JSONObject(tsfChildItemsStr);
						
						JSONArray tfsChildItemsJSONArray = tfsChildItemsJSON.getJSONArray("value");
						
						//fetch existing children
						List<Item> existingChildren = itemRepository.findBySessionBoardsIdInAndTfsIdInAndType(sessionBoardId, subSetChildrenIds, Item.USER_STORY);
						HashMap<String, Item> existingChildrenMapByTfsId = new HashMap<String,Item>();
						if(PropertyValidator.isValid(existingChildren)) {
							existingChildren.forEach(item -> {
								if(!existingChildrenMapByTfsId.containsKey(item.getTfsId())) {
									existingChildrenMapByTfsId.put(item.getTfsId(), item);
								}
								allChildren.add(item);
							});
						}
						
						ArrayList<Item> childrenItemsToSave = new ArrayList<Item>();
						
						ArrayList<TeamContainer> teamContainersToSave = new ArrayList<TeamContainer>();
						
						for (int i = 0; i < tfsChildItemsJSONArray.length(); i++) {
							JSONObject itemObject = tfsChildItemsJSONArray.getJSONObject(i);
							JSONObject tfsFields = itemObject.getJSONObject("fields");
							
							String itemTfsId = itemObject.optString("id");
							
							String iterationPath = (String)tfsFields.get("System.IterationPath");
							String areaPath = (String)tfsFields.get("System.AreaPath");
							
							Item kendisChild = existingChildrenMapByTfsId.get(itemTfsId);
							
							Map<String, Object> extraFields = new HashMap<String, Object>();
							extraFields.put("statusMap", statusMapByKey);
							extraFields.put("type", Item.USER_STORY);
							
							boolean itemUpdated = false;
							
							if(isReadOnly) {
								ro_validChildMap.put(itemTfsId, itemTfsId); //since we are not considering any field changes while checking readOnly
							}
							
							if(kendisChild != null) {
								
								// An exception from the validity check counts as invalid. An
								// invalid existing child is neither updated nor taken off the
								// removal list.
								boolean isValid = false;
								try {
									isValid = isItemValidToAddForSession(kendisChild, session);
								} catch(Exception e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								
								if(isValid) {
									
									if(childIdsToRemovedMap.containsKey(kendisChild.getId())) {
										childIdsToRemovedMap.remove(kendisChild.getId());
									}
									kendisIdMapByTfsId.put(kendisChild.getTfsId(), kendisChild.getId());
									
									//Check the change date
									String changeDateStr = tfsFields.getString("System.ChangedDate");
									Date changeDate = PropertyValidator.parseDate(changeDateStr, "yyyy-MM-dd'T'HH:mm:ss");
									
									// The team container is recomputed when ignoreSyncTime is set,
									// when the area or iteration path changed, or when the parent
									// changed.
									boolean needToCheckTeamContainer = false;
									if(ignoreSyncTime) {
										needToCheckTeamContainer = true;
									}
									
									boolean changeFound = false;
									if(ignoreSyncTime || kendisChild.getLastSyncDate() == null || dateToUTC(kendisChild.getLastSyncDate()).getTime() < changeDate.getTime()) {
										changeFound = true;
									}
									
									if(changeFound) {
										itemUpdated = true;
										
										boolean areaPathChanged = false, iterationPathChanged = false;
										if(!PropertyValidator.isValid(kendisChild.getTfsAreaPath()) || !kendisChild.getTfsAreaPath().equals(areaPath)) {
											areaPathChanged = true;
										}
										if(!PropertyValidator.isValid(kendisChild.getTfsIterationPath()) || !kendisChild.getTfsIterationPath().equals(iterationPath)) {
											iterationPathChanged = true;
										}
										
										if(areaPathChanged || iterationPathChanged) {
											needToCheckTeamContainer = true;
										}
										
										Status oldStatus = kendisChild.getStatus();
										//updation needed get values from corresponding field and apply it
										Map<String, Object> itemMap = getKendisItemFromTFSItem(session, kendisChild, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);
										Item newItem = null;
										// A child that no longer matches the board skips its link,
										// parent and container checks and is not saved. It was
										// already taken off the removal list, so it is kept as it
										// was.
										if(itemMap.containsKey("item")) {
											//only add the matching item
											
											newItem = (Item)itemMap.get("item");
											
											Status newStatus = kendisChild.getStatus();
											if( (!PropertyValidator.isValid(oldStatus) 
													|| !PropertyValidator.isValid(newStatus) 
													|| !oldStatus.getCategory().equals(newStatus.getCategory())) 
													&& !isReadOnly 
													&& PropertyValidator.isValid(newStatus) 
													&& PropertyValidator.isValid(kendisChild.getTeamContainers())) {
												if(autoCloseSubItemDependency && newStatus.getCategory().equals("Done")) {
													autoCloseLinksOfItemIds.add(kendisChild.getId());
													for(TeamContainer tc : kendisChild.getTeamContainers()) {
														autoCloseLinksOfSubItems.add(tc.getId());
													}
												}
												if(autoOpenSubItemDependency && !newStatus.getCategory().equals("Done")) {
													autoOpenLinksOfItemIds.add(kendisChild.getId());
													for(TeamContainer tc : kendisChild.getTeamContainers()) {
														autoOpenLinksOfSubItems.add(tc.getId());
													}
												}
											}
										} else {
											//the child no longer matches the board, skip it
											continue;
										}
									}
									
									//check link changes
									JSONArray relationsArray = null;
									if(!itemObject.isNull("relations")) {
										relationsArray = itemObject.getJSONArray("relations");
									}
									List<String> depRelations = session.getJiraLinkTypes();
									HashMap<String, Object> relationChangeResult = isRelationChanged(kendisChild, relationsArray, null, depRelations, null, ignoreSyncTime);
									if(relationChangeResult != null) {
										
										ArrayList<Map<String,String>> finalRelations = (ArrayList<Map<String,String>>)relationChangeResult.get("final");
										
										ArrayList<Map<String,String>> newDeps = (ArrayList<Map<String,String>>)relationChangeResult.get("newDeps");
										
										ArrayList<Map<String,String>> removedDeps = (ArrayList<Map<String,String>>)relationChangeResult.get("removedDeps");
										
										
										if(PropertyValidator.isValid(removedDeps)) {
											//map for dependency, for faster comparision
											HashMap<String, Map<String,String>> removedDepsMap = new HashMap<String, Map<String,String>>();
											for(Map<String,String> relationMap : removedDeps) {
												String relation = relationMap.get("rel");
												String itemId = relationMap.get("id");
												String key = relation + ":" + itemId;
												removedDepsMap.put(key, relationMap);
											}
											
											if(PropertyValidator.isValid(kendisChild.getJiraDependencies())) {
												for(int ind = 0; ind < kendisChild.getJiraDependencies().size(); ind++) {
													ItemJiraDependency dep = kendisChild.getJiraDependencies().get(ind);
													if(!PropertyValidator.isValid(dep)) {
														//remove it, since it's a wrong dependecy link
														kendisChild.getJiraDependencies().remove(ind);
														ind--;
													} else {
														String key = dep.getTfsLinkType() + ":" + dep.getTargetTFSItem().getTfsId();
														Map<String,String> relationMap = removedDepsMap.get(key);
														if(relationMap != null) {
															kendisChild.getJiraDependencies().remove(ind);
															ind--;
														}
													}
												}
											}
										}
										
										if(PropertyValidator.isValid(newDeps)) {
											for(Map<String,String> relationMap : newDeps) {
												String relation = relationMap.get("rel");
												String relUrl = relationMap.get("relUrl");
												ItemJiraDependency newDep = createJirDepdency(kendisChild, relation, relUrl);
												if(newDep != null) {
													jiraDependenciesToSave.add(newDep);
													if(kendisChild.getJiraDependencies() == null) {
														kendisChild.setJiraDependencies(new ArrayList<ItemJiraDependency>());
													}
													kendisChild.getJiraDependencies().add(newDep);
												}
											}
										}
										
										itemUpdated = true;
										
										kendisChild.setTfsRelations(finalRelations);
									}
									
									Item parentItem = parentMapByChildId.get(kendisChild.getTfsId());
									
									//CHECK FOR ANY PARENT CHANGE
									if(childIdsToRemovedMap.containsKey(kendisChild.getTfsId())) {
										childIdsToRemovedMap.remove(kendisChild.getTfsId());
									}
									// The parent is reassigned only when this run found the child
									// under a parent and the stored parent differs or is missing.
									if(PropertyValidator.isValid(parentItem) && (kendisChild.getParent() == null || kendisChild.getParent().getId() == null || !kendisChild.getParent().getId().equals(parentItem.getId()))) {
										itemUpdated = true;
										kendisChild.setParent(new Item(parentItem.getId()));
										needToCheckTeamContainer = true;
									}
									
									//sync Mapper (team container) changes
									if(needToCheckTeamContainer) {
										
										TeamContainer oldTeamContainer = null;
										if(PropertyValidator.isValid(kendisChild.getTeamContainers())) {
											// Only the first team container is treated as the old
											// one.
											oldTeamContainer = kendisChild.getTeamContainers().get(0);
										}
										
										HashMap<String,Object> matchingItemSyncMappersResult = findMatchingItemSyncMappersOfItem(kendisChild, parentItem, session, iterationPath, areaPath, syncMappersMapByTeamSrintId, syncMappersMapByIterationPath, tfsTeamMappingMapByTeamId);
										boolean oldSubItemMappingFound = (Boolean)matchingItemSyncMappersResult.get("oldSubItemMappingFound");
										boolean newSubItemMappingFound = (Boolean)matchingItemSyncMappersResult.get("newSubItemMappingFound");
										TeamContainer newTeamContainer = (TeamContainer)matchingItemSyncMappersResult.get("teamContainer");
										
										// A container without an id is new. It gets a fresh
										// ObjectId, and its parent is queued for saving once,
										// tracked by duplicationCheckMap.
										if(newSubItemMappingFound && newTeamContainer.getId() == null) {
											//new container is created, lets add it
											newTeamContainer.setId(ObjectId.get().toString());
											teamContainersToSave.add(newTeamContainer);
											if(duplicationCheckMap.get(parentItem.getId()) == null) {
												duplicationCheckMap.put(parentItem.getId(), parentItem.getId());
												parentItemsToSave.add(parentItem);
											}
										}
										
										// When neither the old nor the new mapping matched, the
										// child keeps only its previous first container.
										if(!oldSubItemMappingFound && !newSubItemMappingFound && oldTeamContainer != null) {
											//old Item is mapped, ulimately we should retain that one
											kendisChild.setTeamContainers(new ArrayList<TeamContainer>());
											kendisChild.getTeamContainers().add(oldTeamContainer);
										}
										
										// Records the change from the old container id to the new
										// one, so that ItemLinks can be repointed after all chunks
										// are done.
										if(PropertyValidator.isValid(oldTeamContainer) && PropertyValidator.isValid(newTeamContainer) && !oldTeamContainer.getId().equals(newTeamContainer.getId()) && !isReadOnly) {
											//team container changes so needed to update the links
											teamContainerChangeMap.put(oldTeamContainer.getId(), newTeamContainer.getId());
										}
									}
									
									if(itemUpdated) {
										childrenItemsToSave.add(kendisChild);
										
										if(isReadOnly) {
											ro_updatedOrNewChildMap.put(kendisChild.getTfsId(), kendisChild.getTfsId());
											ro_updatedOrNewParentMap.put(parentItem.getTfsId(), parentItem.getTfsId());
										}
									}
								}
							} else {
								Map<String, Object> itemMap = getKendisItemFromTFSItem(session, null, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);
								Item newItem = null;
								if(itemMap.containsKey("item")) {
									//only add the matching item
									
									newItem = (Item)itemMap.get("item");
									
									boolean isValid = false;
									try {
										isValid = isItemValidToAddForSession(newItem, session);
									} catch(Exception e) {
										LOGGER.error(StringUtils.getTraceString(e));
									}
									if(isValid) {
									
										newItem.setType(Item.USER_STORY);
										newItem.setSessionBoards(new ArrayList<SessionBoard>());
										newItem.getSessionBoards().add(new SessionBoard(sessionBoardId));
										newItem.setTfsRelations(new ArrayList<Map<String, String>>());
										
										if(PropertyValidator.isValid(filter)) {
											newItem.setTfsFilter(filter.getTfsId());
										}
										
										if(isReadOnly) {
											ro_childrenAdded.add(newItem.getTfsId());
											ro_updatedOrNewChildMap.put(newItem.getTfsId(), newItem.getTfsId()); //since we are not considering any field changes while checking readOnly
										}
										kendisIdMapByTfsId.put(newItem.getTfsId(), newItem.getId());
										
										if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getFilterFetchedBy())) {
											newItem.setFetchedBy(filter.getFilterFetchedBy());
										} else {
											newItem.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
										}
							
										JSONArray relationsArray = null;
										if(!itemObject.isNull("relations")) {
											relationsArray = itemObject.getJSONArray("relations");
										}
										
										if(PropertyValidator.isValid(relationsArray)) {
											
											//Check for dependencies
											List<String> depRelations = session.getJiraLinkTypes();
											if(relationsArray != null) { 
												for(int ind=0;ind<relationsArray.length();ind++) {
													JSONObject relationObject = relationsArray.getJSONObject(ind);
													String rel = relationObject.getString("rel");
													
													String relURL = relationObject.getString("url");
													
													String itemId = relURL.substring(relURL.lastIndexOf("/")+1);
													
													if(PropertyValidator.isValid(depRelations) && depRelations.contains(rel)) {
														ItemJiraDependency newDep = createJirDepdency(newItem, rel, relURL);
														if(newDep != null) {
															jiraDependenciesToSave.add(newDep);
															if(newItem.getJiraDependencies() == null) {
																newItem.setJiraDependencies(new ArrayList<ItemJiraDependency>());
															}
															newItem.getJiraDependencies().add(newDep);
															
															newItem.getTfsRelations().add(relationToMap(rel, itemId, relURL));
														}
													}
												}
											}
											
										}
										
										
										Item parentItem = parentMapByChildId.get(newItem.getTfsId());
										newItem.setParent(new Item(parentItem.getId()));
										
										if(isReadOnly) {
											ro_updatedOrNewParentMap.put(parentItem.getTfsId(), parentItem.getTfsId()); //since we are not considering any field changes while checking readOnly
										}
										
										//sync Mapper (team container) changes
										HashMap<String,Object> matchingItemSyncMappersResult = findMatchingItemSyncMappersOfItem(newItem, parentItem, session, iterationPath, areaPath, syncMappersMapByTeamSrintId, syncMappersMapByIterationPath, tfsTeamMappingMapByTeamId);
										boolean newSubItemMappingFound = (Boolean)matchingItemSyncMappersResult.get("newSubItemMappingFound");
										TeamContainer newTeamContainer = (TeamContainer)matchingItemSyncMappersResult.get("teamContainer");
										if(newSubItemMappingFound && newTeamContainer.getId() == null) {
											//new team container is created
											newTeamContainer.setId(ObjectId.get().toString());
											teamContainersToSave.add(newTeamContainer);
											if(duplicationCheckMap.get(parentItem.getId()) == null) {
												duplicationCheckMap.put(parentItem.getId(), parentItem.getId());
												parentItemsToSave.add(parentItem);
											}
										}
										
										childrenItemsToSave.add(newItem);
									}
								} else {
									LOGGER.debug("Child Item TFS Id : "+itemObject.optString("id")+" is skipped as board don't have Project : " + itemMap.get("project"));
								}
							}
						}
						
						//Save the child item first - then save it's new parent
						if(!isReadOnly && !isProcessFailed) {
							
							if(PropertyValidator.isValid(teamContainersToSave)) {
								teamContainerRepository.save(teamContainersToSave);
							}
							
							if(PropertyValidator.isValid(childrenItemsToSave)) {
								itemRepository.save(childrenItemsToSave);
								customRepositoryImpl.bulkLogs(sessionBoardId, null, childrenItemsToSave, null, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
							}
							
						}
						
					}
					
				}
				
				//Now save the parent
				if(!isReadOnly && !isProcessFailed) {
					if(PropertyValidator.isValid(parentItemsToSave)) {
						itemRepository.save(parentItemsToSave);
						customRepositoryImpl.bulkLogs(sessionBoardId, parentItemsToSave, null, null, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
					}
					
					//Remove children
					Set<String> childIdsToRemoved = childIdsToRemovedMap.keySet();
					if(PropertyValidator.isValid(childIdsToRemoved)) {
						
						List<Item> _storiesDeleted = itemRepository.deleteByIdIn(childIdsToRemoved);
						customRepositoryImpl.bulkLogs2(sessionBoardId, null, null, _storiesDeleted, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
					}
					
				} else if(isReadOnly) {
					//set read only
					Set<String> childIdsToRemoved = childIdsToRemovedMap.keySet();
					for(String key : childIdsToRemoved) {
						ro_childrenRemoved.add(childIdsToRemovedMap.get(key).getTfsId());
					}
					
				}
			}
			
		}
		
		// Parents are removed only after all chunks, and only if nothing failed. When the
		// deleteParent map passes PropertyValidator.isValid, parents missing from it are kept.
		// Removing a parent also deletes its children on this board.
		if(!isReadOnly) {
			if(!isProcessFailed) {
				//Remove parents
				Set<String> parentIdsToRemoved = parentIdsToRemovedMap.keySet();
				if(PropertyValidator.isValid(parentIdsToRemoved)) {
					
					Set<String> newTempSet = new HashSet<String>(parentIdsToRemoved);
					for(String key : newTempSet) {
						Item item = parentIdsToRemovedMap.get(key);
						if(PropertyValidator.isValid(checkedMapDeleteParents) && !checkedMapDeleteParents.containsKey(item.getTfsId())) {
							parentIdsToRemovedMap.remove(key);	
						}
					}
				}
				
				parentIdsToRemoved = parentIdsToRemovedMap.keySet();
				if(PropertyValidator.isValid(parentIdsToRemoved)) {
					List<Item> _featuresDeleted = itemRepository.deleteByIdIn(parentIdsToRemoved);
					List<Item> _storiesDeleted = itemRepository.deleteBySessionBoardsIdInAndParent_IdIn(sessionBoardId, parentIdsToRemoved);
					
					customRepositoryImpl.bulkLogs2(sessionBoardId, null, null, _featuresDeleted, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
					customRepositoryImpl.bulkLogs2(sessionBoardId, null, null, _storiesDeleted, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
					
				}
				
				autoOpenCloseItemLinks(session, autoCloseLinksOfItems, autoCloseLinksOfSubItems, autoOpenLinksOfItems, autoOpenLinksOfSubItems, autoCloseLinksOfItemIds, autoOpenLinksOfItemIds);
				
				if(!teamContainerChangeMap.isEmpty()) {
					Set<String> keys = teamContainerChangeMap.keySet();
					
					// Matches links by source or target container, and rewrites each end
					// independently.
					List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(keys, keys);
					if(PropertyValidator.isValid(itemLinks)) {
						for(ItemLink link : itemLinks) {
							if(teamContainerChangeMap.containsKey(link.getSourceTeamContainerId())) {
								link.setSourceTeamContainerId(teamContainerChangeMap.get(link.getSourceTeamContainerId()));
							}
							if(teamContainerChangeMap.containsKey(link.getTargetTeamContainerId())) {
								link.setTargetTeamContainerId(teamContainerChangeMap.get(link.getTargetTeamContainerId()));
							}
						}
						
						itemLinkRepository.save(itemLinks);
					}
				}
				
				//itemIds in jira dependencies
				if(PropertyValidator.isValid(jiraDependenciesToSave)) {
					// Target ids are resolved through the TFS-to-Kendis map built in this run. A
					// dependency whose target was not seen keeps its current targetItemId.
					for(ItemJiraDependency link : jiraDependenciesToSave) {
						if(kendisIdMapByTfsId.containsKey(link.getTargetTFSItem().getTfsId())) {
							link.setTargetItemId(kendisIdMapByTfsId.get(link.getTargetTFSItem().getTfsId()));
						}
					}
					itemJiraDependencyRepository.save(jiraDependenciesToSave);
				}
				
			}
		} else {
			//read only: collect the removed parents
			Set<String> parentIdsToRemoved = parentIdsToRemovedMap.keySet();
			for(String key : parentIdsToRemoved) {
				ro_parentRemoved.add(parentIdsToRemovedMap.get(key).toSimpleObject());
			}
		}
		
		// Results are stored only when nothing failed, under the same key that the write pass
		// reads at the top.
		if(isReadOnly && !isProcessFailed) {
			if(PropertyValidator.isValid(resyncProcessId) && PropertyValidator.isValid(filter)) {
				//store it for the next run
				String key = resyncProcessId + ":" + filter.getTfsId();
				HashMap<String,Object> tempMap = new HashMap<String, Object>(); 
				tempMap.put("updatedOrNewParent", ro_updatedOrNewParentMap);
				tempMap.put("updatedOrNewChild", ro_updatedOrNewChildMap);
				tempMap.put("validParentMap", ro_validParentMap);
				tempMap.put("validChildMap", ro_validChildMap);
				
				ObjectMapper mapper = new ObjectMapper();
				try {
					MongoSyncUtils.storeData(key, mapper.writeValueAsString(tempMap), mongoConfig);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
			}
			
			try { 
				//logging data
				HashMap<String, HashMap<String, Object>> data = new HashMap<String, HashMap<String,Object>>(); 
				// Results are grouped under "Other Items" when there is no filter or when the
				// filter id contains "AddExisting". Otherwise they are grouped under the filter
				// id.
				String key = "Other Items";
				if(PropertyValidator.isValid(filter)  
					&& !filter.getId().contains("AddExisting")
					) { 
					key = filter.getId(); 
				}
				data.put(key, new HashMap<String,Object>());
				
				data.get(key).put("missingParent", ro_parentRemoved);
				data.get(key).put("missingChild", ro_childrenRemoved);
				data.get(key).put("newParent", ro_parentAdded);
				data.get(key).put("newChild", ro_childrenAdded);
				if(PropertyValidator.isValid(newProjects)) {
					data.get(key).put("newProjects", newProjects);
				}
				
				pushProgressUpdates("ResyncLogging", syncId, gson.toJson(data), true);
				LOGGER.debug(" :: ResyncLogging  ");
			} catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				HashMap<String, Object> exp = new HashMap<String, Object>();
				exp.put("kendisError", e);
				onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
			}
			
		}
		
		// Always returns null.
		return null;
	}

	/**
	 * Returns null when the item already has a dependency with the same link type and target TFS
	 * id, so callers must handle null. An existing dependency whose fields throw while being
	 * compared is logged and counted as no match.
	 */
	private ItemJiraDependency createJirDepdency(Item item, String rel, String relURL) {
		// The target id is the last URL segment, e.g. ".../_apis/wit/workItems/42" gives "42".
		String childId = relURL.substring(relURL.lastIndexOf("/") + 1);
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			ItemJiraDependency existing = item.getJiraDependencies().stream().filter(ijd -> {
				boolean result = false;
				if (PropertyValidator.isValid(ijd)) {
					try {
						result = ijd.getTfsLinkType().equals(rel) && ijd.getTargetTFSItem().getTfsId().equals(childId);
					} catch (Exception ex) {
						LOGGER.error(StringUtils.getTraceString(ex));
					}
				}
				return result;
			}).findFirst().orElse(null);
			if (existing != null) {
				return null;
			}
		}
		ItemJiraDependency tfsDependency = new ItemJiraDependency();
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			// Only the first session board of the item is recorded.
			tfsDependency.setSessionBoardId(item.getSessionBoards().get(0).getId());
		}
		tfsDependency.setId(ObjectId.get().toString());
		tfsDependency.setIsTFS(true);
		tfsDependency.setSourceItemId(item.getId());
		tfsDependency.setTargetItemId(null);

		// Turns the API URL into the browser URL, e.g. ".../_apis/wit/workItems/42" becomes
		// ".../_workitems/edit/42".
		String targetItemURL = relURL.replace("_apis/wit/workItems", "_workitems/edit");

		String sourceItemStatus = null;
		if (PropertyValidator.isValid(item.getStatus())) {
			sourceItemStatus = item.getStatus().getTitle();
		}
		TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(), item.getTitle(), sourceItemStatus, item.getTfsURL(),
				item.getTfsApiURL());
		TFSIssue tfsTargetIssue = new TFSIssue(childId, null, null, targetItemURL, relURL);
		tfsDependency.setSourceTFSItem(tfsSourceIssue);
		tfsDependency.setTargetTFSItem(tfsTargetIssue);
		tfsDependency.setTfsLinkType(rel);
		tfsDependency.setCreatedBy(UserContextUtil.getUserContext().getUsername());
		tfsDependency.setCreatedOn(new Date());
		tfsDependency.setRaisedOn(new Date());
		return tfsDependency;
	}

	@Override
	public void fetcTFSItemsforBuckets(String sessionBoardId, Session session, AlmAccount almAccount) throws Exception {

		LOGGER.debug("[Bucket] tfs service called ");
		List<ItemSyncMapper> syncMapper = itemSyncMapperRepository
				.findBySessionBoard(new SessionBoard(sessionBoardId));

		Set<String> iterationPaths = new HashSet<>();

		Set<String> areaPaths = new HashSet<>();

		List<TFSTeamMapping> mapping = session.getTfsAlmConfigurations().getTeamMappings();

		for (int i = 0; i < mapping.size(); i++) {

			if (PropertyValidator.isValid(mapping.get(i).getKendisTeamId())
					&& PropertyValidator.isValid(mapping.get(i).getTfsAreaPath())) {

				// Area paths are collected unless area paths are disabled, but team-field mode
				// collects them even when they are disabled.
				if (!Boolean.TRUE.equals(session.getAreaPathDisabled())
						|| Boolean.TRUE.equals(session.getTeamFieldEnable())) {

					areaPaths.add(mapping.get(i).getTfsAreaPath());

				}
			}
		}
		// Only mappers with both a TFS sprint and a team add an iteration path to the query
		// filter.
		for (int i = 0; i < syncMapper.size(); i++) {
			if (PropertyValidator.isValid(syncMapper.get(i).getTfsSprint())
					&& PropertyValidator.isValid(syncMapper.get(i).getTeam())) {
				iterationPaths.add(syncMapper.get(i).getTfsSprint().getIterationPath());
			}
		}
		if (!PropertyValidator.isValid(session.getBuckets())) {
			return;
		}
		Set<String> kTypes = session.getBuckets().keySet();

		// The list holds both false and null, so the query receives both values.
		List<Item> existingItems = customRepositoryImpl.findBuckets(session, kTypes, new ArrayList<Boolean>() {
			{
				add(false);
				add(null);
			}
		});

		// One bucket item per issue type; if two share a type, the later one wins.
		Map<String, Item> parentMapByChildType = new HashMap<>();
		Map<String, String> kendisIdsMap = new HashMap<>();
		for (Item item : existingItems) {
			parentMapByChildType.put(item.getIssueType().getId(), item);
			kendisIdsMap.put(item.getId(), item.getIssueType().getId());
		}

		List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(session.getId());
		Map<String, TFSProject> tfsProjectsMapById = new HashMap<>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
		if (PropertyValidator.isValid(tfsProjects)) {
			for (TFSProject tfsProject : tfsProjects) {
				tfsProjectsMapById.put(tfsProject.getTfsId(), tfsProject);
				tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
			}
		}

		List<Status> statuses = statusRepository.findBySessionId(session.getId());
		HashMap<String, Status> statusMap = getStatusesMap(statuses);

		List<ItemSyncMapper> syncMappers = itemSyncMapperRepository
				.findBySessionBoard(new SessionBoard(sessionBoardId));

		HashMap<String, ItemSyncMapper> syncMappersMapByTeamSrintId = new HashMap<>();
		// Several mappers can share an iteration path, so each path maps to a list.
		HashMap<String, ArrayList<ItemSyncMapper>> syncMappersMapByIterationPath = new HashMap<>();
		if (PropertyValidator.isValid(syncMappers)) {
			for (ItemSyncMapper synMapper : syncMappers) {

				if (PropertyValidator.isValid(synMapper.getTfsSprint())) {
					ArrayList<ItemSyncMapper> sms = syncMappersMapByIterationPath
							.get(synMapper.getTfsSprint().getIterationPath());
					if (sms == null) {
						sms = new ArrayList<>();
						syncMappersMapByIterationPath.put(synMapper.getTfsSprint().getIterationPath(), sms);
					}
					sms.add(synMapper);
				}

				if (PropertyValidator.isValid(synMapper.getTeam())
						&& PropertyValidator.isValid(synMapper.getContainer())) {
					// Key is "teamId:containerId"; a later mapper with the same pair replaces the
					// earlier one.
					String key = synMapper.getTeam().getId() + ":" + synMapper.getContainer().getId();
					syncMappersMapByTeamSrintId.put(key, synMapper);
				}
			}
		}

		HashMap<String, TFSTeamMapping> tfsTeamMappingMapByTeamId = new HashMap<>();
		if (PropertyValidator.isValid(session.getTfsAlmConfigurations())
				&& PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {
			for (TFSTeamMapping mappedTeam : session.getTfsAlmConfigurations().getTeamMappings()) {
				tfsTeamMappingMapByTeamId.put(mappedTeam.getKendisTeamId(), mappedTeam);
			}
		}

		Map<String, Object> extraFields = new HashMap<>();
		extraFields.put("statusMap", statusMap);
		extraFields.put("type", Item.USER_STORY);

		List<Item> children = itemRepository.findIdBySessionBoardsIdInAndParentInAndTfsIdNotNull(sessionBoardId,
				existingItems);
		// Starts with every TFS-linked child of the bucket items. Each child seen in the TFS
		// results is taken out, and whatever remains is deleted at the end.
		HashMap<String, Item> childrenToRemoveMap = new HashMap<>();
		if (PropertyValidator.isValid(children)) {
			for (Item child : children) {
				childrenToRemoveMap.put(child.getId(), child);
			}
		}

		ArrayList<ItemJiraDependency> jiraDependenciesToDelete = new ArrayList<>();
		ArrayList<ItemJiraDependency> jiraDependenciesToSave = new ArrayList<>();
		ArrayList<TeamContainer> teamContainersToSave = new ArrayList<>();
		ArrayList<Item> itemsToSave = new ArrayList<>();

		for (String type : kTypes) {
			// Types with no bucket item in the database are not queried at all.
			if (parentMapByChildType.get(type) != null) {
				StringBuilder names = new StringBuilder();
				List<Map<String, String>> almTypes = session.getBuckets().get(type).getAlmTypes();
				for (Map<String, String> almType : almTypes) {
					if (names.length() > 0) {
						names.append(",");
					}
					// Builds a quoted list, e.g. names Bug and Task give 'Bug','Task'.
					names.append("'").append(almType.get("name")).append("'");
				}

				JSONObject queryJson = new JSONObject();
				StringBuilder wiql = new StringBuilder()
						.append("SELECT [System.Id], [System.Title] FROM WORKITEMS WHERE ")
						.append("[System.WorkItemType] IN (").append(names.toString()).append(")")
						.append(" AND [System.IterationPath] IN ('").append(String.join("','", iterationPaths)).append("') ");

				// Without any area path the query is not restricted by area.
				if (areaPaths.size() > 0) {
					wiql.append(" AND [System.AreaPath] IN ('").append(String.join("','", areaPaths)).append("') ");
				}
				queryJson.put("query", wiql.toString());

				LOGGER.debug("[Bucket] wiql : " + wiql.toString());

				TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryJson.toString(), almAccount, false);
				String tfsItemIdsStr = tfsResponse.getContent();
				JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
				JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
				List<String> tfsIds = new ArrayList<>();
				for (int i = 0; i < workItemsArray.length(); i++) {
					JSONObject wiObject = workItemsArray.getJSONObject(i);
					String itemId = wiObject.optString("id");
					tfsIds.add(itemId);
				}
				LOGGER.debug("[Bucket] wiql result ids : " + String.join(",", tfsIds));
				// Ids are fetched in batches of at most 100, e.g. 250 ids give requests of 100,
				// 100 and 50.
				List<List<String>> setsIds = Lists.partition(new ArrayList<String>(tfsIds), 100);

				for (List<String> subSetsIds : setsIds) {
					String parentItemsStr = tfsUtils.getItems("1", String.join(",", subSetsIds), almAccount);
					List<Item> existingChildren = itemRepository.findBySessionBoardsIdInAndTfsIdInAndType(
							sessionBoardId, subSetsIds, Item.USER_STORY);

					HashMap<String, Item> existingChildrenMapByTfsId = new HashMap<String, Item>();
					if (PropertyValidator.isValid(existingChildren)) {
						existingChildren.forEach(existingItem -> {
							// If several stored children share a TFS id, the first one found is
							// used.
							if (!existingChildrenMapByTfsId.containsKey(existingItem.getTfsId())) {
								existingChildrenMapByTfsId.put(existingItem.getTfsId(), existingItem);
							}
						});
					}
					JSONObject dataObjects = new JSONObject(parentItemsStr);
					// The value is unused; the call throws JSONException when "count" is absent,
					// which ends the sync before any write.
					dataObjects.optString("count");
					JSONArray itemsArray = dataObjects.getJSONArray("value");

					for (int i = 0; i < itemsArray.length(); i++) {
						try {
							JSONObject itemObject = itemsArray.getJSONObject(i);
							JSONObject tfsFields = itemObject.getJSONObject("fields");
							String itemTfsId = itemObject.optString("id");

							Item kendisChild = existingChildrenMapByTfsId.get(itemTfsId);
							Map<String, Object> itemMap = null;
							if (PropertyValidator.isValid(kendisChild)) {
								itemMap = getKendisItemFromTFSItem(session, kendisChild, itemObject, tfsFields,
										extraFields, tfsProjectsMapById, tfsProjectsMapByName);
							} else {
								itemMap = getKendisItemFromTFSItem(session, null, itemObject, tfsFields, extraFields,
										tfsProjectsMapById, tfsProjectsMapByName);
							}
							Item item = null;
							// An absent "item" entry means the item's project is not on the board,
							// and it is only logged.
							if (PropertyValidator.isValid(itemMap.get("item"))) {
								item = (Item) itemMap.get("item");
								boolean isValid = false;
								try {
									// A failing validity check is logged and the item is skipped,
									// so it stays in the removal map.
									isValid = isItemValidToAddForSession(item, session);
								} catch (Exception e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								if (isValid) {
									// Replaces any board list with just this board.
									item.setSessionBoards(new ArrayList<SessionBoard>());

									SessionBoard tempSessionBoard = new SessionBoard();
									tempSessionBoard.setId(sessionBoardId);
									item.getSessionBoards().add(tempSessionBoard);

									item.setType(Item.USER_STORY.toString());

									String iterationPath = item.getTfsIterationPath();
									String areaPath = item.getTfsAreaPath();

									if (childrenToRemoveMap.containsKey(item.getId())) {
										childrenToRemoveMap.remove(item.getId());
									}

									HashMap<String, ItemJiraDependency> oldLinksMapByTfsIdAndLinkType = new HashMap<String, ItemJiraDependency>();

									item.setJiraDependencies(new ArrayList<ItemJiraDependency>());

									if (PropertyValidator.isValid(item.getJiraDependencies())) {
										for (ItemJiraDependency dependency : item.getJiraDependencies()) {
											String linkKey = dependency.getTargetTFSItem().getTfsId() + "_"
													+ dependency.getTfsLinkType();
											oldLinksMapByTfsIdAndLinkType.put(linkKey, dependency);
										}
									}

									// Turn the TFS relations of configured link types into dependencies
									if (!itemObject.isNull("relations")) {
										JSONArray relationsArray = itemObject.getJSONArray("relations");
										if (PropertyValidator.isValid(relationsArray)) {
											ArrayList<String> childrenOrderList = new ArrayList<String>();
											for (int j = 0; j < relationsArray.length(); j++) {
												JSONObject relationObject = relationsArray.getJSONObject(j);
												String rel = relationObject.getString("rel");
												childrenOrderList = new ArrayList<String>();
												String relURL = relationObject.getString("url");
												if (PropertyValidator.isValid(session.getJiraLinkTypes())
														&& session.getJiraLinkTypes().contains(rel)) {
													String targetId = relURL.substring(relURL.lastIndexOf("/") + 1);

													// The relation list is created on first use and
													// appended to, not replaced.
													if (item.getTfsRelations() == null) {
														item.setTfsRelations(new ArrayList<>());
													}
													item.getTfsRelations().add(relationToMap(rel, targetId, relURL));

													ItemJiraDependency tfsDependency = new ItemJiraDependency();
													tfsDependency.setSessionBoardId(sessionBoardId);
													tfsDependency.setIsTFS(true);
													tfsDependency.setSourceItemId(item.getId());
													tfsDependency.setTargetItemId(null);

													String targetItemURL = relURL.replace("_apis/wit/workItems",
															"_workitems/edit");

													String sourceItemStatus = null;
													if (PropertyValidator.isValid(item.getStatus())) {
														sourceItemStatus = item.getStatus().getTitle();
													}

													TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(),
															item.getTitle(), sourceItemStatus, item.getTfsURL(),
															item.getTfsApiURL());
													TFSIssue tfsTargetIssue = new TFSIssue(targetId, null, null,
															targetItemURL, relURL);
													tfsDependency.setSourceTFSItem(tfsSourceIssue);
													tfsDependency.setTargetTFSItem(tfsTargetIssue);
													tfsDependency.setTfsLinkType(rel);
													tfsDependency.setCreatedBy(
															UserContextUtil.getUserContext().getUsername());
													tfsDependency.setCreatedOn(new Date());

													String linkKey = targetId + "_" + rel;
													if (PropertyValidator
															.isValid(oldLinksMapByTfsIdAndLinkType.get(linkKey))) {
														ItemJiraDependency oldTfsDependency = oldLinksMapByTfsIdAndLinkType
																.get(linkKey);
														oldTfsDependency
																.setSourceTFSItem(tfsDependency.getSourceTFSItem());
														oldTfsDependency
																.setTargetTFSItem(tfsDependency.getTargetTFSItem());
														item.getJiraDependencies().add(oldTfsDependency);

														oldLinksMapByTfsIdAndLinkType.remove(linkKey);
													} else {
														// Only links not seen before get a fresh id and
														// raised date and are queued for saving.
														tfsDependency.setId(ObjectId.get().toString());
														tfsDependency.setRaisedOn(new Date());
														item.getJiraDependencies().add(tfsDependency);
														jiraDependenciesToSave.add(tfsDependency);
													}
												}
											}
										}
									}

									if (!oldLinksMapByTfsIdAndLinkType.isEmpty()) {
										Collection<ItemJiraDependency> removedLinks = oldLinksMapByTfsIdAndLinkType
												.values();
										for (ItemJiraDependency link : removedLinks) {
											jiraDependenciesToDelete.add(link);
										}
									}

									// The item is saved even when no parent bucket is found for
									// it.
									itemsToSave.add(item);
									// The bucket is found by suffix match on the configured ALM
									// type names, e.g. TFS type "Story" matches a name "User
									// Story".
									String paretKendisItemTypeId = getItemTypeId(session, item.getTfsItemType());
									if (!PropertyValidator.isValid(paretKendisItemTypeId)) {
										LOGGER.debug("[Bucket] item [" + item.getTfsId()
												+ "] parent not found by tfs type: " + item.getTfsItemType());
									}
									Item parentItem = parentMapByChildType.get(paretKendisItemTypeId);
									if (PropertyValidator.isValid(paretKendisItemTypeId)
											&& !PropertyValidator.isValid(parentItem)) {
										LOGGER.debug(
												"[Bucket] item [" + item.getTfsId() + "] parent not found in buckets from db");
									}
									if (PropertyValidator.isValid(parentItem)) {

										// The parent is referenced by id only.
										item.setParent(new Item(parentItem.getId()));

										HashMap<String, Object> matchingItemSyncMappersResult = findMatchingItemSyncMappersOfItem(
												item, parentItem, session, iterationPath, areaPath,
												syncMappersMapByTeamSrintId, syncMappersMapByIterationPath,
												tfsTeamMappingMapByTeamId);

										boolean newSubItemMappingFound = (Boolean) matchingItemSyncMappersResult
												.get("newSubItemMappingFound");
										TeamContainer newTeamContainer = (TeamContainer) matchingItemSyncMappersResult
												.get("teamContainer");

										// A container that already has an id is not saved again
										// here. A new one gets an id and is queued, and its parent
										// is queued for saving with the items.
										if (newSubItemMappingFound && newTeamContainer.getId() == null) {
											newTeamContainer.setId(ObjectId.get().toString());
											teamContainersToSave.add(newTeamContainer);
											itemsToSave.add(parentItem);
										}
									}
								}
							} else {
								LOGGER.debug("Item TFS Id : " + itemObject.optString("id")
										+ " is skipped as board don't have Project : " + itemMap.get("project"));
							}
						} catch (Exception e) {
							LOGGER.error("Exception while parent conversion :: " + StringUtils.getTraceString(e));
						}
					}
				}
			}
		}

		// Nothing is written until every bucket type has been processed. A query or parse failure
		// outside the per-item try throws out of the method before any of these saves or deletes
		// run. Writes then happen in this order: new dependencies, deleted links, new team
		// containers, items, and finally stale children.
		if (PropertyValidator.isValid(jiraDependenciesToSave)) {
			itemJiraDependencyRepository.save(jiraDependenciesToSave);
		}
		if (PropertyValidator.isValid(jiraDependenciesToDelete)) {
			itemJiraDependencyRepository.delete(jiraDependenciesToDelete);
		}
		if (PropertyValidator.isValid(teamContainersToSave)) {
			teamContainerRepository.save(teamContainersToSave);
		}
		if (PropertyValidator.isValid(itemsToSave)) {
			itemRepository.save(itemsToSave);
		}
		if (PropertyValidator.isValid(childrenToRemoveMap)) {
			// Every child that existed under the buckets before the sync and was not reached
			// during this run is deleted. That includes a child whose TFS item no longer matches
			// the query and a child whose conversion threw inside the per-item try.
			itemRepository.deleteByIdIn(childrenToRemoveMap.keySet());
		}
	}

	/**
	 * Returns the first bucket key whose ALM type name ends with tfsItemType, or null when none
	 * does or there are no buckets.
	 */
	private String getItemTypeId(Session session, String tfsItemType) {
		if (PropertyValidator.isValid(session.getBuckets())) {
			Set<String> keys = session.getBuckets().keySet();
			for (String key : keys) {
				IssueType issueType = session.getBuckets().get(key);
				List<Map<String, String>> _types = issueType.getAlmTypes();
				if (PropertyValidator.isValid(_types)) {
					for (Map<String, String> almType : _types) {
						String type = almType.get("name");
						if (type != null && type.endsWith(tfsItemType)) {
							return key;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Keys "rel", "id" and "relUrl" form the stored shape of one TFS relation.
	 */
	private Map<String, String> relationToMap(String rel, String tfsId, String relUrl) {
		HashMap<String, String> map = new HashMap<>();
		map.put("rel", rel);
		map.put("id", tfsId);
		map.put("relUrl", relUrl);
		return map;
	}

	/**
	 * Pulls TFS work items into the board: parents in batches, then their children, dependencies
	 * and team containers. In read-only mode nothing is changed, and the differences are pushed as
	 * a preview. The return value holds only the new parents.
	 */
	@Override
	public HashMap<String, Object> fetchTFSItems(List<String> tfsIds, String sessionBoardId, List<String> relationTypes,
			IssueType issueType, TFSFilter filter, String metaMap, AlmAccount almAccount,
			HashMap<String, Object> ajaxParams) {
		// The board must exist, because its session is read right away.
		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		Session session = board.getSession();

		List<Status> statuses = statusRepository.findBySessionId(board.getSession().getId());
		HashMap<String, Status> statusMap = getStatusesMap(statuses);

		if (ajaxParams == null) {
			ajaxParams = new HashMap<>();
		}
		// Boolean.TRUE.equals treats a missing or non-Boolean flag as false.
		boolean removeEmptyParents = Boolean.TRUE.equals(ajaxParams.get("removeEmptyParents"));
		boolean isReadOnly = Boolean.TRUE.equals(ajaxParams.get("isReadOnly"));

		Gson gson = new Gson();
		String syncId = (String) ajaxParams.get("syncId");

		Map<String, HashMap<String, ? super Object>> removedItemsMap = null;
		Map<String, HashMap<String, ? super Object>> missingItemMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> newItemMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> missingChildMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> newChildMap = new HashMap<>();
		
		// checkedIds holds "addParent" and "deleteParent" maps, keyed by TFS id, with Boolean
		// values.
		Map<String, Map<String, Object>> checkedIds = (Map<String, Map<String, Object>>) ajaxParams.get("checkedIds");

		// TFS Project
		Map<String, Object> newProjects = new HashMap<>();

		boolean isProcessFailed = false;
		if (checkedIds == null) {
			checkedIds = new HashMap<>();
		}

		Map<String, Object> ignoreNewParent = checkedIds.get("addParent");
		if (ignoreNewParent == null) {
			ignoreNewParent = new HashMap<>();
		}
		Map<String, Object> parentToRemove = checkedIds.get("deleteParent");
		if (parentToRemove == null) {
			parentToRemove = new HashMap<>();
		}

		// Update ALM user according to fetched by other user profile!
		if (almAccount.getIsTaggedUser() || !PropertyValidator.isValid(filter)) {
			almAccount.setIsTaggedUser(true);
		} else {
			AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
			if (PropertyValidator.isValid(taggedAlmAccount)) {
				almAccount = taggedAlmAccount;
			}
		}

		// TFS Project
		List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(board.getSession().getId());
		Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();
		if (PropertyValidator.isValid(tfsProjects)) {
			for (TFSProject tfsProject : tfsProjects) {
				tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
				tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
			}
		}

		// TFS Team Area Path
		HashMap<String, TFSTeamMapping> tfsTeamMapping = new HashMap<>();
		if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())
				&& PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations().getTeamMappings())) {
			for (TFSTeamMapping mappedTeam : board.getSession().getTfsAlmConfigurations().getTeamMappings()) {
				tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
			}
		}

		// Preparing Session Board and Other Search Filters
		List<SessionBoard> sessionBoards = new ArrayList<>();
		// All items share this one board reference, which holds only the id.
		sessionBoards.add(new SessionBoard(sessionBoardId));

		List<Item> existingParentItems = new ArrayList<>();
		List<Item> otherExistingItems = new ArrayList<>();

		List<Item> existingChildItems = new ArrayList<>();
		List<Item> otherExistingChildItems = new ArrayList<>();

		// For Items Dependency Fetch
		List<Item> existingItems = itemRepository.findTFSIdBySessionBoardsIdInAndTfsIdIsNotNull(sessionBoardId);
		Map<String, String> existingItemMap = new HashMap<String, String>();
		for (Item item : existingItems) {
			existingItemMap.put(item.getTfsId(), item.getId());
		}

		// Filter Based Data fetch
		if (PropertyValidator.isValid(filter)) {
			existingParentItems = itemRepository.findBySessionBoardsIdInAndTfsFilterAndType(sessionBoardId,
					filter.getTfsId(), Item.Type.Feature.toString());

			existingChildItems = itemRepository.findBySessionBoardsIdInAndParentInAndTfsIdNotNull(sessionBoardId,
					existingParentItems);

			otherExistingItems = itemRepository
					.findBySessionBoardsIdInAndParentIsNullAndTfsFilterNotInAndTfsIdIsNotNull(sessionBoardId,
							new ArrayList<String>() {
								{
									add(filter.getTfsId());
								}
							});

			otherExistingChildItems = itemRepository
					.findBySessionBoardsIdInAndParentIsNotNullAndTfsFilterNotInAndTfsIdIsNotNull(sessionBoardId,
							new ArrayList<String>() {
								{
									add(filter.getTfsId());
								}
							});
		} else {
			// Items for Add Items to Board

			existingParentItems = itemRepository.findBySessionBoardsIdInAndTfsIdInAndParentIsNull(sessionBoardId,
					tfsIds);

			existingChildItems = itemRepository.findBySessionBoardsIdInAndParentIn(sessionBoardId, existingParentItems);
		}

		List<ItemSyncMapper> syncMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardId));

		Map<String, Item> remEP_existingChildMap = new HashMap<>();
		Map<String, Boolean> remEP_itemLinksMap = new HashMap<>();
		Map<String, Boolean> remEP_parentIds = new HashMap<>();

		Map<String, Item> remEP_parentTCMap = new HashMap<>();
		Map<String, Boolean> remEP_childTCMap = new HashMap<>();

		Map<String, Item> existingChildItemMap = new HashMap<>();

		for (Item item : existingChildItems) {
			existingChildItemMap.put(item.getTfsId(), item);

			if (Boolean.TRUE.equals(isReadOnly) && PropertyValidator.isValid(item.getTfsId())) {
				// Read-only mode starts every stored child with a TFS id as missing. Children
				// returned by TFS are removed again.
				missingChildMap.put(item.getTfsId(), item.toSimpleObject());
			}

			if (removeEmptyParents) {
				// Only the first team container of a child counts as occupied when empty parent
				// containers are removed.
				if (PropertyValidator.isValid(item.getTeamContainers()))
					remEP_childTCMap.put(item.getTeamContainers().get(0).getId(), true);

				if (PropertyValidator.isValid(item.getParent().getId())) {
					remEP_existingChildMap.put(item.getId(), item);
					remEP_parentIds.put(item.getParent().getId(), true);
				}

				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink itemLink : item.getItemLinks()) {
						remEP_childTCMap.put(itemLink.getSourceTeamContainerId(), true);
						remEP_childTCMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		for (Item item : otherExistingChildItems) {
			existingChildItemMap.put(item.getTfsId(), item);

			if (Boolean.TRUE.equals(isReadOnly) && PropertyValidator.isValid(item.getTfsId())) {
			}

			if (removeEmptyParents) {
				if (PropertyValidator.isValid(item.getTeamContainers()))
					remEP_childTCMap.put(item.getTeamContainers().get(0).getId(), true);

				if (PropertyValidator.isValid(item.getParent().getId())) {
					remEP_existingChildMap.put(item.getId(), item);
					remEP_parentIds.put(item.getParent().getId(), true);
				}

				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink itemLink : item.getItemLinks()) {
						remEP_childTCMap.put(itemLink.getSourceTeamContainerId(), true);
						remEP_childTCMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		if (!isReadOnly) {
			if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getTfsId())) {
				List<Item> delItems = itemRepository.findBySessionBoardsIdInAndTfsIdInAndType(sessionBoardId,
						parentToRemove.keySet(), Item.Type.Feature.name());
				// Children of parents ticked in "deleteParent" are deleted before fetching. The
				// parents themselves are removed only after the batches, through
				// updatedExistingParentItemMap.
				KendisUtils.putDeletedItems(removedItemsMap, itemRepository.deleteByParentInAndTfsIdNotNull(delItems));
			}
		}

		Map<String, Item> existingParentItemMap = new HashMap<>();
		Map<String, Boolean> updatedExistingParentItemMap = new HashMap<>();
		for (Item item : existingParentItems) {
			existingParentItemMap.put(item.getTfsId(), item);

			if (isReadOnly) {
				// In read-only mode every stored parent starts as missing and is removed when TFS
				// returns it. What remains is on the board but was not fetched.
				missingItemMap.put(item.getTfsId(), item.toSimpleObject());
			} else if (Boolean.TRUE.equals(parentToRemove.get(item.getTfsId()))) {
				// A parent ticked for removal starts as false. It is switched to true at line 520
				// if TFS still returns it, and only entries still false are deleted after the
				// batches.
				updatedExistingParentItemMap.put(item.getId(), false);
			}

			if (removeEmptyParents) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						remEP_parentTCMap.put(tc.getId(), item);
					}
				}

				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink itemLink : item.getItemLinks()) {
						remEP_itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
						remEP_itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		for (Item item : otherExistingItems) {
			existingParentItemMap.put(item.getTfsId(), item);

			if (removeEmptyParents) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						remEP_parentTCMap.put(tc.getId(), item);
					}
				}

				if (PropertyValidator.isValid(item.getItemLinks())) {
					for (ItemLink itemLink : item.getItemLinks()) {
						remEP_itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
						remEP_itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		// Fetched and Processed Data

		List<String> itemsToBeDeleted = new ArrayList<>();

		List<Item> allParentItems = new ArrayList<>();
		List<Item> allChildItems = new ArrayList<>();

		// For Items Dependency Fetch

		List<ItemJiraDependency> tfsDependenciesToBeDeleted = new ArrayList<>();

		Set<String> relationTFSIds = new HashSet<>();
		int depCount = 1;
		Map<String, ItemJiraDependency> jiraDependencyMapByTFSSourceTarget = new HashMap<>();

		Map<String, String> tfsIdByItemId = new HashMap<>();

		Map<String, ItemJiraDependency> oldLinksMapByTfsIdAndLinkType = new HashMap<>();

		boolean autoCloseItemDependency = false;
		boolean autoCloseSubItemDependency = false;
		boolean autoOpenItemDependency = false;
		boolean autoOpenSubItemDependency = false;

		// A value of "-1" for the dependent-on setting turns auto-close off.
		if (PropertyValidator.isValid(session.getItemLinkStatusDependentOn())
				&& !session.getItemLinkStatusDependentOn().equals("-1")) {
			autoCloseItemDependency = true;
		}
		if (PropertyValidator.isValid(session.getSubItemLinkStatusDependentOn())
				&& !session.getSubItemLinkStatusDependentOn().equals("-1")) {
			autoCloseSubItemDependency = true;
		}
		if (PropertyValidator.isValid(session.getReOpenDependencyIfItemReOpen())) {
			autoOpenItemDependency = session.getReOpenDependencyIfItemReOpen();
		}
		if (PropertyValidator.isValid(session.getReOpenDependencyIfSubItemReOpen())) {
			autoOpenSubItemDependency = session.getReOpenDependencyIfSubItemReOpen();
		}

		ArrayList<String> autoCloseLinksOfItems = new ArrayList<>();
		ArrayList<String> autoCloseLinksOfSubItems = new ArrayList<>();
		ArrayList<String> autoOpenLinksOfItems = new ArrayList<>();
		ArrayList<String> autoOpenLinksOfSubItems = new ArrayList<>();

		ArrayList<String> autoCloseLinksOfItemIds = new ArrayList<>();
		ArrayList<String> autoOpenLinksOfItemIds = new ArrayList<>();

		// Process items in the batch
		List<List<String>> subSetsParentIds = Lists.partition(new ArrayList<String>(tfsIds), 100);
		for (List<String> subSetParentIds : subSetsParentIds) {
			String idsParentStr = String.join(",", subSetParentIds);

			try {
				// Fetch Main Parents
				String parentItemsStr = tfsUtils.getItems("1", idsParentStr, almAccount);

				// The board's children that have a TFS id, under this batch's parents, are deleted
				// before the refetch. They are rebuilt from the TFS response further down.
				if (!isReadOnly) {
					if (PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getTfsId())) {
						List<Item> existingSubParentItems = itemRepository
								.findBySessionBoardsIdInAndTfsIdInAndParentIsNull(sessionBoardId, subSetParentIds);
						KendisUtils.putDeletedItems(removedItemsMap,
								itemRepository.deleteByParentInAndTfsIdNotNull(existingSubParentItems));
					} else {
						List<Item> existingSubParentItems = itemRepository
								.findBySessionBoardsIdInAndTfsIdInAndParentIsNull(sessionBoardId, subSetParentIds);
						KendisUtils.putDeletedItems(removedItemsMap,
								itemRepository.deleteByParentInAndTfsIdNotNull(existingSubParentItems));
					}
				}

				List<Item> parentItems = new ArrayList<>();

				List<Item> childItems = new ArrayList<>();

				try {

					JSONObject dataObjects = new JSONObject(parentItemsStr);

					String count = dataObjects.optString("count");
					JSONArray itemsArray = dataObjects.getJSONArray("value");

					// The base sequence is nanoTime divided by 100000. For example, 5,000,000,000
					// ns gives 50000.0. New team containers below use this value plus 1000.
					Double sysSequence = new Double(System.nanoTime() / 100000l);

					Map<String, Object> extraFields = new HashMap<>();
					extraFields.put("sequence", sysSequence);
					extraFields.put("statusMap", statusMap);
					extraFields.put("type", Item.FEATURE);

					Map<String, Item> parentItemMapById = new HashMap<>();
					Map<String, List<String>> childMapByParent = new HashMap<>();
					Map<String, String> parentMapByChild = new HashMap<>();
					Map<String, ItemJiraDependency> oldLinksMapByAlmId = new HashMap<>();
					HashMap<String, Boolean> parnetDuplicationCheckMap = new HashMap<>();
					ArrayList<String> allParentsIdToFetchTitle = new ArrayList<>();
					HashMap<String, ArrayList<Item>> itemByParentIdMap = new HashMap<String, ArrayList<Item>>();

					for (int i = 0; i < itemsArray.length(); i++) {
						try {
							JSONObject itemObject = itemsArray.getJSONObject(i);
							JSONObject tfsFields = itemObject.getJSONObject("fields");

							Map<String, Object> itemMap = getKendisItemFromTFSItem(session, null, itemObject, tfsFields,
									extraFields, tfsProjectsMap, tfsProjectsMapByName);
							Item item = null;
							// No item in the map means the board has no matching TFS project. The
							// work item is skipped and only logged.
							if (PropertyValidator.isValid(itemMap.get("item"))) {
								item = (Item) itemMap.get("item");
								// Additional details about Parent item...
								item.setType(Item.FEATURE);
								// Link types come from the first backlog mapping for the item's
								// project. Without mappings, the relation types of the request are
								// used.
								if (PropertyValidator.isValid(filter)
										&& PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
									for (TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
										if (item.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
											item.setTfsLinkTypes(backlogMappingLink.getLinkTypes());
											break;
										}
									}
								} else {
									item.setTfsLinkTypes(relationTypes);
								}
								if (PropertyValidator.isValid(filter)) {
									item.setTfsFilter(filter.getTfsId());
								}

								if (PropertyValidator.isValid(issueType)) {
									item.setIssueType(issueType);
								}

								// In read-only mode, a project whose items have no link types is
								// reported as a new project.
								if (isReadOnly) {
									if (PropertyValidator.isValid(item.getTfsProjectId())) {
										if (!PropertyValidator.isValid(item.getTfsLinkTypes())) {
											newProjects.put(item.getTfsProjectId(), item.getTfsProject());
										}
									}
								}

								if (!existingParentItemMap.containsKey(item.getTfsId())) {
									if (PropertyValidator.isValid(filter)
											&& PropertyValidator.isValid(filter.getFilterFetchedBy()))
										item.setFetchedBy(filter.getFilterFetchedBy());
									else {
										item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
									}

									// New parents are reported before the "addParent" skip below,
									// so ticked ones still appear in newItemMap.
									newItemMap.put(item.getTfsId(), item.toSimpleObject());

									// Ignore new Items in case of "Added"
										if (!isReadOnly && checkedIds != null
												&& Boolean.TRUE.equals(ignoreNewParent.get(item.getTfsId()))) {
											continue;
										}
								} else {
									// Fields owned by the board are copied from the stored item.
									// Fields coming from TFS keep the fetched values.
									Item existingItem = existingParentItemMap.get(item.getTfsId());
									// Copy fixed values from Existing Internal Object
									item.setId(existingItem.getId());

									item.setTeamContainers(existingItem.getTeamContainers());

									item.setSequence(existingItem.getSequence());
									item.setBacklogSequence(existingItem.getBacklogSequence());

									item.setItemLinks(existingItem.getItemLinks());
									item.setSolutionSourceItemLinks(existingItem.getSolutionSourceItemLinks());
									item.setSolutionTargetItemLinks(existingItem.getSolutionTargetItemLinks());

									item.setIssueType(existingItem.getIssueType());

									item.setOriginItemId(existingItem.getOriginItemId());
									item.setDuplicateOfId(existingItem.getDuplicateOfId());

									item.setScore(existingItem.getScore());
									item.setScoreParams(existingItem.getScoreParams());

									item.setCreatedOn(existingItem.getCreatedOn());
									item.setCreatedBy(existingItem.getCreatedBy());

									// Stored dates are used only when TFS supplies none.
									if (!PropertyValidator.isValid(item.getStartDate()))
										item.setStartDate(existingItem.getStartDate());

									if (!PropertyValidator.isValid(item.getEndDate()))
										item.setEndDate(existingItem.getEndDate());

									// The filter id is adopted only when the stored item has none.
									// Otherwise the stored filter and link types are kept.
									if (!PropertyValidator.isValid(existingItem.getTfsFilter())
											&& PropertyValidator.isValid(filter)
											&& PropertyValidator.isValid(filter.getTfsId())) {
										item.setTfsFilter(filter.getTfsId());
									} else {
										item.setTfsFilter(existingItem.getTfsFilter());
										item.setTfsLinkTypes(existingItem.getTfsLinkTypes());
									}

									if (PropertyValidator.isValid(existingItem.getFetchedBy()))
										item.setFetchedBy(existingItem.getFetchedBy());

									// Marking the parent as kept overrides an earlier removal
									// request from parentToRemove.
									updatedExistingParentItemMap.put(item.getId(), true);

									// Dependencies are rebuilt from the relations below, so the
									// item's list starts empty here.
									if (session.getJiraDependencyEnabled()
											&& PropertyValidator.isValid(session.getJiraLinkTypes())) {
										if (PropertyValidator.isValid(existingItem.getJiraDependencies())) {
											// Every old dependency is first marked for deletion.
											// Those whose relation still comes back from TFS are
											// taken off the list again when they are matched.
											tfsDependenciesToBeDeleted.addAll(existingItem.getJiraDependencies());
											for (ItemJiraDependency dependency : existingItem.getJiraDependencies()) {
												if (PropertyValidator.isValid(dependency)) {
													// Old dependencies are keyed as targetTfsId + "_" +
													// linkType, for example
													// "42_System.LinkTypes.Related". The relation loop
													// looks them up with the same format. Any dependency
													// still listed in tfsDependenciesToBeDeleted after
													// all batches is deleted, so changing either key
													// format deletes dependencies that still exist.
													oldLinksMapByTfsIdAndLinkType
															.put(dependency.getTargetTFSItem().getTfsId() + "_"
																	+ dependency.getTfsLinkType(), dependency);
													if (PropertyValidator.isValid(dependency.getJiraDependencyId()))
														oldLinksMapByAlmId.put(dependency.getJiraDependencyId(),
																dependency);
												}
											}
										}
										item.setJiraDependencies(new ArrayList<>());
									}

									if (!isReadOnly && PropertyValidator.isValid(item.getStatus())
											&& PropertyValidator.isValid(existingItem.getStatus())
											&& PropertyValidator.isValid(item.getTeamContainers())) {
										// Auto Close OR Reopen Configurations
										// Condition to close the item links
										if (autoCloseItemDependency && PropertyValidator.isValid(existingItem.getStatus())
												&& PropertyValidator
														.isValid(existingItem.getStatus().getCategory())
												&& !existingItem.getStatus().getCategory().equals("Done")
												&& item.getStatus().getCategory().equals("Done")) {
											autoCloseLinksOfItemIds.add(existingItem.getId());
											item.getTeamContainers()
													.forEach(tc -> autoCloseLinksOfItems.add(tc.getId()));
										}

										// Condition to reopen closed item links
										if (autoOpenItemDependency && PropertyValidator.isValid(existingItem.getStatus())
												&& PropertyValidator
														.isValid(existingItem.getStatus().getCategory())
												&& existingItem.getStatus().getCategory().equals("Done")
												&& !item.getStatus().getCategory().equals("Done")) {
											autoOpenLinksOfItemIds.add(existingItem.getId());
											item.getTeamContainers()
													.forEach(tc -> autoOpenLinksOfItems.add(tc.getId()));
										}
									}
								}

								item.setUpdatedOn(new Date());
								item.setUpdatedBy(UserContextUtil.getUserContext().getUsername());

								if (existingParentItemMap.containsKey(item.getTfsId())) {
									KendisUtils.addChanges(isReadOnly, true, item,
											existingParentItemMap.get(item.getTfsId()));
								} else {
									// Set createdOn and createdBy item audit for new items
									item.setCreatedOn(new Date());
									item.setCreatedBy(UserContextUtil.getUserContext().getUsername());
									KendisUtils.addChanges(isReadOnly, true, item, null);
								}

								// TFSBoards List
								item.setSessionBoards(sessionBoards);

								// Child for current Item
								// Fetch TFS Relations List (Custom Attribute) and child info properly
								item.setTfsRelations(new ArrayList<>());
								if (!itemObject.isNull("relations")) {
									JSONArray relationsArray = itemObject.getJSONArray("relations");

									if (PropertyValidator.isValid(relationsArray)) {
										List<String> tfsChilds = new ArrayList<>();
										for (int j = 0; j < relationsArray.length(); j++) {
											JSONObject relationObject = relationsArray.getJSONObject(j);
											String rel = relationObject.getString("rel");
											List<String> relationsToFetch = new ArrayList<>();
											if (PropertyValidator.isValid(filter)
													&& PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
												for (TFSBacklogMappingLinks backlogMappingLink : filter
														.getBacklogMappingLinks()) {
													if (item.getTfsProjectId()
															.equals(backlogMappingLink.getTfsProjectId())) {
														relationsToFetch.addAll(backlogMappingLink.getLinkTypes());
														break;
													}
												}
											} else {
												relationsToFetch = item.getTfsLinkTypes();
											}

											String relURL = relationObject.getString("url");
											if (PropertyValidator.isValid(relationsToFetch)
													&& relationsToFetch.contains(rel)) {
												// The related work item id is the last URL segment.
												// For example, ".../_apis/wit/workItems/42" gives
												// "42".
												String childId = relURL.substring(relURL.lastIndexOf("/") + 1);
												tfsChilds.add(childId);
												parentMapByChild.put(childId, item.getId());
												item.getTfsRelations().add(relationToMap(rel, childId, relURL));
											}

											// A Hierarchy-Reverse relation points to the item's
											// own parent in TFS. Its id is stored as ParentId, and
											// the parent's title and URL are filled in after the
											// batch.
											if (rel.equals("System.LinkTypes.Hierarchy-Reverse")) {
												String parentId = relURL.substring(relURL.lastIndexOf("/") + 1);

												if (!PropertyValidator.isValid(item.getTfsFieldByKey())) {
													item.setTfsFieldByKey(new HashMap<>());
												}
												item.getTfsFieldByKey().put("ParentId", parentId);

												if (!parnetDuplicationCheckMap.containsKey(parentId)) {
													allParentsIdToFetchTitle.add(parentId);
												}
												ArrayList<Item> itemsList;
												if (!itemByParentIdMap.containsKey(parentId)) {
													itemsList = new ArrayList<Item>();
													itemByParentIdMap.put(parentId, itemsList);
												} else {
													itemsList = itemByParentIdMap.get(parentId);
												}
												itemsList.add(item);

												item.getTfsRelations().add(relationToMap(rel, parentId, relURL));
											}

											if (session.getJiraDependencyEnabled()
													&& PropertyValidator.isValid(session.getJiraLinkTypes())
													&& session.getJiraLinkTypes().contains(rel)) {
												String childId = relURL.substring(relURL.lastIndexOf("/") + 1);
												item.getTfsRelations().add(relationToMap(rel, childId, relURL));

												ItemJiraDependency tfsDependency = new ItemJiraDependency();
												tfsDependency.setSessionBoardId(board.getId());
												tfsDependency.setIsTFS(true);
												tfsDependency.setSourceItemId(item.getId());
												tfsDependency.setTargetItemId(null);

												// This turns the API URL into the browser edit URL.
												// For example, ".../_apis/wit/workItems/42" becomes
												// ".../_workitems/edit/42".
												String targetItemURL = relURL.replace("_apis/wit/workItems",
														"_workitems/edit");
												
												String sourceItemStatus = null;
												if(PropertyValidator.isValid(item.getStatus()))
													sourceItemStatus = item.getStatus().getTitle();

												TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(), item.getTitle(),
														sourceItemStatus, item.getTfsURL(),
														item.getTfsApiURL());
												TFSIssue tfsTargetIssue = new TFSIssue(childId, null, null,
														targetItemURL, relURL);

												tfsDependency.setSourceTFSItem(tfsSourceIssue);
												tfsDependency.setTargetTFSItem(tfsTargetIssue);

												tfsDependency.setTfsLinkType(rel);

												tfsDependency.setCreatedBy(UserContextUtil.getUserContext().getUsername());
												tfsDependency.setCreatedOn(new Date());

												if (!PropertyValidator.isValid(item.getJiraDependencies())) {
													item.setJiraDependencies(new ArrayList<>());
												}

												if (PropertyValidator.isValid(oldLinksMapByTfsIdAndLinkType
														.get(childId + "_" + rel))) {
													ItemJiraDependency oldTfsDependency = oldLinksMapByTfsIdAndLinkType
															.get(childId + "_" + rel);
													// The stored dependency is reused, keeping its id
													// and ALM link id, and only its TFS item snapshots
													// are refreshed.
													tfsDependenciesToBeDeleted.remove(oldTfsDependency);
													oldTfsDependency.setSourceTFSItem(tfsDependency.getSourceTFSItem());
													oldTfsDependency.setTargetTFSItem(tfsDependency.getTargetTFSItem());
													item.getJiraDependencies().add(oldTfsDependency);
													// depCount is part of the key so that two relations
													// between the same source and target do not
													// overwrite each other. It counts across all batches
													// and both parents and children.
													jiraDependencyMapByTFSSourceTarget
															.put(item.getId() + "_" + childId + "_" + depCount,
																	oldTfsDependency);
													if (PropertyValidator
															.isValid(oldTfsDependency.getJiraDependencyId())
															&& PropertyValidator.isValid(oldLinksMapByAlmId
																	.get(oldTfsDependency.getJiraDependencyId())))
														oldLinksMapByAlmId.remove(oldTfsDependency.getJiraDependencyId());
												} else {
													tfsDependency.setRaisedOn(new Date());
													item.getJiraDependencies().add(tfsDependency);
													jiraDependencyMapByTFSSourceTarget
															.put(item.getId() + "_" + childId + "_" + depCount,
																	tfsDependency);
												}

												depCount++;

												relationTFSIds.add(childId);
											}
										}

										childMapByParent.put(item.getId(), tfsChilds);
									}
								}

								if (!isReadOnly && PropertyValidator.isValid(item.getItemLinks())) {
									List<String> itemLinksIdsList = new ArrayList<>();
									// An ItemLink loses its ALM link id when the matching TFS
									// relation is gone, or whenever dependency sync is off for the
									// session. Other stored links that carry the same ids are
									// cleared and saved as well.
									for (ItemLink itemLink : item.getItemLinks()) {
										if (PropertyValidator.isValid(itemLink.getAlmLinkId())
												&& (PropertyValidator
														.isValid(oldLinksMapByAlmId.get(itemLink.getAlmLinkId()))
														|| !session.getJiraDependencyEnabled())) {
											itemLinksIdsList.add(itemLink.getAlmLinkId());
											itemLink.setAlmLinkId(null);
										}
									}

									List<ItemLink> itemLinks = itemLinkRepository.findByAlmLinkIdIn(itemLinksIdsList);
									for (ItemLink itemLink : itemLinks) {
										itemLink.setAlmLinkId(null);
									}

									itemLinkRepository.save(itemLinks);
								}

								// End: Child for current Item

								// Map For Dependency Later Update - Source Dependency
								tfsIdByItemId.put(item.getTfsId(), item.getId());

								parentItemMapById.put(item.getId(), item);
								parentItems.add(item);

								// Fetched Item Changes
								missingItemMap.remove(item.getTfsId());

							} else {
								LOGGER.debug("Item TFS Id : " + itemObject.optString("id")
										+ " is skipped as board don't have Project : " + itemMap.get("project"));
							}
						} catch (Exception e) {
							LOGGER.error("Exception while parent conversion :: " + StringUtils.getTraceString(e));
						}

					}

					if (PropertyValidator.isValid(parentMapByChild.keySet())) {

						// The child ids are copied before partitioning. Children that the child
						// loop adds to parentMapByChild later are therefore not fetched in this
						// call.
						List<List<String>> subSetsChildIds = Lists
								.partition(new ArrayList<String>(parentMapByChild.keySet()), 100);
						for (List<String> subSetChildIds : subSetsChildIds) {
							String idsChildStr = String.join(",", subSetChildIds);

							try {
								String childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
								try {
									dataObjects = new JSONObject(childItemsStr);

									count = dataObjects.optString("count");
									itemsArray = dataObjects.getJSONArray("value");

									sysSequence = new Double(System.nanoTime() / 100000l);

									extraFields = new HashMap<>();
									extraFields.put("sequence", sysSequence);
									extraFields.put("statusMap", statusMap);
									extraFields.put("type", Item.USER_STORY);

									for (int i = 0; i < itemsArray.length(); i++) {
										try {
											JSONObject itemObject = itemsArray.getJSONObject(i);
											JSONObject tfsFields = itemObject.getJSONObject("fields");

											String iterationPath = (String) tfsFields.get("System.IterationPath");
											String areaPath = (String) tfsFields.get("System.AreaPath");

											Item _existingItem = existingChildItemMap.get(itemObject.get("id"));

											Map<String, Object> itemMap = getKendisItemFromTFSItem(session, null,
													itemObject, tfsFields, extraFields, tfsProjectsMap,
													tfsProjectsMapByName);

											Item item = null;

											if (PropertyValidator.isValid(itemMap.get("item"))) {
												item = (Item) itemMap.get("item");
											}

											if (item == null) {
												LOGGER.error(
														"Child item skipped : " + (Integer) itemObject.get("id"));
											} else {
												boolean isValid = isItemValidToAddForSession(item, session);

												if (isValid) {

													item.setType(Item.USER_STORY);

													// When the team field is enabled and set on the work
													// item, its value replaces the area path used for
													// matching.
													if (board.getSession().getTeamFieldEnable()
															&& tfsFields.has(
																	board.getSession().getTeamFieldTeamRefrence())
															&& PropertyValidator.isValid(tfsFields
																	.get(board.getSession().getTeamFieldTeamRefrence()))) {
														areaPath = (String) tfsFields
																.get(board.getSession().getTeamFieldTeamRefrence());
														item.setTfsAreaPath(areaPath);
													}

													if (PropertyValidator.isValid(filter)) {
														item.setFetchedBy(filter.getFilterFetchedBy());
													}

													if (PropertyValidator.isValid(filter)) {
														item.setTfsFilter(filter.getTfsId());
													}

													// Feature Mapping
													item.setParent(new Item(parentMapByChild.get(item.getTfsId())));

													// Sessions
													item.setSessionBoards(sessionBoards);

													TeamContainer previousTeamContainer = null;
													Status previousStatus = null;

													if (existingChildItemMap.containsKey(item.getTfsId())) {
														Item existingItem = existingChildItemMap.get(item.getTfsId());

														if (PropertyValidator
																.isValid(existingItem.getTeamContainers()))
															previousTeamContainer = existingItem.getTeamContainers()
																	.get(0);
														previousStatus = existingItem.getStatus();

														item.setId(existingItem.getId());

														item.setOriginItemId(existingItem.getOriginItemId());
														item.setDuplicateOfId(existingItem.getDuplicateOfId());

														item.setCreatedOn(existingItem.getCreatedOn());
														item.setCreatedBy(existingItem.getCreatedBy());

														item.setStartDate(existingItem.getStartDate());
														item.setEndDate(existingItem.getEndDate());

														if (!PropertyValidator.isValid(existingItem.getTfsFilter())
																&& PropertyValidator.isValid(filter)
																&& PropertyValidator.isValid(filter.getTfsId())) {
															item.setTfsFilter(filter.getTfsId());
														} else {
															item.setTfsFilter(existingItem.getTfsFilter());
														}

														item.setSequence(existingItem.getSequence());
														item.setItemLinks(existingItem.getItemLinks());
														item.setBacklogSequence(existingItem.getBacklogSequence());

														if (session.getJiraDependencyEnabled()
																&& PropertyValidator
																		.isValid(session.getJiraLinkTypes())) {
															if (PropertyValidator
																	.isValid(existingItem.getJiraDependencies())) {
																
																tfsDependenciesToBeDeleted
																		.addAll(existingItem.getJiraDependencies());
																for (ItemJiraDependency dependency : existingItem
																		.getJiraDependencies()) {
																	if (PropertyValidator.isValid(dependency)) {
																		oldLinksMapByTfsIdAndLinkType
																				.put(dependency
																						.getTargetTFSItem()
																						.getTfsId()
																						+ "_"
																						+ dependency.getTfsLinkType(),
																				dependency);
																		oldLinksMapByAlmId.put(
																				dependency.getJiraDependencyId(),
																				dependency);
																	}
																}
															}
															item.setJiraDependencies(new ArrayList<>());

														}

														if (PropertyValidator.isValid(existingItem.getFetchedBy()))
															item.setFetchedBy(existingItem.getFetchedBy());
													} else {
														// Changes Identified
														if (isReadOnly) {
															newChildMap.put(item.getTfsId(), item.toSimpleObject());
														}

														if (PropertyValidator.isValid(filter)
																&& PropertyValidator
																		.isValid(filter.getFilterFetchedBy()))
															item.setFetchedBy(filter.getFilterFetchedBy());
														else {
															item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
														}
													}

													item.setUpdatedOn(new Date());
													item.setUpdatedBy(
															UserContextUtil.getUserContext().getUsername());

													if (!existingChildItemMap.containsKey(item.getTfsId())) {
														// Set createdOn and createdBy item audit for new items
														item.setCreatedOn(new Date());
														item.setCreatedBy(
																UserContextUtil.getUserContext().getUsername());
													}

													// A child whose parent is not part of this batch is
													// logged and not saved.
													Item parentItem = parentItemMapById
															.get(item.getParent().getId());
													if (PropertyValidator.isValid(parentItem)) {
														if (!PropertyValidator.isValid(parentItem.getTeamContainers()))
															parentItem.setTeamContainers(new ArrayList<TeamContainer>());

														boolean oldSubItemMappingFound = false;
														boolean newSubItemMappingFound = false;
														boolean parentItemMappingFound = false;

														if (!PropertyValidator.isValid(item.getTeamContainers()))
															item.setTeamContainers(new ArrayList<TeamContainer>());

														if (PropertyValidator.isValid(iterationPath)) {

															List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();

															for (ItemSyncMapper syncMapper : syncMappers) {

																// The old mapping counts as still present when the
																// previous container's team and container match any
																// mapper that has a sprint.
																if (PropertyValidator.isValid(previousTeamContainer)
																		&& PropertyValidator.isValid(syncMapper)
																		&& PropertyValidator
																				.isValid(syncMapper.getTfsSprint())
																		&& previousTeamContainer.getContainer().getId()
																				.equals(syncMapper.getContainer()
																						.getId())
																		&& previousTeamContainer.getTeam().getId()
																				.equals(syncMapper.getTeam().getId())) {
																	oldSubItemMappingFound = true;
																}

																if (PropertyValidator.isValid(syncMapper)
																		&& PropertyValidator
																				.isValid(syncMapper.getTfsSprint())
																		&& tfsTeamMapping
																				.containsKey(
																						syncMapper.getTeam().getId())
																		&& !board.getSession().getAreaPathDisabled()) {
																}

																// A sync mapper matches when it has a sprint, its
																// iteration path equals the item's iteration path,
																// and its team has a TFS team mapping. When area
																// paths are enabled, the area path must match as
																// well.
																if (PropertyValidator.isValid(syncMapper)
																		&& PropertyValidator
																				.isValid(syncMapper.getTfsSprint())
																		&& iterationPath.equals(syncMapper
																				.getTfsSprint().getIterationPath())
																		&& tfsTeamMapping
																				.containsKey(
																						syncMapper.getTeam().getId())) {
																	if (!board.getSession().getAreaPathDisabled()) {
																		TFSTeamMapping _tfsTeamMapping = tfsTeamMapping
																				.get(syncMapper.getTeam().getId());

																		if (PropertyValidator.isValid(areaPath)) {

																			if (_tfsTeamMapping
																					.getIncludeSubAreaPaths()) {

																				// A sub-area matches only on a whole path segment.
																				// "Proj\\Web" matches "Proj\\Web\\UI" but not
																				// "Proj\\Website".
																				boolean inTeamAreaPath = areaPath.equals(
																						_tfsTeamMapping
																								.getTfsAreaPath())
																						|| areaPath
																								.startsWith(_tfsTeamMapping
																										.getTfsAreaPath()
																										+ "\\");
																				// inListedAreaPath stays true when the team lists no extra
																				// area paths. In that case inTeamAreaPath alone does not
																				// limit the match.
																				boolean inListedAreaPath = true;

																				if (PropertyValidator.isValid(
																						_tfsTeamMapping
																								.getTfsAreaPathsForTeam())) {
																					inListedAreaPath = false;
																					for (String aPath : _tfsTeamMapping
																							.getTfsAreaPathsForTeam()) {
																						if (!(areaPath.equals(aPath)
																								|| areaPath.startsWith(
																										aPath
																												+ "\\"))) {
																							continue;
																						} else {
																							inListedAreaPath = true;
																							break;
																						}
																					}
																				}

																				if (inTeamAreaPath || inListedAreaPath) {
																					matchedSyncMappers.add(syncMapper);
																				}
																			} else if (areaPath.equals(_tfsTeamMapping
																					.getTfsAreaPath())
																					|| (PropertyValidator
																							.isValid(_tfsTeamMapping
																									.getTfsAreaPathsForTeam())
																							&& _tfsTeamMapping
																									.getTfsAreaPathsForTeam()
																									.contains(areaPath))) {
																				matchedSyncMappers.add(syncMapper);
																			}
																		}

																	} else {
																		matchedSyncMappers.add(syncMapper);
																	}

																}
															}

															if (PropertyValidator.isValid(matchedSyncMappers)) {
																newSubItemMappingFound = true;

																// When several mappers match, the first one whose
																// team's area paths exactly contain the item's area
																// path is kept alone. If none matches exactly, all
																// are kept.
																if (matchedSyncMappers.size() > 1) {

																	for (ItemSyncMapper syncMapper : matchedSyncMappers) {
																		TFSTeamMapping _tfsTeamMapping = tfsTeamMapping
																				.get(syncMapper.getTeam().getId());
																		if (areaPath.equals(_tfsTeamMapping
																				.getTfsAreaPath())
																				|| (PropertyValidator.isValid(
																						_tfsTeamMapping
																								.getTfsAreaPathsForTeam())
																						&& _tfsTeamMapping
																								.getTfsAreaPathsForTeam()
																								.contains(areaPath))) {
																			matchedSyncMappers.clear();
																			matchedSyncMappers.add(syncMapper);
																			break;
																		}
																	}

																}

																// Each matched mapper replaces the item's team
																// container list, so the item ends with a single
																// container, taken from the last mapper.
																for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {
																	// Create Team Item Container
																	TeamContainer newTeamContainer = null;
																	if (PropertyValidator
																			.isValid(parentItem.getTeamContainers()))
																		for (TeamContainer parentTeamContainer : parentItem
																				.getTeamContainers()) {
																			// A parent container for the same team and container
																			// is reused. Otherwise a new one is saved, added to
																			// the parent, and given the batch sequence plus
																			// 1000.
																			if (parentTeamContainer.getTeam()
																					.equals(itemSyncMapper.getTeam())
																					&& parentTeamContainer.getContainer()
																							.equals(itemSyncMapper
																									.getContainer())) {
																				item.setTeamContainers(
																						new ArrayList<TeamContainer>());
																				item.getTeamContainers()
																						.add(parentTeamContainer);
																				newTeamContainer = parentTeamContainer;
																				parentItemMappingFound = true;

																				item.applySprintDates(session, null,
																						null);
																				break;
																			}
																		}
																	if (!parentItemMappingFound) {
																		TeamContainer teamContainer = new TeamContainer();
																		newTeamContainer = teamContainer;

																		teamContainer.setTeam(itemSyncMapper.getTeam());
																		teamContainer
																				.setContainer(itemSyncMapper
																						.getContainer());
																		// New containers are placed 1000 after the batch
																		// base sequence.
																		teamContainer.setSequence(
																				(Double) extraFields.get("sequence")
																						+ 1000);
																		teamContainer.setSuspendActivity(true);

																		teamContainer = teamContainerRepository
																				.save(teamContainer);

																		item.setTeamContainers(
																				new ArrayList<TeamContainer>());
																		item.getTeamContainers().add(teamContainer);

																		item.applySprintDates(session, null, null);

																		parentItem.getTeamContainers()
																				.add(teamContainer);
																	}

																	// When the item moves to a different team container,
																	// its outbound links get a new source and its
																	// inbound links get a new target. Both the container
																	// and the feature are re-pointed.
																	if (!isReadOnly
																			&& PropertyValidator
																					.isValid(newTeamContainer)
																			&& PropertyValidator
																					.isValid(previousTeamContainer)
																			&& !newTeamContainer.getId().equals(
																					previousTeamContainer.getId())) {
																		// Update Item Link Team Container Id

																		List<ItemLink> allItemLinks = new ArrayList<>();
																		List<ItemLink> outboundItemLinks = item
																				.getItemLinks();
																		if (PropertyValidator
																				.isValid(outboundItemLinks)) {
																			for (int ind = 0; ind < outboundItemLinks
																					.size(); ind++) {
																				ItemLink link = outboundItemLinks
																						.get(ind);
																				link.setSourceTeamContainerId(
																						newTeamContainer.getId());
																				link.setSourceFeatureId(item
																						.getParent().getId());

																			}
																			allItemLinks.addAll(outboundItemLinks);
																		}

																		List<ItemLink> inboundItemLinks = itemLinkRepository
																				.findByTargetUserStoryId(item.getId());

																		if (PropertyValidator
																				.isValid(inboundItemLinks)) {
																			for (int ind = 0; ind < inboundItemLinks
																					.size(); ind++) {
																				ItemLink link = inboundItemLinks
																						.get(ind);
																				link.setTargetTeamContainerId(
																						newTeamContainer.getId());
																				link.setTargetFeatureId(item
																						.getParent().getId());
																			}
																			allItemLinks.addAll(inboundItemLinks);
																		}

																		if (PropertyValidator
																				.isValid(allItemLinks)) {
																			itemLinkRepository.save(allItemLinks);
																		}

																	}
																}
															}
														}

														// With no old or new mapping found, the item keeps
														// the team container it had before the sync.
														if (!oldSubItemMappingFound && !newSubItemMappingFound
																&& PropertyValidator
																		.isValid(previousTeamContainer)) {
															item.setTeamContainers(new ArrayList<TeamContainer>());
															item.getTeamContainers().add(previousTeamContainer);
														}

														if (!isReadOnly && PropertyValidator.isValid(previousStatus)
																&& PropertyValidator.isValid(item.getStatus())
																&& PropertyValidator
																		.isValid(item.getTeamContainers())) {
															// Auto Close OR Reopen Configurations
															// Condition to close the item links
															if (autoCloseSubItemDependency
																	&& !previousStatus.getCategory().equals("Done")
																	&& item.getStatus().getCategory().equals("Done")) {
																autoCloseLinksOfSubItems.add(item.getId());
															}

															// Condition to reopen closed item links
															if (autoOpenSubItemDependency
																	&& previousStatus.getCategory().equals("Done")
																	&& !item.getStatus().getCategory().equals("Done")) {
																autoOpenLinksOfSubItems.add(item.getId());
															}
														}

														// End: Teams Mapping by Sprints

														// Fetch TFS Relations List & Parents
														item.setTfsRelations(new ArrayList<>());
														if (!itemObject.isNull("relations")) {
															JSONArray relationsArray = itemObject
																	.getJSONArray("relations");

															if (PropertyValidator.isValid(relationsArray)) {
																List<String> tfsChilds = new ArrayList<>();
																for (int j = 0; j < relationsArray
																		.length(); j++) {
																	JSONObject relationObject = relationsArray
																			.getJSONObject(j);
																	String rel = relationObject.getString("rel");

																	List<String> relationsToFetch = new ArrayList<>();
																	if (PropertyValidator.isValid(filter)
																			&& PropertyValidator.isValid(
																					filter.getBacklogMappingLinks())) {
																		for (TFSBacklogMappingLinks backlogMappingLink : filter
																				.getBacklogMappingLinks()) {
																			if (item.getTfsProjectId().equals(
																					backlogMappingLink
																							.getTfsProjectId())) {
																				relationsToFetch.addAll(
																						backlogMappingLink
																								.getLinkTypes());
																				break;
																			}
																		}
																	} else {
																		relationsToFetch = item.getTfsLinkTypes();
																	}

																	String relURL = relationObject.getString("url");
																	if (PropertyValidator.isValid(relationsToFetch)
																			&& relationsToFetch.contains(rel)) {
																		String childId = relURL
																				.substring(relURL.lastIndexOf("/")
																						+ 1);
																		tfsChilds.add(childId);

																		// Relations of children are recorded here but not
																		// fetched, because the list of child ids was copied
																		// before this loop.
																		parentMapByChild.put(childId, item.getId());
																	}

																	if (PropertyValidator
																			.isValid(session.getJiraLinkTypes())
																			&& session.getJiraLinkTypes()
																					.contains(rel)) {

																		String targetId = relURL.substring(
																				relURL.lastIndexOf("/") + 1);
																		item.getTfsRelations().add(relationToMap(rel,
																				targetId, relURL));
																		
																		ItemJiraDependency tfsDependency = new ItemJiraDependency();
																		tfsDependency
																				.setSessionBoardId(board.getId());
																		tfsDependency.setIsTFS(true);
																		tfsDependency.setSourceItemId(item.getId());
																		tfsDependency.setTargetItemId(null);

																		String targetItemURL = relURL.replace(
																				"_apis/wit/workItems",
																				"_workitems/edit");
																		
																		String sourceItemStatus = null;
																		if(PropertyValidator.isValid(item.getStatus()))
																			sourceItemStatus = item.getStatus().getTitle();
																		TFSIssue tfsSourceIssue = new TFSIssue(
																				item.getTfsId(), item.getTitle(),
																				sourceItemStatus,
																				item.getTfsURL(), item.getTfsApiURL());
																		TFSIssue tfsTargetIssue = new TFSIssue(
																				targetId, null, null, targetItemURL,
																				relURL);

																		tfsDependency.setSourceTFSItem(tfsSourceIssue);
																		tfsDependency.setTargetTFSItem(tfsTargetIssue);

																		tfsDependency.setTfsLinkType(rel);

																		tfsDependency.setCreatedBy(
																				UserContextUtil.getUserContext()
																						.getUsername());
																		tfsDependency.setCreatedOn(new Date());

																		if (!PropertyValidator
																				.isValid(item.getJiraDependencies())) {
																			item.setJiraDependencies(new ArrayList<>());
																		}

																		if (PropertyValidator.isValid(
																				oldLinksMapByTfsIdAndLinkType
																						.get(targetId + "_" + rel))) {
																			ItemJiraDependency oldTfsDependency = oldLinksMapByTfsIdAndLinkType
																					.get(targetId + "_" + rel);
																			tfsDependenciesToBeDeleted
																					.remove(oldTfsDependency);

																			oldTfsDependency.setSourceTFSItem(
																					tfsDependency.getSourceTFSItem());
																			oldTfsDependency.setTargetTFSItem(
																					tfsDependency.getTargetTFSItem());
																			item.getJiraDependencies()
																					.add(oldTfsDependency);
																			jiraDependencyMapByTFSSourceTarget.put(
																					item.getId() + "_" + targetId + "_"
																							+ depCount,
																					oldTfsDependency);
																			if (PropertyValidator.isValid(
																					oldTfsDependency
																							.getJiraDependencyId())
																					&& PropertyValidator
																							.isValid(oldLinksMapByAlmId
																									.get(oldTfsDependency
																											.getJiraDependencyId())))
																				oldLinksMapByAlmId.remove(oldTfsDependency
																						.getJiraDependencyId());
																		} else {
																			tfsDependency.setRaisedOn(new Date());
																			item.getJiraDependencies()
																					.add(tfsDependency);
																			jiraDependencyMapByTFSSourceTarget.put(
																					item.getId() + "_" + targetId + "_"
																							+ depCount,
																					tfsDependency);
																		}


																		
																		depCount++;

																		relationTFSIds.add(targetId);
																	}
																}

																childMapByParent.put(item.getId(), tfsChilds);
															}
														}
														// End: Fetch TFS Relations List & Parents

														if (!isReadOnly
																&& PropertyValidator.isValid(item.getItemLinks())) {
															List<String> itemLinksIdsList = new ArrayList<>();
															for (ItemLink itemLink : item.getItemLinks()) {
																if (PropertyValidator.isValid(itemLink.getAlmLinkId())
																		&& (PropertyValidator.isValid(
																				oldLinksMapByAlmId
																						.get(itemLink.getAlmLinkId()))
																				|| !session
																						.getJiraDependencyEnabled())) {
																	itemLinksIdsList.add(itemLink.getAlmLinkId());
																	itemLink.setAlmLinkId(null);
																}
															}

															List<ItemLink> itemLinks = itemLinkRepository
																	.findByAlmLinkIdIn(itemLinksIdsList);
															for (ItemLink itemLink : itemLinks) {
																itemLink.setAlmLinkId(null);
															}

															itemLinkRepository.save(itemLinks);
														}

														// Map For Dependency Later Update - Source Dependency
														tfsIdByItemId.put(item.getTfsId(), item.getId());

														if (existingChildItemMap.containsKey(item.getTfsId())) {
															KendisUtils.addChanges(isReadOnly, true, item,
																	existingChildItemMap.get(item.getTfsId()));
														} else {
															KendisUtils.addChanges(isReadOnly, true, item, null);
														}

														childItems.add(item);

														// Fetched Item Changes
														missingChildMap.remove(item.getTfsId());
													} else {

														LOGGER.error("Parent item not exist : "
																+ (Integer) itemObject.get("id"));
													}
												}
											}

										} catch (Exception e) {
											LOGGER.error("Exception while child detailed conversion :: "
													+ StringUtils.getTraceString(e));
										}

									}
								} catch (Exception e) {
									LOGGER.error("Exception while main child conversion :: "
											+ StringUtils.getTraceString(e));
								}

							} catch (Exception e) {
								LOGGER.error(StringUtils.getTraceString(e));
								HashMap<String, Object> exp = new HashMap<>();
								exp.put("kendisError", e);
								onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
							}
						}
					}

					allParentItems.addAll(parentItems);
					allChildItems.addAll(childItems);

					// One extra request per 100 parent ids fills ParentTitle, ParentURL and the
					// type icon on every item that points to that parent. A failure here is logged
					// and does not stop the save.
					if (PropertyValidator.isValid(allParentsIdToFetchTitle)) {
						try {
							List<List<String>> subSetsChildIds = Lists.partition(allParentsIdToFetchTitle, 100);
							for (List<String> subSetChildIds : subSetsChildIds) {
								String idsChildStr = String.join(",", subSetChildIds);

								String childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
								JSONObject _dataObjects = new JSONObject(childItemsStr);

								String _count = _dataObjects.optString("count");
								JSONArray _itemsArray = _dataObjects.getJSONArray("value");

								for (int i = 0; i < _itemsArray.length(); i++) {
									JSONObject itemObject = _itemsArray.getJSONObject(i);
									JSONObject tfsFields = itemObject.getJSONObject("fields");

									String tfsId = itemObject.optString("id");
									String title = (String) tfsFields.get("System.Title");
									String workItemType = (String) tfsFields.get("System.WorkItemType");

									String url = null;
									if (!itemObject.isNull("_links")) {
										JSONObject links = itemObject.getJSONObject("_links");
										JSONObject linkHTML = links.getJSONObject("html");
										url = linkHTML.getString("href");
									}

									ArrayList<Item> _childItems = itemByParentIdMap.get(tfsId);

									for (Item cItem : _childItems) {
										if (!PropertyValidator.isValid(cItem.getTfsFieldByKey())) {
											cItem.setTfsFieldByKey(new HashMap<>());
										}

										TFSProject tfsProject = tfsProjectsMap.get(cItem.getTfsProjectId());
										if (PropertyValidator.isValid(tfsProject)
												&& PropertyValidator.isValid(tfsProject.getIconByItemType())) {
											String itemTypeIconUrl = tfsProject.getIconByItemType()
													.get(workItemType);
											cItem.getTfsFieldByKey().put("tfsItemTypeIcon", itemTypeIconUrl);
										}

										cItem.getTfsFieldByKey().put("ParentTitle", title);
										cItem.getTfsFieldByKey().put("ParentURL", url);
									}

								}

							}
						} catch (Exception ex) {
							LOGGER.error("Exception while fetching parent :: " + StringUtils.getTraceString(ex));
						}
					}
				} catch (Exception e) {
					// This flag is set only when a batch's response cannot be parsed as a whole.
					// It then skips the entire save stage below, including batches that had
					// already succeeded. Failures of single items or of a child batch are only
					// logged and do not set it.
					isProcessFailed = true;
					LOGGER.error("Exception while main parent conversion :: " + StringUtils.getTraceString(e));

					LOGGER.error(StringUtils.getTraceString(e));
					HashMap<String, Object> exp = new HashMap<>();
					exp.put("kendisError", e);
					onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);

				}

			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				HashMap<String, Object> exp = new HashMap<>();
				exp.put("kendisError", e);
				onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
			}
		}

		// Update Dependencies to DB
		if (!isProcessFailed) {
			Collection<ItemJiraDependency> itemJiraDependenciesValues = jiraDependencyMapByTFSSourceTarget.values();
			if (PropertyValidator.isValid(itemJiraDependenciesValues)) {
				for (ItemJiraDependency jiraDependency : itemJiraDependenciesValues) {
					String targetId = null;
					// The target is resolved first from items fetched in this call, then from
					// existing children and parents, then from any board item with that TFS id. It
					// stays null when the target is not on the board.
					if (tfsIdByItemId.containsKey(jiraDependency.getTargetTFSItem().getTfsId()))
						targetId = tfsIdByItemId.get(jiraDependency.getTargetTFSItem().getTfsId());
					else if (existingChildItemMap.containsKey(jiraDependency.getTargetTFSItem().getTfsId()))
						targetId = existingChildItemMap.get(jiraDependency.getTargetTFSItem().getTfsId()).getId();
					else if (existingParentItemMap.containsKey(jiraDependency.getTargetTFSItem().getTfsId()))
						targetId = existingParentItemMap.get(jiraDependency.getTargetTFSItem().getTfsId()).getId();
					else if (existingItemMap.containsKey(jiraDependency.getTargetTFSItem().getTfsId()))
						targetId = existingItemMap.get(jiraDependency.getTargetTFSItem().getTfsId());

					jiraDependency.setTargetItemId(targetId);
					
					jiraDependency.setSessionBoardId(sessionBoardId);
				}

				if (!isReadOnly) {
					itemJiraDependencyRepository.save(itemJiraDependenciesValues);

					// Null entries are dropped so that the bulk delete gets only real
					// dependencies.
					tfsDependenciesToBeDeleted.removeIf(v -> !PropertyValidator.isValid(v));

					if (PropertyValidator.isValid(tfsDependenciesToBeDeleted))
						try {
							itemJiraDependencyRepository.delete(tfsDependenciesToBeDeleted);
						} catch (Exception ex) {
							LOGGER.error(StringUtils.getTraceString(ex));
						}
				}
			}

			for (String key : updatedExistingParentItemMap.keySet()) {
				if (!updatedExistingParentItemMap.get(key))
					itemsToBeDeleted.add(key);
			}

			if (!isReadOnly && PropertyValidator.isValid(itemsToBeDeleted)) {
				KendisUtils.putDeletedItems(removedItemsMap, itemRepository.deleteByIdIn(itemsToBeDeleted));
			}

			if (!isReadOnly) {
				autoOpenCloseItemLinks(session, autoCloseLinksOfItems, autoCloseLinksOfSubItems, autoOpenLinksOfItems,
						autoOpenLinksOfSubItems, autoCloseLinksOfItemIds, autoOpenLinksOfItemIds);

				if (removeEmptyParents) {
					// A parent team container is removed only when no child sits in it and no item
					// link touches it. Example: parent containers {A, B, C}, child containers {A}
					// and link containers {B} leave {C}, so C is removed from its parent. Parents
					// without a TFS id are left alone.
					Set<String> parentTCsWithOutChild = Sets.difference(remEP_parentTCMap.keySet(),
							remEP_childTCMap.keySet());
					Set<String> parentTCsWithOutDependencies = Sets.difference(parentTCsWithOutChild,
							remEP_itemLinksMap.keySet());

					for (String tcId : parentTCsWithOutDependencies) {
						if(PropertyValidator.isValid(remEP_parentTCMap.get(tcId).getTfsId())) {
							remEP_parentTCMap.get(tcId).getTeamContainers().remove(new TeamContainer(tcId));
						}
						
					}
				}

				// Parents are saved before children, and after empty-parent containers have been
				// removed.
				itemRepository.save(allParentItems);
				itemRepository.save(allChildItems);

				customRepositoryImpl.bulkLogs(sessionBoardId, allParentItems, allChildItems, removedItemsMap,
						UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			}

			if (metaMap != null) {
				JSONObject pushJson = new JSONObject();
				try {
					ObjectMapper mapper = new ObjectMapper();

					String parentStr = mapper.writeValueAsString(allParentItems);
					String childStr = mapper.writeValueAsString(allChildItems);
					String deletedStr = mapper.writeValueAsString(itemsToBeDeleted);

					pushJson.put("isTFS", true);

					JSONObject metaMapJSON = new JSONObject(metaMap);
					// A ResyncBoard event pushes only the flags and metaMap, without the item
					// payloads.
					if (!metaMapJSON.getString("event").equals("ResyncBoard")) {
						pushJson.put("parentItems", parentStr);
						pushJson.put("childItems", childStr);
						pushJson.put("deletedItems", deletedStr);
					}

					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException | JsonProcessingException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}

		if (isReadOnly) {

			try {
				HashMap<String, HashMap<String, Object>> data = new HashMap<>();

				String key = "Other Items";
				// Changes are reported under the filter id. They go under "Other Items" when there
				// is no filter or its id contains "AddExisting".
				if (PropertyValidator.isValid(filter) && !filter.getId().contains("AddExisting")) {
					key = filter.getId();
				}

				data.put(key, new HashMap<>());

				data.get(key).put("missingParent", missingItemMap.values());
				data.get(key).put("missingChild", missingChildMap.values());
				data.get(key).put("newParent", newItemMap.values());
				data.get(key).put("newChild", newChildMap.values());

				// TFS Project Changes
				if (PropertyValidator.isValid(newProjects)) {
					data.get(key).put("newProjects", newProjects);
				}

				pushProgressUpdates("ResyncLogging", syncId, gson.toJson(data), true);
				LOGGER.debug(" :: ResyncLogging  ");
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				HashMap<String, Object> exp = new HashMap<>();
				exp.put("kendisError", e);
				onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
			}

		}

		HashMap<String, Object> response = new HashMap<>();
		
		response.put("NewFeatures", newItemMap.values());

		return response;
	}

	/**
	 * Opens or resolves item links and Jira dependencies of the given items and sub-items,
	 * according to the session's dependency status settings.
	 */
	private void autoOpenCloseItemLinks(Session session, List<String> autoCloseLinksOfItems,
			List<String> autoCloseLinksOfSubItems, List<String> autoOpenLinksOfItems, List<String> autoOpenLinksOfSubItems,
			List<String> autoCloseLinksOfItemIds, List<String> autoOpenLinksOfItemIds) {
		String parentKey = session.getItemLinkStatusDependentOn();
		String childKey = session.getSubItemLinkStatusDependentOn();
		// Both keys are always present, so the later get calls never return null.
		Map<String, Set<String>> openOrResolveDependenciesMap = new HashMap<String, Set<String>>();
		Set<String> openStatusDependencies = new HashSet<String>();
		Set<String> resolveStatusDependencies = new HashSet<String>();
		openOrResolveDependenciesMap.put("Open", openStatusDependencies);
		openOrResolveDependenciesMap.put("Resolved", resolveStatusDependencies);
		Map<String, Status> linkStatusMap = new HashMap<String, Status>();
		// Nothing is read or written unless at least one of the four lists is valid. The two id
		// lists are used only by the item passes whose item list is valid.
		if (PropertyValidator.isValid(autoCloseLinksOfItems) || PropertyValidator.isValid(autoCloseLinksOfSubItems)
				|| PropertyValidator.isValid(autoOpenLinksOfItems) || PropertyValidator.isValid(autoOpenLinksOfSubItems)) {
			List<Status> statuses = statusRepository.findByWorkFlow(session.getDependencyWorkFlow());
			Status openStatus = null, closeStatus = null;
			// The first status of each category, in repository order, wins. If the workflow has no
			// such category, the status stays null and that null is written to the links and
			// dependencies.
			for (Status st : statuses) {
				if (openStatus == null && st.getCategory().equals("ToDo")) {
					openStatus = st;
					linkStatusMap.put("ToDo", openStatus);
				}
				if (closeStatus == null && st.getCategory().equals("Done")) {
					closeStatus = st;
					linkStatusMap.put("Done", closeStatus);
				}
			}
			// Changes from all four passes are collected here and saved together once at the end.
			ArrayList<ItemLink> linksToBeUpdated = new ArrayList<ItemLink>();
			ArrayList<ItemJiraDependency> itemJiraDependencyToBeUpdated = new ArrayList<ItemJiraDependency>();
			// Reassigned by each pass. Only the latest query result is in scope at a time.
			List<ItemLink> itemLinks = null;
			List<ItemJiraDependency> itemJiraDependencies = null;
			List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(true);
			if (PropertyValidator.isValid(autoCloseLinksOfItems)) {
				List<ItemJiraDependency> itemJiraDependenciesList = new ArrayList<ItemJiraDependency>();
				itemJiraDependencies = itemJiraDependencyRepository
						.findBySourceItemIdInOrTargetItemIdIn(autoCloseLinksOfItemIds, autoCloseLinksOfItemIds);
				itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(autoCloseLinksOfItems,
						autoCloseLinksOfItems);
				// SourceTarget keeps every dependency found. Source drops a dependency only when
				// its source item is set, is not in the id list, and it has no target item. Any
				// other value, Target included, applies the same rule with source and target
				// swapped.
				if (parentKey.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (parentKey.equals(Session.DependencyStatusOption.Source.toString())) {
					// Example: ids [A] and a dependency with source B and no target is dropped.
					// With source B and target C it is kept, and so is one with no source at all.
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoCloseLinksOfItemIds.contains(jD.getSourceItemId())
								&& !PropertyValidator.isValid(jD.getTargetItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				} else {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& !autoCloseLinksOfItemIds.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdate = false, ignoreIfWrongItem = true;
						// Under Source or Target, a link whose user story on that side is set is
						// skipped in this item pass. The sub-item passes select links by user
						// story id instead.
						if ((parentKey.equals(Session.DependencyStatusOption.Source.toString())
								&& PropertyValidator.isValid(itemLink.getSourceUserStoryId()))
								|| (parentKey.equals(Session.DependencyStatusOption.Target.toString())
										&& PropertyValidator.isValid(itemLink.getTargetUserStoryId()))) {
							continue;
						}
						String itemId = "";
						// The source feature is used when it is in the id list. Otherwise the
						// target feature is used, without checking that the target is in the list.
						if (autoCloseLinksOfItemIds.contains(itemLink.getSourceFeatureId())) {
							itemId = itemLink.getSourceFeatureId();
						} else {
							itemId = itemLink.getTargetFeatureId();
						}
						// A true result from this check skips the link.
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, itemId, kendisLinkTypes,
								parentKey, session);
						// A manually resolved link is protected only when the session flag for
						// items is on. Updating the link clears its manual flag, so later runs can
						// change it again.
						ignoreUpdate = session.getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved();
						if (!ignoreUpdate && !ignoreIfWrongItem) {
							String oldStatus = itemLink.getStatus();
							itemLink.setStatus("Resolved");
							// Only links that carry an ALM link id are collected for the status
							// update passed to the custom repository.
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
								Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
								resolveLinks.add(itemLink.getAlmLinkId());
							}
							itemLink.setWfStatus(closeStatus);
							itemLink.setResolvedOn(new Date());
							itemLink.setIsManuallyResolved(false);
							linksToBeUpdated.add(itemLink);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoCloseLinksOfItemIds.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, kendisLinkTypes,
								parentKey, session);
						if (!ignoreIfWrongItem) {
							jD.setWfStatus(closeStatus);
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
				}
			}
			// The open pass runs after the close pass and queries again, so a link reached by both
			// can be changed twice and listed twice. Its ALM id can then sit in both the Open and
			// Resolved sets.
			if (PropertyValidator.isValid(autoOpenLinksOfItems)) {
				List<ItemJiraDependency> itemJiraDependenciesList = new ArrayList<ItemJiraDependency>();
				itemJiraDependencies = itemJiraDependencyRepository
						.findBySourceItemIdInOrTargetItemIdIn(autoOpenLinksOfItemIds, autoOpenLinksOfItemIds);
				itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(autoOpenLinksOfItems,
						autoOpenLinksOfItems);
				if (parentKey.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (parentKey.equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoOpenLinksOfItemIds.contains(jD.getSourceItemId())
								&& !PropertyValidator.isValid(jD.getTargetItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				} else {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& !autoOpenLinksOfItemIds.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdate = false, ignoreIfWrongItem = true;
						if ((parentKey.equals(Session.DependencyStatusOption.Source.toString())
								&& PropertyValidator.isValid(itemLink.getSourceUserStoryId()))
								|| (parentKey.equals(Session.DependencyStatusOption.Target.toString())
										&& PropertyValidator.isValid(itemLink.getTargetUserStoryId()))) {
							continue;
						}
						String itemId = "";
						if (autoOpenLinksOfItemIds.contains(itemLink.getSourceFeatureId())) {
							itemId = itemLink.getSourceFeatureId();
						} else {
							itemId = itemLink.getTargetFeatureId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, itemId, kendisLinkTypes,
								parentKey, session);
						ignoreUpdate = session.getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved();
						if (!ignoreUpdate && !ignoreIfWrongItem) {
							String oldStatus = itemLink.getStatus();
							itemLink.setStatus("Open");
							itemLink.setWfStatus(openStatus);
							// Reopening clears the resolved date, so a later resolve sets a fresh
							// one.
							itemLink.setResolvedOn(null);
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
								Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
								openLinks.add(itemLink.getAlmLinkId());
							}
							itemLink.setIsManuallyResolved(false);
							linksToBeUpdated.add(itemLink);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfItemIds.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, kendisLinkTypes,
								parentKey, session);
						if (!ignoreIfWrongItem) {
							jD.setWfStatus(openStatus);
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
				}
			}
			// The sub-item passes use the sub-item id list both to find Jira dependencies and to
			// match links by user story id. They use the child option and the sub-item manual
			// flag.
			if (PropertyValidator.isValid(autoCloseLinksOfSubItems)) {
				List<ItemJiraDependency> itemJiraDependenciesList = new ArrayList<ItemJiraDependency>();
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoCloseLinksOfSubItems,
						autoCloseLinksOfSubItems);
				itemLinks = itemLinkRepository.findByTargetUserStoryIdInOrSourceUserStoryIdIn(autoCloseLinksOfSubItems,
						autoCloseLinksOfSubItems);
				if (childKey.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (childKey.equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoCloseLinksOfSubItems.contains(jD.getSourceItemId())
								&& !PropertyValidator.isValid(jD.getTargetItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				} else {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& !autoCloseLinksOfSubItems.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdate = false, ignoreIfWrongItem = true;
						String itemId = "";
						// The source user story is used when it is in the list. Otherwise the
						// target user story is used.
						if (autoCloseLinksOfSubItems.contains(itemLink.getSourceUserStoryId())) {
							itemId = itemLink.getSourceUserStoryId();
						} else {
							itemId = itemLink.getTargetUserStoryId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, itemId, kendisLinkTypes,
								childKey, session);
						// Manual resolution is judged by the sub-item flag here, not the item
						// flag.
						ignoreUpdate = session.getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved();
						if (!ignoreUpdate && !ignoreIfWrongItem) {
							itemLink.setStatus("Resolved");
							itemLink.setWfStatus(closeStatus);
							itemLink.setResolvedOn(new Date());
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
								Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
								resolveLinks.add(itemLink.getAlmLinkId());
							}
							itemLink.setIsManuallyResolved(false);
							linksToBeUpdated.add(itemLink);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoCloseLinksOfSubItems.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, kendisLinkTypes,
								childKey, session);
						if (!ignoreIfWrongItem) {
							jD.setWfStatus(closeStatus);
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
				}
			}
			if (PropertyValidator.isValid(autoOpenLinksOfSubItems)) {
				List<ItemJiraDependency> itemJiraDependenciesList = new ArrayList<ItemJiraDependency>();
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoOpenLinksOfSubItems,
						autoOpenLinksOfSubItems);
				itemLinks = itemLinkRepository.findByTargetUserStoryIdInOrSourceUserStoryIdIn(autoOpenLinksOfSubItems,
						autoOpenLinksOfSubItems);
				if (childKey.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (childKey.equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoOpenLinksOfSubItems.contains(jD.getSourceItemId())
								&& !PropertyValidator.isValid(jD.getTargetItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				} else {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getTargetItemId())
								&& !autoOpenLinksOfSubItems.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdate = false, ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfSubItems.contains(itemLink.getSourceUserStoryId())) {
							itemId = itemLink.getSourceUserStoryId();
						} else {
							itemId = itemLink.getTargetUserStoryId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, itemId, kendisLinkTypes,
								childKey, session);
						ignoreUpdate = session.getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved();
						if (!ignoreUpdate && !ignoreIfWrongItem) {
							itemLink.setStatus("Open");
							itemLink.setWfStatus(openStatus);
							itemLink.setResolvedOn(null);
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
								Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
								openLinks.add(itemLink.getAlmLinkId());
							}
							itemLink.setIsManuallyResolved(false);
							linksToBeUpdated.add(itemLink);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfSubItems.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}
						ignoreIfWrongItem = checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, kendisLinkTypes,
								childKey, session);
						if (!ignoreIfWrongItem) {
							jD.setWfStatus(openStatus);
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
				}
			}
			// Empty batches are not saved.
			if (PropertyValidator.isValid(linksToBeUpdated)) {
				itemLinkRepository.save(linksToBeUpdated);
			}
			if (PropertyValidator.isValid(itemJiraDependencyToBeUpdated)) {
				itemJiraDependencyRepository.save(itemJiraDependencyToBeUpdated);
			}
			// Runs whenever any input list was valid, even if both sets are empty and nothing was
			// saved.
			customRepositoryImpl.updateJiraDependencyStatusOnItemStatus(openOrResolveDependenciesMap, linkStatusMap,
					session.getActiveSessionBoard());
		}
	}

	private List<ItemJiraDependency> getItemTFSDependencies(JiraIssue jIssue, List<String> jiraLinkTypes) {

		List<ItemJiraDependency> itemTFSDependencies = new ArrayList<ItemJiraDependency>();

		return itemTFSDependencies;
	}

	/**
	 * A Date holds an instant with no zone, so reading the clock at the UTC offset gives the same
	 * value as the current time in any zone.
	 */
	public Date getCurrentUtcTime() {
		OffsetDateTime utc = OffsetDateTime.now(ZoneOffset.UTC);
		return Date.from(utc.toInstant());
	}

	/**
	 * Subtracts the default zone's offset at that instant. Example: in a zone at UTC+2, the offset
	 * is 7,200,000 ms, so the result is two hours earlier. A null date throws on getTime.
	 */
	public static Date dateToUTC(Date date) {
		return new Date(date.getTime() - Calendar.getInstance().getTimeZone().getOffset(date.getTime()));
	}

	/**
	 * Copies only mappings with a mapped field id that the fields object contains. A value already
	 * stored under the same key is replaced, and absent keys leave the item untouched.
	 */
	private void addMappedTfsFieldsToItem(Item item, JSONObject tfsFields, List<FieldMapping> mappings) {
		for (FieldMapping fm : mappings) {
			String fieldId = fm.getMappedToFieldId();
			if (fieldId != null) {
				if (tfsFields.keySet().contains(fieldId)) {
					item.getTfsFieldByKey().put(fieldId, tfsFields.get(fieldId));
				}
			}
		}
	}

	/**
	 * Maps one work item JSON onto an Item, creating one if none is passed. Returns "success",
	 * "project" and "item". When the project is found neither by id nor by name, it returns
	 * success false with the team project name and no item.
	 */
	public Map<String, Object> getKendisItemFromTFSItem(Session session, Item item, JSONObject itemObject, JSONObject tfsFields, Map<String, Object> extraFields, Map<String, TFSProject> tfsProjectsMap, Map<String, TFSProject> tfsProjectsMapByName) throws Exception{
		HashMap<String, Object> response = new HashMap<>();
		if(item == null){
			item = new Item();
			item.setId(ObjectId.get().toString());
			item.setSuspendActivity(true);
			item.setSuspendPush(true);
		}
		item.setLastSyncDate(getCurrentUtcTime());
		// Cleared on every sync so values absent from this revision do not linger from an earlier
		// one.
		item.setTfsFieldByKey(new HashMap<>());

		try {
			String rev = itemObject.optString("rev");
			String tfsId = itemObject.optString("id");
			String url = itemObject.getString("url");
			item.setAlmRevision(rev);
			String areaPath = (String) tfsFields .get("System.AreaPath");
			String teamProject = (String) tfsFields .get("System.TeamProject");
			String iterationPath = (String) tfsFields.get("System.IterationPath");
			String title = (String) tfsFields.get("System.Title");
			String state = (String) tfsFields.get("System.State");
			String workItemType = (String) tfsFields.get("System.WorkItemType");

			if(!tfsFields.isNull("System.AssignedTo")){
				Object assignedTo = tfsFields.get("System.AssignedTo");
				Map<String, String> userMap = itemTfsSyncService.getTfsUserMap(assignedTo);
				item.getTfsFieldByKey().put("AssignedTo", userMap);
			}

			if(!tfsFields.isNull("System.CreatedBy")){
				Object assignedTo = tfsFields.get("System.CreatedBy");
				Map<String, String> userMap = itemTfsSyncService.getTfsUserMap(assignedTo);
				item.getTfsFieldByKey().put("CreatedBy", userMap);
			}

			if(!tfsFields.isNull("System.CreatedDate")){
				String createdDate = tfsFields.getString("System.CreatedDate");
				item.getTfsFieldByKey().put("CreatedDate", createdDate);
			}

			if(!tfsFields.isNull("System.ChangedDate")){
				String changedDate = tfsFields.getString("System.ChangedDate");
				item.getTfsFieldByKey().put("ChangedDate", changedDate);
			}

			if(!tfsFields.isNull("System.IterationId")){
			}

			if(!itemObject.isNull("_links")){
				JSONObject links = itemObject.getJSONObject("_links");
				JSONObject linkHTML = links.getJSONObject("html");
				item.setTfsURL(linkHTML.getString("href"));
			}


			// Example: a URL with nine slash-separated parts (scheme, empty, host, organisation,
			// project, "_apis", "wit", "workItems", id) has the project id at index 4. A URL
			// without the organisation part has eight parts, so the id is at index 3.
			String[] urlComponents = url.split("/");
			String projectId = null;


			if((urlComponents.length >= 9)){
				projectId = urlComponents[4];
			}else{
				projectId = urlComponents[3];
			}

			// Errors in project and field mapping are logged here and not rethrown, so status and
			// the core fields below are still set. The early failure return is the only exit from
			// this block.
			try {
				TFSProject tfsProject = null;
				if(tfsProjectsMap.containsKey(projectId)){
					tfsProject = tfsProjectsMap.get(projectId);
					response.put("project", tfsProject);
				}else{
					tfsProject = tfsProjectsMapByName.get(teamProject);

					if(!PropertyValidator.isValid(tfsProject)){
						response.put("success", Boolean.FALSE);
						response.put("project", teamProject);
						return response;
					}
					// Replaces the id taken from the URL with the project's own id, so the status
					// key below is built from a known project.
					projectId = tfsProject.getTfsId();
				}

				if(PropertyValidator.isValid(tfsProject)){
					if(PropertyValidator.isValid(tfsProject.getIconByItemType())){
						String itemTypeIconUrl = tfsProject.getIconByItemType().get(workItemType);
						item.setTfsItemTypeIcon(itemTypeIconUrl);
					}
					else{
						item.setTfsItemTypeIcon(null);
					}
				}

				response.put("project", tfsProject);

				if(PropertyValidator.isValid(tfsProject)){

					if(Item.FEATURE.equals((String) extraFields.get("type"))){
						//for feature

						if(PropertyValidator.isValid(tfsProject.getItemEstimationField())
								&& !tfsFields.isNull(tfsProject.getItemEstimationField())){

							LOGGER.debug("==================================");
							LOGGER.debug("FEATURE_POINT_CHECK");
							LOGGER.debug("Item ID : " + item.getTfsId());
							LOGGER.debug("Field ID : " + tfsProject.getItemEstimationField());
							LOGGER.debug("Field Value : " + String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
							LOGGER.debug("==================================");

							// Going through String.valueOf accepts both numeric and string JSON
							// values. A non-numeric value throws NumberFormatException, which
							// lands in the generic catch and skips the remaining field mapping.
							Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
							if(PropertyValidator.isValid(storyPoint)){
								storyPoint = StringUtils.round(storyPoint, 2);
							}
							item.setStoryPoints(storyPoint);
						}


						if(PropertyValidator.isValid(tfsProject.getItemDueDateField())
								&& !tfsFields.isNull(tfsProject.getItemDueDateField())){
							String dueDateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
							item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getItemStartDateField())
								&& !tfsFields.isNull(tfsProject.getItemStartDateField())){
							String dateStr = (String) tfsFields.get(tfsProject.getItemStartDateField());
							item.setStartDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getItemEndDateField())
								&& !tfsFields.isNull(tfsProject.getItemEndDateField())){
							String dateStr = (String) tfsFields.get(tfsProject.getItemEndDateField());
							item.setEndDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getWsjfAlmField())
								&& !tfsFields.isNull(tfsProject.getWsjfAlmField())){
							
							// Only a JSON integer gets past this cast. A decimal or string value
							// throws ClassCastException, which skips the remaining field mapping.
							int tempAlmScore = (int)tfsFields.get(tfsProject.getWsjfAlmField());
							item.setAlmScoreField(Double.valueOf(tempAlmScore));
						
						}

					}else if(Item.USER_STORY.equals((String) extraFields.get("type"))){
						//for US

						if(PropertyValidator.isValid(tfsProject.getSubItemEstimationField())
								&& !tfsFields.isNull(tfsProject.getSubItemEstimationField())){

							LOGGER.debug("==================================");
							LOGGER.debug("STORY_POINT_CHECK");
							LOGGER.debug("Item ID : " + item.getTfsId());
							LOGGER.debug("Field ID : " + tfsProject.getSubItemEstimationField());
							LOGGER.debug("Field Value : " + String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
							LOGGER.debug("==================================");

							Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
							if(PropertyValidator.isValid(storyPoint)){
								storyPoint = StringUtils.round(storyPoint, 2);
							}
							item.setStoryPoints(storyPoint);
						}

						if(PropertyValidator.isValid(tfsProject.getSubItemDueDateField())
								&& !tfsFields.isNull(tfsProject.getSubItemDueDateField())){
							String dueDateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
							item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getSubItemStartDateField())
								&& !tfsFields.isNull(tfsProject.getSubItemStartDateField())){
							String dateStr = (String) tfsFields.get(tfsProject.getSubItemStartDateField());
							item.setStartDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
						}

						if(PropertyValidator.isValid(tfsProject.getSubItemEndDateField())
								&& !tfsFields.isNull(tfsProject.getSubItemEndDateField())){
							String dateStr = (String) tfsFields.get(tfsProject.getSubItemEndDateField());
							item.setEndDate(PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
						}
					}

					if(PropertyValidator.isValid(tfsProject.getSelectedFields())){
						// Existing entries are matched by referenceName and updated in place.
						// Unmatched ones are appended. A key absent from the JSON leaves the
						// previous value.
						for(HashMap<String, String> field : tfsProject.getSelectedFields()){
							String key = field.get("referenceName");
							String type = field.get("type");
							ItemJiraFieldMap fieldMap = null;
							boolean newField = false;
							if(PropertyValidator.isValid(item.getTfsFieldMap())){
								fieldMap = item.getTfsFieldMap().stream().filter(fm -> fm.getKey().equals(key)).findAny().orElse(null);
							}
							if(fieldMap == null){
								fieldMap = new ItemJiraFieldMap();
								newField = true;
							}

							fieldMap.setKey(key);
							fieldMap.setName(field.get("name"));
							fieldMap.setType(field.get("type"));
							if(tfsFields.has(key)){
								Object value = tfsFields.get(key);


								// Scalar types are stored as their string form. For other types
								// only string values are stored, so object-valued fields keep
								// their previous value.
								if(type.equals("integer")
										|| type.equals("double")
										|| type.equals("boolean")
										|| type.equals("dateTime")){
									String _value = String.valueOf(value);
									fieldMap.setValue(_value);
								}else{
									if(value instanceof String){
										fieldMap.setValue((String) value);
									}
								}
							}

							if(newField){
								if(item.getTfsFieldMap() == null){
									item.setTfsFieldMap(new ArrayList<>());
								}
								item.getTfsFieldMap().add(fieldMap);
							}
						}
					}
				}
			}catch(ClassCastException castException){
				LOGGER.error(StringUtils.getTraceString(castException));
			}catch(Exception exception){
				LOGGER.error(StringUtils.getTraceString(exception));
			}

			// No separator between parts, e.g. "p1" + "Bug" + "Active" gives "p1BugActive". It
			// must match the way statusMap keys are built. If the key is missing, the status is
			// set to null.
			String statusKey = projectId + workItemType + state;
			if(PropertyValidator.isValid(extraFields.get("statusMap"))){
				@SuppressWarnings("unchecked")
				HashMap<String, Status> statusMap = (HashMap<String, Status>)extraFields.get("statusMap");
				item.setStatus(statusMap.get(statusKey));
			}

			// Reached even when the mapping above failed. A JSONException on rev, id or url skips
			// these setters, yet the method still returns success true.
			item.setTfsId(tfsId);
			item.setTitle(title);
			item.setTfsItemType(workItemType);
			item.setTfsProject(teamProject);  
			item.setTfsProjectId(projectId);
			item.setTfsApiURL(url);

			item.setTfsAreaPath(areaPath);
			item.setTfsIterationPath(iterationPath);

		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		// Runs after tfsFieldByKey has been filled, because the scorecard update reads the mapped
		// fields from it.
		if(session != null && session.getScoreCard() != null && session.getScoreCard().getMappings() != null
				&& itemObject.keySet().contains("fields")){
			scoreCardService.putScoreCardFieldsInItemFromJson(session.getScoreCard().getMappings(), item, (JSONObject)itemObject.get("fields"));

			scoreCardService.updateScorecardFieldsAccordingToMappedFields(session, item, item.getTfsFieldByKey());
		}



		response.put("success", Boolean.TRUE);
		response.put("item", item);
		return response;
	}

	/**
	 * Fetches the child with relations expanded and removes the first relation whose URL ends in
	 * parentItemId. The index sent refers to the relation order in that fetch. With no matching
	 * relation, nothing is sent.
	 */
	@Override
	public void removeRelationInTFS(String childItemId, String parentItemId, AlmAccount almAccount) throws Exception{
		String resultStr = tfsUtils.getItem(childItemId, "$expand=relations", almAccount);
		if(PropertyValidator.isValid(resultStr)){

			try {
				JSONObject itemObject = new JSONObject(resultStr);
				JSONArray relationsArray = itemObject.getJSONArray("relations");
				Integer relationIndexToBeRemoved = null;
				for(int i = 0; i < relationsArray.length(); i++){
					JSONObject relationObject = relationsArray.getJSONObject(i);
					relationObject.getString("rel");
					String relURL = relationObject.getString("url");
					String itemTFSId = relURL.substring(relURL.lastIndexOf("/") + 1);
					if(itemTFSId.equals(parentItemId)){
						relationIndexToBeRemoved = i;
						break;
					}
				}

				if(PropertyValidator.isValid(relationIndexToBeRemoved)){
					HashMap<String, Object> fields = new HashMap<>();
					fields.put("removeRelation", relationIndexToBeRemoved);
					tfsUtils.updateItemInTFS(childItemId, fields, almAccount);
				}
			} catch (JSONException ex) {
				LOGGER.error(StringUtils.getTraceString(ex));
			}
		}

	}

	/**
	 * On a 200 or 201 response, records the link as two dependencies, one per direction, saves
	 * both items and pushes both to clients. Both items need at least one session board, and the
	 * first board is used. Always returns null.
	 */
	@Override
	public Item addRelationLinkInTFS(Item actionItem,
			AlmAccount almAccount, HashMap<String, Object> fields,
			Item targetItem, ItemLink itemLink) {
		try{
			TFSResponse response = tfsUtils.updateItemInTFS(actionItem.getTfsId(), fields, almAccount);
			// Any other status code leaves the items and the link unchanged.
			if(response.getStatusCode() == 200 || response.getStatusCode() == 201){
				ItemJiraDependency tfsDependency = new ItemJiraDependency();
				tfsDependency.setIsTFS(true);
				tfsDependency.setSourceItemId(actionItem.getId());
				tfsDependency.setTargetItemId(targetItem.getId());

				String sourceItemStatus = null, targetItemStatus = null;
				if(PropertyValidator.isValid(actionItem.getStatus())){
					sourceItemStatus = actionItem.getStatus().getTitle();
				}
				if(PropertyValidator.isValid(targetItem.getStatus())){
					targetItemStatus = targetItem.getStatus().getTitle();
				}

				TFSIssue tfsSourceIssue = new TFSIssue(actionItem.getTfsId(), actionItem.getTitle(), sourceItemStatus, actionItem.getTfsURL(), actionItem.getTfsApiURL());
				TFSIssue tfsTargetIssue = new TFSIssue(targetItem.getTfsId(), targetItem.getTitle(), targetItemStatus,  targetItem.getTfsURL(), targetItem.getTfsApiURL());

				tfsDependency.setSourceTFSItem(tfsSourceIssue);
				tfsDependency.setTargetTFSItem(tfsTargetIssue);
				tfsDependency.setTfsLinkType(itemLink.getType());
				// The forward and reverse dependencies share this id, e.g. "101-205" for source
				// 101 and target 205.
				tfsDependency.setJiraDependencyId(actionItem.getTfsId() + "-" + targetItem.getTfsId());
				tfsDependency.setSessionBoardId(actionItem.getSessionBoards().get(0).getId());

				tfsDependency = itemJiraDependencyRepository.save(tfsDependency);
				if(!PropertyValidator.isValid(actionItem.getJiraDependencies())){
					actionItem.setJiraDependencies(new ArrayList<>());
				}
				actionItem.getJiraDependencies().add(tfsDependency);
				Item updateItem = itemRepository.save(actionItem);

				itemLink.setSyncTfs(true);
				itemLink.setAlmLinkId(actionItem.getTfsId() + "-" + targetItem.getTfsId());
				customRepository.updateItemLinkOnAlmLinking(itemLink, "TFS");

				ItemJiraDependency reverseDependency = new ItemJiraDependency();
				reverseDependency.setIsTFS(true);
				reverseDependency.setSourceItemId(targetItem.getId());
				reverseDependency.setTargetItemId(actionItem.getId());
				reverseDependency.setSourceTFSItem(tfsTargetIssue);
				reverseDependency.setTargetTFSItem(tfsSourceIssue);
				reverseDependency.setJiraDependencyId(actionItem.getTfsId() + "-" + targetItem.getTfsId());
				reverseDependency.setSessionBoardId(actionItem.getSessionBoards().get(0).getId());

				String linkType = itemLink.getType();
				// Example: "X-Forward" becomes "X-Reverse" on the reverse record, and the opposite
				// for "X-Reverse". A type without exactly one hyphen is copied as it is.
				String[] parts = linkType.split("-");

				if(PropertyValidator.isValid(parts) && parts.length == 2){
					String _linkType = parts[0] + "-";
					if(parts[1].equals("Forward")){
						_linkType += "Reverse";
					}else if(parts[1].equals("Reverse")){
						_linkType += "Forward";
					}
					reverseDependency.setTfsLinkType(_linkType);
				}else{
					reverseDependency.setTfsLinkType(linkType);
				}
				reverseDependency = itemJiraDependencyRepository.save(reverseDependency);

				if(!PropertyValidator.isValid(targetItem.getJiraDependencies())){
					targetItem.setJiraDependencies(new ArrayList<>());
				}
				targetItem.getJiraDependencies().add(reverseDependency);
				Item updateTargetItem = itemRepository.save(targetItem);

				JSONObject pushJson = new JSONObject();
				try {
					pushJson.put("isTFS", true);
					Gson gsonExclusive = new GsonBuilder()
							.addSerializationExclusionStrategy(new PushInclusionStrategy())
							.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
					String itemStr = gsonExclusive.toJson(updateItem);
					pushJson.put("data", itemStr);
					// Hand-built JSON string. Ids containing quotes would break it.
					pushJson.put("metaMap", "{\"event\":\"TFSDependency\", \"boardId\":\""+updateItem.getSessionBoards().get(0).getId()+"\",\"itemLinkId\":\""+itemLink.getId()+"\",\"jiraId\":\""+itemLink.getAlmLinkId()+"\"}");
					PushSender.sendMsg(pushJson.toString());

					//push for target item
					itemStr = gsonExclusive.toJson(updateTargetItem);
					// Reuses pushJson, overwriting data and metaMap. The target push therefore
					// carries no itemLinkId or jiraId.
					pushJson.put("data", itemStr);
					pushJson.put("metaMap", "{\"event\":\"TFSDependency\", \"boardId\":\""+updateTargetItem.getSessionBoards().get(0).getId()+"\"}");
					PushSender.sendMsg(pushJson.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}


			}
		}catch(BradevanJiraException vje){
			// Reloads the stored item so that only the error flag, the message and the caller's
			// metaMap are written over it. The fields sent to the ALM are not persisted.
			Item freshItem = itemRepository.findById(actionItem.getId());
			freshItem.setMetaMap(actionItem.getMetaMap());
			LOGGER.warn("Failed to save TFS issue.");
			Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
			//push failure msg for failed item
			freshItem.setErrorInAlmSync(true);
			freshItem.setAlmErrorMessage(vje.getMessage());
			itemRepository.save(freshItem);

			// Requires an authenticated SecureUser in the security context. Without one, this
			// throws out of the catch block.
			SecureUser secureUser = ((SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
			final User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			LOGGER.error("Updating TFS item :: FAILED.. error message saved in item.", vje);
			almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(freshItem, freshItem.getSessionBoards().get(0).getId(), loggedInUser, vje, false));
			PushSender.sendMsg(AlmErrorUtils.buildAlmPushJsonForTFS(freshItem, freshItem.getSessionBoards().get(0).getId(),"AlmError", null, null, null, null, null, gsonExclusive, vje.getMessage()));
		}

		return null;
	}

    /**
     * This builds the TFS field map from the item, creates the work item and records the id,
     * revision and URL. It returns null on every path.
     */
    @Override
    public Item createItemInTFS(Item actionItem, AlmAccount almAccount, boolean existingItem) {
        // The item needs at least one session board. The first board's session supplies the
        // project lookup and the team field settings.
        Session session = actionItem.getSessionBoards().get(0).getSession();
        String tfsProjectId = actionItem.getTfsProjectId();
        // This may be null. Every use of its configured field names is guarded, so without a
        // matching project only the fixed keys are sent.
        TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(session.getId(), tfsProjectId);
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("title", actionItem.getTitle());
        if (PropertyValidator.isValid(actionItem.getStatus()))
            fields.put("state", actionItem.getStatus().getTitle());

        if (PropertyValidator.isValid(actionItem.getDueDate())) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Dates go out in UTC at minute precision. For example, 14:30:45 at UTC+2 becomes
            // "...T12:30Z", and the seconds are dropped.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            String targetDate = df.format(actionItem.getDueDate());
            if (PropertyValidator.isValid(tfsProject)) {
                // Only FEATURE and USER_STORY items send a due date, each through its own
                // configured field name.
                if (actionItem.getType().equals(Item.FEATURE) && PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
                    fields.put(tfsProject.getItemDueDateField(), targetDate);
                } else if (actionItem.getType().equals(Item.USER_STORY) && PropertyValidator.isValid(tfsProject.getSubItemDueDateField())) {
                    fields.put(tfsProject.getSubItemDueDateField(), targetDate);
                }
            }
        }

        if (PropertyValidator.isValid(actionItem.getStartDate())) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            String startDate = df.format(actionItem.getStartDate());
            // Start and end dates are sent only for features that have the matching configured
            // field.
            if (PropertyValidator.isValid(tfsProject) && actionItem.getType().equals(Item.FEATURE) && PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
                fields.put(tfsProject.getItemStartDateField(), startDate);
            }
        }

        if (PropertyValidator.isValid(actionItem.getEndDate())) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            String endDate = df.format(actionItem.getEndDate());
            if (PropertyValidator.isValid(tfsProject) && actionItem.getType().equals(Item.FEATURE) && PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
                fields.put(tfsProject.getItemEndDateField(), endDate);
            }
        }
        if (PropertyValidator.isValid(actionItem.getTfsItemType()))
            fields.put("itemType", actionItem.getTfsItemType());
        if (PropertyValidator.isValid(actionItem.getStoryPoints()) && PropertyValidator.isValid(tfsProject)) {
            if (actionItem.getType().equals(Item.FEATURE) && PropertyValidator.isValid(tfsProject.getItemEstimationField())) {
                fields.put(tfsProject.getItemEstimationField(), actionItem.getStoryPoints());
            } else if (actionItem.getType().equals(Item.USER_STORY) && PropertyValidator.isValid(tfsProject.getSubItemEstimationField())) {
                fields.put(tfsProject.getSubItemEstimationField(), actionItem.getStoryPoints());
            }
        }

        String project = actionItem.getTfsProject();
        // A user story with an unset or empty area or iteration path falls back to the project
        // name.
        if (actionItem.getType().equals(Item.USER_STORY)) {

            if (PropertyValidator.isValid(actionItem.getTfsAreaPath()) && actionItem.getTfsAreaPath().length() > 0) {
                String tfsAreaPath = actionItem.getTfsAreaPath();
                // With the session team field enabled, the path is sent under the session's team
                // field reference instead of "areaPath".
                if (session.getTeamFieldEnable()) {
                    fields.put(session.getTeamFieldTeamRefrence(), tfsAreaPath);
                } else {
                    fields.put("areaPath", tfsAreaPath);
                }
            } else {
                fields.put("areaPath", project);
            }

            if (PropertyValidator.isValid(actionItem.getTfsIterationPath()) && actionItem.getTfsIterationPath().length() > 0) {
                fields.put("iterationPath", actionItem.getTfsIterationPath());
            } else {
                fields.put("iterationPath", project);
            }
            // Only the first link type is used. A parent link is added only once the parent
            // already has a TFS id. The item must have a parent here, because only JSONException
            // is caught.
            if (PropertyValidator.isValid(actionItem.getTfsLinkTypes())) {
                String tfsLinkType = actionItem.getTfsLinkTypes().get(0);
                JSONObject relationObject = new JSONObject();
                try {
                    Item parentItem = itemRepository.findOne(actionItem.getParent().getId());
                    if(PropertyValidator.isValid(parentItem.getTfsId())) {
                        relationObject.put("rel", tfsLinkType);
                        relationObject.put("url", parentItem.getTfsURL());
                        fields.put("relation", relationObject);
                    }
                } catch (JSONException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
        } else {

            // Each child that already has a TFS id gets one "/relations/-" entry, which appends to
            // the end of the relation list. Children without an id are skipped, and an empty array
            // is still sent when none qualify.
            if (PropertyValidator.isValid(actionItem.getTfsLinkTypes())) {
                String tfsLinkType = actionItem.getTfsLinkTypes().get(0);
                List<Item> children = itemRepository.findByParent(actionItem);
                if (PropertyValidator.isValid(children)) {
                    JSONArray relations = new JSONArray();
                    for (Item child : children) {
                        if (PropertyValidator.isValid(child.getTfsId())) {
                            JSONObject relationObject = new JSONObject();
                            JSONObject valueObject = new JSONObject();
                            valueObject.put("rel", tfsLinkType);
                            valueObject.put("url", child.getTfsURL());
                            relationObject.put("path", "/relations/-");
                            relationObject.put("value", valueObject);
                            relations.put(relationObject);
                        }
                    }
                    fields.put("relations", relations);
                }
            }

            if (PropertyValidator.isValid(actionItem.getTfsAreaPath())) {
                if (session.getTeamFieldEnable()) {
                    fields.put("areaPath", actionItem.getTfsAreaPath());
                } else {
                    fields.put("areaPath", actionItem.getTfsAreaPath());
                }
            } else {
                // With the team field enabled and no area path, no areaPath key is sent. The
                // project name is still stored on actionItem, and is copied to the saved item only
                // when the metaMap is valid and the stored item has no area path.
                if (!session.getTeamFieldEnable()) {
                    fields.put("areaPath", project);
                }
                actionItem.setTfsAreaPath(project);
            }

            if (PropertyValidator.isValid(actionItem.getTfsIterationPath())) {
                fields.put("iterationPath", actionItem.getTfsIterationPath());
            } else {
                fields.put("iterationPath", project);
            }
        }
        // The sprint mapping of the first team container overrides the iteration path chosen
        // above, but only when the item is created for the first time.
        if (PropertyValidator.isValid(actionItem.getTeamContainers()) && !existingItem) {
            TeamContainer tc = actionItem.getTeamContainers().get(0);
            ItemSyncMapper itemSyncMapper = itemSyncMapperRepository.findByTeamAndContainer(tc.getTeam(),
                    tc.getContainer());
            if (PropertyValidator.isValid(itemSyncMapper) && PropertyValidator.isValid(itemSyncMapper.getTfsSprint())) {
                if (PropertyValidator.isValid(itemSyncMapper.getTfsSprint().getIterationPath())) {
                    fields.put("iterationPath", itemSyncMapper.getTfsSprint().getIterationPath());
                }
            }
        }

        if (PropertyValidator.isValid(actionItem.getTfsFieldMap())) {

            // Custom fields are applied last, so they overwrite any earlier key of the same name,
            // including title, state or the paths. Empty integer and double values are skipped,
            // while a non-numeric one throws NumberFormatException, which is not caught here.
            for (ItemJiraFieldMap tfsField : actionItem.getTfsFieldMap()) {
                if (tfsField.getType().equals("1boolean")) {
                    fields.put(tfsField.getKey(), Boolean.parseBoolean(tfsField.getValue()));
                } else if (tfsField.getType().equals("integer")) {
                    if (PropertyValidator.isValid(tfsField.getValue())) {
                        fields.put(tfsField.getKey(), Integer.parseInt(tfsField.getValue()));
                    }
                } else if (tfsField.getType().equals("double")) {
                    if (PropertyValidator.isValid(tfsField.getValue())) {
                        fields.put(tfsField.getKey(), Double.parseDouble(tfsField.getValue()));
                    }
                } else {
                    fields.put(tfsField.getKey(), tfsField.getValue());
                }
            }
        }

        try {

            final TFSResponse response = tfsUtils.createItemInTFS(actionItem.getTfsProjectId(), fields, almAccount);
            // The result is written to a freshly loaded copy, so only the fields set below come
            // from actionItem.
            Item freshItem = itemRepository.findById(actionItem.getId());
            try {
                JSONObject tfsItem = new JSONObject(response.getContent());
                String tfsId = tfsItem.optString("id");
                // throws when the response carries no url
                tfsItem.getString("url");
                String rev = tfsItem.optString("rev");
                // The HTML link is optional. The stored URL is replaced only when "_links" is
                // present.
                if (!tfsItem.isNull("_links")) {
                    JSONObject links = tfsItem.getJSONObject("_links");
                    JSONObject linkHTML = links.getJSONObject("html");
                    freshItem.setTfsURL(linkHTML.getString("href"));
                }
                freshItem.setErrorInAlmSync(false);
                freshItem.setAlmErrorMessage(null);
                freshItem.setTfsId(tfsId);
                freshItem.setAlmRevision(rev);
                if (PropertyValidator.isValid(actionItem.getMetaMap())) {
                    JSONObject metaObj = new JSONObject(actionItem.getMetaMap());
                    // The stored meta map is tagged as an Update event pushed by Self.
                    metaObj.put("event", "Update");
                    metaObj.put("push", "Self");
                    freshItem.setMetaMap(metaObj.toString());
                    if (PropertyValidator.isValid(actionItem.getTfsAreaPath()) && !PropertyValidator.isValid(freshItem.getTfsAreaPath())) {
                        freshItem.setTfsAreaPath(actionItem.getTfsAreaPath());
                    }
                }
                freshItem = itemRepository.save(freshItem);
                // A successful create clears any sync errors recorded earlier for this item.
                almErrorRepository.deleteByItemId(freshItem.getId());

                final Item itemForSprintReport = freshItem;
                // The audit entry is written on a separate thread that reloads the item. Only
                // items with a parent get one, and its outcome never affects this method.
                new Thread(() -> {
                    Item freshItem1 = itemRepository.findById(itemForSprintReport.getId());
                    if (PropertyValidator.isValid(freshItem1) && PropertyValidator.isValid(freshItem1.getParent())) {
                        customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(freshItem1);
                    }
                }).start();

            } catch (JSONException e) {
                LOGGER.error(StringUtils.getTraceString(e));

            }
        } catch (BradevanJiraException vje) {
            // On failure, the item keeps actionItem's meta map, is flagged with the error message,
            // gets an AlmError record, and an "AlmError" push is sent.
            Item freshItem = itemRepository.findById(actionItem.getId());
            freshItem.setMetaMap(actionItem.getMetaMap());
            LOGGER.warn("Failed to save TFS issue.");
            // The push payload is serialized through PushInclusionStrategy in both directions.
            Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
                    .addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
            freshItem.setErrorInAlmSync(true);
            freshItem.setAlmErrorMessage(vje.getMessage());
            itemRepository.save(freshItem);
            // This needs an authenticated SecureUser principal whose context map holds "user";
            // otherwise the cast or lookup fails.
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

            LOGGER.error("Creating TFS item :: FAILED.. error message saved in item.", vje);

            almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(freshItem,
                    freshItem.getSessionBoards().get(0).getId(), loggedInUser, vje, false));

            PushSender.sendMsg(
                    AlmErrorUtils.buildAlmPushJsonForTFS(freshItem, freshItem.getSessionBoards().get(0).getId(),
                            "AlmError", null, null, null, null, null, gsonExclusive, vje.getMessage()));
        }
        return null;

    }

	@SuppressWarnings("unchecked")
	@Override
	public BacklogItem saveBacklogItemInTFS(BacklogItem item, Map<String, Object> itemMap, Map<String, Object> parentMap, Map<String, Object> params) {
		AlmAccount almAccount = (AlmAccount) params.get("almAccount");
		// Must be present: it is unboxed when choosing create or update, so a missing "update"
		// throws there.
		Boolean update = (Boolean) params.get("update");
		String releaseTrainId = (String) params.get("releaseTrainId");
		WorkSpace releaseTrain = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
		final BacklogHierarchy backlogHierarchy = backlogHierarchyRepository.findOne(releaseTrain.getLinkedAlmHierarchy());
		
		String requestId = null;
		if (params.containsKey("requestId")) {
			requestId = (String) params.get("requestId");
		}

		TFSProject tfsProject = tfsProjectRepository.findByAlmIdAndTfsId(almAccount.getId(), (String) item.getFields().get("tfsProjectId"));

		
		if (isValid(tfsProject)) {

			HashMap<String, Object> fields = new HashMap<>();
			fields.put("title", item.getTitle());
			if (isValid(item.getStatus())) {
				Status status = statusRepository.findOne(item.getStatus().getId());
				fields.put("state", status.getTitle());
			}	
			
			String areaPath = null;
			if (item.getFields().containsKey("tfsAreaPath")) {
				areaPath = (String) item.getFields().get("tfsAreaPath");
			}
			if (areaPath != null) {
				fields.put("areaPath", areaPath);
			} else {
				fields.put("areaPath", tfsProject.getName());
			}

			String iterationPath = null;
			if (item.getFields().containsKey("tfsIterationPath")) {
				iterationPath = (String) item.getFields().get("tfsIterationPath");
			}
			if (iterationPath != null) {
				fields.put("iterationPath", iterationPath);
			} else {
				fields.put("iterationPath", tfsProject.getName());
			}

			if (params.containsKey("sendToAlm")) {
				Boolean sendToAlm = (Boolean) params.get("sendToAlm");

				if (sendToAlm) {
					if (isValid(item.getDescription())) {
						fields.put("System.Description", item.getDescription());
					}
				}
			}

			if (item.getFields().containsKey("StartDate")) {
				Date startDate = (Date) item.getFields().get("StartDate");
				if (isValid(tfsProject.getItemStartDateField())) {
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					String _date = df.format(startDate);
					fields.put(tfsProject.getItemStartDateField(), _date);
				}
			}

			if (item.getFields().containsKey("EndDate")) {
				Date endDate = (Date) item.getFields().get("EndDate");
				if (isValid(tfsProject.getItemEndDateField())) {
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					String _date = df.format(endDate);
					fields.put(tfsProject.getItemEndDateField(), _date);
				}
			}
			
			//Send story points to the project's estimation field, if one is configured.
			if (((item.getStoryPoints() != null))) {
				if (isValid(tfsProject.getItemEstimationField())) {
					fields.put(tfsProject.getItemEstimationField(), item.getStoryPoints());
				}
			}

			// Applied after the built-in fields, so a custom key equal to "title", "state",
			// "areaPath" and so on overrides the value set above.
			if (itemMap.containsKey("tfsFields")) {
				List<Map> tfsFields = (List) itemMap.get("tfsFields");
				if (isValid(tfsFields)) {
					for (Map field : tfsFields) {
						String key = (String) field.get("key");
						Object value = field.get("value");

						fields.put(key, value);
					}
				}
			}

			if (isValid(parentMap)) {
				String parentUrl = (String) parentMap.get("url");
				Integer level = (Integer) parentMap.get("backlogLevel");
				final Integer _level = level;
				
				// "backlogLevel" must be set whenever parentMap is valid; unboxing a null level
				// throws here.
				HierarchyLevel hierarchyLevel =  backlogHierarchy.getHierarchyLevels().stream().filter(e -> e.getLevel() == _level.intValue()).findAny().orElse(null);
				
				if (isValid(hierarchyLevel)) {
					AlmHierarchyLevelMapping almMapping = hierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(e -> e.getAlmAccountId().equals(almAccount.getId())).findAny().orElse(null);
					
					if (isValid(almMapping)) {
						if (isValid(almMapping.getTfsItemLinkTypes())) {
							// Only the first configured link type is used. Its name is flipped,
							// e.g. "X.Forward" becomes "X.Reverse". A name with neither word
							// leaves relation null, and org.json's put drops a null value, so
							// "rel" is then absent.
							TFSItemLinkType itemLinkType = almMapping.getTfsItemLinkTypes().get(0);
							
							String relation = null;
							if (itemLinkType.getReferenceName().contains("Forward")) {
								relation = itemLinkType.getReferenceName().replace("Forward", "Reverse");
							} else if  (itemLinkType.getReferenceName().contains("Reverse")) {
								relation = itemLinkType.getReferenceName().replace("Reverse", "Forward");
							}
							
							JSONObject relationObj = new JSONObject();
							relationObj.put("rel", relation);
							relationObj.put("url", parentUrl);
							
							fields.put("relation", relationObj);
						}
					}
				}
			}
			
			final boolean addParentRelation;
			if (params.containsKey("addParentRelation")) {
				addParentRelation = (Boolean) params.get("addParentRelation");
			} else {
				addParentRelation = false;
			}
			
			// A relation from parentMap takes precedence; the item's own parent links are
			// consulted only when none was set.
			if (!fields.containsKey("relation")) {
				//Add parent relation, if any.
				if (addParentRelation) {
					if (isValid(item.getParentRelationMap())) {
						if (isValid(item.getParentRelationMap().get(releaseTrainId))) {
							// Each valid parent overwrites "relation", so with several parents
							// only the last one processed is sent.
							item.getParentRelationMap().get(releaseTrainId).forEach(prelation -> {
								//Load the parent item from the database again.
								String itemId = prelation.getBacklogItemId().toString();
								// Reloaded so the parent's current TFS fields and URL are used
								// rather than those held by the caller.
								BacklogItem parentItem = backlogItemRepository.findById(itemId);
								
								if ((isValid(parentItem)) && (parentItem.getFields() != null) && (parentItem.getFields().get("tfsProjectId") != null)) {
									BaseItemLink parentItemRtLink = parentItem.getArtRelationMap().get(releaseTrainId);
									if (isValid(parentItemRtLink)) {
										HierarchyLevel hierarchyLevel =  backlogHierarchy.getHierarchyLevels().stream().filter(e -> e.getLevel() == parentItemRtLink.getBacklogLevel()).findAny().orElse(null);
										
										if (isValid(hierarchyLevel)) {
											AlmHierarchyLevelMapping almMapping = hierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(e -> e.getAlmAccountId().equals(almAccount.getId())).findAny().orElse(null);
											
											if (isValid(almMapping)) {
												if (isValid(almMapping.getTfsItemLinkTypes())) {
													TFSItemLinkType itemLinkType = almMapping.getTfsItemLinkTypes().get(0);
													
													String relation = null;
													if (itemLinkType.getReferenceName().contains("Forward")) {
														relation = itemLinkType.getReferenceName().replace("Forward", "Reverse");
													} else if  (itemLinkType.getReferenceName().contains("Reverse")) {
														relation = itemLinkType.getReferenceName().replace("Reverse", "Forward");
													}
													
													JSONObject relationObj = new JSONObject();
													relationObj.put("rel", relation);
													relationObj.put("url", parentItem.getUrl());
													
													fields.put("relation", relationObj);
												}
											}
										}
									}
								}
							});
						}
					}
				}
			}
			
			fields.put("itemType", item.getAlmType());
			
			try {
				TFSResponse response;
				
				if (update) {
					response = tfsUtils.updateItemInTFS(item.getAlmItemId(), fields, almAccount);
				} else {
					response = tfsUtils.createItemInTFS(tfsProject.getTfsId(), fields, almAccount);
				}
				
				// Reloaded after the remote call so changes saved meanwhile are not overwritten;
				// fields starts empty when null so the flag updates below cannot hit a null map.
				BacklogItem freshItem = backlogItemRepository.findById(item.getId());
				
				if (freshItem.getFields() == null) {
					freshItem.setFields(new HashMap<String, Object>());
				}
				
				try {
					JSONObject tfsItem = new JSONObject(response.getContent());
					JSONObject tfsFields = tfsItem.getJSONObject("fields");
					// The stored item must have a link for this release train; a missing link
					// throws outside the JSONException handler.
					BaseItemLink artRelation = freshItem.getArtRelationMap().get(releaseTrainId);
					HierarchyLevel hierarchyLevel =  backlogHierarchy.getHierarchyLevels().stream().filter(e -> e.getLevel() == artRelation.getBacklogLevel()).findAny().orElse(null);
					if (isValid(hierarchyLevel)) {
						AlmHierarchyLevelMapping almMapping = hierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(e -> e.getAlmAccountId().equals(almAccount.getId())).findAny().orElse(null);
						
						if (isValid(almMapping)) {
							itemTfsSyncService.tfsItemFromRawJSON(freshItem, tfsItem, tfsFields, null, null, null, almMapping);
						}
					}
					
					// Both error keys are cleared before the flag is set to false, so a past
					// failure message does not outlive a successful save.
					if (freshItem.getFields().containsKey("AlmSyncError")) {
						freshItem.getFields().remove("AlmSyncError");
					}
					
					if (freshItem.getFields().containsKey("AlmErrorMesaage")) {
						freshItem.getFields().remove("AlmErrorMesaage");
					}
					
					// Written even when no hierarchy mapping matched and the TFS response was not
					// applied to the item.
					freshItem.getFields().put("AlmSyncError", false);
					backlogItemRepository.save(freshItem);
					
					Gson gsonExclusive = new GsonBuilder()
		                    .addSerializationExclusionStrategy(new PushInclusionStrategy())
		                    .addDeserializationExclusionStrategy(new PushInclusionStrategy())
		                    .create();
					
					HashMap<String, String> metaMap = new HashMap<String, String>();
					metaMap.put("releaseTrainId", releaseTrainId);
					
					if (update) {
						metaMap.put("event", "TFSItemUpdate");
					} else {
						metaMap.put("event", "TFSItemCreate");
					}
					
					JSONObject pushJson = new JSONObject();
					HashMap<String, Object> pushData = new HashMap<String, Object>();
					pushData.put("item", freshItem);
					String itemStr = gsonExclusive.toJson(pushData);
					pushJson.put("data", itemStr);
					pushJson.put("tfs", true);
					String metaMapStr = gsonExclusive.toJson(metaMap);
					pushJson.put("metaMap", metaMapStr);
					
					// The success push goes out before any "Misc" deletion below, so listeners
					// first see the item saved and then deleted.
					PushSender.sendMsg(pushJson.toString());
					if (requestId != null) {
						pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
					}
					
					// A null account setting counts as false.
					boolean removeMiscStatusItems = false;
					if (almAccount.getExcludeMiscStatuses() != null) {
						removeMiscStatusItems = almAccount.getExcludeMiscStatuses();
					}
					
					/*
					 * When the account excludes "Misc" statuses and the item's status
					 * belongs to the "Misc" category, the item is deleted and other
					 * sessions are told to drop it.
					 */
					if (removeMiscStatusItems) {
						if (isValid(freshItem.getStatus())) {
							// The status category must be non-null here or this comparison throws.
							if (freshItem.getStatus().getCategory().equals("Misc")) {
								try {
									// A failed delete is only logged; the delete push below is
									// still sent.
									itemTfsSyncService.deleteBacklogItems(Arrays.asList(freshItem), true);
								} catch (Exception e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								
								//Push message to delete this item from the cached data of other sessions.
								String pushString = null;
								
								JSONObject pushJson2 = null;
								try {
									pushJson2 = new JSONObject();
									pushJson2.put("isTFS", true);
									pushJson2.put("isRT", true);
									pushJson2.put("items", gsonExclusive.toJson(Arrays.asList(new BacklogItem[] {freshItem})));
									String event = "TFSWebhookDelete"; 
									// metaMap is written as a hand-built JSON string here, unlike
									// the Gson-serialised map above.
									pushJson2.put("metaMap", "{\"event\":\"" + event + "\", \"isTFS\":" + true + "}");
									pushString = pushJson2.toString();
								} catch (JSONException e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								
								// The tenant must resolve to a company, otherwise this call throws
								// before any push is sent.
								String companyId = companyRepository.findByTenant(almAccount.getTenant()).getId();
								
								if (pushString != null) {
									PushSender.sendPushMsg(companyId, pushString);
								}
							}
						}
					}
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				
			} catch (BradevanJiraException vje) {
				// Reloaded so the error is recorded on the latest stored state; unlike the success
				// path, a null fields map is not replaced here.
				BacklogItem freshItem = backlogItemRepository.findById(item.getId());
				LOGGER.error("Failed to save TFS issue." + StringUtils.getTraceString(vje));

				if (freshItem.getFields().containsKey("AlmSyncError")) {
					freshItem.getFields().remove("AlmSyncError");
				}
				
				if (freshItem.getFields().containsKey("AlmErrorMesaage")) {
					freshItem.getFields().remove("AlmErrorMesaage");
				}
				
				// Error state is stored on the item and pushed as "TFSItemSaveError" so clients
				// can show why the sync failed.
				freshItem.getFields().put("AlmSyncError", true);
				freshItem.getFields().put("AlmErrorMesaage", vje.getMessage());
				backlogItemRepository.save(freshItem);
				
				LOGGER.error("Creating TFS item :: " + "FAILED" + ".. error message saved in item." + StringUtils.getTraceString(vje));
				
				Gson gsonExclusive = new GsonBuilder()
	                    .addSerializationExclusionStrategy(new PushInclusionStrategy())
	                    .addDeserializationExclusionStrategy(new PushInclusionStrategy())
	                    .create();
				
				HashMap<String, String> metaMap = new HashMap<String, String>();
				metaMap.put("releaseTrainId", releaseTrainId);
				metaMap.put("event", "TFSItemSaveError");
				
				JSONObject pushJson = new JSONObject();
				HashMap<String, Object> pushData = new HashMap<String, Object>();
				pushData.put("item", freshItem);
				String itemStr = gsonExclusive.toJson(pushData);
				pushJson.put("data", itemStr);
				pushJson.put("tfs", true);
				String metaMapStr = gsonExclusive.toJson(metaMap);
				pushJson.put("metaMap", metaMapStr);
				
				PushSender.sendMsg(pushJson.toString());
				
				if (requestId != null) {
					pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
				}
			}
		}
		// Always returns null, including after a successful save.
		return null;
	}

	@Override
	public Item updateItemScoreInTFS(Item actionItem, AlmAccount almAccount) {
		Session session = actionItem.getSessionBoards().get(0).getSession();
		String tfsProjectId = actionItem.getTfsProjectId();
		TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(session.getId(), tfsProjectId);
		Item freshItem = itemRepository.findById(actionItem.getId());
		
		HashMap<String, Object> fields = new HashMap<>();
		// When any condition fails, the update is still sent with an empty field map.
		if (isValid(actionItem.getScore()) && isValid(tfsProject) && isValid(tfsProject.getWsjfAlmField())) {
			fields.put(tfsProject.getWsjfAlmField(), actionItem.getScore());
		}
		try {
			// The local score is saved only after TFS accepts the update; on failure the local
			// copy keeps its previous value.
			tfsUtils.updateItemInTFS(actionItem.getTfsId(), fields, almAccount);
			// Reloaded after the remote call so the save starts from the latest stored state.
			freshItem = itemRepository.findById(actionItem.getId());
			freshItem.setAlmScoreField(actionItem.getScore());
			freshItem = itemRepository.save(freshItem);
		} catch (BradevanJiraException e) {
			//Discard update to score
		}
		
		// Always returns null.
		return null;
	}

	/**
	 * Creates the item in TFS when newToAlm, else updates it, on a background thread.
	 */
	@Override
	public void saveItemInTFS(Item savedItem, SessionBoard sessionBoard, boolean sendToAlm, boolean newToAlm) {
		sendItemToTFS(savedItem, savedItem, sessionBoard, !newToAlm);
	}

	@Override
	public void sendItemToTFS(final Item savedItem, final Item item, final SessionBoard sessionBoard, final boolean editMode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Update needs edit mode plus a TFS id on the incoming item; otherwise a new TFS
				// item is created from savedItem.
				if (editMode && isValid(item.getTfsId())) {
					updateItemInTFS(savedItem, sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
				} else {
					createItemInTFS(savedItem, sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount(), false);
				}
			}
		}).start();
	}

	/**
	 * Sends the item's fields to TFS, then updates the stored item's revision, error flags and
	 * archive state. On BradevanJiraException the error is saved on the item and in
	 * almErrorRepository and pushed as "AlmError". Always returns null.
	 */
	@Override
	public Item updateItemInTFS(Item actionItem, AlmAccount almAccount) {

		// The item must have at least one session board; the first board's session decides the
		// project lookup and the team-field handling.
		Session session = actionItem.getSessionBoards().get(0).getSession();
		String tfsProjectId = actionItem.getTfsProjectId();
		TFSProject tfsProject = this.tfsProjectRepository
				.findBySessionIdAndTfsId(
						session.getId(), tfsProjectId);

		Item freshItem = this.itemRepository.findById(actionItem.getId());
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("title", actionItem.getTitle());
		if (PropertyValidator.isValid(actionItem.getStatus())) {
			fields.put("state", actionItem.getStatus().getTitle());
		}

		// Date fields are named by tfsProject: FEATURE uses the item fields, USER_STORY the
		// sub-item fields, and other types send no dates. A missing date with a configured field
		// sends "" to clear it in TFS.
		if (PropertyValidator.isValid(actionItem.getDueDate())) {
			// The pattern keeps only minutes, so 10:30:59 UTC is sent as T10:30Z. A new formatter
			// per call avoids sharing SimpleDateFormat state between threads.
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted
																			// "Z"
																			// to
																			// indicate
																			// UTC,
																			// no
																			// timezone
																			// offset
			df.setTimeZone(tz);
			String targetDate = df.format(actionItem.getDueDate());
			if (PropertyValidator.isValid(tfsProject)) {
				if (actionItem.getType().equals(Item.FEATURE)
						&& PropertyValidator.isValid(tfsProject
								.getItemDueDateField())) {
					fields.put(tfsProject.getItemDueDateField(), targetDate);
				} else if (actionItem.getType().equals(Item.USER_STORY)
						&& PropertyValidator.isValid(tfsProject
								.getSubItemDueDateField())) {
					fields.put(tfsProject.getSubItemDueDateField(), targetDate);
				}
			}
		} else if (!PropertyValidator.isValid(actionItem.getDueDate())
				&& PropertyValidator.isValid(tfsProject)) {
			if (actionItem.getType().equals(Item.FEATURE)
					&& PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
				fields.put(tfsProject.getItemDueDateField(), "");
			} else if (actionItem.getType().equals(Item.USER_STORY)
					&& PropertyValidator.isValid(tfsProject
							.getSubItemDueDateField())) {
				fields.put(tfsProject.getSubItemDueDateField(), "");
			}
		}
		if (PropertyValidator.isValid(actionItem.getStartDate())) {
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted
																			// "Z"
																			// to
																			// indicate
																			// UTC,
																			// no
																			// timezone
																			// offset
			df.setTimeZone(tz);
			String startDate = df.format(actionItem.getStartDate());

			if (PropertyValidator.isValid(tfsProject)) {
				if (actionItem.getType().equals(Item.FEATURE)
						&& PropertyValidator.isValid(tfsProject
								.getItemStartDateField())) {
					fields.put(tfsProject.getItemStartDateField(), startDate);
				} else if (actionItem.getType().equals(Item.USER_STORY)
						&& PropertyValidator.isValid(tfsProject
								.getSubItemStartDateField())) {
					fields.put(tfsProject.getSubItemStartDateField(), startDate);
				}
			}
		} else if (!PropertyValidator.isValid(actionItem.getStartDate())
				&& PropertyValidator.isValid(tfsProject)) {
			if (actionItem.getType().equals(Item.FEATURE)
					&& PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
				fields.put(tfsProject.getItemStartDateField(), "");
			} else if (actionItem.getType().equals(Item.USER_STORY)
					&& PropertyValidator.isValid(tfsProject
							.getSubItemStartDateField())) {
				fields.put(tfsProject.getSubItemStartDateField(), "");
			}
		}
		if (PropertyValidator.isValid(actionItem.getEndDate())) {
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted
																			// "Z"
																			// to
																			// indicate
																			// UTC,
																			// no
																			// timezone
																			// offset
			df.setTimeZone(tz);
			String endDate = df.format(actionItem.getEndDate());

			if (PropertyValidator.isValid(tfsProject)) {
				if (actionItem.getType().equals(Item.FEATURE)
						&& PropertyValidator.isValid(tfsProject
								.getItemEndDateField())) {
					fields.put(tfsProject.getItemEndDateField(), endDate);
				} else if (actionItem.getType().equals(Item.USER_STORY)
						&& PropertyValidator.isValid(tfsProject
								.getSubItemEndDateField())) {
					fields.put(tfsProject.getSubItemEndDateField(), endDate);
				}
			}
		} else if (!PropertyValidator.isValid(actionItem.getEndDate())
				&& PropertyValidator.isValid(tfsProject)) {
			if (actionItem.getType().equals(Item.FEATURE)
					&& PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
				fields.put(tfsProject.getItemEndDateField(), "");
			} else if (actionItem.getType().equals(Item.USER_STORY)
					&& PropertyValidator.isValid(tfsProject
							.getSubItemEndDateField())) {
				fields.put(tfsProject.getSubItemEndDateField(), "");
			}
		}
		// teamProject is always sent, and the same project name is the fallback for area and
		// iteration paths.
		String project = actionItem.getTfsProject();
		fields.put("teamProject", project);
		// With the team field enabled, a user story's area path goes into the session's team field
		// instead of areaPath. With no area path and the team field enabled, no area path is sent
		// at all.
		if (PropertyValidator.isValid(actionItem.getTfsAreaPath())) {
			if(session.getTeamFieldEnable())
			{
				if(actionItem.getType().equals(Item.USER_STORY)) {
					fields.put(session.getTeamFieldTeamRefrence(), actionItem.getTfsAreaPath());
				}
				else {
					fields.put("areaPath", actionItem.getTfsAreaPath());
				}
			}
			else
			{
				fields.put("areaPath", actionItem.getTfsAreaPath());
			}
			
		} else {
			if(!session.getTeamFieldEnable()) {
				fields.put("areaPath", project);
			}
			freshItem.setTfsAreaPath(project);
		}
		// For user stories the iteration path is sent only when it differs from the stored one,
		// with null and "" treated alike. A stored null and an incoming "" send nothing. Other
		// types always send it.
		if (freshItem.getType().equals(Item.USER_STORY)) {
			String oldIter = PropertyValidator.isValid(freshItem
					.getTfsIterationPath()) ? freshItem.getTfsIterationPath()
					: "";
			String newIter = PropertyValidator.isValid(actionItem
					.getTfsIterationPath()) ? actionItem.getTfsIterationPath()
					: "";
			if (!oldIter.equals(newIter)) {
				if (PropertyValidator.isValid(actionItem.getTfsIterationPath())) {
					fields.put("iterationPath",
							actionItem.getTfsIterationPath());
				} else {
					fields.put("iterationPath", project);
				}
			}
		} else {
			if (PropertyValidator.isValid(actionItem.getTfsIterationPath())) {
				fields.put("iterationPath", actionItem.getTfsIterationPath());
			} else {
				fields.put("iterationPath", project);
			}
		}
		if (PropertyValidator.isValid(actionItem.getTfsItemType())) {
			fields.put("itemType", actionItem.getTfsItemType());
		}
		// Story points are sent only when a project config exists and the estimation field for
		// this item type is set.
		if (PropertyValidator.isValid(actionItem.getStoryPoints())
				&& PropertyValidator.isValid(tfsProject)) {
			if (actionItem.getType().equals(Item.FEATURE)
					&& PropertyValidator.isValid(tfsProject
							.getItemEstimationField())) {
				fields.put(tfsProject.getItemEstimationField(),
						actionItem.getStoryPoints());
			} else if (actionItem.getType().equals(Item.USER_STORY)
					&& PropertyValidator.isValid(tfsProject
							.getSubItemEstimationField())) {
				fields.put(tfsProject.getSubItemEstimationField(),
						actionItem.getStoryPoints());
			}
		}

		try {
			TFSResponse response = tfsUtils.updateItemInTFS(
					actionItem.getTfsId(), fields, almAccount);
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			Gson gsonExclusive = new Gson();
			// Gson reads untyped numbers as Double, so a "rev" of 7 becomes the text "7.0". A
			// missing "rev" is stored as "null".
			HashMap<String, Object> responseMap = (HashMap<String, Object>) gsonExclusive
					.fromJson(response.getContent(), T.getType());
			Number almRevision = (Number) responseMap.get("rev");
			// The item is reloaded after the remote call; on success only the fields set below
			// reach the database.
			freshItem = this.itemRepository.findById(actionItem.getId());
			freshItem.setAlmRevision("" + almRevision);
		
			freshItem.setMetaMap(actionItem.getMetaMap());

			// Read before the flag is cleared, so the AlmErrorFix push fires only for an item that
			// was in error before. A null flag counts as false.
			boolean hasError = freshItem.getErrorInAlmSync() != null
					&& freshItem.getErrorInAlmSync();
			freshItem.setErrorInAlmSync(false);
			freshItem.setAlmErrorMessage(null);
			String sessionBoardId = null;
			if (PropertyValidator.isValid(freshItem.getSessionBoards())) {
				sessionBoardId = freshItem.getSessionBoards().get(0).getId();
			}
			// If the session check throws, isValid stays false, and a user story is then archived.
			boolean isValid = false;
			try {
				isValid = this.isItemValidToAddForSession(freshItem, session);
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			// A user story that no longer fits the session is archived and a StoryDelete push is
			// sent. The archive flag is saved only at the save below, after the push.
			if (!isValid && PropertyValidator.isValid(freshItem.getType())
					&& freshItem.getType().equals(Item.USER_STORY)) {
				freshItem.setArchive(true);
				JSONObject pushJson = new JSONObject();

				try {
					gsonExclusive = new Gson();
					TypeToken<HashMap<String, Object>> T1 = new TypeToken<HashMap<String, Object>>() {
					};
					HashMap<String, Object> metaMap = (HashMap<String, Object>) gsonExclusive
							.fromJson(actionItem.getMetaMap(), T1.getType());

					metaMap.put("event", "StoryDelete");
					pushJson.put("isTFS", true);
					pushJson.put("type", freshItem.getType());
					pushJson.put("metaMap", gsonExclusive.toJson(metaMap));
					pushJson.put("id", freshItem.getId());
					pushJson.put("boardId", sessionBoardId);
					pushJson.put("event", "StoryDelete");
					freshItem = new Item(freshItem);

					pushJson.put("item", gsonExclusive.toJson(freshItem));

					PushSender.sendMsg(pushJson.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// freshItem may have been replaced by the copy made for a push; that object is the one
			// saved.
			freshItem = this.itemRepository.save(freshItem);

			if (hasError) {

				JSONObject pushJson = new JSONObject();

				try {
					gsonExclusive = new Gson();
					TypeToken<HashMap<String, Object>> T1 = new TypeToken<HashMap<String, Object>>() {
					};
					HashMap<String, Object> metaMap = (HashMap<String, Object>) gsonExclusive
							.fromJson(actionItem.getMetaMap(), T1.getType());

					metaMap.put("event", "AlmErrorFix");
					pushJson.put("isTFS", true);
					pushJson.put("type", freshItem.getType());
					pushJson.put("metaMap", gsonExclusive.toJson(metaMap));
					pushJson.put("id", freshItem.getId());
					pushJson.put("boardId", sessionBoardId);
					pushJson.put("event", "AlmErrorFix");
					freshItem = new Item(freshItem);

					pushJson.put("item", gsonExclusive.toJson(freshItem));
					PushSender.sendMsg(pushJson.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// On every successful update the item's stored ALM errors are removed.
			this.almErrorRepository.deleteByItemId(freshItem.getId());

		} catch (BradevanJiraException vje) {
			// The failure path needs a session board on the item and a SecureUser principal in the
			// security context; the casts and the get(0) depend on both.
			freshItem = this.itemRepository.findById(actionItem.getId());
			freshItem.setMetaMap(actionItem.getMetaMap());
			LOGGER.warn("Failed to save TFS issue.");
			// The exclusion strategy is used only for the error push; the success pushes use a
			// plain Gson.
			Gson gsonExclusive =   new GsonBuilder()
					.addSerializationExclusionStrategy(
							new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(
							new PushInclusionStrategy()).create();

			freshItem.setErrorInAlmSync(true);
			freshItem.setAlmErrorMessage(vje.getMessage());
			this.itemRepository.save(freshItem);
			SecureUser secureUser = (SecureUser) SecurityContextHolder
					.getContext().getAuthentication().getPrincipal();
			User loggedInUser = (User) secureUser.getUserContextDTO()
					.getContextMap().get("user");
			LOGGER.error(
					"Updating TFS item :: FAILED.. error message saved in item.",
					vje);
			this.almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(
					freshItem, freshItem.getSessionBoards().get(0).getId(),
					loggedInUser, vje, false));
			PushSender
					.sendMsg(AlmErrorUtils.buildAlmPushJsonForTFS(
							freshItem,
							freshItem.getSessionBoards().get(0).getId(),
							"AlmError", null, null, null, null, null,
							gsonExclusive, vje.getMessage()));

		}

		return null;

	}

	/**
	 * Returns, per matching project id, the event flag and subscription status. A
	 * BradevanJiraException is rethrown and the map is discarded. Other errors return only a
	 * "failure" entry.
	 */
	@Override
	public HashMap<String, Object> retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(String tfsProjectIds, String sessionId, String url, String eventType) throws BradevanJiraException {      
        HashMap<String, Object> responseMap= new HashMap<String, Object>();
        HashMap<String, Object> tfsProjectIdsMap= new HashMap<String, Object>();
        HashMap<String, Object> workItemsEventTypeStatus= new HashMap<String, Object>();
       
        try
        {
        	Session session=sessionRepository.findOne(sessionId);
            AlmAccount almAccount=session.getTfsAlmConfigurations().getAlmAccount();
            // Ids are split on bare commas, so "a, b" yields " b" with a leading space, which
            // never matches a returned projectId.
            String[] tfsProjectIdsArray=tfsProjectIds.split(",");
            for(String projectId : tfsProjectIdsArray){
            	tfsProjectIdsMap.put(projectId, true);
            }
            
            JSONObject requestObject = new JSONObject();
            TFSResponse tfsResponse=null;
            
            try
            {
                requestObject.put("publisherId", "tfs");
                requestObject.put("eventType", eventType);
                requestObject.put("consumerId", "webHooks");
                requestObject.put("consumerActionId", "httpRequest");
            }
            catch (JSONException e)
            {
                LOGGER.error(StringUtils.getTraceString(e));
                }
            // Only "workitem.updated" and "workitem.deleted" are queried. Any other value leaves
            // tfsResponse null and records "failure".
            if(eventType.equals("workitem.updated")){
            	tfsResponse=tfsUtils.getTFSProjectWebHooksForWorkItemsUpdated(requestObject, almAccount);
            } else if(eventType.equals("workitem.deleted")){
            	tfsResponse=tfsUtils.getTFSProjectWebHooksForWorkItemsDeleted(requestObject, almAccount);
            }           
           
            // A response with empty content returns an empty map, without a failure entry.
            if(PropertyValidator.isValid(tfsResponse) && PropertyValidator.isValid(tfsResponse.getContent())){            	
				JSONObject responseObj = new JSONObject(tfsResponse.getContent());
				JSONArray workItemsArray = responseObj.getJSONArray("results");
				for (int i = 0; i < workItemsArray.length(); i++) {
					JSONObject wiObject = workItemsArray.getJSONObject(i);
					
					// A missing key throws JSONException, and a non-string value throws
					// ClassCastException. Both end the whole scan with a "failure" entry.
					JSONObject publisherInputs = (JSONObject) wiObject.get("publisherInputs");
					String id = (String) publisherInputs.get("projectId");					
					JSONObject consumerInputs = (JSONObject) wiObject.get("consumerInputs");
					String tfsWebhookUrl = (String) consumerInputs.get("url");
					String status = (String) wiObject.get("status");
					
					// A subscription counts only if its project, event type and target url all
					// match the request.
					if(tfsProjectIdsMap.containsKey(id) && eventType.equals(wiObject.get("eventType")) && url.equals(tfsWebhookUrl)){
						if(eventType.equals("workitem.updated")){
							workItemsEventTypeStatus.put("workitem.updated", true);
						} else if(eventType.equals("workitem.deleted")){
							workItemsEventTypeStatus.put("workitem.deleted", true);
						}
						workItemsEventTypeStatus.put("status", status);
						responseMap.put(id, workItemsEventTypeStatus);
					}
				}				
            } else if(tfsResponse==null) {
            	responseMap.put("failure", "Something went wrong...");
			}
        }
        catch(BradevanJiraException e){
			responseMap.put("failure", "Something went wrong...");
            throw e;
        }
        catch(JSONException e){
           e.printStackTrace(); 
           responseMap.put("failure", "Something went wrong...");
        }
		catch (Exception e)
		{

			 StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    e.printStackTrace(pw);
			    String sStackTrace = sw.toString();
			LOGGER.error(StringUtils.getTraceString(e));
			responseMap.put("failure", "Something went wrong...");
		}
        return responseMap;
    }

	/**
	 * Does nothing and returns an empty map unless all four arguments are valid. Errors are logged
	 * and returned as "failure".
	 */
	@Override
	public HashMap<String, Object> getWorkItemUpdateWebhook(String workItemId, String almAccId, String boardId, String title) {
		HashMap<String, Object> responseMap = new HashMap<String, Object>();
		try {
			HashMap<String, Object> fields = new HashMap<String, Object>();
			HashMap<String, String> testingWebhookForTFSMap = new HashMap<String, String>();
			if(PropertyValidator.isValid(workItemId) && PropertyValidator.isValid(almAccId) && PropertyValidator.isValid(boardId) && PropertyValidator.isValid(title)) {
				// The account's testing map is replaced by this single workItemId to boardId
				// entry. It is saved before the TFS call, so it stays stored even if the update
				// fails.
				testingWebhookForTFSMap.put(workItemId, boardId);
				AlmAccount almAccount=almAccountRepository.findOne(almAccId);				
				almAccount.setTestingWebhookForTFS(testingWebhookForTFSMap);
				almAccountRepository.save(almAccount);
				fields.put("title", title+".1111");
				tfsUtils.updateItemInTFS(workItemId, fields, almAccount);
			}			
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString();
			LOGGER.error(StringUtils.getTraceString(e));
			responseMap.put("failure", "Something went wrong...");
		}

		return responseMap;
	}

	/**
	 * Registers a TFS webhook for one project. "update" maps to workitem.updated and "delete" to
	 * workitem.deleted. Any other value sends the request without an eventType.
	 */
	@Override
	public HashMap<String, Object> createTfsProjectWebhook(String tfsProjectId,String sessionId, String eventType) throws BradevanJiraException {
		HashMap<String, Object> responseMap= new HashMap<String, Object>();
        // Session and account are read outside the try, so failures here propagate instead of
        // landing in the response map.
        Session session=sessionRepository.findOne(sessionId);
        AlmAccount almAccount=session.getTfsAlmConfigurations().getAlmAccount();
        JSONObject requestObject = new JSONObject();        
        try{
        	requestObject.put("publisherId", "tfs");
        	if (eventType.equals("update")){
                requestObject.put("eventType", "workitem.updated");
            }
            else if (eventType.equals("delete")){
                requestObject.put("eventType", "workitem.deleted");
            }
        	requestObject.put("resourceVersion", "1.0");
        	requestObject.put("consumerId", "webHooks");
        	requestObject.put("consumerActionId", "httpRequest");
        	JSONObject publisherObject = new JSONObject();
        	publisherObject.put("projectId", tfsProjectId);
        	requestObject.put("publisherInputs", publisherObject);
        	JSONObject consumerObject = new JSONObject();      	
			// The target is <company url>/tfswebhook/<account id>, taken from the current user's
			// company.
			String webHookURL=UserContextUtil.getUserContext().getCurrentCompany().getUrl()+"/tfswebhook/"+almAccount.getId();
			consumerObject.put("url", webHookURL);        	
        	requestObject.put("consumerInputs", consumerObject);
        	tfsUtils.createWebhookInTFS(almAccount, requestObject);
        	responseMap.put("success", true);
        } catch(BradevanJiraException e){
        	String err=StringUtils.getTraceString(e);
			LOGGER.error(err);
			responseMap.put("almError", e.getAlmError());
		} catch (Exception e) {

			 StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    e.printStackTrace(pw);
			    String sStackTrace = sw.toString();
			LOGGER.error(StringUtils.getTraceString(e));
			responseMap.put("message", e.getMessage());
		}
        return responseMap;
	}

    @Override
    public boolean createWebhookInTFS(AlmAccount almAccount, String projectId) {
        String webHookStr = tfsUtils.getTFSWebHooks(almAccount);
        Map<String, Boolean> webHookMap = new HashMap<String, Boolean>();
        webHookMap.put("workitem.created", false);
        webHookMap.put("workitem.updated", false);
        webHookMap.put("workitem.deleted", false);
        if (PropertyValidator.isValid(webHookStr)) {
            try {
                JSONObject dataObjects = new JSONObject(webHookStr);
                dataObjects.optString("count");
                JSONArray itemsArray = dataObjects.getJSONArray("value");
                for (int i = 0; i < itemsArray.length(); i++) {
                    try {
                        JSONObject webHookObject = itemsArray.getJSONObject(i);
                        JSONObject publisherInputs = webHookObject.getJSONObject("publisherInputs");
                        JSONObject consumerInputs = webHookObject.getJSONObject("consumerInputs");
                        String eventType = webHookObject.getString("eventType");
                        String webHookURL = consumerInputs.getString("url");
                        String publisherProjectId = publisherInputs.getString("projectId");

                        if (publisherProjectId.equals(projectId)) {
                            // Check if WebHook exists and URL matching
                            if (PropertyValidator.isValid(webHookURL)
                                    && webHookURL.indexOf("/tfswebhook/" + almAccount.getId()) > -1) {
                                if (eventType.equals("workitem.created")) {
                                    webHookMap.put("workitem.created", true);
                                } else if (eventType.equals("workitem.updated")) {
                                    webHookMap.put("workitem.updated", true);
                                } else if (eventType.equals("workitem.deleted")) {
                                    webHookMap.put("workitem.deleted", true);
                                }
                                if (webHookMap.get("workitem.updated") && webHookMap.get("workitem.deleted")
                                        && webHookMap.get("workitem.created")) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        String sStackTrace = sw.toString();
                        LOGGER.error(" ::  Exception ..  " + sStackTrace);
                    }
                }
            } catch (JSONException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }

        for (String webHookKey : webHookMap.keySet()) {
            if (webHookMap.get(webHookKey).equals(false)) {
                JSONObject requestObject = new JSONObject();
                try {
                    requestObject.put("publisherId", "tfs");
                    requestObject.put("publisherId", "tfs");
                    requestObject.put("eventType", webHookKey);
                    requestObject.put("resourceVersion", "1.0");
                    requestObject.put("consumerId", "webHooks");
                    requestObject.put("consumerActionId", "httpRequest");
                    JSONObject publisherObject = new JSONObject();
                    publisherObject.put("projectId", projectId);
                    requestObject.put("publisherInputs", publisherObject);
                    JSONObject consumerObject = new JSONObject();
                    String webHookURL = UserContextUtil.getUserContext().getCurrentCompany().getUrl()
                            + "/tfswebhook/" + almAccount.getId();
                    consumerObject.put("url", webHookURL);
                    requestObject.put("consumerInputs", consumerObject);
                } catch (JSONException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                tfsUtils.createWebhookInTFS(almAccount, requestObject);
            }
        }

        return false;
    }

    private void pushSmartProgressUpdates(String progressType, String syncId, String data, boolean hasPendingPush) {
        try {
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            JSONObject pushJson = new JSONObject();
            if (progressType == "SmartResyncLogging" || progressType == "ResyncNewProjects") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("data", data);
                pushJson.put("metaMap", "{\"event\":\"" + progressType + "\", \"syncId\":\"" + syncId + "\"}");

            }
            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), !hasPendingPush));
            }
        } catch (Exception ex) {
        }
    }

    private void pushProgressUpdates(String progressType, String syncId, String data, boolean hasPendingPush) {
        try {
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            JSONObject pushJson = new JSONObject();
            if (progressType == "ResyncLogging" || progressType == "ResyncNewProjects"
                    || progressType == "FetchUpdatedTFSItems" || progressType == "CompareFeature") {
                pushJson.put("type", "Board");
                pushJson.put("push", "Self");
                pushJson.put("data", data);
                pushJson.put("metaMap", "{\"event\":\"" + progressType + "\", \"syncId\":\"" + syncId + "\"}");

            }
            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), !hasPendingPush));
            }
        } catch (Exception ex) {
        }
    }

    private void onResyncError(String syncId, String payload, String sessionBoardId, Boolean isReadOnly) {
        try {
            String requestId = null;
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            JSONObject pushJson = new JSONObject();
            pushJson = new JSONObject();
            pushJson.put("type", "Board");
            pushJson.put("push", "Self");
            pushJson.put("error", true);
            pushJson.put("data", payload);
            pushJson.put("metaMap", "{\"event\":\"ReSyncError\", \"syncId\":\"" + syncId + "\"}");
            if (!PropertyValidator.isValid(requestId)) {
                PushSender.sendMsg(pushJson.toString());
            } else {
                pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
            }
        } catch (JSONException e) {
        }
    }

    private SolutionBoard dbRefOfSolutionBoard(SolutionBoard solutionBoard) {
        SolutionBoard _solutionBoard = new SolutionBoard();
        _solutionBoard.setId(solutionBoard.getId());
        return _solutionBoard;
    }

    private Status filterStatus(Status st) {
        st.setWorkFlow(null);
        st.setWorkFlowItemType(null);
        return st;
    }

    @Override
    public Boolean isLoggedInCompanyUser(User user) {
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        for (UserCompany userCompany : user.getUserCompanies()) {
            if (userCompany.getCompany() != null && userCompany.getCompany().getId().equals(loggedinCompanyId)
                    && userCompany.getIsActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Status> updateStatusCategory(HashMap<String, Object> reqbody) {
        String title = (String) reqbody.get("status");
        String sessionId = (String) reqbody.get("sessionId");
        String almId = (String) reqbody.get("almId");
        String statusId = (String) reqbody.get("statusId");
        String jiraStatusId = (String) reqbody.get("jiraStatusId");
        String itemType = (String) reqbody.get("itemType");
        String sourceCategory = (String) reqbody.get("sourceCategory");
        String targetCategory = (String) reqbody.get("targetCategory");
        String tfsProjectId = (String) reqbody.get("tfsProjectId");
        String jiraProjKey = (String) reqbody.get("jiraProjKey");
        String type = (String) reqbody.get("type");
        Status status = null;
        List<Status> statuses = new ArrayList<Status>();
        if (!"jira".equals(type)) {
            status = statusRepository.findOne(statusId);
            statuses.add(status);
            if (PropertyValidator.isValid(status)) {
                Boolean saveInMapppings = (Boolean) reqbody.get("saveInMapppings");
                if (PropertyValidator.isValid(saveInMapppings) && saveInMapppings == true) {
                    String collectionId = (String) reqbody.get("collectionId");
                    if (status.getCategoryMappingByCollectionId() == null)
                        status.setCategoryMappingByCollectionId(new HashMap<String, String>());
                    status.getCategoryMappingByCollectionId().put(collectionId, targetCategory);
                } else {
                    status.setCategory(targetCategory);
                }
                status = statusRepository.save(status);
                TFSPreferences preference = null;
                String key = itemType + "_" + status.getTitle();
                if (PropertyValidator.isValid(sessionId)) {
                    preference = tfsPreferencesRepository.findByTfsProjectIdAndSessionIdAndKey(tfsProjectId, sessionId,
                            key);
                    if (!PropertyValidator.isValid(preference)) {
                        preference = new TFSPreferences();
                        preference.setTfsProjectId(tfsProjectId);
                        preference.setSessionId(sessionId);
                        preference.setKey(key);
                    }
                } else if (PropertyValidator.isValid(almId)
                        && (!PropertyValidator.isValid(saveInMapppings) || saveInMapppings != true)) {
                    preference = tfsPreferencesRepository.findByTfsProjectIdAndAlmIdAndKey(tfsProjectId, almId, key);
                    if (!PropertyValidator.isValid(preference)) {
                        preference = new TFSPreferences();
                        preference.setTfsProjectId(tfsProjectId);
                        preference.setAlmId(almId);
                        preference.setKey(key);
                    }
                }
                if (preference != null) {
                    preference.setValue(targetCategory);
                    tfsPreferencesRepository.save(preference);
                }
            }
        } else {
            statuses = statusRepository.findBySessionIdAndJiraStatusId(sessionId, jiraStatusId);
            if (PropertyValidator.isValid(statuses)) {
                statuses.forEach(x -> x.setCategory(targetCategory));
                statuses = statusRepository.save(statuses);
            }
        }
        return statuses;
    }

    @Override
    public void saveTFSLinkType(String linkTypes, String almAccountId) {
        JSONObject dataObjects;
        try {
            dataObjects = new JSONObject(linkTypes);
            JSONArray itemLinkTypes = dataObjects.getJSONArray("value");
            for (int i = 0; i < itemLinkTypes.length(); i++) {
                JSONObject linkTypeObject = itemLinkTypes.getJSONObject(i);
                if (PropertyValidator.isValid(linkTypeObject.getJSONObject("attributes"))) {
                    if (PropertyValidator.isValid(linkTypeObject.getJSONObject("attributes").get("usage"))
                            && linkTypeObject.getJSONObject("attributes").get("usage").equals("workItemLink")) {
                        ItemLinkType itemLinkType = new ItemLinkType();
                        itemLinkType.setName(linkTypeObject.getString("name"));
                        itemLinkType.setReferenceName(linkTypeObject.getString("referenceName"));
                        itemLinkType.setAlmAccountId(almAccountId);
                        itemLinkType.setUrl(linkTypeObject.getString("url"));
                        itemLinkType
                                .setDirectional((Boolean) linkTypeObject.getJSONObject("attributes").get("directional"));
                        itemLinkTypeRepository.save(itemLinkType);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ItemTypeScheme getItemTypeScheme(String type) {
        ItemType itemType = itemTypeRepository.findByTitle(type);
        if (!PropertyValidator.isValid(itemType)) {
            itemType = new ItemType();
            itemType.setTitle(type);
            itemType.setNested(true);
            itemType.setAllowedTypes(new String[0]);
            itemType = itemTypeRepository.save(itemType);
            WorkFlow workFlow = null;
            if (type.equals(EnumKendis.MILESTONE.getCode())) {
                List<WorkFlow> milestoneWorkflowList = workFlowRepository
                        .findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
                if (!PropertyValidator.isValid(milestoneWorkflowList)) {
                    milestoneWorkflowList.add(releaseTrainService.createMilestoneWorkFlow());
                }
                workFlow = milestoneWorkflowList.get(0);
            } else {
                workFlow = customRepository.createDefaultWorkflow("Default " + type + " Workflow", type);
            }
            FieldTemplate fieldTemplate = null;
            if (!PropertyValidator.isValid(fieldTemplate)) {
                fieldTemplate = new FieldTemplate();
                List<Fields> fields = new ArrayList<Fields>();
                if (EnumKendis.EPIC.getCode().toString().equals(type)) {
                    fields.add(new Fields("1", "Key", "textfield", null, false, true, false, false, null, null, null));
                    fields.add(
                            new Fields("2", "Title", "textfield", null, false, true, false, false, null, null, null));
                    fields.add(new Fields("3", "Description", "textarea", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("4", "Size", "numberfield", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("5", "Status", "status", new ArrayList<String>(), false, false, false, false,
                            null, null, null));
                    fields.add(new Fields("6", "Priority", "severity", new ArrayList<String>(), false, false, false,
                            false, null, null, null));
                    fields.add(new Fields("7", "Non Functional Requirements", "simpleEditor", new ArrayList<String>(),
                            false, false, false, false, null, null, null));
                    fields.add(new Fields("8", "Start Date", "datepicker", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("9", "Due Date", "datepicker", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("10", "Business Benefits", "simpleEditor", null, false, false, false, false,
                            null, null, null));
                    fields.add(new Fields("11", "Responsible", "userpicker", null, false, false, true, false, null,
                            null, null));
                    List<String> optionsForCardType = new ArrayList<String>();
                    optionsForCardType.add("Epic");
                    optionsForCardType.add("Feature");
                    optionsForCardType.add("User Story");
                    fields.add(new Fields("12", "Card Type", "singleselect", optionsForCardType, false, false, true,
                            false, null, null, null));
                    fields = fieldsRepository.save(fields);
                    fieldTemplate.setConfiguredFields(fields);
                    fieldTemplate.setType(type);
                    fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
                } else {
                    fields.add(
                            new Fields("1", "Title", "textfield", null, false, true, false, false, null, null, null));
                    fields.add(new Fields("2", "Description", "textarea", null, false, false, false, false, null, null,
                            null));
                    fields.add(new Fields("3", "Status", "status", new ArrayList<String>(), false, false, false, false,
                            null, null, null));
                    fields.add(new Fields("4", "Responsible", "userpicker", null, false, false, false, false, null,
                            null, null));
                    fields.add(new Fields("5", "Start Date", "datepicker", null, false, true, false, false, null, null,
                            null));
                    if (EnumKendis.PHASES.getCode().equals(type)) {
                        fields.add(new Fields("6", "End Date", "datepicker", null, false, true, false, false, null,
                                null, null));
                    }
                    fields.add(new Fields("7", "Type", "singleselect", new ArrayList<String>(), false, false, false,
                            false, null, null, null));
                    fields.add(new Fields("8", "Shape", "colorpicker", null, false, false, false, false, null, null,
                            null));
                    fields = fieldsRepository.save(fields);
                    fieldTemplate.setConfiguredFields(fields);
                    fieldTemplate.setType(type);
                    fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
                }
            }
            ItemTypeScheme itemTypeScheme = new ItemTypeScheme();
            itemTypeScheme.setItemType(itemType);
            itemTypeScheme.setWorkflow(workFlow);
            itemTypeScheme.setFieldsTemplate(fieldTemplate);
            itemTypeScheme = itemTypeSchemeRepository.save(itemTypeScheme);

            return itemTypeScheme;
        } else {
            return itemTypeSchemeRepository.findByItemType(itemType);
        }
    }

	@Override
	public List<ItemLinkType> createNewKendisLinkTypes() {
		ArrayList<ItemLinkType> itemLinkTypeList = new ArrayList<>();
		ItemLinkType itemLinkType = new ItemLinkType("Depends on", "Depends on", "DependsOn-OUT", "Dependent on", true,
				0);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Dependent on", "Dependent on", "DependentOn-IN", "Depends on", true,
				1);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Associated with", "Associated with", "AssociatedWith-OUT", "Associated By", true,
				2);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Associated By", "Associated By", "AssociatedBy-IN", "Associated with", true,
				3);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Is Blocking", "Is Blocking", "IsBlocking-OUT", "Blocked by", true,
				4);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Blocked by", "Blocked by", "BlockedBy-IN", "Is Blocking", true,
				5);
		itemLinkTypeList.add(itemLinkType);
		itemLinkTypeList = (ArrayList<ItemLinkType>) itemLinkTypeRepository.save(itemLinkTypeList);
		return itemLinkTypeList;
	}

	@Override
	public void sendEmailWithPdf(HashMap<String, Object> requestBody) {
		ArrayList<String> userIds = (ArrayList<String>) requestBody.get("userIds");
		HashMap<String, Object> dataJson = new HashMap<String, Object>();
		List<User> userList = null;
		String templateName = (String) requestBody.get("templateName");
		String boardType = (String) requestBody.get("boardType");
		String sessionUrl = "";
		if (PropertyValidator.isValid(userIds)) {
			userList = userRepository.findByIdIn(userIds);
		}
		String tenant = "";
		if (PropertyValidator.isValid(userList)) {
			tenant = userList.get(0).getTenant();
		}
		String downloadUrl = notificationServiceImpl.getBaseUrl(tenant) + "/download-pdf/"
				+ createDownloadPDFData((String) requestBody.get("img"));
		requestBody.put("downloadUrl", downloadUrl);
		String sessionBoardId = (String) requestBody.get("sessionBoardId");
		String endTag = (String) requestBody.get("urlTag");
		if (boardType.equalsIgnoreCase("tfs")) {
			sessionUrl = "/pisession?id=";
		} else {
			sessionUrl = "/session?id=";
		}
		String viewUrl = notificationServiceImpl.getBaseUrl(tenant) + sessionUrl
				+ sessionBoardId + endTag;
		requestBody.put("viewUrl", viewUrl);

		this.createEmailDataForSharing(requestBody, dataJson);

		List<String> recipientList = new ArrayList<String>();
		if (PropertyValidator.isValid(userList)) {
			for (User user : userList) {
				recipientList.add(user.getEmail());
			}
			mailSender.sendMail(recipientList, "Kendis -  Smart report", templateName, dataJson, true);
		}
	}

	/**
	 * Creates and sends an email with the sprint report link, falling back to the
	 * logged-in user's email when the session board has no recipient list.
	 * @param sprintID - Sprint ID for which the report is generated
	 * @param sessionBoardID - The session board ID for which the report is generated
	 */
	public void sendSprintReportEmail(String sprintID, String sessionBoardID) {
		String senderName = UserContextUtil.getUserContext().getLoggedInUser().getFullName();

		String templateName = "share_template";
		String boardType = "";
		HashMap<String, Object> dataJson = new HashMap<>();
		List<String> userIds = new ArrayList();
		List<User> userList = new ArrayList();
		List<String> userListByEmail = new ArrayList();
		
		SessionBoard sessionBoard = this.sessionBoardRepository.findOne(sessionBoardID);
		Session session = sessionBoard.getSession();
		if(PropertyValidator.isValid(sessionBoard.getUserListForSprintReportEmail())) {
			userList = this.userRepository.findByIdIn(userIds);
		}
		else {
			userListByEmail.add(UserContextUtil.getUserContext().getLoggedInUser().getEmail());
		}
		String tempHtml = "<div>Greetings from Kendis!</div><div>The Sprint report has been shared with you for board '"
				+ session.getTitle() + "'</div>";
		
		if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
			boardType = "/pisession?id=";
		} else {
			boardType = "/session?id=";
		}

		String viewUrl =
				boardType + "" + sessionBoardID + "&moreOptionsIndex=8&moreOptionsSubIndex=" + sprintID;
		
		dataJson.put("senderName", senderName);
		dataJson.put("viewReportURL", viewUrl);
		dataJson.put("downloadURL", "");
		dataJson.put("showViewReport", true);
		dataJson.put("body", tempHtml);
		dataJson.put("showDownloadReport", false);

		if(PropertyValidator.isValid(userList)) {
			for(User user: userList) {
				userListByEmail.add(user.getEmail());
			}
		}
		
		
		this.mailSender.sendMail(userListByEmail, "Kendis -  Sprint report", templateName, dataJson, true);
	}

	@Override
	public void createEmailDataForSharing(HashMap<String, Object> requestBody, HashMap<String, Object> dataJson) {
		String templateType = (String) requestBody.get("templateType");
		dataJson.put("senderName", UserContextUtil.getUserContext().getLoggedInUser().getFullName());
		dataJson.put("body", requestBody.get("body"));
		if (templateType.equalsIgnoreCase("Reports")) {
			dataJson.put("showViewReport", requestBody.get("showViewReport"));
			dataJson.put("showDownloadReport", requestBody.get("showDownloadReport"));
		}
		String downloadUrl = (String) requestBody.get("downloadUrl");
		String viewUrl = (String) requestBody.get("viewUrl");
		dataJson.put("downloadURL", downloadUrl);
		dataJson.put("viewReportURL", viewUrl);
	}

	@Override
	public BoardFilter createBoardFilter(BoardFilter boardFilter) {
		if (PropertyValidator.isValid(boardFilter)) {
			boardFilter = boardFilterRepository.save(boardFilter);
			User user = userRepository.findById(boardFilter.getUser().getId());
			boardFilter.setUser(user);
			return boardFilter;
		}
		return null;
	}

	@Override
	public void deleteBoardFilter(BoardFilter boardFilter) {
		try {
			if (PropertyValidator.isValid(boardFilter)) {
				boardFilterRepository.delete(boardFilter.getId());
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String createDownloadPDFData(String img) {
		String b64Image = img;
		String UUid = UUID.randomUUID().toString();
		MongoSyncUtils.storeData(UUid, b64Image, mongoConfig);
		String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
		String downloadUrl = "{\"_uuId\":\"" + UUid + "\",\"time\":\"" + timeStamp + "\"}";
		try {
			downloadUrl = EncDecUtility.encryptSimple(downloadUrl);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return downloadUrl;
	}

	@Override
	public HashMap<String, List<BoardFilter>> fetchBoardFilters(String sessionId, String userId) {
		List<BoardFilter> filterList = boardFilterRepository.findBySessionIdAndUserIdIsNullOrSessionIdAndUserId(sessionId,
				sessionId, userId);
		ArrayList<BoardFilter> quickFilter = new ArrayList();
		ArrayList<BoardFilter> myFilter = new ArrayList();
		HashMap<String, List<BoardFilter>> response = new HashMap<>();
		if (PropertyValidator.isValid(filterList)) {
			for(BoardFilter filter : filterList) {
				if(!PropertyValidator.isValid(filter.getType())) {
					if(PropertyValidator.isValid(filter.getUserId())) {
						myFilter.add(filter);
					}else {
						quickFilter.add(filter);
					}
				}
			}
			response.put("quickFilter", quickFilter);
			response.put("myFilter", myFilter);
			return response;
		}
		return null;
	}

	@Override
	public HashMap<String, List<BoardFilter>> fetchDependencyFilters(String sessionId, String userId)
			throws Exception {

		List<BoardFilter> filterList = customRepository.findDependencyFiltersBySessionAndUser(sessionId, userId);
		ArrayList<BoardFilter> quickFilter = new ArrayList();
		ArrayList<BoardFilter> myFilter = new ArrayList();
		HashMap<String, List<BoardFilter>> response = new HashMap<>();
		if (PropertyValidator.isValid(filterList)) {
			for(BoardFilter filter : filterList) {
				if(PropertyValidator.isValid(filter.getUserId())) {
					myFilter.add(filter);
				}else {
					quickFilter.add(filter);
				}
			}
			response.put("quickFilter", quickFilter);
			response.put("myFilter", myFilter);
			return response;
		}
		return null;
	}

	@Override
	public boolean checkDependencyStatusUpdateOnItemStatusUpdate(Object obj, String itemId,
			List<ItemLinkType> kendisLinkTypes, String key, Session session) {
		String linkDirection = "";
		String sourceItemId = "";
		String targetItemId = "";
		boolean ignoreIfWrongItem = true;
		String boardArrowDirectionSetting = session.getLineArrowDirection();
		//itemLinkObj assignment
		if (obj instanceof ItemLink) {
			ItemLink itemLink = (ItemLink) obj;
			String[] type = itemLink.getType().split("-");
			List<String> typeList = Arrays.asList(type);
			if (typeList.size() > 1) {
				linkDirection = typeList.get(1);
				linkDirection = (linkDirection.equals("Forward") ? "OUT" : "IN");

			}
			//Retrieve link  Direction from Kendis linkType
			else {
				ItemLinkType kendisItemLink = kendisLinkTypes.stream()
                    .filter(link -> link.getName().equals(itemLink.getType()))
                    .findAny()
                    .orElse(null);
				if (PropertyValidator.isValid(kendisItemLink)) {
					String[] KendisType = kendisItemLink.getReferenceName().split("-");
					List<String> KendisTypeList = Arrays.asList(KendisType);
					linkDirection = KendisTypeList.get(1);
				}
				else {
					linkDirection = "No Direction";
				}
			}
			//assignment of opening sourceItemId value
			if (PropertyValidator.isValid(itemLink.getSourceUserStoryId()))
			{
				sourceItemId = itemLink.getSourceUserStoryId();
			}
			else
			{
				sourceItemId = (itemLink.getSourceFeatureId() != null)?itemLink.getSourceFeatureId():itemLink.getSourceItemId();
			}
			if (PropertyValidator.isValid(itemLink.getTargetUserStoryId()))
			{
				targetItemId = itemLink.getTargetUserStoryId();
			}
			else
			{
				targetItemId = (itemLink.getTargetFeatureId() != null)?itemLink.getTargetFeatureId():itemLink.getTargetItemId();
			}
		}
		//ItemJiraDependency assignment
		else
		{
			ItemJiraDependency jD = (ItemJiraDependency) obj;
			if (PropertyValidator.isValid(jD.getTfsLinkType())) {
				String[] type = jD.getTfsLinkType().split("-");
				List<String> typeList = Arrays.asList(type);
				if (typeList.size() > 1) {
					linkDirection = typeList.get(1);
					linkDirection = (linkDirection.equals("Forward") ? "OUT" : "IN");
				}
				else {
					linkDirection = "No Direction";	
				}
			}
			else {
				linkDirection = jD.getDirection();
				if(linkDirection.equals("")) linkDirection = "No Direction";
			}		
			sourceItemId = jD.getSourceItemId();
			targetItemId = jD.getTargetItemId();
		}

		if ((boardArrowDirectionSetting.equals("Successor") && key.equals(Session.DependencyStatusOption.Target.toString())) ||
				(boardArrowDirectionSetting.equals("Predecessor") && key.equals(Session.DependencyStatusOption.Source.toString()))) {
			if ((linkDirection.equals("IN") && itemId.equals(targetItemId)) ||
					(linkDirection.equals("OUT") && itemId.equals(sourceItemId))) {
				ignoreIfWrongItem = false;
			}
		} else if ((boardArrowDirectionSetting.equals("Predecessor") && key.equals(Session.DependencyStatusOption.Target.toString())) ||
				(boardArrowDirectionSetting.equals("Successor") && key.equals(Session.DependencyStatusOption.Source.toString()))) {
			if ((linkDirection.equals("IN") && itemId.equals(sourceItemId)) ||
					(linkDirection.equals("OUT") && itemId.equals(targetItemId))) {
				ignoreIfWrongItem = false;
			}
		} else if (key.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
				ignoreIfWrongItem = false;
		}
		
		if(linkDirection.equals("No Direction")) {
			ignoreIfWrongItem = false;
		}

		return ignoreIfWrongItem;
	}

	@Override
	public TFSProject linkTFSProjectsWithAlm(String tfsProjectId, String almId, TFSProject tfsProject)
			throws BradevanJiraException {

		AlmAccount almAccount = almAccountRepository.findById(almId);
		try {
			TFSProject tfsProjectNew = fetchTFSProject(tfsProjectId, almAccount, tfsProject);
			if (PropertyValidator.isValid(tfsProjectNew)) {
				tfsProjectNew.setAlmId(almId);
			}
			tfsProjectNew.setAlmAccount(almAccount);

			return tfsProjectNew;
		} catch (BradevanJiraException e) {
			throw e;
		}
	}

	private TFSProject fetchTFSProject(String tfsProjectId, AlmAccount almAccount, TFSProject tfsProject)
			throws BradevanJiraException {
		if (PropertyValidator.isValid(tfsProject) && PropertyValidator.isValid(tfsProject.getId())) {
			if (PropertyValidator.isValid(tfsProject.getFetchedBy())) {
				AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(tfsProject.getFetchedBy(), almAccount);
				if (PropertyValidator.isValid(taggedAlmAccount)) {
					almAccount = taggedAlmAccount;
				}
			} else {
				// setting true for tagging current user
				almAccount.setIsTaggedUser(true);
			}
		}
		String tfsProjectStr = null;
		try {
			tfsProjectStr = tfsUtils.getTFSProject(tfsProjectId, almAccount);
		} catch (BradevanJiraException e) {
			throw e;
		}
		try {
			JSONObject projectObject = new JSONObject(tfsProjectStr);

			String id;
			if (PropertyValidator.isValid(tfsProject)) {
				id = tfsProject.getId();
			} else {
				id = ObjectId.get().toString();
			}
			String tfsId = projectObject.optString("id");
			String name = projectObject.getString("name");
			String url = projectObject.getString("url");
			String state = projectObject.getString("state");
			TFSProject tfsProjectTemp = new TFSProject(id, tfsId, name, url, state);
			tfsProjectTemp.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
	        
	        try {
	        	JSONObject capabilitiesObject = projectObject.getJSONObject("capabilities");
	            JSONObject processTemplateObject = capabilitiesObject.getJSONObject("processTemplate");
	            String templateName = processTemplateObject.getString("templateName");
	            String templateTypeId = processTemplateObject.getString("templateTypeId");
				tfsProjectTemp.setTfsProcessId(templateTypeId);
				tfsProjectTemp.setTfsProcessName(templateName);
			} catch (Exception e) {
				throw e;
			}
	        
	        if(PropertyValidator.isValid(tfsProject) && PropertyValidator.isValid(tfsProject.getId())){
	        	tfsProjectTemp.setId(tfsProject.getId());
	        	tfsProjectTemp.setItemEstimationField(tfsProject.getItemEstimationField());
	        	tfsProjectTemp.setSubItemEstimationField(tfsProject.getSubItemEstimationField());
	        	tfsProjectTemp.setItemDueDateField(tfsProject.getItemDueDateField());
	        	tfsProjectTemp.setSubItemDueDateField(tfsProject.getSubItemDueDateField());
	        	tfsProjectTemp.setItemStartDateField(tfsProject.getItemStartDateField());
	        	tfsProjectTemp.setItemEndDateField(tfsProject.getItemEndDateField());
	        	tfsProjectTemp.setLinkedWorkspaceKeys(tfsProject.getLinkedWorkspaceKeys());
	        	tfsProjectTemp.setLinkedConfigIds(tfsProject.getLinkedConfigIds());
	        	tfsProjectTemp.setHasMappingByCollectionId(tfsProject.getHasMappingByCollectionId());
	        	
	        }
			String tfsTeamsStr = tfsUtils.getProjectTeamsByPage(tfsProjectTemp.getTfsId(), almAccount);
			tfsProjectTemp.setTeamsStr(tfsTeamsStr);
			String classificationNodes = tfsUtils.getProjectAreaNodes(tfsProjectTemp.getTfsId(), null, almAccount);
			tfsProjectTemp.setClassificationNodes(classificationNodes);

			boolean updateProcess = false;
			if (PropertyValidator.isValid(tfsProject)) {
				updateProcess = true;
			}
			setProcessData(tfsProjectTemp, almAccount, updateProcess);
			createWebhookInTFS(almAccount, tfsProjectId);
			return tfsProjectTemp;
		} catch (JSONException e1) {
			throw e1;
		}
	}

	private void setProcessData(TFSProject tfsProject, AlmAccount almAccount, boolean forceUpdate) {
		try {
			String tfsAllFieldsStr = tfsUtils.getProjectAllFields(tfsProject.getTfsId(), almAccount);
			JSONObject allFieldsObject = new JSONObject(tfsAllFieldsStr);
			JSONArray fieldsArray = allFieldsObject.getJSONArray("value");
			Map<String, JSONObject> allFieldsMap = new HashMap<String, JSONObject>();
			for(int i = 0; i < fieldsArray.length(); i++) {
				try {
					JSONObject fieldObject = fieldsArray.getJSONObject(i);
					String fieldRefName = fieldObject.getString("referenceName");
					allFieldsMap.put(fieldRefName, fieldObject);
				} catch (Exception e) {
					throw e;
				}
			}
			
			String tfsItemTypesStr = tfsUtils.getProjectItemTypes(tfsProject.getTfsId(), almAccount);
			JSONObject itemTypesObject = new JSONObject(tfsItemTypesStr);
			JSONArray itemTypesArray = itemTypesObject.getJSONArray("value");
			JSONObject itemTypesWithFields = new JSONObject();
			tfsProject.setIconByItemType(new HashMap<String,String>());
			for (int i = 0; i < itemTypesArray.length(); i++) {
				try {
					JSONObject itemTypeObject = itemTypesArray.getJSONObject(i);
					
					String itemTypeName = itemTypeObject.getString("name");
					JSONObject icon = itemTypeObject.getJSONObject("icon");
					String iconURL = icon.getString("url");
					tfsProject.getIconByItemType().put(itemTypeName, iconURL);
					
					String itemTypeFields = tfsUtils.getProjectItemTypeFields(tfsProject.getTfsId(),
							itemTypeName, almAccount);
					itemTypesWithFields = new JSONObject(itemTypeFields);
					JSONArray itemTypeWithFieldsArray = itemTypesWithFields.getJSONArray("value");
					for (int j = 0; j < itemTypeWithFieldsArray.length(); j++) {
						JSONObject fieldObject = itemTypeWithFieldsArray.getJSONObject(j);
						if (!fieldObject.isNull("referenceName")) {
							if (allFieldsMap.containsKey(fieldObject.get("referenceName"))) {
								 JSONObject fieldMapObj = allFieldsMap.get(fieldObject.get("referenceName"));
								 fieldObject.put("type",  fieldMapObj.get("type"));
								 fieldObject.put("readOnly",  fieldMapObj.get("readOnly"));
							}
						}
					}
					itemTypeObject.put("fieldsWithAllowedValues", itemTypesWithFields);
					itemTypeObject.remove("fields");
					itemTypeObject.remove("fieldInstances");
					itemTypeObject.remove("xmlForm");
				} catch (Exception e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					String sStackTrace = sw.toString(); 
					LOGGER.error(" :: JSON Exception ..  "+sStackTrace);
				}
			}

			tfsProject.setItemTypesJSON(itemTypesObject.toString());
			tfsProject.setFieldsStr(tfsAllFieldsStr);

		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void saveBulkLinks(Map map) throws Exception {
		
		ArrayList kendisItemLinkIds = (ArrayList)map.get("kendisItemLinks");
		ArrayList almItemLinkIds = (ArrayList)map.get("almItemLinks");
		Map fieldsMap = (Map)map.get("fieldsMap");
		String requestId = (String)map.get("requestId");
		String sessionId = (String) map.get("sessionId");
		String solutionBoardId = (String) map.get("solutionBoardId");
		
		LOGGER.error("Checking Lock");
		
		// Fail if the session or solution board is locked
		if (PropertyValidator.isValid(sessionId))
			customRepositoryImpl.checkIfSessionLocked(sessionId, "Bulk save");
		else if(PropertyValidator.isValid(solutionBoardId))
			customRepositoryImpl.checkIfSolutionBoardLocked(solutionBoardId, "Bulk save", EnumKendis.DEPENDENCY.getCode());
		
		ArrayList<ItemJiraDependency> reverseItemJiraDependenciesToUpdate = new ArrayList<ItemJiraDependency>();
		
		//bulk update of internal dependencies
		List<ItemLink> itemLinksToUpdate = null;
		List<ItemJiraDependency> itemJiraDependenciesToUpdate = null;
		
		
		if (PropertyValidator.isValid(kendisItemLinkIds)) {
			//updating internal dependency
			itemLinksToUpdate = itemLinkRepository.findByIdIn(kendisItemLinkIds);
			
			updateItemLinkObject(itemLinksToUpdate, fieldsMap);
		}
	   
		if (PropertyValidator.isValid(almItemLinkIds)) {
			//update jira links
			itemJiraDependenciesToUpdate = itemJiraDependencyRepository.findByIdIn(almItemLinkIds);
			
			if (PropertyValidator.isValid(itemJiraDependenciesToUpdate)) {
				for (ItemJiraDependency itemjiraDependency : itemJiraDependenciesToUpdate) {
					if(PropertyValidator.isValid(itemjiraDependency.getSourceItemId())
							&& PropertyValidator.isValid(itemjiraDependency.getTargetItemId())) {
						ItemJiraDependency reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(
								itemjiraDependency.getTargetItemId(), itemjiraDependency.getSourceItemId());
						
						if (PropertyValidator.isValid(reverseDependency)) {
							reverseItemJiraDependenciesToUpdate.add(reverseDependency);
							//Carry the solution status over to the reverse dependency
							if (PropertyValidator.isValid(fieldsMap.get("solutionStatuses"))) {
								Map statusMap = (Map)fieldsMap.get("solutionStatuses");
								if(PropertyValidator.isValid(statusMap.get(itemjiraDependency.getId()))) {
									statusMap.put(reverseDependency.getId(), statusMap.get(itemjiraDependency.getId()));
								}
							}
						}
					}
				}

				updateItemJiraDependencyObject(itemJiraDependenciesToUpdate, fieldsMap, true);
			}
			updateItemJiraDependencyObject(reverseItemJiraDependenciesToUpdate, fieldsMap, false);
			
		}
	    
		int chunkSize = 5;
	    
	    //Bulk Save
	    if (PropertyValidator.isValid((itemLinksToUpdate))) {
		    for (int i = 0; i < itemLinksToUpdate.size(); i += chunkSize) {
		        // Calculate current chunk end index
		        int end = Math.min(i + chunkSize, itemLinksToUpdate.size());
	
		        // Extract sublist (current chunk)
		        List<ItemLink> chunk = itemLinksToUpdate.subList(i, end);
	
		        // Save the chunk
		        chunk = itemLinkRepository.save(chunk);
		       
		        //Push the update of the chunk
	        	JSONObject pushJson = new JSONObject();
				ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			    ow.writeValueAsString(itemLinksToUpdate);
			    pushJson.put("links", chunk);
			    pushJson.put("updated", chunk.size());
			    pushJson.put("type", "kendisLink");
			    pushJson.put("metaMap",true);
	        	if(PropertyValidator.isValid(requestId)) {
					pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
				}
		    }
	    }
	    
	    if (PropertyValidator.isValid(itemJiraDependenciesToUpdate)) {
		    for (int i = 0; i < itemJiraDependenciesToUpdate.size(); i += chunkSize) {
		        // Calculate current chunk end index
		        int end = Math.min(i + chunkSize, itemJiraDependenciesToUpdate.size());
	
		        // Extract sublist (current chunk)
		        List<ItemJiraDependency> chunk = itemJiraDependenciesToUpdate.subList(i, end);
	
		        // Save the chunk
		        chunk = itemJiraDependencyRepository.save(chunk);
		        
		        //Push the update of the chunk
	        	JSONObject pushJson = new JSONObject();
				ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			    ow.writeValueAsString(itemJiraDependenciesToUpdate);
			    
			    pushJson.put("links", chunk);
			    pushJson.put("updated", chunk.size());
			    pushJson.put("type", "almLink");
			    pushJson.put("metaMap",true);
	        	if(PropertyValidator.isValid(requestId)) {
					pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
				}
		        
		    }
	    }
	    
	    LOGGER.error("Reached end of iteration");
	    
	    //on complete we push a response with completed status
	    JSONObject pushJson = new JSONObject();
		ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
	    ow.writeValueAsString(itemLinksToUpdate);
	    pushJson.put("completed", true);
	    pushJson.put("metaMap",true);
	    if(PropertyValidator.isValid(requestId)) {
			pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
		}

	    if(PropertyValidator.isValid(reverseItemJiraDependenciesToUpdate))
	    	itemJiraDependencyRepository.save(reverseItemJiraDependenciesToUpdate);
	    
	    LOGGER.error("Opening Lock");
	    
	    if(PropertyValidator.isValid(sessionId))
			customRepositoryImpl.removeSessionLock(sessionId);
	    else if(PropertyValidator.isValid(solutionBoardId))
			customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.DEPENDENCY.getCode());
	}

	public void updateItemLinkObject(List<ItemLink> links, Map fieldsMap) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		for (ItemLink itemLink : links) {
			if(fieldsMap.containsKey("status")) {
				Map statusMap = (Map)fieldsMap.get("status");
				Status status = new Status((String)statusMap.get("id"));
				status.setTitle((String)statusMap.get("title"));
				status.setCategory((String)statusMap.get("category"));
				//Check if there is change in Status to trigger notification
				if (PropertyValidator.isValid(itemLink.getWfStatus()) && !itemLink.getWfStatus().getId().equals(status.getId())) {
					try {
						String json = mapper.writeValueAsString(itemLink);
						ItemLink notifiedItemLink = mapper.readValue(json, ItemLink.class);
						notifiedItemLink.setWfStatus(status);
						notificationServiceImpl.startNotificationThread(notifiedItemLink, itemLink, "dependency_statuschange_template", false, "");
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
				itemLink.setWfStatus(status);
				
			}
			if(fieldsMap.containsKey("solutionStatuses")) {
				Map statusMap = (Map)fieldsMap.get("solutionStatuses");
				if (statusMap.containsKey(itemLink.getId())) {
					Map status = (Map)statusMap.get(itemLink.getId());
					Status statusObj = new Status((String)status.get("id"));
					statusObj.setTitle((String)status.get("title"));
					statusObj.setCategory((String)status.get("category"));
					itemLink.setWfStatus(statusObj);
				}
			}
			if (fieldsMap.containsKey("responsible")) {
				Map respMap = (Map)fieldsMap.get("responsible");
				if (PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = userRepository.findById((String)respMap.get("id"));
					//Check if there is change in Responsible to trigger notification
					if (PropertyValidator.isValid(itemLink.getResponsible()) && !itemLink.getResponsible().getId().equals(resp.getId())) {
						try {
							String json = mapper.writeValueAsString(itemLink);
							ItemLink notifiedItemLink = mapper.readValue(json, ItemLink.class);
							notifiedItemLink.setResponsible(resp);
							notificationServiceImpl.startNotificationThread(notifiedItemLink, itemLink, "dependency_responsible_template", false, "");
						} catch (JsonProcessingException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
					itemLink.setResponsible(resp);
				}else {
					itemLink.setResponsible(null);
				}
			}
			if (fieldsMap.containsKey("reporter")) {
				Map respMap = (Map)fieldsMap.get("reporter");
				if (PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = new User((String)respMap.get("id"));
					itemLink.setReporter(resp);
				}else {
					itemLink.setReporter(null);
				}
				
			}
			if (fieldsMap.containsKey("targetDate")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date due = sdf.parse((String)fieldsMap.get("targetDate"));
					itemLink.setDueDate(due);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if (fieldsMap.containsKey("raisedOn")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date raisedOn = sdf.parse((String)fieldsMap.get("raisedOn"));
					itemLink.setRaisedOn(raisedOn);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if(fieldsMap.containsKey("comment")) {
				String text = (String)fieldsMap.get("comment");
				Conversation conv = new Conversation();
				conv.setText(text);
				User convoUser= new User(UserContextUtil.getUserContext().getLoggedInUser().getId());
				conv.setUser(convoUser);
				conv = conversationRepository.save(conv);
				itemLink.getConversations().add(conv);
			}
			
			if (PropertyValidator.isValid(itemLink.getAlmLinkId())){
				almSyncService.syncKendisAndAlmLink(itemLink);
			}
		}
	}

	public void updateItemJiraDependencyObject(List<ItemJiraDependency> links, Map fieldsMap, Boolean original) throws Exception {
		for (ItemJiraDependency itemLink : links) {
			
			if(fieldsMap.containsKey("status")) {
				Map statusMap = (Map)fieldsMap.get("status");
				Status status = new Status((String)statusMap.get("id"));
				status.setCategory((String)statusMap.get("category"));
				itemLink.setWfStatus(status);
				
			}
			if (fieldsMap.containsKey("solutionStatuses")) {
				Map statusMap = (Map)fieldsMap.get("solutionStatuses");
				if (statusMap.containsKey(itemLink.getId())) {
					Map status = (Map)statusMap.get(itemLink.getId());
					Status statusObj = new Status((String)status.get("id"));
					itemLink.setWfStatus(statusObj);
				}
			}
			if (fieldsMap.containsKey("responsible")) {
				Map respMap = (Map)fieldsMap.get("responsible");
				if (PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = userRepository.findById((String)respMap.get("id"));
					itemLink.setResponsible(resp);
				}else {
					itemLink.setResponsible(null);
				}
			}
			if (fieldsMap.containsKey("reporter")) {
				Map respMap = (Map)fieldsMap.get("reporter");
				if (PropertyValidator.isValid(respMap) && !respMap.isEmpty()) {
					User resp = new User((String)respMap.get("id"));
					itemLink.setReporter(resp);
				}else {
					itemLink.setReporter(null);
				}
			}
			if (fieldsMap.containsKey("targetDate")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date due = sdf.parse((String)fieldsMap.get("targetDate"));
					itemLink.setDueDate(due);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if (fieldsMap.containsKey("raisedOn")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				try {
					Date raisedOn = sdf.parse((String)fieldsMap.get("raisedOn"));
					itemLink.setRaisedOn(raisedOn);
				} catch (ParseException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if(fieldsMap.containsKey("comment")) {
				String text = (String)fieldsMap.get("comment");
				Conversation conv = new Conversation();
				conv.setText(text);
				User convoUser= new User(UserContextUtil.getUserContext().getLoggedInUser().getId());
				conv.setUser(convoUser);
				conv = conversationRepository.save(conv);
				itemLink.getConversations().add(conv);
			}
			
			if (original && PropertyValidator.isValid(itemLink.getJiraDependencyId())){
				almSyncService.syncKendisAndAlmLink(itemLink);
			}
		}
	}

	@Override
	public HashMap<String, Object> resyncIterationPathsOfProject(String projectId, String almId)
			throws BradevanJiraException {

		HashMap<String, Object> result = new HashMap<String, Object>();
		TFSProject project = tfsProjectRepository.findOne(projectId);
		AlmAccount almAccount = almAccountRepository.findById(almId);
		if (PropertyValidator.isValid(project)) {
			try {
				String classificationNodes = tfsUtils.getProjectAreaNodes(project.getTfsId(), null, almAccount);
				project.setClassificationNodes(classificationNodes);
				project = tfsProjectRepository.save(project);
				result.put("success", true);
				result.put("project", project);
			} catch (BradevanJiraException ex) {
				throw ex;
			}
		}
		return result;
	}

	@Override
	public HashMap copyFilter(HashMap copyFilterRequest) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		HashMap<String, Object> copyFilter = (HashMap<String, Object>) copyFilterRequest.get("copyFilter");
		String sessionId = (String) copyFilterRequest.get("sessionId");
		String newFilterName = (String) copyFilterRequest.get("newFilterName");
		
		// First check if filter name already exists
        boolean nameExists = customRepositoryImpl.checkFilterNameExists(sessionId, newFilterName);
        
        if (nameExists) {
            response.put("success", false);
            response.put("nameConflict", true);
            response.put("message", "A filter with this name already exists. Please enter a new name.");
            return response;
        }
		
		// Fetch the original filter
		Query findQuery = new Query(Criteria.where("_id").is(new ObjectId((String) copyFilter.get("id"))));
		
		// Restrict the lookup to the current tenant
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		findQuery.addCriteria(Criteria.where("tenant").is(tenant));
		
		BasicDBObject originalFilter = mongoTemplate.findOne(findQuery, BasicDBObject.class, "boardFilter");
		
		if (originalFilter != null) {
			// Create a new BoardFilter object
			BoardFilter newFilter = new BoardFilter();
			
			// Set basic properties
			newFilter.setFilterName(newFilterName);
			newFilter.setSessionId(sessionId);
			newFilter.setDescription((String) originalFilter.get("description"));
			newFilter.setFilters((String) originalFilter.get("filters"));
			newFilter.setType((String) originalFilter.get("type"));
			
			Object userId = originalFilter.get("userId");
			if (userId != null) {
				newFilter.setUserId((String) userId);
			}
			
			// Handle the user reference
			DBRef userRef = (DBRef) originalFilter.get("user");
			
			// Point the new filter at the same user
			User user = new User();
			user.setId(userRef.getId().toString());
			newFilter.setUser(user);
			
			// Create the filter
			createBoardFilter(newFilter);
			response.put("success", true);
			response.put("message", "Filter copied successfully");
		} else {
			response.put("success", false);
			response.put("message", "Original filter not found");
		}
		
		return response;
	}
}
