/*
 * Serves the "My View" screen. It lists dependencies, risks, impediments and action points for one
 * user or mention, saves and deletes dependency links, and loads one action point with its
 * template. Every handler checks its one required field, calls MyViewService, and copies the
 * returned map entry by entry into a new response map. The dependency and risk handlers signal a
 * missing field by throwing KendisException. The impediment and action point handlers instead
 * answer 400 or 500 with a "kendisError" message in the body. Timings and START/END markers go to
 * the debug log.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.service.MyViewService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;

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
@RequestMapping("/my-view")
public class MyViewController {

	private static final Logger LOGGER = LoggerFactory.getLogger(MyViewController.class);

	/**
	 * Does all lookups and writes; this class only checks input and shapes responses.
	 */
	@Autowired
	private MyViewService myViewService;

	// -------------------------------------- * My View Dependencies * ------------------------------------ //

	@RequestMapping(value = "/list-dependencies", method = RequestMethod.POST)
	public ResponseEntity<Object> getDependenciesList(@RequestBody HashMap<String, Object> requestBody)
	{
		LOGGER.debug("*****getDependenciesList**** -----> /my-view/list-dependencies   START");

		// The timing brackets the service call so the debug log shows its cost. Duration.toString
		// prints ISO-8601, such as PT0.25S for a quarter second.
		Instant startTime = Instant.now();
		HashMap<String, Object> responseJson = new HashMap<>();
		String userId = (String) requestBody.get("userId");

		if (!PropertyValidator.isValid(userId))
		{
			// Thrown, not returned, so the status the caller sees depends on exception handling
			// outside this class.
			throw new KendisException("UserId is required to fetch My View Dependencies.");
		}

		HashMap<String,Object> dependenciesListMap = myViewService.getDependenciesListByUserId(userId);
		// Copies every entry of the service's map into the response; a null map would throw
		// NullPointerException here, and this handler does not catch it.
		dependenciesListMap.keySet().forEach(key -> responseJson.put(key,dependenciesListMap.get(key)));

		Instant endTime = Instant.now();
		LOGGER.debug("Elapsed Time: "+ Duration.between(startTime, endTime).toString());
		LOGGER.debug("*****getDependenciesList**** -----> /my-view/list-dependencies   END");

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	// -------------------------------------- **  My View Risks  ** ------------------------------------ //

	@RequestMapping(value = "/list-risks", method = RequestMethod.POST)
	public ResponseEntity<Object> getRisksList(@RequestBody HashMap<String, Object> requestBody)
	{
		Instant startTime = Instant.now();
		HashMap<String, Object> responseJson = new HashMap<>();
		LOGGER.debug("*****getRisksList**** -----> /my-view/list-risks   START");
		String userId = (String) requestBody.get("userId");

		if (!PropertyValidator.isValid(userId))
		{
			throw new KendisException("UserId is required to fetch My View Risks.");
		}

		HashMap<String,Object> risksListMap = myViewService.getRisksListByUserId(userId);
		// The same entry-by-entry copy as for dependencies, with no guard against a null map.
		risksListMap.keySet().forEach(key -> responseJson.put(key,risksListMap.get(key)));

		LOGGER.debug("*****getRisksList**** -----> /my-view/list-risks   END");

		Instant endTime = Instant.now();
		LOGGER.debug("Elapsed Time: "+Duration.between(startTime, endTime).toString());

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	// ---------------------------------------- * Dependency Mapping  * ----------------------------------------//

	@RequestMapping(value = "/save/dependency", method = RequestMethod.POST)
	public ResponseEntity<Object> saveDependency(@RequestBody HashMap<String, Object> requestBody)
	{
		HashMap<String, Object> responseJson = new HashMap<>();

		LOGGER.debug("*****saveDependency**** -----> /my-view/save/dependency  START");

		// The item arrives as a JSON string inside the body, not as a nested object, so it is
		// parsed separately below.
		String itemJson = (String) requestBody.get("item");

		if (!PropertyValidator.isValid(itemJson))
		{
			throw new KendisException("item Field is Required.");
		}

		ObjectMapper mapper = new ObjectMapper();
		// Unknown properties are ignored, so extra client fields do not fail the parse into Item.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		try
		{
			// A Jackson parse or mapping failure is an IOException and ends in 400 with an empty
			// body. On success, the link returned by the service is sent under "link".
			Item item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
			responseJson.put("link", myViewService.saveDependency(item));
		}
		catch (IOException e)
		{
			LOGGER.error(e.getMessage());
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		}

		LOGGER.debug("*****saveDependency**** -----> /my-view/save/dependency  END");

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/delete/dependency", method = RequestMethod.POST)
	public ResponseEntity<Object> deleteDependency(@RequestBody HashMap<String, Object> requestBody)
	{
		HashMap<String, Object> responseJson = new HashMap<>();

		LOGGER.debug("*****deleteDependency**** -----> /my-view/delete/dependency  START");

		String linkId = (String) requestBody.get("linkId");
		String sourceItemId = (String) requestBody.get("sourceItemId");
		String targetItemId = (String) requestBody.get("targetItemId");

		// All three ids are needed because the link is rebuilt from them rather than loaded; if
		// any one is missing, the exception is thrown before the service is called.
		if(!PropertyValidator.isValid(linkId) || !PropertyValidator.isValid(sourceItemId) || !PropertyValidator.isValid(targetItemId))
			throw new KendisException("linkId,sourceItemId,targetItemId all fields are required");

		// Only id, source and target are set on this ItemLink before it is handed to the service
		// for deletion.
		ItemLink itemLink = new ItemLink();
		itemLink.setId(linkId);
		itemLink.setSourceItemId(sourceItemId);
		itemLink.setTargetItemId(targetItemId);
		myViewService.deleteDependency(itemLink);

		LOGGER.debug("*****deleteDependency**** -----> /my-view/delete/dependency  END");

		// Always an empty map with 200, since nothing from deleteDependency is put in the body.
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	// ---------------------------------------- *** MY VIEW IMPEDIMENTS *** ----------------------------------------//

	@RequestMapping(value = "/list-impediments", method = RequestMethod.POST)
	public ResponseEntity<Object> getImpedimentsListByUserId(@RequestBody HashMap<String, Object> requestBody)
	{
		HashMap<String, Object> responseJson = new HashMap<>();

		// The whole body, service call included, sits in the try. Any exception becomes 500 with a
		// generic "kendisError" message, and the full trace goes to the error log.
		try
		{
			LOGGER.debug("*****getImpedimentsListByUserId**** -----> /my-view/list-impediments   START");

			String userId = (String) requestBody.get("userId");
			if (!PropertyValidator.isValid(userId))
			{
				// A missing userId gives 400 with the message in the body, rather than the throw
				// used by the dependency and risk handlers.
				responseJson.put("kendisError", "userId is required");
				LOGGER.error("*****getImpedimentsListByUserId**** -----> userId is required.");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			HashMap<String, Object> impedimentsListByUserId = myViewService.getImpedimentsListByUserId(userId);
			impedimentsListByUserId.keySet().forEach(key -> responseJson.put(key, impedimentsListByUserId.get(key)));
		}
		catch (Exception e)
		{
			responseJson.put("kendisError", "An unexpected error occurred.");
			LOGGER.error("*****getImpedimentsListByUserId**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		LOGGER.debug("*****getImpedimentsListByUserId**** -----> /my-view/list-impediments   END");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	// ---------------------------------------- *** MY VIEW ACTION POINTS *** ----------------------------------------//

	@RequestMapping(value = "/list-actionpoints", method = RequestMethod.POST)
	public ResponseEntity<Object> getActionPointsByMention(@RequestBody HashMap<String, Object> requestBody)
	{
		HashMap<String, Object> responseJson = new HashMap<>();

		try
		{
			LOGGER.debug("*****getActionPointsByMention**** -----> /my-view/list-actionpoints   START");

			// The body key is the hyphenated "data-mention-id".
			String dataMentionId = (String) requestBody.get("data-mention-id");
			if (!PropertyValidator.isValid(dataMentionId))
			{
				responseJson.put("kendisError", "dataMentionId is required");
				LOGGER.error("*****getActionPointsByMention**** -----> dataMentionId is required.");
				return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// The variable name repeats the impediment handler's, but the map holds the action
			// points for the mention id.
			HashMap<String, Object> impedimentsListByUserId = myViewService.getActionPointsByMentionId(dataMentionId);
			impedimentsListByUserId.keySet().forEach(key -> responseJson.put(key, impedimentsListByUserId.get(key)));
		}
		catch (Exception e)
		{
			responseJson.put("kendisError", "An unexpected error occurred.");
			LOGGER.error("*****getActionPointsByMention**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		LOGGER.debug("*****getActionPointsByMention**** -----> /my-view/list-actionpoints   END");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * @description loadActionPointWithTemplate used to fetch action point details with its template
	 */
	@RequestMapping(value = "/load-action-point/{id}", method = RequestMethod.GET)
	public ResponseEntity<Object> loadActionPointWithTemplate(@PathVariable("id") String id) {
		// The path id goes to the service unchecked. Any failure, including a null result map,
		// ends in 500.
		HashMap<String, Object> responseJson = new HashMap<>();

		try {
			LOGGER.debug("*****loadActionPointWithTemplate**** -----> /my-view/load-action-point   START");
			HashMap<String, Object> responseMap = myViewService.loadActionPointWithTemplate(id);
			responseMap.keySet().forEach(key -> responseJson.put(key, responseMap.get(key)));
		} catch (Exception e) {
			responseJson.put("kendisError", "An unexpected error occurred.");
			LOGGER.error("*****loadActionPointWithTemplate**** -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		LOGGER.debug("*****loadActionPointWithTemplate**** -----> /my-view/load-action-point   END");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
}
