package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.EpicFeature;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/solution")
@RestController
public class SolutionController {
	private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private EpicFeaturesRepository epicFeaturesRepository;

	@Autowired
	private ReleaseTrainService releaseTrainService;


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/filter/save/{solutionId}")
	@ResponseBody
	public ResponseEntity<Object> saveFilter(@PathVariable("solutionId") String solutionId, @RequestBody HashMap<String, Object> payload) {
		try {
			HashMap<String, Object> response = new HashMap<>();
			ArrayList<String> itemIds = (ArrayList) payload.get("itemIds");
			String requestId = (String) payload.get("requestId");
			String metaMap = (String) payload.get("metaMap");
			ObjectMapper mapper = new ObjectMapper();
			ALMFilter _almFilter = null;
			Object param = payload.get("filter");
			String classType = param.getClass().getName().toLowerCase();
			if (classType.indexOf("string") > -1) {
				Gson gson = new Gson();
				_almFilter = gson.fromJson((String) param, ALMFilter.class);
			} else if (classType.indexOf("map") > -1) {
				HashMap<String, Object> filterMap = (HashMap<String, Object>) param;
				_almFilter = mapper.convertValue(filterMap, ALMFilter.class);
			}
			final ALMFilter almFilter = _almFilter;
			if (!PropertyValidator.isValid(solutionId) || !PropertyValidator.isValid(almFilter)) {
				response.put("status", "failure");
				response.put("statusCode", "0");
				response.put("reason", "Invalid Input");
				return new ResponseEntity<>(response, HttpStatus.OK);
			}
			final SolutionBoard board = solutionBoardRepository.findByIdIn(solutionId);
			boolean alreadyExist = false;
			if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
				if (PropertyValidator.isValid(board.getAlmFilters())) {
					for (ALMFilter filter : board.getAlmFilters()) {
						if (PropertyValidator.isValid(filter.getTfsFilter()) && filter.getTfsFilter().getTfsId().equals(almFilter.getTfsFilter().getTfsId())) {
							alreadyExist = true;
							break;
						}
					}
				}
			} else if (PropertyValidator.isValid(almFilter.getJiraFilter()) && PropertyValidator.isValid(board.getAlmFilters())) {
				for (ALMFilter filter : board.getAlmFilters()) {
					if (PropertyValidator.isValid(filter.getJiraFilter()) && filter.getJiraFilter().getId().equals(almFilter.getJiraFilter().getId())) {
						alreadyExist = true;
						break;
					}
				}
			}

			if (!alreadyExist) {
				if (!PropertyValidator.isValid(board.getAlmFilters())) {
					board.setAlmFilters(new ArrayList<>());
				}
				board.getAlmFilters().add(almFilter);
				solutionBoardRepository.save(board);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String syncId = (String) payload.get("syncId");
						HashMap<String, Object> result = new HashMap<>();
						if (PropertyValidator.isValid(almFilter.getJiraFilter())) {
							ResyncParamsVO resyncParams = new ResyncParamsVO(payload, board);
							result = almSyncService.fetchJiraEpicItems(itemIds, almFilter.getJiraFilter(), almFilter.getAlmAccount(), resyncParams);
						} else if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
							result = tfSservice.fetchTFSEpicItems(itemIds, null, board, almFilter.getTfsFilter(), almFilter.getAlmAccount(), requestId, false);
						}
						result.put("metaMap", "{}");
						Gson gson = new Gson();
						String responseContent = gson.toJson(result);

						PushResponse pushResponse = new PushResponse();
						pushResponse.setRequestId(requestId);
						pushResponse.setCompletion(1.0f);
						pushResponse.setResponseCompleted(Boolean.TRUE);
						String fileReferenceKey = UUID.randomUUID().toString();
						pushResponse.setFileReferenceKey(fileReferenceKey);
						pushResponseRepository.save(pushResponse);

						MongoSyncUtils.storeData(fileReferenceKey, responseContent, mongoConfig);
						JSONObject pushJson = new JSONObject();
						try {
							pushJson.put("type", "Filter");
							pushJson.put("metaMap", metaMap);
							PushSender.sendMsg(pushJson.toString());
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}

					}
				}).start();
				response.put("status", "success");
				response.put("almFilter", almFilter);
			} else {
				response.put("status", "failure");
				response.put("statusCode", "0");
				response.put("reason", "Filter already exist");
			}

			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			HashMap<String, Object> response = new HashMap<>();
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Invalid Input");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}

	}

	@RequestMapping(value = "/item/delete")
	@ResponseBody
	public ResponseEntity<Object> deleteSolutionItem(@RequestBody Map<String, String> payload) {
		String solutionId = payload.get("solutionId");
		String itemId = payload.get("itemId");
		String metaMap = payload.get("metaMap");
		HashMap<String, Object> response = new HashMap<>();
		Item item = itemRepository.findById(itemId);
		if (!PropertyValidator.isValid(item)) {
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Item does't exist.");
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
		ArrayList<ItemLink> links = new ArrayList<>();

		if (PropertyValidator.isValid(item.getSolutionSourceItemLinks())) {
			item.getSolutionSourceItemLinks().forEach(link -> links.add(link));
		}

		if (PropertyValidator.isValid(item.getSolutionTargetItemLinks())) {
			item.getSolutionTargetItemLinks().forEach(link -> links.add(link));
		}

		ArrayList<String> itemIds = new ArrayList<String>();
		itemIds.add(itemId);
		removeItemLinksFromItems(links, "items", itemIds);

		AlmAccount alm = null;
		if (PropertyValidator.isValid(item.getAlmId())) {
			alm = almAccountRepository.findById(item.getAlmId());
		}

		List<Item> removed = new ArrayList<>();

		if (item.getType().equals(Item.EPIC)) {
			String key = item.getTfsId() != null ? item.getTfsId() : item.getJiraId() != null ? item.getJiraKey() : item.getId();
			ArrayList<String> epicKeys = new ArrayList<String>();
			epicKeys.add(key);
			ArrayList<String> subItemsKeys = new ArrayList<String>();

			// Removes the subitems of the epic present on add features.
			List<EpicFeature> epicFeatures = epicFeaturesRepository.findByEpicKeyInAndSolutionBoardId(epicKeys, solutionId);
			if (PropertyValidator.isValid(epicFeatures)) {
				for (EpicFeature epicFeature : epicFeatures) {
					if (epicFeature.getSessionId() == null) {
						subItemsKeys.add(epicFeature.getFeatureKey());
					}
				}
				epicFeaturesRepository.delete(epicFeatures);
			}

			if (PropertyValidator.isValid(subItemsKeys)) {
				removed.addAll(itemRepository.deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(subItemsKeys, subItemsKeys, solutionId));
			}

			// Delete the Epics.
			itemRepository.delete(item);
			removed.add(item);
		}
		else {
			String key = item.getTfsId() != null ? item.getTfsId() : item.getJiraId() != null ? item.getJiraKey() : item.getId();
			ArrayList<String> epicKeys = new ArrayList<String>();
			epicKeys.add(key);
			List<EpicFeature> epicFeatures = epicFeaturesRepository.findByFeatureKeyInAndSolutionBoardId(epicKeys, solutionId);
			if (PropertyValidator.isValid(epicFeatures)) {
				epicFeaturesRepository.delete(epicFeatures);
			}
			itemRepository.delete(item);
			removed.add(item);
		}

		if (PropertyValidator.isValid(removed)) {
			if (PropertyValidator.isValid(alm)) {
				syncTagsForBacklog(alm, removed);
			}
		}

		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Items");
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		response.put("status", "success");
		response.put("itemId", item.getId());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/filter/delete")
	@ResponseBody
	public ResponseEntity<Object> deleteFilter(@RequestBody Map<String, String> payload) {
		String solutionId = payload.get("solutionId");
		String filterAlmId = payload.get("almFilterId");
		String metaMap = payload.get("metaMap");
		HashMap<String, Object> response = new HashMap<>();
		SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionId);
		ALMFilter almFilter = null;
		int filterIndex = -1;

		if (PropertyValidator.isValid(solutionBoard) && PropertyValidator.isValid(solutionBoard.getAlmFilters())) {
			for (int index = 0; index < solutionBoard.getAlmFilters().size(); index++) {
				ALMFilter filter = solutionBoard.getAlmFilters().get(index);
				if ((PropertyValidator.isValid(filter.getTfsFilter()) && filter.getTfsFilter().getTfsId().equals(filterAlmId)) ||
					(PropertyValidator.isValid(filter.getJiraFilter()) && filter.getJiraFilter().getId().equals(filterAlmId))) {
						almFilter = filter;
						filterIndex = index;
						break;
					}
			}
			if (!PropertyValidator.isValid(almFilter)) {
				response.put("status", "failure");
				response.put("statusCode", "0");
				response.put("reason", "Filter does't exist.");
				return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
			}
			List<EpicFeature> deletedLinks = epicFeaturesRepository.deleteByAlmFilterIdAndSolutionBoardId(filterAlmId, solutionBoard.getId());
			removeFilterItems(almFilter, solutionId, deletedLinks);

			if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
				response.put("type", "tfs");
			} else {
				response.put("type", "jira");
			}
			solutionBoard.getAlmFilters().remove(filterIndex);
			solutionBoardRepository.save(solutionBoard);

			response.put("status", "success");
			response.put("solutionId", solutionBoard.getId());
			response.put("almFilterId", filterAlmId);

			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "Filter");
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			return new ResponseEntity<>(response, HttpStatus.OK);
		}

		response.put("status", "failure");
		response.put("statusCode", "0");
		response.put("reason", "Solution board does't exist.");
		return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
	}

	private void removeFilterItems(ALMFilter almFilter, String solutionId,  List<EpicFeature> deletedLinks) {
		HashMap<String, ArrayList<String>> targetMaps = new HashMap<>();
		HashMap<String, ArrayList<String>> sourceMaps = new HashMap<>();
		HashMap<String, Item> filterItemMap = new HashMap<>();

		List<Item> items = null;
		if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
			items = itemRepository.findByTfsFilterAndSolutionBoardId(almFilter.getTfsFilter().getTfsId(), solutionId);
		} else {
			items = itemRepository.findByJiraFilterAndSolutionBoardId(almFilter.getJiraFilter().getId(), solutionId);
		}

		//Prepare all the subitems keys of the epic.
		List<String> subItemsKeys = new ArrayList<String>();
		if (PropertyValidator.isValid(items)) {
			for (Item item : items) {
				filterItemMap.put(item.getId(), item);
				if (PropertyValidator.isValid(item.getSolutionSourceItemLinks())) {
					for (ItemLink link : item.getSolutionSourceItemLinks()) {
						ArrayList<String> linksIds = targetMaps.get(link.getTargetItemId());
						if (!PropertyValidator.isValid(linksIds)) {
							linksIds = new ArrayList<>();
							targetMaps.put(link.getTargetItemId(), linksIds);
						}
						linksIds.add(link.getId());
					}
				}

				if (PropertyValidator.isValid(item.getSolutionTargetItemLinks())) {
					for (ItemLink link : item.getSolutionTargetItemLinks()) {
						ArrayList<String> linksIds = sourceMaps.get(link.getTargetItemId());
						if (!PropertyValidator.isValid(linksIds)) {
							linksIds = new ArrayList<>();
							sourceMaps.put(link.getTargetItemId(), linksIds);
						}
						linksIds.add(link.getId());
					}
				}
			}

			for(EpicFeature epicFeature : deletedLinks) {
				if (epicFeature.getSessionId() == null) {
					subItemsKeys.add(epicFeature.getFeatureKey());
				}
			}
		}

		ArrayList<String> itemsNotInFilter = new ArrayList<>();
		Set<String> mapsKeys = new HashSet<>();
		mapsKeys.addAll(targetMaps.keySet());
		for (String key : mapsKeys) {
			if (PropertyValidator.isValid(filterItemMap.get(key))) {
				targetMaps.remove(key);
			} else {
				itemsNotInFilter.add(key);
			}
		}

		mapsKeys = new HashSet<>();
		mapsKeys.addAll(sourceMaps.keySet());
		for (String key : mapsKeys) {
			if (PropertyValidator.isValid(filterItemMap.get(key))) {
				sourceMaps.remove(key);
			} else {
				itemsNotInFilter.add(key);
			}
		}

		if (PropertyValidator.isValid(itemsNotInFilter)) {
			List<Item> otherItems = itemRepository.findByIdIn(itemsNotInFilter);
			for (Item item : otherItems) {
				List<String> sourceLinkIds = sourceMaps.get(item.getId());
				if (PropertyValidator.isValid(sourceLinkIds)) {
					item.setSolutionSourceItemLinks(removeLinkFromArrayWithIds(item.getSolutionSourceItemLinks(), sourceLinkIds));
				}
				List<String> targetLinkIds = targetMaps.get(item.getId());
				if (PropertyValidator.isValid(targetLinkIds)) {
					item.setSolutionTargetItemLinks(removeLinkFromArrayWithIds(item.getSolutionTargetItemLinks(), targetLinkIds));
				}
			}
			itemRepository.save(otherItems);
		}

		List<Item> removed = null;
		if (PropertyValidator.isValid(almFilter.getTfsFilter())) {
			removed = itemRepository.deleteByTfsFilterAndSolutionBoardIdAndSessionBoardsIsNull(almFilter.getTfsFilter().getTfsId(), solutionId);
		} else {
			removed = itemRepository.deleteByJiraFilterAndSolutionBoardIdAndSessionBoardsIsNull(almFilter.getJiraFilter().getId(), solutionId);
		}
		if (PropertyValidator.isValid(removed)) {
			removed.addAll(itemRepository.deleteByJiraKeyInOrTfsIdInAndSolutionBoardIdAndSessionBoardsIsNull(subItemsKeys, subItemsKeys, solutionId));
			syncTagsForBacklog(almFilter.getAlmAccount(), removed);
		}
	}

	// Collects the ALM ids (Jira id first, else TFS id) of the removed items and syncs them with the release train boards.
	private void syncTagsForBacklog(AlmAccount alm, List<Item> removed) {
		Set<String> idsForArt = new HashSet<>();
		for (Item item : removed) {
			if (item.getJiraId() != null) {
				idsForArt.add(item.getJiraId());
				continue;
			}
			if (item.getTfsId() != null) {
				idsForArt.add(item.getTfsId());
			}
		}
		releaseTrainService.syncWithBoards(alm.getTenant(), alm, idsForArt);
	}

	private ArrayList<ItemLink> removeLinkFromArrayWithIds(ArrayList<ItemLink> itemLinks, List<String> linkIds) {
		if (!PropertyValidator.isValid(itemLinks)) {
			return itemLinks;
		}
		HashMap<String, String> map = new HashMap<>();
		for (String id : linkIds) {
			map.put(id, "true");
		}
		for (int i = 0; i < itemLinks.size(); i++) {
			ItemLink link = itemLinks.get(i);
			if (PropertyValidator.isValid(map.get(link.getId()))) {
				itemLinks.remove(i);
				i--;
			}
		}
		if (itemLinks.isEmpty()) {
			itemLinks = null;
		}
		return itemLinks;
	}
}
