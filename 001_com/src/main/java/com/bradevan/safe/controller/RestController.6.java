package com.bradevan.safe.controller;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.bo.JiraBoardConfig;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.alm.jira.bo.JiraVersion;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.HashMap;
import java.util.List;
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
	private static final Logger LOGGER = LoggerFactory.getLogger(RestController.class);

	@Autowired
	private ServerCacheRepository serverCacheRepository;
	

	@Autowired
	ALMSyncService aLMSyncService;


	@Autowired
	WebHookSyncService webHookSyncService;

	@Autowired
	private AlmAccountRepository almAccountRepository;


	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private ImportUtil importUtil;

	
	/**
	 * Method to retrieve the versions of each given Jira project
	 * @param almAccId
	 * @param projectKeys comma-separated project keys
	 * @return
	 */
	@RequestMapping(value = "/alm/projectVersions/{almAccId}/{projectKeys}/bulk", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectVersion(@PathVariable("almAccId") String almAccId,
			@PathVariable("projectKeys") String projectKeys) {

		HashMap<String, List<JiraVersion>> projectVersions = new HashMap<String, List<JiraVersion>>();
		JiraProject project;
		AlmAccount almAcc;
		List<JiraVersion> typesList;

		if (almAccId != null) {

			try {
				almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				String[] projectKeysArr = projectKeys.split(",");

				for (String projectKey : projectKeysArr) {
					project = aLMSyncService.retrieveJiraProjectWithDetails(projectKey, almAcc.getUrl(),
							almAcc.getUsername(), almAcc.getPassword(), almAcc);
					if (project != null) {
						typesList = project.getVersions();
						projectVersions.put(projectKey, typesList);
					}
				}

				return new ResponseEntity<Object>(projectVersions, HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}

		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Retrieve Bulk Project Type in Jira.
	 *
	 * @param almAccId    the alm acc id
	 * @param projectKeys the comma-separated project keys
	 * @return the response entity
	 */
	@RequestMapping(value = "/alm/{almAccId}/projects/{projectKeys}/bulktypes", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveBulkProjectsItemTypes(@PathVariable("almAccId") String almAccId,
			@PathVariable("projectKeys") String projectKeys) {

		HashMap<String, List<JiraIssueType>> itemTypes = new HashMap<String, List<JiraIssueType>>();
		JiraProject project;
		AlmAccount almAcc;
		List<JiraIssueType> typesList;
		if (almAccId != null) {

			try {

				almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
				String[] projectKeysArr = projectKeys.split(",");

				for (String projectKey : projectKeysArr) {
					project = aLMSyncService.retrieveJiraProjectWithDetails(projectKey, almAcc.getUrl(),
							almAcc.getUsername(), almAcc.getPassword(), almAcc);
					typesList = project.getIssueTypes();
					itemTypes.put(projectKey, typesList);

				}
				return new ResponseEntity<Object>(itemTypes, HttpStatus.OK);

			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}

		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}




	@RequestMapping(value = "/alm/boardList/{almAccId}/{projectIdOrKey}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveBoardList(@PathVariable("almAccId") String almAccId,
			@PathVariable("projectIdOrKey") String projectIdOrKey) {
		AlmAccount almAcc;
		if (almAccId != null) {
			
			almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				return new ResponseEntity<Object>(aLMSyncService.retrieveJiraBoardsByProjectId(projectIdOrKey, almAcc),
						HttpStatus.OK);
				
			
				
			} catch (Exception e) {
				return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value = "/alm/sprintList/{requestId}/{almAccId}/{jiraBoardId}/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveSprintList(@PathVariable("requestId") final String requestId,
			@PathVariable("almAccId") final String almAccId, @PathVariable("jiraBoardId") final String jiraBoardId,
			@PathVariable("sessionBoardId") final String sessionBoardId) {
		if (almAccId != null) {

			// The sprints are fetched in the background; the result is stored as a push response under requestId
			new Thread(new Runnable() {
				public void run() {
					HashMap<String, Object> responseJson = new HashMap<String, Object>();
					AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
					try {
						responseJson.put("jiraBoardSprints", aLMSyncService
								.retrieveFutureSprintsForJiraBoard(jiraBoardId, almAcc, sessionBoardId));

						
					} catch (BradevanJiraException vJe) {
						String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson.put("kendisError", vJe.getAlmError());
					} catch (Exception vJe) {

						String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson.put("kendisError", vJe);
					}

					pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

				}
			}).start();

			return new ResponseEntity<Object>(null, HttpStatus.OK);

		}

		pushResponseRepository.save(new PushResponse(requestId, new HashMap<String, Object>(), true));
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Retrieve Jira Board Config
	 * @param requestId
	 * @param almAccId
	 * @param jiraBoardId
	 * @param sessionBoardId
	 * @return
	 */
	@RequestMapping(value = "/alm/boardconfig/{requestId}/{almAccId}/{jiraBoardId}/{sessionBoardId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveJiraBoardConfig(@PathVariable("requestId") final String requestId,
			@PathVariable("almAccId") final String almAccId, @PathVariable("jiraBoardId") final String jiraBoardId,
			@PathVariable("sessionBoardId") final String sessionBoardId) {
			if (almAccId != null) {

			new Thread(new Runnable() {
				public void run() {
					HashMap<String, Object> responseJson = new HashMap<String, Object>();
					AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
					try {
						JiraBoardConfig jiraBoardConfig= importUtil
								.retrieveJiraBoardConfig(jiraBoardId, null, almAcc.getUsername(), almAcc.getPassword(), almAcc);
						responseJson.put("jiraBoardConfig",jiraBoardConfig);
					} catch(BradevanJiraException vJe) {
						String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson.put("kendisError", vJe.getAlmError());
					}

					catch (Exception vJe) {

						String err = StringUtils.getTraceString(vJe);
						LOGGER.error(err);
						responseJson.put("kendisError", vJe);
					}

					pushResponseRepository.save(new PushResponse(requestId, responseJson, true));

				}
			}).start();

			return new ResponseEntity<Object>(null, HttpStatus.OK);

		}

		pushResponseRepository.save(new PushResponse(requestId, new HashMap<String, Object>(), true));
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Retrieve Board Sprints
	 * @param almAccId
	 * @param jiraBoardIds
	 * @return
	 */
	@RequestMapping(value = "/alm/sprintList/{almAccId}/{jiraBoardIds}/bulk", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveBoardSprints(@PathVariable("almAccId") String almAccId,
			@PathVariable("jiraBoardIds") String jiraBoardIds) {
		HashMap<String, List<JiraSprint>> boardSprints = new HashMap<String, List<JiraSprint>>();
		AlmAccount almAcc;
		if (almAccId != null) {
			
			almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				String[] boards = jiraBoardIds.split(",");
				for (String board : boards) {

					boardSprints.put(board,
							aLMSyncService.retrieveFutureSprintsForJiraBoardForEdit(board, almAcc));
				}

			} catch (BradevanJiraException vJe) {

				return new ResponseEntity<Object>(vJe.getAlmError() != null ? vJe.getAlmError() : vJe,
						HttpStatus.BAD_REQUEST);
			}

			return new ResponseEntity<Object>(boardSprints, HttpStatus.OK);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}


	@RequestMapping(value = "/alm/projectList/{almAccId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> retrieveProjectList(@PathVariable("almAccId") String almAccId) {
		AlmAccount almAcc;
		if (almAccId != null) {
			
			almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				return new ResponseEntity<Object>(aLMSyncService.retrieveJiraProjectList(almAcc), HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}

		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}


	/**
	 * Method to register a webhook for the ALM account
	 * @param almAccId
	 * @return
	 */
	@RequestMapping(value = "/alm/{almAccId}/webhooks", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createWebhook(@PathVariable("almAccId") String almAccId) {
		AlmAccount almAcc;
		if (almAccId != null) {
			
			almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
			try {
				return new ResponseEntity<Object>(webHookSyncService.createWebhook(almAcc), HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}

	
	

	
	
	@RequestMapping(value = "/alm/link", method = RequestMethod.PUT)
	public @ResponseBody ResponseEntity<Object> linkAlmAccounts(@RequestBody AlmAccount almaccount) {

		if (PropertyValidator.isValid(almaccount)) {
			try {
				return new ResponseEntity<Object>(aLMSyncService.linkJiraAccount(almaccount), HttpStatus.OK);
			} catch (BradevanJiraException vJe) {
				return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
			}
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}
	
	
	@RequestMapping(value = "/alm/board", method = RequestMethod.PUT)
	public @ResponseBody ResponseEntity<Object> retrieveBoard(@RequestBody String param) {

		if (param != null) {
			return new ResponseEntity<Object>(aLMSyncService.retrieveBoard(param), HttpStatus.OK);
		}
		AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
		almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
		return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
	}
	
	/**
	 * Saving filters is not supported; always answers with 405
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/alm/filter", method = RequestMethod.PUT)
	public @ResponseBody ResponseEntity<Object> saveFilters(@RequestBody String param) {

	return new ResponseEntity<Object>(null, HttpStatus.METHOD_NOT_ALLOWED);
	}
	
	/**
	 * API to save the server cache
	 * 
	 * @param _serverCache
	 * @return
	 */
	@RequestMapping(value = "/serverCache/set", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> setServerCache(@RequestBody ServerCache _serverCache) {
		ServerCache server;
		ServerCache _server = serverCacheRepository.findByKey(_serverCache.getKey());
		if (PropertyValidator.isValid(_server)) {
			_server.setValue(_serverCache.getValue());
			server = serverCacheRepository.save(_server);
		} else {
			server = serverCacheRepository.save(_serverCache);
		}
		return new ResponseEntity<Object>(server, HttpStatus.OK);
	}

	/**
	 * API to read a server cache entry
	 * @param key
	 * @return
	 */
	@RequestMapping(value = "/serverCache/get/{key}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getServerCache(@PathVariable("key") String key) {
		ServerCache server = serverCacheRepository.findByKey(key);
		return new ResponseEntity<Object>(server, HttpStatus.OK);
	}

	/**
	 * API to read a server cache entry and delete it
	 * @param key
	 * @return
	 */
	@RequestMapping(value = "/serverCache/getAndDelete/{key}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getAndDeleteServerCache(@PathVariable("key") String key) {
		ServerCache server = serverCacheRepository.findByKey(key);
		serverCacheRepository.deleteByKey(key);
		return new ResponseEntity<Object>(server, HttpStatus.OK);
	}
	
	
}
