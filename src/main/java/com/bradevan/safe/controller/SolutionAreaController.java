/*
 * REST endpoints under /solutionarea for solution areas, their collections, solution boards and
 * tags, each a thin pass-through to SolutionAreaService that returns the service's map as the JSON
 * body. All handlers share one pattern: start with an empty HashMap, replace it with the service
 * result, and on any exception log the trace and answer 500. On that error path the exception
 * object is put under "kendisError" in the map, which is still empty because the assignment never
 * completed. Inputs arrive as raw maps, path variables or a SolutionArea bound straight from JSON,
 * and none are checked here; the service reads whatever keys it needs.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.service.SolutionAreaService;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/solutionarea")
@RestController
public class SolutionAreaController {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolutionAreaController.class);

	@Autowired
	private SolutionAreaService solutionAreaService;

	@RequestMapping(value="/getSolutionAreasAndCollections", method=RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getSolutionAreasAndCollections() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// Passes null as the only argument; what an absent argument selects is decided inside
			// the service.
			responseJson =  solutionAreaService.getSolutionAreasAndCollections(null);
		} catch (Exception e) {
			// The 500 body holds only this single entry, the exception itself, and the trace goes
			// to the error log.
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value="/getSolutionForCollection/{collectionId}", method=RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getSolutionForCollection(@PathVariable("collectionId")String collectionId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// The collection id comes only from the URL path and reaches the service unchanged.
			responseJson =  solutionAreaService.getSolutionForCollection(collectionId);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/sortListingItem" , method=RequestMethod.POST)
	@ResponseBody
    public ResponseEntity<Object> sortListingItem(@RequestBody Map<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// The payload map is forwarded as it is; the keys it must contain are read inside the
			// service.
			responseJson =  solutionAreaService.sortListingItem(payload);
		} catch (Exception e) { 
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/getSolutionBoards" , method=RequestMethod.POST)
	@ResponseBody
    public ResponseEntity<Object> getSolutionBoards(@RequestBody Map<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// Same pass-through as above; the board filters, if any, are read from the payload by
			// the service.
			responseJson =  solutionAreaService.getSolutionBoards(payload);
		} catch (Exception e) { 
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/getCollectionTags" , method=RequestMethod.POST)
	@ResponseBody
    public ResponseEntity<Object> getCollectionTags(@RequestBody Map<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// The payload reaches the service as it is, and the tags are whatever map the service
			// builds.
			responseJson =  solutionAreaService.getCollectionTags(payload);
		} catch (Exception e) { 
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/getSessionTags" , method=RequestMethod.POST)
	@ResponseBody
    public ResponseEntity<Object> getSessionTags(@RequestBody Map<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// Mirrors getCollectionTags but calls the session-tag service method.
			responseJson =  solutionAreaService.getSessionTags(payload);
		} catch (Exception e) { 
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/solutionArea/save" , method=RequestMethod.POST)	
	@ResponseBody
    public ResponseEntity<Object> saveSolutionArea(@RequestBody SolutionArea solutionArea) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// Jackson binds the request body straight onto a SolutionArea entity, with no DTO or
			// validation in between.
			responseJson =  solutionAreaService.saveSolutionArea(solutionArea);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/solutionArea/delete/{solutionAreaId}" , method=RequestMethod.GET)	
	@ResponseBody
    public ResponseEntity<Object> deleteSolutionArea(@PathVariable("solutionAreaId") String solutionAreaId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// Deletion is mapped to GET, with the id taken from the path, and the service's map is
			// returned as the body.
			responseJson =  solutionAreaService.deleteSolutionArea(solutionAreaId);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value="/solutionBoardMoveTo" , method=RequestMethod.POST)	
	@ResponseBody
	public ResponseEntity<Object> solutionBoardMoveTo(@RequestBody Map<String,String> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			responseJson =  solutionAreaService.solutionBoardMoveTo(payload);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/getSolutionBoards/solArea/collections", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getSolutionBoardsBySolutionAreaAndCollections(@RequestBody Map<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			// The solution area and collection selection are both read from the payload by the
			// service, and the handling matches every other endpoint here.
			responseJson = solutionAreaService.getSolutionBoardsBySolutionAreaAndCollections(payload);

		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
}
