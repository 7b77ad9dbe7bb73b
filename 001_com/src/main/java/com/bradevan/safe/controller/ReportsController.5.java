package com.bradevan.safe.controller;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Report;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/reports")
public class ReportsController {
	private final static Logger LOGGER = LoggerFactory.getLogger(ReportsController.class);
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private ExportService exportService;
	@Autowired
	private SessionRepository sessionRepository;
	@Autowired
	private TFSUtils tfsUtils;

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/export/{type}")
	public @ResponseBody ResponseEntity<Object> exportReport(@PathVariable("type") String type,
			@RequestBody Report report) {

		ResponseEntity<Object> result = applyFilters(report);
		HashMap<String, Object> response = (HashMap<String, Object>) result.getBody();

		try {

			String extension = "xls";
			int exportType = 1;
			if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
				extension = "csv";
				exportType = 0;
			}
			List<Item> fatures = (List<Item>) response.get("parent");
			List<Status> statuses = (List<Status>) response.get("statuses");
			HashMap<String, Status> statusesMap = new HashMap<String, Status>();
			if (PropertyValidator.isValid(statuses)) {
				statuses.forEach(st -> statusesMap.put(st.getId(), st));
			}
			// comparison key -> index of its entry in parents
			HashMap<String, Integer> tempMap = new HashMap<String, Integer>();
			List<HashMap<String, Object>> parents = new ArrayList<HashMap<String, Object>>();
			if (PropertyValidator.isValid(fatures)) {
				HashMap<String, ArrayList<ItemLink>> itemLinksByTargetTeamContainerIds = new HashMap<String, ArrayList<ItemLink>>();
				HashMap<String, ArrayList<HashMap<String, Object>>> itemByTeamContainerIds = new HashMap<String, ArrayList<HashMap<String, Object>>>();
				for (int itt = 0; itt < fatures.size(); itt++) {
					int itemIndex = -1;
					Item item = fatures.get(itt);
					if (PropertyValidator.isValid(item.getStatus())) {
						item.setStatus(statusesMap.get(item.getStatus().getId()));
					}

					if (!PropertyValidator.isValid(item.getSessionBoards())) {
						item.setSessionBoards(new ArrayList<SessionBoard>());
					}
					if (!PropertyValidator.isValid(item.getTeamContainers())) {
						item.setTeamContainers(new ArrayList<TeamContainer>());
					}
					if (!PropertyValidator.isValid(item.getItemLinks())) {
						item.setItemLinks(new ArrayList<ItemLink>());
					}

					String comparisonKey = null;
					String stateKey = null;
					if (report.getType() == 0) {

						if (PropertyValidator.isValid(item.getJiraId())) {
							comparisonKey = item.getJiraId();
						}
						stateKey = "0";
					} else {
						comparisonKey = item.getOriginItemId();
						if (comparisonKey == null) {
							comparisonKey = item.getId();
						}
						stateKey = item.getSessionBoards().get(0).getId();
					}

					if (comparisonKey != null) {
						String key = PropertyValidator.isValid(item.getSessionBoards())
								? item.getSessionBoards().get(0).getSession().getParentItem()
								: "";

						key = item.getIssueType() == null ? key : item.getIssueType().getTitle();

						if (tempMap.get(comparisonKey) == null) {
							HashMap<String, Object> _map = new HashMap<String, Object>();
							_map.put("id", item.getId());
							if (item.getJiraId() != null) {
								_map.put("jiraId", item.getJiraId());
							}
							HashMap<String, Item> states = new HashMap<String, Item>();
							states.put(stateKey, item);
							_map.put("states", states);

							parents.add(_map);
							tempMap.put(comparisonKey, parents.size() - 1);
							item.setIssueTypes(new HashMap<String, Boolean>());
							item.getIssueTypes().put(key, true);
							itemIndex = parents.size() - 1;
						} else {
							int index = tempMap.get(comparisonKey);
							HashMap<String, Object> _map = parents.get(index);
							HashMap<String, Item> states = (HashMap<String, Item>) _map.get("states");
							if (report.getType() == 0) {
								Item addedItem = (Item) states.get(stateKey);
								if (addedItem.getSessionBoards() != null && item.getSessionBoards() != null) {
									addedItem.getSessionBoards().addAll(item.getSessionBoards());
								}
								if (addedItem.getTeamContainers() != null && item.getTeamContainers() != null) {
									addedItem.getTeamContainers().addAll(item.getTeamContainers());
								}

								if (addedItem.getItemLinks() != null && item.getItemLinks() != null) {
									addedItem.getItemLinks().addAll(item.getItemLinks());
								}
								if (addedItem.getIssueTypes() == null)
									addedItem.setIssueTypes(new HashMap<String, Boolean>());
								addedItem.getIssueTypes().put(key, true);
							} else
								states.put(stateKey, item);

							itemIndex = index;
						}

					} else {
						HashMap<String, Object> _map = new HashMap<String, Object>();
						_map.put("id", item.getId());
						HashMap<String, Item> states = new HashMap<String, Item>();
						states.put(stateKey, item);
						_map.put("states", states);

						parents.add(_map);
						itemIndex = parents.size() - 1;
					}
					ArrayList<ItemLink> dependencies = new ArrayList<ItemLink>();
					if (PropertyValidator.isValid(item.getItemLinks())) {
						for (int i = 0; i < item.getItemLinks().size(); i++) {
							if (PropertyValidator.isValid(item.getItemLinks().get(i))) {
								if (itemLinksByTargetTeamContainerIds
										.get(item.getItemLinks().get(i).getTargetTeamContainerId()) == null) {
									itemLinksByTargetTeamContainerIds.put(
											item.getItemLinks().get(i).getTargetTeamContainerId(),
											new ArrayList<ItemLink>());
								}
								itemLinksByTargetTeamContainerIds
										.get(item.getItemLinks().get(i).getTargetTeamContainerId())
										.add(item.getItemLinks().get(i));

							}
						}
					}

					if (PropertyValidator.isValid(item.getTeamContainers())) {
						for (int i = 0; i < item.getTeamContainers().size(); i++) {

							if (itemByTeamContainerIds.get(item.getTeamContainers().get(i).getId()) == null) {
								itemByTeamContainerIds.put(item.getTeamContainers().get(i).getId(),
										new ArrayList<HashMap<String, Object>>());
							}

							HashMap<String, Object> _map = new HashMap<String, Object>();
							_map.put("index", itemIndex);
							_map.put("stateKey", stateKey);

							itemByTeamContainerIds.get(item.getTeamContainers().get(i).getId()).add(_map);
						}

					}

				}
				if (report.getType() == 0) {

					Set<String> keys = itemLinksByTargetTeamContainerIds.keySet();
					for (String targetTC_Id : keys) {
						if (itemByTeamContainerIds.get(targetTC_Id) != null) {
							for (int i = 0; i < itemByTeamContainerIds.get(targetTC_Id).size(); i++) {
								HashMap<String, Object> _map = itemByTeamContainerIds.get(targetTC_Id).get(i);
								Integer itemIndex = (Integer) _map.get("index");

								if (itemIndex != null && itemIndex < parents.size()) {

									HashMap<String, Object> _innerMap = parents.get(itemIndex);

									HashMap<String, Item> states2 = (HashMap<String, Item>) _innerMap.get("states");
									Item item = states2.get(_map.get("stateKey"));
									item.getItemLinks().addAll(itemLinksByTargetTeamContainerIds.get(targetTC_Id));
								}
							}
						}
					}
				}

			}
			List<Item> child = (List<Item>) response.get("child");
			Map<String, HashMap<String, Object>> infoMap = new HashMap<String, HashMap<String, Object>>();
			if (PropertyValidator.isValid(child)) {
				for (int itt = 0; itt < child.size(); itt++) {
					Item item = child.get(itt);
					if (PropertyValidator.isValid(item.getStatus())) {
						item.setStatus(statusesMap.get(item.getStatus().getId()));
					}
					String fid = item.getParent().getId();

					if (report.getType() == 0 && item.getParent().getJiraId() != null
							&& tempMap.get(item.getParent().getJiraId()) != null) {
						int index = tempMap.get(item.getParent().getJiraId());
						fid = (String) parents.get(index).get("id");
					}

					HashMap<String, Object> info = infoMap.get(fid);

					if (info == null) {
						info = new HashMap<String, Object>();
						info.put("c_ToDo", 0);
						info.put("c_InProgress", 0);
						info.put("c_Done", 0);

						info.put("sp_ToDo", 0d);
						info.put("sp_InProgress", 0d);
						info.put("sp_Done", 0d);
						info.put("childIndexes", new ArrayList<>());
					}
					String category = "";
					if (PropertyValidator.isValid(item.getStatus())) {
						category = item.getStatus().getCategory();
					}
					Integer count = 0;
					if (info.get("c_" + category) != null) {
						count = (Integer) info.get("c_" + category);
					}

					info.put("c_" + category, 1 + count);

					Double storyPoints = item.getStoryPoints() != null ? item.getStoryPoints().doubleValue() : 0d;
					Double _storyPoints = 0d;
					if (info.get("sp_" + category) != null) {
						_storyPoints = (Double) info.get("sp_" + category);
					}
					info.put("sp_" + category, storyPoints + _storyPoints);
					((List<Integer>) info.get("childIndexes")).add(itt);
					infoMap.put(fid, info);
				}
			}
			String filePath = exportService.exportReportData(exportType, parents, child, infoMap, report);
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
			String downloadName = "";
			if (report.getType() == 1) {
				String state1Tile = "";
				if (report.getComparisonStates().size() > 0) {
					state1Tile = "_" + report.getComparisonStates().get(0).getTitle();
				}
				String state2Tile = "";
				if (report.getComparisonStates().size() > 1) {
					state2Tile = "_vs_" + report.getComparisonStates().get(1).getTitle();
				}
				downloadName += AlmUtils.cleanText(report.getTitle()) + state1Tile + state2Tile + "_"
						+ formatter.format(new Date()) + "." + extension;
			} else {
				downloadName += AlmUtils.cleanText(report.getTitle()) + "_" + formatter.format(new Date()) + "."
						+ extension;
			}

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
			data.put("name", downloadName);
			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	public String getItemId(Item item) {
		if (item.getJiraId() != null)
			return item.getJiraId();
		else
			return item.getId();
	}

	@RequestMapping(value = "/item/{id}")
	public @ResponseBody ResponseEntity<Object> getItem(@PathVariable("id") String id) {
		Item item = itemRepository.findOne(id);

		item = new Item(item, true);

		return new ResponseEntity<Object>(item, HttpStatus.OK);
	}

	@RequestMapping(value = "/itemJiraDepdencies/{id}")
	public @ResponseBody ResponseEntity<Object> getItemJiraDep(@PathVariable("id") String id) {
		Item item = itemRepository.findOne(id);
		item = new Item(item, true);
		if (PropertyValidator.isValid(item.getJiraDependencies())) {
			SessionBoard sb = item.getSessionBoards().get(0);
			Session session = sessionRepository.findOne(sb.getSession().getId());
			if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
				String itemIDs = null;
				for (ItemJiraDependency depedency : item.getJiraDependencies()) {
					if (PropertyValidator.isValid(depedency.getTargetTFSItem())
							&& !PropertyValidator.isValid(depedency.getTargetTFSItem().getTitle())) {

						if (itemIDs == null) {
							itemIDs = "" + depedency.getTargetTFSItem().getTfsId();
						} else {
							itemIDs += "," + depedency.getTargetTFSItem().getTfsId();
						}
					}
				}
				if (PropertyValidator.isValid(itemIDs)) {
					AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
					String reponseStr = tfsUtils.getItems("1", itemIDs, almAccount);
					if (PropertyValidator.isValid(reponseStr)) {
						JSONObject dataObjects;
						try {
							dataObjects = new JSONObject(reponseStr);

							JSONArray itemsArray = dataObjects.getJSONArray("value");
							HashMap<String, JSONObject> itemsMap = new HashMap<String, JSONObject>();
							if (PropertyValidator.isValid(itemsArray)) {
								for (int i = 0; i < itemsArray.length(); i++) {
									JSONObject itemObject = itemsArray.getJSONObject(i);
									itemsMap.put(itemObject.getString("id"), itemObject);
								}

							}
							for (ItemJiraDependency depedency : item.getJiraDependencies()) {
								if (PropertyValidator.isValid(depedency.getTargetTFSItem())
										&& !PropertyValidator.isValid(depedency.getTargetTFSItem().getTitle())) {
									JSONObject itemObject = itemsMap.get(depedency.getTargetTFSItem().getTfsId());
									if (PropertyValidator.isValid(itemObject)) {
										JSONObject tfsFields = itemObject.getJSONObject("fields");
										depedency.getTargetTFSItem()
												.setTitle(tfsFields.getString("System.Title"));
										depedency.getTargetTFSItem()
												.setStatus(tfsFields.getString("System.State"));
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return new ResponseEntity<Object>(item, HttpStatus.OK);
	}
}
