package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraBoard;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkTypeArrayWrapper;
import com.bradevan.safe.alm.jira.bo.JiraItemFilter;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.JiraAlmAccountMetaRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService{

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TeamRepository teamRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private ExportUtil exportUtil;
	
	@Autowired
	private JiraAlmAccountMetaRepository jiraAlmAccountMetaRepository;
	
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private UserRepository userRepository;
	
	@Autowired
	private UserService userService;

	private final static Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
	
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
							alm = (AlmAccount) customRepositoryImpl
									.getMongoTemplate().findOne
									(query, AlmAccount.class);
						}
					}
				} else {
					isNew = true;
					if(PropertyValidator.isValid(alm) && !PropertyValidator.isValid(alm.getId())) {
						alm.setIsPrivate(false);
						alm = (AlmAccount) almAccountRepository.save(alm);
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
					alm = (AlmAccount) almAccountRepository.save(alm);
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
					almAccUser.setIsPatOn(almAccount.getIsPatOn());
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
			board = retrieveJiraBoardDetails(board, new String[] { alm.getUrl(),alm.getUsername(),alm.getPassword() });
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
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		return responseJson;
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

}
