package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

@RequestMapping("/kb")
@RestController
public class KendisBoardController {

	private static final Logger LOGGER = LoggerFactory.getLogger(KendisBoardController.class);
	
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
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private TFSUtils tfsUtils;

	protected Item savedItem = null;

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/updateItemTeamContainer", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateItemTeamContainer(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String parentChange = (String) payload.get("parentChange");
		String teamChange = (String) payload.get("teamChange");
		String itemId = (String) payload.get("itemId");
		String parentId = (String) payload.get("parentId");
		String teamContainerStr = (String) payload.get("addTC");
		boolean setSequence = false;
		double sequence = 0.00;
		String sequenceKey = "";
		if (payload.get("sequence") != null) {
			setSequence = true;
			sequence = Double.parseDouble((String) payload.get("sequence"));
			sequenceKey = (String) payload.get("sequenceKey");
		}
		boolean isChildTeamContainerUpdate = false;
		String metaMap = (String) payload.get("metaMap");
		String updateChildId = (String) payload.get("childId");
		HashMap<String, Object> removeTC = (HashMap<String, Object>) payload.get("removeTC");
		Item item = itemRepository.findById(itemId);
		if (item.getPhoenixSequence() == null) {
			item.setPhoenixSequence(item.maxPhoenixSequence());
		}
		SessionBoard sessionBoard = sessionBoardRepository.findOne(((SessionBoard) item.getSessionBoards().get(0)).getId());
		String oldParentId = null;
		if (item.getParent() != null) {
			oldParentId = item.getParent().getTfsId();
		}
		item.setMetaMap(metaMap);
		List<Item> childs = null;
		boolean avoidParentLog = false;
		if ((updateChildId != null) && (!updateChildId.equals("all")) && (!updateChildId.equals("teamcontainer"))) {
			Item child = itemRepository.findById(updateChildId);
			childs = new ArrayList<Item>();
			childs.add(child);
			if ((PropertyValidator.isValid(teamChange)) && (!teamChange.equals("true"))) {
				avoidParentLog = true;
			}
		}
		TeamContainer teamContainer = null;
		if (removeTC != null) {
			String removeTCId = (String) removeTC.get("id");
			List<TeamContainer> teamContainers = item.getTeamContainers();
			if (teamContainers != null) {
				for (int i = 0; i < teamContainers.size(); i++) {
					TeamContainer tc = (TeamContainer) teamContainers.get(i);
					if (tc.getId().equals(removeTCId)) {
						teamContainers.remove(i);
						break;
					}
				}
			}
			item.setTeamContainers(teamContainers);
			Boolean removeChild = (Boolean) removeTC.get("child");
			if (childs == null) {
				ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
				TeamContainer tc = new TeamContainer();
				tc.setId(removeTCId);
				tcs.add(tc);
				Item parent = new Item();
				parent.setId(item.getId());
				childs = itemRepository.findByParentAndTeamContainersIn(parent, tcs);
			}
			if ((removeChild != null) && (removeChild.booleanValue()) && (childs != null)) {
				for (Item child : childs) {
					child.setTeamContainers(new ArrayList<TeamContainer>());
				}
			}
		}
		Container oldContainer = null;
		Team oldTeam = null;
		HashMap<String, Object> teamConModal = new HashMap<String, Object>();
		if (teamContainerStr != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				teamContainer = (TeamContainer) mapper.readValue(teamContainerStr, TeamContainer.class);
			} catch (JsonParseException e) {
			} catch (JsonMappingException e) {
			} catch (IOException e) {
			}
			if ((item.getType().equals("Feature")) && (PropertyValidator.isValid(teamContainer.getId()))) {
				isChildTeamContainerUpdate = true;
				TeamContainer old = (TeamContainer) this.teamContainerRepository.findOne(teamContainer.getId());
				if (old != null) {
					oldContainer = old.getContainer();
					oldTeam = old.getTeam();
				}
			}
			teamContainer.setContainer((Container) this.containerRepository.findOne(teamContainer.getContainer().getId()));
			teamContainer = (TeamContainer) this.teamContainerRepository.save(teamContainer);
			if ((updateChildId != null) && (updateChildId.equals("teamcontainer"))) {
				ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
				TeamContainer tc = new TeamContainer();
				tc.setId(teamContainer.getId());
				tcs.add(tc);
				Item parent = new Item();
				parent.setId(item.getId());
				childs = itemRepository.findByParentAndTeamContainersIn(parent, tcs);
			}
			List<TeamContainer> itemTeamContainers = item.getTeamContainers();
			if (item.getParent() != null) {
				if (itemTeamContainers != null) {
					itemTeamContainers.clear();
				}
				List<ItemLink> allItemLinks = new ArrayList<ItemLink>();
				List<ItemLink> outboundItemLinks = item.getItemLinks();
				if (PropertyValidator.isValid(outboundItemLinks)) {
					for (int i = 0; i < outboundItemLinks.size(); i++) {
						ItemLink link = (ItemLink) outboundItemLinks.get(i);
						link.setSourceTeamContainerId(teamContainer.getId());
						link.setSourceFeatureId(item.getParent().getId());
					}
					allItemLinks.addAll(outboundItemLinks);
				}
				List<ItemLink> inboundItemLinks = itemLinkRepository.findByTargetUserStoryId(item.getId());
				if (PropertyValidator.isValid(inboundItemLinks)) {
					for (int i = 0; i < inboundItemLinks.size(); i++) {
						ItemLink link = (ItemLink) inboundItemLinks.get(i);
						link.setTargetTeamContainerId(teamContainer.getId());
						link.setTargetFeatureId(item.getParent().getId());
					}
					allItemLinks.addAll(inboundItemLinks);
					responseJson.put("updatedLinks", inboundItemLinks);
				}
				if (PropertyValidator.isValid(allItemLinks)) {
					this.itemLinkRepository.save(allItemLinks);
				}
			}
			if (itemTeamContainers == null) {
				itemTeamContainers = new ArrayList<TeamContainer>();
				item.setTeamContainers(itemTeamContainers);
			}
			for (int i = 0; i < itemTeamContainers.size(); i++) {
				TeamContainer tc = (TeamContainer) itemTeamContainers.get(i);
				if (tc == null) {
					itemTeamContainers.remove(i);
					i--;
				} else if (tc.getId().equals(teamContainer.getId())) {
					itemTeamContainers.remove(i);
					break;
				}
			}
			itemTeamContainers.add(teamContainer);
			if (childs != null) {
				List<TeamContainer> citemTeamContainers = new ArrayList<TeamContainer>();
				citemTeamContainers.add(teamContainer);
				ArrayList<ItemLink> inboundDeps = new ArrayList<ItemLink>();
				ArrayList<ItemLink> outboundDeps = new ArrayList<ItemLink>();
				for (Item child : childs) {
					List<ItemLink> itemLinks = child.getItemLinks();
					if (PropertyValidator.isValid(itemLinks)) {
						for (int i = 0; i < itemLinks.size(); i++) {
							ItemLink link = (ItemLink) itemLinks.get(i);
							link.setSourceTeamContainerId(teamContainer.getId());
							link.setSourceFeatureId(item.getId());
						}
						outboundDeps.addAll(itemLinks);
					}
					itemLinks = itemLinkRepository.findByTargetUserStoryId(child.getId());
					if (PropertyValidator.isValid(itemLinks)) {
						for (int i = 0; i < itemLinks.size(); i++) {
							ItemLink link = (ItemLink) itemLinks.get(i);
							link.setTargetTeamContainerId(teamContainer.getId());
							link.setTargetFeatureId(item.getId());
						}
						inboundDeps.addAll(itemLinks);
					}
					child.setTeamContainers(citemTeamContainers);
					child.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
				}
				if (PropertyValidator.isValid(outboundDeps)) {
					this.itemLinkRepository.save(outboundDeps);
				}
				if (PropertyValidator.isValid(inboundDeps)) {
					this.itemLinkRepository.save(inboundDeps);
					responseJson.put("updatedLinks", inboundDeps);
				}
			}
			responseJson.put("teamContainer", teamContainer);
			if (!avoidParentLog) {
				item.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
			}
			if (oldContainer != null) {
				item.putLastUpdatedValue("oldContainer", oldContainer);
			}
			if (oldTeam != null) {
				item.putLastUpdatedValue("oldTeam", oldTeam);
			}
		}
		if (setSequence) {
			if (sequenceKey.equals("sequence")) {
				item.setSequence(sequence);
			} else {
				item.setBacklogSequence(sequence);
			}
		}
		if (parentId != null) {
			Item parent = new Item();
			parent.setId(parentId);
			item.setParent(parent);
		}
		List<Item> tfsItemsToBeUpdated = new ArrayList<Item>();
		if (PropertyValidator.isValid(item.getTeamContainers()))
		System.out.println("teamContainerBeforeSave : " + item.getTeamContainers().get(0).getId());
		item = (Item) this.itemRepository.save(item);
		if (PropertyValidator.isValid(item.getTeamContainers()))
		System.out.println("teamContainerAfterSave : " + item.getTeamContainers().get(0).getId());
		if (!item.getType().equals("Feature")) {
			tfsItemsToBeUpdated.add(item);
		}
		if (childs != null) {
			if (childs.size() == 1) {
				Item child = (Item) childs.get(0);
				child = (Item) this.itemRepository.save(child);
				responseJson.put("child", child);
				tfsItemsToBeUpdated.add(child);
			} else {
				responseJson.put("childs", childs);
				tfsItemsToBeUpdated.addAll(this.itemRepository.save(childs));
			}
		}
		responseJson.put("item", item);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	private List<ItemLink> updateDependencyStatusBasedOnItemStatus(Item currentItem, Item savedItem,  SessionBoard sessionBoard) {
		List<ItemLink> itemLinks;
		String key;
		boolean canReopen;
		if(currentItem.getType().equals(Item.USER_STORY)) {
			key = sessionBoard.getSession().getSubItemLinkStatusDependentOn();
			canReopen = sessionBoard.getSession().getReOpenDependencyIfSubItemReOpen();
		}else {
			key = sessionBoard.getSession().getItemLinkStatusDependentOn();
			canReopen = sessionBoard.getSession().getReOpenDependencyIfItemReOpen();
		}
		if(PropertyValidator.isValid(key) && !key.equals("-1")) {
			boolean resolveDependencies = false;
			boolean openDependencies = false;
			List<Status> statuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
			Status openStatus = null;
			Status closeStatus = null;
			for(Status st : statuses) {
				if(openStatus == null && st.getCategory().equals("ToDo")) {
					openStatus = st;
				}
				if(closeStatus == null && st.getCategory().equals("Done")) {
					closeStatus = st;
				}
			}
			if(PropertyValidator.isValid(currentItem.getStatus()) && PropertyValidator.isValid(currentItem.getStatus().getCategory())
					&& PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
					&& currentItem.getStatus().getCategory().equals("Done")
					&& !savedItem.getStatus().getCategory().equals(currentItem.getStatus().getCategory())) {
				resolveDependencies = true;
			}
			if(canReopen) {
				if(PropertyValidator.isValid(currentItem.getStatus()) && PropertyValidator.isValid(currentItem.getStatus().getCategory())
						&& PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
						&& savedItem.getStatus().getCategory().equals("Done")
						&& !savedItem.getStatus().getCategory().equals(currentItem.getStatus().getCategory())) {
					openDependencies = true;
				}
			}
			if (openDependencies || resolveDependencies) {
				itemLinks = new ArrayList<>();
				if (Item.USER_STORY.equals(savedItem.getType())) {
					if(key.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
						itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(savedItem.getId(), savedItem.getId());
					}else if(key.equals(Session.DependencyStatusOption.Source.toString())) {
						itemLinks = itemLinkRepository.findBySourceUserStoryId(savedItem.getId());
					}else if(key.equals(Session.DependencyStatusOption.Target.toString())) {
						itemLinks = itemLinkRepository.findByTargetUserStoryId(savedItem.getId());
					}

					
				} else {
					List<String> tcIds = new ArrayList<>();
					if (PropertyValidator.isValid(savedItem.getTeamContainers())) {
						savedItem.getTeamContainers().forEach(tc -> {
							if (PropertyValidator.isValid(tc)) {
								tcIds.add(tc.getId());
							}
						});
					}
					if (PropertyValidator.isValid(tcIds)) {
						if(key.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
							itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds));
						}else if(key.equals(Session.DependencyStatusOption.Source.toString())) {
							itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdIn(tcIds));
						}else if(key.equals(Session.DependencyStatusOption.Target.toString())) {
							itemLinks.addAll(itemLinkRepository.findByTargetTeamContainerIdIn(tcIds));
						}
					}
				}
				List<ItemLink> linksToBeUpdated = new ArrayList<>();
				if(PropertyValidator.isValid(itemLinks)) {
					for(ItemLink itemLink: itemLinks) {
						boolean ignoreUpdateIfManualResolved = false;
						if (Item.FEATURE.equals(savedItem.getType())) {
							if((key.equals(Session.DependencyStatusOption.Source.toString()) && PropertyValidator.isValid(itemLink.getSourceUserStoryId())) ||
								(key.equals(Session.DependencyStatusOption.Target.toString()) && PropertyValidator.isValid(itemLink.getTargetUserStoryId()))) {
								continue;
							}
							ignoreUpdateIfManualResolved = sessionBoard.getSession().getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved();
						}else {
							ignoreUpdateIfManualResolved =  sessionBoard.getSession().getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved();
						}
						if(!ignoreUpdateIfManualResolved) {
							if(resolveDependencies) {
								itemLink.setStatus("Resolved");
								itemLink.setWfStatus(closeStatus);
								itemLink.setResolvedOn(new Date());
								itemLink.setIsManuallyResolved(false);
								linksToBeUpdated.add(itemLink);
							}else {
								itemLink.setStatus("Open");
								itemLink.setWfStatus(openStatus);
								itemLink.setResolvedOn(null);
								itemLink.setIsManuallyResolved(false);
								linksToBeUpdated.add(itemLink);
							}
						}
					}
					linksToBeUpdated = itemLinkRepository.save(linksToBeUpdated);
					return linksToBeUpdated;
				}
			}
		}
		return null;
	}

	@RequestMapping(value = "/saveItem", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveItem(@RequestBody Item item) {

		boolean editMode = false;
		if (PropertyValidator.isValid(item.getId())) {
			editMode = true;
		}

		SessionBoard sessionBoard = sessionBoardRepository.findOne(((SessionBoard) item.getSessionBoards().get(0)).getId());
		AlmAccount almAccount = null;
		if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations()))
			almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		ArrayList<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		sessionBoards.add(sessionBoard);
		if (PropertyValidator.isValid(almAccount) && !editMode) {
			if (PropertyValidator.isValid(item.getTfsProject())) {
				item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
			}
		}
		item.setSessionBoards(sessionBoards);
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if(PropertyValidator.isValid(item.getId())) {
			Item dbItem = itemRepository.findById(item.getId());
			item.setSolutionSourceItemLinks(dbItem.getSolutionSourceItemLinks());
			item.setSolutionTargetItemLinks(dbItem.getSolutionTargetItemLinks());
			List<ItemLink> updatedLinks = updateDependencyStatusBasedOnItemStatus(item, dbItem, sessionBoard);
			if(PropertyValidator.isValid(updatedLinks)) {
				String metaData = item.getMetaMap();
				if(PropertyValidator.isValid(metaData)) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						String linksJson = mapper.writeValueAsString(updatedLinks);
						if(linksJson != null) {
							String newMeta = metaData.substring(0, metaData.length() - 1) + ",\"updatedLinks\":" + linksJson + "}";
							item.setMetaMap(newMeta);
						}
					}catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
				
				responseJson.put("updatedLinks", updatedLinks);
			}
		}
		
		this.savedItem = itemRepository.save(item);
		this.savedItem.setSessionBoards(sessionBoards);
		Item savedItem = this.savedItem;
		
		// adding new tfs link types to parent if new child is added
		if (Item.USER_STORY.equals(this.savedItem.getType())) {
			Item parentItem = null;
			if (PropertyValidator.isValid(this.savedItem.getParent())
					&& (PropertyValidator.isValid(this.savedItem.getParent().getId()))) {
				parentItem = (Item) itemRepository.findOne(this.savedItem.getParent().getId());
			}
			if(PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(this.savedItem.getTfsLinkTypes()) && PropertyValidator.isValid(parentItem) && PropertyValidator.isValid(parentItem.getTfsLinkTypes()) && parentItem.getTfsLinkTypes().indexOf(this.savedItem.getTfsLinkTypes().get(0)) == -1) {
				parentItem.getTfsLinkTypes().add(this.savedItem.getTfsLinkTypes().get(0));
				this.savedItem.setParent(itemRepository.save(parentItem));
			}
		}

		responseJson.put("item", item);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
