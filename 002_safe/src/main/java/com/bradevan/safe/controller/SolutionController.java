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

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private MongoTemplate mongoTemplate;



	@SuppressWarnings("unchecked")
	@RequestMapping(value="/enableDisableAlmDependency", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> enableDisableAlmDependency(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Boolean enable = (Boolean) payload.get("enable");
		String almAccountId = (String)payload.get("almAccountId");
		String solutionId = (String)payload.get("solutionId");
		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
		ArrayList<SolutionAlmSettings> solutionAlmSettings = solutionBoard.getSolutionAlmSettings();
		if (!PropertyValidator.isValid(solutionAlmSettings)) {
			solutionAlmSettings = new ArrayList<SolutionAlmSettings>();
			solutionBoard  .setSolutionAlmSettings(solutionAlmSettings);
		}
		SolutionAlmSettings solutionAlmSetting = null;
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
		solutionBoardRepository.save(solutionBoard);
		responseJson.put("status", "success");
		responseJson.put("solutionAlmSettings",  solutionAlmSetting);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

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

	private HashMap<String, Object> getTfsQueryDetails(String pid,String qid, String isquery, AlmAccount almAccount) throws JSONException{

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String responseStr = "";

		if(isquery.equals("true")){
			TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid,almAccount,false);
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

		if(queryType.equals("flat")){
			JSONArray workItemsArray = responseObj.getJSONArray("workItems");
			for(int i=0;i<workItemsArray.length(); i++){
				JSONObject wiObject = workItemsArray.getJSONObject(i);
				String itemId = wiObject.getString("id");
				itemIds.add(itemId);
			}
		}else{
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
		Map<String,String> projectsMapResponse  = new HashMap<String,String>();


		for(List<String> subItemIds: subSetIds){
			String idsItemStr  = String.join(",", subItemIds);	
			String itemsStr  = tfsUtils.getItems("1",idsItemStr,almAccount);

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
		for(String projectName:projectsMapResponse.keySet()){
			HashMap<String,String> project = new HashMap<String,String>();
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



}
