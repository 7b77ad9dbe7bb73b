package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.bo.JiraBoard;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.alm.jira.bo.JiraProjectStatuses;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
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

/*
 * REST endpoints for ALM/Jira account lookups, board, project, type and
 * status listings, and status loading and syncing.
 */
@org.springframework.web.bind.annotation.RestController
public class RestController {
	private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

	@Autowired
	ALMSyncService aLMSyncService;

	@Autowired
	private AlmAccountRepository almAccountRepository;
	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private ImportUtil importUtil;
	
	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private ReleaseTrainServiceImpl releaseTrainServiceImpl;




	@RequestMapping(value = "/alm/linkTypes/{requestId}/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getLinkTypes(@PathVariable("requestId") String requestId,
			@PathVariable("almAccId") String almAccId,HttpServletRequest request) {
		boolean jobStarted = false;
		if (almAccId != null) {
			final AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);

			if (PropertyValidator.isValid(almAcc)) {

				new Thread(new Runnable() {
					public void run() {

						HashMap<String, Object> responseJson = new HashMap<>();
						try {
							boolean eagerFetch = false;
							if(request.getParameter("eager")!=null) {
								eagerFetch = true;
							}
							responseJson.put("links", aLMSyncService.retrieveJiraIssueLinkTypesList(almAcc,eagerFetch));
						}catch (BradevanJiraException vJe) {
							responseJson.put("links", new ArrayList<Object>());
							responseJson.put("kendisError", vJe.getAlmError());
						} catch (Exception vJe) {
							responseJson.put("links", new ArrayList<Object>());
							responseJson.put("kendisError", vJe);
						}
						pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

					}
				}).start();
				jobStarted = true;
			}
		}
		if(!jobStarted){
			pushResponseRepository.save(new PushResponse(requestId, new HashMap<>(), true));
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("ALM account not found");
			almerr.setHttpErrorCode(404);
			return new ResponseEntity<Object>(almerr, HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}


	
	@RequestMapping(value = "/alm/filterList/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getJiraFilterList(@PathVariable("almAccId") String almAccId) {
		if (almAccId != null) {
			final AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);

			if (PropertyValidator.isValid(almAcc)) {
				try {
					return new ResponseEntity<Object>(aLMSyncService.retrieveJiraFilterList(almAcc),
							HttpStatus.OK);
				} catch (BradevanJiraException vJe) {
					return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
				}
			}
				
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid ALM account");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}
	
	@RequestMapping(value = "/alm/filterListRefresh/{requestId}/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getJiraFilterListRefresh(@PathVariable("requestId") String requestId,
			@PathVariable("almAccId") String almAccId) {
		boolean jobStarted = false;
		if (almAccId != null) {
			final AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);

			if (PropertyValidator.isValid(almAcc)) {
				new Thread(new Runnable() {
					public void run() {

						HashMap<String, Object> responseJson = new HashMap<>();
						try {
							responseJson.put("filters", aLMSyncService.retrieveJiraFilterList4Refresh(almAcc));
						}catch (BradevanJiraException vJe) {
							responseJson.put("filters", new ArrayList<Object>());
							responseJson.put("kendisError", vJe.getAlmError());
						} catch (Exception vJe) {
							responseJson.put("filters", new ArrayList<Object>());
							responseJson.put("kendisError", vJe);
						}
						pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

					}
				}).start();
				jobStarted = true;
			}
		}
		if(!jobStarted){
			pushResponseRepository.save(new PushResponse(requestId, new HashMap<>(), true));
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("Invalid ALM account");
			almerr.setHttpErrorCode(400);
			return new ResponseEntity<Object>(almerr, HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}
	@RequestMapping(value = "/alm/boardAndTypesList/{requestId}/{almAccId}/{projectIdOrKey}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveBoardAndTypesList(@PathVariable("requestId") String requestId,
			@PathVariable("almAccId") String almAccId,
			@PathVariable("projectIdOrKey") String projectIdOrKey) {
		if (almAccId != null) {
			new Thread(new Runnable() {
				public void run() {

					HashMap<String, Object> responseJson = new HashMap<>();
					try {
						AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
						List<JiraBoard> boardLists = aLMSyncService.retrieveJiraBoardsByProjectId(projectIdOrKey, almAcc);

						JiraProjectStatuses projectTypeWithStatuses = aLMSyncService.retrieveProjectStatusesFromJira(projectIdOrKey, almAcc, null);
						String projectIssueTypesJSON = aLMSyncService.retrieveJiraProjectFieldsJSON(almAcc, projectIdOrKey);

						responseJson.put("boards", boardLists);
						responseJson.put("types", projectTypeWithStatuses.getIssueType());
						responseJson.put("issueTypeFields", projectIssueTypesJSON);

					} catch (BradevanJiraException vJe) {
					 	String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson = new HashMap<>();
						responseJson.put("kendisError", vJe.getAlmError());
					} catch (Exception vJe) {
						 	String err = StringUtils.getTraceString(vJe);
							LOGGER.error(err);
							responseJson = new HashMap<>();
							responseJson.put("kendisError", vJe);
						}
						
					pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

				}
			}).start();
			return new ResponseEntity<Object>(null, HttpStatus.OK);
		}
		pushResponseRepository.save(new PushResponse(requestId, new HashMap<>(), true));
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	
	
	@RequestMapping(value = "/alm/projectsAndTypesList", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> retrieveProjectAndTypesList(@RequestBody String requestStr) {
		Gson g = new Gson();
		Type T = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		HashMap<String, Object> reqbody = g.fromJson(requestStr, T);

		String almAccId = (String) reqbody.get("almAccId");
		String requestId = (String) reqbody.get("requestId");
		String jiraBoardId = (String) reqbody.get("jiraBoardId");
		Boolean iskanban = "1".equals((String) reqbody.get("kanban"));
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String metaMap = (String) reqbody.get("metaMap"); 
		if (almAccId != null) {
			try {
				
				new Thread(new Runnable() {
					public void run() {

						HashMap<String, Object> responseJson = new HashMap<>();
						responseJson.put("push", "Self");
						responseJson.put("type", "Board");
						responseJson.put("metaMap", metaMap);

						AlmAccount almAccount = AlmUtils.getALMAcount(almAccId, almAccountRepository);
						
						try {
							

							String boardProjects = importUtil.retrieveBoardProjects(jiraBoardId, almAccount.getUrl(),
									almAccount.getUsername(), almAccount.getPassword(), almAccount);

							List<JiraProject> jiraProjects = new ArrayList<>();
							List<String> jiraProjectsKeys = new ArrayList<>();
							JSONObject jsonProjectListObject = new JSONObject(); 
							JSONArray jsonProjectList = new JSONArray();
							
							if (PropertyValidator.isValid(boardProjects)) {

								JSONObject boardProjectsObject = new JSONObject(boardProjects);
								JSONArray boardProjectsArray = boardProjectsObject.getJSONArray("values");

								for (int i = 0; i < boardProjectsArray.length(); i++) {
									try {
										JSONObject projectObject = boardProjectsArray.getJSONObject(i);
										String projectKey = projectObject.getString("key");

										JiraProject project = aLMSyncService.retrieveJiraProjectWithDetails(projectKey,
												almAccount.getUrl(), almAccount.getUsername(), almAccount.getPassword(),
												almAccount);
										JiraProjectStatuses projectTypeWithStatuses = aLMSyncService.retrieveProjectStatusesFromJira(projectKey, almAccount, null);
										project.setIssueTypes(projectTypeWithStatuses.getIssueType());

										jiraProjects.add(project);
										jiraProjectsKeys.add(projectKey);
										
										String JiraProjectFieldsJSON = aLMSyncService.retrieveJiraProjectFieldsJSON(almAccount, projectKey);
										JSONObject jsonObject = new JSONObject(JiraProjectFieldsJSON);
										
										JSONArray projectsArray = (JSONArray) jsonObject.get("projects");
										if(PropertyValidator.isValid(projectsArray)&&!projectsArray.isNull(0)){
											jsonProjectList.put(projectsArray.get(0));
										}
									} catch (BradevanJiraException e) {
										String err = StringUtils.getTraceString(e);
										LOGGER.error(err);
									}

								}
								jsonProjectListObject.put("projects", jsonProjectList);
								responseJson.put("jiraProjects", jiraProjects);
								responseJson.put("projectIssueTypes", jsonProjectListObject.toString());
							 	
							}

							
						
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception vJe) {
								String err = StringUtils.getTraceString(vJe);
								LOGGER.error(err);
								responseJson.put("kendisError", vJe);
							}
							try {
								List<JiraSprint> jiraBoardSprints = null;
								
								if(iskanban){
									jiraBoardSprints = new ArrayList<JiraSprint>();	
									responseJson.put("kanban", "1");
								} else {
									jiraBoardSprints = aLMSyncService.retrieveFutureSprintsForJiraBoard(jiraBoardId, almAccount, sessionBoardId);
								}
								responseJson.put("jiraBoardSprints", jiraBoardSprints);
							} catch (Exception vJe) {
								String err = StringUtils.getTraceString(vJe);
								LOGGER.error(err);
								responseJson.put("kendisError", vJe);
							}
								

						Gson gson=new Gson();
						String responseContent = gson.toJson(responseJson);

						PushResponse pushResponse = new PushResponse();
						pushResponse.setRequestId(requestId);
						pushResponse.setCompletion(1.0f);
						pushResponse.setResponseCompleted(true);
						String fileReferenceKey =  UUID.randomUUID().toString();
						pushResponse.setFileReferenceKey(fileReferenceKey);
						MongoSyncUtils.storeData(fileReferenceKey, responseContent, mongoConfig);
					
						pushResponseRepository.save(pushResponse);

					}
				}).start();
				return new ResponseEntity<Object>(new HashMap<Object, Object>(), HttpStatus.OK);

			}catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe, HttpStatus.BAD_REQUEST);
			}
		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());

		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/{almAccId}/projects/{projectIdOrKey}/types", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectTypes(HttpServletRequest request,@PathVariable("almAccId") String almAccId,
			@PathVariable("projectIdOrKey") String projectIdOrKey) {
		if (almAccId != null) {
			try {
				AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				if("true".equals(request.getParameter("fields"))) {
					if("true".equals(request.getParameter("local"))) {
						HashMap<String, Object> responseJson = new HashMap<>();
						releaseTrainServiceImpl.fetchJiraIssueTypes(almAcc.getId(), new ArrayList<String>() {{add(projectIdOrKey);}}, responseJson );
						@SuppressWarnings("unchecked")
						List<JiraProjectIssueTypes> project = (List<JiraProjectIssueTypes>) responseJson.get("jiraProjectIssueTypes");
						
						if(PropertyValidator.isValid(project)&&project.size()>0&&PropertyValidator.isValid(project.get(0).getIssueTypes())) {
							
							return new ResponseEntity<Object>(project.get(0),HttpStatus.OK);
						} else {
							Object fields = aLMSyncService.retrieveJiraProjectFields(almAcc, projectIdOrKey, true, true);
							return new ResponseEntity<Object>(fields,HttpStatus.OK);
						}
					} else {
						String JiraProjectFieldsJSON = aLMSyncService.retrieveJiraProjectFieldsJSON(almAcc, projectIdOrKey);
						return new ResponseEntity<Object>(JiraProjectFieldsJSON,HttpStatus.OK);	
					}
				}else {
					JiraProject project = aLMSyncService.retrieveJiraProjectWithDetails(projectIdOrKey,
							almAcc.getUrl(), almAcc.getUsername(), almAcc.getPassword(), almAcc);

				List<JiraIssueType> typesList = project.getIssueTypes();

				return new ResponseEntity<Object>(typesList, HttpStatus.OK);
				}
			}catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe, HttpStatus.BAD_REQUEST);
			}
		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());

		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/{almAccId}/projects/{projectIdOrKey}/statuses", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectStatuses(HttpServletRequest request,@PathVariable("almAccId") String almAccId,
			@PathVariable("projectIdOrKey") String projectIdOrKey) {
		if (almAccId != null) {
			try{
			AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);				
					
			return new ResponseEntity<Object>(aLMSyncService.retrieveProjectStatusesFromJira(projectIdOrKey, almAcc, null),
					HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe, HttpStatus.BAD_REQUEST);
		}
		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());

		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}


	@RequestMapping(value = "/alm/{action}statuses", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> laodProjectStatuses(HttpServletRequest request,@PathVariable("action") String action,  @RequestBody ResyncParamsVO syncUtils) {

		try {
		
			boolean sync = false;
			Set<String> keys = syncUtils.projects.keySet();
			AlmAccount alm = syncUtils.almConfigurations.getAlmAccount();
			
			if("load-".equals(action)) {
				  List<Status> statuses = null;
				  if(syncUtils.isAlmBacklog){
					  statuses = statusRepository.findByJiraProjKeyInAndAlmId(syncUtils.projects.keySet(),   alm.getId());
				  }else{
					  statuses = statusRepository.findByJiraProjKeyInAndSessionId(syncUtils.projects.keySet(),  syncUtils.session.getId());					 
				  }
				  if(PropertyValidator.isValid(statuses)) {
					  return new ResponseEntity<Object>(statuses, HttpStatus.OK);
				  }
				  sync = true;
			}else if("sync-".equals(action))
				sync = true;

			AlmAccount almAcc = AlmUtils.getALMAcount(alm.getId(),   almAccountRepository);
			
			if(sync) {
				syncUtils.almConfigurations = new AlmConfigurations(almAcc);
				return new ResponseEntity<Object>(releaseTrainServiceImpl.syncJiraStatuses(syncUtils,   true), HttpStatus.OK);
			} else 
				return new ResponseEntity<Object>(aLMSyncService.retrieveProjectStatusesFromJira(keys.iterator().next(), almAcc, null),
						HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe, HttpStatus.BAD_REQUEST);
		} 
	}

}
