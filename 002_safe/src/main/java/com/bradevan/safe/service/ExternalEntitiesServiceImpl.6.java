package com.bradevan.safe.service;

import com.google.common.collect.Sets;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.ObjectiveServiceVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {

    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private NotificationRepository notificationRepository;
    @Autowired
    private ExternalEntitiesService externalEntitiesService;
    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;
    @Autowired
    private CustomRepository customRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);
    private CustomRepositoryImpl customRepositoryImpl;

    // Loads the team and container ids of the team containers linked to the given items, keyed by team container id.
    private Map<String, TeamContainer> getUniqueTeamContainerData(List<Item> items) {
        if (!PropertyValidator.isValid(items)) {
            return null;
        }
        Set<ObjectId> teamContainerIds = new HashSet<>();
        Map<String, TeamContainer> teamContainerMap = new HashMap<>();
        try {
            for (Item item : items) {
                if (PropertyValidator.isValid(item.getTeamContainers())) {
                    item.getTeamContainers().forEach(teamContainer1 -> teamContainerIds.add(new ObjectId(teamContainer1.getId())));
                }
            }
            DBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", teamContainerIds.toArray())));
            DBObject teamLookup = DBUtils.createLookup("team", "team.$id", "_id", "team");
            DBObject containerLookup = DBUtils.createLookup("container", "container.$id", "_id", "container");
            BasicDBObject teamUnWind = new BasicDBObject("$unwind", "$team");
            BasicDBObject containerUnWind = new BasicDBObject("$unwind", "$container");
            BasicDBObject projectStage = new BasicDBObject("$project",
                    new BasicDBObject()
                            .append("_id", 1)
                            .append("team._id", 1)
                            .append("container._id", 1));

            List<DBObject> pipeLine = Arrays.asList(matchStage, teamLookup, containerLookup, teamUnWind, containerUnWind, projectStage);
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TeamContainer.class));
            AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
            Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);
            while (dbCursor.hasNext()) {
                DBObject object = dbCursor.next();
                ObjectId id = (ObjectId) object.get("_id");
                TeamContainer teamContainer = new TeamContainer(id.toString());
                BasicDBObject basicTeamObj = (BasicDBObject) object.get("team");
                BasicDBObject basicContainerObj = (BasicDBObject) object.get("container");

                teamContainer.setTeam(new Team(basicTeamObj.get("_id").toString()));
                teamContainer.setContainer(new Container(basicContainerObj.get("_id").toString()));
                teamContainerMap.put(teamContainer.getId(), teamContainer);
            }
        } catch (Exception ex) {
            LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
        }
        return teamContainerMap;
    }

    @Override
    public String getItemLink(Item item) {
        String externalLink = "";

        if (!PropertyValidator.isValid(item.getSessionBoards())) {
            return null;
        }

        SessionBoard sessionBoard = item.getSessionBoards().get(0);
        Session session = sessionBoard.getSession();

        String referenceBaseUrl = null;
        if (session.getAlmEnabled()) {
            if (PropertyValidator.isValid(session.getAlmConfigurations())) {
                if (PropertyValidator.isValid(session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL())) {
                    referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL() + "/browse";
                } else {
                    referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getUrl() + "/browse";
                }
            } else if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
                referenceBaseUrl = item.getTfsURL();
            }
        } else {
            if (session.getJiraBaseURL() != null) {
                referenceBaseUrl = session.getJiraBaseURL();
            } else {
                referenceBaseUrl = "";
            }
        }

        if (item.getJiraKey() != null && item.getJiraId() != null) {
            externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
        } else if (item.getJiraKey() != null && item.getExternalReferenceURL() != null) {
            externalLink = item.getExternalReferenceURL();
        } else if (item.getJiraKey() != null) {
            externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
        }
        return externalLink;
    }

    @Override
    public HashMap<String, ? super Object> toSimpleObject(Item item) {
        HashMap<String, ? super Object> rowData = new HashMap<>();
        if (PropertyValidator.isValid(item.getJiraId())) {
            rowData.put("jiraId", item.getJiraId());
            rowData.put("jiraKey", item.getJiraKey());
            rowData.put("key", item.getJiraKey());
        }
        if (PropertyValidator.isValid(item.getTfsId())) {
            rowData.put("tfsId", item.getTfsId());
            rowData.put("key", item.getTfsId());
            rowData.put("tfsURL", item.getTfsURL());
        }
        if (!PropertyValidator.isValid(item.getTfsId()) && !PropertyValidator.isValid(item.getJiraId())) {
            if (PropertyValidator.isValid(item.getJiraKey()))
                rowData.put("key", item.getJiraKey());
            else if (PropertyValidator.isValid(item.getKendisKey()))
                rowData.put("key", item.getKendisKey());
            else
                rowData.put("key", "");

            rowData.put("localId", item.getId());
        } else {
            if (PropertyValidator.isValid(item.getExternalReferenceURL()))
                rowData.put("externalReferenceURL", getItemLink(item));
            else
                rowData.put("externalReferenceURL", item.getExternalReferenceURL());
        }

        if (PropertyValidator.isValid(item.getSessionBoards())
                && PropertyValidator.isValid(item.getSessionBoards().get(0))
                && PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
            rowData.put("sessionBoard_id", item.getSessionBoards().get(0).getId());
            rowData.put("session_id", item.getSessionBoards().get(0).getSession().getId());
            rowData.put("session_title", item.getSessionBoards().get(0).getSession().getTitle());
        }
        return rowData;
    }

    private void setFeatureStoryPointsForAllItemsInSessions(List<ObjectiveServiceVO> objectiveServiceVOs) {
        List<String> parentIds = new LinkedList<>();
        objectiveServiceVOs.forEach(objectiveServiceVO -> {
            objectiveServiceVO.getLinkedItems().forEach(item -> {
                parentIds.add(item.getId());
            });
        });
        Map<String, List<Item>> childItemsAgainstParentId = customRepositoryImpl.findAndMapItemsByParent(parentIds, objectiveServiceVOs.get(0).getTenant());
        objectiveServiceVOs.forEach(objectiveServiceVO -> {
            objectiveServiceVO.getLinkedItems().forEach(item -> {
                if (PropertyValidator.isValid(item) && item.getType().equals("Feature")) {
                    Double storyPoints = 0d;
                    List<Item> childList = childItemsAgainstParentId.get(item.getId());
                    if (PropertyValidator.isValid(childList)) {
                        for (Item childItem : childList) {
                            if (PropertyValidator.isValid(childItem)) {
                                storyPoints += childItem.getStoryPoints();
                            }
                        }
                    }
                    item.setStoryPoints(storyPoints);
                }
            });
        });
    }

    @Override
    public void setFeatureStoryPoints(List<Item> items) throws RuntimeException {
        for (Item item : items) {
            if (PropertyValidator.isValid(item) && item.getType().equals("Feature")) {
                Double storyPoints = 0d;
                List<Item> childList = itemRepository.findByParentId(item.getId());
                for (Item childItem : childList) {
                    if (PropertyValidator.isValid(childItem)) {
                        storyPoints += childItem.getStoryPoints();
                    }
                }
                item.setStoryPoints(storyPoints);
            }
        }
    }

    @Override
    public List<Session> fetchWorkspaceSessions() {
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        List<Session> piBoards = new ArrayList<>();
        Set<WorkSpace> workSpaces = new HashSet<>();
        List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
        if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
            workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
            LOGGER.debug("Workspaces  fetched :: " + workSpaces.size());
            for (WorkSpace workSpace : workSpaces) {
                WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
                accessRole.setWorkSpace(workSpace);
                accessRole.setUser(user);
                workSpaceAccessRoles.add(accessRole);
            }
        } else {
            workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
            for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
                if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
                    workSpaces.add(workSpaceAccessRole.getWorkSpace());
                }
            }
        }
        if (PropertyValidator.isValid(workSpaces)) {
            piBoards = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
        }
        return piBoards;
    }

    @Override
    public void sendEmailNotitication(@RequestBody HashMap<String, Object> requestBody) {
        ArrayList<Notification> emailNotificationList = new ArrayList<Notification>();
        Map<String, Object> emailContent = new HashMap<>();
        Map<String, List<String>> recipientList = new HashMap<>();
        String subject = "";
        String groupingSubject = "";
        String template = "";
        try {
            if (PropertyValidator.isValid(requestBody)) {
                String emailType = (String) requestBody.get("emailType");
                if (emailType.equals("mark-complete")) {
                    emailContent = (HashMap<String, Object>) requestBody.get("emailContent");
                    recipientList.put(Notification.ItemType.SOS.name(), (List<String>) requestBody.get("emailList"));
                    subject = (Date) emailContent.get("sos_Date") + " Scrum of Scrums Session Marked As Complete";
                    template = "sos_mark_complete";
                    groupingSubject = subject;
                } else if (emailType.equals("delete-imp")) {
                    emailContent = (HashMap<String, Object>) requestBody.get("emailContent");
                    subject = (String) emailContent.get("IMPID") + " has been Deleted from Scrum of Scrums Session";
                    template = "sos_delete_imp";
                    groupingSubject = "Impediment has been Deleted from Scrum of Scrums Session";
                    recipientList = (HashMap<String, List<String>>) requestBody.get("recipientList");
                } else if (emailType.equals("mention-user")) {
                    if ((String) requestBody.get("Item-type") != null) {
                        String itemType = (String) requestBody.get("Item-type");
                        if (itemType.equals("Highlight")) {
                            subject = "You have been Tagged in a " + (String) requestBody.get("Item-type");
                        } else {
                            subject = "You have been Tagged in an " + (String) requestBody.get("Item-type");
                        }
                        emailContent.put("key", (String) requestBody.get("Item-type"));
                        recipientList.put(Notification.ItemType.SOS.name(), (List<String>) requestBody.get("emailList"));
                        emailContent.put("Item_detail", (String) requestBody.get("Item-detail"));
                        groupingSubject = subject;
                        template = "sos_tag_user";
                    }
                } else if (emailType.equals("no_work_done")) {
                    subject = "Reminder for updating Scrum of Scrums ";
                    groupingSubject = subject;
                    template = "sos_reminder_email";
                    recipientList.put(Notification.ItemType.SOS.name(), (List<String>) requestBody.get("emailList"));
                    emailContent.put("Impediment", requestBody.get("Impediment") != null);
                    emailContent.put("ActionPoint", (requestBody.get("ActionPoint") != null));
                    emailContent.put("Highlights", (requestBody.get("Highlights") != null));
                    emailContent.put("startDate", (String) requestBody.get("sos-date"));
                }
                Notification emailNotification = new Notification();
                emailNotification.setGroupingSubject(groupingSubject);
                emailNotification.setEmailSubject(subject);
                emailNotification.setRecipientList(recipientList);
                emailNotification.setType(Notification.ItemType.SOS);
                emailNotification.setTemplate(template);
                emailNotification.setContent(emailContent);
                emailNotificationList.add(emailNotification);

                if (PropertyValidator.isValid(emailNotification)) {
                    notificationRepository.save(emailNotificationList);
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ex.toString());
        }
    }

    public Object getFieldValueFromBaseItem(BaseItem baseItem, String fieldLabel) {
        try {
            List<Fields> templateFields = new ArrayList<>();
            Map<String, Object> fieldsValue = new HashMap<>();
            String fieldId = "";
            if (!PropertyValidator.isValid(baseItem)) {
                return null;
            }
            FieldTemplate template = new FieldTemplate();

            if (PropertyValidator.isValid(baseItem.getItemType())) {
                ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(baseItem.getItemType());
                template = itemTypeScheme.getFieldsTemplate();
            } else {
                template = baseItem.getFieldsTemplate();
            }
            if (!PropertyValidator.isValid(template)) {
                return null;
            }
            templateFields = template.getConfiguredFields();
            for (Fields field : templateFields) {
                if (PropertyValidator.isValid(field.getIsGroup()) && field.getIsGroup()) {
                    for (Fields _field : field.getGroupFields()) {
                        if (_field.getTitle().equals(fieldLabel)) {
                            fieldId = _field.getId();
                        }
                    }
                } else if (field.getTitle().equals(fieldLabel)) {
                    fieldId = field.getId();
                }
            }
            fieldsValue = baseItem.getFields();
            if (fieldsValue.get(fieldId) instanceof ArrayList<?>) {
                ArrayList<Map<String, Object>> fieldValue = (ArrayList<Map<String, Object>>) (fieldsValue.get(fieldId));
                return fieldValue;
            }
            Map<String, Object> fieldValue = (Map<String, Object>) (fieldsValue.get(fieldId));
            return fieldValue;
        } catch (Exception ex) {
            LOGGER.error(ex.toString());
        }
        return null;
    }

    @Override
    public void sendEmailToWatchersAndResponsible(BaseItem baseItem, String saveType) {
        HashMap<String, String> requestBody = new HashMap<>();
        HashMap<String, Object> emailRequestBody = new HashMap<>();
        HashMap<String, Object> emailContent = new HashMap<>();
        HashMap<String, Object> recipientList = new HashMap<>();
        List<String> emailList = new ArrayList<>();
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        try {
            requestBody.put("entityType", "BaseItem");
            requestBody.put("entityId", baseItem.getId());
            List<Watcher> savedWatchers = externalEntitiesService.fetchWatchers(requestBody);
            Map<String, Object> responsible = (Map<String, Object>) getFieldValueFromBaseItem(baseItem, "Responsible");
            for (Watcher watcher : savedWatchers) {
                emailList.add(watcher.getUser().getEmail());
            }
            if (PropertyValidator.isValid(responsible) && responsible.get("email") != null) {
                emailList.add((String) responsible.get("email"));
            }
            recipientList.put(Notification.ItemType.SOS.name(), emailList);
            if (PropertyValidator.isValid(emailList) && emailList.size() > 0) {
                emailRequestBody.put("recipientList", recipientList);
                emailRequestBody.put("emailType", saveType);
                emailContent.put("IMPID", baseItem.getKey());
                emailContent.put("IMPtitle", baseItem.getTitle());
                emailContent.put("dateTime", new Date());
                emailContent.put("deletedBy", user.getFirstName());
                emailRequestBody.put("emailContent", emailContent);
                sendEmailNotitication(emailRequestBody);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.toString());
        }
    }

    private static HashMap<String, Object> timeZoneList(TimeZone tz) {
        HashMap<String, Object> response = new HashMap<>();
        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
        // avoid -4:-30 issue
        minutes = Math.abs(minutes);
        String result = "";
        if (hours > 0) {
            result = String.format("(GMT+%d:%02d ) %s", hours, minutes, tz.getID());
            response.put("timeZoneLabel", result);
            response.put("timeZoneGMT", hours);
        } else {
            result = String.format("(GMT%d:%02d ) %s", hours, minutes, tz.getID());
            response.put("timeZoneLabel", result);
            response.put("timeZoneGMT", hours);
        }
        response.put("timeZoneOffset", TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()));
        response.put("timeZoneId", tz.getID());
        return response;
    }
}
