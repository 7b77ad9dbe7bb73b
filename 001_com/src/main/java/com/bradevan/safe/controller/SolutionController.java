/*
 * Serves the /solution REST endpoints for solution boards stored in MongoDB: reading and editing
 * boards, attaching PI sessions, managing Jira and TFS filters, keeping item links and ALM
 * dependencies consistent, and exporting data. Most handlers read a loosely typed payload map,
 * load entities through repositories, change them, save them and answer with a HashMap wrapped in
 * a ResponseEntity. Slow ALM work such as filter import, resync and project linking runs on new
 * threads. Those threads store a PushResponse under the client's requestId or broadcast a small
 * JSON through PushSender so clients can reload. Private helpers such as getTfsQueryDetails,
 * removeItemLinksFromItems and removeFilterItems are shared by several endpoints, so a change to
 * one affects all of its callers.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoardWsjFAlmConfiguration;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ALMFilterRepository;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * All injected repositories and services are single shared instances. The anonymous Runnable
 * threads started by several endpoints use them too, so they must hold no per-request state.
 */
@RequestMapping("/solution")
@org.springframework.web.bind.annotation.RestController
public class SolutionController {
	private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);
	@Autowired
	private ExportService exportService;
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private SolutionService solutionService;
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private SessionRepository sessionRepository;
	@Autowired
	private WorkFlowRepository workFlowRepository;
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	/**
	 * Passed to MongoSyncUtils.storeData when a filter import stores its serialized result under a
	 * generated file reference key, instead of writing it into the PushResponse itself.
	 */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private ALMFilterRepository almFilterRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private EpicFeaturesRepository epicFeaturesRepository;

	@Autowired
	private ScoreCardRepository scoreCardRepository;

	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;

	@Autowired
	private FieldsRepository fieldsRepository;
	
	@Autowired
	private ReleaseTrainService releaseTrainService;

	/**
	 * Gives raw collection access through getMongoTemplate, which getBoards uses to query
	 * workSpaceAccessRole documents by DBRef ids. It also computes the feature dependency export
	 * data.
	 */
	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	/**
	 * Used only to release the solution board's dependency lock when a bulk link save fails with
	 * an unexpected exception.
	 */
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	/**
	 * Runs the criteria query in removePiFromSolutionBoard that matches links on either session
	 * side.
	 */
	@Autowired
	MongoTemplate mongoTemplate;


	/**
	 * Finds or creates the SolutionAlmSettings entry for almAccountId on the board, then applies
	 * the "enable" flag to it. For example, enable=true with linkTypes ["a","b"] sets
	 * dependencyEnabled TRUE and stores that list, while enable=false clears linkTypes to null and
	 * sets the flag FALSE. The board is always saved, and the response carries only the touched
	 * setting.
	 */
	@RequestMapping(value = "/enableDisableAlmDependency", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> enableDisableAlmDependency(@RequestBody HashMap<String, Object> payload) 
	{
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        Boolean enable = (Boolean) payload.get("enable");
        String almAccountId = (String) payload.get("almAccountId");
        String solutionId = (String) payload.get("solutionId");
        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
        ArrayList<SolutionAlmSettings> solutionAlmSettings = solutionBoard.getSolutionAlmSettings();

        // A missing or empty settings list is replaced by a new list that is attached to the board
        // at once, so a setting appended below is saved with the board.
        if(!PropertyValidator.isValid(solutionAlmSettings)){
            solutionAlmSettings = new ArrayList<SolutionAlmSettings>();
            solutionBoard.setSolutionAlmSettings(solutionAlmSettings);
        }

        SolutionAlmSettings solutionAlmSetting =  null;
        // Linear search by account id. Only the first matching entry is used.
        for(SolutionAlmSettings settings : solutionAlmSettings){
            if(settings.getAlmAccountId().equals(almAccountId)){
                solutionAlmSetting = settings;
                break;
            }
        }

        // The first call for an account creates its entry with default flags before the enable
        // logic runs.
        if(solutionAlmSetting == null){
            solutionAlmSetting = new SolutionAlmSettings(solutionId,almAccountId);
            solutionAlmSettings.add(solutionAlmSetting);
        }

        // If "enable" is absent, the flags are left as they are, but a newly created entry is
        // still saved.
        if(enable != null){
            if(enable){
                solutionAlmSetting.setDependencyEnabled(Boolean.TRUE);
                ArrayList<String> linkTypes = (ArrayList<String>)payload.get("linkTypes");
                solutionAlmSetting.setLinkTypes(linkTypes);
            }else{
                solutionAlmSetting.setLinkTypes(null);
                solutionAlmSetting.setDependencyEnabled(Boolean.FALSE);
            }
        }
        solutionBoardRepository.save(solutionBoard);
        responseJson.put("status", "success");
		responseJson.put("solutionAlmSettings", solutionAlmSetting);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

	/**
	 * Stores the lineArrowDirection string on the board exactly as sent. No value is checked.
	 */
	@RequestMapping(value = "/updateDepedenceArrow", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> updateDepedenceArrow(@RequestBody HashMap<String,Object> payload){
		HashMap<String,Object> responseJson = new HashMap();
		String solutionId = (String)payload.get("solutionId");
		String lineArrowDirection = (String)payload.get("lineArrowDirection");
		SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
		solutionBoard.setLineArrowDirection(lineArrowDirection);
		solutionBoardRepository.save(solutionBoard);
		responseJson.put("status", "success");
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Delegates the text search to SolutionService. Any exception is logged and becomes a 400 with
	 * a null body.
	 */
	@RequestMapping(value = "/searchSolutionBoards", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> searchSolutionBoards(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String search = (String) payload.get("search");
			responseJson = solutionService.searchSolutionBoards(search);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Delegates to SolutionService. Failures are logged and answered with a 400 and no body.
	 */
	@RequestMapping(value = "/getArchivedSolutionBoards", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getArchivedSolutionBoards() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			responseJson = solutionService.getArchivedSolutionBoards();
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * The path segment is an ALM account id resolved through AlmUtils. If no account is found, the
	 * reply is 200 with an empty map. Otherwise only the "filters" and "favourite" entries of the
	 * sync service's result are copied into the response.
	 */
	@RequestMapping("/filters/{almAccountId}")
	public @ResponseBody ResponseEntity<Object> getFilters(@PathVariable("almAccountId") String almAccId,
			HttpServletRequest request) {
		try {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			if (PropertyValidator.isValid(almAcc)) {
				Map<String, Object> filtersMap = almSyncService.retrieveJiraFilterList(almAcc);
				responseJson.put("filters", filtersMap.get("filters"));
				responseJson.put("favourite", filtersMap.get("favourite"));
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Fetches link type metadata for a TFS account. A valid "tfsALMErrorCode" in the service
	 * result turns into success false with the code and message passed through. Otherwise the
	 * linkTypes string is wrapped in a TFSMeta. The HTTP status is always 200.
	 */
	@RequestMapping("/tfsAlmMeta/{almId}")
	public @ResponseBody ResponseEntity<Object> getAlmMeta(@PathVariable String almId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		AlmAccount almAccount = almAccountRepository.findOne(almId);
		HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
		if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
			responseJson.put("success", false);
			responseJson.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
			responseJson.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
		} else {
			TFSMeta tfsMeta = new TFSMeta();
			tfsMeta.setLinkTypes((String) linkTypesResult.get("linkTypes"));
			responseJson.put("tfsMeta", tfsMeta);
			responseJson.put("success", true);

		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Lists the stored queries of TFS project pid for the account, passing "all" and "1" to
	 * TFSUtils as they stand. The ALM client exception becomes a 400 carrying its ALM error.
	 */
	@RequestMapping("/tfsqueries/{almId}/{pid}")
	public @ResponseBody ResponseEntity<Object> getTFSQueries(@PathVariable String almId, @PathVariable String pid) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almId);
			responseJson.put("queries", tfsUtils.getProjectQueries(pid, "all", "1", almAccount));
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Runs a TFS query and returns a map with status, items (a JSON string with queryType and
	 * workItems), projects (a set of {id, name} maps) and relations (the link type names found).
	 * When isquery is exactly "true", qid holds WIQL query text. Any other value treats qid as a
	 * saved query id under project pid. The /tfsquery endpoint and the /resync background thread
	 * both rely on this map shape.
	 */
	private HashMap<String, Object> getTfsQueryDetails(String pid, String qid, String isquery, AlmAccount almAccount)
			throws JSONException {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String responseStr = "";
		if (isquery.equals("true")) {
			TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid, almAccount, false);
			// An invalid WIQL response ends the call early with status failure and no projects or
			// items.
			if (!PropertyValidator.isValid(tfsResponse)) {
				responseJson.put("status", "failure");
				responseJson.put("reason", "Invalid WIQL");
				return responseJson;
			}
			responseStr = tfsResponse.getContent();
		} else {
			responseStr = tfsUtils.getWorkItemsByTFSQueryId(pid, qid, almAccount);
		}
		JSONObject responseObj = new JSONObject(responseStr);
		String queryType = responseObj.getString("queryType");
		List<String> itemIds = new ArrayList<String>();
		List<String> relations = new ArrayList<String>();
		// Flat queries list their work items directly. Only the ids are collected, and responseStr
		// keeps the raw response.
		if (queryType.equals("flat")) {
			JSONArray workItemsArray = responseObj.getJSONArray("workItems");
			for (int i = 0; i < workItemsArray.length(); i++) {
				JSONObject wiObject = workItemsArray.getJSONObject(i);
				String itemId = wiObject.getString("id");
				itemIds.add(itemId);
			}
		} else {
			// Tree and one-hop queries return workItemRelations. Only entries with no source and a
			// present target, which are the top-level rows, become work items. Every non-null rel
			// is recorded, duplicates included. For example, [{source:null,target:{id:1}},
			// {source:{id:1},target:{id:2},rel:"Child"}] gives itemIds [1] and relations
			// ["Child"].
			JSONObject responseObject = new JSONObject();
			JSONArray workItemsArray = new JSONArray();
			JSONArray workItemsRelationsArray = responseObj.getJSONArray("workItemRelations");
			List<String> subItemIds = new ArrayList<String>();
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
					String itemId = targetObject.getString("id");
					String itemURL = targetObject.getString("url");
					itemIds.add(itemId);
					workItemObject.put("id", itemId);
					workItemObject.put("url", itemURL);
					workItemsArray.put(workItemObject);
				}
				if (PropertyValidator.isValid(targetObject)) {
					String itemId = targetObject.getString("id");
					subItemIds.add(itemId);
				}
				if (PropertyValidator.isValid(relation)) {
					relations.add(relation);
				}

			}
			// The rebuilt object gives hierarchical results the same {workItems, queryType} shape
			// as flat ones, so callers such as /resync can read workItems in both cases.
			responseObject.put("workItems", workItemsArray);
			responseObject.put("queryType", responseObj.getString("queryType"));
			responseStr = responseObject.toString();
		}
		// projects
		String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
		// Maps project name to project id over the account's projects. The key is the name because
		// work items report their project only through the System.AreaLevel1 name read below.
		HashMap<String, String> projectsMap = new HashMap<String, String>();
		if (PropertyValidator.isValid(tfsProjectStr)) {
			JSONObject dataObjects = new JSONObject(tfsProjectStr);
			dataObjects.getString("count");
			JSONArray projectsArray = dataObjects.getJSONArray("value");
			for (int i = 0; i < projectsArray.length(); i++) {
				JSONObject projectObject = projectsArray.getJSONObject(i);
				String projectId = projectObject.getString("id");
				String projectName = projectObject.getString("name");
				projectsMap.put(projectName, projectId);
			}
		}
		// Ids are fetched in batches of at most 100, so each comma-joined id list stays bounded.
		// For example, 250 ids make three getItems calls with 100, 100 and 50 ids.
		List<List<String>> subSetIds = Lists.partition(new ArrayList<String>(itemIds), 100);
		Set<HashMap<String, String>> projects = new HashSet<>();
		Map<String, String> projectsMapResponse = new HashMap<>();
		for (List<String> subItemIds : subSetIds) {
			String idsItemStr = String.join(",", subItemIds);
			String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
			// A batch whose response does not parse is printed and skipped, and the remaining
			// batches still run.
			try {
				JSONObject dataObjects = new JSONObject(itemsStr);
				JSONArray itemsArray = dataObjects.getJSONArray("value");
				for (int i = 0; i < itemsArray.length(); i++) {
					JSONObject itemObject = itemsArray.getJSONObject(i);
					JSONObject tfsFields = itemObject.getJSONObject("fields");
					// The map keyed by area name keeps each project once, however many items share
					// it. A name absent from the project list maps to a null id.
					String areaPath = tfsFields.getString("System.AreaLevel1");
					projectsMapResponse.put(areaPath, projectsMap.get(areaPath));
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// Turns the name-to-id map into the set of {id, name} maps the clients read.
		for (Iterator<String> keys = projectsMapResponse.keySet().iterator(); keys.hasNext();) {
			String projectName = (String) keys.next();
			HashMap<String, String> project = new HashMap<String, String>();
			project.put("id", projectsMapResponse.get(projectName));
			project.put("name", projectName);
			projects.add(project);
		}
		responseJson.put("status", "success");
		responseJson.put("items", responseStr);
		responseJson.put("projects", projects);
		responseJson.put("relations", relations);
		return responseJson;
	}

	/**
	 * Wraps getTfsQueryDetails for a single request. The ALM client exception gives a 400 with
	 * failure details. A JSONException is only logged, and the reply is then 200 with the map
	 * created here, which is empty because the assignment never happened.
	 */
	@RequestMapping(value = "/tfsquery", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getTFSQueryResults(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String almId = (String) payload.get("almId");
			String pid = (String) payload.get("pid");
			String qid = (String) payload.get("qid");
			String isquery = (String) payload.get("isquery");
			AlmAccount almAccount = almAccountRepository.findOne(almId);
			responseJson = getTfsQueryDetails(pid, qid, isquery, almAccount);
		} catch (BradevanJiraException vJe) {
			responseJson.put("status", "failure");
			responseJson.put("reason", "Invalid response from server");
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Before a TFS filter is applied, checks whether every TFS project that the filter's items
	 * belong to is already loaded on the client (the ids in loadProjects). If any is missing,
	 * success is false and those projects are listed. Otherwise a push carrying the client's
	 * metaMap is broadcast. Filter JSON parse errors are swallowed, which leaves filter null.
	 */
	@RequestMapping(value = "/fetchTFSFilterItems", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchTFSFilterItems(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String filterStr = (String) reqbody.get("filter");
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String almAccountId = null;
		String shouldSave = (String) reqbody.get("shouldSave");
		List<String> loadedProjects = (List<String>) reqbody.get("loadProjects");
		String metaMap = (String) reqbody.get("metaMap");
		ObjectMapper mapper = new ObjectMapper();
		TFSFilter filter = null;
		try {
			filter = mapper.readValue(filterStr, TFSFilter.class);
		} catch (JsonParseException e) {
		} catch (JsonMappingException e) {
		} catch (IOException e) {
		}
		List<String> tfsIds = new ArrayList<String>();
		almAccountId = ((String) reqbody.get("almAccountId"));
		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

		// With shouldSave set, the parsed filter is stamped with the profile user that fetched it
		// and saved as a new ALMFilter on this account before any query runs.
		if (PropertyValidator.isValid(shouldSave) && PropertyValidator.isValid(filter)) {
			filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
			ALMFilter almFilter = new ALMFilter();
			almFilter.setTfsFilter(filter);
			almFilter.setAlmAccount(new AlmAccount(almAccountId));
			almFilter = almFilterRepository.save(almFilter);
		}

		// If the filter records which ALM user fetched it, the tagged account for that user
		// replaces the account for all calls below. Without a recorded user, the loaded account
		// itself is marked as the tagged user.
		if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
			AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
			if (PropertyValidator.isValid(taggedAlmAccount)) {
				almAccount = taggedAlmAccount;
			}
		} else {
			almAccount.setIsTaggedUser(true);
		}

		boolean success = false;
		try {
			String tfsItemIdsStr = null;
			if (filter != null) {
				// A WIQL filter sends its query text wrapped as {query:"..."}. Otherwise the saved
				// query is run by project id and query id.
				if (PropertyValidator.isValid(filter.getIsWiql()) && filter.getIsWiql() == Boolean.TRUE) {
					String queryStr = "{query:\"" + filter.getQueryJSON() + "\"}";
					TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, false);
					tfsItemIdsStr = tfsResponse.getContent();
				} else {
					tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(filter.getTfsProjectId(), filter.getTfsId(),
							almAccount);
				}
				try {
					JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
					String queryType = jsonObject.getString("queryType");
					List<String> relations = new ArrayList<String>();
					// Same parsing as getTfsQueryDetails: flat results give ids directly, and
					// hierarchical results keep only top-level targets.
					if (queryType.equals("flat")) {
						JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
						for (int i = 0; i < workItemsArray.length(); i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.getString("id");
							tfsIds.add(itemId);
						}
					} else {
						JSONArray workItemsArray = new JSONArray();
						JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<String>();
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
								String itemId = targetObject.getString("id");
								String itemURL = targetObject.getString("url");
								tfsIds.add(itemId);
								workItemObject.put("id", itemId);
								workItemObject.put("url", itemURL);
								workItemsArray.put(workItemObject);
							}
							if (PropertyValidator.isValid(targetObject)) {
								String itemId = targetObject.getString("id");
								subItemIds.add(itemId);
							}
							if (PropertyValidator.isValid(relation)) {
								relations.add(relation);
							}

						}
					}
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String, String> projectsMap = new HashMap<String, String>();
					if (PropertyValidator.isValid(tfsProjectStr)) {
						JSONObject dataObjects = new JSONObject(tfsProjectStr);
						JSONArray projectsArray = dataObjects.getJSONArray("value");
						for (int i = 0; i < projectsArray.length(); i++) {
							JSONObject projectObject = projectsArray.getJSONObject(i);
							String projectId = projectObject.getString("id");
							String projectName = projectObject.getString("name");
							projectsMap.put(projectName, projectId);
						}
					}
					// Area names are resolved in batches of 100 ids, as in getTfsQueryDetails, to
					// find which projects the items belong to.
					List<List<String>> subSetIds = Lists.partition(new ArrayList<String>(tfsIds), 100);
					Map<String, String> projectsMapResponse = new HashMap<>();
					for (List<String> subItemIds : subSetIds) {
						String idsItemStr = String.join(",", subItemIds);
						String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for (int i = 0; i < itemsArray.length(); i++) {
								JSONObject itemObject = itemsArray.getJSONObject(i);
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								projectsMapResponse.put(areaPath, projectsMap.get(areaPath));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}

					// Returns only the projects the client has not loaded. For example, items in
					// projects A (id p1) and B (id p2) with loadProjects ["p1"] give projects
					// [{id:p2, name:B}] and reason projectsNotLoaded.
					ArrayList<HashMap<String, String>> projectsNeedToBeLoaded = new ArrayList<>();
					for (Iterator<String> keys = projectsMapResponse.keySet().iterator(); keys.hasNext();) {
						String projectName = (String) keys.next();
						HashMap<String, String> project = new HashMap<String, String>();
						String pid = projectsMapResponse.get(projectName);
						if (!loadedProjects.contains(pid)) {
							project.put("id", pid);
							project.put("name", projectName);
							projectsNeedToBeLoaded.add(project);
						}
					}

					if (projectsNeedToBeLoaded.size() > 0) {
						responseJson.put("reason", "projectsNotLoaded");
						responseJson.put("projects", projectsNeedToBeLoaded);
					} else {
						success = true;
						responseJson.put("success", true);
					}
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			// The push goes out only when every project was already loaded. It carries isTFS and
			// the client's metaMap.
			if (success) {
				JSONObject pushJson = new JSONObject();
				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			}
			responseJson.put("success", success);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping("/filter/{filterId}")
	public @ResponseBody ResponseEntity<Object> getFilterData(@PathVariable("filterId") String almAccId,
			HttpServletRequest request) {
		try {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Delegates with a null argument to SolutionService. Failures are logged and give a 400 with
	 * no body.
	 */
	@RequestMapping("/getAllAccessibleBoards")
	public @ResponseBody ResponseEntity<Object> getAllAccessibleBoards() {
		try {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson = solutionService.getAllAccessibleBoards(null);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Builds the board-picker data for the current user: active PI sessions in the workspaces the
	 * user can reach, all solution boards, ALM accounts, and the current company's users who are
	 * not archived. Admins and super admins reach every workspace. Other users reach those granted
	 * to them or to one of their groups. Any failure gives success false with a 200.
	 */
	@RequestMapping("/boards")
	public @ResponseBody ResponseEntity<Object> getBoards(@RequestBody Map<String, Object> requestBody) {
		String requestId = (String) requestBody.get("requestId");
		// The user entity comes from the security principal's context map under the key "user".
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User currentUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			List<SolutionBoard> solutionBoards = new ArrayList<>();
			List<Session> piBoards = null;
			ArrayList<Session> activePiBoards = new ArrayList<>();
			Set<WorkSpace> workSpaces = new HashSet<>();
			List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
			if (PropertyValidator.isValid(currentUser) && (currentUser.getIsAdmin() || currentUser.getIsSuperAdmin())) {
				workSpaces = Sets.newHashSet(workSpaceRepository.findAll());
				for (WorkSpace workSpace : workSpaces) {
					// For admins, access roles are only built in memory, one per workspace, and
					// are never saved.
					WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
					accessRole.setWorkSpace(workSpace);
					accessRole.setUser(currentUser);
					workSpaceAccessRoles.add(accessRole);
				}
			} else {
				// Queries the raw workSpaceAccessRole collection by DBRef id: a role matches when
				// its user is the current user or its group is one of the user's groups. Group ids
				// are turned into ObjectId so they compare equal to the stored reference ids.
				Query query = new Query();
				List<ObjectId> groupIds = currentUser.getGroups().stream().map(ObjectId::new)
						.collect(Collectors.toList());
				Criteria criteria = new Criteria();
				criteria.orOperator(Criteria.where("user.$id").is(new ObjectId(currentUser.getId())),
						Criteria.where("group.$id").in(groupIds));
				query.addCriteria(criteria);

				DBCursor dbCursorPrefix = customRepository.getMongoTemplate().getCollection("workSpaceAccessRole")
						.find(query.getQueryObject());
				List<DBObject> accessRoles = dbCursorPrefix.toArray();
				if (PropertyValidator.isValid(accessRoles)) {
					List<String> workSpaceIds = new ArrayList();
					for (DBObject workSpaceAccessRole : accessRoles) {
						// Roles without a workspace reference are skipped. If no ids remain,
						// workSpaces stays empty, and no PI sessions or solution boards are
						// returned.
						DBRef workSpaceRef = (DBRef) workSpaceAccessRole.get("workSpace");
						if (PropertyValidator.isValid(workSpaceRef)
								&& PropertyValidator.isValid(workSpaceRef.getId())) {
							workSpaceIds.add(String.valueOf(workSpaceRef.getId()));
						}
					}
					if (!workSpaceIds.isEmpty()) {
						workSpaces = Sets.newHashSet(workSpaceRepository.findByIdIn(workSpaceIds));
					}
				}
			}

			// Solution boards are loaded only when at least one workspace is reachable, and
			// findAll returns every solution board without filtering by workspace.
			if (PropertyValidator.isValid(workSpaces)) {
				piBoards = sessionRepository.findSessionsByWorkSpaceIn(new ArrayList<>(workSpaces));
				if (PropertyValidator.isValid(piBoards)) {
					for (Session piBoard : piBoards) {
						// A rowStatus of 0 marks an active session, and archiveBoard uses 1 for
						// archived. Each session's workspace is replaced by a stub holding only
						// the id, so the response does not carry the full workspace.
						if (piBoard.getRowStatus() == 0) {
							activePiBoards.add(piBoard);
							WorkSpace tempWorkspace = new WorkSpace();
							tempWorkspace.setId(piBoard.getWorkSpace().getId());
							piBoard.setWorkSpace(tempWorkspace);
						}
					}
				}
				solutionBoards = solutionBoardRepository.findAll();
			}
			// ALM accounts come from the sync service with true, and users are limited to the
			// current company with archived memberships left out.
			List<AlmAccount> almAccount = almSyncService.fetchJiraAccount(true);
			List<User> usersAll = userRepository.findUsersByUserCompanies_Company_IdAndUserCompanies_isArchive(
					UserContextUtil.getUserContext().getCurrentCompany().getId(), false);
			responseJson.put("solutionBoards", solutionBoards);
			responseJson.put("piBoards", activePiBoards);
			responseJson.put("almAccounts", almAccount);
			responseJson.put("users", usersAll);
			responseJson.put("success", true);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Exceptions from SolutionService are only logged, so a failure answers 200 with an empty map.
	 */
	@RequestMapping("/starredBoards")
	public @ResponseBody ResponseEntity<Object> getStarredBoards() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			responseJson = solutionService.getStarredBoards();
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Passes the raw body to SolutionService. Errors are logged and give 200 with an empty map.
	 */
	@RequestMapping("/starABoard")
	public @ResponseBody ResponseEntity<Object> starABoard(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			responseJson = solutionService.starABoard(requestBody);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * For each PI session of the board, collects TFS link types as {alm, linkTypes, session}
	 * entries. A session with Jira almConfigurations takes the first branch and adds no entry, so
	 * Jira wins over TFS when both are set.
	 */
	@RequestMapping("/tfsAlmMeta1/{solutionId}")
	public @ResponseBody ResponseEntity<Object> getAlmMeta1(@PathVariable String solutionId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
		List<Session> sessions = sessionRepository.findByIdIn(solutionBoard.getPiSessions());
		ArrayList<HashMap> linkTypesArray = new ArrayList<HashMap>();
		if (PropertyValidator.isValid(sessions)) {
			for (Session session : sessions) {
				AlmAccount almAccount = null;
				if (PropertyValidator.isValid(session.getAlmConfigurations())) {
					almAccount = session.getAlmConfigurations().get(0).getAlmAccount();
				} else if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
					almAccount = session.getTfsAlmConfigurations().getAlmAccount();
					HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount,
							false);
					String linkTypes = ((String) linkTypesResult.get("linkTypes"));
					HashMap<String, Object> linkType = new HashMap<String, Object>();
					linkType.put("alm", almAccount);
					linkType.put("linkTypes", linkTypes);
					linkType.put("session", session);
					linkTypesArray.add(linkType);
				}
			}
		}
		responseJson.put("linkTypes", linkTypesArray);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Returns the requested sessions, each active one (rowStatus 0) carrying a reduced activeState
	 * with only the id and title of its active session board's state. Archived sessions are
	 * returned too, but without a state, because their boards are never loaded.
	 */
	@RequestMapping("/pi-boards-states")
	public @ResponseBody ResponseEntity<Object> getPiBoardsStates(@RequestBody Map<String, Object> requestBody) {
		List<String> sessionIds = ((List<String>) requestBody.get("sessionIds"));
		List<Session> piBoards = sessionRepository.findByIdIn(sessionIds);
		ArrayList<String> sessionBoardIds = new ArrayList<>();
		if (PropertyValidator.isValid(piBoards)) {
			for (Session piBoard : piBoards) {
				if(piBoard.getRowStatus() == 0){
					sessionBoardIds.add(piBoard.getActiveSessionBoard());
				}
			}
		}
		List<SessionBoard> activeSessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);
		if (PropertyValidator.isValid(activeSessionBoards)) {
			// Maps board id to board so each session finds its active board in one lookup.
			HashMap<String, SessionBoard> activeSessionBoardsMap = new HashMap<>();
			activeSessionBoards.forEach(sb -> {
				SessionBoard board = activeSessionBoardsMap.put(sb.getId(), sb);
			});
			for (Session piBoard : piBoards) {
				SessionBoard activeSessionBoard = activeSessionBoardsMap.get(piBoard.getActiveSessionBoard());
				if (PropertyValidator.isValid(activeSessionBoard)) {
					State state = activeSessionBoard.getState();
					State stateMin = new State();
					stateMin.setId(state.getId());
					stateMin.setTitle(state.getTitle());
					piBoard.setActiveState(stateMin);
				}
			}
		}
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("piBoards", piBoards);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Loads a solution board and decorates it for display: the active session boards of its PI
	 * sessions with ordered dependency statuses, TFS custom fields, ALM link types per session and
	 * per solution ALM setting, company users, system link types and the board's TFS projects. PI
	 * entries that point to deleted sessions are dropped from the board. If the board is missing
	 * or has no PI sessions, the decoration is skipped and only the users and lists that follow
	 * are added.
	 */
	@RequestMapping("/board/{id}")
	public @ResponseBody ResponseEntity<Object> getBoard(@PathVariable("id") String id) {
		SolutionBoard board = solutionBoardRepository.findOne(id);
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getPiSessions())) {
			List<String> sessionBoardIds = new ArrayList<String>();
			List<Session> sessions = sessionRepository.findByIdIn(board.getPiSessions());
			// Records the ids of sessions that still exist. It is used later to drop stale
			// piSessions and piBoards entries.
			HashMap<String, String> validSessions = new HashMap<>();
			sessions.forEach(session -> {
				validSessions.put(session.getId(), session.getId());
				sessionBoardIds.add(session.getActiveSessionBoard());
			});
			List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);
			if (PropertyValidator.isValid(sessionBoards)) {
				for (SessionBoard sessionBoard : sessionBoards) {
					boolean addWorkflow = false;
					// A session without a dependency workflow gets the first workflow of type
					// "Dependency", or a default one made by the TFS service when none exists. The
					// session is saved, so this assignment happens only once.
					if (!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())) {
						List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("Dependency");
						if (PropertyValidator.isValid(workFlowList)) {
							sessionBoard.getSession().setDependencyWorkFlow(workFlowList.get(0));
						} else {
							sessionBoard.getSession().setDependencyWorkFlow(tfSservice.createDefaultDependencyWorkflow());
						}
						addWorkflow = true;
					}
					if (addWorkflow) {
						sessionRepository.save(sessionBoard.getSession());
					}
					List<Status> dependencyStatuses = statusRepository
							.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
					WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
					List<Status> sortedStatuses = new ArrayList<Status>();
					Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();
					// statusSequence is a comma-separated list of status ids that sets the display
					// order. For example, "s3,s1" over statuses s1, s2 and s3 gives [s3, s1], and
					// a status missing from the sequence is left out. Without a sequence, the
					// repository order is kept.
					if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
						String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
						for (Status status : dependencyStatuses) {
							sortedStatusesMap.put(status.getId(), status);
						}
						for (String statusId : sortedStatusIds) {
							sortedStatuses.add(sortedStatusesMap.get(statusId));
						}
						sessionBoard.getSession().getDependencyWorkFlow().setStatuses(sortedStatuses);
					} else {
						sessionBoard.getSession().getDependencyWorkFlow().setStatuses(dependencyStatuses);
					}
				}
			}
			board.setPiSessionBoards(new ArrayList<SessionBoard>());
			board.getPiSessionBoards().addAll(sessionBoards);
			ArrayList<HashMap<String, Object>> piBoardAlmLinkTypes = new ArrayList<HashMap<String, Object>>();
			ArrayList<HashMap<String, String>> selectedTfsCustomFields = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> duplicationCheckMap = new HashMap<>();
			for (SessionBoard sessionBoard : board.getPiSessionBoards()) {
				if (PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())) {
					List<Status> dependencyStatuses = statusRepository
							.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
					WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
					List<Status> sortedStatuses = new ArrayList<Status>();
					Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();
					if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
						String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
						for (Status status : dependencyStatuses) {
							sortedStatusesMap.put(status.getId(), status);
						}
						for (String statusId : sortedStatusIds) {
							sortedStatuses.add(sortedStatusesMap.get(statusId));
						}
						sessionBoard.getSession().getDependencyWorkFlow().setStatuses(sortedStatuses);
					} else {
						sessionBoard.getSession().getDependencyWorkFlow().setStatuses(dependencyStatuses);
					}
				}
				// Merges the selected custom fields of the TFS projects of every session, keeping
				// only the first field for each referenceName.
				if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
					List<TFSProject> tfsProjects = tfsProjectRepository
							.findProjectBySessionId(sessionBoard.getSession().getId());
					if (PropertyValidator.isValid(tfsProjects)) {
						for (TFSProject tfsProject : tfsProjects) {
							if (PropertyValidator.isValid(tfsProject.getSelectedFields())) {
								for (HashMap<String, String> tfsFeild : tfsProject.getSelectedFields()) {
									String referenceName = tfsFeild.get("referenceName");
									if (!duplicationCheckMap.containsKey(referenceName)) {
										duplicationCheckMap.put(referenceName, referenceName);
										selectedTfsCustomFields.add(tfsFeild);
									}
								}
							}
						}
					}
				}
				
				// TFS configuration is checked before Jira configuration. TFS link types arrive as
				// one string and Jira link types as a list, and each entry is tagged with its
				// sessionBoardId so the client can match it.
				if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
					AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
					HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount,
							false);
					String linkTypes = ((String) linkTypesResult.get("linkTypes"));
					HashMap<String, Object> linkType = new HashMap<String, Object>();
					linkType.put("alm", almAccount);
					linkType.put("sessionBoardId", sessionBoard.getId());
					linkType.put("linkTypes", linkTypes);
					piBoardAlmLinkTypes.add(linkType);
				} else if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
					AlmAccount almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
					List<JiraIssueLinkType> linkTypes = almSyncService.retrieveJiraIssueLinkTypesList(almAccount,
							false);
					HashMap<String, Object> linkType = new HashMap<String, Object>();
					linkType.put("alm", almAccount);
					linkType.put("sessionBoardId", sessionBoard.getId());
					linkType.put("linkTypes", linkTypes);
					piBoardAlmLinkTypes.add(linkType);
				}
			}
			responseJson.put("piBoardTfsSelectedFeilds", selectedTfsCustomFields);
			responseJson.put("piBoardAlmLinkTypes", piBoardAlmLinkTypes);

			ArrayList<HashMap<String, Object>> solutionAlmSettings = new ArrayList<HashMap<String, Object>>();
			// Each solution-level ALM setting gets link types by account type. Types other than
			// "tfs" and "jira" are ignored.
			if (PropertyValidator.isValid(board.getSolutionAlmSettings())) {
				for (SolutionAlmSettings settings : board.getSolutionAlmSettings()) {
					AlmAccount almAccount = almAccountRepository.findById(settings.getAlmAccountId());
					if (almAccount.getType().equals("tfs")) {
						HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount,
								false);
						String linkTypes = ((String) linkTypesResult.get("linkTypes"));
						HashMap<String, Object> linkType = new HashMap<String, Object>();
						linkType.put("alm", almAccount);
						linkType.put("linkTypes", linkTypes);
						solutionAlmSettings.add(linkType);
					} else if (almAccount.getType().equals("jira")) {
						List<JiraIssueLinkType> linkTypes = almSyncService.retrieveJiraIssueLinkTypesList(almAccount,
								false);
						HashMap<String, Object> linkType = new HashMap<String, Object>();
						linkType.put("alm", almAccount);
						linkType.put("linkTypes", linkTypes);
						solutionAlmSettings.add(linkType);
					}
				}
			}
			responseJson.put("almSettingsAlmLinkTypes", solutionAlmSettings);
			ArrayList<String> piSessions = new ArrayList<String>();
			ArrayList<HashMap<String, String>> piBoards = new ArrayList<HashMap<String, String>>();
			// Keeps only PI ids and PI board entries whose session still exists. This changes the
			// board in memory only.
			for (String sessionId : board.getPiSessions()) {
				if (PropertyValidator.isValid(validSessions.get(sessionId))) {
					piSessions.add(sessionId);
				}
			}
			for (HashMap<String, String> piboard : board.getPiBoards()) {
				if (PropertyValidator.isValid(validSessions.get(piboard.get("sessionId")))) {
					piBoards.add(piboard);
				}
			}
			board.setPiBoards(piBoards);
			board.setPiSessions(piSessions);

			// The solution board gets a default dependency workflow the same way as the sessions.
			// Because the save happens after the pruning above, it also stores the pruned PI
			// lists.
			boolean addWorkflow = false;
			if (!PropertyValidator.isValid(board.getDependencyWorkFlow())) {
				List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("Dependency");
				if (PropertyValidator.isValid(workFlowList)) {
					board.setDependencyWorkFlow(workFlowList.get(0));
				} else {
					board.setDependencyWorkFlow(tfSservice.createDefaultDependencyWorkflow());
				}
				addWorkflow = true;
			}
			if (addWorkflow) {
				solutionBoardRepository.save(board);
			}
			List<Status> dependencyStatuses = statusRepository.findByWorkFlow(board.getDependencyWorkFlow());
			WorkFlow workFlow = board.getDependencyWorkFlow();
			List<Status> sortedStatuses = new ArrayList<Status>();
			Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();
			if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
				String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
				for (Status status : dependencyStatuses) {
					sortedStatusesMap.put(status.getId(), status);
				}
				for (String statusId : sortedStatusIds) {
					sortedStatuses.add(sortedStatusesMap.get(statusId));
				}
				board.getDependencyWorkFlow().setStatuses(sortedStatuses);
			} else {
				board.getDependencyWorkFlow().setStatuses(dependencyStatuses);
			}
		}
		List<User> users = new ArrayList<>();
		List<User> usersAll = userRepository
				.findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());
		// Keeps users whose membership in the current company is active, as checked by
		// isLoggedInCompanyUser.
		for (User user : usersAll) {
			if (isLoggedInCompanyUser(user)) {
				users.add(user);
			}
		}
		responseJson.put("users", users);
		responseJson.put("board", board);
		// System link types are created on first use when none exist.
		List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
		if (!PropertyValidator.isValid(kendisLinkTypes)) {
			kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
		}
		responseJson.put("kendisLinkTypes", kendisLinkTypes);
		List<TFSProject> tfsProjects = tfsProjectRepository.findBySolutionId(board.getId());
		if (PropertyValidator.isValid(tfsProjects)) {
			// Each TFS project of the solution gets its item types, its workflow and the
			// workflow's statuses. Each status's item type is replaced by a stub with only the id
			// and title.
			for (int i = 0; i < tfsProjects.size(); i++) {
				TFSProject project = tfsProjects.get(i);
				List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySolutionIdAndTfsProjectId(board.getId(),
						project.getTfsId());
				project.setItemTypes(itemTypes);
				WorkFlow workflow = workFlowRepository.findBySolutionIdAndTfsProjectId(board.getId(), project.getTfsId());
				project.setWorkFlow(workflow);
				List<Status> workflowStatuses = statusRepository.findByWorkFlow(workflow);
				if (PropertyValidator.isValid(workflowStatuses)) {
					workflowStatuses.forEach(st -> {
						WorkFlowItemType itemType = new WorkFlowItemType();
						itemType.setId(st.getWorkFlowItemType().getId());
						itemType.setTitle(st.getWorkFlowItemType().getTitle());
						st.setWorkFlowItemType(itemType);
					});
				}
				workflow.setStatuses(workflowStatuses);
			}
		}
		responseJson.put("tfsProjects", tfsProjects);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Returns the child items of the given item. A stub Item holding only the id is used as the
	 * parent in the query.
	 */
	@RequestMapping("/item/{id}")
	public @ResponseBody ResponseEntity<Object> getItem(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		List<Item> subItems = itemRepository.findByParent(new Item(id));
		responseJson.put("subItems", subItems);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * The service takes the session board id first and the solution id second, which is the
	 * reverse of the path order.
	 */
	@RequestMapping("/piboard/{solutionId}/{sessionBoardId}")
	public Map<String, Object> getPIBoard(@PathVariable("solutionId") String solutionId,
			@PathVariable("sessionBoardId") String sessionBoardId) {
		return solutionService.getPiBoardData(sessionBoardId, solutionId);
	}

	/**
	 * Removes a solution board. The solution's links are first stripped from items that also sit
	 * on session boards (caller "board"), so those surviving items keep no dangling links. Items
	 * that exist only on this solution, its epic-feature records and the board itself are deleted
	 * after that.
	 */
	@RequestMapping("/board/delete")
	public @ResponseBody ResponseEntity<Object> deleteBoard(@RequestBody Map<String, Object> requestBody) {
		String solutionId = (String) requestBody.get("solutionId");
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SolutionBoard solution = solutionBoardRepository.findOne(solutionId);
		if (PropertyValidator.isValid(solution)) {
			List<ItemLink> itemLinks = itemLinkRepository.findBySolutionId(solutionId);
			removeItemLinksFromItems(itemLinks, "board", null);
			itemRepository.deleteBySolutionBoardIdAndSessionBoardsIsNull(solutionId);
			epicFeaturesRepository.deleteBySolutionBoardId(solutionId);
			solutionBoardRepository.delete(solutionId);
			responseJson.put("status", "success");
			responseJson.put("solutionId", solutionId);
		} else {
			responseJson.put("status", "failure");
			responseJson.put("code", "0");
			responseJson.put("reason", "Solution Board does't exist");
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * An archive value of true sets rowStatus 1. A false or missing value sets 0, which unarchives
	 * the board.
	 */
	@RequestMapping("/board/togglearchive")
	public @ResponseBody ResponseEntity<Object> archiveBoard(@RequestBody Map<String, Object> requestBody) {
		String solutionId = (String) requestBody.get("solutionId");
		Boolean archive = (Boolean) requestBody.get("archive");
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SolutionBoard solution = solutionBoardRepository.findOne(solutionId);
		if (PropertyValidator.isValid(solution)) {
			if (PropertyValidator.isValid(archive) && archive) {
				solution.setRowStatus(1);
			} else {
				solution.setRowStatus(0);
			}
			solutionBoardRepository.save(solution);
			responseJson.put("status", "success");
			responseJson.put("solutionId", solutionId);
		} else {
			responseJson.put("status", "failure");
			responseJson.put("code", "0");
			responseJson.put("reason", "Solution Board does't exist");
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Saves a solution board. For an existing board, the saved and new piBoards lists are compared
	 * by sessionId: for example, saved {A,B} and new {B,C} give removed {A} and added {C}. The
	 * stored board absorbs the request through copy and is saved in its place. Links and
	 * epic-feature records of removed sessions are cleaned after the save, and the response
	 * includes the active session boards of all listed sessions.
	 */
	@RequestMapping("/board/save")
	public @ResponseBody ResponseEntity<Object> saveBoard(@RequestBody SolutionBoard board) {
		String metaMap = board.getMetaMap();
		try {
			HashMap<String, Boolean> removedSessionMap = new HashMap<String, Boolean>();
			HashMap<String, Boolean> addedSessionMap = new HashMap<String, Boolean>();
			if (PropertyValidator.isValid(board.getId())) {
				SolutionBoard savedBoard = solutionBoardRepository.findByIdIn(board.getId());
				if (PropertyValidator.isValid(board.getPiBoards())) {
					List<HashMap<String, String>> savedPiBoards = savedBoard.getPiBoards();
					if (PropertyValidator.isValid(savedPiBoards)) {
						// Every saved session starts as "removed". Each one that also appears in
						// the new list is taken back out, and new ids not found there are recorded
						// as added.
						savedPiBoards.forEach(piboard -> {
							Boolean b = removedSessionMap.put(piboard.get("sessionId"), true);
						});
					}
					List<HashMap<String, String>> newPiBoards = board.getPiBoards();
					ArrayList<String> piSessions = new ArrayList<String>();
					if (PropertyValidator.isValid(newPiBoards)) {
						newPiBoards.forEach(piboard -> {
							piSessions.add(piboard.get("sessionId"));
							if (PropertyValidator.isValid(removedSessionMap.get(piboard.get("sessionId")))) {
								removedSessionMap.remove(piboard.get("sessionId"));
							} else {
								addedSessionMap.put(piboard.get("sessionId"), true);
							}
						});
					}
					// piSessions is rebuilt from the new piBoards so the two lists stay in step.
					board.setPiSessions(piSessions);
				}
				savedBoard.copy(board);
				board = savedBoard;
			}
			board = solutionBoardRepository.save(board);
			ArrayList<String> allSessionIds = new ArrayList<String>();
			if (PropertyValidator.isValid(board.getPiBoards())) {
				for (HashMap<String, String> piBoard : board.getPiBoards()) {
					allSessionIds.add(piBoard.get("sessionId"));
				}
			}
			// Runs after the save, so cleanup works against the updated board.
			if (!removedSessionMap.isEmpty()) {
				for (String id : removedSessionMap.keySet()) {
					removePiFromSolutionBoard(id, board);
				}
			}

			List<Session> sessions = sessionRepository.findByIdIn(allSessionIds);
			if (PropertyValidator.isValid(sessions)) {
				List<String> sessionBoardIds = new ArrayList<String>();
				for (Session session : sessions) {
					if (PropertyValidator.isValid(addedSessionMap.get(session.getId()))) {
						addPiInSolutionBoard(session, board);
					}
					if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
						sessionBoardIds.add(session.getActiveSessionBoard());
					}

				}
				List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);
				board.setPiSessionBoards(sessionBoards);
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				responseJson.put("board", board);
				responseJson.put("status", "success");
				JSONObject pushJson = new JSONObject();
				try {
					pushJson.put("type", "Solution");
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			} else {
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				responseJson.put("status", "failure");
				responseJson.put("code", "0");
				responseJson.put("reason", "No Pi board attached.");
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Finds this solution's links whose source or target session is the removed session, strips
	 * them from every affected item (caller "pi"), deletes the link documents, and then deletes
	 * the session's epic-feature records on this board.
	 */
	private void removePiFromSolutionBoard(String sessionId, SolutionBoard solutionBoard) {
		List<ItemLink> itemLinks = mongoTemplate.find(new Query(Criteria.where("solutionId").is(solutionBoard.getId())
				.orOperator(Criteria.where("sourceSessionId").is(sessionId),
						Criteria.where("targetSessionId").is(sessionId))), ItemLink.class);
		removeItemLinksFromItems(itemLinks, "pi", null);
		epicFeaturesRepository.deleteBySolutionBoardIdAndSessionId(solutionBoard.getId(), sessionId);

	}

	private void addPiInSolutionBoard(Session session, SolutionBoard solutionBoard) {
	}

	/**
	 * Removes the given links from the solution link lists of the items they join, saves those
	 * items and then deletes the link documents. caller "board" loads only items that are on
	 * session boards, while "pi" and "items" load every matching item. Items in ignoreList are not
	 * edited, because callers pass items they are about to delete.
	 */
	private void removeItemLinksFromItems(List<ItemLink> itemLinks, String caller, List<String> ignoreList) {
		HashMap<String, Boolean> ignoreMap = new HashMap<String, Boolean>();
		if (PropertyValidator.isValid(ignoreList)) {
			ignoreList.forEach(id -> {
				Boolean b = ignoreMap.put(id, true);
			});
		}
		ArrayList<Item> itemsToSave = new ArrayList<Item>();
		ArrayList<String> sourceItemIds = new ArrayList<String>();
		ArrayList<String> targeItemIds = new ArrayList<String>();
		HashMap<String, Boolean> itemLinkMapById = new HashMap<String, Boolean>();
		// One map removes duplicate ids across both lists, so an item id goes only into the first
		// list, source or target, in which it is seen.
		HashMap<String, Boolean> tempMapId = new HashMap<String, Boolean>();
		if (PropertyValidator.isValid(itemLinks)) {
			itemLinks.forEach(link -> {
				itemLinkMapById.put(link.getId(), true);
				if (tempMapId.get(link.getSourceItemId()) == null) {
					sourceItemIds.add(link.getSourceItemId());
					tempMapId.put(link.getSourceItemId(), true);
				}
				if (tempMapId.get(link.getTargetItemId()) == null) {
					targeItemIds.add(link.getTargetItemId());
					tempMapId.put(link.getTargetItemId(), true);
				}
			});
		}
		List<Item> sourceItems = null;
		List<Item> targetItems = null;
		if (caller.equals("board")) {
			sourceItems = itemRepository.findItemByIdInAndSessionBoardsIsNotNull(sourceItemIds);
			targetItems = itemRepository.findItemByIdInAndSessionBoardsIsNotNull(targeItemIds);
		} else if (caller.equals("pi")) {
			sourceItems = itemRepository.findItemByIdIn(sourceItemIds);
			targetItems = itemRepository.findItemByIdIn(targeItemIds);
		} else if (caller.equals("items")) {
			sourceItems = itemRepository.findItemByIdIn(sourceItemIds);
			targetItems = itemRepository.findItemByIdIn(targeItemIds);
		}
		if (PropertyValidator.isValid(sourceItems)) {
			for (Item item : sourceItems) {
				if (!PropertyValidator.isValid(ignoreMap.get(item.getId()))) {
					ArrayList<ItemLink> list = item.getSolutionSourceItemLinks();
					if (PropertyValidator.isValid(list)) {
						// Index-based removal steps i back after each remove so the element that
						// shifts into place is still checked. For example, with [L1,L2,L3] and L1
						// and L2 listed, both are removed and [L3] remains.
						for (int i = 0; i < list.size(); i++) {
							if (PropertyValidator.isValid(itemLinkMapById.get(list.get(i).getId()))) {
								list.remove(i);
								i--;
							}
						}
						// An item is saved whenever its list was non-empty, even if no entry was
						// removed.
						itemsToSave.add(item);
					}
				}
			}
		}
		if (PropertyValidator.isValid(targetItems)) {

			for (Item item : targetItems) {
				if (!PropertyValidator.isValid(ignoreMap.get(item.getId()))) {
					ArrayList<ItemLink> list = item.getSolutionTargetItemLinks();
					if (PropertyValidator.isValid(list)) {
						for (int i = 0; i < list.size(); i++) {
							if (PropertyValidator.isValid(itemLinkMapById.get(list.get(i).getId()))) {
								list.remove(i);
								i--;
							}
						}
						itemsToSave.add(item);
					}
				}
			}

		}
		// Items are saved before the link documents are deleted.
		if (PropertyValidator.isValid(itemsToSave)) {
			itemRepository.save(itemsToSave);
		}
		if (PropertyValidator.isValid(itemLinks)) {
			itemLinkRepository.delete(itemLinks);
		}
	}

	/**
	 * Appends the body's sessionId and the whole body, which is the PI board entry, to the board's
	 * lists and saves the board. It then returns the session, its active session board and the
	 * entry.
	 */
	@RequestMapping("/board/linkPi/{sid}/{pid}")
	public @ResponseBody ResponseEntity<Object> linkPiBoard(@PathVariable("sid") String sid,
			@RequestBody HashMap<String, String> body) {
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(sid);
		ArrayList<String> sessionIds = solutionBoard.getPiSessions();
		if (!PropertyValidator.isValid(sessionIds)) {
			sessionIds = new ArrayList<String>();
		}
		sessionIds.add(body.get("sessionId"));
		solutionBoard.setPiSessions(sessionIds);
		ArrayList<HashMap<String, String>> piBoards = solutionBoard.getPiBoards();
		if (!PropertyValidator.isValid(piBoards)) {
			piBoards = new ArrayList<HashMap<String, String>>();
		}
		piBoards.add(body);
		solutionBoard.setPiBoards(piBoards);
		solutionBoardRepository.save(solutionBoard);
		Session session = sessionRepository.findOne(body.get("sessionId"));
		SessionBoard sessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("session", session);
		responseJson.put("sessionBoard", sessionBoard);
		responseJson.put("piBoard", body);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Copies color, prefix and sequence from the body into every PI board entry with the same
	 * sessionId, keeping list order. The board is saved and success is returned even when no entry
	 * matched.
	 */
	@RequestMapping("/board/updatePi/{sid}")
	public @ResponseBody ResponseEntity<Object> updatePiBoardInSolution(@PathVariable("sid") String sid,
			@RequestBody HashMap<String, String> body) {
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(sid);
		ArrayList<HashMap<String, String>> piBoards = solutionBoard.getPiBoards();
		ArrayList<HashMap<String, String>> _piBoards = new ArrayList<HashMap<String, String>>();
		if (PropertyValidator.isValid(piBoards)) {
			for (HashMap<String, String> piBoard : piBoards) {
				if (piBoard.get("sessionId").equals(body.get("sessionId"))) {
					piBoard.put("color", body.get("color"));
					piBoard.put("prefix", body.get("prefix"));
					piBoard.put("sequence", body.get("sequence"));
				}
				_piBoards.add(piBoard);
			}
		}
		solutionBoard.setPiBoards(_piBoards);
		solutionBoardRepository.save(solutionBoard);
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("status", "success");
		responseJson.put("piBoard", body);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * The raw body is parsed with Gson, and its jIssue field is itself a JSON string that Jackson
	 * parses into a JiraIssue. A new epic Item is built from the issue and saved, then made the
	 * parent of item itemId. Jackson errors return null, which gives an empty body. Other failures
	 * give a 400.
	 */
	@RequestMapping(value = "/saveExistingEpic", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveExistingEpic(@RequestBody String requestStr) {
		try {
			LOGGER.debug("Inside epic import save result");
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
			String jIssueJson = (String) reqbody.get("jIssue");
			String itemId = (String) reqbody.get("itemId");
			ObjectMapper map = new ObjectMapper();
			JiraIssue jIssue;
			try {
				jIssue = map.readValue(jIssueJson, JiraIssue.class);
				Item epicItem = new Item();
				epicItem.setTitle(jIssue.getFields().getSummary());
				epicItem.setType(jIssue.getItemTypeTobeConvertedInto());
				epicItem.setJiraId(jIssue.getId());
				epicItem.setJiraKey(jIssue.getKey());
				epicItem.setJiraProjectKey(jIssue.getFields().getProject().getKey());
				epicItem.setJiraIssueTypeId(jIssue.getFields().getIssuetype().getId());
				epicItem = itemRepository.save(epicItem);
				responseJson.put("epicItem", epicItem);
				Item featureItem = itemRepository.findOne(itemId);
				featureItem.setParent(epicItem);
				itemRepository.save(featureItem);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			} catch (JsonParseException e) {
				return null;
			} catch (JsonMappingException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Has no request mapping. For each session board with a Jira configuration, it re-syncs the
	 * Feature items that carry a Jira id and key. Features imported through a real filter are
	 * re-synced by running those filters. If no such filter ids exist, all keys are synced in one
	 * "key IN" JQL, with a per-item link mapping taken from each feature's linkTypes and project
	 * key. configurations is set only for Jira sessions, and other sessions collect no ids, so no
	 * sync call reaches them.
	 */
	@ResponseBody
	public ResponseEntity<Object> resyncBoard(List<String> sessionBoardIds) throws Exception {
		List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);
		for (SessionBoard sessionBoard : sessionBoards) {
			Map<String, JiraFilter> featureChildLinkTypeMap = new HashMap<>();
			List<BacklogMappingLinks> featureChildMappingLinks = new ArrayList<>();
			List<String> jiraKeys = new ArrayList<>();
			Set<String> filterIds = new HashSet<>();
			AlmConfigurations configurations = null;
			Session session = sessionBoard.getSession();
			if (PropertyValidator.isValid(session.getAlmConfigurations())) {
				configurations = session.getAlmConfigurations().get(0);
				List<Item> items = itemRepository.findBySessionBoardsIdInAndJiraIdIsNotNullAndType(sessionBoard.getId(),
						Item.Type.Feature.toString());
				for (Item item : items) {
					if (PropertyValidator.isValid(item.getJiraId()) && PropertyValidator.isValid(item.getJiraKey())) {
						jiraKeys.add(item.getJiraKey());
						// A filter id containing "AddExisting" marks an item added on its own,
						// which is synced through its own link mapping instead of a stored filter.
						if (PropertyValidator.isValid(item.getJiraFilter())
								&& !item.getJiraFilter().contains("AddExisting")) {
							filterIds.add(item.getJiraFilter());
						} else {
							BacklogMappingLinks bmlink = new BacklogMappingLinks();
							bmlink.setLinkTypes(item.getLinkTypes());
							bmlink.setProjectKey(item.getJiraProjectKey());
							// Each item gets a new mapping list, so filters in
							// featureChildLinkTypeMap never share one list.
							featureChildMappingLinks = new ArrayList<>();
							featureChildMappingLinks.add(bmlink);
							JiraFilter jfilter = new JiraFilter();
							jfilter.setId(item.getJiraFilter());
							jfilter.setFeatureLinkMappings(featureChildMappingLinks);

							featureChildLinkTypeMap.put(item.getJiraId(), jfilter);
						}
					}
				}
			}
			if (PropertyValidator.isValid(filterIds)) {
				for (String filterId : filterIds) {
					// Only filter ids that match a feature filter of the session's first ALM
					// configuration are re-run.
					if (PropertyValidator.isValid(configurations.getFeatureFilter())) {
						for (JiraFilter filter : configurations.getFeatureFilter()) {
							if (filterId.equals(filter.getId())) {
								almSyncService.retrieveDataAgainstJiraFilter2(filter, configurations.getId(),
										filter.getFeatureLinkMappings(), sessionBoard.getId(), null,
										sessionBoard.getSession().getId(), null, false, false, false, false, null);
							}
						}
					}
				}
			} else if (PropertyValidator.isValid(jiraKeys)) {
				String jiraKeysStr = String.join(",", jiraKeys);
				// For example, keys AB-1 and AB-2 give " key IN (AB-1,AB-2) ", run as an
				// individual sync.
				String jql = " key IN (" + jiraKeysStr + ") ";
				JiraFilter filter = new JiraFilter();
				filter.setIndividualSync(true);
				filter.setJql(jql);
				almSyncService.retrieveDataAgainstJiraFilter2(filter, configurations.getId(), null,
						sessionBoard.getId(), null, sessionBoard.getSession().getId(), featureChildLinkTypeMap, false,
						false, false, false, null);
			}
		}
		return null;
	}

	/**
	 * Exports link data. A type of "csv" selects export type 0, and any other value selects 1. The
	 * download name is the cleaned solution name plus "_dependencies" and the type as extension,
	 * URL-encoded as UTF-8. Errors are logged, and the reply is still 200 with whatever was set.
	 */
	@RequestMapping("/exportDependencies")
	public @ResponseBody ResponseEntity<Object> exportDependencies(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			String solutionName = (String) payload.get("solutionName");
			String type = (String) payload.get("type");
			String headers = (String) payload.get("linkHeaders");
			List<HashMap<String, String>> data = (List<HashMap<String, String>>) payload.get("linkData");
			int exportType = 1;
			if (type.equals("csv")) {
				exportType = 0;
			}
			String filePath = exportService.exportSolutionDepsData(headers, data, exportType, "kendis");
			String cleanedSessionTitle = AlmUtils.cleanText(solutionName);
			String downloadName = AlmUtils.cleanText(cleanedSessionTitle + AlmUtils.cleanText("_dependencies")) + "."
					+ type;
			response.put("srcPath", filePath);
			response.put("name", URLEncoder.encode(downloadName, "UTF-8"));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Delegates link creation to SolutionService, passing the source item's own metaMap for the
	 * push.
	 */
	@RequestMapping("/item/create/itemlinks1/{solutionId}")
	public @ResponseBody ResponseEntity<Object> createItemLink1(@PathVariable("solutionId") String solutionId,
			@RequestBody Item sourceItem) {
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
		HashMap<String, Object> response = solutionService.createItemLinks1(sourceItem, solutionBoard, sourceItem.getMetaMap());
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Jackson convertValue turns the loosely typed maps into an Item and a list of ItemLink before
	 * delegating. Any conversion or service failure gives a 400 "Invalid Input".
	 */
	@RequestMapping("/item/create/itemlinks")
	public @ResponseBody ResponseEntity<Object> createItemLink(@RequestBody HashMap<String, Object> payload) {
		try {
			HashMap<Object, Object> sourceItemMap = ((HashMap<Object, Object>) payload.get("sourceItem"));
			ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = ((ArrayList<LinkedHashMap<Object, Object>>) payload
					.get("itemLinks"));
			String solutionId = ((String) payload.get("solutionId"));
			SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
			ObjectMapper mapper = new ObjectMapper();
			String metaMap = (String) payload.get("metaMap");
			Item sourceItem = mapper.convertValue(sourceItemMap, Item.class);

			ArrayList<ItemLink> itemLinks = mapper.convertValue(itemLinksMap,
					mapper.getTypeFactory().constructCollectionType(ArrayList.class, ItemLink.class));
			HashMap<String, Object> response = solutionService.createItemLinks(itemLinks, sourceItem, solutionBoard, metaMap);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			HashMap<String, Object> response = new HashMap<String, Object>();
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Looks up the item by id and passes it, even when not found, with the link, solution and ALM
	 * ids to SolutionService.deleteAlmLink.
	 */
	@RequestMapping("/item/delete/almlink")
	public @ResponseBody ResponseEntity<Object> deleteAlmLink(@RequestBody HashMap<String, Object> payload) {
		String itemId = (String) payload.get("itemId");
		String solutionId = (String) payload.get("solutionId");
		String almId = (String) payload.get("almId");
		String linkId = (String) payload.get("linkId");
		Item item = itemRepository.findById(itemId);
		String metaMap = (String) payload.get("metaMap");
		HashMap<String, Object> response = solutionService.deleteAlmLink(item, linkId, solutionId, almId, metaMap);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
	/**
	 * Same inputs as /item/delete/almlink, but handled by SolutionService.deleteAlmLink1.
	 */
	@RequestMapping("/item/delete/almlink1")
	public @ResponseBody ResponseEntity<Object> deleteAlmLink1(@RequestBody HashMap<String, Object> payload) {
		String itemId = (String) payload.get("itemId");
		String solutionId = (String) payload.get("solutionId");
		String almId = (String) payload.get("almId");
		String linkId = (String) payload.get("linkId");
		Item item = itemRepository.findById(itemId);
		String metaMap = (String) payload.get("metaMap");
		HashMap<String, Object> response = solutionService.deleteAlmLink1(item, linkId, solutionId, almId, metaMap);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Converts the link maps with Jackson and delegates. Any failure gives a 400 "Invalid Input".
	 */
	@RequestMapping("/item/delete/itemlinks")
	public @ResponseBody ResponseEntity<Object> deleteItemLink(@RequestBody HashMap<String, Object> payload) {
		try {
			ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = ((ArrayList<LinkedHashMap<Object, Object>>) payload
					.get("itemLinks"));
			ObjectMapper mapper = new ObjectMapper();
			ArrayList<ItemLink> itemLinks = mapper.convertValue(itemLinksMap,
					mapper.getTypeFactory().constructCollectionType(ArrayList.class, ItemLink.class));
			String metaMap = (String) payload.get("metaMap");
			HashMap<String, Object> response = solutionService.deleteItemLinks(itemLinks, metaMap);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			HashMap<String, Object> response = new HashMap<String, Object>();
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Deletes the first link in the posted item's itemLinks. The stored owner is found by item id,
	 * or else as any item whose itemLinks contain that link. Without an owner or owner links, only
	 * the link document is deleted. Otherwise the ALM dependencies tied to the link are removed,
	 * the ALM-side link is optionally removed on a background thread, the owner is updated and a
	 * "Links" push is sent. If the stored link is not found, or anything throws, the reply is
	 * success false with 204.
	 */
	@RequestMapping("/item/delete/itemlinks1")
	public @ResponseBody ResponseEntity<Object> deleteItemLink1(@RequestBody Item item) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestMap = g.fromJson(item.getMetaMap(), T.getType());
			Item savedItem = null;
			if (PropertyValidator.isValid(item.getId())) {
				savedItem = itemRepository.findOne(item.getId());
			}
			if (savedItem == null) {
				ArrayList<ItemLink> itemLinks = new ArrayList<ItemLink>();
				itemLinks.add(item.getItemLinks().get(0));
				List<Item> items = itemRepository.findByItemLinksIn(itemLinks);
				if (PropertyValidator.isValid(items)) {
					savedItem = items.get(0);
				}
			}
			ItemLink linkToDel = item.getItemLinks().get(0);
			ItemLink savedLinkToDel = null;
			if (!PropertyValidator.isValid(savedItem) || !PropertyValidator.isValid(savedItem.getItemLinks())) {
				itemLinkRepository.delete(item.getItemLinks().get(0));
				responseJson.put("success", true);
				responseJson.put("linkId", item.getItemLinks().get(0).getId());
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			} else {
				for (ItemLink il : savedItem.getItemLinks()) {
					if (PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId())) {
						if (il.getId().equals(item.getItemLinks().get(0).getId())) {
							savedLinkToDel = il;
							break;
						}
					}
				}
			}
			if (savedLinkToDel != null) {
				final String savedItemTfsId = savedItem.getTfsId();
				// The link's far end is its target feature when one is set, or otherwise its
				// target item.
				final String targetItemId = (savedLinkToDel.getTargetFeatureId() != null)
						? savedLinkToDel.getTargetFeatureId()
						: savedLinkToDel.getTargetItemId();
				Item targetItem = itemRepository.findById(targetItemId);
				ArrayList<ItemJiraDependency> jiraDepToDel = new ArrayList<ItemJiraDependency>();
				// Using the link's ALM link id, the first matching dependency on the owner and on
				// the target is removed and each item is saved at once. Those dependency documents
				// are then deleted and returned as linkedAlmLinks.
				if (PropertyValidator.isValid(savedLinkToDel.getAlmLinkId())) {
					if (PropertyValidator.isValid(savedItem.getJiraDependencies())) {
						for (int i = 0; i < savedItem.getJiraDependencies().size(); i++) {
							ItemJiraDependency link = savedItem.getJiraDependencies().get(i);
							if (PropertyValidator.isValid(link.getJiraDependencyId())) {
								if (link.getJiraDependencyId().equals(savedLinkToDel.getAlmLinkId())) {
									jiraDepToDel.add(link);
									savedItem.getJiraDependencies().remove(i);
									itemRepository.save(savedItem);
									break;
								}
							}
						}
					}
					if (PropertyValidator.isValid(targetItem)) {
						if (PropertyValidator.isValid(targetItem.getJiraDependencies())) {
							for (int i = 0; i < targetItem.getJiraDependencies().size(); i++) {
								ItemJiraDependency link = targetItem.getJiraDependencies().get(i);
								if (PropertyValidator.isValid(link.getJiraDependencyId())) {
									if (link.getJiraDependencyId().equals(savedLinkToDel.getAlmLinkId())) {
										jiraDepToDel.add(link);
										targetItem.getJiraDependencies().remove(i);
										itemRepository.save(targetItem);
										break;
									}
								}
							}
						}
					}
					if (PropertyValidator.isValid(jiraDepToDel)) {
						itemJiraDependencyRepository.delete(jiraDepToDel);
						responseJson.put("linkedAlmLinks", jiraDepToDel);
					}
				}
				List<ItemJiraDependency> linkedAlmLinks = null;
				// The ALM itself is changed only when the stored link has an ALM id and the
				// request set removeAlmLink. The account comes from the owner's first session
				// board session, TFS before Jira, or else from the owner's almId.
				if (PropertyValidator.isValid(savedLinkToDel.getAlmLinkId()) && linkToDel.isRemoveAlmLink()) {
					AlmAccount almAccount = null;
					if (PropertyValidator.isValid(savedItem.getSessionBoards())) {
						if (PropertyValidator
								.isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
							almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
									.getAlmAccount();
						} else if (PropertyValidator
								.isValid(savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations())) {
							almAccount = savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0)
									.getAlmAccount();
						}
					} else {
						almAccount = almAccountRepository.findById(savedItem.getAlmId());
					}
					if (PropertyValidator.isValid(almAccount)) {
						if (almAccount.getType().equals("tfs")) {
							if (item.getItemLinks().get(0).isRemoveAlmLink()) {
								final AlmAccount safeAlmAccount = almAccount;
								// TFS removal runs on a new thread, so the response does not wait
								// for it, and its errors are only logged. Values are copied into
								// final locals for the anonymous class.
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (PropertyValidator.isValid(targetItem)) {
											try {
												tfSservice.removeRelationInTFS(savedItemTfsId, targetItem.getTfsId(),
														safeAlmAccount);
											} catch (Exception e) {
												LOGGER.error(StringUtils.getTraceString(e));
											}
										}
									}
								}).start();
							}
						} else if (item.getItemLinks().get(0).isRemoveAlmLink()
								&& PropertyValidator.isValid(jiraDepToDel)) {
							// The logged-in user is read on the request thread and passed to the
							// worker. Only the first removed dependency's Jira link id is sent.
							final User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
							final String jiraIssueLinkId = jiraDepToDel.get(0).getJiraDependencyId();
							final String almAccountId = almAccount.getId();
							new Thread(new Runnable() {
								@Override
								public void run() {
									almSyncService.deleteIssueLinkInJira(jiraIssueLinkId, almAccountId, loggedInUser);
								}
							}).start();
						}
					}
				}
				// The link document is deleted and removed from the owner, and the removal is
				// recorded as the item's last update before the owner is saved.
				itemLinkRepository.delete(savedLinkToDel);
				savedItem.getItemLinks().remove(savedLinkToDel);
				savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(), savedLinkToDel);
				itemRepository.save(savedItem);
				// The push serializes the item with PushInclusionStrategy in both directions,
				// which controls which fields reach clients. The payload is the request's metaMap
				// with the item and linkId added.
				Gson gsonExclusive = new GsonBuilder()
						.addSerializationExclusionStrategy(new PushInclusionStrategy())
						.addDeserializationExclusionStrategy(new PushInclusionStrategy())
						.create();
				String itemStr = gsonExclusive.toJson(savedItem, new TypeToken<Item>() {
				}.getType());
				JSONObject pushJson = new JSONObject();
				try {
					JSONObject metaMapJson = new JSONObject(item.getMetaMap());
					JSONObject itemJson = new JSONObject(itemStr);
					metaMapJson.put("item", itemJson);
					metaMapJson.put("linkId", savedLinkToDel.getId());
					pushJson.put("type", "Links");
					pushJson.put("metaMap", metaMapJson.toString());
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				responseJson.put("success", true);
				responseJson.put("linkId", savedLinkToDel.getId());
				responseJson.put("item", savedItem);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
		} catch (Exception e) {
		}
		responseJson.put("success", false);
		return new ResponseEntity<Object>(responseJson, HttpStatus.NO_CONTENT);
	}

	/**
	 * Converts the link maps and delegates the update for the given item and session board.
	 * Failures give a 400 "Invalid Input".
	 */
	@RequestMapping("/item/update/itemlinks")
	public @ResponseBody ResponseEntity<Object> updateItemLink(@RequestBody HashMap<String, Object> payload) {
		try {
			ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = ((ArrayList<LinkedHashMap<Object, Object>>) payload
					.get("itemLinks"));
			String itemId = ((String) payload.get("itemId"));
			String sessionBoardId = ((String) payload.get("sessionBoardId"));
			String metaMap = (String) payload.get("metaMap");
			ObjectMapper mapper = new ObjectMapper();
			ArrayList<ItemLink> itemLinks = mapper.convertValue(itemLinksMap,
					mapper.getTypeFactory().constructCollectionType(ArrayList.class, ItemLink.class));

			HashMap<String, Object> response = solutionService.updateItemLink(sessionBoardId, itemId, itemLinks, metaMap);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			HashMap<String, Object> response = new HashMap<String, Object>();
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Invalid Input");
			return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Updates a stored ALM dependency with the posted metadata through setLinkMeta. The reverse
	 * dependency, with source and target swapped, is updated the same way if it exists. For
	 * example, updating A→B also updates B→A. The stored link is synced with the ALM before
	 * saving, and a "Links" push follows.
	 */
	@RequestMapping("/save/almlink")
	public @ResponseBody ResponseEntity<Object> saveJiraLink(@RequestBody ItemJiraDependency dependency) {
		String metaMap = dependency.getMetaMap();
		ArrayList<ItemJiraDependency> linksToSave = new ArrayList<ItemJiraDependency>();
		ItemJiraDependency oldLink = itemJiraDependencyRepository.findOne(dependency.getId());
		if (PropertyValidator.isValid(oldLink)) {
			almSyncService.setLinkMeta(oldLink, dependency);
			linksToSave.add(oldLink);
		}
		if (PropertyValidator.isValid(oldLink.getSourceItemId()) && PropertyValidator.isValid(oldLink.getTargetItemId())) {
			ItemJiraDependency reverseDependency = itemJiraDependencyRepository
					.findBySourceItemIdAndTargetItemId(oldLink.getTargetItemId(), oldLink.getSourceItemId());
			if (PropertyValidator.isValid(reverseDependency)) {
				almSyncService.setLinkMeta(reverseDependency, dependency);
				linksToSave.add(reverseDependency);
			}
		}
		HashMap<String, Object> response = new HashMap<>();
		almSyncService.syncKendisAndAlmLink(oldLink);
		// A workflow status category of "Done", in any case, stamps resolvedOn with the current
		// time on every link being saved.
		for (ItemJiraDependency link : linksToSave) {
			if (dependency.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
				link.setResolvedOn(new Date());
			}
		}
		itemJiraDependencyRepository.save(linksToSave);
		response.put("linksToSave", linksToSave);
		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Links");
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Delegates loading all solution items to SolutionService.
	 */
	@RequestMapping("/items/{solutionId}")
	public @ResponseBody ResponseEntity<Object> getSolutionItems(@PathVariable("solutionId") String solutionId) {
		HashMap<String, Object> response = solutionService.getSolutionData(solutionId);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Looks up a linked TFS project by internal projectId, or by TFS id when no projectId is
	 * given. It then attaches the project's item types, workflow and statuses, replacing each
	 * status's item type with an id-and-title stub. No match gives failure "Project not found"
	 * with 200.
	 */
	@RequestMapping(value = "/gettfsprojects", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getTFSProjects(@RequestBody Map<String, String> payload) {
		String tfsProjectId = payload.get("tfsProjectId");
		String projectId = payload.get("projectId");
		String solutionId = payload.get("solutionId");
		TFSProject project = null;
		if (PropertyValidator.isValid(projectId)) {
			project = tfsProjectRepository.findBySolutionIdAndId(solutionId, projectId);
		} else if (PropertyValidator.isValid(tfsProjectId)) {
			project = tfsProjectRepository.findBySolutionIdAndTfsId(solutionId, tfsProjectId);
		}
		if (PropertyValidator.isValid(project)) {
			List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySolutionIdAndTfsProjectId(solutionId,
					project.getTfsId());
			project.setItemTypes(itemTypes);
			WorkFlow workflow = workFlowRepository.findBySolutionIdAndTfsProjectId(solutionId, project.getTfsId());
			project.setWorkFlow(workflow);
			List<Status> workflowStatuses = statusRepository.findByWorkFlow(workflow);
			if (PropertyValidator.isValid(workflowStatuses)) {
				workflowStatuses.forEach(st -> {
					WorkFlowItemType itemType = new WorkFlowItemType();
					itemType.setId(st.getWorkFlowItemType().getId());
					itemType.setTitle(st.getWorkFlowItemType().getTitle());
					st.setWorkFlowItemType(itemType);
				});
			}
			workflow.setStatuses(workflowStatuses);
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "success");
			responseJson.put("project", project);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("status", "failure");
		responseJson.put("reason", "Project not found");
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Answers at once with an empty map and runs the resync on a new thread. The result, with
	 * metaMap added, is stored as a completed PushResponse (completion 1) under requestId for the
	 * client to collect. An "ALM" push follows when a metaMap was sent.
	 */
	@RequestMapping(value = "/resynctfsprojects", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> resyncTFSProjects(@RequestBody Map<String, String> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String projectId = payload.get("projectId");
		String solutionId = payload.get("solutionId");
		String requestId = payload.get("requestId");
		String metaMap = payload.get("metaMap");
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> result = solutionService.resyncTFSProject(projectId, solutionId, metaMap, requestId);
				result.put("metaMap", metaMap);
				Gson gson = new Gson();
				String responseContent = gson.toJson(result);
				PushResponse pushResponse = new PushResponse();
				pushResponse.setRequestId(requestId);
				pushResponse.setContent(responseContent);
				pushResponse.setCompletion(1f);
				pushResponse.setResponseCompleted(true);
				pushResponseRepository.save(pushResponse);
				if (PropertyValidator.isValid(metaMap)) {
					JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("type", "ALM");
						pushJson.put("metaMap", metaMap);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
		}).start();
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Unlinks a TFS project from a solution after checks in this order: the project exists, the
	 * board exists, no board items come from the project, and no board filter refers to it by TFS
	 * project id or by project name. When deleteCheck passes PropertyValidator.isValid, the call
	 * only reports success with removed false. Otherwise it deletes the workflows, item types,
	 * statuses and the project record for this solution and TFS id.
	 */
	@RequestMapping("/deletetfsprojects")
	public @ResponseBody ResponseEntity<Object> deleteTfsProject(@RequestBody Map<String, Object> payload) {
		String solutionId = (String) payload.get("solutionId");
		String projectId = (String) payload.get("projectId");
		Boolean checkOnly = (Boolean) payload.get("deleteCheck");
		TFSProject tfsProject = tfsProjectRepository.findOne(projectId);
		if (!PropertyValidator.isValid(tfsProject)) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "failure");
			responseJson.put("reason", "Project not found");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
		if (!PropertyValidator.isValid(solutionBoard)) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "failure");
			responseJson.put("reason", "Solution board not found");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		long itemsCount = itemRepository.countByTfsProjectIdAndSolutionBoardId(tfsProject.getTfsId(), solutionId);
		long filterCount = 0;
		if (PropertyValidator.isValid(solutionBoard.getAlmFilters())) {
			for (ALMFilter almFilter : solutionBoard.getAlmFilters()) {
				// A filter counts if its TFS project id equals the project's TFS id or its project
				// name equals the project's name. For example, one filter naming the project gives
				// filterCount 1 and the reply "Filter(s) exist".
				if (almFilter.getTfsFilter() != null && ((almFilter.getTfsFilter().getTfsProjectId() != null
						&& almFilter.getTfsFilter().getTfsProjectId().equals(tfsProject.getTfsId()))
						|| (almFilter.getTfsFilter().getTfsProject() != null
								&& almFilter.getTfsFilter().getTfsProject().equals(tfsProject.getName())))) {
					filterCount++;
				}
			}
		}
		if (itemsCount > 0) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "failure");
			responseJson.put("reason", "Item(s) exist");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		if (filterCount > 0) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "failure");
			responseJson.put("reason", "Filter(s) exist");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		if (PropertyValidator.isValid(checkOnly)) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "success");
			responseJson.put("removed", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		// Child records are deleted before the project record, all matched by solution id and TFS
		// project id.
		workFlowRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
		workFlowItemTypeRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
		statusRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
		tfsProjectRepository.deleteBySolutionIdAndTfsId(solutionId, tfsProject.getTfsId());
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("status", "success");
		responseJson.put("projectId", projectId);
		responseJson.put("removed", true);
		String metaMap = (String) payload.get("metaMap");
		if (PropertyValidator.isValid(metaMap)) {
			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "ALM");
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Rejects a TFS project already linked to this solution. Otherwise linking runs on a new
	 * thread that stores a completed PushResponse under requestId and then sends an "ALM" push.
	 * The immediate reply carries only status success.
	 */
	@RequestMapping("/linktfsprojects")
	public @ResponseBody ResponseEntity<Object> linkTfsProject(@RequestBody Map<String, String> payload) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		String solutionId = payload.get("solutionId");
		String tfsProjectId = payload.get("tfsProjectId");
		String almAccountId = payload.get("almAccountId");
		String metaMap = payload.get("metaMap");
		String requestId = payload.get("requestId");
		TFSProject tfsProject = tfsProjectRepository.findBySolutionIdAndTfsId(solutionId, tfsProjectId);
		if (PropertyValidator.isValid(tfsProject)) {
			response.put("status", "fialure");
			response.put("code", "0");
			response.put("reason", "This project is already linked.");
		} else {
			new Thread(new Runnable() {
				public void run() {
					HashMap<String, Object> projectResponse = solutionService.linkTFSProjectWithSolution(solutionId,
							tfsProjectId, almAccountId, metaMap, requestId);
					projectResponse.put("metaMap", metaMap);
					Gson gson = new Gson();
					String responseContent = gson.toJson(projectResponse);
					PushResponse pushResponse = new PushResponse();
					pushResponse.setRequestId(requestId);
					pushResponse.setContent(responseContent);
					pushResponse.setCompletion(1f);
					pushResponse.setResponseCompleted(true);
					pushResponseRepository.save(pushResponse);
					if (PropertyValidator.isValid(metaMap)) {
						JSONObject pushJson = new JSONObject();
						try {
							pushJson.put("type", "ALM");
							pushJson.put("metaMap", metaMap);
							PushSender.sendMsg(pushJson.toString());
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
				}
			}).start();
			response.put("status", "success");
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * The body is parsed with Gson. The comma-separated ids are passed to getItems unchanged, and
	 * the raw response string is returned as tfsitems. The ALM client exception gives a 400 with
	 * its error.
	 */
	@RequestMapping(value = "/tfssearch", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getTFSSearchResults(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String almAccountId = null;
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
			String tfsIds = ((String) reqbody.get("ids"));
			almAccountId = ((String) reqbody.get("almAccountId"));
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			responseJson.put("status", "success");
			responseJson.put("tfsitems", tfsUtils.getItems("1", tfsIds, almAccount));
		} catch (BradevanJiraException vJe) {
			responseJson.put("status", "failure");
			responseJson.put("reason", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Imports TFS items by id onto a solution board. Filter JSON errors are logged and leave
	 * filter null. With a filter, the fetching profile user is recorded and its tagged account is
	 * used when one exists. If any id already exists on the board the request is refused.
	 * Otherwise the TFS service result is returned as the response.
	 */
	@RequestMapping(value = "/savetfsitems", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchTFSItems(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String itemIdsStr = (String) reqbody.get("itemIds");
		String solutionBoardId = (String) reqbody.get("solutionBoardId");
		String almAccountId = (String) reqbody.get("almAccountId");
		String filterStr = null;
		TFSFilter filter = null;
		if (reqbody.get("filter") != null) {
			filterStr = (String) reqbody.get("filter");
		}
		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
		String metaMap = (String) reqbody.get("metaMap");
		ObjectMapper mapper = new ObjectMapper();
		ArrayList<String> linkTypes = (ArrayList<String>) reqbody.get("linkTypes");
		try {
			try {
				if (filterStr != null) {
					filter = mapper.readValue(filterStr, TFSFilter.class);
				}
			} catch (JsonParseException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} catch (JsonMappingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		} catch (BradevanJiraException vJe) {
			responseJson.put("status", "failure");
			responseJson.put("reason", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
		if (PropertyValidator.isValid(itemIdsStr)) {
			if (PropertyValidator.isValid(filter)) {
				filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
				if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
					AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
					if (PropertyValidator.isValid(taggedAlmAccount)) {
						almAccount = taggedAlmAccount;
					}
				}
			}
			// Ids are split on commas with surrounding spaces trimmed, so "12, 34 ,56" gives [12,
			// 34, 56].
			List<String> itemIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
			List<Item> existingItems = null;
			existingItems = itemRepository.findByTfsIdInAndSolutionBoard(itemIds, solutionBoard);
			if (PropertyValidator.isValid(existingItems)) {
				responseJson.put("status", "failure");
				responseJson.put("reason", "One or more item(s) already exist on solution board.");
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
			HashMap<String, Object> result = tfSservice.fetchTFSEpicItems(itemIds, linkTypes, solutionBoard, null,
					almAccount, null, false);
			return new ResponseEntity<Object>(result, HttpStatus.OK);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Adds an ALM filter to a solution board and imports its items in the background. The filter
	 * arrives as a JSON string read by Gson or as a map converted by Jackson, chosen from the
	 * runtime class name. The board is saved with the new filter before the thread starts, and the
	 * reply returns at once with the filter.
	 */
	@RequestMapping("/filter/save/{solutionId}")
	public @ResponseBody ResponseEntity<Object> saveFilter(@PathVariable("solutionId") String solutionId,
			@RequestBody HashMap<String, Object> payload) {
		try {
			HashMap<String, Object> response = new HashMap<String, Object>();
			ArrayList<String> itemIds = ((ArrayList<String>) payload.get("itemIds"));
			final String requestId = ((String) payload.get("requestId"));
			final String metaMap = (String) payload.get("metaMap");
			ALMFilter _almFilter = null;
			ObjectMapper mapper = new ObjectMapper();
			Object param = payload.get("filter");
			String classType = param.getClass().getName().toLowerCase();
			if (classType.indexOf("string") > -1) {
				Gson gson = new Gson();
				_almFilter = gson.fromJson((String) param, ALMFilter.class);
			} else if (classType.indexOf("map") > -1) {
				HashMap<String, Object> filterMap = (HashMap<String, Object>) param;
				_almFilter = mapper.convertValue(filterMap, ALMFilter.class);
			}

			final ALMFilter almFilter = _almFilter;
			if (PropertyValidator.isValid(solutionId) && PropertyValidator.isValid(almFilter)) {
				SolutionBoard board = solutionBoardRepository.findByIdIn(solutionId);
				boolean alreadyExist = false;
				// Duplicates are checked only against filters of the same kind: TFS filters by
				// tfsId, Jira filters by filter id.
				if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
					if (PropertyValidator.isValid(board.getAlmFilters())) {
						for (ALMFilter filter : board.getAlmFilters()) {
							if (PropertyValidator.isValid(filter.getTfsFilter())) {
								if (filter.getTfsFilter().getTfsId().equals(almFilter.getTfsFilter().getTfsId())) {
									alreadyExist = true;
									break;
								}
							}
						}
					}
				} else if (PropertyValidator.isValid(almFilter.getJiraFilter())) {
					if (PropertyValidator.isValid(board.getAlmFilters())) {
						for (ALMFilter filter : board.getAlmFilters()) {
							if (PropertyValidator.isValid(filter.getJiraFilter())) {
								if (filter.getJiraFilter().getId().equals(almFilter.getJiraFilter().getId())) {
									alreadyExist = true;
									break;
								}
							}
						}
					}
				}
				if (!alreadyExist) {
					if (!PropertyValidator.isValid(board.getAlmFilters())) {
						board.setAlmFilters(new ArrayList<ALMFilter>());
					}
					board.getAlmFilters().add(almFilter);
					solutionBoardRepository.save(board);
					new Thread(new Runnable() {
						public void run() {
							String syncId = (String) payload.get("syncId");
							HashMap<String, Object> result = new HashMap<String, Object>();
							// Jira filters import through fetchJiraEpicItems with ResyncParamsVO
							// built from the payload and board. TFS filters import through
							// fetchTFSEpicItems with the requestId. A filter of neither kind
							// leaves the result empty.
							if (PropertyValidator.isValid(almFilter.getJiraFilter())) {
								ResyncParamsVO resyncParams = new ResyncParamsVO(payload, board);
								result = almSyncService.fetchJiraEpicItems(itemIds, almFilter.getJiraFilter(),
										almFilter.getAlmAccount(), resyncParams);
							} else if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
								result = tfSservice.fetchTFSEpicItems(itemIds, null, board, almFilter.getTfsFilter(),
										almFilter.getAlmAccount(), requestId, false);
							}
							// The stored result always carries "{}" as metaMap, while the push
							// below carries the client's metaMap.
							result.put("metaMap", "{}");
							Gson gson = new Gson();
							String responseContent = gson.toJson(result);
							PushResponse pushResponse = new PushResponse();
							pushResponse.setRequestId(requestId);
							pushResponse.setCompletion(1f);
							pushResponse.setResponseCompleted(true);
							// The serialized result is stored through MongoSyncUtils under a new
							// random key, and the PushResponse holds only that key, not the
							// content.
							String fileReferenceKey = UUID.randomUUID().toString();
							pushResponse.setFileReferenceKey(fileReferenceKey);
							pushResponseRepository.save(pushResponse);
							MongoSyncUtils.storeData(fileReferenceKey, responseContent, mongoConfig);
							JSONObject pushJson = new JSONObject();
							try {
								pushJson.put("type", "Filter");
								pushJson.put("metaMap", metaMap);
								PushSender.sendMsg(pushJson.toString());
							} catch (JSONException e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
						}
					}).start();
					response.put("status", "success");
					response.put("almFilter", almFilter);
				} else {
					response.put("status", "failure");
					response.put("statusCode", "0");
					response.put("reason", "Filter already exist");
				}
			} else {
				response.put("status", "failure");
				response.put("statusCode", "0");
				response.put("reason", "Invalid Input");
			}
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			HashMap<String, Object> response = new HashMap<String, Object>();
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Invalid Input");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Deletes one solution item. Its solution links are first stripped from the items at their
	 * other ends, ignoring this item, and the link documents are deleted. Epic-feature records are
	 * then removed by the item's role, and tags are re-synced for the ALM account if the item has
	 * one. An unknown item id gives a 400.
	 */
	@RequestMapping("/item/delete")
	public @ResponseBody ResponseEntity<Object> deleteSolutionItem(@RequestBody Map<String, String> payload) {
		String solutionId = payload.get("solutionId");
		String itemId = payload.get("itemId");
		String metaMap = payload.get("metaMap");
		HashMap<String, Object> response = new HashMap<String, Object>();
		Item item = itemRepository.findById(itemId);
		if (PropertyValidator.isValid(item)) {
			ArrayList<ItemLink> links = new ArrayList<ItemLink>();
			if (PropertyValidator.isValid(item.getSolutionSourceItemLinks())) {
				item.getSolutionSourceItemLinks().forEach(link -> {
					links.add(link);
				});
			}
			if (PropertyValidator.isValid(item.getSolutionTargetItemLinks())) {
				item.getSolutionTargetItemLinks().forEach(link -> {
					links.add(link);
				});
			}
			ArrayList<String> itemIds = new ArrayList<String>();
			itemIds.add(itemId);
			removeItemLinksFromItems(links, "items", itemIds);
			AlmAccount alm = null;
			if (PropertyValidator.isValid(item.getAlmId())) {
				alm = almAccountRepository.findById(item.getAlmId());
			}
			List<Item> removed = new ArrayList<Item>();
			// The item's key is its TFS id, else its Jira key when it has a Jira id, else its
			// internal id. For example, no TFS id, Jira id "10001" and key "AB-5" give "AB-5".
			if (item.getType().equals(Item.EPIC)) {
				String key = item.getTfsId() != null ? item.getTfsId()
						: item.getJiraId() != null ? item.getJiraKey() : item.getId();
				ArrayList<String> epicKeys = new ArrayList<String>();
				epicKeys.add(key);
				ArrayList<String> subItemsKeys = new ArrayList<String>();
				List<EpicFeature> epicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardId(epicKeys, solutionId);
				if (PropertyValidator.isValid(epicFeatures)) {
					for (EpicFeature epicFeature : epicFeatures) {
						// Only features whose epic-feature record has no session, meaning
						// backlog-only features, are deleted along with the epic. The epic's
						// epic-feature records are all removed.
						if(epicFeature.getSessionId() == null){ // only backlog items are deleting
							subItemsKeys.add(epicFeature.getFeatureKey());
						}
					}
					epicFeaturesRepository.delete(epicFeatures);
				}
				if (PropertyValidator.isValid(subItemsKeys)) {
					// The same key list is passed as both Jira keys and TFS ids because a feature
					// key can be either.
					removed.addAll(itemRepository.deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(
							subItemsKeys, subItemsKeys, solutionId));
				}
				itemRepository.delete(item);
				removed.add(item);
			} else {
				// A non-epic item only loses the epic-feature records in which it is the feature.
				String key = item.getTfsId() != null ? item.getTfsId()
						: item.getJiraId() != null ? item.getJiraKey() : item.getId();
				ArrayList<String> epicKeys = new ArrayList<String>();
				epicKeys.add(key);
				List<EpicFeature> epicFeatures = epicFeaturesRepository.findByFeatureKeyInAndSolutionBoardId(epicKeys, solutionId);
				if (PropertyValidator.isValid(epicFeatures)) {
					epicFeaturesRepository.delete(epicFeatures);
				}
				itemRepository.delete(item);
				removed.add(item);
			}
			if (PropertyValidator.isValid(removed) && PropertyValidator.isValid(alm)) {
				syncTagsForBacklog(alm, removed);
			}
			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "Items");
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			response.put("status", "success");
			response.put("itemId", item.getId());
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		}
		response.put("status", "failure");
		response.put("statusCode", "0");
		response.put("reason", "Item does't exist.");
		return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Removes an ALM filter from a solution board. The first filter whose TFS id or Jira id equals
	 * almFilterId is chosen. Its epic-feature records are deleted and passed to removeFilterItems,
	 * it is removed by index, the board is saved and a "Filter" push is sent. The reply's type
	 * says whether it was a TFS or Jira filter.
	 */
	@RequestMapping("/filter/delete")
	public @ResponseBody ResponseEntity<Object> deleteFilter(@RequestBody Map<String, String> payload) {
		String solutionId = payload.get("solutionId");
		String filterAlmId = payload.get("almFilterId");
		String metaMap = payload.get("metaMap");
		HashMap<String, Object> response = new HashMap<String, Object>();
		SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionId);
		ALMFilter almFilter = null;
		int filterIndex = -1;
		if (PropertyValidator.isValid(solutionBoard.getAlmFilters())) {
			for (int index = 0; index < solutionBoard.getAlmFilters().size(); index++) {
				ALMFilter filter = solutionBoard.getAlmFilters().get(index);
				if ((PropertyValidator.isValid(filter.getTfsFilter())
						&& filter.getTfsFilter().getTfsId().equals(filterAlmId))
						|| (PropertyValidator.isValid(filter.getJiraFilter())
								&& filter.getJiraFilter().getId().equals(filterAlmId))) {
					almFilter = filter;
					filterIndex = index;
					break;
				}
			}
			// The epic-feature records are deleted before item cleanup, because removeFilterItems
			// uses the returned records to find backlog features to delete.
			if (PropertyValidator.isValid(almFilter)) {
				List<EpicFeature> deletedLinks = epicFeaturesRepository.deleteByAlmFilterIdAndSolutionBoardId(filterAlmId, solutionBoard.getId());
				removeFilterItems(almFilter, solutionId, deletedLinks);
				if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
					response.put("type", "tfs");
				} else {
					response.put("type", "jira");
				}
				solutionBoard.getAlmFilters().remove(filterIndex);
				solutionBoardRepository.save(solutionBoard);
				response.put("status", "success");
				response.put("solutionId", solutionBoard.getId());
				response.put("almFilterId", filterAlmId);
				JSONObject pushJson = new JSONObject();
				try {
					pushJson.put("type", "Filter");
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				return new ResponseEntity<Object>(response, HttpStatus.OK);
			}
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Filter does't exist.");
			return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
		// Reached when the board's filter list is missing or empty.
		response.put("status", "failure");
		response.put("statusCode", "0");
		response.put("reason", "Solution board does't exist.");
		return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Cleans up after a removed filter. The filter's items on the solution are collected, and each
	 * solution link from them is mapped by its other-end item id to link ids. Other-end ids that
	 * are filter items are dropped. The remaining items get those link ids removed from the
	 * opposite list and are saved. Filter items not on session boards are then deleted, along with
	 * backlog features from deletedLinks, and tags are re-synced.
	 */
	private void removeFilterItems(ALMFilter almFilter, String solutionId, List<EpicFeature> deletedLinks) {
		HashMap<String, ArrayList<String>> targetMaps = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<String>> sourceMaps = new HashMap<String, ArrayList<String>>();
		HashMap<String, Item> filterItemMap = new HashMap<String, Item>();
		List<Item> items = null;
		if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
			items = itemRepository.findByTfsFilterAndSolutionBoardId(almFilter.getTfsFilter().getTfsId(), solutionId);
		} else {
			items = itemRepository.findByJiraFilterAndSolutionBoardId(almFilter.getJiraFilter().getId(), solutionId);
		}
		List<String> subItemsKeys = new ArrayList<String>();
		if (PropertyValidator.isValid(items)) {
			for (Item item : items) {
				filterItemMap.put(item.getId(), item);
				if (PropertyValidator.isValid(item.getSolutionSourceItemLinks())) {
					for (ItemLink link : item.getSolutionSourceItemLinks()) {
						// targetMaps maps a target item id to the ids of links going to it from
						// filter items. sourceMaps maps a source item id to the ids of links
						// coming from it into filter items.
						ArrayList<String> linksIds = targetMaps.get(link.getTargetItemId());
						if (!PropertyValidator.isValid(linksIds)) {
							linksIds = new ArrayList<String>();
							targetMaps.put(link.getTargetItemId(), linksIds);
						}
						linksIds.add(link.getId());
					}
				}
				if (PropertyValidator.isValid(item.getSolutionTargetItemLinks())) {
					for (ItemLink link : item.getSolutionTargetItemLinks()) {
						ArrayList<String> linksIds = sourceMaps.get(link.getSourceItemId());
						if (!PropertyValidator.isValid(linksIds)) {
							linksIds = new ArrayList<String>();
							sourceMaps.put(link.getSourceItemId(), linksIds);
						}
						linksIds.add(link.getId());
					}
				}
			}
			// Features whose records have no session are deleted later. This list is built only
			// when the filter had items.
			for(EpicFeature epicFeature : deletedLinks){
				if(epicFeature.getSessionId() == null){  // only backlog items are deleting 
					subItemsKeys.add(epicFeature.getFeatureKey());
				}
			}
		}
		ArrayList<String> itemsNotInFilter = new ArrayList<String>();
		Set<String> mapsKeys = new HashSet<String>();
		mapsKeys.addAll(targetMaps.keySet());
		// An id found in filterItemMap belongs to an item about to be deleted, so it needs no
		// edit. For example, filter item F with source link L1 to outside item X gives targetMaps
		// {X:[L1]}, and X loses L1 from its target links.
		for (String key : mapsKeys) {
			if (PropertyValidator.isValid(filterItemMap.get(key))) {
				targetMaps.remove(key);
			} else {
				itemsNotInFilter.add(key);
			}
		}
		mapsKeys = new HashSet<String>();
		mapsKeys.addAll(sourceMaps.keySet());
		for (String key : mapsKeys) {
			if (PropertyValidator.isValid(filterItemMap.get(key))) {
				sourceMaps.remove(key);
			} else {
				itemsNotInFilter.add(key);
			}
		}
		if (PropertyValidator.isValid(itemsNotInFilter)) {
			List<Item> otherItems = itemRepository.findByIdIn(itemsNotInFilter);
			for (Item item : otherItems) {
				// Links from filter items sit in the outside item's target list, and links into
				// filter items sit in its source list. That is why sourceMaps feeds
				// solutionSourceItemLinks and targetMaps feeds solutionTargetItemLinks.
				List<String> sourceLinkIds = sourceMaps.get(item.getId());
				if (PropertyValidator.isValid(sourceLinkIds)) {
					item.setSolutionSourceItemLinks(
							removeLinkFromArrayWithIds(item.getSolutionSourceItemLinks(), sourceLinkIds));
				}
				List<String> targetLinkIds = targetMaps.get(item.getId());
				if (PropertyValidator.isValid(targetLinkIds)) {
					item.setSolutionTargetItemLinks(
							removeLinkFromArrayWithIds(item.getSolutionTargetItemLinks(), targetLinkIds));
				}
			}
			itemRepository.save(otherItems);
		}

		List<Item> removed = null;
		if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
			removed = itemRepository.deleteByTfsFilterAndSolutionBoardIdAndSessionBoardsIsNull(almFilter.getTfsFilter().getTfsId(), solutionId);
		} else {
			removed = itemRepository.deleteByJiraFilterAndSolutionBoardIdAndSessionBoardsIsNull(almFilter.getJiraFilter().getId(), solutionId);
		}
		// Backlog features are deleted and tags re-synced only when at least one filter item was
		// removed.
		if (PropertyValidator.isValid(removed)) {
			removed.addAll(itemRepository.deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(subItemsKeys, subItemsKeys, solutionId));
			syncTagsForBacklog(almFilter.getAlmAccount(), removed);
		}
	}

	/**
	 * Collects the removed items' ALM ids, preferring the Jira id over the TFS id. The set removes
	 * duplicates, and items with neither id add nothing. It then asks the release train service to
	 * sync boards for the account's tenant.
	 */
	private void syncTagsForBacklog(AlmAccount alm, List<Item> removed) {
		Set<String> idsForArt = new HashSet<String>();
		for (Item item : removed) {
			if (item.getJiraId() != null) {
				idsForArt.add(item.getJiraId());
			} else if (item.getTfsId() != null) {
				idsForArt.add(item.getTfsId());
			}
		}
		releaseTrainService.syncWithBoards(alm.getTenant(), alm, idsForArt);
	}

	/**
	 * Removes the listed link ids from the list in place, using the same step-back indexing as
	 * removeItemLinksFromItems. A list that becomes empty is returned as null, so the item stores
	 * null instead of an empty list. For example, [L1,L2] with ids [L1,L2] gives null.
	 */
	private ArrayList<ItemLink> removeLinkFromArrayWithIds(ArrayList<ItemLink> itemLinks, List<String> linkIds) {
		if (!PropertyValidator.isValid(itemLinks)) {
			return itemLinks;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (String id : linkIds) {
			map.put(id, "true");
		}
		for (int i = 0; i < itemLinks.size(); i++) {
			ItemLink link = itemLinks.get(i);
			if (PropertyValidator.isValid(map.get(link.getId()))) {
				itemLinks.remove(i);
				i--;
			}
		}
		if (itemLinks.isEmpty()) {
			itemLinks = null;
		}
		return itemLinks;
	}

	/**
	 * Returns null at once and does the work on a new thread. For each board filter listed in
	 * idsByFilter, TFS filters are scored only when selectedItems is true. Jira filters are always
	 * fetched, narrowed to the given ids when selectedItems is true. The collected epics, updated
	 * TFS features and Jira items are stored as a PushResponse under requestId when one was sent.
	 * Nothing is broadcast through PushSender.
	 */
	@RequestMapping(value = "/resync-score", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> resyncScore(@RequestBody HashMap<String, Object> payload) {
		Map<String, Object> idsByFilter = (Map<String, Object>) payload.get("idsByFilter");
		final String solBoardId = (String) payload.get("id");
		final String requestId = (String) payload.get("requestId");

		new Thread(new Runnable() {
			public void run() {

				if (PropertyValidator.isValid(solBoardId)) {
					boolean updateSelectedItemsOnly = Boolean.TRUE.equals(payload.get("selectedItems"));
					SolutionBoard board = solutionBoardRepository.findByIdIn(solBoardId);
					ResyncParamsVO resyncParams = new ResyncParamsVO(payload, board);
					Map<String, Object> resyncResponseJson = null;
					Map<String, Object> resyncResponseJsonJira = null;
					List<Item> jiraResponse = new ArrayList<>();
					List<Item> tfsEpicResponse = new ArrayList<>();
					List<Item> tfsUpdatedFeaturesResponse = new ArrayList<>();
					if (PropertyValidator.isValid(board.getAlmFilters())) {
						System.out.println(idsByFilter);
						for (ALMFilter filter : board.getAlmFilters()) {
							if (filter.getTfsFilter() != null
									&& idsByFilter.containsKey(filter.getTfsFilter().getTfsId())) {
								TFSFilter tfsFilter = filter.getTfsFilter();
								String pid = filter.getTfsFilter().getTfsProjectId();
								String qid = filter.getTfsFilter().getTfsId(); 
								String isquery;
								if (filter.getTfsFilter().getIsWiql() != null && filter.getTfsFilter().getIsWiql()) {
									isquery = "true";
									qid = "{query: \"" + filter.getTfsFilter().getQueryJSON() + "\"}";
								} else {
									isquery = "false";
								}
								AlmAccount almAccount = filter.getAlmAccount();
								if (updateSelectedItemsOnly) {
									List<String> itemIds = (List<String>) idsByFilter
											.get((String) filter.getTfsFilter().getTfsId());
									resyncResponseJson = tfSservice.fetchTFSEpicItemsScore(itemIds, board, tfsFilter,
											filter.getAlmAccount(), resyncParams.syncId, true);
									// Epics and updated features add up across all TFS filters,
									// but resyncResponseJson is replaced per filter, so
									// allNewFeatures below comes from the last TFS filter's
									// response only.
									if (PropertyValidator.isValid(resyncResponseJson.get("epics"))) {
										tfsEpicResponse.addAll((List<Item>) resyncResponseJson.get("epics"));
									}
									if (PropertyValidator.isValid(resyncResponseJson.get("updatedFeatures"))) {
										tfsUpdatedFeaturesResponse
												.addAll((List<Item>) resyncResponseJson.get("updatedFeatures"));
									}
								}
							}
							if (filter.getJiraFilter() != null
									&& idsByFilter.containsKey(filter.getJiraFilter().getId())) {
								List<String> itemIds = (List<String>) idsByFilter
										.get((String) filter.getJiraFilter().getId());
								if (updateSelectedItemsOnly) {
									resyncParams.validateFilter = false;
									filter.getJiraFilter().setCustom(true);
									// Selected-only mode turns off filter validation and replaces
									// the filter's JQL with an id list. For example, ids
									// ["101","102"] give "ID in (101,102)". This changes the
									// filter loaded for this run, and this method does not save
									// the board.
									filter.getJiraFilter().setJql("ID in (" + String.join(",", itemIds) + ")");
								}
								resyncResponseJsonJira = almSyncService.fetchJiraEpicItems(itemIds,
										filter.getJiraFilter(), filter.getAlmAccount(), resyncParams);
								if (PropertyValidator.isValid(resyncResponseJsonJira.get("epics"))) {
									jiraResponse.addAll((List<Item>) resyncResponseJsonJira.get("epics"));
								}
							}
						}
					}

					JSONObject pushJson = new JSONObject();
					try {
						// Each list is serialized with pretty-printing into a JSON string, and the
						// metaMap marks the event as scoreUpdate.
						ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
						String newTfsFeatures = ow.writeValueAsString(
								resyncResponseJson != null ? resyncResponseJson.get("allNewFeatures") : null);
						String items = ow.writeValueAsString(tfsEpicResponse);
						String updatedTfsFeatures = ow.writeValueAsString(tfsUpdatedFeaturesResponse);
						String jiraItems = ow.writeValueAsString(jiraResponse);
						pushJson.put("type", "Items");
						pushJson.put("items", items);
						pushJson.put("tfsFeatures", newTfsFeatures);
						pushJson.put("updatedTfsFeatures", updatedTfsFeatures);
						pushJson.put("jiraItems", jiraItems);
						pushJson.put("metaMap", "{\"event\":\"scoreUpdate\"}");
						if (PropertyValidator.isValid(requestId)) {
							pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
						}
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		return null;
	}

	/**
	 * Returns null at once and re-syncs the listed filters on a new thread. The selected-only flag
	 * is read from the payload key "seletedItems". TFS filters either re-fetch the given ids or
	 * rerun their query. After a successful fetch, links of deleted epics and features are
	 * stripped from the remaining items. Jira filters behave as in resyncScore, and completion is
	 * reported through onResyncComplete followed by an "Items" push.
	 */
	@RequestMapping("/resync/{solutionId}")
	public @ResponseBody ResponseEntity<Object> resync(@PathVariable("solutionId") String solutionId,
			@RequestBody HashMap<String, Object> payload) {
		final String metaMap = (String) payload.get("metaMap");
		new Thread(new Runnable() {
			public void run() {
				if (PropertyValidator.isValid(solutionId)) {
					Map<String, Object> idsByFilter = (Map<String, Object>) payload.get("idsByFilter");
					boolean updateSelectedItemsOnly = Boolean.TRUE.equals(payload.get("seletedItems"));
					SolutionBoard board = solutionBoardRepository.findByIdIn(solutionId);
					ResyncParamsVO resyncParams = new ResyncParamsVO(payload, board);
					List<TFSProject> tfsProjects = solutionService.getSolutionAllTfsProjects(board);
					// Holds the TFS project ids linked to the solution. A query rerun is used only
					// when every project its items belong to is in this set.
					HashMap<String, String> tfsProjectsMap = new HashMap<String, String>();
					if (PropertyValidator.isValid(tfsProjects)) {
						tfsProjects.forEach(pr -> {
							tfsProjectsMap.put(pr.getTfsId(), "true");
						});
					}
					if (PropertyValidator.isValid(board.getAlmFilters())) {
						for (ALMFilter filter : board.getAlmFilters()) {
							if (filter.getTfsFilter() != null
									&& idsByFilter.containsKey(filter.getTfsFilter().getTfsId())) {
								String pid = filter.getTfsFilter().getTfsProjectId();
								String qid = filter.getTfsFilter().getTfsId();
								String isquery;
								if (filter.getTfsFilter().getIsWiql() != null && filter.getTfsFilter().getIsWiql()) {
									isquery = "true";
									qid = "{query: \"" + filter.getTfsFilter().getQueryJSON() + "\"}";
								} else {
									isquery = "false";
								}
								AlmAccount almAccount = filter.getAlmAccount();
								Map<String,Object> resyncResponseJson = null;
								try {
									if (updateSelectedItemsOnly) {
										List<String> itemIds = (List<String>) idsByFilter
												.get((String) filter.getTfsFilter().getTfsId());
										resyncResponseJson = tfSservice.fetchTFSEpicItems(itemIds, null, board,
												null, filter.getAlmAccount(), resyncParams.syncId, true);
									} else {
										// A full rerun goes through getTfsQueryDetails, so ids are
										// read from its rebuilt workItems array whatever the query
										// type.
										Map<String, Object> responseJson = getTfsQueryDetails(pid, qid, isquery, almAccount);
										
										if (PropertyValidator.isValid(responseJson)) {
											HashSet<HashMap<String, String>> projects = (HashSet<HashMap<String, String>>) responseJson
													.get("projects");
											String itemsStr = (String) responseJson.get("items");
											ArrayList<HashMap<String, String>> projectsNotLoaded = new ArrayList<HashMap<String, String>>();
											if (PropertyValidator.isValid(projects)) {
												projects.forEach(prData -> {
													String id = prData.get("id");
													if (tfsProjectsMap.get(id) == null) {
														projectsNotLoaded.add(prData);
													}
												});
											}
											if (!PropertyValidator.isValid(projectsNotLoaded)) {
												ArrayList<String> itemIds = new ArrayList<String>();
												JSONObject itemsJSON = new JSONObject(itemsStr);
												JSONArray workItemsArray = itemsJSON.getJSONArray("workItems");
												if (PropertyValidator.isValid(workItemsArray)) {
													for (int i = 0; i < workItemsArray.length(); i++) {
														JSONObject wiObject = workItemsArray.getJSONObject(i);
														String itemId = wiObject.getString("id");
														itemIds.add(itemId);
													}
												}
												resyncResponseJson = tfSservice.fetchTFSEpicItems(itemIds, null, board,
														filter.getTfsFilter(), filter.getAlmAccount(), resyncParams.syncId,
														true);
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (BradevanJiraException vje) {
									LOGGER.error(StringUtils.getTraceString(vje));
									Gson gson = new Gson();
									KendisUtils.onResyncError(resyncParams.syncId, "/resync", gson.toJson(vje), board.getId(), pushResponseRepository);
									return;
								}
								if (PropertyValidator.isValid(resyncResponseJson)) {
									String status = (String) resyncResponseJson.get("status");
									if (status.equals("failure")) {
										List<HashMap<String, String>> unloadedProjects = (List<HashMap<String, String>>) resyncResponseJson
												.get("projects");
									} else {
										// For deleted epics and features, this solution's links
										// touching them are collected. The deleted ids are passed
										// as the ignore list, so only the surviving items at the
										// other ends are edited before the links are deleted.
										List<String> deletedEpicIds = (List<String>) resyncResponseJson
												.get("deletedEpicIds");
										List<String> deletedFeatureIds = (List<String>) resyncResponseJson
												.get("deletedFeatureIds");
										ArrayList<ItemLink> itemLinks = new ArrayList<ItemLink>();
										ArrayList<String> itemIds = new ArrayList<String>();
										if (PropertyValidator.isValid(deletedEpicIds)) {
											List<ItemLink> links = itemLinkRepository
													.findBySourceItemIdInOrTargetItemIdInAndSolutionId(deletedEpicIds,
															deletedEpicIds, solutionId);
											if (PropertyValidator.isValid(links)) {
												itemIds.addAll(deletedEpicIds);
												itemLinks.addAll(links);
											}
										}
										if (PropertyValidator.isValid(deletedFeatureIds)) {
											List<ItemLink> links = itemLinkRepository
													.findBySourceItemIdInOrTargetItemIdInAndSolutionId(deletedFeatureIds,
															deletedFeatureIds, solutionId);
											if (PropertyValidator.isValid(links)) {
												itemIds.addAll(deletedFeatureIds);
												itemLinks.addAll(links);
											}
										}
										if (PropertyValidator.isValid(itemLinks)) {
											removeItemLinksFromItems(itemLinks, "items", itemIds);
										}
									}

								}
								// A filter matched as TFS skips the Jira check for the same
								// filter.
								continue;
							}
							if (filter.getJiraFilter() != null
									&& idsByFilter.containsKey(filter.getJiraFilter().getId())) {
								List<String> itemIds = (List<String>) idsByFilter
										.get((String) filter.getJiraFilter().getId());
								if (updateSelectedItemsOnly) {
									resyncParams.validateFilter = false;
									filter.getJiraFilter().setCustom(true);
									filter.getJiraFilter().setJql("ID in (" + String.join(",", itemIds) + ")");
								}
								almSyncService.fetchJiraEpicItems(itemIds, filter.getJiraFilter(), filter.getAlmAccount(),
										resyncParams);
							}
						}
					}
					Gson gson = new Gson();
					KendisUtils.onResyncComplete(resyncParams.syncId, "/resync", gson.toJson(payload), false, null,
							board.getId(), pushResponseRepository);
					JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("type", "Items");
						pushJson.put("metaMap", metaMap);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
		}).start();
		return null;
	}

	/**
	 * True when any of the user's memberships has a company whose id equals the current company id
	 * and is active. False when none does.
	 */
	private boolean isLoggedInCompanyUser(User user) {
		String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
		for (UserCompany userCompany : user.getUserCompanies()) {
			if (userCompany.getCompany() != null && userCompany.getCompany().getId().equals(loggedinCompanyId)
					&& userCompany.getIsActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches the children of an item using its TFS id, or its Jira key when it has no TFS id,
	 * within the item's solution board.
	 */
	@RequestMapping("/childList/{id}")
	public @ResponseBody ResponseEntity<?> findStoriesByParentId(@PathVariable("id") String id) {
		Item item = itemRepository.findById(id);
		String key = "";
		ArrayList<String> keys = new ArrayList<String>();
		if (item.getTfsId() == null)
			key = item.getJiraKey();
		else
			key = item.getTfsId();

		keys.add(key);
		List<Item> stories = solutionService.fetchChild(keys, item.getSolutionBoard(), true);
		return ResponseEntity.ok(stories);
	}

	/**
	 * SolutionService does the work. On failure the exception object itself is returned as the
	 * body with a 400.
	 */
	@RequestMapping("/changeEpic")
	public @ResponseBody ResponseEntity<Object> changeEpic(@RequestBody HashMap<String, Object> payload) {
		try {
			return ResponseEntity.ok(solutionService.changeEpic(payload));
		} catch (Exception e) {
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Delegates to SolutionService. A failure returns the exception as the body with a 400.
	 */
	@RequestMapping("/removeEpic")
	public @ResponseBody ResponseEntity<Object> removeEpic(@RequestBody HashMap<String, Object> payload) {
		try {
			return ResponseEntity.ok(solutionService.removeEpic(payload));
		} catch (Exception e) {
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Inserts or updates the WSJF field configuration for one ALM account on a solution board.
	 * Every entry with the same almId is overwritten, and a new entry is appended when none
	 * exists. A board without a scorecard gets the stored WSJF scorecard. With either apply-to-all
	 * flag set, TFS accounts update their linked TFS projects and return the project ids, while
	 * Jira accounts update their filters' link mappings. A missing board gives 200 with a null
	 * body.
	 */
	@RequestMapping("/addWsjfConfig")
	public @ResponseBody ResponseEntity<Object> addWsjfConfiguration(@RequestBody HashMap<String, Object> payload) {
		String solutionBoardId = (String) payload.get("solutionBoardId");
		String almId = (String) payload.get("almId");
		String almTitle = (String) payload.get("almTitle");
		String wsjfField = (String) payload.get("selectedWsjfField");
		String wsjfFieldForUnplannedFeatures = (String) payload.get("selectedWsjfFieldForUnplannedFeatures");
		String type = (String) payload.get("type");
		// The three flags are unboxed straight from the payload.
		boolean applyToAllFlag = (Boolean) payload.get("applyToAllProjects");
		boolean applyToAllFlagForUnplannedFeatures = (Boolean) payload.get("applyToAllProjectsForUnplannedFeatures");
		boolean wsjfAlmEnabled = (Boolean) payload.get("wsjfAlmEnabled");

		HashMap<String, Object> response = new HashMap<String, Object>();
		List<String> tfsProjectIds = null;
		SolutionBoardWsjFAlmConfiguration wsjfConfig = new SolutionBoardWsjFAlmConfiguration();
		SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionBoardId);
		boolean isObjectPresent = false;
		if (PropertyValidator.isValid(solutionBoard)) {
			ArrayList<SolutionBoardWsjFAlmConfiguration> wsjfConfigList = null;
			wsjfConfigList = (ArrayList<SolutionBoardWsjFAlmConfiguration>) solutionBoard
					.getSolutionBoardWsjFAlmConfiguration();

			if (PropertyValidator.isValid(wsjfConfigList)) {
				for (SolutionBoardWsjFAlmConfiguration obj : wsjfConfigList) {
					if (obj.getAlmId().equals(almId)) {
						obj.setAlmTitle(almTitle);
						obj.setAlmId(almId);
						obj.setAlmField(wsjfField);
						obj.setAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
						obj.setApplyToAll(applyToAllFlag);
						obj.setApplyToAllForUnplannedFeatures(applyToAllFlagForUnplannedFeatures);
						obj.setType(type);
						obj.setWsjfAlmEnabled(wsjfAlmEnabled);
						isObjectPresent = true;
						response.put("wsjfConfig", obj);
					}
				}
			} else {
				wsjfConfigList = new ArrayList<SolutionBoardWsjFAlmConfiguration>();
			}
			if (!isObjectPresent) {
				wsjfConfig.setAlmTitle(almTitle);
				wsjfConfig.setAlmId(almId);
				wsjfConfig.setAlmField(wsjfField);
				wsjfConfig.setAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
				wsjfConfig.setApplyToAll(applyToAllFlag);
				wsjfConfig.setApplyToAllForUnplannedFeatures(applyToAllFlagForUnplannedFeatures);
				wsjfConfig.setType(type);
				wsjfConfig.setWsjfAlmEnabled(wsjfAlmEnabled);
				wsjfConfigList.add(wsjfConfig);
				response.put("wsjfConfig", wsjfConfig);
			}

			solutionBoard.setSolutionBoardWsjFAlmConfiguration(wsjfConfigList);

			if (!PropertyValidator.isValid(solutionBoard.getScoreCard())) {
				ScoreCard savedScoreCard = scoreCardRepository.findByType(ScoreCard.Type.WSJF.toString());
				solutionBoard.setScoreCard(savedScoreCard);
			}

			// The TFS branch saves the projects itself. The Jira branch only changes the board's
			// filters in memory, and the board save below stores them.
			if ((applyToAllFlag == true || applyToAllFlagForUnplannedFeatures == true) && type.equals("tfs")) {
				tfsProjectIds = setWsjfFieldForSolutionBoardTfsProjects(solutionBoardId, almId, wsjfField,
						wsjfFieldForUnplannedFeatures, applyToAllFlag, applyToAllFlagForUnplannedFeatures);
			} else if ((applyToAllFlag == true || applyToAllFlagForUnplannedFeatures) && type.equals("jira")) {
				setWsjfFieldForSolutionBoardJiraProjects(solutionBoard, almId, wsjfField, wsjfFieldForUnplannedFeatures,
						applyToAllFlag, applyToAllFlagForUnplannedFeatures);
			}

			solutionBoard = solutionBoardRepository.save(solutionBoard);
			response.put("wsjfAlmEnabled", wsjfAlmEnabled);
			response.put("tfsProjectIds", tfsProjectIds);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		}
		return new ResponseEntity<Object>((Object) null, HttpStatus.OK);
	}

	/**
	 * For each board filter of the account, sets the WSJF fields on every feature link mapping.
	 * Both flags set both fields. Only applyToAllFlag sets the planned-feature field, and only the
	 * unplanned flag sets the unplanned field. The caller saves the board, and the return value is
	 * always null.
	 */
	public List<String> setWsjfFieldForSolutionBoardJiraProjects(SolutionBoard solutionBoard, String almId,
			String wsjfField, String wsjfFieldForUnplannedFeatures, Boolean applyToAllFlag,
			Boolean applyToAllFlagForUnplannedFeatures) {

		solutionBoard.getAlmFilters().forEach(obj -> {
			if (obj.getAlmAccount().getId().equals(almId)) {
				List<BacklogMappingLinks> featureLinkMappings = obj.getJiraFilter().getFeatureLinkMappings();
				featureLinkMappings.forEach(linkMap -> {
					if (applyToAllFlag == true && applyToAllFlagForUnplannedFeatures == true) {
						linkMap.setWsjfProjectField(wsjfField);
						linkMap.setWsjfProjectFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
					} else if (applyToAllFlag == true && applyToAllFlagForUnplannedFeatures == false) {
						linkMap.setWsjfProjectField(wsjfField);
					} else if (applyToAllFlag == false && applyToAllFlagForUnplannedFeatures == true) {
						linkMap.setWsjfProjectFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
					}
				});
			}
		});
		return null;
	}

	/**
	 * Applies the same flag rules to every TFS project linked to the solution for this account and
	 * saves them. The returned internal ids include every such project, even when neither flag is
	 * set.
	 */
	public List<String> setWsjfFieldForSolutionBoardTfsProjects(String solutionBoardId, String almId, String wsjfField,
			String wsjfFieldForUnplannedFeatures, Boolean applyToAllFlag, Boolean applyToAllFlagForUnplannedFeatures) {
		ArrayList<String> tfsProjectIds = new ArrayList<String>();
		List<TFSProject> tfsProjects = tfsProjectRepository.findBySolutionIdAndAlmAccountId(solutionBoardId, almId);
		tfsProjects.forEach(project -> {
			if (applyToAllFlag == true && applyToAllFlagForUnplannedFeatures == true) {
				project.setWsjfAlmField(wsjfField);
				project.setWsjfAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
			} else if (applyToAllFlag == true && applyToAllFlagForUnplannedFeatures == false) {
				project.setWsjfAlmField(wsjfField);
			} else if (applyToAllFlag == false && applyToAllFlagForUnplannedFeatures == true) {
				project.setWsjfAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
			}
			tfsProjectIds.add(project.getId());
		});
		tfsProjectRepository.save(tfsProjects);
		return tfsProjectIds;
	}

	/**
	 * Disabling WSJF also clears the board's WSJF ALM configurations. Enabling leaves them as they
	 * are. The reply is just the new flag.
	 */
	@RequestMapping("/toggleWsjf")
	public @ResponseBody ResponseEntity<Object> toggleWsjf(@RequestBody HashMap<String, Object> payload) {
		String solutionBoardId = (String) payload.get("solutionBoardId");
		boolean enableWsjf = (Boolean) payload.get("wsjf");
		SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionBoardId);
		if (enableWsjf == false) {
			if (PropertyValidator.isValid(solutionBoard.getSolutionBoardWsjFAlmConfiguration())) {
				solutionBoard.setSolutionBoardWsjFAlmConfiguration(null);
			}
		}
		solutionBoard.setWsjfEnabled(enableWsjf);
		solutionBoardRepository.save(solutionBoard);
		return new ResponseEntity<Object>(enableWsjf, HttpStatus.OK);
	}

	/**
	 * Splits almAccountIds on commas and, for each account that resolves, stores its Jira fields
	 * JSON string under its id. For example, "a1,a2" with only a1 valid gives {a1: fieldsJson}.
	 */
	@RequestMapping("/getJiraFields")
	public @ResponseBody ResponseEntity<Object> getJiraFields(@RequestBody HashMap<String, Object> payload) {
		String almAccountIds = (String) payload.get("almAccountIds");
		String[] almAccountIdArr = null;
		HashMap<String, Object> response = new HashMap<String, Object>();
		almAccountIdArr = almAccountIds.split(",");
		HashMap<String, Object> jiraFieldsMappedById = new HashMap<>();
		for (String almId : almAccountIdArr) {
			AlmAccount almAccount = AlmUtils.getALMAcount(almId, almAccountRepository);
			if (PropertyValidator.isValid(almAccount)) {
				String jiraFields = almSyncService.retrieveJiraFieldsJSON(almAccount, false);
				jiraFieldsMappedById.put(almId, jiraFields);
			}
		}
		response.put("jiraFieldsMappedById", jiraFieldsMappedById);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Saves the posted item as sent. Errors are printed, and the reply is 200 with Error true.
	 */
	@RequestMapping(value = "/save-item", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveEpic(@RequestBody Item item) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			Item savedItem = itemRepository.save(item);
			responseJson.put("item", savedItem);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			System.out.print(e);
			responseJson.put("Error", true);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	/**
	 * newEpicFeatures is a JSON string parsed into EpicFeature records. New records are saved
	 * before the ids in toDeleteEpicFeatures are deleted. A parse failure returns Error true
	 * before anything is deleted.
	 */
	@RequestMapping(value = "/link-features", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> linkFeatures(@RequestBody Map<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String inputEpicFeatures = (String) requestBody.get("newEpicFeatures");

			ObjectMapper map = new ObjectMapper();

			List<EpicFeature> epicFeatures = null;
			try {
				if (PropertyValidator.isValid(inputEpicFeatures)) {

					epicFeatures = map.readValue(inputEpicFeatures,
							map.getTypeFactory().constructCollectionType(List.class, EpicFeature.class));
				}
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
				responseJson.put("Error", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

			List<String> toDeleteEpicFeatures = (List<String>) requestBody.get("toDeleteEpicFeatures");
			List<EpicFeature> savedEpicFeatures = epicFeatures != null ? epicFeaturesRepository.save(epicFeatures) : null;

			epicFeaturesRepository.deleteByIdIn(toDeleteEpicFeatures);
			responseJson.put("item", savedEpicFeatures);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			System.out.print(e);
			responseJson.put("Error", true);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	/**
	 * Maps each found item id to its status. Ids that are not found are simply absent. An invalid
	 * id list gives a 400.
	 */
	@RequestMapping(value = "/get-item-status", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> itemStatus(@RequestBody List<String> itemIds) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if (PropertyValidator.isValid(itemIds)) {
			List<Item> items = itemRepository.findByIdIn(itemIds);
			HashMap<String, Status> itemStatusMap = new HashMap<>();
			for (Item item : items) {
				itemStatusMap.put(item.getId(), item.getStatus());
			}
			responseJson.put("itemStatuses", itemStatusMap);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} else {
			responseJson.put("error", true);
			responseJson.put("reason", "Invalid Item IDs");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * The custom repository computes the export data from depData and boards. Boards and the title
	 * are added before the Excel file is written. The download name is the cleaned "Feature
	 * Dependencies" plus ".xlsx". Errors are logged, and the reply is 200 with an empty map.
	 */
	@RequestMapping(value = "/get-dependencies-export", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> exportFeatureDependencies(@RequestBody Map<String, Object> requestBody) {
		Map response = new HashMap();
		try {
			Map responseJson = new HashMap();
			ArrayList<HashMap> boards = (ArrayList<HashMap>) requestBody.get("boards");
			ArrayList<HashMap> depData = (ArrayList<HashMap>) requestBody.get("depData");
			responseJson = customRepository.calculateDataForFeatureDependenciesByFeatureTab(depData, boards);
			responseJson.put("boards", boards);
			responseJson.put("solutionBoardTitle", requestBody.get("solutionBoardTitle"));
			String filePath = exportService.exportSolutionFeatureDepExcel(responseJson);
			String cleanedSessionTitle = AlmUtils.cleanText("Feature Dependencies");
			String downloadName = AlmUtils.cleanText(cleanedSessionTitle) + "." + "xlsx";
			response.put("srcPath", filePath);
			response.put("name", URLEncoder.encode(downloadName, "UTF-8"));
		} catch (Exception e1) {
			LOGGER.error(StringUtils.getTraceString(e1));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * Delegates to the TFS service. An ALM client error gives a 400 with its message. Any other
	 * exception also releases the board's DEPENDENCY lock through removeSolutionBoardLock before
	 * the 400.
	 */
	@RequestMapping(value = "/save-bulk/links", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveBulkLinks(@RequestBody Map map) {
		Map<String, Object> result = new HashMap<>();
		try {
			tfSservice.saveBulkLinks(map);
			result.put("message", "success");
		} catch (BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			String solutionBoardId = (String) map.get("solutionBoardId");
			customRepositoryImpl.removeSolutionBoardLock(solutionBoardId, EnumKendis.DEPENDENCY.getCode());
			return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	/**
	 * The tenant comes from the user context map. String.valueOf turns a missing tenant into the
	 * text "null". The service's success flag chooses between 200 and 500, and exceptions give a
	 * 500 with a fixed message.
	 */
	@RequestMapping(value = "/solutionBoards/search", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> solutionBoardsSearch(@RequestBody HashMap<String, Object> reqbody) {
		try {
			SecureUser secureUser = UserContextUtil.getUserContext();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

			String searchQuery = (String) reqbody.get("query");

			Map<String, Object> result = solutionService.searchSolutionBoards(searchQuery, tenant);
			if ((Boolean) result.get("success")) {
				return new ResponseEntity<Object>(result, HttpStatus.OK);
			} else {
				return new ResponseEntity<Object>(result, HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e) {
			LOGGER.error("Error in solutionBoardsSearch controller: ", StringUtils.getTraceString(e));
			HashMap<String, Object> errorResponse = new HashMap<>();
			errorResponse.put("success", false);
			errorResponse.put("error", "Internal server error");
			return new ResponseEntity<Object>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

}
