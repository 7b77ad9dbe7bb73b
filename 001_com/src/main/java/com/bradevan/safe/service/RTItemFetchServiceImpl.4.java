package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.springframework.stereotype.Component;

/*
 * Builds MongoDB aggregation pipelines for roll-ups, parent lookups and grouping of backlog items.
 */
@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService {

	/**
	 * Returns the stages that add roll-up fields from each item's descendants. If noRollup is true
	 * the list is empty, and a missing flag counts as false.
	 */
	private ArrayList<DBObject> getRollupPipeline(String artId, Map<String, Object> params) {
		ArrayList<DBObject> pipelines = new ArrayList<>();
		Boolean noRollup = (Boolean) params.get("noRollup");
		Boolean rollupTeams = (Boolean) params.get("rollupTeams");
		Boolean rollupSprints = (Boolean) params.get("rollupSprints");
		Boolean rollupBatches = (Boolean) params.get("rollupBatches");
		Boolean rollupStoryPointsArray = (Boolean) params.get("rollupStoryPointsArray");
		Boolean rollupDates = (Boolean) params.get("rollupDates");
		if (noRollup != null && noRollup) {
			return pipelines;
		}

		// Walks childRelation(artId) links recursively through backlogItem. depth is 0 for direct
		// children, 1 for grandchildren, and so on.
		DBObject graphLookup = new BasicDBObject("$graphLookup",
				new BasicDBObject("from", "backlogItem").append("startWith", "$" + childRelation(artId) + ".backlogItemId")
						.append("connectFromField", childRelation(artId) + ".backlogItemId").append("connectToField", "_id")
						.append("as", "childrenTree").append("depthField", "depth"));
		pipelines.add(graphLookup);

		// Keeps only descendants whose artRelation(artId) rowStatus is 0. This runs before
		// maxDepth so that dropped items cannot set the deepest level.
		DBObject filterArchieved = new BasicDBObject("$addFields", new BasicDBObject("childrenTree",
				new BasicDBObject("$filter", new BasicDBObject("input", "$childrenTree").append("as", "child").append("cond",
						BasicDBObject.parse("{$eq: [\"$$child." + artRelation(artId) + ".rowStatus\",0]}")))));
		pipelines.add(filterArchieved);

		// This is a separate stage because expressions inside one $addFields see only the input
		// document, and the leaf sums below read $maxDepth. With no descendants $max gives null,
		// so the leaf filters match nothing and leafStoryPoints is 0.
		DBObject addMaxDepth = new BasicDBObject("$addFields",
				new BasicDBObject("maxDepth", new BasicDBObject("$max", "$childrenTree.depth")));
		pipelines.add(addMaxDepth);

		// Each $reduce starts from an empty array and uses $setUnion, so the result holds distinct
		// ids in no fixed order, and an item with no descendants gets [].
		BasicDBObject feilds = new BasicDBObject("childBoards",
				new BasicDBObject("$reduce",
						new BasicDBObject("input", "$childrenTree." + boardRelations(artId) + ".sessionBoardId")
								.append("initialValue", new ArrayList<String>())
								.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))))
										.append("children",
												new BasicDBObject("$filter",
														new BasicDBObject("input", "$childrenTree").append("as", "child").append("cond",
																BasicDBObject.parse("{$eq: [ \"$$child.depth\", 0 ]}"))))
										.append("childStoryPoints", BasicDBObject.parse("{ $sum: \"$childrenTree.storyPoints\" } "))
										.append("leafStoryPoints",
												new BasicDBObject("$sum",
														new BasicDBObject("$map",
																new BasicDBObject("input",
																		new BasicDBObject("$filter",
																				new BasicDBObject("input", "$childrenTree").append("as", "child")
																						.append("cond", new BasicDBObject("$eq",
																								Arrays.asList("$$child.depth", "$maxDepth")))))
																										.append("as", "leaf").append("in", "$$leaf.storyPoints"))))
										.append("leafStoryPointsArray",
												new BasicDBObject("$map",
														new BasicDBObject("input",
																new BasicDBObject("$filter", new BasicDBObject("input", "$childrenTree")
																		.append("as", "child")
																		.append("cond",
																				new BasicDBObject("$eq", Arrays.asList("$$child.depth", "$maxDepth")))))
																						.append("as", "leaf")
																						.append("in",
																								BasicDBObject.parse("{ \"status\" : { \"$toString\":\"$$leaf.status.$id\" }, "
																										+ "\"storyPoints\" : \"$$leaf.storyPoints\" }"))));
		// "Leaf" below means only the deepest level, not every childless item. With depths 0, 1,
		// 1, only the two depth-1 items are summed.
		feilds.append("childSolutionBoards",
				new BasicDBObject("$reduce",
						new BasicDBObject("input", "$childrenTree." + solutionRelations(artId) + ".solutionId")
								.append("initialValue", new ArrayList<String>())
								.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))));
		// Each optional field is added only when its flag is true. A grouping stage that pushes
		// these names gets nothing for them when the flag was off.
		if (rollupDates != null && rollupDates) {
			feilds.append("childDates",
					new BasicDBObject("$map",
							new BasicDBObject("input", "$childrenTree").append("as", "child")
									.append("in", BasicDBObject.parse(
											"{ \"startDate\" : \"$$child.fields.StartDate\", " + "\"endDate\" : \"$$child.fields.EndDate\" }"))));
			feilds.append("childIterations", new BasicDBObject("$map",
					new BasicDBObject("input", "$childrenTree").append("as", "child")
							.append("in", BasicDBObject.parse("{ \"iteration\" : \"$$child.fields.tfsIterationPath\" }"))));
		}
		if (rollupStoryPointsArray != null && rollupStoryPointsArray) {
			feilds.append("childStoryPointsByStatus",
					new BasicDBObject("$map",
							new BasicDBObject("input", "$childrenTree").append("as", "child")
									.append("in", BasicDBObject.parse("{ \"status\" : {\"$toString\":\"$$child.status.$id\"}, "
											+ "\"storyPoints\" : \"$$child.storyPoints\" }"))));
		}
		// childContainers and childTeams both read teamSprintRelations(artId): one takes its
		// sprintId values and the other its teamId values.
		if (rollupSprints != null && rollupSprints) {
			feilds.append("childContainers",
					new BasicDBObject("$reduce",
							new BasicDBObject("input", "$childrenTree." + teamSprintRelations(artId) + ".sprintId")
									.append("initialValue", new ArrayList<String>())
									.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))));
		}
		if (rollupTeams != null && rollupTeams) {
			feilds.append("childTeams",
					new BasicDBObject("$reduce",
							new BasicDBObject("input", "$childrenTree." + teamSprintRelations(artId) + ".teamId")
									.append("initialValue", new ArrayList<String>())
									.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))));
		}
		if (rollupBatches != null && rollupBatches) {
			feilds.append("childBatches",
					new BasicDBObject("$reduce",
							new BasicDBObject("input", "$childrenTree." + batchRelations(artId) + ".baseItemId")
									.append("initialValue", new ArrayList<String>())
									.append("in", BasicDBObject.parse("{$setUnion: [\"$$value\",\"$$this\"]}"))));
		}

		DBObject piProjection = new BasicDBObject("$addFields", feilds);
		pipelines.add(piProjection);

		// This runs in its own stage because "children" is created in the previous $addFields and
		// cannot be read there.
		DBObject childrenStatuses = new BasicDBObject("$addFields",
				new BasicDBObject("childrenStatuses", BasicDBObject.parse("{$map : { input : \"$children\", as : \"child\", "
						+ "in : {$toString: \"$$child.status.$id\"}  } }")));
		pipelines.add(childrenStatuses);
		// Drops the working arrays last. Every stage above reads them, so this must stay at the
		// end.
		DBObject projectPipeline = new BasicDBObject("$project", BasicDBObject.parse("{\"children\":0,\"childrenTree\":0}"));
		pipelines.add(projectPipeline);
		return pipelines;
	}

	/**
	 * Looks up the items listed in this item's parentRelation(releaseTrainId) and returns a short
	 * summary of each under "parents". The summary has _id turned into a string "id", and the raw
	 * _id is dropped.
	 */
	private DBObject getParentsPipeline(String releaseTrainId) {
		DBObject parentPipeline = new BasicDBObject("$lookup",
				new BasicDBObject("from", "backlogItem").append("let", new BasicDBObject("links", "$" + parentRelation(releaseTrainId)))
						.append("pipeline",
								Arrays.asList(new BasicDBObject("$match",
										BasicDBObject.parse("{ $expr: { $and:[{ $in : [ \"$_id\", \"$$links.backlogItemId\" ]} ] } }")),
										new BasicDBObject("$addFields", BasicDBObject.parse("{\"id\":{$toString:\"$_id\"}}")),
										new BasicDBObject("$project",
												BasicDBObject.parse("{\"almKey\":1,\"almItemId\":1,\"title\":1,\"url\":1, \"id\":1, \"_id\":0}"))))
						.append("as", "parents"));
		return parentPipeline;
	}

	/**
	 * Builds the stages that split items by the groupBy parameter and ends with one $group.
	 * groupBy must be present, because equals is called on it directly.
	 */
	private ArrayList<DBObject> getGroupByPipeline(String artId, Map<String, Object> params) {
		String groupBy = (String) params.get("groupBy");
		String type = (String) params.get("type");
		String itemType = (String) params.get("itemType");
		Boolean fetchParents = (Boolean) params.get("fetchParents");
		Boolean fetchGroupItems = (Boolean) params.get("fetchGroupItems");
		Boolean rollupToGroups = (Boolean) params.get("rollupToGroups");

		// defaults
		if (fetchParents == null) {
			fetchParents = false;
		}
		if (fetchGroupItems == null) {
			fetchGroupItems = false;
		}
		if (rollupToGroups == null) {
			rollupToGroups = false;
		}
		// An empty type matches none of the type checks below, so unknown groupBy values fall
		// through to the plain almFields path.
		if (type == null) {
			type = "";
		}

		// Named groupBy values are checked first, then the "kendisFields" prefix, then type.
		// Reordering the branches changes which one wins.
		ArrayList<DBObject> pipelines = new ArrayList<>();
		String groupParentsStr = "{ $group : {";
		if (groupBy.equals("kendisStatus")) {
			pipelines.add(BasicDBObject.parse(
					"{$lookup: {from: 'status', localField: 'status.$id', foreignField: '_id', as: 'statusDetails' }}"));
			// preserveNullAndEmptyArrays keeps items with no link, so they form their own group
			// with a null or missing id instead of vanishing.
			pipelines.add(BasicDBObject.parse("{$unwind: { path: '$statusDetails', preserveNullAndEmptyArrays: true } }"));
			groupParentsStr += "_id : {id: '$statusDetails.title', title: '$statusDetails.title'}";
		} else if (groupBy.equals("Parent")) {
			String groupFieldName = "parents";
			groupFieldName = "parentRelationMap." + jsonText(artId) + "";
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".backlogItemId\"}";
		} else if (groupBy.equals("Session")) {
			String groupFieldName = boardRelations(artId);
			// When whole documents are pushed into groupItems, the array is first copied to a g_
			// field and the copy is unwound. That way each pushed document keeps its full original
			// relation array.
			if (fetchGroupItems) {
				DBObject addFieldPipeline = new BasicDBObject("$addFields", new BasicDBObject("g_" + groupFieldName,
						"$" + groupFieldName));
				pipelines.add(addFieldPipeline);
				groupFieldName = "g_" + groupFieldName;
			}
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".sessionId\"}";
		} else if (groupBy.equalsIgnoreCase("solutionBoards")) {
			String groupFieldName = solutionRelations(artId);
			if (fetchGroupItems) {
				DBObject addFieldPipeline = new BasicDBObject("$addFields", new BasicDBObject("g_" + groupFieldName,
						"$" + groupFieldName));
				pipelines.add(addFieldPipeline);
				groupFieldName = "g_" + groupFieldName;
			}
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".solutionId\"}";
		} else if (groupBy.equals("Teams")) {
			// $setUnion removes repeated team ids, so an item linked to one team through several
			// sprints lands in that team's group only once.
			DBObject filterPipeline = new BasicDBObject("$addFields",
					new BasicDBObject("teamLinks",
							new BasicDBObject("$setUnion", "$" + teamSprintRelations(artId) + ".teamId")));
			pipelines.add(filterPipeline);
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$teamLinks\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$teamLinks\"}";
		} else if (groupBy.equals("Containers")) {
			DBObject filterPipeline = new BasicDBObject("$addFields",
					new BasicDBObject("sprintLinks",
							new BasicDBObject("$setUnion", "$" + teamSprintRelations(artId) + ".sprintId")));
			pipelines.add(filterPipeline);
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$sprintLinks\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$sprintLinks\"}";
		} else if (groupBy.equals("Milestones")) {
			DBObject filterPipeline = new BasicDBObject("$addFields",
					new BasicDBObject("milestoneLinks", new BasicDBObject("$setUnion", "$milestoneRelations.baseItemId")));
			pipelines.add(filterPipeline);
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$milestoneLinks\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$milestoneLinks\"}";
		} else if (groupBy.equals("Batches")) {
			String groupFieldName = batchRelations(artId);
			if (fetchGroupItems) {
				DBObject addFieldPipeline = new BasicDBObject("$addFields", new BasicDBObject("g_" + groupFieldName,
						"$" + groupFieldName));
				pipelines.add(addFieldPipeline);
				groupFieldName = "g_" + groupFieldName;
			}
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".baseItemId\"}";
		} else if (groupBy.equalsIgnoreCase("kendisResponsible")) {
			String groupFieldName = "fields.responsible";
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".id\", title:\"$" + groupFieldName + ".fullName\" }";
		} else if (groupBy.equalsIgnoreCase("tfsResponsible")) {
			String groupFieldName = "fields.AssignedTo";
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".uniqueName\", title:\"$" + groupFieldName + ".displayName\" }";
		} else if (groupBy.equalsIgnoreCase("jiraResponsible")) {
			String groupFieldName = "almFields.assignee";
			groupParentsStr += "_id : {id:\"$" + groupFieldName + ".emailAddress\", title:\"$" + groupFieldName + ".displayName\" }";
		} else if (groupBy.equals("Section")) {
			String groupFieldName = sectionRelations();
			String boardId = (String) params.get("boardId");
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$" + groupFieldName + "\", preserveNullAndEmptyArrays: true} }"));
			// baseItemId is converted with $toObjectId to match roadmapSection _id.
			pipelines.add(BasicDBObject.parse("{$lookup: {  from: \"roadmapSection\",   let: { baseItemId: { $toObjectId: \"$"
					+ groupFieldName
					+ ".baseItemId\" } },   pipeline: [    { $match: { $expr: { $eq: [\"$_id\", \"$$baseItemId\"] } } }  ],   as: \"roadmapDetails\" }}"));
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$roadmapDetails\", preserveNullAndEmptyArrays: true} }"));
			// Sections whose roadmap parent is not boardId all share the empty key {}.
			groupParentsStr += "_id : {" + "  \"$cond\": [" + "    { \"$eq\": [\"$roadmapDetails.parentRoadmapId\", \"" + jsonText(boardId)
					+ "\"] }," + "    { \"id\": \"$" + groupFieldName + ".baseItemId\" }," + "    { }" + "  ]},";
		} else if (groupBy.equals("timeCapsuleRelation")) {
			groupParentsStr += "_id : {id:\"$timeCapsuleRelation.customId\"}";
		} else if (groupBy.equals("Project")) {
			groupParentsStr += "_id : {id:\"$fields.tfsProject\", title:\"$fields.tfsProject\"}";
		} else if (groupBy.equals("AreaPath")) {
			groupParentsStr += "_id : {id:\"$fields.tfsAreaPath\", title:\"$fields.tfsAreaPath\"}";
		} else if (groupBy.equals("Iteration")) {
			groupParentsStr += "_id : {id:\"$fields.tfsIterationPath\", title:\"$fields.tfsIterationPath\"}";
		} else if (groupBy.equals("issuetype") || groupBy.equals("project") || groupBy.equals("priority") || groupBy.equals("status")) {
			groupParentsStr += "_id : {id:\"$almFields." + groupBy + ".name\", title:\"$almFields." + groupBy + ".name\"}";
		} else if (groupBy.contains("kendisFields")) {
			// Expects the form "kendisFields-Name". "kendisFields-Priority" uses "Priority", and
			// "kendisFields-a-b" uses only "a". With no "-" there is no second element to read.
			String[] fieldValue = groupBy.split("-");
			String fieldName = jsonText(fieldValue[1]);
			if (type.equalsIgnoreCase("object")) {
				groupParentsStr += "_id : {id:\"$fields." + fieldName + ".title\", title:\"$fields." + fieldName + ".title\"}";
			} else if (type.equalsIgnoreCase("array")) {
				pipelines.add(BasicDBObject
						.parse("{$unwind: {path: \"$fields." + fieldName + "\", preserveNullAndEmptyArrays: true} }"));
				groupParentsStr += "_id : {id:\"$fields." + fieldName + ".title\", title:\"$fields." + fieldName + ".title\"}";
			} else if (type.equalsIgnoreCase("user")) {
				groupParentsStr += "_id : {id:\"$fields." + fieldName + ".fullName\", title:\"$fields." + fieldName + ".fullName\"}";
			} else {
				groupParentsStr += "_id : {id:\"$fields." + fieldName + "\", title:\"$fields." + fieldName + "\"}";
			}
		} else if (type.equalsIgnoreCase("option") || type.equalsIgnoreCase("option-with-child")) {
			String groupPath = jsonText(groupBy);
			groupParentsStr += "_id : {id:\"$almFields." + groupPath + ".value\", title:\"$almFields." + groupPath + ".value\"}";
		} else if (type.equalsIgnoreCase("user")) {
			String groupPath = jsonText(groupBy);
			groupParentsStr += "_id : {id:\"$almFields." + groupPath + ".displayName\", title:\"$almFields." + groupPath + ".displayName\"}";
		} else if (type.equalsIgnoreCase("array")) {
			String groupPath = jsonText(groupBy);
			pipelines.add(BasicDBObject.parse("{$unwind: {path: \"$almFields." + groupPath + "\", preserveNullAndEmptyArrays: true} }"));
			// Array elements are grouped by the element itself for "string", by .name for json,
			// version and component, and by .value otherwise, including when itemType is missing.
			if (itemType != null && itemType.equalsIgnoreCase("string")) {
				groupParentsStr += "_id : {id:\"$almFields." + groupPath + "\", title:\"$almFields." + groupPath + "\"}";
			} else if (itemType != null
					&& (itemType.equalsIgnoreCase("json") || itemType.equalsIgnoreCase("version") || itemType.equalsIgnoreCase("component"))) {
				groupParentsStr += "_id : {id:\"$almFields." + groupPath + ".name\", title:\"$almFields." + groupPath + ".name\"}";
			} else {
				groupParentsStr += "_id : {id:\"$almFields." + groupPath + ".value\", title:\"$almFields." + groupPath + ".value\"}";
			}
		} else {
			String groupPath = jsonText(groupBy);
			groupParentsStr += "_id : {id:\"$almFields." + groupPath + "\", title:\"$almFields." + groupPath + "\"}";
		}

		groupParentsStr += "count: { $sum:1 }";
		boolean groupItemsMapped = false;
		// fetchGroupItems takes precedence over rollupToGroups. When neither is set, only each
		// item's _id is pushed.
		if (fetchGroupItems) {
			groupItemsMapped = true;
			groupParentsStr += "groupItems: { $push : \"$$ROOT\" }";
		} else if (rollupToGroups) {
			groupItemsMapped = true;
			// These names match the fields added by getRollupPipeline, so that pipeline must run
			// earlier with the matching flags set.
			groupParentsStr += "groupItems: { $push : {\"childStoryPointsByStatus\":\"$childStoryPointsByStatus\" "
					+ ", \"childContainers\":\"$childContainers\" "
					+ ", \"childrenStatuses\":\"$childrenStatuses\" "
					+ ", \"startDate\":\"$fields.StartDate\", " + "\"endDate\":\"$fields.EndDate\", "
					+ "\"tfsIterationPath\":\"$fields.tfsIterationPath\", " + "\"childDates\":\"$childDates\","
					+ "\"childIterations\":\"$childIterations\", " + "\"_id\":\"$_id\" } }";
		}
		if (!groupItemsMapped) {
			groupParentsStr += "groupItems: { $push : { \"_id\":\"$_id\" } }";
		}
		groupParentsStr += "}}";
		pipelines.add(BasicDBObject.parse(groupParentsStr));
		return pipelines;
	}

	private static String jsonText(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
