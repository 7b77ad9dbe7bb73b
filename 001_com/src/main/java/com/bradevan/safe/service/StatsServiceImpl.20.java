package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds sprint baseline views from audit log snapshots. Every exception is logged instead of
 * thrown, so callers always get a map back.
 */
@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

    /*
     * Builds baseline user story data grouped by team id and then by sprint (container) id,
     * and stores the summed story points of each audit log entry as "commitedLoad" in its capacity entry.
     */
    private HashMap<String, Object> filterBaseLineData(List<DBObject> auditLogs, SessionBoard activeSessionBoard,
                                                        HashMap<String, Container> containerMapById,HashMap<String, Team> teamMapById,Map<String, DBObject> capMap) {
        HashMap<String, Object> baseLineDataByTeamAndSprint = new HashMap<String, Object>();
        // Any exception, including a failed cast or a null "type", stops the whole pass, so the
        // rest of the audit logs are skipped. The map built so far is still returned.
        try {
            Gson gson = new Gson();
            TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {};
            Map<String, Object> reqbody = new HashMap<String, Object>();
            for (DBObject auditLogData : auditLogs) {
                if (auditLogData.get("auditData") != null) {
                    // auditData holds a JSON object of items keyed by an arbitrary id; only the
                    // values are read.
                    reqbody = (Map<String, Object>) gson.fromJson((String) auditLogData.get("auditData"), (Type) T.getType());
                    Set<String> keys = reqbody.keySet();
                    // The sum is reset for each audit log, so every capacity entry gets only its
                    // own log's points.
                    Double sum = 0d;
                    String event = (String) auditLogData.get("eventType");
                    for (String key : keys) {
                    	
                        // Every top-level value in auditData is taken to be an item map; anything
                        // else ends the pass through the outer catch.
                        Map<String, Object> singleBaseLineItem = (Map<String, Object>) reqbody.get(key);
                        HashMap<String, Object> itemBaseLineData = new HashMap<>();
                        
                        if (singleBaseLineItem.get("type").equals("UserStory")) {
                        	String featureKey = null;
                        	String featureKeyLink = null;
                        	
                        	// The key source is chosen by precedence: jiraId, then tfsId, then
                        	// kendisKey, then jiraKey. If none is valid, the key and link stay
                        	// null and no keyType is set.
                        	if(PropertyValidator.isValid(singleBaseLineItem.get("jiraId"))){
                        		featureKey = (String) singleBaseLineItem.get("jiraKey");
                        		itemBaseLineData.put("keyType", "jiraKey");
                        	}else if(PropertyValidator.isValid(singleBaseLineItem.get("tfsId"))){
                        		featureKey = (String) singleBaseLineItem.get("tfsId");
                        		featureKeyLink = (String) singleBaseLineItem.get("tfsURL");
                        		itemBaseLineData.put("keyType", "tfsId");
                        	}else if(PropertyValidator.isValid(singleBaseLineItem.get("kendisKey"))){
                        		featureKey = (String) singleBaseLineItem.get("kendisKey");
                        		featureKeyLink = (String) singleBaseLineItem.get("externalReferenceURL");
                        		itemBaseLineData.put("keyType", "kendisKey");
                        	}
                        	else if(PropertyValidator.isValid(singleBaseLineItem.get("jiraKey"))){
                        		featureKey = (String) singleBaseLineItem.get("jiraKey");
                        		featureKeyLink = (String) singleBaseLineItem.get("externalReferenceURL");
                        		itemBaseLineData.put("keyType", "kendisKey");
                        	}
                            itemBaseLineData.put("key", featureKey);
                            itemBaseLineData.put("keyLink", featureKeyLink);
                            itemBaseLineData.put("id", singleBaseLineItem.get("id"));
                            itemBaseLineData.put("Details", singleBaseLineItem.get("title"));
                            itemBaseLineData.put("tfsId", singleBaseLineItem.get("tfsId"));
                            itemBaseLineData.put("tfsURL", singleBaseLineItem.get("tfsURL"));
                            itemBaseLineData.put("tfsItemType", singleBaseLineItem.get("tfsItemType"));
                            itemBaseLineData.put("tfsItemTypeIcon", singleBaseLineItem.get("tfsItemTypeIcon"));
                            itemBaseLineData.put("tfsAreaPath", singleBaseLineItem.get("tfsAreaPath"));
                            itemBaseLineData.put("tfsIterationPath", singleBaseLineItem.get("tfsIterationPath"));
                            itemBaseLineData.put("jiraKey", singleBaseLineItem.get("jiraKey"));
                            itemBaseLineData.put("jiraId", singleBaseLineItem.get("jiraId"));
                            itemBaseLineData.put("jiraFilter", singleBaseLineItem.get("jiraFilter"));
                            itemBaseLineData.put("jiraIssueTypeId", singleBaseLineItem.get("jiraIssueTypeId"));
                            itemBaseLineData.put("event", event);
                            
                            if (PropertyValidator.isValid(singleBaseLineItem.get("status"))) {
                    			Map<String, Object> baseLineItemStatus =null;
                    			// A status that is not a map makes the cast throw. It is logged at
                    			// debug and the item keeps no Category or Status.
                    			try {
                    				baseLineItemStatus = (Map<String, Object>) singleBaseLineItem.get("status");
                    			}catch (Exception e) {
                    				LOGGER.debug(String.valueOf(singleBaseLineItem.get("status")));
                    			}
                    			if (baseLineItemStatus != null) {
                                    itemBaseLineData.put("Category",baseLineItemStatus.get("category"));
                                    itemBaseLineData.put("Status", baseLineItemStatus.get("title"));
                    			}
                            }
                            if (singleBaseLineItem.get("storyPoints") != null) {
                                // Gson parses JSON numbers into Double when the target is Object,
                                // which is what makes this cast work. Only UserStory items with
                                // points count. For example, stories of 3 and 5 points give a sum
                                // of 8.0, even if neither story resolves to a team or sprint.
                                sum += (Double) singleBaseLineItem.get("storyPoints");
                                itemBaseLineData.put("Estimate", singleBaseLineItem.get("storyPoints"));
                            }
                            if (singleBaseLineItem.get("parent") != null) {
                                Map<String, Object> spillOverItemParent = (Map<String, Object>) singleBaseLineItem.get("parent");
                                itemBaseLineData.put("feature", spillOverItemParent.get("title"));
                                itemBaseLineData.put("parentId", spillOverItemParent.get("id"));
                                itemBaseLineData.put("parentkey", spillOverItemParent.get("key"));
                                itemBaseLineData.put("parentkeyType", spillOverItemParent.get("keyType"));
                                itemBaseLineData.put("parentkeyLink", spillOverItemParent.get("keyLink"));
                                itemBaseLineData.put("parentDetails", spillOverItemParent.get("title"));
                                itemBaseLineData.put("parentTfsItemTypeIcon", spillOverItemParent.get("tfsItemTypeIcon"));
                                itemBaseLineData.put("parentJiraIssueTypeId", spillOverItemParent.get("jiraIssueTypeId"));
                            }

                            List<Object> baseLineItemTeamContainersArray = new ArrayList<>();
                            Map<String, Object> baseLineItemTeamContainers = new HashMap<String, Object>();
                            if (singleBaseLineItem.get("teamContainers") != null) {
                                baseLineItemTeamContainersArray = (List<Object>) singleBaseLineItem.get("teamContainers");
                                // Only the first team/container pair is used; any further entries
                                // in the list are ignored.
                                if (PropertyValidator.isValid(baseLineItemTeamContainersArray) && baseLineItemTeamContainersArray.get(0) != null) {
                                    baseLineItemTeamContainers = (Map<String, Object>) baseLineItemTeamContainersArray.get(0);
                                }
                            }
                            // If the item's team is not found in teamMapById, this map stays
                            // detached from the result. The item is then dropped even when its
                            // container resolves.
                            HashMap<String, Object> baseLineTeamDataForSprint = new HashMap<>();
                            if (baseLineItemTeamContainers.get("team") != null) {
                                Map<String, Object> spillOverItemNewTeamData = (Map<String, Object>) baseLineItemTeamContainers.get("team");
                                Team newTeam = teamMapById.get(spillOverItemNewTeamData.get("id"));
                                if (newTeam != null) {
                                    HashMap<String, Object> baseLIneItemCurrentTeam = new HashMap<String, Object>();
                                    baseLIneItemCurrentTeam.put("teamId", newTeam.getId());
                                    baseLIneItemCurrentTeam.put("teamTitle", newTeam.getTitle());
                                    baseLIneItemCurrentTeam.put("teamLabels", newTeam.getLabel());
                                    baseLIneItemCurrentTeam.put("teamColor", newTeam.getColor());
                                    HashMap<String, Object> ItemCurrentTeam = new HashMap<>();
                                    // Team data is wrapped in a single-entry map keyed by team id,
                                    // mirroring the team-then-sprint layout of the result.
                                    ItemCurrentTeam.put(String.valueOf(newTeam.getId()), baseLIneItemCurrentTeam);
                                    itemBaseLineData.put("itemTeamData", ItemCurrentTeam);
                                    // Team buckets are created on first use and keyed by the team
                                    // id as a string, matching the keys used in itemTeamData.
                                    if (baseLineDataByTeamAndSprint.get(String.valueOf(newTeam.getId())) == null) {
                                        baseLineDataByTeamAndSprint.put(String.valueOf(newTeam.getId()), new HashMap<String, Object>());
                                    }
                                    baseLineTeamDataForSprint = (HashMap<String, Object>) baseLineDataByTeamAndSprint.get(String.valueOf(newTeam.getId()));
                                }
                            }
                            if (baseLineItemTeamContainers.get("container") != null) {
                                Map<String, Object> spillOverNewItemSprintData = (Map<String, Object>) baseLineItemTeamContainers.get("container");
                                Container container = containerMapById.get(spillOverNewItemSprintData.get("id"));
                                // When the container id is unknown, the lookup falls back to
                                // originItemId before the item is given up.
                                if (!PropertyValidator.isValid(container)) {
                                    container = containerMapById.get(spillOverNewItemSprintData.get("originItemId"));
                                }
                                if (PropertyValidator.isValid(container)) {
                                    HashMap<String, Object> baseLIneItemCurrentSprint = new HashMap<String, Object>();
                                    baseLIneItemCurrentSprint.put("container", container.getTitle());
                                    baseLIneItemCurrentSprint.put("containerLabel", container.getLabel());
                                    baseLIneItemCurrentSprint.put("containerId", container.getId());
                                    HashMap<String, Object> ItemCurrentSprint = new HashMap<String, Object>();
                                    ItemCurrentSprint.put(String.valueOf(container.getId()), baseLIneItemCurrentSprint);
                                    itemBaseLineData.put("itemSprintData", ItemCurrentSprint);
                                    // Sprint lists inside a team bucket are also created lazily.
                                    // Items from several audit logs land in the same list, and
                                    // repeats are not merged.
                                    if (baseLineTeamDataForSprint.get(String.valueOf(container.getId())) == null) {
                                        baseLineTeamDataForSprint.put(String.valueOf(container.getId()), new ArrayList<>());
                                    }
                                    ArrayList<Object> baseLineTeamDataForItems = (ArrayList<Object>) baseLineTeamDataForSprint.get(String.valueOf(container.getId()));
                                    baseLineTeamDataForItems.add(itemBaseLineData);
                                }
                            }
                        }
                    }
                    // Capacity entries are keyed by the audit log id as a string. The sum is
                    // written even when it is 0.0, so a log with no estimated stories still sets
                    // commitedLoad.
                    DBObject cap = capMap.get(String.valueOf(auditLogData.get("_id")));
                    if(PropertyValidator.isValid(cap)) {
                    	cap.put("commitedLoad", sum);
                    }
                }
            }
        } catch (Exception e) {
           LOGGER.error(StringUtils.getTraceString(e));
        }
        return baseLineDataByTeamAndSprint;

    }	
	
}
