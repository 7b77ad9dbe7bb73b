package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.alm.jira.bo.JiraWebhookPayload;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

	@Autowired
	private PlanService planService;

	@Autowired
	private TFSservice tfsService;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	ItemLinkRepository itemLinkRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private CompanyRepository companyRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

	/**
	 * Caches the config under the id of the session's first ALM configuration, so several items of
	 * one session cost one repository lookup. The session must have at least one configuration. A
	 * null lookup result is stored, but the next call still queries again because the stored value
	 * reads back as null.
	 */
	private AlmConfigurations getConfigById(Session session, Map<String, AlmConfigurations> almConfigs) {
		String id = session.getAlmConfigurations().get(0).getId();
		AlmConfigurations config = almConfigs.get(id);
		if (config == null) {
			config = almConfigurationsRepository.findConfigById(id);
			almConfigs.put(id, config);
		}
		return almConfigs.get(id);
	}

	/**
	 * Same cache, reached through the item's first session board, its session and that session's
	 * first configuration. Each of these lists must be non-empty.
	 */
	private AlmConfigurations getConfigById(Item item, Map<String, AlmConfigurations> almConfigs) {
		String id = item.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0).getId();
		AlmConfigurations config = almConfigs.get(id);
		if (config == null) {
			config = almConfigurationsRepository.findConfigById(id);
			almConfigs.put(id, config);
		}
		return almConfigs.get(id);
	}

	/**
	 * Only one branch runs per call, since each branch matches a different property name. Date
	 * fields are parsed as yyyy-MM-dd. A missing or invalid value clears the item's date instead
	 * of leaving the old one.
	 */
	private void updateItemByProperty(String property, JiraWebhookPayload jWebHookPayload, Item item,
			JiraField dueDateField, JiraField startDateField, JiraField endDateField, List<Session> sessions,
			AlmAccount almAccount) {
		jWebHookPayload.logActivity("Updating item by property: " + property);
		if ("summary".equals(property)) {
			jWebHookPayload.logActivity("PROCESSING_ITEM_UPDATE_FOR_SUMMARY");
			item.setTitle(jWebHookPayload.getIssue().getFields().get("summary").toString());
			// The new title is also copied into every dependency whose target issue has this Jira
			// id in the same tenant. A failure there is logged and swallowed, so the item's own
			// title change still stands.
			if (PropertyValidator.isValid(item.getJiraId())) {
				try {
					List<ItemJiraDependency> dependencies = this.itemJiraDependencyRepository
							.findByTargetJiraIssueJiraIdAndTenant(item.getJiraId(), almAccount.getTenant());

					if (PropertyValidator.isValid(dependencies)) {
						for (ItemJiraDependency dependency : dependencies) {
							dependency.getTargetJiraIssue().getFields().setSummary(item.getTitle());
						}
						itemJiraDependencyRepository.save(dependencies);
					}

				} catch (Exception e) {
					String ex = ":: Exception while saving dependencies - Summary" + StringUtils.getTraceString(e);
					LOGGER.error(ex);
					jWebHookPayload.logError(ex);
				}
			}
		}

		if ("duedate".equals(property)) {

			jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_DUE_DATE_UPDATE");
			// The due date is applied only to features. For other item types this property is
			// ignored.
			if (item.getType().equals(Item.FEATURE)) {
				jWebHookPayload.logActivity("ITEM_TYPE_IS_FEATURE");
				if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(dueDateField.getJiraId()))) {
					jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_DATE");
					item.setDueDate(PropertyValidator.parseDate(
							jWebHookPayload.getIssue().getFields().get(dueDateField.getJiraId()).toString(),
							"yyyy-MM-dd"));
				} else {
					item.setDueDate(null);
				}
			}
		}

		if ("startDate".equals(property)) {

			jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_START_DATE_UPDATE");
			if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(startDateField.getJiraId()))) {
				jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_START_DATE");
				item.setStartDate(PropertyValidator.parseDate(
						jWebHookPayload.getIssue().getFields().get(startDateField.getJiraId()).toString(),
						"yyyy-MM-dd"));
			} else {
				item.setStartDate(null);
			}
		}

		if ("endDate".equals(property)) {

			jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_END_DATE_UPDATE");
			if (PropertyValidator.isValid(jWebHookPayload.getIssue().getFields().get(endDateField.getJiraId()))) {
				jWebHookPayload.logActivity("MAPPING_VERIFIED_AND_SETTING_NEW_END_DATE");
				item.setEndDate(PropertyValidator.parseDate(
						jWebHookPayload.getIssue().getFields().get(endDateField.getJiraId()).toString(), "yyyy-MM-dd"));
			} else {
				item.setEndDate(null);
			}
		}

		if ("status".equals(property)) {
			jWebHookPayload.logActivity("PROCESSING_ITEM_FOR_STATUS_CHANGE");
			JiraIssue2 jiraIssue = jWebHookPayload.getIssue();
			jWebHookPayload.logActivity("GETTING_ISSUE_TYPE_ID_PROJECT_KEY_AND_STATUS_ID");
			// These casts assume the payload parsed project, issuetype and status as maps. Any
			// other shape throws ClassCastException.
			@SuppressWarnings("unchecked")
			Map<String, String> jiraProjectObj = (Map<String, String>) jiraIssue.getFields().get("project");
			@SuppressWarnings("unchecked")
			Map<String, String> jiraIssueTypeObj = (Map<String, String>) jiraIssue.getFields().get("issuetype");
			@SuppressWarnings("unchecked")
			Map<String, String> jiraStatusObj = (Map<String, String>) jiraIssue.getFields().get("status");

			String issueTypeId = jiraIssueTypeObj.get("id");
			String projectKey = jiraProjectObj.get("key");
			String statusId = jiraStatusObj.get("id");
			String associatedSessionId = null;

			jWebHookPayload.logActivity("GETTING_ASSOCIATED_SESSION_ID");

			// If more than one session has the item's first board as its active board, the last
			// match in the list wins.
			for (Session sesion : sessions) {
				if (PropertyValidator.isValid(sesion.getActiveSessionBoard())
						&& sesion.getActiveSessionBoard().equals(item.getSessionBoards().get(0).getId())) {
					associatedSessionId = sesion.getId();
				}
			}

			Gson g = new Gson();
			// Round-trips the raw status map through JSON to turn it into a typed JiraStatus.
			JiraStatus jiraStatus = g.fromJson(g.toJson(jiraIssue.getFields().get("status")), JiraStatus.class);
			if (PropertyValidator.isValid(jiraStatus)) {
				// Dependencies get the new Jira status even when no associated session is found
				// below. Only the item's own status depends on that session.
				try {
					List<ItemJiraDependency> dependencies = this.itemJiraDependencyRepository
							.findByTargetJiraIssueJiraIdAndTenant(item.getJiraId(), almAccount.getTenant());

					if (PropertyValidator.isValid(dependencies)) {
						for (ItemJiraDependency dependency : dependencies) {
							dependency.getTargetJiraIssue().getFields().setStatus(jiraStatus);
						}
						this.itemJiraDependencyRepository.save(dependencies);
					}
				} catch (Exception e) {
					String ex = ":: Exception while saving Jira Status" + StringUtils.getTraceString(e);
					LOGGER.error(ex);
					jWebHookPayload.logError(ex);
				}
			}
			if (PropertyValidator.isValid(associatedSessionId)) {
				// The old status is captured before the item is changed, so the link update can
				// compare old and new.
				Status oldStatus = item.getStatus();
				jWebHookPayload.logActivity("RETRIEVING_STATUS_FROM_DATABASE_USING_ISSUE_TYPE_PROJECT_KEY_AND_STATUS_ID");
				Status status = getKendisStatus(jiraIssue, item.getType(), associatedSessionId, almAccount.getTenant());
				if (PropertyValidator.isValid(status)) {

					jWebHookPayload.logActivity("VALID_STATUS_RETRIEVED_AGAINST_PARAMETERS");
					item.setStatus(status);

					planService.updateItemLinksStatusBasedOnItemStatus(item, oldStatus,
							item.getSessionBoards().get(0), jWebHookPayload.cid);

				} else {
					LOGGER.error("WebhookSyncService --> IN VALID STATUS was found from db. " + jWebHookPayload);
				}
			} else {
				LOGGER.error(
						"WebhookSyncService --> IN-VALID associatedSessionId. Update skipped for Status Field. "
								+ jWebHookPayload);
				jWebHookPayload.logActivity("Invalid associated session ID. Update skipped for Status Field.");
			}
		}

		if ("targetDependenciesMeta".equals(property)) {
			jWebHookPayload.logActivity("PROCESSING_ITEM_UPDATE_FOR_TARGET_DEPENDENCIES_META");
			Gson g = new Gson();
			// Refreshes both summary and status on the dependencies that target this issue. The
			// status is written only when it parsed as valid.
			JiraStatus jiraStatus = g.fromJson(g.toJson(jWebHookPayload.getIssue().getFields().get("status")),
					JiraStatus.class);
			String title = jWebHookPayload.getIssue().getFields().get("summary").toString();

			if (PropertyValidator.isValid(item.getJiraId())) {
				try {
					List<ItemJiraDependency> dependencies = this.itemJiraDependencyRepository
							.findByTargetJiraIssueJiraIdAndTenant(item.getJiraId(), almAccount.getTenant());

					if (PropertyValidator.isValid(dependencies)) {
						for (ItemJiraDependency dependency : dependencies) {
							dependency.getTargetJiraIssue().getFields().setSummary(title);
							if (PropertyValidator.isValid(jiraStatus)) {
								dependency.getTargetJiraIssue().getFields().setStatus(jiraStatus);
							}
						}
						itemJiraDependencyRepository.save(dependencies);
					}

				} catch (Exception ex) {
					LOGGER.error(":: Exception while saving dependencies");
				}
			}
		}
		jWebHookPayload.logActivity("Completed processing for updating item by property: " + property);
	}

	/**
	 * Returns true only when a resolve or reopen was triggered, even if no link ended up changing.
	 * A team-container move alone returns false.
	 */
	private boolean updateItemLinksStatusBasedOnItemStatusTFS(Item item, Status oldStatus, Session session,
			HashMap<String, TeamContainer> oldAndNewTeamContainerMap, AlmAccount almAccount) {
		String key;
		boolean canReopen;

		// User stories use the session's sub-item settings; every other type uses the item
		// settings.
		if (item.getType().equals(Item.USER_STORY)) {
			key = session.getSubItemLinkStatusDependentOn();
			canReopen = session.getReOpenDependencyIfSubItemReOpen();
		} else {
			key = session.getItemLinkStatusDependentOn();
			canReopen = session.getReOpenDependencyIfItemReOpen();
		}

		if (PropertyValidator.isValid(oldAndNewTeamContainerMap)) { // Updating the ItemLinks for updated
			// TeamContainer
			List<ItemLink> allItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> outboundItemLinks = item.getItemLinks();
			TeamContainer oldTeamContainer = oldAndNewTeamContainerMap.get("old");
			TeamContainer newTeamContainer = oldAndNewTeamContainerMap.get("new");
			// Links are re-pointed only when both the old and the new container are present.
			// Outbound links get new source fields, and inbound links (item as target user story)
			// get new target fields. item.getParent() must be non-null here.
			if ((PropertyValidator.isValid(newTeamContainer) && PropertyValidator.isValid(oldTeamContainer))) { // Only when the team container was changed

				if (PropertyValidator.isValid(outboundItemLinks)) {
					for (int i = 0; i < outboundItemLinks.size(); i++) {
						ItemLink link = outboundItemLinks.get(i);
						link.setSourceTeamContainerId(newTeamContainer.getId());
						link.setSourceFeatureId(item.getParent().getId());
					}

					allItemLinks.addAll(outboundItemLinks);
				}

				List<ItemLink> inboundItemLinks = this.itemLinkRepository.findByTargetUserStoryId(item.getId());

				if (PropertyValidator.isValid(inboundItemLinks)) {
					for (int i = 0; i < inboundItemLinks.size(); i++) {
						ItemLink link = inboundItemLinks.get(i);
						link.setTargetTeamContainerId(newTeamContainer.getId());
						link.setTargetFeatureId(item.getParent().getId());
					}

					allItemLinks.addAll(inboundItemLinks);
				}

				if (PropertyValidator.isValid(allItemLinks)) {
					this.itemLinkRepository.save(allItemLinks);
				}

			}

		}
		// The value "-1" disables tying dependency status to item status.
		if (PropertyValidator.isValid(key) && !key.equals("-1")) // specify by admin that dependency status depends on
		// item status
		{
			boolean resolveDependencies = false;
			boolean openDependencies = false;
			List<Status> statuses = statusRepository.findByWorkFlow(session.getDependencyWorkFlow());
			Status openStatus = null;
			Status closeStatus = null;
			for (Status st : statuses) {
				if (openStatus == null && st.getCategory().equals("ToDo")) {
					openStatus = st;
				}
				if (closeStatus == null && st.getCategory().equals("Done")) {
					closeStatus = st;
				}
			}
			// Resolve only on entering Done from a different category. For example, InProgress to
			// Done resolves, but Done to Done does nothing.
			if (PropertyValidator.isValid(item.getStatus()) && PropertyValidator.isValid(item.getStatus().getCategory())
					&& PropertyValidator.isValid(oldStatus) && PropertyValidator.isValid(oldStatus.getCategory())
					&& item.getStatus().getCategory().equals("Done")
					&& !oldStatus.getCategory().equals(item.getStatus().getCategory())) {
				resolveDependencies = true;
			}
			// Reopen only on leaving Done, and only if the session allows it. Together with the
			// resolve rule, at most one of the two flags can be true.
			if (canReopen && PropertyValidator.isValid(item.getStatus())
					&& PropertyValidator.isValid(item.getStatus().getCategory()) && PropertyValidator.isValid(oldStatus)
					&& PropertyValidator.isValid(oldStatus.getCategory()) && oldStatus.getCategory().equals("Done")
					&& !oldStatus.getCategory().equals(item.getStatus().getCategory())) {
				openDependencies = true;
			}
			if (openDependencies || resolveDependencies) {
				List<ItemLink> itemLinks = new ArrayList<>();
				List<ItemJiraDependency> itemJiraDependencies = new ArrayList<>();
				itemJiraDependencies = itemJiraDependencyRepository
							.findBySourceItemIdInOrTargetItemIdIn(item.getId(), item.getId());
				List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
				if (Item.USER_STORY.equals(item.getType())) {
					itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(item.getId(), item.getId());

				} else {
					List<String> tcIds = new ArrayList<>();
					if (PropertyValidator.isValid(item.getTeamContainers())) {
						item.getTeamContainers().forEach(tc -> {
							if (PropertyValidator.isValid(tc)) {
								tcIds.add(tc.getId());
							}
						});
					}
					if (PropertyValidator.isValid(tcIds)) {
						itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds));						
					}
				}
				List<ItemLink> linksToBeUpdated = new ArrayList<>();
				List<ItemJiraDependency> itemJiraDependencyToBeUpdated = new ArrayList<>(); 
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						boolean ignoreUpdateIfManualResolved = false;
						boolean ignoreIfWrongItem = true;
						if(Item.FEATURE.equals(item.getType()))
						{
							// For features, links whose user-story end is set on the side the key
							// names are skipped, so only feature-level links on that side are
							// changed.
							if((key.equals(Session.DependencyStatusOption.Source.toString()) && PropertyValidator.isValid(itemLink.getSourceUserStoryId())) || (key.equals(Session.DependencyStatusOption.Target.toString()) && PropertyValidator.isValid(itemLink.getTargetUserStoryId())))
								continue;
							// Links that were resolved by hand keep their state when the session
							// asks for that.
							ignoreUpdateIfManualResolved = session.getIgnoreUpdateIfManualResolvedForItem()
									&& itemLink.getIsManuallyResolved();

						}else
						{
							ignoreUpdateIfManualResolved = session.getIgnoreUpdateIfManualResolvedForSubItem()
									&& itemLink.getIsManuallyResolved();
						}
						// Only links the TFS service reports as relevant to this item and key are
						// changed.
						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(itemLink, item.getId(), kendisLinkTypes, key, session);
						if (!ignoreUpdateIfManualResolved &&
								!ignoreIfWrongItem) {
							if (resolveDependencies) {
								itemLink.setStatus("Resolved");
								itemLink.setWfStatus(closeStatus);
								itemLink.setResolvedOn(new Date());
								itemLink.setIsManuallyResolved(false);
								linksToBeUpdated.add(itemLink);
							} else {
								itemLink.setStatus("Open");
								itemLink.setWfStatus(openStatus);
								itemLink.setResolvedOn(null);
								itemLink.setIsManuallyResolved(false);
								linksToBeUpdated.add(itemLink);
							}
						}

					}
					// The save result replaces the list, so the push below sends the saved
					// instances.
					linksToBeUpdated = itemLinkRepository.save(linksToBeUpdated);
				}
				if(PropertyValidator.isValid(itemJiraDependencies)) {
					for(ItemJiraDependency jD: itemJiraDependencies) {
						boolean ignoreIfWrongItem = true;
						// Jira dependencies have no manual-resolve flag, so only the relevance
						// check applies.
						ignoreIfWrongItem = tfsService.checkDependencyStatusUpdateOnItemStatusUpdate(jD, item.getId(), kendisLinkTypes, key, session);
						if (!ignoreIfWrongItem) {
							if (resolveDependencies) {
								jD.setWfStatus(closeStatus);
							} else {
								jD.setWfStatus(openStatus);
							}
							itemJiraDependencyToBeUpdated.add(jD);
						}
					}
					itemJiraDependencyRepository.save(itemJiraDependencyToBeUpdated);
				}
				
				// A push is sent only if at least one link or Jira dependency actually changed.
				if(PropertyValidator.isValid(itemJiraDependencyToBeUpdated) || PropertyValidator.isValid(linksToBeUpdated))
				{
					Gson gsonExclusive = new GsonBuilder()
							.addSerializationExclusionStrategy(new PushInclusionStrategy())
							.addDeserializationExclusionStrategy(new PushInclusionStrategy())
							.registerTypeAdapter(Date.class,
									(JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(
											json.getAsJsonPrimitive().getAsLong()))
							.registerTypeAdapter(Date.class,
									(JsonSerializer<Date>) (date, type, context) -> _lambda$updateItemLinksStatusBasedOnItemStatusTFS$10(
											date, type, context))
							.create();
					JSONObject pushJson = null;

					try {
						pushJson = new JSONObject();
						pushJson.put("isTFS", true);
						pushJson.put("isWebhook", true);
						pushJson.put("type", item.getType());
						pushJson.put("id", item.getId());
						String sessionBoardId = item.getSessionBoards().get(0).getId();
						if (PropertyValidator.isValid(sessionBoardId)) {
							pushJson.put("boardId", sessionBoardId);
						}
						// The push serializes this new Item instance built from the item.
						item = new Item(item);
						pushJson.put("item", gsonExclusive.toJson(item));
						pushJson.put("updatedLinks", gsonExclusive.toJson(linksToBeUpdated));
						pushJson.put("updatedItemJiraDependencies", gsonExclusive.toJson(itemJiraDependencyToBeUpdated));
						// The metaMap is hand-built JSON text with the board id quoted as a
						// string.
						pushJson.put("metaMap", "{\"event\":\"TFSWebHookItemLinksUpdated\", \"boardId\":\""+ sessionBoardId+"\", \"isTFS\":"+true+"}");
						// The push goes to the company that owns the ALM account's tenant.
						String cid = companyRepository.findByTenant(almAccount.getTenant()).getId();
						PushSender.sendMsg(cid, pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				
				}
				return true;
			}

		}
		return false;
	}

}
