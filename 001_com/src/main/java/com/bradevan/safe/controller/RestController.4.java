package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.WebhookResponseVO;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
public class RestController {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(RestController.class);

	@Autowired
	UserRepository userRepository;

	@Autowired
	ALMSyncService aLMSyncService;

	@Autowired
	WebHookSyncService webHookSyncService;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private ALMSyncService ALMSyncService;

	@Autowired
	private JiraProjectIssueTypesRepository  jiraProjectIssueTypesRepository;
	
	@Autowired
	private AppConfig.MongoConfig mongoConfig;
	
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@RequestMapping(value = "/alm/userconnect/{uid}", method = RequestMethod.PUT)
	@ResponseBody
	public ResponseEntity<Object> updateUserConnectAlmAccount(
			@PathVariable(value = "uid") String userId,
			@RequestBody String payload) {
		User user = userRepository.findById(userId);
		if (PropertyValidator.isValid(payload)) {
			try {
				Gson gson = new Gson();
				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				HashMap<String, Object> param = gson.fromJson(payload, T);
				if (!PropertyValidator.isValid(param.get("password"))
						&& PropertyValidator.isValid(param.get("almAccountId"))) {
					AlmAccount editAlm = almAccountRepository.findOne((String) param.get("almAccountId"));
					param.put("password", editAlm.getPassword());
					param.put("isPatOn", editAlm.getIsPatOn());
				}
				String userJson = aLMSyncService.validateJiraUser(param);

				if ("true".equalsIgnoreCase(
						(String) param.get("useConnect"))) {
					String jiraHostUsername = (String) param.get("jiraHostUsername");
					if (PropertyValidator.isValid(jiraHostUsername)) {
						Type U = new TypeToken<HashMap<String, Object>>() {
						}.getType();
						HashMap<String, Object> myself = gson.fromJson(userJson, U);
						ALMSyncService.saveAtlassianHostDomainUser((String) param.get("jiraHostId"),
								jiraHostUsername,
								(String) myself.get("accountId"),
								user.getUserName());
					}
				}

			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		return new ResponseEntity<>(user, HttpStatus.OK);
	}

	@RequestMapping(value = { "/alms/{type}" }, method = RequestMethod.PUT)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts(
			@PathVariable(value = "type") String type, @RequestBody String param) {
		try {
			if (type != null && type.equals("jira")) {
				return new ResponseEntity<>(
						aLMSyncService.fetchJiraAccount(true), HttpStatus.OK);
			}
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(400);
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = { "/alm/{type}" }, method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts(
			@PathVariable(value = "type") String type) {
		try {
			if (type != null && (type.equals("jira") || type.equals("tfs"))) {
				return new ResponseEntity<>(
						aLMSyncService.fetchJiraAccount(true), HttpStatus.OK);
			}
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(400);
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/jira-fields", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchFieldsByAlm(
			@RequestBody HashMap<String, List<String>> param) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		List<String> almAccountIds = param.get("almAccountIds");
		List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository
				.findByAlmAccountIdInAndJiraProjectKeyIn(almAccountIds,
						param.get("projectKeys"));
		for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
			if (PropertyValidator.isValid(jpType.getIssueTypesReference()))
				jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
		}
		response.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
		response.put("jiraFields",
				aLMSyncService.retrieveJiraFields(almAccountIds));
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/webhooks/{accId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWebhook(
			@PathVariable(value = "accId") String accId,
			@RequestBody String originURL) {
		if (accId != null) {
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {
			}.getType();
			try {
				HashMap<String, Object> reqbody = g.fromJson(originURL, T);
				AlmAccount almAcc = AlmUtils.getALMAcount(accId, almAccountRepository);
				WebhookResponseVO webhookObj = webHookSyncService.checkJiraWebhookExist(accId, almAcc,
						(String) reqbody.get("originURL"));
				if (PropertyValidator.isValid(webhookObj)) {
					return new ResponseEntity<>(webhookObj, HttpStatus.OK);
				}
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(400);
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/{accountId}/webhooks/delete", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteWebhook(
			@PathVariable(value = "accountId") String accountId,
			@RequestBody String jiraWebhookUrl) {
		if (accountId != null) {
			AlmAccount almAcc = AlmUtils.getALMAcount(accountId, almAccountRepository);
			almAcc.setWebhookURL(jiraWebhookUrl);
			return new ResponseEntity<>(webHookSyncService.deleteWebhook(almAcc),
					HttpStatus.OK);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(400);
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/workflows", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getProjectWorkflows(
			@RequestBody String param) {
		if (PropertyValidator.isValid(param)) {
			try {
				return new ResponseEntity<>(aLMSyncService.retrieveProjectWorkflows(param), HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		} else {
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("Invalid input parameters");
			almerr.setHttpErrorCode(400);
			return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/poll/{requestId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getPollResponse(
			@PathVariable(value = "requestId") String requestId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		PushResponse response = pushResponseRepository
				.findByRequestId(requestId);
		if (PropertyValidator.isValid(response)) {
			if (PropertyValidator.isValid(response.getFileReferenceKey())) {
				if ("JSON".equals(response.getContentType()))
					responseJson.put("data", MongoSyncUtils.retrieveData(response.getFileReferenceKey(), mongoConfig));
				else
					responseJson.put("content", MongoSyncUtils.retrieveData(response.getFileReferenceKey(), mongoConfig));
				MongoSyncUtils.removeData(response.getFileReferenceKey(), mongoConfig);
			} else {
				responseJson.put("content", response.getContent());
				responseJson.put("data", response.getData());
			}
			responseJson.put("requestId", response.getRequestId());
			responseJson.put("completed",
					response.getResponseCompleted());
			responseJson.put("status", 0);
			pushResponseRepository.delete(response.getId());
		} else {
			responseJson.put("status", -1);
			responseJson.put("requestId", requestId);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/projects/{almAccId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getProjectsForKeys(
			@PathVariable(value = "almAccId") String almAccId,
			@RequestBody HashMap<String, Object> param) {
		List<JiraProject> projects = new ArrayList<JiraProject>();
		Set<String> projectKeys = new HashSet<String>();
		AlmConfigurations almConfig = null;
		String almConfigId = "";
		HashMap<String, String> jiraMpById = new HashMap<String, String>();
		if (almAccId != null) {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			if (PropertyValidator.isValid(almAcc)) {

				try {
					if (PropertyValidator.isValid(param)) {
						projectKeys = new HashSet<String>((List<String>) param.get("keys"));
						almConfigId = (String) param.get("almConfigId");
						almConfig = almConfigurationsRepository.findOne(almConfigId);
						projects = aLMSyncService.retrieveJiraProjectsByKeys(almAcc, projectKeys);
						for (JiraProject jiraProject : projects) {
							jiraMpById.put(jiraProject.getKey(), jiraProject.getName());
						}
						for (JiraFilter filter : almConfig.getFeatureFilter()) {
							for (BacklogMappingLinks projectLinkMapping : filter.getFeatureLinkMappings()) {
								if (projectLinkMapping.getProjectName() == null
										|| projectLinkMapping.getProjectName().isEmpty()) {
									if (jiraMpById.get(projectLinkMapping.getProjectKey()) != null) {
										projectLinkMapping
												.setProjectName(jiraMpById.get(projectLinkMapping.getProjectKey()));
									}
								}
							}
						}
						almConfigurationsRepository.save(almConfig);
					}
				} catch (BradevanJiraException vJe) {
					LOGGER.error(StringUtils.getTraceString(vJe));
					return new ResponseEntity<>(vJe, HttpStatus.BAD_REQUEST);
				} catch (Exception ex) {
					LOGGER.error(StringUtils.getTraceString(ex));
				}
			}
		}
		return new ResponseEntity<>(almConfig, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/preview/{almAccId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getDataForPreview(
			@PathVariable(value = "almAccId") String almAccId,
			@RequestBody Object param) {

		if (almAccId != null) {
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			if (PropertyValidator.isValid(almAcc)) {
				try {
					Map<String, String> paramMap = new HashMap<String, String>();
					// The body arrives either as a JSON string or as an already parsed map
					String classType = param.getClass().getName().toLowerCase();
					if (classType.indexOf("string") > -1) {
						Gson gson = new Gson();
						Type T = new TypeToken<Map<String, Object>>() {
						}.getType();
						paramMap = gson.fromJson((String) param, T);
					} else if (classType.indexOf("map") > -1) {
						paramMap = (Map<String, String>) param;
					}

					String metaMap = paramMap.get("metaMap");
					String fitlers = paramMap.get("filter");
					boolean itemsLink = paramMap.get("itemLink") != null;
					Map<String, Object> items = aLMSyncService.retrieveDataAgainstJiraFilterForPreview(fitlers, almAcc,
							paramMap);
					if (itemsLink) {
						items.put("itemLinks", aLMSyncService.retrieveJiraIssueLinkTypesList(almAcc, false));
					}
					ObjectMapper mapper = new ObjectMapper();
					String itemsStr = null;
					if (classType.indexOf("string") > -1) {
						items.remove("itemIds");
					}
					itemsStr = mapper.writeValueAsString(items);
					JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("metaMap", metaMap);
						pushJson.put("data", itemsStr);
						pushJson.put("preview_done", "true");
						pushJson.put("type", "Board");
						pushJson.put("push", "Self");
						if (!PropertyValidator.isValid(paramMap.get("requestId")))
							PushSender.sendMsg(pushJson.toString());
						else {
							pushResponseRepository.save(new PushResponse(paramMap.get("requestId"),
									pushJson.toString(), true));
						}
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
					HashMap<String, Object> responseJson = new HashMap<String, Object>();
					if (items.get("error") != null) {
						HashMap<String, Object> validationJson = aLMSyncService.validateAlmAccountUser(almAcc, null);
						if (validationJson.containsKey("exception")
								&& validationJson.containsKey("validationFailed")) {
							return new ResponseEntity<>(validationJson.get("exception"),
									HttpStatus.BAD_REQUEST);
						}
					}
					responseJson.put("success", true);
					return new ResponseEntity<>(responseJson, HttpStatus.OK);
				} catch (BradevanJiraException vJe) {
					return new ResponseEntity<>(vJe, HttpStatus.BAD_REQUEST);
				} catch (JsonProcessingException e) {

				}
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(400);
		return new ResponseEntity<>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/preview-jql", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJqLDataForPreview(
			HttpServletRequest request, @RequestBody Map<String, String> param) {
		String accessDomain = request.getServerName();
		if (SystemUtil.isCloudDomain(accessDomain)) {
			if (UserContextUtil.getUserContext().getLoggedInUser().getUserName().equals("sysadmin@vendor.example")) {
				aLMSyncService.retrieveJQL(param);
			}
		} else {
			aLMSyncService.retrieveJQL(param);
		}
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/preview-jira-{property}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJqLDataForSprint(
			HttpServletRequest request, @RequestBody Map<String, String> param,
			@PathVariable(value = "property") String property) {
		String body = param.get("body");
		body = body.replace("#jql", property + " IN (" + param.get("jql")
				+ ") AND issuetype != 'Sub-task'");

		param.put("body", body);
		param.remove("jql");
		aLMSyncService.retrieveJQL(param);
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/preview-meta-by-jira-issues", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJqLDataForAnyField(
			HttpServletRequest request, @RequestBody Map<String, String> param) {
		String body = param.get("body");
		String property = param.get("property");
		if (PropertyValidator.isValid(property)
				&& property.indexOf("customfield_") > -1) {
			property = "cf[" + property.replace("customfield_", "") + "]";
		}
		body = body.replace("#jql", property + " IS NOT EMPTY ");
		param.put("body", body);
		param.remove("jql");
		param.remove("property");
		aLMSyncService.retrieveJQL(param);
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/preview-search", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getSearchDataFormJira(
			HttpServletRequest request, @RequestBody Map<String, String> param) {
		param.remove("jql");
		aLMSyncService.retrieveJQL(param);
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/alm/fetchJiraItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJqLDataForScore(
			HttpServletRequest request, @RequestBody Map<String, String> param) {
		String body = param.get("body");
		body = body.replace("#jql", "Id IN ("
				+ param.get("ids") + ")");

		param.put("body", body);
		param.remove("jql");
		param.put("pushKey", "WSJF_DATA");
		aLMSyncService.retrieveJQL(param);
		System.out.println(request);
		return new ResponseEntity<>(null, HttpStatus.OK);
	}

}
