/*
 * Turns chart requests into calls on TimeSeriesService: each handler reads chart options and id
 * lists from the TimeSeriesDTO body, checks the ids it needs and delegates. Every handler catches
 * exceptions, logs the trace, and returns an empty list or null instead of an error status. The
 * mappings name no HTTP method, so requests with any method reach them.
 */
package com.bradevan.safe.controller;

import com.bradevan.safe.persistence.entity.TimeSeriesDTO;
import com.bradevan.safe.service.TimeSeriesService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/timeSeriesLog")
public class TimeSeriesLogController {
	
	private static final Logger LOGGER= LoggerFactory.getLogger(TimeSeriesLogController.class);
	private final TimeSeriesService timeSeriesService;
	

	@Autowired
	public TimeSeriesLogController(TimeSeriesService timeSeriesService) {
	    this.timeSeriesService = timeSeriesService;
	}

	@RequestMapping("/chart")
	public List<TimeSeriesDTO> getChartDataFromDateRangeAndType(@RequestBody TimeSeriesDTO req) {
		try {
			Map<String,String> queryData = req.getChartOptions();
			Map<String,List<String>> queryValue = req.getQueryDataIds();
			// type and interval are converted through the DTO enums' fromValue. A null
			// chartOptions map throws here, and the handler then returns the empty list.
			TimeSeriesDTO.ChartType chartType= TimeSeriesDTO.ChartType.fromValue(queryData.get("type"));
			TimeSeriesDTO.Interval interval = TimeSeriesDTO.Interval.fromValue(queryData.get("interval"));
			// Without queryDataIds the area chart is skipped and an empty list is returned.
			if(PropertyValidator.isValid(queryValue)){
				return timeSeriesService.createDataForAreaChart(req.getStartDate(),req.getEndDate(),req.getTenant(),chartType, interval,queryValue.get("ids"));
			}
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ArrayList<TimeSeriesDTO>();
	}

	@RequestMapping("/flowtime/chart")
	public Map<Long,Integer> getFlowTimeChart(@RequestBody TimeSeriesDTO req) {
		try {
			Map<String,String> queryData = req.getChartOptions();
			// Defaults to 10 when no interval is given, while {"interval":"30"} gives 30. A
			// non-numeric value throws NumberFormatException, and the handler returns null.
			int interval = 10;
			if(PropertyValidator.isValid(queryData.get("interval"))){
				interval = Integer.parseInt(queryData.get("interval"));
			}
			Map<String,List<String>> queryValueMap = req.getQueryDataIds();
			// statusId needs at least two entries, passed in order as the first and second status
			// ids. A single entry throws on get(1), and the handler returns null.
			List<String> queryValue =queryValueMap.get("statusId");
			if(!PropertyValidator.isValid(queryValue)){
				return null;
			}
			return timeSeriesService.createDataForFlowChart(req.getStartDate(),req.getEndDate(),req.getTenant(),queryValue.get(0), queryValue.get(1),interval);
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return null;
	}

	@RequestMapping("/itemStatus/chart")
	public List<Map<String, List<Long>>> getItemStatusStackedBarChart(@RequestBody TimeSeriesDTO req) {
		try {
			Map<String,List<String>> queryValueMap = req.getQueryDataIds();
			List<String> itemIds =queryValueMap.get("itemId");
			List<String> statusIds =queryValueMap.get("statusId");
			// Both the itemId and statusId lists must pass validation, otherwise null is returned
			// without calling the service.
			if(!PropertyValidator.isValid(itemIds) || !PropertyValidator.isValid(statusIds)){
				return null;
			}
			return timeSeriesService.createDataForStackedStatusChart(req.getStartDate(),req.getEndDate(),req.getTenant(),itemIds,statusIds);
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return null;
	}
}
