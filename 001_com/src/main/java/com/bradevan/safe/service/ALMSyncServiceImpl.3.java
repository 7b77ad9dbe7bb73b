package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraBoard;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.alm.jira.bo.JiraSearchRequest;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs inside a Spring transaction.
 */
@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private JiraFieldRepository jiraFieldRepository;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private PlanService planService ;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	@Override
	public Map<String, Object> retrievePaginatedJiraFilterList(AlmAccount almAccount, String searchText, int startAt) {

		LOGGER.trace("retrieveJiraFilterList: almAccount: " + almAccount);
		Gson gson = new Gson();
		Map<String, Object> filterMap = new HashMap<>();
		// An authenticated SecureUser whose context map holds a "user" entry is required.
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		HashMap<String, Object>  filtersList=new HashMap<>();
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
			filtersList = importUtil.retrievePaginatedFilters(jiraAccount[0], jiraAccount[1], jiraAccount[2],almAccount, searchText, startAt);
			if(PropertyValidator.isValid(filtersList)) {
				filters = (List<JiraFilter>) filtersList.get("filters");
				filterMap.put("filters", filters);
				filterMap.put("favourite", Boolean.toString(false));
				// The totalCount entry is expected to be an Integer. If the utility returns
				// nothing valid, an empty map is returned.
				filterMap.put("totalCount", (Integer) filtersList.get("totalCount"));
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
		List<JiraBoard> boards = importUtil.retrieveJiraBoards(jiraAccount[0], jiraAccount[1], jiraAccount[2], almAccount);
		return boards;
	}

	@Override
	public List<JiraBoard> retrieveJiraBoardsByProjectId(String projectKeyOrId, AlmAccount almAccount) throws Exception {
		List<JiraBoard> boards = importUtil.retrieveJiraBoardsByProjectId(projectKeyOrId, almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(), almAccount);
		return boards;
	}

	@Override
	public List<JiraProject> retrieveJiraProjectList(String[] jiraInfo) {
		// The array holds url, username and password in that order, and no account is passed.
		List<JiraProject> result = importUtil.retrieveJiraProjectsList(jiraInfo[0], jiraInfo[1], jiraInfo[2],null);
		return result;
	}

	@Override
	public List<JiraProject> retrieveJiraProjectList(AlmAccount almAccount) {
		String[] jiraAccount = new String[] {almAccount.getUrl(),almAccount.getUsername(),almAccount.getPassword()};
		List<JiraProject> result = importUtil.retrieveJiraProjectsList(jiraAccount[0], jiraAccount[1], jiraAccount[2],almAccount);
		return result;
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

}
