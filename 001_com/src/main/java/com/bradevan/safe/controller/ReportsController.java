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
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.lang.reflect.Type;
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

	@Autowired
	private Environment env;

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

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private SprintReportServics sprintReportServics;

    @Autowired
    private StatsService statsService;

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


    private List<DBObject> getItemsForDIfferentBoards(List<ObjectId> allActiveSessionBoards, Map<String,Boolean> validParent,
                                                      Map<String,Status> statusMapById,
                                                      Map<String,TeamContainer> mappedTc, Map<String,String> nextStateIds,
                                                      Map<String,String> nextStateIdsRemoved) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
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
            DBRef statusRef = (DBRef) dbo.get("status");
            if (statusRef != null && statusRef.getId() != null) {
                statusIds.add(String.valueOf(statusRef.getId()));
            }
            if (Item.Type.Feature.name().equals(dbo.get("type"))) {
                validParent.put(id, true);
            }
            List<DBRef> tcs = (List<DBRef>) dbo.get("teamContainers");
            if (PropertyValidator.isValid(tcs)) {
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
        statuses = statusRepository.findByIdIn(statusIds);
        if (PropertyValidator.isValid(statuses)) {
            for (Status status : statuses) {
                statusMapById.put(status.getId(), status);
            }
            statuses.clear();
        }

        if (PropertyValidator.isValid(tcIds)) {
            List<TeamContainer> tcs = teamContainerRepository.findByIdIn(tcIds);
            if (PropertyValidator.isValid(tcs)) {
                for (TeamContainer tc : tcs) {
                    mappedTc.put(tc.getId(), tc);
                    if (nextStateIds != null && tc.getContainer() != null && tc.getContainer().getDuplicateOfId() != null) {
                        nextStateIds.put(tc.getContainer().getDuplicateOfId(), tc.getContainer().getId());
                    }
                }
            }
            tcIds.clear();
            tcs.clear();
        }
        return rawItems;
    }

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

        HashMap<String, Object> response = new HashMap<>();
        try {
            response = statsService.getDataByTeam(sessionId , requestStr);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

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

	@RequestMapping(value = "/get-sprint-report/{id}", method = RequestMethod.POST)
	@ResponseBody
	public DBObject getSprintReport(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestStr) {
		try {
			String sprintId = (String) requestStr.get("sprintId");
			DBObject sprintReport = sprintReportServics.getSprintReport(sessionId, sprintId);
			return sprintReport;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

	@RequestMapping(value = "/get-sprint-report-version/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ArrayList<Object> getSprintReportVersion(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestStr) {
		try {
			String sprintId = (String) requestStr.get("sprintId");
			ArrayList<Object> sprintReportVersion = sprintReportServics.getSprintReportVersion(sessionId, sprintId);
			return sprintReportVersion;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

	@RequestMapping(value = "/get-sprint-report-selected-version/{id}", method = RequestMethod.POST)
	@ResponseBody
	public AuditLog getSprintReportSelectedVersion(@PathVariable("id") String auditLogId) {
		try {
			AuditLog sprintReport = sprintReportServics.sprintReportSelectedVersion(auditLogId);
			return sprintReport;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

	@RequestMapping(value = "/save-sprint-report-description", method = RequestMethod.POST)
	@ResponseBody
	public AuditLog saveSprintReportDescription(@RequestBody Map<String, Object> requestStr) {
		try {
			String auditLogId = (String) requestStr.get("auditLogId");
			AuditLog sprintReport = sprintReportServics.saveSprintReportExtraData(auditLogId, requestStr);
			return sprintReport;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

			return null;
		}

	}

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
				Criteria.where("sharedWith." + user.getId()).is(Boolean.valueOf(true)),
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
		Pageable pageable = new PageRequest(0, 10000);
		Page<Group> page = this.groupRepository.findAll(pageable);
		List<Group> groups = page.getContent();
		meta.put("groups", groups);
		ScoreCard savedScoreCard = this.scoreCardRepository.findByType(ScoreCard.Type.WSJF.toString());
		meta.put("scoreCard", savedScoreCard);
		meta.put("kendisFields", this.customFieldService
				.getKendisCustomFieldsFromDefaultLayout(EnumKendis.KENDIS_ONLY_CARD.getCode()));
		return new ResponseEntity(meta, HttpStatus.OK);
	}

	@RequestMapping(value = { "/save" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveReport(@RequestBody Report report) {
		this.reportRepository.save(report);
		return new ResponseEntity(report, HttpStatus.OK);
	}

	@RequestMapping(value = { "/delete" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> deleteReport(@RequestBody Report report) {
		if ((PropertyValidator.isValid(report)) && (PropertyValidator.isValid(report.getId()))) {
			this.reportRepository.delete(report.getId());
			return new ResponseEntity(report.getId(), HttpStatus.OK);
		}
		return new ResponseEntity(null, HttpStatus.OK);
	}

	@RequestMapping(value = { "/key" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> checkKey(@RequestBody String key) {
		List<Report> existing = this.reportRepository.findByUrlKey(key);
		if (PropertyValidator.isValid(existing)) {
			return new ResponseEntity(Boolean.valueOf(true), HttpStatus.OK);
		}
		return new ResponseEntity(Boolean.valueOf(false), HttpStatus.OK);
	}

	@RequestMapping(value = { "/dependencies/{almId}" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> dependencies(@RequestBody List<String> tcIds, @PathVariable String almId) {
		HashMap<String, Object> reponse = new HashMap<String, Object>();
		List<Item> items = this.itemRepository.findByTeamContainersIdIn(tcIds);
		reponse.put("linkedItems", items);
		if (PropertyValidator.isValid(almId)) {
			AlmAccount almaccount = (AlmAccount) this.almAccountRepository.findOne(almId);
			if (PropertyValidator.isValid(almaccount)) {
				 reponse.put("jiraIssueLinkTypes",this.almSyncService.retrieveJiraIssueLinkTypesList(almaccount,false));
			}
		}
		return new ResponseEntity(reponse, HttpStatus.OK);
	}
}
