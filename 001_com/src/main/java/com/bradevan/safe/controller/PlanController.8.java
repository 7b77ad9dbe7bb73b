package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// Endpoints that save and remove item-to-container associations, plus simple lookups for
// containers and teams.
@RestController
@RequestMapping("/plan")
public class PlanController {

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private ContainerRepository containerRepository;
    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    @Autowired
    private PlanService planService;

    protected Item savedItem = null;
    protected Item item = null;

    @RequestMapping(value =  "/save/association")
    public Item saveAssociation(@RequestBody Item newItem) {

        final SecureUser secureUser = (SecureUser)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        final User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");


        Item savedItem = itemRepository.findOne(newItem.getId());

        if(savedItem.getPhoenixSequence() == null) {
           savedItem.setPhoenixSequence(savedItem.maxPhoenixSequence());
        }

        TeamContainer teamContainer = new TeamContainer();
        teamContainer.setId(newItem.getTeamContainers().get(0).getId());
        teamContainer.setContainer(newItem.getTeamContainers().get(0).getContainer());
        teamContainer.setTeam(newItem.getTeamContainers().get(0).getTeam());
        teamContainer.setSequence(newItem.getTeamContainers().get(0).getSequence());

        newItem.getTeamContainers().get(0).setIsActive(true);
        teamContainer.setIsActive(true);

        if(PropertyValidator.isValid(teamContainer.getId())) {
            TeamContainer savedTC = teamContainerRepository.findOne(teamContainer.getId());
            teamContainer.setOriginItemId(savedTC.getOriginItemId());
            teamContainer.setDuplicateOfId(savedTC.getDuplicateOfId());
        }

        teamContainer =  teamContainerRepository.save(teamContainer);


        String sessionId = newItem.getSessionBoards().get(0).getId();
       SessionBoard sessionBoard  =  sessionBoardRepository.findOne(sessionId);


        if(!PropertyValidator.isValid(savedItem.getTeamContainers())) {
            savedItem.setTeamContainers(new ArrayList<>());
        }

        if(!PropertyValidator.isValid( newItem.getTeamContainers().get(0).getId())) {
            savedItem.getTeamContainers().add(teamContainer);
        } else {
            int index = savedItem.getTeamContainers().indexOf(teamContainer);

            if(index > -1) {
                savedItem.putLastUpdatedValue("oldContainer", savedItem.getTeamContainers().get(index).getContainer());
                savedItem.putLastUpdatedValue("oldTeam",  savedItem.getTeamContainers().get(index).getTeam());

                savedItem.setTeam( savedItem.getTeamContainers().get(index).getTeam());
                savedItem.setContainer( savedItem.getTeamContainers().get(index).getContainer());

                savedItem.getTeamContainers().get(index).setContainer(newItem.getTeamContainers().get(0).getContainer());
                savedItem.getTeamContainers().get(index).setTeam(newItem.getTeamContainers().get(0).getTeam());
                savedItem.getTeamContainers().get(index).setSequence(newItem.getTeamContainers().get(0).getSequence());
                savedItem.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
            }

        }

        if("nexus".equals(sessionBoard.getSession().getSessionType())) {
            savedItem.getTeamContainers().clear();
            savedItem.getTeamContainers().add(teamContainer);
        }

        savedItem.setMetaMap(newItem.getMetaMap());

        savedItem = itemRepository.save(savedItem);
        final Item requestItem = newItem;
        final Item itemToSync = savedItem;

        Gson gson = new Gson();
        Type T = new TypeToken<HashMap<String, Object>>(){}.getType();
        HashMap<String, String> paramMap =  gson.fromJson(newItem.getMetaMap(), T);

        boolean  kendisOnly = true;

        final TeamContainer finalTc = teamContainer;


        final String eventType = paramMap.get("event");
        if( PropertyValidator.isValid(sessionBoard.getSession().getAlmEnabled()) && sessionBoard.getSession().getAlmEnabled() && PropertyValidator.isValid(savedItem.getJiraProjectKey())) {

        new Thread(new Runnable() {
            @Override
            public void run() {


                String sessionId = requestItem.getSessionBoards().get(0).getId();

                if(PropertyValidator.isValid(eventType) && eventType.equals("CrossCellSort")) {
                    planService.updateOnDragDrop(itemToSync, null, sessionId, loggedInUser, finalTc, true, null,  null );
                } else {
                    planService.updateOnDragDrop(itemToSync, null, sessionId, loggedInUser, finalTc, false, null,  null );

                }
            }

        }).start();

            kendisOnly = false;

        }


        if(kendisOnly) {
            if (PropertyValidator.isValid(eventType) && eventType.equals("CrossCellSort")) {
                planService.updateChildrenInTcs(sessionBoard, finalTc);
            }
        }


        Item item = itemRepository.findOne(newItem.getId());

        return  item;

    }



    @RequestMapping(value =  "/remove/association")
    public Item removeAssociation(@RequestBody Item item) {

        final SecureUser secureUser = (SecureUser)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        final User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");


        final TeamContainer teamContainer = teamContainerRepository.findOne(item.getTeamContainers().get(0).getId());

        Item savedItem = null;
        if(PropertyValidator.isValid(item.getType()) && item.getType().equals("Feature")) {

                List<TeamContainer>  tms = new ArrayList<>();
                tms.add(teamContainer);

                List<Item>  userstories = itemRepository.findByTypeAndParentAndTeamContainersIn(Item.USER_STORY, item, tms);


                for(Item us :  userstories) {
                    List<TeamContainer>  tmpUSTCs = new ArrayList<>();
                    List<TeamContainer>  usTCs = us.getTeamContainers();
                    for(int i=0; i< usTCs.size(); i++) {
                        TeamContainer usTC = usTCs.get(i);
                        us.getTeamContainers().remove(teamContainer);

                        if ( usTC.getId().equals(teamContainer.getId())) {
                            tmpUSTCs.add(usTC);
                        }
                    }

                    us.getTeamContainers().removeAll(tmpUSTCs);
                }

               final List<Item> savedStories = itemRepository.save(userstories);

               List<ItemLink> itemLinks = null;
                itemLinks = itemLinkRepository.findBySourceTeamContainerIdOrTargetTeamContainerId(teamContainer.getId(), teamContainer.getId());
                KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
                List<Item> itemsNeedToUpdated = itemRepository.findByItemLinksIn(itemLinks);

                if(PropertyValidator.isValid((itemsNeedToUpdated))) {
                    for (Item linkedItem : itemsNeedToUpdated) {

                        linkedItem.getItemLinks().removeAll(itemLinks);

                    }


                    itemRepository.save(itemsNeedToUpdated);
                }


                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        planService.moveItemsToBacklogInJira(savedStories, teamContainer, loggedInUser);
                    }

                }).start();



            } else if (PropertyValidator.isValid(item.getType()) && item.getType().equals(Item.USER_STORY)) {

                List<ItemLink> itemLinks = null;
                savedItem = itemRepository.findOne(item.getId());

                itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(savedItem.getId(), savedItem.getId());

                if(PropertyValidator.isValid(itemLinks)) {
                    List<Item> linkedItems = itemRepository.findByItemLinksIn(itemLinks);

                    if (PropertyValidator.isValid(linkedItems)) {

                        for (Item linkedItem : linkedItems) {

                            linkedItem.getItemLinks().removeAll(itemLinks);

                        }

                        itemRepository.save(linkedItems);

                    }
                }

                if(PropertyValidator.isValid(savedItem.getJiraId())) {
                    final List<Item> items = new ArrayList<>();
                    items.add(savedItem);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            planService.moveItemsToBacklogInJira(items, teamContainer, loggedInUser);
                        }

                    }).start();

                }

            }

        savedItem = itemRepository.findOne(item.getId());
        savedItem.setMetaMap(item.getMetaMap());

        List<TeamContainer>  tmpTCs = new ArrayList<>();
        for (TeamContainer itmTC : savedItem.getTeamContainers()) {
            if (itmTC.getId().equals(teamContainer.getId())) {
                tmpTCs.add(itmTC);
            }

        }

        savedItem.getTeamContainers().removeAll(tmpTCs);


        String itemMetaMap = item.getMetaMap();
        savedItem = itemRepository.save(savedItem);
        savedItem.setMetaMap(itemMetaMap);

        return  savedItem;
    }


    @RequestMapping(value =  "/containers")
    public List<Container> getContainers() {

        return containerRepository.findAll();

    }

    @RequestMapping(value =  "/save/container")
    public Container saveContainers(@RequestBody Container container) {

        return containerRepository.save(container);

    }



    @RequestMapping(value = "/container/{id}")
    public Container getContainer(@PathVariable("id") String id) {
        Container container = containerRepository.findOne(id);
        return container;
    }

    @RequestMapping(value =  "/teams")
    public List<Team> getTeams() {
        List<Team> teams =  teamRepository.findAll();
        return teams;

    }

    @RequestMapping(value = "/team/{id}")
    public Team getTeam(@PathVariable("id") String id) {
        Team team = teamRepository.findOne(id);

        return team;

    }

}
