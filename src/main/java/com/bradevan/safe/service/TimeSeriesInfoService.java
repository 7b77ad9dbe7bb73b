package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.TimeSeriesLog;

import java.util.List;
import java.util.Map;

public interface TimeSeriesInfoService {
    /**
     * Returns logs grouped under string keys, filtered by category, date range and phase.
     */
    Map<String,List<TimeSeriesLog>> fetchItemsData(final String categoryID,
                                                   final String startDate, final String endDate,final String phase) throws Exception;

}
