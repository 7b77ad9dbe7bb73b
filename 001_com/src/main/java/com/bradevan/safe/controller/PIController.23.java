package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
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

@RequestMapping("/pi")
@RestController
public class PIController {
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private TeamSprintDependencyLimitRepository teamSprintDependencyLimitRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

	@Autowired
	private PiJourneyBoardService piJourneyBoardService;

	protected Item item = null;

	@RequestMapping("/team/add")
	public ResponseEntity<Object> addTeam(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap();
		responseJson.put("success", false);

		String teamStr = (String) payload.get("team");
		String metaMap = (String) payload.get("metaMap");
		String sessionBoardId = (String) payload.get("sessionBoardId");

		try {
			ObjectMapper mapper = new ObjectMapper();
			Team team = mapper.readValue(teamStr, Team.class);
			Team savedTeam = null;

			if (PropertyValidator.isValid(team.getId())) {
				savedTeam = teamRepository.findOne(team.getId());
				savedTeam.setWorkSpaces(team.getWorkSpaces());
				savedTeam = teamRepository.save(savedTeam);
				responseJson.put("newTeam", false);
			} else {
				savedTeam = teamRepository.save(team);
				responseJson.put("newTeam", true);
			}

			if (PropertyValidator.isValid(sessionBoardId)) {
				SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
				List<Team> teams = sessionBoard.getTeams();
				if (!PropertyValidator.isValid(teams)) {
					teams = new ArrayList<>();
				}

				for (Team t : sessionBoard.getTeams()) {
					if (t.getId().equals(savedTeam.getId())) {
						responseJson.put("success", false);
						responseJson.put("reason", "AlreadyExist");
						return new ResponseEntity<>(responseJson, HttpStatus.OK);
					}
				}

				teams.add(savedTeam);
				sessionBoard.setTeams(teams);

				if (PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
					sessionBoard.setTeamSequence((String[]) ArrayUtils.add(sessionBoard.getTeamSequence(),
							sessionBoard.getTeamSequence().length, savedTeam.getId()));
				} else {
					String[] teamSequence = new String[1];
					teamSequence[0] = savedTeam.getId();
					sessionBoard.setTeamSequence(teamSequence);
				}

				almSyncService.updateTeamSprintDependencyOnAddTeam(sessionBoard, savedTeam);
				sessionBoardRepository.save(sessionBoard);

				responseJson.put("teamSequence", sessionBoard.getTeamSequence());
			}

			if (PropertyValidator.isValid(savedTeam)) {
				responseJson.put("success", true);
				responseJson.put("data", savedTeam);

				JSONObject pushJson = new JSONObject();
				try {
					pushJson.put("isTFS", true);
					pushJson.put("metaMap", metaMap);

					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			AuditLog auditLogObject = new AuditLog((String) payload.get("sessionBoardId"), "TEAM_ADD", null);
			auditLogObject.setEventText("Team " + savedTeam.getTitle() + " added");
			auditLogRepository.save(auditLogObject);
		} catch (Exception e) {

		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/team/save")
	public ResponseEntity<Object> saveTeam(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap();
		responseJson.put("success", false);

		String teamStr = (String) payload.get("team");
		String metaMap = (String) payload.get("metaMap");
		try {
			ObjectMapper mapper = new ObjectMapper();
			Team team = mapper.readValue(teamStr, Team.class);
			Team savedTeam = null;

			if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())) {
				savedTeam = teamRepository.findOne(team.getId());
				boolean titleUpdated = false;
				if (PropertyValidator.isValid(team.getTitle()) && !team.getTitle().equals(savedTeam.getTitle())) {
					savedTeam.setTitle(team.getTitle());
					titleUpdated = true;
				}

				if (PropertyValidator.isValid(team.getLabel())) {
					savedTeam.setLabel(team.getLabel());
				}

				if (PropertyValidator.isValid(team.getColor())) {
					savedTeam.setColor(team.getColor());
				}

				savedTeam.setWorkSpaces(team.getWorkSpaces());

				if (PropertyValidator.isValid(team.getSequence())) {
					savedTeam.setSequence(team.getSequence());
				}

				savedTeam = teamRepository.save(savedTeam);
				boolean titleUpdatedFlag = titleUpdated;
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (titleUpdatedFlag) {
							List<Risk> riskLinkToBeUpdated = riskRepository.findByBoardTeamsTeamId(team.getId());
							if (PropertyValidator.isValid(riskLinkToBeUpdated)) {
								for (Risk risk : riskLinkToBeUpdated) {
									List<BoardTeam> boardTeams = risk.getBoardTeams();
									if (boardTeams != null) {
										for (BoardTeam bT : boardTeams) {
											if (bT.getTeamId().equalsIgnoreCase(team.getId())) {
												bT.setTeamTitle(team.getTitle());
											}
										}
									}
								}
								riskRepository.save(riskLinkToBeUpdated);
							}
						}
					}
				}).start();
			}

			if (PropertyValidator.isValid(savedTeam)) {
				JSONObject pushJson = new JSONObject();
				try {
					pushJson.put("isTFS", true);
					pushJson.put("metaMap", metaMap);

					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				responseJson.put("success", true);
				responseJson.put("data", savedTeam);
			}

		} catch (Exception e) {

		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/team/delete")
	public ResponseEntity<Object> deleteTeam(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap();
		responseJson.put("success", false);
		try {
			String metaMap = (String) payload.get("metaMap");
			String teamId = (String) payload.get("teamId");
			String sessionBoardId = (String) payload.get("sessionBoardId");

			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			int index = sessionBoard.getTeams().indexOf(new Team(teamId));
			Team team = null;
			if (index > -1) {
				team = sessionBoard.getTeams().remove(index);
			}

			if (PropertyValidator.isValid(sessionBoardId)) {
				TFSAlmConfigurations configurations = null;
				if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
					configurations = sessionBoard.getSession().getTfsAlmConfigurations();
					List<TFSTeamMapping> teamMappings = configurations.getTeamMappings();
					if (PropertyValidator.isValid(teamMappings)) {
						int teamMappingsLength = teamMappings.size();
						for (int i = 0; i < teamMappingsLength; ++i) {
							if (teamMappings.get(i).getKendisTeamId().equals(teamId)) {
								teamMappings.remove(i);
								break;
							}
						}
						if (teamMappings.size() == 0) {
							configurations.setTeamMappings(null);
						} else {
							configurations.setTeamMappings(teamMappings);
						}
					}
				}

				teamSprintDependencyLimitRepository.deleteBySessionIdAndTeamId(sessionBoard.getSession().getId(),
						teamId);
				List<TeamContainer> teamContainersToBeDeleted = teamContainerRepository
						.findByTeamAndContainerIn(new Team(teamId), sessionBoard.getContainers());

				if (PropertyValidator.isValid(teamContainersToBeDeleted)) {
					// Remove the deleted team containers from the items that reference them
					List<Item> items = itemRepository.findByTeamContainersIn(teamContainersToBeDeleted);
					if (PropertyValidator.isValid(items)) {
						for (Item item : items) {
							List<TeamContainer> deletedTCs = new ArrayList<>();
							for (TeamContainer tc : item.getTeamContainers()) {
								TeamContainer deletedTC = teamContainersToBeDeleted.stream()
										.filter(lt -> lt.getId().equals(tc.getId())).findAny().orElse(null);
								if (PropertyValidator.isValid(deletedTC)) {
									deletedTCs.add(deletedTC);
								}

							}
							item.getTeamContainers().removeAll(deletedTCs);
						}
						itemRepository.save(items);
					}

					teamContainerRepository.delete(teamContainersToBeDeleted);

					// Need to delete links related to the deleted team
					List<String> teamContainerIds = new ArrayList<>();
					teamContainersToBeDeleted.forEach(teamContainer -> teamContainerIds.add(teamContainer.getId()));
					List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(
							teamContainerIds, teamContainerIds);
					if (PropertyValidator.isValid(itemLinks)) {
						items = itemRepository.findByItemLinksIn(itemLinks);
						if (PropertyValidator.isValid(items)) {
							for (int i = 0; i < items.size(); ++i) {
								List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
								List<ItemLink> deletedItemLinks = savedItemLinks;
								for (int j = 0; j < savedItemLinks.size(); ++j) {
									int tcIndex = j;
									ItemLink it = itemLinks.stream()
											.filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId()))
											.findAny().orElse(null);
									if (PropertyValidator.isValid(it)) {
										deletedItemLinks.remove(j);
										j--;
									}
								}
								items.get(i).setItemLinks(deletedItemLinks);
							}
							itemRepository.save(items);
						}
						KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
					}
				}

				// delete item sync mappers for team and session
				itemSyncMapperRepository.deleteBySessionBoardAndTeam(sessionBoard, new Team(teamId));

				sessionBoard.getTeams().remove(new Team(teamId));

				if (PropertyValidator.isValid(sessionBoard.getTeamSequence()) && ArrayUtils
						.indexOf(sessionBoard.getTeamSequence(), teamId) > -1) {
					sessionBoard.setTeamSequence((String[]) ArrayUtils.remove(sessionBoard.getTeamSequence(),
							ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId)));
				}

				if (configurations != null) {
					tfsAlmConfigurationsRepository.save(configurations);
				}
				// delete team risk link
				List<Risk> riskLinkToBeDeleted = riskRepository.findAll();
				for (Risk risk : riskLinkToBeDeleted) {
					boolean found = false;
					List<BoardTeam> boardTeams = risk.getBoardTeams();
					if (boardTeams != null) {
						Iterator<BoardTeam> itr = boardTeams.iterator();
						while (itr.hasNext()) {
							BoardTeam bT = itr.next();
							if (bT.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId())
									&& bT.getTeamId().equalsIgnoreCase(teamId)) {
								itr.remove();
								found = true;
							}
						}
						if (found) {
							riskRepository.save(risk);
						}
					}
				}

				sessionBoardRepository.save(sessionBoard);

				responseJson.put("teamSequence", sessionBoard.getTeamSequence());
			}

			// Update team breakout data
			piJourneyBoardService.updateTeamBreakoutOnTeamRemove(sessionBoard.getSession().getId(), teamId);

			AuditLog auditLogObject = new AuditLog((String) payload.get("sessionBoardId"), "TEAM_REMOVED", null);
			auditLogObject.setEventText("Team " + team.getTitle() + " removed");
			auditLogRepository.save(auditLogObject);

			responseJson.put("teamId", teamId);
			responseJson.put("success", true);

			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap);

				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		} catch (Exception e) {
			responseJson.put("error", e);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/ipsprint/{boardId}/{sprintId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> markIPSprint(@PathVariable("boardId") String boardId,
			@PathVariable("sprintId") String sprintId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		if (PropertyValidator.isValid(boardId)) {
			SessionBoard board = customRepository.getSessionBoardbyId(boardId);
			board.getContainers().forEach(container -> container.setIsIPSprint(false));
			containerRepository.save(board.getContainers());

			if (PropertyValidator.isValid(sprintId) && !sprintId.equals("undefined")) {
				Container container = board.getContainers().stream().filter(sprint -> sprint.getId().equals(sprintId))
						.findAny().orElse(null);
				if (PropertyValidator.isValid(container)) {
					container.setIsIPSprint(true);
					containerRepository.save(container);
				}
			}
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	private void updatePiBoardOnSprintDateChange(Session session, SessionBoard sessionBoard) {
		if (PropertyValidator.isValid(session.isAutoFillStartEndDate()) && session.isAutoFillStartEndDate()) {
			Date smallestDate = null, largestDate = null;
			for (int i = 0; i < sessionBoard.getContainers().size(); ++i) {
				Container sprint = sessionBoard.getContainers().get(i);
				if (PropertyValidator.isValid(sprint.getStartDate())) {
					if (smallestDate == null) {
						smallestDate = sprint.getStartDate();
					} else if (sprint.getStartDate().getTime() < smallestDate.getTime()) {
						smallestDate = sprint.getStartDate();
					}
				}
				if (PropertyValidator.isValid(sprint.getEndDate())) {
					if (largestDate == null) {
						largestDate = sprint.getEndDate();
					} else if (sprint.getEndDate().getTime() > largestDate.getTime()) {
						largestDate = sprint.getEndDate();
					}
				}
			}

			if (PropertyValidator.isValid(smallestDate)) {
				session.setStartDate(smallestDate);
			}
			if (PropertyValidator.isValid(largestDate)) {
				session.setEndDate(largestDate);
			}
		}
	}

	@RequestMapping("/piboardupdatedate")
	public ResponseEntity<Object> updatePiBoardDate(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			String sessionBoardId = (String) payload.get("sessionBoardId");
			Boolean autoFillStartEndDate = (Boolean) payload.get("autoFillStartEndDate");
			Boolean manualUpdate = (Boolean) payload.get("manualUpdate");
			boolean setAutoFil = false;
			if (autoFillStartEndDate != null) {
				setAutoFil = true;
			}

			if (manualUpdate == null) {
				manualUpdate = false;
			}

			SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
			Session session = sessionBoard.getSession();
			if (setAutoFil) {
				session.setAutoFillStartEndDate(autoFillStartEndDate);
			}

			if (autoFillStartEndDate == null) {
				autoFillStartEndDate = Boolean.FALSE;
			}

			updatePiBoardOnSprintDateChange(session, sessionBoard);

			if (manualUpdate) {
				if (payload.containsKey("startDate")) {
					String startDateStr = (String) payload.get("startDate");
					java.text.DateFormat dateFormat = new java.text.SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					java.util.Date startDate = dateFormat.parse(startDateStr);
					session.setStartDate(startDate);
				}

				if (payload.containsKey("endDate")) {
					String endDateStr = (String) payload.get("endDate");
					java.text.DateFormat dateFormat = new java.text.SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					java.util.Date endDate = dateFormat.parse(endDateStr);
					session.setEndDate(endDate);
				}
			}
			sessionRepository.save(session);
			responseJson.put("success", true);
			responseJson.put("session", session);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/container/savesequence")
	public ResponseEntity<Object> saveContainerSequence(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);

		String containerId = (String) payload.get("containerId");
		String sequenceStr = (String) payload.get("sequence");

		try {
			double sequence = Double.parseDouble(sequenceStr);
			Container container = containerRepository.findById(containerId);

			if (PropertyValidator.isValid(container)) {
				container.setSequence(sequence);
				responseJson.put("success", true);
				container = containerRepository.save(container);
				responseJson.put("container", container);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
}
