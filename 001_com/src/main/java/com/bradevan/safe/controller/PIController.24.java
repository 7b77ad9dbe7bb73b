package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PIServiceImpl;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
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
    private PiUserCapacityRepository piUserCapacityRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private RiskRepository riskRepository;

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    @Autowired
    private TeamSprintDependencyLimitRepository teamSprintDependencyLimitRepository;

    @Autowired
    private ALMSyncService almSyncService;

    
    @Autowired
    private AuditLogRepository auditLogRepository;

    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;
     
    @Autowired
    private PiJourneyBoardService piJourneyBoardService;

    @Autowired
    private PiTeamCapacityRepository piTeamCapacityRepository;

    @Autowired
	private PIServiceImpl piService;
    
    /**
     * Sprint management: saves a new sprint or updates an existing one.
     */
    // Save the sprints //
    @RequestMapping("/container/save")
    public ResponseEntity<Object> saveContainer(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		String containerStr = (String) payload.get("container");
		String metaMap = (String) payload.get("metaMap");

		String sessionBoardId = (String) payload.get("sessionBoardId");
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			LOGGER.info("BEFORE Going to save sprint");
			final long currTime = System.currentTimeMillis();
		try {

			if (PropertyValidator.isValid(payload)) {
				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(containerStr, Container.class);

				Container savedContainer = null;

				if (PropertyValidator.isValid(container.getId())) {
					// Update the existing sprint
					savedContainer = containerRepository.findOne(container.getId());
					boolean[] titleUpdated = { false };
					if (PropertyValidator.isValid(container.getTitle())
							&& !container.getTitle().equals(savedContainer.getTitle())) {
						savedContainer.setTitle(container.getTitle());
						titleUpdated[0] = true;
					}

					if (PropertyValidator.isValid(container.getLabel())) {
						savedContainer.setLabel(container.getLabel());
					}

					if (PropertyValidator.isValid(container.getSequence())) {
						savedContainer.setSequence(container.getSequence());
					}
					// Store the start and end dates of sprints
					savedContainer.setStartDate(container.getStartDate());
					savedContainer.setEndDate(container.getEndDate());

					List<Container> sprints = new ArrayList<>();
					if (Boolean.TRUE.equals(sessionBoard.getTzEnabled())) {
						sprints.add(savedContainer);
						sessionBoard.calcSchedulerTime(null, sprints);
					}
					
					UserContextUtil.getUserContext().getLoggedInUser().getUserName();

					savedContainer = containerRepository.save(savedContainer);

					// Trigger risk save in a thread
					new Thread(new Runnable() {

						@Override
						public void run() {
							final long time2 = System.currentTimeMillis();
							LOGGER.info("AFTER save sprint :: " +(time2-currTime));
							try {
								if (titleUpdated[0]) {
									final long time3 = System.currentTimeMillis();
									LOGGER.info("Going To FETCH Risks ");
									List<Risk> riskLinkToBeUpdated = riskRepository
											.findByBoardSprintsSprintId(container.getId());
									final long time5 = System.currentTimeMillis();
									LOGGER.info("AFTER update Risks :: " +(time5-time3));
									if (PropertyValidator.isValid(riskLinkToBeUpdated)) {
										for (Risk risk : riskLinkToBeUpdated) {
											List<BoardSprints> boardSprint = risk.getBoardSprints();
											if (boardSprint != null) {
												for (BoardSprints bS : boardSprint) {
													if (bS.getSessionId().equalsIgnoreCase(
															sessionBoard.getSession().getId()) && bS.getSprintId()
															.equalsIgnoreCase(container.getId())) {
														bS.setSprintTitle(container.getTitle());
													}
												}
											}
										}
										riskRepository.save(riskLinkToBeUpdated);
										final long time4 = System.currentTimeMillis();
										LOGGER.info("AFTER update Risks :: " +(time4-time5));
									}
								}
							} catch (Exception e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
						}

					}).start();
				} else {
					savedContainer = containerRepository.save(container);
					// After save the sprint, need to add it in session board
					if (PropertyValidator.isValid(sessionBoardId)) {
						List<Container> containers = sessionBoard.getContainers();
						if (!PropertyValidator.isValid(containers)) {
							containers = new ArrayList<>();
						}
						containers.add(savedContainer);
						sessionBoard.setContainers(containers);
						sessionBoardRepository.save(sessionBoard);
						Session session = sessionBoard.getSession();
						almSyncService.updateTeamSprintDependencyOnAddContainer(sessionBoard, savedContainer);

						TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
						ArrayList<ItemSyncMapper> itemSyncMappers = new ArrayList<>();
						if (PropertyValidator.isValid(almConfiguration)
								&& PropertyValidator.isValid(almConfiguration.getTeamMappings())) {
							for (TFSTeamMapping teamMap : almConfiguration.getTeamMappings()) {
								ItemSyncMapper itemSyncMapper = new ItemSyncMapper();
								itemSyncMapper.setCreateNewInJira(true);
								SessionBoard sb = new SessionBoard();
								sb.setId(sessionBoard.getId());
								itemSyncMapper.setSessionBoard(sb);
								Container cont = new Container();
								Team team = new Team();
								team.setId(teamMap.getKendisTeamId());
								cont.setId(savedContainer.getId());
								itemSyncMapper.setContainer(cont);
								itemSyncMapper.setTeam(team);
								itemSyncMapper.setTfsProjectId(teamMap.getTfsProjectTfsId());
								itemSyncMappers.add(itemSyncMapper);
							}
						}
						if (PropertyValidator.isValid(itemSyncMappers)) {
							itemSyncMapperRepository.save(itemSyncMappers);
						}

						// Updating team capacity to add new container
						piJourneyBoardService.updateTeamCapacityOnAddSprint(sessionBoard, savedContainer);
					}
					responseJson.put("newContainer", true);
					AuditLog auditLogObject = new AuditLog(sessionBoardId, "CONTAINER_ADD",
							null);
					auditLogObject.setEventText("Sprint " + savedContainer.getTitle() + " added");
					auditLogRepository.save(auditLogObject);
				}

				SessionBoard _sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

				updateComingSprintDate(savedContainer, _sessionBoard, responseJson);
				
				
				if (PropertyValidator.isValid(savedContainer)) {
					responseJson.put("success", true);
					responseJson.put("data", savedContainer);

					JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("isTFS", true);
						pushJson.put("metaMap", metaMap);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}

				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
   /**
     * This method will update the other sprint if date is changed 
     *
     * @param savedContainer the sprint that was saved
     * @param sessionBoard the board holding the sprints
     * @param response the response map to fill
     * @throws Exception 
     */
    private void updateComingSprintDate(Container savedContainer, SessionBoard sessionBoard,
			HashMap<String, Object> response) throws Exception {

		if (PropertyValidator.isValid(savedContainer.getStartDate())
				&& PropertyValidator.isValid(savedContainer.getEndDate())
				&& PropertyValidator.isValid(sessionBoard.getContainers())) {
			
			// Sorting the sprints for getting the correct next sprint.
			sessionBoard.getContainers().sort(Comparator.comparing(Container::getSequence));
			Calendar calender = Calendar.getInstance();
			calender.setTime(savedContainer.getEndDate());
			int dayOfWeek = calender.get(Calendar.DAY_OF_WEEK);
			long diff = savedContainer.getEndDate().getTime() - savedContainer.getStartDate().getTime(); // in milliseconds
			long daysDifference =  diff / 1000 / 60 / 60 / 24;
			boolean isNextToUpdatedSprint = false;
			Date startDateForNextSprint = savedContainer.getEndDate();
			
			if (dayOfWeek == 6) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startDateForNextSprint);
				calendar.add(Calendar.DATE, 3);
				startDateForNextSprint = calendar.getTime();
			} else if (dayOfWeek == 7) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startDateForNextSprint);
				calendar.add(Calendar.DATE, 2);
				startDateForNextSprint = calendar.getTime();
			} else {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startDateForNextSprint);
				calendar.add(Calendar.DATE, 1);
				startDateForNextSprint = calendar.getTime();
			}
			ArrayList<Container> containersToSave = new ArrayList<Container>();

			for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
				Container currentSprint = sessionBoard.getContainers().get(i);
				if (isNextToUpdatedSprint) {
					currentSprint.setStartDate(startDateForNextSprint);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(startDateForNextSprint);
					calendar.add(Calendar.DATE, (int)daysDifference);
					startDateForNextSprint = calendar.getTime();
					currentSprint.setEndDate(startDateForNextSprint);
					calender = Calendar.getInstance();
					calender.setTime(startDateForNextSprint);
					dayOfWeek = calender.get(Calendar.DAY_OF_WEEK);
					if (dayOfWeek == 6) {
						calendar = Calendar.getInstance();
						calendar.setTime(startDateForNextSprint);
						calendar.add(Calendar.DATE, 3);
						startDateForNextSprint = calendar.getTime();
					} else if (dayOfWeek == 7) {
						calendar = Calendar.getInstance();
						calendar.setTime(startDateForNextSprint);
						calendar.add(Calendar.DATE, 2);
						startDateForNextSprint = calendar.getTime();
					} else {
						calendar = Calendar.getInstance();
						calendar.setTime(startDateForNextSprint);
						calendar.add(Calendar.DATE, 1);
						startDateForNextSprint = calendar.getTime();
					}
					containersToSave.add(currentSprint);
				}
				if (currentSprint.getId().equals(savedContainer.getId())) {
					isNextToUpdatedSprint = true;
				}
			}
			if (PropertyValidator.isValid(containersToSave)) {
				containerRepository.save(containersToSave);
				response.put("otherContainers", containersToSave);
			}
		}
		// In the case when sprint's start or end date is updated, update the session
		// start end date too
		Boolean autoFillStartEndDate = sessionBoard.getSession().isAutoFillStartEndDate();
		Session session = sessionBoard.getSession();
		if (autoFillStartEndDate == null) {
			autoFillStartEndDate = false;
		}
		if (autoFillStartEndDate) {
			if (PropertyValidator.isValid(sessionBoard.getContainers())) {
				Date smallestDate = null;
				Date largestDate = null;
				for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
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
			sessionRepository.save(session);
			response.put("session", session);
		}

	}
    
    // Delete the sprints //
    @RequestMapping("/container/delete")
    public ResponseEntity<Object> deleteContainer(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		try {
			
			if (PropertyValidator.isValid(payload)) {
				String containerStr = (String) payload.get("container");
				String metaMap = (String) payload.get("metaMap");
				String sessionBoardId = (String) payload.get("sessionBoardId");
				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(containerStr, Container.class);

				if (PropertyValidator.isValid(container.getId()) && PropertyValidator.isValid(sessionBoardId)) {
					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
					List<Container> containers = sessionBoard.getContainers();
					if (PropertyValidator.isValid(containers)) {
						for (int i = 0; i < containers.size(); i++) {
							if (containers.get(i).getId().equals(container.getId())) {
								containers.remove(i);
							}
						}
						
						sessionBoard.setContainers(containers);
						Session session= sessionBoard.getSession();
						updatePiBoardOnSprintDateChange(session,sessionBoard);						
						sessionBoardRepository.save(sessionBoard);
						sessionRepository.save(session);
						responseJson.put("session", session);
						// Remove sprint reference from risks
						List<Risk> riskLinkToBeDeleted = riskRepository.findAll();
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
									riskRepository.save(risk);
								}
							}
						}
						
						//remove team container
						List<TeamContainer> teamContainers = teamContainerRepository.findByContainer_Id(container.getId());
						if(PropertyValidator.isValid(teamContainers)){

							List<Item> items = itemRepository.findByTeamContainersIn(teamContainers);
							if(PropertyValidator.isValid(items)) {
								for (int i = 0; i < items.size(); i++){
									List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();

									final List<TeamContainer> newItemTeamContainers = itemTeamContainers;
									for(int j = 0; j< itemTeamContainers.size(); j++){

										final int tcIndex = j;
										TeamContainer tc = teamContainers.stream()
												.filter(lt -> lt.getId().equals(itemTeamContainers.get(tcIndex).getId()))
												.findAny().orElse(null);
										if (PropertyValidator.isValid(tc)) {
											newItemTeamContainers.remove(j);
											// the next entry moved into index j
											j--;
										}
									}
									items.get(i).setTeamContainers(newItemTeamContainers);
								}
								itemRepository.save(items);
							}

							
							// delete links of the removed sprint's team containers
								
								List<String> teamContainerIds = new ArrayList<>();
								teamContainers.forEach(teamContainer -> teamContainerIds.add(teamContainer.getId()));
								List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);
								if(PropertyValidator.isValid(itemLinks)){
									items = itemRepository.findByItemLinksIn(itemLinks);
									if(PropertyValidator.isValid(items)){
										for (int i = 0; i < items.size(); i++){
											List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
											final List<ItemLink> deletedItemLinks = savedItemLinks;
											for(int j = 0;j<savedItemLinks.size(); j++){

												final int tcIndex = j;
												ItemLink it = itemLinks.stream()
														.filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId()))
														.findAny().orElse(null);
												if (PropertyValidator.isValid(it)) {
													deletedItemLinks.remove(j);
													// the next entry moved into index j
													j--;
												}
											}
											items.get(i).setItemLinks(deletedItemLinks);
										}
										itemRepository.save(items);
									}
									KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
								}

							teamContainerRepository.delete(teamContainers);
						}
						containerRepository.delete(container.getId());
						List<PiTeamCapacity> piTeamCapacityList = piTeamCapacityRepository
								.findBySessionId(sessionBoard.getSession().getId());
						// update PiUserCapacity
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

						itemSyncMapperRepository.deleteBySessionBoardAndContainer(sessionBoard, container);
						teamSprintDependencyLimitRepository
								.deleteBySessionIdAndSprintId(sessionBoard.getSession().getId(), container.getId());

						responseJson.put("success", true);
						responseJson.put("data", container);
						AuditLog auditLogObject = new AuditLog(sessionBoardId, "CONTAINER_DEL",
								null);
						auditLogObject.setEventText("Sprint "
								+ (container.getTitle() == null ? "" : container.getTitle()) + " removed");
						auditLogRepository.save(auditLogObject);
						JSONObject pushJson = new JSONObject();
						try {
							pushJson.put("isTFS", true);
							pushJson.put("metaMap", metaMap);
							PushSender.sendMsg(pushJson.toString());
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
				}
			}
		} catch (Exception e) {
			responseJson.put("error", e);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
    
    
    
	@RequestMapping("/save/tfslink")
	public @ResponseBody ResponseEntity<Object> saveJiraLink(@RequestBody ItemJiraDependency dependency) {
		try {
			return piService.saveTfsLink(dependency);
		} catch (Exception ex) {
			LOGGER.debug(StringUtils.getTraceString(ex));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
