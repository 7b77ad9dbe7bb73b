/*
 * Serves the time-series items endpoint by passing the query parameters straight to
 * TimeSeriesInfoService and returning its map. If the service throws, the error is logged and an
 * empty map is returned.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.service.TimeSeriesInfoService;
import com.bradevan.safe.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/timeSeries")
public class TimeSeriesInfoController {
    private static final Logger LOGGER= LoggerFactory.getLogger(TimeSeriesInfoController.class);
    private final TimeSeriesInfoService timeSeriesInfoService;
    
    public TimeSeriesInfoController(TimeSeriesInfoService timeSeriesInfoService) {
        this.timeSeriesInfoService = timeSeriesInfoService;
    }

    @GetMapping("/items")
    public Map<String, List<TimeSeriesLog>> fetchItemsData(@RequestParam String startDate, String endDate, String sessionId,String sessionBoardId) {
        Map<String, List<TimeSeriesLog>> resultMap= new HashMap<>();
        try {
            return timeSeriesInfoService.fetchItemsData(startDate, endDate, sessionId, sessionBoardId);
        }catch(Exception ex){
            LOGGER.error("Error while fetching items data: {}", StringUtils.getTraceString(ex));
        }
        return resultMap;
    }
}
