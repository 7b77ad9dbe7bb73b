/*
 * Builds Jira REST request bodies and sends them through JiraUtils to create and update issues,
 * run transitions, manage issue links, sprints, versions and webhooks, move issues to epics,
 * sprints or the backlog, and link SynapseRT requirements. Most callers pass a Map of field names
 * to values that also carries the AlmAccount under "almAccount" and its id under "AlmAccountId".
 * constructRequestBodyForJira turns that map into plain create-time values, and
 * constructUpdateRequestBodyForJira turns it into operation arrays such as set, add and remove,
 * using the field and project-issue-type repositories for custom field ids and skip-sync rules.
 * createJiraIssue and updateIssueInJira retry once after a null response, after removing due date,
 * story points and sprint from the caller's map. removeParenChildLinkInJira uses the epic,
 * custom-field update and link-deletion calls to detach a child issue from its parent.
 */
package com.bradevan.safe.alm.jira;

import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.WebhookVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Spring component whose fields are the injected repositories, the Environment and the logger, so
 * calls keep no state between them apart from the maps callers pass in and which some methods
 * modify.
 */
@Component
public class ExportUtil {

	/**
	 * Reachable through the getter and setter near the end of the class.
	 */
	@Autowired
	private AlmAccountRepository almAccountRepository;

	/**
	 * Looked up by account id and project key to read the project's style and skip-sync settings,
	 * which change how due date and story points are written.
	 */
	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	/**
	 * Resolves the account's custom field ids, either by schema type (sprint, epic link, epic
	 * label) or by the name "Story Points".
	 */
	@Autowired
	private JiraFieldRepository jiraFieldRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportUtil.class);

	/**
	 * Passed through to every JiraUtils request call.
	 */
	@Autowired
	private Environment ENV;

	/**
	 * Sends {"currentReqkey": childKey} to the SynapseRT deleteParent endpoint. Any exception is
	 * logged and swallowed, so the caller gets null instead of an exception.
	 */
	public String deleteParentRequirementFromSynapseRT(String childRequirementKey, AlmAccount almAccount) {
		String _url = "/rest/synapse/latest/requirementMember/deleteParent";
		JSONObject requestBody = getJsonObject("currentReqkey", childRequirementKey);
		String response = null;
		try {
			LOGGER.debug(requestBody.toString());
			// Credentials come from the account itself, not from separate parameters.
			response = JiraUtils.executeJiraPostRequest(_url, almAccount.getUsername(), almAccount.getPassword(),
					almAccount, requestBody.toString(), "", ENV);
		} catch (Exception e) {
			LOGGER.error("SynapseRT :: while deleting parent.", e);
		}
		return response;
	}

	/**
	 * The parent key goes into the URL path, and the body is {"requirementKeys": [childKey]}, so
	 * each call attaches exactly one child. Failures are logged and give a null result.
	 */
	public String addChildRequirementToSynapseRT(String parentRequirementKey, String childRequirementKey,
			AlmAccount almAccount) {
		String _url = "/rest/synapse/latest/public/requirement/" + parentRequirementKey + "/addChildren";
		List<String> childKeys = new ArrayList<String>();
		childKeys.add(childRequirementKey);
		String response = null;
		try {
			JSONObject requestBody = getJsonObject("requirementKeys", new JSONArray(childKeys));
			LOGGER.debug(requestBody.toString());
			response = JiraUtils.executeJiraPostRequest(_url, almAccount.getUsername(), almAccount.getPassword(),
					almAccount, requestBody.toString(), "", ENV);
		} catch (Exception e) {
			LOGGER.error("SynapseRT :: while creating parent link", e);
		}
		return response;
	}

	/**
	 * Returns null without calling Jira when fieldsToSet is null or empty, or when building the
	 * body throws. Otherwise it returns the POST response, or the response of a second, reduced
	 * attempt if the first one came back null.
	 */
	public String createJiraIssue(String url, String username, String password, Map<String, Object> fieldsToSet,
			List<ItemJiraFieldMap> jiraMandatoryFields) {
		String _url = "/rest/api/latest/issue/";
		JSONObject requestBody = new JSONObject();
		// Stays FALSE when the map is empty or the JSON building throws, and in that case no
		// request is made.
		Boolean sendRequest = Boolean.FALSE;
		try {
			if (fieldsToSet != null && !fieldsToSet.isEmpty()) {
				// Mandatory fields are merged after the mapped keys, so they overwrite a mapped
				// value with the same key. The one exception is a JSONObject "project" entry when
				// "project" was already set.
				JSONObject fields = constructRequestBodyForJira(fieldsToSet, jiraMandatoryFields);
				requestBody.put("fields", fields);
				sendRequest = Boolean.TRUE;
			}
		} catch (JSONException e) {
			LOGGER.error("JSONException while creating request for Issue creation in JIRA.", e);
		}

		// notifyUsers must be a Boolean when present, since it is cast. Example: no notifyUsers
		// key gives "?notifyUsers=true", Boolean.TRUE gives "?notifyUsers=true", and Boolean.FALSE
		// gives "?notifyUsers=false".
		if (sendRequest) {
			String param = "";
			if (PropertyValidator.isValid(fieldsToSet.get("notifyUsers"))
					&& ((Boolean) fieldsToSet.get("notifyUsers"))) {
				param = param + "?notifyUsers=true";
			} else if (!fieldsToSet.containsKey("notifyUsers")) {
				param = param + "?notifyUsers=true";
			} else {
				param = param + "?notifyUsers=false";
			}

			// The account object comes from the map, while the username and password parameters
			// supply the credentials for this call.
			AlmAccount almAcc = (AlmAccount) fieldsToSet.get("almAccount");
			LOGGER.debug(requestBody.toString());

			String response = JiraUtils.executeJiraPostRequest(_url, username, password, almAcc, requestBody.toString(),
					param, ENV);

			try {
				// Retry with basic attributes only
				if (response == null && fieldsToSet != null && !fieldsToSet.isEmpty()) {
					// These removals change the caller's map, so after a failed first attempt the
					// caller no longer holds duedate, Story Points or sprint. The rebuild also
					// passes null instead of the mandatory field list, so only the mapped keys are
					// resent.
					fieldsToSet.remove("duedate");
					fieldsToSet.remove("Story Points");
					fieldsToSet.remove("sprint");
					JSONObject fields = constructRequestBodyForJira(fieldsToSet, null);
					requestBody.put("fields", fields);
					// Passes null where the first attempt passed the notifyUsers query string.
					response = JiraUtils.executeJiraPostRequest(_url, username, password, almAcc, requestBody.toString(),
							null, ENV);
				}
			} catch (JSONException e) {
				LOGGER.error("JSONException while creating request for Issue creation in JIRA. SECOND ATTEMPT", e);
			}
			return response;
		}
		return null;
	}

	/**
	 * Cloud OAuth accounts use the API v3 webhook endpoint, and all other accounts use the
	 * webhooks 1.0 endpoint. The body is the Gson serialization of the WebhookVO, and the raw
	 * response is returned.
	 */
	public String createWebhookInJira(WebhookVO webhook, AlmAccount almAccount) {
		String _url = "/rest/webhooks/1.0/webhook";
		if (PropertyValidator.isValid(almAccount.getJiraOauthToken()) && almAccount.getJiraOauthToken().isCloud()) {
			_url = "/rest/api/3/webhook";
		}
		Gson gson = new Gson();
		return JiraUtils.executeJiraPostRequest(_url, almAccount.getUsername(), almAccount.getPassword(), almAccount,
				gson.toJson(webhook, WebhookVO.class), null, ENV);
	}

	/**
	 * isNextGenUpdate only chooses whether the built operations go under "fields" or under
	 * "update". In both cases the builder produces operation arrays such as [{"set": value}]. A
	 * request is built when the map has entries or the mandatory list is valid.
	 */
	public String updateIssueInJira(String issueId, String url, String username, String password,
			Map<String, Object> fieldsToSet, List<ItemJiraFieldMap> jiraMandatoryFields, boolean isNextGenUpdate) {
		String _url = "/rest/api/latest/issue/" + issueId;
		JSONObject requestBody = new JSONObject();
		Boolean sendRequest = Boolean.FALSE;
		try {
			if ((fieldsToSet != null && !fieldsToSet.isEmpty()) || PropertyValidator.isValid(jiraMandatoryFields)) {
				JSONObject fields = constructUpdateRequestBodyForJira(fieldsToSet, jiraMandatoryFields);
				if (isNextGenUpdate) {
					requestBody.put("fields", fields);
				} else {
					requestBody.put("update", fields);
				}
				sendRequest = Boolean.TRUE;
			}
		} catch (JSONException e) {
			LOGGER.error("JSONException while creating request for Issue updation in JIRA.", e);
		}

		if (sendRequest) {
			// Putting notify parameter in URL
			String param = "";
			// fieldsToSet is read here for notifyUsers and almAccount, so it must be non-null
			// whenever a request is sent. notifyUsers follows the same true/missing/false rule as
			// createJiraIssue.
			if (PropertyValidator.isValid(fieldsToSet.get("notifyUsers"))
					&& ((Boolean) fieldsToSet.get("notifyUsers"))) {
				param = param + "?notifyUsers=true";
			} else if (!fieldsToSet.containsKey("notifyUsers")) {
				param = param + "?notifyUsers=true";
			} else {
				param = param + "?notifyUsers=false";
			}
			AlmAccount almAccount = (AlmAccount) fieldsToSet.get("almAccount");

			LOGGER.debug("updateIssueInJira --> " + requestBody.toString());
			String response = JiraUtils.executeJiraPutRequest(_url, username, password, almAccount,
					requestBody.toString(), param, ENV);
			// The retry removes the same three keys from the caller's map but keeps the mandatory
			// fields. It always writes the result under "update", whatever isNextGenUpdate was,
			// and sends an empty query string.
			if (response == null) {
				LOGGER.debug("First attempt FAILED::::::::Going to attempt EDIT with basic attributes." + response);
				try {
					if (fieldsToSet != null && !fieldsToSet.isEmpty()) {
						fieldsToSet.remove("duedate");
						fieldsToSet.remove("Story Points");
						fieldsToSet.remove("sprint");
						JSONObject fields = constructUpdateRequestBodyForJira(fieldsToSet, jiraMandatoryFields);
						requestBody.put("update", fields);
						response = JiraUtils.executeJiraPutRequest(_url, username, password, almAccount,
								requestBody.toString(), "", ENV);
					}
				} catch (JSONException e) {
					LOGGER.error("JSONException while creating request for Issue updation in JIRA. SECOND ATTEMPT", e);
				}
			}
			return response;
		}
		return null;
	}

	/**
	 * Body is {"transition": {"id": transitionId}}, POSTed to the issue's transitions endpoint.
	 * The response string is returned as is.
	 */
	public String doTransitionInJira(String transitionId, String issueId, String url, String username, String password,
			AlmAccount almAcc, Boolean notifyUserInJira) {
		String _url = "/rest/api/latest/issue/" + issueId + "/transitions";
		JSONObject requestBody = new JSONObject();
		Boolean sendRequest = Boolean.FALSE;
		try {
			// getJsonObject already catches its own JSONException and returns null, so this catch
			// only covers the put into requestBody.
			JSONObject transition = getJsonObject("id", transitionId);
			requestBody.put("transition", transition);
			sendRequest = Boolean.TRUE;
		} catch (JSONException e) {
			LOGGER.error("JSONException while creating request for Issue transition in JIRA.", e);
		}
		if (sendRequest) {
			LOGGER.debug(requestBody.toString());
			String response = JiraUtils.executeJiraPostRequest(_url, username, password, almAcc, requestBody.toString(),
					null, ENV);
			return response;
		}
		return null;
	}

	/**
	 * Finds the account's sprint custom field by its schema type and writes the sprint id as an
	 * Integer under that field's Jira id. For example, "42" becomes 42. Any failure, such as no
	 * matching field or a non-numeric id, is swallowed and leaves fields unchanged.
	 */
	public void putSprintInJSON(JSONObject fields, String sprintId, String almAccountId) {
		JiraField jspField = jiraFieldRepository
				.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-sprint", almAccountId);
		try {
			fields.put(jspField.getJiraId(), new Integer(sprintId));
		} catch (Exception e) {

		}

	}

	/**
	 * Maps each recognised key of fieldsToSet to a create-time Jira field. Keys that match no
	 * branch add nothing. Returns null for a null or empty map and when a JSONException escapes.
	 * The map must hold "almAccount", and "project" is used as the project key.
	 */
	private JSONObject constructRequestBodyForJira(Map<String, Object> fieldsToSet,
			List<ItemJiraFieldMap> jiraMandatoryFields) {
		try {
			if (fieldsToSet == null || fieldsToSet.isEmpty())
				return null;

			AlmAccount almAccount = (AlmAccount) fieldsToSet.get("almAccount");
			String projectKey1 = (String) fieldsToSet.get("project");
			// Used by the duedate and Story Points branches below. When no record is found, those
			// branches skip their skip-sync and next-gen checks.
			JiraProjectIssueTypes projectIssueTypes = jiraProjectIssueTypesRepository
					.findByAlmAccountIdAndJiraProjectKey(almAccount.getId(), projectKey1);
			JSONObject fields = new JSONObject();
			for (String key : fieldsToSet.keySet()) {
				// A single version id becomes a one-element array. For example, "10001" becomes
				// "versions": [{"id": "10001"}]. fixVersions below follows the same shape.
				if ("versions".equals(key)) {
					String versionId = (String) fieldsToSet.get(key);
					if (PropertyValidator.isValid(versionId)) {
						JSONArray verArr = new JSONArray();
						verArr.put(getJsonObject("id", versionId));
						fields.put("versions", verArr);
					}

				}
				if ("fixVersions".equals(key)) {
					String versionId = (String) fieldsToSet.get(key);
					if (PropertyValidator.isValid(versionId)) {
						JSONArray verArr = new JSONArray();
						verArr.put(getJsonObject("id", versionId));
						fields.put("fixVersions", verArr);
					}

				}
				if ("project".equals(key)) {
					String projectKey = (String) fieldsToSet.get(key);
					if (PropertyValidator.isValid(projectKey)) {
						fields.put("project", getJsonObject("key", projectKey));
					}
				}

				if ("issuetype".equals(key)) {
					String issueTypeId = (String) fieldsToSet.get(key);
					if (PropertyValidator.isValid(issueTypeId)) {
						fields.put("issuetype", getJsonObject("id", issueTypeId));
					}
				}

				// Skipped when the project's skipSyncFields contains "<issuetype id>_duedate", for
				// example "10002_duedate". The continue skips only this key and moves to the next
				// map entry.
				if ("duedate".equals(key)) {
					if (PropertyValidator.isValid(projectIssueTypes)
							&& PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields())) {
						String issutypeId = (String) fieldsToSet.get("issuetype");
						if (projectIssueTypes.getSkipSyncFields().contains(issutypeId + "_" + "duedate")) {
							continue;
						}
					}

					// The account's configured due date field replaces the "duedate" key. Its
					// getId() is used here, while the other custom fields use getJiraId().
					JiraField dueDateField = almAccount.getDueDateField();
					String dueDateStr = "duedate";
					if (PropertyValidator.isValid(dueDateField)) {
						dueDateStr = dueDateField.getId();
					}
					Date duedate = (Date) fieldsToSet.get(key);
					if (PropertyValidator.isValid(duedate)) {
						// A new formatter is made on each call because SimpleDateFormat is not
						// thread-safe. UTC plus the Z pattern gives a "+0000" suffix, so the text
						// does not depend on the server's time zone.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

						String dateStr = sdf.format(duedate);
						fields.put(dueDateStr, dateStr);
					}

				}

				// The title goes into Jira's "summary" field. Title and description are written
				// even when null, with no validity check.
				if ("title".equals(key)) {
					String title = (String) fieldsToSet.get(key);
					fields.put("summary", title);
				}
				
				if ("description".equals(key)) {
					String description = (String) fieldsToSet.get(key);
					fields.put("description", description);
				}

				// Parent is sent as {"key": parentKey}, referencing the issue by key rather than
				// by id.
				if ("parent".equals(key)) {
					String parentKey = (String) fieldsToSet.get(key);
					JSONObject parentObject = new JSONObject();
					parentObject.put("key", parentKey);
					fields.put("parent", parentObject);
				}

				// A non-numeric boardId fails the Integer parse and is silently left out.
				if ("boardId".equals(key)) {
					String boardId = (String) fieldsToSet.get(key);
					try {
						fields.put("boardId", new Integer(boardId));
					} catch (Exception e) {

					}
				}

				if ("sprint".equals(key)) {
					putSprintInJSON(fields, (String) fieldsToSet.get(key), (String) fieldsToSet.get("AlmAccountId"));
				}

				// Chooses the story points field in three steps: the account's field; replaced by
				// the account's next-gen field when the project style is "next-gen" and one is
				// set; and, if still invalid, looked up by the name "Story Points". The value must
				// be a Double. A failed put, for example when no field is found, is swallowed.
				if ("Story Points".equalsIgnoreCase(key)) {

					JiraField storyPointField = almAccount.getStoryPointField();
					String storyPointFieldKey = "Story Points";
					if (PropertyValidator.isValid(projectIssueTypes)
							&& PropertyValidator.isValid(projectIssueTypes.getStyle())
							&& "next-gen".equals(projectIssueTypes.getStyle())
							&& PropertyValidator.isValid(almAccount.getNextGenStoryPointField())) {
						storyPointField = almAccount.getNextGenStoryPointField();
					}
					// Skip-sync entries use the form "<issuetype id>_Story Points", matching the
					// duedate rule above.
					if (PropertyValidator.isValid(projectIssueTypes)
							&& PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields())) {
						String issutypeId = (String) fieldsToSet.get("issuetype");
						if (projectIssueTypes.getSkipSyncFields().contains(issutypeId + "_" + "Story Points")) {
							continue;
						}
					}
					if (!PropertyValidator.isValid(storyPointField)) {
						storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points",
								(String) fieldsToSet.get("AlmAccountId"));
					}
					Double storyPoints = (Double) fieldsToSet.get(key);
					try {
						fields.put(storyPointField.getJiraId(), storyPoints);
					} catch (Exception e) {

					}
				}

				// The key is compared with the account's configured epic link label, so that label
				// must be non-null. The value is written under the id of the gh-epic-link custom
				// field.
				if (almAccount.getJiraEpicLinkLabel().equals(key)) {

					JiraField epicField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId(
							"com.pyxis.greenhopper.jira:gh-epic-link", (String) fieldsToSet.get("AlmAccountId"));
					fields.put(epicField.getJiraId(), (String) fieldsToSet.get(key));
				}

			}
			
			// Each mandatory entry is parsed by its declared type: JSONArray, JSONObject or
			// Double, and anything else is written as the raw string. A "reporter" object is only
			// written when it has at least one key, so "{}" is dropped. Each entry is wrapped in
			// its own try, so one bad value is logged and the rest are still added.
			if(PropertyValidator.isValid(jiraMandatoryFields)) {
				for (ItemJiraFieldMap itemJiraFieldMap : jiraMandatoryFields) {
					try {
						if (itemJiraFieldMap.getType().equals("JSONArray")) {
							fields.put(itemJiraFieldMap.getKey(), new JSONArray(itemJiraFieldMap.getValue()));
						} else if (itemJiraFieldMap.getType().equals("JSONObject")) {
							if ("project".equals(itemJiraFieldMap.getKey()) && fields.has(itemJiraFieldMap.getKey())) {
								continue;
							} else if ("reporter".equals(itemJiraFieldMap.getKey())) {
								JSONObject ob = new JSONObject(itemJiraFieldMap.getValue());
								if (ob.keys().hasNext()) {
									fields.put(itemJiraFieldMap.getKey(), new JSONObject(itemJiraFieldMap.getValue()));
								}
							} else {
								fields.put(itemJiraFieldMap.getKey(), new JSONObject(itemJiraFieldMap.getValue()));
							}
						} else if (itemJiraFieldMap.getType().equals("Double")) {
							if (itemJiraFieldMap.getValue() != null) {
								fields.put(itemJiraFieldMap.getKey(), new Double(itemJiraFieldMap.getValue()));
							}
						} else {
							fields.put(itemJiraFieldMap.getKey(), itemJiraFieldMap.getValue());
						}
					} catch (Exception e) {
						LOGGER.error("jira field data Exception \n" + StringUtils.getTraceString(e));
						LOGGER.error("jira field data Exception [" + itemJiraFieldMap.getKey() + "] "
								+ itemJiraFieldMap.getValue());
					}
				}
			}
			
			return fields;
		} catch (JSONException e) {
			LOGGER.error("constructRequestBodyForJira -->Caught JSONException", e);
			return null;
		}
	}

	/**
	 * Builds Jira "update" operations instead of plain values: most fields become [{"set": v}],
	 * and versions use add and remove. It returns an empty object, not null, for a null or empty
	 * map. The mandatory fields are still applied in that case.
	 */
	private JSONObject constructUpdateRequestBodyForJira(Map<String, Object> fieldsToSet,
			List<ItemJiraFieldMap> jiraMandatoryFields) {
		try {
			JSONObject fields = new JSONObject();
			if (fieldsToSet != null && !fieldsToSet.isEmpty()) {
				AlmAccount almAccount = (AlmAccount) fieldsToSet.get("almAccount");
				// The project settings are only loaded when "projectKey" is present, unlike the
				// create builder which uses "project". Without it, the skip-sync and next-gen
				// rules do not apply.
				String projectKey = (String) fieldsToSet.get("projectKey");
				JiraProjectIssueTypes projectIssueTypes = null;
				if (PropertyValidator.isValid(projectKey)) {
					projectIssueTypes = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKey(
							almAccount.getId(), projectKey);
				}
				for (String key : fieldsToSet.keySet()) {
					if ("versions".equals(key)) {
						String versionId = (String) fieldsToSet.get(key);
						if (PropertyValidator.isValid(versionId)) {
							JSONArray verArr = new JSONArray();
							// Uses "add", so the version is appended to the issue's existing
							// versions rather than replacing them.
							verArr.put(getJsonObject("add", getJsonObject("id", versionId)));
							fields.put("versions", verArr);
						}

					}

					// Adds and removes in one array. For example, fixVersions "2" and
					// fixVersions_remove "1" give [{"add": {"id": "2"}}, {"remove": {"id": "1"}}].
					// fixVersions_remove is only read when the fixVersions key is present, and an
					// empty array is sent if neither id is valid.
					if ("fixVersions".equals(key)) {
						String versionId = (String) fieldsToSet.get(key);
						JSONArray verArr = new JSONArray();
						if (PropertyValidator.isValid(versionId)) {
							verArr.put(getJsonObject("add", getJsonObject("id", versionId)));
						}
						String remVersionId = (String) fieldsToSet.get("fixVersions_remove");
						if (PropertyValidator.isValid(remVersionId)) {
							verArr.put(getJsonObject("remove", getJsonObject("id", remVersionId)));
						}
						fields.put("fixVersions", verArr);

					}

					if ("duedate".equals(key)) {
						if (PropertyValidator.isValid(projectIssueTypes)
								&& PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields())) {
							String issutypeId = (String) fieldsToSet.get("issuetype");
							if (projectIssueTypes.getSkipSyncFields().contains(issutypeId + "_" + "duedate")) {
								continue;
							}
						}

						JiraField dueDateField = almAccount.getDueDateField();
						String dueDateStr = "duedate";
						if (PropertyValidator.isValid(dueDateField)) {
							dueDateStr = dueDateField.getId();
						}
						// A valid date becomes [{"set": "<formatted UTC date>"}]. An invalid or
						// null date falls through to [{"set": null}] below, which clears the
						// field, whereas the create builder simply leaves it out.
						Date duedate = (Date) fieldsToSet.get(key);
						if (PropertyValidator.isValid(duedate)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							String dateStr = sdf.format(duedate);
							JSONArray dueDateArr = new JSONArray();
							dueDateArr.put(getJsonObject("set", dateStr));
							fields.put(dueDateStr, dueDateArr);
						} else { // Making Due Date Blank.
							JSONArray dueDateArr = new JSONArray();
							dueDateArr.put(getNullJsonObject("set"));
							fields.put(dueDateStr, dueDateArr);
						}

					}

					// A blank or invalid title is left out instead of clearing the summary.
					if ("title".equals(key)) {
						String title = (String) fieldsToSet.get(key);
						JSONArray titleArr = new JSONArray();
						if (PropertyValidator.isValid(title)) {
							titleArr.put(getJsonObject("set", title));
							fields.put("summary", titleArr);
						}
					}

					// A null parent key produces an empty {} under "parent".
					if ("parent".equals(key)) {
						String parentKey = (String) fieldsToSet.get(key);
						JSONObject parentObject = new JSONObject();
						if (parentKey != null) {
							parentObject.put("key", parentKey);
						}
						fields.put("parent", parentObject);
					}

					// A sprint value adds nothing to the update body. Sprint membership is handled
					// by the sprint and backlog methods of this class instead.
					if ("sprint".equals(key)) {
					}

					// Same field choice and skip-sync rule as in the create builder, but the value
					// is wrapped as [{"set": points}] and left out when invalid.
					if ("Story Points".equalsIgnoreCase(key)) {
						JiraField storyPointField = almAccount.getStoryPointField();
						String storyPointFieldKey = "Story Points";
						if (PropertyValidator.isValid(projectIssueTypes)
								&& PropertyValidator.isValid(projectIssueTypes.getStyle())
								&& "next-gen".equals(projectIssueTypes.getStyle())
								&& PropertyValidator.isValid(almAccount.getNextGenStoryPointField())) {
							storyPointField = almAccount.getNextGenStoryPointField();
						}
						if (PropertyValidator.isValid(projectIssueTypes)
								&& PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields())) {
							String issutypeId = (String) fieldsToSet.get("issuetype");
							if (projectIssueTypes.getSkipSyncFields().contains(issutypeId + "_" + "Story Points")) {
								continue;
							}
						}
						if (!PropertyValidator.isValid(storyPointField)) {
							storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points",
									(String) fieldsToSet.get("AlmAccountId"));
						}
						JSONArray pointArr = new JSONArray();
						Double storyPoints = (Double) fieldsToSet.get(key);
						if (PropertyValidator.isValid(storyPoints)) {
							pointArr.put(getJsonObject("set", storyPoints));
							fields.put(storyPointField.getJiraId(), pointArr);
						}
					}

					// Epic link values are written as [{"set": epicName}] under the gh-epic-link
					// field id, and only when the name passes PropertyValidator.isValid.
					if (almAccount.getJiraEpicLinkLabel().equals(key)) {

						JiraField epicField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId(
								"com.pyxis.greenhopper.jira:gh-epic-link", (String) fieldsToSet.get("AlmAccountId"));

						String epicName = (String) fieldsToSet.get(key);
						JSONArray titleArr = new JSONArray();
						if (PropertyValidator.isValid(epicName)) {
							titleArr.put(getJsonObject("set", epicName));
							fields.put(epicField.getJiraId(), titleArr);
						}
					}

					// Any key containing "customfield" becomes [{"set": value}] when the value is
					// a String or an Integer. Other value types produce an empty array.
					// removeParenChildLinkInJira relies on this, passing "" to send [{"set": ""}]
					// for a link field.
					if (key.contains("customfield")) {
						Object value = fieldsToSet.get(key);
						JSONArray parentLinkArray = new JSONArray();
						if (value instanceof String) {
							parentLinkArray.put(getJsonObject("set", (String) value));
						} else if (value instanceof Integer) {
							parentLinkArray.put(getJsonObject("set", (Integer) value));
						}
						fields.put(key, parentLinkArray);
					}

				}
			}
			// Every type becomes a single set operation, and a null value gives [{"set": null}],
			// which clears the field. A JSONObject "project" entry is always skipped here. Double
			// values are parsed from their string form. Each entry has its own try, so a bad value
			// is logged and skipped.
			if(PropertyValidator.isValid(jiraMandatoryFields)) {
				for (ItemJiraFieldMap itemJiraFieldMap : jiraMandatoryFields) {
					try {
						JSONArray updateSetArray = new JSONArray();
						if (itemJiraFieldMap.getType().equals("JSONArray")) {
							if(itemJiraFieldMap.getValue()==null) {
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObjectNULL("set")));
							}else {
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObject("set", new JSONArray(itemJiraFieldMap.getValue()))));
							}
						} else if (itemJiraFieldMap.getType().equals("JSONObject")) {
							if ("project".equals(itemJiraFieldMap.getKey())) {
								continue;
							}
							if(itemJiraFieldMap.getValue()==null) {
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObjectNULL("set")));
							}else {
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObject("set", new JSONObject(itemJiraFieldMap.getValue()))));
							}
						} else if (itemJiraFieldMap.getType().equals("Double")) {
							if (itemJiraFieldMap != null && itemJiraFieldMap.getValue() != null) {
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObject("set", new Double(itemJiraFieldMap.getValue()))));
							}else {
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObjectNULL("set")));
							}
						} else {
							if(itemJiraFieldMap.getValue()==null) {
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObjectNULL("set")));
							}else {
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObject("set", itemJiraFieldMap.getValue())));
							}
						}
					} catch (Exception e) {
						LOGGER.error("jira field saving Exception [" + itemJiraFieldMap.getKey() + "] ", itemJiraFieldMap.getValue());
						LOGGER.error("jira field saving Exception ", e);
					}
				}
			}
			
			return fields;
		} catch (JSONException e) {
			LOGGER.error("constructUpdateRequestBodyForJira -->Caught JSONException", e);
			return null;
		}
	}

	/**
	 * linkName is used as the link type id, usIssueId as the inward issue and featureIssueId as
	 * the outward issue. The response is only logged and not returned.
	 */
	public void createJiraIssueLink(String usIssueId, String featureIssueId, String linkName, String url,
			String username, String password, AlmAccount almAcc) {
		String _url = "/rest/api/latest/issueLink";
		JSONObject requestBody = new JSONObject();
		try {
			JSONObject type = getJsonObject("id", linkName);
			JSONObject inwardIssue = getJsonObject("id", usIssueId);
			JSONObject outwardIssue = getJsonObject("id", featureIssueId);
			requestBody.put("type", type);
			requestBody.put("inwardIssue", inwardIssue);
			requestBody.put("outwardIssue", outwardIssue);
		} catch (JSONException e) {
			LOGGER.error("JSONException while creating request for creating issueLink in JIRA.", e);
		}
		LOGGER.info(JiraUtils.executeJiraPostRequest(_url, username, password, almAcc, requestBody.toString(), null,
				ENV));
	}

	/**
	 * Deletes the link by its id. The response is not returned.
	 */
	public void deleteJiraIssueLink(String linkId, String url, String username, String password,
			AlmAccount almAccount) {
		String _url = "/rest/api/latest/issueLink/" + linkId;
		JiraUtils.executeJiraDeleteRequest(_url, username, password, almAccount, null, ENV);

	}

	/**
	 * Dates are sent only when valid, while name and originBoardId are always sent. A valid
	 * response is parsed with Gson into a JiraSprint. Otherwise null is returned.
	 */
	public JiraSprint createJiraSprint(JiraSprint sprintToCreate, String url, String username, String password,
			AlmAccount almAccount) {
		String _url = "/rest/agile/1.0/sprint";
		JSONObject requestBody = new JSONObject();

		try {
			requestBody.put("name", sprintToCreate.getName());
			if (PropertyValidator.isValid(sprintToCreate.getStartDate())) {
				requestBody.put("startDate", sprintToCreate.getStartDate());
			}
			if (PropertyValidator.isValid(sprintToCreate.getEndDate())) {
				requestBody.put("endDate", sprintToCreate.getEndDate());
			}
			requestBody.put("originBoardId", sprintToCreate.getOriginBoardId());
		} catch (JSONException e) {
			LOGGER.error("Error in creating Sprint in Jira.", e);
		}
		LOGGER.debug("Sprint JSON ++++++++++++++++++++++++++++++++++");
		LOGGER.debug("_url : " + _url);
		LOGGER.debug("username : " + username);
		LOGGER.debug("Sprint  : " + requestBody.toString());
		LOGGER.debug("Sprint JSON ++++++++++++++++++++++++++++++++++");

		String response = JiraUtils.executeJiraPostRequest(_url, username, password, almAccount, requestBody.toString(),
				null, ENV);
		if (PropertyValidator.isValid(response)) {
			Gson gson = new Gson();
			JiraSprint newSprint = gson.fromJson(response, JiraSprint.class);
			return newSprint;
		}
		return null;
	}

	/**
	 * The project key is sent under "project", and new versions are always created unarchived and
	 * unreleased. The account is taken from the configuration. A valid response is parsed into a
	 * JiraVersion, otherwise null is returned.
	 */
	public JiraVersion createJiraVersion(JiraVersion versionToCreate, String url, String username, String password,
			AlmConfigurations almConfig) {
		String _url = "/rest/api/latest/version";
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("name", versionToCreate.getName());
			requestBody.put("project", versionToCreate.getProjectKey());
			if (PropertyValidator.isValid(versionToCreate.getStartDate())) {
				requestBody.put("startDate", versionToCreate.getStartDate());
			}
			if (PropertyValidator.isValid(versionToCreate.getReleaseDate())) {
				requestBody.put("releaseDate", versionToCreate.getReleaseDate());
			}
			requestBody.put("archived", false);
			requestBody.put("released", false);

		} catch (JSONException e) {
			LOGGER.error("Error in creating Version in Jira.", e);
		}

		String response = JiraUtils.executeJiraPostRequest(_url, username, password, almConfig.getAlmAccount(),
				requestBody.toString(), null, ENV);
		if (PropertyValidator.isValid(response)) {
			Gson gson = new Gson();
			JiraVersion newVersn = gson.fromJson(response, JiraVersion.class);
			return newVersn;
		}
		return null;

	}

	/**
	 * Uses the API v3 version endpoint with the account's own credentials, and the version's Jira
	 * id appears both in the path and in the body. Start and release dates are sent only when
	 * valid.
	 */
	public JiraVersion updateJiraVersion(JiraVersion versionToUpdate, AlmAccount almAccount) {
		String _url = "/rest/api/3/version/" + versionToUpdate.getJiraId();
		String username = almAccount.getUsername();
		String password = almAccount.getPassword();
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("id", versionToUpdate.getJiraId());
			requestBody.put("name", versionToUpdate.getName());
			requestBody.put("projectId", versionToUpdate.getProjectId());
			if (PropertyValidator.isValid(versionToUpdate.getStartDate())) {
				requestBody.put("startDate", versionToUpdate.getStartDate());
			}
			if (PropertyValidator.isValid(versionToUpdate.getReleaseDate())) {
				requestBody.put("releaseDate", versionToUpdate.getReleaseDate());
			}
		} catch (JSONException e) {
			LOGGER.error("Error in creating Version in Jira.", e);
		}

		String response = JiraUtils.executeJiraPutRequest(_url, username, password, almAccount, requestBody.toString(),
				null, ENV);

		if (PropertyValidator.isValid(response)) {
			Gson gson = new Gson();
			JiraVersion updatedVersion = gson.fromJson(response, JiraVersion.class);
			return updatedVersion;
		}
		return null;
	}

	/**
	 * POSTs {"issues": [ids]} to the sprint's issue endpoint. If the body cannot be built, it
	 * returns early without a request, and the response is not used.
	 */
	public void moveIssuesToJiraSprint(String sprintId, List<String> issueIds, String url, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/sprint/" + sprintId + "/issue";
		LOGGER.debug("moveIssuesToJiraSprint " + _url + "\n Issue to be moved " + issueIds);
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("issues", new JSONArray(issueIds));
		} catch (JSONException e) {
			LOGGER.error("Error in moveIssuesToJiraSprint.", e);
			return;
		}
		JiraUtils.executeJiraPostRequest(_url, username, password, almAcc, requestBody.toString(), null, ENV);
	}

	/**
	 * Posting to the epic "none" issue endpoint detaches the listed issues from whatever epic they
	 * belong to.
	 */
	public void removeIssuesFromJiraEpic(List<String> issueIds, String url, String username, String password,
			AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/epic/none/issue";
		LOGGER.debug("removeIssuesFromJiraEpic " + _url + "\n Issue to be moved " + issueIds);
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("issues", new JSONArray(issueIds));
		} catch (JSONException e) {
			LOGGER.error("Error in removeIssuesFromJiraEpic.", e);
			return;
		}
		JiraUtils.executeJiraPostRequest(_url, username, password, almAcc, requestBody.toString(), null, ENV);
	}

	/**
	 * Tries three ways to detach jiraId from its parent, and any of them can set the result to
	 * true. First it removes the issue from its epic when the epic matches parentJiraKey. Then it
	 * clears the first link mapping that points to a customfield_ field. Finally it deletes the
	 * first issue link whose inward or outward issue id equals parentJiraId. BradevanJiraException
	 * is caught only to be rethrown, so it reaches the caller unchanged.
	 */
	public boolean removeParenChildLinkInJira(String jiraId, String parentJiraId, String parentJiraKey,
			JiraIssue2 jiraIssue, Boolean notifyUsers, Collection<JiraIssueLinkType> linkMappings, AlmAccount alm,
			String almUsername, String almPassword, User loggedInUser) throws Exception {
		boolean removed = false;
		JiraField epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId(
				"com.pyxis.greenhopper.jira:gh-epic-label", alm.getId());

		Map<String, Object> fields = jiraIssue.getFields();

		// The epic-label field is tried first, using its getId() as the key into the issue's
		// fields. The key comparison ignores case.
		if (PropertyValidator.isValid(epicLinkField) && PropertyValidator.isValid(fields.get(epicLinkField.getId()))) {
			String epicParentKey = (String) fields.get(epicLinkField.getId());
			if (PropertyValidator.isValid(parentJiraKey) && parentJiraKey.equalsIgnoreCase(epicParentKey)) {
				try {
					List<String> issueIds = new ArrayList<String>();
					issueIds.add(jiraId);
					removeIssuesFromJiraEpic(issueIds, alm.getUrl(), almUsername, almPassword, alm);
					removed = true;
				} catch (BradevanJiraException e) {
					throw e;
				}

			}
		} else {
			// Runs when the epic-label field or its value is missing, and repeats the same
			// comparison using the gh-epic-link field.
			epicLinkField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId(
					"com.pyxis.greenhopper.jira:gh-epic-link", alm.getId());
			String epicParentKey = PropertyValidator.isValid(epicLinkField)
					? (String) fields.get(epicLinkField.getId())
					: null;
			if (PropertyValidator.isValid(epicLinkField) && PropertyValidator.isValid(parentJiraKey)
					&& parentJiraKey.equalsIgnoreCase(epicParentKey)) {
				try {
					List<String> issueIds = new ArrayList<String>();
					issueIds.add(jiraId);
					removeIssuesFromJiraEpic(issueIds, alm.getUrl(), almUsername, almPassword, alm);
					removed = true;
				} catch (BradevanJiraException e) {
					throw e;
				}

			}
		}

		// Clear the first custom-field link mapping on the issue
		if (PropertyValidator.isValid(linkMappings)) {
			try {
				for (JiraIssueLinkType issuelink : linkMappings) {
					if (issuelink.getJiraId().indexOf("customfield_") > -1) {
						// Builds a minimal update map so constructUpdateRequestBodyForJira
						// produces [{"set": ""}] for this field. projectKey and issuetype are
						// included so the skip-sync and next-gen lookups can run. removed becomes
						// true without checking the response, and the break means only the first
						// matching mapping is cleared.
						Map<String, Object> updateJson = new HashMap<String, Object>();
						updateJson = new HashMap<>();
						updateJson.put(issuelink.getJiraId(), "");
						updateJson.put("almAccount", alm);
						updateJson.put("AlmAccountId", alm.getId());
						if (notifyUsers != null) {
							updateJson.put("notifyUsers", notifyUsers);
						}
						updateJson.put("projectKey", jiraIssue.projectKey());
						updateJson.put("issuetype", jiraIssue.issueTypeId());
						updateIssueInJira(jiraId, alm.getUrl(), almUsername, almPassword, updateJson, null, false);
						removed = true;
						break;
					}
				}

			} catch (BradevanJiraException e) {
				throw e;
			}

		}

		Collection<Map<String, Object>> iLinks = jiraIssue.issuelinks();
		if (PropertyValidator.isValid(iLinks)) {

			// Keeps only mappings that name a plain link type, that is, valid ids that are not
			// "+1" and do not contain "customfield_" or "parent".
			List<JiraIssueLinkType> issueLinkMappings = new ArrayList<JiraIssueLinkType>();
			if (PropertyValidator.isValid(linkMappings)) {
				for (JiraIssueLinkType mapping : linkMappings) {
					// Lets ignore LINKMAPPING if +1 or PARENT is configured.
					if (PropertyValidator.isValid(mapping.getJiraId()) && !"+1".equals(mapping.getJiraId())
							&& mapping.getJiraId().indexOf("customfield_") == -1
							&& mapping.getJiraId().indexOf("parent") == -1) {
						issueLinkMappings.add(mapping);
					}
				}
			}
			Iterator<Map<String, Object>> existingLinkItr = iLinks.iterator();
			try {
				while (existingLinkItr.hasNext()) {
					Map<String, Object> eLink = existingLinkItr.next();
					Map<String, Object> inIssue = (Map) eLink.get("inwardIssue");
					Map<String, Object> outIssue = (Map) eLink.get("outwardIssue");

					// With no such mappings, both directions are allowed for every link. Otherwise
					// a direction is allowed only when a mapping with the same type id permits it:
					// "IN" allows the inward side, "OUT" the outward side, and any other direction
					// allows both.
					boolean outSideAllowed = (issueLinkMappings.isEmpty());
					boolean inSideAllowed = (issueLinkMappings.isEmpty());
					if (!issueLinkMappings.isEmpty()) {
						String linkTypeId = null;
						Map<String, Object> linkTypeMap = (Map) eLink.get("type");
						if (linkTypeMap != null && linkTypeMap.get("id") != null) {
							// Ids from a generic JSON map can arrive as doubles. replace(".0", "")
							// turns "10000.0" into "10000" before comparing it with mapping ids.
							linkTypeId = String.valueOf(linkTypeMap.get("id")).replace(".0", "");
						}

						for (JiraIssueLinkType mapping : issueLinkMappings) {

							if (linkTypeId != null && linkTypeId.equals(mapping.getJiraId())) {
								if ("IN".equals(mapping.getDirection())) {
									inSideAllowed = true;
								} else if ("OUT".equals(mapping.getDirection())) {
									outSideAllowed = true;
								} else {
									inSideAllowed = true;
									outSideAllowed = true;
								}
								// Scanning continues, so several mappings for the same link type
								// can allow more directions.
								continue;
							}

						}
					}

					// The outward side is checked before the inward side. A match deletes the link
					// in Jira, removes it from the issue's local link collection and stops the
					// loop, so at most one link is removed per call.
					if (outSideAllowed && PropertyValidator.isValid(outIssue)) {
						String issueId = String.valueOf(outIssue.get("id")).replace(".0", "");
						if (issueId.equals(parentJiraId)) {
							deleteJiraIssueLink(String.valueOf(eLink.get("id")).replace(".0", ""), alm.getUrl(),
									almUsername, almPassword, alm);
							existingLinkItr.remove();
							removed = true;
							break;
						}
					}

					if (inSideAllowed && PropertyValidator.isValid(inIssue)) {
						String issueId = String.valueOf(inIssue.get("id")).replace(".0", "");
						if (issueId.equals(parentJiraId)) {
							deleteJiraIssueLink(String.valueOf(eLink.get("id")).replace(".0", ""), alm.getUrl(),
									almUsername, almPassword, alm);
							existingLinkItr.remove();
							removed = true;
							break;
						}
					}

				}
			} catch (BradevanJiraException e) {
				throw e;
			}
		}
		return removed;
	}

	/**
	 * Same request shape as moveIssuesToJiraSprint, sent to the backlog endpoint so the issues
	 * leave their sprint.
	 */
	public void moveIssuesToBacklog(List<String> issueIds, String url, String username, String password,
			AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/backlog/issue";
		LOGGER.debug("moveIssuesToBacklog " + _url + "\n Issue to be moved " + issueIds);
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("issues", new JSONArray(issueIds));
		} catch (JSONException e) {
			LOGGER.error("Error in removeIssuesFromJiraEpic.", e);
			return;
		}
		JiraUtils.executeJiraPostRequest(_url, username, password, almAcc, requestBody.toString(), null, ENV);
	}

	/**
	 * The getJsonObject overloads wrap a single key/value pair in a new object and return null if
	 * the put throws.
	 */
	protected JSONObject getJsonObject(String fieldName, String value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}

	/**
	 * Uses JSONObject.NULL so the key is written as JSON null. org.json's put with a Java null
	 * removes the key instead.
	 */
	protected JSONObject getNullJsonObject(String fieldName) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, JSONObject.NULL);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}

	protected JSONObject getJsonObject(String fieldName, JSONObject value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}

	protected JSONObject getJsonObject(String fieldName, Double value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}

	protected JSONObject getJsonObject(String fieldName, Integer value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}

	protected JSONObject getJsonObject(String fieldName, JSONArray values) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, values);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}

	public AlmAccountRepository getAlmAccountRepository() {
		return almAccountRepository;
	}

	public void setAlmAccountRepository(AlmAccountRepository almAccountRepository) {
		this.almAccountRepository = almAccountRepository;
	}

	/**
	 * Produces the same {field: null} shape as getNullJsonObject and is used by the
	 * mandatory-field branch of the update builder.
	 */
	protected JSONObject getJsonObjectNULL(String fieldName) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, JSONObject.NULL);
			return tmpJson;
		} catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}

	/**
	 * Creates one issue per node through the bulk endpoint. param must hold "project", "issueType"
	 * and "sprint" maps. Every issue gets the same project, issue type and sprint, and only its
	 * summary differs. A JSONException is printed and the partly built body is still sent. If the
	 * request throws, the result is "".
	 */
	public String createBulkJiraIssue(AlmAccount almAccount, List<Map<String, String>> nodes,
			Map<String, Object> param) {
		JSONObject requestBody = new JSONObject();
		Map<String, Object> jiraJson = new HashMap<>();
		JSONArray fieldsList = new JSONArray();
		String _url = "/rest/api/2/issue/bulk";
		String param1 = "";
		String username = almAccount.getUsername();
		String password = almAccount.getPassword();
		Map<String, Object> proj = (Map<String, Object>) param.get("project");
		Map<String, Object> issueType = (Map<String, Object>) param.get("issueType");
		Map<String, Object> sprint = (Map<String, Object>) param.get("sprint");

		jiraJson.put("almAccount", almAccount);
		jiraJson.put("project", proj.get("projectKey"));
		jiraJson.put("sprint", sprint.get("jiraId"));
		jiraJson.put("issuetype", issueType.get("id"));
		jiraJson.put("AlmAccountId", almAccount.getId());
		try {
			for (Map<String, String> obj : nodes) {
				JSONObject body = new JSONObject();
				jiraJson.put("title", obj.get("summary"));
				// The shared input map is changed before each call, but each call returns a new
				// fields object, so bodies already added keep their own title. The repository and
				// sprint-field lookups are repeated for every node.
				JSONObject field = constructRequestBodyForJira(jiraJson,null);
				body.put("fields", field);
				fieldsList.put(body);
			}

			requestBody.put("issueUpdates", fieldsList);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = "";

		try {
			response = JiraUtils.executeJiraPostRequest(_url, username, password, almAccount, requestBody.toString(),
					param1, ENV);
		} catch (Exception e) {
			LOGGER.error("JSONException while creating request for Issue creation in JIRA. SECOND ATTEMPT", e);
		}

		return response;
	}
}
