package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.alm.jira.bo.JiraIssueLink;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.utils.WebhookActivityUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {
    @Autowired
    private ImportUtil importUtil;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private PlanService planService;

    private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

    @Override
    public List<Item> retrieveAndSaveJiraDependencies(List<String> jiraIds, Collection<JiraIssue2> issues,
                                                      SessionBoard sessionBoard, String syncId, String eventType,
                                                      List<String> logs) {
        Gson gson = new Gson();
        int pageSize = 100;
        int startAt = 0;
        int totalRecord = 0;

        // Issues are fetched from Jira only when none were passed in
        String jql = null;
        // A Jira query is built only when the caller passed no issues. Ids ["101","102"] give " id
        // IN ( 101,102) ". When issues are supplied, they are used as they are and nothing is
        // fetched.
        if (issues == null) {
            jql = " id IN ( " + String.join(",", jiraIds) + ") ";
        }

        JiraField issueLinkField = new JiraField("issuelinks", "issuelinks", "issuelinks");
        // Parent items are the items on this board whose Jira id is in jiraIds. Only these items
        // are updated and saved.
        List<Item> parentItems = itemRepository.findBySessionBoardsIdInAndJiraIdIn(sessionBoard.getId(), jiraIds);
        List<JiraField> fields = new ArrayList<JiraField>();
        Map<String, Item> existingItemMap = new HashMap<String, Item>();
        fields.add(issueLinkField);
        List<ItemJiraDependency> allParentJiraDependency = new ArrayList<ItemJiraDependency>();
        List<ItemJiraDependency> linksToBeDeleted = new ArrayList<ItemJiraDependency>();
        // logs may be null, so every log entry is guarded.
        if (PropertyValidator.isValid(parentItems) && logs != null) {
            logs.add("PARENT_ITEMS_FOUND_USING_SESSION_ID_AND_JIRA_IDS");
        }
        for (Item item : parentItems) {
            existingItemMap.put(item.getJiraId(), item);
        }
        Map<String, List<ItemJiraDependency>> parentJiraDependencyMap = new HashMap<String, List<ItemJiraDependency>>();
        // The session is loaded again from the repository so its ALM configurations and link types
        // are current.
        Session session = sessionRepository.findOne(sessionBoard.getSession().getId());
        // The session's first ALM configuration supplies the account. If the current user has a
        // tagged ALM account, that account is used instead for the Jira calls and for the tenant
        // written on dependencies.
        AlmAccount almAccount = session.getAlmConfigurations().get(0).getAlmAccount();
        if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(loggedInUser, almAccount);
            if (PropertyValidator.isValid(taggedAlmAccount)) {
                almAccount = taggedAlmAccount;
            }
        }
        boolean isLast = false;
        boolean isCloud = almAccount.cloud();
        JiraSearch2 jiraSearch2 = new JiraSearch2();
        jiraSearch2.setNextPageToken(null);
        jiraSearch2.setIsLast(isLast);

        // The do-while always runs at least once. With no JQL it makes a single pass over the
        // supplied issues, because pageSize is 0 and isLast is true. Otherwise it keeps fetching
        // pages until ended() reports the last page.
        do {
            if (jql == null) {
                pageSize = 0;
                isLast = true;
            } else {
                jiraSearch2 = importUtil.retrievePagedJiraDataAgainstFilter2(
                        almAccount.getUrl(),
                        jql,
                        almAccount.getUsername(),
                        almAccount.getPassword(),
                        jiraSearch2.getNextPageToken(),
                        startAt,
                        pageSize,
                        gson,
                        fields,
                        almAccount);

                // Server accounts page by offset, e.g. with pageSize 100 startAt goes 0, 100, 200.
                // Cloud accounts instead pass the next-page token from the previous response, and
                // that token is null on the first call.
                if (!isCloud) {
                    startAt = startAt + pageSize;
                    if (jiraSearch2.getTotal() != null) {
                        totalRecord = jiraSearch2.getTotal();
                    }
                }
                isLast = jiraSearch2.ended(isCloud, startAt, totalRecord);
                issues = jiraSearch2.getIssues();
            }

            if (PropertyValidator.isValid(issues)) {
                if (logs != null) {
                    logs.add("JIRA_DATA_RETRIEVED_AGAINST_JIRA_IDS");
                }
                totalRecord += issues.size();
                for (JiraIssue2 jiraIssue2 : issues) {
                    JiraIssue jiraIssue = new JiraIssue();
                    jiraIssue.setFields(new JiraIssueFields());
                    jiraIssue.setJiraId(jiraIssue2.getId());
                    jiraIssue.setId(jiraIssue2.getId());
                    TypeToken<Collection<JiraIssueLink>> issueLinksType = new TypeToken<Collection<JiraIssueLink>>() {
                    };
                    // The raw "issuelinks" value is written back to JSON and read again as typed
                    // JiraIssueLink objects. The anonymous TypeToken keeps the generic element
                    // type for Gson.
                    Collection<JiraIssueLink> issueLinks = gson.fromJson(gson.toJson(jiraIssue2.getFields().get("issuelinks")), issueLinksType.getType());
                    if (PropertyValidator.isValid(issueLinks)) {
                        if (logs != null) logs.add("Searching for issue links: " + WebhookActivityUtil.getInstance().getUniqueLinkTypes(issueLinks));
                        if (logs != null) {
                            logs.add("ISSUE_LINKS_PRESENT_IN_JIRA_DATA");
                        }
                        jiraIssue.getFields().setIssuelinks(new ArrayList<JiraIssueLink>(issueLinks));
                    }
                    jiraIssue.setSessionBoardId(sessionBoard.getId());
                    Item item = existingItemMap.get(jiraIssue.getJiraId());
                    // The item's current dependencies are keyed by Jira dependency id and passed
                    // to getFeatureDependencyIssues. linksToBeDeleted is one list shared by every
                    // issue on every page.
                    HashMap<String, Object> oldItemJiraDependencyMap = new HashMap<String, Object>();
                    if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getJiraDependencies())) {
                        for (ItemJiraDependency dependency : item.getJiraDependencies()) {
                            if (PropertyValidator.isValid(dependency)) {
                                oldItemJiraDependencyMap.put(dependency.getJiraDependencyId(), dependency);
                            }
                        }
                    }
                    List<ItemJiraDependency> dependencyIssues = getFeatureDependencyIssues(jiraIssue,
                            session.getJiraLinkTypes(),
                            null,
                            null,
                            oldItemJiraDependencyMap,
                            linksToBeDeleted,
                            new HashMap<>(),
                            logs);
                    // Dependencies are kept only for issues that match a parent item on this
                    // board. They are keyed by the item id, not the Jira id, so issues with no
                    // matching item are dropped.
                    if (PropertyValidator.isValid(existingItemMap.get(jiraIssue.getJiraId()))) {
                        parentJiraDependencyMap.put(existingItemMap.get(jiraIssue.getJiraId()).getId(), dependencyIssues);
                    }

                }

            }
        } while (!isLast);

        // This pass runs after all pages are read, so every parent item is known before targets
        // are resolved. A target gets a targetItemId here only if its Jira id is among the parent
        // items.
        for (Item item : parentItems) {
            List<ItemJiraDependency> jiraDependencies = parentJiraDependencyMap.get(item.getId());
            if (PropertyValidator.isValid(jiraDependencies)) {
                for (ItemJiraDependency itemJiraDependency : jiraDependencies) {
                    // Dependencies without an id get a new ObjectId, while reused ones keep
                    // theirs.
                    if (!PropertyValidator.isValid(itemJiraDependency.getId())) {
                        itemJiraDependency.setId(ObjectId.get().toString());
                    }
                    itemJiraDependency.setSourceItemId(item.getId());
                    itemJiraDependency.setTenant(almAccount.getTenant());
                    if (existingItemMap.containsKey(itemJiraDependency.getTargetJiraIssue().getJiraId())) {
                        if (logs != null) {
                            logs.add("EXISTING_ITEM_MAP_CONTAINS_TARGET_JIRA_ISSUE_ID");
                        }
                        itemJiraDependency.setTargetItemId(existingItemMap.get(itemJiraDependency.getTargetJiraIssue().getJiraId()).getId());
                    }

                }
                item.setJiraDependencies(jiraDependencies);
                allParentJiraDependency.addAll(jiraDependencies);
            }

        }
        // Dependencies are saved first, stale links are then deleted, and the items that reference
        // the dependencies are saved last.
        if (PropertyValidator.isValid(allParentJiraDependency)) {
            itemJiraDependencyRepository.save(allParentJiraDependency);

        }
        if (PropertyValidator.isValid(linksToBeDeleted)) {
            itemJiraDependencyRepository.delete(linksToBeDeleted);
        }
        if (PropertyValidator.isValid(parentItems)) {
            itemRepository.save(parentItems);

        }
        return parentItems;

    }

    /**
     * This variant takes the parent items, account and link types from the caller instead of
     * loading them by session. It always queries Jira, and sessionBoard may be null.
     */
    @Override
    public List<Item> retrieveAndSaveJiraDependenciesForSolutionBoard(List<Item> parentItems,
                                                                      AlmAccount almAccount,
                                                                      List<String> jiraLinkTypes,
                                                                      List<String> jiraIds,
                                                                      SessionBoard sessionBoard,
                                                                      String syncId,
                                                                      String eventType) {

        String jql = " id IN ( " + String.join(",", jiraIds) + ") ";
        Gson gson = new Gson();
        int pageSize = 100;
        int startAt = 0;
        int totalRecord = 0;

        JiraField issueLinkField = new JiraField("issuelinks", "issuelinks", "issuelinks");
        List<JiraField> fields = new ArrayList<JiraField>();
        fields.add(issueLinkField);
        List<ItemJiraDependency> allParentJiraDependency = new ArrayList<ItemJiraDependency>();
        List<ItemJiraDependency> linksToBeDeleted = new ArrayList<ItemJiraDependency>();

        Map<String, Item> existingItemMap = new HashMap<String, Item>();
        for (Item item : parentItems) {
            existingItemMap.put(item.getJiraId(), item);
        }
        Map<String, List<ItemJiraDependency>> parentJiraDependencyMap = new HashMap<String, List<ItemJiraDependency>>();

        if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(loggedInUser, almAccount);
            if (PropertyValidator.isValid(taggedAlmAccount)) {
                almAccount = taggedAlmAccount;
            }
        }
        boolean isLast = false;
        boolean isCloud = almAccount.cloud();
        JiraSearch2 jiraSearch2 = new JiraSearch2();
        jiraSearch2.setNextPageToken(null);
        jiraSearch2.setIsLast(isLast);

        do {
            jiraSearch2 = importUtil.retrievePagedJiraDataAgainstFilter2(
                    almAccount.getUrl(),
                    jql,
                    almAccount.getUsername(),
                    almAccount.getPassword(),
                    jiraSearch2.getNextPageToken(),
                    startAt,
                    pageSize,
                    gson,
                    fields,
                    almAccount);

            if (!isCloud) {
                startAt = startAt + pageSize;
                if (jiraSearch2.getTotal() != null) {
                    totalRecord = jiraSearch2.getTotal();
                }
            }
            isLast = jiraSearch2.ended(isCloud, startAt, totalRecord);

            if (PropertyValidator.isValid(jiraSearch2.getIssues())) {
                totalRecord += jiraSearch2.getIssues().size();
                for (JiraIssue2 jiraIssue2 : jiraSearch2.getIssues()) {
                    JiraIssue jiraIssue = new JiraIssue();
                    jiraIssue.setFields(new JiraIssueFields());
                    jiraIssue.setJiraId(jiraIssue2.getId());
                    jiraIssue.setId(jiraIssue2.getId());
                    TypeToken<Collection<JiraIssueLink>> issueLinksType = new TypeToken<Collection<JiraIssueLink>>() {
                    };
                    Collection<JiraIssueLink> issueLinks = gson.fromJson(gson.toJson(jiraIssue2.getFields().get("issuelinks")), issueLinksType.getType());
                    if (PropertyValidator.isValid(issueLinks)) {
                        jiraIssue.getFields().setIssuelinks(new ArrayList<JiraIssueLink>(issueLinks));
                    }
                    // sessionBoard is optional here, so the board id is set only when one is
                    // given.
                    if (sessionBoard != null) {
                        jiraIssue.setSessionBoardId(sessionBoard.getId());
                    }

                    Item item = existingItemMap.get(jiraIssue.getJiraId());
                    HashMap<String, Object> oldItemJiraDependencyMap = new HashMap<String, Object>();
                    if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getJiraDependencies())) {
                        for (ItemJiraDependency dependency : item.getJiraDependencies()) {
                            if (PropertyValidator.isValid(dependency)) {
                                oldItemJiraDependencyMap.put(dependency.getJiraDependencyId(), dependency);
                            }
                        }
                    }

                    List<ItemJiraDependency> dependencyIssues = getFeatureDependencyIssues(jiraIssue, jiraLinkTypes,
                            null, null, oldItemJiraDependencyMap, linksToBeDeleted, new HashMap<>(), null);
                    if (PropertyValidator.isValid(existingItemMap.get(jiraIssue.getJiraId()))) {
                        parentJiraDependencyMap.put(existingItemMap.get(jiraIssue.getJiraId()).getId(), dependencyIssues);
                    }

                }

            }
        } while (!isLast);

        for (Item item : parentItems) {
            List<ItemJiraDependency> jiraDependencies = parentJiraDependencyMap.get(item.getId());
            if (PropertyValidator.isValid(jiraDependencies)) {
                for (ItemJiraDependency itemJiraDependency : jiraDependencies) {
                    if (!PropertyValidator.isValid(itemJiraDependency.getId())) {
                        itemJiraDependency.setId(ObjectId.get().toString());
                    }
                    itemJiraDependency.setSourceItemId(item.getId());
                    itemJiraDependency.setTenant(almAccount.getTenant());
                    if (existingItemMap.containsKey(itemJiraDependency.getTargetJiraIssue().getJiraId())) {
                        itemJiraDependency.setTargetItemId(existingItemMap.get(itemJiraDependency.getTargetJiraIssue().getJiraId()).getId());
                    }
                }
                item.setJiraDependencies(jiraDependencies);
                allParentJiraDependency.addAll(jiraDependencies);
            }

        }
        if (PropertyValidator.isValid(allParentJiraDependency)) {
            itemJiraDependencyRepository.save(allParentJiraDependency);

        }
        if (PropertyValidator.isValid(linksToBeDeleted)) itemJiraDependencyRepository.delete(linksToBeDeleted);
        if (PropertyValidator.isValid(parentItems)) itemRepository.save(parentItems);
        return parentItems;

    }

    @Override
    public void saveLinksInJira(Item savedItem, String[] linkType,
                                List<String> targetJiraIds,
                                HashMap<String, Object> mapSourceTarget,
                                String syncId,
                                String requestId,
                                User loggedInUser) {
        // The Jira account comes from the first configuration of the first session board's
        // session. An empty list at either level throws here.
        String almAccountId = savedItem.getSessionBoards().get(0).getSession()
                .getAlmConfigurations().get(0).getAlmAccount().getId();
        String outwardIssue = "";
        String inwardIssue = "";
        String type = "";
        String sourceId = null;
        if (PropertyValidator.isValid(savedItem.getJiraId())) sourceId = savedItem.getJiraId();
        // linkType[0] is the link type name and linkType[1] is an optional direction. With no
        // direction, or "OUT", the source Jira id is the inward issue; any other direction makes
        // it the outward issue.
        if (PropertyValidator.isValid(linkType) && linkType.length < 2) inwardIssue = sourceId;
        else if (PropertyValidator.isValid(linkType[1]) && "OUT".equals(linkType[1])) inwardIssue = sourceId;
        else outwardIssue = sourceId;

        type = linkType[0];
        for (String targetJiraId : targetJiraIds) {

            // Each target fills whichever side the source does not hold. For {"Blocks","IN"} the
            // source stays outward and each target becomes the inward issue.
            if (PropertyValidator.isValid(outwardIssue) && outwardIssue.equals(sourceId)) inwardIssue = targetJiraId;
            else outwardIssue = targetJiraId;

            if (PropertyValidator.isValid(sourceId) && PropertyValidator.isValid(targetJiraId)
                    && PropertyValidator.isValid(type)) {

                // A failure to create one link is logged, and the remaining targets are still
                // tried.
                try {
                    planService.createIssueLinkInJira2(inwardIssue, outwardIssue, type, almAccountId, syncId);
                } catch (BradevanJiraException e) {
                    LOGGER.error("Error in /save/links. {}", StringUtils.getTraceString(e));

                }

            }
            LOGGER.debug(targetJiraId + ",");
        }

        // The source id is appended to the caller's list, so the re-read below covers both ends of
        // every new link. The list passed in is changed by this call.
        targetJiraIds.add(sourceId);
        // Passing null issues makes retrieveAndSaveJiraDependencies query Jira by these ids. Its
        // log list is null, so it records nothing.
        List<Item> items = retrieveAndSaveJiraDependencies(targetJiraIds, null, savedItem.getSessionBoards().get(0),
                syncId, "ADD", null);
        if (PropertyValidator.isValid(items)) {
            ArrayList<ItemLink> linksToUpdate = new ArrayList<>();
            for (Item item : items) {
                // Only dependencies of the saved item are matched to item links. The other items
                // re-read here are used only in the push payload.
                if (item.getId().equals(savedItem.getId()) && PropertyValidator.isValid(item.getJiraDependencies())) {
                    for (ItemJiraDependency jD : item.getJiraDependencies()) {
                        if (PropertyValidator.isValid(jD)) {
                            // The key has the form "<linkType Jira id>-<direction>", e.g.
                            // "10-OUT", and must equal the ItemLink type for the Jira dependency
                            // id to be copied onto it.
                            String jdLinkType = jD.getLinkType().getJiraId() + "-" + jD.getDirection();

                            // mapSourceTarget is keyed "sourceItemId-targetItemId". The reversed
                            // key is also tried, so a link stored from either end matches.
                            if (PropertyValidator.isValid(mapSourceTarget.get(jD.getSourceItemId() + '-' + jD.getTargetItemId()))) {
                                ItemLink link = (ItemLink) mapSourceTarget.get(jD.getSourceItemId() + '-' + jD.getTargetItemId());
                                if (jdLinkType.equals(link.getType())) {
                                    link.setAlmLinkId(jD.getJiraDependencyId());
                                    linksToUpdate.add(link);
                                }
                            } else if (PropertyValidator.isValid(mapSourceTarget.get(jD.getTargetItemId() + '-' + jD.getSourceItemId()))) {
                                ItemLink link = (ItemLink) mapSourceTarget.get(jD.getTargetItemId() + '-' + jD.getSourceItemId());
                                if (jdLinkType.equals(link.getType())) {
                                    link.setAlmLinkId(jD.getJiraDependencyId());
                                    linksToUpdate.add(link);
                                }
                            }
                        }
                    }
                }
            }
            customRepositoryImpl.updateMultipleItemLinkOnAlmLinking(linksToUpdate);
            // A push response is stored only when a requestId is given. Serialization errors are
            // printed and do not stop the method.
            JSONObject pushJson = new JSONObject();
            try {
                ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
                String itemLinks = ow.writeValueAsString(linksToUpdate);
                String itemsString = ow.writeValueAsString(items);
                pushJson.put("itemLink", itemLinks);
                pushJson.put("sourceJiraId", sourceId);
                pushJson.put("items", itemsString);
                pushJson.put("metaMap", true);
                if (PropertyValidator.isValid(requestId)) {
                    pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Always returns null.
     */
    @Deprecated
    public List<Item>[] convertJiraIssuesToKendisItem(AlmConfigurations almConfigurations,
                                                      String sessionBoardId, String jiraFilterId,
                                                      String syncId, IssueType issueType, Session session,
                                                      Map<String, JiraFilter> jiraIssueFilterMap) {
        return null;
    }

}
