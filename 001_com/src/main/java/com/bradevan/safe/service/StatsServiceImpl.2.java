package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Statistics service implementation. Among others it builds the scope-change and
 * dependency figures per board, and the items grouped by status.
 */
@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

    @Autowired
    private StateRepository stateRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    /**
     * Builds, for each active board, the scope change against the board of the same session in the
     * previous state, and the dependency counts of its item links. Returns "boardsDependencyData"
     * and "boardsScopChangeData", each keyed by session id.
     */
    private HashMap<String, Object> boardScopChangeData(List<SessionBoard> allActiveSessionBoards,
                                                        List<IssueType> issueTypes, Map<String, String> allSessionidsMapBySessionBoardIds) {

        List<State> allStates = stateRepository.findAll();
        State prevState = null;
        HashMap<String, Object> scopeChangeDataMapByBoardId = new HashMap<>();
        HashMap<String, Object> dependencyDataMapByBoardId = new HashMap<>();
        HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
        // Issue types with the same id keep the last one in the list.
        issueTypes.forEach((IssueType issueType1) -> {
            IssueType type = issueTypeMapById.put(issueType1.getId(), issueType1);
        });
        HashMap<String, Status> boardStatusMap = new HashMap<>();
        List<Status> allStatuses = statusRepository.findAll();
        if (allStatuses != null) {
            allStatuses.forEach(status -> {
                // Statuses are keyed by the string form of their id, because DBRef ids are looked
                // up below through String.valueOf.
                Status status1 = boardStatusMap.put(String.valueOf(status.getId()), status);
            });
        }

        for (SessionBoard activeSessionBoard : allActiveSessionBoards) {
            for (State s : allStates) {
                // A Draft board has no previous state, so no item can count as Removed and every
                // current feature or story counts as Added.
                if (activeSessionBoard.getState().getTitle().equalsIgnoreCase("Draft")) {
                    prevState = null;
                    break;
                } else if (activeSessionBoard.getState().getTitle().equalsIgnoreCase("Close")) {
                    // Close looks back two sequence steps and every other state one, so a Close
                    // board at sequence 5 compares with the state at 3 and any other board at 5
                    // compares with 4. The check reads the board's state, not s, so the loop only
                    // searches for the state with the wanted sequence.
                    if (s.getSequence() == activeSessionBoard.getState().getSequence() - 2){
                        prevState = s;
                        break;
                    }
                } else {
                    if (s.getSequence() == activeSessionBoard.getState().getSequence() - 1){
                        prevState = s;
                        break;
                    }
                }
            }

            Session session = activeSessionBoard.getSession();
            // Queried even for a Draft board; the result is used only when prevState is set.
            SessionBoard prevSessionBoard = sessionBoardRepository.findOneBySessionAndState(session, prevState);
            List<DBObject> rawItems = getPiReportItemsSorted(activeSessionBoard);
            List<DBObject> previousStateItems = null;
            if(prevState != null) {
                previousStateItems = getPiReportItemsSorted(prevSessionBoard);
            }
            HashMap<String, Object> currentStateItemsMapById = new HashMap<>();
            // Link ids are collected from every item of the board, one per reference, so an item
            // linked twice counts twice in the dependency figures.
            ArrayList<String> itemsLinksArrayIds = new ArrayList<>();
            ArrayList<ObjectId> itemsLinksArrayObjectIds = new ArrayList<>();


            if (rawItems != null) {
                for (DBObject rawItem : rawItems) {
                    if (rawItem.get("originItemId") != null) {
                        // An item copied from another keeps both its origin id and its own id as
                        // keys, so a previous item can be matched by either one.
                        currentStateItemsMapById.put(String.valueOf(rawItem.get("originItemId")), rawItem);
                        currentStateItemsMapById.put(String.valueOf(rawItem.get("_id")), rawItem);
                    } else {
                        currentStateItemsMapById.put(String.valueOf(rawItem.get("_id")), rawItem);
                    }
                    if (rawItem.get("itemLinks") != null) {
                        List<DBRef> itemLinksRef = (List<DBRef>) rawItem.get("itemLinks");
                        for (int k = 0; k < itemLinksRef.size(); k++) {
                            DBRef linksRef = itemLinksRef.get(k);
                            itemsLinksArrayIds.add(String.valueOf(linksRef.getId()));
                            // ObjectId(String) throws IllegalArgumentException when the link id is
                            // not a 24-digit hex string.
                            ObjectId obj = new ObjectId(String.valueOf(String.valueOf(linksRef.getId())));
                            itemsLinksArrayObjectIds.add(obj);
                        }
                    }
                }
            }
            //scope change data
            HashMap<String, Object> previousStateItemsMapById = new HashMap<>();
            // Entries are created on the first count only, so a board with no changes yields an
            // empty map. Each entry always has both "Added" and "Removed", starting at 0.
            HashMap<String, Object> scopeChangeData = new HashMap<>();
            // Each previous item that has no match on the current board counts as Removed. Its key
            // is also recorded so the added pass below can find it.
            if (previousStateItems != null) {
                for (DBObject previousRawItem : previousStateItems) {
                    if (previousRawItem.get("originItemId") != null) {
                        previousStateItemsMapById.put(String.valueOf(previousRawItem.get("originItemId")), previousRawItem);
                        if (currentStateItemsMapById.get(previousRawItem.get("originItemId")) == null) {
                            // Only features and user stories are counted; items of any other type
                            // never change the scope figures.
                            if (previousRawItem.get("type").equals(Item.FEATURE)) {
                                //need to check issueType
                                if (previousRawItem.get("issueType") == null && issueTypeMapById.get("-100") != null) {
                                    if (scopeChangeData.get("Scope Changes-Features") == null) {
                                        HashMap<String, Object> addRemoveData = new HashMap<>();
                                        addRemoveData.put("Added", 0);
                                        addRemoveData.put("Removed", 0);
                                        scopeChangeData.put("Scope Changes-Features", addRemoveData);
                                    }
                                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Features");
                                    getFeatureData.put("Removed", (int) getFeatureData.get("Removed") + 1);
                                } else if (previousRawItem.get("issueType") != null) {
                                    IssueType issueType = null;
                                    DBRef issueTypeRef = (DBRef) previousRawItem.get("issueType");
                                    if (PropertyValidator.isValid(issueTypeRef)) {
                                        String issueTypeId = String.valueOf(issueTypeRef.getId());
                                        String title = null;
                                        // A feature whose issue type is not in the given list is
                                        // skipped, so only known types get a "Scope
                                        // Changes-<title>" entry.
                                        issueType = issueTypeMapById.get(issueTypeId);
                                        if (issueType != null) {
                                            title = "Scope Changes-" + issueType.getTitle();
                                            if (scopeChangeData.get((title)) == null) {
                                                HashMap<String, Object> addRemoveData = new HashMap<>();
                                                addRemoveData.put("Added", 0);
                                                addRemoveData.put("Removed", 0);
                                                scopeChangeData.put(title, addRemoveData);
                                            }
                                            HashMap<String, Object> getCartTypeData = (HashMap<String, Object>) scopeChangeData.get(title);
                                            getCartTypeData.put("Removed", (int) getCartTypeData.get("Removed") + 1);
                                        }
                                    }
                                }
                            } else if (previousRawItem.get("type").equals(Item.USER_STORY)) {
                                if (scopeChangeData.get("Scope Changes-Stories") == null) {
                                    HashMap<String, Object> addRemoveData = new HashMap<>();
                                    addRemoveData.put("Added", 0);
                                    addRemoveData.put("Removed", 0);
                                    scopeChangeData.put("Scope Changes-Stories", addRemoveData);
                                }
                                HashMap<String, Object> getStoryData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Stories");
                                getStoryData.put("Removed", (int) getStoryData.get("Removed") + 1);
                            }
                        }
                    } else {
                        previousStateItemsMapById.put(String.valueOf(previousRawItem.get("_id")), previousRawItem);
                        if (currentStateItemsMapById.get(String.valueOf(previousRawItem.get("_id"))) == null) {
                            if (previousRawItem.get("type").equals(Item.FEATURE)) {
                                //need to check issueType
                                if (previousRawItem.get("issueType") == null && issueTypeMapById.get("-100") != null) {
                                    if (scopeChangeData.get("Scope Changes-Features") == null) {
                                        HashMap<String, Object> addRemoveData = new HashMap<>();
                                        addRemoveData.put("Added", 0);
                                        addRemoveData.put("Removed", 0);
                                        scopeChangeData.put("Scope Changes-Features", addRemoveData);
                                    }
                                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Features");
                                    getFeatureData.put("Removed", (int) getFeatureData.get("Removed") + 1);
                                } else if (previousRawItem.get("issueType") != null) {
                                    IssueType issueType = null;
                                    DBRef issueTypeRef = (DBRef) previousRawItem.get("issueType");
                                    if (PropertyValidator.isValid(issueTypeRef)) {
                                        String issueTypeId = String.valueOf(issueTypeRef.getId());
                                        String title = null;
                                        issueType = issueTypeMapById.get(issueTypeId);
                                        if (issueType != null) {
                                            title = "Scope Changes-" + issueType.getTitle();
                                            if (scopeChangeData.get((title)) == null) {
                                                HashMap<String, Object> addRemoveData = new HashMap<>();
                                                addRemoveData.put("Added", 0);
                                                addRemoveData.put("Removed", 0);
                                                scopeChangeData.put(title, addRemoveData);
                                            }
                                            HashMap<String, Object> getCartTypeData = (HashMap<String, Object>) scopeChangeData.get(title);
                                            getCartTypeData.put("Removed", (int) getCartTypeData.get("Removed") + 1);
                                        }
                                    }
                                }
                            } else if (previousRawItem.get("type").equals(Item.USER_STORY)) {
                                if (scopeChangeData.get("Scope Changes-Stories") == null) {
                                    HashMap<String, Object> addRemoveData = new HashMap<>();
                                    addRemoveData.put("Added", 0);
                                    addRemoveData.put("Removed", 0);
                                    scopeChangeData.put("Scope Changes-Stories", addRemoveData);
                                }
                                HashMap<String, Object> getStoryData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Stories");
                                getStoryData.put("Removed", (int) getStoryData.get("Removed") + 1);
                            }
                        }
                    }

                }
            }

            // Runs after the removed pass, which fills previousStateItemsMapById. Each current
            // item with no match on the previous board counts as Added. With no previous board
            // every item counts, so 4 stories give "Scope Changes-Stories" = {Added 4, Removed 0}.
            if (rawItems != null) {
                for (DBObject rawItem : rawItems) {
                    if (rawItem.get("originItemId") != null) {
                        if (previousStateItemsMapById.get(rawItem.get("originItemId")) == null) {
                            if (rawItem.get("type").equals(Item.FEATURE)) {
                                if (rawItem.get("issueType") == null && issueTypeMapById.get("-100") != null) {
                                    if (scopeChangeData.get("Scope Changes-Features") == null) {
                                        HashMap<String, Object> addRemoveData = new HashMap<>();
                                        addRemoveData.put("Added", 0);
                                        addRemoveData.put("Removed", 0);
                                        scopeChangeData.put("Scope Changes-Features", addRemoveData);
                                    }
                                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Features");
                                    getFeatureData.put("Added", (int) getFeatureData.get("Added") + 1);
                                } else if (rawItem.get("issueType") != null) {
                                    IssueType issueType = null;
                                    DBRef issueTypeRef = (DBRef) rawItem.get("issueType");
                                    if (PropertyValidator.isValid(issueTypeRef)) {
                                        String issueTypeId = String.valueOf(issueTypeRef.getId());
                                        String title = null;
                                        issueType = issueTypeMapById.get(issueTypeId);
                                        if (issueType != null) {
                                            title = "Scope Changes-" + issueType.getTitle();
                                            if (scopeChangeData.get((title)) == null) {
                                                HashMap<String, Object> addRemoveData = new HashMap<>();
                                                addRemoveData.put("Added", 0);
                                                addRemoveData.put("Removed", 0);
                                                scopeChangeData.put(title, addRemoveData);
                                            }
                                            HashMap<String, Object> getCartTypeData = (HashMap<String, Object>) scopeChangeData.get(title);
                                            getCartTypeData.put("Added", (int) getCartTypeData.get("Added") + 1);
                                        }
                                    }
                                }
                            } else if (rawItem.get("type").equals(Item.USER_STORY)) {
                                if (scopeChangeData.get("Scope Changes-Stories") == null) {
                                    HashMap<String, Object> addRemoveData = new HashMap<>();
                                    addRemoveData.put("Added", 0);
                                    addRemoveData.put("Removed", 0);
                                    scopeChangeData.put("Scope Changes-Stories", addRemoveData);
                                }
                                HashMap<String, Object> getStoryData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Stories");
                                getStoryData.put("Added", (int) getStoryData.get("Added") + 1);
                            }
                        }
                    } else {
                        // An item without originItemId counts as added when its duplicateOfId is
                        // not a key of the previous board; a missing duplicateOfId turns into the
                        // string "null" here.
                        if (previousStateItemsMapById.get(String.valueOf(rawItem.get("duplicateOfId"))) == null) {
                            if (rawItem.get("type").equals(Item.FEATURE)) {
                                if (rawItem.get("issueType") == null && issueTypeMapById.get("-100") != null) {
                                    if (scopeChangeData.get("Scope Changes-Features") == null) {
                                        HashMap<String, Object> addRemoveData = new HashMap<>();
                                        addRemoveData.put("Added", 0);
                                        addRemoveData.put("Removed", 0);
                                        scopeChangeData.put("Scope Changes-Features", addRemoveData);
                                    }
                                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Features");
                                    getFeatureData.put("Added", (int) getFeatureData.get("Added") + 1);
                                } else if (rawItem.get("issueType") != null) {
                                    IssueType issueType = null;
                                    DBRef issueTypeRef = (DBRef) rawItem.get("issueType");
                                    if (PropertyValidator.isValid(issueTypeRef)) {
                                        String issueTypeId = String.valueOf(issueTypeRef.getId());
                                        String title = null;
                                        issueType = issueTypeMapById.get(issueTypeId);
                                        if (issueType != null) {
                                            title = "Scope Changes-" + issueType.getTitle();
                                            if (scopeChangeData.get((title)) == null) {
                                                HashMap<String, Object> addRemoveData = new HashMap<>();
                                                addRemoveData.put("Added", 0);
                                                addRemoveData.put("Removed", 0);
                                                scopeChangeData.put(title, addRemoveData);
                                            }
                                            HashMap<String, Object> getCartTypeData = (HashMap<String, Object>) scopeChangeData.get(title);
                                            getCartTypeData.put("Added", (int) getCartTypeData.get("Added") + 1);
                                        }
                                    }
                                }
                            } else if (rawItem.get("type").equals(Item.USER_STORY)) {
                                if (scopeChangeData.get("Scope Changes-Stories") == null) {
                                    HashMap<String, Object> addRemoveData = new HashMap<>();
                                    addRemoveData.put("Added", 0);
                                    addRemoveData.put("Removed", 0);
                                    scopeChangeData.put("Scope Changes-Stories", addRemoveData);
                                }
                                HashMap<String, Object> getStoryData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Stories");
                                getStoryData.put("Added", (int) getStoryData.get("Added") + 1);
                            }
                        }
                    }
                }
            }

            // Both results are keyed by session id through the board-id map. Two boards of one
            // session overwrite each other, and a board missing from the map is stored under a
            // null key.
            dependencyDataMapByBoardId.put(allSessionidsMapBySessionBoardIds.get(String.valueOf(activeSessionBoard.getId())), boardDependencyData(itemsLinksArrayObjectIds, boardStatusMap));
            scopeChangeDataMapByBoardId.put(allSessionidsMapBySessionBoardIds.get(String.valueOf(activeSessionBoard.getId())), scopeChangeData);

        }

        HashMap<String, Object> dependencyAndScopChangeData = new HashMap<>();
        dependencyAndScopChangeData.put("boardsDependencyData", dependencyDataMapByBoardId);
        dependencyAndScopChangeData.put("boardsScopChangeData", scopeChangeDataMapByBoardId);
        return dependencyAndScopChangeData;
    }

    /**
     * Counts planned and accepted features and stories per board, keyed by session id. Only items
     * with at least one team container are counted.
     */
    private HashMap<String, Object> itemsDataByStatus(List<DBObject> rawItems, Map<String, Status> statusMapById, Map<String, String> allSessionidsMapBySessionBoardIds) {

        HashMap<String, Object> itemsDataMapByBoardId = new HashMap<>();
        for (DBObject rawItem : rawItems) {
            List<DBObject> itemSessionBoard = (List<DBObject>) rawItem.get("sessionBoards");
            // Only the first session board of an item is used. An empty sessionBoards list throws
            // IndexOutOfBoundsException.
            DBRef itemSessionBoardId = (DBRef) itemSessionBoard.get(0);
            if (itemsDataMapByBoardId.get(allSessionidsMapBySessionBoardIds.get(String.valueOf(itemSessionBoardId.getId()))) == null) {
                HashMap<String, Object> itemsDataMapByDataType = new HashMap<>();
                itemsDataMapByBoardId.put(allSessionidsMapBySessionBoardIds.get(String.valueOf(itemSessionBoardId.getId())), itemsDataMapByDataType);
            }
            HashMap<String, Object> itemsDataMapByDataType = (HashMap<String, Object>) itemsDataMapByBoardId.get(allSessionidsMapBySessionBoardIds.get(String.valueOf(itemSessionBoardId.getId())));
            //statusCategory here to check status done or open
            DBRef statusRef = (DBRef) rawItem.get("status");
            Status status = null;
            if (PropertyValidator.isValid(statusRef)) {
                String statusId = String.valueOf(statusRef.getId());
                status = statusMapById.get(statusId);
            }
            // An item with no known status falls back to a "Misc" status, so the category is never
            // null for the Done check. Misc items count as planned but never as accepted.
            if (!PropertyValidator.isValid(status)) {
                Status newStatus = new Status();
                newStatus.setTitle("Misc");
                newStatus.setCategory("Misc");
                newStatus.setColor("#7c50b1");
                status = newStatus;
            }
            List<DBObject> TeamsContainer = (List<DBObject>) rawItem.get("teamContainers");
            if (rawItem.get("teamContainers") != null && TeamsContainer.size() > 0) {
                if (rawItem.get("type").equals(Item.FEATURE)) {
                    if (itemsDataMapByDataType.get("Features") == null) {
                        HashMap<String, Object> planedAndDone = new HashMap<>();
                        planedAndDone.put("Planned", 0);
                        planedAndDone.put("Accepted", 0);
                        itemsDataMapByDataType.put("Features", planedAndDone);
                    }
                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) itemsDataMapByDataType.get("Features");
                    // Planned counts every counted feature and Accepted only those in a "Done"
                    // category. For example, 3 features with 1 done give Planned 3, Accepted 1.
                    getFeatureData.put("Planned", (int) getFeatureData.get("Planned") + 1);
                    if (status != null && status.getCategory().equals("Done")) {
                        getFeatureData.put("Accepted", (int) getFeatureData.get("Accepted") + 1);
                    }
                } else if (rawItem.get("type").equals(Item.USER_STORY) && TeamsContainer.size() > 0) {
                    if (itemsDataMapByDataType.get("Stories") == null) {
                        HashMap<String, Object> planedAndDone = new HashMap<>();
                        planedAndDone.put("Planned", 0);
                        planedAndDone.put("Accepted", 0);
                        itemsDataMapByDataType.put("Stories", planedAndDone);
                    }
                    HashMap<String, Object> getStoryData = (HashMap<String, Object>) itemsDataMapByDataType.get("Stories");
                    getStoryData.put("Planned", (int) getStoryData.get("Planned") + 1);
                    if (status != null && status.getCategory().equals("Done")) {
                        getStoryData.put("Accepted", (int) getStoryData.get("Accepted") + 1);
                    }
                }
            }
        }
        return itemsDataMapByBoardId;
    }

    /**
     * Every link found counts as Raised. A link counts as Resolved when its workflow status is in
     * the "Done" category or, when it has no valid workflow status, when its own status is
     * "Resolved".
     */
    private HashMap<String, Object> boardDependencyData(ArrayList<ObjectId> linksIds, HashMap<String, Status> boardStatusMap) {
        List<DBObject> allItemsLinks = getItemsLinksOfBoards(linksIds);
        HashMap<String, Object> DependencyData = new HashMap<>();
        for (DBObject link : allItemsLinks) {
            // With no links the result is {"Dependencies": {}}, with no zero counts.
            if (DependencyData.get("Raised") == null) {
                DependencyData.put("Raised", 0);
                DependencyData.put("Resolved", 0);
            }
            DependencyData.put("Raised", (int) DependencyData.get("Raised") + 1);
            Status linkStatus = null;
            DBRef linkStatusWorkFlowId = (DBRef) link.get("wfStatus");
            // A valid workflow status takes priority: when it is not Done, the link's own status
            // field is never read.
            if(PropertyValidator.isValid(linkStatusWorkFlowId)) {
                 linkStatus = boardStatusMap.get(String.valueOf(linkStatusWorkFlowId.getId()));
                if(linkStatus.getCategory().equals("Done")) {
                    DependencyData.put("Resolved", (int) DependencyData.get("Resolved") + 1);
                }
            } else if(link.get("status").equals("Resolved")){
                DependencyData.put("Resolved", (int) DependencyData.get("Resolved") + 1);
            }
        }
        HashMap<String, Object> boardDependencyData = new HashMap<>();
        boardDependencyData.put("Dependencies", DependencyData);
        return boardDependencyData;
    }
}
