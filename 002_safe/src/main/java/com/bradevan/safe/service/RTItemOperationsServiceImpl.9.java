package com.bradevan.safe.service;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	
	@Autowired 
	private BoardRepository boardRepository;
	
	@Autowired
	private ExportUtil exportUtil;
	
	@Autowired
	private PlanServiceImpl planServiceImpl;
	
	@Autowired
	private ALMSyncService almSyncService;
	
	@Override
	public Map<String, Object> removeKanbanLaneFromItem(String itemId, String laneId, String kanbanId, Double sequence) {
		Map<String, Object> result = new HashMap();
		if(PropertyValidator.isValid(itemId)) {
			BacklogItem backlogItem =  backlogItemRepository.findById(itemId);
			if(PropertyValidator.isValid(backlogItem)) {
				boolean isRemoved = removeKanbanLaneFromItem(backlogItem, laneId);
				updateItemSequence(backlogItem, kanbanId, sequence);
				if(isRemoved) {
					Board board = boardRepository.findOne(kanbanId);
					if(board.getPlannedItems().contains(itemId)) {
						board.getPlannedItems().remove(itemId);
						board = boardRepository.save(board);
					}	
					backlogItem.setShowError(false);
					backlogItemRepository.save(backlogItem);
				}
			}
			result.put("item",backlogItem);
		}
		
		return result;
	}
	
	
	@Override
	public Map<String, Object> removeBoardFromItem(String itemId, List<String> boardsToRemove) {
		Map<String, Object> result = new HashMap();
		BacklogItem item = backlogItemRepository.findOne(itemId);
		if(PropertyValidator.isValid(item)) {
			HashMap<String,String> boardsToRemoveMap = new HashMap();
			for(String board: boardsToRemove) {
				boardsToRemoveMap.put(board, board);
			}
			if(PropertyValidator.isValid(item.getBoardRelations())) {
				for (int i = 0; i < item.getBoardRelations().size(); i++) {
					BaseItemLink relation = item.getBoardRelations().get(i);
					if(boardsToRemoveMap.containsKey(relation.getSessionId())) {
						item.getBoardRelations().remove(i);
						i--;
						//update session items pushed by board
						if(PropertyValidator.isValid(item.getAlmItemId())) {
							Session session = sessionRepository.findById(relation.getSessionId()) ;
							if(PropertyValidator.isValid(session) && PropertyValidator.isValid(session.getItemsAddedFromKanban())) {
								for(int j=0 ;j < session.getItemsAddedFromKanban().size(); j++) {
									Map<String,String> itemRef = session.getItemsAddedFromKanban().get(j);
									if(itemRef.get("itemId").equals(item.getAlmItemId())) {
										session.getItemsAddedFromKanban().remove(j);
										sessionRepository.save(session);
										break;
									}
								}
							}
						}
					}
				}
				item = backlogItemRepository.save(item);
			}
			result.put("success", true);
			result.put("item", item);
		}else {
			result.put("success", false);
		}
		return result;
	}

	private Boolean removeKanbanLaneFromItem(BacklogItem backlogItem, String laneId) {
		List<BaseItemLink> baseItemLinks = backlogItem.getRelations();
		boolean result = false;
		if(PropertyValidator.isValid(baseItemLinks)) {
			for(int i=0;i<baseItemLinks.size();i++) {
				BaseItemLink currentBaseItemLink = baseItemLinks.get(i);
				if(currentBaseItemLink.getLinkType().equals("KANBAN") && PropertyValidator.isValid(currentBaseItemLink.getLaneId()) && 
						currentBaseItemLink.getLaneId().equals(laneId)) {
					baseItemLinks.remove(i); 
					result = true;
					break;
				}
			}
			backlogItem.setRelations(baseItemLinks);
		}
		return result;
	}
	
	private void updateItemSequence(BacklogItem backlogItem, String kanbanId, Double sequence) {
		List<BaseItemLink> baseItemLinks = backlogItem.getRelations();
		if(!PropertyValidator.isValid(baseItemLinks) || !PropertyValidator.isValid(kanbanId) || !PropertyValidator.isValid(sequence)) {
			return ;
		}
		for(int i=0;i<baseItemLinks.size();i++) {
			BaseItemLink currentBaseItemLink = baseItemLinks.get(i);
			if(currentBaseItemLink.getLinkType().equals("KANBAN_SEQUENCE") && currentBaseItemLink.getKanbanId().equals(kanbanId)) {
				currentBaseItemLink.setSequence(sequence);
				break;
			}
		}
		backlogItem.setRelations(baseItemLinks);
	}
	
	// Resolves the credentials for Jira API calls: the user's own OAuth token or ALM login if tagged, else the account's admin login

	private AlmAccount getJiraLoginForApi(AlmAccount alm, User loggedInUser) {

		AlmAccUser almAccUser = planServiceImpl.getUserAlmCredntials(alm.getId(), loggedInUser);

		alm.setUsernameForApi("");
		alm.setPasswordForApi("");
		if(PropertyValidator.isValid(almAccUser)) {
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
				alm.setJiraOauthToken(almAccUser.getJiraOauthToken());
				alm.setAdminAlmAcc(false);
			} else { // no OAuth token: use the user's own ALM username and password
				alm.setJiraOauthToken(null);
				alm.setUsernameForApi(almAccUser.getAlmUsername());
				alm.setPasswordForApi(almAccUser.getAlmPassword());
			}
			alm.setIsTaggedUser(true);
		} else { // give admin credentials
			alm.setUsernameForApi(alm.getUsername());
			alm.setPasswordForApi(alm.getPassword());
			alm.setAdminAlmAcc(true);
		}

		// record which user the credentials were resolved for
		alm.setOAuthTokenOwnerUserId(loggedInUser.getId());
		return alm;
	}

	@Override
	public void linkMultipleInJira(ResyncParamsVO param) {
		if(PropertyValidator.isValid(param.jiraIssuesChild) && PropertyValidator.isValid(param.items)) {
			List<BradevanJiraException> errors = new ArrayList<>();
			Item parent = param.items.get(0);
			
			AlmAccount almAccount = param.almAccount();
			
			if(!PropertyValidator.isValid(almAccount.getId()) || 
					!PropertyValidator.isValid(almAccount.getUsername()) ||
					!PropertyValidator.isValid(almAccount.getPassword())) {
				almAccount = almAccountRepository.findById(almAccount.getId());
			}
			if(param.almConfigurations == null) {
				param.almConfigurations= new AlmConfigurations();
			}
			param.almConfigurations.setAlmAccount(almAccount);
			parent.setSessionBoards(new ArrayList<SessionBoard>(){{add(new SessionBoard());}});
			parent.getSessionBoards().get(0).setSession(new Session());
			parent.getSessionBoards().get(0).getSession().setAlmConfigurations(new ArrayList<AlmConfigurations> () {{add(param.almConfigurations);}});
			planServiceImpl.addJiraItemAsChild(param.jiraIssuesChild, param.items.get(0), param.links.get("-").get(0), null, errors);

			// log each parent-child link that could not be pushed to Jira
			if(PropertyValidator.isValid(errors)) {
				String parentKey = PropertyValidator.isValid(parent.getJiraKey()) ? parent.getJiraKey() : parent.getJiraId();
				for(BradevanJiraException error : errors) {
					LOGGER.error("linkMultipleInJira: pushing parent-child link to Jira FAILED for parent ["
							+ parentKey + "] : " + error.getMessage()
							+ (error.getAlmError() != null ? " almError=" + error.getAlmError() : ""));
				}
			}
		}
	
	}

	@Override
	public void removeOldParentLinksInJira(ResyncParamsVO param, List<BacklogItem> children, Map<String, String> oldParentIdByChildId) {
		try {
			if(!PropertyValidator.isValid(children) || oldParentIdByChildId == null || oldParentIdByChildId.isEmpty()) {
				return;
			}
			// nothing to remove without an outward (parent) link type
			if(param.links == null || !PropertyValidator.isValid(param.links.get("-"))) {
				return;
			}

			AlmAccount almAccount = param.almAccount();
			if(!PropertyValidator.isValid(almAccount.getId()) ||
					!PropertyValidator.isValid(almAccount.getUsername()) ||
					!PropertyValidator.isValid(almAccount.getPassword())) {
				almAccount = almAccountRepository.findById(almAccount.getId());
			}
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			// resolve effective Jira credentials
			almAccount = getJiraLoginForApi(almAccount, loggedInUser);

			// bulk lookup the old parents, then drive removal child-by-child
			List<BacklogItem> oldParents = backlogItemRepository.findByIdIn(new ArrayList<>(new HashSet<>(oldParentIdByChildId.values())));
			Map<String, BacklogItem> oldParentById = new HashMap<>();
			for(BacklogItem p : oldParents) { if(tenant.equals(p.getTenant())) { oldParentById.put(p.getId(), p); } }

			for(BacklogItem child : children) {
				String oldParentId = oldParentIdByChildId.get(child.getId());
				BacklogItem oldParent = oldParentId == null ? null : oldParentById.get(oldParentId);
				// only when child and old parent are both Jira items of this tenant on the same almAccount
				if(oldParent == null || !tenant.equals(child.getTenant()) ||
						!PropertyValidator.isValid(child.getAlmItemId()) || !PropertyValidator.isValid(oldParent.getAlmItemId()) ||
						!almAccount.getId().equals(child.getAlmAccountId()) || !almAccount.getId().equals(oldParent.getAlmAccountId())) {
					continue;
				}
				try {
					// fetch the child issue, then remove its link to the old parent (failures are logged and skipped)
					JiraIssue2 jiraIssue = almSyncService.retrieveJiraIssue(child.getAlmItemId(), almAccount);
					exportUtil.removeParenChildLinkInJira(child.getAlmItemId(), oldParent.getAlmItemId(), oldParent.getAlmKey(),
							jiraIssue, null, param.links.get("-"), almAccount, almAccount.getUsernameForApi(), almAccount.getPasswordForApi(), loggedInUser);
				} catch(Exception e) {
					LOGGER.error("removeOldParentLinksInJira: removing OLD Jira hierarchy link FAILED for child ["
							+ child.getAlmKey() + "] old parent [" + oldParent.getAlmKey() + "] : " + e.getMessage());
				}
			}
		} catch(Exception e) { // errors are logged, not passed to the caller
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
	
	@Override
	public void removeLinkInJira(ResyncParamsVO param) throws Exception {
		if(PropertyValidator.isValid(param.checkedForDEL)
				&& param.checkedForDEL.size()>0
				&& PropertyValidator.isValid(param.items)) {
			Item parent = param.items.get(0);
			
			AlmAccount almAccount = param.almAccount();
			if(!PropertyValidator.isValid(almAccount.getId()) || 
					!PropertyValidator.isValid(almAccount.getUsername()) ||
					!PropertyValidator.isValid(almAccount.getPassword())) {
				almAccount = almAccountRepository.findById(almAccount.getId());
			}
			String parentJiraId = parent.getJiraId();
			String parentJiraKey = parent.getJiraKey();
			
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			almAccount = getJiraLoginForApi(almAccount, loggedInUser);
			almAccount.setUsername(almAccount.getUsernameForApi());
			almAccount.setPassword(almAccount.getPasswordForApi());
			Set<String> jiraIds = param.checkedForDEL.keySet();
			for(String jiraId: jiraIds) {
				JiraIssue2 jiraIssue = almSyncService.retrieveJiraIssue(jiraId, almAccount);
				exportUtil.removeParenChildLinkInJira(jiraId, parentJiraId, parentJiraKey, jiraIssue,
						null, param.riskConfig.getJiraLinkTypes(),
						almAccount, almAccount.getUsernameForApi(), almAccount.getPasswordForApi(), loggedInUser);
			}
		}
	}
}
