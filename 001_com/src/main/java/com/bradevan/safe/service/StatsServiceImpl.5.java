package com.bradevan.safe.service;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean registered as "StatsService". Every helper below mutates the maps it is handed in
 * place and returns nothing, so callers read results back from those same maps.
 */
@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {
  private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

  @SuppressWarnings({"unchecked"})
  private void boardSprintCalculations(HashMap<String, Object> dataMapForTeamCalculations) {
    // Any exception is logged and swallowed. Maps already updated before the failure stay updated,
    // so a half-filled entry can remain.
    try {

      HashMap<String, Object> checkDuplicateFeature =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("checkDuplicateFeature");
      DBRef containerRef = (DBRef) dataMapForTeamCalculations.get("containerRef");
      List<DBObject> boardCapacity =
          (List<DBObject>) dataMapForTeamCalculations.get("boardCapacity");

      HashMap<String, Object> sprintDetailsMapByIds =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("sprintDetailsMapByIds");
      HashMap<String, Container> containerMapById =
          (HashMap<String, Container>) dataMapForTeamCalculations.get("containerMapById");

      DBObject rawItem = (DBObject) dataMapForTeamCalculations.get("rawItem");
      com.bradevan.safe.persistence.entity.Status status =
          (com.bradevan.safe.persistence.entity.Status)
              dataMapForTeamCalculations.get("status");
      HashMap<String, Object> featureDetailsByTeam =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("featureDetailsByTeam");
      HashMap<String, Object> sprintDetailsByTeamsMapBySprintIds =
          (HashMap<String, Object>)
              dataMapForTeamCalculations.get("sprintDetailsByTeamsMapBySprintIds");
      DBRef teamRef = (DBRef) dataMapForTeamCalculations.get("teamRef");
      HashMap<String, Team> teamDetails =
          (HashMap<String, Team>) dataMapForTeamCalculations.get("teamDetails");

      // Both refs and their ids are required; otherwise the item adds nothing to either the sprint
      // or the sprint-by-team totals.
      if (containerRef != null
          && containerRef.getId() != null
          && teamRef != null
          && teamRef.getId() != null) {
        // for sprint(containers)
        if (checkDuplicateFeature.get(String.valueOf(containerRef.getId())) == null) {

          checkDuplicateFeature.put(String.valueOf(containerRef.getId()), String.valueOf(containerRef.getId()));

          if (sprintDetailsMapByIds.get(String.valueOf(containerRef.getId())) == null) {

            HashMap<String, Object> sprintDetails = new HashMap<>();

            sprintDetailsMapByIds.put(String.valueOf(containerRef.getId()), sprintDetails);
          }
          Container getContainer = containerMapById.get(String.valueOf(containerRef.getId()));

          HashMap<String, Object> sprintDetails =
              (HashMap<String, Object>) sprintDetailsMapByIds.get(String.valueOf(containerRef.getId()));
          // An empty map means it was created just above, so this setup runs once per container
          // id.
          if (sprintDetails.isEmpty()) {
            sprintDetails.put("featureDetails", new HashMap<String, Object>());
            sprintDetails.put("storyDetails", new ArrayList<HashMap<String, Object>>());            

            Double capacityCount = 0.0;
            // Sums velocity over every capacity row for this sprint, across all teams. For
            // example, rows of 8 and 5 give 13.0. Ids are compared as strings, ignoring case. A
            // matching row must hold a parseable velocity; otherwise Double.valueOf throws and the
            // whole call ends in the catch.
            for (DBObject capacity : boardCapacity) {
              if (String.valueOf(capacity.get("sprintId"))
                  .equalsIgnoreCase(String.valueOf(containerRef.getId())))
                capacityCount = capacityCount + Double.valueOf(String.valueOf(capacity.get("velocity")));
            }
            sprintDetails.put("CapacityCount", capacityCount);

            // The container must be present in containerMapById, or this throws after the new
            // sprint entry was already stored.
            sprintDetails.put("containerName", getContainer.getTitle());
            sprintDetails.put("containerId", String.valueOf(getContainer.getId()));
            sprintDetails.put("containerLabel", getContainer.getLabel());
          }

          HashMap<String, Object> updateSprintFeature =
              (HashMap<String, Object>) sprintDetailsMapByIds.get(String.valueOf(containerRef.getId()));
          
          HashMap<String, Object> sprintFeature =
              (HashMap<String, Object>) updateSprintFeature.get("featureDetails");
          // Stores a shallow copy, so later puts on featureDetailsByTeam do not change this item's
          // entry. Nested objects are still shared.
          sprintFeature.put(
              String.valueOf(rawItem.get("_id")),
              new HashMap<String, Object>(featureDetailsByTeam));
          calculationForTeamAndSprint(status, rawItem, updateSprintFeature);
        }
        // For sprint by team

        if (sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(containerRef.getId())) == null) {
          HashMap<String, Object> sprintDataByTeam = new HashMap<>();

          sprintDetailsByTeamsMapBySprintIds.put(String.valueOf(containerRef.getId()), sprintDataByTeam);
        }

        Container getContainer = containerMapById.get(String.valueOf(containerRef.getId()));

        HashMap<String, Object> sprintDataByTeam =
            (HashMap<String, Object>)
                sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(containerRef.getId()));

        // The counters start as Integer 0 and are set only once per sprint.
        if (sprintDataByTeam.isEmpty()) {

          sprintDataByTeam.put("teamDataInTheSprint", new HashMap<String, Object>());

          sprintDataByTeam.put("containerName", getContainer.getTitle());
          sprintDataByTeam.put("containerId", String.valueOf(getContainer.getId()));
          sprintDataByTeam.put("containerLabel", getContainer.getLabel());

          sprintDataByTeam.put("totalFeatureCountByTeamSprint", 0);
          sprintDataByTeam.put("toDoFeatureCountByTeamSprint", 0);
          sprintDataByTeam.put("inProgressFeatureCountByTeamSprint", 0);
          sprintDataByTeam.put("doneFeatureCountByTeamSprint", 0);
          sprintDataByTeam.put("miscFeatureCountByTeamSprint", 0);

          sprintDataByTeam.put("totalStoryCountByTeamSprint", 0);
          sprintDataByTeam.put("toDoStoryCountByTeamSprint", 0);
          sprintDataByTeam.put("inProgressStoryCountByTeamSprint", 0);
          sprintDataByTeam.put("doneStoryCountByTeamSprint", 0);
          sprintDataByTeam.put("miscStoryCountByTeamSprint", 0);

          sprintDataByTeam.put("storyPointCountByTeamSprint", 0);
          sprintDataByTeam.put("doneStoryPointCountByTeamSprint", 0);
          sprintDataByTeam.put("toDoStoryPointCountByTeamSprint", 0);
          sprintDataByTeam.put("inProgressStoryPointCountByTeamSprint", 0);
          sprintDataByTeam.put("miscStoryPointCountByTeamSprint", 0);

          sprintDataByTeam.put("progressOfFeaturesByTeamSprint", 0);
          sprintDataByTeam.put("progressOfStoriesByTeamSprint", 0);
          sprintDataByTeam.put("progressOfStoryPointByTeamSprint", 0);

          sprintDataByTeam.put("accordItemFlag", false);
        }

        Team getTeam = teamDetails.get(String.valueOf(teamRef.getId()));
        HashMap<String, Object> updateSprintTeamFeature =
            (HashMap<String, Object>)
                sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(containerRef.getId()));
        
        HashMap<String, Object> teamDetailsInThatSprint =
            (HashMap<String, Object>) updateSprintTeamFeature.get("teamDataInTheSprint");
        // The per-team entry is keyed by the Team entity's id, not by teamRef. It is created once
        // and then reused for every later item of that team in this sprint.
        if (teamDetailsInThatSprint.get(String.valueOf(getTeam.getId())) == null) {

          HashMap<String, Object> temperoryteamDetails = new HashMap<String, Object>();
          temperoryteamDetails.put("teamName", getTeam.getTitle());
          temperoryteamDetails.put("teamId", String.valueOf(getTeam.getId()));
          temperoryteamDetails.put("teamColor", getTeam.getColor());
          teamDetailsInThatSprint.put(String.valueOf(getTeam.getId()), temperoryteamDetails);
        }

        HashMap<String, Object> teamFeaturesInThatSprint =
            (HashMap<String, Object>)
                teamDetailsInThatSprint.get(String.valueOf(getTeam.getId()));

        calculationForTeamAndSprint(status, rawItem, teamFeaturesInThatSprint);
      }

    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
    }
  }
  
   @SuppressWarnings({"unchecked" })
  private void boardTeamCalculations(HashMap<String, Object> dataMapForTeamCalculations) {

    try {
      HashMap<String, Object> checkDuplicateFeature =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("checkDuplicateFeature");
      DBObject rawItem = (DBObject) dataMapForTeamCalculations.get("rawItem");
      com.bradevan.safe.persistence.entity.Status status =
          (com.bradevan.safe.persistence.entity.Status)
              dataMapForTeamCalculations.get("status");
      DBRef teamRef = (DBRef) dataMapForTeamCalculations.get("teamRef");
      HashMap<String, Object> teamDetailsById =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("teamDetailsById");
      HashMap<String, Team> teamDetails =
          (HashMap<String, Team>) dataMapForTeamCalculations.get("teamDetails");
      List<DBObject> boardCapacity =
          (List<DBObject>) dataMapForTeamCalculations.get("boardCapacity");
      HashMap<String, Object> featureDetailsByTeam =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("featureDetailsByTeam");
      HashMap<String, Container> containerMapById =
          (HashMap<String, Container>) dataMapForTeamCalculations.get("containerMapById");

      if (teamRef != null && teamRef.getId() != null) {
        // Same guard as for sprints, but keyed by team id. A team already marked is skipped
        // entirely, including its feature entry.
        if (checkDuplicateFeature.get(String.valueOf(teamRef.getId())) == null) {
          checkDuplicateFeature.put(String.valueOf(teamRef.getId()), String.valueOf(teamRef.getId()));

          if (teamDetailsById.get(String.valueOf(teamRef.getId())) == null) {
            HashMap<String, Object> teamList = new HashMap<>();
            teamDetailsById.put(String.valueOf(teamRef.getId()), teamList);
          }
          Team getTeam = teamDetails.get(String.valueOf(teamRef.getId()));

          HashMap<String, Object> teamDetail =
              (HashMap<String, Object>) teamDetailsById.get(String.valueOf(teamRef.getId()));
          if (teamDetail.isEmpty()) {
            teamDetail.put("featureDetails", new HashMap<String, Object>());
            teamDetail.put("storyDetails", new ArrayList<HashMap<String, Object>>());

            Double capacityCount = 0.0;
            // Only rows whose sprintId resolves to a container accepted by PropertyValidator
            // count, and only rows that have a velocity field. For example, team rows of 10 (known
            // sprint), 6 (known sprint) and 4 (unknown sprint) give 16.0.
            for (DBObject capacity : boardCapacity) {
              if(PropertyValidator.isValid(containerMapById.get(String.valueOf(capacity.get("sprintId")))))
              {
                  if (String.valueOf(capacity.get("teamId"))
                      .equalsIgnoreCase(String.valueOf(teamRef.getId()))&&capacity.containsField("velocity")){
                    capacityCount =
                      capacityCount + Double.valueOf(String.valueOf(capacity.get("velocity")));
                    
                  }
              }
            }

            teamDetail.put("CapacityCount", capacityCount);

            // teamName is set only for a valid title. teamColor is always set, even when it is
            // null.
            if (PropertyValidator.isValid(getTeam.getTitle())) {
              teamDetail.put("teamName", getTeam.getTitle());
            }
            teamDetail.put("teamId", String.valueOf(teamRef.getId()));
            teamDetail.put("teamColor", getTeam.getColor());
          }

          HashMap<String, Object> updateTeamFeature =
              (HashMap<String, Object>) teamDetailsById.get(String.valueOf(teamRef.getId()));
          HashMap<String, Object> teamFeature =
              (HashMap<String, Object>) updateTeamFeature.get("featureDetails");
          teamFeature.put(
              String.valueOf(rawItem.get("_id")), new HashMap<String, Object>(featureDetailsByTeam));
          calculationForTeamAndSprint(status, rawItem, updateTeamFeature);
        }
      }
    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
    }
  }

  /**
   * Seeds zeroed entries for active teams and sprints, so those without any items still appear.
   * Existing team entries, including their CapacityCount, are left untouched.
   */
  @SuppressWarnings("unchecked")
  private void boardTeamAndSprintCalculationsWhichContainsNoItem(
      HashMap<String, Object> dataMapForTeamAndSprintCalculationsWhichContainsNoItem) {
    try {

      HashMap<String, Object> teamDetailsById =
          (HashMap<String, Object>)
              dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("teamDetailsById");

      List<DBObject> boardCapacity =
          (List<DBObject>) dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("boardCapacity");

      List<Team> activeSessionTeams =
          (List<Team>) dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("activeSessionTeams");

      HashMap<String, Object> teamDetailBySprint =
          (HashMap<String, Object>)
              dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("teamDetailBySprint");

      List<Container> activeSessionContainers =
          (List<Container>)
              dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("activeSessionContainers");
      HashMap<String, Container> containerMapById =
          (HashMap<String, Container>) dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("containerMapById");
      if (activeSessionTeams != null) {

        activeSessionTeams.forEach(
            team -> {
              if (teamDetailsById.get(String.valueOf(team.getId())) == null) {
                HashMap<String, Object> teamDetail = new HashMap<>();
                teamDetail.put("teamName", team.getTitle());
                teamDetail.put("teamId", String.valueOf(team.getId()));
                teamDetail.put("teamColor", team.getColor());
                teamDetail.put("totalFeatureCount", 0);
                teamDetail.put("toDoFeatureCount", 0);
                teamDetail.put("inProgressFeatureCount", 0);
                teamDetail.put("doneFeatureCount", 0);
                teamDetail.put("totalStoryCount", 0);
                teamDetail.put("toDoStoryCount", 0);
                teamDetail.put("inProgressStoryCount", 0);
                teamDetail.put("doneStoryCount", 0);
                teamDetail.put("storyPointCount", 0);
                teamDetail.put("doneStoryPointCount", 0);
                teamDetail.put("toDoStoryPointCount", 0);
                teamDetail.put("inProgressStoryPointCount", 0);

                Double capacityCount = 0.0;
                // Unlike boardTeamCalculations, velocity is not checked for presence here. A
                // matching row without it throws out of forEach and stops the remaining teams.
                for (DBObject capacity : boardCapacity) {
                	if(PropertyValidator.isValid(containerMapById.get(String.valueOf(capacity.get("sprintId")))))
                  {
                       if (String.valueOf(capacity.get("teamId"))
                           .equalsIgnoreCase(String.valueOf(team.getId()))) {
                         capacityCount =
                           capacityCount + Double.valueOf(String.valueOf(capacity.get("velocity")));
                       }
                  }
                }

                teamDetail.put("CapacityCount", capacityCount);

                teamDetailsById.put(String.valueOf(team.getId()), teamDetail);
              }

              HashMap<String, Object> sprintMap =
                  (HashMap<String, Object>) teamDetailBySprint.get(String.valueOf(team.getId()));
              if (sprintMap == null) {
                sprintMap = new HashMap<String, Object>();
                teamDetailBySprint.put(String.valueOf(team.getId()), sprintMap);
              }

              HashMap<String, Object> sprintMapData =
                  (HashMap<String, Object>) teamDetailBySprint.get(String.valueOf(team.getId()));

              if (activeSessionContainers != null) {
                activeSessionContainers.forEach(
                    container -> {
                      if (sprintMapData.get(String.valueOf(container.getId())) == null) {
                        HashMap<String, Object> sprintDetail = new HashMap<>();
                        sprintDetail.put("sprintLoad", 0);
                        sprintDetail.put("doneStoryPoints", 0);
                        sprintDetail.put("teamName", team.getTitle());
                        // teamId holds team.getId() as is, while the story path stores
                        // String.valueOf of the ref id.
                        sprintDetail.put("teamId", team.getId());
                        sprintDetail.put("teamColor", team.getColor());
                        sprintMapData.put(String.valueOf(container.getId()), sprintDetail);
                      }

                      HashMap<String, Object> sprintDetail =
                          (HashMap<String, Object>) sprintMapData.get(String.valueOf(container.getId()));

                      // Recomputed on every call, even for existing entries. When several rows
                      // match the same team and sprint, the last one wins instead of being summed.
                      // commitedLoad keeps the last non-null value and stays 0.0 if there is none.
                      Double capacityCount = 0.0;
                      Double commitedLoad = 0.0;
                      for (DBObject capacity : boardCapacity) {
                        if (String.valueOf(capacity.get("sprintId"))
                                .equalsIgnoreCase(String.valueOf(container.getId()))
                            && String.valueOf(capacity.get("teamId"))
                                .equalsIgnoreCase(String.valueOf(team.getId()))) {
                          capacityCount =
                              Double.valueOf(String.valueOf(capacity.get("velocity")));
                          if(capacity.get("commitedLoad")!=null)
                          {
                            commitedLoad = Double.valueOf(String.valueOf(capacity.get("commitedLoad")));
                          }
                        }
                      }
                      sprintDetail.put("commitedLoad",commitedLoad);
                      sprintDetail.put("sprintCapacity", capacityCount);
                    });
              }
            });
      }

    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
    }
  }

  @SuppressWarnings("unchecked" )
  private void boardTeamAndSprintCalculationsForStories(
      HashMap<String, Object> dataMapForTeamCalculations) {

    try {
      HashMap<String, String> teamContainersMap =
          (HashMap<String, String>) dataMapForTeamCalculations.get("teamContainersMap");
      DBObject tcObject = (DBObject) dataMapForTeamCalculations.get("tcObject");
      DBObject rawItem = (DBObject) dataMapForTeamCalculations.get("rawItem");
      DBRef teamRef = (DBRef) dataMapForTeamCalculations.get("teamRef");
      com.bradevan.safe.persistence.entity.Status status =
          (com.bradevan.safe.persistence.entity.Status)
              dataMapForTeamCalculations.get("status");
      HashMap<String, Object> teamDetailBySprint =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("teamDetailBySprint");
      HashMap<String, Object> teamDetailsById =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("teamDetailsById");
      DBRef containerRef = (DBRef) dataMapForTeamCalculations.get("containerRef");
      HashMap<String, Object> teamDetails =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("teamDetails");
      HashMap<String, Object> stories =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("stories");

      HashMap<String, String> sprintContainersMap =
          (HashMap<String, String>) dataMapForTeamCalculations.get("sprintContainersMap");
      List<String> storiesCreatedAfterActiveSprint = (List<String>) dataMapForTeamCalculations.get("storiesCreatedAfterActiveSprint");

      // Recorded before anything else, so these links survive a failure later in the method. A
      // null teamRef or containerRef throws here, and nothing is updated.
      teamContainersMap.put(
          String.valueOf(tcObject.get("_id")), String.valueOf(teamRef.getId()));

      sprintContainersMap.put(String.valueOf(tcObject.get("_id")), String.valueOf(containerRef.getId()));

      HashMap<String, Object> updateTeamStory =
          (HashMap<String, Object>) teamDetailsById.get(String.valueOf(teamRef.getId()));
      
      List<String> tempStories =new ArrayList<String>();
      // Story totals go only to a team that already has an entry. That entry must carry a
      // storyDetails list, which boardTeamCalculations creates and the no-item seeding does not.
      if(PropertyValidator.isValid(updateTeamStory))
      {
          tempStories = (List<String>)updateTeamStory.get("storiesCreatedAfterActiveSprint");
          // A non-empty existing list is appended to: [a] plus incoming [b] gives [a, b].
          // Otherwise the incoming list object itself is stored, so a later call appends into the
          // caller's list.
          if(tempStories!=null && tempStories.size()>0)
          {
            tempStories.addAll(storiesCreatedAfterActiveSprint);
            updateTeamStory.put("storiesCreatedAfterActiveSprint",tempStories);
          }else{
            updateTeamStory.put("storiesCreatedAfterActiveSprint",storiesCreatedAfterActiveSprint);
          }
          ArrayList<Object> teamStories = (ArrayList<Object>) updateTeamStory.get("storyDetails");
          // The stories map is added by reference, not copied.
          teamStories.add(stories);
          calculationForTeamAndSprint(status, rawItem, updateTeamStory);
      }

      if (teamDetailBySprint.get(String.valueOf(teamRef.getId())) == null) {
        teamDetailBySprint.put(String.valueOf(teamRef.getId()), new HashMap<String, Object>());
      }

      HashMap<String, Object> sprintMap =
          (HashMap<String, Object>) teamDetailBySprint.get(String.valueOf(teamRef.getId()));

      if (sprintMap.get(String.valueOf(containerRef.getId())) == null) {
        sprintMap.put(String.valueOf(containerRef.getId()), new HashMap<String, Object>());
      }

      HashMap<String, Object> tempMap =
          (HashMap<String, Object>) sprintMap.get(String.valueOf(containerRef.getId()));

      // Set up once per team and sprint. The team must exist in teamDetails.
      if (tempMap.isEmpty()) {
        tempMap.put("sprintLoad", 0);
        tempMap.put("doneStoryPoints", 0);
        Team team = (Team) teamDetails.get(String.valueOf(teamRef.getId()));
        tempMap.put("teamName", team.getTitle());
        tempMap.put("teamId", String.valueOf(teamRef.getId()));
        tempMap.put("teamColor", team.getColor());
      }

      // Missing storyPoints still rewrites the value, turning the Integer 0 into 0.0. Otherwise
      // points accumulate: 0, then 3.0 after a 3-point story, then 8.0 after a 5-point one.
      if (rawItem.get("storyPoints") == null) {
        tempMap.put("sprintLoad", Double.valueOf(String.valueOf(tempMap.get("sprintLoad"))) + 0.0);
      } else {
        tempMap.put(
            "sprintLoad",
            Double.valueOf(String.valueOf(tempMap.get("sprintLoad")))
                + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
      }

      // sprintLoad is already updated at this point. A status with a null category throws here, so
      // the load is counted while doneStoryPoints is not. The category match ignores case.
      if (status != null && status.getCategory().equalsIgnoreCase("Done")) {

        if (rawItem.get("storyPoints") == null) {
          tempMap.put(
              "doneStoryPoints", Double.valueOf(String.valueOf(tempMap.get("doneStoryPoints"))) + 0.0);
        } else {
          tempMap.put(
              "doneStoryPoints",
              Double.valueOf(String.valueOf(tempMap.get("doneStoryPoints")))
                  + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
        }
      }
    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
    }
  }
}
