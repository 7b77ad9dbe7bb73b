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
						if(vJe.getAlmError().getHttpErrorCode() == 403 || vJe.getAlmError().getHttpErrorCode() == 404) {
							profileObject.put("validationMessage",vJe.getAlmError().getAlmErrorMessage());
						} else if (vJe.getAlmError().getHttpErrorCode() == 500) {
							profileObject.put("validationMessage",vJe.getAlmError().getAlmErrorMessage());
							responseJson.put("exception", vJe);
							responseJson.put("validationFailed", true);
							responseJson.put("profileUser", profileObject);
							return responseJson;
						} else if (vJe.getAlmError().getHttpErrorCode() == 401) {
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
				if(vJe.getAlmError().getHttpErrorCode() == 403 || vJe.getAlmError().getHttpErrorCode() == 404) {
					almUserObject.put("validationMessage",vJe.getAlmError().getAlmErrorMessage());
				} else if (vJe.getAlmError().getHttpErrorCode() == 500) {
					responseJson.put("validationFailed", true);
					almUserObject.put("validationMessage",vJe.getAlmError().getAlmErrorMessage());
					return responseJson;
				} else if (vJe.getAlmError().getHttpErrorCode() == 401) {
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
  
}
