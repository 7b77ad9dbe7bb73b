package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoardWsjFAlmConfiguration;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import org.json.JSONArray;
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

@RequestMapping("/solution")
@RestController
public class SolutionController {
	private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);

	@Autowired
	private SolutionService solutionService;
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private TFSservice tfSservice;
	@Autowired
    private ALMSyncService almSyncService;
	@Autowired
	private PushResponseRepository pushResponseRepository;
	@Autowired
	private ScoreCardRepository scoreCardRepository;

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/resync-score", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> resyncScore(@RequestBody HashMap<String, Object> payload) {
		Map<String, Object> idsByFilter = (Map<String, Object>) payload.get("idsByFilter");
		String solBoardId = (String) payload.get("id");
		String requestId = (String) payload.get("requestId");	

		/* Start updation of score */
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (PropertyValidator.isValid(solBoardId)) {
					boolean updateSelectedItemsOnly = Boolean.TRUE.equals(payload.get("selectedItems"));
					SolutionBoard board = solutionBoardRepository.findByIdIn(solBoardId);
					ResyncParamsVO resyncParams = new ResyncParamsVO(payload, board);
					Map<String, Object> resyncResponseJson = null;
					Map<String, Object> resyncResponseJsonJira = null;
					List<Item> jiraResponse = new ArrayList<>();
					List<Item> tfsEpicResponse = new ArrayList<>();
					List<Item> tfsUpdatedFeaturesResponse = new ArrayList<>();
					if (PropertyValidator.isValid(board.getAlmFilters())) {
						System.out.println(idsByFilter);
						for (ALMFilter filter : board.getAlmFilters()) {
							if (filter.getTfsFilter() != null
									&& idsByFilter.containsKey(filter.getTfsFilter().getTfsId())) {
								TFSFilter tfsFilter = filter.getTfsFilter();
								String pid = filter.getTfsFilter().getTfsProjectId();
								String qid = filter.getTfsFilter().getTfsId();
								String isquery = "";
								if (filter.getTfsFilter().getIsWiql() != null && filter.getTfsFilter().getIsWiql() == true) {
									isquery = "true";
									qid = "{query: \"" + filter.getTfsFilter().getQueryJSON() + "\"}";							
								} else {
									isquery = "false";
								}
								AlmAccount almAccount = filter.getAlmAccount();
								if (updateSelectedItemsOnly) {
									List<String> itemIds = (List<String>) idsByFilter.get(filter.getTfsFilter().getTfsId());
									resyncResponseJson = tfSservice.fetchTFSEpicItemsScore(itemIds, board, (TFSFilter)tfsFilter, filter.getAlmAccount(), resyncParams.syncId, true);
									if (PropertyValidator.isValid(resyncResponseJson.get("epics"))) {
										tfsEpicResponse.addAll((List<Item>) resyncResponseJson.get("epics"));
									}
									if (PropertyValidator.isValid(resyncResponseJson.get("updatedFeatures"))) {
										tfsUpdatedFeaturesResponse.addAll((List<Item>) resyncResponseJson.get("updatedFeatures"));
									}
								}
							}
							if (filter.getJiraFilter() != null 
							&& idsByFilter.containsKey(filter.getJiraFilter().getId())) {
								List<String> itemIds = (List<String>) idsByFilter.get(filter.getJiraFilter().getId());
								if (updateSelectedItemsOnly) {
									resyncParams.validateFilter = false;
									filter.getJiraFilter().setCustom(true);
									filter.getJiraFilter().setJql("ID in (" + toJqlValueList(itemIds) + ")");
								}
								resyncResponseJsonJira = almSyncService.fetchJiraEpicItems(itemIds, filter.getJiraFilter(),
										filter.getAlmAccount(), resyncParams);
								if (PropertyValidator.isValid(resyncResponseJsonJira.get("epics"))) {
									jiraResponse.addAll((List<Item>) resyncResponseJsonJira.get("epics"));
								}
							}
						}
					}
	
					JSONObject pushJson = new JSONObject();
					try {
						ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

						String newTfsFeatures = ow.writeValueAsString(resyncResponseJson != null ? resyncResponseJson.get("allNewFeatures") : null);
						String items = ow.writeValueAsString(tfsEpicResponse);
						String updatedTfsFeatures = ow.writeValueAsString(tfsUpdatedFeaturesResponse);
						String jiraItems = ow.writeValueAsString(jiraResponse);
						pushJson.put("type", "Items");
						pushJson.put("items", items);
						pushJson.put("tfsFeatures", newTfsFeatures); 
						pushJson.put("updatedTfsFeatures", updatedTfsFeatures);
						pushJson.put("jiraItems", jiraItems);
						pushJson.put("metaMap", "{\"event\":\"scoreUpdate\"}");

						/* Saving RequestId and PushJson in DB*/
						if (PropertyValidator.isValid(requestId)) {
							pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), Boolean.TRUE));
						}
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				}
			}
		})).start();

		/* End updation of score */
		return null;
	}

	@RequestMapping("/resync/{solutionId}")
	public @ResponseBody ResponseEntity<Object> resync(@PathVariable("solutionId") String solutionId, @RequestBody HashMap<String, Object> payload) {
		String metaMap = (String) payload.get("metaMap");
		(new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				if (PropertyValidator.isValid(solutionId)) {
					Map<String, Object> idsByFilter = (Map<String, Object>) payload.get("idsByFilter");
					boolean updateSelectedItemsOnly = Boolean.TRUE.equals(payload.get("seletedItems"));
					SolutionBoard board = solutionBoardRepository.findByIdIn(solutionId);
					ResyncParamsVO resyncParams = new ResyncParamsVO(payload, board);
				
					List<TFSProject> tfsProjects = solutionService.getSolutionAllTfsProjects(board);
					HashMap<String,String> tfsProjectsMap = new HashMap<>();
					if(PropertyValidator.isValid(tfsProjects)) {
						tfsProjects.forEach(pr -> {
							String s = tfsProjectsMap.put(pr.getTfsId(),"true");
						});
					}
					
					if (PropertyValidator.isValid(board.getAlmFilters())) {
							for (ALMFilter filter : board.getAlmFilters()) {
								if (filter.getTfsFilter() != null
									&& idsByFilter.containsKey(filter.getTfsFilter().getTfsId())) {
									String pid = filter.getTfsFilter().getTfsProjectId();
									String qid = filter.getTfsFilter().getTfsId();
									String isquery = "";
									if (filter.getTfsFilter().getIsWiql() != null && filter.getTfsFilter().getIsWiql() == true) {
										isquery = "true";
										qid = "{query: \"" + filter.getTfsFilter().getQueryJSON() + "\"}";							
									} else {
										isquery = "false";
									}
									AlmAccount almAccount = filter.getAlmAccount();
									Map<String, Object> resyncResponseJson = null;
									try {
										if(updateSelectedItemsOnly) {
											List<String> itemIds = (List<String>) idsByFilter.get(filter.getTfsFilter().getTfsId());
											resyncResponseJson = tfSservice.fetchTFSEpicItems(itemIds, null, board, null,
											filter.getAlmAccount(), resyncParams.syncId, true);
										} else {
											HashMap<String, Object> responseJson = getTfsQueryDetails(pid,
											qid, isquery, almAccount);
											if(PropertyValidator.isValid(responseJson)) {
												HashSet<HashMap<String, String>> projects = (HashSet<HashMap<String, String>>) responseJson.get("projects");
												String itemsStr = (String) responseJson.get("items");
												ArrayList<HashMap<String, String>> projectsNotLoaded = new ArrayList<>();
												
												if(PropertyValidator.isValid(projects)) {
													projects.forEach((prData -> {
														String id = prData.get("id");
														if(tfsProjectsMap.get(id) == null) {
															projectsNotLoaded.add(prData);	
														}
													}));
												}
												//Resync only when every project in the query is already loaded
												if(!PropertyValidator.isValid(projectsNotLoaded)) {
													//Process items into array of ids instead of array of object with id key and value.
													ArrayList<String> itemIds = new ArrayList<>();
													JSONObject itemsJSON = new JSONObject(itemsStr);
													JSONArray workItemsArray = itemsJSON.getJSONArray("workItems");
													if(PropertyValidator.isValid(workItemsArray)) {
														for(int i=0; i<workItemsArray.length(); i++) {
															JSONObject wiObject = workItemsArray.getJSONObject(i);
															String itemId = wiObject.getString("id");
															itemIds.add(itemId);
														}
													}
													resyncResponseJson = tfSservice.fetchTFSEpicItems(itemIds, null, board, filter.getTfsFilter(),
													filter.getAlmAccount(), resyncParams.syncId, true);
												} 
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (BradevanJiraException vje) {
										LOGGER.error(StringUtils.getTraceString(vje));
										Gson gson = new Gson();
										KendisUtils.onResyncError(resyncParams.syncId, "/resync", gson.toJson(vje),
											board.getId(), pushResponseRepository);
										return;
									}
									if (PropertyValidator.isValid(resyncResponseJson)) {
										String status = (String) resyncResponseJson.get("status");
										 if(status.equals("failure")) {
											List<HashMap<String,String>> projects = (List<HashMap<String,String>>) resyncResponseJson.get("projects");
										 } else {
											List<String> deletedEpicIds = (List<String>) resyncResponseJson.get("deletedEpicIds");
											List<String> deletedFeatureIds = (List<String>) resyncResponseJson.get("deletedFeatureIds");
											
											ArrayList<ItemLink> itemLinks = new ArrayList<>();
											ArrayList<String> itemIds = new ArrayList<>();
											
											if (PropertyValidator.isValid(deletedEpicIds)){
												List<ItemLink> links = itemLinkRepository.findBySourceItemIdInOrTargetItemIdInAndSolutionId(deletedEpicIds, deletedEpicIds, solutionId);
												if(PropertyValidator.isValid(links)) {
													itemIds.addAll(deletedEpicIds);
													itemLinks.addAll(links);
												}
											}
											if (PropertyValidator.isValid(deletedFeatureIds)){
												List<ItemLink> links = itemLinkRepository.findBySourceItemIdInOrTargetItemIdInAndSolutionId(deletedFeatureIds, deletedFeatureIds, solutionId);
												if(PropertyValidator.isValid(links)) {
													itemIds.addAll(deletedFeatureIds);
													itemLinks.addAll(links);
												}
											}
											if(PropertyValidator.isValid(itemLinks)) {
												removeItemLinksFromItems(itemLinks, "items", itemIds);
											}
										 }
									}
									continue;
								}
								if(filter.getJiraFilter() != null && idsByFilter.containsKey(filter.getJiraFilter().getId())) {
									List<String> itemIds = (List<String>) idsByFilter.get(filter.getJiraFilter().getId());
									if (updateSelectedItemsOnly) {
										resyncParams.validateFilter = false;
										filter.getJiraFilter().setCustom(true);
										filter.getJiraFilter().setJql("ID in (" + toJqlValueList(itemIds) + ")");
									}	
									almSyncService.fetchJiraEpicItems(itemIds, filter.getJiraFilter(), filter.getAlmAccount(), resyncParams);
								}
							}
						}
					Gson gson = new Gson();
					KendisUtils.onResyncComplete(resyncParams.syncId, "/resync", gson.toJson(payload), false, null, 
						board.getId(), pushResponseRepository);
					JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("type", "Items");
						pushJson.put("metaMap", metaMap);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
	
			}
		})).start();
		return null;
	}

	private static String toJqlValueList(List<?> values) {
		StringJoiner joiner = new StringJoiner(",");
		for (Object value : values) {
			String text = String.valueOf(value);
			joiner.add("\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return joiner.toString();
	}

	private boolean isLoggedInCompanyUser(User user) {
		String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
		for (UserCompany userCompany : user.getUserCompanies()) {
			if (userCompany.getCompany() != null) {
				if (userCompany.getCompany().getId().equals(loggedinCompanyId) && userCompany.getIsActive()) {
					return true;
				}
			}
		}
		return false;
	}

	@RequestMapping("/childList/{id}")
	public @ResponseBody ResponseEntity<?> findStoriesByParentId(@PathVariable("id") String id) {

		Item item = itemRepository.findById(id);
		String key = "";
		ArrayList<String> keys = new ArrayList<>();
		if (item.getTfsId() == null) {
			key = item.getJiraKey();
		}else {
			key = item.getTfsId();
		}
		keys.add(key);
		List<Item> stories = solutionService.fetchChild(keys, item.getSolutionBoard(), true);
		return ResponseEntity.ok(stories);
	}

	@RequestMapping("/changeEpic")
	public @ResponseBody ResponseEntity<Object> changeEpic(@RequestBody HashMap<String, Object> payload) {
		try {
			return ResponseEntity.ok(solutionService.changeEpic(payload));
		} catch (Exception e) {
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping("/removeEpic")
	public @ResponseBody ResponseEntity<Object> removeEpic(@RequestBody HashMap<String, Object> payload) {
		try {
			return ResponseEntity.ok(solutionService.removeEpic(payload));
		} catch (Exception e) {
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping("/addWsjfConfig")
	public @ResponseBody ResponseEntity<Object> addWsjfConfiguration(@RequestBody HashMap<String, Object> payload) {
		
		String solutionBoardId = (String) payload.get("solutionBoardId"); 
		String almId = (String) payload.get("almId"); 
		String almTitle = (String) payload.get("almTitle"); 
		String wsjfField = (String) payload.get("selectedWsjfField"); 
		String wsjfFieldForUnplannedFeatures = (String) payload.get("selectedWsjfFieldForUnplannedFeatures"); 
		String type = (String) payload.get("type"); 
		boolean applyToAllFlag = (boolean) payload.get("applyToAllProjects"); 
		boolean applyToAllFlagForUnplannedFeatures = (boolean) payload.get("applyToAllProjectsForUnplannedFeatures");
		boolean wsjfAlmEnabled = (boolean) payload.get("wsjfAlmEnabled");
		
		HashMap<String, Object> response = new HashMap<>();
		List<String> tfsProjectIds = null;
		SolutionBoardWsjFAlmConfiguration wsjfConfig = new SolutionBoardWsjFAlmConfiguration();
		SolutionBoard solutionBoard = solutionBoardRepository.findByIdIn(solutionBoardId);
		boolean isObjectPresent = false;

		if (PropertyValidator.isValid(solutionBoard)) {
			ArrayList<SolutionBoardWsjFAlmConfiguration> wsjfConfigList = null;
			wsjfConfigList =  (ArrayList<SolutionBoardWsjFAlmConfiguration>) solutionBoard.getSolutionBoardWsjFAlmConfiguration();

			if (PropertyValidator.isValid(wsjfConfigList)) {

				for (SolutionBoardWsjFAlmConfiguration obj : wsjfConfigList) {
					if (obj.getAlmId().equals(almId)) {

						obj.setAlmTitle(almTitle);
						obj.setAlmId(almId);
						obj.setAlmField(wsjfField);
						obj.setAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
						obj.setApplyToAll(applyToAllFlag);
						obj.setApplyToAllForUnplannedFeatures(applyToAllFlagForUnplannedFeatures);
						obj.setType(type);
						obj.setWsjfAlmEnabled(wsjfAlmEnabled);

						isObjectPresent = true;
						response.put("wsjfConfig", obj);
					}
				} 
			} else {
				wsjfConfigList = new ArrayList<SolutionBoardWsjFAlmConfiguration>();
			}

			if (!isObjectPresent) {
				wsjfConfig.setAlmTitle(almTitle);
				wsjfConfig.setAlmId(almId);
				wsjfConfig.setAlmField(wsjfField);
				wsjfConfig.setAlmFieldForUnplannedFeatures(wsjfFieldForUnplannedFeatures);
				wsjfConfig.setApplyToAll(applyToAllFlag);
				wsjfConfig.setApplyToAllForUnplannedFeatures(applyToAllFlagForUnplannedFeatures);
				wsjfConfig.setType(type);
				wsjfConfig.setWsjfAlmEnabled(wsjfAlmEnabled);

				wsjfConfigList.add(wsjfConfig);
				response.put("wsjfConfig", wsjfConfig);
			}

			solutionBoard.setSolutionBoardWsjFAlmConfiguration(wsjfConfigList);
			if (!PropertyValidator.isValid(solutionBoard.getScoreCard())) {
				ScoreCard savedScoreCard = scoreCardRepository.findByType(ScoreCard.Type.WSJF.toString());
				solutionBoard.setScoreCard(savedScoreCard);
			}			

			if (applyToAllFlag || applyToAllFlagForUnplannedFeatures) {
				if (type.equals("tfs")) {
					tfsProjectIds = setWsjfFieldForSolutionBoardTfsProjects(solutionBoardId, almId, wsjfField, wsjfFieldForUnplannedFeatures, applyToAllFlag, applyToAllFlagForUnplannedFeatures);
				} else if (type.equals("jira")) {
					setWsjfFieldForSolutionBoardJiraProjects(solutionBoard, almId, wsjfField, wsjfFieldForUnplannedFeatures, applyToAllFlag, applyToAllFlagForUnplannedFeatures);
				}
			}

			solutionBoard = solutionBoardRepository.save(solutionBoard);
			response.put("wsjfAlmEnabled", wsjfAlmEnabled);
			response.put("tfsProjectIds", tfsProjectIds);
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		} else {
			return new ResponseEntity<Object>(null, HttpStatus.OK);
		}
	}

}
