/*
 * Serves conversations, watchers, action points, check-ins, rendered histories and linked-item
 * lookups for base items and backlog items, storing them in MongoDB through repositories, a
 * MongoTemplate and raw aggregation pipelines. Conversation reads, writes and deletes first pass a
 * tenant guard that compares the referenced entity's tenant with the current company's tenant.
 * Save paths hand notification emails to an executor or a new thread, so callers do not wait for
 * mail. History methods merge log documents, sort them by time and render HTML fragments, newest
 * first. Linked-item methods resolve stored links to items on the sessions' active boards, first
 * by id, then by external key.
 */
package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.ActionPoint;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.repository.ActionPointRepository;
import com.bradevan.safe.persistence.repository.BacklogItemLogRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.EntityUpdateHistoryRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import java.util.Iterator;
import java.util.Map;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.EntityUpdateHistory;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;
import java.util.Collection;
import java.util.LinkedList;
import com.mongodb.AggregationOptions;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.utils.DBUtils;
import java.util.Arrays;
import com.google.common.collect.Sets;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import java.util.concurrent.TimeUnit;
import org.springframework.web.bind.annotation.RequestBody;
import com.bradevan.safe.persistence.entity.BacklogItemLog;
import com.bradevan.safe.persistence.entity.Scrum;
import com.bradevan.safe.persistence.entity.ScrumOfScrums;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Board;
import java.util.Objects;
import java.util.stream.Stream;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Registered under the bean name "ExternalEntitiesService". Every collaborator arrives by field
 * injection, and apart from the logger the class keeps no other fields, so each public method
 * works only on its arguments, the user context and the stores.
 */
@Component(value="ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService{

	@Autowired
	private ConversationRepository conversationRepository;

	@Autowired
	private WatcherRepository watcherRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private GroupRepository groupRepository;
	@Autowired
	private ItemLogRepository itemLogRepository;

	@Autowired
	private EntityUpdateHistoryRepository entityUpdateHistoryRepository;
	@Autowired
	private StatusRepository statusRepository;
	/**
	 * Used directly for hand-built Query lookups and counts, and for getCollection access when
	 * running aggregation pipelines.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private SessionRepository sessionRepository;
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;
	
	@Autowired
	private	BaseItemRepository baseItemRepository;
	
	@Autowired
	private NotificationRepository notificationRepository;
	
	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;
	
	/**
	 * Calls made through this field reach the bean the container supplies for
	 * ExternalEntitiesService rather than going through this; sendEmailToWatchersAndResponsible
	 * fetches watchers through it.
	 */
	@Autowired
    private ExternalEntitiesService externalEntitiesService;
	
	@Autowired
	private	ItemTypeRepository itemTypeRepository;
	
	@Autowired
	private	ItemTypeSchemeRepository itemTypeSchemeRepository;
	
	@Autowired
	private	FieldTemplateRepository fieldTemplateRepository;
	
	@Autowired
	private NotificationService notificationService;
	
	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private BacklogItemLogRepository backlogItemLogRepository;

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

    /**
     * Runs the conversation notification emails of saveConversation, so the request returns
     * without waiting for mail; failures inside those tasks are logged or left to the executor.
     */
    @Autowired
	@Qualifier("notificationTaskExecutor")
	private TaskExecutor notificationTaskExecutor;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

	/**
	 * Supplies findAndMapItemsByParent, which returns child items grouped by parent id for the
	 * batch story-point calculation.
	 */
	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;
	@Autowired
	private FieldsRepository fieldsRepository;
	
	@Autowired
	private ActionPointRepository actionPointRepository;

	@Autowired
	private TeamRepository teamRepository;
	/**
	 * Tenant-boundary guard. Verifies that the referenced BaseItem / BacklogItem
	 * belongs to the currently authenticated tenant. Throws {@link SecurityException}
	 * if the caller tries to read or attach to an entity from a different tenant.
	 */
	private void assertEntityTenant(String entityType, String entityId) {
		// A blank type or id ends the check without error, so an input that names no entity is not
		// tenant-checked here.
		if (!PropertyValidator.isValid(entityType) || !PropertyValidator.isValid(entityId)) {
			return; // nothing to check
		}
		String currentTenant = null;
		// Reading the context can fail at any step; the exception is swallowed and the tenant
		// simply stays null.
		try {
			if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
				currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			}
		} catch (Exception e) {
			// fall through to the fail-closed block below
		}
		if (!PropertyValidator.isValid(currentTenant)) {
			throw new SecurityException("No authenticated tenant context");
		}
		String entityTenant = null;
		// Only "BaseItem" and "BacklogItem" can be resolved. Each is loaded by id and an unknown
		// id throws, so a missing entity is treated like a foreign one; any other type name throws
		// as unsupported.
		if ("BaseItem".equals(entityType)) {
			com.bradevan.safe.persistence.entity.BaseItem item =
				baseItemRepository.findOne(entityId);
			if (item == null) throw new SecurityException("Entity not found");
			entityTenant = item.getTenant();
		} else if ("BacklogItem".equals(entityType)) {
			com.bradevan.safe.persistence.entity.BacklogItem item =
				backlogItemRepository.findById(entityId);
			if (item == null) throw new SecurityException("Entity not found");
			entityTenant = item.getTenant();
		} else {
			throw new SecurityException("Unsupported entityType: " + entityType);
		}
		// An entity without a tenant fails too; only an exact, case-sensitive match with the
		// current tenant passes.
		if (!PropertyValidator.isValid(entityTenant) || !entityTenant.equals(currentTenant)) {
			throw new SecurityException("Cross-tenant access denied for " + entityType + ":" + entityId);
		}
	}

	/**
	 * The check uses the entity reference stored on the conversation in the database, not the one
	 * in the caller's input. A blank id returns without a check; an unknown id throws.
	 */
	private void assertConversationTenant(String conversationId) {
		if (!PropertyValidator.isValid(conversationId)) {
			return;
		}
		Conversation existing = conversationRepository.findOne(conversationId);
		if (existing == null) {
			throw new SecurityException("Conversation not found");
		}
		assertEntityTenant(existing.getEntityType(), existing.getEntityId());
	}

	/**
	 * Creates a conversation when the input has no id, and otherwise edits the text of the stored
	 * one; then queues notification emails. Returns the saved conversation, or null when anything
	 * inside the try fails. Creating on an objective or key result mails the creator and watchers
	 * and, separately, the mentioned users; creating on a backlog item mails only mentioned users;
	 * editing mails only mentioned users of objectives and key results.
	 */
	@Override
	public Conversation saveConversation(Conversation inputConversation) {
		// block cross-tenant conversation attach
		assertEntityTenant(inputConversation.getEntityType(), inputConversation.getEntityId());
		// The tenant check sits before this try, so its SecurityException reaches the caller,
		// while failures inside the try end in a null return.
		try {
			// A set, so a creator and a watcher with the same address are mailed once.
			Set<String> recepientEmails = new HashSet<>();
			if(!PropertyValidator.isValid(inputConversation.getId())) {
				
				// When a logged-in user with an id exists, the conversation is attributed to that
				// user as an id-only reference, replacing any user in the input; otherwise the
				// input's user is kept.
				if(PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().getLoggedInUser()!=null) {
					User principal=UserContextUtil.getUserContext().getLoggedInUser();
		        	if(PropertyValidator.isValid(principal.getId())) {
		        		inputConversation.setUser(new User(principal.getId()));
		        	}
		        }
				Conversation savedConversation = conversationRepository.save(inputConversation);
				// After saving, the id-only user on the returned object is swapped for basic user
				// info so the response carries display data; the stored document is not saved
				// again and keeps the reference as written.
				if(savedConversation.getUser()!=null && PropertyValidator.isValid(savedConversation.getUser().getId())) {
					User user = userRepository.findBasicUserInfoById(savedConversation.getUser().getId());
					if(user!=null) {
						savedConversation.setUser(user);
					}
				}
				if(inputConversation.getEntityType().equals("BaseItem")) {
					com.bradevan.safe.persistence.entity.BaseItem item = baseItemRepository.findOne(inputConversation.getEntityId());
					// Only objectives and key results trigger emails for base items; conversations
					// on other base-item types are saved without mail.
					if(item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE.getCode()) || item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
						try {
							// The item's createdBy value is added as a recipient alongside the
							// watchers' email addresses.
							recepientEmails.add(item.getCreatedBy());
							HashMap<String,String> watcherSearchCriteria = new HashMap<String,String>();
							watcherSearchCriteria.put("entityId", item.getId());
							watcherSearchCriteria.put("entityType", "BaseItem");
							List<Watcher> watchers = fetchWatchers(watcherSearchCriteria);
							for (Watcher watcher : watchers) { 
								if (PropertyValidator.isValid(watcher.getUser())) {
									recepientEmails.add(watcher.getUser().getEmail());
								}
							}
							ArrayList<String> taggedEmails = new ArrayList<>();
							// Mentioned addresses are removed from the general list so a tagged
							// person gets the mention email instead of both. For example, creator
							// a and watcher b with mentions [b] send the comment email to a and
							// the mention email to b.
							if (PropertyValidator.isValid(inputConversation.getMentions())) {
								taggedEmails.addAll(inputConversation.getMentions());
								recepientEmails.removeAll(taggedEmails);
							}
							// Reduces mention markup to its first captured part, so "Hi ~~[~Ann~]
							// [-u1-]~~" becomes "Hi Ann"; the other branches use the same pattern.
							String cleanText = savedConversation.getText().replaceAll("~~\\[~(.*?)~\\]\\s*\\[-(.*?)-\\]~~", "$1").trim();
							HashMap<String,Object> conversationEmailContent = new HashMap<>();
							conversationEmailContent.put("text", cleanText);
							conversationEmailContent.put("key", item.getKey());
							conversationEmailContent.put("title", item.getTitle());
							// The label sets the wording of the email: "Key Result" for key
							// results, "Objective" for every other item reaching this point.
							String itemTypeLabel = item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()) ? "Key Result" : "Objective";
							// Skipped when removing the mentions left nobody to mail.
							if(PropertyValidator.isValid(recepientEmails)) {
								HashMap<String,Object> commentEmailContent = new HashMap<>();
								commentEmailContent.put("conversation",conversationEmailContent);
								commentEmailContent.put("changeDescription","There is a new comment added to the " + itemTypeLabel.toLowerCase());
								// The recipient set is copied when the task runs; nothing changes
								// it after this point, so the copy holds what was built above.
								notificationTaskExecutor.execute(() -> {
									try {
										notificationService.emailOnObjectiveCreation(commentEmailContent, item.getTitle(), item.getKey(), new ArrayList<>(recepientEmails), "Conversation", itemTypeLabel);
									} catch (Exception inner) {
										LOGGER.error("[notify] comment email failed for " + itemTypeLabel + " " + item.getKey(), inner);
									}
								});
							}
							if (PropertyValidator.isValid(taggedEmails)) {
								// Read on the calling thread, before the task is queued.
								String taggedBy = UserContextUtil.getUserContext().getLoggedInUser().getFullName();
								HashMap<String,Object> tagEmailContent = new HashMap<>();
								// conversationEmailContent is the same map object already placed
								// in commentEmailContent, so this taggedBy entry is visible in the
								// content of both emails.
								conversationEmailContent.put("taggedBy", taggedBy);
								tagEmailContent.put("conversation",conversationEmailContent);
								tagEmailContent.put("title",item.getTitle());
								tagEmailContent.put("key",item.getKey());
								notificationTaskExecutor.execute(() -> {
									try {
										notificationService.emailOnConversationTag(tagEmailContent,item.getTitle(),item.getKey(),taggedEmails,itemTypeLabel);
									} catch (Exception inner) {
										LOGGER.error("[notify] mention email failed for " + itemTypeLabel + " " + item.getKey(), inner);
									}
								});
							}
						}
						catch(Exception ex) {
							LOGGER.error(ex.getStackTrace().toString());
						}
						
					}
				} else if ("BacklogItem".equals(inputConversation.getEntityType())
					&& PropertyValidator.isValid(inputConversation.getMentions())) {
					// Backlog-item conversations reach this branch only when mentions are present;
					// their creator and watchers get no email.
					try {
						com.bradevan.safe.persistence.entity.BacklogItem bi =
							backlogItemRepository.findById(inputConversation.getEntityId());
						if (bi != null) {
							java.util.List<String> taggedEmails = new java.util.ArrayList<>(inputConversation.getMentions());
							// A null text gives an empty body rather than failing.
							String cleanText = savedConversation.getText() != null
								? savedConversation.getText().replaceAll("~~\\[~(.*?)~\\]\\s*\\[-(.*?)-\\]~~", "$1").trim()
								: "";
							// Shown as the tagger when no logged-in user or full name is
							// available; errors while reading the context are ignored.
							String taggedBy = "Someone";
							try {
								if (UserContextUtil.getUserContext() != null
									&& UserContextUtil.getUserContext().getLoggedInUser() != null
									&& UserContextUtil.getUserContext().getLoggedInUser().getFullName() != null) {
									taggedBy = UserContextUtil.getUserContext().getLoggedInUser().getFullName();
								}
							} catch (Exception ignored) {}
							// The key shown in the email prefers kendisKey, then almKey, then the
							// raw id.
							String itemKey = bi.getKendisKey() != null ? bi.getKendisKey()
								: (bi.getAlmKey() != null ? bi.getAlmKey() : bi.getId());
							java.util.HashMap<String, Object> conversationEmailContent = new java.util.HashMap<>();
							conversationEmailContent.put("text", cleanText);
							conversationEmailContent.put("key", itemKey);
							conversationEmailContent.put("title", bi.getTitle());
							conversationEmailContent.put("taggedBy", taggedBy);
							java.util.HashMap<String, Object> tagEmailContent = new java.util.HashMap<>();
							tagEmailContent.put("conversation", conversationEmailContent);
							tagEmailContent.put("title", bi.getTitle());
							tagEmailContent.put("key", itemKey);
							java.lang.String fItemKey = itemKey;
							java.lang.String fTitle = bi.getTitle();
							notificationTaskExecutor.execute(() -> {
								try {
									// The fixed label "Item" takes the place of the objective or
									// key-result label used for base items.
									notificationService.emailOnConversationTag(tagEmailContent, fTitle, fItemKey, taggedEmails, "Item");
								} catch (Exception inner) {
									LOGGER.error("emailOnConversationTag (BacklogItem) failed", inner);
								}
							});
						}
					} catch (Exception ex) {
						LOGGER.error("BacklogItem mention email error", ex);
					}
				}
				// Returned as soon as the save succeeds; the email tasks may still be running, and
				// their failures do not affect the result.
				return savedConversation;
			}
			else {
				// the stored conversation must belong to the current tenant as well
				assertConversationTenant(inputConversation.getId());
				// The tenant check just above is inside the outer try, so a mismatch is caught and
				// the method returns null instead of throwing. Only the text is then copied onto
				// the stored conversation; other input fields are ignored, although the input's
				// entityType and entityId still drive the emails below.
				Conversation conversation = conversationRepository.findOne(inputConversation.getId());
				conversation.setText(inputConversation.getText());
				Conversation savedConversation = conversationRepository.save(conversation);
				// An edit sends no comment email to creator or watchers, only a mention email when
				// the input carries mentions.
				if (inputConversation.getEntityType().equals("BaseItem")) {
					com.bradevan.safe.persistence.entity.BaseItem item = baseItemRepository
							.findOne(inputConversation.getEntityId());
					if ((item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE.getCode())
							|| item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()))
							&& PropertyValidator.isValid(inputConversation.getMentions())) {
						try {
							String cleanText = savedConversation.getText()
									.replaceAll("~~\\[~(.*?)~\\]\\s*\\[-(.*?)-\\]~~", "$1").trim();
							String taggedBy = UserContextUtil.getUserContext().getLoggedInUser().getFullName();
							HashMap<String, Object> tagEmailContent = new HashMap<>();
							HashMap<String, Object> conversationEmailContent = new HashMap<>();
							conversationEmailContent.put("text", cleanText);
							conversationEmailContent.put("key", item.getKey());
							conversationEmailContent.put("title", item.getTitle());
							conversationEmailContent.put("taggedBy", taggedBy);
							tagEmailContent.put("conversation", conversationEmailContent);
							tagEmailContent.put("title", item.getTitle());
							tagEmailContent.put("key", item.getKey());
							String itemTypeLabel = item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()) ? "Key Result" : "Objective";
							// This task has no try/catch of its own, so an exception from the mail
							// call is left to the executor.
							notificationTaskExecutor.execute(() -> notificationService.emailOnConversationTag(tagEmailContent,
									item.getTitle(), item.getKey(), new ArrayList<>(inputConversation.getMentions()), itemTypeLabel));
						}
						catch (Exception ex) {
							LOGGER.error(ex.getStackTrace().toString());
						}
					}
				}
				return savedConversation;
			}
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
		}
		// Reached only after the outer catch has logged a failure.
		return null;
	}
	
	
	/**
	 * Toggles a reaction: a stored conversation with the same user, text, type and entity is
	 * deleted and null is returned; otherwise the input is saved and returned. Sending the same
	 * reaction twice therefore adds it and then removes it.
	 */
	@Override
	public Conversation saveEmojiConversation(Conversation inputConversation) throws Exception {
		// block cross-tenant emoji attach
		assertEntityTenant(inputConversation.getEntityType(), inputConversation.getEntityId());
		// The tenant check above is outside this try, so it propagates unchanged; other failures
		// are logged and rethrown.
		try {
			Conversation savedEmojiConversation = conversationRepository.findByUserAndTextAndConversationTypeAndEntityTypeAndEntityId(
					inputConversation.getUser(), 
					inputConversation.getText(),	
					inputConversation.getConversationType(),
					inputConversation.getEntityType(),
					inputConversation.getEntityId());
			if(PropertyValidator.isValid(savedEmojiConversation)) {
				conversationRepository.delete(savedEmojiConversation.getId());
				savedEmojiConversation = null;
			}
			else {
				savedEmojiConversation = conversationRepository.save(inputConversation);
			}
			return savedEmojiConversation;
		} 
		catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			throw e;
		}
	}

	/**
	 * entityId may be one String or a list of ids. Returns the matching conversations, an empty
	 * list when the tenant guard blocks the request, or null on any other failure.
	 */
	@Override
	public List<Conversation> fetchConversation(HashMap<String, Object> requestBody) {

		List<Conversation> savedConversation = null;	
		try {
			String entityType = (String) requestBody.get("entityType");
			if (requestBody.get("entityId") instanceof String) {
				String entityId = (String) requestBody.get("entityId");
				// block cross-tenant conversation fetch
				assertEntityTenant(entityType, entityId);
				String conversationType = (String) requestBody.get("conversationType");
				// Only an explicit "Emoji" type, in any case, lists reactions; every other value,
				// including none, asks for conversations whose conversationType is null, which
				// keeps reactions out of the comment list.
				if (PropertyValidator.isValid(conversationType) && conversationType.equalsIgnoreCase("Emoji")) {
					savedConversation = conversationRepository.findByEntityTypeAndEntityIdAndConversationType(entityType,
							entityId, conversationType);
				} else {
					savedConversation = conversationRepository.findByEntityTypeAndEntityIdAndConversationType(entityType,
							entityId, null);
				}
			} else {
				// Any non-String value is cast to a list; a value of another type fails the cast,
				// and the catch below returns null.
				List<String> ids = (List<String>) requestBody.get("entityId");
				// reject a batch that mixes in any entity from another tenant
				if (ids != null && !ids.isEmpty()) {
					assertEntityTenantBatch(entityType, ids);
				}
				// A null or empty id list reaches this query without passing the batch guard.
				savedConversation = conversationRepository.findByEntityTypeAndEntityIdIn(entityType, ids);
			}
		} catch (SecurityException se) {
			// A blocked request returns an empty list while other failures return null, so callers
			// can tell the two apart.
			LOGGER.warn("[tenant-guard] fetchConversation blocked: " + se.getMessage());
			return java.util.Collections.emptyList();
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
		return savedConversation;
	}
	
	/**
	 * Counts with the same filters as fetchConversation. A blocked request returns 0 and any other
	 * failure returns null.
	 */
	@Override
	public Long fetchConversationCount(HashMap<String, Object> requestBody) {

		Long savedConversationCount = null;	
		try {
			String entityType = (String) requestBody.get("entityType");
			if (requestBody.get("entityId") instanceof String) {
				String entityId = (String) requestBody.get("entityId");
				// block cross-tenant conversation count
				assertEntityTenant(entityType, entityId);
				String conversationType = (String) requestBody.get("conversationType");
				if (PropertyValidator.isValid(conversationType) && conversationType.equalsIgnoreCase("Emoji")) {
					savedConversationCount = conversationRepository.countByEntityTypeAndEntityIdAndConversationType(entityType,
							entityId, conversationType);
				} else {
					savedConversationCount = conversationRepository.countByEntityTypeAndEntityIdAndConversationType(entityType,
							entityId, null);
				}
			} else {
				List<String> ids = (List<String>) requestBody.get("entityId");
				// reject a batch that mixes in any entity from another tenant
				if (ids != null && !ids.isEmpty()) {
					assertEntityTenantBatch(entityType, ids);
				}
				savedConversationCount = conversationRepository.countByEntityTypeAndEntityIdIn(entityType, ids);
			}
		} catch (SecurityException se) {
			LOGGER.warn("[tenant-guard] fetchConversationCount blocked: " + se.getMessage());
			return Long.valueOf(0L);
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
		return savedConversationCount;
	}

	/**
	 * Batch tenant-guard for {@link #fetchConversation(java.util.HashMap)} /
	 * {@link #fetchConversationCount(java.util.HashMap)} when the client sends
	 * many {@code entityId}s at once.
	 * <p>
	 * Every non-blank id must resolve to an entity of the current tenant;
	 * a foreign or unknown id fails the whole batch.
	 */
	private void assertEntityTenantBatch(String entityType, List<String> entityIds) {
		if (!PropertyValidator.isValid(entityType) || entityIds == null || entityIds.isEmpty()) {
			return;
		}
		String currentTenant = null;
		try {
			if (UserContextUtil.getUserContext() != null
				&& UserContextUtil.getUserContext().getCurrentCompany() != null) {
				currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			}
		} catch (Exception e) {
			// fail closed
		}
		if (!PropertyValidator.isValid(currentTenant)) {
			throw new SecurityException("No authenticated tenant context");
		}
		java.util.Set<String> seenIds = new java.util.HashSet<>();
		// Each entity type is loaded with a single findByIdIn query instead of one lookup per id.
		if ("BaseItem".equals(entityType)) {
			List<com.bradevan.safe.persistence.entity.BaseItem> items = baseItemRepository.findByIdIn(entityIds);
			if (items == null) {
				items = java.util.Collections.emptyList();
			}
			for (com.bradevan.safe.persistence.entity.BaseItem it : items) {
				if (it == null || it.getId() == null) {
					continue;
				}
				seenIds.add(it.getId());
				// An item with a null tenant fails here, since currentTenant is known to be
				// non-blank at this point.
				if (!currentTenant.equals(it.getTenant())) {
					throw new SecurityException("Cross-tenant access denied for BaseItem:" + it.getId());
				}
			}
		} else if ("BacklogItem".equals(entityType)) {
			List<com.bradevan.safe.persistence.entity.BacklogItem> items = backlogItemRepository.findByIdIn(entityIds);
			if (items == null) {
				items = java.util.Collections.emptyList();
			}
			for (com.bradevan.safe.persistence.entity.BacklogItem it : items) {
				if (it == null || it.getId() == null) {
					continue;
				}
				seenIds.add(it.getId());
				if (!currentTenant.equals(it.getTenant())) {
					throw new SecurityException("Cross-tenant access denied for BacklogItem:" + it.getId());
				}
			}
		} else {
			throw new SecurityException("Unsupported entityType: " + entityType);
		}
		// blank ids are skipped; any other id that matched no entity is rejected
		for (String id : entityIds) {
			// For example, ids ["a", "", "b"] where only "a" exists and belongs to the tenant pass
			// the blank id and then throw for "b".
			if (PropertyValidator.isValid(id) && !seenIds.contains(id)) {
				throw new SecurityException("Entity not found");
			}
		}
	}

	/**
	 * Deletes by id after checking the stored conversation's tenant. A blocked request and any
	 * other failure are both only logged; nothing is thrown or returned. A blank id skips the
	 * check and goes straight to the repository.
	 */
	@Override
	public void deleteConversation(String conversationId) {

		try {
			// block cross-tenant conversation deletion
			assertConversationTenant(conversationId);
			conversationRepository.delete(conversationId);
		} catch (SecurityException se) {
			LOGGER.warn("[tenant-guard] deleteConversation blocked: " + se.getMessage());
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return;
		}
	}

	/**
	 * Inserts the input as given when it has no id. Otherwise loads the stored action point and
	 * copies only title, value and sequence, each only when PropertyValidator accepts the new
	 * value, so fields left out keep their stored values.
	 */
	@Override
	public ActionPoint saveActionPoint(ActionPoint inputActionPoint) throws Exception {
		
		if(!PropertyValidator.isValid(inputActionPoint.getId())) {
			return actionPointRepository.save(inputActionPoint);
		}
		else {
			ActionPoint actionPoint = actionPointRepository.findOne(inputActionPoint.getId());
			if (PropertyValidator.isValid(inputActionPoint.getTitle())) {
				actionPoint.setTitle(inputActionPoint.getTitle());
			}
			if (PropertyValidator.isValid(inputActionPoint.getValue())) {
				actionPoint.setValue(inputActionPoint.getValue());
			}
			if (PropertyValidator.isValid(inputActionPoint.getSequence())) {
				actionPoint.setSequence(inputActionPoint.getSequence());
			}
			actionPoint = actionPointRepository.save(actionPoint);
			return actionPoint;		
	}
	}

	
    /**
     * As in fetchConversation, entityId may be one String or a list; the list form uses the ...In
     * finder. Errors propagate to the caller.
     */
    @Override
    public List<ActionPoint> fetchActionPoints(HashMap<String, Object> requestBody) throws Exception {
        List<ActionPoint> savedActionPoints;

        if (requestBody.get("entityId") instanceof String) {
            savedActionPoints = actionPointRepository.findByEntityTypeAndEntityId((String) requestBody.get("entityType"),
                    (String) requestBody.get("entityId"));
        } else {
            savedActionPoints = actionPointRepository.findByEntityTypeAndEntityIdIn((String) requestBody.get("entityType"),
                    (List<String>) requestBody.get("entityId"));
        }


        return savedActionPoints;
    }

    @Override
    public void deleteActionPoint(String actionPointId) throws Exception {
        actionPointRepository.delete(actionPointId);
    }

    /**
     * Returns the check-in under "checkIn", the check-in item type scheme under "scheme" when the
     * check-in's relation resolves, and its creator under "usersByUsername"; an unknown id yields
     * only an "error" entry.
     */
    @Override
    public HashMap<String, Object> fetchCheckIn(String checkInId) {
        HashMap<String, Object> response = new HashMap<String, Object>();
        BaseItem baseItem = baseItemRepository.findById(checkInId);
        if (PropertyValidator.isValid(baseItem)) {
            response.put("checkIn", baseItem);

            // Get scheme details
            String relationId = null;
            // Take the first related item from the map of relations
            for(Iterator<Map.Entry<String, BaseItemLink>> it = baseItem.getRelationMap().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, BaseItemLink> entry = it.next();
                relationId = entry.getKey();
                break;
            }
            // Only the key of the first map entry was taken; which entry comes first depends on
            // the iteration order of the map the entity holds.
            if(PropertyValidator.isValid(relationId)) {
                // The relation id is tried as a workspace, then a base item, then a session; each
                // later lookup runs only when the earlier ones found nothing.
                WorkSpace ws = workSpaceRepository.findOne(relationId);
                BaseItem batch = new BaseItem();
                Session session = new Session();
                if(!PropertyValidator.isValid(ws)) {
                    batch = baseItemRepository.findOne(relationId);
                    if (!PropertyValidator.isValid(batch)) {
                        session = sessionRepository.findOne(relationId);
                    }
                }
                if(PropertyValidator.isValid(ws) || PropertyValidator.isValid(batch) || PropertyValidator.isValid(session)) {
                    // The scheme is the same check-in scheme whichever kind of relation matched;
                    // the relation only decides whether it is returned.
                    ItemType checkInItemType = itemTypeRepository.findByTitle(EnumKendis.CHECK_IN.getCode());
                    ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(checkInItemType);
                    response.put("scheme", itemTypeScheme);
                }
            }

            // createdBy is looked up as a username, so the map holds at most one entry, keyed by
            // that user's stored userName.
            User user = userRepository.findByUserName(baseItem.getCreatedBy());
            Map<String, User> usersByUsername = new HashMap<>();
            if(PropertyValidator.isValid(user)) {
                usersByUsername.put(user.getUserName(), user);
            }

            if (PropertyValidator.isValid(usersByUsername)) {
                response.put("usersByUsername", usersByUsername);
            }
        } else {
            response.put("error", "Invalid check in Id");
        }
        return response;
    }

    /**
     * Expects "entityType" and "entityId" keys; returns null when the repository call fails.
     */
    @Override
    public List<Watcher> fetchWatchers(HashMap<String, String> requestBody){
        List<Watcher> savedWatchers;
        try {
            savedWatchers = watcherRepository.findByEntityTypeAndEntityId(requestBody.get("entityType"), requestBody.get("entityId"));
        }catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
            return null;
        }
        return savedWatchers;
    }

    /**
     * Builds unsaved Watcher objects for a search: users of the current company whose full name
     * contains the text, ignoring case, kept only when their membership in that company is active,
     * followed by groups whose title contains the text. Groups are not filtered by company.
     * Returns null on failure.
     */
    @Override
    public List<Watcher> getWatchersByTitleSearch(String title) {
        List<Watcher> watchers;
        try {
            watchers = new ArrayList<Watcher>();
            List<User> users = userRepository.findByUserCompanies_Company_IdAndFullNameContainingIgnoreCase(UserContextUtil.getUserContext().getCurrentCompany().getId(),title);
            for (User user : users) {
                if(isLoggedInCompanyUser(user)){
                    Watcher watcher = new Watcher();
                    watcher.setUser(user);
                    watchers.add(watcher);
                }
            }
            List<Group> groups;
            groups = groupRepository.findByTitleContainingIgnoreCase(title);
            for (Group group : groups) {
                Watcher watcher = new Watcher();
                watcher.setGroup(group);
                watchers.add(watcher);
            }
        } catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
            return null;
        }
        return watchers;
    }

    @Override
    public Watcher saveWatcher(Watcher inputWatcher) {
        Watcher savedWatcher;
        try {
            savedWatcher = watcherRepository.save(inputWatcher);
        } catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
            return null;
        }
        return savedWatcher;
    }

    /**
     * Adds watchers by email and returns only the newly created ones. For example, emails [a, b]
     * where a already watches the entity save one watcher, for b. Addresses that match no user are
     * dropped without notice.
     */
    @Override
    public List<Watcher> saveWatchers(List<String> inputWatchers, String entityId, String entityType) {
        List<Watcher> newWatchers;
        try {
            List<User> usersForWatchers = userRepository.findByEmailIn(inputWatchers);
            List<Watcher> savedWatchers = watcherRepository.findByEntityTypeAndEntityIdAndUserIn(entityType, entityId, usersForWatchers);

            List<Watcher> watchers = new ArrayList<Watcher>();
            for (User watcher : usersForWatchers) {
                // Existing watchers of the entity are matched by the user's email address.
                Boolean watcherExists = savedWatchers.stream().filter(o -> o.getUser().getEmail().equals(watcher.getEmail())).findFirst().isPresent();
                if(!watcherExists) {
                    Watcher newWatcher = new Watcher();
                    newWatcher.setEntityId(entityId);
                    newWatcher.setEntityType(entityType);
                    newWatcher.setUser(watcher);
                    watchers.add(newWatcher);
                }
            }
            // All new watchers are saved in one batch call.
            newWatchers = watcherRepository.save(watchers);
        } catch(Exception e){
            LOGGER.error(e.getStackTrace().toString());
            return null;
        }
        return newWatchers;
    }

    /**
     * Soft delete: the watcher is kept with archive set to true. An unknown id or any other
     * failure is only logged.
     */
    @Override
    public void deleteWatcher(String watcherId) {
        try {
            Watcher watcher = watcherRepository.findOne(watcherId);
            watcher.setArchive(true);
            watcherRepository.save(watcher);
        } catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
        }
    }

    /**
     * True only when one of the user's company memberships is for the current company and is
     * active; false otherwise, and null when reading the context or the memberships fails.
     */
    private Boolean isLoggedInCompanyUser(User user) {
        Boolean isInCompany = false;
        try {
            String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
            for (UserCompany userCompany : user.getUserCompanies()) {
                if (userCompany.getCompany().getId().equals(loggedinCompanyId)
                        && userCompany.getIsActive()) {
                    isInCompany = true;
                    break;
                }
            }
        } catch (Exception e){
            LOGGER.error(e.getStackTrace().toString());
            isInCompany = null;
        }
        return isInCompany;
    }

    /**
     * Renders the activity history of one entity as HTML fragments, newest first. It gathers logs
     * written for the entity, logs of other records whose detail points at it, logs of its
     * objective and key-result links and of a linked item's child links, and logs of links that
     * reference it; merges them oldest first and turns each log into one fragment according to its
     * itemType.
     */
    @Override
    public List<String> fetchHistory(HashMap<String, String> requestBody) {
        Boolean forEmail = false;
        String entityId = requestBody.get("entityId");
        String entityType = requestBody.get("entityType");
        String zoneOffset = requestBody.get("zoneOffset");
        // Mocking mode is on whenever the key holds any non-null value; even "false" turns it on.
        Boolean isMockingMode = null!=requestBody.get("isMockingMode");
        // The tenant comes from the authenticated principal's context map; String.valueOf turns a
        // missing entry into the text "null".
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        Query query = new Query();

        // Matches logs of other records, such as conversations, whose detail names this entity;
        // both queries here are restricted to the caller's tenant.
        query.addCriteria(Criteria.where("detail.entityId").is(entityId)
                .andOperator(Criteria.where("detail.entityType").is(entityType), Criteria.where("tenant").is(tenant)));
        List<ItemLog> itemList = new ArrayList<>();
        Query itemLogQuery = new Query();
        // Matches logs written for the entity itself.
        itemLogQuery.addCriteria(Criteria.where("itemId").is(entityId)
                .andOperator(Criteria.where("itemType").is(entityType), Criteria.where("tenant").is(tenant)));
        itemLogQuery.with(new Sort(Sort.Direction.ASC, "createdOn"));
        itemList.addAll(mongoTemplate.find(itemLogQuery, ItemLog.class));
        // EntityUpdateHistory results can join a List of ItemLog only because that type extends
        // ItemLog; each find runs against the collection mapped for its own class with the same
        // query.
        itemList.addAll(mongoTemplate.find(itemLogQuery, EntityUpdateHistory.class));
        List<ItemLog> conversationLog = new ArrayList<>();
        conversationLog.addAll(mongoTemplate.find(query, ItemLog.class));
        conversationLog.addAll(mongoTemplate.find(query, EntityUpdateHistory.class));

        query = new Query();
        List<ItemLog> okrItemLogList = new ArrayList<>();
        //OKR Logic
        //For OKR items also collect the history of linked items and child objectives
        query.addCriteria(Criteria.where("id").is(entityId));
        // Loads the entity as a base item to collect related OKR logs; when no base item has this
        // id the OKR block is skipped.
        BaseItem baseItem = mongoTemplate.findOne(query, BaseItem.class);
        List<String> baseItemLinkIds = new ArrayList<>();
        if (PropertyValidator.isValid(baseItem)) {
            List<BaseItemLink> objBaseItemLinkList = baseItem.getBaseItemLinks();

            List<String> linkedItemIds = new ArrayList<>();
            List<String> baseItemIDs = new ArrayList<>();
            // Links that carry linkedItemById contribute their own link id; other links to base
            // items contribute both the target id and the link id, except parent-group, child-OKR,
            // parent-objective and backlog-item links.
            objBaseItemLinkList.forEach(link -> {
                if (PropertyValidator.isValid(link.getLinkedItemById())) {
                    // The id added is the link's own, because the later log query matches itemId
                    // against these link ids.
                    linkedItemIds.add(link.getId());
                } else if (PropertyValidator.isValid(link.getBaseItemId()) && PropertyValidator.isValid(link.getLinkType())
                            && !(link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
                            ||link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())
                            || link.getLinkType().equals(
                                EnumKendis.PARENT_OBJECTIVE.getCode()
                                        ) || link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())
                        )
                    ) {
                    baseItemIDs.add(link.getBaseItemId());
                    baseItemLinkIds.add(link.getId());
                }
            });
            //Now its get all linked baseItems, getting child baseItems
            Query linkedBaseItemQuery = new Query();
            linkedBaseItemQuery.addCriteria(Criteria.where("id").in(baseItemIDs));
            // Only the first returned base item's links are examined for children, in whatever
            // order the store returns the items.
            List<BaseItem> orkChildBaseItem = mongoTemplate.find(linkedBaseItemQuery, BaseItem.class);
            List<String> okrChildIDs = new ArrayList<>();
            if (orkChildBaseItem.size() > 0) {
                orkChildBaseItem.get(0).getBaseItemLinks().forEach(okrChild -> {
                    // Child links are filtered like the parent's, with child-objective links also
                    // excluded.
                    if (PropertyValidator.isValid(okrChild.getBaseItemId()) && PropertyValidator.isValid(okrChild.getLinkType())
                            && !(okrChild.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
                            ||okrChild.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())
                            || okrChild.getLinkType().equals(
                            EnumKendis.PARENT_OBJECTIVE.getCode()
                    ) || okrChild.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
                            || okrChild.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))) {
                        okrChildIDs.add(okrChild.getId());
                    }
                });
            }

            List<String> okrItemIDs = new ArrayList<>();
            okrItemIDs.addAll(linkedItemIds);
            okrItemIDs.addAll(okrChildIDs);

            Query okrItemLogQuery = new Query();
            okrItemLogQuery.addCriteria(Criteria.where("itemId").in(okrItemIDs));
            // This query and the link-log query below have no tenant criterion and no sort; the
            // merged list is sorted further down.
            okrItemLogList = mongoTemplate.find(okrItemLogQuery, ItemLog.class);
        }


        //Add baseItem delete event in that we will search all linked baseItems to find ItemId (Link of baseItems)
        Query linkingQuery = new Query();
        linkingQuery.addCriteria(Criteria.where("baseItemId").is(entityId));
        // ne(null) keeps links whose archive field is set, true or false, and leaves out links
        // that lack the field.
        linkingQuery.addCriteria(Criteria.where("archive").ne(null));
        List<BaseItemLink> baseItemLinkList = mongoTemplate.find(linkingQuery, BaseItemLink.class);
        for (BaseItemLink _link : baseItemLinkList) {
            if (PropertyValidator.isValid(_link.getBaseItemId()) && PropertyValidator.isValid(_link.getLinkType())
                    && !(_link.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())
                    || _link.getLinkType().equals(EnumKendis.PARENT_OBJECTIVE.getCode()))) {
                baseItemLinkIds.add(_link.getId());
            }
        }
        Query linkingLogQuery = new Query();
        // Collects logs of the links gathered from the OKR block and of the links that point at
        // this entity.
        linkingLogQuery.addCriteria(Criteria.where("itemId").in(baseItemLinkIds));
        List<ItemLog> linkingLog = mongoTemplate.find(linkingLogQuery, ItemLog.class);

        List<ItemLog> newItemList = new ArrayList<>();
        newItemList.addAll(itemList);
        newItemList.addAll(conversationLog);
        newItemList.addAll(okrItemLogList);
        newItemList.addAll(linkingLog);

        // Collections.sort is stable, so logs with equal createdOn keep the order in which the
        // lists were appended: own logs, referencing logs, OKR logs, then link logs.
        Collections.sort(newItemList, new Comparator<ItemLog>() {
            @Override
            public int compare(ItemLog log1, ItemLog log2) {
                return log1.getCreatedOn().compareTo(log2.getCreatedOn());
            }
        });
        List<String> historyList = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        // Numbers each rendered description so every description span and its download link get a
        // distinct id within one response.
        int descriptionCount = 0;
        // Loaded on the first field change of a BaseItem log and reused for every later one,
        // together with the field definitions indexed by id.
        BaseItem savedBaseItem = null;
        FieldTemplate savedBaseItemTemplate = new FieldTemplate();
        Map<String, Fields> fieldsIdMap = new HashMap<>();

mainloop:
        for (ItemLog item : newItemList) {
            boolean anyActivity = false;
            String historyString = "";
            String jsonChanges = item.getChanges();
            // Logs without a changes document produce nothing.
            if (jsonChanges == null) continue;
            Calendar cal = Calendar.getInstance();
            cal.setTime(item.getCreatedOn());
            // zoneOffset is a number of minutes added before formatting in UTC, so the text shows
            // the caller's wall-clock time: 10:00 UTC with offset "330" prints 03:30 PM. A missing
            // or non-numeric offset makes parseInt throw out of the method.
            cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
            DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy hh:mm a");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strDate = dateFormat.format(cal.getTime());

            // Link logs describe linking and unlinking; the link document is reloaded to find what
            // was linked.
            if (item.getItemType().equals("BaseItemLink")){
                String _linkedItemID = item.getItemId();

                Query baseItemLinkQuery = new Query();
                baseItemLinkQuery.addCriteria(Criteria.where("_id").is(new ObjectId(_linkedItemID)));
                List<Boolean> booleanList = new ArrayList<>();
                booleanList.add(false);
                booleanList.add(true);
                // Restricting archive to false or true finds deleted links as well, as long as the
                // field exists.
                baseItemLinkQuery.addCriteria(Criteria.where("archive").in(booleanList));
                BaseItemLink linkItem = mongoTemplate.findOne(baseItemLinkQuery, BaseItemLink.class);

                if(PropertyValidator.isValid(linkItem)) {
                    // A link to an item: the line names the item by key and title.
                    if(PropertyValidator.isValid(linkItem.getItemId())){ // if exist item
                        Item linkedItemDetail = itemRepository.findById(linkItem.getItemId());
                        if (PropertyValidator.isValid(linkedItemDetail)) {
                            if(item.getEventType().equals("DELETED")){
                                String itemKey = "";
                                // For unlinking, kendisKey overrides jiraKey when both exist;
                                // tfsId is not considered here.
                                if(PropertyValidator.isValid(linkedItemDetail.getJiraKey())){
                                    itemKey=linkedItemDetail.getJiraKey();
                                }
                                if(PropertyValidator.isValid(linkedItemDetail.getKendisKey())) {
                                    itemKey=linkedItemDetail.getKendisKey();
                                }
                                historyString = historyString + "<div class='nm-dt'><span class='txtgr'>" +escapeHtml(itemKey)+"</span>"+"  <strong>" +  escapeHtml(linkedItemDetail.getTitle()) + "</strong> Unlinked by <span class='by'>" +  escapeHtml(StringUtils.capitalize(item.getActivityBy()))+ "</span> on " + strDate + "</div>";
                            }else{
                                // An empty changes document on a non-delete event adds no line.
                                if(!jsonChanges.equals("{}")) {
                                    String itemKey = "";
                                    // For linking, the last valid of jiraKey, kendisKey and tfsId
                                    // wins, so tfsId has the highest precedence.
                                    if (PropertyValidator.isValid(linkedItemDetail.getJiraKey())) {
                                        itemKey = linkedItemDetail.getJiraKey();
                                    }
                                    if (PropertyValidator.isValid(linkedItemDetail.getKendisKey()))
                                    {
                                        itemKey = linkedItemDetail.getKendisKey();
                                    }
                                    if (PropertyValidator.isValid(linkedItemDetail.getTfsId())) {
                                        itemKey = linkedItemDetail.getTfsId();
                                    }
                                    historyString = historyString + "<div class='nm-dt'><span class='txtgr'>" + escapeHtml(itemKey) + "</span> <strong>" + escapeHtml(linkedItemDetail.getTitle()) + "</strong> Linked by <span class='by'>" + escapeHtml(StringUtils.capitalize(item.getActivityBy())) + "</span> on " + strDate + "</div>";
                                }
                            }

                        }
                    }else if(PropertyValidator.isValid(linkItem.getBaseItemId())){
                        // A link to another base item: the names come from the objective and the
                        // group found through the changes.
                        try {
                            Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
                            // When the only change is the archive flag, the log's detail supplies
                            // the ids instead of the changes.
                            if (map.size() == 1 && PropertyValidator.isValid(map.get("archive"))) {
                                map = (HashMap<String, String>) item.getDetail();
                            }
                            Map<String, String> objectAndGroupName = extractGroupNameAndObjectiveNameFromJsonChanges(mapper, map);
                            String linkAction = " Linked with ";
                            // The event type alone chooses the verb: DELETED reads "Unlinked
                            // from", anything else "Linked with".
                            if(item.getEventType().equals("DELETED")){
                                linkAction = " Unlinked from ";
                            }
                            // With a group key the group's key is shown before its title; without
                            // one only the title appears.
                            if(PropertyValidator.isValid(objectAndGroupName.get("group")) && PropertyValidator.isValid(objectAndGroupName.get("objective")) && PropertyValidator.isValid(objectAndGroupName.get("groupKey"))) {
                                historyString = historyString + "<div class='nm-dt'><span class='txtgr'>" + escapeHtml(objectAndGroupName.get("objectiveKey")) + "</span> <strong>" + escapeHtml(objectAndGroupName.get("objective").toString()) + "</strong>" +  linkAction+ "<span class='txtgr mr-5'>" + escapeHtml(objectAndGroupName.get("groupKey")) + "</span><strong>" + escapeHtml(objectAndGroupName.get("group").toString()) + "</strong> By <span class='by'>" +  escapeHtml(StringUtils.capitalize(item.getActivityBy()))+ "</span> on " + strDate + "</div>";
                            } else if(PropertyValidator.isValid(objectAndGroupName.get("group")) && PropertyValidator.isValid(objectAndGroupName.get("objective"))){
                                historyString = historyString + "<div class='nm-dt'><span class='txtgr'>" + escapeHtml(objectAndGroupName.get("objectiveKey")) + "</span> <strong>" + escapeHtml(objectAndGroupName.get("objective").toString()) + "</strong>" +  linkAction+ "<strong>" + escapeHtml(objectAndGroupName.get("group").toString()) + "</strong> By <span class='by'>" +  escapeHtml(StringUtils.capitalize(item.getActivityBy()))+ "</span> on " + strDate + "</div>";
                            }
                        }catch (Exception e){
                            LOGGER.error(e.toString());
                        }
                    }
                }else if(!PropertyValidator.isValid(linkItem) && (item.getEventType().equals("CREATED") || item.getEventType().equals("DELETED"))){
                    // The link document is gone or lacks an archive field, so only created and
                    // deleted events are described, from the changes alone; parse failures add
                    // nothing and are not logged.
                    try {
                        Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
                        Map<String, String> objectAndGroupName = extractGroupNameAndObjectiveNameFromJsonChanges(mapper, map);
                        if(PropertyValidator.isValid(objectAndGroupName.get("group")) && PropertyValidator.isValid(objectAndGroupName.get("objective"))) {
                            historyString = historyString + "<div class='nm-dt'><span class='key'>" + escapeHtml(objectAndGroupName.get("objectiveKey")) + "</span> <strong>" + escapeHtml(objectAndGroupName.get("objective")) + "</strong> Linked with <strong>" + escapeHtml(objectAndGroupName.get("group")) +"</strong> By <span class='by'>" +  escapeHtml(StringUtils.capitalize(item.getActivityBy()))+ "</span> on " + strDate + "</div>";
                        }

                    }catch (Exception e){
                    }
                }
                if (!historyString.equals("")) {
                    historyList.add(historyString);
                }
                if (forEmail) {
                    break mainloop;
                }
            } else if (item.getItemType().equals("Watcher")) {
                // Watcher logs become one line per archive change: false means the watcher was
                // added, true that it was removed; the watcher's title comes from the log's
                // detail.
                try
                {
                    Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
                    for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry pair = (Map.Entry) iterator.next();
                        if (pair.getKey().equals("archive")) {
                            LinkedHashMap<Object, Object> userDetail = ((LinkedHashMap) item.getDetail());
                            if (pair.getValue().equals(false)) {
                                historyString = historyString + "<div class='nm-dt'><span class='by'>" + escapeHtml(StringUtils.capitalize(item.getActivityBy())) + "</span> on " + strDate + "<span> added `" + escapeHtml(userDetail.get("title")) + "` as a watcher.</span></div>";
                            }
                            else {
                                historyString = historyString + "<div class='nm-dt'><span class='by'>" + escapeHtml(StringUtils.capitalize(item.getActivityBy())) + "</span> on " + strDate + "<span> deleted `" + escapeHtml(userDetail.get("title")) + "` as a watcher.</span></div>";
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    LOGGER.error(e.toString());
                }
                if (!historyString.equals("")) {
                    historyList.add(historyString);
                }
                if (forEmail) {
                    break mainloop;
                }
            } else
                {
                // Normalises the event name, for example "UPDATED" to "Updated", for the header
                // line of this log.
                String eventType = item.getEventType().substring(0, 1).toUpperCase() + item.getEventType().substring(1).toLowerCase();
                if (!forEmail) {
                    historyString = historyString + "<div class='nm-dt'> " + escapeHtml(eventType) + " by <span class='by'>" + escapeHtml(StringUtils.capitalize(item.getActivityBy())) + "</span> on " + strDate + "</div>";
                }
                try {
                    Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
                for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry pair = (Map.Entry) iterator.next();
                    // The id never appears as a change line.
                    if (pair.getKey().equals("id")) {
                        continue;
                    }


                    // For conversations only the text change is shown.
                    if (item.getItemType().equals("Conversation") && !pair.getKey().equals("text"))
                            continue;
                        //Skip changes that are not shown for this item type (and bv changes of Objective/KR in mocking mode)
                        if(!(pair.getKey().equals("fields"))) {
                            LinkedHashMap<Object, Object> detail = (LinkedHashMap) item.getDetail();
                            if(PropertyValidator.isValid(detail) && PropertyValidator.isValid(detail.get("type"))){
                                    String itemType =  (String) detail.get("type");
                                // Applies only when the log's detail names a type. Skips starred
                                // on Milestone, Phases, objective types, KR and batch types; type
                                // on Milestone, Phases, Impediment, Action Point, KR and batch
                                // types; bvPlan and bvActual on types not containing "Objective";
                                // isDefaultGroup always; and bvPlan or bvActual on objective or KR
                                // types in mocking mode.
                                if(PropertyValidator.isValid(itemType) && (
                                        (itemType.equals("Milestone") || itemType.equals("Phases") || itemType.contains("Objective") || itemType.equals("KR") || itemType.equals("batch_group") || itemType.equals("Batch")) && (pair.getKey().equals("starred")))
                                        ||
                                        (pair.getKey().equals("type") && (
                                                    (PropertyValidator.isValid(itemType) && (itemType.equals("Milestone") || itemType.equals("Phases") || itemType.equals("Impediment") || itemType.equals("Action Point") || itemType.equals("KR"))) ||
                                                    (itemType.equals("batch_group") || itemType.equals("Batch")))
                                        ) ||
                                        (
                                                    (pair.getKey().equals("bvPlan") && PropertyValidator.isValid(itemType)&& !(itemType.contains("Objective"))) ||
                                                    (pair.getKey().equals("bvActual") && PropertyValidator.isValid(itemType)&& !(itemType.contains("Objective"))) ||
                                                    (pair.getKey().equals("isDefaultGroup"))
                                        )
                                        ||
                                        ((itemType.contains("Objective") || itemType.equals("KR")) && ((pair.getKey().equals("bvPlan")) || (pair.getKey().equals("bvActual"))) && isMockingMode)) {
                                        continue;
                                }
                            }
                            // A status update becomes a fixed line plus its escaped description
                            // from the log's detail; no other rendering applies to it.
                            if(pair.getKey().equals("statusUpdate")){
                                historyString = historyString + " <div class='line prow '> ";
                                if (forEmail) {
                                    historyString = historyString + "&#8226;    ";
                                }
                                historyString = historyString + "Status Update";
                                historyString = historyString + "<span class='b'> added</span>";
                                Object detailObj = item.getDetail();
                                if (detailObj instanceof Map) {
                                    Object desc = ((Map<?, ?>) detailObj).get("description");
                                    if (PropertyValidator.isValid(desc) && desc.toString().trim().length() > 0) {
                                        historyString = historyString + ": <span class='b'>" + com.bradevan.safe.utils.StringUtils.escapeHTML(desc.toString().trim()) + "</span>";
                                    }
                                }
                                historyString = historyString + " </div> ";
                                anyActivity = true;
                                continue;
                            }
                            if (pair.getKey() != "archive")
                                historyString = historyString + " <div class='line prow '> ";
                            if (forEmail)
                                historyString = historyString + "&#8226;    ";
                            // The label is the change key split at camel-case boundaries and
                            // capitalised, so "resolutionDate" becomes "Resolution Date".
                            if (!pair.getKey().equals("linkedItemsIds") && !pair.getKey().equals("user") && !pair.getKey().equals("entityType") && !pair.getKey().equals("entityId") && !pair.getKey().equals("starred") && pair.getKey() != "archive" && pair.getKey() != "sessionId") {
                                historyString = historyString + escapeHtml(StringUtils.capitalize(StringUtils.join(
                                        StringUtils.splitByCharacterTypeCamelCase(pair.getKey().toString()), ' ')));
                            }
                            if (pair.getKey().equals("linkedCardWeights"))
                                historyString = historyString + " changed to " + escapeHtml(pair.getValue().toString());
                            // These four keys show a from/to phrase built by getLastHistory from
                            // the merged log list.
                            if (pair.getKey().equals("status") || pair.getKey().equals("responsible") || pair.getKey().equals("probability") || pair.getKey().equals("impact")) {
                                historyString = historyString + getLastHistory(pair, newItemList, item);
                            } else if (pair.getKey().equals("linkedItemsIds")) {
                                // Only the size of the new list is shown.
                                historyString = historyString + "<span class='a'>Linked Items count updated to " + ((List<String>) pair.getValue()).size() + "</span>";
                            } else if (pair.getValue() instanceof String) {
                                String value = (String) pair.getValue();
                                // Dates are parsed and printed with the same pattern, which
                                // normalises padding: month 3 and hour 9 print as 03 and 09.
                                // Unparseable values are shown as stored.
                                if (pair.getKey().equals("raisedDate") || pair.getKey().equals("resolutionDate")) {
                                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                                    Date parsedDate = null;
                                    try {
                                        parsedDate = formatter.parse(value);
                                    } catch (ParseException e) {
                                    }
                                    formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                                    if (parsedDate != null) {
                                        value = formatter.format(parsedDate);
                                    }
                                }
                                if (!pair.getKey().equals("User") && !pair.getKey().equals("entityId") && !pair.getKey().equals("entityType")) {
                                    // Descriptions get a numbered span and, when non-empty, a
                                    // download link that refers to the same number.
                                    if (pair.getKey().equals("description")) {
                                        historyString = historyString + "<span class='b' id=\"description-download-" + descriptionCount + "\"> changed to \"" + escapeHtml(value) + "\"</span>";
                                        if (PropertyValidator.isValid(value)) {
                                            historyString = historyString + "<a href=\"javascript:void(0)\" onclick=\"downloadDescription(event)\"  data-description-id=\"" + descriptionCount + "\">Download Description</a>";
                                        }
                                        descriptionCount++;
                                    }
                                    // For the type key only values containing Objective-Committed
                                    // or Objective-Uncommitted produce text; any other value
                                    // leaves the label with no value after it.
                                    if (pair.getKey().equals("type")) {
                                        if (value.contains("Objective-Committed")) {
                                            historyString = historyString + "<span class='b'> changed to Committed Objective</span>";
                                        } else if (value.contains("Objective-Uncommitted")) {
                                            historyString = historyString + "<span class='b'> changed to Uncommitted Objective</span>";
                                        }
                                    } else if (pair.getKey() != "archive" && pair.getKey() != "sessionId" && pair.getKey() != "description") {
                                        historyString = historyString + "<span class='b'> changed to \"" + escapeHtml(value) + "\"</span>";
                                    }

                                }
                            } else if (pair.getValue() instanceof Boolean) {
                                if (pair.getKey() == "starred") {
                                    Boolean value = (Boolean) pair.getValue();
                                    if (value) {
                                        historyString = historyString + "<span class='b'> Marked as starred</span>";
                                    } else {
                                        historyString = historyString + "<span class='b'> Marked as unstarred</span>";
                                    }
                                }
                            } else if (pair.getValue() instanceof Double && (pair.getKey().equals("bvPlan") || pair.getKey().equals("bvActual"))) {
                                // bvPlan and bvActual are printed as Double.toString gives them,
                                // for example 5.0.
                                historyString = historyString + " changed to " + pair.getValue().toString();
                            }
                            if (pair.getKey() != "archive") {
                                historyString = historyString + " </div> ";
                            }
                            // Marks that this log produced at least one change line, which is
                            // required for the log to be kept.
                            anyActivity = true;
                        }else {
                            // The fields change maps field ids to values; each id is looked up in
                            // the item's field definitions to get its title and type.
                            Map<String, Object> fieldsMap = (HashMap<String, Object>) pair.getValue();
                            Iterator fieldsIterator = fieldsMap.entrySet().iterator();
                            if (!(fieldsMap.isEmpty())) {
                                while (fieldsIterator.hasNext()) {
                                    Map.Entry fieldPair = (Map.Entry) fieldsIterator.next();
                                    if (item.getItemType().equals("BaseItem")) {
                                        // Field definitions come from the item's own template when
                                        // it has one, otherwise from its item type's scheme; group
                                        // fields are flattened so nested fields can be found by id
                                        // as well.
                                        if (!PropertyValidator.isValid(savedBaseItem)) {
                                            savedBaseItem = baseItemRepository.findOne(item.getItemId());
                                            if (PropertyValidator.isValid(savedBaseItem)) {
                                                savedBaseItemTemplate = savedBaseItem.getFieldsTemplate();
                                                if (PropertyValidator.isValid(savedBaseItemTemplate)) {
                                                    if(PropertyValidator.isValid(savedBaseItemTemplate.getConfiguredFields())) {
                                                        for (Fields field : savedBaseItemTemplate.getConfiguredFields()) {
                                                            if (PropertyValidator.isValid(field.getIsGroup()) && field.getIsGroup()) {
                                                                for (Fields _field : field.getGroupFields()) {
                                                                    fieldsIdMap.put(_field.getId(), _field);
                                                                }
                                                            } else {
                                                                fieldsIdMap.put(field.getId(), field);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    if (PropertyValidator.isValid(savedBaseItem.getItemType())) {
                                                        ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(savedBaseItem.getItemType());
                                                        if (PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate()) && PropertyValidator.isValid(itemTypeScheme.getFieldsTemplate().getConfiguredFields())) {
                                                            for (Fields field : itemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
                                                                if (PropertyValidator.isValid(field.getIsGroup()) && field.getIsGroup()) {
                                                                    for (Fields _field : field.getGroupFields()) {
                                                                        fieldsIdMap.put(_field.getId(), _field);
                                                                    }
                                                                } else {
                                                                    fieldsIdMap.put(field.getId(), field);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        String fieldKey = (String) fieldPair.getKey();
                                        Fields field = fieldsIdMap.get(fieldKey);
                                        String value = "";
                                        // Fields titled "Shape" are never shown.
                                        if (PropertyValidator.isValid(field) && field.getTitle().equals("Shape")) {
                                            continue;
                                        }
                                        //GetField Value
                                        Object fieldValue = fieldPair.getValue();
                                        if (PropertyValidator.isValid(field)) {
                                        historyString = historyString + " <div class='line prow '> ";
                                            historyString = historyString + escapeHtml(StringUtils.capitalize(StringUtils.join(
                                                    StringUtils.splitByCharacterTypeCamelCase(field.getTitle()), ' ')));
                                            // A date value is a plain string or a map holding the
                                            // new value under "right". The string is parsed with a
                                            // literal Z, shifted by zoneOffset minutes and printed
                                            // as a day, so a time of 22:00 with offset 330 lands
                                            // on the next day.
                                            if (field.getType().equals("datepicker")) {
                                                if (fieldValue instanceof String) {
                                                    Calendar calField = Calendar.getInstance();
                                                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                                    Date resolutionDate = inputFormat.parse((String) fieldValue);
                                                    calField.setTime(resolutionDate);
                                                    calField.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
                                                    DateFormat dateFormatField = new SimpleDateFormat("d MMM yyyy ");
                                                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                    value = dateFormatField.format(calField.getTime());
                                                } else if (fieldValue instanceof Map) {
                                                    LinkedHashMap<String, Object> date = (LinkedHashMap<String, Object>) fieldValue;
                                                    if (PropertyValidator.isValid(date.get("right"))) {
                                                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                                        String resolutionDateString = (String) date.get("right");
                                                        Date resolutionDate = inputFormat.parse(resolutionDateString);
                                                        Calendar calField = Calendar.getInstance();
                                                        calField.setTime(resolutionDate);
                                                        calField.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
                                                        DateFormat dateFormatField = new SimpleDateFormat("d MMM yyyy ");
                                                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                        value = dateFormatField.format(calField.getTime());
                                                    }
                                                }
                                            } else if (field.getType().equals("userpicker")) {
                                                // A map without "right" means no new value was
                                                // recorded, so the item's current value is read
                                                // instead and shown as the full name or
                                                // "Unassigned"; a list holds several users.
                                                if (fieldValue instanceof Map) {
                                                    LinkedHashMap<String, Object> user = (LinkedHashMap<String, Object>) fieldValue;
                                                    if (!PropertyValidator.isValid(user.get("right"))) {
                                                        Map<String, Object> userObject = new HashMap<>();
                                                        userObject = (Map<String, Object>) getFieldValueFromBaseItem(savedBaseItem, field.getTitle());
                                                        if (!PropertyValidator.isValid(userObject)) {
                                                            value = "Unassigned";
                                                        } else if (PropertyValidator.isValid(userObject) && !userObject.isEmpty()) {
                                                            value = (String) userObject.get("fullName");
                                                        } else {
                                                            user = (LinkedHashMap<String, Object>) fieldValue;
                                                            value = (String) user.get("fullName");
                                                        }
                                                    } else {
                                                        user = (LinkedHashMap<String, Object>) user.get("right");
                                                        if (!(user.isEmpty())) {
                                                            value = (String) user.get("fullName");
                                                        }
                                                    }
                                                } else if (fieldValue instanceof ArrayList) {
                                                    ArrayList<LinkedHashMap<String, Object>> users = (ArrayList<LinkedHashMap<String, Object>>) fieldValue;
                                                    if (users.size() == 0) {
                                                        value = value + "Unassigned";
                                                    } else {
                                                        for (int i = 0; i < users.size(); i++) {
                                                            LinkedHashMap<String, Object> user = users.get(i);
                                                            if (PropertyValidator.isValid(user) && !user.isEmpty()) {
                                                                // Names are joined with commas, so Ann and Bo give
                                                                // "Ann, Bo"; an empty list prints "Unassigned".
                                                                value = value + (String) user.get("fullName");
                                                                if (i != users.size() - 1)
                                                                    value = value + ", ";
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (field.getType().equals("severity")) {
                                                // Severity shows its title, from "right" when
                                                // present, otherwise from the item's current value
                                                // or the change itself.
                                                if (fieldValue instanceof Map) {
                                                    LinkedHashMap<String, Object> severity = (LinkedHashMap<String, Object>) fieldValue;
                                                    if (!PropertyValidator.isValid(severity.get("right"))) {
                                                        Map<String, Object> severityObject = new HashMap<>();
                                                        severityObject = (Map<String, Object>) getFieldValueFromBaseItem(savedBaseItem, field.getTitle());
                                                        if (PropertyValidator.isValid(severityObject)) {
                                                            if (!severityObject.isEmpty()) {
                                                                value = (String) severityObject.get("title");
                                                            }
                                                        } else {
                                                            severity = (LinkedHashMap<String, Object>) fieldValue;
                                                            value = (String) severity.get("title");
                                                        }
                                                    } else {
                                                        severity = (LinkedHashMap<String, Object>) severity.get("right");
                                                        if (!(severity.isEmpty()))
                                                            value = (String) severity.get("title");
                                                    }
                                                }
                                            } else if (field.getType().equals("singleselect")) {
                                                // The new value under "right" may be a bare string
                                                // or an option map with a title; a fieldValue that
                                                // is not a map is taken as the text itself.
                                                if (fieldValue instanceof Map) {
                                                    LinkedHashMap<String, Object> singleSelectValue = (LinkedHashMap<String, Object>) fieldValue;
                                                    if (!PropertyValidator.isValid(singleSelectValue.get("right"))) {
                                                        Map<String, Object> singleSelectValueObject = new HashMap<>();
                                                        singleSelectValueObject = (Map<String, Object>) getFieldValueFromBaseItem(savedBaseItem, field.getTitle());
                                                        if (PropertyValidator.isValid(singleSelectValueObject) && !(singleSelectValueObject.isEmpty()))
                                                            value = (String) singleSelectValueObject.get("title");
                                                    } else {
                                                        if (singleSelectValue.get("right") instanceof String) {
                                                            value = (String) singleSelectValue.get("right");
                                                        } else {
                                                            singleSelectValue = (LinkedHashMap<String, Object>) singleSelectValue.get("right");
                                                            if (PropertyValidator.isValid(singleSelectValue) && !(singleSelectValue.isEmpty())) {
                                                                value = (String) singleSelectValue.get("title");
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    value = (String) fieldValue;

                                                }
                                            } else if (field.getType().equals("numberfield")) {
                                                // Integer and Double values print through toString,
                                                // so 3 stays 3 and 3.5 stays 3.5; a map reads its
                                                // "right" entry.
                                                if ((fieldValue.getClass().getSimpleName().equals("Integer")) || (fieldValue.getClass().getSimpleName().equals("Double"))) {
                                                    value = fieldValue.toString();
                                                } else if (fieldValue instanceof Map) {
                                                    LinkedHashMap<String, Object> valueMap = (LinkedHashMap<String, Object>) fieldValue;
                                                    if (PropertyValidator.isValid(valueMap.get("right"))) {
                                                        value = valueMap.get("right").toString();
                                                    }
                                                } else {
                                                    value = (String) fieldValue;
                                                }
                                            } else if (field.getType().equals("textfield") || field.getType().equals("simpleEditor")) {
                                                if (!(fieldValue instanceof Map)) {
                                                    value = (String) fieldValue;
                                                }
                                            } else if (field.getType().equals("time-period")) {
                                                // Shown as the title, a dash and the year, with
                                                // "Yearly" renamed "Year"; a year parsed as a Double
                                                // loses its fractional part, so no ".0" is printed.
                                                if (fieldValue instanceof Map) {
                                                    LinkedHashMap<String, Object> valueMap = (LinkedHashMap<String, Object>) fieldValue;
                                                    if (PropertyValidator.isValid(valueMap.get("title")) && PropertyValidator.isValid(valueMap.get("selectedYear"))) {
                                                        String title = String.valueOf(valueMap.get("title"));
                                                        String year;
                                                        if (valueMap.get("selectedYear") instanceof Double) {
                                                            Double val = (Double) valueMap.get("selectedYear");
                                                            year = String.valueOf(val.intValue());
                                                        } else {
                                                            year = String.valueOf(valueMap.get("selectedYear"));
                                                        }
                                                        if (title.equals("Yearly")) {
                                                            title = "Year";
                                                        }
                                                        value = title + " - " + year;
                                                    }
                                                }
                                            } else if (field.getType().equals("multiselect")) {
                                                // Entries with a title are shown directly; untitled
                                                // maps and plain strings are team ids, looked up in
                                                // one query and shown by title, then label, then the
                                                // id itself. Titled entries come first, so
                                                // [{"title":"A"}, "t1"] with team t1 titled Blue
                                                // prints "A, Blue".
                                                if (fieldValue instanceof ArrayList) {
                                                    ArrayList<?> selectedItems = (ArrayList<?>) fieldValue;
                                                    if (selectedItems.size() > 0) {
                                                        List<String> displayNames = new ArrayList<>();
                                                        List<String> teamIds = new ArrayList<>();
                                                        for (Object selectedItemObj : selectedItems) {
                                                            if (selectedItemObj instanceof Map) {
                                                                Map<?, ?> itemMap = (Map<?, ?>) selectedItemObj;
                                                                Object title = itemMap.get("title");
                                                                if (title != null && !title.toString().isEmpty()) {
                                                                    displayNames.add(title.toString());
                                                                } else if (itemMap.get("id") != null) {
                                                                    teamIds.add(itemMap.get("id").toString());
                                                                }
                                                            } else if (selectedItemObj instanceof String) {
                                                                teamIds.add((String) selectedItemObj);
                                                            }
                                                        }

                                                        if (!teamIds.isEmpty()) {
                                                            // One query loads all referenced teams; the map lets
                                                            // the names be listed in the order of the ids.
                                                            List<Team> teams = teamRepository.findByIdIn(teamIds);
                                                            Map<String, Team> teamMap = teams.stream()
                                                                    .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

                                                            for (String teamId : teamIds) {
                                                                Team team = teamMap.get(teamId);
                                                                if (team != null) {
                                                                    String teamName = PropertyValidator.isValid(team.getTitle())
                                                                            ? team.getTitle() : team.getLabel();
                                                                    displayNames.add(PropertyValidator.isValid(teamName) ? teamName : teamId);
                                                                } else {
                                                                    displayNames.add(teamId);
                                                                }
                                                            }
                                                        }

                                                        value = String.join(", ", displayNames);
                                                    }
                                                }
                                            } else if (field.getType().equals("link") && fieldValue instanceof Map) {
                                                // A link shows its name with the URL in parentheses
                                                // when both exist, or whichever one is present.
                                                Map<?, ?> linkMap = (Map<?, ?>) fieldValue;
                                                String linkName = linkMap.get("name") != null ? linkMap.get("name").toString() : "";
                                                String linkUrl = linkMap.get("url") != null ? linkMap.get("url").toString() : "";
                                                if (!linkName.isEmpty() || !linkUrl.isEmpty()) {
                                                    value = linkName;
                                                    if (!linkName.isEmpty() && !linkUrl.isEmpty()) {
                                                        value = value + " (" + linkUrl + ")";
                                                    } else {
                                                        value = value + linkUrl;
                                                    }
                                                }
                                            }
                                        historyString = historyString + "<span class='b'> changed to \"" + (field.getType().equals("simpleEditor") ? value : escapeHtml(value)) + "\"</span>";
                                    }
                                    }
                                    // Closes each field's entry; the log counts as having activity
                                    // once any field change is processed.
                                    historyString = historyString + " </div> ";
                                    anyActivity = true;
                                }
                            }
                        }

                    }
                } catch (IOException | ParseException e) {

                }
                // Parse failures above drop the rest of this log's changes without logging; the
                // log is kept only when at least one change line had been produced.
                if (anyActivity && !historyString.equals("")) {
                    historyList.add(historyString);
                }
                if (forEmail) {
                    break mainloop;
                }
            }
        }

        // Logs were processed oldest first; reversing makes the newest entry the first.
        Collections.reverse(historyList);

        return historyList;
    }

    /**
     * Null stays null, and string concatenation then writes it as the text "null"; any other value
     * is escaped through its toString.
     */
    private static String escapeHtml(Object value) {
        return value == null ? null : com.bradevan.safe.utils.StringUtils.escapeHTML(value.toString());
    }

    /**
     * Builds text such as ` changed from "Open" to "Done"`. The "from" part comes from the first
     * log after `item` in itemList whose changes contain the same key, and it is added for status
     * only. The "to" part comes from mapPair and is omitted for responsible, probability and
     * impact. If `item` is not in itemList, no "from" part is added.
     */
    private String getLastHistory(Map.Entry mapPair,
            List<ItemLog> itemList, ItemLog item) {
        String history = " changed ";

        String type = (String) mapPair.getKey();

        ObjectMapper mapper = new ObjectMapper();

        // Because fetchHistory sorts the list oldest first, the log found after item is a later
        // one in time.
        boolean startCheck = false;
        boolean breakLoop = false;

        // iterating through itemlogs to get changed statuses, responsible,
        // probability or impact from last history to now.
        for (ItemLog itemLog : itemList) {
            // The flag set at 103 only breaks the inner loop, so the outer loop stops here on its
            // next turn.
            if (breakLoop) {
                break;
            }

            // Logs before and including `item` are skipped; the search starts with the log that
            // follows it.
            if (itemLog.getId().equals(item.getId())) {
                startCheck = true;
                continue;
            }

            if (!startCheck) {
                continue;
            }

            //Checking item logs that includes changed by assigned value
            String jsonChanges = itemLog.getChanges();

            if (jsonChanges == null) {
                continue;
            }

            try {

                Map<String, String> map = mapper.readValue(jsonChanges, Map.class);

                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pair = (Map.Entry) iterator.next();

                    if (pair.getKey().equals(type)) {
                        // The matched value must be a map, since getObjectTitle reads its "id" or
                        // "title" entry.
                        Map<Object, Object> map2 = (Map<Object, Object>) pair.getValue();
                        if (type.equals("status")) {
                            history += "from \"" + getObjectTitle(type, map2) + "\"";
                        }
                        // The scan stops at the first matching log even for types that add no
                        // "from" text.
                        breakLoop = true;
                        break;
                    }
                }
            } catch (IOException e) {
                LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
            }
        }

        Map<Object, Object> map2 = (Map<Object, Object>) mapPair.getValue();
        if (!type.equals("responsible") && !type.equals("probability") && !type.equals("impact")) {
            // getObjectTitle may return null, which string concatenation writes as "null".
            history += " to \"" + getObjectTitle(type, map2) + "\"";
        }

        return history;
    }

    /**
     * Status ids resolve to the status title and responsible ids to the user's full name.
     * Probability and impact use their stored "title". Unknown types and ids not found give null.
     */
    private String getObjectTitle(String type, Map<Object, Object> map) {
        if (type.equals("status")) {
            String id = (String) map.get("id");
            Status status = statusRepository.findOne(id);

            if (status != null) {
                return status.getTitle();
            }
        }

        if (type.equals("responsible")) {
            String id = (String) map.get("id");
            User responsible = userRepository.findOne(id);

            if (responsible != null) {
                return responsible.getFullName();
            }
        }

        if (type.equals("probability") || type.equals("impact")) {
            return (String) map.get("title");
        }
        return null;
    }

    /**
     * Re-checks the saved impediment's item links against the active boards of their sessions and,
     * when any linked item is still found, rewrites each saved link's stored item snapshot and
     * saves the links and the impediment. Snapshots come from externalItemIds, which
     * setActiveBoardItems fills with simple objects and which the stored and incoming link maps
     * then overwrite.
     */
    @Override
    public BaseItem filterExternalItems(BaseItem savedImpediment,
            BaseItem impediment) {
        // getting saved item links
        Map<String, Object> externalItemIds = new HashMap<>();
        List<BaseItemLink> savedImpedimentContainers = savedImpediment.getBaseItemLinks();
        // Getting impediments containers
        List<BaseItemLink> impedimentContainers = impediment.getBaseItemLinks();
        // Getting session ids
        List<String> impedimentSessionIds = new ArrayList<>();
        // Adding session ids into session id list
        for (BaseItemLink impdtContainer : savedImpedimentContainers) {
            if (PropertyValidator.isValid(impdtContainer.getSessionId())) {
                impedimentSessionIds.add(impdtContainer.getSessionId());
            }
        }
        // Filtering duplicates
        impedimentSessionIds = impedimentSessionIds.stream().distinct().collect(Collectors.toList());
        // Getting sessions of the saved item links
        List<Session> sessions = sessionRepository.findByIdIn(impedimentSessionIds);
        // Getting linked items ids list from saved links
        List<String> savedLinkedItemsIds = new ArrayList<>();
        Map<String, Object> savedLinkedItemsById = new HashMap<>();
        List<Item> savedLinkedItems = new ArrayList<>();
        // Getting linked items ids list from links
        List<String> linkedItemsIds = new ArrayList<>();
        Map<String, Object> linkedItemsById = new HashMap<>();
        List<Item> linkedItems = new ArrayList<>();
        for (BaseItemLink itemLink : savedImpedimentContainers) {
            // Adding itemId into savedLinkedItemsIds list
            if (PropertyValidator.isValid(itemLink.getItemId())) {
                savedLinkedItemsIds.add(itemLink.getItemId());
                //get linked itemIds from savedlinks
                if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
                    savedLinkedItemsById.putAll(itemLink.getLinkedItemById());
                }
                if (PropertyValidator.isValid(linkedItems)) {
                    savedLinkedItems.add(itemLink.getLinkedItem());
                }
            }
        }

        for (BaseItemLink itemLink : impedimentContainers) {
            // Adding itemId into linkedItemsIds list
            if (PropertyValidator.isValid(itemLink.getItemId())) {
                linkedItemsIds.add(itemLink.getItemId());
                // get linked items from the container
                if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
                    linkedItemsById.putAll(itemLink.getLinkedItemById());
                }
                // get linked items from the container
                if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
                    linkedItems.add(itemLink.getLinkedItem());
                }
            }
        }

        // checking for valid linked objects
        HashMap<String, Object> activeBoardItemsMap = setActiveBoardItems(savedImpediment, sessions, externalItemIds, new HashMap<>(), null, null);
        // The call above received an empty externalItemsMap, so it also ran its key lookup, and
        // externalItemIds came back holding simple objects of the resolved items. With null links
        // and options it used the impediment's own links and computed story points.
        List<Item> itemsList = (List<Item>) activeBoardItemsMap.get("linkedItems");

        // Links are rewritten and saved only when the active-board check returns linked items.
        // Otherwise savedImpediment is returned unchanged.
        if (PropertyValidator.isValid(itemsList)) {

            // setting feature story points
            setFeatureStoryPoints(savedLinkedItems);

            // Saved item links
            if (PropertyValidator.isValid(savedLinkedItemsById)) {
                // These stored snapshots replace the simple objects setActiveBoardItems put into
                // externalItemIds for the same ids.
                externalItemIds.putAll(savedLinkedItemsById);
            }

            if (PropertyValidator.isValid(linkedItemsById)) {
                // This runs after the saved entries are added, so for the same id the incoming
                // impediment's entry overwrites the saved one.
                externalItemIds.putAll(linkedItemsById);
            }

            // traversing item links for external items
            for (BaseItemLink itemLink : savedImpedimentContainers) {
                if (PropertyValidator.isValid(itemLink.getItemId())) {

                    // Each saved link keeps only the entry for its own itemId. The value is null
                    // when externalItemIds has no entry for that id.
                    Map<String, Object> newLinkedItemById = new HashMap<>();
                    newLinkedItemById.put(itemLink.getItemId(), externalItemIds.get(itemLink.getItemId()));
                    itemLink.setLinkedItemById(newLinkedItemById);
                }
            }

            // saving impediment links
            savedImpedimentContainers = baseItemLinkRepository.save(savedImpedimentContainers);
            // Setting impedimentContainers in impediment object
            savedImpediment.setBaseItemLinks(savedImpedimentContainers);
            // saving values in the base collection
            savedImpediment = baseItemRepository.save(savedImpediment);

            // adjusting linked item ids of the saved links
            for (BaseItemLink itemLink : savedImpediment.getBaseItemLinks()) {
                // Runs on the saved copies after persistence; nothing is saved again in this
                // method.
                itemLink.adjustLinkedItemIds();
            }
        }

        return savedImpediment;
    }

    /**
     * Sets list of active sessionBoardIds and linked items into objectiveServiceVO.
     *
     * @param objectiveServiceVOList
     * @param sessionsMap
     */
    private void getActiveSessionBoardAndLinkedItemsData(List<ObjectiveServiceVO> objectiveServiceVOList, Map<String, List<Session>> sessionsMap) {
        // Mutates each VO in place, so its activeSessionBoardIds, linkedItemsIds and
        // linkedItemsById must already be non-null collections.
        objectiveServiceVOList.forEach(objVo -> {

            // getting session linked to the Objective
            List<Session> sessions = sessionsMap.get(objVo.getSessionId());
            // sessionsMap is keyed by the VO's session id, and a VO with no entry gets no board
            // ids; each session's active board id must be a 24-hex ObjectId string or the
            // constructor throws.
            if (PropertyValidator.isValid(sessions)) {
                // getting active session board
                sessions.forEach(session -> objVo.getActiveSessionBoardIds().add(new ObjectId(session.getActiveSessionBoard())));
            }

            // getting linked items' ids and linked items by id
            if (PropertyValidator.isValid(objVo.getObjectiveAndOkrBaseItemLinks())) {
                List<BaseItemLink> impedimentContainers = objVo.getObjectiveAndOkrBaseItemLinks();
                for (BaseItemLink itemLink : impedimentContainers) {
                    // Archived links add neither ids nor linkedItemById entries.
                    if (PropertyValidator.isValid(itemLink.getItemId()) && !itemLink.isArchive()) {
                        objVo.getLinkedItemsIds().add(itemLink.getItemId());
                        //get linked itemIds from savedlinks
                        if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
                            objVo.getLinkedItemsById().putAll(itemLink.getLinkedItemById());
                        }
                    }
                }
            }
        });
    }

    /**
     * Check if the item belongs to any of the provided sessionBoardIds or not.
     *
     * @param item
     * @param activeSessionBoardIds
     * @param objectIds
     * @param duplicateOfIds
     * @param originItemIds
     * @return boolean
     */
    private boolean doesItemBelongToSession(Item item, Set<String> activeSessionBoardIds, Set<String> objectIds, Set<String> duplicateOfIds, Set<String> originItemIds) {
        // An item belongs only if it shares at least one session board id with the active set and
        // its own id is in one of the given sets. Sets that fail PropertyValidator.isValid are
        // ignored. An item without session boards never belongs.
        Set<String> itemSessionBoardIds = PropertyValidator.isValid(item.getSessionBoards())
                ? item.getSessionBoards().stream().map(BaseEntity::getId).collect(Collectors.toSet())
                : null;
        // The caller converted the active ids to strings, so the item's board ids are compared as
        // strings.
        boolean containsAnySessionBoardId = PropertyValidator.isValid(itemSessionBoardIds) && itemSessionBoardIds.stream().anyMatch(activeSessionBoardIds::contains);
        boolean exists = false;

        if (containsAnySessionBoardId) {

            // checks if item exists against ids against validity of objectIds list
            if (PropertyValidator.isValid(objectIds) && objectIds.contains(item.getId())) {
                exists = true;
            }
            // checks if item exists against ids against validity of duplicateOfIds list
            if (PropertyValidator.isValid(duplicateOfIds) && duplicateOfIds.contains(item.getId())) { // duplicate of
                exists = true;
            }
            // checks if item exists against ids against validity of originItemIds list
            if (PropertyValidator.isValid(originItemIds) && originItemIds.contains(item.getId())) { // dependency items
                exists = true;
            }
        }

        return exists;
    }

    /**
     * setting session board id against items list
     *
     * @param itemList
     * @param objectiveServiceVOList
     * @param forMissingItems
     * @return Map<String, List < Item>>
     */
    private Map<String, List<Item>> groupItemListBySessionId(List<Item> itemList, List<ObjectiveServiceVO> objectiveServiceVOList, boolean forMissingItems) {
        // Returns null, not an empty map, when there are no items. Callers test the result with
        // PropertyValidator.isValid before use.
        if (!PropertyValidator.isValid(itemList)) {
            return null;
        }
        Map<String, List<Item>> groupedItemsBySessionId = new HashMap<>();

        objectiveServiceVOList.forEach(objVo -> {
            // A VO without active boards or linked ids gets no entry at all, so lookups for its
            // session return null.
            if (!PropertyValidator.isValid(objVo.getActiveSessionBoardIds()) || !PropertyValidator.isValid(objVo.getLinkedItemsIds())) {
                return;
            }

            Set<String> activeSessionBoardIds = objVo.getActiveSessionBoardIds().stream().map(ObjectId::toString).collect(Collectors.toSet());
            Set<String> objectIds = new HashSet<>(objVo.getLinkedItemsIds());
            Set<String> originItemIds;
            Set<String> duplicateOfIds;

            // we don't need dependency and duplicate of items for missing items
            if (!forMissingItems) {
                originItemIds = objectIds;
                // Here all three sets refer to the same objectIds instance.
                duplicateOfIds = originItemIds;
            } else {
                originItemIds = null;
                duplicateOfIds = null;
            }

            // A new list is put for every VO, even one with no matching items. A later VO with the
            // same session id replaces the earlier VO's list.
            groupedItemsBySessionId.put(objVo.getSessionId(), new LinkedList<>());

            // populating items in session wise maps
            itemList.forEach(item -> {
                if (doesItemBelongToSession(item, activeSessionBoardIds, objectIds, duplicateOfIds, originItemIds)) {
                    groupedItemsBySessionId.get(objVo.getSessionId()).add(item);
                }
            });
        });

        return groupedItemsBySessionId;
    }

    /**
     * Firing a single query to fetch all necessary linked items for all the sessionIds in the objectiveServiceVOList.
     *
     * @param objectiveServiceVOList
     * @param forMissingItems
     * @return grouped items by session id
     */
    private Map<String, List<Item>> getLinkedItemsForAllSessions(List<ObjectiveServiceVO> objectiveServiceVOList, boolean forMissingItems) {
        List<ObjectId> objectIds = new LinkedList<>();
        List<String> linkedItemsIds = new LinkedList<>();
        ArrayList<ObjectId>  activeSessionBoardsIds = new ArrayList<>();
        // The tenant of the first VO is applied to the query for every VO. An empty list throws
        // IndexOutOfBoundsException here.
        String tenant = objectiveServiceVOList.get(0).getTenant();

        // preparing criteria objects for all sessions
        objectiveServiceVOList.forEach(objVo -> {
            // Only VOs that have both linked ids and active board ids contribute to the single
            // query.
            if (PropertyValidator.isValid(objVo.getLinkedItemsIds()) && PropertyValidator.isValid(objVo.getActiveSessionBoardIds())) {
                // Linked ids also go in as ObjectIds, matched against _id in the normal query and
                // excluded by _id in the missing-items query.
                objectIds.addAll(KendisUtils.getListAsObjectIds(objVo.getLinkedItemsIds()));
                // For the missing-items query, external keys replace the linked ids.
                // getKeysFromLinkedItemIdsForAllSessions must therefore run first to fill
                // getKeys().
                if (forMissingItems) {
                    linkedItemsIds.addAll(objVo.getKeys());
                } else {
                    linkedItemsIds.addAll(objVo.getLinkedItemsIds());
                }
                activeSessionBoardsIds.addAll(objVo.getActiveSessionBoardIds());
            }
        });

        BasicDBObject matchCriteria;
        if (forMissingItems) {
            matchCriteria = getMatchCriteriaForMissedItems(objectIds, linkedItemsIds, activeSessionBoardsIds, tenant);
        } else {
            // keys is null here, so the normal query matches only by id, origin id and
            // duplicate-of id.
            matchCriteria = getMatchCriteriaForAllItems(objectIds, linkedItemsIds, null, activeSessionBoardsIds, tenant);
        }
        // A null result, from empty criteria or a failed query, makes the grouping return null as
        // well.
        List<Item> itemList = getLinkedItemsFromQuery(matchCriteria);

        // setting session board id against items
        return groupItemListBySessionId(itemList, objectiveServiceVOList, forMissingItems);
    }

    /**
     * Makes map of key from transfer impediment key v/s linkedItems.
     *
     * @param objectiveServiceVOList
     */
    private void getKeysFromLinkedItemIdsForAllSessions(List<ObjectiveServiceVO> objectiveServiceVOList) {

        // Keys and composite entries are appended to whatever the VO already holds, and only
        // entries still left in linkedItemsById are read.
        objectiveServiceVOList.forEach(objVo -> {
            Set<String> ids = objVo.getLinkedItemsById().keySet();
            for (String id : ids) {
                //Getting id of the item if available in objective links
                if (PropertyValidator.isValid(objVo.getLinkedItemsById().get(id))) {
                    Map<String, Object> obj = (Map<String, Object>) objVo.getLinkedItemsById().get(id);
                    String localId = (String) obj.get("localId");
                    // Entries with a localId are left out of the key lookup.
                    if (PropertyValidator.isValid(localId)) { // for local items
                        continue;
                    }

                    String key = (String) obj.get("key");

                    // The map key joins the external key and the stored session id, e.g. key
                    // "ABC-12" with session_id "s1" gives "ABC-12_s1". If either is absent, the
                    // text "null" takes its place. Lines 581 and 585 rebuild the same format to
                    // find the link.
                    objVo.getIdByKey().put(key+"_"+obj.get("session_id"), id);

                    // adding keys in separate list
                    objVo.getKeys().add(key);
                }
            }
        });

    }

    private void setSessionBoardAndTcMapFromAllItems(
            Map<String, List<Item>> itemListBySessionId,
            Map<String, SessionBoard> sessionIdAgainstSessionBoard,
            Map<String, TeamContainer> tcIdAgainstTC) {

        if (!PropertyValidator.isValid(itemListBySessionId)) {
            return;
        }

        // Items from all sessions are merged so that boards and team containers are fetched once
        // for the whole set.
        List<Item> allItemList = itemListBySessionId.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        // Either helper returns null for an empty list, or a partial map when its query fails;
        // only valid maps are copied into the caller's maps.
        Map<String, SessionBoard> sessionBoardMap = getUniqueSessionBoardData(allItemList);
        Map<String, TeamContainer> teamContainerMap = getUniqueTeamContainerData(allItemList);

        // populating the above maps with fetched data
        if (PropertyValidator.isValid(sessionBoardMap)) {
            sessionIdAgainstSessionBoard.putAll(sessionBoardMap);
        }

        if (PropertyValidator.isValid(teamContainerMap)) {
            tcIdAgainstTC.putAll(teamContainerMap);
        }
    }

    /**
     * Batch form of setActiveBoardItems. For every VO it finds the linked items on the VO's active
     * boards with one query for all VOs and records them in the VO, then looks up the still
     * unresolved links by external key with a second combined query, and finally computes feature
     * story points unless turned off. Results are written into the VOs; nothing is returned.
     */
    @Override
    public void setActiveBoardItemsForAllSessions(Map<String, List<Session>> sessionsMap,
            List<ObjectiveServiceVO> objectiveServiceVOList,
            HashMap<String, Boolean> addFieldInItem) {

        // The active board ids and linked ids must be filled before the first query, which reads
        // both.
        getActiveSessionBoardAndLinkedItemsData(objectiveServiceVOList, sessionsMap);
        // First pass: match by id, origin id and duplicate-of id.
        Map<String, List<Item>> itemListBySessionId = getLinkedItemsForAllSessions(objectiveServiceVOList, false);
        Map<String, SessionBoard> sessionIdAgainstSessionBoard = new HashMap<>();
        Map<String, TeamContainer> tcIdAgainstTeamContainer = new HashMap<>();

        setSessionBoardAndTcMapFromAllItems(itemListBySessionId, sessionIdAgainstSessionBoard, tcIdAgainstTeamContainer);

        objectiveServiceVOList.forEach(objVo -> {
            // A null grouping, from no items or a failed query, treats every VO as having no
            // matches.
            List<Item> itemList = PropertyValidator.isValid(itemListBySessionId)
                    ? itemListBySessionId.get(objVo.getSessionId())
                    : null;

            if (!PropertyValidator.isValid(itemList)) {
                // A VO with no matched items loses all of its linked ids here. Only the second
                // pass can refill them.
                objVo.getLinkedItemsIds().clear();
                return;
            }

            List<String> itemIds = itemList.stream().map(BaseEntity::getId).collect(Collectors.toList());
            // The found ids replace the VO's linked ids, so ids with no matching item are dropped.
            // The second pass and line 601 can add them back.
            objVo.setLinkedItemsIds(itemIds);
            objVo.setLinkedItems(itemList);

            for (Item item: itemList) {
                List<SessionBoard> itemSessionBoard = item.getSessionBoards();
                List<TeamContainer> itemTeamContainers = item.getTeamContainers();

                // Board and team-container references are replaced in the same order, using the
                // fetched objects. An id missing from the map puts null into the list.
                if (PropertyValidator.isValid(sessionIdAgainstSessionBoard) && !sessionIdAgainstSessionBoard.isEmpty()) {
                    List<SessionBoard> sessionBoards = new ArrayList<>();
                    for (SessionBoard sb: itemSessionBoard) {
                        sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
                    }
                    item.setSessionBoards(sessionBoards);

                }

                if (PropertyValidator.isValid(tcIdAgainstTeamContainer) && !tcIdAgainstTeamContainer.isEmpty()) {
                    List<TeamContainer> teamContainers = new ArrayList<>();
                    for (TeamContainer tc : itemTeamContainers) {
                        teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
                    }
                    item.setTeamContainers(teamContainers);
                }

                if (!itemIds.contains(item.getId())) {
                    itemIds.add(item.getId());
                }

                if (PropertyValidator.isValid(item.getJiraId())) {
                    // In the first pass only items with a jiraId get a computed link.
                    String externalLink = getItemLink(item);
                    item.setExternalReferenceURL(externalLink);
                }

                if (objVo.getExternalIds() != null) {
                    // externalIds records every item resolved in the first pass; the second pass
                    // consults it so an item is not added twice.
                    objVo.getExternalIds().put(item.getId(), toSimpleObject(item));
                }

                if (objVo.getLinkedItemsById() != null) {
                    // Removing the resolved id, together with its origin and duplicate-of ids,
                    // keeps those entries out of the key lookup at 535. Whatever remains in
                    // linkedItemsById counts as unresolved.
                    objVo.getLinkedItemsById().remove(item.getId());

                    if (PropertyValidator.isValid(item.getOriginItemId())) {
                        objVo.getLinkedItemsById().remove(item.getOriginItemId());
                    }

                    if (PropertyValidator.isValid(item.getDuplicateOfId())) {
                        objVo.getLinkedItemsById().remove(item.getDuplicateOfId());
                    }

                    if (PropertyValidator.isValid(item.getJiraId())) {
                        // A Jira key takes precedence over a TFS id when an item has both.
                        objVo.getExternalItemsMap().put(item.getJiraKey(), item);
                    } else if (PropertyValidator.isValid(item.getTfsId())) {
                        objVo.getExternalItemsMap().put(item.getTfsId(), item);
                    }
                }
            }
        });

        // This must run after the first pass has removed resolved ids from linkedItemsById, so
        // that only links still unresolved are looked up again by external key.
        getKeysFromLinkedItemIdsForAllSessions(objectiveServiceVOList); // get external entity keys
        // Second pass: unresolved keys on the same active boards, excluding ids already linked.
        Map<String, List<Item>> missedItemListBySessionId = getLinkedItemsForAllSessions(objectiveServiceVOList, true);
        Map<String, SessionBoard> sessionIdAgainstSessionBoardForMissing = new HashMap<>();
        Map<String, TeamContainer> tcIdAgainstTeamContainerForMissing = new HashMap<>();

        setSessionBoardAndTcMapFromAllItems(missedItemListBySessionId, sessionIdAgainstSessionBoardForMissing, tcIdAgainstTeamContainerForMissing);

        // When the second query finds nothing, this whole block is skipped. Leftover
        // linkedItemsById keys are then not appended to linkedItemsIds at 601 either.
        if (PropertyValidator.isValid(missedItemListBySessionId)) {
            objectiveServiceVOList.forEach(objVo -> {
                if (objVo.getLinkedItemsIds() == null || objVo.getLinkedItemsById() == null) {
                    return;
                }

                List<Item> itemList = missedItemListBySessionId.get(objVo.getSessionId());
                if (PropertyValidator.isValid(itemList)) {
                    for (Item item: itemList) {
                        List<SessionBoard> itemSessionBoard = item.getSessionBoards();
                        List<TeamContainer> itemTeamContainers = item.getTeamContainers();

                        if (PropertyValidator.isValid(sessionIdAgainstSessionBoardForMissing) && !sessionIdAgainstSessionBoardForMissing.isEmpty()) {
                            List<SessionBoard> sessionBoards = new ArrayList<>();
                            for (SessionBoard sb: itemSessionBoard) {
                                sessionBoards.add(sessionIdAgainstSessionBoardForMissing.get(sb.getId()));
                            }
                            item.setSessionBoards(sessionBoards);

                        }

                        if (PropertyValidator.isValid(tcIdAgainstTeamContainerForMissing) && !tcIdAgainstTeamContainerForMissing.isEmpty()) {
                            List<TeamContainer> teamContainers = new ArrayList<>();
                            for (TeamContainer tc: itemTeamContainers) {
                                teamContainers.add(tcIdAgainstTeamContainerForMissing.get(tc.getId()));
                            }
                            item.setTeamContainers(teamContainers);
                        }

                        // Unlike line 506, the link is set here whether or not the item has a Jira
                        // id.
                        String externalLink = getItemLink(item);
                        item.setExternalReferenceURL(externalLink);

                        if (!PropertyValidator.isValid(item.getSessionBoards())) {
                            continue;
                        }
                        // The session is taken from the item's first session board only. Items
                        // without boards were skipped at 574, so they are never added.
                        String sId = item.getSessionBoards().get(0).getSession().getId();

                        // remove linked item ids matched by external key and session
                       if (PropertyValidator.isValid(item.getJiraId())) {
                            if (objVo.getIdByKey().containsKey(item.getJiraKey()+"_"+sId)) {
                                objVo.getLinkedItemsById().remove(objVo.getIdByKey().get(item.getJiraKey()+"_"+sId));
                            }
                        } else if (PropertyValidator.isValid(item.getTfsId())) {
                            if (objVo.getIdByKey().containsKey(item.getTfsId()+"_"+sId)) {
                                objVo.getLinkedItemsById().remove(objVo.getIdByKey().get(item.getTfsId()+"_"+sId));
                            }
                        }

                        // populating the external items fetched
                        if (!objVo.getExternalIds().containsKey(item.getId())) {
                            objVo.getLinkedItems().add(item);
                            objVo.getLinkedItemsIds().add(item.getId());
                        }
                    }
                }

                // adding ids from remaining linkedItemsById field in objective
                Set<String> ids = objVo.getLinkedItemsById().keySet();
                if (PropertyValidator.isValid(ids)) {
                    objVo.getLinkedItemsIds().addAll(ids);
                }
            });
        }

        Boolean setFeatureStoryPoints = true;
        // Story points are set by default. Only an explicit false under "featureStoryPoints" turns
        // this off.
        if (PropertyValidator.isValid(addFieldInItem) && PropertyValidator.isValid(addFieldInItem.get("featureStoryPoints"))) {
            setFeatureStoryPoints = addFieldInItem.get("featureStoryPoints");
        }
        if (setFeatureStoryPoints) {
            // Computes feature story points for all VOs with one grouped child query.
            setFeatureStoryPointsForAllItemsInSessions(objectiveServiceVOList);
        }
    }

	/**
	 * Resolves an impediment's, or an objective's or key result's, item links to items on the
	 * given sessions' active boards. A first query matches by id, origin id, duplicate-of id or
	 * external key; a second, run when externalItemsMap is given, looks up remaining links by
	 * external key within their session. Resolved items get session, team-container and link data,
	 * are recorded in externalIds and externalItemsMap, and are returned with their ids and the
	 * remaining link snapshots.
	 */
	@Override
	public HashMap<String, Object> setActiveBoardItems(BaseItem impediment, List<Session> sessions,
			Map<String, Object> externalIds, Map<String, Item> externalItemsMap,
			List<BaseItemLink> baseItemLinksOfObjAndKr, HashMap<String, Boolean> addFieldInItem) {
		// Response keys are "linkedItems", "linkedItemsIds" and "linkedItemsById".
		HashMap<String, Object> response = new HashMap<>();
		// Lets the key collection below test a link's stored board id with a map lookup.
		Map<String, Boolean> boardIdMap = new HashMap<>();
		ArrayList<ObjectId> activeSessionBoardIds = new ArrayList<>();

		if (PropertyValidator.isValid(sessions)) {
			for (Session s : sessions) {
				// Each active session board id must be a 24-hex ObjectId string, or this
				// constructor throws.
				activeSessionBoardIds.add(new ObjectId(s.getActiveSessionBoard()));
				boardIdMap.put(s.getActiveSessionBoard(), true);
			}
		}
		List<BaseItemLink> impedimentContainers = new ArrayList<>();

		// Links on the impediment take precedence. The objective/key-result links are used only
		// when the impediment has none.
		if ((PropertyValidator.isValid(impediment) && PropertyValidator.isValid(impediment.getBaseItemLinks())))
			impedimentContainers = impediment.getBaseItemLinks();
		else if (PropertyValidator.isValid(baseItemLinksOfObjAndKr))
			impedimentContainers = baseItemLinksOfObjAndKr;

		List<String> linkedItemsIds = new ArrayList<>();
		List<String> itemsKeys = new ArrayList<>();
		Map<String, Object> linkedItemsById = new HashMap<>();
		List<Item> linkedItems = new ArrayList<>();

		// setting linkItemids, keys, linkedItemById, linkedItems from
		// impedimentContainers
		for (BaseItemLink itemLink : impedimentContainers) {
			// Archived links and links without an item id are ignored throughout.
			if (PropertyValidator.isValid(itemLink.getItemId()) && !itemLink.isArchive()) {
				linkedItemsIds.add(itemLink.getItemId());

				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					Map<String, Object> link = (Map<String, Object>) itemLink.getLinkedItemById()
							.get(itemLink.getItemId());
					// Keys are collected only for links whose stored board is one of the sessions'
					// active boards.
					if (PropertyValidator.isValid(link) && boardIdMap.containsKey(link.get("sessionBoard_id"))) {
						if (PropertyValidator.isValid(link.get("key")))
							itemsKeys.add((String) link.get("key"));
					}
					// All snapshot entries of the link are copied, not only the one for its own
					// item id.
					linkedItemsById.putAll(itemLink.getLinkedItemById());
				}
				if (PropertyValidator.isValid(linkedItems))
					linkedItems.add(itemLink.getLinkedItem());
			}
		}
		// String ids become ObjectIds for the _id match and for the exclusion in the missed-items
		// query; both queries use this same list.
		List<ObjectId> objectIds = KendisUtils.getListAsObjectIds(linkedItemsIds);

		// added externalIds map to hold items which we want to set in our collection
		// inside for loop
		if (externalIds == null) {
			externalIds = new HashMap<>();
		}

		String tenant = null;
		// Only the first session's tenant scopes both queries. With no sessions it stays null, and
		// a null tenant matches only documents whose tenant is null or missing.
		if (PropertyValidator.isValid(sessions))
			tenant = sessions.get(0).getTenant();

		// The first query runs only when there are both active boards and linked ids. Otherwise
		// linkedItemsById keeps every entry taken from the links.
		if (PropertyValidator.isValid(activeSessionBoardIds) && PropertyValidator.isValid(linkedItemsIds)) {
			BasicDBObject matchCriteria = getMatchCriteriaForAllItems(objectIds, linkedItemsIds, itemsKeys,
					activeSessionBoardIds, tenant);

			List<Item> itemList = getLinkedItemsFromQuery(matchCriteria);

			if (PropertyValidator.isValid(itemList)) {
				List<String> itemIds = itemList.stream().map(BaseEntity::getId).collect(Collectors.toList());
				Map<String, SessionBoard> sessionIdAgainstSessionBoard = getUniqueSessionBoardData(itemList);
				Map<String, TeamContainer> tcIdAgainstTeamContainer = getUniqueTeamContainerData(itemList);

				// From here on the found items replace the link-derived lists, so linked ids that
				// matched nothing are no longer reported.
				linkedItemsIds = itemIds;
				linkedItems = itemList;
				// Keeps only link entries whose id came back from the query, so entries for
				// archived, off-board or other-tenant items are dropped.
				linkedItemsById = linkedItemsById.entrySet().stream()
						.filter(entry -> itemIds.contains(entry.getKey()))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

				// Board and team-container references are replaced by the fetched objects in the
				// same order; an id missing from a map becomes a null entry.
				for (Item item : itemList) {
					List<SessionBoard> itemSessionBoard = item.getSessionBoards();
					List<TeamContainer> itemTeamContainers = item.getTeamContainers();

					if (PropertyValidator.isValid(sessionIdAgainstSessionBoard)) {
						List<SessionBoard> sessionBoards = new ArrayList<>();
						for (SessionBoard sb : itemSessionBoard) {
							sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
						}
						item.setSessionBoards(sessionBoards);
					}
					if (PropertyValidator.isValid(tcIdAgainstTeamContainer)) {
						List<TeamContainer> teamContainers = new ArrayList<>();
						for (TeamContainer tc : itemTeamContainers) {
							teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
						}
						item.setTeamContainers(teamContainers);
					}

					if (!itemIds.contains(item.getId()))
						itemIds.add(item.getId());

					if (PropertyValidator.isValid(item.getJiraId())) {
						String externalLink = getItemLink(item);
						item.setExternalReferenceURL(externalLink); // setting external item link here
					}
					// externalIds receives a simple snapshot of each resolved item, which the key
					// lookup later uses to avoid adding it twice.
					if (externalIds != null)
						externalIds.put(item.getId(), toSimpleObject(item));

					// Drops every link entry this item resolves, directly or as its origin or
					// duplicate. Entries left over are the unresolved ones handled below.
					if (externalItemsMap != null && linkedItemsById != null) {
						linkedItemsById.remove(item.getId());

						if (PropertyValidator.isValid(item.getOriginItemId()))
							linkedItemsById.remove(item.getOriginItemId());
						if (PropertyValidator.isValid(item.getDuplicateOfId()))
							linkedItemsById.remove(item.getDuplicateOfId());

						// Jira key takes precedence over TFS id as the map key when both are set.
						if (PropertyValidator.isValid(item.getJiraId()))
							externalItemsMap.put(item.getJiraKey(), item);
						else if (PropertyValidator.isValid(item.getTfsId()))
							externalItemsMap.put(item.getTfsId(), item);
					}
				}
			} else {
				// No match empties ids and map, so the second lookup has nothing to resolve.
				linkedItemsIds = new ArrayList<>();
				linkedItemsById = new HashMap<>();
			}
		}

		// Look up the still unresolved linked items by their external key within their session

		if (externalItemsMap != null && linkedItemsById != null) {
			// This block runs even when the first query was skipped; with no active boards the $in
			// over an empty list matches nothing, so every remaining entry is reported by its id.
			Set<String> ids = linkedItemsById.keySet();
			List<String> keys = new ArrayList<>();
			HashMap<String, Object> idByKey = new HashMap<>();
			for (String id : ids) {
				Map<String, Object> obj = (Map<String, Object>) linkedItemsById.get(id);
				// Entries whose snapshot is null or invalid are ignored and stay in the map.
				if (PropertyValidator.isValid(linkedItemsById.get(id))) {
					String localId = (String) obj.get("localId");
					// Only entries without a localId are looked up by external key.
					if (!PropertyValidator.isValid(localId)) {
						String key = (String) obj.get("key");
						// Key plus session id, e.g. key "K-7" in session "s1" gives "K-7_s1", so
						// the same external key in two sessions resolves to separate links.
						idByKey.put(key + "_" + (String) obj.get("session_id"), id);
						keys.add(key);
					}
				}
			}

			BasicDBObject matchCriteriaForMissedItems = getMatchCriteriaForMissedItems(objectIds,
					keys, activeSessionBoardIds, tenant);
			// Finds items on the active boards whose jiraKey or tfsId equals one of the keys,
			// excluding the ids already linked.
			List<Item> itemList = getLinkedItemsFromQuery(matchCriteriaForMissedItems);

			if (PropertyValidator.isValid(itemList)) {
				Map<String, SessionBoard> sessionIdAgainstSessionBoard = getUniqueSessionBoardData(itemList);
				Map<String, TeamContainer> tcIdAgainstTeamContainer = getUniqueTeamContainerData(itemList);
				
				for (Item item : itemList) {
					List<SessionBoard> itemSessionBoard = item.getSessionBoards();
					List<TeamContainer> itemTeamContainers = item.getTeamContainers();

					if (PropertyValidator.isValid(sessionIdAgainstSessionBoard)) {
						List<SessionBoard> sessionBoards = new ArrayList<>();
						for (SessionBoard sb : itemSessionBoard) {
							sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
						}
						item.setSessionBoards(sessionBoards);
					}
					if (PropertyValidator.isValid(tcIdAgainstTeamContainer)) {
						List<TeamContainer> teamContainers = new ArrayList<>();
						for (TeamContainer tc : itemTeamContainers) {
							teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
						}
						item.setTeamContainers(teamContainers);
					}

					// Unlike the first query, every item found by key gets a computed link.
					String externalLink = getItemLink(item);
					item.setExternalReferenceURL(externalLink); // setting external item link here
					String sId = null; //session id
					// Without a session board no session id exists to build the composite key, so
					// the item is skipped entirely.
					if (PropertyValidator.isValid(item.getSessionBoards())) {
						sId = item.getSessionBoards().get(0).getSession().getId();
					} else {
						continue;
					}
					// The composite key from the item's first board's session finds the link this
					// item resolves; that link's entry is removed so it is no longer reported as
					// unresolved.
					if (PropertyValidator.isValid(item.getJiraId())) {
						if (idByKey.containsKey(item.getJiraKey() + "_" + sId)) 
							linkedItemsById.remove(idByKey.get(item.getJiraKey() + "_" + sId));
					} else if (PropertyValidator.isValid(item.getTfsId())) {
						if (idByKey.containsKey(item.getTfsId() + "_" + sId)) 
							linkedItemsById.remove(idByKey.get(item.getTfsId() + "_" + sId));
					}
					// Items already put into externalIds by the first query are in linkedItems
					// already and are not added twice.
					if (!externalIds.containsKey(item.getId())) {
						linkedItems.add(item); // set item in linkedItems and linkedItemsIds
						linkedItemsIds.add(item.getId());
					}
				}
			}
			// Whatever is still unresolved is reported by its link id so callers can see it.
			ids = linkedItemsById.keySet();
			if (PropertyValidator.isValid(ids)) {
				linkedItemsIds.addAll(ids);
			}
		}

		// Story points are set by default. Only an explicit false under "featureStoryPoints" skips
		// them.
		Boolean setFeatureStoryPoints = true;
		if (PropertyValidator.isValid(addFieldInItem) && PropertyValidator.isValid(addFieldInItem.get("featureStoryPoints")))
			setFeatureStoryPoints = addFieldInItem.get("featureStoryPoints");
		if (setFeatureStoryPoints)
			setFeatureStoryPoints(linkedItems);

		response.put("linkedItems", linkedItems);
		response.put("linkedItemsIds", linkedItemsIds);
		response.put("linkedItemsById", linkedItemsById);
		
		return response;
	}

	/**
	 * The same keys list is matched against both jiraKey and tfsId because a link's key may come
	 * from either system.
	 */
	private BasicDBObject getMatchCriteriaForMissedItems(List<ObjectId> objectIds, List<String> keys,
			ArrayList<ObjectId> activeSessionBoardIds, String tenant) {
			// For example, keys ["K-1"] match an unarchived item of the tenant on an active board
			// whose jiraKey or tfsId is "K-1", unless its _id is among objectIds.
			return new BasicDBObject("$match", new BasicDBObject("$and", Arrays.asList(
				new BasicDBObject("$or", Arrays.asList(
					new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
					new BasicDBObject("tfsId", new BasicDBObject("$in", keys)))
				),
				new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", activeSessionBoardIds)),
				new BasicDBObject("_id", new BasicDBObject("$nin", objectIds)),
				new BasicDBObject("archive", new BasicDBObject("$ne", true)),
				new BasicDBObject("tenant", tenant)
			)));
	}

	private BasicDBObject getMatchCriteriaForAllItems(List<ObjectId> objectIds, List<String> linkedItemsIds,
		List<String> keys, ArrayList<ObjectId> activeSessionBoardIds, String tenant) {
		List<DBObject> list = null;
		// With keys null only the id, origin and duplicate matches are used.
		if (keys == null) {
			// _id is compared with ObjectIds, while originItemId and duplicateOfId hold string ids
			// and are compared with the string list, so items that originate from or duplicate a
			// linked item also match.
			list = Arrays.asList(
					new BasicDBObject("_id", new BasicDBObject("$in", objectIds)),
					new BasicDBObject("originItemId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("duplicateOfId", new BasicDBObject("$in", linkedItemsIds)));
		} else {
			list = Arrays.asList(
					new BasicDBObject("_id", new BasicDBObject("$in", objectIds)),
					new BasicDBObject("originItemId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("duplicateOfId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
					new BasicDBObject("tfsId", new BasicDBObject("$in", keys)));
		}
		// Whatever the $or matched must also sit on an active board, be unarchived and belong to
		// the tenant.
		return new BasicDBObject("$match", new BasicDBObject("$and", Arrays.asList(
				new BasicDBObject("$or", list),
				new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", activeSessionBoardIds)),
				new BasicDBObject("archive", new BasicDBObject("$ne", true)),
				new BasicDBObject("tenant", tenant))));
	}

	/**
	 * Every parent id must be a valid ObjectId hex string, or the conversion throws.
	 */
	private BasicDBObject getMatchCriteriaForFetchChildItemsGroupedByParentId(List<String> parentIds, String tenant) {
		List<ObjectId> parentObjectIds = new ArrayList<>();
		for (String parentId: parentIds)
			parentObjectIds.add(new ObjectId(parentId));

		// Children point at their parent through a DBRef, so the match is on the reference's $id;
		// archived children and other tenants are excluded.
		return new BasicDBObject("$match", new BasicDBObject()
				.append("parent.$id", new BasicDBObject("$in", parentObjectIds))
				.append("archive", new BasicDBObject("$ne", true))
				.append("tenant", tenant));
	}

	/**
	 * Returns null for invalid criteria or on failure, and an empty list when nothing matches.
	 */
	private List<Item> getLinkedItemsFromQuery(BasicDBObject matchCriteria) {
		if (!PropertyValidator.isValid(matchCriteria))
			return null;

		try {
			// Lookups return arrays; the two $unwind stages with preserveNullAndEmptyArrays turn
			// them into single objects for the casts below while keeping items that have no status
			// or issue type.
			BasicDBObject statusLookupStage = DBUtils.createLookup("status", "status.$id", "_id", "status");
			BasicDBObject issueTypeLookupStage = DBUtils.createLookup("issueType", "issueType.$id", "_id", "issueType");
			BasicDBObject issueTypeUnWind = new BasicDBObject("$unwind",
					new BasicDBObject().append("path", "$issueType").append("preserveNullAndEmptyArrays", true));
			BasicDBObject statusUnWind = new BasicDBObject("$unwind",
					new BasicDBObject().append("path", "$status").append("preserveNullAndEmptyArrays", true));
			// Only these fields are read, so the returned items are partial: anything not
			// projected stays unset, and status and issue type carry only what is listed.
			BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject()
					.append("title", 1)
					.append("type", 1)
					.append("storyPoints", 1)
					.append("tfsId", 1)
					.append("kendisKey", 1)
					.append("tfsURL", 1)
					.append("status._id", 1)
					.append("status.title", 1)
					.append("status.color", 1)
					.append("status.category", 1)
					.append("teamContainers.$id", 1)
					.append("jiraId", 1)
					.append("jiraKey", 1)
					.append("jiraURL", 1)
					.append("issueType", 1)
					.append("jiraIssueTypeId", 1)
					.append("tfsItemType", 1)
					.append("tfsItemTypeIcon", 1)
					.append("parentId", "$parent.$id")
					.append("sessionBoards.$id", 1)
					.append("originItemId", 1)
					.append("duplicateOfId", 1)
					.append("externalReferenceURL", 1));
			// Order matters: matching first limits the lookups to matching items, and each unwind
			// must follow the lookup that creates its array.
			List<DBObject> pipeLine = Arrays.asList(matchCriteria, statusLookupStage, issueTypeLookupStage, issueTypeUnWind, statusUnWind, projectionStage);
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
			// allowDiskUse lets large pipeline stages spill to disk instead of failing on the
			// memory limit.
			AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
			Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);
			List<Item> itemList = new ArrayList<>();
			while (dbCursor.hasNext()) {
				DBObject obj = dbCursor.next();

				Status itemStatus = null;
				String statusId;
				// Each result becomes a new Item built from the projected fields.
				Item item = new Item();
				List<SessionBoard> sessionBoards = new ArrayList<>();
				List<TeamContainer> teamContainers = new ArrayList<>();

				Map<String, Object> statusMap = (Map<String, Object>) obj.get("status");
				List<BasicDBObject> sessionBoardIds = (List<BasicDBObject>) obj.get("sessionBoards");
				List<BasicDBObject> teamContainerIds = (List<BasicDBObject>) obj.get("teamContainers");
				ObjectId parentId = (ObjectId) obj.get("parentId");
				BasicDBObject issueType = (BasicDBObject) obj.get("issueType");

				// Items without a parent or issue type get null for those fields; a parent is an
				// id-only Item.
				Item parentItem = PropertyValidator.isValid(parentId) ? new Item(parentId.toString()) : null;
				IssueType itemIssueType = PropertyValidator.isValid(issueType) ? new IssueType(issueType) : null;

				if (PropertyValidator.isValid(statusMap)) {
					// Status _id may be stored either as a String or as an ObjectId.
					if (statusMap.get("_id") instanceof String) {
						statusId = ((String) statusMap.get("_id"));
					} else {
						ObjectId id = (ObjectId) statusMap.get("_id");
						statusId = id.toString();
					}
					itemStatus = new Status(statusId, (String) statusMap.get("title"),
							(String) statusMap.get("color"), (String) statusMap.get("category"));
				}
				if (PropertyValidator.isValid(sessionBoardIds)) {
					for (BasicDBObject sessionBoardObj: sessionBoardIds) {
						ObjectId id = (ObjectId) sessionBoardObj.get("$id");
						sessionBoards.add(new SessionBoard(id.toString()));
					}
				}
				if (PropertyValidator.isValid(teamContainerIds)) {
					for (BasicDBObject teamContainerObj: teamContainerIds) {
						ObjectId id = (ObjectId) teamContainerObj.get("$id");
						teamContainers.add(new TeamContainer(id.toString()));
					}
				}

				// _id, board ids and team-container ids are read as ObjectIds; another id type
				// makes the cast throw, and the catch below returns null for the whole query.
				ObjectId itemId = (ObjectId) obj.get("_id");
				item.setId(itemId.toString());
				item.setTitle((String) obj.get("title"));
				item.setType((String) obj.get("type"));
				// storyPoints must be stored as a double; any other numeric type fails this cast,
				// with the same null result for the whole query.
				item.setStoryPoints((Double) obj.get("storyPoints"));
				item.setTfsId((String) obj.get("tfsId"));
				item.setKendisKey((String) obj.get("kendisKey"));
				item.setTfsURL((String) obj.get("tfsURL"));
				item.setJiraId((String) obj.get("jiraId"));
				item.setJiraKey((String) obj.get("jiraKey"));
				item.setJiraURL((String) obj.get("jiraURL"));
				item.setIssueType(itemIssueType);
				item.setJiraIssueTypeId((String) obj.get("jiraIssueTypeId"));
				item.setTfsItemType((String) obj.get("tfsItemType"));
				item.setTfsItemTypeIcon((String) obj.get("tfsItemTypeIcon"));
				item.setOriginItemId((String) obj.get("originItemId"));
				item.setDuplicateOfId((String) obj.get("duplicateOfId"));
				item.setExternalReferenceURL((String) obj.get("externalReferenceURL"));
				item.setParent(parentItem);
				item.setStatus(itemStatus);
				item.setSessionBoards(sessionBoards);
				item.setTeamContainers(teamContainers);

				itemList.add(item);
			}
			return itemList;
		} catch (Exception ex) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
			return null;
		}
	}

	/**
	 * Maps each session board id to a board carrying its session. Returns null for empty input,
	 * and a partial map if the query fails.
	 */
	private Map<String, SessionBoard> getUniqueSessionBoardData(List<Item> items) {
		if (!PropertyValidator.isValid(items))
			return null;
		Set<ObjectId> sessionIds = new HashSet<>();
		Map<String, SessionBoard> sessionBoardMap = new HashMap<>();
		try {
			for(Item item: items) {
				// Every board id must be a 24-hex string for the ObjectId conversion; a failure
				// lands in the catch, which returns the map built so far, still empty at this
				// point.
				if (PropertyValidator.isValid(item.getSessionBoards()))
					item.getSessionBoards()
							.forEach(sessionBoard -> sessionIds.add(new ObjectId(sessionBoard.getId())));
			}

			// The Set removes board ids shared by several items, and toArray gives $in the array
			// it needs.
			DBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", sessionIds.toArray())));
			DBObject lookupStage = DBUtils.createLookup("session", "session.$id", "_id", "session");
			// This $unwind does not preserve empties, so boards whose session lookup finds nothing
			// are left out of the map.
			BasicDBObject unWind = new BasicDBObject("$unwind", "$session");
			BasicDBObject projectStage = new BasicDBObject("$project", new BasicDBObject()
					.append("_id", 1)
					.append("session._id", 1)
					.append("session.title", 1)
					.append("session.parentItem", 1)
					.append("session.childItem", 1));

			List<DBObject> pipeLine = Arrays.asList(
					matchStage, lookupStage, unWind, projectStage
			);
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
			AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
			Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);

			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				ObjectId id = (ObjectId) object.get("_id");
				SessionBoard sessionBoard = new SessionBoard(id.toString());
				BasicDBObject basicSessionObj = (BasicDBObject) object.get("session");
				// The session id is read through toString, so a string or an ObjectId _id both
				// work; the session is built from its id, title, parentItem and childItem only.
				Session session = new Session(basicSessionObj.get("_id").toString(), (String) basicSessionObj.get("title"),
						(String) basicSessionObj.get("parentItem"), (String) basicSessionObj.get("childItem"));
				sessionBoard.setSession(session);
				sessionBoardMap.put(id.toString(), sessionBoard);
			}
		} catch (Exception ex) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
		}
		return sessionBoardMap;
	}

    // Loads the team and container ids of the team containers linked to the given items, keyed by team container id.
    private Map<String, TeamContainer> getUniqueTeamContainerData(List<Item> items) {
        // Returns null for empty input and a partial map if the query fails, like
        // getUniqueSessionBoardData.
        if (!PropertyValidator.isValid(items)) {
            return null;
        }
        Set<ObjectId> teamContainerIds = new HashSet<>();
        Map<String, TeamContainer> teamContainerMap = new HashMap<>();
        try {
            for (Item item : items) {
                if (PropertyValidator.isValid(item.getTeamContainers())) {
                    item.getTeamContainers().forEach(teamContainer1 -> teamContainerIds.add(new ObjectId(teamContainer1.getId())));
                }
            }
            DBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", teamContainerIds.toArray())));
            DBObject teamLookup = DBUtils.createLookup("team", "team.$id", "_id", "team");
            DBObject containerLookup = DBUtils.createLookup("container", "container.$id", "_id", "container");
            // Neither unwind preserves empties, so a team container whose team or container lookup
            // finds nothing is left out of the map.
            BasicDBObject teamUnWind = new BasicDBObject("$unwind", "$team");
            BasicDBObject containerUnWind = new BasicDBObject("$unwind", "$container");
            BasicDBObject projectStage = new BasicDBObject("$project",
                    new BasicDBObject()
                            .append("_id", 1)
                            .append("team._id", 1)
                            .append("container._id", 1));

            List<DBObject> pipeLine = Arrays.asList(matchStage, teamLookup, containerLookup, teamUnWind, containerUnWind, projectStage);
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TeamContainer.class));
            AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
            Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);
            // Each row becomes a team container holding id-only team and container references.
            while (dbCursor.hasNext()) {
                DBObject object = dbCursor.next();
                ObjectId id = (ObjectId) object.get("_id");
                TeamContainer teamContainer = new TeamContainer(id.toString());
                BasicDBObject basicTeamObj = (BasicDBObject) object.get("team");
                BasicDBObject basicContainerObj = (BasicDBObject) object.get("container");

                teamContainer.setTeam(new Team(basicTeamObj.get("_id").toString()));
                teamContainer.setContainer(new Container(basicContainerObj.get("_id").toString()));
                teamContainerMap.put(teamContainer.getId(), teamContainer);
            }
        } catch (Exception ex) {
            LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
        }
        return teamContainerMap;
    }

    /**
     * Builds an item's external URL from its first board's session. ALM-enabled sessions use the
     * first ALM account's redirect URL, else its URL, followed by "/browse"; sessions with only
     * getTfsAlmConfigurations use the item's tfsURL; other sessions use the session's base URL or
     * empty text. A jiraKey is then appended, or "javascript:void(0);" is returned when no base
     * exists. Without a jiraKey the result is empty text.
     */
    @Override
    public String getItemLink(Item item) {
        String externalLink = "";

        // No boards means no session to read, so null is returned rather than empty text.
        if (!PropertyValidator.isValid(item.getSessionBoards())) {
            return null;
        }

        SessionBoard sessionBoard = item.getSessionBoards().get(0);
        Session session = sessionBoard.getSession();

        String referenceBaseUrl = null;
        if (session.getAlmEnabled()) {
            if (PropertyValidator.isValid(session.getAlmConfigurations())) {
                if (PropertyValidator.isValid(session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL())) {
                    referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getJiraAuthRedirectURL() + "/browse";
                } else {
                    referenceBaseUrl = session.getAlmConfigurations().get(0).getAlmAccount().getUrl() + "/browse";
                }
            } else if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
                referenceBaseUrl = item.getTfsURL();
            }
        } else {
            if (session.getJiraBaseURL() != null) {
                referenceBaseUrl = session.getJiraBaseURL();
            } else {
                referenceBaseUrl = "";
            }
        }

        // For example, base B and key ABC-1 give "B/ABC-1". An item with a jiraKey and a stored
        // externalReferenceURL but no jiraId keeps the stored URL.
        if (item.getJiraKey() != null && item.getJiraId() != null) {
            externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
        } else if (item.getJiraKey() != null && item.getExternalReferenceURL() != null) {
            externalLink = item.getExternalReferenceURL();
        } else if (item.getJiraKey() != null) {
            externalLink = referenceBaseUrl.equals("") ? "javascript:void(0);" : referenceBaseUrl + "/" + item.getJiraKey();
        }
        return externalLink;
    }

    /**
     * Builds the small snapshot map stored in links and returned in externalIds. "key" is the
     * external key, with tfsId taking precedence over jiraKey because it is written later; items
     * with neither external id are marked local with "localId" and keyed by jiraKey, then
     * kendisKey, then empty text. Session data come from the first board when it carries a
     * session.
     */
    @Override
    public HashMap<String, ? super Object> toSimpleObject(Item item) {
        HashMap<String, ? super Object> rowData = new HashMap<>();
        if (PropertyValidator.isValid(item.getJiraId())) {
            rowData.put("jiraId", item.getJiraId());
            rowData.put("jiraKey", item.getJiraKey());
            rowData.put("key", item.getJiraKey());
        }
        if (PropertyValidator.isValid(item.getTfsId())) {
            rowData.put("tfsId", item.getTfsId());
            rowData.put("key", item.getTfsId());
            rowData.put("tfsURL", item.getTfsURL());
        }
        if (!PropertyValidator.isValid(item.getTfsId()) && !PropertyValidator.isValid(item.getJiraId())) {
            if (PropertyValidator.isValid(item.getJiraKey()))
                rowData.put("key", item.getJiraKey());
            else if (PropertyValidator.isValid(item.getKendisKey()))
                rowData.put("key", item.getKendisKey());
            else
                rowData.put("key", "");

            rowData.put("localId", item.getId());
        } else {
            // A stored externalReferenceURL is replaced by a freshly computed link; an unset one
            // is copied as it is.
            if (PropertyValidator.isValid(item.getExternalReferenceURL()))
                rowData.put("externalReferenceURL", getItemLink(item));
            else
                rowData.put("externalReferenceURL", item.getExternalReferenceURL());
        }

        if (PropertyValidator.isValid(item.getSessionBoards())
                && PropertyValidator.isValid(item.getSessionBoards().get(0))
                && PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
            // These entries feed the sessionBoard_id check and the key-plus-session matching in
            // setActiveBoardItems.
            rowData.put("sessionBoard_id", item.getSessionBoards().get(0).getId());
            rowData.put("session_id", item.getSessionBoards().get(0).getSession().getId());
            rowData.put("session_title", item.getSessionBoards().get(0).getSession().getTitle());
        }
        return rowData;
    }

    /**
     * Sets each Feature's story points to the sum of its children's points, using one grouped
     * child query for all VOs scoped to the first VO's tenant. For example, children with 3, 5 and
     * no points give 8.0; a Feature without children gets 0.0. Other item types are left
     * unchanged.
     */
    private void setFeatureStoryPointsForAllItemsInSessions(List<ObjectiveServiceVO> objectiveServiceVOs) {
        List<String> parentIds = new LinkedList<>();
        objectiveServiceVOs.forEach(objectiveServiceVO -> {
            objectiveServiceVO.getLinkedItems().forEach(item -> {
                parentIds.add(item.getId());
            });
        });
        Map<String, List<Item>> childItemsAgainstParentId = customRepositoryImpl.findAndMapItemsByParent(parentIds, objectiveServiceVOs.get(0).getTenant());
        objectiveServiceVOs.forEach(objectiveServiceVO -> {
            objectiveServiceVO.getLinkedItems().forEach(item -> {
                if (PropertyValidator.isValid(item) && item.getType().equals("Feature")) {
                    Double storyPoints = 0d;
                    List<Item> childList = childItemsAgainstParentId.get(item.getId());
                    if (PropertyValidator.isValid(childList)) {
                        for (Item childItem : childList) {
                            if (PropertyValidator.isValid(childItem) && childItem.getStoryPoints() != null) {
                                storyPoints += childItem.getStoryPoints();
                            }
                        }
                    }
                    item.setStoryPoints(storyPoints);
                }
            });
        });
    }

    /**
     * Same sum as the batch version, but with one child query per Feature.
     */
    @Override
    public void setFeatureStoryPoints(List<Item> items) throws RuntimeException {
        for (Item item : items) {
            if (PropertyValidator.isValid(item) && item.getType().equals("Feature")) {
                Double storyPoints = 0d;
                List<Item> childList = itemRepository.findByParentId(item.getId());
                for (Item childItem : childList) {
                    if (PropertyValidator.isValid(childItem) && childItem.getStoryPoints() != null) {
                        storyPoints += childItem.getStoryPoints();
                    }
                }
                item.setStoryPoints(storyPoints);
            }
        }
    }

    /**
     * Returns the sessions of every workspace the current user can reach: all non-module
     * workspaces for admins and super-admins, otherwise the workspaces named in the user's access
     * roles.
     */
    @Override
    public List<Session> fetchWorkspaceSessions() {
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        List<Session> piBoards = new ArrayList<>();
        Set<WorkSpace> workSpaces = new HashSet<>();
        List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
        if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
            workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
            LOGGER.debug("Workspaces  fetched :: " + workSpaces.size());
            for (WorkSpace workSpace : workSpaces) {
                WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
                accessRole.setWorkSpace(workSpace);
                accessRole.setUser(user);
                workSpaceAccessRoles.add(accessRole);
            }
        } else {
            workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
            for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
                if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
                    workSpaces.add(workSpaceAccessRole.getWorkSpace());
                }
            }
        }
        if (PropertyValidator.isValid(workSpaces)) {
            // One query loads the sessions of all collected workspaces; with no workspaces the
            // list stays empty and no query runs.
            piBoards = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
        }
        return piBoards;
    }

    /**
     * Turns a request into one stored Notification rather than sending mail directly. emailType
     * chooses subject, grouping subject, template, recipients and content; an unrecognised type
     * still saves a notification with empty subject, template, recipients and content. Failures
     * are only logged.
     */
    @Override
    public void sendEmailNotitication(@RequestBody HashMap<String, Object> requestBody) {
        ArrayList<Notification> emailNotificationList = new ArrayList<Notification>();
        Map<String, Object> emailContent = new HashMap<>();
        Map<String, List<String>> recipientList = new HashMap<>();
        String subject = "";
        String groupingSubject = "";
        String template = "";
        try {
            if (PropertyValidator.isValid(requestBody)) {
                String emailType = (String) requestBody.get("emailType");
                // Each known emailType fills the notification fields differently.
                if (emailType.equals("mark-complete")) {
                    emailContent = (HashMap<String, Object>) requestBody.get("emailContent");
                    recipientList.put(Notification.ItemType.SOS.name(), (List<String>) requestBody.get("emailList"));
                    // sos_Date must be a Date or absent; its toString text starts the subject.
                    subject = (Date) emailContent.get("sos_Date") + " Scrum of Scrums Session Marked As Complete";
                    template = "sos_mark_complete";
                    groupingSubject = subject;
                } else if (emailType.equals("delete-imp")) {
                    emailContent = (HashMap<String, Object>) requestBody.get("emailContent");
                    subject = (String) emailContent.get("IMPID") + " has been Deleted from Scrum of Scrums Session";
                    template = "sos_delete_imp";
                    groupingSubject = "Impediment has been Deleted from Scrum of Scrums Session";
                    // The recipient map is taken from the request as it is, instead of being built
                    // under the SOS key.
                    recipientList = (HashMap<String, List<String>>) requestBody.get("recipientList");
                } else if (emailType.equals("mention-user")) {
                    if ((String) requestBody.get("Item-type") != null) {
                        String itemType = (String) requestBody.get("Item-type");
                        // Chooses the article: "a Highlight" but "an" for every other item type.
                        if (itemType.equals("Highlight")) {
                            subject = "You have been Tagged in a " + (String) requestBody.get("Item-type");
                        } else {
                            subject = "You have been Tagged in an " + (String) requestBody.get("Item-type");
                        }
                        emailContent.put("key", (String) requestBody.get("Item-type"));
                        recipientList.put(Notification.ItemType.SOS.name(), (List<String>) requestBody.get("emailList"));
                        emailContent.put("Item_detail", (String) requestBody.get("Item-detail"));
                        groupingSubject = subject;
                        template = "sos_tag_user";
                    }
                } else if (emailType.equals("no_work_done")) {
                    subject = "Reminder for updating Scrum of Scrums ";
                    groupingSubject = subject;
                    template = "sos_reminder_email";
                    recipientList.put(Notification.ItemType.SOS.name(), (List<String>) requestBody.get("emailList"));
                    // Each section flag is true when its key holds any non-null value.
                    emailContent.put("Impediment", requestBody.get("Impediment") != null);
                    emailContent.put("ActionPoint", (requestBody.get("ActionPoint") != null));
                    emailContent.put("Highlights", (requestBody.get("Highlights") != null));
                    emailContent.put("startDate", (String) requestBody.get("sos-date"));
                }
                // The notification is typed SOS whatever the emailType.
                Notification emailNotification = new Notification();
                emailNotification.setGroupingSubject(groupingSubject);
                emailNotification.setEmailSubject(subject);
                emailNotification.setRecipientList(recipientList);
                emailNotification.setType(Notification.ItemType.SOS);
                emailNotification.setTemplate(template);
                emailNotification.setContent(emailContent);
                emailNotificationList.add(emailNotification);

                if (PropertyValidator.isValid(emailNotification)) {
                    // The one-element list is saved as a batch.
                    notificationRepository.save(emailNotificationList);
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ex.toString());
        }
    }

    /**
     * Returns the value of the field with the given title from the item's fields map: a list for
     * multi-value fields, a map otherwise. The template comes from the item type's scheme when the
     * item has a type, otherwise from the item's own template. Returns null when there is no item
     * or template, or on any error.
     */
    public Object getFieldValueFromBaseItem(BaseItem baseItem, String fieldLabel) {
        try {
            List<Fields> templateFields = new ArrayList<>();
            Map<String, Object> fieldsValue = new HashMap<>();
            String fieldId = "";
            if (!PropertyValidator.isValid(baseItem)) {
                return null;
            }
            FieldTemplate template = new FieldTemplate();

            if (PropertyValidator.isValid(baseItem.getItemType())) {
                ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(baseItem.getItemType());
                template = itemTypeScheme.getFieldsTemplate();
            } else {
                template = baseItem.getFieldsTemplate();
            }
            if (!PropertyValidator.isValid(template)) {
                return null;
            }
            templateFields = template.getConfiguredFields();
            for (Fields field : templateFields) {
                // Group fields are searched too; when several fields share the title, the last one
                // wins.
                if (PropertyValidator.isValid(field.getIsGroup()) && field.getIsGroup()) {
                    for (Fields _field : field.getGroupFields()) {
                        if (_field.getTitle().equals(fieldLabel)) {
                            fieldId = _field.getId();
                        }
                    }
                } else if (field.getTitle().equals(fieldLabel)) {
                    fieldId = field.getId();
                }
            }
            fieldsValue = baseItem.getFields();
            if (fieldsValue.get(fieldId) instanceof ArrayList<?>) {
                ArrayList<Map<String, Object>> fieldValue = (ArrayList<Map<String, Object>>) (fieldsValue.get(fieldId));
                return fieldValue;
            }
            // A value that is neither a list nor a map fails this cast, and the catch returns
            // null.
            Map<String, Object> fieldValue = (Map<String, Object>) (fieldsValue.get(fieldId));
            return fieldValue;
        } catch (Exception ex) {
            LOGGER.error(ex.toString());
        }
        return null;
    }

    /**
     * Queues a notification for the item's watchers and its Responsible user, using saveType as
     * the email type; the content carries the item key, title, current time and the current user's
     * first name as deletedBy. Addresses are not de-duplicated, and nothing is queued when no
     * address is found.
     */
    @Override
    public void sendEmailToWatchersAndResponsible(BaseItem baseItem, String saveType) {
        HashMap<String, String> requestBody = new HashMap<>();
        HashMap<String, Object> emailRequestBody = new HashMap<>();
        HashMap<String, Object> emailContent = new HashMap<>();
        HashMap<String, Object> recipientList = new HashMap<>();
        List<String> emailList = new ArrayList<>();
        // The principal is read outside the try, so missing authentication makes the call throw
        // instead of being logged.
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        try {
            requestBody.put("entityType", "BaseItem");
            requestBody.put("entityId", baseItem.getId());
            // Goes through the injected bean rather than this.
            List<Watcher> savedWatchers = externalEntitiesService.fetchWatchers(requestBody);
            Map<String, Object> responsible = (Map<String, Object>) getFieldValueFromBaseItem(baseItem, "Responsible");
            for (Watcher watcher : savedWatchers) {
                emailList.add(watcher.getUser().getEmail());
            }
            if (PropertyValidator.isValid(responsible) && responsible.get("email") != null) {
                emailList.add((String) responsible.get("email"));
            }
            recipientList.put(Notification.ItemType.SOS.name(), emailList);
            if (PropertyValidator.isValid(emailList) && emailList.size() > 0) {
                emailRequestBody.put("recipientList", recipientList);
                emailRequestBody.put("emailType", saveType);
                emailContent.put("IMPID", baseItem.getKey());
                emailContent.put("IMPtitle", baseItem.getTitle());
                emailContent.put("dateTime", new Date());
                emailContent.put("deletedBy", user.getFirstName());
                emailRequestBody.put("emailContent", emailContent);
                sendEmailNotitication(emailRequestBody);
            }
        } catch (Exception ex) {
            LOGGER.error(ex.toString());
        }
    }

    /**
     * Describes one zone by its raw offset, ignoring daylight saving. Hours are truncated toward
     * zero and minutes made positive, so an offset of -4:30 gives "(GMT-4:30 )" followed by the
     * zone id, and +5:45 gives "(GMT+5:45 )". timeZoneGMT keeps whole hours and timeZoneOffset the
     * total minutes.
     */
    private static HashMap<String, Object> timeZoneList(TimeZone tz) {
        HashMap<String, Object> response = new HashMap<>();
        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
        // avoid -4:-30 issue
        minutes = Math.abs(minutes);
        String result = "";
        if (hours > 0) {
            result = String.format("(GMT+%d:%02d ) %s", hours, minutes, tz.getID());
            response.put("timeZoneLabel", result);
            response.put("timeZoneGMT", hours);
        } else {
            result = String.format("(GMT%d:%02d ) %s", hours, minutes, tz.getID());
            response.put("timeZoneLabel", result);
            response.put("timeZoneGMT", hours);
        }
        response.put("timeZoneOffset", TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()));
        response.put("timeZoneId", tz.getID());
        return response;
    }

    /**
     * Queues one reminder for the scrum masters and product owners of all scrums in the scrum of
     * scrums, stating the next session time in the scrum of scrums' zone and flagging the sections
     * named in its reminder list.
     */
    @Override
    public void sendSOSReminderEmail(ScrumOfScrums sos) {
        try {
            HashMap<String, Object> emailMeta = new HashMap<>();
            List<String> emailList = new ArrayList<>();
            // Addresses are collected per scrum without de-duplication, so a person serving
            // several scrums is listed once per scrum.
            for (Scrum scrum : sos.getScrums()) {
                if (PropertyValidator.isValid(scrum.getScrumMaster())) {
                    emailList.add(scrum.getScrumMaster().getEmail());
                }
                if (PropertyValidator.isValid(scrum.getProductOwner())) {
                    emailList.add(scrum.getProductOwner().getEmail());
                }
            }
            // The next reminder instant is the stored epoch millis plus the lead minutes. For
            // example, 30 minutes adds 1,800,000 ms.
            Long milli = sos.getReminderMillis() + TimeUnit.MINUTES.toMillis(sos.getReminderMinutes());
            Calendar cal = Calendar.getInstance();
            LocalDateTime dt = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
            ZonedDateTime zone1 = dt.atZone(cal.getTimeZone().toZoneId());
            // ZoneId.of throws on a null or unknown zone name. The outer catch then drops the
            // whole reminder and logs it only at debug level.
            ZonedDateTime zone2 = dt.atZone(ZoneId.of(sos.getTimeZoneName()));
            // diff is how far the server zone's offset is ahead of the scrum of scrums zone, using
            // the offsets in force now rather than at the reminder time. Adding it to the reminder
            // instant makes the server-zone formatter below print the wall-clock time of the scrum
            // of scrums zone. For example, with a UTC server and a zone at UTC+05:30, diff is
            // +19,800,000 ms.
            long diff = Duration.between(zone2, zone1).toMillis();
            cal.setTime(new Date(milli + diff));
            // SimpleDateFormat formats in the JVM default zone, which is the zone diff was
            // measured from. The pattern uses a 12-hour clock with an AM/PM marker.
            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm a");
            String nextSosDate = dateFormat.format(cal.getTime());
            // The printed time is followed by the zone name in parentheses.
            emailMeta.put("sos-date", nextSosDate + " (" + sos.getTimeZoneName() + ")");
            emailMeta.put("emailList", emailList);
            emailMeta.put("emailType", "no_work_done");
            // Each reminder name becomes a key mapped to true, so the template can show a section
            // whenever that key is present.
            for (String reminder : sos.getRemainderList()) {
                emailMeta.put(reminder, true);
            }
            // Nothing is sent when no scrum has a valid master or owner.
            if (emailList.size() > 0) {
                sendEmailNotitication(emailMeta);
            }
        } catch (Exception ex) {
            LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
        }
    }

    /**
     * Reminds one scrum's master, product owner and other participants, de-duplicated, and hands
     * the notification to notificationService.processSingleNotification instead of saving it
     * through the repository. The time shift matches sendSOSReminderEmail; the sections come from
     * the scrum's own reminder list.
     */
    @Override
    public void sendScrumSpecificReminderEmail(ScrumOfScrums sos, Scrum scrum) {
        try {
            HashMap<String, Object> emailMeta = new HashMap<>();
            List<String> emailList = new ArrayList<>();
            if (PropertyValidator.isValid(scrum.getScrumMaster())) {
                emailList.add(scrum.getScrumMaster().getEmail());
            }
            if (PropertyValidator.isValid(scrum.getProductOwner())) {
                emailList.add(scrum.getProductOwner().getEmail());
            }
            
            if(PropertyValidator.isValid(scrum.getOtherParticipants())){
                for(User user : scrum.getOtherParticipants()){
                    emailList.add(user.getEmail());
                }
            }
            
            // unique email list.
            emailList= emailList.stream().distinct().collect(Collectors.toList());
            
            Long milli = sos.getReminderMillis() + TimeUnit.MINUTES.toMillis(sos.getReminderMinutes());
            Calendar cal = Calendar.getInstance();
            LocalDateTime dt = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
            ZonedDateTime zone1 = dt.atZone(cal.getTimeZone().toZoneId());
            ZonedDateTime zone2 = dt.atZone(ZoneId.of(sos.getTimeZoneName()));
            // Same zone shift as in sendSOSReminderEmail. The date is printed as wall-clock time
            // in the scrum of scrums zone, with offsets taken at the current moment.
            long diff = Duration.between(zone2, zone1).toMillis();
            cal.setTime(new Date(milli + diff));
            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm a");
            String nextSosDate = dateFormat.format(cal.getTime());
            emailMeta.put("sos-date", nextSosDate + " (" + sos.getTimeZoneName() + ")");
            emailMeta.put("emailList", emailList);
            emailMeta.put("emailType", "no_work_done");
            for (String reminder : scrum.getRemainderList()) {
                emailMeta.put(reminder, true);
            }
            if (emailList.size() > 0) {
                Map <String, Object> emailContent = new HashMap<>();
                Map <String , List<String>> recipientList = new HashMap<>();
                String template = "sos_reminder_email" ;
                
                recipientList.put(Notification.ItemType.SOS.name(), (List<String>) emailMeta.get("emailList"));
                // These flags are true only when the scrum's reminder list contains exactly these
                // names. Any other names put into emailMeta are not passed on.
                emailContent.put("Impediment", (emailMeta.get("Impediment") != null));
                emailContent.put("ActionPoint", (emailMeta.get("ActionPoint") != null));
                emailContent.put("Highlights", (emailMeta.get("Highlights") != null));
                emailContent.put("startDate", (String) emailMeta.get("sos-date"));

                Notification emailNotification = new Notification();

                emailNotification.setEmailSubject("Reminder for updating Scrum of Scrums ");
                emailNotification.setRecipientList(recipientList);
                emailNotification.setType(Notification.ItemType.SOS);
                emailNotification.setTemplate(template);
                emailNotification.setContent(emailContent);
                notificationService.processSingleNotification(emailNotification);
            }
        } catch (Exception e) {
            LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(e));
        }
    }

    @Override
    public List<HashMap<String, Object>> getTimeZoneList() {
        List<HashMap<String, Object>> timeZoneList = new ArrayList<>();
        try {
            // The zone id set has no defined order, so the list order can vary between runs. If an
            // exception occurs, the entries gathered so far are returned.
            Set<String> ids = ZoneId.getAvailableZoneIds();
            for (String id : ids) {
                timeZoneList.add(timeZoneList(TimeZone.getTimeZone(id)));
            }
        } catch (Exception ex) {
            LOGGER.debug(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
        }
        return timeZoneList;
    }

    /**
     * Returns the scheme, the statuses of its workflow and the item types offered with it; a null
     * scheme gives an empty map.
     */
    @Override
    public HashMap<String, Object> getItemTypeScheme(ItemTypeScheme itemTypeScheme) {
        HashMap<String, Object> responseJson = new HashMap<>();
        ArrayList<String> itemTypeStr = new ArrayList<>();
        if (PropertyValidator.isValid(itemTypeScheme)) {
            responseJson.put("scheme", itemTypeScheme);
            // Statuses are those of the scheme's workflow.
            List<Status> statuses = statusRepository.findByWorkFlow(itemTypeScheme.getWorkflow());
            responseJson.put("statuses", statuses);
            // Milestone and phase schemes both offer the milestone and phase types. Every other
            // scheme offers only the epic type.
            if (itemTypeScheme.getItemType().getTitle().equals(EnumKendis.MILESTONE.getCode()) || itemTypeScheme.getItemType().getTitle().equals(EnumKendis.PHASES.getCode())) {
                itemTypeStr.add(EnumKendis.MILESTONE.getCode());
                itemTypeStr.add(EnumKendis.PHASES.getCode());
                List<ItemType> itemTypeList = itemTypeRepository.findByTitleIn(itemTypeStr);
                if (PropertyValidator.isValid(itemTypeList)) {
                    responseJson.put("itemTypeList", itemTypeList);
                }
            } else {
                itemTypeStr.add(EnumKendis.EPIC.getCode());
                List<ItemType> itemTypeList = itemTypeRepository.findByTitleIn(itemTypeStr);
                if (PropertyValidator.isValid(itemTypeList)) {
                    responseJson.put("itemTypeList", itemTypeList);
                }
            }
        }
        return responseJson;
    }

    @Override
    public List<BaseItem> getSubItemsList(String itemId) {
        Query q = new Query();
        // Children reference their parent through the id inside "parent". new ObjectId throws
        // IllegalArgumentException unless itemId is a 24-character hex string.
        q.addCriteria(Criteria.where("parent.$id").is(new ObjectId(itemId)));
        return mongoTemplate.find(q, BaseItem.class);
    }

    /**
     * The returned map holds the titles of required fields that are missing, so an empty map means
     * the item passed. An explicit field template wins over the template found through the item
     * type's scheme.
     */
    @Override
    public HashMap<String, Boolean> validateBaseItem(BaseItem baseItem) {
        HashMap<String, Boolean> invalidFieldValues = new HashMap<>();
        FieldTemplate itemFieldTemplate = new FieldTemplate();
        Map<String,Object> fields = baseItem.getFields();
        // An explicit template is reloaded from the repository by id, so the stored configuration
        // is used rather than the copy held on the item.
        if (PropertyValidator.isValid(baseItem.getFieldsTemplate())) {
            itemFieldTemplate = fieldTemplateRepository.findOne(baseItem.getFieldsTemplate().getId());
        } else if (PropertyValidator.isValid(baseItem.getItemType())) {
            ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(baseItem.getItemType());
            if(PropertyValidator.isValid(itemTypeScheme)) {
                itemFieldTemplate = itemTypeScheme.getFieldsTemplate();
            }
        }
        if(PropertyValidator.isValid(itemFieldTemplate) && PropertyValidator.isValid(itemFieldTemplate.getConfiguredFields())) {
            for (Fields field : itemFieldTemplate.getConfiguredFields()) {
                // A null isRequired counts as not required. For example, a required Title left
                // blank gives {"Title": true}.
                if (Boolean.TRUE.equals(field.getIsRequired())) {
                    boolean invalidValue = false;
                    // The built-in fields are checked on the item's own properties. Every other
                    // field is looked up in the item's fields map by the field id, not by its
                    // title.
                    if (field.getTitle().equals("Title")) {
                        invalidValue = (!PropertyValidator.isValid(baseItem.getTitle())) ;
                    } else if (field.getTitle().equals("Description")) {
                        invalidValue = (!PropertyValidator.isValid(baseItem.getDescription())) ;
                    } else if (field.getTitle().equals("BV Plan")) {
                        invalidValue = (!PropertyValidator.isValid(baseItem.getBvPlan())) ;
                    } else if (field.getTitle().equals("BV Actual")) {
                        invalidValue = (!PropertyValidator.isValid(baseItem.getBvActual())) ;
                    } else if (field.getTitle().equals("Status")) {
                        // A status counts as set only when it carries an id.
                        invalidValue = (!PropertyValidator.isValid(baseItem.getStatus()) || !PropertyValidator.isValid(baseItem.getStatus().getId()));
                    } else {
                        Object fieldValue = fields.get(field.getId());
                        invalidValue = (!PropertyValidator.isValid(fieldValue));
                    }
                    if (invalidValue) {
                        invalidFieldValues.put(field.getTitle(), invalidValue);
                    }
                }
            }
        }
        return invalidFieldValues;
    }

    /**
     * Every "id" entry adds a link to look up, and only the last "baseItemId" value is kept. On
     * success the result always holds all four keys, with null where nothing was found. If an
     * exception occurs, an empty map is returned instead.
     */
    public Map extractGroupNameAndObjectiveNameFromJsonChanges(ObjectMapper mapper, Map<String, String> map) {
        Map<String, String> result = new HashMap<>();
        try {
            Iterator iterator = map.entrySet().iterator();
            String linkedGroupName = null;
            String linkedGroupKey = null;
            String linkedObjectiveName = null;
            String linkedObjectiveKey = null;
            List<BaseItemLink> linkedGroupBaseItemLinks = new ArrayList<BaseItemLink>();
            String linkedObjectiveId = null;
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();

                if (pair.getKey().equals("id")) {
                    BaseItemLink newBaseItemLink = new BaseItemLink();
                    newBaseItemLink.setId(pair.getValue().toString());
                    linkedGroupBaseItemLinks.add(newBaseItemLink);
                } else if (pair.getKey().equals("baseItemId")) {
                    linkedObjectiveId = pair.getValue().toString();
                }
            }

            if (linkedGroupBaseItemLinks.size() > 0) {
                // The group is the base item whose links include one of the given link ids.
                List<BaseItem> _groupList = baseItemRepository.findByBaseItemLinksIn(linkedGroupBaseItemLinks);
                // Only the first matching group is considered. If that group is archived, the
                // group name and key stay null, even when a later match is not archived.
                if (_groupList.size() > 0 && !_groupList.get(0).isArchive()) {
                    linkedGroupName = _groupList.get(0).getTitle();
                    linkedGroupKey = _groupList.get(0).getKey();
                }
            }
            if (PropertyValidator.isValid(linkedObjectiveId)) {
                Query findBaseItem = new Query();
                findBaseItem.addCriteria(Criteria.where("id").is(linkedObjectiveId));
                // This matches only documents whose archive field is set, whether to true or
                // false.
                findBaseItem.addCriteria(Criteria.where("archive").ne(null));
                BaseItem _baseItem = mongoTemplate.findOne(findBaseItem, BaseItem.class);
                if (PropertyValidator.isValid(_baseItem)) {
                    linkedObjectiveName = _baseItem.getTitle();
                    linkedObjectiveKey = _baseItem.getKey();
                }
            }
            result.put("group", linkedGroupName);
            result.put("groupKey", linkedGroupKey);
            result.put("objective", linkedObjectiveName);
            result.put("objectiveKey", linkedObjectiveKey);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * This method fetches child items of the given parents. This function returns a Map 
     * where key as parentId and value as List of child Items.
     * @param parentIds List of parents for which child items are to be fetched.
     * @param tenant tenant used in the match criteria.
     * @return Map with key as parentId and value as List of child items.
                    if no child items are found, an empty map is returned
     */
    @Override
    public Map<String, List<Item>> fetchChildItemsGroupedByParentId(List<String> parentIds, String tenant) {
        BasicDBObject matchCriteria = getMatchCriteriaForFetchChildItemsGroupedByParentId(parentIds, tenant);
        
        List<Item> childItems = getLinkedItemsFromQuery(matchCriteria);
        
        Map<String, List<Item>> parentChildMap = new HashMap<>();
        Map<String, SessionBoard> sessionIdAgainstSessionBoard = null;
        Map<String, TeamContainer> tcIdAgainstTeamContainer = null;
        
        // A failed query, which returns null, and an empty result both give an empty map.
        if(! PropertyValidator.isValid(childItems)){
            return parentChildMap;
        }
        
        sessionIdAgainstSessionBoard = getUniqueSessionBoardData(childItems);
        
        tcIdAgainstTeamContainer = getUniqueTeamContainerData(childItems);
        
        for (final Item item : childItems) {
            
            // Each board reference is replaced by the object held in the map under its id. Ids
            // missing from the map become null entries.
            if(PropertyValidator.isValid(sessionIdAgainstSessionBoard)){
                List<SessionBoard> sessionBoards = new ArrayList<>();
                for(SessionBoard sb : item.getSessionBoards()){
                    sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
                }
                item.setSessionBoards(sessionBoards);
            }
            
            if(PropertyValidator.isValid(tcIdAgainstTeamContainer)){
                List<TeamContainer> teamContainers = new ArrayList<>();
                for(TeamContainer tc : item.getTeamContainers()){
                    teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
                }
                item.setTeamContainers(teamContainers);
            }
            
            // The parent id is read before the parent is cleared, so the returned children do not
            // carry their parent.
            final String parentId = item.getParent().getId();
            item.setParent(null);
            
            // put is needed because getOrDefault hands back a new list that is not yet stored in
            // the map.
            final List<Item> children = parentChildMap.getOrDefault(parentId, new ArrayList<>());
            children.add(item);
            parentChildMap.put(parentId, children);
        }
        
        return parentChildMap;
    }

    /**
     * A null date gives an empty string. A Date or an ISO-8601 instant string is formatted as a
     * calendar day in UTC, so a late-evening local time can show the next day. The month name
     * follows the default locale.
     */
    private String formatDate(Object date) {
        if (date == null) return "";
        try {
            Instant instant;
            if (date instanceof Date) {
                instant = ((Date) date).toInstant();
            } else {
                // Attempt to parse ISO-8601 string (e.g., "2026-04-02T11:00:26.220Z")
                instant = Instant.parse(date.toString());
            }
            // Format to "d MMM yyyy" (e.g., 2 Apr 2026)
            return DateTimeFormatter.ofPattern("d MMM yyyy")
                    .withZone(ZoneOffset.UTC)
                    .format(instant);
        } catch (Exception e) {
            // Values that are neither a Date nor a parseable instant are returned unchanged.
            return date.toString(); // Fallback to original string if parsing fails
        }
    }

    @Override
    public List<BacklogItemLog> fetchBacklogItemLogs(String entityId, String entityType) {
        // A null id or type returns an empty list without querying. Otherwise the logs come back
        // oldest first.
        if (entityId == null || entityType == null) {
            return new ArrayList<>();
        }

        return backlogItemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(entityId, entityType);
    }

    /**
     * Builds an HTML description of each logged create and update event of an item, newest first.
     */
    @Override
    public List<String> fetchBacklogItemHistory(HashMap<String, String> requestBody) {
        String entityId = requestBody.get("entityId");
        String entityType = requestBody.get("entityType");
        String zoneOffset = requestBody.get("zoneOffset");
        Boolean isMockingMode = Objects.nonNull(requestBody.get("isMockingMode"));

        List<BacklogItemLog> itemList = backlogItemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(
                entityId,
                entityType
        );

        List<String> historyList = new ArrayList<>();

        // Status ids from both sides of every log are gathered so all statuses load in one query.
        List<String> statusIds = itemList.stream()
                .flatMap(log -> java.util.stream.Stream.of(log.getChangeTo(), log.getChangeFrom()))
                .filter(Objects::nonNull)
                .map(change -> (Map<String, Object>) change.get("status"))
                .filter(Objects::nonNull)
                .map(statusMap -> statusMap.get("id").toString())
                .collect(Collectors.toList());

        Map<String, Status> statusesMap = statusRepository.findStatusByIdIn(statusIds).stream()
                .collect(Collectors.toMap(Status::getId, status -> status));

        // Ids of related backlog items from both sides of every log are gathered into a set for
        // one lookup; only the baseItemId of each relation is used.
        Set<String> allBacklogItemIds = itemList.stream()
                .flatMap(log -> {
                    Stream<String> fromItemIds = Stream.empty();
                    Stream<String> toItemIds = Stream.empty();

                    Map<String, Object> changesFrom = log.getChangeFrom();
                    Map<String, Object> changesTo = log.getChangeTo();

                    if (changesFrom != null && changesFrom.containsKey("itemRelations")
                            && PropertyValidator.isValid(changesFrom.get("itemRelations"))) {
                        fromItemIds = ((List<Map<String, Object>>) changesFrom.get("itemRelations"))
                                .stream()
                                .map(map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                    baseItemLink.setThemeId((String) map.get("themeId"));
                                    baseItemLink.setArchive((Boolean) map.get("archive"));
                                    return baseItemLink;
                                })
                                .map(BaseItemLink::getBaseItemId);
                    }

                    if (changesTo != null && changesTo.containsKey("itemRelations")
                            && PropertyValidator.isValid(changesTo.get("itemRelations"))) {
                        toItemIds = ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                                .stream()
                                .map(map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                    baseItemLink.setThemeId((String) map.get("themeId"));
                                    baseItemLink.setArchive((Boolean) map.get("archive"));
                                    return baseItemLink;
                                })
                                .map(BaseItemLink::getBaseItemId);
                    }

                    return Stream.concat(fromItemIds, toItemIds);
                })
                .collect(Collectors.toSet());

        Map<String, BacklogItem> backlogItemsMap = backlogItemRepository.findByIdIn(new ArrayList<>(allBacklogItemIds)).stream()
                .collect(Collectors.toMap(BaseEntity::getId, item -> item));


        for (BacklogItemLog backlogItemLog : itemList) {
            StringBuilder historyString = new StringBuilder();
            // A created event lists the initial values from changeTo; the timestamp is
            // concatenated as its toString text and is not shifted by zoneOffset.
            if (backlogItemLog.getEventType().equals(BacklogItemLog.EventType.CREATED.toString())) {
                historyString.append("<div>");
                historyString.append("<div>" + "Created by " + escapeHtml(backlogItemLog.getActivityBy()) + " on " + backlogItemLog.getCreatedOn() + "</div>");
                historyString.append("<div> <ul>");

                Map<String, Object> changesTo = backlogItemLog.getChangeTo();

                // The title is shown even when empty, while the description needs a valid value.
                if (changesTo.containsKey("title")) {
                    historyString.append("<li>Title changed to \"").append(escapeHtml(changesTo.get("title"))).append("\"</li>");
                }

                if (changesTo.containsKey("description")
                        && PropertyValidator.isValid(changesTo.get("description"))) {
                    historyString.append("<li>Description changed to '").append(escapeHtml(changesTo.get("description"))).append("'</li>");
                }

                if (changesTo.containsKey("status")) {
                    Map<String, Object> statusMap = (Map<String, Object>) changesTo.get("status");
                    if (statusMap.containsKey("id")) {
                        String statusId = statusMap.get("id").toString();
                        // A status id missing from the loaded map adds no line.
                        Status status = statusesMap.get(statusId);

                        if (PropertyValidator.isValid(status)) {
                            historyString.append("<li>Status changed to \"").append(escapeHtml(status.getTitle())).append("\"</li>");
                        }
                    }
                }

                if (changesTo.containsKey("fields")) {
                    Map<String, Object> fieldsMap = (Map<String, Object>) changesTo.get("fields");

                    if (fieldsMap.containsKey("itemType")) {
                        historyString.append("<li>Type changed to \"").append(escapeHtml(fieldsMap.get("itemType"))).append("\"</li>");
                    }

                    if (fieldsMap.containsKey("StartDate")) {
                        // Milestones label StartDate as "Milestone Date" and print it even when
                        // empty; other types need a valid value.
                        if (fieldsMap.getOrDefault("itemType", "").equals("Milestone")) {
                            historyString.append("<li>Milestone Date changed to \"")
                                    .append(formatDate(fieldsMap.get("StartDate")))
                                    .append("\"</li>");
                        } else {
                            if (PropertyValidator.isValid(fieldsMap.get("StartDate"))) {
                                historyString.append("<li>Start Date changed to \"")
                                        .append(formatDate(fieldsMap.get("StartDate")))
                                        .append("\"</li>");
                            }
                        }
                    }

                    if (fieldsMap.containsKey("EndDate")
                            && PropertyValidator.isValid(fieldsMap.get("EndDate"))) {
                        historyString.append("<li>End Date changed to \"").append(formatDate(fieldsMap.get("EndDate"))).append("\"</li>");
                    }

                    if (fieldsMap.containsKey("responsibles")
                            && PropertyValidator.isValid(fieldsMap.get("responsibles"))) {
                        // Responsibles are stored as maps with id and fullName; only the names are
                        // shown, joined with commas.
                        List<User> users = ((List<Map<String, String>>) fieldsMap.get("responsibles")).stream()
                                .map(map -> {
                                    User user = new User();
                                    user.setId(map.get("id"));
                                    user.setFullName(map.get("fullName"));
                                    return user;
                                })
                                .collect(Collectors.toList());

                        String toUsers = users.stream()
                                .map(User::getFullName)
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(toUsers)) {
                            historyString.append("<li>Responsible(s) Changed to ").append(escapeHtml(toUsers)).append(" </li>");
                        }
                    }
                }

                if (changesTo.containsKey("relations")
                        && PropertyValidator.isValid(changesTo.get("relations"))) {
                    // Only relations of the timeline type are kept; each board is shown as key and
                    // name.
                    List<String> timelineRelationIds = ((List<Map<String, Object>>) changesTo.get("relations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                            .map(BaseItemLink::getBaseItemId).collect(Collectors.toList());

                    if (PropertyValidator.isValid(timelineRelationIds) && !timelineRelationIds.isEmpty()) {
                        List<Board> timelines = boardRepository.findBoardByIdIn(timelineRelationIds);

                        String timelineInformation = timelines.stream()
                                .map(timeline -> timeline.getKey() + " " + timeline.getName())
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(timelineInformation)) {
                            historyString.append("<li>Timeline Relation(s) Changed to ");
                            historyString.append(escapeHtml(timelineInformation));
                            historyString.append("</li>");
                        }
                    }
                }

                if (changesTo.containsKey("artRelationMap")
                        && PropertyValidator.isValid(changesTo.get("artRelationMap"))) {
                    Map<String, Object> artMap = (Map<String, Object>) changesTo.get("artRelationMap");
                    // The keys of artRelationMap are workspace ids, shown as key and title.
                    Set<String> artIds = artMap.keySet();

                    List<WorkSpace> workSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(artIds));

                    String workSpaceInformation = workSpaces.stream()
                            .map(workSpace -> workSpace.getKey() + " " + workSpace.getTitle())
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(workSpaceInformation)) {
                        historyString.append("<li>ART Relation(s) Changed to ");
                        historyString.append(escapeHtml(workSpaceInformation));
                        historyString.append("</li>");
                    }
                }

                if (changesTo.containsKey("boardRelations")
                        && PropertyValidator.isValid(changesTo.get("boardRelations"))) {
                    // Board relations of the ART board link type give session ids, shown by
                    // session title.
                    List<String> sessionBoardIds = ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                baseItemLink.setSessionId((String) map.get("sessionId"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                            .map(BaseItemLink::getSessionId)
                            .collect(Collectors.toList());

                    List<Session> sessionBoards = sessionRepository.findSessionByIdIn(sessionBoardIds);

                    String sessionInformation = sessionBoards.stream()
                            .map(Session::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(sessionInformation)) {
                        historyString.append("<li>Program Board Relation(s) Changed to ");
                        historyString.append(escapeHtml(sessionInformation));
                        historyString.append("</li>");
                    }
                }

                if (changesTo.containsKey("batchRelations")
                        && PropertyValidator.isValid(changesTo.get("batchRelations"))) {
                    // Batch relations give base item ids, shown as key and title joined with bare
                    // commas.
                    List<String> batchIds = ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<BaseItem> batches = baseItemRepository.findByIdIn(batchIds);

                    String batchesInformation = batches.stream()
                            .map(batch -> batch.getKey() + " " + batch.getTitle())
                            .collect(Collectors.joining(","));

                    if (PropertyValidator.isValid(batchesInformation)) {
                        historyString.append("<li>Batch Relation(s) Changed to ");
                        historyString.append(escapeHtml(batchesInformation));
                        historyString.append("</li>");
                    }
                }
                historyString.append("</ul></div>"); // Close the list and its div

                historyString.append("</div>"); // Close the main div of the created block
            } else if (backlogItemLog.getEventType().equals(BacklogItemLog.EventType.UPDATED.toString())) {
                // An updated event compares changeFrom with changeTo and lists the fields whose
                // values differ, using "None" for a side that is missing.
                historyString.append("<div>Updated by " + escapeHtml(backlogItemLog.getActivityBy()) + " on " + backlogItemLog.getCreatedOn() + "</div>");
                historyString.append("<div> <ul>");

                Map<String, Object> changesFrom = backlogItemLog.getChangeFrom();
                Map<String, Object> changesTo = backlogItemLog.getChangeTo();

                // Both sides present: a line only when the text differs, for example "Title
                // changed Old ---> New".
                if (changesFrom.containsKey("title") && changesTo.containsKey("title")) {
                    String titleFrom = changesFrom.get("title").toString();
                    String titleTo = changesTo.get("title").toString();

                    if (!titleFrom.equals(titleTo)) {
                        historyString.append("<li>Title changed ")
                                .append(escapeHtml(titleFrom))
                                .append(" ---> ")
                                .append(escapeHtml(titleTo))
                                .append("</li>");
                    }
                } else if (changesTo.containsKey("title")) {
                    historyString.append("<li>Title changed None").append(" ---> ").append(escapeHtml(changesTo.get("title"))).append("</li>");
                }


                if (changesFrom.containsKey("description") && changesTo.containsKey("description")) {
                    String descriptionFrom = changesFrom.get("description").toString();
                    String descriptionTo = changesTo.get("description").toString();

                    if (!descriptionFrom.equals(descriptionTo)) {
                        historyString.append("<li>Description changed ").append(escapeHtml(changesFrom.get("description")))
                                .append(" ---> ").append(escapeHtml(changesTo.get("description"))).append("</li>");
                    }
                } else if (changesTo.containsKey("description") && PropertyValidator.isValid(changesTo.get("description"))) {
                    historyString.append("<li>Description changed None").append(" ---> ").append(escapeHtml(changesTo.get("description"))).append("</li>");
                }


                if (changesFrom.containsKey("status") && changesTo.containsKey("status")) {

                    Map<String, Object> statusMapFrom = (Map<String, Object>) changesFrom.get("status");
                    Map<String, Object> statusMapTo = (Map<String, Object>) changesTo.get("status");

                    if (statusMapFrom.containsKey("id") && statusMapTo.containsKey("id")) {
                        String fromStatusId = statusMapFrom.get("id").toString();
                        String toStatusId = statusMapTo.get("id").toString();

                        Status statusFrom = statusesMap.get(fromStatusId);
                        Status statusTo = statusesMap.get(toStatusId);

                        // Status objects are compared with equals, and both must be found in the
                        // loaded map.
                        if (PropertyValidator.isValid(statusFrom) && PropertyValidator.isValid(statusTo) && !statusFrom.equals(statusTo)) {
                            historyString.append("<li>Status changed ")
                                    .append(" ")
                                    .append(escapeHtml(statusFrom.getTitle()))
                                    .append(" ---> ")
                                    .append(escapeHtml(statusTo.getTitle()))
                                    .append("</li>");
                        }

                    }
                }


                if (changesFrom.containsKey("fields") && changesTo.containsKey("fields")) {

                    Map<String, Object> fieldsMapFrom = (Map<String, Object>) changesFrom.get("fields");
                    Map<String, Object> fieldsMapTo = (Map<String, Object>) changesTo.get("fields");

                    // A missing itemType counts as empty text in the comparison.
                    String fromItemType = fieldsMapFrom.getOrDefault("itemType", "").toString();
                    String toItemType = fieldsMapTo.getOrDefault("itemType", "").toString();


                    if (!fromItemType.equals(toItemType)) {
                        historyString.append("<li>Type changed ").append(escapeHtml(fieldsMapFrom.get("itemType"))).append(" ---> ").append(escapeHtml(fieldsMapTo.get("itemType"))).append("</li>");
                    }


                    if (fieldsMapFrom.containsKey("StartDate") && fieldsMapTo.containsKey("StartDate")) {

                        String fromStartDate = fieldsMapFrom.get("StartDate").toString();
                        String toStartDate = fieldsMapTo.get("StartDate").toString();


                        if (!fromStartDate.equals(toStartDate)) {
                            // Only a milestone on both sides uses the milestone label.
                            if (fromItemType.equals("Milestone") && toItemType.equals("Milestone")) {
                                historyString.append("<li>Milestone Date changed ").append(formatDate(fromStartDate)).append(" ---> ").append(formatDate(toStartDate)).append("</li>");
                            } else {
                                historyString.append("<li>Start Date changed ").append(formatDate(fromStartDate)).append(" ---> ").append(formatDate(toStartDate)).append("</li>");
                            }

                        }

                    } else if (fieldsMapTo.containsKey("StartDate")) {
                        // Only the new side exists, so it is shown as coming from "None".
                        historyString.append("<li>Start Date changed None").append(" ---> ").append(formatDate(fieldsMapTo.get("StartDate"))).append("</li>");
                    }


                    if (fieldsMapFrom.containsKey("EndDate") && fieldsMapTo.containsKey("EndDate")) {
                        String fromEndDate = fieldsMapFrom.get("EndDate").toString();
                        String toEndDate = fieldsMapTo.get("EndDate").toString();

                        if (!fromEndDate.equals(toEndDate)) {
                            historyString.append("<li>End Date changed ")
                                    .append(formatDate(fromEndDate))
                                    .append(" ---> ")
                                    .append(formatDate(toEndDate))
                                    .append("</li>");
                        }
                    } else if (fieldsMapTo.containsKey("EndDate")) {
                        historyString.append("<li>End Date changed ")
                                .append(" None")
                                .append(" ---> ")
                                .append(formatDate(fieldsMapTo.get("EndDate")))
                                .append("</li>");
                    }

                    if (fieldsMapFrom.containsKey("historyTags") && fieldsMapTo.containsKey("historyTags")) {
                        // Each tag is passed through formatDate, which returns non-date text
                        // unchanged.
                        List<String> fromTags = ((List<String>) fieldsMapFrom.get("historyTags")).stream()
                                .map(tag -> formatDate(tag))
                                .collect(Collectors.toList());

                        List<String> toTags = ((List<String>) fieldsMapTo.get("historyTags")).stream()
                                .map(tag -> formatDate(tag))
                                .collect(Collectors.toList());

                        String from = fromTags.stream().collect(Collectors.joining(", "));
                        String to = toTags.stream().collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(from) && PropertyValidator.isValid(to)) {
                            if (!from.equals(to)) {
                                historyString.append("<li>History Tags Changed from ")
                                        .append(from)
                                        .append(" ---> ")
                                        .append(to)
                                        .append("</li>");
                            }
                        } else if (PropertyValidator.isValid(from)) {
                            historyString.append("<li>History Tags Changed from ")
                                    .append(from)
                                    .append(" ---> ")
                                    .append("None")
                                    .append("</li>");
                        } else if (PropertyValidator.isValid(to)) {
                            historyString.append("<li>History Tags Changed from ")
                                    .append("None")
                                    .append(" ---> ")
                                    .append(to)
                                    .append("</li>");
                        }
                    } else if (fieldsMapTo.containsKey("historyTags")) {
                        List<String> toTags = ((List<String>) fieldsMapTo.get("historyTags")).stream()
                                .map(tag -> formatDate(tag))
                                .collect(Collectors.toList());

                        String to = toTags.stream().collect(Collectors.joining(" ,"));

                        if (PropertyValidator.isValid(to)) {
                            historyString.append("<li>History Tags Changed from ")
                                    .append("None")
                                    .append(" ---> ")
                                    .append(to)
                                    .append("</li>");
                        }
                    }

                    if (fieldsMapFrom.containsKey("responsibles") && fieldsMapTo.containsKey("responsibles")) {
                        // Both lists are reduced to names joined with commas before comparing, so
                        // a change in order alone also shows as a change.
                        List<User> fromResponsibles = ((List<Map<String, String>>) fieldsMapFrom.get("responsibles")).stream()
                                .map(map -> {
                                    User user = new User();
                                    user.setId(map.get("id"));
                                    user.setFullName(map.get("fullName"));
                                    return user;
                                })
                                .collect(Collectors.toList());

                        List<User> toResponsibles = ((List<Map<String, String>>) fieldsMapTo.get("responsibles")).stream()
                                .map(map -> {
                                    User user = new User();
                                    user.setId(map.get("id"));
                                    user.setFullName(map.get("fullName"));
                                    return user;
                                })
                                .collect(Collectors.toList());

                        String fromUsers = fromResponsibles.stream()
                                .map(User::getFullName)
                                .collect(Collectors.joining(", "));

                        String toUsers = toResponsibles.stream()
                                .map(User::getFullName)
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(fromUsers) && PropertyValidator.isValid(toUsers)) {
                            if (!fromUsers.equals(toUsers)) {
                                historyString.append("<li>Responsible(s) Changed from ").append(escapeHtml(fromUsers)).append(" ---> ").append(escapeHtml(toUsers)).append("</li>");
                            }
                        } else if (PropertyValidator.isValid(fromUsers)) {
                            historyString.append("<li>Responsible(s) Changed from ").append(escapeHtml(fromUsers)).append(" ---> None").append("</li>");
                        } else if (PropertyValidator.isValid(toUsers)) {
                            historyString.append("<li>Responsible(s) Changed from None ---> ").append(escapeHtml(toUsers)).append("</li>");
                        }
                    } else if (fieldsMapTo.containsKey("responsibles")) {

                        List<User> toResponsibles = ((List<Map<String, String>>) fieldsMapTo.get("responsibles")).stream()
                                .map(map -> {
                                    User user = new User();
                                    user.setId(map.get("id"));
                                    user.setFullName(map.get("fullName"));
                                    return user;
                                })
                                .collect(Collectors.toList());

                        String toUsers = toResponsibles.stream()
                                .map(User::getFullName)
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(toUsers)) {
                            historyString.append("<li>Responsible(s) Changed from None ---> ").append(escapeHtml(toUsers)).append("</li>");
                        }
                    }
                }


                // Relations are compared by the text built from the loaded boards, not by ids.
                if (PropertyValidator.isValid(changesFrom.get("relations")) && PropertyValidator.isValid(changesTo.get("relations"))) {
                    List<String> oldTimelineRelationIds = ((List<Map<String, Object>>) changesFrom.get("relations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                            .map(BaseItemLink::getBaseItemId).collect(Collectors.toList());

                    List<String> newTimelineRelationIds = ((List<Map<String, Object>>) changesTo.get("relations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<Board> oldTimelines = boardRepository.findBoardByIdIn(oldTimelineRelationIds);
                    List<Board> newTimelines = boardRepository.findBoardByIdIn(newTimelineRelationIds);

                    String oldTimelineInformation = oldTimelines.stream()
                            .map(timeline -> timeline.getKey() + " " + timeline.getName())
                            .collect(Collectors.joining(", "));

                    String newTimelineInformation = newTimelines.stream()
                            .map(timeline -> timeline.getKey() + " " + timeline.getName())
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(oldTimelineInformation) && PropertyValidator.isValid(newTimelineInformation)) {
                        if (!oldTimelineInformation.equals(newTimelineInformation)) {
                            historyString.append("<li>Timeline Relation(s) changes from ");
                            historyString.append(escapeHtml(oldTimelineInformation));
                            historyString.append(" ---> " + escapeHtml(newTimelineInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldTimelineInformation)) {
                        historyString.append("<li>Timeline Relation(s) changes from ");
                        historyString.append(escapeHtml(oldTimelineInformation));
                        historyString.append(" ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newTimelineInformation)) {
                        historyString.append("<li>Timeline Relation(s) changes from None");
                        historyString.append(" ---> " + escapeHtml(newTimelineInformation));
                        historyString.append("</li>");
                    }
                } else if (PropertyValidator.isValid(changesTo.get("relations"))) {
                    List<String> newTimelineRelationIds = ((List<Map<String, Object>>) changesTo.get("relations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    if (PropertyValidator.isValid(newTimelineRelationIds)) {
                        List<Board> newTimelines = boardRepository.findBoardByIdIn(newTimelineRelationIds);

                        String newTimelineInformation = newTimelines.stream()
                                .map(timeline -> timeline.getKey() + " " + timeline.getName())
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(newTimelineInformation)) {
                            historyString.append("<li>Timeline Relation(s) changed from None ---> ");
                            historyString.append(escapeHtml(newTimelineInformation));
                            historyString.append("</li>");
                        }
                    }

                    historyString.append("</ul></div>");

                    historyString.append("</div>");
                }

                // Workspaces are loaded for both sides and compared by their joined key-and-title
                // text.
                if (PropertyValidator.isValid(changesFrom.get("artRelationMap")) && PropertyValidator.isValid(changesTo.get("artRelationMap"))) {
                    Map<String, Object> oldArtRelationMap = (Map<String, Object>) changesFrom.get("artRelationMap");
                    Map<String, Object> newArtRelationMap = (Map<String, Object>) changesTo.get("artRelationMap");

                    Set<String> oldArtRelationIds = oldArtRelationMap.keySet();
                    Set<String> newArtRelationIds = newArtRelationMap.keySet();

                    List<WorkSpace> oldWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(oldArtRelationIds));
                    List<WorkSpace> newWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(newArtRelationIds));

                    String oldWorkSpaceInformation = oldWorkSpaces.stream()
                            .map(workSpace -> workSpace.getKey() + " " + workSpace.getTitle())
                            .collect(Collectors.joining(", "));

                    String newWorkSpaceInformation = newWorkSpaces.stream()
                            .map(workSpace -> workSpace.getKey() + " " + workSpace.getTitle())
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(oldWorkSpaceInformation) && PropertyValidator.isValid(newWorkSpaceInformation)) {
                        if (!oldWorkSpaceInformation.equals(newWorkSpaceInformation)) {
                            historyString.append("<li>Art Relation(s) changes from ");
                            historyString.append(escapeHtml(oldWorkSpaceInformation));
                            historyString.append(" ---> " + escapeHtml(newWorkSpaceInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldWorkSpaceInformation)) {
                        historyString.append("<li>Art Relation(s) changes from ");
                        historyString.append(escapeHtml(oldWorkSpaceInformation));
                        historyString.append(" ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newWorkSpaceInformation)) {
                        historyString.append("<li>Art Relation(s) changes from ");
                        historyString.append("None ---> " + escapeHtml(newWorkSpaceInformation));
                        historyString.append("</li>");
                    }

                } else if (PropertyValidator.isValid(changesTo.get("artRelationMap"))) {
                    Map<String, Object> newArtRelationMap = (Map<String, Object>) changesTo.get("artRelationMap");

                    Set<String> newArtRelationIds = newArtRelationMap.keySet();

                    List<WorkSpace> newWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(newArtRelationIds));

                    String newWorkSpaceInformation = newWorkSpaces.stream()
                            .map(workSpace -> workSpace.getKey() + " " + workSpace.getTitle())
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(newWorkSpaceInformation)) {
                        historyString.append("<li>Art Relation(s) changes from ");
                        historyString.append("None ---> " + escapeHtml(newWorkSpaceInformation));
                        historyString.append("</li>");
                    }
                }

                // Compared by the session titles of the ART board links on each side.
                if (PropertyValidator.isValid(changesFrom.get("boardRelations")) && PropertyValidator.isValid(changesTo.get("boardRelations"))) {

                    List<String> oldSessionBoardIds = ((List<Map<String, Object>>) changesFrom.get("boardRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                baseItemLink.setSessionId((String) map.get("sessionId"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                            .map(BaseItemLink::getSessionId)
                            .collect(Collectors.toList());

                    List<String> newSessionBoardIds = ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                baseItemLink.setSessionId((String) map.get("sessionId"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                            .map(BaseItemLink::getSessionId)
                            .collect(Collectors.toList());

                    List<Session> oldSessionBoards = sessionRepository.findSessionByIdIn(oldSessionBoardIds);
                    List<Session> newSessionBoards = sessionRepository.findSessionByIdIn(newSessionBoardIds);

                    String oldSessionInformation = oldSessionBoards.stream()
                            .map(Session::getTitle)
                            .collect(Collectors.joining(", "));

                    String newSessionInformation = newSessionBoards.stream()
                            .map(Session::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(oldSessionInformation) && PropertyValidator.isValid(newSessionInformation)) {
                        if (!oldSessionInformation.equals(newSessionInformation)) {
                            historyString.append("<li>Program Board Relation(s) Changes  ");
                            historyString.append(escapeHtml(oldSessionInformation) + " ---> " + escapeHtml(newSessionInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldSessionInformation)) {
                        historyString.append("<li>Program Board Relation(s) Changes  ");
                        historyString.append(escapeHtml(oldSessionInformation) + " ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newSessionInformation)) {
                        historyString.append("<li>Program Board Relation(s) Changes  ");
                        historyString.append("None ---> " + escapeHtml(newSessionInformation));
                        historyString.append("</li>");
                    }
                } else if (PropertyValidator.isValid(changesTo.get("boardRelations"))) {
                    List<String> sessionBoardIds = ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                baseItemLink.setSessionId((String) map.get("sessionId"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                            .map(BaseItemLink::getSessionId)
                            .collect(Collectors.toList());

                    List<Session> sessionBoards = sessionRepository.findSessionByIdIn(sessionBoardIds);

                    String sessionInformation = sessionBoards.stream()
                            .map(Session::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(sessionInformation)) {
                        historyString.append("<li>Program Board Relation(s) Changes from None ---> ");
                        historyString.append(escapeHtml(sessionInformation));
                        historyString.append("</li>");
                    }

                }

                // Compared by the key-and-title text of the batches on each side.
                if (PropertyValidator.isValid(changesFrom.get("batchRelations")) && PropertyValidator.isValid(changesTo.get("batchRelations"))) {
                    List<String> oldBatchIds = ((List<Map<String, Object>>) changesFrom.get("batchRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<String> newBatchIds = ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<BaseItem> oldBatches = baseItemRepository.findByIdIn(oldBatchIds);
                    List<BaseItem> newBatches = baseItemRepository.findByIdIn(newBatchIds);

                    String oldBatchesInformation = oldBatches.stream()
                            .map(batch -> batch.getKey() + " " + batch.getTitle())
                            .collect(Collectors.joining(","));

                    String newBatchesInformation = newBatches.stream()
                            .map(batch -> batch.getKey() + " " + batch.getTitle())
                            .collect(Collectors.joining(","));

                    if (PropertyValidator.isValid(oldBatchesInformation) && PropertyValidator.isValid(newBatchesInformation)) {
                        if (!oldBatchesInformation.equals(newBatchesInformation)) {
                            historyString.append("<li>Batch Relation(s) Changes ");
                            historyString.append(escapeHtml(oldBatchesInformation) + " ---> " + escapeHtml(newBatchesInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldBatchesInformation)) {
                        historyString.append("<li>Batch Relation(s) Changes ");
                        historyString.append(escapeHtml(oldBatchesInformation) + " ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newBatchesInformation)) {
                        historyString.append("<li>Batch Relation(s) Changes ");
                        historyString.append("None ---> " + escapeHtml(newBatchesInformation));
                        historyString.append("</li>");
                    }
                } else if (changesTo.containsKey("batchRelations") && PropertyValidator.isValid(changesTo.get("batchRelations"))) {
                    List<String> batchIds = ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<BaseItem> batches = baseItemRepository.findByIdIn(batchIds);

                    String batchesInformation = batches.stream()
                            .map(batch -> batch.getKey() + " " + batch.getTitle())
                            .collect(Collectors.joining(","));

                    if (PropertyValidator.isValid(batchesInformation)) {
                        historyString.append("<li>Batch Relation(s) Changes None ---> ");
                        historyString.append(escapeHtml(batchesInformation));
                        historyString.append("</li>");
                    }
                }

                // Titles come from the preloaded backlog items; ids with no loaded item are
                // dropped from the text.
                if (PropertyValidator.isValid(changesFrom.get("itemRelations")) && PropertyValidator.isValid(changesTo.get("itemRelations"))) {
                    List<String> oldItemIds = ((List<Map<String, Object>>) changesFrom.get("itemRelations"))
                            .stream()
                            .map(map -> (String) map.get("baseItemId"))
                            .filter(allBacklogItemIds::contains)
                            .collect(Collectors.toList());

                    List<String> newItemIds = ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                            .stream()
                            .map(map -> (String) map.get("baseItemId"))
                            .filter(allBacklogItemIds::contains)
                            .collect(Collectors.toList());

                    String oldItemsInformation = oldItemIds.stream()
                            .map(backlogItemsMap::get)
                            .filter(Objects::nonNull)
                            .map(BaseItem::getTitle)
                            .collect(Collectors.joining(", "));

                    String newItemsInformation = newItemIds.stream()
                            .map(backlogItemsMap::get)
                            .filter(Objects::nonNull)
                            .map(BaseItem::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(oldItemsInformation) && PropertyValidator.isValid(newItemsInformation)) {
                        if (!oldItemsInformation.equals(newItemsInformation)) {
                            historyString.append("<li>Item Relation(s) Changes ");
                            historyString.append(escapeHtml(oldItemsInformation) + " ---> " + escapeHtml(newItemsInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldItemsInformation)) {
                        historyString.append("<li>Item Relation(s) Changes ");
                        historyString.append(escapeHtml(oldItemsInformation) + " ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newItemsInformation)) {
                        historyString.append("<li>Item Relation(s) Changes ");
                        historyString.append("None ---> " + escapeHtml(newItemsInformation));
                        historyString.append("</li>");
                    }
                } else if (changesTo.containsKey("itemRelations") && PropertyValidator.isValid(changesTo.get("itemRelations"))) {
                    List<String> backlogItemIds = ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                            .stream()
                            .map(map -> (String) map.get("baseItemId"))
                            .filter(allBacklogItemIds::contains)
                            .collect(Collectors.toList());

                    String itemInformation = backlogItemIds.stream()
                            .map(backlogItemsMap::get)
                            .filter(Objects::nonNull)
                            .map(BaseItem::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(itemInformation)) {
                        historyString.append("<li>Item Relation(s) Changes None ---> ");
                        historyString.append(escapeHtml(itemInformation));
                        historyString.append("</li>");
                    }
                }
            }
            // Every log adds an entry, even one with no changed fields; events other than CREATED
            // and UPDATED add an empty string.
            historyList.add(historyString.toString());
        }
        // Logs are read oldest first; reversing puts the newest first.
        Collections.reverse(historyList);
        return historyList;
    }

	/**
	 * Fetches and  groups list of items (children to be precise) by parent Ids and assigns them to parentChildItemsMap property of respective ObjectiveServiceVO
	 * @param objectiveServiceVOs
	 * @param tenant
	 */
	@Override
	public void fetchChildItemsGroupedByParentIdForSessions(List<ObjectiveServiceVO> objectiveServiceVOs, String tenant){

		if (!PropertyValidator.isValid(objectiveServiceVOs) ) {
			return;
		}

		List<String> parentIds = new LinkedList<>();
		// All VOs' parent ids go into one child query.
		objectiveServiceVOs.forEach(objectiveServiceVO -> parentIds.addAll(objectiveServiceVO.getParentIds()));
		Map<String, List<Item>> parentChildMap = fetchChildItemsGroupedByParentId(parentIds, tenant);

		if (PropertyValidator.isValid(parentChildMap) ) {
			objectiveServiceVOs.forEach(objectiveServiceVO -> {
				// Each VO gets a fresh map holding only its own parents; a parent without children
				// maps to null.
				objectiveServiceVO.setParentChildItemsMap(new HashMap<>());

				objectiveServiceVO.getParentIds().forEach(parentId -> {
					List list = objectiveServiceVO.getParentChildItemsMap().put(parentId, parentChildMap.get(parentId));
				});
			});
		}
	}

	/**
	 * Fetch CHECK_IN ItemType, creating it with its Template if missing
	 * 
	 */
	public ItemType fetchCheckInTemplate() {
		
		// The create path runs only when no item type with the check-in title exists.
		ItemType checkInItemType = itemTypeRepository.findByTitle(EnumKendis.CHECK_IN.getCode());
		if(!PropertyValidator.isValid(checkInItemType)) {
			
			checkInItemType = new ItemType();
			checkInItemType.setTitle(EnumKendis.CHECK_IN.getCode());
			checkInItemType.setNested(false);
			
			// The item type, fields and template are each saved before being referenced, so the
			// objects linked into the scheme are stored ones with ids.
			checkInItemType = itemTypeRepository.save(checkInItemType);
			
			FieldTemplate checkInFT = new FieldTemplate();
			
			List<Fields> fields = new ArrayList<Fields>();
			// Two fields: an untitled textarea and a Responsible user picker.
			fields.add(new Fields("1", "", "textarea", null, false, false, false, false, null, null, null));
			fields.add(new Fields("2", "Responsible", "userpicker", null, false, false, false, false, null, null, 4, null));
			
			fields = fieldsRepository.save(fields);
			
			checkInFT.setConfiguredFields(fields);
			checkInFT.setType(EnumKendis.CHECK_IN.getCode());
			
			checkInFT = fieldTemplateRepository.save(checkInFT);
			
			ItemTypeScheme objectiveGroupItemTypeScheme = new ItemTypeScheme();
			objectiveGroupItemTypeScheme.setItemType(checkInItemType);
			objectiveGroupItemTypeScheme.setFieldsTemplate(checkInFT);
			
			objectiveGroupItemTypeScheme = itemTypeSchemeRepository.save(objectiveGroupItemTypeScheme);
		}
		
		return checkInItemType;
	}

	/**
	 * Save/Update CheckIn Entity
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> saveCheckIn(HashMap<String, Object> params) throws Exception {
		
		// Updates a check-in when checkIn carries an id and creates one otherwise, returning it
		// under "checkIn" with its creator under "usersByUsername". Mentioned users, and the
		// watchers of mentioned objectives, are then mailed from a new thread; the email's flag is
		// false for updates and true for new check-ins.
		HashMap<String, Object> response = new HashMap<>();
		Map<String, Object> checkInMap = new HashMap<>();
		String contextId = null;
		
		// Recognised params: contextId, checkIn with id, title and description, mentionedUsers,
		// mentionedObjectives and checkInBaseUrl.
		if (params.containsKey("contextId")) {
			contextId = (String) params.get("contextId");
		}
		
		if (params.containsKey("checkIn")) {
			checkInMap = (Map<String, Object>) params.get("checkIn");
		}
		
		Set<String> mentionedEmails = new HashSet<>();
		// Mentioned users are collected into a set, so repeats collapse.
		if(params.containsKey("mentionedUsers")) {
			mentionedEmails.addAll((List<String>) params.get("mentionedUsers"));
		}
		
		List<String> mentionedObjectiveIds = new ArrayList<>();
		if(params.containsKey("mentionedObjectives")) {
			mentionedObjectiveIds =  (List<String>) params.get("mentionedObjectives");
		}
		
		String checkInBaseUrl = null;
		if (params.containsKey("checkInBaseUrl")) {
			checkInBaseUrl = (String) params.get("checkInBaseUrl");
		}
		
		User user = null;
		if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			user = UserContextUtil.getUserContext().getLoggedInUser();
		}
		// A logged-in user is required; the full name is captured here for the email thread.
		String userFullName = user.getFullName();
		
		String checkInId = null;
		BaseItem baseItem = null;
		
		if (checkInMap.containsKey("id")) {
			checkInId = (String) checkInMap.get("id");
		}
		
		// The email values are read as sent, untrimmed, and default to empty text when absent; the
		// stored title below is trimmed.
		String checkInTitle = checkInMap.getOrDefault("title", "").toString();
		String checkInDescription = checkInMap.getOrDefault("description", "").toString();
		
		if(PropertyValidator.isValid(checkInId)) {
			baseItem = baseItemRepository.findById(checkInId);
			if (checkInMap.containsKey("title")) {
				// A blank title keeps the stored one; a description key, even with a null value,
				// replaces the stored description.
				String title = checkInMap.get("title").toString().trim();
				if (title.length() > 0) {
					baseItem.setTitle(title);
				}
			}
			
			if (checkInMap.containsKey("description")) {
				String description = (String) checkInMap.get("description");
				baseItem.setDescription(description);
			}
			
			BaseItem savedItem = baseItemRepository.save(baseItem);
			response.put("checkIn", savedItem);
			
			User basicUserInfo = userRepository.findBasicUserInfoByUserName(savedItem.getCreatedBy());
			Map<String, User> usersByUsername = new HashMap<>();
			if (PropertyValidator.isValid(basicUserInfo)) {
				usersByUsername.put(basicUserInfo.getUserName(), basicUserInfo);
			}
			response.put("usersByUsername", usersByUsername);
			
			String updatedCheckInUrl = "";
			
			if(PropertyValidator.isValid(checkInBaseUrl)) {

				// A base URL that already contains "/checkin/" is used unchanged; otherwise
				// "checkin/" and the id are appended with exactly one slash, so "B" and "B/" both
				// give "B/checkin/" followed by the id.
				if(checkInBaseUrl.contains("/checkin/")) {
					updatedCheckInUrl = checkInBaseUrl;
				}
				else {
					updatedCheckInUrl = checkInBaseUrl.endsWith("/") ? (checkInBaseUrl + "checkin/" + baseItem.getId()) : (checkInBaseUrl + "/checkin/" + baseItem.getId());
				}
				
			}
				
			// Copied into a final variable for the email threads. The three branches below differ
			// only in whether the watchers of mentioned objectives join the recipients.
			String finalCheckInUrl = updatedCheckInUrl;
			//send Email if there are any mentioned users or objectives
			if(PropertyValidator.isValid(mentionedEmails) && PropertyValidator.isValid(mentionedObjectiveIds)) {
				List<String> finalMentionedObjectiveIds = mentionedObjectiveIds;
				new Thread(() -> {
					
					List<BaseItem> objectives = baseItemRepository.findByIdIn(finalMentionedObjectiveIds);
					for(BaseItem objective : objectives) {
						
						HashMap<String, String> requestBody = new HashMap<>();
						requestBody.put("entityId", objective.getId());
						requestBody.put("entityType", "BaseItem");
						
						List<Watcher> watchers = this.fetchWatchers(requestBody);
						// Watchers are added to the same set on the email thread, so addresses
						// already mentioned are not repeated.
						mentionedEmails.addAll(watchers.stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getEmail())).map(watcher -> watcher.getUser().getEmail()).collect(Collectors.toSet()));
						
					}
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", false);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					// Time of sending on the server clock, in a 24-hour pattern followed by an
					// AM/PM marker, for example "15:04:05 PM".
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			else if(PropertyValidator.isValid(mentionedObjectiveIds)) {
				List<String> finalMentionedObjectiveIds = mentionedObjectiveIds;
				new Thread(() -> {
					
					List<BaseItem> objectives = baseItemRepository.findByIdIn(finalMentionedObjectiveIds);
					for(BaseItem objective : objectives) {
						
						HashMap<String, String> requestBody = new HashMap<>();
						requestBody.put("entityId", objective.getId());
						requestBody.put("entityType", "BaseItem");
						
						List<Watcher> watchers = this.fetchWatchers(requestBody);
						mentionedEmails.addAll(watchers.stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getEmail())).map(watcher -> watcher.getUser().getEmail()).collect(Collectors.toSet()));
						
					}
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", false);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			else if(PropertyValidator.isValid(mentionedEmails)) {
				new Thread(() -> {
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", false);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
		}
		else {
			
			baseItem = new BaseItem();
			
			// Defaults to the objectives module workspace; contextId "-1" keeps that default, and
			// any other value is looked up as a workspace id or key. contextId is required on this
			// path.
			WorkSpace ws = workSpaceRepository.findByIsModuleIsTrueAndModuleType(EnumWorkSpaceType.OBJECTIVES.getValue());
			
			if(!contextId.equals("-1")) {
				ws = workSpaceRepository.findByIdOrKey(contextId, contextId);
			}
			
			Map<String, BaseItemLink> relationMap = new HashMap<>();
			BaseItemLink relation = new BaseItemLink();
			
			if (PropertyValidator.isValid(ws)) {
				// The relation id is the module type and workspace id joined by an underscore, or
				// "Batch_" or "Session_" followed by the id, keyed by the related id;
				// fetchCheckIns rebuilds the same text to find check-ins.
				relation.setId(ws.getModuleType() + "_" + ws.getId());
				relation.setLinkType(ws.getModuleType());
				relationMap.put(ws.getId(),relation);
			} else{
				BaseItem batch = baseItemRepository.findOne(contextId);
				if(PropertyValidator.isValid(batch)) {
					relation.setId("Batch_" + batch.getId());
					relation.setLinkType("Batch");
					relationMap.put(batch.getId(),relation);
				}
				else {
					// The session is the last fallback, so a contextId that matches no workspace,
					// base item or session fails here.
					Session session = sessionRepository.findOne(contextId);
					relation.setId("Session_" + session.getId());
					relation.setLinkType("Session");
					relationMap.put(session.getId(),relation);
				}
				
			}
			baseItem.setRelationMap(relationMap);
			
			// Creates the check-in item type, template and scheme on first use.
			ItemType itemType = this.fetchCheckInTemplate();
			baseItem.setItemType(itemType);

			if (checkInMap.containsKey("title")) {
				String title = checkInMap.get("title").toString().trim();
				if (title.length() > 0) {
					baseItem.setTitle(title);
				}
			}

			if (checkInMap.containsKey("description")) {
				String description = (String) checkInMap.get("description");
				baseItem.setDescription(description);
			}
			
			BaseItem savedItem = baseItemRepository.save(baseItem);
			response.put("checkIn", savedItem);
			
			User basicUserInfo = userRepository.findBasicUserInfoByUserName(savedItem.getCreatedBy());
			Map<String, User> usersByUsername = new HashMap<>();
			usersByUsername.put(basicUserInfo.getUserName(), basicUserInfo);
			response.put("usersByUsername", usersByUsername);
			
			String updatedCheckInUrl = "";
			
			if(PropertyValidator.isValid(checkInBaseUrl)) {

				if(checkInBaseUrl.contains("/checkin/")) {
					updatedCheckInUrl = checkInBaseUrl;
				}
				else {
					updatedCheckInUrl = checkInBaseUrl.endsWith("/") ? (checkInBaseUrl + "checkin/" + baseItem.getId()) : (checkInBaseUrl + "/checkin/" + baseItem.getId());
				}
				
			}
			
			String finalCheckInUrl = updatedCheckInUrl;
			//send Email if there are any mentioned users
			if(PropertyValidator.isValid(mentionedEmails) && PropertyValidator.isValid(mentionedObjectiveIds)) {
				
				List<String> finalMentionedObjectiveIds = mentionedObjectiveIds;
				new Thread(() -> {
					
					List<BaseItem> objectives = baseItemRepository.findByIdIn(finalMentionedObjectiveIds);
					for(BaseItem objective : objectives) {
						
						HashMap<String, String> requestBody = new HashMap<>();
						requestBody.put("entityId", objective.getId());
						requestBody.put("entityType", "BaseItem");
						
						List<Watcher> watchers = this.fetchWatchers(requestBody);
						mentionedEmails.addAll(watchers.stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getEmail())).map(watcher -> watcher.getUser().getEmail()).collect(Collectors.toSet()));
						
					}
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", true);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			else if(PropertyValidator.isValid(mentionedObjectiveIds)) {
				
				List<String> finalMentionedObjectiveIds = mentionedObjectiveIds;
				new Thread(() -> {
					
					List<BaseItem> objectives = baseItemRepository.findByIdIn(finalMentionedObjectiveIds);
					for(BaseItem objective : objectives) {
						
						HashMap<String, String> requestBody = new HashMap<>();
						requestBody.put("entityId", objective.getId());
						requestBody.put("entityType", "BaseItem");
						
						List<Watcher> watchers = this.fetchWatchers(requestBody);
						mentionedEmails.addAll(watchers.stream().filter(watcher -> PropertyValidator.isValid(watcher.getUser()) && PropertyValidator.isValid(watcher.getUser().getEmail())).map(watcher -> watcher.getUser().getEmail()).collect(Collectors.toSet()));
						
					}
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", true);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			else if(PropertyValidator.isValid(mentionedEmails)) {
				new Thread(() -> {
					
					HashMap<String, Object> requestParams = new HashMap<>();
					requestParams.put("flag", true);
					requestParams.put("checkInUrl", finalCheckInUrl);
					requestParams.put("checkInTitle", checkInTitle);
					requestParams.put("checkInDescription", checkInDescription);
					requestParams.put("creator", userFullName);
					requestParams.put("time", new SimpleDateFormat("HH:mm:ss a").format(Calendar.getInstance().getTime())); 
					
					notificationService.sendCheckInEmail(requestParams, mentionedEmails);
				}).start();
			}
			
		}
		
		return response;
	}

	/**
	 * Get CheckIns related to the given relationId (workspace, batch or session)
	 * 
	 * @param requestBody
	 * @return
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> fetchCheckIns(Map<String, Object> requestBody) throws Exception {

		// Returns a page of unarchived check-ins attached to the given workspace, batch or
		// session, newest first, with the total count, the check-in scheme and the creators by
		// username. An unknown relationId gives an empty map.
		HashMap<String, Object> response = new HashMap<>();
		
		String relationId = (String) requestBody.get("relationId");
		// pageIndex and pageSize must be sent as integers; PageRequest counts pages from 0, so
		// index 2 with size 10 skips 20 check-ins and returns up to 10.
		Integer pageIndex = (Integer) requestBody.get("pageIndex");
		Integer pageSize = (Integer) requestBody.get("pageSize");
		String searchQuery = (String) requestBody.get("searchQuery");
		
		if(PropertyValidator.isValid(relationId)) {
			
			WorkSpace ws = workSpaceRepository.findOne(relationId);
			BaseItem batch = new BaseItem();;
			Session session = new Session();
			if(!PropertyValidator.isValid(ws)) {
				batch = baseItemRepository.findOne(relationId);
				if(!PropertyValidator.isValid(batch)) {
					session = sessionRepository.findOne(relationId);
				}
			}
				
			if (PropertyValidator.isValid(ws) || PropertyValidator.isValid(batch) || PropertyValidator.isValid(session)) {
				
				ItemType checkInItemType = itemTypeRepository.findByTitle(EnumKendis.CHECK_IN.getCode());
				ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(checkInItemType);
				response.put("scheme", itemTypeScheme);
				
				Pageable pageable = new PageRequest(pageIndex, pageSize);
				Query query = new Query();
				Query countQuery = new Query();
				//paging
				query.with(pageable);
				//sorting
				query.with(new Sort(Sort.Direction.DESC, "createdOn"));
				
				Criteria relationCriteria = new Criteria();
				Criteria itemTypeCriteria = new Criteria();
				if(PropertyValidator.isValid(ws)) {
					// The path uses the relation id as a map key, and the value must match the id
					// text written by saveCheckIn.
					relationCriteria = Criteria.where("relationMap." + relationId + "._id").is(ws.getModuleType() + "_" + ws.getId());
				}
				else if(PropertyValidator.isValid(batch)) {
					relationCriteria = Criteria.where("relationMap." + relationId + "._id").is("Batch_" + batch.getId());
				}
				else {
					relationCriteria = Criteria.where("relationMap." + relationId + "._id").is("Session_" + session.getId());
				}
				itemTypeCriteria = Criteria.where("itemType").is(checkInItemType);
				
				if(PropertyValidator.isValid(searchQuery)) {
					
					// Escaping makes the search a literal, case-insensitive substring match on
					// title, description or createdBy.
					searchQuery = escapeRegex(searchQuery);
					
					Criteria searchCriteria = new Criteria().orOperator(Criteria.where("title").regex(searchQuery, "i"),
																		Criteria.where("description").regex(searchQuery, "i"),
																		Criteria.where("createdBy").regex(searchQuery, "i")
															  );
					query.addCriteria(searchCriteria);
					countQuery.addCriteria(searchCriteria);
				}
				
				query.addCriteria(relationCriteria);
				countQuery.addCriteria(relationCriteria);
				
				query.addCriteria(itemTypeCriteria);
				countQuery.addCriteria(itemTypeCriteria);
				
				query.addCriteria(Criteria.where("archive").is(false));
				countQuery.addCriteria(Criteria.where("archive").is(false));
				
				List<BaseItem> checkIns = mongoTemplate.find(query, BaseItem.class);
				// The count query has the same criteria without paging, so it gives the total
				// across all pages.
				long checkInsCount = mongoTemplate.count(countQuery, BaseItem.class);
				
				response.put("checkIns", checkIns);
				response.put("checkInsCount", checkInsCount);
				
				List<String> userIds = new ArrayList<>();
				if (PropertyValidator.isValid(checkIns)) {
					for (BaseItem checkIn : checkIns) {
						userIds.add(checkIn.getCreatedBy());
					}
					
					// Creators are looked up ignoring case, and the map is keyed by the stored
					// userName.
					List<User> users = userRepository.findUsersByUserNameIgnoreCaseIn(userIds);
					Map<String, User> usersByUsername = new HashMap<>();
					for (User user : users) {
						usersByUsername.put(user.getUserName(), user);
					}
					
					if (PropertyValidator.isValid(usersByUsername)) {
						response.put("usersByUsername", usersByUsername);
					}
				}
			}
			
		}
		
		return response;
	}

	/**
	 * Get CheckIns Settings; currently always returns an empty map
	 * 
	 * @param requestBody
	 * @return
	 */
	public HashMap<String, Object> fetchCheckInsSettings(Map<String, Object> requestBody) {
		
		HashMap<String, Object> response = new HashMap<>();
		
		return response;
	}

	/**
	 * delete a checkin (Archive operation)
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> deleteCheckIn(String id) throws Exception {
		
		// Soft delete: the check-in is kept with archive set, which fetchCheckIns filters out. An
		// unknown id changes nothing, and the response is always an empty map.
		HashMap<String, Object> response = new HashMap<>();
		
		BaseItem item = baseItemRepository.findOne(id);
		
		if(PropertyValidator.isValid(item)) {
			
			item.setArchive(true);
			
			baseItemRepository.save(item);
		}
		
		return response;
	}

	/**
	 * A function to escape regex in javascript/java
	 * 
	 * @param input
	 * @return
	 */
	public String escapeRegex(String input) {
		
		// Every character that is not a letter or digit gets a backslash in front, which makes it
		// literal in the pattern: "a.b c" becomes "a\.b\ c". Letters and digits, including
		// non-ASCII ones, pass through.
		StringBuilder sb = new StringBuilder();
	    
	    for (int i = 0; i < input.length(); i++) {
	        char c = input.charAt(i);
	        if (Character.isLetterOrDigit(c)) 
	            sb.append(c);
	        else sb.append("\\").append(c);
	    }
	    
	    return sb.toString();
    }
}
