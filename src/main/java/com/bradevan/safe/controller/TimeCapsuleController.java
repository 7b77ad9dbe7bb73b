/*
 * Exposes REST endpoints to list, add, reorder, edit and delete time capsules, turning request
 * maps into TimeCapsule entities and leaving persistence to TimeCapsuleService. Each handler
 * catches its own exceptions, logs the trace, and answers with an error status or null instead of
 * propagating. Edits load the stored capsule first and copy only label, colours and dates onto it,
 * so its other stored fields are kept.
 */
package com.bradevan.safe.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.TimeCapsule;
import com.bradevan.safe.service.TimeCapsuleService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
@RequestMapping(value = "/time-capsule")
public class TimeCapsuleController {
	private final static Logger LOGGER = LoggerFactory.getLogger(TimeCapsuleController.class);
	@Autowired
	private TimeCapsuleService timeCapsuleService;

	@RequestMapping(value = "/get-time-capsules", method = RequestMethod.GET)
	public ResponseEntity<Object> getTimeCapsules() {
		LOGGER.info("Getting time capsules");
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			List<TimeCapsule> timeCapsules = timeCapsuleService.getTimeCapsules();
			responseJson.put("timeCapsules", timeCapsules);
		} catch (Exception e) {
			LOGGER.error("Error while getting time capsules", e);
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/save/timecapsule/sequence", method = RequestMethod.POST)
    public ResponseEntity<Object> updateTimeCapsuleSequence(@RequestBody String payload) {
        try {
            Gson g = new Gson();
            // The TypeToken keeps the HashMap<String,Object> generic type at runtime so Gson
            // builds a map. Its values take Gson's default types, such as Double for numbers.
            Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
            HashMap<String, Object> requestBody = g.fromJson(payload, T);
            // The service builds the response itself. If anything throws, this method logs the
            // trace and returns null.
            return timeCapsuleService.updateSequence(requestBody);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return null;
    }
	
	@RequestMapping(value = "/add/timecapsule", method = RequestMethod.POST)
	public ResponseEntity<Object> addTimeCapsule(@RequestBody Map<String,Object> requestJson) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try  {
			// startDate and endDate must be Long epoch-millisecond values. A missing key, or a
			// number of another type, fails the cast or unboxing and answers 500.
			TimeCapsule timeCapsule = new TimeCapsule((String)requestJson.get("label"),(String)requestJson.get("textColor"),(String)requestJson.get("bgColor"),new Date((Long)requestJson.get("startDate")),new Date((Long)requestJson.get("endDate")));
			return new ResponseEntity<>(timeCapsuleService.addTimeCapsule(timeCapsule), HttpStatus.OK);
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@RequestMapping(value= "/save/edited-timecapsules", method = RequestMethod.POST)
	public ResponseEntity<Object> saveEditedTimeCapsules(@RequestBody Map<String, Object> requestJson){
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// A missing editedTimeCapsules key makes the loop throw, which answers 500 with the
			// exception under kendisError.
			List<Map<String, Object>> editedTimeCapsuleMaps  = (List<Map<String, Object>>) requestJson.get("editedTimeCapsules");
			List<TimeCapsule> timeCapsilesTosave = new ArrayList<>();
			for(Map<String, Object> timeCapsuleMap : editedTimeCapsuleMaps) {				
				TimeCapsule timeCapsule = new TimeCapsule((String)timeCapsuleMap.get("id"),(String)timeCapsuleMap.get("label"),(String)timeCapsuleMap.get("textColor"),(String)timeCapsuleMap.get("bgColor"),new Date((Long)timeCapsuleMap.get("startDate")),new Date((Long)timeCapsuleMap.get("endDate")));
				// The stored capsule is reloaded so fields the client did not send survive. Ids
				// with no stored capsule are skipped silently.
				TimeCapsule latestTimeCapsule = timeCapsuleService.getTimeCapsule(timeCapsule.getId());
				if(PropertyValidator.isValid(latestTimeCapsule)) {
					latestTimeCapsule.setLabel(timeCapsule.getLabel());
					latestTimeCapsule.setTextColor(timeCapsule.getTextColor());
					latestTimeCapsule.setBgColor(timeCapsule.getBgColor());
					latestTimeCapsule.setStartDate(timeCapsule.getStartDate());
					latestTimeCapsule.setEndDate(timeCapsule.getEndDate());
					timeCapsilesTosave.add(latestTimeCapsule);
				}
			}
			// The save runs only when PropertyValidator accepts the list. The reply is success
			// even if no id matched.
			if(PropertyValidator.isValid(timeCapsilesTosave)) {
				timeCapsuleService.saveEditedTimeCapsules(timeCapsilesTosave);
			}
			responseJson.put("status", "success");
			return new ResponseEntity<>(responseJson,HttpStatus.OK);
		} catch(Exception ex) {
			responseJson.put("kendisError", ex);
			LOGGER.error(StringUtils.getTraceString(ex));;
			return new ResponseEntity<>(responseJson,HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@RequestMapping(value= "/delete/timecapsule/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<Object> deleteTimeCapsule(@PathVariable String id){
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// Any failure from the service answers 500 with the exception object under
			// kendisError.
			timeCapsuleService.deleteTimeCapsule(id);
			responseJson.put("status", "success");
			return new ResponseEntity<>(responseJson,HttpStatus.OK);
		} catch(Exception ex) {
			responseJson.put("kendisError", ex);
			LOGGER.error(StringUtils.getTraceString(ex));;
			return new ResponseEntity<>(responseJson,HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
}
