package com.bradevan.safe.controller;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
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

@RequestMapping(value = "/kb")
@RestController
public class KendisBoardController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(KendisBoardController.class);
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private TeamRepository teamRepository;
	@Autowired
	private PushResponseRepository pushResponseRepository;
	@Autowired
	private CustomRepository<Object> customRepository;
	@Autowired
	private AlmErrorRepository almErrorRepository;
	@Autowired
	private AlmAccountRepository almAccountRepository;
	@Autowired
	private TFSUtils tfsUtils;
	protected Item item= null;
	
	@RequestMapping(value = "/deleteItem", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteItem(@RequestBody Item itemToRemove) {
		String metaMap = itemToRemove.getMetaMap();
		if (PropertyValidator.isValid(itemToRemove.getType()) && itemToRemove.getType().equals("Feature")) {
			customRepository.updateAlmErrorFlag(itemToRemove.getId(), false);
			almErrorRepository.deleteByItemId(itemToRemove.getId());
			customRepository.setBulkArchiveUserStoriesByParent(itemToRemove, true);
		} else {
			itemToRemove = itemRepository.findOne(itemToRemove.getId());
			itemToRemove.setErrorInAlmSync(Boolean.FALSE);
			almErrorRepository.deleteByItemId(itemToRemove.getId());
			itemToRemove.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
			item = itemToRemove;
			item.setMetaMap(metaMap);
		}
		itemToRemove.setMetaMap(metaMap);
		itemToRemove.setArchive(true);
		
		itemRepository.save(itemToRemove);
		if (!itemToRemove.getType().equals("Feature") && PropertyValidator.isValid(itemToRemove.getParent().getId())) {
			List<Item> childItems = itemRepository.findByParentId(itemToRemove.getParent().getId());
			Double totalEstimate = 0.00;
			for (Item childItem : childItems)
				totalEstimate += childItem.getStoryPoints();
			customRepository.updateItemStoryPoints(itemToRemove.getParent().getId(), totalEstimate);
		}
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", true);
		responseJson.put("item", itemToRemove); 		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/preview-sprint", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWiqlLDataForSprint(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String almId = (String) payload.get("almAccId");
		String qid = (String) payload.get("wiql");
		String syncId = (String) payload.get("syncId");
		Gson gson = new Gson();
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almId);
			TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid, almAccount, false);
			responseJson.put("data", tfsResponse.getContent());
			JSONObject responseObj = new JSONObject(tfsResponse.getContent());
			List<String> itemIds = new ArrayList<>();
			JSONArray workItemsArray = responseObj.getJSONArray("workItems");
			for (int i = 0; i < workItemsArray.length(); i++) {
				JSONObject wiObject = workItemsArray.getJSONObject(i);	
				String itemId = wiObject.getString("id");
				itemIds.add(itemId);
			}
			List<List<String>> subSetIds = Lists.partition(new ArrayList<>(itemIds), 100);
			for (List<String> subItemIds : subSetIds) {
				String idsItemStr = String.join(",", subItemIds);
				// Get work item details
				KendisUtils.pushProgressUpdates("JQL", syncId,
						tfsUtils.getItems("1", idsItemStr, almAccount), pushResponseRepository, true);
			}

		} catch (Exception e) {
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", StringUtils.getTraceString(e));
			LOGGER.error("Exception while Wiql ::   : " + exp.get("error"));
			KendisUtils.pushProgressUpdates("JQL", syncId, gson.toJson(exp), pushResponseRepository, false);

		}
		Map<String, Object> done = new HashMap<>();
		done.put("preview_done", true);
		KendisUtils.pushProgressUpdates("JQL", syncId, gson.toJson(done), pushResponseRepository, false);
		
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/getAlmAccounts", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		List<AlmAccount> alms = almAccountRepository.findByType("tfs");
		if (alms != null && alms.size() > 0) {
			responseJson.put("count", alms.size());
			responseJson.put("accounts", alms);
		} else {
			responseJson.put("count", 0);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/getteams")
	@ResponseBody
	public ResponseEntity<Object> getAllTeams() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("teams", teamRepository.findAll());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
}
