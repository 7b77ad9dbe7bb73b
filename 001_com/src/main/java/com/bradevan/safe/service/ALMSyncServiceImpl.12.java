package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkTypeArrayWrapper;
import com.bradevan.safe.alm.jira.bo.JiraUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmInfoRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.JiraAlmAccountMetaRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.JiraConnectVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.MultiValueMap;

/**
 * Service that reads Jira data through ImportUtil and keeps account link type metadata and
 * Atlassian Connect host records in MongoDB.
 */
@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private ImportUtil importUtil;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private AlmInfoRepository almInfoRepository;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private JiraIssueRepository jiraIssueRepository;

	@Autowired
	private JiraAlmAccountMetaRepository jiraAlmAccountMetaRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	/**
	 * LOGGER : Message logging framework.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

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
		List<AlmError> almErrors = almErrorRepository.findBySessionBoardId(sessionBoardId);
		return almErrors;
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


}
