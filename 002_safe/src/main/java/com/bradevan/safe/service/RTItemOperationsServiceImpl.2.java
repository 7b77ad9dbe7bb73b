package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);

    @Autowired
    private BacklogItemRepository backlogItemRepository;
    @Autowired
    private RTItemTfsSyncService itemTfsSyncService;

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> deleteItem(HashMap<String, Object> params) throws Exception {
        // The only entry ever put here is "success" = true; repository failures outside the
        // guarded blocks leave as exceptions instead.
        Map<String, Object> result = new HashMap<String, Object>();


        String releaseTrainId = (String) params.get("releaseTrainId");
        String almAccountId = (String) params.get("almAccountId");
        List<String> itemIds = (List<String>) params.get("itemIds");
        // An absent flag means false, so a bare request takes the last mode: delete the items and
        // unlink their neighbours.
        Boolean removeFromCollection = Boolean.FALSE;
        Boolean deleteChildren = Boolean.FALSE;
        if (params.containsKey("removeFromCollection"))
            removeFromCollection = (Boolean) params.get("removeFromCollection");
        if (params.containsKey("deleteChildren"))
            deleteChildren = (Boolean) params.get("deleteChildren");

        List<BacklogItem> deleteList = new ArrayList<BacklogItem>();

        // Ids with no stored item are dropped here, so unknown ids are ignored rather than
        // rejected.
        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(itemIds);
        if (removeFromCollection) {
            ArrayList<BacklogItem> allItemsToSave = new ArrayList<BacklogItem>();
            ArrayList<String> allItemIds = new ArrayList<String>();

            for (BacklogItem item : backlogItems) {

                // The train is removed before anything else so that the emptiness check at the end
                // of this loop sees the item's remaining trains. For example, an item in T1 and T2
                // removed from T1 keeps T2 and is saved; an item only in T1 is left with an empty
                // map and is deleted.
                item.getArtRelationMap().remove(releaseTrainId);
                allItemsToSave.add(item);
                allItemIds.add(item.getId());

                //Recursively checking all of its children within the ART
                ArrayList<BacklogItem> allChildren = new ArrayList<BacklogItem>();
                // A new map for each top-level item, so a descendant shared by two selected items
                // is collected once per item.
                HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
                if (PropertyValidator.isValid(item.getChildRelationMap()) && PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
                    List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);

                    ArrayList<String> childIds = new ArrayList<String>();
                    for (BaseItemLink link : childrenLinks)
                        if (link instanceof BaseItemLink)
                            childIds.add(link.getBacklogItemId().toString());

                    if (PropertyValidator.isValid(childIds))
                        this.getRecursiveChildren(childIds, allChildren, releaseTrainId, duplicationCheckMap);
                }

                // Descendants are detached from this train only and are deleted only when no other
                // train still holds them.
                if (PropertyValidator.isValid(allChildren))
                    for (BacklogItem child : allChildren) {
                        child.getArtRelationMap().remove(releaseTrainId);
                        allItemsToSave.add(child);
                        child.getChildRelationMap().remove(releaseTrainId);
                        child.getParentRelationMap().remove(releaseTrainId);

                        allItemIds.add(child.getId());

                        if (!PropertyValidator.isValid(child.getArtRelationMap()) || child.getArtRelationMap().isEmpty())
                            deleteList.add(child);
                    }
                // Cleared only after the descendants were gathered, since the walk above reads
                // this train's child links.
                item.getChildRelationMap().remove(releaseTrainId);

                if (PropertyValidator.isValid(item.getParentRelationMap().get(releaseTrainId))) {
                    List<BaseItemLink> parentLinks = item.getParentRelationMap().get(releaseTrainId);

                    ArrayList<String> parentIDs = new ArrayList<String>();
                    for (BaseItemLink link : parentLinks)
                        if (link instanceof BaseItemLink)
                            parentIDs.add(link.getBacklogItemId().toString());

                    if (PropertyValidator.isValid(parentIDs)) {
                        List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                        for (BacklogItem parent : parentItems) {
                            // Parents lose their link to this item in this train only; their links
                            // in other trains stay.
                            parent.removeChildLink(releaseTrainId, item.getId());
                            allItemsToSave.add(parent);
                        }
                    }
                }

                item.getParentRelationMap().remove(releaseTrainId);

                if (!PropertyValidator.isValid(item.getArtRelationMap()) || item.getArtRelationMap().isEmpty())
                    deleteList.add(item);
            }

            // A failure here is logged and the saves and deletes below still run.
            try {
                this.removeItemReferenceFromOtherItems(allItemIds, releaseTrainId);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }

            if (PropertyValidator.isValid(deleteList)) {
                // Items bound for deletion are taken out of the save list so they are not written
                // back just before being removed.
                allItemsToSave.removeAll(deleteList);
            }

            if (PropertyValidator.isValid(allItemsToSave))
                backlogItemRepository.save(allItemsToSave);
        } else {
            // Cascade: the selected items and every descendant in every train are deleted.
            if (deleteChildren) { //cascade delete
                ArrayList<BacklogItem> allItemsDelete = new ArrayList<BacklogItem>();
                ArrayList<String> allItemIds = new ArrayList<String>();

                for (BacklogItem item : backlogItems) {

                    allItemsDelete.add(item);
                    allItemIds.add(item.getId());

                    //Recursively checking all of its children across all release trains
                    ArrayList<BacklogItem> allChildren = new ArrayList<BacklogItem>();
                    // This map is shared by the descendant walk and the parent scan below, so a
                    // parent id already met as a descendant is not fetched again as a parent.
                    HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
                    if (PropertyValidator.isValid(item.getChildRelationMap())) {

                        ArrayList<String> _childIds = new ArrayList<String>();
                        Set<String> releaseTrains = item.getChildRelationMap().keySet();
                        for (String _releaseTrainId : releaseTrains) {
                            List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(_releaseTrainId);
                            if (PropertyValidator.isValid(childrenLinks))
                                for (BaseItemLink link : childrenLinks) {
                                    // The same child linked in several trains is queued once.
                                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                        _childIds.add(link.getBacklogItemId().toString());
                                    }
                                }
                        }

                        if (PropertyValidator.isValid(_childIds))
                            this.getRecursiveChildrenAllReleaseTrains(_childIds, allChildren, duplicationCheckMap);

                        if (PropertyValidator.isValid(allChildren))
                            for (BacklogItem child : allChildren) {
                                allItemsDelete.add(child);
                                allItemIds.add(child.getId());
                            }

                    }

                    if (PropertyValidator.isValid(item.getParentRelationMap())) {
                        ArrayList<BacklogItem> parentsToUpdate = new ArrayList<BacklogItem>();
                        ArrayList<String> parentIDs = new ArrayList<String>();
                        Set<String> releaseTrains = item.getParentRelationMap().keySet();
                        for (String _releaseTrainId : releaseTrains) {
                            List<BaseItemLink> parentLinks = item.getParentRelationMap().get(_releaseTrainId);
                            if (PropertyValidator.isValid(parentLinks))
                                for (BaseItemLink link : parentLinks) {
                                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                        parentIDs.add(link.getBacklogItemId().toString());
                                    }
                                }
                        }

                        if (PropertyValidator.isValid(parentIDs)) {
                            List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                            for (BacklogItem parent : parentItems) {
                                Set<String> _releaseTrains = parent.getChildRelationMap().keySet();
                                for (String _releaseTrainId : _releaseTrains) {
                                    parent.removeChildLink(_releaseTrainId, item.getId());
                                }
                                parentsToUpdate.add(parent);
                            }
                        }

                        // Parents are saved per item, before anything is deleted.
                        if (PropertyValidator.isValid(parentsToUpdate))
                            backlogItemRepository.save(parentsToUpdate);
                    }

                }

                // Both calls share one try block, so if reference removal throws, the dependency
                // handling is skipped and the delete still goes ahead.
                try {
                    // Passes null here where the collection branch passes the train id.
                    this.removeItemReferenceFromOtherItems(allItemIds, null);
                    itemTfsSyncService.handleDependenciesOnDeleteItems(allItemsDelete);
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                backlogItemRepository.delete(allItemsDelete);
            } else {  //reshuffle relations
                ArrayList<BacklogItem> allItemsDelete = new ArrayList<BacklogItem>();
                ArrayList<String> allItemIds = new ArrayList<String>();

                for (BacklogItem item : backlogItems) {

                    allItemsDelete.add(item);
                    allItemIds.add(item.getId());

                    // Shared by the child and parent passes: an id linked both as child and parent
                    // is handled only in the child pass.
                    HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
                    //1. For each child of the deleted item
                    if (PropertyValidator.isValid(item.getChildRelationMap())) {
                        ArrayList<BacklogItem> childrenToUpdate = new ArrayList<BacklogItem>();
                        ArrayList<String> childIDs = new ArrayList<String>();

                        Set<String> releaseTrains = item.getChildRelationMap().keySet();
                        for (String _releaseTrainId : releaseTrains) {//ChildRelationMap
                            List<BaseItemLink> childLinks = item.getChildRelationMap().get(_releaseTrainId);
                            if (PropertyValidator.isValid(childLinks))
                                for (BaseItemLink link : childLinks) {
                                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                        childIDs.add(link.getBacklogItemId().toString());
                                    }
                                }
                        }

                        if (PropertyValidator.isValid(childIDs)) {

                            List<BacklogItem> childItems = backlogItemRepository.findByIdIn(childIDs);
                            for (BacklogItem child : childItems) {
                                Set<String> _releaseTrains = child.getParentRelationMap().keySet();
                                for (String _releaseTrainId : _releaseTrains) {
                                    child.removeParentLink(_releaseTrainId, item.getId());
                                }
                                childrenToUpdate.add(child);
                            }
                        }

                        //delete all of its relations with parent
                        if (PropertyValidator.isValid(childrenToUpdate))
                            backlogItemRepository.save(childrenToUpdate);
                    }

                    //2. For each parent of the deleted item
                    if (PropertyValidator.isValid(item.getParentRelationMap())) {
                        ArrayList<BacklogItem> parentsToUpdate = new ArrayList<BacklogItem>();
                        ArrayList<String> parentIDs = new ArrayList<String>();

                        Set<String> releaseTrains = item.getParentRelationMap().keySet();
                        for (String _releaseTrainId : releaseTrains) {
                            List<BaseItemLink> parentLinks = item.getParentRelationMap().get(_releaseTrainId);
                            if (PropertyValidator.isValid(parentLinks))
                                for (BaseItemLink link : parentLinks) {
                                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                        parentIDs.add(link.getBacklogItemId().toString());
                                    }
                                }
                        }

                        if (PropertyValidator.isValid(parentIDs)) {
                            List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                            for (BacklogItem parent : parentItems) {
                                Set<String> _releaseTrains = parent.getChildRelationMap().keySet();
                                for (String _releaseTrainId : _releaseTrains) {
                                    parent.removeChildLink(_releaseTrainId, item.getId());
                                }
                                parentsToUpdate.add(parent);
                            }
                        }

                        //delete all of its relations with parent
                        if (PropertyValidator.isValid(parentsToUpdate))
                            backlogItemRepository.save(parentsToUpdate);
                    }

                }

                try {
                    this.removeItemReferenceFromOtherItems(allItemIds, null);
                    itemTfsSyncService.handleDependenciesOnDeleteItems(allItemsDelete);
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                backlogItemRepository.delete(allItemsDelete);
            }
        }


        // Filled only in the collection branch; runs after the save so detached items with no
        // train left are removed last.
        if (PropertyValidator.isValid(deleteList))
            backlogItemRepository.delete(deleteList);

        result.put("success", true);
        return result;
    }
    /**
     * Collects every descendant across all trains, one repository call per level of each branch.
     * Ids are marked in the map before they are queued, so each descendant is fetched at most once
     * and a cycle among descendants ends the walk instead of recursing without end. The ids passed
     * in are added without a map check; the caller is expected to have marked them.
     */
    private void getRecursiveChildrenAllReleaseTrains(ArrayList<String> childIds, ArrayList<BacklogItem> allChildren, HashMap<String, String> duplicationCheckMap) {
        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(childIds);

        for (BacklogItem item : backlogItems) {
            allChildren.add(item);

            if (PropertyValidator.isValid(item.getChildRelationMap())) {
                ArrayList<String> _childIds = new ArrayList<String>();

                Set<String> releaseTrains = item.getChildRelationMap().keySet();
                for (String releaseTrainId : releaseTrains) {
                    List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);

                    if (PropertyValidator.isValid(childrenLinks))
                        for (BaseItemLink link : childrenLinks) {
                            if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                _childIds.add(link.getBacklogItemId().toString());
                            }
                        }
                }

                if (PropertyValidator.isValid(_childIds))
                    getRecursiveChildrenAllReleaseTrains(_childIds, allChildren, duplicationCheckMap);
            }
        }
    }

    /**
     * Same walk as above but follows only the child links of the given train, so descendants
     * reachable only through other trains are not collected.
     */
    private void getRecursiveChildren(ArrayList<String> childIds, ArrayList<BacklogItem> allChildren, String releaseTrainId, HashMap<String, String> duplicationCheckMap) {
        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(childIds);

        for (BacklogItem item : backlogItems) {
            allChildren.add(item);

            // An item with no child links in this train ends its branch.
            if (PropertyValidator.isValid(item.getChildRelationMap()) && PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
                List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);

                ArrayList<String> _childIds = new ArrayList<String>();
                for (BaseItemLink link : childrenLinks) {
                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                        _childIds.add(link.getBacklogItemId().toString());
                    }
                }

                if (PropertyValidator.isValid(_childIds))
                    getRecursiveChildren(_childIds, allChildren, releaseTrainId, duplicationCheckMap);
            }
        }
    }
}
