/*
 * Saves a snapshot of a session board when the board changes state. The live board keeps its own
 * id and moves to the requested state, while a closed copy with fresh ids keeps the previous
 * state. changeBoardState loads the board, checks the session lock and refuses duplicate states.
 * It builds one old-to-new id map covering items, team containers, item links, Jira dependencies
 * and containers, rewrites every cross-reference on the copies through that map, and saves them in
 * batches. The copy points back through parentBoard, and each copied record keeps nextStateId (its
 * live counterpart) and originItemId. After both boards are saved, sprint reporting receives the
 * same id map, an objectives snapshot may be stored, and the session lock is released.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.controller.PIController;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StateChangeService")
@Transactional
public class StateChangeServiceImpl implements StateChangeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    /**
     * Supplies the session lock check and the lock release that bracket the state change.
     */
    @Autowired
    CustomRepositoryImpl customRepositoryImpl;

    /**
     * Loads the board being changed and the other boards of its session, and saves both the live
     * board and its copy.
     */
    @Autowired
    SessionBoardRepository sessionBoardRepository;

    @Autowired
    PushResponseRepository pushResponseRepository;

    @Autowired
    ItemRepository itemRepository;

    @Autowired
    TeamSprintVelocityRepository teamSprintVelocityRepository;

    @Autowired
    ContainerRepository containerRepository;

    @Autowired
    TeamContainerRepository teamContainerRepository;

    @Autowired
    ItemLinkRepository itemLinkRepository;

    @Autowired
    ItemJiraDependencyRepository itemJiraDependencyRepository;

    /**
     * Gets both saved boards and the full old-to-new id map once all copies are written.
     */
    @Autowired
    SprintReportServics sprintReportServics;

    /**
     * Mongo settings handed to MongoSyncUtils when the objectives snapshot is stored.
     */
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    /**
     * Provides the objectives list that is serialized into the snapshot for the new board.
     */
    @Autowired
    ObjectiveService objectiveService;


    /**
     * Expects boardId and stateId as Strings and isFinalState as a Boolean, with null treated as
     * false; any other type fails the cast and is reported like any other error. On success the
     * returned map holds success, currentSessionBoard, newSessionBoard and newStateId. On failure
     * it holds success false and an AlmError under error, plus currentSessionBoard if the board
     * was already loaded.
     */
    @Override
    public HashMap<String, Object> changeBoardState(HashMap<String, Object> params) {

        // Declared outside the try so the catch block can release the lock of the loaded board's
        // session. If the failure happens at or before the lookup, it is still null and no lock is
        // released.
        SessionBoard savedSessionBoard = null;
        HashMap<String, Object> responseJson = new HashMap<>();
        try {

            String boardId = (String) params.get("boardId");
            String stateId = (String) params.get("stateId");
            Boolean isFinalState = (Boolean) params.get("isFinalState");
            List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();

            // A missing board makes findOne return null, so the next line throws a
            // NullPointerException. The catch reports that with success false and does not touch
            // any lock.
            savedSessionBoard = sessionBoardRepository.findOne(boardId);
            responseJson.put("currentSessionBoard", savedSessionBoard.getId());

            SessionBoard newSessionBoard = new SessionBoard();
            // A board with no state yet is just given the requested one. This path skips the lock
            // check and the snapshot, and newSessionBoard repeats the current board id.
            if (!PropertyValidator.isValid(savedSessionBoard.getState())) {
                savedSessionBoard.setState(new State(stateId));
                sessionBoardRepository.save(savedSessionBoard);
                responseJson.put("newSessionBoard", savedSessionBoard.getId());
                responseJson.put("success", true);
                responseJson.put("newStateId", stateId);
                return responseJson;
            }

            String currentSessionId = savedSessionBoard.getSession().getId();

            // Runs before any write. A LOCKED failure from here leaves the lock as it is, as
            // handled in the catch. Past this point the lock is released on success and, in the
            // catch, for every error code other than LOCKED.
            customRepositoryImpl.checkIfSessionLocked(currentSessionId, "State Change");
            // A board that already has a parent board is a saved state
            if (PropertyValidator.isValid(savedSessionBoard.getParentBoard())) {
                throw new BradevanJiraException(Integer.parseInt(HttpStatus.IM_USED.toString()),
                        "This State has already been saved.");
            }

            // If state is same as other state then throw error.

            List<SessionBoard> allSessionBoardsOfSession = sessionBoardRepository.findBySessionId(savedSessionBoard.getSession().getId());
            // Within a session each state may belong to only one board. If any other board already
            // carries stateId, the change is refused with IM_USED. The current board is skipped so
            // that its own state does not count against it.
            if(PropertyValidator.isValid(allSessionBoardsOfSession)){
                for(SessionBoard sb:allSessionBoardsOfSession){
                    // if sb id is not current session board id and state is same as current session board state id then throw exception
                    if(!sb.getId().equals(boardId) && PropertyValidator.isValid(sb.getState()) && sb.getState().getId().equals(stateId)){
                        throw new BradevanJiraException(Integer.parseInt(HttpStatus.IM_USED.toString()),
                                "This State has already been saved.");
                    }
                }
            }

            // These are the board's own lists, not copies. newTeams ends up shared by both boards,
            // and the container objects in newContainers are renamed in place further down, which
            // is why oldContainers is captured before that happens.
            List<Team> newTeams = savedSessionBoard.getTeams();
            List<Container> newContainers = savedSessionBoard.getContainers();
            // The copy's id is fixed up front so every cloned record can point at it before the
            // board itself is saved.
            String newSessionBoardId = ObjectId.get().toString();

            // Keeps team containers unique: a team container reached from several items is
            // collected and given a new id only once.
            HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();

            List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
            List<TeamContainer> newTeamContainers = new ArrayList<TeamContainer>();
            List<ItemJiraDependency> newItemJiraDepdendecies = new ArrayList<ItemJiraDependency>();
            sessionBoards.add(savedSessionBoard);

            // Only items attached to this board are copied; items of other boards in the session
            // are untouched.
            List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);

            // One map from each old id to its new id, across items, team containers, links, Jira
            // dependencies and containers. Later rewrites look ids up here, and references checked
            // with containsKey keep their old value when the target was not copied. Example: one
            // item with one link yields two entries, the item id mapped to one fresh ObjectId and
            // the link id to another.
            Map<String, String> itemIdsMapOldToNew = new HashMap<String, String>();
            for (Item item : items) {

                List<TeamContainer> teamContainers = item.getTeamContainers();
                // save item team container map

                if (PropertyValidator.isValid(teamContainers)) {
                    for (TeamContainer tc : teamContainers) {
                        if (PropertyValidator.isValid(tc) && !duplicationCheckMap.containsKey(tc.getId())) {
                            duplicationCheckMap.put(tc.getId(), tc.getId());
                            newTeamContainers.add(tc);

                            String newTCId = ObjectId.get().toString();
                            itemIdsMapOldToNew.put(tc.getId(), newTCId);
                        }
                    }
                }

                // Unlike team containers, links are not de-duplicated. If two items carry a link
                // with the same id, the map keeps the id generated last.
                List<ItemLink> itemLinks = item.getItemLinks();
                // save item link map
                if (PropertyValidator.isValid(itemLinks)) {
                    for (ItemLink itemLink : itemLinks) {
                        if (PropertyValidator.isValid(itemLink)) {
                            newItemLinks.add(itemLink);
                            String newLinkId = ObjectId.get().toString();
                            itemIdsMapOldToNew.put(itemLink.getId(), newLinkId);
                        }
                    }
                }

                // Dependencies follow the same rule as links: each non-null entry is collected and
                // mapped, with no duplicate check.
                List<ItemJiraDependency> jiraDeps = item.getJiraDependencies();
                // save item jira dependency map
                if (PropertyValidator.isValid(jiraDeps)) {
                    for (ItemJiraDependency jiraDep : jiraDeps) {
                        if (PropertyValidator.isValid(jiraDep)) {
                            newItemJiraDepdendecies.add(jiraDep);
                            String newJLinkId = ObjectId.get().toString();
                            itemIdsMapOldToNew.put(jiraDep.getId(), newJLinkId);
                        }
                    }
                }

                // save item map
                String newItemId = ObjectId.get().toString();
                // Every mapping is made before any rewriting starts, so a parent item or a link
                // endpoint that appears later in the item list still resolves to its new id.
                itemIdsMapOldToNew.put(item.getId(), newItemId);
            }

            // Records the live board's containers as id-only stubs with their old ids before the
            // objects are renamed. The stubs are put back on the live board just before it is
            // saved.
            ArrayList<Container> oldContainers = new ArrayList<Container>();
            newContainers.forEach(container -> {
                String newContainerId = ObjectId.get().toString();
                itemIdsMapOldToNew.put(container.getId(), newContainerId);
                Container oldCon = new Container();
                oldCon.setId(container.getId());
                oldContainers.add(oldCon);
            });

            List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();
            List<ItemLink> newItemLinksNotNullList = new ArrayList<>();
            List<ItemJiraDependency> newJiraDepsNotNullList = new ArrayList<>();

            /*******************************************/
            /****************Clone TSV *******/
            /********************************************/
            List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());


            // Velocity rows are cloned by renaming the loaded objects. The sprint id is remapped
            // only when it is one of the copied ids, nextStateId records the live row,
            // originItemId keeps the first id in the chain, and the row moves to the copy board.
            // For a row with id A and no origin, the saved copy gets a new id, with origin A and
            // nextStateId A.
            for (TeamSprintVelocity newTsv : tsvList) {
                if (itemIdsMapOldToNew.containsKey(newTsv.getSprintId())) {
                    newTsv.setSprintId(itemIdsMapOldToNew.get(newTsv.getSprintId()));
                }

                if(newTsv.getOriginItemId() == null){
                    newTsv.setOriginItemId(newTsv.getId());
                }

                newTsv.setNextStateId(newTsv.getId());

                String newTsvId = ObjectId.get().toString();
                newTsv.setId(newTsvId);
                newTsv.setSessionBoardId(newSessionBoardId);
            }


            // The live board's status follows isFinalState, while the copy is always stored
            // CLOSED.
            if (Boolean.TRUE.equals(isFinalState)) {
                savedSessionBoard.setStatus(SessionBoard.CLOSED);
            } else {
                savedSessionBoard.setStatus(SessionBoard.OPEN);
            }


            // The copy takes the board's current state. The live board moves to stateId only near
            // the end, after the copy has been saved.
            newSessionBoard.setState(new State(savedSessionBoard.getState().getId()));

            // Has to run before the container renaming below. It looks up each container by its
            // old id; after the renaming that lookup would miss and give the stub a null id.
            if (PropertyValidator.isValid(savedSessionBoard.getContainers())) {
                ArrayList<Container> _newConts = new ArrayList<Container>();
                for (Container con : savedSessionBoard.getContainers()) {
                    Container newcon = new Container();
                    newcon.setId(itemIdsMapOldToNew.get(con.getId()));
                    _newConts.add(newcon);
                }


                newSessionBoard.setContainers(_newConts);
            }


            newSessionBoard.setStatus(SessionBoard.CLOSED);
            newSessionBoard.setTeams(newTeams);
            newSessionBoard.setTeamSequence(savedSessionBoard.getTeamSequence());
            newSessionBoard.setObjectiveIds(savedSessionBoard.getObjectiveIds());
            newSessionBoard.setObjectivesMap(savedSessionBoard.getObjectivesMap());
            //Time Zone Variables
            newSessionBoard.setTzEnabled(savedSessionBoard.getTzEnabled());
            newSessionBoard.setTzSite(savedSessionBoard.getTzSite());
            newSessionBoard.setTzStartTime(savedSessionBoard.getTzStartTime());
            newSessionBoard.setTzEndTime(savedSessionBoard.getTzEndTime());
            newSessionBoard.setTzStartTimeDiff(savedSessionBoard.getTzStartTimeDiff());
            newSessionBoard.setTzEndTimeDiff(savedSessionBoard.getTzEndTimeDiff());


            // parentBoard marks the copy as a saved state, so a later state change requested on
            // the copy is refused by the parentBoard check above.
            newSessionBoard.setParentBoard(savedSessionBoard.getId());
            newSessionBoard.setCreationDate(new Date());
            newSessionBoard.setSession(savedSessionBoard.getSession());
            newSessionBoard.setCreatedOn(new Date());
            // Needs a logged-in user in the user context; without one this throws, and the catch
            // releases the lock.
            newSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
            newSessionBoard.setId(newSessionBoardId);


            // Turns the live board's container objects into the copy's containers in place. Each
            // one keeps its first id as origin and its current id as nextStateId, then takes its
            // new id and the copy's board id.
            newContainers.forEach(containerToUpdate -> {
                String newContainerId = itemIdsMapOldToNew.get(containerToUpdate.getId());
                if (!PropertyValidator.isValid(containerToUpdate.getOriginItemId())) {
                    containerToUpdate.setOriginItemId(containerToUpdate.getId());
                }
                containerToUpdate.setNextStateId(containerToUpdate.getId());
                containerToUpdate.setId(newContainerId);
                containerToUpdate.setSessionBoardId(newSessionBoardId);
            });


            // Update items list

            List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
            newSessionBoardList.add(newSessionBoard);


            // Each loaded item object becomes its own copy. It is attached only to the new board,
            // and its team containers, links and dependencies become id-only stubs with the new
            // ids. Its id changes last so that nextStateId can first record the live item's id.
            // Copies are saved with suspendActivity set.
            for (Item item : items) {

                item.setSessionBoards(newSessionBoardList);

                if (PropertyValidator.isValid(item.getTeamContainers())) {
                    ArrayList<TeamContainer> _newTeamContainers = new ArrayList<TeamContainer>();
                    for (TeamContainer tc : item.getTeamContainers()) {
                        if(itemIdsMapOldToNew.containsKey(tc.getId())){
                            TeamContainer newTc = new TeamContainer();
                            newTc.setId(itemIdsMapOldToNew.get(tc.getId()));
                            _newTeamContainers.add(newTc);
                        }

                    }
                    item.setTeamContainers(_newTeamContainers);
                }


                if (PropertyValidator.isValid(item.getItemLinks())) {
                    ArrayList<ItemLink> _newLinks = new ArrayList<>();

                    for (ItemLink link : item.getItemLinks()) {

                        if (PropertyValidator.isValid(link) && itemIdsMapOldToNew.containsKey(link.getId())) {
                            ItemLink newLink = new ItemLink();
                            newLink.setId(itemIdsMapOldToNew.get(link.getId()));
                            _newLinks.add(newLink);
                        }
                    }

                    item.setItemLinks(_newLinks);
                }

                if (PropertyValidator.isValid(item.getJiraDependencies())) {
                    ArrayList<ItemJiraDependency> _newLinks = new ArrayList<>();
                    for (ItemJiraDependency link : item.getJiraDependencies()) {
                        if (PropertyValidator.isValid(link) && itemIdsMapOldToNew.containsKey(link.getId())) {
                            ItemJiraDependency newLink = new ItemJiraDependency();
                            newLink.setId(itemIdsMapOldToNew.get(link.getId()));
                            _newLinks.add(newLink);

                        }
                    }
                    item.setJiraDependencies(_newLinks);
                }

                // A parent that is not among the copied items keeps its original reference.
                if (PropertyValidator.isValid(item.getParent()) && itemIdsMapOldToNew.containsKey(item.getParent().getId())) {
                    Item newParent = new Item();
                    newParent.setId(itemIdsMapOldToNew.get(item.getParent().getId()));
                    item.setParent(newParent);
                }


                // originItemId is set only on the first snapshot, so across repeated state changes
                // it keeps pointing at the earliest item in the chain.
                if (item.getOriginItemId() == null) {
                    item.setOriginItemId(item.getId());
                }


                item.setNextStateId(item.getId());
                item.setId(itemIdsMapOldToNew.get(item.getId()));
                item.setSuspendActivity(true);


            }


            // Only team containers whose container was copied are rewritten and collected for
            // saving. Any other keeps its old id and is left out of modTeamContainers.
            for (TeamContainer tc : newTeamContainers) {
                if (PropertyValidator.isValid(tc.getContainer()) && PropertyValidator.isValid(tc.getContainer().getId())) {
                    if (PropertyValidator.isValid(itemIdsMapOldToNew.get(tc.getContainer().getId()))) {
                        Container newContainer = new Container();
                        newContainer.setId(itemIdsMapOldToNew.get(tc.getContainer().getId()));
                        tc.setContainer(newContainer);
                        if (!PropertyValidator.isValid(tc.getOriginItemId())) {
                            tc.setOriginItemId(tc.getId());
                        }
                        tc.setNextStateId(tc.getId());
                        String newTCId = itemIdsMapOldToNew.get(tc.getId());
                        tc.setId(newTCId);
                        tc.setSessionBoardId(newSessionBoardId);
                        modTeamContainers.add(tc);
                    }
                }
            }

            // Each link endpoint (team containers, user stories, features, items) is pointed at
            // its copy when that target was copied; an endpoint outside this board keeps its old
            // id. nextStateId and duplicateOfId both record the live link's id before the link
            // takes its new id.
            for (ItemLink itemLink : newItemLinks) {

                if (itemLink != null) {

                    if (itemIdsMapOldToNew.containsKey(itemLink.getSourceTeamContainerId())) {
                        itemLink.setSourceTeamContainerId(itemIdsMapOldToNew.get(itemLink.getSourceTeamContainerId()));
                    }

                    if (itemIdsMapOldToNew.containsKey(itemLink.getTargetTeamContainerId())) {
                        itemLink.setTargetTeamContainerId(itemIdsMapOldToNew.get(itemLink.getTargetTeamContainerId()));
                    }


                    if (PropertyValidator.isValid(itemLink.getSourceUserStoryId()) && itemIdsMapOldToNew.containsKey(itemLink.getSourceUserStoryId())) {
                        itemLink.setSourceUserStoryId(itemIdsMapOldToNew.get(itemLink.getSourceUserStoryId()));
                    }

                    if (PropertyValidator.isValid(itemLink.getTargetUserStoryId()) && itemIdsMapOldToNew.containsKey(itemLink.getTargetUserStoryId())) {
                        itemLink.setTargetUserStoryId(itemIdsMapOldToNew.get(itemLink.getTargetUserStoryId()));
                    }

                    if (PropertyValidator.isValid(itemLink.getSourceFeatureId()) && itemIdsMapOldToNew.containsKey(itemLink.getSourceFeatureId())) {
                        itemLink.setSourceFeatureId(itemIdsMapOldToNew.get(itemLink.getSourceFeatureId()));
                    }

                    if (PropertyValidator.isValid(itemLink.getSourceItemId()) && itemIdsMapOldToNew.containsKey(itemLink.getSourceItemId())) {
                        itemLink.setSourceItemId(itemIdsMapOldToNew.get(itemLink.getSourceItemId()));
                    }

                    if (PropertyValidator.isValid(itemLink.getTargetFeatureId()) && itemIdsMapOldToNew.containsKey(itemLink.getTargetFeatureId())) {
                        itemLink.setTargetFeatureId(itemIdsMapOldToNew.get(itemLink.getTargetFeatureId()));
                    }

                    if (PropertyValidator.isValid(itemLink.getTargetItemId()) && itemIdsMapOldToNew.containsKey(itemLink.getTargetItemId())) {
                        itemLink.setTargetItemId(itemIdsMapOldToNew.get(itemLink.getTargetItemId()));
                    }

                    itemLink.setNextStateId(itemLink.getId());
                    itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId() : itemLink.getOriginItemId());
                    itemLink.setDuplicateOfId(itemLink.getId());
                    String newItemLinkId = itemIdsMapOldToNew.get(itemLink.getId());
                    itemLink.setId(newItemLinkId);
                    itemLink.setSessionBoardId(newSessionBoardId);
                    newItemLinksNotNullList.add(itemLink);
                }
            }

            // Source and target items are remapped to their copies when they were copied. The
            // dependency then moves to the copy board under its new id.
            for (ItemJiraDependency jiraDep : newItemJiraDepdendecies) {

                if (jiraDep != null) {
                    if (PropertyValidator.isValid(jiraDep.getSourceItemId()) && itemIdsMapOldToNew.containsKey(jiraDep.getSourceItemId())) {
                        jiraDep.setSourceItemId(itemIdsMapOldToNew.get(jiraDep.getSourceItemId()));
                    }

                    if (PropertyValidator.isValid(jiraDep.getTargetItemId()) && itemIdsMapOldToNew.containsKey(jiraDep.getTargetItemId())) {
                        jiraDep.setTargetItemId(itemIdsMapOldToNew.get(jiraDep.getTargetItemId()));
                    }

                    jiraDep.setOriginItemId(jiraDep.getId());
                    jiraDep.setOriginItemId(jiraDep.getOriginItemId() == null ? jiraDep.getId() : jiraDep.getOriginItemId());
                    String newItemLinkId = itemIdsMapOldToNew.get(jiraDep.getId());
                    jiraDep.setId(newItemLinkId);
                    jiraDep.setSessionBoardId(newSessionBoardId);
                    newJiraDepsNotNullList.add(jiraDep);
                }
            }

            LOGGER.debug(" Before stateChangeForBaseItems....  ");


            LOGGER.debug(" After stateChangeForBaseItems....  ");

            if (PropertyValidator.isValid(newContainers)) {
                // Containers are written in a single call; the collections below are written in
                // batches.
                newContainers = containerRepository.save(newContainers);
            }
            if (PropertyValidator.isValid(modTeamContainers)) {
                // Saved in batches of 100 through Lists.partition; for example, 250 team
                // containers go out as 100, 100 and 50. The returned entities replace
                // modTeamContainers.
                List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<TeamContainer>(modTeamContainers), 100);
                List<TeamContainer> tempModTeamContainers = new ArrayList<TeamContainer>();
                for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
                    tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
                    LOGGER.debug(" subSetModTeamContainer....  ");
                }
                modTeamContainers = tempModTeamContainers;
            }
            // Links, dependencies, velocity rows and items follow the same batching of 100 per
            // save call.
            if (PropertyValidator.isValid(newItemLinksNotNullList)) {
                List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<ItemLink>(newItemLinksNotNullList), 100);
                for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
                    itemLinkRepository.save(subSetNewItemLinksNotNullList);
                    LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
                }
            }
            if (PropertyValidator.isValid(newJiraDepsNotNullList)) {
                List<List<ItemJiraDependency>> subSetsNewJiraDepsNotNullList = Lists.partition(new ArrayList<ItemJiraDependency>(newJiraDepsNotNullList), 100);
                for (List<ItemJiraDependency> subSetNewJiraDepsNotNullList : subSetsNewJiraDepsNotNullList) {
                    itemJiraDependencyRepository.save(subSetNewJiraDepsNotNullList);
                    LOGGER.debug(" subSetNewItemJiraDepsNotNullList....  ");
                }
            }

            if (PropertyValidator.isValid(tsvList)) {
                List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
                for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
                    teamSprintVelocityRepository.save(subSetTSVList);
                    LOGGER.debug(" subSetTSVList....  ");
                }
            }

            // Items are written last among the cloned records, under their new ids and attached
            // only to the copy board.
            if (PropertyValidator.isValid(items)) {
                List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<Item>(items), 100);
                List<Item> tempNewItems = new ArrayList<Item>();
                for (List<Item> subSetNewItems : subSetsNewItems) {
                    tempNewItems.addAll(itemRepository.save(subSetNewItems));
                    LOGGER.debug(" subSetNewItems....  ");
                }
            }


            // The copy records when the previous state began: the board's last stateChangeDate, or
            // its creation time if it never changed state before. The live board then restarts its
            // clock at the current time.
            if (savedSessionBoard.getStateChangeDate() == null) {
                newSessionBoard.setStateChangeDate(savedSessionBoard.getCreatedOn());
            } else {
                newSessionBoard.setStateChangeDate(savedSessionBoard.getStateChangeDate());
            }
            savedSessionBoard.setStateChangeDate(new Date());


            // Adding new State to the session
            newSessionBoard = sessionBoardRepository.save(newSessionBoard);

            // Only now does the live board take the requested state. It also gets back its old-id
            // container stubs, replacing the container objects that were renamed into copies.
            savedSessionBoard.setState(new State(stateId));
            savedSessionBoard.setContainers(oldContainers);
            sessionBoardRepository.save(savedSessionBoard);


            // Called after both boards are saved, with the full id map, so sprint reporting can
            // relate live and copied records.
            sprintReportServics.sprintReportHandleStateChange(currentSessionId, savedSessionBoard, newSessionBoard, itemIdsMapOldToNew);

            // Objectives are snapshotted only when the session does not use the old objectives
            // view. The list for this session and board is serialized to JSON and stored under a
            // key built from the copy's id. A failure here is logged and does not undo the state
            // change.
            if (!newSessionBoard.getSession().getLoadOldObjectivesView()) {
                // save objectives for state <sessionboard_id>

                try {
                    HashMap<String, Object> objectives = objectiveService.loadObjectivesListBySessionId(currentSessionId, null, boardId);
                    ObjectMapper mapper = new ObjectMapper();
                    MongoSyncUtils.storeData("old_state_objectives_" + newSessionBoard.getId(), mapper.writeValueAsString(objectives), mongoConfig);
                } catch (Exception ex) {
                    LOGGER.error("error in save objective state :" + StringUtils.getTraceString(ex));
                }
            }


            // Released only after every write and follow-up step has finished.
            customRepositoryImpl.removeSessionLock(currentSessionId);

            responseJson.put("newSessionBoard", newSessionBoard.getId());
            responseJson.put("success", true);
            responseJson.put("newStateId", stateId);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            AlmError almerr = new AlmError();
            JSONObject pushJson = new JSONObject();

            // A LOCKED error leaves the lock as it is. IM_USED and every other error, including
            // non-Bradevan exceptions once the board is loaded, release the session lock. IM_USED
            // keeps its own code, and other Bradevan codes are reported as 400.
            if (e instanceof BradevanJiraException) {
                BradevanJiraException vJe = (BradevanJiraException) e;
                if (HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))) {
                    almerr.setHttpErrorCode(((BradevanJiraException) e).getCode());
                } else if (HttpStatus.IM_USED.toString().equals(String.valueOf(vJe.getCode()))) {
                    pushJson.put("newBoardId", savedSessionBoard.getParentBoard());
                    almerr.setHttpErrorCode(((BradevanJiraException) e).getCode());
                    customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
                } else {
                    almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
                    if (savedSessionBoard != null) {
                        customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
                    }
                }
            }else if (savedSessionBoard != null) {
                customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
            }

            // The error carries the exception message and its full trace. Its HTTP code stays
            // unset for exceptions that are not Bradevan exceptions.
            almerr.setAlmErrorMessage(e.getMessage());
            almerr.setDescription(StringUtils.getTraceString(e));

            responseJson.put("success", false);
            responseJson.put("error", almerr);

        }

        // Success and failure both return the map; the method never throws to its caller.
        return responseJson;
    }
}
