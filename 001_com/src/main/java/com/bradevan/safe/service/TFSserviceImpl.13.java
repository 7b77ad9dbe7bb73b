package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private AlmErrorRepository almErrorRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

    /**
     * This builds the TFS field map from the item, creates the work item and records the id,
     * revision and URL. It returns null on every path.
     */
    @Override
    public Item createItemInTFS(Item actionItem, AlmAccount almAccount, boolean existingItem) {
        // The item needs at least one session board. The first board's session supplies the
        // project lookup and the team field settings.
        Session session = actionItem.getSessionBoards().get(0).getSession();
        String tfsProjectId = actionItem.getTfsProjectId();
        // This may be null. Every use of its configured field names is guarded, so without a
        // matching project only the fixed keys are sent.
        TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(session.getId(), tfsProjectId);
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("title", actionItem.getTitle());
        if (PropertyValidator.isValid(actionItem.getStatus()))
            fields.put("state", actionItem.getStatus().getTitle());

        if (PropertyValidator.isValid(actionItem.getDueDate())) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Dates go out in UTC at minute precision. For example, 14:30:45 at UTC+2 becomes
            // "...T12:30Z", and the seconds are dropped.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            String targetDate = df.format(actionItem.getDueDate());
            if (PropertyValidator.isValid(tfsProject)) {
                // Only FEATURE and USER_STORY items send a due date, each through its own
                // configured field name.
                if (actionItem.getType().equals(Item.FEATURE) && PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
                    fields.put(tfsProject.getItemDueDateField(), targetDate);
                } else if (actionItem.getType().equals(Item.USER_STORY) && PropertyValidator.isValid(tfsProject.getSubItemDueDateField())) {
                    fields.put(tfsProject.getSubItemDueDateField(), targetDate);
                }
            }
        }

        if (PropertyValidator.isValid(actionItem.getStartDate())) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            String startDate = df.format(actionItem.getStartDate());
            // Start and end dates are sent only for features that have the matching configured
            // field.
            if (PropertyValidator.isValid(tfsProject) && actionItem.getType().equals(Item.FEATURE) && PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
                fields.put(tfsProject.getItemStartDateField(), startDate);
            }
        }

        if (PropertyValidator.isValid(actionItem.getEndDate())) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            String endDate = df.format(actionItem.getEndDate());
            if (PropertyValidator.isValid(tfsProject) && actionItem.getType().equals(Item.FEATURE) && PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
                fields.put(tfsProject.getItemEndDateField(), endDate);
            }
        }
        if (PropertyValidator.isValid(actionItem.getTfsItemType()))
            fields.put("itemType", actionItem.getTfsItemType());
        if (PropertyValidator.isValid(actionItem.getStoryPoints()) && PropertyValidator.isValid(tfsProject)) {
            if (actionItem.getType().equals(Item.FEATURE) && PropertyValidator.isValid(tfsProject.getItemEstimationField())) {
                fields.put(tfsProject.getItemEstimationField(), actionItem.getStoryPoints());
            } else if (actionItem.getType().equals(Item.USER_STORY) && PropertyValidator.isValid(tfsProject.getSubItemEstimationField())) {
                fields.put(tfsProject.getSubItemEstimationField(), actionItem.getStoryPoints());
            }
        }

        String project = actionItem.getTfsProject();
        // A user story with an unset or empty area or iteration path falls back to the project
        // name.
        if (actionItem.getType().equals(Item.USER_STORY)) {

            if (PropertyValidator.isValid(actionItem.getTfsAreaPath()) && actionItem.getTfsAreaPath().length() > 0) {
                String tfsAreaPath = actionItem.getTfsAreaPath();
                // With the session team field enabled, the path is sent under the session's team
                // field reference instead of "areaPath".
                if (session.getTeamFieldEnable()) {
                    fields.put(session.getTeamFieldTeamRefrence(), tfsAreaPath);
                } else {
                    fields.put("areaPath", tfsAreaPath);
                }
            } else {
                fields.put("areaPath", project);
            }

            if (PropertyValidator.isValid(actionItem.getTfsIterationPath()) && actionItem.getTfsIterationPath().length() > 0) {
                fields.put("iterationPath", actionItem.getTfsIterationPath());
            } else {
                fields.put("iterationPath", project);
            }
            // Only the first link type is used. A parent link is added only once the parent
            // already has a TFS id. The item must have a parent here, because only JSONException
            // is caught.
            if (PropertyValidator.isValid(actionItem.getTfsLinkTypes())) {
                String tfsLinkType = actionItem.getTfsLinkTypes().get(0);
                JSONObject relationObject = new JSONObject();
                try {
                    Item parentItem = itemRepository.findOne(actionItem.getParent().getId());
                    if(PropertyValidator.isValid(parentItem.getTfsId())) {
                        relationObject.put("rel", tfsLinkType);
                        relationObject.put("url", parentItem.getTfsURL());
                        fields.put("relation", relationObject);
                    }
                } catch (JSONException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
        } else {

            // Each child that already has a TFS id gets one "/relations/-" entry, which appends to
            // the end of the relation list. Children without an id are skipped, and an empty array
            // is still sent when none qualify.
            if (PropertyValidator.isValid(actionItem.getTfsLinkTypes())) {
                String tfsLinkType = actionItem.getTfsLinkTypes().get(0);
                List<Item> children = itemRepository.findByParent(actionItem);
                if (PropertyValidator.isValid(children)) {
                    JSONArray relations = new JSONArray();
                    for (Item child : children) {
                        if (PropertyValidator.isValid(child.getTfsId())) {
                            JSONObject relationObject = new JSONObject();
                            JSONObject valueObject = new JSONObject();
                            valueObject.put("rel", tfsLinkType);
                            valueObject.put("url", child.getTfsURL());
                            relationObject.put("path", "/relations/-");
                            relationObject.put("value", valueObject);
                            relations.put(relationObject);
                        }
                    }
                    fields.put("relations", relations);
                }
            }

            if (PropertyValidator.isValid(actionItem.getTfsAreaPath())) {
                if (session.getTeamFieldEnable()) {
                    fields.put("areaPath", actionItem.getTfsAreaPath());
                } else {
                    fields.put("areaPath", actionItem.getTfsAreaPath());
                }
            } else {
                // With the team field enabled and no area path, no areaPath key is sent. The
                // project name is still stored on actionItem, and is copied to the saved item only
                // when the metaMap is valid and the stored item has no area path.
                if (!session.getTeamFieldEnable()) {
                    fields.put("areaPath", project);
                }
                actionItem.setTfsAreaPath(project);
            }

            if (PropertyValidator.isValid(actionItem.getTfsIterationPath())) {
                fields.put("iterationPath", actionItem.getTfsIterationPath());
            } else {
                fields.put("iterationPath", project);
            }
        }
        // The sprint mapping of the first team container overrides the iteration path chosen
        // above, but only when the item is created for the first time.
        if (PropertyValidator.isValid(actionItem.getTeamContainers()) && !existingItem) {
            TeamContainer tc = actionItem.getTeamContainers().get(0);
            ItemSyncMapper itemSyncMapper = itemSyncMapperRepository.findByTeamAndContainer(tc.getTeam(),
                    tc.getContainer());
            if (PropertyValidator.isValid(itemSyncMapper) && PropertyValidator.isValid(itemSyncMapper.getTfsSprint())) {
                if (PropertyValidator.isValid(itemSyncMapper.getTfsSprint().getIterationPath())) {
                    fields.put("iterationPath", itemSyncMapper.getTfsSprint().getIterationPath());
                }
            }
        }

        if (PropertyValidator.isValid(actionItem.getTfsFieldMap())) {

            // Custom fields are applied last, so they overwrite any earlier key of the same name,
            // including title, state or the paths. Empty integer and double values are skipped,
            // while a non-numeric one throws NumberFormatException, which is not caught here.
            for (ItemJiraFieldMap tfsField : actionItem.getTfsFieldMap()) {
                if (tfsField.getType().equals("1boolean")) {
                    fields.put(tfsField.getKey(), Boolean.parseBoolean(tfsField.getValue()));
                } else if (tfsField.getType().equals("integer")) {
                    if (PropertyValidator.isValid(tfsField.getValue())) {
                        fields.put(tfsField.getKey(), Integer.parseInt(tfsField.getValue()));
                    }
                } else if (tfsField.getType().equals("double")) {
                    if (PropertyValidator.isValid(tfsField.getValue())) {
                        fields.put(tfsField.getKey(), Double.parseDouble(tfsField.getValue()));
                    }
                } else {
                    fields.put(tfsField.getKey(), tfsField.getValue());
                }
            }
        }

        try {

            final TFSResponse response = tfsUtils.createItemInTFS(actionItem.getTfsProjectId(), fields, almAccount);
            // The result is written to a freshly loaded copy, so only the fields set below come
            // from actionItem.
            Item freshItem = itemRepository.findById(actionItem.getId());
            try {
                JSONObject tfsItem = new JSONObject(response.getContent());
                String tfsId = tfsItem.getString("id");
                // throws when the response carries no url
                tfsItem.getString("url");
                String rev = tfsItem.getString("rev");
                // The HTML link is optional. The stored URL is replaced only when "_links" is
                // present.
                if (!tfsItem.isNull("_links")) {
                    JSONObject links = tfsItem.getJSONObject("_links");
                    JSONObject linkHTML = links.getJSONObject("html");
                    freshItem.setTfsURL(linkHTML.getString("href"));
                }
                freshItem.setErrorInAlmSync(false);
                freshItem.setAlmErrorMessage(null);
                freshItem.setTfsId(tfsId);
                freshItem.setAlmRevision(rev);
                if (PropertyValidator.isValid(actionItem.getMetaMap())) {
                    JSONObject metaObj = new JSONObject(actionItem.getMetaMap());
                    // The stored meta map is tagged as an Update event pushed by Self.
                    metaObj.put("event", "Update");
                    metaObj.put("push", "Self");
                    freshItem.setMetaMap(metaObj.toString());
                    if (PropertyValidator.isValid(actionItem.getTfsAreaPath()) && !PropertyValidator.isValid(freshItem.getTfsAreaPath())) {
                        freshItem.setTfsAreaPath(actionItem.getTfsAreaPath());
                    }
                }
                freshItem = itemRepository.save(freshItem);
                // A successful create clears any sync errors recorded earlier for this item.
                almErrorRepository.deleteByItemId(freshItem.getId());

                final Item itemForSprintReport = freshItem;
                // The audit entry is written on a separate thread that reloads the item. Only
                // items with a parent get one, and its outcome never affects this method.
                new Thread(() -> {
                    Item freshItem1 = itemRepository.findById(itemForSprintReport.getId());
                    if (PropertyValidator.isValid(freshItem1) && PropertyValidator.isValid(freshItem1.getParent())) {
                        customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(freshItem1);
                    }
                }).start();

            } catch (JSONException e) {
                LOGGER.error(StringUtils.getTraceString(e));

            }
        } catch (BradevanJiraException vje) {
            // On failure, the item keeps actionItem's meta map, is flagged with the error message,
            // gets an AlmError record, and an "AlmError" push is sent.
            Item freshItem = itemRepository.findById(actionItem.getId());
            freshItem.setMetaMap(actionItem.getMetaMap());
            LOGGER.warn("Failed to save TFS issue.");
            // The push payload is serialized through PushInclusionStrategy in both directions.
            Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
                    .addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
            freshItem.setErrorInAlmSync(true);
            freshItem.setAlmErrorMessage(vje.getMessage());
            itemRepository.save(freshItem);
            // This needs an authenticated SecureUser principal whose context map holds "user";
            // otherwise the cast or lookup fails.
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

            LOGGER.error("Creating TFS item :: FAILED.. error message saved in item.", vje);

            almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(freshItem,
                    freshItem.getSessionBoards().get(0).getId(), loggedInUser, vje, false));

            PushSender.sendMsg(
                    AlmErrorUtils.buildAlmPushJsonForTFS(freshItem, freshItem.getSessionBoards().get(0).getId(),
                            "AlmError", null, null, null, null, null, gsonExclusive, vje.getMessage()));
        }
        return null;

    }

}
