package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/plan")
public class PlanController {

	private final static Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;
	
	@Autowired
	private ContainerRepository containerRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private PlanService planService;
	
	@Autowired
	private SolutionService solutionService;
		
	protected Item savedItem = null;
	protected Item item = null;
	
	private void putSolutionBoardItemLinks(Item item,
			Map<String, Item> itemMap,
			List<HashMap<String, Object>> dependencyValues, 
			List<Item> children,Map<String, Double> points) {
		
		boolean isTFS = item.getTfsId() != null;
		ArrayList<ItemLink> linksOut = item.getSolutionSourceItemLinks();
		ArrayList<ItemLink> linksIn = item.getSolutionTargetItemLinks();
		List<String> itemIds = new ArrayList<>();
		if(PropertyValidator.isValid(linksOut)) {
			for (ItemLink link : linksOut) {
				if(!itemMap.containsKey(link.getTargetItemId())) {
					itemIds.add(link.getTargetItemId());
				}
			}
		}
		if(PropertyValidator.isValid(linksIn)) {
			for (ItemLink link : linksIn) {
				if(!itemMap.containsKey(link.getSourceItemId())) {
					itemIds.add(link.getSourceItemId());
				}
			}
		}
		List<String> keys = new ArrayList<>();
		SolutionBoard sol = null;
		if(PropertyValidator.isValid(itemIds)) {
			List<Item> items = itemRepository.findByIdIn(itemIds);
			for (Item it : items) {
				itemMap.put(it.getId(), it);
				if(it.getType().equals(Item.Type.Epic.name()) && !it.getId().equals(item.getId())) {
					if(it.getTfsId() == null) {
						keys.add(it.getJiraKey());
						itemMap.put(it.getJiraKey(), it);
					}else {
						keys.add(it.getTfsId());
						itemMap.put(it.getTfsId(), it);
					}
					if(sol == null) {
						sol = it.getSolutionBoard();
					}
				}
			}
		}
		if(keys.size() > 0 && sol != null) {
			List<Item> linkedItemsChildren = solutionService.fetchChild(keys, sol, true);
			if(PropertyValidator.isValid(linkedItemsChildren)) {
				for (Item feature : linkedItemsChildren) {
					if(itemMap.containsKey(feature.getParentKey())) {
						if(PropertyValidator.isValid(feature.getTeamContainers())) {
							if(itemMap.get(feature.getParentKey()).getTeamContainers() == null) {
								itemMap.get(feature.getParentKey()).setTeamContainers(new ArrayList<>());
							}
							itemMap.get(feature.getParentKey()).getTeamContainers().add(feature.calcPhoenixTC());
						}
					}
				}
			}
		}
		if(PropertyValidator.isValid(children)){
			String key = item.getTfsId() == null ? item.getJiraKey() : item.getTfsId(); 
			for (Item feature : children) {
				feature.setStoryPoints(points.get(feature.getId()));
				feature.setPhoenixTC(feature.calcPhoenixTC());
				if(feature.getParentKey().equals(key)){
					if(PropertyValidator.isValid(feature.getTeamContainers())) {
						if(item.getTeamContainers() == null) {
							item.setTeamContainers(new ArrayList<>());
						}
						item.getTeamContainers().add(feature.getPhoenixTC());
					}
				}
			}
		}
		TeamContainer tc = item.calcPhoenixTC();
		if(PropertyValidator.isValid(linksOut) && PropertyValidator.isValid(tc)) {
			for (ItemLink link : linksOut) {
				link.setTargetItem(itemMap.get(link.getTargetItemId()));
				if (link.getTargetItem() != null) {
					TeamContainer _tc = link.getTargetItem().getPhoenixTC();
					if (_tc == null) {
						_tc = link.getTargetItem().calcPhoenixTC();
					}
					if (PropertyValidator.isValid(_tc)) {
						HashMap<String, Object> dep = makeDependencyBetweenSourceAndTarget(item,
								link.getTargetItem(), tc.getId(), _tc.getId(), link.getType(), false, "outbound", link);
						dep.put("boardType", "solutionBoard");
						dep.put("sourceSessionId", link.getSourceSessionId());
						dep.put("targetSessionId", link.getTargetSessionId());
						dep.put("solutionId", link.getSolutionId());
						dependencyValues.add(dep);

					}
				}
			}
		}
		if(PropertyValidator.isValid(linksIn)) {
			for (ItemLink link : linksIn) {
				link.setSourceItem(itemMap.get(link.getSourceItemId()));
				if (link.getSourceItem() != null) {
					TeamContainer _tc = link.getSourceItem().getPhoenixTC();
					if (link.getSourceItem() != null) {
						if (_tc == null) {
							_tc = link.getSourceItem().calcPhoenixTC();
						}
						if (PropertyValidator.isValid(_tc) && PropertyValidator.isValid(tc)) {
							HashMap<String, Object> dep = makeDependencyBetweenSourceAndTarget(link.getSourceItem(),
									item, _tc.getId(), tc.getId(), link.getType(), isTFS, "inbound", link);
							dep.put("boardType", "solutionBoard");
							dep.put("sourceSessionId", link.getSourceSessionId());
							dep.put("targetSessionId", link.getTargetSessionId());
							dep.put("solutionId", link.getSolutionId());
							dependencyValues.add(dep);
						}
					}
				}
			}
		}
	}
	
	public HashMap<String, Object> createItemLinksDataForFeatureDetailView(Item sourceItem, 
            Item targetItem, Object link, String type){
	    HashMap<String, Object> data = new HashMap<String, Object>();
	    data.put("sItem", sourceItem);
	    data.put("tItem", targetItem);
	    data.put("type", type);
	    if(link instanceof ItemLink){
	        ItemLink itemLink = (ItemLink)link;
	        data.put("link", itemLink);
	        data.put("sTCId", itemLink.getSourceTeamContainerId());
	        data.put("tTCId", itemLink.getTargetTeamContainerId());
	        if(PropertyValidator.isValid(sourceItem) && PropertyValidator.isValid(sourceItem.getTeamContainers())){
	            for (TeamContainer tC : sourceItem.getTeamContainers()) {
	                if(PropertyValidator.isValid(tC) && tC.getId().equals(itemLink.getSourceTeamContainerId())){
	                    data.put("sSprint", tC.getContainer());
	                    data.put("sTeam", tC.getTeam());
	                    break;
	                }
	            }
	        }
	        if(PropertyValidator.isValid(targetItem) && PropertyValidator.isValid(targetItem.getTeamContainers())) {
	            for (TeamContainer tC : targetItem.getTeamContainers()) {
	                if(PropertyValidator.isValid(tC) && tC.getId().equals(itemLink.getTargetTeamContainerId())){
	                    data.put("tSprint", tC.getContainer());
	                    data.put("tTeam", tC.getTeam());
	                    break;
	                }
	            }
	        }
	        data.put("status", itemLink.getWfStatus() != null ? itemLink.getWfStatus().getTitle() : itemLink.getStatus());
	    }else{
	        ItemJiraDependency jD = (ItemJiraDependency)link;
	        data.put("link", jD);
            if(PropertyValidator.isValid(sourceItem) && PropertyValidator.isValid(sourceItem.getTeamContainers())){
                data.put("sTCId", sourceItem.getTeamContainers().get(0).getId());
                data.put("sSprint", sourceItem.getTeamContainers().get(0).getContainer());
                data.put("sTeam", sourceItem.getTeamContainers().get(0).getTeam());
            }
            if(PropertyValidator.isValid(targetItem) && PropertyValidator.isValid(targetItem.getTeamContainers())){
                data.put("tTCId", targetItem.getTeamContainers().get(0).getId());
                data.put("tSprint", targetItem.getTeamContainers().get(0).getContainer());
                data.put("tTeam", targetItem.getTeamContainers().get(0).getTeam());
            }
            data.put("status", jD.getWfStatus() != null ? jD.getWfStatus().getTitle() : null);
	    }
	    return data;
	}
	
	public HashMap<String, Object> makeDependencyBetweenSourceAndTarget(Item sourceItem, Item targetItem,
			String sourceTeamContainerId, String targetTeamContainerId, String type, Boolean isTfs, String dpType,Object link) {
		String keyName = "";
		List<Item> sourceAndTarget = new ArrayList<>();
		sourceAndTarget.add(sourceItem);
		sourceAndTarget.add(targetItem);
		HashMap<String, Object> dataa = new HashMap<>();
		keyName = "inbound".equals(dpType) ? "source" : "target";
		Item selectedItem = "inbound".equals(dpType) ? sourceItem : targetItem;
		for (TeamContainer teams : selectedItem.getTeamContainers()) {
			if (teams.getId().equals(sourceTeamContainerId) & dpType.equals("inbound")
					|| teams.getId().equals(targetTeamContainerId) & dpType.equals("outbound")) {
				dataa.put("dptype", dpType);
				dataa.put("id" + keyName, selectedItem.getId());
				dataa.put("type" + keyName, selectedItem.getType());
				dataa.put("jiraid" + keyName, selectedItem.getJiraId());
				dataa.put("tfsid" + keyName, selectedItem.getTfsId());
				dataa.put("jirakey" + keyName, selectedItem.getJiraKey());
				dataa.put("tfsURL" + keyName, selectedItem.getTfsURL());
				dataa.put("jiraURL" + keyName, selectedItem.getJiraURL());
				dataa.put("externalReferenceURL" + keyName, selectedItem.getExternalReferenceURL() != null ?
						selectedItem.getExternalReferenceURL() : "");
				dataa.put("title" + keyName, selectedItem.getTitle());
				dataa.put("teamlabel" + keyName, teams.getTeam().getLabel());
				dataa.put("teamtitle" + keyName, teams.getTeam().getTitle());
				dataa.put("teamcolor" + keyName, teams.getTeam().getColor());
				dataa.put("sprintLabel" + keyName, teams.getContainer().getLabel());
				dataa.put("sprintTitle" + keyName, teams.getContainer().getTitle());
				dataa.put("Status" + keyName, selectedItem.getStatus().getTitle());
				dataa.put("category" + keyName, selectedItem.getStatus().getCategory());
				dataa.put("Color" + keyName, selectedItem.getStatus().getColor());
				dataa.put("RelationType", type);
				
				if(PropertyValidator.isValid(link)) {
					if(link instanceof ItemLink){
					    ItemLink itemLink = (ItemLink)link;
	                    dataa.put("linkId", itemLink.getId());
	                    if(PropertyValidator.isValid(itemLink.getAlmLinkId())) {
	                        dataa.put("almLinkId", String.valueOf(itemLink.getAlmLinkId()));
	                    }
	                    dataa.put("customId", String.valueOf(itemLink.getCustomId()));
					}
					if(link instanceof ItemJiraDependency) {
						ItemJiraDependency jD = (ItemJiraDependency)link;
						dataa.put("linkId", jD.getId());
						if(PropertyValidator.isValid(jD.getJiraDependencyId())) {
						    dataa.put("jiraDependencyId", String.valueOf(jD.getJiraDependencyId()));
                        }
					}
				}
				
			}

		}
		return dataa;
	}
	
	private void updateTcInLinksOnDrag(Item requestItem) {
		try {
			if (requestItem.getTeamContainers() != null && requestItem.getTeamContainers().size() > 0 && requestItem.getTeamContainers().get(0).getId() != null) {
				
				List<ItemLink> links = itemLinkRepository
						.findByTargetUserStoryIdOrSourceUserStoryId(requestItem.getId(), requestItem.getId());
				
				if (PropertyValidator.isValid(links)) {
					for (int i = 0; i < links.size(); i++) {
						if (links.get(i).getSourceUserStoryId() != null && links.get(i).getSourceUserStoryId().equals(requestItem.getId())) {
							links.get(i).setSourceTeamContainerId(requestItem.getTeamContainers().get(0).getId());
						}
						if (links.get(i).getTargetUserStoryId() != null && links.get(i).getTargetUserStoryId().equals(requestItem.getId())) {
							links.get(i).setTargetTeamContainerId(requestItem.getTeamContainers().get(0).getId());
						}
						
					}
				}
				itemLinkRepository.save(links);
			}
		

		} catch (Exception e) {

			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
		}

	}
	
	@RequestMapping(value = { "/save/ussequence" })
	public Item saveUSSeqeunce(@RequestBody Item requestItem) {
		
		Item storedItem = itemRepository.findOne(requestItem.getId());
		savedItem = itemRepository.findOne(requestItem.getId());
		
		boolean updateJira = Boolean.FALSE;
		boolean updateDate = Boolean.TRUE;
		
		if(requestItem.getParent() != null && storedItem.getParent() != null && !storedItem.getParent().equals(requestItem.getParent())) {
			updateJira = Boolean.TRUE;
		}
		storedItem.setParent(requestItem.getParent());
		
		if (PropertyValidator.isValid(requestItem.getTeamContainers())) {
		  if (PropertyValidator.isValid(storedItem.getTeamContainers())) {
		    if (!storedItem.getTeamContainers().get(0).equals(requestItem.getTeamContainers().get(0))) {
                //Flag for Jira
                updateJira = Boolean.TRUE;
            }
			storedItem.setContainer(storedItem.getTeamContainers().get(0).getContainer());
			storedItem.setTeam(storedItem.getTeamContainers().get(0).getTeam());
			// Same container: sprint dates are kept
			if (storedItem.getContainer().equals(requestItem.getTeamContainers().get(0).getContainer())) {
			    updateDate = Boolean.FALSE;
            }
		  }
		  else if(!PropertyValidator.isValid(storedItem.getTeamContainers()) && PropertyValidator.isValid(requestItem.getTeamContainers()))
          {
              //Flag this for Jira
		      updateJira = Boolean.TRUE;
          }
		  storedItem.setSequence(requestItem.getSequence());
		  storedItem.setTeamContainers(requestItem.getTeamContainers());
		  //If item is drop on the sprint
		  planService.updateTcInLinksOnChangeCell(requestItem);
		  if (PropertyValidator.isValid(requestItem.getTeamContainers().get(0).getContainer())) {
			  Container container =  containerRepository.findOne(requestItem.getTeamContainers().get(0).getContainer().getId());
			  if (PropertyValidator.isValid(container)) {
				  requestItem.getTeamContainers().get(0).setContainer(container);
			  }
		  }
		} else {
			//Do not set Jira Flag for the backlog change
		  storedItem.setBacklogSequence(requestItem.getBacklogSequence());
		}
		
		String sessionId = requestItem.getSessionBoards().get(0).getId();
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionId);
		//Sprint dates are reapplied unless the item stays in the same container
		if (updateDate) {
			storedItem.applySprintDates(sessionBoard.getSession(), null, null);
		}
		
		storedItem.setMetaMap(requestItem.getMetaMap());
		storedItem.setJiraFieldMap(requestItem.getJiraFieldMap());
		storedItem = itemRepository.save(storedItem);
		
		// Copy the stored Jira keys back onto the request item
		requestItem.setJiraId(storedItem.getJiraId());
		requestItem.setJiraKey(storedItem.getJiraKey());
		requestItem.setJiraProjectKey(storedItem.getJiraProjectKey());
		
		item = storedItem;
		item.setJiraFieldMap(requestItem.getJiraFieldMap());
		if (Boolean.TRUE.equals(sessionBoard.getSession().getAlmEnabled()) && updateJira) {
			saveItemInJira(sessionBoard, true, Optional.ofNullable("tcsequence"));
		}
		else {
			item = null;
			savedItem = null;
		}
			
		storedItem.setMetaMap(requestItem.getMetaMap());
		
		return storedItem;
	}
}
