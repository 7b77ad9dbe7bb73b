package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.utils.PropertyValidator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Filters the child objectives of each objective group in place by the given time periods.
     * <p>
     * An objective is kept if its date range overlaps any of the allowed time ranges built
     * from {@code timePeriods}; otherwise it is removed from its group. Nothing is filtered
     * when no time periods are given or none of them yields a valid range.
     */
    private void filterObjectivesByTimePeriod(List<BaseItem> objectiveGroups, String startDateFieldId, String endDateFieldId, LinkedHashMap<String, List<String>> timePeriods) throws Exception {
        if (timePeriods == null || timePeriods.isEmpty()) {
            return;
        }

        List<AbstractMap.SimpleEntry<Instant, Instant>> allowedRanges = this.findAllowedRangesForTimePeriods(timePeriods);

        if (allowedRanges.isEmpty()) {
            return;
        }

        for (BaseItem objectiveGroup : objectiveGroups) {
            // Groups with a missing or empty child list are left unchanged.
            if (!PropertyValidator.isValid(objectiveGroup.getBaseItemList())) {
                continue;
            }

            // Children without a fields map, or with a non-string or empty start or end value, are
            // removed.
            List<BaseItem> filtered = getFilteredObjectives(objectiveGroup.getBaseItemList(), allowedRanges, startDateFieldId, endDateFieldId);
            objectiveGroup.setBaseItemList(filtered);
        }
    }

    // Returns [startDate, endDateInclusive] for a given year and period
    private LocalDate[] periodToLocalDateRange(int year, String periodTitle) {
        // Uses the same period names as findAllowedRangesForTimePeriods, but the end here is
        // inclusive. Returns null for unknown names.
        if (periodTitle == null || periodTitle.trim().isEmpty()) {
            return null;
        }
        String periodUpper = periodTitle.trim().toUpperCase();
        LocalDate startDate = null, endDate = null;
        if ("Q1".equals(periodUpper)) {
            startDate = LocalDate.of(year, 1, 1);
            endDate = LocalDate.of(year, 3, 31);
        } else if ("Q2".equals(periodUpper)) {
            startDate = LocalDate.of(year, 4, 1);
            endDate = LocalDate.of(year, 6, 30);
        } else if ("Q3".equals(periodUpper)) {
            startDate = LocalDate.of(year, 7, 1);
            endDate = LocalDate.of(year, 9, 30);
        } else if ("Q4".equals(periodUpper)) {
            startDate = LocalDate.of(year, 10, 1);
            endDate = LocalDate.of(year, 12, 31);
        } else if ("H1".equals(periodUpper)) {
            startDate = LocalDate.of(year, 1, 1);
            endDate = LocalDate.of(year, 6, 30);
        } else if ("H2".equals(periodUpper)) {
            startDate = LocalDate.of(year, 7, 1);
            endDate = LocalDate.of(year, 12, 31);
        } else if ("YEARLY".equals(periodUpper) || "YEAR".equals(periodUpper)) {
            startDate = LocalDate.of(year, 1, 1);
            endDate = LocalDate.of(year, 12, 31);
        } else {
            int monthNumber = getMonthNumber(periodTitle);
            if (monthNumber > 0) {
                startDate = LocalDate.of(year, monthNumber, 1);
                // This is the last day of the month, e.g. February 2024 gives 2024-02-29.
                endDate = LocalDate.of(year, monthNumber, 1).plusMonths(1).minusDays(1);
            }
        }
        if (startDate != null && endDate != null) {
            return new LocalDate[]{startDate, endDate};
        }
        return null;
    }

    // Returns a single range covering all given time periods
    private AbstractMap.SimpleEntry<Instant, Instant> getFilterBoundingRange(LinkedHashMap<String, List<String>> timePeriods) {
        List<AbstractMap.SimpleEntry<Instant, Instant>> allowedRanges = findAllowedRangesForTimePeriods(timePeriods);
        if (allowedRanges == null || allowedRanges.isEmpty()) return null;
        // Takes the earliest start and the latest end, so gaps are covered. For example, Q1 and Q4
        // of 2024 give [2024-01-01T00:00Z, 2025-01-01T00:00Z).
        Instant filterStart = allowedRanges.get(0).getKey();
        Instant filterEndExclusive = allowedRanges.get(0).getValue();
        for (AbstractMap.SimpleEntry<Instant, Instant> range : allowedRanges) {
            if (range.getKey().isBefore(filterStart)) filterStart = range.getKey();
            if (range.getValue().isAfter(filterEndExclusive)) filterEndExclusive = range.getValue();
        }
        return new AbstractMap.SimpleEntry<>(filterStart, filterEndExclusive);
    }

    // Returns [itemStart, itemEndExclusive] for an item, extracting year and period from the fields map
    private AbstractMap.SimpleEntry<Instant, Instant> getItemDateRangeFromFields(Map<String, Object> fields, String timePeriodFieldId, String endTimePeriodFieldId) {
        // Each period field is a map with "selectedYear" and "title". A "title" that is not a
        // String throws ClassCastException.
        if (!PropertyValidator.isValid(fields) || !PropertyValidator.isValid(timePeriodFieldId) || !fields.containsKey(timePeriodFieldId))
            return null;
        Object tpObj = fields.get(timePeriodFieldId);
        if (!(tpObj instanceof Map<?, ?>)) return null;
        @SuppressWarnings("unchecked")
        Map<String, Object> valueMap = (Map<String, Object>) tpObj;
        Object yearObj = valueMap.get("selectedYear");
        String tag = (String) valueMap.get("title");
        Integer startYear = null;
        // Any Number year is accepted and truncated by intValue, e.g. 2024.0 gives 2024.
        if (yearObj instanceof Integer) startYear = (Integer) yearObj;
        else if (yearObj instanceof Number)
            startYear = ((Number) yearObj).intValue();
        if (startYear != null && tag != null) {
            LocalDate[] startRange = periodToLocalDateRange(startYear, tag);
            if (startRange == null) return null;
            LocalDate endDateInclusive = startRange[1];
            // The end field only moves the end; if it is missing or unparsable, the start period's
            // own end is used. Example: start Q3 2024 and end H1 2025 give [2024-07-01T00:00Z,
            // 2025-07-01T00:00Z).
            if (PropertyValidator.isValid(endTimePeriodFieldId) && fields.containsKey(endTimePeriodFieldId)) {
                Object endObj = fields.get(endTimePeriodFieldId);
                if (endObj instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> endMap = (Map<String, Object>) endObj;
                    Object endYearObj = endMap.get("selectedYear");
                    String endTag = (String) endMap.get("title");
                    Integer endYear = null;
                    if (endYearObj instanceof Integer) endYear = (Integer) endYearObj;
                    else if (endYearObj instanceof Number)
                        endYear = ((Number) endYearObj).intValue();
                    if (endYear != null && endTag != null) {
                        LocalDate[] endRange = periodToLocalDateRange(endYear, endTag);
                        if (endRange != null) endDateInclusive = endRange[1];
                    }
                }
            }
            Instant itemStart = startRange[0].atStartOfDay(java.time.ZoneOffset.UTC).toInstant();
            // The end is not checked against the start; an end period before the start yields a
            // reversed range, which timePeriodRangesOverlap rejects.
            Instant itemEndExclusive = endDateInclusive.plusDays(1).atStartOfDay(java.time.ZoneOffset.UTC).toInstant();
            return new AbstractMap.SimpleEntry<>(itemStart, itemEndExclusive);
        }
        return null;
    }

    // Checks if a proposed item time period overlaps with the filter range
    private boolean timePeriodRangesOverlap(Instant itemStart, Instant itemEndExclusive, Instant filterStart, Instant filterEndExclusive) {
        if (itemStart == null || itemEndExclusive == null || filterStart == null || filterEndExclusive == null)
            return false;
        // Ranges are half-open, so empty or reversed ones never overlap. Touching ranges such as
        // [Jan 1, Apr 1) and [Apr 1, Jul 1) do not overlap either.
        if (!itemStart.isBefore(itemEndExclusive)) return false;
        if (!filterStart.isBefore(filterEndExclusive)) return false;
        return itemStart.isBefore(filterEndExclusive) && itemEndExclusive.isAfter(filterStart);
    }

    /**
     * Builds one half-open UTC range per recognised period. For example, {"2024": ["Q1", "march"]}
     * gives [2024-01-01T00:00Z, 2024-04-01T00:00Z) and [2024-03-01T00:00Z, 2024-04-01T00:00Z).
     * Overlapping ranges are not merged. Non-numeric year keys, null or empty lists and unknown
     * period names are skipped silently.
     */
    private List<AbstractMap.SimpleEntry<Instant, Instant>> findAllowedRangesForTimePeriods(LinkedHashMap<String, List<String>> timePeriods) {
        List<AbstractMap.SimpleEntry<Instant, Instant>> allowedRanges = new ArrayList<>();
        if (!PropertyValidator.isValid(timePeriods)) {
            return allowedRanges; // Return empty list if no filter is active
        }

        for (Map.Entry<String, List<String>> entry : timePeriods.entrySet()) {
            String yearStr = entry.getKey();
            List<String> periods = entry.getValue();
            if (!PropertyValidator.isValid(yearStr) || periods == null || periods.isEmpty()) {
                continue;
            }
            int y;
            try {
                y = Integer.parseInt(yearStr);
            } catch (NumberFormatException nfe) {
                continue; // Skip invalid year format
            }

            for (String period : periods) {
                if (period == null) continue;
                String periodUpper = period.trim().toUpperCase();
                LocalDate startDate = null, endExclusiveDate = null;

                if ("Q1".equals(periodUpper)) {
                    startDate = LocalDate.of(y, 1, 1);
                    endExclusiveDate = LocalDate.of(y, 3, 31).plusDays(1);
                } else if ("Q2".equals(periodUpper)) {
                    startDate = LocalDate.of(y, 4, 1);
                    endExclusiveDate = LocalDate.of(y, 6, 30).plusDays(1);
                } else if ("Q3".equals(periodUpper)) {
                    startDate = LocalDate.of(y, 7, 1);
                    endExclusiveDate = LocalDate.of(y, 9, 30).plusDays(1);
                } else if ("Q4".equals(periodUpper)) {
                    startDate = LocalDate.of(y, 10, 1);
                    endExclusiveDate = LocalDate.of(y, 12, 31).plusDays(1);
                } else if ("H1".equals(periodUpper)) {
                    startDate = LocalDate.of(y, 1, 1);
                    endExclusiveDate = LocalDate.of(y, 6, 30).plusDays(1);
                } else if ("H2".equals(periodUpper)) {
                    startDate = LocalDate.of(y, 7, 1);
                    endExclusiveDate = LocalDate.of(y, 12, 31).plusDays(1);
                } else if ("YEARLY".equals(periodUpper) || "YEAR".equals(periodUpper)) {
                    startDate = LocalDate.of(y, 1, 1);
                    endExclusiveDate = LocalDate.of(y, 12, 31).plusDays(1);
                } else {
                    int monthNumber = getMonthNumber(period);
                    if (monthNumber > 0) {
                        startDate = LocalDate.of(y, monthNumber, 1);
                        // plusMonths(1) on the first of a month gives the next first, which rolls
                        // December into January of the next year.
                        endExclusiveDate = LocalDate.of(y, monthNumber, 1).plusMonths(1);
                    }
                }

                if (startDate != null && endExclusiveDate != null) {
                    Instant startInstant = startDate.atStartOfDay(java.time.ZoneOffset.UTC).toInstant();
                    Instant endExclusiveInstant = endExclusiveDate.atStartOfDay(java.time.ZoneOffset.UTC).toInstant();
                    allowedRanges.add(new AbstractMap.SimpleEntry<>(startInstant, endExclusiveInstant));
                }
            }
        }
        return allowedRanges;
    }

    /**
     * Matches full English month names first, then the first three letters of any longer text,
     * ignoring case, so "Sept" also matches. Returns 0 when nothing matches, which callers treat
     * as unknown.
     */
    private int getMonthNumber(String monthName) {
        if (monthName == null || monthName.trim().isEmpty()) return 0;
        String monthUpper = monthName.trim().toUpperCase();
        if ("JANUARY".equals(monthUpper)) return 1;
        if ("FEBRUARY".equals(monthUpper)) return 2;
        if ("MARCH".equals(monthUpper)) return 3;
        if ("APRIL".equals(monthUpper)) return 4;
        if ("MAY".equals(monthUpper)) return 5;
        if ("JUNE".equals(monthUpper)) return 6;
        if ("JULY".equals(monthUpper)) return 7;
        if ("AUGUST".equals(monthUpper)) return 8;
        if ("SEPTEMBER".equals(monthUpper)) return 9;
        if ("OCTOBER".equals(monthUpper)) return 10;
        if ("NOVEMBER".equals(monthUpper)) return 11;
        if ("DECEMBER".equals(monthUpper)) return 12;
        // Handle three-letter abbreviations
        if (monthUpper.length() >= 3) {
            String abbrev = monthUpper.substring(0, 3);
            if ("JAN".equals(abbrev)) return 1;
            if ("FEB".equals(abbrev)) return 2;
            if ("MAR".equals(abbrev)) return 3;
            if ("APR".equals(abbrev)) return 4;
            if ("MAY".equals(abbrev)) return 5;
            if ("JUN".equals(abbrev)) return 6;
            if ("JUL".equals(abbrev)) return 7;
            if ("AUG".equals(abbrev)) return 8;
            if ("SEP".equals(abbrev)) return 9;
            if ("OCT".equals(abbrev)) return 10;
            if ("NOV".equals(abbrev)) return 11;
            if ("DEC".equals(abbrev)) return 12;
        }
        return 0;
    }

    private List<BaseItem> getFilteredObjectives(List<BaseItem> objectives, List<AbstractMap.SimpleEntry<Instant,
            Instant>> allowedRanges, String startDateFieldId, String endDateFieldId) throws Exception {
        return objectives.stream().filter(obj -> {
            if (obj.getFields() == null) {
                return false;
            }
            Object sdObj = obj.getFields().get(startDateFieldId);
            Object edObj = obj.getFields().get(endDateFieldId);

            if (!(sdObj instanceof String) || !(edObj instanceof String)) {
                return false;
            }
            String sd = (String) sdObj;
            String ed = (String) edObj;
            if (!PropertyValidator.isValid(sd) || !PropertyValidator.isValid(ed)) {
                return false;
            }
                // The start is shifted forward by six hours before comparing with the ranges
                Instant objectiveStart = Instant.parse(sd);
                // Example: a start of 2024-03-31T20:00:00Z becomes 2024-04-01T02:00:00Z, which is
                // after the Q1 2024 range end of 2024-04-01T00:00:00Z, so the objective no longer
                // matches Q1. It can still match Q2 if its end reaches April.
                objectiveStart = objectiveStart.plus(6, ChronoUnit.HOURS);
                // Instant.parse needs ISO-8601 instant text such as 2024-01-15T00:00:00Z. A
                // malformed value throws DateTimeParseException out of the stream and fails the
                // whole call rather than dropping one objective.
                Instant objectiveEnd = Instant.parse(ed);
                // An objective whose end is less than six hours after its stored start is dropped
                // here, because the shifted start passes the end.
                if (objectiveEnd.isBefore(objectiveStart)) {
                    return false;
                }

                for (AbstractMap.SimpleEntry<Instant, Instant> range : allowedRanges) {
                    Instant rStart = range.getKey();
                    Instant rEndEx = range.getValue();
                    // Both bounds are compared with not-before and not-after, so an objective
                    // touching either edge of a range is kept.
                    if (!objectiveEnd.isBefore(rStart) && !objectiveStart.isAfter(rEndEx)) {
                        return true;
                    }
                }
                return false;
        }).collect(Collectors.toList());
    }


    @Override
    public Map<String, Object> getThemesProgress(List<String> themeIds, String startDateFieldId, String endDateFieldId, Map<String, Object> requestBody) throws Exception {
        List<BaseItem> objectiveGroups = fetchObjectiveGroupsByThemeIds(themeIds);
        Map<String, Object> resultMap = new HashMap<>();
        // With no groups for the given themes, an empty map is returned even when "-1" is
        // requested, so no theme gets a 0.00 entry.
        if (!PropertyValidator.isValid(objectiveGroups)) {
            return resultMap;
        }

        List<BaseItem> filteredGroups = new ArrayList<>(objectiveGroups);

        // If theme -1 is selected, include objective groups without a linked theme
        if (themeIds.contains("-1")) {
            Query globalQuery = new Query();
            globalQuery.addCriteria(Criteria.where("type").is("Objective-Group"));
            globalQuery.addCriteria(Criteria.where("linkedCustomView").exists(false));
            globalQuery.addCriteria(Criteria.where("archive").ne(true));
            globalQuery.with(new Sort(Sort.Direction.ASC, "sequence"));
            List<BaseItem> globalGroups = mongoTemplate.find(globalQuery, BaseItem.class);
            if (PropertyValidator.isValid(globalGroups)) {
                filteredGroups.addAll(globalGroups);
            }
        }

        // Call shared method to get completionById
        List<String> groupIds = filteredGroups.stream().map(BaseEntity::getId).collect(Collectors.toList());
        String sessionId = "-1";
        HashMap<String, Object> request = new HashMap<>();
        request.put("groupIds", groupIds);
        request.put("sessionId", sessionId);
        request.put("startDateFieldId", startDateFieldId);
        request.put("endDateFieldId", endDateFieldId);

        // Only add timeperiods if it is valid
        if (requestBody.containsKey("timeperiods") && PropertyValidator.isValid(requestBody.get("timeperiods"))) {
            request.put("timeperiods", requestBody.get("timeperiods"));
        }

        // Add timePeriodFieldId and timePeriodKRFieldId if present
        if (requestBody.containsKey("timePeriodFieldId")) {
            request.put("timePeriodFieldId", requestBody.get("timePeriodFieldId"));
        }
        if (requestBody.containsKey("timePeriodKRFieldId")) {
            request.put("timePeriodKRFieldId", requestBody.get("timePeriodKRFieldId"));
        }
        // Add endTimePeriodFieldId and endTimePeriodKRFieldId if present
        if (requestBody.containsKey("endTimePeriodFieldId")) {
            request.put("endTimePeriodFieldId", requestBody.get("endTimePeriodFieldId"));
        }
        if (requestBody.containsKey("endTimePeriodKRFieldId")) {
            request.put("endTimePeriodKRFieldId", requestBody.get("endTimePeriodKRFieldId"));
        }

        // Add byObjectives and byKrs if present, defaulting to true
        if (requestBody.containsKey("byObjectives")) {
            // byObjectives and byKrs default to true when absent. A key that is present is copied
            // as is, even when its value is null.
            request.put("byObjectives", requestBody.get("byObjectives"));
        } else {
            request.put("byObjectives", true);
        }
        if (requestBody.containsKey("byKrs")) {
            request.put("byKrs", requestBody.get("byKrs"));
        } else {
            request.put("byKrs", true);
        }

        // Add any filter fields that are present
        String[] filterKeys = {"responsibles", "statuses", "collections", "teams", "themes", "responsibleFieldId", "krResponsibleFieldId", "objTeamsFieldId", "KRTeamsFieldId", "searchQuery", "currentThemeOnly", "currentThemeId", "customFieldFilters"};
        // Keys are copied only when present, so an absent filter is left out of the request rather
        // than sent as null.
        for (String key : filterKeys) {
            if (requestBody.containsKey(key)) {
                request.put(key, requestBody.get(key));
            }
        }
        // Add leveled fields if present
        String[] leveledFilterKeys = {
            "useLeveledObjectiveFilters",
            "L1-responsibles", "L1-statuses", "L1-collections", "L1-teams", "L1-themes", "L1-searchQuery", "L1-currentThemeOnly", "L1-currentThemeId", "L1-customFieldFilters",
            "L2-responsibles", "L2-statuses", "L2-collections", "L2-teams", "L2-themes", "L2-searchQuery", "L2-customFieldFilters"
        };
        for (String key : leveledFilterKeys) {
            if (requestBody.containsKey(key)) {
                request.put(key, requestBody.get(key));
            }
        }

        Map<String, Object> progressMap = calculateCompletionForSelectGroups(request);

        if (!PropertyValidator.isValid(progressMap)) {
            return resultMap;
        }

        // completionById values must be Double; any other Number type fails the casts below with
        // ClassCastException.
        Map<String, Object> completionById = progressMap.get("completionById") != null ? (Map<String, Object>) progressMap.get("completionById") : new HashMap<>();


        // remove object groups without completion
        filteredGroups = filteredGroups.stream().filter(group -> completionById.containsKey(group.getId())).collect(Collectors.toList());


        for (BaseItem objectiveGroup : filteredGroups) {

            if (!completionById.containsKey(objectiveGroup.getId())) {
                continue;
            }
            String themeId = "-1";

            if (PropertyValidator.isValid(objectiveGroup.getLinkedCustomView())) {
                themeId = objectiveGroup.getLinkedCustomView();
            }

            // Groups linked to a theme that was not requested are skipped, so they add neither
            // progress nor count.
            if (!PropertyValidator.isValid(themeId) || !themeIds.contains(themeId)) {
                continue;
            }

            // The first group for a theme creates its entry; later groups add to its
            // groupsProgress map.
            Map<String, Object> themeWithGroup = (Map) resultMap.get(themeId);

            if (PropertyValidator.isValid(themeWithGroup)) {
                Map<String, Double> groupsProgress = (Map) themeWithGroup.get("groupsProgress");

                if (PropertyValidator.isValid(groupsProgress)) {
                    groupsProgress.put(objectiveGroup.getId(), (Double) completionById.get(objectiveGroup.getId()));
                }
            } else {
                Map<String, Double> groupsProgress = new HashMap<>();
                groupsProgress.put(objectiveGroup.getId(), (Double) completionById.get(objectiveGroup.getId()));

                themeWithGroup = new HashMap<>();
                themeWithGroup.put("groupsProgress", groupsProgress);

                resultMap.put(themeId, themeWithGroup);
            }
        }

        for(String themeId : themeIds) {
            LOGGER.debug("buildObjectiveGroupsHierarchy: theme {}", themeId);
            if (PropertyValidator.isValid(resultMap) && resultMap.containsKey(themeId)) {
                Map<String, Object> themeObject = (Map<String, Object>) resultMap.get(themeId);
                Map<String, Double> groupsProgress = (Map<String, Double>) themeObject.get("groupsProgress");

                // Calculate the count of valid groups for this theme
                long validGroupsCount = filteredGroups.stream()
                    .filter(g -> {
                        String tId = "-1";
                        if (PropertyValidator.isValid(g.getLinkedCustomView())) {
                            tId = g.getLinkedCustomView();
                        }
                        return tId.equals(themeId);
                    })
                    .count();

                double totalProgress = groupsProgress.values().stream().mapToDouble(d -> d).sum();
                // Prefer the count of valid groups, falling back to the number of groups with progress
                double totalCount = (double) (validGroupsCount > 0 ? validGroupsCount
                                              : (groupsProgress.keySet().size() > 0 ? groupsProgress.keySet().size() : 1));

                // Example: two groups at 80.0 and 40.0 give 120.0 / 2 = 60.0. totalCount is at
                // least 1, so there is no division by zero.
                double themeProgress = totalProgress / totalCount;

                // String.format uses the default locale, so the decimal separator follows it. The
                // value is stored as a string, e.g. 60.0 becomes "60.00".
                themeObject.put("themeProgress", String.format("%.2f", themeProgress));
            } else {
                // No objective groups found for this theme - explicitly set progress to 0.00
                Map<String, Object> themeProgress = new HashMap<>();
                // Every requested theme gets an entry; a theme with no scored groups gets "0.00"
                // and no groupsProgress map.
                themeProgress.put("themeProgress", String.format("%.2f", 0.0));
                resultMap.put(themeId, themeProgress);
            }
        }

        return resultMap;
    }

}
