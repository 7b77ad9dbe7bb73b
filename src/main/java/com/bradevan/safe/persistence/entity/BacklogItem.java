/*
 * Holds a backlog item that is stored with its ALM identity, story points and many lists and maps
 * of BaseItemLink relations, grouped by the kind of thing each link points at. The link* methods
 * build system links with composite ids; most of them route the link through addLinkMap into the
 * list that matches its link type. ART-scoped links instead go into artRelationMap,
 * parentRelationMap and childRelationMap, keyed by ART id. fields(parent) flattens the item's
 * fields and ART maps into one map cached under "fieldsBackup", and convertToPiItem copies that
 * map, the dates and the key fields onto an Item. parseBoardFromDB replays the board references of
 * a raw DB document through linkToBoard, linkToTeamSprint and linkToSolutionBoard.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.annotations.GenerateFieldlog;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.annotations.PushField;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

@GenerateLog
public class BacklogItem extends BaseItem {

	/**
	 * Used only to log date parsing failures in convertToPiItem.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BacklogItem.class);

	private static final long serialVersionUID = 6720975048602918968L;

	/**
	 * Joined with almItemId in genCompositeAlmId; when either one is not valid, no composite id is
	 * produced.
	 */
	@PushField
	private String almAccountId;

	@PushField
	private String almItemId;

	@PushField
	private String url;

	@PushField
	private String almType;

	@PushField
	private String almKey;

	@PushField
	private Set<String> filterIds;

	/**
	 * Copied onto Item as both its kendis key and its Jira key in convertToPiItem, and used as a
	 * parent's key in fields() when that parent has no valid externalKey.
	 */
	@PushField
	private String kendisKey;

	/**
	 * Defaults to 0.0, but a setter can still make it null; convertToPiItem turns null back into
	 * 0.
	 */
	@PushField
	@GenerateFieldlog
	private Double storyPoints = 0.0;

	@PushField
	private Integer backlogLevel;

	@PushField
	@GenerateFieldlog
	private String otherRequirements;

	private Boolean dirty = false;

	/**
	 * linkToRTE and linkToObjCustomView both write into this map, so ART ids and custom view ids
	 * share one key space, and a second link for the same key replaces the first.
	 */
	@PushField
	@GenerateFieldlog
	/**
	 * first map will map ART id to backlog item relation. that relation will be
	 * ART_MAIN_LINK
	 */
	private Map<String, BaseItemLink> artRelationMap = new HashMap<>();

	/**
	 * linkToRTE pre-creates an empty list for its ART; linkToParent creates one on demand and
	 * appends to it without checking for duplicates.
	 */
	@PushField
	/**
	 * first map will map ART id to parent backlog items of a backlog item. this
	 * will be ART_PARENT_LINK
	 */
	private Map<String, List<BaseItemLink>> parentRelationMap = new HashMap<>();

	@PushField
	/**
	 * first map will map ART id to child backlog items of a backlog item. this
	 * will be ART_CHILD_LINK
	 */
	private Map<String, List<BaseItemLink>> childRelationMap = new HashMap<>();

	/* The relations with boards. */
	@PushField
	@GenerateFieldlog
	private List<BaseItemLink> boardRelations = new ArrayList<>();

	/* Batch relations */
	@PushField
	@GenerateFieldlog
	private List<BaseItemLink> batchRelations = new ArrayList<>();

	/* The relations with objectives. */
	@PushField
	private List<BaseItemLink> objectiveRelations = new ArrayList<>();;

	/* The relations with key results. */
	@PushField
	private List<BaseItemLink> keyResultRelations = new ArrayList<>();;

	/* The relations with team containers. */
	@PushField
	private List<BaseItemLink> teamContainerRelations = new ArrayList<>();;

	/* The relations with solution boards. */
	@PushField
	private List<BaseItemLink> solutionRelations = new ArrayList<>();;

	/**
	 * Filled by linkToBacklogItem through addLinkMap, for links of the BACKLOG_ITEM code.
	 */
	@PushField
	@GenerateFieldlog
	private List<BaseItemLink> itemRelations = new ArrayList<>();;

	/**
	 * Filled by linkToMilestone and cleared per item by unlinkWithMilestone.
	 */
	@PushField
	@GenerateFieldlog
	private List<BaseItemLink> milestoneRelations = new ArrayList<>();
	
	private List<AlmError> almErrors = new ArrayList<>();

	private Boolean showError = false;

	private List<Team> teamData;

	private List<Container> containerData;

	private List<Session> boardsData;

	private List<SolutionBoard> solutionBoardsData;

	/**
	 * Plain holder; nothing in this class computes it.
	 */
	private Double totalEstimate;

	public Double getTotalEstimate() {
		return totalEstimate;
	}

	public void setTotalEstimate(Double totalEstimate) {
		this.totalEstimate = totalEstimate;
	}

	public List<SolutionBoard> getSolutionBoardsData() {
		return solutionBoardsData;
	}

	public void setSolutionBoardsData(List<SolutionBoard> solutionBoardsData) {
		this.solutionBoardsData = solutionBoardsData;
	}

	public List<Session> getBoardsData() {
		return boardsData;
	}

	public void setBoardsData(List<Session> boardsData) {
		this.boardsData = boardsData;
	}

	public List<Team> getTeamData() {
		return teamData;
	}

	public void setTeamData(List<Team> teamData) {
		this.teamData = teamData;
	}

	public List<Container> getContainerData() {
		return containerData;
	}

	public void setContainerData(List<Container> containerData) {
		this.containerData = containerData;
	}

	/**
	 * Holds the links added by linkToTimeline, which appends here directly and skips addLinkMap;
	 * unlinkFromTimeline only removes entries of the TIMELINE_RELATION type.
	 */
	@PushField
	@GenerateFieldlog
	private List<BaseItemLink> relations = new ArrayList<BaseItemLink>();

	/**
	 * Not persisted; like isNew below, it lives only on the in-memory object.
	 */
	@Transient
	private ArrayList<BacklogItem> parents;

	@Transient
	private Boolean isNew;

	private BaseItemLink timeCapsuleRelation;

	/**
	 * Starts out null, unlike the other relation lists, so callers must check it before use.
	 */
	private List<BaseItemLink> sectionRelations;

	public ArrayList<BacklogItem> getParents() {
		return parents;
	}

	public void setParents(ArrayList<BacklogItem> parents) {
		this.parents = parents;
	}

	// --------------------------------

	public BacklogItem() {
		super();
	}

	public BacklogItem(String id) {
		super(id);
	}

	public BacklogItem(String id, String almItemId) {
		super(id);
		this.almItemId = almItemId;
	}

	/**
	 * createdOn and createdBy are inherited fields; a null user leaves createdBy unset while
	 * createdOn is still stamped with the current time.
	 */
	public BacklogItem(String id, User createdBy) {
		super(id);
		this.createdOn = new Date();
		if (createdBy != null)
			this.createdBy = createdBy.getUserName();
	}

	// copying constructor
	public BacklogItem(BacklogItem value) {
		// BaseItem
		this.id = value.getId();
		// Copy constructor: scalar fields are copied, but every relation list and map from here
		// down is assigned by reference. For example, linkToBoard on the copy appends to the same
		// boardRelations list the source holds.
		this.almKey = value.getAlmKey();
		this.status = value.getStatus();
		this.otherRequirements = value.otherRequirements;
		this.almAccountId = value.almAccountId;
		this.almItemId = value.almItemId;
		this.url = value.url;

		this.almType = value.almType;
		this.almKey = value.almKey;
		this.filterIds = value.filterIds;
		this.kendisKey = value.kendisKey;
		this.storyPoints = value.storyPoints;
		this.backlogLevel = value.backlogLevel;
		// relation map

		this.dirty = value.dirty;
		// Both items share the ART maps, so linkToRTE or linkToParent on either one is visible on
		// the other.
		this.artRelationMap = value.artRelationMap;

		this.parentRelationMap = value.parentRelationMap;

		this.childRelationMap = value.childRelationMap;

		this.boardRelations = value.boardRelations;

		this.batchRelations = value.batchRelations;

		this.objectiveRelations = value.objectiveRelations;

		this.keyResultRelations = value.keyResultRelations;;

		this.teamContainerRelations = value.teamContainerRelations;;

		this.solutionRelations = value.solutionRelations;;

		this.itemRelations = value.itemRelations;

		this.milestoneRelations = value.milestoneRelations;

		this.almErrors = value.almErrors;

		this.showError = value.showError;

		this.teamData = value.teamData;

		this.containerData = value.containerData;

		this.boardsData = value.boardsData;

		this.solutionBoardsData = value.solutionBoardsData;

		this.totalEstimate = value.totalEstimate;

		this.relations = value.relations;
		this.parents = value.parents;
		this.isNew = value.isNew;
		this.timeCapsuleRelation = value.timeCapsuleRelation;
		this.sectionRelations = value.sectionRelations;

		// base item
		this.oldState = value.oldState;
		// oldState and parentMap are shared in the same way; issueType, dependencyLinkIds,
		// dependencyLinks and boardTeams are not carried over at all.
		this.parentMap = value.parentMap;
		this.setBaseItemLinks(value.getBaseItemLinks());
		this.createdOn = value.createdOn;
		this.setTitle(value.getTitle());
		this.setType(value.getType());
		this.setArchive(value.isArchive());
		// backlogItemsMap is rebuilt with a new outer map and a new list per key, but it holds the
		// same BacklogItem objects. Map keys are unique, so getOrDefault always yields a fresh
		// list here. When the source map is not valid, the copy keeps whatever BaseItem's
		// constructor left.
		if (PropertyValidator.isValid(value.getBacklogItemsMap())) {
			Map<String, List<BacklogItem>> backlogItemMap = new HashMap<>();
			for (Map.Entry<String, List<BacklogItem>> entry : value.getBacklogItemsMap().entrySet()) {
				List<BacklogItem> backlogItems = backlogItemMap.getOrDefault(entry.getKey(), new ArrayList<>());
				backlogItems.addAll(entry.getValue());
				backlogItemMap.put(entry.getKey(), backlogItems);
			}
			this.setBacklogItemsMap(backlogItemMap);
		}
		// A shallow copy: a new map with the same value objects, so nested values are still
		// shared.
		if (PropertyValidator.isValid(value.getFields())) {
			this.setFields(new HashMap<>(value.getFields()));
		}
	}

	/**
	 * Returns the map cached under "fieldsBackup" when one is valid. Only otherwise does it build
	 * and cache a new one, so once a map is cached, later calls ignore their parent argument until
	 * the cache entry changes.
	 */
	public Map<String, Object> fields(BacklogItem parent) {
		Map<String, Object> fields = (Map) getLastUpdatedValue("fieldsBackup");
		if (!PropertyValidator.isValid(fields)) {
			// NON_NULL drops null properties, and the custom serializer writes each ObjectId as
			// its hex string, so the relation maps become plain maps with string ids.
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			mapper.registerModule(new SimpleModule().addSerializer(ObjectId.class, new JsonSerializer<ObjectId>() {
				@Override
				public void serialize(ObjectId objectId, JsonGenerator jsonGenerator,
						SerializerProvider serializerProvider) throws IOException {
					jsonGenerator.writeString(objectId.toHexString());
				}
			}));
			fields = new HashMap<>();
			// Stored fields come first, so the three relation map keys and "parent" overwrite any
			// stored field with the same name.
			fields.putAll(getFields());
			fields.put("artRelationMap", mapper.convertValue(getArtRelationMap(), Map.class));
			fields.put("childRelationMap", mapper.convertValue(getChildRelationMap(), Map.class));
			fields.put("parentRelationMap", mapper.convertValue(getParentRelationMap(), Map.class));
			// The parent entry carries id, title and key; key is the parent's "externalKey" field
			// when valid, otherwise the parent's kendisKey.
			if (parent != null) {
				fields.put("parent", new HashMap<String, String>() {
					{
						put("id", parent.getId().toString());
						put("title", parent.getTitle());
						put("key",
								PropertyValidator.isValid(parent.getFields().get("externalKey"))
										? (String) parent.getFields().get("externalKey")
										: parent.getKendisKey());
					}
				});
			}
			putLastUpdatedValue("fieldsBackup", fields);
		}

		return fields;
	}

	/**
	 * With a null item it creates a new Feature item with a fresh ObjectId and the given board as
	 * its only session board; an existing item is updated in place and its session boards are left
	 * alone.
	 */
	public Item convertToPiItem(Item item, BacklogItem parent, SessionBoard board) {
		if (item == null) {
			item = new Item();
			item.setId(ObjectId.get().toString());
			item.setType(Item.Type.Feature.name());
			item.setSessionBoards(new ArrayList<>());
			item.getSessionBoards().add(board);
		}
		Map<String, Object> fields = fields(parent);
		if (fields != null) {
			// The time part is quoted, so it is literal text: a string parses only if it is a
			// yyyy-MM-dd date followed by exactly that midnight suffix. The date is read in the
			// JVM's default time zone, not as UTC.
			SimpleDateFormat yyyy_mm_dd = new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'");
			Object val = fields.get("StartDate");
			// One try covers all three dates, so a bad StartDate string skips EndDate and DueDate,
			// leaving them as they were. The error is logged, not rethrown.
			try {
				// A Date is used as is, a Long is taken as epoch milliseconds and a String is
				// parsed; any other type is ignored.
				if (val != null) {
					if (val instanceof Date) {
						item.setStartDate((Date) val);
					}
					if (val instanceof Long) {
						item.setStartDate(new Date((Long) val));
					}
					if (val instanceof String) {
						item.setStartDate(yyyy_mm_dd.parse((String) val));
					}
				}
				val = fields.get("EndDate");
				if (val != null) {
					if (val instanceof Date) {
						item.setEndDate((Date) val);
					}
					if (val instanceof Long) {
						item.setEndDate(new Date((Long) val));
					}
					if (val instanceof String) {
						item.setEndDate(yyyy_mm_dd.parse((String) val));
					}
				}
				val = fields.get("DueDate");
				if (val != null) {
					if (val instanceof Date) {
						item.setDueDate((Date) val);
					}
					if (val instanceof Long) {
						item.setDueDate(new Date((Long) val));
					}
					if (val instanceof String) {
						item.setDueDate(yyyy_mm_dd.parse((String) val));
					}
				}

			} catch (Exception e) {
				LOGGER.error("Error occurred parsing date formate from backlog item to pi item", e);
			}
		}

		// The cached fields map itself is set on the item, not a copy.
		item.setFields(fields);
		item.setExternalReferenceURL((String) fields.get("externalLink"));
		item.setKendisKey(this.getKendisKey());
		// Reads back the key set on the line above, so both keys are equal to this item's
		// kendisKey.
		item.setJiraKey(item.getKendisKey());
		item.setTitle(this.getTitle());
		item.setStatus(this.getStatus());
		item.setKendisId(this.getId());
		// A null storyPoints becomes 0 here, without changing this item.
		item.setStoryPoints(this.getStoryPoints() == null ? 0 : this.getStoryPoints());
		item.setDescription(this.getDescription());
		return item;
	}

	/**
	 * Removes from the given set every link whose releaseTrainId equals artId; a null set does
	 * nothing, and artId must be non-null. Matches are gathered first and removed afterwards,
	 * because removing while iterating the set would throw ConcurrentModificationException.
	 */
	public void removeExtraLinks(String artId, Set<BaseItemLink> links) {
		if (links != null) {
			List<BaseItemLink> remove = new ArrayList<>();
			for (BaseItemLink link : links) {
				if (artId.equals(link.getReleaseTrainId())) {
					remove.add(link);
				}
			}
			links.removeAll(remove);
		}
	}

	/**
	 * Replaces the board, team-container and solution lists with new empty ones; all other
	 * relation lists and the ART maps are kept.
	 */
	public void initLinks(String artId) {
		boardRelations = new ArrayList<>();
		teamContainerRelations = new ArrayList<>();
		solutionRelations = new ArrayList<>();
	}

	/**
	 * The link type must be non-null, since the first check calls equals on it. The first chain
	 * picks the field for the type; a null field gets a new list, and the second chain stores it
	 * back. For example, with boardRelations null, an ART_BOARD_LINK ends up as a one-element
	 * boardRelations. A type that matches no branch is added to a new list that is never stored,
	 * so the link is not kept.
	 */
	public void addLinkMap(BaseItemLink link) {
		List<BaseItemLink> list = null;
		if (link.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode())) {
			list = boardRelations;
		}
		if (link.getLinkType().equals(EnumKendis.ART_TC_LINK.getCode())) {
			list = teamContainerRelations;
		}
		if (link.getLinkType().equals(EnumKendis.ART_SOLUTION_BOARD_LINK.getCode())) {
			list = solutionRelations;
		}
		if (link.getLinkType().equals(EnumBaseItemTypes.BATCH.getName())) {
			list = batchRelations;
		}
		if (EnumKendis.OBJECTIVE.getCode().equals(link.getLinkType())) {
			list = objectiveRelations;
		}
		if (EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(link.getLinkType())) {
			list = keyResultRelations;
		}

		if (link.getLinkType().equals(EnumBaseItemTypes.MILESTONES.getName())) {
			list = milestoneRelations;
		}

		if (link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())) {
			list = itemRelations;
		}
		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(link);
		if (link.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode())) {
			boardRelations = list;
		}
		if (link.getLinkType().equals(EnumKendis.ART_TC_LINK.getCode())) {
			teamContainerRelations = list;
		}
		if (link.getLinkType().equals(EnumKendis.ART_SOLUTION_BOARD_LINK.getCode())) {
			solutionRelations = list;
		}
		if (link.getLinkType().equals(EnumBaseItemTypes.BATCH.getName())) {
			batchRelations = list;
		}
		if (EnumKendis.OBJECTIVE.getCode().equals(link.getLinkType())) {
			objectiveRelations = list;
		}
		if (EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(link.getLinkType())) {
			keyResultRelations = list;
		}

		if (link.getLinkType().equals(EnumBaseItemTypes.MILESTONES.getName())) {
			milestoneRelations = list;
		}

		if (link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())) {
			itemRelations = list;
		}
	}

	/**
	 * The link id is the ART_MAIN_LINK code, "_" and artId, and the link replaces any earlier main
	 * link for that ART. Empty parent and child lists are created only if missing. getId() must be
	 * a 24-character hex ObjectId string, or the ObjectId constructor throws
	 * IllegalArgumentException.
	 */
	public BaseItemLink linkToRTE(String artId, Integer level) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setReleaseTrainId(artId);
		link.setBacklogLevel(level);
		link.setBacklogItemId(new ObjectId(getId()));
		link.setLinkType(EnumKendis.ART_MAIN_LINK.getCode());
		link.setId(link.getLinkType() + "_" + artId);
		artRelationMap.put(artId, link);
		if (childRelationMap.get(artId) == null) {
			childRelationMap.put(artId, new ArrayList<>());
		}
		if (parentRelationMap.get(artId) == null) {
			parentRelationMap.put(artId, new ArrayList<>());
		}
		return link;
	}

	/**
	 * The custom view id is stored as the release train id and as the artRelationMap key; unlike
	 * linkToRTE, no parent or child lists are created.
	 */
	public BaseItemLink linkToObjCustomView(String objCustomViewId, Integer level) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setReleaseTrainId(objCustomViewId);
		link.setBacklogLevel(level);
		link.setBacklogItemId(new ObjectId(getId()));
		link.setLinkType(EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode());
		link.setId(link.getLinkType() + "_" + objCustomViewId);
		artRelationMap.put(objCustomViewId, link);
		return link;
	}

	/**
	 * Sets customId, not id, in the form code_artId_itemId. It appends without checking for an
	 * existing link, so calling it twice for the same pair leaves two entries. itemId must be a
	 * valid ObjectId hex string.
	 */
	public BaseItemLink linkToParent(String artId, String itemId) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setBacklogItemId(new ObjectId(itemId));
		link.setLinkType(EnumKendis.ART_PARENT_LINK.getCode());
		link.setCustomId(link.getLinkType() + "_" + artId + "_" + itemId);
		List<BaseItemLink> relations = parentRelationMap.get(artId);
		if (relations == null) {
			relations = new ArrayList<>();
			parentRelationMap.put(artId, relations);
		}
		relations.add(link);
		return link;

	}

	/**
	 * Only the ART_PARENT_LINK and ART_CHILD_LINK codes select a list; any other code, or an ART
	 * with no list, removes nothing. Matching uses BaseItemLink equality against a link built from
	 * the same code_artId_itemId string that linkToParent and linkToChild put in customId, and
	 * List.remove drops only the first equal entry.
	 */
	public void removeLink(String link, String artId, String itemId) {
		List<BaseItemLink> relations = null;
		if (link.equals(EnumKendis.ART_PARENT_LINK.getCode())) {
			relations = parentRelationMap.get(artId);
		}
		if (link.equals(EnumKendis.ART_CHILD_LINK.getCode())) {
			relations = childRelationMap.get(artId);
		}
		if (relations != null) {
			relations.remove(new BaseItemLink(link + "_" + artId + "_" + itemId));
		}
	}

	/**
	 * Removes every parent link in the ART whose backlogItemId hex equals itemId, and returns true
	 * if at least one was removed. Each link in the list must have a non-null backlogItemId.
	 */
	public boolean removeParentLink(String artId, String itemId) {
		boolean removed = false;
		List<BaseItemLink> relations = parentRelationMap.get(artId);
		if (PropertyValidator.isValid(relations) && PropertyValidator.isValid(relations)) {
			removed = relations.removeIf(link -> itemId.equals(link.getBacklogItemId().toString()));
			parentRelationMap.put(artId, relations);
		}
		return removed;

	}

	/**
	 * Mirrors linkToParent on childRelationMap, with the same customId form and no duplicate
	 * check.
	 */
	public BaseItemLink linkToChild(String artId, String itemId) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setBacklogItemId(new ObjectId(itemId));
		link.setLinkType(EnumKendis.ART_CHILD_LINK.getCode());
		link.setCustomId(link.getLinkType() + "_" + artId + "_" + itemId);
		List<BaseItemLink> relations = childRelationMap.get(artId);
		if (relations == null) {
			relations = new ArrayList<>();
			childRelationMap.put(artId, relations);
		}
		relations.add(link);
		return link;
	}

	/**
	 * Mirrors removeParentLink on childRelationMap; it returns false when the ART has no valid
	 * list.
	 */
	public boolean removeChildLink(String artId, String itemId) {
		boolean removed = false;
		List<BaseItemLink> relations = childRelationMap.get(artId);
		if (PropertyValidator.isValid(relations)) {
			removed = relations.removeIf(link -> itemId.equals(link.getBacklogItemId().toString()));
			childRelationMap.put(artId, relations);
		}
		return removed;

	}

	/**
	 * The id depends only on the batch, as the BATCH name, "_" and batchId; addLinkMap files the
	 * link under batchRelations.
	 */
	public BaseItemLink linkToBatch(String artId, String batchId) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setBaseItemId(batchId);
		link.setLinkType(EnumBaseItemTypes.BATCH.getName());
		link.setId(link.getLinkType() + "_" + batchId);
		addLinkMap(link);
		return link;
	}

	/**
	 * The link has no id, and relations must be non-null because the link is appended to it
	 * directly.
	 */
	public void linkToTimeline(String artId, String timelineId, String linkType) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setReleaseTrainId(artId);
		link.setBaseItemId(timelineId);
		link.setLinkType(linkType);
		relations.add(link);
	}

	/**
	 * Both conditions must hold, so links of other types that point at the same timeline id are
	 * kept. Returns true if anything was removed.
	 */
	public Boolean unlinkFromTimeline(String timelineId) {
		return this.relations.removeIf(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()) && baseItemLink.getBaseItemId().equals(timelineId));
	}

	/**
	 * Each part is optional: the release train is set only for a valid artId, base item id and id
	 * only for a valid backlogItemId, and the ALM pair only when both values are valid. A call
	 * with only an ALM id yields a link with no id.
	 */
	public BaseItemLink linkToBacklogItem(String artId, String backlogItemId, String almItemId, String almType) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		if (PropertyValidator.isValid(artId)) {
			link.setReleaseTrainId(artId);
		}
		if (PropertyValidator.isValid(backlogItemId)) {
			link.setBaseItemId(backlogItemId);
			link.setId(EnumKendis.BACKLOG_ITEM.getCode() + "_" + backlogItemId);
		}
		if (PropertyValidator.isValid(almItemId) && PropertyValidator.isValid(almType)) {
			link.setAlmItemId(almItemId);
			link.setAlmType(almType);
		}
		link.setLinkType(EnumKendis.BACKLOG_ITEM.getCode());
		addLinkMap(link);
		return link;
	}

	/**
	 * The id is code_objectiveId, and artId is not stored on the link.
	 */
	public BaseItemLink linkToObjectives(String artId, String objectiveId) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setBaseItemId(objectiveId);
		link.setLinkType(EnumKendis.OBJECTIVE.getCode());
		link.setId(link.getLinkType() + "_" + objectiveId);
		addLinkMap(link);
		return link;
	}

	/**
	 * Same shape as linkToObjectives, filed under keyResultRelations.
	 */
	public BaseItemLink linkToKeyResults(String artId, String keyResultId) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setBaseItemId(keyResultId);
		link.setLinkType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
		link.setId(link.getLinkType() + "_" + keyResultId);
		addLinkMap(link);
		return link;
	}

	/**
	 * The id is built from artId, team id and sprint id only, so two team containers or boards
	 * with the same team and sprint give links with equal ids.
	 */
	public BaseItemLink linkToTeamSprint(String artId, String boardId, String tcId, String tid, String sid) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setReleaseTrainId(artId);
		link.setTeamId(tid);
		link.setSprintId(sid);
		link.setTeamContainerId(tcId);
		link.setSessionBoardId(boardId);
		link.setLinkType(EnumKendis.ART_TC_LINK.getCode());
		link.setId(link.getLinkType() + "_" + artId + "_" + tid + "_" + sid);
		addLinkMap(link);
		return link;
	}

	/**
	 * The id is code_artId_boardId; sessionId is stored on the link but is not part of the id.
	 */
	public BaseItemLink linkToBoard(String artId, String boardId, String sessionId) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setReleaseTrainId(artId);
		link.setSessionId(sessionId);
		link.setSessionBoardId(boardId);
		link.setLinkType(EnumKendis.ART_BOARD_LINK.getCode());
		link.setId(link.getLinkType() + "_" + artId + "_" + boardId);
		addLinkMap(link);
		return link;
	}

	/**
	 * The board id goes into solutionId, and the id is code_artId_boardId.
	 */
	public BaseItemLink linkToSolutionBoard(String artId, String boardId) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setReleaseTrainId(artId);
		link.setSolutionId(boardId);
		link.setLinkType(EnumKendis.ART_SOLUTION_BOARD_LINK.getCode());
		link.setId(link.getLinkType() + "_" + artId + "_" + boardId);
		addLinkMap(link);
		return link;
	}

	/**
	 * Finds the first board link with this board id and, when sessionId is non-null, the same
	 * session id; a null sessionId matches any session. At most one link is removed per call. The
	 * removed link's board id and ART id are appended to the two output lists, which must be
	 * non-null.
	 */
	public void removeBoardLink(String boardId, String sessionId, List<String> removedArtIds,
			List<String> removedBoardIds) {
		BaseItemLink removed = null;
		List<BaseItemLink> relations = boardRelations;
		if (PropertyValidator.isValid(relations)) {
			for (BaseItemLink link : relations) {
				if (boardId.equals(link.getSessionBoardId())
						&& (sessionId != null && sessionId.equals(link.getSessionId()) || sessionId == null)) {
					removed = link;
					break;
				}
			}
			if (removed != null) {
				relations.remove(removed);
			}

		}
		if (removed != null) {

			removedBoardIds.add(removed.getSessionBoardId());
			removedArtIds.add(removed.getReleaseTrainId());
		}
	}

	/**
	 * The link gets no id; unlinkWithMilestone finds it again by base item id and, when given, by
	 * ART id.
	 */
	public BaseItemLink linkToMilestone(String artId, String backlogItemId) {
		BaseItemLink link = new BaseItemLink();
		link.setIsSystemLink(true);
		link.setReleaseTrainId(artId);
		link.setBaseItemId(backlogItemId);
		link.setLinkType(EnumBaseItemTypes.MILESTONES.getName());

		addLinkMap(link);
		return link;

	}

	/**
	 * With a valid artId, both the base item id and the ART id must match. Otherwise every
	 * milestone link with that base item id is removed, whatever its ART. Each link needs a
	 * non-null base item id, and in the first case also a non-null release train id.
	 */
	public boolean unlinkWithMilestone(String artId, String backlogItemId) {
		if(PropertyValidator.isValid(artId)) {
			return this.milestoneRelations.removeIf(baseItemLink -> baseItemLink.getBaseItemId().equals(backlogItemId) && baseItemLink.getReleaseTrainId().equals(artId));
		}

		return this.milestoneRelations.removeIf(baseItemLink -> baseItemLink.getBaseItemId().equals(backlogItemId));
	}

	/**
	 * Elements may be BaseItemLink objects or raw maps, as lists read from DB documents can hold
	 * maps despite their declared type. From a raw map, "backlogItemId" must be an ObjectId. Ids
	 * are appended as hex strings, and a null list adds nothing.
	 */
	public void fillChildrenIds(ArrayList<String> childIds, List<BaseItemLink> links) {
		if (links != null) {
			for (Object obj : links) {
				if (obj instanceof BaseItemLink) {
					BaseItemLink link = (BaseItemLink) obj;
					childIds.add(link.getBacklogItemId().toString());
				} else {
					Map<String, Object> link = (Map<String, Object>) obj;
					org.bson.types.ObjectId _id = (org.bson.types.ObjectId) link.get("backlogItemId");
					childIds.add(_id.toString());
				}
			}
		}
	}

	/**
	 * Only the first sessionBoards reference is used. artMap must map its board id to an ART id
	 * and "session_" plus the board id to a session id. mapTC must hold, for every team container
	 * id, an array of at least two entries: team id, then sprint id.
	 */
	public void parseBoardFromDB(String mainId, DBObject dbo, Map<String, String[]> mapTC, boolean overwrite,
			Map<String, String> artMap) {
		if (dbo.containsField("sessionBoards")) {
			List<DBRef> sb = (List<DBRef>) dbo.get("sessionBoards");
			if (sb != null && sb.size() > 0) {
				String bid = String.valueOf(sb.get(0).getId());
				String artId = artMap.get(bid);
				String sessionId = artMap.get("session_" + bid);
				// With overwrite, the board and team-container lists are emptied before the board
				// link and the team links below are added.
				if (overwrite) {
					boardRelations = new ArrayList<>();
					teamContainerRelations = new ArrayList();
				}
				// Team containers are linked only inside this branch, so they are ignored when the
				// document has no non-empty sessionBoards.
				linkToBoard(artId, bid, sessionId);
				if (dbo.containsField("teamContainers")) {
					List<DBRef> list = (List<DBRef>) dbo.get("teamContainers");
					if (list != null && list.size() > 0) {
						String tc;

						for (DBRef ref : list) {
							tc = String.valueOf(ref.getId());
							// A team container missing from mapTC makes the array lookup throw
							// NullPointerException.
							linkToTeamSprint(artId, bid, tc, mapTC.get(tc)[0], mapTC.get(tc)[1]);

						}
					}
				}

			}
		}
		// The solution link uses mainId as its ART id, not artMap. Without overwrite, links are
		// appended to what is already there, so parsing the same document twice adds every link
		// twice.
		if (dbo.containsField("solutionBoard")) {
			DBRef sol = (DBRef) dbo.get("solutionBoard");
			if (overwrite) {

				solutionRelations = new ArrayList<>();
			}
			linkToSolutionBoard(mainId, String.valueOf(sol.getId()));
		}
	}

	// ------------------------------- ALM METHODS START -------------------------------

	// getters and setters
	/**
	 * @return the almAccountId
	 */
	public String getAlmAccountId() {
		return almAccountId;
	}

	/**
	 * @param almAccountId the almAccountId to set
	 */
	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}

	/**
	 * @return the almItemId
	 */
	public String getAlmItemId() {
		return almItemId;
	}

	/**
	 * @param almItemId the almItemId to set
	 */
	public void setAlmItemId(String almItemId) {
		this.almItemId = almItemId;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the almType
	 */
	public String getAlmType() {
		return almType;
	}

	/**
	 * @param almType the almType to set
	 */
	public void setAlmType(String almType) {
		this.almType = almType;
	}

	/**
	 * @return the filterIds
	 */
	public Set<String> getFilterIds() {
		return filterIds;
	}

	/**
	 * @param filterIds the filterIds to set
	 */
	public void setFilterIds(Set<String> filterIds) {
		this.filterIds = filterIds;
	}

	/**
	 * @return the storyPoints
	 */
	public Double getStoryPoints() {
		return storyPoints;
	}

	/**
	 * @param storyPoints the storyPoints to set
	 */
	public void setStoryPoints(Double storyPoints) {
		this.storyPoints = storyPoints;
	}

	/**
	 * @return the backlogLevel
	 */
	public Integer getBacklogLevel() {
		return backlogLevel;
	}

	/**
	 * @param backlogLevel the backlogLevel to set
	 */
	public void setBacklogLevel(Integer backlogLevel) {
		this.backlogLevel = backlogLevel;
	}

	// ------------------------------- ALM METHODS END -------------------------------

	public String getAlmKey() {
		return almKey;
	}

	public void setAlmKey(String almKey) {
		this.almKey = almKey;
	}

	public List<BaseItemLink> getRelations() {
		return relations;
	}

	public void setRelations(List<BaseItemLink> relations) {
		this.relations = relations;
	}

	public List<BaseItemLink> getBoardRelations() {
		return boardRelations;
	}

	public void setBoardRelations(List<BaseItemLink> boardRelations) {
		this.boardRelations = boardRelations;
	}

	public List<BaseItemLink> getBatchRelations() {
		return batchRelations;
	}

	public void setBatchRelations(List<BaseItemLink> batchRelations) {
		this.batchRelations = batchRelations;
	}

	public List<BaseItemLink> getObjectiveRelations() {
		return objectiveRelations;
	}

	public void setObjectiveRelations(List<BaseItemLink> objectiveRelations) {
		this.objectiveRelations = objectiveRelations;
	}

	public List<BaseItemLink> getKeyResultRelations() {
		return keyResultRelations;
	}

	public void setKeyResultRelations(List<BaseItemLink> keyResultRelations) {
		this.keyResultRelations = keyResultRelations;
	}

	public List<BaseItemLink> getTeamContainerRelations() {
		return teamContainerRelations;
	}

	public void setTeamContainerRelations(List<BaseItemLink> teamContainerRelations) {
		this.teamContainerRelations = teamContainerRelations;
	}

	public List<BaseItemLink> getSolutionRelations() {
		return solutionRelations;
	}

	public void setSolutionRelations(List<BaseItemLink> solutionRelations) {
		this.solutionRelations = solutionRelations;
	}

	public Boolean getDirty() {
		return dirty;
	}

	public void setDirty(Boolean dirty) {
		this.dirty = dirty;
	}

	public String getOtherRequirements() {
		return otherRequirements;
	}

	public void setOtherRequirements(String otherRequirements) {
		this.otherRequirements = otherRequirements;
	}

	public String getKendisKey() {
		return kendisKey;
	}

	public void setKendisKey(String kendisKey) {
		this.kendisKey = kendisKey;
	}

	/**
	 * Returns the live map that linkToRTE and linkToObjCustomView write into, not a copy.
	 */
	public Map<String, BaseItemLink> getArtRelationMap() {
		return artRelationMap;
	}

	public void setArtRelationMap(Map<String, BaseItemLink> artRelationMap) {
		this.artRelationMap = artRelationMap;
	}

	public Map<String, List<BaseItemLink>> getParentRelationMap() {
		return parentRelationMap;
	}

	public void setParentRelationMap(Map<String, List<BaseItemLink>> parentRelationMap) {
		this.parentRelationMap = parentRelationMap;
	}

	public Map<String, List<BaseItemLink>> getChildRelationMap() {
		return childRelationMap;
	}

	public void setChildRelationMap(Map<String, List<BaseItemLink>> childRelationMap) {
		this.childRelationMap = childRelationMap;
	}

	public Boolean getIsNew() {
		return isNew;
	}

	public void setIsNew(Boolean isNew) {
		this.isNew = isNew;
	}

	public List<AlmError> getAlmErrors() {
		return almErrors;
	}

	public void setAlmErrors(List<AlmError> almErrors) {
		this.almErrors = almErrors;
	}

	public Boolean getShowError() {
		return showError;
	}

	public void setShowError(Boolean showError) {
		this.showError = showError;
	}

	public List<BaseItemLink> getItemRelations() {
		return itemRelations;
	}

	public void setItemRelations(List<BaseItemLink> itemRelations) {
		this.itemRelations = itemRelations;
	}

	public BaseItemLink getTimeCapsuleRelation() {
		return timeCapsuleRelation;
	}

	public void setTimeCapsuleRelation(BaseItemLink timeCapsuleRelation) {
		this.timeCapsuleRelation = timeCapsuleRelation;
	}

	public List<BaseItemLink> getMilestoneRelations() {
		return milestoneRelations;
	}

	public void setMilestoneRelations(List<BaseItemLink> milestoneRelations) {
		this.milestoneRelations = milestoneRelations;
	}

	/**
	 * Not persisted; the copy constructor shares it by reference.
	 */
	@Transient
	private Object oldState;

	@Transient
	private Map<String, Object> parentMap = new HashMap<>();

	public Map<String, Object> getParentMap() {
		return parentMap;
	}

	public void setParentMap(Map<String, Object> parentMap) {
		this.parentMap = parentMap;
	}

	public List<BaseItemLink> getSectionRelations() {
		return sectionRelations;
	}

	public void setSectionRelations(List<BaseItemLink> sectionRelations) {
		this.sectionRelations = sectionRelations;
	}

	@Transient
	private String issueType;

	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	/** Ids of the ItemJiraDependency documents of this item. */
	private List<String> dependencyLinkIds;

	/**
	 * Not persisted, while dependencyLinkIds above is stored, so this list has to be filled again
	 * after loading.
	 */
	@Transient
	private List<ItemJiraDependency> dependencyLinks;

	private List<BoardTeam> boardTeams;

	public List<String> getDependencyLinkIds() {
		return dependencyLinkIds;
	}

	public void setDependencyLinkIds(List<String> dependencyLinkIds) {
		this.dependencyLinkIds = dependencyLinkIds;
	}

	public List<ItemJiraDependency> getDependencyLinks() {
		return dependencyLinks;
	}

	public void setDependencyLinks(List<ItemJiraDependency> dependencyLinks) {
		this.dependencyLinks = dependencyLinks;
	}

	public List<BoardTeam> getBoardTeams() {
		return boardTeams;
	}

	public void setBoardTeams(List<BoardTeam> boardTeams) {
		this.boardTeams = boardTeams;
	}

	/**
	 * ALM account and ALM item id, unique among backlog items; null when either is missing.
	 */
	public String genCompositeAlmId() {
		if (!PropertyValidator.isValid(almAccountId) || !PropertyValidator.isValid(almItemId)) {
			return null;
		}
		// For example, account "acc1" and item "42" give "acc1-42".
		return almAccountId + "-" + almItemId;
	}
}
