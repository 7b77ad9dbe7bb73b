/*
 * Spring REST controller for solution boards, which group several PI sessions and pull epics and
 * features from Jira or TFS through saved ALM filters. Most handlers load or change a
 * SolutionBoard through the repositories, hand heavy work to SolutionService, TFSservice and
 * ALMSyncService, and answer with HashMap bodies carrying status or success keys. Changes other
 * clients must see are announced through PushSender with a type and the caller's metaMap. Long ALM
 * operations run on new threads and leave their results in PushResponse records keyed by
 * requestId. Item links exist both as ItemLink documents and as lists embedded in each item, so
 * deletion paths update both before deleting the documents.
 */
package com.bradevan.safe.controller;
import com.google.common.collect.Lists;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.repository.ALMFilterRepository;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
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
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import java.util.stream.Collectors;
import static com.bradevan.safe.utils.PropertyValidator.isValid;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import com.bradevan.safe.persistence.entity.PushResponse;
import java.util.Arrays;
import java.util.Date;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.UUID;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.SolutionBoardWsjFAlmConfiguration;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.utils.KendisUtils;
import java.util.StringJoiner;
import com.bradevan.safe.enums.EnumKendis;
import java.util.Iterator;

/**
 * All handlers sit under the /solution prefix. The controller keeps no state of its own beyond
 * injected beans, so every request works only with its locals, the repositories and the services.
 */
@RequestMapping("/solution")
@RestController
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
	 * Mongo settings passed to MongoSyncUtils.storeData when saveFilter stores an import result
	 * under a random file reference key instead of inside the PushResponse.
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
	private BacklogItemRepository backlogItemRepository;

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
	private FieldsRepository  fieldsRepository;

	@Autowired
	private ReleaseTrainService releaseTrainService;

	/**
	 * getBoards uses its getMongoTemplate() for raw access to the workSpaceAccessRole collection,
	 * and exportFeatureDependencies uses it to compute feature dependency export data.
	 */
	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	/**
	 * Used only by saveBulkLinks, to release the DEPENDENCY lock on a solution board after an
	 * unexpected failure.
	 */
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	@Autowired
	private ContainerRepository containerRepository;

	/**
	 * Used directly by removePiFromSolutionBoard for an ad hoc Criteria query on ItemLink that
	 * combines an and with an or.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;



	/**
	 * Turns ALM dependency syncing on or off for one ALM account on a solution board. The board
	 * keeps one SolutionAlmSettings entry per ALM account; the entry is found by almAccountId, or
	 * created and appended when missing, then updated. A null enable flag changes no flags but
	 * still creates and saves a missing entry. The response holds only the entry that was touched,
	 * not the board's whole list.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value="/enableDisableAlmDependency", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> enableDisableAlmDependency(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// The payload comes from JSON, so enable is a Boolean or null, and linkTypes further down
		// is a list of strings; other shapes fail these casts.
		Boolean enable = (Boolean) payload.get("enable");
		String almAccountId = (String)payload.get("almAccountId");
		String solutionId = (String)payload.get("solutionId");
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
		ArrayList<SolutionAlmSettings> solutionAlmSettings = solutionBoard.getSolutionAlmSettings();
		// A board without settings gets a fresh list attached before the search, so an entry added
		// later lands in the list that is saved with the board.
		if (!PropertyValidator.isValid(solutionAlmSettings)) {
			solutionAlmSettings = new ArrayList<SolutionAlmSettings>();
			solutionBoard  .setSolutionAlmSettings(solutionAlmSettings);
		}
		SolutionAlmSettings solutionAlmSetting = null;
		// Linear search by account id; the first match wins, so any later entry with the same id
		// is never touched.
		for (SolutionAlmSettings settings : solutionAlmSettings) {
			if (settings.getAlmAccountId().equals(almAccountId)) {
				solutionAlmSetting = settings;
				break;
			}
		}
		if (solutionAlmSetting == null) {
			solutionAlmSetting = new SolutionAlmSettings(solutionId,almAccountId);
			solutionAlmSettings.add(solutionAlmSetting);
		}
		// Enabling stores the caller's linkTypes list as sent, which is null when the key is
		// missing; disabling clears the link types, so a later enable starts only from the list it
		// brings.
		if (enable != null) {
			if (enable) {
				solutionAlmSetting.setDependencyEnabled(true);
				ArrayList<String> linkTypes = (ArrayList<String>) payload.get("linkTypes");
				solutionAlmSetting.setLinkTypes(linkTypes);
			} else {
				solutionAlmSetting.setLinkTypes(null);
				solutionAlmSetting.setDependencyEnabled(false);
			}
		}
		// The whole board is saved, which persists the changed or appended entry because it lives
		// inside the board's own list.
		solutionBoardRepository.save(solutionBoard);
		responseJson.put("status", "success");
		responseJson.put("solutionAlmSettings",  solutionAlmSetting);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Stores the arrow direction for dependency lines on the board exactly as sent; the board id
	 * must name an existing board, since its setter is called without a check.
	 */
	@RequestMapping(value = "/updateDepedenceArrow", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> updateDepedenceArrow(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String solutionId = (String) payload.get("solutionId");
		String lineArrowDirection = (String) payload.get("lineArrowDirection");
		SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
		solutionBoard.setLineArrowDirection(lineArrowDirection);
		solutionBoardRepository.save(solutionBoard);
		responseJson.put("status", "success");
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Text search is left to SolutionService; any exception is logged and turned into a 400 with a
	 * null body.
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
	 * Archived boards come from SolutionService; any exception is logged and turned into a 400
	 * with a null body.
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
	 * Lists the Jira filters of an ALM account resolved through AlmUtils.getALMAcount. The service
	 * returns a map whose filters and favourite entries are copied into the response; when the
	 * account cannot be resolved the body is an empty map with status 200.
	 */
	@RequestMapping("/filters/{almAccountId}")
	public @ResponseBody ResponseEntity<Object> getFilters(@PathVariable(value = "almAccountId") String almAccId, HttpServletRequest request) {
		try {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId,almAccountRepository);
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			if (PropertyValidator.isValid(almAcc)) {
				Map<String,Object> filtersMap = almSyncService.retrieveJiraFilterList(almAcc);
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
	 * Fetches the work item link types of a TFS account and wraps them in a TFSMeta. The service
	 * reports failure by putting tfsALMErrorCode into its result map instead of throwing, so that
	 * key is checked first and the code and message are passed on with success false; otherwise
	 * the linkTypes string goes into the TFSMeta and success is true.
	 */
	@RequestMapping(value = "/tfsAlmMeta/{almId}" )
	public @ResponseBody ResponseEntity<Object> getAlmMeta( @PathVariable String almId) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		AlmAccount almAccount = almAccountRepository.findOne(almId);

		HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
		if(PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))){
			responseJson.put("success",false);
			responseJson.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
			responseJson.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
		}else{
			TFSMeta tfsMeta = new TFSMeta();
			tfsMeta.setLinkTypes((String) linkTypesResult.get("linkTypes"));

			responseJson.put("tfsMeta", tfsMeta);
			responseJson.put("success",true);
		}


		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Returns the saved queries of one TFS project for the given account, passing the fixed
	 * arguments all and 1 to TFSUtils.getProjectQueries. An ALM exception becomes a 400 carrying
	 * its ALM error and success false.
	 */
	@RequestMapping(value = "/tfsqueries/{almId}/{pid}" )
	public @ResponseBody ResponseEntity<Object> getTFSQueries( @PathVariable String almId, @PathVariable String pid) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try{

			AlmAccount almAccount = almAccountRepository.findOne(almId);		
			responseJson.put("queries",tfsUtils.getProjectQueries(pid,"all","1",almAccount));

		}catch(BradevanJiraException vJe){
			responseJson.put("success",false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson,HttpStatus.BAD_REQUEST);
		}		

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Runs a TFS query and returns the work item ids it yields as text, the projects those items
	 * belong to, and the link relation names found. With isquery equal to true, qid is a WIQL body
	 * sent through getWorkItemsByTFSQueryString; otherwise pid and qid name a saved query. Project
	 * ids come from matching each item's System.AreaLevel1 value against project names.
	 * getTFSQueryResults and the background resync both call it.
	 */
	private HashMap<String, Object> getTfsQueryDetails(String pid,String qid, String isquery, AlmAccount almAccount) throws JSONException{

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String responseStr = "";

		// isquery is compared with equals, so any other value, including false or an empty string,
		// takes the saved-query branch.
		if(isquery.equals("true")){
			TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid,almAccount,false);
			// An invalid TFSResponse is reported as a status failure map with reason Invalid WIQL
			// instead of an exception, so callers must check status before reading items.
			if(!PropertyValidator.isValid(tfsResponse)){
				responseJson.put("status", "failure");
				responseJson.put("reason", "Invalid WIQL");
				return responseJson;
			}else{
				responseStr = tfsResponse.getContent();
			}

		}else{
			responseStr  = tfsUtils.getWorkItemsByTFSQueryId(pid,qid,almAccount);
		}

		JSONObject responseObj = new JSONObject(responseStr);
		String queryType = responseObj.getString("queryType");

		List<String> itemIds = new ArrayList<String> ();
		List<String> relations = new ArrayList<String> ();

		// queryType decides the shape of the result: flat queries list workItems directly, every
		// other type lists workItemRelations entries with source, target and rel.
		if(queryType.equals("flat")){
			JSONArray workItemsArray = responseObj.getJSONArray("workItems");
			for(int i=0;i<workItemsArray.length(); i++){
				JSONObject wiObject = workItemsArray.getJSONObject(i);
				String itemId = wiObject.getString("id");
				itemIds.add(itemId);
			}
		}else{
			// For relation results a new object holding only workItems and queryType is built and
			// replaces responseStr, so the items text handed back always has a workItems array
			// whatever the query type.
			JSONObject responseObject = new JSONObject(); 
			JSONArray workItemsArray = new JSONArray();
			JSONArray workItemsRelationsArray = responseObj.getJSONArray("workItemRelations");
			List<String> subItemIds = new ArrayList<String> ();
			for(int i=0;i<workItemsRelationsArray.length(); i++){
				JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
				JSONObject sourceObject = null;
				JSONObject targetObject = null;
				String relation = null;

				// only relations without a source (top-level items) are taken as work items
				if(wirObject.isNull("source") && !wirObject.isNull("target")){
					targetObject = wirObject.getJSONObject("target");
				}
				// The rel name is collected for every entry that has one, including child entries
				// whose target was skipped above, so relations can hold the same link name once
				// per child.
				if(!wirObject.isNull("rel")){
					relation  =wirObject.getString("rel");

				}


				if(PropertyValidator.isValid(targetObject)){
					JSONObject workItemObject = new JSONObject();
					String itemId  = targetObject.getString("id");
					String itemURL = targetObject.getString("url");
					itemIds.add(itemId);
					workItemObject.put("id", itemId);
					workItemObject.put("url", itemURL);
					workItemsArray.put(workItemObject);
				}

				if(PropertyValidator.isValid(targetObject)){
					String itemId  = targetObject.getString("id");
					subItemIds.add(itemId);
				}

				if(PropertyValidator.isValid(relation)){
					relations.add(relation);
				}

			}
			responseObject.put("workItems", workItemsArray);
			responseObject.put("queryType", responseObj.getString("queryType"));
			responseStr = responseObject.toString();
		}

		//GET ALL PROJECTS
		String tfsProjectStr  = tfsUtils.getTFSProjectsByPage(almAccount);
		// Maps project name to project id, so each item's first area path level, which names its
		// project, can be turned into a project id further down.
		HashMap<String,String> projectsMap = new HashMap<String,String>();
		if(PropertyValidator.isValid(tfsProjectStr)){

			JSONObject dataObjects = new JSONObject(tfsProjectStr);


			dataObjects.getString("count");
			JSONArray projectsArray = dataObjects.getJSONArray("value");
			for(int i=0;i<projectsArray.length(); i++){
				JSONObject projectObject = projectsArray.getJSONObject(i);
				String projectId = projectObject.getString("id");
				String projectName = projectObject.getString("name");
				projectsMap.put(projectName, projectId);
			}

		}

		//GET PROJECTNAMES BY ARTIFACT
		List<List<String>> subSetIds = Lists.partition(new ArrayList<String>(itemIds), 100);
		Set<HashMap<String,String>> projects  = new HashSet<HashMap<String,String>>();
		// Keyed by area path so each project appears once however many items share it; a name
		// missing from projectsMap maps to a null id.
		Map<String,String> projectsMapResponse  = new HashMap<String,String>();


		// Ids are sent in chunks of at most 100 per getItems call; for example 250 ids become
		// three calls with 100, 100 and 50 ids.
		for(List<String> subItemIds: subSetIds){
			String idsItemStr  = String.join(",", subItemIds);	
			String itemsStr  = tfsUtils.getItems("1",idsItemStr,almAccount);

			// A chunk whose response cannot be parsed is skipped after printing the stack trace;
			// the other chunks still add their projects.
			try {
				JSONObject dataObjects = new JSONObject(itemsStr);
				JSONArray itemsArray = dataObjects.getJSONArray("value");
				for(int i=0;i<itemsArray.length(); i++){
					JSONObject itemObject = itemsArray.getJSONObject(i);
					JSONObject tfsFields = itemObject.getJSONObject("fields");
					String areaPath = tfsFields.getString("System.AreaLevel1");

					projectsMapResponse.put(areaPath, projectsMap.get(areaPath));
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}




		}
		// Turns the area path map into id and name pairs; the set holds HashMaps, so two pairs
		// with equal id and name collapse into one entry.
		for(String projectName:projectsMapResponse.keySet()){
			HashMap<String,String> project = new HashMap<String,String>();
			project.put("id", projectsMapResponse.get(projectName));
			project.put("name", projectName);
			projects.add(project);
		}



		responseJson.put("status", "success");
		// items is the JSON text itself, not a parsed structure; resync parses it again to read
		// workItems.
		responseJson.put("items", responseStr);

		responseJson.put("projects", projects);
		responseJson.put("relations", relations);

		return responseJson;
	}

	/**
	 * Looks up the account and returns getTfsQueryDetails for the posted query. An ALM exception
	 * gives a 400 with status failure and the ALM error. A JSONException is only logged and the
	 * answer is still 200, with the map as it stood before the call, which is empty.
	 */
	@RequestMapping(value = "/tfsquery" , method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getTFSQueryResults(@RequestBody HashMap<String, Object> payload)  {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try{

			String almId = (String)payload.get("almId");
			String pid = (String)payload.get("pid");
			String qid = (String)payload.get("qid");
			String isquery = (String)payload.get("isquery");

			AlmAccount almAccount = almAccountRepository.findOne(almId);
			responseJson = getTfsQueryDetails(pid, qid, isquery, almAccount);

		}catch(BradevanJiraException vJe){
			responseJson.put("status", "failure");
			responseJson.put("reason", "Invalid response from server");		
			responseJson.put("error",vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}		

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}




	/**
	 * Checks whether every TFS project touched by a filter's results is already loaded on the
	 * client. The filter arrives as a JSON string and can be saved as an ALMFilter; the query runs
	 * as WIQL or as a saved query, each item is mapped to its project by area path, and projects
	 * whose id is not in loadProjects are returned with reason projectsNotLoaded. Only when none
	 * are missing is success true and a push with isTFS and metaMap sent.
	 */
	@SuppressWarnings({ "unchecked" })
	@RequestMapping(value ="/fetchTFSFilterItems", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> fetchTFSFilterItems(@RequestBody HashMap<String,Object> reqbody ) {
	  
	  HashMap<String,Object> responseJson = new HashMap<String, Object>();
	  String almAccountId = null; 
	  String filterStr = (String)reqbody.get("filter");
	  String sessionBoardId = (String)reqbody.get("sessionBoardId");
	  String shouldSave = (String)reqbody.get("shouldSave");
	  List<String> loadedProjects =  ( List<String>)reqbody.get("loadProjects");
	  String metaMap = (String)reqbody.get("metaMap");
	  ObjectMapper mapper = new ObjectMapper();
	  TFSFilter filter = null;
	  // A filter string that cannot be parsed leaves filter null; the query block below is then
	  // skipped and the answer is success false with status 200.
	  try {
		filter = mapper.readValue(filterStr, TFSFilter.class);
	  } catch (JsonParseException e) {
	  } catch (JsonMappingException e) {
	  } catch (IOException e) {
		
	  }
	  
	  List<String> tfsIds = new ArrayList<String>();
	  almAccountId = (String)reqbody.get("almAccountId");
	   AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
	   // Saving happens only when shouldSave is a valid string and the filter parsed; the fetching
	   // ALM user is recorded on the filter before an ALMFilter that refers to the account only by
	   // id is persisted.
	   if(PropertyValidator.isValid(shouldSave) && PropertyValidator.isValid(filter)){
	    	filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));	    	
	    	ALMFilter almFilter = new ALMFilter();
	    	almFilter.setTfsFilter(filter);
	    	almFilter.setAlmAccount(new AlmAccount(almAccountId));	    	
	    	almFilter = almFilterRepository.save(almFilter);
	    }
	   	    
	    // When the filter names the user who fetched it, a tagged account for that user, if one
	    // exists, replaces the loaded account, so the query below runs through it; without such a
	    // user the loaded account is marked as a tagged user instead.
	    if (filter != null && PropertyValidator.isValid(filter.getFilterFetchedBy())) {
	        AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
	        if (PropertyValidator.isValid(taggedAlmAccount)) {
	            almAccount = taggedAlmAccount;
	        }
	    } else {
	        almAccount.setIsTaggedUser(true);
	    }
	   
	   Boolean success = false;
	  try{ 
		  if(filter != null){
			  
			 	String tfsItemIdsStr = null; 
			    // WIQL filters keep their query text in queryJSON, which is wrapped into a query
			    // JSON body; all other filters are saved queries addressed by TFS project id and
			    // query id.
			    if(PropertyValidator.isValid(filter.getIsWiql()) && filter.getIsWiql() == Boolean.TRUE){
				  String queryStr = "{query:\"" + filter.getQueryJSON() + "\"}";
			      TFSResponse tfsResponse;
				  tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr,almAccount,false);
			      tfsItemIdsStr = tfsResponse.getContent();
			    }else{
			       tfsItemIdsStr  = tfsUtils
			      .getWorkItemsByTFSQueryId(
			    		  filter.getTfsProjectId(), filter.getTfsId(),
		    		  almAccount);
			    }
				try {
					JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
					String queryType = jsonObject.getString("queryType");
					
					List<String> relations = new ArrayList<>();
					// Same extraction as in getTfsQueryDetails: flat results list workItems, other
					// results list workItemRelations and only entries without a source become ids.
					if(queryType.equals("flat")) {
						JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
						for(int i=0;i<workItemsArray.length();i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.getString("id");	
							tfsIds.add(itemId);
						}
					}else {
						
						JSONArray workItemsArray= new JSONArray();
						
						JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<String>();
						
						for(int i=0;i<workItemsRelationsArray.length();i++) {
							
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							JSONObject sourceObject = null;
							JSONObject targetObject = null;
							String relation= null;
							
							if(wirObject.isNull("source") && !wirObject.isNull("target")){
								targetObject = wirObject.getJSONObject("target");
							}
							
							if (!wirObject.isNull("rel")) {
								relation = wirObject.getString("rel");
							}
							
							if(PropertyValidator.isValid(targetObject)) {
								JSONObject workItemObject = new JSONObject();
								String itemId = targetObject.getString("id");
								String itemURL = targetObject.getString("url");
								tfsIds.add(itemId);
								workItemObject.put("id", itemId);
								workItemObject.put("url", itemURL);	
								workItemsArray.put(workItemObject);
							}
							if(PropertyValidator.isValid(targetObject)) {
								String itemId = targetObject.getString("id");
								subItemIds.add(itemId);
							}
							if(PropertyValidator.isValid(relation)) {
								relations.add(relation);
							}
						}
					}
					
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String,String> projectsMap = new HashMap<String,String>();
							
					
					if(PropertyValidator.isValid(tfsProjectStr)){
						JSONObject dataObjects = new JSONObject(tfsProjectStr);
						JSONArray projectsArray = dataObjects.getJSONArray("value");
						for(int i=0;i<projectsArray.length();i++){
							JSONObject projectObject = projectsArray.getJSONObject(i);
							String projectId = projectObject.getString("id");
							String projectName = projectObject.getString("name");
							projectsMap.put(projectName, projectId);
						}
					}
					
					// Ids go to getItems in chunks of at most 100, and each item's
					// System.AreaLevel1 value, its project name, is mapped to the project id
					// loaded above.
					List<List<String>> subSetIds = Lists.partition(new ArrayList<String>(tfsIds), 100); 
					Map<String,String> projectsMapResponse = new HashMap<String,String>();
					for(List<String> subItemIds : subSetIds){
						String idsItemStr = String.join(",",subItemIds);
						String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for(int i=0;i<itemsArray.length();i++) {
								JSONObject itemObject = itemsArray.getJSONObject(i);				
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								projectsMapResponse.put(areaPath, projectsMap.get(areaPath));
							}
						}catch(JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					// A project is reported when its id is not in loadProjects; an area path with
					// no matching project has a null id and is reported unless loadProjects
					// contains null.
					ArrayList<HashMap<String,String>> projectsNeedToBeLoaded = new ArrayList<HashMap<String,String>>();
					for(String projectName : projectsMapResponse.keySet()){
						HashMap<String,String> project = new HashMap<String,String>();
						String pid = projectsMapResponse.get(projectName);
						if(!loadedProjects.contains(pid)){
							project.put("id", pid);
							project.put("name", projectName);
							projectsNeedToBeLoaded.add(project);
						}
					}
					
					
					
					// An empty list means every project is loaded, which is the only path that
					// sets success and leads to the push below.
					if(projectsNeedToBeLoaded.size()>0){
						responseJson.put("reason", "projectsNotLoaded");
						responseJson.put("projects", projectsNeedToBeLoaded);
					}else{
						success =true;
						responseJson.put("success", true);
				
					}
				
				} catch (JSONException e) {
					String message = StringUtils.getTraceString(e); 
			    	LOGGER.error(message);
				}			    
			    
		  }
		  
		  
		  
		  // The push tells other clients to refresh TFS data with the caller's metaMap; it is sent
		  // before the response returns.
		  if (success){
			    JSONObject pushJson = new JSONObject();
			    pushJson.put("isTFS", true);
			    pushJson.put("metaMap", metaMap);
			    PushSender.sendMsg(pushJson.toString());	   
			 }
		  
		  
		  // success is written again here so the key is also present, as false, on the
		  // projectsNotLoaded path.
		  responseJson.put("success", success);
		  return new ResponseEntity<Object>( responseJson, HttpStatus.OK );
	  } catch (BradevanJiraException vJe) {
		  responseJson.put("success", false);
		  responseJson.put("error", vJe.getAlmError());
	  } catch (JSONException e) {
		  responseJson.put("success", false);
	}
	  return new ResponseEntity<Object>( responseJson, HttpStatus.BAD_REQUEST );
  }

    @RequestMapping("/filter/{filterId}")
    @ResponseBody
    public ResponseEntity<Object> getFilterData(@PathVariable("filterId") String almAccId, HttpServletRequest request){
    	try{
           HashMap<String, Object> responseJson = new HashMap<String, Object>();                
    	   return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }        
    }

	/**API: /getAllAccessibleBoards
     * */
    @RequestMapping("/getAllAccessibleBoards")
    @ResponseBody
    public ResponseEntity<Object> getAllAccessibleBoards(){
        // Delegates to SolutionService with a null argument; any exception is logged and becomes a
        // 400 with a null body.
        try{        	  
            HashMap<String, Object> responseJson = new HashMap<String, Object>();        	
            responseJson = solutionService.getAllAccessibleBoards(null);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }        
    }

	/**
	 * Builds the board picker data: active PI sessions in the workspaces the current user can
	 * reach, solution boards, Jira accounts and the company's non-archived users. Admins and super
	 * admins reach every workspace; other users reach those granted by a WorkSpaceAccessRole that
	 * names them directly or one of their groups, within the current tenant. Any exception inside
	 * the try block is logged and answered with success false and status 200.
	 */
	@RequestMapping("/boards")
	@ResponseBody @SuppressWarnings("unchecked")
	public ResponseEntity<Object> getBoards(@RequestBody Map<String, Object> requestBody) {
		String requestId = (String) requestBody.get("requestId");		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User currentUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		HashMap<String, Object> responseJson = new HashMap<>();	
		try {
			List<SolutionBoard> solutionBoards = new ArrayList<>(); 
			List<Session> piBoards = null;
			ArrayList<Session> activePiBoards = new ArrayList<>();
			Set<WorkSpace> workSpaces = new HashSet<>();
			List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
			// For admins every workspace is taken, and an access role per workspace pointing at
			// the current user is built in memory only.
			if(PropertyValidator.isValid(currentUser) && (currentUser.getIsAdmin() || currentUser.getIsSuperAdmin())){
				// get all workSpaces
				workSpaces = Sets.newHashSet(workSpaceRepository.findAll());
				for(WorkSpace workSpace : workSpaces) {
					WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
					accessRole.setWorkSpace(workSpace);
					accessRole.setUser(currentUser);
					workSpaceAccessRoles.add(accessRole);
				}
			} else { // non-admin users: workspaces reachable through the user or their groups
				Query query = new Query();
			    List<ObjectId> groupObjectIds = new ArrayList<>();
			    List<String> groupStringIds = new ArrayList<>();
			    // Group ids that parse as an ObjectId are matched as references; ids that do not
			    // parse are logged and kept in a separate string list that a second clause below
			    // matches.
			    for (String groupId : currentUser.getGroups()) {
			      try {
			        groupObjectIds.add(new ObjectId(groupId));
			      } catch (Exception e) {
			    	  LOGGER.error(StringUtils.getTraceString(e));
			        groupStringIds.add(groupId);
			      }
			    }
			    
				Criteria criteria = new Criteria();
				// The string clause is added only when some group ids failed to parse; in both
				// forms the user's own id, which must be a valid ObjectId, is matched against the
				// user reference.
				if (PropertyValidator.isValid(groupStringIds)) {
					criteria.orOperator(new Criteria("user.$id").is(new ObjectId(currentUser.getId())),
							new Criteria("group.$id").in(groupObjectIds),
							new Criteria("group.$id").in(groupStringIds));
				} else {
					criteria.orOperator(new Criteria("user.$id").is(new ObjectId(currentUser.getId())),
							new Criteria("group.$id").in(groupObjectIds));
				}
				
				query.addCriteria(criteria);
				// The query goes straight to the workSpaceAccessRole collection and returns raw
				// DBObjects, so the workSpace field is read as a DBRef and only its id is taken,
				// without loading the workspace.
				DBCursor dbCursorPrefix = customRepository.getMongoTemplate().getCollection("workSpaceAccessRole").find(query.getQueryObject());
				List<DBObject> accessRoles = dbCursorPrefix.toArray();
				if(PropertyValidator.isValid(accessRoles)) {
					List<String> workSpaceIds = new ArrayList<>();
					for (DBObject workSpaceAccessRole : accessRoles) {
						DBRef workSpaceRef = (DBRef) workSpaceAccessRole.get("workSpace");
				        if (PropertyValidator.isValid(workSpaceRef) && PropertyValidator.isValid(workSpaceRef.getId())) {
				        	workSpaceIds.add(String.valueOf(workSpaceRef.getId()));
				        }
						
					}
					// Workspaces are loaded only when the user context gives a tenant; without one
					// the set stays empty and no PI sessions or solution boards are returned.
					if(!workSpaceIds.isEmpty()) {
						String tenant = null;
					      if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null){
					        tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
					      }
						  if (PropertyValidator.isValid(tenant)){
							  workSpaces = Sets.newHashSet(workSpaceRepository.findByIdInAndTenant(workSpaceIds, tenant));
					      }
					}
				}
				
			}
			
			// Solution boards are fetched only when at least one workspace is reachable, and then
			// every stored board is returned without a per-board check.
			if(PropertyValidator.isValid(workSpaces)) {
				piBoards = sessionRepository.findSessionsByWorkSpaceIn(new ArrayList<WorkSpace>(workSpaces));
				if(PropertyValidator.isValid(piBoards)) {
					for (Session piBoard : piBoards) {
						// Only sessions with rowStatus 0 are kept, and each one's embedded
						// workspace is replaced by a stub holding just its id, so only the id is
						// serialized.
						if(piBoard.getRowStatus() == 0) {
							activePiBoards.add(piBoard);
							WorkSpace tempWorkspace = new WorkSpace();
							tempWorkspace.setId(piBoard.getWorkSpace().getId());
							piBoard.setWorkSpace(tempWorkspace);
						}
					}
				}
				solutionBoards = solutionBoardRepository.findAll();
			}
			// ALM accounts come from fetchJiraAccount(true); users come from the current company
			// with archived memberships excluded.
			List<AlmAccount> almAccounts = almSyncService.fetchJiraAccount(true);
			List<User> usersAll = userRepository.findUsersByUserCompanies_Company_IdAndUserCompanies_isArchive(UserContextUtil.getUserContext().getCurrentCompany().getId(), false);
			responseJson.put("solutionBoards", solutionBoards);
			responseJson.put("piBoards", activePiBoards);
			responseJson.put("almAccounts", almAccounts);
			responseJson.put("users", usersAll);
			responseJson.put("success", true);

			
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/starredBoards")
    @ResponseBody
    public ResponseEntity<Object> getStarredBoards(){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try{
            // Errors are only logged; the response is still 200, with an empty map when the
            // service threw.
            responseJson = solutionService.getStarredBoards();                
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
        }        
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/starABoard")
    @ResponseBody
    public ResponseEntity<Object> starABoard(@RequestBody Map<String, Object> requestBody){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try{
            // The whole request body goes to the service; errors are only logged and the answer is
            // 200 with an empty map.
            responseJson = solutionService.starABoard(requestBody);                
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
        }        
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/tfsAlmMeta1/{solutionId}")
    @ResponseBody
    public ResponseEntity<Object> getAlmMeta1(@PathVariable String solutionId){
     HashMap<String, Object> responseJson = new HashMap<String, Object>();
     SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
     List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
     AlmAccount almAccount;
     ArrayList<HashMap> linkTypesArray = new ArrayList<HashMap>();
     if(PropertyValidator.isValid(sessions)){
    	 for(Session session: sessions){
    	    if(PropertyValidator.isValid(session.getAlmConfigurations())) {
    	      almAccount = session.getAlmConfigurations().get(0).getAlmAccount();
    	    }else if(PropertyValidator.isValid(session.getTfsAlmConfigurations())){
    	      almAccount = session.getTfsAlmConfigurations().getAlmAccount();
    	      HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount,false);
    	      String linkTypes = (String) linkTypesResult.get("linkTypes");
    	      HashMap<String,Object> linkType = new HashMap<>();
    	      linkType.put("alm",almAccount);
    	      linkType.put("linkTypes", linkTypes);
    	      linkType.put("session",session);
    	      linkTypesArray.add(linkType);
    	    }    	    
    	 }
     }       
     responseJson.put("linkTypes", linkTypesArray);
     return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value="/saveSprintSequence",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveSprintSequence(@RequestBody Container sprint){

        HashMap<String, Object> responseJson = new HashMap<String, Object>();        


        try{
        	// Delegates to SolutionService; on failure the still empty map is returned with status
        	// 500.
        	responseJson = solutionService.saveSprintSequence(sprint);
            
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value="/saveSprint/{solutionId}",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveSprint(@RequestBody Container sprint,@PathVariable String solutionId){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();        

        try{
        	// The board id from the path reaches the service inside a params map under the key
        	// solutionBoardId; failures give 500 with an empty map.
        	HashMap<String,Object> params = new HashMap<>();
            params.put("solutionBoardId", solutionId);
            responseJson = solutionService.saveSprint(sprint, params);
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value="/deleteSprint",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteSprint(@RequestBody HashMap<String,Object> params){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();        

        try{
        	// The whole params map goes to the service; failures are logged and answered with 500
        	// and an empty map.
        	responseJson = solutionService.deleteSprint(params);
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**API: updateSolutionBoardDate
     * @method: POST
     * */
    @RequestMapping(value="/updateSolutionBoardDate",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateSolutionBoardDate(@RequestBody HashMap<String,Object> params){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();        

        try{
        	// The date change is left to SolutionService; failures give 500 with an empty map.
        	responseJson = solutionService.updateSolutionBoardDate(params);
            
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/pi-boards-states")
    @ResponseBody
    public ResponseEntity<Object> getPiBoardsStates(@RequestBody Map<String, Object> requestBody) {

        // Attaches the current state of the active board of each active PI session. Sessions with
        // rowStatus 0 contribute their active session board id, the boards are loaded in one query
        // and indexed by id, and each session whose board was found gets a new State. Every
        // requested session is returned, including inactive ones without a state.
        List<String> sessionIds = (List<String>) requestBody.get("sessionIds");

        List<Session> piBoards = sessionRepository.findByIdIn(sessionIds);

        ArrayList<String> sessionBoardIds = new ArrayList<>();

        if (PropertyValidator.isValid(piBoards)) {

            for (Session piBoard: piBoards) {
                if (piBoard.getRowStatus() == 0) {
                    sessionBoardIds.add(piBoard.getActiveSessionBoard());
                }
            }
        }

        List<SessionBoard> activeSessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);

        if (PropertyValidator.isValid(activeSessionBoards)) {

            // Indexing by id turns the per-session lookup below into a map get instead of a search
            // through the list.
            HashMap<String, SessionBoard> activeSessionBoardsMap = new HashMap<>();
            activeSessionBoards.forEach(sb -> activeSessionBoardsMap.put(sb.getId(), sb));

            for (Session piBoard: piBoards) {

                SessionBoard activeSessionBoard = activeSessionBoardsMap.get(piBoard.getActiveSessionBoard());

                if (PropertyValidator.isValid(activeSessionBoard)) {
                    State state = activeSessionBoard.getState();
                    // A fresh State holding only id and title is set, so only those two fields of
                    // the board's state are serialized with each session.
                    State stateMin = new State();
                    stateMin.setId(state.getId());
                    stateMin.setTitle(state.getTitle());

                    piBoard.setActiveState(stateMin);
                }
            }
        }

        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("piBoards", piBoards);

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/{id}")
    @ResponseBody
    public ResponseEntity<Object> getBoard(@PathVariable("id") String id) {

        SolutionBoard board = solutionBoardRepository.findOne(id);

        HashMap<String, Object> responseJson = new HashMap<>();

        List<Session> sessions = new ArrayList<>();

        if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getPiSessions())) {

            List<String> sessionBoardIds = new ArrayList<>();
            sessions = sessionRepository.findByIdIn(board.getPiSessions());

            // Records which session ids still exist so piSessions and piBoards can be pruned near
            // the end of this block.
            HashMap<String, String> validSessions = new HashMap<>();

            sessions.forEach(session -> {
                validSessions.put(session.getId(), session.getId());
                sessionBoardIds.add(session.getActiveSessionBoard());
            });

            List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);

            //Setting the workflow for the sessions
            if (PropertyValidator.isValid(sessionBoards)) {

                for (SessionBoard sessionBoard : sessionBoards) {

                    boolean addWorkflow = false;
                    // A session without a dependency workflow gets the first stored Dependency
                    // workflow, or a default one created by TFSservice, and is saved so later
                    // requests find it assigned.
                    if (!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())) {
                        List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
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

                    List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
                    WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
                    List<Status> sortedStatuses = new ArrayList<>();
                    Map<String, Status> sortedStatusesMap = new HashMap<>();
                    // statusSequence is a comma-separated list of status ids; statuses are put in
                    // that order and ids without a matching status are skipped. For example
                    // sequence b,a,x over statuses a and b gives b then a; statuses not named in
                    // the sequence are left out.
                    if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
                        String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
                        for (Status status : dependencyStatuses) {
                            sortedStatusesMap.put(status.getId(), status);
                        }

                        for (String statusId : sortedStatusIds) {
                            Status s = sortedStatusesMap.get(statusId);
                            if (s != null) {
                                sortedStatuses.add(s);
                            }
                        }

                        sessionBoard.getSession().getDependencyWorkFlow().setStatuses(sortedStatuses);
                    } else {
                        sessionBoard.getSession().getDependencyWorkFlow().setStatuses(dependencyStatuses);
                    }

                }


            }

            // The session boards are attached to the board so they serialize as part of it under
            // board.
            board.setPiSessionBoards(new ArrayList<>());
            board.getPiSessionBoards().addAll(sessionBoards);


            ArrayList<HashMap<String, Object>> piBoardAlmLinkTypes = new ArrayList<>();
            ArrayList<HashMap<String, String>> selectedTfsCustomFields = new ArrayList<>();
            // Keyed by referenceName, so a custom field selected in several TFS projects is listed
            // once, keeping the first occurrence found.
            HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
            //Setting the statuses of each session's dependency workflow.
            for (SessionBoard sessionBoard : board.getPiSessionBoards()) {
                // Repeats the ordering for each attached board, rebuilding the status list from
                // the repository for its dependency workflow.
                if(PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())){

                    List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
                    WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
                    List<Status> sortedStatuses = new ArrayList<>();
                    Map<String, Status> sortedStatusesMap = new HashMap<>();
                    if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
                        String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
                        for (Status status : dependencyStatuses) {
                            sortedStatusesMap.put(status.getId(), status);
                        }

                        for (String statusId : sortedStatusIds) {
                            Status s = sortedStatusesMap.get(statusId);
                            if (s != null) {
                                sortedStatuses.add(s);
                            }
                        }

                        sessionBoard.getSession().getDependencyWorkFlow().setStatuses(sortedStatuses);
                    } else {
                        sessionBoard.getSession().getDependencyWorkFlow().setStatuses(dependencyStatuses);
                    }

                }

                if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())){
                    // Only sessions with a TFS configuration contribute custom fields, taken from
                    // the selectedFields of every TFS project stored for that session.
                    List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(sessionBoard.getSession().getId());
                    if(PropertyValidator.isValid(tfsProjects)){
                        for(TFSProject tfsProject: tfsProjects)
                            if(PropertyValidator.isValid(tfsProject.getSelectedFields())){
                                for(HashMap<String, String> tfsFeild : tfsProject.getSelectedFields()){
                                    String referenceName = tfsFeild.get("referenceName");
                                    if (!duplicationCheckMap.containsKey(referenceName)) {
                                        duplicationCheckMap.put(referenceName, referenceName);
                                        selectedTfsCustomFields.add(tfsFeild);
                                    }
                                }
                            }
                    }
                }

                // Fetch the link types for the corresponding ALMS related to the boards of the solution
                if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())){
                    // TFS link types come back from TFSservice as a string and Jira link types as
                    // a list of JiraIssueLinkType, so entries differ in shape by ALM; a session
                    // with both configurations is treated as TFS.
                    AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
                    HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
                    String linkTypes = (String) linkTypesResult.get("linkTypes");
                    HashMap<String, Object> linkType = new HashMap<>();
                    linkType.put("alm", almAccount);
                    linkType.put("sessionBoardId", sessionBoard.getId());
                    linkType.put("linkTypes", linkTypes);
                    piBoardAlmLinkTypes.add(linkType);
                }else if(PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())){
                    AlmAccount almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
                    List<JiraIssueLinkType> linkTypes = almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false);
                    HashMap<String, Object> linkType = new HashMap<>();
                    linkType.put("alm", almAccount);
                    linkType.put("sessionBoardId", sessionBoard.getId());
                    linkType.put("linkTypes", linkTypes);
                    piBoardAlmLinkTypes.add(linkType);
                }
            }

            responseJson.put("piBoardTfsSelectedFeilds", selectedTfsCustomFields);
            responseJson.put("piBoardAlmLinkTypes", piBoardAlmLinkTypes);

            //Setting the link type for the associated ALMs from the solution Board settings.
            ArrayList<HashMap<String, Object>> solutionAlmSettings = new ArrayList<>();
            // Only accounts whose type is tfs or jira give an entry; any other type is skipped.
            if(PropertyValidator.isValid(board.getSolutionAlmSettings())){
                for(SolutionAlmSettings settings : board.getSolutionAlmSettings()){
                    AlmAccount almAccount = almAccountRepository.findById(settings.getAlmAccountId());
                    if(almAccount.getType().equals("tfs")){
                        HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
                        String linkTypes = (String) linkTypesResult.get("linkTypes");
                        HashMap<String, Object> linkType = new HashMap<>();
                        linkType.put("alm", almAccount);
                        linkType.put("linkTypes", linkTypes);
                        solutionAlmSettings.add(linkType);
                    }else if(almAccount.getType().equals("jira")){
                        List<JiraIssueLinkType> linkTypes = almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false);
                        HashMap<String, Object> linkType = new HashMap<>();
                        linkType.put("alm", almAccount);
                        linkType.put("linkTypes", linkTypes);
                        solutionAlmSettings.add(linkType);
                    }

                }
            }
            responseJson.put("almSettingsAlmLinkTypes", solutionAlmSettings);


            ArrayList<String> piSessions = new ArrayList<>();
            ArrayList<HashMap<String, String>> piBoards = new ArrayList<>();

            // Pruning keeps the original order and drops ids of sessions the repository did not
            // return; piBoards entries are matched on their sessionId key.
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

            boolean addWorkflow = false;
            // The solution board itself also needs a dependency workflow, assigned and saved the
            // same way as for the sessions.
            if (!PropertyValidator.isValid(board.getDependencyWorkFlow())) {
                List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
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
            List<Status> sortedStatuses = new ArrayList<>();
            Map<String, Status> sortedStatusesMap = new HashMap<>();
            // Same ordering as for the sessions: statuses follow the comma-separated
            // statusSequence, unknown ids are skipped, and without a sequence the repository order
            // is kept.
            if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
                String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
                for (Status status : dependencyStatuses) {
                    sortedStatusesMap.put(status.getId(), status);
                }

                for (String statusId : sortedStatusIds) {
                    Status s = sortedStatusesMap.get(statusId);
                    if (s != null) {
                        sortedStatuses.add(s);
                    }
                }

                board.getDependencyWorkFlow().setStatuses(sortedStatuses);
            } else {
                board.getDependencyWorkFlow().setStatuses(dependencyStatuses);
            }

        }

        // Linked containers are loaded by id and attached for the response only.
        if (PropertyValidator.isValid(board.getLinkedContainersIds())) {
            List<Container> containers = containerRepository.findByIdIn(board.getLinkedContainersIds());
            board.setContainers(containers);
        }

        List<User> users = new ArrayList<>();

        List<User> usersAll = userRepository.findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());

        // Only users whose membership in the logged-in company is active are returned, as decided
        // by isLoggedInCompanyUser.
        for (User user : usersAll) {
            if (isLoggedInCompanyUser(user)) {
                users.add(user);
            }
        }

        responseJson.put("users", users);

        responseJson.put("board", board);
        User currentUser = UserContextUtil.getUserContext().getLoggedInUser();

        List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
        // When no system link types exist yet, TFSservice creates them on this request.
        if (!PropertyValidator.isValid(kendisLinkTypes)) {
            kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
        }

        responseJson.put("kendisLinkTypes", kendisLinkTypes);
        List<TFSProject> tfsProjects = tfsProjectRepository.findBySolutionId(board.getId());

        if (PropertyValidator.isValid(tfsProjects)) {

            // Each linked TFS project gets its item types and workflow for this solution, and each
            // workflow status's item type is replaced by a stub holding only id and title.
            for (int i = 0; i < tfsProjects.size(); i++) {
                TFSProject project = tfsProjects.get(i);
                List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySolutionIdAndTfsProjectId(board.getId(), project.getTfsId());
                project.setItemTypes(itemTypes);
                WorkFlow workflow = workFlowRepository.findBySolutionIdAndTfsProjectId(board.getId(), project.getTfsId());
                project.setWorkFlow(workflow);
                List<Status> workflowStatuses = statusRepository.findByWorkFlow(workflow);
                if (PropertyValidator.isValid(workflowStatuses)) {
                    workflowStatuses.forEach(st->{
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
        // Saved filters are looked up for this board and the current user; PI board filters for
        // the loaded sessions and the current user.
        responseJson.put("savedFilters", this.solutionService.fetchBoardFilters(id, currentUser.getId()));

        //logic for pi-board filters
        responseJson.put("piBoardFilters", this.solutionService.fetchPiBoardFilters(sessions, currentUser.getId()));



        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/item/{id}")
    @ResponseBody
    public ResponseEntity<Object> getItem(@PathVariable("id") String id) {
        // Returns the items whose parent is the given id; the Item built from the id only serves
        // as the reference in the query.
        HashMap<String, Object> responseJson = new HashMap<>();
        List<Item> subItems = itemRepository.findByParent(new Item(id));
        responseJson.put("subItems", subItems);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/piboard", method = RequestMethod.POST)
    public Map<String, Object> getPIBoard(@RequestBody Map<String, Object> requestBody) {
        // The posted body is cast to HashMap and handed to SolutionService; its map is the
        // response body.
        return solutionService.getPiBoardData((HashMap<String, Object>) requestBody);
    }

    @RequestMapping(value = "/piboard/{solutionId}/{sessionBoardId}", method = RequestMethod.GET)
    public Map<String, Object> getPIBoardById(@PathVariable("solutionId") String solutionId,
                                              @PathVariable("sessionBoardId") String sessionBoardId) {

        // Builds the same criteria as the POST variant from the path, using the keys
        // solutionBoardId and boardId.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("solutionBoardId", solutionId);
        payload.put("boardId", sessionBoardId);

        return solutionService.getPiBoardData(payload);
    }

    @RequestMapping(value = "/board/getBoardSprints", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getBoardSprints(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        // Failures are logged and answered with 500, success false and a generic error text.
        try {
            responseJson = solutionService.getBoardSprints(requestBody);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("success", false);
            responseJson.put("error", "Internal server exception");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/delete")
    @ResponseBody
    public ResponseEntity<Object> deleteBoard(@RequestBody Map<String, Object> requestBody) {
        // Deletes a solution board and the data that belongs only to it. Links of the board are
        // first stripped from the items on session boards, then items with no session board, the
        // board's epic-feature records and finally the board are deleted. An unknown id yields
        // status failure with code 0 and HTTP 200.
        String solutionId = (String) requestBody.get("solutionId");
        HashMap<String, Object> responseJson = new HashMap<>();
        SolutionBoard solution = solutionBoardRepository.findOne(solutionId);
        if (PropertyValidator.isValid(solution)) {
            List<ItemLink> itemLinks = itemLinkRepository.findBySolutionId(solutionId);
            // With caller board only items that sit on some session board are updated, which fits
            // because the items without one are deleted on the next line.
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
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/togglearchive")
    @ResponseBody
    public ResponseEntity<Object> archiveBoard(@RequestBody Map<String, Object> requestBody) {
        // rowStatus 1 archives the board and 0 restores it; a missing or false archive flag
        // restores.
        String solutionId = (String) requestBody.get("solutionId");
        Boolean archive = (Boolean) requestBody.get("archive");
        HashMap<String, Object> responseJson = new HashMap<>();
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
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

        @RequestMapping("/milestones/{solutionBoardId}")
        @ResponseBody
        public ResponseEntity<Object> getSolutionMilestones(
                        @PathVariable("solutionBoardId") String solutionBoardId) {
                // Returns the backlog items linked to a solution board under linkedMilestones. A
                // missing board gives success false with 400, while a failure during the lookup
                // gives success false with 200.
                HashMap<String, Object> responseJson = new HashMap<>();
                try {
                        SecureUser secureUser = UserContextUtil.getUserContext();
                        String tenantName = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        
                        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                        if (solutionBoard == null) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Board not found");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        List<BacklogItem> milestones = new ArrayList<>();
                        if (PropertyValidator.isValid(solutionBoard.getLinkedBacklogItems())) {
                                milestones = backlogItemRepository.findByIdIn(solutionBoard.getLinkedBacklogItems());
                        }
                        
                        responseJson.put("success", true);
                        responseJson.put("linkedMilestones", milestones);
                } catch (Exception e) {
                        LOGGER.error("Error fetching solution milestones: " + StringUtils.getTraceString(e));
                        responseJson.put("success", false);
                        responseJson.put("reason", "Unable to fetch milestones");
                }
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        @RequestMapping(value = "/milestones/link/{solutionBoardId}", method = RequestMethod.POST)
        @ResponseBody
        public ResponseEntity<Object> linkMilestoneToSolutionBoard(
                        @PathVariable("solutionBoardId") String solutionBoardId,
                        @RequestBody HashMap<String, Object> payload) {
                // Adds a backlog item id to the board's linkedBacklogItems, saves the board and
                // returns the loaded backlog item. A missing milestone id or board gives 400.
                HashMap<String, Object> responseJson = new HashMap<>();
                try {
                        SecureUser secureUser = UserContextUtil.getUserContext();
                        String tenantName = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        
                        String milestoneId = (String) payload.get("milestoneId");
                        if (!PropertyValidator.isValid(milestoneId)) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Milestone ID is required");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                        if (solutionBoard == null) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Board not found");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        List<String> linkedBacklogItems = solutionBoard.getLinkedBacklogItems();
                        if (linkedBacklogItems == null) {
                                linkedBacklogItems = new ArrayList<>();
                        }
                        
                        // The contains check keeps the list free of repeats, so linking the same
                        // milestone twice changes nothing.
                        if (!linkedBacklogItems.contains(milestoneId)) {
                                linkedBacklogItems.add(milestoneId);
                        }
                        
                        solutionBoard.setLinkedBacklogItems(linkedBacklogItems);
                        solutionBoardRepository.save(solutionBoard);
                        
                        BacklogItem milestone = backlogItemRepository.findById(milestoneId);
                        responseJson.put("success", true);
                        responseJson.put("milestone", milestone);
                } catch (Exception e) {
                        LOGGER.error("Error linking milestone to solution board: " + StringUtils.getTraceString(e));
                        responseJson.put("success", false);
                        responseJson.put("reason", "Unable to link milestone");
                }
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        @RequestMapping(value = "/milestones/unlink/{solutionBoardId}", method = RequestMethod.POST)
        @ResponseBody
        public ResponseEntity<Object> unlinkMilestoneFromSolutionBoard(
                        @PathVariable("solutionBoardId") String solutionBoardId,
                        @RequestBody HashMap<String, Object> payload) {
                // Removes the milestone id from the board when it has a list; an id that was not
                // linked still answers success true.
                HashMap<String, Object> responseJson = new HashMap<>();
                try {
                        SecureUser secureUser = UserContextUtil.getUserContext();
                        String tenantName = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        
                        String milestoneId = (String) payload.get("milestoneId");
                        if (!PropertyValidator.isValid(milestoneId)) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Milestone ID is required");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                        if (solutionBoard == null) {
                                responseJson.put("success", false);
                                responseJson.put("reason", "Board not found");
                                return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
                        }
                        
                        List<String> linkedBacklogItems = solutionBoard.getLinkedBacklogItems();
                        if (PropertyValidator.isValid(linkedBacklogItems)) {
                                // List.remove with an Object removes only the first occurrence,
                                // which is enough since linking here never adds a repeat.
                                linkedBacklogItems.remove(milestoneId);
                                solutionBoard.setLinkedBacklogItems(linkedBacklogItems);
                                solutionBoardRepository.save(solutionBoard);
                        }
                        
                        responseJson.put("success", true);
                } catch (Exception e) {
                        LOGGER.error("Error unlinking milestone from solution board: " + StringUtils.getTraceString(e));
                        responseJson.put("success", false);
                        responseJson.put("reason", "Unable to unlink milestone");
                }
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        @RequestMapping("/milestones/boards-for/{milestoneId}")
        @ResponseBody
        public ResponseEntity<Object> getSolutionBoardsForMilestone(
                        @PathVariable("milestoneId") String milestoneId) {
                HashMap<String, Object> responseJson = new HashMap<>();
                try {
                        SecureUser secureUser = UserContextUtil.getUserContext();
                        String tenantName = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        
                        // Finds boards whose linkedBacklogItems contain the milestone id; a null
                        // result becomes an empty list.
                        List<SolutionBoard> solutionBoards = solutionBoardRepository.findByLinkedBacklogItems(milestoneId);
                        responseJson.put("success", true);
                        responseJson.put("solutionBoards", solutionBoards != null ? solutionBoards : new ArrayList<>());
                } catch (Exception e) {
                        LOGGER.error("Error fetching solution boards for milestone: " + StringUtils.getTraceString(e));
                        responseJson.put("success", false);
                        responseJson.put("reason", "Unable to fetch solution boards");
                }
                return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        @RequestMapping("/board/save")
        @ResponseBody
        public ResponseEntity<Object> saveBoard(@RequestBody SolutionBoard solutionBoard) {
                // Creates or updates a solution board and reconciles its PI boards. For an
                // existing board the stored and incoming piBoards are compared by sessionId: ids
                // only stored are removed through removePiFromSolutionBoard, ids only incoming go
                // to addPiInSolutionBoard. A new board gets a fresh ObjectId and its containers
                // get their own ids and the board id. If none of the board's sessions can be
                // loaded the answer is No Pi board attached, although the board was already saved.
                String metaMap = solutionBoard.getMetaMap();
                try {
                        SolutionBoard board = solutionBoard;
                        // toRemovePI starts as all stored session ids and loses each one still
                        // present; toAddPI collects incoming ids not stored before. For example
                        // stored A and B with incoming B and C give remove A and add C.
                        HashMap<String, Boolean> toRemovePI = new HashMap<>();
                        HashMap<String, Boolean> toAddPI = new HashMap<>();

                        if (PropertyValidator.isValid(board.getId())) {
                                SolutionBoard srcBoard = solutionBoardRepository.findByIdIn(board.getId());
                                // The comparison runs only when the request carries piBoards;
                                // otherwise both maps stay empty and piSessions is not rebuilt.
                                if (PropertyValidator.isValid(board.getPiBoards())) {
                                        List<HashMap<String, String>> piBoards = srcBoard.getPiBoards();
                                        if (PropertyValidator.isValid(piBoards)) {
                                                piBoards.forEach(piboard -> {
                                                        toRemovePI.put(piboard.get("sessionId"), true);
                                                });
                                        }
                                        List<HashMap<String, String>> piboards = board.getPiBoards();
                                        ArrayList<String> sessions = new ArrayList<>();
                                        if (PropertyValidator.isValid(piboards)) {
                                                piboards.forEach(piboard -> {
                                                        sessions.add(piboard.get("sessionId"));
                                                        if (PropertyValidator.isValid(toRemovePI.get(piboard.get("sessionId")))) {
                                                                toRemovePI.remove(piboard.get("sessionId"));
                                                        } else {
                                                                toAddPI.put(piboard.get("sessionId"), true);
                                                        }
                                                });
                                        }
                                        board.setPiSessions(sessions);
                                }
                                // copy is applied onto the stored board, and from here on the
                                // stored instance is the one saved.
                                srcBoard.copy(board);
                                board = srcBoard;
                        } else {
                                // Ids are generated here rather than by the repository, so each
                                // container can carry the board id before either is persisted.
                                String boardId = ObjectId.get().toString();
                                board.setId(boardId);
                                List<Container> containers = board.getContainers();
                                ArrayList<String> containerIds = new ArrayList<String>();
                                if (PropertyValidator.isValid(containers)) {
                                        // peek gives each container a new id and the board id,
                                        // then map collects those ids into linkedContainersIds.
                                        containerIds = containers.stream().peek(x -> {
                                                x.setId(ObjectId.get().toString());
                                                x.setSolutionBoardId(boardId);
                                        }).map(BaseEntity::getId).collect(Collectors.toCollection(ArrayList::new));
                                        containerRepository.save(containers);
                                        board.setLinkedContainersIds(containerIds);
                                }
                        }
                        board = solutionBoardRepository.save(board);

                        ArrayList<String> ids = new ArrayList<>();
                        if (PropertyValidator.isValid(board.getPiBoards())) {
                                for (HashMap<String, String> piboard : board.getPiBoards()) {
                                        ids.add(piboard.get("sessionId"));
                                }
                        }
                        // Removals run after the board is saved, so the link cleanup uses the
                        // saved board's id.
                        if (!toRemovePI.isEmpty()) {
                                for (String id : toRemovePI.keySet()) {
                                        removePiFromSolutionBoard(id, board);
                                }
                        }
                        List<Session> sessions = sessionRepository.findByIdIn((List) ids);
                        if (PropertyValidator.isValid(sessions)) {
                                List<String> sessionBoardIds = new ArrayList<>();
                                for (Session session : sessions) {
                                        if (PropertyValidator.isValid(toAddPI.get(session.getId()))) {
                                                addPiInSolutionBoard(session, board);
                                        }

                                        // The active session board of each session is loaded and
                                        // attached so the response shows the current PI board
                                        // data.
                                        if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
                                                sessionBoardIds.add(session.getActiveSessionBoard());
                                        }
                                }
                                List<SessionBoard> boards = sessionBoardRepository.findByIdIn(sessionBoardIds);
                                board.setPiSessionBoards(boards);
                                HashMap<String, Object> responseJson = new HashMap<String, Object>();
                                responseJson.put("board", board);
                                responseJson.put("status", "success");
                                // A Solution push with the caller's metaMap tells other clients to
                                // refresh.
                                JSONObject json = new JSONObject();
                                try {
                                        json.put("type", "Solution");
                                        json.put("metaMap", metaMap);
                                        PushSender.sendMsg(json.toString());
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
                        LOGGER.error(StringUtils.getTraceString(e));
                }
                // Reached only after an exception, which is logged; the client gets 400 with no
                // body.
                return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }

        /**
         * Detaches one PI session from a solution board: every ItemLink of this board whose source
         * or target session is the given one is stripped from the items and deleted, and the
         * board's epic-feature records for that session are deleted.
         */
        private void removePiFromSolutionBoard(String sessionId, SolutionBoard solutionBoard) {
                // Item Links
                List<ItemLink> itemLinks = this.mongoTemplate.find(new Query(Criteria.where("solutionId").is(solutionBoard.getId())
                                .orOperator(Criteria.where("sourceSessionId").is(sessionId),
                                                Criteria.where("targetSessionId").is(sessionId))), ItemLink.class);
                // pi mode updates all linked items, whether or not they still sit on a session
                // board.
                this.removeItemLinksFromItems(itemLinks, "pi", null);
                this.epicFeaturesRepository.deleteBySolutionBoardIdAndSessionId(solutionBoard.getId(), sessionId);
        }

        private void addPiInSolutionBoard(Session session, SolutionBoard solutionBoard) {
        }

        /**
         * Strips the given links from the embedded link lists of the items they connect, then
         * deletes the link documents. Source items lose them from solutionSourceItemLinks and
         * target items from solutionTargetItemLinks. caller picks which items load: board only
         * items on a session board, pi or items all of them; any other value loads none but the
         * links are still deleted. Ids in ignoreList are not updated, which lets callers skip an
         * item they are deleting.
         */
        private void removeItemLinksFromItems(List<ItemLink> itemLinks, String caller, List<String> ignoreList) {
                HashMap<String, Boolean> ignoreIds = new HashMap<>();
                if (PropertyValidator.isValid(ignoreList)) {
                        ignoreList.forEach(id -> {
                                ignoreIds.put(id, true);
                        });
                }
                ArrayList<Item> items = new ArrayList<>();
                ArrayList<String> sourceItemIds = new ArrayList<>();
                ArrayList<String> targeItemIds = new ArrayList<>();
                // tempMap holds the ids of the links to strip; tempMapId stops an item id from
                // being queued twice.
                HashMap<String, Boolean> tempMap = new HashMap<>();
                HashMap<String, Boolean> tempMapId = new HashMap<>();
                if (PropertyValidator.isValid(itemLinks)) {
                        itemLinks.forEach(itemLink -> {
                                tempMap.put(itemLink.getId(), true);
                                if (tempMapId.get(itemLink.getSourceItemId()) == null) {
                                        sourceItemIds.add(itemLink.getSourceItemId());
                                        tempMapId.put(itemLink.getSourceItemId(), true);
                                }
                                if (tempMapId.get(itemLink.getTargetItemId()) == null) {
                                        targeItemIds.add(itemLink.getTargetItemId());
                                        tempMapId.put(itemLink.getTargetItemId(), true);
                                }

                        });
                }
                List<Item> sourceItems = null;
                List<Item> targetItems = null;
                if (caller.equals("board")) {
                        sourceItems = this.itemRepository.findItemByIdInAndSessionBoardsIsNotNull(sourceItemIds);
                        targetItems = this.itemRepository.findItemByIdInAndSessionBoardsIsNotNull(targeItemIds);
                } else if (caller.equals("pi")) {
                        sourceItems = this.itemRepository.findItemByIdIn(sourceItemIds);
                        targetItems = this.itemRepository.findItemByIdIn(targeItemIds);
                } else if (caller.equals("items")) {
                        sourceItems = this.itemRepository.findItemByIdIn(sourceItemIds);
                        targetItems = this.itemRepository.findItemByIdIn(targeItemIds);
                }

                if (PropertyValidator.isValid(sourceItems)) {
                        for (Item item : sourceItems) {
                                if(!PropertyValidator.isValid(ignoreIds.get(item.getId()))) {
                                        ArrayList<ItemLink> sourceLinks = item.getSolutionSourceItemLinks();
                                        if (PropertyValidator.isValid(sourceLinks)) {
                                                // Removing by index shifts later elements left, so i
                                                // steps back to recheck the same slot; removing
                                                // index 1 of a, b, c moves c to index 1, which is
                                                // checked next.
                                                for (int i = 0; i < sourceLinks.size(); i++) {
                                                        if (PropertyValidator.isValid(tempMap.get(sourceLinks.get(i).getId()))) {
                                                                sourceLinks.remove(i);
                                                                i--;
                                                        }
                                                }
                                                // An item is queued for saving whenever its list is
                                                // non-empty, even if none of its links matched.
                                                items.add(item);
                                        }
                                }
                        }
                }
                if (PropertyValidator.isValid(targetItems)) {
                        for (Item item : targetItems) {
                                if(!PropertyValidator.isValid(ignoreIds.get(item.getId()))) {
                                        ArrayList<ItemLink> targetLinks = item.getSolutionTargetItemLinks();
                                        if (PropertyValidator.isValid(targetLinks)) {
                                                for (int i = 0; i < targetLinks.size(); i++) {
                                                        if (PropertyValidator.isValid(tempMap.get(targetLinks.get(i).getId()))) {
                                                                targetLinks.remove(i);
                                                                i--;
                                                        }
                                                }
                                                items.add(item);
                                        }
                                }
                        }
                }
                if (PropertyValidator.isValid(items)) {
                        this.itemRepository.save(items);
                }
                if (PropertyValidator.isValid(itemLinks)) {
                        // Link documents are deleted after the items are saved, and even when no
                        // item was loaded.
                        this.itemLinkRepository.delete(itemLinks);
                }
        }

        @RequestMapping("/board/linkPi/{sid}/{pid}")
        @ResponseBody
        public ResponseEntity<Object> linkPiBoard(@PathVariable("sid") String solutionBoardId,
                        @RequestBody HashMap<String, String> payload) {
                // Appends a PI session to a solution board: the payload's sessionId goes into
                // piSessions and the whole payload map into piBoards. The response holds the
                // session, its active session board and the payload as stored.
                SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                ArrayList<String> sessions = solutionBoard.getPiSessions();
                if (!PropertyValidator.isValid(sessions)) {
                        sessions = new ArrayList<>();
                }
                sessions.add(payload.get("sessionId"));
                solutionBoard.setPiSessions(sessions);
                ArrayList<HashMap<String, String>> piboards = solutionBoard.getPiBoards();
                if (!PropertyValidator.isValid(piboards)) {
                        piboards = new ArrayList<HashMap<String, String>>();
                }
                piboards.add(payload);
                solutionBoard.setPiBoards(piboards);

                solutionBoardRepository.save(solutionBoard);
                Session session = sessionRepository.findOne(payload.get("sessionId"));
                SessionBoard pi = sessionBoardRepository.findOne(session.getActiveSessionBoard());
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("session", session);
                responseJson.put("sessionBoard", pi);
                responseJson.put("piBoard", payload);

                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }

        @RequestMapping("/board/updatePi/{sid}")
        @ResponseBody
        public ResponseEntity<Object> updatePiBoardInSolution(
                        @PathVariable("sid") String solutionBoardId, @RequestBody HashMap<String, String> payload) {
                // Copies color, prefix and sequence from the payload onto the piBoards entry with
                // the same sessionId and saves; entries keep their order, and a payload matching
                // no entry leaves the list unchanged while still answering success.
                SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                ArrayList<HashMap<String, String>> piBoards = solutionBoard.getPiBoards();
                ArrayList<HashMap<String, String>> _piBoards = new ArrayList<>();
                if (PropertyValidator.isValid(piBoards)) {
                        for (HashMap<String, String> piBoard : piBoards) {
                                if (piBoard.get("sessionId").equals(payload.get("sessionId"))) {
                                        piBoard.put("color", payload.get("color"));
                                        piBoard.put("prefix", payload.get("prefix"));
                                        piBoard.put("sequence", payload.get("sequence"));
                                }
                                _piBoards.add(piBoard);
                        }
                }
                solutionBoard.setPiBoards(_piBoards);
                solutionBoardRepository.save(solutionBoard);
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("status", "success");
                responseJson.put("piBoard", payload);
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }

        @RequestMapping("/board/piboards/{sid}")
        @ResponseBody
        public ResponseEntity<Object> getLinkedPiBoards(@PathVariable("sid") String solutionBoardId) {
                try {
                        // Returns the sessions of a solution board, with 404 for an unknown board;
                        // other failures are logged and give 500 with no body.
                        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
                        if (!PropertyValidator.isValid(solutionBoard)) {
                                HashMap<String, Object> responseJson = new HashMap<String, Object>();
                                responseJson.put("status", "failure");
                                responseJson.put("code", "0");
                                responseJson.put("reason", "Invalid Solution Board Id");
                                return new ResponseEntity<Object>(responseJson, HttpStatus.NOT_FOUND);
                        }
                        ArrayList<String> piSessionIds = solutionBoard.getPiSessions();
                        // When piSessions is empty the ids are derived from the sessionId values
                        // of the piBoards entries.
                        if (!PropertyValidator.isValid(piSessionIds)) {
                                if (PropertyValidator.isValid(solutionBoard.getPiBoards())) {
                                        piSessionIds = new ArrayList<String>();
                                        for(HashMap<String, String> piBoard : solutionBoard.getPiBoards()) {
                                                if(PropertyValidator.isValid(piBoard.get("sessionId"))) {
                                                        piSessionIds.add(piBoard.get("sessionId"));
                                                }
                                        }
                                }
                        }
                        List<Session> sessions = new ArrayList<Session>();
                        if (PropertyValidator.isValid(piSessionIds)) {
                                sessions = sessionRepository.findByIdIn((List) piSessionIds);
                        }
                        HashMap<String, Object> responseJson = new HashMap<String, Object>();
                        responseJson.put("sessions", sessions);
                        responseJson.put("status", "success");
                        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

                } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                }
                return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
        }

	@RequestMapping(value = "/saveExistingEpic",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveExistingEpic(@RequestBody String requestStr){
		try {
			// Creates an epic item from a Jira issue and makes it the parent of an existing
			// feature. The body is parsed with Gson into a map whose jIssue string is parsed again
			// with Jackson into a JiraIssue; the item takes the summary, the type to convert into,
			// Jira id, key, project key and issue type id.
			LOGGER.debug("Inside epic import save result");
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			Gson g=new Gson();

			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
			HashMap<String, Object> reqbody = g.fromJson(requestStr,T.getType());
			String jIssueJson = (String) reqbody.get("jIssue");
			String itemId = (String) reqbody.get("itemId");
			ObjectMapper map = new ObjectMapper();
			try {

				JiraIssue jIssue = map.readValue(jIssueJson, JiraIssue.class);

				Item epicItem = new Item();

				epicItem.setTitle(jIssue.getFields().getSummary());
				epicItem.setType(jIssue.getItemTypeTobeConvertedInto());
				epicItem.setJiraId(jIssue.getId());
				epicItem.setJiraKey(jIssue.getKey());
				epicItem.setJiraProjectKey(jIssue.getFields().getProject().getKey());
				epicItem.setJiraIssueTypeId(jIssue.getFields().getIssuetype().getId());

				// Saving first gives the epic its id, which the parent reference on the feature
				// needs.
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
	 * Re-imports the Jira features of the given session boards; it carries no URL mapping. For
	 * each board whose session has a Jira configuration, features with a Jira id and key are
	 * collected: those from a saved filter add the filter id, the rest add a per-issue JiraFilter
	 * keyed by Jira id with their link types and project key. Then each matching feature filter is
	 * rerun, or, with no filter ids, all keys are fetched in one JQL query.
	 */
	@ResponseBody
	public ResponseEntity<Object> resyncBoard(List<String> sessionBoardIds) throws Exception {

		List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);

		for (SessionBoard sessionBoard : sessionBoards) {

			Map<String,JiraFilter> featureChildLinkTypeMap=new HashMap<>();
			List<BacklogMappingLinks> featureChildMappingLinks=new ArrayList<>();
			List<String>jiraKeys=new ArrayList<>();
			Set<String>filterIds=new HashSet<>();

			AlmConfigurations configurations = null;
			{
				Session session = sessionBoard.getSession();
				if (isValid(session.getAlmConfigurations())) {
					configurations = session.getAlmConfigurations().get(0);

					List<Item> items = itemRepository.findBySessionBoardsIdInAndJiraIdIsNotNullAndType(sessionBoard.getId(),
							Item.Type.Feature.toString());

					for (Item item : items) {
						if (isValid(item.getJiraId()) && isValid(item.getJiraKey())) {
							jiraKeys.add(item.getJiraKey());

							// Features with no filter, or one containing AddExisting, are handled
							// by key instead of by filter, with their own link settings.
							if (isValid(item.getJiraFilter()) && !item.getJiraFilter().contains("AddExisting")) {
								filterIds.add(item.getJiraFilter());
							} else {
								BacklogMappingLinks bmlink=new BacklogMappingLinks();
								bmlink.setLinkTypes(item.getLinkTypes());
								bmlink.setProjectKey(item.getJiraProjectKey());
								featureChildMappingLinks=new ArrayList<>();
								featureChildMappingLinks.add(bmlink);

								JiraFilter jfilter=new JiraFilter();
								jfilter.setId(item.getJiraFilter());
								jfilter.setFeatureLinkMappings(featureChildMappingLinks);
								featureChildLinkTypeMap.put(item.getJiraId(),jfilter);
							}
						}
					}

				}

			}
			// Features imported through a saved filter are resynced per filter; otherwise the collected keys are fetched directly
			if(isValid(filterIds)){
				for(String filterId :filterIds){
					if(isValid(configurations.getFeatureFilter())){
						for(JiraFilter filter : configurations.getFeatureFilter()){
							if(filterId.equals(filter.getId())){
								almSyncService.retrieveDataAgainstJiraFilter2(filter, configurations.getId(), filter.getFeatureLinkMappings(),
										sessionBoard.getId(), null, sessionBoard.getSession().getId(), null, false, false, false,false,null);
							}

						}
					}
				}

			}else if(isValid(jiraKeys)) {
				// Keys are joined into a JQL list, for example A-1 and A-2 give key IN (A-1,A-2);
				// featureChildLinkTypeMap supplies link settings per issue and individualSync is
				// set on the filter.
				String jiraKeysStr = String.join(",", jiraKeys);
				String jql = " key IN (" + jiraKeysStr + ") ";
				JiraFilter filter = new JiraFilter();
				filter.setIndividualSync(true);
				filter.setJql(jql);
				almSyncService.retrieveDataAgainstJiraFilter2(filter, configurations.getId(), null,
						sessionBoard.getId(), null, sessionBoard.getSession().getId(), featureChildLinkTypeMap, false,
						false, false,false,null);
			}
		}

		return null;
	}

	@RequestMapping("/exportDependencies")
	@ResponseBody
	public ResponseEntity<Object> exportDependencies(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			String solutionName = (String) payload.get("solutionName");
			String type = (String) payload.get("type");
			String headers = (String) payload.get("linkHeaders");
			List<HashMap<String, String>> data = (List<HashMap<String, String>>) payload.get("linkData");
			int exportType = 1;
			if(type.equals("csv")) {
				exportType = 0;
			}
			String filePath = exportService.exportSolutionDepsData(headers, data, exportType,"kendis");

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

	@RequestMapping(value="/item/create/itemlinks1/{solutionId}")
	@ResponseBody
	public ResponseEntity<Object> createItemLink1(@PathVariable("solutionId") String solutionId, @RequestBody Item sourceItem) {


		// The posted item, the loaded board and the item's own metaMap go to
		// SolutionService.createItemLinks1.
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
		HashMap<String, Object> response = solutionService.createItemLinks1(sourceItem, solutionBoard,sourceItem.getMetaMap());
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value="/item/create/itemlinks")
	@ResponseBody
	public ResponseEntity<Object> createItemLink(@RequestBody HashMap<String, Object> payload) {

		try {


			// The untyped sourceItem and itemLinks maps are converted with Jackson into an Item
			// and a list of ItemLink before SolutionService creates the links. Any exception,
			// including a failed conversion, becomes failure with reason Invalid Input and status
			// 400.
			HashMap<Object, Object> sourceItemMap = (HashMap<Object, Object>) payload.get("sourceItem");
			ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = (ArrayList<LinkedHashMap<Object, Object>>) payload.get("itemLinks");
			String solutionId = (String) payload.get("solutionId");
			SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);


			ObjectMapper mapper = new ObjectMapper();
			String metaMap = (String) payload.get("metaMap");
			Item sourceItem = mapper.convertValue(sourceItemMap, Item.class);
			ArrayList<ItemLink> itemLinks = mapper.convertValue(itemLinksMap, mapper.getTypeFactory().constructCollectionType(ArrayList.class, ItemLink.class));


			HashMap<String, Object> response = solutionService.createItemLinks(itemLinks, sourceItem, solutionBoard,
					metaMap);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		}
		catch (Exception e)
		{
			HashMap<String, Object> response = new HashMap<String, Object>();

			response.put("status","failure");
			response.put("statusCode","0");
			response.put("reason","Invalid Input");

			return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value="/item/delete/almlink")
	@ResponseBody
	public ResponseEntity<Object> deleteAlmLink(@RequestBody HashMap<String, Object> payload) {
		// Loads the item and hands item, link id, solution id, ALM id and metaMap to
		// SolutionService.deleteAlmLink.
		String itemId = (String) payload.get("itemId");
		String solutionId = (String) payload.get("solutionId");
		String almId = (String) payload.get("almId");
		String linkId = (String) payload.get("linkId");
		Item item = itemRepository.findById(itemId);
		String metaMap = (String) payload.get("metaMap");
		HashMap<String, Object> response = solutionService.deleteAlmLink(item, linkId, solutionId, almId, metaMap);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value="/item/delete/almlink1")
	@ResponseBody
	public ResponseEntity<Object> deleteAlmLink1(@RequestBody HashMap<String, Object> payload) {
		// Same inputs as deleteAlmLink, handed to the service's deleteAlmLink1.
		String itemId = (String) payload.get("itemId");
		String solutionId = (String) payload.get("solutionId");
		String almId = (String) payload.get("almId");
		String linkId = (String) payload.get("linkId");
		Item item = itemRepository.findById(itemId);
		String metaMap = (String) payload.get("metaMap");
		HashMap<String, Object> response = solutionService.deleteAlmLink1(item, linkId, solutionId, almId, metaMap);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/item/delete/itemlinks")
	@ResponseBody
	public ResponseEntity<Object> deleteItemLink(@RequestBody HashMap<String, Object> payload) {
		try {
			// Converts the posted itemLinks to ItemLink objects and lets SolutionService delete
			// them; any failure gives Invalid Input with 400.
			ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = (ArrayList<LinkedHashMap<Object, Object>>) payload
					.get("itemLinks");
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

	@RequestMapping(value = "/item/delete/itemlinks1")
	@ResponseBody
	public ResponseEntity<Object> deleteItemLink1(@RequestBody Item item) {
		// Deletes one item link, its ALM dependency records and, on request, the link in TFS or
		// Jira. Only the first entry of the posted item's itemLinks is used. The stored item is
		// found by id or by owning that link; when no stored item owns it, only the link document
		// is deleted. Otherwise dependencies are dropped on both ends, the ALM removal runs on a
		// thread, the link leaves both items' lists and a Links push is sent. Failures give
		// success false with 204.
		HashMap<String, Object> responseJson = new HashMap<>();
		try {

			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestMap = g.fromJson(item.getMetaMap(), T.getType());



			Item savedItem = null;
			if (isValid(item.getId())) {
				savedItem = itemRepository.findOne(item.getId());
			}



			// Items posted without a usable id are matched through the repository by the link they
			// contain.
			if (savedItem == null) {
				ArrayList<ItemLink> itemLinks = new ArrayList<>();
				itemLinks.add(item.getItemLinks().get(0));
				List<Item> items = itemRepository.findByItemLinksIn(itemLinks);
				if (isValid(items)){
					savedItem = items.get(0);
				}
			}

			final ItemLink linkToDel = item.getItemLinks().get(0);
			ItemLink savedLinkToDel = null;

			if (isValid(savedItem) && isValid(savedItem.getItemLinks())) {

				for (ItemLink il : savedItem.getItemLinks()) {
					if (isValid(il) && isValid(il.getId())) {
						if (il.getId().equals(item.getItemLinks().get(0).getId())) {
							savedLinkToDel = il;
							break;
						}
					}
				}

			} else {

				itemLinkRepository.delete(item.getItemLinks().get(0));
				responseJson.put("success", true);
				responseJson.put("linkId", item.getItemLinks().get(0).getId());

				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

			if (savedLinkToDel != null) {
				final String savedItemTfsId = savedItem.getTfsId();
				// A link to a feature names it in targetFeatureId; otherwise targetItemId names
				// the other end.
				final String targetItemId = savedLinkToDel.getTargetFeatureId() != null
						? savedLinkToDel.getTargetFeatureId()
						: savedLinkToDel.getTargetItemId();
				final Item targetItem = itemRepository.findById(targetItemId);

				final ArrayList<ItemJiraDependency> jiraDepToDel = new ArrayList<>();

				// almLinkId ties the link to an ALM dependency; the dependency with that id is
				// removed from the source's and the target's jiraDependencies, at most one per
				// item, and each changed item is saved at once.
				if (isValid(savedLinkToDel.getAlmLinkId())) {

					if (isValid(savedItem.getJiraDependencies())) {
						for (int i = 0; i < savedItem.getJiraDependencies().size(); i++) {
							ItemJiraDependency link = savedItem.getJiraDependencies().get(i);
							if (isValid(link.getJiraDependencyId())
									&& link.getJiraDependencyId().equals(savedLinkToDel.getAlmLinkId())) {
								jiraDepToDel.add(link);
								savedItem.getJiraDependencies().remove(i);
								itemRepository.save(savedItem);
								break;
							}
						}
					}

					if (isValid(targetItem) && isValid(targetItem.getJiraDependencies())) {
						for (int i = 0; i < targetItem.getJiraDependencies().size(); i++) {
							ItemJiraDependency link = targetItem.getJiraDependencies().get(i);
							if (isValid(link.getJiraDependencyId())
									&& link.getJiraDependencyId().equals(savedLinkToDel.getAlmLinkId())) {
								jiraDepToDel.add(link);
								targetItem.getJiraDependencies().remove(i);
								itemRepository.save(targetItem);
								break;
							}
						}
					}

					if (isValid(jiraDepToDel)) {
						itemJiraDependencyRepository.delete(jiraDepToDel);
						responseJson.put("linkedAlmLinks", jiraDepToDel);
					}
				}

				List<ItemJiraDependency> linkedAlmLinks = null;
				// The ALM side is touched only when the posted link sets removeAlmLink. The
				// account comes from the item's first session board, TFS configuration before
				// Jira, or from the item's own almId when it sits on no session board.
				if (isValid(savedLinkToDel.getAlmLinkId()) && linkToDel.isRemoveAlmLink()) {
					AlmAccount almAccount = null;
					if (isValid(savedItem.getSessionBoards())) {
						if (isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
							almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
									.getAlmAccount();
						} else if (isValid(savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations())) {
							almAccount = savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0)
									.getAlmAccount();
						}
					} else {
						almAccount = almAccountRepository.findById(savedItem.getAlmId());
					}
					if (isValid(almAccount)) {
						if (almAccount.getType().equals("tfs")) {
							if (item.getItemLinks().get(0).isRemoveAlmLink()) {
								final AlmAccount safeAlmAccount = almAccount;
								// The TFS relation between the two items' TFS ids is removed on a
								// new thread, so the response does not wait for TFS; failures
								// there are only logged.
								Thread t2 = new Thread(new Runnable() {
									@Override
									public void run() {

										if (isValid(targetItem)) {
											try {
												tfSservice.removeRelationInTFS(savedItemTfsId,
														targetItem.getTfsId(), safeAlmAccount);
											} catch (Exception e) {
												LOGGER.error(StringUtils.getTraceString(e));
											}

										}

									}
								});
								t2.start();
							}
						} else {
							// For Jira the first collected dependency id names the issue link, and
							// the logged-in user is read on the request thread and handed to the
							// new thread.
							if (item.getItemLinks().get(0).isRemoveAlmLink() && isValid(jiraDepToDel)) {
								final User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();

								final String jiraIssueLinkId = jiraDepToDel.get(0).getJiraDependencyId();
								final String almAccountId = almAccount.getId();

								Thread t2 = new Thread(new Runnable() {
									@Override
									public void run() {
										almSyncService.deleteIssueLinkInJira(jiraIssueLinkId, almAccountId,loggedInUser);
									}
								});
								t2.start();
							}

						}
					}
				}
				// The link document is deleted, then removed from the item's itemLinks by object
				// equality.
				itemLinkRepository.delete(savedLinkToDel);
				savedItem.getItemLinks().remove(savedLinkToDel);
				String linkIdToDel = savedLinkToDel.getId();


				// Source and target lists are filtered by link id and set to null once empty, so
				// an item without links stores null rather than an empty list.
				if (isValid(savedItem.getSolutionSourceItemLinks())) {
					savedItem.getSolutionSourceItemLinks().removeIf(link -> link.getId().equals(linkIdToDel));
					if (savedItem.getSolutionSourceItemLinks().isEmpty()) {
						savedItem.setSolutionSourceItemLinks(null);
					}
				}

				if (isValid(targetItem) && isValid(targetItem.getSolutionTargetItemLinks())) {
					targetItem.getSolutionTargetItemLinks().removeIf(link -> link.getId().equals(linkIdToDel));
					if (targetItem.getSolutionTargetItemLinks().isEmpty()) {
						targetItem.setSolutionTargetItemLinks(null);
					}

					itemRepository.save(targetItem);
				}
				// putLastUpdatedValue records the removal under the itemLinkRemoved action before
				// the item is saved.
				savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(), savedLinkToDel);

				itemRepository.save(savedItem);

				// PushInclusionStrategy limits which Item fields go into the push; the serialized
				// item and the removed link id are added to the caller's metaMap.
				Gson gsonExclusive = new GsonBuilder()
						.addSerializationExclusionStrategy(new PushInclusionStrategy())
						.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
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

    @RequestMapping("/item/update/itemlinks")
    @ResponseBody
    public ResponseEntity<Object> updateItemLink(@RequestBody HashMap<String, Object> map) {
        // Converts itemLinks to ItemLink objects and lets SolutionService update them for the
        // given item and session board; any failure gives Invalid Input with 400.
        try {
            @SuppressWarnings("unchecked")
            ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = (ArrayList<LinkedHashMap<Object, Object>>) map
                    .get("itemLinks");
            String itemId = (String) map.get("itemId");
            String sessionBoardId = (String) map.get("sessionBoardId");
            String metaMap = (String) map.get("metaMap");
            ObjectMapper mapper = new ObjectMapper();
            ArrayList<ItemLink> itemLinks = mapper.convertValue(itemLinksMap,
                    mapper.getTypeFactory().constructCollectionType(ArrayList.class, ItemLink.class));
            HashMap<String, Object> responseJson = solutionService.updateItemLink(sessionBoardId, itemId, itemLinks, metaMap);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
            responseJson.put("status", "failure");
            responseJson.put("statusCode", "0");
            responseJson.put("reason", "Invalid Input");
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping("/save/almlink")
    @ResponseBody
    public ResponseEntity<Object> saveJiraLink(@RequestBody ItemJiraDependency itemJiraDependency) {
        // Updates the meta of an ALM dependency and of its mirror record. The stored dependency is
        // found by id and setLinkMeta copies the request onto it; the record with source and
        // target swapped gets the same meta. The dependency is synced with the ALM, both records
        // get a resolvedOn date when the request's status category is Done, ignoring case, and a
        // Links push follows.
        String metaMap = itemJiraDependency.getMetaMap();
        ArrayList<ItemJiraDependency> linksToSave = new ArrayList<>();
        ItemJiraDependency dependencyToSave = itemJiraDependencyRepository.findOne(itemJiraDependency.getId());
        if (PropertyValidator.isValid(dependencyToSave)) {
            almSyncService.setLinkMeta(dependencyToSave, itemJiraDependency);
            linksToSave.add(dependencyToSave);
        }
        if (PropertyValidator.isValid(dependencyToSave.getSourceItemId())
                && PropertyValidator.isValid(dependencyToSave.getTargetItemId())) {
            // The opposite direction is looked up with source and target swapped, so both records
            // carry the same meta after saving.
            ItemJiraDependency targetDependencyToSave = itemJiraDependencyRepository
                    .findBySourceItemIdAndTargetItemId(dependencyToSave.getTargetItemId(),
                            dependencyToSave.getSourceItemId());
            if (PropertyValidator.isValid(targetDependencyToSave)) {
                almSyncService.setLinkMeta(targetDependencyToSave, itemJiraDependency);
                linksToSave.add(targetDependencyToSave);
            }
        }
        HashMap<String, Object> responseMap = new HashMap<>();
        almSyncService.syncKendisAndAlmLink(dependencyToSave);
        for (ItemJiraDependency dependency : linksToSave) {
            if (itemJiraDependency.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
                dependency.setResolvedOn(new Date());
            }
        }
        itemJiraDependencyRepository.save(linksToSave);
        responseMap.put("linksToSave", linksToSave);
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("type", "Links");
            pushJson.put("metaMap", metaMap);
            PushSender.sendMsg(pushJson.toString());
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseMap, HttpStatus.OK);
    }

    @RequestMapping(value = "/items", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getSolutionItems(@RequestBody Map reqbody) {
        // Returns SolutionService.getSolutionData for the posted criteria.
        HashMap<String, Object> responseJson = solutionService.getSolutionData((HashMap<String, Object>) reqbody);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/items/{solutionId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getSolutionItemsById(@PathVariable("solutionId") String solutionId) {
        // Same data as the POST variant, built from the path id under solutionBoardId.
        HashMap<String, Object> searchCriteria = new HashMap<>();
        searchCriteria.put("solutionBoardId", solutionId);
        HashMap<String, Object> responseJson = solutionService.getSolutionData(searchCriteria);
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/search-items", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> searchSolutionItems(@RequestBody Map<String, Object> searchCriteria) {
        // Failures are logged and answered with 400 and no body.
        try {
            HashMap<String, Object> responseJson = solutionService.searchSolutionItems(searchCriteria);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
    }

    @RequestMapping(value = "/gettfsprojects", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getTFSProjects(@RequestBody Map<String, String> requestBody) {

        // Finds a linked TFS project on a solution board, by its stored id when projectId is
        // given, else by its TFS id. The project gets its item types, workflow and workflow
        // statuses for this solution, each status's item type cut to id and title. Unknown
        // projects give status failure with 200.
        String tfsProjectId = requestBody.get("tfsProjectId");
        String projectId = requestBody.get("projectId");
        String solutionId = requestBody.get("solutionId");
        TFSProject tfsProject = null;
        if (PropertyValidator.isValid(projectId)) {
            tfsProject = tfsProjectRepository.findBySolutionIdAndId(solutionId, projectId);
        } else if (PropertyValidator.isValid(tfsProjectId)) {
            tfsProject = tfsProjectRepository.findBySolutionIdAndTfsId(solutionId, tfsProjectId);
        }
        if (PropertyValidator.isValid(tfsProject)) {
            List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySolutionIdAndTfsProjectId(solutionId,
                    tfsProject.getTfsId());
            tfsProject.setItemTypes(itemTypes);
            WorkFlow workflow = workFlowRepository.findBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
            tfsProject.setWorkFlow(workflow);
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
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "success");
            responseJson.put("project", tfsProject);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("status", "failure");
        responseJson.put("reason", "Project not found");

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/resynctfsprojects", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncTFSProjects(@RequestBody Map<String, String> requestMap) {
        // Starts a resync of one linked TFS project on a new thread and answers with an empty map
        // at once. When the service finishes, its result plus the metaMap is stored as JSON in a
        // completed PushResponse under requestId, and an ALM push is sent when metaMap is present.
        HashMap<String, Object> responseJson = new HashMap<>();
        String projectId = requestMap.get("projectId");
        String solutionId = requestMap.get("solutionId");
        String requestId = requestMap.get("requestId");
        String metaMap = requestMap.get("metaMap");
        new Thread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, Object> response = solutionService.resyncTFSProject(projectId, solutionId, metaMap,
                        requestId);
                response.put("metaMap", metaMap);
                Gson gson = new Gson();
                String responseContent = gson.toJson(response);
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

    @RequestMapping("/deletetfsprojects")
    @ResponseBody
    public ResponseEntity<Object> deleteTfsProject(@RequestBody Map<String, Object> requestBody) {

        // Unlinks a TFS project from a solution board only when nothing uses it: items of that TFS
        // project on the board, or ALM filters naming it by TFS project id or by project name,
        // block removal with reason Item(s) exist or Filter(s) exist. A deleteCheck value only
        // reports that removal is possible. Otherwise its workflows, item types, statuses and
        // project record for this solution are deleted and an ALM push is sent.
        String solutionId = (String) requestBody.get("solutionId");
        String projectId = (String) requestBody.get("projectId");
        Boolean checkOnly = (Boolean) requestBody.get("deleteCheck");

        TFSProject tfsProject = tfsProjectRepository.findOne(projectId);
        if (!PropertyValidator.isValid(tfsProject)) {
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "failure");
            responseJson.put("reason", "Project not found");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }
        // Find the solution board
        SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
        if (!PropertyValidator.isValid(solutionBoard)) {
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "failure");
            responseJson.put("reason", "Solution board not found");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }

        // Items are counted before filters, so when both exist the reason given is Item(s) exist.
        long itemsCount = itemRepository.countByTfsProjectIdAndSolutionBoardId(tfsProject.getTfsId(), solutionId);
        long filterCount = 0;
        if (PropertyValidator.isValid(solutionBoard.getAlmFilters())) {
            for (ALMFilter almFilter : solutionBoard.getAlmFilters()) {
                if (almFilter.getTfsFilter() != null) {
                    if ((almFilter.getTfsFilter().getTfsProjectId() != null
                            && almFilter.getTfsFilter().getTfsProjectId().equals(tfsProject.getTfsId()))
                            || (almFilter.getTfsFilter().getTfsProject() != null
                            && almFilter.getTfsFilter().getTfsProject().equals(tfsProject.getName()))) {
                        filterCount++;
                    }
                }
            }
        }

        if (itemsCount > 0) {
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "failure");
            responseJson.put("reason", "Item(s) exist");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } else if (filterCount > 0) {
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "failure");
            responseJson.put("reason", "Filter(s) exist");
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        } else {
            if (PropertyValidator.isValid(checkOnly)) {
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("status", "success");
                responseJson.put("removed", false);
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
            } else {
                // Deletion is keyed by solution and TFS id, so the same TFS project linked to
                // another solution keeps its records.
                workFlowRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
                workFlowItemTypeRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
                statusRepository.deleteBySolutionIdAndTfsProjectId(solutionId, tfsProject.getTfsId());
                tfsProjectRepository.deleteBySolutionIdAndTfsId(solutionId, tfsProject.getTfsId());
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("status", "success");
                responseJson.put("projectId", projectId);
                responseJson.put("removed", true);
                String metaMap = (String) requestBody.get("metaMap");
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

        }
    }

    @RequestMapping("/linktfsprojects")
    @ResponseBody
    public ResponseEntity<Object> linkTfsProject(@RequestBody Map<String, String> requestBody) {
        // Links a TFS project to a solution board unless it is already linked, which returns code
        // 0 with reason This project is already linked. Otherwise the link runs on a new thread
        // and the response only confirms the start; the thread stores the result as a completed
        // PushResponse under requestId and sends an ALM push when metaMap is set.
        HashMap<String, Object> responseJson = new HashMap<>();
        String solutionId = requestBody.get("solutionId");
        String tfsProjectId = requestBody.get("tfsProjectId");
        String almAccountId = requestBody.get("almAccountId");
        String metaMap = requestBody.get("metaMap");
        String requestId = requestBody.get("requestId");

        TFSProject tfsProject = tfsProjectRepository.findBySolutionIdAndTfsId(solutionId, tfsProjectId);
        if (PropertyValidator.isValid(tfsProject)) {
            responseJson.put("status", "fialure");
            responseJson.put("code", "0");
            responseJson.put("reason", "This project is already linked.");
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, Object> response = solutionService.linkTFSProjectWithSolution(solutionId,
                            tfsProjectId, almAccountId, metaMap, requestId);
                    response.put("metaMap", metaMap);
                    Gson gson = new Gson();
                    String responseContent = gson.toJson(response);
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

            responseJson.put("status", "success");
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfssearch", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getTFSSearchResults(@RequestBody String reqbody) {
        // Parses the raw body with Gson, fetches the work items whose comma-separated ids are in
        // ids for the given account, and returns the raw TFS response under tfsitems; an ALM
        // exception gives 400 with its error.
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String tfsIds = null;
            String almAccountId = null;
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> mapReq = g.fromJson(reqbody, T.getType());
            tfsIds = (String) mapReq.get("ids");
            almAccountId = (String) mapReq.get("almAccountId");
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

    @RequestMapping(value = "/savetfsitems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> fetchTFSItems(@RequestBody HashMap<String, Object> reqbody) {
        // Imports TFS work items onto a solution board as epics. The optional filter JSON is
        // parsed, and when present the fetching user is recorded and a tagged account for that
        // user replaces the loaded one. If any id already exists on the board the call fails with
        // status failure, otherwise TFSservice.fetchTFSEpicItems imports them with the posted link
        // types. Without itemIds an empty map is returned.
        HashMap<String, Object> responseJson = new HashMap<>();
        String itemIdsStr = (String) reqbody.get("itemIds");
        String solutionBoardId = (String) reqbody.get("solutionBoardId");
        String almAccountId = (String) reqbody.get("almAccountId");
        String filterString = null;
        TFSFilter filter = null;
        if (reqbody.get("filter") != null) {
            filterString = (String) reqbody.get("filter");
        }

        AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
        String metaMap = (String) reqbody.get("metaMap");
        ObjectMapper mapper = new ObjectMapper();
        ArrayList<String> linkTypes = (ArrayList<String>) reqbody.get("linkTypes");
        try {
            try {
                if (filterString != null) {
                    filter = mapper.readValue(filterString, TFSFilter.class);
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
                    // Step to check if we have a tagged almUserAccount to use
                    AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
                    if (PropertyValidator.isValid(taggedAlmAccount)) {
                        almAccount = taggedAlmAccount;
                    }
                }
            }
            // Splitting on commas with surrounding whitespace turns 12 , 34 into 12 and 34.
            List<String> itemIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
            List<Item> existingItems = itemRepository.findByTfsIdInAndSolutionBoard(itemIds, solutionBoard);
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

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/filter/save/{solutionId}")
	@ResponseBody
	public ResponseEntity<Object> saveFilter(@PathVariable("solutionId") String solutionId, @RequestBody HashMap<String, Object> payload) {
		// Attaches an ALM filter to a solution board and imports its items in the background. A
		// filter matching an existing TFS filter by TFS id, or Jira filter by id, is refused with
		// Filter already exist. Otherwise it is appended and the board saved, and a thread fetches
		// epics through Jira or TFS, stores the result out of band and sends a Filter push. Any
		// exception gives Invalid Input with 400.
		try {
			HashMap<String, Object> response = new HashMap<>();
			ArrayList<String> itemIds = (ArrayList) payload.get("itemIds");
			String requestId = (String) payload.get("requestId");
			String metaMap = (String) payload.get("metaMap");
			ObjectMapper mapper = new ObjectMapper();
			ALMFilter _almFilter = null;
			Object param = payload.get("filter");
			// The lowercased runtime class name is searched, so java.lang.String matches string,
			// parsed with Gson, and HashMap or LinkedHashMap match map, converted with Jackson;
			// any other type leaves the filter null and yields Invalid Input.
			String classType = param.getClass().getName().toLowerCase();
			if (classType.indexOf("string") > -1) {
				Gson gson = new Gson();
				_almFilter = gson.fromJson((String) param, ALMFilter.class);
			} else if (classType.indexOf("map") > -1) {
				HashMap<String, Object> filterMap = (HashMap<String, Object>) param;
				_almFilter = mapper.convertValue(filterMap, ALMFilter.class);
			}
			final ALMFilter almFilter = _almFilter;
			if (!PropertyValidator.isValid(solutionId) || !PropertyValidator.isValid(almFilter)) {
				response.put("status", "failure");
				response.put("statusCode", "0");
				response.put("reason", "Invalid Input");
				return new ResponseEntity<>(response, HttpStatus.OK);
			}
			final SolutionBoard board = solutionBoardRepository.findByIdIn(solutionId);
			boolean alreadyExist = false;
			if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
				if (PropertyValidator.isValid(board.getAlmFilters())) {
					for (ALMFilter filter : board.getAlmFilters()) {
						if (PropertyValidator.isValid(filter.getTfsFilter()) && filter.getTfsFilter().getTfsId().equals(almFilter.getTfsFilter().getTfsId())) {
							alreadyExist = true;
							break;
						}
					}
				}
			} else if (PropertyValidator.isValid(almFilter.getJiraFilter()) && PropertyValidator.isValid(board.getAlmFilters())) {
				for (ALMFilter filter : board.getAlmFilters()) {
					if (PropertyValidator.isValid(filter.getJiraFilter()) && filter.getJiraFilter().getId().equals(almFilter.getJiraFilter().getId())) {
						alreadyExist = true;
						break;
					}
				}
			}

			if (!alreadyExist) {
				if (!PropertyValidator.isValid(board.getAlmFilters())) {
					board.setAlmFilters(new ArrayList<>());
				}
				board.getAlmFilters().add(almFilter);
				solutionBoardRepository.save(board);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String syncId = (String) payload.get("syncId");
						HashMap<String, Object> result = new HashMap<>();
						if (PropertyValidator.isValid(almFilter.getJiraFilter())) {
							// ResyncParamsVO is built from the whole payload and the board to
							// carry sync options into the Jira fetch.
							ResyncParamsVO resyncParams = new ResyncParamsVO(payload, board);
							result = almSyncService.fetchJiraEpicItems(itemIds, almFilter.getJiraFilter(), almFilter.getAlmAccount(), resyncParams);
						} else if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
							result = tfSservice.fetchTFSEpicItems(itemIds, null, board, almFilter.getTfsFilter(), almFilter.getAlmAccount(), requestId, false);
						}
						// The stored result's metaMap is fixed to an empty JSON object, while the
						// push uses the caller's metaMap.
						result.put("metaMap", "{}");
						Gson gson = new Gson();
						String responseContent = gson.toJson(result);

						PushResponse pushResponse = new PushResponse();
						pushResponse.setRequestId(requestId);
						pushResponse.setCompletion(1.0f);
						pushResponse.setResponseCompleted(Boolean.TRUE);
						// The result JSON is written by MongoSyncUtils under a random UUID, and
						// the PushResponse holds only that key, not the content.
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

			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			HashMap<String, Object> response = new HashMap<>();
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Invalid Input");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}

	}

	@RequestMapping(value = "/item/delete")
	@ResponseBody
	public ResponseEntity<Object> deleteSolutionItem(@RequestBody Map<String, String> payload) {
		// Deletes an item from a solution board with its links and epic-feature records. Its
		// solution links are stripped from the other items, the item itself in the ignore list,
		// and the link documents deleted. An epic also takes its solution-level features, those
		// with no session id; other items only lose the records naming them as a feature. Removed
		// items are synced with release train boards through the item's ALM account, and an Items
		// push follows.
		String solutionId = payload.get("solutionId");
		String itemId = payload.get("itemId");
		String metaMap = payload.get("metaMap");
		HashMap<String, Object> response = new HashMap<>();
		Item item = itemRepository.findById(itemId);
		if (!PropertyValidator.isValid(item)) {
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Item does't exist.");
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
		ArrayList<ItemLink> links = new ArrayList<>();

		if (PropertyValidator.isValid(item.getSolutionSourceItemLinks())) {
			item.getSolutionSourceItemLinks().forEach(link -> links.add(link));
		}

		if (PropertyValidator.isValid(item.getSolutionTargetItemLinks())) {
			item.getSolutionTargetItemLinks().forEach(link -> links.add(link));
		}

		ArrayList<String> itemIds = new ArrayList<String>();
		itemIds.add(itemId);
		removeItemLinksFromItems(links, "items", itemIds);

		AlmAccount alm = null;
		if (PropertyValidator.isValid(item.getAlmId())) {
			alm = almAccountRepository.findById(item.getAlmId());
		}

		List<Item> removed = new ArrayList<>();

		if (item.getType().equals(Item.EPIC)) {
			// The key in epic-feature records is the TFS id, else the Jira key when a Jira id
			// exists, else the item id.
			String key = item.getTfsId() != null ? item.getTfsId() : item.getJiraId() != null ? item.getJiraKey() : item.getId();
			ArrayList<String> epicKeys = new ArrayList<String>();
			epicKeys.add(key);
			ArrayList<String> subItemsKeys = new ArrayList<String>();

			// Removes the subitems of the epic present on add features.
			List<EpicFeature> epicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardId(epicKeys, solutionId);
			if (PropertyValidator.isValid(epicFeatures)) {
				for (EpicFeature epicFeature : epicFeatures) {
					// Only features without a session id belong to the solution board alone, so
					// only their keys are deleted with the epic, and only among items with no
					// session board.
					if (epicFeature.getSessionId() == null) {
						subItemsKeys.add(epicFeature.getFeatureKey());
					}
				}
				epicFeaturesRepository.delete(epicFeatures);
			}

			if (PropertyValidator.isValid(subItemsKeys)) {
				removed.addAll(itemRepository.deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(subItemsKeys, subItemsKeys, solutionId));
			}

			// Delete the Epics.
			itemRepository.delete(item);
			removed.add(item);
		}
		else {
			String key = item.getTfsId() != null ? item.getTfsId() : item.getJiraId() != null ? item.getJiraKey() : item.getId();
			ArrayList<String> epicKeys = new ArrayList<String>();
			epicKeys.add(key);
			List<EpicFeature> epicFeatures = epicFeaturesRepository.findByFeatureKeyInAndSolutionBoardId(epicKeys, solutionId);
			if (PropertyValidator.isValid(epicFeatures)) {
				epicFeaturesRepository.delete(epicFeatures);
			}
			itemRepository.delete(item);
			removed.add(item);
		}

		// Release train boards are synced only when the item has an ALM account.
		if (PropertyValidator.isValid(removed)) {
			if (PropertyValidator.isValid(alm)) {
				syncTagsForBacklog(alm, removed);
			}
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
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/filter/delete")
	@ResponseBody
	public ResponseEntity<Object> deleteFilter(@RequestBody Map<String, String> payload) {
		// Removes an ALM filter from a solution board by the TFS id or Jira filter id sent as
		// almFilterId. Its epic-feature records are deleted, removeFilterItems cleans the items,
		// the filter is removed by index and the board saved, and a Filter push is sent. type in
		// the response is tfs or jira by filter kind; unknown boards or filters give 400.
		String solutionId = payload.get("solutionId");
		String filterAlmId = payload.get("almFilterId");
		String metaMap = payload.get("metaMap");
		HashMap<String, Object> response = new HashMap<>();
		SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionId);
		ALMFilter almFilter = null;
		int filterIndex = -1;

		if (PropertyValidator.isValid(solutionBoard) && PropertyValidator.isValid(solutionBoard.getAlmFilters())) {
			for (int index = 0; index < solutionBoard.getAlmFilters().size(); index++) {
				ALMFilter filter = solutionBoard.getAlmFilters().get(index);
				if ((PropertyValidator.isValid(filter.getTfsFilter()) && filter.getTfsFilter().getTfsId().equals(filterAlmId)) ||
					(PropertyValidator.isValid(filter.getJiraFilter()) && filter.getJiraFilter().getId().equals(filterAlmId))) {
						almFilter = filter;
						filterIndex = index;
						break;
					}
			}
			if (!PropertyValidator.isValid(almFilter)) {
				response.put("status", "failure");
				response.put("statusCode", "0");
				response.put("reason", "Filter does't exist.");
				return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
			}
			List<EpicFeature> deletedLinks = epicFeaturesRepository.deleteByAlmFilterIdAndSolutionBoardId(filterAlmId, solutionBoard.getId());
			removeFilterItems(almFilter, solutionId, deletedLinks);

			if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
				response.put("type", "tfs");
			} else {
				response.put("type", "jira");
			}
			// Removal uses the index found in the loop, not the object.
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

			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		response.put("status", "failure");
		response.put("statusCode", "0");
		response.put("reason", "Solution board does't exist.");
		return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
	}

	private void removeFilterItems(ALMFilter almFilter, String solutionId,  List<EpicFeature> deletedLinks) {
		// Deletes the items a filter brought onto a solution board while keeping links consistent.
		// The filter's items are loaded and their solution links grouped by the item at the other
		// end; links between two filter items are left alone, and the rest are stripped from the
		// outside items, which are saved. Then filter items without a session board are deleted,
		// with solution-level features of deleted epics, and removed items are synced with release
		// train boards.
		HashMap<String, ArrayList<String>> targetMaps = new HashMap<>();
		HashMap<String, ArrayList<String>> sourceMaps = new HashMap<>();
		HashMap<String, Item> filterItemMap = new HashMap<>();

		List<Item> items = null;
		if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
			items = itemRepository.findByTfsFilterAndSolutionBoardId(almFilter.getTfsFilter().getTfsId(), solutionId);
		} else {
			items = itemRepository.findByJiraFilterAndSolutionBoardId(almFilter.getJiraFilter().getId(), solutionId);
		}

		//Prepare all the subitems keys of the epic.
		List<String> subItemsKeys = new ArrayList<String>();
		if (PropertyValidator.isValid(items)) {
			for (Item item : items) {
				filterItemMap.put(item.getId(), item);
				if (PropertyValidator.isValid(item.getSolutionSourceItemLinks())) {
					for (ItemLink link : item.getSolutionSourceItemLinks()) {
						// targetMaps maps a target item id to the ids of links from filter items;
						// sourceMaps maps a source item id to the ids of links into filter items.
						ArrayList<String> linksIds = targetMaps.get(link.getTargetItemId());
						if (!PropertyValidator.isValid(linksIds)) {
							linksIds = new ArrayList<>();
							targetMaps.put(link.getTargetItemId(), linksIds);
						}
						linksIds.add(link.getId());
					}
				}

				if (PropertyValidator.isValid(item.getSolutionTargetItemLinks())) {
					for (ItemLink link : item.getSolutionTargetItemLinks()) {
						ArrayList<String> linksIds = sourceMaps.get(link.getSourceItemId());
						if (!PropertyValidator.isValid(linksIds)) {
							linksIds = new ArrayList<>();
							sourceMaps.put(link.getSourceItemId(), linksIds);
						}
						linksIds.add(link.getId());
					}
				}
			}

			// Features linked without a session id are collected by key so they are deleted
			// together with their epics below.
			for(EpicFeature epicFeature : deletedLinks) {
				if (epicFeature.getSessionId() == null) {
					subItemsKeys.add(epicFeature.getFeatureKey());
				}
			}
		}

		ArrayList<String> itemsNotInFilter = new ArrayList<>();
		Set<String> mapsKeys = new HashSet<>();
		mapsKeys.addAll(targetMaps.keySet());
		// Keys are copied first because targetMaps is changed inside the loop; other ends that are
		// themselves filter items are dropped since they are deleted anyway.
		for (String key : mapsKeys) {
			if (PropertyValidator.isValid(filterItemMap.get(key))) {
				targetMaps.remove(key);
			} else {
				itemsNotInFilter.add(key);
			}
		}

		mapsKeys = new HashSet<>();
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
				List<String> sourceLinkIds = sourceMaps.get(item.getId());
				if (PropertyValidator.isValid(sourceLinkIds)) {
					// An outside item that was the source of links into the filter loses them from
					// its source list, and one that was their target loses them from its target
					// list.
					item.setSolutionSourceItemLinks(removeLinkFromArrayWithIds(item.getSolutionSourceItemLinks(), sourceLinkIds));
				}
				List<String> targetLinkIds = targetMaps.get(item.getId());
				if (PropertyValidator.isValid(targetLinkIds)) {
					item.setSolutionTargetItemLinks(removeLinkFromArrayWithIds(item.getSolutionTargetItemLinks(), targetLinkIds));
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
		// Feature keys are deleted and tags synced only when some filter items were deleted.
		if (PropertyValidator.isValid(removed)) {
			removed.addAll(itemRepository.deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(subItemsKeys, subItemsKeys, solutionId));
			syncTagsForBacklog(almFilter.getAlmAccount(), removed);
		}
	}

	// Collects the ALM ids (Jira id first, else TFS id) of the removed items and syncs them with the release train boards.
	private void syncTagsForBacklog(AlmAccount alm, List<Item> removed) {
		// The account's tenant and the collected ids go to ReleaseTrainService.syncWithBoards;
		// items with neither id add nothing, and duplicates collapse in the set.
		Set<String> idsForArt = new HashSet<>();
		for (Item item : removed) {
			if (item.getJiraId() != null) {
				idsForArt.add(item.getJiraId());
				continue;
			}
			if (item.getTfsId() != null) {
				idsForArt.add(item.getTfsId());
			}
		}
		releaseTrainService.syncWithBoards(alm.getTenant(), alm, idsForArt);
	}

	/**
	 * Returns the list without links whose id is in linkIds, changing the given list in place; an
	 * empty result becomes null, as items store no links that way. For example links a, b, c with
	 * ids b give a, c.
	 */
	private ArrayList<ItemLink> removeLinkFromArrayWithIds(ArrayList<ItemLink> itemLinks, List<String> linkIds) {
		if (!PropertyValidator.isValid(itemLinks)) {
			return itemLinks;
		}
		HashMap<String, String> map = new HashMap<>();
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

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/resync-score", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> resyncScore(@RequestBody HashMap<String, Object> payload) {
		// Re-fetches WSJF score data for the selected items of the board's filters on a new thread
		// and returns null at once. idsByFilter maps a TFS id or Jira filter id to item ids. TFS
		// filters are fetched only when selectedItems is true; Jira filters are always fetched,
		// narrowed to the given ids when it is. Epics and features collected are written as pretty
		// JSON into a push payload stored as a PushResponse under requestId.
		Map<String, Object> idsByFilter = (Map<String, Object>) payload.get("idsByFilter");
		String solBoardId = (String) payload.get("id");
		String requestId = (String) payload.get("requestId");	

		/* Start updation of score */
		(new Thread(new Runnable() {
			@Override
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
								String isquery = "";
								if (filter.getTfsFilter().getIsWiql() != null && filter.getTfsFilter().getIsWiql() == true) {
									isquery = "true";
									qid = "{query: \"" + filter.getTfsFilter().getQueryJSON() + "\"}";							
								} else {
									isquery = "false";
								}
								AlmAccount almAccount = filter.getAlmAccount();
								if (updateSelectedItemsOnly) {
									List<String> itemIds = (List<String>) idsByFilter.get(filter.getTfsFilter().getTfsId());
									resyncResponseJson = tfSservice.fetchTFSEpicItemsScore(itemIds, board, tfsFilter, filter.getAlmAccount(), resyncParams.syncId, true);
									if (PropertyValidator.isValid(resyncResponseJson.get("epics"))) {
										tfsEpicResponse.addAll((List<Item>) resyncResponseJson.get("epics"));
									}
									if (PropertyValidator.isValid(resyncResponseJson.get("updatedFeatures"))) {
										tfsUpdatedFeaturesResponse.addAll((List<Item>) resyncResponseJson.get("updatedFeatures"));
									}
								}
							}
							if (filter.getJiraFilter() != null 
							&& idsByFilter.containsKey(filter.getJiraFilter().getId())) {
								List<String> itemIds = (List<String>) idsByFilter.get(filter.getJiraFilter().getId());
								if (updateSelectedItemsOnly) {
									resyncParams.validateFilter = false;
									filter.getJiraFilter().setCustom(true);
									// With selected items only, the JQL becomes ID in with the
									// quoted ids, for example 101 and 102 give ID in
									// ("101","102"), and filter validation is turned off.
									filter.getJiraFilter().setJql("ID in (" + toJqlValueList(itemIds) + ")");
								}
								resyncResponseJsonJira = almSyncService.fetchJiraEpicItems(itemIds, filter.getJiraFilter(),
										filter.getAlmAccount(), resyncParams);
								if (PropertyValidator.isValid(resyncResponseJsonJira.get("epics"))) {
									jiraResponse.addAll((List<Item>) resyncResponseJsonJira.get("epics"));
								}
							}
						}
					}
	
					JSONObject pushJson = new JSONObject();
					try {
						ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

						String newTfsFeatures = ow.writeValueAsString(resyncResponseJson != null ? resyncResponseJson.get("allNewFeatures") : null);
						String items = ow.writeValueAsString(tfsEpicResponse);
						String updatedTfsFeatures = ow.writeValueAsString(tfsUpdatedFeaturesResponse);
						String jiraItems = ow.writeValueAsString(jiraResponse);
						pushJson.put("type", "Items");
						pushJson.put("items", items);
						pushJson.put("tfsFeatures", newTfsFeatures); 
						pushJson.put("updatedTfsFeatures", updatedTfsFeatures);
						pushJson.put("jiraItems", jiraItems);
						// The metaMap marks this payload as a scoreUpdate event for the client.
						pushJson.put("metaMap", "{\"event\":\"scoreUpdate\"}");

						/* Saving RequestId and PushJson in DB*/
						if (PropertyValidator.isValid(requestId)) {
							pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), Boolean.TRUE));
						}
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				}
			}
		})).start();

		/* End updation of score */
		return null;
	}

	@RequestMapping("/resync/{solutionId}")
	public @ResponseBody ResponseEntity<Object> resync(@PathVariable("solutionId") String solutionId, @RequestBody HashMap<String, Object> payload) {
		// Resyncs a solution board's filters on a new thread and returns null at once. Each TFS
		// filter in idsByFilter is fetched for the posted ids or by rerunning its query, which is
		// skipped when any result project is not linked to the solution; links of epics and
		// features the fetch reports as deleted are then stripped. Jira filters are fetched as in
		// resyncScore. Completion is recorded by syncId and an Items push sent.
		String metaMap = (String) payload.get("metaMap");
		(new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				if (PropertyValidator.isValid(solutionId)) {
					Map<String, Object> idsByFilter = (Map<String, Object>) payload.get("idsByFilter");
					boolean updateSelectedItemsOnly = Boolean.TRUE.equals(payload.get("seletedItems"));
					SolutionBoard board = solutionBoardRepository.findByIdIn(solutionId);
					ResyncParamsVO resyncParams = new ResyncParamsVO(payload, board);
				
					List<TFSProject> tfsProjects = solutionService.getSolutionAllTfsProjects(board);
					// Holds the TFS ids of projects linked to the solution, to tell whether every
					// project in a query's results is loaded.
					HashMap<String,String> tfsProjectsMap = new HashMap<>();
					if(PropertyValidator.isValid(tfsProjects)) {
						tfsProjects.forEach(pr -> {
							String s = tfsProjectsMap.put(pr.getTfsId(),"true");
						});
					}
					
					if (PropertyValidator.isValid(board.getAlmFilters())) {
							for (ALMFilter filter : board.getAlmFilters()) {
								if (filter.getTfsFilter() != null
									&& idsByFilter.containsKey(filter.getTfsFilter().getTfsId())) {
									String pid = filter.getTfsFilter().getTfsProjectId();
									String qid = filter.getTfsFilter().getTfsId();
									String isquery = "";
									if (filter.getTfsFilter().getIsWiql() != null && filter.getTfsFilter().getIsWiql() == true) {
										isquery = "true";
										qid = "{query: \"" + filter.getTfsFilter().getQueryJSON() + "\"}";							
									} else {
										isquery = "false";
									}
									AlmAccount almAccount = filter.getAlmAccount();
									Map<String, Object> resyncResponseJson = null;
									try {
										if(updateSelectedItemsOnly) {
											List<String> itemIds = (List<String>) idsByFilter.get(filter.getTfsFilter().getTfsId());
											resyncResponseJson = tfSservice.fetchTFSEpicItems(itemIds, null, board, null,
											filter.getAlmAccount(), resyncParams.syncId, true);
										} else {
											HashMap<String, Object> responseJson = getTfsQueryDetails(pid,
											qid, isquery, almAccount);
											if(PropertyValidator.isValid(responseJson)) {
												// getTfsQueryDetails returns projects as a HashSet
												// of id and name maps, and items as JSON text with a
												// workItems array, which is parsed again below.
												HashSet<HashMap<String, String>> projects = (HashSet<HashMap<String, String>>) responseJson.get("projects");
												String itemsStr = (String) responseJson.get("items");
												ArrayList<HashMap<String, String>> projectsNotLoaded = new ArrayList<>();
												
												if(PropertyValidator.isValid(projects)) {
													projects.forEach((prData -> {
														String id = prData.get("id");
														if(tfsProjectsMap.get(id) == null) {
															projectsNotLoaded.add(prData);	
														}
													}));
												}
												//Resync only when every project in the query is already loaded
												if(!PropertyValidator.isValid(projectsNotLoaded)) {
													//Process items into array of ids instead of array of object with id key and value.
													ArrayList<String> itemIds = new ArrayList<>();
													JSONObject itemsJSON = new JSONObject(itemsStr);
													JSONArray workItemsArray = itemsJSON.getJSONArray("workItems");
													if(PropertyValidator.isValid(workItemsArray)) {
														for(int i=0; i<workItemsArray.length(); i++) {
															JSONObject wiObject = workItemsArray.getJSONObject(i);
															String itemId = wiObject.getString("id");
															itemIds.add(itemId);
														}
													}
													resyncResponseJson = tfSservice.fetchTFSEpicItems(itemIds, null, board, filter.getTfsFilter(),
													filter.getAlmAccount(), resyncParams.syncId, true);
												} 
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (BradevanJiraException vje) {
										LOGGER.error(StringUtils.getTraceString(vje));
										Gson gson = new Gson();
										KendisUtils.onResyncError(resyncParams.syncId, "/resync", gson.toJson(vje),
											board.getId(), pushResponseRepository);
										return;
									}
									// On success the service lists deleted epic and feature ids;
									// links touching them on this solution are stripped from the
									// other items, with the deleted items in the ignore list.
									if (PropertyValidator.isValid(resyncResponseJson)) {
										String status = (String) resyncResponseJson.get("status");
										 if(status.equals("failure")) {
											List<HashMap<String,String>> projects = (List<HashMap<String,String>>) resyncResponseJson.get("projects");
										 } else {
											List<String> deletedEpicIds = (List<String>) resyncResponseJson.get("deletedEpicIds");
											List<String> deletedFeatureIds = (List<String>) resyncResponseJson.get("deletedFeatureIds");
											
											ArrayList<ItemLink> itemLinks = new ArrayList<>();
											ArrayList<String> itemIds = new ArrayList<>();
											
											if (PropertyValidator.isValid(deletedEpicIds)){
												List<ItemLink> links = itemLinkRepository.findBySourceItemIdInOrTargetItemIdInAndSolutionId(deletedEpicIds, deletedEpicIds, solutionId);
												if(PropertyValidator.isValid(links)) {
													itemIds.addAll(deletedEpicIds);
													itemLinks.addAll(links);
												}
											}
											if (PropertyValidator.isValid(deletedFeatureIds)){
												List<ItemLink> links = itemLinkRepository.findBySourceItemIdInOrTargetItemIdInAndSolutionId(deletedFeatureIds, deletedFeatureIds, solutionId);
												if(PropertyValidator.isValid(links)) {
													itemIds.addAll(deletedFeatureIds);
													itemLinks.addAll(links);
												}
											}
											if(PropertyValidator.isValid(itemLinks)) {
												removeItemLinksFromItems(itemLinks, "items", itemIds);
											}
										 }
									}
									// continue skips the Jira check for a filter already handled
									// as TFS.
									continue;
								}
								if(filter.getJiraFilter() != null && idsByFilter.containsKey(filter.getJiraFilter().getId())) {
									List<String> itemIds = (List<String>) idsByFilter.get(filter.getJiraFilter().getId());
									if (updateSelectedItemsOnly) {
										resyncParams.validateFilter = false;
										filter.getJiraFilter().setCustom(true);
										filter.getJiraFilter().setJql("ID in (" + toJqlValueList(itemIds) + ")");
									}	
									almSyncService.fetchJiraEpicItems(itemIds, filter.getJiraFilter(), filter.getAlmAccount(), resyncParams);
								}
							}
						}
					Gson gson = new Gson();
					// Completion is recorded under the resync id with the whole payload as JSON,
					// whether or not any filter matched.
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
		})).start();
		return null;
	}

	private static String toJqlValueList(List<?> values) {
		// Quotes each value for a JQL list, doubling backslashes before escaping quotes so the
		// backslash added for a quote is not doubled again. For example ab"c becomes "ab\"c", and
		// 1 and 2 join to "1","2"; an empty list gives an empty string.
		StringJoiner joiner = new StringJoiner(",");
		for (Object value : values) {
			String text = String.valueOf(value);
			joiner.add("\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return joiner.toString();
	}

	private boolean isLoggedInCompanyUser(User user) {
		// True when one of the user's memberships is for the current company and active;
		// memberships without a company are skipped.
		String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
		for (UserCompany userCompany : user.getUserCompanies()) {
			if (userCompany.getCompany() != null) {
				if (userCompany.getCompany().getId().equals(loggedinCompanyId) && userCompany.getIsActive()) {
					return true;
				}
			}
		}
		return false;
	}

	@RequestMapping("/childList/{id}")
	public @ResponseBody ResponseEntity<?> findStoriesByParentId(@PathVariable("id") String id) {

		// Lists the children of an item by its ALM key, the Jira key when there is no TFS id,
		// through SolutionService.fetchChild with the item's solution board and true.
		Item item = itemRepository.findById(id);
		String key = "";
		ArrayList<String> keys = new ArrayList<>();
		if (item.getTfsId() == null) {
			key = item.getJiraKey();
		}else {
			key = item.getTfsId();
		}
		keys.add(key);
		List<Item> stories = solutionService.fetchChild(keys, item.getSolutionBoard(), true);
		return ResponseEntity.ok(stories);
	}

	@RequestMapping("/changeEpic")
	public @ResponseBody ResponseEntity<Object> changeEpic(@RequestBody HashMap<String, Object> payload) {
		try {
			// Failures return the exception object itself as the 400 body.
			return ResponseEntity.ok(solutionService.changeEpic(payload));
		} catch (Exception e) {
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping("/removeEpic")
	public @ResponseBody ResponseEntity<Object> removeEpic(@RequestBody HashMap<String, Object> payload) {
		try {
			// Failures return the exception object itself as the 400 body.
			return ResponseEntity.ok(solutionService.removeEpic(payload));
		} catch (Exception e) {
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping("/addWsjfConfig")
	public @ResponseBody ResponseEntity<Object> addWsjfConfiguration(@RequestBody HashMap<String, Object> payload) {
		
		// Creates or updates the WSJF settings of one ALM account on a solution board. Entries
		// with the same almId are updated in place, else one is appended; a board without a score
		// card gets the stored WSJF card. When either apply-to-all flag is set, the chosen fields
		// are copied to every TFS project or Jira feature mapping of that account. Unknown boards
		// give 200 with no body.
		String solutionBoardId = (String) payload.get("solutionBoardId"); 
		String almId = (String) payload.get("almId"); 
		String almTitle = (String) payload.get("almTitle"); 
		String wsjfField = (String) payload.get("selectedWsjfField"); 
		String wsjfFieldForUnplannedFeatures = (String) payload.get("selectedWsjfFieldForUnplannedFeatures"); 
		String type = (String) payload.get("type"); 
		// The flags are unboxed from the payload, so all three boolean keys must be present.
		boolean applyToAllFlag = (boolean) payload.get("applyToAllProjects"); 
		boolean applyToAllFlagForUnplannedFeatures = (boolean) payload.get("applyToAllProjectsForUnplannedFeatures");
		boolean wsjfAlmEnabled = (boolean) payload.get("wsjfAlmEnabled");
		
		HashMap<String, Object> response = new HashMap<>();
		List<String> tfsProjectIds = null;
		SolutionBoardWsjFAlmConfiguration wsjfConfig = new SolutionBoardWsjFAlmConfiguration();
		SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionBoardId);
		boolean isObjectPresent = false;

		if (PropertyValidator.isValid(solutionBoard)) {
			ArrayList<SolutionBoardWsjFAlmConfiguration> wsjfConfigList = null;
			wsjfConfigList =  (ArrayList<SolutionBoardWsjFAlmConfiguration>) solutionBoard.getSolutionBoardWsjFAlmConfiguration();

			if (PropertyValidator.isValid(wsjfConfigList)) {

				// Every entry with the matching almId is updated, not only the first.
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

			if (applyToAllFlag || applyToAllFlagForUnplannedFeatures) {
				if (type.equals("tfs")) {
					tfsProjectIds = setWsjfFieldForSolutionBoardTfsProjects(solutionBoardId, almId, wsjfField, wsjfFieldForUnplannedFeatures, applyToAllFlag, applyToAllFlagForUnplannedFeatures);
				} else if (type.equals("jira")) {
					setWsjfFieldForSolutionBoardJiraProjects(solutionBoard, almId, wsjfField, wsjfFieldForUnplannedFeatures, applyToAllFlag, applyToAllFlagForUnplannedFeatures);
				}
			}

			solutionBoard = solutionBoardRepository.save(solutionBoard);
			response.put("wsjfAlmEnabled", wsjfAlmEnabled);
			response.put("tfsProjectIds", tfsProjectIds);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>(null, HttpStatus.OK);
		}
	}

    /**
     * Writes the WSJF fields to the feature link mappings of every filter of the given account on
     * the board. Both flags write both fields, one flag writes only its own field, neither writes
     * nothing. The board is changed in memory and saved by the caller; the return value is null.
     */
    public List<String> setWsjfFieldForSolutionBoardJiraProjects(SolutionBoard solutionBoard, String almId,
            String wsjfField, String wsjfFieldForUnplannedFeatures, Boolean applyToAllFlag,
            Boolean applyToAllFlagForUnplannedFeatures) {
        solutionBoard.getAlmFilters().forEach(obj -> {
            if (obj.getAlmAccount().getId().equals(almId)) {
                List<BacklogMappingLinks> featureLinkMappings = obj.getJiraFilter().getFeatureLinkMappings();

                featureLinkMappings.forEach(linkMap -> {
                    if (applyToAllFlag && applyToAllFlagForUnplannedFeatures) {
                        linkMap.setWsjfProjectField(wsjfField);
                        linkMap.setWsjfProjectFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
                    } else if (applyToAllFlag && !applyToAllFlagForUnplannedFeatures) {
                        linkMap.setWsjfProjectField(wsjfField);
                    } else if (!applyToAllFlag && applyToAllFlagForUnplannedFeatures) {
                        linkMap.setWsjfProjectFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
                    }
                });
            }
        });

        return null;
    }

    /**
     * Writes the WSJF fields to each TFS project of the account linked to the solution, following
     * the same flag rule, saves them all and returns their stored ids.
     */
    public List<String> setWsjfFieldForSolutionBoardTfsProjects(String solutionBoardId, String almId, String wsjfField,
            String wsjfFieldForUnplannedFeatures, Boolean applyToAllFlag,
            Boolean applyToAllFlagForUnplannedFeatures) {
        ArrayList<String> tfsProjectIds = new ArrayList<>();
        List<TFSProject> tfsProjects = tfsProjectRepository.findBySolutionIdAndAlmAccountId(solutionBoardId, almId);
        tfsProjects.forEach(project -> {
            if (applyToAllFlag && applyToAllFlagForUnplannedFeatures) {
                project.setWsjfAlmField(wsjfField);
                project.setWsjfAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
            } else if (applyToAllFlag && !applyToAllFlagForUnplannedFeatures) {
                project.setWsjfAlmField(wsjfField);
            } else if (!applyToAllFlag && applyToAllFlagForUnplannedFeatures) {
                project.setWsjfAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
            }
            tfsProjectIds.add(project.getId());
        });

        tfsProjectRepository.save(tfsProjects);

        return tfsProjectIds;
    }

    @RequestMapping(value = "/toggleWsjf")
    @ResponseBody
    public ResponseEntity<Object> toggleWsjf(@RequestBody HashMap<String, Object> payload) {
        // Turning WSJF off also clears the board's WSJF configurations; turning it on keeps
        // existing ones. The body is the new flag.
        String solutionBoardId = (String) payload.get("solutionBoardId");
        boolean enableWsjf = (Boolean) payload.get("wsjf");

        SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionBoardId);
        if (!enableWsjf && PropertyValidator.isValid(solutionBoard.getSolutionBoardWsjFAlmConfiguration())) {
            solutionBoard.setSolutionBoardWsjFAlmConfiguration(null);
        }

        solutionBoard.setWsjfEnabled(enableWsjf);

        solutionBoardRepository.save(solutionBoard);
        return new ResponseEntity<Object>(enableWsjf, HttpStatus.OK);
    }

    @RequestMapping(value = "/getJiraFields")
    @ResponseBody
    public ResponseEntity<Object> getJiraFields(@RequestBody HashMap<String, Object> payload) {
        // Takes comma-separated ALM account ids and returns, per resolvable id, the Jira fields
        // JSON from ALMSyncService; unresolvable ids are left out.
        String almAccountIds = (String) payload.get("almAccountIds");
        String[] almAccountIdArr = null;
        HashMap<String, Object> response = new HashMap<>();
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

    @RequestMapping(value = "/save-item", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveEpic(@RequestBody Item item) {
        // Saves the posted item as sent; a failure is printed and answered with Error true and
        // status 200.
        HashMap<String, Object> responseJson = new HashMap<>();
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

    @RequestMapping(value = "/link-features", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> linkFeatures(@RequestBody Map<String, Object> requestBody) {
        // Saves new epic-feature records parsed from the JSON string newEpicFeatures and deletes
        // those listed in toDeleteEpicFeatures; the saved records come back under item, null when
        // none were sent. Parse errors give Error true with 200.
        HashMap<String, Object> responseJson = new HashMap<>();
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

    @RequestMapping(value = "/get-item-status", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> itemStatus(@RequestBody List<String> itemIds) {
        // Maps each found item id to its status; ids not found are absent from the map, and an
        // empty or missing list gives 400.
        HashMap<String, Object> responseJson = new HashMap<>();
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

    @RequestMapping(value = "/get-dependencies-export", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> exportFeatureDependencies(@RequestBody Map<String, Object> requestBody) {
        // CustomRepository turns the dependency rows and boards into export data; boards and the
        // board title are added before ExportService writes the xlsx file. The name is Feature
        // Dependencies run through cleanText plus .xlsx, URL-encoded; failures are logged and give
        // 200 with an empty map.
        Map response = new HashMap<>();
        try {
            Map responseJson = new HashMap<>();

            ArrayList<HashMap> boards = (ArrayList) requestBody.get("boards");

            ArrayList<HashMap> depData = (ArrayList) requestBody.get("depData");

            responseJson = customRepository.calculateDataForFeatureDependenciesByFeatureTab(depData, boards);

            responseJson.put("boards", boards);

            responseJson.put("solutionBoardTitle", requestBody.get("solutionBoardTitle"));

            String filePath = exportService.exportSolutionFeatureDepExcel(responseJson);
            String cleanedSessionTitle = AlmUtils.cleanText("Feature Dependencies");

            String downloadName = AlmUtils.cleanText(cleanedSessionTitle) + ".xlsx";

            response.put("srcPath", filePath);
            response.put("name", URLEncoder.encode(downloadName, "UTF-8"));
        } catch (Exception e1) {
            LOGGER.error(StringUtils.getTraceString(e1));
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/save-bulk/links", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveBulkLinks(@RequestBody Map map) {

        // ALM errors answer 400 with their message; any other failure also releases the board's
        // DEPENDENCY lock before answering 400, so a failed bulk save leaves the board unlocked.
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

    @RequestMapping(value = "/get-board/meta", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getBoardMeta(@RequestBody Map map) {

        // Adds message success to the service's map; failures give 400 with an empty map.
        Map<String, Object> result = new HashMap<>();
        try {
            result = solutionService.getBoardsMeta((HashMap) map);
            result.put("message", "success");
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/solutionBoards/search", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> solutionBoardsSearch(@RequestBody HashMap<String, Object> reqbody) {
        try {
            // Searches with the tenant from the user context; the service's success flag picks 200
            // or 500.
            SecureUser secureUser = UserContextUtil.getUserContext();
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

            String searchQuery = (String) reqbody.get("query");

            Map<String, Object> result = solutionService.searchSolutionBoards(searchQuery, tenant);

            if ((Boolean) result.get("success")) {
                return new ResponseEntity<>(result, HttpStatus.OK);
            } else {
                return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
            }

        } catch (Exception e) {
            LOGGER.error("Error in solutionBoardsSearch controller: {}", StringUtils.getTraceString(e));
            HashMap<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Internal server error");
            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/sessions/{solutionId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getSolutionBoardSessions(@PathVariable String solutionId) {
        // Returns the solution's sessions with success true; failures are logged and give 500 with
        // a generic error.
        try {

            List<Session> sessions = solutionService.getSolutionBoardSessions(solutionId);

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("sessions", sessions);

            return new ResponseEntity<>(result, HttpStatus.OK);

        } catch (Exception e) {
            LOGGER.error("Error in getSolutionBoardSessions: {}", StringUtils.getTraceString(e));

            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("error", "Internal server error");

            return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

	@RequestMapping("/piboard/{solutionId}/{sessionBoardId}")
	public Map<String, Object> getPIBoard(@PathVariable("solutionId") String solutionId,
			@PathVariable("sessionBoardId") String sessionBoardId) {
		// Passes the session board id and the solution id straight to the two-argument
		// getPiBoardData.
		return solutionService.getPiBoardData(sessionBoardId, solutionId);
	}

	@RequestMapping("/items/{solutionId}")
	public @ResponseBody ResponseEntity<Object> getSolutionItems(@PathVariable("solutionId") String solutionId) {
		// Passes the solution id directly to the single-argument getSolutionData.
		HashMap<String, Object> response = solutionService.getSolutionData(solutionId);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
}
