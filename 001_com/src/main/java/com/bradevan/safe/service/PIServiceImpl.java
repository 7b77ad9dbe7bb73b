/*
 * Saves an item's dependency links and their side effects, updates stored ALM dependencies, and
 * attaches conversations to links. saveLinks parses the request and splits the item's links into
 * new links, listed existing links and TFS-flagged links. Existing links are compared with their
 * stored copies to send notifications. New links get custom ids and creation emails. The links are
 * then synced to Jira or cleared, saved, and mirrored into TFS on a background thread, and a push
 * message goes to the board. saveTfsLink writes metadata onto a stored dependency and its reverse.
 * saveConversationByItemLink saves comments onto item links, or else onto stored dependencies.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.dto.UserContextDTO;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.IntercommUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * The Class PIServiceImpl.
 */
@Service
public class PIServiceImpl implements PIService {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(PIServiceImpl.class);

	/** The item repository. */
	@Autowired
	private ItemRepository itemRepository;

	/** The item link repository. */
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	
	/** The item jira dependency repository. */
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	/** The session board repository. */
	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	/** The notification service. */
	@Autowired
	private NotificationService notificationService;


	/** The ALM sync service. */
	@Autowired
	private ALMSyncService almSyncService;

	/**
	 * Creates TFS relation links from the background thread in saveLinks.
	 */
	@Autowired
	private TFSservice tfSservice;

	/**
	 * Supplies the per-session sequence for dependency custom ids, item-link lookups and
	 * dependency lookups by TFS ids.
	 */
	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private UserService userService;

	@Autowired
	private ConversationRepository conversationRepository;

	

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.PIService#saveLinks(java.lang.String)
	 */
	@Override
	public Map<String, Object> saveLinks(String requestBody)
			throws Exception {

		// Gson reads the body as a generic map, in which "item" and "metaMap" are themselves JSON
		// strings; only the item string is parsed again, by Jackson.
		Gson g = new Gson();

		Type T = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		HashMap<String, Object> requestMap = g.fromJson(requestBody, T);
		String itemJson = (String) requestMap.get("item");
		String syncId = (String) requestMap.get("syncId");
		String requestId = (String) requestMap.get("requestId");
		
		// Stored on the item as it arrives and echoed unchanged in the push message.
		String metaMap = (String) requestMap.get("metaMap");
		ObjectMapper mapper = new ObjectMapper();
		Item item = null;
		// A parse failure is only logged, so item keeps its null value.
		try {

			item = mapper.readValue(itemJson,
					mapper.getTypeFactory().constructType(Item.class));
		} catch (JsonParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonMappingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		// Ids of existing links the client changed; existing links not listed skip comparison and
		// notification here but are still saved with the rest of the item's links.
		List<String> linkIdsBeingUpdated = (List<String>) requestMap
				.get("linkIds");
		ArrayList<ItemLink> linksBeingUpdated = new ArrayList<ItemLink>();
		final ArrayList<ItemLink> linksBeingCreated = new ArrayList<ItemLink>();
		final ArrayList<ItemLink> linksToBeCreatedInTFS = new ArrayList<ItemLink>();
		HashMap<String, Object> response = new HashMap<String, Object>();

		for (int i = 0; i < item.getItemLinks().size(); i++) {
			ItemLink link = item.getItemLinks().get(i);
			final ItemLink link1 = link;
			// A new link whose workflow category is "Done" is marked manually resolved with the
			// current time; any other valid status clears resolvedOn.
			if (link.getId() == null) {// new link
				if (PropertyValidator.isValid(link.getWfStatus())) {
					if ( link.getWfStatus().getCategory().equals("Done")) {
						link.setIsManuallyResolved(true);
						link.setResolvedOn(new Date());
					} else {
						link.setResolvedOn(null);
					}
				}
				
				linksBeingCreated.add(link);
			} else { // existing link

				if (linkIdsBeingUpdated != null) {
					linkIdsBeingUpdated.forEach(id -> {
						if (id.equals(link1.getId())) {
							linksBeingUpdated.add(link1);
							return;
						}
					});
				}
			}
			// Applies to new and existing links alike; a null syncTfs counts as false.
			if (Boolean.TRUE.equals(link.getSyncTfs())) {
				linksToBeCreatedInTFS.add(link);
			}
		}

		linksBeingUpdated.forEach(link -> {
			// The stored copy is the baseline for detecting status and responsible changes.
			ItemLink savedLink = itemLinkRepository.findOne(link.getId());
			// notify on status change and in case of responsible updated or removed
			
			String st1 = "";
			String st2 = "";
			if(PropertyValidator.isValid(savedLink.getWfStatus()) && PropertyValidator.isValid(link.getWfStatus())) {
				st1 = savedLink.getWfStatus().getId();
				st2 =link.getWfStatus().getId();
			}else if (PropertyValidator.isValid(link.getWfStatus())) {
				st1 = link.getWfStatus().getCategory();
				
				if(savedLink.getStatus().equals("Resolved")) {
					st2= "Done";
				}else {
					st2= "ToDo";
				}
			}
			
			Map<String, Object> data = new HashMap<String, Object>();
			if (!st1.equals(st2)){
				if (link.getWfStatus().getCategory().equals("Done")) {
					link.setIsManuallyResolved(true);
					link.setResolvedOn(new Date());
				} else {
					link.setResolvedOn(null);
				}
				
				notificationService.startNotificationThread(link, savedLink,
						"dependency_statuschange_template", false,"");

			}
			// True when at least one side has a responsible and they differ: one is null or the
			// ids differ. Example: stored A and incoming null notifies; both null does not.
			if ((link.getResponsible() != null || savedLink.getResponsible() != null) && (link.getResponsible() == null
					|| savedLink.getResponsible() == null
					|| !link.getResponsible().getId().equals(savedLink.getResponsible().getId()))) {
				notificationService.startNotificationThread(link, savedLink,
						"dependency_responsible_template", false,"");
				// The previous responsible gets a separate notice, sent with the flag set to true.
				if (PropertyValidator.isValid(savedLink.getResponsible())) {
					
					notificationService.startNotificationThread(link,
							savedLink, "dependency_old_responsible_template",
							true,"");
				}
			}
			// Watchers are always copied from the stored link, so incoming watcher changes are
			// dropped on this path.
			link.setWatcherList(savedLink.getWatcherList());
			// Each ALM-linked link is synced, and the response key is overwritten, so it holds the
			// result of the last such link.
			if (PropertyValidator.isValid(link.getAlmLinkId())) {
				List<ItemJiraDependency> linkedAlmLinks = almSyncService.syncKendisAndAlmLink(link);
				response.put("linkedAlmLinks", linkedAlmLinks);
			}

		});
		Session session = null;
		// The session is taken from the first new link's board and applied to every new link.
		if (PropertyValidator.isValid(linksBeingCreated)) {
			int i = 0;
			SessionBoard sessionBoard = sessionBoardRepository
					.findById(linksBeingCreated.get(0).getSessionBoardId());
			session = sessionBoard.getSession();
			// Custom ids and creation emails are produced only when the session defines a
			// dependency prefix.
			if (PropertyValidator.isValid(session.getDependencyPrefix())) {
				for (ItemLink link : linksBeingCreated) {
					link.setCustomId(customRepository
							.getNextSeq(session.getId(), null, null));
					try {
						// Each creation email runs on its own thread. Its titles and key come from
						// lists that createMeta fills into the map, and failures inside the thread
						// are not caught by the surrounding try.
						new Thread(new Runnable() {
							@Override
							public void run() {

								HashMap<String, Object> emailDataMap = new HashMap<String, Object>();

								notificationService.createMeta(link,
										emailDataMap);
								List<String> tSprintTitle = (List<String>) emailDataMap
										.get("tSprintTitle");
								List<String> tTeamTitle = (List<String>) emailDataMap
										.get("tTeamTitle");
								List<String> tItemTitle = (List<String>) emailDataMap
										.get("tItemTitle");
								List<String> tKey = (List<String>) emailDataMap
										.get("tKey");
									notificationService
											.emailOnDependencyCreation(link,
													emailDataMap,
													tItemTitle.get(i),
													tTeamTitle.get(i),
													tSprintTitle.get(i),
													tKey.get(i));
								
							}
						}).start();
					} catch (Exception ex) {
						LOGGER.error(StringUtils.getTraceString(ex));
					}
				
				}
			}
		}

		// The stored item supplies the session configuration and receives the saved links.
		Item savedItem = itemRepository.findOne(item.getId());
		SessionBoard board = savedItem.getSessionBoards().get(0);
		
		// Jira sync needs both ALM configurations on the session and a Jira id on the item;
		// otherwise each incoming link's Jira dependency is cleared before saving.
		if (!PropertyValidator
				.isValid(board.getSession().getAlmConfigurations()) || 
				!PropertyValidator.isValid(savedItem.getJiraId())) {
			for (int i = 0; i < item.getItemLinks().size(); i++) {
				ItemLink link = item.getItemLinks().get(i);
				link.setJiraDependency(null);
			}
		}else {
			JiraUtils.saveLinks(savedItem, item.getItemLinks(),syncId,requestId);
		}

		// All incoming links are persisted here, new and existing, and the saved list is what the
		// item and the response receive.
		final List<ItemLink> itemLinks = itemLinkRepository.save(item
				.getItemLinks());
		if (!PropertyValidator.isValid(savedItem.getItemLinks())) {
			savedItem.setItemLinks(new ArrayList<ItemLink>());
		}

		
		savedItem.setItemLinks(itemLinks);
		savedItem.setMetaMap(metaMap);
		// Records the saved links as the latest change under the itemLinks action.
		savedItem.putLastUpdatedValue(Item.Actions.itemLinks.name(),itemLinks);
		itemRepository.save(savedItem);

		// TFS mirroring runs only when the session has a TFS configuration, and it runs after the
		// item is saved, so the request does not wait for it.
		if (PropertyValidator
				.isValid(board.getSession().getTfsAlmConfigurations())) {
			final AlmAccount almAccount = board.getSession()
					.getTfsAlmConfigurations().getAlmAccount();
				new Thread(new Runnable() {

					public void run() {
		
					// The first pass runs only if there were new links; it covers TFS-flagged
					// links that have no ALM link id yet.
					if (PropertyValidator.isValid(linksBeingCreated)) {
						for (ItemLink link : linksToBeCreatedInTFS) {
							if (!PropertyValidator
									.isValid(link.getAlmLinkId())) {
								HashMap<String, Object> fields = new HashMap<String, Object>();

								JSONObject relationObject = new JSONObject();
								try {

									// The target is the user story when one is set, otherwise the
									// feature.
									String targetItemId = link
											.getTargetFeatureId();
									if (PropertyValidator.isValid(link
											.getTargetUserStoryId())) {
										targetItemId = link
												.getTargetUserStoryId();
									}
									Item targetItem = itemRepository
											.findById(targetItemId);
									if (PropertyValidator
											.isValid(targetItem)) {
										// An existing dependency of the item with the same source
										// TFS id, target TFS id and link type suppresses creation,
										// which avoids a duplicate relation.
										boolean createNewAlmLink = true;
										if (PropertyValidator
												.isValid(savedItem.getJiraDependencies())) {
											for (ItemJiraDependency jD : savedItem.getJiraDependencies()) {
												if (jD.getSourceTFSItem()
														.getTfsId().equals(
																savedItem.getTfsId())
														&& jD.getTargetTFSItem()
																.getTfsId()
																.equals(targetItem
																		.getTfsId())
														&& jD.getTfsLinkType()
																.equals(link.getType())) {
													createNewAlmLink = false;
												}
											}
										}
										// The relation payload carries the link type as "rel" and
										// the target's TFS URL.
										relationObject.put("rel",link.getType());
										relationObject.put("url",targetItem.getTfsURL());
										fields.put("relation", relationObject);

										if (createNewAlmLink) {
											tfSservice.addRelationLinkInTFS(
													savedItem, almAccount,
													fields, targetItem, link);
										}
									}
								} catch (JSONException e) {
									LOGGER.error(StringUtils
											.getTraceString(e));
								}
							}

						}
					}
					
					// The second pass runs when there were updated links and checks every
					// TFS-flagged link, whatever its ALM link id. A relation is created only when
					// no stored dependency joins the two TFS ids, whatever its type.
					if (PropertyValidator.isValid(linksBeingUpdated)) {
						for (ItemLink link : linksToBeCreatedInTFS) {
							HashMap<String, Object> fields = new HashMap<String, Object>();
							JSONObject relationObject = new JSONObject();
							try {

								String targetItemId = link
										.getTargetFeatureId();
								if (PropertyValidator.isValid(link
										.getTargetUserStoryId())) {
									targetItemId = link
											.getTargetUserStoryId();
								}
								Item targetItem = itemRepository
										.findById(targetItemId);
								
								List<ItemJiraDependency> dependencyPresent =  customRepository.getJiraDependencyBySourceAndTargetId(savedItem.getTfsId(),targetItem.getTfsId());
								if (!PropertyValidator.isValid(dependencyPresent) && PropertyValidator.isValid(targetItem)) {
									relationObject.put("rel",link.getType());
									relationObject.put("url",targetItem.getTfsURL());
									fields.put("relation", relationObject);

									
											tfSservice.addRelationLinkInTFS(
													savedItem, almAccount,
													fields, targetItem, link);
										
								}
							} catch (JSONException e) {
								LOGGER.error(StringUtils
										.getTraceString(e));
							}
							}
							

						}
					
					}
				}).start();
			}

		// Marks the dependency-creation onboarding step as done for the current user.
		userService.setOnboardingMeta("Create_Dependencies",
				true);

		Map<String, Object> vars = new HashMap<>();
		vars.put("dependencies_created", 1);
		// The name comes from a SecureUser principal, or from the thread-local API key name when
		// the principal is "apiUser"; any other principal posts with a null name.
		String username = null;
		if (SecurityContextHolder.getContext().getAuthentication()
				.getPrincipal() instanceof SecureUser) {
			username = UserContextUtil.getUserContext().getLoggedInUser()
					.getUserName();
		} else if ("apiUser".equals(SecurityContextHolder.getContext()
				.getAuthentication().getPrincipal())) {
			username = (String) UserContextDTO.getFromLocalThread().get(
					"apiKeyUsername");
		}

		IntercommUtils.post(username, vars);

		response.put("itemLinks", itemLinks);
		// Tells clients of the board to refresh, and a JSON error is only logged.
		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Feature");
			pushJson.put("boardId", board.getId());
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils
					.getTraceString(e));
		}
		return response;

	}
	
	@Override
	public ResponseEntity<Object> saveTfsLink(ItemJiraDependency dependency)
			throws Exception {
	
		// The incoming dependency carries only the new values; changes are written onto stored
		// records.
		String metaMap = dependency.getMetaMap();
		ArrayList<ItemJiraDependency> linksToSave = new ArrayList<>();
		ItemJiraDependency oldLink = itemJiraDependencyRepository.findOne(dependency.getId());
		// When the stored dependency has both item ids, the dependency running the opposite way
		// (target to source) is updated too, and it is added before the stored one.
		if(PropertyValidator.isValid(oldLink) && PropertyValidator.isValid(oldLink.getSourceItemId()) && PropertyValidator.isValid(oldLink.getTargetItemId())) {
			ItemJiraDependency reverseDependency =  itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(oldLink.getTargetItemId(), oldLink.getSourceItemId());
			if(PropertyValidator.isValid(reverseDependency)) {
				almSyncService.setLinkMeta(reverseDependency, dependency);
				linksToSave.add(reverseDependency);
			}
		}
		
		if (PropertyValidator.isValid(oldLink)) {
			almSyncService.setLinkMeta(oldLink ,dependency);
			linksToSave.add(oldLink);
		}
		
		HashMap<String, Object> response = new HashMap<String, Object>();
		
		linksToSave.forEach(link-> {
			// Sets resolvedOn to now when the incoming category is "Done" in any case; other
			// categories leave it as stored.
			if(dependency.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
				link.setResolvedOn(new Date());
			}
		});
		// If no stored dependency exists, an empty list is saved and the response is still OK.
		itemJiraDependencyRepository.save(linksToSave);
		response.put("linksToSave", linksToSave);
		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Feature");
			pushJson.put("boardId", dependency.getSessionBoardId());
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils
					.getTraceString(e));
		}
		return new ResponseEntity<>(response, HttpStatus.OK);
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.PIService#saveConversationByItemLink(java.lang.String, java.util.List)
	 */
	@Override
	public ResponseEntity<Object> saveConversationByItemLink(String parentId, List<Conversation> conversations)
			throws Exception {

		// The ids are comma-separated, e.g. "a,b" becomes ["a","b"]; they are tried as item links
		// first, then as stored dependencies.
		List<String> itemLinkIds = Arrays.asList(parentId.split(","));
		ArrayList<ItemLink> itemLinks = (ArrayList<ItemLink>) customRepository
				.getItemLink(itemLinkIds);
		if (PropertyValidator.isValid(conversations)) {
			for (Conversation conv : conversations) {
				// Only conversations without an id trigger a comment notification, one for each
				// matched link, carrying the comment text.
				if(!PropertyValidator.isValid(conv.getId())) {
				// mentions are written as [-value]
				Pattern p = Pattern.compile("\\[-(.*?)\\]");
				Matcher m = p.matcher(conv.getText());
				while (m.find()) {
					ArrayList<String> emails = new ArrayList<>();
					emails.add(m.group(1));
				}
				itemLinks.forEach(link -> {
				
					notificationService.startNotificationThread(link,
							link,
							"dependency_comment_template",
							false,conv.getText());
					
				
			});
				}
			}
		}
		// The saved list replaces each target's conversations instead of being appended.
		conversations = conversationRepository.save(conversations);
		if (PropertyValidator.isValid(itemLinks)) {

			for (ItemLink itemLink : itemLinks) {
				itemLink.setConversations(conversations);
			}
			itemLinkRepository.save(itemLinks);
			conversations.forEach(con->{
				con.getUser();
			});

			return new ResponseEntity<>(itemLinks, HttpStatus.OK);
		} else {
			ArrayList<ItemJiraDependency> itemJiraDependencies = (ArrayList<ItemJiraDependency>) itemJiraDependencyRepository
					.findByIdIn(itemLinkIds);
			if (PropertyValidator.isValid(itemJiraDependencies)) {
				for (ItemJiraDependency itemJiraDependency : itemJiraDependencies) {
					itemJiraDependency.setConversations(conversations);
				}
				itemJiraDependencyRepository.save(itemJiraDependencies);
				conversations.forEach(con->{
					con.getUser();
				});
				return new ResponseEntity<>(itemJiraDependencies, HttpStatus.OK);
			} else {
				// Neither item links nor stored dependencies matched the ids.
				return null;
			}

		}
	}
	
}
