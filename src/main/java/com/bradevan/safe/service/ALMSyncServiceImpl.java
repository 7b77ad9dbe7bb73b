package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraUser;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.entity.JiraOauthToken;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmInfoRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.JiraAlmAccountMetaRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.JiraProjectStatusesRepository;
import com.bradevan.safe.persistence.repository.JiraRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.UserBoardLocationRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.JiraConnectVO;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.springframework.transaction.annotation.Transactional;
import com.google.gson.internal.LinkedTreeMap;
import com.bradevan.safe.alm.jira.bo.JiraBoard;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.utils.MongoSyncUtils;
import java.util.HashSet;
import java.util.UUID;
import org.json.JSONArray;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.alm.jira.bo.JiraSearchRequest;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.KendisUtils;
import java.util.Set;
import org.springframework.security.core.context.SecurityContextHolder;
import com.bradevan.safe.alm.jira.bo.JiraIssueLink;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.Date;
import java.util.LinkedHashSet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.utils.WebhookActivityUtil;
import org.bson.types.ObjectId;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import java.util.LinkedList;
import org.springframework.data.mongodb.core.query.Update;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBRef;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.google.common.collect.Sets;
import com.bradevan.safe.alm.jira.bo.JiraProjectStatuses;
import com.bradevan.safe.alm.jira.bo.JiraTransition;
import com.bradevan.safe.alm.jira.bo.JiraTransitionWrapper;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import java.util.Optional;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkTypeArrayWrapper;
import com.bradevan.safe.alm.jira.bo.JiraItemFilter;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.EncDecUtility;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import com.bradevan.safe.persistence.entity.AlmError;
import org.springframework.util.MultiValueMap;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionBoardWsjFAlmConfiguration;
import com.bradevan.safe.alm.jira.bo.JiraField.FIXED;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.ScoreParam;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.UserBoardLocation;
import com.bradevan.safe.utils.PushSender;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.utils.DateUtils;
import com.bradevan.safe.vos.MappedFieldVO;
import org.supercsv.prefs.CsvPreference;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import org.springframework.http.HttpStatus;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService 
{
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
    private ImportUtil importUtil;
	
	@Autowired
    private AppConfig.MongoConfig mongoConfig;
	
	@Autowired
    private  JiraRepository<Serializable> jiraRepository;
	
	@Autowired
    private  UserBoardLocationRepository userBoardLocationRepository;
	
	@Autowired
    private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;
	
	@Autowired
    private Environment env;
	
	 @Autowired
	 ImportService importService;
	 
	 @Autowired
	 private WorkSpaceRepository workSpaceRepository;
	 
	 @Autowired
	 private StateRepository stateRepository;
	 
	 @Autowired
	 private StateSchemeRepository stateSchemeRepository;
	 
	 @Autowired
	 private WorkFlowRepository workFlowRepository;
	 
	  @Autowired
	  private SessionBoardRepository sessionBoardRepository;
	    
	  @Autowired
	  private SessionRepository sessionRepository;
	    
	  @Autowired
	  private JiraFieldRepository jiraFieldRepository;
	    
	  @Autowired
	  private ItemRepository itemRepository;

	  @Autowired
	  private ScoreCardRepository scoreCardRepository;
	  
	  @Autowired
	  private JiraProjectStatusesRepository jiraProjectStatusesRepository;

	  @Autowired
	  private CustomRepositoryImpl<?> customRepositoryImpl;

	  @Autowired
	  private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

	  @Autowired
	  private AlmInfoRepository almInfoRepository;

	  @Autowired
	  private ContainerRepository containerRepository;

	  @Autowired
	  private TeamRepository teamRepository;

	  @Autowired
	  private ItemJiraDependencyRepository itemJiraDependencyRepository;

	  @Autowired
	  private AlmAccountRepository almAccountRepository;
	  
	  @Autowired
	  private ExportUtil exportUtil;
	    
	  @Autowired
	  private ItemSyncMapperRepository itemSyncMapperRepository;
	  
	  @Autowired
	  private AlmErrorRepository almErrorRepository;
	  
	  @Autowired
	  private StatusRepository statusRepository;
	  
	  @Autowired
	  private PushResponseRepository pushResponseRepository;
	  
	  @Autowired
	  private JiraIssueRepository jiraIssueRepository;
	  
	  @Autowired
	  private JiraAlmAccountMetaRepository jiraAlmAccountMetaRepository; 
	  
	  
	  @Autowired
	  private TeamContainerRepository teamContainerRepository;
	  
	  
	  @Autowired
	  private ItemLinkRepository itemLinkRepository;
	    
	  @Autowired
	  private RiskRepository riskRepository;

	  @Autowired
	  private TeamSprintVelocityRepository teamSprintVelocityRepository;

	  @Autowired
	  private TFSservice tfsService;
	    
	  @Autowired
	  private AlmConfigurationsRepository almConfigurationsRepository;

	  @Autowired
	  UserService userservice;

	  @Autowired
	  private UserRepository userRepository;
	  
	  @Autowired
	  private PlanService planService;

	  @Autowired
	  private EpicFeaturesRepository epicFeaturesRepository;

	  @Autowired
	  private ItemLinkTypeRepository itemLinkTypeRepository;
	 
	  @Autowired
	  private UserService userService;

	  @Autowired
	  private ServerCacheRepository serverCacheRepository;
	  
	  @Autowired
	  private ReleaseTrainService releaseTrainService;

	  @Autowired
	  private ScoreCardService scoreCardService;
	    
	  
	

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ALMSyncServiceImpl.class);


	/**
	 * Parses or fetches Jira field metadata for an ALM account, stamps each field with the account
	 * id and tenant, and stores the list. It also records which custom fields hold the epic link,
	 * epic name, epic colour and issue colour.
	 */
	@Override
	public List<JiraField> retrieveJiraFields(final AlmAccount almAccount, String fieldsJSON) 
	{
		List<JiraField> fields = new ArrayList<JiraField> ();
		Gson gson = new Gson();
		// A null fieldsJSON means fetch the fields live from Jira. Otherwise the given JSON is
		// parsed as a collection of JiraField.
		if (fieldsJSON == null){
		   fields = importUtil.retrieveJiraFieldsList(almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
		
		} else {
			Type fieldsType = new TypeToken<Collection<JiraField>>() {
		    }.getType();
			if(fieldsJSON !=null){
				Collection<JiraField> searchResult = gson.fromJson(fieldsJSON, fieldsType);
				fields = new ArrayList<JiraField>(searchResult);
			}
		}
			
		boolean saveAlmAgain = false;
	    // A null list from importUtil skips all saving, and null is returned.
	    if(fields!=null)
	    {
	    	for(JiraField field: fields) 
	    	{ 
	    		field.setAlmAccountId(almAccount.getId());
	    		field.setTenant(almAccount.getTenant());
	    		
	    		if(PropertyValidator.isValid(field.getSchema()) && PropertyValidator.isValid(field.getSchema().getCustom())) 
	    		{
	    			// The stored label and clause are refreshed when the field was renamed or no
	    			// clause is stored yet. The clause is the first Jira clause name, or the field
	    			// name when Jira reports none.
	    			if(field.getSchema().getCustom().contains("gh-epic-link") && 
	    					(!field.getName().equals(almAccount.getJiraEpicLinkLabel())  || !PropertyValidator.isValid(almAccount.getJiraEpicLinkClause()) 
	    							) ) 
	    			{
	    				almAccount.setJiraEpicLinkLabel(field.getName());
	    				if(PropertyValidator.isValid(field.getClauseNames()) && field.getClauseNames().length >=1) {
	    					almAccount.setJiraEpicLinkClause(field.getClauseNames()[0]);
	    				} else {
	    					almAccount.setJiraEpicLinkClause(field.getName());
	    				}
						saveAlmAgain = true;
						
	    			} 
	    			else if(field.getSchema().getCustom().contains("gh-epic-label") && 
	    					(!field.getName().equals(almAccount.getJiraEpicNameLabel()) || !PropertyValidator.isValid(almAccount.getJiraEpicNameClause()) 
	    							)  ) 
	    			{
						almAccount.setJiraEpicNameLabel(field.getName());
						if(PropertyValidator.isValid(field.getClauseNames()) && field.getClauseNames().length >=1) {
	    					almAccount.setJiraEpicNameClause(field.getClauseNames()[0]);
	    				} else {
	    					almAccount.setJiraEpicNameClause(field.getName());
	    				}
	    				saveAlmAgain = true;
	    				
	    			}
	    			
	    			// Colour fields are checked separately from the epic link and epic name
	    			// checks. They store the field id, not the name.
	    			if(field.getSchema().getCustom().contains("gh-epic-color")) 
	    			{
	    				almAccount.setJiraEpicColor(field.getId());
						saveAlmAgain = true;
						
	    			}
	    			else if(field.getSchema().getCustom().contains("jsw-issue-color")) 
	    			{
	    				almAccount.setJiraIssueColor(field.getId());
						saveAlmAgain = true;
						
	    			}
	    		}
	    	} 
	    	try	{
	    		// Field rows for this account and tenant are replaced wholesale. A failing delete
	    		// is ignored, so the save below still runs.
	    		jiraFieldRepository.deleteByAlmAccountIdAndTenant(almAccount.getId(), almAccount.getTenant());
	    	} catch (Exception e) {
	    		
	    	}
	    	jiraFieldRepository.save(fields);
			
			// Epic name, epic link or color fields changed in Jira: update the stored ALM account for future use
			if(saveAlmAgain)	{
				// Reload the stored account and copy only the six epic and colour values onto it.
				// Nothing else on the in-memory almAccount is persisted here.
				AlmAccount accountToBeSaved = this.almAccountRepository.findById(almAccount.getId());
				accountToBeSaved.setJiraEpicLinkLabel(almAccount.getJiraEpicLinkLabel());
				accountToBeSaved.setJiraEpicLinkClause(almAccount.getJiraEpicLinkClause());
				accountToBeSaved.setJiraEpicNameLabel(almAccount.getJiraEpicNameLabel());
				accountToBeSaved.setJiraEpicNameClause(almAccount.getJiraEpicNameClause());
				accountToBeSaved.setJiraEpicColor(almAccount.getJiraEpicColor());
				accountToBeSaved.setJiraIssueColor(almAccount.getJiraIssueColor());
				almAccountRepository.save(accountToBeSaved);
			}
	    }
	    return fields;
	}


	/**
	 * Returns the account's Jira fields as raw JSON. The jiraAlmAccountMeta collection serves as a
	 * per-tenant cache, and Jira is called only when needed.
	 */
	@Override
	public String retrieveJiraFieldsJSON(final AlmAccount almAccount, boolean eagerFetch) 
	{
		String jiraFieldsStr = null;
		try {
			if(!eagerFetch)	{
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));
				query.addCriteria(Criteria.where("almAccountId").is(almAccount.getId()));
				DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
													.getCollection("jiraAlmAccountMeta")
													.find(query.getQueryObject());
				// Only the first matching meta document is read.
				if (dbCursorPrefix.hasNext())	{
					DBObject vo = dbCursorPrefix.next();
					if(PropertyValidator.isValid(vo)) {
						jiraFieldsStr =  (String) vo.get("jiraFields");
					}
				}
			}
			
			// Jira is called on eagerFetch, or when no cached JSON is found. The fresh JSON
			// refreshes the cache and is re-parsed through retrieveJiraFields. That also rewrites
			// the field rows and may update the account's epic settings.
			if (!PropertyValidator.isValid(jiraFieldsStr) || eagerFetch){
				jiraFieldsStr = importUtil.retrieveJiraFieldsJSON(almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
				JiraAlmAccountMeta accountMeta = jiraAlmAccountMetaRepository.findByAlmAccountId(almAccount.getId());
				if(!PropertyValidator.isValid(accountMeta))	{
					accountMeta = new JiraAlmAccountMeta(almAccount.getId());
				}
				accountMeta.setJiraFields(jiraFieldsStr);
				accountMeta = jiraAlmAccountMetaRepository.save(accountMeta);
				this.retrieveJiraFields(almAccount, jiraFieldsStr);
			}
			return jiraFieldsStr;
		} catch(BradevanJiraException vJe) {
			LOGGER.error("FAILED.. retrieveJiraFieldsJSON .", vJe);
			// Only Jira errors are logged here. They are rethrown so the caller still sees the
			// failure.
			throw vJe;
		}
	}
	
	/**
	 * Reads cached fields JSON for several accounts in the current tenant, without calling Jira.
	 */
	@Override
	public HashMap<String, Object> retrieveJiraFields(List<String> almAccountIds) 
	{
		HashMap<String, Object> fieldsByALM = new HashMap<String, Object>();
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query();
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("almAccountId").in(almAccountIds));
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
												.getCollection("jiraAlmAccountMeta")
												.find(query.getQueryObject());
			while (dbCursorPrefix.hasNext())	
			{
				DBObject vo = dbCursorPrefix.next();
				// Maps an account id to its raw cached fields JSON. Ids with no cached document
				// are absent. If several documents match one id, the last one read wins.
				fieldsByALM.put((String) vo.get("almAccountId") , (String) vo.get("jiraFields"));
			}
		} catch(Exception vJe) {
			LOGGER.error("FAILED.. retrieveJiraFields .", vJe);
		}
		
		return fieldsByALM;
	}
	

	/**
	 * Builds a transient AlmAccount from request parameters and checks the login against Jira. The
	 * param map is modified in place.
	 */
	@Override
	public String validateJiraUser(HashMap<String, Object> param) 
	{
		
		// Keeps the url, username and password as the caller sent them. The Jira Connect branch
		// below overwrites url and username on almAcc, but validation still receives these
		// originals alongside the modified almAcc.
		String[] jiraFields = new String[3];
		jiraFields[0] = (String)param.get("url");
		jiraFields[1] = (String)param.get("username");
		jiraFields[2] = (String)param.get("password");
		AlmAccount almAcc = new AlmAccount();
		almAcc.setId((String)param.get("almAccountId"));
		almAcc.setUrl((String)param.get("url")); 
		almAcc.setUsername((String)param.get("username"));
		almAcc.setPassword((String)param.get("password"));
		almAcc.setIsPatOn((Boolean) param.get("isPatOn"));
		almAcc.setClientId((String)param.get("clientId"));
		almAcc.setSecretKey((String)param.get("secretKey"));
		
		// With no OAuth token, the plain url, username and password login is used.
		if (!PropertyValidator.isValid(param.get("jiraOauthToken"))) {
			//user given. proceed
		} else {
			Map<String, String> jiraOauthTokenMap = new Gson().fromJson((String)param.get("jiraOauthToken"), Map.class);
			JiraOauthToken jiraOauthToken = new JiraOauthToken();
			// Cloud, or server OAuth 2.0, tokens go through the full parser. Other server tokens
			// copy the OAuth 1 style fields one by one.
			if (JiraUtils.getBooleanValue(jiraOauthTokenMap.get("isCloud")) 
					|| JiraOauthToken.ServerAuthType.AUTH_2_0.name().equals(jiraOauthTokenMap.get("serverAuthType"))){
				jiraOauthToken = JiraUtils.parseJiraAuthTokenMap(jiraOauthTokenMap);
			} else {
				jiraOauthToken.setConsumerKey(jiraOauthTokenMap.get("consumerKey"));
				jiraOauthToken.setPrivateKey(jiraOauthTokenMap.get("privateKey"));
				jiraOauthToken.setOauthToken(jiraOauthTokenMap.get("oauthToken"));
				jiraOauthToken.setOauthVerfier(jiraOauthTokenMap.get("oauthVerfier"));
				jiraOauthToken.setAccessToken(jiraOauthTokenMap.get("accessToken"));
			}
			almAcc.setJiraAuthRedirectURL(String.valueOf(param.get("jiraAuthRedirectURL")));
			almAcc.setJiraOauthToken(jiraOauthToken);
			almAcc.setOAuthTokenOwnerUserId((String)param.get("OAuthTokenOwnerUserId"));
			// Defaults to an admin account when the flag is absent.
			almAcc.setAdminAlmAcc((Boolean)param.getOrDefault("isAdminAlmAcc", true));
		}
		
		
		String originalUrl = (String)param.get("url");
		Boolean saveNewConnectAccount = Boolean.FALSE; 
		// Jira Connect is used only when useConnect is the string "true", in any case.
		if(PropertyValidator.isValid(param.get("useConnect")) && "true".equalsIgnoreCase((String)param.get("useConnect"))) 
		{
			almAcc.setUsingJiraConnect(true);
			almAcc.setAtlassianHostDomainId(
					(String)param.get("jiraHostId"));
			String jiraHostUsername = (String)param.get("jiraHostUsername");
			if (PropertyValidator.isValid(jiraHostUsername)) {
				// The host username is treated as an email. The matching Jira user's key becomes
				// the login username.
				JiraUser jiraUser = importUtil.retrieveJiraUserByEmailId(jiraHostUsername, null, null, almAcc);
				jiraHostUsername = jiraUser.getKey();
				almAcc.setUsername(jiraHostUsername);
				saveNewConnectAccount = Boolean.TRUE;
			} else {
				// With no host username, the login comes from the Connect account stored for this
				// host id.
				JiraConnectVO connectVo = this.getConnectAccountUser(almAcc.getAtlassianHostDomainId());
				almAcc.setUsername(connectVo.getJiraKey());
			}
			almAcc.setUrl((String)param.get("jiraHostUrl"));
			LOGGER.warn("LOG: useConnect --> login viaplugin . URL = "+ param.get("url"));
		}
		
		String result = importUtil.validateJiraUser(jiraFields[0], jiraFields[1], jiraFields[2], almAcc);
		// Hands back the token as held on almAcc after validation, as a string, or null when there
		// is none.
		param.put("jiraOauthToken", 
				PropertyValidator.isValid(almAcc.getJiraOauthToken()) ? 
						almAcc.getJiraOauthToken().toString() 
						: null);
		if (Boolean.TRUE.equals(saveNewConnectAccount)) {
			
		}
		return  result;
	}

	/**
	 * Validates the user's own ALM credentials first, under profileUser, then the account's
	 * credentials, under almUser. Failures are reported in the map rather than thrown.
	 */
	@Override
	public HashMap<String, Object> validateAlmAccountUser(AlmAccount almAccount, User user) 
	{
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			if(user != null) 
			{
				AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(), user);
				if (PropertyValidator.isValid(almAccUser)) {
					JSONObject profileObject = new JSONObject();
					try {	
						// This is the same object as almAccount, not a copy. The token, owner id
						// and flags set below stay on the caller's account and are still present
						// when the account credentials are validated further down.
						AlmAccount almAccountForUser = almAccount;
						almAccountForUser.setJiraOauthToken(almAccUser.getJiraOauthToken());
						almAccountForUser.setOAuthTokenOwnerUserId(user.getId());
						almAccountForUser.setAdminAlmAcc(false);
						almAccountForUser.setIsTaggedUser(true);
						almAccountForUser.setIsPatOnProfile(almAccUser.getIsPatOn());
						String userJson = importUtil.validateJiraUser(almAccount.getUrl(), 
								almAccUser.getAlmUsername(), almAccUser.getAlmPassword(), almAccountForUser );
						
						profileObject.put("validationFailed", false);
						responseJson.put("userJson", userJson);
					} catch(BradevanJiraException vJe) {
						LOGGER.error("FAILED.. validateAlmAccountUser while saving...", vJe);
						profileObject.put("validationFailed", true);
						// 403 and 404 pass Jira's own message through. 401 is reported as invalid
						// credentials. Other codes mark the profile as failed with no message.
						if(vJe.getAlmError().getHttpErrorCode() == HttpStatus.FORBIDDEN.value() || vJe.getAlmError().getHttpErrorCode() == HttpStatus.NOT_FOUND.value()) {
							profileObject.put("validationMessage",vJe.getAlmError().getAlmErrorMessage());
						} else if (vJe.getAlmError().getHttpErrorCode() == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
							profileObject.put("validationMessage",vJe.getAlmError().getAlmErrorMessage());
							responseJson.put("exception", vJe);
							responseJson.put("validationFailed", true);
							responseJson.put("profileUser", profileObject);
							return responseJson;
						} else if (vJe.getAlmError().getHttpErrorCode() == HttpStatus.UNAUTHORIZED.value()) {
							profileObject.put("validationMessage", "Invalid Credentials");
						}
						responseJson.put("exception", vJe);
						responseJson.put("validationFailed", true);
					}
					responseJson.put("profileUser", profileObject);
					// Return early only when the profile login is the account login. Otherwise the
					// account's own credentials are validated too, and both results go into the
					// response.
					if (almAccount.getUsername().equals(almAccUser.getAlmUsername())) {
						return responseJson;
					}
				}
			} 
			
			JSONObject almUserObject = new JSONObject();
			try	{
				String userJson = importUtil.validateJiraUser(almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
				almUserObject.put("validationFailed", false);
				responseJson.put("userJson", userJson);
			} catch(BradevanJiraException vJe) {
				LOGGER.error("FAILED.. validateAlmAccountUser while saving...", vJe);
				almUserObject.put("validationFailed", true);
				if(vJe.getAlmError().getHttpErrorCode() == HttpStatus.FORBIDDEN.value() || vJe.getAlmError().getHttpErrorCode() == HttpStatus.NOT_FOUND.value()) {
					almUserObject.put("validationMessage",vJe.getAlmError().getAlmErrorMessage());
				} else if (vJe.getAlmError().getHttpErrorCode() == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
					responseJson.put("validationFailed", true);
					almUserObject.put("validationMessage",vJe.getAlmError().getAlmErrorMessage());
					return responseJson;
				} else if (vJe.getAlmError().getHttpErrorCode() == HttpStatus.UNAUTHORIZED.value()) {
					almUserObject.put("validationMessage", "Invalid Credentials");
				} 
				responseJson.put("exception", vJe);
				responseJson.put("validationFailed", true);
			}
			responseJson.put("almUser", almUserObject);
			
		} catch(JSONException e)	{
			LOGGER.error(StringUtils.getTraceString(e)); 
		}
		return responseJson;		
	}
  

	@Override
	public List<Object> retrieveJiraFields4Preview(HashMap<String, Object> param) {
		List<Object> result = new ArrayList<>();
		List<JiraField> fields = new ArrayList<JiraField>();
		String[] jiraFields = new String[] { (String) param.get("url"), (String) param.get("username"),(String) param.get("password")};
		AlmAccount almAcc = new AlmAccount();
		almAcc.setUrl((String) param.get("url"));
		almAcc.setUsername((String) param.get("username"));
		almAcc.setPassword((String) param.get("password"));
		almAcc.setIsPatOn((Boolean) param.get("isPatOn"));
		String originalUrl = (String) param.get("url");
		if(PropertyValidator.isValid(param.get("jiraOauthToken"))) {
			Map<String, String> jiraOauthTokenMap = new Gson().fromJson((String)param.get("jiraOauthToken"), Map.class);
			JiraOauthToken jiraOauthToken = new JiraOauthToken();
			if(JiraUtils.getBooleanValue(jiraOauthTokenMap.get("isCloud")) || JiraOauthToken.ServerAuthType.AUTH_2_0.name().equals(jiraOauthTokenMap.get("serverAuthType"))) {
				jiraOauthToken = JiraUtils.parseJiraAuthTokenMap(jiraOauthTokenMap);
			} else {
				jiraOauthToken.setConsumerKey(jiraOauthTokenMap.get("consumerKey"));
				jiraOauthToken.setPrivateKey(jiraOauthTokenMap.get("privateKey"));
				jiraOauthToken.setOauthToken(jiraOauthTokenMap.get("oauthToken"));
				jiraOauthToken.setOauthVerfier(jiraOauthTokenMap.get("oauthVerfier"));
				jiraOauthToken.setAccessToken(jiraOauthTokenMap.get("accessToken"));
			}
			almAcc.setJiraAuthRedirectURL(String.valueOf(param.get("jiraAuthRedirectURL")));
			almAcc.setJiraOauthToken(jiraOauthToken);
		}
		if ("true".equalsIgnoreCase((String) param.get("useConnect"))) {
			almAcc.setUsingJiraConnect(true);
			almAcc.setAtlassianHostDomainId((String) param.get("jiraHostId"));
			JiraConnectVO connectVo = getConnectAccountUser(almAcc.getAtlassianHostDomainId());
			almAcc.setUsername(connectVo.getJiraKey());
			// Jira Connect uses the host URL passed in by the caller
			almAcc.setUrl((String) param.get("jiraHostUrl"));
		}
		
		fields = importUtil.retrieveJiraFieldsList(jiraFields[0], jiraFields[1],jiraFields[2], almAcc);
		param.put("jiraOauthToken", PropertyValidator.isValid(almAcc.getJiraOauthToken()) ? almAcc.getJiraOauthToken().toString() : null);
		result.add(almAcc);
		if (fields != null) {
			result.add(fields);
			return result;
		}
		return null;
	}

	@Override
	public List<JiraField> retrieveJiraFields(String jiraInfo) {
		List<JiraField> fields = new ArrayList<JiraField>();
		Gson gson = new Gson();
		final TypeToken<HashMap<String, String>> paramType = new TypeToken<HashMap<String, String>>() {
		};
		HashMap<String,String> param = gson.fromJson(jiraInfo, paramType.getType());
		String[] jiraFields = new String[] { param.get("url"), param.get("username"),param.get("password")};
		AlmAccount almAcc = new AlmAccount();
		almAcc.setUrl(param.get("url"));
		almAcc.setUsername(param.get("username"));
		almAcc.setPassword(param.get("password"));
		if ("true".equals(param.get("isPatOn"))) {
			almAcc.setIsPatOn(true);
		}
		if ("true".equalsIgnoreCase(param.get("useConnect"))) {
			almAcc.setUsingJiraConnect(true);
			almAcc.setAtlassianHostDomainId(param.get("jiraHostId"));
			JiraConnectVO connectVo = getConnectAccountUser(almAcc.getAtlassianHostDomainId());
			almAcc.setUsername(connectVo.getJiraKey());
			// Jira Connect uses the host URL passed in by the caller
			almAcc.setUrl(param.get("jiraHostUrl"));
		}

		fields = importUtil.retrieveJiraFieldsList(jiraFields[0], jiraFields[1], jiraFields[2],
				almAcc);
		if (fields != null) {
			return fields;
		}
		return null;
	}

	@Override
	public String retrieveJiraProjectFieldsJSON(AlmAccount almAccount,
                                                     String projectKey) {
		String jiraProjectJson = null;
		try {
			jiraProjectJson = importUtil.retrieveJiraProjectCreateMeta(
					almAccount, projectKey);
		}catch (BradevanJiraException e) {
			LOGGER.debug(StringUtils.getTraceString(e));
			if (e.getCode().intValue() == HttpStatus.NOT_FOUND.value()) {				
				JSONObject createMetaObject = new JSONObject();
				JSONArray projectArray = new JSONArray();
				String projectJSON = importUtil.retrieveProjectDetails(projectKey, almAccount.getAlmURL(),
						almAccount.getUsername(), almAccount.getPassword(), almAccount);
				if (PropertyValidator.isValid(projectJSON)) {
					JSONObject projectObj = new JSONObject(projectJSON);
					String pKey = projectObj.getString("key");
					JSONArray issueTypesArray = projectObj.getJSONArray("issueTypes");
					if(PropertyValidator.isValid(issueTypesArray)) {
						for(int i=0; i<issueTypesArray.length(); i++) {
							JSONObject issueTypeObj = issueTypesArray.getJSONObject(i);
							String issueTypeId = (String) issueTypeObj.get("id");
							HashMap<String, Object> issueTypeFields = importUtil.retrieveCreateMetaByProjectAndIssueType(pKey, issueTypeId, almAccount);
							issueTypeObj.put("fields", issueTypeFields);
						}
					}
					projectArray.put(projectObj);
					createMetaObject.put("projects",projectArray);
					if(almAccount.isDebug()) {
						LOGGER.debug(createMetaObject.toString());
					}
					jiraProjectJson = createMetaObject.toString();	
				}				
			} else {
				throw e;
			}
			
		}
		return jiraProjectJson;
	}

	@Override
	public String retrieveJiraProjectFields(AlmAccount almAccount,
			String projectKeys, Boolean skipError, Boolean fromBacklog) {
		String jiraProjectJson = null;
		String[] projectKeysArray = projectKeys.split(",");
		for (String projectKey : projectKeysArray) {
			jiraProjectJson = retrieveJiraProjectFieldsJSON(almAccount, projectKey);
			Gson gson = new Gson();
			try {
				final TypeToken<HashMap<String, Object>> paramType = new TypeToken<HashMap<String, Object>>() {
						};

				HashMap<String, Object> param = gson.fromJson(jiraProjectJson,
						paramType.getType());
				List<LinkedTreeMap<String, Object>> projects = (ArrayList<LinkedTreeMap<String, Object>>) param
						.get("projects");

				for (LinkedTreeMap<String, Object> project : projects) {
					String projKey = (String) project.get("key");
					String issueTypesKey = "issuetypes";
					if(project.get(issueTypesKey)==null){
						issueTypesKey = "issueTypes";
					}
					JiraProject jiraProject = retrieveJiraProjectWithDetails(projKey, almAccount.getUrl(), 
							almAccount.getUsername(), almAccount.getPassword(), almAccount);
					
					String issueTypesReference = UUID.randomUUID().toString();
					JiraProjectIssueTypes projectWithIssueTypes  = null;
					if (fromBacklog) {
						projectWithIssueTypes = jiraProjectIssueTypesRepository.
							findByAlmAccountIdAndJiraProjectKeyAndFromBacklogIsTrue(almAccount.getId(), (String) project.get("key"));						
					} else {
						projectWithIssueTypes = jiraProjectIssueTypesRepository.
							findByAlmAccountIdAndJiraProjectKey(almAccount.getId(), (String) project.get("key"));
					}
					if(PropertyValidator.isValid(projectWithIssueTypes)) {
						if(!PropertyValidator.isValid(projectWithIssueTypes.getIssueTypesReference())) {
							projectWithIssueTypes.setIssueTypes(null);
							projectWithIssueTypes.setIssueTypesReference(issueTypesReference);
						} else {
							issueTypesReference = projectWithIssueTypes.getIssueTypesReference();
						}
					} else {
						projectWithIssueTypes  = new JiraProjectIssueTypes(almAccount.getId(), (String) project.get("id"), (String) project.get("key"), gson.toJson((List<LinkedTreeMap<String, Object>>) project.get(issueTypesKey)), (String) project.get("name"));
						projectWithIssueTypes.setIssueTypesReference(issueTypesReference);
						projectWithIssueTypes.setFromBacklog(fromBacklog);
					}
					
					List<LinkedTreeMap<String, Object>> issueTypes = (ArrayList<LinkedTreeMap<String, Object>>) project.get(issueTypesKey);
					for(LinkedTreeMap<String, Object> issueType : issueTypes) {
						LinkedTreeMap<String, Object> fields = (LinkedTreeMap<String, Object>) issueType.get("fields");
						if (PropertyValidator.isValid(almAccount.getDueDateField())) {
							if (!PropertyValidator.isValid(fields.get(almAccount.getDueDateField().getJiraId()))) {
								if (!PropertyValidator.isValid(projectWithIssueTypes.getSkipSyncFields())) {
									projectWithIssueTypes.setSkipSyncFields(new HashSet<String>());							
								} 
								projectWithIssueTypes.getSkipSyncFields().add(issueType.get("id")+"_"+"duedate");
							} else if (PropertyValidator.isValid(projectWithIssueTypes.getSkipSyncFields()) && 
									projectWithIssueTypes.getSkipSyncFields().contains(issueType.get("id")+"_"+"duedate")){
								projectWithIssueTypes.getSkipSyncFields().remove(issueType.get("id")+"_"+"duedate");	
							}
						} 
						
						if (PropertyValidator.isValid(almAccount.getStartDateField())) {
							if (!PropertyValidator.isValid(fields.get(almAccount.getStartDateField().getJiraId()))) {
								if (!PropertyValidator.isValid(projectWithIssueTypes.getSkipSyncFields())) {
									projectWithIssueTypes.setSkipSyncFields(new HashSet<String>());							
								}
								projectWithIssueTypes.getSkipSyncFields().add(issueType.get("id")+"_"+"startDate");
							} else if (PropertyValidator.isValid(projectWithIssueTypes.getSkipSyncFields()) && 
									projectWithIssueTypes.getSkipSyncFields().contains(issueType.get("id")+"_"+"startDate")){
								projectWithIssueTypes.getSkipSyncFields().remove(issueType.get("id")+"_"+"startDate");	
							}
						}
						
						if (PropertyValidator.isValid(almAccount.getEndDateField())) {
							if (!PropertyValidator.isValid(fields.get(almAccount.getEndDateField().getJiraId()))) {
								if (!PropertyValidator.isValid(projectWithIssueTypes.getSkipSyncFields())) {
									projectWithIssueTypes.setSkipSyncFields(new HashSet<String>());							
								}
								projectWithIssueTypes.getSkipSyncFields().add(issueType.get("id")+"_"+"endDate");
							} else if (PropertyValidator.isValid(projectWithIssueTypes.getSkipSyncFields()) && 
									projectWithIssueTypes.getSkipSyncFields().contains(issueType.get("id")+"_"+"endDate")){
								projectWithIssueTypes.getSkipSyncFields().remove(issueType.get("id")+"_"+"endDate");	
							}
						}
						
						JiraField storyPointsField = null;
						if("next-gen".equals(jiraProject.getStyle()) && PropertyValidator.isValid(almAccount.getNextGenStoryPointField())){
							storyPointsField = almAccount.getNextGenStoryPointField();
						} else {
							storyPointsField = almAccount.getStoryPointField();
						}
						
						if (PropertyValidator.isValid(storyPointsField)) {
							if (!PropertyValidator.isValid(fields.get(storyPointsField.getJiraId()))) {
								if (!PropertyValidator.isValid(projectWithIssueTypes.getSkipSyncFields())) {
									projectWithIssueTypes.setSkipSyncFields(new HashSet<String>());							
								}
								projectWithIssueTypes.getSkipSyncFields().add(issueType.get("id")+"_"+"Story Points");
							} else if (PropertyValidator.isValid(projectWithIssueTypes.getSkipSyncFields()) && 
									projectWithIssueTypes.getSkipSyncFields().contains(issueType.get("id")+"_"+"Story Points")){
								projectWithIssueTypes.getSkipSyncFields().remove(issueType.get("id")+"_"+"Story Points");	
							}
						}
						
						projectWithIssueTypes.setIssueTypes(null);
					}
					try {
						projectWithIssueTypes.setStyle(jiraProject.getStyle());
						jiraProjectIssueTypesRepository.save(projectWithIssueTypes);

						String meta = gson.toJson((List<LinkedTreeMap<String, Object>>) project.get(issueTypesKey));
						MongoSyncUtils.removeData(projectWithIssueTypes.getIssueTypesReference(),mongoConfig);
						MongoSyncUtils.storeData(projectWithIssueTypes.getIssueTypesReference(), meta,mongoConfig);

					} catch (Exception ex) {
						LOGGER.error("Error while sending email :"+StringUtils.getTraceString(ex));
					}
				}
			} catch (BradevanJiraException vJe) {
				LOGGER.error("FAILED.. retrieveJiraProjectFields while saving...", vJe);
				LOGGER.error("jiraProjectJson: {}", jiraProjectJson);
				if (!skipError) {
					throw vJe;
				}
			}
		}
		return jiraProjectJson;
	}

	@Override
	public List<JiraSprint> retrieveAllSprintsForJiraBoard(String boardId, String[] jiraInfo) {
		List<JiraSprint> boardSprints = new ArrayList<>();
		if (PropertyValidator.isValid(boardId)) {			
			Query q = new Query();
			q.addCriteria(Criteria.where("jiraId").is(boardId));
			JiraBoard jBoard = jiraRepository.getMongoTemplate().findOne(q, JiraBoard.class);
			boardSprints = importUtil.retrieveJiraBoardAllSprints(jBoard.getJiraId(), jiraInfo[0], jiraInfo[1],jiraInfo[2], null);
			if (PropertyValidator.isValid(boardSprints)){
				jiraRepository.saveAllItems(boardSprints);
			}
		}
		return boardSprints;
	}

	@Override
	public List<JiraVersion> retrieveAllVersionsForJiraProject(String projectKey, String[] jiraInfo) {
		if (PropertyValidator.isValid(projectKey)) {		
			JiraProject project = retrieveJiraProjectWithDetails(projectKey, jiraInfo[0], jiraInfo[1],jiraInfo[2], null);
			return project.getVersions();
		}
		return new ArrayList<JiraVersion>();
	}

	@Override
	public JiraVersion updateJiraVersion(JiraVersion version, AlmAccount almAccount) {
		if(PropertyValidator.isValid(version)) {
			return exportUtil.updateJiraVersion(version,almAccount);
		}
		return null;
	}

	@Override
	public List<JiraSprint>  retrieveFutureSprintsForJiraBoard(String boardId, AlmAccount almAccount, String sessionBoardId) {
		List<JiraSprint> boardSprints = new ArrayList<>();
		if (PropertyValidator.isValid(boardId)) {			
			boardSprints = importUtil.retrieveJiraBoardFutureSprints(boardId,
					almAccount.getUrl(), 
					almAccount.getUsername(), 
					almAccount.getPassword(), 
					almAccount);
			if (PropertyValidator.isValid(boardSprints)){
				for(JiraSprint jiraSprint : boardSprints) {
					jiraSprint.setAlmAccountId(almAccount.getId());
					jiraSprint.setSessionBoardId(sessionBoardId);
					jiraSprint.setJiraBoardId(boardId);
				}
				jiraRepository.saveAllItems(boardSprints);
			}
		}
		return boardSprints;
	}

	@Override
	public List<JiraSprint>  retrieveFutureSprintsForJiraBoardForEdit(String boardId, AlmAccount almAccount) {
		List<JiraSprint> boardSprints = new ArrayList<>();
		if (PropertyValidator.isValid(boardId)) {			
			boardSprints = importUtil.retrieveJiraBoardFutureSprints(boardId,
					almAccount.getUrl(), 
					almAccount.getUsername(), 
					almAccount.getPassword(), 
					almAccount);
		}
		return boardSprints;
	}

	private JiraBoard retrieveJiraBoardDetails(JiraBoard jBoard, String[] jiraInfo, AlmAccount almAcc) {
		jBoard = importUtil.retrieveJiraBoardDetails(jBoard, jiraInfo[0],  jiraInfo[1],  jiraInfo[2], almAcc);
		if (jBoard.getLocationProject() != null) {
			Query q = new Query();
			q.addCriteria(Criteria.where("jiraId").is(jBoard.getLocationProject().getJiraId()));
			JiraProject oldCopy = customRepositoryImpl.getMongoTemplate().findOne(q, JiraProject.class);
			jBoard.getLocationProject().setDetailLoaded(Boolean.TRUE);
			jBoard.getLocationProject().setMongoId(oldCopy.getMongoId());
			// the location project is saved on its own before the board
			jiraRepository.saveItem(jBoard.getLocationProject());
		}
		jiraRepository.saveItem(jBoard);
		return jBoard;
	}

	@Override
	public JiraProject getJiraProjectDetails(JiraProject jiraProject, String url, String username, String password) {
		String result = importUtil.retrieveProjectDetails(jiraProject.getJiraId(),  url, username, password, null);
		Gson gson = new Gson();
		final TypeToken<JiraProject> paramType = new TypeToken<JiraProject>() {
		};

		JiraProject jProject = gson.fromJson(result, paramType.getType());
		jProject.setMongoId(jiraProject.getMongoId());
		jProject.setDetailLoaded(Boolean.TRUE);
		jiraRepository.saveItem(jProject);
		return jProject;
	}

	@Override
	public JiraProject retrieveJiraProjectWithDetails(String projectKeyOrId,
			String url, String username, String password, AlmAccount almAcc) {	
		LOGGER.debug("retrieveJiraProjectWithDetails: projectKeyOrId: "+projectKeyOrId);
		String result = importUtil.retrieveProjectDetails(projectKeyOrId,  url, username, password, almAcc);
		Gson gson = new Gson();
		final TypeToken<JiraProject> paramType = new TypeToken<JiraProject>() {
		};

		JiraProject jProject = gson.fromJson(result, paramType.getType());		
		if(PropertyValidator.isValid(jProject)) {
			jProject.setDetailLoaded(Boolean.TRUE);
		}
		return jProject;
	}

	@Override
	public List<JiraVersion> retrieveJiraVersions(String projectKey, AlmAccount almAcc) {
		return importUtil.retrieveJiraVersions(projectKey, almAcc.getUsername(), almAcc.getPassword(), almAcc);
	}

	@Override
	public JiraVersion retrieveJiraVersion(String versionId, AlmAccount almAcc) {
		return importUtil.retrieveJiraVersion(versionId, almAcc);
	}

	public AlmAccUser getUserAlmCredntials(String almAccountId, User user) {		
		user = userRepository.findOne(user.getId());
		if(PropertyValidator.isValid(user.getAlmCredentials())){
			for(AlmAccUser userCreds : user.getAlmCredentials()) {
				if(almAccountId.equals(userCreds.getAlmAccId())){
					return userCreds;
				}
			}
		}
		return null;
	}

	@Override
	public JiraFilter retrieveJiraFilter(String filterId, AlmAccount almAccount) throws BradevanJiraException {
		return importUtil.retrieveFilterByJiraId(filterId, almAccount.getUsername(), almAccount.getPassword(), almAccount);
	}

	@Override
	public Map<String, Object> retrievePaginatedJiraFilterList(AlmAccount almAccount, String searchText, int startAt) {

		LOGGER.trace("retrieveJiraFilterList: almAccount: " + almAccount);
		Gson gson = new Gson();
		Map<String, Object> filterMap = new HashMap<>();
		// An authenticated SecureUser whose context map holds a "user" entry is required.
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		HashMap<String, Object>  filtersPage=new HashMap<>();
		AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(),loggedInUser);
		String almUsername = "";
		String almPassword = "";
		// Per-user credentials win over the account's. Within them an OAuth token wins over
		// username and password, and without any per-user entry the account's admin credentials
		// are used.
		if(PropertyValidator.isValid(almAccUser))
		{
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken()))
			{
				almAccount.setJiraOauthToken(almAccUser.getJiraOauthToken());
				almAccount.setAdminAlmAcc(false);
				almAccount.setIsTaggedUser(true);
			}
			else 
			{
				almAccount.setJiraOauthToken(null);
				almUsername = almAccUser.getAlmUsername();
				almPassword = almAccUser.getAlmPassword();
				almAccount.setIsTaggedUser(true);
				almAccount.setIsPatOnProfile(almAccUser.getIsPatOn());
			}
			almAccount.setIsTaggedUser(true);
		}
		else
		{
			almAccount.setAdminAlmAcc(true);
			almUsername = almAccount.getUsername();
			almPassword = almAccount.getPassword();
		}
		almAccount.setOAuthTokenOwnerUserId(loggedInUser.getId());
		List<JiraFilter> filters = new ArrayList<JiraFilter>();
		try {
			String[] jiraAccount = new String[] {almAccount.getUrl(),almUsername,almPassword};
			// The resolved credentials overwrite the account's own, so the caller's AlmAccount is
			// changed. On the OAuth path both become empty strings.
			almAccount.setUsername(almUsername);
			almAccount.setPassword(almPassword);
			filtersPage = importUtil.retrievePaginatedFilters(jiraAccount[0], jiraAccount[1], jiraAccount[2],almAccount, searchText, startAt);
			if(PropertyValidator.isValid(filtersPage)) {
				filters = (List<JiraFilter>) filtersPage.get("filters");
				filterMap.put("filters", filters);
				filterMap.put("favourite", Boolean.toString(false));
				// The totalCount entry is expected to be an Integer. If the utility returns
				// nothing valid, an empty map is returned.
				filterMap.put("totalCount", (Integer) filtersPage.get("totalCount"));
			}
		 	return filterMap;
		}
	 	catch(BradevanJiraException jiraException)
		{
		 	// Failures with per-user credentials are tagged "Profile" so they are attributed to
		 	// the user's own login, not the account.
		 	if(PropertyValidator.isValid(almAccUser)) {
		 		jiraException.getAlmError().setType("Profile");
		 	}
		 	LOGGER.error("FAILED.. retrieveJiraFilterList ..BradevanJiraException .", jiraException);
		 	throw jiraException;
		}
		catch(Exception exception)
		{
			LOGGER.error("FAILED.. retrieveJiraFilterList .", exception);
			throw exception;
		}
	}

	@Override
	public Map<String, Object> retrieveJiraFilterList(AlmAccount almAccount) {

		LOGGER.trace("retrieveJiraFilterList: almAccount: " + almAccount);
		Gson gson = new Gson();
		Map<String, Object> filterMap = new HashMap<>();
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(),loggedInUser);
		String almUsername = "";
		String almPassword = "";
		if(PropertyValidator.isValid(almAccUser))
		{
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken()))
			{
				almAccount.setJiraOauthToken(almAccUser.getJiraOauthToken());
				almAccount.setIsTaggedUser(true);
				almAccount.setAdminAlmAcc(false);
			}
			else 
			{
				almAccount.setJiraOauthToken(null);
				almUsername = almAccUser.getAlmUsername();
				almPassword = almAccUser.getAlmPassword();
				almAccount.setIsTaggedUser(true);
				almAccount.setIsPatOnProfile(almAccUser.getIsPatOn());
			}
		}
		else
		{
			almAccount.setAdminAlmAcc(true);
			almUsername = almAccount.getUsername();
			almPassword = almAccount.getPassword();
		}
		almAccount.setOAuthTokenOwnerUserId(loggedInUser.getId());
		List<JiraFilter> filters = new ArrayList<JiraFilter>();
		try {
			String[] jiraAccount = new String[] {almAccount.getUrl(),almUsername,almPassword};
			almAccount.setUsername(almUsername);
			almAccount.setPassword(almPassword);
			filters = importUtil.retrieveAllFilters(jiraAccount[0], jiraAccount[1], jiraAccount[2],almAccount);
			filterMap.put("filters", filters);
			filterMap.put("favourite", Boolean.toString(false));
			// Field retrieval runs only after the filters load. Its failures pass through the same
			// handlers and discard the filter list.
			retrieveJiraFields(almAccount, null);
		 	return filterMap;
		}
	 	catch(BradevanJiraException jiraException)
		{
		 	if(PropertyValidator.isValid(almAccUser)) {
		 		jiraException.getAlmError().setType("Profile");
		 	}
		 	LOGGER.error("FAILED.. retrieveJiraFilterList ..BradevanJiraException .", jiraException);
		 	throw jiraException;
		}
		catch(Exception exception)
		{
			LOGGER.error("FAILED.. retrieveJiraFilterList .", exception);
			throw exception;
		}
	}

	@Override
	public List<JiraFilter> retrieveJiraFilterList4Refresh(AlmAccount almAccount) {

		LOGGER.trace("retrieveJiraFilterList: almAccount: " + almAccount);
		Gson gson = new Gson();
		List<JiraFilter> filters = new ArrayList<JiraFilter>();
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(),loggedInUser);
		String almUsername = "";
		String almPassword = "";
		if(PropertyValidator.isValid(almAccUser))
		{
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken()))
			{
				almAccount.setJiraOauthToken(almAccUser.getJiraOauthToken());
				almAccount.setIsTaggedUser(true);
				almAccount.setAdminAlmAcc(false);
			}
			else 
			{
				almAccount.setJiraOauthToken(null);
				almUsername = almAccUser.getAlmUsername();
				almPassword = almAccUser.getAlmPassword();
				almAccount.setIsTaggedUser(true);
				almAccount.setIsPatOnProfile(almAccUser.getIsPatOn());
			}
		}
		else
		{
			almUsername = almAccount.getUsername();
			almPassword = almAccount.getPassword();
			almAccount.setAdminAlmAcc(true);
		}
		almAccount.setOAuthTokenOwnerUserId(loggedInUser.getId());
		String[] jiraAccount = new String[] {almAccount.getUrl(),almUsername,almPassword};
		almAccount.setUsername(almUsername);
		almAccount.setPassword(almPassword);
		filters = importUtil.retrieveAllFilters(jiraAccount[0], jiraAccount[1], jiraAccount[2], almAccount);
		return filters;
	}

	@Override
	public List<JiraBoard> retrieveJiraBoardList(AlmAccount almAccount) {
		// Boards and projects use the account's stored credentials as given, with no per-user
		// resolution.
		String[] jiraAccount = new String[] {almAccount.getUrl(),almAccount.getUsername(),almAccount.getPassword()};
		return importUtil.retrieveJiraBoards(jiraAccount[0], jiraAccount[1], jiraAccount[2], almAccount);
	}

	@Override
	public List<JiraBoard> retrieveJiraBoardsByProjectId(String projectKeyOrId, AlmAccount almAccount) throws Exception {
		return importUtil.retrieveJiraBoardsByProjectId(projectKeyOrId, almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
	}

	@Override
	public List<JiraProject> retrieveJiraProjectList(String[] jiraInfo) {
		// The array holds url, username and password in that order, and no account is passed.
		return importUtil.retrieveJiraProjectsList(jiraInfo[0], jiraInfo[1], jiraInfo[2],null);
	}

	@Override
	public List<JiraProject> retrieveJiraProjectList(AlmAccount almAccount) {
		String[] jiraAccount = new String[] {almAccount.getUrl(),almAccount.getUsername(),almAccount.getPassword()};
		return importUtil.retrieveJiraProjectsList(jiraAccount[0], jiraAccount[1], jiraAccount[2],almAccount);
	}

	@Override
	public List<JiraIssue> retrieveDataAgainstJiraJql(String jql,AlmAccount almAcc,String itemTypeToBeConvertedInto, String flaggedField) {
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		Gson gson = new Gson();
		// Per-user credentials here come from planService, not the local lookup.
		AlmAccUser almAccUser = planService.getUserAlmCredntials(almAcc.getId(),loggedInUser);
		String almUsername = "";
		String almPassword = "";
		if(PropertyValidator.isValid(almAccUser))
		{
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken()))
			{
				almAcc.setJiraOauthToken(almAccUser.getJiraOauthToken());
				almAcc.setAdminAlmAcc(false);
			}
			else 
			{
				almAcc.setJiraOauthToken(null);
				almUsername = almAccUser.getAlmUsername();
				almPassword = almAccUser.getAlmPassword();
				almAcc.setIsPatOnProfile(almAccUser.getIsPatOn());
			}
			almAcc.setIsTaggedUser(true);
		}
		else
		{
			almUsername = almAcc.getUsername();
			almPassword = almAcc.getPassword();
			almAcc.setAdminAlmAcc(true);
		}
		almAcc.setOAuthTokenOwnerUserId(loggedInUser.getId());
		List<JiraField> fields = new ArrayList<>();
		// Sprint, story point, epic label, epic link and due date fields are requested. The
		// next-gen story point and flagged fields are added only when set.
		fields.add(jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-sprint",almAcc.getId()));
		fields.add(almAcc.getStoryPointField());
		if(PropertyValidator.isValid(almAcc.getNextGenStoryPointField())) fields.add(almAcc.getNextGenStoryPointField());
		fields.add(jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-label",almAcc.getId()));
		fields.add(jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-link",almAcc.getId()));
		fields.add(almAcc.getDueDateField());
		if(PropertyValidator.isValid(flaggedField)) {	
			// The flagged field name is used for all three constructor arguments.
			fields.add(new JiraField(flaggedField, flaggedField, flaggedField));
		}		

		String result = "";
		// Requests start at offset 0 with a page size of 50, using the credentials resolved above.
		// With an OAuth token these are empty strings.
		result = importUtil.retrievePagedJiraDataAgainstFilter(almAcc.getUrl() , jql , almUsername ,almPassword ,0 ,50 , gson,fields,almAcc);

		if (PropertyValidator.isValid(result)) {
			TypeToken<Collection<JiraIssue>> jiraIssuesType = new TypeToken<Collection<JiraIssue>>() {
			};
			TypeToken<Collection<JiraIssue2>> jiraIssues2Type = new TypeToken<Collection<JiraIssue2>>(){
			};
			// The same JSON is parsed twice, once into typed JiraIssue objects and once into
			// JiraIssue2 with raw field maps. Each issue is paired with its JiraIssue2 by key
			// through indexOf, so JiraIssue2 equality must hold on the key alone.
			Collection<JiraIssue> issuesColection = gson.fromJson(result, jiraIssuesType.getType());
			Collection<JiraIssue2> issuesColection2 = gson.fromJson(result, jiraIssues2Type.getType());
			List<JiraIssue> jIssues = new ArrayList<JiraIssue>(issuesColection);
			List<JiraIssue2> jIssues2 = new ArrayList<JiraIssue2>(issuesColection2);
			if (PropertyValidator.isValid(jIssues)) {
				for (JiraIssue jIss : jIssues) {
					JiraIssue2 iss2 = jIssues2.get(jIssues2.indexOf(new JiraIssue2(jIss.getKey())));
					if (PropertyValidator.isValid(iss2)) {
						jIss.setMapFields(iss2.getFields());
						jIss.setItemTypeTobeConvertedInto(itemTypeToBeConvertedInto);
					}
				}
			}
			return jIssues;
		} else
			return null;
	}

	/**
	 * Resolved credentials go into the ForApi fields, which are reset first so values from an
	 * earlier call do not survive. With an OAuth token they stay empty.
	 */
	private AlmAccount getJiraLoginForApi(AlmAccount alm, User loggedInUser) {
		AlmAccUser almAccUser = getUserAlmCredntials(alm.getId(),loggedInUser);
		alm.setUsernameForApi("");
		alm.setPasswordForApi("");
		if(PropertyValidator.isValid(almAccUser))
		{
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken()))
			{
				alm.setJiraOauthToken(almAccUser.getJiraOauthToken());
				alm.setAdminAlmAcc(false);
			}
			else 
			{
				alm.setJiraOauthToken(null);
				alm.setUsernameForApi(almAccUser.getAlmUsername());
				alm.setPasswordForApi(almAccUser.getAlmPassword());
				alm.setIsPatOnProfile(almAccUser.getIsPatOn());
			}
			alm.setIsTaggedUser(true);
		}
		else
		{
			alm.setUsernameForApi(alm.getUsername());
			alm.setPasswordForApi(alm.getPassword());
			alm.setAdminAlmAcc(true);
		}
		alm.setOAuthTokenOwnerUserId(loggedInUser.getId());
		return alm;
	}

	@Override
	public Map<String, Object> retrieveDataAgainstJiraFilterForPreview(String filterJson, AlmAccount almAcc, Map<String, String> paramMap) {
		Gson gson = new Gson();
		Map<String, Object> resultMap = new HashMap<>();
		int startAt = 0;
		int pageSize = 100;
		JiraFilter filter = gson.fromJson(filterJson, JiraFilter.class);
		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		almAcc = getJiraLoginForApi(almAcc, loggedInUser);
        // The account's credentials are replaced only when both API values are non-empty. On the
        // OAuth path the account keeps its own username and password.
        if(PropertyValidator.isValid(almAcc.getUsernameForApi()) && PropertyValidator.isValid(almAcc.getPasswordForApi()))
        {
        	almAcc.setUsername(almAcc.getUsernameForApi());
        	almAcc.setPassword(almAcc.getPasswordForApi());
        }	
		Set<String> projectKeys = new HashSet<>();
		List<String> ids =new ArrayList<String>();
		List<JiraIssue2> jiraIssues =new ArrayList<>();
		Boolean flag = false;
		
		try {
			// Malformed metaMap JSON is only printed, and flag then stays false.
			JSONObject typesObjectJSON = new JSONObject(paramMap.get("metaMap"));//put flage for issuegrid data
			if(PropertyValidator.isValid(typesObjectJSON) && typesObjectJSON.has("collabBoardflag")) {
				// collabBoardflag must be a JSON boolean for this cast.
				flag = (Boolean) typesObjectJSON.get("collabBoardflag");
			 }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		boolean isART = "releaseTrain".equals(paramMap.get("view"));
		boolean isLast = false;
		boolean isCloud = almAcc.cloud();
		String filterHierarchyLevel = paramMap.getOrDefault("filterHierarchyLevel", null);
		Integer totalRecord = 0;
		Integer jqlCount = 0;
		JiraSearchRequest result= new JiraSearchRequest(null, isLast);
		JiraSearch2 jiraSearch2 = new JiraSearch2();
		jiraSearch2.setNextPageToken(null);
		jiraSearch2.setIsLast(isLast);
		boolean skip = false;
		String endPoint  = null;
		// On cloud the approximate count is fetched before paging. A count below 1 sets skip, so
		// the loop runs once without searching, and this count later becomes totalCount for cloud.
		if (isCloud) {
		    JSONObject bodyC = new JSONObject();
		    bodyC.put("jql", filter.getJql());
		    String count = importUtil.retrieveJiraResponse(
		            "/rest/api/3/search/approximate-count", almAcc, bodyC.toString());
		    bodyC = null;
		    if (PropertyValidator.isValid(count)) {
		    	  bodyC = new JSONObject(count);
		    	  jqlCount =  Integer.parseInt(String.valueOf(bodyC.get("count")));
		    	  if(jqlCount < 1){
		    		skip = true; 
		    	  }
		    }
		}
    	// Cloud pages by nextPageToken, while server pages by startAt advanced by pageSize and
    	// sends the last total reported to ended. With a total of 250, startAt reaches 300 after
    	// the third request.
    	do {
			// Comparison mode pushes each raw page as a progress update keyed syncId#requestId and
			// collects no ids or project keys. It ignores skip, so it searches even when the count
			// is zero.
			if (paramMap.get("COMPARISON") != null) {
				JSONObject body = importUtil.buildPayloadForJiraSerach(filter.getJql(),null,pageSize,result.getNextPageToken(), false);
				endPoint= JiraUtils.decideSearchAPI("/rest/api/3/search/jql", isCloud, body,startAt);
				String json = importUtil.retrieveJiraResponse(endPoint, almAcc, body.toString());
				KendisUtils.pushProgressUpdates("COMPARISON", paramMap.get("syncId")+"#"+paramMap.get("requestId"), json, pushResponseRepository, true);
				result = gson.fromJson(json, JiraSearchRequest.class);
				if(!isCloud) {
					startAt += pageSize;
					if(result.getTotal() != null) {
						totalRecord = result.getTotal();
					}
				}
				isLast = result.ended(isCloud, startAt, totalRecord);
			}else if(!skip){
				JSONObject body = importUtil.buildPayloadForJiraSerach(filter.getJql(),null,pageSize,jiraSearch2.getNextPageToken(), true);
				endPoint= JiraUtils.decideSearchAPI("/rest/api/3/search/jql", isCloud, body,startAt);
				String json = importUtil.retrieveJiraResponse(endPoint, almAcc, body.toString());
				jiraSearch2 = gson.fromJson(json, JiraSearch2.class);
				if(!isCloud) {
					startAt += pageSize;
					if(jiraSearch2.getTotal() != null) {
						totalRecord = jiraSearch2.getTotal();
					}
				}
				isLast = jiraSearch2.ended(isCloud, startAt, totalRecord);
				// the release train view only needs the first page
				if(isART) {
					break;
				}
				if (PropertyValidator.isValid(jiraSearch2.getIssues())) {
					for(JiraIssue2 jIss : jiraSearch2.getIssues()) {//put flage for issuegrid data
						if(flag){
							jiraIssues.add(jIss);
						}else{
							projectKeys.add(jIss.projectKey());
							ids.add(jIss.getId());
						}
					}
				}else if(PropertyValidator.isValid(jiraSearch2) && !PropertyValidator.isValid(jiraSearch2.getIssues())&& PropertyValidator.isValid(jiraSearch2.getWarningMessages())) {
					resultMap.put("error", jiraSearch2);
			        almAcc.setUsername(almAcc.getUsernameForApi());
		        	almAcc.setPassword(almAcc.getPasswordForApi());
				}
			}else{
				// Reached only when the cloud count was below 1, ending the loop after one pass.
				isLast = true;
			}
		}while (!isLast);
		// Cloud totals come from the approximate count, not from the pages. Server totals come
		// from the last page's total.
		if(isCloud) {
			totalRecord = jqlCount;
		}
		List<JiraProject>  projectList = null ;
		// Projects are looked up only outside the release train view, so projectList is null
		// there.
		if (!isART) {
			projectList = importUtil.retrieveJiraProjectsListByKeys(almAcc.getUsernameForApi(), almAcc.getPasswordForApi(), almAcc, projectKeys);
		}
		Set<String> projectKeysset = new HashSet<String>(projectKeys);

		int matchedIssues = 0;
		int notMatchedIssue = 0;
		
		// The level check is a plain substring test on the JQL text. Mentioning "issuetype" or
		// "type" without the level counts every record as not matched, and mentioning the level
		// counts every record as matched. Only JQL containing neither word nor the level gets an
		// extra issuetype clause and a second count, e.g. 40 total with 15 matched gives 25 not
		// matched.
		if (isART && filterHierarchyLevel != null) {
		    String jql = filter.getJql();
		    if ((jql.contains("issuetype") || jql.contains("type")) && !jql.contains(filterHierarchyLevel)) { 
		        notMatchedIssue = totalRecord;
		    } 
		    else if (jql.contains(filterHierarchyLevel)) { 
		        	matchedIssues = totalRecord;
		    } else if (!jql.contains("issuetype")) { 
		        // The level is wrapped in double quotes and prepended with AND to the original
		        // JQL.
		        jql = "issuetype = \""+ filterHierarchyLevel+"\" AND "+ filter.getJql();
		        if(isCloud) {
				    JSONObject bodyC = new JSONObject();
				    bodyC.put("jql", jql);
				    String count = importUtil.retrieveJiraResponse(
				            "/rest/api/3/search/approximate-count", almAcc, bodyC.toString());
				    bodyC = null;
				    if (PropertyValidator.isValid(count)) {
				    	  bodyC = new JSONObject(count);
				    	  matchedIssues = Integer.parseInt(String.valueOf(bodyC.get("count")));
				    	  notMatchedIssue = totalRecord - matchedIssues;
				    }
				}else {
					// On server the matched count is the total reported by one search with the
					// extra clause.
					JSONObject body = importUtil.buildPayloadForJiraSerach(jql,null,pageSize,null, true);
					endPoint= JiraUtils.decideSearchAPI("/rest/api/3/search/jql", isCloud, body,startAt);
					String json = importUtil.retrieveJiraResponse(endPoint, almAcc, body.toString());
				    jiraSearch2 = gson.fromJson(json, JiraSearch2.class);
					matchedIssues = jiraSearch2.getTotal();
					notMatchedIssue = totalRecord - matchedIssues;
				}
		    }
		}
        //put flage for issuegrid data
		 if(flag){
			 resultMap.put("jiraIssues", jiraIssues);
			 resultMap.put("totalCount", totalRecord);
		 }else {
			 resultMap.put("itemIds", ids);
			 resultMap.put("matchedCount", matchedIssues);
			 resultMap.put("notMatchedCount", notMatchedIssue);
		     resultMap.put("totalCount", totalRecord);
			resultMap.put("projectKeys", projectKeysset);
			resultMap.put("projects", projectList);
		}
		return resultMap;
	}

	@Override
	public Map<String, JiraSprint> retrieveJiraSprints(List<String> jiraIds, String almAccId) {
		Map<String, JiraSprint> result = new HashMap<String, JiraSprint>();
		try {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
	    	User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
	    	
	    	// A tagged user with their own OAuth token calls Jira with that token instead of the
	    	// admin one. A tagged user without a token gets a null token. An untagged user falls
	    	// back to the admin account.
	    	AlmAccUser almAccUser = planService.getUserAlmCredntials(almAcc.getId(), loggedInUser);
	    	if (PropertyValidator.isValid(almAccUser)) {
				if (PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
					almAcc.setJiraOauthToken(almAccUser.getJiraOauthToken());
					almAcc.setAdminAlmAcc(false);
				} else {
					almAcc.setJiraOauthToken(null);
				}
				almAcc.setIsTaggedUser(true);
			} else {
				almAcc.setAdminAlmAcc(true);
			}
	    	almAcc.setOAuthTokenOwnerUserId(loggedInUser.getId());
			
			Gson gson = new Gson();
			for (String sprintId : jiraIds) {
				try {
					JiraSprint sprint = gson.fromJson(importUtil.retrieveJiraResponse("/rest/agile/1.0/sprint/" +sprintId, almAcc, ""), JiraSprint.class);
					result.put(sprintId, sprint);
				} catch (BradevanJiraException ve) {
					JiraSprint temp = new JiraSprint();
					temp.setName(gson.toJson(ve.getAlmError()));
					result.put("error_"+sprintId, temp);
				}
				
			}
		} catch (Exception e) {
			LOGGER.error("Exception while retrieveJQL ::   : " + StringUtils.getTraceString(e));
		}
		
		return result;
	}

	@Override
	public void retrieveJQL(Map<String, String> param) {
		String syncId = param.get("syncId");
		String almAccId = param.get("almAccId");
		Gson gson = new Gson();
		String pushKey = "JQL";
		if (param.containsKey("pushKey"))
			pushKey = param.get("pushKey");
		try {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			int startAt = 0;
			int totalRecord = 0;
			int pageSize = 100;
			
			// Starts with no next-page token, so the first cloud request carries a null
			// nextPageToken.
			JiraSearchRequest result = new JiraSearchRequest(null, false);
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			AlmAccUser almAccUser = planService.getUserAlmCredntials(almAcc.getId(), loggedInUser);
			if (PropertyValidator.isValid(almAccUser)) {
				if (PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
					almAcc.setJiraOauthToken(almAccUser.getJiraOauthToken());
					almAcc.setAdminAlmAcc(false);
				} else {
					almAcc.setJiraOauthToken(null);
				}
				almAcc.setIsTaggedUser(true);
			} else {
				almAcc.setAdminAlmAcc(true);
			}
			almAcc.setOAuthTokenOwnerUserId(loggedInUser.getId());
			
			JSONObject _body = null;
			String body = param.get("body");
			String endPoint = param.get("url");
			boolean isCloud = almAcc.cloud();
			if (PropertyValidator.isValid(body)) {
				_body = new JSONObject(body);
				// The search endpoint is chosen only when a body is given. Without a body the url
				// parameter is called as it stands, with an empty payload.
				endPoint = JiraUtils.decideSearchAPI(endPoint, isCloud, _body, 0);
			}
			// Cloud search pages by nextPageToken from the previous response, while server search
			// pages by startAt and maxResults. ended() receives both so it can pick the rule that
			// matches isCloud.
			do {
				String payload = "";
				if (_body != null) {
					if (isCloud) {
						_body.put("nextPageToken", result.getNextPageToken() == null ? null : result.getNextPageToken());
					} else {
						_body.put("startAt", startAt);
						_body.put("maxResults", pageSize);
					}
					payload = _body.toString();
				}
				
				String json = importUtil.retrieveJiraResponse(endPoint, almAcc, payload);
				// Each raw page is pushed to the client before it is parsed, so the client sees
				// pages as they arrive, even if a later page fails.
				KendisUtils.pushProgressUpdates(pushKey, syncId, json, pushResponseRepository, true);
				result = gson.fromJson(json, JiraSearchRequest.class);
				if (!isCloud) {
					startAt+=pageSize;
					// totalRecord keeps the last reported total when a page omits it. Example:
					// with a total of 250 and a page size of 100, three pages are fetched and
					// startAt ends at 300.
					if(result.getTotal() != null) {
						totalRecord = result.getTotal();
					}
				}
					
			} while (!result.ended(isCloud, startAt, totalRecord));
			
		} catch (Exception e) {
			// The failure is pushed on the same key and sync id as the pages, with the Jira error
			// attached when there is one. The done marker below is still sent afterwards.
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", StringUtils.getTraceString(e));
			if (e instanceof BradevanJiraException) {
				exp.put("almError", ((BradevanJiraException)e).getAlmError());
			}
			LOGGER.error("Exception while retrieveJQL ::   : " + exp.get("error"));
			KendisUtils.pushProgressUpdates(pushKey, syncId, gson.toJson(exp), pushResponseRepository, true);
		}
		// Always sent last, after success or failure, and it is the only push made with the final
		// flag set to false.
		Map<String, Object> done = new HashMap<String, Object>();
		done.put("preview_done",true);
		KendisUtils.pushProgressUpdates(pushKey, syncId, gson.toJson(done), pushResponseRepository, false);
	}

	@Override
	public void retrieveDataAgainstJiraFilter(JiraFilter filter, SessionBoard sessionBoard, Boolean isEnabler, HashSet<String> featuresAlreadyProcessed) {
	}

	private List<ItemJiraDependency> getFeatureDependencyIssues(JiraIssue jIssue, List<String> jiraLinkTypes, String sourceExternalId, List<ItemJiraDependency> dependenciesToSave, Map<String, Object> oldItemJiraDependencyMap, List<ItemJiraDependency> linksToBeDeleted, Map<String, Object> oldJiraIssueMap, List<String> logs) {

		List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();

		// Get the jira issue links
		List<JiraIssueLink> issueLinks = jIssue.getFields().getIssuelinks();

		// This contains set of already saved item jira dependency link ids, these will be used to determine the dependency link to be deleted as they did not get synced again
		Set<String> oldLinksKeys = new HashSet<String>();

		if (logs != null) {
			logs.add("Getting feature dependency issues.");
		}

		if (PropertyValidator.isValid(oldItemJiraDependencyMap)) {
			oldLinksKeys = oldItemJiraDependencyMap.keySet();
		}

		// This contains set of newly synced item jira dependency link ids, these will be used to compare with above key set to determine the dependency link to be deleted
		Set<String> newLinksKeys = new HashSet<String>();

		// Check if we got the dependencies, also if link mapping exists then collect the issues. this will load the dependency issues if any.
		if (PropertyValidator.isValid(issueLinks) && PropertyValidator.isValid(jiraLinkTypes)) {

			for (String dependencyLinkType : jiraLinkTypes) {

				// Each mapping is a link type id with an optional direction, for example
				// "10003-IN" or "10003". Only the part before the first "-" is matched against the
				// link type id.
				String dependencyLinkTypeArray[] = dependencyLinkType.split("-");
				String dependencyLinkTypeId = dependencyLinkTypeArray[0];
				String dependencyLinkTypeDirection = "";

				// If the link type has directional mapping as well
				if(dependencyLinkTypeArray.length > 1) {
					dependencyLinkTypeDirection = dependencyLinkTypeArray[1];
				}


				for (JiraIssueLink issueLink : issueLinks) {

					ItemJiraDependency itemJiraDependency = null;

					// Check if the issue link is of type that we are looking for in dependency
					if (issueLink.getType().getId().equals(dependencyLinkTypeId)) {

						if (logs != null) {
							logs.add("ISSUE_LINK_TYPE_ID_MATCHED");
						}

						itemJiraDependency = new ItemJiraDependency();

						if ("IN".equalsIgnoreCase(dependencyLinkTypeDirection)) {

							if (PropertyValidator.isValid(issueLink.getInwardIssue())) {
								itemJiraDependency.setTargetJiraIssue(issueLink.getInwardIssue());
							}

						} else if ("OUT".equalsIgnoreCase(dependencyLinkTypeDirection)) {

							if (PropertyValidator.isValid(issueLink.getOutwardIssue())) {
								itemJiraDependency.setTargetJiraIssue(issueLink.getOutwardIssue());
							}

						} else if ("".equalsIgnoreCase(dependencyLinkTypeDirection)) {

							if (PropertyValidator.isValid(issueLink.getInwardIssue())) {
								itemJiraDependency.setTargetJiraIssue(issueLink.getInwardIssue());
							}

							if (PropertyValidator.isValid(issueLink.getOutwardIssue())) {
								itemJiraDependency.setTargetJiraIssue(issueLink.getOutwardIssue());
							}
						}

						itemJiraDependency.setLinkType(issueLink.getType());
						itemJiraDependency.setDirection(dependencyLinkTypeDirection);
					}

					// Matched links that yield no target issue, or that use a direction other than
					// IN or OUT, are dropped here.
					if (PropertyValidator.isValid(itemJiraDependency) && PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue())) {

						if (logs != null) {
							logs.add("TARGET_JIRA_ISSUE_SET_IN_ITEM_JIRA_DEPENDENCY");
						}

						// Set the feature id on the target issue
						itemJiraDependency.getTargetJiraIssue().setJiraParentId(jIssue.getJiraId());
						itemJiraDependency.setJiraDependencyId(issueLink.getId());

						itemJiraDependency.setSessionBoardId(jIssue.getSessionBoardId());

						newLinksKeys.add(issueLink.getId());

						// Reuse the old jira dependency if this link was synced before
						if (PropertyValidator.isValid(oldItemJiraDependencyMap) && PropertyValidator.isValid(oldItemJiraDependencyMap.get(issueLink.getId()))) {

							ItemJiraDependency oldItemJiraDependency = (ItemJiraDependency) oldItemJiraDependencyMap.get(issueLink.getId());

							if (oldJiraIssueMap != null) {
								oldJiraIssueMap.put(oldItemJiraDependency.getTargetJiraIssue().getJiraId(), oldItemJiraDependency.getTargetJiraIssue());
							}

							oldItemJiraDependency.setTargetJiraIssue(itemJiraDependency.getTargetJiraIssue());
							itemJiraDependencies.add(oldItemJiraDependency);

							if (logs != null) {
								logs.add("Old item jira dependency is valid and issue link id exists in map.");
							}

						} else {
							itemJiraDependency.setRaisedOn(new Date());
							itemJiraDependencies.add(itemJiraDependency);

							if (logs != null) {
								logs.add("Old item jira dependency does not exist or issue link id does not exist in map.");
							}
						}

						// This adds the newly built dependency, which holds the external ids, and
						// not the reused old one.
						if (dependenciesToSave != null) {

							itemJiraDependency.setSourceExternaId(sourceExternalId);
							itemJiraDependency.setTargetExternaId(itemJiraDependency.getTargetJiraIssue().getJiraId());
							dependenciesToSave.add(itemJiraDependency);

							if (logs != null) {
								logs.add("Adding item jira dependencies in dependencies to save.");
							}
						}
					}
				}
			}

			// Keep only the old links that were not synced again
			oldLinksKeys.removeAll(newLinksKeys);
		}

		// linksToBeDeleted must not be null whenever old links remain.
		for (String key:oldLinksKeys) {
			linksToBeDeleted.add((ItemJiraDependency)oldItemJiraDependencyMap.get(key));
		}
		return itemJiraDependencies;
	}

	@Override
	public Map<String, Object> retrieveDataAgainstJiraFilter2(JiraFilter filter, String almConfigId, 
			List<BacklogMappingLinks> childLinkMappings, String sessionBoardId, String syncId, String sessionId,
			Map<String, JiraFilter> jiraIssueFilterMap, boolean isBoardResync, Boolean isReadOnly, boolean validateFilter, boolean removeEmptyCards, ResyncParamsVO resyncParams) throws Exception {

		Map<String, Object> finalResult = new HashMap<String, Object>();
		if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			LOGGER.debug("=============================================================================================================================");
			LOGGER.debug(" \t\t\t\t\t\t\t\t\tRESYNC PROCESS STARTED BY :: " + UserContextUtil.getUserContext().getUsername());
			LOGGER.debug("=============================================================================================================================");
			
		}
		if (PropertyValidator.isValid(filter)) {
			
			List<Status> jiraStatuses = new ArrayList<Status>();
			boolean updateParentByEpicId = false;
			AlmConfigurations almConfig = almConfigurationsRepository.findOne(almConfigId);
			AlmAccount almAccount = almConfig.getAlmAccount();
			Map<String, Item> existingItemMap = null; //This will hold already synced items
			
			// The caller's ResyncParamsVO is filled in place, and its filter, session and sync
			// fields are overwritten on every call.
			if(resyncParams == null) {
				resyncParams = new ResyncParamsVO();
			}
			resyncParams.syncId = syncId;
			resyncParams.isReadOnly = Boolean.TRUE.equals(isReadOnly);
			resyncParams.almConfigurations = almConfig;
			resyncParams.sessionBoardId = sessionBoardId;
			resyncParams.removeEmptyCards = removeEmptyCards;
			resyncParams.jiraIssueFilterMap = jiraIssueFilterMap;
			resyncParams.filter = filter;
			resyncParams.newProjects = new LinkedHashSet<String>();
			
			resyncParams.session = sessionRepository.findOne(sessionId);
			resyncParams.sessions = new ArrayList<Session>();
			resyncParams.sessions.add(resyncParams.session);
			resyncParams.validateFilter = validateFilter;
			resyncParams.itemTypeParent = Item.Type.Feature.name();
			resyncParams.itemTypeChild = Item.Type.UserStory.name();
			resyncParams.parentKeys = new HashSet<String>();
			resyncParams.childKeys = new HashSet<String>();
			// Must run before the branches below, which read liveItemSync, bucketSync, isSmartSync
			// and isReferesh.
			setupMetaForResync(resyncParams, almAccount);
			
			if (!resyncParams.liveItemSync) {
				if (resyncParams.bucketSync) {
					if(resyncParams.isSmartSync && resyncParams.isReferesh && !resyncParams.isReadOnly) {
						existingItemMap = new HashMap<>();
					}
					//Bucket feature
					if (Boolean.TRUE.equals(resyncParams.session.getBucketEnabled()) && PropertyValidator.isValid(resyncParams.session.getBuckets())) {
						fetchBucketChildJiraData(resyncParams, almAccount, jiraStatuses);
					}
				} else {
					updateParentByEpicId = fetchParentChildJiraData(resyncParams, almAccount, childLinkMappings, existingItemMap);
				}
			}
			
			
			// For a bucket sync, no conversion runs and the array keeps three null entries, so
			// "count" is null.
			Object savedItems[] = new Object[3];
			if(!resyncParams.bucketSync) {
				
				LOGGER.debug(" :: Before convertJiraIssuesToKendisItem..  ");
				Map<String, String> kendisIdsMap = new HashMap<String,String>();
				if(PropertyValidator.isValid(existingItemMap) && existingItemMap.size()>0) {
					for(String key : existingItemMap.keySet()) {
						Item i = existingItemMap.get(key);
						// Maps each item id to its Jira id, or to the item id itself when the item
						// has no Jira id.
						kendisIdsMap.put(i.getId(), i.getJiraId()==null?i.getId():i.getJiraId());
					}
				}
				savedItems = convertJiraIssuesToKendisItem(resyncParams, existingItemMap, kendisIdsMap, jiraStatuses);
			}
			
			
			
			finalResult.put("features", savedItems);
			finalResult.put("count", savedItems[2]);
			finalResult.put("statuses", jiraStatuses);
			finalResult.put("almAccount", almAccount);
			// Runs only after the items are converted and only when the parent-child fetch reports
			// that parents are linked by epic id.
			if (updateParentByEpicId) {
				updateParentOfParentItems(resyncParams.getBoardId(), almAccount);
			}
		}
		return finalResult;
	}

	// Key: session (or solution) id, item type, jira issue type id, jira status id and jira project key
	private Map<String, Status> getStatusMapFromStatuses(List<Status> statuses) {
		Map<String, Status> statusMap = new HashMap<String, Status>();
		for (Status status : statuses) {
			String statusKey = status.getItemType() + "_" + status.getJiraIssueTypeId() + "_" + status.getJiraStatusId() + "_" + status.getJiraProjKey();
			if (status.getSessionId() == null && status.getSolutionId() != null) {
				statusKey = status.getSolutionId() + "_" + statusKey;
			} else {
				statusKey = status.getSessionId() + "_" + statusKey;
			}
			statusMap.put(statusKey, status);
		}
		return statusMap;
	}

	// Keeps the first status found for each category
	private Map<String, Status> getLinkStatusMapFromStatuses(List<Status> statuses) {
		Map<String, Status> statusMap = new HashMap<String, Status>();
		for (Status status : statuses) {
			if (!PropertyValidator.isValid(statusMap.get(status.getCategory()))) {
				statusMap.put(status.getCategory(), status);
			}
		}
		return statusMap;
	}

    @Override
    public List<Item> retrieveAndSaveJiraDependencies(List<String> jiraIds, Collection<JiraIssue2> issues,
                                                      SessionBoard sessionBoard, String syncId, String eventType,
                                                      List<String> logs) {
        Gson gson = new Gson();
        int pageSize = 100;
        int startAt = 0;
        int totalRecord = 0;

        // Issues are fetched from Jira only when none were passed in
        String jql = null;
        // A Jira query is built only when the caller passed no issues. Ids ["101","102"] give " id
        // IN ( 101,102) ". When issues are supplied, they are used as they are and nothing is
        // fetched.
        if (issues == null) {
            jql = " id IN ( " + String.join(",", jiraIds) + ") ";
        }

        JiraField issueLinkField = new JiraField("issuelinks", "issuelinks", "issuelinks");
        // Parent items are the items on this board whose Jira id is in jiraIds. Only these items
        // are updated and saved.
        List<Item> parentItems = itemRepository.findBySessionBoardsIdInAndJiraIdIn(sessionBoard.getId(), jiraIds);
        List<JiraField> fields = new ArrayList<JiraField>();
        Map<String, Item> existingItemMap = new HashMap<String, Item>();
        fields.add(issueLinkField);
        List<ItemJiraDependency> allParentJiraDependency = new ArrayList<ItemJiraDependency>();
        List<ItemJiraDependency> linksToBeDeleted = new ArrayList<ItemJiraDependency>();
        // logs may be null, so every log entry is guarded.
        if (PropertyValidator.isValid(parentItems) && logs != null) {
            logs.add("PARENT_ITEMS_FOUND_USING_SESSION_ID_AND_JIRA_IDS");
        }
        for (Item item : parentItems) {
            existingItemMap.put(item.getJiraId(), item);
        }
        Map<String, List<ItemJiraDependency>> parentJiraDependencyMap = new HashMap<String, List<ItemJiraDependency>>();
        // The session is loaded again from the repository so its ALM configurations and link types
        // are current.
        Session session = sessionRepository.findOne(sessionBoard.getSession().getId());
        // The session's first ALM configuration supplies the account. If the current user has a
        // tagged ALM account, that account is used instead for the Jira calls and for the tenant
        // written on dependencies.
        AlmAccount almAccount = session.getAlmConfigurations().get(0).getAlmAccount();
        if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(loggedInUser, almAccount);
            if (PropertyValidator.isValid(taggedAlmAccount)) {
                almAccount = taggedAlmAccount;
            }
        }
        boolean isLast = false;
        boolean isCloud = almAccount.cloud();
        JiraSearch2 jiraSearch2 = new JiraSearch2();
        jiraSearch2.setNextPageToken(null);
        jiraSearch2.setIsLast(isLast);

        // The do-while always runs at least once. With no JQL it makes a single pass over the
        // supplied issues, because pageSize is 0 and isLast is true. Otherwise it keeps fetching
        // pages until ended() reports the last page.
        do {
            if (jql == null) {
                pageSize = 0;
                isLast = true;
            } else {
                jiraSearch2 = importUtil.retrievePagedJiraDataAgainstFilter2(
                        almAccount.getUrl(),
                        jql,
                        almAccount.getUsername(),
                        almAccount.getPassword(),
                        jiraSearch2.getNextPageToken(),
                        startAt,
                        pageSize,
                        gson,
                        fields,
                        almAccount);

                // Server accounts page by offset, e.g. with pageSize 100 startAt goes 0, 100, 200.
                // Cloud accounts instead pass the next-page token from the previous response, and
                // that token is null on the first call.
                if (!isCloud) {
                    startAt = startAt + pageSize;
                    if (jiraSearch2.getTotal() != null) {
                        totalRecord = jiraSearch2.getTotal();
                    }
                }
                isLast = jiraSearch2.ended(isCloud, startAt, totalRecord);
                issues = jiraSearch2.getIssues();
            }

            if (PropertyValidator.isValid(issues)) {
                if (logs != null) {
                    logs.add("JIRA_DATA_RETRIEVED_AGAINST_JIRA_IDS");
                }
                totalRecord += issues.size();
                for (JiraIssue2 jiraIssue2 : issues) {
                    JiraIssue jiraIssue = new JiraIssue();
                    jiraIssue.setFields(new JiraIssueFields());
                    jiraIssue.setJiraId(jiraIssue2.getId());
                    jiraIssue.setId(jiraIssue2.getId());
                    TypeToken<Collection<JiraIssueLink>> issueLinksType = new TypeToken<Collection<JiraIssueLink>>() {
                    };
                    // The raw "issuelinks" value is written back to JSON and read again as typed
                    // JiraIssueLink objects. The anonymous TypeToken keeps the generic element
                    // type for Gson.
                    Collection<JiraIssueLink> issueLinks = gson.fromJson(gson.toJson(jiraIssue2.getFields().get("issuelinks")), issueLinksType.getType());
                    if (PropertyValidator.isValid(issueLinks)) {
                        if (logs != null) logs.add("Searching for issue links: " + WebhookActivityUtil.getInstance().getUniqueLinkTypes(issueLinks));
                        if (logs != null) {
                            logs.add("ISSUE_LINKS_PRESENT_IN_JIRA_DATA");
                        }
                        jiraIssue.getFields().setIssuelinks(new ArrayList<JiraIssueLink>(issueLinks));
                    }
                    jiraIssue.setSessionBoardId(sessionBoard.getId());
                    Item item = existingItemMap.get(jiraIssue.getJiraId());
                    // The item's current dependencies are keyed by Jira dependency id and passed
                    // to getFeatureDependencyIssues. linksToBeDeleted is one list shared by every
                    // issue on every page.
                    HashMap<String, Object> oldItemJiraDependencyMap = new HashMap<String, Object>();
                    if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getJiraDependencies())) {
                        for (ItemJiraDependency dependency : item.getJiraDependencies()) {
                            if (PropertyValidator.isValid(dependency)) {
                                oldItemJiraDependencyMap.put(dependency.getJiraDependencyId(), dependency);
                            }
                        }
                    }
                    List<ItemJiraDependency> dependencyIssues = getFeatureDependencyIssues(jiraIssue,
                            session.getJiraLinkTypes(),
                            null,
                            null,
                            oldItemJiraDependencyMap,
                            linksToBeDeleted,
                            new HashMap<>(),
                            logs);
                    // Dependencies are kept only for issues that match a parent item on this
                    // board. They are keyed by the item id, not the Jira id, so issues with no
                    // matching item are dropped.
                    if (PropertyValidator.isValid(existingItemMap.get(jiraIssue.getJiraId()))) {
                        parentJiraDependencyMap.put(existingItemMap.get(jiraIssue.getJiraId()).getId(), dependencyIssues);
                    }

                }

            }
        } while (!isLast);

        // This pass runs after all pages are read, so every parent item is known before targets
        // are resolved. A target gets a targetItemId here only if its Jira id is among the parent
        // items.
        for (Item item : parentItems) {
            List<ItemJiraDependency> jiraDependencies = parentJiraDependencyMap.get(item.getId());
            if (PropertyValidator.isValid(jiraDependencies)) {
                for (ItemJiraDependency itemJiraDependency : jiraDependencies) {
                    // Dependencies without an id get a new ObjectId, while reused ones keep
                    // theirs.
                    if (!PropertyValidator.isValid(itemJiraDependency.getId())) {
                        itemJiraDependency.setId(ObjectId.get().toString());
                    }
                    itemJiraDependency.setSourceItemId(item.getId());
                    itemJiraDependency.setTenant(almAccount.getTenant());
                    if (existingItemMap.containsKey(itemJiraDependency.getTargetJiraIssue().getJiraId())) {
                        if (logs != null) {
                            logs.add("EXISTING_ITEM_MAP_CONTAINS_TARGET_JIRA_ISSUE_ID");
                        }
                        itemJiraDependency.setTargetItemId(existingItemMap.get(itemJiraDependency.getTargetJiraIssue().getJiraId()).getId());
                    }

                }
                item.setJiraDependencies(jiraDependencies);
                allParentJiraDependency.addAll(jiraDependencies);
            }

        }
        // Dependencies are saved first, stale links are then deleted, and the items that reference
        // the dependencies are saved last.
        if (PropertyValidator.isValid(allParentJiraDependency)) {
            itemJiraDependencyRepository.save(allParentJiraDependency);

        }
        if (PropertyValidator.isValid(linksToBeDeleted)) {
            itemJiraDependencyRepository.delete(linksToBeDeleted);
        }
        if (PropertyValidator.isValid(parentItems)) {
            itemRepository.save(parentItems);

        }
        return parentItems;

    }

    /**
     * This variant takes the parent items, account and link types from the caller instead of
     * loading them by session. It always queries Jira, and sessionBoard may be null.
     */
    @Override
    public List<Item> retrieveAndSaveJiraDependenciesForSolutionBoard(List<Item> parentItems,
                                                                      AlmAccount almAccount,
                                                                      List<String> jiraLinkTypes,
                                                                      List<String> jiraIds,
                                                                      SessionBoard sessionBoard,
                                                                      String syncId,
                                                                      String eventType) {

        String jql = " id IN ( " + String.join(",", jiraIds) + ") ";
        Gson gson = new Gson();
        int pageSize = 100;
        int startAt = 0;
        int totalRecord = 0;

        JiraField issueLinkField = new JiraField("issuelinks", "issuelinks", "issuelinks");
        List<JiraField> fields = new ArrayList<JiraField>();
        fields.add(issueLinkField);
        List<ItemJiraDependency> allParentJiraDependency = new ArrayList<ItemJiraDependency>();
        List<ItemJiraDependency> linksToBeDeleted = new ArrayList<ItemJiraDependency>();

        Map<String, Item> existingItemMap = new HashMap<String, Item>();
        for (Item item : parentItems) {
            existingItemMap.put(item.getJiraId(), item);
        }
        Map<String, List<ItemJiraDependency>> parentJiraDependencyMap = new HashMap<String, List<ItemJiraDependency>>();

        if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(loggedInUser, almAccount);
            if (PropertyValidator.isValid(taggedAlmAccount)) {
                almAccount = taggedAlmAccount;
            }
        }
        boolean isLast = false;
        boolean isCloud = almAccount.cloud();
        JiraSearch2 jiraSearch2 = new JiraSearch2();
        jiraSearch2.setNextPageToken(null);
        jiraSearch2.setIsLast(isLast);

        do {
            jiraSearch2 = importUtil.retrievePagedJiraDataAgainstFilter2(
                    almAccount.getUrl(),
                    jql,
                    almAccount.getUsername(),
                    almAccount.getPassword(),
                    jiraSearch2.getNextPageToken(),
                    startAt,
                    pageSize,
                    gson,
                    fields,
                    almAccount);

            if (!isCloud) {
                startAt = startAt + pageSize;
                if (jiraSearch2.getTotal() != null) {
                    totalRecord = jiraSearch2.getTotal();
                }
            }
            isLast = jiraSearch2.ended(isCloud, startAt, totalRecord);

            if (PropertyValidator.isValid(jiraSearch2.getIssues())) {
                totalRecord += jiraSearch2.getIssues().size();
                for (JiraIssue2 jiraIssue2 : jiraSearch2.getIssues()) {
                    JiraIssue jiraIssue = new JiraIssue();
                    jiraIssue.setFields(new JiraIssueFields());
                    jiraIssue.setJiraId(jiraIssue2.getId());
                    jiraIssue.setId(jiraIssue2.getId());
                    TypeToken<Collection<JiraIssueLink>> issueLinksType = new TypeToken<Collection<JiraIssueLink>>() {
                    };
                    Collection<JiraIssueLink> issueLinks = gson.fromJson(gson.toJson(jiraIssue2.getFields().get("issuelinks")), issueLinksType.getType());
                    if (PropertyValidator.isValid(issueLinks)) {
                        jiraIssue.getFields().setIssuelinks(new ArrayList<JiraIssueLink>(issueLinks));
                    }
                    // sessionBoard is optional here, so the board id is set only when one is
                    // given.
                    if (sessionBoard != null) {
                        jiraIssue.setSessionBoardId(sessionBoard.getId());
                    }

                    Item item = existingItemMap.get(jiraIssue.getJiraId());
                    HashMap<String, Object> oldItemJiraDependencyMap = new HashMap<String, Object>();
                    if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getJiraDependencies())) {
                        for (ItemJiraDependency dependency : item.getJiraDependencies()) {
                            if (PropertyValidator.isValid(dependency)) {
                                oldItemJiraDependencyMap.put(dependency.getJiraDependencyId(), dependency);
                            }
                        }
                    }

                    List<ItemJiraDependency> dependencyIssues = getFeatureDependencyIssues(jiraIssue, jiraLinkTypes,
                            null, null, oldItemJiraDependencyMap, linksToBeDeleted, new HashMap<>(), null);
                    if (PropertyValidator.isValid(existingItemMap.get(jiraIssue.getJiraId()))) {
                        parentJiraDependencyMap.put(existingItemMap.get(jiraIssue.getJiraId()).getId(), dependencyIssues);
                    }

                }

            }
        } while (!isLast);

        for (Item item : parentItems) {
            List<ItemJiraDependency> jiraDependencies = parentJiraDependencyMap.get(item.getId());
            if (PropertyValidator.isValid(jiraDependencies)) {
                for (ItemJiraDependency itemJiraDependency : jiraDependencies) {
                    if (!PropertyValidator.isValid(itemJiraDependency.getId())) {
                        itemJiraDependency.setId(ObjectId.get().toString());
                    }
                    itemJiraDependency.setSourceItemId(item.getId());
                    itemJiraDependency.setTenant(almAccount.getTenant());
                    if (existingItemMap.containsKey(itemJiraDependency.getTargetJiraIssue().getJiraId())) {
                        itemJiraDependency.setTargetItemId(existingItemMap.get(itemJiraDependency.getTargetJiraIssue().getJiraId()).getId());
                    }
                }
                item.setJiraDependencies(jiraDependencies);
                allParentJiraDependency.addAll(jiraDependencies);
            }

        }
        if (PropertyValidator.isValid(allParentJiraDependency)) {
            itemJiraDependencyRepository.save(allParentJiraDependency);

        }
        if (PropertyValidator.isValid(linksToBeDeleted)) itemJiraDependencyRepository.delete(linksToBeDeleted);
        if (PropertyValidator.isValid(parentItems)) itemRepository.save(parentItems);
        return parentItems;

    }

    @Override
    public void saveLinksInJira(Item savedItem, String[] linkType,
                                List<String> targetJiraIds,
                                HashMap<String, Object> mapSourceTarget,
                                String syncId,
                                String requestId,
                                User loggedInUser,
                                String companyId) {
        // The Jira account comes from the first configuration of the first session board's
        // session. An empty list at either level throws here.
        String almAccountId = savedItem.getSessionBoards().get(0).getSession()
                .getAlmConfigurations().get(0).getAlmAccount().getId();
        String outwardIssue = "";
        String inwardIssue = "";
        String type = "";
        String sourceId = null;
        if (PropertyValidator.isValid(savedItem.getJiraId())) sourceId = savedItem.getJiraId();
        // linkType[0] is the link type name and linkType[1] is an optional direction. With no
        // direction, or "OUT", the source Jira id is the inward issue; any other direction makes
        // it the outward issue.
        if (PropertyValidator.isValid(linkType) && linkType.length < 2) inwardIssue = sourceId;
        else if (PropertyValidator.isValid(linkType[1]) && "OUT".equals(linkType[1])) inwardIssue = sourceId;
        else outwardIssue = sourceId;

        type = linkType[0];
        for (String targetJiraId : targetJiraIds) {

            // Each target fills whichever side the source does not hold. For {"Blocks","IN"} the
            // source stays outward and each target becomes the inward issue.
            if (PropertyValidator.isValid(outwardIssue) && outwardIssue.equals(sourceId)) inwardIssue = targetJiraId;
            else outwardIssue = targetJiraId;

            if (PropertyValidator.isValid(sourceId) && PropertyValidator.isValid(targetJiraId)
                    && PropertyValidator.isValid(type)) {

                // A failure to create one link is logged, and the remaining targets are still
                // tried.
                try {
                    planService.createIssueLinkInJira2(inwardIssue, outwardIssue, type, almAccountId, syncId);
                } catch (BradevanJiraException e) {
                    LOGGER.error("Error in /save/links. {}", StringUtils.getTraceString(e));

                }

            }
            LOGGER.debug(targetJiraId + ",");
        }

        // The source id is appended to the caller's list, so the re-read below covers both ends of
        // every new link. The list passed in is changed by this call.
        targetJiraIds.add(sourceId);
        // Passing null issues makes retrieveAndSaveJiraDependencies query Jira by these ids. Its
        // log list is null, so it records nothing.
        List<Item> items = retrieveAndSaveJiraDependencies(targetJiraIds, null, savedItem.getSessionBoards().get(0),
                syncId, "ADD", null);
        if (PropertyValidator.isValid(items)) {
            ArrayList<ItemLink> linksToUpdate = new ArrayList<>();
            for (Item item : items) {
                // Only dependencies of the saved item are matched to item links. The other items
                // re-read here are used only in the push payload.
                if (item.getId().equals(savedItem.getId()) && PropertyValidator.isValid(item.getJiraDependencies())) {
                    for (ItemJiraDependency jD : item.getJiraDependencies()) {
                        if (PropertyValidator.isValid(jD)) {
                            // The key has the form "<linkType Jira id>-<direction>", e.g.
                            // "10-OUT", and must equal the ItemLink type for the Jira dependency
                            // id to be copied onto it.
                            String jdLinkType = jD.getLinkType().getJiraId() + "-" + jD.getDirection();

                            // mapSourceTarget is keyed "sourceItemId-targetItemId". The reversed
                            // key is also tried, so a link stored from either end matches.
                            if (PropertyValidator.isValid(mapSourceTarget.get(jD.getSourceItemId() + '-' + jD.getTargetItemId()))) {
                                ItemLink link = (ItemLink) mapSourceTarget.get(jD.getSourceItemId() + '-' + jD.getTargetItemId());
                                if (jdLinkType.equals(link.getType())) {
                                    link.setAlmLinkId(jD.getJiraDependencyId());
                                    linksToUpdate.add(link);
                                }
                            } else if (PropertyValidator.isValid(mapSourceTarget.get(jD.getTargetItemId() + '-' + jD.getSourceItemId()))) {
                                ItemLink link = (ItemLink) mapSourceTarget.get(jD.getTargetItemId() + '-' + jD.getSourceItemId());
                                if (jdLinkType.equals(link.getType())) {
                                    link.setAlmLinkId(jD.getJiraDependencyId());
                                    linksToUpdate.add(link);
                                }
                            }
                        }
                    }
                }
            }
            customRepositoryImpl.updateMultipleItemLinkOnAlmLinking(linksToUpdate);
            // A push response is stored only when a requestId is given. Serialization errors are
            // printed and do not stop the method.
            JSONObject pushJson = new JSONObject();
            try {
                ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
                String itemLinks = ow.writeValueAsString(linksToUpdate);
                String itemsString = ow.writeValueAsString(items);
                pushJson.put("itemLink", itemLinks);
                pushJson.put("sourceJiraId", sourceId);
                pushJson.put("items", itemsString);
                pushJson.put("metaMap", true);
                if (PropertyValidator.isValid(requestId)) {
                    pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
                }
                // The caller's company is passed in, as this may run outside the request thread.
                if (PropertyValidator.isValid(companyId)) {
                    PushSender.sendMsg(companyId, pushJson.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Always returns null.
     */
    @Deprecated
    public List<Item>[] convertJiraIssuesToKendisItem(AlmConfigurations almConfigurations,
                                                      String sessionBoardId, String jiraFilterId,
                                                      String syncId, IssueType issueType, Session session,
                                                      Map<String, JiraFilter> jiraIssueFilterMap) {
        return null;
    }

    /**
     * For items on one board whose stored Jira parent has an epicId, fetches those parent issues
     * (summary, status, issuetype only) and writes each fetched issue into the children's
     * jiraFieldByKey.parent.
     */
    public void updateParentOfParentItems(String boardId, AlmAccount almAccount) {
        Gson gson = new Gson();
        List<Set<String>> subset = new ArrayList<>();
        List<JiraField> fields = new ArrayList<>();
        HashMap<String, Set<ObjectId>> relation = new HashMap<>();
        fields.add(new JiraField(JiraField.FIXED.summary.name(), JiraField.FIXED.summary.name(), JiraField.FIXED.summary.name()));
        fields.add(new JiraField(JiraField.FIXED.status.name(), JiraField.FIXED.status.name(), JiraField.FIXED.status.name()));
        fields.add(new JiraField(JiraField.FIXED.issuetype.name(), JiraField.FIXED.issuetype.name(), JiraField.FIXED.issuetype.name()));

        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(almAccount.getTenant()));
        query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
        query.addCriteria(Criteria.where("jiraFieldByKey.parent.epicId").exists(true));

        // Only these fields are loaded, so the other Item properties are unset on the returned
        // objects and must not be saved back from them.
        query.fields()
                .include("id")
                .include("jiraId")
                .include("jiraKey")
                .include("jiraFieldByKey");

        List<Item> items = mongoTemplate.find(query, Item.class, KendisUtils.dbName(Item.class));
        subset.add(new HashSet<>());
        for (Item item : items) {
            if (item.getJiraFieldByKey() != null) {
                Map<String, Object> parent = (Map<String, Object>) item.getJiraFieldByKey().get(JiraField.FIXED.parent.name());
                if (parent != null) {
                    String parentId = (String) parent.get("epicId");
                    if (PropertyValidator.isValid(parentId)) {
                        // Parent ids are grouped into sets of at most 100, so the single 100-sized
                        // page requested per set covers it; e.g. 230 distinct parents give sets of
                        // 100, 100 and 30.
                        if (subset.get(subset.size() - 1).size() == 100) {
                            subset.add(new HashSet<>());
                        }
                        subset.get(subset.size() - 1).add(parentId);
                        // One parent can have many children; all their ObjectIds are collected so
                        // one updateMulti per parent covers them.
                        if (relation.get(parentId) == null) {
                            relation.put(parentId, new HashSet<>());
                        }
                        relation.get(parentId).add(new ObjectId(item.getId()));
                    }
                }
            }
        }

        {
            for (Set<String> ids : subset) {
                if (ids.size() > 0) {
                    // The stored epicId may be a numeric id or a key, which is why matches are
                    // tried by id and then by key below.
                    String jql = "ID in (" + String.join(",", ids) + ")";
                    int pageSize = 100;
                    int startAt = 0;
                    int totalRecord = 0;
                    boolean isLast = false;
                    Boolean isCloud = almAccount.cloud();
                    JiraSearch2 result = new JiraSearch2();
                    result.setNextPageToken(null);
                    result.setIsLast(isLast);
                    result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), jql, almAccount.getUsername(), almAccount.getPassword(), result.getNextPageToken(), startAt, pageSize, gson, fields, almAccount);
                    // Server/Data Center pages by offset and reports a total; Cloud pages by
                    // nextPageToken and the total is not read.
                    if (!isCloud) {
                        startAt += pageSize;
                        if (result.getTotal() != null) {
                            totalRecord = result.getTotal();
                        }
                    }

                    isLast = result.ended(isCloud, startAt, totalRecord);
                    List<JiraIssue2> issues = result.getIssues();
                    for (JiraIssue2 issue : issues) {
                        Set<ObjectId> itemIds = null;
                        if (relation.get(issue.getId()) != null) {
                            itemIds = relation.get(issue.getId());
                        } else if (relation.get(issue.getKey()) != null) {
                            itemIds = relation.get(issue.getKey());
                        }

                        if (PropertyValidator.isValid(itemIds)) {
                            Update update = new Update();
                            // The update repeats the tenant, board and archive filters of the
                            // read, so only the same scoped items are touched.
                            query = new Query();
                            query.addCriteria(Criteria.where("_id").in(itemIds));
                            query.addCriteria(Criteria.where("archive").is(false));
                            query.addCriteria(Criteria.where("tenant").is(almAccount.getTenant()));
                            query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(boardId)));
                            // Overwrites the whole parent map with the fetched issue, not
                            // individual fields.
                            update.set("jiraFieldByKey.parent", issue.toMap());
                            mongoTemplate.updateMulti(query, update,Item.class);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Pages through the filter's parent issues into resyncParams.jiraIssuesParent, gathers link
	 * ids for their children, then runs the child queries into jiraIssuesChild. Returns true once
	 * any non-read-only session-board parent resolves to a parent carrying an epicId.
	 */
	public boolean fetchParentChildJiraData(ResyncParamsVO resyncParams, AlmAccount almAccount, List<BacklogMappingLinks> childLinkMappings, Map<String, Item> existingItemMap) {
		
		// The almAccount argument is replaced here; the caller's value is never used.
		almAccount = resyncParams.almConfigurations.getAlmAccount();
		Map<String,String>jiraIdsMap=null;
		
		Map<String, Boolean> projectKeysMap=new HashMap<>();		
		
		Set<String> projectKeys=new HashSet<>();
		Set<String> parentPids=new HashSet<>();
		
		JiraIssueLinkType epicChildsLinkType=new JiraIssueLinkType("+1","",almAccount.getJiraEpicLinkLabel(),almAccount.getJiraEpicLinkLabel(),almAccount.getJiraEpicLinkLabel(),"UP");
		JiraIssueLinkType synapseRTChildsLinkType=new JiraIssueLinkType("synapseRT","","synapseRT (Parent-Child)","synapseRT","synapseRT","synapseRT");
		synapseRTChildsLinkType.setId("synapseRT");
		
		//reset before applying the session's parent link settings
		resyncParams.uplevel=null;
		// uplevel is set only when the session enables feature parents, holding a single link type
		// taken from the session.
		if(resyncParams.session!=null) {
			if(Boolean.TRUE.equals(resyncParams.session.getJiraFeatureParentEnabled())){
				resyncParams.uplevel=new ArrayList<BacklogMappingLinks>();
				List<JiraIssueLinkType> p1=new ArrayList<JiraIssueLinkType>();
				p1.add(new JiraIssueLinkType());
				p1.get(0).putJiraIssueLinkType(resyncParams.session.getJiraFeatureParentLinkType(),false);
				resyncParams.uplevel.add(new BacklogMappingLinks(p1,null));
			}
		}
		
		boolean byPassChildLink=false;
		boolean updateParentByEpicId=false; 
		boolean anyFilter=false; String filterKey=null;
		// Nexus sessions skip both child link processing and the child fetch phase.
		if(resyncParams.session!=null && "nexus".equals(resyncParams.session.getSessionType())) {
			byPassChildLink=true;
		}
		
			// Child saving is bypassed only when not refreshing, read-only and ignoreChild all
			// hold.
			resyncParams.byPassChildSave=(!resyncParams.isReferesh && resyncParams.isReadOnly && resyncParams.ignoreChild);
		resyncParams.backlogAlmIds=new HashMap<String, String>();
		
		Set<JiraField> parentLinkFields =new HashSet<>();
		
		Set<String> featureChildIds			=new HashSet();
		Set<String> epicIds					=new HashSet();
		Set<String> parentLinkIds			=new HashSet();
	  
		 // Filter ids containing "AddExisting" do not count as a filter, so no filter id is
		 // stamped and no progress is pushed for them.
		 if(PropertyValidator.isValid(resyncParams.filter.getId()) && !resyncParams.filter.getId().contains("AddExisting") ){
		   filterKey = resyncParams.filter.getId();
		   anyFilter=true;      
	     }
		
		Gson gson = new Gson();
		int startAt=0;
		int pageSize=100;
		int totalRecord = 0;
		int itemsSync=0;
		int counted=0;    
		
		resyncParams.backlogParentId=new HashMap<>();
		resyncParams.backlogParentId.put(resyncParams.getBoardId(),new HashMap<>());
		
        boolean useChunks=false;
        String fql=resyncParams.filter.getJql();
      
        String syncingGap=null;
        
        List<String> debug=new ArrayList<String>();
        
        // issueKeys is a list of key lists, one chunk each; counted and startAt then step by one
        // chunk. E.g. 3 chunks give 3 requests with counted 1, 2, 3, ending at ended(false, 3, 3).
        if(PropertyValidator.isValid(resyncParams.filter.getIssueKeys())) {        	
        	pageSize=1; //one chunk of keys per request
        	totalRecord=resyncParams.filter.getIssueKeys().size();
        	useChunks=true;
        }
        if(resyncParams.isSmartSync) {
        	syncingGap=resyncParams.filter.lastUpdate();
        	// An empty last-update value means no time window is applied.
        	if("".equals(syncingGap)) {
        		syncingGap=null;
        	}
        }
        
    	boolean isLast=false;
    	boolean isCloud = almAccount.cloud();
    	String nextPageToken=null;
		do{
			Integer total = 0;
     		JiraSearch2 result = null;
     		if(useChunks ){
     			if(counted<resyncParams.filter.getIssueKeys().size()){
     				List<String> keys=(List<String>) resyncParams.filter.getIssueKeys().get(counted);
     				fql = "key in (" + String.join(",", keys) + ")";
     				if(resyncParams.isSmartSync) {
     					fql=JiraUtils.smartJQL(fql, syncingGap, keys);
     				}    						
     				// Each chunk requests exactly as many issues as it has keys.
     				result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), fql, almAccount.getUsername(), almAccount.getPassword(), nextPageToken,startAt, keys.size(), gson, resyncParams.fields,almAccount);
     				nextPageToken = result.getNextPageToken();
     				counted=counted+pageSize; 
     				startAt += pageSize;
     				if (result.getIssues() != null) {
     					total += result.getIssues().size();
     				}
					// Chunk mode always ends by chunk count, whether or not the account is Cloud.
					isLast = result.ended(false, counted, totalRecord);
     			}
     		}else{
            
     			if(resyncParams.isSmartSync) {
     				fql=JiraUtils.smartJQL(fql, syncingGap,null);
     			}	   						
     			result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), fql, almAccount.getUsername(), almAccount.getPassword(), nextPageToken,startAt, pageSize, gson, resyncParams.fields,almAccount);
     			nextPageToken = result.getNextPageToken();
     			counted=counted+pageSize; 
     			startAt += pageSize;
     			// Only non-Cloud responses supply the total used by ended.
     			if(!isCloud) {
     				if (result.getTotal() != null) {
     					totalRecord=result.getTotal();
     				}
     			}
     			if (result.getIssues() != null) {
     				total += result.getIssues().size();
     			}
				isLast = result.ended(isCloud, startAt, totalRecord);
     		}  
     		
     		if(debug!=null) {
     			debug.add("jql ["+ resyncParams.filter.getId()+"] for parent : " + fql);
     		}
     		
 		    Map<String,String> epicKeyJiraIdMap=new HashMap<>();
  			Map<String,String> parentLinkKeyJiraIdMap=new HashMap<>();
     		
	     		// Warnings naming a 'key' are taken as issues no longer in Jira; the key is the
	     		// text between " '" and "' ", e.g. "x 'ABC-1' y" yields ABC-1.
	     		if(PropertyValidator.isValid(result) && PropertyValidator.isValid(result.getWarningMessages())) {
	     			List<String> deletedJiraItemKeys=new ArrayList<String>();
	    			for(String error:result.getWarningMessages()) {
	    				if(error.indexOf("'key'")>-1) {
	    					String jiraKey=error.substring(error.indexOf(" '")+2,error.indexOf("' "));
	    					// With checkedKeyForDEL present, only keys it maps to true are
	    					// deleted.
	    					if(resyncParams!=null && resyncParams.checkedKeyForDEL!=null)
	    					{
	    						if(!Boolean.TRUE.equals(resyncParams.checkedKeyForDEL.get(jiraKey))) {
	    							continue;
	    						}
	    					}
	    					deletedJiraItemKeys.add(jiraKey);
	    				}
	    			} 
	    			// Deletes only board items that came from Jira and have no parent, and never
	    			// in read-only mode.
	    			if(PropertyValidator.isValid(deletedJiraItemKeys) && !resyncParams.isReadOnly) {
	    				itemRepository.deleteBySessionBoardsInAndJiraKeyInAndJiraIdIsNotNullAndParentIsNull(resyncParams.getBoardId(), deletedJiraItemKeys);
	    			}
	    		}
			
				if(PropertyValidator.isValid(result.getIssues())){
			        itemsSync = counted+result.getIssues().size();
			        List<JiraIssue2> jIssues2 = result.getIssues();
			        for (JiraIssue2 jiraIssue2 : jIssues2) {
			        	if(jiraIdsMap!=null && jiraIdsMap.containsKey(jiraIssue2.getId())) { //Imp: Skipping IDs by filter in case we have received it already
			        		jiraIdsMap.remove(jiraIssue2.getId());
			        		continue;
			        	}	        		
			        		JiraIssue jiraIssue=jiraIssue2.getConvertedJiraIssue();
			        		if(anyFilter) {
			        			jiraIssue.setJiraFilterId(resyncParams.filter.getId());
							}else if(PropertyValidator.isValid(resyncParams.jiraIssueFilterMap) && !resyncParams.jiraIssueFilterMap.isEmpty()) {
								
								// A per-issue filter's feature link mappings replace
								// childLinkMappings, and that replacement stays in effect for
								// later issues and the child phase.
								JiraFilter jfil = resyncParams.jiraIssueFilterMap.get(jiraIssue.getJiraId());
            					if(PropertyValidator.isValid(jfil.getFeatureLinkMappings())){            						
            						childLinkMappings=new ArrayList<BacklogMappingLinks>();
            						childLinkMappings.addAll(jfil.getFeatureLinkMappings());
            					}	
								jiraIssue.setJiraFilterId(jfil.getId());							
							}
			        		jiraIssue.setItemTypeTobeConvertedInto(resyncParams.itemTypeParent);
			          
							String projectKey=jiraIssue.getFields().getProject().getKey();
			        		
			        		if(resyncParams.sessionBoardId!=null) {	        		
			        			if(resyncParams.filter.isEnabler()) {
			        				jiraIssue.setIsEnabler(Boolean.TRUE);
			        			}
			        			jiraIssue.setSessionBoardId(resyncParams.sessionBoardId);
			        			Object parent=resyncParams.findParent(projectKey,null,jiraIssue.getMapFields());
			        			// Once set, the flag stays true for the rest of the run.
			        			if(!resyncParams.isReadOnly && parent!=null && parent instanceof Map && ((Map<String,Object>)parent).get("epicId")!=null) {
			        				updateParentByEpicId=true;
			        			}     
			        		}else if(resyncParams.solutionBoard!=null) {
			        			jiraIssue.setSolutionBoardId(resyncParams.solutionBoard.getId());
			        		}
			        		
			        		if(!byPassChildLink) {
				        		resyncParams.processForChildren(jiraIssue2.getKey(),jiraIssue2.getId(),projectKey,jiraIssue2.issuelinks(),almAccount,epicChildsLinkType,childLinkMappings,
									epicIds, featureChildIds, parentLinkIds, parentLinkFields, projectKeysMap,parentLinkKeyJiraIdMap,epicKeyJiraIdMap,null,importUtil);
			        		}
				        	
				        	projectKeys.add(projectKey);
				        	parentPids.add(projectKey);
				        	resyncParams.jiraIssuesParent.add(jiraIssue);//converted Jira issue kept as parent
			        		
							// Both key and id map to the id, so later lookups resolve either form.
							resyncParams.backlogAlmIds.put(jiraIssue.getKey(),jiraIssue.getId());
			        		resyncParams.backlogAlmIds.put(jiraIssue.getId(),jiraIssue.getId());
				        			
				        	if (resyncParams.parentKeys != null) {
				        		resyncParams.parentKeys.add(jiraIssue.getKey());
				        	}
			        }

					LOGGER.debug(" :: Before Saving JiraIssues.. ");

			}
				
			 // total is this page's issue count; progress is pushed per page and only when a
			 // filter id is set.
			 HashMap<String,Object> progressBar = new HashMap<>();
			 progressBar.put("total", total);
			 progressBar.put("completed", itemsSync);
			 ObjectMapper mapper = new ObjectMapper();
				try{
	        		if(anyFilter) {
	        			KendisUtils.pushProgressUpdates("ResyncProgress", resyncParams.syncId, mapper.writeValueAsString(progressBar), pushResponseRepository, true);
					}
				}catch(JsonProcessingException e){
					String err = printResyncExp(e,gson, resyncParams,almAccount,filterKey);
					LOGGER.debug(" :: JsonProcessingException ..  " + err);
				}
		}while(!isLast);
		
		LinkedList<StringBuilder> jqls = new LinkedList<StringBuilder>();
		if(!resyncParams.byPassChildSave || debug!=null){
    		// For a smart refresh, stored Feature items are loaded with isAlmBacklog on and
    		// isSmartSync off, then both are restored; their Jira ids join epicIds and
    		// parentLinkIds so their children are queried too.
    		if(resyncParams.isSmartSync && resyncParams.isReferesh && existingItemMap!=null){
    			resyncParams.isAlmBacklog=true;
    			resyncParams.isSmartSync=false;
    			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
    			Set<String> parenJiraIds=new HashSet<String>();
    			Map<String, Item> map = findJiraItems(tenant, Item.Type.Feature.name(),resyncParams,parenJiraIds,null);
    			existingItemMap.putAll(map);
    			resyncParams.processForChildren(null,null,"",null,almAccount,epicChildsLinkType,childLinkMappings,
						epicIds, featureChildIds, parentLinkIds, parentLinkFields, projectKeysMap,null,null,null,importUtil);
    			resyncParams. isAlmBacklog=false;
    			resyncParams.isSmartSync=true;
    			epicIds.addAll(parenJiraIds);
    			parentLinkIds.addAll(parenJiraIds);
    		}	
    		// Fills jqls with the child queries built from the collected epic, feature-child and
    		// parent-link ids.
    		resyncParams.setChildQueries(syncingGap, jqls, epicIds, featureChildIds, parentLinkIds, parentLinkFields);
	  		if(debug!=null) {
	  			debug.add("jql ["+ resyncParams.filter.getId()+"] for childern : " + jqls.toString());
	  		}		
		}	
		
		if(!byPassChildLink && !resyncParams.byPassChildSave) {
			Map<String, String> parenChildMap= resyncParams.backlogParentId.get(resyncParams.getBoardId());

			// Every queued query is paged fully, with paging state reset for each.
			while (!jqls.isEmpty()) {
				String jql=jqls.pop().toString();
				if(PropertyValidator.isValid(jql) && !jql.equals("")){
					startAt=0;
					pageSize=100;
					totalRecord=0;
					boolean isLast1=false;
      	    	   	JiraSearch2 result = new JiraSearch2();
					result.setNextPageToken(null);
					result.setIsLast(isLast1);
      	    	   	do{
				 		result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(),jql,almAccount.getUsername(),almAccount.getPassword(),result.getNextPageToken(),startAt,pageSize,gson,resyncParams.fields,almAccount);
				 		if(!isCloud) {
							startAt=startAt+pageSize; 
					 		if(result.getTotal()!=null) {
					 			totalRecord=result.getTotal();					 		
					 		}	
						}
				 		
						isLast1 = result.ended(isCloud, startAt, totalRecord);
				 		     						
				 		if(PropertyValidator.isValid(result.getIssues())){
				            totalRecord=totalRecord+result.getIssues().size();
				            List<JiraIssue2> jIssues2 = result.getIssues();
				            for (JiraIssue2 jiraIssue2 : jIssues2) {
				            	
				            	
				            	// A child without a parent from the link pass takes the first id
				            	// from processForParent and is dropped when none is found; the id
				            	// is cached for later pages.
				            	if(parenChildMap.get(jiraIssue2.getId())==null) {
				            		// it's mandatory to set child's initial parent
				            		List<String> parentIds=resyncParams.processForParent(jiraIssue2.projectKey(),jiraIssue2.getFields(),null,childLinkMappings,null);
  				  					if(PropertyValidator.isValid(parentIds) && PropertyValidator.isValid(parentIds.get(0))){
  				  						parenChildMap.put(jiraIssue2.getId(),parentIds.get(0));  	    						
  				  					}else {
							     		LOGGER.debug(" :: Jira Child skipped without parent ..  : " + jiraIssue2.getKey());
  				  						continue;  	    						
  				  					}
								}
  				  				
  				  				// Runs after the parent is known because the check reads
  				  				// parenChildMap.
  				  				if(!resyncParams.isValidChildInFilter(jiraIssue2, parenChildMap,jiraIssue2.getId())) {
  				  					continue;
  				  				}
  				  				jiraIssue2.setJiraParentId(parenChildMap.get(jiraIssue2.getId()));
  	
				            	// Children are collected only when the caller supplied the lists.
				            	if(resyncParams.jiraIssuesChild!=null){
				            		projectKeys.add(jiraIssue2.projectKey());		            			
				            			JiraIssue jiraIssue=jiraIssue2.getConvertedJiraIssue();			    
				            			jiraIssue.setItemTypeTobeConvertedInto(resyncParams.itemTypeChild);
				            			jiraIssue.setJiraParentId(jiraIssue2.getJiraParentId());	  				  					
				            			if(resyncParams.sessionBoardId!=null) {
				            				jiraIssue.setSessionBoardId(resyncParams.getBoardId());
				            			}
				            			else if(resyncParams.solutionBoard!=null){
				            				jiraIssue.setSolutionBoardId(resyncParams.getBoardId());
				            			}
				            			resyncParams.jiraIssuesChild.add(jiraIssue);
				            	}
				            	if(resyncParams.childKeys!=null){
				            		resyncParams.childKeys.add(jiraIssue2.getKey());
				            	}
				            }
				        }        	    		
      	    	   	}while(!isLast1);
      	    	   	
					}}         	    
		}
		
		// In read-only mode, parent projects missing from projectKeysMap are reported as new
		// projects.
		if(resyncParams.isReadOnly && PropertyValidator.isValid(parentPids)) {
			for (String prjKey:parentPids) {
				if(projectKeysMap.get(prjKey)==null) {
					resyncParams.newProjects.add(prjKey);
				}
			}
		}	
		
		// Debug output is pushed only when a user context exists.
		if(PropertyValidator.isValid(UserContextUtil.getUserContext()) && debug!=null) {
    		debug.add("=============================================================================================================================");
    		KendisUtils.pushProgressUpdates("ResyncDebug", resyncParams.syncId, debug, pushResponseRepository, true);
		}
		
		return updateParentByEpicId;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean fetchBucketChildJiraData(ResyncParamsVO resyncParams, AlmAccount almAccount,
			List<Status> jiraStatuses) throws Exception {
		almAccount = resyncParams.almConfigurations.getAlmAccount();
		resyncParams.uplevel = null;
		boolean byPassChildLink = false;
		boolean updateParentByEpicId = false;
		boolean isCloud = almAccount.cloud();
		// Child processing below is skipped only when the sync is read-only, not a refresh, and
		// children are ignored.
		resyncParams.byPassChildSave = !resyncParams.isReferesh && resyncParams.isReadOnly
				&& resyncParams.ignoreChild;
		resyncParams.backlogAlmIds = new HashMap<String, String>();
		Gson gson = new Gson();
		int startAt = 0;
		int pageSize = 100;
		int totalRecord = 0;
		resyncParams.backlogParentId = new HashMap<String, Map<String, String>>();
		// Seeds an empty parent map for this board so later lookups by board id find an entry.
		resyncParams.backlogParentId.put(resyncParams.getBoardId(), new HashMap<String, String>());
		// first process children
		if (!byPassChildLink && !resyncParams.byPassChildSave) {
			customRepositoryImpl.parseSyncMapperBySprintId(resyncParams);
			Set<String> jSids =resyncParams.syncMappersBySprintId.keySet();
			Set<String> kTypes = resyncParams.session.getBuckets().keySet();
			if (PropertyValidator.isValid(jSids)) {
				List<Boolean> behaviour = new ArrayList<Boolean>() {{
					add(false);
					add(null);
				}};
				List<Item> items = customRepositoryImpl.findBuckets(resyncParams.session, kTypes, behaviour);
				Map<String, Item> existingItemMap = new HashMap<String, Item>();
				Map<String, String> kendisIdsMap = new HashMap<String, String>();
				for (Item item : items) {
					// Keyed by issue type id, so if two bucket items share a type, the later one
					// replaces the earlier.
					existingItemMap.put(item.getIssueType().getId(), item);
					kendisIdsMap.put(item.getId(), item.getIssueType().getId());
				}
				for (String type2 : kTypes) {
					if (existingItemMap.get(type2) != null) {
						List<String> types = resyncParams.session.getBuckets().get(type2).getJiraTypes();
						if (PropertyValidator.isValid(types)) {
							StringBuilder syncingGap = new StringBuilder();
							if (resyncParams.isSmartSync) {
								// The last-sync date must be set before lastUpdate() is read, so
								// the time clause covers only changes since this bucket last
								// synced.
								resyncParams.filter.setLastSyncDate(existingItemMap.get(type2).getLastSyncDate());
								String time = resyncParams.filter.lastUpdate();
								if (PropertyValidator.isValid(time)) {
									syncingGap.append(time).append(" AND ");
								}
							}
							LinkedList<StringBuilder> jqls = new LinkedList<StringBuilder>();
								
							// Example: "sprint in (10,11) and issuetype in (Story,Bug)", prefixed
							// by the time clause and " AND " on a smart sync.
							jqls.add(new StringBuilder().append(syncingGap).append("sprint in (").append(String.join(",", jSids)).append(")")
									.append(" and ").append("issuetype in (").append(String.join(",", types)).append(")"));

							StringBuilder pre = new StringBuilder();
							if (syncingGap != null) {
								pre.append(syncingGap).append(" AND ");

							}

							while (!(jqls.isEmpty())) {
								String jql = jqls.pop().toString();

								// Paging state is reset for each query so a new query starts from
								// its first page.
								startAt = 0;
								pageSize = 100;
								totalRecord = 0;
								JiraSearch2 result = new JiraSearch2();
								result.setNextPageToken(null);
								result.setIsLast(false);
								do {
									result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), jql,
											almAccount.getUsername(), almAccount.getPassword(), result.getNextPageToken(),
											startAt, pageSize, gson, resyncParams.fields, almAccount);
									// Server instances page by offset, so startAt goes 0, 100,
									// 200. Cloud pages by the nextPageToken passed back into the
									// next call.
									if (!isCloud) {
										startAt += pageSize;
										if (result.getTotal() != null) {
											totalRecord = result.getTotal();
										}
									}
									if (PropertyValidator.isValid(result.getIssues())) {
										totalRecord += result.getIssues().size();
										for (JiraIssue2 jiraIssue2 : result.getIssues()) {
											if (resyncParams.jiraIssuesChild != null) {
												JiraIssue jiraIssue = jiraIssue2.getConvertedJiraIssue();
												jiraIssue.setItemTypeTobeConvertedInto(resyncParams.itemTypeChild);
												// The parent is the Kendis bucket item id, not a
												// Jira id.
												jiraIssue.setJiraParentId(existingItemMap.get(type2).getId());
												// Both key and id map to the bucket type, so a
												// lookup by either form finds it.
												resyncParams.backlogAlmIds.put(jiraIssue.getKey(), type2);
												resyncParams.backlogAlmIds.put(jiraIssue.getId(), type2);
												// A session board takes precedence over a solution
												// board.
												if (resyncParams.sessionBoardId != null)
													jiraIssue.setSessionBoardId(resyncParams.getBoardId());
												else if (resyncParams.solutionBoard != null) {
													jiraIssue.setSolutionBoardId(resyncParams.getBoardId());
												}
												resyncParams.jiraIssuesChild.add(jiraIssue);
											}
											if (resyncParams.childKeys != null) {
												resyncParams.childKeys.add(jiraIssue2.getKey());
											}
										}
									}
								} while (!result.ended(isCloud, startAt, totalRecord));
							}
						}
					}
				}
				// Runs once, after every bucket type has been fetched.
				convertJiraIssuesToKendisItem(resyncParams, existingItemMap, kendisIdsMap, jiraStatuses);
			}
		}

		return updateParentByEpicId;
	}

	/**
	 * Reports the failure as JSON with the filter id, the account id when an account is given, the
	 * stack trace, and the Jira error for BradevanJiraException. Returns the trace.
	 */
	private String printResyncExp(Exception e, Gson gson, ResyncParamsVO param, AlmAccount almAccount,
			String jiraFilterId) {
		String err = StringUtils.getTraceString(e);
		HashMap<String, Object> exp = new HashMap<String, Object>();
		exp.put("filterId", jiraFilterId);
		if (almAccount != null) {
			exp.put("almAccountId", almAccount.getId());
		}
		exp.put("kendisError", err);
		if (e instanceof BradevanJiraException) {
			exp.put("almError", ((BradevanJiraException) e).getAlmError());
		}
		KendisUtils.onResyncError(param.syncId, null, gson.toJson(exp), param.sessionBoardId,
				pushResponseRepository);
		return err;
	}

	private Map<String, Item> findJiraItems(String tenant, String type, ResyncParamsVO param, Set<String> keys,
			Set<String> pids) {
		Query query = new Query();
		List<ObjectId> bids = new ArrayList<ObjectId>();
		// sessionBoardId must be a valid ObjectId hex string, or the constructor throws.
		bids.add(new ObjectId(param.sessionBoardId));
		query.addCriteria(Criteria.where("jiraId").exists(true));
		query.addCriteria(Criteria.where("sessionBoards.$id").in(bids));
		query.addCriteria(Criteria.where("type").is(type));
		if (type.equals(Item.Type.Feature.name())) {
			// Features match on parent keys only for a smart sync, a missing filter id or an
			// AddExisting filter. Otherwise they also match items tagged with this filter.
			if (param.isSmartSync || !PropertyValidator.isValid(param.filter.getId())
					|| param.filter.getId().contains("AddExisting")) {
				query.addCriteria(Criteria.where("jiraKey").in(param.parentKeys));
			} else {
				query.addCriteria(new Criteria().orOperator(Criteria.where("jiraKey").in(param.parentKeys),
						Criteria.where("jiraFilter").in(new Object[] { param.filter.getId() })));
			}
		} else {
			// Other types must have a parent and either a child key or a parent among pids.
			query.addCriteria(new Criteria().orOperator(Criteria.where("jiraKey").in(param.childKeys),
					Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds(pids))));
			query.addCriteria(Criteria.where("parent").exists(true));
		}
		// Logged before the tenant and archive criteria are added, so the logged query omits them.
		KendisUtils.pushProgressUpdates("ResyncDebug", param.syncId,
				"query [" + param.filter.getId() + "] for kendis items in sync :  " + query.toString(),
				pushResponseRepository, true);
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("archive").ne(true));
		// In read-only mode only these fields are loaded, and the others stay unset on the
		// returned items.
		if (param.isReadOnly) {
			query.fields().include("id");
			query.fields().include("type");
			query.fields().include("jiraKey");
			query.fields().include("jiraId");
			query.fields().include("title");
			query.fields().include("jiraURL");
			query.fields().include("kendisKey");
			query.fields().include("jiraIssueTypeId");
			query.fields().include("parent");
			query.fields().include("jiraFilter");
		}
		List<Item> items = mongoTemplate.find(query, Item.class, KendisUtils.dbName(Item.class));
		Map<String, Item> map = new HashMap<String, Item>();
		for (Item item : items) {
			// Keyed by jiraId, so a duplicate jiraId keeps the last item found.
			map.put(item.getJiraId(), item);
			if (keys != null) {
				keys.add(item.getJiraId());
			}
		}
		items.clear();
		items = null;
		return map;
	}

	/**
	 * Converts the fetched Jira parent and child issues into Kendis items and returns
	 * {parentItems, childItems, parentItems.size()}. It fills kendisIdsMap and existingItemMap as
	 * it goes. In read-only mode it only builds the new and missing maps for preview and skips
	 * every delete and save.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public Object[] convertJiraIssuesToKendisItem(ResyncParamsVO param, Map<String, Item> existingItemMap,
			Map<String, String> kendisIdsMap, List<Status> newStatuses) throws Exception {

		Date now = new Date();
		Gson gson = new Gson();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		String jiraFilterId = param.filter.getId();
		AlmAccount almAccount = param.almConfigurations.getAlmAccount();
		List<Status> statuses = statusRepository.findBySessionId(param.session.getId());
		List<Status> linkStatuses = statusRepository.findByWorkFlow(param.session.getDependencyWorkFlow());

		Map<String, Status> statusMap = getStatusMapFromStatuses(statuses);
		Map<String, Status> linkStatusMap = getLinkStatusMapFromStatuses(linkStatuses);
		Map<String, Object> fields = getMetaForItemFields(param, almAccount);

		Map<String, List<ItemJiraDependency>> parentJiraDependencyMap = new HashMap<String, List<ItemJiraDependency>>();
		Set<Item> parentItems = new HashSet<Item>();
		Set<String> jiraIds = new HashSet<String>();
		List<String> idsToRemove = new ArrayList<>();
		Map<String, Boolean> itemLinksMap = new HashMap<>();
		List<JiraIssue> jiraParentIssues = new ArrayList<>();
		Map<String, Object> jiraItemLinksMap = new HashMap<String, Object>();
		Map<String, Object> jiraLinksByIdMap = new HashMap<String, Object>();
		Map<String, HashMap<String, ? super Object>> missingItemMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> newItemMap = new HashMap<>();
		List<ItemJiraDependency> linksToBeDeleted = new ArrayList<ItemJiraDependency>();
		Map<String, String> oldCategoryByItemIdMap = new HashMap<>();
		Map<String, Set<String>> openOrResolveDependenciesMap = new HashMap<String, Set<String>>();
		Set<String> openStatusDependencies = new HashSet<String>();
		Set<String> resolveStatusDependencies = new HashSet<String>();
		openOrResolveDependenciesMap.put("Open", openStatusDependencies);
		openOrResolveDependenciesMap.put("Resolved", resolveStatusDependencies);
		// debug stays null unless the account or the logged-in user has debugging on. Every
		// debug.add is guarded by that check.
		List<String> debug = null;
		if (almAccount.isDebug()
				|| PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().getLoggedInUser().isDebug()) {
			debug = new ArrayList<String>();
		}
		// Ensures later adds of the flagged field and team-mapping fields have a set to go into.
		if (param.extraFields == null)
			param.extraFields = new HashSet<>();
		if (PropertyValidator.isValid(param.session.getJiraFlaggedField()))
			param.extraFields.add(param.session.getJiraFlaggedField());
		if (PropertyValidator.isValid(jiraFilterId) && !jiraFilterId.contains("AddExisting"))
			KendisUtils.pushProgressUpdates("ResyncProgress", param.syncId, "{\"div\":\"convert_feature\"}",
					pushResponseRepository, true);
		if (debug != null) {
			debug.add(
					"=============================================================================================================================");
			debug.add("[" + jiraFilterId + "] syncing filter id");
		}
		// jiraIds stays empty without a filter map. It is used in the final cleanup when there is
		// no filter id.
		if (PropertyValidator.isValid(param.jiraIssueFilterMap))
			jiraIds = param.jiraIssueFilterMap.keySet();
		jiraParentIssues = param.jiraIssuesParent;

		List<Container> boardContainers = null;
		// Links are looked up only when writing to a board. itemLinksMap marks every team
		// container that is the source or target of a link, and applyTeamContainers uses it when
		// empty cards are removed.
		if (!param.isReadOnly && PropertyValidator.isValid(param.sessionBoardId)) {

			BasicDBObject query = new BasicDBObject();
			query.put("archive", new BasicDBObject("$ne", true));
			query.put("tenant", tenant);
			query.put("_id", new ObjectId(param.sessionBoardId));
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
			DBCursor cursor = collection.find(query);
			if (cursor.hasNext()) {
				boardContainers = new ArrayList<>();
				BasicDBObject board = (BasicDBObject) cursor.next();
				if (PropertyValidator.isValid(board.get("containers"))) {
					List<DBRef> sprints = (List<DBRef>) board.get("containers");
					for (DBRef ref : sprints) {
						boardContainers.add(new Container(String.valueOf(ref.getId())));
					}
				}

				List<TeamContainer> boardTeamContainers = teamContainerRepository.findByContainerIn(boardContainers);
				List<String> tcids = new ArrayList<>();
				for (TeamContainer teamContainer : boardTeamContainers) {
					tcids.add(teamContainer.getId());
				}
				List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcids, tcids);

				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
						itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
			}
		}

		customRepositoryImpl.parseSyncMapperBySprintId(param);
	
		Set<String> parenJiraIds = new HashSet<String>();
		
		// A map passed in is reused only on a bucket sync. Otherwise existing features are
		// reloaded, and findJiraItems fills parenJiraIds.
		if(existingItemMap == null || !param.bucketSync)
			existingItemMap = findJiraItems(tenant, Item.Type.Feature.name(), param, parenJiraIds, null);
		
		if (existingItemMap != null) {
			// In read-only mode every stored feature starts out as missing and is cleared at the
			// end of the parent loop if Jira returns it. In write mode on a normal sync, features
			// not ticked in checkedForDEL are dropped from kendisIdsMap so their children are
			// skipped too. Ticked ones are queued for deletion. A refresh or forced update queues
			// nothing.
			for (String jiraId : parenJiraIds) {
				Item item = existingItemMap.get(jiraId);
				if (param.isReadOnly) {
					HashMap<String, Object> _item = item.toSimpleObject();
					if (param.isReferesh)
						_item.put("notSynced", true);
					if ((param.jiraIdsMap == null || param.jiraIdsMap.containsKey(jiraId)) && !param.isReferesh)
						missingItemMap.put(jiraId, _item);
				}
				kendisIdsMap.put(item.getId(), jiraId);
	
				if (!param.isReadOnly) {
					if (!param.isReferesh && !param.forceUpdate) {
						if (param.checkedForDEL != null && !Boolean.TRUE.equals(param.checkedForDEL.get(jiraId))) {
							kendisIdsMap.remove(item.getId());
							continue;
						}
						idsToRemove.add(item.getId());
					}
					continue;
				}
				idsToRemove.add(item.getId());
			}
	
		}
	
		// Auto and smart syncs never delete features.
		if (!param.isReadOnly && !param.isAutoSync  && !param.isSmartSync)
			KendisUtils.putDeletedItems(missingItemMap, itemRepository.deleteBySessionBoardsIdInAndIdIn(param.sessionBoardId, idsToRemove));

		if (PropertyValidator.isValid(jiraParentIssues)) {
			for (JiraIssue jIssue : jiraParentIssues) {
				// A null checkedForADD means every issue is added. Otherwise only ticked issues
				// are added, except on refresh.
				if (!param.isReadOnly && !param.isReferesh && param.checkedForADD != null && !Boolean.TRUE.equals(param.checkedForADD.get(jIssue.getJiraId())))
					continue;
					
				
				// The nanosecond clock is divided as a long before it becomes a Double, so the
				// sequence moves in 100-microsecond steps with 1000 added. For example,
				// 5,000,000,000 ns gives 50000 + 1000 = 51000.0. It is reset before every issue so
				// that new cards are ordered by when they were converted.
				fields.put("sequence", new Double(System.nanoTime() / 100000) + 1000);
				Item item = jIssue.getItemFromJiraIssue(fields, param.extraFields, almAccount);
				// Drops values that were stored under a null field key.
				item.getJiraFieldByKey().remove(null);
				if (PropertyValidator.isValid(param.session.getwsjfAlmEnabled())
						&& PropertyValidator.isValid(param.session.getwsjfAlmFieldKey())
						&& jIssue.getMapFields().containsKey(param.session.getwsjfAlmFieldKey())) {
					item.setAlmScoreField((Double) jIssue.getMapFields().get(param.session.getwsjfAlmFieldKey()));
				}
				if (item.getSessionBoards() != null && item.getSessionBoards().size() > 0
						&& item.getSessionBoards().get(0) != null
						&& item.getSessionBoards().get(0).getSession() == null)
					item.getSessionBoards().get(0).setSession(param.session);
	
				item.setStatus(jIssue.getItemStatus(item,statusMap,newStatuses));
				if (PropertyValidator.isValid(param.filter.getIssueType()))
					item.setIssueType(param.filter.getIssueType());
				if (param.filter.getFilterFetchedBy() != null)
					item.setFetchedBy(param.filter.getFilterFetchedBy());
	
				// An existing feature keeps its Kendis-owned data: id, team containers, ordering,
				// links, score and creation date. Due, start and end dates are taken from storage
				// only when Jira supplies none.
				if (existingItemMap.containsKey(item.getJiraId())) {
					Item existingItem = existingItemMap.get(item.getJiraId());
					item.setId(existingItem.getId());
					if (param.removeEmptyCards)
						item.applyTeamContainers(existingItem.getTeamContainers(), itemLinksMap);
					else
					item.setTeamContainers(existingItem.getTeamContainers());
					item.setSequence(existingItem.getSequence());
					item.setBacklogSequence(existingItem.getBacklogSequence());
					item.setItemLinks(existingItem.getItemLinks());
					item.setLinkTypes(existingItem.getLinkTypes());
					item.setLinkType(existingItem.getLinkType());
						item.setIssueType(existingItem.getIssueType());
					item.setOriginItemId(existingItem.getOriginItemId());
					item.setDuplicateOfId(existingItem.getDuplicateOfId());
					item.setSolutionSourceItemLinks(existingItem.getSolutionSourceItemLinks());
					item.setSolutionTargetItemLinks(existingItem.getSolutionTargetItemLinks());
					item.setCreatedOn(existingItem.getCreatedOn());
					item.setScore(existingItem.getScore());
					item.setScoreParams(existingItem.getScoreParams());
					if (!PropertyValidator.isValid(item.getDueDate()))
						item.setDueDate(existingItem.getDueDate());
					if (!PropertyValidator.isValid(item.getStartDate()))
						item.setStartDate(existingItem.getStartDate());
					if (!PropertyValidator.isValid(item.getEndDate()))
						item.setEndDate(existingItem.getEndDate());
					if (!PropertyValidator.isValid(existingItem.getJiraFilter()) && PropertyValidator.isValid(jiraFilterId)
							&& !jiraFilterId.contains("AddExisting"))
						item.setJiraFilter(jiraFilterId);
	
					if (PropertyValidator.isValid(existingItem.getJiraDependencies())) {
	
						for (ItemJiraDependency dependency : existingItem.getJiraDependencies()) {
							if (PropertyValidator.isValid(dependency)) {
								jiraLinksByIdMap.put(dependency.getJiraDependencyId(), dependency);
							}
						}
					}
					jiraItemLinksMap.put(existingItem.getId(), jiraLinksByIdMap);
					if (!param.isReadOnly)
						updateDependencyStatusBasedOnItemStatus(item, existingItem, param.session, linkStatusMap,
								openOrResolveDependenciesMap);
					if (param.liveItemSync && item.getFetchedBy() == null) {
						item.setFetchedBy(existingItem.getFetchedBy());
						item.setJiraFilter(existingItem.getJiraFilter());
					}
				} else if (param.isReferesh) {
					// A refresh only updates issues already in Kendis and never adds new ones.
					continue;
				}else if (param.isReadOnly) {
					newItemMap.put(item.getJiraId(), item.toSimpleObject());
				}
				if (PropertyValidator.isValid(jiraFilterId) && jiraFilterId.contains("AddExisting"))
					item.setLinkTypes(param.jiraIssueFilterMap.get(item.getJiraId()).getFeatureLinkMappings().get(0)
							.getLinkTypes());
				// A valid id at this point means the feature already existed. A new feature gets
				// its ObjectId here and is added to kendisIdsMap so that children can later
				// resolve it.
				if (PropertyValidator.isValid(item.getId())){
					KendisUtils.addChanges(param.isReadOnly, true, item, existingItemMap.get(item.getJiraId()));
					Item oldItem = existingItemMap.get(item.getJiraId());
					if(PropertyValidator.isValid(oldItem.getStatus()))
						oldCategoryByItemIdMap.put(oldItem.getId(), oldItem.getStatus().getCategory());
				}else {
					item.setId(ObjectId.get().toString());
					if (item.getCreatedOn() == null)
						item.setCreatedOn(now);
					kendisIdsMap.put(item.getId(), item.getJiraId());
					KendisUtils.addChanges(param.isReadOnly, true, item, null);
				}

				// Re-keying by Jira id to the converted item makes the child loop attach children
				// to the updated feature rather than the stored one.
				existingItemMap.put(item.getJiraId(), item);
				HashMap<String, Object> oldItemJiraDependencyMap = (HashMap<String, Object>) jiraItemLinksMap
						.get(item.getId());
				List<ItemJiraDependency> dependencyIssues = getFeatureDependencyIssues(jIssue,
						param.session.getJiraLinkTypes(), jIssue.getJiraId(), null, oldItemJiraDependencyMap,
						linksToBeDeleted, null, null);

				if (!param.isReadOnly) {
					if(item != null && item.getJiraFieldByKey()  != null && param != null && param.session != null ) {
						scoreCardService.updateScorecardFieldsAccordingToMappedFields(param.session, item, item.getJiraFieldByKey());
					}
					Map<String, Object> newJiraLinksByIdMap = new HashMap<String, Object>();
					for (ItemJiraDependency jD : dependencyIssues) {
						newJiraLinksByIdMap.put(jD.getJiraDependencyId(), jD);
					}
					// Links whose ALM link id Jira no longer reports are detached rather than
					// deleted. The id is cleared on the item's copy and on the stored ItemLink
					// documents.
					List<String> itemLinksIdsList = new ArrayList<>();
					if (PropertyValidator.isValid(item.getItemLinks())) {
						for (ItemLink itemLink : item.getItemLinks()) {
							if (PropertyValidator.isValid(itemLink.getAlmLinkId())
									&& !PropertyValidator.isValid(newJiraLinksByIdMap.get(itemLink.getAlmLinkId()))) {
								itemLinksIdsList.add(itemLink.getAlmLinkId());
								itemLink.setAlmLinkId(null);
							}
						}
						if (PropertyValidator.isValid(itemLinksIdsList)) {
							List<ItemLink> itemLinks = itemLinkRepository.findByAlmLinkIdIn(itemLinksIdsList);
							for (ItemLink itemLink : itemLinks) {
								itemLink.setAlmLinkId(null);
							}
							itemLinkRepository.save(itemLinks);
						}
					}
				}
				parentJiraDependencyMap.put(item.getId(), dependencyIssues);
				parentItems.add(item);
				// Whatever remains in missingItemMap after conversion is reported or logged as
				// missing.
				missingItemMap.remove(item.getJiraId());
			}
		}

		List<Item> childItems = new ArrayList<Item>();
		Map<String, Item> existingChildMap = new HashMap<>();
		Set<JiraIssue> jiraChildIssues = new HashSet<JiraIssue>();
		Map<String, Object> jiraSubItemLinksMap = new HashMap<String, Object>();

		jiraChildIssues = param.jiraIssuesChild;

		Set<String> childJiraIds = new HashSet<String>();
		Map<String, HashMap<String, ? super Object>> missingChildMap = new HashMap<>();
		Map<String, HashMap<String, ? super Object>> newChildMap = new HashMap<>();
		// When child saving is bypassed, no existing children are loaded, so the missing-child
		// pass does nothing.
		if(!param.byPassChildSave)
			existingChildMap = findJiraItems(tenant, Item.Type.UserStory.name(), param, childJiraIds, kendisIdsMap.keySet());

		// kendisIdsMap maps a Kendis item id to a Jira id, so index is the parent's Jira id and is
		// also the key into existingItemMap. Children whose parent is outside this sync get a null
		// index and are never reported missing.
		for (String jiraId : childJiraIds) {
			Item item = existingChildMap.get(jiraId);
			String index = kendisIdsMap.get(item.getParent().getId());
			if (PropertyValidator.isValid(jiraId)) {
				if(index != null) {
					boolean logging = false;
					// A filter sync counts a child as missing only if it or its parent came from
					// this filter. Other syncs count any child whose parent is in this sync.
					if (PropertyValidator.isValid(jiraFilterId) && !jiraFilterId.contains("AddExisting") && !jiraFilterId.contains("bucket")) {
						if (jiraFilterId.equals(item.getJiraFilter())
								|| item.getParent() != null && jiraFilterId.equals(item.getParent().getJiraFilter()))
							logging = true;
					} else if (item.getParent() != null && item.getParent().getId() != null
							&& kendisIdsMap.get(item.getParent().getId()) != null)
						logging = true;
					if (logging && !param.isSmartSync) {
						if (param.isReadOnly)
							missingChildMap.put(jiraId, item.toSimpleObject());
						else
							missingChildMap.put(jiraId, new HashMap<String, Object>() {
								private static final long serialVersionUID = 1L;
								{
									put("id", item.getId());
								}
							});
					}
				}
				
				if (index == null && param.isReferesh) {
					HashMap<String , Object> _item = missingChildMap.get(jiraId);
					if(_item != null)
					_item.put("notSynced", true);
				}
			}else if(index != null && PropertyValidator.isValid(item.getTeamContainers())) {
				Item parentItem = existingItemMap.get(index);
				if(PropertyValidator.isValid(parentItem.getTeamContainers())) {
					if (parentItem.getTeamContainers().contains(item.getTeamContainers().get(0)))
						continue;
					parentItem.getTeamContainers().add(item.getTeamContainers().get(0));
				}else {
					parentItem.setTeamContainers(new ArrayList<TeamContainer>() {

						private static final long serialVersionUID = 1L;
						{
							add(item.getTeamContainers().get(0));
						}
					});
				}
			}
		}

		if (PropertyValidator.isValid(jiraFilterId) && !jiraFilterId.contains("AddExisting"))
			KendisUtils.pushProgressUpdates("ResyncProgress", param.syncId, "{\"div\":\"convert_children\"}",
					pushResponseRepository, true);

		// Team-mapping fields are added only after the parents are converted. Only children pick
		// them up through extraFields.
		if (PropertyValidator.isValid(param.almConfigurations.getTeamMappings())) {
			for (BacklogMapping bm : param.almConfigurations.getTeamMappings()) {
				if (PropertyValidator.isValid(bm.getJiraFieldMap())) {
					for (ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
						param.extraFields.add(ijf);
					}
				}
			}
		}
	
		try {

			if (PropertyValidator.isValid(jiraChildIssues)) {
				for (JiraIssue jIssue : jiraChildIssues) {
					// Each child is converted in its own try, so one bad issue is logged and the
					// rest still sync.
					try {

						Double seq = new Double(System.nanoTime() / 100000) + 1000;
						fields.put("sequence", seq);
						Item item = jIssue.getItemFromJiraIssue(fields, param.extraFields, almAccount);
						Item parentItem = null;
						if (item.getSessionBoards() != null && item.getSessionBoards().size() > 0
								&& item.getSessionBoards().get(0) != null
								&& item.getSessionBoards().get(0).getSession() == null)
							item.getSessionBoards().get(0).setSession(param.session);
						item.setStatus(jIssue.getItemStatus(item,statusMap,newStatuses));

						if (param.filter.getFilterFetchedBy() != null)
							item.setFetchedBy(param.filter.getFilterFetchedBy());

					
						// The parent is resolved in this order: the backlog ALM id mapping, then
						// the issue's Jira parent field, then kendisIdsMap. The last is used when
						// nothing was found, and always on a bucket sync.
						String jiraParentId = param.backlogAlmIds.get(jIssue.getJiraParentId());
						if(jiraParentId == null && jIssue.getJiraParentId() != null){
							jiraParentId = param.getJiraParentKey(jIssue.getMapFields().get(JiraField.FIXED.parent.toString()), "id");
							if(debug != null)
								debug.add("jiraParentId condition 1 : " + jiraParentId);
						}
						if(param.bucketSync && "ZT-9,ZWMV-22".indexOf(jIssue.getKey())  > -1)
							System.out.println("debug");
						if(param.bucketSync && "ZTZ-4".indexOf(jIssue.getKey())  > -1)
							System.out.println("debug");
						
						if(jiraParentId == null || param.bucketSync) {
							jiraParentId = kendisIdsMap.get(jIssue.getJiraParentId());
							if(debug != null)
								debug.add("jiraParentId condition 2 : " + jiraParentId);
						}
						
						// The parent is set only if the resolved Jira id is among the features of
						// this sync.
						if (PropertyValidator.isValid(jiraParentId)
								&& PropertyValidator.isValid(existingItemMap.get(jiraParentId))) {
							item.setParent(existingItemMap.get(jiraParentId));
							parentItem = item.getParent();
							if(debug != null)
								debug.add("jiraParentId condition 3 : " + jiraParentId);
						}
					
						List<TeamContainer> subItemExistingTCs = null;
				
						Item _us = existingChildMap.get(jIssue.getJiraId());
						boolean isOLD = _us != null && _us.getId() != null;
						if (debug != null)
							debug.add("child ["+jIssue.getKey() +"] log for parent : parentId = [" + (item.getParent() != null ? item.getParent().getId()+ "],[" +item.getParent().getJiraKey() : "-")+"] checked with " + "jiraParentId = [" + jiraParentId+ "], jIssue.getJiraParentId() = [" + jIssue.getJiraParentId()+ "]"); 
					
						if (isOLD) {
							item.setId(_us.getId());
							item.setOriginItemId(_us.getOriginItemId());
							item.setDuplicateOfId(_us.getDuplicateOfId());
							item.setItemLinks(_us.getItemLinks());
							item.setSequence(_us.getSequence());
							item.setBacklogSequence(_us.getBacklogSequence());
							item.setSolutionSourceItemLinks(_us.getSolutionSourceItemLinks());
							item.setSolutionTargetItemLinks(_us.getSolutionTargetItemLinks());
							item.setCreatedOn(_us.getCreatedOn());
							item.setStartDate(_us.getStartDate());
							item.setEndDate(_us.getEndDate());
							subItemExistingTCs = _us.getTeamContainers();

							// Empty team-container entries are removed so that get(0) below sees a
							// real container.
							if (PropertyValidator.isValid(subItemExistingTCs))
								subItemExistingTCs.removeIf(v -> !PropertyValidator.isValid(v));

							// A child keeps its stored parent when Jira gives none. On a bucket
							// sync the stored parent also wins unless that parent's issue type is
							// a bucket.
							if (!PropertyValidator.isValid(item.getParent()))
								item.setParent(_us.getParent());
							else if (param.bucketSync && _us.getParent() != null
									&& (_us.getParent().getIssueType() == null
											|| !Boolean.TRUE.equals(_us.getParent().getIssueType().getIsBucket())))
								item.setParent(_us.getParent());
							
							if (!PropertyValidator.isValid(item.getId()))
								item.setId(ObjectId.get().toString());

							parentItem = item.getParent();

							if (PropertyValidator.isValid(_us.getJiraDependencies())) {

								for (ItemJiraDependency dependency : _us.getJiraDependencies()) {
									if (PropertyValidator.isValid(dependency)) {
										jiraLinksByIdMap.put(dependency.getJiraDependencyId(), dependency);
									}
								}
							}
							jiraSubItemLinksMap.put(_us.getId(), jiraLinksByIdMap);
							if (param.liveItemSync && item.getFetchedBy() == null) {
								item.setFetchedBy(_us.getFetchedBy());
								item.setJiraFilter(_us.getJiraFilter());
							}
						}
						// A refresh never adds a child whose parent could not be resolved.
						if(param.isReferesh && parentItem == null)
							continue;
						if (!param.isReadOnly) {
							// A child is skipped when its parent was not ticked in checkedForADD.
							// A null checkedForADD adds all.
							if (item.getParent() != null && !param.isReferesh && param.checkedForADD != null
									&& !Boolean.TRUE.equals(param.checkedForADD.get(item.getParent().getJiraId())))
								continue;
						} else if (param.isReadOnly && !isOLD)
							newChildMap.put(jIssue.getJiraId(), item.toSimpleObject());

						// New children get a fresh ObjectId and the sync's timestamp. Existing
						// ones record their old status category for dependency updates.
						if (!isOLD && item.getCreatedOn() == null) {
							item.setId(ObjectId.get().toString());
							item.setCreatedOn(now);
						} else if (PropertyValidator.isValid(_us.getStatus()))
								oldCategoryByItemIdMap.put(item.getId(), _us.getStatus().getCategory());
					
						existingChildMap.put(item.getJiraId(), item);
						HashMap<String, Object> oldSubItemJiraDependencyMap = (HashMap<String, Object>) jiraSubItemLinksMap
								.get(item.getId());
						List<ItemJiraDependency> dependencyIssues = getFeatureDependencyIssues(jIssue,
								param.session.getJiraLinkTypes(), jIssue.getJiraId(), null, oldSubItemJiraDependencyMap,
								linksToBeDeleted, null, null);
						parentJiraDependencyMap.put(item.getId(), dependencyIssues);

						if (!PropertyValidator.isValid(parentItem))
							parentItem = (item.getParent());
						if (PropertyValidator.isValid(parentItem)) {
							if (!PropertyValidator.isValid(parentItem.getTeamContainers()))
								parentItem.setTeamContainers(new ArrayList<TeamContainer>());

							// Team containers are adjusted only when a Sprint field is mapped. A
							// sharedSprint error is reported to the resync; other KendisExceptions
							// are dropped.
							if(PropertyValidator.isValid(fields.get("Sprint"))) {
								List<String> logs = new ArrayList<String>();
								try {
									JiraUtils.addjustChildTC(param.isReadOnly, item, parentItem, param, subItemExistingTCs, teamContainerRepository, null, seq,
											jIssue.getMapFields(), ((JiraField) fields.get("Sprint")).getJiraId(), logs);
								} catch (KendisException e) {
									if("sharedSprint".equals(e.getCode())){
										HashMap<String, Object> exp = new HashMap<String, Object>();
										exp.put("sharedSprint", e.getMessage());
										KendisUtils.onResyncError(param.syncId, null , gson.toJson(exp), param.sessionBoardId, pushResponseRepository);
									}
								}

								KendisUtils.printLOG(String.join(",\n", logs));
								logs = null;
							}
							if (!param.isReadOnly) {
								TeamContainer newTeamContainer = null;
								TeamContainer previousTeamContainer = null;
								List<ItemLink> allItemLinks = new ArrayList<>() ;
								if (PropertyValidator.isValid(item.getTeamContainers())) {
									newTeamContainer = item.getTeamContainers().get(0);
								}
								if (PropertyValidator.isValid(subItemExistingTCs)) {
									previousTeamContainer = subItemExistingTCs.get(0);
								}
								Map<String, Object> newJiraLinksByIdMap = new HashMap<String, Object>();
								for (ItemJiraDependency jD : dependencyIssues) {
									newJiraLinksByIdMap.put(jD.getJiraDependencyId(), jD);
								}
								List<String> itemLinksIdsList = new ArrayList<>();
								if (PropertyValidator.isValid(item.getItemLinks())) {
									for (ItemLink itemLink : item.getItemLinks()) {
										if (PropertyValidator.isValid(itemLink.getAlmLinkId())
												&& !PropertyValidator
														.isValid(newJiraLinksByIdMap.get(itemLink.getAlmLinkId()))) {
											itemLinksIdsList.add(itemLink.getAlmLinkId());
											itemLink.setAlmLinkId(null);
										}
										// When the child's first team container changes, its
										// outbound links are re-sourced to the new container and
										// parent feature. Only these links are collected for
										// saving.
										if(PropertyValidator.isValid(newTeamContainer) && PropertyValidator.isValid(previousTeamContainer) && !newTeamContainer.getId().equals(previousTeamContainer.getId() )) {
											itemLink.setSourceTeamContainerId(newTeamContainer.getId());
											itemLink.setSourceFeatureId(item.getParent().getId());
											allItemLinks.add(itemLink);
										}
									}
									if (PropertyValidator.isValid(itemLinksIdsList)) {
										List<ItemLink> itemLinks = itemLinkRepository
												.findByAlmLinkIdIn(itemLinksIdsList);
										for (ItemLink itemLink : itemLinks) {
											itemLink.setAlmLinkId(null);
										}
										itemLinkRepository.save(itemLinks);
									}
								}
								// Inbound links pointing at the moved child are retargeted the
								// same way, so both ends of each link follow the card.
								if(PropertyValidator.isValid(newTeamContainer) && PropertyValidator.isValid(previousTeamContainer) && !newTeamContainer.getId().equals(previousTeamContainer.getId() )) {
									List<ItemLink> inboundItemLinks = itemLinkRepository.findByTargetUserStoryId(item.getId());
									if (PropertyValidator.isValid(inboundItemLinks)) {
										for (int ind = 0; ind < inboundItemLinks.size(); ind++) {
											ItemLink link = inboundItemLinks.get(ind);
											link.setTargetTeamContainerId(newTeamContainer.getId());
											link.setTargetFeatureId(item.getParent().getId());
										}
										allItemLinks.addAll(inboundItemLinks);
									}
								}
								if (PropertyValidator.isValid(allItemLinks))
									itemLinkRepository.save(allItemLinks);
								if (existingChildMap.containsKey(item.getJiraId())) {
									updateDependencyStatusBasedOnItemStatus(item, _us, param.session, linkStatusMap,
											openOrResolveDependenciesMap);
								}
								KendisUtils.addChanges(param.isReadOnly, true, item, _us);
								if (item.getId() != null)
									missingItemMap.remove(item.getId());
								if (parentItem != null) {
									// The parent is re-saved with the team containers added for
									// its children. A bucket sync also stamps its last sync date.
									if (param.bucketSync)
										parentItem.setLastSyncDate(now);
									if (PropertyValidator.isValid(parentItem.getSessionBoards()))
										parentItems.add(parentItem);
								}
							}
							if(item.getJiraFieldByKey() != null)
								item.getJiraFieldByKey().remove(null);
							childItems.add(item);
							missingChildMap.remove(item.getJiraId());
						} else if (debug != null)
							debug.add("+++++++++++++++fetched child key (parent not found 2): +++++++++ "
								+ jIssue.getKey());
				} catch (Exception e) {

					String err = printResyncExp(e, gson, param, almAccount, jiraFilterId);
					LOGGER.error(" :: Error While converting Jira Child issue ..  " + err);
				}
			}
			
			if (debug != null)
				debug.add("+++++++++++++++fetched children list : +++++++++ " + childItems.size());
		}
	} catch (Exception e) {
		String err = printResyncExp(e, gson, param, almAccount, jiraFilterId);
		LOGGER.error(" :: Exception while jira Child issues..  " + err);
	}

if (!param.isReadOnly) {
	// Children still in missingChildMap were not returned by Jira and are deleted, but only on a
	// manual sync.
	if (!param.isAutoSync && !param.isSmartSync && PropertyValidator.isValid(missingChildMap) && !missingChildMap.isEmpty())
		KendisUtils.putDeletedItems(missingItemMap, itemRepository.deleteBySessionBoardsInAndJiraIdInAndParentIsNotNull(param.sessionBoardId, missingChildMap.keySet()));

	if (PropertyValidator.isValid(linksToBeDeleted))
		itemJiraDependencyRepository.delete(linksToBeDeleted);

}

if (!param.isReadOnly) {
	// Children of features deleted earlier are removed as well.
	if (!param.isAutoSync && !param.isSmartSync && PropertyValidator.isValid(idsToRemove))
		KendisUtils.putDeletedItems(missingItemMap, itemRepository.deleteByParentIdInAndJiraIdNotNull(idsToRemove));

	if (PropertyValidator.isValid(newStatuses)) {

		// Statuses are saved in batches of 100, so 250 new statuses go out as 100, 100 and 50.
		List<List<Status>> subSetsStatuses = Lists.partition(new ArrayList<Status>(newStatuses), 100);
		for (List<Status> subSetStatuses : subSetsStatuses) {
			statusRepository.save(subSetStatuses);
			if (debug != null)
				debug.add("saving statuses");
		}
	}

	// Features are processed before children so that dependency statuses on parents are settled
	// first.
	proccessLinesOnResync(param.session, parentItems, existingItemMap, existingChildMap, parentJiraDependencyMap, linkStatusMap,
			oldCategoryByItemIdMap, openOrResolveDependenciesMap, openStatusDependencies, resolveStatusDependencies);
	proccessLinesOnResync(param.session, childItems, existingItemMap, existingChildMap, parentJiraDependencyMap, linkStatusMap,
			oldCategoryByItemIdMap, openOrResolveDependenciesMap, openStatusDependencies, resolveStatusDependencies);

	if (PropertyValidator.isValid(linksToBeDeleted))
		itemJiraDependencyRepository.delete(linksToBeDeleted);

	saveItemsInChunks(param, parentItems);
	saveItemsInChunks(param, childItems);
	
	customRepositoryImpl.bulkLogs(param.sessionBoardId, parentItems, childItems, missingItemMap, tenant);
}

// Staged Jira issues are cleared even in read-only mode. A failure here is only logged.
try {
	if (PropertyValidator.isValid(jiraFilterId))
jiraIssueRepository.deleteBySessionBoardIdAndJiraFilterId(param.sessionBoardId, jiraFilterId);
	else
		jiraIssueRepository.deleteBySessionBoardIdAndJiraIdInOrJiraParentIdIn(param.sessionBoardId, jiraIds, jiraIds);

}catch (Exception e) {
	String err = printResyncExp(e, gson, param, almAccount, jiraFilterId);
	LOGGER.error(" :: Exception deleteBySessionBoardIdAndJiraFilterId..  " + err);
}


if (PropertyValidator.isValid(jiraFilterId) && !jiraFilterId.contains("AddExisting")) {
	KendisUtils.pushProgressUpdates("ResyncProgress", param.syncId, "{\"div\":\"converting_finished\",\"done\":true}",
			pushResponseRepository, true);
	if (debug != null)
		debug.add(" :: converting_finished  ");
}

// Callers read the parents, the children and the parent count by position.
Object[] result = new Object[3];
result[0] = parentItems;
result[1] = childItems;
result[2] = parentItems.size();

// Sends the new and missing maps to the client whether or not anything was written.
param.pushSyncChange(jiraFilterId, newItemMap, newChildMap, missingItemMap, missingChildMap, pushResponseRepository);

if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && debug!=null) {
	debug.add(
			"=============================================================================================================================");
	debug.add(" \t\t\t\t\t\t\t\t\tRESYNC PROCESS ENDED :: " + UserContextUtil.getUserContext().getUsername());
	debug.add(
			"=============================================================================================================================");
	// Debug lines are pushed only when a user context is present.
	KendisUtils.pushProgressUpdates("ResyncDebug", param.syncId, debug, pushResponseRepository, true);
}

return result;

	}

	/**
	 * Saves items in chunks of 100 and pushes the sync progress after each chunk.
	 *
	 * @param param Param of type ResyncParamsVO
	 * @param items Items to be saved
	 */
	private void saveItemsInChunks(ResyncParamsVO param, Collection<Item> items) {

		// A null or empty collection saves nothing and pushes no progress.
		if (PropertyValidator.isValid(items)) {
			// Items are saved in chunks of 100, and progress is pushed only after each chunk is
			// saved. For example, 250 items give chunks of 100, 100 and 50, and three progress
			// pushes.
			List<List<Item>> subSetsParentItems = Lists.partition(new ArrayList<>(items), 100);
			for (List<Item> subSetParentItems : subSetsParentItems) {
				itemRepository.save(subSetParentItems);
				pushSyncIds(param, subSetParentItems);
			}
		}
	}

	/**
	 * Process Jira Dependency (Link Jira ID with Application system id)
	 *
	 * @param list List of Items
	 */
	private void proccessLinesOnResync(Session session, Collection<Item> list,
			Map<String, Item> existingParentItemsJiraKey, Map<String, Item> existingChildItemJiraKey,
			Map<String, List<ItemJiraDependency>> parentJiraDependencyMap, Map<String, Status> linkStatusMap,
			Map<String, String> oldCategoryByItemIdMap, Map<String, Set<String>> openOrResolveDependenciesMap,
			Set<String> openStatusDependencies, Set<String> resolveStatusDependencies) {

		List<String> autoCloseLinksOfItem = new ArrayList<>();
		List<String> autoOpenLinksOfItem = new ArrayList<>();
		List<String> autoCloseLinksOfSubItems = new ArrayList<>();
		List<String> autoOpenLinksOfSubItems = new ArrayList<>();

		List<ItemJiraDependency> allParentJiraDependency = new ArrayList<>();
		for (Item item : list) {

			// Items with no entry in the dependency map are skipped and keep their current
			// dependencies.
			List<ItemJiraDependency> jiraDependencies = parentJiraDependencyMap.get(item.getId());

			if (PropertyValidator.isValid(jiraDependencies)) {
				for (ItemJiraDependency itemJiraDependency : jiraDependencies) {
					/*
					 * New dependencies get an id and are linked to their source and target items;
					 * existing ones record whether the item moved into or out of the done category
					 */
					
					if (PropertyValidator.isValid(itemJiraDependency)) {
						if (!PropertyValidator.isValid(itemJiraDependency.getId())) {
							// A fresh ObjectId marks the dependency as new, so this branch runs
							// only once for it and later resyncs take the category-transition
							// branch instead.
							itemJiraDependency.setId(ObjectId.get().toString());
							itemJiraDependency.setSourceItemId(item.getId());

							String jiraId = "";
							if (PropertyValidator.isValid(itemJiraDependency.getTargetJiraIssue())) {

								jiraId = itemJiraDependency.getTargetJiraIssue().getJiraId();
							}

							// Parent items take precedence over child items with the same Jira
							// key; if neither map holds the key, the target item id stays unset.
							Item _item = existingParentItemsJiraKey.get(jiraId);
							
							if (PropertyValidator.isValid(_item) && PropertyValidator.isValid(_item.getId())) {

								itemJiraDependency.setTargetItemId(_item.getId());
							} else {
								if (existingChildItemJiraKey.containsKey(jiraId)) {
									itemJiraDependency.setTargetItemId(existingChildItemJiraKey.get(jiraId).getId());
								}
							}
						} else {
							// Only dependencies that already have an id reach this branch, so only
							// they take part in the done-category transition check. The item id is
							// added once per such dependency, so the list can hold the same id
							// several times; the later contains() checks are unaffected by
							// repeats.
							String oldCategory = oldCategoryByItemIdMap.get(item.getId());
							// item.getStatus() must be non-null here, since the category is read
							// before any validity check.
							String newCategory = item.getStatus().getCategory();
							if (PropertyValidator.isValid(oldCategory) && PropertyValidator.isValid(newCategory)) {
								// Matching is case-insensitive. Leaving DONE reopens links and
								// entering DONE closes them; when the category is unchanged, or
								// either value is missing, the item is not queued at all.
								if (oldCategory.equalsIgnoreCase(EnumStatusCategory.DONE.getCode())
										&& !newCategory.equalsIgnoreCase(EnumStatusCategory.DONE.getCode())) {
									if (Item.FEATURE.equals(item.getType())) {
										autoOpenLinksOfItem.add(item.getId());
									} else {
										autoOpenLinksOfSubItems.add(item.getId());
									}
								} else if (!oldCategory.equalsIgnoreCase(EnumStatusCategory.DONE.getCode())
										&& newCategory.equalsIgnoreCase(EnumStatusCategory.DONE.getCode())) {

									if (Item.FEATURE.equals(item.getType())) {
										autoCloseLinksOfItem.add(item.getId());
									} else {
										autoCloseLinksOfSubItems.add(item.getId());
									}
								}

							}
						}
					}
				}
				// Dependencies are changed in place, so the item and the bulk save below see the
				// same objects, including newly assigned ids.
				item.setJiraDependencies(jiraDependencies);
				allParentJiraDependency.addAll(jiraDependencies);
			}
		}
		/*
		 * if same close any open dependencies and if previous status was done then open
		 * the dependencies
		 */
		// this function will check that its source and target status is done or not
		// and according to that it will set status done or open
		updateDependencyStatusOnResyncBasedOnItemStatus(autoCloseLinksOfItem, autoOpenLinksOfItem,
				autoCloseLinksOfSubItems, autoOpenLinksOfSubItems, session, linkStatusMap,
				openOrResolveDependenciesMap);

		// This save runs after the status pass. The ids that pass collected into
		// openOrResolveDependenciesMap are then handed to the custom repository update together
		// with the active board.
		if (PropertyValidator.isValid(allParentJiraDependency)) {
			itemJiraDependencyRepository.save(allParentJiraDependency);
		}

		/*
		 * this function will fetch the open/resolve dependency on board and check that
		 * its source and target status is same or not then according to that set
		 * openByInitialItemStatusUpdate or OpenBySecondaryItemStatusUpdate or
		 * manual; these status should be based on source, target, both
		 */
		customRepositoryImpl.updateJiraDependencyStatusOnItemStatus(openOrResolveDependenciesMap, linkStatusMap,
				session.getActiveSessionBoard());

	}

	/**
	 * Pushes one "ResyncProgress" update naming the Jira keys of the items just saved, flagged as
	 * an item sync for the board in the params.
	 */
	private void pushSyncIds(ResyncParamsVO param, List<Item> items) {

		// push the progress details
		Set<String> keys = new HashSet<>();

		// loop through the items saved in db.
		for (int j = 0; j < items.size(); j++) {
			// A set is used, so repeated Jira keys within a chunk are reported once.
			keys.add(items.get(j).getJiraKey());
		}

		HashMap<String, Object> push = param.pushData(keys, null);
		push.put("syncItems", true);
		push.put("boardId", param.getBoardId());
		KendisUtils.pushProgressUpdates("ResyncProgress", param.syncId, push, pushResponseRepository, true);

	}

	private void updateDependencyStatusOnResyncBasedOnItemStatus(List<String> autoCloseLinksOfItem,
			List<String> autoOpenLinksOfItem, List<String> autoCloseLinksOfSubItems, List<String> autoOpenLinksOfSubItems,
			Session session, Map<String, Status> linkStatusMap, Map<String, Set<String>> openOrResolveDependenciesMap) {
		Status openStatus = linkStatusMap.get("ToDo");
		Status closeStatus = linkStatusMap.get("Done");
		List<ItemJiraDependency> itemJiraDependencies = null;
		List<ItemJiraDependency> itemJiraDependenciesList=new ArrayList<>();
		ArrayList<ItemJiraDependency> itemJiraDependencyToBeUpdated = new ArrayList<>();
		if (PropertyValidator.isValid(autoCloseLinksOfItem) || PropertyValidator.isValid(autoCloseLinksOfSubItems)
				|| PropertyValidator.isValid(autoOpenLinksOfItem)
				|| PropertyValidator.isValid(autoOpenLinksOfSubItems)) {
			if (PropertyValidator.isValid(autoCloseLinksOfItem)) {
				// The query matches dependencies whose source or target is one of the given items.
				itemJiraDependenciesList = new ArrayList<>();
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoCloseLinksOfItem,
						autoCloseLinksOfItem);

				// SourceTarget keeps every dependency found. Source drops one only when its source
				// is set, is not in the list, and it has no target. Target is the mirror case. The
				// session option must be non-null, since equals is called on it.
				if (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoCloseLinksOfItem.contains(jD.getSourceItemId())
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
								&& !autoCloseLinksOfItem.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}

				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						// The item that triggered the change is the source when the source is in
						// the list, otherwise the target.
						if (autoCloseLinksOfItem.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}

						// A true result means the dependency must be left unchanged.
						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, null,
								session.getItemLinkStatusDependentOn(), session);

						if (!ignoreIfWrongItem) {
							jD.setWfStatus(closeStatus);
							itemJiraDependencyToBeUpdated.add(jD);
							// openOrResolveDependenciesMap must already hold a "Resolved" set (and
							// an "Open" set for opens), or this call throws.
							Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
							resolveLinks.add(jD.getJiraDependencyId());
						}
					}

				}
			}
			if (PropertyValidator.isValid(autoOpenLinksOfItem)) {
				itemJiraDependenciesList = new ArrayList<>();
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoOpenLinksOfItem,
						autoOpenLinksOfItem);
				if (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())) {
					for (ItemJiraDependency jD : itemJiraDependencies) {
						boolean add = true;
						if (PropertyValidator.isValid(jD.getSourceItemId())
								&& !autoOpenLinksOfItem.contains(jD.getSourceItemId())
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
								&& !autoOpenLinksOfItem.contains(jD.getTargetItemId())
								&& !PropertyValidator.isValid(jD.getSourceItemId())) {
							add = false;
						}
						if (add) {
							itemJiraDependenciesList.add(jD);
						}
					}
				}
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfItem.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}

						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, null,
								session.getItemLinkStatusDependentOn(), session);

						if (!ignoreIfWrongItem) {
							jD.setWfStatus(openStatus);
							itemJiraDependencyToBeUpdated.add(jD);
							Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
							openLinks.add(jD.getJiraDependencyId());
						}
					}

				}
			}
			if (PropertyValidator.isValid(autoCloseLinksOfSubItems)) {
				itemJiraDependenciesList = new ArrayList<>();
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoCloseLinksOfSubItems,
						autoCloseLinksOfSubItems);
				// Sub-item passes are governed by the sub-item option, not the item option.
				if (session.getSubItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (session.getSubItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())) {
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

				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoCloseLinksOfSubItems.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}

						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, null,
								session.getSubItemLinkStatusDependentOn(), session);

						if (!ignoreIfWrongItem) {
							jD.setWfStatus(closeStatus);
							itemJiraDependencyToBeUpdated.add(jD);
							Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
							resolveLinks.add(jD.getJiraDependencyId());
						}
					}
				}
			}
			if (PropertyValidator.isValid(autoOpenLinksOfSubItems)) {
				itemJiraDependenciesList = new ArrayList<>();
				itemJiraDependencies = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(autoOpenLinksOfSubItems,
						autoOpenLinksOfSubItems);
				if (session.getSubItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.SourceTarget.toString())) {
					itemJiraDependenciesList = itemJiraDependencies;
				} else if (session.getSubItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())) {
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
				if (PropertyValidator.isValid(itemJiraDependenciesList)) {
					for (ItemJiraDependency jD : itemJiraDependenciesList) {
						boolean ignoreIfWrongItem = true;
						String itemId = "";
						if (autoOpenLinksOfSubItems.contains(jD.getSourceItemId())) {
							itemId = jD.getSourceItemId();
						} else {
							itemId = jD.getTargetItemId();
						}

						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, itemId, null,
								session.getSubItemLinkStatusDependentOn(), session);

						if (!ignoreIfWrongItem) {
							jD.setWfStatus(openStatus);
							itemJiraDependencyToBeUpdated.add(jD);
							Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
							openLinks.add(jD.getJiraDependencyId());
						}
					}
				}
			}

		}
	}

    private Item updateDependencyStatusBasedOnItemStatus(
            Item item, Item savedItem, Session session,
            Map<String, Status> linkStatusMap,
            Map<String, Set<String>> openOrResolveDependenciesMap) {

        // sub item : item link
        if (PropertyValidator.isValid(savedItem) && Item.USER_STORY.equals(savedItem.getType()) &&
                PropertyValidator.isValid(session.getSubItemLinkStatusDependentOn()) &&
                !session.getSubItemLinkStatusDependentOn().equals("-1")) {


            // The two flags never both become true: resolving needs the new category to be "Done"
            // and the saved one to differ, while reopening needs the saved category to be "Done"
            // and the new one to differ.
            boolean resolveSubItemDependencies = false;
            boolean openSubItemDependencies = false;

            if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && item.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(item.getStatus().getCategory()))
                resolveSubItemDependencies = true;

            //item re-open then re-open depedency check
            if (session.getReOpenDependencyIfSubItemReOpen()
                    && PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && savedItem.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(item.getStatus().getCategory()))
                openSubItemDependencies = true;


            //resolve / open subitem item's dependencies
            if (openSubItemDependencies || resolveSubItemDependencies) {
                // for updating item link wfStatus
                List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
                // "-1" turns the feature off, as checked above. Otherwise this value tells the
                // check which side of the link follows the item.
                String key = session.getSubItemLinkStatusDependentOn();
                List<ItemLink> itemLinks = new ArrayList<>();
                itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(savedItem.getId(), savedItem.getId());

                List<ItemLink> linksToBeUpdated = new ArrayList<>();
                if (PropertyValidator.isValid(itemLinks)) {

                    for (ItemLink itemLink : itemLinks) {

                        //checking if the items are opposite
                        boolean ignoreIfWrongItem = true;
                        // A true result means the link does not depend on this item in the
                        // configured direction, so it is skipped.
                        ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, item.getId(), kendisLinkTypes, key, session);

                        //checking if item links are already manually resolved and check for session config
                        if ((session.getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved()) || ignoreIfWrongItem)
                            continue;

                        // The old status is captured before it is overwritten so the history entry
                        // records the transition.
                        String linkOldStatus = itemLink.getStatus();

                        itemLink.setStatus(resolveSubItemDependencies ? "Resolved" : "Open");
                        itemLink.setWfStatus(resolveSubItemDependencies ? linkStatusMap.get("Done") : linkStatusMap.get("ToDo"));

                        // item history
                        KendisUtils.addChanges(item, itemLink, linkOldStatus);

                        // resolved on and jira status change for dependencies bulk sync system integration
                        if (resolveSubItemDependencies){
                            // resolvedOn is stamped on resolve and cleared on reopen, so it only
                            // has a value while the link is resolved.
                            itemLink.setResolvedOn(new Date());
                            if(PropertyValidator.isValid(itemLink.getAlmLinkId())){
                                // Links that exist in the ALM are collected here so the caller can
                                // change their status there in bulk. The set must already exist in
                                // the map.
                                Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
                                resolveLinks.add(itemLink.getAlmLinkId());
                            }
                        } else {
                            itemLink.setResolvedOn(null);
                            if(PropertyValidator.isValid(itemLink.getAlmLinkId())){
                                Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
                                openLinks.add(itemLink.getAlmLinkId());
                            }
                        }
                        // The manual flag is cleared so that later automatic changes are not
                        // skipped by the ignoreUpdateIfManualResolved checks.
                        itemLink.setIsManuallyResolved(false);

                        linksToBeUpdated.add(itemLink);
                    }

                    itemLinkRepository.save(linksToBeUpdated);
                }
            }
        }

        // "Item" : "kendisItem" (Feature)
        if (PropertyValidator.isValid(savedItem) && Item.FEATURE.equals(savedItem.getType())&&
                PropertyValidator.isValid(session.getItemLinkStatusDependentOn()) &&
                !session.getItemLinkStatusDependentOn().equals("-1")) {

            boolean resolveItemDependencies = false;
            boolean openItemDependencies = false;

            if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && item.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(item.getStatus().getCategory()))
                resolveItemDependencies = true;

            //item re-open then re-open depedency check
            if (session.getReOpenDependencyIfItemReOpen()
                    && PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && savedItem.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(item.getStatus().getCategory()))
                openItemDependencies = true;


            //resolve / open item's dependencies
            if (openItemDependencies || resolveItemDependencies) {

                // for updating item link wfStatus
                List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
                String key = session.getItemLinkStatusDependentOn();
                List<ItemLink> itemLinks = new ArrayList<>();

                //sourceTeamContainerId / targetTeamContainerId containing team container ids
                List<String> tcIds = new ArrayList<>();
                // With no team containers the id list stays empty, and the query below then uses
                // empty in-lists.
                if(PropertyValidator.isValid(savedItem.getTeamContainers())){
                    savedItem.getTeamContainers().forEach(tc -> {
                        if(PropertyValidator.isValid(tc)) tcIds.add(tc.getId());
                    });
                }

                // Feature links are matched on either the source or the target team container of
                // the saved item.
                itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds,tcIds));

                List<ItemLink> linksToBeUpdated = new ArrayList<>();
                if (PropertyValidator.isValid(itemLinks)) {

                    for (ItemLink itemLink : itemLinks) {

                        //checking if the items are opposite
                        boolean ignoreIfWrongItem = true;

                        // Feature links are found by team container, so links whose dependent side
                        // is a user story are skipped here. Those links are handled by the sub
                        // item branch above.
                        if((session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())
                                && PropertyValidator.isValid(itemLink.getSourceUserStoryId()))
                                || (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Target.toString())
                                && PropertyValidator.isValid(itemLink.getTargetUserStoryId())))
                            continue;

                        ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, item.getId(), kendisLinkTypes, key, session);

                        //checking if item links are already manually resolved and for session config
                        if ((session.getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved()) || ignoreIfWrongItem)
                            continue;

                        String linkOldStatus = itemLink.getStatus();

                        itemLink.setStatus(resolveItemDependencies ? "Resolved" : "Open");
                        itemLink.setWfStatus(resolveItemDependencies ? linkStatusMap.get("Done") : linkStatusMap.get("ToDo"));

                        // item history
                        KendisUtils.addChanges(item, itemLink, linkOldStatus);

                        // resolved on and jira status change for dependencies bulk sync system integration
                        if (resolveItemDependencies){
                            itemLink.setResolvedOn(new Date());
                            if(PropertyValidator.isValid(itemLink.getAlmLinkId())){
                                Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
                                resolveLinks.add(itemLink.getAlmLinkId());
                            }
                        }
                        else {
                            itemLink.setResolvedOn(null);
                            if(PropertyValidator.isValid(itemLink.getAlmLinkId())){
                                Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
                                openLinks.add(itemLink.getAlmLinkId());
                            }
                        }
                        itemLink.setIsManuallyResolved(false);

                        linksToBeUpdated.add(itemLink);

                    }

                    if(PropertyValidator.isValid(linksToBeUpdated))
                        itemLinkRepository.save(linksToBeUpdated);
                }
            }
        }

        return item;
    }

    /**
     * Collects the sprint ids of the mappers and finds the board items mapped to those sprints or
     * versions. Each such child then gets a team container that matches its mapper's team and
     * container, taken from the parent or newly created.
     */
    @Override
    public void setItemsAccordingToItemSyncMapper(String sessionBoardId, List<ItemSyncMapper> itemSyncMappers) {
        List<String> jiraContainerIds = new ArrayList<>();
        for (ItemSyncMapper itemSyncMapper : itemSyncMappers) {
            if (PropertyValidator.isValid(itemSyncMapper.getSprint()))
                jiraContainerIds.add(itemSyncMapper.getSprint().getJiraId());
        }
        
        List<SessionBoard> boards = new ArrayList<SessionBoard>();
        Set<Item> mappedParentItems = new HashSet<Item>();
        List<Item> parentItems = new ArrayList<Item>();
        // The long division happens before the Double is built, so the fraction is dropped. For
        // example, 1234567890000 ns gives 12345678.0. Every container created in one call gets
        // this same sequence.
        Double sysSequence = new Double(System.nanoTime() / 100000);
        boards.add(new SessionBoard(sessionBoardId));
        
        if (PropertyValidator.isValid(jiraContainerIds)) {
            List<Item> childItems = getItemsByMapJiraFieldId(sessionBoardId, jiraContainerIds);
            if (PropertyValidator.isValid(childItems)) {
                Set<String> parentIds = new HashSet<String>();
                for (Item item : childItems) {
                    if (PropertyValidator.isValid(item.getParent()) && PropertyValidator.isValid(item.getParent().getId()))
                        parentIds.add(item.getParent().getId());
                }
                // The ids are deduplicated, so all parents load in one query.
                parentItems = itemRepository.findItemByIdIn(new ArrayList<>(parentIds));
                // Each child's parent reference is replaced by the fully loaded parent. This gives
                // the team container lookup below the parent's containers.
                for (Item parentiItem : parentItems) {
                    for (Item childItem : childItems) {
                        if (PropertyValidator.isValid(childItem.getParent())
                                && parentiItem.getId().equals(childItem.getParent().getId())) {
                            childItem.setParent(parentiItem);
                        }
                    }
                }
            }
            if (PropertyValidator.isValid(childItems)) {
            	for (Item item : childItems) {
            		try {
                        Item parentItem =null;
                        // Finding the parent relies on Item.equals matching a new Item built from
                        // the child's parent reference against the loaded parents.
                        if(parentItems.indexOf(new Item(item.getParent()))>-1){
                    		parentItem = parentItems.get(parentItems.indexOf(new Item(item.getParent())));
                    			if(!PropertyValidator.isValid(parentItem.getTeamContainers())) parentItem.setTeamContainers(new ArrayList<TeamContainer>());
                    		
                    		if(PropertyValidator.isValid(item.getMapJiraFields()) && (PropertyValidator.isValid(item.getMapJiraFields().get("sprint"))||
                    				PropertyValidator.isValid(item.getMapJiraFields().get("version")))){
                    			JiraSprint jSprint = (JiraSprint) item.getMapJiraFields().get("sprint");
                    			boolean itemMapped = false;
                    			// The first mapper whose sprint jiraId equals the child's sprint
                    			// is used.
                    			Optional<ItemSyncMapper> itemSyncMapper =
                    					itemSyncMappers.stream().filter(x -> PropertyValidator.isValid(x.getSprint())&&x.getSprint().getJiraId().equals(jSprint.getJiraId())).findFirst();
                    			if(itemSyncMapper.isPresent() && PropertyValidator.isValid(itemSyncMapper.get())){
                    				if(PropertyValidator.isValid(parentItem.getTeamContainers()))
                    					for(TeamContainer parentTeamContainer : parentItem.getTeamContainers()){
                    						// A parent container is reused only when both team and
                    						// container match. That way sibling children mapped by
                    						// the same sprint share one container.
                    						if(PropertyValidator.isValid(parentTeamContainer) && parentTeamContainer.getTeam().equals(itemSyncMapper.get().getTeam()) && 
                    								parentTeamContainer.getContainer().equals(itemSyncMapper.get().getContainer())){
                    							if(!PropertyValidator.isValid(item.getTeamContainers()))item.setTeamContainers(new ArrayList<TeamContainer>());
                    							item.getTeamContainers().add(parentTeamContainer);
                    							itemMapped = true;
                    							break;
                    						}
                    					}
                    				// No matching container was found on the parent, so a new one
                    				// is created with activity suspended. It replaces the child's
                    				// list and is added to the parent, and the parent is marked
                    				// for saving.
                    				if(!itemMapped){
                    					TeamContainer teamContainer = new TeamContainer();
                    					teamContainer.setTeam(itemSyncMapper.get().getTeam());
                    					teamContainer.setContainer(itemSyncMapper.get().getContainer());
                    					teamContainer.setSequence(sysSequence);
                    					teamContainer.setSuspendActivity(true);
                    					teamContainer = teamContainerRepository.save(teamContainer);
                    					item.setTeamContainers(new ArrayList<TeamContainer>());
                    					item.getTeamContainers().add(teamContainer);
                    					parentItem.getTeamContainers().add(teamContainer);
                    					// Only parents that received a new container are
                    					// collected, so unchanged parents are not written back.
                    					mappedParentItems.add(parentItem);
                    				}
                    			}
                    		}
                    	}
            		}catch (Exception e) {
                        String err = StringUtils.getTraceString(e);
                        LOGGER.error(" :: Error While converting Jira Child issue ..  "+err);
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", err);
                    }
                }
            	// All matched children are saved, including those that received no container.
            	itemRepository.save(childItems);
            	itemRepository.save(mappedParentItems);
            }
        }
    }

    @Override
    public List<Item> getItemsByMapJiraFieldId(String sessionBoardId, List<String> jiraFieldIds) {
        List<SessionBoard> boards = new ArrayList<SessionBoard>();
        boards.add(new SessionBoard(sessionBoardId));
        // An item matches when it is on the board and either its mapped version or its mapped
        // sprint has one of the given jira ids.
        Criteria crt = new Criteria().andOperator(
                Criteria.where("sessionBoards").in(boards), new Criteria().orOperator(
                Criteria.where("mapJiraFields.version.jiraId").in(jiraFieldIds),Criteria.where("mapJiraFields.sprint.jiraId").in(jiraFieldIds))
        );
        Query query = new Query();
        query.addCriteria(crt);
        return mongoTemplate.find(query,Item.class);
    }

    /**
     * Both arguments are JSON arrays of objects with an "id" field. Returns false when
     * PropertyValidator accepts the set of sublist ids that are missing from superList, and true
     * otherwise. For example, sublist [{"id":1},{"id":2}] against superList [{"id":1}] leaves
     * {2.0}.
     */
    private boolean isDifferent(String sublist, String superList) {
        Gson gson = new Gson();
        Set<Object> superIds = new HashSet<Object>();
        // Gson reads untyped JSON numbers as Double. So an id of 1 becomes 1.0 and never equals
        // the string "1" from the other list.
        List<Object> superObjects = gson.fromJson(superList, List.class);
        for (Object object : superObjects) {
            LinkedTreeMap<?, ?> map = (LinkedTreeMap<?, ?>) object;
            superIds.add(map.get("id"));
        }
        Set<Object> subIds = new HashSet<Object>();
        List<Object> subObjects = gson.fromJson(sublist, List.class);
        for (Object object : subObjects) {
            LinkedTreeMap<?, ?> map = (LinkedTreeMap<?, ?>) object;
            subIds.add(map.get("id"));
        }
        if (PropertyValidator.isValid(Sets.difference(subIds, superIds))) {
            return false;
        } else {
            return true;

        }
    }

    private boolean isDifferentObject(String object1, String object2) {
        JSONObject obj1;
        JSONObject obj2;
        try {
            obj1 = new JSONObject(object1);
            obj2 = new JSONObject(object2);
            // Unparseable input, a missing or null id on either side, or unequal ids all count as
            // different. A numeric id and a string id never compare equal.
            if (obj1.isNull("id") || obj2.isNull("id") || !obj1.get("id").equals(obj2.get("id"))) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return true;
    }

    /**
     * Both arguments must be JSON arrays of strings. A numeric or object element makes the cast
     * throw ClassCastException, which is not caught here.
     */
    private boolean isDifferentArray(String sublist, String superList) {
        Gson gson = new Gson();
        Set<String> superIds = new HashSet<String>();
        List<Object> superObjects = gson.fromJson(superList, List.class);
        for (Object object : superObjects) {
            superIds.add((String) object);
        }
        Set<String> subIds = new HashSet<String>();
        List<Object> subObjects = gson.fromJson(sublist, List.class);
        for (Object object : subObjects) {
            subIds.add((String) object);
        }
        if (PropertyValidator.isValid(Sets.difference(subIds, superIds))) {
            return false;
        } else {
            return true;

        }
    }

    @Deprecated
    private Item getItemFromJiraIssue(JiraIssue jIssue, Map<String, Object> fields, Set<ItemJiraFieldMap> extraFields) {
    	
		return null;
	}

    @Override
    public JiraProjectStatuses retrieveProjectStatusesFromJira(String prjKey, AlmAccount almAcc, String sessionBoardId){
        JiraProjectStatuses prjStatus = new JiraProjectStatuses();

        prjStatus.setProjectKey(prjKey);
        // The statuses come back from ImportUtil grouped under the project key's issue types.
        prjStatus.setIssueType(importUtil.retrieveJiraStatuses(prjKey, almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(),almAcc));
        prjStatus.setSessionBoardId(sessionBoardId);

        return prjStatus;
    }

    @Override
    public JiraIssue retrieveJiraIssueById(String issueId, AlmAccount almAcc) {
        String response = importUtil.retrieveJiraIssueById(almAcc.getUrl(), issueId, almAcc.getUsername(), almAcc.getPassword(), almAcc);
        Gson gson = new Gson();
        JiraIssue jIssue = gson.fromJson(response, JiraIssue.class);
        JiraIssue2 jIssue2 = gson.fromJson(response, JiraIssue2.class);
        jIssue.setMapFields(jIssue2.getFields());
        return jIssue;
    }

    @Override
    public JiraIssue2 retrieveJiraIssue(String issueId, AlmAccount almAcc) {
        String response = importUtil.retrieveJiraIssueById(almAcc.getUrl(), issueId, almAcc.getUsername(), almAcc.getPassword(), almAcc);
        Gson gson = new Gson();
        return gson.fromJson(response, JiraIssue2.class);
    }

    @Override
    public JiraIssue retrieveJiraIssueById(String issueId, String url, String username, String password, AlmAccount almAccount) {
        String response = importUtil.retrieveJiraIssueById(url, issueId, username, password, almAccount);
        Gson gson = new Gson();
        JiraIssue jIssue = gson.fromJson(response, JiraIssue.class);
        JiraIssue2 jIssue2 = gson.fromJson(response, JiraIssue2.class);
        jIssue.setMapFields(jIssue2.getFields());
        return jIssue;
    }

    @Override
    public List<JiraTransition> retrieveTransitionsByIssueId(String issueId, AlmAccount almAcc) {
        return retrieveTransitionsByIssueId(issueId, almAcc, almAcc.getUsername(), almAcc.getPassword());
    }

    @Override
    public List<JiraTransition> retrieveTransitionsByIssueId(String issueId, AlmAccount almAcc, String username,
            String password) {
        // The url always comes from the account. Only the credentials can be overridden by the
        // caller.
        String response = importUtil.retrieveTransitionsByIssueId(almAcc.getUrl(), issueId, username, password, almAcc);
        Gson gson = new Gson();
        JiraTransitionWrapper transWrapper = gson.fromJson(response, JiraTransitionWrapper.class);
        return transWrapper.getTransitions();
    }

    @Override
	public List<AlmAccount> fetchJiraAccount(boolean activeOnly) {
		List<AlmAccount> almAccounts;
		// Accounts with no isActive value are returned together with the active ones.
		if(activeOnly){
			almAccounts = almAccountRepository.findByIsActiveOrIsActiveIsNull(true);
		}else{
			almAccounts = almAccountRepository.findAll();
		}
		return  almAccounts;
	}

    @Override
   	public AlmAccount fetchAlmAccount(String accId) {
   		return almAccountRepository.findOne(accId);
   	}

	@Override
	public HashMap<String, Object> linkJiraAccount(AlmAccount alm){
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try{
			Boolean isNew = false;
			List<JiraBoard> boards = null;
			List<JiraProject> projects = null;
			if(alm.isUsingJiraConnect()) {
				customRepositoryImpl.saveItem(alm);
				List<AlmAccount> alms = new ArrayList();
				alms.add(alm.copyWithoutPwd());
				responseJson.put("alms", alms);
				responseJson.put("almAccount", alm.copyWithoutPwd());
			} else {
				// No credentials given: reuse the context account or look an existing one up by URL
				if(alm.getUsername() == null && alm.getPassword() == null) {
					if(alm.getUrl() != null) {
						Query query = new Query();
						AlmAccount almCxt = AlmUtils.getALMAcount();
						if(almCxt.getUrl().equals(alm.getUrl())) {
							alm = almCxt;
						} else {
							query.addCriteria(Criteria.where("url").regex(
									Pattern.quote(alm.getUrl())));
							alm = customRepositoryImpl
									.getMongoTemplate().findOne
									(query, AlmAccount.class);
						}
					}
				} else {
					isNew = true;
					if(PropertyValidator.isValid(alm) && !PropertyValidator.isValid(alm.getId())) {
						alm.setIsPrivate(false);
						alm = almAccountRepository.save(alm);
					}
					alm.setIsTaggedUser(true);
					this.retrieveJiraFields(alm,null);
					this.retrieveJiraIssueLinkTypesForAlmAccount(alm);
				}	
				if(isNew) {
					alm.setPassword(alm.getPassword());
					try {
						alm.setPassword(EncDecUtility.encrypt(alm.getPassword()));
					}catch(Exception e) {
						e.printStackTrace();
					}
					alm.setIsPrivate(false);
					alm.setIsTaggedUser(false);
					alm = almAccountRepository.save(alm);
					List<AlmAccount> alms = new ArrayList<AlmAccount>();	
					alms.add(alm.copyWithoutPwd());
					responseJson.put("alms", alms);
					this.updateUserProfileOnAlmCreate(alm);
				}
				responseJson.put("almAccount", alm.copyWithoutPwd());
			}
			responseJson.put("almAccount", alm.copyWithoutPwd());
			
			userService.setOnboardingMeta("Connect_To_Jira", true);
		}catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return responseJson;
	}

	@Override
	public void updateUserProfileOnAlmCreate(AlmAccount newALM) {
		try {
			User user = userRepository.findOne(UserContextUtil.getUserContext().getLoggedInUser().getId());
			AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(user,newALM);

			// Add credentials to the user's profile only if the account is not yet tagged
			if (!PropertyValidator.isValid(taggedAlmAccount)) {
				AlmAccUser almAccUser = new AlmAccUser();
				almAccUser.setAlmAccId(newALM.getId());
				almAccUser.setAlmUsername(newALM.getUsername());
				almAccUser.setAlmPassword(newALM.getPassword());
				almAccUser.setIsPatOn(newALM.getIsPatOn());
				almAccUser.setJiraOauthToken(newALM.getJiraOauthToken());
				almAccUser.setAzureOAuthToken(newALM.getAzureOAuthToken());
				if(AlmAccount.JiraAuthType.Auth.equals(newALM.getJiraAuthType())) {
					almAccUser.setAuthType(AlmAccount.JiraAuthType.Auth.name());
				}
				if(AlmAccount.JiraAuthType.Token.equals(newALM.getJiraAuthType())) {
					almAccUser.setAuthType(AlmAccount.JiraAuthType.Token.name());
				}
				if(AlmAccount.JiraAuthType.Credentials.equals(newALM.getJiraAuthType())) {
					almAccUser.setAuthType(AlmAccount.JiraAuthType.Credentials.name());
				}
				if(AlmAccount.AuthType.Auth.equals(newALM.getAuthType())) {
					almAccUser.setAuthType(AlmAccount.AuthType.Auth.name());
				}
				if(AlmAccount.AuthType.Token.equals(newALM.getAuthType())) {
					almAccUser.setAuthType(AlmAccount.AuthType.Token.name());
				}
				if (!PropertyValidator.isValid(user.getAlmCredentials()))
					user.setAlmCredentials(new ArrayList<AlmAccUser>());
				user.getAlmCredentials().add(almAccUser);
				userRepository.save(user);
				UserContextUtil.getUserContext().getLoggedInUser().setAlmCredentials(user.getAlmCredentials());
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@Override
	public void updateUserProfileOnAlmEdit(AlmAccount almAccount) {
		try {
			User user = userRepository.findOne(UserContextUtil.getUserContext().getLoggedInUser().getId());
			AlmAccUser almAccUser = getUserAlmCredntials(almAccount.getId(),user);
			
			List<AlmAccUser> almCredentials = user.getAlmCredentials().stream().map(alm -> {
				if(PropertyValidator.isValid(alm.getAlmAccId()) && PropertyValidator.isValid(almAccUser) && 
						alm.getAlmAccId().equals(almAccUser.getAlmAccId())) {
					alm.setAlmUsername(almAccount.getUsername());
					alm.setAlmPassword(almAccount.getPassword());
					alm.setIsPatOn(almAccount.getIsPatOn());
					alm.setJiraOauthToken(almAccount.getJiraOauthToken());
					alm.setAzureOAuthToken(almAccount.getAzureOAuthToken());
					if(PropertyValidator.isValid(almAccount.getJiraAuthType())) {
						alm.setAuthType(almAccount.getJiraAuthType().name());
					}
					if(PropertyValidator.isValid(almAccount.getAuthType())) {
						alm.setAuthType(almAccount.getAuthType().name());
					}
				}

				return alm;
			})
			.collect(Collectors.toList());
			
			user.setAlmCredentials(almCredentials);
			userRepository.save(user);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@Override
	public void retrieveJiraIssueLinkTypesForAlmAccount(AlmAccount almAccount) {
		Gson gson = new Gson();

		String result = this.importUtil.retrieveIssueLinkTypesList(almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
		JiraIssueLinkTypeArrayWrapper linkTypeColection = gson.fromJson(result, JiraIssueLinkTypeArrayWrapper.class);
		List<JiraIssueLinkType> linkTypes = linkTypeColection.getIssueLinkTypes();
		
		// Symmetric link types are kept once; others are split into an inward and an outward entry
		List<JiraIssueLinkType> resultLinkTypes = new ArrayList<JiraIssueLinkType>();
		for(JiraIssueLinkType lt:linkTypes){
			if(lt.getInward().equals(lt.getOutward())){
				JiraIssueLinkType linkType = new JiraIssueLinkType(lt.getJiraId(), lt.getSelf(), lt.getInward(), lt.getInward(), lt.getOutward(), "");
				resultLinkTypes.add(linkType);
			}else{
				JiraIssueLinkType linkType = new JiraIssueLinkType(lt.getJiraId(), lt.getSelf(), lt.getInward(), lt.getInward(), lt.getOutward(), "IN");
				resultLinkTypes.add(linkType);
				linkType = new JiraIssueLinkType(lt.getJiraId(), lt.getSelf(), lt.getOutward(), lt.getInward(), lt.getOutward(), "OUT");
				resultLinkTypes.add(linkType);
			}
		}		
		if(PropertyValidator.isValid(result)){
			almAccount.setJiraIssueLinkTypes(resultLinkTypes);
		}
	}

	@Override
	public HashMap<String, Object> retrieveBoard(String json) {
		Gson gson = new Gson();
		TypeToken<HashMap<String, String>> T = new TypeToken<HashMap<String, String>>() {
		};
		HashMap<String, String> param = gson.fromJson(json, T.getType());
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Query q = new Query();
		q.addCriteria(Criteria.where("jiraId").is(param.get("boardId")));
		JiraBoard board = customRepositoryImpl.getMongoTemplate().findOne(q,JiraBoard.class);
		if(board.getLocationProject()==null) {
			AlmAccount alm = AlmUtils.getALMAcount();
			board = retrieveJiraBoardDetails(board, new String[] { alm.getUrl(),alm.getUsername(),alm.getPassword() }, alm);
		}
		responseJson.put("board", board);	
		responseJson.put("project", board.getLocationProject());
		responseJson.put("param", param);
		return responseJson;
	}

	@Override
	public JiraProject retrieveProject(String almAccountId, String projectKeyOrId) {
		Query q = new Query();
		q.addCriteria(Criteria.where("jiraId").is(projectKeyOrId));
		JiraProject project = customRepositoryImpl.getMongoTemplate().findOne(q,JiraProject.class);
		if(!Boolean.TRUE.equals(project.getDetailLoaded())) {
			AlmAccount alm = AlmUtils.getALMAcount();
			project = getJiraProjectDetails(project, alm.getUrl(),
					alm.getUsername(), 
					alm.getPassword());
		}
		return project;
	}

	@Override
	public HashMap<String, Object> saveTeamsWithBoards(String json) {
		return new HashMap<String, Object>();
	}

	@Override
	public HashMap<String, Object> saveTeam(String json) {
		Gson gson = new Gson();
		Team team = gson.fromJson(json, Team.class);
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		// Existing teams keep their stored board and project
		if(team.getId()!=null){
			
			Team oldTeam = teamRepository.findOne(team.getId());
			team.setBoardId(oldTeam.getBoardId());
			team.setProjectId(oldTeam.getProjectId());
			
		}else{
			List<JiraBoard> boards = customRepositoryImpl.getMongoTemplate().find(new Query(), JiraBoard.class);	
			responseJson.put("boards", boards);
		}	
		
		teamRepository.save(team);
		
		responseJson.put("team", team);	
		
		return responseJson;
	}

	@Override
	public HashMap<String, Object> deleteTeam(String json) {
		Gson gson = new Gson();
		Team team = gson.fromJson(json, Team.class);
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("teamId", team.getId());
		teamRepository.delete(team);
		return responseJson;
	}

	@Override
	public HashMap<String, Object> saveFilters(String json) {
		Gson gson = new Gson();
		AlmAccount alm = gson.fromJson(json, AlmAccount.class);
		AlmAccount account = AlmUtils.getALMAcount();
		account.setJiraItemFilters(alm.getJiraItemFilters());
		if(account.getJiraItemFilters()!=null){
		}
		customRepositoryImpl.getMongoTemplate().save(account);
		return null;
	}

	@Override
	public HashMap<String, Object> saveAlmConfigurations(String json) {
		Gson gson = new Gson();
		TypeToken<HashMap<String, String>> T = new TypeToken<HashMap<String, String>>() {};
		HashMap<String,String> param = gson.fromJson(json, T.getType());
		AlmConfigurations almConfig = gson.fromJson(param.get("almConfig"),AlmConfigurations.class);
		almConfigurationsRepository.save(almConfig);
		
		return null;
	}

	@Override
	public List<AlmConfigurations> saveAlmConfigurations(List<AlmConfigurations> almConfigs){
		return almConfigurationsRepository.save(almConfigs);
	}

	@Override
	public HashMap<String, Object> retreiveALMProjectsAndBoards() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		AlmAccount alm = AlmUtils.getALMAcount();
		if(alm.getJiraItemFilters()!=null){
			List<String> pids = new ArrayList<String>();
			List<String> bids = new ArrayList<String>();	
			pids = alm.getJiraItemFilters().stream()
					.map(JiraItemFilter::getProjectId)
					.collect(Collectors.toList());
			bids = alm.getJiraItemFilters().stream()
					.map(JiraItemFilter::getBoardId)
					.collect(Collectors.toList());
			Query query1 = new Query();
			query1.addCriteria(Criteria.where("jiraId").in(pids));
			
			Query query2 = new Query();
			query2.addCriteria(Criteria.where("jiraId").in(bids));
			
			responseJson.put("projects", customRepositoryImpl.getMongoTemplate().find(query1, JiraProject.class));
			responseJson.put("boards", customRepositoryImpl.getMongoTemplate().find(query2, JiraBoard.class));
		}
		return responseJson;
	}

	@Override
	public void deleteIssueLinkInJira(String issueLinkId, String almAccountId, User loggedInUser) {
		AlmAccount alm = almAccountRepository.findOne(almAccountId);
		AlmAccUser almAccUser = this.getUserAlmCredntials(alm.getId(),loggedInUser);
		String almUsername = "";
		String almPassword = "";
		// Prefer the user's own credentials or OAuth token; fall back to the admin account
		if(PropertyValidator.isValid(almAccUser)) {
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
				alm.setJiraOauthToken(almAccUser.getJiraOauthToken());
				alm.setAdminAlmAcc(false);
				alm.setIsTaggedUser(true);
			} else {
				alm.setJiraOauthToken(null);
				almUsername = almAccUser.getAlmUsername();
				almPassword = almAccUser.getAlmPassword();
				alm.setIsTaggedUser(true);
				alm.setIsPatOnProfile(almAccUser.getIsPatOn());
			}
		} else {
			almUsername = alm.getUsername();
			almPassword = alm.getPassword();
			alm.setAdminAlmAcc(true);
		}
		alm.setOAuthTokenOwnerUserId(loggedInUser.getId());
		LOGGER.debug(" :: Deleting issue link in jira " + issueLinkId);
		exportUtil.deleteJiraIssueLink(issueLinkId, alm.getUrl(), almUsername, almPassword, alm);
		LOGGER.debug(" :: Issue link Deleted");
	}

	@Override
	public JiraAlmAccountMeta retrieveJiraAlmAccountMeta(AlmAccount almAccount, boolean eagerFetch, boolean issueLinkTypes, boolean jiraFields, boolean issueTypes) {
		JiraAlmAccountMeta accountMeta = null;
		try {
			if(!eagerFetch) {
				accountMeta = jiraAlmAccountMetaRepository.findByAlmAccountId(almAccount.getId());
			}
			if(!PropertyValidator.isValid(accountMeta)) {
				accountMeta = new JiraAlmAccountMeta(almAccount.getId());
			}

			if((eagerFetch || !PropertyValidator.isValid(accountMeta.getIssueLinkTypes())) && issueLinkTypes) {
				String result = null;
				result = this.importUtil.retrieveIssueLinkTypesList(almAccount.getUrl(), 
						almAccount.getUsername(), 
						almAccount.getPassword(), 
						almAccount);

				accountMeta.setIssueLinkTypes(result);
			}

			if((eagerFetch || !PropertyValidator.isValid(accountMeta.getJiraFields())) &&jiraFields) {
				String result = null;
				result = this.importUtil.retrieveJiraFieldsJSON(almAccount.getUrl(), 
						almAccount.getUsername(), 
						almAccount.getPassword(), 
						almAccount);
				accountMeta.setJiraFields(result);
			}

			if((eagerFetch || !PropertyValidator.isValid(accountMeta.getIssueTypes())) && issueTypes) {
				String result = null;
				result = this.importUtil.retrieveJiraIssueTypes(almAccount.getUrl(), 
						almAccount.getUsername(), 
						almAccount.getPassword(), 
						almAccount);
				accountMeta.setIssueTypes(result);
			}

			accountMeta = jiraAlmAccountMetaRepository.save(accountMeta);
		} catch (BradevanJiraException vje) {
			LOGGER.debug("Validation error");
			accountMeta.setMessage("Validation Failed");
		} catch (Exception e) {
			LOGGER.debug("Error ");
		}
		return accountMeta;
	}

	@Override
	public List<JiraIssueLinkType> retrieveJiraIssueLinkTypesList(AlmAccount almAccount, boolean eagerFetch) {

		List<JiraIssueLinkType> linkTypes = null;
		Gson gson = new Gson();
		String linkTypesStr = null;
		// Non-eager calls first try the link types string cached in jiraAlmAccountMeta. They also
		// seed the item link collection from that string when it has no rows for the account.
		if (!eagerFetch) {
			String tenant = null;
			// Without a valid tenant the query matches documents whose tenant is null.
			if ((PropertyValidator.isValid(almAccount)) && (PropertyValidator.isValid(almAccount.getTenant()))) {
				tenant = almAccount.getTenant();
			}
			Query query = new Query();
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("almAccountId").is(almAccount.getId()));
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("jiraAlmAccountMeta")
					.find(query.getQueryObject());
			
			// Only the first matching meta document is read.
			if (dbCursorPrefix.hasNext()) {
				DBObject vo = dbCursorPrefix.next();
				if (PropertyValidator.isValid(vo)) {
					linkTypesStr = (String) vo.get("issueLinkTypes");
					// save to item link collection
					ItemLinkType itemLinkType = itemLinkTypeRepository.findByAlmAccountId(almAccount.getId());
					if (!PropertyValidator.isValid(itemLinkType)) {
						JiraIssueLinkTypeArrayWrapper linkTypeColection = gson.fromJson(linkTypesStr,
								JiraIssueLinkTypeArrayWrapper.class);
						if (linkTypeColection != null) {
							List<JiraIssueLinkType> itemLinkTypes = linkTypeColection.getIssueLinkTypes();
							saveJiraLinkType(itemLinkTypes, almAccount.getId());
						}
					}

				}
			}
		}

		if ((!PropertyValidator.isValid(linkTypesStr)) || (eagerFetch)) { // fetch from Jira || eagerFetch
			try {
				linkTypesStr = importUtil.retrieveIssueLinkTypesList(almAccount.getUrl(), almAccount.getUsername(),
						almAccount.getPassword(), almAccount);
			} catch (BradevanJiraException ex) {
				LOGGER.error(StringUtils.getTraceString(ex));
				throw ex;
			}

			// The account meta is created when absent and its cached string is always overwritten
			// with what Jira returned, so the next non-eager call can skip Jira.
			JiraAlmAccountMeta accountMeta = jiraAlmAccountMetaRepository.findByAlmAccountId(almAccount.getId());
			if (!PropertyValidator.isValid(accountMeta)) {
				accountMeta = new JiraAlmAccountMeta(almAccount.getId());
			}
			accountMeta.setIssueLinkTypes(linkTypesStr);
			accountMeta = jiraAlmAccountMetaRepository.save(accountMeta);

			// save to item link collection
			ItemLinkType itemLinkType = itemLinkTypeRepository.findByAlmAccountId(almAccount.getId());

			// Item link rows are rebuilt here only when some already exist for the account. The
			// old rows are deleted first so the fresh set is not stacked on top of them. When none
			// exist, the cached branch seeds them on a later non-eager call.
			if (PropertyValidator.isValid(itemLinkType)) {
				itemLinkTypeRepository.deleteByAlmAccountId(almAccount.getId());

				JiraIssueLinkTypeArrayWrapper linkTypeColection = gson.fromJson(linkTypesStr,
						JiraIssueLinkTypeArrayWrapper.class);
				List<JiraIssueLinkType> itemLinkTypes = linkTypeColection.getIssueLinkTypes();
				saveJiraLinkType(itemLinkTypes, almAccount.getId());
			}

			
		}

		// The result is never null; it is empty when no link types string could be obtained.
		List<JiraIssueLinkType> resultLinkTypes = new ArrayList<JiraIssueLinkType>();
		if (PropertyValidator.isValid(linkTypesStr)) {
			JiraIssueLinkTypeArrayWrapper linkTypeColection = gson.fromJson(linkTypesStr,
					JiraIssueLinkTypeArrayWrapper.class);

			linkTypes = linkTypeColection.getIssueLinkTypes();

			for (JiraIssueLinkType lt : linkTypes) {
				JiraIssueLinkType linkType;
				// A symmetric link type (inward name equals outward name) yields one entry with an
				// empty direction. Any other type yields two entries, IN labelled with its inward
				// name and OUT labelled with its outward name. So a type with inward "A" and
				// outward "B" gives an IN entry labelled "A" and an OUT entry labelled "B".
				if (lt.getInward().equals(lt.getOutward())) {
					linkType = new JiraIssueLinkType(lt.getJiraId(), lt.getSelf(), lt.getInward(), lt.getInward(),
							lt.getOutward(), "");
					resultLinkTypes.add(linkType);
				} else {
					linkType = new JiraIssueLinkType(lt.getJiraId(), lt.getSelf(), lt.getInward(), lt.getInward(),
							lt.getOutward(), "IN");
					resultLinkTypes.add(linkType);
					linkType = new JiraIssueLinkType(lt.getJiraId(), lt.getSelf(), lt.getOutward(), lt.getInward(),
							lt.getOutward(), "OUT");
					resultLinkTypes.add(linkType);

				}

			}
			
			// the epic link entry is listed first
			JiraIssueLinkType childrenLinkType = new JiraIssueLinkType("+1","",almAccount.getJiraEpicLinkLabel(),almAccount.getJiraEpicLinkLabel(),almAccount.getJiraEpicLinkLabel(),"UP");
			// Index 0 is used after the loop so this entry comes before every expanded type. It
			// carries the id "+1" and direction "UP", and uses the account's epic link label for
			// all three names. It is added only when a link types string was obtained, so an empty
			// result stays empty.
			resultLinkTypes.add(0,childrenLinkType);
			
		}

		return resultLinkTypes;
	}

	@Override
	public MultiValueMap<String, String> retrieveProjectWorkflows(String param) {

		
		Gson gson = new Gson();

		String[] projectKeys = gson.fromJson(param, String[].class);

		
		return null;
	}

	@Override
	public int deleteJiraIssues(String sessionId) {

		int removedCount = 0;

		List<JiraIssue> jIssues = jiraIssueRepository.findBySessionBoardId(sessionId);
		if (PropertyValidator.isValid(jIssues)) {

			// Issues are deleted one at a time, so the count equals the number found. It is 0 when
			// none match.
			for (JiraIssue ji : jIssues) {
				jiraIssueRepository.delete(ji);
				removedCount++;
			}
		}

		LOGGER.debug("Just deleted [" + removedCount + "] jira Issues from sessionId=" + sessionId);
		return removedCount;

	}

	@Override
	public Map<String, Object> checkWhichFiltersWereUpdated(AlmConfigurations almConfigs) {

		Map<String, Object> result = new HashMap();
		List<JiraFilter> filters = almConfigs.getFeatureFilter();
		List<JiraFilter> enablers = almConfigs.getEnablerFilter();

		List<JiraFilter> updatedFilters = new ArrayList();
		List<JiraFilter> updatedEnablers = new ArrayList();

		List<JiraFilter> freshFilters = new ArrayList();
		Map<String, Object> filtersMap = retrieveJiraFilterList(almConfigs.getAlmAccount());
		freshFilters = (List<JiraFilter>) filtersMap.get("filters");

		// A stored filter counts as updated when the fresh list has the same id with different
		// JQL. The fresh version is the one reported. Filters missing from the fresh list are not
		// reported.
		if ((PropertyValidator.isValid(filters)) && (PropertyValidator.isValid(freshFilters))) {
			for (JiraFilter oldFilter : filters) {
				for (JiraFilter freshFilter : freshFilters) {
					if ((freshFilter.getId().equals(oldFilter.getId()))
							&& (!freshFilter.getJql().equals(oldFilter.getJql()))) {
						updatedFilters.add(freshFilter);
					}
				}
			}
		}

		// Enabler filters are compared against the same fresh filter list as feature filters.
		if ((PropertyValidator.isValid(enablers)) && (PropertyValidator.isValid(freshFilters))) {
			for (JiraFilter oldFilter : enablers) {
				for (JiraFilter freshFilter : freshFilters) {
					if ((freshFilter.getId().equals(oldFilter.getId()))
							&& (!freshFilter.getJql().equals(oldFilter.getJql()))) {
						updatedEnablers.add(freshFilter);
					}
				}
			}
		}
		// Both keys are always present, possibly holding empty lists.
		result.put("filter", updatedFilters);
		result.put("enabler", updatedEnablers);
		LOGGER.trace("checkWhichFiltersWereUpdated -->"+result);
		return result;
	}

	@Override
	public List<AlmError> retrieveAlmErrors(String sessionBoardId) {
		return almErrorRepository.findBySessionBoardId(sessionBoardId);
	}

	@Override
	public HashMap<String, Object> searchAlmErrors(String searchString, String sessionBoardId, Boolean errFlag,
			Boolean warningFlag) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// Null flags count as false. With neither flag set, both errors and info are searched.
		// Otherwise only the flagged kinds are searched, and the other key is left out of the
		// response.
		if (!Boolean.TRUE.equals(errFlag) && !Boolean.TRUE.equals(warningFlag)) {
			responseJson.put("almErrors",almErrorRepository.findBySessionBoardIdAndDescriptionIgnoreCaseContaining(sessionBoardId,searchString));  
			responseJson.put("almInfo",almInfoRepository.findBySessionBoardIdAndDescriptionIgnoreCaseContaining(sessionBoardId, searchString));
		}
		  if (Boolean.TRUE.equals(errFlag)) {
			  responseJson.put("almErrors",almErrorRepository.findBySessionBoardIdAndDescriptionIgnoreCaseContaining(sessionBoardId,searchString));
		  }
		  if (Boolean.TRUE.equals(warningFlag)) { 
			  responseJson.put("almInfo",almInfoRepository.findBySessionBoardIdAndDescriptionIgnoreCaseContaining(sessionBoardId, searchString)); 
		  }
		 
		// The inputs are echoed back; note the warning flag goes under the key "warFlag".
		responseJson.put("searchString", searchString);
		responseJson.put("errFlag", errFlag);
		responseJson.put("warFlag", warningFlag);

		return responseJson;
	}

	@Override
	public List<JiraUser> retrieveJiraUsers(AlmAccount almAccount) {
		
		List<JiraUser> result = null;
		
		try {
			result = importUtil.retrieveJiraUser(almAccount.getUrl(), almAccount.getUsername(),
					almAccount.getUsername(), almAccount.getPassword(),almAccount);
		}catch(BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		
		return result;
	}

	@Override
	public List<JiraConnectVO> getConnectAccounts() {
		
		String urlPrefix = UserContextUtil.getUserContext().getCurrentCompanyPrefix();
		
		Object baseUrl = null;
		Object hostDomainId ;
		Object isInstalled = null;
		Object id = null;
		
		List<JiraConnectVO> jiraConnectList = new ArrayList();
		
		Query query = new Query();
		query.addCriteria(Criteria.where("urlPrefix").is(urlPrefix));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHostDomain")
				.find(query.getQueryObject());
		while (dbCursorPrefix.hasNext()) {
			hostDomainId = null;
			DBObject dbObject = dbCursorPrefix.next();
			DBRef hostRef = (DBRef) dbObject.get("host");
			hostDomainId = dbObject.get("_id");
			
			query = new Query();
			query.addCriteria(Criteria.where("_id").is(hostRef.getId()));
			DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHost")
					.find(query.getQueryObject());
			while (dbCursorDomain.hasNext()) {		
				DBObject dbObjectHost = dbCursorDomain.next();
				baseUrl = dbObjectHost.get("baseUrl");
				isInstalled = dbObjectHost.get("addonInstalled");
			}
			
			// Only hosts whose addonInstalled value reads "true", ignoring case, are listed. When
			// a host lookup returns several documents, the last one's values are used.
			if (PropertyValidator.isValid(isInstalled) && "true".equalsIgnoreCase(String.valueOf(isInstalled))){
			
				JiraConnectVO jiraConnectVO = new JiraConnectVO();
				jiraConnectVO.setJiraHostUrl(String.valueOf(baseUrl));
				jiraConnectVO.setId(String.valueOf(hostDomainId));
				jiraConnectList.add(jiraConnectVO);
				
				// The user name is filled in only when the logged-in user has a domain user
				// record. The first matching record is used. The VO is already in the list, so
				// setting it here still reaches the result.
				query = new Query();
				query.addCriteria(Criteria.where("atlassianHostDomain.$id").is(new ObjectId(String.valueOf(hostDomainId))));
				query.addCriteria(Criteria.where("kendisUserId").is(UserContextUtil.getUserContext().getLoggedInUser().getUserName()));
				
				
				DBCursor dbCursorDomainUser = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHostDomainUser")
						.find(query.getQueryObject());
				if (dbCursorDomainUser.hasNext()) {
					DBObject dbObjectHost = dbCursorDomainUser.next();
					jiraConnectVO.setJiraUserName(String.valueOf(dbObjectHost.get("jiraUserId")));
				}
			}
				
			
		}
		
		return jiraConnectList;
	}

	@Override
	public JiraConnectVO getConnectAccount(String hostDomainIdStr) {
		
		Object baseUrl = null;
		Object hostDomainId;
		Object defaultUserKey = null;
		JiraConnectVO jiraConnectVO = null;
		Object isInstalled = null;
	
		Query query = new Query();
		// new ObjectId throws IllegalArgumentException when the id string is not a valid ObjectId.
		query.addCriteria(Criteria.where("_id").is(new ObjectId(hostDomainIdStr)));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHostDomain")
				.find(query.getQueryObject());
		// Returns null when no host domain has this id.
		if (dbCursorPrefix.hasNext()) {
			hostDomainId = null;
			DBObject dbObject = dbCursorPrefix.next();
			DBRef hostRef = (DBRef) dbObject.get("host");
			hostDomainId = dbObject.get("_id");
			defaultUserKey = dbObject.get("jiraUserId");
			query = new Query();
			query.addCriteria(Criteria.where("_id").is(hostRef.getId()));
			DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHost")
					.find(query.getQueryObject());
			while (dbCursorDomain.hasNext()) {		
				DBObject dbObjectHost = dbCursorDomain.next();
				baseUrl = dbObjectHost.get("baseUrl");
				isInstalled = dbObjectHost.get("addonInstalled"); 
			}
				
			jiraConnectVO = new JiraConnectVO();
			jiraConnectVO.setJiraHostUrl(String.valueOf(baseUrl));
			jiraConnectVO.setId(String.valueOf(hostDomainId));
			jiraConnectVO.setJiraKey(defaultUserKey.toString());
			// new Boolean(String) is true only for "true" ignoring case. A missing value yields
			// false.
			if (PropertyValidator.isValid(isInstalled)){
				jiraConnectVO.setAddonInstalled(new Boolean(String.valueOf(isInstalled)));
			}else {
				jiraConnectVO.setAddonInstalled(new Boolean(false));
			}
		}
		
		return jiraConnectVO;
	}

    @Override
public JiraConnectVO getConnectAccountByCompanyPrefix(String companyPrefix) {
		
		Object baseUrl = null;
		Object hostDomainId;
		Object defaultUserKey = null;
		JiraConnectVO jiraConnectVO = null;
		Object isInstalled = null;
	
		Query query = new Query();
		query.addCriteria(Criteria.where("urlPrefix").is(companyPrefix));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHostDomain")
				.find(query.getQueryObject());
		// Same lookup as getConnectAccount, but by company prefix. When several domains share the
		// prefix, only the first found is used.
		if (dbCursorPrefix.hasNext()) {
			hostDomainId = null;
			DBObject dbObject = dbCursorPrefix.next();
			DBRef hostRef = (DBRef) dbObject.get("host");
			hostDomainId = dbObject.get("_id");
			defaultUserKey = dbObject.get("jiraUserId");
			query = new Query();
			query.addCriteria(Criteria.where("_id").is(hostRef.getId()));
			DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHost")
					.find(query.getQueryObject());
			while (dbCursorDomain.hasNext()) {		
				DBObject dbObjectHost = dbCursorDomain.next();
				baseUrl = dbObjectHost.get("baseUrl");
				isInstalled = dbObjectHost.get("addonInstalled");
			}
				
			jiraConnectVO = new JiraConnectVO();
			jiraConnectVO.setJiraHostUrl(String.valueOf(baseUrl));
			jiraConnectVO.setId(String.valueOf(hostDomainId));
			jiraConnectVO.setJiraKey(defaultUserKey.toString());
			if (PropertyValidator.isValid(isInstalled)){
				jiraConnectVO.setAddonInstalled(new Boolean(String.valueOf(isInstalled)));
			}else {
				jiraConnectVO.setAddonInstalled(new Boolean(false));
			}
		}
		
		return jiraConnectVO;
	}

    @Override
public String getJiraSignupInfo(String accountId) {
		
		Query query = new Query();
		query.addCriteria(Criteria.where("jiraAccountId").is(accountId));
		
		DBCursor dbCursorDomainUser = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHostDomainUser")
				.find(query.getQueryObject());
		if (dbCursorDomainUser.hasNext()) {
			DBObject dbObjectHost = dbCursorDomainUser.next();
			// A record without jiraSignupInfo yields the string "null". Only a missing user record
			// returns null.
			return String.valueOf(dbObjectHost.get("jiraSignupInfo"));
		}
		
		return null;
	}

    @Override
public JiraConnectVO getConnectAccountUser(String hostDomainId) {
		
		Object jiraUserKey = null;
		// No user context means there is no user to match, so null is returned.
		if(UserContextUtil.getUserContext() == null) {
			return null;
		}
		
		Query query = new Query();
		query.addCriteria(Criteria.where("atlassianHostDomain.$id").is(new ObjectId(hostDomainId)).and("kendisUserId").is(UserContextUtil.getUserContext().getUsername()));
		
	
		DBCursor dbCursorDomainUser = customRepositoryImpl.getMongoTemplate().getCollection("atlassianHostDomainUser")
				.find(query.getQueryObject());
		// When several records match, the last one's jiraUserId wins. With none, the key becomes
		// the string "null", because String.valueOf is applied to a null Object.
		while (dbCursorDomainUser.hasNext()) {
			DBObject dbObjectHost = dbCursorDomainUser.next();
			jiraUserKey = dbObjectHost.get("jiraUserId");
		}
			
		JiraConnectVO jiraConnectVO = new JiraConnectVO();
		jiraConnectVO.setJiraKey(String.valueOf(jiraUserKey));
		
		return jiraConnectVO;
		
	}

    @Override
public void saveAtlassianHostDomainUser(String atlassianHostDomainId, String jiraUserId, String jiraAccountId,String kendisUserId) {
	
	BasicDBObject atlassianHostDomainUserObjQuery = new BasicDBObject();
	atlassianHostDomainUserObjQuery.put("jiraUserId", jiraUserId);
	atlassianHostDomainUserObjQuery.put("jiraAccountId", jiraAccountId);
	atlassianHostDomainUserObjQuery.put("kendisUserId",kendisUserId);
	// The domain is stored as a DBRef so queries on "atlassianHostDomain.$id" match it. No _id is
	// set, so each call stores a new document.
	DBRef ref = new DBRef("atlassianHostDomain", new ObjectId(atlassianHostDomainId)); 
	atlassianHostDomainUserObjQuery.put("atlassianHostDomain",ref);
	
	mongoTemplate.save(atlassianHostDomainUserObjQuery, "atlassianHostDomainUser");
	
	
	
}

    @Override
public void activeConnectAccount(JiraConnectVO jiraConnectVO) {
		
	
}

    @Override
public String findJiraUserForConnect(JiraConnectVO jiraConnectVO, AlmAccount almAcc) {
	LOGGER.trace("INSIDE findJiraUserForConnect  .");
	
	// The bypass flag is set on the caller's account before the lookup, whichever branch runs.
	almAcc.setByPassJiraUserMatch(true);
	// Without a user context the domain's default jiraUserId is used; otherwise the current user's
	// own mapping is used.
	if(UserContextUtil.getUserContext() == null) {
		return getConnectAccount(almAcc.getAtlassianHostDomainId()).getJiraKey();
	}else {
		return getConnectAccountUser(almAcc.getAtlassianHostDomainId()).getJiraKey();
	}
			
}

    @Override
public String searchFromJira(String url, AlmAccount almAccount) throws BradevanJiraException{
	
	return importUtil.searchFromJira(url, almAccount);
	
}

    @Override
public ArrayList<JiraIssue> retrieveAndSaveVersionData(AlmAccount almAccount, String versionId) {

	int startAt = 0;
	int pageSize = 100;
	int totalRecord = 0;
	
	String jql = "fixVersion = " + versionId;

	Gson gson = new Gson();
	List<JiraField> fields = new ArrayList<JiraField>();
	fields.add(new JiraField("id", "id", "id"));
	fields.add(new JiraField("summary", "summary", "summary"));
	
	ArrayList<JiraIssue> convertedItems = new ArrayList<JiraIssue>();
	
	LOGGER.error("Invalid request payload. Refer to the REST API (/rest/api/3/search/jql) documentation and try again. ");
	return convertedItems;
}

    @Override
@Deprecated
public Map<String, Object> refreshData(HashMap<String, Object> param) {
	
	Map<String, Object> finalResult = new HashMap<String, Object>();

	
	return finalResult;

}

	/**
	 * Maps fetched Jira issues onto existing items or new ones, deletes items Jira no longer
	 * returns, and persists relations unless the run is read-only. Returns new features, updated
	 * features, epics and the relations built.
	 */
	@Override
	public HashMap<String,Object> fetchJiraEpicItems(List<String> jiraIds, JiraFilter filter,
			AlmAccount almAccount,ResyncParamsVO resyncParams) {
		Gson gson = new Gson();
		HashMap<String, Object> responseMap = new HashMap<>();
		try {
			// The account is reloaded by id, so only the id of the passed instance is used from
			// here on.
			almAccount = almAccountRepository.findById(almAccount.getId());
			Set<String> jiraIdsForART = new HashSet<>();
			List<Item> parentItems = new ArrayList<>();
			List<Item> childItems = new ArrayList<>();
			List<Item> existingParent = new ArrayList<>();
			List<Item> existingChild;
			List<Item> allNewFeatures = new ArrayList<>();
			List<Item> existingSolutionFeaturesToUpdate = new ArrayList<>();
			List<Item> kendisOnlyEpics = new ArrayList<>();
			List<String> kendisOnlyEpicIds = new ArrayList<>();			
			List<EpicFeature> tempNewEpicFeatures = new ArrayList<>();
			List<Status> newStatuses = new ArrayList<>();
			Map<String, Item> existingChildByJiraId = new HashMap<>();
			Map<String, Item> existingParentByJiraId = new HashMap<>();
			Map<String, String> parentIdByJiraKey = new HashMap<>();
			Map<String, Item> existingParentByKendisKey = new HashMap<>();
			 Map<String, Item> missingParentById = new HashMap<>();
			Map<String, Item> missingChildById = new HashMap<>();
			Map<String, Set<String>> newFeatureSetByEpicKey = new HashMap<>();
			Map<String, EpicFeature> existingRelation = new HashMap<>();
			Map<String, EpicFeature> existingKendisRelation = new HashMap<>();
			List<EpicFeature> newEpicFeatures = new ArrayList<>();		
			Map<String, HashSet<String>> childSessionMap = new HashMap<>();
			List<Session> sessions = sessionRepository.findByIdIn(resyncParams.solutionBoard.getPiSessions());
			resyncParams.almConfigurations.setAlmAccount(almAccount);
			resyncParams.filter = filter;
			resyncParams.newProjects = new LinkedHashSet<>();
			resyncParams.sessions = sessions;
			resyncParams.links = new HashMap<>();
			// parentKeys and childKeys start empty. The queries below read them only after the two
			// calls that receive resyncParams.
			resyncParams.parentKeys = new HashSet<>();
			resyncParams.childKeys = new HashSet<>();
			for (BacklogMappingLinks mapping : filter.getFeatureLinkMappings())
				resyncParams.links.put(mapping.getProjectKey(), mapping.getLinkTypes());
			resyncParams.itemTypeParent = Item.Type.Epic.name();
			resyncParams.itemTypeChild = Item.Type.Feature.name();
			
			setupMetaForResync(resyncParams, almAccount);
			
			fetchParentChildJiraData(resyncParams,almAccount, filter.getFeatureLinkMappings(), null);

			ArrayList<SolutionAlmSettings> settings = resyncParams.solutionBoard.getSolutionAlmSettings();

			List<String> jiraLinkTypes = new ArrayList<>();
			List<ItemJiraDependency> linksToBeDeleted = new ArrayList<>();
			List<ItemJiraDependency> dependenciesToSave = new ArrayList<>();

			if (PropertyValidator.isValid(settings)) {
				for (SolutionAlmSettings setting : settings) {
					// Only the first setting with dependencies enabled for this account and with
					// link types supplies the link types.
					if (Boolean.TRUE.equals(setting.getDependencyEnabled())
							&& almAccount.getId().equals(setting.getAlmAccountId())
							&& PropertyValidator.isValid(setting.getLinkTypes())) {
						jiraLinkTypes = setting.getLinkTypes();
						break;
					}
				}
			}
			List<EpicFeature> existingEpicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardIdAndAlmFilterId(resyncParams.parentKeys,resyncParams.solutionBoard.getId(),resyncParams.filter.getId());		    
			// Fetching only Kendis only Epic items and EpicFeature relation
			kendisOnlyEpics =itemRepository.findBySolutionBoardAndKendisKeyNotNull(resyncParams.solutionBoard);
			for(Item kendisEpic : kendisOnlyEpics){
				kendisOnlyEpicIds.add(kendisEpic.getKendisKey());
				existingParentByKendisKey.put(kendisEpic.getKendisKey(), kendisEpic);
			}
			List<EpicFeature> existingKendisEpicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardId(kendisOnlyEpicIds,resyncParams.solutionBoard.getId());
			List<String> featureIdsFromExistingKendisRelations = new ArrayList<>();
			for(EpicFeature epicFeature : existingKendisEpicFeatures){				
				// The relation key is epicKey_featureId_sessionId, with an empty session part when
				// the session is null. The same format is built at the two other sites, and
				// lookups and removals only match if all three stay identical.
				String link = epicFeature.getEpicKey()+"_"+epicFeature.getFeatureId()+"_"+(epicFeature.getSessionId() == null ? "" : epicFeature.getSessionId());
				existingKendisRelation.put(link, epicFeature);
				featureIdsFromExistingKendisRelations.add(epicFeature.getFeatureId());
				
			}
			
			for (EpicFeature epicFeature : existingEpicFeatures) {
				String link = epicFeature.getEpicKey() + "_" + epicFeature.getFeatureId() + "_"
						+ (epicFeature.getSessionId() == null ? "" : epicFeature.getSessionId());
				existingRelation.put(link, epicFeature);
				// Features linked through existing relations are added to childKeys so they are
				// loaded below, even if the filter no longer returns them.
				resyncParams.childKeys.add(epicFeature.getFeatureKey());
			}

			List<Item> other = null;
			if (PropertyValidator.isValid(jiraIds)) {
				existingParent = itemRepository.findBySolutionBoardAndJiraIdInAndType(resyncParams.solutionBoard,
						jiraIds, Item.Type.Epic.toString());
			} else {
				existingParent = itemRepository.findBySolutionBoardAndJiraFilterAndType(resyncParams.solutionBoard,
						filter.getId(), Item.Type.Epic.toString());
				if(PropertyValidator.isValid(resyncParams.parentKeys)){
					other = itemRepository.findBySolutionBoardAndJiraKeyInAndType(resyncParams.solutionBoard,
							resyncParams.parentKeys, Item.Type.Epic.toString());
				}
			}
			for (Item parent : existingParent) {
				existingParentByJiraId.put(parent.getJiraId(), parent);
				parentIdByJiraKey.put(parent.getJiraKey(), parent.getJiraId());
				missingParentById.put(parent.getId(), parent);
			}

			if (PropertyValidator.isValid(other)) {
				for (Item parent : other) {
					// Epics found by key that were already loaded by filter are skipped, so no
					// epic is registered twice.
					if (!missingParentById.containsKey(parent.getId())) {
						existingParentByJiraId.put(parent.getJiraId(), parent);
						parentIdByJiraKey.put(parent.getJiraKey(), parent.getJiraId());
						missingParentById.put(parent.getId(), parent);
					}
				}
			}

			List<ObjectId> activeSessionBoardIds = new ArrayList<>();
			List<String> sessionIds = new ArrayList<>();
			for (Session session : sessions) {
				// Each active session board id must be a valid ObjectId hex string. Otherwise the
				// constructor throws and the sync ends in the error handler.
				activeSessionBoardIds.add(new ObjectId(session.getActiveSessionBoard()));
				sessionIds.add(session.getId());
			}
			
			// With byPassChildSave, no existing features are loaded, so every fetched feature is
			// treated as new.
			if (!resyncParams.byPassChildSave) {				
				existingChild = customRepositoryImpl.getMongoTemplate()
						.find(KendisUtils.getChildQuery(resyncParams.solutionBoard.getId(),
								activeSessionBoardIds, resyncParams.childKeys), Item.class);
				for (Item feature : existingChild) {
					existingChildByJiraId.put(feature.getJiraKey(), feature);
					// Every loaded feature gets an entry, possibly empty. An empty set later
					// produces a relation without a session.
					if (!childSessionMap.containsKey(feature.getJiraKey())) {
						childSessionMap.put(feature.getJiraKey(), new HashSet<>());
					}
					if (PropertyValidator.isValid(feature.getSessionBoards())) {
						childSessionMap.get(feature.getJiraKey())
								.add(feature.getSessionBoards().get(0).getSession().getId());
					} else {
						// Only features without session boards can be deleted as missing. Features
						// planned into a session are never removed here.
						missingChildById.put(feature.getId(), feature);
					}
				}
			}

			List<Status> statuses = statusRepository.findBySolutionIdOrSessionIdIn(resyncParams.solutionBoard.getId(),
					sessionIds);
			Map<String, Status> statusMap = getStatusMapFromStatuses(statuses);

			Map<String, Object> fields = new HashMap<>();
			// The integer division happens on the long before boxing. For example, a nanoTime of
			// 1,234,567,890,000 gives 12,345,678. Each fetched issue then adds 1000, so the first
			// item gets 12,346,678.
			Double sysSequence = new Double(System.nanoTime() / (100 * 1000));
			String wsjfScoreField = null;
			String wsjfScoreFieldForUnplannedFeatures = null;
			JiraField storyPointField = almAccount.getStoryPointField();
			JiraField dueDateField = almAccount.getDueDateField();
			
			// Falls back to a field named "Story Points" on this account when none is configured.
			if(!PropertyValidator.isValid(storyPointField)){
				storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points",almAccount.getId());
			}
			if(!PropertyValidator.isValid(dueDateField)){
				dueDateField = jiraFieldRepository.findByJiraIdIgnoreCaseAndAlmAccountId("duedate",almAccount.getId());
			}

			if (PropertyValidator.isValid(resyncParams.solutionBoard.getSolutionBoardWsjFAlmConfiguration())) {
				for (SolutionBoardWsjFAlmConfiguration score : resyncParams.solutionBoard
						.getSolutionBoardWsjFAlmConfiguration()) {
					// The loop does not stop at a match, so the last matching Jira configuration
					// decides both score fields.
					if(PropertyValidator.isValid(score.getType().equals("jira")) && score.getAlmId().equals(almAccount.getId())) {
						wsjfScoreField = score.getAlmField();
						wsjfScoreFieldForUnplannedFeatures = score.getAlmFieldForUnplannedFeatures();
						
					}
				}
			}

			fields.put("Sprint", resyncParams.sprintField);
			fields.put("Story Points", storyPointField);
			fields.put("duedate", dueDateField);
			fields.put("sequence", sysSequence);
			fields.put("score", wsjfScoreField);
			fields.put("scoreUnplannedFeatures", wsjfScoreFieldForUnplannedFeatures);

			// From here on existingParent holds only the epics created in this run. The
			// non-ResyncData response returns exactly this list.
			existingParent = new ArrayList<>();
			for (JiraIssue jiraIssue : resyncParams.jiraIssuesParent) {
				// One counter is shared by epics and features, so new items get increasing
				// sequences in fetch order. Existing items overwrite it with their stored
				// sequence.
				fields.put("sequence", (Double) fields.get("sequence") + 1000);

				Item item = jiraIssue.getItemFromJiraIssue(fields, resyncParams.extraFields, almAccount);
				item.setAlmId(almAccount.getId());
				

				if (PropertyValidator.isValid(wsjfScoreField)
						&& PropertyValidator.isValid(jiraIssue.getMapFields().get(wsjfScoreField))) {
					Double score = (Double) jiraIssue.getMapFields().get(wsjfScoreField);
					if (PropertyValidator.isValid(score)) {
						item.setAlmScoreField(score);
					}
				}

				Map<String, Object> jiraLinksByIdMap = new HashMap<>();

				if (existingParentByJiraId.containsKey(jiraIssue.getJiraId())) {
					item.setSolutionBoard(resyncParams.solutionBoard);
					Item existingItem = existingParentByJiraId.get(item.getJiraId());

					item.setId(existingItem.getId());
					item.setSequence(existingItem.getSequence());
					item.setBacklogSequence(existingItem.getBacklogSequence());
					item.setItemLinks(existingItem.getItemLinks());
					item.setLinkTypes(existingItem.getLinkTypes());
					item.setLinkType(existingItem.getLinkType());
					item.setIssueType(existingItem.getIssueType());
					item.setOriginItemId(existingItem.getOriginItemId());
					item.setDuplicateOfId(existingItem.getDuplicateOfId());
					item.setScore(existingItem.getScore());
					item.setScoreParams(existingItem.getScoreParams());
					item.setJiraFilter(resyncParams.filter.getId());
					item.setStatus(jiraIssue.getItemStatus(existingItem, statusMap, newStatuses));
					item.setSolutionSourceItemLinks(existingItem.getSolutionSourceItemLinks());
					item.setSolutionTargetItemLinks(existingItem.getSolutionTargetItemLinks());

					// Whatever is still in missingParentById after this loop was not returned by
					// Jira and is deleted later.
					missingParentById.remove(item.getId());
					
					if(PropertyValidator.isValid(existingItem.getJiraDependencies())){
						for(ItemJiraDependency dependency : existingItem.getJiraDependencies()){
							if(PropertyValidator.isValid(dependency)){
								jiraLinksByIdMap.put(dependency.getJiraDependencyId(), dependency);
							}
						}
					}

				} else {
					item.setSolutionBoard(resyncParams.solutionBoard);
					// The id is generated before saving so that feature relations and dependencies
					// can reference the new epic. The map entries let later children in this same
					// call find it as a parent.
					item.setId(ObjectId.get().toString());
					existingParentByJiraId.put(jiraIssue.getJiraId(), item);
					parentIdByJiraKey.put(jiraIssue.getKey(), jiraIssue.getJiraId());
					item.setStatus(jiraIssue.getItemStatus(item, statusMap, newStatuses));
					existingParent.add(item);
					jiraIdsForART.add(item.getJiraId());
				}
				item.setJiraDependencies(getFeatureDependencyIssues(jiraIssue, jiraLinkTypes, jiraIssue.getId(), null,
						jiraLinksByIdMap, linksToBeDeleted,null,null));
				// Dependencies get an id if they lack one, and are tied to this epic and solution
				// before being saved in one batch.
				for(ItemJiraDependency link : item.getJiraDependencies()){
					if(PropertyValidator.isValid(link)){
						if( link.getId() == null)
							link.setId(ObjectId.get().toString());
						link.setSourceItemId(item.getId());
						link.setSolutionId(resyncParams.solutionBoard.getId());
						dependenciesToSave.add(link);
					}
				}
				if(!PropertyValidator.isValid(item.getLinkTypes())) {
					item.setLinkTypes(resyncParams.links.get(item.getJiraProjectKey()));
				}
				// Drops any entry stored under a null key before the item is saved.
				if(item.getJiraFieldByKey() != null)
					item.getJiraFieldByKey().remove(null);
				
				parentItems.add(item);
			}

			for (JiraIssue jiraIssue : resyncParams.jiraIssuesChild) {
				boolean doneSkip = true;
				fields.put("sequence", (Double) fields.get("sequence") + 1000);

				Item item = jiraIssue.getItemFromJiraIssue(fields, resyncParams.extraFields, almAccount);
				item.setAlmId(almAccount.getId());
				
				if (existingChildByJiraId.containsKey(item.getJiraKey())) {
						item.setSolutionBoard(resyncParams.solutionBoard);
						Item existingItem = existingChildByJiraId.get(item.getJiraKey());

						item.setId(existingItem.getId());
						item.setSequence(existingItem.getSequence());
						item.setBacklogSequence(existingItem.getBacklogSequence());
						item.setItemLinks(existingItem.getItemLinks());
						item.setLinkTypes(existingItem.getLinkTypes());
						item.setLinkType(existingItem.getLinkType());
						item.setIssueType(existingItem.getIssueType());
						item.setOriginItemId(existingItem.getOriginItemId());
						item.setDuplicateOfId(existingItem.getDuplicateOfId());
						item.setScore(existingItem.getScore());
						item.setScoreParams(existingItem.getScoreParams());
						item.setStatus(jiraIssue.getItemStatus(existingItem, statusMap, newStatuses));
						// Features already planned into a session are not saved again (doneSkip).
						// They are still reported as updated. Only unplanned features get their
						// filter reassigned.
						if(PropertyValidator.isValid(existingItem.getSessionBoards())) {
							doneSkip = false;
						}
						else {
							item.setJiraFilter(resyncParams.filter.getId());
						}
						item.setSolutionSourceItemLinks(existingItem.getSolutionSourceItemLinks());
						item.setSolutionTargetItemLinks(existingItem.getSolutionTargetItemLinks());
						
						existingSolutionFeaturesToUpdate.add(item);
						missingChildById.remove(item.getId());
					
				} else {
					item.setId(ObjectId.get().toString());
					item.setSolutionBoard(resyncParams.solutionBoard);
					existingChildByJiraId.put(item.getJiraKey(), item);
					item.setStatus(jiraIssue.getItemStatus(item, statusMap, newStatuses));
					allNewFeatures.add(item);
					jiraIdsForART.add(item.getJiraId());
				}
				
				if (!PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(wsjfScoreFieldForUnplannedFeatures)
						&& PropertyValidator.isValid(jiraIssue.getMapFields().get(wsjfScoreFieldForUnplannedFeatures))) {
					Double score = (Double) jiraIssue.getMapFields().get(wsjfScoreFieldForUnplannedFeatures);
					if (PropertyValidator.isValid(score)) {
						item.setAlmScoreField(score);
					}
				}

				String key = null;
				// The parent reference is tried first as a Jira id. If that fails, it is tried as
				// a Jira key through parentIdByJiraKey.
				Item parent = existingParentByJiraId.get(jiraIssue.getJiraParentId());
				if (parent == null) {
					String jid = parentIdByJiraKey.get(jiraIssue.getJiraParentId());
					if (jid != null) {
						parent = existingParentByJiraId.get(jid);
					}
				}

				// Without a resolved parent, the raw parent reference becomes the map key instead
				// of the "<jiraId>_<jiraKey>" form.
				if (parent == null) {
					key = jiraIssue.getJiraParentId();
				} else {
					key = parent.getJiraId() + "_" + parent.getJiraKey();
				}

				if (!newFeatureSetByEpicKey.containsKey(key)) {
					newFeatureSetByEpicKey.put(key, new HashSet<>());
				}
				if (childSessionMap.containsKey(item.getJiraKey())) {
					Set<String> ss = childSessionMap.get(item.getJiraKey());
					if (PropertyValidator.isValid(ss)) {
						for (String s : ss) {
							newFeatureSetByEpicKey.get(key).add(item.getJiraKey() + "_" + s);
						}
					} else {
						newFeatureSetByEpicKey.get(key).add(item.getJiraKey() + "_");
					}
				} else {
					newFeatureSetByEpicKey.get(key).add(item.getJiraKey() + "_");
				}
				if(item.getJiraFieldByKey() != null)
					item.getJiraFieldByKey().remove(null);
				
				if (doneSkip) {
					childItems.add(item);
				}

			}

			// Statuses created while mapping issues are saved once, before the items that use
			// them.
			if(PropertyValidator.isValid(newStatuses))
				newStatuses = statusRepository.save(newStatuses);

			if (!resyncParams.isReadOnly) {
				if (PropertyValidator.isValid(parentItems)) {
					// Items are saved in batches of 100. parentItems is replaced by the saved
					// instances, which the ResyncData response returns.
					List<List<Item>> subSetsParentItems = Lists.partition(new ArrayList<>(parentItems), 100);
					List<Item> tempParentItems = new ArrayList<>();
					for (List<Item> subSetParentItems : subSetsParentItems) {
						tempParentItems.addAll(itemRepository.save(subSetParentItems));
					}
					parentItems = tempParentItems;
				}

				if (PropertyValidator.isValid(childItems)) {
					List<List<Item>> subSetsChildItems = Lists.partition(new ArrayList<>(childItems), 100);
					List<Item> tempChildItems = new ArrayList<>();
					for (List<Item> subSetChildItems : subSetsChildItems) {
						tempChildItems.addAll(itemRepository.save(subSetChildItems));
					}
				}

				List<String> delIds = new ArrayList<>();
				Set<String> keys = missingParentById.keySet();
				for (String key : keys) {
					
					
					delIds.add(missingParentById.get(key).getId());
					
					jiraIdsForART.add(missingParentById.get(key).getJiraId());
				}
				keys = missingChildById.keySet();
				for (String key : keys) {
					delIds.add(missingChildById.get(key).getId());
					jiraIdsForART.add(missingChildById.get(key).getJiraId());
				}
				
				// Deletes epics and unplanned features that Jira no longer returned. Their Jira
				// ids are passed on to the board sync.
				itemRepository.deleteByIdIn(delIds);
				
				for (String epic : newFeatureSetByEpicKey.keySet()) {
					if (epic == null) {
						continue;
					}
					// Keys of newFeatureSetByEpicKey take the form "<jiraId>_<jiraKey>" when the
					// parent epic was resolved. Index 0 is the Jira id that existingParentByJiraId
					// is keyed by, and index 1 is the epic key stored on the relation.
					String[] id_Key = epic.split("_");
					if (id_Key.length < 2 || !existingParentByJiraId.containsKey(id_Key[0])) {
						continue;
					}
					String epicKey = id_Key[1];
					Set<String> newFeatureKeys = newFeatureSetByEpicKey.containsKey(epic)
							? newFeatureSetByEpicKey.get(epic)
							: new HashSet<>();
					if (PropertyValidator.isValid(newFeatureKeys)) {

						for (String key : newFeatureKeys) {
							EpicFeature epicFeature = new EpicFeature();
							epicFeature.setEpicKey(epicKey);
							epicFeature.setEpicId(existingParentByJiraId.get(id_Key[0]).getId());
							// Entries are "<featureKey>_<sessionId>" or "<featureKey>_".
							// String.split drops trailing empty strings, so "F-1_" yields ["F-1"]
							// and "F-1_s1" yields ["F-1", "s1"]. The length check below depends on
							// this.
							String[] featureKey = key.split("_");
							epicFeature.setFeatureKey(featureKey[0]);
							Item child = existingChildByJiraId.get(featureKey[0]);
							epicFeature.setFeatureId(child.getId());
							epicFeature.setSolutionBoardId(resyncParams.solutionBoard.getId());
							epicFeature.setAlmFilterId(resyncParams.filter.getId());
							if (featureKey.length > 1) {
								epicFeature.setSessionId(featureKey[1]);
							}
							newEpicFeatures.add(epicFeature);
							String link = epicFeature.getEpicKey() + "_" + epicFeature.getFeatureId() + "_"
									+ (epicFeature.getSessionId() == null ? ""
											: epicFeature.getSessionId());
							// Reusing the stored id makes the save update the relation instead of
							// inserting a duplicate. Removing it leaves only stale relations in
							// existingRelation, and those are deleted further down.
							if (existingRelation.containsKey(link)){
								epicFeature.setId(existingRelation.get(link).getId());
								
								existingRelation.remove(link);
							}
						}
					}					
				}
				if(PropertyValidator.isValid(newEpicFeatures)) {
					List<List<EpicFeature>> subSetsNewEpicFeatures = Lists.partition(new ArrayList<>(newEpicFeatures), 100);
					for(List<EpicFeature> subSetEpics : subSetsNewEpicFeatures) {
						tempNewEpicFeatures.addAll(epicFeaturesRepository.save(subSetEpics));
						LOGGER.debug(" epic feature relationship ....  ");
					}
				}
				
				/*
				 * Relations of Kendis only epics whose feature is now in a new
				 * EpicFeature relation are deleted together with the stale relations.*/
				 
				List<String> newEfFeatureIds = new ArrayList<>();
				for (EpicFeature epicFeature : newEpicFeatures){
					newEfFeatureIds.add(epicFeature.getFeatureId());
				}
				HashMap<String,EpicFeature> kendisEpicFeaturesToRemove = new HashMap<>();
				 // Relations of Kendis-only epics whose feature now has a relation from this sync
				 // are deleted together with the stale relations.
				 for(Map.Entry<String, EpicFeature> ef :  existingKendisRelation.entrySet()){
					String[] key = ef.getKey().split("_");
					if(featureIdsFromExistingKendisRelations.contains(key[1]) && newEfFeatureIds.contains(key[1])){
						kendisEpicFeaturesToRemove.put(ef.getKey(), ef.getValue());
					}
				 }
				 // Merging these into existingRelation lets a single delete call remove both
				 // groups.
				 existingRelation.putAll(kendisEpicFeaturesToRemove);
				
				
				epicFeaturesRepository.delete(existingRelation.values());
				
				// Resolve the target item of each dependency from the synced epics and features
				if (PropertyValidator.isValid(dependenciesToSave)) {
					for(ItemJiraDependency link : dependenciesToSave){
						if(PropertyValidator.isValid(link.getTargetJiraIssue())){
							String key =  link.getTargetJiraIssue().getKey();
							String id =  link.getTargetJiraIssue().getId();
							// Epic targets are matched by Jira id and feature targets by Jira key,
							// following how the two maps are keyed. A target that matches neither
							// keeps no target item id.
							if(existingParentByJiraId.containsKey(id)){
								link.setTargetItemId(existingParentByJiraId.get(id).getId());
							} else if(existingChildByJiraId.containsKey(key)){
								link.setTargetItemId(existingChildByJiraId.get(key).getId());
							}						
					}					
				}
				itemJiraDependencyRepository.save(dependenciesToSave);
			}

				if (PropertyValidator.isValid(linksToBeDeleted)) {
					itemJiraDependencyRepository.delete(linksToBeDeleted);
				}

				// Only Jira ids of created or deleted items are passed to the board sync. Updated
				// items are not included.
				releaseTrainService.syncWithBoards(almAccount.getTenant(),almAccount, jiraIdsForART);
			}

			responseMap.put("newFeatures", allNewFeatures);
			// Only the ResyncData event returns all epics and updated features. Other events get
			// only the epics created in this call.
			if ("ResyncData".equals(resyncParams.event)) {
				responseMap.put("updatedFeatures", existingSolutionFeaturesToUpdate);
				responseMap.put("epics", parentItems);
			} else {
				responseMap.put("updatedFeatures", new ArrayList<>());
				responseMap.put("epics", existingParent);
			}
			responseMap.put("epicFeatureMap", newEpicFeatures);
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(" :: JsonProcessingException ..  "+err);
			HashMap<String, Object> exp = new HashMap<>();			
			if(resyncParams.filter!=null)
				exp.put("filterId", resyncParams.filter.getId());
			if(almAccount!=null)
				exp.put("almAccountId", almAccount.getId());
			exp.put("kendisError", err);
			if(e instanceof BradevanJiraException) {
				exp.put("almError", ((BradevanJiraException) e).getAlmError());
			}
			KendisUtils.onResyncError(resyncParams.syncId, null, gson.toJson(exp), resyncParams.getBoardId(),pushResponseRepository);
		}

		return responseMap;
	}

	/**
	 * This Will get metadata for item fields (story point, sprint and date fields)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, Object> getMetaForItemFields(ResyncParamsVO resyncParams, AlmAccount almAccount) {
		Map<String, Object> fields = new HashMap<>();
		JiraField storyPointField = almAccount.getStoryPointField();
		JiraField dueDateField = almAccount.getDueDateField();
		JiraField startDateField = almAccount.getStartDateField();
		JiraField endDateField = almAccount.getEndDateField();
		// get the story point fields.
		if (!PropertyValidator.isValid(storyPointField)) {
			storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points", almAccount.getId());
		}
		if (!PropertyValidator.isValid(dueDateField)) {
			dueDateField = jiraFieldRepository.findByJiraIdIgnoreCaseAndAlmAccountId("duedate", almAccount.getId());
		}
		if (!PropertyValidator.isValid(startDateField)) {
			startDateField = jiraFieldRepository.findByJiraIdIgnoreCaseAndAlmAccountId("startDate", almAccount.getId());
		}
		if (!PropertyValidator.isValid(endDateField)) {
			endDateField = jiraFieldRepository.findByJiraIdIgnoreCaseAndAlmAccountId("endDate", almAccount.getId());
		}


		fields.put("jiraFilterId", resyncParams.filter.getId());
		fields.put("sessionBoardId", resyncParams.sessionBoardId);
		fields.put("Sprint", resyncParams.sprintField);
		fields.put("Story Points", storyPointField);
		fields.put("duedate", dueDateField);
		fields.put("startDate", startDateField);
		fields.put("endDate", endDateField);
		if (PropertyValidator.isValid(almAccount.getNextGenStoryPointField())) {
			// Maps each Jira project key to its project style. A key that appears more than once
			// keeps the last style read.
			List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository.findProjectStyleByAlmAccountId(almAccount.getId());
			Map<String, String> jiraProjectStylesByKey = new HashMap<>();
			if(PropertyValidator.isValid(jiraProjectIssueTypes)) {
				jiraProjectIssueTypes.forEach(issueType -> {
					jiraProjectStylesByKey.put(issueType.getJiraProjectKey(), issueType.getStyle());
				});
			} 

			fields.put("jiraProjectStylesByKey", jiraProjectStylesByKey);
			fields.put("NG Story Points", almAccount.getNextGenStoryPointField());	
		}

		return fields;
	}

	/**
	 * This method will setup all meta info for further resync process.
	 */
	@Override
	public void setupMetaForResync(ResyncParamsVO resyncParams, AlmAccount almAccount) {
		// check if user filter mapping already present, then resolve the fetch by
		// filter creator's alm user.
		if (PropertyValidator.isValid(resyncParams.userMapping)) {
			// now we will resolve this with provided key.
			resyncParams.keyText=resyncParams.userMapping.get(resyncParams.filter.getId()); //first check if filter id is present as a key
			// The user mapping is searched in a fixed order: first the filter id itself, then "0_"
			// plus the id of the user who fetched the filter, and only when that user or id is
			// null the catch-all key "0_0". A hit at an earlier step hides any later key.
			if (resyncParams.keyText == null){
				if(resyncParams.filter.getFilterFetchedBy() != null && resyncParams.filter.getFilterFetchedBy().getId() != null) {
					resyncParams.keyText=resyncParams.userMapping.get("0_"+resyncParams.filter.getFilterFetchedBy().getId());//next check for filter fetched by only id 
				}
				else {
					resyncParams.keyText=resyncParams.userMapping.get("0_0");//else check is there any value for every filter with null user id
				}
			}

			// A mapped value of "0" keeps the account passed in. Any other value swaps in that
			// user's tagged ALM account, if one exists.
			if(resyncParams.keyText != null && !"0".equals(resyncParams.keyText)) {
				User user = userRepository.findOne(resyncParams.keyText);
				AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(user, almAccount);
				if (PropertyValidator.isValid(taggedAlmAccount)) {
					almAccount = taggedAlmAccount;
					// Only the user-mapping branch marks the account as selected on resync. The
					// fetched-by fallback below swaps the account without this flag.
					almAccount.setIsSelectedOnResync(true);
				}
			}
		} else if (PropertyValidator.isValid(resyncParams.filter.getFilterFetchedBy())) {
			AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(resyncParams.filter.getFilterFetchedBy(), almAccount);
			if (PropertyValidator.isValid(taggedAlmAccount)) {
				almAccount = taggedAlmAccount;
			}
		}

		// This must run after the account is resolved, so the configurations carry the account
		// used for the fetch.
		resyncParams.almConfigurations.setAlmAccount(almAccount);

		// Filters whose id contains "AddExisting", or that have no id, keep their stored issues
		// here. For them, deletion happens only for issues whose own id or parent id is a key of
		// jiraIssueFilterMap.
		if (PropertyValidator.isValid(resyncParams.filter.getId())
				&& !resyncParams.filter.getId().contains("AddExisting") ) {
			jiraIssueRepository.deleteBySessionBoardIdAndJiraFilterId(resyncParams.getBoardId(), resyncParams.filter.getId());
			// if its custom filter not required to fetch from jira.
			if (!Boolean.TRUE.equals(resyncParams.filter.getCustom()) && resyncParams.validateFilter ) {
				JiraFilter jiraFilterLatest = importUtil.retrieveFilterByJiraId(resyncParams.filter.getId(), almAccount.getUsername(), almAccount.getPassword(), almAccount);

				//If jql present then only update the existing one
				if (PropertyValidator.isValid(jiraFilterLatest) && PropertyValidator.isValid(jiraFilterLatest.getJql())) {
					resyncParams.filter.setJql(jiraFilterLatest.getJql());
				}
			}
		} else if (PropertyValidator.isValid(resyncParams.jiraIssueFilterMap) && !resyncParams.jiraIssueFilterMap.isEmpty()) {
			jiraIssueRepository.deleteBySessionBoardIdAndJiraIdInOrJiraParentIdIn(resyncParams.getBoardId(), resyncParams.jiraIssueFilterMap.keySet(),resyncParams.jiraIssueFilterMap.keySet());
		}

		// The field list is rebuilt on every call. The account's story point field is added
		// without the validity check the other fields get.
		resyncParams.fields = new ArrayList<>();
		resyncParams.fields.add(almAccount.getStoryPointField());
		if (PropertyValidator.isValid(almAccount.getNextGenStoryPointField())) {
			resyncParams.fields.add(almAccount.getNextGenStoryPointField());
		}
		if(PropertyValidator.isValid(almAccount.getStartDateField())) resyncParams.fields.add(almAccount.getStartDateField());
		if(PropertyValidator.isValid(almAccount.getEndDateField())) resyncParams.fields.add(almAccount.getEndDateField());
		if(PropertyValidator.isValid(almAccount.getDueDateField())) resyncParams.fields.add(almAccount.getDueDateField());
		JiraField field1,field2,field3,field4,field5;
		// The sprint, epic and team fields are found by their schema custom type for this account.
		// A type that is not present is skipped by the checks below.
		resyncParams.sprintField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-sprint", almAccount.getId());
		resyncParams.epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-link", almAccount.getId());
		field1 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-label", almAccount.getId());
		field2 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-color", almAccount.getId());
		field3 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:jsw-issue-color", almAccount.getId());
		field4 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.atlassian.teams:rm-teams-custom-field-team", almAccount.getId());
		field5 = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.atlassian.jpo:jpo-custom-field-parent", almAccount.getId());
		if (PropertyValidator.isValid(resyncParams. epicLinkField)) {
			resyncParams.fields.add(resyncParams.epicLinkField);
		}
		if (PropertyValidator.isValid(resyncParams.sprintField)) {
			resyncParams.fields.add(resyncParams.sprintField);

		}
		if (PropertyValidator.isValid(field1)) {
			resyncParams.fields.add(field1);
		}
		if (PropertyValidator.isValid(field2)) {
			resyncParams.fields.add(field2);
		}
		if (PropertyValidator.isValid(field3)) {
			resyncParams.fields.add(field3);
		}
		if (PropertyValidator.isValid(field4)) {
			resyncParams.fields.add(field4);
		}
		if (PropertyValidator.isValid(field5)) {
			resyncParams.fields.add(field5);
		}


		// collect the additional jira fields required by each session.
		resyncParams.extraFields = new HashSet<>();
		// A null session list differs from an empty one. Empty uses a default Session for extra
		// fields. Null adds the fixed fields straight to the field list and leaves extraFields
		// empty.
		if (resyncParams.sessions != null) {

			if (resyncParams.sessions.size() > 0) {
				for (Session session : resyncParams.sessions) {
					// set all required jira field for each session.
					resyncParams.extraFields.addAll(session.combineAdditionalFields(resyncParams.fields, null, true, null));
					if (PropertyValidator.isValid(resyncParams.sprintField)) {
						// The sprint field is requested as a JSONArray once for each session.
						// Duplicates collapse only as far as the set's equality allows.
						resyncParams.extraFields.add(new ItemJiraFieldMap(resyncParams.sprintField.getJiraId(), null, "JSONArray"));
					}
				}
			} else {
				// no session available, use the default session fields.
				resyncParams.extraFields.addAll(new Session().combineAdditionalFields(resyncParams.fields, null, true, null));
				if (PropertyValidator.isValid(resyncParams.sprintField)) {
					resyncParams.extraFields.add(new ItemJiraFieldMap(resyncParams.sprintField.getJiraId(), null, "JSONArray"));
				}
			}
		} else {
			// no sessions given, fetch the fixed fields
			resyncParams.fields.add(new JiraField(FIXED.reporter.name(), FIXED.reporter.name(), FIXED.reporter.name()));
			resyncParams.fields.add(new JiraField(FIXED.assignee.name(), FIXED.assignee.name(), FIXED.assignee.name()));
			resyncParams.fields.add(new JiraField(FIXED.issuetype.name(), FIXED.issuetype.name(), FIXED.issuetype.name()));
			resyncParams.fields.add(new JiraField(FIXED.parent.name(), FIXED.parent.name(), FIXED.parent.name()));
			resyncParams.fields.add(new JiraField(FIXED.summary.name(), FIXED.summary.name(), FIXED.summary.name()));;
			resyncParams.fields.add(new JiraField(FIXED.project.name(), FIXED.project.name(), FIXED.project.name()));
			resyncParams.fields.add(new JiraField(FIXED.status.name(), FIXED.status.name(), FIXED.status.name()));
			resyncParams.fields.add(new JiraField(FIXED.issuelinks.name(), FIXED.issuelinks.name(), FIXED.issuelinks.name()));
			resyncParams.fields.add(new JiraField(FIXED.fixVersions.name(), FIXED.fixVersions.name(), FIXED.fixVersions.name()));

		}

		

		// Stays null when there are no team mappings, so the addAll below is skipped. Each mapping
		// key becomes a field whose id, name and key are all that key.
		Set<JiraField> extraFields=null;
		if(PropertyValidator.isValid(resyncParams.almConfigurations.getTeamMappings())) {
			extraFields=new HashSet<>();
			JiraField jiraField;
			for(BacklogMapping bm:resyncParams.almConfigurations.getTeamMappings()) {
				if(PropertyValidator.isValid(bm.getJiraFieldMap())) {
					for(ItemJiraFieldMap ijf:bm.getJiraFieldMap()) {
						jiraField= new JiraField(ijf.getKey(), ijf.getKey(), ijf.getKey());
						extraFields.add(jiraField);
					}
				}
			}
		}
		if(PropertyValidator.isValid(extraFields)) resyncParams.fields.addAll(extraFields);
		
		
		if (PropertyValidator.isValid(resyncParams.solutionBoard) && PropertyValidator.isValid(resyncParams.solutionBoard.getSolutionBoardWsjFAlmConfiguration())) {
			for(SolutionBoardWsjFAlmConfiguration score:resyncParams.solutionBoard.getSolutionBoardWsjFAlmConfiguration()) {
				// Each WSJF configuration requests both its ALM field and its field for unplanned
				// features.
				resyncParams.fields.add(new JiraField(score.getAlmField(), score.getAlmField(), score.getAlmField()));
				resyncParams.fields.add(new JiraField(score.getAlmFieldForUnplannedFeatures(), score.getAlmFieldForUnplannedFeatures(), score.getAlmFieldForUnplannedFeatures()));
			}	
		}
		// updated and created are requested on every path, whatever sessions or mappings exist.
		resyncParams.fields.add(new JiraField(FIXED.updated.name(), FIXED.updated.name(), FIXED.updated.name()));
		resyncParams.fields.add(new JiraField(FIXED.created.name(), FIXED.created.name(), FIXED.created.name()));



		// During a live item sync the existing parent and child issue collections are kept.
		// Otherwise they start empty.
		if (!resyncParams.liveItemSync) {
			resyncParams.jiraIssuesParent = new ArrayList<>();
			resyncParams.jiraIssuesChild = new HashSet<>();
		}

	}

	/**
	 * Deprecated, does nothing.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	private void adjustSubItemTCs(Item subItem, Item parentItem, AlmConfigurations almConfigurations, List<ItemSyncMapper> syncMappers, JiraIssue jiraIssue, Map<String, Object> configFields) {
	}

	@Override
	public void createScoreCard(Session session, Session savedSession) {

		// create scorecard based on Type, right now only WSJF.
		if (Boolean.TRUE.equals(session.getWsjfEnabled())) {
			// An existing score card for the saved session is reused as is. A new one is built
			// only when none is stored.
			ScoreCard savedScoreCard = scoreCardRepository.findBySessionId(savedSession.getId());
			if (!PropertyValidator.isValid(savedScoreCard)) {

				HashMap<String, ScoreParam> params = new HashMap<>();
				ScoreParam param1 = new ScoreParam();
				param1.setKey("param1");
				param1.setName("User-Business Value"); 
				param1.setAbbreviation("UBV");
				// allowedList holds "" followed by 1..20, so 21 entries. The same list instance is
				// shared by params 1 to 3.
				ArrayList<Object> allowedList = new ArrayList<>();
				ArrayList<Object> allowedListForJobSize = new ArrayList<>();
				allowedList.add("");
				for(int i = 1; i <= 20; i++){
					allowedList.add(i);
				}
				param1.setAllowedValues(allowedList);
				param1.setMax(20);
				param1.setMin(1);
				param1.setDefaultValue(0);
				param1.setDisplayType("DropDown");
				param1.setDataType("Integer");
				
				ScoreParam param2 = new ScoreParam();
				param2.setKey("param2");
				param2.setName("Time Criticality");
				param2.setAbbreviation("TC");
				param2.setMax(20);
				param2.setMin(1); 
				param2.setAllowedValues(allowedList);
				param2.setDefaultValue(0);
				param2.setDataType("Integer");
				param2.setDisplayType("DropDown");

				ScoreParam param3 = new ScoreParam();
				param3.setKey("param3");
				param3.setName("Risk Reduction(RR)/Opportunity Enablement(OE)");
				param3.setAbbreviation("RR/OE"); 
				param3.setMax(20);
				param3.setMin(1);
				param3.setAllowedValues(allowedList);
				param3.setDefaultValue(0);
				param3.setDisplayType("DropDown");
				param3.setDataType("Integer");

				ScoreParam param4 = new ScoreParam();
				
				// Job size allows "" followed by 1..99, so 100 entries.
				allowedListForJobSize.add("");
				if("param4" != null){
					for(int i = 1; i <= 99; i++){
						allowedListForJobSize.add(i);
					}
				}
				param4.setKey("param4");
				param4.setName("Job Size");
				param4.setAbbreviation("Job Size");
				param4.setMax(99);
				param4.setMin(1);
				param4.setAllowedValues(allowedListForJobSize);
				param4.setDefaultValue(0);
				param4.setDisplayType("TextField");
				param4.setDataType("Integer");

				params.put("param1", param1);
				params.put("param2", param2);
				params.put("param3", param3);
				params.put("param4", param4);
				savedScoreCard = new ScoreCard();
				// For example, a session titled "PI 5" gives the title "WSJF_PI 5".
				savedScoreCard.setTitle(ScoreCard.Type.WSJF.toString() + "_" + savedSession.getTitle());
				savedScoreCard.setType(ScoreCard.Type.WSJF.toString());
				savedScoreCard.setSessionId(savedSession.getId());
				savedScoreCard.setCustom(false);
				savedScoreCard.setParams(params);
				savedScoreCard.setMaxCriteriaCardLimit(20);
				savedScoreCard.setFormula("abc");//Dummy
				scoreCardRepository.save(savedScoreCard);
			}
			savedSession.setScoreCard(savedScoreCard);

		} else {
			// Turning WSJF off only detaches the score card from the saved session, and only when
			// the incoming session had one. The stored score card is left in place.
			if (PropertyValidator.isValid(session.getScoreCard()))
				savedSession.setScoreCard(null);
		}
	}

	@Override
	public void saveMappings(Session session, List<FieldMapping> fieldMappings) {
		// Does nothing when the session or mappings are null, when WSJF is off, or when no score
		// card is stored for the session.
		if (session == null || fieldMappings == null)
			return;
		if (Boolean.TRUE.equals(session.getWsjfEnabled())) {
			ScoreCard savedScoreCard = scoreCardRepository.findBySessionId(session.getId());
			if (PropertyValidator.isValid(savedScoreCard)) {
				savedScoreCard.setMappings(fieldMappings);
				scoreCardRepository.save(savedScoreCard);
			}
		}
	}

	@Override
	public List<TeamSprintDependencyLimit> getTeamSprintDependencies(SessionBoard sessionBoard) {
		// if no limits are stored yet, create one per team and sprint without a limit value
		List<TeamSprintDependencyLimit> dependencyLimit=null;
		// Rows are created only when none are stored for the session: one per team and container,
		// with no limit set. For example, 3 teams and 4 containers give 12 rows.
		dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(sessionBoard.getSession().getId());
		if(!PropertyValidator.isValid(dependencyLimit)){
			for(Team team: sessionBoard.getTeams()){
				for(Container container: sessionBoard.getContainers()){
					TeamSprintDependencyLimit teamSprintLimit= new TeamSprintDependencyLimit();
					teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
					teamSprintLimit.setSprintId(container.getId());
					teamSprintLimit.setTeamId(team.getId());
					dependencyLimit.add(teamSprintLimit);
				}
			}
			TeamSprintDependencyLimitRepository.save(dependencyLimit);
		}
		return dependencyLimit;
	}

	@Override
	public List<TeamSprintDependencyLimit> getTeamSprintDependencies(String sessionId) {
		List<TeamSprintDependencyLimit> dependencyLimit=null;
		dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(sessionId);
		return dependencyLimit;
	}

	@Override
	public void updateTeamSprintDependencyOnAddTeam(SessionBoard sessionBoard, Team savedTeam) {
		ArrayList<TeamSprintDependencyLimit> dependencyLimit=new ArrayList<TeamSprintDependencyLimit>();
		// The limit is copied from the single row findOneBySessionId returns, which treats the
		// limit as one value for the whole session. With no stored row the new rows have no limit.
		TeamSprintDependencyLimit oldDependencyLimit = TeamSprintDependencyLimitRepository.findOneBySessionId(sessionBoard.getSession().getId());
		
		// Adds one row per container for the new team. Rows for existing teams are not touched.
		for(Container container: sessionBoard.getContainers()){
			TeamSprintDependencyLimit teamSprintLimit= new TeamSprintDependencyLimit();
			teamSprintLimit.setSprintId(container.getId());
			teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
			teamSprintLimit.setTeamId(savedTeam.getId());
			if(oldDependencyLimit != null) {				
				teamSprintLimit.setLimit(oldDependencyLimit.getLimit());
			}
			dependencyLimit.add(teamSprintLimit);
		}
		TeamSprintDependencyLimitRepository.save(dependencyLimit);
	}

	@Override
	public void updateTeamSprintDependencyOnAddContainer(SessionBoard sessionBoard, Container savedContainer) {
		ArrayList<TeamSprintDependencyLimit> dependencyLimit=new ArrayList<TeamSprintDependencyLimit>();
		// Same limit rule as when a team is added.
		TeamSprintDependencyLimit oldDependencyLimit = TeamSprintDependencyLimitRepository.findOneBySessionId(sessionBoard.getSession().getId());
		
		// Adds one row per team for the new container.
		for(Team team: sessionBoard.getTeams()){
			TeamSprintDependencyLimit teamSprintLimit= new TeamSprintDependencyLimit();
			teamSprintLimit.setSprintId(savedContainer.getId());
			teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
			teamSprintLimit.setTeamId(team.getId());
			if(oldDependencyLimit != null) {
				teamSprintLimit.setLimit(oldDependencyLimit.getLimit());
			}
			dependencyLimit.add(teamSprintLimit);
		}
		TeamSprintDependencyLimitRepository.save(dependencyLimit);
	}

	@Override
	public void setLinkMeta(ItemJiraDependency oldLink, ItemJiraDependency newLink) {
		
		oldLink.setDescription(newLink.getDescription());
		oldLink.setRaisedOn(newLink.getRaisedOn());
		oldLink.setReporter(newLink.getReporter());
		oldLink.setResponsible(newLink.getResponsible());
		oldLink.setRichDescription(newLink.getRichDescription());
		oldLink.setDueDate(newLink.getDueDate());
		oldLink.setWfStatus(newLink.getWfStatus());
		oldLink.setConversations(newLink.getConversations());
		oldLink.setWatcherList(newLink.getWatcherList());
		oldLink.setLineDirection(newLink.getLineDirection()); 
		oldLink.setLineDirectionSaveAs(newLink.getLineDirectionSaveAs()); 
		// Whichever way these checks fall, the flag ends up true, so a link synced through here
		// counts as manually set.
		if (PropertyValidator.isValid(oldLink.isStatusManuallySet())
				|| !oldLink.isStatusManuallySet()) {
			oldLink.setStatusManuallySet(true);
		}

		// The type id is built as "<jira link type id>-<direction>", matching the ids made in
		// saveJiraLinkType. For example, id 10002 with direction IN gives "10002-IN".
		if (PropertyValidator.isValid(oldLink.getDirection()) && PropertyValidator.isValid(newLink.getLinkType())) {
			oldLink.setType(newLink.getLinkType().getJiraId() + "-" + oldLink.getDirection());
		}

	}

	/**
	 * Copies the board-side link's fields onto its Jira dependency. Line direction and type are
	 * left as they are.
	 */
	public void syncDependencyMeta(ItemJiraDependency oldLink, ItemLink newLink) {
		oldLink.setDescription(newLink.getDescription());
		oldLink.setRaisedOn(newLink.getRaisedOn());
		oldLink.setReporter(newLink.getReporter());
		oldLink.setResponsible(newLink.getResponsible());
		oldLink.setRichDescription(newLink.getRichDescription());
		oldLink.setDueDate(newLink.getDueDate());    
		oldLink.setWfStatus(newLink.getWfStatus());
		oldLink.setConversations(newLink.getConversations());      
		oldLink.setWatcherList(newLink.getWatcherList());     
		 
		if (PropertyValidator.isValid(oldLink.isStatusManuallySet())
				|| !oldLink.isStatusManuallySet()) {
			oldLink.setStatusManuallySet(true);
		}
	}

	/**
	 * Reverse of the method above: copies Jira dependency fields onto the board link. The
	 * manual-status flag is not touched.
	 */
	public void syncDependencyMeta(ItemLink oldLink, ItemJiraDependency newLink) {
		oldLink.setDescription(newLink.getDescription());
		oldLink.setRaisedOn(newLink.getRaisedOn());
		oldLink.setReporter(newLink.getReporter());
		oldLink.setResponsible(newLink.getResponsible());
		oldLink.setRichDescription(newLink.getRichDescription());
		oldLink.setDueDate(newLink.getDueDate());    
		oldLink.setWfStatus(newLink.getWfStatus());
		oldLink.setConversations(newLink.getConversations());      
		oldLink.setWatcherList(newLink.getWatcherList());    
	}

	/**
	 * Pushes an edit on one side onto its counterpart. Returns the updated dependency list for an
	 * ItemLink, or the updated ItemLink for a dependency. Returns null when no counterpart is
	 * found or the argument is of another type.
	 */
	@Override
	public Object syncKendisAndAlmLink(Object link) {
		if (link instanceof ItemLink) {
			ItemLink itemLink = (ItemLink) link;

			// Several dependencies can share one Jira link id, and all of them are updated.
			List<ItemJiraDependency> jiraDependencies = itemJiraDependencyRepository
					.findByJiraDependencyId(itemLink.getAlmLinkId());

			if (PropertyValidator.isValid(jiraDependencies)) {

				for (ItemJiraDependency jD : jiraDependencies) {

					syncDependencyMeta(jD, itemLink);
				}
				itemJiraDependencyRepository.save(jiraDependencies);
				return jiraDependencies;
			}
		} else if (link instanceof ItemJiraDependency) {

			ItemJiraDependency itemJiraDependency = (ItemJiraDependency) link;
			// The source item is preferred. The target item is the fallback when the dependency
			// has no source.
			Item item = itemRepository.findById(itemJiraDependency.getSourceItemId() != null
					? itemJiraDependency.getSourceItemId() : itemJiraDependency.getTargetItemId());
            ItemLink itemLink = null;
			// The item's first session board picks the board link. The dependency's own board id
			// is used only when the item has no boards.
			if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
					itemLink = itemLinkRepository.findByAlmLinkIdAndSessionBoardId(
						itemJiraDependency.getJiraDependencyId(), item.getSessionBoards().get(0).getId());
			}else if (PropertyValidator.isValid(itemJiraDependency.getSessionBoardId())){
				itemLink = itemLinkRepository.findByAlmLinkIdAndSessionBoardId(
						itemJiraDependency.getJiraDependencyId(), itemJiraDependency.getSessionBoardId());
			}

			if (PropertyValidator.isValid(itemLink)) {
				syncDependencyMeta(itemLink, itemJiraDependency);
				itemLinkRepository.save(itemLink);
				return itemLink;
			}else {
				return null;
			}
		}

		return null;
	}

	/**
	 * Deletes the counterpart of a link that is being removed. Returns a map holding either
	 * "jiraDependencies" or "id". Returns null when the item has no session board or no
	 * counterpart exists.
	 */
	@Override
	public HashMap<String, Object> deleteKendisAndAlmLink(Object link, Item item, String id) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			if (link instanceof ItemLink) {
				ItemLink itemLink = (ItemLink) link;
				if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
					List<ItemJiraDependency> jiraDependencies = itemJiraDependencyRepository
							.findByJiraDependencyIdAndSessionBoardId(itemLink.getAlmLinkId(),
									item.getSessionBoards().get(0).getId());
	
					if (PropertyValidator.isValid(jiraDependencies)) {
						// The rows are detached from both items' collections before being deleted,
						// so no loaded item still holds them. Only targetItem is saved here.
						item.getJiraDependencies().removeAll(jiraDependencies);
						Item targetItem = itemRepository.findById(id);
						if (PropertyValidator.isValid(targetItem)) {
							targetItem.getJiraDependencies().removeAll(jiraDependencies);
							itemRepository.save(targetItem);
						}
						itemJiraDependencyRepository.delete(jiraDependencies);
						response.put("jiraDependencies", jiraDependencies);
						return response;
					}
				}
			}
			if (link instanceof ItemJiraDependency) {
				ItemJiraDependency jD = (ItemJiraDependency) link;
				if (PropertyValidator.isValid(jD.getJiraDependencyId())) {
					ItemLink itemLink = itemLinkRepository.findByAlmLinkIdAndSessionBoardId(
							jD.getJiraDependencyId(), item.getSessionBoards().get(0).getId());
					if (PropertyValidator.isValid(itemLink)) {
						// Source id precedence is user story, then item, then feature.
						Item sourceItem = itemRepository.findById(itemLink.getSourceUserStoryId() != null
								? itemLink.getSourceUserStoryId()
								: itemLink.getSourceItemId() != null ? itemLink.getSourceItemId()
										: itemLink.getSourceFeatureId());
						if (PropertyValidator.isValid(sourceItem)) {
							sourceItem.getItemLinks().remove(itemLink);
							itemRepository.save(sourceItem);
						}
						itemLinkRepository.delete(itemLink);
						// The id is read from the object after deleting its row.
						response.put("id", itemLink.getId());
						return response;
					}
				}
	
			}
		}

		return null;
	}

	/**
	 * Credentials are chosen in this order: the user's own OAuth token, then the user's own
	 * username and password, then the account's admin credentials. The flags set on almAcc go back
	 * to the caller through the shared object.
	 */
	@Override
	public List<JiraProject> retrieveJiraProjectsByKeys(AlmAccount almAcc, Set<String> projectKeys) {

		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			AlmAccUser almAccUser = planService.getUserAlmCredntials(almAcc.getId(), loggedInUser);
			// These stay empty when the OAuth token is used.
			String almUsername = "";
			String almPassword = "";
			if (PropertyValidator.isValid(almAccUser)) {
				
				if (PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
					almAcc.setJiraOauthToken(almAccUser.getJiraOauthToken());
					almAcc.setIsTaggedUser(true);
					almAcc.setAdminAlmAcc(false);
				}else {
					almAcc.setJiraOauthToken(null);
					almUsername = almAccUser.getAlmUsername();
					almPassword = almAccUser.getAlmPassword();
					almAcc.setIsTaggedUser(true);
					almAcc.setIsPatOnProfile(almAccUser.getIsPatOn());
				}
			} 
			else {
				almAcc.setAdminAlmAcc(true);
				almUsername = almAcc.getUsername();
				almPassword = almAcc.getPassword();
			}
			
			// Records which user's token is in use.
			almAcc.setOAuthTokenOwnerUserId(loggedInUser.getId());
					 
			 List<JiraProject>  projectList = importUtil.retrieveJiraProjectsListByKeys(almUsername,
			  almPassword, almAcc, projectKeys); 
			 return projectList;
			 

		} catch (Exception ex) {
			LOGGER.error("FAILED.. retrieveJiraProjectsByKeys .", ex);
			throw ex;
		}

	}

	@Override
	public void saveJiraLinkType(List<JiraIssueLinkType> linkTypes, String almAccountId) {

		// Each Jira link type becomes two rows, "<id>-IN" with the inward name and "<id>-OUT" with
		// the outward name. The ids built in setLinkMeta rely on these suffixes.
		for (JiraIssueLinkType lt : linkTypes) {
			ItemLinkType inItemLinkType = new ItemLinkType(lt.getJiraId(), lt.getJiraId() + "-IN", lt.getInward(),
					almAccountId, lt.getSelf());
			itemLinkTypeRepository.save(inItemLinkType);

			ItemLinkType outItemLinkType = new ItemLinkType(lt.getJiraId(), lt.getJiraId() + "-OUT", lt.getOutward(),
					almAccountId, lt.getSelf());
			itemLinkTypeRepository.save(outItemLinkType);

		}

	}

	@Override
	public Map<String, Object> retrieveJiraPaginatedProjects(AlmAccount almAccount, String projectName, int startAt) {
		// Returns an empty map when the account is not valid.
		HashMap<String, Object> response = new HashMap<>();
		if (PropertyValidator.isValid(almAccount)) {

			response = importUtil.retrievePaginatedJiraProjectsList(almAccount, projectName, startAt);
		}
		return response;
	}

	@Override
	public HashMap<String, Object> retrievePaginatedJiraBoardList(AlmAccount almAccount, String boardName, int startAt)
			throws Exception {
		HashMap<String, Object> boards = new HashMap<>();
		if (PropertyValidator.isValid(almAccount)) {
			boards = importUtil.retrievePaginatedJiraBoards(almAccount, boardName, startAt);
		}

		return boards;
	}

	/**
	 * synchronized serializes the lookup and save within this instance, so two concurrent calls
	 * for one user don't both insert a new row. Reusing the stored id makes the save an update.
	 */
	@Override
	public synchronized UserBoardLocation saveUserBoardLocation(UserBoardLocation userBoardLocation) {
		UserBoardLocation boardLocation = userBoardLocationRepository.findByUserId(userBoardLocation.getUserId());
		if (PropertyValidator.isValid(boardLocation)) {
			userBoardLocation.setId(boardLocation.getId());
			// Fields the request leaves empty are filled from the stored record. The stored
			// location is kept only for a fixed location.
			if (!PropertyValidator.isValid(userBoardLocation.getSessionId())) {
				userBoardLocation.setSessionId(boardLocation.getSessionId());
			}
			if (!PropertyValidator.isValid(userBoardLocation.getDirection())) {
				userBoardLocation.setPoints(boardLocation.getDirection());
			}
			if (!PropertyValidator.isValid(userBoardLocation.getLocation())) {
			   if(userBoardLocation.isFixedLocation()) {
				  userBoardLocation.setLocation(boardLocation.getLocation());
			   }
			}
		}
		// The push happens after the save, so clients receive the persisted state, including a
		// newly assigned id.
		userBoardLocation = userBoardLocationRepository.save(userBoardLocation);
		PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(),
				new Gson().toJson(userBoardLocation));
		return userBoardLocation;
	}

	/**
	 * Returns the field named by resourceId from the first accessible Jira cloud resource. Returns
	 * null when a token refresh fails, the call does not return 200, or any exception occurs.
	 */
	public static String getJiraAccessibleResource(AlmAccount almAccount, String resourceId) {

		JiraOauthToken jiraOauthToken = almAccount.getJiraOauthToken();
		String cloudId = null;
		// A token that fails the cloud check is refreshed. Without an account id, the old token is
		// used as is.
		if (PropertyValidator.isValid(jiraOauthToken) && !JiraUtils.isValidCloudToken(jiraOauthToken)) {
			if (PropertyValidator.isValid(almAccount.getId())) {
				jiraOauthToken = JiraUtils.refreshJiraAuthToken(jiraOauthToken, almAccount.getId());

				almAccount.setJiraOauthToken(jiraOauthToken);
				if (PropertyValidator.isValid(jiraOauthToken)) {
					// A refreshed token is stored on the per-user record for tagged users,
					// otherwise on the account.
					if (almAccount.getIsTaggedUser()) {
						JiraUtils.updateJiraOauthInAlmAccUser(almAccount.getId(), jiraOauthToken, null);
					} else {
						JiraUtils.updateJiraOauthInAlmAccount(jiraOauthToken, almAccount.getId());
					}
				}else {
					return null;
				}
			}
		}
		HttpClient httpclient = HttpClients.createMinimal();
		HttpGet get = new HttpGet("https://api.atlassian.com/oauth/token/accessible-resources");
		get.setHeader("Authorization", "Bearer " + jiraOauthToken.getAccessToken());
		get.setHeader("Accept", "application/json");

		try {
			HttpResponse getResponse = httpclient.execute(get);
			String content = JiraUtils.convertStreamToString(getResponse.getEntity().getContent());
			if (getResponse.getStatusLine().getStatusCode() == HttpStatus.OK.value()) {
				// Only the first resource in the array is read.
				JSONObject contentJson = new JSONArray(content).getJSONObject(0);
				cloudId = contentJson.getString(resourceId);
			} else {
				LOGGER.error("Status: " + getResponse.getStatusLine().getStatusCode() + "Reason: "
						+ getResponse.getStatusLine().getReasonPhrase());
				LOGGER.error(content);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return cloudId;
	
	}

	@Override
	public List<UserBoardLocation> getAllActivePlayers(UserBoardLocation userBoardLocation) {
		LOGGER.info("Getting List of Active Players...");
		LinkedList<UserBoardLocation> userBoardLocationList = userBoardLocationRepository.findByActiveOrderByUpdatedOnAsc(true);
		UserBoardLocation ownPlayer = userBoardLocationRepository.findByUserId(userBoardLocation.getUserId());
		if(PropertyValidator.isValid(ownPlayer) && !ownPlayer.isActive()) {
			userBoardLocationList.add(ownPlayer);
		}
		LOGGER.info("Active Players List Size->"+userBoardLocationList.size());
		return userBoardLocationList;
	}

	@Override
	public UserBoardLocation getPlayerByUserId(String userId) {
		LOGGER.info("Getting Player Info By UserId...");
		UserBoardLocation boardLocation = userBoardLocationRepository.findByUserId(userId);
		if(PropertyValidator.isValid(boardLocation)) {
	
			return boardLocation;
		}
		LOGGER.info(String.valueOf(boardLocation));
		LOGGER.info("No Player Record found with given userId->"+userId);
		return null;
	}

	@Override
	public UserBoardLocation syncPlayerState(String userId, boolean playerState) {
		// Expects a stored record for userId.
		UserBoardLocation boardLocation = userBoardLocationRepository.findByUserId(userId);
		boardLocation.setActive(playerState);
		boardLocation = userBoardLocationRepository.save(boardLocation);
		// Broadcasts the new state to the current company's clients.
		PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(),
				new Gson().toJson(boardLocation));
		LOGGER.info(boardLocation.toString());
		return boardLocation;
	}

	public static void main(String args[]) {

	}

	/**
	 * Builds one sample board with four teams and four sprints, imports sample items and
	 * objectives into it, then moves it to the second state by sequence.
	 */
	@Override
	public void generarteSampleBoards() {
		try {

			LOGGER.debug("Sample Boards Creation Start");

			List<WorkFlow> workFlows = new ArrayList<WorkFlow>();
			HashMap<String, State> stateHashMap = new HashMap<String, State>();
			List<Team> teams = new ArrayList<Team>();
			HashMap<String, Container> continers = new HashMap<String, Container>();

			HashMap<String, Object> objectives = new HashMap<String, Object>();

			WorkFlow itemWorkFlow = null;
			WorkFlow riskWorkFlow = null;
			WorkFlow dependencyWorkFlow = null;

			workFlows = workFlowRepository.findAll();

			State draftState = null;
			draftState = stateRepository.findByTitle("Draft");
			List<State> states = stateRepository.findAllByOrderBySequenceAsc();

			StateScheme stateScheme = stateSchemeRepository.findByIsDefaultIsTrue();
			WorkSpace defaultWorkSpace = workSpaceRepository.findByIsDefaultIsTrue();

			SessionBoard sessionBoard = new SessionBoard();
			Session session = new Session();

			List<Team> newTeams = new ArrayList<Team>();
			List<Container> newContainers = new ArrayList<Container>();

			// If several workflows share a type, the last one in the list wins; a type with no
			// match stays null and is set on the session as null.
			for (WorkFlow wf : workFlows) {
				if (WorkFlow.WorkFlowType.General.toString().equals(wf.getWorkflowType())) {
					itemWorkFlow = wf;
				}
				if (WorkFlow.WorkFlowType.Risk.toString().equals(wf.getWorkflowType())) {
					riskWorkFlow = wf;
				}
				if (WorkFlow.WorkFlowType.Dependency.toString().equals(wf.getWorkflowType())) {
					dependencyWorkFlow = wf;
				}
			}

			session.setTitle("Sample Board ");

			session.setItemWorkFlow(itemWorkFlow);
			session.setSubItemWorkFlow(itemWorkFlow);
			session.setDependencyWorkFlow(dependencyWorkFlow);

			session.setCreatedOn(new Date());
			session.setUpdatedOn(new Date());
			session.setStateScheme(stateScheme);
			session.setHidePiJourney(false);

			session.setNewSystemLinkTypes(true);
			session.setDependencyPrefix("DEP");
			session.setParentItemColor("#ffffff");
			session.setChildItemColor("#ffffff");
			session.setParentItemTextColor("#000000");
			session.setChildItemTextColor("#000000");
			session.setOriginIdSynched(true);
			session.setSessionType("SafePI");
			session.setWorkSpace(defaultWorkSpace);

			newTeams.add(new Team(null, "Team Mercury", "#e87e04", "MRC", null, null));
			newTeams.add(new Team(null, "Team Venus", "#446cb3", "VEN", null, null));
			newTeams.add(new Team(null, "Team Mars", "#019875", "MARS", null, null));
			newTeams.add(new Team(null, "Third Parties", "#f85359", "3P", null, null));

			// four consecutive 15-day sprints, the first one starting 16 days ago
			int sprintDays = -16;
			newContainers.add(new Container("Sprint 1", "S1", DateUtils.addDays(new Date(), sprintDays), DateUtils.addDays(new Date(), sprintDays + 14), false));
			// Worked days relative to now: Sprint 1 runs -16..-2, Sprint 2 -1..13, Sprint 3 14..28
			// and Sprint 4 29..43, each end being start plus 14.
			sprintDays = sprintDays + 15;
			newContainers.add(new Container("Sprint 2", "S2", DateUtils.addDays(new Date(), sprintDays), DateUtils.addDays(new Date(), sprintDays + 14), false));
			sprintDays = sprintDays + 15;
			newContainers.add(new Container("Sprint 3", "S3", DateUtils.addDays(new Date(), sprintDays), DateUtils.addDays(new Date(), sprintDays + 14), false));
			sprintDays = sprintDays + 15;
			newContainers.add(new Container("Sprint 4", "S4", DateUtils.addDays(new Date(), sprintDays), DateUtils.addDays(new Date(), sprintDays + 14), false));

			// Teams and containers are saved first so they carry ids before the team sequence and
			// the board reference them.
			newTeams = teamRepository.save(newTeams);
			newContainers = containerRepository.save(newContainers);

			// The team sequence keeps the order in which the teams were added.
			String[] teamSequence = new String[newTeams.size()];
			for (int i = 0; i < newTeams.size(); i++) {
				teamSequence[i] = newTeams.get(i).getId();
			}

			sessionBoard.setTeamSequence(teamSequence);
			// The board id is made here, before any save, so the session can name it as its active
			// board.
			sessionBoard.setId(ObjectId.get().toString());
			sessionBoard.setStatus(SessionBoard.OPEN);
			sessionBoard.setState(draftState);
			sessionBoard.setTeams(newTeams);
			sessionBoard.setContainers(newContainers);
			sessionBoard.setSession(session);
			sessionBoard.setCreationDate(new Date());
			sessionBoard.setCreatedOn(new Date());
			sessionBoard.setObjectiveIds(null);
			sessionBoard.setObjectivesMap(null);

			// Order matters: the session is saved first and the saved instance is put back on the
			// board before the board itself is saved.
			session.setActiveSessionBoard(sessionBoard.getId());
			session.setWorkSpace(defaultWorkSpace);
			session = sessionRepository.save(session);
			sessionBoard.setSession(session);
			sessionBoard = sessionBoardRepository.save(sessionBoard);
			// The import runs while the board is still in the Draft state looked up by title.
			importSampleData(sessionBoard);
			// Index 1 is the second state by ascending sequence, so at least two states must
			// exist.
			sessionBoard.setState(states.get(1));
			sessionBoard = this.changeState(sessionBoard);
			LOGGER.debug("Sample Boards Creation End");
		}catch(Exception ex) {
			LOGGER.debug("Error While Creating Sample Boards");
			LOGGER.debug(StringUtils.getTraceString(ex));			
		}
	}

	/**
	 * Keys are objective field names and values are the column labels.
	 */
	public HashMap<String, String> getObjectiveHeaderKeys() {
		
		HashMap<String, String> headerKeys = new HashMap<String, String>();
		headerKeys.put("objectiveGroupName","Objective Group Name");
		headerKeys.put("title","Title");
		headerKeys.put("objectiveType","Objective Type");
		headerKeys.put("bvPlan","BV Plan");
		headerKeys.put("bvActual","BV Actual");
		headerKeys.put("linkedItems","Linked Items");
		
		return headerKeys;
	}

	/**
	 * Keys are item field names, with a type prefix for features and stories, and values are the
	 * column labels.
	 */
	public HashMap<String, String> getItemHeaderKeys(){
		
		HashMap<String, String> headerKeys = new HashMap<String, String>();
		headerKeys.put("Feature_kendisKey","Feature Key");
		headerKeys.put("Feature_externalReferenceURL","Feature Link");
		headerKeys.put("Feature_title","Feature Summary");
		headerKeys.put("Feature_status","Feature Status");
		headerKeys.put("Feature_dueDate","Feature Due Date");
		headerKeys.put("UserStory_kendisKey","Story Key");
		headerKeys.put("UserStory_externalReferenceURL","Story Link");
		headerKeys.put("UserStory_title","Story Summary");
		headerKeys.put("UserStory_status","Story Status");
		headerKeys.put("UserStory_storyPoints","Story Points");
		headerKeys.put("team","Team Name");
		headerKeys.put("continer","Sprint Name");
		
		return headerKeys;
	}

	public void importSampleData(SessionBoard sessionBoard) {

		HashMap<String,Object> param = new HashMap<String, Object>();
		// Uses a 12-hour clock with an AM/PM marker, for example "hh:mm aa".
		String dateFormat = "dd MMM yyyy hh:mm aa";
	    param.put("dateFormat",dateFormat);
	    param.put("importType","servicenow");
	    param.put("csvType","STANDARD_PREFERENCE");
	    param.put("filePath","D:\\temp\\sampleboard1.csv");
	    param.put("sessionBoardId", sessionBoard.getId());
	    param.put("isDefaultData", true);
	    org.supercsv.prefs.CsvPreference csvPref = CsvPreference.STANDARD_PREFERENCE;
		HashMap<String, String> headerKeys = this.getItemHeaderKeys();
		// Built from the same map as the keys, so both lookups below return the same label.
		HashMap<String, String> headerValues = this.getItemHeaderKeys();
		ArrayList<MappedFieldVO> mapFieldsList = new ArrayList<MappedFieldVO>();
		// HashMap iteration order is unspecified, so the mapped field list has no fixed order.
		Set<String> keys = headerKeys.keySet();
		for (String key : keys) {
			MappedFieldVO fieldVO = new MappedFieldVO(headerKeys.get(key), headerValues.get(key), true, key);
			// The match is case-insensitive, so "Feature_dueDate" gets the date format; no
			// objective key contains "date".
			if(key.toLowerCase().indexOf("date")>-1) {
				fieldVO.setDateFormate(dateFormat);
			}
			mapFieldsList.add(fieldVO);
		}
		
		importService.executeImport(param, sessionBoard, mapFieldsList, csvPref);
		
		headerKeys = this.getObjectiveHeaderKeys();
		headerValues = this.getObjectiveHeaderKeys();
		mapFieldsList = new ArrayList<MappedFieldVO>();
		keys = headerKeys.keySet();
		for (String key : keys) {
			MappedFieldVO fieldVO = new MappedFieldVO(headerKeys.get(key), headerValues.get(key), true, key);
			if(key.toLowerCase().indexOf("date")>-1) {
				fieldVO.setDateFormate(dateFormat);
			}
			mapFieldsList.add(fieldVO);
		}
		// The param map is reused: only the file path and import type change, while the date
		// format, CSV type, board id and default-data flag carry over.
		param.put("filePath","D:\\temp\\objectives1.csv");
	    param.put("importType","objectives");

		importService.executeImport(param, sessionBoard, mapFieldsList, csvPref);
		
	}

	/**
	 * Copies the board and everything attached to it under new ids, saves the copy and makes it
	 * the session's active board. Every path returns null, so callers learn of the new board only
	 * from the push message.
	 */
	public SessionBoard changeState(SessionBoard requestBoard) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>(); 
		/******************************************************************************************
		
		Limitations
		
		1. This approach reads data from a board and after making changes to a copy inserts a new copy of the data as a new board,
		so all the data manipulation on the board object or dependent items must happen on the base board. 
		
		2. Any changes made to the items while this method has not yet completed will be localized to the older board
		and not the newer board.
		
		******************************************************************************************/
		
		String boardId = requestBoard.getId();
		// Only the id, state and metaMap come from the request. Everything else is read from the
		// stored board.
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		// If no board has this id, the first dereference inside the try throws, the catch logs it,
		// and nothing is saved.
		savedSessionBoard = sessionBoardRepository.findOne(boardId);
		SessionBoard newSessionBoard = new SessionBoard();
		// Drawn up front so links, velocities and dependencies can carry the new board id before
		// the board is saved.
		newSessionBoard.setId(ObjectId.get().toString());

		try {
			
			String currentSessionId = savedSessionBoard.getSession().getId();
			List<Team> newTeams = savedSessionBoard.getTeams();
			List<Container> newContainers = savedSessionBoard.getContainers();
			
			List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionSourceItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionTargetItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionItemLinks = new ArrayList<ItemLink>();
			List<Item> newItems = new ArrayList<Item>();
			List<TeamContainer> newTeamContainers = new ArrayList<TeamContainer>();
			List<String> containerIds = new ArrayList<String>();
			Map<String, String> containerIdsMap = new HashMap<String, String>();
			
			sessionBoards.add(savedSessionBoard);
			List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);

			for (Item item : items) {
				List<TeamContainer> teamContainers = item.getTeamContainers();
				if (PropertyValidator.isValid(teamContainers)) {
					for (TeamContainer tc : teamContainers) {
						if (PropertyValidator.isValid(tc)) {
							// Several items can share a team container. Without this dedupe by id,
							// the same one would get a new id twice.
							Optional<TeamContainer> duplicateTca = newTeamContainers.stream()
									.filter(x -> tc.getId().equals(x.getId())).findFirst();
							if (!duplicateTca.isPresent()) {
								newTeamContainers.add(tc);
							}
						}
					}
				}

				List<ItemLink> itemLinks = item.getItemLinks();
				List<ItemLink> solutionSourceItemLinks = item.getSolutionSourceItemLinks();
				List<ItemLink> solutionTargetItemLinks = item.getSolutionTargetItemLinks();

				if(PropertyValidator.isValid(itemLinks)) {
					for(ItemLink itemLink: itemLinks) {
						newItemLinks.add(itemLink);
					}
				}

				if(PropertyValidator.isValid(solutionSourceItemLinks)) {
					for(ItemLink itemLink: solutionSourceItemLinks) {
						newSolutionSourceItemLinks.add(itemLink);
					}
				}

				if(PropertyValidator.isValid(solutionTargetItemLinks)) {
					for(ItemLink itemLink: solutionTargetItemLinks) {
						newSolutionTargetItemLinks.add(itemLink);
					}
				}
			}
			// Containers are mutated in place, so the stored board's objects become the copy.
			// duplicateOfId keeps the old id for later matching. originItemId is set only on the
			// first copy, so chains keep the first ancestor. containerIds holds the old ids for
			// the link query below.
			newContainers.forEach(f -> {
				String newContainerId = ObjectId.get().toString();
				containerIds.add(f.getId());
				containerIdsMap.put(f.getId(), newContainerId);
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(newContainerId);
				
			});
			// Risk sprint references move from old to new container ids. A risk is queued once for
			// each sprint remapped, so it can appear more than once.
			RiskRegister riskRegiter = savedSessionBoard.getSession().getRiskRegister();
			
			if(PropertyValidator.isValid(riskRegiter)) {
				List<Risk> risks = riskRepository.findByRiskRegister(riskRegiter);
				if(PropertyValidator.isValid(risks)) {
					ArrayList<Risk>risksToSave = new ArrayList<Risk>();
					for(Risk risk: risks) {
						if(PropertyValidator.isValid(risk.getBoardSprints())) {
						risk.getBoardSprints().forEach(bs->{
							String newSprintId = containerIdsMap.get(bs.getSprintId());
							if(PropertyValidator.isValid(newSprintId)) {
							bs.setSprintId(newSprintId);
							risksToSave.add(risk);
							}
							});	
						}}
					if(PropertyValidator.isValid(risksToSave))
						riskRepository.save(risksToSave);
				}				
		}			
			// Queried with the pre-copy container ids, which stored links still reference.
			List<ItemLink> solutionEpicItemsLinks = itemLinkRepository.findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(containerIds, containerIds, true);
			List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();
			// Team containers whose container or container id is missing are left out of the copy.
			// The rest point at the new container whose duplicateOfId equals their old container
			// id.
			for (TeamContainer tc : newTeamContainers) {
				if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(tc.getContainer())
						&& PropertyValidator.isValid(tc.getContainer().getId())) {
					for (Container newContainer : newContainers) {
						if (tc.getContainer().getId().equals(newContainer.getDuplicateOfId())) {
							tc.setContainer(newContainer);
						}
					}
					modTeamContainers.add(tc);
				}
			}

			// New ids are assigned only after container matching, because links below match team
			// containers by duplicateOfId.
			modTeamContainers.forEach(f -> {
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(ObjectId.get().toString());
			});
			
			// Old item id to new id, reserved lazily while links are rewired. Items later take
			// these ids, so a link and its item agree: if a link's source user story "A" gets new
			// id "N", item "A" is saved as "N".
			HashMap<String, String> userstoryIdsMap = new HashMap<String, String>();
			HashMap<String, String> featureIdsMap = new HashMap<String, String>();

			List<ItemLink> newItemLinksNotNullList = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionItemLinksNotNullList = new ArrayList<ItemLink>();
			for(ItemLink itemLink : newItemLinks) {

				// A link's item ids are remapped only on a side whose team container was copied.
				// Every non-null link gets a new id and the new board id.
				if(itemLink != null) {
					Optional<TeamContainer> srcTc = modTeamContainers.stream()
							.filter(x -> (itemLink.getSourceTeamContainerId()!=null && itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()))).findFirst();

					Optional<TeamContainer> targetTc = modTeamContainers.stream()
							.filter(x -> (itemLink.getTargetTeamContainerId()!=null && itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()))).findFirst();

					// Update item link
					if(srcTc.isPresent() ) {
						itemLink.setSourceTeamContainerId(srcTc.get().getId());
						if(PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
							if(userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
								itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));
							} else {
								String newUserStoryId = ObjectId.get().toString();
								userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
								itemLink.setSourceUserStoryId(newUserStoryId);
							}
						}
						
						if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
							if(featureIdsMap.containsKey(itemLink.getSourceItemId())) {
								itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
							} else {
								String newItemId = ObjectId.get().toString();
								featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
								itemLink.setSourceItemId(newItemId);
							}
						}
					} 
					if(targetTc.isPresent()) {
						itemLink.setTargetTeamContainerId(targetTc.get().getId());
						if(PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
							if(userstoryIdsMap.containsKey(itemLink.getTargetUserStoryId())) {
								itemLink.setTargetUserStoryId(userstoryIdsMap.get(itemLink.getTargetUserStoryId()));
							} else {
								String newUserStoryId = ObjectId.get().toString();
								userstoryIdsMap.put(itemLink.getTargetUserStoryId(), newUserStoryId);
								itemLink.setTargetUserStoryId(newUserStoryId);
							}
						}
						
						if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
							if(featureIdsMap.containsKey(itemLink.getTargetItemId())) {
								itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
							} else {
								String newItemId = ObjectId.get().toString();
								featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
								itemLink.setTargetItemId(newItemId);
							}
						}
					}
					// Keeps the first ancestor's id across repeated copies.
					itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId() : itemLink.getOriginItemId());
					itemLink.setDuplicateOfId(itemLink.getId());
					itemLink.setSessionBoardId(newSessionBoard.getId());
					itemLink.setId(ObjectId.get().toString());
					
					newItemLinksNotNullList.add(itemLink);
				}
			}

			// Keyed by link id. Solution links keep their ids through these passes, so a link seen
			// in the source, target and epic passes is one object, remapped on each side and added
			// to the save list once.
			HashMap<String, ItemLink> solutionLinkMap = new HashMap<String, ItemLink>();
			for(ItemLink itemLink : newSolutionSourceItemLinks) {
				if(itemLink != null) {
					if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
						if(featureIdsMap.containsKey(itemLink.getSourceItemId())) {
							itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
						} else {
							String newItemId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
							itemLink.setSourceItemId(newItemId);
						}
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
					newSolutionItemLinksNotNullList.add(itemLink);
				}
			}

			for(ItemLink _itemLink : newSolutionTargetItemLinks) {
				// Reuse the instance already remapped in the source pass so both remaps land on
				// the same object.
				ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
				if(itemLink == null) itemLink = _itemLink;
				if(itemLink != null) {
					if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
						if(featureIdsMap.containsKey(itemLink.getTargetItemId())) {
							itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
						} else {
							String newItemId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
							itemLink.setTargetItemId(newItemId);
						}
					}

					if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) ) {
						newSolutionItemLinksNotNullList.add(itemLink);
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
				}
			}

			// Epic links are added only if one of their container ids moved to a new container.
			// Solution links are saved under their existing ids, not as copies.
			for(ItemLink _itemLink : solutionEpicItemsLinks) {
				ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
				if(itemLink == null) itemLink = _itemLink;
				
				if(itemLink != null) {
					boolean linkUpdated = false;
					if(PropertyValidator.isValid(itemLink.getSourceContainerId())) {
						if(containerIdsMap.containsKey(itemLink.getSourceContainerId())) {
							itemLink.setSourceContainerId(containerIdsMap.get(itemLink.getSourceContainerId()));
							linkUpdated = true;
						} 
					}

					if(PropertyValidator.isValid(itemLink.getTargetContainerId())) {
						if(containerIdsMap.containsKey(itemLink.getTargetContainerId())) {
							itemLink.setTargetContainerId(containerIdsMap.get(itemLink.getTargetContainerId()));
							linkUpdated = true;
						}

					}
					
					if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) && linkUpdated) {
						newSolutionItemLinksNotNullList.add(itemLink);
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
				}
			}
			
			solutionLinkMap = null;
			
			// A null isFinal counts as not final, so the board stays OPEN.
			if (PropertyValidator.isValid(requestBoard.getState().getIsFinal()) && requestBoard.getState().getIsFinal()) {
				newSessionBoard.setStatus(SessionBoard.CLOSED);
			} else {
				newSessionBoard.setStatus(SessionBoard.OPEN);
			}
			newSessionBoard.setState(new State(stateId));
			newSessionBoard.setContainers(newContainers);
			newSessionBoard.setTeams(newTeams);
			newSessionBoard.setTeamSequence(savedSessionBoard.getTeamSequence());
			newSessionBoard.setObjectiveIds(savedSessionBoard.getObjectiveIds());
			newSessionBoard.setObjectivesMap(savedSessionBoard.getObjectivesMap());
			newSessionBoard.setCreationDate(new Date());
			newSessionBoard.setSession(savedSessionBoard.getSession());
			newSessionBoard.setCreatedOn(new Date());
			// Requires a logged-in user in the current context, or the catch below handles the
			// exception.
			newSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
			
			
			List<ItemSyncMapper> mappers = null;
			// Boolean.TRUE.equals treats a null flag as disabled. Mappers keep their ids and are
			// moved onto the new board; each must have a container.
			if (Boolean.TRUE.equals(savedSessionBoard.getSession().getAlmEnabled())) {
				mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
				if (PropertyValidator.isValid(mappers)) {
					for (ItemSyncMapper itemSyncMapper : mappers) {
						itemSyncMapper.setSessionBoard(newSessionBoard);
						Optional<Container> container = newContainers.stream()
								.filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId()))
								.findFirst();
						if (container.isPresent()) {
							itemSyncMapper.setContainer(container.get());
						}
					}
				}
			}
			
			// duplicateOfId is set before the id is replaced. Sprint ids move to the matching new
			// container.
			List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
			tsvList.forEach(f -> {
				f.setDuplicateOfId(f.getId());
			});
			for (TeamSprintVelocity newTsv : tsvList) {
				Optional<Container> container = newContainers.stream()
						.filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId()))
						.findFirst();
				if (container.isPresent()) {
					newTsv.setSprintId(container.get().getId());
				}
				newTsv.setId(ObjectId.get().toString());
				newTsv.setSessionBoardId(newSessionBoard.getId());
			}
			
			List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
			newSessionBoardList.add(newSessionBoard);


			// Team containers collected above are the same objects that got new ids at the earlier
			// reassignment, so they already match. This loop catches other instances carrying the
			// same old id, which the dedupe by id skipped.
			for (Item item : items) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						for (TeamContainer xtc : modTeamContainers) {
							if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(xtc)
									&& tc.getId().equals(xtc.getDuplicateOfId())) {
								tc.setId(xtc.getId());
							}
						}
					}
				}
				// Each item now belongs to the new board alone.
				item.setSessionBoards(newSessionBoardList);
				newItems.add(item);
			}
			
			// Limits are found by session, not board, and saved under their existing ids. Limits
			// whose sprint was not copied keep the old sprint id.
			List<TeamSprintDependencyLimit> dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(savedSessionBoard.getSession().getId());
			if(PropertyValidator.isValid(dependencyLimit)){
				for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {
					Optional<Container> container = newContainers.stream()
							.filter(x ->  teamSprintLimit!=null && teamSprintLimit.getSprintId()!=null && teamSprintLimit.getSprintId().equals(x.getDuplicateOfId()))
							.findFirst();
					if (container.isPresent()) {
						teamSprintLimit.setSprintId(container.get().getId());
					}
				}
				TeamSprintDependencyLimitRepository.save(dependencyLimit);
			}

			List<Item> itemsWithParent = new ArrayList<Item>();
			List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();
			Map<String, String> oldIdsMap = new HashMap<String, String>();
			Map<String, String> itemDuplicateOfMap = new HashMap<String, String>();
			// A new id is drawn on every pass but used only when no link reserved one. User
			// stories look in the user story map, all other types in the feature map. oldIdsMap
			// and itemDuplicateOfMap both end up as old id to final new id.
			for (Item item : newItems) {
				String newItemId = ObjectId.get().toString();
				oldIdsMap.put(item.getId(), newItemId);
				item.setDuplicateOfId(item.getId());
				if (!PropertyValidator.isValid(item.getOriginItemId())) {
					item.setOriginItemId(item.getId());
				}
				if (Item.USER_STORY.equals(item.getType())) {
					if(userstoryIdsMap.containsKey(item.getId())) {
						oldIdsMap.put(item.getId(), userstoryIdsMap.get(item.getId()));
						item.setId(userstoryIdsMap.get(item.getId()));
					} else {
						oldIdsMap.put(item.getId(), newItemId);
						item.setId(newItemId);
					}
				} else {
					if(featureIdsMap.containsKey(item.getId())) {
						oldIdsMap.put(item.getId(), featureIdsMap.get(item.getId()));
						item.setId(featureIdsMap.get(item.getId()));
					} else {
						oldIdsMap.put(item.getId(), newItemId);
						item.setId(newItemId);
					}
				}
				
				item.setSuspendActivity(true);
				itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
			}
			int ind=0;
			for (Item item : newItems) {
				// Only user stories whose parent was also copied are reparented, to a stub holding
				// just the new parent id.
				if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent()) && itemDuplicateOfMap.containsKey(item.getParent().getId())) {
					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
					itemsWithParent.add(item);
				}
				if (PropertyValidator.isValid(item.getJiraDependencies())) {
					// A dependency gets a new id only when one of its ends was remapped; otherwise
					// it keeps its id. Every one is moved to the new board.
					for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {
						if (PropertyValidator.isValid(itemJiraDependency)) {
							if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId()) && oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
								itemJiraDependency.setId(ObjectId.get().toString());
								itemJiraDependency.setSourceItemId(
										oldIdsMap.get(itemJiraDependency.getSourceItemId()));
							}
							if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) && oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
								itemJiraDependency.setId(ObjectId.get().toString());
								itemJiraDependency.setTargetItemId(
										oldIdsMap.get(itemJiraDependency.getTargetItemId()));
							}
							itemJiraDependency.setSessionBoardId(newSessionBoard.getId());
							itemJiraDependencies.add(itemJiraDependency);
						}
					}
				}
			}

			// Objective references move to the new item ids.
			newSessionBoard.copyObjectives(itemDuplicateOfMap);
			///////  Risk update handler
			//Updating itemlinks of risk
			RiskRegister linkedRiskRegister = savedSessionBoard.getSession().getRiskRegister();
			List<Risk> linkedRisks = null;
			if(PropertyValidator.isValid(linkedRiskRegister) && PropertyValidator.isValid(linkedRiskRegister.getId()))
			{
				linkedRisks = riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());
				///Updating linked items for risks
				for(Risk risk : linkedRisks)
				{
					// Each renamed id also moves its entry in linkedItemsById to the new key. The
					// value must be a HashMap for the cast.
					List<String> linkedItemIds = risk.getLinkedItemsIds();
							if (PropertyValidator.isValid(linkedItemIds)) {
									for (int i = 0; i < linkedItemIds.size(); i++) {
										if(linkedItemIds.get(i) != null  && itemDuplicateOfMap != null
									   && itemDuplicateOfMap.get(linkedItemIds.get(i))!=null && risk.getLinkedItemsById()!=null 
									   && risk.getLinkedItemsById().get(linkedItemIds.get(i))!=null)
										{
											HashMap<String , Object> linkedItemById =  (HashMap<String, Object>) risk.getLinkedItemsById().get(linkedItemIds.get(i));
											risk.getLinkedItemsById().remove(linkedItemIds.get(i));
											linkedItemIds.set(i, itemDuplicateOfMap.get(linkedItemIds.get(i)));
											risk.getLinkedItemsById().put(linkedItemIds.get(i), linkedItemById);
										}
									}
							}
				}

				//Saving linked items for risks
				if(PropertyValidator.isValid(linkedRisks))
				{
					// Saved in batches of 100. Lists.partition returns views, so each batch comes
					// from a copied list.
					List<List<Risk>> subSetsLinkedRisks = Lists.partition(new ArrayList<>(linkedRisks), 100);
					List<Risk> tempLinkedRisks = new ArrayList<>();
					for (List<Risk> subSetLinkedRisks : subSetsLinkedRisks) {
						tempLinkedRisks.addAll(riskRepository.save(subSetLinkedRisks));
						LOGGER.debug(" subSetsLinkedRisks ....  ");
					}
				}
				
			}

			LOGGER.debug(" Before stateChangeForBaseItems....  ");
			// Receives the old-to-new item id map before anything from the copy is saved.
			planService.stateChangeForBaseItems(oldIdsMap, currentSessionId);
			LOGGER.debug(" After stateChangeForBaseItems....  ");

			
			// Containers, team containers and links are saved before the board that refers to
			// them.
			if(PropertyValidator.isValid(newContainers)) {
				newContainers = containerRepository.save(newContainers);
			}
			
			if(PropertyValidator.isValid(modTeamContainers)) {
				List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<>(modTeamContainers), 100);
				List<TeamContainer> tempModTeamContainers = new ArrayList<>();
				for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
					tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
					LOGGER.debug(" subSetModTeamContainer....  ");
				}
				modTeamContainers=tempModTeamContainers;
			}
			
			if(PropertyValidator.isValid(newItemLinksNotNullList)) {
				List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<>(newItemLinksNotNullList), 100);
				for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
					itemLinkRepository.save(subSetNewItemLinksNotNullList);
					LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
				}
			}
			
			if(PropertyValidator.isValid(newSolutionItemLinksNotNullList)) {
				List<List<ItemLink>> subSetsNewSolutionSourceItemLinksNotNullList = Lists.partition(new ArrayList<>(newSolutionItemLinksNotNullList), 100);
				for (List<ItemLink> subSetNewSolutionSourceItemLinksNotNullList : subSetsNewSolutionSourceItemLinksNotNullList) {
					itemLinkRepository.save(subSetNewSolutionSourceItemLinksNotNullList);
					LOGGER.debug(" subSetNewSolutionSourceItemLinksNotNullList....  ");
				}
			}


			// The board is saved before the sync mappers that reference it.
			newSessionBoard = sessionBoardRepository.save(newSessionBoard);

			if(PropertyValidator.isValid(mappers)) {
				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<>(mappers), 100);
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save(subSetMappers);
					LOGGER.debug(" subSetMappers....  ");
				}
			}
			
			if(PropertyValidator.isValid(tsvList)) {
				List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<>(tsvList), 100);
				for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
					teamSprintVelocityRepository.save(subSetTSVList);
					LOGGER.debug(" subSetTSVList....  ");
				}
			}
			
			if(PropertyValidator.isValid(itemJiraDependencies)) {
				List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists.partition(new ArrayList<>(itemJiraDependencies), 100);
				for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
					itemJiraDependencyRepository.save(subSetItemJiraDependencies);
					LOGGER.debug(" subSetItemJiraDependencies....  ");
				}
			}
			if(PropertyValidator.isValid(newItems)) {
				List<List<Item>> subSetsNewItems = Lists.partition (new ArrayList<>(newItems), 100);
				List<Item> tempNewItems=new ArrayList<>();
				for (List<Item> subSetNewItems : subSetsNewItems) {
					tempNewItems.addAll(itemRepository.save(subSetNewItems));
					LOGGER.debug(" subSetNewItems....  ");
				}
			}
			if(PropertyValidator.isValid(itemsWithParent)) {
				List<List<Item>> subSetsItemsWithParent = Lists.partition (new ArrayList<>(itemsWithParent), 100);
				for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
					itemRepository.save(subSetItemsWithParent);
					LOGGER.debug(" subSetItemsWithParent....  ");
				}
			}
			// Link the old board to the new one, lock it and make the new board active
			customRepositoryImpl.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
			customRepositoryImpl.lockSessionBoard(savedSessionBoard.getId(), true);
			customRepositoryImpl.updateSessionBoardsParent(boardId, newSessionBoard.getId());
			customRepositoryImpl.updateActiveSessionBoard(newSessionBoard.getSession().getId(),
					newSessionBoard.getId());

			// Saved a second time after the parent and active-board updates.
			newSessionBoard = sessionBoardRepository.save(newSessionBoard);
			
			// Reached only on success. The catch below removes the session lock on failure.
			customRepositoryImpl.removeSessionLock(currentSessionId);
			
			// A JSONException here is only logged, because the new board is already saved.
			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "Board");
				pushJson.put("newStateId", stateId);
				pushJson.put("newBoardId", newSessionBoard.getId());
				pushJson.put("metaMap", requestBoard.getMetaMap());
				
				PushSender.sendMsg(pushJson.toString());
				responseJson.put("sessionBoard", newSessionBoard);
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			return null;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			if (e instanceof BradevanJiraException) {
				BradevanJiraException vJe = (BradevanJiraException) e;
				// A locked-status error returns after one log entry, without the error record
				// built below.
				if (HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))) {
					return null;
				}
			}
			LOGGER.error(StringUtils.getTraceString(e));
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage(StringUtils.getTraceString(e));
			almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
			almErrorRepository.save(almerr);
			if (savedSessionBoard != null && savedSessionBoard.getSession() != null) {
				customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
			}
		}
		return null;
	}
}
