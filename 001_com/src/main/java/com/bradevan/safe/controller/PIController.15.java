package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/pi")
@RestController
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private TFSFilterRepository tfsFilterRepository;

	protected Item item = null;

	@RequestMapping(value = "/optimizedResyncTfsItems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> optimizedResyncTfsItems(@RequestBody final HashMap<String, Object> reqbody) {

		// the resync runs in the background; the outcome is reported through onResyncComplete / onResyncError
		new Thread(new Runnable() {
			@Override
			public void run() {
				Gson gson = new Gson();

				String almAccountId = null;
				HashMap<String, Object> responseJson = new HashMap<>();
				String sessionId = (String)reqbody.get("sessionId");
				String sessionBoardId = (String)reqbody.get("sessionBoardId");
				String isBoardResync = (String)reqbody.get("isBoardResync");
				String syncFilterId = (String)reqbody.get("syncFilterId");
				String tfsIdsStr = (String)reqbody.get("tfsIds");
				String metaMap = (String) reqbody.get("metaMap");
				String auditLog = (String) reqbody.get("auditLog");
				String eventType = (String) reqbody.get("eventType");
				
				ArrayList<LinkedHashMap<String, String>> filterUsers = (ArrayList<LinkedHashMap<String, String>>) reqbody.get("filterUsers");
				
				HashMap<String, String> filterSelectedUserMap = new HashMap<>();
				for (LinkedHashMap<String, String> filterData : filterUsers) {
					filterSelectedUserMap.put(filterData.get("filterId"), filterData.get("userId"));
				}

				String eventActionType = null;
				boolean isReadOnly = Boolean.TRUE.equals(reqbody.get("isReadOnly"));
				String syncId = (String)reqbody.get("syncId");
				Map<String, TFSFilter> tfsFilterMap = new HashMap<>();
				boolean isLocked = false;
				try {
					if (!isReadOnly) {
						customRepositoryImpl.checkIfSessionLocked(sessionId, "Resync");

						if (null != isBoardResync) {
							eventActionType = "BOARD_RESYNC";
						} else if (null != syncFilterId) {
							eventActionType = "FILTER_RESYNC";
						} else if (null != tfsIdsStr) {
							eventActionType = "FEATURE_RESYNC";
						}
						AuditLog auditLogObject = new AuditLog(sessionBoardId, eventActionType, auditLog);
						auditLogRepository.save(auditLogObject);
					}

					Object updatedFiltersStr = (String)reqbody.get("updatedFilters");
					if (PropertyValidator.isValid(updatedFiltersStr)) {
						updatedFiltersStr.getClass();

						TypeToken<HashMap<String, List<TFSBacklogMappingLinks>>> typeToken = new TypeToken<HashMap<String, List<TFSBacklogMappingLinks>>>() {
						};
						HashMap<String, List<TFSBacklogMappingLinks>> updatedFiltersMap = gson
								.fromJson((String) updatedFiltersStr, typeToken.getType());

						List<TFSFilter> updatedFilters = tfsFilterRepository.findByIdIn(updatedFiltersMap.keySet());

						for (TFSFilter tfsFilter : updatedFilters) {
							tfsFilter.setBacklogMappingLinks(updatedFiltersMap.get(tfsFilter.getId()));
						}

						updatedFilters = tfsFilterRepository.save(updatedFilters);

					}

					almAccountId = (String)reqbody.get("almAccountId");
					AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
					List<TFSFilter> tfsFilters = null;

					Session session = null;
					if (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true")) {

						session = sessionRepository.findOne(sessionId);
						tfsFilters = session.getTfsAlmConfigurations().getFeatureFilters();
					} else if (!PropertyValidator.isValid(tfsIdsStr) && PropertyValidator.isValid(syncFilterId)) {
						tfsFilters = tfsFilterRepository.findByIdIn(new HashSet<String>() {
							{
								add(syncFilterId);
							}
						});
					} else {
						session = sessionRepository.findOne(sessionId);
						tfsFilters = session.getTfsAlmConfigurations().getFeatureFilters();
						if (PropertyValidator.isValid(tfsFilters)) {
							tfsFilters.forEach(filter -> {
								TFSFilter filter1 = tfsFilterMap.put(filter.getTfsId(), filter);
							});
						}
						tfsFilters = null;
					}
					if (PropertyValidator.isValid(session)) {
						session.setResyncRequired(Boolean.FALSE);
						sessionRepository.save(session);
					}

					if (!PropertyValidator.isValid(tfsFilters) && !(PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true"))) {// board resync is false

						if (PropertyValidator.isValid(tfsIdsStr)) {
							List<String> tfsIds = Arrays.asList(tfsIdsStr.split("\\s*,\\s*"));
							// copy of the ALM account, switched to the tagged user's credentials where one is selected
							AlmAccount tempALMAccount = new AlmAccount();
							tempALMAccount.setId(almAccount.getId());
							tempALMAccount.setUrl(almAccount.getUrl());
							tempALMAccount.setUsername(almAccount.getUsername());
							tempALMAccount.setPassword(almAccount.getPassword());
							tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
							tempALMAccount.setSecretKey(almAccount.getSecretKey());
							tempALMAccount.setClientId(almAccount.getClientId());
							tempALMAccount.setIsTaggedUser(false);
							tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
							tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());

							String userId = filterSelectedUserMap.get("-1");
							if (!userId.equals("alm")) {
								User taggedUser = userRepository.findById(userId);
								if (null != taggedUser) {
									AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser,
											almAccount);
									if (PropertyValidator.isValid(taggedAlmAccount)) {
										tempALMAccount.setUsername(taggedAlmAccount.getUsername());
										tempALMAccount.setPassword(taggedAlmAccount.getPassword());
										tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
										tempALMAccount.setIsTaggedUser(true);
										tempALMAccount.setAdminAlmAcc(taggedAlmAccount.getAdminAlmAcc());
										tempALMAccount.setOAuthTokenOwnerUserId(
												taggedAlmAccount.getOAuthTokenOwnerUserId());
									}
								}
							} else {
								tempALMAccount.setIsTaggedUser(true);
							}

							HashMap<String, Object> callParams = new HashMap<>();
							callParams.put("ids", tfsIds);
							callParams.put("syncId", reqbody.get("syncId"));
							callParams.put("isReadOnly", reqbody.get("isReadOnly"));
							callParams.put("resyncProcessId", reqbody.get("resyncProcessId"));
							callParams.put("ignoreSyncTime", reqbody.get("ignoreSyncTime"));

							tfSservice.fetchUpdatedTFSItems(sessionBoardId, tempALMAccount, callParams);

						}
					} else {
						try {
							if (session == null) {
								session = sessionRepository.findOne(sessionId);
							}
							tfSservice.fetcTFSItemsforBuckets(sessionBoardId, session, almAccount);
						} catch (Exception e) {
							LOGGER.debug(" :: TFS bucket exception ..  "+StringUtils.getTraceString(e) );
						}

						if (PropertyValidator.isValid(tfsFilters)) {
							for (TFSFilter tfsFilter : tfsFilters) {

								// copy of the ALM account, switched to the tagged user's credentials where one is selected
								AlmAccount tempALMAccount = new AlmAccount();
								tempALMAccount.setId(almAccount.getId());
								tempALMAccount.setUrl(almAccount.getUrl());
								tempALMAccount.setUsername(almAccount.getUsername());
								tempALMAccount.setPassword(almAccount.getPassword());
								tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
								tempALMAccount.setSecretKey(almAccount.getSecretKey());
								tempALMAccount.setClientId(almAccount.getClientId());
								tempALMAccount.setIsTaggedUser(false);
								tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
								tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());

								String userId = filterSelectedUserMap.get(tfsFilter.getId());
								if (!userId.equals("alm")) {
									User taggedUser = userRepository.findById(userId);
									if (null != taggedUser) {
										AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser,
												almAccount);
										if (PropertyValidator.isValid(taggedAlmAccount)) {
											tempALMAccount.setUsername(taggedAlmAccount.getUsername());
											tempALMAccount.setPassword(taggedAlmAccount.getPassword());
											tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
											tempALMAccount.setIsTaggedUser(true);
											tempALMAccount.setAdminAlmAcc(taggedAlmAccount.getAdminAlmAcc());
											tempALMAccount.setOAuthTokenOwnerUserId(
													taggedAlmAccount.getOAuthTokenOwnerUserId());
										}
									}
								} else {
									tempALMAccount.setIsTaggedUser(true);
								}

								HashMap<String, Object> callParams = new HashMap<>();
								callParams.put("filter", tfsFilter);
								callParams.put("syncId", reqbody.get("syncId"));
								callParams.put("isReadOnly", reqbody.get("isReadOnly"));
								callParams.put("resyncProcessId", reqbody.get("resyncProcessId"));
								callParams.put("ignoreSyncTime", reqbody.get("ignoreSyncTime"));
								if (reqbody.containsKey("checkedIds")) {
									callParams.put("checkedIds", reqbody.get("checkedIds"));
								}
								tfSservice.fetchUpdatedTFSItems(sessionBoardId, tempALMAccount, callParams);
							}
						}
						if (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true")) {
							List<Item> items = itemRepository
									.findBySessionBoardsIdInAndTypeAndTfsIdIsNotNullAndTfsFilterIsNull(sessionBoardId,
											Item.Type.Feature.toString());
							if (PropertyValidator.isValid(items)) {
								ArrayList<String> tfsIds = new ArrayList<>();
								items.forEach(item -> {
									tfsIds.add(item.getTfsId());
								});

								// copy of the ALM account, switched to the tagged user's credentials where one is selected
								AlmAccount tempALMAccount = new AlmAccount();
								tempALMAccount.setId(almAccount.getId());
								tempALMAccount.setUrl(almAccount.getUrl());
								tempALMAccount.setUsername(almAccount.getUsername());
								tempALMAccount.setPassword(almAccount.getPassword());
								tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
								tempALMAccount.setSecretKey(almAccount.getSecretKey());
								tempALMAccount.setClientId(almAccount.getClientId());
								tempALMAccount.setIsTaggedUser(false);
								tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
								tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());

								String userId = filterSelectedUserMap.get("-1");
								if (!userId.equals("alm")) {
									User taggedUser = userRepository.findById(userId);
									if (null != taggedUser) {
										AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser,
												almAccount);
										if (PropertyValidator.isValid(taggedAlmAccount)) {
											tempALMAccount.setUsername(taggedAlmAccount.getUsername());
											tempALMAccount.setPassword(taggedAlmAccount.getPassword());
											tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
											tempALMAccount.setIsTaggedUser(true);
											tempALMAccount.setAdminAlmAcc(taggedAlmAccount.getAdminAlmAcc());
											tempALMAccount.setOAuthTokenOwnerUserId(
													taggedAlmAccount.getOAuthTokenOwnerUserId());
										}
									}
								} else {
									tempALMAccount.setIsTaggedUser(true);
								}

								HashMap<String, Object> callParams = new HashMap<>();
								callParams.put("ids", tfsIds);
								callParams.put("syncId", reqbody.get("syncId"));
								callParams.put("isReadOnly", reqbody.get("isReadOnly"));
								callParams.put("resyncProcessId", reqbody.get("resyncProcessId"));
								callParams.put("ignoreSyncTime", reqbody.get("ignoreSyncTime"));

								tfSservice.fetchUpdatedTFSItems(sessionBoardId, tempALMAccount, callParams);
							}
						}

					}

				} catch (BradevanJiraException exception) {
					if (isReadOnly) {
						responseJson.put("success", false);
						responseJson.put("error", exception.getAlmError());
						
						HashMap<String, Object> exp = new HashMap<>();
						exp.put("kendisError", exception);
						onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
					} else {
						if (HttpStatus.LOCKED.toString().equals(String.valueOf(exception.getCode()))) {
							isLocked = true;
							
							HashMap<String, Object> exp = new HashMap<>();
							exp.put("kendisError", exception);
							onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
						}
					}

				} catch (Exception e) {
					if (isReadOnly) {
						responseJson.put("success", false);
						
						HashMap<String, Object> exp = new HashMap<>();
						onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
					} else {
						isLocked = true;
						
						HashMap<String, Object> exp = new HashMap<>();
						onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
					}
				}

				if (isReadOnly) {
					onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncCompared");
				} else {
					customRepositoryImpl.removeSessionLock(sessionId);
					if (!isLocked) {
						onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncDone");
						if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
							String[] syncIdArray = syncId.split("#");
							syncId = syncIdArray[0];
							onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody),
									"ReSyncDonePushOnly");
						}
					}

				}
			}
		}).start();

		HashMap<String, Object> _responseJson = new HashMap<>();
		_responseJson.put("success", true);
		return new ResponseEntity<>(_responseJson, HttpStatus.OK);
	}

}
