/*
 * Serves the /reports endpoints: many handlers forward to a stats, sprint-report or export
 * service, while others read item, team container, status and item log documents from MongoDB, and
 * many raw queries filter on the tenant from the user context. applyFilters builds listing queries
 * through applyFilterOnQuery and turns raw documents into Item objects with createItemForReport;
 * exportReport reuses its result. doChartsCalculation lays out a board's items, then queryActivity
 * analyses change history fetched through buildLogsQuery, getItemLogData and getItemLogsFromIds.
 * Solution analytics loads old then active board items with getItemsForDIfferentBoards and folds
 * them through breakDownItems. Besides injected beans and the logger there are no fields;
 * per-request state lives in local maps passed between helpers.
 */
package com.bradevan.safe.controller;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLogMapRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.ReportChartRepository;
import com.bradevan.safe.persistence.repository.ReportRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.ImportService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.SprintReportServics;
import com.bradevan.safe.service.StatsService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.Constants;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import java.util.Collections;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.utils.AlmUtils;
import java.net.URLEncoder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mongodb.DBCollection;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Item.Type;
import com.bradevan.safe.persistence.entity.ItemLog.UniquePrefix;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.AggregationOptions;
import com.mongodb.Cursor;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Objects;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.ReportChart;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.vos.UserVO;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestParam;
import com.mongodb.BasicDBList;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.UserCompany;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.web.multipart.MultipartFile;
import java.util.Iterator;
import java.util.LinkedHashMap;

@Controller
@RequestMapping("/reports")
public class ReportsController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReportsController.class);

	@Autowired
	ImportService importService;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private PlanService planService;

	/**
	 * Used for typed finds of reports, statuses, report charts and item logs, and for raw
	 * collection access where a distinct or aggregate call is needed, as in applyFilterOnQuery,
	 * getItemLogData and calulateSolutionAnalytics.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ReportRepository reportRepository;

	@Autowired
	private ScoreCardRepository scoreCardRepository;

	@Autowired
	private ReportChartRepository reportChartRepository;

	@Autowired
	private ExportService exportService;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private ContainerRepository containerRepository;

	/**
	 * Read for temp.file.location, redirect.from.http.server.port, server.domain and
	 * isLocalDeployment.
	 */
	@Autowired
	private Environment env;

	/**
	 * Passed to MongoSyncUtils to store, look up, read and remove the serialized chart and
	 * solution analytics results under their SmartReport= and solution-analytics= keys.
	 */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private LocalMailSender mailSender;

	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private ALMSyncService almSyncService;

    /**
     * Its getMongoTemplate() supplies the raw DBCursor finds on the item, teamContainer, status,
     * itemLink and teamSprintVelocity collections, and its findItemLog methods back the lead-time
     * endpoint.
     */
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private SprintReportServics sprintReportServics;

    @Autowired
    private StatsService statsService;

    /**
     * Holds PushResponse records keyed by the request id taken from a syncId; background chart and
     * analytics results reach the client through these records.
     */
    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private ItemLogRepository itemLogRepository;

    @Autowired
    private ItemLogMapRepository itemLogMapRepository;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private CustomFieldService customFieldService;


    /**
     * Loads the non-archived items of the given boards with a fixed projection and fills the
     * caller's maps as side effects: validParent gets every Feature id, statusMapById the statuses
     * the items reference, and mappedTc their team containers. The two id maps switch mode: with
     * nextStateIds null (old boards) each item is recorded in nextStateIdsRemoved under its
     * nextStateId or own id; with both maps given (active boards) duplicateOfId is linked to the
     * new id and matched keys are deleted, so what stays in nextStateIdsRemoved are old items with
     * no active successor.
     */
    private List<DBObject> getItemsForDIfferentBoards(List<ObjectId> allActiveSessionBoards, Map<String,Boolean> validParent,
                                                      Map<String,Status> statusMapById,
                                                      Map<String,TeamContainer> mappedTc, Map<String,String> nextStateIds,
                                                      Map<String,String> nextStateIdsRemoved) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        // Only these fields come back; breakDownItems reads _id, type, status, parent,
        // storyPoints, sessionBoards, teamContainers, nextStateId, jiraId, jiraKey and tfsId from
        // the result, so a field read there later has to be included here too.
        query.fields().include("_id");
        query.fields().include("originItemId");
        query.fields().include("nextStateId");
        query.fields().include("parent");
        query.fields().include("title");
        query.fields().include("subItemEstimate");
        query.fields().include("status");
        query.fields().include("jiraKey");
        query.fields().include("jiraId");
        query.fields().include("tfsId");
        query.fields().include("tfsURL");
        query.fields().include("itemLinks");
        query.fields().include("sessionBoards");
        query.fields().include("jiraDependencies");
        query.fields().include("teamContainers");
        query.fields().include("issueType");
        query.fields().include("createdOn");
        query.fields().include("updatedOn");
        query.fields().include("dueDate");
        query.fields().include("storyPoints");
        query.fields().include("externalReferenceURL");
        query.fields().include("createdBy");
        query.fields().include("duplicateOfId");
        query.fields().include("updatedBy");
        query.fields().include("type");
        // Matches items referencing any of the listed boards; an empty id list returns no items.
        query.addCriteria(Criteria.where("sessionBoards.$id").in(allActiveSessionBoards));
        DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
                .find(query.getQueryObject());
        List<DBObject> rawItems = new ArrayList<>();
        Set<String> statusIds = new HashSet<>();
        Set<String> tcIds = new HashSet<>();
        List<Status> statuses = null;
        while (dbCursorPrefix.hasNext()) {
            DBObject dbo = dbCursorPrefix.next();
            String id = String.valueOf(dbo.get("_id"));
            // Status ids are only gathered here and resolved in one findByIdIn call after the
            // cursor is drained, rather than one lookup per item.
            DBRef statusRef = (DBRef) dbo.get("status");
            if (statusRef != null && statusRef.getId() != null) {
                statusIds.add(String.valueOf(statusRef.getId()));
            }
            // validParent is shared by both calls in calulateSolutionAnalytics, so a story is
            // later kept when its parent feature sits on either the old or the active boards.
            if (Item.Type.Feature.name().equals(dbo.get("type"))) {
                validParent.put(id, true);
            }
            List<DBRef> tcs = (List<DBRef>) dbo.get("teamContainers");
            if (PropertyValidator.isValid(tcs)) {
                // A user story contributes only its first team container, any other type all of
                // them, matching how getLastSprint picks a sprint; a story with three team
                // containers adds one id to tcIds.
                int size = tcs.size();
                if (Item.Type.UserStory.name().equals(dbo.get("type"))) {
                    size = 1;
                } else if (Item.Type.Feature.name().equals(dbo.get("type"))) {
                    size = tcs.size();
                }

                for (int i = 0; i < size; i++) {
                    tcIds.add(String.valueOf(tcs.get(i).getId()));
                }
            }
            rawItems.add(dbo);
            // Active-board mode: an item carrying duplicateOfId maps that old id to this item in
            // nextStateIds, and both the old id and this item's own id are struck from
            // nextStateIdsRemoved because those entries now have a successor.
            if (nextStateIds != null && nextStateIdsRemoved != null) {
                if (dbo.containsField("duplicateOfId")) {
                    nextStateIds.put((String) dbo.get("duplicateOfId"), id);
                    nextStateIdsRemoved.remove((String) dbo.get("duplicateOfId"));
                }
                nextStateIdsRemoved.remove(id);
            } else if (nextStateIds == null && nextStateIdsRemoved != null){
                if(dbo.containsField("nextStateId")){
                    nextStateIdsRemoved.put((String) dbo.get("nextStateId"), id);
                }else{
                    nextStateIdsRemoved.put(id, id);
                }
            }
        }
        // Runs even when statusIds is empty; the results are copied into statusMapById and the
        // list cleared afterwards, which leaves the map entries in place.
        statuses = statusRepository.findByIdIn(statusIds);
        if (PropertyValidator.isValid(statuses)) {
            for (Status status : statuses) {
                statusMapById.put(status.getId(), status);
            }
            statuses.clear();
        }

        // Team containers of all items are loaded in one batch and kept in mappedTc for
        // getLastSprint.
        if (PropertyValidator.isValid(tcIds)) {
            List<TeamContainer> tcs = teamContainerRepository.findByIdIn(tcIds);
            if (PropertyValidator.isValid(tcs)) {
                for (TeamContainer tc : tcs) {
                    mappedTc.put(tc.getId(), tc);
                    // Only in active mode, a container that duplicates an older one is recorded as
                    // old container id to new container id; breakDownItems uses this to translate
                    // an old sprint into the active one.
                    if (nextStateIds != null && tc.getContainer() != null && tc.getContainer().getDuplicateOfId() != null) {
                        nextStateIds.put(tc.getContainer().getDuplicateOfId(), tc.getContainer().getId());
                    }
                }
            }
            tcIds.clear();
            tcs.clear();
        }
        // Raw documents in cursor order; the caller's maps are complete once this returns.
        return rawItems;
    }

    /**
     * Returns every teamSprintVelocity document of the given boards for the current tenant, loaded
     * fully into memory by toArray.
     */
    private List<DBObject> getTeamCapacity(List<String> sessionBoardIds) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionBoardId").in(sessionBoardIds));
        query.addCriteria(Criteria.where("tenant").is(tenant));

        DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("teamSprintVelocity")
                .find(query.getQueryObject());
        return dbCursorPrefix.toArray();
    }


    /**
     * Get data by team.
     *
     * @param requestStr The request str
     * @return The response entity
     */
    @RequestMapping(value = "/deliverybyteam/{id}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getDataByTeam(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestStr) {

        // Delegates to StatsService; an exception is logged and the exception object itself
        // becomes the body of a 400 response, as in the other delegating handlers that return
        // ResponseEntity.
        HashMap<String, Object> response = new HashMap<>();
        try {
            response = statsService.getDataByTeam(sessionId , requestStr);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

/**
 * Takes the raw request body as a string and leaves its parsing to StatsService.getItems.
 */
@RequestMapping(value = "/boardscomparison", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getItems(@RequestBody String requestStr) throws IOException {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = statsService.getItems(requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Forwards the board selection map unchanged to StatsService.getSelectedBoards.
	 */
	@RequestMapping(value = "/selectedBoards", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getSelectedBoards(@RequestBody Map<String, String> requestStr) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson = statsService.getSelectedBoards(requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * The path id is the session id passed with the body to StatsService.getPiReport.
	 */
	@RequestMapping(value = "/pireport/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getPiReport(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestStr) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			response = statsService.getPiReport(sessionId, requestStr);
 		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	/**
	 * A failure is logged and null returned, which reaches the client as an empty body rather than
	 * an error status; the sprint report handlers below follow the same pattern.
	 */
	@RequestMapping(value = "/itemPath/{id}", method = RequestMethod.GET)
	@ResponseBody
	public HashMap<String, Object> getItemPath(@PathVariable("id") String itemId) {
		try {
			HashMap<String, Object> itemPathCompleatLog = new HashMap<String, Object>();
			itemPathCompleatLog = statsService.getItemPath(itemId);
			return itemPathCompleatLog;

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}

	/**
	 * Reads sprintId, description and settings as strings from the body; a non-string value raises
	 * a ClassCastException that is caught, so the handler answers null. The last argument passed
	 * to the service is null.
	 */
	@RequestMapping(value = "/sprint-report-genration/{id}", method = RequestMethod.POST)
	@ResponseBody
	public AuditLog generateSprintReport(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestStr) {
		try {
			String sprintId = (String) requestStr.get("sprintId");
			String description = (String) requestStr.get("description");
			String settings = (String) requestStr.get("settings");
			AuditLog sprintReport = sprintReportServics.sprintReportGenration(sessionId, sprintId, description, settings,
					null);

			return sprintReport;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

	/**
	 * Reports whether the sprint container is flagged as processing a sprint report; any exception
	 * while reading it, such as no container for the id, yields false.
	 */
	@RequestMapping(value = "/get-processing-sprint-report-flag/{sprintId}", method = RequestMethod.GET)
	@ResponseBody
	public boolean getprocessingSprintReportFlag(@PathVariable("sprintId") String sprintId) {
		boolean processingSprintReportFlag = false;
		try {
			Container activeSprint = containerRepository.findById(sprintId);
			if (activeSprint.getProcessingSprintReport()) {
				processingSprintReportFlag = activeSprint.getProcessingSprintReport();
			}
			return processingSprintReportFlag;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return processingSprintReportFlag;
		}
	}

	/**
	 * sprintId is read from the body and the service's raw report document is returned as is.
	 */
	@RequestMapping(value = "/get-sprint-report/{id}", method = RequestMethod.POST)
	@ResponseBody
	public DBObject getSprintReport(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestStr) {
		try {
			String sprintId = (String) requestStr.get("sprintId");
			return sprintReportServics.getSprintReport(sessionId, sprintId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

	/**
	 * Lists the stored versions of a sprint's report for the session in the path.
	 */
	@RequestMapping(value = "/get-sprint-report-version/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ArrayList<Object> getSprintReportVersion(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestStr) {
		try {
			String sprintId = (String) requestStr.get("sprintId");
			return sprintReportServics.getSprintReportVersion(sessionId, sprintId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

	/**
	 * The path id here is an audit log id, not a session id, and selects one stored report
	 * version.
	 */
	@RequestMapping(value = "/get-sprint-report-selected-version/{id}", method = RequestMethod.POST)
	@ResponseBody
	public AuditLog getSprintReportSelectedVersion(@PathVariable("id") String auditLogId) {
		try {
			return sprintReportServics.sprintReportSelectedVersion(auditLogId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

	/**
	 * The whole body, auditLogId included, is handed to the service as the extra data to save.
	 */
	@RequestMapping(value = "/save-sprint-report-description", method = RequestMethod.POST)
	@ResponseBody
	public AuditLog saveSprintReportDescription(@RequestBody Map<String, Object> requestStr) {
		try {
			String auditLogId = (String) requestStr.get("auditLogId");
			return sprintReportServics.saveSprintReportExtraData(auditLogId, requestStr);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

	/**
	 * Unlike the other delegating handlers, a failure here still answers 200, with an empty map as
	 * the body.
	 */
	@RequestMapping(value = "/riskanalytics", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getRiskAnalytics(@RequestBody HashMap<String, Object> requestPayload) {
		HashMap<String, Object> itemPathCompleatLog = new HashMap<String, Object>();
		try {
			itemPathCompleatLog = statsService.getRiskStatsBySprintAndTeam(requestPayload);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<Object>(itemPathCompleatLog, HttpStatus.OK);

	}

	/**
	 * Gathers what the report editor needs in one response. Reports are those shared with the user
	 * directly, where sharedWith.<userId> is true, or through one of the groups that list the
	 * user, newest update first; users are the current company's non-archived members; boards,
	 * item types by sequence, teams, states and Kendis card custom fields come from their
	 * services.
	 */
	@RequestMapping(value = { "/meta" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> getMeta(@RequestBody String requestPayload) {
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		HashMap<String, Object> meta = new HashMap<String, Object>();
		Query query = new Query();
		query.with(new Sort(Sort.Direction.DESC, new String[] { "updatedOn" }));
		ArrayList<String> users = new ArrayList<String>();
		users.add(user.getId());
		List<Group> userGroups = this.groupRepository.findByUsersIn(users);
		ArrayList<String> groupIds = new ArrayList<String>();
		for (Group g : userGroups) {
			groupIds.add(g.getId());
		}
		// reports shared directly with the user or with one of the user's groups
		Criteria criteria = new Criteria();
		criteria.orOperator(new Criteria[] {
				Criteria.where("sharedWith." + user.getId()).is(true),
				Criteria.where("sharedWithGroups").in(groupIds) });
		query.addCriteria(criteria);
		List<Report> reports = this.mongoTemplate.find(query, Report.class);
		meta.put("reports", reports);
		meta.put("users", this.userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, false));
		meta.put("boards", this.planService.getAllAccessableBoardsWithMinimumData(null));
		meta.put("itemTypes", this.issueTypeRepository.findAllByOrderBySequenceAsc());
		meta.put("teams", this.planService.getAllCompanyTeamWithLimitedData());
		meta.put("states", this.planService.getAllCompanyStatesWithLimitedData());
		meta.put("cid", cid);
		// One page of at most 10000 groups; this call passes no filter, so groups past that page
		// are not included.
		Pageable pageable = new PageRequest(0, 10000);
		Page<Group> page = this.groupRepository.findAll(pageable);
		List<Group> groups = page.getContent();
		meta.put("groups", groups);
		// The WSJF score card is looked up by its type name; if none exists the value in the
		// response is null.
		ScoreCard savedScoreCard = this.scoreCardRepository.findByType(ScoreCard.Type.WSJF.toString());
		meta.put("scoreCard", savedScoreCard);
		meta.put("kendisFields", this.customFieldService
				.getKendisCustomFieldsFromDefaultLayout(EnumKendis.KENDIS_ONLY_CARD.getCode()));
		return new ResponseEntity(meta, HttpStatus.OK);
	}

	/**
	 * Saves the posted report through the repository and echoes the same object back.
	 */
	@RequestMapping(value = { "/save" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveReport(@RequestBody Report report) {
		this.reportRepository.save(report);
		return new ResponseEntity(report, HttpStatus.OK);
	}

	/**
	 * Deletes only when the body carries an id; both outcomes answer 200, with the deleted id or a
	 * null body.
	 */
	@RequestMapping(value = { "/delete" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> deleteReport(@RequestBody Report report) {
		if ((PropertyValidator.isValid(report)) && (PropertyValidator.isValid(report.getId()))) {
			this.reportRepository.delete(report.getId());
			return new ResponseEntity(report.getId(), HttpStatus.OK);
		}
		return new ResponseEntity(null, HttpStatus.OK);
	}

	/**
	 * The raw request body is used as the URL key, so a JSON-quoted string keeps its quotes; the
	 * answer is true when at least one report already uses that key.
	 */
	@RequestMapping(value = { "/key" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> checkKey(@RequestBody String key) {
		List<Report> existing = this.reportRepository.findByUrlKey(key);
		if (PropertyValidator.isValid(existing)) {
			return new ResponseEntity(true, HttpStatus.OK);
		}
		return new ResponseEntity(false, HttpStatus.OK);
	}

	/**
	 * Returns items in the given team containers and, when almId names an ALM account, its issue
	 * link types fetched through ALMSyncService; an unknown almId only leaves the link types out.
	 */
	@RequestMapping(value = { "/dependencies/{almId}" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> dependencies(@RequestBody List<String> tcIds, @PathVariable String almId) {
		HashMap<String, Object> reponse = new HashMap<String, Object>();
		List<Item> items = this.itemRepository.findByTeamContainersIdIn(tcIds);
		reponse.put("linkedItems", items);
		if (PropertyValidator.isValid(almId)) {
			AlmAccount almaccount = this.almAccountRepository.findOne(almId);
			if (PropertyValidator.isValid(almaccount)) {
				 reponse.put("jiraIssueLinkTypes",this.almSyncService.retrieveJiraIssueLinkTypesList(almaccount,false));
			}
		}
		return new ResponseEntity(reponse, HttpStatus.OK);
	}

      /**
       * Builds filter choices for the report editor in one of two ways: with filters.sessionId it
       * uses that session's boards, otherwise it loads the boards listed in filters.sessionBoards
       * and reaches sessions through them. Either way it returns statuses belonging to the
       * sessions or to their item and sub-item workflows, sprints de-duplicated by container
       * title, and link types or an error code from TFSservice when a session has
       * tfsAlmConfigurations. Without filters the body is an empty map.
       */
      @SuppressWarnings("unchecked")
  @RequestMapping(value
      = "/report/meta", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> sessionBoards(@RequestBody Report report) {

    HashMap<String, Object> response = new HashMap<>();
    HashMap<String, Object> filters = report.getFilters();

    if (PropertyValidator.isValid(filters)) {
      String sessionId = (String)filters.get("sessionId");

      if (PropertyValidator.isValid(sessionId)) {
        List<SessionBoard> sessionBoards = planService.getSessionBoards(sessionId);
        response.put("sessionBoards", sessionBoards);

        // We also need to send unique sprints which should be selected
        // by the user
        ArrayList<Container> sprints = new ArrayList<>();

        HashMap<String, String> tempSprintMap = new HashMap<>();
        // The first container seen for each title wins; two boards each holding a container titled
        // "Sprint 1" contribute only the first board's container.
        for (SessionBoard sb : sessionBoards) {
          List<Container> containers = sb.getContainers();
          for (Container container : containers) {
            if (tempSprintMap.get(container.getTitle()) == null) {
              tempSprintMap.put(container.getTitle(), "true");
              sprints.add(container);
            }
          }
        }

        Session session = sessionRepository.findOne(sessionId);
        // Link types come from the ALM account of the session's tfsAlmConfigurations; an error
        // code in the result is passed through with its message instead of the link types.
        if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
          AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
          HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
          if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
            response.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
            response.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
          } else {
            response.put("tfsLinkTypes", (String) linkTypesResult.get("linkTypes"));
          }
        }

        // Statuses match either by their sessionId or by a workflow reference to the session's
        // item or sub-item workflow.
        ArrayList<ObjectId> ids = new ArrayList<>();
        ids.add(new ObjectId(session.getItemWorkFlow().getId()));
        ids.add(new ObjectId(session.getSubItemWorkFlow().getId()));

        Query query = new Query();
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where("sessionId").is(sessionId), Criteria.where("workFlow.$id").in(ids));

        query.addCriteria(criteria);

        List<Status> statuses = mongoTemplate.find(query, Status.class);
        response.put("statuses", statuses);
        response.put("sprints", sprints);

      } else {
        // Board ids come from the request; the sessions reached through these boards drive the
        // status query below.
        List<String> sbiIDs = (List<String>)filters.get("sessionBoards");
        List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sbiIDs);

        ArrayList<ObjectId> workflowIds = new ArrayList<>();
        ArrayList<String> sessionIds = new ArrayList<>();

        ArrayList<Container> sprints = new ArrayList<>();

        HashMap<String, String> tempSprintMap = new HashMap<>();
        Session tfsSession = null;
        if (PropertyValidator.isValid(sessionBoards)) {
          for (SessionBoard sb : sessionBoards) {
            Session session = sb.getSession();
            sessionIds.add(session.getId());
            workflowIds.add(new ObjectId(session.getItemWorkFlow().getId()));
            workflowIds.add(new ObjectId(session.getSubItemWorkFlow().getId()));

            List<Container> containers = sb.getContainers();
            for (Container container : containers) {
              if (tempSprintMap.get(container.getTitle()) == null) {
                tempSprintMap.put(container.getTitle(), "true");
                sprints.add(container);
              }
            }

            // IF WE ARE GETTING TFS LINK TYPES THEN GET THEM FROM ANY
            // SESSION: TODO : MAKE IT MORE EFFICIENT AND DEAL WITH
            // EXCEPTION SCENERIOS
            if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
              // Each board with tfsAlmConfigurations overwrites tfsSession, so link types are
              // fetched once, for the last such board in the returned order.
              tfsSession = session;
            }
          }
        }

        if (PropertyValidator.isValid(tfsSession)) {
          AlmAccount almAccount = tfsSession.getTfsAlmConfigurations().getAlmAccount();
          HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
          if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
            response.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
            response.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
          } else {
            response.put("tfsLinkTypes", (String) linkTypesResult.get("linkTypes"));
          }
        }

        Query query = new Query();
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where("sessionId").in(sessionIds), Criteria.where("workFlow.$id").in(workflowIds));

        query.addCriteria(criteria);

        List<Status> statuses = mongoTemplate.find(query, Status.class);
        response.put("statuses", statuses);
        response.put("sprints", sprints);

      }
    }

    return new ResponseEntity(response, HttpStatus.OK);

  }

      /**
       * Propagates originItemId along duplicateOfId chains across a session's boards so items,
       * containers and team containers on later boards point to their first ancestor, then marks
       * the session as synched and returns it. With one board or none it returns an empty map.
       * Changed objects are collected and written in three bulk saves at the end.
       */
      @RequestMapping(value
      = "/prepareBoardData/{sessionId}", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> prepareBoardDataForReport(@PathVariable String sessionId) {

    // if there is only one session board means there is no data
    // to compare
    List<SessionBoard> sessionBoards = planService.getSessionBoards(sessionId);
    if (sessionBoards.size() <= 1) {
      HashMap<String, Object> response = new HashMap<>();
      return new ResponseEntity(response, HttpStatus.OK);
    }

    // SORT ALL THE SESSION BOARDS BY CREATION DATE
    Collections.sort(sessionBoards, (sb1, sb2) -> {
      // Ancestors must be handled before their duplicates so the ancestor already carries its
      // final origin. Example: A on board 1, B on board 2 duplicating A, C on board 3 duplicating
      // B gives B.origin = A and then C.origin = B.origin = A.
      return sb1.getCreationDate().compareTo(sb2.getCreationDate());
    });

    // The session is read here only to log whether originIdSynched is already set; the pass below
    // runs in either case.
    Session session = sessionRepository.findOne(sessionId);
    if (PropertyValidator.isValid(session)) {
      LOGGER.debug("REPORT INDEX REQ || SESSION : " + session.getTitle());
      if (session.getOriginIdSynched()) {
        LOGGER.debug("REPORT INDEX REQ || SESSION Alreay Synced");
      } else {
        LOGGER.debug("REPORT INDEX REQ || SESSION No Synced");
      }
    }

    // These maps accumulate across all boards, so a lookup can find an ancestor on any earlier
    // board as well as on the current one.
    HashMap<String, Item> itemMapByIdOrOrigionId = new HashMap<>();
    HashMap<String, Item> itemMapByJiraKey = new HashMap<>();
    HashMap<String, TeamContainer> teamContainerMap = new HashMap<>();
    HashMap<String, Container> containerMap = new HashMap<>();
    HashMap<String, Boolean> teamContainerMapDuplicateCheck = new HashMap<>();

    ArrayList<Item> bulkSaveItems = new ArrayList<>();
    ArrayList<Container> bulkSaveContainers = new ArrayList<>();
    ArrayList<TeamContainer> bulkSaveTeamContainers = new ArrayList<>();

    for (int sessionBoardIndex = 0; sessionBoardIndex < sessionBoards.size(); sessionBoardIndex++) {
      SessionBoard sessionBoard = sessionBoards.get(sessionBoardIndex);

      LOGGER.debug("REPORT INDEX RES || SESSION BOARD " + sessionBoardIndex);

      // Fix Containers
      LOGGER.debug("REPORT INDEX RES || FIXING CONTAINERS");
      // Copy of the loop index for the lambdas below, which need an effectively final variable.
      final int sbIndex = sessionBoardIndex;
      List<Container> containers = sessionBoard.getContainers();
      if (PropertyValidator.isValid(containers)) {
        containers.forEach((container) -> {
          // put all and set origin id
          containerMap.put(container.getId(), container);
          // check with duplicate of id if it is not business
          // case
          if (sbIndex > 0 && PropertyValidator.isValid(container.getDuplicateOfId())) {
            // The ancestor must already be in containerMap; otherwise the container is left
            // unchanged and is not saved.
            Container duplicateC = containerMap.get(container.getDuplicateOfId());
            if (PropertyValidator.isValid(duplicateC)) {
              if (PropertyValidator.isValid(duplicateC.getOriginItemId())) {
                container.setOriginItemId(duplicateC.getOriginItemId());
              } else {
                container.setOriginItemId(duplicateC.getId());
              }

              bulkSaveContainers.add(container);
            }
          }
        });
      }

      // get items for this session board & also calculate
      // origin item id, otherwise search in containers
      List<Item> items = itemRepository.findBySessionBoardsIdIn(sessionBoard.getId());

      LOGGER.debug("REPORT INDEX RES || FIXING CONTAINERS");
      // iterating items of session board
      for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
        Item item = items.get(itemIndex);

        // put item in map
        itemMapByIdOrOrigionId.put(item.getId(), item);

        // if item has jira key then save it in map too
        if (PropertyValidator.isValid(item.getJiraKey())) {
          // jira key must be unique. we dont support
          // dumplicate
          if (!PropertyValidator.isValid(itemMapByJiraKey.get(item.getJiraKey()))) {
            // The first item seen with a given jiraKey stays mapped to it; later items with the
            // same key are matched against that first item.
            itemMapByJiraKey.put(item.getJiraKey(), item);
          }
        }

        if (itemIndex < 10) {
          LOGGER.debug("REPORT INDEX RES || ITEM " + itemIndex);
          LOGGER.debug("REPORT INDEX RES || ORIG ID : " + item.getOriginItemId());
          LOGGER.debug("REPORT INDEX RES || DUPL ID : " + item.getDuplicateOfId());
        }

        // iterate team containers and also calculate origin
        // id
        List<TeamContainer> teamContainers = item.getTeamContainers();
        // The same team container can be referenced by several items;
        // teamContainerMapDuplicateCheck keeps it from being queued for saving more than once.
        if (PropertyValidator.isValid(teamContainers)) {
          teamContainers.forEach((tc) -> {
            teamContainerMap.put(tc.getId(), tc);
            // check with duplicate of id if it is not business
            // case
            if (sbIndex > 0 && PropertyValidator.isValid(tc.getDuplicateOfId())) {
              TeamContainer duplicateTC = teamContainerMap.get(tc.getDuplicateOfId());
              if (PropertyValidator.isValid(duplicateTC)) {
                if (PropertyValidator.isValid(duplicateTC.getOriginItemId())) {
                  tc.setOriginItemId(duplicateTC.getOriginItemId());
                } else {
                  tc.setOriginItemId(duplicateTC.getId());
                }

                if (!PropertyValidator.isValid(teamContainerMapDuplicateCheck.get(tc.getId()))) {
                  teamContainerMapDuplicateCheck.put(tc.getId(), true);
                  bulkSaveTeamContainers.add(tc);
                }
              }
            }
          });
        }

        // check with duplicate of id if it is not business
        // case
        if (sessionBoardIndex > 0) {
          // duplicateOfId takes precedence; the jiraKey match below is tried only for items
          // without one.
          if (PropertyValidator.isValid(item.getDuplicateOfId())) {
            Item duplicateOf = itemMapByIdOrOrigionId.get(item.getDuplicateOfId());
            if (PropertyValidator.isValid(duplicateOf)) {
              if (PropertyValidator.isValid(duplicateOf.getOriginItemId())) {
                item.setOriginItemId(duplicateOf.getOriginItemId());
              } else {
                item.setOriginItemId(duplicateOf.getId());
              }
              bulkSaveItems.add(item);
            }
          } else if (PropertyValidator.isValid(item.getJiraKey())) {
            // check with jira key if there is duplicate key
            Item duplicateOf = itemMapByJiraKey.get(item.getJiraKey());

            // An item whose jiraKey first appears on this board finds itself in the map, so its
            // originItemId becomes its own id when it had none, and it is saved as well.
            if (PropertyValidator.isValid(duplicateOf)) {
              if (PropertyValidator.isValid(duplicateOf.getOriginItemId())) {
                item.setOriginItemId(duplicateOf.getOriginItemId());
              } else {
                item.setOriginItemId(duplicateOf.getId());
              }
              bulkSaveItems.add(item);
            }
          }
        }
      }
    }

    // BULK SAVE ITEMS, CONTAINERS, TEAM CONTAINERS
    LOGGER.debug("REPORT INDEX RES || SAVING ITEMS");
    // Each bulk save runs only when its list is non-empty; originItemId values are written before
    // the session flag below.
    if (PropertyValidator.isValid(bulkSaveItems)) {
      itemRepository.save(bulkSaveItems);
    }
    LOGGER.debug("REPORT INDEX RES || SAVING CONTAINERS");
    if (PropertyValidator.isValid(bulkSaveContainers)) {
      containerRepository.save(bulkSaveContainers);
    }
    LOGGER.debug("REPORT INDEX RES || SAVING TC");
    if (PropertyValidator.isValid(bulkSaveTeamContainers)) {
      teamContainerRepository.save(bulkSaveTeamContainers);
    }

    // Set after the bulk saves; the flag is not checked beforehand, so a later call runs the whole
    // pass again.
    session.setOriginIdSynched(true);
    planService.saveSession(session);

    return new ResponseEntity<>(session, HttpStatus.OK);
  }

	/**
	 * Builds the report listing: parent features that pass the report's filters, their children,
	 * statuses, base item links and item type schemes. Type 0 lists items from all chosen boards;
	 * type 1 compares the first two boards as two states, pairing items by originItemId or own id.
	 * When a child-level or custom-field filter is active, only parents with a passing child are
	 * returned. Any exception is logged and the partly filled response still goes out with 200.
	 */
	@RequestMapping(value = "/filters", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> applyFilters(@RequestBody final Report report) {

		// Defaults so a failure before the end still returns empty parent and child lists.
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("parent", new ArrayList<Item>());
		response.put("child", new ArrayList<Item>());
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		try {
			HashMap<String, Object> filters = report.getFilters();

			List<ObjectId> ids = report.getListAsObjectIds((List) filters.get("sessionBoards"));
			List<String> sbiIDs = (List<String>) filters.get("sessionBoards");
			List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sbiIDs);
			HashMap<String, SessionBoard> sessionBoardMapById = new HashMap<String, SessionBoard>();
			HashMap<String, Team> teamMapById = new HashMap<String, Team>();
			HashMap<String, Container> containerMapById = new HashMap<String, Container>();
			ArrayList<ObjectId> worflowIds = new ArrayList<ObjectId>();
			ArrayList<String> sessionIds = new ArrayList<String>();
			HashMap<String, String> tempMap = new HashMap<String, String>();

			Set<ItemJiraFieldMap> fields = new HashSet<ItemJiraFieldMap>();
			if (PropertyValidator.isValid(sessionBoards)) {
				for (int i = 0; i < sessionBoards.size(); i++) {
					SessionBoard sb = sessionBoards.get(i);
					sb.setSession(sb.getSession());
					// For a type 1 comparison only the first board's session and workflows scope
					// the status filters; type 0 collects them from every board, with tempMap
					// keeping each workflow id once.
					if (report.getType() == 1) {
						if (i == 0) {
							sessionIds.add(sb.getSession().getId());
							worflowIds.add(new ObjectId(sb.getSession().getItemWorkFlow().getId()));
							worflowIds.add(new ObjectId(sb.getSession().getSubItemWorkFlow().getId()));
						}
					} else {

						sessionIds.add(sb.getSession().getId());
						if (tempMap.get(sb.getSession().getItemWorkFlow().getId()) == null) {
							worflowIds.add(new ObjectId(sb.getSession().getItemWorkFlow().getId()));
							tempMap.put(sb.getSession().getItemWorkFlow().getId(), "");
						}
						if (tempMap.get(sb.getSession().getSubItemWorkFlow().getId()) == null) {
							worflowIds.add(new ObjectId(sb.getSession().getSubItemWorkFlow().getId()));
							tempMap.put(sb.getSession().getSubItemWorkFlow().getId(), "");
						}
						// Custom field definitions are gathered only for type 0, after the session
						// gets the client's time zone; for type 1 fields stays empty for the
						// putCustomeValuesAsText calls below.
						sb.getSession().setClientTimeZone(report.getClientTimeZone());
						fields.addAll(sb.getSession().combineAdditionalFields(null, null, true, null));
					}
					List<AlmConfigurations> con = sb.getSession().getAlmConfigurations();
					if (PropertyValidator.isValid(con)) {
						con.get(0).getAlmAccount();
					}
					// Boards, containers and teams are indexed by id so createItemForReport
					// resolves references without further queries.
					sessionBoardMapById.put(sb.getId(), sb);
					List<Container> containers = sb.getContainers();
					List<Team> teams = sb.getTeams();
					containers.forEach(container -> containerMapById.put(container.getId(), container));
					teams.forEach(team -> teamMapById.put(team.getId(), team));
				}
			}
			tempMap = null;

			ArrayList<String> allStatuses = new ArrayList<String>();
			HashMap<String, String> statusMapById = new HashMap<String, String>();

			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<String, IssueType>();
			issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));

			ArrayList<String> itemLinks = new ArrayList<String>();
			HashMap<String, String> itemLinkMapById = new HashMap<String, String>();

			ArrayList<String> jiraLinks = new ArrayList<String>();
			HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();

			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// Fields needed by createItemForReport, the Item constructor and custom-field
			// filtering; the projection keeps the documents small.
			query.fields().include("_id");
			query.fields().include("originItemId");
			query.fields().include("parent");
			query.fields().include("title");
			query.fields().include("subItemEstimate");
			query.fields().include("status");
			query.fields().include("jiraKey");
			query.fields().include("tfsId");
			query.fields().include("tfsURL");
			query.fields().include("itemLinks");
			query.fields().include("sessionBoards");
			query.fields().include("jiraDependencies");
			query.fields().include("teamContainers");
			query.fields().include("issueType");
			query.fields().include("createdOn");
			query.fields().include("updatedOn");
			query.fields().include("dueDate");
			query.fields().include("storyPoints");
			query.fields().include("externalReferenceURL");
			query.fields().include("createdBy");
			query.fields().include("updatedBy");
			query.fields().include("type");
			query.fields().include("jiraFieldByKey");
			query.fields().include("score");

			// Type 0 without board ids adds no board criteria, so it matches items of every board
			// in the tenant; type 1 restricts parents to the first board.
			if (report.getType() == 0) {
				if (PropertyValidator.isValid(ids)) {
					query.addCriteria(Criteria.where("sessionBoards.$id").in(ids));
				}
			} else {
				query.addCriteria(Criteria.where("sessionBoards.$id").is(ids.get(0)));
			}
			// Adds the parent-level criteria and returns how many filter groups were applied; 0
			// means no parent filter was set.
			int filterCount = applyFilterOnQuery(query, report, filters, true, worflowIds, sessionIds, sessionBoards);
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
					.find(query.getQueryObject());

			List<DBObject> parentsState1 = dbCursorPrefix.toArray();
			ArrayList<DBObject> parentsState2 = new ArrayList<DBObject>();
			if (report.getType() == 1) {
				List<ObjectId> allSessionBoardIds = report.getListAsObjectIds((List) filters.get("sessionBoards"));
				// Second-state features are needed only when a second board was chosen.
				if (allSessionBoardIds.size() > 1) {
					ArrayList<String> state1ItemIdsStr = new ArrayList<String>();
					ArrayList<ObjectId> state1ItemIdsObj = new ArrayList<ObjectId>();
					for (DBObject item : parentsState1) {
						// Identity across states is originItemId when set, else the item's own id;
						// both string and ObjectId forms are kept because _id is read as an
						// ObjectId and originItemId as a String.
						String originItemId = (String) item.get("originItemId");
						if (originItemId == null) {
							state1ItemIdsObj.add((ObjectId) item.get("_id"));
							state1ItemIdsStr.add(String.valueOf(item.get("_id")));
						} else {
							state1ItemIdsStr.add(originItemId);
							state1ItemIdsObj.add(new ObjectId(originItemId));
						}
					}
					query = new Query();
					query.addCriteria(Criteria.where("archive").is(false));
					query.addCriteria(Criteria.where("tenant").is(tenant));
					query.addCriteria(Criteria.where("type").is(Item.FEATURE));
					query.addCriteria(Criteria.where("sessionBoards.$id").is(allSessionBoardIds.get(1)));
					// Features on the second board that are the same documents as, or duplicates
					// of, first-state features, so both states of a feature reach the response.
					Criteria criteria = new Criteria();
					criteria.orOperator(Criteria.where("_id").in(state1ItemIdsObj),
							Criteria.where("originItemId").in(state1ItemIdsStr));
					query.addCriteria(criteria);
					dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
							.find(query.getQueryObject());
					List<DBObject> state2ItemsWithSameIds = dbCursorPrefix.toArray();
					parentsState2.addAll(state2ItemsWithSameIds);
					// Without parent filters, second-state features with no first-state
					// counterpart are added too, so features new in the second state appear; with
					// filters they stay out.
					if (filterCount == 0) {
						query = new Query();
						query.addCriteria(Criteria.where("archive").is(false));
						query.addCriteria(Criteria.where("tenant").is(tenant));
						query.addCriteria(Criteria.where("sessionBoards.$id").is(allSessionBoardIds.get(1)));
						query.addCriteria(Criteria.where("type").is(Item.FEATURE));
						// Both conditions must hold: neither the id nor the origin may belong to a
						// first-state feature.
						query.addCriteria(Criteria.where("_id").nin(state1ItemIdsObj));
						query.addCriteria(Criteria.where("originItemId").nin(state1ItemIdsStr));
						dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
								.find(query.getQueryObject());
						List<DBObject> missingParents = dbCursorPrefix.toArray();
						if (missingParents.size() > 0) {
							ArrayList<String> state2ItemIds = new ArrayList<String>();
							ArrayList<ObjectId> state2ItemIdsObjs = new ArrayList<ObjectId>();
							for (DBObject item : missingParents) {
								String originItemId = (String) item.get("originItemId");
								if (originItemId == null) {
									state2ItemIdsObjs.add((ObjectId) item.get("_id"));
									state2ItemIds.add(String.valueOf(item.get("_id")));
								} else {
									state2ItemIds.add(originItemId);
									state2ItemIdsObjs.add(new ObjectId(originItemId));
								}
							}
							// Looks up first-board features sharing an identity with the
							// candidates, fetching only _id and originItemId.
							query = new Query();
							query.addCriteria(Criteria.where("archive").is(false));
							query.addCriteria(Criteria.where("tenant").is(tenant));
							query.addCriteria(Criteria.where("sessionBoards.$id").is(allSessionBoardIds.get(0)));
							query.addCriteria(Criteria.where("type").is(Item.FEATURE));
							query.fields().include("_id");
							query.fields().include("originItemId");
							criteria = new Criteria();
							criteria.orOperator(Criteria.where("_id").in(state2ItemIds),
									Criteria.where("originItemId").in(state2ItemIds));
							query.addCriteria(criteria);
							dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
									.find(query.getQueryObject());
							List<DBObject> state1ItemsWithSameIds = dbCursorPrefix.toArray();
							// A candidate is kept only when no first-board feature shares its
							// identity, originItemId or else _id. Example: a candidate with origin
							// X is dropped if a first-board feature has _id X or origin X.
							for (DBObject item2 : missingParents) {
								String uid2 = (String) item2.get("originItemId");
								if (uid2 == null) {
									uid2 = String.valueOf(item2.get("_id"));
								}
								Boolean found = false;
								for (DBObject item1 : state1ItemsWithSameIds) {
									String uid1 = (String) item1.get("originItemId");
									if (uid1 == null) {
										uid1 = String.valueOf(item1.get("_id"));
									}
									if (uid2.equals(uid1)) {
										found = true;
										break;
									}
								}
								if (!found) {
									parentsState2.add(item2);
								}
							}
						}
					}
				}
			}

			List<Item> parentItems = new ArrayList<Item>();
			HashMap<String, Item> parentItemsMap = new HashMap<String, Item>();
			List<ObjectId> parentIdsState1 = new ArrayList<ObjectId>();
			List<ObjectId> parentIdsState2 = new ArrayList<ObjectId>();
			ArrayList<String> itemIds = new ArrayList<String>();
			Item item;

			// Each parent is built and kept only when putCustomeValuesAsText accepts it; every
			// built item's id still goes into itemIds for the base link lookup.
			if (PropertyValidator.isValid(parentsState1)) {
				for (DBObject vo : parentsState1) {
					item = createItemForReport(vo, sessionBoardMapById, statusMapById, allStatuses, itemLinkMapById,
							itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					itemIds.add(item.getId());
					if (item.putCustomeValuesAsText((Map) vo.get("jiraFieldByKey"), fields, filters)) {
						parentItems.add(item);
						parentIdsState1.add((ObjectId) vo.get("_id"));
						parentItemsMap.put(item.getId(), item);
					}
				}
			}
			if (PropertyValidator.isValid(parentsState2)) {
				for (DBObject vo : parentsState2) {
					item = createItemForReport(vo, sessionBoardMapById, statusMapById, allStatuses, itemLinkMapById,
							itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					itemIds.add(item.getId());
					if (item.putCustomeValuesAsText((Map) vo.get("jiraFieldByKey"), fields, filters)) {
						parentItems.add(item);
						parentIdsState2.add((ObjectId) vo.get("_id"));
						parentItemsMap.put(item.getId(), item);
					}
				}
			}
			ArrayList<DBObject> allChilds = new ArrayList<DBObject>();
			query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// Children are fetched for the accepted first-state parents; for type 1 only on the
			// first board.
			query.addCriteria(Criteria.where("parent.$id").in(parentIdsState1));
			if (PropertyValidator.isValid(report.getType()) && report.getType() == 1) {
				query.addCriteria(Criteria.where("sessionBoards.$id").is(ids.get(0)));
			} else {
				query.addCriteria(Criteria.where("sessionBoards.$id").in(ids));
			}
			// filterCount is replaced by the child-level count, so the parent-level count no
			// longer decides which parents are returned below.
			filterCount = applyFilterOnQuery(query, report, filters, false, worflowIds, sessionIds, sessionBoards);
			dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());

			ArrayList<String> state1ChildIdsStr = new ArrayList<String>();
			ArrayList<ObjectId> state1ChildIdsObj = new ArrayList<ObjectId>();
			List<DBObject> childs = dbCursorPrefix.toArray();
			if (PropertyValidator.isValid(childs)) {
				allChilds.addAll(childs);
				childs.forEach(child -> {
					String originItemId = (String) child.get("originItemId");
					if (originItemId == null) {
						state1ChildIdsObj.add((ObjectId) child.get("_id"));
						state1ChildIdsStr.add(String.valueOf(child.get("_id")));
					} else {
						state1ChildIdsStr.add(originItemId);
						state1ChildIdsObj.add(new ObjectId(originItemId));
					}
				});
			}

			// Second-state children belong to the accepted second-state parents; when child
			// filters were applied they are further limited to counterparts of the first-state
			// children found above.
			if (PropertyValidator.isValid(report.getType()) && report.getType() == 1) {
				query = new Query();
				query.addCriteria(Criteria.where("archive").is(false));
				query.addCriteria(Criteria.where("tenant").is(tenant));
				query.addCriteria(Criteria.where("parent.$id").in(parentIdsState2));
				if (ids != null && ids.size() > 1) {
					query.addCriteria(Criteria.where("sessionBoards.$id").is(ids.get(1)));
				}
				if (filterCount > 0) {
					Criteria criteria = new Criteria();
					criteria.orOperator(Criteria.where("_id").in(state1ChildIdsObj),
							Criteria.where("originItemId").in(state1ChildIdsStr));
					query.addCriteria(criteria);
				}
				dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
						.find(query.getQueryObject());
				childs = dbCursorPrefix.toArray();
				if (PropertyValidator.isValid(childs)) {
					allChilds.addAll(childs);
				}
			}

			ArrayList<Item> filteredParents = new ArrayList<Item>();
			HashMap<String, String> filteredParentsMap = new HashMap<String, String>();
			List<Object> childItems = new ArrayList<Object>();
			int jiraFilterCount = 0;

			if (PropertyValidator.isValid(allChilds)) {
				for (DBObject vo : allChilds) {
					item = createItemForReport(vo, sessionBoardMapById, statusMapById, allStatuses, itemLinkMapById,
							itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					itemIds.add(item.getId());
					// The counter is reset to 0 in the shared filters map before each call and
					// read back afterwards, so each child adds its own custom-field filter count
					// to filterCount.
					filters.put("jiraFilterCount", jiraFilterCount);
					if (item.putCustomeValuesAsText((Map) vo.get("jiraFieldByKey"), fields, filters)) {
						filterCount += (Integer) filters.get("jiraFilterCount");
						childItems.add(item);
						// With any filter active, each passing child's parent is added once to
						// filteredParents. Example: parents P1 and P2 where only a child of P1
						// passes give parent = [P1].
						if (filterCount > 0 && filteredParentsMap.get(item.getParent().getId()) == null) {
							filteredParents.add(parentItemsMap.get(item.getParent().getId()));
							filteredParentsMap.put(item.getParent().getId(), item.getParent().getId());
						}
					}
				}
			}
			if (filterCount > 0) {
				response.put("parent", filteredParents);
			} else {
				response.put("parent", parentItems);
			}
			// Base item links are fetched for every built item id, including items rejected by
			// custom-field filters.
			List<BaseItemLink>   baseItemLinks = baseItemLinkRepository.findByItemIdIn(itemIds);
			List<BaseItem>   baseItems = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
			response.put("baseItemLinks", baseItemLinks);
			response.put("baseItems", baseItems);
			
			ItemTypeScheme milestoneScheme = tfSservice.getItemTypeScheme(EnumKendis.MILESTONE.getCode());
			ItemTypeScheme phaseScheme = tfSservice.getItemTypeScheme(EnumKendis.PHASES.getCode());
			response.put("milestoneScheme", milestoneScheme);
			response.put("phaseScheme", phaseScheme);
			response.put("child", childItems);
			// Only statuses referenced by the built items are returned, as collected by
			// createItemForReport into allStatuses.
			response.put("statuses", statusRepository.findByIdIn(allStatuses));

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

    /**
     * Adds filter criteria from the filters map to query and returns how many filter groups were
     * applied. With parent true it restricts to features and reads tags, issueType, score, param1
     * to param4, updatedBy, updatedOn and dueDate ranges, statusCategories, flagged, teams and
     * sprints; otherwise it reads the _child-suffixed subset. Status titles and team or sprint
     * choices are first turned into ids with distinct queries. Example: tags plus teams plus
     * sprints gives 3.
     */
    @SuppressWarnings({"unchecked"})
    private int applyFilterOnQuery(Query query, Report report, HashMap<String, Object> filters, Boolean parent,
                                   ArrayList<ObjectId> workflowIds, ArrayList<String> sessionIds, List<SessionBoard> sessionBoards) throws ParseException {

        int filterCount = 0;

        if (parent) {
            List<ObjectId> ids = null;
            List<String> types = new ArrayList<String>();
            types.add(Item.FEATURE);
            query.addCriteria(Criteria.where("type").in(types));
            String options = "i";
            String pattern = null;
            boolean isTag = false;
            Criteria whrTag = new Criteria();
            if (PropertyValidator.isValid(filters.get("tags"))) {
                filterCount++;
                // Tags are joined with "|" into one unanchored, case-insensitive regex tried on
                // title, jiraKey and tfsId, so regex characters in a tag act as pattern syntax;
                // ["login", "AB-12"] becomes login|AB-12 and matches any title containing either.
                pattern = String.join("|", (List<String>) filters.get("tags"));
                whrTag = new Criteria().orOperator(Criteria.where("title").regex(pattern, options),
                        Criteria.where("jiraKey").regex(pattern, options), Criteria.where("tfsId").regex(pattern, options));
            }
            List<String> cards = (List<String>) filters.get("issueType");
            if (PropertyValidator.isValid(cards)) {
                filterCount++;
                ids = report.getListAsObjectIds(cards);
                Criteria whr = new Criteria();
                // "-1" among the chosen types also admits items with no issueType. Both this and
                // the tag criteria are keyless $or criteria and a Query keeps one criteria per
                // key, so with tags present the tag criteria is nested here through andOperator
                // and isTag stops it being added a second time.
                if (cards.indexOf("-1") > -1) {
                    if (PropertyValidator.isValid(pattern)) {
                        whr.orOperator(Criteria.where("issueType.$id").in(ids), Criteria.where("issueType").is(null));
                        whr.andOperator(whrTag);
                        isTag = true;
                    } else {
                        whr.orOperator(Criteria.where("issueType.$id").in(ids), Criteria.where("issueType").is(null));
                    }

                    query.addCriteria(whr);
                } else {
                    query.addCriteria(Criteria.where("issueType.$id").in(ids));
                }
            }
            if (PropertyValidator.isValid(pattern) && !isTag) {
                query.addCriteria(whrTag);
            }
            // Score must equal the string parsed as a double; a non-numeric value throws
            // NumberFormatException, which ends applyFilters in its catch with the default lists.
            if (PropertyValidator.isValid(filters.get("score"))) {
                Double values = Double.parseDouble((String) filters.get("score"));
                filterCount++;
                query.addCriteria(Criteria.where("score").is(values));
            }
            // The four score parameters are exact string matches on scoreParams.param1 to param4,
            // each counting as one filter.
            if (PropertyValidator.isValid(filters.get("param1"))) {
                String values = (String) filters.get("param1");
                filterCount++;
                query.addCriteria(Criteria.where("scoreParams.param1").is(values));
            }
            if (PropertyValidator.isValid(filters.get("param2"))) {
                String values = (String) filters.get("param2");
                filterCount++;
                query.addCriteria(Criteria.where("scoreParams.param2").is(values));
            }
            if (PropertyValidator.isValid(filters.get("param3"))) {
                String values = (String) filters.get("param3");
                filterCount++;
                query.addCriteria(Criteria.where("scoreParams.param3").is(values));
            }
            if (PropertyValidator.isValid(filters.get("param4"))) {
                String values = (String) filters.get("param4");
                filterCount++;
                query.addCriteria(Criteria.where("scoreParams.param4").is(values));
            }
            if (PropertyValidator.isValid(filters.get("updatedBy"))) {
                filterCount++;
                query.addCriteria(Criteria.where("updatedBy").in((List<String>) filters.get("updatedBy")));
            }
            // Dates are read as dd-MMM-yyyy in GMT, so "01-Jan-2020" to "21-Jan-2020" selects
            // updatedOn from 2020-01-01T00:00Z up to, not including, 2020-01-22T00:00Z; a range
            // needs both ends or it is ignored.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            long oneDay = Constants.ONE_DAY;
            if (PropertyValidator.isValid(filters.get("updatedOnStart")) && PropertyValidator.isValid(filters.get("updatedOnEnd"))) {
                filterCount++;
                Date end = sdf.parse((String) filters.get("updatedOnEnd"));
                // Adding one day to end date, to include events of one day for e.g 21-Jan-20 from 00:00 to 11:00PM
                // without adding one day, filter will be for events between 00:00 to 00:00 which actually
                // makes no sense.
                end = new Date(end.getTime() + oneDay);
                query.addCriteria(Criteria.where("updatedOn").gte(sdf.parse((String) filters.get("updatedOnStart"))).
                        andOperator(Criteria.where("updatedOn").lt(end)));
            }
            if (PropertyValidator.isValid(filters.get("dueDateStart")) && PropertyValidator.isValid(filters.get("dueDateEnd"))) {
                filterCount++;
                Date end = sdf.parse((String) filters.get("dueDateEnd"));
                // for detailed explanation look at comment above, respective for "updated on"
                end = new Date(end.getTime() + oneDay);
                query.addCriteria(Criteria.where("dueDate").gte(sdf.parse((String) filters.get("dueDateStart"))).andOperator(
                        Criteria.where("dueDate").lt(end)));
            }
            if (PropertyValidator.isValid(filters.get("statusCategories"))) {
                List<String> values = (List<String>) filters.get("statusCategories");
                // Blank entries are removed from the request's own list; if nothing remains the
                // filter is skipped and not counted.
                values.removeIf(v -> !PropertyValidator.isValid(v));
                if (PropertyValidator.isValid(values)) {
                    filterCount++;

                    // Status titles are turned into status ids limited to the chosen sessions or
                    // workflows, and the item query then matches those ids.
                    Query whr = new Query();
                    whr.addCriteria(Criteria.where("title").in(values));
                    Criteria criteria = new Criteria();
                    criteria.orOperator(Criteria.where("sessionId").in(sessionIds),
                            Criteria.where("workFlow.$id").in(workflowIds));
                    whr.addCriteria(criteria);
                    query.addCriteria(Criteria.where("status.$id").in(
                            mongoTemplate.getCollection("status").distinct("_id", whr.getQueryObject())));
                }
            }
            if (PropertyValidator.isValid(filters.get("flagged"))) {
                filterCount++;
                // Only the text "true", in any case, means flagged; any other value selects
                // unflagged items.
                query.addCriteria(Criteria.where("flagged").is(Boolean.parseBoolean((String) filters.get("flagged"))));
            }
            ArrayList<ObjectId> teamContainers = new ArrayList<ObjectId>();
            List<ObjectId> teamIds = report.getListAsObjectIds((List<String>) filters.get("teams"));
            List<String> containerTitles = (List<String>) filters.get("sprints");
            // Team and sprint choices become a set of teamContainer ids; each counts as a filter,
            // and together they require both the team and the container to match.
            if (PropertyValidator.isValid(teamIds) || PropertyValidator.isValid(containerTitles)) {
                Query whr = new Query();
                if (PropertyValidator.isValid(teamIds)) {
                    filterCount++;
                    whr.addCriteria(Criteria.where("team.$id").in(teamIds));
                }
                if (PropertyValidator.isValid(containerTitles)) {
                    filterCount++;
                    HashMap<String, String> conMap = new HashMap<String, String>();
                    for (String title : containerTitles) {
                        conMap.put(title, "true");
                    }
                    ArrayList<Object> containerIds = new ArrayList<Object>();
                    for (SessionBoard sb : sessionBoards) {
                        List<Container> cons = sb.getContainers();
                        // Sprints are chosen by title, so every container with that title on any
                        // passed board is included; ids that are not valid ObjectIds are kept as
                        // strings.
                        for (Container con : cons) {
                            if (conMap.get(con.getTitle()) != null) {
                                try {
                                    containerIds.add(new ObjectId(con.getId()));
                                } catch (Exception ex) {
                                    containerIds.add(con.getId());
                                }
                            }
                        }
                    }
                    whr.addCriteria(Criteria.where("container.$id").in(containerIds));
                }
                List<ObjectId> tcs = mongoTemplate.getCollection("teamContainer").distinct("_id", whr.getQueryObject());
                if (PropertyValidator.isValid(tcs)) {
                    teamContainers.addAll(tcs);
                }
                if (teamContainers.size() > 0) {
                    query.addCriteria(Criteria.where("teamContainers.$id").in(teamContainers));
                } else {
                    // Added to make sure zero records are returned
                    query.addCriteria(Criteria.where("teamContainers.$id").is("harde-coded-value"));
                }
            }
        } else {  // for child we just apply a select few of the filters
            List<ObjectId> ids = null;
            // Child filters use the _child-suffixed keys and cover only updatedBy, the two date
            // ranges, status titles, flagged, teams and sprints; unlike the parent branch, blank
            // status titles are not stripped.
            if (PropertyValidator.isValid(filters.get("updatedBy_child"))) {
                filterCount++;
                query.addCriteria(Criteria.where("updatedBy").in((List<String>) filters.get("updatedBy_child")));
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            long oneDay = Constants.ONE_DAY;
            if (PropertyValidator.isValid(filters.get("updatedOn_childStart")) && PropertyValidator.isValid(filters.get("updatedOn_childEnd"))) {
                filterCount++;
                Date end = sdf.parse((String) filters.get("updatedOn_childEnd"));
                // Adding one day to end date, to include events of one day for e.g 21-Jan-20 from 00:00 to 11:00PM
                // without adding one day, filter will be for events between 00:00 to 00:00 which actually
                // makes no sense.
                end = new Date(end.getTime() + oneDay);
                query.addCriteria(Criteria.where("updatedOn").gte(sdf.parse((String) filters.get("updatedOn_childStart"))).
                        andOperator(Criteria.where("updatedOn").lt(end)));
            }
            if (PropertyValidator.isValid(filters.get("dueDate_childStart")) && PropertyValidator.isValid(filters.get("dueDate_childEnd"))) {
                filterCount++;
                Date end = sdf.parse((String) filters.get("dueDate_childEnd"));
                // for detailed explanation look at comment above, respective for "updated on"
                end = new Date(end.getTime() + oneDay);
                query.addCriteria(Criteria.where("dueDate").gte(sdf.parse((String) filters.get("dueDate_childStart"))).andOperator(
                        Criteria.where("dueDate").lt(end)));
            }
            if (PropertyValidator.isValid(filters.get("statusCategories_child"))) {
                filterCount++;
                Query whr = new Query();
                whr.addCriteria(Criteria.where("title").in((List<String>) filters.get("statusCategories_child")));
                Criteria criteria = new Criteria();
                criteria.orOperator(Criteria.where("sessionId").in(sessionIds),
                        Criteria.where("workFlow.$id").in(workflowIds));
                whr.addCriteria(criteria);
                query.addCriteria(Criteria.where("status.$id").in(
                        mongoTemplate.getCollection("status").distinct("_id", whr.getQueryObject())));
            }
            if (PropertyValidator.isValid(filters.get("flagged_child"))) {
                filterCount++;
                query.addCriteria(Criteria.where("flagged").is(Boolean.parseBoolean((String) filters.get("flagged_child"))));
            }
            ArrayList<ObjectId> teamContainers = new ArrayList<ObjectId>();
            List<ObjectId> teamIds = report.getListAsObjectIds((List<String>) filters.get("teams_child"));
            List<String> containerTitles = (List<String>) filters.get("sprints_child");
            if (PropertyValidator.isValid(teamIds) || PropertyValidator.isValid(containerTitles)) {
                Query whr = new Query();
                if (PropertyValidator.isValid(teamIds)) {
                    filterCount++;
                    whr.addCriteria(Criteria.where("team.$id").in(teamIds));
                }
                if (PropertyValidator.isValid(containerTitles)) {
                    filterCount++;
                    HashMap<String, String> conMap = new HashMap<String, String>();
                    for (String title : containerTitles) {
                        conMap.put(title, "true");
                    }
                    ArrayList<Object> containerIds = new ArrayList<Object>();
                    for (SessionBoard sb : sessionBoards) {
                        List<Container> cons = sb.getContainers();
                        for (Container con : cons) {
                            if (conMap.get(con.getTitle()) != null) {
                                try {
                                    containerIds.add(new ObjectId(con.getId()));
                                } catch (Exception ex) {
                                    containerIds.add(con.getId());
                                }
                            }
                        }
                    }
                    whr.addCriteria(Criteria.where("container.$id").in(containerIds));
                }
                List<ObjectId> tcs = mongoTemplate.getCollection("teamContainer").distinct("_id", whr.getQueryObject());
                if (PropertyValidator.isValid(tcs)) {
                    teamContainers.addAll(tcs);
                }
                if (teamContainers.size() > 0) {
                    query.addCriteria(Criteria.where("teamContainers.$id").in(teamContainers));
                } else {
                    // Added to make sure zero records are returned
                    query.addCriteria(Criteria.where("teamContainers.$id").is("harde-coded-value"));
                }
            }
        }
        return filterCount;
    }

    /**
     * Turns a raw item document into a lightweight Item for the listing. The first sessionBoards
     * reference picks the board, so that field must be present and non-empty. Parent, status, item
     * links and dependency links become objects carrying only their ids; issue types, teams and
     * containers come from the given maps. New status ids are appended once to allStatuses, with
     * statusMapById as the seen-set, for one batch load later.
     */
    @SuppressWarnings({"unchecked"})
    private Item createItemForReport(DBObject vo, HashMap<String, SessionBoard> sessionBoardMapById, HashMap<String, String> statusMapById,
                                     ArrayList<String> allStatuses, HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks,
                                     HashMap<String, String> jiraLinkMapById, ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
                                     HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {

        List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");
        String id = sessionBoardsRef.get(0).getId().toString();
        SessionBoard sessionBoard = sessionBoardMapById.get(id);
        Item parent = null;
        DBRef parentRef = (DBRef) vo.get("parent");
        if (PropertyValidator.isValid(parentRef)) {
            parent = new Item(String.valueOf(parentRef.getId()));
        }
        DBRef statusRef = (DBRef) vo.get("status");
        Status status = new Status();
        // an item may have no status; it then keeps an empty status and only a
        // debug message is logged, so its status category is missing in the UI
        if (PropertyValidator.isValid(statusRef)) {
            String statusId = String.valueOf(statusRef.getId());
            status = new Status();
            status.setId(statusId);
            if (statusMapById.get(statusId) == null) {
                statusMapById.put(statusId, statusId);
                allStatuses.add(statusId);
            }
        } else {
            LOGGER.debug("Status ref is null for Item :: " + String.valueOf(vo.get("_id")));
        }
        IssueType issueType = null;
        DBRef issueTypeRef = (DBRef) vo.get("issueType");
        if (PropertyValidator.isValid(issueTypeRef)) {
            String issueTypeId = String.valueOf(issueTypeRef.getId());
            issueType = issueTypeMapById.get(issueTypeId);
        }
        ArrayList<ItemLink> _itemLinks = new ArrayList<ItemLink>();
        List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
        if (PropertyValidator.isValid(itemLinksRef)) {
            itemLinksRef.forEach(linkRef -> {
                String linkId = String.valueOf(linkRef.getId());
                ItemLink link = new ItemLink();
                link.setId(linkId);
                _itemLinks.add(link);

            });
        }
        ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<ItemJiraDependency>();
        List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
        if (PropertyValidator.isValid(jiraLinksRef)) {
            jiraLinksRef.forEach(linkRef -> {
                String linkId = String.valueOf(linkRef.getId());
                ItemJiraDependency link = new ItemJiraDependency();
                link.setId(linkId);
                _jiraLinks.add(link);
            });
        }
        // Each team container reference costs one query on the teamContainer collection; a team
        // container is kept only when both its team and container are found in the caller's maps,
        // so those of other boards are dropped.
        List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
        ArrayList<TeamContainer> teamContainers = new ArrayList<TeamContainer>();
        if (PropertyValidator.isValid(teamContainersRef)) {
            DBCursor dbCursor;
            DBRef tcRef;
            Query query = null;
            for (int i = 0; i < teamContainersRef.size(); i++) {
                tcRef = teamContainersRef.get(i);
                query = new Query();
                query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
                dbCursor = customRepositoryImpl.getMongoTemplate()
                        .getCollection("teamContainer").find(query.getQueryObject());
                if (dbCursor.hasNext()) {
                    DBObject tcObject = dbCursor.next();
                    DBRef teamRef = (DBRef) tcObject.get("team");
                    DBRef containerRef = (DBRef) tcObject.get("container");
                    Team team = teamMapById.get(String.valueOf(teamRef.getId()));
                    Container container = containerMapById.get(String.valueOf(containerRef.getId()));
                    TeamContainer teamContainer = new TeamContainer();
                    teamContainer.setId(String.valueOf(tcObject.get("_id")));
                    teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
                    teamContainer.setTeam(team);
                    teamContainer.setContainer(container);
                    if(PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) && PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
                        teamContainers.add(teamContainer);
                    }
                }
            }
        }
        return new Item(vo, sessionBoard, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, null);
    }

	/**
	 * Exports the applyFilters result as CSV when type is "csv" in any case, otherwise as XLS.
	 * Parents are grouped into rows by comparison identity, children are tallied per parent by
	 * status category, and ExportService writes the file. The answer carries the URL-encoded file
	 * path and a download name from the cleaned report title, the comparison state titles for type
	 * 1, and the current time. Any failure is logged and null returned.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/export/{type}")
	public @ResponseBody ResponseEntity<Object> exportReport(@PathVariable("type") String type,
			@RequestBody Report report) {

		// Runs the same filtering as the listing endpoint, so export rows match what the report
		// shows.
		ResponseEntity<Object> result = applyFilters(report);
		HashMap<String, Object> response = (HashMap<String, Object>) result.getBody();

		try {

			String extension = "xls";
			int exportType = 1;
			if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
				extension = "csv";
				exportType = 0;
			}
			List<Item> fatures = (List<Item>) response.get("parent");
			List<Status> statuses = (List<Status>) response.get("statuses");
			HashMap<String, Status> statusesMap = new HashMap<String, Status>();
			if (PropertyValidator.isValid(statuses)) {
				statuses.forEach(st -> statusesMap.put(st.getId(), st));
			}
			// comparison key -> index of its entry in parents
			HashMap<String, Integer> tempMap = new HashMap<String, Integer>();
			// Each row is a map with id, an optional jiraId and states, where states maps a state
			// key to the item shown in that column.
			List<HashMap<String, Object>> parents = new ArrayList<HashMap<String, Object>>();
			if (PropertyValidator.isValid(fatures)) {
				// Link and team container indexes used after the loop to copy links onto the items
				// they target, for type 0 only.
				HashMap<String, ArrayList<ItemLink>> itemLinksByTargetTeamContainerIds = new HashMap<String, ArrayList<ItemLink>>();
				HashMap<String, ArrayList<HashMap<String, Object>>> itemByTeamContainerIds = new HashMap<String, ArrayList<HashMap<String, Object>>>();
				for (int itt = 0; itt < fatures.size(); itt++) {
					int itemIndex = -1;
					Item item = fatures.get(itt);
					// Swaps the id-only status for the full status from the response; an id not
					// among them becomes null.
					if (PropertyValidator.isValid(item.getStatus())) {
						item.setStatus(statusesMap.get(item.getStatus().getId()));
					}

					if (!PropertyValidator.isValid(item.getSessionBoards())) {
						item.setSessionBoards(new ArrayList<SessionBoard>());
					}
					if (!PropertyValidator.isValid(item.getTeamContainers())) {
						item.setTeamContainers(new ArrayList<TeamContainer>());
					}
					if (!PropertyValidator.isValid(item.getItemLinks())) {
						item.setItemLinks(new ArrayList<ItemLink>());
					}

					String comparisonKey = null;
					String stateKey = null;
					// Type 0 groups items sharing a jiraId into one row under state key "0"; items
					// without a jiraId get a row each and are not registered in tempMap. Type 1
					// groups by originItemId or id, with one column per first session board id.
					if (report.getType() == 0) {

						if (PropertyValidator.isValid(item.getJiraId())) {
							comparisonKey = item.getJiraId();
						}
						stateKey = "0";
					} else {
						comparisonKey = item.getOriginItemId();
						if (comparisonKey == null) {
							comparisonKey = item.getId();
						}
						stateKey = item.getSessionBoards().get(0).getId();
					}

					if (comparisonKey != null) {
						// The label defaults to the session's parent item name and is replaced by
						// the issue type title when the item has one; it is recorded in the item's
						// issueTypes map.
						String key = PropertyValidator.isValid(item.getSessionBoards())
								? item.getSessionBoards().get(0).getSession().getParentItem()
								: "";

						key = item.getIssueType() == null ? key : item.getIssueType().getTitle();

						if (tempMap.get(comparisonKey) == null) {
							HashMap<String, Object> _map = new HashMap<String, Object>();
							_map.put("id", item.getId());
							if (item.getJiraId() != null) {
								_map.put("jiraId", item.getJiraId());
							}
							HashMap<String, Item> states = new HashMap<String, Item>();
							states.put(stateKey, item);
							_map.put("states", states);

							parents.add(_map);
							tempMap.put(comparisonKey, parents.size() - 1);
							item.setIssueTypes(new HashMap<String, Boolean>());
							item.getIssueTypes().put(key, true);
							itemIndex = parents.size() - 1;
						} else {
							int index = tempMap.get(comparisonKey);
							HashMap<String, Object> _map = parents.get(index);
							HashMap<String, Item> states = (HashMap<String, Item>) _map.get("states");
							// Type 0 merges the later item into the row's first item: session
							// boards, team containers, links and issue type labels are appended,
							// so one row shows a jiraId present on several boards; type 1 only
							// fills the other state's column.
							if (report.getType() == 0) {
								Item addedItem = states.get(stateKey);
								if (addedItem.getSessionBoards() != null && item.getSessionBoards() != null) {
									addedItem.getSessionBoards().addAll(item.getSessionBoards());
								}
								if (addedItem.getTeamContainers() != null && item.getTeamContainers() != null) {
									addedItem.getTeamContainers().addAll(item.getTeamContainers());
								}

								if (addedItem.getItemLinks() != null && item.getItemLinks() != null) {
									addedItem.getItemLinks().addAll(item.getItemLinks());
								}
								if (addedItem.getIssueTypes() == null)
									addedItem.setIssueTypes(new HashMap<String, Boolean>());
								addedItem.getIssueTypes().put(key, true);
							} else
								states.put(stateKey, item);

							itemIndex = index;
						}

					} else {
						HashMap<String, Object> _map = new HashMap<String, Object>();
						_map.put("id", item.getId());
						HashMap<String, Item> states = new HashMap<String, Item>();
						states.put(stateKey, item);
						_map.put("states", states);

						parents.add(_map);
						itemIndex = parents.size() - 1;
					}
					ArrayList<ItemLink> dependencies = new ArrayList<ItemLink>();
					// Every link is filed under its target team container id for the pass after
					// the loop.
					if (PropertyValidator.isValid(item.getItemLinks())) {
						for (int i = 0; i < item.getItemLinks().size(); i++) {
							if (PropertyValidator.isValid(item.getItemLinks().get(i))) {
								if (itemLinksByTargetTeamContainerIds
										.get(item.getItemLinks().get(i).getTargetTeamContainerId()) == null) {
									itemLinksByTargetTeamContainerIds.put(
											item.getItemLinks().get(i).getTargetTeamContainerId(),
											new ArrayList<ItemLink>());
								}
								itemLinksByTargetTeamContainerIds
										.get(item.getItemLinks().get(i).getTargetTeamContainerId())
										.add(item.getItemLinks().get(i));

							}
						}
					}

					// Records, for each team container, which row and state column hold the item.
					if (PropertyValidator.isValid(item.getTeamContainers())) {
						for (int i = 0; i < item.getTeamContainers().size(); i++) {

							if (itemByTeamContainerIds.get(item.getTeamContainers().get(i).getId()) == null) {
								itemByTeamContainerIds.put(item.getTeamContainers().get(i).getId(),
										new ArrayList<HashMap<String, Object>>());
							}

							HashMap<String, Object> _map = new HashMap<String, Object>();
							_map.put("index", itemIndex);
							_map.put("stateKey", stateKey);

							itemByTeamContainerIds.get(item.getTeamContainers().get(i).getId()).add(_map);
						}

					}

				}
				// Type 0 only: links targeting a team container are appended to the links of each
				// item owning that container, so a row lists incoming as well as outgoing links.
				if (report.getType() == 0) {

					Set<String> keys = itemLinksByTargetTeamContainerIds.keySet();
					for (String targetTC_Id : keys) {
						if (itemByTeamContainerIds.get(targetTC_Id) != null) {
							for (int i = 0; i < itemByTeamContainerIds.get(targetTC_Id).size(); i++) {
								HashMap<String, Object> _map = itemByTeamContainerIds.get(targetTC_Id).get(i);
								Integer itemIndex = (Integer) _map.get("index");

								if (itemIndex != null && itemIndex < parents.size()) {

									HashMap<String, Object> _innerMap = parents.get(itemIndex);

									HashMap<String, Item> states2 = (HashMap<String, Item>) _innerMap.get("states");
									Item item = states2.get(_map.get("stateKey"));
									item.getItemLinks().addAll(itemLinksByTargetTeamContainerIds.get(targetTC_Id));
								}
							}
						}
					}
				}

			}
			List<Item> child = (List<Item>) response.get("child");
			Map<String, HashMap<String, Object>> infoMap = new HashMap<String, HashMap<String, Object>>();
			if (PropertyValidator.isValid(child)) {
				for (int itt = 0; itt < child.size(); itt++) {
					Item item = child.get(itt);
					if (PropertyValidator.isValid(item.getStatus())) {
						item.setStatus(statusesMap.get(item.getStatus().getId()));
					}
					// Children are grouped under their parent's id; for type 0 a parent with a
					// known jiraId is redirected to the id of the row its item was merged into.
					String fid = item.getParent().getId();

					if (report.getType() == 0 && item.getParent().getJiraId() != null
							&& tempMap.get(item.getParent().getJiraId()) != null) {
						int index = tempMap.get(item.getParent().getJiraId());
						fid = (String) parents.get(index).get("id");
					}

					// Per parent: counts (c_) and story point sums (sp_) by status category plus
					// the child positions. Example: a Done child with 3 story points raises c_Done
					// by 1 and sp_Done by 3.0; a child without status counts under the keys c_ and
					// sp_.
					HashMap<String, Object> info = infoMap.get(fid);

					if (info == null) {
						info = new HashMap<String, Object>();
						info.put("c_ToDo", 0);
						info.put("c_InProgress", 0);
						info.put("c_Done", 0);

						info.put("sp_ToDo", 0d);
						info.put("sp_InProgress", 0d);
						info.put("sp_Done", 0d);
						info.put("childIndexes", new ArrayList<>());
					}
					String category = "";
					if (PropertyValidator.isValid(item.getStatus())) {
						category = item.getStatus().getCategory();
					}
					Integer count = 0;
					if (info.get("c_" + category) != null) {
						count = (Integer) info.get("c_" + category);
					}

					info.put("c_" + category, 1 + count);

					Double storyPoints = item.getStoryPoints() != null ? item.getStoryPoints().doubleValue() : 0d;
					Double _storyPoints = 0d;
					if (info.get("sp_" + category) != null) {
						_storyPoints = (Double) info.get("sp_" + category);
					}
					info.put("sp_" + category, storyPoints + _storyPoints);
					((List<Integer>) info.get("childIndexes")).add(itt);
					infoMap.put(fid, info);
				}
			}
			String filePath = exportService.exportReportData(exportType, parents, child, infoMap, report);
			// The timestamp in the download name uses dd/MMM/yyyy HH:mm in the server's default
			// zone; the title passes through AlmUtils.cleanText first.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
			String downloadName = "";
			if (report.getType() == 1) {
				String state1Tile = "";
				if (report.getComparisonStates().size() > 0) {
					state1Tile = "_" + report.getComparisonStates().get(0).getTitle();
				}
				String state2Tile = "";
				if (report.getComparisonStates().size() > 1) {
					state2Tile = "_vs_" + report.getComparisonStates().get(1).getTitle();
				}
				downloadName += AlmUtils.cleanText(report.getTitle()) + state1Tile + state2Tile + "_"
						+ formatter.format(new Date()) + "." + extension;
			} else {
				downloadName += AlmUtils.cleanText(report.getTitle()) + "_" + formatter.format(new Date()) + "."
						+ extension;
			}

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
			data.put("name", downloadName);
			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	/**
	 * Returns jiraId when present, else the item id.
	 */
	public String getItemId(Item item) {
		if (item.getJiraId() != null)
			return item.getJiraId();
		else
			return item.getId();
	}

	/**
	 * Returns the stored item re-wrapped through the Item(Item, boolean) constructor with true.
	 */
	@RequestMapping(value = "/item/{id}")
	public @ResponseBody ResponseEntity<Object> getItem(@PathVariable("id") String id) {
		Item item = itemRepository.findOne(id);

		item = new Item(item, true);

		return new ResponseEntity<Object>(item, HttpStatus.OK);
	}

	/**
	 * Returns an item with its dependency targets completed from TFSUtils. Only when the item has
	 * dependencies and its first board's session has tfsAlmConfigurations, targets lacking a title
	 * are fetched in one call with their ids joined by commas, such as "12,34", and given title
	 * and state from System.Title and System.State of the matching entry in the response's value
	 * array. A JSON error stops the fill-in and the item is returned as it stands.
	 */
	@RequestMapping(value = "/itemJiraDepdencies/{id}")
	public @ResponseBody ResponseEntity<Object> getItemJiraDep(@PathVariable("id") String id) {
		Item item = itemRepository.findOne(id);
		item = new Item(item, true);
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			SessionBoard sb = item.getSessionBoards().get(0);
			Session session = sessionRepository.findOne(sb.getSession().getId());
			if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
				String itemIDs = null;
				for (ItemJiraDependency depedency : item.getJiraDependencies()) {
					if (PropertyValidator.isValid(depedency.getTargetTFSItem())
							&& !PropertyValidator.isValid(depedency.getTargetTFSItem().getTitle())) {

						if (itemIDs == null) {
							itemIDs = "" + depedency.getTargetTFSItem().getTfsId();
						} else {
							itemIDs += "," + depedency.getTargetTFSItem().getTfsId();
						}
					}
				}
				if (PropertyValidator.isValid(itemIDs)) {
					AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
					String reponseStr = tfsUtils.getItems("1", itemIDs, almAccount);
					if (PropertyValidator.isValid(reponseStr)) {
						JSONObject dataObjects;
						try {
							dataObjects = new JSONObject(reponseStr);

							JSONArray itemsArray = dataObjects.getJSONArray("value");
							HashMap<String, JSONObject> itemsMap = new HashMap<String, JSONObject>();
							if (PropertyValidator.isValid(itemsArray)) {
								for (int i = 0; i < itemsArray.length(); i++) {
									JSONObject itemObject = itemsArray.getJSONObject(i);
									itemsMap.put(itemObject.getString("id"), itemObject);
								}

							}
							for (ItemJiraDependency depedency : item.getJiraDependencies()) {
								if (PropertyValidator.isValid(depedency.getTargetTFSItem())
										&& !PropertyValidator.isValid(depedency.getTargetTFSItem().getTitle())) {
									JSONObject itemObject = itemsMap.get(depedency.getTargetTFSItem().getTfsId());
									if (PropertyValidator.isValid(itemObject)) {
										JSONObject tfsFields = itemObject.getJSONObject("fields");
										depedency.getTargetTFSItem()
												.setTitle(tfsFields.getString("System.Title"));
										depedency.getTargetTFSItem()
												.setStatus(tfsFields.getString("System.State"));
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return new ResponseEntity<Object>(item, HttpStatus.OK);
	}

    /**
     * Richer sibling of createItemForReport used by the charts. It caches full statuses, loading
     * each unseen one from the status collection, fills item links with their fields from the
     * itemLink collection, and keeps team container sequence and duplicateOfId. Link and
     * dependency ids go once into itemLinks and jiraLinks, with the id maps as seen-sets. No
     * session board is attached to the returned Item.
     */
    private Item createItemForReportSmart(DBObject vo, HashMap<String, Status> statusMapById,
                                          ArrayList<String> allStatuses, HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks,
                                          HashMap<String, String> jiraLinkMapById, ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
                                          HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {

        Item parent = null;
        final DBRef parentRef = (DBRef) vo.get("parent");
        if ((PropertyValidator.isValid(parentRef))) {
            String parentId = String.valueOf(parentRef.getId());
            parent = new Item(parentId);
        }

        final DBRef statusRef = (DBRef) vo.get("status");
        Status status = new Status();
        if ((PropertyValidator.isValid(statusRef))) {
            String statusId = String.valueOf(statusRef.getId());
            status.setId(statusId);
            // First sight of a status: it is loaded, cached and listed; a status absent from the
            // collection is cached with its id only, and later items reuse the cached instance.
            if (statusMapById.get(statusId) == null) {
                //add status
                Query statusQuery = new Query();
                statusQuery.addCriteria(Criteria.where("_id").is(statusRef.getId()));
                DBCollection dbCollectionDomain = customRepositoryImpl.getMongoTemplate().getCollection("status");
                DBCursor dbCursorDomain = dbCollectionDomain.find(statusQuery.getQueryObject());
                if (dbCursorDomain.hasNext()) {
                    DBObject dbObjectDomain = dbCursorDomain.next();

                    status.setTitle((String) dbObjectDomain.get("title"));
                    status.setColor((String) dbObjectDomain.get("color"));
                    status.setColor((String) dbObjectDomain.get("color"));
                    status.setCategory((String) dbObjectDomain.get("category"));
                }
                statusMapById.put(statusId, status);
                allStatuses.add(statusId);
            } else {
                // Items sharing a status share the same Status object.
                status = statusMapById.get(statusId);
            }
        } else {
            LOGGER.debug("Status ref is null for Item :: " + String.valueOf(vo.get("_id")));
        }
        IssueType issueType = null;
        final DBRef issueTypeRef = (DBRef) vo.get("issueType");
        if ((PropertyValidator.isValid(issueTypeRef))) {
            String issueTypeId = String.valueOf(issueTypeRef.getId());
            issueType = issueTypeMapById.get(issueTypeId);
        }
        ArrayList<ItemLink> _itemLinks = new ArrayList<>();
        List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
        if ((PropertyValidator.isValid(itemLinksRef))) {
            for (DBRef linkRef : itemLinksRef) {
                Query query1 = new Query();
                String linkId = String.valueOf(linkRef.getId());
                ItemLink link = new ItemLink();
                link.setId(linkId);
                query1.addCriteria(Criteria.where("_id").is(linkRef.getId()));
                DBCollection dbCollectionDomain = customRepositoryImpl.getMongoTemplate().getCollection("itemLink");
                DBCursor dbCursorDomain = dbCollectionDomain.find(query1.getQueryObject());
                if (dbCursorDomain.hasNext()) {
                    DBObject itemLinkObject = dbCursorDomain.next();
                    link.setStatus((String) itemLinkObject.get("status"));
                    link.setDescription((String) itemLinkObject.get("description"));
                    link.setSourceTeamContainerId((String) itemLinkObject.get("sourceTeamContainerId"));
                    link.setTargetTeamContainerId((String) itemLinkObject.get("targetTeamContainerId"));
                    link.setSourceUserStoryId((String) itemLinkObject.get("sourceUserStoryId"));
                    link.setTargetUserStoryId((String) itemLinkObject.get("targetUserStoryId"));
                    if (itemLinkObject.get("raisedOn") != null) {
                        link.setRaisedOn((Date) itemLinkObject.get("raisedOn"));
                    }
                    if (itemLinkObject.get("resolvedOn") != null) {
                        link.setResolvedOn((Date) itemLinkObject.get("resolvedOn"));
                    }
                    if (itemLinkObject.get("createdOn") != null) {
                        link.setCreatedOn((Date) itemLinkObject.get("createdOn"));
                    }
                    if (itemLinkObject.get("updatedOn") != null) {
                        link.setUpdatedOn((Date) itemLinkObject.get("updatedOn"));
                    }
                    if (itemLinkObject.get("dueDate") != null) {
                        link.setDueDate((Date) itemLinkObject.get("dueDate"));
                    }
                    if (itemLinkObject.get("initialTargetSprintId") != null) {
                        link.setInitialTargetSprintId((String) itemLinkObject.get("initialTargetSprintId"));
                    }
                    if (itemLinkObject.get("customId") != null) {
                        link.setCustomId((Integer) itemLinkObject.get("customId"));
                    }
                    link.setType((String) itemLinkObject.get("type"));
                    link.setTitle((String) itemLinkObject.get("title"));
                    // The link's workflow status comes only from statusMapById, so it resolves
                    // when the caller preloaded the dependency workflow statuses; otherwise it is
                    // null.
                    if (itemLinkObject.containsField("wfStatus")) {
                        DBRef wfs = (DBRef) itemLinkObject.get("wfStatus");
                        link.setWfStatus(statusMapById.get(String.valueOf(wfs.getId())));
                    }
                }

                if (itemLinkMapById.get(linkId) == null) {
                    itemLinkMapById.put(linkId, linkId);
                    itemLinks.add(linkId);
                }
                _itemLinks.add(link);
            }
        }

        ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<>();
        List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
        if ((PropertyValidator.isValid(jiraLinksRef))) {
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
        List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
        ArrayList<TeamContainer> teamContainers = new ArrayList<TeamContainer>();
        if ((PropertyValidator.isValid(teamContainersRef))) {
            for (int i = 0; i < teamContainersRef.size(); i++) {
                DBRef tcRef = teamContainersRef.get(i);
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
                DBCollection dbCollectionDomain = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer");
                DBCursor dbCursorDomain = dbCollectionDomain.find(query.getQueryObject());
                if (dbCursorDomain.hasNext()) {
                    DBObject tcObject = dbCursorDomain.next();
                    DBRef teamRef = (DBRef) tcObject.get("team");
                    DBRef containerRef = (DBRef) tcObject.get("container");
                    // Team containers without a team or container reference are skipped, and those
                    // whose team or container is not in the board maps are dropped.
                    if ((teamRef != null && containerRef != null)) {
                        Double sequence = (Double) tcObject.get("sequence");
                        Team team = teamMapById.get(String.valueOf(teamRef.getId()));
                        Container container = containerMapById.get(String.valueOf(containerRef.getId()));
                        TeamContainer teamContainer = new TeamContainer();
                        teamContainer.setId(String.valueOf(tcObject.get("_id")));
                        teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
                        teamContainer.setDuplicateOfId((String) tcObject.get("duplicateOfId"));
                        teamContainer.setTeam(team);
                        teamContainer.setContainer(container);
                        teamContainer.setSequence(sequence);
                        if ((PropertyValidator.isValid(team)) && (PropertyValidator.isValid(team.getId()))
                                && (PropertyValidator.isValid(container)) && (PropertyValidator.isValid(container.getId()))) {
                            teamContainers.add(teamContainer);
                        }
                    }
                }
            }
        }
        return new Item(vo, null, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, null);
    }

    /**
     * Chart data for one board; exceptions in the background run are handled inside
     * doChartsCalculation, which reports them as push messages.
     */
    @RequestMapping(value = "/charts", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> getActivityDataByRange(@RequestBody HashMap<String, String> param) {

        // Without a syncId the result is returned directly in the HTTP response
        if (param.get("syncId") == null) {
            return doChartsCalculation(param);
        }
        // With a syncId the calculation runs in the background; the request returns at once
        Thread t = new Thread(() -> doChartsCalculation(param));
        t.start();

        return null;
    }

	/**
	 * Builds the chart payload for the board in boardId: trimmed items with progress positions by
	 * status category, story point sums per container, team container indexes, dependency links
	 * and post-planning counts, plus two activity ranges from queryActivity. Without syncId the
	 * result is returned directly; with one it is pushed in stages and the full result stored
	 * under filePath for /read. Errors are pushed to errSyncId and answered with 400.
	 */
	private ResponseEntity<Object> doChartsCalculation(HashMap<String, String> param) {
		// syncId has the form "<channel>#<requestId>"; the request id keys the PushResponse
		// records.
		String syncId = param.get("syncId");
		String requestId = null;
		try {			
			HashMap<String, Integer> tcMap = new HashMap<>();
			HashMap<String, Status> mappedStatus = new HashMap<>();
			// Progress lists hold item positions in itemList per status category, split into
			// planned items (with a team container) and unplanned ones, for features and user
			// stories.
			Map<String, Map<String, ArrayList<Integer>>> progress = new HashMap<>();
			progress.put("progress" + Type.Feature.toString(), getEmptyMapOfIntArray());
			progress.put("progress" + Type.UserStory.toString(), getEmptyMapOfIntArray());
			progress.put("unPlanProgress" + Type.Feature.toString(), getEmptyMapOfIntArray());
			progress.put("unPlanProgress" + Type.UserStory.toString(), getEmptyMapOfIntArray());
			
			HashMap<String, Map<String, Double>> mapStryPt = new HashMap<>();
			mapStryPt.put(EnumStatusCategory.OPEN.getCode(), new HashMap<>());
			mapStryPt.put(EnumStatusCategory.INPROGRESS.getCode(), new HashMap<>());
			mapStryPt.put(EnumStatusCategory.DONE.getCode(), new HashMap<>());
			mapStryPt.put(EnumStatusCategory.MISC.getCode(), new HashMap<>());
			
			HashMap<String, List<Integer>> childmap = new HashMap<>();
			HashMap<String, Object> itemMeta = new HashMap<>();
			itemMeta.put("childmap", childmap);
			
			// selectedTabIndex "0" to "4" enables one tab and "-1" all; tabs 1 to 4 build team
			// container indexes, tabs 3 and 4 collect links, and tabs 1, 2 and 5 build the item
			// meta maps.
			boolean tab1 = false, tab2 = false, tab3 = false, tab4 = false, tab5 = false;
			if("0".equals(param.get("selectedTabIndex"))) tab1 = true;
			if("1".equals(param.get("selectedTabIndex"))) tab2 = true;
			if("2".equals(param.get("selectedTabIndex"))) tab3 = true;
			if("3".equals(param.get("selectedTabIndex"))) tab4 = true;
			if("4".equals(param.get("selectedTabIndex"))) tab5 = true;
			if("-1".equals(param.get("selectedTabIndex"))) {
				tab1 = true;
				tab2 = true;
				tab3 = true;
				tab4 = true;
				tab5 = true;
			}
			
			HashMap<String, SessionBoard> boardsMap = new HashMap<>();
			List<String> bids = null;
			if(PropertyValidator.isValid(param.get("boardId"))) {
				bids = new ArrayList<>();
				bids.add(param.get("boardId"));
			}
			SessionBoard board = null;
			String trackingBid = null;
			// boardId is expected; the board found becomes the chart board and, when its state
			// sequence is above 1, also the tracking board passed to queryActivity.
			List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(bids);
			if(PropertyValidator.isValid(sessionBoards)) {
				board = sessionBoards.get(0);				
				if(board != null && board.getState() != null && board.getState().getSequence() != null && board.getState().getSequence() > 1) {
					trackingBid = board.getId();
				}
				boardsMap.put(board.getId(), board);
			}

			List<ItemLink> links = new ArrayList<>();
			List<Object> itemList = new ArrayList<>();
			int i = 0;			
			int openLinks = 0, doneLinks = 0, planFeature = 0, planStories = 0;
			// Counts are put now as 0 and put again after the loop, because the int values are
			// copied into the map at put time.
			HashMap<String, Object> response = new HashMap<>();
			response.put("metaMap", "{}");
			response.put("boards", sessionBoards);
			response.put("progress", progress);
			response.put("items", itemList);
			response.put("storyPoints", mapStryPt);
			response.put("links", links);
			response.put("mapItemTC", tcMap);
			response.put("itemMeta", itemMeta);
			response.put("planFeatureCount", planFeature);
			response.put("planStoriesCount", planStories);
			response.put("openLinksCount", openLinks);
			response.put("doneLinksCount", doneLinks);

			String filePath = null;
			if(syncId != null) {
				String[] syncIdArray = syncId.split("#");
				requestId = syncIdArray[1];
				// The key starts with SmartReport=<tenant>_, the prefix /read accepts, so a client
				// can read back the stored result.
				filePath = "SmartReport=" + UserContextUtil.getUserContext().getCurrentCompany().getTenant() + "_" + param.get("pathCode") + ".ser";
			}

			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			
			//load board items from db
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(bids.get(0))));			

			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());
			// Items are processed in sequence order, which fixes the positions stored in progress,
			// tcMap and itemMeta.
			dbCursorPrefix.sort(new BasicDBObject("sequence", 1));
			List<DBObject> allItems = dbCursorPrefix.toArray();

			
			HashMap<String, Team> teamMapById = new HashMap<>();
			HashMap<String, Container> containerMapById = new HashMap<>();
			List<Container> containers = board.getContainers();
			List<Team> teams = board.getTeams();
			containers.forEach(container -> containerMapById.put(container.getId(), container));
			teams.forEach(team -> teamMapById.put(team.getId(), team));
			ArrayList<String> allStatuses = new ArrayList<>(); 
			HashMap<String, Status> statusMapById = new HashMap<>();			
			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
			issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));
			
			ArrayList<String> itemLinks = new ArrayList<>(); 
			HashMap<String, String> itemLinkMapById = new HashMap<>();
			ArrayList<String> jiraLinks = new ArrayList<>(); 
			HashMap<String, String> jiraLinkMapById = new HashMap<>();
			
			List<SessionBoard> linkedBoards = null;
			// Linked boards are the root board and boards whose parentBoard is the root, oldest
			// first; child boards with a state sequence at most this board's join bids for the log
			// queries, and every child board goes into boardsMap.
			if(PropertyValidator.isValid(board.getParentBoard())) {
				linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(board.getParentBoard(), board.getParentBoard());
			} else {
				linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(board.getId(), board.getId());
			}
			if(PropertyValidator.isValid(linkedBoards)) {
				for(int j=0; j<linkedBoards.size(); j++) {
					if(PropertyValidator.isValid(linkedBoards.get(j).getParentBoard())) {
						if(linkedBoards.get(j).getState() != null && board.getState() != null && linkedBoards.get(j).getState().getSequence() <= board.getState().getSequence()) {
							bids.add(linkedBoards.get(j).getId());							
						}
						boardsMap.put(linkedBoards.get(j).getId(), linkedBoards.get(j));
					}
				}
			}
			
			List<Item> boardItems = new ArrayList<>();
			Set<String> statusIds = new HashSet<>();
			Map<String, Boolean> parentMap = new HashMap<String, Boolean>();			
			// First pass collects feature ids, so stories can be tested against parents on this
			// board, and status ids for one batch load.
			for(DBObject vo : allItems) {
				if(Type.Feature.name().equals((String) vo.get("type"))) parentMap.put(String.valueOf(vo.get("_id")), true);
				DBRef statusRef = (DBRef) vo.get("status");
				if(PropertyValidator.isValid(statusRef)) {
					statusIds.add(String.valueOf(statusRef.getId()));
				}
			}
			
			Set<String> wfIds = new HashSet<>();
			if(board != null && board.getSession() != null && board.getSession().getDependencyWorkFlow() != null && board.getSession().getDependencyWorkFlow().getId() != null) {
				wfIds.add(board.getSession().getDependencyWorkFlow().getId());
			}
			// Also loads every status of the session's dependency workflow, which
			// createItemForReportSmart needs for link workflow statuses.
			List<Status> statuses = statusRepository.findByIdInOrWorkFlowIdIn(statusIds, wfIds);
			statusIds.clear();
			if(PropertyValidator.isValid(statuses)) {
				for(Status status : statuses) {
					statusMapById.put(status.getId(), status);
				}
				statuses.clear();
			}
			
			for(DBObject vo : allItems) {
				Item item = null;
				try {
					item = createItemForReportSmart(vo, statusMapById, allStatuses, itemLinkMapById, itemLinks, jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					// Stories whose parent is not a feature on this board, and items that are
					// neither feature nor story, are left out.
					if(Type.UserStory.name().equals(item.getType())) {
						if(item.getParent() == null || !Boolean.TRUE.equals(parentMap.get(item.getParent().getId()))) {
							continue;
						}					
					} else if(!Type.Feature.name().equals(item.getType())) {
						continue;
					}
					
					boardItems.add(item);
					// An item without a valid status gets a placeholder in the Misc category so
					// the bucketing below has a category.
					if(!PropertyValidator.isValid(item.getStatus())) {
						Status status = new Status();
						status.setCategory("Misc");
						status.setId("none");
						status.setTitle("--");
						item.setStatus(status);
					}
					
					@SuppressWarnings("unchecked")
					HashMap<String, Object> trimedItem = item.toSimpleObject();
					trimedItem.put("id", item.getId());
					trimedItem.put("status", item.getStatus().toSimpleObject());
					trimedItem.put("storyPoints", item.getStoryPoints());
					trimedItem.put("type", item.getType());
					
					if(item.getParent() != null) {
						HashMap<String, Object> parentItemMap = new HashMap<>();
						parentItemMap.put("id", item.getParent().getId());
						trimedItem.put("parent", parentItemMap);
					}
					
	                @SuppressWarnings("unchecked")
					List<DBRef> sessionBoardsRef = (List<DBRef>) vo.get("sessionBoards");                 
	                String id = sessionBoardsRef.get(0).getId().toString();
	                SessionBoard itemBorad = boardsMap.get(id);
					
					// Items created after their board's state change date, on boards with state
					// sequence above 1, count as added after planning and carry afterPlanning and
					// createdOn.
					if(itemBorad != null && itemBorad.getState() != null && itemBorad.getState().getSequence() != null) {
						boolean countIt = false;						
						if(itemBorad.getState().getSequence() > 1 && itemBorad.getStateChangeDate() != null && item.getCreatedOn() != null && item.getCreatedOn().getTime() > itemBorad.getStateChangeDate().getTime()) countIt = true;
						if(countIt) {							
							if(Type.UserStory.name().equals(item.getType())) {
								planStories ++;
							    trimedItem.put("afterPlanning", true);
							    trimedItem.put("createdOn", item.getCreatedOn());
							} else if(Type.Feature.name().equals(item.getType())) {
								planFeature ++;
							    trimedItem.put("afterPlanning", true);
							    trimedItem.put("createdOn", item.getCreatedOn());
							}
						} 
					}
					
					// just stripping session boards data to reduce size of
					// object
					item.setSessionBoards(null);
					// Items with a first team container count as planned and their position i goes
					// into progress by type and category; others go into unPlanProgress.
					List<TeamContainer> tcs = item.getTeamContainers();
					if(PropertyValidator.isValid(tcs) && PropertyValidator.isValid(tcs.get(0))) {
						if(PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())) {
							progress.get("progress" + item.getType()).get(item.getStatus().getCategory()).add(i);
						}
						// Story points are summed by status category and by the container of the
						// story's first team container. Example: stories of 3 and 5 points, both
						// Done and in container C, give 8.0 for C under the DONE code.
						if(Type.UserStory.name().equals(item.getType())) {
							if(PropertyValidator.isValid(item.getStoryPoints()) && PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())) {
								// story points are summed per container of the first team container
								String spid = tcs.get(0).getContainer().getId();
								if(mapStryPt.get(item.getStatus().getCategory()).get(spid) == null) {
									mapStryPt.get(item.getStatus().getCategory()).put(spid, 0.0);
								}
								mapStryPt.get(item.getStatus().getCategory()).put(spid, item.getStoryPoints() + mapStryPt.get(item.getStatus().getCategory()).get(spid).doubleValue());
							}
							// Stories: tcMap maps itemIndex_<itemId> to the row. Features: each
							// valid team container maps itemIndex_<tcId> to the row and
							// tcIndex_<tcId> to its position among the valid ones.
							if(tab1 || tab2 || tab3 || tab4) {
								tcMap.put("itemIndex_" + item.getId(), i);
								trimedItem.put("teamContainers", new ArrayList<Object>() {
									{
										add(tcs.get(0).toSimpleObject());
									}
								});
							}
						} else if(Type.Feature.name().equals(item.getType()) && (tab1 || tab2 || tab3 || tab4)) {
							int j = 0;
							List<Object> tcList = new ArrayList<>();
							for(TeamContainer tc : tcs) {
								if(PropertyValidator.isValid(tc)) {
									tcMap.put("itemIndex_" + tc.getId(), i);
									tcMap.put("tcIndex_" + tc.getId(), j);
									j++;
									tcList.add(tc.toSimpleObject());
								}
							}
							trimedItem.put("teamContainers", tcList);
						}
						// Tabs 3 and 4 collect links carrying a status; "Open" counts as open and
						// any other status as done.
						if(tab3 || tab4) {
							List<Object> linkList = new ArrayList<>();
							List<ItemLink> list = item.getItemLinks();
							if(PropertyValidator.isValid(list)) {
								for(ItemLink itemLink : list) {
									if(PropertyValidator.isValid(itemLink) && PropertyValidator.isValid(itemLink.getStatus())) {
										links.add(itemLink);
										linkList.add(itemLink.toSimpleObject());
										if(itemLink.getStatus().equals("Open")) {
											openLinks++;
										} else {
											doneLinks++;
										}
									}
								}
								trimedItem.put("itemLinks", linkList);
							}
						}
					} else if(PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())) {
						progress.get("unPlanProgress" + item.getType()).get(item.getStatus().getCategory()).add(i);
					}
					
					// itemMeta maps item id to row, and childmap maps a parent id to the rows of
					// its children.
					if(tab1 || tab2 || tab5) {
						itemMeta.put(boardItems.get(i).getId(), i);
						if(PropertyValidator.isValid(boardItems.get(i).getParent()) && PropertyValidator.isValid(boardItems.get(i).getParent().getId())) {
							if(childmap.get(boardItems.get(i).getParent().getId()) == null) {
								childmap.put(boardItems.get(i).getParent().getId(), new ArrayList<>());
							}
							childmap.get(boardItems.get(i).getParent().getId()).add(i);
						}
					}
					// i advances only after an item is fully added, so an item that throws is
					// logged, left out of itemList and takes no position.
					itemList.add(trimedItem);
					i++;
				} catch(Exception exx) {
					LOGGER.error("item id.... " + (item != null ? item.getId() : "item is null") + "\n....exp ...." + StringUtils.getTraceString(exx));
				}
			}
			
			response.put("planFeatureCount", planFeature);
			response.put("planStoriesCount", planStories);
			response.put("openLinksCount", openLinks);
			response.put("doneLinksCount", doneLinks);
			
			// Link types come from the first ALM configuration when present, otherwise from the
			// relationship types of tfsAlmConfigurations.
			if((tab3 || tab4) && board.getSession() != null) {
				if(board.getSession().getAlmConfigurations() != null && board.getSession().getAlmConfigurations().size() > 0) {
					response.put("jiraLinksTypes", almSyncService.retrieveJiraIssueLinkTypesList(board.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));
				} else if(board.getSession().getTfsAlmConfigurations() != null && board.getSession().getTfsAlmConfigurations().getAlmAccount() != null) {
					response.put("tfsLinksTypes", tfsUtils.getRelationShipTypes(board.getSession().getTfsAlmConfigurations().getAlmAccount()));
				}
			}
			
			// Direct mode: item log maps of these boards that have no tenant are saved back
			// through the repository before the two ranges are computed and returned.
			if(syncId == null) {
				if(PropertyValidator.isValid(bids)) {
					List<ItemLogMap> logMaps = itemLogMapRepository.findBySessionBoardIdInAndTenantIsNull(bids);
					if(PropertyValidator.isValid(logMaps)) {
						itemLogMapRepository.save(logMaps);
					}
				}
				response.put("currentRange", queryActivity(syncId, param, "currentRangeStart", "currentRangeEnd", mappedStatus, bids, trackingBid));
				response.put("lastRange", queryActivity(syncId, param, "lastRangeStart", "lastRangeEnd", mappedStatus, bids, trackingBid));
				return new ResponseEntity<Object>(response, HttpStatus.OK);
			}
			
			// push a first response without activity logs while the full report is calculated
			param.put("emptyLogs", "true");
			// emptyLogs makes queryActivity skip the log query and return its empty skeleton; this
			// first push is flagged refreshing and not completed.
			HashMap<String, Object> empty = queryActivity(syncId, param, "currentRangeStart", "currentRangeEnd", mappedStatus, bids, trackingBid);
			response.put("emptyLogs", empty);
			response.put("refreshing", true);
			ObjectMapper mapper = new ObjectMapper();
			pushResponseRepository.save(new PushResponse(requestId, mapper.writeValueAsString(response), false));
			
			response = new HashMap<>();
			param.remove("emptyLogs");
			// refreshData discards the stored result; if a stored result remains, only its key is
			// pushed and the calculation stops here.
			if(PropertyValidator.isValid(param.get("refreshData"))) {
				MongoSyncUtils.removeData(filePath, mongoConfig);
			}
			boolean exists = MongoSyncUtils.isDataFound(filePath, mongoConfig);
			if(exists) {
				onReportChartsResponse(syncId, "filePath", filePath, true);
				return new ResponseEntity<Object>(null, HttpStatus.OK);
			}
			
			// The second push flags updating before the log queries; the final response then
			// carries both ranges and reportDate, is stored through serializeObject under
			// filePath, and its key is pushed as completed.
			response.put("updating", true);
			pushResponseRepository.save(new PushResponse(requestId, response, false));
			response.put("currentRange", queryActivity(syncId, param, "currentRangeStart", "currentRangeEnd", mappedStatus, bids, trackingBid));
			response.put("lastRange", queryActivity(syncId, param, "lastRangeStart", "lastRangeEnd", mappedStatus, bids, trackingBid));
			response.put("reportDate", new Date());
			response.put("refreshing", false);
			response.put("updating", false);
			onReportChartsResponse(syncId, "filePath", serializeObject(syncId, response, filePath), true);
			return new ResponseEntity<Object>(null, HttpStatus.OK);
		} catch(Exception e) {
			// Errors go to the errSyncId channel, not to syncId.
			HashMap<String, Object> err = new HashMap<>();
			err.put("exception", e);
			onReportChartsResponse(param.get("errSyncId"), "error", err, true);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}

		/**
		 * Chooses item log actions from selectedTabIndex and passes them to getItemLogData for the
		 * logged-in user's tenant. archive is always included; "0" adds byStatus, "1" adds byPlan,
		 * byTC, byT, byC and byPoints, "-1" adds both sets, and other values add nothing. The
		 * tab1, tab2 and tab3 flags are written into param as "true" or "false" for queryActivity
		 * to read.
		 */
		private List<ItemLogMap> buildLogsQuery(HashMap<String, String> param, String startKey, String endKey, List<String> bids, Date start, Date end) {
    
      
          boolean tab1 = false, tab2 = false, tab3 = false;
          boolean boardIdExists = PropertyValidator.isValid(param.get("boardId"));          
          List<String> actions = new ArrayList<>();
          actions.add(UniquePrefix.archive.name());

          if(PropertyValidator.isValid(param.get("selectedTabIndex"))) {
              if("0".equals(param.get("selectedTabIndex"))) {
                              tab1 = true;
                              actions.add(UniquePrefix.byStatus.name());
              } else if("1".equals(param.get("selectedTabIndex"))) {
                              tab2 = true;
                              actions.add(UniquePrefix.byPlan.name());
                              actions.add(UniquePrefix.byTC.name());
                              actions.add(UniquePrefix.byT.name());
                              actions.add(UniquePrefix.byC.name());
                              actions.add(UniquePrefix.byPoints.name());
              } else if("2".equals(param.get("selectedTabIndex"))) {
                              // no extra log actions for this tab
              } else if("-1".equals(param.get("selectedTabIndex"))) {
                              tab1 = true;
                              actions.add(UniquePrefix.byStatus.name());                
                              tab2 = true;
                              actions.add(UniquePrefix.byPlan.name());
                              actions.add(UniquePrefix.byTC.name());
                              actions.add(UniquePrefix.byT.name());
                              actions.add(UniquePrefix.byC.name());
                              actions.add(UniquePrefix.byPoints.name());
              }
          }
          param.put("tab1", String.valueOf(tab1));
          param.put("tab2", String.valueOf(tab2));
          param.put("tab3", String.valueOf(tab3));          
          return getItemLogData(start, end, bids, actions, boardIdExists, UserContextUtil.getUserContext().getLoggedInUser().getTenant());
    }

    /*
     Item log maps in a time range, optionally filtered by boards and actions, with their item logs loaded
    */
    List<ItemLogMap> getItemLogData(Date start, Date end, List<String> bids, List<String> actions, boolean boardIdExists, String tenant) {

        // Finds item log maps with eventTime in [start, end), newest first, optionally on the
        // given boards and with an _id matching an action name, then replaces each id-only item
        // log with the full log loaded in one aggregation. A map whose log is archived, of another
        // tenant or absent ends with a null item log, which queryActivity skips. Cursor errors are
        // logged and the entries read so far are used.
        List<ItemLogMap> itemLogMaps = new LinkedList<>();

        BasicDBObject query = new BasicDBObject();

        query.put("eventTime", new BasicDBObject("$gte", start));
        // The upper bound sits in $and because putting eventTime again would replace the $gte
        // condition already held under that key.
        query.put("$and", Collections.singletonList(new BasicDBObject("eventTime", new BasicDBObject("$lt", end))));

        // boardIdExists only switches the board filter on; bids are converted to ObjectIds.
        if (boardIdExists) {
            query.put("sessionBoard.$id", new BasicDBObject("$in", KendisUtils.getListAsObjectIds(bids)));
        }

        if (PropertyValidator.isValid(actions)) {
        	 // The _id must contain one of the action names, case-insensitively and anywhere in
        	 // it; actions archive and byStatus give the pattern archive|byStatus.
        	 query.put("$or",
        			 Collections.singletonList(
                             new BasicDBObject(
                                 "_id", 
                                 new BasicDBObject(
                                         "$regex", String.join("|", actions)).append("$options", "i")
                                 )
                             )
                         );
        }

        query.put("archive", new BasicDBObject("$ne", true));
        query.put("tenant", tenant);
        BasicDBObject sort = new BasicDBObject("eventTime", -1);

        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(ItemLogMap.class));

        List<ObjectId> itemLogIds = new LinkedList<>();

        try (DBCursor cursor1 = collection.find(query).sort(sort)) {
            while (cursor1.hasNext()) {
                BasicDBObject obj = (BasicDBObject) cursor1.next();
                if (PropertyValidator.isValid(obj.get("itemLog"))) {
                    DBRef itemLogRef = (DBRef) obj.get("itemLog");
                    itemLogIds.add(new ObjectId(itemLogRef.getId().toString()));
                    ItemLogMap itemLogMap = new ItemLogMap();
                    ItemLog itemLog = new ItemLog(itemLogRef.getId().toString());
                    itemLogMap.setItemLog(itemLog);
                    itemLogMaps.add(itemLogMap);
                }
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        BasicDBObject matchQuery = new BasicDBObject(
            "$match",
            new BasicDBObject()
                .append("_id", new BasicDBObject("$in", itemLogIds))
                .append("tenant", tenant)
                .append("archive", false)
        );

        // One aggregation loads all referenced logs instead of one query per map entry.
        Map<String, ItemLog> itemLogByIdMap = getItemLogsFromIds(matchQuery, null);

        itemLogMaps.forEach(itemLogMap -> {
            final ItemLog itemLog = itemLogByIdMap.get(itemLogMap.getItemLog().getId());
            itemLogMap.setItemLog(itemLog);
        });

        return itemLogMaps;

    }

    /**
     * Returns item logs keyed by id, built from the $match stage, a fixed projection and an
     * optional sort stage. Exceptions from the aggregation are not caught here. The result keeps
     * the order in which the aggregation returns the logs, so a sort stage sets the map's order.
     */
    private Map<String, ItemLog> getItemLogsFromIds(BasicDBObject matchQuery, BasicDBObject sortStage) {

        Map<String, ItemLog> itemLogs = new LinkedHashMap<>();

        DBObject projection = new BasicDBObject(
            "$project", 
            new BasicDBObject()
                .append("_id", 1)
                .append("itemId", 1)
                .append("changes", 1)
                .append("detail", 1)
                .append("eventType", 1)
                .append("eventTime", 1)
        );

        List<DBObject> pipeline = new ArrayList<DBObject>(Arrays.asList(matchQuery, projection));

        if (PropertyValidator.isValid(sortStage)) pipeline.add(sortStage);


        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(ItemLog.class));

        // allowDiskUse lets large pipeline stages spill to disk instead of failing at the server's
        // memory limit.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(true).build();

        try (Cursor cursor = collection.aggregate(pipeline, ao)) {
            while (cursor.hasNext()) {
                BasicDBObject obj = (BasicDBObject) cursor.next();
                // The id is read through DBUtils.getIdFromDBObject; detail is set only when
                // present.
                String id = DBUtils.getIdFromDBObject(obj, "_id");
                ItemLog itemLog = new ItemLog(id);
                itemLog.setItemId(obj.getString("itemId"));
                itemLog.setEventType(obj.getString("eventType"));
                itemLog.setEventTime(obj.getDate("eventTime"));
                itemLog.setChanges(obj.getString("changes"));
                if (PropertyValidator.isValid(obj.get("detail"))) itemLog.setDetail(obj.get("detail"));
                itemLogs.put(itemLog.getId(), itemLog);
            }
        }

        return itemLogs;
    }

    /*

    Analyze item logs: status changes, team/container and scope changes, story points and dependencies

     */
    private HashMap<String, Object> queryActivity(String syncId, HashMap<String, String> param, String startKey, String endKey, HashMap<String, Status> mappedStatus, List<String> bids, String trackingBid) throws Exception{

        // Turns one range of item logs into chart data: status changes per team (status), team and
        // container moves and plan scope (TC, scope), story point changes (SPT) and dependency
        // changes (DEP), plus the teams seen. Logs arrive newest first and itemLatestActivity
        // keeps only the latest log per item and kind, so older changes of the same item are
        // ignored. Entries are log ids, or "<logId>,<linkIndex>" for links. With emptyLogs in
        // param only the empty skeleton comes back.
        long oneDay = Constants.ONE_DAY;

        // The range is parsed in the server's default time zone, unlike the GMT dates in
        // applyFilterOnQuery; the end date gains one day so it is included.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        Date start = sdf.parse(param.get(startKey));
        Date end = sdf.parse(param.get(endKey));
        end = new Date(end.getTime() + oneDay);

        List<ItemLogMap> logs = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        Map<String, Object> teams = new HashMap<>();

        // changes is stored as a JSON string and parsed into a map for each log.
        Gson gsonExclusive = new Gson(); 
        java.lang.reflect.Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

        Map<String, Object> byStatus = new HashMap<>();
        Map<String, Object> bySPT = new HashMap<>();
        bySPT.put("indices", new ArrayList<>());
        bySPT.put("sum", 0d);

        Map<String, Object> byTC = new HashMap<>();
        byTC.put("indices", new ArrayList<>());
        byTC.put("indicesTeamChanged", new ArrayList<>());
        byTC.put("indicesContainerChanged", new ArrayList<>());

        Map<String, Object> byScope = new HashMap<>();
        byScope.put("indices", new ArrayList<>());

        Map<String, Object> byDep = new HashMap<>();
        byDep.put("indicesDep_Open", new ArrayList<>());
        byDep.put("indicesAddedDep_Open", new ArrayList<>());
        byDep.put("indicesDep_Resolved", new ArrayList<>());
        byDep.put("indicesAddedDep_Resolved", new ArrayList<>());

        Map<String, String> itemLatestActivity = new HashMap<>();

        HashMap<String, Object> response = new HashMap<>();
        response.put("status", byStatus);
        response.put("teams", teams);
        response.put("TC", byTC);
        response.put("SPT", bySPT);
        response.put("scope", byScope);
        response.put("DEP", byDep);

        boolean tab1 = false, tab2 = false, tab3 = false;
        if (!param.containsKey("emptyLogs")) {

            logs = buildLogsQuery(param, startKey, endKey, bids, start, end);
            tab1 = Boolean.parseBoolean(param.get("tab1"));
            tab2 = Boolean.parseBoolean(param.get("tab2"));
            tab3 = Boolean.parseBoolean(param.get("tab3"));
        }

        String logId = null;

        for (ItemLogMap itemLogMap: logs) {

            ItemLog itemLog = itemLogMap.getItemLog();

            if (!PropertyValidator.isValid(itemLog)) continue;

            ids.add(itemLog.getItemId());

            Map<String, Object> changes = gsonExclusive.fromJson(itemLog.getChanges(), mapType);
            logId = itemLog.getId();

            if (itemLog.getDetail() != null) {

                Map<String, Object> item = (Map<String, Object>) itemLog.getDetail();
                String itemId = (String) item.get("id");
                String originItemId = (String) item.get("originItemId");
                if (originItemId != null) itemId = originItemId; //use originItemId for all uniques
                String itemType = (String) item.get("type");
                Double itemStoryPoints = (Double) item.get("storyPoints");
                List<Map<String, Object>> itemLinks = (List<Map<String, Object>>) item.get("itemLinks");
                List<Map<String, Object>> itemTcList = (List<Map<String, Object>>) item.get("teamContainers");
                Object status = item.get("status");

                // Keys in itemLatestActivity are an action prefix plus the item identity, for
                // example byStatus followed by the item id; link keys use the link's identity
                // instead.
                String uniqueByStatus = ItemLog.UniquePrefix.byStatus.name() + itemId;
                String uniqueByTC = ItemLog.UniquePrefix.byTC.name() + itemId;
                String uniqueByT = ItemLog.UniquePrefix.byT.name() + itemId;
                String uniqueByC = ItemLog.UniquePrefix.byC.name() + itemId;
                String uniqueByPlan = ItemLog.UniquePrefix.byPlan.name() + itemId;
                String uniqueByPoints = ItemLog.UniquePrefix.byPoints.name() + itemId;
                String uniqueByLinks = ItemLog.UniquePrefix.byLinks.name(); //no need for uniqueness in links

                String _event = itemLog.getEventType();

                // An archiving delete marks every kind as seen for the item, so none of its older
                // changes are counted.
                if (_event.equals(EnumActivityType.DELETED.getCode()) && Boolean.TRUE.equals(changes.get(ItemLog.Changes.archive.name()))) {
                    itemLatestActivity.put(uniqueByStatus, "1");
                    itemLatestActivity.put(uniqueByTC, "1");
                    itemLatestActivity.put(uniqueByT, "1");
                    itemLatestActivity.put(uniqueByC, "1");
                    itemLatestActivity.put(uniqueByPlan, "1");
                    itemLatestActivity.put(uniqueByPoints, "1");
                }


                if (tab1) {
                    //Status change events
                    if (itemLatestActivity.get(uniqueByStatus) == null && changes.get(ItemLog.Changes.status.name()) != null && status != null && status instanceof Map) {
                        // The graph key is "<category>_<type>" from the item's status at log time;
                        // the log is counted for each of the item's teams and for "ALL".
                        countChangesByTeams(String.valueOf(logId), itemTcList, ((Map) status).get("category") + "_" + itemType, uniqueByStatus, itemLatestActivity, teams, byStatus);
                    }
                }


                if (tab2) {

                    //fetch sessionBoardState
                    Map<String, Object> state = (Map<String, Object>) item.get("sessionBoardState");
                    boolean isTracking = false;
                    boolean extraLog = false;


                    //check tc activities
                    try {
                        // A log counts as tracked when its board state sequence is above 1, or
                        // when the detail has no board state and a tracking board was given; a
                        // sequence that cannot be cast to int is logged and left untracked.
                        if (PropertyValidator.isValid(state) && PropertyValidator.isValid(state.get("sequence")) && (int) state.get("sequence") > 1) {
                            isTracking = true;
                        } else if (state == null) {
                            isTracking = trackingBid != null; //no session board state: track everything when a tracking board is given
                        }
                    } catch (Exception exx) {
                        LOGGER.error("item id.... " + (item != null ? item.get("_id") : "item is null") + "\n" + "....exp ...." + StringUtils.getTraceString(exx));
                    }

                    //Scope by teams and releases
                    if (itemLatestActivity.get(uniqueByPlan) == null && changes.get(ItemLog.Changes.teamContainers.name()) != null
                            && PropertyValidator.isValid(itemTcList) && isTracking && (changes.get(ItemLog.Changes.teamChanged.name()) != null
                            || Item.Type.Feature.name().equals(itemType))) {
                        // Plan scope: a team container change together with a team change, or any
                        // team container change on a feature, counts under scope_<type>.
                        countChangesByTeams(String.valueOf(logId), itemTcList, "scope_" + itemType, uniqueByPlan, itemLatestActivity, teams, byTC);
                    }

                    //Scope by features
                    if (isTracking) {

                        // A delete that is not an archive, or a bulk event with phoenixSequence
                        // false, counts as leaving the team container; stories then record a team
                        // and a container change, other items a scope change.
                        boolean tcRemoved = false;
                        if (_event.equals(EnumActivityType.DELETED.getCode()) && !Boolean.TRUE.equals(changes.get(ItemLog.Changes.archive.name()))) {
                            tcRemoved = true;
                        } else if (_event.equals(EnumActivityType.BULK.getCode()) && Boolean.FALSE.equals(changes.get(ItemLog.Changes.phoenixSequence.name()))) {
                            tcRemoved = true;
                        }

                        //if team container removed, then dont check other changes in tc
                        if (tcRemoved) {
                            if (Item.Type.UserStory.name().equals(itemType)) {
                                if (itemLatestActivity.get(uniqueByT) == null) {
                                    ((List<String>) byTC.get("indicesTeamChanged")).add(logId);
                                    itemLatestActivity.put(uniqueByT, "1");
                                }
                                if (itemLatestActivity.get(uniqueByC) == null) {
                                    ((List<String>) byTC.get("indicesContainerChanged")).add(logId);
                                    itemLatestActivity.put(uniqueByC, "1");
                                }
                            } else if (itemLatestActivity.get(uniqueByTC) == null && (tcRemoved || (changes.get(ItemLog.Changes.phoenixSequence.name()) != null && item.get(ItemLog.Changes.phoenixSequence.name()) != null))) {
                                ((List<String>) byScope.get("indices")).add(logId);
                                // Stored as "<getPhoenixId>_<logId>" so a later, older log with
                                // the same id can find and withdraw this entry.
                                itemLatestActivity.put(uniqueByTC, getPhoenixId(item) + "_" + logId);
                            }
                        } else {

                            // A changed phoenixSequence counts once per item as a scope change; a
                            // second such log sets extraLog for the clean-up below.
                            if (changes.get(ItemLog.Changes.phoenixSequence.name()) != null && item.get(ItemLog.Changes.phoenixSequence.name()) != null) {

                                if (itemLatestActivity.get(uniqueByTC) == null) {
                                    ((List<String>) byScope.get("indices")).add(logId);
                                    itemLatestActivity.put(uniqueByTC, getPhoenixId(item) + "_" + logId);
                                } else {
                                    extraLog = true;
                                }
                            }

                            //by TC

                            if ((itemLatestActivity.get(uniqueByT) == null || itemLatestActivity.get(uniqueByC) == null) &&
                                    (PropertyValidator.isValid(itemTcList) || _event.equals(EnumActivityType.BULK.getCode()))
                                    && (changes.get(ItemLog.Changes.containerChanged.name()) != null || changes.get(ItemLog.Changes.teamChanged.name()) != null)) {

                                ((List<String>) byTC.get("indices")).add(logId);

                                // Team and container changes are stored as
                                // "<teamOrContainerId>_<logId>" when the first team container is
                                // known, so the clean-up can match them by id.
                                if (itemLatestActivity.get(uniqueByT) == null && changes.get(ItemLog.Changes.teamChanged.name()) != null) {
                                    ((List<String>) byTC.get("indicesTeamChanged")).add(logId);
                                    itemLatestActivity.put(uniqueByT, "1");

                                    if (itemTcList.size() > 0 && itemTcList.get(0) != null && itemTcList.get(0).get("team") != null)
                                        itemLatestActivity.put(uniqueByT, getObjectIdInTC((Map<String, Object>) itemTcList.get(0).get("team")) + "_" + logId);
                                }

                                if (itemLatestActivity.get(uniqueByC) == null && changes.get(ItemLog.Changes.containerChanged.name()) != null) {
                                    ((List<String>) byTC.get("indicesContainerChanged")).add(logId);
                                    itemLatestActivity.put(uniqueByC, "1");

                                    if (itemTcList.size() > 0 && itemTcList.get(0) != null && itemTcList.get(0).get("container") != null)
                                        itemLatestActivity.put(uniqueByC, getObjectIdInTC((Map<String, Object>) itemTcList.get(0).get("container")) + "_" + logId);
                                }

                                // uniqueByTC here holds the bare log id with no "_", so the
                                // clean-up's split yields one part and leaves this entry alone.
                                itemLatestActivity.put(uniqueByTC, logId + "");
                            }
                        }

                        //By Story Point total
                        if (Item.Type.UserStory.name().equals(itemType) && itemLatestActivity.get(uniqueByPoints) == null && !EnumActivityType.CREATED.getCode().equals(_event) && changes.get(ItemLog.Changes.storyPoints.name()) != null) {
                            // Adds the story's current points from the log detail, not the
                            // difference, once per story from its newest such log. Example:
                            // stories at 3 and 5 points give a sum of 8.0.
                            bySPT.put("sum", (itemStoryPoints == null ? 0d : itemStoryPoints) + (Double) bySPT.get("sum"));
                            ((List<String>) bySPT.get("indices")).add(logId);
                            itemLatestActivity.put(uniqueByPoints, "1");
                        }

                    } else if (state != null) { //sequence not above 1

                        // Untracked logs with a board state: the first for an item sets extraLog
                        // and records "<id>old"; the next with sequence 1 records "<id>1" without
                        // extraLog; a further sequence-1 log finds "<id>1" and sets extraLog
                        // again.
                        String oldStateLog = itemId + "" + state.get("sequence");

                        if (itemLatestActivity.containsKey(oldStateLog)) {
                            extraLog = true;
                        } else if (!itemLatestActivity.containsKey(itemId + "old")) {
                            extraLog = true;
                            oldStateLog = itemId + "old";
                        }

                        itemLatestActivity.put(oldStateLog, "1");
                    }

                    //Remove extra logs from the list
                    if (extraLog) {

                        // Withdraws a counted scope, team or container entry when its recorded id
                        // equals this log's getPhoenixId, team or container id; the entry is
                        // removed by its log id and the unique key cleared so an older log may
                        // count again.
                        String[] seq_index = null;
                        List<String> parsed = null;

                        //byTC
                        if (itemLatestActivity.containsKey(uniqueByTC)) {
                            seq_index = itemLatestActivity.get(uniqueByTC).split("_");
                            parsed = (List<String>) byScope.get("indices");
                            if (parsed != null && parsed.size() > 0 && seq_index.length > 1 && getPhoenixId(item).equals(seq_index[0])) {
                                parsed.remove(seq_index[1]);
                                itemLatestActivity.remove(uniqueByTC);
                            }
                        }

                        if (Item.Type.UserStory.name().equals(itemType)) {

                            //byT
                            if (itemLatestActivity.containsKey(uniqueByT)) {
                                seq_index = itemLatestActivity.get(uniqueByT).split("_");
                                parsed = (List<String>) byTC.get("indicesTeamChanged");
                                if (parsed != null && parsed.size() > 0 && seq_index.length > 1 && itemTcList != null && itemTcList.size() > 0 && getObjectIdInTC((Map<String, Object>) itemTcList.get(0).get("team")).equals(seq_index[0])) {
                                    parsed.remove(seq_index[1]);
                                    itemLatestActivity.remove(uniqueByT);
                                }
                            }

                            //byC
                            if (itemLatestActivity.containsKey(uniqueByC)) {
                                seq_index = itemLatestActivity.get(uniqueByC).split("_");
                                parsed = (List<String>) byTC.get("indicesContainerChanged");
                                if (parsed != null && parsed.size() > 0 && seq_index.length > 1 && itemTcList != null && itemTcList.size() > 0 && getObjectIdInTC((Map<String, Object>) itemTcList.get(0).get("container")).equals(seq_index[0])) {
                                    parsed.remove(seq_index[1]);
                                    itemLatestActivity.remove(uniqueByC);
                                }
                            }
                        }
                    }
                }

                // Dependency rows are built only for logs whose changes mark itemLinks and whose
                // detail carries links.
                if (tab3) {
                    //dependent items row
                    // to handle itemlinks efficiently, take care of latest activities
                    if (changes.get(ItemLog.Changes.itemLinks.name()) != null && itemLinks != null && itemLinks.size() > 0) {
                        for (int i = 0; i < itemLinks.size(); i++) {
                            Map<String, Object> link = itemLinks.get(i);
                            if (link != null) {

                                // Links are identified by originItemId or id, so copies of a link
                                // on several boards share one key.
                                String originLinkId = (String) link.get("originItemId");
                                if (!PropertyValidator.isValid(originLinkId)) originLinkId = (String) link.get("id");
                                String uniquKey = uniqueByLinks + originLinkId;
                                //derive link status from the workflow status category
                                if (link.containsKey("wfStatus")) {
                                    Map<String, String> map = (Map<String, String>) link.get("wfStatus");
                                    // wfStatus, when present, overrides status: category Done
                                    // becomes Resolved and anything else Open, giving graph keys
                                    // Dep_Resolved or Dep_Open.
                                    link.put("status", "Done".equals(map.get("category")) ? "Resolved" : "Open");
                                }
                                String graphKey = "Dep_" + link.get("status");
                                String loc;

                                loc = logId + "," + i;


                                //book latest activity in logId,i format
                                if (itemLatestActivity.get(uniquKey) == null && Boolean.TRUE.equals(changes.get(ItemLog.Changes.itemLinks.name()))) {

                                    // src_tid and trg_tid join team id and container id of the
                                    // first team container, so the target is counted only when it
                                    // sits in another team or container than the source.
                                    String src_tid = null, trg_tid = null;

                                    Map<String, Object> linkedItem = (Map<String, Object>) link.get("sourceItem");
                                    if (linkedItem != null) {
                                        List<Map<String, Object>> tc = (List<Map<String, Object>>) linkedItem.get("teamContainers");
                                        if (tc != null && tc.size() > 0) {
                                            src_tid = (String) ((Map<String, Object>) tc.get(0).get("team")).get("id");
                                            src_tid = src_tid + (String) ((Map<String, Object>) tc.get(0).get("container")).get("id");
                                        }

                                        countChangesByTeams(loc, tc, graphKey, uniquKey, itemLatestActivity, teams, byDep);
                                    }

                                    linkedItem = (Map<String, Object>) link.get("targetItem");
                                    if (linkedItem != null) {
                                        List<Map<String, Object>> tc = (List<Map<String, Object>>) linkedItem.get("teamContainers");
                                        if (tc != null && tc.size() > 0) {
                                            trg_tid = (String) ((Map<String, Object>) tc.get(0).get("team")).get("id");
                                            trg_tid = trg_tid + (String) ((Map<String, Object>) tc.get(0).get("container")).get("id");
                                        }
                                        //count the target only when it sits in another team/container than the source
                                        if (!Objects.equals(src_tid, trg_tid)) {
                                            countChangesByTeams(loc, tc, graphKey, uniquKey, itemLatestActivity, teams, byDep);
                                        }
                                    }

                                    // createdOn is epoch milliseconds; a link created inside the
                                    // range, both ends inclusive with end already a day later,
                                    // also goes into indicesAdded<graphKey>.
                                    Long createdOn = (Long) link.get("createdOn");
                                    if (createdOn != null && createdOn >= start.getTime() && createdOn <= end.getTime()) {
                                        ((List<String>) byDep.get("indicesAdded" + graphKey)).add(loc);
                                    }

                                    ((List<String>) byDep.get("indices" + graphKey)).add(loc);
                                }

                                itemLatestActivity.put(uniquKey, "1"); //track only links, not the team containers in them
                            }
                        }
                    }
                }

            }
        }

        return response;
    }

    //returns the phoenix container id, or an empty string when there is no phoenix team container
    private String getPhoenixId(Map<String, Object> item) {

        Map<String, Object> object = (Map<String, Object>) item.get("phoenixTC");

        if (object != null) {
            object = (Map<String, Object>) object.get("container");
            if (object.containsKey("originItemId")) {
                return (String) object.get("originItemId");
            } else {
                return (String) object.get("id");
            }
        }

        return "";
    }

    private String getObjectIdInTC(Map<String, Object> object) {

        // Returns originItemId when present, else id, and "" for null, so copies of a team or
        // container compare equal to their origin.
        if (object != null) {
            if (object.containsKey("originItemId")) {
                return (String) object.get("originItemId");
            } else {
                return (String) object.get("id");
            }
        }
        return "";
    }

      /**
       * Appends index to the list kept for each distinct team of the team container list under
       * chartData[graphKey], always also to the "ALL" list, registers every team map in teams, and
       * marks uniquKey as seen. Example: teams T1, T1, T2 and index "L9" add "L9" once to T1, once
       * to T2 and once to ALL.
       */
      private void countChangesByTeams(String index, List<Map<String, Object>> itemTcList, String graphKey, String uniquKey,
      Map<String, String> itemLatestActivity, Map<String, Object> teams, Map<String, Object> chartData) {
    @SuppressWarnings("unchecked")
    HashMap<String, Object> chartMap = (HashMap<String, Object>) chartData.get(graphKey);
    if (chartData.get(graphKey) == null) {
      chartMap = new HashMap<>();
    }
    String tid = null;
    HashMap<String, Boolean> tcMap = new HashMap<>();
    if (itemTcList != null) {
      for (int i = 0; i < itemTcList.size(); i++) {
        Map<String, Object> tm = (Map<String, Object>) itemTcList.get(i).get("team");
        if (tm != null) {
          tid = (String) tm.get("id");
          // tcMap stops the same team being counted twice for one log.
          if (tcMap.get(tid) == null) {
            teams.put(tid, tm);
            List<String> cat = (ArrayList<String>) chartMap.get(tid);
            if (cat == null) {
              cat = new ArrayList<String>();
            }
            cat.add(index);
            chartMap.put(tid, cat);
            tcMap.put(tid, true);
          }
        }
      }
    }
    tid = "ALL";
    Map<String, Object> tm = new HashMap<>();
    tm.put("id", tid);
    teams.put(tid, tm);
    List<String> cat = (ArrayList<String>) chartMap.get(tid);
    if (cat == null) {
      cat = new ArrayList<String>();
    }
    cat.add(index);
    chartMap.put(tid, cat);
    tcMap.clear();
    tcMap = null;
    chartData.put(graphKey, chartMap);
    itemLatestActivity.put(uniquKey, "1");
  }

      /**
       * For each item id key in the body, finds the newest item log with a detail among the given
       * log ids; keys must be item ids and values log ObjectIds, and a log whose itemId is not a
       * key is ignored. The result sits under the path's action name.
       */
      @RequestMapping(value = "/last/{action}/values", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> getLastValues(@RequestBody HashMap<String, ObjectId> param,
      @PathVariable String action) {
    try {
      HashMap<String, Object> map = new HashMap<>();
      Collection<ObjectId> ids = param.values();
      if (PropertyValidator.isValid(ids)) {
        Query query = new Query();
        query.addCriteria(Criteria.where("detail").ne(null));
        query.addCriteria(Criteria.where("_id").in(ids));
        query.with(new Sort(Sort.Direction.DESC, "eventTime"));
        List<ItemLog> logs = mongoTemplate.find(query, ItemLog.class);
        for (ItemLog itemLog : logs) {
          // Logs arrive newest first, so the first log per item wins.
          if (param.get(itemLog.getItemId()) != null && map.get(itemLog.getItemId()) == null) {
            map.put(itemLog.getItemId(), itemLog);
          }
        }
      }
      HashMap<String, Object> response = new HashMap<>();
      response.put(action, map);
      return new ResponseEntity<Object>(response, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }

      /**
       * For each item in mapLogs (item id to epoch milliseconds), finds its newest log before that
       * time whose changes contain the path's action, plus old-state items. Logs are preselected
       * by a case-insensitive literal match of "<action>": in the changes text. oldStateItems are
       * the items with these originItemIds on the session's board at the given state sequence.
       */
      @RequestMapping(value = "/last1/{action}/values", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> getLastValues1(@RequestBody HashMap<String, Object> param,
      @PathVariable String action) {
    try {
      HashMap<String, Object> map = new HashMap<>();
      HashMap<String, Long> mapLogs = (HashMap<String, Long>) param.get("mapLogs");
      if (PropertyValidator.isValid(mapLogs)) {
        Set<String> ids = mapLogs.keySet();
        Gson gsonExclusive = new Gson();
        java.lang.reflect.Type mapType = new TypeToken<Map<String, Object>>() {
        }.getType();
        if (PropertyValidator.isValid(ids)) {
          BasicDBObject query = new BasicDBObject();
          query.put("detail", new BasicDBObject("$ne", null));
          query.put("itemId", new BasicDBObject("$in", ids));
          query.put("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
          query.put("archive", false);
          List<String> actions = new ArrayList<>();
          if (PropertyValidator.isValid(action)) {
            // the action name is matched literally, not as a pattern
            actions.add(Pattern.quote("\"" + action + "\":"));
            if (actions.size() > 0) {
              query.put("$or", Collections.singletonList(new BasicDBObject("changes",
                  new BasicDBObject("$regex", String.join("|", actions)).append("$options", "i"))));
            }
          }
          BasicDBObject matchStage = new BasicDBObject("$match", query);
          BasicDBObject sortStage = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
          Map<String, ItemLog> logs = getItemLogsFromIds(matchStage, sortStage);
          SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
          for (ItemLog itemLog : logs.values()) {
            if ((mapLogs.get(itemLog.getItemId()) != null
                && (itemLog.getEventTime().getTime() < mapLogs.get(itemLog.getItemId())) && map.get(itemLog.getItemId()) == null)) {
              // Same day means equal dd-MMM-yyyy text in the server's zone; such logs are skipped
              // when their detail shows a board state sequence above 1 and a duplicateOfId.
              if (sdf.format(itemLog.getEventTime()).equals(sdf.format(mapLogs.get(itemLog.getItemId())))) {
                Map<String, Object> item = (Map<String, Object>) itemLog.getDetail();
                Map<String, Object> state = (Map<String, Object>) item.get("sessionBoardState");
                if (state != null && ((Integer) state.get("sequence")).intValue() > 1 && item.get("duplicateOfId") != null) {
                  continue;
                }
              }
              Map<String, Object> changes = (Map<String, Object>) gsonExclusive.fromJson(itemLog.getChanges(),
                  mapType);
              // The text match can also hit a nested key of the same name, so the parsed top-level
              // changes map is checked.
              if (changes.get(action) != null) {
                map.put(itemLog.getItemId(), itemLog);
              }
            }
          }
        }
      }
      List<String> ids = (List<String>) param.get("ids");
      List<Item> oldStateItems = null;
      if (PropertyValidator.isValid(ids)) {
        Session s = new Session();
        s.setId((String) param.get("sessionId"));
        // An unknown state sequence or no board in that state leaves oldStateItems as an empty
        // list in the response.
        State state = stateRepository.findOneBySequence((Integer) param.get("stateSequence"));
        if (PropertyValidator.isValid(state)) {
          SessionBoard sb = sessionBoardRepository.findOneBySessionAndState(s, state);
          if (PropertyValidator.isValid(sb)) {
            List<String> sbIds = new ArrayList<>();
            sbIds.add(sb.getId());
            oldStateItems = itemRepository.findByOriginItemIdInAndSessionBoardsIdIn(ids, sbIds);
          }
        }
      }
      HashMap<String, Object> response = new HashMap<>();
      response.put(action, map);
      if (PropertyValidator.isValid(oldStateItems)) {
        response.put("oldStateItems", oldStateItems);
      } else {
        response.put("oldStateItems", new ArrayList<Item>());
      }
      return new ResponseEntity<Object>(response, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }

      /**
       * Lead-time or added-in-session chart data for boards over a date range; the end date gains
       * one day of 86,400,000 ms so it is included. "LeadTime" passes the test field parsed as an
       * int, any other chart passes it as a boolean. Errors are put under kendisError and still
       * answered with 200.
       */
      @RequestMapping(value = "/lead-time", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> loadBoardCFG(@RequestBody HashMap<String, Object> requestBody) {
    HashMap<String, Object> responseJson = new HashMap<String, Object>();
    try {
      String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
      List<ObjectId> bids = KendisUtils.getListAsObjectIds((List<String>) requestBody.get("sessionBoard.$id"));
      long oneDay = 1000 * 60 * 60 * 24;
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
      Date start = sdf.parse((String) requestBody.get("start"));
      Date end = sdf.parse((String) requestBody.get("end"));
      end = new Date(end.getTime() + oneDay);
      String chart = (String) requestBody.get("chart");
      if ("LeadTime".equals(chart)) {
        responseJson.put("result", customRepositoryImpl.findItemLog(tenant, start, end, "status", "sessionBoard.$id",
            bids, ItemLog.class, Integer.parseInt((String) requestBody.get("test"))));
      } else {
        responseJson.put("result", customRepositoryImpl.findItemLogForAddedInSession(tenant, start, end,
            "sessionBoard.$id", bids, ItemLog.class, Boolean.parseBoolean((String) requestBody.get("test"))));
      }
    } catch (Exception e) {
      String err = StringUtils.getTraceString(e);
      LOGGER.error(err);
      responseJson.put("kendisError", e);
    }
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }

      /**
       * The service builds the whole ResponseEntity; only exceptions are mapped to 400 here.
       */
      @RequestMapping(value = "/exportChartdetail/{type}", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> exportChartDetail(@PathVariable("type") String type,
      @RequestBody HashMap<String, Object> requestBody) {
    try {
      return exportService.exportChartDetail(type, requestBody);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }

      /**
       * HTTPS when the redirect.from.http.server.port property is set, else HTTP; used for the
       * links in the weekly report mail.
       */
      private String getHttpScheme() {
    if (env.getProperty("redirect.from.http.server.port") != null) {
      return "https";
    }
    return "http";
  }

      /**
       * Runs at minute 0 of every hour and sends due weekly report mails in production or when
       * isLocalDeployment is "true".
       */
      @Scheduled(cron = "0 0 * * * *")
  public void processReports() {
    if (SystemUtil.isProductionEnv() || env.getProperty("isLocalDeployment").equals("true")) {
      notifyReports(null);
    }
  }

      /**
       * Returns the server time zone, the newest notification setting of the given board that
       * lists the current user, and the company users allowed into the given workspace, reduced to
       * id, full name, ALM credentials and active flag.
       */
      @RequestMapping(value = "/notification-setting", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> getNotificationSetting(@RequestBody HashMap<String, String> param) {
    HashMap<String, Object> response = new HashMap<>();
    response.put("serverTimeZone", AlmUtils.getServerTimeZone());
    ReportChart reportChart = null;
    try {
      User user = UserContextUtil.getUserContext().getLoggedInUser();
      String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
      String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
      if (PropertyValidator.isValid(param.get("sessionBoardId"))) {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionBoard.$id")
            .is(new ObjectId(param.get("sessionBoardId"))));
        List<ObjectId> ids = KendisUtils.getListAsObjectIds(user.getId());
        query.addCriteria(Criteria.where("users.$id").in(ids));
        query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
        reportChart = mongoTemplate.findOne(query, ReportChart.class);
        response.put("notification", reportChart);
      }
      if (PropertyValidator.isValid(param.get("workSpaceId"))) {
        // Users come through the projection of
        // nativeFindByUserCompanies_Company_IdAndUserCompanies_isArchive, so only its fields are
        // filled before the workspace filter.
        List<WorkSpaceAccessRole> ws_access = accessRoleRepository
            .findByWorkSpace(new WorkSpace(param.get("workSpaceId")));
        List<User> company_users = nativeFindByUserCompanies_Company_IdAndUserCompanies_isArchive(cid, tenant, false,
            null);
        List<User> users = KendisUtils.filterUsersByWorkSpace(cid, company_users, ws_access);
        List<UserVO> userVos = users.stream().map(dbUser -> {
          UserVO userVO = new UserVO();
          userVO.setId(dbUser.getId());
          userVO.setFullName(dbUser.getFullName());
          userVO.setAlmCredentials(dbUser.getAlmCredentials());
          userVO.setIsActive(dbUser.getIsActive());
          return userVO;
        }).collect(Collectors.toList());
        response.put("users", userVos);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
    return new ResponseEntity<Object>(response, HttpStatus.OK);
  }

      /**
       * Saves the notification setting as posted and returns the saved object; an error answers
       * 400 with the exception and is not logged.
       */
      @RequestMapping(value = "/notification-save", method = RequestMethod.POST)
  public @ResponseBody ResponseEntity<Object> saveForNotication(@RequestBody ReportChart notification) {
    try {
      HashMap<String, Object> response = new HashMap<>();
      notification = reportChartRepository.save(notification);
      response.put("notification", notification);
      return new ResponseEntity<Object>(response, HttpStatus.OK);
    } catch (Exception e) {
      return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
    }
  }

      /**
       * Sends weekly report mails for the charts due now, or only for testId when given. Due
       * charts match the current weekday name and hour and have lastDate on or after today. Each
       * chart yields an HTML link for the period from today to six days on, or to the session end
       * date; a user's links are joined with <br/>, and a mail goes to each listed user with an
       * email. The body is the user-to-links map; failures return null.
       */
      @RequestMapping(value = "/notify", method = RequestMethod.GET)
  public @ResponseBody ResponseEntity<Object> notifyReports(@RequestParam(name = "testId") String testId) {
    try {
      String[] days = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
      Calendar cal = Calendar.getInstance();
      String day = days[cal.get(Calendar.DAY_OF_WEEK) - 1];
      // The hour comes from the server's default time zone and is compared with the stored hourGMT
      // value.
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      LOGGER.debug("Running process Report..........................................current hour : " + day + " " + hour
          + "." + cal.get(Calendar.MINUTE));
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      Date startDate = cal.getTime();
      SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
      String reportStart = f.format(startDate);
      // 6 × 24 hours from today's midnight; a run on a Monday ends the default range on the
      // following Sunday.
      cal.add(Calendar.HOUR, 6 * 24);
      Date endDate = cal.getTime();
      String reportEnd = f.format(endDate);
      Query query = new Query();
      if (PropertyValidator.isValid(testId)) {
        query.addCriteria(Criteria.where("_id").is(new ObjectId(testId)));
      } else {
        query.addCriteria(Criteria.where("day").is(day));
        query.addCriteria(Criteria.where("hourGMT").is(hour));
      }
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
      query.addCriteria(Criteria.where("lastDate").gte(sdf.parse(reportStart)));
      List<ReportChart> reportCharts = mongoTemplate.find(query, ReportChart.class);

      HashMap<String, String> linksMap = new HashMap<>();

      if (PropertyValidator.isValid(reportCharts)) {
        Set<String> uids = new HashSet<>();
        List<User> users = new ArrayList<>();
        LOGGER.info("..........................................repors to send : " + reportCharts.size());
        for (ReportChart reportChart : reportCharts) {
          Company comp = reportChart.getCompany();
          // Links point to the company's subdomain on server.domain; a local deployment uses the
          // current company's URL instead.
          String baseUrl = getHttpScheme() + "://" + comp.getUrlPrefix() + "." + env.getProperty("server.domain");
          if (env.getProperty("isLocalDeployment").equals("true")) {
            baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
          }
          String rangeEnd = reportEnd;
          String title = "Weekly Report";
          if (reportChart.getSessionBoard().getSession() != null) {
            if (reportChart.getSessionBoard().getSession().getEndDate() != null) {
              rangeEnd = f.format(reportChart.getSessionBoard().getSession().getEndDate());
            }
            title = "Weekly Report</a> of <a target='_blank' href='" + baseUrl + "/session?id="
                + reportChart.getSessionBoard().getId() + "' >"
                + reportChart.getSessionBoard().getSession().getTitle();
          }
          // Set on the chart object only for building the mail; the chart is not saved here.
          reportChart.setLink("<a href='" + baseUrl + "/charts?print=1&id=" + reportChart.getSessionBoard().getId()
              + "&start=" + reportStart + "&end=" + rangeEnd + "' target='_blank'>" + title + "</a>");
          List<User> sendTo = reportChart.getUsers();
          if (PropertyValidator.isValid(sendTo)) {
            for (User user : sendTo) {
              uids.add(user.getId());
              // A user on several charts gets all their links in one string.
              if (linksMap.get(user.getId()) == null) {
                linksMap.put(user.getId(), reportChart.getLink());
              } else {
                linksMap.put(user.getId(), linksMap.get(user.getId()) + "<br/>" + reportChart.getLink());
              }
              users.add(user);
            }
          }
        }
        if (PropertyValidator.isValid(users)) {
          for (User user : users) {
            if (PropertyValidator.isValid(user.getEmail())) {
              String links = linksMap.get(user.getId());
              if (links != null) {
                HashMap<String, Object> mailParam = new HashMap<String, Object>();
                mailParam.put("firstname", user.getFirstName());
                mailParam.put("links", links);
                mailSender.sendMail(user.getEmail(), "Weekly Report Notification", "weeklyReportTemplate", mailParam,
                    true);
              }
            }
          }
        }
      }
      return new ResponseEntity<Object>(linksMap, HttpStatus.OK);
    } catch (Exception e) {
      LOGGER.error(StringUtils.getTraceString(e));
      return null;
    }
  }

      /**
       * Sends a ReportCharts push carrying payload under payloadKey; a null syncId does nothing. A
       * syncId "<channel>#<requestId>" puts the channel in metaMap and stores the message as a
       * PushResponse with the completion flag; without a request id it goes out through PushSender
       * at once. Errors are logged and not rethrown.
       */
      private void onReportChartsResponse(String syncId, String payloadKey, Object payload, Boolean responseCompleted) {
    try {
      if (syncId == null) {
        return;
      }
      String requestId = null;
      if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
        String[] syncIdArray = syncId.split("#");
        syncId = syncIdArray[0];
        requestId = syncIdArray[1];
      }
      HashMap<String, Object> pushJson = new HashMap<String, Object>();
      pushJson.put("type", "Board");
      pushJson.put("push", "Self");
      pushJson.put("done", true);
      pushJson.put(payloadKey, payload);
      pushJson.put("metaMap", "{\"event\":\"ReportCharts\", \"syncId\":\"" + syncId + "\"}");
      ObjectMapper mapper = new ObjectMapper();
      if (!PropertyValidator.isValid(requestId)) {
        PushSender.sendMsg(mapper.writeValueAsString(pushJson));
      } else {
        pushResponseRepository.save(new PushResponse(requestId, mapper.writeValueAsString(pushJson), responseCompleted));
      }
    } catch (Exception e) {
      LOGGER.error("\n\n onReportChartsResponse : \n" + StringUtils.getTraceString(e));
    }
  }

      /**
       * Writes map as JSON to temp.file.location plus filePath, deleting any old file first, and
       * returns filePath; it returns null for a null syncId or on an I/O error.
       */
      public String serializeObjectDB(String syncId, @SuppressWarnings("rawtypes") Map map, String filePath)
      throws IOException {
    FileOutputStream fileStream = null;
    try {
      if (syncId == null) {
        return null;
      }
      Files.deleteIfExists(Paths.get(env.getProperty("temp.file.location") + filePath));
      ObjectMapper mapper = new ObjectMapper();
      fileStream = new FileOutputStream(new File(env.getProperty("temp.file.location") + filePath));
      OutputStreamWriter writer = new OutputStreamWriter(fileStream, "UTF-8");
      writer.write(mapper.writeValueAsString(map));
      writer.close();
      return filePath;
    } catch (IOException e) {
      LOGGER.error("\n\nserializeObject : \n" + StringUtils.getTraceString(e));
      return null;
    } finally {
      if (fileStream != null && PropertyValidator.isValid(fileStream)) {
        fileStream.close();
      }
    }
  }

    /**
     * Stores the JSON through MongoSyncUtils with filePath as key and returns the key; syncId is
     * not read.
     */
    public String serializeObject(String syncId, Map session, String filePath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        MongoSyncUtils.storeData(filePath, mapper.writeValueAsString(session), mongoConfig);
        return filePath;
    }

    /**
     * Returns the stored result for a key; only keys starting with SmartReport=<tenant>_ or
     * solution-analytics=<tenant>_ of the current tenant are read, others get 403. Read errors
     * answer 200 with a null body.
     */
    @RequestMapping(value = "/read", method = {RequestMethod.POST})
    @ResponseBody
    public ResponseEntity<Object> readResponseFromDBFile(@RequestBody Map<String, String> filePathMap) {
        try {
            String filePath = filePathMap.get("filePath");
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            if (filePath == null || !(filePath.startsWith("SmartReport=" + tenant + "_")
                    || filePath.startsWith("solution-analytics=" + tenant + "_"))) {
                return new ResponseEntity(null, HttpStatus.FORBIDDEN);
            }
            return new ResponseEntity(MongoSyncUtils.retrieveData(filePath, mongoConfig), HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error("\nreadResponseFromDBFile : \n" + StringUtils.getTraceString(e));
            return new ResponseEntity(null, HttpStatus.OK);
        }
    }

    /**
     * Same steps as serializeObjectDB, writing session as JSON to a temp file.
     */
    @Deprecated
    public String serializeObject_OLD(String syncId, Map session, String filePath) throws IOException {
        FileOutputStream fileStream = null;

        try {
            if (syncId == null) {
                return null;
            } else {
                Files.deleteIfExists(Paths.get(this.env.getProperty("temp.file.location") + filePath));
                ObjectMapper mapper = new ObjectMapper();
                fileStream = new FileOutputStream(new File(this.env.getProperty("temp.file.location") + filePath));
                OutputStreamWriter writer = new OutputStreamWriter(fileStream, "UTF-8");
                writer.write(mapper.writeValueAsString(session));
                writer.close();
                return filePath;
            }
        } catch (IOException e) {
            LOGGER.error("\n\nserializeObject : \n" + StringUtils.getTraceString(e));
            return null;
        } finally {
            if (fileStream != null && PropertyValidator.isValid(fileStream)) {
                fileStream.close();
            }

        }
    }

    /**
     * Reads a temp file as UTF-8; a path with a ".." segment is refused with 400. A missing file
     * answers 200 with the text ReadingFileBeforeCreate, other I/O errors 200 with null.
     */
    @Deprecated
    @RequestMapping(
            value = {"/read_OLD"},
            method = RequestMethod.POST
    )
    @ResponseBody
    public ResponseEntity<Object> readResponseFromFile(@RequestBody Map<String, String> filePathMap) {
        try {
            String filePath = filePathMap.get("filePath");
            if (hasParentSegment(filePath)) {
                return new ResponseEntity(null, HttpStatus.BAD_REQUEST);
            }
            File file = new File(this.env.getProperty("temp.file.location") + filePath);
            FileInputStream inputStream = new FileInputStream(file);
            // The buffer is sized from the file length and filled by one read call.
            byte[] bits = new byte[(int) file.length()];
            inputStream.read(bits);
            inputStream.close();
            return new ResponseEntity(new String(bits, "UTF-8"), HttpStatus.OK);
        } catch (FileNotFoundException e) {
            LOGGER.error("\n\nreadResponseFromFile : \n" + StringUtils.getTraceString(e));
            return new ResponseEntity("ReadingFileBeforeCreate", HttpStatus.OK);
        } catch (IOException e) {
            LOGGER.error("\n\nreadResponseFromFile : \n" + StringUtils.getTraceString(e));
            return new ResponseEntity(null, HttpStatus.OK);
        }
    }

    /**
     * True when any segment split on / or \ equals ".."; "a/../b" is true, "a..b" false, and null
     * false.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the given item logs of the logged-in user's tenant that are not archived and returns
     * them with the requested ids.
     */
    @RequestMapping(
            value = {"/log-details"},
            method = RequestMethod.POST
    )
    @ResponseBody
    public ResponseEntity<Object> getLogDetails(@RequestBody List<String> logIds) {
        try {
            HashMap<String, Object> data = new HashMap();
            BasicDBObject matchQuery = new BasicDBObject("$match", (new BasicDBObject().append("_id", new BasicDBObject("$in", KendisUtils.getListAsObjectIds(logIds)))).append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant()).append("archive", false));
            Map<String, ItemLog> itemLogMap = this.getItemLogsFromIds(matchQuery, null);
            data.put("logs", itemLogMap.values());
            data.put("logIds", logIds);
            return new ResponseEntity(data, HttpStatus.OK);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity(e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Wraps an uploaded image into a one-page PDF whose page measures width by height points,
     * draws the image at the origin at its pixel size, and saves it as <epoch ms>.pdf under
     * temp.file.location. The answer holds the URL-encoded path and name plus ".pdf"; errors
     * return the stack trace with 400.
     */
    @RequestMapping(
            value = {"/pdf"},
            method = {RequestMethod.POST}
    )
    public ResponseEntity<Object> generatePdfReport(@RequestParam("file") MultipartFile file, @RequestParam("fileName") String name, @RequestParam("width") String width, @RequestParam("height") String height) {
        try {
            Date now = new Date();
            String filePath = this.env.getProperty("temp.file.location") + "/" + now.getTime() + ".pdf";
            PDDocument doc = new PDDocument();
            ByteArrayInputStream bais = new ByteArrayInputStream(file.getBytes());
            // ImageIO.read returns null for a format it cannot read, which then fails in
            // LosslessFactory and lands in the catch.
            BufferedImage image = ImageIO.read(bais);
            PDImageXObject pdImage = LosslessFactory.createFromImage(doc, image);
            PDRectangle rect = new PDRectangle(0.0F, 0.0F, Float.parseFloat(width), Float.parseFloat(height));
            PDPage page = new PDPage(rect);
            doc.addPage(page);
            PDPageContentStream contents = new PDPageContentStream(doc, page);
            contents.drawImage(pdImage, 0.0F, 0.0F, pdImage.getWidth(), pdImage.getHeight());
            contents.close();
            doc.save(filePath);
            doc.close();
            HashMap<String, Object> data = new HashMap();
            data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
            data.put("name", name  + ".pdf");
            return new ResponseEntity(data, HttpStatus.OK);
        } catch (Exception e) {
            String exp = StringUtils.getTraceString(e);
            LOGGER.error(exp);
            return new ResponseEntity(exp, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Serves cached solution analytics under solution-analytics=<tenant>_<solutionId>.ser.
     * refreshData discards the stored result; an existing one is only announced by pushing its
     * key, otherwise it is computed, stamped with reportDate, stored and announced. Errors are
     * pushed under error; the HTTP answer is 200 with a null body in every case.
     */
    @RequestMapping(
            value = {"/solution-analytics"},
            method = RequestMethod.POST
    )
    @ResponseBody
    public ResponseEntity<Object> retrieveSolutionAnalytics(@RequestBody Map<String, Object> request) {
        try {
            String syncId = (String) request.get("syncId");
            String filePath = "solution-analytics=" + UserContextUtil.getUserContext().getCurrentCompany().getTenant() + "_" + request.get("solutionId") + ".ser";
            if (PropertyValidator.isValid(request.get("refreshData"))) {
                MongoSyncUtils.removeData(filePath, mongoConfig);
            }

            boolean exists = MongoSyncUtils.isDataFound(filePath, mongoConfig);
            if (exists) {
                this.onReportChartsResponse(syncId, "filePath", filePath, true);
                return new ResponseEntity(null, HttpStatus.OK);
            }
            HashMap<String, Object> responseJson = calulateSolutionAnalytics(request);
            responseJson.put("reportDate", new Date());
            this.onReportChartsResponse(syncId, "filePath", this.serializeObject(syncId, responseJson, filePath), true);
        } catch (Exception e) {
            HashMap<String, Object> err = new HashMap();
            err.put("exception", e);
            this.onReportChartsResponse((String) request.get("syncId"), "error", err, true);
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity(null, HttpStatus.OK);
    }

    /**
     * Compares old and active boards of a solution by status category, planned sprint, additions,
     * removals and story points, and adds team capacities. The request supplies active board ids,
     * boardByBoardId, stateByBoardId (session id to state sequence) and sprintIndex; these maps
     * are extended in place. Old boards are child boards of the active ones whose state sequence
     * equals their session's. Old items must be folded before active ones, because the active pass
     * settles entries the old pass recorded. Errors are rethrown as RuntimeException.
     */
    public HashMap<String, Object> calulateSolutionAnalytics(@RequestBody Map<String, Object> request) {
        HashMap<String, Object> responseJson = new HashMap();
        HashMap<String, Object> mapToReturn = new HashMap();
        HashMap<String, Object> dataByBoardId = new HashMap();
        try {
            List<String> worflowsIds = (List<String>) request.get("worflowsIds");
            List<String> activeSessionBoardIds = (List<String>) request.get("activeSessionBoardIds");
            Map<String, String> boardByBoardId = (Map<String, String>) request.get("boardByBoardId");
            Map<String, Integer> stateSeqByRefId = (Map<String, Integer>) request.get("stateByBoardId");
            Map<String, Integer> sprintIndex = (Map<String, Integer>) request.get("sprintIndex");
            List<ObjectId> lastSessionBoardObjectIds = new ArrayList();
            List<ObjectId> activeSessionBoardObjectIds = KendisUtils.getListAsObjectIds(activeSessionBoardIds);
            responseJson.put("stats", dataByBoardId);
            Query query = new Query();
            // Loads the states whose sequence occurs in the map and records each as state_<id> to
            // its sequence in the same map.
            query.addCriteria(Criteria.where("sequence").in(stateSeqByRefId.values()));
            DBCursor dbCursorPrefix = this.mongoTemplate.getCollection("state").find(query.getQueryObject());
            List<DBObject> states = dbCursorPrefix.toArray();
            List<ObjectId> stateIds = new ArrayList();

            for (DBObject dbo : states) {
                String id = String.valueOf(dbo.get("_id"));
                stateIds.add(new ObjectId(id));
                stateSeqByRefId.put("state_" + id, (Integer) dbo.get("sequence"));
            }

            query = new Query();
            query.addCriteria(Criteria.where("parentBoard").in(activeSessionBoardIds));
            query.addCriteria(Criteria.where("_id").nin(KendisUtils.getListAsObjectIds(activeSessionBoardIds)));
            query.addCriteria(Criteria.where("state.$id").in(stateIds));
            dbCursorPrefix = this.mongoTemplate.getCollection("sessionBoard").find(query.getQueryObject());
            List<DBObject> allBoards = dbCursorPrefix.toArray();

            for (DBObject board : allBoards) {
                String boardId = String.valueOf(board.get("_id"));
                DBRef ref = (DBRef) board.get("session");
                String sessionId = String.valueOf(ref.getId());
                ref = (DBRef) board.get("state");
                // Boards created with createWithNewStateChangeLogic get a reverse_<boardId> flag
                // in boardByBoardId.
                if (Boolean.TRUE.equals(board.get("createWithNewStateChangeLogic"))) {
                    boardByBoardId.put("reverse_" + boardId, "true");
                }

                // only boards whose state matches their session's state belong to the last session
                Integer sessionStateSeq = stateSeqByRefId.get(sessionId);
                Integer boardStateSeq = stateSeqByRefId.get("state_" + ref.getId());
                // Example: session S at sequence 3 with a child board in state sequence 3 makes
                // that board an old board; a child in sequence 2 is ignored.
                if (sessionStateSeq != null && boardStateSeq != null && sessionStateSeq.equals(boardStateSeq)) {
                    lastSessionBoardObjectIds.add(new ObjectId(boardId));
                    // An old board maps to its parent, the active board, so its items are tallied
                    // under the active board's id; sprint positions are recorded for both the old
                    // and the parent board id.
                    boardByBoardId.put(boardId, (String) board.get("parentBoard"));
                    List<DBRef> sprints = (List) board.get("containers");
                    if (PropertyValidator.isValid(sprints)) {
                        for (int i = 0; i < sprints.size(); ++i) {
                            sprintIndex.put(boardId + "_" + String.valueOf(sprints.get(i).getId()), i);
                            sprintIndex.put(boardByBoardId.get(boardId) + "_" + String.valueOf(sprints.get(i).getId()), i);
                        }
                    }
                }
            }
            Map<String, Status> statusMapById = new HashMap<>();
            Map<String, TeamContainer> mappedTc = new HashMap<>();
            Map<String, String> nextStateIds = new HashMap();
            Map<String, String> nextStateIdsRemoved = new HashMap();
            Map<String, Boolean> validParent = new HashMap<>();
            // Old boards go first with nextStateIds null and fill nextStateIdsRemoved; the active
            // call then fills nextStateIds and deletes keys that found a successor.
            List<DBObject> oldItems = this.getItemsForDIfferentBoards(lastSessionBoardObjectIds, validParent, statusMapById, mappedTc, null, nextStateIdsRemoved);
            List<DBObject> rawItems = this.getItemsForDIfferentBoards(activeSessionBoardObjectIds, validParent, statusMapById, mappedTc, nextStateIds, nextStateIdsRemoved);
            // The old pass records removals, negative points and expected sprints; the active
            // pass, with both id maps null, clears matching removals, nets points and counts items
            // still in their expected sprint.
            this.breakDownItems(false, oldItems, dataByBoardId, sprintIndex, boardByBoardId, validParent, statusMapById, mappedTc, nextStateIds, nextStateIdsRemoved);
            this.breakDownItems(true, rawItems, dataByBoardId, sprintIndex, boardByBoardId, validParent, statusMapById, mappedTc, null, null);
            responseJson.put("capacities", this.getTeamCapacity(activeSessionBoardIds));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw new RuntimeException(e);
        }
        return responseJson;
    }

    /**
     * Maps the four status category codes to a fresh empty HashSet each when initValue is null, or
     * to initValue for all four; callers pass 0D for point sums, which are replaced on update
     * rather than changed in place.
     */
    private Map getEmptyMap(Object initValue) {
        if (initValue == null) {
            HashMap<String, Object> map = new HashMap();
            map.put(EnumStatusCategory.OPEN.getCode(), new HashSet());
            map.put(EnumStatusCategory.INPROGRESS.getCode(), new HashSet());
            map.put(EnumStatusCategory.DONE.getCode(), new HashSet());
            map.put(EnumStatusCategory.MISC.getCode(), new HashSet());
            return map;
        } else {
            HashMap<String, Object> map = new HashMap();
            map.put(EnumStatusCategory.OPEN.getCode(), initValue);
            map.put(EnumStatusCategory.INPROGRESS.getCode(), initValue);
            map.put(EnumStatusCategory.DONE.getCode(), initValue);
            map.put(EnumStatusCategory.MISC.getCode(), initValue);
            return map;
        }
    }

    /**
     * Reads company members in one aggregation: users of the given company and tenant, not
     * archived, whose userCompanies.isArchive equals isArchive. Only id, full name, admin flags,
     * company ids, ALM account ids and user names and groups are filled. An invalid companyId
     * gives an empty list.
     */
    private List<User> nativeFindByUserCompanies_Company_IdAndUserCompanies_isArchive(String companyId, String tenant, boolean isArchive, String[] fields) {
        if (!PropertyValidator.isValid(companyId)) {
            return Collections.emptyList();
        }

        BasicDBObject matchStage;
        matchStage = new BasicDBObject("$match", new BasicDBObject()
                .append("userCompanies.company.$id", new ObjectId(companyId))
                .append("tenant", tenant)
                .append("archive", false)
                .append("userCompanies.isArchive", isArchive));
        final BasicDBObject projectionStage = new BasicDBObject("$project",
                new BasicDBObject()
                        .append("_id", 1)
                        .append("fullName", 1)
                        .append("userCompanies.company", 1)
                        .append("userCompanies.isAdmin", 1)
                        .append("almCredentials.almAccId", 1)
                        .append("almCredentials.almUsername", 1)
                        .append("isAdmin", 1)
                        .append("groups", 1)
        );

        List<DBObject> pipeline = Arrays.asList(matchStage, projectionStage);
        final DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
        List<User> users = new LinkedList<>();
        try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
            while (dbCursor.hasNext()) {
                BasicDBObject dbObject = (BasicDBObject) dbCursor.next();
                User user = new User();
                user.setId(DBUtils.getIdFromDBObject(dbObject));
                user.setFullName(dbObject.getString("fullName"));
                user.setIsAdmin(dbObject.getBoolean("isAdmin"));
                if (PropertyValidator.isValid(dbObject.get("userCompanies"))) {
                    BasicDBList userCompaniesDbList = (BasicDBList) dbObject.get("userCompanies");
                    List<UserCompany> userCompanies = new LinkedList<>();
                    userCompaniesDbList.forEach(userCompObj -> {
                        UserCompany userCompany = new UserCompany();
                        BasicDBObject userCompanyDbObject = (BasicDBObject) userCompObj;
                        DBRef companyRef = (DBRef) userCompanyDbObject.get("company");
                        Company company = new Company();
                        company.setId(companyRef.getId().toString());
                        userCompany.setCompany(company);
                        userCompany.setIsAdmin(userCompanyDbObject.getBoolean("isAdmin"));
                        userCompanies.add(userCompany);
                    });
                    user.setUserCompanies(userCompanies);
                }
                if (PropertyValidator.isValid(dbObject.get("almCredentials"))) {
                    BasicDBList almCredentialsDbList = (BasicDBList) dbObject.get("almCredentials");
                    List<AlmAccUser> almCredentials = new LinkedList<>();
                    almCredentialsDbList.forEach(almAccObj -> {
                        BasicDBObject almAccDbObject = (BasicDBObject) almAccObj;
                        AlmAccUser almAccUser = new AlmAccUser();
                        almAccUser.setAlmUsername(almAccDbObject.getString("almUsername"));
                        almAccUser.setAlmAccId(almAccDbObject.getString("almAccId"));
                        almCredentials.add(almAccUser);
                    });
                    user.setAlmCredentials(almCredentials);
                }
                if (PropertyValidator.isValid(dbObject.get("groups"))) {
                    List<String> groupsList = (List<String>) dbObject.get("groups");
                    user.setGroups(new HashSet<>(groupsList));
                }
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Maps the four status category codes to fresh empty lists for progress positions.
     */
    private Map getEmptyMapOfIntArray() {
        HashMap<String, Object> map = new HashMap();
        map.put(EnumStatusCategory.OPEN.getCode(), new ArrayList());
        map.put(EnumStatusCategory.INPROGRESS.getCode(), new ArrayList());
        map.put(EnumStatusCategory.DONE.getCode(), new ArrayList());
        map.put(EnumStatusCategory.MISC.getCode(), new ArrayList());
        return map;
    }

	/**
     * Helper method to break down the active and removed items into a map.
     */
    private HashMap<String, Object> breakDownItems(boolean isActiveData,
            List<DBObject> rawItems, HashMap<String, Object> dataByBoardId,
            Map<String, Integer> sprintIndex, Map<String, String> boardByBoardId,
            Map<String, Boolean> validParent, Map<String, Status> statusMapById,
            Map<String, TeamContainer> mappedTc, 
            Map<String, String> nextStateIds,
            Map<String, String> nextStateIdsRemoved) {

        // Folds items into dataByBoardId per active board. Per board, <type> and <type>_planned
        // hold item ids by category, _added, _removed and _changed track scope against the old
        // state, _total and _ptotal count, storyPoints entries sum points, and <type>_<sprintId>
        // holds planned items per sprint. With isActiveData false, old items are recorded as
        // removed with their expected sprint; with true, matches are cleared and counted. The id
        // maps are read only in the old pass.
        Map<String, Object> data = null;
        Map temp = null;
        DBRef status, parent;
        String activeBoardId = null, itemBoardId = null, activeSprintId;
        String itemId, itemType, statusId, jiraPath = null, nextStateId;
        String nxtTC = null, nextSprintId;
        Double points = null;
        Status value = null;
        List<DBObject> itemSessionBoard;
        List<DBRef> teamContainers;
        DBObject dbo;
        boolean reverse = false, skipScopeChange = false;
        TeamContainer tc = null;
        Object val = null;

        for (Iterator<DBObject> it = rawItems.iterator(); it.hasNext();) {
            dbo = it.next();

            // Per-item flags are reset; reverse marks an item whose successor was found through
            // duplicateOfId, skipScopeChange one whose successor is not on the active boards.
            reverse = false;
            nxtTC = null;
            skipScopeChange = false;

            itemSessionBoard = (List<DBObject>) dbo.get("sessionBoards");
            itemBoardId = String.valueOf(((DBRef) itemSessionBoard.get(0)).getId());
            // The item's first board maps to the active board it is tallied under.
            activeBoardId = boardByBoardId.get(itemBoardId);

            itemId = String.valueOf(dbo.get("_id"));
            itemType = (String) dbo.get("type");

            status = (DBRef) dbo.get("status");
            teamContainers = (List<DBRef>) dbo.get("teamContainers");
            // use helper to fetch the container that
            // contains last sprint this item has been in
            tc = getLastSprint(teamContainers, itemType, mappedTc, sprintIndex, activeBoardId);
            nextStateId = (String) dbo.get("nextStateId");
            // "1" is kept when no sprint is found; otherwise the chosen container's id and its
            // nextStateId are used.
            activeSprintId = "1";
            nextSprintId = "1";
            if (tc != null && tc.getContainer() != null && tc.getContainer().getId() != null) {
                activeSprintId = tc.getContainer().getId();
                nextSprintId = tc.getContainer().getNextStateId();
            }

            // Old items without their own nextStateId take the id of the active item duplicating
            // them, and the active sprint through the container map. Example: old O in container
            // C1, active A with duplicateOfId O, and container C2 duplicating C1 give nextStateId
            // A and nxtTC C2.
            if (nextStateId == null && nextStateIds != null)
            {
                    if (nextStateIds.get(itemId) != null)
                    {
                            // fall back to the next state recorded for this item
                            nextStateId = nextStateIds.get(itemId);
                            if (!"1".equals(activeSprintId))
                                    nxtTC = nextStateIds.get(activeSprintId);
                            reverse = true;
                    }

                    // An id still in nextStateIdsRemoved has no successor, so its points and
                    // expected sprint are not recorded.
                    if (nextStateIdsRemoved.get(itemId) != null)
                            skipScopeChange = true;
                    
            }// next state is set
            else if (nextStateId != null && nextStateIdsRemoved != null)
            {
                    // With an own nextStateId, a key still in nextStateIdsRemoved means no active
                    // item took that id.
                    if (nextStateIdsRemoved.get(nextStateId) != null)
                            skipScopeChange = true;
            }
            
            points = null;
            data = null;
            value = null;
            temp = null;

            if (Item.Type.UserStory.name().equals(itemType))
            {
                points = (Double) dbo.get("storyPoints");

                // we don't want to consider stories from invalid features
                // we will skip such stories
                parent = (DBRef) dbo.get("parent");
                // Stories whose parent is not a feature on the old or active boards are skipped;
                // stories without a parent are kept.
                if (PropertyValidator.isValid(parent)
                        && PropertyValidator.isValid(parent.getId()))
                {
                    if (validParent.get(String.valueOf(parent.getId())) == null)
                    {
                        continue;
                    }
                }
            }

            if (PropertyValidator.isValid(status))
            {
                statusId = String.valueOf(status.getId());
                value = statusMapById.get(statusId);
            }

            // Items whose status is not in statusMapById are skipped entirely.
            if (!PropertyValidator.isValid(value))
                continue;

            // Items with jiraId are keyed by "-1_<jiraKey>", else those with tfsId by
            // "-1_<tfsId>", so the same external item matches across states regardless of internal
            // ids.
            if (dbo.containsField("jiraId"))
                jiraPath = "_" + (String) dbo.get("jiraKey");
            else if (dbo.containsField("tfsId"))
                jiraPath = "_" + (String) dbo.get("tfsId");
            else
                jiraPath = "";

            // Board data is created on first use with empty category maps and zero totals.
            data = (Map<String, Object>) dataByBoardId.get(activeBoardId);
            if (data == null)
            {
                data = (Map<String, Object>) new HashMap<String, Object>();

                data.put(Item.Type.Feature.name(), getEmptyMap(null));
                data.put(Item.Type.Feature.name() + "_planned",
                        getEmptyMap(null));
                data.put(Item.Type.Feature.name() + "_added",
                        new HashMap<String, Object>());
                data.put(Item.Type.Feature.name() + "_removed",
                        new HashMap<String, Object>());
                data.put(Item.Type.Feature.name() + "_changed",
                        new HashMap<String, Object>());
                data.put(Item.Type.Feature.name() + "_back",
                        new HashMap<String, Object>());
                data.put(Item.Type.Feature.name() + "_total", 0);
                data.put(Item.Type.Feature.name() + "_ptotal", 0);
                data.put(Item.Type.UserStory.name(), getEmptyMap(null));
                data.put(Item.Type.UserStory.name() + "_planned",
                        getEmptyMap(null));
                data.put(Item.Type.UserStory.name() + "_added",
                        new HashMap<String, Object>());
                data.put(Item.Type.UserStory.name() + "_removed",
                        new HashMap<String, Object>());
                data.put(Item.Type.UserStory.name() + "_changed",
                        new HashMap<String, Object>());
                data.put(Item.Type.UserStory.name() + "_back",
                        new HashMap<String, Object>());
                data.put(Item.Type.UserStory.name() + "_total", 0);
                data.put(Item.Type.UserStory.name() + "_ptotal", 0);
                data.put("storyPoints", getEmptyMap(0D));
                data.put("storyPoints_planned", getEmptyMap(0D));
                data.put("storyPoints_added", new HashMap<String, Object>());
                data.put("storyPoints_total", 0D);

                dataByBoardId.put(activeBoardId, data);
            }

            if (isActiveData)
            {

                // items
                temp = (Map<String, Object>) data.get(itemType);
                ((Set<String>) temp.get(value.getCategory())).add(itemId);

                // points
                if (points != null)
                {
                    temp = (Map<String, Object>) data.get("storyPoints");
                    temp.put(value.getCategory(), (Double) temp.get(value
                            .getCategory()) + points);
                }

                // With a sprint found the item also counts as planned.
                if (!"1".equals(activeSprintId))
                {

                    // items
                    temp = (Map<String, Object>) data.get(itemType + "_planned");
                    ((Set<String>) temp.get(value.getCategory())).add(itemId);

                    // points
                    if (points != null)
                    {
                        temp = (Map<String, Object>) data
                                .get("storyPoints_planned");
                        temp.put(value.getCategory(), (Double) temp.get(value
                                .getCategory()) + points);
                    }
                }

                // jiraPath is non empty for items that carry a jira key or
                // a tfs id; those are tracked by that key instead of the item id
                String _key = jiraPath.equals("") ? itemId : "-1" + jiraPath;

                // added and removed
                temp = (Map<String, Object>) data.get(itemType + "_removed");
                // Found among removals means the item existed in the old state, so the removal is
                // cancelled; otherwise it counts as added. Example: old O with successor A
                // recorded _removed[A], and active A deletes it.
                if (temp.get(_key) == null)
                {
                    temp = (Map<String, Object>) data.get(itemType + "_added");
                    temp.put(_key, itemId);

                } else
                {
                    // if existed in removed , remove that too
                    temp.remove(_key);
                }

                // removed and added for points
                if (points != null && points > 0)
                {
                    // Net point change per key: the old pass stored minus its points. Example: 3
                    // before and 3 now cancel out; 3 before and 5 now leave 2.0; a new item with 5
                    // stores 5.0.
                    temp = (Map<String, Object>) data.get("storyPoints_added");
                    if (temp.get(_key) != null)
                    {
                        if (temp.get(_key).equals(points)
                                || temp.get(_key).equals(-points))
                        {
                            temp.remove(_key);
                        } else
                        {
                            temp.put(_key, (Double) temp.get(_key)
                                    + points);
                        }
                    } else
                    {
                        temp.put(_key, points);
                    }

                    data.put("storyPoints_total",
                            (Double) data.get("storyPoints_total")
                                    + points);
                }

                // total
                data.put(itemType + "_total", (Integer) data.get(itemType
                        + "_total") + 1);
            }
            // removed
            else
            {
                // Old items are keyed by their successor's id, or their own id, so the active
                // item's id finds them.
                temp = (Map<String, Object>) data.get(itemType + "_removed");
                if (jiraPath.equals(""))
                    temp.put((nextStateId == null ? itemId : nextStateId),
                            itemId);
                else
                    temp.put("-1" + jiraPath, itemId);

                // remove from points as well
                if (points != null && points > 0 && !skipScopeChange)
                {
                    temp = (Map<String, Object>) data.get("storyPoints_added");
                    if (jiraPath.equals(""))
                        temp.put((nextStateId == null ? itemId : nextStateId),
                                -points);
                    else
                        temp.put("-1" + jiraPath, -points);
                }
            }

            // we need to handle planned+added and planned+removed
            if (isActiveData)
            {

                // Planned items and points also go into per-sprint maps keyed <type>_<sprintId>
                // and storyPoints_<sprintId>.
                if (!"1".equals(activeSprintId))
                {
                    if (data.get(itemType + "_" + activeSprintId) == null)
                    {
                        data.put(itemType + "_" + activeSprintId,
                                getEmptyMap(null));
                        if (points != null)
                            data.put("storyPoints_" + activeSprintId,
                                    getEmptyMap(0D));
                    }

                    // planned items
                    temp = (Map<String, Object>) data.get(itemType + "_"
                            + activeSprintId);
                    ((Set<String>) temp.get(value.getCategory())).add(itemId);

                    // planned points
                    if (points != null)
                    {
                        temp = (Map<String, Object>) data
                                .get("storyPoints_" + activeSprintId);
                        if (temp == null)
                        {
                            temp = getEmptyMap(0D);

                            data.put("storyPoints_" + activeSprintId, temp);
                        }

                        temp.put(value.getCategory(), (Double) temp.get(value
                                .getCategory()) + points);
                    }
                }

                // The old pass recorded <id><jiraPath>_<sprint>; finding the same key means the
                // item sits in its expected sprint, and _ptotal rises by one.
                temp = (Map<String, Object>) data.get(itemType + "_changed");
                val = temp.remove(itemId + jiraPath + "_" + activeSprintId);
                if (val != null)
                {
                    data.put(itemType + "_ptotal",
                            (Integer) data.get(itemType + "_ptotal") + 1);
                }
            }
            // processing items for removals
            else
            {

                // record the sprint change of a removed item; reversed items
                // use the sprint recorded in nextStateIds, else the next sprint
                if (nextStateId != null && !skipScopeChange)
                {
                    temp = (Map<String, Object>) data.get(itemType + "_changed");
                    // Reversed items use the active duplicate of the old sprint container, or "1"
                    // when there is none; others use their container's own nextStateId.
                    if (reverse)
                    {
                        temp.put(nextStateId + jiraPath + "_"
                                + (nxtTC == null ? "1" : nxtTC), nextStateId);
                    } else
                    {																					
                    	temp.put(nextStateId + jiraPath + "_" + nextSprintId, nextStateId);
                    }
                }
            }
        }

        return dataByBoardId;
    }

    /**
     * Picks the team container that gives an item's sprint. A story looks only at its first team
     * container and takes it when its container is known. Other items take, among their mapped
     * team containers, the one whose container has the highest position in sprintIndex for the
     * active board. Example: positions B_c1 = 0 and B_c2 = 2 choose the c2 team container.
     * Containers absent from sprintIndex are ignored, and null means no sprint.
     */
    private TeamContainer getLastSprint(List<DBRef> tcs, String itemType,
            Map<String, TeamContainer> mappedTc, Map<String, Integer> sprintIndex,
            String activeBoardId) {

        TeamContainer tc = null;
        
        if(PropertyValidator.isValid(tcs)){
        	
        	int iterate = tcs.size();
        	if(Item.Type.UserStory.name().equals(itemType))
        		iterate = 1;
        	else if(Item.Type.Feature.name().equals(itemType))
        		iterate = tcs.size();

        	Integer bestSeq = -1;
        	for(int i = 0; i < iterate; i++){
        		TeamContainer val = mappedTc.get(String.valueOf(tcs.get(i).getId()));
        		if(val != null 
        				&& val.getContainer() != null 
        				&& val.getContainer().getId() != null){
        			
        			if(Item.Type.UserStory.name().equals(itemType)){
        				tc = val;		// directly assign this one and stop iterating
            			break;
        			}else{
                		// keep the container of the latest sprint on the board
        				Integer seq = sprintIndex.get(activeBoardId + "_" + val.getContainer().getId());
                		if(seq != null && seq > bestSeq && bestSeq < tcs.size()){
                			bestSeq = seq;
                			tc = val;
                		}
        			}
        			
        		}
        	}
        	
        }
        
        return tc;
    }
}
