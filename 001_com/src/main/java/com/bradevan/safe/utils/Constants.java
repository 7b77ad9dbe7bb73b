/*
 * Shared fixed values used across the application: export format codes, paging limits, webhook and
 * scheduling timings, date patterns, field and header keys, event names, HTTP verbs, OAuth
 * parameter names and a few lookup tables. Every member sits in an interface, so each is
 * implicitly public static final. The lists and maps are built once, when the interface is first
 * initialized, and every reader shares the same instances. They are ordinary ArrayList and HashMap
 * objects, so a change made through them is seen everywhere.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.persistence.entity.Severity;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface Constants {
	/**
	 * Export formats are told apart by these integer codes, 0 to 2, so callers compare ints rather
	 * than names.
	 */
	int EXPORT_AS_CSV = 0;
	int EXPORT_AS_EXCEL = 1;
	int EXPORT_AS_JSON = 2;

	int MAX_PAGE_SIZE = 40;
	int MAX_CONVERSION_PAGE_SIZE = 100;

	String WEBHOOK_USER = "Webhook";
	int WEBHOOK_BATCH_SIZE = 1000;
	int WEBHOOK_SCH_TIME = 20;

	/**
	 * 5 * 60 * 1000 is computed in int and then widened to long, giving 300000 milliseconds, which
	 * is five minutes.
	 */
	long WAIT_SPRINT_SCH_TIME = 5 * 60 * 1000;
	/**
	 * Ten minutes is 600000 milliseconds, and subtracting one gives 599999, one millisecond short
	 * of ten minutes.
	 */
	long WAIT_FOR_LOCKED_OBJECT = (10 * 60 * 1000) - 1;

	/**
	 * 60 * 60 * 24 * 1000 is 86400000 milliseconds, computed in int before widening. Scaling it by
	 * 25 or more in int would pass Integer.MAX_VALUE and overflow, so use a long literal if this
	 * is extended.
	 */
	long ONE_DAY = 60 * 60 * 24 * 1000;
	long ONE_MINUTE = 60000;

	String YEAR_MONTH_DAY = "yyyy-MM-dd";
	String YEAR_MONTH = "yyyy-MM";
	String YEAR = "yyyy";
	/**
	 * This is the same layout that java.util.Date.toString() prints, so strings made that way
	 * parse back with it.
	 */
	String DAY_TIMESTAMP_ZONE = "EEE MMM dd HH:mm:ss zzz yyyy";
	/**
	 * The Z here is quoted, so it is a literal letter and carries no offset. In the Jira pattern
	 * below, the unquoted Z reads or writes an offset such as +0000.
	 */
	String AZURE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	String JIRA_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	String API_KEY_TENANT = "apiKeyTenant";
	String API_KEY_COMPANY_ID = "apiKeyCompanyId";
	String API_KEY_USERNAME = "apiKeyUsername";

	/**
	 * SOLUTION_CHILD and FEATURE hold the same text, so a comparison cannot tell which constant
	 * was used.
	 */
	String SOLUTION_PARENT = "Capability";
	String SOLUTION_CHILD = "Feature";

	String EPIC = "Epic";
	String FEATURE = "Feature";
	String USER_STORY = "User story";

	String FEATURES = "Features";
	String USER_STORIES = "User stories";

	String TEAM = "Team";
	String SPRINT = "Sprint";

	String TEAMS = "Teams";
	String SPRINTS = "Sprints";

	String SPRINT_START_TIME = "18:15";
	String SPRINT_END_TIME = "18:00";

	String STORY_PT_KEY = "Story Points";
	String STORY_PT_NG_KEY = "NG Story Points";

	String DUE_DATE_KEY = "duedate";
	String START_DATE_KEY = "startDate";
	String END_DATE_KEY = "endDate";

	String DUE_DATE_CAP = "DueDate";
	String START_DATE_CAP = "StartDate";
	String END_DATE_CAP = "EndDate";

	String LINKED_ART = "popupLinkedARTs";
	String UN_LINKED_ART = "popupUnLinkedARTs";
	String SUMMARY_KEY = "summary";
	String STATUS_KEY = "status";

	String ISSUE_LINK_CREATED = "issuelink_created";
	String ISSUE_LINK_DELETED = "issuelink_deleted";
	String JIRA_ISSUE_UPDATED = "jira:issue_updated";
	String JIRA_ISSUE_DELETED = "jira:issue_deleted";

	String VELOCITY = "Velocity";

	String WEBHOOK_BASE_URL = "http://dev.tracker.example/webhook";
	String UPLOADED_FOLDER = "F:\\files\\";
	String[] importUserFields = { "Full Name", "Username", "Email", "Password", "First Name", "Last Name" };

	String[] importObjectiveFields = { "Objective Group Name", "Title", "BV Plan", "BV Actual", "Objective Type",
			"Linked Items" };

	/**
	 * Four column definitions in insertion order. Each map pairs an item property name under
	 * "value" with its column title under "header". Double-brace initialization creates anonymous
	 * subclasses of ArrayList and HashMap.
	 */
	List<Map<String, String>> DEFAULT_HEADERS = new ArrayList<Map<String, String>>() {
		{
			add(new HashMap<String, String>() {
				{
					put("value", "jiraKey");
					put("header", "Key");
				}
			});

			add(new HashMap<String, String>() {
				{
					put("value", "title");
					put("header", "Summary");
				}
			});
			add(new HashMap<String, String>() {
				{
					put("value", "status");
					put("header", "Status");
				}
			});
			add(new HashMap<String, String>() {
				{
					put("value", "issueType");
					put("header", "Card Type");
				}
			});
		}

	};

	/**
	 * Keys come from getSimpleName, so they carry no package; for example, "User" maps to
	 * "userpicker". CLASS_BY_TYPE holds the exact inverse, so an entry added here needs its mirror
	 * there.
	 */
	Map<String, String> TYPE_BY_CLASS = new HashMap<String, String>() {
		{
			put(User.class.getSimpleName(), "userpicker");
			put(Severity.class.getSimpleName(), "severity");
			put(Status.class.getSimpleName(), "status");
		}
	};

	Map<String, String> CLASS_BY_TYPE = new HashMap<String, String>() {
		{
			put("userpicker", User.class.getSimpleName());
			put("severity", Severity.class.getSimpleName());
			put("status", Status.class.getSimpleName());
		}
	};

	String[] JIRA_CLOUD_AUTH_TOKEN_ATTRIBUTES = { "cloudId", "accessToken", "refreshToken", "expiresAt", "scope",
			"isCloud" };

	/**
	 * Differs from the cloud list only in its first attribute name.
	 */
	String[] JIRA_SERVER_AUTH_2_TOKEN_ATTRIBUTES = { "serverAuthType", "accessToken", "refreshToken", "expiresAt",
			"scope", "isCloud" };

	String ENABLER = "Enabler";

	/**
	 * The activity-source codes and the link-change codes both use 0 and 1, so a bare int does not
	 * show which set it belongs to.
	 */
	int ACTVITY_SOURCE_APP = 0;
	int ACTVITY_SOURCE_WEBHOOK = 1;
	int ALM_INFO_LINK_DELETED = 0;
	int ALM_INFO_LINK_ADDED = 1;

	String ADD = "ADD";
	String DELETE = "DELETE";
	String UPDATE = "UPDATE";
	String REVOKE = "REVOKE";
	String REGENERATE = "REGENERATE";

	String POST_REQUEST = "POST";
	String PUT_REQUEST = "PUT";
	String GET_REQUEST = "GET";

	/**
	 * Same text as DELETE above, so the two are interchangeable wherever only the string is
	 * compared.
	 */
	String DELETE_REQUEST = "DELETE";

	String PARENT_LINK = "Parent LINK";
	String EPIC_LINK = "Epic LINK";

	String APPLICATION_JSON = "application/json";
	String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";

	String ACCESS_TOKEN = "access_token";
	String REFRESH_TOKEN = "refresh_token";
	String EXPIRES_IN = "expires_in";
	String SCOPE = "scope";

	String AUTHORIZATION_CODE = "authorization_code";

	String NOTIFICATION_EVENT = "NOTIFICATION_EVENT";
	String NOTIFICATION_OPEN = "NOTIFICATION_OPEN";
	String NOTIFICATION_PUSH = "NOTIFICATION_PUSH";
	String NOTIFICATION_ERROR = "NOTIFICATION_ERROR";

	String RESYNC_ITEMS_LOG = "resync_logs_items_";
	String RESYNC_ERROR_LOG = "resync_logs_error_";
	String RESYNC_MISSING_FEA = "missingParent";
	String RESYNC_MISSING_US = "missingChild";
	String RESYNC_NEW_FEA = "newParent";
	String RESYNC_NEW_US = "newChild";
	String RESYNC_NOCHANGE_FEA = "unsyncParent";
	String RESYNC_NOCHANGE_US = "unsyncChild";
	String RESYNC_NEW_PIDS = "newProjects";

	String EXP_SHAREDSP = "sharedSprint";

	String BASE_ITEM_BATCH_GROUP = "batch_group";
	String BASE_ITEM_BATCH = "Batch";
	String RELEASE_TRAIN_BATCH_TYPE = "release_train_batch";
	String SUCCESS_RESPONSE = "success";
	String BACKLOG_BATCH_LINK_TYPE = "backLogItem";
	int NO_OF_YEARS_TO_CREATE_TIME_CAPSULES = 5;
	String SPILL_OVER_BASE_LINE = "baseLineDataSpillOver";

}
