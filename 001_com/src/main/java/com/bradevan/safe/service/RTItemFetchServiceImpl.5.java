package com.bradevan.safe.service;

import com.google.gson.internal.LinkedTreeMap;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.querytools.PlannedIterationPathOrDatesFilterQueryFactory;
import com.bradevan.safe.persistence.querytools.UnplannedIterationPathOrDatesFilterQueryFactory;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService
{
	private static final Logger LOGGER = LoggerFactory.getLogger(RTItemFetchServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private PlannedIterationPathOrDatesFilterQueryFactory plannedIterationPathOverDatesFilterQueryFactory;

	@Autowired
	private UnplannedIterationPathOrDatesFilterQueryFactory unplannedIterationPathOrDatesFilterQueryFactory;

	private static List<Pattern> caseInsensitivePatterns(List<String> values)
	{
		List<Pattern> patterns = new ArrayList<>();
		for (String s : values)
		{
			patterns.add(Pattern.compile(Pattern.quote(String.valueOf(s)), Pattern.CASE_INSENSITIVE));
		}
		return patterns;
	}

	private DBObject getFilterPipeline(String artId, Map<String, Object> filter, List<DBObject> pipes)
	{
		DBObject match = null;

		if (!(PropertyValidator.isValid(filter) && filter.containsKey("rules")))
		{
			return null;
		}
		ArrayList<Map> rules = (ArrayList<Map>) filter.get("rules");
		if (!PropertyValidator.isValid(rules))
		{
			return null;
		}

		ArrayList<DBObject> queries = new ArrayList<>();

		for (Map rule : rules)
		{
			String type = (String) rule.get("type");
			String key = (String) rule.get("key");
			String almType = (String) rule.get("almType");

			if (key.equals("almKey"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<Pattern> patterns = caseInsensitivePatterns(value);
				DBObject query = new BasicDBObject("almKey", new BasicDBObject("$in", patterns));
				queries.add(query);
			} else if (key.equals("show-unplanned-items-only"))
			{
				boolean value = (boolean) rule.get("value");
				if (value)
				{
					BasicDBObject startDateMissingOrNull = new BasicDBObject("$or", new BasicDBList()
					{
						{
							add(new BasicDBObject("fields.StartDate", new BasicDBObject("$exists", false)));
							add(new BasicDBObject("fields.StartDate", new BasicDBObject("$eq", null)));
						}
					});

					BasicDBObject endDateMissingOrNull = new BasicDBObject("$or", new BasicDBList()
					{
						{
							add(new BasicDBObject("fields.EndDate", new BasicDBObject("$exists", false)));
							add(new BasicDBObject("fields.EndDate", new BasicDBObject("$eq", null)));
						}
					});

					BasicDBList orConditions = new BasicDBList();
					orConditions.add(startDateMissingOrNull);
					orConditions.add(endDateMissingOrNull);

					DBObject query = new BasicDBObject("$or", orConditions);
					queries.add(query);
				}
			}
			else if (key.equals("show-planned-items-only"))
			{
				boolean value = (boolean) rule.get("value");
				if (value)
				{
					// only items that have both StartDate and EndDate set
					BasicDBObject startDateCondition = new BasicDBObject("$exists", true).append("$ne", null);
					BasicDBObject endDateCondition = new BasicDBObject("$exists", true).append("$ne", null);

					DBObject query = new BasicDBObject("fields.StartDate", startDateCondition)
							.append("fields.EndDate", endDateCondition);

					queries.add(query);
				}
			}
			else if (key.equals("planned-iteration-path-or-item-dates"))
			{
				Object tfsIterationsMap  = (Object) rule.get("value");
				queries.add(plannedIterationPathOverDatesFilterQueryFactory.createQuery(artId, tfsIterationsMap));
			}
			else if (key.equals("unplanned-iteration-path-or-item-dates"))
			{
				Object tfsIterationsMap  = (Object) rule.get("value");
				queries.add(unplannedIterationPathOrDatesFilterQueryFactory.createQuery(artId, tfsIterationsMap));
			}
			else if (key.equals("itemIds"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<ObjectId> list = value.stream().map(ObjectId::new).collect(Collectors.toList());
				DBObject c2 = new BasicDBObject("_id", new BasicDBObject("$in", list));
				queries.add(c2);
			} else if (key.equals("kendisKey"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<Pattern> patterns = caseInsensitivePatterns(value);
				DBObject query = new BasicDBObject("kendisKey", new BasicDBObject("$in", patterns));
				queries.add(query);
			} else if (key.equals("title"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<Pattern> patterns = caseInsensitivePatterns(value);
				DBObject query = new BasicDBObject("title", new BasicDBObject("$in", patterns));
				queries.add(query);
			} else if (key.equals("title-id"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<Pattern> patterns = caseInsensitivePatterns(value);
				DBObject titleQuery = new BasicDBObject("title", new BasicDBObject("$in", patterns));
				DBObject almKeyQuery = new BasicDBObject("almKey", new BasicDBObject("$in", patterns));
				DBObject kendisItemQuery = new BasicDBObject("kendisKey", new BasicDBObject("$in", patterns));
				DBObject externalKeyQuery = new BasicDBObject("fields.externalKey", new BasicDBObject("$in", patterns));
				DBObject query = new BasicDBObject("$or", Arrays.asList(titleQuery, almKeyQuery, kendisItemQuery, externalKeyQuery));
				queries.add(query);
			} else if (key.equals("status"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				List<ObjectId> list = value.stream().filter(statusId -> statusId != null && ObjectId.isValid(statusId)).map(s -> new ObjectId(s)).collect(Collectors.toList());
				DBObject statusObject = new BasicDBObject("status.$id", new BasicDBObject("$in", list));
				queries.add(statusObject);
			} else if (key.equals("iterationPath"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject iterationPathObject = new BasicDBObject("fields.tfsIterationPath", new BasicDBObject("$in", value));
				queries.add(iterationPathObject);
			} else if (key.equals("areaPath"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject areaPathObject = new BasicDBObject("fields.tfsAreaPath", new BasicDBObject("$in", value));
				queries.add(areaPathObject);
			} else if (key.equals("project"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject ProjectObject;
				if (almType.equalsIgnoreCase("tfs")) {
					ProjectObject = new BasicDBObject("fields.tfsProjectId", new BasicDBObject("$in", value));
				} else {
					ProjectObject = new BasicDBObject("almFields.project.key", new BasicDBObject("$in", value));
				}
				queries.add(ProjectObject);
			} else if (key.equals("parent"))
			{
				ArrayList<Map<String, String>> value = (ArrayList<Map<String, String>>) rule.get("value");
				List<ObjectId> list = value.stream().map(val -> new ObjectId(val.get("id"))).collect(Collectors.toList());
				DBObject c2 = new BasicDBObject(parentRelation(artId) +".backlogItemId", new BasicDBObject("$in", list));
				queries.add(c2);
			} else if (key.equals("session"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(boardRelations(artId) + ".sessionBoardId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equalsIgnoreCase("solutionBoards"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(solutionRelations(artId) + ".solutionId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("teams"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(teamSprintRelations(artId) + ".teamId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("containers"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(teamSprintRelations(artId) + ".sprintId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("batch"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(batchRelations(artId) + ".baseItemId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("objective"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject c2 = new BasicDBObject(objectiveRelations(artId) + ".baseItemId", new BasicDBObject("$in", value));
				queries.add(c2);
			} else if (key.equals("kendisResponsible"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject responsible = new BasicDBObject("fields.responsible.fullName", new BasicDBObject("$in", value));
				queries.add(responsible);
			} else if (key.equals("tfsResponsible"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject AssignedTo = new BasicDBObject("fields.AssignedTo.displayName", new BasicDBObject("$in", value));
				queries.add(AssignedTo);
			} else if (key.equals("jiraResponsible"))
			{
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				DBObject assignee = new BasicDBObject("almFields.assignee.displayName", new BasicDBObject("$in", value));
				queries.add(assignee);
			} else {
				ArrayList<String> value = (ArrayList<String>) rule.get("value");
				String prefix = "";
				if (PropertyValidator.isValid(rule.get("custom")))
				{
					prefix = "almFields.";
				} else
					{
					prefix = "almFields.";
				}

				if (PropertyValidator.isValid(value))
				{
					List<Pattern> patterns = new ArrayList<>();
					DBObject fieldObject = null;
					if (value.get(0) instanceof String)
					{
						patterns = caseInsensitivePatterns(value);
					}

					if (type.equalsIgnoreCase("datetime"))
					{
						if (pipes != null)
						{
							// first convert the almFields value to an epoch long for usage in $gte/$lte
							DBObject addFieldPipeline = new BasicDBObject("$addFields", new BasicDBObject(prefix + key, new BasicDBObject("$toLong", new BasicDBObject("$toDate", "$" + prefix + key))));
							pipes.add(addFieldPipeline);

							// now set up filter operands for agg pipeline object fields using parsed dates now as epoch longs since they no longer are ISO strings
							SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
							try
							{
								Date startDate = f.parse(value.get(0).toString());
								Date endDate = f.parse(value.get(1).toString());
								Long gte = startDate.getTime();
								Long lte = endDate.getTime();
								fieldObject = new BasicDBObject(prefix + key, new BasicDBObject("$gte", gte).append("$lte", lte));
							} catch (ParseException e)
							{
								e.printStackTrace();
							}
						}
					} else if (type.equalsIgnoreCase("user"))
					{
						fieldObject = new BasicDBObject(prefix + key + ".displayName", new BasicDBObject("$in", patterns));
					} else if (type.equalsIgnoreCase("userpicker"))
					{
						fieldObject = new BasicDBObject(prefix + key + ".fullName", new BasicDBObject("$in", patterns));
					}
					else if (type.equalsIgnoreCase("number") || type.equalsIgnoreCase("integer"))
					{
						List<Integer> values = value.stream().map(Integer::parseInt).collect(Collectors.toList());
						fieldObject = new BasicDBObject(prefix + key, new BasicDBObject("$in", values));
					}
					else if (type.equalsIgnoreCase("double"))
					{
						List<Double> values = value.stream().map(Double::parseDouble).collect(Collectors.toList());
						fieldObject = new BasicDBObject(prefix + key, new BasicDBObject("$in", values));
					} else {
						DBObject cond1 = new BasicDBObject(prefix + key, new BasicDBObject("$in", patterns));

						DBObject cond2 = null;
						DBObject cond3 = null;

						if (patterns.isEmpty())
						{
							cond2 = new BasicDBObject(prefix + key + ".id", new BasicDBObject("$in", value));
						} else
							{
							cond2 = new BasicDBObject(prefix + key + ".id", new BasicDBObject("$in", patterns));
						}

						if (type.equalsIgnoreCase("boolean")) {
							List<Boolean> values = value.stream().map(Boolean::parseBoolean).collect(Collectors.toList());
							cond3 = new BasicDBObject(prefix + key, new BasicDBObject("$in", values));
						}

						if (PropertyValidator.isValid(cond3))
						{
							fieldObject = new BasicDBObject("$or", Arrays.asList(cond1, cond2, cond3));
						} else
							{
							fieldObject = new BasicDBObject("$or", Arrays.asList(cond1, cond2));
						}
					}

					if (fieldObject != null)
					{
						queries.add(fieldObject);
					}
				}
			}
		} // end rules loop

		String operator = (String) filter.get("condition");
		operator = operator.toLowerCase();

		String operation = "$" + operator;

		// create match() object i.e. AND / OR main operator with all the queries
		match = new BasicDBObject(operation, queries);

		return match;
	}

	/**
	 * Get the children of the given backlogItemId
	 */

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getBacklogItemsChildren(String releaseTrainId, HashMap<String, Object> params) throws Exception {

		String backlogItemId = (String) params.get("backlogItemId");          // parent item whose children are desired
		String sortBy = artRelation(releaseTrainId) + ".sequence";        // default field to sort child items
		String sortOrder = "1";                 // default sort order for children

		if (params.containsKey("sortBy"))
		{
			sortBy = (String) params.get("sortBy");
		}
		if (params.containsKey("sortOrder"))
		{
			sortOrder = (String) params.get("sortOrder");
		}
		Boolean fetchParents = (Boolean) params.get("fetchParents");    // indicates whether the parents of the items are fetched too
		if (fetchParents == null) fetchParents = false;

		Map<String, Object> result = new HashMap<>();
		ArrayList<DBObject> pipelines = new ArrayList<>();

		try
		{
			String groupBy = (String) params.get("groupBy");
			Boolean rollupToGroups = (Boolean) params.get("rollupToGroups");
			if (rollupToGroups == null) rollupToGroups = false;

			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			// now append this check in the query to include only those records which match parent Id and the ART

			/** Match stage, query with "parent" key (relation array) to get relation details with match ART ID with rowStatus as 0
			 * 	also checks the archive flag
			 *  and the tenant of the current user
			 */
			DBObject firstMatchPipeline = new BasicDBObject("$match", new BasicDBObject()
					.append("tenant", tenant)
					.append("rowStatus", 0)
					.append("archive", false)
					.append(artRelation(releaseTrainId) + ".rowStatus", 0)
					.append(parentRelation(releaseTrainId) + ".backlogItemId", new ObjectId(backlogItemId))
			);
			pipelines.add(firstMatchPipeline); // the first match stage

			LinkedTreeMap<String, Object> filter = (LinkedTreeMap<String, Object>) params.get("filter");
			if (PropertyValidator.isValid(filter))
			{
				DBObject filtersPipeline = getFilterPipeline(releaseTrainId, filter, pipelines);  // 3rd param: add AlmFields set vals prior match stage if needed
				if (filtersPipeline != null)
				{
					DBObject filterMatchPipeline = new BasicDBObject("$match", filtersPipeline);
					pipelines.add(filterMatchPipeline);
				}
			}

			if (groupBy == null)
			{
				/** Add the Rollups if any **/
				pipelines.addAll(getRollupPipeline(releaseTrainId, params));

				pipelines.addAll(getSortFieldsPipeline(releaseTrainId, params));
			} else
			{
				/** Add the Rollups if any **/
				if (rollupToGroups) {
					pipelines.addAll(getRollupPipeline(releaseTrainId, params));      // rollup pipelines placed before others
				}
				ArrayList<DBObject> groupByPipelines = getGroupByPipeline(releaseTrainId, params);
				if (groupByPipelines != null)
				{
					pipelines.addAll(groupByPipelines);
				}
			}

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
			Cursor dbCursor = collection.aggregate(pipelines, ao);
			ArrayList<DBObject> items = new ArrayList<>();
			DBObject item = null;
			HashMap<String, String> parentMap = new HashMap<>();
			while (dbCursor.hasNext())
			{
				item = dbCursor.next();
				if (groupBy == null)
				{
					formatItemDbObject(item);
					if (fetchParents)
					{
						this.putItemParentInMap(releaseTrainId, item, parentMap);
					}
				} else
				{
					if (groupBy.equals("Parent"))
					{
						DBObject _id = (DBObject) item.get("_id");
						String parentId = String.valueOf(_id.get("id"));
						_id.put("id", parentId);
						parentMap.put(parentId, parentId);                                    // add to parent map so we can do $in search route
					}
					if (item.containsKey("groupItems"))
					{
						BasicDBList groupItems = (BasicDBList) item.get("groupItems"); // all the child under this parent
						for (int j = 0; j < groupItems.size(); j++)
						{
							DBObject gitem = (DBObject) groupItems.get(j);
							formatItemDbObject(gitem);
						}
					}
				}
				items.add(item);
			}

			if (!parentMap.isEmpty())
			{
				List<BacklogItem> parents = backlogItemRepository.findParentsByIdIn(parentMap.keySet());
				result.put("parents", parents);
			}

			result.put("children", items);

		} catch (Exception e)
		{
			LOGGER.error("Error processing getBacklogItemsChildren()" + StringUtils.getTraceString(e));
		}

		return result;
	}
}
