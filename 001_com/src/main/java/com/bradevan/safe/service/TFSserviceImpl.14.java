package com.bradevan.safe.service;
import static com.bradevan.safe.utils.PropertyValidator.isValid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSItemLinkType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered as "TFSService"; sends backlog items and items to TFS and records the
 * outcome on the stored item.
 */
@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	
	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private StatusRepository statusRepository;

	private final static Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	
	@Autowired
	private RTItemTfsSyncService itemTfsSyncService;
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;
	
	@Autowired private CompanyRepository companyRepository;
	
	@SuppressWarnings("unchecked")
	@Override
	public BacklogItem saveBacklogItemInTFS(BacklogItem item, Map<String, Object> itemMap, Map<String, Object> parentMap, Map<String, Object> params) {
		AlmAccount almAccount = (AlmAccount) params.get("almAccount");
		// Must be present: it is unboxed when choosing create or update, so a missing "update"
		// throws there.
		Boolean update = (Boolean) params.get("update");
		String releaseTrainId = (String) params.get("releaseTrainId");
		WorkSpace releaseTrain = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
		final BacklogHierarchy backlogHierarchy = backlogHierarchyRepository.findOne(releaseTrain.getLinkedAlmHierarchy());
		
		String requestId = null;
		if (params.containsKey("requestId")) {
			requestId = (String) params.get("requestId");
		}

		TFSProject tfsProject = tfsProjectRepository.findByAlmIdAndTfsId(almAccount.getId(), (String) item.getFields().get("tfsProjectId"));

		
		if (isValid(tfsProject)) {

			HashMap<String, Object> fields = new HashMap<>();
			fields.put("title", item.getTitle());
			if (isValid(item.getStatus())) {
				Status status = statusRepository.findOne(item.getStatus().getId());
				fields.put("state", status.getTitle());
			}	
			
			String areaPath = null;
			if (item.getFields().containsKey("tfsAreaPath")) {
				areaPath = (String) item.getFields().get("tfsAreaPath");
			}
			if (areaPath != null) {
				fields.put("areaPath", areaPath);
			} else {
				fields.put("areaPath", tfsProject.getName());
			}

			String iterationPath = null;
			if (item.getFields().containsKey("tfsIterationPath")) {
				iterationPath = (String) item.getFields().get("tfsIterationPath");
			}
			if (iterationPath != null) {
				fields.put("iterationPath", iterationPath);
			} else {
				fields.put("iterationPath", tfsProject.getName());
			}

			if (params.containsKey("sendToAlm")) {
				Boolean sendToAlm = (Boolean) params.get("sendToAlm");

				if (sendToAlm) {
					if (isValid(item.getDescription())) {
						fields.put("System.Description", item.getDescription());
					}
				}
			}

			if (item.getFields().containsKey("StartDate")) {
				Date startDate = (Date) item.getFields().get("StartDate");
				if (isValid(tfsProject.getItemStartDateField())) {
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					String _date = df.format(startDate);
					fields.put(tfsProject.getItemStartDateField(), _date);
				}
			}

			if (item.getFields().containsKey("EndDate")) {
				Date endDate = (Date) item.getFields().get("EndDate");
				if (isValid(tfsProject.getItemEndDateField())) {
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					String _date = df.format(endDate);
					fields.put(tfsProject.getItemEndDateField(), _date);
				}
			}
			
			//Send story points to the project's estimation field, if one is configured.
			if (((item.getStoryPoints() != null))) {
				if (isValid(tfsProject.getItemEstimationField())) {
					fields.put(tfsProject.getItemEstimationField(), item.getStoryPoints());
				}
			}

			// Applied after the built-in fields, so a custom key equal to "title", "state",
			// "areaPath" and so on overrides the value set above.
			if (itemMap.containsKey("tfsFields")) {
				List<Map> tfsFields = (List) itemMap.get("tfsFields");
				if (isValid(tfsFields)) {
					for (Map field : tfsFields) {
						String key = (String) field.get("key");
						Object value = field.get("value");

						fields.put(key, value);
					}
				}
			}

			if (isValid(parentMap)) {
				String parentUrl = (String) parentMap.get("url");
				Integer level = (Integer) parentMap.get("backlogLevel");
				final Integer _level = level;
				
				// "backlogLevel" must be set whenever parentMap is valid; unboxing a null level
				// throws here.
				HierarchyLevel hierarchyLevel =  backlogHierarchy.getHierarchyLevels().stream().filter(e -> e.getLevel() == _level.intValue()).findAny().orElse(null);
				
				if (isValid(hierarchyLevel)) {
					AlmHierarchyLevelMapping almMapping = hierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(e -> e.getAlmAccountId().equals(almAccount.getId())).findAny().orElse(null);
					
					if (isValid(almMapping)) {
						if (isValid(almMapping.getTfsItemLinkTypes())) {
							// Only the first configured link type is used. Its name is flipped,
							// e.g. "X.Forward" becomes "X.Reverse". A name with neither word
							// leaves relation null, and org.json's put drops a null value, so
							// "rel" is then absent.
							TFSItemLinkType itemLinkType = almMapping.getTfsItemLinkTypes().get(0);
							
							String relation = null;
							if (itemLinkType.getReferenceName().contains("Forward")) {
								relation = itemLinkType.getReferenceName().replace("Forward", "Reverse");
							} else if  (itemLinkType.getReferenceName().contains("Reverse")) {
								relation = itemLinkType.getReferenceName().replace("Reverse", "Forward");
							}
							
							JSONObject relationObj = new JSONObject();
							relationObj.put("rel", relation);
							relationObj.put("url", parentUrl);
							
							fields.put("relation", relationObj);
						}
					}
				}
			}
			
			final boolean addParentRelation;
			if (params.containsKey("addParentRelation")) {
				addParentRelation = (Boolean) params.get("addParentRelation");
			} else {
				addParentRelation = false;
			}
			
			// A relation from parentMap takes precedence; the item's own parent links are
			// consulted only when none was set.
			if (!fields.containsKey("relation")) {
				//Add parent relation, if any.
				if (addParentRelation) {
					if (isValid(item.getParentRelationMap())) {
						if (isValid(item.getParentRelationMap().get(releaseTrainId))) {
							// Each valid parent overwrites "relation", so with several parents
							// only the last one processed is sent.
							item.getParentRelationMap().get(releaseTrainId).forEach(prelation -> {
								//Load the parent item from the database again.
								String itemId = prelation.getBacklogItemId().toString();
								// Reloaded so the parent's current TFS fields and URL are used
								// rather than those held by the caller.
								BacklogItem parentItem = backlogItemRepository.findById(itemId);
								
								if ((isValid(parentItem)) && (parentItem.getFields() != null) && (parentItem.getFields().get("tfsProjectId") != null)) {
									BaseItemLink parentItemRtLink = parentItem.getArtRelationMap().get(releaseTrainId);
									if (isValid(parentItemRtLink)) {
										HierarchyLevel hierarchyLevel =  backlogHierarchy.getHierarchyLevels().stream().filter(e -> e.getLevel() == parentItemRtLink.getBacklogLevel()).findAny().orElse(null);
										
										if (isValid(hierarchyLevel)) {
											AlmHierarchyLevelMapping almMapping = hierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(e -> e.getAlmAccountId().equals(almAccount.getId())).findAny().orElse(null);
											
											if (isValid(almMapping)) {
												if (isValid(almMapping.getTfsItemLinkTypes())) {
													TFSItemLinkType itemLinkType = almMapping.getTfsItemLinkTypes().get(0);
													
													String relation = null;
													if (itemLinkType.getReferenceName().contains("Forward")) {
														relation = itemLinkType.getReferenceName().replace("Forward", "Reverse");
													} else if  (itemLinkType.getReferenceName().contains("Reverse")) {
														relation = itemLinkType.getReferenceName().replace("Reverse", "Forward");
													}
													
													JSONObject relationObj = new JSONObject();
													relationObj.put("rel", relation);
													relationObj.put("url", parentItem.getUrl());
													
													fields.put("relation", relationObj);
												}
											}
										}
									}
								}
							});
						}
					}
				}
			}
			
			fields.put("itemType", item.getAlmType());
			
			try {
				TFSResponse response;
				
				if (update) {
					response = tfsUtils.updateItemInTFS(item.getAlmItemId(), fields, almAccount);
				} else {
					response = tfsUtils.createItemInTFS(tfsProject.getTfsId(), fields, almAccount);
				}
				
				// Reloaded after the remote call so changes saved meanwhile are not overwritten;
				// fields starts empty when null so the flag updates below cannot hit a null map.
				BacklogItem freshItem = backlogItemRepository.findById(item.getId());
				
				if (freshItem.getFields() == null) {
					freshItem.setFields(new HashMap<String, Object>());
				}
				
				try {
					JSONObject tfsItem = new JSONObject(response.getContent());
					JSONObject tfsFields = tfsItem.getJSONObject("fields");
					// The stored item must have a link for this release train; a missing link
					// throws outside the JSONException handler.
					BaseItemLink artRelation = freshItem.getArtRelationMap().get(releaseTrainId);
					HierarchyLevel hierarchyLevel =  backlogHierarchy.getHierarchyLevels().stream().filter(e -> e.getLevel() == artRelation.getBacklogLevel()).findAny().orElse(null);
					if (isValid(hierarchyLevel)) {
						AlmHierarchyLevelMapping almMapping = hierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(e -> e.getAlmAccountId().equals(almAccount.getId())).findAny().orElse(null);
						
						if (isValid(almMapping)) {
							itemTfsSyncService.tfsItemFromRawJSON(freshItem, tfsItem, tfsFields, null, null, null, almMapping);
						}
					}
					
					// Both error keys are cleared before the flag is set to false, so a past
					// failure message does not outlive a successful save.
					if (freshItem.getFields().containsKey("AlmSyncError")) {
						freshItem.getFields().remove("AlmSyncError");
					}
					
					if (freshItem.getFields().containsKey("AlmErrorMesaage")) {
						freshItem.getFields().remove("AlmErrorMesaage");
					}
					
					// Written even when no hierarchy mapping matched and the TFS response was not
					// applied to the item.
					freshItem.getFields().put("AlmSyncError", false);
					backlogItemRepository.save(freshItem);
					
					Gson gsonExclusive = new GsonBuilder()
		                    .addSerializationExclusionStrategy(new PushInclusionStrategy())
		                    .addDeserializationExclusionStrategy(new PushInclusionStrategy())
		                    .create();
					
					HashMap<String, String> metaMap = new HashMap<String, String>();
					metaMap.put("releaseTrainId", releaseTrainId);
					
					if (update) {
						metaMap.put("event", "TFSItemUpdate");
					} else {
						metaMap.put("event", "TFSItemCreate");
					}
					
					JSONObject pushJson = new JSONObject();
					HashMap<String, Object> pushData = new HashMap<String, Object>();
					pushData.put("item", freshItem);
					String itemStr = gsonExclusive.toJson(pushData);
					pushJson.put("data", itemStr);
					pushJson.put("tfs", true);
					String metaMapStr = gsonExclusive.toJson(metaMap);
					pushJson.put("metaMap", metaMapStr);
					
					// The success push goes out before any "Misc" deletion below, so listeners
					// first see the item saved and then deleted.
					PushSender.sendMsg(pushJson.toString());
					if (requestId != null) {
						pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
					}
					
					// A null account setting counts as false.
					boolean removeMiscStatusItems = false;
					if (almAccount.getExcludeMiscStatuses() != null) {
						removeMiscStatusItems = almAccount.getExcludeMiscStatuses();
					}
					
					/*
					 * When the account excludes "Misc" statuses and the item's status
					 * belongs to the "Misc" category, the item is deleted and other
					 * sessions are told to drop it.
					 */
					if (removeMiscStatusItems) {
						if (isValid(freshItem.getStatus())) {
							// The status category must be non-null here or this comparison throws.
							if (freshItem.getStatus().getCategory().equals("Misc")) {
								try {
									// A failed delete is only logged; the delete push below is
									// still sent.
									itemTfsSyncService.deleteBacklogItems(Arrays.asList(freshItem), true);
								} catch (Exception e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								
								//Push message to delete this item from the cached data of other sessions.
								String pushString = null;
								
								JSONObject pushJson2 = null;
								try {
									pushJson2 = new JSONObject();
									pushJson2.put("isTFS", true);
									pushJson2.put("isRT", true);
									pushJson2.put("items", gsonExclusive.toJson(Arrays.asList(new BacklogItem[] {freshItem})));
									String event = "TFSWebhookDelete"; 
									// metaMap is written as a hand-built JSON string here, unlike
									// the Gson-serialised map above.
									pushJson2.put("metaMap", "{\"event\":\"" + event + "\", \"isTFS\":" + true + "}");
									pushString = pushJson2.toString();
								} catch (JSONException e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								
								// The tenant must resolve to a company, otherwise this call throws
								// before any push is sent.
								String companyId = companyRepository.findByTenant(almAccount.getTenant()).getId();
								
								if (pushString != null) {
									PushSender.sendPushMsg(companyId, pushString);
								}
							}
						}
					}
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				
			} catch (BradevanJiraException vje) {
				// Reloaded so the error is recorded on the latest stored state; unlike the success
				// path, a null fields map is not replaced here.
				BacklogItem freshItem = backlogItemRepository.findById(item.getId());
				LOGGER.error("Failed to save TFS issue." + StringUtils.getTraceString(vje));

				if (freshItem.getFields().containsKey("AlmSyncError")) {
					freshItem.getFields().remove("AlmSyncError");
				}
				
				if (freshItem.getFields().containsKey("AlmErrorMesaage")) {
					freshItem.getFields().remove("AlmErrorMesaage");
				}
				
				// Error state is stored on the item and pushed as "TFSItemSaveError" so clients
				// can show why the sync failed.
				freshItem.getFields().put("AlmSyncError", true);
				freshItem.getFields().put("AlmErrorMesaage", vje.getMessage());
				backlogItemRepository.save(freshItem);
				
				LOGGER.error("Creating TFS item :: " + "FAILED" + ".. error message saved in item." + StringUtils.getTraceString(vje));
				
				Gson gsonExclusive = new GsonBuilder()
	                    .addSerializationExclusionStrategy(new PushInclusionStrategy())
	                    .addDeserializationExclusionStrategy(new PushInclusionStrategy())
	                    .create();
				
				HashMap<String, String> metaMap = new HashMap<String, String>();
				metaMap.put("releaseTrainId", releaseTrainId);
				metaMap.put("event", "TFSItemSaveError");
				
				JSONObject pushJson = new JSONObject();
				HashMap<String, Object> pushData = new HashMap<String, Object>();
				pushData.put("item", freshItem);
				String itemStr = gsonExclusive.toJson(pushData);
				pushJson.put("data", itemStr);
				pushJson.put("tfs", true);
				String metaMapStr = gsonExclusive.toJson(metaMap);
				pushJson.put("metaMap", metaMapStr);
				
				PushSender.sendMsg(pushJson.toString());
				
				if (requestId != null) {
					pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
				}
			}
		}
		// Always returns null, including after a successful save.
		return null;
	}

	@Override
	public Item updateItemScoreInTFS(Item actionItem, AlmAccount almAccount) {
		Session session = actionItem.getSessionBoards().get(0).getSession();
		String tfsProjectId = actionItem.getTfsProjectId();
		TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(session.getId(), tfsProjectId);
		Item freshItem = itemRepository.findById(actionItem.getId());
		
		HashMap<String, Object> fields = new HashMap<>();
		// When any condition fails, the update is still sent with an empty field map.
		if (isValid(actionItem.getScore()) && isValid(tfsProject) && isValid(tfsProject.getWsjfAlmField())) {
			fields.put(tfsProject.getWsjfAlmField(), actionItem.getScore());
		}
		try {
			// The local score is saved only after TFS accepts the update; on failure the local
			// copy keeps its previous value.
			tfsUtils.updateItemInTFS(actionItem.getTfsId(), fields, almAccount);
			// Reloaded after the remote call so the save starts from the latest stored state.
			freshItem = itemRepository.findById(actionItem.getId());
			freshItem.setAlmScoreField(actionItem.getScore());
			freshItem = itemRepository.save(freshItem);
		} catch (BradevanJiraException e) {
			//Discard update to score
		}
		
		// Always returns null.
		return null;
	}

	@Override
	public void sendItemToTFS(final Item savedItem, final Item item, final SessionBoard sessionBoard, final boolean editMode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Update needs edit mode plus a TFS id on the incoming item; otherwise a new TFS
				// item is created from savedItem.
				if (editMode && isValid(item.getTfsId())) {
					updateItemInTFS(savedItem, sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
				} else {
					createItemInTFS(savedItem, sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount(), false);
				}
			}
		}).start();
	}
}
