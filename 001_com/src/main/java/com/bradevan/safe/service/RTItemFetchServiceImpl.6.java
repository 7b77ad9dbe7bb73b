package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService {

	/**
	 * Adds the sub-group filter to conditions and returns that same object. groupType must be
	 * non-null. The first matching branch wins, and most tests are case-sensitive, so the order of
	 * the branches decides the field that is queried.
	 */
	public BasicDBObject appendSubGroupConditionInGroupItemsCall(BasicDBObject conditions, String artId, Map<String, Object> params) throws Exception {
		String type = (String)params.get("subGroupValueType");
		String groupType = (String)params.get("subGroupType");
		String groupId = null;
		if(PropertyValidator.isValid(params.get("subGroupId"))){
			// toString() turns a non-string id into text. Numeric and boolean branches below read
			// the original object instead.
			groupId = params.get("subGroupId").toString();
		}
		List<String> groupIds = null;
		if(PropertyValidator.isValid(params.get("subGroupIds"))){
			// This is an unchecked cast. Entries may be null, and the Session, Milestones,
			// solutionBoards, Teams and Containers branches handle that case.
			groupIds = (List<String>)params.get("subGroupIds");
		}
		List<String> excludeGroupIds = null;
		if(PropertyValidator.isValid(params.get("excludeSubGroupIds"))){
			excludeGroupIds = (List<String>)params.get("excludeSubGroupIds");
		}
		String optionType = (String)params.get("subOptionType");
		if (groupType.equals("kendisStatus")) {
			if(groupId != null){
				conditions.append("statusDetails.title", groupId);
			}else{
				// With no single group id, the filter selects items that have no value for this
				// grouping.
				conditions.append("statusDetails.title", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("Parent")) {
			if(groupId != null){
				// groupId must be a 24-character hex string, or the ObjectId constructor throws
				// IllegalArgumentException.
				conditions.append(parentRelation(artId) + ".backlogItemId", new org.bson.types.ObjectId(groupId));
			}else{
				// Testing that element 0 does not exist matches a missing field as well as an
				// empty array.
				conditions.append(parentRelation(artId) + ".0", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Session")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    // A null entry in the list stands for "no value", so the match becomes
			    // missing-field OR $in of the non-null ids. If exclude ids are given, a $nin on
			    // them replaces that $or, and the include list is not used.
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject(boardRelations(artId) + ".sessionId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject(boardRelations(artId) + ".sessionId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append(boardRelations(artId) + ".sessionId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	// With no null entries, groupIds equals nonNullIds, so the original list is
			    	// used as is.
			    	conditions.append(boardRelations(artId) + ".sessionId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append(boardRelations(artId) + ".sessionId", groupId);
			}else{
				conditions.append(boardRelations(artId) + ".sessionId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Milestones")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject("milestoneRelations.baseItemId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject("milestoneRelations.baseItemId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append("milestoneRelations.baseItemId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	conditions.append("milestoneRelations.baseItemId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append("milestoneRelations.baseItemId", groupId);
			}else{
				conditions.append("milestoneRelations.baseItemId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equalsIgnoreCase("solutionBoards")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject(solutionRelations(artId) + ".solutionId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject(solutionRelations(artId) + ".solutionId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append(solutionRelations(artId) + ".solutionId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	conditions.append(solutionRelations(artId) + ".solutionId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append(solutionRelations(artId) + ".solutionId", groupId);
			}else{
				conditions.append(solutionRelations(artId) + ".solutionId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Teams")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject(teamSprintRelations(artId) + ".teamId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject(teamSprintRelations(artId) + ".teamId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append(teamSprintRelations(artId) + ".teamId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	conditions.append(teamSprintRelations(artId) + ".teamId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append(teamSprintRelations(artId) + ".teamId", groupId);
			}else{
				conditions.append(teamSprintRelations(artId) + ".teamId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Containers")) {
			if(groupIds != null){
				boolean isNullExist = false;
				ArrayList<String> nonNullIds = new ArrayList<>();
			    for (String _id : groupIds) {
			    	if(_id == null){
			    		isNullExist = true;
			    	}else{
			    		nonNullIds.add(_id);
			    	}
				}
			    if(isNullExist){
			    	BasicDBObject nullQuery = new BasicDBObject(teamSprintRelations(artId) + ".sprintId", BasicDBObject.parse("{$exists : false}"));
				    BasicDBObject nonNullQuery = new BasicDBObject(teamSprintRelations(artId) + ".sprintId", new BasicDBObject("$in", nonNullIds));
				    if(excludeGroupIds != null){
				    	conditions.append(teamSprintRelations(artId) + ".sprintId", new BasicDBObject("$nin", excludeGroupIds));
				    }else{
				    	conditions.append("$or", Arrays.asList(nullQuery, nonNullQuery));
				    }
			    }else{
			    	conditions.append(teamSprintRelations(artId) + ".sprintId", new BasicDBObject("$in", groupIds));
			    }				
			}else if(groupId != null){
				conditions.append(teamSprintRelations(artId) + ".sprintId", groupId);
			}else{
				conditions.append(teamSprintRelations(artId) + ".sprintId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Batches")) {
			// Batches, Project, AreaPath, responsible and Iteration groupings read only the single
			// subGroupId and ignore subGroupIds.
			if(groupId != null){
				conditions.append(batchRelations(artId) + ".baseItemId", groupId);
			}else{
				conditions.append(batchRelations(artId) + ".baseItemId", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Project")) {
			if(groupId != null){
				conditions.append("fields" + "." + "tfsProject", groupId);
			}else{
				conditions.append("fields" + "." + "tfsProject", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("AreaPath")) {
			if(groupId != null){
				conditions.append("fields" + "." + "tfsAreaPath", groupId);
			}else{
				conditions.append("fields" + "." + "tfsAreaPath", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("kendisResponsible")) {
			if(groupId != null){
				conditions.append("fields" + "." + "responsible" + "." + "id", groupId);
			}else{
				conditions.append("fields" + "." + "responsible" + "." + "id", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("tfsResponsible")) {
			if(groupId != null){
				conditions.append("fields" + "." + "AssignedTo" + "." + "uniqueName", groupId);
			}else{
				conditions.append("fields" + "." + "AssignedTo" + "." + "uniqueName", BasicDBObject.parse("{$exists : false}"));
			}
		}else if (groupType.equals("jiraResponsible")) {
			if(groupId != null){
				conditions.append("almFields" + "." + "assignee" + "." + "emailAddress", groupId);
			}else{
				conditions.append("almFields" + "." + "assignee" + "." + "emailAddress", BasicDBObject.parse("{$exists : false}"));
			}
		}
		else if (groupType.equals("Iteration")) {
			if(groupId != null){
				conditions.append("fields" + "." + "tfsIterationPath", groupId);
			}else{
				conditions.append("fields" + "." + "tfsIterationPath", BasicDBObject.parse("{$exists : false}"));
			}
		} else if(groupType.equalsIgnoreCase("issuetype") || groupType.equalsIgnoreCase("project") || 
				groupType.equalsIgnoreCase("priority") || groupType.equalsIgnoreCase("status")
				) {
			// groupId may be null here, and an equality match on null also matches documents where
			// the field is missing. Lowercase "project" lands here, because the exact "Project"
			// test above runs first and sends that spelling to tfsProject.
			conditions.append("fields" + "." + groupType + ".name", groupId);
		}
		else {
			// This is a substring test, so any group type containing "kendisFields" takes this
			// path.
			if (groupType.contains("kendisFields")) {
				// group type has the form "kendisFields-<fieldName>"
				String[] fieldValue = groupType.split("-");
				if(groupId != null){
					// type must be non-null whenever groupId is set, or this throws
					// NullPointerException.
					if (type.equalsIgnoreCase("user")) {
						conditions.append("fields" + "." + fieldValue[1] + "." + "fullName", groupId);
					} else if (type.equalsIgnoreCase("object") || type.equalsIgnoreCase("array")) {
						conditions.append("fields" + "." + fieldValue[1] + "." + "title", groupId);
					} else {
						conditions.append("fields" + "." + fieldValue[1], groupId);
					}
				}else{
					// no group id: match null, missing or empty-array field
					DBObject cond1 = new BasicDBObject("fields" + "." + fieldValue[1], BasicDBObject.parse("{$type: 10}"));
					DBObject cond2 = new BasicDBObject("fields" + "." + fieldValue[1], BasicDBObject.parse("{$exists : false}"));
					DBObject cond3 = new BasicDBObject("fields" + "." + fieldValue[1], BasicDBObject.parse("{$eq : []}"));
					conditions.append("$or", Arrays.asList(cond1, cond2, cond3));
				}
				
				
			} else {
				if(groupId != null){
					// Option fields match on their value, while user fields match on their display
					// name.
					if (type.equalsIgnoreCase("option") || type.equalsIgnoreCase("option-with-child")) {
						conditions.append("almFields" + "." + groupType + "." + "value", groupId);
					} else if (type.equalsIgnoreCase("user")) {
						conditions.append("almFields" + "." + groupType + "." + "displayName", groupId);
					} else if (type.equalsIgnoreCase("number") || type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("double")) {
						// The raw parameter is cast, not groupId, so the stored value must be a
						// Double. An Integer or String here throws ClassCastException.
						conditions.append("almFields" + "." + groupType, (Double) params.get("subGroupId"));
					} else if(type.equalsIgnoreCase("boolean") && params.get("subGroupId") instanceof Boolean){
						conditions.append("almFields" + "." + groupType, (Boolean)params.get("subGroupId"));
					} else if (type.equalsIgnoreCase("array")){ 
						// optionType must be non-null whenever an array type has a group id.
						if(optionType.equalsIgnoreCase("string")) {
							conditions.append("almFields" + "." + groupType, groupId);
						}else if(optionType.equalsIgnoreCase("json") || optionType.equalsIgnoreCase("version") 
								|| optionType.equalsIgnoreCase("component")) {
							conditions.append("almFields" + "." + groupType + "." + "name", groupId);
						}else {
							conditions.append("almFields" + "." + groupType + "." + "value", groupId);
						}	
					} 
					else {
						conditions.append("almFields" + "." + groupType, groupId);
					}
				}else{
					// no group id: match null, missing or empty-array field
					DBObject cond1 = new BasicDBObject("almFields" + "." + groupType, BasicDBObject.parse("{$type: 10}"));
					DBObject cond2 = new BasicDBObject("almFields" + "." + groupType, BasicDBObject.parse("{$exists : false}"));
					DBObject cond3 = new BasicDBObject("almFields" + "." + groupType, BasicDBObject.parse("{$eq : []}"));
					conditions.append("$or", Arrays.asList(cond1, cond2, cond3));
				}
			}
		}
		return conditions;
	}
	
	@Override
	public Map<String, Object> getBacklogGroupItemsMultiGroups(String releaseTrainId, HashMap<String, Object> params)
			throws Exception {
		Map<String, Object> toReturnMap = new HashMap<String, Object>();
		
		
		return toReturnMap;
	}

}
