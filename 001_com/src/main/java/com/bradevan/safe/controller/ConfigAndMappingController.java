/*
 * Exposes REST endpoints under /configAndMapping. Each endpoint passes its request straight to
 * ConfigAndMappingService and wraps the returned map in a 200 response. Any exception is logged
 * and turned into a 500 with a null body. Linking a project works differently: linkTfsProject
 * starts a background thread and answers at once with an empty map. It later reports the service
 * result, or an error map, through onBackgroundTaskCompleted. That helper serializes the result
 * and either sends it as a push message or stores it as a PushResponse.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.service.ConfigAndMappingService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/configAndMapping")
public class ConfigAndMappingController {

	/**
	 * Shared by every handler; each failure is logged as a full stack trace string before the
	 * status is returned.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigAndMappingController.class);
	@Autowired
	private ConfigAndMappingService configAndMappingService;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@RequestMapping(value="/loadConfigs",method=RequestMethod.GET)
	public ResponseEntity<Object> createDashboard(){

		// The empty map is only a placeholder: it is replaced by the service result, and on
		// failure the method returns before the map is used.
		Map<String,Object> result = new HashMap<String,Object>();
		try {
			result=configAndMappingService.loadConfigs();
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// The body is null on failure, so callers must check the status rather than expect an
			// empty map.
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result,HttpStatus.OK);
	}

	@RequestMapping(value="/configMetaGeneral",method=RequestMethod.GET)
	public ResponseEntity<Object> configMetaGeneral(){

		Map<String,Object> result = new HashMap<String,Object>();
		try {
			result = configAndMappingService.configMetaGeneral();
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result,HttpStatus.OK);
	}

	@RequestMapping(value="/saveConfig",method=RequestMethod.POST)
	public ResponseEntity<Object> saveConfig(@RequestBody ConfigAndMapping config){

		Map<String,Object> result = new HashMap<String,Object>();
		try {
			result = configAndMappingService.saveConfig(config);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result,HttpStatus.OK);
	}

	/**
	 * The path segment "id" is bound to configId and passed on unchanged; no check for empty or
	 * unknown ids happens here.
	 */
	@RequestMapping(value="/configMetaTfsProjects/{id}",method=RequestMethod.GET)
	public ResponseEntity<Object> configMetaTfsProjects(@PathVariable("id") String configId){

		Map<String,Object> result = new HashMap<String,Object>();
		try {
			result = configAndMappingService.configMetaTfsProjects(configId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result,HttpStatus.OK);
	}

	@RequestMapping(value="/configMetaRiskMapping/{id}",method=RequestMethod.GET)
	public ResponseEntity<Object> configMetaRiskMapping(@PathVariable("id") String configId){

		Map<String,Object> result = new HashMap<String,Object>();
		try {
			result = configAndMappingService.configMetaRiskMapping(configId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result,HttpStatus.OK);
	}

	@RequestMapping(value="/configRiskRegisterMeta/{id}",method=RequestMethod.GET)
	public ResponseEntity<Object> configRiskRegisterMeta(@PathVariable("id") String riskRegisterId){

		Map<String,Object> result = new HashMap<String,Object>();
		try {
			result = configAndMappingService.configRiskRegisterMeta(riskRegisterId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result,HttpStatus.OK);
	}

	@RequestMapping(value="/getTfsProjectDetails/{projectId}/{almId}",method=RequestMethod.GET)
	public ResponseEntity<Object> getTfsProjectDetails(@PathVariable("projectId") String projectId,@PathVariable("almId") String almId ){

		Map<String,Object> result = new HashMap<String,Object>();
		try {
			// Both path segments are required by the mapping, so a request missing either one
			// never reaches this call.
			result = configAndMappingService.getTfsProjectDetails(projectId,almId);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<>(result,HttpStatus.OK);
	}

	@RequestMapping(value="/linkTfsProject",method=RequestMethod.POST)
	public ResponseEntity<Object> linkTfsProject( @RequestBody final HashMap<String,Object> request){

		Map<String,Object> result = new HashMap<String,Object>();
		try {
			// this is async request
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// syncId is read before the service call so that the same value labels the
						// completion event.
						String syncId = (String) request.get("syncId");
						
						Map<String, Object> result = configAndMappingService.linkTfsProject(request);
						// If onBackgroundTaskCompleted throws a runtime exception here, the catch
						// below runs and sends a second, error-shaped completion for the same
						// syncId.
						onBackgroundTaskCompleted(result, syncId, "LinkTFSProjectCompleted");
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
						// On failure, listeners still get the same event name and syncId, but with
						// a map holding success=false and a fixed error message instead of the
						// service result.
						Map<String, Object> errorResult = new HashMap<String, Object>();
						errorResult.put("success", false);
						errorResult.put("error", "Link project failed");
						onBackgroundTaskCompleted(errorResult, (String) request.get("syncId"), "LinkTFSProjectCompleted");
					}

				}
			}).start();

		} catch (Exception e) {
			// Reached only if creating or starting the thread fails; errors inside the thread
			// never get here.
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		// On success this is always an empty map, since the real result is delivered later from
		// the thread.
		return new ResponseEntity<>(result,HttpStatus.OK);
	}

	// A syncId of the form "syncId#requestId" stores the push for later pickup instead of sending it
	private void onBackgroundTaskCompleted(Map<String, Object> result, String syncId, String event) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The result map becomes a JSON string nested as a string value, so receivers must
			// parse requestParam a second time.
			String content = mapper.writeValueAsString(result);
			String requestId = null;

			if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				// Example: "abc#r7" splits into syncId "abc" and requestId "r7"; a syncId without
				// '#' leaves requestId null.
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

			// metaMap is built by hand as a JSON string. JSONObject.quote escapes event and
			// syncId, and a null syncId becomes the text "null" through String.valueOf.
			pushJson.put("metaMap", "{\"event\":" + JSONObject.quote(event) + ", \"syncId\":" + JSONObject.quote(String.valueOf(syncId)) + "}");

			String pushJsonStr = pushJson.toString();
			// Which branch runs depends only on whether a request id was split out of the syncId
			// above.
			if (!PropertyValidator.isValid(requestId)) {
				PushSender.sendMsg(pushJsonStr);
			} else {
				pushResponseRepository.save(new PushResponse(requestId, pushJsonStr, true));
			}
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonProcessingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

}
