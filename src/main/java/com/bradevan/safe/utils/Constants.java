/*
 * Gathers the program's shared fixed values in one interface, so every field is implicitly public,
 * static and final and is read by name, with no instance needed. The groups cover export and
 * activity-source codes, paging and batch limits, timing intervals, date patterns, request and
 * token keys, labels for planning levels and resync log keys. A few lookup tables are also built
 * once, when the interface is initialized. Several constants hold equal text, so code that
 * compares against one of them also matches the other.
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

	// Export formats
	int EXPORT_AS_CSV = 0;
	int EXPORT_AS_EXCEL = 1;
	int EXPORT_AS_JSON = 2;

	int MAX_PAGE_SIZE = 40;

	int MAX_CONVERSION_PAGE_SIZE = 100;

	String WEBHOOK_USER = "Webhook";

	int WEBHOOK_BATCH_SIZE = 1_000;

	int WEBHOOK_SCH_TIME = 20;

	long WAIT_SPRINT_SCH_TIME = 300000;

	long WAIT_FOR_LOCKED_OBJECT = 599999;

	/**
	 * Computed in int arithmetic before widening to long. 3600 × 1000 = 3,600,000, and times 24
	 * that is 86,400,000, which stays below the int limit of 2,147,483,647, so nothing overflows.
	 * A product past that limit would wrap before the widening.
	 */
	long ONE_DAY = (3600 * 1000) * 24;

	long ONE_MINUTE = 60000;

	String YEAR_MONTH_DAY = "yyyy-MM-dd";

	String YEAR_MONTH = "yyyy-MM";

	String YEAR = "yyyy";

	/**
	 * Matches the layout produced by java.util.Date.toString(), so such strings can be parsed back
	 * with this pattern. The zzz field is a zone abbreviation, and the EEE and MMM names depend on
	 * the formatter's locale.
	 */
	String DAY_TIMESTAMP_ZONE = "EEE MMM dd HH:mm:ss zzz yyyy";

	/**
	 * The Z here is quoted, so it must appear as a literal letter and no zone offset is read from
	 * it. JIRA_DATE_FORMAT below uses the unquoted Z letter, which parses a numeric offset such as
	 * +0530.
	 */
	String AZURE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	String JIRA_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	String API_KEY_TENANT = "apiKeyTenant";

	String API_KEY_COMPANY_ID = "apiKeyCompanyId";

	String API_KEY_USERNAME = "apiKeyUsername";

	// Solution Capability -> Feature
	String SOLUTION_PARENT = "Capability";

	/**
	 * Holds the same text as FEATURE, and SOLUTION_CHILDS the same as FEATURES, so lookups keyed
	 * by either constant of a pair collide.
	 */
	String SOLUTION_CHILD = "Feature";

	String SOLUTION_PARENTS = "Capabilities";

	String SOLUTION_CHILDS = "Features";

	String SOLUTION_STORY = "Story";

	String SOLUTION_STORIES = "Stories";

	String SOLUTION_SPRINT = "Iteration";

	String SOLUTION_SPRINTS = "Iterations";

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

	String WEBHOOK_BASE_URL = "http://dev.planner.example/webhook";

	String UPLOADED_FOLDER = "F:\\files\\";

	public static final String[] importUserFields = { "Full Name", "Username", "Email", "Password", "First Name",
			"Last Name", };

	public static final String[] importObjectiveFields = { "Objective Group Name", "Title", "BV Plan", "BV Actual",
			"Objective Type", "Linked Items" };

	public static final String[] JIRA_CLOUD_AUTH_TOKEN_ATTRIBUTES = { "cloudId", "accessToken", "refreshToken",
			"expiresAt", "scope", "isCloud" };

	public static final String[] JIRA_SERVER_AUTH_2_TOKEN_ATTRIBUTES = { "serverAuthType", "accessToken",
			"refreshToken", "expiresAt", "scope", "isCloud" };

	String ENABLER = "Enabler";

	// Activity Source
	public static final int ACTVITY_SOURCE_APP = 0;

	public static final int ACTVITY_SOURCE_WEBHOOK = 1;

	public static final int ACTVITY_SOURCE_FRESHEN = 2;

	public static final String FRESHEN_ACTIVITY_BY = "Planner-Sync";

	// ALM Info Types
	public static final int ALM_INFO_LINK_DELETED = 0;

	public static final int ALM_INFO_LINK_ADDED = 1;

	String ADD = "ADD";

	String DELETE = "DELETE";

	String UPDATE = "UPDATE";

	String REVOKE = "REVOKE";

	String REGENERATE = "REGENERATE";

	// HTTP Request Type
	String POST_REQUEST = "POST";

	String PUT_REQUEST = "PUT";

	String GET_REQUEST = "GET";

	/**
	 * Equal to DELETE above, so a string compared against either constant cannot tell an HTTP
	 * method from a delete action.
	 */
	String DELETE_REQUEST = "DELETE";

	// Link Type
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

	String NO_ISSUE_TYPE_CARD_TYPE_ID = "-100";

	/**
	 * Double-brace initialization builds an anonymous ArrayList subclass whose initializer adds
	 * four maps in the order Key, Summary, Status, Card Type. Each map pairs a field name under
	 * "value" with a column title under "header".
	 */
	public static final List<Map<String, String>> DEFAULT_HEADERS = new ArrayList<Map<String, String>>() {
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
	 * Maps each vote label to a score from 0 to 5. Because it is a HashMap, iterating it gives no
	 * score order. A label must match a key exactly, including case and the apostrophe, or get
	 * returns null.
	 */
	public static final Map<String, Integer> VOTE_VALUES = new HashMap<String, Integer>() {

		{
			put("I don't understand", 0);
			put("No confidence", 1);
			put("Little confidence", 2);
			put("Good confidence", 3);
			put("High confidence", 4);
			put("Very High confidence", 5);
		}
	};

	/**
	 * TYPE_BY_CLASS and CLASS_BY_TYPE below are exact inverses keyed by simple class name, so User
	 * maps to userpicker and back. An entry added to one needs its mirror in the other, and two
	 * entity classes sharing a simple name would collide.
	 */
	public static final Map<String, String> TYPE_BY_CLASS = new HashMap<String, String>() {

		{
			put(User.class.getSimpleName(), "userpicker");
			put(Severity.class.getSimpleName(), "severity");
			put(Status.class.getSimpleName(), "status");
		}
	};

	public static final Map<String, String> CLASS_BY_TYPE = new HashMap<String, String>() {

		{
			put("userpicker", User.class.getSimpleName());
			put("severity", Severity.class.getSimpleName());
			put("status", Status.class.getSimpleName());
		}
	};
}
