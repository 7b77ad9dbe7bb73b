package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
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

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

    /**
     * Seeds zeroed summary entries, keyed by String.valueOf(container id), for containers that
     * have none yet. Existing entries are left unchanged, so running this again is harmless. Every
     * container also gets one entry for each active team.
     */
    private void calculationForNoFeatureSprint(HashMap<String, Object> sprintDetailsMapByIds,
                                                HashMap<String, Object> sprintDetailsByTeamsMapBySprintIds,
                                                List<Container> activeSessionContainers,
                                                List<Team> activeSessionTeams,List<DBObject> boardCapacity){
        // Any exception, such as a non-numeric velocity, leaves forEach and is only logged here.
        // Containers after the failing one get no entries.
        try{
            activeSessionContainers.forEach(container -> {
                if(sprintDetailsMapByIds.get(String.valueOf(container.getId()))==null) {
                    HashMap<String, Object> sprintDetail = new HashMap<>();
                    sprintDetail.put("containerName",container.getTitle());
                    sprintDetail.put("containerId",String.valueOf(container.getId()));
                    sprintDetail.put("containerLabel", container.getLabel());
                    sprintDetail.put("containerOriginItemId",container.getOriginItemId());
                    sprintDetail.put("totalFeatureCount", 0);
                    sprintDetail.put("toDoFeatureCount", 0);
                    sprintDetail.put("inProgressFeatureCount", 0);
                    sprintDetail.put("doneFeatureCount", 0);
                    sprintDetail.put("miscFeatureCount", 0);
                    sprintDetail.put("totalStoryCount", 0);
                    sprintDetail.put("toDoStoryCount", 0);
                    sprintDetail.put("inProgressStoryCount", 0);
                    sprintDetail.put("doneStoryCount", 0);
                    sprintDetail.put("miscStoryCount", 0);
                    sprintDetail.put("storyPointCount", 0);
                    sprintDetail.put("doneStoryPointCount", 0);
                    sprintDetail.put("toDoStoryPointCount", 0);
                    sprintDetail.put("inProgressStoryPointCount", 0);
                    sprintDetail.put("miscStoryPointCount", 0);
                    // Sums the velocity of every boardCapacity row whose sprintId matches this
                    // container, comparing the two as strings and ignoring case. For example, rows
                    // with velocity 8 and "5.5" give 13.5. A row without velocity adds nothing,
                    // and no matching row leaves 0.0.
                    Double capacityCount = 0.0;
                    for(DBObject capacity : boardCapacity){
                        if(String.valueOf(capacity.get("sprintId")).equalsIgnoreCase(String.valueOf(container.getId())) ){
                            if(capacity.containsField("velocity")){
                                capacityCount = capacityCount + Double.valueOf(String.valueOf(capacity.get("velocity")));
                            }
                        }
                    }
                    sprintDetail.put("CapacityCount", capacityCount);
                    sprintDetailsMapByIds.put(String.valueOf(container.getId()), sprintDetail);
                }
                if(sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(container.getId()))==null){
                    // Each sprint keeps its own teamDataInTheSprint map, and team entries are
                    // added to it below.
                    HashMap<String,Object> sprintDetailByTeam = new HashMap();
                    sprintDetailByTeam.put("containerName",container.getTitle());
                    sprintDetailByTeam.put("containerId",String.valueOf(container.getId()));
                    sprintDetailByTeam.put("containerLabel",container.getLabel());
                    sprintDetailByTeam.put("teamDataInTheSprint",new HashMap<String,Object>());
                    sprintDetailByTeam.put("totalFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("toDoFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("inProgressFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("doneFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("miscFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("totalStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("toDoStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("inProgressStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("doneStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("miscStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("storyPointCountByTeamSprint",0);
                    sprintDetailByTeam.put("doneStoryPointCountByTeamSprint", 0);
                    sprintDetailByTeam.put("toDoStoryPointCountByTeamSprint", 0);
                    sprintDetailByTeam.put("inProgressStoryPointCountByTeamSprint", 0);
                    sprintDetailByTeam.put("miscStoryPointCountByTeamSprint", 0);
                    sprintDetailByTeam.put("progressOfFeaturesByTeamSprint", 0);
                    sprintDetailByTeam.put("progressOfStoriesByTeamSprint", 0);
                    sprintDetailByTeam.put("progressOfStoryPointByTeamSprint", 0);
                    sprintDetailByTeam.put("accordItemFlag",false);
                    sprintDetailsByTeamsMapBySprintIds.put(String.valueOf(container.getId()),sprintDetailByTeam);
                }
                // Both casts expect HashMap values. An entry that was already in the map under
                // another Map type throws ClassCastException and is caught above.
                HashMap<String,Object> updateSprintTeamData = (HashMap)sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(container.getId()));
                HashMap<String,Object> teamDetailsInThatSprint = (HashMap)updateSprintTeamData.get("teamDataInTheSprint");
                // This runs even when the sprint entry already existed, so teams with no entry yet
                // still get zeroed counters.
                activeSessionTeams.forEach(team->{
                    if(teamDetailsInThatSprint.get(String.valueOf(team.getId()))==null){
                        HashMap<String,Object> temperoryteamDetails = new HashMap<>();
                        temperoryteamDetails.put("teamName",String.valueOf(team.getTitle()));
                        temperoryteamDetails.put("teamId",String.valueOf(team.getId()));
                        temperoryteamDetails.put("teamColor",team.getColor());
                        temperoryteamDetails.put("totalFeatureCount",0);
                        temperoryteamDetails.put("toDoFeatureCount",0);
                        temperoryteamDetails.put("inProgressFeatureCount",0);
                        temperoryteamDetails.put("doneFeatureCount",0);
                        temperoryteamDetails.put("miscFeatureCount",0);
                        temperoryteamDetails.put("totalStoryCount",0);
                        temperoryteamDetails.put("toDoStoryCount",0);
                        temperoryteamDetails.put("inProgressStoryCount",0);
                        temperoryteamDetails.put("doneStoryCount",0);
                        temperoryteamDetails.put("miscStoryCount",0);
                        temperoryteamDetails.put("storyPointCount",0);
                        temperoryteamDetails.put("doneStoryPointCount",0);
                        temperoryteamDetails.put("toDoStoryPointCount", 0);
                        temperoryteamDetails.put("inProgressStoryPointCount", 0);
                        temperoryteamDetails.put("miscStoryPointCount", 0);
                        temperoryteamDetails.put("doneStoryCountIdsList",new ArrayList<String>());
                        temperoryteamDetails.put("doneFeatureCountIdsList",new ArrayList<String>());
                        teamDetailsInThatSprint.put(String.valueOf(team.getId()),temperoryteamDetails);
                    }
                });
            });
        }catch (Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Adds one Feature or User Story to the counters in updateData, keyed by its status category.
     * The map is changed in place and may be a team entry or a sprint entry.
     */
    private void calculationForTeamAndSprint(Status status,DBObject rawItem,HashMap<String,Object> updateData){
        try{
            // Counters are created together, so a present totalFeatureCount is taken to mean every
            // other key is present too.
            if(updateData.get("totalFeatureCount")==null){
                updateData.put("totalFeatureCount", 0);
                updateData.put("toDoFeatureCount", 0);
                updateData.put("inProgressFeatureCount", 0);
                updateData.put("doneFeatureCount", 0);
                updateData.put("miscFeatureCount", 0);
                updateData.put("totalStoryCount", 0);
                updateData.put("toDoStoryCount", 0);
                updateData.put("inProgressStoryCount", 0);
                updateData.put("doneStoryCount", 0);
                updateData.put("miscStoryCount", 0);
                // Story point counters begin as Integer 0. They become Double after the first
                // addition, so they are read through String.valueOf and never cast to int.
                updateData.put("storyPointCount",0);
                updateData.put("doneStoryPointCount",0);
                updateData.put("toDoStoryPointCount", 0);
                updateData.put("inProgressStoryPointCount", 0);
                updateData.put("miscStoryPointCount", 0);
                updateData.put("doneFeatureCountIdsList",new ArrayList<String>());
                updateData.put("doneStoryCountIdsList",new ArrayList<String>());
            }
            // Items with a null status or category are not counted anywhere. A null type throws
            // NullPointerException, which is caught and logged.
            if(rawItem.get("type").equals(Item.FEATURE) && status!=null && status.getCategory()!=null){
                updateData.put("totalFeatureCount", (int)updateData.get("totalFeatureCount")+1);
                if(status.getCategory().equalsIgnoreCase("ToDo") ){
                    updateData.put("toDoFeatureCount", (int)updateData.get("toDoFeatureCount")+1);
                }else if(status.getCategory().equalsIgnoreCase("InProgress")){
                    updateData.put("inProgressFeatureCount",(int)updateData.get("inProgressFeatureCount")+1);
                }else if(status.getCategory().equalsIgnoreCase("Done")){
                    updateData.put("doneFeatureCount",(int)updateData.get("doneFeatureCount")+1);
                    // Each call appends the stringified _id and does not check for duplicates, so
                    // an item processed twice is listed twice.
                    if(PropertyValidator.isValid(updateData.get("doneFeatureCountIdsList"))){
                        ArrayList<String> updateTeamAndSprintData = (ArrayList<String>)updateData.get("doneFeatureCountIdsList");
                        updateTeamAndSprintData.add(String.valueOf(rawItem.get("_id")));
                    }
                }else if(status.getCategory().equalsIgnoreCase("Misc")){
                    updateData.put("miscFeatureCount",(int)updateData.get("miscFeatureCount")+1);
                }
            }else if(rawItem.get("type").equals(Item.USER_STORY) && status!=null && status.getCategory()!=null){
                updateData.put("totalStoryCount", (int)updateData.get("totalStoryCount")+1);
                if(status!=null && status.getCategory().equalsIgnoreCase("ToDo") ){
                    updateData.put("toDoStoryCount",(int)updateData.get("toDoStoryCount")+1);
                    // Points are parsed from their string form. For example, 0 plus storyPoints 3
                    // stores 3.0.
                    if(rawItem.get("storyPoints")!=null ){
                        updateData.put("toDoStoryPointCount", Double.valueOf(String.valueOf(updateData.get("toDoStoryPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }else if (status!=null && status.getCategory().equalsIgnoreCase("InProgress")){
                    updateData.put("inProgressStoryCount",(int)updateData.get("inProgressStoryCount")+1);
                    if(rawItem.get("storyPoints")!=null ){
                        updateData.put("inProgressStoryPointCount", Double.valueOf(String.valueOf(updateData.get("inProgressStoryPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }else if(status!=null && status.getCategory().equalsIgnoreCase("Done")){
                    updateData.put("doneStoryCount", (int)updateData.get("doneStoryCount")+1);
                    if(PropertyValidator.isValid(updateData.get("doneStoryCountIdsList"))){
                        ArrayList<String> updateTeamAndSprintData = (ArrayList<String>)updateData.get("doneStoryCountIdsList");
                        updateTeamAndSprintData.add(String.valueOf(rawItem.get("_id")));
                    }
                    if(rawItem.get("storyPoints")!=null ){
                        updateData.put("doneStoryPointCount", Double.valueOf(String.valueOf(updateData.get("doneStoryPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }else if(status!=null && status.getCategory().equalsIgnoreCase("Misc")){
                    updateData.put("miscStoryCount", (int)updateData.get("miscStoryCount")+1);
                    if(rawItem.get("storyPoints")!=null ){
                        updateData.put("miscStoryPointCount", Double.valueOf(String.valueOf(updateData.get("miscStoryPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }
                // Each story's points are added to the overall total whatever its category. Two
                // stories with 3 and 5 points give storyPointCount 8.0, even if only one of them
                // is done.
                if(rawItem.get("storyPoints")!=null ){
                    updateData.put("storyPointCount", Double.valueOf(String.valueOf(updateData.get("storyPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                }
            }
        }catch (Exception e){
            // Every failure is logged and swallowed, so counters changed before the error keep
            // their new values.
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }
}
