package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds board statistics for sessions from states, statuses, issue types, teams and containers.
 * Each private helper logs failures and returns whatever it had gathered instead of throwing.
 */
@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

    /**
     * SLF4J Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

    /**
     * Persistence handle for {@link State} entities.
     */
    @Autowired
    private StateRepository stateRepository;

    /**
     * Persistence handle for {@link Status} entities.
     */
    @Autowired
    private StatusRepository statusRepository;

    /**
     * Persistence handle for {@link IssueType} entities.
     */
    @Autowired
    private IssueTypeRepository issueTypeRepository;

    /**
     * Persistence handle for {@link SessionBoard} entities.
     */
    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    /**
     * Persistence handle for {@link WorkFlow} entities.
     */
    @Autowired
    private WorkFlowRepository workFlowRepository;

    /**
     * Records the unplanned details of an item: features take over the totals
     * gathered so far, other items add their counts and story points to their
     * parent feature's totals.
     *
     * @param itemByStatusFunctionData the itembystatusfunctiondata.
     * @param rawItem the rawitem.
     */
    @SuppressWarnings("unchecked")
    private void unplannedItems(HashMap<String, Object> itemByStatusFunctionData, DBObject rawItem) {
        // The input map must hold "itemDetailes", "status" and "featureMapById" under these exact
        // spellings. featureMapById is changed in place and shared across calls.
        HashMap<String, Object> getItemDetailsInMap = (HashMap<String, Object>) itemByStatusFunctionData.get("itemDetailes");
        Status status = (Status) itemByStatusFunctionData.get("status");
        HashMap<String, Object> featureMapById = (HashMap<String, Object>) itemByStatusFunctionData.get("featureMapById");
        String type = (String) rawItem.get("type");
        // The type field must be present. Calling equals on a null type throws
        // NullPointerException.
        if (type.equals(Item.FEATURE)) {
            // A child story seen before its feature has already left a placeholder under this id.
            // Its gathered lists and point sums are carried over, so children are counted whatever
            // the order.
            if (featureMapById.get(String.valueOf(rawItem.get("_id"))) != null) {
                HashMap<String, Object> parentFeatureDetailes = (HashMap<String, Object>) featureMapById.get(String.valueOf(rawItem.get("_id")));
                getItemDetailsInMap.put("unPlanned", true);
                getItemDetailsInMap.put("unPlannedEstimate", parentFeatureDetailes.get("unPlannedEstimate"));
                getItemDetailsInMap.put("unPlannedToDoStoryCount", parentFeatureDetailes.get("unPlannedToDoStoryCount"));
                getItemDetailsInMap.put("unPlannedInProgressStoryCount", parentFeatureDetailes.get("unPlannedInProgressStoryCount"));
                getItemDetailsInMap.put("unPlannedDoneStoryCount", parentFeatureDetailes.get("unPlannedDoneStoryCount"));
                getItemDetailsInMap.put("unPlannedMiscStoryCount", parentFeatureDetailes.get("unPlannedMiscStoryCount"));
                getItemDetailsInMap.put("unPlannedDoneStoryPoint", parentFeatureDetailes.get("unPlannedDoneStoryPoint"));
                getItemDetailsInMap.put("unPlannedToDoStoryPoint", parentFeatureDetailes.get("unPlannedToDoStoryPoint"));
                getItemDetailsInMap.put("unPlannedInProgressStoryPoint", parentFeatureDetailes.get("unPlannedInProgressStoryPoint"));
                getItemDetailsInMap.put("unPlannedMiscStoryPoint", parentFeatureDetailes.get("unPlannedMiscStoryPoint"));
                getItemDetailsInMap.put("Planned", false);
                getItemDetailsInMap.put("Estimate", parentFeatureDetailes.get("Estimate"));
                getItemDetailsInMap.put("ToDoStoryCount", parentFeatureDetailes.get("ToDoStoryCount"));
                getItemDetailsInMap.put("InProgressStoryCount", parentFeatureDetailes.get("InProgressStoryCount"));
                getItemDetailsInMap.put("DoneStoryCount", parentFeatureDetailes.get("DoneStoryCount"));
                getItemDetailsInMap.put("MiscStoryCount", parentFeatureDetailes.get("MiscStoryCount"));
                getItemDetailsInMap.put("doneStoryPoint", parentFeatureDetailes.get("doneStoryPoint"));
                getItemDetailsInMap.put("toDoStoryPoint", parentFeatureDetailes.get("toDoStoryPoint"));
                getItemDetailsInMap.put("inProgressStoryPoint", parentFeatureDetailes.get("inProgressStoryPoint"));
                getItemDetailsInMap.put("miscStoryPoint", parentFeatureDetailes.get("miscStoryPoint"));
            } else {
                getItemDetailsInMap.put("unPlanned", true);
                getItemDetailsInMap.put("unPlannedEstimate", 0);
                getItemDetailsInMap.put("unPlannedToDoStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("unPlannedInProgressStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("unPlannedDoneStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("unPlannedMiscStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("unPlannedDoneStoryPoint", 0);
                getItemDetailsInMap.put("unPlannedToDoStoryPoint", 0);
                getItemDetailsInMap.put("unPlannedInProgressStoryPoint", 0);
                getItemDetailsInMap.put("unPlannedMiscStoryPoint", 0);
                getItemDetailsInMap.put("Planned", false);
                getItemDetailsInMap.put("Estimate", 0);
                getItemDetailsInMap.put("ToDoStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("InProgressStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("DoneStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("MiscStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("doneStoryPoint", 0);
                getItemDetailsInMap.put("toDoStoryPoint", 0);
                getItemDetailsInMap.put("inProgressStoryPoint", 0);
                getItemDetailsInMap.put("miscStoryPoint", 0);
            }
            getItemDetailsInMap.put("unPlanned", true);
            // From here on, children met later add to this item's own details map, because it
            // replaces any placeholder under the same id string. Totals copied above stay visible
            // because the copied lists are the same list objects.
            featureMapById.put(String.valueOf(rawItem.get("_id")), getItemDetailsInMap);
        } else {
            DBRef parent = (DBRef) rawItem.get("parent");
            // Non-feature items without a parent reference or parent id add nothing.
            if (PropertyValidator.isValid(parent) && PropertyValidator.isValid(parent.getId())) {
                if (featureMapById.get(String.valueOf(parent.getId())) == null) {
                    HashMap<String, Object> parentFeatureDetailes = new HashMap<String, Object>();
                    parentFeatureDetailes.put("unPlannedEstimate", 0);
                    parentFeatureDetailes.put("unPlannedToDoStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("unPlannedInProgressStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("unPlannedDoneStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("unPlannedMiscStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("unPlannedDoneStoryPoint", 0);
                    parentFeatureDetailes.put("unPlannedToDoStoryPoint", 0);
                    parentFeatureDetailes.put("unPlannedInProgressStoryPoint", 0);
                    parentFeatureDetailes.put("unPlannedMiscStoryPoint", 0);
                    parentFeatureDetailes.put("Estimate", 0);
                    parentFeatureDetailes.put("ToDoStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("InProgressStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("DoneStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("MiscStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("doneStoryPoint", 0);
                    parentFeatureDetailes.put("toDoStoryPoint", 0);
                    parentFeatureDetailes.put("inProgressStoryPoint", 0);
                    parentFeatureDetailes.put("miscStoryPoint", 0);
                    // The placeholder is stored before the status check. So a child with no status
                    // or category still creates an all-zero entry for its parent.
                    featureMapById.put(String.valueOf(parent.getId()), parentFeatureDetailes);
                }
                HashMap<String, Object> getfeatureStoriesData = (HashMap<String, Object>) featureMapById.get(String.valueOf(parent.getId()));
                if (status != null && status.getCategory() != null) {
                    if (status.getCategory().equalsIgnoreCase("ToDo")) {
                        ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData.get("unPlannedToDoStoryCount");
                        // Counts are kept as lists of item ids, so the count is the list size. An
                        // item passed in twice is counted twice.
                        updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
                        if (rawItem.get("storyPoints") != null) {
                            // Sums pass through String and Double, so an integer 0 start becomes a
                            // Double. For example, 0 + 3 gives 3.0, then + 2.5 gives 5.5. A
                            // storyPoints value that does not parse as a number throws
                            // NumberFormatException.
                            getfeatureStoriesData.put("unPlannedToDoStoryPoint", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedToDoStoryPoint"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                        }
                    } else if (status.getCategory().equalsIgnoreCase("InProgress")) {
                        ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData.get("unPlannedInProgressStoryCount");
                        updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
                        if (rawItem.get("storyPoints") != null) {
                            getfeatureStoriesData.put("unPlannedInProgressStoryPoint", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedInProgressStoryPoint"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                        }
                    } else if (status.getCategory().equalsIgnoreCase("Done")) {
                        ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData.get("unPlannedDoneStoryCount");
                        updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
                        if (rawItem.get("storyPoints") != null) {
                            getfeatureStoriesData.put("unPlannedDoneStoryPoint", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedDoneStoryPoint"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                        }
                    } else {
                        ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData.get("unPlannedMiscStoryCount");
                        updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
                        if (rawItem.get("storyPoints") != null) {
                            getfeatureStoriesData.put("unPlannedMiscStoryPoint", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedMiscStoryPoint"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                        }
                    }
                    if (rawItem.get("storyPoints") != null) {
                        getfeatureStoriesData.put("unPlannedEstimate", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedEstimate"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }
            }
        }
    }

    /**
     * Returns the board previous state.
     *
     * @param activeSessionBoard the activesessionboard.
     * @param session the session.
     * @return the hash map.
     */
    private HashMap<String, Object> getBoardPreviousState(SessionBoard activeSessionBoard, Session session) {
        HashMap<String, Object> responce = new HashMap<>();
        try {
            List<State> allStates = this.stateRepository.findAllByTenant(activeSessionBoard.getTenant());
            State prevState = null;
            for (State s : allStates) {
                // A Draft board has no previous state, so prevState stays null.
                if (activeSessionBoard.getState().getTitle().equalsIgnoreCase("Draft")) {
                    prevState = null;
                } else if (activeSessionBoard.getState().getTitle().equalsIgnoreCase("Close")) {
                    // Close looks two sequence steps back, skipping the state directly before it.
                    // There is no break, so the last matching state wins. For example, Close at
                    // sequence 5 picks sequence 3.
                    if (s.getSequence().intValue() == activeSessionBoard.getState().getSequence().intValue() - 2) {
                        prevState = s;
                    }
                } else if (s.getSequence().intValue() == activeSessionBoard.getState().getSequence().intValue() - 1) {
                    prevState = s;
                    break;
                }
            }
            SessionBoard prevSessionBoard = null;
            // The lookup runs even when prevState is null, and its result may be null.
            prevSessionBoard = this.sessionBoardRepository.findOneBySessionAndState(session, prevState);
            ArrayList<SessionBoard> sessionBoards = new ArrayList<>();
            sessionBoards.add(activeSessionBoard);
            // The list always has two entries: the active board first, then the previous board,
            // which may be null.
            sessionBoards.add(prevSessionBoard);
            responce.put("prevState", prevState);
            responce.put("sessionBoards", sessionBoards);
            responce.put("prevSessionBoard", prevSessionBoard);
            return responce;
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
        }
        return responce;
    }

    /**
     * Returns the board all statuses.
     *
     * @param session the session.
     * @return the hash map.
     */
    private HashMap<String, Object> getBoardAllStatuses(Session session) {
        HashMap<String, Object> responce = new HashMap<>();
        try {
            HashMap<String, Status> statusMapById = new HashMap<>();
            ArrayList<Object> statusListOfNameAndIds = new ArrayList<Object>();
            ArrayList<String> worflowsIds = new ArrayList<>();
            // A session without an item or sub-item workflow throws here, and the method returns
            // an empty map.
            worflowsIds.add(session.getItemWorkFlow().getId());
            worflowsIds.add(session.getSubItemWorkFlow().getId());
            List<WorkFlow> sessionWorkflows = this.workFlowRepository.findBySessionId(session.getId());
            List<Status> allStatuses = this.statusRepository.findBySessionId(session.getId());
            if (allStatuses != null) {
                for (Status status : allStatuses) {
                    // Deduplication is by status id, and the first copy seen wins. Session-level
                    // statuses therefore come before workflow statuses in the id/title list.
                    if (PropertyValidator.isValid(status) && statusMapById.get(status.getId()) == null) {
                        statusMapById.put(status.getId(), status);
                        HashMap<String, String> statusTypeMapById = new HashMap<>();
                        statusTypeMapById.put("id", status.getId());
                        statusTypeMapById.put("title", status.getTitle());
                        statusListOfNameAndIds.add(statusTypeMapById);
                    }
                }
            }
            // Statuses of the session's own workflows join the item and sub-item workflow statuses
            // in the second query.
            sessionWorkflows.forEach(wf -> worflowsIds.add(wf.getId()));
            allStatuses = this.statusRepository.findByWorkFlowIdIn(worflowsIds);
            for (Status status : allStatuses) {
                if (PropertyValidator.isValid(status) && statusMapById.get(status.getId()) == null) {
                    statusMapById.put(status.getId(), status);
                    HashMap<String, String> statusTypeMapById = new HashMap<>();
                    statusTypeMapById.put("id", status.getId());
                    statusTypeMapById.put("title", status.getTitle());
                    statusListOfNameAndIds.add(statusTypeMapById);
                }
            }
            responce.put("statusMapById", statusMapById);
            responce.put("statusListOfNameAndIds", statusListOfNameAndIds);
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
        }
        return responce;
    }

    /**
     * Returns the issue type of the board which is archive.
     *
     * @param session the session.
     * @return the hash map.
     */
    private HashMap<String, String> getIssueTypeOfTheBoardWhichIsArchive(Session session) {
        HashMap<String, String> issueTypeMapByIdForUserSelection = new HashMap<>();
        try {
            List<DBObject> issueTypes = this.getIssueTypeOfBoardWhichIsArchive(session.getTenant());
            HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
            issueTypes.forEach(issueType -> {
                IssueType type = issueTypeMapById.put(String.valueOf(issueType.get("_id")), (IssueType) issueType);
            });
            List<DBObject> issueTypesForUserSelection = issueTypes;
            issueTypesForUserSelection.forEach(issueType -> {
                // The value is the string form of the whole issue type document, not its title.
                String s = issueTypeMapByIdForUserSelection.put(String.valueOf(issueType.get("_id")), String.valueOf(issueType));
            });
            return issueTypeMapByIdForUserSelection;
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
            return issueTypeMapByIdForUserSelection;
        }
    }

    /**
     * Returns the issue type of the board.
     *
     * @param session the session.
     * @return the hash map.
     */
    private HashMap<String, String> getIssueTypeOfTheBoard(Session session) {
        HashMap<String, String> issueTypeMapByIdForUserSelection = new HashMap<>();
        try {
            // Every issue type in the repository is listed, mapped from id to title.
            List<IssueType> issueTypes = this.issueTypeRepository.findAll();
            HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
            issueTypes.forEach(issueType -> {
                IssueType type = issueTypeMapById.put(issueType.getId(), issueType);
            });
            List<IssueType> issueTypesForUserSelection = issueTypes;
            issueTypesForUserSelection.forEach(issueType -> {
                String s = issueTypeMapByIdForUserSelection.put(issueType.getId(), issueType.getTitle());
            });
            // This entry is added after the issue types. An issue type whose id is "-100" is
            // replaced by the session's parent item.
            issueTypeMapByIdForUserSelection.put("-100", session.getParentItem());
            return issueTypeMapByIdForUserSelection;
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
            return issueTypeMapByIdForUserSelection;
        }
    }

    /**
     * Returns the sprint and teams map.
     *
     * @param activeSessionBoard the activesessionboard.
     * @param prevSessionBoard the prevsessionboard.
     * @return the hash map.
     */
    private HashMap<String, Object> getSprintAndTeamsMap(SessionBoard activeSessionBoard, SessionBoard prevSessionBoard) {
        HashMap<String, Object> responce = new HashMap<>();
        try {
            HashMap<String, Container> containerMapById = new HashMap<>();
            HashMap<String, Team> teamMapById = new HashMap<>();
            HashMap<String, Object> teamItemById = new HashMap<>();
            List<Team> activeSessionTeams = activeSessionBoard.getTeams();
            List<Container> activeSessionContainers = activeSessionBoard.getContainers();
            activeSessionContainers.forEach(container -> {
                Container container1 = containerMapById.put(container.getId(), container);
            });
            // With no previous board, only the active board's containers are mapped.
            if (prevSessionBoard != null) {
                List<Container> previousSessionContainers = prevSessionBoard.getContainers();
                previousSessionContainers.forEach(container -> {
                    // Previous board containers are put after the active ones. On an id clash, the
                    // previous board's container replaces the active one.
                    Container container1 = containerMapById.put(container.getId(), container);
                });
            }
            // Teams come only from the active board. Each starts with empty "currentState",
            // "priviousState" and "sprintDetailes" maps, and callers must use these exact key
            // spellings.
            activeSessionTeams.forEach(team -> {
                teamMapById.put(team.getId(), team);
                HashMap<String, Object> stateDetailes = new HashMap<>();
                stateDetailes.put("currentState", new HashMap<String, Object>());
                stateDetailes.put("priviousState", new HashMap<String, Object>());
                stateDetailes.put("sprintDetailes", new HashMap<String, Object>());
                teamItemById.put(team.getId(), stateDetailes);
            });
            responce.put("containerMapById", containerMapById);
            responce.put("teamMapById", teamMapById);
            responce.put("teamItemById", teamItemById);
            responce.put("activeSessionContainers", activeSessionContainers);
            responce.put("activeSessionTeams", activeSessionTeams);
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
        }
        return responce;
    }

    /**
     * Returns the item jirs or tfs key.
     *
     * @param rawItem the rawitem.
     * @return the hash map.
     */
    private HashMap<String, String> getItemJirsOrTFSKey(DBObject rawItem) {
        HashMap<String, String> itemKey = new HashMap<>();
        try {
            String featureKey = null;
            String featureKeyLink = null;
            // Precedence is jiraId, then tfsId, then kendisKey, then jiraKey. When jiraId is
            // present, the key is read from jiraKey and keyLink stays null.
            if (rawItem.get("jiraId") != null) {
                featureKey = (String) rawItem.get("jiraKey");
                itemKey.put("keyType", "jiraKey");
            } else if (rawItem.get("tfsId") != null) {
                featureKey = (String) rawItem.get("tfsId");
                featureKeyLink = (String) rawItem.get("tfsURL");
                itemKey.put("keyType", "tfsId");
            } else if (rawItem.get("kendisKey") != null) {
                featureKey = (String) rawItem.get("kendisKey");
                featureKeyLink = (String) rawItem.get("externalReferenceURL");
                itemKey.put("keyType", "kendisKey");
            } else if (rawItem.get("jiraKey") != null) {
                featureKey = (String) rawItem.get("jiraKey");
                featureKeyLink = (String) rawItem.get("externalReferenceURL");
                itemKey.put("keyType", "kendisKey");
            }
            // If no id field is present, key and keyLink are null and keyType is absent.
            itemKey.put("key", featureKey);
            itemKey.put("keyLink", featureKeyLink);
            return itemKey;
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
            return itemKey;
        }
    }
}
