/*
 * Exposes endpoints under /pi that relay a raw GET or POST to an ALM account's server through
 * TFSUtils and return the answer wrapped in a JSON map, plus private helpers for report building.
 * Both relay handlers first load the AlmAccount named in the request body. They answer 403 unless
 * that account's tenant equals the tenant of the current user context's company. The complete-URL
 * variant also confines the target to the scheme, host and port of the account's own URL.
 * createItemForReport turns a raw Mongo document into an Item, reading teams, containers and issue
 * types from lookup maps in a metaPlaceHolder map the caller supplies, and appending each newly
 * seen status, item-link and Jira-dependency id to lists held in that same map.
 */
package com.bradevan.safe.controller;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmInfoRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.KendisStatsRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.ReportRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.SprintRepository;
import com.bradevan.safe.persistence.repository.StateCategoryRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.BatchService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.ExternalEntitiesService;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.service.ObjectiveService;
import com.bradevan.safe.service.PIServiceImpl;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.StateChangeService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles requests under the /pi prefix; the handler mappings set no HTTP method, so any verb
 * reaches them, and both read their input from a JSON request body bound to a map.
 */
@org.springframework.web.bind.annotation.RestController
@RequestMapping("/pi")
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private ItemRepository itemRepository;
    @Autowired
    private WorkSpaceAccessRoleRepository accessRoleRepository;
    @Autowired
    private StateCategoryRepository stateCategoryRepository;
    @Autowired
    private StateRepository stateRepository;
    @Autowired
    private StatusRepository statusRepository;
    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private WorkFlowRepository workFlowRepository;
    @Autowired
    private StateSchemeRepository stateSchemeRepository;
    @Autowired
    private ItemTypeRepository itemTypeRepository;
    @Autowired
    private ItemLinkRepository itemLinkRepository;
    @Autowired
    private ScoreCardRepository scoreCardRepository;
    @Autowired
    private ConversationRepository conversationRepository;
    @Autowired
    private WatcherRepository watcherRepository;
    @Autowired
    private ContainerRepository containerRepository;
    @Autowired
    private PiUserCapacityRepository piUserCapacityRepository;
    @Autowired
    private KendisStatsRepository kendisStatsRepository;
    @Autowired
    private TeamRepository teamRepository;
    @Autowired
    private AppConfig.MongoConfig mongoConfig;
    @Autowired
    private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;
    @Autowired
    private SessionBoardRepository sessionBoardRepository;
    @Autowired
    private RiskRepository riskRepository;
    @Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;
    @Autowired
    private WebHookSyncService webHookSyncService;
    @Autowired
    private TeamContainerRepository teamContainerRepository;
    @Autowired
    private TeamSprintDependencyLimitRepository teamSprintDependencyLimitRepository;
    @Autowired
    private SprintRepository sprintRepository;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private PlanService planService;
    @Autowired
    private PushResponseRepository pushResponseRepository;
    @Autowired
    private ItemLogRepository itemLogRepository;
    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private ReleaseTrainService releaseTrainService;
    @Autowired
    private ExportService exportService;
    @Autowired
    ALMSyncService aLMSyncService;
    @Autowired
    private CustomRepository<Object> customRepository;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    @Autowired
    private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;
    @Autowired
    RoleRepository roleRepository;
    @Autowired
    GroupRepository groupRepository;
    @Autowired
    private ALMSyncService almSyncService;
    @Autowired
    private AuditLogRepository auditLogRepository;
    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;
    @Autowired
    private LocalMailSender mailSender;
    @Autowired
    private ConfigRepository configRepository;
    @Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
    @Autowired
    private AlmErrorRepository almErrorRepository;
    @Autowired
    private AlmInfoRepository almInfoRepository;
    @Autowired
    private JiraFieldRepository jiraFieldRepository;
    @Autowired
    private AlmAccountRepository almAccountRepository;
    @Autowired
    private JiraIssueRepository jiraIssueRepository;
    @Autowired
    private IssueTypeRepository issueTypeRepository;
    @Autowired
    private ReportRepository reportRepository;
    @Autowired
    private NotificationRepository notificationRepository;
    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;
    @Autowired
    private TFSUtils tfsUtils;
    @Autowired
    private TFSservice tfSservice;
    @Autowired
    private TFSProjectRepository tfsProjectRepository;
    @Autowired
    private TFSPreferencesRepository tfsPreferencesRepository;
    @Autowired
    private TFSFilterRepository tfsFilterRepository;
    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;
    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;
    @Autowired
    private ServerCacheRepository serverCacheRepository;
    @Autowired
    private Environment env;
    @Autowired
    private PiJourneyService piJourneyService;
    @Autowired
    private PiJourneyBoardService piJourneyBoardService;
    @Autowired
    private ExternalEntitiesService externalEntitiesService;
    @Autowired
    private SolutionBoardRepository solutionBoardRepository;
    @Autowired
    private UserService userService;
    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;
    @Autowired
    private PiAgendaRepository piAgendaRepository;
    @Autowired
    private PiTeamCapacityRepository piTeamCapacityRepository;
    @Autowired
    private ObjectiveService objectiveService;
    @Autowired
    private BatchService batchService;
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    private RTItemFetchService rtItemFetchService;
    @Autowired
    private CustomFieldService customFieldService;
    @Autowired
    private StateChangeService stateChangeService;
    @Autowired
    private PIServiceImpl piService;

    protected Item savedItem = null;
    protected Item item = null;

    /**
     * Relays a request to the account's ALM server. Apart from the 403 returns, the reply has
     * status 200 and a map: "response" holds the server content, "error" holds a
     * BradevanJiraException thrown by the TFS call, and "kendisError" holds any other exception,
     * whose trace is logged first. The map stays empty when method or almAccountId fails
     * validation, or when method is neither "post" nor "get".
     */
    @RequestMapping(value = "/hit-tfs")
    public @ResponseBody
    ResponseEntity<Object> hitTfs(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> responseJson = new HashMap<>();

        // These casts run before the try, so a non-string value under any of the four keys throws
        // ClassCastException out of the handler instead of landing in kendisError; a missing key
        // just yields null.
        String methodType = (String) request.get("method");
        String almId = (String) request.get("almAccountId");
        String url = (String) request.get("url");
        String body = (String) request.get("body");

        try {
            // Only method and account id are validated; url and body go to TFSUtils as received,
            // including null.
            if(PropertyValidator.isValid(methodType) && PropertyValidator.isValid(almId)) {
                // An unknown id makes findById return null, which is handled like a tenant
                // mismatch: a bare 403 with no body. The tenant lookup chain runs inside the try,
                // so a missing user context or company ends as a kendisError with status 200
                // rather than a 403.
                AlmAccount almAccount = almAccountRepository.findById(almId);
                // the account must be one of the caller's company
                if(almAccount == null || !UserContextUtil.getUserContext().getCurrentCompany().getTenant().equals(almAccount.getTenant())) {
                    return new ResponseEntity<Object>(HttpStatus.FORBIDDEN);
                }
                // The comparison is case-sensitive, so "POST" or "Get" matches neither branch and
                // the caller gets an empty map.
                if(methodType.equals("post")) {
                    try {
                        TFSResponse response = tfsUtils.postRequest(url, body, almAccount);
                        // When PropertyValidator rejects the response, no "response" key is
                        // written, so the caller sees an empty map rather than an error.
                        if(PropertyValidator.isValid(response)) {
                            responseJson.put("response", response.getContent());   
                        }   
                    } catch (BradevanJiraException vje) {
                        // The exception object itself goes into the map, so the client receives
                        // whatever the JSON serializer produces for it.
                        responseJson.put("error", vje);
                    }
                } else if(methodType.equals("get")) {
                    
                    try {
                        // GET yields the body as a plain String, whereas POST wraps it in a
                        // TFSResponse whose content is unwrapped above.
                        String response = tfsUtils.getRequest(url, almAccount);
                        if(PropertyValidator.isValid(response)) {
                            responseJson.put("response", response);   
                        }
                    } catch(BradevanJiraException vje) {
                        responseJson.put("error", vje);
                    }
                }
            }

        } catch (Exception e) {
            // The trace is flattened to one string before logging; the exception is then also
            // returned to the client under kendisError with status 200.
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            responseJson.put("kendisError", e);
        }

        // Every path inside the try that does not return 403 ends here; failures are reported
        // inside the body, never through the status code.
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    }

    /**
     * Same contract as hitTfs, but url is a complete address handed to the WithCompleteUrl
     * variants of TFSUtils. For that reason it is first checked against the account's own URL
     * before any request is made.
     */
    @RequestMapping(value = "/hit-tfs-complete-url")
    public @ResponseBody
    ResponseEntity<Object> hitTfsUri(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> responseJson = new HashMap<>();

        // As in hitTfs, these casts sit outside the try, so a non-string value escapes as
        // ClassCastException.
        String methodType = (String) request.get("method");
        String almId = (String) request.get("almAccountId");
        String url = (String) request.get("url");
        String body = (String) request.get("body");

        try {
            if(PropertyValidator.isValid(methodType) && PropertyValidator.isValid(almId)) {
                // A null account or a foreign tenant gives a bare 403; a missing user context
                // fails inside the try and returns as kendisError.
                AlmAccount almAccount = almAccountRepository.findById(almId);
                // the account must be one of the caller's company
                if(almAccount == null || !UserContextUtil.getUserContext().getCurrentCompany().getTenant().equals(almAccount.getTenant())) {
                    return new ResponseEntity<Object>(HttpStatus.FORBIDDEN);
                }
                // the complete URL must stay on the account's own server
                URI target = new URI(url), own = new URI(almAccount.getUrl());
                // getPort returns -1 when no port is written, so both URLs must write the port the
                // same way: an account URL with explicit port 443 and a target that omits it
                // compare 443 against -1 and are refused. Only scheme, host and port are compared;
                // path, query and user info of the target are not restricted.
                if(!own.getHost().equalsIgnoreCase(target.getHost()) || own.getPort() != target.getPort() || !own.getScheme().equalsIgnoreCase(target.getScheme())) {
                    return new ResponseEntity<Object>(HttpStatus.FORBIDDEN);
                }
                // Case-sensitive as in hitTfs; any other method value leaves the map empty.
                if(methodType.equals("post")) {
                    try {
                        TFSResponse response = tfsUtils.postRequestWithCompleteUrl(url, body, almAccount);
                        if(PropertyValidator.isValid(response)) {
                            responseJson.put("response", response.getContent());   
                        }   
                    } catch (BradevanJiraException vje) {
                        responseJson.put("error", vje);
                    }
                } else if(methodType.equals("get")) {
                    
                    try {
                        // Like the GET branch of hitTfs, the body arrives as a String and is
                        // stored only if PropertyValidator accepts it.
                        String response = tfsUtils.getRequestWithCompleteUrl(url, almAccount);
                        if(PropertyValidator.isValid(response)) {
                            responseJson.put("response", response);   
                        }
                    } catch(BradevanJiraException vje) {
                        responseJson.put("error", vje);
                    }
                }
            }

        } catch (Exception e) {
            // Same handling as hitTfs: the trace is logged and the exception itself is returned
            // under kendisError with status 200.
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            responseJson.put("kendisError", e);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

    }

    /**
     * Returns the scheme whose isDefault flag is true; when no scheme is flagged the repository
     * yields null, so callers must allow for it.
     */
    private StateScheme getDefaultStateScheme() {
        StateScheme defaultStateScheme = stateSchemeRepository.findByIsDefaultIsTrue();
        return defaultStateScheme;
    }

    /**
     * Builds a report Item from a raw Mongo document. Referenced documents become stubs carrying
     * only an id, except issue types, teams and containers, which come from the preloaded maps.
     * The method writes back into metaPlaceHolder: statusMapById, itemLinkMapById and
     * jiraLinkMapById act as seen-sets, and an id met for the first time is appended to
     * allStatuses, itemLinks or jiraLinks. One metaPlaceHolder shared over many calls therefore
     * collects each distinct id once. A map that is absent throws NullPointerException when first
     * used.
     */
    private Item createItemForReport(DBObject vo, Map<String, Object> metaPlaceHolder) {

        // These casts are unchecked, so a value of the wrong type fails only when one of its
        // elements is used.
        ArrayList<String> itemLinks = (ArrayList<String>) metaPlaceHolder.get("itemLinks");
        ArrayList<String> jiraLinks = (ArrayList<String>) metaPlaceHolder.get("jiraLinks");
        ArrayList<Object> allStatuses = (ArrayList<Object>) metaPlaceHolder.get("allStatuses");
        HashMap<String, Team> teamMapById = (HashMap<String, Team>) metaPlaceHolder.get("teamMapById");
        HashMap<String, String> statusMapById = (HashMap<String, String>) metaPlaceHolder.get("statusMapById");
        HashMap<String, String> itemLinkMapById = (HashMap<String, String>) metaPlaceHolder.get("itemLinkMapById");
        HashMap<String, String> jiraLinkMapById = (HashMap<String, String>) metaPlaceHolder.get("jiraLinkMapById");
        HashMap<String, Container> containerMapById = (HashMap<String, Container>) metaPlaceHolder.get("containerMapById");
        HashMap<String, IssueType> issueTypeMapById = (HashMap<String, IssueType>) metaPlaceHolder.get("issueTypeMapById");
        Collection<ItemJiraFieldMap> configFields = (Collection<ItemJiraFieldMap>) metaPlaceHolder.get("configFields");

        // The parent is not loaded; it is an Item holding only the referenced id.
        Item parent = null;
        DBRef parentRef = (DBRef) vo.get("parent");
        if (PropertyValidator.isValid(parentRef)) {
            parent = new Item(String.valueOf(parentRef.getId()));
        }

        // status is never null: without a reference it stays an empty Status with no id.
        Status status = new Status();
        DBRef statusRef = (DBRef) vo.get("status");
        if (statusRef != null && statusRef.getId() != null) {
            String statusId = String.valueOf(statusRef.getId());
            status.setId(statusId);
            // statusMapById maps each id to itself and serves as a set. allStatuses receives the
            // id object as stored in the reference, not its string form, unlike itemLinks and
            // jiraLinks below.
            if (statusMapById.get(statusId) == null) {
                statusMapById.put(statusId, statusId);
                allStatuses.add(statusRef.getId());
            }
        }

        IssueType issueType = null;
        DBRef issueTypeRef = (DBRef) vo.get("issueType");
        if (PropertyValidator.isValid(issueTypeRef)) {
            String issueTypeId = String.valueOf(issueTypeRef.getId());
            // An issue type missing from issueTypeMapById leaves issueType null; nothing is
            // fetched to fill the gap.
            issueType = issueTypeMapById.get(issueTypeId);
        }

        ArrayList<ItemLink> _itemLinks = new ArrayList<>();
        List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
        if (PropertyValidator.isValid(itemLinksRef)) {
            // Every reference becomes a stub link on this item, even when an id repeats; only the
            // shared itemLinks list is deduplicated. For example, two items both linking id X each
            // get a stub for X, while itemLinks holds X once.
            itemLinksRef.forEach(linkRef -> {
                String linkId = String.valueOf(linkRef.getId());
                ItemLink link = new ItemLink();
                link.setId(linkId);
                if (itemLinkMapById.get(linkId) == null) {
                    itemLinkMapById.put(linkId, linkId);
                    itemLinks.add(linkId);
                }
                _itemLinks.add(link);
            });
        }
        ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<>(); 
        List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
        if (PropertyValidator.isValid(jiraLinksRef)) {
            // Same rule as item links: one stub per reference on the item, one entry per distinct
            // id in the shared jiraLinks list.
            jiraLinksRef.forEach(linkRef -> {
                String linkId = String.valueOf(linkRef.getId());
                ItemJiraDependency link = new ItemJiraDependency();
                link.setId(linkId);
                if (jiraLinkMapById.get(linkId) == null) {
                    jiraLinkMapById.put(linkId, linkId);
                    jiraLinks.add(linkId);
                }
                _jiraLinks.add(link);
            });
        }

        /* teamContainers */
        List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
        ArrayList<TeamContainer> teamContainers = new ArrayList<>();
        if (PropertyValidator.isValid(teamContainersRef)) {

            // Unlike the other references, each team container is read from the teamContainer
            // collection with its own query, so an item with n containers costs n round trips.
            for (int i = 0; i < teamContainersRef.size(); i++) {

                DBRef tcRef = teamContainersRef.get(i);

                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(tcRef.getId()));

                DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer").find(query.getQueryObject());

                // A reference whose document no longer exists is skipped without a log entry.
                if (dbCursorDomain.hasNext()) {

                    DBObject tcObject = dbCursorDomain.next();

                    DBRef teamRef = (DBRef) tcObject.get("team");
                    DBRef containerRef = (DBRef) tcObject.get("container");
                    // The cast requires sequence to be stored as a double; another numeric type
                    // throws ClassCastException, and a missing field gives null.
                    Double sequence = (Double) tcObject.get("sequence");

                    // A team container is kept only when its team and its container are both found
                    // in the preloaded maps and both carry ids; otherwise it is left off the item.
                    if (PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(containerRef)) {
                        Team team = teamMapById.get(String.valueOf(teamRef.getId()));
                        Container container = containerMapById.get(String.valueOf(containerRef.getId()));
                        if (PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {
                            TeamContainer teamContainer = new TeamContainer();
                            teamContainer.setId(String.valueOf(tcObject.get("_id")));
                            teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
                            teamContainer.setTeam(team);
                            teamContainer.setContainer(container);
                            teamContainer.setSequence(sequence);
                            if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())
                                    && PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
                                teamContainers.add(teamContainer);
                            }
                        }
                    }
                }
            }
        }

        /* link-types */
        ArrayList<JiraIssueLinkType> _jiraLinkTypes = new ArrayList<>(); 
        // Link types are embedded documents rather than references, so each is wrapped directly in
        // a JiraIssueLinkType.
        List<DBObject> jiraLinkTypesRef = (List<DBObject>) vo.get("linkTypes");
        if (PropertyValidator.isValid(jiraLinkTypesRef)) {
            jiraLinkTypesRef.forEach(linkRef -> {
                JiraIssueLinkType link = new JiraIssueLinkType(linkRef);
                _jiraLinkTypes.add(link);
            });
        }

        // The second constructor argument is passed as null; the item's own fields come from the
        // raw document.
        Item item = new Item(vo, null, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers,_jiraLinkTypes);

        // fetchedBy becomes a User holding only the referenced id.
        DBRef userRef = (DBRef) vo.get("fetchedBy");
        if (userRef != null) {
            item.setFetchedBy(new User(String.valueOf(userRef.getId())));
        }

        // getType must be non-null here, or this line throws NullPointerException. Features get an
        // empty sub-item list, and when jiraFieldByKey is present their Jira field values are
        // rendered as text using configFields.
        if (item.getType().equals(Item.FEATURE)) {
            item.setSubItems(new ArrayList<Item>());
            if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
                item.putCustomeValuesAsText(item.getJiraFieldByKey(), configFields, null);
            }
        }

        return item;

    }

   
}
