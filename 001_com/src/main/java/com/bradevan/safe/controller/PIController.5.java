package com.bradevan.safe.controller;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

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
	private ContainerRepository containerRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private ExportService exportService;

	@Autowired
	ALMSyncService aLMSyncService;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	protected Item item = null;

	//items of a session board, with child items grouped under their parent items
	public HashMap<String, Object> getBoardItems(String sessionBoardId)
	{
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		SessionBoard board = new SessionBoard(sessionBoardId);
		sessionBoards.add(board);

		List<Item> bos = itemRepository.findBySessionBoardsInOrderBySequence(sessionBoards);
		List<Item> boardItems = new ArrayList<Item>();

		Map<String, Item> parentItems = new HashMap<String, Item>();
		Map<String, List<Item>> childItemsByParentId = new HashMap<String, List<Item>>();

		if(PropertyValidator.isValid(bos))
		{
			for(Item it : bos)
			{
				Item item = transform(it);

				if(PropertyValidator.isValid(item.getParent()))
				{
					if(!childItemsByParentId.containsKey(item.getParent().getId()))
					{
						childItemsByParentId.put(item.getParent().getId(), new ArrayList<Item>());
					}

					childItemsByParentId.get(item.getParent().getId()).add(item);

					continue;
				}

				item.setSubItems(new ArrayList<Item>());

				parentItems.put(item.getId(), item);
				boardItems.add(item);
			}
		}

		for(String parentId : childItemsByParentId.keySet())
		{
			if(parentItems.containsKey(parentId))
			{
				parentItems.get(parentId).getSubItems().addAll(childItemsByParentId.get(parentId));
			}
		}

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("items", boardItems);

		return responseJson;
	}

	@RequestMapping(value = "/dependencies/download", method = RequestMethod.POST)
	public ResponseEntity<Object> downloadDeps(@RequestBody String reqBody)
	{
		try
		{
			String extension = "xls";
			JSONObject reqBodyObj = new JSONObject(reqBody);
			int exportType = 1;
			String viewType = reqBodyObj.getString("viewType");
			if(PropertyValidator.isValid(reqBodyObj.getString("exportType")) && "csv".equalsIgnoreCase(reqBodyObj.getString("exportType")))
			{
				extension = "csv";
				exportType = 0;
			}
			String filePath = exportService.exportDepsDataTFS(reqBodyObj.getJSONArray("dependencyData"), exportType, viewType);
			String cleanedSessionTitle = AlmUtils.cleanText(reqBodyObj.getString("boardName"));
			String downloadName = AlmUtils.cleanText(cleanedSessionTitle + AlmUtils.cleanText("_dependencies")) + "." + extension;
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("srcPath", filePath);
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		}
		catch(IOException e)
		{
			LOGGER.error(StringUtils.getTraceString(e));
		}
		catch (JSONException e)
		{
			LOGGER.error(StringUtils.getTraceString(e));
		}
		catch (Exception e)
		{
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return null;
	}

	@RequestMapping(value = "/getBoardDependencies/{sessionBoardId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardDependencies(@PathVariable("sessionBoardId") String sessionBoardId)
	{
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		WorkFlow depWorkflow = sessionBoard.getSession().getDependencyWorkFlow();
		List<Status> depWorkflowStatusesAll = null;
		ArrayList<Status> depWorkflowStatuses = new ArrayList<Status>();
		if(!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())){
			depWorkflow = workFlowRepository.findByIsDefaultIsTrueAndWorkflowType("Dependency");
		}

		if(PropertyValidator.isValid(depWorkflow)){
			depWorkflowStatusesAll = statusRepository.findByWorkFlow(depWorkflow);
			for(Status s : depWorkflowStatusesAll){
				if(depWorkflowStatuses.size() == 0){
					if(s.getCategory().equals("ToDo"))
						depWorkflowStatuses.add(s);
				}
				else
				{
					if(s.getCategory().equals("Done")){
						depWorkflowStatuses.add(s);
						break;
					}
				}
			}
		}

		List<ItemLink> itemLinks = itemLinkRepository.findBySessionBoardId(sessionBoardId);
		if (PropertyValidator.isValid(itemLinks))
		{
			transformItemLinksStatus(itemLinks, depWorkflowStatuses);
		}

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		return new ResponseEntity<Object>(itemLinks, HttpStatus.OK);
	}

	@RequestMapping(value = "/getPiDependenciesForSolution/{solutionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPiDependenciesForSolution(@PathVariable("solutionId") String solutionId)
	{
		SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
		List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
		ArrayList<String> sessionBoardIds = new ArrayList<String>();
		HashMap<String, Object> responseObject = new HashMap<String, Object>();

		if(PropertyValidator.isValid(sessions)) {
			for(Session session : sessions) {
				sessionBoardIds.add(session.getActiveSessionBoard());
				if(PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
					AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
					HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
					String linkTypes = (String) linkTypesResult.get("linkTypes");
					responseObject.put("tfsLinkTypes", linkTypes);
				} else if(PropertyValidator.isValid(session.getAlmConfigurations())) {
					AlmAccount almAccount = session.getAlmConfigurations().getAlmAccount();
					responseObject.put("jiraLinkTypes", aLMSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
				}
			}
		}

		List<ItemLink> itemLinks =  itemLinkRepository.findBySessionBoardIdIn(sessionBoardIds);
		HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
		ArrayList<String> itemIds = new ArrayList<String>();
		ArrayList<String> teamContainerIds = new ArrayList<String>();

		if(PropertyValidator.isValid(itemLinks)) {
			for(ItemLink itemLink : itemLinks) {
				//collecting each linked item and team container id once
				if(PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
					if(duplicationCheckMap.get(itemLink.getSourceUserStoryId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceUserStoryId(), itemLink.getSourceUserStoryId());
						itemIds.add(itemLink.getSourceUserStoryId());
					}
				} else if(PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
					if(duplicationCheckMap.get(itemLink.getSourceFeatureId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceFeatureId(), itemLink.getSourceFeatureId());
						itemIds.add(itemLink.getSourceFeatureId());
					}
				} else if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
					if(duplicationCheckMap.get(itemLink.getSourceItemId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceItemId(), itemLink.getSourceItemId());
						itemIds.add(itemLink.getSourceItemId());
					}
				}

				if(PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
					if(duplicationCheckMap.get(itemLink.getTargetUserStoryId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetUserStoryId(), itemLink.getTargetUserStoryId());
						itemIds.add(itemLink.getTargetUserStoryId());
					}
				} else if(PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
					if(duplicationCheckMap.get(itemLink.getTargetFeatureId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetFeatureId(), itemLink.getTargetFeatureId());
						itemIds.add(itemLink.getTargetFeatureId());
					}
				} else if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
					if(duplicationCheckMap.get(itemLink.getTargetItemId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetItemId(), itemLink.getTargetItemId());
						itemIds.add(itemLink.getTargetItemId());
					}
				}

				if(PropertyValidator.isValid(itemLink.getSourceTeamContainerId())) {
					if(duplicationCheckMap.get(itemLink.getSourceTeamContainerId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceTeamContainerId(), itemLink.getSourceTeamContainerId());
						teamContainerIds.add(itemLink.getSourceTeamContainerId());
					}
				}

				if(PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
					if(duplicationCheckMap.get(itemLink.getTargetTeamContainerId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetTeamContainerId(), itemLink.getTargetTeamContainerId());
						teamContainerIds.add(itemLink.getTargetTeamContainerId());
					}
				}
			}
		}

		List<Item> items = itemRepository.findByIdIn(itemIds);
		List<TeamContainer> teamContainers = teamContainerRepository.findByIdIn(teamContainerIds);

		responseObject.put("items", items);
		responseObject.put("teamContainers", teamContainers);
		responseObject.put("itemLinks", itemLinks);

		return new ResponseEntity<Object>(responseObject, HttpStatus.OK);
	}

	@RequestMapping(value = "/getSolutionDependencies/{sessionBoardId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getSolutionDependencies(@PathVariable("sessionBoardId") String sessionBoardId)
	{
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		Session session = sessionBoard.getSession();
		List<ItemLink> itemLinks = itemLinkRepository.findBySourceSessionIdOrTargetSessionId(session.getId(), session.getId());

		ArrayList<String> solutionsIds = new ArrayList<String>();
		ArrayList<String> sessionIds = new ArrayList<String>();
		ArrayList<String> itemIds = new ArrayList<String>();
		ArrayList<String> containerIds = new ArrayList<String>();

		HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();

		if(PropertyValidator.isValid(itemLinks)) {
			for(ItemLink itemLink : itemLinks) {
				if(duplicationCheckMap.get(itemLink.getSolutionId()) == null) {
					duplicationCheckMap.put(itemLink.getSolutionId(), itemLink.getSolutionId());
					solutionsIds.add(itemLink.getSolutionId());
				}

				if(PropertyValidator.isValid(itemLink.getSourceSessionId())) {
					if(duplicationCheckMap.get(itemLink.getSourceSessionId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceSessionId(), itemLink.getSourceSessionId());
						sessionIds.add(itemLink.getSourceSessionId());
					}
				}

				if(PropertyValidator.isValid(itemLink.getTargetSessionId())) {
					if(duplicationCheckMap.get(itemLink.getTargetSessionId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetSessionId(), itemLink.getTargetSessionId());
						sessionIds.add(itemLink.getTargetSessionId());
					}
				}

				if(PropertyValidator.isValid(itemLink.getSourceContainerId())) {
					if(duplicationCheckMap.get(itemLink.getSourceContainerId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceContainerId(), itemLink.getSourceContainerId());
						containerIds.add(itemLink.getSourceContainerId());
					}
				}

				if(PropertyValidator.isValid(itemLink.getTargetContainerId())) {
					if(duplicationCheckMap.get(itemLink.getTargetContainerId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetContainerId(), itemLink.getTargetContainerId());
						containerIds.add(itemLink.getTargetContainerId());
					}
				}

				if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
					if(duplicationCheckMap.get(itemLink.getSourceItemId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceItemId(), itemLink.getSourceItemId());
						itemIds.add(itemLink.getSourceItemId());
					}
				}

				if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
					if(duplicationCheckMap.get(itemLink.getTargetItemId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetItemId(), itemLink.getTargetItemId());
						itemIds.add(itemLink.getTargetItemId());
					}
				}
			}
		}

		List<SolutionBoard> solutionBoards = solutionBoardRepository.findByIdIn(solutionsIds);
		List<Container> containers = containerRepository.findByIdIn(containerIds);
		List<Item> items = itemRepository.findByIdIn(itemIds);
		List<Session> sessions = sessionRepository.findByIdIn((List) sessionIds);
		HashMap<String, Object> responseObject = new HashMap<String, Object>();

		responseObject.put("links", itemLinks);
		responseObject.put("solutionBoards", solutionBoards);
		responseObject.put("sessions", sessions);
		responseObject.put("containers", containers);
		responseObject.put("items", items);

		return new ResponseEntity<Object>(responseObject, HttpStatus.OK);
	}

	private void transformItemLinksStatus(Item item, List<Status> statuses)
	{
		if(PropertyValidator.isValid(statuses) && statuses.size() == 2)
		{
			List<ItemLink> itemLinks = item.getItemLinks();
			transformItemLinksStatus(itemLinks, statuses);
		}
	}

	private void transformItemLinksStatus(List<ItemLink> itemLinks, List<Status> statuses)
	{
		if(PropertyValidator.isValid(statuses) && statuses.size() == 2 && PropertyValidator.isValid(itemLinks))
		{
			for(ItemLink link : itemLinks)
			{
				if(!PropertyValidator.isValid(link.getWfStatus()))
				{
					if(link.getStatus().equals("Open"))
						link.setWfStatus(statuses.get(0));
					else
						link.setWfStatus(statuses.get(1));
				}
			}
		}
	}

	@RequestMapping(value = "/board/saveteamorder", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveTeamOrder(@RequestBody HashMap<String, Object> payload)
	{
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		String sessionBoardId = (String)payload.get("sessionBoardId");
		String teamSeqStr = (String)payload.get("teamSequence");

		if(!PropertyValidator.isValid(teamSeqStr))
		{
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}

		ArrayList<String> finalSequence = new ArrayList<String>();
		String[] newTeamSequences = teamSeqStr.split(",");
		HashMap<String, String> newTeamSequencesMap = new HashMap<String, String>();
		for(String sequence : newTeamSequences)
		{
			newTeamSequencesMap.put(sequence, sequence);
			finalSequence.add(sequence);
		}

		if(PropertyValidator.isValid(sessionBoardId))
		{
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

			if(PropertyValidator.isValid(sessionBoard))
			{
				//Verify that new team sequences only contains existing teams
				HashMap<String, String> saveTeamSequencesMap = new HashMap<String, String>();
				for(String sequence : sessionBoard.getTeamSequence())
				{
					saveTeamSequencesMap.put(sequence, sequence);
					if(newTeamSequencesMap.get(sequence) == null)
					{
						finalSequence.add(sequence);
					}
				}

				for(int i = 0; i < finalSequence.size(); i++)
				{
					String sequence = finalSequence.get(i);
					if(saveTeamSequencesMap.get(sequence) == null)
					{
						finalSequence.remove(i);
						i--;
					}
				}

				sessionBoard.setTeamSequence(finalSequence.toArray(new String[0]));
				sessionBoard = sessionBoardRepository.save(sessionBoard);
				responseJson.put("success", true);
				responseJson.put("sessionBoard", sessionBoard);

				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
		}

		responseJson.put("success", false);
		return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	}

	private Item transform(Item vo)
	{
		Item bo = new Item(vo);
		return bo;
	}

	@RequestMapping(value = "/board/{boardId}/errors", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getSessionErrors(@PathVariable("boardId") String boardId, @RequestBody HashMap<String, Object> payload)
	{
		List<AlmError> list = almErrorRepository.findBySessionBoardId(boardId);

		return new ResponseEntity<Object>(list, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetchtfsmeta/{almId}")
	@ResponseBody
	public ResponseEntity<Object> fetchTFSMeta(@PathVariable("almId") String almId)
	{
		AlmAccount almAccount = almAccountRepository.findOne(almId);
		tfSservice.fetchTFSMeta(almAccount);

		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetchtfsprojects/{almId}")
	@ResponseBody
	public ResponseEntity<Object> fetchTFSProjects1(@PathVariable("almId") String almId)
	{
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		AlmAccount almAccount = almAccountRepository.findOne(almId);

		try {
			String tfsProjects = tfSservice.fetchTFSProjects(almAccount);
			responseJson.put("tfsProjects", tfsProjects);
			responseJson.put("success", true);

		} catch (BradevanJiraException e) {
			responseJson.put("success", false);
			responseJson.put("almError", e);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignoreKanbanMappedItems/{sessionId}")
	@ResponseBody
	public ResponseEntity<Object> ignoreKanbanMappedItems(@PathVariable("sessionId") String sessionId)
	{
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {
			Session session = sessionRepository.findOne(sessionId);
			session.setItemsAddedFromKanban(new ArrayList<>());
			session = sessionRepository.save(session);
			responseJson.put("session", session);
			responseJson.put("success", true);

		} catch (BradevanJiraException e) {
			responseJson.put("success", false);
			responseJson.put("almError", e);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
