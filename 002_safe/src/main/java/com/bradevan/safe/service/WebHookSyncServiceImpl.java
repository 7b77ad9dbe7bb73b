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

}
