package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraItem;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.JiraWebhookRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SprintRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TFSWebhookRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.WebhookActivityRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.S3Utils;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkPayload;
import com.bradevan.safe.alm.jira.bo.JiraWebhookMappedData;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.api.client.util.ArrayMap;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.utils.PushSender;
import java.util.Date;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Status;
import org.json.JSONArray;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.mongodb.BasicDBList;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.utils.SystemUtil;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Scheduled;
import com.google.common.collect.Sets;
import com.google.gson.JsonPrimitive;
import com.mongodb.DBCursor;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.stream.Collectors;
import com.bradevan.safe.vos.WebhookVO;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.vos.WebHookEntryVO;
import com.bradevan.safe.vos.WebhookCloudResponseVO;
import com.bradevan.safe.vos.WebhookResponseVO;
import java.lang.reflect.Type;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.utils.DBUtils;
import java.util.Iterator;
import com.bradevan.safe.utils.AlmUtils;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private ExportUtil exportUtil;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private JiraFieldRepository jiraFieldRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private TFSservice tfsService;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	ItemLinkRepository itemLinkRepository;

	@Autowired
	private SprintRepository sprintRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

	@Autowired
	private JiraWebhookRepository jiraWebhookRepository;

	@Autowired
	private TFSWebhookRepository tfsWebhookRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	private WebhookActivityRepository webhookActivityRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private Environment ENV;

	@Autowired
	private S3Utils s3util;

	@Autowired
	private Gson gson;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private RTItemTfsSyncService rtItemTfsSyncService;

	@Autowired
	private TFSRiskService tfsRiskService;

	@Autowired
	private SprintReportServics sprintReportServics;

	@Autowired
	private ReleaseTrainServiceImpl releaseTrainServiceImpl;

	@Autowired
	private JiraSyncServiceImpl jiraSyncServiceImpl;

	@Autowired
	private ScoreCardService scoreCardService;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);
	private static final Logger LOGGERHEALTH = LoggerFactory.getLogger("health");
	private static final Logger LOGGER_WH_HEALTH = LoggerFactory.getLogger("wh_health");
	private static final JiraIssueLinkType epicChildsLinkType = new JiraIssueLinkType("+1", "", "Epic Link",
			"Epic Link", "Epic Link", "UP");

	public static long elbLastActive = 0;

	static Boolean dataProcessing = false;
	static Boolean tfsDataProcessing = false;

	public JiraIssue2 getIssue(String id, JiraWebhookPayload payload, AlmAccount almAccount) {
		// The issue map is created on first use, so callers never need to set it.
		if (payload.issuesMap == null) {
			payload.issuesMap = new HashMap<String, JiraIssue2>();
		}
		// Only the first request for an id builds a placeholder issue. Later requests return the
		// same cached object, including any changes made to it.
		if (payload.issuesMap.get(id) == null) {
			// A null account gives an empty URL rather than failing.
			JiraIssue2 issue = new JiraIssue2(id, id, (almAccount == null) ? "" : almAccount.getUrl());
			// The placeholder has an empty summary and empty project and issuetype objects, so
			// code reading these fields finds a value instead of null.
			issue.setFields(getEmptyJiraJson(id));
			issue.getFields().put(JiraField.FIXED.summary.name(), "");
			issue.getFields().put(JiraField.FIXED.project.name(), getEmptyJiraJson(""));
			issue.getFields().put(JiraField.FIXED.issuetype.name(), getEmptyJiraJson(""));
			payload.putIssue(issue);
		}

		return payload.issuesMap.get(id);
	}

	@Override
	public void printLogs(String almId, String log) {
		// The header line with the ALM id is logged only when an id is given. The log text itself
		// is always written.
		if (almId != null) {
			LOGGER_WH_HEALTH.debug("webhoook log from alm : " + almId);
		}
		LOGGER_WH_HEALTH.debug(log);
	}

	@Override
	public void printLogs(String almId, Collection<String> logs) {
		if (almId != null) {
			LOGGER_WH_HEALTH.debug("webhoook log from alm : " + almId);
		}
		LOGGER_WH_HEALTH.debug(String.join("\n", logs));
	}

	/**
	 * Records link-related changelog items on the payload and returns the item that triggered the
	 * change, or null if there is none.
	 */
	private JiraItem anyParentChildLink(JiraWebhookPayload payload, JiraField epicLabel, JiraField epicLink,
			Boolean debugMode) {

		boolean epicLinkChangeEvent = false;
		boolean parentLinkChangeEvent = false;

		JiraItem epicChangeLog = null;
		JiraItem parentLinkChangeLog = null;

		if ("jira:issue_updated".equals(payload.getWebhookEvent())) {
			if (payload.getChangelog() != null) {
				if (PropertyValidator.isValid(payload.getChangelog().getItems())) {
					List<JiraItem> changeLogs = payload.getChangelog().getItems();
					if (PropertyValidator.isValid(changeLogs)) {
						payload.logActivity("10. valid changelog for issue_updated");

						// Every item is checked and a later match overwrites an earlier one, so
						// the last matching epic or parent item is the one kept.
						for (JiraItem changeLogItem : changeLogs) {
							if (PropertyValidator.isValid(changeLogItem)) {
								if ("issuetype".equals(changeLogItem.getFieldId())) {
									payload.typeChangeEvent = Boolean.TRUE;
								}
								// The epic label field, then the epic link field, then
								// IssueParentAssociation are tried in that order. Each matches on
								// the item's field id or its field name, ignoring case.
								if (PropertyValidator.isValid(epicLabel) && (epicLabel.getJiraId()
										.equalsIgnoreCase(changeLogItem.getFieldId())
										|| epicLabel.getJiraId().equalsIgnoreCase(changeLogItem.getField()))) {
									epicLinkChangeEvent = true;
									epicChangeLog = changeLogItem;
								} else if (PropertyValidator.isValid(epicLink) && (epicLink.getJiraId()
										.equalsIgnoreCase(changeLogItem.getFieldId())
										|| epicLink.getJiraId().equalsIgnoreCase(changeLogItem.getField()))) {
									epicLinkChangeEvent = true;
									epicChangeLog = changeLogItem;
								} else if ("IssueParentAssociation".equals(changeLogItem.getField())) {
									epicLinkChangeEvent = true;
									epicChangeLog = changeLogItem;
								}

								if (PropertyValidator.isValid(changeLogItem.getFieldId())) {
									// A parent link shows as an issue field whose value is a
									// non-empty map carrying hasEpicLinkFieldDependency. Values
									// that are not LinkedHashMap are ignored.
									if (payload.getIssue().getFields()
											.get(changeLogItem.getFieldId()) instanceof LinkedHashMap) {
										LinkedHashMap new_name = (LinkedHashMap) payload.getIssue().getFields()
												.get(changeLogItem.getFieldId());
										if (!new_name.isEmpty()) {
											if (PropertyValidator.isValid(new_name.get("hasEpicLinkFieldDependency"))) {
												parentLinkChangeEvent = true;
												parentLinkChangeLog = changeLogItem;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// These are written even when there is no changelog, which clears earlier values to
			// false and null for every issue_updated event.
			payload.epicLinkChangeEvent = epicLinkChangeEvent;
			payload.parentLinkChangeEvent = parentLinkChangeEvent;
			payload.epicChangeLog = epicChangeLog;
			payload.parentLinkChangeLog = parentLinkChangeLog;

		} else if (payload.anyParentChildLinkOnCreation()) {
			payload.setWebhookEvent("jira:issue_updated");
		}

		// The epic change wins over a parent link change when both occur. On the creation branch
		// these payload fields are not reset here, so whatever they already hold is returned.
		if (payload.epicChangeLog != null) {
			return payload.epicChangeLog;
		}

		if (payload.parentLinkChangeLog != null) {
			return payload.parentLinkChangeLog;
		}

		return null;
	}

	Map<String, Object> getAlmFields(JiraField sprintField, JiraField epicLinkField, JiraIssue2 jiraIssue,
			AlmAccount almAccount) throws Exception {

		// Fields set on the account take precedence. Otherwise each field is looked up by name for
		// this account and tenant, and it may still be null if none matches.
		JiraField storyPointField = almAccount.getStoryPointField();
		if (!PropertyValidator.isValid(storyPointField)) {
			storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant("Story Points",
					almAccount.getId(), almAccount.getTenant());
		}

		JiraField dueDateField = almAccount.getDueDateField();
		if (!PropertyValidator.isValid(dueDateField)) {
			dueDateField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant("duedate",
					almAccount.getId(), almAccount.getTenant());
		}

		JiraField startDateField = almAccount.getStartDateField();
		if (!PropertyValidator.isValid(startDateField)) {
			startDateField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant("startDate",
					almAccount.getId(), almAccount.getTenant());
		}

		JiraField endDateField = almAccount.getEndDateField();
		if (!PropertyValidator.isValid(endDateField)) {
			endDateField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant("endDate",
					almAccount.getId(), almAccount.getTenant());
		}
		// A null style cache means every call looks up the project style in the repository.
		return getAlmFields(sprintField, epicLinkField, jiraIssue, almAccount, storyPointField, dueDateField,
				startDateField, endDateField, null);
	}

	Map<String, Object> getAlmFields(JiraField sprintField, JiraField epicLinkField, JiraIssue2 jiraIssue,
			AlmAccount almAccount, JiraField classicStoryPointField, JiraField dueDateField, JiraField startDateField,
			JiraField endDateField, Map<String, Boolean> nextGenProjectStyleCache) throws Exception {

		// Returns the field map under the keys "Story Points", "duedate", "startDate", "endDate",
		// "sequence", "epicLink" and "Sprint".
		Map<String, Object> fields = new HashMap<String, Object>();
		JiraField storyPointField = classicStoryPointField;
		if (PropertyValidator.isValid(almAccount.getNextGenStoryPointField()) && PropertyValidator.isValid(jiraIssue)
				&& PropertyValidator.isValid(jiraIssue.getFields())) {

			Map<String, Object> project = (Map<String, Object>) jiraIssue.getFields().get("project");
			if (PropertyValidator.isValid(project)) {
				String projectKey = (String) project.get("key");
				Boolean nextGen = null;
				// The cache stores false as well as true, so a project already known to be classic
				// is not looked up again. A null project key skips the cache and still queries the
				// repository.
				if (nextGenProjectStyleCache != null && projectKey != null) {
					nextGen = nextGenProjectStyleCache.get(projectKey);
				}
				if (nextGen == null) {
					JiraProjectIssueTypes jiraProjectIssueType = jiraProjectIssueTypesRepository
							.findProjectStyleByAlmAccountIdAndJiraProjectKey(almAccount.getId(), projectKey);
					nextGen = PropertyValidator.isValid(jiraProjectIssueType)
							&& "next-gen".equals(jiraProjectIssueType.getStyle());
					if (nextGenProjectStyleCache != null && projectKey != null) {
						nextGenProjectStyleCache.put(projectKey, nextGen);
					}
				}
				// Only a project stored with style "next-gen" switches to the account's next-gen
				// story point field. A missing project style record keeps the classic field.
				if (Boolean.TRUE.equals(nextGen)) {
					storyPointField = almAccount.getNextGenStoryPointField();
				}
			}

		}
		fields.put("Story Points", storyPointField);
		fields.put("duedate", dueDateField);
		fields.put("startDate", startDateField);
		fields.put("endDate", endDateField);
		// System.nanoTime() is divided as a long before boxing, so the value is in whole
		// 100-microsecond steps: 1234567890 ns gives 12345.0. Calls within the same step get equal
		// values, and nanoTime has an arbitrary origin, so values compare only within one JVM run.
		Double sysSequence = new Double(System.nanoTime() / 100000);
		fields.put("sequence", sysSequence);
		fields.put("epicLink", epicLinkField);
		fields.put("Sprint", sprintField);
		return fields;
	}


    /**
     * Processes one stored webhook event for an ALM account. Existing items on open top-level
     * boards are matched and updated, and new bucket children are created where an issue type maps
     * to a bucket. The stored payload record (unMappedDataId) or the S3 object (keyForDel) is
     * removed only when the try body runs to its end. Early returns and exceptions leave it in
     * place, except where a branch deletes it itself.
     */
    @Override
    public void updateJiraWebhookItem(String unMappedDataId, JiraWebhookMappedData jiraWebhookMappedData, String accId, String keyForDel, Long sequence, List<String> logs) {
    	boolean handleJiraDepToCheckItemChanged = false;
    	 // The payload may arrive already parsed or only as a JSON string. It is parsed once here
    	 // and cached back on the mapped data.
    	 JiraWebhookPayload jWebHookPayload = jiraWebhookMappedData.getJiraWebhookPayload();
         if (jWebHookPayload == null) {
           if (jiraWebhookMappedData.getJiraWebhookPayloadStr() == null) {
        	   logs.add("Jira json payload not found (updateJiraWebhookItem) ");
               return;
            }
          jWebHookPayload = gson.fromJson(jiraWebhookMappedData.getJiraWebhookPayloadStr(),
            			JiraWebhookPayload.class);
           jiraWebhookMappedData.setJiraWebhookPayload(jWebHookPayload);
         }
         // Attaches the caller's log list to the payload so the caller receives this run's log
         // lines.
         jWebHookPayload.logs = logs;

         AlmAccount almAccount = almAccountRepository.findById(accId);
         jiraWebhookMappedData.setAlmAccount(almAccount);
         // The singleton is reset at the start, on each early return and at the end, so state from
         // an earlier event is not carried over.
         WebhookActivityUtil.getInstance().reset();
        try {
        	// Collects up to three ids: the issue, the link source and the link destination. Null
        	// ids are skipped, so the list can be empty.
        	List<String> webhookJiraIds = new ArrayList<>();
        	if (jiraWebhookMappedData.getJiraId() != null) {
        		webhookJiraIds.add(jiraWebhookMappedData.getJiraId());
        		logs.add("Adding Jira ID to webhook Jira IDs.");
        	}
        	if (jiraWebhookMappedData.getJiraSourceIssueId() != null) {
        		webhookJiraIds.add(jiraWebhookMappedData.getJiraSourceIssueId());
        		logs.add("Adding Jira Source Issue ID to webhook Jira IDs.");
        	}
        	if (jiraWebhookMappedData.getJiraDestinationIssueId() != null) {
        		webhookJiraIds.add(jiraWebhookMappedData.getJiraDestinationIssueId());
        		logs.add("Adding Jira Source Destination ID to webhook Jira IDs.");
        	}
        	
        	// Stays false when the account is missing.
        	Boolean debugMode = Boolean.FALSE; 
        	if (PropertyValidator.isValid(almAccount)) {
        		debugMode = almAccount.isDebug();
        	}
        	List<AlmConfigurations> almConfigs = almConfigurationsRepository.findConfigsByAlmAccount(almAccount);
            boolean found = false;
            jWebHookPayload.logActivity("1. Going to update Item");
            Map<String, AlmConfigurations> almConfigsMap = new HashMap<>();
            // Returns without deleting the stored payload, so the event remains stored.
            if (!PropertyValidator.isValid(almConfigs)) {
                jWebHookPayload.logError("2.[skipped] No Configurations founds");
                WebhookActivityUtil.getInstance().reset();
                return;
            }

            logs.add("ALM_CONFIGURATIONS_FOUND_AGAINST_ALM_ACC");
            // The account is checked only after the configurations. An invalid account deletes the
            // payload outright.
            if (!PropertyValidator.isValid(almAccount)) {
                jiraWebhookRepository.delete(unMappedDataId);
                jWebHookPayload.logError("3.[skipped] Payload not used");
                WebhookActivityUtil.getInstance().reset();
                return;
            }
            ResyncParamsVO syncUtil = new ResyncParamsVO();
            
            JiraField sprintField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
                    "com.pyxis.greenhopper.jira:gh-sprint", almAccount.getId(), almAccount.getTenant());
            JiraField epicLabel = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
                    "com.pyxis.greenhopper.jira:gh-epic-label", almAccount.getId(), almAccount.getTenant());
            JiraField epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant(
                    "com.pyxis.greenhopper.jira:gh-epic-link", almAccount.getId(), almAccount.getTenant());
            
            syncUtil.epicLinkField = epicLinkField;
            syncUtil.uplevel = new ArrayList<>();
            JiraItem relation = null;
            Boolean itemsExist = false;
            
            // found becomes true if any webhook id is already an active item in the tenant.
            // Otherwise, if the payload carries a parent-child relation, the item at the other end
            // is checked instead. The "to" side is preferred, and only String values are
            // considered. With no ids, found stays false and relation stays null.
            if(PropertyValidator.isValid(webhookJiraIds)){
            	itemsExist = itemRepository.existsByJiraIdInAndTenantAndArchive(webhookJiraIds, jiraWebhookMappedData.getTenantId(), false);
            	relation = anyParentChildLink(jWebHookPayload, epicLabel, syncUtil.epicLinkField, debugMode) ;
            	if(itemsExist.equals(Boolean.FALSE)) {
            		if (relation != null) {
                		List<String> otherIds = new ArrayList<>();
                		if (PropertyValidator.isValid(relation.getTo()) && relation.getTo() instanceof String) {
                				otherIds.add(relation.getTo());
                		}else if (PropertyValidator.isValid(relation.getFrom()) && relation.getFrom() instanceof String) {
                			otherIds.add(relation.getFrom());
                		}
                		itemsExist = itemRepository.existsByJiraIdInAndTenantAndArchive(otherIds, jiraWebhookMappedData.getTenantId(), false);
                		if(itemsExist.equals(Boolean.TRUE)) { 
                			found =  true;
                		}        		
                    }
            	}else {
                	found =  true;
                }
            }

            Item savedItem = null;

            if (PropertyValidator.isValid(almConfigs)) {
                    // Sessions come back oldest first. When several sessions share an active
                    // board, the bucket mapped by the last of them wins.
                    List<Session> sessions = sessionRepository.findByAlmConfigurationsInAndArchiveOrderByCreatedOn(almConfigs, false);
                    List<String> sessionBoardIds = new ArrayList<String>();
                    Map<String, String> mappedBucketTypes = new HashMap<String, String>();
                    if(PropertyValidator.isValid(sessions)) {

                    	  List<ObjectId> sessionIds = new LinkedList<>();
                          // Maps each session's active board id to the bucket key whose Jira types
                          // contain the issue's type id. If several buckets of one session match,
                          // the one iterated last overwrites the others.
                          for (int i = 0; i < sessions.size(); i++) {
                            sessionIds.add(new ObjectId(sessions.get(i).getId()));
                            if (jWebHookPayload.getIssue() != null && Boolean.TRUE.equals(sessions.get(i).getBucketEnabled()) && sessions.get(i).getBuckets() != null) {
                				Set<String> issueTypeIds = sessions.get(i).getBuckets().keySet();
                				for(String issueTypeId : issueTypeIds) {
                					if (PropertyValidator.isValid(sessions.get(i).getBuckets().get(issueTypeId).getJiraTypes())) {
                						int index  = sessions.get(i).getBuckets().get(issueTypeId).getJiraTypes().indexOf(jWebHookPayload.getIssue().issueTypeId());
                						if (index > -1) {
                							mappedBucketTypes.put(sessions.get(i).getActiveSessionBoard(),  issueTypeId);
                						}
                					}
                				}
                			}
                          }

                          // Only top-level boards are considered. Boards titled "Close" are left
                          // out of the target list and also lose any bucket mapping.
                          List<SessionBoard> sessionBoards = nativeFindBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessionIds, jiraWebhookMappedData.getTenantId());
                          for (SessionBoard sessionBoard : sessionBoards) {
                            if (!"Close".equals(sessionBoard.getState().getTitle())) {
                              sessionBoardIds.add(sessionBoard.getId());
                            }else {
                            	mappedBucketTypes.remove(sessionBoard.getId());
                            }
                          }
                    }
              // Continues only if an existing item was found or some open board has a bucket able
              // to take the issue. Otherwise it returns and keeps the stored payload.
              if(!found) {
            	if (mappedBucketTypes.isEmpty()) {
                  jWebHookPayload.logError("3.1 Payload not used");
                  return;
            	}
              }
            jWebHookPayload.logActivity("open boards with items : " + String.join(",", sessionBoardIds));

            // The relation is computed here only when the id list was empty above.
            if(relation == null) {
            	relation = anyParentChildLink(jWebHookPayload, epicLabel, syncUtil.epicLinkField, debugMode) ;
            }
            
            jWebHookPayload.cid = companyRepository.findByTenant(almAccount.getTenant()).getId();
            boolean epicLinkChangeEvent = Boolean.TRUE.equals(jWebHookPayload.epicLinkChangeEvent) ;
            boolean parentLinkChangeEvent = Boolean.TRUE.equals(jWebHookPayload.parentLinkChangeEvent);
            JiraItem epicChangeLog = jWebHookPayload.epicChangeLog ;
            JiraItem parentLinkChangeLog = jWebHookPayload.parentLinkChangeLog;
            List<Item> items = new ArrayList<>();
            
            boolean issueLinkEventDeleted = false;
            boolean issueLinkEventCreated = false;
            boolean issueDeletedEvent = false;
            boolean issueUpdatedEvent = false;
            Map<String, Object> almFields = getAlmFields(sprintField, epicLinkField, jWebHookPayload.getIssue(), almAccount);
            // Both the story points field and the due date field must resolve. If either is
            // missing, the payload is deleted and nothing is applied. If that delete fails, the
            // method still returns.
            if(!PropertyValidator.isValid(almFields.get("Story Points"))
            		|| !PropertyValidator.isValid(almFields.get("duedate"))) {
            	try {
				    jiraWebhookRepository.delete(unMappedDataId);
            		jWebHookPayload.logActivity("4. Story point and/or due date fields not found, removing payload." + "2");
            		return;
            	}catch(Exception e) {
            		LOGGER.warn("SP and/or duedate not set error. ", e);
            		jWebHookPayload.logError("[skipped] Story point and/or due date not set error.");
            		return;
            	}
            	
            }
            jWebHookPayload.logActivity("STORY_POINT_AND_DUE_DATE_FIELD_FOUND");
            // Item lookup depends on the event type and runs only when open boards exist. Link
            // events load the items of both link ends. An issue deletion loads items by issue id.
            // An issue update defers its lookup until after the epic and parent link handling
            // below.
            if(PropertyValidator.isValid(sessionBoardIds)){
            	if ("issuelink_created".equals(jWebHookPayload.getWebhookEvent())) {
            		jWebHookPayload.logActivity("6. finding items for issuelink_created case processing");
            		JiraIssueLinkPayload issueLinkPayload = jWebHookPayload.getIssueLink();
            		issueLinkEventCreated = true;
            		List<String> jiraIds = new ArrayList<>();
            		jiraIds.add(issueLinkPayload.getSourceIssueId());
            		jiraIds.add(issueLinkPayload.getDestinationIssueId());
            		items.addAll(itemRepository.findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(jiraIds,sessionBoardIds, almAccount.getTenant(), false));	      
            	}else if ("issuelink_deleted".equals(jWebHookPayload.getWebhookEvent())) {
            		jWebHookPayload.logActivity("7. finding items for issuelink_deleted case processing");
            		JiraIssueLinkPayload issueLinkPayload = jWebHookPayload.getIssueLink();
            		issueLinkEventDeleted = true;
            		List<String> jiraIds = new ArrayList<>();
            		jiraIds.add(issueLinkPayload.getSourceIssueId());
            		jiraIds.add(issueLinkPayload.getDestinationIssueId());
            		items.addAll(itemRepository.findItemByJiraIdInAndSessionBoardsIdInAndTenantAndArchive(jiraIds,sessionBoardIds, almAccount.getTenant(), false));
            	}else if ("jira:issue_deleted".equals(jWebHookPayload.getWebhookEvent())) {
            		jWebHookPayload.logActivity("8. finding items for issue_deleted case processing");
            		issueDeletedEvent  = true;
            		items = itemRepository.findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(jWebHookPayload.getIssue().getId(), sessionBoardIds, almAccount.getTenant(), false);
            	}else if ("jira:issue_updated".equals(jWebHookPayload.getWebhookEvent())) {
            		jWebHookPayload.logActivity("9. finding items for issue_updated case processing");
            		issueUpdatedEvent = true;
            	}
            }else {
            	jWebHookPayload.logActivity("No session boards found linked with Alm Account.");
            }

            Boolean updateParentItem = Boolean.TRUE ;
            boolean epicLinked = false;
            boolean handleParentLink = true;
            if(epicLinkChangeEvent) {
            	jWebHookPayload.logActivity("11. found epicLinkChange Event, beginning processing.");
            	// Relabels the shared link type with this account's epic link label before it is
            	// passed on.
            	epicChildsLinkType.setName(almAccount.getJiraEpicLinkLabel());
            	epicChildsLinkType.setInward(almAccount.getJiraEpicLinkLabel());
            	epicChildsLinkType.setOutward(almAccount.getJiraEpicLinkLabel());
            	epicLinked = handleEpicLink(epicChangeLog,jWebHookPayload,  almAccount, almFields, almConfigsMap, sprintField, sessionBoardIds, almAccount.getJiraEpicLinkLabel(), epicChildsLinkType);
            	jWebHookPayload.logActivity("12. epicLinkChange Event completed");
            }

            if (parentLinkChangeEvent) {
            	// The parent link type carries only the changed field id.
            	JiraIssueLinkType linkType = new JiraIssueLinkType(parentLinkChangeLog.getFieldId(), null, null, null, null, null);
            	jWebHookPayload.logActivity("13. parentLinkChange Event, parent Log: " + parentLinkChangeLog.toString() + ", linktype log: "+ linkType.toString());
              // Uses the display strings as the link ends. When both are present and equal, the
              // parent did not change and handling is skipped.
              String toItem = parentLinkChangeLog.getToString();
              parentLinkChangeLog.setTo(toItem);
              String fromItem = parentLinkChangeLog.getFromString();
              parentLinkChangeLog.setFrom(fromItem);
              if (PropertyValidator.isValid(parentLinkChangeLog.getToString()) && PropertyValidator.isValid(parentLinkChangeLog.getFromString())
              			&& parentLinkChangeLog.getToString().equals(parentLinkChangeLog.getFromString())){
              	handleParentLink = false;
              	
              }
              if(handleParentLink) {
            	  jWebHookPayload.logActivity("parentLinkChange event found, beginning processing.");
            	  epicLinked = handleEpicLink(parentLinkChangeLog ,jWebHookPayload,  almAccount, almFields, almConfigsMap, sprintField, sessionBoardIds, "Parent LINK",  linkType);	
            	  jWebHookPayload.logActivity("14. parentLinkChange Event completed");
              }
            }	  
              // Logs when a link change was reported but neither handler linked anything.
              if(!epicLinked && (epicLinkChangeEvent || (parentLinkChangeEvent && handleParentLink) )) {
            	  jWebHookPayload.logError("[skipped] No Epic Link or Parent Link found");
              }
              
              // Reset for every event. For an update, only the webhook's own issue is put in.
              jWebHookPayload.issuesMap = new HashMap<String, JiraIssue2>();
              
              if(issueUpdatedEvent) {
            	  jWebHookPayload.putIssue(jWebHookPayload.getIssue());
              	jWebHookPayload.logActivity("15. finding items to settle issue_updated event");
              	items = itemRepository.findByJiraIdAndSessionBoardsIdInAndTenantAndArchive(jWebHookPayload.getIssue().getId(), sessionBoardIds, almAccount.getTenant(), false);
              	
              }
              
            
            Double sysSequence = (Double)almFields.get("sequence");
            if(PropertyValidator.isValid(items)){
            	jWebHookPayload.logActivity("16. found ["+items.size()+"] items to settle issue_updated event");
            	Map<String,Boolean> jiraDepedenciesFetched = new HashMap<String, Boolean>();	
            	Set<String> itemSavedCount = new HashSet<>();
            	List<String> deleted  = new ArrayList<String>();
            	for (Item item : items) {
            		boolean saved = false;
            		jWebHookPayload.logActivity("16.1. checking for Item : ["+item.getJiraKey() +"] " + item.getId());
            		// A tagged account replaces almAccount for this item and also for every later
            		// item, bucket child and new-item fix-up in this call.
            		if (PropertyValidator.isValid(item.getFetchedBy())) {
              	      AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
              	      if (PropertyValidator.isValid(taggedAlmAccount)) {
              	        almAccount = taggedAlmAccount;
              	      }
              	    }
            		if (jWebHookPayload.getUser() != null) {
                		item.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
                	}
            		sysSequence += 1000.0;
            	    // An item's first session board is treated as its board.
            	    SessionBoard board = item.getSessionBoards().get(0);
            	    String boardID = board.getId();
            	    
            	    // -1 means the feature parent is untouched. 1 means it changed and still has
            	    // to be written separately. 2 means it changed but was already saved along
            	    // with the item.
            	    int featrueParentFlag = -1;
            	    
            	    if(jWebHookPayload.getIssue() != null && jWebHookPayload.getIssue().getFields() != null ) {
            	    	Map<String, Object> newValueFields = jWebHookPayload.getIssue().getFields();
            	    	scoreCardService.updateScorecardFieldsAccordingToMappedFields(item.getSessionBoards().get(0).getSession(), item, newValueFields);
            	    }
            	    
            	    if (issueLinkEventCreated) {
            	    	 jWebHookPayload.logActivity("17. found issuelinkcreated Event");
            	    	boolean handleJiraDependency = false;	 
            	    	// This is a substring test against each configured link type, not an
            	    	// equality check.
            	    	if (board.getSession().getJiraDependencyEnabled()) {
              	      for (String linkType : board.getSession().getJiraLinkTypes()) {
              	        if (linkType.contains(jWebHookPayload.getIssueLink().getIssueLinkType().getId())) {
              	        	handleJiraDependency = true;
              	          break;
              	        }
              	      }
              	    } 
            	    
            	    if (handleJiraDependency) {
            	    	  jWebHookPayload.logActivity("18. handle jira dependencies condition matched");
            	    	  // Dependencies are fetched at most once per board for each event,
            	    	  // however many items share that board.
            	    	  if (!Boolean.TRUE.equals(jiraDepedenciesFetched.get(boardID))) {
            	    		  jWebHookPayload.logActivity("JIRA_DEPENDENCIES_NOT_FETCHED_AGAINST_BOARD_ID");
            	    		  List<String> jiraIds = new ArrayList<>();	
            		          Set<JiraIssue2> issues = null;
             	        	  for (Item it : items) {
             	        		 jiraIds.add(it.getJiraId());
             	        	  }
             	        	  
             	        	  if(PropertyValidator.isValid(jiraIds)) {
             	        		jiraDepedenciesFetched.put(boardID, true);
             	        		addJiraLine(jWebHookPayload, almAccount.getId(), board, webhookJiraIds);
             	        	  }
            	    	  }
            	    } else {
            	    	jWebHookPayload.logActivity("20. Processing link creation event");
                      saved = handleLinkCreation(item, jWebHookPayload, almAccount, almFields, almConfigsMap, sprintField, sequence);
            	    }
            	   // check and apply parent of feature parents representation
        	        if (Boolean.TRUE.equals(board.getSession().getJiraFeatureParentEnabled()) && Item.Type.Feature.name().equals(item.getType())) {
        	          JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
        	          if (link != null && link.getIssueLinkType() != null) {
        	            int flag = applyParentOfParentFromIssueLink(jWebHookPayload, item, board.getSession(), syncUtil);
        	            if (flag != 0) {
        	              featrueParentFlag = 1;
        	            }
        	          }
        	        }
            	    
            	  } else if(issueLinkEventDeleted) {
            	    	
            		  jWebHookPayload.logActivity("52. issueLinkEventDeleted found true");
            		 boolean handleJiraDependency = false;	 
            		 if (board.getSession().getJiraDependencyEnabled()) {
                 	      for (String linkType : board.getSession().getJiraLinkTypes()) {
                 	        if (linkType.contains(jWebHookPayload.getIssueLink().getIssueLinkType().getId())) {
                 	        	handleJiraDependency = true;
                 	        	if (!handleJiraDepToCheckItemChanged) {
                 	        		handleJiraDepToCheckItemChanged = true;
                 	        	}
                 	          break;
                 	        }
                 	      }
                 	    }
            		 if (Boolean.TRUE.equals(board.getSession().getJiraFeatureParentEnabled()) && Item.Type.Feature.name().equals(item.getType())) {
                 	          JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
                 	          // Clears the feature parent when the deleted link joins this feature
                 	          // and its current parent id, in either direction.
                 	          if (link != null && item.getJiraFieldByKey() != null ) {
                 	        	  Map<String, Object> parent=  (Map<String, Object>) item.getJiraFieldByKey().get(JiraField.FIXED.parent.toString());
                 	        	  if (parent != null) {
                 	        		  String pid = (String)parent.get("id");
                 	        		  if (item.getJiraId().equals(link.getSourceIssueId()) && link.getDestinationIssueId().equals(pid)) {
                 	        			  item.putFeatureParent(null);
                      	        		  featrueParentFlag = 1;
                      	        		  
                 	        		  }else if (item.getJiraId().equals(link.getDestinationIssueId()) && link.getSourceIssueId().equals(pid)) {
                 	        			  item.putFeatureParent(null);
                 	        			  featrueParentFlag = 1;
                 	        		  }
                 	        	  }
                 	          }
                 	        }
            		 if (handleJiraDependency) {
            			 jWebHookPayload.logActivity("53. identify handleJiraDependency");
            			 // Dependency records are matched by the Jira link id and this board.
            			 List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findByJiraDependencyIdAndSessionBoardId(String.valueOf(jWebHookPayload.getIssueLink().getId()), boardID);
            			 if(PropertyValidator.isValid(item.getJiraDependencies()) && PropertyValidator.isValid(itemJiraDependencies)) {
            				 item.getJiraDependencies().removeIf(itemJiraDependencies::contains);
            			 }
            			 
            			 List<Item> parentItems = new ArrayList<>();
            			 parentItems.add(itemRepository.save(item));
            			 saved = true;
            			 // The item, including its cleared parent, is already saved, so the
            			 // separate parent update after the branch is skipped.
            			 if (featrueParentFlag == 1) {
 	        	        	featrueParentFlag = 2;
 	        	        }
            			 jWebHookPayload.logActivity("COMPLETED_PROCESSING_FOR_ITEM_JIRA_DEPENDENCY_LINK_DELETION");
            			 //find associated jira depends
            			 JSONObject pushJson =  new JSONObject();
            			 ObjectMapper mapper = new ObjectMapper();
            			 String itemsStr = null;
            			 String jiraDepIdsStr = null;
            			 List<String> jiraDependencyIdsList = new ArrayList<>();
            			 if (PropertyValidator.isValid(itemJiraDependencies)) {
            				 jWebHookPayload.logActivity("HANDLING_ITEM_LINK_DEPENDENCIES_FOR_JIRA_ITEM");
                			 itemJiraDependencies.forEach(dep -> jiraDependencyIdsList.add(dep.getJiraDependencyId()));
                			 jiraDepIdsStr =  String.join(",", jiraDependencyIdsList);
                			 List<ItemLink> itemLinks = itemLinkRepository.findByAlmLinkIdIn(jiraDependencyIdsList);
                			 if (PropertyValidator.isValid(itemLinks)) {
                				jWebHookPayload.logActivity("ITEM_LINKS_FOUND_TO_BE_PROCESSED_WITH_JIRA_DEPENDENCY_LIST");
                			 	// Item links are detached from the deleted Jira link rather than
                			 	// deleted.
                			 	for(ItemLink link : itemLinks) {
                			 		if (PropertyValidator.isValid(link.getAlmLinkId())) {
                			 			link.setAlmLinkId(null); 
                			 		}
                			 	}
                			 	itemLinkRepository.save(itemLinks);
                			 	jWebHookPayload.logActivity("54. itemLinks saved");
                			 }
            			 }
            			 
            			  if (PropertyValidator.isValid(itemJiraDependencies)) {
            				  try {
		            			    List<String> depIdsToDelete = new ArrayList<>();
		            			    for(ItemJiraDependency dep : itemJiraDependencies) {
		            			     depIdsToDelete.add(dep.getId());
		            			    }
		            			    // A failed delete is only logged. The push below still runs.
		            			    itemJiraDependencyRepository.deleteByIdInAndTenant(depIdsToDelete, almAccount.getTenant());
		            			    jWebHookPayload.logActivity("ItemJiraDependency records deleted from database");
		            			 } catch (Exception e) {
		            			  LOGGER.error("Error deleting ItemJiraDependencies from database", e);
		            			 }
            			  }
            			  if(PropertyValidator.isValid(parentItems)) {
            				  try {
	            				    itemsStr = mapper.writeValueAsString(parentItems);
	            				    pushJson.put("isJira", true);
	            				    pushJson.put("type"  , "Feature");
	            				    pushJson.put("items" , itemsStr);
	            				    pushJson.put("push"  , "Self");
	            				    pushJson.put("jiraIds",jiraDepIdsStr);
	            				    // metaMap is a JSON string built by hand, with the board id
	            				    // embedded in it.
	            				    pushJson.put("metaMap" ,"{\"event\":\"DeleteJiraDependency\", \"isJira\":true, \"boardId\":\""+boardID+"\"}");
	            				    pushWebhook(jWebHookPayload.cid, pushJson.toString());
	            				 } 
            				  	catch (JSONException e) {
	            				   LOGGER.error(StringUtils.getTraceString(e));
	            				 } 
            				  	catch (JsonProcessingException e) {
	            				   LOGGER.error(StringUtils.getTraceString(e));
	            				 }
            			  }
            		 }
            		 
            		 else {// end handle jira dep
            			jWebHookPayload.logActivity("55. Going to handle link deletion case");
            			saved = handleLinkDeletion(item, jWebHookPayload, almAccount, almFields, almConfigsMap, sprintField, sequence);
            			jWebHookPayload.logActivity("56. Link deletion event processing completed.");
            		 }
            	 
            	  } else if (issueDeletedEvent) {
            		  jWebHookPayload.logActivity("57. issueDeletedEvent found true");
            		// Soft-archives the item. Its id is collected so all deleted items are removed
            		// in one bulk call after the loop.
            		item.setSource(1);
            		item.setArchive(true);
            		deleted.add(item.getId());  /// delete this item using id
            		
            		List<ItemLink> itemLinks = null;
            		// A feature also archives its user stories and strips links that touch any of
            		// its team containers from the items holding them.
            		if(Item.FEATURE.equalsIgnoreCase(item.getType())) {
            			jWebHookPayload.logActivity("58. Arhciving item as feature");
            			customRepository.setBulkArchiveUserStoriesByParent(item, true);
            			List<String> tcIds = new ArrayList<>();
            			if(PropertyValidator.isValid(item.getTeamContainers())) {
            				for(TeamContainer tc : item.getTeamContainers()) {
            					tcIds.add(tc.getId());
            				}
            				itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds);
            				if (PropertyValidator.isValid(itemLinks)) {
            					KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
            					List<Item> itemsNeedToUpdated = itemRepository.findByItemLinksIn(itemLinks);
            					if (PropertyValidator.isValid(itemsNeedToUpdated)) {
            						for (Item item2: itemsNeedToUpdated) {
	            							item2.getItemLinks().removeAll(itemLinks);
	            						}
            						itemRepository.save(itemsNeedToUpdated);
            						jWebHookPayload.logActivity("Successfully updated items.");
            					}
            				}
            			} 
            		} else if (item.getParent() != null) {
            			jWebHookPayload.logActivity("59. Arhciving item as Userstory");
            			// Recomputes the parent's story points as the sum of its children. For
            			// example, children with 3, 5 and 8 points give 16.
            			List<Item> childItems = itemRepository.findByParentId(item.getParent().getId());
            			Double totalEstimate = 0.0;
            			for (Item childItem : childItems) {
            				if (childItem.getStoryPoints() != null) totalEstimate = totalEstimate + childItem.getStoryPoints();
            			}
            			customRepository.updateItemStoryPoints(item.getParent().getId(), totalEstimate);
            		}
            		jWebHookPayload.logActivity("Finding item links using user story or source user story id.");
            		// Links where this item is the source or target story are removed from every
            		// item that holds them.
            		itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(item.getId(), item.getId());
            		if(PropertyValidator.isValid(itemLinks)) {
            			jWebHookPayload.logActivity("Item links found.");
            			List<Item> linkedItems = itemRepository.findByItemLinksIn(itemLinks);
            			if (PropertyValidator.isValid(linkedItems)) {
            				for (Item linkedItem : linkedItems) {
            					linkedItem.getItemLinks().removeAll(itemLinks);
            				}
            				itemRepository.save(linkedItems);
            				jWebHookPayload.logActivity("Successfully saved linked items.");
            			}

            		}else {
            			jWebHookPayload.logActivity("Item links not found.");
            		}
            		savedItem = itemRepository.save(item);
            		saved = true;
            		jWebHookPayload.logActivity("Item saved.");
                	 pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(item, boardID, "WebhookDelete", "Item has been deleted in JIRA", false, true));
            		
            	} else if(issueUpdatedEvent) {
            		jWebHookPayload.logActivity("60. Issue update event processing started.");
                    saved = handleUpdateEvent(item, savedItem, jWebHookPayload, almFields, almAccount, sessions, almConfigsMap, syncUtil, updateParentItem);
                    jWebHookPayload.logActivity("61. Issue Update Event Completed");

            	}
            	// A board that already has an item for this issue gets no new bucket child.
            	mappedBucketTypes.remove(boardID);
            	// Writes and pushes the feature parent only when it changed and was not already
            	// saved with the item.
            	if (featrueParentFlag > -1 && featrueParentFlag < 2 && item.getJiraFieldByKey() != null) {
            		customRepositoryImpl.updateFeauteParent(item.getId(), item.getJiraFieldByKey().get(JiraField.FIXED.parent.name()));
            		pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(item, boardID, "Update", null, false, true));
            		saved = true;
            	}
            	// Counts boards, not items, so several saved items on one board count once.
            	if(saved) itemSavedCount.add(boardID); else jWebHookPayload.logActivity("16.1. not saved for Item : ["+item.getJiraKey() +"] " + item.getId());
            	}

            	// Logs which boards were saved when fewer boards saved than boards are open.
            	if(itemSavedCount.size() < sessionBoardIds.size()) {
            		jWebHookPayload.logError("items saved in Boards : " + String.join(",", itemSavedCount));
            	}
            	if(deleted.size() > 0) {
            		customRepositoryImpl.deleteItems(deleted, null);
            	}
            }else {
            	jWebHookPayload.logError("Could not find items to settle event");
            }
            

            // Creates a child under each matching bucket item on boards that had no existing item
            // for this issue.
            if (!mappedBucketTypes.isEmpty()) {
        		jWebHookPayload.logActivity("trying to create new child in buckets in boards from jira issue.");
        		List<Item> buckets = itemRepository.findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(mappedBucketTypes.values(), mappedBucketTypes.keySet(), almAccount.getTenant(), false);
        		for (Item item : buckets) {
        			JiraIssue2 issue = jWebHookPayload.getIssue();
        			// Status is removed from the issue while the child is built and restored right
        			// after. The child's status is then set from the issue afterwards.
        			Map status = (Map)issue.getFields().get(JiraField.FIXED.status.name());
        			issue.getFields().put(JiraField.FIXED.status.name(), null);
        			Item newChild = createNewChildFromJiraIssue(null, item, issue, almFields, almConfigsMap, sprintField, almAccount, jWebHookPayload.logs);
        			issue.getFields().put(JiraField.FIXED.status.name(), status);
        			// A child without team containers did not meet the bucket criteria and is not
        			// saved.
        			if (PropertyValidator.isValid(newChild.getTeamContainers())) {
        				// The duplicate guard key is "<issue id>_<board id>". For example, issue
        				// 10042 on board b1 gives "10042_b1". A child is saved only when no entry
        				// for that key exists.
        				List<DBObject> dupilcate = customRepositoryImpl.findItemTTL(issue.getId() +"_"+ newChild.getSessionBoards().get(0).getId());
        				if (!PropertyValidator.isValid(dupilcate)) {
        					newChild.setWebhookSequence(sequence);
        					newChild.setStatus(getKendisStatus(issue, Item.Type.UserStory.name(), newChild));
        					newChild = itemRepository.save(newChild);
        					markNewItem(issue.getId(),jWebHookPayload, newChild);
        					pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(newChild, newChild.getSessionBoards().get(0).getId(), "Update", null, false, true));
        				}
        			}else {
        				jWebHookPayload.logActivity("[skipped] jira issue skipped because bucket criteria not matched");
        			}	
        		}
        	}
            
   	        try {
   	        	  WebhookActivityUtil.getInstance().reset();
   	        } catch(Exception exception) {
   	        	 jWebHookPayload.logError("Exception occurred while checking jira item changed: ");
   	        	 jWebHookPayload.logError(StringUtils.getTraceString(exception));
   	        }
            // Runs only when items were newly created during this event.
            if (PropertyValidator.isValid(jWebHookPayload.newItems)) {
          	  fixNewEmptyItems(jWebHookPayload, almFields, almConfigsMap, sprintField, almAccount);
            }
        }
        // A stored record is deleted by id. Otherwise the S3 object is deleted. Either failure is
        // only logged.
        if (unMappedDataId != null) {
            try {
                jiraWebhookRepository.delete(unMappedDataId);
            } catch (Exception e) {
                LOGGER.warn("Multiple instance sync issue ", e);
            }
        } else if (keyForDel != null) {
            try {
                s3util.deleteKey(keyForDel);
            } catch (Exception e) {
                LOGGER.warn("updateJiraWebhookItem --> Failed to delete file from s3 ");
            }
        }

        }
        catch (Exception e) {
                  String ex = "FAILED to apply changes from jira Webhook: for ALM Id: " + accId + " stack trace: "
                    + StringUtils.getTraceString(e);
                    LOGGER.error(ex);
                    jWebHookPayload.logError(ex);
            }

	        }

	// Completes the items collected in payload.newItems in a background thread
	private void fixNewEmptyItems(JiraWebhookPayload payload, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, AlmAccount almAccount){
		// Runs on its own thread, so the work happens outside the class-level transaction.
		// Exceptions are only logged and recorded on the payload; the caller never sees them.
		new Thread(new Runnable(){
			public void run(){
				List<String> logs = new ArrayList<>();
				logs.add("\n" + "-------------------fixNewEmptyItems" + "-------------------");

				try {
					List<Item> savedItems = new ArrayList<>();
					HashMap<String,  String> parentIdsForEmptyCards = new HashMap<>();
					Map<String, List<Item>> itemsForLogs = new HashMap<>();

					Map<String, Item> parents = null;
					// The "parents" entry holds replacement parent items, not a Jira id. It is
					// indexed by item id and taken out of the map so that the loop below sees only
					// Jira ids.
					if(payload.newItems.containsKey("parents")){
						parents = new HashMap<>();
						List<Item> list = payload.newItems.remove("parents");
						for(Item itm : list)
							parents.put(itm.getId(), itm);
					}
					payload.newItems.remove("parents");
					Set<String> jiraIds = payload.newItems.keySet();

					for(String jiraId : jiraIds){
						JiraIssue2 jIssue = payload.issuesMap.get(jiraId);
						boolean isvalid = PropertyValidator.isValid(jIssue);
						// The issue from the payload is used unless it is missing or its fields
						// flag it as empty. In those cases the full issue is fetched from Jira.
						if(!isvalid || (isvalid && "true".equals(jIssue.getFields().get("empty"))))
							jIssue = almSyncService.retrieveJiraIssue(jiraId, almAccount);
						List<Item> newItems = payload.newItems.get(jiraId);
						for(Item item : newItems){
							/*If a new item created by getting item from jira issue instead of webhook payload*/
							boolean checkEmtyCell = false;
							if(item.getId()!=null && PropertyValidator.isValid(item.getParent())){
								
								Item parent = null;
								String oldPID = "";
								// An item whose Jira id differs from its key becomes a candidate
								// for empty-cell cleanup. Its parent id from before the swap below
								// is kept.
								if(!item.getJiraId().equals(item.getJiraKey())){
									checkEmtyCell = true;
									oldPID = item.getParent().getId();
								}
								// Without a "parents" entry each item keeps its own parent.
								// Otherwise the parent is replaced by the matching instance from
								// the payload, and an item whose parent is not in that map is not
								// saved.
								if(parents==null)
									parent = item.getParent();
								else 
									parent = parents.get(item.getParent().getId());
								
								if(PropertyValidator.isValid(parent)){
									item.setParent(parent);
									createNewChildFromJiraIssue(item, parent,  
											jIssue, 
											fields, almConfigs, sprintField, almAccount, logs);
									item.getJiraFieldByKey().put("webhook_event_fix", payload.getWebhookEvent());
									// The push and the log grouping use only the first session
									// board of the item.
									pushWebhook(payload.cid, AlmErrorUtils.buildAlmPushJson(item, item.getSessionBoards().get(0).getId(), "Update", null, false, true));
									logs.add("Creating new child by getting item from jira issue.");
									
									if(!itemsForLogs.containsKey(item.getSessionBoards().get(0).getId()))
										itemsForLogs.put(item.getSessionBoards().get(0).getId(), new ArrayList<Item>());
									itemsForLogs.get(item.getSessionBoards().get(0).getId()).add(item);
									savedItems.add(item);
								}
								if(checkEmtyCell && Boolean.TRUE.equals(item.getSessionBoards().get(0).getSession().getRemoveEmptyItems())){
									// A container id recorded by onChangeJiraSprint is queued
									// under the parent id for pushEmptyCardsTC. A later item with
									// the same parent overwrites the earlier entry.
									if(PropertyValidator.isValid(item.getLastUpdatedValue("TeamContainerRemovedId")))
										parentIdsForEmptyCards.put(parent.getId(), (String) item.getLastUpdatedValue("TeamContainerRemovedId"));
									else if(oldPID !=null && !oldPID.equals(parent.getId())){
										
									}
								}
							}
						}
					}
					// Items are saved in one batch, then logs are written per board. Audit entries
					// go to a further thread so they do not hold up the empty-card push.
					if(PropertyValidator.isValid(savedItems)){
						itemRepository.save(savedItems);
						if(PropertyValidator.isValid(itemsForLogs)){
							Set<String> bids = itemsForLogs.keySet();
							for(String bid : bids)
								customRepositoryImpl.bulkLogs(bid, itemsForLogs.get(bid), null, null, almAccount.getTenant());
						}
						new Thread(() ->{
								for(Item item : savedItems)
									customRepositoryImpl.addAuditLogEntryInActiveSprintForSingleItem(item);
						}).start();
					}
					pushEmptyCardsTC(parentIdsForEmptyCards.keySet(), payload.cid, almAccount.getTenant(), parentIdsForEmptyCards);
				} catch (Exception e) {
					String ex = StringUtils.getTraceString(e);
					LOGGER.error(ex);
					payload.logError(ex);
				}
			logs.add("-------------------"
					+ " ------------------- -------------------");
				// Logs are printed whether or not processing failed.
				printLogs(almAccount.getId(), logs);
			}
		}).start();
	}

	/**
	 * Resolves Jira dependencies for the given ids on a background thread and pushes the resulting
	 * parent items to the client.
	 */
	private void addJiraLine(JiraWebhookPayload payload, String almId, SessionBoard board, List<String> jiraIds){
		new Thread(() -> {
			List<String> logs = new ArrayList<>();
			logs.add("\n" + "-------------------addJiraLine" + "-------------------");
			logs.add("USING_JIRA_IDS_FROM_ITEMS_TO_PROCESS_ITEMS");
			List<Item> parentItems = almSyncService.retrieveAndSaveJiraDependencies(jiraIds, null, board, null, "ADD", logs);
			JSONObject pushJson = new JSONObject();
			ObjectMapper mapper = new ObjectMapper();
			String itemsStr = null;
			// A push is sent only when dependencies produced parent items. Serialisation or
			// message errors are recorded on the payload, and the logs are still printed.
			if(PropertyValidator.isValid(parentItems)){
				logs.add("19. found items to settle jira dependencies");
				try {
					itemsStr = mapper.writeValueAsString(parentItems);
					pushJson.put("isJira", true);
					pushJson.put("type", "Feature");
					pushJson.put("items", itemsStr);
					pushJson.put("push", "Self");
					// metaMap travels as a JSON string inside the message, not as a nested object.
					pushJson.put("metaMap", "{\"event\":\"AddJiraDependency\", \"isJira\":true, \"boardId\":\""+board.getId()+"\"}");
					PushSender.sendMsg(payload.cid, pushJson.toString());
				} catch (JSONException e) {
					payload.logError(StringUtils.getTraceString(e));
					LOGGER.error(StringUtils.getTraceString(e));
				} catch (JsonProcessingException e) {
					payload.logError(StringUtils.getTraceString(e));
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			
			logs.add("\n" + "------------------- ------------------- -------------------\n" );
			printLogs(almId, logs);
		}).start();
	}

	/**
	 * Re-aligns a story's team container with a new Jira sprint. A story without a parent is left
	 * untouched. logs may be null, and exceptions are logged rather than thrown.
	 */
	void onChangeJiraSprint(SessionBoard board, Item us, HashMap<String, Object> jiraIssueFields,
			Map<String, AlmConfigurations> almConfigs, String jiraSprintId, List<String> logs){

		try {
			Item parentItem = us.getParent();
			if(PropertyValidator.isValid(parentItem)){
				if(logs!=null)
					logs.add("CHANGING_SPRINT_FOR_ITEM");
				
				List<TeamContainer> subItemExistingTCs = null;

					KendisUtils.addChanges(false, true, parentItem, parentItem);
					subItemExistingTCs = us.getTeamContainers();

				// The first valid container's id is captured before addjustChildTC may change the
				// story's containers. If the story ends up with none, this id is still available
				// to record as TeamContainerRemovedId.
				String tcId = null, teamId = null, sprintId = null;
				if(PropertyValidator.isValid(subItemExistingTCs)){
					// Invalid entries are removed in place from the story's own list before it is
					// set back on the item.
					subItemExistingTCs.removeIf(v -> !PropertyValidator.isValid(v));
					if(PropertyValidator.isValid(subItemExistingTCs)){
						us.setTeamContainers(subItemExistingTCs);
						if(PropertyValidator.isValid(subItemExistingTCs.get(0)) && PropertyValidator.isValid(subItemExistingTCs.get(0).getTeam()) && PropertyValidator.isValid(subItemExistingTCs.get(0).getContainer())){
							tcId = subItemExistingTCs.get(0).getId();
							teamId = subItemExistingTCs.get(0).getTeam().getId();
							sprintId = subItemExistingTCs.get(0).getContainer().getId();
						}
					}
				}
				// addjustChildTC always receives the parent with a non-null container list.
				if(!PropertyValidator.isValid(parentItem.getTeamContainers()))
					parentItem.setTeamContainers(new ArrayList<>());
				ResyncParamsVO syncUtils = new ResyncParamsVO();
				syncUtils.sessionBoardId = board.getId();
				syncUtils.session = board.getSession();
				syncUtils.almConfigurations = getConfigById(board.getSession(), almConfigs);

				customRepositoryImpl.parseSyncMapperBySprintId(syncUtils);
				boolean parentUpdated = JiraUtils.addjustChildTC(false, us, parentItem, syncUtils, subItemExistingTCs, teamContainerRepository, itemRepository, null, jiraIssueFields, jiraSprintId, logs);
            	// When the session does not sync story dates from Jira, sprint dates are loaded
            	// from the database and applied to the story instead.
            	if(!syncUtils.session.syncDates("UserStory")){
            		resolveSprintDBDates(us);
            		us.applySprintDates(syncUtils.session, null, null);
            	}
				// fixNewEmptyItems reads this value back to decide which emptied cell to push.
				if(PropertyValidator.isValid(tcId) && !PropertyValidator.isValid(us.getTeamContainers()) )
					us.putLastUpdatedValue("TeamContainerRemovedId", tcId);
				if(parentUpdated){
					List<Item> parentItems = new ArrayList<>();
					parentItems.add(parentItem);
					customRepositoryImpl.bulkLogs(board.getId(), parentItems, null, null, board.getTenant());
				}
			}
		} catch (Exception e) {
			String ex = "FAILED to apply changes from jira Webhook...onChangeJiraSprint : " + StringUtils.getTraceString(e);
			LOGGER.error(ex);
			if(logs!=null)
				logs.add(ex);
		}
	
	}

	/**
	 * Fills sprint dates on the story's first container from the database. Failures are logged and
	 * leave the dates unchanged.
	 */
	private void resolveSprintDBDates(Item us) {
		try {
		List<TeamContainer> tcs = us.getTeamContainers();
		if(PropertyValidator.isValid(tcs) && PropertyValidator.isValid(tcs.get(0))){
			TeamContainer tc = tcs.get(0);
			// Only a container that has an id but no title is looked up; a container with a title
			// is left as it is.
			if(PropertyValidator.isValid(tc.getContainer()) && PropertyValidator.isValid(tc.getContainer().getId()) && !PropertyValidator.isValid(tc.getContainer().getTitle())){
					List<DBObject> sprints = customRepositoryImpl.getByObjectId(KendisUtils.getListAsObjectIds2(new ArrayList<String>(){{add(tc.getContainer().getId());}}), Container.class);
					// Dates are copied only when the stored sprint has both a start and an end
					// date.
					if(PropertyValidator.isValid(sprints) && sprints.get(0).containsField("startDate") && sprints.get(0).containsField("endDate")){
						tc.getContainer().setStartDate((Date)sprints.get(0).get("startDate"));			
						tc.getContainer().setEndDate((Date)sprints.get(0).get("endDate"));			
					}
			}
		}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Handles a link-created webhook for a feature. It finds the linked issue through link types,
	 * then either stamps existing copies of it on the item's boards or creates a new child.
	 * Returns true when anything was saved; non-feature items always return false.
	 */
	private boolean handleLinkCreation(Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount
			, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, Long linkSequence) {
		
		boolean saved = false;
		jWebHookPayload.logActivity("21. link creation event handler");
		if (Item.FEATURE.equals(item.getType())) {
			jWebHookPayload.logActivity("22. link creation event handler for feature");
			JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
			String destinationJiraId  = null;
			
			/*Link types set on the item itself are used when no Jira filter applies to it*/
			if (PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter())) {
			    destinationJiraId = getDestinationJiraId(item.getLinkTypes(), link, item, jWebHookPayload, almAccount);
			    jWebHookPayload.logActivity("23. link creation event handler for feature target Id : " + destinationJiraId);
			} else {
			    // Link types come from the ALM configuration. When the item has a jiraFilter, they
			    // come from the filter with that id; otherwise they come from the config-wide
			    // mappings. In both cases the first mapping for the item's project that yields a
			    // destination wins.
			    AlmConfigurations almConfig = getConfigById(item, almConfigs);
			    jWebHookPayload.logActivity("GETTING_ALM_CONFIG_FROM_ITEM");
			    //Case: when featureFilterMapping is already applied on item i.e jiraFilter already exists
			    if (PropertyValidator.isValid(item.getJiraFilter())) {
			        jWebHookPayload.logActivity("JIRA_FILTER_EXISTS_FOR_ITEM");
			        if (PropertyValidator.isValid(almConfig.getFeatureFilter())) {
					    JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r -> r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
					    if (filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
					    	jWebHookPayload.logActivity("FEATURE_LINK_MAPPINGS_FOUND_FROM_FILTER");
					    	for (BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
					    		if (item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
					    			jWebHookPayload.logActivity("ITEM_PROJECT_KEY_MATCHES_LINK_MAPPING_PROJECT_KEY");
					    			if (PropertyValidator.isValid(linksMapping.getLinkTypes())) {
					    				jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
					    				destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link, item, jWebHookPayload, almAccount);
					    				if (null != destinationJiraId) {
					    				    jWebHookPayload.logActivity("24. link creation event handler for feature target Id : " + destinationJiraId);
					    				    break;
					    				}
					    			}
					    		}
						    }
					    }
			        }
			    } else if (PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
			    	jWebHookPayload.logActivity("FEATURE_FILTER_MAPPINGS_FROUND_FROM_ALM_CONFIG");
			    	for (BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
			    		if (item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
			    			jWebHookPayload.logActivity("ITEM_PROJECT_KEY_MATCHES_LINK_MAPPING_PROJECT_KEY");
							if (PropertyValidator.isValid(linksMapping.getLinkTypes())) {
								jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
							    destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link, item, jWebHookPayload, almAccount);
								if (null != destinationJiraId) {
								    jWebHookPayload.logActivity("25. link creation event handler for feature target Id : " + destinationJiraId);
								    break;
								}
							}
					    }
					}
			    }
			}
			jWebHookPayload.logActivity("26. check whether this item exists already on the same board with some other parent");
			// destinationJiraId can still be null here when no link type matched; the lookup runs
			// regardless.
			List<Item> existingItems = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchive(destinationJiraId,
                                                item.getSessionBoards(), item.getTenant(), false);
			if (PropertyValidator.isValid(existingItems)) {
				jWebHookPayload.logActivity("27. Item found with other parent on same board");
				for (Item existingItem : existingItems) {
					// For an existing item, only the webhook timestamp is persisted, and only for
					// epic-story links that carry a timestamp.
					if (null != jWebHookPayload.getTimestamp() && "jira_gh_epic_story".equals(jWebHookPayload.getIssueLink().getIssueLinkType().getStyle())) {
						existingItem.setJiraWebhookTimeStamp(Long.parseLong(jWebHookPayload.getTimestamp()));
						itemRepository.save(existingItem);
						saved = true;
						jWebHookPayload.logActivity("Item: " +existingItem.getJiraKey()+ " already exists on board, persisting its Jira Webhook Timestamp");
					}
				}
				jWebHookPayload.logActivity("28. Item settled with other parent case");
			} else {
				jWebHookPayload.logActivity("29. Going to deal with destination id");
				if (PropertyValidator.isValid(destinationJiraId)) {
					JiraIssue2 jIssue = getIssue(destinationJiraId,jWebHookPayload, almAccount);
					if (jWebHookPayload.newItems == null) {
						jWebHookPayload.newItems = new ArrayMap<String, List<Item>>();
					}
					Item newChild = createNewChildFromJiraIssue(null, item, jIssue, fields, almConfigs, sprintField, almAccount, jWebHookPayload.logs);
					// The TTL record keyed by issue id and first board id prevents saving the same
					// child twice for one board. When a record exists, nothing is saved.
					List<DBObject> dupilcate =customRepositoryImpl.findItemTTL(jIssue.getId() + "_" + newChild.getSessionBoards().get(0).getId());

					if(!PropertyValidator.isValid(dupilcate)){
						newChild.setWebhookSequence(linkSequence);
						// The child is saved before its details are fetched; fetching happens
						// later in a thread, as the log below notes.
						newChild = itemRepository.save(newChild);
						saved = true;
						markNewItem(jIssue.getId(), jWebHookPayload, newChild);			
						jWebHookPayload.logActivity("31. save new child "+ " "+ "with just ID, fetching will be done in thread.");
					}
				}
			}
		}
		return saved;
		
	}

	// was saved.
	private boolean handleEpicLink(JiraItem epicChangeLog, JiraWebhookPayload jWebHookPayload, 
			AlmAccount almAccount, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, 
			JiraField sprintField, List<String> sessionBoards, String linkType, JiraIssueLinkType issueLinkType) {
		boolean saved = false;
		jWebHookPayload.logActivity("32. Inside handle epic link");
		List<String> jiraIds = new ArrayList<>();
		// Without a 'to' value the list stays empty and the lookup runs with no ids.
		if(PropertyValidator.isValid(epicChangeLog.getTo())){
			jiraIds.add(epicChangeLog.getTo());
		}								
		HashMap<String, String> parentIdsForEmptyCards = new HashMap<>();
		List<Item> epicItems = itemRepository.findByJiraIdInAndSessionBoardsIdInAndTenantAndArchiveAndType(jiraIds, sessionBoards, almAccount.getTenant(), false, Item.FEATURE);
		jWebHookPayload.logActivity("33. " + (PropertyValidator.isValid(epicItems) ? "found " + epicItems.size() + "epic items.":"No epic items found."));
		if(PropertyValidator.isValid(epicItems)){
			jWebHookPayload.logActivity("34. Going to indentify should process link flag for each epic");
			Map<String, List<Item>> itemsForLogs = new HashMap<>();
			List<String> deleted = new ArrayList<>();
			for(Item item : epicItems){
				jWebHookPayload.logActivity("35. Checking for Epic : " + item.getJiraKey());
				// Items were looked up by the 'to' id, so every found item matches this branch.
				if(PropertyValidator.isValid(epicChangeLog.getTo()) && item.getJiraId().equals(epicChangeLog.getTo())){//item added to epic
					jWebHookPayload.logActivity("35.1. item jira id matched with epic change log 'to' value");
					boolean processEpicLnk = false;
					jWebHookPayload.logActivity("Checking if item link should be processed.");
					// Link types stored on the item are used only when it has no Jira filter.
					// Otherwise the mappings come from its configuration, matched by project key.
					if(PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter()))
						processEpicLnk = shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType, almAccount);
					else{
						AlmConfigurations almConfig = getConfigById(item, almConfigs);
						if(PropertyValidator.isValid(item.getJiraFilter())){
							if(PropertyValidator.isValid(almConfig.getFeatureFilter())) {
								JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r ->r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
								if(filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
									for(BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
										if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
											if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
												// The first matching mapping that allows the link
												// ends the search. A mapping that disallows it does
												// not stop later mappings from being tried.
												processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
												if(processEpicLnk) break;
											}
										}
									}
								}
							}
						}else {
							if(PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
								for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
									if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
										if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
											processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
											if(processEpicLnk) break;
										}
									}
								}
							}
						}
					}
					jWebHookPayload.logActivity("36. processEpicLnk for Epic : " + (processEpicLnk?"should be processed.":"should not be processed"));
					boolean createNewItem = true;
					// Any non-archived copy of the issue on the epic's boards blocks creation of a
					// new child, even when none of those copies gets re-parented below.
					List<Item> existingItems = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchive(jWebHookPayload.getIssue().getId(), item.getSessionBoards(), item.getTenant(), false);// we should check if item exists on the same board with some other parent.
					if(PropertyValidator.isValid(existingItems)){
						jWebHookPayload.logActivity("37. check whether this item exists already on the same board with some other parent");
						createNewItem = false;
						for(Item existingItem : existingItems){
							boolean isExistingJiraParent = PropertyValidator.isValid(epicChangeLog.getFrom()) && PropertyValidator.isValid(existingItem.getParent())  && epicChangeLog.getFrom().equals(existingItem.getParent().getJiraId());
							boolean isExistingKendisParent = PropertyValidator.isValid(existingItem.getParent()) && !PropertyValidator.isValid(existingItem.getParent().getJiraId());
							// Re-parent only copies whose parent is the epic named in 'from', or
							// whose parent has no Jira id. Copies under any other Jira epic stay
							// where they are.
							if(isExistingJiraParent || isExistingKendisParent){
								JiraIssue2 jIssue = jWebHookPayload.getIssue();
								jWebHookPayload.logActivity("38. updatating association for Item : " + existingItem.getJiraKey());
								// Stays empty when the copy has no parent.
								String oldPID = "";
								if(existingItem.getParent() != null){
									oldPID = existingItem.getParent().getId();
								}
								existingItem.setParent(item);
								boolean isNexusBoard = false;
								// Only the epic's first session board decides whether this is a
								// nexus board.
								if(item.getSessionBoards()!=null && item.getSessionBoards().size()>0 && item.getSessionBoards().get(0).getSession()!=null && "nexus".equals(item.getSessionBoards().get(0).getSession().getSessionType())) {
									isNexusBoard = true;
								}
								// Sprint sync runs for user stories, or for any type on a nexus
								// board, always against the epic's first board. sprintField must
								// be non-null here.
								if(existingItem.getType().equals(Item.USER_STORY) || isNexusBoard)
								{
									jWebHookPayload.logActivity("39. onChangeJiraSprint called" + existingItem.getJiraKey());
									onChangeJiraSprint(item.getSessionBoards().get(0), existingItem , jIssue.getFields(), almConfigs, sprintField.getJiraId(), jWebHookPayload.logs);
								}
								if(jWebHookPayload.getUser() != null)
									existingItem.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
								existingItem.setSource(1);
								itemRepository.save(existingItem);
								saved = true;
								jWebHookPayload.logActivity("40. Item Saved.");
								createNewItem = false;
								// A failing push is only logged, so the save above stands and the
								// remaining copies are still processed.
								try {
									pushWebhook(jWebHookPayload.cid,
											AlmErrorUtils.buildAlmPushJson(existingItem, existingItem.getSessionBoards().get(0).getId(), "Update", null, false, true));
								} catch (Exception ex) {
									LOGGER.error("Error while sending email :" + StringUtils.getTraceString(ex));
								}
								// The remove-empty setting is read from the session of the copy's
								// first board only.
								if(Boolean.TRUE.equals(existingItem.getSessionBoards().get(0).getSession().getRemoveEmptyItems())){
									if(PropertyValidator.isValid(existingItem.getLastUpdatedValue("TeamContainerRemovedId"))) {
										// Keyed by epic id, so a later copy under the same epic
										// overwrites the earlier container id.
										parentIdsForEmptyCards.put(item.getId(), (String)existingItem.getLastUpdatedValue("TeamContainerRemovedId"));
									} else if(oldPID != null && !oldPID.equals(item.getId())) {
									}
								}
							}							
						}
					} 
					// A new child is made only when no copy exists on the epic's boards and the
					// link mapping allows it.
					if(Boolean.TRUE.equals(processEpicLnk) && createNewItem){
						jWebHookPayload.logActivity("41. processEpicLnk true and createNewItem also true");
						// Created on first use so markNewItem gets a non-null map.
						if(jWebHookPayload.newItems == null)
							jWebHookPayload.newItems = new ArrayMap();
						// The child is built from the issue's current fields. Its first board also
						// forms the duplicate key below.
						Item newChild = createNewChildFromJiraIssue(null, item, jWebHookPayload.getIssue(), fields, almConfigs, sprintField, almAccount, jWebHookPayload.logs);
						// Duplicate guard keyed as issue id, underscore, board id (issue "10042"
						// on board "b1" gives "10042_b1"). If a record exists, the child is not
						// saved and saved keeps its value.
						List<DBObject> dupilcate = customRepositoryImpl.findItemTTL(jWebHookPayload.getIssue().getId() + "_" + newChild.getSessionBoards().get(0).getId());
						if(!PropertyValidator.isValid(dupilcate)){
							itemRepository.save(newChild);
							saved = true;
							markNewItem(jWebHookPayload.getIssue().getId(), jWebHookPayload, newChild);
							jWebHookPayload.logActivity("42. Creating new child  with just ID, fetching will be done in thread.");
						}
				}
			}else if(!PropertyValidator.isValid(epicChangeLog.getTo()) && PropertyValidator.isValid(epicChangeLog.getFrom()) &&  item.getJiraId().equals(epicChangeLog.getFrom())){
					jWebHookPayload.logActivity("43. item jira id matched with epic change log 'from' value");
					boolean processEpicLnk = false;
					jWebHookPayload.logActivity("Checking if item link should be processed.");
					if(PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter()))
						processEpicLnk = shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType, almAccount);
					else{
						AlmConfigurations almConfig = getConfigById(item, almConfigs);
						if(PropertyValidator.isValid(item.getJiraFilter())){
							if(PropertyValidator.isValid(almConfig.getFeatureFilter())) {
								JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r ->r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
								if(filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
									for(BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
										if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
											if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
												processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
												if(processEpicLnk) break;
											}
										}
									}
								}
							}
						}else {
							if(PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
								for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
									if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
										if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
											processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
											if(processEpicLnk) break;
										}
									}
								}
							}
						}
					}
					jWebHookPayload.logActivity("44. processEpicLnk for Epic : " + (processEpicLnk?"should be processed.":"should not be processed"));
					if(processEpicLnk){
						// Only a non-archived child directly under this epic is archived. The ids
						// are collected for one deleteItems call after the loop.
						Item epicChild = itemRepository.findByParentAndJiraIdAndTenantAndArchive(item, jWebHookPayload.getIssue().getId(), item.getTenant(), false);
						if(PropertyValidator.isValid(epicChild)){
							if(jWebHookPayload.getUser() != null)
								epicChild.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
							epicChild.setSource(1);
							epicChild.setArchive(true);
							deleted.add(epicChild.getId());
							itemRepository.save(epicChild);
							saved = true;
							jWebHookPayload.logActivity("45. epicChild saved.");
							// This push is not caught, so an exception here leaves the method
							// before the 'from' block and before empty cards are pushed.
							pushWebhook(jWebHookPayload.cid,
									AlmErrorUtils.buildAlmPushJson(epicChild, epicChild.getSessionBoards().get(0).getId(), "WebhookDelete", "Item has been de-linked in JIRA" , false, true));
						}
					}
				}
			}
			if(PropertyValidator.isValid(itemsForLogs)){
				Set<String> bids = itemsForLogs.keySet();
				for(String bid : bids){
					customRepositoryImpl.bulkLogs(bid, itemsForLogs.get(bid), null, null, almAccount.getTenant());
				}
			}
			// Only items archived in the loop above are deleted here.
			if(deleted.size()>0){
				customRepositoryImpl.deleteItems(deleted, null);
			}

		}
		// Runs after the 'to' block and whether or not 'to' is set. An item re-parented and saved
		// above no longer has the old epic as parent, so it is not archived here. Children found
		// here are only archived; they are not passed to deleteItems.
		if(PropertyValidator.isValid(epicChangeLog.getFrom())){		
			jWebHookPayload.logActivity("46. Handle epicChangeLog 'From' case");
			List<String> ids = new ArrayList<String>(){
				{add(epicChangeLog.getFrom());}};
				epicItems = itemRepository.findByJiraIdInAndSessionBoardsIdInAndTenantAndArchiveAndType(ids,sessionBoards, almAccount.getTenant(), false, Item.FEATURE);
				if(PropertyValidator.isValid(epicItems)){
					jWebHookPayload.logActivity("47. Found Epics to deal 'From' case");
					for(Item item : epicItems){
						jWebHookPayload.logActivity("48. checking of Epic : " + item.getJiraKey());
						boolean processEpicLnk = false;
						if(PropertyValidator.isValid(item.getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter()))
							processEpicLnk = shouldProcessLink(item.getLinkTypes(), issueLinkType, linkType, almAccount);
						else{
							AlmConfigurations almConfig = getConfigById(item, almConfigs);
							if(PropertyValidator.isValid(item.getJiraFilter())){
								if(PropertyValidator.isValid(almConfig.getFeatureFilter())) {
									JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r ->r.getId().equals(item.getJiraFilter())).findFirst().orElse(null);
									if(filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
										for(BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
											if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
												if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
													processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
													if(processEpicLnk) break;
												}
											}
										}
									}
								}
							}else {
								if(PropertyValidator.isValid(almConfig.getFeatureLinkMappings())) {
									for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
										if(item.getJiraProjectKey().equals(linksMapping.getProjectKey())) {
											if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
												processEpicLnk = shouldProcessLink(linksMapping.getLinkTypes(), issueLinkType, linkType, almAccount);
												if(processEpicLnk) break;
											}
										}
									}
								}
							}
						}
						jWebHookPayload.logActivity("49. processEpicLnk flag : " + (processEpicLnk?"should be processed.":"should not be processed"));
						if(processEpicLnk){
							// Same link check as above, but for the old epic. A matching child is
							// archived and a delete push is sent.
							Item epicChild = itemRepository.findByParentAndJiraIdAndTenantAndArchive(item, jWebHookPayload.getIssue().getId(), item.getTenant(), false);
							if(PropertyValidator.isValid(epicChild)){
								if(jWebHookPayload.getUser() != null)
									epicChild.setWebHookActivityBy(jWebHookPayload.getUser().getDisplayName());
								epicChild.setSource(1);
								epicChild.setArchive(true);
								itemRepository.save(epicChild);
								saved = true;
								jWebHookPayload.logActivity("50. Epic child saved");
								pushWebhook(jWebHookPayload.cid,
										AlmErrorUtils.buildAlmPushJson(epicChild, epicChild.getSessionBoards().get(0).getId(), "WebhookDelete", "Item has been de-linked in JIRA" , false, true));
							}
						}
					}
				}else
					jWebHookPayload.logActivity("Could not find Epics to deal 'From' case");
			}
		// Always called. Nothing is sent when no epic recorded an emptied container.
		pushEmptyCardsTC(parentIdsForEmptyCards.keySet(), jWebHookPayload.cid, almAccount.getTenant(), parentIdsForEmptyCards);
		return saved;
	}

	private void pushWebhook(String cid, String data) {
		PushSender.sendMsg(cid, data);
		LOGGER.debug("webhook data [" + cid + "] pushed" );
	}

	// the parent-to-container map.
	private void pushEmptyCardsTC(Collection<String> parentIds, String cid, String tenant, Map<String, String> itemTcs) {
		if(PropertyValidator.isValid(parentIds))
			customRepositoryImpl.removeEmptyCards(parentIds,cid,tenant,itemTcs);
		
	}

	private boolean handleLinkDeletion(Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount, Map<String, Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, Long linkSequence) {
		boolean saved = false;
		LOGGER.trace("INSIDE handleLinkDeletion.");
		if(Item.USER_STORY.equals(item.getType())) {
			jWebHookPayload.logActivity("ITEM_TYPE_VERIFIED_AS_USER_STORY");
			JiraIssueLinkPayload link = jWebHookPayload.getIssueLink();
			String destinationJiraId = null;
			jWebHookPayload.logActivity("GETTING_DESTINATION_JIRA_ID_FOR_ITEM");
			// The parent's link-type list takes precedence over its single link type. Both are
			// used only when the item has no Jira filter; otherwise the filter or configuration
			// link mappings decide.
			if(PropertyValidator.isValid(item.getParent().getLinkTypes()) && !PropertyValidator.isValid(item.getJiraFilter())) {
				jWebHookPayload.logActivity("PARENT_LINK_TYPES_AND_ITEM_JIRA_FILTER_IS_NOT_PRESENT");
				destinationJiraId = getDestinationJiraId(item.getParent().getLinkTypes(), link, item.getParent(), jWebHookPayload, almAccount);
			} else if(PropertyValidator.isValid(item.getParent().getLinkType()) && !PropertyValidator.isValid(item.getJiraFilter())) {
				jWebHookPayload.logActivity("PARENT_LINK_TYPE_AND_ITEM_JIRA_FILTER_IS_NOT_PRESENT");
				List<JiraIssueLinkType> linktypes = new ArrayList<JiraIssueLinkType>();
				linktypes.add(item.getParent().getLinkType());
				destinationJiraId = getDestinationJiraId(linktypes, link, item.getParent(), jWebHookPayload, almAccount);
			} else {
				jWebHookPayload.logActivity("PARENT_LINK_TYPE_IS_NOT_PRESENT_OR_JIRA_FILTER_IS_PRESENT");
				AlmConfigurations almConfig = getConfigById(item,almConfigs);
				if(PropertyValidator.isValid(item.getParent().getJiraFilter())) {
					jWebHookPayload.logActivity("JIRA_FILTER_EXISTS_FOR_ITEM");
					if(PropertyValidator.isValid(almConfig.getFeatureFilter())) {
						// When several filters share this id, the first match is used.
						JiraFilter filter = almConfig.getFeatureFilter().stream().filter(r -> r.getId().equals(item.getParent().getJiraFilter())).findFirst().orElse(null);
						if(filter != null && PropertyValidator.isValid(filter.getFeatureLinkMappings())) {
							jWebHookPayload.logActivity("FEATURE_LINK_MAPPINGS_FOUND_FROM_FILTER");
							for(BacklogMappingLinks linksMapping : filter.getFeatureLinkMappings()) {
								if(item.getParent().getJiraProjectKey().equals(linksMapping.getProjectKey())) {
									jWebHookPayload.logActivity("PROJECT_KEY_FROM_LINK_MAPPING_MATCHES_JIRA_PROJECT_KEY_OF_PARENT_ITEM");
									if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
										jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
										destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link, item.getParent(), jWebHookPayload, almAccount);
										// The first mapping that yields a destination wins, and
										// later mappings are not consulted.
										if(null != destinationJiraId) {
											break;
										}
									}
								}
							}
						}
					}
				} else if(PropertyValidator.isValid(almConfig.getFeatureLinkMappings())){
					jWebHookPayload.logActivity("ITEM_JIRA_FILTER_NOT_PRESENT_USING_FEATURE_LINK_MAPPINGS_FROM_ALM_CONFIG");
					for(BacklogMappingLinks linksMapping : almConfig.getFeatureLinkMappings()) {
						if(item.getParent().getJiraProjectKey().equals(linksMapping.getProjectKey())) {
							jWebHookPayload.logActivity("PROJECT_KEY_FROM_LINK_MAPPING_MATCHES_JIRA_PROJECT_KEY_OF_PARENT_ITEM");
							if(PropertyValidator.isValid(linksMapping.getLinkTypes())) {
								jWebHookPayload.logActivity("LINK_TYPES_FOUND_FROM_LINK_MAPPINGS");
								destinationJiraId = getDestinationJiraId(linksMapping.getLinkTypes(), link, item.getParent(), jWebHookPayload, almAccount);
								// The first mapping that yields a destination wins, and later
								// mappings are not consulted.
								if(null != destinationJiraId) {
									break;
								}
							}
						}
					}
				}
			}
			if(PropertyValidator.isValid(destinationJiraId)) {
				// A system link whose source is the epic already held in the destination issue's
				// epic link field ends the method here. Nothing is archived and false is returned.
				if(link.getSystemLink()) {
					jWebHookPayload.logActivity("SYSTEM_LINK_FOUND_FOR_ITEM");
					JiraIssue2 jiraDestinationIssue = getIssue(destinationJiraId, jWebHookPayload, almAccount);
					JiraField epicField = (JiraField) fields.get("epicLink");
					jWebHookPayload.logActivity("GETTING_JIRA_DESTINATION_ISSUE_AND_EPIC_FIELD");
					if(PropertyValidator.isValid(jiraDestinationIssue.getFields().get(epicField.getJiraId()))) {
						jWebHookPayload.logActivity("EPIC_FIELD_JIRA_ID_EXISTS_IN_JIRA_DESTINATION_ISSUE_MAPPING");
						String parentEpicKey = (String)jiraDestinationIssue.getFields().get(epicField.getJiraId());
						jWebHookPayload.logActivity("GETTING_PARENT_EPIC_KEY_USING_JIRA_DESTINATION_ISSUE");
						if(PropertyValidator.isValid(parentEpicKey)) {
							jWebHookPayload.logActivity("PARENT_EPIC_KEY_FOUND_GETTING_JIRA_PARENT_EPIC");
							JiraIssue2 jiraParentEpic = getIssue(parentEpicKey, jWebHookPayload, almAccount);
							if(link.getSourceIssueId().equals(jiraParentEpic.getId())) {
								jWebHookPayload.logActivity("SOURCE_ISSUE_JIRA_ID_SAME_AS_PARENT_EPIC_JIRA_ID");
								return saved;
							}
						}
					}
				}
				// Only non-archived items that share this item's tenant and at least one of its
				// session boards are de-linked.
				List<Item> existingItems = itemRepository.findByJiraIdAndSessionBoardsInAndTenantAndArchive(destinationJiraId, item.getSessionBoards(), item.getTenant(), false);
				jWebHookPayload.logActivity("FETCHED_ITEMS_USING_DESTINATION_JIRA_ID");
				if(PropertyValidator.isValid(existingItems)) {
					jWebHookPayload.logActivity("EXISTING_ITEMS_FOUND_USING_DESTINATION_JIRA_ID");
					List<Item> exitingItemsToBeUpdated = new ArrayList<Item>();
					for(Item existingItem : existingItems) {
						// Worked example: against an event stamped 5000, items stamped 4500 or
						// 5500 differ by 500 and are skipped, while ones stamped 3000 or 6501
						// differ by more than a second and are archived.
						if(existingItem.getJiraWebhookTimeStamp() != null && (Math.abs(existingItem.getJiraWebhookTimeStamp() - Long.parseLong(jWebHookPayload.getTimestamp())) <= 1000)) {
							// Skip items whose webhook timestamp is not more than a second from this event.
							jWebHookPayload.logActivity("Deletion skipped for item link with this title: " + existingItem.getJiraKey());
							continue;
						}
						
						existingItem.setArchive(true);
						existingItem.setSuspendActivity(true);
						existingItem = itemRepository.save(existingItem);
						saved = true;
						jWebHookPayload.logActivity("ITEMS_PROCESSED_FOR_LINK_DELETION");
						// The push uses the first session board, so every matched item must have
						// at least one board.
						pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(existingItem, existingItem.getSessionBoards().get(0).getId(), "WebhookDelete", "Item has been de-linked in JIRA", false, true));
						exitingItemsToBeUpdated.add(existingItem);
					}
					// This is reached even when every item was skipped, in which case the list
					// passed is empty.
					customRepositoryImpl.saveLogsForDeletedItems(exitingItemsToBeUpdated);
				} else {
					jWebHookPayload.logActivity("Could not find any existing items");
				}
			} else {
				jWebHookPayload.logActivity("Could not find Jira Destination ID.");
			}
			
		}
		return saved;
	}

	private com.bradevan.safe.persistence.entity.Status getKendisStatus(JiraIssue2 jIssue, String type, Item parent) {
		return getKendisStatus(jIssue, type, parent.getSessionBoards().get(0).getSession().getId(), parent.getTenant());
	}

	/**
	 * This returns null only when the issue has no status id. A missing match is created and saved
	 * for this project, issue type, tenant and session, so later calls find it.
	 */
	private com.bradevan.safe.persistence.entity.Status getKendisStatus(JiraIssue2 jIssue, String type, String sessionId, String tenant) {
		com.bradevan.safe.persistence.entity.Status status = null;
		String sid = jIssue.statusId();
		if (!PropertyValidator.isValid(sid)) {
			return null;
		}
		
		// For this status let's see if we have a status of this type corresponding to this Jira Status.
		status = statusRepository.findByJiraProjKeyAndItemTypeAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndSessionId(jIssue.projectKey(), type, jIssue.issueTypeId(), sid, tenant, false, sessionId);
		
		if(status == null) {
			LOGGER.debug("getKendisStatus --> It seems we have pulled a new project. Lets go fetch statuses");
			status = new com.bradevan.safe.persistence.entity.Status(jIssue, tenant);
			status.setItemType(type);
			status.setSessionId(sessionId);
			statusRepository.save(status);
		}
		return status;
	}

	Item createNewChildFromJiraIssue(Item newChild, Item item, JiraIssue2 jIssue, Map<String,Object> fields, Map<String, AlmConfigurations> almConfigs, JiraField sprintField, AlmAccount almAccount, List<String> logs) {
		// An item carrying an id but no title is treated as a reference only, and it is reloaded
		// so its boards, session and tenant are available.
		if(item.getId() != null && item.getTitle() == null) {
			item = itemRepository.findById(item.getId());
		}
		Session session = item.getSessionBoards().get(0).getSession();
		AlmConfigurations almConfigurations = getConfigById(session, almConfigs);
		Set<ItemJiraFieldMap> extraFields = null;
		if (session != null) {
			extraFields = session.combineAdditionalFields(null, (JiraField) fields.get("Sprint"), true, null);
		}
		if (!PropertyValidator.isValid(extraFields)) {
			extraFields = new HashSet<>();
		}
		if(!PropertyValidator.isValid(extraFields)) {
			extraFields = new HashSet<>();
		}
		if(PropertyValidator.isValid(session.getJiraFlaggedField())) {
			extraFields.add(session.getJiraFlaggedField());
		}
		if(PropertyValidator.isValid(almConfigurations.getTeamMappings())) {
			for(BacklogMapping bm : almConfigurations.getTeamMappings()) {
				if(PropertyValidator.isValid(bm.getJiraFieldMap())) {
					for(ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
						extraFields.add(ijf);
					}
				}
			}
		}
		if(newChild == null) {
			newChild = new Item();
		}
		// An existing id is kept, so refilling a previously built child updates it rather than
		// creating a new one.
		if(newChild.getId() == null) {
			newChild.setId(ObjectId.get().toString());
		}
		// The existing dates are captured before fillFromJira can overwrite them. They are
		// restored below when the session does not sync dates for user stories.
		Date s = newChild.getStartDate(), e = newChild.getEndDate();

		newChild.fillFromJira(jIssue.getId(), jIssue.getKey(), jIssue.getSelf(), null, null, almAccount);
		newChild.fillFromJira(null, jIssue.getFields(), fields);
		if(PropertyValidator.isValid(extraFields)) {
			newChild.putCustomeFieldValues(jIssue.getFields(), extraFields, false);
		}
		KendisUtils.addChanges(false, true, newChild, null);	
		com.bradevan.safe.persistence.entity.Status status = getKendisStatus(jIssue, Item.Type.UserStory.name(), item);
		if (PropertyValidator.isValid(status)) {
			newChild.setStatus(status);
		}
		// The child inherits parent, tenant, boards, filter and link types from the item. This
		// must happen before the sprint step, which reads the item's first board.
		newChild.setParent(item);
		newChild.setTenant(item.getTenant());
		newChild.setType(Item.USER_STORY);
		newChild.setSource(1);
		newChild.setSessionBoards(item.getSessionBoards());
		newChild.setJiraFilter(item.getJiraFilter());
		newChild.setLinkType(item.getLinkType());
		newChild.setLinkTypes(item.getLinkTypes());
		newChild.setSuspendActivity(true);
		if(!session.syncDates(newChild.getType())) {
			newChild.setStartDate(s);
			newChild.setEndDate(e);
		}
		if(newChild.getType().equals(Item.USER_STORY) && sprintField != null) {
			// Sprint handling runs only for user stories and only when the sprint field is known.
			onChangeJiraSprint(item.getSessionBoards().get(0), newChild, jIssue.getFields(), almConfigs, sprintField.getJiraId(), logs);
		}
		// This is computed last, after the Jira values above have been filled.
		newChild.setCompositeJiraId(newChild.genCompositeJiraId());

		return newChild;
	}

	/**
	 * New items are grouped by issue id in the payload. A list is created on first use, and each
	 * item is tagged with the webhook event. Nothing is grouped when the payload has no newItems
	 * map.
	 */
	private void markNewItem(String issueId, JiraWebhookPayload payload, Item newChild) {
		if(payload != null) {
			if(payload.getUser() != null && payload.getUser().getDisplayName() != null) {
				newChild.setWebHookActivityBy(payload.getUser().getDisplayName());
				newChild.setCreatedBy(payload.getUser().getDisplayName());
			}		
			if(payload.newItems != null) {
				if(payload.newItems.get(issueId) == null) {
					payload.newItems.put(issueId,new ArrayList<Item>() );
				}
				payload.newItems.get(issueId).add(newChild);
				if(newChild.getJiraFieldByKey() == null) {
					newChild.setJiraFieldByKey(new HashMap<String, Object>());
				}
				newChild.getJiraFieldByKey().put("webhook_event", payload.getWebhookEvent());
			}		
		}
	}

	/**
	 * A stub for an issue known only by id. The same value serves as both id and key, and "empty"
	 * is set to "true".
	 */
	private HashMap<String, Object> getEmptyJiraJson(String id) {
		return new HashMap<String, Object>() {{
				   put("id", id);
				   put("key", id);
				   put("empty", "true");				   
				}
			};	
	}

	/**
	 * A map result carrying an epicId is replaced by a stub for that id. Any other result,
	 * including null, is returned unchanged.
	 */
	private Object getParentOfParentItems(JiraIssue2 issue, Session session, AlmAccount almAccount, JiraWebhookPayload payload, ResyncParamsVO syncUtil) {
		Object parent = syncUtil.findParent(issue.projectKey(), session, issue.getFields());
		if (parent != null && parent instanceof Map) {
			String parentId = (String)((Map)parent).get("epicId");
			if (PropertyValidator.isValid(parentId)) {
				parent = getEmptyJiraJson(parentId);
			}		
		}		
		return parent;
	}

	/**
	 * Returns 1 when a feature parent was applied to the item and 0 otherwise.
	 */
	private int applyParentOfParentFromIssueLink(JiraWebhookPayload payload, Item item, Session session, ResyncParamsVO syncUtil) {
		JiraIssueLinkPayload link = payload.getIssueLink();
		// Only link types contained in the session's feature parent link type are considered.
		if (session.getJiraFeatureParentLinkType().indexOf(payload.getIssueLink().getIssueLinkType().getId()) > -1) {
			String jiraId = null, otherJiraId = null;
			// The item may be either end of the link, and the other end is taken as the parent
			// candidate. An item at neither end yields 0.
			if (item.getJiraId().equals(link.getSourceIssueId())) {
				jiraId = item.getJiraId();
				otherJiraId = link.getDestinationIssueId();			
			} else if (item.getJiraId().equals(link.getDestinationIssueId())) {
				jiraId = item.getJiraId();
				otherJiraId = link.getSourceIssueId();
			}
			
			if (jiraId != null && otherJiraId != null) {
				Object parent = null;
				JiraIssue2 issue = null;
				// When the item's own issue is in the payload, the parent comes from its fields
				// and may be null. Otherwise a stub for the other end of the link is used.
				if (payload.issuesMap != null && payload.issuesMap.get(jiraId) != null) {
					issue = payload.issuesMap.get(jiraId);
					parent = getParentOfParentItems(issue, session, null, payload, syncUtil);
				} else {
					parent = getEmptyJiraJson(otherJiraId);
				}
				if (parent != null) {
					item.putFeatureParent(parent);
					return 1;
				}
			}
		}
		
		return 0;
	}

	/**
	 * Finds the Jira id of the issue at the other end of the link from the given
	 * item, by matching the link payload against the known link types.
	 */
	private String getDestinationJiraId(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkPayload link,
			Item item, JiraWebhookPayload jWebHookPayload, AlmAccount almAccount) {
		String destinationJiraId = null;
		// Inward and outward names of every type visited are gathered only for the error message
		// below.
		List<String> availableLinkTypeNames = new ArrayList<>();
		jWebHookPayload.logActivity("PROCESSING_TO_RETRIEVE_DESTINATION_JIRA_ID");

		// The labelled break stops at the first link type that yields an id, so the order of
		// linkTypesToSearchFrom decides which match wins.
		fetchDestinationIdBasedOnLinkTypes: for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			jiraIssueLinkType.getId();
			availableLinkTypeNames.add(jiraIssueLinkType.getInward());
			availableLinkTypeNames.add(jiraIssueLinkType.getOutward());

			// Links are matched by Jira link-type id first. Only when the ids differ does the else
			// branch try the parent and epic fallbacks by name.
			if (jiraIssueLinkType.getJiraId().equals(link.getIssueLinkType().getId())) {
				jWebHookPayload
						.logActivity("Issue link type id successfully matched with id in jira issue link payload.");
				// For an inward type the item must be the destination of the link, so the other
				// end is the source issue.
				if ("IN".equalsIgnoreCase(jiraIssueLinkType.getDirection())
						&& jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getInward())) {
					jWebHookPayload.logActivity("Inward case matched.");
					if (PropertyValidator.isValid(link.getDestinationIssueId())) {
						jWebHookPayload.logActivity("Destination issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getDestinationIssueId())) {
							jWebHookPayload.logActivity(
									"Successfully matched item jira id with destination issue id from issue link payload, returning source issue id: "
											+ link.getSourceIssueId());
							destinationJiraId = link.getSourceIssueId();
							break fetchDestinationIdBasedOnLinkTypes;
						}
					}
				} else if ("OUT".equalsIgnoreCase(jiraIssueLinkType.getDirection())
						&& jiraIssueLinkType.getName().equalsIgnoreCase(jiraIssueLinkType.getOutward())) {
					jWebHookPayload.logActivity("Outward case matched.");
					if (PropertyValidator.isValid(link.getSourceIssueId())) {
						jWebHookPayload.logActivity("Source issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getSourceIssueId())) {
							jWebHookPayload.logActivity(
									"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
											+ link.getDestinationIssueId());
							destinationJiraId = link.getDestinationIssueId();
							break fetchDestinationIdBasedOnLinkTypes;
						}
					}
				} else if (jiraIssueLinkType.getDirection() == null
						|| "".equalsIgnoreCase(jiraIssueLinkType.getDirection())) {
					jWebHookPayload.logActivity("No direction found.");
					if (PropertyValidator.isValid(link.getSourceIssueId())) {
						jWebHookPayload.logActivity("Source issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getSourceIssueId())) {
							jWebHookPayload.logActivity(
									"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
											+ link.getDestinationIssueId());
							destinationJiraId = link.getDestinationIssueId();
							break fetchDestinationIdBasedOnLinkTypes;
						}
					}
					if (PropertyValidator.isValid(link.getDestinationIssueId())) {
						jWebHookPayload.logActivity("Destination issue id is present in issue link payload.");
						if (item.getJiraId().equals(link.getDestinationIssueId())) {
							jWebHookPayload.logActivity(
									"Successfully matched item jira id with destination issue id from issue link payload, returning source issue id: "
											+ link.getSourceIssueId());
							destinationJiraId = link.getSourceIssueId();
							break fetchDestinationIdBasedOnLinkTypes;
						}
					}
				}
			} else {
				String linkName = jiraIssueLinkType.getName().toLowerCase();
				String parentLink = "Parent LINK".toLowerCase();
				boolean isParentChild = link.getIssueLinkType().getName().equals("Parent-Child Link") ? true : false;
				boolean isEpicChild = link.getIssueLinkType().getName().equals("Epic-Story Link") ? true : false;
				// The second clause accepts any type name contained in "parent link", so a type
				// named "parent" matches both Parent-Child and Epic-Story links.
				if ((linkName.equals(parentLink) && isParentChild) || (parentLink.indexOf(linkName) > -1 && (isParentChild || isEpicChild))) {
					jWebHookPayload.logActivity(
							"Issue link type id does not match with id in jira issue link payload, checking for \"Parent-Child Link\"");
					if (item.getJiraId().equals(link.getSourceIssueId())) {
						jWebHookPayload.logActivity(
								"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
										+ link.getDestinationIssueId());
						destinationJiraId = link.getDestinationIssueId();
						break fetchDestinationIdBasedOnLinkTypes;
					}
				} else if (jiraIssueLinkType.getName().equals(almAccount.getJiraEpicLinkLabel()) && isEpicChild) {
					jWebHookPayload.logActivity(
							"Both Issue link type id and parent link case do not match, checking for \"Epic-Story Link\"");
					if (item.getJiraId().equals(link.getSourceIssueId())) {
						jWebHookPayload.logActivity(
								"Successfully matched item jira id with destination issue id from issue link payload, returning destination issue id: "
										+ link.getDestinationIssueId());
						destinationJiraId = link.getDestinationIssueId();
						break fetchDestinationIdBasedOnLinkTypes;
					}
				}
			}
			// This is logged for each type that yields nothing, including an id match whose ends
			// did not contain the item.
			jWebHookPayload.logActivity(
					"No condition matched inside 'linkTypesToSearchFrom' for jiraIssueLinkType: " + jiraIssueLinkType);
		}

		if (PropertyValidator.isValid(destinationJiraId)) {
			jWebHookPayload.logActivity("Destination Jira ID retrieved: " + destinationJiraId);
		} else {
			jWebHookPayload.logActivity("Could not retrieve Destination Jira ID");
			jWebHookPayload.logActivity(
					"ERROR : Available link types are: [" + availableLinkTypeNames + "], The link type received is: ["
							+ link.getIssueLinkType().getInwardName() + "," + link.getIssueLinkType().getOutwardName()
							+ "]");

		}

		// Returns null when no link type matched.
		return destinationJiraId;
	}

	private boolean shouldProcessLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link,
			String linkType, AlmAccount almAccount) {
		// The parent check runs before the epic label check, so a linkType of "Parent LINK" never
		// reaches the epic rule.
		if ("Parent LINK".equals(linkType)) {
			return shouldProcessParentLink(linkTypesToSearchFrom, link);
		}
		if (almAccount.getJiraEpicLinkLabel().equals(linkType)) {
			return shouldProcessEpicLink(linkTypesToSearchFrom, link, almAccount);
		}
		return false;
	}

	private boolean shouldProcessEpicLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link,
			AlmAccount almAccount) {
		boolean processEpicLink = false;
		// There is no break, so the result is true if any type has Jira id "+1" or "parent" and
		// the link name equals the epic label, ignoring case.
		for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			if ("+1".equals(jiraIssueLinkType.getJiraId())
					&& almAccount.getJiraEpicLinkLabel().equalsIgnoreCase(link.getName())) {
				processEpicLink = true;
			} else if ("parent".equals(jiraIssueLinkType.getJiraId())
					&& almAccount.getJiraEpicLinkLabel().equalsIgnoreCase(link.getName())) {
				processEpicLink = true;
			}
		}
		return processEpicLink;
	}

	private boolean shouldProcessParentLink(List<JiraIssueLinkType> linkTypesToSearchFrom, JiraIssueLinkType link) {
		boolean processEpicLink = false;
		// True if any configured type matches the link by Jira id or by id.
		for (JiraIssueLinkType jiraIssueLinkType : linkTypesToSearchFrom) {
			LOGGER.info("Link :" + link.toString());
			LOGGER.info("Link jiraId :" + link.getJiraId());
			if (jiraIssueLinkType.getJiraId().equals(link.getJiraId())) {
				processEpicLink = true;
			} else if (jiraIssueLinkType.getId().equals(link.getId())) {
				processEpicLink = true;
			}
		}
		return processEpicLink;
	}

	/**
	 * Applies a Jira issue-update webhook to an existing item and saves it. Returns true only when
	 * the item was saved; an invalid item is left untouched and false is returned.
	 */
	private boolean handleUpdateEvent(Item item, Item savedItem, JiraWebhookPayload jWebHookPayload, Map<String, Object> almFields, 
			AlmAccount almAccount, List<Session> sessions, Map<String, AlmConfigurations> almConfigs, ResyncParamsVO syncUtil, Boolean updateParent) {
		jWebHookPayload.logActivity("62. Inside Issue Update Handler item:" + item.getJiraKey());
		boolean deleteParentTC = false;
		boolean saved = false;
		TeamContainer oldTC = new TeamContainer();
		TeamContainer newTC = new TeamContainer();

		// Any of these lookups may be null; each use below checks for that first.
		JiraField dueDateField = (JiraField) almFields.get("duedate");
		JiraField startDateField = (JiraField) almFields.get("startDate");
		JiraField endDateField = (JiraField) almFields.get("endDate");
		JiraField sprintField = (JiraField) almFields.get("Sprint");
		JiraField storyPointField = (JiraField) almFields.get("Story Points");
		
		if (PropertyValidator.isValid(item)) {

			JiraIssue2 jIssue = jWebHookPayload.getIssue();
			
			item.setSource(1);

			// Uses the session of the first session board only, so the item must have at least one
			// board.
			Session itemSession = (item.getSessionBoards().get(0)).getSession();
			AlmConfigurations almConfigurations = getConfigById(itemSession, almConfigs);

			ItemJiraFieldMap sessionFlaggedField = itemSession.getJiraFlaggedField();

			/* CHECK FOR SHARED SPRINT FIELD IN CHANGELOG */
			ItemJiraFieldMap sharedSprintField = null;

			/* Updating SharedSprint Field */
			boolean isSharedSprintUpdated = false;
			// One try covers both the shared sprint copy and the WSJF score, so an exception in
			// the shared sprint part also skips the score update.
			try {
				if (itemSession.getJiraSharedSprintFieldEnabled()) {
					List<String> sharedSprintMismatches = new ArrayList<>();
					jWebHookPayload.logActivity("Shared sprint is enabled for item session");
					jWebHookPayload.logActivity("63. Found Shared Sprint flag true");

					sharedSprintField = itemSession.getJiraSharedSprintField();
					WebhookActivityUtil.getInstance().setSharedSprintField(sharedSprintField);
					// Replaces the item's field map with an empty list, so only values added from
					// here on are kept.
					item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
					if (sharedSprintField.getType().equals("JSONObject")) {
						JSONObject obj = null;
						jWebHookPayload.logActivity("Shared sprint type matched with JSONObject.");
						try {
							if (PropertyValidator.isValid(jIssue.getFields().get(sharedSprintField.getKey()))) {
								jWebHookPayload.logActivity("Shared sprint field key matched with issue fields from webhook payload.");

								// Only "id" is kept from the payload object, as a string. For
								// example {"id": 42, "name": "S1"} is stored as {"id":"42"}.
								obj = new JSONObject((Map) jIssue.getFields().get(sharedSprintField.getKey()));
							} else {
								sharedSprintMismatches.add("Could not match shared sprint field with any fields from webhook payload.");
								sharedSprintMismatches.add("Shared sprint field set is: "+ sharedSprintField.getKey());
								obj = null;
							}
							jWebHookPayload.logActivity("64. Shared Sprint Field is JSONObject");
						} catch (Exception e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));							
						}
						try {
							if (obj != null && obj.has("id")) {
								String value = String.valueOf(obj.get("id"));
								JSONObject jsonValue = new JSONObject();
								jsonValue.put("id", value);
								ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), jsonValue.toString(), sharedSprintField.getType());
								if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
									item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
								}
								item.getJiraFieldMap().add(itemField);
								isSharedSprintUpdated = true;
								jWebHookPayload.logActivity("64.1. Shared Sprint Field is JSONObject id settled");
							}
						} catch (JSONException e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));
						}
					} else if (sharedSprintField.getType().equals("JSONArray")) {
						jWebHookPayload.logActivity("65. Shared Sprint Field is JSONArray");
						if ("labels".equals(sharedSprintField.getJiraType())) {
							jWebHookPayload.logActivity("Jira type from shared sprint field matched with labels.");
							// Labels are stored as a JSON array of strings, for example ["a","b"].
							List<String> fieldArray = (ArrayList) jIssue.getFields().get(sharedSprintField.getKey());
							if (PropertyValidator.isValid(fieldArray)) {
								Gson gson = new Gson();
								ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), gson.toJson(fieldArray), sharedSprintField.getType());
								if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
									item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
								}
								item.getJiraFieldMap().add(itemField);
								isSharedSprintUpdated = true;
							} else {
								sharedSprintMismatches.add("Could not get create field array from issue in webhook payload by using key from shared sprint field.");
								sharedSprintMismatches.add("Shared sprint field set is: "+ sharedSprintField.getKey());
								sharedSprintMismatches.add("Shared sprint field jira type is: "+ sharedSprintField.getJiraType());
								
							}
						} else {
							jWebHookPayload.logActivity("Jira type from shared sprint field did not match with labels.");
							List<Map<String, Object>> fieldArray = (ArrayList) jIssue.getFields().get(sharedSprintField.getKey());
							List<Object> jobjects = new ArrayList<>();
							if (PropertyValidator.isValid(fieldArray)) {
								// Map elements are reduced to {"id": ...} and strings are kept as
								// they are; other element types are dropped. If nothing is left, a
								// mismatch is recorded.
								for (Object fieldValue : fieldArray) {
									if (fieldValue instanceof Map) {
										String value = ((Map<String, String>) fieldValue).get("id");
										Map jobj = new HashMap();
										jobj.put("id", value);
										jobjects.add(jobj);
									} else if (fieldValue instanceof String) {
										jobjects.add(String.valueOf(fieldValue));
									}
								}
								if (PropertyValidator.isValid(jobjects)) {
									Gson gson = new Gson();
									ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), gson.toJson(jobjects), sharedSprintField.getType());
									if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
										item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
									}
									item.getJiraFieldMap().add(itemField);
									// Only this branch copies the flagged state from the shared
									// sprint field.
									item.setFlagged(sharedSprintField.getIsFlagged());
									isSharedSprintUpdated = true;
								}else {
									sharedSprintMismatches.add("Field array does not have any attribute of type string or map.");
								}
							}else {
								sharedSprintMismatches.add("Could not get create field array from issue in webhook payload by using key from shared sprint field.");
								sharedSprintMismatches.add("Shared sprint field set is: "+ sharedSprintField.getKey());
								sharedSprintMismatches.add("Shared sprint field jira type is: "+ sharedSprintField.getJiraType());
							}
						}
					} else if (sharedSprintField.getType().equals("String")) {
						jWebHookPayload.logActivity("65. Shared Sprint Field is String");
						String obj = null;
						try {
							if (jIssue.getFields().get(sharedSprintField.getKey()) instanceof String) {
								obj = (String) jIssue.getFields().get(sharedSprintField.getKey());
							}
						} catch (Exception e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));
						}
						// An entry is added even when the payload value is not a String; its value
						// is then null.
						ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), obj, sharedSprintField.getType());
						if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
							item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
						}
						item.getJiraFieldMap().add(itemField);
						isSharedSprintUpdated = true;
					}else if (sharedSprintField.getType().equals("Double")) {
						jWebHookPayload.logActivity("65. Shared Sprint Field is Double");
						Double obj = null;
						try {
								// A value that is not a Double makes this cast throw. The
								// exception is logged here and the stored value stays "".
								obj = (Double) jIssue.getFields().get(sharedSprintField.getKey());
						} catch (Exception e) {
							LOGGER.error("Error ::   : " + StringUtils.getTraceString(e));
						}	
						String value = "";
						if (PropertyValidator.isValid(obj)) {
							value = String.valueOf(obj);
						}					
						ItemJiraFieldMap itemField = new ItemJiraFieldMap(sharedSprintField.getKey(), value, sharedSprintField.getType());
						if (!PropertyValidator.isValid(item.getJiraFieldMap())) {
							item.setJiraFieldMap(new ArrayList<ItemJiraFieldMap>());
						}
						item.getJiraFieldMap().add(itemField);
						isSharedSprintUpdated = true;
					}
					// Reached only when nothing was stored. An unrecognised type adds no mismatch
					// text, so the log shows just the type.
					if(!isSharedSprintUpdated) {
						jWebHookPayload.logActivity("ERROR : Shared sprint field type received is: ["+sharedSprintField.getType()+"] "+String.join(",\t", sharedSprintMismatches));
					}
				}
				// The WSJF value is cast to Double; any other type throws into the outer catch.
				if (PropertyValidator.isValid(itemSession.getWsjfEnabled()) && jIssue.getFields().containsKey(itemSession.getwsjfAlmFieldKey())) {
					item.setAlmScoreField((Double) jIssue.getFields().get(itemSession.getwsjfAlmFieldKey()));
				}
			} catch (Exception exp) {
				jWebHookPayload.logError("Exception ::   : " + StringUtils.getTraceString(exp));
			}
			jWebHookPayload.logActivity("66. Shared Sprint Flag : " + isSharedSprintUpdated);
			// Changelog handling needs at least one item. Without it the item is still saved below
			// with the payload-derived field values.
			if ((jWebHookPayload.getChangelog() != null) && (PropertyValidator.isValid(jWebHookPayload.getChangelog().getItems()))) {

				List<JiraItem> changeLogs = jWebHookPayload.getChangelog().getItems();

				jWebHookPayload.logActivity("VERIFYING_CHANGE_LOG_IN_WEBHOOK");
				if (PropertyValidator.isValid(changeLogs)) {

					boolean syncSprint = true;
					boolean syncStartEndWithSprint = true;

					jWebHookPayload.logActivity("PROCESSING_CHANGE_LOG_IN_WEBHOOK");
					for (JiraItem changeLogItem : changeLogs) {
						if (PropertyValidator.isValid(changeLogItem)) {

							boolean targetDependenciesMeta = true;
							// Rebuilt for each changelog entry: the sprint field, the flagged
							// field and every team-mapping field are re-read from the issue
							// fields.
							Set<ItemJiraFieldMap> extraFields = itemSession.combineAdditionalFields(null,
									sprintField, true, null);
							if (PropertyValidator.isValid(itemSession.getJiraFlaggedField())) {
								extraFields.add(itemSession.getJiraFlaggedField());
							}

							/* Custom Teams Fields */
							if (PropertyValidator.isValid(almConfigurations.getTeamMappings())) {
								for (BacklogMapping bm : almConfigurations.getTeamMappings()) {
									if (PropertyValidator.isValid(bm.getJiraFieldMap())) {
										for (ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
											extraFields.add(ijf);
										}
									}
								}
							}

							item.putCustomeFieldValues(jIssue.getFields(), extraFields, true);
							/* Feature Parent */
							if (Boolean.TRUE.equals(itemSession.getJiraFeatureParentEnabled())) {
								item.putFeatureParent(getParentOfParentItems(jIssue, itemSession, almAccount, jWebHookPayload, syncUtil));
							}

							// A change is matched on either the field id or the field name,
							// ignoring case.
							if (("summary".equalsIgnoreCase(changeLogItem.getFieldId()))
									|| ("summary".equalsIgnoreCase(changeLogItem.getField()))) {
								updateItemByProperty(changeLogItem.getField(), jWebHookPayload, item, dueDateField,
										startDateField, endDateField, sessions, almAccount);
								targetDependenciesMeta = true;
							} else if (PropertyValidator.isValid(sessionFlaggedField)
									&& ((sessionFlaggedField.getKey().equals(changeLogItem.getFieldId())) || (sessionFlaggedField.getKey().equals(changeLogItem.getField())))) {
									ItemJiraFieldMap itemFlaggedField = new ItemJiraFieldMap();
									if (PropertyValidator.isValid(changeLogItem.getFieldId())) {
										itemFlaggedField.setKey(changeLogItem.getFieldId());
									} else {
										itemFlaggedField.setKey(changeLogItem.getField());
									}
									itemFlaggedField.setType("JSONArray");
									itemFlaggedField.setIsFlagged(true);
									if (PropertyValidator.isValid(changeLogItem.getTo())) {
										// Expects a bracketed list in "to". For example "[10001,
										// 10002]" has its first and last characters stripped and
										// is split on commas, giving
										// [{"id":"10001"},{"id":"10002"}].
										String[] changes = changeLogItem.getTo().toString()
												.substring(1,changeLogItem.getTo().toString().length() - 1).split(",");
										JSONArray valueArray = new JSONArray();
										for (String id : changes) {
											try {
												JSONObject value = new JSONObject();
												if (PropertyValidator.isValid(id)) {
													value.put("id", id.trim());
													valueArray.put(value);
												}
											} catch (JSONException e) {
												LOGGER.warn("JSONException in getJsonObject.", e);
											}
										}
										itemFlaggedField.setValue(valueArray.toString());
									} else {
										itemFlaggedField.setValue(null);
									}
	
									// With an existing field map, only the first entry with the
									// same key gets the new value. When no entry has that key,
									// nothing is added, but the item is still marked flagged.
									if (PropertyValidator.isValid(item.getJiraFieldMap())) {
										if (PropertyValidator.isValid(itemFlaggedField.getValue())) {
											for (ItemJiraFieldMap fieldMap : item.getJiraFieldMap()) {
												if (fieldMap.getKey().equals(itemFlaggedField.getKey())) {
													fieldMap.setValue(itemFlaggedField.getValue());
													break;
												}
											}
											item.setFlagged(true);
										} else {
											item.getJiraFieldMap().remove(itemFlaggedField);
											item.setFlagged(false);
										}
									} else {
										List<ItemJiraFieldMap> fieldMaps = new ArrayList<ItemJiraFieldMap>();
										fieldMaps.add(itemFlaggedField);
										item.setJiraFieldMap(fieldMaps);
										if (PropertyValidator.isValid(itemFlaggedField.getValue())) {
											item.setFlagged(true);
										} else {
											item.setFlagged(false);
										}
									}
							} else if (!("fixVersions".equalsIgnoreCase(changeLogItem.getField()))
									&& !("fixVersions".equalsIgnoreCase(changeLogItem.getFieldId()))) {
								// A date field matches by Jira id (ignoring case) against the
								// field id or name, or by exact display name. Only the first
								// matching date field is applied.
								if (PropertyValidator.isValid(dueDateField) && PropertyValidator.isValid(dueDateField.getJiraId())
										&& ((dueDateField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
												|| (dueDateField.getJiraId().equalsIgnoreCase(changeLogItem.getField()))
												|| (PropertyValidator.isValid(dueDateField.getName())
														&& PropertyValidator.isValid(changeLogItem.getField())
														&& (dueDateField.getName().equals(changeLogItem.getField()))))) {
									updateItemByProperty("duedate", jWebHookPayload, item, dueDateField, startDateField,
											endDateField, sessions, almAccount);
								} else if (PropertyValidator.isValid(startDateField)
										&& PropertyValidator.isValid(startDateField.getJiraId())
										&& ((startDateField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
												|| (startDateField.getJiraId().equalsIgnoreCase(changeLogItem.getField()))
												|| (PropertyValidator.isValid(startDateField.getName())
														&& PropertyValidator.isValid(changeLogItem.getField())
														&& (startDateField.getName().equals(changeLogItem.getField()))))) {
									// Start and end dates are taken only when the session syncs
									// dates for this item type.
									if (itemSession.syncDates(item.getType())) {
										updateItemByProperty("startDate", jWebHookPayload, item, dueDateField, startDateField,
												endDateField, sessions, almAccount);
										syncStartEndWithSprint = true;
									}
								} else if (PropertyValidator.isValid(endDateField)
										&& PropertyValidator.isValid(endDateField.getJiraId())
										&& ((endDateField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
												|| (endDateField.getJiraId().equalsIgnoreCase(changeLogItem.getField()))
												|| (PropertyValidator.isValid(endDateField.getName())
														&& PropertyValidator.isValid(changeLogItem.getField())
														&& (endDateField.getName().equals(changeLogItem.getField()))))) {
									if (itemSession.syncDates(item.getType())) {
										updateItemByProperty("endDate", jWebHookPayload, item, dueDateField, startDateField,
												endDateField, sessions, almAccount);
										syncStartEndWithSprint = true;
									}
								} else if (("status".equalsIgnoreCase(changeLogItem.getFieldId()))
										|| ("status".equalsIgnoreCase(changeLogItem.getField()))) {
									// Uses the field id when present, otherwise the field name.
									updateItemByProperty(
											changeLogItem.getFieldId() == null ? changeLogItem.getField()
													: changeLogItem.getFieldId(),
											jWebHookPayload, item, dueDateField, startDateField, endDateField, sessions,
											almAccount);
									targetDependenciesMeta = true;
								}

							}

							/* Checking if we need a sprint update */
							if ("Sprint".equalsIgnoreCase(changeLogItem.getField())
									|| (sprintField != null && sprintField.getJiraId() != null
											&& sprintField.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId()))
									|| (PropertyValidator.isValid(sharedSprintField)
											&& (sharedSprintField.getKey().equals(changeLogItem.getField())
													|| sharedSprintField.getKey().equals(changeLogItem.getFieldId())))
									|| isSharedSprintUpdated) {
								jWebHookPayload.logActivity("70. Sprint update found");
								syncSprint = true;
							}

							if (targetDependenciesMeta)
								updateItemByProperty("targetDependenciesMeta", jWebHookPayload, item, dueDateField,
										startDateField, endDateField, sessions, almAccount);
						}
					}

					// Only user stories are queued for sprint sync; newItems is created on first
					// use.
					if (Item.Type.UserStory.name().equals(item.getType())) {
						if (syncSprint) {
							if (jWebHookPayload.newItems == null) {
								jWebHookPayload.newItems = new ArrayMap<>();
							}
							markNewItem(jIssue.getId(), jWebHookPayload, item);
							if (item.getParent() != null) {
								if (jWebHookPayload.newItems.get("parents") == null) {
									jWebHookPayload.newItems.put("parents", new ArrayList<Item>());
								}
								// The parent is queued as an Item carrying only its id.
								jWebHookPayload.newItems.get("parents").add(new Item(item.getParent().getId()));
							}
						} else if (syncStartEndWithSprint) {
							if (!itemSession.syncDates(Item.Type.UserStory.name())) {
								resolveSprintDBDates(item);
								item.applySprintDates(itemSession, null, null);
							}
						}
					}

				}
			}

			boolean skipFeatureUpdateInJira = false;
			// The comparisons use the item's stored values before the incoming points overwrite
			// them. A match means the parent total does not need recomputing below.
			if (PropertyValidator.isValid(storyPointField)) {
				jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_STORY_POINT_FIELD");
				// The story point value must be a Double; any other type makes this cast throw out
				// of the method.
				Double incomingSpoints = (Double) jIssue.getFields().get(storyPointField.getJiraId());
				if (!item.getType().equals("Feature")) {	
					if(PropertyValidator.isValid(item.getStoryPoints()) && item.getStoryPoints().equals(incomingSpoints)) {
						skipFeatureUpdateInJira=true;
					}else if(PropertyValidator.isValid(item.getSubItemEstimate()) && item.getSubItemEstimate().equals(incomingSpoints)) {
						skipFeatureUpdateInJira=true;
					}
				}

				if (PropertyValidator.isValid(incomingSpoints)) {
					jWebHookPayload.logActivity("SETTING_INCOMING_STORY_POINTS_IN_ITEM");
					// Passed through StringUtils.round with 2 before it is stored.
					incomingSpoints = StringUtils.round(incomingSpoints, 2);
					item.setStoryPoints(incomingSpoints);
				}
			}
			// Source is set again because the updates above run on the same item before this save.
			item.setSource(1);
			savedItem = itemRepository.save(item);
			saved = true;
			jWebHookPayload.logActivity("ITEM_SAVED_SUCCESSFULLY");
			
			if (deleteParentTC) {
				deleteParentTeamContainer(jWebHookPayload, item.getParent(), oldTC, almAccount);
			}

			if (savedItem.getType().equals(Item.Type.UserStory.name())) {
				planService.updateTcInLinksOnChangeCell(savedItem);
			}
			// The push uses the id of the first session board, like the session lookup above.
			pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(savedItem, savedItem.getSessionBoards().get(0).getId(), "Update", null, false, true));
			
			/* updateParentItem changes if a user story sp updated from webhook */
			if (PropertyValidator.isValid(storyPointField) && !skipFeatureUpdateInJira && !(item.getType().equals("Feature")) && item.getParent() != null && PropertyValidator.isValid(item.getParent().getId())) {
				List<Item> childItems = itemRepository.findByParentAndTenantAndArchive(savedItem.getParent(), savedItem.getTenant() ,false);
				Double totalEstimate = 0d;
				// Sums story points of the parent's non-archived children. A child without story
				// points adds nothing. For example children with 3, 5 and 2.5 give the parent 10.5.
				for (Item childItem : childItems) {
					if (childItem.getStoryPoints() != null) totalEstimate = totalEstimate + childItem.getStoryPoints();
				}
				// A failed DB update is only logged. The in-memory parent estimate below is set
				// either way.
				try {
					customRepository.updateItemStoryPoints(savedItem.getParent().getId(), totalEstimate);
					saved = true;
					pushWebhook(jWebHookPayload.cid, AlmErrorUtils.buildAlmPushJson(item.getParent(), savedItem.getSessionBoards().get(0).getId(), "Update", null, false, true));
				} catch (Exception er) {
					LOGGER.error("FAILED: to update story points in db for feature in ALM from Webhook " , er);
				}
				savedItem.getParent().setSubItemEstimate(totalEstimate);
				updateParent = false;
			}
		}
		return saved;
	}

	/**
	 * Caches the config under the id of the session's first ALM configuration, so several items of
	 * one session cost one repository lookup. The session must have at least one configuration. A
	 * null lookup result is stored, but the next call still queries again because the stored value
	 * reads back as null.
	 */
	private AlmConfigurations getConfigById(Session session, Map<String, AlmConfigurations> almConfigs) {
		String id = session.getAlmConfigurations().get(0).getId();
		AlmConfigurations config = almConfigs.get(id);
		if (config == null) {
			config = almConfigurationsRepository.findConfigById(id);
			almConfigs.put(id, config);
		}
		return almConfigs.get(id);
	}

	/**
	 * Same cache, reached through the item's first session board, its session and that session's
	 * first configuration. Each of these lists must be non-empty.
	 */
	private AlmConfigurations getConfigById(Item item, Map<String, AlmConfigurations> almConfigs) {
		String id = item.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0).getId();
		AlmConfigurations config = almConfigs.get(id);
		if (config == null) {
			config = almConfigurationsRepository.findConfigById(id);
			almConfigs.put(id, config);
		}
		return almConfigs.get(id);
	}

	/**
	 * Only one branch runs per call, since each branch matches a different property name. Date
	 * fields are parsed as yyyy-MM-dd. A missing or invalid value clears the item's date instead
	 * of leaving the old one.
	 */
	private void updateItemByProperty(String property, JiraWebhookPayload jWebHookPayload, Item item,
			JiraField dueDateField, JiraField startDateField, JiraField endDateField, List<Session> sessions,
			AlmAccount almAccount) {
		jWebHookPayload.logActivity("Updating item by property: " + property);
		if ("summary".equals(property)) {
			jWebHookPayload.logActivity("PROCESSING_ITEM_UPDATE_FOR_SUMMARY");
			item.setTitle(jWebHookPayload.getIssue().getFields().get("summary").toString());
			// The new title is also copied into every dependency whose target issue has this Jira
			// id in the same tenant. A failure there is logged and swallowed, so the item's own
			// title change still stands.
			if (PropertyValidator.isValid(item.getJiraId())) {
				try {
					List<ItemJiraDependency> dependencies = this.itemJiraDependencyRepository
							.findByTargetJiraIssueJiraIdAndTenant(item.getJiraId(), almAccount.getTenant());

					if (PropertyValidator.isValid(dependencies)) {
						for (ItemJiraDependency dependency : dependencies) {
							dependency.getTargetJiraIssue().getFields().setSummary(item.getTitle());
						}
						itemJiraDependencyRepository.save(dependencies);
					}

				} catch (Exception e) {
					String ex = ":: Exception while saving dependencies - Summary" + StringUtils.getTraceString(e);
					LOGGER.error(ex);
					jWebHookPayload.logError(ex);
				}
			}
		}

		if ("duedate".equals(property)) {

			jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_DUE_DATE_UPDATE");
			// The due date is applied only to features. For other item types this property is
			// ignored.
			if (item.getType().equals(Item.FEATURE)) {
				jWebHookPayload.logActivity("ITEM_TYPE_IS_FEATURE");
				if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(dueDateField.getJiraId()))) {
					jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_DATE");
					item.setDueDate(PropertyValidator.parseDate(
							jWebHookPayload.getIssue().getFields().get(dueDateField.getJiraId()).toString(),
							"yyyy-MM-dd"));
				} else {
					item.setDueDate(null);
				}
			}
		}

		if ("startDate".equals(property)) {

			jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_START_DATE_UPDATE");
			if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(startDateField.getJiraId()))) {
				jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_START_DATE");
				item.setStartDate(PropertyValidator.parseDate(
						jWebHookPayload.getIssue().getFields().get(startDateField.getJiraId()).toString(),
						"yyyy-MM-dd"));
			} else {
				item.setStartDate(null);
			}
		}

		if ("endDate".equals(property)) {

			jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_END_DATE_UPDATE");
			if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(endDateField.getJiraId()))) {
				jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_END_DATE");
				item.setEndDate(PropertyValidator.parseDate(
						jWebHookPayload.getIssue().getFields().get(endDateField.getJiraId()).toString(), "yyyy-MM-dd"));
			} else {
				item.setEndDate(null);
			}
		}

		if ("status".equals(property)) {
			jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_STATUS_CHANGE");
			JiraIssue2 jiraIssue = jWebHookPayload.getIssue();
			jWebHookPayload.logActivity("GETTING_ISSUE_TYPE_ID_PROJECT_KEY_AND_STATUS_ID");
			// These casts assume the payload parsed project, issuetype and status as maps. Any
			// other shape throws ClassCastException.
			@SuppressWarnings("unchecked")
			Map<String, String> jiraProjectObj = (Map<String, String>) jiraIssue.getFields().get("project");
			@SuppressWarnings("unchecked")
			Map<String, String> jiraIssueTypeObj = (Map<String, String>) jiraIssue.getFields().get("issuetype");
			@SuppressWarnings("unchecked")
			Map<String, String> jiraStatusObj = (Map<String, String>) jiraIssue.getFields().get("status");

			String issueTypeId = jiraIssueTypeObj.get("id");
			String projectKey = jiraProjectObj.get("key");
			String statusId = jiraStatusObj.get("id");
			String associatedSessionId = null;

			jWebHookPayload.logActivity("GETTING_ASSOCIATED_SESSION_ID");

			// If more than one session has the item's first board as its active board, the last
			// match in the list wins.
			for (Session sesion : sessions) {
				if (PropertyValidator.isValid(sesion.getActiveSessionBoard())
						&& sesion.getActiveSessionBoard().equals(item.getSessionBoards().get(0).getId())) {
					associatedSessionId = sesion.getId();
				}
			}

			Gson g = new Gson();
			// Round-trips the raw status map through JSON to turn it into a typed JiraStatus.
			JiraStatus jiraStatus = g.fromJson(g.toJson(jiraIssue.getFields().get("status")), JiraStatus.class);
			if (PropertyValidator.isValid(jiraStatus)) {
				// Dependencies get the new Jira status even when no associated session is found
				// below. Only the item's own status depends on that session.
				try {
					List<ItemJiraDependency> dependencies = this.itemJiraDependencyRepository
							.findByTargetJiraIssueJiraIdAndTenant(item.getJiraId(), almAccount.getTenant());

					if (PropertyValidator.isValid(dependencies)) {
						for (ItemJiraDependency dependency : dependencies) {
							dependency.getTargetJiraIssue().getFields().setStatus(jiraStatus);
						}
						this.itemJiraDependencyRepository.save(dependencies);
					}
				} catch (Exception e) {
					String ex = ":: Exception while saving Jira Status" + StringUtils.getTraceString(e);
					LOGGER.error(ex);
					jWebHookPayload.logError(ex);
				}
			}
			if (PropertyValidator.isValid(associatedSessionId)) {
				// The old status is captured before the item is changed, so the link update can
				// compare old and new.
				Status oldStatus = item.getStatus();
				jWebHookPayload.logActivity("RETRIEVING_STATUS_FROM_DATABASE_USING_ISSUE_TYPE_PROJECT_KEY_AND_STATUS_ID");
				Status status = getKendisStatus(jiraIssue, item.getType(), associatedSessionId, almAccount.getTenant());
				if (PropertyValidator.isValid(status)) {

					jWebHookPayload.logActivity("VALID_STATUS_RETRIEVED_AGAINST_PARAMETERS");
					item.setStatus(status);

					planService.updateItemLinksStatusBasedOnItemStatus(item, oldStatus,
							item.getSessionBoards().get(0), jWebHookPayload.cid);

				} else {
					LOGGER.error("WebhookSyncService --> IN VALID STATUS was found from db. " + jWebHookPayload);
				}
			} else {
				LOGGER.error(
						"WebhookSyncService --> IN-VALID associatedSessionId. Update skipped for Status Field. "
								+ jWebHookPayload);
				jWebHookPayload.logActivity("Invalid associated session ID. Update skipped for Status Field.");
			}
		}

		if ("targetDependenciesMeta".equals(property)) {
			jWebHookPayload.logActivity("PROCESSING_ITEM_UPDATE_FOR_TARGET_DEPENDENCIES_META");
			Gson g = new Gson();
			// Refreshes both summary and status on the dependencies that target this issue. The
			// status is written only when it parsed as valid.
			JiraStatus jiraStatus = g.fromJson(g.toJson(jWebHookPayload.getIssue().getFields().get("status")),
					JiraStatus.class);
			String title = jWebHookPayload.getIssue().getFields().get("summary").toString();

			if (PropertyValidator.isValid(item.getJiraId())) {
				try {
					List<ItemJiraDependency> dependencies = this.itemJiraDependencyRepository
							.findByTargetJiraIssueJiraIdAndTenant(item.getJiraId(), almAccount.getTenant());

					if (PropertyValidator.isValid(dependencies)) {
						for (ItemJiraDependency dependency : dependencies) {
							dependency.getTargetJiraIssue().getFields().setSummary(title);
							if (PropertyValidator.isValid(jiraStatus)) {
								dependency.getTargetJiraIssue().getFields().setStatus(jiraStatus);
							}
						}
						itemJiraDependencyRepository.save(dependencies);
					}

				} catch (Exception ex) {
					LOGGER.error(":: Exception while saving dependencies");
				}
			}
		}
		jWebHookPayload.logActivity("Completed processing for updating item by property: " + property);
	}

	/**
	 * Returns true only when a resolve or reopen was triggered, even if no link ended up changing.
	 * A team-container move alone returns false.
	 */
	private boolean updateItemLinksStatusBasedOnItemStatusTFS(Item item, Status oldStatus, Session session,
			HashMap<String, TeamContainer> oldAndNewTeamContainerMap, AlmAccount almAccount) {
		String key;
		boolean canReopen;

		// User stories use the session's sub-item settings; every other type uses the item
		// settings.
		if (item.getType().equals(Item.USER_STORY)) {
			key = session.getSubItemLinkStatusDependentOn();
			canReopen = session.getReOpenDependencyIfSubItemReOpen();
		} else {
			key = session.getItemLinkStatusDependentOn();
			canReopen = session.getReOpenDependencyIfItemReOpen();
		}

		if (PropertyValidator.isValid(oldAndNewTeamContainerMap)) { // Updating the ItemLinks for updated
			// TeamContainer
			List<ItemLink> allItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> outboundItemLinks = item.getItemLinks();
			TeamContainer oldTeamContainer = oldAndNewTeamContainerMap.get("old");
			TeamContainer newTeamContainer = oldAndNewTeamContainerMap.get("new");
			// Links are re-pointed only when both the old and the new container are present.
			// Outbound links get new source fields, and inbound links (item as target user story)
			// get new target fields. item.getParent() must be non-null here.
			if ((PropertyValidator.isValid(newTeamContainer) && PropertyValidator.isValid(oldTeamContainer))) { // Only when the team container was changed

				if (PropertyValidator.isValid(outboundItemLinks)) {
					for (int i = 0; i < outboundItemLinks.size(); i++) {
						ItemLink link = outboundItemLinks.get(i);
						link.setSourceTeamContainerId(newTeamContainer.getId());
						link.setSourceFeatureId(item.getParent().getId());
					}

					allItemLinks.addAll(outboundItemLinks);
				}

				List<ItemLink> inboundItemLinks = this.itemLinkRepository.findByTargetUserStoryId(item.getId());

				if (PropertyValidator.isValid(inboundItemLinks)) {
					for (int i = 0; i < inboundItemLinks.size(); i++) {
						ItemLink link = inboundItemLinks.get(i);
						link.setTargetTeamContainerId(newTeamContainer.getId());
						link.setTargetFeatureId(item.getParent().getId());
					}

					allItemLinks.addAll(inboundItemLinks);
				}

				if (PropertyValidator.isValid(allItemLinks)) {
					this.itemLinkRepository.save(allItemLinks);
				}

			}

		}
		// The value "-1" disables tying dependency status to item status.
		if (PropertyValidator.isValid(key) && !key.equals("-1")) // specify by admin that dependency status depends on
		// item status
		{
			boolean resolveDependencies = false;
			boolean openDependencies = false;
			List<Status> statuses = statusRepository.findByWorkFlow(session.getDependencyWorkFlow());
			Status openStatus = null;
			Status closeStatus = null;
			for (Status st : statuses) {
				if (openStatus == null && st.getCategory().equals("ToDo")) {
					openStatus = st;
				}
				if (closeStatus == null && st.getCategory().equals("Done")) {
					closeStatus = st;
				}
			}
			// Resolve only on entering Done from a different category. For example, InProgress to
			// Done resolves, but Done to Done does nothing.
			if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
					&& PropertyValidator.isValid(oldStatus) && PropertyValidator.isValid(oldStatus.getCategory())
					&& item.getStatus().getCategory().equals("Done")
					&& !oldStatus.getCategory().equals(item.getStatus().getCategory())) {
				resolveDependencies = true;
			}
			// Reopen only on leaving Done, and only if the session allows it. Together with the
			// resolve rule, at most one of the two flags can be true.
			if (canReopen && PropertyValidator.isValid(item.getStatus())
					&& PropertyValidator.isValid(item.getStatus().getCategory()) && PropertyValidator.isValid(oldStatus)
					&& PropertyValidator.isValid(oldStatus.getCategory()) && oldStatus.getCategory().equals("Done")
					&& !oldStatus.getCategory().equals(item.getStatus().getCategory())) {
				openDependencies = true;
			}
			if (openDependencies || resolveDependencies) {
				List<ItemLink> itemLinks = new ArrayList<>();
				List<ItemJiraDependency> itemJiraDependencies = new ArrayList<>();
				itemJiraDependencies = itemJiraDependencyRepository
							.findBySourceItemIdInOrTargetItemIdIn(item.getId(), item.getId());
				List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
				if (Item.USER_STORY.equals(item.getType())) {
					itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(item.getId(), item.getId());

				} else {
					List<String> tcIds = new ArrayList<>();
					if (PropertyValidator.isValid(item.getTeamContainers())) {
						item.getTeamContainers().forEach(tc -> {
							if (PropertyValidator.isValid(tc)) {
								tcIds.add(tc.getId());
							}
						});
					}
					if (PropertyValidator.isValid(tcIds)) {
						itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds));						
					}
				}
				List<ItemLink> linksToBeUpdated = new ArrayList<>();
				List<ItemJiraDependency> itemJiraDependencyToBeUpdated = new ArrayList<>(); 
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdateIfManualResolved = false;
						boolean ignoreIfWrongItem = true;
						if(Item.FEATURE.equals(item.getType()))
						{
							// For features, links whose user-story end is set on the side the key
							// names are skipped, so only feature-level links on that side are
							// changed.
							if((key.equals(Session.DependencyStatusOption.Source.toString()) && PropertyValidator.isValid(itemLink.getSourceUserStoryId())) || (key.equals(Session.DependencyStatusOption.Target.toString()) && PropertyValidator.isValid(itemLink.getTargetUserStoryId())))
								continue;
							// Links that were resolved by hand keep their state when the session
							// asks for that.
							ignoreUpdateIfManualResolved = session.getIgnoreUpdateIfManualResolvedForItem()
									&& itemLink.getIsManuallyResolved();

						}else
						{
							ignoreUpdateIfManualResolved = session.getIgnoreUpdateIfManualResolvedForSubItem()
									&& itemLink.getIsManuallyResolved();
						}
						// Only links the TFS service reports as relevant to this item and key are
						// changed.
						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, item.getId(), kendisLinkTypes, key, session);
						if (!ignoreUpdateIfManualResolved &&
								!ignoreIfWrongItem) {
							if (resolveDependencies) {
								itemLink.setStatus("Resolved");
								itemLink.setWfStatus(closeStatus);
								itemLink.setResolvedOn(new Date());
								itemLink.setIsManuallyResolved(false);
								linksToBeUpdated.add(itemLink);
							} else {
								itemLink.setStatus("Open");
								itemLink.setWfStatus(openStatus);
								itemLink.setResolvedOn(null);
								itemLink.setIsManuallyResolved(false);
								linksToBeUpdated.add(itemLink);
							}
						}

					}
					// The save result replaces the list, so the push below sends the saved
					// instances.
					linksToBeUpdated = itemLinkRepository.save(linksToBeUpdated);
				}
				if(PropertyValidator.isValid(itemJiraDependencies)) {
					for(ItemJiraDependency jD: itemJiraDependencies) {
						boolean ignoreIfWrongItem = true;
						// Jira dependencies have no manual-resolve flag, so only the relevance
						// check applies.
						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, item.getId(), kendisLinkTypes, key, session);
						if (!ignoreIfWrongItem) {
							if (resolveDependencies) {
								jD.setWfStatus(closeStatus);
							} else {
								jD.setWfStatus(openStatus);
							}
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
					itemJiraDependencyRepository.save(itemJiraDependencyToBeUpdated);
				}
				
				// A push is sent only if at least one link or Jira dependency actually changed.
				if(PropertyValidator.isValid(itemJiraDependencyToBeUpdated) || PropertyValidator.isValid(linksToBeUpdated))
				{
					Gson gsonExclusive = new GsonBuilder()
							.addSerializationExclusionStrategy(new PushInclusionStrategy())
							.addDeserializationExclusionStrategy(new PushInclusionStrategy())
							.registerTypeAdapter(Date.class,
									(JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(
											json.getAsJsonPrimitive().getAsLong()))
							.registerTypeAdapter(Date.class,
									(JsonSerializer<Date>) (date, type, context) -> _lambda$updateItemLinksStatusBasedOnItemStatusTFS$10(
											date, type, context))
							.create();
					JSONObject pushJson = null;

					try {
						pushJson = new JSONObject();
						pushJson.put("isTFS", true);
						pushJson.put("isWebhook", true);
						pushJson.put("type", item.getType());
						pushJson.put("id", item.getId());
						String sessionBoardId = item.getSessionBoards().get(0).getId();
						if (PropertyValidator.isValid(sessionBoardId)) {
							pushJson.put("boardId", sessionBoardId);
						}
						// The push serializes this new Item instance built from the item.
						item = new Item(item);
						pushJson.put("item", gsonExclusive.toJson(item));
						pushJson.put("updatedLinks", gsonExclusive.toJson(linksToBeUpdated));
						pushJson.put("updatedItemJiraDependencies", gsonExclusive.toJson(itemJiraDependencyToBeUpdated));
						// The metaMap is hand-built JSON text with the board id quoted as a
						// string.
						pushJson.put("metaMap", "{\"event\":\"TFSWebHookItemLinksUpdated\", \"boardId\":\""+ sessionBoardId+"\", \"isTFS\":"+true+"}");
						// The push goes to the company that owns the ALM account's tenant.
						String cid = companyRepository.findByTenant(almAccount.getTenant()).getId();
						PushSender.sendMsg(cid, pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				
				}
				return true;
			}

		}
		return false;
	}

    @Override
    @Scheduled(fixedRateString = "${webhook.scheduler.rate}")
    public void retrieveAllUnMappedData() {
        try {
            // A run starts only if the previous Jira run has finished and the health check passes.
            if (!dataProcessing && isElbActive()) {
                dataProcessing = true;
                Query query = new Query();
                query.addCriteria(Criteria.where("isProcessed").is(false));
                query.addCriteria(Criteria.where("hasError").is(false));
                // A run takes at most 1000 pending records, lowest sequence first, so events are
                // handled in the order they were numbered.
                query.with(new PageRequest(0, 1000));
                query.with(new Sort(new Sort.Order(Sort.Direction.ASC, "sequence")));
                // The collection name is the class's simple name with its first letter lowercased:
                // "JiraWebhookMappedData" becomes "jiraWebhookMappedData". Renaming the class
                // changes which collection is read.
                final char c[] = JiraWebhookMappedData.class.getSimpleName().toCharArray();
                c[0] = Character.toLowerCase(c[0]);
                final String jiraWebhookMappedData = new String(c);
                // Matched documents are removed as they are fetched. A later run never sees them
                // again, even if processing one of them throws.
                List<JiraWebhookMappedData> unMappedData = mongoTemplate
						.findAllAndRemove(query, jiraWebhookMappedData);
                int size = unMappedData.size();
                if (size > 0) {
                    if (PropertyValidator.isValid(unMappedData)) {
                        for (JiraWebhookMappedData webhookData : unMappedData) {
                           try {
                               processJiraWebhook(webhookData);
                           } catch (Exception e) {
                               LOGGER.error("Failed retrieveAllUnMappedData: ", e);
                           }
                        }
                    }
                    LOGGER.debug("JIRA Data processed size:" + unMappedData.size());
                }
            } else if (!PropertyValidator.isValid(System.getenv("enableTimeSeries")) || System.getenv("enableTimeSeries").equals("false")){
            	LOGGER.info("Jira webhook Scheduled Stopped");
            } 
        } catch (Exception e) {
            LOGGER.error("Failed retrieveAllUnMappedData: ", e);
        } finally {
            dataProcessing = false;
        }
    }

	@Override
	public void processJiraWebhook(JiraWebhookMappedData webhookData) {
		List<String> logs = new ArrayList<>();
		// The payload timestamp is parsed as epoch milliseconds. A missing payload or a
		// non-numeric timestamp throws here. In the scheduled loop, that skips only this record.
		logs.add("\n-----Tenant : [" + webhookData.getTenant() +"] webhook ["+webhookData.getJiraWebhookEvent()+"] logs at : " +new Date(Long.parseLong(webhookData.getJiraWebhookPayload().getTimestamp())) + "");
		// Only these two events go to sprint handling. Every other event is treated as an item
		// update.
		if ("sprint_started".equals(webhookData.getJiraWebhookEvent())
				|| "sprint_closed".equals(webhookData.getJiraWebhookEvent())) {
			logs.add("-----------------------processing sprint webhook-----------------------");
			onJiraSprintStatusChange(webhookData.getMongoId(), webhookData,
					webhookData.getAlmAccountId(), logs);
			// The payload's own log lines are appended after sprint handling, so they follow its
			// output.
			logs.addAll(webhookData.getJiraWebhookPayload().logs);
		} else {
			if (webhookData.getJiraWebhookPayload() != null && webhookData.getJiraWebhookPayload().getIssue() != null) {
				logs.add("jira webhook key :  [" + webhookData.getJiraWebhookPayload().getIssue().getKey()+"] ");
			}
			logs.add("-----------------------processing pi item webhook-----------------------");
			updateJiraWebhookItem(webhookData.getMongoId(), webhookData,
					webhookData.getAlmAccountId(),
					null, webhookData.getSequence(), logs);
			logs.add("-----------------------processing org item webhook-----------------------");
			updateOtherCollections(webhookData, logs);

			
		}
		// Logs are printed only when at least one line was collected.
		if (PropertyValidator.isValid(logs)) {
			printLogs(webhookData.getAlmAccountId(), logs);
		}

	}

	private static boolean isElbActive() {
		if(!SystemUtil.isProductionCloudEnv()) {
			return true;
		}
		// Outside the production cloud environment, runs always proceed. There, a gap over 30,000
		// ms skips the run. For example, a 45,000 ms gap logs "45 seconds". Because elbLastActive
		// starts at 0, the gap is huge until it is first set.
		long timeDiff = System.currentTimeMillis() - elbLastActive;
		if(timeDiff > (30*1000)) {
			LOGGERHEALTH.error("Schedule timeout since : " +(timeDiff/1000L) + " seconds");
			return false;
		}
		return true;
	}

    @Override
    @Scheduled(fixedRateString = "${webhook.scheduler.rate}")
    public void retrieveAllTFSUnMappedData() {
    	try {
    		// The same guard as the Jira scheduler, but with its own flag, so the Jira and TFS
    		// runs can overlap each other.
    		if(!tfsDataProcessing && isElbActive()) {
    			tfsDataProcessing = true;
    			Query query = new Query();
                query.addCriteria(Criteria.where("isProcessed").is(false));
                query.addCriteria(Criteria.where("hasError").is(false));
                query.with(new PageRequest(0, 1000));
                query.with(new Sort(new Sort.Order(Sort.Direction.ASC, "sequence")));
                // The name is derived the same way: "TFSWebhookMappedData" becomes
                // "tFSWebhookMappedData".
                final char c[] = TFSWebhookMappedData.class.getSimpleName().toCharArray();
                c[0] = Character.toLowerCase(c[0]);
                final String tFSWebhookMappedData = new String(c);
                List<TFSWebhookMappedData> unMappedData = mongoTemplate
						.findAllAndRemove(query, tFSWebhookMappedData);
                int size = unMappedData.size();
                if (size > 0) {
                    LOGGER.debug("Data retrieve for processing :" + unMappedData.size());
                    if (PropertyValidator.isValid(unMappedData)) {
                        for (TFSWebhookMappedData data : unMappedData) {
                            // Process individual items
                        	updateTFSWebhookItem(data);
                        }
                    }
                    LOGGER.debug("TFS Data processed size :" + unMappedData.size());
                    
                }
    		} else if (!PropertyValidator.isValid(System.getenv("enableTimeSeries")) || System.getenv("enableTimeSeries").equals("false")){
            	LOGGER.info("TFS webhook Scheduled Stopped");
            } 
            
        } catch (Exception ex) {
            LOGGER.error("Failed retrieveAllUnMappedData: ", ex);
        } finally {
        	tfsDataProcessing = false;
        }
    	
    }

    /**
     * Builds a Session from a raw document. Optional fields call their setter only when the key
     * exists, so absent keys leave the Session defaults.
     */
    private Session sessionFromDBObject(DBObject sessionDbObject) {
        Session session = new Session();
        session.setId(String.valueOf(sessionDbObject.get("_id")));
        session.setTitle((String) sessionDbObject.get("title"));
        session.setActiveSessionBoard((String) sessionDbObject.get("activeSessionBoard"));
        if(sessionDbObject.containsField("startSprintWebhookEnabled")) {
        	session.setStartSprintWebhookEnabled((Boolean) sessionDbObject.get("startSprintWebhookEnabled"));
        }
        if(sessionDbObject.containsField("endSprintWebhookEnabled")) {
        	session.setEndSprintWebhookEnabled((Boolean) sessionDbObject.get("endSprintWebhookEnabled"));
        }
        if(sessionDbObject.containsField("startDateAction")) {
        	session.setStartDateAction((String) sessionDbObject.get("startDateAction"));
        }
        if(sessionDbObject.containsField("bucketEnabled")) {
        	session.setBucketEnabled((Boolean) sessionDbObject.get("bucketEnabled"));
        }
        if(sessionDbObject.containsField("tfsAlmConfigurations")) {
        	// Only the referenced id is copied. The referenced configuration document is not
        	// loaded.
        	DBRef tfsAlmConfigurationsRef = (DBRef) sessionDbObject.get("tfsAlmConfigurations");
        	TFSAlmConfigurations almConfigurations = new TFSAlmConfigurations();
        	almConfigurations.setId(String.valueOf(tfsAlmConfigurationsRef.getId()));
        	session.setTfsAlmConfigurations(almConfigurations);
        }
        // Each bucket key maps to an IssueType built from its embedded document.
        if(sessionDbObject.containsField("buckets")){
            session.setBuckets(new HashMap<>());
            DBObject bucketsObject = (DBObject) sessionDbObject.get("buckets");
            for(String key : bucketsObject.keySet()){
                DBObject issueTypeObject = (DBObject) bucketsObject.get(key);
                IssueType issueType = issueTypeFromDbObject(issueTypeObject);
                session.getBuckets().put(key, issueType);
            }
        }
        if(sessionDbObject.containsField("excludeTfsStatuses")) {
        	session.setExcludeTfsStatuses(new ArrayList<>());
        	BasicDBList excludeTfsStatuses = (BasicDBList) sessionDbObject.get("excludeTfsStatuses");
        	// Each entry is stored as its toString() value, so non-string entries become text.
        	for(Object status : excludeTfsStatuses) {
        		session.getExcludeTfsStatuses().add(status.toString());
        	}
        }
        if(sessionDbObject.containsField("excludeTfsItemTypes")) {
        	session.setExcludeTfsItemTypes(new ArrayList<>());
        	BasicDBList excludeTfsItemTypes = (BasicDBList) sessionDbObject.get("excludeTfsItemTypes");
        	for(Object itemType : excludeTfsItemTypes) {
        		session.getExcludeTfsItemTypes().add(itemType.toString());
        	}
        }
        return session;
    }

    private IssueType issueTypeFromDbObject(DBObject issueTypeDbObject){
        IssueType issuetype = new IssueType();
        issuetype.setId(String.valueOf(issueTypeDbObject.get("_id")));
        // archive and title are read without a presence check, so a missing field yields null.
        issuetype.setArchive((Boolean) issueTypeDbObject.get("archive"));
        issuetype.setTitle((String) issueTypeDbObject.get("title"));
        if (issueTypeDbObject.containsKey("color")){
            issuetype.setColor((String) issueTypeDbObject.get("color"));
        }
        if (issueTypeDbObject.containsKey("textColor")){
            issuetype.setTextColor((String) issueTypeDbObject.get("textColor"));
        }
        if (issueTypeDbObject.containsKey("almAccountId")){
            issuetype.setAlmAccountId((String) issueTypeDbObject.get("almAccountId"));
        }
        if (issueTypeDbObject.containsKey("tfsProcessId")){
            issuetype.setTfsProcessId((String) issueTypeDbObject.get("tfsProcessId"));
        }
        if (issueTypeDbObject.containsKey("isBucket")){
            issuetype.setIsBucket((Boolean) issueTypeDbObject.get("isBucket"));
        }
        if (issueTypeDbObject.containsKey("jiraTypes")){
            BasicDBList jiraTypesObj = (BasicDBList) issueTypeDbObject.get("jiraTypes");
            ArrayList<String> jiraTypes = new ArrayList<>();
            for(int i =0 ; i < jiraTypesObj.size() ; i++) {
                String value = (String) jiraTypesObj.get(i);
                jiraTypes.add(value);
            }
            issuetype.setJiraTypes(jiraTypes);
        }
        if (issueTypeDbObject.containsKey("tfsTypes")){
            BasicDBList tfsTypesObj = (BasicDBList) issueTypeDbObject.get("tfsTypes");
            ArrayList<String> tfsTypes = new ArrayList<>();
            for(int i =0 ; i < tfsTypesObj.size() ; i++) {
                String value = (String) tfsTypesObj.get(i);
                tfsTypes.add(value);
            }
            issuetype.setTfsTypes(tfsTypes);
        }
        if (issueTypeDbObject.containsKey("almTypes")){
            BasicDBList almTypesObj = (BasicDBList) issueTypeDbObject.get("almTypes");
            ArrayList<Map<String, String>> almTypes = new ArrayList<>();
            // Each ALM type keeps only name and referenceName. Any other fields are dropped.
            for(int i =0 ; i < almTypesObj.size() ; i++) {
                DBObject value = (DBObject) almTypesObj.get(i);
                HashMap<String, String> type = new HashMap<>();
                type.put("name", (String)value.get("name"));
                type.put("referenceName", (String)value.get("referenceName"));
                almTypes.add(type);
            }
            issuetype.setAlmTypes(almTypes);
        }
        return issuetype;
    }

    /**
     * Returns false if the item's status title is in the excluded statuses or its TFS item type is
     * in the excluded types. Each check is skipped when its list or the item value fails
     * PropertyValidator.isValid.
     */
    private boolean isItemValidToAddForSession(Item item, Session session) {
		if (PropertyValidator.isValid(session.getExcludeTfsStatuses()) && PropertyValidator.isValid(item.getStatus())) {
			if (session.getExcludeTfsStatuses().contains(item.getStatus().getTitle())) {
				return false;
			}
		}
		if (PropertyValidator.isValid(session.getExcludeTfsItemTypes()) && PropertyValidator.isValid(item.getTfsItemType())) {
			if (session.getExcludeTfsItemTypes().contains(item.getTfsItemType())) {
				return false;
			}
		}
		return true;
	}

	// Applies a TFS work item webhook event to the matching items on the open session boards
	@Override
	public void updateTFSWebhookItem(TFSWebhookMappedData unMappedData) {

		List<String> logs = new ArrayList<>();

		List<String> executionLogs = new ArrayList<String>();

		// These start as "N/A" so health-log lines written before the payload is read still have a
		// value.
		String tfsId = "N/A";

		String tenant = "N/A";

		AlmAccount almAccount = null;

		try {

			List<SessionBoard> sessionIdsToCheckItemChanged = null;

			// The activity helper is reached through getInstance, so it is reset first; activity
			// recorded for an earlier webhook would otherwise show up in this one.
			WebhookActivityUtil.getInstance().reset();

			boolean issueLinkEventDeleted = false;
			boolean issueLinkEventCreated = false;
			boolean issueDeletedEvent = false;
			boolean issueUpdatedEvent = false;
			boolean issueCreatedEvent = false;

			almAccount = almAccountRepository.findById(unMappedData.getAlmAccountId());

			List<TFSAlmConfigurations> almConfigs = tfsAlmConfigurationsRepository
					.findConfigurationsByAlmAccount(almAccount);

			// With no configurations, the stored record is deleted here; the finally block deletes
			// it again later.
			if (!PropertyValidator.isValid(almConfigs)) {
				if (unMappedData.getId() != null) {
					tfsWebhookRepository.delete(unMappedData.getId());
					LOGGER.debug(
							"------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");
				}
			} else {
				LOGGER_WH_HEALTH.debug("[TFS:" + tfsId + "|TENANT:" + tenant + "] almConfigs is valid - first check");
			}

			if (!PropertyValidator.isValid(almConfigs)) {
				LOGGER.debug(
						"------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");

				WebhookActivityUtil.getInstance().logActivity("No Alm configurations found, skipping webhook update.");
				WebhookActivityUtil.getInstance().reset();
				printLogs(unMappedData.getAlmAccountId(), executionLogs);

			}

			// The ids are turned into ObjectId because the session query matches on the reference
			// id "tfsAlmConfigurations.$id"; plain strings would not match it.
			List<ObjectId> almConfigsIds = new ArrayList<ObjectId>();
			if (PropertyValidator.isValid(almConfigs)) {
				almConfigs.stream().forEach(confi -> almConfigsIds.add(new ObjectId(confi.getId())));
			}

			if ((almAccount != null) && (almAccount.getTenant() != null)) {
				tenant = almAccount.getTenant();
			}

			// With no account the method returns from inside the try. The finally block still
			// deletes the record, but the log printing after it and both background syncs below
			// are skipped for this event.
			if (!PropertyValidator.isValid(almAccount)) {
				tfsWebhookRepository.delete(unMappedData.getId());
				LOGGER.debug(
						"------------------------------------------- WEBHOOK tfsWebhookRepository.delete(unMappedData.getId())  ----------------------");
				WebhookActivityUtil.getInstance()
						.logActivity("Alm account not found from alm configs, skipping webhook update.");
				WebhookActivityUtil.getInstance().reset();
				printLogs(unMappedData.getAlmAccountId(), executionLogs);
				return;
			}
			Item savedItem = null;

			// Push payloads carry dates as epoch milliseconds, so a date 1500 ms after the epoch
			// becomes 1500, and incoming numbers are read back the same way. The same inclusion
			// strategy decides which fields are written or read.
			Gson gsonExclusive = new GsonBuilder()
					.addSerializationExclusionStrategy(new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(new PushInclusionStrategy())
					.registerTypeAdapter(Date.class,
							(JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(
									json.getAsJsonPrimitive().getAsLong()))
					.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, typeOfSrc,
							serializationContext) -> new JsonPrimitive(date.getTime()))
					.create();

			if (PropertyValidator.isValid(almConfigs)) {
				LOGGER_WH_HEALTH.debug("[TFS:" + tfsId + "|TENANT:" + tenant + "] almConfigs is valid - first check");

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK DATA PROCESSING ALM Account ---------------------- :: "
								+ unMappedData.getAlmAccountId(),
						almAccount.isDebug());

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data inside almconfigs  ----------------------",
						almAccount.isDebug());

				List<String> sessionIds = new ArrayList<>();

				// The query keeps only non-archived sessions that point at one of this account's
				// configurations. The projection limits which Session fields are filled, so any
				// other Session field used later in this method will be empty unless it is
				// included here.
				Query sessionQuery = new Query();
				sessionQuery.addCriteria(Criteria.where("tfsAlmConfigurations.$id").in(almConfigsIds));
				sessionQuery.addCriteria(Criteria.where("archive").in(new Object[] { false }));

				sessionQuery.fields().include("title");
				sessionQuery.fields().include("id");
				sessionQuery.fields().include("activeSessionBoard");
				sessionQuery.fields().include("startSprintWebhookEnabled");
				sessionQuery.fields().include("endSprintWebhookEnabled");
				sessionQuery.fields().include("startDateAction");
				sessionQuery.fields().include("bucketEnabled");
				sessionQuery.fields().include("buckets");
				sessionQuery.fields().include("tfsAlmConfigurations");
				sessionQuery.fields().include("excludeTfsStatuses");
				sessionQuery.fields().include("excludeTfsItemTypes");

				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("session")
						.find(sessionQuery.getQueryObject());

				List<Session> sessions = new ArrayList<Session>();
				int sessionCount = 0;
				while (dbCursorDomain.hasNext()) {
					DBObject sessionObject = dbCursorDomain.next();
					Session session = sessionFromDBObject(sessionObject);
					sessions.add(session);
				}

				KendisUtils.printLOG(
						"------------------------------------------- findByTfsAlmConfigurationsInAndArchiveOrderByCreatedOn completed  ----------------------",
						almAccount.isDebug());

				List<SessionBoard> sessionBoards = new ArrayList<>();
				List<String> sessionBoardIds = new ArrayList<>();

				HashMap<String, Session> sessionMapBySbId = new HashMap<String, Session>();

				HashMap<String, String> checkedSessionBoards = new HashMap<>();

				// Only sessions with an active board take part. sessionMapBySbId maps each board
				// id back to its session, so the session lookups below always find an entry.
				// checkedSessionBoards starts with every active board.
				if (PropertyValidator.isValid(sessions)) {
					for (Session session : sessions) {
						sessionIds.add(session.getId());
						if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
							checkedSessionBoards.put(session.getActiveSessionBoard(), session.getActiveSessionBoard());
							sessionBoardIds.add(session.getActiveSessionBoard());
							sessionMapBySbId.put(session.getActiveSessionBoard(), session);
							sessionBoards.add(new SessionBoard(session.getActiveSessionBoard()));
						}
					}
					sessionIdsToCheckItemChanged = sessionBoards;
				}

				KendisUtils.printLOG(
						"------------------------------------------- after session loop completed  ----------------------",
						almAccount.isDebug());

				// Boards whose state is final are dropped, and a null isFinal counts as open. The
				// remaining boards keep the order of the sessions, and an empty id list leaves
				// sessionBoards empty.
				if (PropertyValidator.isValid(sessionBoardIds)) {
					List<SessionBoard> sbs = sessionBoardRepository.findBoardsByIdIn(sessionBoardIds);

					KendisUtils.printLOG(
							"------------------------------------------- after sessionBoardRepository.findByIdIn  ----------------------",
							almAccount.isDebug());

					HashMap<String, SessionBoard> openSessionBoardsMap = new HashMap<>();

					if (PropertyValidator.isValid(sbs)) {
						for (SessionBoard sb : sbs) {
							Boolean isFinalState = sb.getState().getIsFinal();
							if (isFinalState == null) {
								isFinalState = false;
							}
							if (!isFinalState) {
								openSessionBoardsMap.put(sb.getId(), sb);
							}
						}
					}

					KendisUtils.printLOG(
							"------------------------------------------- after openSessionBoardsMap  ----------------------",
							almAccount.isDebug());

					ArrayList<SessionBoard> openSessionBoards = new ArrayList<SessionBoard>();

					for (SessionBoard sb : sessionBoards) {
						if (openSessionBoardsMap.containsKey(sb.getId())) {
							openSessionBoards.add(sb);
						}
					}

					sessionBoards = openSessionBoards;
				}

				KendisUtils.printLOG(
						"------------------------------------------- after openSessionBoardsMap  ----------------------",
						almAccount.isDebug());

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data SessionBoards Fetched ----------------------",
						almAccount.isDebug());

				List<Item> items = new ArrayList<>();

				// Statuses for all matched sessions go into one map, which conversion reads from
				// extraFields.
				List<Status> statuses = statusRepository.findBySessionIdIn(sessionIds);

				HashMap<String, Status> statusMap = getStatusesMap(statuses);
				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data Status Map Created ----------------------",
						almAccount.isDebug());

				Map<String, Object> extraFields = new HashMap();

				extraFields.put("statusMap", statusMap);

				String activityId = unMappedData.getActivityId();
				JSONObject tfsPayLoad = unMappedData.payload();
				// A payload without eventType leaves the string empty, so no event branch below
				// matches. A missing "resource" throws, and the outer catch ends processing.
				String eventType = "";
				if (tfsPayLoad.has("eventType")) {
					eventType = tfsPayLoad.getString("eventType");
				}
				JSONObject tfsItemObject = tfsPayLoad.getJSONObject("resource");

				String cid = companyRepository.findByTenant(almAccount.getTenant()).getId();

				// workItemId takes precedence over id when both are present.
				if (!tfsItemObject.isNull("workItemId")) {
					tfsId = String.valueOf(tfsItemObject.get("workItemId"));
				} else if (!tfsItemObject.isNull("id")) {
					tfsId = String.valueOf(tfsItemObject.get("id"));
				}

				executionLogs.add("[TFS:" + tfsId + "|TENANT:" + tenant + "] in processing webhook");

				List<ItemSyncMapper> syncMappers = null;
				HashMap<String, TFSTeamMapping> tfsTeamMapping = null;

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data EVENT TYPE ---------------------- "
								+ eventType,
						almAccount.isDebug());
				HashMap<String, Boolean> itemFoundSessionBoard = new HashMap<String, Boolean>();

				// For updates, every board that already holds this work item as a user story is
				// marked as found and removed from checkedSessionBoards. Only boards still left
				// there make the creation path below run. Each item is treated as belonging to the
				// first board in its list.
				if (eventType.equals("workitem.updated")) {

					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards,
							almAccount.getTenant(), false);

					if (PropertyValidator.isValid(items)) {
						for (Item item : items) {
							if (PropertyValidator.isValid(item.getType())
									&& item.getType().equals(Item.USER_STORY)) {
								itemFoundSessionBoard.put(item.getSessionBoards().get(0).getId(), true);
								checkedSessionBoards.remove(item.getSessionBoards().get(0).getId());
							}
						}
					}

				}

				// The creation path runs for created events, and for updated events when at least
				// one open board does not yet hold the work item as a user story. Fields come from
				// revision.fields when a revision is present, because in update payloads the
				// top-level fields hold change records with oldValue and newValue rather than
				// plain values.
				if (eventType.equals("workitem.created")
						|| (eventType.equals("workitem.updated") && !(checkedSessionBoards.isEmpty()))) {

					JSONObject tfsFields = null;
					if (!tfsItemObject.isNull("revision")) {
						JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
						if (!tfsItemRevision.isNull("fields")) {
							tfsFields = tfsItemRevision.getJSONObject("fields");
						}
					} else if (!tfsItemObject.isNull("fields")) {
						tfsFields = tfsItemObject.getJSONObject("fields");
					}

					if (tfsFields != null) {

						Item newItem = null;

						// The sequence is nanoTime divided as an integer by 100000. For example,
						// 1234567890000 ns gives 12345678.0. nanoTime is not wall-clock time, so
						// these values are only comparable within one running JVM.
						Double sysSequence = new Double(System.nanoTime() / 100000);
						extraFields = new HashMap();
						extraFields.put("sequence", sysSequence);
						extraFields.put("statusMap", statusMap);
						extraFields.put("type", Item.USER_STORY);
						// check parent
						String parentId = null;

						// Each relation's target id is the last URL segment, so ".../workItems/42"
						// gives "42". A malformed relation is logged and skipped without stopping
						// the rest. Relations that are not a JSON array are ignored.
						if (!tfsItemObject.isNull("relations")) {
							Object relationsAddedObj = tfsItemObject.get("relations");
							if (relationsAddedObj instanceof JSONArray) {
                                JSONArray relationsAdded = (JSONArray) relationsAddedObj;
                                for (int i = 0; i < relationsAdded.length(); i++) {
                                    try {
                                        JSONObject newAddedObject = relationsAdded.getJSONObject(i);
                                        String rel = newAddedObject.getString("rel");
                                        String url = newAddedObject.getString("url");
                                        String newAddedTFSId = url.substring(url.lastIndexOf("/") + 1);
                                        if (rel.equals("System.LinkTypes.Hierarchy-Reverse")) {
                                            parentId = newAddedTFSId;
                                        }
                                    } catch (Exception e) {
                                        StringWriter sw = new StringWriter();
                                        PrintWriter pw = new PrintWriter(sw);
                                        e.printStackTrace(pw);
                                        String sStackTrace = sw.toString();
                                        logs.add(" ::  Exception ..  " + sStackTrace);
                                    }
                                }
                            }
						}

						// A work item with a hierarchy parent is never created in this path; only
						// parentless items are placed under buckets.
						if (parentId == null) {
							for (SessionBoard sessionBoard : sessionBoards) {

								Boolean isFoundInMap = itemFoundSessionBoard.get(sessionBoard.getId());

								if (isFoundInMap == null) {
									isFoundInMap = false;
								}

								if (!isFoundInMap) {

									Session session = sessionMapBySbId.get(sessionBoard.getId());

									extraFields.put("sessionId", session.getId());

									List<TFSProject> tfsProjects = tfsProjectRepository
											.findProjectBySessionId(session.getId());

									Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
									Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

									if (PropertyValidator.isValid(tfsProjects)) {
										for (TFSProject tfsProject : tfsProjects) {
											tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
											tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
										}
									}

									String iterationPathCh = (String) tfsFields.get("System.IterationPath");
									String areaPathCh = (String) tfsFields.get("System.AreaPath");

									newItem = getKendisItemFromTFSItem(tfsItemObject, tfsFields, extraFields,
											tfsProjectsMap, tfsProjectsMapByName);
									newItem.setTfsAreaPath(areaPathCh);
									newItem.setTfsIterationPath(iterationPathCh);
									boolean isValid = isItemValidToAddForSession(newItem, session);

									if (isValid) {

										// Items whose iteration path equals their project name are
										// not created. For example, path "Proj" with project
										// "Proj" is skipped, while "Proj\Sprint 1" goes on.
										if (PropertyValidator.isValid(newItem.getTfsProject())
												&& PropertyValidator.isValid(newItem.getTfsIterationPath())
												&& (!(newItem.getTfsIterationPath().equals(newItem.getTfsProject())))) {

											// A new item is created only under the bucket item
											// returned here. When no bucket item comes back,
											// nothing is stored for this board.
											Item bucketItem = handleBucketAssignmentOnParentRemoval(newItem, session,
													almAccount);
											if (PropertyValidator.isValid(bucketItem)) {

												tfsTeamMapping = new HashMap<>();
												TFSAlmConfigurations tfsAlmConfigurations = customRepository
														.findTeamMappingByConfigurationId(
																session.getTfsAlmConfigurations().getId());
												if (PropertyValidator.isValid(tfsAlmConfigurations)
														&& PropertyValidator
																.isValid(tfsAlmConfigurations.getTeamMappings())) {
													for (TFSTeamMapping mappedTeam : tfsAlmConfigurations
															.getTeamMappings()) {
														tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
													}
												}

												syncMappers = customRepositoryImpl
														.findItemSyncMapperBySessionBoard(sessionBoard, almAccount.getTenant());

												newItem.setTenant(almAccount.getTenant());
												newItem.setType(Item.USER_STORY);
												newItem.setParent(bucketItem);
												newItem.setSessionBoards(Arrays.asList(sessionBoard));
												newItem.setTeamContainers(new ArrayList<>());

												mapItemFromItemSyncMapper(newItem, bucketItem, syncMappers,
														iterationPathCh, areaPathCh, tfsTeamMapping, almConfigs, session);

												newItem.setCreatedOn(new Date());
												newItem.setSource(1);
												newItem.setWebHookActivityBy("Via Webhook");

												// Save item only if it has mapped team container
												if (PropertyValidator.isValid(newItem.getTeamContainers())) {
													// This is checked again right before saving because
													// the earlier lookup only counted user stories. An
													// unarchived item of any type with this tfsId on
													// this board makes the loop skip the board.
													List<String> itemsTfsIds = Arrays.asList(newItem.getTfsId());
													Query query2 = new Query();
													query2.fields().include("tfsId");
													query2.fields().include("sessionBoards");
													query2.addCriteria((new Criteria()).andOperator(
															new Criteria[] {
																	Criteria.where("tfsId").in(itemsTfsIds), Criteria
																			.where("archive")
																			.is(false),
																	Criteria
																			.where("sessionBoards.$id")
																			.in(Arrays.asList(
																					new ObjectId(
																							sessionBoard.getId()))) }));

													DBCursor dbCursorPrefix = mongoTemplate.getCollection("item")
															.find(query2.getQueryObject());
													if (dbCursorPrefix.size() > 0) {
														continue;
													} else {
														itemRepository.save(newItem);
														itemRepository.save(bucketItem);
														PushSender.sendMsg(cid,
																AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem,
																		bucketItem.getSessionBoards().get(0).getId(),
																		"TFSWebHookItemUpdated",
																		Arrays.asList(newItem), Arrays.asList(),
																		Arrays.asList(), Arrays.asList(), Arrays.asList(),
																		gsonExclusive, null));
													}
												}
											}
										}

									}
								}

							}

						}

					}

				}

				// The testing-webhook map is used once. It is cleared and the account saved before
				// the push, so only the first update event after it was set sends this message.
				// boardId is null when this work item is not in the map, and the title is left out
				// when the update did not change it.
				if (eventType.equals("workitem.updated")) {

					if (PropertyValidator.isValid(almAccount.getTestingWebhookForTFS())) {
						Map<String, String> webhookMap = almAccount.getTestingWebhookForTFS();
						String boardId = webhookMap.get(tfsId);
						almAccount.setTestingWebhookForTFS(null);
						almAccountRepository.save(almAccount);
						String event = "TestingWebhookForTFS";
						JSONObject pushJson = new JSONObject();
						JSONObject pushItemJson = new JSONObject();
						JSONObject tfsFields = tfsItemObject.getJSONObject("fields");
						JSONObject title = tfsFields.optJSONObject("System.Title");
						pushItemJson.put("id", tfsId);
						pushItemJson.put("title", title);
						pushJson.put("isTFS", true);
						pushJson.put("boardId", boardId);
						pushJson.put("item", pushItemJson);
						pushJson.put("metaMap",
								"{\"event\":\"" + event + "\", \"boardId\":\"" + boardId + "\", \"isTFS\":" + true
										+ "}");
						String pushJsonString = pushJson.toString();
						PushSender.sendMsg(cid, pushJsonString);
					}

					// The items are looked up again after the creation path, so an item saved
					// there for this board can be picked up and also go through the update
					// handling below.
					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards,
							almAccount.getTenant(), false);
					KendisUtils.printLOG(
							"------------------------------------------- WEBHOOK Data Items Listed ---------------------- ",
							almAccount.isDebug());
				}
				if (eventType.equals("workitem.deleted")) {
					items = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionBoards,
							almAccount.getTenant(), false);
				}

				List<Item> existingChildsUpdated = null;
				List<Item> existingChildsRemoved = null;
				List<Item> newChildsAdded = null;

				KendisUtils.printLOG(
						"------------------------------------------- WEBHOOK Data Items PROCESSING For ---------------------- :: "
								+ cid,
						almAccount.isDebug());

				// "rev" is required; get throws when it is missing, and the outer catch ends
				// processing of the whole event.
				String rev = String.valueOf(tfsItemObject.get("rev"));

				if (PropertyValidator.isValid(items)) {
					WebhookActivityUtil.getInstance().logActivity("Found items to settle for work item update event.");
				} else {
					WebhookActivityUtil.getInstance()
							.addOneTfsCausedBy("No items found to settle for work item update event.");
				}

				// The names of the changed fields are passed to conversion as the set of fields
				// changed in this event.
				HashMap<String, String> fieldsChangesMap = new HashMap<>();

				if (tfsItemObject.keySet().contains("fields")) {
					JSONObject myTfsFields = tfsItemObject.getJSONObject("fields");
					for (Object key : myTfsFields.keySet()) {

						String keyStr = (String) key;

						fieldsChangesMap.put(keyStr, keyStr);
					}
				}

				// Ids archived during the loop are collected here and passed to deleteItems once
				// after the loop.
				int itemProcessCount = 0;
				List<String> deleted = new ArrayList();

				for (Item item : items) {

					itemProcessCount++;

					KendisUtils.printLOG(
							"------------------------------------------- WEBHOOK Data PER Item Exec ---------------------- ",
							almAccount.isDebug());

					KendisUtils.printLOG("#### Item Id :: " + item.getTfsId(), almAccount.isDebug());

					KendisUtils.printLOG("#### Item Project :: " + item.getTfsProject(), almAccount.isDebug());

					Status oldStatus = null;
					List<TFSProject> tfsProjects = null;

					List<ItemJiraDependency> newTFSDependencies = new ArrayList();
					List<ItemJiraDependency> removedTFSDependencies = new ArrayList();

					syncMappers = null;

					String parentIdToCheckForRemoveEmpty = null;

					// Deleting archives the item. A feature also archives its user stories in
					// bulk; any other item with a parent has its parent's story points set to the
					// sum over the parent's children.
					if (eventType.equals("workitem.deleted")) {
						
						WebhookActivityUtil.getInstance().logActivity("workitem.deleted event matched");
						item.setArchive(true);
						deleted.add(item.getId());
						item.setSource(1);
						item.setWebHookActivityBy("Via Webhook");

						if (Item.FEATURE.equalsIgnoreCase(item.getType())) {
							customRepository.setBulkArchiveUserStoriesByParent(item, true);
						} else if (item.getParent() != null) {
							List<Item> childItems = itemRepository.findByParentId(item.getParent().getId());
							Double totalEstimate = 0d;
							for (Item childItem : childItems) {
								if (childItem.getStoryPoints() != null) totalEstimate += childItem.getStoryPoints();
							}
							customRepository.updateItemStoryPoints(item.getParent().getId(), totalEstimate);
						}

						savedItem = itemRepository.save(item);

						WebhookActivityUtil.getInstance().logActivity("Item saved successfully");
						PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(savedItem,
								savedItem.getSessionBoards().get(0).getId(), "TFSWebHookItemDeleted",
								newChildsAdded, existingChildsUpdated, existingChildsRemoved, null, null, gsonExclusive,
								null));

					}

					if (eventType.equals("workitem.updated")) {
						
						KendisUtils.printLOG("### INSIDE  workitem.updated", almAccount.isDebug());

						WebhookActivityUtil.getInstance().logActivity("workitem.updated matched against event type.");

						// Only each change record's newValue is passed to the scorecard. Every
						// value under fields must be a JSON object, or the cast throws and the
						// outer catch ends the whole event.
						if (tfsItemObject.keySet().contains("fields")) {
							JSONObject myTfsFields = tfsItemObject.getJSONObject("fields");
							Map<String, Object> newValueFields = new HashMap<>();

							for (Object key : myTfsFields.keySet()) {

								String keyStr = (String) key;
								JSONObject value = (JSONObject) myTfsFields.get(keyStr);

								if (value.keySet().contains("newValue")
										&& value.get("newValue") != null) {
									newValueFields.put(keyStr, value.get("newValue"));

								}
							}

							scoreCardService.updateScorecardFieldsAccordingToMappedFields(
									item.getSessionBoards().get(0).getSession(), item, newValueFields);
						}

						oldStatus = item.getStatus();

						// The team mapping is rebuilt for each item from its own session's
						// configuration and keyed by Kendis team id.
						tfsTeamMapping = new HashMap<>();
						if (PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())
								&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
										.getTeamMappings())) {
							for (TFSTeamMapping mappedTeam : item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
									.getTeamMappings()) {
								tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
							}
						}

						KendisUtils.printLOG("### TFS MAPPINGS Listed", almAccount.isDebug());

						// In update payloads relations is an object with "added" and "removed"
						// arrays, unlike the array read in the creation path.
						if (!tfsItemObject.isNull("relations")) {

							syncMappers = customRepositoryImpl
									.findItemSyncMapperBySessionBoard(item.getSessionBoards().get(0), item.getSessionBoards().get(0).getTenant());

							tfsProjects = tfsProjectRepository
									.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());

							Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
							Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

							if (PropertyValidator.isValid(tfsProjects)) {
								for (TFSProject tfsProject : tfsProjects) {
									tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
									tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
								}
							}

							KendisUtils.printLOG("### TFS PROJECTS LISTED ", almAccount.isDebug());

							JSONObject relationsObject = tfsItemObject.getJSONObject("relations");

							// relation will only be added for item without parent
							if (!relationsObject.isNull("added") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {

								KendisUtils.printLOG("### relationsObject Added ", almAccount.isDebug());

								JSONArray relationsAdded = relationsObject.getJSONArray("added");
								Set<String> newAddedTfsIds = new HashSet<>();

								for (int i = 0; i < relationsAdded.length(); i++) {

									try {

										JSONObject newAddedObject = relationsAdded.getJSONObject(i);

										String rel = newAddedObject.getString("rel");
										String url = newAddedObject.getString("url");
										String newAddedTFSId = url.substring(url.lastIndexOf("/") + 1);

										if (item.getTfsLinkTypes().indexOf(rel) > -1) {
											newAddedTfsIds.add(newAddedTFSId);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string

										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}
								if (PropertyValidator.isValid(newAddedTfsIds)) {

									KendisUtils.printLOG("### newAddedTfsIds ", almAccount.isDebug());

									List<Item> existingChildItems = itemRepository
											.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(newAddedTfsIds,
													item.getSessionBoards(), almAccount.getTenant(), false);

									Set<String> existingItemIds = new HashSet<>();
									if (PropertyValidator.isValid(existingChildItems)) {

										Session session = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());

										for (Item it : existingChildItems) {

											Item bucketItem = handleBucketAssignmentOnParentRemoval(it, session, almAccount);

											it.setParent(item);

											mapItemFromItemSyncMapper(it, item, syncMappers, it.getTfsIterationPath(), it.getTfsAreaPath(),
													tfsTeamMapping, almConfigs, sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));

											existingItemIds.add(it.getTfsId());

											it.setSource(1);
											it.setWebHookActivityBy("Via Webhook");
											if (bucketItem != null) {
												PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem,
														bucketItem.getSessionBoards().get(0).getId(),
														"TFSWebHookItemUpdated", new ArrayList<Item>(),
														new ArrayList<Item>(), Arrays.asList(it), new ArrayList<>(),
														new ArrayList<>(), gsonExclusive, null));
											}

										}
										newChildsAdded = itemRepository.save(existingChildItems);

										KendisUtils.printLOG("### existingChildItems saved ", almAccount.isDebug());

									}

									// The missing ids are the added ids minus those already found.
									// They are joined for one TFS request; for example {"12","15"}
									// becomes "12,15".
									Set<String> missingItemIds = Sets.difference(newAddedTfsIds, existingItemIds);

									List<Item> missingItems = new ArrayList<>();
									Set<String> uniqeTFSIds = new HashSet<String>();

									if (PropertyValidator.isValid(missingItemIds)) {

										try {

											// pull data from tfs for missing items
											String idsChildStr = String.join(",", missingItemIds);

											KendisUtils.printLOG("### fetching missing childs", almAccount.isDebug());

											String childItemsStr = "";
											if (PropertyValidator.isValid(item.getFetchedBy())) {
												AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
												// Items that record who fetched them are read
												// through that user's tagged account. Otherwise the
												// webhook's own account is marked as tagged and
												// used.
												childItemsStr = tfsUtils.getItems("1", idsChildStr,
														taggedAlmAccount);
											} else {
												almAccount.setIsTaggedUser(true);
												childItemsStr = tfsUtils.getItems("1", idsChildStr,
														almAccount);
											}

											JSONObject dataObjects = new JSONObject(childItemsStr);
											String count = String.valueOf(dataObjects.get("count"));
											JSONArray itemsArray = dataObjects.getJSONArray("value");

											Double sysSequence = new Double(System.nanoTime() / 100000);
											extraFields = new HashMap();
											extraFields.put("sequence", sysSequence);
											extraFields.put("statusMap", statusMap);
											extraFields.put("type", Item.USER_STORY);
											extraFields.put("sessionId", item.getSessionBoards().get(0).getSession().getId());

											for (int i = 0; i < itemsArray.length(); i++) {
												try {
													JSONObject itemObject = itemsArray.getJSONObject(i);

													JSONObject tfsFields = itemObject.getJSONObject("fields");
													String iterationPath = (String) tfsFields.get("System.IterationPath");
													String areaPath = (String) tfsFields.get("System.AreaPath");

													Item missingItem = getKendisItemFromTFSItem(itemObject, tfsFields,
															extraFields, tfsProjectsMap, tfsProjectsMapByName);

													Session currentSession = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
													boolean isValid = isItemValidToAddForSession(missingItem, currentSession);

													if (isValid) {

														// When the session uses a team field, the area path
														// comes from that field rather than System.AreaPath.
														if (item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
															areaPath = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
															missingItem.setTfsAreaPath(areaPath);
														}

														missingItem.setTenant(almAccount.getTenant());
														missingItem.setType(Item.USER_STORY);
														missingItem.setTfsFilter(item.getTfsFilter());
														missingItem.setParent(item);
														missingItem.setSessionBoards(item.getSessionBoards());
														if (!PropertyValidator.isValid(item.getTeamContainers())) {
															item.setTeamContainers(new ArrayList<TeamContainer>());
														}
														missingItem.setTeamContainers(new ArrayList<TeamContainer>());

														mapItemFromItemSyncMapper(missingItem, item, syncMappers, iterationPath, areaPath,
																tfsTeamMapping, almConfigs, sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));

														missingItem.setCreatedOn(new Date());
														missingItem.setSource(1);
														missingItem.setWebHookActivityBy("Via Webhook");

														// A work item returned more than once in the
														// response is added only once.
														if (!uniqeTFSIds.contains(missingItem.getTfsId())) {
															uniqeTFSIds.add(missingItem.getTfsId());
															missingItems.add(missingItem);
														}

													}
												} catch (JSONException e1) {
													StringWriter sw = new StringWriter();
													PrintWriter pw = new PrintWriter(sw);
													e1.printStackTrace(pw);
													String sStackTrace = sw.toString(); // stack trace as a string
													logs.add(" :: JSON Exception ..  " + sStackTrace);
												}
											}
										} catch (Exception e) {
											StringWriter sw = new StringWriter();
											PrintWriter pw = new PrintWriter(sw);
											e.printStackTrace(pw);
											String sStackTrace = sw.toString(); // stack trace as a string
											logs.add(" :: Exception while conversiion ..  " + sStackTrace);
										}

										if (PropertyValidator.isValid(missingItems)) {

											List<String> missingItemsTfsIds = missingItems.stream()
													.map(_item -> _item.getTfsId()).collect(Collectors.toList());

											// This re-check on the board drops any fetched item
											// that already exists there unarchived, so a work item
											// is not stored twice on one board.
											Query query2 = new Query();
											query2.fields().include("tfsId");
											query2.fields().include("sessionBoards");
											query2.addCriteria((new Criteria()).andOperator(new Criteria[] {
													Criteria.where("tfsId")
															.in(missingItemsTfsIds),
													Criteria.where("archive").is(false),
													Criteria.where("sessionBoards.$id")
															.in(Arrays.asList(new ObjectId(
																	item.getSessionBoards().get(0).getId()))) }));
											DBCursor dbCursorPrefix = mongoTemplate.getCollection("item")
													.find(query2.getQueryObject());

											if (dbCursorPrefix.size() > 0) {
												while (dbCursorPrefix.hasNext()) {
													DBObject itemObj = dbCursorPrefix.next();
													if (itemObj.containsField("tfsId")) {
														String _tfsId = (String) itemObj.get("tfsId");
														missingItems.removeIf(it -> {
															if (it.getTfsId().equals(_tfsId))
																return true;
															return false;
														});
													}
												}
											}

											if (PropertyValidator.isValid(missingItems)) {

												newChildsAdded = itemRepository.save(missingItems);

												KendisUtils.printLOG("### missing items saved ", almAccount.isDebug());

											}

										}
									}
								} else {
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No new TFS ID found from webhook.");
								}

							}

							// This block only runs for items with no parent. Removed children
							// whose parent is this item are moved to a bucket, or archived when no
							// bucket or no mapped team container results. Removed ids that are not
							// children of this item are collected in parentChangeTfsIds, and those
							// items have their parent cleared instead.
							if (!relationsObject.isNull("removed") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {

								KendisUtils.printLOG("### inside relationsObject removed", almAccount.isDebug());

								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
								Set<String> removedTfsIds = new HashSet<>();
								for (int i = 0; i < relationsRemoved.length(); i++) {
									try {
										JSONObject removedObject = relationsRemoved.getJSONObject(i);
										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring(url.lastIndexOf("/") + 1);
										if (item.getTfsLinkTypes().indexOf(rel) > -1) {
											removedTfsIds.add(removedTFSId);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}

								if (PropertyValidator.isValid(removedTfsIds)) {

									ArrayList<String> parentChangeTfsIds = new ArrayList<String>(removedTfsIds);

									List<Item> existingChildItemsToBeRemoved = itemRepository
											.findByTfsIdInAndSessionBoardsInAndParentAndTenantAndArchive(removedTfsIds,
													item.getSessionBoards(), item, almAccount.getTenant(), false);

									if (PropertyValidator.isValid(existingChildItemsToBeRemoved)) {

										for (Item childItem : existingChildItemsToBeRemoved) {

											Session session = sessionMapBySbId
													.get(item.getSessionBoards().get(0).getId());

											if (Boolean.TRUE.equals(session.getRemoveEmptyItems())) {
												// Only one parent id is kept, so when several
												// children are removed the empty-card check after
												// the save covers just the last one recorded.
												parentIdToCheckForRemoveEmpty = childItem.getParent().getId();
											}

											parentChangeTfsIds.remove(childItem.getTfsId());

											Item bucketItem = handleBucketAssignmentOnParentRemoval(childItem, session,
													almAccount);
											if (bucketItem != null) {

												childItem.setTeamContainers(new ArrayList<TeamContainer>());
												mapItemFromItemSyncMapper(childItem, bucketItem, syncMappers,
														childItem.getTfsIterationPath(), childItem.getTfsAreaPath(),
														tfsTeamMapping, almConfigs, session);

												// Move child to the bucket only if it has mapped team container, otherwise archive it
												if (PropertyValidator.isValid(childItem.getTeamContainers())) {
													childItem.setParent(bucketItem);
													itemRepository.save(bucketItem);
													ArrayList<Item> _childrenAdded = new ArrayList<Item>();
													_childrenAdded.add(childItem);
													PushSender.sendMsg(cid,
															AlmErrorUtils.buildAlmPushJsonForTFS(bucketItem,
																	bucketItem.getSessionBoards().get(0).getId(),
																	"TFSWebHookItemUpdated", _childrenAdded,
																	new ArrayList<Item>(), new ArrayList<Item>(),
																	new ArrayList<>(), new ArrayList<>(),
																	gsonExclusive, null));
												} else {
													childItem.setArchive(Boolean.TRUE);
													deleted.add(childItem.getId());
													childItem.setSource(1);
													childItem.setWebHookActivityBy("Via Webhook");
												}

											} else {
												childItem.setArchive(Boolean.TRUE);
												deleted.add(childItem.getId());
												childItem.setSource(1);
												childItem.setWebHookActivityBy("Via Webhook");
											}
										}
										existingChildsRemoved = itemRepository.save(existingChildItemsToBeRemoved);

										KendisUtils.printLOG("### existingChildsRemoved ", almAccount.isDebug());

									} else {
										WebhookActivityUtil.getInstance()
												.addOneTfsCausedBy("No existing items found to be removed.");
									}

									// handle parent change
									if (PropertyValidator.isValid(parentChangeTfsIds)) {
										Set<String> set = new HashSet<String>(parentChangeTfsIds);

										List<Item> parentRemovedItems = itemRepository
												.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(set,
														item.getSessionBoards(), almAccount.getTenant(), false);

										if (PropertyValidator.isValid(parentRemovedItems)) {

											Session session = sessionMapBySbId
													.get(item.getSessionBoards().get(0).getId());

											for (Item parentRemovedItem : parentRemovedItems) {

												if (Boolean.TRUE.equals(session.getRemoveEmptyItems())) {
													parentIdToCheckForRemoveEmpty = parentRemovedItem.getParent()
															.getId();
												}

												parentRemovedItem.setParent(null);
											}
											itemRepository.save(parentRemovedItems);
										}

										existingChildsRemoved = parentRemovedItems;

										KendisUtils.printLOG("### existingChildsRemoved parentChangeTfsIds",
												almAccount.isDebug());
									}

								} else {
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS ID to remove found from webhook.");
								}

							}

							// remove feature parent
							if (!relationsObject.isNull("removed") && (item.getType().equals(Item.FEATURE))
									&& PropertyValidator.isValid(item.getTfsFieldByKey())
									&& item.getTfsFieldByKey().containsKey("ParentId")) {

								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");

								for (int i = 0; i < relationsRemoved.length(); i++) {

									try {

										JSONObject removedObject = relationsRemoved.getJSONObject(i);

										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring(url.lastIndexOf("/") + 1);

										if (rel.equals("System.LinkTypes.Hierarchy-Reverse")) {

											item.getTfsFieldByKey().remove("ParentId");
											item.getTfsFieldByKey().remove("ParentTitle");
											item.getTfsFieldByKey().remove("ParentIcon");
											item.getTfsFieldByKey().remove("ParentURL");
											break;

										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}
							}

							// add feature parent
							if (!relationsObject.isNull("added")
									&& (item.getType().equals(Item.FEATURE))) {

								JSONArray relationsAdded = relationsObject.getJSONArray("added");

								for (int i = 0; i < relationsAdded.length(); i++) {

									try {

										JSONObject addedObject = relationsAdded.getJSONObject(i);

										String rel = addedObject.getString("rel");
										String url = addedObject.getString("url");
										String addedTFSId = url.substring(url.lastIndexOf("/") + 1);

										if (rel.equals("System.LinkTypes.Hierarchy-Reverse")) {

											if (item.getTfsFieldByKey() == null) {

												item.setTfsFieldByKey(new HashMap<>());
											}

											item.getTfsFieldByKey().put("ParentId", addedTFSId);

											String idsChildStr = addedTFSId;

											String childItemsStr = null;
											if (PropertyValidator.isValid(item.getFetchedBy())) {
												AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
												childItemsStr = tfsUtils.getItems("1", idsChildStr, taggedAlmAccount);
											} else {
												almAccount.setIsTaggedUser(true);
												childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
											}

											JSONObject _dataObjects = new JSONObject(childItemsStr);
											String count = String.valueOf(_dataObjects.get("count"));

											JSONArray _itemsArray = _dataObjects.getJSONArray("value");

											for (int j = 0; j < _itemsArray.length(); j++) {

												JSONObject itemObject = _itemsArray.getJSONObject(j);
												JSONObject tfsFields = itemObject.getJSONObject("fields");
												String title = (String) tfsFields.get("System.Title");
												String workItemType = (String) tfsFields.get("System.WorkItemType");
												String _url = null;
												if (!itemObject.isNull("_links")) {
													JSONObject links = itemObject.getJSONObject("_links");
													JSONObject linkHTML = links.getJSONObject("html");
													_url = linkHTML.getString("href");
												}

												item.getTfsFieldByKey().put("ParentTitle", title);
												item.getTfsFieldByKey().put("ParentURL", _url);

												TFSProject tfsProject = tfsProjectsMap.get(item.getTfsProjectId());

												if (PropertyValidator.isValid(tfsProject)) {
													String itemTypeIconUrl = tfsProject.getIconByItemType()
															.get(workItemType);
													item.getTfsFieldByKey().put("ParentIcon", itemTypeIconUrl);
												}
											}
											break;
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}
							}

							// add jira dependency
							if (!(relationsObject.isNull("added"))
									&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes())) {

								KendisUtils.printLOG("### !relationsObject.isNull(\"added\")", almAccount.isDebug());

								JSONArray relationsAdded = relationsObject.getJSONArray("added");

								Set<String> newAddedTfsIds = new HashSet<>();

								WebhookActivityUtil.getInstance().putInConditionChecker(
										"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1", false);

								for (int i = 0; i < relationsAdded.length(); i++) {

									try {

										JSONObject newAddedObject = relationsAdded.getJSONObject(i);

										String rel = newAddedObject.getString("rel");
										String relURL = newAddedObject.getString("url");
										String newAddedTFSId = relURL.substring(relURL.lastIndexOf("/") + 1);

										KendisUtils.printLOG("### newAddedTFSId :: " + newAddedTFSId, almAccount.isDebug());

										if (item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1) {

											WebhookActivityUtil.getInstance().putInConditionChecker(
													"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1", true);

											newAddedTfsIds.add(newAddedTFSId);

											ItemJiraDependency tfsDependency = new ItemJiraDependency();
											if (PropertyValidator.isValid(item.getSessionBoards())) {
												tfsDependency.setSessionBoardId(item.getSessionBoards().get(0).getId());
											}
											tfsDependency.setIsTFS(true);
											tfsDependency.setSourceItemId(item.getId());

											Item targetItem = itemRepository
													.findTFSIdBySessionBoardsIdInAndTfsIdAndTenantAndArchive(
															item.getSessionBoards().get(0).getId(), newAddedTFSId,
															almAccount.getTenant(), false);

											if (PropertyValidator.isValid(targetItem)) {
												tfsDependency.setTargetItemId(targetItem.getId());
											}

											// This turns the API URL into the web edit URL; for
											// example ".../_apis/wit/workItems/42" becomes
											// ".../_workitems/edit/42".
											String targetItemURL = relURL.replace("_apis/wit/workItems",
													"_workitems/edit");

											String sourceItemStatus = null;
											if (PropertyValidator.isValid(item.getStatus())) {
												sourceItemStatus = item.getStatus().getTitle();
											}
											TFSIssue tfsSourceIssue = new TFSIssue(item.getTfsId(), item.getTitle(),
													sourceItemStatus, item.getTfsURL(), item.getTfsApiURL());
											TFSIssue tfsTargetIssue = new TFSIssue(newAddedTFSId, null, null,
													targetItemURL, relURL);

											tfsDependency.setSourceTFSItem(tfsSourceIssue);
											tfsDependency.setTargetTFSItem(tfsTargetIssue);

											tfsDependency.setTenant(almAccount.getTenant());

											tfsDependency.setTfsLinkType(rel);

											if (!PropertyValidator.isValid(item.getJiraDependencies())) {
												item.setJiraDependencies(new ArrayList<>());
											}

											boolean isDependencyAlreadyCreated = false;

											if (PropertyValidator.isValid(item.getJiraDependencies())) {

												for (ItemJiraDependency existingDependency : item.getJiraDependencies()) {
													if (PropertyValidator.isValid(existingDependency)
															&& PropertyValidator
																	.isValid(tfsDependency.getSourceItemId())
															&& PropertyValidator
																	.isValid(tfsDependency.getTargetItemId())
															&& PropertyValidator.isValid(tfsDependency.getTfsLinkType())
															&& tfsDependency.getSourceItemId()
																	.equals(existingDependency.getSourceItemId())
															&& tfsDependency.getTargetItemId()
																	.equals(existingDependency.getTargetItemId())
															&& tfsDependency.getTfsLinkType()
																	.equals(existingDependency.getTfsLinkType())) {
														isDependencyAlreadyCreated = true;
													}
												}

											}

											if (!isDependencyAlreadyCreated) {
												tfsDependency.setRaisedOn(new Date());
												tfsDependency = itemJiraDependencyRepository.save(tfsDependency);
												item.getJiraDependencies().add(tfsDependency);
												newTFSDependencies.add(tfsDependency);
											}

											KendisUtils.printLOG("### (!relationsObject.isNull Ended", almAccount.isDebug());

										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}

								// Both branches reset the flag to false so that the next item
								// starts unmatched. Only the no-match branch records the hint
								// about valid link types.
								if (WebhookActivityUtil.getInstance().getConditionCheckerValue(
										"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1")) {
									WebhookActivityUtil.getInstance().putInConditionChecker(
											"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1",
											false);
								} else {
									WebhookActivityUtil.getInstance().putInConditionChecker(
											"item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1",
											false);
									WebhookActivityUtil.getInstance().addOneTfsCausedBy(
											"Invalid link types received from webhook, please enter valid link types.");
									WebhookActivityUtil.getInstance().addOneTfsCausedBy("Available link types are: "
											+ item.getSessionBoards().get(0).getSession().getJiraLinkTypes());
								}

							}

							// remove relationship of tfs item
							if (!(relationsObject.isNull("removed"))
									&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes())) {

								JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
								Map<String, String> removedTfsIdsMapWithRelation = new HashMap<>();
								for (int i = 0; i < relationsRemoved.length(); i++) {
									try {
										JSONObject removedObject = relationsRemoved.getJSONObject(i);
										String rel = removedObject.getString("rel");
										String url = removedObject.getString("url");
										String removedTFSId = url.substring(url.lastIndexOf("/") + 1);

										if (item.getSessionBoards().get(0).getSession().getJiraLinkTypes().indexOf(rel) > -1) {
											removedTfsIdsMapWithRelation.put(removedTFSId, rel);
										}
									} catch (Exception e) {
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
										e.printStackTrace(pw);
										String sStackTrace = sw.toString(); // stack trace as a string
										logs.add(" ::  Exception ..  " + sStackTrace);
									}
								}

								List<String> jiraDependencyIdsList = new ArrayList<>();

								if (PropertyValidator.isValid(removedTfsIdsMapWithRelation)) {

									List<ItemJiraDependency> itemJiraDependenciesToBeDeleted = new ArrayList<>();

									if (PropertyValidator.isValid(item.getJiraDependencies())) {

										List<ItemJiraDependency> jiraDepToBeRemoved = new ArrayList<>();

										for (ItemJiraDependency jiraDep : item.getJiraDependencies()) {
											if (PropertyValidator.isValid(jiraDep) && removedTfsIdsMapWithRelation
													.containsKey(jiraDep.getTargetTFSItem().getTfsId())
													&& removedTfsIdsMapWithRelation
															.get(jiraDep.getTargetTFSItem().getTfsId())
															.equals(jiraDep.getTfsLinkType())) {
												jiraDepToBeRemoved.add(jiraDep);

												if (PropertyValidator.isValid(jiraDep.getJiraDependencyId())) {
													jiraDependencyIdsList.add(jiraDep.getJiraDependencyId());
												}
											}
										}

										if (PropertyValidator.isValid(jiraDepToBeRemoved)) {
											item.getJiraDependencies().removeAll(jiraDepToBeRemoved);
											itemJiraDependenciesToBeDeleted.addAll(jiraDepToBeRemoved);
										}
									}

									if (PropertyValidator.isValid(itemJiraDependenciesToBeDeleted)) {
										try {

											List<String> depIdsToDelete = new ArrayList<String>();
											for (ItemJiraDependency dep : itemJiraDependenciesToBeDeleted) {
												depIdsToDelete.add(dep.getId());
											}
											itemJiraDependencyRepository.deleteByIdInAndTenant(depIdsToDelete,
													almAccount.getTenant());
										} catch (Exception e1) {
										}
										removedTFSDependencies.addAll(itemJiraDependenciesToBeDeleted);
										LOGGER.debug("TFS Dependencies removed...::::::::::::::::::::::::::");

										if (PropertyValidator.isValid(jiraDependencyIdsList)) {
											List<ItemLink> itemLinks = itemLinkRepository
													.findByAlmLinkIdIn(jiraDependencyIdsList);

											if (PropertyValidator.isValid(itemLinks)) {
												for (ItemLink link : itemLinks) {
													if (PropertyValidator.isValid(link.getAlmLinkId())) {
														link.setAlmLinkId(null);
													}
												}
												itemLinkRepository.save(itemLinks);
											}
										}

										KendisUtils.printLOG(
												"TFS Dependencies removed...::::::::::::::::::::::::::",
												almAccount.isDebug());
									} else {
										WebhookActivityUtil.getInstance()
												.addOneTfsCausedBy("No Jira dependencies found to be to removed.");
									}

								} else {
									WebhookActivityUtil.getInstance()
											.addOneTfsCausedBy("No TFS ID with relations found to remove.");
								}

							}
						}

						HashMap<String, TeamContainer> oldAndNewTeamContainerMap = null;

						KendisUtils.printLOG("### ready for updated ", almAccount.isDebug());

						if (!tfsItemObject.isNull("fields")) {

							WebhookActivityUtil.getInstance().logActivity("Retrieving fields for item update.");

							JSONObject tfsResourceFields = tfsItemObject.getJSONObject("fields");

							if (!tfsItemObject.isNull("revision")) {

								WebhookActivityUtil.getInstance().logActivity("Retrieving revision to use values from to update item values.");

								JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
								if (!tfsItemRevision.isNull("fields")) {

									WebhookActivityUtil.getInstance().logActivity("Retrieving fields from webhook revision.");

									KendisUtils.printLOG("### inside fields to update", almAccount.isDebug());

									JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");

									Double sysSequence = new Double(System.nanoTime() / 100000);
									extraFields.put("sequence", sysSequence);

									extraFields.put("type", item.getType());
									extraFields.put("sessionId", item.getSessionBoards().get(0).getSession().getId());

									Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
									Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

									String oldItemTitle = null;
									String oldItemStatus = null;

									if (!PropertyValidator.isValid(tfsProjects)) {
										tfsProjects = tfsProjectRepository
												.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());
									}
									if (PropertyValidator.isValid(tfsProjects)) {

										WebhookActivityUtil.getInstance().logActivity("TFS Projects found against session ID.");

										for (TFSProject tfsProject : tfsProjects) {
											tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
											tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
										}

									} else {

										WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS Projects found against session ID.");
									}

									oldItemTitle = item.getTitle();

									if (PropertyValidator.isValid(item.getStatus())) {
										oldItemStatus = item.getStatus().getTitle();
									}

									// Conversion returns the item object that all later steps use,
									// rather than changing the earlier reference in place.
									item = getKendisItemFromTFSItem(item, tfsItemRevision, tfsFields, extraFields,
											tfsProjectsMap, tfsProjectsMapByName, fieldsChangesMap);

									KendisUtils.printLOG("### tfs item converted", almAccount.isDebug());

									// When the session uses a team field, the area path is taken
									// from that field instead of System.AreaPath.
									if (item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
										String areaPath = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
										item.setTfsAreaPath(areaPath);
									}

									// The title and status captured before conversion decide
									// whether the source snapshot on dependencies needs
									// refreshing. Other field changes leave those snapshots as
									// they are.
									if (PropertyValidator.isValid(item.getTfsId())
											&& ((!(item.getTitle().equalsIgnoreCase(oldItemTitle)))
													|| (PropertyValidator.isValid(item.getStatus())
															&& !(item.getStatus().getTitle()
																	.equalsIgnoreCase(oldItemStatus))))) {

										List<ItemJiraDependency> dependencyToUpdate = itemJiraDependencyRepository
												.findBySourceTFSItemTfsIdAndTenant(item.getTfsId(),
														almAccount.getTenant());

										for (ItemJiraDependency dependency : dependencyToUpdate) {
											dependency.getSourceTFSItem().setTitle(item.getTitle());
											if (PropertyValidator.isValid(item.getStatus())) {
												dependency.getSourceTFSItem().setStatus(item.getStatus().getTitle());
											}
										}

										itemJiraDependencyRepository.save(dependencyToUpdate);
									}

									if (item.getSessionBoards().get(0).getSession().getwsjfAlmEnabled()
											&& (tfsFields.has(item.getSessionBoards().get(0).getSession().getwsjfAlmFieldKey()))) {
										item.setAlmScoreField(new Double(
												(int) tfsFields.get(item.getSessionBoards().get(0).getSession().getwsjfAlmFieldKey())));
									}

								}
							}

							// After conversion, an item that no longer passes the session's
							// filters is archived only when it has a parent. The continue skips
							// the normal save, the item-link status update and the update push for
							// that item.
							Session currentSession = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());
							boolean isValid = isItemValidToAddForSession(item, currentSession);

							if (!isValid && PropertyValidator.isValid(item.getParent())) {

								item.setArchive(true);
								deleted.add(item.getId());
								savedItem = itemRepository.save(item);

								PushSender.sendMsg(cid, AlmErrorUtils.buildAlmPushJsonForTFS(item,
										item.getSessionBoards().get(0).getId(), "TFSWebHookItemDeleted",
										Arrays.asList(), Arrays.asList(), Arrays.asList(), null, null, gsonExclusive,
										null));

								continue;
							}

							Session session = null;

							// A change to iteration or area path on an item with a parent
							// re-applies the sync mappers, which may change its team containers.
							// If it ends with no team container and its parent's issue type is one
							// of the session's buckets, the item is detached and archived.
							if (PropertyValidator.isValid(item.getParent()) && ((!tfsResourceFields.isNull("System.IterationPath"))
									|| (!tfsResourceFields.isNull("System.AreaPath")))) {

								JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
								if (!tfsItemRevision.isNull("fields")) {

									JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");

									String areaPathCh = (String) tfsFields.get("System.AreaPath");

									if (item.getSessionBoards().get(0).getSession().getTeamFieldEnable()) {
										areaPathCh = (String) tfsFields.get(item.getSessionBoards().get(0).getSession().getTeamFieldTeamRefrence());
										item.setTfsAreaPath(areaPathCh);
									}

									String iterationPathCh = (String) tfsFields.get("System.IterationPath");
									if (!PropertyValidator.isValid(syncMappers)) {
										syncMappers = customRepositoryImpl
												.findItemSyncMapperBySessionBoard(item.getSessionBoards().get(0), item.getSessionBoards().get(0).getTenant());
									}
									if (PropertyValidator.isValid(syncMappers)) {

										Item parentItem = itemRepository.findById(item.getParent().getId());

										if (!PropertyValidator.isValid(tfsTeamMapping)) {
											tfsTeamMapping = new HashMap<>();
											if (PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())
													&& PropertyValidator.isValid(item.getSessionBoards().get(0).getSession()
															.getTfsAlmConfigurations().getTeamMappings())) {
												for (TFSTeamMapping mappedTeam : item.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
														.getTeamMappings()) {
													tfsTeamMapping.put(mappedTeam.getKendisTeamId(), mappedTeam);
												}
											}
										}

										KendisUtils.printLOG("### mapItemFromItemSyncMapper ", almAccount.isDebug());

										oldAndNewTeamContainerMap = mapItemFromItemSyncMapper(item, parentItem,
												syncMappers, iterationPathCh, areaPathCh, tfsTeamMapping, almConfigs, sessionMapBySbId.get(item.getSessionBoards().get(0).getId()));

										session = sessionMapBySbId.get(item.getSessionBoards().get(0).getId());

										if (PropertyValidator.isValid(item.getParent())
												&& Boolean.TRUE.equals(session.getRemoveEmptyItems())) {
											parentIdToCheckForRemoveEmpty = item.getParent().getId();
										}

										if (!PropertyValidator.isValid(item.getTeamContainers()) && PropertyValidator.isValid(item.getParent())) {

											String bucketItemTypeId = getBucketItemTypeForTfsItem(item, session);
											boolean isParentBucket = false;

											// The parent counts as a bucket only when buckets are
											// enabled, a bucket map exists, and the parent's issue
											// type id is a key in that map. A null bucketEnabled
											// counts as disabled.
											if ((session.getBucketEnabled() != null) && session.getBucketEnabled()
													&& PropertyValidator.isValid(session.getBuckets())
													&& PropertyValidator.isValid(parentItem.getIssueType()) && session
															.getBuckets().containsKey(parentItem.getIssueType().getId())) {
												isParentBucket = true;
											}

											if (bucketItemTypeId != null && isParentBucket) {

												item.setParent(null);
												item.setArchive(true);
												deleted.add(item.getId());

												PushSender.sendMsg(cid,
														AlmErrorUtils.buildAlmPushJsonForTFS(parentItem,
																parentItem.getSessionBoards().get(0).getId(),
																"TFSWebHookItemUpdated", new ArrayList<Item>(),
																new ArrayList<Item>(), Arrays.asList(item),
																new ArrayList<>(), new ArrayList<>(),
																gsonExclusive, null));
											}
										}
										// The parent is saved whenever sync mappers were found,
										// whether or not the item was detached from it.
										parentItem = itemRepository.save(parentItem);
									}
								} else {

									WebhookActivityUtil.getInstance().addOneTfsCausedBy("No fields retrieved from webhook revision.");
								}
							}
						}

						item.setWebHookActivityBy("Via Webhook");
						item.setSource(1);
						savedItem = itemRepository.save(item);

						KendisUtils.printLOG("### savedItem = itemRepository.save(item); ", almAccount.isDebug());

						// This runs after the item is saved, so the empty-card check for the old
						// parent sees the child's new state.
						if (parentIdToCheckForRemoveEmpty != null) {
							pushEmptyCardsTC(Arrays.asList(parentIdToCheckForRemoveEmpty), cid, almAccount.getTenant(), null);
						}

						WebhookActivityUtil.getInstance().logActivity("Item saved successfully");

						// Item-link statuses are updated only when the item had a status before
						// this event.
						if (PropertyValidator.isValid(oldStatus)) {

							Session session = item.getSessionBoards().get(0).getSession();
							if (PropertyValidator.isValid(item.getFetchedBy())) {
								AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(item.getFetchedBy(), almAccount);
								updateItemLinksStatusBasedOnItemStatusTFS(item, oldStatus, session, oldAndNewTeamContainerMap, taggedAlmAccount);
							} else {
								almAccount.setIsTaggedUser(true);
								updateItemLinksStatusBasedOnItemStatusTFS(item, oldStatus, session, oldAndNewTeamContainerMap, almAccount);
							}

						}

						KendisUtils.printLOG(
								"------------------------------------------- WEBHOOK Data PER Item Exec ENDED ---------------------- ",
								almAccount.isDebug());

						// newChildsAdded, existingChildsUpdated and existingChildsRemoved are
						// declared before the item loop and are not cleared for each item, so this
						// push carries whatever they last held.
						PushSender.sendMsg(cid,
								AlmErrorUtils.buildAlmPushJsonForTFS(savedItem,
										savedItem.getSessionBoards().get(0).getId(),
										"TFSWebHookItemUpdated", newChildsAdded, existingChildsUpdated,
										existingChildsRemoved, newTFSDependencies, removedTFSDependencies,
										gsonExclusive, null));
						continue;
					}

					if (eventType.equals("workitem.created")) {
					}

				}

				// The ids collected in the loop are passed to deleteItems in a single call.
				if (deleted.size() > 0) {

					customRepositoryImpl.deleteItems(deleted, null);
				}

			} else {
				LOGGER_WH_HEALTH
						.debug("[TFS:" + tfsId + "|TENANT:" + tenant + "] [CONDITION_FALSE] almConfigs is not valid for main processing");
			}

			try {
				boolean isTfsItemChanged = true;
				if (!isTfsItemChanged) {
					WebhookActivityUtil.getInstance().extractMismatchLogForTfs();

					WebhookActivityUtil.getInstance().saveTfsError(almAccount, itemRepository,
							webhookActivityRepository);

				} else {

					WebhookActivityUtil.getInstance().reset();
				}
			} catch (Exception ex) {
				logs.add("Error occurred while checking for webhook success: " + StringUtils.getTraceString(ex));
			}
		} catch (Exception e1) {
			// Any exception that reaches here ends processing for every remaining item and board
			// of this event. Its trace is only added to the logs, which are printed after the
			// finally block has deleted the stored webhook record. A failed event is therefore not
			// kept for another attempt.
			logs.add("FAILED to apply changes from TFS Webhook .... " + StringUtils.getTraceString(e1));
		} finally {
			if (unMappedData.getId() != null) {
				try {
					tfsWebhookRepository.delete(unMappedData.getId());
				} catch (Exception e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				}
			}
		}

		printLogs(unMappedData.getAlmAccountId(), executionLogs);
		printLogs(unMappedData.getAlmAccountId(), logs);

		// TFS - RT item

		new Thread(new Runnable() {

			// The RT item sync and the risk sync run on plain threads started here, only after the
			// main update has finished or failed. They run outside this method's transaction, and
			// their exceptions go only to their own printed log. Both receive the same
			// unMappedData object.
			@Override
			public void run() {
				List<String> rtLogs = new ArrayList<>();
				try {
					rtLogs.add("webhook now updating RT item");
					rtItemTfsSyncService.tfsWebhookItemReceived(unMappedData);
					rtLogs.add("complete webhook RT item update");
				} catch (Exception e) {
					rtLogs.add(StringUtils.getTraceString(e));
				}
				printLogs(unMappedData.getAlmAccountId(), rtLogs);
			}
		}).start();

		new Thread(new Runnable() {

			// This thread is independent of the RT thread above, and nothing fixes the order in
			// which the two run or finish.
			@Override
			public void run() {
				List<String> rsLogs = new ArrayList<>();
				try {
					rsLogs.add("webhook now updating Risk item");
					tfsRiskService.tfsWebhookItemReceived(unMappedData);
					rsLogs.add("complete webhook Risk item update");
				} catch (Exception e) {
					rsLogs.add(StringUtils.getTraceString(e));
				}
				printLogs(unMappedData.getAlmAccountId(), rsLogs);
			}
		}).start();

	}

    /**
     * Assigns the child item a team container from the sync mapper whose sprint matches
     * iterationPath and whose team is mapped. The result holds the child's previous container
     * under "old" and the assigned one under "new". The parent's containers may grow as a side
     * effect.
     */
    HashMap<String, TeamContainer> mapItemFromItemSyncMapper(Item childItem, Item parentItem, List<ItemSyncMapper> syncMappers
            , String iterationPath, String areaPath, HashMap<String, TFSTeamMapping> tfsTeamMapping, List<TFSAlmConfigurations> almConfigs, Session session) {

        boolean itemMapped = false;
        HashMap<String, TeamContainer> teamContainersMap = new HashMap<>();

        // Only the first existing container is kept, as "old", and the child's team and container
        // are copied from it.
        if (PropertyValidator.isValid(childItem.getTeamContainers())) {
            teamContainersMap.put("old", childItem.getTeamContainers().get(0));
            childItem.setContainer(childItem.getTeamContainers().get(0).getContainer());
            childItem.setTeam(childItem.getTeamContainers().get(0).getTeam());
        }
        // The child's containers are cleared before matching. If nothing matches, it ends with an
        // empty list and the map has no "new" entry.
        childItem.setTeamContainers(new ArrayList<>());

        if (PropertyValidator.isValid(iterationPath)) {
            List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();

            // The flag is reset before the loop, so afterwards it shows whether any mapper in this
            // call matched the sprint and had its team in tfsTeamMapping.
            WebhookActivityUtil.getInstance().putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
            for (ItemSyncMapper x : syncMappers) {
                // Tfs sprint is present in the mapped sprints
                if (PropertyValidator.isValid(x) && PropertyValidator
                        .isValid(x.getTfsSprint()) && iterationPath.equals(x.getTfsSprint().getIterationPath())
                        && tfsTeamMapping.containsKey(x.getTeam().getId())) {

                    WebhookActivityUtil.getInstance().putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", true);

                    Session itemSession = null;
                    if (PropertyValidator.isValid(parentItem) && PropertyValidator.isValid(parentItem.getSessionBoards())) {
                        itemSession = parentItem.getSessionBoards().get(0).getSession();
                    }

                    // With no parent session, or with area paths disabled on it, a sprint and team
                    // match is enough and the area path is not checked.
                    if (itemSession == null || itemSession.getAreaPathDisabled()) {
                        matchedSyncMappers.add(x);
                        continue;
                    }

                    // Area mapping is present for the parent session mapped TFS team.
                    TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(x.getTeam().getId());
                    // When area paths are enabled and the item has no area path, the mapper is not
                    // matched.
                    if (PropertyValidator.isValid(areaPath)) {
                        if (_tfsTeamMapping.getIncludeSubAreaPaths()) {
                            boolean inTeamAreaPath = areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
                                    || areaPath.startsWith(_tfsTeamMapping.getTfsAreaPath() + "\\");

                            boolean inListedAreaPath = true;
                            if (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())) {
                                inListedAreaPath = false;
                                for (String aPath : _tfsTeamMapping.getTfsAreaPathsForTeam()) {
                                    // The "\\" suffix matches real sub-areas only. "A\\B" matches
                                    // "A\\B\\C", but not "A\\BC".
                                    if (areaPath.equals(aPath) || areaPath.startsWith(aPath + "\\")) {
                                        inListedAreaPath = true;
                                        break;
                                    }
                                }
                            }

                            if (inTeamAreaPath || inListedAreaPath) {
                                matchedSyncMappers.add(x);
                            }
                        } else {
                            // Without sub-areas, the path must equal the main path or one of the
                            // extra paths exactly.
                            if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
                                    || (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam()) && _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
                                matchedSyncMappers.add(x);
                            }
                        }
                    }
                }
            }

            // Both branches reset the flag to false. A cause is only recorded when no mapper had
            // both the sprint and a mapped team.
            if (WebhookActivityUtil.getInstance().getConditionCheckerValue("tfsTeamMapping.containsKey(x.getTeam().getId())")) {
                WebhookActivityUtil.getInstance().putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
            } else {
                WebhookActivityUtil.getInstance().putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
                WebhookActivityUtil.getInstance().addOneTfsCausedBy("Team mapping does not contain ID for sync mappers.");
            }

            if (PropertyValidator.isValid(matchedSyncMappers)) {
                // When several mappers match, keep only the first one whose team mapping names
                // this exact area path, either as its main path or in its extra list. If none
                // does, all of them stay.
                if (matchedSyncMappers.size() > 1) {
                    for (ItemSyncMapper syncMapper : matchedSyncMappers) {
                        TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(syncMapper.getTeam().getId());
                        if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
                                || (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam()) && _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
                            matchedSyncMappers.clear();
                            matchedSyncMappers.add(syncMapper);
                            break;
                        }
                    }
                }

                WebhookActivityUtil.getInstance().putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {

                    // Validating if the parent item is already mapped to the team containers
                outer:
                    if (PropertyValidator.isValid(parentItem.getTeamContainers())) {
                        for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {
                            if (PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null
                                    && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam())
                                    && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())) {

                                WebhookActivityUtil.getInstance().putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", true);

                                // The child's list is replaced so it holds exactly the parent's
                                // container.
                                childItem.setTeamContainers(new ArrayList<>());
                                childItem.getTeamContainers().add(parentTeamContainer);
                                teamContainersMap.put("new", parentTeamContainer);

                                itemMapped = true;

                                // Applying iteration dates to Child item
                                childItem.applySprintDates(session, null, null);

                                break outer;
                            }
                        }
                    }

                    // If item not matched with any of the item sync mapper then we create one using the current one.
                    if (!itemMapped && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null) {
                        TeamContainer teamContainer = new TeamContainer();
                        teamContainer.setTeam(itemSyncMapper.getTeam());
                        teamContainer.setContainer(itemSyncMapper.getContainer());


                        // The tenant is taken only from the first ALM config.
                        if (!PropertyValidator.isValid(teamContainer.getTenant()) && PropertyValidator.isValid(almConfigs)
                                && PropertyValidator.isValid(almConfigs.get(0)) && PropertyValidator.isValid(almConfigs.get(0).getTenant())) {
                            teamContainer.setTenant(almConfigs.get(0).getTenant());
                        }

                        teamContainer.setSuspendActivity(true);

                        // Use the entity returned by save, so the child, the parent and the "new"
                        // entry all hold the persisted container.
                        teamContainer = teamContainerRepository.save(teamContainer);
                        childItem.setTeamContainers(new ArrayList<>());
                        teamContainersMap.put("new", teamContainer);
                        childItem.getTeamContainers().add(teamContainer);

                        // Applying iteration dates to Child item
                        childItem.applySprintDates(session, null, null);

                        if (!PropertyValidator.isValid(parentItem.getTeamContainers())) {
                            parentItem.setTeamContainers(new ArrayList<>());
                        }

                        // Adding the new container to the parent lets later children with the same
                        // team and container reuse it through the parent search above, instead of
                        // saving another one.
                        parentItem.getTeamContainers().add(teamContainer);
                    }
                }

                // Both branches reset the flag for the next call. The cause is recorded whenever
                // no parent container matched, including when a new container was just created.
                if (WebhookActivityUtil.getInstance().getConditionCheckerValue("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())")) {
                    WebhookActivityUtil.getInstance().putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                } else {
                    WebhookActivityUtil.getInstance().putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                    WebhookActivityUtil.getInstance().addOneTfsCausedBy("Could not match parent sync mapping with any team container mapping for item.");
                }
            } else {
                WebhookActivityUtil.getInstance().addOneTfsCausedBy("Provided sprint: " + iterationPath + " or provided Area path: " + areaPath + " does not match with any mapped sprints.");
            }
        }

        return teamContainersMap;
    }

    /**
     * Indexes statuses by the composite key that item building looks up.
     */
    private HashMap<String, Status> getStatusesMap(List<Status> statuses) {
        HashMap<String, Status> statusMap = new HashMap<>();
        for (Status status : statuses) {
            // The key joins sessionId, project, item type and title with no separator. For
            // example, "s1" + "Alpha" + "Bug" + "Active" gives "s1AlphaBugActive". When two
            // statuses share a key, the last one in the list wins.
            String key = (status.getSessionId() + status.getTfsProject() + status.getItemType() + status.getTitle());
            statusMap.put(key, status);
        }

        return statusMap;
    }

    // Builds a new item from the TFS work item JSON fields, without calling back to TFS.
    private Item getKendisItemFromTFSItem(
            JSONObject itemObject,
            JSONObject tfsFields,
            Map<String, Object> extraFields,
            Map<String, TFSProject> tfsProjectsMap,
            Map<String, TFSProject> tfsProjectsMapByName) {
        Item item = new Item();
        // A new id is generated on every call, so building the same work item twice gives two
        // distinct items.
        item.setId(ObjectId.get().toString());
        // extraFields must hold a Double under "sequence". A missing value fails on unboxing. For
        // example, 5000 becomes 6000.
        item.setSequence((Double) extraFields.get("sequence") + 1000d);
        item.setBacklogSequence((Double) extraFields.get("sequence") + 1000d);

        String tfsId = null;
        // workItemId is preferred over id when both are present.
        if (!itemObject.isNull("workItemId")) {
            tfsId = String.valueOf(itemObject.get("workItemId"));
        } else if (!itemObject.isNull("id")) {
            tfsId = String.valueOf(itemObject.get("id"));
        }

        String url = null;
        String rev = null;
        String areaPath = null;
        String teamProject = null;
        String title = null;
        String state = null;
        String workItemType = null;

        // getString and get throw JSONException when "url" or "rev" is missing. The outer catch then
        // returns an item that has only its id, sequences and possibly tfsURL set.
        try {
            url = itemObject.getString("url");
            rev = String.valueOf(itemObject.get("rev"));

            areaPath = (String) tfsFields.get("System.AreaPath");
            teamProject = (String) tfsFields.get("System.TeamProject");
            title = (String) tfsFields.get("System.Title");
            state = (String) tfsFields.get("System.State");
            workItemType = (String) tfsFields.get("System.WorkItemType");

            //parse link html and link to generate tfsURL
            if (!itemObject.isNull("_links")) {
                JSONObject links = itemObject.getJSONObject("_links");
                if (!links.isNull("html")) {
                    JSONObject linkHTML = links.getJSONObject("html");
                    item.setTfsURL(linkHTML.getString("href"));
                } else {
                    if (!links.isNull("parent")) {
                        JSONObject linkHTML = links.getJSONObject("parent");
                        item.setTfsURL(linkHTML.getString("href"));
                    }
                }
            }
            String[] urlComponents = url.split("/");
            // longer URLs carry the project id one segment later
            String projectId = null;
            if (urlComponents.length >= 9) {
                projectId = urlComponents[4];
            } else {
                projectId = urlComponents[3];
            }

            try {

                TFSProject tfsProject = null;
                // Lookup is by URL project id first, then by project name. On a name match the
                // project's own tfsId replaces the URL segment.
                if (tfsProjectsMap.containsKey(projectId)) {
                    tfsProject = tfsProjectsMap.get(projectId);
                } else if (tfsProjectsMapByName.containsKey(teamProject)) {
                    tfsProject = tfsProjectsMapByName.get(teamProject);
                    projectId = tfsProject.getTfsId();
                }


                if (PropertyValidator.isValid(tfsProject)) {
                    //set icon url for the work item type
                    if (PropertyValidator.isValid(tfsProject.getIconByItemType())) {
                        String itemTypeIconUrl = tfsProject.getIconByItemType().get(workItemType);
                        item.setTfsItemTypeIcon(itemTypeIconUrl);
                    } else {
                        item.setTfsItemTypeIcon(null);
                    }

                    // Features read the item estimate and due date fields, user stories read the
                    // sub-item fields, and other types read neither.
                    if (Item.FEATURE.equals((String) extraFields.get("type"))) {
                        if (PropertyValidator.isValid(tfsProject.getItemEstimationField()) && !tfsFields.isNull(tfsProject.getItemEstimationField())) {
                            // The value is stringified and then parsed. A non-numeric value throws
                            // NumberFormatException, which neither catch here handles.
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint)) {
                                storyPoint = StringUtils.round(storyPoint, 2);
                            }
                            item.setStoryPoints(storyPoint);
                        }

                        if (PropertyValidator.isValid(tfsProject.getItemDueDateField()) && !tfsFields.isNull(tfsProject.getItemDueDateField())) {
                            String dueDateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
                            item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        }

                    } else if (Item.USER_STORY.equals((String) extraFields.get("type"))) {
                        if (PropertyValidator.isValid(tfsProject.getSubItemEstimationField()) && !tfsFields.isNull(tfsProject.getSubItemEstimationField())) {
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint)) {
                                storyPoint = StringUtils.round(storyPoint, 2);
                            }
                            item.setStoryPoints(storyPoint);
                        }

                        if (PropertyValidator.isValid(tfsProject.getSubItemDueDateField()) && !tfsFields.isNull(tfsProject.getSubItemDueDateField())) {
                            String dueDateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
                            item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        }
                    }

                    //Add the selected fields to the tfsItem
                    if (PropertyValidator.isValid(tfsProject.getSelectedFields())) {
                        for (HashMap<String, String> field : tfsProject.getSelectedFields()) {
                            String key = field.get("referenceName");
                            String type = field.get("type");
                            ItemJiraFieldMap fieldMap = null;
                            boolean newField = false;

                            //check if key already present
                            if (PropertyValidator.isValid(item.getTfsFieldMap())) {
                                // If a reference name appears twice in the selected fields, the
                                // later entry updates the same map entry instead of adding
                                // another.
                                fieldMap = item.getTfsFieldMap().stream().filter(fm -> fm.getKey().equals(key)).findAny().orElse(null);
                            }

                            if (fieldMap == null) {
                                fieldMap = new ItemJiraFieldMap();
                                newField = true;
                            }

                            fieldMap.setKey(key);
                            fieldMap.setName(field.get("name"));
                            fieldMap.setType(field.get("type"));

                            if (tfsFields.has(key)) {
                                Object value = tfsFields.get(key);
                                // Numbers, booleans and dates are stored as text. Other types are
                                // stored only when the value is already a String. A key absent
                                // from tfsFields still adds the entry without a value.
                                if (type.equals("integer") ||
                                        type.equals("double") ||
                                        type.equals("boolean") ||
                                        type.equals("dateTime")) {
                                    String _value = String.valueOf(value);
                                    fieldMap.setValue(_value);
                                } else if (value instanceof String) {
                                    fieldMap.setValue((String) value);
                                }
                            }

                            if (newField) {
                                if (item.getTfsFieldMap() == null) {
                                    item.setTfsFieldMap(new ArrayList<>());
                                }
                                item.getTfsFieldMap().add(fieldMap);
                            }
                        }
                    }
                }

            } catch (ClassCastException castException) {
                castException.printStackTrace();
                LOGGER.error("tfsId : " + tfsId + " : " +StringUtils.getTraceString(castException));
            }

            // This key must be built in the same order as the key in getStatusesMap. The work
            // item's state takes the place of the status title there. If no status matches, the
            // item gets a null status.
            String statusKey = (String) extraFields.get("sessionId") + teamProject + workItemType + state;
            item.setStatus(((HashMap<String, Status>) extraFields.get("statusMap")).get(statusKey));
            item.setTfsId(tfsId);
            item.setTitle(title);
            item.setTfsItemType(workItemType);
            item.setTfsProject(teamProject);
            item.setTfsProjectId(projectId);
            item.setTfsApiURL(url);
            item.setTfsAreaPath(areaPath);
            item.setAlmRevision(rev);
            item.setTfsFieldByKey(new HashMap<>());

            // User lookups fail separately, so the created and changed dates below are still
            // recorded.
            try {
                if (!tfsFields.isNull("System.AssignedTo")) {
                    Object assignedTo = tfsFields.get("System.AssignedTo");
                    Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                    item.getTfsFieldByKey().put("AssignedTo", userMap);
                }
                if (!tfsFields.isNull("System.CreatedBy")) {
                    Object assignedTo = tfsFields.get("System.CreatedBy");
                    Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                    item.getTfsFieldByKey().put("CreatedBy", userMap);
                }
            } catch (Exception e) {
                LOGGER.error("tfsId : " + tfsId + " : " +StringUtils.getTraceString(e));
            }

            if (!tfsFields.isNull("System.CreatedDate")) {
                String createdDate = tfsFields.getString("System.CreatedDate");
                item.getTfsFieldByKey().put("CreatedDate", createdDate);
            }

            if (!tfsFields.isNull("System.ChangedDate")) {
                String changedDate = tfsFields.getString("System.ChangedDate");
                item.getTfsFieldByKey().put("ChangedDate", changedDate);
            }
        } catch (JSONException e) {
            LOGGER.error("tfsId : " + tfsId + " : " +StringUtils.getTraceString(e));
        }
        return item;
    }

    /**
     * Copies webhook values onto the given item and returns that same instance. All failures are
     * only logged, so the caller may get an item that is partly updated or not updated at all.
     */
    private Item getKendisItemFromTFSItem(Item kendisItem, JSONObject itemObject, JSONObject tfsFields, Map<String, Object> extraFields,
            Map<String, TFSProject> tfsProjectsMap, Map<String, TFSProject> tfsProjectsMapByName, HashMap<String, String> fieldsChangesMap) {
        // get throws when "id" is missing. That happens before the try, so the exception
        // reaches the caller.
        String tfsId = String.valueOf(itemObject.get("id"));
        try {
            if (kendisItem.getTfsFieldMap() == null) {
                kendisItem.setTfsFieldMap(new ArrayList<>());
            }
            String url = itemObject.getString("url");

            String areaPathField = "System.AreaPath";
            String teamProjectField = "System.TeamProject";
            String iterationPathField = "System.IterationPath";
            String titleField = "System.Title";
            String stateField = "System.State";
            String workItemTypeField = "System.WorkItemType";

            // JSONObject.get throws for a missing key, and the String casts fail on JSON null. All
            // six system fields must be present as text, or the outer catch skips every update
            // below.
            String areaPath = (String) tfsFields.get(areaPathField);
            String teamProject = (String) tfsFields.get(teamProjectField);
            String iterationPath = (String) tfsFields.get(iterationPathField);
            String title = (String) tfsFields.get(titleField);
            String state = (String) tfsFields.get(stateField);
            String workItemType = (String) tfsFields.get(workItemTypeField);

            String[] urlComponents = url.split("/");
            String projectId = null;
            if (urlComponents.length >= 9) {
                projectId = urlComponents[4];
            } else {
                projectId = urlComponents[3];
            }
            try {
                TFSProject tfsProject = null;
                // Looks up the TFS project mapping by the project id from the webhook
                if (tfsProjectsMap.containsKey(projectId)) {
                    tfsProject = tfsProjectsMap.get(projectId);
                } else if (tfsProjectsMapByName.containsKey(teamProject)) {
                    // if project id does not match from TFS, get TFS Maps using TFS project name
                    tfsProject = tfsProjectsMapByName.get(teamProject);
                    // Replaces the webhook's id with the mapped project's id, so the projectId
                    // stored on the item is always the mapped one.
                    projectId = tfsProject.getTfsId();
                }
                if (PropertyValidator.isValid(tfsProject)) {
                    WebhookActivityUtil.getInstance().logActivity("TFS project found from project mapping using given project ID.");

                    // The "type" entry chooses between the item-level and sub-item-level mapped
                    // fields. Any other type skips estimates and dates but still gets the selected
                    // fields.
                    if (Item.FEATURE.equals(extraFields.get("type"))) {
                        WebhookActivityUtil.getInstance().logActivity("Item type matched as Feature.");
                        // Feature fields
                        if (PropertyValidator.isValid(tfsProject.getItemEstimationField()) && !tfsFields.isNull(tfsProject.getItemEstimationField())
                                && fieldsChangesMap.get(tfsProject.getItemEstimationField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Item estimation field matched from tfs project, setting story points in kendis item.");
                            // Going through String.valueOf lets both numeric and text JSON values
                            // parse. A non-numeric value throws, and the inner catch then skips
                            // all remaining mapped fields.
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint)) {
                                storyPoint = StringUtils.round(storyPoint, 2);
                            }
                            kendisItem.setStoryPoints(storyPoint);
                        } else if (PropertyValidator.isValid(tfsProject.getItemEstimationField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("storyPoints", tfsProject.getItemEstimationField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // Due date
                        if (PropertyValidator.isValid(tfsProject.getItemDueDateField()) && !tfsFields.isNull(tfsProject.getItemDueDateField())
                                && fieldsChangesMap.get(tfsProject.getItemDueDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Item due date field matched from tfs project, setting due date in kendis item.");
                            // A non-text value fails this cast, and the inner catch then skips all
                            // remaining mapped fields.
                            String dueDateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
                            kendisItem.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("dueDate", tfsProject.getItemDueDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // Start date
                        if (PropertyValidator.isValid(tfsProject.getItemStartDateField()) && !tfsFields.isNull(tfsProject.getItemStartDateField())
                                && fieldsChangesMap.get(tfsProject.getItemStartDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Item start date field matched from tfs project, setting start date in kendis item.");
                            String startDateStr = (String) tfsFields.get(tfsProject.getItemStartDateField());
                            kendisItem.setStartDate(PropertyValidator.parseDate(startDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("startDate", tfsProject.getItemStartDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // End date
                        if (PropertyValidator.isValid(tfsProject.getItemEndDateField()) && !tfsFields.isNull(tfsProject.getItemEndDateField())
                                && fieldsChangesMap.get(tfsProject.getItemEndDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Item end date field matched from tfs project, setting end date in kendis item.");
                            String endDateStr = (String) tfsFields.get(tfsProject.getItemEndDateField());
                            kendisItem.setEndDate(PropertyValidator.parseDate(endDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("endDate", tfsProject.getItemEndDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                    } else if (Item.USER_STORY.equals(extraFields.get("type"))) {
                        WebhookActivityUtil.getInstance().logActivity("Item type matched as User Story.");
                        // User Story fields
                        if (PropertyValidator.isValid(tfsProject.getSubItemEstimationField()) && !tfsFields.isNull(tfsProject.getSubItemEstimationField())
                                && fieldsChangesMap.get(tfsProject.getSubItemEstimationField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Sub item estimation field matched from tfs project, setting story points in kendis item.");
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint)) {
                                storyPoint = StringUtils.round(storyPoint, 2);
                            }
                            kendisItem.setStoryPoints(storyPoint);
                        } else if (PropertyValidator.isValid(tfsProject.getSubItemEstimationField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("subStoryPoints", tfsProject.getSubItemEstimationField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // Due date
                        if (PropertyValidator.isValid(tfsProject.getSubItemDueDateField()) && !tfsFields.isNull(tfsProject.getSubItemDueDateField())
                                && fieldsChangesMap.get(tfsProject.getSubItemDueDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Sub item due date field matched from tfs project, setting due date in kendis item.");
                            String dueDateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
                            kendisItem.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getSubItemDueDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("subDueDate", tfsProject.getSubItemDueDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        // Start date
                        if (PropertyValidator.isValid(tfsProject.getSubItemStartDateField()) && !tfsFields.isNull(tfsProject.getSubItemStartDateField())
                                && fieldsChangesMap.get(tfsProject.getSubItemStartDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Sub item start date field matched from tfs project, setting start date in kendis item.");
                            String startDateStr = (String) tfsFields.get(tfsProject.getSubItemStartDateField());
                            kendisItem.setStartDate(PropertyValidator.parseDate(startDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getSubItemStartDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("subStartDate", tfsProject.getSubItemStartDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                        if (PropertyValidator.isValid(tfsProject.getSubItemEndDateField()) && !tfsFields.isNull(tfsProject.getSubItemEndDateField())
                                && fieldsChangesMap.get(tfsProject.getSubItemEndDateField()) != null) {
                            WebhookActivityUtil.getInstance().logActivity("Sub item end date field matched from tfs project, setting end date in kendis item.");
                            String endDateStr = (String) tfsFields.get(tfsProject.getSubItemEndDateField());
                            kendisItem.setEndDate(PropertyValidator.parseDate(endDateStr, "yyyy-MM-dd"));
                        } else if (PropertyValidator.isValid(tfsProject.getSubItemEndDateField())) {
                            WebhookActivityUtil.getInstance().putTfsErrorLookup("subEndDate", tfsProject.getSubItemEndDateField()
                                    + " not found in fields map from tfs webhook, please verify field mapping for project.");
                        }
                    }
                    // Copies each selected field whose referenceName is in the change map into
                    // tfsFieldMap. An existing entry with the same key is updated in place;
                    // otherwise a new entry is appended.
                    if (PropertyValidator.isValid(tfsProject.getSelectedFields())) {
                        for (HashMap<String, String> field : tfsProject.getSelectedFields()) {
                            String key = field.get("referenceName");
                            String type = field.get("type");
                            if (fieldsChangesMap.get(key) != null) {
                                ItemJiraFieldMap fieldMap = null;
                                boolean newField = false;
                                // If several entries share the key, findAny updates only one of
                                // them.
                                if (PropertyValidator.isValid(kendisItem.getTfsFieldMap()))
                                    fieldMap = kendisItem.getTfsFieldMap().stream().filter(fm -> fm.getKey().equals(key)).findAny()
                                            .orElse(null);
                                if (fieldMap == null) {
                                    fieldMap = new ItemJiraFieldMap();
                                    newField = true;
                                }
                                fieldMap.setKey(key);
                                fieldMap.setName(field.get("name"));
                                fieldMap.setType(field.get("type"));
                                // When the key is absent from the payload, the entry keeps its
                                // previous value, or gets no value if it is new.
                                if (tfsFields.has(key)) {
                                    Object value = tfsFields.get(key);
                                    // Numeric, boolean and dateTime values are stored as their
                                    // string form. A null "type" throws here and is caught by the
                                    // inner catch.
                                    if (type.equals("integer") || type.equals("double") || type.equals("boolean") || type.equals("dateTime")) {
                                        String _value = String.valueOf(value);
                                        fieldMap.setValue(_value);
                                    }
                                    // other types are only kept when TFS sends them as text
                                    else if (value instanceof String)
                                        fieldMap.setValue((String) value);

                                }
                                if (newField) {
                                    if (kendisItem.getTfsFieldMap() == null) {
                                        kendisItem.setTfsFieldMap(new ArrayList<>());
                                    }
                                    kendisItem.getTfsFieldMap().add(fieldMap);
                                }
                            }
                        }
                    }
                } else {
                    WebhookActivityUtil.getInstance().addOneTfsCausedBy("No TFS project found from project mapping using given project ID.");
                }
            } catch (Exception ex) {
                LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(ex));
                LOGGER.error(StringUtils.getTraceString(ex));
            }
            // if the tfs item has state change then update the status
            // else keep the current status
            if (fieldsChangesMap.get(stateField) != null) {
                // The parts are joined without separators. Example: "s1" + "Proj" + "Bug" +
                // "Active" gives "s1ProjBugActive". If the statusMap has no entry for that key,
                // the status is set to null.
                String statusKey = (String) extraFields.get("sessionId") + teamProject + workItemType + state;
                kendisItem.setStatus(((HashMap<String, Status>) extraFields.get("statusMap")).get(statusKey));
            }
            // These identity fields are written on every call, whether or not they changed.
            kendisItem.setTfsId(tfsId);
            if (fieldsChangesMap.get(titleField) != null) {
                kendisItem.setTitle(title);
            }
            kendisItem.setTfsItemType(workItemType);
            kendisItem.setTfsProject(teamProject);
            kendisItem.setTfsProjectId(projectId);
            kendisItem.setTfsApiURL(url);
            if (fieldsChangesMap.get(areaPathField) != null) {
                kendisItem.setTfsAreaPath(areaPath);
            }
            if (fieldsChangesMap.get(iterationPathField) != null) {
                kendisItem.setTfsIterationPath(iterationPath);
            }
            if (kendisItem.getTfsFieldByKey() == null) {
                kendisItem.setTfsFieldByKey(new HashMap<>());
            }
            // isNull is true for a missing key as well as a JSON null. AssignedTo and CreatedBy
            // are refreshed whenever present, without checking the change map.
            if (!tfsFields.isNull("System.AssignedTo")) {
                Object assignedTo = tfsFields.get("System.AssignedTo");
                Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                kendisItem.getTfsFieldByKey().put("AssignedTo", userMap);
            }
            if (!tfsFields.isNull("System.CreatedBy")) {
                Object assignedTo = tfsFields.get("System.CreatedBy");
                Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                kendisItem.getTfsFieldByKey().put("CreatedBy", userMap);
            }
            // Dates are stored as the raw JSON value, not parsed.
            if (!tfsFields.isNull("System.CreatedDate") && fieldsChangesMap.get("System.CreatedDate") != null)
                kendisItem.getTfsFieldByKey().put("CreatedDate", tfsFields.get("System.CreatedDate"));
            if (!tfsFields.isNull("System.ChangedDate") && fieldsChangesMap.get("System.ChangedDate") != null)
                kendisItem.getTfsFieldByKey().put("ChangedDate", tfsFields.get("System.ChangedDate"));
        } catch (JSONException e) {
            LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(e));
        } catch (Exception e) {
            LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(e));
        }
        return kendisItem;
    }

    /**
     * Example: "Display Name <unique.name>" splits into 2 parts and returns "Display Name"
     * trimmed. Input with no "<", or with more than one, is returned unchanged.
     */
    private String getUserNameFromAdoWebhookUserInfo(String userInfo) {
        if (userInfo == null) {
            return null;
        }
        // Format: Display Name <unique name>
        String[] userInfoParts = userInfo.split("<");
        if (userInfoParts.length == 2) {
            String displayName = userInfoParts[0];
            displayName = displayName.trim();
            String uniqueName = userInfoParts[1];
            uniqueName = uniqueName.replace(">", "");
            return displayName;
        }
        return userInfo;
    }

    /**
     * Gets the bucket item type ID for a given TFS item type.
     * 
     * @param item    The item to find bucket item type for
     * @param session The session containing bucket configuration
     * @return The issueTypeId of the bucket item type, or null if not found
     */
    private String getBucketItemTypeForTfsItem(Item item, Session session) {
        if (item == null || session == null) {
            return null;
        }
        // Boolean.TRUE.equals treats a null flag as disabled.
        if (!Boolean.TRUE.equals(session.getBucketEnabled())) {
            return null;
        }
        String tfsItemType = item.getTfsItemType();
        return getItemTypeIdForTfsWebhook(session, tfsItemType);
    }

    /**
     * Returns the first bucket key, in the map's iteration order, whose ALM type name ends with
     * the TFS type. A null tfsItemType throws as soon as a named type is reached.
     */
    private String getItemTypeIdForTfsWebhook(Session session, String tfsItemType) {
        if (PropertyValidator.isValid(session.getBuckets())) {
            Set<String> keys = session.getBuckets().keySet();
            for (String key : keys) {
                IssueType issueType = session.getBuckets().get(key);
                List<Map<String, String>> _types = issueType.getAlmTypes();
                if (PropertyValidator.isValid(_types)) {
                    for (Map<String, String> o : _types) {
                        String type = o.get("name");
                        // endsWith also matches longer names sharing the suffix, so "Bug" matches
                        // both "Project.Bug" and "XBug".
                        if (type != null && type.endsWith(tfsItemType)) {
                            return key;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds all bucket items for a given session and item type ID.
     * 
     * @param session    The session
     * @param itemTypeId The item type ID of the bucket item type
     * @param tenant     The tenant
     * @return List of Item objects that are bucket items
     */
    private List<Item> findBucketItems(Session session, String itemTypeId, String tenant) {
        // Returns an empty list rather than null, so callers can check isEmpty directly.
        if (session == null || itemTypeId == null) {
            return new ArrayList<>();
        }

        // Build list of session board IDs
        List<String> sessionBoardsIds = new ArrayList<>();
        // Only the active session board is searched. Without one, no bucket items are found.
        if (PropertyValidator.isValid(session.getActiveSessionBoard())) {
            sessionBoardsIds.add(session.getActiveSessionBoard());
        }

        if (sessionBoardsIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Find non-archived items of the given item type on the session boards
        List<Item> allItems = itemRepository.findByIssueTypeIdInAndSessionBoardsInAndTenantAndArchive(
                Arrays.asList(itemTypeId), sessionBoardsIds, tenant, false);

        // Filter to only bucket items (items without a parent)
        List<Item> bucketItems = new ArrayList<>();
        for (Item item : allItems) {
            // Items without a parent are what count as bucket items.
            if (item.getParent() == null) {
                bucketItems.add(item);
            }
        }

        return bucketItems;
    }

    /**
     * Handles bucket assignment when the TFS parent is removed.
     * Finds the first bucket item of the appropriate type and returns it.
     * 
     * @param item       The item that needs a bucket parent
     * @param session    The session
     * @param almAccount The ALM account
     * @return The bucket item to assign as parent, or null if not applicable
     */
    private Item handleBucketAssignmentOnParentRemoval(Item item, Session session, AlmAccount almAccount) {
        if (item == null || session == null) {
            return null;
        }
        if (!Boolean.TRUE.equals(session.getBucketEnabled())) {
            return null;
        }

        String bucketItemTypeId = getBucketItemTypeForTfsItem(item, session);
        if (bucketItemTypeId == null) {
            return null;
        }

        // almAccount must be non-null here, because it is not checked before this call.
        List<Item> bucketItems = findBucketItems(session, bucketItemTypeId, almAccount.getTenant());
        if (bucketItems.isEmpty()) {
            LOGGER.debug("[Bucket] No bucket items found for type: " + bucketItemTypeId + " for item: " + item.getTfsId());
            return null;
        }

        // Return first bucket item
        Item bucketItem = bucketItems.get(0);
        LOGGER.debug("[Bucket] Assigned item " + item.getTfsId() + " to bucket item " + bucketItem.getId()
                + " of type " + bucketItemTypeId);
        return bucketItem;
    }

    /**
     * Registers a Jira webhook for this account and returns the result, or null when the result is
     * invalid.
     */
    @Override
    public String createWebhook(AlmAccount almAccount) {
        WebhookVO webhookVO = new WebhookVO();
        List<String> events = new ArrayList<>();
        webhookVO.setName("Kendis Webhook with Account " + almAccount.getName());
        webhookVO.setUrl("http://dev.app.example/webhook/" + almAccount.getId());
        events.add("jira:issue_created");
        events.add("jira:issue_updated");
        events.add("jira:issue_deleted");
        events.add("issuelink_created");
        events.add("issuelink_deleted");
        events.add("sprint_started");
        events.add("sprint_closed");
        webhookVO.setEvents(events);
        // Webhook calls carry no issue details, so receivers must fetch issue data themselves.
        webhookVO.setExcludeIssueDetails(true);
        String result = null;
        // If the full event list is rejected with an exception, registration is retried with only
        // the issue events. An exception from the retry reaches the caller.
        try {
            result = exportUtil.createWebhookInJira(webhookVO, almAccount);
        } catch (Exception e) {
            // retry with the issue events only
            events = new ArrayList<>();
            events.add("jira:issue_created");
            events.add("jira:issue_updated");
            events.add("jira:issue_deleted");
            webhookVO.setEvents(events);
            webhookVO.setExcludeIssueDetails(true);
            result = exportUtil.createWebhookInJira(webhookVO, almAccount);
        }
        if (PropertyValidator.isValid(result))
            return result;
        else
            return null;
    }

	/**
	 * Builds the registration payload in one of two shapes. Server accounts get a named webhook
	 * that lists events directly and excludes issue details. Cloud accounts get no name and a
	 * single webhook entry filtered by the JQL "project != null". This method only sets fields on
	 * almAccount and never saves it.
	 */
	@Override
	public String createWebhook(String kendisBaseURL, AlmAccount almAccount) {
		WebhookVO webhookVO = new WebhookVO();
		List<String> events = new ArrayList<>();
		boolean isCloud = PropertyValidator.isValid(almAccount.getJiraOauthToken()) && almAccount.getJiraOauthToken().isCloud();
		if(!isCloud) {
			webhookVO.setName("Kendis Webhook with Account " + almAccount.getName());
		}
		Boolean isLocalDeployment = new Boolean(Boolean.TRUE.booleanValue());
		if(isLocalDeployment) {
			webhookVO.setUrl(kendisBaseURL + "/" + almAccount.getId());
		} else {
			String s3WebhookBaseUrl = ENV.getProperty("aws.api.jira.webhook.url");
			webhookVO.setUrl(s3WebhookBaseUrl + "/" + almAccount.getId());
		}
		
		// Cloud registration only ever receives these three issue events. Link and sprint events
		// are added for server accounts only.
		events.add("jira:issue_created");
		events.add("jira:issue_updated");
		events.add("jira:issue_deleted");
		if(!isCloud) {
			events.add("issuelink_created");
			events.add("issuelink_deleted");
			events.add("sprint_started");
			events.add("sprint_closed");
			webhookVO.setEvents(events);
			webhookVO.setExcludeIssueDetails(true);
		} else {
			webhookVO.setExcludeIssueDetails(null);
			List<WebHookEntryVO> webhooks = new ArrayList<>();
			WebHookEntryVO webHookEntryVO = new WebHookEntryVO();
			webHookEntryVO.setEvents(events);
			webHookEntryVO.setJqlFilter("project != null");
			webhooks.add(webHookEntryVO);
			webhookVO.setWebhooks(webhooks);
		}
		
		String result = null;
		
		// If the first registration throws, it is retried once with only the three issue events.
		// For server accounts that drops from 7 events to 3. The retry is not caught, so a second
		// failure propagates to the caller.
		try {
			result = exportUtil.createWebhookInJira(webhookVO, almAccount);
		} catch (Exception e) {
			events = new ArrayList<>();
			events.add("jira:issue_created");
			events.add("jira:issue_updated");
			events.add("jira:issue_deleted");
			if(!isCloud) {
				webhookVO.setEvents(events);
				webhookVO.setExcludeIssueDetails(true);
			} else {
				List<WebHookEntryVO> webhooks = new ArrayList<>();
				WebHookEntryVO webHookEntryVO = new WebHookEntryVO();
				webHookEntryVO.setEvents(events);
				webHookEntryVO.setJqlFilter("project != null");
				webhooks.add(webHookEntryVO);
				webhookVO.setWebhooks(webhooks);
			}
			result = exportUtil.createWebhookInJira(webhookVO, almAccount);
		}

		// Returns null when Jira gives an empty result or when the cloud response reports errors.
		// Only the cloud path records a webhook id; the server path stores just the URL.
		if(PropertyValidator.isValid(result)) {
			if(isCloud) {
				final Type T = new TypeToken<WebhookCloudResponseVO>(){}.getType();
				WebhookCloudResponseVO webhookCloudRes = gson.fromJson(result, T);
				List<WebHookEntryVO> webhookRegistrationResult = webhookCloudRes.getWebhookRegistrationResult();
				// Only the first registration entry is inspected, which matches the single entry
				// sent above.
				if(PropertyValidator.isValid(webhookRegistrationResult.get(0).getErrors())) {
					return null;
				}
				almAccount.setWebhookURL(webhookVO.getUrl());
				almAccount.setWebhookId(webhookRegistrationResult.get(0).getCreatedWebhookId());
				return result;
			} else {
				almAccount.setWebhookURL(webhookVO.getUrl());
				return result;
			}
		} else {
			return null;
		}
	}

	/**
	 * For cloud accounts this returns null whenever no webhook id is stored, and it never compares
	 * URLs. For server accounts it returns the first webhook whose URL equals the built URL
	 * exactly.
	 */
	@Override
	public WebhookResponseVO checkJiraWebhookExist(final String accId, final AlmAccount almAcc, final String originUrl) {
		String webhooks = importUtil.retrieveJiraWebhooks(almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(),
				almAcc);
		
		String _url = "";
		Boolean isLocalDeployment = new Boolean(Boolean.TRUE.booleanValue());
		if(isLocalDeployment) {
			
			// To match what createWebhook registered, originUrl + "/webhook" has to equal the
			// kendisBaseURL passed there.
			_url =  originUrl + "/webhook/" + accId;
		} else {
			String s3WebhookBaseUrl = ENV.getProperty("aws.api.jira.webhook.url");
			_url = s3WebhookBaseUrl + "/" + accId;
		}
		
		// A final copy is needed because the lambda below captures it.
		final String url = _url;
		if(PropertyValidator.isValid(webhooks)) {
			if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && almAcc.getJiraOauthToken().isCloud()) {
				if(!PropertyValidator.isValid(almAcc.getWebhookId())) {
					return null;
				} else {
					final Type T = new TypeToken<WebhookCloudResponseVO>(){}.getType();
					WebhookCloudResponseVO webhookCloudRes = gson.fromJson(webhooks, T);
					WebhookResponseVO webhookResponse = new WebhookResponseVO();
					if(PropertyValidator.isValid(webhookCloudRes)) {
						webhookResponse.setWebhookCloudResponse(webhookCloudRes);
						return webhookResponse;
					}
				}
			} else {
				final Type T = new TypeToken<List<WebhookResponseVO>>(){}.getType();
				List<WebhookResponseVO> responseResult = gson.fromJson(webhooks, T);
				WebhookResponseVO webhook = responseResult.stream().filter(r -> r.getUrl().equals(url)).findFirst().orElse(null);
				if(PropertyValidator.isValid(webhook)) {
					return webhook;
				}
			}
		}

		return null;
	}

	@Override
	public String deleteWebhook(AlmAccount almAcc) {
		return JiraUtils.executeJiraDeleteRequest(almAcc.getWebhookURL(), almAcc.getUsername(), almAcc.getPassword(), almAcc, null, ENV);
	}

	/**
	 * Removes oldTC from the parent item only when no user story still uses that team container
	 * and no item link references it. The push message reads the item's first session board, so
	 * the item must have at least one.
	 */
	private void deleteParentTeamContainer(final JiraWebhookPayload payload, final Item parentItem, final TeamContainer oldTC, final AlmAccount almAccount) {
		payload.logActivity("Deleting parent team container for parent item: " + parentItem.getTitle());
		if(PropertyValidator.isValid(parentItem.getTeamContainers()) && oldTC != null && oldTC.getId() != null) {
			
			// Wraps oldTC in a one-element list for the repository query.
			if(!itemRepository.existsByTypeAndTeamContainersIn(Item.USER_STORY, new ArrayList<TeamContainer>() {{add(oldTC);}})) {
			
				// This is the same instance as parentItem, not a copy. The removal below therefore
				// also changes the caller's item.
				Item freshCopy = parentItem;
				
				List<String> teamContainerIds = new ArrayList<>();
				teamContainerIds.add(oldTC.getId());
				
				Map<String, Boolean> itemLinksMap = new HashMap<>();
				
				int indexToRemove = -1;
				
				// Returns links where oldTC is either the source or the target. Any such link
				// keeps the container in place.
				List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);
	
				if(PropertyValidator.isValid(itemLinks)) {
					for(ItemLink itemLink : itemLinks) {
						itemLinksMap.put(itemLink.getSourceTeamContainerId(), true);
						itemLinksMap.put(itemLink.getTargetTeamContainerId(), true);
					}
				}
				
				// Stops at the first container with oldTC's id. If that container is linked,
				// indexToRemove stays -1 and nothing is removed.
				for(int i = 0; i < freshCopy.getTeamContainers().size(); i++) {
					if(freshCopy.getTeamContainers().get(i).getId().equals(oldTC.getId())) {
						if(!Boolean.TRUE.equals(itemLinksMap.get(oldTC.getId()))) {
							indexToRemove = i;
						}
						break;
					}
				}
				
				if(indexToRemove > -1) {
					
					TeamContainer removedTC = freshCopy.getTeamContainers().remove(indexToRemove);
					
					itemRepository.save(freshCopy);
					payload.logActivity("Successfully removed parent team container.");
					
					try {
						String itemsStr = null;
						ObjectMapper mapper = new ObjectMapper();
						JSONObject pushJson = new JSONObject();
						
						// Serialized after removal, so the pushed item no longer lists the
						// container.
						itemsStr = mapper.writeValueAsString(freshCopy);
						pushJson.put("isJira", false);
						pushJson.put("type", "Feature");
						pushJson.put("item", itemsStr);
						pushJson.put("push", "Self");
						
						// metaMap is sent as a JSON string built by concatenation, and it carries
						// isJira true while the top-level flag is false.
						pushJson.put("metaMap", "{\"event\":\"CellRemove\", \"isJira\":true, \"teamContainerId\":\"" + removedTC.getId() + "\", \"boardId\":\"" + freshCopy.getSessionBoards().get(0).getId() + "\"}");
									
						PushSender.sendMsg(payload.cid, pushJson.toString());
						
					} catch (JSONException e) {
						payload.logError(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						payload.logError(StringUtils.getTraceString(e));
					}
				}
			}
		}
	}

	/**
	 * Applies a Jira sprint start or close to every mapped board, team and container. A close
	 * (sprint_closed) is treated as spill-over; any other event is treated as a start.
	 */
	private void onJiraSprintStatusChange(String unMappedDataId, JiraWebhookMappedData jiraWebhookMappedData, String accId, List<String> logs) {
		JiraWebhookPayload jWebHookPayload = jiraWebhookMappedData.getJiraWebhookPayload();
		try {
			// The payload is parsed lazily from its stored string and cached on the mapped data
			// for later calls.
			if(jWebHookPayload == null) {
				if(jiraWebhookMappedData.getJiraWebhookPayloadStr() == null) {
					logs.add("Jira json payload not found (onJiraSprintStatusChange) ");
					return; 
				}
				jWebHookPayload = 
				gson.fromJson(jiraWebhookMappedData.getJiraWebhookPayloadStr(), JiraWebhookPayload.class);
				jiraWebhookMappedData.setJiraWebhookPayload(jWebHookPayload);	
			}	
			// Attaching the caller's list makes logActivity and logError append to it.
			jWebHookPayload.logs = logs;
			
			AlmAccount almAccount = almAccountRepository.findById(accId);
			List<AlmConfigurations> almConfigs = almConfigurationsRepository.findConfigsByAlmAccount(almAccount);
			if(!PropertyValidator.isValid(almConfigs)) {
				// The stored unmapped record is dropped so it is not processed again. A null id
				// means the event was not stored.
				if(unMappedDataId != null) {
					jiraWebhookRepository.delete(unMappedDataId);
				}
				jWebHookPayload.logActivity("No alm configurations found for Alm Account.");
				return;
			}
			
			if(!PropertyValidator.isValid(almAccount)) {
				jiraWebhookRepository.delete(unMappedDataId);
				jWebHookPayload.logActivity("Alm account not found from configurations.");
				return;
			}
			
			Boolean isSpillOver = Boolean.FALSE;
			if("sprint_closed".equals(jiraWebhookMappedData.getJiraWebhookEvent())) isSpillOver = Boolean.TRUE;
			
			String cid  = companyRepository.findByTenant(almAccount.getTenant()).getId();
			
			Map<String, Object> metaMap = new HashMap<>();
			Map<String, String> response = new HashMap<>();
			response.put("type", "Board");
			metaMap.put("event", "DEBUG");
			metaMap.put("type", "Board");
			
			response.put("metaMap", gson.toJson(metaMap));
			
			// Only non-archived sessions count. Each contributes its active board, and mapBoardId
			// maps that board id back to the session.
			List<Session> sessions = sessionRepository.findByAlmConfigurationsInAndArchiveOrderByCreatedOn(almConfigs, false);
			if(PropertyValidator.isValid(sessions)) {
				List<SessionBoard> boards = new ArrayList<SessionBoard>();
				Map<String, Session> mapBoardId = new HashMap<String, Session>();
				for (Session session : sessions) {
					boards.add(new SessionBoard(session.getActiveSessionBoard()));
					mapBoardId.put(session.getActiveSessionBoard(), session);
				}
				List<Sprint> jiraSprint = sprintRepository.findSprintsSprintByJiraIdAndIsVersionAndAlmAccountId(jWebHookPayload.getSprint().getId(), false,
						almAccount.getId());
	
				if (PropertyValidator.isValid(jiraSprint)) {
					List<ItemSyncMapper> mapping = itemSyncMapperRepository.findBySprintInAndSessionBoardIn(jiraSprint, boards);
					if (PropertyValidator.isValid(mapping)) {
						Map<String, Boolean> mapAction = new HashMap<String, Boolean>();
						for (ItemSyncMapper itemSyncMapper : mapping) {
							SessionBoard board = itemSyncMapper.getSessionBoard();
							if(itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null) {
								// The key concatenates ids so each board/team/container is handled
								// once even when several sprint mappings share it. For example,
								// "b1" + "t2" + "c3" gives "b1t2c3".
								String bts = board.getId() + itemSyncMapper.getTeam().getId() + itemSyncMapper.getContainer().getId();
								if(mapBoardId.containsKey(board.getId()) && !mapAction.containsKey(bts)) {
									boolean takeAction = false;
									// A null flag counts as disabled. Starts need
									// StartSprintWebhookEnabled, and closes need
									// EndSprintWebhookEnabled.
									if(!Boolean.TRUE.equals(isSpillOver) && Boolean.TRUE.equals(mapBoardId.get(board.getId()).getStartSprintWebhookEnabled())) {
										takeAction = true;
									} else if(Boolean.TRUE.equals(isSpillOver) && Boolean.TRUE.equals(mapBoardId.get(board.getId()).getEndSprintWebhookEnabled())) {
										takeAction = true;
									}
									if(takeAction) {
										ArrayList<String> tids = new ArrayList<String>();
										tids.add(itemSyncMapper.getTeam().getId());
										ArrayList<String> sids = new ArrayList<String>();
										sids.add(itemSyncMapper.getContainer().getId());
										Map<String, Object> map = new HashMap<String, Object>();
										KendisUtils.putStartEndSprintParam(map, board, tids, sids);
										customRepositoryImpl.saveSpillOverOver("Webhook", map, tids, sids, cid, null, isSpillOver, jWebHookPayload.getSprint(), null, true);
										// A sprint report is requested only on close, and only for
										// boards not already marked Closed.
										if(isSpillOver && !board.getStatus().equalsIgnoreCase("Closed")) {
											sprintReportServics.callSprintReportFunctionWithDelay(board.getSession().getId(), itemSyncMapper.getContainer().getId(), null, null, "Webhook");
										}
									}
									// The key is marked even when no action was taken, so later
									// mappings for the same combination are skipped.
									mapAction.put(bts, true);
								}
							}
						}
					}
					
					// Local sprint state follows Jira's only when the payload carries a state that
					// differs. The list is saved either way.
					for (Sprint sprint : jiraSprint) {
						if (PropertyValidator.isValid(jWebHookPayload.getSprint().getState())
								&& !jWebHookPayload.getSprint().getState().equals(sprint.getState())) {
							sprint.setState(jWebHookPayload.getSprint().getState());
						}
					}
		
					sprintRepository.save(jiraSprint);
		
					jWebHookPayload.logActivity("Successfully updated Jira sprint.");
				} else {
					jWebHookPayload.logActivity("No sprint found for Jira ID or Alm account.");
				}
			}
		} catch (Exception e) {
			String ex = StringUtils.getTraceString(e);
			LOGGER.error("FAILED to apply changes from jira sprint start Webhook.");
			LOGGER.error(ex);
			JiraWebhookMappedData webhookData = null;
			if(PropertyValidator.isValid(unMappedDataId)) {
				webhookData = jiraWebhookMappedData;
			} else {
				webhookData = new JiraWebhookMappedData();
				webhookData.setJiraWebhookPayload(jWebHookPayload);
				webhookData.setAlmAccountId(accId);
			}
			
			webhookData.setErrorDescription(ex);
			webhookData.setHasError(true);
			jiraWebhookRepository.save(webhookData);
			jWebHookPayload.logError("Exception :: FAILED to apply changes from jira sprint start Webhook.");
			jWebHookPayload.logError(ex);
		}
	}

    public void updateOtherCollections(JiraWebhookMappedData webhook, List<String> logs) {
        // The payload object is parsed from the stored string only when it was not already mapped.
        // With neither, there is nothing to sync.
        if (webhook.getJiraWebhookPayload() == null) {
            if (webhook.getJiraWebhookPayloadStr() == null) {
                logs.add("Jira json payload not found (updateOtherCollections) ");
                return;
            }
            webhook.setJiraWebhookPayload(gson.fromJson(webhook.getJiraWebhookPayloadStr(), JiraWebhookPayload.class));
        }
        
        final JiraWebhookPayload payload = webhook.getJiraWebhookPayload();
        JiraIssue2 issue = webhook.getJiraWebhookPayload().getIssue();
        payload.logs = logs;
        if (payload.issuesMap == null) {
            payload.issuesMap = new HashMap<>();
        }
        
        try {
            boolean issueUpdatedEvent = false;
            String jiraId = "";
            if (issue != null) {
                jiraId = issue.getId();
                if ("jira:issue_updated".equals(payload.getWebhookEvent())) {
                    issueUpdatedEvent = true;
                    payload.logActivity("ENABLING_CHECK_FOR_ISSUE_UPDATED_EVENT");
                }
                // issuesMap is keyed by Jira issue id. updateBackLogItem and updateRisk both take
                // their id sets from its keys.
                payload.issuesMap.put(jiraId, issue);
            } else {
                // With no issue, only a link event fills issuesMap, using the link's source and
                // destination issues. Any other event leaves the map empty.
                if (payload.getIssueLink() != null) {
                    JiraIssueLinkPayload issueLinkPayload = payload.getIssueLink();
                    JiraIssue2 js = getIssue(issueLinkPayload.getSourceIssueId(), payload, null);
                    // Results whose fields map holds an "empty" key are left out of issuesMap.
                    if (js != null && js.getFields() != null && js.getFields().containsKey("empty") == false) {
                        payload.issuesMap.put(issueLinkPayload.getSourceIssueId(), js);
                    }
                    
                    js = getIssue(issueLinkPayload.getDestinationIssueId(), payload, null);
                    if (js != null && js.getFields() != null && js.getFields().containsKey("empty") == false) {
                        payload.issuesMap.put(issueLinkPayload.getDestinationIssueId(), js);
                    }
                }
            }

            final boolean logAct = issueUpdatedEvent;

            // This thread runs the backlog and risk sync, and the method does not wait for it. The
            // webhook record below is deleted and the method returns before the sync ends. Spring
            // transactions are bound to the calling thread, so the sync does not run in this
            // method's transaction.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        String cid = companyRepository.findByTenant(webhook.getTenantId()).getId();

                        AlmAccount almAccount = webhook.getAlmAccount();
                        if (almAccount == null || almAccount.getUsername() == null) {
                            almAccount = almAccountRepository.findById(webhook.getAlmAccountId());
                        }

                        updateBackLogItem(cid, payload, almAccount);
                        updateRisk(cid, payload, almAccount);
                    } catch (Exception e1) {
                        printLogs(webhook.getAlmAccount().getId(), StringUtils.getTraceString(e1));
                    }

                }
            }).start();

            if (logAct) {
                payload.logActivity("COMPLETED_PROCESSING_FOR_UPDATE_EVENT");
            }
            // reset runs right after the thread starts, not after the sync finishes.
            WebhookActivityUtil.getInstance().reset();
            if (webhook.getMongoId() != null) {
                try {
                    // A failed delete is only logged as a warning and does not affect the sync
                    // already started.
                    jiraWebhookRepository.delete(webhook.getMongoId());
                } catch (Exception e) {
                    LOGGER.warn("Multiple instance sync issue ", e);
                }
            }
        } catch (Exception e) {
            String ex = "ALM Id:" + webhook.getAlmAccountId() + "stack trace: " + StringUtils.getTraceString(e) + " webhook payload:" + webhook.getJiraWebhookPayloadStr();
            LOGGER.error(ex);
            payload.logError(ex);
        }
    }

    public void updateBackLogItem(String cid, JiraWebhookPayload payload, AlmAccount almAccount) {
        try {
            // This is a copy because relation ids from an epic link change may be added below.
            // updateRisk reads the issuesMap keys directly, so those extra ids must not end up in
            // the map.
            Set<String> jiraIds = new HashSet<>(payload.issuesMap.keySet());

            // Both deletion events return before the validity check below, so they reach
            // onJiraRemoveIssue even with an empty id set.
            if ("issuelink_deleted".equals(payload.getWebhookEvent())) {
                customRepositoryImpl.onJiraRemoveIssue(false, cid, jiraIds, jiraIds, almAccount);
                return;
            }
            if ("jira:issue_deleted".equals(payload.getWebhookEvent())) {
                customRepositoryImpl.onJiraRemoveIssue(true, cid, jiraIds, null, almAccount);
                return;
            }

            if (!PropertyValidator.isValid(payload.issuesMap) && !PropertyValidator.isValid(jiraIds)) {
                return;
            }

            // linking is true for a created link and, further down, for an epic link change.
            boolean linking = "issuelink_created".equals(payload.getWebhookEvent());
            final boolean typeChanged = Boolean.TRUE.equals(payload.typeChangeEvent);

            if (!linking && payload.checkEvent()) {
                if (Boolean.TRUE.equals(payload.epicLinkChangeEvent)) {
                    linking = true;
                    // The epic link field is found by its custom schema type for this account and
                    // tenant. The same field is passed as both arguments below.
                    JiraField epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountIdAndTenant("com.pyxis.greenhopper.jira:gh-epic-link", almAccount.getId(), almAccount.getTenant());

                    JiraItem relation = anyParentChildLink(payload, epicLinkField, epicLinkField, almAccount.isDebug());
                    if (relation != null) {
                        // The relation's to side wins over its from side, and only String values
                        // are added.
                        if (PropertyValidator.isValid(relation.getTo()) && (relation.getTo() instanceof String)) {
                            jiraIds.add(relation.getTo());
                        } else if (PropertyValidator.isValid(relation.getFrom()) && (relation.getFrom() instanceof String)) {
                            jiraIds.add(relation.getFrom());
                        }
                        if (payload.getIssue() != null) {
                            if (payload.getIssue().getFields().get(epicLinkField.getId()) == null) {//epic link was deleted
                                // This is handled like issuelink_deleted, but with the id set
                                // widened by the relation end added above.
                                customRepositoryImpl.onJiraRemoveIssue(false, cid, jiraIds, jiraIds, almAccount);
                                return;
                            }
                        }
                    }
                }
            }
            // jiraIds may now hold ids that have no entry in issuesMap.
            releaseTrainServiceImpl.onJiraSyncWhbhook(cid, payload.issuesMap, jiraIds, linking, typeChanged, almAccount);
        } catch (Exception e) {
            // Errors are logged against the account and not rethrown, so updateRisk still runs
            // after a failed backlog update.
            printLogs(almAccount.getId(), StringUtils.getTraceString(e));
        }
    }

    public void updateRisk(String cid, JiraWebhookPayload payload, AlmAccount almAccount) {

        try {
            // Unlike updateBackLogItem, this uses the live key view of issuesMap, so it never sees
            // the ids that method adds to its own copy.
            Set<String> jiraIds = payload.issuesMap.keySet();
            JiraIssueLinkType link = null;
            // The source issue becomes inward and the destination issue outward.
            if (payload.getIssueLink() != null && payload.getIssueLink().getIssueLinkType() != null) {
                link = new JiraIssueLinkType();
                link.setId(payload.getIssueLink().getIssueLinkType().getId());
                link.setInward(payload.getIssueLink().getSourceIssueId());
                link.setOutward(payload.getIssueLink().getDestinationIssueId());
            }

            // Link deletions are forwarded even with no issues. Issue deletions are handled only
            // by updateBackLogItem.
            if ("issuelink_deleted".equals(payload.getWebhookEvent())) {
                jiraSyncServiceImpl.onJiraSyncRiskWebhook(cid, payload.issuesMap, jiraIds, almAccount, payload.getWebhookEvent(), link);
            } else if ("jira:issue_deleted".equals(payload.getWebhookEvent())) {
                return;
            } else if (PropertyValidator.isValid(payload.issuesMap) || PropertyValidator.isValid(jiraIds)) {
                jiraSyncServiceImpl.onJiraSyncRiskWebhook(cid, payload.issuesMap, jiraIds, almAccount, payload.getWebhookEvent(), link);
            }
        } catch (Exception e) {
            printLogs(almAccount.getId(), StringUtils.getTraceString(e));
        }
    }

    // Returns false when the TFS webhook change conflicts with the stored items' hierarchy, dependencies or fields.
    private boolean isTfsItemChanged(TFSWebhookMappedData tfsWebhookMappedData, List<SessionBoard> sessionIds, String tenant) {
        try {
            JSONObject tfsPayLoad = tfsWebhookMappedData.payload();
            String eventType = tfsPayLoad.getString("eventType");

            // Missing session boards are recorded as a cause but do not stop the checks.
            if (!PropertyValidator.isValid(sessionIds)) {
                WebhookActivityUtil.getInstance().addOneTfsCausedBy("No session boards found.");
            }

            if ("workitem.updated".equals(eventType)) {
                JSONObject tfsItemObject = tfsPayLoad.getJSONObject("resource");
                String tfsId = null;

                // workItemId takes precedence over id. If both are null, tfsId stays null and the
                // lookup runs with null.
                if (!tfsItemObject.isNull("workItemId")) {
                    tfsId = String.valueOf(tfsItemObject.get("workItemId"));
                } else if (!tfsItemObject.isNull("id")) {
                    tfsId = String.valueOf(tfsItemObject.get("id"));
                }

                WebhookActivityUtil.getInstance().setTfsId(tfsId);
                List<Item> itemsFromDb = itemRepository.findByTfsIdAndSessionBoardsInAndTenantAndArchive(tfsId, sessionIds, tenant, false);

                if (!tfsItemObject.isNull("relations")) {
                    JSONObject relationsObject = tfsItemObject.getJSONObject("relations");

                    for (Item item : itemsFromDb) {

                        // Hierarchy checks apply only to items without a parent. Added relations
                        // must not reach stored items that lack a parent, and removed relations
                        // must not reach items that still have one.
                        if (!relationsObject.isNull("added") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {
                            JSONArray relationsAdded = relationsObject.getJSONArray("added");

                            Set<String> newAddedTfsIds = getTfsIdsFromUrlAndItemLinkTypes(relationsAdded, item);
                            List<Item> childItems = itemRepository.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(newAddedTfsIds, sessionIds, tenant, false);

                            for (Item childItem : childItems) {
                                if (!PropertyValidator.isValid(childItem.getParent())) {
                                    return false;
                                }
                            };
                        }

                        if (!relationsObject.isNull("removed") && (!PropertyValidator.isValid(item.getParent()) || !PropertyValidator.isValid(item.getParent().getId()))) {
                            JSONArray relationsAdded = relationsObject.getJSONArray("removed");

                            Set<String> deletedTfsIds = getTfsIdsFromUrlAndItemLinkTypes(relationsAdded, item);
                            List<Item> childItems = itemRepository.findByTfsIdInAndSessionBoardsInAndTenantAndArchive(deletedTfsIds, sessionIds, tenant, false);
                            if (PropertyValidator.isValid(childItems)) {
                                for (Item childItem : childItems) {
                                    if (PropertyValidator.isValid(childItem.getParent())) {
                                        return false;
                                    }
                                };
                            }
                        }

                        if (!relationsObject.isNull("added")) {
                            // Only the first session board is read. An item with no session board
                            // throws here, and the outer catch then returns true, the same result
                            // as no conflict.
                            boolean isDirectionDependentLinkType = PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes());
                            if (isDirectionDependentLinkType) {
                                JSONArray relationsAdded = relationsObject.getJSONArray("added");
                                for (int i = 0; i < relationsAdded.length(); i++) {
                                    // The flag is true for added relations and false for removed
                                    // ones. One dependency error ends the check with false.
                                    if (checkErrorExistForItemDependency(relationsAdded.getJSONObject(i), item, tenant, true)) {
                                        return false;
                                    }
                                }
                            }
                        }

                        if (!relationsObject.isNull("removed")) {
                            boolean isDirectionDependentLinkType = PropertyValidator.isValid(item.getSessionBoards().get(0).getSession().getJiraLinkTypes());
                            if (isDirectionDependentLinkType) {
                                JSONArray relationsAdded = relationsObject.getJSONArray("removed");
                                for (int i = 0; i < relationsAdded.length(); i++) {
                                    if (checkErrorExistForItemDependency(relationsAdded.getJSONObject(i), item, tenant, false)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }

                if (!tfsItemObject.isNull("fields")) {
                    for (Item item : itemsFromDb) {
                        // The maps are rebuilt for each item because the projects come from that
                        // item's first session board session.
                        Map<String, TFSProject> tfsProjectsMap = new HashMap<>();
                        Map<String, TFSProject> tfsProjectsMapByName = new HashMap<>();

                        List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(item.getSessionBoards().get(0).getSession().getId());
                        if (PropertyValidator.isValid(tfsProjects)) {
                            for (TFSProject tfsProject : tfsProjects) {
                                tfsProjectsMap.put(tfsProject.getTfsId(), tfsProject);
                                tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
                            }
                        }

                        if (!tfsItemObject.isNull("revision")) {

                            JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
                            if (!tfsItemRevision.isNull("fields")) {

                                JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");
                                String iterationPath = (String) tfsFields.get("System.IterationPath");
                                String areaPath = (String) tfsFields.get("System.AreaPath");

                                TFSProject tfsProject = this.getTfsProjectFromWebhook(tfsFields, tfsItemRevision, tfsProjectsMap, tfsProjectsMapByName);
                                if (PropertyValidator.isValid(tfsProject)) {
                                    Map<String, String> itemFieldNames = new HashMap<>();
                                    Map<String, String> tfsProjectFields = new HashMap<>();

                                    // Only features and user stories get field mappings, and user
                                    // stories are compared against the sub-item fields. Other
                                    // types are compared with empty maps.
                                    if (Item.FEATURE.equals(item.getType())) {
                                        tfsProjectFields.put("storyPoints", tfsProject.getItemEstimationField());
                                        tfsProjectFields.put("dueDate", tfsProject.getItemDueDateField());
                                        tfsProjectFields.put("startDate", tfsProject.getItemStartDateField());
                                        tfsProjectFields.put("endDate", tfsProject.getItemEndDateField());

                                        itemFieldNames.put("storyPoints", "storyPoints");
                                        itemFieldNames.put("dueDate", "dueDate");
                                        itemFieldNames.put("startDate", "startDate");
                                        itemFieldNames.put("endDate", "endDate");

                                    } else if (Item.USER_STORY.equals(item.getType())) {
                                        tfsProjectFields.put("storyPoints", tfsProject.getSubItemEstimationField());
                                        tfsProjectFields.put("dueDate", tfsProject.getSubItemDueDateField());
                                        tfsProjectFields.put("startDate", tfsProject.getSubItemStartDateField());
                                        tfsProjectFields.put("endDate", tfsProject.getSubItemEndDateField());

                                        itemFieldNames.put("storyPoints", "subStoryPoints");
                                        itemFieldNames.put("dueDate", "subDueDate");
                                        itemFieldNames.put("startDate", "subStartDate");
                                        itemFieldNames.put("endDate", "subEndDate");
                                    }

                                    this.compareItemWithTfsWebhookRevision(item, tfsFields, tfsProjectFields, itemFieldNames);

                                    // For an item with a parent, a revision that carries either
                                    // path conflicts unless both stored paths equal the revision's
                                    // values. Matching paths move on to the next item.
                                    if (PropertyValidator.isValid(item.getParent()) && (!tfsFields.isNull("System.IterationPath") || !tfsFields.isNull("System.AreaPath"))) {
                                        if (PropertyValidator.isValid(item.getTfsAreaPath()) && item.getTfsAreaPath().equals(areaPath)) {
                                            if (PropertyValidator.isValid(item.getTfsIterationPath()) && item.getTfsIterationPath().equals(iterationPath)) {
                                                continue;
                                            }
                                        }
                                        return false;
                                    }
                                }
                            } else {
                                WebhookActivityUtil.getInstance().addOneTfsCausedBy("No fields retrieved from webhook revision.");
                            }
                        } else {
                            WebhookActivityUtil.getInstance().addOneTfsCausedBy("No revision found in webhook.");
                        }
                    }

                    // The result for field changes rests on the failed fields held by the shared
                    // WebhookActivityUtil instance, which this method does not reset.
                    if (PropertyValidator.isValid(WebhookActivityUtil.getInstance().getTfsFailedFields())) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else if ("workitem.deleted".equals(eventType)) {
                return true;
            } else {
                return true;
            }
        } catch (Exception ex) {
            LOGGER.error("Error occurred in isTfsItemChanged: ", ex);
            // Any failure, a malformed payload included, counts as no conflict.
            return true;
        }

    }

	private TFSProject getTfsProjectFromWebhook(JSONObject tfsFields, JSONObject tfsItemRevision, Map<String, TFSProject> tfsProjectsMap,
			Map<String, TFSProject> tfsProjectsMapByName) {
		/**This method is used to get the TFSProject for a webhook revision based on the URL - ProjectId(primary) or System Team Project(secondary)
		 * param : TFS fields, item revision, projects by id, projects by name
		 * returns : TFS Project data **/
		String url = tfsItemRevision.getString("url");
		String[] urlComponents = url.split("/");
		String teamProject = (String) tfsFields.get("System.TeamProject");
		TFSProject tfsProject = null;
		String projectId;
		// Splitting the URL on "/" puts the scheme at index 0 and an empty string at index 1. With
		// 9 or more parts the project id is taken from index 4, otherwise from index 3, so both
		// URL shapes must keep the id at that position.
		if (urlComponents.length >= 9) {
			projectId = urlComponents[4];
		} else {
			projectId = urlComponents[3];
		}
		try {
			// The project id is tried first and the System.TeamProject name is only a fallback.
			// The result is null when neither map has the project.
			if (tfsProjectsMap.containsKey(projectId)) {
				tfsProject = tfsProjectsMap.get(projectId);
			} else {
				tfsProject = tfsProjectsMapByName.get(teamProject);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return tfsProject;
	}

	private Set<String> getTfsIdsFromUrlAndItemLinkTypes(JSONArray relations, Item item) {
		Set<String> newAddedTfsIds = new HashSet<>();
		for (int i = 0; i < relations.length(); i++) {
			try {
				JSONObject newAddedObject = relations.getJSONObject(i);
				String rel = newAddedObject.getString("rel");
				String newAddedTFSId = getTfsIdFromUrl(newAddedObject);
				// Relations whose rel is not one of the item's link types are skipped. A failure
				// on one relation is logged and the loop goes on, so a null id can still be added
				// when the URL could not be read.
				if(item.getTfsLinkTypes().contains(rel)) {
					newAddedTfsIds.add(newAddedTFSId);
				}
			} catch (Exception e) {
				LOGGER.error(" ::  Exception while getting new tfs id: isTfsItemChanged ::  " + e);
			}
		}
		return newAddedTfsIds;
	}

	private String getTfsIdFromUrl(JSONObject jsonObject) {
		String newAddedTFSId = null;
		try {
			String url = jsonObject.getString("url");
			// This takes the text after the last "/". A URL without "/" is returned whole, and a
			// missing "url" yields null.
			newAddedTFSId = url.substring(url.lastIndexOf("/") + 1);
		} catch (Exception e) {
			LOGGER.error(" ::  Exception while getting new tfs id: getTfsIdFromUrl ::  " + e);
		}
		return newAddedTFSId;
	}

	/**
	 * When dependencyAdded is false, this returns true only if an existing dependency matches the
	 * source, target and link type. When it is true, it returns true if the item has no
	 * dependencies, or if the last entry is non-null, does not match, and no earlier entry
	 * matched.
	 */
	private boolean checkErrorExistForItemDependency(JSONObject jsonObject, Item item, String tenant, boolean dependencyAdded) {
		
		String rel = jsonObject.getString("rel");
		String newAddedTFSId = getTfsIdFromUrl(jsonObject);
		boolean dependecyFound = false ;
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			ItemJiraDependency tfsDependency = new ItemJiraDependency();
			tfsDependency.setSourceItemId(item.getId());
			tfsDependency.setTfsLinkType(rel);
			// The target is looked up only on the item's first session board, so the item must
			// have at least one board. A target that is not found leaves the target id unset, and
			// then no existing dependency can match.
			Item targetItem = itemRepository.findTFSIdBySessionBoardsIdInAndTfsIdAndTenantAndArchive(item.getSessionBoards().get(0).getId(), newAddedTFSId, tenant, false);
			if (PropertyValidator.isValid(targetItem)) {
				tfsDependency.setTargetItemId(targetItem.getId());
			}
			
			for (int i =0 ; i< item.getJiraDependencies().size();i++) {

				ItemJiraDependency existingDependency = item.getJiraDependencies().get(i);
				if (PropertyValidator.isValid(existingDependency)) {
					if (PropertyValidator.isValid(tfsDependency.getSourceItemId()) && PropertyValidator.isValid(tfsDependency.getTargetItemId()) && PropertyValidator.isValid(tfsDependency.getTfsLinkType())
							&& tfsDependency.getSourceItemId().equals(existingDependency.getSourceItemId())
							&& tfsDependency.getTargetItemId().equals(existingDependency.getTargetItemId())
							&& tfsDependency.getTfsLinkType().equals(existingDependency.getTfsLinkType())) {
						dependecyFound = true; 
						if(!dependencyAdded) {
							return true;
						}
					} else if(dependencyAdded&&(i==(item.getJiraDependencies().size()-1))&&!dependecyFound){
						return true;
					}
				}
			}
		} else if(dependencyAdded){
			return true;
		}
		return false;
	}

	private List<SessionBoard> nativeFindBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(List<ObjectId> sessionIds, String tenant) {
		if(!PropertyValidator.isValid(sessionIds))
			return new LinkedList<>();
		List<SessionBoard> sessionBoards= new LinkedList<>();
		// A null parentBoard in the match also selects boards where the field is missing, so only
		// top-level, non-archived boards of the tenant are returned.
		DBObject matchStage = new BasicDBObject("$match", new BasicDBObject(new BasicDBObject().append("session.$id", new BasicDBObject("$in", sessionIds)).append("parentBoard", null).append("archive", false).append("tenant", tenant)));
		DBObject sortStage = new BasicDBObject("$sort", new BasicDBObject("createdOn", -1));		
		DBObject stateLookup = DBUtils.createLookup("state", "state.$id", "_id", "state");
		DBObject stateUnwind = DBUtils.createUnWindWithPath("$state",true);
		// Only the id and the state title are projected, so the returned boards carry nothing
		// else.
		DBObject projectionStage = new BasicDBObject("$project", new BasicDBObject().append("id", 1).append("state.title", 1));
		List<DBObject> pipeline = Arrays.asList(matchStage, stateLookup, stateUnwind,sortStage, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
		// allowDiskUse lets the sort run past MongoDB's in-memory limit for large session sets.
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try(Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (dbCursor.hasNext()) {
				DBObject dbObject = dbCursor.next();
				SessionBoard sessionBoard = new SessionBoard();
				sessionBoard.setId(DBUtils.getIdFromDBObject((BasicDBObject) dbObject));
				if(PropertyValidator.isValid(dbObject.get("state"))) {
					BasicDBObject stateObj = (BasicDBObject) dbObject.get("state");
					State state = new State();
					state.setTitle(stateObj.getString("title"));
					sessionBoard.setState(state);
				}
				sessionBoards.add(sessionBoard);
			}
		} catch (Exception ex) {
			// On failure the boards read so far are returned and the error is only logged.
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return sessionBoards;
	}

	private void compareItemWithTfsWebhookRevision(Item item, JSONObject tfsFields,
			Map<String, String> tfsProjectFields, Map<String, String> itemFieldNames) {

		if (PropertyValidator.isValid(tfsProjectFields) && PropertyValidator.isValid(itemFieldNames)) {

			// Story Points check
			if (PropertyValidator.isValid(tfsProjectFields.get("storyPoints"))
					&& !tfsFields.isNull(tfsProjectFields.get("storyPoints"))) {
				// A non-numeric value throws NumberFormatException, which is not caught here.
				double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProjectFields.get("storyPoints"))));
				if (PropertyValidator.isValid(Double.valueOf(storyPoint))) {
					// Rounding to 2 places happens before the compare, so a small float noise in
					// the webhook does not flag the field.
					storyPoint = StringUtils.round(storyPoint, 2);
					if (PropertyValidator.isValid(item.getStoryPoints()) && item.getStoryPoints().doubleValue() != storyPoint) {
						WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("storyPoints"));
					}
				}
			} else if (PropertyValidator.isValid(tfsProjectFields.get("storyPoints"))) {
				// The field is mapped, but the webhook holds null or no value for it. isNull is
				// true for a missing key too, so the field is recorded as failed.
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("storyPoints"));
			}

			// DueDate check
			if (PropertyValidator.isValid(tfsProjectFields.get("dueDate"))
					&& !tfsFields.isNull(tfsProjectFields.get("dueDate"))) {
				// A non-string value here throws ClassCastException.
				String dueDateStr = (String) tfsFields.get(tfsProjectFields.get("dueDate"));
				if (PropertyValidator.isValid(dueDateStr) && PropertyValidator.isValid(item.getDueDate())
						&& dueDateStr.equals(item.getDueDate().toString())) {
					WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("dueDate"));
				}
			} else if (PropertyValidator.isValid(tfsProjectFields.get("dueDate"))) {
				// The same missing-value rule as for story points applies to every date field.
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("dueDate"));
			}

			// StartDate check
			if (PropertyValidator.isValid(tfsProjectFields.get("startDate"))
					&& !tfsFields.isNull(tfsProjectFields.get("startDate"))) {
				String startDateStr = (String) tfsFields.get(tfsProjectFields.get("startDate"));
				if (PropertyValidator.isValid(startDateStr) && PropertyValidator.isValid(item.getStartDate())
						&& startDateStr.equals(item.getStartDate().toString())) {
					WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("startDate"));
				}
			} else if (PropertyValidator.isValid(tfsProjectFields.get("startDate"))) {
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("startDate"));
			}

			// EndDate check
			if (PropertyValidator.isValid(tfsProjectFields.get("endDate"))
					&& !tfsFields.isNull(tfsProjectFields.get("endDate"))) {
				String endDateStr = (String) tfsFields.get(tfsProjectFields.get("endDate"));
				if (PropertyValidator.isValid(endDateStr) && PropertyValidator.isValid(item.getEndDate())
						&& endDateStr.equals(item.getEndDate().toString())) {
					WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("endDate"));
				}
			} else if (PropertyValidator.isValid(tfsProjectFields.get("endDate"))) {
				WebhookActivityUtil.getInstance().addTfsFailedField(itemFieldNames.get("endDate"));
			}

		}
	}

	// Serializes a Date as epoch milliseconds for Gson
	private static JsonElement _lambda$updateTFSWebhookItem$13(Date date, Type type,
			JsonSerializationContext jsonSerializationContext) {
		return new JsonPrimitive(date.getTime());
	}

	// Serializes a Date as epoch milliseconds for Gson
	private static JsonElement _lambda$updateItemLinksStatusBasedOnItemStatusTFS$10(Date date, Type type,
			JsonSerializationContext jsonSerializationContext) {
		return new JsonPrimitive(date.getTime());
	}

    /**
     * Skips the repository call when no parent was collected.
     */
    private void pushEmptyCardsTC(Collection<String> parentIds, String cid, String tenant) {
		if(PropertyValidator.isValid(parentIds))
			customRepositoryImpl.removeEmptyCards(parentIds, cid, tenant);
	}

	/**
	 * This creates a new Child from the Jira Issue, Into the Item object. Includes
	 * setting users, estimates, priorities, sprint and the like. It also adds
	 * extra mappings for differing teams.
	 */
	@SuppressWarnings("unchecked")
	private Item createNewChildFromJiraIssue(Item newChild, Item item, JiraIssue2 jIssue, Map<String, Object> fields,
			Map<String, AlmConfigurations> almConfigs, JiraField sprintField, JiraWebhookPayload payload,
			AlmAccount almAccount, List<String> logs) {
		// An item carrying only an id and no title is reloaded in full before its boards and
		// tenant are read. This reassigns only the local reference.
		if (item.getId() != null && item.getTitle() == null) {
			item = itemRepository.findById(item.getId());
		}
		final Session session = item.getSessionBoards().get(0).getSession();
		final AlmConfigurations almConfigurations = getConfigById(session, almConfigs);

		Set<ItemJiraFieldMap> extraFields = null;

		if (session != null) {
			// The sprint field is read from fields under "Sprint" here, not from the sprintField
			// parameter.
			extraFields = session.combineAdditionalFields(null, (JiraField) fields.get("Sprint"), true, null);
		}
		if (!PropertyValidator.isValid(extraFields)) {
			extraFields = new HashSet<>();
		}

		if (!PropertyValidator.isValid(extraFields)) {
			extraFields = new HashSet<>();
		}
		if (PropertyValidator.isValid(session.getJiraFlaggedField())) {
			extraFields.add(session.getJiraFlaggedField());
		}

		// Field maps from every team mapping are merged into one set, so each team's custom fields
		// get copied onto the child.
		if (PropertyValidator.isValid(almConfigurations.getTeamMappings())) {
			for (BacklogMapping bm : almConfigurations.getTeamMappings()) {
				if (PropertyValidator.isValid(bm.getJiraFieldMap())) {
					for (ItemJiraFieldMap ijf : bm.getJiraFieldMap()) {
						extraFields.add(ijf);
					}
				}
			}
		}

		if (newChild == null) {
			newChild = new Item();
		}
		// An existing id is kept, so an existing child is refilled rather than duplicated. Only a
		// new child gets a fresh ObjectId.
		if (newChild.getId() == null) {
			newChild.setId(ObjectId.get().toString());
		}
		newChild.fillFromJira(jIssue.getId(), jIssue.getKey(), jIssue.getSelf(), null, null, almAccount);
		newChild.fillFromJira(null, jIssue.getFields(), fields);
		if (PropertyValidator.isValid(extraFields)) {
			newChild.putCustomeFieldValues(jIssue.getFields(), extraFields, false);
		}

		KendisUtils.addChanges(false, true, newChild, null);
		final Status status = getKendisStatus(jIssue, Item.Type.UserStory.name(), item);
		if (PropertyValidator.isValid(status)) {
			newChild.setStatus(status);
		}

		newChild.setParent(item);
		newChild.setTenant(item.getTenant());
		newChild.setType(Item.USER_STORY);
		newChild.setSource(1);
		newChild.setSessionBoards(item.getSessionBoards());
		newChild.setJiraFilter(item.getJiraFilter());
		newChild.setLinkType(item.getLinkType());
		newChild.setLinkTypes(item.getLinkTypes());
		newChild.setSuspendActivity(true);
		// The type was set just above, so in practice this depends only on sprintField being
		// present.
		if (newChild.getType().equals(Item.USER_STORY) && sprintField != null) {
			onChangeJiraSprint(item.getSessionBoards().get(0), newChild, jIssue.getFields(), almConfigs,
					sprintField.getJiraId(), logs);
		}

		if (payload != null) {
			if (payload.getUser() != null) {
				newChild.setWebHookActivityBy(payload.getUser().getDisplayName());
				newChild.setCreatedBy(payload.getUser().getDisplayName());
			}
			// Children are grouped by Jira issue id. The list is created on first use, so repeated
			// calls for the same issue accumulate.
			if (payload.newItems != null) {
				if (payload.newItems.get(jIssue.getId()) == null) {
					payload.newItems.put(jIssue.getId(), new ArrayList<>());
				}
				payload.newItems.get(jIssue.getId()).add(newChild);
			}
		}

		return newChild;
	}

    /**
     * Turns an issue or issue-link webhook into Kendis changes. An issue in the payload takes
     * precedence over an issue link.
     */
    public void updateBackLogItem(JiraWebhookMappedData webhook, List<String> logs) {

        if (webhook.getJiraWebhookPayload() == null) {
            if (webhook.getJiraWebhookPayloadStr() == null) {
                logs.add("Jira json payload not found (updateBackLogItem) ");
                return;
            }

            webhook.setJiraWebhookPayload(gson.fromJson(webhook.getJiraWebhookPayloadStr(), JiraWebhookPayload.class));
        }

        final JiraWebhookPayload payload = webhook.getJiraWebhookPayload();

        final JiraIssue2 issue = webhook.getJiraWebhookPayload().getIssue();

        final List<JiraIssue2> issues = new ArrayList<>();

        final Set<String> jiraIds = new HashSet<>();

        payload.logs = logs;

        try {
            boolean issueUpdatedEvent = false;
            String jiraId = "";

            if (issue != null) {
                jiraId = issue.getId();

                if ("jira:issue_updated".equals(payload.getWebhookEvent())) {
                    issueUpdatedEvent = true;
                    payload.logActivity("ENABLING_CHECK_FOR_ISSUE_UPDATED_EVENT");
                }

                issues.add(issue);
                jiraIds.add(jiraId);
            } else if (payload.getIssueLink() != null) {
                JiraIssueLinkPayload issueLinkPayload = payload.getIssueLink();

                // Both link ends are kept as ids even when fetching their issues fails below.
                jiraIds.add(issueLinkPayload.getSourceIssueId());
                jiraIds.add(issueLinkPayload.getDestinationIssueId());

                JiraIssue2 js = getIssue(issueLinkPayload.getSourceIssueId(), payload, null);
                // An issue whose fields hold an "empty" key is treated as not found.
                if (js != null && js.getFields() != null && !js.getFields().containsKey("empty")) {
                    issues.add(js);
                }
                js = getIssue(issueLinkPayload.getDestinationIssueId(), payload, null);

                if (js != null && js.getFields() != null && !js.getFields().containsKey("empty")) {
                    issues.add(js);
                }
            }

            // Processing runs on a separate thread outside this method's transaction, so the
            // method returns before Jira changes are applied. Failures on that thread go only to
            // printLogs and never reach the outer catch or the payload log.
            new Thread(() -> {
                try {
                    String cid = companyRepository.findByTenant(webhook.getTenantId()).getId();

                    AlmAccount almAccount = webhook.getAlmAccount();
                    // The account is reloaded by id when it is missing or carries no username.
                    if (almAccount == null || almAccount.getUsername() == null) {
                        almAccount = almAccountRepository.findById(webhook.getAlmAccountId());
                    }

                    // A deleted link passes the same id set for both sides with false. A deleted
                    // issue passes true and no second set.
                    if ("issuelink_deleted".equals(payload.getWebhookEvent())) {
                        customRepositoryImpl.onJiraRemoveIssue(false, cid, jiraIds, jiraIds, almAccount);
                    } else if ("jira:issue_deleted".equals(payload.getWebhookEvent())) {
                        customRepositoryImpl.onJiraRemoveIssue(true, cid, jiraIds, null, almAccount);
                    } else if (PropertyValidator.isValid(issues) || PropertyValidator.isValid(jiraIds)) {
                        releaseTrainServiceImpl.onJiraSyncWhbhook(cid, issues, jiraIds, almAccount, payload.getWebhookEvent());
                    }

                } catch (Exception e) {
                    String almId = webhook.getAlmAccount() != null ? webhook.getAlmAccount().getId()
                            : webhook.getAlmAccountId();
                    printLogs(almId, StringUtils.getTraceString(e));
                }
            }).start();

            if (issueUpdatedEvent) {
                payload.logActivity("COMPLETED_PROCESSING_FOR_UPDATE_EVENT");

            }
            WebhookActivityUtil.getInstance().reset();
            // The stored webhook record is deleted right after the worker thread starts, not after
            // it finishes, so a failure on that thread leaves no record behind.
            if (webhook.getMongoId() != null) {
                try {
                    jiraWebhookRepository.delete(webhook.getMongoId());
                } catch (Exception e) {
                    // A failed delete is only a warning, because another running instance may
                    // already have removed the same record.
                    LOGGER.warn("Multiple instance sync issue ", e);
                }
            }

        } catch (Exception e) {
            String ex = "ALM Id:" + webhook.getAlmAccountId() + "stack trace: "
                    + StringUtils.getTraceString(e) + " webhook payload:" + webhook.getJiraWebhookPayloadStr();
            LOGGER.error(ex);
            payload.logError(ex);

        }

    }

	/**
	 * The signature matches Gson's JsonSerializer<Date>.serialize, so it can be passed as a method
	 * reference. Dates become epoch milliseconds.
	 */
	private static JsonElement serializeDateAsMillisForTfsUpdate(Date date, Type typeOfSrc,
			JsonSerializationContext context) {
		return new JsonPrimitive(date.getTime());
	}

	private static JsonElement serializeDateAsMillisForItemLinks(Date date, Type typeOfSrc,
			JsonSerializationContext context) {
		return new JsonPrimitive(date.getTime());
	}
}
