/*
 * Mutable holder for a time-series chart request and its results: inputs (chart options, query id
 * lists, date range, tenant) sit beside computed outputs (sorted counts, per-duration counts,
 * per-item day spans, status times, status map). Setters and getters pass the stored references
 * through as they are. The only method that computes anything is addStartToEndDurationInDays,
 * which builds its list on first use. The nested enums turn a case-insensitive key into format
 * strings or a field path.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.utils.PropertyValidator;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimeSeriesDTO extends BaseEntity {

    private Map<String, String> chartOptions;

    private Map<String, List<String>> queryDataIds;

    private Date startDate;

    private Date endDate;

    /**
     * Tenant is held in this class's own field, and the getTenant/setTenant overrides below read
     * and write it.
     */
    private String tenant;

    private List<Integer> dateSortedItemCounts;

    private Map<String, Integer> itemCountForDuration;

    private String itemId;

    /**
     * Holds one entry per addStartToEndDurationInDays call, in call order, unless the setter
     * replaces the list.
     */
    private List<Long> startToEndDurationInDays;

    private List<Date> startStatusTime;

    private List<Date> endStatusTime;

    private Map<String, String> statusMap;

    public TimeSeriesDTO(){}

    /**
     * Copies only itemId, so every other field of the new instance starts null.
     */
    public TimeSeriesDTO(TimeSeriesDTO item) {
        this.itemId = item.itemId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public Map<String, String> getChartOptions() {
        return chartOptions;
    }

    public void setChartOptions(Map<String, String> chartOptions) {
        this.chartOptions = chartOptions;
    }

    public Map<String, List<String>> getQueryDataIds() {
        return queryDataIds;
    }

    public void setQueryDataIds(Map<String, List<String>> queryDataIds) {
        this.queryDataIds = queryDataIds;
    }

    /**
     * When PropertyValidator.isValid rejects the current list, it is replaced with a new empty one
     * before appending, so the first call works without the setter having been used.
     */
    public void addStartToEndDurationInDays(LocalDateTime startDate, LocalDateTime endDate) {
        if(!PropertyValidator.isValid(startToEndDurationInDays)) {
            startToEndDurationInDays = new ArrayList<>();
        }
        // DAYS.between counts whole days and drops any remainder, so 1st 10:00 to 3rd 09:00 gives
        // 1; if endDate is before startDate the result is negative.
        long daysUntilInterval = ChronoUnit.DAYS.between(startDate, endDate);
        startToEndDurationInDays.add(daysUntilInterval);
    }

    /**
     * Each constant pairs a lookup key with two date formats of the same granularity: value uses
     * %-style placeholders and pattern uses letter patterns, so DAY yields strings such as
     * 2020-01-31.
     */
    public enum Interval {

        DAY("day", "%Y-%m-%d", "yyyy-MM-dd"),
        MONTH("month", "%Y-%m", "yyyy-MM"),
        YEAR("year", "%Y", "yyyy");

        private final String key;
        private final String value;
        private final String pattern;

        Interval(String key, String value, String pattern) {
            this.key = key;
            this.value = value;
            this.pattern = pattern;
        }

        /**
         * Matches the argument against key, not value, ignoring case: "Month" gives MONTH. Because
         * equalsIgnoreCase(null) is false, a null or unknown argument ends in
         * IllegalArgumentException.
         */
        public static Interval fromValue(String value) {
            for (Interval interval : Interval.values()) {
                if (interval.getKey().equalsIgnoreCase(value)) {
                    return interval;
                }
            }
            throw new IllegalArgumentException("Invalid Interval value: " + value);
        }

        public String getKey() {
            return key;
        }
        public String getValue() {
            return value;
        }

        public String getPattern() {
            return pattern;
        }
    }

    /**
     * Each constant pairs a lookup key with a dotted field path, such as changes.status.id for
     * STATUS.
     */
    public enum ChartType {
        ISSUE_TYPE("issueType", "changes.issueType.id"),
        STATUS("status", "changes.status.id"),
        TEAM("team", "changes.team.id");

        private final String key;
        private final String value;

        ChartType(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Like Interval.fromValue, it compares against key case-insensitively: "TEAM" gives TEAM,
         * and null or unmatched input throws IllegalArgumentException.
         */
        public static ChartType fromValue(String value) {
            for (ChartType chartType : ChartType.values()) {
                if (chartType.getKey().equalsIgnoreCase(value)) {
                    return chartType;
                }
            }
            throw new IllegalArgumentException("Invalid ChartType value: " + value);
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public List<Integer> getDateSortedItemCounts() {
        return dateSortedItemCounts;
    }

    public void setDateSortedItemCounts(List<Integer> dateSortedItemCounts) {
        this.dateSortedItemCounts = dateSortedItemCounts;
    }

    public Map<String, Integer> getItemCountForDuration() {
        return itemCountForDuration;
    }

    public void setItemCountForDuration(Map<String, Integer> itemCountForDuration) {
        this.itemCountForDuration = itemCountForDuration;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public List<Long> getStartToEndDurationInDays() {
        return startToEndDurationInDays;
    }

    public void setStartToEndDurationInDays(List<Long> startToEndDurationInDays) {
        this.startToEndDurationInDays = startToEndDurationInDays;
    }

    public List<Date> getStartStatusTime() {
        return startStatusTime;
    }

    public void setStartStatusTime(List<Date> startStatusTime) {
        this.startStatusTime = startStatusTime;
    }

    public List<Date> getEndStatusTime() {
        return endStatusTime;
    }

    public void setEndStatusTime(List<Date> endStatusTime) {
        this.endStatusTime = endStatusTime;
    }

    public Map<String, String> getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(Map<String, String> statusMap) {
        this.statusMap = statusMap;
    }
}
