package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private TFSservice tfsService;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;


    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> searchItemTargets(Map<String, Object> params) throws Exception {
        String searchText = (String) params.get("searchText");
        String sessionBoardId = (String) params.get("sessionBoardId");
        String solutionBoardId = (String) params.get("solutionBoardId");
        String currentItemId = (String) params.get("currentItemId");

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        // Query for items
        Query query = new Query();
        List<Criteria> allCriteria = new ArrayList<>();

        allCriteria.add(Criteria.where("tenant").is(tenant));
        allCriteria.add(Criteria.where("archive").is(false));

        // Add board criteria (session board or solution board)
        if (PropertyValidator.isValid(sessionBoardId)) {
            allCriteria.add(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
        } else {
            // This branch requires solutionBoardId whenever sessionBoardId is absent; a null or
            // non-hex id makes new ObjectId throw.
            allCriteria.add(Criteria.where("solutionBoard.$id").is(new ObjectId(solutionBoardId)));
        }

        // Search text criteria (matched literally, case-insensitive)
        if (PropertyValidator.isValid(searchText)) {
            String options = "i";
            // Pattern.quote stops regex metacharacters in the search text, such as "." or "(",
            // from changing the match or making the pattern invalid.
            String quotedSearchText = Pattern.quote(searchText);
            Criteria searchCriteria = new Criteria().orOperator(
                    Criteria.where("title").regex(quotedSearchText, options),
                    Criteria.where("jiraKey").regex(quotedSearchText, options),
                    Criteria.where("tfsId").regex(quotedSearchText, options)
            );
            allCriteria.add(searchCriteria);
        }

        // ALM items filter (must have either tfsId or jiraKey)
        Criteria almItemCriteria = new Criteria().orOperator(
                Criteria.where("tfsId").exists(true),
                Criteria.where("jiraKey").exists(true)
        );
        allCriteria.add(almItemCriteria);

        // Build the query with all criteria
        query.addCriteria(new Criteria().andOperator(allCriteria.toArray(new Criteria[0])));
        // The limit applies before already-linked items are dropped below, so fewer than 50 items
        // can come back even when more matches exist.
        query.limit(50);


        // Fetch items from database
        List<Item> items = mongoTemplate.find(query, Item.class);

        // Fetch linked items from ItemJiraDependency collection
        Query dependencyQuery = new Query();
        dependencyQuery.addCriteria(Criteria.where("tenant").is(tenant));
        Criteria criteria = new Criteria();
        criteria.orOperator(
                Criteria.where("sourceItemId").is(currentItemId),
                Criteria.where("targetItemId").is(currentItemId)
        );
        dependencyQuery.addCriteria(criteria);
        // Add board criteria
        if (PropertyValidator.isValid(sessionBoardId)) {
            // ItemJiraDependency stores board ids as plain strings, unlike Item, which references
            // boards by ObjectId.
            dependencyQuery.addCriteria(Criteria.where("sessionBoardId").is(sessionBoardId));
        } else {
            dependencyQuery.addCriteria(Criteria.where("solutionId").is(solutionBoardId));
        }

        List<ItemJiraDependency> links = mongoTemplate.find(dependencyQuery, ItemJiraDependency.class);

        // Extract related item IDs
        HashMap<String, Boolean> linkItemByIdMap = new HashMap<>();

        // First add current item to exclude itself
        linkItemByIdMap.put(currentItemId, true);

        // Then add all linked items
        if (PropertyValidator.isValid(links)) {
            for (ItemJiraDependency link : links) {
                if (PropertyValidator.isValid(link.getSourceItemId())) {
                    linkItemByIdMap.put(link.getSourceItemId(), true);
                }
                if (PropertyValidator.isValid(link.getTargetItemId())) {
                    linkItemByIdMap.put(link.getTargetItemId(), true);
                }
            }
        }

        // Filter out items
        List<Item> finalItems = new ArrayList<>();
        if (PropertyValidator.isValid(items)) {
            for (Item item : items) {
                boolean isItemValid = true;

                // Exclude if already linked or is current item
                if (linkItemByIdMap.containsKey(item.getId())) {
                    isItemValid = false;
                }

                if (isItemValid) {
                    finalItems.add(item);
                }
            }
        }

        // Return result
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("items", finalItems);
        return resultMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> createSessionDependencies(Map<String, Object> payload) throws Exception {
        Map<String, Object> response = new HashMap<>();
        // Starts as false so that every early return below reports failure along with a message.
        response.put("success", false);

        // Extract parameters from payload
        String sourceItemId = (String) payload.get("sourceItemId");
        List<String> targetItemIds = (List<String>) payload.get("targetItemIds");
        String tfsLinkType = (String) payload.get("tfsLinkType");
        String sessionBoardId = (String) payload.get("sessionBoardId");
        String solutionBoardId = (String) payload.get("solutionBoardId");
        Map<String, Object> dependencyMeta = (Map<String, Object>) payload.get("dependencyMeta");

        // Validate input
        if (!PropertyValidator.isValid(sourceItemId) || !PropertyValidator.isValid(targetItemIds) || !PropertyValidator.isValid(tfsLinkType) || (!PropertyValidator.isValid(sessionBoardId) && !PropertyValidator.isValid(solutionBoardId))) {
            response.put("message", "Missing required fields");
            return response;
        }

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        Query sourceItemQuery = new Query();
        // A malformed sourceItemId throws here instead of producing a "not found" message.
        sourceItemQuery.addCriteria(Criteria.where("_id").is(new ObjectId(sourceItemId)));
        sourceItemQuery.addCriteria(Criteria.where("tenant").is(tenant));
        Item sourceItem = mongoTemplate.findOne(sourceItemQuery, Item.class);

        if (sourceItem == null) {
            response.put("message", "Source item not found");
            return response;
        }

        // Board type detection variables
        boolean isTFSBoard = false;
        boolean isJiraBoard = false;
        AlmAccount almAccount = null;

        // Get board and ALM details based on board type
        if (PropertyValidator.isValid(sessionBoardId)) {
            // Session board flow
            Query sessionBoardQuery = new Query();
            sessionBoardQuery.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
            sessionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
            SessionBoard sessionBoard = mongoTemplate.findOne(sessionBoardQuery, SessionBoard.class);

            if (sessionBoard == null) {
                response.put("message", "Session board not found");
                return response;
            }

            // TFS is checked first, so a session that has both TFS and Jira configurations is
            // treated as TFS only.
            isTFSBoard = PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations());
            isJiraBoard = PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations()) && !sessionBoard.getSession().getAlmConfigurations().isEmpty();

            if (isTFSBoard) {
                almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
            } else if (isJiraBoard) {
                // Only the first Jira configuration's account is used.
                almAccount = ((AlmConfigurations) sessionBoard.getSession().getAlmConfigurations().get(0)).getAlmAccount();
            }
        } else if (PropertyValidator.isValid(solutionBoardId)) {
            // Solution board flow
            Query solutionBoardQuery = new Query();
            solutionBoardQuery.addCriteria(Criteria.where("_id").is(new ObjectId(solutionBoardId)));
            solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
            // Only solutionAlmSettings (and the id) are loaded; other fields of this SolutionBoard
            // stay unset.
            solutionBoardQuery.fields().include("solutionAlmSettings");
            SolutionBoard solutionBoard = mongoTemplate.findOne(solutionBoardQuery, SolutionBoard.class);
            if (solutionBoard == null) {
                response.put("message", "Solution board not found");
                return response;
            }

            ArrayList<SolutionAlmSettings> solutionAlmSettings = solutionBoard.getSolutionAlmSettings();
            if (PropertyValidator.isValid(solutionAlmSettings) && !solutionAlmSettings.isEmpty()) {
                // Only the first ALM setting decides the account and board type.
                SolutionAlmSettings almSettings = solutionAlmSettings.get(0);
                String almAccountId = almSettings.getAlmAccountId();
                if (PropertyValidator.isValid(almAccountId)) {
                    Query almAccountQuery = new Query();
                    almAccountQuery.addCriteria(Criteria.where("_id").is(new ObjectId(almAccountId)));
                    almAccountQuery.addCriteria(Criteria.where("tenant").is(tenant));
                    almAccount = mongoTemplate.findOne(almAccountQuery, AlmAccount.class);
                    if (PropertyValidator.isValid(almAccount)) {
                        String almType = almAccount.getType();
                        // Any account type other than "tfs", including a null type, is treated as
                        // Jira.
                        isTFSBoard = "tfs".equalsIgnoreCase(almType);
                        isJiraBoard = !isTFSBoard;
                    }
                }
            }

            // Only the solution flow fails on a missing account; in the session flow almAccount
            // can stay null, and then neither TFS nor Jira links are created.
            if (almAccount == null) {
                response.put("message", "ALM account not found for solution board");
                return response;
            }
        }

        // List to collect JIRA item links for batch processing
        List<ItemLink> jiraItemLinks = new ArrayList<>();

        // First fetch all target items at once
        Query batchTargetQuery = new Query();
        // Ids that do not exist or belong to another tenant are absent from the result and are
        // skipped in the loop with a warning.
        batchTargetQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(targetItemIds)));
        batchTargetQuery.addCriteria(Criteria.where("tenant").is(tenant));
        List<Item> targetItems = mongoTemplate.find(batchTargetQuery, Item.class);

        // Create a map for faster lookup
        Map<String, Item> targetItemMap = new HashMap<>();
        for (Item ti : targetItems) {
            targetItemMap.put(ti.getId(), ti);
        }

        // Process each target item
        for (String targetItemId : targetItemIds) {
            Item targetItem = targetItemMap.get(targetItemId);

            // Skip if target item not found
            if (targetItem == null) {
                LOGGER.warn("Target item not found: " + targetItemId);
                continue;
            }

            // Create item link object
            ItemLink itemLink = new ItemLink();
            // The same link type is used for Jira links as well as TFS links.
            itemLink.setType(tfsLinkType);

            if (PropertyValidator.isValid(sessionBoardId)) {
                itemLink.setSessionBoardId(sessionBoardId);
            } else if (PropertyValidator.isValid(solutionBoardId)) {
                itemLink.setSolutionId(solutionBoardId);
            }

            // Set on every link, including links created for Jira boards.
            itemLink.setSyncTfs(true);

            // Set the appropriate item type based on targetItem type
            if (targetItem.getType().equals(Item.Type.Feature.name())) {
                itemLink.setTargetFeatureId(targetItemId);
            } else if (targetItem.getType().equals(Item.Type.UserStory.name())) {
                itemLink.setTargetUserStoryId(targetItemId);
            }

            // Set metadata from dependencyMeta if available
            if (dependencyMeta != null) {
                // Handle wfStatus
                if (dependencyMeta.containsKey("wfStatus") && dependencyMeta.get("wfStatus") != null) {
                    Object statusObj = dependencyMeta.get("wfStatus");
                    // A Map arrives from deserialized JSON, and a Status object from in-process
                    // callers; any other type is ignored.
                    if (statusObj instanceof Map) {
                        Map<String, Object> statusMap = (Map<String, Object>) statusObj;
                        Status status = new Status();
                        status.setId((String) statusMap.get("id"));
                        status.setTitle((String) statusMap.get("title"));
                        status.setCategory((String) statusMap.get("category"));
                        itemLink.setWfStatus(status);
                    } else if (statusObj instanceof Status) {
                        itemLink.setWfStatus((Status) statusObj);
                    }
                }

                // Handle description
                if (dependencyMeta.containsKey("description")) {
                    // Only the key's presence is checked, so an explicit null clears the
                    // description, and a non-string value throws ClassCastException.
                    itemLink.setDescription((String) dependencyMeta.get("description"));
                }

                // Handle rich description
                if (dependencyMeta.containsKey("richDescription")) {
                    itemLink.setRichDescription((String) dependencyMeta.get("richDescription"));
                }

                // Handle raisedOn
                if (dependencyMeta.containsKey("raisedOn") && dependencyMeta.get("raisedOn") != null) {
                    Object raisedOnObj = dependencyMeta.get("raisedOn");
                    if (raisedOnObj instanceof Long) {
                        itemLink.setRaisedOn(new Date((Long) raisedOnObj));
                    } else if (raisedOnObj instanceof Date) {
                        itemLink.setRaisedOn((Date) raisedOnObj);
                    } else if (raisedOnObj instanceof Number) {
                        itemLink.setRaisedOn(new Date(((Number) raisedOnObj).longValue()));
                    }
                }

                // Handle dueDate
                if (dependencyMeta.containsKey("dueDate") && dependencyMeta.get("dueDate") != null) {
                    Object dueDateObj = dependencyMeta.get("dueDate");
                    if (dueDateObj instanceof Long) {
                        itemLink.setDueDate(new Date((Long) dueDateObj));
                    } else if (dueDateObj instanceof Date) {
                        itemLink.setDueDate((Date) dueDateObj);
                    } else if (dueDateObj instanceof Number) {
                        itemLink.setDueDate(new Date(((Number) dueDateObj).longValue()));
                    }
                }

                // Handle responsible
                if (dependencyMeta.containsKey("responsible") && dependencyMeta.get("responsible") != null) {
                    Object responsibleObj = dependencyMeta.get("responsible");
                    if (responsibleObj instanceof Map) {
                        Map<String, Object> userMap = (Map<String, Object>) responsibleObj;
                        User user = new User();
                        // The id is copied even if absent, which gives a user with a null id.
                        user.setId((String) userMap.get("id"));
                        if (userMap.containsKey("fullName")) {
                            user.setFullName((String) userMap.get("fullName"));
                        }
                        if (userMap.containsKey("email")) {
                            user.setEmail((String) userMap.get("email"));
                        }
                        itemLink.setResponsible(user);
                    } else if (responsibleObj instanceof User) {
                        itemLink.setResponsible((User) responsibleObj);
                    }
                }

                // Handle reporter
                if (dependencyMeta.containsKey("reporter") && dependencyMeta.get("reporter") != null) {
                    Object reporterObj = dependencyMeta.get("reporter");
                    if (reporterObj instanceof Map) {
                        Map<String, Object> userMap = (Map<String, Object>) reporterObj;
                        User user = new User();
                        user.setId((String) userMap.get("id"));
                        if (userMap.containsKey("fullName")) {
                            user.setFullName((String) userMap.get("fullName"));
                        }
                        if (userMap.containsKey("email")) {
                            user.setEmail((String) userMap.get("email"));
                        }
                        itemLink.setReporter(user);
                    } else if (reporterObj instanceof User) {
                        itemLink.setReporter((User) reporterObj);
                    }
                }
            }

            // Handle dependencies based on board type
            if (isJiraBoard && PropertyValidator.isValid(sourceItem.getJiraId()) && PropertyValidator.isValid(targetItem.getJiraId())) {
                // Create JIRA dependency object (not saving yet)
                ItemJiraDependency jiraDependency = new ItemJiraDependency();

                if (PropertyValidator.isValid(sessionBoardId)) {
                    jiraDependency.setSessionBoardId(sessionBoardId);
                } else if (PropertyValidator.isValid(solutionBoardId)) {
                    jiraDependency.setSolutionId(solutionBoardId);
                }

                JiraIssue targetJiraIssue = new JiraIssue();
                targetJiraIssue.setJiraId(targetItem.getJiraId());
                targetJiraIssue.setKey(targetItem.getJiraKey());

                jiraDependency.setTargetJiraIssue(targetJiraIssue);

                // Set the JIRA dependency on the item link
                itemLink.setJiraDependency(jiraDependency);

                // Add to the collection for batch processing
                jiraItemLinks.add(itemLink);
            }

            // TFS links are created one call per target; a failure is logged and the loop
            // continues with the next target.
            if (isTFSBoard && almAccount != null) {
                try {
                    // Build the TFS relation payload
                    HashMap<String, Object> fields = new HashMap<>();
                    JSONObject relationObject = new JSONObject();
                    relationObject.put("rel", tfsLinkType);
                    relationObject.put("url", targetItem.getTfsURL());
                    fields.put("relation", relationObject);
                    tfsService.addRelationLinkInTFS(sourceItem, almAccount, fields, targetItem, itemLink);

                } catch (Exception e) {
                    LOGGER.error("Error creating TFS relation link: " + StringUtils.getTraceString(e));
                }
            }
        }
        // Batch process JIRA links
        if (isJiraBoard && almAccount != null && PropertyValidator.isValid(sourceItem.getJiraId()) && !jiraItemLinks.isEmpty()) {
            JiraUtils.saveLinks(sourceItem, jiraItemLinks, null, null, false);
        }

        // Set success response
        response.put("success", true);
        response.put("message", "Dependencies are being created");
        // This counts the requested ids, including ones that were skipped.
        response.put("count", targetItemIds.size());

        return response;
    }


}
