package com.bradevan.safe.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private AppConfig.MongoConfig mongoConfig;
    @Autowired
    private PushResponseRepository pushResponseRepository;
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    protected Item item = null;

    /**
     * Builds Feature (parent) and UserStory (child) criteria from the payload filters, runs the
     * queries once, and returns the page. When polling is non-null, the page is stored under a new
     * key and announced through a PushResponse instead. Any exception is logged and placed under
     * "kendisError".
     */
    public HashMap<String, Object> getBoardItems3(String polling, HashMap<String, Object> payload) {
        boolean completed = false;
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            List<String> sids = new ArrayList<>();
            List<WorkSpace> wids = new ArrayList<>();
            List<ObjectId> bids = new ArrayList<>();

            bids.add(new ObjectId((String) payload.get("boardId")));
            sids.add((String) payload.get("sessionId"));
            wids.add(new WorkSpace((String) payload.get("workSpaceId")));

            List<Session> sessions = sessionRepository.findSessionsByIdInAndWorkSpaceIn(sids, wids);

            // Throws IndexOutOfBoundsException when no session matches the id and workspace. The
            // catch below turns that into a "kendisError" entry.
            Collection<ItemJiraFieldMap> fields = sessions.get(0).combineAdditionalFields(null, null, true, null);
            if (PropertyValidator.isValid(fields)) {
                Set<String> keys = new HashSet<>();
                for (ItemJiraFieldMap field : fields) {
                    keys.add(field.getKey());
                }
                // Keys are joined with "','". For example, {"a","b"} becomes "a','b". Order
                // follows the HashSet, so it is not fixed.
                payload.put("configFieldKeys", String.join("','", keys));
            }

            boolean parentFilterApplied = false;
            boolean childFilterApplied = false;
            boolean isSearchApplied = false;
            List<String> flags = new ArrayList<>();
            String parentFilters = "parentFilters";
            String childFilters = "childFilters";
            Map<String, Object> filters = (Map<String, Object>) payload.get("filters");
            if (!PropertyValidator.isValid(filters)) {
                filters = new HashMap<>();
            }
            // Search tags take precedence. They mark both sides as filtered, and the issueTypes,
            // parentIds, teamIds and containerIds payload keys are then ignored.
            if (DBUtils.applyStandardizedFilters(filters, "searchTags")) {
                isSearchApplied = true;
                parentFilterApplied = true;
                childFilterApplied = true;
            } else {
                if (DBUtils.applyStandardizedFilters(filters, parentFilters)) {
                    parentFilterApplied = true;
                }
                if (DBUtils.applyStandardizedFilters(filters, childFilters)) {
                    childFilterApplied = true;
                }
                if (PropertyValidator.isValid(payload.get("issueTypes"))) {
                    DBUtils.mergeFilters(filters, parentFilters, "issueType", payload.get("issueTypes"));
                }
                if (PropertyValidator.isValid(payload.get("parentIds"))) {
                    DBUtils.mergeFilters(filters, childFilters, "parent", payload.get("parentIds"));
                }
                if (PropertyValidator.isValid(payload.get("teamIds"))) {
                    DBUtils.mergeFilters(filters, parentFilters, "team", payload.get("teamIds"));
                    DBUtils.mergeFilters(filters, childFilters, "team", payload.get("teamIds"));
                }
                if (PropertyValidator.isValid(payload.get("containerIds"))) {
                    DBUtils.mergeFilters(filters, parentFilters, "sprint", payload.get("containerIds"));
                    DBUtils.mergeFilters(filters, childFilters, "sprint", payload.get("containerIds"));
                }
            }
            // Feature and UserStory are always queried. Any payload "types" are added to both the
            // parent and child lists.
            ArrayList<String> pType = new ArrayList<String>() {{
                add(Item.Type.Feature.name());
            }};
            ArrayList<String> cType = new ArrayList<String>() {{
                add(Item.Type.UserStory.name());
            }};
            if (payload.get("types") != null) {
                pType.addAll((ArrayList<String>) payload.get("types"));
                cType.addAll((ArrayList<String>) payload.get("types"));
            }
            Criteria parent = Criteria.where("type").in(pType);
            DBUtils.buildQuery(parent, filters, parentFilters);
            Criteria children = Criteria.where("type").in(cType);
            DBUtils.buildQuery(children, filters, childFilters);

            if (payload.get("parent") != null) {
                flags.add(Item.Type.Feature.name());
            }
            if (payload.get("child") != null) {
                flags.add(Item.Type.UserStory.name());
            }
            // Paging means only one side was requested. If both "parent" and "child" are present,
            // "child" wins and the parent query is dropped.
            boolean pagination = flags.size() != 0;

            if (flags.size() != 0) {
                if (payload.get("child") != null) {
                    parent = null;
                } else if (payload.get("parent") != null) {
                    children = null;
                }
            }

            //pagination logic
            Integer batchSize = 1;
            Integer pageCount = Integer.valueOf(1);

            for (int i = 0; i < pageCount; i++) {
                HashMap<String, Object> responsePages = new HashMap<>();
                responsePages.put("pageNumber", i + 1);
                responsePages.put("pageCount", pageCount);

                List<DBObject> stories = null;
                List<DBObject> features;

                // Stories are queried first only under a child filter, so their result can decide
                // how the parent criteria are widened or emptied before features are read.
                if (childFilterApplied && children != null) {
                    stories = customRepositoryImpl.findItemsByAggregation(null, bids, payload, false, new Query(children));

                    if (PropertyValidator.isValid(stories)) {
                        // Feature ids listed in payload "parents" are combined with the parent
                        // criteria. They are OR'd under a search, AND'ed under a plain parent
                        // filter, and otherwise OR'd onto the type criteria.
                        if (parent != null && PropertyValidator.isValid(payload.get("parents"))) {
                            Criteria or = Criteria.where("_id").in(KendisUtils.getListAsObjectIds2((Collection<String>) payload.get("parents")));
                            if (parentFilterApplied) {
                                Criteria and = Criteria.where("type").is(Item.Type.Feature.name());
                                if (isSearchApplied) {
                                    and.orOperator(parent, or);
                                } else {
                                    and.andOperator(parent, or);
                                }
                                parent = and;
                            } else {
                                parent.orOperator(or);
                            }
                        }
                    } else if (!parentFilterApplied) {
                        // An empty $in matches no document. Filtered children with no matches and
                        // no parent filter therefore return no features.
                        parent = Criteria.where("_id").in(new ArrayList<ObjectId>()); // return nothing
                    }
                }

                // This flag is set before the feature and story queries run. If either query
                // throws, the request still counts as completed, and the fallback push after the
                // catch block is not sent.
                completed = true;
                responsePages.put("done", completed);

                features = null;
                if (parent != null) {
                    // Excludes features whose issueType id appears in "issueTypesNot".
                    if (PropertyValidator.isValid(payload.get("issueTypesNot"))) {
                        parent = new Criteria().andOperator(parent, Criteria.where("issueType._id").nin(KendisUtils.getListAsObjectIds2((Collection<String>) payload.get("issueTypesNot"))));
                    }

                    features = customRepositoryImpl.findItemsByAggregation(null, bids, payload, false, new Query(parent));
                }

                // Stories are queried here when no child filter ran them earlier, or when a search
                // matched no stories. Under a search with "features" or "parentIds", the search
                // criteria are replaced by all user stories, optionally limited to parentIds.
                if (children != null && (stories == null || (isSearchApplied && stories != null && stories.isEmpty()))) {
                    //search so back filter is added in front filter
                    if (isSearchApplied && (PropertyValidator.isValid(payload.get("features")) || PropertyValidator.isValid(payload.get("parentIds")))) {
                        children = Criteria.where("type").is(Item.Type.UserStory.name());
                        if (PropertyValidator.isValid(payload.get("parentIds"))) {
                            children = new Criteria().andOperator(children, Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds2((Collection<String>) payload.get("parentIds"))));
                        }
                    }

                    // Without paging, stories are limited to children of the feature ids in
                    // payload "features".
                    if (!pagination && features != null && PropertyValidator.isValid(payload.get("features"))) {
                        children = new Criteria().andOperator(children, Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds2((Collection<String>) payload.get("features"))));
                    }

                    stories = customRepositoryImpl.findItemsByAggregation(null, bids, payload, false, new Query(children));
                }

                responsePages.put("features", features);
                responsePages.put("stories", stories);

                if (polling != null) {
                    PushResponse pr = new PushResponse();
                    pr.setRequestId(polling);
                    pr.setResponseCompleted(completed);
                    pr.setFileReferenceKey(UUID.randomUUID().toString());
                    // Null fields are omitted from the stored JSON. The PushResponse carries only
                    // the random key under which that JSON is stored.
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    MongoSyncUtils.storeData(pr.getFileReferenceKey(), mapper.writeValueAsString(responsePages), mongoConfig);
                    pr.setContentType("JSON");

                    pushResponseRepository.save(pr);
                } else {
                    responseJson = responsePages;
                }
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            responseJson.put("kendisError", ex);
        }

        // Lets a polling client see a finished, empty answer when the exception came before
        // completed was set. Without this push, no completed PushResponse would be saved for the
        // request.
        if (polling != null && !completed) {
            PushResponse pr = new PushResponse();
            pr.setRequestId(polling);
            pr.setResponseCompleted(true);
            pr.setFileReferenceKey(UUID.randomUUID().toString());
            responseJson.put("done", true);
            responseJson.put("groups", new ArrayList<>());
            MongoSyncUtils.storeData(pr.getFileReferenceKey(), new Gson().toJson(responseJson), mongoConfig);
            pr.setContentType("JSON");

            pushResponseRepository.save(pr);
        }
        return responseJson;
    }

    /**
     * Returns null for an empty ref list. Refs whose id is absent from tcMap are skipped. A
     * TeamContainer is flattened to a map only when both its team and container have ids. Any
     * other value is added as it is.
     */
    private List<Map<String, Object>> parseItemTeamContainers(String itemId, List<DBRef> refs, Map<String, Object> tcMap) {
        if (PropertyValidator.isValid(refs)) {
            List<Map<String, Object>> teamContainers = new ArrayList<>();
            for (int i = 0; i < refs.size(); i++) {
                DBRef ref = refs.get(i);
                if (PropertyValidator.isValid(ref) && PropertyValidator.isValid(ref.getId())) {
                    Object val = tcMap.get(String.valueOf(ref.getId()));
                    if (val != null) {
                        if (val instanceof TeamContainer) {
                            TeamContainer tc = (TeamContainer) val;
                            if (tc != null) {
                                Team team = tc.getTeam();
                                Container container = tc.getContainer();
                                if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) && PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
                                    Map<String, Object> o = new HashMap<>();
                                    o.put("id", tc.getId());
                                    o.put("sequence", tc.getSequence());
                                    o.put("originItemId", tc.getOriginItemId());
                                    o.put("duplicateOfId", tc.getDuplicateOfId());
                                    o.put("teamId", tc.getTeam().getId());
                                    o.put("containerId", tc.getContainer().getId());
                                    teamContainers.add(o);
                                }
                            }
                        } else {
                            teamContainers.add((Map<String, Object>) val);
                        }
                    }
                }
            }
            return teamContainers;
        }
        return null;
    }

    /**
     * Replaces the item's status, item links and Jira dependencies with the resolved objects from
     * the metaPlaceHolder maps. Links absent from those maps are dropped. When "preItemsQuery" is
     * present, postItemQuery runs before the maps are read.
     */
    private void processItem(Item item, String tenant, Map<String, Object> metaPlaceHolder) throws Exception {
        if (metaPlaceHolder.containsKey("preItemsQuery")) {
            postItemQuery(tenant, metaPlaceHolder);
        }
        Map<String, ItemLink> _itemLinksMap = (Map<String, ItemLink>) metaPlaceHolder.get("_itemLinksMap");
        Map<String, ItemJiraDependency> _jiraLinksMap = (Map<String, ItemJiraDependency>) metaPlaceHolder.get("_jiraLinksMap");
        Map<String, Status> _statusesMap = (Map<String, Status>) metaPlaceHolder.get("_statusesMap");

        // Requires the item to have a status; a null status here throws NullPointerException.
        item.setStatus(_statusesMap.get(item.getStatus().getId()));

        List<ItemLink> orgItemLinks = item.getItemLinks();
        if (PropertyValidator.isValid(orgItemLinks)) {
            ArrayList<ItemLink> newItemLinks = new ArrayList<>();
            for (ItemLink link : orgItemLinks) {
                ItemLink newlink = _itemLinksMap.get(link.getId());
                if (PropertyValidator.isValid(newlink)) {
                    if (PropertyValidator.isValid(newlink.getWfStatus())) {
                        // This changes the shared map entry, so every item that resolves to this
                        // link sees the cleared workflow fields.
                        newlink.getWfStatus().setWorkFlow(null);
                        newlink.getWfStatus().setWorkFlowItemType(null);
                    }
                    newItemLinks.add(newlink);
                }
            }
            item.setItemLinks(newItemLinks);
        }

        List<ItemJiraDependency> orgJiraLinks = item.getJiraDependencies();
        if (PropertyValidator.isValid(orgJiraLinks)) {
            ArrayList<ItemJiraDependency> newJiraLinks = new ArrayList<>();
            for (ItemJiraDependency link : orgJiraLinks) {
                if (PropertyValidator.isValid(_jiraLinksMap.get(link.getId()))) {
                    ItemJiraDependency almLink = _jiraLinksMap.get(link.getId());

                    //Build the missing jiraDependencyId from the source and target ids, honouring reverse links
                    if (!PropertyValidator.isValid(almLink.getJiraDependencyId()) && PropertyValidator.isValid(almLink.getSourceItemId()) && PropertyValidator.isValid(almLink.getTargetItemId())) {
                        // The type is split on "-", and a second part of "Reverse" swaps the
                        // order. For example, "Related-Reverse" with source tfsId 10 and target 20
                        // gives "20-10". Any other type gives source-target, "10-20". tfsLinkType
                        // must be non-null.
                        String[] type = almLink.getTfsLinkType().split("-");
                        List<String> typeList = Arrays.asList(type);
                        if (typeList.size() > 1) {
                            if (typeList.get(1).equals("Reverse")) {
                                almLink.setJiraDependencyId(almLink.getTargetTFSItem().getTfsId() + "-" + almLink.getSourceTFSItem().getTfsId());
                            } else {
                                almLink.setJiraDependencyId(almLink.getSourceTFSItem().getTfsId() + "-" + almLink.getTargetTFSItem().getTfsId());
                            }
                        } else {
                            almLink.setJiraDependencyId(almLink.getSourceTFSItem().getTfsId() + "-" + almLink.getTargetTFSItem().getTfsId());
                        }
                    }

                    //Add jira links mapped correctly with each feature
                    newJiraLinks.add(_jiraLinksMap.get(link.getId()));
                }
            }

            item.setJiraDependencies(newJiraLinks);
        }
    }

    /**
     * With a requestId, each id subset is processed and saved as its own PushResponse. Without
     * one, items are processed in place inside the given map. If processing throws, the rest of
     * that subset is skipped, but the push is still saved with the ids listed.
     */
    private void pushBoardItems(String requestId, String tenant, String planned, List<List<String>> sets, Map<String, Item> items, Map<String, Object> metaPlaceHolder) {
        boolean isunplanned = !planned.equals("planned");
        if (PropertyValidator.isValid(sets)) {
            for (int i = 0; i < sets.size(); i++) {
                Map<String, Item> push = null;
                if (requestId != null) {
                    push = new HashMap<>();
                } else {
                    push = items;
                }

                List<String> subset = sets.get(i);
                try {
                    for (String id : subset) {
                        Item item = items.get(id);

                        if (item != null) {
                            processItem(item, tenant, metaPlaceHolder);

                            push.put(item.getId(), item);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }

                // Only the last subset can be done. The saved "done" is true only when that subset
                // belongs to the unplanned set.
                boolean done = i == sets.size() - 1;
                if (requestId != null) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("set", planned);
                    data.put("done", done);
                    data.put("items", push);
                    data.put("ids", subset);
                    data.put("done", done && isunplanned);
                    pushResponseRepository.save(new PushResponse(requestId, data, Boolean.valueOf(false)));
                }
            }
        } else if (isunplanned && requestId != null) {
            pushResponseRepository.save(new PushResponse(requestId, new HashMap<String, Object>() {{
                this.put("set", planned);
                this.put("done", true);
                this.put("done", true);
            }}, Boolean.valueOf(true)));
        }
    }


    /**
     * True only when the user has an active membership in the company of the current user context.
     */
    private Boolean isLoggedInCompanyUser(User user) {
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        for (UserCompany userCompany : user.getUserCompanies()) {
            if (userCompany.getCompany() != null && userCompany.getCompany().getId().equals(loggedinCompanyId) && userCompany.getIsActive()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns a collection of itemJiraFieldMaps. When the session has ALM configurations, the fixed
     * reporter, assignee and updated fields come first, followed by the session's additional
     * feature and user story fields.
     *
     * @param session * Jira Session from which to extract the fields
     * @return mixed collection of itemJiraFieldMap
     */
    private Collection<ItemJiraFieldMap> getItemJiraFieldMap(Session session) throws Exception {

        Collection<ItemJiraFieldMap> configFields = new ArrayList<>();

        // Without ALM configurations, an empty collection is returned.
        if (PropertyValidator.isValid(session.getAlmConfigurations())) {

            configFields.add(new ItemJiraFieldMap(JiraField.FIXED.reporter.name(), null, "JSONObject"));
            configFields.add(new ItemJiraFieldMap(JiraField.FIXED.assignee.name(), null, "JSONObject"));
            configFields.add(new ItemJiraFieldMap(JiraField.FIXED.updated.name(), null, "string"));

            if (PropertyValidator.isValid(session.getAdditionalFieldsValuesFeature())) {
                Collection<ItemJiraFieldMap> tmp = session.getAdditionalFieldsValuesFeature();

                for (ItemJiraFieldMap field : tmp) {
                    // The client time zone is written onto the session's own field objects, not
                    // onto copies made here.
                    field.setClientTimeZone(session.getClientTimeZone());
                    configFields.add(field);

                }
            }

            if (PropertyValidator.isValid(session.getAdditionalFieldsValuesUserStory())) {
                Collection<ItemJiraFieldMap> tmp = session.getAdditionalFieldsValuesUserStory();

                for (ItemJiraFieldMap field : tmp) {
                    field.setClientTimeZone(session.getClientTimeZone());
                    configFields.add(field);

                }
            }
        }
        return configFields;
    }
}
