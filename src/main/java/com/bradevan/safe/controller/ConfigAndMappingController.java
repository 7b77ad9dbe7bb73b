/*
 * Serves configuration-and-mapping data under /configAndMapping. Several GET endpoints read config
 * metadata, TFS project details, risk mappings and risk register metadata from
 * ConfigAndMappingService, and saveConfig stores a config. Each synchronous handler returns the
 * service map with 200, or on an exception logs the trace and returns 500 with an empty body.
 * linkTfsProject is asynchronous: it replies at once with an empty map and runs the link on a new
 * thread. onBackgroundTaskCompleted later delivers that thread's outcome, either as a push message
 * or as a stored PushResponse keyed by request id.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.service.ConfigAndMappingService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;

import java.util.HashMap;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/configAndMapping")
@RestController
public class ConfigAndMappingController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigAndMappingController.class);
	
	@Autowired
	private ConfigAndMappingService configAndMappingService;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private ConfigAndMappingRepository configAndMappingRepository;
	
	/**
	 * The route is /loadConfigs despite the method name, and the result map comes unchanged from
	 * the service.
	 */
	@RequestMapping(value = "/loadConfigs", method = RequestMethod.GET)
	public ResponseEntity<Object> createDashboard() {
		// The empty map is only a default: it is replaced on success and unused on failure.
		Map<String,Object> result = new HashMap<>();
    	try {
    		result = configAndMappingService.loadConfigs();
    	}catch (Exception e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
    	return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
	
	@RequestMapping(value = "/configMetaGeneral", method = RequestMethod.GET)
	public ResponseEntity<Object> configMetaGeneral() {
		Map<String,Object> result = new HashMap<>();
    	try {
    		result = configAndMappingService.configMetaGeneral();
    	}catch (Exception e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
    	return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
	
	@RequestMapping(value = "/saveConfig", method = RequestMethod.POST)
	public ResponseEntity<Object> saveConfig(@RequestBody ConfigAndMapping config) {
		Map<String,Object> result = new HashMap<>();
    	try {
    		// Without a title only the jiraProjects are applied to the stored config
    		if(PropertyValidator.isValid(config.getId())&&config.getTitle()==null) {
    			// The stored config is loaded and only its jiraProjects are replaced, so
    			// saveConfig receives the full stored entity rather than the partial body. When a
    			// title is present, the body is saved as sent.
    			ConfigAndMapping saved = configAndMappingRepository.findOne(config.getId());
    			saved.setJiraProjects(config.getJiraProjects());
    			config=saved;
    		}
    		result = configAndMappingService.saveConfig(config);
    	}catch (Exception e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
    	return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
	
	@RequestMapping(value = "/configMetaTfsProjects/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> configMetaTfsProjects(@PathVariable("id") String configId) {
		Map<String,Object> result = new HashMap<>();
    	try {
    		result = configAndMappingService.configMetaTfsProjects(configId);
    	}catch (Exception e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
    	return new ResponseEntity<Object>(result, HttpStatus.OK);
    }

	@RequestMapping(value = "/configMetaRiskMapping/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> configMetaRiskMapping(@PathVariable("id") String configId) {
		Map<String,Object> result = new HashMap<>();
    	try {
    		result = configAndMappingService.configMetaRiskMapping(configId);
    	}catch (Exception e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
    	return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
	
	@RequestMapping(value = "/configRiskRegisterMeta/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> configRiskRegisterMeta(@PathVariable("id") String riskRegisterId) {
		Map<String,Object> result = new HashMap<>();
    	try {
    		result = configAndMappingService.configRiskRegisterMeta(riskRegisterId);
    	}catch (Exception e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
    	return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
	
	@RequestMapping(value = "/getTfsProjectDetails/{projectId}/{almId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getTfsProjectDetails(@PathVariable("projectId") String projectId,
			@PathVariable("almId") String almId) {
		Map<String,Object> result = new HashMap<>();
    	try {
    		result = configAndMappingService.getTfsProjectDetails(projectId,almId);
    	}catch (Exception e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
    	return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
	
	@RequestMapping(value = "/linkTfsProject", method = RequestMethod.POST)
	public ResponseEntity<Object> linkTfsProject(@RequestBody final HashMap<String,Object> request) {
		final Map<String,Object> result = new HashMap<>();
    	try {
    		// A new thread is started for each request, so the HTTP response is sent before the
    		// link finishes and no pool limits how many links run at once.
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					// Errors inside the task are logged and pushed as a failed completion; a
    					// non-String syncId still fails without a message.
    					String syncId = (String) request.get("syncId");
    					// This inner result shadows the outer map; the outer one stays empty and
    					// is what the HTTP caller receives.
    					Map<String,Object> result = configAndMappingService.linkTfsProject(request);
    					onBackgroundTaskCompleted(result,syncId,"LinkTFSProjectCompleted");
    				} catch (Exception e) {
						LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
						// Failure is reported through the same completion flow under the same
						// event name, with success=false and a fixed error text, so listeners get
						// one message shape for both outcomes.
						Map<String,Object> errorResult = new HashMap<>();
						errorResult.put("success", false);
						errorResult.put("error", "Link project failed");
						onBackgroundTaskCompleted(errorResult, (String) request.get("syncId"), "LinkTFSProjectCompleted");
					}
    			}
    		}).start();
    	}catch (Exception e) {
			// Reached only if creating or starting the thread fails; errors inside the task never
			// get here.
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
    	return new ResponseEntity<Object>(result, HttpStatus.OK);
    }
	
	// Pushes the result of a background task, or stores it when the syncId carries a request id
    private void onBackgroundTaskCompleted(Map<String, Object> result, String syncId, String event){
		try{
    	ObjectMapper mapper = new ObjectMapper();
    	// The result map is serialized to JSON text and nested as a string in requestParam, and
    	// metaMap is also embedded as a string, so receivers must parse both a second time.
    	String content = mapper.writeValueAsString(result);
    	
    	String requestId = null;
    	// A syncId such as "s1#r7" is split into syncId "s1" and requestId "r7", and any text
    	// after a second '#' is dropped. A syncId without '#' leaves requestId null.
    	if(PropertyValidator.isValid(syncId)&&syncId.contains("#")) {
    		String[] syncIdArray = syncId.split("#");
    		syncId = syncIdArray[0];
    		requestId = syncIdArray[1];
    	}
        JSONObject pushJson = new JSONObject();
		pushJson = new JSONObject();
		pushJson.put("type", "Auto");
		pushJson.put("push", "Self");
		pushJson.put("done", true);
		pushJson.put("requestParam", content);
		JSONObject metaMap = new JSONObject();
		metaMap.put("event", event);
		// String.valueOf writes a null syncId as the text "null" rather than omitting the key.
		metaMap.put("syncId", String.valueOf(syncId));
		pushJson.put("metaMap", metaMap.toString());
		String pushJsonStr = pushJson.toString();
		// Without a request id the message is pushed immediately; with one it is saved as a
		// PushResponse under that id instead of being sent.
		if(!PropertyValidator.isValid(requestId))
			PushSender.sendMsg(pushJsonStr);
		else
			pushResponseRepository.save(new PushResponse(requestId,pushJsonStr,true));
		}catch (org.json.JSONException e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));		
		}catch (JsonProcessingException e) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));		
		}
    }
}
