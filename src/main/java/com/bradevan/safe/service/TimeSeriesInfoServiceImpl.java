/*
 * Fetches item change-log entries from the "itemTimeSeries" collection and returns them grouped by
 * item id, adding display titles to the statuses, teams and containers they reference. The range
 * is whole days, the logged-in user's tenant always applies, and session and session board filters
 * are optional. The single method works in passes: query the logs, collect referenced ids from
 * each log's changes map, load their titles in three bulk queries, then write those titles into
 * the same nested maps before sorting and grouping. The change maps are modified in place, so the
 * returned logs carry the looked-up titles.
 */
package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesInfoServiceImpl implements TimeSeriesInfoService {

  @Autowired
  private MongoTemplate mongoTemplate;

  @Override
  public Map<String, List<TimeSeriesLog>> fetchItemsData(String startDate, String endDate,
      String sessionId, String sessionBoardId) throws Exception {
    Map<String, List<TimeSeriesLog>> resultMap = new HashMap<>();
    // The tenant comes from the current user context rather than from a parameter, so the log
    // query is always scoped to the logged-in user's tenant.
    String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();

    // LocalDate.parse expects ISO yyyy-MM-dd text and throws DateTimeParseException otherwise; the
    // start is taken at midnight in the server's default time zone.
    LocalDate localDate = LocalDate.parse(startDate);
    LocalDateTime dateTimeAtStartOfCurrentDay = localDate.atTime(LocalTime.MIN);
    Date startTime =
        Date.from(dateTimeAtStartOfCurrentDay.atZone(ZoneId.systemDefault()).toInstant());

    localDate = LocalDate.parse(endDate);
    // LocalTime.MAX stretches the end to the last instant of the end day; together with the
    // inclusive gte/lte below, both boundary days are fully covered.
    LocalDateTime dateTimeAtEndOfCurrentDay = localDate.atTime(LocalTime.MAX);
    Date endTime = Date.from(dateTimeAtEndOfCurrentDay.atZone(ZoneId.systemDefault()).toInstant());
    Query query = new Query();
    query.addCriteria(Criteria.where("eventTime").gte(startTime).lte(endTime));
    query.addCriteria(Criteria.where("meta.tenant").is(tenant));
    if (PropertyValidator.isValid(sessionId)) {
      query.addCriteria(Criteria.where("meta.sessionId").is(sessionId));
    }
    if (PropertyValidator.isValid(sessionBoardId)) {
      query.addCriteria(Criteria.where("meta.sessionBoardId").is(sessionBoardId));
    }
    // The projection means only these fields are populated on the returned TimeSeriesLog objects;
    // any other field stays unset.
    query.fields().include("meta").include("archive").include("itemId")
        .include("title").include("changes").include("eventTime");
    List<TimeSeriesLog> itemsLog = mongoTemplate.find(query, TimeSeriesLog.class, "itemTimeSeries");

    // Sets remove duplicate ids, so each referenced document is fetched once no matter how many
    // logs mention it.
    Set<String> statusIds = new HashSet<>();
    Set<String> teamIds = new HashSet<>();
    Set<String> sprintIds = new HashSet<>();
    for (TimeSeriesLog log : itemsLog) {
      Map<String, Object> changes = log.getChanges();
      if (PropertyValidator.isValid(changes)) {
        if (changes.containsKey("status")) {
          Map<String, Object> status = (Map<String, Object>) changes.get("status");
          if (PropertyValidator.isValid(status)) {
            statusIds.add(status.get("id").toString());
          }
        }

        if (changes.containsKey("teamContainers")) {
          ArrayList<BasicDBObject> teamContainers = (ArrayList<BasicDBObject>) changes.get("teamContainers");
          if (PropertyValidator.isValid(teamContainers)) {
            for (Object teamContainer : teamContainers) {
              // Only list elements that arrived as LinkedHashMap are examined; any other element
              // type is skipped without error. Each entry may hold a "container" map, whose id is
              // collected as a sprint id, and a "team" map.
              if(teamContainer instanceof LinkedHashMap) {
                Map<String, Object> obj = (LinkedHashMap<String, Object>) teamContainer;
                if (PropertyValidator.isValid(obj)) {
                  Map<String, Object> containerObj = (LinkedHashMap<String, Object>) obj.get("container");
                  if (PropertyValidator.isValid(containerObj)) {
                    Object sprintIdObj = containerObj.get("id");
                    sprintIds.add((String)sprintIdObj);
                  }
                  Map<String, Object> team =(Map<String, Object>)obj.get("team");
                  if(PropertyValidator.isValid(team)) {
                    teamIds.add((String)team.get("id"));
                  }
                }
              }
            }
          }
        }
      }
    }

    // Each lookup is one $in query returning only titles; an empty id set matches nothing, so the
    // result list is empty.
    query = new Query();
    query.addCriteria(Criteria.where("_id").in(statusIds));
    query.fields().include("title");
    List<Status> allStatuses = mongoTemplate.find(query, Status.class, "status");

    query = new Query();
    query.addCriteria(Criteria.where("_id").in(teamIds));
    query.fields().include("title");
    List<Team> allTeams = mongoTemplate.find(query, Team.class, "team");

    query = new Query();
    query.addCriteria(Criteria.where("_id").in(sprintIds));
    query.fields().include("title");
    List<Container> allSprints = mongoTemplate.find(query, Container.class, "container");

    // Indexing the results by id gives constant-time lookups in the second pass.
    Map<String, Status> allStatusMap = new HashMap<>();
    for (Status status : allStatuses) {
      allStatusMap.put(status.getId(), status);
    }
    Map<String, Team> allTeamMap = new HashMap<>();
    for (Team team : allTeams) {
      allTeamMap.put(team.getId(), team);
    }
    Map<String, Container> allSprintMap = new HashMap<>();
    for (Container container : allSprints) {
      allSprintMap.put(container.getId(), container);
    }

    // This second pass walks the same nested structure as the first one and must stay in step with
    // it; it writes a "title" key into each status, container and team map whose id was found, and
    // leaves maps with unknown ids untouched.
    for (TimeSeriesLog log : itemsLog) {
      Map<String, Object> changes = log.getChanges();
      if (PropertyValidator.isValid(changes)) {
        if (changes.containsKey("status")) {
          Map<String, Object> status = (Map<String, Object>) changes.get("status");
          if (PropertyValidator.isValid(status)) {
            Status tempStatus = allStatusMap.get(status.get("id").toString());
            if (PropertyValidator.isValid(tempStatus)) {
              status.put("title", tempStatus.getTitle());
            }
          }
        }

        if (changes.containsKey("teamContainers")) {
          ArrayList<BasicDBObject> teamContainers = (ArrayList<BasicDBObject>) changes.get("teamContainers");
          if (PropertyValidator.isValid(teamContainers)) {
            for (Object teamContainer : teamContainers) {
              if(teamContainer instanceof LinkedHashMap) {
                Map<String, Object> obj = (LinkedHashMap<String, Object>) teamContainer;
                if (PropertyValidator.isValid(obj)) {
                  Map<String, Object> containerObj = (LinkedHashMap<String, Object>) obj.get("container");
                  if (PropertyValidator.isValid(containerObj)) {
                    Object sprintIdObj = containerObj.get("id");
                    Container tempContainer = allSprintMap.get(sprintIdObj.toString());
                    if (PropertyValidator.isValid(tempContainer)) {
                      containerObj.put("title", tempContainer.getTitle());
                    }
                  }
                  Map<String, Object> team =(Map<String, Object>)obj.get("team");
                  if(PropertyValidator.isValid(team)) {
                    Team tempTeam = allTeamMap.get(team.get("id").toString());
                    if (PropertyValidator.isValid(tempTeam)) {
                      team.put("title", tempTeam.getTitle());
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // Sorting by eventTime before grouping keeps each item's list in chronological order. The
    // LinkedHashMap orders keys by each item's earliest event, replacing the empty map created at
    // the start.
    resultMap = itemsLog.stream()
        .sorted(Comparator.comparing(TimeSeriesLog::getEventTime))
        .collect(Collectors.groupingBy(TimeSeriesLog::getItemId, LinkedHashMap::new, Collectors.toList()));
    return resultMap;
  }

}
