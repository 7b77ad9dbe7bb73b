package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.Attachment;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    @Autowired
    private AttachmentService attachmentService;


    @Override
    public HashMap<String, Object> getObjectivesOfSelectedGroup(HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> response = new HashMap<>();
        String sessionId = (String) requestBody.get("sessionId");
        String responsibleFieldid = (String) requestBody.get("responsibleFieldId");
        List<String> groupIds = (List<String>) requestBody.get("groupIds");
        ArrayList<ObjectId> objectiveIds = new ArrayList<>();

        List<BaseItem> objectiveGroupList = baseItemRepository.findByIdIn(groupIds);
        if (PropertyValidator.isValid(objectiveGroupList)) {
            Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<>();
            for (BaseItem objectiveGroup : objectiveGroupList) {
                for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
                        boolean isDefaultGroup = objectiveGroup.getIsDefaultGroup();
                        boolean isSessionMatch = sessionId.equals(link.getSessionId());

                        if (isDefaultGroup && !isSessionMatch) continue;

                        if (!PropertyValidator.isValid(objectiveMappedByGroup.get(link.getBaseItemId()))) {
                            objectiveMappedByGroup.put(link.getBaseItemId() ,new ArrayList<>());
                        }
                        List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
                        objGroups.add(objectiveGroup);
                        objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);

                        objectiveIds.add(new ObjectId(link.getBaseItemId()));
                    }
                }
            }
            if (PropertyValidator.isValid(objectiveIds)) {
                List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);
                objectivesList = applyAllObjectiveFilters(requestBody, objectivesList, 1, true, false, true, false);

                if (PropertyValidator.isValid(objectivesList)) {
                    Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
                    List<ObjectId> keyResultsIds = new ArrayList<>();
                    for (BaseItem objective : objectivesList) {
                        if (PropertyValidator.isValid(objective.getStatus()) ) {
                            Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(), objective.getStatus().getColor(), objective.getStatus().getCategory());
                            objective.setStatus(status);
                        }

                        if (PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))) {
                            List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
                            for (BaseItem parent : parents) {
                                setBaseItemInParent(parent, objective);
                                if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
                                    Iterator<BaseItemLink> linkIt = objective.getBaseItemLinks().iterator();
                                    while (linkIt.hasNext()) {
                                        BaseItemLink link = linkIt.next();
                                        if (link != null && EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType()) && link.isArchive()) {
                                            linkIt.remove(); // Safe removal from iterator
                                            continue;
                                        }
                                        if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive() && PropertyValidator.isValid(link.getLinkType())
                                                && !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode() )
                                                && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode() )
                                                && !link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode() )
                                        ) {
                                            String keyResultId = link.getBaseItemId();
                                            keyResultsIds.add(new ObjectId(keyResultId));
                                            keyResultMappedByObjective.put(link.getBaseItemId(), objective);
                                        }
                                    }
                                }

                            }
                        }
                    }

                    if (PropertyValidator.isValid(keyResultsIds)) {
                        List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
                        keyResultsList = applyAllObjectiveFilters(requestBody, keyResultsList, 1, false, false, true, true);

                        keyResultsList.forEach(keyResult -> {
                            if (PropertyValidator.isValid(keyResult.getStatus()) ) {
                                Status status = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(), keyResult.getStatus().getColor(), keyResult.getStatus().getCategory());
                                keyResult.setStatus(status);
                            }
                            setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);
                            if (PropertyValidator.isValid(keyResult.getBaseItemLinks())) {
                                Iterator<BaseItemLink> linkIt = keyResult.getBaseItemLinks().iterator();
                                while (linkIt.hasNext()) {
                                    BaseItemLink link = linkIt.next();
                                    if (link != null && EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType()) && link.isArchive()) {
                                        linkIt.remove(); // Safe removal from iterator
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
        // collect ART and linked session IDs from the groups and their objectives
        Set<String> artIds = new HashSet<>();
        Set<String> linkedSessionIds = new HashSet<>();
        for (BaseItem grp : objectiveGroupList) {
            if (PropertyValidator.isValid(grp.getBaseItemList())) {
                for (BaseItem obj : grp.getBaseItemList()) {
                    if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
                        for (BaseItemLink link : obj.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(link)) {
                                if (PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.ART_LINK_OBJECTIVE.getCode()) && !link.isArchive())
                                    artIds.add(link.getSessionId());
                                if (PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.LINKED_SESSION.getCode()) && !link.isArchive())
                                    linkedSessionIds.add(link.getSessionId());
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(grp.getBaseItemLinks())) {
                    for (BaseItemLink link : grp.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.ART_LINK_OBJECTIVE.getCode()) && !link.isArchive())
                            artIds.add(link.getSessionId());
                    }
                }
            }
        }
        artIds.remove("-1");
        String batchesTenant = null;
        if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
            batchesTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        }
        List<WorkSpace> departments = PropertyValidator.isValid(batchesTenant) ? workSpaceRepository.findByIdInAndTenant(new ArrayList<String>(artIds), batchesTenant) : new ArrayList<>();
        for (WorkSpace dpt : departments) {
            artIds.remove(dpt.getId());
        }
        if (PropertyValidator.isValid(artIds)) {
            List<BaseItem> batches = baseItemRepository.findBatchesByIdIn(new ArrayList<>(artIds));
            response.put("batches", batches);
        }

        if (PropertyValidator.isValid(linkedSessionIds)) {
            List<Session> linkedSessions = sessionRepository.findSessionsByIdIn(new ArrayList<>(linkedSessionIds));

            response.put("sessions", linkedSessions);
        }
        response.put("departments", departments);
        response.put("objectiveGroups", objectiveGroupList);
        return response;
    }

    @Override
    public HashMap<String, Object> cvGetAll(HashMap<String, Object> params) {
        String releaseTrainId = (String) params.get("releaseTrainId");
        boolean archive = Boolean.TRUE.equals(params.get("archive"));
        Boolean favourites = (Boolean) params.getOrDefault("favourites", false);
        String userId = (String) params.getOrDefault("userId", UserContextUtil.getUserContext().getLoggedInUser().getId());
        String viewMode = (String) params.get("viewMode");

        HashMap<String, Object> response = new HashMap<>();
        int rowStatus = archive ? 1 : 0;

        List<ObjectiveCustomView> allCustomViews;

        if (!PropertyValidator.isValid(releaseTrainId)) {
            allCustomViews = favourites ?
                    objectiveCustomViewRepository.findAllByFavouriteUserListContainsAndRowStatus(userId, rowStatus) :
                    objectiveCustomViewRepository.findByReleaseTrainIdIsNullAndRowStatus(rowStatus);
        } else {
            allCustomViews = fetchCustomViewsByViewMode(releaseTrainId, viewMode, rowStatus);
        }
        allCustomViews = getAllowedCustomViewsOnly(allCustomViews);
        allCustomViews.sort(favourites ?
                Comparator.comparing(ObjectiveCustomView::getFavouriteSequence) :
                Comparator.comparing(ObjectiveCustomView::getSequence));

        User currentUser = UserContextUtil.getUserContext().getLoggedInUser();
        List<WorkSpaceAccessRole> userAccessRoles = null;
        Map<String, Set<String>> themeAndPortfolioRestrictionsMap = null;

        if (currentUser != null && !currentUser.getIsAdmin()) {
            ArrayList<String> groups = new ArrayList<>(currentUser.getGroups());
            userAccessRoles = workSpaceAccessRoleRepository.findByUserOrGroupIn(currentUser, groups);
            themeAndPortfolioRestrictionsMap = buildThemeAndPortfolioRestrictionsMap(currentUser, groups);
        }

        // Making final for lambda usage
        List<WorkSpaceAccessRole> finalUserAccessRoles = userAccessRoles;
        Map<String, Set<String>> finalRestrictionsMap = themeAndPortfolioRestrictionsMap;

        allCustomViews.forEach(view -> {
            // Image icon
            if (PropertyValidator.isValid(view.getImageIcon())) {
                List<Attachment> attachments = new ArrayList<>();
                attachments.add(view.getImageIcon());
                attachments = attachmentService.fetchAttachmentData(attachments);
                if (PropertyValidator.isValid(attachments))
                    view.setImageIcon(attachments.get(0));
            }

            // Workspace Access Role mapping
            if (currentUser == null || currentUser.getIsAdmin() || !PropertyValidator.isValid(finalUserAccessRoles) || finalRestrictionsMap == null) {
                view.setAccessRoles(workSpaceAccessRoleRepository.findByCustomView(view));
                return;
            }
            view.setAccessRoles(getMergedAccessRolesForCustomView(view, finalUserAccessRoles, finalRestrictionsMap));
        });

        if (PropertyValidator.isValid(allCustomViews)) {
            Set<String> teamIds = new HashSet<>();
            for (ObjectiveCustomView customView : allCustomViews) {
                if (PropertyValidator.isValid(customView.getAssociatedTeams())) {
                    teamIds.addAll(customView.getAssociatedTeams());
                }
            }
            if (PropertyValidator.isValid(teamIds)) {
                List<Team> teams = teamRepository.findByIdIn(new ArrayList<>(teamIds));
                if (PropertyValidator.isValid(teams)) {
                    Map<String, Team> teamsMap = teams.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
                    if(PropertyValidator.isValid(teamsMap) && !teamsMap.isEmpty()) {
                        for (ObjectiveCustomView customView : allCustomViews) {
                            if (PropertyValidator.isValid(customView.getAssociatedTeams())) {
                                for (String teamId : customView.getAssociatedTeams()) {
                                    Team team = teamsMap.get(teamId);
                                    if (PropertyValidator.isValid(team) && !customView.getTeams().contains(team))
                                        customView.getTeams().add(team);
                                }

                            }
                        }
                    }
                }
            }
        }
        response.put("success", true);
        response.put("views", allCustomViews);
        return response;
    }

    private List<ObjectiveCustomView> fetchCustomViewsByViewMode(String releaseTrainId, String viewMode, int rowStatus) {
        if (PropertyValidator.isValid(viewMode)) {
            switch (viewMode) {
                case "owner":
                    return objectiveCustomViewRepository.findAllByOwnerCollectionIdAndRowStatus(releaseTrainId, rowStatus);
                default:
                    return objectiveCustomViewRepository.findAllByLinkedCollectionsContainsAndRowStatus(releaseTrainId, rowStatus);
            }
        } else {
            return objectiveCustomViewRepository.findAllByLinkedCollectionsContainsAndRowStatus(releaseTrainId, rowStatus);
        }
    }


    @Override
    public HashMap<String, Object> cvGetById(String id) throws Exception {
        HashMap<String, Object> response = new HashMap<>();
        ObjectiveCustomView customView =  (ObjectiveCustomView) objectiveCustomViewRepository.findOne(id);
        if (PropertyValidator.isValid(customView)) {
            customView.setAccessRoles(workSpaceAccessRoleRepository.findByCustomView(customView));

            response.put("success", true);
            response.put("view", customView);
        }
        if (PropertyValidator.isValid(customView) ) {
            Set<String> teamIds = new HashSet<>();

            if (PropertyValidator.isValid(customView.getAssociatedTeams())) teamIds.addAll(customView.getAssociatedTeams());

            if (PropertyValidator.isValid(teamIds)) {
                List<Team> teams = teamRepository.findByIdIn(new ArrayList<>(teamIds));
                if (PropertyValidator.isValid(teams)) {
                    customView.setTeams(teams);
                }
            }
        }
        return response;
    }

    @Override
    public HashMap<String, Object> cvGetByIdIn(List<String> ids) throws Exception {
        HashMap<String, Object> response = new HashMap<>();
        List<ObjectiveCustomView> customViews =  objectiveCustomViewRepository.findAllByIdIn(ids);
        if (PropertyValidator.isValid(customViews)) {
            response.put("success", true);
            response.put("views", customViews);
        }
        return response;
    }

    // private method for cv accessRole mapping starts here
    // ==================================================================================
    private Map<String, Set<String>> buildThemeAndPortfolioRestrictionsMap(User user, List<String> groups) {
        Map<String, Set<String>> workspaceRestrictionsMap = new HashMap<>();

        List<WorkSpaceAccessRole> workSpaceAccessRoles = workSpaceAccessRoleRepository.findByUserOrGroupIn(user, groups);
        if (!PropertyValidator.isValid(workSpaceAccessRoles)) {
            return workspaceRestrictionsMap;
        }
        for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
            if (!PropertyValidator.isValid(workSpaceAccessRole.getCustomView())
                && !PropertyValidator.isValid(workSpaceAccessRole.getStrategicThemesPortfolioId())) {
                continue;
            }
            Set<String> restrictions = null;
            boolean unrestrictedRoleExists = false;
            if (PropertyValidator.isValid(workSpaceAccessRole.getRoles())) {
                for (Role role : workSpaceAccessRole.getRoles()) {
                    Set<String> roleRestrictions = role.getRestrictions();

                    // A role without restrictions has access to everything
                    if (!PropertyValidator.isValid(roleRestrictions) || roleRestrictions.isEmpty()) {
                        unrestrictedRoleExists = true;
                        break;
                    }

                    // First time assigning restrictions
                    if (restrictions == null) {
                        restrictions = new HashSet<>(roleRestrictions);
                        continue;
                    }
                    // Intersect as they are present in both the places
                    restrictions.retainAll(roleRestrictions);
                }
            }

            if(unrestrictedRoleExists) {
                restrictions = new HashSet<>();
            }

            if(PropertyValidator.isValid(workSpaceAccessRole.getCustomView())) {
                String key = workSpaceAccessRole.getCustomView().getId();

                // Intersecting if already exists
                if (workspaceRestrictionsMap.get(key) != null && PropertyValidator.isValid(restrictions)) {
                    restrictions.retainAll(workspaceRestrictionsMap.get(key));
                }

                workspaceRestrictionsMap.put(key, restrictions);
            } else if(PropertyValidator.isValid(workSpaceAccessRole.getStrategicThemesPortfolioId())) {
                String key = workSpaceAccessRole.getStrategicThemesPortfolioId();

                // Intersecting if already exists
                if (workspaceRestrictionsMap.get(key) != null && PropertyValidator.isValid(restrictions)) {
                    restrictions.retainAll(workspaceRestrictionsMap.get(key));
                }

                workspaceRestrictionsMap.put(key, restrictions);
            }
        }

        return workspaceRestrictionsMap;
    }

    private List<WorkSpaceAccessRole> getMergedAccessRolesForCustomView(
            ObjectiveCustomView view,
            List<WorkSpaceAccessRole> userRoles,
            Map<String, Set<String>> restrictionsMap
    ) {
        if(!PropertyValidator.isValid(userRoles)) return new ArrayList<>();

        List<String> portfolioIds = view.getStrategicThemePortfolios();
        List<WorkSpaceAccessRole> applicableRoles = new ArrayList<>();

        for (WorkSpaceAccessRole r : userRoles) {
            boolean forThisTheme =
                    PropertyValidator.isValid(r.getCustomView()) &&
                    view.getId() != null &&
                    view.getId().equals(r.getCustomView().getId());

            boolean forPortfolio =
                    PropertyValidator.isValid(r.getStrategicThemesPortfolioId()) &&
                    PropertyValidator.isValid(portfolioIds) &&
                    portfolioIds.contains(r.getStrategicThemesPortfolioId());

            if (!forThisTheme && !forPortfolio) continue;
            applicableRoles.add(r);
        }

        return new ArrayList<>(applicableRoles);
    }

    // helper for cvGetAll
    private List<ObjectiveCustomView> getAllowedCustomViewsOnly(List<ObjectiveCustomView> customViews) {
        User user = UserContextUtil.getUserContext().getLoggedInUser();
        ArrayList<ObjectiveCustomView> allowedCustomViews = new ArrayList<>();

        if (user.getIsAdmin()) {
            allowedCustomViews.addAll(customViews);
            return allowedCustomViews;
        }

        ArrayList<String> groups = new ArrayList<>(user.getGroups());
        workSpaceAccessRoleRepository.findByUserOrGroupIn(user, groups);
        Map<String, Set<String>> workspaceRestrictionsMap = buildThemeAndPortfolioRestrictionsMap(user, groups);

        for (ObjectiveCustomView cv : customViews) {
            boolean hasThemeAccess = cv.getId() != null && workspaceRestrictionsMap.containsKey(cv.getId());
            boolean hasPortfolioAccess = false;

            if (PropertyValidator.isValid(cv.getStrategicThemePortfolios())) {
                for (String portfolioId : cv.getStrategicThemePortfolios()) {
                    if (workspaceRestrictionsMap.containsKey(portfolioId)) {
                        hasPortfolioAccess = true;
                        break;
                    }
                }
            }

            if (!hasThemeAccess && !hasPortfolioAccess)
                continue;
            allowedCustomViews.add(cv);
        }
        return allowedCustomViews;
    }

    // ==================================================================================
    // private method for cv accessRole mapping ends here

}
