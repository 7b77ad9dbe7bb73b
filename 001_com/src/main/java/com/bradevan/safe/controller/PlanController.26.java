package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/plan")
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	ALMSyncService aLMSyncService;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;

	@Autowired
	private PiUserCapacityRepository piUserCapacityRepository;

	@RequestMapping("/container/delete")
	public ResponseEntity<Object> deleteContainer(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		try {
			if (PropertyValidator.isValid(payload)) {
				JSONObject jObj = new JSONObject(payload);
				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(jObj.getString("container"), Container.class);
				if (PropertyValidator.isValid(container.getId())) {
					String sessionBoardId = jObj.getString("sessionBoardId");
					if (PropertyValidator.isValid(sessionBoardId)) {
						SessionBoard sessionBoard = (SessionBoard) this.sessionBoardRepository.findOne(sessionBoardId);
						List<Container> containers = sessionBoard.getContainers();

						if (PropertyValidator.isValid(containers)) {
							int index = containers.indexOf(container);
							if (index > -1) {
								container = containers.remove(index);
							}
							sessionBoard.setContainers(containers);
							this.sessionBoardRepository.save(sessionBoard);

							// remove containers from risks
							List<Risk> riskLinkToBeDeleted = this.riskRepository.findAll();
							for (Risk risk : riskLinkToBeDeleted) {
								boolean found = false;
								List<BoardSprints> boardSprint = risk.getBoardSprints();
								if (boardSprint != null) {
									Iterator<BoardSprints> itr = boardSprint.iterator();
									while (itr.hasNext()) {
										BoardSprints bT = itr.next();
										if (bT.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId())
												&& bT.getSprintId().equalsIgnoreCase(container.getId())) {
											itr.remove();
											found = true;
										}
									}
									if (found) {
										this.riskRepository.save(risk);
									}
								}
							}
							List<TeamContainer> teamContainers = this.teamContainerRepository
									.findByContainer_Id(container.getId());
							if (PropertyValidator.isValid(teamContainers)) {

								// Removed deleted teamContainers from item
								List<Item> items = this.itemRepository.findByTeamContainersIn(teamContainers);
								if (PropertyValidator.isValid(items)) {
									for (int i = 0; i < items.size(); i++) {

										List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();
										List<TeamContainer> newItemTeamContainers = itemTeamContainers;

										for (int j = 0; j < itemTeamContainers.size(); j++) {

											final int tcIndex = j;
											final TeamContainer tc = teamContainers.stream().filter(
													lt -> lt.getId().equals((itemTeamContainers.get(tcIndex)).getId()))
													.findAny().orElse(null);

											if (PropertyValidator.isValid(tc)) {
												newItemTeamContainers.remove(j);
												j--;
											}
										}

										items.get(i).setTeamContainers(newItemTeamContainers);
									}
									this.itemRepository.save(items);
								}

								List<String> teamContainerIds = new ArrayList<>();
								teamContainers.forEach(teamContainer -> {
									teamContainerIds.add(teamContainer.getId());
								});

								// Removed deleted itemlinks from item
								List<ItemLink> itemLinks = this.itemLinkRepository
										.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds,
												teamContainerIds);
								if (PropertyValidator.isValid(itemLinks)) {
									items = this.itemRepository.findByItemLinksIn(itemLinks);
									if (PropertyValidator.isValid(items)) {
										for (int i = 0; i < items.size(); i++) {

											List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
											List<ItemLink> deletedItemLinks = savedItemLinks;

											for (int j = 0; j < savedItemLinks.size(); j++) {

												final int tcIndex = j;
												final ItemLink it = itemLinks.stream().filter(
														lt -> lt.getId().equals((savedItemLinks.get(tcIndex)).getId()))
														.findAny().orElse(null);

												if (PropertyValidator.isValid(it)) {
													deletedItemLinks.remove(j);
													j--;
												}
											}

											items.get(i).setItemLinks(deletedItemLinks);
										}
										this.itemRepository.save(items);
									}
									KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
								}

								this.teamContainerRepository.delete(teamContainers);
							}

							List<PiTeamCapacity> piTeamCapacityList = piTeamCapacityRepository
									.findBySessionId(sessionBoard.getSession().getId());
							for (PiTeamCapacity piTeamCapacity : piTeamCapacityList) {
								for (PiUserCapacity userCapacity : piTeamCapacity.getUsersCapacity()) {
									PiContainerCapacity containerCapacityToBeRemoved = null;
									for (PiContainerCapacity containerCapacity : userCapacity.getContainersCapacity()) {
										if (containerCapacity.getContainerId().equals(container.getId())) {
											containerCapacityToBeRemoved = containerCapacity;
											break;
										}
									}
									if (containerCapacityToBeRemoved != null) {
										userCapacity.getContainersCapacity().remove(containerCapacityToBeRemoved);
										piUserCapacityRepository.save(userCapacity);
									}
								}
							}

							this.containerRepository.delete(container.getId());
							this.itemSyncMapperRepository.deleteBySessionBoardAndContainer(sessionBoard, container);
							this.TeamSprintDependencyLimitRepository
									.deleteBySessionIdAndSprintId(sessionBoard.getSession().getId(), container.getId());

							responseJson.put("success", true);
							responseJson.put("data", container);

							AuditLog auditLogObject = new AuditLog(sessionBoardId, "CONTAINER_DEL", null);
							auditLogObject.setEventText("Sprint " + (container.getTitle() == null ? "" : container.getTitle()) + " removed");
							this.auditLogRepository.save(auditLogObject);

						}
					}
				}
			}
		} catch (Exception e) {
			// Exception while processing
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	public ResponseEntity<Object> deleteContainerOLD(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		try {
			if (PropertyValidator.isValid(payload)) {

				JSONObject jObj = new JSONObject(payload);

				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(jObj.getString("container"), Container.class);
				if (PropertyValidator.isValid(container.getId())) {
					String sessionBoardId = jObj.getString("sessionBoardId");
					if (PropertyValidator.isValid(sessionBoardId)) {
						List<ItemSyncMapper> itemSyncMappers = null;
						String teamContainersJson = jObj.getString("teamContainers");
						itemSyncMappers = mapper.readValue(teamContainersJson,
								mapper.getTypeFactory().constructCollectionType(List.class, ItemSyncMapper.class));

						SessionBoard sessionBoard = (SessionBoard) this.sessionBoardRepository.findOne(sessionBoardId);
						List<Container> containers = sessionBoard.getContainers();
						if (PropertyValidator.isValid(containers)) {
							for (int i = 0; i < containers.size(); i++) {
								if (containers.get(i).getId().equals(container.getId())) {
									containers.remove(i);
								}
							}
							sessionBoard.setContainers(containers);
							this.sessionBoardRepository.save(sessionBoard);

							List<TeamContainer> teamContainers = this.teamContainerRepository
									.findByContainer_Id(container.getId());
							if (PropertyValidator.isValid(teamContainers)) {
								// Removed deleted teamContainers from item
								List<Item> items = this.itemRepository.findByTeamContainersIn(teamContainers);
								if (PropertyValidator.isValid(items)) {
									for (int i = 0; i < items.size(); i++) {

										List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();
										List<TeamContainer> newItemTeamContainers = itemTeamContainers;

										for (int j = 0; j < itemTeamContainers.size(); j++) {

											final int tcIndex = j;
											final TeamContainer tc = teamContainers.stream().filter(
													lt -> lt.getId().equals((itemTeamContainers.get(tcIndex)).getId()))
													.findAny().orElse(null);

											if (PropertyValidator.isValid(tc)) {
												newItemTeamContainers.remove(j);
												teamContainers.remove(tc);
											}
										}

										items.get(i).setTeamContainers(newItemTeamContainers);
									}
									this.itemRepository.save(items);
								}
								this.teamContainerRepository.save(teamContainers);
							}
							this.containerRepository.delete(container.getId());
							if (PropertyValidator.isValid(itemSyncMappers)) {
								this.itemSyncMapperRepository.delete(itemSyncMappers);
							}

							responseJson.put("success", true);
							responseJson.put("data", container);
						}
					}
				}
			}
		} catch (Exception e) {
			// Exception while processing
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}


	@RequestMapping(value = "/filtersOnly", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraFilters(@RequestBody String request) {
		try {
			Gson gson = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
			HashMap<String, Object> data = new HashMap<String, Object>();
			String almAccId = (String) reqbody.get("almAccountId");
			String searchText = (String) reqbody.get("searchText");
			String searchType = (String) reqbody.get("searchType"); // id strategy for Jira Filter Id
			double startAtValue = 0;
			if (reqbody.get("startAt") != null) {
				startAtValue = ((double) reqbody.get("startAt"));
			}
			int startAt = (int) Math.round(startAtValue);
			
			if (almAccId != null) {
				AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				if (PropertyValidator.isValid(almAcc)) {
					try {
						if("id".equals(searchType)) {
							JiraFilter filter = almSyncService.retrieveJiraFilter(searchText, almAcc);
							List<JiraFilter> filters = new ArrayList<>();
							if(PropertyValidator.isValid(filter)) {
								filters.add(filter);
							}
							data.put("filters", filters);
							data.put("totalCount", filters.size());
						}else {
							Map<String, Object> filtersMap = aLMSyncService.retrievePaginatedJiraFilterList(almAcc, searchText, startAt);
							data.put("filters", filtersMap.get("filters"));		
							data.put("favourite", filtersMap.get("favourite"));
							data.put("totalCount", filtersMap.get("totalCount"));
						}
					}catch (Exception e) {
						String err = StringUtils.getTraceString(e);
						LOGGER.error("Error While fetching paginated Jira filters" + err);
						if (e instanceof BradevanJiraException) {
							BradevanJiraException vjr = (BradevanJiraException) e;
							AlmError almerr = new AlmError();
							almerr.setAlmErrorMessage(vjr.getCode() == 504 ? "504 Gateway Time-out" : vjr.getMessage());
							almerr.setHttpErrorCode(vjr.getCode());
							throw new BradevanJiraException(vjr.getCode(), vjr.getMessage(), almerr);
						}
					}
					
				}
			}
			return new ResponseEntity(data, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(Arrays.toString(e.getStackTrace()));
			return new ResponseEntity(e, HttpStatus.BAD_REQUEST);
		}
	}

	
	

	@RequestMapping(value = "/fetchJiraProjectsnBords", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraProjectnBoardList(@RequestBody String requestStr) {
		Gson gson = new Gson();
		Map<String, Object> jiraApiRespoonse = new HashMap<>();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = gson.fromJson(requestStr, T.getType());
		String almAccId = (String) reqbody.get("almAccountId");
		String fetchType = (String) reqbody.get("fetchType");
		String itemName = reqbody.get("searchtext") != null ? (String) reqbody.get("searchtext") : "";
		double startAtValue = 0;
		if (reqbody.get("startAt") != null) {
			startAtValue = ((double) reqbody.get("startAt"));
		}
		int startAt = (int) Math.round(startAtValue);
		
		if (almAccId != null) {
			try {
				AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				if (PropertyValidator.isValid(almAcc)) {
					if (fetchType.equals("projects")) {
						jiraApiRespoonse = aLMSyncService.retrieveJiraPaginatedProjects(almAcc,itemName,startAt);
					} else if (fetchType.equals("boards")) {
						jiraApiRespoonse = aLMSyncService.retrievePaginatedJiraBoardList(almAcc, itemName, startAt);
					}
				}
			} catch (Exception e) {
				String err = StringUtils.getTraceString(e);
				LOGGER.error(err);
				if (e instanceof BradevanJiraException) {
					jiraApiRespoonse.put("kendisError", ((BradevanJiraException) e).getAlmError());
				} else {
					jiraApiRespoonse.put("kendisError", e);
				}
			}
		}
		return new ResponseEntity(jiraApiRespoonse, HttpStatus.OK);
	}


	@RequestMapping(value = "/filtersWithMeta", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraFiltersWithMeta(@RequestBody String requestStr) {
		try {
			Gson gson = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = gson.fromJson(requestStr, T.getType());
			String almAccId = (String) reqbody.get("almAccountId");
			String requestId = (String) reqbody.get("requestId");
			String metaMap = (String) reqbody.get("metaMap");
			boolean jobStarted = false;
			if (almAccId != null) {
				AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);

				if (PropertyValidator.isValid(almAcc)) {
					(new Thread(new Runnable() {
						public void run() {
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("push", "Self");
							data.put("type", "Board");
							data.put("metaMap", metaMap);
							String err = "";
							try {
								boolean fetchBoards = false, skipFilters = false;
								if (reqbody.get("boards") != null) {
									fetchBoards = true;
								}
								if (reqbody.get("skipFilters") != null) {
									skipFilters = true;
								}
								if (!skipFilters) {
									Map<String, Object> filtersMap = aLMSyncService.retrieveJiraFilterList(almAcc);
									data.put("filters", filtersMap.get("filters"));
									data.put("favourite", filtersMap.get("favourite"));
								}
								if (fetchBoards) {
									data.put("boards", aLMSyncService.retrieveJiraBoardList(almAcc));
								} else {
									// Fetch projects by project keys when given
									if (reqbody.containsKey("projectsKeys")) {
										Set<String> projectKeys = new HashSet<String>((List<String>) reqbody.get("projectsKeys"));
										data.put("projects", aLMSyncService.retrieveJiraProjectsByKeys(almAcc, projectKeys));
									} else {
										data.put("projects", aLMSyncService.retrieveJiraProjectList(almAcc));
									}
								}
								if (PropertyValidator.isValid(reqbody.get("links"))) {
									data.put("itemLinks", aLMSyncService.retrieveJiraIssueLinkTypesList(almAcc, false));
								}
							} catch (BradevanJiraException vJe) {
								err = StringUtils.getTraceString(vJe);
								LOGGER.error(err);
								data.put("kendisError", vJe);
							} catch (Exception e) {
								err = StringUtils.getTraceString(e);
								LOGGER.error(err);
								data.put("kendisError", e);
							}
							try {
								pushResponseRepository.save(new PushResponse(requestId, data, true));
							} catch (Exception e) {
								pushResponseRepository.save(new PushResponse(requestId, new Gson().toJson(data), true));
							}

						}
					})).start();
					jobStarted = true;
				}
			}
			if (!jobStarted) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("push", "Self");
				data.put("type", "Board");
				data.put("metaMap", metaMap);
				pushResponseRepository.save(new PushResponse(requestId, gson.toJson(data), true));
			}
			return new ResponseEntity(new HashMap<String, Object>(), HttpStatus.OK);
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			return new ResponseEntity(err, HttpStatus.BAD_REQUEST);
		}
	}
}
