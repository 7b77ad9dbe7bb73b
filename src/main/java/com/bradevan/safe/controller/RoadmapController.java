/*
 * An MVC controller under /roadmap whose JSON endpoints return roadmap board data and smart-report
 * data, unlink backlog items from a board, and build time-series progress data, all through
 * RoadmapService. Request bodies arrive as untyped maps, and fields are read by key and cast.
 * Error handling differs between endpoints. The two item-data endpoints have no try block, so
 * service exceptions fall to Spring's default handling. The unlink and time-series endpoints catch
 * exceptions themselves and return a 500 with a message or flag.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.service.RoadmapService;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/roadmap")
@Controller
public class RoadmapController {

  @Autowired
  private RoadmapService roadmapService;

  private static final Logger LOGGER = LoggerFactory.getLogger(RoadmapController.class);
  
	@RequestMapping(value = "/items/{id}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> roadMapData(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestBody) {
		// This empty map is replaced straight away by the service result and only keeps the
		// declared type.
		HashMap<String, Object> response = new HashMap<String, Object>();

		// requestId is cast to String, so a non-string value throws ClassCastException, while a
		// missing key passes null to the service.
		response = roadmapService.getroadMapBoardData(sessionId, (String) requestBody.get("requestId"));

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
 
  @RequestMapping(value = "/unlink-backlog-item-from-board", method = RequestMethod.PUT)
  @ResponseBody
  public ResponseEntity<Object> unlinkBacklogItemFromBoard(@RequestBody Map<String, Object> requestBody) {
      Map<String, Object> response = new HashMap<>();
      try {
          String boardId = (String) requestBody.get("boardId");
          String artId = (String) requestBody.get("artId");
          // The cast is unchecked: the element types are not verified here and would only fail
          // where the service uses them.
          List<String> backlogItemsIds = (List<String>) requestBody.get("backlogItemsIds");
          // If the service returns false, no message is added and the caller gets an empty map
          // with a 200.
          if (this.roadmapService.unlinkBacklogItemsFromBoard(boardId, artId, backlogItemsIds)) {
            response.put("message", "Backlog items unlinked successfully");
          }
      } catch (Exception e) {
          LOGGER.error("Error unlinking backlog items from board", e);
          response.put("message", "Error unlinking backlog items from board");
          return new ResponseEntity<Object>(response, HttpStatus.INTERNAL_SERVER_ERROR);
      }
      return new ResponseEntity<Object>(response, HttpStatus.OK);
  }

  @RequestMapping(value = "/smart-report/items/{id}", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> roadMapDataForSmartReport(@PathVariable("id") String sessionId, @RequestBody Map<String, Object> requestBody) {
    // This reads the same requestId key as roadMapData but calls the smart-report service method,
    // and it also has no error handling.
    Map<String, Object> response = roadmapService.getRoadMapDataForSmartReport(sessionId, (String) requestBody.get("requestId"));

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

  @PostMapping("/create-timeseries-data-roadmaps")
  @ResponseBody
  public ResponseEntity<Object> createTimeSeriesDataRoadMaps(@RequestBody Map<String, Object> requestBody) {
    Map<String, Object> response = new HashMap<>();
    try {
      response = roadmapService.createDataForRoadmapsProgress(requestBody);
    } catch (Exception e) {
      LOGGER.error("Error creating timeSeries data for roadmaps: {}", StringUtils.getTraceString(e));
      // The assignment above never completed, so this is still the original empty map, and the 500
      // body is just {errorCase: true}.
      response.put("errorCase", true);
      return new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR);
    }
    return new ResponseEntity<>(response, HttpStatus.OK);
  }
  
}
