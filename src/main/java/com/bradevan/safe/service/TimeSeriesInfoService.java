package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.TimeSeriesLog;

import java.util.List;
import java.util.Map;

public interface TimeSeriesInfoService {
    /**
     * Returns logs grouped under string keys, filtered by date range, session and session board.
     */
    Map<String,List<TimeSeriesLog>> fetchItemsData(final String startDate,
                                                   final String endDate, final String sessionId,final String sessionBoardId) throws Exception;

}
