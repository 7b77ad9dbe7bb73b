package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Objective;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService{

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

	
	
	/**
	 * Builds the spill-over report from audit logs. The result has three keys: "spillOverItems",
	 * which holds stories and features by id; "spillOverDataBySprintIds"; and
	 * "spillOverDataByTeamIds". The last two map each baseline sprint or team id to the set of
	 * item ids logged there. Logs without a started sprint or audit data contribute nothing.
	 */
	private HashMap<String, Object> filterSpillOverFromBaseLineData(List<DBObject> auditLogs, HashMap<String, Container> containerMapById, HashMap<String, Team> teamMapById, HashMap<String,DBObject> itemsById, Map<String, String> auditLogIdForSpillData) {
		try{
			Gson gson = new Gson();
			TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {};
			Map<String, Object> reqbody = new HashMap<String,Object>();
			List<String> spillOverItemsIds = new ArrayList<String>();
			HashMap<String, Boolean> selectedParentIds = new HashMap<String, Boolean>();
			
			HashMap<String, Object> spillOverDataBySprintIds = new HashMap<String, Object>();
			HashMap<String, Object> spillOverDataByTeamIds = new HashMap<String, Object>();
			
			HashMap<String, Object> spillOverDataByItemType = new HashMap<String, Object>();   //userstory and feature will be map
			HashMap<String, Object> spillOverStories = new HashMap<String, Object>();
			HashMap<String, Object> spillOverFeatures = new HashMap<String, Object>();
			spillOverDataByItemType.put("spillOverStories", spillOverStories);
			spillOverDataByItemType.put("spillOverFeatures", spillOverFeatures);
			
			if(PropertyValidator.isValid(auditLogs)){
				for (DBObject auditLogData : auditLogs) {
					// A log linked to a baseline is looked up by the baseline's audit id, so both
					// resolve to the same entries in auditLogIdForSpillData.
					String auditId = PropertyValidator.isValid(auditLogData.get("linkedBaseLineAuditLogId")) ? (String) auditLogData.get("linkedBaseLineAuditLogId") : String.valueOf(auditLogData.get("_id"));
					String startedSprintId = auditLogIdForSpillData.get(auditId);
					if (PropertyValidator.isValid(startedSprintId) && auditLogData.get("auditData") != null) {
						// we want to avoid to  check default backlog team
						String oldTeamId = auditLogIdForSpillData.get("tsvTeamId_"+auditId);
						String oldSprintId = auditLogIdForSpillData.get("tsvSprintId_"+auditId);
						
						// Each value in the parsed audit data must be a JSON object describing one
						// item. Any other shape throws a ClassCastException that is caught below.
						reqbody = gson.fromJson((String)auditLogData.get("auditData"), T.getType());
						Set<String> keys = reqbody.keySet();
						for(String key:keys){
							Map<String,Object> loggedItem = (Map<String, Object>) reqbody.get(key);
							String itemId = String.valueOf(loggedItem.get("id"));
							
							// The item is looked up by the logged id first and then by the audit
							// map key. Items with no current record are skipped.
							DBObject currentItem = itemsById.get(itemId);
							if(currentItem == null) {
								currentItem = itemsById.get(key);
							}
							if(currentItem != null) {
								
								// A logged item without a type throws here, which also ends in the
								// empty result.
								boolean isStory = loggedItem.get("type").equals(Item.Type.UserStory.name());
								// A story flagged true under the started sprint's id on its
								// current record is left out entirely.
								if(isStory && Boolean.TRUE.equals(currentItem.get(startedSprintId))) {
									continue;
								}
								
								HashMap<String, Object> itemSpillOverData = new HashMap<String, Object>();
								List<Object> baseLineTCs = new ArrayList<Object>();
								List<TeamContainer> spillOverTCs = new ArrayList<TeamContainer>();
								
								HashMap<String, Boolean> oldTeamIdsMap = new HashMap<String, Boolean>();
								HashMap<String, Boolean> oldSprintIdsMap = new HashMap<String, Boolean>();
								if (loggedItem.get("teamContainers") != null){
									baseLineTCs = (List<Object>) loggedItem.get("teamContainers");
									if(PropertyValidator.isValid(baseLineTCs)) {
										HashMap<String, Object> teams = new HashMap<String, Object>();
										HashMap<String, Object> sprints = new HashMap<String, Object>();
										itemSpillOverData.put("previousStateItemTeamData", teams);
										itemSpillOverData.put("previousStateItemSprintData", sprints);
										
										for (Object tc: baseLineTCs){
											if (PropertyValidator.isValid(tc)){
												Map<String, Object> baseLineTC = (Map<String, Object>) tc;
												if (baseLineTC.containsKey("team")){
													Map<String, Object> old = (Map<String, Object>) baseLineTC.get("team");
													HashMap<String, Object> team = new HashMap<String, Object>();
													String teamId = (String) old.get("id");
													team.put("teamId", teamId);
													team.put("teamTitle", old.get("title"));
													team.put("teamLabels", old.get("label"));
													team.put("teamColor", old.get("color"));
													teams.put(String.valueOf(teamId), team);
													
													oldTeamIdsMap.put(String.valueOf(teamId), true);  //dummy map
													
													
													if (spillOverDataByTeamIds.get(teamId) == null) {
														//ids of the items that moved out of this old team
														spillOverDataByTeamIds.put(teamId, new HashSet<String>());
													}
													
													Set<String> getSpillOverItemIdsArray = (Set<String>) spillOverDataByTeamIds.get(teamId);
													getSpillOverItemIdsArray.add(itemId);
													
												}
												if (baseLineTC.containsKey("container"))
												{
													Map<String, Object> old = (Map<String, Object>) baseLineTC.get("container");
													HashMap<String, Object> sprint = new HashMap<String, Object>();
													String sprintId = (String) old.get("id");
													sprint.put("containerId", sprintId);
													sprint.put("container", old.get("title"));
													sprint.put("containerLabel", old.get("label"));
													// This holds the team of the same baseline
													// container, keyed by team id, so a sprint entry
													// shows which team it belonged to.
													sprint.put("featureTeamOfTheSprint", new HashMap<String, Object>());		
													if (baseLineTC.containsKey("team")){
														Map<String, Object> oldTeam = (Map<String, Object>) baseLineTC.get("team");
														HashMap<String, Object> temporarySprintTeamMap = new HashMap<String, Object>();
														temporarySprintTeamMap.put("teamId", String.valueOf(oldTeam.get("id")));
														temporarySprintTeamMap.put("teamTitle", oldTeam.get("title"));
														temporarySprintTeamMap.put("teamLabels", oldTeam.get("label"));
														temporarySprintTeamMap.put("teamColor", oldTeam.get("color"));
														HashMap<String, Object> featureTeamOfTheSprint =(HashMap<String, Object>) sprint.get("featureTeamOfTheSprint");
														featureTeamOfTheSprint.put(String.valueOf(oldTeam.get("id")), temporarySprintTeamMap);
													}
													sprints.put(String.valueOf(sprintId), sprint);
													oldSprintIdsMap.put(String.valueOf(sprintId), true);  //dummy map
													
													//for spill over data map
													if (spillOverDataBySprintIds.get(sprintId) == null) {
														spillOverDataBySprintIds.put(sprintId, new HashSet<String>());
													}
													Set<Object> getSpillOverItemIdsArray = (Set<Object>) spillOverDataBySprintIds.get(sprintId);
													getSpillOverItemIdsArray.add(itemId);
												}
											}
										}
										
										
									}
								}
								spillOverTCs = (List<TeamContainer>) currentItem.get("_teamContainers");
								if (PropertyValidator.isValid(spillOverTCs)){
									HashMap<String, Object> sprints = new HashMap<String, Object>();
									HashMap<String, Object> teams = new HashMap<String, Object>();
									itemSpillOverData.put("itemTeamData", teams);
									itemSpillOverData.put("itemSprintData", sprints);
									
									for (TeamContainer teamContainer: spillOverTCs){
										if(PropertyValidator.isValid(teamContainer)) {
											if (teamContainer.getTeam() != null){
												String teamId = String.valueOf(teamContainer.getTeam().getId());
												//this; && isStory>> it is spilled from a sprint and its entire data should be neglect
												if(!teamId.equals(oldTeamId)|| !isStory) {
													HashMap<String, Object> team = new HashMap<String, Object>();
													team.put("teamId", teamId);
													team.put("teamTitle", teamContainer.getTeam().getTitle());
													team.put("teamLabels", teamContainer.getTeam().getLabel());
													team.put("teamColor", teamContainer.getTeam().getColor());
													teams.put(teamId, team);
													// This marks which teams differ between states: true
													// means the team is only in the baseline or only in
													// the current state, and false means it is in both.
													// For example, baseline {A} and current {A} gives
													// {A:false}, while baseline {A} and current {B}
													// gives {A:true, B:true}.
													if (oldTeamIdsMap.containsKey(teamId)) {
														oldTeamIdsMap.put(teamId, false); //Dummy Map
													} else {
														oldTeamIdsMap.put(teamId, true);  //Dummy Map,
													}
												}
											}
											if (teamContainer.getContainer() != null){
												
												String sprintId = String.valueOf(teamContainer.getContainer().getId());
												// For stories, the sprint they were in is skipped,
												// but the team part of this container has already
												// been recorded.
												if(sprintId.equals(oldSprintId) && isStory) {
													continue;	//it is moved into same sprint from join/move Team and move is backlog
												}
												HashMap<String, Object> sprint = new HashMap<String, Object>();
												sprint.put("containerId", sprintId);
												sprint.put("container", teamContainer.getContainer().getTitle());
												sprint.put("containerLabel", teamContainer.getContainer().getLabel());
												sprints.put(sprintId, sprint);
												
												if (oldSprintIdsMap.containsKey(sprintId)) {
													oldSprintIdsMap.put(sprintId, false);
												} else {
													oldSprintIdsMap.put(sprintId, true);
												}
												
											}
											
											
										}
									}
									//mean spillOver data is same as previous state. It should not be in Default leve
									if(!isStory) {
										//now it is only done for Features
										if(!MapUtils.invertMap(oldTeamIdsMap).containsKey(true)) {
											itemSpillOverData.remove("previousStateItemTeamData");
										}
										if(!MapUtils.invertMap(oldSprintIdsMap).containsKey(true)) {
											itemSpillOverData.remove("previousStateItemSprintData");
										}
									}
								}else if(!PropertyValidator.isValid(spillOverTCs)){
									//if item is moved into backlog again
									itemSpillOverData.put("currentTeamBacklog","Backlog");
									itemSpillOverData.put("currentSprintBacklog","Backlog");
									
								}
								
								
								
								if(PropertyValidator.isValid(spillOverTCs) && spillOverTCs.get(0) != null && isStory) {
								}
								
								//save it with orgin Item id which spillover into current item, this can be either story or feature
								spillOverItemsIds.add(itemId);
								
								String featureKey = null;
								String featureKeyLink = null;
								// The first present identifier wins, in the order jiraId, tfsId,
								// kendisKey, jiraKey.
								if (PropertyValidator.isValid(loggedItem.get("jiraId"))){
									featureKey = (String) loggedItem.get("jiraKey");
									itemSpillOverData.put("keyType", "jiraKey");
									itemSpillOverData.put("jiraId", "jiraId");
									itemSpillOverData.put("jiraIssueTypeId", loggedItem.get("jiraIssueTypeId"));
								}else if (PropertyValidator.isValid(loggedItem.get("tfsId"))){
									featureKey = (String) loggedItem.get("tfsId");
									featureKeyLink = (String) loggedItem.get("tfsURL");
									itemSpillOverData.put("keyType", "tfsId");
									itemSpillOverData.put("tfsItemTypeIcon", loggedItem.get("tfsItemTypeIcon"));
								}else if (PropertyValidator.isValid(loggedItem.get("kendisKey"))){
									featureKey = (String) loggedItem.get("kendisKey");
									featureKeyLink = (String) loggedItem.get("externalReferenceURL");
									itemSpillOverData.put("keyType", "kendisKey");
								}else if (PropertyValidator.isValid(loggedItem.get("jiraKey"))){
									featureKey = (String) loggedItem.get("jiraKey");
									featureKeyLink = (String) loggedItem.get("externalReferenceURL");
									itemSpillOverData.put("keyType", "kendisKey");
								}

								//item key and its link
								itemSpillOverData.put("key", featureKey);
								itemSpillOverData.put("keyLink", featureKeyLink);
								itemSpillOverData.put("Details", loggedItem.get("title"));
								itemSpillOverData.put("originItemId", loggedItem.get("originItemId"));
								//current item id.
								itemSpillOverData.put("id", itemId);
								
								
								if (PropertyValidator.isValid(loggedItem.get("status"))){
									Map<String, Object> spillOverItemStatus = (Map<String, Object>) loggedItem.get("status");
									itemSpillOverData.put("Category", spillOverItemStatus.get("category"));
									itemSpillOverData.put("Status", spillOverItemStatus.get("title"));
								}
								if(loggedItem.get("newStoryPoints") != null) {
									itemSpillOverData.put("currentEstimate", loggedItem.get("newStoryPoints"));
								}
								
								// Only non-feature items get a current Estimate, with missing
								// points counted as 0.0.
								if(!currentItem.get("type").equals(Item.FEATURE)) {
									if(PropertyValidator.isValid(currentItem.get("storyPoints"))) {
										itemSpillOverData.put("Estimate", currentItem.get("storyPoints"));
									}else {
										itemSpillOverData.put("Estimate", 0.0);
									}
								}
								
								//calculating previous Item estimate
								if(loggedItem.get("storyPoints") != null && !loggedItem.get("storyPoints").equals(currentItem.get("storyPoints"))) {
									itemSpillOverData.put("previousEstimate", loggedItem.get("storyPoints"));
								}
								else if(loggedItem.get("storyPoints") == null) {
									itemSpillOverData.put("previousEstimate", 0.0);
								}
								
								//this is for stories only which both previous and current state
								if (loggedItem.get("parent") != null && isStory) {
									Map<String, Object> spillOverItemParent = (Map<String, Object>) loggedItem.get("parent");
									itemSpillOverData.put("feature", spillOverItemParent.get("title")); //this will be current/previous state of feature
									itemSpillOverData.put("parentId", spillOverItemParent.get("id"));
									//now we are setting Current Parent Ids so we will have the list of those parent Ids in which we have spillover
									//child from  teams and sprints, to show in modal
									selectedParentIds.put((String) spillOverItemParent.get("id"), true);
								}
								
								//id itemId == stories
								if(isStory) {
									//name of feature and every thing else is in parent 
									if(loggedItem.get("parent") != null) {
										Map<String, Object> spillOverItemParent = (Map<String, Object>) loggedItem.get("parent");
										itemSpillOverData.put("feature", spillOverItemParent.get("title")); //this will be current/previous state of feature
										itemSpillOverData.put("parentId", spillOverItemParent.get("id"));
										
										
										itemSpillOverData.put("parentkey", spillOverItemParent.get("key"));
										itemSpillOverData.put("parentkeyType", spillOverItemParent.get("keyType"));
										itemSpillOverData.put("parentkeyLink", spillOverItemParent.get("keyLink"));
										itemSpillOverData.put("parentDetails", spillOverItemParent.get("title"));
										//jiraIssueTypeId or tfsItemTypeIcon
										itemSpillOverData.put("parentTfsItemTypeIcon", spillOverItemParent.get("tfsItemTypeIcon"));
										itemSpillOverData.put("parentJiraIssueTypeId", spillOverItemParent.get("jiraIssueTypeId"));
										
									}
									
									// Stories are also rolled up under their parent's id. The
									// first story creates the counters, and each later story
									// increments the counter for its Category.
									spillOverStories.put(itemId, itemSpillOverData);
									//story data is also aggregated at the level of its parent feature
									if (spillOverFeatures.get(itemSpillOverData.get("parentId")) == null){
										HashMap<String, Object> storyParentMap = new HashMap<String, Object>();
										if(!currentItem.get("type").equals(Item.FEATURE) && itemSpillOverData.get("previousEstimate") != null) {
											storyParentMap.put("previousEstimate",itemSpillOverData.get("previousEstimate"));
										}		
										storyParentMap.put("ToDo", 0);
										storyParentMap.put("InProgress", 0);
										storyParentMap.put("Done", 0);
										storyParentMap.put("Misc", 0);
										
										if (PropertyValidator.isValid(itemSpillOverData.get("Category"))){
											// Category must be one of the four counters seeded
											// above. Any other value has no entry, so the (int)
											// unboxing throws and the whole call ends in the empty
											// result.
											storyParentMap.put(String.valueOf(itemSpillOverData.get("Category")), (int) storyParentMap.get(itemSpillOverData.get("Category"))+1);
										}
										
										spillOverFeatures.put(String.valueOf(itemSpillOverData.get("parentId")), storyParentMap);
									}
									else if (spillOverFeatures.get(itemSpillOverData.get("parentId")) != null) {
										//getting feature team selection object of previous state common to add storydata in it
										HashMap<String, Object> getParentItemMap = (HashMap<String, Object>) spillOverFeatures.get(itemSpillOverData.get("parentId"));
										
										//calculating previousEstimate
										if (itemSpillOverData.get("previousEstimate") != null && getParentItemMap.get("previousEstimate") != null) {
											// Gson parses JSON numbers as Double, and the defaults
											// are 0.0, so both casts hold. For example, stories
											// with previous estimates 3.0 and 2.0 under one parent
											// sum to 5.0.
											getParentItemMap.put("previousEstimate",  (Double) getParentItemMap.get("previousEstimate")+(Double)itemSpillOverData.get("previousEstimate"));
										}else if (itemSpillOverData.get("previousEstimate") != null && getParentItemMap.get("previousEstimate") == null) {
											getParentItemMap.put("previousEstimate", (double)itemSpillOverData.get("previousEstimate"));
										}
										
										if (PropertyValidator.isValid(itemSpillOverData.get("Category"))) {
											getParentItemMap.put(String.valueOf(itemSpillOverData.get("Category")), (int) getParentItemMap.get(itemSpillOverData.get("Category"))+1);
										}
									}
								}else {
									//for feature movement
									if(loggedItem.get("type").equals(Item.Type.Feature.name())) {
										HashMap<String, Object> getSpillOverFeaturesMap = (HashMap<String, Object>) spillOverDataByItemType.get("spillOverFeatures");
										if(getSpillOverFeaturesMap.get(itemId) == null) {
											
											//disabled Categories of Feature if not calculated from Feature
											itemSpillOverData.put("ToDo", 0);
											itemSpillOverData.put("InProgress", 0);
											itemSpillOverData.put("Done", 0);
											itemSpillOverData.put("Misc", 0);
											
											getSpillOverFeaturesMap.put(itemId, itemSpillOverData);
											
										}
										else if (getSpillOverFeaturesMap.get(itemId) != null) {
											//getting feature team selection object of previous state common to add storydata in it
											HashMap<String, Object> getParentItemMap = (HashMap<String, Object>) getSpillOverFeaturesMap.get(itemId);
											itemSpillOverData.put("ToDo", getParentItemMap.get("ToDo"));
											itemSpillOverData.put("InProgress", getParentItemMap.get("InProgress"));
											itemSpillOverData.put("Done", getParentItemMap.get("Done"));
											itemSpillOverData.put("Misc", getParentItemMap.get("Misc"));
											itemSpillOverData.put("previousEstimate", getParentItemMap.get("previousEstimate"));
											
											
											getSpillOverFeaturesMap.put(itemId, itemSpillOverData);
										}
									}
								}
							}
						}
					}
				}
			}
			
			//this code is needed to filter unused Parent feature Objects so we have only those Features which have story part of spillOver
			Set<String> ids = spillOverFeatures.keySet();
			if(PropertyValidator.isValid(ids)) {
				// Iterate over a copy because removing from the map while iterating its own key
				// set would throw ConcurrentModificationException.
				Set<String> copy = new HashSet<String>();
				copy.addAll(ids); 
				for (String id : copy) {
					if(!selectedParentIds.containsKey(id)) {
						spillOverFeatures.remove(id);
					}
				}
			}

			HashMap<String, Object> responceOfSpillOver = new HashMap<String, Object>();
			responceOfSpillOver.put("spillOverItems", spillOverDataByItemType);
			responceOfSpillOver.put("spillOverDataBySprintIds", spillOverDataBySprintIds);
			responceOfSpillOver.put("spillOverDataByTeamIds", spillOverDataByTeamIds);
			

			return responceOfSpillOver;
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// Any failure discards everything gathered so far. Callers get a map with none of the
			// three keys.
			return new HashMap<String, Object>();
		}
	}
	
	
	@Override
	public HashMap<String,Object> getObjectiveStatsBySprintAndTeam(final SessionBoard activeSessionBoard,final Container currentSprint){
		try{
			int objectivesCreatedInSprint = 0;
			if(PropertyValidator.isValid(activeSessionBoard)){
				HashMap<String,Objective> boardObjectives = activeSessionBoard.getObjectivesMap();
				List<String> objectiveIds = activeSessionBoard.getObjectiveIds();
				if(PropertyValidator.isValid(objectiveIds) && objectiveIds.size() > 0 ){
					for(int i=0; i<objectiveIds.size();i++){
						Objective selectedObjective = boardObjectives.get(objectiveIds.get(i));
						if(PropertyValidator.isValid(selectedObjective) && (selectedObjective.getCreatedOn().after(currentSprint.getStartDate()) || 
								selectedObjective.getCreatedOn().equals(currentSprint.getStartDate()) ) && 
								(selectedObjective.getCreatedOn().after(currentSprint.getEndDate()) || selectedObjective.getCreatedOn().equals(currentSprint.getEndDate()))){							
							objectivesCreatedInSprint++;
						}
					}
				}
			}
		}catch(Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return null;
		
	}
	
	/**
	 * This api will calculate team Velocity /sprint velocity 
	 * 
	 * @param boardCapacity
	 * @return
	 */
	public HashMap<String,Object> calculateTeamSprintVelocity(List<DBObject> boardCapacity) {
		HashMap<String,Object> response=new HashMap<>();
		try {
			for(DBObject capacity:boardCapacity) {
				if(PropertyValidator.isValid(capacity.get("sprintId")) && PropertyValidator.isValid(capacity.get("teamId")) ) {
					if(!response.containsKey(String.valueOf(capacity.get("teamId")))) {
						response.put((String)(String.valueOf(capacity.get("teamId"))), new HashMap<String,Object>() );
						
					}
					HashMap<String,Object> sprintData = (HashMap<String, Object>) response.get(String.valueOf(capacity.get("teamId")));
					HashMap<String,Object> teamVelocityData=new HashMap<>();
					if(PropertyValidator.isValid(capacity.get("velocity"))) {
						teamVelocityData.put("capacity",capacity.get("velocity"));
					}else {
						teamVelocityData.put("capacity",0);
					}
					if(PropertyValidator.isValid(capacity.get("commitedLoad"))) {
						teamVelocityData.put("commitedLoad",capacity.get("commitedLoad"));
					}else {
						teamVelocityData.put("commitedLoad",0);
					}
					sprintData.put((String)String.valueOf(capacity.get("sprintId")), teamVelocityData);
				}
			}
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return response;
	}
	
}
