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

    @Autowired
	@Qualifier("notificationTaskExecutor")
	private TaskExecutor notificationTaskExecutor;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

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
		if (!PropertyValidator.isValid(entityType) || !PropertyValidator.isValid(entityId)) {
			return; // nothing to check
		}
		String currentTenant = null;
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
		if ("BaseItem".equals(entityType)) {
			com.bradevan.safe.persistence.entity.BaseItem item =
				(com.bradevan.safe.persistence.entity.BaseItem) baseItemRepository.findOne(entityId);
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
		if (!PropertyValidator.isValid(entityTenant) || !entityTenant.equals(currentTenant)) {
			throw new SecurityException("Cross-tenant access denied for " + entityType + ":" + entityId);
		}
	}

	private void assertConversationTenant(String conversationId) {
		if (!PropertyValidator.isValid(conversationId)) {
			return;
		}
		Conversation existing = (Conversation) conversationRepository.findOne(conversationId);
		if (existing == null) {
			throw new SecurityException("Conversation not found");
		}
		assertEntityTenant(existing.getEntityType(), existing.getEntityId());
	}

	@Override
	public Conversation saveConversation(Conversation inputConversation) {
		// block cross-tenant conversation attach
		assertEntityTenant(inputConversation.getEntityType(), inputConversation.getEntityId());
		try {
			Set<String> recepientEmails = new HashSet<>();
			if(!PropertyValidator.isValid(inputConversation.getId())) {
				
				if(PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().getLoggedInUser()!=null) {
					User principal=UserContextUtil.getUserContext().getLoggedInUser();
		        	if(PropertyValidator.isValid(principal.getId())) {
		        		inputConversation.setUser(new User(principal.getId()));
		        	}
		        }
				Conversation savedConversation = conversationRepository.save(inputConversation);
				if(savedConversation.getUser()!=null && PropertyValidator.isValid(savedConversation.getUser().getId())) {
					User user = userRepository.findBasicUserInfoById(savedConversation.getUser().getId());
					if(user!=null) {
						savedConversation.setUser(user);
					}
				}
				if(inputConversation.getEntityType().equals("BaseItem")) {
					com.bradevan.safe.persistence.entity.BaseItem item = (com.bradevan.safe.persistence.entity.BaseItem) baseItemRepository.findOne(inputConversation.getEntityId());
					if(item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE.getCode()) || item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) {
						try {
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
							if (PropertyValidator.isValid(inputConversation.getMentions())) {
								taggedEmails.addAll(inputConversation.getMentions());
								recepientEmails.removeAll(taggedEmails);
							}
							String cleanText = savedConversation.getText().replaceAll("~~\\[~(.*?)~\\]\\s*\\[-(.*?)-\\]~~", "$1").trim();
							HashMap<String,Object> conversationEmailContent = new HashMap<>();
							conversationEmailContent.put("text", cleanText);
							conversationEmailContent.put("key", item.getKey());
							conversationEmailContent.put("title", item.getTitle());
							String itemTypeLabel = item.getItemType().getTitle().equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()) ? "Key Result" : "Objective";
							if(PropertyValidator.isValid(recepientEmails)) {
								HashMap<String,Object> commentEmailContent = new HashMap<>();
								commentEmailContent.put("conversation",conversationEmailContent);
								commentEmailContent.put("changeDescription","There is a new comment added to the " + itemTypeLabel.toLowerCase());
								notificationTaskExecutor.execute(() -> {
									try {
										notificationService.emailOnObjectiveCreation(commentEmailContent, item.getTitle(), item.getKey(), new ArrayList<>(recepientEmails), "Conversation", itemTypeLabel);
									} catch (Exception inner) {
										LOGGER.error("[notify] comment email failed for " + itemTypeLabel + " " + item.getKey(), inner);
									}
								});
							}
							if (PropertyValidator.isValid(taggedEmails)) {
								String taggedBy = UserContextUtil.getUserContext().getLoggedInUser().getFullName();
								HashMap<String,Object> tagEmailContent = new HashMap<>();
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
					try {
						com.bradevan.safe.persistence.entity.BacklogItem bi =
							backlogItemRepository.findById(inputConversation.getEntityId());
						if (bi != null) {
							java.util.List<String> taggedEmails = new java.util.ArrayList<>(inputConversation.getMentions());
							String cleanText = savedConversation.getText() != null
								? savedConversation.getText().replaceAll("~~\\[~(.*?)~\\]\\s*\\[-(.*?)-\\]~~", "$1").trim()
								: "";
							String taggedBy = "Someone";
							try {
								if (UserContextUtil.getUserContext() != null
									&& UserContextUtil.getUserContext().getLoggedInUser() != null
									&& UserContextUtil.getUserContext().getLoggedInUser().getFullName() != null) {
									taggedBy = UserContextUtil.getUserContext().getLoggedInUser().getFullName();
								}
							} catch (Exception ignored) {}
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
				return savedConversation;
			}
			else {
				// the stored conversation must belong to the current tenant as well
				assertConversationTenant(inputConversation.getId());
				Conversation conversation = (Conversation) conversationRepository.findOne(inputConversation.getId());
				conversation.setText(inputConversation.getText());
				Conversation savedConversation = (Conversation) conversationRepository.save(conversation);
				if (inputConversation.getEntityType().equals("BaseItem")) {
					com.bradevan.safe.persistence.entity.BaseItem item = (com.bradevan.safe.persistence.entity.BaseItem) baseItemRepository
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
		return null;
	}
	
	
	@Override
	public Conversation saveEmojiConversation(Conversation inputConversation) throws Exception {
		// block cross-tenant emoji attach
		assertEntityTenant(inputConversation.getEntityType(), inputConversation.getEntityId());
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
				if (PropertyValidator.isValid(conversationType) && conversationType.equalsIgnoreCase("Emoji")) {
					savedConversation = conversationRepository.findByEntityTypeAndEntityIdAndConversationType(entityType,
							entityId, conversationType);
				} else {
					savedConversation = conversationRepository.findByEntityTypeAndEntityIdAndConversationType(entityType,
							entityId, null);
				}
			} else {
				List<String> ids = (List<String>) requestBody.get("entityId");
				// reject a batch that mixes in any entity from another tenant
				if (ids != null && !ids.isEmpty()) {
					assertEntityTenantBatch(entityType, ids);
				}
				savedConversation = conversationRepository.findByEntityTypeAndEntityIdIn(entityType, ids);
			}
		} catch (SecurityException se) {
			LOGGER.warn("[tenant-guard] fetchConversation blocked: " + se.getMessage());
			return java.util.Collections.emptyList();
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
		return savedConversation;
	}
	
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
			if (PropertyValidator.isValid(id) && !seenIds.contains(id)) {
				throw new SecurityException("Entity not found");
			}
		}
	}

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

	@Override
	public ActionPoint saveActionPoint(ActionPoint inputActionPoint) throws Exception {
		
		if(!PropertyValidator.isValid(inputActionPoint.getId())) {
			ActionPoint savedConversation = actionPointRepository.save(inputActionPoint);
			return savedConversation;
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

	}
