package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

@RequestMapping("/pi")
@RestController
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	@Autowired
	private ContainerRepository containerRepository;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	@Autowired
	private TFSUtils tfsUtils;
	@Autowired
	private TFSservice tfSservice;
	@Autowired
	private UserService userService;
	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	protected Item savedItem = null;
	protected Item item = null;

	private HashMap<String, Object> updateDependencyStatusBasedOnItemStatus(Item item, Item dbItem,
			SessionBoard board) {
		String optionSelected = "";
		boolean isReopen;
		if (item.getType().equals(Item.USER_STORY)) {
			optionSelected = board.getSession().getSubItemLinkStatusDependentOn();
			isReopen = board.getSession().getReOpenDependencyIfSubItemReOpen();
		} else {
			optionSelected = board.getSession().getItemLinkStatusDependentOn();
			isReopen = board.getSession().getReOpenDependencyIfItemReOpen();
		}

		HashMap<String, Object> resultantObject = new HashMap<String, Object>();
		if (!PropertyValidator.isValid(optionSelected) || optionSelected.equals("-1")) {
			return resultantObject;
		}
		boolean isItemDone = false;
		boolean isItemReopen = false;
		List<Status> wfStatuses = statusRepository.findByWorkFlow(board.getSession().getDependencyWorkFlow());
		List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(true);

		Status open = null;
		Status done = null;
		for (Status status : wfStatuses) {
			if (open == null && status.getCategory().equals("ToDo")) {
				open = status;
			}
			if (done == null && status.getCategory().equals("Done")) {
				done = status;
			}
		}
		if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
				&& PropertyValidator.isValid(dbItem.getStatus())
				&& PropertyValidator.isValid(dbItem.getStatus().getCategory())) {
			if (item.getStatus().getCategory().equals("Done") && (!dbItem.getStatus().getCategory().equals(item.getStatus().getCategory()))) {
				isItemDone = true;
			}
		}

		if (isReopen && PropertyValidator.isValid(item.getStatus())
				&& PropertyValidator.isValid(item.getStatus().getCategory())
				&& PropertyValidator.isValid(dbItem.getStatus())
				&& PropertyValidator.isValid(dbItem.getStatus().getCategory())) {
			if ((dbItem.getStatus().getCategory().equals("Done"))
					&& (!dbItem.getStatus().getCategory().equals(item.getStatus().getCategory()))) {
				isItemReopen = true;
			}
		}
		if (isItemReopen || isItemDone) {
			List<ItemLink> toUpdateLinks = new ArrayList<ItemLink>();
			List<ItemJiraDependency> toUpdateJiraLinks = new ArrayList<>();
			List<String> tcIds = new ArrayList<String>();
			List<ItemLink> links = new ArrayList<ItemLink>();
			List<ItemJiraDependency> jiraDeps = new ArrayList<>();
			jiraDeps = itemJiraDependencyRepository.findBySourceItemIdInOrTargetItemIdIn(item.getId(), item.getId());
			if (Item.USER_STORY.equals(dbItem.getType())) {
				links = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(dbItem.getId(), dbItem.getId());
			} else {
				if (PropertyValidator.isValid(dbItem.getTeamContainers())) {
					dbItem.getTeamContainers().forEach(tc -> {
						if (PropertyValidator.isValid(tc)) {
							tcIds.add(tc.getId());
						}
					});
				}
				if (PropertyValidator.isValid(tcIds)) {
					links.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds));
				}
			}
			if (PropertyValidator.isValid(links)) {
				for (ItemLink link : links) {
					boolean isUpdateForItem = false;
					boolean done2 = true;
					if (Item.FEATURE.equals(dbItem.getType())) {
						if ((optionSelected.equals(Session.DependencyStatusOption.Source.toString())
								&& PropertyValidator.isValid(link.getSourceUserStoryId()))
								|| optionSelected.equals(Session.DependencyStatusOption.Target.toString())
										&& PropertyValidator.isValid(link.getTargetUserStoryId()))
							continue;
						else {
							isUpdateForItem = board.getSession().getIgnoreUpdateIfManualResolvedForItem()
									&& link.getIsManuallyResolved();
						}
					} else {
						isUpdateForItem = board.getSession().getIgnoreUpdateIfManualResolvedForSubItem()
								&& link.getIsManuallyResolved();
					}
					done2 = tfSservice.checkDependencyStatusUpdateOnItemStatusUpdate(link, item.getId(), kendisLinkTypes,
							optionSelected, board.getSession());
					if (isUpdateForItem || done2)
						continue;
					if (isItemDone) {
						link.setStatus("Resolved");
						link.setWfStatus(done);
						link.setResolvedOn(new Date());
						link.setIsManuallyResolved(false);
						toUpdateLinks.add(link);
					} else {
						link.setStatus("Open");
						link.setWfStatus(open);
						link.setResolvedOn(null);
						link.setIsManuallyResolved(false);
						toUpdateLinks.add(link);
					}
				}
				toUpdateLinks = itemLinkRepository.save(toUpdateLinks);
			}
			if (PropertyValidator.isValid(jiraDeps)) {

				for (ItemJiraDependency jD : jiraDeps) {
					String str = "";
					boolean done2 = true;
					done2 = tfSservice.checkDependencyStatusUpdateOnItemStatusUpdate(jD, item.getId(), kendisLinkTypes,
							optionSelected, board.getSession());
					if (done2) {
						continue;
					}
					if (isItemDone) {
						jD.setWfStatus(done);
					} else {
						jD.setWfStatus(open);
					}
					toUpdateJiraLinks.add(jD);
				}
				itemJiraDependencyRepository.save(toUpdateJiraLinks);
			}
			if (PropertyValidator.isValid(toUpdateLinks)) {
				resultantObject.put("itemLinks", toUpdateLinks);
			}
			if (PropertyValidator.isValid(toUpdateJiraLinks)) {
				resultantObject.put("itemJiraDependencies", jiraDeps);
			}
		}
		return resultantObject;
	}

	@RequestMapping(value = "/saveItemScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveItemScore(@RequestBody String body) {
		Double score = null;
		String boardId = null;
		ArrayList<Map<String, Object>> sessionBoardMap = new ArrayList<Map<String, Object>>();
		Gson gson = new Gson();
		HashMap<String, Object> responseJson = new HashMap<>();

		try {
			TypeToken<HashMap<String, Object>> token = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = gson.fromJson(body, token.getType());
			String id = (String) reqbody.get("id");
			score = (Double) reqbody.get("score");

			sessionBoardMap = (ArrayList<Map<String, Object>>) reqbody.get("sessionBoards");
			boardId = (String) sessionBoardMap.get(0).get("id");
			SessionBoard board = sessionBoardRepository.findOne(boardId);
			Item scoreToUpdateTfs = itemRepository.findById(id);

			AlmAccount account = null;
			if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())) {
				account = board.getSession().getTfsAlmConfigurations().getAlmAccount();
			}
			if (PropertyValidator.isValid(account) && PropertyValidator.isValid(scoreToUpdateTfs.getTfsProject())
					&& PropertyValidator.isValid(scoreToUpdateTfs.getTfsId())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (board.getSession().getwsjfAlmEnabled()) {
							tfSservice.updateItemScoreInTFS(scoreToUpdateTfs,
									board.getSession().getTfsAlmConfigurations().getAlmAccount());
						}
					}
				}).start();
			}
			responseJson.put("item", scoreToUpdateTfs);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(path = "/update/item")
	@ResponseBody
	public ResponseEntity<Object> updateItem(@RequestBody Item item) {
		Gson gson = new Gson();
		try {
			Item fetchedItem = itemRepository.findOne(item.getId());
			if (!PropertyValidator.isValid(fetchedItem))
				return null;
			if (PropertyValidator.isValid(item.getMetaMap())) {
				TypeToken<HashMap<String, Object>> token = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> meta = gson.fromJson(item.getMetaMap(), token.getType());
				meta.put("boardType", "tfs");
				meta.put("type", fetchedItem.getType());
				fetchedItem.setMetaMap(gson.toJson(meta));
			}
			if (PropertyValidator.isValid(item.getTeamContainers())) {
				fetchedItem.setTeamContainers(item.getTeamContainers());
				if (PropertyValidator.isValid(fetchedItem.getTeamContainers())
						&& PropertyValidator.isValid(fetchedItem.getTeamContainers().get(0).getContainer())) {
					Container cont = containerRepository
							.findOne(fetchedItem.getTeamContainers().get(0).getContainer().getId());
					if (PropertyValidator.isValid(cont)) {
						fetchedItem.getTeamContainers().get(0).setContainer(cont);
					}
				}
			}
			if (PropertyValidator.isValid(item.getStartDate())) {
				fetchedItem.setStartDate(item.getStartDate());
			}
			if (PropertyValidator.isValid(item.getEndDate())) {
				fetchedItem.setEndDate(item.getEndDate());
			}
			ResponseEntity<Object> responseEntity = saveItem(fetchedItem);
			return responseEntity;
		} catch (Exception e) {
			LOGGER.error("Item json : " + gson.toJson(item));
			LOGGER.error("Inside : count not upadate item --> " + StringUtils.getTraceString(e));
			return null;
		}
	}

	@RequestMapping(value = "/saveItem", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveItem(@RequestBody Item item) {
		boolean inEditMode = false;
		boolean newItem = true;
		if (PropertyValidator.isValid(item.getId())) {
			inEditMode = true;
			newItem = false;
		}
		SessionBoard board = sessionBoardRepository.findOne(item.getSessionBoards().get(0).getId());
		AlmAccount account = null;
		if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())) {
			account = board.getSession().getTfsAlmConfigurations().getAlmAccount();
		}
		ArrayList<SessionBoard> sessionBoardArray = new ArrayList<SessionBoard>();
		sessionBoardArray.add(board);
		if (PropertyValidator.isValid(account) && !inEditMode && PropertyValidator.isValid(item.getTfsProject())) {
			item.setFetchedBy(tfsUtils.getProfileAlmUser(account));
		}
		item.setSessionBoards(sessionBoardArray);
		HashMap<String, Object> responseJson = new HashMap<>();

		if (PropertyValidator.isValid(item.getId())) {
			Item dbItem = itemRepository.findById(item.getId());

			item.setKendisId(dbItem.getKendisId());
			if (dbItem.getKendisId() != null) {
				item.setKendisKey(dbItem.getKendisKey());
			}
			item.setSolutionSourceItemLinks(dbItem.getSolutionSourceItemLinks());
			item.setSolutionTargetItemLinks(dbItem.getSolutionTargetItemLinks());
			HashMap<String, Object> objectUpdated = updateDependencyStatusBasedOnItemStatus(item, dbItem, board);
			List<ItemLink> linksUpdated = (List<ItemLink>) objectUpdated.get("itemLinks");
			List<ItemJiraDependency> jiraLinksUpdated = (List<ItemJiraDependency>) objectUpdated.get("itemJiraDependencies");
			if (PropertyValidator.isValid(linksUpdated) || PropertyValidator.isValid(jiraLinksUpdated)) {
				String meta = item.getMetaMap();
				if (PropertyValidator.isValid(meta)) {
					ObjectMapper objectMapper = new ObjectMapper();
					String json;
					try {
						if (PropertyValidator.isValid(linksUpdated)) {
							json = objectMapper.writeValueAsString(linksUpdated);
							if (json != null) {
								meta = meta.substring(0, meta.length() - 1) + ",\"updatedLinks\":" + json + "}";
							}
						}
						if (PropertyValidator.isValid(jiraLinksUpdated)) {
							for (ItemJiraDependency jD : jiraLinksUpdated) {
								if (!PropertyValidator.isValid(jD.getJiraDependencyId())
										&& PropertyValidator.isValid(jD.getSourceItemId())
										&& PropertyValidator.isValid(jD.getTargetItemId())) {
									String[] typeSplitted = jD.getTfsLinkType().split("-");
									List<String> strList = Arrays.asList(typeSplitted);
									if (strList.size() > 1) {
										if (strList.get(1).equals("Reverse")) {
											jD.setJiraDependencyId(jD.getTargetTFSItem().getTfsId() + "-"
													+ jD.getSourceTFSItem().getTfsId());
										} else {
											jD.setJiraDependencyId(jD.getSourceTFSItem().getTfsId() + "-"
													+ jD.getTargetTFSItem().getTfsId());
										}
									}
								}
							}
							json = objectMapper.writeValueAsString(jiraLinksUpdated);
							if (json != null) {
								meta = meta.substring(0, meta.length() - 1) + ",\"updatedItemJiraDependencies\":" + json
										+ "}";
							}
						}
						item.setMetaMap(meta);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
				responseJson.put("updatedLinks", linksUpdated);
				responseJson.put("updatedItemJiraDependencies", jiraLinksUpdated);
			}
		}

		// creates start_date and end_date if they are unavailable
		if (Item.Type.UserStory.name().equals(item.getType())) {
			if (item.getStartDate() == null && item.getEndDate() == null) {
				item.applySprintDates(board.getSession(), null,
						null);
			}
		}
		boolean sendToAlm = false;
		if (item.getSendToAlm() != null)
			sendToAlm = item.getSendToAlm();

		if (PropertyValidator.isValid(account) && sendToAlm && PropertyValidator.isValid(item.getTfsProject())) {
			item.setFetchedBy(tfsUtils.getProfileAlmUser(account));
		}

		savedItem = itemRepository.save(item);

		savedItem.setSessionBoards(sessionBoardArray);

		if (Item.Type.UserStory.name().equals(savedItem.getType())) {
			Item parentItem = null;
			if (PropertyValidator.isValid(savedItem.getParent())
					&& PropertyValidator.isValid(savedItem.getParent().getId())) {
				parentItem = itemRepository.findOne(savedItem.getParent().getId());
			}
			if (PropertyValidator.isValid(account) && PropertyValidator.isValid(savedItem.getTfsLinkTypes())
					&& PropertyValidator.isValid(parentItem) && PropertyValidator.isValid(parentItem.getTfsLinkTypes())
					&& parentItem.getTfsLinkTypes().indexOf(savedItem.getTfsLinkTypes().get(0)) == -1) {

				parentItem.getTfsLinkTypes().add(savedItem.getTfsLinkTypes().get(0));
				savedItem.setParent(itemRepository.save(parentItem));
			}
		}
		boolean addToAlm = false;
		boolean sendToLocal = false;
		if (newItem) {
			sendToLocal = true;
			addToAlm = true;
		}

		// item already has a tfsId: it exists in the ALM and gets updated
		else if (PropertyValidator.isValid(item.getTfsId())) {
			addToAlm = true;
		} else if (sendToAlm) {
			sendToLocal = true;
			addToAlm = true;
		}
		final boolean finalSendToAlm = sendToAlm;
		if (PropertyValidator.isValid(account) && PropertyValidator.isValid(item.getTfsProject()) && addToAlm) {
			if (!sendToLocal) {
				final Item itemToSave = savedItem;
				new Thread(new Runnable() { // Not waiting for response
					@Override
					public void run() {
						tfSservice.updateItemInTFS(itemToSave,
								board.getSession().getTfsAlmConfigurations().getAlmAccount());
						savedItem = null;
					}
				}).start();
			} else {
				final Item itemToSave = savedItem;
				new Thread(new Runnable() {
					@Override
					public void run() {
						tfSservice.createItemInTFS(itemToSave,
								board.getSession().getTfsAlmConfigurations().getAlmAccount(), finalSendToAlm);
						savedItem = null;
					}
				}).start();
			}
		}
		userService.setOnboardingMeta("Get_Features_from_Jira", true);
		responseJson.put("item", item);
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@SuppressWarnings("unused")
	private boolean skipTimeSeriesEntryForAddExistingItem(Item item, AlmAccount account) {
		if (!PropertyValidator.isValid(item.getId())) {
			return PropertyValidator.isValid(account) && PropertyValidator.isValid(item.getTfsProject());
		}
		return false;
	}
}
