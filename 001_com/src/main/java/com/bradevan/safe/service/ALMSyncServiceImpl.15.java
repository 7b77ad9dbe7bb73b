package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraProject;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.JiraOauthToken;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserBoardLocation;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.UserBoardLocationRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ALMSyncService")
@Transactional
public class ALMSyncServiceImpl implements ALMSyncService {

	@Autowired
	private ImportUtil importUtil;

	
	@Autowired
	private UserBoardLocationRepository userBoardLocationRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	@Override
	public void setLinkMeta(ItemJiraDependency oldLink, ItemJiraDependency newLink) {
		
		oldLink.setDescription(newLink.getDescription());
		oldLink.setRaisedOn(newLink.getRaisedOn());
		oldLink.setReporter(newLink.getReporter());
		oldLink.setResponsible(newLink.getResponsible());
		oldLink.setRichDescription(newLink.getRichDescription());
		oldLink.setDueDate(newLink.getDueDate());
		oldLink.setWfStatus(newLink.getWfStatus());
		oldLink.setConversations(newLink.getConversations());
		oldLink.setWatcherList(newLink.getWatcherList());
		oldLink.setLineDirection(newLink.getLineDirection()); 
		oldLink.setLineDirectionSaveAs(newLink.getLineDirectionSaveAs()); 
		// Whichever way these checks fall, the flag ends up true, so a link synced through here
		// counts as manually set.
		if (PropertyValidator.isValid(oldLink.isStatusManuallySet())
				|| !oldLink.isStatusManuallySet()) {
			oldLink.setStatusManuallySet(true);
		}

		// The type id is built as "<jira link type id>-<direction>", matching the ids made in
		// saveJiraLinkType. For example, id 10002 with direction IN gives "10002-IN".
		if (PropertyValidator.isValid(oldLink.getDirection()) && PropertyValidator.isValid(newLink.getLinkType())) {
			oldLink.setType(newLink.getLinkType().getJiraId() + "-" + oldLink.getDirection());
		}

	}

	/**
	 * Copies the board-side link's fields onto its Jira dependency. Line direction and type are
	 * left as they are.
	 */
	public void syncDependencyMeta(ItemJiraDependency oldLink, ItemLink newLink) {
		oldLink.setDescription(newLink.getDescription());
		oldLink.setRaisedOn(newLink.getRaisedOn());
		oldLink.setReporter(newLink.getReporter());
		oldLink.setResponsible(newLink.getResponsible());
		oldLink.setRichDescription(newLink.getRichDescription());
		oldLink.setDueDate(newLink.getDueDate());    
		oldLink.setWfStatus(newLink.getWfStatus());
		oldLink.setConversations(newLink.getConversations());      
		oldLink.setWatcherList(newLink.getWatcherList());     
		 
		if (PropertyValidator.isValid(oldLink.isStatusManuallySet())
				|| !oldLink.isStatusManuallySet()) {
			oldLink.setStatusManuallySet(true);
		}
	}
	
	/**
	 * Reverse of the method above: copies Jira dependency fields onto the board link. The
	 * manual-status flag is not touched.
	 */
	public void syncDependencyMeta(ItemLink oldLink, ItemJiraDependency newLink) {
		oldLink.setDescription(newLink.getDescription());
		oldLink.setRaisedOn(newLink.getRaisedOn());
		oldLink.setReporter(newLink.getReporter());
		oldLink.setResponsible(newLink.getResponsible());
		oldLink.setRichDescription(newLink.getRichDescription());
		oldLink.setDueDate(newLink.getDueDate());    
		oldLink.setWfStatus(newLink.getWfStatus());
		oldLink.setConversations(newLink.getConversations());      
		oldLink.setWatcherList(newLink.getWatcherList());    
	}
	
	/**
	 * Pushes an edit on one side onto its counterpart. Returns the updated dependency list for an
	 * ItemLink, or the updated ItemLink for a dependency. Returns null when no counterpart is
	 * found or the argument is of another type.
	 */
	@Override
	public Object syncKendisAndAlmLink(Object link) {
		if (link instanceof ItemLink) {
			ItemLink itemLink = (ItemLink) link;

			// Several dependencies can share one Jira link id, and all of them are updated.
			List<ItemJiraDependency> jiraDependencies = itemJiraDependencyRepository
					.findByJiraDependencyId(itemLink.getAlmLinkId());

			if (PropertyValidator.isValid(jiraDependencies)) {

				for (ItemJiraDependency jD : jiraDependencies) {

					syncDependencyMeta(jD, itemLink);
				}
				itemJiraDependencyRepository.save(jiraDependencies);
				return jiraDependencies;
			}
		} else if (link instanceof ItemJiraDependency) {

			ItemJiraDependency itemJiraDependency = (ItemJiraDependency) link;
			// The source item is preferred. The target item is the fallback when the dependency
			// has no source.
			Item item = itemRepository.findById(itemJiraDependency.getSourceItemId() != null
					? itemJiraDependency.getSourceItemId() : itemJiraDependency.getTargetItemId());
            ItemLink itemLink = null;
			// The item's first session board picks the board link. The dependency's own board id
			// is used only when the item has no boards.
			if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getSessionBoards())) {
					itemLink = itemLinkRepository.findByAlmLinkIdAndSessionBoardId(
						itemJiraDependency.getJiraDependencyId(), item.getSessionBoards().get(0).getId());
			}else if (PropertyValidator.isValid(itemJiraDependency.getSessionBoardId())){
				itemLink = itemLinkRepository.findByAlmLinkIdAndSessionBoardId(
						itemJiraDependency.getJiraDependencyId(), itemJiraDependency.getSessionBoardId());
			}

			if (PropertyValidator.isValid(itemLink)) {
				syncDependencyMeta(itemLink, itemJiraDependency);
				itemLinkRepository.save(itemLink);
				return itemLink;
			}else {
				return null;
			}
		}

		return null;
	}
	
	/**
	 * Deletes the counterpart of a link that is being removed. Returns a map holding either
	 * "jiraDependencies" or "id". Returns null when the item has no session board or no
	 * counterpart exists.
	 */
	@Override
	public HashMap<String, Object> deleteKendisAndAlmLink(Object link, Item item, String id) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		if (PropertyValidator.isValid(item.getSessionBoards())) {
			if (link instanceof ItemLink) {
				ItemLink itemLink = (ItemLink) link;
				if (PropertyValidator.isValid(itemLink.getAlmLinkId())) {
					List<ItemJiraDependency> jiraDependencies = itemJiraDependencyRepository
							.findByJiraDependencyIdAndSessionBoardId(itemLink.getAlmLinkId(),
									item.getSessionBoards().get(0).getId());
	
					if (PropertyValidator.isValid(jiraDependencies)) {
						// The rows are detached from both items' collections before being deleted,
						// so no loaded item still holds them. Only targetItem is saved here.
						item.getJiraDependencies().removeAll(jiraDependencies);
						Item targetItem = itemRepository.findById(id);
						if (PropertyValidator.isValid(targetItem)) {
							targetItem.getJiraDependencies().removeAll(jiraDependencies);
							itemRepository.save(targetItem);
						}
						itemJiraDependencyRepository.delete(jiraDependencies);
						response.put("jiraDependencies", jiraDependencies);
						return response;
					}
				}
			}
			if (link instanceof ItemJiraDependency) {
				ItemJiraDependency jD = (ItemJiraDependency) link;
				if (PropertyValidator.isValid(jD.getJiraDependencyId())) {
					ItemLink itemLink = itemLinkRepository.findByAlmLinkIdAndSessionBoardId(
							jD.getJiraDependencyId(), item.getSessionBoards().get(0).getId());
					if (PropertyValidator.isValid(itemLink)) {
						// Source id precedence is user story, then item, then feature.
						Item sourceItem = itemRepository.findById(itemLink.getSourceUserStoryId() != null
								? itemLink.getSourceUserStoryId()
								: itemLink.getSourceItemId() != null ? itemLink.getSourceItemId()
										: itemLink.getSourceFeatureId());
						if (PropertyValidator.isValid(sourceItem)) {
							sourceItem.getItemLinks().remove(itemLink);
							itemRepository.save(sourceItem);
						}
						itemLinkRepository.delete(itemLink);
						// The id is read from the object after deleting its row.
						response.put("id", itemLink.getId());
						return response;
					}
				}
	
			}
		}

		return null;
	}

	/**
	 * Credentials are chosen in this order: the user's own OAuth token, then the user's own
	 * username and password, then the account's admin credentials. The flags set on almAcc go back
	 * to the caller through the shared object.
	 */
	@Override
	public List<JiraProject> retrieveJiraProjectsByKeys(AlmAccount almAcc, Set<String> projectKeys) {

		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			AlmAccUser almAccUser = planService.getUserAlmCredntials(almAcc.getId(), loggedInUser);
			// These stay empty when the OAuth token is used.
			String almUsername = "";
			String almPassword = "";
			if (PropertyValidator.isValid(almAccUser)) {
				
				if (PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
					almAcc.setJiraOauthToken(almAccUser.getJiraOauthToken());
					almAcc.setIsTaggedUser(true);
					almAcc.setAdminAlmAcc(false);
				}else {
					almAcc.setJiraOauthToken(null);
					almUsername = almAccUser.getAlmUsername();
					almPassword = almAccUser.getAlmPassword();
					almAcc.setIsTaggedUser(true);
					almAcc.setIsPatOnProfile(almAccUser.getIsPatOn());
				}
			} 
			else {
				almAcc.setAdminAlmAcc(true);
				almUsername = almAcc.getUsername();
				almPassword = almAcc.getPassword();
			}
			
			// Records which user's token is in use.
			almAcc.setOAuthTokenOwnerUserId(loggedInUser.getId());
					 
			 List<JiraProject>  projectList = importUtil.retrieveJiraProjectsListByKeys(almUsername,
			  almPassword, almAcc, projectKeys); 
			 return projectList;
			 

		} catch (Exception ex) {
			LOGGER.error("FAILED.. retrieveJiraProjectsByKeys .", ex);
			throw ex;
		}

	}

	@Override
	public void saveJiraLinkType(List<JiraIssueLinkType> linkTypes, String almAccountId) {

		// Each Jira link type becomes two rows, "<id>-IN" with the inward name and "<id>-OUT" with
		// the outward name. The ids built in setLinkMeta rely on these suffixes.
		for (JiraIssueLinkType lt : linkTypes) {
			ItemLinkType inItemLinkType = new ItemLinkType(lt.getJiraId(), lt.getJiraId() + "-IN", lt.getInward(),
					almAccountId, lt.getSelf());
			itemLinkTypeRepository.save(inItemLinkType);

			ItemLinkType outItemLinkType = new ItemLinkType(lt.getJiraId(), lt.getJiraId() + "-OUT", lt.getOutward(),
					almAccountId, lt.getSelf());
			itemLinkTypeRepository.save(outItemLinkType);

		}

	}

	@Override
	public Map<String, Object> retrieveJiraPaginatedProjects(AlmAccount almAccount, String projectName, int startAt) {
		// Returns an empty map when the account is not valid.
		HashMap<String, Object> response = new HashMap<>();
		if (PropertyValidator.isValid(almAccount)) {

			response = importUtil.retrievePaginatedJiraProjectsList(almAccount, projectName, startAt);
		}
		return response;
	}

	@Override
	public HashMap<String, Object> retrievePaginatedJiraBoardList(AlmAccount almAccount, String boardName, int startAt)
			throws Exception {
		HashMap<String, Object> boards = new HashMap<>();
		if (PropertyValidator.isValid(almAccount)) {
			boards = importUtil.retrievePaginatedJiraBoards(almAccount, boardName, startAt);
		}

		return boards;
	}
	
	/**
	 * synchronized serializes the lookup and save within this instance, so two concurrent calls
	 * for one user don't both insert a new row. Reusing the stored id makes the save an update.
	 */
	@Override
	public synchronized UserBoardLocation saveUserBoardLocation(UserBoardLocation userBoardLocation) {
		UserBoardLocation boardLocation = userBoardLocationRepository.findByUserId(userBoardLocation.getUserId());
		if (PropertyValidator.isValid(boardLocation)) {
			userBoardLocation.setId(boardLocation.getId());
			// Fields the request leaves empty are filled from the stored record. The stored
			// location is kept only for a fixed location.
			if (!PropertyValidator.isValid(userBoardLocation.getSessionId())) {
				userBoardLocation.setSessionId(boardLocation.getSessionId());
			}
			if (!PropertyValidator.isValid(userBoardLocation.getDirection())) {
				userBoardLocation.setPoints(boardLocation.getDirection());
			}
			if (!PropertyValidator.isValid(userBoardLocation.getLocation())) {
			   if(userBoardLocation.isFixedLocation()) {
				  userBoardLocation.setLocation(boardLocation.getLocation());
			   }
			}
		}
		// The push happens after the save, so clients receive the persisted state, including a
		// newly assigned id.
		userBoardLocation = userBoardLocationRepository.save(userBoardLocation);
		PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(),
				new Gson().toJson(userBoardLocation));
		return userBoardLocation;
	}
	
	/**
	 * Returns the field named by resourceId from the first accessible Jira cloud resource. Returns
	 * null when a token refresh fails, the call does not return 200, or any exception occurs.
	 */
	public static String getJiraAccessibleResource(AlmAccount almAccount, String resourceId) {

		JiraOauthToken jiraOauthToken = almAccount.getJiraOauthToken();
		String cloudId = null;
		// A token that fails the cloud check is refreshed. Without an account id, the old token is
		// used as is.
		if (PropertyValidator.isValid(jiraOauthToken) && !JiraUtils.isValidCloudToken(jiraOauthToken)) {
			if (PropertyValidator.isValid(almAccount.getId())) {
				jiraOauthToken = JiraUtils.refreshJiraAuthToken(jiraOauthToken, almAccount.getId());

				almAccount.setJiraOauthToken(jiraOauthToken);
				if (PropertyValidator.isValid(jiraOauthToken)) {
					// A refreshed token is stored on the per-user record for tagged users,
					// otherwise on the account.
					if (almAccount.getIsTaggedUser()) {
						JiraUtils.updateJiraOauthInAlmAccUser(almAccount.getId(), jiraOauthToken, null);
					} else {
						JiraUtils.updateJiraOauthInAlmAccount(jiraOauthToken, almAccount.getId());
					}
				}else {
					return null;
				}
			}
		}
		HttpClient httpclient = HttpClients.createMinimal();
		HttpGet get = new HttpGet("https://api.atlassian.com/oauth/token/accessible-resources");
		get.setHeader("Authorization", "Bearer " + jiraOauthToken.getAccessToken());
		get.setHeader("Accept", "application/json");

		try {
			HttpResponse getResponse = httpclient.execute(get);
			String content = JiraUtils.convertStreamToString(getResponse.getEntity().getContent());
			if (getResponse.getStatusLine().getStatusCode() == 200) {
				// Only the first resource in the array is read.
				JSONObject contentJson = new JSONArray(content).getJSONObject(0);
				cloudId = contentJson.getString(resourceId);
			} else {
				LOGGER.error("Status: " + getResponse.getStatusLine().getStatusCode() + "Reason: "
						+ getResponse.getStatusLine().getReasonPhrase());
				LOGGER.error(content);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return cloudId;
	
	}
	
	@Override
	public List<UserBoardLocation> getAllActivePlayers(UserBoardLocation userBoardLocation) {
		LOGGER.info("Getting List of Active Players...");
		LinkedList<UserBoardLocation> userBoardLocationList = userBoardLocationRepository.findByActiveOrderByUpdatedOnAsc(true);
		UserBoardLocation ownPlayer = userBoardLocationRepository.findByUserId(userBoardLocation.getUserId());
		if(PropertyValidator.isValid(ownPlayer) && !ownPlayer.isActive()) {
			userBoardLocationList.add(ownPlayer);
		}
		LOGGER.info("Active Players List Size->"+userBoardLocationList.size());
		return userBoardLocationList;
	}
	
	@Override
	public UserBoardLocation getPlayerByUserId(String userId) {
		LOGGER.info("Getting Player Info By UserId...");
		UserBoardLocation boardLocation = userBoardLocationRepository.findByUserId(userId);
		if(PropertyValidator.isValid(boardLocation)) {
	
			return boardLocation;
		}
		LOGGER.info(String.valueOf(boardLocation));
		LOGGER.info("No Player Record found with given userId->"+userId);
		return null;
	}
	
	@Override
	public UserBoardLocation syncPlayerState(String userId, boolean playerState) {
		// Expects a stored record for userId.
		UserBoardLocation boardLocation = userBoardLocationRepository.findByUserId(userId);
		boardLocation.setActive(playerState);
		boardLocation = userBoardLocationRepository.save(boardLocation);
		// Broadcasts the new state to the current company's clients.
		PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(),
				new Gson().toJson(boardLocation));
		LOGGER.info(boardLocation.toString());
		return boardLocation;
	}
	
	public static void main(String args[]) {

	}

}
