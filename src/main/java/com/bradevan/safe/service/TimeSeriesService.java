package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.TimeSeriesDTO;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Chart data from the item time series: counts per period, counts by days between two statuses,
 * and days spent in each status. The tenant scopes every query.
 */
public interface TimeSeriesService {
  /**
   * This service creates data that can be used to create a graph over a time interval.
   *
   * @param startDate        interval start
   * @param endDate          interval end
   * @param tenant           tenant id
   * @param inputDataType    The type of query required to generate data.
   * @param interval         The type of interval required over which the data needs to be plotted.
   * @param inputData        The value of queried type.
   * @return                 processed data required to plot graphs.
   * @throws Exception       if fetching the data fails.
   */
  List<TimeSeriesDTO> createDataForAreaChart(
      Date startDate,
      Date endDate,
      String tenant,
      TimeSeriesDTO.ChartType inputDataType,
      TimeSeriesDTO.Interval interval,
      List<String> inputData) throws Exception;

  /**
   * This service counts items by the number of days taken from start status to end status,
   * grouped into day buckets.
   *
   * @param startDate        interval start
   * @param endDate          interval end
   * @param tenant           tenant id
   * @param startStatusId    id of start status
   * @param endStatusId      id of end status
   * @param interval         resolution of data
   * @return                 Map of day bucket to number of items.
   * @throws Exception       if fetching the data fails.
   */
  Map<Long, Integer> createDataForFlowChart(Date startDate,
                                            Date endDate,
                                            String tenant,
                                            String startStatusId,
                                            String endStatusId,
                                            int interval) throws Exception;

  /**
   * This service creates data required for stacked area with time spent on status
   *
   * @param startDate  interval start
   * @param endDate    interval end
   * @param tenant     tenant id
   * @param itemIdList ids of items requested
   * @param statusList ids of statuses requested
   * @return           List of Item vs time spent at each status
   * @throws Exception if fetching the data fails.
   */
  List<Map<String, List<Long>>> createDataForStackedStatusChart(Date startDate,
                                            Date endDate,
                                            String tenant,
                                            List<String> itemIdList,
                                            List<String> statusList) throws Exception;
}
