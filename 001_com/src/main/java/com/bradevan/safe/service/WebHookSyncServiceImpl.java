/*
 * Helpers for handling Jira webhook payloads. getIssue keeps a per-payload cache of issues and
 * adds a placeholder with empty summary, project and issue type for ids not seen yet.
 * anyParentChildLink scans an update event's changelog for epic-link or parent-link changes and
 * stores what it finds on the payload for later steps. getAlmFields builds the field definitions
 * (story points, dates, epic link, sprint) for an account, and printLogs sends messages to the
 * webhook health logger.
 */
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
	private ScoreCardService scoreCardService;

	private final static org.slf4j.Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);
	private final static org.slf4j.Logger LOGGERHEALTH = LoggerFactory.getLogger("health");
	/**
	 * printLogs writes to this "wh_health" logger at debug level only, so its output shows up only
	 * when that logger is enabled for debug.
	 */
	private final static org.slf4j.Logger LOGGER_WH_HEALTH = LoggerFactory.getLogger("wh_health");

	/**
	 * Built once when the class loads and shared by all instances as a fixed link-type description
	 * named Epic Link.
	 */
	private static final JiraIssueLinkType epicChildsLinkType = new JiraIssueLinkType("+1", "", "Epic Link",
			"Epic Link", "Epic Link", "UP");

	/**
	 * Public and static, so there is one value for the whole JVM; it stays 0 until some code
	 * assigns it.
	 */
	public static long elbLastActive = 0L;

	/**
	 * Returns the cached issue for id, creating a placeholder on first request. Repeated calls
	 * with the same id return the same object and never overwrite its fields.
	 */
	public JiraIssue2 getIssue(String id, JiraWebhookPayload payload, AlmAccount almAccount) {
		// The map is created lazily, so a payload that never called getIssue may still have a null
		// issuesMap.
		if (payload.issuesMap == null) {
			payload.issuesMap = new HashMap<>();
		}

		if (payload.issuesMap.get(id) == null) {
			// The id is used for both constructor arguments, and the URL becomes an empty string
			// when no account is given.
			JiraIssue2 issue = new JiraIssue2(id, id, almAccount == null ? "" : almAccount.getUrl());
			issue.setFields(this.getEmptyJiraJson(id));

			// Fills summary, project and issuetype so that these three keys are always present on
			// a placeholder.
			issue.getFields().put(JiraField.FIXED.summary.name(), "");
			issue.getFields().put(JiraField.FIXED.project.name(), this.getEmptyJiraJson(""));
			issue.getFields().put(JiraField.FIXED.issuetype.name(), this.getEmptyJiraJson(""));

			payload.putIssue(issue);
		}

		// The map is read again instead of returning the local, so the result is whatever putIssue
		// stored under this id.
		return payload.issuesMap.get(id);
	}

	/**
	 * Boxed static flags, one per JVM and shared by every instance; both start as false.
	 */
	static Boolean dataProcessing = false;
	static Boolean tfsDataProcessing = false;

	@Override
	public void printLogs(String almId, String log) {
		// The alm id header line is written only when an id is given; the message itself is always
		// logged.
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
		// Joining with newlines writes the whole collection as one log entry; an empty collection
		// logs an empty string.
		LOGGER_WH_HEALTH.debug(String.join("\n", logs));
	}

	// Finds an epic link or parent link change in the changelog of an update event and records it on the payload.
	private JiraItem anyParentChildLink(JiraWebhookPayload payload, JiraField epicLabel, JiraField epicLink,
			Boolean debugMode) {
		// These start cleared, so an update event with no matching changelog item resets the
		// payload's link flags and change logs.
		boolean epicLinkChangeEvent = false;
		boolean parentLinkChangeEvent = false;
		JiraItem epicChangeLog = null;
		JiraItem parentLinkChangeLog = null;

		// Only update events have their changelog scanned; other event types keep the payload's
		// earlier values.
		if ("jira:issue_updated".equals(payload.getWebhookEvent())) {
			if (payload.getChangelog() != null && PropertyValidator.isValid(payload.getChangelog().getItems())) {
				List<JiraItem> changeLogs = payload.getChangelog().getItems();

				if (PropertyValidator.isValid(changeLogs)) {
					payload.logActivity("10. valid changelog for issue_updated");

					for (JiraItem changeLogItem : changeLogs) {
						if (PropertyValidator.isValid(changeLogItem)) {
							// Items are matched by field id or field name, ignoring case, checking
							// the epic label field first, then the epic link field, then
							// IssueParentAssociation. The loop does not stop at a match, so the
							// last matching item wins. For example, items [epic link change,
							// IssueParentAssociation] leave epicChangeLog pointing at the second
							// one.
							if (PropertyValidator.isValid(epicLabel)
									&& (epicLabel.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId())
											|| epicLabel.getJiraId().equalsIgnoreCase(changeLogItem.getField()))) {
								epicLinkChangeEvent = true;
								epicChangeLog = changeLogItem;
							} else if (PropertyValidator.isValid(epicLink)
									&& (epicLink.getJiraId().equalsIgnoreCase(changeLogItem.getFieldId())
											|| epicLink.getJiraId().equalsIgnoreCase(changeLogItem.getField()))) {
								epicLinkChangeEvent = true;
								epicChangeLog = changeLogItem;
							} else if ("IssueParentAssociation".equals(changeLogItem.getField())) {
								epicLinkChangeEvent = true;
								epicChangeLog = changeLogItem;
							}

							// This check is separate from the epic match above, so one item can
							// set both flags. It counts as a parent-link change when the issue's
							// current value for that field is a non-empty map with a valid
							// hasEpicLinkFieldDependency entry.
							if (PropertyValidator.isValid(changeLogItem.getFieldId())) {
								if (payload.getIssue().getFields().get(changeLogItem.getFieldId()) instanceof LinkedHashMap) {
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

			// These are written only in the update branch, and this overwrites any values set
			// earlier on the payload.
			payload.epicLinkChangeEvent = epicLinkChangeEvent;
			payload.parentLinkChangeEvent = parentLinkChangeEvent;
			payload.epicChangeLog = epicChangeLog;
			payload.parentLinkChangeLog = parentLinkChangeLog;
		} else if (payload.anyParentChildLinkOnCreation()) {
			// A creation event that already carries a parent or child link is relabelled as an
			// update so later steps treat it like one. The changelog fields on the payload are not
			// touched here.
			payload.setWebhookEvent("jira:issue_updated");
		}

		// An epic change takes priority over a parent-link change. Both are read from the payload,
		// so for a non-update event this returns whatever the payload already held.
		if (payload.epicChangeLog != null) {
			return payload.epicChangeLog;
		} else if (payload.parentLinkChangeLog != null) {
			return payload.parentLinkChangeLog;
		} else {
			return null;
		}
	}

	/**
	 * Returns a map keyed by "Story Points", "duedate", "startDate", "endDate", "sequence",
	 * "epicLink" and "Sprint". Each date and story-point field comes from the account first. If
	 * the account value is invalid, it is looked up by name, account id and tenant, and the lookup
	 * result is stored even if it is null.
	 */
	private Map<String, Object> getAlmFields(JiraField sprintField, JiraField epicLinkField, JiraIssue2 jiraIssue,
                                             AlmAccount almAccount) throws Exception {
		Map<String, Object> fields = new HashMap<String, Object>();
		JiraField storyPointField = almAccount.getStoryPointField();
		if (!PropertyValidator.isValid(storyPointField)) {
			storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant("Story Points",
					almAccount.getId(), almAccount.getTenant());
		}

		// The next-gen story point field replaces the account's regular field, but only when the
		// issue's project maps to a stored project entry whose style is "next-gen".
		if (PropertyValidator.isValid(almAccount.getNextGenStoryPointField())
				&& PropertyValidator.isValid(jiraIssue) && PropertyValidator.isValid(jiraIssue.getFields())) {
			@SuppressWarnings("rawtypes")
			Map project = (Map) jiraIssue.getFields().get("project");
			if (PropertyValidator.isValid(project)) {

				JiraProjectIssueTypes jiraProjectIssueType = jiraProjectIssueTypesRepository.findProjectStyleByAlmAccountIdAndJiraProjectKey(almAccount.getId(),
						(String) project.get("key"));
				if (PropertyValidator.isValid(jiraProjectIssueType)
						&& "next-gen".equals(jiraProjectIssueType.getStyle()))
					storyPointField = almAccount.getNextGenStoryPointField();
			}
		}

		fields.put("Story Points", storyPointField);

		JiraField dueDateField = almAccount.getDueDateField();
		if (!PropertyValidator.isValid(dueDateField)) {
			dueDateField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant("duedate",
					almAccount.getId(), almAccount.getTenant());
		}
		fields.put("duedate", dueDateField);

		JiraField startDateField = almAccount.getStartDateField();
		if (!PropertyValidator.isValid(startDateField)) {
			startDateField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant("startDate",
					almAccount.getId(), almAccount.getTenant());
		}
		fields.put("startDate", startDateField);
		JiraField endDateField = almAccount.getEndDateField();
		if (!PropertyValidator.isValid(endDateField)) {
			endDateField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountIdAndTenant("endDate",
					almAccount.getId(), almAccount.getTenant());
		}
		fields.put("endDate", endDateField);

		// Integer division of the long happens before the Double conversion, giving whole units of
		// 100 microseconds. For example, 123,456,789,000 ns becomes 1234567.0. nanoTime has an
		// arbitrary origin, so these values compare meaningfully only within one running JVM.
		Double sysSequence = new Double(System.nanoTime() / 100000);
		fields.put("sequence", sysSequence);

		// The epic link and sprint fields are passed through exactly as the caller supplied them,
		// without any fallback lookup.
		fields.put("epicLink", epicLinkField);
		fields.put("Sprint", sprintField);

		return fields;
	}

}
