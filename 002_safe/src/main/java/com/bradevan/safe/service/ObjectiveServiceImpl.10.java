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
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

/**
 * Loads objectives and objective groups for requests, sessions and solutions, and shapes them into
 * response maps.
 */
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

    /**
     * Loads one objective by id. Optionally adds a session map for its linked program increments,
     * and in mocking mode replaces author user names with full names.
     */
    @Override
    public HashMap<String, Object> loadObjectivesId(HashMap<String, Object> requestBody) {
        try {

            BaseItem objective;
            HashMap<String, Object> responseData = new HashMap<>();
            String objectiveId = (String) requestBody.get("objectiveId");
            // The request id is read through toString, so any non-null type is accepted here,
            // whereas the batch loader casts it to String.
            Optional<String> requestId = Optional.ofNullable(requestBody.get("requestId")).map(Object::toString);
            // Each flag is on whenever its key is present with any non-null value, so sending
            // false still turns it on.
            Boolean isMockingMode = null != requestBody.get("isMockingMode");
            Boolean fetchPIs = null != requestBody.get("fetchPIs");
            // If either the objective id or the request id is invalid, the method returns an empty
            // map.
            if (PropertyValidator.isValid(objectiveId) && PropertyValidator.isValid(requestId)) {
                LOGGER.debug("Fetching Objective for Id -> " + objectiveId);
                objective = fetchObjective(false, objectiveId, true, requestId, isMockingMode, requestBody);
                if (fetchPIs) {
                    Set<String> sessionIds = new HashSet<>();
                    if (PropertyValidator.isValid(objective) && PropertyValidator.isValid(objective.getBaseItemList())) {
                        for (BaseItem obj : objective.getBaseItemList()) {
                            if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
                                Iterator<BaseItemLink> linkIt = obj.getBaseItemLinks().iterator();
                                while (linkIt.hasNext()) {
                                    BaseItemLink link = linkIt.next();
                                    // Archived objective-theme links are dropped from the child
                                    // item in place, through the iterator, so the loop does not
                                    // hit a ConcurrentModificationException.
                                    if (link != null && EnumKendis.OBJ_THEME_LINK
                                            .getCode().equals(link.getLinkType())
                                            && link.isArchive()) {
                                        linkIt.remove();
                                    } else if ((EnumKendis.OBJECTIVE.getCode().equals(link.getType())
                                            && EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
                                            && PropertyValidator.isValid(link.getSessionId()))
                                            || (EnumKendis.OBJECTIVE.getCode().equals(link.getType())
                                            && PropertyValidator.isValid(link.getSessionBoardId()))) {
                                        // The set removes duplicates when several children link to
                                        // the same session.
                                        sessionIds.add(link.getSessionId());
                                    }
                                }
                            }
                        }
                        // The session map is only added when at least one session id was found, so
                        // callers must allow for a missing sessionMapById key.
                        if (PropertyValidator.isValid(sessionIds)) {
                            List<Session> sessions = sessionRepository
                                    .findMinimalSessionsByIdIn(new ArrayList<>(sessionIds));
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
                    // This keeps the same user from being queried twice when one person both
                    // created and last updated the objective.
                    if (PropertyValidator.isValid(objective.getUpdatedBy())
                            && !userEmails.contains(objective.getUpdatedBy())) {
                        userEmails.add(objective.getUpdatedBy());
                    }
                    if (PropertyValidator.isValid(userEmails)) {
                        List<User> users = userRepository.findByUserNameIgnoreCaseIn(userEmails);
                        if (PropertyValidator.isValid(users)) {
                            for (User user : users) {
                                if (PropertyValidator.isValid(user.getUserName())
                                        && PropertyValidator.isValid(user.getFullName())) {
                                    // The names are compared case-sensitively here, although the
                                    // lookup ignored case. With at most two names, any returned
                                    // user who is not the creator is taken as the updater.
                                    if (user.getUserName().equals(objective.getCreatedBy())
                                            && user.getUserName().equals(objective.getUpdatedBy())) {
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
                LOGGER.debug("Preparing Response Data");
                responseData.put("objective", objective);
            }
            return responseData;
        } catch (KendisException e) {
            LOGGER.debug(e.getStackTrace().toString());
            throw e;
        } catch (Exception e) {
            LOGGER.debug(e.getStackTrace().toString());
            // Any other failure, such as a bad cast of a request value, reaches the caller as a
            // KendisException carrying the original message.
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

    /**
     * Batch version of loadObjectivesId. Each objective is resolved with a null request body, and
     * author names are matched through a map instead of pairwise.
     */
    @Override
    public HashMap<String, Object> loadObjectivesByIds(HashMap<String, Object> requestBody) {
        try {
            HashMap<String, Object> responseData = new HashMap<>();
            List<String> objectiveIds = (List<String>) requestBody.get("objectiveIds");
            Optional<String> requestId = Optional.ofNullable((String) requestBody.get("requestId"));
            Boolean isMockingMode = null != requestBody.get("isMockingMode");
            Boolean fetchPIs = null != requestBody.get("fetchPIs");
            
            if (PropertyValidator.isValid(objectiveIds) && !objectiveIds.isEmpty()) {
                LOGGER.debug("Fetching Objectives for Ids -> " + objectiveIds);

                // Only ids the repository returns are processed, so unknown ids are silently left
                // out of the response.
                List<BaseItem> objectives = baseItemRepository.findByIdIn(objectiveIds);
                
                List<BaseItem> processedObjectives = new ArrayList<>();
                for (BaseItem objective : objectives) {
                   
                    if (objective != null) {
                        BaseItem processedObjective = fetchObjective(false, objective.getId(), true, requestId, isMockingMode, null);
                        processedObjectives.add(processedObjective);
                    }
   
                }
                
                // The session map is only built when at least one objective was resolved.
                if (fetchPIs && !processedObjectives.isEmpty()) {
                    Set<String> sessionIds = new HashSet<>();
                    for (BaseItem objective : processedObjectives) {
                        if (PropertyValidator.isValid(objective.getBaseItemList())) {
                            for (BaseItem obj : objective.getBaseItemList()) {
                                if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
                                    for (BaseItemLink link : obj.getBaseItemLinks()) {
                                        if ((EnumKendis.OBJECTIVE.getCode().equals(link.getType())
                                                && EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
                                                && PropertyValidator.isValid(link.getSessionId()))
                                                || (EnumKendis.OBJECTIVE.getCode().equals(link.getType())
                                                && PropertyValidator.isValid(link.getSessionBoardId()))) {
                                            // The session-board branch can match a link that has
                                            // no session id, so this guard keeps such links out of
                                            // the set.
                                            if (PropertyValidator.isValid(link.getSessionId())) {
                                                sessionIds.add(link.getSessionId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (PropertyValidator.isValid(sessionIds)) {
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
                    for (BaseItem objective : processedObjectives) {
                        if (PropertyValidator.isValid(objective.getCreatedBy())) {
                            allUserEmails.add(objective.getCreatedBy());
                        }
                        if (PropertyValidator.isValid(objective.getUpdatedBy())
                                && !allUserEmails.contains(objective.getUpdatedBy())) {
                            allUserEmails.add(objective.getUpdatedBy());
                        }
                    }
                    
                    if (PropertyValidator.isValid(allUserEmails)) {
                        List<User> users = userRepository.findByUserNameIgnoreCaseIn(new ArrayList<>(allUserEmails));
                        Map<String, User> userMap = new HashMap<>();
                        if (PropertyValidator.isValid(users)) {
                            for (User user : users) {
                                if (PropertyValidator.isValid(user.getUserName())
                                        && PropertyValidator.isValid(user.getFullName())) {
                                    userMap.put(user.getUserName(), user);
                                }
                            }
                        }
                        
                        for (BaseItem objective : processedObjectives) {
                            // The map is keyed by the stored user name, so the lookup only matches
                            // a createdBy or updatedBy with the same case.
                            User createdByUser = userMap.get(objective.getCreatedBy());
                            User updatedByUser = userMap.get(objective.getUpdatedBy());
                            
                            if (createdByUser != null) {
                                objective.setCreatedBy(createdByUser.getFullName());
                            }
                            if (updatedByUser != null) {
                                objective.setUpdatedBy(updatedByUser.getFullName());
                            }
                        }
                    }
                }
                
                LOGGER.debug("Preparing Response Data for batch objectives");
                responseData.put("objectives", processedObjectives);
            }
            return responseData;
        } catch (KendisException e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

    /**
     * Returns the objective groups of a solution board. The board's OKR flag is passed through to
     * the group fetch.
     */
    @Override
    public HashMap<String, Object> loadObjectivesListBySolutionId(String solutionId) {
        {
            try {
                HashMap<String, Object> responseData = new HashMap<>();
                // A missing board fails on the getOkrEnabled call below, and that failure is
                // rethrown as a KendisException.
                SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
                LOGGER.debug("Fetching Objective Groups for solution Id -> " + solutionId);
                List<BaseItem> objectiveGroupList = fetchObjectives(true, solutionId, solutionBoard.getOkrEnabled(),
                        null,null,false,null,null);
                LOGGER.debug("Preparing Response Data");
                responseData.put("objectiveGroups", objectiveGroupList);
                return responseData;
            } catch (KendisException e) {
                throw e;
            } catch (Exception e) {
                throw new KendisException("Internal Server Error------" + e.getMessage());
            }
        }
    }

    /**
     * Returns the objective groups of a session. There is no try block, so repository and parsing
     * errors reach the caller unwrapped.
     */
    @Override
    public HashMap<String, Object> loadObjectivesGroupData(HashMap<String, Object> requestBody) {
        String sessionId = (String) requestBody.get("sessionId");

        Boolean isMockingMode = (Boolean) requestBody.get("isMockingMode");
        HashMap<String, Object> responseData = new HashMap<>();
        List<String> teamsList = new ArrayList<>();
        List<BaseItem> filteredGroupList = new ArrayList<>();


        // Groups are found through their links of type "Objective-Group" that belong to this
        // session.
        List<BaseItemLink> groupBaseItemLinks = baseItemLinkRepository.findBySessionIdAndType(sessionId,
                "Objective-Group");
        List<BaseItem> groupList = baseItemRepository.findGroupsByBaseItemLinksIn(groupBaseItemLinks);

        // Unlike the other loaders, this flag is read by value and unboxed, so the request must
        // carry isMockingMode as a Boolean.
        if (!isMockingMode) {

            Session session = sessionRepository.findById(sessionId);
            Query query = new Query();
            // The active board id must be a valid hex ObjectId, otherwise the ObjectId constructor
            // throws.
            query.addCriteria(Criteria.where("_id").is(new ObjectId(session.getActiveSessionBoard())));
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);

            if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getTeams())
                    && sessionBoard.getTeams().size() > 0) {
                for (Team team : sessionBoard.getTeams()) {
                    teamsList.add(team.getId());
                }
            }

            if (groupList.size() > 0) {
                for (BaseItem objGroup : groupList) {
                    // Only the first link that carries a team id decides whether the group is
                    // kept. Groups with no such link are dropped.
                    BaseItemLink teamIdLink = null;
                    for (BaseItemLink link : objGroup.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link)) {
                            if (PropertyValidator.isValid(link.getTeamId())) {
                                teamIdLink = link;
                                break;
                            }
                        }
                    }

                    // Groups whose team id is "0" are kept whatever teams the active board has.
                    if (PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId())
                            && teamIdLink.getTeamId().equals("0")) {
                        filteredGroupList.add(objGroup);
                    } else if (PropertyValidator.isValid(teamIdLink)
                            && PropertyValidator.isValid(teamIdLink.getTeamId())
                            && (teamsList.contains(teamIdLink.getTeamId()))) {
                        filteredGroupList.add(objGroup);

                    }
                }

            }

            responseData.put("objectiveGroupsList", filteredGroupList);
        } else {
            // In mocking mode every group is returned without the team filter.
            responseData.put("objectiveGroupsList", groupList);
        }

        return responseData;
    }

    /**
     * Fills objectiveMappedByGroup and returns the ids of every non-archived item linked from the
     * groups. Returns an empty list when either input list is invalid.
     */
    private List<ObjectId> filterObjectiveIdsWithLinkedItems(List<BaseItemLink> baseItemLinks,
                                                             Map<String, List<BaseItem>> objectiveMappedByGroup, List<BaseItem> objectiveGroupList,
                                                             Map<String, BaseItemLink> groupBaseItemIds) {
        List<ObjectId> objectiveIds = new ArrayList<>();
        if (PropertyValidator.isValid(baseItemLinks) && PropertyValidator.isValid(objectiveGroupList)) {
            for (BaseItem objectiveGroup : objectiveGroupList) {

                objectiveGroup.links(groupBaseItemIds);
                for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())
                            && !link.isArchive()) {
                        // One objective can sit in several groups, so each objective id maps to
                        // the list of every group that links to it.
                        objectiveMappedByGroup.computeIfAbsent(link.getBaseItemId(), k -> new ArrayList<>())
                                .add(objectiveGroup);
                        // An objective linked twice by the same group, or by different groups,
                        // adds its id once per link.
                        objectiveIds.add(new ObjectId(link.getBaseItemId()));
                    }
                }
                // Each group must carry a status, because there is no null check here, unlike the
                // per-objective loop. The status is rebuilt from its four fields.
                Status status = objectiveGroup.getStatus();
                status = new Status(status.getId(), status.getTitle(), status.getColor(), status.getCategory());
                objectiveGroup.setStatus(status);

            }
        }
        return objectiveIds;
    }

    /**
     * For each session, attaches its objectives to their parent groups, and when OKR is enabled
     * collects key result ids and owners into the VO.
     */
    private void processObjectiveList(List<ObjectiveServiceVO> objectiveServiceVOList,
                                      Map<String, List<BaseItem>> objectiveListForSessions,
                                      Map<String, ModuleConfiguration> objectiveMenuPermissionsMap, boolean isMockingMode,
                                      boolean isOkrEnabled) {
        for (ObjectiveServiceVO objectiveServiceVO : objectiveServiceVOList) {
            List<BaseItem> objectivesList = objectiveListForSessions.get(objectiveServiceVO.getSessionId());
            ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsMap
                    .get(objectiveServiceVO.getSessionId());
            if (PropertyValidator.isValid(objectiveMenuPermission)) {
                // This overwrites the parameter, so a later session with no configuration inherits
                // the value set by the last configured session, not the value passed in.
                isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
            }
            if (PropertyValidator.isValid(objectivesList)) {
                for (BaseItem objective : objectivesList) {
                    if (PropertyValidator.isValid(objective.getStatus())) {
                        Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(),
                                objective.getStatus().getColor(), objective.getStatus().getCategory());
                        objective.setStatus(status);
                    }
                    // Links are applied from the group map only outside mocking mode.
                    if (!isMockingMode) {
                        objective.links(objectiveServiceVO.getGroupBaseItemIds());
                    }
                    if (PropertyValidator
                            .isValid(objectiveServiceVO.getObjectiveMappedByGroup().get(objective.getId()))) {
                        List<BaseItem> parents = objectiveServiceVO.getObjectiveMappedByGroup().get(objective.getId());
                        // An objective in several groups is attached to each of them, and the key
                        // result pass below repeats once per parent.
                        for (BaseItem parent : parents) {
                            setBaseItemInParent(parent, objective);
                            if (isOkrEnabled) {
                                // Walks the links backwards so that removing by index never shifts
                                // an entry that has not been visited yet.
                                for (int i = objective.getBaseItemLinks().size() - 1; i >= 0; i--) {
                                    BaseItemLink link = objective.getBaseItemLinks().get(i);
                                    if (link.isArchive()) {
                                        objective.getBaseItemLinks().remove(i);
                                    } else if (PropertyValidator.isValid(link)
                                            && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
                                            && PropertyValidator.isValid(link.getLinkType())
                                            && !(link.getLinkType()
                                            .equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
                                            || link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode()))) {
                                        // Any non-archived link that is neither a parent-group nor
                                        // a child-OKR link is treated as a key result. A key
                                        // result shared by two objectives maps to whichever was
                                        // processed last.
                                        objectiveServiceVO.getKeyResultsIds().add(new ObjectId(link.getBaseItemId()));
                                        objectiveServiceVO.getKeyResultMappedByObjective()
                                                .put(link.getBaseItemId(), objective);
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
     * For each session with OKR enabled and collected key result ids, attaches each key result to
     * the objective that links it.
     */
    private void processKrData(List<ObjectiveServiceVO> objectiveServiceVOList,
                               Map<String, List<BaseItem>> kRListForSessions,
                               Map<String, ModuleConfiguration> objectiveMenuPermissionsMap, boolean isOkrEnabled,
                               boolean isMockingMode) {
        for (ObjectiveServiceVO objectiveServiceVO : objectiveServiceVOList) {
            ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsMap
                    .get(objectiveServiceVO.getSessionId());
            if (PropertyValidator.isValid(objectiveMenuPermission)) {
                // As in processObjectiveList, the flag carries over to later sessions that have no
                // configuration of their own.
                isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
            }
            if (isOkrEnabled && PropertyValidator.isValid(objectiveServiceVO.getKeyResultsIds())) {
                // When a session has key result ids, its key result list must be present in the
                // map, because forEach runs on it without a null check.
                List<BaseItem> keyResultsList = kRListForSessions.get(objectiveServiceVO.getSessionId());
                keyResultsList.forEach(keyResult -> {
                    if (!isMockingMode) {
                        keyResult.links(objectiveServiceVO.getGroupBaseItemIds());
                    }
                    if (PropertyValidator.isValid(keyResult.getStatus())) {
                        Status status = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(),
                                keyResult.getStatus().getColor(), keyResult.getStatus().getCategory());
                        keyResult.setStatus(status);
                    }
                    // The key result to objective map is filled by processObjectiveList, so that
                    // method must run first over the same VO list.
                    setBaseItemInParent(objectiveServiceVO.getKeyResultMappedByObjective().get(keyResult.getId()),
                            keyResult);
                });
            }
        }
    }
}
