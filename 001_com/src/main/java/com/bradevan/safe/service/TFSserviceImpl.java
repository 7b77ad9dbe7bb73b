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

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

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
			String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
			return tfsProjectStr;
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
				String tfsId = projectObject.getString("id");
				String name = projectObject.getString("name");
				String url = projectObject.getString("url");
				String state = projectObject.getString("state");
				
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
	public List<TFSProject> linkTFSProjectsWithSession(String tfsProjectIds, String sessionId, TFSProject tfsProject) throws BradevanJiraException {
		// The session must exist and carry a TFS ALM configuration; its account is used for every
		// TFS call.
		Session session = (Session) sessionRepository.findOne(sessionId);
		AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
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
}
