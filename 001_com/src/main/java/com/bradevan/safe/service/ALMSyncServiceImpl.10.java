package com.bradevan.safe.service;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraProjectStatuses;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraTransition;
import com.bradevan.safe.alm.jira.bo.JiraTransitionWrapper;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private ImportUtil importUtil;
    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private AlmAccountRepository almAccountRepository;
    @Autowired
    private TeamContainerRepository teamContainerRepository;
    @Autowired
    private ItemLinkRepository itemLinkRepository;
    @Autowired
    private TFSservice tfsService;
    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

    private Item updateDependencyStatusBasedOnItemStatus(
            Item item, Item savedItem, Session session,
            Map<String, Status> linkStatusMap,
            Map<String, Set<String>> openOrResolveDependenciesMap) {

        // sub item : item link
        if (PropertyValidator.isValid(savedItem) && Item.USER_STORY.equals(savedItem.getType()) &&
                PropertyValidator.isValid(session.getSubItemLinkStatusDependentOn()) &&
                !session.getSubItemLinkStatusDependentOn().equals("-1")) {


            // The two flags never both become true: resolving needs the new category to be "Done"
            // and the saved one to differ, while reopening needs the saved category to be "Done"
            // and the new one to differ.
            boolean resolveSubItemDependencies = false;
            boolean openSubItemDependencies = false;

            if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && item.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(item.getStatus().getCategory()))
                resolveSubItemDependencies = true;

            //item re-open then re-open depedency check
            if (session.getReOpenDependencyIfSubItemReOpen()
                    && PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && savedItem.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(item.getStatus().getCategory()))
                openSubItemDependencies = true;


            //resolve / open subitem item's dependencies
            if (openSubItemDependencies || resolveSubItemDependencies) {
                // for updating item link wfStatus
                List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
                // "-1" turns the feature off, as checked above. Otherwise this value tells the
                // check which side of the link follows the item.
                String key = session.getSubItemLinkStatusDependentOn();
                List<ItemLink> itemLinks = new ArrayList<>();
                itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(savedItem.getId(), savedItem.getId());

                List<ItemLink> linksToBeUpdated = new ArrayList<>();
                if (PropertyValidator.isValid(itemLinks)) {

                    for (ItemLink itemLink : itemLinks) {

                        //checking if the items are opposite
                        boolean ignoreIfWrongItem = true;
                        // A true result means the link does not depend on this item in the
                        // configured direction, so it is skipped.
                        ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, item.getId(), kendisLinkTypes, key, session);

                        //checking if item links are already manually resolved and check for session config
                        if ((session.getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved()) || ignoreIfWrongItem)
                            continue;

                        // The old status is captured before it is overwritten so the history entry
                        // records the transition.
                        String linkOldStatus = itemLink.getStatus();

                        itemLink.setStatus(resolveSubItemDependencies ? "Resolved" : "Open");
                        itemLink.setWfStatus(resolveSubItemDependencies ? linkStatusMap.get("Done") : linkStatusMap.get("ToDo"));

                        // item history
                        KendisUtils.addChanges(item, itemLink, linkOldStatus);

                        // resolved on and jira status change for dependencies bulk sync system integration
                        if (resolveSubItemDependencies){
                            // resolvedOn is stamped on resolve and cleared on reopen, so it only
                            // has a value while the link is resolved.
                            itemLink.setResolvedOn(new Date());
                            if(PropertyValidator.isValid(itemLink.getAlmLinkId())){
                                // Links that exist in the ALM are collected here so the caller can
                                // change their status there in bulk. The set must already exist in
                                // the map.
                                Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
                                resolveLinks.add(itemLink.getAlmLinkId());
                            }
                        } else {
                            itemLink.setResolvedOn(null);
                            if(PropertyValidator.isValid(itemLink.getAlmLinkId())){
                                Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
                                openLinks.add(itemLink.getAlmLinkId());
                            }
                        }
                        // The manual flag is cleared so that later automatic changes are not
                        // skipped by the ignoreUpdateIfManualResolved checks.
                        itemLink.setIsManuallyResolved(false);

                        linksToBeUpdated.add(itemLink);
                    }

                    itemLinkRepository.save(linksToBeUpdated);
                }
            }
        }

        // "Item" : "kendisItem" (Feature)
        if (PropertyValidator.isValid(savedItem) && Item.FEATURE.equals(savedItem.getType())&&
                PropertyValidator.isValid(session.getItemLinkStatusDependentOn()) &&
                !session.getItemLinkStatusDependentOn().equals("-1")) {

            boolean resolveItemDependencies = false;
            boolean openItemDependencies = false;

            if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && item.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(item.getStatus().getCategory()))
                resolveItemDependencies = true;

            //item re-open then re-open depedency check
            if (session.getReOpenDependencyIfItemReOpen()
                    && PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && savedItem.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(item.getStatus().getCategory()))
                openItemDependencies = true;


            //resolve / open item's dependencies
            if (openItemDependencies || resolveItemDependencies) {

                // for updating item link wfStatus
                List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
                String key = session.getItemLinkStatusDependentOn();
                List<ItemLink> itemLinks = new ArrayList<>();

                //sourceTeamContainerId / targetTeamContainerId containing team container ids
                List<String> tcIds = new ArrayList<>();
                // With no team containers the id list stays empty, and the query below then uses
                // empty in-lists.
                if(PropertyValidator.isValid(savedItem.getTeamContainers())){
                    savedItem.getTeamContainers().forEach(tc -> {
                        if(PropertyValidator.isValid(tc)) tcIds.add(tc.getId());
                    });
                }

                // Feature links are matched on either the source or the target team container of
                // the saved item.
                itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds,tcIds));

                List<ItemLink> linksToBeUpdated = new ArrayList<>();
                if (PropertyValidator.isValid(itemLinks)) {

                    for (ItemLink itemLink : itemLinks) {

                        //checking if the items are opposite
                        boolean ignoreIfWrongItem = true;

                        // Feature links are found by team container, so links whose dependent side
                        // is a user story are skipped here. Those links are handled by the sub
                        // item branch above.
                        if((session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Source.toString())
                                && PropertyValidator.isValid(itemLink.getSourceUserStoryId()))
                                || (session.getItemLinkStatusDependentOn().equals(Session.DependencyStatusOption.Target.toString())
                                && PropertyValidator.isValid(itemLink.getTargetUserStoryId())))
                            continue;

                        ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, item.getId(), kendisLinkTypes, key, session);

                        //checking if item links are already manually resolved and for session config
                        if ((session.getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved()) || ignoreIfWrongItem)
                            continue;

                        String linkOldStatus = itemLink.getStatus();

                        itemLink.setStatus(resolveItemDependencies ? "Resolved" : "Open");
                        itemLink.setWfStatus(resolveItemDependencies ? linkStatusMap.get("Done") : linkStatusMap.get("ToDo"));

                        // item history
                        KendisUtils.addChanges(item, itemLink, linkOldStatus);

                        // resolved on and jira status change for dependencies bulk sync system integration
                        if (resolveItemDependencies){
                            itemLink.setResolvedOn(new Date());
                            if(PropertyValidator.isValid(itemLink.getAlmLinkId())){
                                Set<String> resolveLinks = openOrResolveDependenciesMap.get("Resolved");
                                resolveLinks.add(itemLink.getAlmLinkId());
                            }
                        }
                        else {
                            itemLink.setResolvedOn(null);
                            if(PropertyValidator.isValid(itemLink.getAlmLinkId())){
                                Set<String> openLinks = openOrResolveDependenciesMap.get("Open");
                                openLinks.add(itemLink.getAlmLinkId());
                            }
                        }
                        itemLink.setIsManuallyResolved(false);

                        linksToBeUpdated.add(itemLink);

                    }

                    if(PropertyValidator.isValid(linksToBeUpdated))
                        itemLinkRepository.save(linksToBeUpdated);
                }
            }
        }

        return item;
    }

    /**
     * Collects the sprint ids of the mappers and finds the board items mapped to those sprints or
     * versions. Each such child then gets a team container that matches its mapper's team and
     * container, taken from the parent or newly created.
     */
    @Override
    public void setItemsAccordingToItemSyncMapper(String sessionBoardId, List<ItemSyncMapper> itemSyncMappers) {
        List<String> jiraContainerIds = new ArrayList<>();
        for (ItemSyncMapper itemSyncMapper : itemSyncMappers) {
            if (PropertyValidator.isValid(itemSyncMapper.getSprint()))
                jiraContainerIds.add(itemSyncMapper.getSprint().getJiraId());
        }
        
        List<SessionBoard> boards = new ArrayList<SessionBoard>();
        Set<Item> mappedParentItems = new HashSet<Item>();
        List<Item> parentItems = new ArrayList<Item>();
        // The long division happens before the Double is built, so the fraction is dropped. For
        // example, 1234567890000 ns gives 12345678.0. Every container created in one call gets
        // this same sequence.
        Double sysSequence = new Double(System.nanoTime() / 100000);
        boards.add(new SessionBoard(sessionBoardId));
        
        if (PropertyValidator.isValid(jiraContainerIds)) {
            List<Item> childItems = getItemsByMapJiraFieldId(sessionBoardId, jiraContainerIds);
            if (PropertyValidator.isValid(childItems)) {
                Set<String> parentIds = new HashSet<String>();
                for (Item item : childItems) {
                    if (PropertyValidator.isValid(item.getParent()) && PropertyValidator.isValid(item.getParent().getId()))
                        parentIds.add(item.getParent().getId());
                }
                // The ids are deduplicated, so all parents load in one query.
                parentItems = itemRepository.findItemByIdIn(new ArrayList<>(parentIds));
                // Each child's parent reference is replaced by the fully loaded parent. This gives
                // the team container lookup below the parent's containers.
                for (Item parentiItem : parentItems) {
                    for (Item childItem : childItems) {
                        if (PropertyValidator.isValid(childItem.getParent())
                                && parentiItem.getId().equals(childItem.getParent().getId())) {
                            childItem.setParent(parentiItem);
                        }
                    }
                }
            }
            if (PropertyValidator.isValid(childItems)) {
            	for (Item item : childItems) {
            		try {
                        Item parentItem =null;
                        // Finding the parent relies on Item.equals matching a new Item built from
                        // the child's parent reference against the loaded parents.
                        if(parentItems.indexOf(new Item(item.getParent()))>-1){
                    		parentItem = parentItems.get(parentItems.indexOf(new Item(item.getParent())));
                    			if(!PropertyValidator.isValid(parentItem.getTeamContainers())) parentItem.setTeamContainers(new ArrayList<TeamContainer>());
                    		
                    		if(PropertyValidator.isValid(item.getMapJiraFields()) && (PropertyValidator.isValid(item.getMapJiraFields().get("sprint"))||
                    				PropertyValidator.isValid(item.getMapJiraFields().get("version")))){
                    			JiraSprint jSprint = (JiraSprint) item.getMapJiraFields().get("sprint");
                    			boolean itemMapped = false;
                    			// The first mapper whose sprint jiraId equals the child's sprint
                    			// is used.
                    			Optional<ItemSyncMapper> itemSyncMapper =
                    					itemSyncMappers.stream().filter(x -> PropertyValidator.isValid(x.getSprint())&&x.getSprint().getJiraId().equals(jSprint.getJiraId())).findFirst();
                    			if(itemSyncMapper.isPresent() && PropertyValidator.isValid(itemSyncMapper.get())){
                    				if(PropertyValidator.isValid(parentItem.getTeamContainers()))
                    					for(TeamContainer parentTeamContainer : parentItem.getTeamContainers()){
                    						// A parent container is reused only when both team and
                    						// container match. That way sibling children mapped by
                    						// the same sprint share one container.
                    						if(PropertyValidator.isValid(parentTeamContainer) && parentTeamContainer.getTeam().equals(itemSyncMapper.get().getTeam()) && 
                    								parentTeamContainer.getContainer().equals(itemSyncMapper.get().getContainer())){
                    							if(!PropertyValidator.isValid(item.getTeamContainers()))item.setTeamContainers(new ArrayList<TeamContainer>());
                    							item.getTeamContainers().add(parentTeamContainer);
                    							itemMapped = true;
                    							break;
                    						}
                    					}
                    				// No matching container was found on the parent, so a new one
                    				// is created with activity suspended. It replaces the child's
                    				// list and is added to the parent, and the parent is marked
                    				// for saving.
                    				if(!itemMapped){
                    					TeamContainer teamContainer = new TeamContainer();
                    					teamContainer.setTeam(itemSyncMapper.get().getTeam());
                    					teamContainer.setContainer(itemSyncMapper.get().getContainer());
                    					teamContainer.setSequence(sysSequence);
                    					teamContainer.setSuspendActivity(true);
                    					teamContainer = teamContainerRepository.save(teamContainer);
                    					item.setTeamContainers(new ArrayList<TeamContainer>());
                    					item.getTeamContainers().add(teamContainer);
                    					parentItem.getTeamContainers().add(teamContainer);
                    					// Only parents that received a new container are
                    					// collected, so unchanged parents are not written back.
                    					mappedParentItems.add(parentItem);
                    				}
                    			}
                    		}
                    	}
            		}catch (Exception e) {
                        String err = StringUtils.getTraceString(e);
                        LOGGER.error(" :: Error While converting Jira Child issue ..  "+err);
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", err);
                    }
                }
            	// All matched children are saved, including those that received no container.
            	itemRepository.save(childItems);
            	itemRepository.save(mappedParentItems);
            }
        }
    }

    @Override
    public List<Item> getItemsByMapJiraFieldId(String sessionBoardId, List<String> jiraFieldIds) {
        List<SessionBoard> boards = new ArrayList<SessionBoard>();
        boards.add(new SessionBoard(sessionBoardId));
        // An item matches when it is on the board and either its mapped version or its mapped
        // sprint has one of the given jira ids.
        Criteria crt = new Criteria().andOperator(
                Criteria.where("sessionBoards").in(boards), new Criteria().orOperator(
                Criteria.where("mapJiraFields.version.jiraId").in(jiraFieldIds),Criteria.where("mapJiraFields.sprint.jiraId").in(jiraFieldIds))
        );
        Query query = new Query();
        query.addCriteria(crt);
        List<Item> items = mongoTemplate.find(query,Item.class);
         return items;
    }

    /**
     * Both arguments are JSON arrays of objects with an "id" field. Returns false when
     * PropertyValidator accepts the set of sublist ids that are missing from superList, and true
     * otherwise. For example, sublist [{"id":1},{"id":2}] against superList [{"id":1}] leaves
     * {2.0}.
     */
    private boolean isDifferent(String sublist, String superList) {
        Gson gson = new Gson();
        Set<Object> superIds = new HashSet<Object>();
        // Gson reads untyped JSON numbers as Double. So an id of 1 becomes 1.0 and never equals
        // the string "1" from the other list.
        List<Object> superObjects = gson.fromJson(superList, List.class);
        for (Object object : superObjects) {
            LinkedTreeMap<?, ?> map = (LinkedTreeMap<?, ?>) object;
            superIds.add(map.get("id"));
        }
        Set<Object> subIds = new HashSet<Object>();
        List<Object> subObjects = gson.fromJson(sublist, List.class);
        for (Object object : subObjects) {
            LinkedTreeMap<?, ?> map = (LinkedTreeMap<?, ?>) object;
            subIds.add(map.get("id"));
        }
        if (PropertyValidator.isValid(Sets.difference(subIds, superIds))) {
            return false;
        } else {
            return true;

        }
    }

    private boolean isDifferentObject(String object1, String object2) {
        JSONObject obj1;
        JSONObject obj2;
        try {
            obj1 = new JSONObject(object1);
            obj2 = new JSONObject(object2);
            // Unparseable input, a missing or null id on either side, or unequal ids all count as
            // different. A numeric id and a string id never compare equal.
            if (obj1.isNull("id") || obj2.isNull("id") || !obj1.get("id").equals(obj2.get("id"))) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return true;
    }

    /**
     * Both arguments must be JSON arrays of strings. A numeric or object element makes the cast
     * throw ClassCastException, which is not caught here.
     */
    private boolean isDifferentArray(String sublist, String superList) {
        Gson gson = new Gson();
        Set<String> superIds = new HashSet<String>();
        List<Object> superObjects = gson.fromJson(superList, List.class);
        for (Object object : superObjects) {
            superIds.add((String) object);
        }
        Set<String> subIds = new HashSet<String>();
        List<Object> subObjects = gson.fromJson(sublist, List.class);
        for (Object object : subObjects) {
            subIds.add((String) object);
        }
        if (PropertyValidator.isValid(Sets.difference(subIds, superIds))) {
            return false;
        } else {
            return true;

        }
    }

    @Deprecated
    private Item getItemFromJiraIssue(JiraIssue jIssue, Map<String, Object> fields, Set<ItemJiraFieldMap> extraFields) {
    	
		return null;
	}
    
    @Override
    public JiraProjectStatuses retrieveProjectStatusesFromJira(String prjKey, AlmAccount almAcc, String sessionId){
        JiraProjectStatuses prjStatus = new JiraProjectStatuses();

        prjStatus.setProjectKey(prjKey);
        // The statuses come back from ImportUtil grouped under the project key's issue types.
        prjStatus.setIssueType(importUtil.retrieveJiraStatuses(prjKey, almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(),almAcc));
        prjStatus.setSessionBoardId(sessionId);

        return prjStatus;
    }

    @Override
    public JiraIssue retrieveJiraIssueById(String issueId, AlmAccount almAcc) {
        String response = importUtil.retrieveJiraIssueById(almAcc.getUrl(), issueId, almAcc.getUsername(), almAcc.getPassword(), almAcc);
        Gson gson = new Gson();
        JiraIssue jIssue = gson.fromJson(response, JiraIssue.class);
        JiraIssue2 jIssue2 = gson.fromJson(response, JiraIssue2.class);
        jIssue.setMapFields(jIssue2.getFields());
        return jIssue;
    }
    
    @Override
    public JiraIssue2 retrieveJiraIssue(String issueId, AlmAccount almAcc) {
        String response = importUtil.retrieveJiraIssueById(almAcc.getUrl(), issueId, almAcc.getUsername(), almAcc.getPassword(), almAcc);
        Gson gson = new Gson();
        JiraIssue2 jIssue2 = gson.fromJson(response, JiraIssue2.class);
        return jIssue2;
    }

    @Override
    public JiraIssue retrieveJiraIssueById(String issueId, String url, String username, String password, AlmAccount almAccount) {
        String response = importUtil.retrieveJiraIssueById(url, issueId, username, password, almAccount);
        Gson gson = new Gson();
        JiraIssue jIssue = gson.fromJson(response, JiraIssue.class);
        JiraIssue2 jIssue2 = gson.fromJson(response, JiraIssue2.class);
        jIssue.setMapFields(jIssue2.getFields());
        return jIssue;
    }

    @Override
    public List<JiraTransition> retrieveTransitionsByIssueId(String issueId, AlmAccount almAcc) {
        return retrieveTransitionsByIssueId(issueId, almAcc, almAcc.getUsername(), almAcc.getPassword());
    }

    @Override
    public List<JiraTransition> retrieveTransitionsByIssueId(String issueId, AlmAccount almAcc, String username,
            String password) {
        // The url always comes from the account. Only the credentials can be overridden by the
        // caller.
        String response = importUtil.retrieveTransitionsByIssueId(almAcc.getUrl(), issueId, username, password, almAcc);
        Gson gson = new Gson();
        JiraTransitionWrapper transWrapper = gson.fromJson(response, JiraTransitionWrapper.class);
        return transWrapper.getTransitions();
    }
    
    @Override
	public List<AlmAccount> fetchJiraAccount(boolean activeOnly) {
		List<AlmAccount> almAccounts;
		// Accounts with no isActive value are returned together with the active ones.
		if(activeOnly){
			almAccounts = almAccountRepository.findByIsActiveOrIsActiveIsNull(true);
		}else{
			almAccounts = almAccountRepository.findAll();
		}
		return  almAccounts;
	}
   
    @Override
   	public AlmAccount fetchAlmAccount(String accId) {
   		return almAccountRepository.findOne(accId);
   	}
    
}
