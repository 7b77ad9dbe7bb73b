package com.bradevan.safe.controller;

import static com.bradevan.safe.utils.PropertyValidator.isValid;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/solution")
public class SolutionController {
	private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);
	@Autowired
	private ExportService exportService;
	@Autowired
	private SolutionService solutionService;
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private ItemLinkRepository itemLinkRepository;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private SolutionBoardRepository solutionBoardRepository;
	@Autowired
	private AlmAccountRepository almAccountRepository;
	@Autowired
	private TFSservice tfSservice;
	@Autowired
	private ALMSyncService almSyncService;
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;


	@RequestMapping(value = "/saveExistingEpic",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveExistingEpic(@RequestBody String requestStr){
		try {
			LOGGER.debug("Inside epic import save result");
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			Gson g=new Gson();

			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
			HashMap<String, Object> reqbody = g.fromJson(requestStr,T.getType());
			String jIssueJson = (String) reqbody.get("jIssue");
			String itemId = (String) reqbody.get("itemId");
			ObjectMapper map = new ObjectMapper();
			try {

				JiraIssue jIssue = map.readValue(jIssueJson, JiraIssue.class);

				Item epicItem = new Item();

				epicItem.setTitle(jIssue.getFields().getSummary());
				epicItem.setType(jIssue.getItemTypeTobeConvertedInto());
				epicItem.setJiraId(jIssue.getId());
				epicItem.setJiraKey(jIssue.getKey());
				epicItem.setJiraProjectKey(jIssue.getFields().getProject().getKey());
				epicItem.setJiraIssueTypeId(jIssue.getFields().getIssuetype().getId());

				epicItem = itemRepository.save(epicItem);
				responseJson.put("epicItem", epicItem);

				Item featureItem = itemRepository.findOne(itemId);
				featureItem.setParent(epicItem);
				itemRepository.save(featureItem);


				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			} catch (JsonParseException e) {
				return null;
			} catch (JsonMappingException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
	}


	@ResponseBody
	public ResponseEntity<Object> resyncBoard(List<String> sessionBoardIds) throws Exception {

		List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);

		for (SessionBoard sessionBoard : sessionBoards) {

			Map<String,JiraFilter> featureChildLinkTypeMap=new HashMap<>();
			List<BacklogMappingLinks> featureChildMappingLinks=new ArrayList<>();
			List<String>jiraKeys=new ArrayList<>();
			Set<String>filterIds=new HashSet<>();

			AlmConfigurations configurations = null;
			{
				Session session = sessionBoard.getSession();
				if (isValid(session.getAlmConfigurations())) {
					configurations = session.getAlmConfigurations().get(0);

					List<Item> items = itemRepository.findBySessionBoardsIdInAndJiraIdIsNotNullAndType(sessionBoard.getId(),
							Item.Type.Feature.toString());

					for (Item item : items) {
						if (isValid(item.getJiraId()) && isValid(item.getJiraKey())) {
							jiraKeys.add(item.getJiraKey());

							if (isValid(item.getJiraFilter()) && !item.getJiraFilter().contains("AddExisting")) {
								filterIds.add(item.getJiraFilter());
							} else {
								BacklogMappingLinks bmlink=new BacklogMappingLinks();
								bmlink.setLinkTypes(item.getLinkTypes());
								bmlink.setProjectKey(item.getJiraProjectKey());
								featureChildMappingLinks=new ArrayList<>();
								featureChildMappingLinks.add(bmlink);

								JiraFilter jfilter=new JiraFilter();
								jfilter.setId(item.getJiraFilter());
								jfilter.setFeatureLinkMappings(featureChildMappingLinks);
								featureChildLinkTypeMap.put(item.getJiraId(),jfilter);
							}
						}
					}

				}

			}
			// Features imported through a saved filter are resynced per filter; otherwise the collected keys are fetched directly
			if(isValid(filterIds)){
				for(String filterId :filterIds){
					if(isValid(configurations.getFeatureFilter())){
						for(JiraFilter filter : configurations.getFeatureFilter()){
							if(filterId.equals(filter.getId())){
								almSyncService.retrieveDataAgainstJiraFilter2(filter, configurations.getId(), filter.getFeatureLinkMappings(),
										sessionBoard.getId(), null, sessionBoard.getSession().getId(), null, false, false, false,false,null);
							}

						}
					}
				}

			}else if(isValid(jiraKeys)) {
				String jiraKeysStr = String.join(",", jiraKeys);
				String jql = " key IN (" + jiraKeysStr + ") ";
				JiraFilter filter = new JiraFilter();
				filter.setIndividualSync(true);
				filter.setJql(jql);
				almSyncService.retrieveDataAgainstJiraFilter2(filter, configurations.getId(), null,
						sessionBoard.getId(), null, sessionBoard.getSession().getId(), featureChildLinkTypeMap, false,
						false, false,false,null);
			}
		}

		return null;
	}


	@RequestMapping("/exportDependencies")
	@ResponseBody
	public ResponseEntity<Object> exportDependencies(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			String solutionName = (String) payload.get("solutionName");
			String type = (String) payload.get("type");
			String headers = (String) payload.get("linkHeaders");
			List<HashMap<String, String>> data = (List<HashMap<String, String>>) payload.get("linkData");
			int exportType = 1;
			if(type.equals("csv")) {
				exportType = 0;
			}
			String filePath = exportService.exportSolutionDepsData(headers, data, exportType,"kendis");

			String cleanedSessionTitle = AlmUtils.cleanText(solutionName);
			String downloadName = AlmUtils.cleanText(cleanedSessionTitle + AlmUtils.cleanText("_dependencies")) + "."
					+ type;

			response.put("srcPath", filePath);
			response.put("name", URLEncoder.encode(downloadName, "UTF-8"));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value="/item/create/itemlinks1/{solutionId}")
	@ResponseBody
	public ResponseEntity<Object> createItemLink1(@PathVariable("solutionId") String solutionId, @RequestBody Item sourceItem) {


		SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);
		HashMap<String, Object> response = solutionService.createItemLinks1(sourceItem, solutionBoard,sourceItem.getMetaMap());
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value="/item/create/itemlinks")
	@ResponseBody
	public ResponseEntity<Object> createItemLink(@RequestBody HashMap<String, Object> payload) {

		try {


			HashMap<Object, Object> sourceItemMap = (HashMap<Object, Object>) payload.get("sourceItem");
			ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = (ArrayList<LinkedHashMap<Object, Object>>) payload.get("itemLinks");
			String solutionId = (String) payload.get("solutionId");
			SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionId);


			ObjectMapper mapper = new ObjectMapper();
			String metaMap = (String) payload.get("metaMap");
			Item sourceItem = mapper.convertValue(sourceItemMap, Item.class);
			ArrayList<ItemLink> itemLinks = mapper.convertValue(itemLinksMap, mapper.getTypeFactory().constructCollectionType(ArrayList.class, ItemLink.class));


			HashMap<String, Object> response = solutionService.createItemLinks(itemLinks, sourceItem, solutionBoard,
					metaMap);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		}
		catch (Exception e)
		{
			HashMap<String, Object> response = new HashMap<String, Object>();

			response.put("status","failure");
			response.put("statusCode","0");
			response.put("reason","Invalid Input");

			return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}


	@RequestMapping(value="/item/delete/almlink")
	@ResponseBody
	public ResponseEntity<Object> deleteAlmLink(@RequestBody HashMap<String, Object> payload) {
		String itemId = (String) payload.get("itemId");
		String solutionId = (String) payload.get("solutionId");
		String almId = (String) payload.get("almId");
		String linkId = (String) payload.get("linkId");
		Item item = itemRepository.findById(itemId);
		String metaMap = (String) payload.get("metaMap");
		HashMap<String, Object> response = solutionService.deleteAlmLink(item, linkId, solutionId, almId, metaMap);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}


	@RequestMapping(value="/item/delete/almlink1")
	@ResponseBody
	public ResponseEntity<Object> deleteAlmLink1(@RequestBody HashMap<String, Object> payload) {
		String itemId = (String) payload.get("itemId");
		String solutionId = (String) payload.get("solutionId");
		String almId = (String) payload.get("almId");
		String linkId = (String) payload.get("linkId");
		Item item = itemRepository.findById(itemId);
		String metaMap = (String) payload.get("metaMap");
		HashMap<String, Object> response = solutionService.deleteAlmLink1(item, linkId, solutionId, almId, metaMap);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/item/delete/itemlinks")
	@ResponseBody
	public ResponseEntity<Object> deleteItemLink(@RequestBody HashMap<String, Object> payload) {
		try {
			ArrayList<LinkedHashMap<Object, Object>> itemLinksMap = (ArrayList<LinkedHashMap<Object, Object>>) payload
					.get("itemLinks");
			ObjectMapper mapper = new ObjectMapper();
			ArrayList<ItemLink> itemLinks = mapper.convertValue(itemLinksMap,
					mapper.getTypeFactory().constructCollectionType(ArrayList.class, ItemLink.class));
			String metaMap = (String) payload.get("metaMap");
			HashMap<String, Object> response = solutionService.deleteItemLinks(itemLinks, metaMap);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} catch (Exception e) {
			HashMap<String, Object> response = new HashMap<String, Object>();
			response.put("status", "failure");
			response.put("statusCode", "0");
			response.put("reason", "Invalid Input");

			return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
		}
	}


	@RequestMapping(value = "/item/delete/itemlinks1")
	@ResponseBody
	public ResponseEntity<Object> deleteItemLink1(@RequestBody Item item) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {

			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestMap = g.fromJson(item.getMetaMap(), T.getType());



			Item savedItem = null;
			if (isValid(item.getId())) {
				savedItem = itemRepository.findOne(item.getId());
			}



			if (savedItem == null) {
				ArrayList<ItemLink> itemLinks = new ArrayList<>();
				itemLinks.add(item.getItemLinks().get(0));
				List<Item> items = itemRepository.findByItemLinksIn(itemLinks);
				if (isValid(items)){
					savedItem = items.get(0);
				}
			}

			final ItemLink linkToDel = item.getItemLinks().get(0);
			ItemLink savedLinkToDel = null;

			if (isValid(savedItem) && isValid(savedItem.getItemLinks())) {

				for (ItemLink il : savedItem.getItemLinks()) {
					if (isValid(il) && isValid(il.getId())) {
						if (il.getId().equals(item.getItemLinks().get(0).getId())) {
							savedLinkToDel = il;
							break;
						}
					}
				}

			} else {

				itemLinkRepository.delete(item.getItemLinks().get(0));
				responseJson.put("success", true);
				responseJson.put("linkId", item.getItemLinks().get(0).getId());

				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}

			if (savedLinkToDel != null) {
				final String savedItemTfsId = savedItem.getTfsId();
				final String targetItemId = savedLinkToDel.getTargetFeatureId() != null
						? savedLinkToDel.getTargetFeatureId()
						: savedLinkToDel.getTargetItemId();
				final Item targetItem = itemRepository.findById(targetItemId);

				final ArrayList<ItemJiraDependency> jiraDepToDel = new ArrayList<>();

				if (isValid(savedLinkToDel.getAlmLinkId())) {

					if (isValid(savedItem.getJiraDependencies())) {
						for (int i = 0; i < savedItem.getJiraDependencies().size(); i++) {
							ItemJiraDependency link = savedItem.getJiraDependencies().get(i);
							if (isValid(link.getJiraDependencyId())
									&& link.getJiraDependencyId().equals(savedLinkToDel.getAlmLinkId())) {
								jiraDepToDel.add(link);
								savedItem.getJiraDependencies().remove(i);
								itemRepository.save(savedItem);
								break;
							}
						}
					}

					if (isValid(targetItem) && isValid(targetItem.getJiraDependencies())) {
						for (int i = 0; i < targetItem.getJiraDependencies().size(); i++) {
							ItemJiraDependency link = targetItem.getJiraDependencies().get(i);
							if (isValid(link.getJiraDependencyId())
									&& link.getJiraDependencyId().equals(savedLinkToDel.getAlmLinkId())) {
								jiraDepToDel.add(link);
								targetItem.getJiraDependencies().remove(i);
								itemRepository.save(targetItem);
								break;
							}
						}
					}

					if (isValid(jiraDepToDel)) {
						itemJiraDependencyRepository.delete(jiraDepToDel);
						responseJson.put("linkedAlmLinks", jiraDepToDel);
					}
				}

				List<ItemJiraDependency> linkedAlmLinks = null;
				if (isValid(savedLinkToDel.getAlmLinkId()) && linkToDel.isRemoveAlmLink()) {
					AlmAccount almAccount = null;
					if (isValid(savedItem.getSessionBoards())) {
						if (isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
							almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations()
									.getAlmAccount();
						} else if (isValid(savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations())) {
							almAccount = savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0)
									.getAlmAccount();
						}
					} else {
						almAccount = almAccountRepository.findById(savedItem.getAlmId());
					}
					if (isValid(almAccount)) {
						if (almAccount.getType().equals("tfs")) {
							if (item.getItemLinks().get(0).isRemoveAlmLink()) {
								final AlmAccount safeAlmAccount = almAccount;
								Thread t2 = new Thread(new Runnable() {
									@Override
									public void run() {

										if (isValid(targetItem)) {
											try {
												tfSservice.removeRelationInTFS(savedItemTfsId,
														targetItem.getTfsId(), safeAlmAccount);
											} catch (Exception e) {
												LOGGER.error(StringUtils.getTraceString(e));
											}

										}

									}
								});
								t2.start();
							}
						} else {
							if (item.getItemLinks().get(0).isRemoveAlmLink() && isValid(jiraDepToDel)) {
								final User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();

								final String jiraIssueLinkId = jiraDepToDel.get(0).getJiraDependencyId();
								final String almAccountId = almAccount.getId();

								Thread t2 = new Thread(new Runnable() {
									@Override
									public void run() {
										almSyncService.deleteIssueLinkInJira(jiraIssueLinkId, almAccountId,loggedInUser);
									}
								});
								t2.start();
							}

						}
					}
				}
				itemLinkRepository.delete(savedLinkToDel);
				savedItem.getItemLinks().remove(savedLinkToDel);
				String linkIdToDel = savedLinkToDel.getId();


				if (isValid(savedItem.getSolutionSourceItemLinks())) {
					savedItem.getSolutionSourceItemLinks().removeIf(link -> link.getId().equals(linkIdToDel));
					if (savedItem.getSolutionSourceItemLinks().isEmpty()) {
						savedItem.setSolutionSourceItemLinks(null);
					}
				}

				if (isValid(targetItem) && isValid(targetItem.getSolutionTargetItemLinks())) {
					targetItem.getSolutionTargetItemLinks().removeIf(link -> link.getId().equals(linkIdToDel));
					if (targetItem.getSolutionTargetItemLinks().isEmpty()) {
						targetItem.setSolutionTargetItemLinks(null);
					}

					itemRepository.save(targetItem);
				}
				savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(), savedLinkToDel);

				itemRepository.save(savedItem);

				Gson gsonExclusive = new GsonBuilder()
						.addSerializationExclusionStrategy(new PushInclusionStrategy())
						.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
				String itemStr = gsonExclusive.toJson(savedItem, new TypeToken<Item>() {
				}.getType());

				JSONObject pushJson = new JSONObject();
				try {
					JSONObject metaMapJson = new JSONObject(item.getMetaMap());
					JSONObject itemJson = new JSONObject(itemStr);
					metaMapJson.put("item", itemJson);
					metaMapJson.put("linkId", savedLinkToDel.getId());
					pushJson.put("type", "Links");
					pushJson.put("metaMap", metaMapJson.toString());
					PushSender.sendMsg(pushJson.toString());

				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}

				responseJson.put("success", true);
				responseJson.put("linkId", savedLinkToDel.getId());
				responseJson.put("item", savedItem);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
		} catch (Exception e) {

		}

		responseJson.put("success", false);
		return new ResponseEntity<Object>(responseJson, HttpStatus.NO_CONTENT);
	}
}
