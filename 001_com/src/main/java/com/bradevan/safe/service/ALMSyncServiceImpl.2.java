package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraBoard;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.JiraOauthToken;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.JiraRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.JiraConnectVO;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value="ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {
	@Autowired
	private ImportUtil importUtil;
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	@Autowired
	private JiraRepository<Serializable> jiraRepository;
	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private ExportUtil exportUtil;

	@Autowired
	private UserRepository userRepository;
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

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
			if (e.getCode().intValue() == 404) {				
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

	private JiraBoard retrieveJiraBoardDetails(JiraBoard jBoard, String[] jiraInfo) {
		jBoard = importUtil.retrieveJiraBoardDetails(jBoard, jiraInfo[0],  jiraInfo[1],  jiraInfo[2], null);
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

}
