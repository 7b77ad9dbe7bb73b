/*
 * Turns time-series query results from the repository into chart data for three charts. For the
 * area chart, each item's per-interval counts are aligned with a generated list of formatted
 * interval labels. For the flow chart, end-status times are paired with start-status times to get
 * durations in days, which are counted into day buckets built from the date range. For the stacked
 * status chart, each item's requested statuses are ordered by timestamp, and for every status the
 * days until the next one are listed per item. All working data is local to each call; the
 * repository is the only shared state.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.TimeSeriesDTO;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesServiceImpl implements TimeSeriesService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesServiceImpl.class);
    private final TimeSeriesRepository timeSeriesRepository;

    @Autowired
    public TimeSeriesServiceImpl(TimeSeriesRepository timeSeriesRepository) {
        this.timeSeriesRepository = timeSeriesRepository;
    }

  @Override
  public List<TimeSeriesDTO> createDataForAreaChart(Date startDate, Date endDate, String tenant,  TimeSeriesDTO.ChartType inputDataType, TimeSeriesDTO.Interval interval, List<String> inputData) throws Exception {
    // The labels come from the same interval pattern the counts are keyed by, so a plain string
    // lookup lines them up; a missing label gives null and keeps its position, e.g. labels [a, b,
    // c] with counts {a:4, c:2} give [4, null, 2].
    List<String> intervals = createIntervalsBetweenDatesForType(startDate, endDate, interval);
    List<TimeSeriesDTO> itemData = timeSeriesRepository.getItemCountForIdsInRange(startDate, endDate, tenant, inputDataType, interval, inputData);
    for (TimeSeriesDTO item : itemData) {
      List<Integer> sortedItemCountForDuration = new ArrayList<>();

      Map<String, Integer> itemCountForDuration = item.getItemCountForDuration();
      for (String intervalDates : intervals) {
        sortedItemCountForDuration.add(itemCountForDuration.getOrDefault(intervalDates, null));
      }
      item.setDateSortedItemCounts(sortedItemCountForDuration);
      // The keyed map is cleared once the aligned list is set, so callers receive only the
      // position-based counts.
      item.setItemCountForDuration(null);
    }
    return itemData;
  }

  @Override
  public Map<Long, Integer> createDataForFlowChart(Date startDate, Date endDate, String tenant, String startStatusId, String endStatusId, int interval) throws Exception {
    List<Long> dayIntervals = calculateDayIntervalsBetweenDates(startDate, endDate, interval);
    List<TimeSeriesDTO> itemData = timeSeriesRepository.getStartAndEndStatusTimesInRange(startDate, endDate, tenant, startStatusId, endStatusId);
    List<TimeSeriesDTO> filteredItems = filterCompletedItemsForLeapTime(itemData);

    // Every bucket is seeded with 0 so empty buckets still appear; roundToNearest always returns
    // an element of dayIntervals, so the containsKey check below always passes.
    Map<Long, Integer> itemCountPerInterval = new HashMap<>();
    for (Long inter : dayIntervals) {
      itemCountPerInterval.put(inter, 0);
    }

    for (TimeSeriesDTO item : filteredItems) {
      List<Long> startToEndDuration = item.getStartToEndDurationInDays();
      if (PropertyValidator.isValid(startToEndDuration)) {
        for (Long duration : startToEndDuration) {
          Long roundedDuration = roundToNearest(dayIntervals, duration);
          if (itemCountPerInterval.containsKey(roundedDuration)) {
            itemCountPerInterval.put(roundedDuration, itemCountPerInterval.get(roundedDuration).intValue() + 1);
          }
        }
      }
    }
    return itemCountPerInterval;
  }

  @Override
  public List<Map<String, List<Long>>> createDataForStackedStatusChart(Date startDate, Date endDate, String tenant, List<String> itemIdList, List<String> statusList) throws Exception {
    // Iterating itemIdList rather than the repository map keeps every output list in the caller's
    // item order.
    Map<String, TimeSeriesDTO> itemData = timeSeriesRepository.getStatusIdAndEventTimeForEachItem(startDate, endDate, tenant, itemIdList, statusList);
    List<Map<String, List<Long>>> statusItemMatrix = new ArrayList<>();
    Map<String, Map<String, Long>> itemStatusTransitionDuration = new HashMap<>();
    List<String> allItemSortedStatusIds = new ArrayList<>();
    for (String itemId : itemIdList) {
      TimeSeriesDTO item = itemData.get(itemId);
      if (PropertyValidator.isValid(item)) {
        Map<String, String> itemStatuses = item.getStatusMap();
        if (PropertyValidator.isValid(itemStatuses)) {
    // Convert Status IDs to LocalDateTime, ensuring they exist in itemStatuses
          Map<String, LocalDateTime> statusIdToDateTimeMap = statusList.stream()
              .filter(itemStatuses::containsKey) // Filter only IDs present in itemStatuses
              .collect(Collectors.toMap(
                  statusId -> statusId, // Keep ID
                  statusId -> KendisUtils.convertToLocalDateTime(itemStatuses.get(statusId)) // Convert date string to LocalDateTime
              ));
    // Sort statusIdToDateTimeMap based on LocalDateTime values
          List<Map.Entry<String, LocalDateTime>> sortedStatuses =
              new ArrayList<>(statusIdToDateTimeMap.entrySet());
          // Statuses are ordered by the time each was reached, oldest first. A status id repeated
          // in statusList makes Collectors.toMap above throw IllegalStateException.
          sortedStatuses.sort(Map.Entry.comparingByValue());
    // Extract only the sorted status IDs
          List<String> sortedStatusIds = sortedStatuses.stream().map(Map.Entry::getKey).collect(Collectors.toList());
    // Keep the longest sorted status list seen so far
          if (sortedStatusIds.size() > allItemSortedStatusIds.size()) {
            // The longest ordered list among all items becomes the column order for the whole
            // chart; on equal lengths the earlier item's order is kept.
            allItemSortedStatusIds = sortedStatusIds;
          }

    // Calculate difference in days between all consecutive statuses
          Map<String, Long> daysDiffMap = new HashMap<>();
          // With n ordered statuses there are n-1 gaps, so the last status gets no entry; e.g. A
          // on day 1, B on day 4 and C on day 10 give {A:3, B:6}. DAYS.between counts whole days
          // only and drops partial ones, and an item with no matching statuses gets an empty map.
          IntStream.range(0, sortedStatuses.size() - 1).forEach(i -> {
            long days = ChronoUnit.DAYS.between(sortedStatuses.get(i).getValue(),
                sortedStatuses.get(i + 1).getValue());
            daysDiffMap.merge(sortedStatuses.get(i).getKey(), days, Long::sum);
          });
          itemStatusTransitionDuration.put(itemId, daysDiffMap);
        }
      }
    }

    // Collect the duration of each status across all items, skipping the last status
    for(String statusId : allItemSortedStatusIds) {
      Map<String, List<Long>> statusItem = new HashMap<>();
      // Holds one entry per item that produced a duration map, in itemIdList order; items without
      // data are left out, and an item lacking this status, or having it as its last, contributes
      // null.
      List<Long> itemDurationForStatus = itemIdList.stream()
          .map(itemStatusTransitionDuration::get) // Retrieve item map
          .filter(PropertyValidator::isValid) // Filter out invalid/null maps
          .map(statusDurationMap -> statusDurationMap.get(statusId)) // Extract value for statusId
          .collect(Collectors.toList()); // Collect as a list
      // The final status in the column order has no following status, so it is left out of the
      // matrix.
      if (!statusId.equals(allItemSortedStatusIds.get(allItemSortedStatusIds.size() - 1))) {
        statusItem.put(statusId, itemDurationForStatus);
        statusItemMatrix.add(statusItem);
      }
    }
    return statusItemMatrix;
  }

  /**
   * Returns the first bucket strictly greater than the number, or the first bucket when none is
   * greater; with [0, 3, 6, 9, 12], a duration of 3 gives 6, 0 gives 3 and 15 gives 0.
   */
  private Long roundToNearest(List<Long> values, Long number) {
    Long closestValue = values.get(0);
    boolean firstMax = false;
    for (int i = 0; i < values.size() && !firstMax; i++) {
      if (values.get(i) > number) {
        firstMax = true;
        closestValue = values.get(i);
      }
    }
    return closestValue;
  }

  private List<TimeSeriesDTO> filterCompletedItemsForLeapTime(List<TimeSeriesDTO> itemData) {
    List<TimeSeriesDTO> filteredItems = new ArrayList<>();
    if (PropertyValidator.isValid(itemData)) {
      // Iterate over all items
      for (TimeSeriesDTO item : itemData) {
        // Only items having both start-status and end-status times can produce durations; all
        // others are dropped.
        if (PropertyValidator.isValid(item.getStartStatusTime()) && PropertyValidator.isValid(item.getEndStatusTime())) {
          TimeSeriesDTO filteredItem = getDurationIntervalsFromValidStartDates(item);
          filteredItems.add(filteredItem);
        }
      }
    }
    return filteredItems;
  }

  /**
   * Each end date is matched with the first start date in list order that precedes it, not
   * necessarily the closest one; the same start may serve several ends, and an end with no earlier
   * start adds no duration. Both dates are converted from their toString() text.
   */
  private TimeSeriesDTO getDurationIntervalsFromValidStartDates(TimeSeriesDTO item) {
    List<Date> startDates = item.getStartStatusTime();
    List<Date> endDates = item.getEndStatusTime();
    // Durations are added to a new TimeSeriesDTO built from the item, not to the item passed in.
    TimeSeriesDTO validRangeItem = new TimeSeriesDTO(item);
    // Each end date is paired with the first start date in the list that lies before it.
    for (Date endDate : endDates) {
      LocalDateTime localEndDate = KendisUtils.convertToLocalDateTime(endDate.toString());
      boolean validDateFound = false;
      for (int startIdx = 0; startIdx < startDates.size() && !validDateFound; startIdx++) {
        LocalDateTime localStartDate = KendisUtils.convertToLocalDateTime(startDates.get(startIdx).toString());
        if (PropertyValidator.isValid(localStartDate) && localStartDate.isBefore(localEndDate)) {
          // duration is added
          validRangeItem.addStartToEndDurationInDays(localStartDate, localEndDate);
          validDateFound = true;
        }
      }
    }
    return validRangeItem;
  }

  /**
   * Steps from the start date by one day, month or year and emits a label for each date not after
   * the end date; with monthly steps from the 15th to the 10th two months later, the third step
   * falls past the end, so only two labels result.
   */
  private List<String> createIntervalsBetweenDatesForType(Date startDate, Date endDate, TimeSeriesDTO.Interval interval) {
    List<String> dateIntervals = new ArrayList<>();

    // Convert startDate and endDate to LocalDate
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(interval.getPattern());
    LocalDate localStartDate = KendisUtils.convertToLocalDate(startDate.toString());
    LocalDate localEndDate = KendisUtils.convertToLocalDate(endDate.toString());
    if (PropertyValidator.isValid(localStartDate) && PropertyValidator.isValid(localEndDate)) {
      // Loop through intervals
      LocalDate currentDate = localStartDate;
      while (!currentDate.isAfter(localEndDate)) {
        dateIntervals.add(formatter.format(currentDate));
        // Increment the date based on the interval type
        switch (interval) {
          case DAY -> currentDate = currentDate.plusDays(1);
          case MONTH -> currentDate = currentDate.plusMonths(1);
          case YEAR -> currentDate = currentDate.plusYears(1);
          default -> {}
        }
      }
    }
    return dateIntervals;
  }

  /**
   * Bucket edges are day offsets from the start, plus one extra edge past the range; e.g. a 10-day
   * span with intervalDays 3 gives offsets 0, 3, 6 and 9, then 12, so roundToNearest has an upper
   * bucket for long durations.
   */
  private List<Long> calculateDayIntervalsBetweenDates(Date startDate, Date endDate, int intervalDays) {
    // Convert startTime and endTime to LocalDate (dates only, no time)
    LocalDate currentDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    LocalDate startLocalDate = currentDate;
    LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

    List<Long> dayGroups = new ArrayList<>();
    long daysUntilInterval = intervalDays;

    while (!currentDate.isAfter(endLocalDate)) {
      daysUntilInterval = ChronoUnit.DAYS.between(startLocalDate, currentDate);
      dayGroups.add(daysUntilInterval);
      currentDate = currentDate.plusDays(intervalDays);
    }
    dayGroups.add(daysUntilInterval + intervalDays);
    return dayGroups;
  }

  private List<String> sortStatusList(List<String> statusIds, List<String> itemStatusList) {
    // Create a map of status ID -> index based on the order in statusIds
    Map<String, Integer> indexMap = IntStream.range(0, statusIds.size())
        .boxed()
        .collect(Collectors.toMap(statusIds::get, i -> i));

    // Copy itemStatusList and sort it based on the index in statusIds
    List<String> sortedList2 = new ArrayList<>(itemStatusList);
    sortedList2.sort(Comparator.comparingInt(s -> indexMap.getOrDefault(s, -1))); // Sort based on order in statusIds
    return sortedList2;
  }
}
