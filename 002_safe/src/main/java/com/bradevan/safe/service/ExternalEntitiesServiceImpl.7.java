package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItemLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.Scrum;
import com.bradevan.safe.persistence.entity.ScrumOfScrums;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.BacklogItemLogRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private BaseItemRepository baseItemRepository;
    
    @Autowired
    private ItemTypeRepository itemTypeRepository;

    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;
    
    @Autowired
    private FieldTemplateRepository fieldTemplateRepository;
	
    @Autowired
	private NotificationService notificationService;

    @Autowired
    private BacklogItemLogRepository backlogItemLogRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

    @Override
    public void sendSOSReminderEmail(ScrumOfScrums sos) {
        try {
            HashMap<String, Object> emailMeta = new HashMap<>();
            List<String> emailList = new ArrayList<>();
            // Addresses are collected per scrum without de-duplication, so a person serving
            // several scrums is listed once per scrum.
            for (Scrum scrum : sos.getScrums()) {
                if (PropertyValidator.isValid(scrum.getScrumMaster())) {
                    emailList.add(scrum.getScrumMaster().getEmail());
                }
                if (PropertyValidator.isValid(scrum.getProductOwner())) {
                    emailList.add(scrum.getProductOwner().getEmail());
                }
            }
            // The next reminder instant is the stored epoch millis plus the lead minutes. For
            // example, 30 minutes adds 1,800,000 ms.
            Long milli = sos.getReminderMillis() + TimeUnit.MINUTES.toMillis(sos.getReminderMinutes());
            Calendar cal = Calendar.getInstance();
            LocalDateTime dt = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
            ZonedDateTime zone1 = dt.atZone(cal.getTimeZone().toZoneId());
            // ZoneId.of throws on a null or unknown zone name. The outer catch then drops the
            // whole reminder and logs it only at debug level.
            ZonedDateTime zone2 = dt.atZone(ZoneId.of(sos.getTimeZoneName()));
            // diff is how far the server zone's offset is ahead of the scrum of scrums zone, using
            // the offsets in force now rather than at the reminder time. Adding it to the reminder
            // instant makes the server-zone formatter below print the wall-clock time of the scrum
            // of scrums zone. For example, with a UTC server and a zone at UTC+05:30, diff is
            // +19,800,000 ms.
            long diff = Duration.between(zone2, zone1).toMillis();
            cal.setTime(new Date(milli + diff));
            // SimpleDateFormat formats in the JVM default zone, which is the zone diff was
            // measured from. The pattern uses a 12-hour clock with an AM/PM marker.
            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm a");
            String nextSosDate = dateFormat.format(cal.getTime());
            emailMeta.put("sos-date", nextSosDate + " (" + sos.getTimeZoneName() + ")");
            emailMeta.put("emailList", emailList);
            emailMeta.put("emailType", "no_work_done");
            // Each reminder name becomes a key mapped to true, so the template can show a section
            // whenever that key is present.
            for (String reminder : sos.getRemainderList()) {
                emailMeta.put(reminder, true);
            }
            // Nothing is sent when no scrum has a valid master or owner.
            if (emailList.size() > 0) {
                sendEmailNotitication(emailMeta);
            }
        } catch (Exception ex) {
            LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
        }
    }

    @Override
    public void sendScrumSpecificReminderEmail(ScrumOfScrums sos, Scrum scrum) {
        try {
            HashMap<String, Object> emailMeta = new HashMap<>();
            List<String> emailList = new ArrayList<>();
            if (PropertyValidator.isValid(scrum.getScrumMaster())) {
                emailList.add(scrum.getScrumMaster().getEmail());
            }
            if (PropertyValidator.isValid(scrum.getProductOwner())) {
                emailList.add(scrum.getProductOwner().getEmail());
            }
            
            if(PropertyValidator.isValid(scrum.getOtherParticipants())){
                for(User user : scrum.getOtherParticipants()){
                    emailList.add(user.getEmail());
                }
            }
            
            // unique email list.
            emailList= emailList.stream().distinct().collect(Collectors.toList());
            
            Long milli = sos.getReminderMillis() + TimeUnit.MINUTES.toMillis(sos.getReminderMinutes());
            Calendar cal = Calendar.getInstance();
            LocalDateTime dt = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
            ZonedDateTime zone1 = dt.atZone(cal.getTimeZone().toZoneId());
            ZonedDateTime zone2 = dt.atZone(ZoneId.of(sos.getTimeZoneName()));
            // Same zone shift as in sendSOSReminderEmail. The date is printed as wall-clock time
            // in the scrum of scrums zone, with offsets taken at the current moment.
            long diff = Duration.between(zone2, zone1).toMillis();
            cal.setTime(new Date(milli + diff));
            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm a");
            String nextSosDate = dateFormat.format(cal.getTime());
            emailMeta.put("sos-date", nextSosDate + " (" + sos.getTimeZoneName() + ")");
            emailMeta.put("emailList", emailList);
            emailMeta.put("emailType", "no_work_done");
            for (String reminder : scrum.getRemainderList()) {
                emailMeta.put(reminder, true);
            }
            if (emailList.size() > 0) {
                Map <String, Object> emailContent = new HashMap<>();
                Map <String , List<String>> recipientList = new HashMap<>();
                String template = "sos_reminder_email" ;
                
                recipientList.put(Notification.ItemType.SOS.name(), (List<String>) emailMeta.get("emailList"));
                // These flags are true only when the scrum's reminder list contains exactly these
                // names. Any other names put into emailMeta are not passed on.
                emailContent.put("Impediment", (emailMeta.get("Impediment") != null));
                emailContent.put("ActionPoint", (emailMeta.get("ActionPoint") != null));
                emailContent.put("Highlights", (emailMeta.get("Highlights") != null));
                emailContent.put("startDate", (String) emailMeta.get("sos-date"));

                Notification emailNotification = new Notification();

                emailNotification.setEmailSubject("Reminder for updating Scrum of Scrums ");
                emailNotification.setRecipientList(recipientList);
                emailNotification.setType(Notification.ItemType.SOS);
                emailNotification.setTemplate(template);
                emailNotification.setContent(emailContent);
                notificationService.processSingleNotification(emailNotification);
            }
        } catch (Exception e) {
            LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(e));
        }
    }

    @Override
    public List<HashMap<String, Object>> getTimeZoneList() {
        List<HashMap<String, Object>> timeZoneList = new ArrayList<>();
        try {
            // The zone id set has no defined order, so the list order can vary between runs. If an
            // exception occurs, the entries gathered so far are returned.
            Set<String> ids = ZoneId.getAvailableZoneIds();
            for (String id : ids) {
                timeZoneList.add(timeZoneList(TimeZone.getTimeZone(id)));
            }
        } catch (Exception ex) {
            LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
        }
        return timeZoneList;
    }

    @Override
    public HashMap<String, Object> getItemTypeScheme(ItemTypeScheme itemTypeScheme) {
        HashMap<String, Object> responseJson = new HashMap<>();
        ArrayList<String> itemTypeStr = new ArrayList<>();
        if (PropertyValidator.isValid(itemTypeScheme)) {
            responseJson.put("scheme", itemTypeScheme);
            List<Status> statuses = statusRepository.findByWorkFlow(itemTypeScheme.getWorkflow());
            responseJson.put("statuses", statuses);
            // Milestone and phase schemes both offer the milestone and phase types. Every other
            // scheme offers only the epic type.
            if (itemTypeScheme.getItemType().getTitle().equals(EnumKendis.MILESTONE.getCode()) || itemTypeScheme.getItemType().getTitle().equals(EnumKendis.PHASES.getCode())) {
                itemTypeStr.add(EnumKendis.MILESTONE.getCode());
                itemTypeStr.add(EnumKendis.PHASES.getCode());
                List<ItemType> itemTypeList = itemTypeRepository.findByTitleIn(itemTypeStr);
                if (PropertyValidator.isValid(itemTypeList)) {
                    responseJson.put("itemTypeList", itemTypeList);
                }
            } else {
                itemTypeStr.add(EnumKendis.EPIC.getCode());
                List<ItemType> itemTypeList = itemTypeRepository.findByTitleIn(itemTypeStr);
                if (PropertyValidator.isValid(itemTypeList)) {
                    responseJson.put("itemTypeList", itemTypeList);
                }
            }
        }
        return responseJson;
    }
    @Override
    public List<BaseItem> getSubItemsList(String itemId) {
        Query q = new Query();
        // Children reference their parent through the id inside "parent". new ObjectId throws
        // IllegalArgumentException unless itemId is a 24-character hex string.
        q.addCriteria(Criteria.where("parent.$id").is(new ObjectId(itemId)));
        List<BaseItem> subItems = mongoTemplate.find(q, BaseItem.class);
        return subItems;
    }
    
    /**
     * The returned map holds the titles of required fields that are missing, so an empty map means
     * the item passed. An explicit field template wins over the template found through the item
     * type's scheme.
     */
    @Override
    public HashMap<String, Boolean> validateBaseItem(BaseItem baseItem) {
        HashMap<String, Boolean> invalidFieldValues = new HashMap<>();
        FieldTemplate itemFieldTemplate = new FieldTemplate();
        Map<String,Object> fields = baseItem.getFields();
        if (PropertyValidator.isValid(baseItem.getFieldsTemplate())) {
            itemFieldTemplate = fieldTemplateRepository.findOne(baseItem.getFieldsTemplate().getId());
        } else if (PropertyValidator.isValid(baseItem.getItemType())) {
            ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(baseItem.getItemType());
            if(PropertyValidator.isValid(itemTypeScheme)) {
                itemFieldTemplate = itemTypeScheme.getFieldsTemplate();
            }
        }
        if(PropertyValidator.isValid(itemFieldTemplate) && PropertyValidator.isValid(itemFieldTemplate.getConfiguredFields())) {
            for (Fields field : itemFieldTemplate.getConfiguredFields()) {
                if (Boolean.TRUE.equals(field.getIsRequired())) {
                    boolean invalidValue = false;
                    // The built-in fields are checked on the item's own properties. Every other
                    // field is looked up in the item's fields map by the field id, not by its
                    // title.
                    if (field.getTitle().equals("Title")) {
                        invalidValue = (!PropertyValidator.isValid(baseItem.getTitle())) ;
                    } else if (field.getTitle().equals("Description")) {
                        invalidValue = (!PropertyValidator.isValid(baseItem.getDescription())) ;
                    } else if (field.getTitle().equals("BV Plan")) {
                        invalidValue = (!PropertyValidator.isValid(baseItem.getBvPlan())) ;
                    } else if (field.getTitle().equals("BV Actual")) {
                        invalidValue = (!PropertyValidator.isValid(baseItem.getBvActual())) ;
                    } else if (field.getTitle().equals("Status")) {
                        // A status counts as set only when it carries an id.
                        invalidValue = (!PropertyValidator.isValid(baseItem.getStatus()) || !PropertyValidator.isValid(baseItem.getStatus().getId()));
                    } else {
                        Object fieldValue = fields.get(field.getId());
                        invalidValue = (!PropertyValidator.isValid(fieldValue));
                    }
                    if (invalidValue) {
                        invalidFieldValues.put(field.getTitle(), invalidValue);
                    }
                }
            }
        }
        return invalidFieldValues;
    }

    /**
     * Every "id" entry adds a link to look up, and only the last "baseItemId" value is kept. On
     * success the result always holds all four keys, with null where nothing was found. If an
     * exception occurs, an empty map is returned instead.
     */
    public Map extractGroupNameAndObjectiveNameFromJsonChanges(ObjectMapper mapper, Map<String, String> map) {
        Map<String, String> result = new HashMap<>();
        try {
            Iterator iterator = map.entrySet().iterator();
            String linkedGroupName = null;
            String linkedGroupKey = null;
            String linkedObjectiveName = null;
            String linkedObjectiveKey = null;
            List<BaseItemLink> linkedGroupBaseItemLinks = new ArrayList<BaseItemLink>();
            String linkedObjectiveId = null;
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();

                if (pair.getKey().equals("id")) {
                    BaseItemLink newBaseItemLink = new BaseItemLink();
                    newBaseItemLink.setId(pair.getValue().toString());
                    linkedGroupBaseItemLinks.add(newBaseItemLink);
                } else if (pair.getKey().equals("baseItemId")) {
                    linkedObjectiveId = pair.getValue().toString();
                }
            }

            if (linkedGroupBaseItemLinks.size() > 0) {
                List<BaseItem> _groupList = baseItemRepository.findByBaseItemLinksIn(linkedGroupBaseItemLinks);
                // Only the first matching group is considered. If that group is archived, the
                // group name and key stay null, even when a later match is not archived.
                if (_groupList.size() > 0 && !_groupList.get(0).isArchive()) {
                    linkedGroupName = _groupList.get(0).getTitle();
                    linkedGroupKey = _groupList.get(0).getKey();
                }
            }
            if (PropertyValidator.isValid(linkedObjectiveId)) {
                Query findBaseItem = new Query();
                findBaseItem.addCriteria(Criteria.where("id").is(linkedObjectiveId));
                // This matches only documents whose archive field is set, whether to true or
                // false.
                findBaseItem.addCriteria(Criteria.where("archive").ne(null));
                BaseItem _baseItem = mongoTemplate.findOne(findBaseItem, BaseItem.class);
                if (PropertyValidator.isValid(_baseItem)) {
                    linkedObjectiveName = _baseItem.getTitle();
                    linkedObjectiveKey = _baseItem.getKey();
                }
            }
            result.put("group", linkedGroupName);
            result.put("groupKey", linkedGroupKey);
            result.put("objective", linkedObjectiveName);
            result.put("objectiveKey", linkedObjectiveKey);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * This method fetches child items of the given parents. This function returns a Map 
     * where key as parentId and value as List of child Items.
     * @param parentIds List of parents for which child items are to be fetched.
     * @param tenant tenant used in the match criteria.
     * @return Map with key as parentId and value as List of child items.
                    if no child items are found, an empty map is returned
     */
    @Override
    public Map<String, List<Item>> fetchChildItemsGroupedByParentId(List<String> parentIds, String tenant) {
        BasicDBObject matchCriteria = getMatchCriteriaForFetchChildItemsGroupedByParentId(parentIds, tenant);
        
        List<Item> childItems = getLinkedItemsFromQuery(matchCriteria);
        
        Map<String, List<Item>> parentChildMap = new HashMap<>();
        Map<String, SessionBoard> sessionIdAgainstSessionBoard = null;
        Map<String, TeamContainer> tcIdAgainstTeamContainer = null;
        
        if(! PropertyValidator.isValid(childItems)){
            return parentChildMap;
        }
        
        sessionIdAgainstSessionBoard = getUniqueSessionBoardData(childItems);
        
        tcIdAgainstTeamContainer = getUniqueTeamContainerData(childItems);
        
        for (final Item item : childItems) {
            
            // Each board reference is replaced by the object held in the map under its id. Ids
            // missing from the map become null entries.
            if(PropertyValidator.isValid(sessionIdAgainstSessionBoard)){
                List<SessionBoard> sessionBoards = new ArrayList<>();
                for(SessionBoard sb : item.getSessionBoards()){
                    sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
                }
                item.setSessionBoards(sessionBoards);
            }
            
            if(PropertyValidator.isValid(tcIdAgainstTeamContainer)){
                List<TeamContainer> teamContainers = new ArrayList<>();
                for(TeamContainer tc : item.getTeamContainers()){
                    teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
                }
                item.setTeamContainers(teamContainers);
            }
            
            // The parent id is read before the parent is cleared, so the returned children do not
            // carry their parent.
            final String parentId = item.getParent().getId();
            item.setParent(null);
            
            // put is needed because getOrDefault hands back a new list that is not yet stored in
            // the map.
            final List<Item> children = parentChildMap.getOrDefault(parentId, new ArrayList<>());
            children.add(item);
            parentChildMap.put(parentId, children);
        }
        
        return parentChildMap;
    }

    /**
     * A null date gives an empty string. A Date or an ISO-8601 instant string is formatted as a
     * calendar day in UTC, so a late-evening local time can show the next day. The month name
     * follows the default locale.
     */
    private String formatDate(Object date) {
        if (date == null) return "";
        try {
            Instant instant;
            if (date instanceof Date) {
                instant = ((Date) date).toInstant();
            } else {
                // Attempt to parse ISO-8601 string (e.g., "2026-04-02T11:00:26.220Z")
                instant = Instant.parse(date.toString());
            }
            // Format to "d MMM yyyy" (e.g., 2 Apr 2026)
            return DateTimeFormatter.ofPattern("d MMM yyyy")
                    .withZone(ZoneOffset.UTC)
                    .format(instant);
        } catch (Exception e) {
            // Values that are neither a Date nor a parseable instant are returned unchanged.
            return date.toString(); // Fallback to original string if parsing fails
        }
    }

    @Override
    public List<BacklogItemLog> fetchBacklogItemLogs(String entityId, String entityType) {
        // A null id or type returns an empty list without querying. Otherwise the logs come back
        // oldest first.
        if (entityId == null || entityType == null) {
            return new ArrayList<>();
        }

        return backlogItemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(entityId, entityType);
    }
}
