package com.bradevan.safe.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.ExternalEntitiesService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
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
@RequestMapping("/plan")
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;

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
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private ExternalEntitiesService externalEntitiesService;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private CustomFieldService customFieldService;

	@RequestMapping("/board/{id}/revertstate")
	public @ResponseBody ResponseEntity<Object> revertState(@PathVariable("id") String id) {

		HashMap<String, Object> responseJson = new HashMap<>();

		try {

			SessionBoard board = sessionBoardRepository.findOne(id);
			final List<SessionBoard> boardStates = sessionBoardRepository.findBySessionIdOrderByCreatedOnDesc(board.getSession().getId());

			Session session = sessionRepository.findOne(board.getSession().getId());

			LOGGER.debug("Started to revert Board state");
			LOGGER.debug("Existing board states : " + boardStates.size());


			if (PropertyValidator.isValid(boardStates) && boardStates.size() > 1) {

				SessionBoard latestState = boardStates.get(0); // latest state to be deleted

				if(PropertyValidator.isValid(latestState.getState())){

					LOGGER.debug("Latest Board State : " + latestState.getState().getTitle());

				}

				SessionBoard stateToBeActive = boardStates.get(1); // the state before the latest one

				if(PropertyValidator.isValid(latestState) && PropertyValidator.isValid(stateToBeActive)) {

					if(PropertyValidator.isValid(stateToBeActive.getState())){

						LOGGER.debug("Board State To Be Settled : " + stateToBeActive.getState().getTitle());

					}

					stateToBeActive.setStatus(SessionBoard.OPEN);
					stateToBeActive.setParentBoard(null);

					session.setActiveSessionBoard(stateToBeActive.getId());

					latestState.setSession(null);

					if(boardStates.size() > 2){

						boardStates.get(2).setParentBoard(stateToBeActive.getId());

					}
					if(boardStates.size() > 3){

						boardStates.get(3).setParentBoard(stateToBeActive.getId());

					}

					AuditLog auditLogObject = null;

					if(PropertyValidator.isValid(latestState.getState()) && PropertyValidator.isValid(stateToBeActive.getState())){

						JSONArray logArray = new JSONArray();

						JSONObject log = new JSONObject();
						log.put("changed", "Board State Reverted -");
						log.put("from", latestState.getState().getTitle());
						log.put("to", stateToBeActive.getState().getTitle());

						logArray.put(log);

						auditLogObject = new AuditLog(null, session.getId(), "STATE_REVERTED", logArray.toString());

						LOGGER.debug("Board State Reversion Audit Entry Created");

					}


					sessionBoardRepository.save(boardStates);

					LOGGER.debug("Board States Saved");

					if(PropertyValidator.isValid(auditLogObject)){

						auditLogRepository.save(auditLogObject);

						LOGGER.debug("Board State Audit Entry Saved");

					}

					itemRepository.deleteBySessionBoardsIdIn(latestState.getId());

					sessionBoardRepository.delete(latestState);

					LOGGER.debug("Old State Items deleted");

					List<TeamContainer> latestStateTCs = teamContainerRepository.findByContainerIn(latestState.getContainers());

					if(PropertyValidator.isValid(latestStateTCs)) {

						List<String> tcs = new ArrayList<>();

						for (TeamContainer teamContainer : latestStateTCs) {

							tcs.add(teamContainer.getId());

						}

						itemLinkRepository.deleteBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcs, tcs);

						LOGGER.debug("Old State Item Links deleted");

						teamContainerRepository.deleteByIdIn(tcs);

						LOGGER.debug("Old State Team Containers deleted");

					}


					responseJson.put("activeState", stateToBeActive.getId());
				}

			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));

			return new ResponseEntity<Object>(null, HttpStatus.NOT_FOUND);

		}

	}

	private void sendLazyMetaToClient(final SessionBoard sessionBoard, final Boolean useALM, final String requestId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LOGGER.debug("1. fetch board meta");
					Gson gson = new Gson();
					List<String> projectKeys = null;
					String almId = null;

					HashMap<String, Object> responseJson = new HashMap<>();

					fillBoardStatuses(sessionBoard);

					if (Boolean.TRUE.equals(useALM)) {
						if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
							LOGGER.debug("2. fetch tfs meta");

							HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository,
	                                                workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);


							responseJson.putAll(meta);

							@SuppressWarnings("unchecked")
							List<TFSProject> tfsProjects = (List<TFSProject>) meta.get("tfsProject");

							if (PropertyValidator.isValid(tfsProjects)) {

								for (TFSProject project : tfsProjects) {

									responseJson.put("tfsProjectItemTypes_" + project.getId(), gson.toJson(project.getItemTypes()));
									responseJson.put("tfsProjectStatuses_" + project.getId(),
											gson.toJson(project.getWorkFlow().getStatuses()));

									project.setWorkFlow(null);
									project.setItemTypes(null);
								}
							}

							responseJson.put("tfsLinksTypes", tfsUtils.getRelationShipTypes(
									sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount()));

							LOGGER.debug("3. fetched board meta");
						} else if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
							LOGGER.debug("4. fetch jira meta");

							almId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();

							projectKeys = new ArrayList<>();

							responseJson.put("jiraLinksTypes",
									almSyncService.retrieveJiraIssueLinkTypesList(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));

							List<BacklogMapping> tMapping = sessionBoard.getSession().getAlmConfigurations().get(0)
									.getTeamMappings();
							List<BacklogMapping> bMapping = sessionBoard.getSession().getAlmConfigurations().get(0)
									.getFeatureMappings();

							// collect jira projects in metadata
							if (PropertyValidator.isValid(tMapping))
								for (BacklogMapping tm : tMapping) {
									if (PropertyValidator.isValid(tm.getProjectKeys()))
										projectKeys.addAll(tm.getProjectKeys());
								}
							if (PropertyValidator.isValid(bMapping))
								for (BacklogMapping bm : bMapping) {
									projectKeys.add(bm.getProjectKey());
								}

							AlmAccount almAccount = AlmUtils.getALMAcount(almId, almAccountRepository);

							if (Boolean.TRUE.equals(sessionBoard.getSession().getJiraSynapseRTEnabled())) {
								JiraIssueLinkType synapseRTChildsLinkType = new JiraIssueLinkType("synapseRT", "", "SynapseRT (Parent-Child)", "synapseRT", "synapseRT", "synapseRT");
								synapseRTChildsLinkType.setId("synapseRT");
								List<JiraIssueLinkType> synapseRTChildsLinkTypes = new ArrayList<>();
								synapseRTChildsLinkTypes.add(synapseRTChildsLinkType);
								responseJson.put("itemLinkTypes", synapseRTChildsLinkTypes);
							} else {
								responseJson.put("itemLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
							}
							LOGGER.debug("5. fetched jira links");

							responseJson.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));

							LOGGER.debug("6. fetched jira fields");
						}
					}

					List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();
					responseJson.put("allIssueTypes", allIssueTypes);
					fetchJiraIssueTypes(almId, projectKeys, responseJson);

					LOGGER.debug("7. fetched jira projects");

					responseJson.put("sessionBoardId", sessionBoard.getId());
					responseJson.put("itemWorkFlow", sessionBoard.getSession().getItemWorkFlow());
					responseJson.put("itemStatuses", sessionBoard.getSession().getItemWorkFlow().getStatuses());
					responseJson.put("subItemWorkFlow", sessionBoard.getSession().getSubItemWorkFlow());
					responseJson.put("subItemStatuses", sessionBoard.getSession().getSubItemWorkFlow().getStatuses());

					if (sessionBoard.getSession().getNewSystemLinkTypes()) {

						List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);

						if (!PropertyValidator.isValid(kendisLinkTypes)) {
							kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
						}

						responseJson.put("kendisLinkTypes", kendisLinkTypes);
					}

					PushResponse pushResponse = new PushResponse();

					pushResponse.setRequestId(requestId);
					pushResponse.setResponseCompleted(Boolean.TRUE);

					String fileReferenceKey = UUID.randomUUID().toString();
					pushResponse.setFileReferenceKey(fileReferenceKey);

					LOGGER.debug("8. file storage for meta polling");

					ObjectMapper mapper = new ObjectMapper();

					mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

					MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseJson), mongoConfig);

					pushResponse.setContentType("JSON");
					LOGGER.debug("9 file storage for meta polling");

					pushResponseRepository.save(pushResponse);
					LOGGER.debug("10. polling saved");
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
	}

	@RequestMapping(value = "/milestone-meta/{id}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getMilestoneMeta(@PathVariable("id") String boardId) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {

			SessionBoard sessionBoard = sessionBoardRepository.findById(boardId);

			ItemTypeScheme milestoneScheme = tfSservice.getItemTypeScheme(EnumKendis.MILESTONE.getCode());
			ItemTypeScheme phaseScheme = tfSservice.getItemTypeScheme(EnumKendis.PHASES.getCode());

			if (!PropertyValidator.isValid(sessionBoard.getSession().getMilestoneSchemeId()) && !PropertyValidator.isValid(sessionBoard.getSession().getPhaseSchemeId())) {

				Session session = sessionRepository.findById(sessionBoard.getSession().getId());

				if (!PropertyValidator.isValid(session.getMilestoneSchemeId())) {

					session.setMilestoneSchemeId(milestoneScheme.getId());

				}
				// keep the in-memory session in step with the stored one
				sessionBoard.getSession().setMilestoneSchemeId(milestoneScheme.getId());

				if (!PropertyValidator.isValid(session.getPhaseSchemeId())) {

					session.setPhaseSchemeId(phaseScheme.getId());
				}

				sessionBoard.getSession().setPhaseSchemeId(phaseScheme.getId());

				sessionRepository.save(session);

			}

			responseJson.put("success", true);
			responseJson.put("milestoneScheme", externalEntitiesService.getItemTypeScheme(milestoneScheme));
			responseJson.put("phaseScheme", externalEntitiesService.getItemTypeScheme(phaseScheme));

		} catch (Exception ex) {

			LOGGER.error(StringUtils.getTraceString(ex));
			responseJson.put("success", true);

		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = { "/board-meta/{id}", "/{id}/board-meta" }, method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getBoardMeta(@PathVariable("id") String id,

			HttpServletRequest request, @RequestBody Map<String, Object> requestBody) {

		List<SessionBoard> linkedBoards;

		try {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();

			SessionBoard sessionBoard = sessionBoardRepository.findById(id);

			if (PropertyValidator.isValid(sessionBoard.getParentBoard())) {

				linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(
						sessionBoard.getParentBoard(), sessionBoard.getParentBoard());

			} else {

				linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(),
						sessionBoard.getId());

			}

			if (requestBody.containsKey("sprintReport")) {

				if (sessionBoard.getState().getTitle().equalsIgnoreCase("Close")) {

					final String trackingBoardId = linkedBoards.stream()
							.filter(board -> board.getState().getTitle().equals("Tracking")).map(SessionBoard::getId)
							.findFirst().orElse(null);

					if (PropertyValidator.isValid(trackingBoardId))
						sessionBoard = sessionBoardRepository.findById(trackingBoardId);

				}

				sessionBoard.setState(null);
				sessionBoard.setSession(
						new Session(sessionBoard.getSession().getId(), sessionBoard.getSession().getTitle(),
								sessionBoard.getSession().getActiveSessionBoard(),
								sessionBoard.getSession().getChildItem(), sessionBoard.getSession().getChildItems(),
								sessionBoard.getSession().getParentItem(), sessionBoard.getSession().getParentItems(),
								sessionBoard.getSession().getPrefix(), sessionBoard.getSession().getSprintLabel(),
								sessionBoard.getSession().getSprintsLabel(), sessionBoard.getSession().getTeamLabel(),
								sessionBoard.getSession().getTeamsLabel()));

				sessionBoard.getTeams().stream().peek(t -> t.setWorkSpaces(null)).collect(Collectors.toList());

				responseJson.put("sessionBoard", sessionBoard);

			} else {

				sessionBoard.setLinkedBoards(linkedBoards);

				Boolean useALM = Boolean.TRUE;

				if (requestBody.containsKey("alm")) {

					useALM = (Boolean) requestBody.get("alm");

				}

				responseJson.put("sessionBoard", sessionBoard);

				responseJson.put("boardFilters",
						tfSservice.fetchBoardFilters(sessionBoard.getSession().getId(),
								UserContextUtil.getUserContext().getLoggedInUser().getId()));

				responseJson.put("kendisFields",
						customFieldService.getKendisCustomFieldsFromDefaultLayout(EnumKendis.KENDIS_ONLY_CARD.getCode()));

				ItemTypeScheme milestoneScheme = tfSservice.getItemTypeScheme(EnumKendis.MILESTONE.getCode());
				ItemTypeScheme phaseScheme = tfSservice.getItemTypeScheme(EnumKendis.PHASES.getCode());

				boolean idFound = false;

				String mlId = null;
				String phId = null;

				if (PropertyValidator.isValid(milestoneScheme)) {

					mlId = milestoneScheme.getId();

					idFound = true;
				}

				if (PropertyValidator.isValid(phaseScheme)) {

					phId = phaseScheme.getId();

					idFound = true;
				}

				if (idFound && (!PropertyValidator.isValid(sessionBoard.getSession().getMilestoneSchemeId())
						&& !PropertyValidator.isValid(sessionBoard.getSession().getPhaseSchemeId()))) {

					Session session = sessionRepository.findById(sessionBoard.getSession().getId());

					if (mlId != null) {

						if (!PropertyValidator.isValid(session.getMilestoneSchemeId()))
							session.setMilestoneSchemeId(mlId);

						// keep the in-memory session in step with the stored one
						sessionBoard.getSession().setMilestoneSchemeId(mlId);
					}

					if (phId != null) {

						if (!PropertyValidator.isValid(session.getPhaseSchemeId()))
							session.setPhaseSchemeId(phId);

						sessionBoard.getSession().setPhaseSchemeId(phId);

					}

					sessionRepository.save(session);

				}

				if (mlId != null)
					responseJson.put("milestoneScheme", externalEntitiesService.getItemTypeScheme(milestoneScheme));

				if (phId != null)
					responseJson.put("phaseScheme", externalEntitiesService.getItemTypeScheme(phaseScheme));

				sendLazyMetaToClient(sessionBoard, useALM, (String) requestBody.get("requestId"));

			}

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		} catch (Exception ex) {

			LOGGER.error(StringUtils.getTraceString(ex));

			return new ResponseEntity<Object>(null, HttpStatus.NOT_FOUND);

		}

	}

}
