/*
 * Builds JSON request bodies from a field map and sends them to Jira's REST endpoints to create,
 * update, transition and link issues, manage sprints, versions and webhooks, and link requirements
 * through SynapseRT paths. Callers pass a Map keyed by names such as "title", "duedate", "sprint"
 * and "Story Points", plus an AlmAccount stored under "almAccount". constructRequestBodyForJira
 * turns that map into plain field values for creation, and constructUpdateRequestBodyForJira into
 * "set"/"add"/"remove" operation arrays for edits. Both read per-account custom field ids and
 * per-project skip rules from the repositories. Every HTTP call goes through JiraUtils with a
 * relative path, the account and the injected Environment. Issue create and update retry once with
 * a reduced field set when the first call returns null.
 */
package com.bradevan.safe.alm.jira;

import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.WebhookVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ExportUtil {
    
    /**
     * Repository injected by Spring; within this class it is reached through the getter and setter
     * further down.
     */
    @Autowired
    private AlmAccountRepository almAccountRepository;
    
    /**
     * Looked up by account id and project key to read a project's style ("next-gen" or not) and
     * its list of fields that must not be synced per issue type.
     */
    @Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;
    
    /**
     * Resolves the per-account Jira ids of custom fields such as the sprint field, the epic link
     * field and the "Story Points" field.
     */
    @Autowired
    private JiraFieldRepository jiraFieldRepository;
    
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportUtil.class);

	
	/**
	 * Handed unchanged to every JiraUtils request method as its last argument.
	 */
	@Autowired
	private Environment ENV;

    
    /**
     * Detaches a requirement from its parent in SynapseRT by posting {"currentReqkey": childKey}.
     * Returns the raw response text, or null when the request throws, because the exception is
     * logged and swallowed.
     */
    public String deleteParentRequirementFromSynapseRT(String childRequirementKey, AlmAccount almAccount)
    {
    	String _url = "/rest/synapse/latest/requirementMember/deleteParent";
    	JSONObject requestBody = getJsonObject("currentReqkey", childRequirementKey);
    	String response = null;
    	try {
    		LOGGER.debug(requestBody.toString());
    		// The account's own username and password are used here, unlike the issue methods,
    		// which take credentials as separate arguments.
    		response = JiraUtils.executeJiraPostRequest(_url,almAccount.getUsername(),almAccount.getPassword(),almAccount, requestBody.toString(),"",ENV);
    	} catch (Exception ex) {
			LOGGER.error("SynapseRT :: while deleting parent.", ex);
		}
    	
    	return response;
    }
    
    //creates link from another requirement
    public String addChildRequirementToSynapseRT(String parentRequirementKey, String childRequirementKey, AlmAccount almAccount)
    {
    	// The parent key goes in the path and the child travels as a one-element array, for
    	// example {"requirementKeys":["REQ-2"]} posted to .../requirement/REQ-1/addChildren.
    	String _url = "/rest/synapse/latest/public/requirement/"+parentRequirementKey+"/addChildren";
    	List<String> childKeys = new ArrayList<String>();
    	childKeys.add(childRequirementKey);
    	String response = null;
    	try {
    		JSONObject requestBody = getJsonObject("requirementKeys",new JSONArray(childKeys));
    		LOGGER.debug(requestBody.toString());
    		// Any exception, including JSON building errors, is logged and leaves response null.
    		response = JiraUtils.executeJiraPostRequest(_url,almAccount.getUsername(),almAccount.getPassword(),almAccount, requestBody.toString(),"",ENV);
    	} catch (Exception ex) {
			LOGGER.error("SynapseRT :: while creating parent link", ex);
		}
    	
    	return response;
    }
    
    
    /**
     * Creates one issue by POSTing {"fields": {...}} built from fieldsToSet and any mandatory
     * field mappings. Returns the response text, the retry's response when the first call yields
     * null, or null when nothing was sent because the map was null or empty or the body could not
     * be built.
     */
    public String createJiraIssue(String url, String username, String password, Map<String, Object> fieldsToSet, List<ItemJiraFieldMap> jiraMandatoryFields) {
		String _url = "/rest/api/latest/issue/";
		JSONObject requestBody =new JSONObject();
		Boolean sendRequest = Boolean.FALSE;
		try {
			// An empty or null map means no request is made at all, so the method falls through to
			// return null.
			if(null != fieldsToSet && !fieldsToSet.isEmpty())
			{
			 JSONObject fields = constructRequestBodyForJira(fieldsToSet, jiraMandatoryFields);
		     requestBody.put("fields", fields);
		     sendRequest = Boolean.TRUE;
			}
		} catch (JSONException e) {
			LOGGER.error("JSONException while creating request for Issue creation in JIRA.", e);
		}
		
		if(sendRequest)
		{
			String param="";
			// Chooses the notifyUsers query string: "?notifyUsers=true" when the map holds true or
			// lacks the key entirely, and "?notifyUsers=false" when the key is present with any
			// other value.
			if(PropertyValidator.isValid(fieldsToSet.get("notifyUsers")) &&  (Boolean)fieldsToSet.get("notifyUsers")==true)
				param = param + "?notifyUsers=true";
			else if(!fieldsToSet.containsKey("notifyUsers"))
				param = param + "?notifyUsers=true";
			else
				param = param + "?notifyUsers=false";
			
			// The map must carry the AlmAccount under "almAccount"; constructRequestBodyForJira
			// depends on it in the same way.
			AlmAccount almAcc = (AlmAccount) fieldsToSet.get("almAccount"); 
			LOGGER.debug(requestBody.toString());
			String response = JiraUtils.executeJiraPostRequest(_url, username, password, almAcc, requestBody.toString(), param,ENV);
			
		        try {
		        // A null first response triggers one retry. Due date, story points and sprint are
		        // dropped because they are the fields most likely to be rejected for a given
		        // project or issue type.
		        if(null == response && null != fieldsToSet && !fieldsToSet.isEmpty()) {
		        	// These removals change the caller's map, so the caller sees the reduced map
		        	// after a failed first attempt.
		        	fieldsToSet.remove("duedate");
		        	fieldsToSet.remove("Story Points");
		        	fieldsToSet.remove("sprint");
		        	// The retry omits the mandatory field mappings and sends no notifyUsers
		        	// parameter, so only the values left in the map are posted.
		        	JSONObject fields = constructRequestBodyForJira(fieldsToSet, null);
		        	requestBody.put("fields", fields);
		        	return JiraUtils.executeJiraPostRequest(_url, username, password,almAcc, requestBody.toString(), null,ENV);
		        }
		   } catch (JSONException e) {
			LOGGER.error("JSONException while creating request for Issue creation in JIRA. SECOND ATTEMPT", e);
		   }
		   
		   return response;
		}
		
		return null;

	}


	/**
	 * Registers a webhook by serialising the WebhookVO with Gson and posting it. The server
	 * webhook path is used unless the account's OAuth token reports a cloud instance.
	 */
	public String createWebhookInJira(WebhookVO webhook, AlmAccount almAccount) {
		String _url = "/rest/webhooks/1.0/webhook";
		// The token is checked before isCloud() is called on it, so accounts without a token keep
		// the server path.
		if(PropertyValidator.isValid(almAccount.getJiraOauthToken()) && almAccount.getJiraOauthToken().isCloud())
		{
          _url = "/rest/api/3/webhook";
		}
    	Gson gson = new Gson();
		return JiraUtils.executeJiraPostRequest(_url, almAccount.getUsername(), almAccount.getPassword(),almAccount, gson.toJson(webhook, WebhookVO.class), null,ENV);
	}
	
	
	/**
	 * Edits an existing issue with PUT to /issue/{issueId}. The body is built as operation arrays
	 * and sent under "update", or under "fields" when isNextGenUpdate is true. The rules for the
	 * return value, notifyUsers and the retry mirror createJiraIssue.
	 */
	public String updateIssueInJira(String issueId, String url, String username, String password, Map<String, Object> fieldsToSet, List<ItemJiraFieldMap> jiraMandatoryFields, boolean isNextGenUpdate) {
		String _url = "/rest/api/latest/issue/" + issueId;
		JSONObject requestBody = new JSONObject();
		Boolean sendRequest = Boolean.FALSE;
		try {
			// A request is sent if either the map has entries or mandatory field mappings are
			// present.
			if((null != fieldsToSet && !fieldsToSet.isEmpty()) || (PropertyValidator.isValid(jiraMandatoryFields))) {
				JSONObject fields = constructUpdateRequestBodyForJira(fieldsToSet, jiraMandatoryFields);
				if(isNextGenUpdate)
					requestBody.put("fields", fields);
				else
					requestBody.put("update", fields);
				sendRequest = Boolean.TRUE;
			}
		} catch (JSONException e) {
			LOGGER.error("JSONException while creating request for Issue updation in JIRA.", e);
		}
		
		if (sendRequest) {
			String param = "";
			if (PropertyValidator.isValid(fieldsToSet.get("notifyUsers")) &&  (Boolean) fieldsToSet.get("notifyUsers") == true) {
				param = param + "?notifyUsers=true";
			} else if (!fieldsToSet.containsKey("notifyUsers")) {
				param = param + "?notifyUsers=true";
			} else {
				param = param + "?notifyUsers=false";
			}
			// The account for the request comes from the map, not from the username and password
			// arguments.
			AlmAccount almAccount = (AlmAccount) fieldsToSet.get("almAccount"); 
			LOGGER.debug("updateIssueInJira --> "+requestBody.toString());
			String response = JiraUtils.executeJiraPutRequest(_url, username, password,almAccount, requestBody.toString(), param,ENV);
			// On a null response the body is rebuilt without due date, story points and sprint and
			// sent once more with no query parameter.
			if(null == response) {
				// ATTEMPT AGAIN with basic attributes.
				LOGGER.debug("First attempt FAILED::::::::Going to attempt EDIT with basic attributes."+response);
				try {
			        if(null != fieldsToSet && !fieldsToSet.isEmpty()) {
			        	// As in createJiraIssue, these keys are removed from the caller's map.
			        	fieldsToSet.remove("duedate");
			        	fieldsToSet.remove("Story Points");
			        	fieldsToSet.remove("sprint");
			        	JSONObject fields = constructUpdateRequestBodyForJira(fieldsToSet, jiraMandatoryFields);
			        	// The retry always wraps the rebuilt fields under "update", whatever
			        	// isNextGenUpdate was, and it overwrites any "update" key already in
			        	// requestBody.
			        	requestBody.put("update", fields);
			        	return JiraUtils.executeJiraPutRequest(_url, username, password, almAccount, requestBody.toString(), "",ENV);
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
	 * Moves an issue through a workflow transition by posting {"transition":{"id":transitionId}}
	 * to the issue's transitions path. notifyUserInJira is not read, and null is returned only if
	 * the body could not be built.
	 */
	public String doTransitionInJira(String transitionId, String issueId, String url, String username, String password,
			AlmAccount almAcc, Boolean notifyUserInJira) {
		String _url = "/rest/api/latest/issue/" + issueId + "/transitions";
		JSONObject requestBody = new JSONObject();
		Boolean sendRequest = Boolean.FALSE;
		try {
			JSONObject fields = getJsonObject("id",transitionId);
			requestBody.put("transition", fields);
			sendRequest = Boolean.TRUE;
		} catch (JSONException e) {
			LOGGER.error("JSONException while creating request for Issue transition in JIRA.", e);
		}
		
		if(sendRequest)
		{
			LOGGER.debug(requestBody.toString());
			String response = JiraUtils.executeJiraPostRequest(_url, username, password,almAcc, requestBody.toString(), null,ENV);
			return response;
		}
		return null;
	}


	/**
	 * Writes the sprint id as an Integer under the account's sprint custom field id, for example
	 * sprintId "42" becomes fields[<sprint field id>] = 42.
	 */
	public void putSprintInJSON(JSONObject fields, String sprintId, String almAccountId)
	{
		// The sprint field is found by its custom schema type rather than by name, so it resolves
		// even if the field has been renamed in Jira.
		JiraField jspField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-sprint", almAccountId);
		try
		{
			// A missing sprint field or a non-numeric sprint id throws here and is silently
			// ignored, leaving the sprint out of the body.
			fields.put(jspField.getJiraId(), new Integer(sprintId));
		}
		catch (Exception ex)
		{
		}
	}
	/**
	 * Translates the caller's field map into the "fields" object Jira expects on creation. Each
	 * known key is mapped to its Jira shape, dates are formatted, custom fields are resolved per
	 * account, and mandatory field mappings are appended after the loop. Returns null for a null
	 * or empty map or on a JSONException.
	 */
	private JSONObject constructRequestBodyForJira(Map<String, Object> fieldsToSet, List<ItemJiraFieldMap> jiraMandatoryFields) {
		try
		{
	        if(null == fieldsToSet || fieldsToSet.isEmpty())
	           return null;
	        AlmAccount almAccount = (AlmAccount) fieldsToSet.get("almAccount");
	        String projectKey1 = (String) fieldsToSet.get("project");
			// The project key used here comes from the "project" entry, while the update builder
			// reads "projectKey". The result may be null, and every use below checks it first.
			JiraProjectIssueTypes projectIssueTypes = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKey(almAccount.getId(), projectKey1);
	        
	        JSONObject fields = new JSONObject();
			// Each key is tested against every branch in turn, and the epic check at the end runs
			// for each key, so the account's epic link label must be non-null.
			for (String key : fieldsToSet.keySet()) {
				// A single version id becomes a one-element array, for example "10001" gives
				// "versions":[{"id":"10001"}].
				if("versions".equals(key))
				{
					String versionId = (String) fieldsToSet.get(key);
					if (PropertyValidator.isValid(versionId))
					{
						JSONArray verArr = new JSONArray();
						verArr.put(getJsonObject("id", versionId));
						fields.put("versions", verArr);
					}
				}
				
				if("fixVersions".equals(key))
				{
					String versionId = (String) fieldsToSet.get(key);
					if (PropertyValidator.isValid(versionId))
					{
						JSONArray verArr = new JSONArray();
						verArr.put(getJsonObject("id", versionId));
						fields.put("fixVersions", verArr);
					}
				}
				
				// The project is referenced by key and the issue type below by id, which is the
				// form the create endpoint accepts.
				if ("project".equals(key)) {
					String projectKey = (String) fieldsToSet.get(key);
					if (PropertyValidator.isValid(projectKey))
						fields.put("project", getJsonObject("key", projectKey));
				}
					

				if ("issuetype".equals(key)) {
					String issueTypeId = (String) fieldsToSet.get(key);
					if (PropertyValidator.isValid(issueTypeId))
						fields.put("issuetype", getJsonObject("id", issueTypeId));
				}

				// A field is skipped for an issue type when the project's skip list contains
				// "<issuetypeId>_<fieldName>". For example, issue type "10002" with
				// "10002_duedate" listed leaves the due date out.
				if ("duedate".equals(key)) {
					if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields()))
			        {
			        	String issutypeId = (String) fieldsToSet.get("issuetype");
			        	if(projectIssueTypes.getSkipSyncFields().contains(issutypeId+"_"+"duedate"))
			        		continue;
			        }
					// The account's configured due date field overrides the standard "duedate"
					// key, so the date can land in a custom field instead.
					JiraField dueDateField = almAccount.getDueDateField();
					//default field name when no Jira field is configured
					String dueDateStr ="duedate";  
					if (PropertyValidator.isValid(dueDateField))
						dueDateStr = dueDateField.getId();

					Date duedate = (Date) fieldsToSet.get(key);
					if (PropertyValidator.isValid(duedate)) {
						// The pattern produces a timestamp with a numeric zone offset such as
						// +0530. SimpleDateFormat is created per use, which also avoids sharing a
						// formatter across threads.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						String dateStr = sdf.format(duedate);
						fields.put(dueDateStr, dateStr);
					}
				} // duedate
				
				// Same skip rule, field selection and formatting as duedate, but with the
				// account's start date field and "startDate" as the default key.
				if ("startDate".equals(key)) {
					if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields()))
			        {
			        	String issutypeId = (String) fieldsToSet.get("issuetype");
			        	if(projectIssueTypes.getSkipSyncFields().contains(issutypeId+"_"+"startDate"))
			        		continue;
			        }
					JiraField startDateField = almAccount.getStartDateField();
					//default field name when no Jira field is configured
					String startDateStr ="startDate"; 
					if (PropertyValidator.isValid(startDateField))
						startDateStr = startDateField.getId();

					Date startdate = (Date) fieldsToSet.get(key);
					if (PropertyValidator.isValid(startdate)) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						String dateStr = sdf.format(startdate);
						fields.put(startDateStr, dateStr);
					}
				} // startDate
				
				// Same handling again for the end date, defaulting to the "endDate" key when the
				// account has no end date field.
				if ("endDate".equals(key)) {
					if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields()))
			        {
			        	String issutypeId = (String) fieldsToSet.get("issuetype");
			        	if(projectIssueTypes.getSkipSyncFields().contains(issutypeId+"_"+"endDate"))
			        		continue;
			        }
					JiraField endDateField = almAccount.getEndDateField();
					//default field name when no Jira field is configured
					String endDateStr ="endDate"; 
					if (PropertyValidator.isValid(endDateField))
						endDateStr = endDateField.getId();

					Date enddate = (Date) fieldsToSet.get(key);
					if (PropertyValidator.isValid(enddate)) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						String dateStr = sdf.format(enddate);
						fields.put(endDateStr, dateStr);
					}
				} // endDate

				// The map's "title" is Jira's summary and is written even when it is null or
				// empty.
				if ("title".equals(key)) {
					String title = (String) fieldsToSet.get(key);
					fields.put("summary", title);
				}
				if ("description".equals(key)) {
				    String title = (String) fieldsToSet.get(key);
				    fields.put("description", title);
				}
				// Sub-task style parent link by key; the value is not validated, so a null key
				// yields a parent object without a key.
				if ("parent".equals(key)) {
				   	String parentKey = (String) fieldsToSet.get(key);
					JSONObject parentObject = new JSONObject();
					parentObject.put("key", parentKey);
					fields.put("parent", parentObject);
				}
				
				// A non-numeric board id is dropped silently, because the parse exception is
				// caught and ignored.
				if ("boardId".equals(key)) {
					String boardId = (String) fieldsToSet.get(key);
					try
					{
						fields.put("boardId", new Integer(boardId));
					}
					catch (Exception ex)
					{
					}

				}
				if ("sprint".equals(key)) {
					
					// The sprint custom field is looked up with the map's "AlmAccountId" string,
					// not with the AlmAccount object.
					putSprintInJSON(fields, (String) fieldsToSet.get(key), (String) fieldsToSet.get("AlmAccountId"));
				}
				// The key match ignores case, so "story points" is also accepted. The target field
				// is resolved in order: account story point field, then the next-gen field for
				// next-gen projects when configured, then a lookup by the name "Story Points".
				if ("Story Points".equalsIgnoreCase(key)) {
					
					JiraField storyPointField = almAccount.getStoryPointField();
					String storyPointFieldKey ="Story Points";
					
					// Next-gen projects use a different story point field, so the project style
					// decides which account field applies.
					if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getStyle()) && "next-gen".equals(projectIssueTypes.getStyle()) && PropertyValidator.isValid(almAccount.getNextGenStoryPointField()))
					{
						storyPointField = almAccount.getNextGenStoryPointField();
					}
					
					if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields()))
			        {
			        	String issutypeId = (String) fieldsToSet.get("issuetype");
			        	if(projectIssueTypes.getSkipSyncFields().contains(issutypeId+"_"+"Story Points"))
			        		continue;
			        }
					// The lookup by name only happens when no configured field was found.
					if (!PropertyValidator.isValid(storyPointField))
						storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points",(String) fieldsToSet.get("AlmAccountId"));
					Double storyPoints = (Double) fieldsToSet.get(key);
					try
					{
						// The value must be a Double in the map. If no field could be resolved,
						// getJiraId() throws and the points are silently left out.
						fields.put(storyPointField.getJiraId(), storyPoints);
					}
					catch (Exception ex)
					{
					}

				}
				
				//this block is for epic
				if (almAccount.getJiraEpicLinkLabel().equals(key))
				{
					// The epic link field is resolved by its custom schema type, and the raw map
					// value, usually an epic key, is written under that field's id.
					JiraField epicField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-link", (String) fieldsToSet.get("AlmAccountId"));
					
					fields.put(epicField.getJiraId(), (String) fieldsToSet.get(key));
				}
			}//end of fieldSet loop

			//adding JIRA mandatory field to save
			if(PropertyValidator.isValid(jiraMandatoryFields))
			{
				// Mandatory mappings carry a type tag and a string value, and are parsed into the
				// matching JSON type. Each mapping has its own try, so one bad value is logged and
				// skipped without stopping the rest.
				for (ItemJiraFieldMap itemJiraFieldMap : jiraMandatoryFields) 
				{
					try
					{
						// A "JSONArray" value must be valid JSON array text, for example
						// "[{\"id\":\"1\"}]", or the parse throws and the mapping is skipped.
						if(itemJiraFieldMap.getType().equals("JSONArray"))
						{
							fields.put(itemJiraFieldMap.getKey(), new JSONArray(itemJiraFieldMap.getValue()));
						}
						else if(itemJiraFieldMap.getType().equals("JSONObject"))
						{
						//keep the project already set from the field set
						if("project".equals(itemJiraFieldMap.getKey()) && fields.has(itemJiraFieldMap.getKey()))
							continue;
						else if("reporter".equals(itemJiraFieldMap.getKey()))
						{
							//only send the reporter when it has content
							JSONObject ob =new JSONObject(itemJiraFieldMap.getValue());
							// An empty reporter object such as "{}" is not sent, leaving Jira to
							// apply its default reporter.
							if(ob.keys().hasNext())
								fields.put(itemJiraFieldMap.getKey(), new JSONObject(itemJiraFieldMap.getValue()));
							continue;
						}
						else		
							fields.put(itemJiraFieldMap.getKey(),new JSONObject(itemJiraFieldMap.getValue()));
						}	
						else if(itemJiraFieldMap.getType().equals("Double"))
						{
							// A "Double" mapping with a null value is omitted instead of being
							// sent as null.
							if(itemJiraFieldMap.getValue()!=null)
						    	fields.put(itemJiraFieldMap.getKey(),new Double(itemJiraFieldMap.getValue()));
						}
						else
						{
							// Any other type tag, or no recognised one, sends the value as a plain
							// string.
							fields.put(itemJiraFieldMap.getKey(),itemJiraFieldMap.getValue());
						}
						
					}
					catch(Exception e)
					{
						// Both the stack trace and the offending key and value are logged, so the
						// failing mapping can be identified.
						LOGGER.error("jira field data Exception \n"+StringUtils.getTraceString(e));
						LOGGER.error("jira field data Exception ["+itemJiraFieldMap.getKey()+"] "+itemJiraFieldMap.getValue());

					}
				}
			}
			return fields;
		}
		catch(JSONException e)
		{
			LOGGER.error("constructRequestBodyForJira -->Caught JSONException",e);
			return null;
		}
	}      

	/**
	 * Builds the edit-style body, where each field maps to an array of operations such as
	 * [{"set":value}], [{"add":{...}}] or [{"set":null}]. Unlike creation, missing date and
	 * mandatory values become explicit nulls that clear the field in Jira. Returns an empty object
	 * for an empty map without mandatory mappings, or null on a JSONException.
	 */
	private JSONObject constructUpdateRequestBodyForJira(Map<String, Object> fieldsToSet, List<ItemJiraFieldMap> jiraMandatoryFields) {
		try
		{
			JSONObject fields = new JSONObject();
			if (null != fieldsToSet && !fieldsToSet.isEmpty()) {
				AlmAccount almAccount = (AlmAccount) fieldsToSet.get("almAccount");
				// The update path expects the project under "projectKey"; without it
				// projectIssueTypes stays null and no skip rules or next-gen handling apply.
				String projectKey = (String) fieldsToSet.get("projectKey");
				JiraProjectIssueTypes projectIssueTypes = null;
				if (PropertyValidator.isValid(projectKey))
					projectIssueTypes = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKey(almAccount.getId(), projectKey);

				for (String key : fieldsToSet.keySet()) {
					if ("versions".equals(key)) {
						String versionId = (String) fieldsToSet.get(key);
						if (PropertyValidator.isValid(versionId)) {
							JSONArray verArr = new JSONArray();
							// Versions are added, not replaced, for example "10001" gives
							// "versions":[{"add":{"id":"10001"}}].
							verArr.put(getJsonObject("add", getJsonObject("id", versionId)));
							fields.put("versions", verArr);
						}
					}

					if ("fixVersions".equals(key)) {
						String versionId = (String) fieldsToSet.get(key);
						JSONArray verArr = new JSONArray();
						if (PropertyValidator.isValid(versionId))
							verArr.put(getJsonObject("add", getJsonObject("id", versionId)));
						// A companion "fixVersions_remove" entry lets one edit add the new fix
						// version and remove the old one. If neither id is valid, an empty array
						// is still sent.
						String remVersionId = (String) fieldsToSet.get("fixVersions_remove");
						if (PropertyValidator.isValid(remVersionId))
							verArr.put(getJsonObject("remove", getJsonObject("id", remVersionId)));
						fields.put("fixVersions", verArr);
					}

					// Skip rule and field selection as on creation, but the value is wrapped in a
					// set operation.
					if ("duedate".equals(key)) {
						if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields()))
				        {
				        	String issutypeId = (String) fieldsToSet.get("issuetype");
				        	if(projectIssueTypes.getSkipSyncFields().contains(issutypeId+"_"+"duedate"))
				        		continue;
				        }
						JiraField dueDateField = almAccount.getDueDateField();
						//default field name when no Jira field is configured
						String dueDateStr ="duedate";  
						if (PropertyValidator.isValid(dueDateField))
							dueDateStr = dueDateField.getId();
						
						Date duedate = (Date) fieldsToSet.get(key);
						if (PropertyValidator.isValid(duedate)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							String dateStr = sdf.format(duedate);
							JSONArray dueDateArr = new JSONArray();
							dueDateArr.put(getJsonObject("set", dateStr));
							fields.put(dueDateStr, dueDateArr);
						}
						else {
								JSONArray dueDateArr = new JSONArray();
								// A null or invalid date sends {"set":null}, which clears the due
								// date in Jira rather than leaving it unchanged.
								dueDateArr.put(getNullJsonObject("set"));
								fields.put(dueDateStr, dueDateArr);
					         }
					} // duedate
					
					// Mirrors the due date handling, including clearing the field when no valid
					// start date is given.
					if ("startDate".equals(key)) {
    					if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields()))
				        {
				        	String issutypeId = (String) fieldsToSet.get("issuetype");
				        	if(projectIssueTypes.getSkipSyncFields().contains(issutypeId+"_"+"startDate"))
				        		continue;
				        }
    					JiraField startDateField = almAccount.getStartDateField();
						//default field name when no Jira field is configured
						String startDateStr ="startDate";  
						if (PropertyValidator.isValid(startDateField))
							startDateStr = startDateField.getId();
						
						Date startdate = (Date) fieldsToSet.get(key);
						if (PropertyValidator.isValid(startdate)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							String dateStr = sdf.format(startdate);
							JSONArray startDateArr = new JSONArray();
							startDateArr.put(getJsonObject("set", dateStr));
							fields.put(startDateStr, startDateArr);
						}
						else {
								JSONArray startDateArr = new JSONArray();
								startDateArr.put(getNullJsonObject("set"));
								fields.put(startDateStr, startDateArr);
					         }
					} // startDate
					
					// Mirrors the due date handling for the end date field.
					if ("endDate".equals(key)) {
						if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields()))
				        {
				        	String issutypeId = (String) fieldsToSet.get("issuetype");
				        	if(projectIssueTypes.getSkipSyncFields().contains(issutypeId+"_"+"endDate"))
				        		continue;
				        }
						JiraField endDateField = almAccount.getEndDateField();
						//default field name when no Jira field is configured
						String endDateStr ="endDate";
						if (PropertyValidator.isValid(endDateField))
							endDateStr = endDateField.getId();
						
						Date enddate = (Date) fieldsToSet.get(key);
						if (PropertyValidator.isValid(enddate)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							String dateStr = sdf.format(enddate);
							JSONArray endDateArr = new JSONArray();
							endDateArr.put(getJsonObject("set", dateStr));
							fields.put(endDateStr, endDateArr);
						}
						else {
								JSONArray endDateArr = new JSONArray();
								endDateArr.put(getNullJsonObject("set"));
								fields.put(endDateStr, endDateArr);
					         }
					} // endDate

					// Unlike creation, an empty or invalid title is not sent, so the summary keeps
					// its current value.
					if ("title".equals(key)) {
						String title = (String) fieldsToSet.get(key);
						JSONArray titleArr = new JSONArray();
						if (PropertyValidator.isValid(title)) {
							titleArr.put(getJsonObject("set", title));
							fields.put("summary", titleArr);
						}
					}

					if ("parent".equals(key)) {
						String parentKey = (String) fieldsToSet.get(key);
						JSONObject parentObject = new JSONObject();
						// A null parent key still sends "parent":{}.
						if (null != parentKey)
							parentObject.put("key", parentKey);
						fields.put("parent", parentObject);
					}
					// The sprint key is deliberately produces nothing in an edit body; sprint
					// moves go through moveIssuesToJiraSprint.
					if ("sprint".equals(key))  { }
					// Same field resolution and skip rule as creation; points are set only when
					// the value is valid, otherwise the field is left untouched.
					if ("Story Points".equalsIgnoreCase(key)) {
						JiraField storyPointField = almAccount.getStoryPointField();
						
						String storyPointFieldKey ="Story Points";
						
						if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getStyle()) && "next-gen".equals(projectIssueTypes.getStyle()) && PropertyValidator.isValid(almAccount.getNextGenStoryPointField()))
						{
							storyPointField = almAccount.getNextGenStoryPointField();
						}
						
						if(PropertyValidator.isValid(projectIssueTypes) && PropertyValidator.isValid(projectIssueTypes.getSkipSyncFields()))
				        {
				        	String issutypeId = (String) fieldsToSet.get("issuetype");
				        	
				        	if(projectIssueTypes.getSkipSyncFields().contains(issutypeId+"_"+"Story Points"))
				        		continue;
				        }
						
						if (!PropertyValidator.isValid(storyPointField))
							storyPointField = jiraFieldRepository.findByNameIgnoreCaseAndAlmAccountId("Story Points",(String) fieldsToSet.get("AlmAccountId"));
						JSONArray pointArr = new JSONArray();
						Double storyPoints = (Double) fieldsToSet.get(key);
						if (PropertyValidator.isValid(storyPoints)) {
							pointArr.put(getJsonObject("set", storyPoints));
							fields.put(storyPointField.getJiraId(), pointArr);
						}
					}
					
					//this block is for epic
					if (almAccount.getJiraEpicLinkLabel().equals(key))
					{
						// The epic link is set by its resolved field id only when the map value is
						// valid.
						JiraField epicField = jiraFieldRepository.findBySchemaCustomIgnoreCaseAndAlmAccountId("com.pyxis.greenhopper.jira:gh-epic-link", (String) fieldsToSet.get("AlmAccountId"));
						String epicName = (String) fieldsToSet.get(key);
						JSONArray titleArr = new JSONArray();
						if (PropertyValidator.isValid(epicName)) {
							titleArr.put(getJsonObject("set", epicName));
							fields.put(epicField.getJiraId(), titleArr);
						}
					}

					// Any key containing "customfield" is forwarded as a set operation. String and
					// Integer values are wrapped; any other value type produces an empty array
					// under that key.
					if (key.contains("customfield")) {
						Object value = fieldsToSet.get(key);
						JSONArray parentLinkArray = new JSONArray();
						if (value instanceof String)
							parentLinkArray.put(getJsonObject("set", (String) value));
						else if (value instanceof Integer)
							parentLinkArray.put(getJsonObject("set", (Integer) value));
						// This runs after the named branches, so a customfield key already written
						// by the epic block is overwritten here with the raw value.
						fields.put(key, parentLinkArray);
					}
				}//end of field set for loop
			}
			//adding JIRA mandatory field to save
			if(PropertyValidator.isValid(jiraMandatoryFields))
			{
				// Each mapping becomes a single set operation, and a null value becomes
				// {"set":null} to clear the field. A fresh array per mapping keeps entries from
				// accumulating across fields.
				for (ItemJiraFieldMap itemJiraFieldMap : jiraMandatoryFields) 
				{
					try
					{
						JSONArray updateSetArray = new JSONArray();
						if(itemJiraFieldMap.getType().equals("JSONArray"))
						{
							// "JSONArray" mappings with text are parsed, for example "[\"a\"]"
							// gives [{"set":["a"]}].
							if(itemJiraFieldMap.getValue()==null)
							{
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObjectNULL("set") ));	
							}
							else
							    fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObject("set",new JSONArray(itemJiraFieldMap.getValue()))));
						}	
						else if(itemJiraFieldMap.getType().equals("JSONObject"))
						{

							//the project is never updated
							if("project".equals(itemJiraFieldMap.getKey()))
								continue;
							// Like the other types, a null JSONObject value clears the field.
							// Project mappings never reach this point because they are skipped
							// just above.
							if(itemJiraFieldMap.getValue()==null)
							{
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObjectNULL("set") ));	
							}
							else
							    fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObject("set",new JSONObject(itemJiraFieldMap.getValue()))));
						}
						else if(itemJiraFieldMap.getType().equals("Double"))
						{
							// A "Double" value is parsed from its text, so "3.5" gives
							// [{"set":3.5}], and a null value clears the field.
							if(itemJiraFieldMap!=null && itemJiraFieldMap.getValue()!=null)
						    fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObject("set",new Double(itemJiraFieldMap.getValue())) ));	
							else
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObjectNULL("set") ));
						}
						else
						{
							if(itemJiraFieldMap.getValue()==null)
							{
								fields.put(itemJiraFieldMap.getKey(), updateSetArray.put(getJsonObjectNULL("set") ));	
							}
							else
							fields.put(itemJiraFieldMap.getKey(),updateSetArray.put(getJsonObject("set",itemJiraFieldMap.getValue()) ));
						}
					}
					catch(Exception e)
					{
						// The value is passed as a log argument, not concatenated, so it only
						// appears if the message pattern consumes it.
						LOGGER.error("jira field saving Exception ["+itemJiraFieldMap.getKey()+"] ",itemJiraFieldMap.getValue());
						LOGGER.error("jira field saving Exception ",e);		

					}
				}
			}
			
			return fields;
		}
		catch(JSONException e)
		{
			LOGGER.error("constructUpdateRequestBodyForJira -->Caught JSONException",e);
			return null;
		}
	}      
    
    /**
     * Links two issues with the link type given by its id in linkName. The first id becomes the
     * inward issue and the second the outward one. The response is only logged, and the request is
     * sent even if the body failed to build.
     */
    public void createJiraIssueLink(String usIssueId, String featureIssueId, String linkName, String url, String username, String password, AlmAccount almAcc) {
		String _url = "/rest/api/latest/issueLink";
		JSONObject requestBody =new JSONObject();
		try 
		{
			  JSONObject type = getJsonObject("id",linkName);
			  JSONObject inwardIssue = getJsonObject("id",usIssueId);
			  JSONObject outwardIssue = getJsonObject("id",featureIssueId);

			  requestBody.put("type", type);
			  requestBody.put("inwardIssue", inwardIssue);
		      requestBody.put("outwardIssue", outwardIssue);
		    
		} catch (JSONException e) {
			LOGGER.error("JSONException while creating request for creating issueLink in JIRA.", e);
		}
		
	String response =  JiraUtils.executeJiraPostRequest(_url, username, password,almAcc, requestBody.toString(),null,ENV);
	LOGGER.info(response);

	}
    
    /**
     * Deletes an issue link by id with no body; the response is discarded.
     */
    public void deleteJiraIssueLink(String linkId, String url, String username, String password, AlmAccount almAccount) {
 		String _url = "/rest/api/latest/issueLink/" + linkId;
 		JiraUtils.executeJiraDeleteRequest(_url, username, password,almAccount, null,ENV);

 	}

	/**
	 * Creates a sprint on a board through the agile API and returns the parsed JiraSprint, or null
	 * when the response is not valid.
	 */
	public JiraSprint createJiraSprint(JiraSprint sprintToCreate, String url, String username, String password,AlmAccount almAccount) {		
	  	
		String _url = "/rest/agile/1.0/sprint";
		JSONObject requestBody =new JSONObject();
		try 
		{
			// Name and origin board are always sent, while start and end dates are sent only when
			// present.
			requestBody.put("name", sprintToCreate.getName());

			if (PropertyValidator.isValid(sprintToCreate.getStartDate()))		      
				requestBody.put("startDate", sprintToCreate.getStartDate());

			if (PropertyValidator.isValid(sprintToCreate.getEndDate()))		      
				requestBody.put("endDate", sprintToCreate.getEndDate());

			requestBody.put("originBoardId", sprintToCreate.getOriginBoardId());
		
		} catch (JSONException e) {
			LOGGER.error("Error in creating Sprint in Jira.", e);
		}
		LOGGER.debug("Sprint JSON ++++++++++++++++++++++++++++++++++");
		LOGGER.debug("_url : "+_url);
		LOGGER.debug("username : "+username);
		LOGGER.debug("Sprint  : "+ requestBody.toString());
		LOGGER.debug("Sprint JSON ++++++++++++++++++++++++++++++++++");
		
		String response =  JiraUtils.executeJiraPostRequest(_url, username, password,almAccount, requestBody.toString(),null,ENV);
		// Gson maps the response JSON onto JiraSprint, so fields in the reply appear on the
		// returned object only when they match its property names.
		if(PropertyValidator.isValid(response))
		{
		Gson gson = new Gson();
		  JiraSprint newSprint = gson.fromJson(response, JiraSprint.class);
		  return newSprint;
		}
		return null;

	}
	
	/**
	 * Creates an unreleased, unarchived version in a project identified by key, using the account
	 * held by the given configuration, and returns the parsed JiraVersion or null.
	 */
	public JiraVersion createJiraVersion(JiraVersion versionToCreate, String url, String username, String password,AlmConfigurations almConfig) {		
		
		String _url = "/rest/api/latest/version";
		JSONObject requestBody =new JSONObject();
		try 
		{
			requestBody.put("name", versionToCreate.getName());
			requestBody.put("project", versionToCreate.getProjectKey());
			
			if (PropertyValidator.isValid(versionToCreate.getStartDate()))		      
				requestBody.put("startDate", versionToCreate.getStartDate());
			
			if (PropertyValidator.isValid(versionToCreate.getReleaseDate()))		      
				requestBody.put("releaseDate", versionToCreate.getReleaseDate());
			
			// New versions always start as neither archived nor released.
			requestBody.put("archived", false);
			requestBody.put("released", false);
		
		} catch (JSONException e) {
			LOGGER.error("Error in creating Version in Jira.", e);
		}		
		
		String response =  JiraUtils.executeJiraPostRequest(_url, username, password,almConfig.getAlmAccount(), requestBody.toString(),null,ENV);
		if(PropertyValidator.isValid(response))
		{
		    Gson gson = new Gson();
		    JiraVersion newVersn = gson.fromJson(response, JiraVersion.class);
		    return newVersn;
		}
		return null;

	}
	
	/**
	 * Updates an existing version by its Jira id using the account's own credentials, and returns
	 * the parsed reply or null.
	 */
	public JiraVersion updateJiraVersion(JiraVersion versionToUpdate, AlmAccount almAccount) {		
		
		// This uses the v3 path and the project's numeric id, whereas createJiraVersion uses the
		// latest path and the project key.
		String _url = "/rest/api/3/version/"+versionToUpdate.getJiraId();
		String username = almAccount.getUsername();
        String password = almAccount.getPassword();
		
		JSONObject requestBody =new JSONObject();
		try 
		{
			requestBody.put("id", versionToUpdate.getJiraId());
			requestBody.put("name", versionToUpdate.getName());
			requestBody.put("projectId", versionToUpdate.getProjectId());		
			
			if (PropertyValidator.isValid(versionToUpdate.getStartDate()))		      
				requestBody.put("startDate", versionToUpdate.getStartDate());
			
			if (PropertyValidator.isValid(versionToUpdate.getReleaseDate()))		      
				requestBody.put("releaseDate", versionToUpdate.getReleaseDate());
		
		} catch (JSONException e) {
			LOGGER.error("Error in creating Version in Jira.", e);
		}		
		
		// Only the dates that are present are sent, so a missing date leaves the stored one
		// unchanged.
		String response =  JiraUtils.executeJiraPutRequest(_url, username, password,almAccount, requestBody.toString(),null,ENV);
		if(PropertyValidator.isValid(response))
		{
		    Gson gson = new Gson();
		    JiraVersion updatedVersion = gson.fromJson(response, JiraVersion.class);
		    return updatedVersion;
		}
		return null;

	}

	/**
	 * Moves the listed issues into a sprint by posting {"issues":[...]}. The response is ignored,
	 * and nothing is sent if the body cannot be built.
	 */
	public void moveIssuesToJiraSprint(String sprintId, List<String> issueIds, String url, String username, String password,AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/sprint/"+sprintId+"/issue";
		LOGGER.debug("moveIssuesToJiraSprint "+_url+"\n Issue to be moved "+issueIds);
		JSONObject requestBody =new JSONObject();
		try 
		{
			requestBody.put("issues", new JSONArray(issueIds));
		
		} catch (JSONException e) {
			LOGGER.error("Error in moveIssuesToJiraSprint.", e);
			return;
		}
		
    	JiraUtils.executeJiraPostRequest(_url, username, password,almAcc, requestBody.toString(),null,ENV);

	}

	/**
	 * Detaches the listed issues from whatever epic they belong to by posting them to the epic
	 * "none" path.
	 */
	public void removeIssuesFromJiraEpic(List<String> issueIds, String url, String username, String password,AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/epic/none/issue";
		LOGGER.debug("removeIssuesFromJiraEpic "+_url+"\n Issue to be moved "+issueIds);
		JSONObject requestBody =new JSONObject();
		try 
		{
			requestBody.put("issues", new JSONArray(issueIds));
		
		} catch (JSONException e) {
			LOGGER.error("Error in removeIssuesFromJiraEpic.", e);
			return;
		}
		
    	JiraUtils.executeJiraPostRequest(_url, username, password,almAcc, requestBody.toString(),null,ENV);

	}


	/**
	 * Moves the listed issues out of any sprint into the board backlog, with the same
	 * {"issues":[...]} body.
	 */
	public void moveIssuesToBacklog(List<String> issueIds, String url, String username, String password,AlmAccount almAcc) {
		String _url = "/rest/agile/1.0/backlog/issue";
		LOGGER.debug("moveIssuesToBacklog "+_url+"\n Issue to be moved "+issueIds);
		JSONObject requestBody =new JSONObject();
		try 
		{
			requestBody.put("issues", new JSONArray(issueIds));
		
		} catch (JSONException e) {
			LOGGER.error("Error in removeIssuesFromJiraEpic.", e);
			return;
		}
		
    	JiraUtils.executeJiraPostRequest(_url, username, password,almAcc, requestBody.toString(),null,ENV);

	}

    
	/**
	 * Wraps one string in a single-key object, for example ("id","10") gives {"id":"10"}. Returns
	 * null on a JSONException, which callers put into their arrays unchecked.
	 */
	protected JSONObject getJsonObject(String fieldName, String value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		}
		catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}

	/**
	 * Produces {fieldName:null} using JSONObject.NULL, because org.json drops a key put with a
	 * plain Java null.
	 */
	protected JSONObject getNullJsonObject(String fieldName) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, JSONObject.NULL);
			return tmpJson;
		}
		catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}
	
	/**
	 * Nests an object under one key; used to build {"add":{"id":...}} and {"set":{...}}
	 * operations.
	 */
	protected JSONObject getJsonObject(String fieldName, JSONObject value) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, value);
			return tmpJson;
		}
		catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}
	
		/**
		 * Numeric overload used for story points and Double mandatory values in set operations.
		 */
		protected JSONObject getJsonObject(String fieldName, Double value) {
			try {
				JSONObject tmpJson = new JSONObject();
				tmpJson.put(fieldName, value);
				return tmpJson;
			}
			catch (JSONException e) {
				LOGGER.warn("JSONException in getJsonObject.", e);
				return null;
			}
		}
		
		/**
		 * Integer overload used when a customfield value in the update map is an Integer.
		 */
		protected JSONObject getJsonObject(String fieldName, Integer value) {
			try {
				JSONObject tmpJson = new JSONObject();
				tmpJson.put(fieldName, value);
				return tmpJson;
			}
			catch (JSONException e) {
				LOGGER.warn("JSONException in getJsonObject.", e);
				return null;
			}
		}
	
	/**
	 * Array overload, used for SynapseRT child keys and JSONArray mandatory values.
	 */
	protected JSONObject getJsonObject(String fieldName, JSONArray values) {
	   try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, values);
			return tmpJson;
		}
		catch (JSONException e) {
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
	 * Produces the same {fieldName:null} shape as getNullJsonObject; the update builder uses this
	 * one for mandatory mappings.
	 */
	protected JSONObject getJsonObjectNULL(String fieldName) {
		try {
			JSONObject tmpJson = new JSONObject();
			tmpJson.put(fieldName, JSONObject.NULL);
			return tmpJson;
		}
		catch (JSONException e) {
			LOGGER.warn("JSONException in getJsonObject.", e);
			return null;
		}
	}
	
	/**
	 * Creates several issues in one bulk request. Project, issue type and sprint are read from
	 * nested maps in param, and each node contributes only its "summary" as the title. Returns the
	 * response text, or "" when the request throws.
	 */
	public String createBulkJiraIssue(AlmAccount almAccount , List<Map<String,String>> nodes,Map<String,Object> param) {
		JSONObject requestBody = new JSONObject();
		Map<String,Object> jiraJson = new HashMap<String,Object>();
		JSONArray fieldsList = new JSONArray();
		String _url ="/rest/api/2/issue/bulk";
		String param1 = "";
		String username = almAccount.getUsername(); 
		String password = almAccount.getPassword();
		// param must contain "project", "issueType" and "sprint" maps, holding "projectKey", "id"
		// and "jiraId" respectively, or the lookups below fail.
		Map<String,Object> proj = (Map<String, Object>) param.get("project");
		Map<String,Object> issueType = (Map<String, Object>) param.get("issueType");
		Map<String,Object> sprint = (Map<String, Object>) param.get("sprint");
		// jiraJson is shaped like the single-issue field map so that constructRequestBodyForJira
		// can be reused unchanged.
		jiraJson.put("almAccount",almAccount );
		jiraJson.put("project",proj.get("projectKey"));
		jiraJson.put("sprint",sprint.get("jiraId"));
		jiraJson.put("issuetype",issueType.get("id"));
		jiraJson.put("AlmAccountId", almAccount.getId());
		
		try {
			// The same jiraJson is reused for every node, and only "title" is replaced each time.
			// For three nodes this yields three {"fields":{...}} entries that differ only in
			// summary.
			for(Map<String,String> obj : nodes) {
					JSONObject body = new JSONObject();
					jiraJson.put("title",obj.get("summary"));
				    // No mandatory mappings are passed, so each bulk issue carries only project,
				    // issue type, sprint and summary.
				    JSONObject field = constructRequestBodyForJira(jiraJson, null);
					body.put("fields",field);
					fieldsList.put(body);
			}
			// Jira's bulk endpoint expects the per-issue bodies in an "issueUpdates" array.
			requestBody.put("issueUpdates",fieldsList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Starting from "" rather than null lets callers tell a thrown request apart from a null
		// reply returned by JiraUtils.
		String response = "";
		  try {
			 response = JiraUtils.executeJiraPostRequest(_url, username, password,almAccount, requestBody.toString(),param1,this.ENV);
		} catch (Exception e) {
			LOGGER.error("JSONException while creating request for Issue creation in JIRA. SECOND ATTEMPT", e);
		}
			
		return response;
		
	}


}
