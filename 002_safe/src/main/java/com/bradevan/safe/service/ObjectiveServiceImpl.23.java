package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    @Autowired private ItemTypeRepository itemTypeRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public HashMap<String, Object> saveRelationships(HashMap<String, Object> requestBody) {

        HashMap<String, Object> response = new HashMap<>();

        List<HashMap<String, String>> selectedGroups = (List<HashMap<String, String>>) requestBody.get("groups");
        List<String> selectedSessions = (List<String>) requestBody.get("sessions");
        List<String> selectedThemes = (List<String>) requestBody.get("themes");
        String objId = (String) requestBody.get("objId");

        BaseItem objective = baseItemRepository.findOne(objId);
        if (PropertyValidator.isValid(objective)) {
            if (requestBody.containsKey("themes")) {
                List<String> themeIds = selectedThemes != null ? selectedThemes : new ArrayList<>();
                List<BaseItemLink> objBaseItemLinks = objective.getBaseItemLinks();
                if (objBaseItemLinks == null) objBaseItemLinks = new ArrayList<>();
                List<BaseItemLink> newThemeLinks = new ArrayList<>();
                // Ensure each selected theme only gets ONE theme link (reuse existing if present, just ensure it's not archived)
                for (String themeId : themeIds) {
                    BaseItemLink themeLink = objBaseItemLinks.stream()
                            .filter(l -> EnumKendis.OBJ_THEME_LINK.getCode().equals(l.getLinkType())
                                    && themeId.equals(l.getThemeId()))
                            .findAny().orElse(null);
                    if (!PropertyValidator.isValid(themeLink)) {
                        BaseItemLink link = new BaseItemLink();
                        link.setLinkType(EnumKendis.OBJ_THEME_LINK.getCode());
                        link.setThemeId(themeId);
                        newThemeLinks.add(link);
                    } else if (themeLink.isArchive()) {
                        themeLink.setArchive(false);
                        baseItemLinkRepository.save(themeLink);
                    }
                }
                // For themes not in the selected list, archive the theme link and remove the objective from any groups created for that theme
                List<BaseItemLink> existingThemeLinks = objBaseItemLinks.stream()
                        .filter(l -> EnumKendis.OBJ_THEME_LINK.getCode().equals(l.getLinkType()))
                        .collect(Collectors.toList());
                List<String> archivedGroupIds = new ArrayList<>();
                List<BaseItemLink> linksToSaveBatch = new ArrayList<>();
                List<BaseItem> groupsToSaveBatch = new ArrayList<>();
                for (BaseItemLink themeLink : existingThemeLinks) {
                    if (!themeIds.contains(themeLink.getThemeId())) {
                        themeLink.setArchive(true);
                        linksToSaveBatch.add(themeLink);
                        // Archive the links between the objective and the current tenant's groups for this theme.
                        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
                        String removedThemeId = themeLink.getThemeId();
                        Query groupQuery = new Query();
                        groupQuery.addCriteria(Criteria.where("type").is("Objective-Group"));
                        groupQuery.addCriteria(Criteria.where("linkedCustomView").is(removedThemeId));
                        groupQuery.addCriteria(Criteria.where("archive").ne(true));
                        groupQuery.addCriteria(Criteria.where("tenant").is(tenant));
                        List<BaseItem> themeGroups = mongoTemplate.find(groupQuery, BaseItem.class);
                        for (BaseItem group : themeGroups) {
                            for (BaseItemLink objLink : objBaseItemLinks) {
                                if (PropertyValidator.isValid(objLink) && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(objLink.getLinkType())
                                        && group.getId().equals(objLink.getBaseItemId()) && !objLink.isArchive()) {
                                    objLink.setArchive(true);
                                    linksToSaveBatch.add(objLink);
                                    archivedGroupIds.add(group.getId());
                                }
                            }
                            if (PropertyValidator.isValid(group.getBaseItemLinks())) {
                                for (BaseItemLink groupLink : group.getBaseItemLinks()) {
                                    if (PropertyValidator.isValid(groupLink) && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(groupLink.getLinkType())
                                            && objId.equals(groupLink.getBaseItemId()) && !groupLink.isArchive()) {
                                        groupLink.setArchive(true);
                                        linksToSaveBatch.add(groupLink);
                                    }
                                }
                                groupsToSaveBatch.add(group);
                            }
                        }
                    }
                }
                if (!linksToSaveBatch.isEmpty()) baseItemLinkRepository.save(linksToSaveBatch);
                if (!groupsToSaveBatch.isEmpty()) baseItemRepository.save(groupsToSaveBatch);
                objective.setBaseItemLinks(objBaseItemLinks);
                objective = baseItemRepository.save(objective);
                if (PropertyValidator.isValid(newThemeLinks)) {
                    newThemeLinks = baseItemLinkRepository.save(newThemeLinks);
                    objBaseItemLinks.addAll(newThemeLinks);
                    objective.setBaseItemLinks(objBaseItemLinks);
                    objective = baseItemRepository.save(objective);
                }
                // Fetch theme details for the response
                List<Map<String, Object>> linkedThemes = new ArrayList<>();
                if (PropertyValidator.isValid(themeIds)) {
                    List<BaseItem> themeItems = baseItemRepository.findByIdIn(themeIds);
                    for (BaseItem theme : themeItems) {
                        if (PropertyValidator.isValid(theme)) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("id", theme.getId());
                            map.put("title", theme.getTitle());
                            map.put("key", theme.getKey());
                            linkedThemes.add(map);
                        }
                    }
                }
                response.put("linkedThemes", linkedThemes);
                if (!archivedGroupIds.isEmpty()) {
                    response.put("archivedGroupIds", archivedGroupIds);
                }
            }
            if (PropertyValidator.isValid(selectedSessions)) {
                List<BaseItemLink> objBaseItemLinks = objective.getBaseItemLinks();
                if (objBaseItemLinks == null) objBaseItemLinks = new ArrayList<>();
                List<BaseItemLink> newLinkedSessions = new ArrayList<>();
                for (String sessionId : selectedSessions) {
                    BaseItemLink sessionLink = objBaseItemLinks.stream()
                            .filter(l -> sessionId.equals(l.getSessionId()) && EnumKendis.LINKED_SESSION.getCode().equals(l.getLinkType()))
                            .findAny().orElse(null);
                    if (!PropertyValidator.isValid(sessionLink)) {
                        BaseItemLink link = new BaseItemLink();
                        link.setSessionId(sessionId);
                        link.setLinkType(EnumKendis.LINKED_SESSION.getCode());
                        newLinkedSessions.add(link);
                    } else if (sessionLink.isArchive()) {   //If the session is already linked and archived then unarchive
                        sessionLink.setArchive(false);
                        baseItemLinkRepository.save(sessionLink);
                    }
                }

                // Fetch updated sessions and populate a map
                List<Session> linkedSessions = sessionRepository.findByIdIn(selectedSessions);
                Map<String, Session> linkedSessionsMap = new HashMap<>();
                for (Session session : linkedSessions) {
                    linkedSessionsMap.put(session.getId(), session);
                }

                newLinkedSessions = baseItemLinkRepository.save(newLinkedSessions);
                objBaseItemLinks.addAll(newLinkedSessions);
                objective.setBaseItemLinks(objBaseItemLinks);
                objective = baseItemRepository.save(objective);
                // Return the save response and updated data
                response.put("updatedObjective", objective);
                response.put("linkedSessionsMap", linkedSessionsMap);
            }
            if (PropertyValidator.isValid(selectedGroups)) {
                for (HashMap<String, String> grp : selectedGroups) {
                    // Id -1 for grp means that a default group was not found for this session
                    if (PropertyValidator.isValid(grp.get("id")) && grp.get("id").equals("-1")) {

                        String sessionId = grp.get("parentId");

                        //Check if a default Group exists
                        BaseItem defaultGrp = baseItemRepository.findByIsDefaultGroup(true);
                        if (!PropertyValidator.isValid(defaultGrp)) {   //If a default Group was not found then create a default group
                            defaultGrp = new BaseItem();
                            defaultGrp.setTitle("Default Group");
                            defaultGrp.setType("Objective-Group");
                            defaultGrp.setIsDefaultGroup(true);
                            ItemType itemType = itemTypeRepository.findByTitle("group_objective");
                            defaultGrp.setItemType(itemType);
                            ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(itemType);
                            List<Status> objGrpStatuses = statusRepository.findByWorkFlow(itemTypeScheme.getWorkflow());
                            Status firstNotDoneStatus = objGrpStatuses.stream().filter(s -> "ToDo".equals(s.getCategory())).findAny().orElse(null);
                            defaultGrp.setStatus(firstNotDoneStatus);
                            List<BaseItemLink> objGrpLinks = new ArrayList<>();
                            objGrpLinks.add(new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0", "Objective-Group"));
                            objGrpLinks = baseItemLinkRepository.save(objGrpLinks);
                            defaultGrp.setBaseItemLinks(objGrpLinks);
                            defaultGrp = baseItemRepository.save(defaultGrp);
                        } else {    //For a default group that already exists then check if the current session is linked to this group
                            List<BaseItemLink> objGrpBaseItemLinks = defaultGrp.getBaseItemLinks();
                            BaseItemLink groupLink = objGrpBaseItemLinks.stream().filter(l -> sessionId.equals(l.getSessionId())
                                    && "Objective-Group".equals(l.getType()) && "0".equals(l.getTeamId())).findAny().orElse(null);
                            if (!PropertyValidator.isValid(groupLink)) {    //The current session link isn't found then create a session link to the default group
                                groupLink = new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0", "Objective-Group");
                                groupLink = baseItemLinkRepository.save(groupLink);
                                objGrpBaseItemLinks.add(groupLink);
                                defaultGrp.setBaseItemLinks(objGrpBaseItemLinks);
                                defaultGrp = baseItemRepository.save(defaultGrp);
                            } else if (groupLink.isArchive()) { //unarchive the link to the current session if it was archived
                                groupLink.setArchive(false);
                                baseItemLinkRepository.save(groupLink);
                            }
                        }

                        if (PropertyValidator.isValid(defaultGrp.getBaseItemLinks())) {
                            BaseItemLink objLink = defaultGrp.getBaseItemLinks().stream().filter(l -> sessionId.equals(l.getSessionId())
                                    && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(l.getLinkType()) && "0".equals(l.getTeamId())
                                    && objId.equals(l.getBaseItemId())).findAny().orElse(null);

                            if (!PropertyValidator.isValid(objLink)) {  //If the link to objective was not found then create a link to the objective
                                objLink = new BaseItemLink(sessionId, EnumKendis.CHILD_GROUP_OBJECTIVE.getCode(), "0", objId, null);
                                objLink = baseItemLinkRepository.save(objLink);
                                List<BaseItemLink> objGrpBaseItemLinks = defaultGrp.getBaseItemLinks();
                                objGrpBaseItemLinks.add(objLink);
                                defaultGrp.setBaseItemLinks(objGrpBaseItemLinks);
                                defaultGrp = baseItemRepository.save(defaultGrp);
                            } else if (objLink.isArchive()) {   //unarchive the link to objective if it was archived
                                objLink.setArchive(false);
                                baseItemLinkRepository.save(objLink);
                            }
                        }

                        List<BaseItemLink> objLinks = objective.getBaseItemLinks();
                        if (PropertyValidator.isValid(objLinks)) {
                            String objGrpId = defaultGrp.getId();
                            BaseItemLink defaultObjLink = null;
                            BaseItemLink linkToGroup = null;

                            for (BaseItemLink link : objective.getBaseItemLinks()) {
                                if (sessionId.equals(link.getSessionId()) && EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
                                        && "0".equals(link.getTeamId()) && EnumKendis.OBJECTIVE.getCode().equals(link.getType())) {
                                    defaultObjLink = link;
                                } else if (sessionId.equals(link.getSessionId()) && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
                                        && "0".equals(link.getTeamId()) && objGrpId.equals(link.getBaseItemId())) {
                                    linkToGroup = link;
                                }
                            }

                            if (!PropertyValidator.isValid(linkToGroup)) {  //If the link to the group was not found then create a link to the group

                                List<BaseItemLink> newLinks = new ArrayList<>();
                                newLinks.add(new BaseItemLink(sessionId, EnumKendis.PARENT_GROUP_OBJECTIVE.getCode(), "0", objGrpId, null));

                                if (!PropertyValidator.isValid(defaultObjLink)) {   //If the link to objective was not found then create a link to objective
                                    newLinks.add(new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0", EnumKendis.OBJECTIVE.getCode()));
                                }

                                newLinks = baseItemLinkRepository.save(newLinks);
                                objLinks.addAll(newLinks);
                                objective.setBaseItemLinks(objLinks);
                                objective = baseItemRepository.save(objective);
                                List<BaseItemLink> themeLinksToSave = new ArrayList<>();
                                ensureObjectiveThemeLinkForGroup(objective, defaultGrp, themeLinksToSave);
                                if (!themeLinksToSave.isEmpty()) {
                                    baseItemLinkRepository.save(themeLinksToSave);
                                    baseItemRepository.save(objective);
                                }
                            } else {    //If the link to group was found then insure that all related groups are not archived
                                List<BaseItemLink> filteredObjLinks = new ArrayList<>();
                                BaseItemLink groupLink = defaultGrp.getBaseItemLinks().stream().filter(l -> sessionId.equals(l.getSessionId())
                                        && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(l.getLinkType()) && "0".equals(l.getTeamId())
                                        && objId.equals(l.getBaseItemId())).findAny().orElse(null);

                                if (PropertyValidator.isValid(groupLink)) {
                                    filteredObjLinks.add(groupLink);
                                }
                                filteredObjLinks.add(defaultObjLink);
                                filteredObjLinks.add(linkToGroup);
                                for (BaseItemLink link : filteredObjLinks) {
                                    link.setArchive(false);
                                }
                                baseItemLinkRepository.save(filteredObjLinks);
                            }
                        }
                    } else {
                        String id = grp.get("id");
                        String sessionId = grp.get("parentId");
                        BaseItem objGrp = baseItemRepository.findOne(id);
                        String objGrpId = objGrp.getId();

                        List<BaseItemLink> objLinks = objective.getBaseItemLinks();
                        if (PropertyValidator.isValid(objLinks)) {
                            BaseItemLink defaultObjLink = null;
                            BaseItemLink linkToGroup = null;

                            for (BaseItemLink link : objective.getBaseItemLinks()) {
                                if (sessionId.equals(link.getSessionId()) && EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
                                        && "0".equals(link.getTeamId()) && EnumKendis.OBJECTIVE.getCode().equals(link.getType())) {
                                    defaultObjLink = link;
                                } else if (sessionId.equals(link.getSessionId()) && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
                                        && "0".equals(link.getTeamId()) && objGrpId.equals(link.getBaseItemId())) {
                                    linkToGroup = link;
                                }
                            }

                            if (!PropertyValidator.isValid(linkToGroup)) {  //If link to group was not found
                                List<BaseItemLink> objGrpLinks = objGrp.getBaseItemLinks();

                                List<BaseItemLink> links = new ArrayList<>();
                                links.add(new BaseItemLink(sessionId, EnumKendis.CHILD_GROUP_OBJECTIVE.getCode(), "0", objId, null));
                                links.add(new BaseItemLink(sessionId, EnumKendis.PARENT_GROUP_OBJECTIVE.getCode(), "0", objGrpId, null));

                                if (!PropertyValidator.isValid(defaultObjLink)) {
                                    links.add(new BaseItemLink(sessionId, EnumKendis.ART_LINK_OBJECTIVE.getCode(), "0", EnumKendis.OBJECTIVE.getCode()));
                                }

                                links = baseItemLinkRepository.save(links);

                                if (PropertyValidator.isValid(objGrpLinks)) {
                                    objGrpLinks.add(links.get(0));
                                }

                                if (PropertyValidator.isValid(objLinks)) {
                                    objLinks.add(links.get(1));
                                    if (!PropertyValidator.isValid(defaultObjLink)) {
                                        objLinks.add(links.get(2));
                                    }
                                }
                                objGrp.setBaseItemLinks(objGrpLinks);
                                objective.setBaseItemLinks(objLinks);
                                objGrp = baseItemRepository.save(objGrp);
                                objective = baseItemRepository.save(objective);
                                List<BaseItemLink> themeLinksToSave = new ArrayList<>();
                                ensureObjectiveThemeLinkForGroup(objective, objGrp, themeLinksToSave);
                                if (!themeLinksToSave.isEmpty()) {
                                    baseItemLinkRepository.save(themeLinksToSave);
                                    baseItemRepository.save(objective);
                                }
                            } else {
                                List<BaseItemLink> filteredObjLinks = new ArrayList<>();
                                BaseItemLink groupLink = objGrp.getBaseItemLinks().stream().filter(l -> sessionId.equals(l.getSessionId())
                                        && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(l.getLinkType()) && "0".equals(l.getTeamId())
                                        && objId.equals(l.getBaseItemId())).findAny().orElse(null);

                                if (PropertyValidator.isValid(groupLink)) {
                                    filteredObjLinks.add(groupLink);
                                }
                                filteredObjLinks.add(defaultObjLink);
                                filteredObjLinks.add(linkToGroup);
                                for (BaseItemLink link : filteredObjLinks) {
                                    link.setArchive(false);
                                }
                                baseItemLinkRepository.save(filteredObjLinks);
                            }
                        }
                    }
                }
            }
        }
        return response;
    }
}
