package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.enums.EnumKendis;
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
import java.time.ZonedDateTime;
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
public class ExternalEntitiesServiceImpl  implements ExternalEntitiesService{

    /*
    * autowired the status repository
    * */
    @Autowired
    private StatusRepository statusRepository;

    /**
     * The mongo template
     */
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

    /*
    * @Autowired NotificationService
    * */
    @Autowired
    private NotificationService notificationService;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);


    /*
    * @description : Send email reminder to the scrum masters and product owners of the SOS scrums
    * @Params : ScrumOfScrums
    * @return : Void
    * */
    @Override
    public void sendSOSReminderEmail(ScrumOfScrums sos){
        try{
            HashMap<String, Object> emailMeta = new HashMap<>();
            List<String> emailList = new ArrayList<>();

            for (Scrum scrum: sos.getScrums() ) {
                if(PropertyValidator.isValid(scrum.getScrumMaster())){
                    emailList.add(scrum.getScrumMaster().getEmail());
                }

                if(PropertyValidator.isValid(scrum.getProductOwner())){
                    emailList.add(scrum.getProductOwner().getEmail());
                }

            }

            // The send time is the stored reminder instant plus the reminder offset in minutes.
            // For example, a 30-minute offset adds 1,800,000 ms.
            Long milli = sos.getReminderMillis() + TimeUnit.MINUTES.toMillis(sos.getReminderMinutes());

            Calendar cal = Calendar.getInstance();

            // current time in the default time zone
            LocalDateTime dt = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
            ZonedDateTime zone1 = dt.atZone(cal.getTimeZone().toZoneId());

            //to get timezone time
            ZonedDateTime zone2 = dt.atZone(ZoneId.of(sos.getTimeZoneName()));
            // diff is the gap between the same wall-clock time read in the server zone and in the
            // SOS zone. With a server on UTC and an SOS zone at +05:00, diff is 18,000,000 ms, so
            // formatting in the server zone prints the SOS zone's wall-clock time. The offset is
            // taken at the current moment, not at the reminder time.
            long diff = Duration.between(zone2, zone1).toMillis();

            cal.setTime(new Date(milli+diff));

            // SimpleDateFormat is not thread-safe, so a new one is built on each call. "hh" with
            // "a" gives a 12-hour clock with an AM/PM marker.
            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm a");
            String nextSosDate = dateFormat.format(cal.getTime());

            emailMeta.put("sos-date",nextSosDate+ " ("+sos.getTimeZoneName()+")");

            emailMeta.put("emailList", emailList);

            emailMeta.put("emailType", "no_work_done");

            // Each reminder name becomes a key mapped to true. A null reminder list aborts the
            // whole method through the catch below.
            for (String reminder: sos.getRemainderList() ) {
                emailMeta.put(reminder,true);
            }

            // Nothing is sent when no scrum has a valid scrum master or product owner.
            if(emailList.size()>0){
                sendEmailNotitication(emailMeta);
            }
        }catch (Exception ex){
            // Failures are logged only at debug level, and the caller always returns normally.
            LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
        }
    }


    /*
     * @description : Send email reminder and notification reminder for scrums and other participants.
     * @Params : ScrumOfScrums, Scrum
     * @return : Void
     * */
    @Override
    public void sendScrumSpecificReminderEmail(ScrumOfScrums sos, Scrum scrum) {
        try{
            HashMap<String, Object> emailMeta = new HashMap<>();
            List<String> emailList = new ArrayList<>();

            if(PropertyValidator.isValid(scrum.getScrumMaster())){
                emailList.add(scrum.getScrumMaster().getEmail());
            }
            if(PropertyValidator.isValid(scrum.getProductOwner())){
                emailList.add(scrum.getProductOwner().getEmail());
            }
            if(PropertyValidator.isValid(scrum.getOtherParticipants())){
                for (User user: scrum.getOtherParticipants()) {
                    emailList.add(user.getEmail());
                }
            }
            // Removes duplicate addresses while keeping first-seen order, so a person holding
            // several roles gets one email.
            emailList = emailList.stream().distinct().collect(Collectors.toList());

            Long milli = sos.getReminderMillis() + TimeUnit.MINUTES.toMillis(sos.getReminderMinutes());
            Calendar cal = Calendar.getInstance();

            // current time in the default time zone
            LocalDateTime dt = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
            ZonedDateTime zone1 = dt.atZone(cal.getTimeZone().toZoneId());

            //to get timezone time
            ZonedDateTime zone2 = dt.atZone(ZoneId.of(sos.getTimeZoneName()));
            long diff = Duration.between(zone2, zone1).toMillis();

            cal.setTime(new Date(milli+diff));

            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm a");
            String nextSosDate = dateFormat.format(cal.getTime());

            emailMeta.put("sos-date",nextSosDate+ " ("+sos.getTimeZoneName()+")");

            emailMeta.put("emailList", emailList);

            emailMeta.put("emailType", "no_work_done");

            for (String reminder: scrum.getRemainderList() ) {
                emailMeta.put(reminder,true);
            }

            if(emailList.size()>0){
                Map<String, Object> emailContent = new HashMap<String, Object>();
                Map<String, List<String>> recipientList = new HashMap<>();
                String template="sos_reminder_email";

                // Recipients are keyed by the SOS notification type name.
                recipientList.put(Notification.ItemType.SOS.name(), (List<String>)emailMeta.get("emailList"));

                // Each flag is true only when this scrum's reminder list contained exactly that
                // key, because line 197 stores the value true.
                emailContent.put("Impediment", emailMeta.get("Impediment") != null);
                emailContent.put("ActionPoint", emailMeta.get("ActionPoint") != null);
                emailContent.put("Highlights", emailMeta.get("Highlights") != null);
                // Carries the formatted date followed by the zone name in parentheses.
                emailContent.put("startDate", (String)emailMeta.get("sos-date"));

                Notification emailNotification = new Notification();
                emailNotification.setEmailSubject("Reminder for updating Scrum of Scrums ");
                emailNotification.setRecipientList(recipientList);
                emailNotification.setType(Notification.ItemType.SOS);
                emailNotification.setTemplate(template);
                emailNotification.setContent(emailContent);

                notificationService.processSingleNotification(emailNotification);
            }

        }catch (Exception e) {
          LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(e));
        }
    }


    /*
    * @description : Method to get list all timezone
    * @return : List<HashMap<String, Object>
    * */
     @Override
     public List<HashMap<String, Object>> getTimeZoneList(){
         List<HashMap<String, Object>> timeZoneList = new ArrayList<>();

         // On any failure, the zones collected so far are still returned.
         try{
             Set<String> ids = ZoneId.getAvailableZoneIds();
             for (String id : ids) {
                 timeZoneList.add(timeZoneList(TimeZone.getTimeZone(id)));
             }

         }catch (Exception ex){
             LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
         }


        return timeZoneList;
     }

    /*
    * @description : get item type scheme object
    * @Params : ItemTypeScheme
    * @return : HashMap<String, Object> responseJson
    * */
    @Override
    public HashMap<String, Object> getItemTypeScheme(ItemTypeScheme itemTypeScheme){
        HashMap<String, Object> responseJson = new HashMap<>();
        ArrayList<String> itemTypeStr=new ArrayList<>();
        // An invalid scheme yields an empty map.
        if (PropertyValidator.isValid(itemTypeScheme)) {
            responseJson.put("scheme",itemTypeScheme);

            //get the status list filter on the bases Workflow id
            List<Status> statuses = statusRepository.findByWorkFlow(itemTypeScheme.getWorkflow());
            responseJson.put("statuses",statuses);

            // Milestone and phase schemes are offered both milestone and phase item types. Every
            // other scheme is offered only the epic type.
            if (itemTypeScheme.getItemType().getTitle().equals(EnumKendis.MILESTONE.getCode()) || (itemTypeScheme.getItemType().getTitle().equals(EnumKendis.PHASES.getCode()))) {
                itemTypeStr.add(EnumKendis.MILESTONE.getCode());
                itemTypeStr.add(EnumKendis.PHASES.getCode());

                List<ItemType> itemTypeList = itemTypeRepository.findByTitleIn(itemTypeStr);
                // The "itemTypeList" key is left out when no matching types exist.
                if (PropertyValidator.isValid(itemTypeList)) responseJson.put("itemTypeList", itemTypeList);

            } else {
                itemTypeStr.add(EnumKendis.EPIC.getCode());
                List<ItemType> itemTypeList = itemTypeRepository.findByTitleIn(itemTypeStr);
                if (PropertyValidator.isValid(itemTypeList)) responseJson.put("itemTypeList", itemTypeList);
            }
        }
        return responseJson;
    }

    /*
    * @description: method to get the sub items of a baseItem
    * @Params: String itemId
    * return List<BaseItem> subItem
    * */
    @Override
    public List<BaseItem> getSubItemsList(String itemId) {
        Query query = new Query();
        // Matches on the id inside the parent reference. new ObjectId throws
        // IllegalArgumentException for a string that is not a valid object id.
        query.addCriteria(Criteria.where("parent.$id").is(new ObjectId(itemId)));


        List<BaseItem> subItems = mongoTemplate.find(query, BaseItem.class);

        return subItems;
    }

    /*
        * @description: method to validate the baseItem before save the item in the DB
        * @Params: BaseItem baseItem
        * return HashMap<String, Boolean> invalidFieldValues
    */
    @Override
    public HashMap<String, Boolean> validateBaseItem(BaseItem baseItem) {
        // Holds only the required fields that fail, mapped from title to true. An empty map means
        // the item passed.
        HashMap<String, Boolean> invalidFieldValues = new HashMap<>();
        FieldTemplate itemFieldTemplate = new FieldTemplate();

        Map<String, Object> fields = baseItem.getFields();


        // A template set on the item takes precedence over the one from its item type scheme.
        // findOne may return null, which the check at line 319 covers.
        if (PropertyValidator.isValid(baseItem.getFieldsTemplate())) {
            itemFieldTemplate = fieldTemplateRepository.findOne(baseItem.getFieldsTemplate().getId());

        } else if (PropertyValidator.isValid(baseItem.getItemType())) {
            ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(baseItem.getItemType());
            if (PropertyValidator.isValid(itemTypeScheme)) itemFieldTemplate = itemTypeScheme.getFieldsTemplate();
        }

        if (PropertyValidator.isValid(itemFieldTemplate) && PropertyValidator.isValid(itemFieldTemplate.getConfiguredFields())) {
            for (Fields field : itemFieldTemplate.getConfiguredFields()) {
                // A null isRequired counts as not required.
                if (Boolean.TRUE.equals(field.getIsRequired())) {
                    boolean invalidValue = false;
                    // Built-in fields are matched by title and checked on entity properties. Any
                    // other field is looked up in the fields map by field id.
                    if (field.getTitle().equals("Title")) {
                        invalidValue = !PropertyValidator.isValid(baseItem.getTitle());
                    } else if (field.getTitle().equals("Description")) {
                        invalidValue = !PropertyValidator.isValid(baseItem.getDescription());
                    } else if (field.getTitle().equals("BV Plan")) {
                        invalidValue = !PropertyValidator.isValid(baseItem.getBvPlan());
                    } else if (field.getTitle().equals("BV Actual")) {
                        invalidValue = !PropertyValidator.isValid(baseItem.getBvActual());
                    } else if (field.getTitle().equals("Status")) {
                        // Status must be present and must also carry an id.
                        invalidValue = !PropertyValidator.isValid(baseItem.getStatus()) || !PropertyValidator.isValid(baseItem.getStatus().getId());
                    } else {
                        Object fieldValue = fields.get(field.getId());
                        invalidValue = !PropertyValidator.isValid(fieldValue);
                    }
                    if (invalidValue) invalidFieldValues.put(field.getTitle(), invalidValue);
                }
            }
        }
        return invalidFieldValues;
    }

    /*
     * @description: extracts the linked group name/key and objective name/key from the json changes map
     * */
    public Map extractGroupNameAndObjectiveNameFromJsonChanges(ObjectMapper mapper, Map<String, String> jsonChangesMap) {
        // When no exception occurs, the result always has the four keys, and a value is null when
        // nothing matched. Any exception yields an empty map with no logging.
        Map<String, String> result = new HashMap<>();
        try{
            Iterator it = jsonChangesMap.entrySet().iterator();
            String linkedGroupName = null;
            String linkedGroupKey = null;
            String linkedObjectiveName = null;
            String linkedObjectiveKey = null;
            List<BaseItemLink> linkedGroupBaseItemLinks = new ArrayList<>();
            String linkedObjectiveId = null;
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // Map keys are unique, so at most one link is ever collected.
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
                // Only the first matching group is used. If it is archived, the group name and key
                // stay null.
                if (_groupList.size() > 0 && !_groupList.get(0).isArchive()) {
                    linkedGroupName = _groupList.get(0).getTitle();
                    linkedGroupKey = _groupList.get(0).getKey();
                }
            }
            if (PropertyValidator.isValid(linkedObjectiveId)) {
                Query findBaseItem = new Query();
                findBaseItem.addCriteria(Criteria.where("id").is(linkedObjectiveId));
                // In MongoDB, $ne null also excludes documents that lack the archive field, so
                // only items that have that field are found.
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
        }catch(Exception ex){}

        return result;
    }

    @Override
    public Map<String, List<Item>> fetchChildItemsGroupedByParentId(List<String> parentIds, String tenant) {
        BasicDBObject matchCriteria = getMatchCriteriaForFetchChildItemsGroupedByParentId(parentIds, tenant);
        List<Item> childItems = getLinkedItemsFromQuery(matchCriteria);

        Map<String, List<Item>> parentChildMap = new HashMap<>();

        Map<String, SessionBoard> sessionIdAgainstSessionBoard = null;
        Map<String, TeamContainer> tcIdAgainstTeamContainer = null;
        // With no children there is nothing to enrich, so an empty map is returned.
        if (!PropertyValidator.isValid(childItems)) return parentChildMap;

        sessionIdAgainstSessionBoard = getUniqueSessionBoardData(childItems);
        tcIdAgainstTeamContainer = getUniqueTeamContainerData(childItems);

        for (Item item : childItems) {
            // Replaces each reference with the fully loaded object. An id missing from the lookup
            // map leaves a null entry in the list.
            if (PropertyValidator.isValid(sessionIdAgainstSessionBoard)) {
                List<SessionBoard> sessionBoards = new ArrayList<>();
                for (SessionBoard sb : item.getSessionBoards()) {
                    sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
                }
                item.setSessionBoards(sessionBoards);
            }

            if (PropertyValidator.isValid(tcIdAgainstTeamContainer)) {
                List<TeamContainer> teamContainers = new ArrayList<>();
                for (TeamContainer tc : item.getTeamContainers()) {
                    teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
                }
                item.setTeamContainers(teamContainers);
            }

            // Every child must have a parent. The parent is cleared after its id is read, so
            // returned items carry no parent reference.
            String parentId = item.getParent().getId();
            item.setParent(null);

            // The list is put back because getOrDefault does not store a newly created list.
            // Children keep query order within each parent.
            List<Item> children = parentChildMap.getOrDefault(parentId, new ArrayList<>());
            children.add(item);
            parentChildMap.put(parentId, children);
        }
        return parentChildMap;
    }

    /**
     * A Date is printed as is. A string is parsed as an ISO-8601 instant ending in Z and then
     * printed as a Date. Any other input falls back to its own toString.
     */
    private String formatDate(Object dateInput) {
        if (dateInput instanceof Date) return dateInput.toString();
        try {
            return Date.from(Instant.parse((String) dateInput)).toString();
        } catch (Exception e) {
            return dateInput.toString();
        }
    }

}
