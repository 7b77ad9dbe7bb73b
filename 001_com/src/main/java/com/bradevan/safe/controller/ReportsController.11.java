package com.bradevan.safe.controller;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/reports")
@Controller
public class ReportsController {

	/**
     * Helper method to break down the active and removed items into a map.
     */
    private HashMap<String, Object> breakDownItems(boolean isActiveData,
            List<DBObject> rawItems, HashMap<String, Object> dataByBoardId,
            Map<String, Integer> sprintIndex, Map<String, String> boardByBoardId,
            Map<String, Boolean> validParent, Map<String, Status> statusMapById,
            Map<String, TeamContainer> mappedTc, 
            Map<String, String> nextStateIds,
            Map<String, String> nextStateIdsRemoved) {

        Map<String, Object> data = null;
        Map temp = null;
        DBRef status, parent;
        String activeBoardId = null, itemBoardId = null, activeSprintId;
        String itemId, itemType, statusId, jiraPath = null, nextStateId;
        String nxtTC = null, nextSprintId;
        Double points = null;
        Status value = null;
        List<DBObject> itemSessionBoard;
        List<DBRef> teamContainers;
        DBObject dbo;
        boolean reverse = false, skipScopeChange = false;
        TeamContainer tc = null;
        Object val = null;

        for (Iterator<DBObject> it = rawItems.iterator(); it.hasNext();) {
            dbo = (DBObject) it.next();

            reverse = false;
            nxtTC = null;
            skipScopeChange = false;

            itemSessionBoard = (List<DBObject>) dbo.get("sessionBoards");
            // Only the first session board chooses the bucket. A missing or empty sessionBoards
            // list throws here.
            itemBoardId = String.valueOf(((DBRef) itemSessionBoard.get(0)).getId());
            // A board missing from boardByBoardId yields null, and HashMap then groups such items
            // under a null key.
            activeBoardId = (String) boardByBoardId.get(itemBoardId);

            itemId = String.valueOf(dbo.get("_id"));
            itemType = (String) dbo.get("type");

            status = (DBRef) dbo.get("status");
            teamContainers = (List<DBRef>) dbo.get("teamContainers");
            // use helper to fetch the container that
            // contains last sprint this item has been in
            tc = getLastSprint(teamContainers, itemType, mappedTc, sprintIndex, activeBoardId);
            nextStateId = (String) dbo.get("nextStateId");
            // "1" marks "no sprint", and every later sprint check compares against it.
            activeSprintId = "1";
            nextSprintId = "1";
            if (tc != null && tc.getContainer() != null && tc.getContainer().getId() != null) {
                activeSprintId = tc.getContainer().getId();
                nextSprintId = tc.getContainer().getNextStateId();
            }

            if (nextStateId == null && nextStateIds != null)
            {
                    if (nextStateIds.get(itemId) != null)
                    {
                            // fall back to the next state recorded for this item
                            nextStateId = nextStateIds.get(itemId);
                            // The next sprint for a reversed item is looked up by the active
                            // sprint id in the same map.
                            if (!"1".equals(activeSprintId))
                                    nxtTC = nextStateIds.get(activeSprintId);
                            reverse = true;
                    }

                    // Marks a removed item whose points and sprint change must not be recorded as
                    // scope change.
                    if (nextStateIdsRemoved.get(itemId) != null)
                            skipScopeChange = true;
                    
            }// next state is set
            else if (nextStateId != null && nextStateIdsRemoved != null)
            {
                    // Here the lookup is keyed by the successor id, not by the item's own id.
                    if (nextStateIdsRemoved.get(nextStateId) != null)
                            skipScopeChange = true;
            }
            
            // These variables live outside the loop, so they must be reset here. Otherwise points
            // and status from the previous item would leak into this one, since points is only
            // read for user stories.
            points = null;
            data = null;
            value = null;
            temp = null;

            if (Item.Type.UserStory.name().equals(itemType))
            {
                points = (Double) dbo.get("storyPoints");

                // we don't want to consider stories from invalid features
                // we will skip such stories
                parent = (DBRef) dbo.get("parent");
                // Stories without a parent are kept. Only stories whose parent is missing from
                // validParent are skipped.
                if (PropertyValidator.isValid(parent)
                        && PropertyValidator.isValid(parent.getId()))
                {
                    if (validParent.get(String.valueOf(parent.getId())) == null)
                    {
                        continue;
                    }
                }
            }

            if (PropertyValidator.isValid(status))
            {
                statusId = String.valueOf(status.getId());
                value = statusMapById.get(statusId);
            }

            // Items with no status, or a status unknown to statusMapById, are dropped before any
            // bucket is created for their board.
            if (!PropertyValidator.isValid(value))
                continue;

            // When jiraId is present, the path is built from jiraKey.
            if (dbo.containsField("jiraId"))
                jiraPath = "_" + (String) dbo.get("jiraKey");
            else if (dbo.containsField("tfsId"))
                jiraPath = "_" + (String) dbo.get("tfsId");
            else
                jiraPath = "";

            // Later steps call add on the set for every category and do arithmetic on the Double
            // for every category, so getEmptyMap must supply an entry for each category a Status
            // can report. Counters are Integer and point totals are Double, to match the casts
            // below.
            data = (Map<String, Object>) dataByBoardId.get(activeBoardId);
            if (data == null)
            {
                data = (Map<String, Object>) new HashMap<String, Object>();

                data.put(Item.Type.Feature.name(), getEmptyMap(null));
                data.put(Item.Type.Feature.name() + "_planned",
                        getEmptyMap(null));
                data.put(Item.Type.Feature.name() + "_added",
                        new HashMap<String, Object>());
                data.put(Item.Type.Feature.name() + "_removed",
                        new HashMap<String, Object>());
                data.put(Item.Type.Feature.name() + "_changed",
                        new HashMap<String, Object>());
                data.put(Item.Type.Feature.name() + "_back",
                        new HashMap<String, Object>());
                data.put(Item.Type.Feature.name() + "_total", 0);
                data.put(Item.Type.Feature.name() + "_ptotal", 0);
                data.put(Item.Type.UserStory.name(), getEmptyMap(null));
                data.put(Item.Type.UserStory.name() + "_planned",
                        getEmptyMap(null));
                data.put(Item.Type.UserStory.name() + "_added",
                        new HashMap<String, Object>());
                data.put(Item.Type.UserStory.name() + "_removed",
                        new HashMap<String, Object>());
                data.put(Item.Type.UserStory.name() + "_changed",
                        new HashMap<String, Object>());
                data.put(Item.Type.UserStory.name() + "_back",
                        new HashMap<String, Object>());
                data.put(Item.Type.UserStory.name() + "_total", 0);
                data.put(Item.Type.UserStory.name() + "_ptotal", 0);
                data.put("storyPoints", getEmptyMap(0D));
                data.put("storyPoints_planned", getEmptyMap(0D));
                data.put("storyPoints_added", new HashMap<String, Object>());
                data.put("storyPoints_total", 0D);

                dataByBoardId.put(activeBoardId, data);
            }

            if (isActiveData)
            {

                // items
                temp = (Map<String, Object>) data.get(itemType);
                ((Set<String>) temp.get(value.getCategory())).add(itemId);

                // points
                if (points != null)
                {
                    temp = (Map<String, Object>) data.get("storyPoints");
                    temp.put(value.getCategory(), (Double) temp.get(value
                            .getCategory()) + (Double) points);
                }

                if (!"1".equals(activeSprintId))
                {

                    // items
                    temp = (Map<String, Object>) data.get(itemType + "_planned");
                    ((Set<String>) temp.get(value.getCategory())).add(itemId);

                    // points
                    if (points != null)
                    {
                        temp = (Map<String, Object>) data
                                .get("storyPoints_planned");
                        temp.put(value.getCategory(), (Double) temp.get(value
                                .getCategory()) + (Double) points);
                    }
                }

                // jiraPath is non empty for items that carry a jira key or
                // a tfs id; those are tracked by that key instead of the item id
                String _key = jiraPath.equals("") ? itemId : "-1" + jiraPath;

                // added and removed
                temp = (Map<String, Object>) data.get(itemType + "_removed");
                // Removed items are stored under their nextStateId, so a successor item arriving
                // as active data cancels that removal instead of counting as added. This only
                // works when the removed data is passed in before the active data for the same
                // dataByBoardId.
                if (temp.get(_key) == null)
                {
                    temp = (Map<String, Object>) data.get(itemType + "_added");
                    temp.put(_key, itemId);

                } else
                {
                    // if existed in removed , remove that too
                    temp.remove(_key);
                }

                // removed and added for points
                if (points != null && points > 0)
                {
                    temp = (Map<String, Object>) data.get("storyPoints_added");
                    // An existing entry equal to plus or minus these points is dropped. Any other
                    // value is summed, so a stored -5 followed by an active 3 leaves -2.
                    if (temp.get(_key) != null)
                    {
                        if (temp.get(_key).equals(points)
                                || temp.get(_key).equals(-points))
                        {
                            temp.remove(_key);
                        } else
                        {
                            temp.put(_key, (Double) temp.get(_key)
                                    + (Double) points);
                        }
                    } else
                    {
                        temp.put(_key, points);
                    }

                    data.put("storyPoints_total",
                            (Double) data.get("storyPoints_total")
                                    + (Double) points);
                }

                // total
                data.put(itemType + "_total", (Integer) data.get(itemType
                        + "_total") + 1);
            }
            // removed
            else
            {
                temp = (Map<String, Object>) data.get(itemType + "_removed");
                if (jiraPath.equals(""))
                    temp.put((nextStateId == null ? itemId : nextStateId),
                            itemId);
                else
                    temp.put("-1" + jiraPath, itemId);

                // remove from points as well
                if (points != null && points > 0 && !skipScopeChange)
                {
                    temp = (Map<String, Object>) data.get("storyPoints_added");
                    if (jiraPath.equals(""))
                        temp.put((nextStateId == null ? itemId : nextStateId),
                                -points);
                    else
                        temp.put("-1" + jiraPath, -points);
                }
            }

            // we need to handle planned+added and planned+removed
            if (isActiveData)
            {

                if (!"1".equals(activeSprintId))
                {
                    // The per-sprint maps are created by the first item of that sprint. The points
                    // map only exists if that item had points, hence the null check below.
                    if (data.get(itemType + "_" + activeSprintId) == null)
                    {
                        data.put(itemType + "_" + activeSprintId,
                                getEmptyMap(null));
                        if (points != null)
                            data.put("storyPoints_" + activeSprintId,
                                    getEmptyMap(0D));
                    }

                    // planned items
                    temp = (Map<String, Object>) data.get(itemType + "_"
                            + activeSprintId);
                    ((Set<String>) temp.get(value.getCategory())).add(itemId);

                    // planned points
                    if (points != null)
                    {
                        temp = (Map<String, Object>) data
                                .get("storyPoints_" + activeSprintId);
                        if (temp == null)
                        {
                            temp = getEmptyMap(0D);

                            data.put("storyPoints_" + activeSprintId, temp);
                        }

                        temp.put(value.getCategory(), (Double) temp.get(value
                                .getCategory()) + (Double) points);
                    }
                }

                temp = (Map<String, Object>) data.get(itemType + "_changed");
                // Removed-side entries are keyed as nextStateId + jiraPath + "_" + sprint (for
                // example "42_ABC-7_s9"). An active item that matches such a key is a carried-over
                // planned item and is counted in _ptotal.
                val = temp.remove(itemId + jiraPath + "_" + activeSprintId);
                if (val != null)
                {
                    data.put(itemType + "_ptotal",
                            (Integer) data.get(itemType + "_ptotal") + 1);
                }
            }
            // processing items for removals
            else
            {

                // record the sprint change of a removed item; reversed items
                // use the sprint recorded in nextStateIds, else the next sprint
                if (nextStateId != null && !skipScopeChange)
                {
                    temp = (Map<String, Object>) data.get(itemType + "_changed");
                    // Reversed items take the sprint recorded in nextStateIds, or "1" if there is
                    // none. All others take the next state of their last sprint.
                    if (reverse)
                    {
                        temp.put(nextStateId + jiraPath + "_"
                                + (nxtTC == null ? "1" : nxtTC), nextStateId);
                    } else
                    {																					
                    	temp.put(nextStateId + jiraPath + "_" + nextSprintId, nextStateId);
                    }
                }
            }
        }

        // The caller's map is filled in place and returned, so repeated calls accumulate into it.
        return dataByBoardId;
    }

    /**
     * Returns the container holding the item's last sprint, or null if the list is empty or no
     * reference resolves through mappedTc.
     */
    private TeamContainer getLastSprint(List<DBRef> tcs, String itemType,
            Map<String, TeamContainer> mappedTc, Map<String, Integer> sprintIndex,
            String activeBoardId) {

        TeamContainer tc = null;
        
        if(PropertyValidator.isValid(tcs)){
        	
        	int iterate = tcs.size();
        	// A user story is placed by its first team container only. Every other type scans the
        	// whole list.
        	if(Item.Type.UserStory.name().equals(itemType))
        		iterate = 1;
        	else if(Item.Type.Feature.name().equals(itemType))
        		iterate = tcs.size();

        	Integer bestSeq = -1;
        	for(int i = 0; i < iterate; i++){
        		TeamContainer val = mappedTc.get(String.valueOf(tcs.get(i).getId()));
        		if(val != null 
        				&& val.getContainer() != null 
        				&& val.getContainer().getId() != null){
        			
        			if(Item.Type.UserStory.name().equals(itemType)){
        				// The first resolvable container is taken as the story's sprint.
        				tc = val;		// directly assign this one and stop iterating
            			break;
        			}else{
                		// keep the container of the latest sprint on the board
        				Integer seq = sprintIndex.get(activeBoardId + "_" + val.getContainer().getId());
                		if(seq != null && seq > bestSeq && bestSeq < tcs.size()){
                			bestSeq = seq;
                			tc = val;
                		}
        			}
        			
        		}
        	}
        	
        }
        
        return tc;
    }
}
