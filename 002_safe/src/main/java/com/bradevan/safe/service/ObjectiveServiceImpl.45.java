package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Fetch objectives and key results by their IDs using a single aggregation pipeline,
	 * then attach the full baseItemLink records to each child item.
	 */
	private List<BaseItem> fetchObjectivesAndKeyResultsById(List<String> objectiveIds) {
		long stepStart = System.currentTimeMillis();
		// Counted before validation so the log line works even for a null list.
		int idCount = objectiveIds != null ? objectiveIds.size() : 0;
		LOGGER.debug("fetchObjectivesAndKeyResultsById start objectiveIds count={}", idCount);

		// No ids means an empty, modifiable list rather than null, and no query is run.
		if (!PropertyValidator.isValid(objectiveIds) || objectiveIds.isEmpty()) {
			LOGGER.debug("fetchObjectivesAndKeyResultsById: early return (no ids) {}ms",
					System.currentTimeMillis() - stepStart);
			return new ArrayList<>();
		}

		try {
			// Base aggregation pipeline for objectives with all necessary lookups
			List<DBObject> pipeline = new ArrayList<>();

			// Match conditions for objectives
			BasicDBObject baseMatch = new BasicDBObject();
			// Note: no filter by type here - the objective is returned regardless of type

			// Add objectiveIds filter (ObjectIDs)
			if (PropertyValidator.isValid(objectiveIds)) {
				// new ObjectId throws on a string that isn't a valid 24-character hex id; that
				// lands in the catch below and the whole call returns an empty list. Duplicate ids
				// are collapsed.
				List<ObjectId> objIds = objectiveIds.stream()
					.map(ObjectId::new)
					.distinct()
					.collect(Collectors.toList());
				baseMatch.put("_id", new BasicDBObject("$in", objIds));
			}
			
			// Only _id is matched, so an item comes back whatever its type; archived items are
			// filtered in Java after the query.
			pipeline.add(new BasicDBObject("$match", baseMatch));

			// Lookup baseItemLinks
			pipeline.add(BasicDBObject.parse("{ " +
					"$lookup: { " +
					"from: 'baseItemLink', " +
					"let: { linkIds: '$baseItemLinks.$id' }, " +
					"pipeline: [{ " +
					"$match: { " +
					"$expr: { " +
					"$and: [" +
					"{ $in: ['$_id', '$$linkIds'] }," +
					"{ $ne: ['$archive', true] }" + // exclude archived baseItemLinks
					"] " +
					"} " +
					"} " +
					"}], " +
					"as: 'baseItemLinks' " +
					"} " +
					"}"));

			// Lookup status details
			pipeline.add(BasicDBObject.parse("{ " +
					"$lookup: { " +
					"from: 'status', " +
					"localField: 'status.$id', " +
					"foreignField: '_id', " +
					"as: 'statusDetails' " +
					"} " +
					"}"));

			// Lookup itemType details
			pipeline.add(BasicDBObject.parse("{ " +
					"$lookup: { " +
					"from: 'itemType', " +
					"localField: 'itemType.$id', " +
					"foreignField: '_id', " +
					"as: 'itemTypeDetails' " +
					"} " +
					"}"));

			// Lookup all linked baseItems (for key results) using a proper join between
			// baseItem._id and BaseItemLink.baseItemId (as a string).
			BasicDBObject linkedBaseItemsLookup = new BasicDBObject();
			linkedBaseItemsLookup.put("from", "baseItem");
			// The let reads baseItemId from the full link documents, so this lookup must come
			// after the baseItemLinks lookup, which replaces the DBRef array with those documents
			// under the same field name.
			linkedBaseItemsLookup.put("let", BasicDBObject.parse("{ linkIds: '$baseItemLinks.baseItemId' }"));

			List<DBObject> linkedBaseItemsPipeline = new ArrayList<>();
			// baseItemId is compared as a string, so _id is converted with $toString before the
			// $in; comparing the raw ObjectId would match nothing.
			linkedBaseItemsPipeline.add(BasicDBObject.parse("{ " +
					"$match: { " +
					"$expr: { " +
					"$in: [ { $toString: '$_id' }, '$$linkIds' ] " +
					"} " +
					"} " +
					"}"));
			linkedBaseItemsPipeline.add(BasicDBObject.parse("{ " +
					"$lookup: { " +
					"from: 'status', " +
					"localField: 'status.$id', " +
					"foreignField: '_id', " +
					"as: 'statusDetails' " +
					"} " +
					"}"));
			linkedBaseItemsPipeline.add(BasicDBObject.parse("{ " +
					"$lookup: { " +
					"from: 'itemType', " +
					"localField: 'itemType.$id', " +
					"foreignField: '_id', " +
					"as: 'itemTypeDetails' " +
					"} " +
					"}"));
			// The inner status and itemType lookups mirror the outer ones so each child carries
			// the same details as its parent.
			linkedBaseItemsLookup.put("pipeline", linkedBaseItemsPipeline);
			linkedBaseItemsLookup.put("as", "linkedBaseItems");
			pipeline.add(new BasicDBObject("$lookup", linkedBaseItemsLookup));

			// Project fields (explicitly include '_id', 'linkedItems', and 'linkedBaseItems')
			BasicDBObject project = new BasicDBObject();
			// Any field read from dbo later has to appear in this projection; fields left out come
			// back as null and their setters are skipped.
			project.put("_id", 1); // include original Mongo _id
			project.put("title", 1);
			project.put("type", 1);
			project.put("fieldsTemplate", 1);
			project.put("description", 1);
			project.put("status", 1);
			project.put("statusDetails", 1);
			project.put("baseItemLinks", 1);
			project.put("sequence", 1);
			project.put("key", 1);
			project.put("bvPlan", 1);
			project.put("bvActual", 1);
			project.put("fields", 1);
			project.put("almFields", 1);
			project.put("starred", 1);
			project.put("isDefaultGroup", 1);
			project.put("notifyWatchers", 1);
			project.put("itemType", 1);
			project.put("itemTypeDetails", 1);
			project.put("parent", 1);
			project.put("sessionBoard", 1);
			project.put("baseItemList", 1);
			project.put("linkedItems", 1);
			project.put("linkedItemsIds", 1);
			project.put("linkedItemsById", 1);
			project.put("linkedCardWeights", 1);
			project.put("selectedLinkedGroups", 1);
			project.put("includeInFilter", 1);
			project.put("completionCriteria", 1);
			project.put("imageIcon", 1);
			project.put("headerColor", 1);
			project.put("linkedCustomView", 1);
			project.put("fetchedBy", 1);
			project.put("backlogItemsMap", 1);
			project.put("relationMap", 1);
			project.put("tfsIssue", 1);
			project.put("baseItemsMap", 1);
			project.put("objectivesMap", 1);
			project.put("progress", 1);
			project.put("createdOn", 1);
			project.put("lastUpdate", 1);
			project.put("tenant", 1);
			project.put("duplicateOfId", 1);
			project.put("originItemId", 1);
			project.put("duplicateToId", 1);
			// linkedBaseItems must be listed here, since $project drops every field that isn't
			// named.
			project.put("linkedBaseItems", 1);
			// archive must stay in the projection, or the archived-row check below would never see
			// it and would keep every row.
			project.put("archive", 1);
			pipeline.add(new BasicDBObject("$project", project));

			// Sort by sequence
			BasicDBObject sort = new BasicDBObject("sequence", 1);
			// Ascending sort on sequence; items with no sequence sort ahead of numbered ones.
			pipeline.add(new BasicDBObject("$sort", sort));

			// Execute the query
			DBCollection baseItemsCollection = mongoTemplate.getCollection("baseItem");
			// allowDiskUse lets the lookups and the sort spill to disk rather than fail when a
			// stage exceeds the server's per-stage memory limit.
			AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
			Cursor cursor = baseItemsCollection.aggregate(pipeline, aggregationOptions);
			List<BaseItem> results = new ArrayList<>();
			// Per result: childId -> link ids whose full baseItemLink objects need attaching
			List<Map<String, List<String>>> pendingChildLinksPerResult = new ArrayList<>();
			Set<String> globalAllChildLinkIds = new HashSet<>();
			
			// Process results into BaseItem objects
			while (cursor.hasNext()) {
				DBObject dbo = cursor.next();

				// Skip archived BaseItem rows
				Object archiveFlag = dbo.get("archive");
				// The archive flag may be stored as a boolean or a string; String.valueOf plus
				// parseBoolean treats true and "TRUE" alike and anything else as not archived.
				if (archiveFlag != null && Boolean.parseBoolean(String.valueOf(archiveFlag))) {
					continue;
				}

				BaseItem baseItem = new BaseItem();
				Object idObj = dbo.get("_id");
				if (idObj != null) {
					// String.valueOf on an ObjectId gives its hex string, the same form used for
					// baseItemId when children are matched.
					baseItem.setId(String.valueOf(idObj));
				}
				
				// Extract basic fields
				Object title = dbo.get("title");
				if (title != null) {
					baseItem.setTitle(String.valueOf(title));
				}
				
				Object type = dbo.get("type");
				if (type != null) {
					baseItem.setType(String.valueOf(type));
				}
				
				Object description = dbo.get("description");
				if (description != null) {
					baseItem.setDescription(String.valueOf(description));
				}
				
				Object key = dbo.get("key");
				if (key != null) {
					baseItem.setKey(String.valueOf(key));
				}
				
				Object sequence = dbo.get("sequence");
				// instanceof Number accepts int, long or double storage; any other type leaves
				// sequence unset.
				if (sequence instanceof Number) {
					baseItem.setSequence(((Number) sequence).doubleValue());
				}
				
				Object bvPlan = dbo.get("bvPlan");
				if (bvPlan instanceof Number) {
					baseItem.setBvPlan(((Number) bvPlan).doubleValue());
				}
				
				Object bvActual = dbo.get("bvActual");
				if (bvActual instanceof Number) {
					baseItem.setBvActual(((Number) bvActual).doubleValue());
				}
				
				Object starred = dbo.get("starred");
				if (starred instanceof Boolean) {
					baseItem.setStarred((Boolean) starred);
				}
				
				Object isDefaultGroup = dbo.get("isDefaultGroup");
				if (isDefaultGroup instanceof Boolean) {
					baseItem.setIsDefaultGroup((Boolean) isDefaultGroup);
				}
				
				Object notifyWatchers = dbo.get("notifyWatchers");
				if (notifyWatchers instanceof Boolean) {
					baseItem.setNotifyWatchers((Boolean) notifyWatchers);
				}
				
				Object completionCriteria = dbo.get("completionCriteria");
				if (completionCriteria != null) {
					baseItem.setCompletionCriteria(String.valueOf(completionCriteria));
				}
				
				Object headerColor = dbo.get("headerColor");
				if (headerColor != null) {
					baseItem.setHeaderColor(String.valueOf(headerColor));
				}
				
				Object linkedCustomView = dbo.get("linkedCustomView");
				if (linkedCustomView != null) {
					baseItem.setLinkedCustomView(String.valueOf(linkedCustomView));
				}
				
				// Extract fields
				Object fieldsObj = dbo.get("fields");
				if (fieldsObj instanceof java.util.Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> fields = (Map<String, Object>) fieldsObj;
					baseItem.setFields(fields);
				}
				
				// Extract statusDetails
				Object statusDetailsObj = dbo.get("statusDetails");
				if (statusDetailsObj instanceof List) {
					List<?> statusList = (List<?>) statusDetailsObj;
					// A $lookup always yields an array; only its first element is used, and an
					// empty array leaves status unset.
					if (!statusList.isEmpty() && statusList.get(0) instanceof DBObject) {
						DBObject statusObj = (DBObject) statusList.get(0);
						Status status = new Status();
						Object statusId = statusObj.get("_id");
						if (statusId != null) {
							status.setId(String.valueOf(statusId));
						}
						Object statusTitle = statusObj.get("title");
						if (statusTitle != null) {
							status.setTitle(String.valueOf(statusTitle));
						}
						Object statusColor = statusObj.get("color");
						if (statusColor != null) {
							status.setColor(String.valueOf(statusColor));
						}
						Object statusCategory = statusObj.get("category");
						if (statusCategory != null) {
							status.setCategory(String.valueOf(statusCategory));
						}
						baseItem.setStatus(status);
					}
				}
				
				// Extract itemTypeDetails
				Object itemTypeDetailsObj = dbo.get("itemTypeDetails");
				if (itemTypeDetailsObj instanceof List) {
					List<?> itemTypeList = (List<?>) itemTypeDetailsObj;
					// Same first-element rule as statusDetails: an empty array leaves itemType
					// unset.
					if (!itemTypeList.isEmpty() && itemTypeList.get(0) instanceof DBObject) {
						DBObject itemTypeObj = (DBObject) itemTypeList.get(0);
						ItemType itemType = new ItemType();
						Object itemTypeId = itemTypeObj.get("_id");
						if (itemTypeId != null) {
							itemType.setId(String.valueOf(itemTypeId));
						}
						Object itemTypeTitle = itemTypeObj.get("title");
						if (itemTypeTitle != null) {
							itemType.setTitle(String.valueOf(itemTypeTitle));
						}
						Object itemTypeNested = itemTypeObj.get("nested");
						if (itemTypeNested instanceof Boolean) {
							itemType.setNested((Boolean) itemTypeNested);
						}
						baseItem.setItemType(itemType);
					}
				}
				
				// Extract baseItemLinks for this BaseItem (objective or other BaseItem itself)
				Object linksObj = dbo.get("baseItemLinks");
				if (linksObj instanceof List) {
					List<?> linkValues = (List<?>) linksObj;
					List<BaseItemLink> links = new ArrayList<>();
					for (Object element : linkValues) {
						if (element instanceof DBObject) {
							DBObject linkObj = (DBObject) element;
							BaseItemLink link = new BaseItemLink();
							Object lid = linkObj.get("_id");
							
							if (lid != null) {
								link.setId(String.valueOf(lid));
							}
							Object baseItemId = linkObj.get("baseItemId");
							if (baseItemId != null) {
								link.setBaseItemId(String.valueOf(baseItemId));
							}
							Object itemId = linkObj.get("itemId");
							if (itemId != null) {
								link.setItemId(String.valueOf(itemId));
							}
							Object ltype = linkObj.get("type");
							if (ltype != null) {
								link.setType(String.valueOf(ltype));
							}
							Object sessionId = linkObj.get("sessionId");
							if (sessionId != null) {
								link.setSessionId(String.valueOf(sessionId));
							}
							Object linkType = linkObj.get("linkType");
							if (linkType != null) {
								link.setLinkType(String.valueOf(linkType));
							}
							Object seq = linkObj.get("sequence");
							if (seq instanceof Number) {
								link.setSequence(((Number) seq).doubleValue());
							}
							links.add(link);
							// The link is already in the list, but it is the same object, so the
							// themeId set here still shows in baseItemLinks.
							Object themeId = linkObj.get("themeId");
							if (themeId != null) {
								link.setThemeId(String.valueOf(themeId));
							}
						}
					}
					baseItem.setBaseItemLinks(links);
				}
				
				// --- START: BaseItem.baseItemList population from linkedBaseItems lookup ---
				// Key results / child objectives are those BaseItems linked from this objective
				// via baseItemLinks (linkType PARENT_OKR or CHILD_OBJECTIVE).
				if (PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
					// ids of the child BaseItems linked to this objective
					Set<String> allowedBaseItemIds = baseItem.getBaseItemLinks().stream()
						.filter(link -> EnumKendis.PARENT_OKR.getCode().equalsIgnoreCase(link.getLinkType()) ||
								EnumKendis.CHILD_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType()))
						.map(link -> link.getBaseItemId())
						.collect(Collectors.toSet());
					Object linkedBaseItems = dbo.get("linkedBaseItems");
					if (linkedBaseItems instanceof List) {
						List<?> childValues = (List<?>) linkedBaseItems;
						List<BaseItem> children = new ArrayList<>();
						// childId -> list of baseItemLink ids for that child
						Map<String, List<String>> childIdToLinkIds = new HashMap<>();
						Set<String> allChildLinkIds = new HashSet<>();
						for (Object element : childValues) {
							if (element instanceof DBObject) {
								DBObject childObj = (DBObject) element;

								// Skip archived BaseItems inside linkedBaseItems
								Object childArchiveFlag = childObj.get("archive");
								if (childArchiveFlag != null && Boolean.parseBoolean(String.valueOf(childArchiveFlag))) {
									continue;
								}

								BaseItem child = new BaseItem();
								Object cid = childObj.get("_id");
								
								if (cid != null) {
									// only child BaseItems that actually appear as baseItemId in this objective's baseItemLinks
									if (!allowedBaseItemIds.contains(String.valueOf(cid))) {
										continue;
									}
									child.setId(String.valueOf(cid));
								}
								Object cSequence = childObj.get("sequence");
								if (cSequence instanceof Number) {
									child.setSequence(((Number) cSequence).doubleValue());
								}
								Object ckey = childObj.get("key");
								if (ckey != null) {
									child.setKey(String.valueOf(ckey));
								}
								Object cType = childObj.get("type");
								if (cType != null) {
									child.setType(String.valueOf(cType));
								}
								Object ctitle = childObj.get("title");
								if (ctitle != null) {
									child.setTitle(String.valueOf(ctitle));
								}
								Object ctype = childObj.get("type");
								if (ctype != null) {
									child.setType(String.valueOf(ctype));
								}
								Object cdesc = childObj.get("description");
								if (cdesc != null) {
									child.setDescription(String.valueOf(cdesc));
								}
								Object cFields = childObj.get("fields");
								
								if (cFields != null) {
									child.setFields((java.util.Map<String, Object>) cFields);
								}
								Object childStatusDetails = childObj.get("statusDetails");
								if (childStatusDetails instanceof List) {
									List<?> childStatusList = (List<?>) childStatusDetails;
									if (!childStatusList.isEmpty() && childStatusList.get(0) instanceof DBObject) {
										DBObject childStatusObj = (DBObject) childStatusList.get(0);
										Status childStatus = new Status();
										Object childStatusId = childStatusObj.get("_id");
										if (childStatusId != null) {
											childStatus.setId(String.valueOf(childStatusId));
										}
										Object childStatusTitle = childStatusObj.get("title");
										if (childStatusTitle != null) {
											childStatus.setTitle(String.valueOf(childStatusTitle));
										}
										Object childStatusColor = childStatusObj.get("color");
										if (childStatusColor != null) {
											childStatus.setColor(String.valueOf(childStatusColor));
										}
										Object childStatusCategory = childStatusObj.get("category");
										if (childStatusCategory != null) {
											childStatus.setCategory(String.valueOf(childStatusCategory));
										}
										child.setStatus(childStatus);
									}
								}
								// Population of itemTypeDetails
								Object childItemTypeDetails = childObj.get("itemTypeDetails");
								if (childItemTypeDetails instanceof List) {
									List<?> childItemTypeList = (List<?>) childItemTypeDetails;
									if (!childItemTypeList.isEmpty() && childItemTypeList.get(0) instanceof DBObject) {
										DBObject childItemTypeObj = (DBObject) childItemTypeList.get(0);
										ItemType childItemType = new ItemType();
										Object childItemTypeId = childItemTypeObj.get("_id");
										if (childItemTypeId != null) {
											childItemType.setId(String.valueOf(childItemTypeId));
										}
										Object childItemTypeTitle = childItemTypeObj.get("title");
										if (childItemTypeTitle != null) {
											childItemType.setTitle(String.valueOf(childItemTypeTitle));
										}
										Object childItemTypeNested = childItemTypeObj.get("nested");
										if (childItemTypeNested instanceof Boolean) {
											childItemType.setNested((Boolean) childItemTypeNested);
										}
										child.setItemType(childItemType);
									}
								}
								// collect linkIds for this child; full BaseItemLink objects are resolved later
								Object childLinksObj = childObj.get("baseItemLinks");
								if (childLinksObj instanceof List) {
									List<?> childLinkRefs = (List<?>) childLinksObj;
									List<String> childLinkIds = new ArrayList<>();
									for (Object ref : childLinkRefs) {
										Object linkId = null;
										// Child baseItemLinks are not looked up in the inner
										// pipeline, so they arrive as references; both DBRef and
										// the {$ref, $id} document form are accepted, with _id as
										// a last fallback.
										if (ref instanceof DBRef) {
											linkId = ((DBRef) ref).getId();
										} else if (ref instanceof DBObject) {
											linkId = ((DBObject) ref).get("$id");
											if (linkId == null) {
												linkId = ((DBObject) ref).get("_id");
											}
										}
										if (linkId != null) {
											String lid = String.valueOf(linkId);
											childLinkIds.add(lid);
											allChildLinkIds.add(lid);
										}
									}
									// A child needs an id to be found again in the attach loop, so
									// id-less children are not recorded.
									if (!childLinkIds.isEmpty() && child.getId() != null) {
										childIdToLinkIds.put(child.getId(), childLinkIds);
									}
								}
								children.add(child);
							}
						}
						// remember link ids by parent BaseItem for later attachment of full baseItemLinks
						globalAllChildLinkIds.addAll(allChildLinkIds);
						// Exactly one map is added per result that reaches results.add, including
						// the empty maps below, so index i here lines up with results.get(i) in
						// the attach loop.
						pendingChildLinksPerResult.add(childIdToLinkIds);
						baseItem.setBaseItemList(children);
					} else {
						pendingChildLinksPerResult.add(new HashMap<>());
					}
				} else {
					pendingChildLinksPerResult.add(new HashMap<>());
				}
				// --- END: BaseItem.baseItemList population ---
				
				results.add(baseItem);
			}

			// Attach full baseItemLink objects to each child based on saved link IDs
			if (!globalAllChildLinkIds.isEmpty()) {
				// A single repository call covers every child link id across all results, instead
				// of one query per child.
				List<BaseItemLink> allLinks = baseItemLinkRepository.findByIdIn(new ArrayList<>(globalAllChildLinkIds));
				if (PropertyValidator.isValid(allLinks)) {
					// filter out archived links and index by id
					List<BaseItemLink> nonArchived = allLinks.stream()
							.filter(l -> l != null && !l.isArchive())
							.collect(Collectors.toList());
					// If two links share an id, the first one is kept instead of throwing on the
					// duplicate key.
					Map<String, BaseItemLink> linkById = nonArchived.stream()
							.collect(Collectors.toMap(
									BaseItemLink::getId,
									l -> l,
									(existing, replacement) -> existing
							));
					// now update each parent's baseItemList children with resolved links,
					// using the per-parent childId -> linkIds mapping from the pipeline
					for (int i = 0; i < results.size(); i++) {
						BaseItem baseItem = results.get(i);
						// Relies on pendingChildLinksPerResult being index-aligned with results;
						// archived rows are skipped before either list is touched.
						Map<String, List<String>> childIdToLinkIds = i < pendingChildLinksPerResult.size() ? pendingChildLinksPerResult.get(i) : null;
						if (childIdToLinkIds == null || baseItem.getBaseItemList() == null) {
							continue;
						}
						for (BaseItem child : baseItem.getBaseItemList()) {
							List<String> linkIdsForChild = childIdToLinkIds.get(child.getId());
							// Children with no id or no link references were never put in the map,
							// so their baseItemLinks stay unset.
							if (linkIdsForChild == null || linkIdsForChild.isEmpty()) {
								continue;
							}
							List<BaseItemLink> childLinks = new ArrayList<>();
							for (String linkId : linkIdsForChild) {
								// Ids with no entry, such as archived or missing links, are
								// skipped; surviving links keep the order of the child's
								// references.
								BaseItemLink link = linkById.get(linkId);
								if (link != null) {
									childLinks.add(link);
								}
							}
							child.setBaseItemLinks(childLinks);
						}
					}
				}
			}

			int resultCount = results != null ? results.size() : 0;
			LOGGER.debug("fetchObjectivesAndKeyResultsById done: {}ms (requested {} ids, returned {} objectives)",
					System.currentTimeMillis() - stepStart, idCount, resultCount);
			return results;

		} catch (Exception e) {
			LOGGER.error("fetchObjectivesAndKeyResultsById error after {}ms: {}", System.currentTimeMillis() - stepStart,
					e.getMessage(), e);
		}

		return new ArrayList<>();
	}

}
