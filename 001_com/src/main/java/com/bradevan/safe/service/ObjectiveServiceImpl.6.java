package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ObjectiveServiceDAO;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ObjectiveServiceDAO objectiveServiceDAO;

    @Override
    public Map<String, Map<String, Object>> fetchNewObjectiveDataForBoards(List<String> activeSessionBoardIds, List<String> sessionIds, String tenant) {
        try {

            Map<String, Map<String, Object>> responseData = new HashMap<String, Map<String, Object>>();

            Map<String, Set<String>> teamsMapAgainstSessions = new HashMap<String, Set<String>>();

            Map<String, List<BaseItem>> objGrpAgainstSessionId = fetchObjectivesForBoards(sessionIds, true, tenant, false);

            Map<String, SessionBoard> sessionBoardMapBySessionId = objectiveServiceDAO.findSessionBoardsMapByIdIn(activeSessionBoardIds,tenant);

            for (String key : objGrpAgainstSessionId.keySet()) {
                // Every session returned with objectives is expected to have a board in this map.
                // A missing board fails on getTeams and is rethrown as a KendisException.
                SessionBoard sessionBoard = sessionBoardMapBySessionId.get(key);

                // A set is created for every session that has objectives, even when its board has
                // no teams, so the lookup in the filtering loop never returns null for such a
                // session.
                teamsMapAgainstSessions.put(key, new HashSet<String>());

                if (PropertyValidator.isValid(sessionBoard.getTeams())) {
                    for (Team team : sessionBoard.getTeams()) {
                        teamsMapAgainstSessions.get(key).add(team.getId());
                    }
                }
            }

            /* objective groups fetching by team filter*/

            for (String sessionId : sessionIds) {

                List<BaseItem> objectiveGroupList = objGrpAgainstSessionId.get(sessionId);

                List<BaseItem> filteredObjectiveGroupList = new LinkedList<BaseItem>();

                Map<String, Object> responseDataForSession = new HashMap<String, Object>();

                if (PropertyValidator.isValid(objectiveGroupList)) {

                    // This set exists because a set was created above for every key of
                    // objGrpAgainstSessionId.
                    Set<String> teamsMap = teamsMapAgainstSessions.get(sessionId);

                    for (BaseItem objGroup : objectiveGroupList) {

                        BaseItemLink teamIdLink = null;

                        for (BaseItemLink link : objGroup.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getTeamId())) {
                                teamIdLink = link;
                                break;
                            }
                        }

                        // A team id of "0" marks a group assigned at session level, so it is kept
                        // whatever teams the board has. Only the first link carrying a team id is
                        // considered, and groups with no such link are dropped.
                        if (PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && teamIdLink.getTeamId().equals("0")) {
                            filteredObjectiveGroupList.add(objGroup);
                        } else if (PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && teamsMap.contains(teamIdLink.getTeamId())) {
                            filteredObjectiveGroupList.add(objGroup);
                        }

                    }
                }

                responseDataForSession.put("objectiveGroups", filteredObjectiveGroupList);

                // Every requested session gets an entry, with an empty group list when nothing
                // matches.
                responseData.put(sessionId, responseDataForSession);
            }

            return responseData;

        } catch (KendisException e) {
            throw e;
        } catch (Exception e) {
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

    @Override
    public HashMap<String, Object> loadObjectivesId(HashMap<String, String> requestBody) {
        try {

            HashMap<String, Object> responseData = new HashMap<String, Object>();
            String objectiveId = requestBody.get("objectiveId");
            Optional<String> requestId = Optional.ofNullable(requestBody.get("requestId"));
            // These flags are true whenever the key is present, whatever its value, so
            // "isMockingMode": "false" still turns mocking mode on.
            Boolean isMockingMode = null != requestBody.get("isMockingMode");
            Boolean fetchPIs = null != requestBody.get("fetchPIs");

            // Without both an objective id and a request id, the response map is returned empty.
            if (PropertyValidator.isValid(objectiveId) && PropertyValidator.isValid(requestId)) {

                LOGGER.debug("Fetching Objective for Id -> " + objectiveId);


                BaseItem objective = fetchObjective(false, objectiveId, true, requestId, isMockingMode);

                if(fetchPIs) {
                    Set<String> sessionIds = new HashSet<>();
                    if (PropertyValidator.isValid(objective.getBaseItemList())) {
                        for (BaseItem obj : objective.getBaseItemList()) {
                            if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
                                for (BaseItemLink link : obj.getBaseItemLinks()) {

                                    // Both session-linked objectives and objectives placed on a
                                    // session board count as belonging to a PI.
                                    if ((EnumKendis.OBJECTIVE.getCode().equals(link.getType()) && EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equals(link.getLinkType()) &&
                                            PropertyValidator.isValid(link.getSessionId())) ||
                                            (EnumKendis.OBJECTIVE.getCode().equals(link.getType()) && PropertyValidator.isValid(link.getSessionBoardId()))) {
                                        sessionIds.add(link.getSessionId());
                                    }
                                }
                            }
                        }

                        if(PropertyValidator.isValid(sessionIds)) {
                            // The set removes duplicate session ids, so each session is fetched
                            // only once.
                            List<Session> sessions = sessionRepository.findMinimalSessionsByIdIn(new ArrayList<>(sessionIds));
                            Map<String, Session> sessionMapById = new HashMap<>();
                            for (Session session : sessions) {
                                sessionMapById.put(session.getId(), session);
                            }
                            responseData.put("sessionMapById", sessionMapById);
                        }
                    }
                }


                if (isMockingMode) {
                    List<String> userEmails = new ArrayList<>();
                    if (PropertyValidator.isValid(objective.getCreatedBy())) {
                        userEmails.add(objective.getCreatedBy());
                    }
                    // When the creator and updater are the same user, the name is queried only
                    // once.
                    if (PropertyValidator.isValid(objective.getUpdatedBy()) && !userEmails.contains(objective.getUpdatedBy())) {
                        userEmails.add(objective.getUpdatedBy());
                    }
                    if (PropertyValidator.isValid(userEmails)) {
                        List<User> users = userRepository.findByUserNameIgnoreCaseIn(userEmails);
                        if (PropertyValidator.isValid(users)) {
                            for (User user : users) {
                                if (PropertyValidator.isValid(user.getUserName()) && PropertyValidator.isValid(user.getFullName())) {
                                    // When one user both created and last updated the objective,
                                    // both fields get the full name in a single pass.
                                    if (user.getUserName().equals(objective.getCreatedBy()) && user.getUserName().equals(objective.getUpdatedBy())) {
                                        objective.setCreatedBy(user.getFullName());
                                        objective.setUpdatedBy(user.getFullName());
                                    } else if (user.getUserName().equals(objective.getCreatedBy())) {
                                        objective.setCreatedBy(user.getFullName());
                                    } else {
                                        objective.setUpdatedBy(user.getFullName());
                                    }
                                }
                            }
                        }
                    }
                }

                /* Response Data Preparation Start */

                LOGGER.debug("Preparing Response Data");

                responseData.put("objective", objective);

            }


            /* Response Data Preparation End */

            return responseData;

        } catch (KendisException e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            throw e;
        } catch (Exception e) {
            LOGGER.debug(StringUtils.getTraceString(e));
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

    @Override
    public HashMap<String, Object> loadObjectivesByIds(HashMap<String, Object> requestBody) {
        try {

            HashMap<String, Object> responseData = new HashMap<String, Object>();
            List<String> objectiveIds = (List<String>) requestBody.get("objectiveIds");
            Optional<String> requestId = Optional.ofNullable((String)requestBody.get("requestId"));
            Boolean isMockingMode = null != requestBody.get("isMockingMode");
            Boolean fetchPIs = null != requestBody.get("fetchPIs");

            // A missing or empty id list returns an empty response map.
            if (PropertyValidator.isValid(objectiveIds) && !objectiveIds.isEmpty()) {


                LOGGER.debug("Fetching Objectives for Ids -> " + objectiveIds);

                List<BaseItem> objectives = baseItemRepository.findByIdIn(objectiveIds);

                List<BaseItem> processedObjectives = new ArrayList<BaseItem>() ;

                // Each objective found is reloaded through fetchObjective one at a time, and null
                // entries from the lookup are skipped.
                for (BaseItem objective : objectives) {
                    if(objective != null) {
                        BaseItem processedObjective = fetchObjective(false, objective.getId(), true, requestId, isMockingMode);
                        processedObjectives.add(processedObjective);
                    }
                }

                if(fetchPIs && !processedObjectives.isEmpty()) {
                    Set<String> sessionIds = new HashSet<>();
                    for(BaseItem objective : processedObjectives) {
                        if (PropertyValidator.isValid(objective.getBaseItemList())) {
                            for (BaseItem obj : objective.getBaseItemList()) {
                                if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
                                    for (BaseItemLink link : obj.getBaseItemLinks()) {

                                        // The trailing session id check keeps a board-only link
                                        // with no session id from adding a null to the set.
                                        if (((EnumKendis.OBJECTIVE.getCode().equals(link.getType()) && EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equals(link.getLinkType()) &&
                                                PropertyValidator.isValid(link.getSessionId())) ||
                                                (EnumKendis.OBJECTIVE.getCode().equals(link.getType()) && PropertyValidator.isValid(link.getSessionBoardId()))) &&
                                                PropertyValidator.isValid(link.getSessionId())) {
                                            sessionIds.add(link.getSessionId());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(PropertyValidator.isValid(sessionIds)) {
                        List<Session> sessions = sessionRepository.findMinimalSessionsByIdIn(new ArrayList<>(sessionIds));

                        Map<String, Session> sessionMapById = new HashMap<>();

                        for (Session session : sessions) {
                            sessionMapById.put(session.getId(), session);
                        }
                        responseData.put("sessionMapById", sessionMapById);
                    }
                }

                if (isMockingMode) {
                    Set<String> allUserEmails = new HashSet<>();

                    for(BaseItem objective : processedObjectives) {
                        if (PropertyValidator.isValid(objective.getCreatedBy())) {
                            allUserEmails.add(objective.getCreatedBy());
                        }
                        if (PropertyValidator.isValid(objective.getUpdatedBy()) && !allUserEmails.contains(objective.getUpdatedBy())) {
                            allUserEmails.add(objective.getUpdatedBy());
                        }
                    }

                    if (PropertyValidator.isValid(allUserEmails)) {
                        List<User> users = userRepository.findByUserNameIgnoreCaseIn(new ArrayList<>(allUserEmails));

                        // Keyed by the stored user name, so one query serves every objective in
                        // the batch.
                        Map<String, User> userMap = new HashMap<>();

                        if (PropertyValidator.isValid(users)) {
                            for (User user : users) {
                                if (PropertyValidator.isValid(user.getUserName()) && PropertyValidator.isValid(user.getFullName())) {
                                    userMap.put(user.getUserName(), user);
                                }
                            }
                        }

                        for(BaseItem objective : processedObjectives) {
                            User createdByUser = userMap.get(objective.getCreatedBy());
                            User updatedByUser = userMap.get(objective.getUpdatedBy());

                            if(createdByUser != null) {
                                objective.setCreatedBy(createdByUser.getFullName());
                            }
                            if(updatedByUser != null) {
                                objective.setUpdatedBy(updatedByUser.getFullName());
                            }
                        }
                    }
                }

                /* Response Data Preparation Start */

                LOGGER.debug("Preparing Response Data for batch objectives");

                responseData.put("objectives", processedObjectives);

            }


            /* Response Data Preparation End */

            return responseData;

        } catch (KendisException e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }


    @Override
    public HashMap<String, Object> loadObjectivesListBySolutionId(String solutionId) {

        try {

            HashMap<String, Object> responseData = new HashMap<String, Object>();

            SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);

            List<BaseItem> objectiveGroupList = null;

            /* Objective Groups Fetching Start */

            LOGGER.debug("Fetching Objective Groups for solution Id -> " + solutionId);

            // The solution board's OKR setting decides how the objective groups are fetched, so
            // the board must exist for this id.
            objectiveGroupList = fetchObjectives(true, solutionId, solutionBoard.getOkrEnabled(), null, null, false, null, null);

            /* Objective Groups Fetching End */

            /* Response Data Preparation Start */

            LOGGER.debug("Preparing Response Data");

            responseData.put("objectiveGroups", objectiveGroupList);

            /* Response Data Preparation End */

            return responseData;

        } catch (KendisException e) {
            throw e;
        } catch (Exception e) {
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }


    @Override
    public HashMap<String, Object> loadObjectivesGroupData(HashMap<String, Object> requestBody) {

        String sessionId = (String) requestBody.get("sessionId");
        // Here isMockingMode must be present as a Boolean. Unlike the other loaders, presence
        // alone is not enough, and a missing value fails when unboxed below.
        Boolean isMockingMode = (Boolean) requestBody.get("isMockingMode");

        HashMap<String, Object> responseData = new HashMap<String, Object>();

        List<String> teamsList = new ArrayList<>();

        List<BaseItem> filteredGroupList = new ArrayList<BaseItem>();

        // Find the objective group links of the session and the groups they belong to
        List<BaseItemLink> groupBaseItemLinks = baseItemLinkRepository.findBySessionIdAndType(sessionId, "Objective-Group");

        List<BaseItem> groupList = baseItemRepository.findGroupsByBaseItemLinksIn(groupBaseItemLinks);

        // In mocking mode all groups of the session are returned without filtering by team.
        if(isMockingMode) {
            responseData.put("objectiveGroupsList",groupList);
        }
        else {
            Session session = sessionRepository.findById(sessionId);

            // Find the session board
            Query query = new Query();
            // The active session board id must be a 24-character hex string, or the ObjectId
            // constructor throws IllegalArgumentException.
            query.addCriteria(Criteria.where("_id").is(new ObjectId(session.getActiveSessionBoard())));
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);


            if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getTeams()) && sessionBoard.getTeams().size() > 0) {
                for (Team team : sessionBoard.getTeams()) {
                    teamsList.add(team.getId());
                }
            }

            if(groupList.size() > 0) {
                for(BaseItem objGroup : groupList) {

                    BaseItemLink teamIdLink = null;
                    // Find the team id link
                    for (BaseItemLink link : objGroup.getBaseItemLinks()) {
                        if(PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getTeamId())) {
                            teamIdLink = link;
                            break;
                        }
                    }

                    // If the team id link has "0" for value then it is assigned to the session level and hence add that to group list otherwise check if the Id is listed for the teams
                    if(PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && teamIdLink.getTeamId().equals("0")) {
                        filteredGroupList.add(objGroup);
                    }
                    else if(PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && teamsList.contains(teamIdLink.getTeamId())) {
                        filteredGroupList.add(objGroup);
                    }

                }
            }
            responseData.put("objectiveGroupsList",filteredGroupList);
        }

        return responseData;
    }
    /* Utility functions for Objective module */

    private List<ObjectId> filterObjectiveIdsWithLinkedItems(List<BaseItemLink> baseItemLinks, Map<String, List<BaseItem>> objectiveMappedByGroup, List<BaseItem> objectiveGroupList, Map<String, BaseItemLink> groupBaseItemIds) {

        List<ObjectId> objectiveIds = new ArrayList<ObjectId>();

        if (PropertyValidator.isValid(baseItemLinks) && PropertyValidator.isValid(objectiveGroupList)) {

            for (BaseItem objectiveGroup : objectiveGroupList) {

                objectiveGroup.links(groupBaseItemIds);

                for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {

                    // Create list of objectiveIds if and only if objective Group has base Item link
                    if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
                        // One objective can sit in several groups, so each id maps to a list of
                        // parent groups. The same id is then added to objectiveIds once per group.
                        objectiveMappedByGroup.computeIfAbsent(link.getBaseItemId(), k -> new ArrayList<>());
                        objectiveMappedByGroup.get(link.getBaseItemId()).add(objectiveGroup);
                        objectiveIds.add(new ObjectId(link.getBaseItemId()));
                    }

                }

                //Prepare the lightweight status for the response data
                Status status = objectiveGroup.getStatus();
                // Status is read without a null check here, so every group passed in must carry
                // one. Only id, title, color and category are kept in the response.
                status = new Status(status.getId(), status.getTitle(), status.getColor(), status.getCategory());
                objectiveGroup.setStatus(status);

            }
            return objectiveIds;
        }
        return objectiveIds;
    }


    /**
     * For each session, attaches objectives to their parent groups and, when OKR is on, gathers
     * key result ids and the objective each belongs to.
     */
    private void processObjectiveList(List<ObjectiveServiceVO> objectiveServiceVOList, Map<String, List<BaseItem>> objectiveListForSessions, Map<String, ModuleConfiguration> objectiveMenuPermissionsMap, boolean isMockingMode, boolean isOkrEnabled) {
        for (ObjectiveServiceVO objectiveServiceVO : objectiveServiceVOList) {
            List<BaseItem> objectivesList = objectiveListForSessions.get(objectiveServiceVO.getSessionId());
            ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsMap.get(objectiveServiceVO.getSessionId());
            if (PropertyValidator.isValid(objectiveMenuPermission)) {
                // The parameter is reassigned here, so a session without its own configuration
                // uses the value left by the previous session in the list, not the value the
                // caller passed.
                isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
            }
            if (PropertyValidator.isValid(objectivesList)) {

                for (BaseItem objective : objectivesList) {

                    if (PropertyValidator.isValid(objective.getStatus())) {
                        // Replaces the status with a copy holding only id, title, color and
                        // category, which trims the other status fields from the response.
                        Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(), objective.getStatus().getColor(), objective.getStatus().getCategory());
                        objective.setStatus(status);
                    }

                    // Add the back links if IS Not mocking case
                    if (!isMockingMode) {
                        // Back links are attached only outside mocking mode.
                        objective.links(objectiveServiceVO.getGroupBaseItemIds());
                    }

                    if (PropertyValidator.isValid(objectiveServiceVO.getObjectiveMappedByGroup().get(objective.getId()))) {

                        List<BaseItem> parents = objectiveServiceVO.getObjectiveMappedByGroup().get(objective.getId());

                        for (BaseItem parent : parents) {

                            setBaseItemInParent(parent, objective);

                            // If OKR is enabled, drop archived links and map the remaining key result links to the objective
                            if (isOkrEnabled) {
                                // Walk the links backwards so that removing index i does not shift
                                // an unvisited link into a slot already passed. For example,
                                // removing index 2 moves the old index 3 to 2, which a forward
                                // loop would skip. This runs once per parent, so on later passes
                                // the archived links are already gone.
                                for (int i = objective.getBaseItemLinks().size() - 1; i >= 0; i--) {
                                    BaseItemLink link = objective.getBaseItemLinks().get(i);
                                    if (link.isArchive()) {
                                        objective.getBaseItemLinks().remove(i);
                                    }
                                    else if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive() && PropertyValidator.isValid(link.getLinkType()) && !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
                                            && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())) {

                                        objectiveServiceVO.getKeyResultsIds().add(new ObjectId(link.getBaseItemId()));
                                        // A key result maps to a single objective. If several
                                        // objectives link to it, the last one processed wins.
                                        objectiveServiceVO.getKeyResultMappedByObjective().put(link.getBaseItemId(), objective);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each session with OKR on and key result ids gathered, attaches each key result to the
     * objective recorded for it.
     */
    private void processKrData(List<ObjectiveServiceVO> objectiveServiceVOList, Map<String, List<BaseItem>> kRListForSessions, Map<String, ModuleConfiguration> objectiveMenuPermissionsMap, boolean isOkrEnabled, boolean isMockingMode) {
        for (ObjectiveServiceVO objectiveServiceVO : objectiveServiceVOList) {
            ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsMap.get(objectiveServiceVO.getSessionId());
            if (PropertyValidator.isValid(objectiveMenuPermission)) {
                isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
            }
            // When key result ids were collected, this session is expected to have an entry in
            // kRListForSessions.
            if (isOkrEnabled && PropertyValidator.isValid(objectiveServiceVO.getKeyResultsIds())) {
                List<BaseItem> keyResultsList = kRListForSessions.get(objectiveServiceVO.getSessionId());
                keyResultsList.forEach(keyResult -> {
                    // isMockingMode can be used inside the lambda because it is never reassigned.
                    // isOkrEnabled is reassigned above, so it could not be read here.
                    if (!isMockingMode) {
                        keyResult.links(objectiveServiceVO.getGroupBaseItemIds());
                    }
                    if (PropertyValidator.isValid(keyResult.getStatus())) {
                        Status status = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(), keyResult.getStatus().getColor(), keyResult.getStatus().getCategory());
                        keyResult.setStatus(status);
                    }
                    setBaseItemInParent(objectiveServiceVO.getKeyResultMappedByObjective().get(keyResult.getId()), keyResult);
                });
            }
        }
    }

}
