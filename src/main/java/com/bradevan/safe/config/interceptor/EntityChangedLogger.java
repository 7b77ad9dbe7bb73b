/*
 * Records what changed in a stored entity as an ItemLog activity entry, built from a snapshot the
 * entity carries in its "oldSate" field. checkChanges serializes the old and new states with the
 * same filtered Gson, diffs the two maps with Guava and fills the caller's ItemLog. For Item
 * entities it also tracks team/container moves, phoenix sequence, link details, per-day ItemLogMap
 * keys and logs for child items. A push message goes out first unless suspendPush is set, and
 * dependency emails are queued when a single team container changed. run can install a given
 * Authentication on the worker thread and clears it afterwards; every exception in checkChanges is
 * logged and not rethrown.
 */
package com.bradevan.safe.config.interceptor;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogDetail;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLogMapRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.strategy.LoggerExclusionStrategy;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.PropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Each instance handles one event and changes both the entity and the ItemLog. It clears oldSate,
 * may reload the status and strips popup ART fields, so a second run would see no old state and
 * log the item as created.
 */
public class EntityChangedLogger implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(EntityChangedLogger.class);

	/**
	 * Both snapshots go through this instance, so LoggerExclusionStrategy drops the same fields on
	 * each side and the diffed maps have comparable keys.
	 */
	Gson gsonExclusive = new GsonBuilder()
			.addSerializationExclusionStrategy(new LoggerExclusionStrategy())
			.addDeserializationExclusionStrategy(new LoggerExclusionStrategy()).create();

	/**
	 * Builds the push payload. Dates are written and read as epoch milliseconds instead of Gson's
	 * default text form: a Date holding 1500 ms becomes the JSON number 1500.
	 */
	Gson gsonPush = new GsonBuilder()
			.addSerializationExclusionStrategy(new PushInclusionStrategy())
			.addDeserializationExclusionStrategy(new PushInclusionStrategy())
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) ->
					new Date(json.getAsJsonPrimitive().getAsLong()))
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) ->
					new JsonPrimitive(src.getTime())).create();

	/**
	 * Has no exclusion strategy; it only turns the finished changes map into the JSON string
	 * stored on the ItemLog, for the parent and for child logs.
	 */
	Gson gson = new GsonBuilder().create();
	/**
	 * Must expose the fields "oldSate", "suspendPush" and "id" to direct field access, and must be
	 * a BaseEntity, because checkChanges casts it to read the source.
	 */
	private Object item;
	private Date eventTime;
	private String eventType;

	private MongoTemplate mongoTemplate;
	private ItemLogRepository itemLogRepository;
	private ItemLogMapRepository itemLogMapRepository;
	private ItemLinkRepository itemLinkRepository;
	private BacklogItemRepository backlogItemRepository;
	private SessionBoardRepository sessionBoardRepository;
	private TeamContainerRepository teamContainerRepository;
	private NotificationRepository notificationReposiotory;
	private NotificationService notificationService;
	private ReleaseTrainService releaseTrainService;

	/**
	 * Supplied by the caller and filled in place; it is written to MongoDB only when a change set
	 * qualifies and mongoTemplate is set.
	 */
	private ItemLog itemLog;

	/**
	 * Null means run uses whatever security context the calling thread already has.
	 */
	private Authentication authentication;

	/**
	 * Leaves the template and every repository and service null, so all steps guarded on
	 * mongoTemplate are skipped.
	 */
	public EntityChangedLogger(Object item, Date eventTime, String eventType, Gson gson, ItemLog itemLog) {
		this.item = item;
		this.itemLog = itemLog;
		this.eventTime = eventTime;
		this.eventType = eventType;
	}

	/**
	 * Beans are looked up by these exact names. A name missing from the context makes getBean
	 * throw here, at construction, before any logging happens.
	 */
	public EntityChangedLogger(Object item, Date eventTime, String eventType, Gson gson, ItemLog itemLog,
			ApplicationContext applicationContext) {
		this.item = item;
		this.itemLog = itemLog;
		this.eventTime = eventTime;
		this.eventType = eventType;

		this.mongoTemplate = (MongoTemplate) applicationContext.getBean("mongoTemplate");
		this.itemLogRepository = (ItemLogRepository) applicationContext.getBean("itemLogRepository");
		this.itemLogMapRepository = (ItemLogMapRepository) applicationContext.getBean("itemLogMapRepository");
		this.itemLinkRepository = (ItemLinkRepository) applicationContext.getBean("itemLinkRepository");
		this.teamContainerRepository = (TeamContainerRepository) applicationContext.getBean("teamContainerRepository");
		this.sessionBoardRepository = (SessionBoardRepository) applicationContext.getBean("sessionBoardRepository");
		this.notificationService = (NotificationService) applicationContext.getBean("Notification");
		this.notificationReposiotory = (NotificationRepository) applicationContext.getBean("notificationRepository");
		this.releaseTrainService = (ReleaseTrainService) applicationContext.getBean("ReleaseTrainService");
		this.backlogItemRepository = (BacklogItemRepository) applicationContext.getBean("backlogItemRepository");
	}

	/**
	 * Like the constructor above; the run happens signed in as the given authentication (the
	 * logger runs on its own thread, which has no security context of its own).
	 */
	public EntityChangedLogger(Object item, Date eventTime, String eventType, Gson gson, ItemLog itemLog,
			ApplicationContext applicationContext, Authentication authentication) {
		this(item, eventTime, eventType, gson, itemLog, applicationContext);
		this.authentication = authentication;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public void setEventTime(Date eventTime) {
		this.eventTime = eventTime;
	}

	@Override
	public void run() {
		// Without an authentication no context is installed, so nothing needs clearing afterwards.
		if (authentication == null) {
			checkChanges();
			return;
		}
		// A fresh context is set rather than the current one modified. The finally block clears it
		// so a pooled thread does not carry this identity into its next task.
		SecurityContext context = SecurityContextHolder.createEmptyContext();
		context.setAuthentication(authentication);
		SecurityContextHolder.setContext(context);
		try {
			checkChanges();
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	public Object getItem() {
		return item;
	}

	public void setItem(Object item) {
		this.item = item;
	}

	public MongoTemplate getMongoTemplate() {
		return mongoTemplate;
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * The order of steps matters: the snapshot is read and serialized before oldSate is nulled, so
	 * the new-state JSON does not nest the old one. Example: old {title:"A"} and new {title:"B",
	 * dueDate:x} give entriesDiffering {title: A→B} and entriesOnlyOnRight {dueDate:x}, so changes
	 * become {title:"B", dueDate:x}.
	 */
	public void checkChanges() {
		try {
			PropertyAccessor pa = PropertyAccessorFactory.forDirectFieldAccess(item);
			// Direct field access reads the field even without a getter; a missing field throws
			// and the outer catch ends the run.
			Object oldState = pa.getPropertyValue("oldSate");

			String oldStateJson = gsonExclusive.toJson(oldState);
			// The field stays null on the entity after this run.
			pa.setPropertyValue("oldSate", null);
			String newStateJson = gsonExclusive.toJson(item);
			String pushJson = gsonPush.toJson(item);
			Map changeAndOnlyLeftRightItemsMap = new HashMap();

			// The cast unboxes, so a null suspendPush throws before anything is logged.
			if (false == (boolean) pa.getPropertyValue("suspendPush")) {
				PushSender.sendMsg(pushJson);
			}

			Type mapType = new TypeToken<Map<String, Object>>() {
			}.getType();

			// With no old state, toJson(null) yields "null" and fromJson returns null, so firstMap
			// is null, diffMap stays null and the creation branch below runs.
			Map<String, Object> firstMap = gsonExclusive.fromJson(oldStateJson, mapType);
			// Gson reads untyped JSON numbers as Double and objects as maps, which is why the
			// story-point values are later cast to Double.
			Map<String, Object> secondMap = gsonExclusive.fromJson(newStateJson, mapType);

			Map<String, Object> changes = null;
			MapDifference<String, Object> diffMap = null;
			Map<String, MapDifference.ValueDifference<Object>> diff = null;
			if (firstMap != null && secondMap != null) {
				diffMap = Maps.difference(firstMap, secondMap);
				diff = diffMap.entriesDiffering();
			}

			itemLog.setEventTime(this.eventTime);
			itemLog.setItemType(item.getClass().getSimpleName());
			// UPDATED is the default. It changes to DELETED on archive or team-container removal,
			// or to CREATED when there is no old state.
			itemLog.setEventType(EnumActivityType.UPDATED.getCode());

			Item kendisItem = null;
			Item oldStateItem = null;
			Double oldSeq = null;
			boolean stringify = false;
			//If item instance is sub class of Kendis Item ( for ex item or BacklogItem etc.. ) then find all diff by map diff api
			if (item instanceof Item) {

				kendisItem = (Item) item;
				//keep old phoenixseq for future comparasion.
				oldSeq = kendisItem.getPhoenixSequence();

				//refresh Status for logs
				if (PropertyValidator.isValid(kendisItem.getStatus()) && kendisItem.getStatus().getId() != null
						&& kendisItem.getStatus().getTitle() == null && mongoTemplate != null) {
					kendisItem.setStatus((Status) findById(kendisItem.getStatus().getId(), Status.class));
				}

				oldStateItem = (Item) oldState;

				//Check old state for TC changed
				if (oldStateItem != null && Item.Type.Feature.name().equals(oldStateItem.getType())
						&& oldSeq == null && PropertyValidator.isValid(oldStateItem.getTeamContainers())) {
					oldSeq = oldStateItem.maxPhoenixSequence();
				}

			} else if (item instanceof BaseItem) {
				// BaseItem and Risk also compare their "fields" maps through
				// KendisUtils.mapDifference, with the accumulating map as the target. Old fields
				// are null when there is no snapshot.
				KendisUtils.mapDifference((oldState == null) ? null : ((BaseItem) oldState).getFields(), ((BaseItem) item).getFields(), changeAndOnlyLeftRightItemsMap);
			} else if (item instanceof Risk) {
				KendisUtils.mapDifference((oldState == null) ? null : ((Risk) oldState).getFields(), ((Risk) item).getFields(), changeAndOnlyLeftRightItemsMap);
			} else if (item instanceof ItemLink) {

			}

			// A non-null diffMap means both snapshots existed, which is the update path.
			if (diffMap != null) {
				Map diffMapEntireDiff = diffMap.entriesDiffering();
				if (diffMapEntireDiff != null) {

					Map changeMap = new HashMap();
					final Set<Object> keys = diffMapEntireDiff.keySet();
					if (keys != null) {
						if (keys.size() > 0) {
							// teamContainers is not logged as a raw list; checkDiffForTC reduces
							// it to the single container that was added or removed. Every other
							// key records its new (right-hand) value.
							for (Iterator it = keys.iterator(); it.hasNext(); ) {
								Object key = it.next();
								if ("teamContainers".equals(key)) {
									checkDiffForTC((String) key, kendisItem, changeMap, diffMap, firstMap, secondMap);
									continue;
								}
								Object rightValue = ((MapDifference.ValueDifference) diffMapEntireDiff.get(key)).rightValue();
								// Gson leaves out null fields by default, so differing values are
								// never null here. A field cleared to null appears in
								// entriesOnlyOnLeft instead.
								if (key.equals(ItemLog.Changes.archive.name()) && rightValue.equals(true)) {
									// If item archived the mark it as deleted.
									itemLog.setEventType(EnumActivityType.DELETED.getCode());
								}
								changeMap.put(key, rightValue);
							}
                        } else if (oldStateItem != null && !PropertyValidator.isValid(oldStateItem.getTeamContainers()) && PropertyValidator.isValid(kendisItem.getTeamContainers())) {
                            //Event with First time TC only
                            checkDiffForTC("teamContainers",kendisItem, changeMap, diffMap, firstMap, secondMap);
                        }
					}

					// The detail is a cleaned snapshot of the new state, not of the old one.
					Map detail = new ItemLogDetail(item).clean(null);
					if(kendisItem != null) {
						detail.put("duplicateOfId", kendisItem.getDuplicateOfId());
					}
					itemLog.setDetail(detail);
					Map entriesOnlyOnLeft = diffMap.entriesOnlyOnLeft();
					Map entriesOnlyOnRight = diffMap.entriesOnlyOnRight();

					// Guava's three views have disjoint keys. Removed fields are logged with their
					// old value, because entriesOnlyOnLeft holds left-hand values.
					changeAndOnlyLeftRightItemsMap.putAll(changeMap);
					changeAndOnlyLeftRightItemsMap.putAll(entriesOnlyOnLeft);
					changeAndOnlyLeftRightItemsMap.putAll(entriesOnlyOnRight);

					if (kendisItem != null) {
						// Falls back to the container the item recorded as last updated when the
						// diff itself shows no teamContainers change.
						if (changeAndOnlyLeftRightItemsMap.get(ItemLog.Changes.teamContainers.name()) == null
								&& kendisItem.getLastUpdatedValue(Item.Actions.teamContainer.name()) != null) {
							changeAndOnlyLeftRightItemsMap.put(ItemLog.Changes.teamContainers.name(),
									new ItemLogDetail(kendisItem.getLastUpdatedValue(Item.Actions.teamContainer.name())).clean(null));
						}

						// Only one source applies, in this order: a single added link, a list of
						// links, then a removed link. The change flag is true for additions and
						// false for a removal, and the resolved links go into the detail.
						if (changeAndOnlyLeftRightItemsMap.get(ItemLog.Changes.itemLinks.name()) == null) {
							//set all links
							if (kendisItem.getLastUpdatedValue(Item.Actions.itemLink.name()) != null) {
								detail.put("itemLinks", setSourceAndTargetItems(
										(ItemLink) kendisItem.getLastUpdatedValue(Item.Actions.itemLink.name()), new ArrayList()));
								changeAndOnlyLeftRightItemsMap.put(ItemLog.Changes.itemLinks.name(), true);
							} else if (kendisItem.getLastUpdatedValue(Item.Actions.itemLinks.name()) != null) {
								detail.put("itemLinks", setSourceAndTargetItems(null,
										(List<ItemLink>) kendisItem.getLastUpdatedValue(Item.Actions.itemLinks.name())));
								changeAndOnlyLeftRightItemsMap.put(ItemLog.Changes.itemLinks.name(), true);
							} else if (kendisItem.getLastUpdatedValue(Item.Actions.itemLinkRemoved.name()) != null) {
								detail.put("itemLinks", setSourceAndTargetItems(
										(ItemLink) kendisItem.getLastUpdatedValue(Item.Actions.itemLinkRemoved.name()), new ArrayList()));
								changeAndOnlyLeftRightItemsMap.put(ItemLog.Changes.itemLinks.name(), false);
							}
						}

					}

					//if change due to TC, update the phoenix sequence too
					if (kendisItem != null) {
						// May also write the new sequence to the Item document, so the log and the
						// stored item stay in step.
						changedPhoenix(kendisItem, oldSeq, changeAndOnlyLeftRightItemsMap);
					}


					// if storypoint is initial creation then consider it as change but not consider update
					if (changeAndOnlyLeftRightItemsMap.get(ItemLog.Changes.storyPoints.name()) != null) {

						// r holds the old-only value and l the new-only value. The entry is
						// dropped only when story points appear on one side and every side present
						// is 0. Example: old 0.0 and new absent gives r=0, l=null, so it is
						// dropped; absent then 5.0 is kept; 3.0 to 5.0 leaves both null, so it is
						// kept.
						Double r = (Double) entriesOnlyOnLeft.get(ItemLog.Changes.storyPoints.name());
						Double l = (Double) entriesOnlyOnRight.get(ItemLog.Changes.storyPoints.name());
						if ((r != null || l != null) && (l == null || l.equals(Double.valueOf(0)))
								&& (r == null || r.equals(Double.valueOf(0))))
							changeAndOnlyLeftRightItemsMap.remove(ItemLog.Changes.storyPoints.name());

					}

					// metaMap is never logged as a change.
					changeAndOnlyLeftRightItemsMap.remove("metaMap");

					// all changes need to be shown using separate index values for backlog otherwise single complex json loog required.
					if (item instanceof BacklogItem) {

						itemLog.setActions(changeAndOnlyLeftRightItemsMap);
						((Map) itemLog.getDetail()).remove("fields");
					} else {
						stringify = true;
					}

					changes = changeAndOnlyLeftRightItemsMap;
				}

			} else {

				// With no old state, every field of the new state counts as a change.
				itemLog.setEventType(EnumActivityType.CREATED.getCode());

				if (kendisItem != null) {
					// firstMap is null here, so changedTC writes its flags into secondMap itself.
					// A new team container with team "t" and container "c" compares "" with "c"
					// and "t", so both the containerChanged and teamChanged flags are set.
					changedTC(kendisItem, null, secondMap, secondMap);
					//not consider storypoint for initial activity except for user stories
					if(!kendisItem.getType().equals(Item.Type.UserStory.name()))
					{	
					   // Removing the key from secondMap also removes it from changes, since
					   // changes is this same map.
					   secondMap.remove(ItemLog.Changes.storyPoints.name());
					}
				}
				itemLog.setDetail(new ItemLogDetail(item).clean(null));

				//if change due to TC, update the phoenix sequence too
				if (kendisItem != null) {
					changedPhoenix(kendisItem, oldSeq, secondMap);
				}

				secondMap.remove("metaMap");


				if (item instanceof BacklogItem) {

					itemLog.setActions(secondMap);
					((Map) itemLog.getDetail()).remove("fields");

				} else {
					stringify = true;
				}

				changes = secondMap;
			}

			// For non-Item entities this stays true, so the emptiness test before saving never
			// blocks them. For Items an empty change set is saved only when popup ART fields are
			// present.
			boolean hasART = true;
			if (kendisItem != null) {
				Map<String, Object> oldFields = null;

				if (oldState != null) {
					if (oldState instanceof Item) {
						oldFields = ((Item) oldState).getFields();
					} else if (oldState instanceof BaseItem) {
						oldFields = ((BaseItem) oldState).getFields();
					}
				}

				// The Item's own "fields" map is compared into the same changes map, whichever
				// path produced it.
				KendisUtils.mapDifference(oldFields, kendisItem.getFields(), changes);
				hasART = (kendisItem.getFields() == null) ? false : (kendisItem.getFields().containsKey("popupLinkedARTs") || kendisItem.getFields().containsKey("popupUnLinkedARTs"));
			}

			if (stringify) {
				itemLog.setChanges(gson.toJson(changes));
			}
			// The id is read by field access; a null id throws and nothing is saved.
			itemLog.setItemId(pa.getPropertyValue("id").toString());

			//set item title and jiraKey, preferring the old state
			if (oldState != null && (oldState instanceof Item) && oldStateItem != null) {
				itemLog.setTitle(oldStateItem.getTitle());
				itemLog.setKey(oldStateItem.getJiraKey());
				itemLog.setScore(oldStateItem.getScore());
				itemLog.setScoreParams(oldStateItem.getScoreParams());
			} else if (item instanceof Item) {
				Item newItem = (Item) item;
				itemLog.setTitle(newItem.getTitle());
				itemLog.setKey(newItem.getJiraKey());
				itemLog.setScore(newItem.getScore());
				itemLog.setScoreParams(newItem.getScoreParams());
			}

			// update activity Source
			if (((BaseEntity) item).getSource() == 0) {
				itemLog.setActivitySource("APP");
			} else {
				itemLog.setActivitySource("WEBHOOK");
				if (item instanceof Item) {
					itemLog.setActivityBy(((Item) item).getWebHookActivityBy());
				}
			}

			// The first board of the new state is used; the old state's first board is the
			// fallback when the item was removed from all boards.
			if (pa.isReadableProperty("sessionBoards")) {
				List<SessionBoard> sessionBoards = (List<SessionBoard>) pa.getPropertyValue("sessionBoards");
				if (PropertyValidator.isValid(sessionBoards)) {
					itemLog.setSessionBoard(sessionBoards.get(0));
				} else if (oldState instanceof Item && oldStateItem != null) {
					sessionBoards = oldStateItem.getSessionBoards();
					if (PropertyValidator.isValid(sessionBoards)) {
						itemLog.setSessionBoard(sessionBoards.get(0));
					}
				}

			}

			if (pa.isReadableProperty("tenant")) {
				itemLog.setTenant(String.valueOf(pa.getPropertyValue("tenant")));
			}

			// Saving comes before mergeLogsPerDay because the ItemLogMap entries built there
			// reference this ItemLog.
			if (PropertyValidator.isValid(changes) && (!changes.isEmpty() || hasART)) {
				// Does not save eventlog into database if failed to get changes but mongoTemplate is must to save for some of those condition.
				if (mongoTemplate != null) {
					mongoTemplate.save(itemLog);

					mergeLogsPerDay(kendisItem, oldStateItem, changes);
				}

				// The cast assumes any entity that logged a teamContainers change is an Item.
				if (PropertyValidator.isValid(changes.get("teamContainers"))) {
					sendNotificaiton((Item) item, changes);
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Reduces the teamContainers diff to one entry. [A] to [A,B] records B as added. [A,B] to [A]
	 * marks the event DELETED and records B. [A] to [B] records A. removeAll prunes the list
	 * object taken from firstMap, so changedTC then reads only the removed containers on the old
	 * side.
	 */
	private void checkDiffForTC(String key, Item kendisItem, Map changeMap, MapDifference<String, Object> diffMap, Map<String, Object> firstMap, Map<String, Object> secondMap) {
		List rightValue = new ArrayList();
		List leftValue = new ArrayList();
		// A null diffs leaves both lists empty, so nothing is recorded and only changedTC runs.
		MapDifference.ValueDifference<Object> diffs = diffMap.entriesDiffering().get(key);
		if (diffs != null) {
			rightValue = (List) diffs.rightValue();
			leftValue = (List) diffs.leftValue();
		}

		//TC added: take the last one
		if (PropertyValidator.isValid(rightValue) && rightValue.size() > leftValue.size()) {
			// Assumes an added container is appended last in the new list.
			int size = rightValue.size();
			changeMap.put(key, rightValue.get(size - 1));
		} else if (PropertyValidator.isValid(leftValue)) {
			if (leftValue.size() > rightValue.size()) {  // either archive or delete
				itemLog.setEventType(EnumActivityType.DELETED.getCode());
			}
			//Not consider archived/deleted item
			leftValue.removeAll(rightValue);
			if (PropertyValidator.isValid(leftValue)) {
				changeMap.put(key, leftValue.get(0));
			}
		}

		if (kendisItem != null) {
			changedTC(kendisItem, firstMap, secondMap, changeMap);
		}
	}


	/**
	 * Acts only when the new state's type is UserStory. It compares the team and container ids of
	 * the first team container on each side, using "" for a side without one. Two empty sides
	 * therefore set no flags, while one empty side counts as a change.
	 */
	private void changedTC(Item kendisItem, Map<String, Object> firstMap, Map<String, Object> secondMap, Map changeMap) {
		if (Item.Type.UserStory.name().equals(secondMap.get("type"))) {
			
			// If Not "Deleted"
			if (!EnumActivityType.DELETED.getCode().equals(itemLog.getEventType())) {
                
				//else If TC has change then look for cell or container or both change
				String c1 = "", c2 = "", t1 = "", t2 = "";
				if (firstMap != null && firstMap.get("teamContainers") != null) {
					List old = (List) firstMap.get("teamContainers");
					if (old.size() > 0) {
						t1 = (String) (((Map) ((Map) old.get(0)).get("team")).get("id"));
						c1 = (String) (((Map) ((Map) old.get(0)).get("container")).get("id"));
					}
				}

				if (secondMap != null && secondMap.get("teamContainers") != null) {
					List neu = (List) secondMap.get("teamContainers");
					if (neu.size() > 0) {
						Map _tc = (Map) neu.get(0);
						// If team or container is missing, t2 and c2 stay "", which counts as a
						// change against any non-empty old id.
						if (_tc.containsKey("team") && _tc.containsKey("container")) {
							t2 = (String) ((Map) _tc.get("team")).get("id");
							c2 = (String) ((Map) _tc.get("container")).get("id");
						}
					}
				}

				if (!c1.equals(c2)) {
					changeMap.put(ItemLog.Changes.containerChanged.name(), true);
				}

				if (!t1.equals(t2)) {
					changeMap.put(ItemLog.Changes.teamChanged.name(), true);
				}
			} else if(!PropertyValidator.isValid(kendisItem.getTeamContainers())){
			    //Deleted with no TC left, then it shd be Container and Team Changed
				changeMap.put(ItemLog.Changes.containerChanged.name(), true);
				changeMap.put(ItemLog.Changes.teamChanged.name(), true);
			}

			// The board's containers, teams and state are loaded only when the first board lacks
			// containers or teams, so the log detail carries complete board data.
			if (PropertyValidator.isValid(kendisItem.getSessionBoards()) && kendisItem.getSessionBoards().get(0) != null && (kendisItem.getSessionBoards().get(0).getContainers() == null ||
					kendisItem.getSessionBoards().get(0).getTeams() == null) && mongoTemplate != null) {
				Query query = new Query();
				query.addCriteria(Criteria.where("id").is(kendisItem.getSessionBoards().get(0).getId()));
				SessionBoard sb = mongoTemplate.findOne(query, SessionBoard.class);
				if (PropertyValidator.isValid(sb)) {
					kendisItem.getSessionBoards().get(0).setContainers(sb.getContainers());
					kendisItem.getSessionBoards().get(0).setTeams(sb.getTeams());
					kendisItem.getSessionBoards().get(0).setState(sb.getState());

				}
			}
		}

	}

	/**
	 * Example: baseline 2.0, current 3.0, with containers: the Item document and the change map
	 * get 3.0. With no containers left, the stored sequence is set to null and removed from the
	 * detail, but the change map still records the current value. An unchanged sequence with
	 * containers writes nothing. On creation the baseline is null, so any current sequence counts
	 * as changed.
	 */
	private void changedPhoenix(Item kendisItem, Double oldSequence, Map changeMap) {
		//if change due to TC, update the phoenix sequence too
		Double max = kendisItem.getPhoenixSequence();
		if (max != null && mongoTemplate != null) {
			if (!max.equals(oldSequence) && PropertyValidator.isValid(kendisItem.getTeamContainers())) { // if sequence changed but not on archived item or removed
				Update update = new Update();
				update.set(ItemLog.Changes.phoenixSequence.name(), max);
				changeMap.put(ItemLog.Changes.phoenixSequence.name(), max);
				mongoTemplate.updateFirst(new Query(new Criteria().andOperator(Criteria.where("_id").is(((Item) item).getId()))), update, Item.class);
			} else if (!PropertyValidator.isValid(kendisItem.getTeamContainers())) { // remove phoenix sequence

				Update update = new Update();
				((HashMap) itemLog.getDetail()).remove(ItemLog.Changes.phoenixSequence.name());
				update.set(ItemLog.Changes.phoenixSequence.name(), null);
				changeMap.put(ItemLog.Changes.phoenixSequence.name(), max);
				mongoTemplate.updateFirst(new Query(new Criteria().andOperator(Criteria.where("_id").is(((Item) item).getId()))), update, Item.class);
			}
		}
	}

	/**
	 * Resolves each link's source and target item using two queries: one for the linked team
	 * containers, and one for items in them or named user stories. Lookup keys are
	 * "Feature_<tcId>" or "UserStory_<tcId>_<storyId>". A single link is appended to the given
	 * list, and the links themselves are modified by attaching the resolved items.
	 */
	private List<Map<String, Object>> setSourceAndTargetItems(ItemLink singleLink, List<ItemLink> itemLinks) {

		List<Map<String, Object>> iLinks = new ArrayList<>();
		Map<String, Object> object = null;
		List<ObjectId> ids = new ArrayList<>();
		List<ObjectId> usIds = new ArrayList<>();

		if (singleLink != null) {
			itemLinks.add(singleLink);
		}
		for (ItemLink itemLink : itemLinks) {
			// Links missing either container id add nothing to the queries but are still output,
			// without resolved items.
			if (PropertyValidator.isValid(itemLink.getSourceTeamContainerId())
					&& PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
				if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
					// new ObjectId throws on a malformed id, which aborts the whole run through
					// the outer catch.
					usIds.add(new ObjectId(itemLink.getSourceUserStoryId()));
				}
				ids.add(new ObjectId(itemLink.getSourceTeamContainerId()));

				if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
					usIds.add(new ObjectId(itemLink.getTargetUserStoryId()));
				}
				ids.add(new ObjectId(itemLink.getTargetTeamContainerId()));
			}
		}

		List<Item> items = new ArrayList<>();
		List<TeamContainer> TCs = new ArrayList<>();

		// With no template both lists stay empty, so every link is output unresolved.
		if (mongoTemplate != null) {

			Query query = new Query();
			query.addCriteria(Criteria.where("id").in(ids));
			TCs = mongoTemplate.find(query, TeamContainer.class);

			query = new Query();
			if (PropertyValidator.isValid(usIds)) {
				Criteria criteria = new Criteria();
				criteria.orOperator(Criteria.where("id").in(usIds),
						Criteria.where("teamContainers.$id").in(ids));
				query.addCriteria(criteria);
			}else {
				query.addCriteria(Criteria.where("teamContainers.$id").in(ids));	
			}
			items = mongoTemplate.find(query, Item.class);
		}

		Map<String, Item> mapItems = new HashMap<String, Item>();
		Map<String, TeamContainer> mapTCs = new HashMap<String, TeamContainer>();

		for (TeamContainer tc : TCs) {
			mapTCs.put(tc.getId(), tc);
		}

		// Inside this loop, and from the declaration below to the end of the method, the local
		// name item hides the field item.
		for (Item item : items) {
			List<TeamContainer> itcs = item.getTeamContainers();
			if (PropertyValidator.isValid(itcs)) {
				for (int j = 0; j < itcs.size(); j++) {
					if(Item.Type.UserStory.name().equals(item.getType())) {
						mapItems.put(item.getType()+"_"+itcs.get(j).getId() + "_" + item.getId(), item);
					}else {
						// A Feature is keyed by container only, so if several Features share a
						// container the last one returned wins.
						mapItems.put(item.getType()+"_"+itcs.get(j).getId(), item);
					}
					
				}
			}
		}

		Item item;
		for (ItemLink itemLink : itemLinks) {
			if (mapTCs.containsKey(itemLink.getSourceTeamContainerId())) {
				item = null;
				if(itemLink.getSourceUserStoryId() == null) {
					item = mapItems.get(Item.Type.Feature.name()+"_"+itemLink.getSourceTeamContainerId());
				}else {
					item = mapItems.get(Item.Type.UserStory.name()+"_"+itemLink.getSourceTeamContainerId()+"_"+itemLink.getSourceUserStoryId());	
				}
				if (item != null) {
					// The copy is given only the container named in the link, not all of the
					// item's containers.
					itemLink.setSourceItem(item.copyWithoutTC());
					itemLink.getSourceItem().setTeamContainers(new ArrayList<>());
					itemLink.getSourceItem().getTeamContainers().add(mapTCs.get(itemLink.getSourceTeamContainerId()));
				}
			}

			if (mapTCs.containsKey(itemLink.getTargetTeamContainerId())) {
				item = null;
				if(itemLink.getTargetUserStoryId() == null) {
					item = mapItems.get(Item.Type.Feature.name()+"_"+itemLink.getTargetTeamContainerId());
				}else {
					item = mapItems.get(Item.Type.UserStory.name()+"_"+itemLink.getTargetTeamContainerId()+"_"+itemLink.getTargetUserStoryId());
				}
				if (item != null) {
					itemLink.setTargetItem(item.copyWithoutTC());
					itemLink.getTargetItem().setTeamContainers(new ArrayList<>());
					itemLink.getTargetItem().getTeamContainers().add(mapTCs.get(itemLink.getTargetTeamContainerId()));
				}
			}
			object = new ItemLogDetail(itemLink).clean(null);
			iLinks.add(object);
		}
		return iLinks;
	}

	/**
	 * Callers must first make sure mongoTemplate is non-null.
	 */
	private Object findById( String id, Class T) {
		return mongoTemplate.findById(id, T);
	}

	/**
	 * Returns the id of the newest log for the item that has a detail. Both "not found" and any
	 * query error return null.
	 */
	private String getLastLogId(String itemId) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("detail").ne(null));
			query.addCriteria(Criteria.where("itemId").is(itemId));
			query.with(new Sort(Sort.Direction.DESC, "eventTime"));

			ItemLog lastLog = mongoTemplate.findOne(query, ItemLog.class);

			if (lastLog == null) {
				return null;
			} else {
				return lastLog.getId();
			}

		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Builds a dedup key from the kinds of change. Each ItemLogMap id is the yyyy-MM-dd day, the
	 * action prefixes and the item id, so repeating the same action on the same item on the same
	 * day reuses the id and the save replaces the earlier entry. A status change alone gives day +
	 * "_byStatus_" + itemId.
	 */
	private void mergeLogsPerDay(Item kendisItem, Item oldStateItem, Map<String, Object> changes) {
		if (changes == null || kendisItem == null || itemLog.getDetail() == null) return;

		StringBuilder actions = new StringBuilder();
		Map<String, Object> subChanges = new HashMap<>();
		boolean subActions = false;
		boolean tcAction = false;

		if (changes.get(ItemLog.Changes.archive.name()) != null) {
			actions.append(ItemLog.UniquePrefix.archive.name()).append("_");
		}

		if (changes.get(ItemLog.Changes.status.name()) != null) {
			actions.append(ItemLog.UniquePrefix.byStatus.name()).append("_");
		}

		// A team-container change also brings in child items later and, unless the change names
		// them explicitly, implies both container and team changed for those children.
		if (changes.get(ItemLog.Changes.teamContainers.name()) != null) {
			actions.append(ItemLog.UniquePrefix.byPlan.name()).append("_");
			// if plan changesd to cell then need to consider child changes
			subChanges.put(ItemLog.Changes.teamContainers.name(), true);
			subActions = true;
			tcAction = true;
		}

		if (changes.get(ItemLog.Changes.containerChanged.name()) != null) {
			actions.append(ItemLog.UniquePrefix.byC.name()).append("_");
			tcAction = true;
		} else if (changes.get(ItemLog.Changes.teamContainers.name()) != null) {

			// consider both team and container on add plan event
			subChanges.put(ItemLog.Changes.containerChanged.name(), true);
			subActions = true;
			tcAction = true;
		}

		if (changes.get(ItemLog.Changes.teamChanged.name()) != null) {
			actions.append(ItemLog.UniquePrefix.byT.name()).append("_");
			tcAction = true;
		} else if (changes.get(ItemLog.Changes.teamContainers.name()) != null) {

			// consider both team and container on add plan event
			subChanges.put(ItemLog.Changes.teamChanged.name(), true);
			subActions = true;
			tcAction = true;
		}

		if (changes.get(ItemLog.Changes.phoenixSequence.name()) != null) {
			actions.append(ItemLog.UniquePrefix.byTC.name()).append("_");
		}

		// Archiving does not add a key prefix but still triggers the board sync at the end.
		if (changes.get(ItemLog.Changes.archive.name()) != null) {
			tcAction = true;
		}
		
		if (changes.get(ItemLog.Changes.storyPoints.name()) != null && Item.Type.UserStory.name().equals(kendisItem.getType())) {
			actions.append(ItemLog.UniquePrefix.byPoints.name()).append("_");
		}

		if (changes.get(ItemLog.Changes.itemLinks.name()) != null) {
			List<HashMap<String, Object>> link = (List<HashMap<String, Object>>) ((HashMap) itemLog.getDetail()).get("itemLinks");
			if (link != null && link.size() > 0) {
				// multiple links added
				for (int i = 0; i < link.size(); i++) {
					if (i > 0) actions.append("%");
					Object id = link.get(i).get("id");
					actions.append(ItemLog.UniquePrefix.byLinks.name()).append(link.get(i).get("id")).append("_");
				}
			}
		}

		if (actions.length() > 0) {

			List<ItemLogMap> logMaps = new ArrayList();
			// SimpleDateFormat uses the JVM's default time zone, so the day boundary for merging
			// follows the server's zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String perDay = sdf.format(itemLog.getEventTime());

			//split for multi link actions
			String action[] = actions.toString().split("%");
			for (int i = 0; i < action.length; i++) {
				ItemLogMap itemLogMap = new ItemLogMap();

				itemLogMap.setId(perDay + "_" + action[i] + kendisItem.getId());
				itemLogMap.setEventTime(this.itemLog.getEventTime());
				itemLogMap.setItemLog(itemLog);
				itemLogMap.setSessionBoard(itemLog.getSessionBoard());
				itemLogMap.setTenant(itemLog.getTenant());

				logMaps.add(itemLogMap);
			}

			//Sub actions when TC moved as a Cell operation
			if (subActions && Item.Type.Feature.name().equals(kendisItem.getType())) {
				addLogsForChildChangedTC(kendisItem, oldStateItem, logMaps, subChanges, perDay);
			}

			if (itemLogMapRepository != null) itemLogMapRepository.save(logMaps);
		}


		//Remove PopUp Link
		if (kendisItem.getFields() != null) {
			Map<String, Object> linkedArts = null;
			Map<String, Object> unLinkedArts = null;

			// The popup ART entries are removed from the in-memory fields once read.
			// artRelationMap is used only when no popup linked map exists, and it is not removed.
			if (PropertyValidator.isValid(kendisItem.getFields().get("popupUnLinkedARTs"))) {
				unLinkedArts = (Map<String, Object>) kendisItem.getFields().get("popupUnLinkedARTs");
				kendisItem.getFields().remove("popupUnLinkedARTs");
			}
			if (PropertyValidator.isValid(kendisItem.getFields().get("popupLinkedARTs"))) {
				linkedArts = (Map<String, Object>) kendisItem.getFields().get("popupLinkedARTs");
				kendisItem.getFields().remove("popupLinkedARTs");
			} else if (PropertyValidator.isValid(kendisItem.getFields().get("artRelationMap"))) {
				linkedArts = (Map<String, Object>) kendisItem.getFields().get("artRelationMap");
			}

			if (PropertyValidator.isValid(linkedArts)) {
				releaseTrainService.savePiItemToBackLog(kendisItem, linkedArts, unLinkedArts);
			}
			// Any item with a fields map triggers a board sync, even when nothing about ARTs
			// changed.
			tcAction = true;
		}

		if (tcAction) {
			releaseTrainService.syncWithBoards(this.itemLog.getTenant(), kendisItem);
		}
	}


	/**
	 * Logs the move for each child of a Feature that sits in the container the Feature moved to.
	 * The changes map is the caller's sub-change map and is edited here: a flag is dropped when
	 * the new container or team matches the recorded old one. Child ItemLogs are saved here, and
	 * their maps are added to logMaps for the caller to save.
	 */
	private void addLogsForChildChangedTC(Item kendisItem, Item oldStateItem, List<ItemLogMap> logMaps, Map<String, Object> changes, String perDay) {
		try {
			List<ItemLog> subLogs = new ArrayList<>();
			StringBuilder actions = new StringBuilder();

			//When Item moved to one of Teams
			TeamContainer tc = (TeamContainer) kendisItem.getLastUpdatedValue(Item.Actions.teamContainer.name());
			if (tc != null) {

				//check whether container or team or both are changed
				if (oldStateItem != null) {
					Container c = (Container) kendisItem.getLastUpdatedValue("oldContainer");
					Team t = (Team) kendisItem.getLastUpdatedValue("oldTeam");

					if (c != null && tc.getContainer().getId().equals(c.getId())) {
						changes.remove(ItemLog.Changes.containerChanged.name());
					}

					if (t != null && tc.getTeam().getId().equals(t.getId())) {
						changes.remove(ItemLog.Changes.teamChanged.name());
					}
				}

				if (changes.get(ItemLog.Changes.teamContainers.name()) != null) {
					actions.append(ItemLog.UniquePrefix.byPlan.name()).append("_");
				}
				if (changes.get(ItemLog.Changes.containerChanged.name()) != null) {
					actions.append(ItemLog.UniquePrefix.byC.name()).append("_");
				}
				if (changes.get(ItemLog.Changes.teamChanged.name()) != null) {
					actions.append(ItemLog.UniquePrefix.byT.name()).append("_");
				}

				List<Item> childrens = new ArrayList<>();
				if (mongoTemplate != null) {
					Query query = new Query();
					query.addCriteria(Criteria.where("parent.$id").is(new ObjectId(kendisItem.getId())));
					query.addCriteria(Criteria.where("teamContainers.$id").is(new ObjectId(tc.getId())));

					// A projection loads only the fields needed for a child's log detail.
					query.fields().include("_id");
					query.fields().include("originItemId");
					query.fields().include("title");
					query.fields().include("status");
					query.fields().include("jiraKey");
					query.fields().include("jiraId");
					query.fields().include("tfsId");
					query.fields().include("tfsURL");
					query.fields().include("createdOn");
					query.fields().include("updatedOn");
					query.fields().include("dueDate");
					query.fields().include("storyPoints");
					query.fields().include("externalReferenceURL");
					query.fields().include("createdBy");
					query.fields().include("duplicateOfId");
					query.fields().include("type");

					childrens = mongoTemplate.find(query, Item.class);
				}

				List<TeamContainer> tcs = new ArrayList<>();
				tcs.add(tc);

				for (Item us : childrens) {
					us.setSessionBoards(kendisItem.getSessionBoards());
					us.setTeamContainers(tcs);
					us.setParent(kendisItem);

					ItemLog log = new ItemLog(ObjectId.get().toString());

					log.setEventTime(this.eventTime);
					log.setItemId(us.getId());
					// item is the field, so child logs carry the parent entity's class name, not
					// the child's.
					log.setItemType(item.getClass().getSimpleName());
					log.setEventType(EnumActivityType.UPDATED.getCode());
					log.setChanges(gson.toJson(changes));
					// Requires the Feature to have at least one session board; otherwise the
					// exception is logged below and no child logs are saved.
					log.setSessionBoard(kendisItem.getSessionBoards().get(0));
					log.setTenant(kendisItem.getTenant());
					log.setActivitySource("APP");
					log.setDetail(new ItemLogDetail(us).clean(null));

					ItemLogMap itemLogMap = new ItemLogMap();
					itemLogMap.setId(perDay + "_" + actions.toString() + us.getId());
					itemLogMap.setEventTime(log.getEventTime());
					itemLogMap.setItemLog(log);
					itemLogMap.setSessionBoard(log.getSessionBoard());
					itemLogMap.setTenant(log.getTenant());

					logMaps.add(itemLogMap);

					subLogs.add(log);
				}
				childrens.clear();
			}

			if (itemLogRepository != null) {
				itemLogRepository.save(subLogs);
			}
		} catch (Exception e) {
			LOGGER.error("FAILED: addLogsForChildChangedTC : " + StringUtils.getTraceString(e) + "\n ");
		}

	}

	/**
	 * Runs only when the teamContainers change is a single map. Gson turns JSON arrays into lists,
	 * so the whole list stored on creation has "List" in its class name and is skipped. For user
	 * stories the item's first current container replaces the id from the change.
	 */
	private void sendNotificaiton(Item kendisItem, Map<String, Object> changes) {

		try {
			Object teamContainerMap = changes.get("teamContainers");

			if (teamContainerMap.getClass().getName().indexOf("List") <= -1) {  //single TC change, not a list
				Map<String, Object> tc = (Map<String, Object>) teamContainerMap;
				String id = (String) tc.get("id");
				if (PropertyValidator.isValid(kendisItem.getTeamContainers()) && kendisItem.getType().equals(Item.Type.UserStory.name())) {
					id = kendisItem.getTeamContainers().get(0).getId();
				}
				HashMap<String, Object> requestMap = new HashMap<String, Object>();
				List<ItemLink> AllLinks = itemLinkRepository
						.findBySourceTeamContainerIdOrTargetTeamContainerId(id, id);
				ArrayList<Notification> emailNotificationList = new ArrayList<>();

				if (PropertyValidator.isValid(kendisItem.getContainer()) && PropertyValidator.isValid(kendisItem.getTeam())) {
					// Queues dependency notifications for every link that touches that container,
					// and only when the item has both a container and a team.
					for (int i = 0; i < AllLinks.size(); i++) {
						ItemLink link = AllLinks.get(i);
						requestMap.put("oldStateItem", kendisItem);
						notificationService.createMeta(link, requestMap);
						ArrayList<HashMap<String, Object>> emailsMap = new ArrayList<>();
						emailsMap = notificationService.dataJsonForEmail(link, link, requestMap);

						for (int j = 0; j < emailsMap.size(); j++) {
							Map<String, List<String>> emailRecipientMap = new HashMap<>();
							emailRecipientMap = (Map<String, List<String>>) emailsMap.get(j).get("emailRecipientMap");
							if (PropertyValidator.isValid(emailRecipientMap)) {
								String loggedInUser = itemLog.getActivityBy();
								if (PropertyValidator.isValid(loggedInUser)) {
									emailsMap.get(j).put("loggedInUser", loggedInUser);
								}
								String subject = notificationService.getEmailSubject(emailsMap.get(j));
								// Counts recipients across all groups: {to:[], cc:["x"]} sums to
								// 1, so a notification is created.
								if (emailRecipientMap.values().stream().mapToInt(List::size).sum() > 0) {
									Notification notification = new Notification(emailsMap.get(j).get("groupingSubject").toString(), subject,
											Notification.ItemType.ItemLink, "dependency_onCellChange_template", emailRecipientMap, emailsMap.get(j));
									emailNotificationList.add(notification);
								}
							}
						}
						if (PropertyValidator.isValid(emailNotificationList)) {
							notificationReposiotory.save(emailNotificationList);
						}
					}
				}
			}
		} catch (Exception ex) {
			LOGGER.error("FAILED: sendNotificaiton " + StringUtils.getTraceString(ex) + "\n ");
		}

	}

}
