/*
 * Stores and looks up conversations (comments and emoji reactions), action points, check-in
 * details and watchers, each tied to another record by an entity type plus entity id pair. Most
 * lookups take a request map whose "entityId" is either one String or a list of Strings, and pick
 * a single-entity query or an "In" query to match. Updates load the stored document and copy only
 * chosen fields onto it. Many methods catch any exception, log it and return null, so callers must
 * treat null as failure. Watcher search reads the current company from UserContextUtil, so it
 * needs a populated user context.
 */
package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.ActionPoint;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.ActionPointRepository;
import com.bradevan.safe.persistence.repository.BacklogItemLogRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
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
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component(value = "ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {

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
	private BaseItemRepository baseItemRepository;
	
	@Autowired
	private NotificationRepository notificationRepository;
	
	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;

	@Autowired
	private ExternalEntitiesService externalEntitiesService;
	
	@Autowired
	private ItemTypeRepository itemTypeRepository;

	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;
	
	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;
	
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

	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);
	
	private CustomRepositoryImpl customRepositoryImpl;

	@Autowired
	private FieldsRepository fieldsRepository;
	
	@Autowired
	private ActionPointRepository actionPointRepository;

	/**
	 * An id that PropertyValidator rejects means a new conversation: it is saved as given, and its
	 * user is then replaced by the basic user info loaded by that user's id. With a valid id, only
	 * the text is copied onto the stored conversation, and every other input field is ignored. Any
	 * failure returns null.
	 */
	@Override
	public Conversation saveConversation(Conversation inputConversation) {
		try {
			Set<String> postBacklogNotifiers = new HashSet<>();
			if (!PropertyValidator.isValid(inputConversation.getId())) {
				Conversation savedConversation = conversationRepository.save(inputConversation);
				// This lookup runs after the save, so if it fails the conversation stays stored
				// but the caller still gets null.
				User user = userRepository.findBasicUserInfoById(savedConversation.getUser().getId());
				savedConversation.setUser(user);
				return savedConversation;
			} else {
				// An unknown id makes findOne yield nothing, so setText fails and the catch block
				// returns null.
				Conversation conversation = conversationRepository.findOne(inputConversation.getId());
				conversation.setText(inputConversation.getText());
				Conversation savedConversation = conversationRepository.save(conversation);
				return savedConversation;
			}
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
	}

	/**
	 * Works as a toggle. An existing conversation that matches the same user, text, type, entity
	 * type and entity id is deleted and null is returned; otherwise the input is saved and
	 * returned. For example, a user who reacts twice with the same emoji first adds it, then
	 * removes it. Unlike saveConversation, errors are rethrown after logging.
	 */
	@Override
	public Conversation saveEmojiConversation(Conversation inputConversation) throws Exception {
		try {
			Conversation savedEmojiConversation = conversationRepository
					.findByUserAndTextAndConversationTypeAndEntityTypeAndEntityId(inputConversation.getUser(),
							inputConversation.getText(), inputConversation.getConversationType(),
							inputConversation.getEntityType(), inputConversation.getEntityId());
			if (PropertyValidator.isValid(savedEmojiConversation)) {
				conversationRepository.delete(savedEmojiConversation.getId());
				// A null result tells the caller that the reaction was removed, not that the call
				// failed.
				savedEmojiConversation = null;
			} else {
				savedEmojiConversation = conversationRepository.save(inputConversation);
			}
			return savedEmojiConversation;
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			throw e;
		}
	}

	@Override
	public List<Conversation> fetchConversation(HashMap<String, Object> requestBody) {
		try {
			List<Conversation> savedConversation;
			// A single String id selects one entity's conversations, and the type filter applies
			// only on this path.
			if (requestBody.get("entityId") instanceof String) {
				String entityId = (String) requestBody.get("entityId");
				String conversationType = (String) requestBody.get("conversationType");
				// Only "Emoji", in any case, is passed through as the type. Any other or missing
				// type is replaced by null in the query, so a value such as "Comment" is never
				// matched by its own text.
				if (PropertyValidator.isValid(conversationType) && conversationType.equalsIgnoreCase("Emoji")) {
					savedConversation = conversationRepository.findByEntityTypeAndEntityIdAndConversationType(
							(String) requestBody.get("entityType"), entityId, conversationType);
				} else {
					savedConversation = conversationRepository.findByEntityTypeAndEntityIdAndConversationType(
							(String) requestBody.get("entityType"), entityId, null);
				}
			} else {
				// Any non-String entityId is cast to a list of ids, and conversationType is
				// ignored here, so every type is returned for those entities. A value that is not
				// a list fails the cast and yields null.
				savedConversation = conversationRepository.findByEntityTypeAndEntityIdIn(
						(String) requestBody.get("entityType"), (List<String>) requestBody.get("entityId"));
			}
			return savedConversation;
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
	}

	/**
	 * Uses the same branching as fetchConversation, so for the same request map the count matches
	 * the size of the list that fetchConversation would return.
	 */
	@Override
	public Long fetchConversationCount(HashMap<String, Object> requestBody) {
		try {
			Long savedConversationCount;
			if (requestBody.get("entityId") instanceof String) {
				String entityId = (String) requestBody.get("entityId");
				String conversationType = (String) requestBody.get("conversationType");
				if (PropertyValidator.isValid(conversationType) && conversationType.equalsIgnoreCase("Emoji")) {
					savedConversationCount = conversationRepository.countByEntityTypeAndEntityIdAndConversationType(
							(String) requestBody.get("entityType"), entityId, conversationType);
				} else {
					savedConversationCount = conversationRepository.countByEntityTypeAndEntityIdAndConversationType(
							(String) requestBody.get("entityType"), entityId, null);
				}
			} else {
				savedConversationCount = conversationRepository.countByEntityTypeAndEntityIdIn(
						(String) requestBody.get("entityType"), (List<String>) requestBody.get("entityId"));
			}
			return savedConversationCount;
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
	}

	/**
	 * Removes the record outright, unlike deleteWatcher, which only archives. Errors are logged
	 * and not reported to the caller.
	 */
	@Override
	public void deleteConversation(String conversationId) {
		try {
			conversationRepository.delete(conversationId);
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
		}
	}

	/**
	 * With no valid id the action point is saved as a new record. Otherwise title, value and
	 * sequence are each copied only when the validator accepts them. For example, an input with an
	 * id and only a title keeps the stored value and sequence. Exceptions reach the caller.
	 */
	@Override
	public ActionPoint saveActionPoint(ActionPoint inputActionPoint) throws Exception {
		if (!PropertyValidator.isValid(inputActionPoint.getId())) {
			ActionPoint savedConversation = actionPointRepository.save(inputActionPoint);
			return savedConversation;
		} else {
			ActionPoint actionPoint = actionPointRepository.findOne(inputActionPoint.getId());
			if (PropertyValidator.isValid(inputActionPoint.getTitle())) {
				actionPoint.setTitle(inputActionPoint.getTitle());
			}
			if (PropertyValidator.isValid(inputActionPoint.getValue())) {
				actionPoint.setValue(inputActionPoint.getValue());
			}
			if(PropertyValidator.isValid(inputActionPoint.getSequence())) {
				actionPoint.setSequence(inputActionPoint.getSequence());
			}
			actionPoint = actionPointRepository.save(actionPoint);
			return actionPoint;
		}
	}

	@Override
	public List<ActionPoint> fetchActionPoints(HashMap<String, Object> requestBody) throws Exception {
		List<ActionPoint> savedActionPoints;
		// Uses the same String-or-list choice as fetchConversation, with no type filter, and
		// errors propagate.
		if (requestBody.get("entityId") instanceof String) {
			savedActionPoints = actionPointRepository.findByEntityTypeAndEntityId(
					(String) requestBody.get("entityType"), (String) requestBody.get("entityId"));
		} else {
			savedActionPoints = actionPointRepository.findByEntityTypeAndEntityIdIn(
					(String) requestBody.get("entityType"), (List<String>) requestBody.get("entityId"));
		}
		return savedActionPoints;
	}

	@Override
	public void deleteActionPoint(String actionPointId) throws Exception {
		actionPointRepository.delete(actionPointId);
	}

	/**
	 * Builds a response with "checkIn", an optional "scheme" and an optional "usersByUsername"; an
	 * unknown id gives only an "error" entry and raises no exception.
	 */
	@Override
	public HashMap<String, Object> fetchCheckIn(String checkInId) {
		HashMap<String, Object> response = new HashMap<>();
		BaseItem baseItem = baseItemRepository.findById(checkInId);
		if (PropertyValidator.isValid(baseItem)) {
			response.put("checkIn", baseItem);
			String relationId = null;
			// Only the first key that the relation map yields is used as the related record's id.
			for (Map.Entry<String, BaseItemLink> entry : baseItem.getRelationMap().entrySet()) {
				relationId = entry.getKey();
				break;
			}
			if (PropertyValidator.isValid(relationId)) {
				// The relation id is tried as a workspace, then as a base item, then as a session,
				// and the search stops at the first collection that holds it.
				WorkSpace ws = workSpaceRepository.findOne(relationId);
				BaseItem batch = new BaseItem();
				Session session = new Session();
				if (!PropertyValidator.isValid(ws)) {
					batch = baseItemRepository.findOne(relationId);
					if (!PropertyValidator.isValid(batch)) {
						session = sessionRepository.findOne(relationId);
					}
				}
				if (PropertyValidator.isValid(ws) || PropertyValidator.isValid(batch)
						|| PropertyValidator.isValid(session)) {
					// The scheme returned is the one for the item type whose title equals the
					// CHECK_IN code, whatever the related record turned out to be.
					ItemType checkInItemType = itemTypeRepository.findByTitle(EnumKendis.CHECK_IN.getCode());
					ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(checkInItemType);
					response.put("scheme", itemTypeScheme);
				}
			}
			// The creator is found by the createdBy user name and keyed by that name, so the
			// client can resolve the author of the check-in.
			User user = userRepository.findByUserName(baseItem.getCreatedBy());
			Map<String, User> usersByUsername = new HashMap<>();
			if (PropertyValidator.isValid(user)) {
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
	 * Matches exactly on entity type and entity id, and returns null on any failure.
	 */
	@Override
	public List<Watcher> fetchWatchers(HashMap<String, String> requestBody) {
		try {
			List<Watcher> savedWatchers = watcherRepository.findByEntityTypeAndEntityId(requestBody.get("entityType"),
					requestBody.get("entityId"));
			return savedWatchers;
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
	}

	/**
	 * Builds unsaved Watcher suggestions with no entity set: users of the current company whose
	 * full name contains the title, ignoring case, and then groups whose title contains it. Groups
	 * are matched by title alone.
	 */
	@Override
	public List<Watcher> getWatchersByTitleSearch(String title) {
		try {
			List<Watcher> watchers = new ArrayList<>();
			List<User> users = userRepository.findByUserCompanies_Company_IdAndFullNameContainingIgnoreCase(UserContextUtil.getUserContext().getCurrentCompany().getId(), title);
			for(User user : users) {
				// The repository already limits users to the company. This check also drops users
				// whose membership there is inactive, such as a user listed in the company with
				// isActive false.
				if(isLoggedInCompanyUser(user)) {
					Watcher watcher = new Watcher();
					watcher.setUser(user);
					watchers.add(watcher);
				}
			}
			List<Group> groups = groupRepository.findByTitleContainingIgnoreCase(title);
			for(Group group : groups) {
				Watcher watcher = new Watcher();
				watcher.setGroup(group);
				watchers.add(watcher);
			}
			return watchers;
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
	}

	/**
	 * Saves the watcher exactly as given, with no duplicate check, unlike saveWatchers.
	 */
	@Override
	public Watcher saveWatcher(Watcher inputWatcher) {
		try {
			Watcher savedWatcher = watcherRepository.save(inputWatcher);
			return savedWatcher;
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
	}

	/**
	 * Resolves emails to users, loads the watchers those users already have on the entity, and
	 * saves watchers only for the users who are missing one. For example, for emails a and b where
	 * a already watches, only b is created and returned. Emails with no matching user are skipped
	 * silently.
	 */
	@Override
	public List<Watcher> saveWatchers(List<String> inputWatchers, String entityId, String entityType) {
		try {
			List<User> usersForWatchers = userRepository.findByEmailIn(inputWatchers);
			List<Watcher> savedWatchers = watcherRepository.findByEntityTypeAndEntityIdAndUserIn(entityType, entityId,
					usersForWatchers);
			List<Watcher> watchers = new ArrayList<>();
			for (User watcher : usersForWatchers) {
				// Existing watchers are matched to users by email, so a user counts as already
				// watching when any loaded watcher's user has the same email.
				Boolean watcherExists = savedWatchers.stream()
						.filter(o -> (o.getUser().getEmail().equals(watcher.getEmail()))).findFirst().isPresent();
				if (!watcherExists) {
					Watcher newWatcher = new Watcher();
					newWatcher.setEntityId(entityId);
					newWatcher.setEntityType(entityType);
					newWatcher.setUser(watcher);
					watchers.add(newWatcher);
				}
			}
			List<Watcher> newWatchers = watcherRepository.save(watchers);
			return newWatchers;
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
	}

	/**
	 * Archives the watcher through its archive flag instead of deleting it. An unknown id fails on
	 * setArchive and is only logged.
	 */
	@Override
	public void deleteWatcher(String watcherId) {
		try {
			Watcher watcher = watcherRepository.findOne(watcherId);
			watcher.setArchive(true);
			watcherRepository.save(watcher);
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
		}
	}

	/**
	 * Returns true at the first membership whose company id equals the current company's id and
	 * which is active, and false when none matches.
	 */
	private Boolean isLoggedInCompanyUser(User user) {
		try {
			String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
			for(UserCompany userCompany : user.getUserCompanies()) {
				if(userCompany.getCompany().getId().equals(loggedinCompanyId) && userCompany.getIsActive()) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			LOGGER.error(e.getStackTrace().toString());
			return null;
		}
	}

}
