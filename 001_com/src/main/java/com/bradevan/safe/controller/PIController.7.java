package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Item.Actions;
import com.bradevan.safe.persistence.entity.Item.Type;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import static com.bradevan.safe.utils.PropertyValidator.isValid;

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/pi")
public class PIController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
	
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	@Autowired
	private ContainerRepository containerRepository;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	
	@RequestMapping(value = "/updateItemTeamContainer", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateItemTeamContainer(@RequestBody final HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<String, Object>();

        final String parentChange = (String) payload.get("parentChange");

        final String teamChange = (String) payload.get("teamChange");

        final String tfsSprintChange = (String) payload.get("tfsSprintChange");
        final String tfsSprintPath = (String) payload.get("tfsSprintPath");
        final String tfsAreaPath = (String) payload.get("tfsAreaPath");
        final String tfsProjectId = (String) payload.get("tfsProjectId");
        final String tfsProject = (String) payload.get("tfsProject");
        final String igonreAreaPath = (String) payload.get("igonreAreaPath");
        final ArrayList<String> tfsAreaPathsForTeam = (ArrayList<String>) payload.get("tfsAreaPathsForTeam");
        final Boolean includeSubAreaPaths = (Boolean) payload.get("includeSubAreaPaths");

        final String itemId = (String) payload.get("itemId");
        final String parentId = (String) payload.get("parentId");
        final String teamContainerStr = (String) payload.get("addTC");
        final boolean changeParent = isValid(parentChange) && parentChange.equals("true") ? true : false;
        boolean setSequence = false;
        double sequence = 0;
        String sequenceKey = "";
        if (payload.get("sequence") != null) {
            setSequence = true;
            sequence = Double.parseDouble((String) payload.get("sequence"));
            sequenceKey = (String) payload.get("sequenceKey");
        }

        boolean isChildTeamContainerUpdate = false;

        String metaMap = (String) payload.get("metaMap");
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
        };
        HashMap<String, Object> _meta = gson.fromJson(metaMap, T.getType());

        // Jira field mapping sent from the UI
        String jiraFieldsJson = (String) _meta.get("itemJiraFields");
        ItemJiraFieldMap jiraField = null;
        if (isValid(jiraFieldsJson)) {
            jiraField = gson.fromJson(jiraFieldsJson, ItemJiraFieldMap.class);
        }

        // child to be changed
        final String updateChildId = (String) payload.get("childId");
        final HashMap<String, Object> removeTC = (HashMap<String, Object>) payload.get("removeTC");
        Item item = this.itemRepository.findById(itemId);
        if(null!=item.getKendisId() && item.getFields()!=null && _meta.containsKey("popupLinkedARTs") ) {
        	item.getFields().put("popupLinkedARTs", _meta.get("popupLinkedARTs"));
        	_meta.remove("popupLinkedARTs");
        }
        if (item.getPhoenixSequence() == null)
            item.setPhoenixSequence(item.maxPhoenixSequence());

        SessionBoard sessionBoard = this.sessionBoardRepository.findOne(item.getSessionBoards().get(0).getId());

        Item movingStory = null;
        String oldParentId = null;
        String oldParenKendistId = null;

        if (item.getParent() != null) {
            oldParentId = item.getParent().getTfsId();
            oldParenKendistId = item.getParent().getId();
            movingStory = item;
        }

        item.setMetaMap(metaMap);
        List<Item> childs = null;

        boolean avoidParentLog = false;

        if (updateChildId != null && !updateChildId.equals("all") && !updateChildId.equals("teamcontainer")) {
            Item child = this.itemRepository.findById(updateChildId);
            childs = new ArrayList<Item>();
            childs.add(child);
            if (changeParent) {
                oldParentId = child.getParent().getTfsId();
                oldParenKendistId = child.getParent().getId();
                movingStory = child;
                child.setParent(item);
            }

            if (isValid(teamChange) && !teamChange.equals("true"))
                avoidParentLog = true;
        }

        // Keep the story's container and team in sync with its first team container
        if (item.getType().equals(Type.UserStory.name()) && isValid(item.getTeamContainers())) {
            item.setContainer(item.getTeamContainers().get(0).getContainer());
            item.setTeam(item.getTeamContainers().get(0).getTeam());
        }

        TeamContainer teamContainer = null;
        TeamContainer removedTC = null;
        if (removeTC != null) {
            final String removeTCId = (String) removeTC.get("id");
            List<TeamContainer> teamContainers = item.getTeamContainers();
            if (teamContainers != null) {
                for (int i = 0; i < teamContainers.size(); i++) {
                    TeamContainer tc = teamContainers.get(i);
                    if (tc.getId().equals(removeTCId)) {
                        removedTC = teamContainers.remove(i);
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
                childs = this.itemRepository.findByParentAndTeamContainersIn(parent, tcs);
            }
            if (removeChild != null && removeChild && childs != null) {
                for (Item child : childs) {
                    child.setTeamContainers(new ArrayList<TeamContainer>());
                }
            }
        }

        Container oldContainer = null;
        Team oldTeam = null;

        final HashMap<String, String> childPreviousAreaPathMap = new HashMap<String, String>();

        // If swim lane update is there
        if (teamContainerStr != null) {
            ObjectMapper mapper = new ObjectMapper();

            try {
                teamContainer = mapper.readValue(teamContainerStr, TeamContainer.class);
            } catch (JsonParseException e) {

            } catch (JsonMappingException e) {

            } catch (IOException e) {

            }

            if (item.getType().equals(Type.Feature.name()) && isValid(teamContainer.getId())) {
                isChildTeamContainerUpdate = true;
                
                TeamContainer old = this.teamContainerRepository.findOne(teamContainer.getId());
                if (old != null) {
                    oldContainer = old.getContainer();
                    oldTeam = old.getTeam();
                }
            }

            teamContainer.setContainer(this.containerRepository.findOne(teamContainer.getContainer().getId()));
            teamContainer = this.teamContainerRepository.save(teamContainer);

            if (updateChildId != null && updateChildId.equals("teamcontainer")) {
                ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
                TeamContainer tc = new TeamContainer();
                tc.setId(teamContainer.getId());
                tcs.add(tc);
                Item parent = new Item();
                parent.setId(item.getId());
                childs = this.itemRepository.findByParentAndTeamContainersIn(parent, tcs);
            }

            List<TeamContainer> itemTeamContainers = item.getTeamContainers();
            if (itemTeamContainers == null) {
                itemTeamContainers = new ArrayList<TeamContainer>();
                item.setTeamContainers(itemTeamContainers);
            }

            if (item.getParent() != null) {
                if (itemTeamContainers != null) {
                    itemTeamContainers.clear();
                }

                List<ItemLink> allItemLinks = new ArrayList<ItemLink>();
                List<ItemLink> outboundItemLinks = item.getItemLinks();
                if (isValid(outboundItemLinks)) {
                    for (int i = 0; i < outboundItemLinks.size(); i++) {
                        ItemLink link = outboundItemLinks.get(i);
                        link.setSourceTeamContainerId(teamContainer.getId());
                        if (isValid(parentId)) {
                            link.setSourceFeatureId(parentId);
                        } else {
                            link.setSourceFeatureId(item.getParent().getId());
                        }

                    }
                    allItemLinks.addAll(outboundItemLinks);
                }

                List<ItemLink> inboundItemLinks = this.itemLinkRepository.findByTargetUserStoryId(item.getId());
                if (isValid(inboundItemLinks)) {

                    for (int i = 0; i < inboundItemLinks.size(); i++) {
                        ItemLink link = inboundItemLinks.get(i);
                        link.setTargetTeamContainerId(teamContainer.getId());
                        if (isValid(parentId)) {
                            link.setTargetFeatureId(parentId);
                        } else {
                            link.setTargetFeatureId(item.getParent().getId());
                        }
                    }
                    allItemLinks.addAll(inboundItemLinks);
                }

                if (isValid(allItemLinks)) {
                    this.itemLinkRepository.save(allItemLinks);
                    responseJson.put("updatedLinks", allItemLinks);
                }
            }

            HashMap<String, Boolean> duplicationCheckMapTeamContainer = new HashMap<String, Boolean>();

            for (int i = 0; i < itemTeamContainers.size(); i++) {
                TeamContainer tc = itemTeamContainers.get(i);
                int index = -1;

                if (tc == null) {
                    index = i;
                } else {
                    if (tc.getId().equals(teamContainer.getId())) {
                        index = i;
                    }

                    if (isValid(tc.getTeam()) && isValid(tc.getContainer())) {
                        String key = tc.getTeam().getId() + ":" + tc.getContainer().getId();
                        if (tc.getTeam().getId().equals(teamContainer.getTeam().getId())
                                && tc.getContainer().getId().equals(teamContainer.getContainer().getId())) {
                            index = i;
                        } else if (isValid(duplicationCheckMapTeamContainer.get(key))) {
                            index = i;
                        }
                        if (index > -1) {
                            duplicationCheckMapTeamContainer.put(key, true);
                        }
                    } else {
                        index = i;
                    }
                }

                if (index > -1 && index < itemTeamContainers.size()) {

                    itemTeamContainers.remove(index);

                    // reduce the counter
                    i--;
                }
            }
            itemTeamContainers.add(teamContainer);

            /**
             * If parent is being moved. all childs should go to the newly configured
             * TeamContainer
             */
            if (childs != null) {

                List<TeamContainer> citemTeamContainers = new ArrayList<TeamContainer>();
                citemTeamContainers.add(teamContainer);
                // Also update the child-inbound-outbound links
                ArrayList<ItemLink> inboundDeps = new ArrayList<ItemLink>();
                ArrayList<ItemLink> outboundDeps = new ArrayList<ItemLink>();

                for (Item child : childs) {
                    
                    // Change TfsProject and TfsProjectId, if available update AreaPath and
                    // IterationPath as well
                    if (isValid(tfsProjectId) && isValid(tfsProject)) {
                        String previousChildProject = child.getTfsProjectId();
                        String previousChildAreaPath = child.getTfsAreaPath();
                        childPreviousAreaPathMap.put(child.getId(), previousChildAreaPath);

                        child.setTfsProjectId(tfsProjectId);
                        child.setTfsProject(tfsProject);

                        if (!isValid(tfsSprintChange) || !tfsSprintChange.equals("true")) {

                        } else {

                            if (tfsAreaPath != null && !tfsAreaPath.equals(previousChildAreaPath)) {
                                String _areaPath = null;
                                if (isValid(tfsAreaPathsForTeam)) {
                                    _areaPath = tfsAreaPathsForTeam.stream().filter(ap -> ap.equals(previousChildAreaPath))
                                            .findAny().orElse(null);
                                }
                                if (includeSubAreaPaths != null && includeSubAreaPaths && isValid(previousChildAreaPath)
                                        && previousChildAreaPath.startsWith(tfsAreaPath + "\\")) {
                                    _areaPath = previousChildAreaPath;
                                }
                                // Reassign the area path only when the previous one is not kept
                                if (_areaPath == null && isValid(tfsSprintPath)) {
                                    String project = tfsSprintPath.substring(0, tfsSprintPath.indexOf("\\"));
                                    if (!sessionBoard.getSession().getAreaPathDisabled()) {
                                        if (isValid(tfsAreaPath))
                                            child.setTfsAreaPath(tfsAreaPath);
                                        else
                                            child.setTfsAreaPath(project);
                                    } else if (previousChildProject != null && !previousChildProject.equals(tfsProjectId)) {
                                        if (isValid(tfsAreaPath))
                                            child.setTfsAreaPath(tfsAreaPath);
                                        else
                                            child.setTfsAreaPath(project);
                                    }
                                }
                            }

                            // Sprint Change
                            child.setTfsIterationPath(tfsSprintPath);
                        }
                    }
                    
                    List<ItemLink> itemLinks = child.getItemLinks();
                    if (isValid(itemLinks)) {

                        for (int i = 0; i < itemLinks.size(); i++) {
                            ItemLink link = itemLinks.get(i);
                            link.setSourceTeamContainerId(teamContainer.getId());
                            link.setSourceFeatureId(item.getId());
                        }

                        outboundDeps.addAll(itemLinks);
                    }

                    itemLinks = this.itemLinkRepository.findByTargetUserStoryId(child.getId());

                    if (isValid(itemLinks)) {

                        for (int i = 0; i < itemLinks.size(); i++) {
                            ItemLink link = itemLinks.get(i);
                            link.setTargetTeamContainerId(teamContainer.getId());
                            link.setTargetFeatureId(item.getId());
                        }

                        inboundDeps.addAll(itemLinks);
                    }
                    
                    // Keep the child's current container and team before reassigning its team containers
                    if(isValid(child.getTeamContainers())) {
                    	child.setContainer(child.getTeamContainers().get(0).getContainer());
                    	child.setTeam(child.getTeamContainers().get(0).getTeam());
                    }
                    
                    child.setTeamContainers(citemTeamContainers);

                    child.putLastUpdatedValue(Actions.teamContainer.name(), teamContainer);

                }

                if (isValid(outboundDeps))
                    this.itemLinkRepository.save(outboundDeps);

                if (isValid(inboundDeps)) {
                    this.itemLinkRepository.save(inboundDeps);
                    responseJson.put("updatedLinks", inboundDeps);
                }
            }

            responseJson.put("teamContainer", teamContainer);

            if (!avoidParentLog)
                item.putLastUpdatedValue(Actions.teamContainer.name(), teamContainer);

            if (oldContainer != null) {
                item.putLastUpdatedValue("oldContainer", oldContainer);
                if(!isValid(item.getContainer()))
                    item.setContainer(oldContainer);
            }

            if (oldTeam != null) {
                item.putLastUpdatedValue("oldTeam", oldTeam);
                if(!isValid(item.getTeam()))
                    item.setTeam(oldTeam);
            }
        }

        if (setSequence) {
            if (sequenceKey.equals("sequence"))
                item.setSequence(sequence);
            else
                item.setBacklogSequence(sequence);
        }

        if (parentId != null && item.getType().equals(Type.UserStory.name())) {
            Item parent = new Item();
            parent.setId(parentId);
            item.setParent(parent);
        }

        String movingTfsId = null;
        String movingTfsProject = null;

        List<Item> tfsItemsToBeUpdated = new ArrayList<Item>();

        String[] oldPaths = { null, null };

        if (movingStory != null) {
            oldPaths = this.putAreaPathInItem(movingStory, sessionBoard, payload);
            movingTfsId = movingStory.getTfsId();
            movingTfsProject = movingStory.getTfsProject();
        }

        if (isValid(item.getTeamContainers()))
            System.out.println("teamContainerBeforeSave : " + item.getTeamContainers().get(0).getId());

        Session session = null;

        if (isValid(item.getSessionBoards())) {
            session = item.getSessionBoards().get(0).getSession();
        }

        Date itemStartDate = null;
        Date itemEndDate = null;
        if (_meta.containsKey("startDateStr") && _meta.containsKey("endDateStr")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                itemStartDate = sdf.parse((String) _meta.get("startDateStr"));
                itemEndDate = sdf.parse((String) _meta.get("endDateStr"));
                // For story only, feature date will be sync'd with child update.
                if (item.getType().equals(Type.UserStory.name())) {
                    item.setStartDate(itemStartDate);
                    item.setEndDate(itemEndDate);
                }
            } catch (ParseException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }
        if (!item.getType().equals(Type.Feature.name())) {
            if (session != null && item.storySprintChanged()) {
                item.applySprintDates(session, itemStartDate, itemEndDate);
            }
        } else if (childs != null && session != null) {
            _meta.put("event", "Child-Update-Event");
            _meta.put("syncId", UUID.randomUUID());
            _meta.put("type", Type.UserStory.name());
            _meta.put("oldParentId", oldParenKendistId);
            _meta.put("newParentId", item.getId());
            _meta.put("parentChange", !item.getId().equals(oldParenKendistId) ? true : false);
            _meta.put("newIndex", "0");
            _meta.remove("childId");
            String storyMeta = gson.toJson(_meta);
            for (Item child : childs) {
                if (child.storySprintChanged()
                        || (child.getContainer() != null && !child.getContainer().equals(oldContainer))) {
                    child.applySprintDates(session, itemStartDate, itemEndDate);
                    if (!isValid(child.getMetaMap())) {
                        child.setMetaMap(storyMeta);
                    }
                }
            }
        }

        int emptyCard = -1;
        item = this.itemRepository.save(item);
        if (isValid(item.getTeamContainers()))
            System.out.println("teamContainerAfterSave : " + item.getTeamContainers().get(0).getId());

        // Collect the saved items for the TFS update
        if (!item.getType().equals(Type.Feature.name())) {
            tfsItemsToBeUpdated.add(item);
            emptyCard = tfsItemsToBeUpdated.size() - 1;
        }

        if (childs != null) {
            if (childs.size() == 1) {
                Item child = childs.get(0);
                child = this.itemRepository.save(child);
                responseJson.put("child", child);
                tfsItemsToBeUpdated.add(child);
                emptyCard = tfsItemsToBeUpdated.size() - 1;
            } else {
                responseJson.put("childs", childs);
                tfsItemsToBeUpdated.addAll(this.itemRepository.save(childs));
            }
        }

        responseJson.put("item", item);
        responseJson.put("newGroup", _meta.get("newGroup"));

        this.updateTFSOnDragDrop(item, sessionBoard, payload, tfsItemsToBeUpdated, parentId, oldParentId, movingTfsId, movingTfsProject,
                oldPaths[0], oldPaths[1], childPreviousAreaPathMap, changeParent, isChildTeamContainerUpdate);

        updateJiraOnDragDrop(item, childs, teamContainer, removedTC, "true".equals(parentChange) ? oldParenKendistId : null, jiraField, sessionBoard);

        if (emptyCard > -1 && tfsItemsToBeUpdated.get(emptyCard).getType().equals(Type.UserStory.name())) {
            List<String> parents = new ArrayList<String>();
            if (tfsItemsToBeUpdated.get(emptyCard).storySprintChanged()
                    || tfsItemsToBeUpdated.get(emptyCard).storyTeamChanged()) {
                parents.add(tfsItemsToBeUpdated.get(emptyCard).getParent().getId());
            }
            if (oldParenKendistId != null
                    && !tfsItemsToBeUpdated.get(emptyCard).getParent().getId().equals(oldParenKendistId)) {
                parents.add(oldParenKendistId);
            }
            responseJson.put("removedTcKeys",
                    customRepositoryImpl.removeEmptyCards(parents, true));
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

}
