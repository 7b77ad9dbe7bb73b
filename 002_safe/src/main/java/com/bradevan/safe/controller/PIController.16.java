package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/pi")
public class PIController {

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSservice tfSservice;

	@RequestMapping(value = "/compareBoardFeaturesFetch/{sessionBoardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> compareBoardFeaturesFetch(@PathVariable String sessionBoardId, @RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		ArrayList<LinkedHashMap<String, Object>> filtersData = (ArrayList<LinkedHashMap<String, Object>>) reqbody.get("filters");
		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		Session session = board.getSession();

		try {
			customRepositoryImpl.checkIfSessionLocked(session.getId(), "AddFeatures");
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		Thread t1 = new Thread(new Runnable() {
			public void run() {
				String syncId = (String) reqbody.get("syncId");

				HashMap<String, TFSFilter> filtersMap = new HashMap<>();

				if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
					TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
					List<TFSFilter> filters = configuration.getFeatureFilters();
					filters.forEach(filter -> filtersMap.put(filter.getId(), filter));
					AlmAccount almAccount = configuration.getAlmAccount();

					for (LinkedHashMap<String, Object> filterData : filtersData) {
						LinkedHashMap<String, Object> filterParams = (LinkedHashMap<String, Object>) filterData.get("filter");
						ArrayList<String> itemIds = (ArrayList<String>) filterData.get("itemIds");
						ArrayList<String> itemIdsToRemove = (ArrayList<String>) filterData.get("itemIdsToRemove");

						TFSFilter filter = filtersMap.get(filterParams.get("id"));

						if (PropertyValidator.isValid(filter)) {
							AlmAccount tempALMAccount = new AlmAccount();
							tempALMAccount.setId(almAccount.getId());
							tempALMAccount.setUrl(almAccount.getUrl());
							tempALMAccount.setUsername(almAccount.getUsername());
							tempALMAccount.setPassword(almAccount.getPassword());
							tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
							tempALMAccount.setIsTaggedUser(false);

							AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
							if(PropertyValidator.isValid(taggedAlmAccount)) {
								tempALMAccount.setUsername(taggedAlmAccount.getUsername());
								tempALMAccount.setPassword(taggedAlmAccount.getPassword());
								tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
								tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
								tempALMAccount.setIsTaggedUser(true);
								tempALMAccount.setAdminAlmAcc(false);
							}else{
								tempALMAccount.setIsTaggedUser(true);
							}
							// fetching items by tfs ids
							if (PropertyValidator.isValid(itemIds)) {
								tfSservice.fetchTFSItems(itemIds, sessionBoardId, filter.getLinkTypes(), filter.getIssueType(), filter,
										null, tempALMAccount, null);
							}

							// removing items by tfs ids
							if (PropertyValidator.isValid(itemIdsToRemove)) {
								List<Item> parentsToRemove = itemRepository.findBySessionBoardsIdInAndTfsIdIn(sessionBoardId, itemIdsToRemove);
								ArrayList<Item> itemsToRemove = new ArrayList<>();

								if (PropertyValidator.isValid(parentsToRemove)) {
									itemsToRemove.addAll(parentsToRemove);
									List<Item> childrenToDelete = itemRepository.findByParentIn(parentsToRemove);

									if (PropertyValidator.isValid(childrenToDelete)) {
										itemsToRemove.addAll(childrenToDelete);
									}

									if (PropertyValidator.isValid(itemsToRemove)) {
										itemRepository.delete(itemsToRemove);
									}
								}

							}

							board.setNoticationCounter(0);
							sessionBoardRepository.save(board);

							JSONObject pushJson = new JSONObject();
							pushJson.put("push", "Self");
							pushJson.put("type", "Board");
							Gson gson = new Gson();
							HashMap<String, Object> pushData = new HashMap<>();
							HashMap<String, Object> metaMap = new HashMap<>();
							metaMap.put("boardId", sessionBoardId);
							metaMap.put("event", "CompareFeaturesFetchData");
							String[] syncIdParts = syncId.split("#");
							if (syncIdParts.length == 2) {
								metaMap.put("syncId", syncIdParts[0]);
							}
							String metaMapStr = gson.toJson(metaMap);
							String itemStr = gson.toJson(pushData);
							pushJson.put("data", itemStr);
							pushJson.put("metaMap", metaMapStr);
							PushSender.sendMsg(pushJson.toString());
						}

					}

					customRepositoryImpl.removeSessionLock(session.getId());
				}
			}
		});

		t1.start();

		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}


	@RequestMapping(value = "/fetchupdatedtfsitems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchUpdatedTfsItems(@RequestBody HashMap<String, Object> reqbody) {
		Thread t1 = new Thread(new Runnable() {
			public void run() {
				String sessionBoardId = (String) reqbody.get("sessionBoardId");
				String metaMap = (String) reqbody.get("metaMap");
				String almAccountId = (String) reqbody.get("almAccountId");
				String syncId = (String) reqbody.get("syncId");

				AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

				HashMap<String, Object> params = new HashMap<>();
				params.put("syncId", syncId);
				boolean sessionLocked = false;
				try {
					customRepositoryImpl.checkIfSessionLocked(sessionBoardId,"AutoSync");
				} catch (BradevanJiraException vJe) {
					sessionLocked = true;
				}
				if (!sessionLocked) {
					tfSservice.fetchUpdatedTFSItemsSinceLastSyncTime(sessionBoardId, almAccount, params);
				}
			}
		});

		t1.start();

		HashMap<String, Object> fetchResponse = new HashMap<>();
		fetchResponse.put("success", true);

		return new ResponseEntity<Object>(fetchResponse, HttpStatus.OK);
	}

}
