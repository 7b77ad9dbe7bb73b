/*
 * Reads data from a Jira account over its REST API and hands back either the raw JSON text or
 * objects mapped with Gson or org.json. Each public method builds a REST path plus a query string
 * or JSON body. Most GETs go through the private executeJiraGetRequest, while a few GETs and every
 * POST call the static JiraUtils helpers directly. Paged endpoints are walked in loops that raise
 * startAt by a fixed step until the response reports isLast, gathering values into one list.
 * Several lookups fall back to a second endpoint on failure, such as the project search versus the
 * plain project list, or all filters versus favourite filters. The only shared state is the
 * injected Spring Environment, passed on to JiraUtils.
 */
package com.bradevan.safe.alm.jira;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraBoard;
import com.bradevan.safe.alm.jira.bo.JiraBoardConfig;
import com.bradevan.safe.alm.jira.bo.JiraBoardLocation;
import com.bradevan.safe.alm.jira.bo.JiraBoardWrapper;
import com.bradevan.safe.alm.jira.bo.JiraConnect;
import com.bradevan.safe.alm.jira.bo.JiraData;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraFilterWrapper;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.alm.jira.bo.JiraProjectWrapper;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraSprintListWrapper;
import com.bradevan.safe.alm.jira.bo.JiraUser;
import com.bradevan.safe.alm.jira.bo.JiraUserGroup;
import com.bradevan.safe.alm.jira.bo.JiraUserGroupSearch;
import com.bradevan.safe.alm.jira.bo.JiraUserSearch;
import com.bradevan.safe.alm.jira.bo.JiraUsersSearch;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * A Spring bean, so the Environment field gets injected. Besides the static logger, that field is
 * the class's only state; Gson instances and credential strings are local to each call.
 */
@Component
public class ImportUtil {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ImportUtil.class);
	/**
	 * Passed unchanged to every JiraUtils call. It is set only by injection, so an instance built
	 * with new would pass null.
	 */
	@Autowired
	private Environment ENV;

	/**
	 * Collects every sprint of the board across pages: startAt is 0 on the first request, then 50,
	 * then 100, until the wrapper's isLast is true. Despite the method name, the state parameter
	 * asks for future, active and closed sprints together.
	 */
	public List<JiraSprint> retrieveJiraBoardFutureSprints(String boardId,
			String url, String username, String password, AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/board/" + boardId + "/sprint/";
		LOGGER.debug("URL: " + _url);
		List<JiraSprint> jSprints = new ArrayList<JiraSprint>();
		try {
			String access = username + ":" + password;
			JiraSprintListWrapper searchResult;
			Gson gson = new Gson();
			int startAt = 0;
			// The step of 50 is fixed here and not read from the response, so each page is taken
			// to hold 50 sprints.
			do {// executeJiraGetRequest /rest/agile/1.0/board/{boardId}/sprint
				String result;
				result = executeJiraGetRequest(_url, access, almAcc,
						"?startAt=" + startAt + "&state=future,active,closed");
				searchResult = gson.fromJson(result,
						JiraSprintListWrapper.class);
				jSprints.addAll(searchResult.getValues());
				startAt = startAt + 50;
			} while (!searchResult.getIsLast());
		} catch (Exception ex) {
			LOGGER.error(
					"FAILED: retrieveJiraBoardFutureSprints -->"
							+ ex.getMessage(), ex);
			// The failure is logged and passed on, so retrieveJiraBoardDetails and
			// retrieveBoardIssuesForSprint see it.
			throw ex;
		}
		return jSprints;
	}

	/**
	 * Same paging and state filter as retrieveJiraBoardFutureSprints, but a failure on any page is
	 * only logged. The sprints from earlier pages are returned, and the list is empty if the first
	 * request fails.
	 */
	public List<JiraSprint> retrieveJiraBoardAllSprints(String boardId, String url,
			String username, String password, AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/board/" + boardId + "/sprint";
		LOGGER.debug("URL: " + _url);
		List<JiraSprint> jSprints = new ArrayList<JiraSprint>();
		try {
			String access = username + ":" + password;
			JiraSprintListWrapper searchResult;
			Gson gson = new Gson();
			int startAt = 0;
			do {// executeJiraGetRequest /rest/agile/1.0/board/{boardId}/sprint
				String result = executeJiraGetRequest(_url, access, almAcc,
						"?startAt=" + startAt + "&state=future,active,closed");
				searchResult = gson.fromJson(result,
						JiraSprintListWrapper.class);
				jSprints.addAll(searchResult.getValues());
				startAt = startAt + 50;
			} while (!searchResult.getIsLast());

		} catch (Exception ex) {
			LOGGER.error(
					"FAILED: retrieveJiraBoardAllSprints -->" + ex.getMessage(),
					ex);
		}
		return jSprints;
	}

	/**
	 * Passes a null AlmAccount to the five-argument form.
	 */
	public String retrieveProjectDetails(String projectIdOrKey, String url,
			String username, String password) {
		return retrieveProjectDetails(projectIdOrKey, url, username, password,
				null);

	}

	/**
	 * Returns the raw answer of the synapse requirement path for the immediate children of one
	 * item key. Credentials are read from the account itself, so almAccount must not be null.
	 * params is empty, not null.
	 */
	public String retrieveItemSynapseChildren(String itemKey, AlmAccount almAccount) {
		String _url = "/rest/synapse/latest/public/requirement/"
				+ itemKey + "/getOnlyImmediateChildren";
		String params = "";
		String result = JiraUtils.executeJiraGetRequest(_url,
				almAccount.getUsername(), almAccount.getPassword(), 
				almAccount, params, ENV);
		return result;
	}

	/**
	 * Fetches one project with its issue types expanded, as raw JSON text. projectIdOrKey goes
	 * into the path without URL encoding.
	 */
	public String retrieveProjectDetails(String projectIdOrKey, String url,
			String username, String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/project/" + projectIdOrKey;
		String params = "?expand=issueTypes";
		String result = JiraUtils.executeJiraGetRequest(_url, username,
				password, almAcc, params, ENV);

		return result;
	}

	/**
	 * Lists issue types through the version 2 endpoint as raw JSON. It also serves as the fallback
	 * of retrieveJiraIssueTypesByIssueType.
	 */
	public String retrieveJiraIssueTypes(String url, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/issuetype";
		String params = null;
		String result = JiraUtils.executeJiraGetRequest(_url, username,
				password, almAcc, params, ENV);

		return result;
	}

	/**
	 * Pages the internal version 3 issue type search 15 at a time with orderBy=-type, and merges
	 * the values of every page into one flat JSON array. If no page yields any values, it returns
	 * retrieveJiraIssueTypes instead, whose JSON has the shape of the version 2 endpoint rather
	 * than this merged array.
	 */
	public String retrieveJiraIssueTypesByIssueType( AlmAccount almAcc) {
		String _url = "/rest/internal/3/issuetype/search";
		String access = almAcc.getUsername() + ":" + almAcc.getPassword();
		int startAt = 0;
		int maxResult = 15;
		String orderBy = "type";
		JSONArray valuesArray;
		JSONArray fieldsJSONArray = new JSONArray();

		String result = null;
		JSONObject fieldsArray;
		boolean isLast = false;
		do {
			result = executeJiraGetRequest(_url, access, almAcc,
					"?maxResults=" + maxResult + "&orderBy=-" + orderBy
							+ "&startAt=" + startAt);
			fieldsArray = new JSONObject(result);
			// isLast is read before values, so a response that lacks isLast throws an org.json
			// JSONException here and ends the method.
			isLast = fieldsArray.getBoolean("isLast");
			// getJSONArray throws when values is missing, so this check never sees an absent
			// array. Objects are copied one by one so that all pages end in a single array.
			if (PropertyValidator.isValid(fieldsArray.getJSONArray("values"))) {
				valuesArray = fieldsArray.getJSONArray("values");
				for (int i = 0; i < valuesArray.length(); i++) {
					fieldsJSONArray.put(valuesArray.getJSONObject(i));
				}
			}
			// Example: requests start at 0, 15, 30 and so on until a response says isLast.
			startAt = startAt + maxResult;
		} while (!isLast);

		// Only a run in which every page had no values reaches this fallback.
		if (fieldsJSONArray.length() == 0) {

			return retrieveJiraIssueTypes("", almAcc.getUsername(),
					almAcc.getPassword(), almAcc);
		}

		return fieldsJSONArray.toString();
	}

	/**
	 * Passes a null AlmAccount to the four-argument form.
	 */
	public List<JiraField> retrieveJiraFieldsList(String url, String username,
			String password) {
		return retrieveJiraFieldsList(url, username, password, null);
	}

	/**
	 * Checks the credentials by asking for the current user. It returns the raw body, and any
	 * exception from the request reaches the caller.
	 */
	public String validateJiraUser(String url, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/myself";
		LOGGER.debug("URL: " + _url);
		String access = username + ":" + password;

		return executeJiraGetRequest(_url, access, almAcc, null);
	}

	/**
	 * Reads every field definition and maps the JSON array to JiraField objects. A TypeToken is
	 * needed because a generic collection type cannot be given as a class literal. Returns null
	 * when the request yields null.
	 */
	public List<JiraField> retrieveJiraFieldsList(String url, String username,
			String password, AlmAccount almAcc) {
		Gson gson = new Gson();
		String _url = "/rest/api/2/field";
		LOGGER.debug("URL: " + _url);

		String access = username + ":" + password;
		String result = executeJiraGetRequest(_url, access, almAcc, null);

		TypeToken<Collection<JiraField>> T = new TypeToken<Collection<JiraField>>() {
		};
		if (result != null) {
			Collection<JiraField> searchResult = gson.fromJson(result,
					T.getType());
			return new ArrayList<>(searchResult);
		} else
			return null;
	}

	/**
	 * Same request as retrieveJiraFieldsList, but returns the unparsed JSON text.
	 */
	public String retrieveJiraFieldsJSON(String url, String username, String password,
			AlmAccount almAcc){
		String _url = "/rest/api/2/field";
		LOGGER.debug("URL: " + _url);
		String access = username + ":" + password;
		return executeJiraGetRequest(_url, access, almAcc, null);
	}
	/**
	 * Requests createmeta with projects.issuetypes.fields expanded. A projectKeys filter is added
	 * only when projectKey passes isValid, so otherwise the request covers every project the
	 * credentials can see.
	 */
	public String retrieveJiraProjectCreateMeta(AlmAccount almAcc, String projectKey) {
		String _url = "/rest/api/2/issue/createmeta";
		String params = "?expand=projects.issuetypes.fields";
		if (PropertyValidator.isValid(projectKey)) {
			params += "&projectKeys=" + projectKey;
		}
		LOGGER.debug("URL: " + _url);

		String access = almAcc.getUsername() + ":" + almAcc.getPassword();
		String result = executeJiraGetRequest(_url, access, almAcc, params);

		return result;
	}

	/**
	 * Pages the createmeta endpoint for one project and issue type, and indexes each field object
	 * by its key, or by fieldId when key is null. startAt grows by 50 each round whatever the page
	 * held, and the loop ends when a response reports isLast. The map values are org.json
	 * JSONObject instances.
	 */
	public HashMap<String, Object> retrieveCreateMetaByProjectAndIssueType(
			String projectIdOrKey, String issueTypeId, AlmAccount almAcc) {
		String _url = "/rest/api/2/issue/createmeta/" + projectIdOrKey
				+ "/issuetypes/" + issueTypeId;
		String params = "";

		
		LOGGER.debug("URL: " + _url);
		String access = almAcc.getUsername() + ":" + almAcc.getPassword();
		JSONArray valuesArray ;
		int startAt = 0;
		HashMap<String, Object> fieldsJSONMap = new HashMap<>();
		
		String result = null;
		boolean isLast = false;
		do {
			result = executeJiraGetRequest(_url, access, almAcc,
					"?startAt=" + startAt);
			JSONObject jsonResult = new JSONObject(result);
			isLast  = jsonResult.getBoolean("isLast");
			if(PropertyValidator.isValid(jsonResult.getJSONArray("values"))){
				valuesArray = jsonResult.getJSONArray("values");
				for(int i =0;i<valuesArray.length();i++){
					// Fields are keyed by "key", falling back to "fieldId"
					String key = "key";
					// isNull is true both for a missing entry and a JSON null. If key and fieldId
					// are both absent, the literal text key stays the map key, so such entries
					// overwrite one another.
					if (!valuesArray.getJSONObject(i).isNull(key)) {
						key = valuesArray.getJSONObject(i).getString(key);
					} else if (!valuesArray.getJSONObject(i).isNull("fieldId")) {
						key = valuesArray.getJSONObject(i).getString("fieldId");
					}
					// A later field with the same key replaces an earlier one in the map.
					fieldsJSONMap.put(key, valuesArray.getJSONObject(i));
				}
			}
			startAt = startAt + 50;
		} while (!isLast);

		return fieldsJSONMap;
	}

	/**
	 * Unlike retrieveJiraProjectCreateMeta, this asks for no field expansion and, when a key is
	 * given, uses the per-project issuetypes path. It returns the raw JSON.
	 */
	public String retrieveTrimmedJiraProjectCreateMeta(AlmAccount almAcc, String projectKey) {
		String _url = "/rest/api/2/issue/createmeta";
		String params = "";
		if (PropertyValidator.isValid(projectKey)) {
			// The project key is appended to the path as a suffix. The request becomes
			// /rest/api/2/issue/createmeta/KEY/issuetypes. With no key, the plain createmeta path
			// is requested.
			_url += "/" + projectKey + "/issuetypes";
		}
		LOGGER.debug("URL: " + _url);

		String access = almAcc.getUsername() + ":" + almAcc.getPassword();
		String result = executeJiraGetRequest(_url, access, almAcc, params);

		return result;
	}

	/**
	 * Same Gson mapping as retrieveJiraFieldsList, but the request goes straight to JiraUtils with
	 * the separate username and password instead of through executeJiraGetRequest. The Connect
	 * routing and password decryption in this class are therefore not applied.
	 */
	public List<JiraField> retrieveJiraFieldsListPreview(String url,
			String username, String password, AlmAccount almAcc) {
		Gson gson = new Gson();
		String _url = "/rest/api/2/field";
		LOGGER.debug("URL: " + _url);
		String result = JiraUtils.executeJiraGetRequest(_url, username,
				password, almAcc, null, ENV);

		TypeToken<Collection<JiraField>> T = new TypeToken<Collection<JiraField>>() {
		};
		if (result != null) {
			Collection<JiraField> searchResult = gson.fromJson(result,
					T.getType());
			return new ArrayList<>(searchResult);
		} else
			return null;
	}

	/**
	 * Fetches the projects for a set of keys. Connect accounts, and accounts whose URL lacks the
	 * tested cloud host suffix, are fetched one key at a time. Other accounts get one v3 search
	 * request with a keys parameter per key and issue types expanded. Any failure is logged and
	 * the projects gathered so far are returned.
	 */
	public List<JiraProject> retrieveJiraProjectsListByKeys(String username,
			String password, AlmAccount almAcc, Set<String> projectKeys) {
		List<JiraProject> projects = new ArrayList<JiraProject>();
		String _url = "/rest/api/3/project/search";
		String access = username + ":" + password;
		LOGGER.debug("URL: " + _url);
		String result = null;
		JiraProjectWrapper searchResult = null;
		projects = new ArrayList<JiraProject>();
		Gson gson = new Gson();
		String projectQuery = "expand=issueTypes&";
		TypeToken<JiraProject> T = new TypeToken<JiraProject>() {
		};
		try {
			if (almAcc.isUsingJiraConnect()) {
				retrieveJiraProjectsListByKeysOneByOne(username, password,
						almAcc, projectKeys, access, gson, T, projects);

			} else if (almAcc.getUrl().contains("atlassian.net")) {
				// Example: for keys A and B the query grows to expand=issueTypes&keys=A&keys=B&,
				// in the Set's iteration order.
				for (String pKey : projectKeys) {
					projectQuery += "keys=" + pKey + "&";
				}

				// The trailing & is cut here. With an empty set this leaves expand=issueTypes, so
				// the search runs with no key filter.
				projectQuery = projectQuery.substring(0,
						projectQuery.length() - 1);
				result = executeJiraGetRequest(_url, access, almAcc,
						"?" + projectQuery);

				searchResult = gson.fromJson(result,
						JiraProjectWrapper.class);
				projects.addAll(searchResult.getValues());

			} else {
				retrieveJiraProjectsListByKeysOneByOne(username, password,
						almAcc, projectKeys, access, gson, T, projects);
			}
		} catch (Exception ex) {
			LOGGER.error("Failed: retrieveJiraProjectsList by keys --> ", ex);
		}

		return projects;
	}

	/**
	 * Requests the v2 project path for each key and adds each result that passes isValid to the
	 * caller's list, filling it in place. A BradevanJiraException for any key is logged and
	 * rethrown, which stops the loop; retrieveJiraProjectsListByKeys then logs it and keeps the
	 * projects already added.
	 */
	private void retrieveJiraProjectsListByKeysOneByOne(String username,
			String password, AlmAccount almAcc, Set<String> projectKeys,
			String access, Gson gson, TypeToken<JiraProject> T,
			List<JiraProject> projects) {
		JiraProject filter;
		String result = null;
		LOGGER.info("Failed To get ALL Projects By keys --> ");
		for (String key : projectKeys) {
			String _url = "/rest/api/2/project/" + key;
			try {
				result = executeJiraGetRequest(_url, access, almAcc, null);

				T = new TypeToken<JiraProject>() {
				};
				filter = gson.fromJson(result, T.getType());
				if (PropertyValidator.isValid(filter)) {
					projects.add(filter);
				}

			} catch (BradevanJiraException ve) {
				LOGGER.error("Failed: retrieveJiraProjectsList --> " + _url,
						ve);
				throw ve;
			}

		}
	}

	/**
	 * Cloud accounts get one page from the v3 search, starting at startAt. When projectName is
	 * non-empty it is URL-encoded as the query filter, and totalProjects holds the wrapper's
	 * total. projectName must not be null.
	 */
	public HashMap<String, Object> retrievePaginatedJiraProjectsList(
			AlmAccount almAcc, String projectName, int startAt) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		List<JiraProject> projects = new ArrayList<JiraProject>();
		String username = almAcc.getUsername();
		String password = almAcc.getPassword();
		String _url = "/rest/api/3/project/search";
		String access = username + ":" + password;
		LOGGER.debug("URL: " + _url);
		String result = null;
		JiraProjectWrapper searchResult = null;

		projects = new ArrayList<JiraProject>();
		Gson gson = new Gson();
		TypeToken<Collection<JiraProject>> T = new TypeToken<Collection<JiraProject>>() {
		};
		try {
			if (!projectName.isEmpty() && almAcc.getUrl().contains("atlassian.net")) {
				result = executeJiraGetRequest(_url, access, almAcc, "?startAt="
						+ startAt + "&query=" + URLEncoder.encode(projectName, "UTF-8"));
				searchResult = gson.fromJson(result,
						JiraProjectWrapper.class);
				projects.addAll(searchResult.getValues());
			} else if (almAcc.getUrl().contains("atlassian.net")) {
				result = executeJiraGetRequest(_url, access, almAcc, "?startAt="
						+ startAt);
				searchResult = gson.fromJson(result,
						JiraProjectWrapper.class);
				projects.addAll(searchResult.getValues());

			} else {
				// For other accounts, the full v2 list is read with neither startAt nor the name
				// applied. Because searchResult stays null on this path, the response has no
				// totalProjects.
				_url = "/rest/api/2/project";
				result = executeJiraGetRequest(_url, access, almAcc, null);
				T = new TypeToken<Collection<JiraProject>>() {
				};
				Collection<JiraProject> filtersColection = gson.fromJson(
						result, T.getType());
				if (PropertyValidator.isValid(filtersColection)) {
					projects = new ArrayList<>(filtersColection);
				}

			}

			response.put("projects", projects);
			if (searchResult != null) {
				response.put("totalProjects", searchResult.getTotal());
			}
		} catch (BradevanJiraException ve) {
			LOGGER.error("Failed: retrievePaginatedJiraProjectsList --> "
					+ _url, ve);
			// A BradevanJiraException is rethrown, but any other failure is only logged. Since
			// both keys are put after the requests, such a failure leaves the returned map empty.
			throw ve;
		} catch (Exception ex) {
			LOGGER.error("Failed To get ALL Projects. --> " + _url);

		}

		return response;
	}

	/**
	 * Walks the v3 project search in steps of 50 until isLast. Any failure, even one on a later
	 * page, switches to the v2 project list.
	 */
	public List<JiraProject> retrieveJiraProjectsList(String url,
			String username, String password, AlmAccount almAcc) {
		List<JiraProject> projects = new ArrayList<JiraProject>();
		String _url = "/rest/api/3/project/search";
		String access = username + ":" + password;
		LOGGER.debug("URL: " + _url);
		String result = null;
		JiraProjectWrapper searchResult = null;
		projects = new ArrayList<JiraProject>();
		Gson gson = new Gson();
		TypeToken<Collection<JiraProject>> T = new TypeToken<Collection<JiraProject>>() {
		};
		try {
			int startAt = 0;
			do {
				result = executeJiraGetRequest(_url, access, almAcc,
						"?startAt=" + startAt);

				searchResult = gson.fromJson(result,
						JiraProjectWrapper.class);
				projects.addAll(searchResult.getValues());
				startAt = startAt + 50;
			} while (!searchResult.getIsLast());

		} catch (Exception ex) {

			LOGGER.info("Failed To get ALL Projects. --> " + _url);
			// The v2 list replaces the projects gathered so far only when it parses to a
			// collection that passes isValid; otherwise the partial search results are returned.
			// Only a BradevanJiraException from this fallback escapes.
			_url = "/rest/api/2/project";
			LOGGER.info("Now going to fetch All projects using " + _url);
			try {
				result = executeJiraGetRequest(_url, access, almAcc, null);

				T = new TypeToken<Collection<JiraProject>>() {
				};
				Collection<JiraProject> filtersColection = gson.fromJson(
						result, T.getType());
				if (PropertyValidator.isValid(filtersColection)) {
					projects = new ArrayList<>(filtersColection);
				}

			} catch (BradevanJiraException ve) {
				LOGGER.error("Failed: retrieveJiraProjectsList --> " + _url,
						ve);
				throw ve;
			}

		}

		return projects;
	}

	/**
	 * Passes a null AlmAccount to the four-argument form.
	 */
	public List<JiraBoard> retrieveJiraBoards(String url, String username,
			String password) {
		return retrieveJiraBoards(url, username, password, null);
	}

	/**
	 * Collects all boards in pages of 50, sending maxResults explicitly. The first request happens
	 * only if a freshly built JiraBoardWrapper reports getIsLast() as false. An empty response
	 * ends the walk with the boards gathered so far. Exceptions are logged and rethrown.
	 */
	public List<JiraBoard> retrieveJiraBoards(String url, String username,
			String password, AlmAccount almAcc) {
		String jbUrl = "/rest/agile/1.0/board";
		List<JiraBoard> jBoards = new ArrayList<JiraBoard>();
		try {
			Gson gson = new Gson();
			String access = username + ":" + password;
			String responseData = "";
			JiraBoardWrapper boardWrapper;

			LOGGER.debug("URL: " + jbUrl);
			int startAt = 0;
			int pageSize = 50;
			boardWrapper = new JiraBoardWrapper();
			while (!boardWrapper.getIsLast()) {
				responseData = executeJiraGetRequest(jbUrl, access, almAcc,
						"?startAt=" + startAt + "&maxResults=" + pageSize);
				if (PropertyValidator.isValid(responseData)) {
					gson = new Gson();
					boardWrapper = gson.fromJson(responseData,
							JiraBoardWrapper.class);
					jBoards.addAll(boardWrapper.getValues());
					startAt += pageSize;
				} else {

					LOGGER.error("FAILED: retrieveJiraBoards --> null response.");

					return jBoards;

				}
			}

		} catch (Exception ex) {
			LOGGER.error(
					"FAILED: retrieveJiraBoards -->" + ex.getMessage(), ex);
			throw ex;
		}
		return jBoards;
	}

	/**
	 * Fetches one page of at most 50 boards from startAt, filtered by the URL-encoded name when
	 * boardName is non-empty. The map gets boards and totalBoards; after an empty response it is
	 * returned empty. boardName must not be null, and the encoding call is why the method declares
	 * Exception.
	 */
	public HashMap<String, Object> retrievePaginatedJiraBoards(
			AlmAccount almAcc, String boardName, int startAt) throws Exception {

		String jbUrl = "/rest/agile/1.0/board";
		List<JiraBoard> jBoards = new ArrayList<JiraBoard>();
		HashMap<String, Object> response = new HashMap<String, Object>();
		Gson gson = new Gson();
		String access = almAcc.getUsername() + ":" + almAcc.getPassword();
		String responseData = "";
		JiraBoardWrapper boardWrapper;

		LOGGER.debug("URL: " + jbUrl);

		int pageSize = 50;
		boardWrapper = new JiraBoardWrapper();
		if (!boardName.isEmpty()) {
			boardName = URLEncoder.encode(boardName, "UTF-8");
			responseData = executeJiraGetRequest(jbUrl, access, almAcc,
					"?startAt=" + startAt + "&maxResults=" + pageSize + "&name="
							+ boardName);
		} else {
			responseData = executeJiraGetRequest(jbUrl, access, almAcc,
					"?startAt=" + startAt + "&maxResults=" + pageSize);
		}
		if (PropertyValidator.isValid(responseData)) {
			gson = new Gson();
			boardWrapper = gson
					.fromJson(responseData, JiraBoardWrapper.class);
			jBoards.addAll(boardWrapper.getValues());
			response.put("boards", boardWrapper.getValues());
			response.put("totalBoards", boardWrapper.getTotal());
		} else {
			LOGGER.error("FAILED: retrieveJiraBoards --> null response.");
		}

		return response;
	}

	/**
	 * Passes a null AlmAccount to the five-argument form.
	 */
	public JiraBoard retrieveJiraBoardDetails(JiraBoard jboard, String url,
			String username, String password) {
		return retrieveJiraBoardDetails(jboard, url, username, password, null);
	}

	/**
	 * Fills the given board in place with its location project and sprints, and returns the same
	 * object. Nothing is requested when jboard fails isValid.
	 */
	public JiraBoard retrieveJiraBoardDetails(JiraBoard jboard, String url,
			String username, String password, AlmAccount almAcc) {
		try {
			Gson gson = new Gson();
			if (PropertyValidator.isValid(jboard)) {

				// The config is read first, because its location id is needed for the project
				// lookup. The nested calls get the same account. Any failure is
				// logged, and the board is returned as far as it was filled.
				String result = retrieveBoardConfig(jboard.getJiraId(), url,
						username, password, almAcc);
				if (PropertyValidator.isValid(result)) {
					JiraBoardConfig bConfig = gson.fromJson(result,
							JiraBoardConfig.class);
					// If the config has no location, getId throws here. The catch below then
					// leaves the board with neither project nor sprints.
					JiraBoardLocation loc = bConfig.getLocation();
					result = retrieveProjectDetails(loc.getId(), url,
							username, password, almAcc);
					if (PropertyValidator.isValid(result)) {
						jboard.setLocationProject(
								gson.fromJson(result, JiraProject.class));
					}
					// retrieveJiraBoardFutureSprints asks for future, active and closed sprints,
					// so all of them land on the board. Any exception it rethrows ends in this
					// method's catch.
					List<JiraSprint> boardSprints = retrieveJiraBoardFutureSprints(
							jboard.getJiraId(), url, username, password, almAcc);
					if (PropertyValidator.isValid(boardSprints)) {
						jboard.setBoardSprints(boardSprints);
					}

				}
			}
		} catch (Exception ex) {
			LOGGER.error(
					"FAILED: retrieveJiraBoards -->" + ex.getMessage(), ex);

		}
		return jboard;
	}

	/**
	 * Returns the board configuration as raw JSON. boardId goes into the path without URL
	 * encoding.
	 */
	public String retrieveBoardConfig(String boardId, String url,
			String username, String password, AlmAccount almAcc) {
		String bcUrl = "/rest/agile/1.0/board/" + boardId + "/configuration";
		LOGGER.info("URL: " + bcUrl);
		String access = username + ":" + password;
		String result = executeJiraGetRequest(bcUrl, access, almAcc, null);

		return result;
	}

	/**
	 * Returns the projects linked to the board as raw JSON.
	 */
	public String retrieveBoardProjects(String boardId, String url,
			String username, String password, AlmAccount almAcc) {
		String bcUrl = "/rest/agile/1.0/board/" + boardId + "/project";
		LOGGER.info("URL: " + bcUrl);
		String access = username + ":" + password;
		String result = executeJiraGetRequest(bcUrl, access, almAcc, null);

		return result;
	}

	/**
	 * Returns raw filter JSON under filters. Under favourite it holds the text false when the full
	 * list was read, or true when only favourites were.
	 */
	public Map<String, String> retrieveFiltersList(String url, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/filter";
		String access = username + ":" + password;
		String result = null;
		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			result = executeJiraGetRequest(_url, access, almAcc, null);
			resultMap.put("filters", result);
			resultMap.put("favourite", Boolean.toString(false));
		} catch (Exception e) {
			LOGGER.info(
					"Failed To get ALL filters. going for favourite Filters NOW******************: ");
			// Any failure of the first request leads here, whatever its cause. A
			// BradevanJiraException from the favourite request is rethrown.
			_url = "/rest/api/2/filter/favourite";
			try {
				result = executeJiraGetRequest(_url, access, almAcc, null);
				resultMap.put("filters", result);
				resultMap.put("favourite", Boolean.toString(true));

			} catch (BradevanJiraException ve) {
				LOGGER.error("Failed To get Favourite filters. ", ve);
				throw ve;
			}
		}

		return resultMap;

	}

	/**
	 * Cloud accounts get one page of the filter search from startAt with jql expanded, narrowed by
	 * the URL-encoded filterName when it is non-empty. totalCount carries the wrapper's total.
	 * filterName must not be null.
	 */
	public HashMap<String, Object> retrievePaginatedFilters(String url,
			String username, String password, AlmAccount almAcc,
			String filterName, int startAt) {
		String _url = "/rest/api/2/filter/search";
		String access = username + ":" + password;
		String result = null;
		List<JiraFilter> jiraFilters = new ArrayList<>();

		Gson gson = new Gson();
		JiraFilterWrapper searchResult = null;
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			if (!filterName.isEmpty() && almAcc.getUrl().contains("atlassian.net")) {
				result = executeJiraGetRequest(_url, access, almAcc,
						"?expand=jql&filterName="
								+ URLEncoder.encode(filterName, "UTF-8") + "&startAt="
								+ startAt);
				searchResult = gson.fromJson(result, JiraFilterWrapper.class);
				jiraFilters.addAll(searchResult.getValues());
			} else if (almAcc.getUrl().contains("atlassian.net")){
				result = executeJiraGetRequest(_url, access, almAcc,
						"?expand=jql&startAt=" + startAt);
				searchResult = gson.fromJson(result, JiraFilterWrapper.class);
				jiraFilters.addAll(searchResult.getValues());
			} else {
				// Other accounts get only favourite filters, with startAt and the name not
				// applied. Since searchResult stays null, totalCount is left out.
				_url = "/rest/api/2/filter/favourite";
				TypeToken<Collection<JiraFilter>> T = new TypeToken<Collection<JiraFilter>>() {
				};
				result = executeJiraGetRequest(_url, access, almAcc, null);
				Collection<JiraFilter> filtersColection = gson.fromJson(result,
						T.getType());
				if (PropertyValidator.isValid(filtersColection)) {
					jiraFilters = new ArrayList<>(filtersColection);
				}

			}

			response.put("filters", jiraFilters);
			if (searchResult != null) {
				response.put("totalCount", searchResult.getTotal());
			}
		} catch (Exception e) {
			LOGGER.error("Failed To get filters. ", e);
			// Other exceptions, such as a Gson parse failure or an encoding error, are logged and
			// swallowed. Because filters is put after the requests, the returned map is then
			// empty.
			if (e instanceof BradevanJiraException) {
				throw (BradevanJiraException) e;
			}
		}
		return response;

	}

	/**
	 * Pages the filter search in steps of 50 with jql expanded until isLast. Any failure switches
	 * to favourite filters, which replace the gathered list only when they parse to a collection
	 * that passes isValid; otherwise the partial list is returned.
	 */
	public List<JiraFilter> retrieveAllFilters(String url, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/filter/search";
		String access = username + ":" + password;
		String result = null;
		List<JiraFilter> jiraFilters = new ArrayList<>();
		int startAt = 0;
		JiraFilterWrapper searchResult;
		TypeToken<Collection<JiraFilter>> T;
		Gson gson = new Gson();
		try {
			do {
				result = executeJiraGetRequest(_url, access, almAcc,
						"?expand=jql&startAt=" + startAt);
				searchResult = gson.fromJson(result, JiraFilterWrapper.class);
				jiraFilters.addAll(searchResult.getValues());
				startAt = startAt + 50;
			} while (!searchResult.getIsLast());

		} catch (Exception e) {

			LOGGER.info(
					"Failed To get ALL filters. going for favourite Filters NOW******************: ");
			_url = "/rest/api/2/filter/favourite";
			try {
				result = executeJiraGetRequest(_url, access, almAcc, null);
				T = new TypeToken<Collection<JiraFilter>>() {
				};
				Collection<JiraFilter> filtersColection = gson.fromJson(
						result, T.getType());
				if (PropertyValidator.isValid(filtersColection)) {
					jiraFilters = new ArrayList<>(filtersColection);
				}

			} catch (BradevanJiraException ve) {
				LOGGER.error("Failed To get Favourite filters. ", ve);
				throw ve;
			}
		}
		return jiraFilters;
	}

	/**
	 * Returns the parsed filter, or an empty JiraFilter after a failure that is not a
	 * BradevanJiraException. A BradevanJiraException is always rethrown. For codes other than 401,
	 * its message is first rewritten to name the filter.
	 */
	public JiraFilter retrieveFilterByJiraId(String filterId, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/filter/" + filterId;
		String access = username + ":" + password;
		String result = null;
		JiraFilter jiraFilter = new JiraFilter();

		Gson gson = new Gson();

		try {

			result = executeJiraGetRequest(_url, access, almAcc, "");
			jiraFilter = gson.fromJson(result, JiraFilter.class);
		} catch (BradevanJiraException ve) {
			if (PropertyValidator.isValid(ve.getCode()) && ve.getCode() == 401) {
				LOGGER.info("Jira Auth error******************: ");
			} else {
				if (PropertyValidator.isValid(ve.getMessage())) {
					// Attach the filter id to the JSON error message
					HashMap<String, Object> json = gson.fromJson(ve.getMessage(),
							new TypeToken<HashMap<String, Object>>() {
							}.getType());
					// Example: for filter 12345 the JSON message gains "filterId":"12345". Gson
					// reads JSON numbers into an Object map as Double, so a numeric value such as
					// 404 is written back as 404.0.
					json.put("filterId", filterId);
					ve.setMessage(gson.toJson(json));
				}
			}

			LOGGER.info(
					"Failed To get filter by id. going for filter by id NOW******************: ");
			throw ve;
		} catch (Exception e) {
			LOGGER.info(
					"Failed To get filter by id. going for filter by id NOW******************: ");
		}
		return jiraFilter;
	}

	/**
	 * Fetches one page of search results by POSTing the body from buildPayloadForJiraSerach to the
	 * endpoint chosen by JiraUtils.decideSearchAPI. That choice uses the account's cloud flag, the
	 * body and startAt. Callers page by passing the returned nextPageToken back in. Returns null
	 * when the parsed result fails isValid.
	 */
	public JiraSearch2 retrievePagedJiraDataAgainstFilter2(String url,
			String jql, String username, String password, String nextPageToken, int startAt,
			int pageSize, Gson gson, List<JiraField> fields, AlmAccount almAcc) {
		JiraSearch2 searchList = null;
		JSONObject body = buildPayloadForJiraSerach(jql, fields, pageSize, nextPageToken, false);

		String _url = JiraUtils.decideSearchAPI("/rest/api/3/search/jql", almAcc.cloud(), body, startAt);
		
		// Without braces, this if covers only the debug line. The body is logged only for the
		// first page, where the token is null.
		if(nextPageToken==null)
		LOGGER.debug("Inside  retrievePagedJiraDataAgainstFilter2. body = " + body);
		String responseData = JiraUtils.executeJiraPostRequest(_url, username,
				password, almAcc, body.toString(), "", ENV);
		gson = new Gson();
		searchList = gson.fromJson(responseData, JiraSearch2.class);

		if (PropertyValidator.isValid(searchList)) {
			return searchList;
		}
		return null;
	}
	/**
	 * Makes a single search request for the first page: the body carries no token, and startAt
	 * reaches only decideSearchAPI. The page's issues are returned as a JSON array written by
	 * Gson.
	 */
	public String retrievePagedJiraDataAgainstFilter(String url, String jql, String username,
			String password, int startAt, int pageSize, Gson gson,
			List<JiraField> fields, AlmAccount almAcc) {
		LOGGER.debug("Inside  retrieveDataAgainstFilter. jql = " + jql);

		String _url = "/rest/api/3/search/jql";

		gson = new Gson();
		List<JiraIssue2> issues3 = new ArrayList<JiraIssue2>();
		JiraSearch2 searchList;

		List<JiraIssue2> issues2 = new ArrayList<JiraIssue2>();
		// This fresh JiraSearch2 only supplies the null token for the first-page body; the
		// response replaces it below.
		searchList = new JiraSearch2();
		searchList.setNextPageToken(null);
		searchList.setIsLast(false);

			JSONObject body = buildPayloadForJiraSerach(jql, fields, pageSize, searchList.getNextPageToken(), false);

			_url = JiraUtils.decideSearchAPI(_url, almAcc.cloud(), body, startAt);
			
			

			String responseData = JiraUtils.executeJiraPostRequest(_url, username,
					password, almAcc, body.toString(), "", ENV);
			searchList = gson.fromJson(responseData, JiraSearch2.class);
			issues2.addAll(searchList.getIssues());
			issues3.addAll(issues2);
		

		// With no issues but with warning messages, the whole search result becomes the message of
		// a BradevanJiraException whose code and AlmError code are 500. With neither, null is
		// returned.
		if (PropertyValidator.isValid(issues3)) {
			return gson.toJson(issues3);
		} else if (PropertyValidator.isValid(searchList.getWarningMessages())) {
			String msg = gson.toJson(searchList);
			AlmError almError = new AlmError();
			almError.setAlmErrorMessage(msg);
			almError.setHttpErrorCode(500);
			throw new BradevanJiraException(500, msg, almError);
		}
		return null;
	}

	/**
	 * Sends a path the caller built. When the body passes isValid it goes as a POST; otherwise it
	 * goes as a GET with empty parameters. Both use the account's own credentials through
	 * JiraUtils, and the raw response text is returned.
	 */
	public String retrieveJiraResponse(String url, AlmAccount almAcc, String body) {
		LOGGER.debug("Inside  retrieveJQL->retrieveDataAgainstFilter");
		if (PropertyValidator.isValid(body)) {
			
			return JiraUtils.executeJiraPostRequest(url,
					almAcc.getUsername(), almAcc.getPassword(), 
					almAcc, body, "", ENV);
		}
		return JiraUtils.executeJiraGetRequest(url,
				almAcc.getUsername(), almAcc.getPassword(), 
				almAcc, "", ENV);
	}

	/**
	 * Returns the issue JSON, or null when the response fails isValid. Exceptions are logged and
	 * rethrown.
	 */
	public String retrieveJiraIssueById(String url, String idStr,
			String username, String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/issue/" + idStr;
		String access = username + ":" + password;
		try {
			String responseData = executeJiraGetRequest(_url, access, almAcc,
					null);
			if (!PropertyValidator.isValid(responseData)) {
				return null;
			}
			return responseData;
		} catch (Exception ex) {
			LOGGER.error("retrieveJiraIssueById: Problem getting Jira Issues.",
					ex);
			throw ex;
		}
	}

	/**
	 * The issue with its fields also rendered as HTML ("renderedFields"), or null when Jira sends
	 * nothing.
	 */
	public String retrieveJiraIssueWithRenderedFields(String idStr, String username, String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/issue/" + idStr;
		String access = username + ":" + password;
		// Unlike retrieveJiraIssueById, failures are not logged here and reach the caller
		// directly.
		String responseData = executeJiraGetRequest(_url, access, almAcc, "?expand=renderedFields");
		if (!PropertyValidator.isValid(responseData)) {
			return null;
		}
		return responseData;
	}

	/**
	 * Returns the issue's transitions with expand=transitions. Every failure, a
	 * BradevanJiraException included, is logged and turned into null, so null stands both for an
	 * empty response and for a failed request.
	 */
	public String retrieveTransitionsByIssueId(String url, String idStr,
			String username, String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/issue/" + idStr + "/transitions";
		String params = "?expand=transitions";
		String access = username + ":" + password;
		try {
			String responseData = executeJiraGetRequest(_url, access, almAcc,
					params);
			if (!PropertyValidator.isValid(responseData)) {
				return null;
			}
			return responseData;
		} catch (Exception ex) {
			LOGGER.error(
					"retrieveTransitionsByIssueId: Problem getting Jira Issues.",
					ex);
			return null;
		}
	}

	/**
	 * url is a path, not a full address. Without Connect, executeJiraGetRequest appends it to the
	 * account's base URL with null parameters, so any query string must already be part of it.
	 * Failures are logged with their stack trace and rethrown.
	 */
	public String searchFromJira(String url, AlmAccount almAcc) {
		String _url = url;
		String access = almAcc.getUsername() + ":" + almAcc.getPassword();
		try {
			String responseData = executeJiraGetRequest(_url, access, almAcc,
					null);
			if (!PropertyValidator.isValid(responseData)) {
				return null;
			}
			return responseData;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			throw ex;
		}
	}

	/**
	 * For an account whose OAuth token is marked cloud, the v3 webhook path is used, but only when
	 * a webhook id is stored. Without one, a BradevanJiraException is thrown with code 401 while
	 * its AlmError carries 500. Other accounts read the v1.0 webhook list as raw JSON.
	 */
	public String retrieveJiraWebhooks(String url, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/webhooks/1.0/webhook";
		if (PropertyValidator.isValid(almAcc.getJiraOauthToken())
				&& almAcc.getJiraOauthToken().isCloud()) {
			if (!PropertyValidator.isValid(almAcc.getWebhookId())) {
				String errMsg = "Webhook not configured for alm account: "
						+ almAcc.getId();
				AlmError almError = new AlmError();
				almError.setAlmErrorMessage(errMsg);
				almError.setHttpErrorCode(500);
				throw new BradevanJiraException(401, errMsg, almError);

			} else {

				_url = "/rest/api/3/webhook";
			}

		}

		String access = username + ":" + password;
		return executeJiraGetRequest(_url, access, almAcc, null);

	}

	/**
	 * Maps the project's versions to a list. Gson returns null for a null or empty body, so
	 * callers can get null instead of an empty list.
	 */
	public List<JiraVersion> retrieveJiraVersions(String projectKey, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/api/3/project/" + projectKey + "/versions";

		String access = username + ":" + password;
		String result = executeJiraGetRequest(_url, access, almAcc, null);
		Gson gson = new Gson();
		TypeToken<Collection<JiraVersion>> T = new TypeToken<Collection<JiraVersion>>() {
		};
		List<JiraVersion> versions = gson.fromJson(result, T.getType());
		return versions;

	}

	/**
	 * Reads one version with the account's own credentials; exceptions from the request reach the
	 * caller.
	 */
	public JiraVersion retrieveJiraVersion(String versionId, AlmAccount almAcc) {

		String username = almAcc.getUsername();
		String password = almAcc.getPassword();
		String _url = "/rest/api/3/version/" + versionId;

		String access = username + ":" + password;
		String result = executeJiraGetRequest(_url, access, almAcc, null);
		Gson gson = new Gson();
		
		JiraVersion version = gson.fromJson(result, JiraVersion.class);
		return version;

	}
	
	public void updateJiraVersion(String username,
			String password, AlmAccount almAcc) {
	}

	/**
	 * Pages the boards of one project, in steps of 50, after URL-encoding the key or id. It stops
	 * on isLast or on an empty response, keeping the boards so far. When the key fails isValid,
	 * null is returned and no request is made.
	 */
	public List<JiraBoard> retrieveJiraBoardsByProjectId(String projectKeyOrId,
			String url, String username, String password, AlmAccount almAcc)
			throws Exception {
		String jbUrl = "/rest/agile/1.0/board";
		String params = "?projectKeyOrId=";
		List<JiraBoard> jBoards = new ArrayList<JiraBoard>();
		if (PropertyValidator.isValid(projectKeyOrId)) {
			projectKeyOrId = URLEncoder.encode(projectKeyOrId, "UTF-8");
			params += projectKeyOrId;
			Gson gson = new Gson();
			String access = username + ":" + password;
			String responseData = "";
			JiraBoardWrapper boardWrapper;
			int startAt = 0;
			int pageSize = 50;

			boardWrapper = new JiraBoardWrapper();
			while (!boardWrapper.getIsLast()) {
				// Example: for key ABC the second request sends
				// ?projectKeyOrId=ABC&startAt=50&maxResults=50.
				responseData = executeJiraGetRequest(jbUrl, access, almAcc,
						params + "&startAt=" + startAt + "&maxResults="
								+ pageSize);
				if (PropertyValidator.isValid(responseData)) {
					gson = new Gson();
					boardWrapper = gson.fromJson(responseData,
							JiraBoardWrapper.class);
					jBoards.addAll(boardWrapper.getValues());
					startAt += pageSize;
				} else {

					LOGGER.error(
							"FAILED: retrieveJiraBoardsByProjectId --> null response.");
					break;

				}
			}

		} else {
			LOGGER.error("ERROR: Invalid Parameter value for projectKeyOrId: "
					+ projectKeyOrId);
			return null;
		}
		return jBoards;
	}

	/**
	 * Every GET in this class goes through here. An invalid account stops the call with
	 * BradevanJiraException code 99999. With a Connect account the request is handed to Connect.
	 * Otherwise the account URL, the path and the parameters are joined, and basic credentials are
	 * rebuilt only when the account has no OAuth token.
	 */
	private String executeJiraGetRequest(String requestUrl, String encoding,
			AlmAccount almAcc, String bodyOrParams) {

		if (PropertyValidator.isValid(almAcc)) {
			if (almAcc.isUsingJiraConnect()) {
				JiraConnect connect = new JiraConnect(requestUrl, "GET");
				// Example: ?startAt=50 reaches Connect as startAt=50. The caller's encoding is not
				// used on this path.
				if (PropertyValidator.isValid(bodyOrParams)) {
					// Connect expects the parameters without the leading '?'
					connect.setParams(bodyOrParams.substring(1));
				}
				return JiraUtils.executeJiraRequestByConnect(connect, almAcc,
						ENV);

			} else {

				// With an OAuth token present, encoding is passed on unchanged, with no
				// decryption.
				if (!PropertyValidator.isValid(almAcc.getJiraOauthToken())) {
					// Passwords may be stored encrypted; keep the raw value if decryption fails
					String decryptedPassword = almAcc.getPassword();
					try {
						decryptedPassword = EncDecUtility
								.decrypt(almAcc.getPassword());
					} catch (Exception e) {

					}
					// The caller's credentials count only if they split on ':' into exactly two
					// parts that both pass isValid. Example: user:secret splits into two parts and
					// is kept. A password holding a colon, as in user:a:b, gives three parts, so
					// the account's own username and decrypted password are used instead.
					boolean isEncodingValid = false;
					if (PropertyValidator.isValid(encoding)) {
						String[] encondings = encoding.split(":");
						if (PropertyValidator.isValid(encondings)
								&& encondings.length == 2
								&& PropertyValidator.isValid(encondings[0])
								&& PropertyValidator.isValid(encondings[1])) {
							isEncodingValid = true;
							// The password half is decrypted when possible. If decryption throws,
							// the value is kept as given, so a plain password passes through as
							// is.
							String _decryptedPassword = encondings[1];
							try {
								_decryptedPassword = EncDecUtility
										.decrypt(_decryptedPassword);
							} catch (Exception e) {

							}
							encoding = encondings[0] + ":"
									+ _decryptedPassword;

						}

					}
					if (!isEncodingValid) {
						encoding = almAcc.getUsername() + ":"
								+ decryptedPassword;
					}
				}
				// Example: for base B and path /rest/api/2/field, null params give
				// B/rest/api/2/field, and ?startAt=50 gives B/rest/api/2/field?startAt=50.
				// Parameters are appended as they are, so they must carry their own '?'.
				String _url = almAcc.getUrl() + requestUrl + ((bodyOrParams != null) ? bodyOrParams : "");
				return JiraUtils.executeJiraGetRequestBasic(_url, encoding,
						almAcc);
			}
		} else {
			LOGGER.error("INVALID AlmAccount.");
			// 99999 is not an HTTP status; it marks an account that failed isValid.
			throw new BradevanJiraException(99999, "INVALID AlmAccount.");
		}

	}

	/**
	 * Returns the issue link types as raw JSON.
	 */
	public String retrieveIssueLinkTypesList(String url, String username,
			String password, AlmAccount almAcc) {
		String _url = "/rest/api/2/issueLinkType";
		String access = username + ":" + password;
		return executeJiraGetRequest(_url, access, almAcc, null);

	}

	/**
	 * Reads a project's statuses per issue type and maps them to JiraIssueType objects. An empty
	 * response gives null. A BradevanJiraException is rethrown, while any other failure is logged
	 * and returns the list as it then stands, which is empty.
	 */
	public List<JiraIssueType> retrieveJiraStatuses(String projectKey, String url,
			String username, String password, AlmAccount almAcc) {
		List<JiraIssueType> jiraIssueTypes = new ArrayList<JiraIssueType>();
		try {
			String access = username + ":" + password;
			String _url = "/rest/api/2/project/" + projectKey + "/statuses";
			String responseData = executeJiraGetRequest(_url, access, almAcc,
					null);
			if (PropertyValidator.isValid(responseData)) {
				jiraIssueTypes = new ArrayList<>();
				Gson gson = new Gson();
				TypeToken<Collection<JiraIssueType>> T = new TypeToken<Collection<JiraIssueType>>() {
				};
				Collection<JiraIssueType> stories = gson.fromJson(responseData,
						T.getType());
				jiraIssueTypes = new ArrayList<>(stories);
			} else {
				jiraIssueTypes = null;
				LOGGER.error("FAILED: retrieveJiraStatuses --> invalid responseData");
			}

		} catch (BradevanJiraException ex) {
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("FAILED: retrieveJiraStatuses -->" + ex.getMessage(), ex);
		}
		return jiraIssueTypes;

	}

	/**
	 * Builds the user list for an account, and it proceeds only when a groupuserpicker search for
	 * userToGet returns data. The list comes from the user search first; if that gives nothing, it
	 * comes from the jira-users group, or from jira-software-users when that group has no items.
	 * Members of administrators, or of site-admins, are then appended. The picker query is
	 * URL-encoded.
	 */
	public List<JiraUser> retrieveJiraUser(String url, String userToGet, String uid,
			String pass, AlmAccount almAcc)
			throws BradevanJiraException {
		JiraData jiraData = new JiraData();
		try {
			Gson gson = new Gson();

			String access = uid + ":" + pass;
			String responseData = executeJiraGetRequest(
					"/rest/api/2/groupuserpicker", access, almAcc,
					"?query=" + URLEncoder.encode(userToGet, "UTF-8"));

			JiraUserGroupSearch jUsrGs;
			JiraUser loginUser = null;

			if (PropertyValidator.isValid(responseData)) {
				jUsrGs = gson.fromJson(responseData, JiraUserGroupSearch.class);
				if (PropertyValidator.isValid(jUsrGs.getUsers())
						&& PropertyValidator.isValid(jUsrGs.getUsers().getUsers())) {
					JiraUsersSearch jus = jUsrGs.getUsers();
					loginUser = jus.getUsers().get(0);

				}

				jiraData = new JiraData();

				List<JiraUser> jUsers = retrieveAllJiraUsers(url, uid, pass,
						almAcc);

				if (PropertyValidator.isValid(jUsers)) {
					jiraData.setjUsers(jUsers);

				} else {
					// Fall back to group membership, then add administrators
					JiraUserGroup jGroup = retrieveJiraUsers(url, uid, pass,
							"jira-users", almAcc);
					if (!PropertyValidator.isValid(jGroup)
							|| !PropertyValidator.isValid(jGroup.getUsers())
							|| !PropertyValidator
									.isValid(jGroup.getUsers().getItems())) {
						jGroup = retrieveJiraUsers(url, uid, pass,
								"jira-software-users", almAcc);
					}
					// A group that is valid but has no users object makes getItems fail here. The
					// catch below then returns null.
					if (PropertyValidator.isValid(jGroup)) {
						jiraData.setjUsers(jGroup.getUsers().getItems());
					}

					JiraUserGroup jAdminGroup = retrieveJiraUsers(url, uid,
							pass, "administrators", almAcc);
					List<JiraUser> adminUsers = new ArrayList<JiraUser>();

					if (!PropertyValidator.isValid(jAdminGroup)
							|| !PropertyValidator.isValid(jAdminGroup.getUsers())
							|| !PropertyValidator.isValid(
									jAdminGroup.getUsers().getItems())) {
						jAdminGroup = retrieveJiraUsers(url, uid, pass,
								"site-admins", almAcc);
					}
					if (PropertyValidator.isValid(jAdminGroup)) {
						adminUsers.addAll(jAdminGroup.getUsers().getItems());
					}

					// An admin is appended only when contains, which uses JiraUser's equals,
					// reports it absent from the list.
					if (PropertyValidator.isValid(adminUsers)) {
						for (JiraUser adminUser : adminUsers) {
							if (!jiraData.getjUsers().contains(adminUser)) {
								jiraData.getjUsers().add(adminUser);
							}
						}
					}

				}
				jiraData.setCompanyUrl(url);

			} else {
				jiraData = null;
			}

		} catch (BradevanJiraException vex) {
			jiraData = null;
			throw vex;
		} catch (Exception ex) {
			jiraData = null;

			LOGGER.error(
					"Error while sending email :" + StringUtils.getTraceString(ex));

		}

		// null covers both a picker with no data and a logged failure. A BradevanJiraException is
		// rethrown above instead.
		return jiraData != null ? jiraData.getjUsers() : null;

	}

	/**
	 * Returns the raw groupuserpicker answer for the encoded query. A BradevanJiraException is
	 * rethrown; other failures are logged and give null.
	 */
	public String searchJiraUsers(String query, String uid, String pass,
			AlmAccount almAcc) {
		String access = uid + ":" + pass;
		try {
			String responseData = executeJiraGetRequest(
					"/rest/api/2/groupuserpicker", access, almAcc,
					"?query=" + URLEncoder.encode(query, "UTF-8"));
			return responseData;
		} catch (BradevanJiraException ex) {
			LOGGER.error(
					"Error while searchJiraUsers :" + StringUtils.getTraceString(ex));
			throw ex;
		} catch (Exception ex) {
			LOGGER.error(
					"Error while searchJiraUsers :" + StringUtils.getTraceString(ex));
			return null;
		}

	}

	/**
	 * Looks a user up by accountId, URL-encoded. Every failure, Jira ones included, is logged and
	 * gives null.
	 */
	public String retrieveJiraUserById(String userId, String uid, String pass,
			AlmAccount almAcc) {
		try {

			String access = uid + ":" + pass;
			String responseData = executeJiraGetRequest("/rest/api/2/user",
					access, almAcc,
					"?accountId=" + URLEncoder.encode(userId, "UTF-8"));
			return responseData;

		} catch (Exception ex) {
			LOGGER.error(
					"Error while sending email :" + StringUtils.getTraceString(ex));
			return null;
		}

	}

	/**
	 * Reads one group with its users expanded. The group name goes into the query without
	 * encoding. Returns null for an invalid name or an empty response, and lets request exceptions
	 * propagate to retrieveJiraUser.
	 */
	private JiraUserGroup retrieveJiraUsers(String orgUrl, String uid, String pass,
			String jiraGroupName, AlmAccount almAcc) {
		String responseData;
		Gson gson;
		JiraUserGroup jiraUserGroup = null;
		if (PropertyValidator.isValid(jiraGroupName)) {
			String access = uid + ":" + pass;
			responseData = executeJiraGetRequest("/rest/api/2/group", access,
					almAcc, "?groupname=" + jiraGroupName + "&expand=users");

			if (PropertyValidator.isValid(responseData)) {
				gson = new Gson();
				jiraUserGroup = gson.fromJson(responseData,
						JiraUserGroup.class);

			}
		}
		return jiraUserGroup;

	}

	/**
	 * Asks the user search for up to 1000 users, inactive ones included. The username parameter is
	 * the percent sign, which URLEncoder turns into %25. An empty response or any failure gives
	 * null, which makes retrieveJiraUser fall back to group membership.
	 */
	private List<JiraUser> retrieveAllJiraUsers(String url, String uid, String pass,
			AlmAccount almAcc) {
		String responseData;
		Gson gson;
		List<JiraUser> jiraUserList = new ArrayList<JiraUser>();
		try {
			String access = uid + ":" + pass;
			responseData = executeJiraGetRequest(
					"/rest/api/2/user/search", access, almAcc,
					"?startAt=0&maxResults=1000&includeInactive=true&username="
							+ URLEncoder.encode("%", "UTF-8"));
			LOGGER.trace(responseData);
			if (PropertyValidator.isValid(responseData)) {
				TypeToken<Collection<JiraUser>> T = new TypeToken<Collection<JiraUser>>() {
				};

				gson = new Gson();
				jiraUserList = gson.fromJson(responseData, T.getType());

			} else {
				jiraUserList = null;
			}

		} catch (Exception ex) {
			jiraUserList = null;

			LOGGER.error(
					"Error while sending email :" + StringUtils.getTraceString(ex));

		}

		return jiraUserList;

	}

	/**
	 * Searches the user picker with the URL-encoded email, capped at 5 matches, and returns the
	 * first. A null email, an empty response, no users or any logged failure all give null.
	 */
	public JiraUser retrieveJiraUserByEmailId(String userEmailId, String uid, String pass,
			AlmAccount almAcc) {

		String responseData;
		Gson gson;
		JiraUserSearch jiraUserList = null;

		try {
			if (userEmailId == null) {
				return null;
			}

			String access = uid + ":" + pass;
			responseData = executeJiraGetRequest(
					"/rest/api/2/user/picker", access, almAcc,
					"?query=" + URLEncoder.encode(userEmailId, "UTF-8") + "&maxResults=5");
			LOGGER.trace(responseData);
			if (PropertyValidator.isValid(responseData)) {
				gson = new Gson();
				jiraUserList = gson.fromJson(responseData,
						JiraUserSearch.class);

				if (!PropertyValidator.isValid(jiraUserList.getUsers())) {
					return null;
				}

				return jiraUserList.getUsers().get(0);

			} else {
				jiraUserList = null;
			}

		} catch (Exception ex) {
			jiraUserList = null;

			LOGGER.error(
					"Error while sending email :" + StringUtils.getTraceString(ex));

		}

		return null;
	}

	/**
	 * Builds a search body that pages by offset. A value of -1 for startAt or pageSize leaves that
	 * key out. preview asks for three fields. A valid fields list asks for nine fixed names plus
	 * each non-null field's id. Otherwise *all is requested.
	 */
	private JSONObject constructRequestBodyForJiraSearch(String jql, int startAt,
			int pageSize, List<JiraField> fields, boolean preview) {
		try {

			JSONArray fieldsJsonArr = new JSONArray();
			if (preview) {
				fieldsJsonArr.put("project");
				fieldsJsonArr.put("summary");
				fieldsJsonArr.put("issuelinks");
			} else if (PropertyValidator.isValid(fields)) {
				fieldsJsonArr.put("key");
				fieldsJsonArr.put("id");
				fieldsJsonArr.put("summary");
				fieldsJsonArr.put("project");
				fieldsJsonArr.put("status");
				fieldsJsonArr.put("issuetype");
				fieldsJsonArr.put("fixVersions");
				fieldsJsonArr.put("duedate");
				fieldsJsonArr.put("issuelinks");
				// Ids are appended after the fixed names with no removal of duplicates, so a field
				// whose id is summary appears twice.
				for (JiraField field : fields) {
					if (field != null) {
						fieldsJsonArr.put(field.getId());
					}
				}
			} else {
				fieldsJsonArr.put("*all");
			}

			JSONObject body = new JSONObject();
			body.put("jql", jql);

			// Example: startAt 0 and pageSize 100 give startAt 0 and maxResults 100 in the body,
			// while -1 and -1 give neither key.
			if (startAt != -1) {
				body.put("startAt", startAt);
			}
			if (pageSize != -1) {
				body.put("maxResults", pageSize);
			}

			body.put("fields", fieldsJsonArr);
			// validateQuery is sent as the string false, not a JSON boolean.
			body.put("validateQuery", "false");
			return body;

		} catch (JSONException e) {
			LOGGER.error("constructRequestBodyForJira -->Caught JSONException", e);
			return null;
		}
	}

	/**
	 * Makes the same field choice as constructRequestBodyForJiraSearch, but pages by token. It
	 * sends no startAt and sets fieldsByKeys to true. A pageSize of -1 leaves out maxResults. A
	 * JSONException is logged and yields null.
	 */
	public JSONObject buildPayloadForJiraSerach(String jql, List<JiraField> fields, int pageSize,
			String nextPageToken, boolean preview) {
		try {

			JSONArray fieldsJsonArr = new JSONArray();
			if (preview) {
				fieldsJsonArr.put("project");
				fieldsJsonArr.put("summary");
				fieldsJsonArr.put("issuelinks");
			} else if (PropertyValidator.isValid(fields)) {
				fieldsJsonArr.put("key");
				fieldsJsonArr.put("id");
				fieldsJsonArr.put("summary");
				fieldsJsonArr.put("project");
				fieldsJsonArr.put("status");
				fieldsJsonArr.put("issuetype");
				fieldsJsonArr.put("fixVersions");
				fieldsJsonArr.put("duedate");
				fieldsJsonArr.put("issuelinks");
				for (JiraField field : fields) {
					if (field != null) {
						fieldsJsonArr.put(field.getId());
					}
				}
			} else {
				fieldsJsonArr.put("*all");
			}

			JSONObject body = new JSONObject();
			body.put("jql", jql);

			if (pageSize != -1) {
				body.put("maxResults", pageSize);
			}

			body.put("fields", fieldsJsonArr);
			body.put("fieldsByKeys", true);
			// org.json's put removes the key when given null, so a first-page body with a null
			// token carries no nextPageToken at all.
			body.put("nextPageToken", nextPageToken);
			return body;

		} catch (JSONException e) {
			LOGGER.error("constructRequestBodyForJira -->Caught JSONException", e);
			return null;
		}
	}

	/**
	 * Parses the board configuration into a JiraBoardConfig. Returns null for an empty response or
	 * after any logged failure.
	 */
	public JiraBoardConfig retrieveJiraBoardConfig(String boardId, String url,
			String username, String password, AlmAccount almAcc) {
		Gson gson = new Gson();
		JiraBoardConfig jiraBoardConfig = null;
		try {
			String boardConfigResult = retrieveBoardConfig(boardId, null, username,
					password, almAcc);
			if (PropertyValidator.isValid(boardConfigResult)) {
				jiraBoardConfig = gson
						.fromJson(boardConfigResult, JiraBoardConfig.class);
			}
		} catch (Exception ex) {
			LOGGER.error(
					"FAILED: retrieveJiraBoardConfig -->" + ex.getMessage(),
					ex);
		}
		return jiraBoardConfig;
	}

	/**
	 * Reads one sprint. It returns null when the response fails isValid and lets request
	 * exceptions propagate.
	 */
	public JiraSprint retrieveSprintDetails(String sprintId, String url,
			String username, String password, AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/sprint/" + sprintId;
		LOGGER.info("URL: " + _url);
		String access = username + ":" + password;
		JiraSprint jiraSprint = null;
		Gson gson = new Gson();
		String result = executeJiraGetRequest(_url, access, almAcc, null);
		if (PropertyValidator.isValid(result)) {
			jiraSprint = gson.fromJson(result, JiraSprint.class);
		}

		return jiraSprint;

	}

	/**
	 * Makes one request per id, in list order. A null from retrieveSprintDetails is kept as a null
	 * entry, so the result has as many entries as sprintIds.
	 */
	public List<JiraSprint> retrieveBoardSprintById(ArrayList<String> sprintIds,
			String url, String username, String password, AlmAccount almAcc) {
		List<JiraSprint> jSprints = new ArrayList<JiraSprint>();
		for (String sprintId : sprintIds) {

			jSprints.add(retrieveSprintDetails(sprintId, url, username, password,
					almAcc));
		}

		return jSprints;
	}

	/**
	 * Reads the issues of one board sprint in a single request with no paging parameters. Returns
	 * the parsed JiraSearch2, or null for an empty response.
	 */
	public JiraSearch2 retrieveJiraBoardIssuesForSprint(String boardId,
			String sprintId, String url, String username, String password,
			AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/board/" + boardId + "/sprint/" + sprintId
				+ "/issue";
		LOGGER.info("URL: " + _url);
		String access = username + ":" + password;
		JiraSearch2 jiraBoardIssuesForSprint = null;
		Gson gson = new Gson();
		String result = executeJiraGetRequest(_url, access, almAcc, null);
		if (PropertyValidator.isValid(result)) {
			jiraBoardIssuesForSprint = gson.fromJson(result,
					JiraSearch2.class);
		}
		return jiraBoardIssuesForSprint;

	}

	/**
	 * The board's sprint list serves only as a gate: when it fails isValid, no issues are
	 * requested. The ids are not checked against that list. Each id gets one request, null results
	 * are kept, and a failure of the sprint lookup propagates.
	 */
	public List<JiraSearch2> retrieveBoardIssuesForSprint(String boardId,
			ArrayList<String> sprintIds, String url, String username, String password,
			AlmAccount almAcc) {
		List<JiraSprint> boardSprints = retrieveJiraBoardFutureSprints(boardId,
				url, username, password, almAcc);
		List<JiraSearch2> jiraBoardIssuesForSprint = new ArrayList<JiraSearch2>();
		if (PropertyValidator.isValid(boardSprints)) {
			for (String sprintId : sprintIds) {

				jiraBoardIssuesForSprint
						.add(retrieveJiraBoardIssuesForSprint(boardId, sprintId,
								url, username, password, almAcc));
			}
		}
		return jiraBoardIssuesForSprint;
	}

	/**
	 * Reads the board backlog in one request with no paging parameters. Returns the parsed
	 * JiraSearch2, or null for an empty response.
	 */
	public JiraSearch2 retrieveBoardBacklogIssues(String boardId, String url,
			String username, String password, AlmAccount almAcc) {
		String bcUrl = "/rest/agile/1.0/board/" + boardId + "/backlog";
		LOGGER.info("URL: " + bcUrl);
		String access = username + ":" + password;
		JiraSearch2 jiraBoardConfig = null;
		Gson gson = new Gson();
		String result = executeJiraGetRequest(bcUrl, access, almAcc, null);
		if (PropertyValidator.isValid(result)) {
			jiraBoardConfig = gson.fromJson(result, JiraSearch2.class);
		}

		return jiraBoardConfig;
	}

	/**
	 * Wraps the single backlog result in a list with one entry, which may be null.
	 */
	public List<JiraSearch2> retrieveIssuesForBacklog(String boardId, String url,
			String username, String password, AlmAccount almAcc) {
		List<JiraSearch2> issuesForBacklog = new ArrayList<JiraSearch2>();
		issuesForBacklog
				.add(retrieveBoardBacklogIssues(boardId, url, username, password,
						almAcc));
		return issuesForBacklog;
	}
}
